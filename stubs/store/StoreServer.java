/*
 * Stand-in for the store's web pages, written for this project's runs and tests: the real store
 * can't be reached here. It is an HTTPS proxy on a loopback port that answers the JVM's CONNECT
 * for play.google.com itself, with its own certificate, and serves a details page for each item
 * of a catalog file, in the form that base/Broker reads, or 404 for an id it doesn't hold.
 *
 * The catalog is read at each request: one item a line, tab-separated:
 *   store (apps, books or music)  id  title  author  price as the store prints it  rating
 * e.g. "apps<TAB>com.example.app<TAB>Example<TAB>Example Inc.<TAB>$ 4.99<TAB>4,3"; a price of
 * "0" is a free item and an empty rating leaves the score out. Lines starting with # are skipped.
 *
 * Run alone: java stubs/store/StoreServer.java PORT CATALOG KEYSTORE (a PKCS12 store, password
 * "changeit", such as target/store.p12 that the build makes with keytool), and start the app's JVM
 * with -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT -Djavax.net.ssl.trustStore=KEYSTORE.
 */
package store;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class StoreServer {

  private static final char[] PASSWORD = "changeit".toCharArray();

  public static void main(String[] args) throws Exception {
    start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
    System.out.println("Store stand-in on 127.0.0.1:" + args[0] + ", catalog " + args[1]);
    Thread.currentThread().join();
  }

  /** Listens on the loopback port until the returned socket is closed. */
  public static ServerSocket start(int port, final File catalog, File keystore) throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keystore)) {
      keys.load(in, PASSWORD);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, PASSWORD);
    final SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    final ServerSocket server = new ServerSocket();
    server.setReuseAddress(true);
    server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    Thread acceptor = new Thread(() -> {
      while (!server.isClosed()) {
        try {
          final Socket socket = server.accept();
          new Thread(() -> serve(socket, tls, catalog)).start();
        } catch (Exception e) {
          // closed
        }
      }
    }, "store-stand-in");
    acceptor.setDaemon(true);
    acceptor.start();
    return server;
  }

  private static void serve(Socket plain, SSLContext tls, File catalog) {
    try (Socket socket = plain) {
      // The JVM first asks the proxy for a tunnel; the tunnel's far end is this server itself.
      readHead(socket.getInputStream());
      // A real HTTPS proxy opens a tunnel to the host named in the CONNECT line. Here that line is
      // dropped and 200 is sent whatever host it names, so every tunnel ends in this server.
      socket.getOutputStream().write(
          "HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
      SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, "play.google.com",
          443, false);
      ssl.setUseClientMode(false);
      String path = readHead(ssl.getInputStream()).split(" ")[1];
      String[] item = find(catalog, path);
      byte[] body = (item == null ? "Not found" : page(item)).getBytes(StandardCharsets.UTF_8);
      OutputStream out = ssl.getOutputStream();
      out.write(((item == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK")
          + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + body.length
          + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
      out.write(body);
      out.flush();
      ssl.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** Reads a request's head and returns its first line. */
  private static String readHead(InputStream in) throws Exception {
    StringBuilder head = new StringBuilder();
    int c;
    while ((c = in.read()) != -1) {
      head.append((char) c);
      if (head.length() >= 4 && head.lastIndexOf("\r\n\r\n") == head.length() - 4)
        break;
    }
    return head.toString().split("\r\n")[0];
  }

  /** The catalog line for a path such as /store/apps/details?id=ID, or null. */
  private static String[] find(File catalog, String path) throws Exception {
    String store;
    // Only these three page forms are answered. Any other store path, such as the search link
    // these pages contain, gets 404 here, though the real store serves it.
    if (path.startsWith("/store/apps/details?id="))
      store = "apps";
    else if (path.startsWith("/store/books/details?id="))
      store = "books";
    else if (path.startsWith("/store/music/album?id="))
      store = "music";
    else
      return null;
    // Everything after "?id=" is taken as the id, so an added parameter such as "&hl=en" becomes
    // part of the id and finds no line. The real store reads id as one parameter among others.
    String id = URLDecoder.decode(path.substring(path.indexOf("?id=") + 4), "UTF-8");
    for (String line : Files.readAllLines(catalog.toPath(), StandardCharsets.UTF_8)) {
      String[] item = line.split("\t", -1);
      if (!line.startsWith("#") && item.length >= 6 && item[0].equals(store) && item[1].equals(id))
        return item;
    }
    return null;
  }

  private static String page(String[] item) {
    String author = escape(item[3]);
    StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>\n");
    html.append("<div class=\"document-title\" itemprop=\"name\"> <div>").append(escape(item[2]))
        .append("</div> </div>\n");
    if (item[0].equals("books"))
      html.append("<div class=\"document-subtitle primary\" itemprop=\"author\" itemscope=\"itemscope\""
          + " itemtype=\"http://schema.org/Person\">  <meta content=\"").append(author)
          .append("\" itemprop=\"name\"></div>\n");
    else
      html.append("<a class=\"document-subtitle primary\" href=\"/store/search?q=").append(author)
          .append("\">").append(author).append("</a>\n");
    html.append("<meta content=\"https://schema.org/Offer\" itemprop=\"offerType\"> <meta content=\"")
        .append(escape(item[4])).append("\" itemprop=\"price\">\n");
    if (!item[5].isEmpty())
      html.append("<div class=\"score\">").append(escape(item[5])).append("</div>\n");
    return html.append("</body></html>\n").toString();
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;");
  }
}
