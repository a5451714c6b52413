package evmevel.playlist.app;

import static evmevel.playlist.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import evmevel.playlist.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  @Test
  public void job1_listsBookmarksOfEachStoreOnItsPage() {
    bookmark("apps", "com.example.chess", "Chess Master", 499, 299);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ListView apps = page(activity, 0);
    waitFor(() -> apps.getAdapter().getCount() == 1);
    View row = apps.getAdapter().getView(0, null, apps);
    assertEquals("Chess Master", text(row, R.id.app_title));
    assertEquals("Author of Chess Master", text(row, R.id.app_author));
    assertEquals("$ 4.99", text(row, R.id.app_price));
    assertEquals("$ 2.99", text(row, R.id.app_price_));
    assertEquals("-40%", text(row, R.id.app_discount));
    assertEquals(0, page(activity, 1).getAdapter().getCount());
  }
}
