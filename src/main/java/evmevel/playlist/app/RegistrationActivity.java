/*
 * Registers a paid store item shared into the app as plain text. onNewIntent accepts only
 * ACTION_SEND text/plain intents, and handleSendText matches the text against the three store URL
 * prefixes. fill then fetches the page details on a worker thread through Broker.getAppDetails and
 * shows them. onClick_confirm inserts the result through the content provider, records which store
 * list to open, and starts MainActivity. mRes is shared between the worker thread, the UI
 * runnables and the confirm handler, and the static dialog and handler let the worker close the
 * loading spinner.
 */
package evmevel.playlist.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import evmevel.playlist.R;
import evmevel.playlist.base.Broker;
import evmevel.playlist.base.PlayReq;
import evmevel.playlist.base.PlayRes;
import evmevel.playlist.base.Settings;
import evmevel.playlist.contentprovider.PlaylistContentProvider;

public class RegistrationActivity extends ActionBarActivity {

	/**
	 * Used both to recognise shared text (case-sensitive startsWith) and to tag the saved row
	 * (case-insensitive comparison).
	 */
	public static final String PREFIX_APPS_DETAILS_ID = "https://play.google.com/store/apps/details?id=";
	public static final String PREFIX_MUSIC_ALBUM_ID = "https://play.google.com/store/music/album?id=";
	public static final String PREFIX_BOOKS_DETAILS_ID = "https://play.google.com/store/books/details?id=";
	/**
	 * Static so the static handler can reach it; each fill call replaces it with a new dialog.
	 */
	private static ProgressDialog dialog = null;
	/**
	 * Any message, whatever its code, dismisses the current dialog if there is one.
	 */
	private static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (dialog != null)
				dialog.dismiss();
		}
	};
	/**
	 * Stays null until a fetch succeeds; onClick_confirm and save read its prefix, so they depend
	 * on this being set.
	 */
	private PlayRes mRes = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);
		// Routes the launch intent through the same path as later shares.
		onNewIntent(getIntent());
	}

	@Override
	public void onNewIntent(Intent intent) {
		String action = intent.getAction();
		String type = intent.getType();

		// Any other action or type does nothing, leaving the empty layout on screen.
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				// Checked before any fetch starts; without a network the alert's OK button ends
				// the activity.
				if (Broker.isNetworkAvailable(this))
					handleSendText(intent);
				else
					showInternetRequiredAlertAndFinish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Non-cancellable, so the user must choose; only Yes finishes, and No just closes the
		// dialog.
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle(android.R.string.dialog_alert_title);
		alertbox.setMessage(R.string.dialog_alert_message_back);
		alertbox.setCancelable(false);
		alertbox.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
		alertbox.setNegativeButton(android.R.string.no, null);
		alertbox.show();
	}

	/**
	 * finish() only schedules closing, so the preference write and the MainActivity launch below
	 * still run.
	 */
	public void onClick_confirm(View view) {
		save(mRes);
		finish();
		// Store list codes are 0 apps, 1 books, 2 music; an unmatched prefix leaves the last value
		// unchanged.
		if (mRes.prefix.equalsIgnoreCase(PREFIX_APPS_DETAILS_ID))
			Settings.setLastItem(this, 0);
		else if (mRes.prefix.equalsIgnoreCase(PREFIX_BOOKS_DETAILS_ID))
			Settings.setLastItem(this, 1);
		else if (mRes.prefix.equalsIgnoreCase(PREFIX_MUSIC_ALBUM_ID))
			Settings.setLastItem(this, 2);
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
	}

	public void onClick_discard(View view) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle(android.R.string.dialog_alert_title);
		alertbox.setMessage(R.string.dialog_alert_message_discard);
		alertbox.setCancelable(false);
		alertbox.setPositiveButton(android.R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
		alertbox.setNegativeButton(android.R.string.no, null);
		alertbox.show();
	}

	private void handleSendText(Intent intent) {
		String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
		// No text at all is turned away like any other text.
		if (sharedText == null)
			sharedText = "";
		// replace removes every copy of the prefix and keeps the rest as the id, so
		// "…details?id=x&hl=en" gives "x&hl=en".
		if (sharedText.startsWith(PREFIX_APPS_DETAILS_ID)) {
			fill(PREFIX_APPS_DETAILS_ID, sharedText.replace(PREFIX_APPS_DETAILS_ID, ""));
		} else if (sharedText.startsWith(PREFIX_BOOKS_DETAILS_ID)) {
			fill(PREFIX_BOOKS_DETAILS_ID, sharedText.replace(PREFIX_BOOKS_DETAILS_ID, ""));
		} else if (sharedText.startsWith(PREFIX_MUSIC_ALBUM_ID)) {
			fill(PREFIX_MUSIC_ALBUM_ID, sharedText.replace(PREFIX_MUSIC_ALBUM_ID, ""));
		} else {
			Toast.makeText(this, R.string.toast_not_compatible,
					Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * The loading dialog is indeterminate and cancellable; cancelling it ends the activity.
	 */
	private void fill(String prefix, String appId) {
		// loading data
		dialog = ProgressDialog.show(this, "",
				getString(R.string.dialog_loading_data), true, true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		// The network call runs off the main thread; views and toasts are touched only inside
		// runOnUiThread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				PlayReq req = new PlayReq();
				req.prefix = prefix;
				req.resourceId = appId;
				try {
					// Any failure, including parse errors inside Broker, shows a toast, closes the
					// spinner and ends the activity.
					mRes = Broker.getAppDetails(req);
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(RegistrationActivity.this,
									R.string.toast_generic_error,
									Toast.LENGTH_SHORT).show();
						}
					});
					handler.sendEmptyMessage(0);
					finish();
					return;
				}
				handler.sendEmptyMessage(0);
				// Broker leaves price at 0.0 both for a "0" offer and when no price is found, so
				// both cases count as free.
				if (mRes.price == 0.0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(RegistrationActivity.this,
									R.string.toast_free_item,
									Toast.LENGTH_SHORT).show();
						}
					});
					finish();
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							TextView title_ = (TextView) findViewById(R.id.app_title);
							title_.setText(mRes.title);
							TextView author_ = (TextView) findViewById(R.id.app_author);
							author_.setText(mRes.author);
							TextView currency_ = (TextView) findViewById(R.id.app_currency);
							currency_.setText(mRes.currency);
							TextView price_ = (TextView) findViewById(R.id.app_price);
							// price is in hundredths, so 123456 shows as 1234.56; the decimal mark
							// follows the default locale.
							price_.setText(String.format("%.2f", mRes.price / 100.0));
							RatingBar rating_ = (RatingBar) findViewById(R.id.app_rating);
							// Broker defaults rating to "0" and turns a comma into a dot, so "4,5"
							// parses as 4.5.
							rating_.setRating(Float.parseFloat(mRes.rating));
						}
					});
				}
			}
		});
		thread.start();
	}

	/**
	 * Maps the prefix to a store name and inserts one row through the bookmarks URI, with price
	 * written under both price and price_. updated holds the current epoch milliseconds.
	 */
	private void save(PlayRes res) {
		// save
		ContentValues values = new ContentValues();
		if (res.prefix.equalsIgnoreCase(PREFIX_APPS_DETAILS_ID))
			values.put("store", "apps");
		else if (res.prefix.equalsIgnoreCase(PREFIX_BOOKS_DETAILS_ID))
			values.put("store", "books");
		else if (res.prefix.equalsIgnoreCase(PREFIX_MUSIC_ALBUM_ID))
			values.put("store", "music");
		values.put("uuid", res.resourceId);
		values.put("title", res.title);
		values.put("author", res.author);
		values.put("currency", res.currency);
		values.put("price", res.price);
		values.put("price_", res.price);
		values.put("rating", res.rating);
		values.put("updated", System.currentTimeMillis());
		getContentResolver().insert(
				PlaylistContentProvider.BOOKMARKS_CONTENT_URI, values);
	}

	private void showInternetRequiredAlertAndFinish() {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle(android.R.string.dialog_alert_title);
		alertbox.setMessage(R.string.dialog_internet_required);
		alertbox.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		alertbox.show();
	}
}
