/*
 * Runs as a started service that waits for one DownloadManager download to finish, identified by
 * the id passed in the start intent. Each start stores that id in mEnqueue and registers a fresh
 * receiver for download-complete broadcasts, which looks up that download's status whenever any
 * download ends. Success posts a notification that opens the file as a PDF, and failure shows a
 * toast. Either outcome stops the service, whose onDestroy unregisters the receiver.
 */
package de.mirorix.share;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import de.mirorix.alpregio.TirolerWanderhotels.R;

public class DownloadNotificationService extends Service {

    private BroadcastReceiver mReceiver;
    private DownloadManager mDownloadManager;
    /**
     * The receiver reads this download id at broadcast time, so a later start switches which
     * download is watched.
     */
    private long mEnqueue;

    public final static String KEY_ENQUEUE = "ENQUEUE";

    /**
     * With a fixed id and request code, a newer notification replaces the previous one, and
     * FLAG_UPDATE_CURRENT rewrites the one shared PendingIntent with the newest file.
     */
    private static final int NOTIFICATION_ID = 999;
    private static final int REQUEST_CODE = 1;

    @Override
    public void onCreate(){
        super.onCreate();
        mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId){
        // The default start mode of Service is returned unchanged on both paths.
        final int startCommand =  super.onStartCommand(intent, flags, startId);
        // A missing extra gives 0, which matches no download. intent can be null when the system
        // restarts the service; there is then no download to watch, so the service stops.
        if (intent == null) {
            stopSelf(startId);
            return startCommand;
        }
        mEnqueue = intent.getLongExtra(KEY_ENQUEUE, 0);
        handleDownload();
        return startCommand;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service works only through start intents.
        return null;
    }

    @Override
    public void onDestroy(){
        if(mReceiver != null){
            unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    private void handleDownload() {
        // Dropping the previous receiver keeps repeated starts from stacking receivers.
        if(mReceiver != null){
            unregisterReceiver(mReceiver);
        }
        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The broadcast fires for every completed download, so the status is looked up for
                // the stored id alone.
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(mEnqueue);
                    final Cursor c = mDownloadManager.query(query);
                    // If there is no row, or the status is neither success nor failure, the
                    // service keeps running and waiting.
                    if (c.moveToFirst()) {
                        final int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        final int status = c.getInt(columnIndex);
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            openNotification();
                        }
                        else if(status == DownloadManager.STATUS_FAILED){
                            closeAfterFailedDownload();
                        }
                    }
                }
            }
        };
        registerReceiver(mReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private void openNotification(){
        final Intent viewAfterDownloadIntent = new Intent(android.content.Intent.ACTION_VIEW);
        Uri  downloadedFileUri = mDownloadManager.getUriForDownloadedFile(mEnqueue);
        // The MIME type is fixed, so the view intent always targets PDF viewers.
        viewAfterDownloadIntent.setDataAndType(downloadedFileUri, "application/pdf");
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, REQUEST_CODE, viewAfterDownloadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.Tour_PDF_heruntergeladen))
                .setContentText(getString(R.string.Zum_Oeffnen_beruehren))
                .setSmallIcon(R.drawable.icon)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
        // Stopping here leads to onDestroy, which unregisters the receiver.
        stopSelf();

    }

    private void closeAfterFailedDownload(){
        Toast.makeText(this, R.string.Download_fehlgeschlagen_, Toast.LENGTH_LONG).show();
        stopSelf();
    }
}
