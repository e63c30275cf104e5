/*
 * Lets the user collect photos from the camera or gallery, optionally naming each one, and shows
 * them in a picture view. A camera or gallery result becomes the pending mCurrentImage;
 * setImageTitle then either appends it at once or opens a title dialog whose save button appends
 * it. mImages holds the chosen ImageWithTitle objects and mElements holds their drawables at
 * matching positions for the ImageAdapter, and both removal and the gallery pager work by index
 * into these lists. The pending image, the list and the title flag are saved and restored across
 * recreation, and getSelectedImages returns the live list.
 */
package de.mirorix.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;

import de.mirorix.activities.GalleryPager;
import de.mirorix.adapters.ImageAdapter;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.bundles.ImageWithTitle;
import de.mirorix.utils.ImageUtils;
import de.mirorix.views.ListButton;

import java.util.ArrayList;

public class PhotoSelectionFragment extends SherlockFragment implements
View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String      CURRENT_IMAGE_KEY        = "currentimage";
    /**
     * Also read by PhotoSelectionConfirmFragment when it builds this fragment's arguments.
     */
    public static final String       IMAGES_NEED_TITLE_KEY    = "imagesneedtitle";

    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell camera
     * results from gallery results.
     */
    private static final int         CAMERA                   = 0x00002;
    private static final int         GALLERY                  = 0x00001;

    private ListButton               mTakePictureButton;
    private ListButton               mOpenGalleryButton;

    private EditText                 mEditTitle;

    /**
     * Image that has been picked but not yet added to mImages; it is non-null while its title
     * dialog is open and is set back to null once added.
     */
    private ImageWithTitle           mCurrentImage;

    private boolean                  mImagesNeedTitle;

    /**
     * Drawables shown by mAdapter, kept index-aligned with mImages so that a position in the view
     * means the same entry in both lists.
     */
    private ArrayList<BitmapDrawable> mElements;
    private ArrayList<ImageWithTitle> mImages;
    private ImageAdapter             mAdapter;
    private AdapterView<ImageAdapter> mPictureView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.photo_selection_fragment, container, false);

        view.findViewById(R.id.photo_selection_focus_layout).requestFocus();

        mTakePictureButton = (ListButton) view.findViewById(R.id.photo_selection_take_picture_button);
        mTakePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = ImageUtils.createCameraIntent(getActivity());
                startActivityForResult(intent, CAMERA);
            }
        });

        mOpenGalleryButton = (ListButton) view.findViewById(R.id.photo_selection_open_gallery_button);
        mOpenGalleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = ImageUtils.createGalleryChooserIntent();
                startActivityForResult(intent, GALLERY);
            }
        });

        mPictureView = (AdapterView<ImageAdapter>) view.findViewById(R.id.support_pictureview);
        // Fresh lists on each view creation, so loadPhotosFromUris in onActivityCreated fills them
        // without repeating earlier entries.
        mElements = new ArrayList<BitmapDrawable>();
        mImages = new ArrayList<ImageWithTitle>();
        mCurrentImage = null;

        // The adapter receives this fragment as a click listener; onClick shows how tagged views
        // remove pictures.
        mAdapter = new ImageAdapter(getActivity(), this, mElements);
        mPictureView.setAdapter(mAdapter);
        mPictureView.setOnItemClickListener(this);

        if (getArguments() != null) {
            // The arguments supply the starting images and the title flag; saved state read in
            // onActivityCreated overrides both.
            mImages = getArguments().getParcelableArrayList("imageslist");
            mImagesNeedTitle = getArguments().getBoolean(IMAGES_NEED_TITLE_KEY);
        }

        return view;
    }

    @Override
    public void onPause() {
        // Keeps text typed into an open title dialog in the pending image, so it is saved along
        // with it and shown again when the dialog reopens.
        if (mEditTitle != null && mCurrentImage != null) {
            mCurrentImage.setTitle(mEditTitle.getText().toString());
        }

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The pending image is saved too, so a photo whose title was never confirmed is offered
        // again after recreation.
        outState.putParcelable(CURRENT_IMAGE_KEY, mCurrentImage);
        outState.putParcelableArrayList("imageslist", mImages);
        outState.putBoolean(IMAGES_NEED_TITLE_KEY, mImagesNeedTitle);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            mCurrentImage = savedInstanceState.getParcelable(CURRENT_IMAGE_KEY);
            mImages = savedInstanceState.getParcelableArrayList("imageslist");
            mImagesNeedTitle = savedInstanceState.getBoolean(IMAGES_NEED_TITLE_KEY);
        }

        // With neither arguments nor a saved list, the list starts empty so that adding and
        // removing have a list to work on.
        if (mImages == null) {
            mImages = new ArrayList<ImageWithTitle>();
        }

        loadPhotosFromUris();
        // For a pending image restored from saved state, this either reopens the title dialog or
        // adds the image directly.
        setImageTitle();

        getView().findViewById(R.id.photo_selection_focus_layout).requestFocus();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                // The camera result carries the picture's path in the "uri" extra; a null drawable
                // is skipped and nothing is added.
                String picturePath = data.getStringExtra("uri");
                BitmapDrawable image = ImageUtils.getPicture(picturePath);

                if (image != null) {
                    mCurrentImage = new ImageWithTitle("file://" + picturePath, image);
                    setImageTitle();
                }
            }
        } else if (requestCode == GALLERY && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri imageUri = data.getData();

                if (imageUri != null) {
                    String picturePath = ImageUtils.getPicturePathFromGalleryUri(imageUri);

                    BitmapDrawable image = ImageUtils.getOrientatedPicture(imageUri, picturePath);

                    if (image != null) {
                        mCurrentImage = new ImageWithTitle("file://" + picturePath, image);

                        setImageTitle();
                    }
                }
            }
        }
    }

    /**
     * Returns the field itself, so later adds and removes show up in the list the caller holds.
     */
    public ArrayList<ImageWithTitle> getSelectedImages() {
        return mImages;
    }

    @Override
    public void onClick(View v) {
        // Only views tagged with an Integer position trigger removal; the tag value is the index
        // into both lists.
        if (v.getTag() != null && v.getTag() instanceof Integer) {
            int pos = (Integer) v.getTag();
            removePicture(pos);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent i = new Intent(getActivity(), GalleryPager.class);
        // The pager gets every image path plus the tapped index: with three images and a tap on
        // the second, extra_items holds three paths and extra_index is 1.
        String[] forPager = new String[mImages.size()];

        for (int j = 0; j < mImages.size(); j++) {
            forPager[j] = mImages.get(j).getPath();
        }

        i.putExtra("extra_items", forPager);
        i.putExtra("extra_index", position);
        startActivity(i);
    }

    private void loadPhotosFromUris() {
        // Images without a drawable are skipped here.
        for (ImageWithTitle image : mImages) {
            BitmapDrawable picture = image.getDrawable();

            if (picture != null) {
                mElements.add(picture);
            }
        }

        mAdapter.setElements(mElements);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Appends to both lists in the same order to keep them aligned, then clears the pending image
     * so it is not offered again.
     */
    private void addCurrentImage() {
        mElements.add(mCurrentImage.getDrawable());
        mAdapter.setElements(mElements);
        mAdapter.notifyDataSetChanged();
        mImages.add(mCurrentImage);
        mCurrentImage = null;
    }

    private void removePicture(int pos) {
        // The same index is removed from both lists so that drawables and images stay paired.
        mElements.remove(pos);
        mImages.remove(pos);
        mAdapter.setElements(mElements);
        mAdapter.notifyDataSetChanged();
        mPictureView.invalidate();
    }

    private void setImageTitle() {
        if (mCurrentImage != null) {
            if (!mImagesNeedTitle) {
                addCurrentImage();
            } else {
                final Dialog dialog = new Dialog(getActivity());
                dialog.setTitle(getString(R.string.Bild_Titel));
                dialog.setContentView(R.layout.routing_save_dialog);
                // Not cancelable, so the dialog closes only through its two buttons; Cancel leaves
                // mCurrentImage set without adding it.
                dialog.setCancelable(false);

                mEditTitle = (EditText) dialog.findViewById(R.id.routing_save_dialog_edittext);
                mEditTitle.setText(mCurrentImage.getTitle());
                // Places the cursor at the end of the existing title, for example after the third
                // character of a three-letter title.
                mEditTitle.setSelection(mCurrentImage.getTitle().length());

                Button buttonCancel = (Button) dialog.findViewById(R.id.routing_save_dialog_btn_cancel);
                buttonCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                Button buttonSave = (Button) dialog.findViewById(R.id.routing_save_dialog_btn_save);
                buttonSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the field at save time, so the typed text becomes the title before
                        // the image is added.
                        mCurrentImage.setTitle(mEditTitle.getText().toString());
                        addCurrentImage();
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }
    }
}
