/*
 * Shows the bookmarks of one store type as a list and opens the chosen item in the store. The
 * store name comes from the fragment's arguments in onCreateView. That runs before
 * onActivityCreated starts the loader, so onCreateLoader has the name for its filter. The loader
 * queries the bookmarks provider for that store, sorted by title, and each finished cursor is
 * wrapped in a new AppsCursorAdapter.
 */
package evmevel.playlist.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import evmevel.playlist.R;
import evmevel.playlist.contentprovider.PlaylistContentProvider;
import evmevel.playlist.widget.AppsCursorAdapter;

public class MainFragment
    extends ListFragment
    implements LoaderManager.LoaderCallbacks<Cursor> {
    private AppsCursorAdapter adapter;
    private String store;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.store = getArguments().getString("store");

        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets a one-pixel divider between rows; the list is also registered for context menus.
        getListView().setDividerHeight(1);

        registerForContextMenu(getListView());

        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * The id passed in is the row's _id from the cursor adapter, used to look up its uuid. Apps
     * open through the market scheme, while books and music open their web pages. If nothing can
     * handle the link, the click is ignored.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
        String[] projection = { "uuid" };
        String selection = "_id=?";
        String[] selectionArgs = new String[] { id + "" };
        Cursor c = getActivity().getContentResolver().query(PlaylistContentProvider.BOOKMARKS_CONTENT_URI, projection, selection, selectionArgs, null);
        while (c.moveToNext()) {
            String uuid = c.getString(c.getColumnIndexOrThrow("uuid"));
            Uri link;
            Intent intent;
            if (this.store.equalsIgnoreCase("apps")) {
                link = Uri.parse("market://details?id=" + uuid);
                intent = new Intent(Intent.ACTION_VIEW, link);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {}
            } else if (this.store.equalsIgnoreCase("books")) {
                link = Uri.parse("https://play.google.com/store/books/details?id=" + uuid);
                intent = new Intent(Intent.ACTION_VIEW, link);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {}
            } else if (this.store.equalsIgnoreCase("music")) {
                link = Uri.parse("https://play.google.com/store/music/album?id=" + uuid);
                intent = new Intent(Intent.ACTION_VIEW, link);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {}
            }
        }
        c.close();
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = { "_id", "uuid", "store", "title", "author", "price", "price_", "currency", "rating" };
        // Only rows whose store equals this fragment's store are loaded. The projection includes
        // both price and price_.
        String selection = "store=?";
        String sortOrder = "title ASC";
        String[] selectionArgs = { this.store };
        return new CursorLoader(getActivity(), PlaylistContentProvider.BOOKMARKS_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * A new adapter is built for each cursor the loader delivers, for example after a refresh
     * changes rows.
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        this.adapter = new AppsCursorAdapter(getActivity(), data);
        this.adapter.swapCursor(data);
        setListAdapter(this.adapter);
    }

    /**
     * Drops the adapter's reference to the cursor before the loader closes it.
     */
    public void onLoaderReset(Loader<Cursor> loader) {
        this.adapter.swapCursor(null);
    }
}
