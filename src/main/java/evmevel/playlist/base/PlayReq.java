/*
 * Holds the store URL prefix and item id to fetch.
 */
package evmevel.playlist.base;

public class PlayReq {
	public String prefix;
	public String resourceId;
}
