/*
 * Refreshes every stored bookmark from its store page in the background and posts a notification
 * when a fetched price is lower than the stored one. onHandleIntent runs on the IntentService
 * worker thread. It checks the network and takes the shared Broker.isSync flag, so it skips its
 * refresh if MainActivity's refresh has set the flag. For each row, doRefresh reads the old price
 * with getLastPrice before writing the new values, because the update overwrites price_.
 */
package evmevel.playlist.app;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import evmevel.playlist.R;
import evmevel.playlist.base.Broker;
import evmevel.playlist.base.PlayReq;
import evmevel.playlist.base.PlayRes;
import evmevel.playlist.contentprovider.PlaylistContentProvider;

public class MainService
    extends IntentService {
    public MainService() {
        // The string names the worker thread.
        super("evmevel.playlist.app.MainService");
    }

    protected void onHandleIntent(Intent intent) {
        if (Broker.isNetworkAvailable(this)) {
            // If the flag is already set, this intent's refresh is skipped without a retry.
            synchronized (Broker.isSync) {
                if (!Broker.isSync) {
                    Broker.isSync = true;
                    doRefresh();
                    Broker.isSync = false;
                    Broker.setLastUpdate(this);
                }
            }
        }
    }

    private void doRefresh() {
        String[] projection = { "_id", "uuid", "store" };
        Cursor c = getContentResolver().query(PlaylistContentProvider.BOOKMARKS_CONTENT_URI, projection, null, null, null);
        while (c.moveToNext()) {
            long id = c.getLong(c.getColumnIndex("_id"));
            String uuid = c.getString(c.getColumnIndex("uuid"));
            String store = c.getString(c.getColumnIndex("store"));

            PlayReq request = new PlayReq();
            if (store.equalsIgnoreCase("apps"))
                request.prefix = "https://play.google.com/store/apps/details?id=";
            else if (store.equalsIgnoreCase("books"))
                request.prefix = "https://play.google.com/store/books/details?id=";
            else if (store.equalsIgnoreCase("music"))
                request.prefix = "https://play.google.com/store/music/album?id=";
            request.resourceId = uuid;
            PlayRes response;
            try {
                response = Broker.getAppDetails(request);
                // Must run before the update below. For example, a stored 199 and a fetched 99
                // post a notification, while a fetched 199 or more does not.
                long oldPrice = getLastPrice(response.resourceId);
                if (oldPrice > response.price) {
                    // Id 0 is used for every drop, so a later drop replaces the one notification
                    // rather than stacking.
                    createNotification(0, getString(R.string.app_name), getString(R.string.label_notification), System.currentTimeMillis());
                }
                ContentValues values = new ContentValues();
                values.put("title", response.title);
                values.put("author", response.author);
                values.put("currency", response.currency);
                values.put("price_", response.price);
                values.put("rating", response.rating);
                Uri uri = Uri.parse(PlaylistContentProvider.BOOKMARKS_CONTENT_URI + "/" + id);
                getContentResolver().update(uri, values, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        c.close();
    }

    /**
     * Returns the price_ of the row with this uuid. With no match it returns Long.MAX_VALUE, and
     * with several matches the last row read wins.
     */
    private long getLastPrice(String uuid) {
        long retVal = Long.MAX_VALUE;
        String[] projection = { "uuid", "price_" };
        String selection = "uuid=?";
        String[] selectionArgs = { uuid };
        Cursor c = getContentResolver().query(PlaylistContentProvider.BOOKMARKS_CONTENT_URI, projection, selection, selectionArgs, null);
        while (c.moveToNext()) {
            retVal = c.getLong(c.getColumnIndexOrThrow("price_"));
        }
        c.close();

        return retVal;
    }

    /**
     * Tapping the notification opens MainActivity, reusing an existing instance through CLEAR_TOP
     * and SINGLE_TOP. FLAG_UPDATE_CURRENT keeps one PendingIntent per id, holding the latest
     * intent. Auto-cancel removes the notification after the tap, and only-alert-once stops
     * updates to a showing notification from alerting again.
     */
    private void createNotification(int notificationId, String title, String body, long timeMillis) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentIntent(pendingIntent).setAutoCancel(true).setContentTitle(title).setContentText(body).setOnlyAlertOnce(true).setSmallIcon(R.drawable.ic_launcher).setWhen(timeMillis);

        Notification n = builder.build();

        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId, n);
    }
}
