/*
 * Opens the playlist SQLite database by name and version, handing table creation and upgrades to
 * PlaylistTable.
 */
package evmevel.playlist.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PlaylistDatabaseHelper extends SQLiteOpenHelper {

  public static final String DATABASE_NAME = "evmevel.playlist.db";
  /**
   * Raising this makes SQLiteOpenHelper call onUpgrade, which drops and recreates the bookmarks
   * table and loses its rows.
   */
  public static final int DATABASE_VERSION = 1;

  public PlaylistDatabaseHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    PlaylistTable.onCreate(database);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    PlaylistTable.onUpgrade(db, oldVersion, newVersion);
  }
}
