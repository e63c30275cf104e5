/*
 * Drives the screens for composing and sending a condition report, keeping the one Condition being
 * edited in mCondition and swapping fragments as each field is chosen. On a fresh start it stamps
 * the current time, copies an optional related object id from the intent, adds the retained
 * ConditionBackendFragment that sends reports, and shows location selection first. After
 * recreation it restores the Condition from saved state. Each *SelectionRequested callback adopts
 * the fragment's Condition and opens a chooser; each *Selected callback writes the choice into
 * mCondition and returns to NewConditionFragment. Sending goes through the backend, whose
 * callbacks either close the activity or show a message dialog.
 */
package de.mirorix.community;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;

import de.mirorix.activities.ActionBarActivity;
import de.mirorix.activities.GMapActivity;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.api.ApiRequestTask;
import de.mirorix.bundles.ImageWithTitle;
import de.mirorix.bundles.MapLocation;
import de.mirorix.fragments.DateSelectionFragment;
import de.mirorix.fragments.LocationSelectionFragment;
import de.mirorix.fragments.PhotoSelectionConfirmFragment;
import de.mirorix.fragments.WeatherSelectionFragment;
import de.mirorix.objects.RoutingAddress;
import de.mirorix.utils.Log;

import java.util.ArrayList;
import java.util.Date;

