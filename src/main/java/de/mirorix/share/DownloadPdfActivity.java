/*
 * Hosts the fragment flow for downloading a tour PDF. A backend fragment holds the tour id, title
 * and length plus the chosen layout options. The first screen is either layout selection or the
 * general terms, depending on AppProperties.extendedPdfLayoutOptions(). The listener callbacks
 * move between screens, and accepting the terms enqueues the backend's download request with
 * DownloadManager, hands the id to DownloadNotificationService and closes the activity.
 */
package de.mirorix.share;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import de.mirorix.activities.ActionBarActivity;
import de.mirorix.alpregio.TirolerWanderhotels.R;
import de.mirorix.application.AppProperties;
import de.mirorix.application.MyApplication;
import de.mirorix.fragments.GeneralTermsFragment;

/**
 * Activity, die den Dialog zum Herunterladen des Tour-PDFs darstellt.
 */
public class DownloadPdfActivity extends ActionBarActivity implements PdfLayoutSelectionFragment.IPdfLayoutSelectionListener, PdfGeneralTermsFragment.IPdfGeneralTermsListener {

    public final static String KEY_TOUR_ID = "TOURID";
    public final static String KEY_TOUR_TITLE = "TOURTITLE";
    public final static String KEY_TOUR_LENGTH = "TOURLENGTH";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_activity);
        setActionBarTitle(R.string.PDF_herunterladen);
        // Fragments are only added on a fresh start, so a recreated activity does not get a second
        // backend.
        if(savedInstanceState == null){
            Bundle arguments = new Bundle();
            // Without an intent the values are empty or 0, and a missing extra gives null for the
            // strings and 0 for the length.
            arguments.putString(KEY_TOUR_ID, getIntent() != null ? getIntent().getStringExtra(KEY_TOUR_ID) : "");
            arguments.putString(KEY_TOUR_TITLE, getIntent() != null ? getIntent().getStringExtra(KEY_TOUR_TITLE) : "");
            arguments.putInt(KEY_TOUR_LENGTH, getIntent() != null ? getIntent().getIntExtra(KEY_TOUR_LENGTH, 0) : 0);
            PdfCreationBackendFragment backendFragment = new PdfCreationBackendFragment();
            backendFragment.setArguments(arguments);
            // The backend is added before any screen so that getBackend() can find it in the later
            // callbacks.
            addFragment(backendFragment);
            if(AppProperties.extendedPdfLayoutOptions()) {
                int length = getIntent() != null ? getIntent().getIntExtra(KEY_TOUR_LENGTH, 0) : 0;
                Bundle layoutArguments = new Bundle();
                layoutArguments.putInt(KEY_TOUR_LENGTH, length);
                PdfLayoutSelectionFragment layoutSelectionFragment = new PdfLayoutSelectionFragment();
                layoutSelectionFragment.setArguments(layoutArguments);
                setAsFirstFragment(layoutSelectionFragment);

            }
            else{
                // Without layout choices the PDF covers the complete tour with pictures, and the
                // flow starts at the terms.
                final PdfLayoutOptions options = new PdfLayoutOptions(PdfLayoutOptions.LayoutType.COMPLETE_TOUR);
                options.includePictures(true);
                backendFragment.setOptions(options);
                setAsFirstFragment(new PdfGeneralTermsFragment());
            }

        }
    }

    @Override
    public void onLayoutSelected(PdfLayoutOptions layoutOptions) {
        // The options are stored in the backend before the terms screen, ahead of the download
        // request being created on acceptance.
        getBackend().setOptions(layoutOptions);
        setFragment(new PdfGeneralTermsFragment());
    }

    @Override
    public void onReadGeneralTerms() {
        setFragment(new GeneralTermsFragment());
    }

    @Override
    public void onGeneralTermsAccepted() {
    	// The application context outlives this activity, which finishes a few lines later.
    	Toast.makeText(MyApplication.getAppContext(), R.string.Datei_wird_heruntergeladen___, Toast.LENGTH_LONG).show();
        final DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        final long enqueue = downloadManager.enqueue(getBackend().createDownloadRequest());
        final Intent serviceIntent = new Intent(this, DownloadNotificationService.class);
        serviceIntent.putExtra(DownloadNotificationService.KEY_ENQUEUE, enqueue);
        startService(serviceIntent);
        finish();
    }

    @Override
    public void onCancelGeneralTerms() {
        finish();
    }

    private PdfCreationBackendFragment getBackend(){
        return getFragment(PdfCreationBackendFragment.class);
    }
}
