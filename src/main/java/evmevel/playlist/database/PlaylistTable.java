/*
 * Holds the bookmarks table schema: column name constants used by queries and adapters, the create
 * statement, and the create and upgrade hooks that PlaylistDatabaseHelper calls.
 */
package evmevel.playlist.database;

import android.database.sqlite.SQLiteDatabase;

public class PlaylistTable {

  public static final String TABLE_BOOKMARKS = "bookmarks";

  public static final String COLUMN_ID = "_id";
  public static final String COLUMN_UUID = "uuid";
  public static final String COLUMN_STORE = "store";
  public static final String COLUMN_TITLE = "title";
  public static final String COLUMN_AUTHOR = "author";
  public static final String COLUMN_CURRENCY = "currency";
  public static final String COLUMN_PRICE = "price";
  public static final String COLUMN_PRICE_ = "price_";
  public static final String COLUMN_RATING = "rating";
  public static final String COLUMN_UPDATED = "updated";


  /**
   * uuid is unique, so inserting an existing uuid again violates the constraint; prices are
   * integers that AppsCursorAdapter divides by 100, and rating is text it parses as a float.
   */
  private static final String CREATE_TABLE_BOOKMARKS = "create table " + TABLE_BOOKMARKS + "(" +
      COLUMN_ID + " integer primary key autoincrement, " + COLUMN_UUID + " text unique, " +
      COLUMN_STORE + " text not null, " + COLUMN_TITLE + " text not null, " +
      COLUMN_AUTHOR + " text not null, " + COLUMN_CURRENCY + " text not null, " +
      COLUMN_PRICE + " integer not null, " + COLUMN_PRICE_ + " integer not null, " +
      COLUMN_RATING + " text not null, " + COLUMN_UPDATED + " integer not null" + " );";

  public static void onCreate(SQLiteDatabase database) {
    database.execSQL(CREATE_TABLE_BOOKMARKS);
  }

  public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    // Both version numbers are ignored: every upgrade discards all bookmarks and rebuilds an empty
    // table.
    database.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOKMARKS);
    onCreate(database);
  }
}
