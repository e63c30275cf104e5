/*
 * Lets the user edit a profile held in an EditProfile: forename, lastname and about-me fields,
 * lists of activities and qualifications, and a profile image. The profile comes from setProfile,
 * or else from the saved state or the fragment arguments under EDIT_PROFILE_KEY. onResume copies
 * it into the views, and getEditProfile copies the text fields back before it is returned or saved
 * to a Bundle. List additions go through a SelectPropertyDialog and removals through a yes/no
 * dialog, each followed by a redraw of that list. A new image arrives through onActivityResult as
 * a local file path, and a dialog choice can mark the image for deletion instead.
 */
package de.mirorix.community;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.community.SelectPropertyDialog.OnItemSelectedListener;
import de.mirorix.utils.ImageLoaderManager;
import de.mirorix.utils.ImageLoaderManager.ImageToLoad;
import de.mirorix.utils.ImageUtils;
import de.mirorix.views.NamedItemsView;
import de.mirorix.views.NamedItemsView.NamedItem;
import de.mirorix.views.NamedItemsView.OnItemClickListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class EditMyProfileFragment extends CommunityFragment
{
	//===========================================================
	// Constants
	//===========================================================
	
	private static final int CAMERA = 1;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult matches them to tell
	 * whether the camera or the gallery returned.
	 */
	private static final int GALLERY = 2;
	
	/**
	 * Bundle key under which the EditProfile parcelable is written in onSaveInstanceState and read
	 * from the saved state or the fragment arguments.
	 */
	public static String EDIT_PROFILE_KEY = "editprofile"; 
	
	//===========================================================
	// Fields
	//===========================================================
	
	private ImageView mImageView;
	
	private EditText mForenameEdit;
	private EditText mLastnameEdit;
	private EditText mAboutMeEdit;
	
	private NamedItemsView mActivitiesView; 
	private NamedItemsView mQualificationsView; 
	
	private Button mAddActivityButton;
	private Button mAddQualificationButton;
	
	/**
	 * The profile being edited, and the source the views are filled from. Typed text reaches it
	 * only when getEditProfile runs. The click handlers and dialog callbacks use it without a null
	 * check, so they rely on it having been set.
	 */
	private EditProfile mEditProfile;
	
	//===========================================================
	// Life Cycle
	//===========================================================
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.community_editmyprofile_fragment, container, false);
		
		mImageView = (ImageView) view.findViewById(R.id.user_image);
		mImageView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				editProfileImage();
			}
		});
		
		mForenameEdit = (EditText) view.findViewById(R.id.forename_edit);
		mLastnameEdit = (EditText) view.findViewById(R.id.lastname_edit);
		mAboutMeEdit = (EditText) view.findViewById(R.id.aboutme_edit);
		
		mActivitiesView = (NamedItemsView)view.findViewById(R.id.activity_list_view);
		mQualificationsView = (NamedItemsView)view.findViewById(R.id.qualification_list_view);
		
		mAddActivityButton = (Button) view.findViewById(R.id.add_activity_button);
		mAddActivityButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{			
				// The dialog is shown with the items from UserData.getFavouredSports(); the
				// listener below decides what happens with the chosen one.
				SelectPropertyDialog dialog = new SelectPropertyDialog(getActivity(), R.string.Aktivitaet_hinzufuegen);
				dialog.setOnItemSelectedListener(new OnItemSelectedListener()
				{				
					@Override
					public void onItemSelected(NamedItem item)
					{
						// addActivity returns false when an item with the same id is already in
						// the list, so the list is redrawn only when it actually grew.
						if(mEditProfile.addActivity(item))
						{
							updateActivityListView();
						}
					}
				});
				dialog.selectItem(UserData.getFavouredSports());	
			}
		});
		
		mAddQualificationButton = (Button) view.findViewById(R.id.add_qualification_button);
		mAddQualificationButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{				
				// Same flow as for activities, using the qualification list from UserData and
				// addQualification's duplicate check.
				SelectPropertyDialog dialog = new SelectPropertyDialog(getActivity(), R.string.Qualifikation_hinzufuegen);
				dialog.setOnItemSelectedListener(new OnItemSelectedListener()
				{				
					@Override
					public void onItemSelected(NamedItem item)
					{
						if(mEditProfile.addQualification(item))
						{
							updateQualificationListView();
						}
					}
				});
				dialog.selectItem(UserData.getQualifications());	
			}
		});

		// load from bundle if no profile was attached externally
		if(mEditProfile == null)
		{
			// Saved state is preferred over the arguments, so a profile edited before the fragment
			// was recreated replaces the one it was first started with.
			if (savedInstanceState != null)
			{
				loadFromBundle(savedInstanceState);
			}
			else
			{
				loadFromBundle(getArguments());
			}
		}
		
		return view;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Refilling the views here rather than in onCreateView means an image picked in
		// onActivityResult, which runs before onResume, is drawn from the profile's stored path.
		updateProfile();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Going through getEditProfile writes the current text field contents into the profile
		// before it is parcelled.
		fillBundle(outState);
		
		super.onSaveInstanceState(outState);
	}
	
	//===========================================================
	// Getter/Setter
	//===========================================================
	
	public EditProfile getEditProfile()
	{
		// Returns null until the views exist and a profile is set. Otherwise it copies the three
		// text fields into the profile and returns that same instance.
		if((mForenameEdit != null) && (mEditProfile != null))
		{
			mEditProfile.setForename(mForenameEdit.getText().toString());
			mEditProfile.setLastname(mLastnameEdit.getText().toString());
			mEditProfile.setAboutMe(mAboutMeEdit.getText().toString());
			return mEditProfile;
		}
		return null;
	}
	
	public void setProfile(EditProfile profile)
	{
		// A null profile is ignored, so a bundle without the key keeps any profile that was set
		// before.
		if(profile != null)
		{
			mEditProfile = profile;
		}
	}
	
	//===========================================================
	// Public/Protected methods
	//===========================================================

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled pick or a result without an Intent leaves the profile and the image
		// unchanged.
		if (resultCode == Activity.RESULT_OK && data != null)
		{

			if (requestCode == CAMERA)
			{
				// The camera result carries a file path in the "uri" extra; the picture is stored
				// only if it could be decoded.
				String picturePath = data.getStringExtra("uri");
				BitmapDrawable image = ImageUtils.getPicture(picturePath);

				if (image != null)
				{
					addPicture(image, picturePath);
				}
			}
			// choose image from gallery
			else if (requestCode == GALLERY)
			{
				Uri imageUri = data.getData();				
				if (imageUri != null)
				{
					// The gallery returns a content Uri, which is resolved to a file path, and the
					// picture is loaded with its orientation applied.
					String picturePath = ImageUtils.getPicturePathFromGalleryUri(imageUri);
					BitmapDrawable image = ImageUtils.getOrientatedPicture(imageUri, picturePath);
					addPicture(image, picturePath);
				}
				
			}
		}
	}
	
	//===========================================================
	// Private methods
	//===========================================================

	private void editProfileImage()
	{
		// The click handler maps index 0 to the camera, 1 to the gallery and 2 to deletion, so
		// this order must match.
		final CharSequence[] items = { getString(R.string.Foto_aufnehmen), 
									   getString(R.string.Aus_Bibliothek_waehlen),
									   getString(R.string.Bild_loeschen)};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.Bild_aendern);
		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int item)
			{
				// take new image from camera
				if (item == 0)
				{
					Intent intent = ImageUtils.createCameraIntent(getActivity());
					// result is returned in onActivityResult
					startActivityForResult(intent, CAMERA);
				}
				// choose image from gallery
				else if (item == 1)
				{
					Intent intent = ImageUtils.createGalleryChooserIntent();
					startActivityForResult(intent, GALLERY);
				}
				// delete image
				else if (item == 2)
				{
					// The default picture is shown at once. requestImageDeletion also clears any
					// newly picked path, so hasImagePath becomes false.
					mImageView.setImageResource(R.drawable.default_user);
					mEditProfile.requestImageDeletion();
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private void addPicture(BitmapDrawable picture, String uri)
	{
		mImageView.setImageDrawable(picture);
		
		mEditProfile.setImagePath("file://" + uri);

	}
	
	/*
	 * BUNDLE
	 */
	
	private void fillBundle(Bundle bundle)
	{
		EditProfile profile = getEditProfile();
		if(profile != null)
		{
			bundle.putParcelable(EDIT_PROFILE_KEY, profile);
		}
	}
	
	private void loadFromBundle(Bundle bundle)
	{
		// getParcelable returns null when the key is missing, and setProfile then leaves the
		// current profile in place.
		EditProfile profile = bundle.getParcelable(EDIT_PROFILE_KEY);
		setProfile(profile);
	}
	
	/*
	 * UPDATE VIEW
	 */
	
	private void updateProfile()
	{		
		// Does nothing before the views are created or without a profile. A newly picked image
		// path is decoded locally and wins over the image id; otherwise the image is fetched by
		// id.
		if((mForenameEdit != null) && (mEditProfile != null))
		{
			mForenameEdit.setText(mEditProfile.getForename());
			mLastnameEdit.setText(mEditProfile.getLastname());
			mAboutMeEdit.setText(mEditProfile.getAboutMe());
			
			updateActivityListView();
			updateQualificationListView();
			
			if(mEditProfile.hasImagePath())
			{		
				Uri uri = Uri.parse(mEditProfile.getImagePath());
				
				if (uri != null)
				{					
					BitmapDrawable drawable = ImageUtils.getPicture(uri);
					mImageView.setImageDrawable(drawable);
				}
			}
			else
			{
				loadImage(mEditProfile.getImageId());
			}			
		}
	}
	
	private void updateActivityListView()
	{
		// Each redraw hands the view a new listener; clicking an item opens the confirmation
		// dialog to remove it.
		mActivitiesView.setElements(mEditProfile.getActivities(), new OnItemClickListener()
		{				
			@Override
			public void onItemClick(NamedItem item)
			{
				onRemoveActivityRequest(item);
			}
		});	
	}
	
	private void updateQualificationListView()
	{
		mQualificationsView.setElements(mEditProfile.getQualifications(), new OnItemClickListener()
		{				
			@Override
			public void onItemClick(NamedItem item)
			{
				onRemoveQualificationRequest(item);
			}
		});	
	}
	
	/*
	 * LOAD IMAGE
	 */
	
	private void loadImage(String imageId)
	{
		// ImageToLoad derives both the download URL and the cache file name from the image id and
		// the thumbnail size in pixels.
		final ImageToLoad image = new ImageToLoad(imageId, 
				getActivity().getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size));
		loadImage(image.getUrl(), image.getFilename());
	}
	
	private void loadImage(String url, final String filename)
	{
		// The bitmap passed to onLoadingComplete is not used. The image is decoded again from the
		// file with the expected name in the loader's cache directory. If that file is missing,
		// the stack trace is printed and the view keeps its current picture.
		ImageLoaderManager.getImageLoaderInstance(getActivity()).loadImage(url, new SimpleImageLoadingListener()
		{
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
			{
				
				File file = new File(ImageLoaderManager.getImageLoaderCacheDir(getActivity()), filename);
				FileInputStream stream = null;
				try
				{
					stream = new FileInputStream(file);
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}

				if (stream != null)
				{
					Bitmap bitmap = BitmapFactory.decodeStream(stream);
					BitmapDrawable drawable = new BitmapDrawable(getActivity().getResources(), bitmap);
					mImageView.setImageDrawable(drawable);
				}
			}
		});
	}
	
	/*
	 * REMOVE ITEM FROM LIST VIEW
	 */
	
	private void onRemoveActivityRequest(final NamedItem activity)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Removal matches by id rather than by reference, so the clicked item needs only the same
		// id as the entry in the profile. The list is redrawn so the view matches the profile
		// again.
		builder.setTitle(activity.getName())
		       .setMessage(R.string.Soll_diese_Aktivitaet_entfernt_werden_)
		       .setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener()
		       {
		           public void onClick(DialogInterface dialog, int id)
		           {
			       		mEditProfile.removeActivity(activity);
			       		updateActivityListView();
					   
		           		dialog.dismiss();
		           }
		       })
		       .setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener()
		       {
		           public void onClick(DialogInterface dialog, int id)
		           {
		               dialog.dismiss();
		           }
		       });
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void onRemoveQualificationRequest(final NamedItem qualification)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Same confirmation flow as for activities, applied to the qualification list.
		builder.setTitle(qualification.getName())
		       .setMessage(R.string.Soll_diese_Qualifikation_entfernt_werden_)
		       .setPositiveButton(R.string.Ja, new DialogInterface.OnClickListener()
		       {
		           public void onClick(DialogInterface dialog, int id)
		           {
			       		mEditProfile.removeQualification(qualification);
			       		updateQualificationListView();
					   
		           		dialog.dismiss();
		           }
		       })
		       .setNegativeButton(R.string.Nein, new DialogInterface.OnClickListener()
		       {
		           public void onClick(DialogInterface dialog, int id)
		           {
		               dialog.dismiss();
		           }
		       });
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}

}
