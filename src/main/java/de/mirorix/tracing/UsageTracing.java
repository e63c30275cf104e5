/*
 * Collects ids of viewed objects per aspect, teaser or detail, in shared preferences and sends
 * them in batches to a tracing URL. onLoadedObject appends an id to a comma-separated string
 * stored under the aspect's lowercase name. Once the stored count reaches 40 teasers or 5 details,
 * it starts a background UsageSender. The sender splits the string into request groups and sends
 * the full ones. When a response has a body, it calls onUsageSentOut to cut those ids from the
 * stored string. Ids that are not sent stay stored and can go out with a later batch.
 */
package de.mirorix.tracing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import de.mirorix.api.OAApiV1;
import de.mirorix.api.WebUtils;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.utils.Log;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UsageTracing
{
	private static final String TRACING_URL_TEMPLATE = "http://tracing.example/cms/tracing?aspectx=%s&proj=%s&ids=%s";
	private String mProjectId;
	private boolean mEnabled;
	
	private SharedPreferences mPreferences;
	
	/**
	 * The two enum constants serve as monitors, so the teaser and detail strings are updated
	 * independently of each other.
	 */
	private AspectX mTeaserLock = AspectX.TEASER;
	private AspectX mDetailLock = AspectX.DETAIL;
	
	/**
	 * One sender is shared by both aspects, so while it runs no batch of either aspect starts.
	 * Because the check is count >= limit, every later load tries again.
	 */
	private UsageSender mUsageSender;
		
	private static UsageTracing unique = null;
	
	/**
	 * Single instance, created lazily; the first call reads the preferences and project settings.
	 */
	public static UsageTracing instance() {
		if (unique == null)
			unique = new UsageTracing();
		
		return unique;
	}
	
	public enum AspectX {
		TEASER, DETAIL;
		
		public String lowercaseName() {
			return this.name().toLowerCase(Locale.US);
		}
	}
	
	private UsageTracing() {
		mPreferences = MyApplication.getAppContext().getSharedPreferences("ApplicationPreferences", Context.MODE_PRIVATE);
		mProjectId = AppProperties.getApiSettings().getProjectId();
		mEnabled = AppProperties.enableTracing();
	}
	
	public void onLoadedObject(AspectX aspect, String tourOrPoiId) {
		// Nothing is stored when tracing is disabled in the app properties or either argument is
		// null.
		if (mEnabled && aspect != null && tourOrPoiId != null) {
			AspectX lock;
			
			if (aspect == mDetailLock) {
				lock = mDetailLock;
			} else
				lock = mTeaserLock;
			
			synchronized (lock) {
				Log.e(getClass(), "Loaded object with aspect : " + aspect.lowercaseName());
				
				String ids = mPreferences.getString(aspect.lowercaseName(), null);
				
				if (ids != null && ids.length() > 0) {
					ids = ids.concat(",").concat(tourOrPoiId);
				} else {
					ids = tourOrPoiId;
				}
				
				mPreferences.edit().putString(aspect.lowercaseName(), ids).commit();
				
				Log.e(getClass(), "New ids string is: " + ids);
				Log.e(getClass(), "Updated ids size is now " + countObjects(ids));
				
				if (countObjects(ids) >= getMaxCountOfObjects(aspect)) {
					Log.e(getClass(), "More than " + getMaxCountOfObjects(aspect) + " entries: try to send");
					
					if (mUsageSender != null && mUsageSender.getStatus() == AsyncTask.Status.RUNNING) {
						Log.e(getClass(), "not sending: other task is running");
					} else {
						Log.e(getClass(), "sending: created UsageSender Task");
						mUsageSender = new UsageSender();
						mUsageSender.sendUsage(aspect, ids);
					}
				}
			}
		}
	}
	
	private void onUsageSentOut(AspectX aspect, String idString) {
		AspectX lock;
		
		if (aspect == mDetailLock) {
			lock = mDetailLock;
		} else
			lock = mTeaserLock;
		
		synchronized (lock) {
			String accumulatedIds = mPreferences.getString(aspect.lowercaseName(), "");
			
			Log.e(getClass(), "onUsageSentOut: entries before: " + countObjects(accumulatedIds));
			Log.e(getClass(), "old ids string: " + accumulatedIds);
			
			// Removes every occurrence of the sent group, then a leading comma: stored "a,b,c"
			// after sending "a,b" becomes ",c" and then "c". Ids appended while the send ran are
			// kept.
			accumulatedIds = accumulatedIds.replace(idString, "");
			
			if (accumulatedIds.startsWith(",")) {
				accumulatedIds = accumulatedIds.substring(1);
			}
			
			Log.e(getClass(), "new ids string: " + accumulatedIds);
			
			Log.e(getClass(), "onUsageSentOut: entries after " + countObjects(accumulatedIds));
			
			mPreferences.edit().putString(aspect.lowercaseName(), accumulatedIds).commit();
		}
	}
	
	private int getMaxCountOfObjects(AspectX aspect) {
		switch (aspect) {
		case TEASER:
			return 40;
		case DETAIL:
			return 5;
		default:
			return 0;
		}
	}
		
	private int countObjects(String idString) {
		// An empty string counts 0; otherwise the count is commas + 1, so "a,b,c" counts 3.
		return (idString.length() == 0 ? 0 : countOccurences(',', idString) + 1);
	}
	
	private String createTracingRequest(AspectX aspect, String idString) {
		return String.format(TRACING_URL_TEMPLATE, aspect.lowercaseName(), mProjectId, idString);
	}
	
	public static int countOccurences(char c, String s) {
		int counter = 0;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == c)
				counter++;
		}
		
		return counter;		
	}
	
	private class UsageSender extends AsyncTask<String, Void, Void> {
		
		private AspectX mAspect;
		
		public void sendUsage(AspectX aspect, String usage) {
			mAspect = aspect;
			// API 11 and above runs on the thread pool executor; older versions use plain execute.
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, usage);
			} else {
				this.execute(usage);
			}	
		}

		/**
		 * Sends the usage report(s), return values will be ignored
		 */
		@Override
		protected Void doInBackground(String... params) {	
			
			if (mAspect == null)
				return null;
			
			if (params == null)
				return null;
			
			if (params.length != 1)
				return null;
			
			final String accumulatedIdString = params[0];
			
			
			// The ids are grouped into request strings by WebUtils.requestifyIdArray.
			final String[] requests = WebUtils.requestifyIdArray(accumulatedIdString.split(","));
			
			Log.e(getClass(), "requestify: " + requests.length);
			
			final String userAgentHeaderValue = OAApiV1.instance(MyApplication.getAppContext()).getUserAgentHeaderValue();
			
			for (int i = 0; i < requests.length; i++) {
				Log.e(getClass(), "requestString " + i + " has " + countObjects(requests[i]) + " entries");
				// Groups smaller than the aspect's limit are skipped and stay in preferences.
				if (countObjects(requests[i]) >= getMaxCountOfObjects(mAspect)) {
					Log.e(getClass(), "sending out request " + i);
					Log.e(getClass(), "request: " + requests[i]);
					
					try {
						DefaultHttpClient httpClient = new DefaultHttpClient();
						HttpGet getRequest = new HttpGet(createTracingRequest(mAspect, requests[i]));
						
		        		getRequest.addHeader("User-Agent", userAgentHeaderValue);
		        		
		        		HttpResponse response = httpClient.execute(getRequest);
		        		HttpEntity entity = response.getEntity();
		        		
		        		if (entity != null)	{
		        			final String responseBody = EntityUtils.toString(entity, "UTF-8");
		        			
		        			Log.d(getClass(), "Tracing Response: "+responseBody);	        			

		        			// Ids are removed only when the response has a body. With a null
		        			// entity or an exception they stay stored for a later attempt.
		        			onUsageSentOut(mAspect, requests[i]);
		        		}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}
	}
}
