/*
 * Hosts three list pages (apps, books, music) in a swipeable pager and lets the user refresh
 * stored bookmark details from the store on demand. Each page is a MainFragment whose "store"
 * argument selects its rows. The selected page index is saved through Settings, restored in
 * onStart, and used to tint the title strip. A refresh runs doRefresh on a new thread, which
 * fetches each bookmark through Broker and writes its details back through the content provider;
 * the shared Broker.isSync flag makes it skip if another refresh has the flag set. A
 * shared-preferences listener redraws the last-update status line whenever that preference file
 * changes.
 */
package evmevel.playlist.app;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

import evmevel.playlist.R;
import evmevel.playlist.base.Broker;
import evmevel.playlist.base.PlayReq;
import evmevel.playlist.base.PlayRes;
import evmevel.playlist.base.Settings;
import evmevel.playlist.contentprovider.PlaylistContentProvider;

@SuppressLint("NewApi")
public class MainActivity
    extends ActionBarActivity {
    /**
     * Title strip colours, indexed by page position. The three entries match getCount, so a saved
     * page index outside 0 to 2 would run past this array.
     */
    private static final int[] BG_COLOR = { Color.parseColor("#a0b532"), Color.parseColor("#3687bf"), Color.parseColor("#d77428") };
    private SharedPreferences mLastUpdatePreference;
    /**
     * Kept from onCreateOptionsMenu so the refresh item can be changed later. It is null until the
     * menu is created, which setRefreshActionButtonState checks.
     */
    private Menu mOptionsMenu;
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Created once with the activity. The pager adapter hands out these same instances, and each
     * gets its store argument in onCreate.
     */
    private Fragment appsFragment = new MainFragment();
    private Fragment booksFragment = new MainFragment();
    private Fragment musicFragment = new MainFragment();
    /**
     * Held in a field because SharedPreferences keeps registered listeners only weakly, so a
     * listener passed inline could be collected and stop firing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mLastUpdatePreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // The status TextView is updated on the UI thread, whichever thread changed the
            // preference.
            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    MainActivity.this.loadLastUpdate();
                }
                });
        }
        };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before Honeycomb the window progress features stand in for the action-bar spinner.
        // requestWindowFeature must come before setContentView, or it throws.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
            requestWindowFeature(Window.FEATURE_PROGRESS);
        }
        
        setContentView(R.layout.activity_main2);
        this.mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        
        this.mViewPager = ((ViewPager)findViewById(R.id.pager));
        this.mViewPager.setAdapter(this.mSectionsPagerAdapter);
        // With three pages, a limit of two keeps every page's fragment alive while swiping.
        this.mViewPager.setOffscreenPageLimit(2);
        this.mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Saves the chosen page so onStart can reopen it, and recolours the strip. For
            // example, swiping to books stores 1 and applies the second colour.
            public void onPageSelected(int position) {
                Settings.setLastItem(MainActivity.this, position);
                PagerTitleStrip view = (PagerTitleStrip)MainActivity.this.findViewById(R.id.pager_title_strip);
                view.setBackgroundColor(MainActivity.BG_COLOR[position]);
            }
            });
        // Each fragment reads "store" in onCreateView to filter its rows. These values must match
        // the store column and the strings compared in doRefresh.
        Bundle appsArgs = new Bundle();
        appsArgs.putString("store", "apps");
        this.appsFragment.setArguments(appsArgs);
        Bundle booksArgs = new Bundle();
        booksArgs.putString("store", "books");
        this.booksFragment.setArguments(booksArgs);
        Bundle musicArgs = new Bundle();
        musicArgs.putString("store", "music");
        this.musicFragment.setArguments(musicArgs);
        
        // Registered here and unregistered in onDestroy, so the listener lives as long as the
        // activity. loadLastUpdate then runs once to show the current value.
        this.mLastUpdatePreference = getSharedPreferences("last_update", MODE_PRIVATE);
        this.mLastUpdatePreference.registerOnSharedPreferenceChangeListener(this.mLastUpdatePreferenceChangeListener);
        loadLastUpdate();
    }

    protected void onDestroy() {
        super.onDestroy();

        this.mLastUpdatePreference.unregisterOnSharedPreferenceChangeListener(this.mLastUpdatePreferenceChangeListener);
    }

    public void onStart() {
        super.onStart();

        // Restores the last page on each start. The same index picks the strip colour here,
        // because onPageSelected may not fire when the page does not change.
        this.mViewPager.setCurrentItem(Settings.getLastItem(this));
        PagerTitleStrip view = (PagerTitleStrip)findViewById(R.id.pager_title_strip);
        view.setBackgroundColor(BG_COLOR[Settings.getLastItem(this)]);
    }

    /**
     * Formats the last update time relative to now, such as "5 minutes ago", into the status
     * label. A value of 0 means no refresh has been recorded, so the line is hidden.
     */
    private void loadLastUpdate() {
        long lastUpdate = Broker.getLastUpdate(this);
        TextView view = (TextView)findViewById(R.id.status);
        view.setText(String.format(getString(R.string.label_status), DateUtils.getRelativeTimeSpanString(lastUpdate, System.currentTimeMillis(), 500L).toString()));

        view.setVisibility(lastUpdate == 0L ? View.GONE : View.VISIBLE);
    }

    /**
     * On Honeycomb and later the refresh item's action view is swapped for a spinner layout.
     * Earlier versions show the window progress bars requested in onCreate and disable the item
     * while busy. Nothing happens before the options menu exists.
     */
    private void setRefreshActionButtonState(boolean refreshing) {
        if (this.mOptionsMenu != null) {
            MenuItem refreshItem = this.mOptionsMenu.findItem(R.id.action_refresh);
            if (refreshItem != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    if (refreshing) {
                        refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                    } else {
                        refreshItem.setActionView(null);
                    }
                } else {
                    setProgressBarIndeterminateVisibility(refreshing);
                    setProgressBarVisibility(refreshing);
                    refreshItem.setEnabled(!refreshing);
                }
            }
        }
    }

    /**
     * Runs on the thread started by refresh. Each bookmark row is fetched from the store page
     * built from its store type and uuid, and the result is written back to that row by _id. A
     * failure on one row is printed and the loop moves on, so one bad item does not stop the rest.
     * The indicator is reset on the UI thread at the end.
     */
    private void doRefresh() {
        String[] projection = { "_id", "uuid", "store" };
        Cursor c = getContentResolver().query(PlaylistContentProvider.BOOKMARKS_CONTENT_URI, projection, null, null, null);
        while (c.moveToNext()) {
            long id = c.getLong(c.getColumnIndex("_id"));
            String uuid = c.getString(c.getColumnIndex("uuid"));
            String store = c.getString(c.getColumnIndex("store"));
            PlayReq request = new PlayReq();
            // An unknown store value leaves the prefix unset. For example, store "books" with uuid
            // X asks for the books details page with id X.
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
                ContentValues values = new ContentValues();
                values.put("title", response.title);
                values.put("author", response.author);
                values.put("currency", response.currency);
                // The fetched price goes into the price_ column; the price column is not written
                // here.
                values.put("price_", response.price);
                values.put("rating", response.rating);
                // Targets the single row by appending its _id to the bookmarks URI.
                Uri uri = Uri.parse(PlaylistContentProvider.BOOKMARKS_CONTENT_URI + "/" + id);
                getContentResolver().update(uri, values, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        c.close();

        runOnUiThread(new Runnable() {
            public void run() {
                MainActivity.this.setRefreshActionButtonState(false);
            }
            });
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Stored so setRefreshActionButtonState can find the refresh item.
        this.mOptionsMenu = menu;

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_refresh:
            refresh();

            break;
        case R.id.action_googleplay:

            // The Play Store is opened through its package's launch intent.
            Intent intent = getPackageManager().getLaunchIntentForPackage("com.android.vending");

            // No launch intent when the Play Store is not installed
            if (intent != null) {
                PackageManager pm = getPackageManager();
                // Starts it only if some activity resolves the intent. NEW_TASK and CLEAR_TOP
                // start it in its own task.
                List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                if (activities.size() > 0) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
            break;
        case R.id.action_settings:

            // No break is needed because this case is last. Every item still reaches the
            // superclass call below.
            startActivity(new Intent(this, evmevel.playlist.preference.MainActivity.class));
        }

        return super.onOptionsItemSelected(item);
    }

    
    /**
     * The clicked view's tag is used as the bookmark row id. The row is deleted through the
     * provider only after the user confirms; the neutral button just dismisses the dialog.
     */
    public void onClick_cancel(final View v) {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setTitle(android.R.string.dialog_alert_title);
        alertbox.setMessage(R.string.dialog_alert_message_cancel);
        alertbox.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	Uri bookmarkUri = Uri.parse(PlaylistContentProvider.BOOKMARKS_CONTENT_URI + "/" + v.getTag());
                getContentResolver().delete(bookmarkUri, null, null);
            }
        });
        alertbox.setNeutralButton(android.R.string.no, null);
        alertbox.show();
    }
    
    /**
     * Without a network connection only a toast is shown. Otherwise the indicator is turned on and
     * the work moves to a new thread, because doRefresh makes network calls that must not run on
     * the UI thread.
     */
    private void refresh() {
        if (Broker.isNetworkAvailable(this)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    MainActivity.this.setRefreshActionButtonState(true);
                }
                });
            new Thread(new Runnable() {
                public void run() {
                    // MainService also checks Broker.isSync. A refresh that finds it false sets
                    // it, runs, clears it and records the update time; one that finds it true
                    // skips its refresh.
                    synchronized (Broker.isSync) {
                        if (!Broker.isSync) {
                            Broker.isSync = true;
                            MainActivity.this.doRefresh();
                            Broker.isSync = false;
                            Broker.setLastUpdate(MainActivity.this);
                        } else {
                            // Skipped, so the indicator set above is reset here.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    MainActivity.this.setRefreshActionButtonState(false);
                                }
                                });
                        }
                    }
                }
                }).start();
        } else {
            Toast.makeText(this, R.string.dialog_internet_required, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps pager positions 0, 1 and 2 to the apps, books and music fragments. Any other position
     * gives a null fragment and an empty title.
     */
    public class SectionsPagerAdapter
        extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
            case 0:
                fragment = MainActivity.this.appsFragment;
                break;
            case 1:
                fragment = MainActivity.this.booksFragment;
                break;
            case 2:
                fragment = MainActivity.this.musicFragment;
            }
            return fragment;
        }

        public int getCount() {
            return 3;
        }

        public CharSequence getPageTitle(int position) {
            String tab = "";
            switch (position) {
            case 0:
                // Upper-casing uses the default locale, so "apps" shows as APPS.
                tab = "apps".toUpperCase(Locale.getDefault());

                break;
            case 1:
                tab = "books".toUpperCase(Locale.getDefault());

                break;
            case 2:
                tab = "music".toUpperCase(Locale.getDefault());
            }
            return tab;
        }
    }
}
