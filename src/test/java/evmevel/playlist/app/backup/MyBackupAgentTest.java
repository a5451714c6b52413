/*
 * Checks that the manifest names MyBackupAgent as the backup agent. It also checks that a bookmark
 * write waits while the test holds PlaylistContentProvider.sDataLock and then flags a backup, and
 * that a newly created agent finds the database file in its files directory.
 */
package evmevel.playlist.app.backup;

import static evmevel.playlist.Fixtures.bookmark;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import evmevel.playlist.contentprovider.PlaylistContentProvider;

@RunWith(RobolectricTestRunner.class)
public class MyBackupAgentTest {

  @Test
  public void agentBacksUpTheProvidersDatabaseUnderItsLock() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    assertEquals(MyBackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);

    // The write runs on its own thread so that this thread can hold the lock meanwhile.
    Thread write = new Thread(() -> bookmark("apps", "com.example.chess", "Chess Master", 499, 499));
    synchronized (PlaylistContentProvider.sDataLock) {
      write.start();
      // If the thread is still alive after 300 ms, the write is taken as blocked on the lock.
      write.join(300);
      assertTrue("a write waits while a backup holds the lock", write.isAlive());
    }
    // The lock was released when the block ended, so this unbounded join lets the write finish
    // before the backup flag is read.
    write.join();
    assertTrue("a change schedules a backup", shadowOf(new BackupManager(app)).isDataChanged());
    MyBackupAgent agent = Robolectric.buildBackupAgent(MyBackupAgent.class).create().get();
    assertTrue(new File(agent.getFilesDir(), "evmevel.playlist.db").isFile());
  }
}
