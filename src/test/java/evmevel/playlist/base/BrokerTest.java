/*
 * Loads one item from each of three stores through Broker.getAppDetails, against a catalog served
 * by the store fixture. It checks the parsed author, currency, price and rating, and that an
 * unknown id fails.
 */
package evmevel.playlist.base;

import static evmevel.playlist.Fixtures.store;
import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import evmevel.playlist.app.RegistrationActivity;

@RunWith(RobolectricTestRunner.class)
public class BrokerTest {

  /**
   * Fills only prefix and resourceId; Broker.getAppDetails does the fetching and parsing.
   */
  private static PlayRes load(String prefix, String id) throws Exception {
    PlayReq request = new PlayReq();
    request.prefix = prefix;
    request.resourceId = id;
    return Broker.getAppDetails(request);
  }

  @Test
  public void readsStorePages() throws Exception {
    // Try-with-resources closes the returned server socket once the block ends.
    try (ServerSocket server = store(File.createTempFile("catalog", ".txt"),
        "books\tb1\tA Long Voyage\tJane & Writer\t€ 1.234,56\t4,5",
        "music\tm1\tQuiet Songs\tThe Players\t$ 4.99\t",
        "apps\ta1\tGo Board\tExample Games\t¥ 1,200\t4,0")) {
      PlayRes book = load(RegistrationActivity.PREFIX_BOOKS_DETAILS_ID, "b1");
      assertEquals("Jane & Writer", book.author);
      assertEquals("€", book.currency);
      // Prices come back as the printed amount times 100: "€ 1.234,56" gives 123456, "$ 4.99"
      // gives 499 and "¥ 1,200" gives 120000.
      assertEquals(123456.0, book.price, 0.0);
      assertEquals("4.5", book.rating);

      PlayRes album = load(RegistrationActivity.PREFIX_MUSIC_ALBUM_ID, "m1");
      assertEquals("The Players", album.author);
      assertEquals(499.0, album.price, 0.0);
      // An empty rating column yields "0", while "4,5" above yields "4.5".
      assertEquals("0", album.rating);

      assertEquals(120000.0, load(RegistrationActivity.PREFIX_APPS_DETAILS_ID, "a1").price, 0.0);

      // The catalog has no line with this id, so the page load ends in FileNotFoundException.
      try {
        load(RegistrationActivity.PREFIX_APPS_DETAILS_ID, "unknown");
        fail("an unknown id is a load error");
      } catch (java.io.FileNotFoundException expected) {
      }
    }
  }
}
