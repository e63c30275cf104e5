package de.mirorix.api;

import android.content.Context;
import android.net.Uri;

import com.google.gson.JsonSyntaxException;

import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.objects.TreeType;
import de.mirorix.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebJsonProvider extends AbstractJsonProvider {		
	
	public static final String PROVIDER_TAG = "WebProvider";
	
	private static final String ACCEPT_HEADER_TYPE = "Accept";
	/**
	 * Sent as Accept on every request so the API answers with JSON.
	 */
	private static final String ACCEPT_HEADER_VALUE = "application/json";
	
	public static final String USER_AGENT_HEADER_TYPE = "User-Agent";
	/**
	 * Computed once from WebUtils when the provider is built.
	 */
	private final String USER_AGENT_HEADER_VALUE;
	
	private Context mContext;
	
	public WebJsonProvider(Context context) {
		mContext = context;
		USER_AGENT_HEADER_VALUE = WebUtils.getUserAgentValue(context);
	}
	
	/**
	 * Callers are expected to check supportsWriting, since both store methods only throw.
	 */
	public boolean supportsReading() {
		return true;
	}
	
	public boolean supportsWriting() {
		return false;
	}
	
	public <T> void storeGenericObject(String objectIdentifier, T object,			
			DataProviderOptions options) throws IOException {
		throw new IOException("Currently this WebDataProvider doesnt support storing (uploads). Check supportsWriting()");		
	}
	
 	public <T> T loadGenericObject(String objectIdentifier, Type typeOfT,
			DataProviderOptions options) throws IOException, JsonSyntaxException {
 		
 		InputStream jsonStream = httpGet(objectIdentifier);
		// The identifier is used directly as the request URL; consumesWrapper decides whether the
		// serializer first steps into the single field of a wrapping object.
		return getJsonSerializer().deserializeObjectFromStream(jsonStream, typeOfT, options.consumesWrapper());		
	}

	public <T> void storeGenericCollection(String collectionIdentifier,
			Collection<T> collection, DataProviderOptions options) throws IOException {
		throw new IOException("Currently this WebDataProvider doesnt support storing (uploads). Check supportsWriting()");		
	}
	
	public <T> void loadGenericCollectionIndexed(String collectionIdentifier,
			Type typeOfT, Set<Integer> indexes, Collection<T> resultContainer, 
			DataProviderOptions options) throws IOException, IllegalArgumentException {
		
		InputStream jsonStream = httpGet(collectionIdentifier);
		// With indexes null every element is read; arrayWrapUp lets several consecutive arrays in
		// the wrapper be read into one container.
		getJsonSerializer().deserializeTypedCollectionFromStream(jsonStream, typeOfT, indexes, options.consumesWrapper(), options.arrayWrapUp(), resultContainer);
	}

	public boolean objectExists(String objectIdentifier) {
		// Always false, since existence is not checked over the network.
		Log.e(getClass(), "Warning: objectExists() not reliable when using web provider");
		return false;
	}
	
	public String getTag() {
		return PROVIDER_TAG;
	}
	
	/**
	 * Maps tree identifiers to their tree path, and "details-" identifiers to an /oois/ path with
	 * verbose display and category fallback; language and key parameters are then added. Any other
	 * identifier gives null. For "details-abc" the path ends in /oois/abc. replace removes every
	 * "details-" in the string, not just the leading one.
	 */
	public String resolveIdentifier(String identifier) {
		
		Uri.Builder uriBuilder = null;
		TreeType treeType;
		
		if ((treeType = TreeType.getByIdentifier(identifier)) != null) {
			uriBuilder = createUriBuilder(treeType.getTreePath());
			// Only the top-tip tree is requested in verbose form.
			if (treeType.equals(TreeType.TOPTIP)) {
				uriBuilder.appendQueryParameter("display", "verbose");
			}
		} 
		
		else if (identifier.startsWith("details-")) {
			String detailedOids = identifier.replace("details-", "");
			uriBuilder = createUriBuilder("/oois/".concat(detailedOids));
			
			uriBuilder.appendQueryParameter("display", "verbose");
			uriBuilder.appendQueryParameter("categoryHandling", "fallback");
		}
		
		if (uriBuilder != null) {
			WebUtils.appendLangAndKey(mContext, uriBuilder);			
			return uriBuilder.build().toString();
		}
		
		return null;
	}	
	
	private  Uri.Builder createUriBuilder(String apiPath) {
		
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.scheme("https");
		uriBuilder.authority(MyApplication.getApiBaseHost());
		// The path is /api/project/ plus the project id plus apiPath; the host comes from
		// MyApplication.getApiBaseHost() and the scheme is always https.
		uriBuilder.path("/api/project/".concat(AppProperties.getApiSettings().getProjectId()).concat(apiPath));
		
		return uriBuilder;
	}
	

	/**
	 * Sends a GET with the Accept and User-Agent headers through the application's shared client
	 * and returns the open body stream; JsonSerializer closes it when it closes its reader.
	 */
	private InputStream httpGet(String url) throws IOException {
		
		// the query carries the app key, so it is left out of the log
		String loggedUrl = url != null && url.indexOf('?') >= 0 ? url.substring(0, url.indexOf('?')) : url;
		Log.e(getClass(), "REQUEST: " + loggedUrl);		
		HttpGet get = new HttpGet(url);
		get.addHeader(ACCEPT_HEADER_TYPE, ACCEPT_HEADER_VALUE);
		get.addHeader(USER_AGENT_HEADER_TYPE, USER_AGENT_HEADER_VALUE);
		
		DefaultHttpClient httpClient = MyApplication.getHttpClient();
		HttpResponse response = httpClient.execute(get);
		
		HttpEntity entity = response.getEntity();

		int statusCode = response.getStatusLine().getStatusCode();
		// Any status outside 200–299 fails, including redirects such as 304; the body is consumed
		// first so the shared client's connection is released.
		if (statusCode < 200 || statusCode >= 300) {
			if (entity != null) {
				entity.consumeContent();
			}
			throw new IOException(loggedUrl + " failed. HTTP status " + statusCode);
		}

		// A response without a body is reported as an IOException; non-success statuses
		// are reported above, so error bodies do not reach the parser.
		if (entity == null) {
			throw new IOException(url + " failed. HttpEntity was null");
		}
		
		return entity.getContent();
	}
}
