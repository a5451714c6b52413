/*
 * Scraped item details; price in hundredths, rating as text.
 */
package evmevel.playlist.base;

public class PlayRes {
	public String prefix;
	public String resourceId;
	public String title;
	public String author;
	public String currency;
	public String rating;
	public double price;

}