public class ConditionActivity extends ActionBarActivity implements IConditionActionListener,
																						DateSelectionFragment.IDateSelectionListener,
																						PhotoSelectionConfirmFragment.IPhotoSelectionListener,
																						WeatherSelectionFragment.IWeatherSelectionListener,
																						LocationSelectionFragment.ILocationSelectionListener
{
	/**
	 * Intent extra whose non-empty value becomes the condition's related object id.
	 */
	public final static String RELATED_OBJECT_KEY = "RELATED_OBJECT";
	/**
	 * These request codes tell the login screen's result apart from the map picker's result in
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_LOGIN = 17;
	private static final int REQUEST_MAP_SELECTION = 18;

	private Condition mCondition;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_activity);
		setActionBarTitle(R.string.Aktuelle_Bedingung);

		// Login is launched before the rest of setup runs, so the editor is built underneath it;
		// if login does not return RESULT_OK, onActivityResult closes this activity.
		if (!UserData.userLoggedIn())
		{
			Intent loginIntent = new Intent(this, CommunityActivity.class);
			startActivityForResult(loginIntent, REQUEST_CODE_LOGIN);
		}

		// Fragments are added only on a fresh start, because after recreation the fragment manager
		// restores the ones already added and adding them again would duplicate them.
		if (savedInstanceState != null)
		{
			mCondition = savedInstanceState.getParcelable("condition");
		} else
		{
			mCondition = new Condition();
			mCondition.setDate(getString(R.string.Heute), new Date().getTime());

			if (getIntent() != null)
			{
				String relatedObjectId = getIntent().getStringExtra(RELATED_OBJECT_KEY);

				if (relatedObjectId != null && !relatedObjectId.equals(""))
					mCondition.setRelatedObjectId(relatedObjectId);
			}

			// The backend fragment goes in before the first visible screen so that getBackend can
			// find it when a report is sent.
			addFragment(new ConditionBackendFragment());
			setAsFirstFragment(new ConditionLocationFragment());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putParcelable("condition", mCondition);

		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean result;

		// Only the release of the back key on the first screen (empty back stack) is intercepted;
		// on deeper screens back pops them as usual.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK &&
				event.getAction() == KeyEvent.ACTION_UP &&
				getSupportFragmentManager().getBackStackEntryCount() == 0)
		{
			// Once a location is set, the user has entered data, so leaving asks for confirmation
			// instead of closing at once.
			if (mCondition.hasLocation())
			{
				handleCanceling();
				result = true;
			} else
				result = super.dispatchKeyEvent(event);
		} else
			result = super.dispatchKeyEvent(event);

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		boolean result;

		// Same rule as the back key in dispatchKeyEvent, applied to the up button.
		if (isHomeMenu(menuItem) &&
				getSupportFragmentManager().getBackStackEntryCount() == 0)
		{
			// We're in the first fragment of this activity
			if (mCondition.hasLocation())
			{
				handleCanceling();
				result = true;
			} else
				result = super.onOptionsItemSelected(menuItem);
		} else
			result = super.onOptionsItemSelected(menuItem);

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Any result other than OK, including a cancelled login, closes the editor, since sending
		// needs community access.
		if (requestCode == REQUEST_CODE_LOGIN && resultCode != RESULT_OK)
		{
			Log.d(getClass(), "No community access -> close condition activity");
			finish();
		} else if (requestCode == REQUEST_MAP_SELECTION && resultCode == RESULT_OK)
		{
			// The map picker hands back its choice under the same "mapLocation" key that
			// onOpenMapRequested sends.
			mCondition.setLocation((MapLocation) data.getParcelableExtra("mapLocation"));
			updateNewConditionFragment();
		}
	}

	@Override
	public void onPhotoSelectionRequested(Condition condition)
	{
		// The requesting fragment's Condition replaces the activity's copy so edits made on that
		// screen are kept before the chooser opens.
		mCondition = condition;
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("imageslist", condition.getImages());

		PhotoSelectionConfirmFragment fragment = new PhotoSelectionConfirmFragment();
		fragment.setArguments(bundle);

		setFragment(fragment);
	}

	@Override
	public void onPhotosSelected(ArrayList<ImageWithTitle> selectedImages)
	{
		// The selection replaces the whole image list instead of adding to it.
		mCondition.setImages(selectedImages);
		updateNewConditionFragment();
	}

	@Override
	public void onWeatherSelectionRequested(Condition condition)
	{
		mCondition = condition;
		Bundle bundle = new Bundle();
		bundle.putString("weatherdescription", condition.getWeatherDescription());

		WeatherSelectionFragment fragment = new WeatherSelectionFragment();
		fragment.setArguments(bundle);

		setFragment(fragment);
	}

	@Override
	public void onWeatherSelected(String weatherDescription)
	{
		mCondition.setWeatherDescription(weatherDescription);
		updateNewConditionFragment();
	}

	@Override
	public void onDateSelectionRequested(Condition condition)
	{
		mCondition = condition;
		DateSelectionFragment fragment = new DateSelectionFragment();
		setFragment(fragment);
	}

	@Override
	public void onDateSelected(String friendlyName, long time)
	{
		mCondition.setDate(friendlyName, time);
		updateNewConditionFragment();
	}

	@Override
	public void onLocationSelectionRequested(Condition condition)
	{
		mCondition = condition;

		Bundle bundle = new Bundle();
		bundle.putParcelable("mapLocation", condition.getLocation());

		ConditionLocationFragment fragment = new ConditionLocationFragment();
		fragment.setArguments(bundle);

		setFragment(fragment);
	}

	@Override
	public void onOpenMapRequested()
	{
		Intent mapIntent = new Intent(this, GMapActivity.class);
		// Puts the map into selection mode and, when a location already exists, passes it along.
		mapIntent.putExtra("MAPMODE_LOCATION_SELECTION", true);
		mapIntent.putExtra("headerText", getString(R.string.Aktuelle_Bedingung));
		if (mCondition.hasLocation())
			mapIntent.putExtra("mapLocation", mCondition.getLocation());

		startActivityForResult(mapIntent, REQUEST_MAP_SELECTION);

	}

	@Override
	public void onLocationSelected(RoutingAddress location)
	{
		// Converts the address so both location callbacks share one path.
		onLocationSelected(new MapLocation(location));
	}

	@Override
	public void onLocationSelected(MapLocation location)
	{
		mCondition.setLocation(location);
		updateNewConditionFragment();
	}

	@Override
	public void onConditionCreationRequested(Condition condition)
	{
		// Checks and sending happen in the backend; the outcome returns through
		// onConditionCreationSucceeded or onMessageOccurred.
		getBackend().createNewCondition(condition);
	}

	@Override
	public void onConditionCreationSucceeded()
	{
		Toast.makeText(this, R.string.Die_aktuelle_Bedingung_wurde_erfolgreich_gesendet_, Toast.LENGTH_LONG).show();

		// A result is set only when a caller started this activity for one.
		if (getCallingActivity() != null)
			setResult(RESULT_OK, null);

		finish();
	}

	@Override
	public void onMessageOccurred(ApiRequestTask.IMessage message)
	{
		createAndShowDialog(message.getResourceIdentifier());
	}

	/**
	 * The dialog cannot be cancelled by back or an outside tap; only the yes button discards the
	 * input and finishes, and no just closes the dialog.
	 */
	private void handleCanceling()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.Eingabe_abbrechen)
				.setMessage(R.string.Sollen_die_eingegebenen_Daten_wirklich_verworfen_werden_)
				.setCancelable(false)
				.setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener()
				                                                    {
					                                                    @Override
					                                                    public void onClick(DialogInterface dialog, int which)
					                                                    {
						                                                    dialog.dismiss();
						                                                    finish();
					                                                    }
				                                                    })
				.setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener()
				                                                    {
					                                                    @Override
					                                                    public void onClick(DialogInterface dialog, int which)
					                                                    {
						                                                    dialog.dismiss();
					                                                    }
				                                                    });

		AlertDialog dialog = builder.create();

		dialog.show();
	}

	private ConditionBackendFragment getBackend()
	{
		return getFragment(ConditionBackendFragment.class);
	}

	/**
	 * A resumed NewConditionFragment is refreshed in place and brought forward. Otherwise a new
	 * one receives mCondition in its arguments and becomes the first fragment, as location
	 * selection was on start.
	 */
	private void updateNewConditionFragment()
	{
		NewConditionFragment newConditionFragment = getFragment(NewConditionFragment.class);

		if (newConditionFragment != null && newConditionFragment.isResumed())
		{
			newConditionFragment.updateCondition(mCondition);
			setFragment(NewConditionFragment.class);
		} else
		{
			Bundle bundle = new Bundle();
			bundle.putParcelable(NewConditionFragment.NEW_CONDITION_KEY, mCondition);

			newConditionFragment = new NewConditionFragment();
			newConditionFragment.setArguments(bundle);

			setAsFirstFragment(newConditionFragment);
		}
	}
}
