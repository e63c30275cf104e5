package de.mirorix.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.utils.Log;

import java.io.File;

/**
 * Activity showing picture capturing with full size. After the user confirms the picture, it will return
 * the path to the image
 *
 */
public class CameraActivity extends Activity {

    /**
     * Intent key for the string extra with the path to the storage folder provided by the caller
     */
    public static final String INTENT_EXTRA_CUSTOM_PATH = "extra_storage_path";
    // request code for the camera app
    private static final int ACTIVITY_START_CAMERA_APP = 5;
    // Media file to save image to
    private File mOutFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // simple media availability
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // use externalStorage directory as default
            File mediaStorageDir;

            // check if custom path is provided
            if (getIntent().hasExtra(INTENT_EXTRA_CUSTOM_PATH)) {
                // The custom path is used as given; the directory is created below if needed.
                String customPath = getIntent().getStringExtra(INTENT_EXTRA_CUSTOM_PATH);
                mediaStorageDir = new File(customPath);
            } else {
                // use default path
                File baseStorageDir = new File(Environment.getExternalStorageDirectory(), "AlpRegio");
                mediaStorageDir = new File(baseStorageDir, "Camera");
            }

            // create directory
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }

            // create file
            mOutFile = new File(mediaStorageDir, "image" + System.currentTimeMillis() + ".png");
            Log.d(getClass(), "Creating image storage file: " + mOutFile.getPath());

            // start camera app
            startCameraActivity();

        } else {
            Toast.makeText(this, R.string.Keine_SD_Karte_gefunden_, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Wait for result from image storage
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent result = new Intent();
        if (resultCode == RESULT_OK) {
            // The camera app writes to mOutFile, so only the path is returned, under the extra
            // "uri".
            result.putExtra("uri", mOutFile.getPath());
            Log.d(getClass(), mOutFile.getPath());
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED, result);
        }
        finish();
    }

    /**
     * Start intents for binding camera app to save image to file
     */
    private void startCameraActivity() {
        Uri outputFileUri = Uri.fromFile(mOutFile);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        // The result arrives in onActivityResult, which finishes this activity in both cases.
        startActivityForResult(cameraIntent, ACTIVITY_START_CAMERA_APP);
    }

}
