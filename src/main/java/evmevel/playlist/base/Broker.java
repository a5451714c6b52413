/*
 * Scrapes item details from a store page and keeps a few device-level helpers. getAppDetails
 * downloads the page for a PlayReq, pulls title, author, price and rating out with regular
 * expressions, and returns a PlayRes. The other methods keep a last-update timestamp in private
 * preferences and report whether any network is up.
 */
package evmevel.playlist.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Broker {

	public static Boolean isSync = false;

	/**
	 * Builds the URL as prefix plus id, with a 10 s connect timeout and a 15 s read timeout. Any
	 * connection, HTTP or parse failure is thrown to the caller.
	 */
	public static PlayRes getAppDetails(PlayReq request) throws Exception {
		URL url = new URL(request.prefix + request.resourceId);
		HttpURLConnection connection = (HttpURLConnection) url
				.openConnection();
		connection.setReadTimeout(15000);
		connection.setConnectTimeout(10000);
		connection.setRequestMethod("GET");
		connection.setRequestProperty("Cache-Control", "no-cache, no-store");
		connection
				.setRequestProperty("User-Agent",
						"Mozilla/5.0 (Macintosh; Intel Mac OS X 10_7_2) AppleWebKit/535.1 (KHTML, like Gecko) Chrome/14.0.835.202 Safari/535.1");
		connection.connect();
		BufferedReader rd = new BufferedReader(new InputStreamReader(
				connection.getInputStream()), 8192);
		String line;
		StringBuilder builder = new StringBuilder();
		try {
			// readLine drops line breaks, so lines are joined with nothing between them.
			while ((line = rd.readLine()) != null) {
				builder.append(line);
			}
		} finally {
			rd.close();
			connection.disconnect();
		}
		String html = builder.toString();
		PlayRes response = new PlayRes();
		// Default so the caller's Float.parseFloat still gets a number when no score is found.
		response.rating = "0";
		String regex_title = "";
		String regex_author = "";
		String regex_price = "";
		String regex_rating = "";
		// parsing
		if (request.prefix.equalsIgnoreCase("https://play.google.com/store/books/details?id=")) {
			regex_title = "<div class=\"document-title\" itemprop=\"name\"> <div>(.*?)</div> </div>";
			regex_author = "<div class=\"document-subtitle primary\" itemprop=\"author\" itemscope=\"itemscope\" itemtype=\"http://schema.org/Person\">  <meta content=\"(.*?)\" itemprop=\"name\">";
			regex_price = "<meta content=\"(.*?)\" itemprop=\"offerType\"> <meta content=\"(.*?)\" itemprop=\"price\">";
			regex_rating = "<div class=\"score\">(.*?)</div>";
		}else {
			regex_title = "<div class=\"document-title\" itemprop=\"name\"> <div>(.*?)</div> </div>";
			regex_author = "<a class=\"document-subtitle primary\" href=\"(.*?)\">(.*?)</a>";
			regex_price = "<meta content=\"(.*?)\" itemprop=\"offerType\"> <meta content=\"(.*?)\" itemprop=\"price\">";
			regex_rating = "<div class=\"score\">(.*?)</div>";
		}
		Pattern pattern = Pattern.compile(regex_title);
		Matcher matcher = pattern.matcher(html);
		// Any field whose pattern finds nothing stays null; Html.fromHtml decodes entities in the
		// captured text.
		if (matcher.find()) {
			String text = matcher.group(1);
			response.title = Html.fromHtml(text).toString();
		}
		pattern = Pattern.compile(regex_author);
		matcher = pattern.matcher(html);
		if (matcher.find()) {
			String text;
			// Books take the meta content (group 1), other stores the link text (group 2).
			if (request.prefix.equalsIgnoreCase("https://play.google.com/store/books/details?id="))
				text = matcher.group(1);
			else
				text = matcher.group(2);
			response.author = Html.fromHtml(text).toString();
		}
		pattern = Pattern.compile(regex_price);
		matcher = pattern.matcher(html);
		if (matcher.find()) {
			// Group 2 is the price content; "0" means free.
			String text = matcher.group(2);
			if (!text.equalsIgnoreCase("0")) {
				// The first character becomes the currency and the amount starts at the third, so
				// the second is skipped. Text shorter than two characters throws here.
				String currency = text.substring(0, 1);
				String total = text.substring(2);
				// Whichever of '.' or ',' sits third from the end is the decimal mark, and every
				// other separator is dropped: "1,234.56" and "1.234,56" both become "1234.56".
				// With neither, the price is in whole units and "1,200" becomes "1200".
				if (total.lastIndexOf('.') == total.length()-3) {
					StringBuilder stringBuilder = new StringBuilder(total);
					stringBuilder.setCharAt(total.lastIndexOf('.'), '|');
					total = stringBuilder.toString();
					total = total.replace(".", "");
					total = total.replace(",", "");
					total = total.replace('|', '.');
				}else if (total.lastIndexOf(',') == total.length()-3) {
					StringBuilder stringBuilder = new StringBuilder(total);
					stringBuilder.setCharAt(total.lastIndexOf(','), '|');
					total = stringBuilder.toString();
					total = total.replace(".", "");
					total = total.replace(",", "");
					total = total.replace('|', '.');
				}else {
					total = total.replace(".", "");
					total = total.replace(",", "");
				}
				// Throws NumberFormatException if anything non-numeric remains.
				float amount = Float.parseFloat(total);
				response.currency = currency;
				// Stored in whole hundredths: 1234.56 becomes 123456.
				response.price = Math.round(amount * 100);
			} else {
				response.currency = "";
				response.price = 0;
			}
		}
		pattern = Pattern.compile(regex_rating);
		matcher = pattern.matcher(html);
		if (matcher.find()) {
			String text = matcher.group(1);
			text = text.replace(",", ".");
			response.rating = text;
		}

		// Copied back so save can pick the store name and id from the response alone.
		response.prefix = request.prefix;
		response.resourceId = request.resourceId;
		return response;
	}

	public static void setLastUpdate(Context context) {
		SharedPreferences last_update = context.getSharedPreferences(
				"last_update", Context.MODE_PRIVATE);
		last_update.edit()
				.putLong("time_millis", System.currentTimeMillis()).commit();
	}

	/**
	 * Returns 0 when setLastUpdate has never run.
	 */
	public static long getLastUpdate(Context context) {
		SharedPreferences last_update = context.getSharedPreferences(
				"last_update", Context.MODE_PRIVATE);
		return last_update.getLong("time_millis", 0);
	}
	
	/**
	 * True as soon as any network is connected or connecting; false when the list is null or none
	 * qualifies.
	 */
	public static boolean isNetworkAvailable(Context context) {
	    ConnectivityManager connectivityManager = 
	          (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo[] info = connectivityManager.getAllNetworkInfo(); 
	    if (info != null) {
	        for (int i = 0; i < info.length; i++) {
	            if (info[i] != null && info[i].isConnectedOrConnecting()) {
	                return true;
	            }
	        }
	    }
	    return false;
	}


}
