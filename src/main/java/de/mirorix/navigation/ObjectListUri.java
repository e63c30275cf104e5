package de.mirorix.navigation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.mirorix.activities.DetailListTabActivity;
import de.mirorix.application.AppProperties;
import de.mirorix.objects.TreeType;
import de.mirorix.utils.Log;

import java.util.Locale;

public class ObjectListUri extends NavigationUri {
	
	private TreeType mTreeType;
	private String mObjectIds;
	private String mStartTabKey;
	
	private ObjectListUri(String schemeId, TreeType type) {
		super(schemeId + "://" + type.name().toLowerCase(Locale.GERMAN) + "s");
		mTreeType = type;
	}

	public static ObjectListUri createObjectListUri(TreeType type) {
		return new ObjectListUri("menu", type);
	}
	public static ObjectListUri createExternObjectListUri(TreeType type) {
		return new ObjectListUri(AppProperties.getApiSettings().getApiKey(), type);
	}
	
	@Override
	public boolean canHandleUri(String uri) {
		// Requires a sort query, so a plain type URI falls through to handlers registered later in
		// the container.
		return super.canHandleUri(uri) && uri.contains("?sort");
	}

	@Override
	public Intent createIntent(Context contextFrom, String header, String uri) {
		Intent intent = null;
		
		Uri realUri = Uri.parse(uri);
		Log.e(ObjectListUri.class, "parsed Uri: " +  realUri.toString());
		// Every slash in the path is removed, so "/12,34" becomes "12,34". The values go into
		// fields of an instance the container shares, so each call overwrites the previous ones.
		mObjectIds = realUri.getPath().replace("/", "");
		mStartTabKey = realUri.getQueryParameter("sort");
		
		if(mObjectIds != null) {
			intent = new Intent(contextFrom, DetailListTabActivity.class);
			intent.putExtra("externObjectIds", mObjectIds);
			if(mStartTabKey != null) {
				intent.putExtra("startTabKey", mStartTabKey);
			}
			intent.putExtra("headerText", header);
			intent.putExtra("treeType", mTreeType.name());
			intent.putExtra("ACTIVITY_MODE", 14);
		}
		return intent;
	}
	
}
