/*
 * Maps content URIs onto one SQLite table through PlaylistDatabaseHelper. The matcher sorts a URI
 * into the whole-table case or the single-row case, and where and whereArgs turn a row URI into an
 * extra COLUMN_ID condition before every query, update and delete. Inserts accept only the table
 * URI. After each write, changed notifies observers of the URI and tells BackupManager the data
 * changed, so cursors returned by query, which register for that URI, can reload.
 */
package evmevel.playlist.contentprovider;

import android.app.backup.BackupManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import evmevel.playlist.database.PlaylistDatabaseHelper;
import evmevel.playlist.database.PlaylistTable;

/**
 * Serves the bookmarks table at BOOKMARKS_CONTENT_URI, and a single row at that URI plus "/" and
 * its _id. Every write holds sDataLock, which MyBackupAgent holds while it copies the database
 * file.
 */
public class PlaylistContentProvider extends ContentProvider {

  public static final String AUTHORITY = "evmevel.playlist.contentprovider";
  public static final Uri BOOKMARKS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
      + PlaylistTable.TABLE_BOOKMARKS);
  /**
   * Static, so every provider instance and MyBackupAgent synchronise on the same object; queries
   * run without it.
   */
  public static final Object sDataLock = new Object();

  private static final int BOOKMARKS = 10;
  private static final int BOOKMARK_ID = 20;
  /**
   * An unmatched URI gives NO_MATCH, which getType turns into null and the other methods into
   * IllegalArgumentException.
   */
  private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
  static {
    sURIMatcher.addURI(AUTHORITY, PlaylistTable.TABLE_BOOKMARKS, BOOKMARKS);
    // The # wildcard matches only an all-digit segment, so BOOKMARKS_CONTENT_URI + "/7" matches
    // and "/abc" doesn't.
    sURIMatcher.addURI(AUTHORITY, PlaylistTable.TABLE_BOOKMARKS + "/#", BOOKMARK_ID);
  }

  private PlaylistDatabaseHelper database;

  @Override
  public boolean onCreate() {
    database = new PlaylistDatabaseHelper(getContext());
    return true;
  }

  @Override
  public String getType(Uri uri) {
    switch (sURIMatcher.match(uri)) {
    case BOOKMARKS:
      return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + PlaylistTable.TABLE_BOOKMARKS;
    case BOOKMARK_ID:
      return "vnd.android.cursor.item/vnd." + AUTHORITY + "." + PlaylistTable.TABLE_BOOKMARKS;
    default:
      return null;
    }
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    // getReadableDatabase opens the helper's database on first use; groupBy and having are always
    // null.
    Cursor cursor = database.getReadableDatabase().query(PlaylistTable.TABLE_BOOKMARKS,
        projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
    // A notifyChange from changed on this URI then lets whoever holds the cursor re-query.
    cursor.setNotificationUri(getContext().getContentResolver(), uri);
    return cursor;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // A row URI is refused here because the new row's id comes from SQLite, not from the caller.
    if (sURIMatcher.match(uri) != BOOKMARKS)
      throw new IllegalArgumentException("Unknown URI: " + uri);
    long id;
    synchronized (sDataLock) {
      id = database.getWritableDatabase().insert(PlaylistTable.TABLE_BOOKMARKS, null, values);
    }
    changed(uri);
    // The returned URI is the table URI plus the id that SQLite assigned.
    return ContentUris.withAppendedId(BOOKMARKS_CONTENT_URI, id);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    int rows;
    synchronized (sDataLock) {
      rows = database.getWritableDatabase().update(PlaylistTable.TABLE_BOOKMARKS, values,
          where(uri, selection), whereArgs(uri, selectionArgs));
    }
    changed(uri);
    return rows;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    int rows;
    synchronized (sDataLock) {
      rows = database.getWritableDatabase().delete(PlaylistTable.TABLE_BOOKMARKS, where(uri, selection),
          whereArgs(uri, selectionArgs));
    }
    changed(uri);
    return rows;
  }

  /**
   * Called after the synchronized block, so the notification and the backup request are made
   * without holding sDataLock.
   */
  private void changed(Uri uri) {
    getContext().getContentResolver().notifyChange(uri, null);
    new BackupManager(getContext()).dataChanged();
  }

  /** A row URI narrows the caller's selection to that row's _id. */
  private static String where(Uri uri, String selection) {
    switch (sURIMatcher.match(uri)) {
    case BOOKMARKS:
      return selection;
    case BOOKMARK_ID:
      // Example: a URI ending in 7 with selection "store=?" gives COLUMN_ID + "=? AND (store=?)";
      // the parentheses keep an OR in the caller's selection from escaping the row condition.
      return PlaylistTable.COLUMN_ID + "=?"
          + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
    default:
      throw new IllegalArgumentException("Unknown URI: " + uri);
    }
  }

  private static String[] whereArgs(Uri uri, String[] selectionArgs) {
    if (sURIMatcher.match(uri) != BOOKMARK_ID)
      return selectionArgs;
    // The row id always goes first, to fill the leading ? that where puts before the caller's
    // selection; id 7 with args ["apps"] gives ["7", "apps"], and null args give just ["7"].
    int n = selectionArgs == null ? 0 : selectionArgs.length;
    String[] args = new String[n + 1];
    args[0] = uri.getLastPathSegment();
    if (n > 0)
      System.arraycopy(selectionArgs, 0, args, 1, n);
    return args;
  }
}
