/*
 * Keeps which store list was last chosen (0 apps, 1 books, 2 music) in default shared preferences.
 * Reads return 0 when nothing was stored.
 */
package evmevel.playlist.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public abstract class Settings {

	public static void setLastItem(Context context, int item) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("last_item", item);
		editor.commit();
	}

	public static int getLastItem(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sp.getInt("last_item", 0);
	}
}
