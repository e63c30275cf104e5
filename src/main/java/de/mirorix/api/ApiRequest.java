/*
 * Builds and sends one JSON HTTP request with Apache HttpClient. Static factories fix the method
 * and an optional JSON body; loadJson joins base URL and path, adds JSON content-type, accept and
 * user-agent headers, executes the request on the client from MyApplication.getHttpClient() and
 * parses the response body as a JSONObject. Failures are not thrown but turned into status objects
 * from ApiStatusFactory, so loadJson always returns a JSONObject.
 */
package de.mirorix.api;

import android.content.Context;

import de.mirorix.application.MyApplication;
import de.mirorix.utils.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest {
	
	private enum HttpMethod {
		PUT, POST, GET, DELETE
	}

	private HttpMethod method;	
	private String request;
	private String entity;
	
	/**
	 * The body is kept as its string form; requests from createGet or createDelete use the other
	 * constructor and leave entity null, so they send no body.
	 */
	private ApiRequest(HttpMethod method, String request, JSONObject entity) {
		this(method, request);
		this.entity = entity.toString();
	}
	
	private ApiRequest(HttpMethod method, String request) {
		this.method = method;
		this.request = request;
	}
	
	public static ApiRequest createGet(String request) {
		return new ApiRequest(HttpMethod.GET, request);
	}
	
	public static ApiRequest createPut(String request, JSONObject entity) {
		return new ApiRequest(HttpMethod.PUT, request, entity);
	}
	
	public static ApiRequest createPost(String request, JSONObject entity) {
		return new ApiRequest(HttpMethod.POST, request, entity);
	}
	
	public static ApiRequest createDelete(String request) {
		return new ApiRequest(HttpMethod.DELETE, request);
	}

    public JSONObject loadJson(Context context, String baseUrl) {

        HttpUriRequest request = createUriRequest(baseUrl);
        request.addHeader(HTTP.CONTENT_TYPE, "application/json");
        request.addHeader("Accept", "application/json");
        // The user agent comes from OAApiV1 for the given context, which is why loadJson needs a
        // Context.
        request.addHeader(HTTP.USER_AGENT, OAApiV1.instance(context).getUserAgentHeaderValue());

        JSONObject objectResult = executeJsonRequest(request);

        // Abort runs only after the body has been read and parsed, so it does not change
        // objectResult.
        request.abort();

        return objectResult;
    }
	
	private void setEntity(HttpEntityEnclosingRequestBase request) {
		if (entity != null) {
			Log.d(getClass(), "Entity: " + entity);
			try {
				// The body is sent as UTF-8; if that encoding is unsupported the trace is printed
				// and the request goes out without a body.
				request.setEntity(new StringEntity(entity, HTTP.UTF_8));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	private HttpUriRequest createUriRequest(String baseUrl) {
		// baseUrl and request are joined without a separator, so one of them has to carry the
		// slash between them.
		String uri = baseUrl + request;
		Log.d(getClass(), method.name() + ": " + uri);

		HttpUriRequest uriRequest = null;
		HttpPut put;
		HttpPost post;
		// Only PUT and POST get a body; the switch covers every HttpMethod value, so uriRequest is
		// never returned null.
		switch(this.method) {
			case PUT: 		
				put = new HttpPut(uri);
				setEntity(put);
				uriRequest = put;
				break;
			case POST:
				post = new HttpPost(uri);
				setEntity(post);
				uriRequest = post;
				break;
			case DELETE: 
				uriRequest = new HttpDelete(uri);
				break;
			case GET: 
				uriRequest = new HttpGet(uri);
				break;
		}
		return uriRequest;		
	}

	private JSONObject executeJsonRequest(
			HttpUriRequest request) {
		JSONObject result;
		
		try {
			DefaultHttpClient httpClient = MyApplication.getHttpClient();
			HttpResponse response = httpClient.execute(request);
			
			HttpEntity httpEntity = response.getEntity();
			if (httpEntity != null) {			
				String content = EntityUtils.toString(httpEntity, HTTP.UTF_8);
				Log.d(getClass(), "Response: " + content);
				
				result = new JSONObject(content);
				
				// Consuming the content, clearing cookies and shutting down the connection manager
				// happen only on this success path; the empty-body and error paths return without
				// them.
				httpEntity.consumeContent();	
				httpClient.getCookieStore().clear();
				httpClient.getConnectionManager().shutdown();				
							
				Log.d(getClass(), "Request successful");
				return result;
			} else {
				return ApiStatusFactory.createNoResultStatus();
			}
			
		} catch (UnknownHostException e) {		
			Log.d(getClass(), "UnknownHostException catched");
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d(getClass(), "Received result is not valid");
			return ApiStatusFactory.createNoValidResultStatus();
		}	
		result = ApiStatusFactory.createNoNetworkStatus();
		return result;
	}
}
