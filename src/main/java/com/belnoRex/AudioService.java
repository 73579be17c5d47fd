package com.belnoRex;

/**
 * The player's side of the playlists: it keeps the playlist last loaded in memory, so that it
 * survives until a newer one replaces it.
 */
public class AudioService {

	private static volatile Playlist storedPlaylist;

	static void storePlaylist(Playlist playlist) {
		storedPlaylist = playlist;
	}

	/**
	 * The stored playlist is out of date once it has been expanded.
	 */
	static void onPlaylistExpanded(Playlist playlist) {
		if (storedPlaylist == playlist) {
			storedPlaylist = null;
		}
	}
}
