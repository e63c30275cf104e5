/*
 * Lets the user pick one of four PDF layouts, plus whether to include pictures and which map scale
 * to use. The picture flag and the scale are loaded from private shared preferences in
 * onCreateView and written back in onPause. The preferences are opened in onAttach, which runs
 * first. The scale is kept within the scales allowed for the tour length given in the arguments.
 * Each layout button builds a fresh PdfLayoutOptions from the current choices and hands it to the
 * host activity through IPdfLayoutSelectionListener.
 */
package de.mirorix.share;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.community.Property;
import de.mirorix.community.SelectPropertyDialog;
import de.mirorix.views.ListButton;
import de.mirorix.views.NamedItemsView;

public class PdfLayoutSelectionFragment extends SherlockFragment
{
	private ListButton mCompleteTourButton;

	private ListButton mTourMapButton;

	private ListButton mFullscreenMapButton;

	private ListButton mFoldedMapButton;

	private IPdfLayoutSelectionListener mListener;
	
	private static final String PDF_LAYOUT_PREFERENCES = "PDF_LAYOUT_PREFERENCES";

	private static String MAP_SCALE_KEY = "mapscale";

	private static String PICTURES_KEY = "pictures";

	private SharedPreferences mPrefs;

	private boolean mIncludePictures;

	private CheckBox mPictureCheckbox;

	private PdfLayoutOptions.MapScale mSelectedMapScale;

	private Button mSetMapScaleButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_pdf_layout_selection, container, false);

		mCompleteTourButton = (ListButton) view.findViewById(R.id.pdf_layout_complete_tour_button);
		mCompleteTourButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				selectLayout(PdfLayoutOptions.LayoutType.COMPLETE_TOUR);
			}
		});
		mTourMapButton = (ListButton) view.findViewById(R.id.pdf_layout_tour_map_button);
		mTourMapButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				selectLayout(PdfLayoutOptions.LayoutType.TOUR_MAP);
			}
		});
		mFullscreenMapButton = (ListButton) view.findViewById(R.id.pdf_layout_fullscreen_map_button);
		mFullscreenMapButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				selectLayout(PdfLayoutOptions.LayoutType.FULLSCREEN_MAP);
			}
		});
		mFoldedMapButton = (ListButton) view.findViewById(R.id.pdf_layout_folded_map_button);
		mFoldedMapButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				selectLayout(PdfLayoutOptions.LayoutType.FOLDED_MAP);
			}
		});

		// Defaults to no pictures when nothing has been saved yet. The checkbox only updates the
		// field, and the value is persisted in onPause.
		mIncludePictures = mPrefs.getBoolean(PICTURES_KEY, false);
		mPictureCheckbox = (CheckBox) view.findViewById(R.id.pdf_layout_picture_checkbox);
		mPictureCheckbox.setChecked(mIncludePictures);
		mPictureCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked)
			{
				mIncludePictures = isChecked;
			}
		});

		// filter out scales that are not allowed.
		final int tourLength = getArguments().getInt("TOURLENGTH");
		// The scale is stored by constant name, and valueOf throws if the stored text is not a
		// MapScale name. A saved scale too fine for this tour is replaced. With a saved
		// SCALE_1_25000 and a length of 100000, both 1:25 000 and 1:50 000 are excluded, so
		// SCALE_1_100000 is chosen, and onPause later saves it.
		mSelectedMapScale = PdfLayoutOptions.MapScale.valueOf(mPrefs.getString(MAP_SCALE_KEY,
				PdfLayoutOptions.MapScale.SCALE_1_25000.name()));
		if (!mSelectedMapScale.isAllowed(tourLength))
		{
			mSelectedMapScale = PdfLayoutOptions.MapScale.getMinimumScale(tourLength);
		}
		updateMapScale();

		// Computed once per view, so the dialog lists only the scales allowed for this tour. The
		// chosen item's id maps back to a scale through getById.
		final Property mapScales = PdfLayoutOptions.MapScale.getAllowedMapScales(tourLength);

		mSetMapScaleButton = (Button) view.findViewById(R.id.pdf_layout_map_scale_button);
		mSetMapScaleButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				SelectPropertyDialog dialog = new SelectPropertyDialog(getActivity(),
						R.string.Massstab_waehlen);
				dialog.setOnItemSelectedListener(new SelectPropertyDialog.OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(final NamedItemsView.NamedItem item)
					{
						mSelectedMapScale = PdfLayoutOptions.MapScale.getById(item.getId());
						updateMapScale();
					}
				});
				dialog.selectItem(mapScales);
			}
		});

		return view;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		
		// Mode 0 is private mode. The preferences are opened here because onCreateView reads
		// mPrefs and runs after attachment.
		mPrefs = activity.getSharedPreferences(PDF_LAYOUT_PREFERENCES, 0);
		try
		{
			mListener = (IPdfLayoutSelectionListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString()
					+ " must implement IPdfLayoutSelectionListener");
		}
	}

	@Override
	public void onDetach()
	{
		mListener = null;
		mPrefs = null;
		super.onDetach();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		SharedPreferences.Editor prefs = mPrefs.edit();
		prefs.putBoolean(PICTURES_KEY, mIncludePictures);
		// Relies on onCreateView having set mSelectedMapScale; commit writes synchronously.
		prefs.putString(MAP_SCALE_KEY, mSelectedMapScale.name());
		prefs.commit();
	}

	private void selectLayout(PdfLayoutOptions.LayoutType layoutType)
	{
		// Every layout gets the current scale and picture flag, although only the full-screen map
		// uses the scale and only the complete tour uses pictures.
		PdfLayoutOptions options = new PdfLayoutOptions(layoutType);
		options.setMapScale(mSelectedMapScale);
		options.includePictures(mIncludePictures);
		
		if (mListener != null)
		{
			mListener.onLayoutSelected(options);
		}
	}

	private void updateMapScale()
	{
		// Only the full-screen map button shows the scale, since it is the only layout whose
		// request uses the chosen scale.
		String text = getString(R.string.Tourenverlauf_auf_mehreren_Seiten).concat("\n")
				.concat(getString(R.string.Massstab)).concat(" ")
				.concat(mSelectedMapScale.getFriendlyName());
		mFullscreenMapButton.setSubText(text);
	}

	public interface IPdfLayoutSelectionListener
	{
		public void onLayoutSelected(PdfLayoutOptions options);
	}

}
