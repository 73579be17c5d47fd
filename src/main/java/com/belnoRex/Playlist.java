package com.belnoRex;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its settings and its tracks. PlaylistLoader keeps it in an app-private file as one
 * line of JSON; PlaylistExpander builds it from the playlist's string arrays.
 */
public class Playlist {

	String id;
	String name;
	String directory;
	String mode;
	String fileExtension;
	String options;
	final List<Track> tracks;

	static class Track {
		final String file;
		final String title;
		final String description;
		final String trackType;

		Track(String file, String title, String description, String trackType) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	private Playlist(String id, String name, String directory, String mode,
			String fileExtension, String options, List<Track> tracks) {
		this.id = id;
		this.name = name;
		this.directory = directory;
		this.mode = mode;
		this.fileExtension = fileExtension;
		this.options = options;
		this.tracks = tracks;
	}

	/**
	 * The playlist that the loader has read.
	 */
	Playlist(PlaylistLoader loader, Context context) {
		this(loader.playlist.id, loader.playlist.name, loader.playlist.directory,
				loader.playlist.mode, loader.playlist.fileExtension,
				loader.playlist.options, loader.playlist.tracks);
	}

	/**
	 * Reads a playlist from a file, or writes one with the time of saving.
	 */
	static class PlaylistLoader {

		enum LoadPhase { LOADING, PARSING, LOADED, FINISHED, INTERRUPTED }

		/**
		 * CANCEL and onDestroy set INTERRUPTED from another thread; load then stops and keeps it.
		 */
		volatile LoadPhase phase;
		long timestamp;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return phase == LoadPhase.INTERRUPTED;
		}

		/**
		 * Ends LOADED, or FINISHED when the file holds no tracks.
		 *
		 * @throws java.io.FileNotFoundException when the file is missing
		 * @throws IOException when it can't be read or parsed
		 */
		void load(Context context, String filename) throws IOException {
			phase = LoadPhase.LOADING;
			String line;
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.openFileInput(filename), "UTF-8"))) {
				line = reader.readLine();
			}
			if (isCancelled()) {
				return;
			}
			phase = LoadPhase.PARSING;
			try {
				JSONObject json = new JSONObject(line == null ? "" : line);
				JSONArray array = json.getJSONArray("tracks");
				List<Track> tracks = new ArrayList<>();
				for (int i = 0; i < array.length() && !isCancelled(); i++) {
					JSONObject track = array.getJSONObject(i);
					tracks.add(new Track(track.getString("file"), track.getString("title"),
							track.getString("description"), track.getString("trackType")));
				}
				timestamp = json.getLong("timestamp");
				playlist = new Playlist(json.optString("id", null), json.optString("name", null),
						json.optString("directory", null), json.optString("mode", null),
						json.optString("fileExtension", null), json.optString("options", null),
						tracks);
			} catch (JSONException e) {
				throw new IOException(e);
			}
			if (!isCancelled()) {
				phase = playlist.tracks.isEmpty() ? LoadPhase.FINISHED : LoadPhase.LOADED;
			}
		}

		void save(Context context, String filename) throws IOException {
			try {
				JSONArray tracks = new JSONArray();
				for (Track track : playlist.tracks) {
					tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
							.put("description", track.description).put("trackType", track.trackType));
				}
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
						.put("directory", playlist.directory).put("mode", playlist.mode)
						.put("fileExtension", playlist.fileExtension).put("options", playlist.options)
						.put("timestamp", timestamp).put("tracks", tracks);
				try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
					out.write(json.toString().getBytes("UTF-8"));
				}
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}

	/**
	 * Builds a playlist's tracks from the four string arrays, keeping the playlist's settings.
	 */
	static class PlaylistExpander {

		enum ExpandPhase { EXPANDING, DOWNLOADING_AND_WRITING, EXPANDED }

		volatile ExpandPhase phase;
		private volatile boolean cancelled;
		private final String id;
		private final String name;
		String directory;
		String mode;
		String fileExtension;
		String options;
		private final List<Track> tracks = new ArrayList<>();

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		void cancel() {
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}

		/**
		 * The arrays are read together by index, so they must have one length.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			phase = ExpandPhase.EXPANDING;
			for (int i = 0; i < files.length && !cancelled; i++) {
				tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			phase = ExpandPhase.EXPANDED;
			return this;
		}

		Playlist toPlaylist() {
			return new Playlist(id, name, directory, mode, fileExtension, options,
					new ArrayList<>(tracks));
		}
	}
}
