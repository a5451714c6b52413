/*
 * Backs up and restores the app's database file through the framework backup service.
 * FileBackupHelper resolves names under getFilesDir, which is overridden to return the database
 * directory. Both operations hold PlaylistContentProvider.sDataLock for the whole file copy.
 */
package evmevel.playlist.app.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import evmevel.playlist.contentprovider.PlaylistContentProvider;

public class MyBackupAgent extends BackupAgentHelper {

	@Override
	public void onCreate() {
		// "database" is the helper's key in the backup data set.
		FileBackupHelper helper = new FileBackupHelper(this, "evmevel.playlist.db");
		addHelper("database", helper);
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
			ParcelFileDescriptor newState) throws IOException {
		// hold the lock while the FileBackupHelper performs backup
		synchronized (PlaylistContentProvider.sDataLock) {
			super.onBackup(oldState, data, newState);
		}
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) throws IOException {
		// hold the lock while the FileBackupHelper restores the file
		synchronized (PlaylistContentProvider.sDataLock) {
			super.onRestore(data, appVersionCode, newState);
		}
	}

	@Override
	public File getFilesDir () {
		// Points the helper at the database directory instead of the files directory.
		File path = getDatabasePath("evmevel.playlist.db");
		return path.getParentFile();
	}
}
