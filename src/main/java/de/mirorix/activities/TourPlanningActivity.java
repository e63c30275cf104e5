/*
 * Hosts the tour planning fragment after making sure the shared RoutingContainer has an object id.
 * An existing id is checked by loading its stored detailed data. If that throws, or no id exists,
 * a new id is made from the current time in milliseconds.
 */
package de.mirorix.activities;

import android.os.Bundle;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.OAApiV1;
import de.mirorix.application.AppProperties;
import de.mirorix.objects.RoutingContainer;
import de.mirorix.routing.TourPlanningFragmentBase;
import de.mirorix.utils.AdsFullscreenManager;
import de.mirorix.utils.Log;

public class TourPlanningActivity extends ActionBarActivity {

	private TourPlanningFragmentBase mFragment;

	public final static String isOepnvRouting = "NEEDROUTING_";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.tourplanning);
		setActionBarTitle(AppProperties.getTourPlanningTitle());
		
		String objectId;
		if (RoutingContainer.instance().getObjectId() != null) {
			try {
				OAApiV1.instance(this).receiveDetailedGsonFromInternalStorage(RoutingContainer.instance().getObjectId());
			} catch (Exception e) {
				objectId = Long.toString(System.currentTimeMillis());
				RoutingContainer.instance().setObjectId(objectId);
				e.printStackTrace();
			}
		} else {
			objectId = Long.toString(System.currentTimeMillis());
			RoutingContainer.instance().setObjectId(objectId);
		}

		mFragment = TourPlanningFragmentBase.newInstance();
		setAsFirstFragment(mFragment);

		if (AppProperties.includeAdMob())
			new AdsFullscreenManager(this);
	}
	
	@Override
	protected void onDestroy() {
		// The container is cleared only on a real finish, so recreation after a rotation keeps the
		// planned route.
		if (isFinishing()) {
			Log.e(getClass(), "is Finishing");
			RoutingContainer.instance().clear();
		}
		super.onDestroy();
	}

}
