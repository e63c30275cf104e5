/*
 * Reads values of page elements out of a WebView by registering itself as the JavaScript object
 * EXTRACT and injecting one javascript: URL per element. Each script calls read with the element's
 * property value. read stores that value in a shared Intent under the element key. Once as many
 * calls as listed elements have arrived, it passes the Intent to the listener.
 */
package de.mirorix.utils;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import de.mirorix.bundles.HtmlElement;

import java.util.List;

public class WebViewExtractor {

    public interface IExtractorListener {
        void onDataExctracted(Intent data);
    }

    private static final String METHOD_NAME = "EXTRACT";
    private WebView mWebView;
    private Intent mData;
    private int mReadElementsCount;
    private List<HtmlElement> mElements;
    private IExtractorListener mListener;

    public WebViewExtractor(WebView webView, Bundle elements) {
        mWebView = webView;
        mWebView.addJavascriptInterface(this, METHOD_NAME);
        mElements = elements
                .getParcelableArrayList("htmlElementsList");
        mData = new Intent();
    }

    public void extractData(IExtractorListener listener) {
        mListener = listener;
        // Only the counter is reset; the Intent keeps extras from earlier runs.
        mReadElementsCount = 0;
        for (HtmlElement element : mElements) {
            mWebView.loadUrl(createMethod(element.getType(), element.getKey()));
        }
    }

    @JavascriptInterface
    public void read(String elementType, String elementKey, String value) {
        Log.d(getClass(), elementType + " " + elementKey + " " + value);

        // valueOf throws for any name not in ElementType. BOOL stores true only for the exact text
        // "true".
        HtmlElement.ElementType type = HtmlElement.ElementType.valueOf(elementType);
        switch (type) {
            case STRING:
                mData.putExtra(elementKey, value);
                break;
            case BOOL:
                mData.putExtra(elementKey, "true".equals(value));
                break;
            default:
                break;
        }

        mReadElementsCount++;
        if (mReadElementsCount >= mElements.size() && mListener != null) {
            mListener.onDataExctracted(mData);
        }
    }

    private String createMethod(HtmlElement.ElementType type, String elementKey) {
        String rawMethodName = "window.%s.read('%s','%s',document.getElementById('%s').%s);";
        // For type STRING and key "name" this yields
        // window.EXTRACT.read('STRING','name',document.getElementById('name').X), where X is the
        // type's JavaScript identifier.
        String method = String.format(rawMethodName, METHOD_NAME, type.name(), elementKey, elementKey, type.getJavascriptIdentifier());
        String javascriptUrl = "javascript:" + method;

        Log.d(getClass(), javascriptUrl);

        return javascriptUrl;
    }
}
