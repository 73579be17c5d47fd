/*
 * Drives the playlist manager service through ServiceHost with SAVE, LOAD, EXPAND and CANCEL
 * intents, and checks the local broadcasts it sends back, the static current playlist it holds,
 * its private files and the status it keeps in shared preferences. Action and broadcast names are
 * the manager's own prefix plus a suffix, while extras use the fixed EXTRA prefix. A test sends an
 * intent with handle(), which starts it and then runs until every service and worker is idle,
 * before it asserts anything. Each test begins with a new host and no current playlist.
 */
package com.belnoRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix reported by the manager itself, so these names follow it if it changes.
     */
    private static final String M = Audioplayer_1614816812_45b4a5d01d_PlaylistManager.getPrefix();
    private static final String EXTRA = "com.example.songsapp.PlaylistManager.extra.";
    private static final String LOADED = M + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = M + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String SAVED = M + "broadcast.PLAYLIST_SAVED";
    private static final String EXPANDED = M + "broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR = M + "broadcast.ERROR";

    /**
     * A new host per test, so broadcasts recorded in one test never appear in the next.
     */
    private ServiceHost host;

    @Before
    public void setUp() {
        host = new ServiceHost(LOADED, NOT_LOADED, SAVED, EXPANDED, ERROR);
        // The current playlist is static and would otherwise carry over between tests.
        Audioplayer_1614816812_45b4a5d01d_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        host.destroyAll();
    }

    private Intent action(String action) {
        // An explicit intent naming the manager class, which ServiceHost.start needs to find the
        // service by class name.
        return new Intent(M + "action." + action, null, host.app, Audioplayer_1614816812_45b4a5d01d_PlaylistManager.class);
    }

    private void handle(Intent intent) {
        host.start(intent);
        // Running after the start lets the IntentService worker and any services it starts finish
        // before the caller asserts.
        host.run();
    }

    private String status(String broadcast) {
        // Reads the first broadcast of that action; the list is empty and get(0) throws if none
        // arrived.
        return host.received(broadcast).get(0).getStringExtra(EXTRA + "STATUS");
    }

    /**
     * Builds in memory, from the same resource arrays that expand() passes by id, the playlist the
     * manager would build, with directory "music" and name "Songs".
     */
    private Playlist fromArrays(String id) {
        Resources res = host.app.getResources();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Songs");
        expander.directory = "music";
        return expander.expand(res.getStringArray(R.array.playlist_files), res.getStringArray(R.array.playlist_titles),
                res.getStringArray(R.array.playlist_descriptions), res.getStringArray(R.array.playlist_track_types)).toPlaylist();
    }

    private Intent expand() {
        // Only the array resource ids go in the intent; the manager reads the arrays itself.
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    @Test
    public void savedPlaylistLoadsBackFresh() {
        Audioplayer_1614816812_45b4a5d01d_PlaylistManager.setCurrentPlaylist(fromArrays("p1"));
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "list"));
        assertEquals("list", host.received(SAVED).get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(host.app.getFileStreamPath("list").exists());

        // Clearing the playlist first proves that what the load yields came from the file, not
        // from memory.
        Audioplayer_1614816812_45b4a5d01d_PlaylistManager.setCurrentPlaylist(null);
        handle(Audioplayer_1614816812_45b4a5d01d_PlaylistManager.createLoadIntent(host.app, "list"));
        assertEquals("p1", host.received(LOADED).get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // Directory, track count, titles and file names are checked to survive the save and load
        // round trip.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1614816812_45b4a5d01d_PlaylistManager.getStatus(host.app));
        Playlist loaded = Audioplayer_1614816812_45b4a5d01d_PlaylistManager.getCurrentPlaylist();
        assertEquals("music", loaded.directory);
        assertEquals(3, loaded.tracks.size());
        assertEquals("Evening", loaded.tracks.get(1).title);
        assertEquals("track03.mp3", loaded.tracks.get(2).file);
    }

    @Test
    public void saveWithoutPlaylistOrFilenameFails() {
        // This SAVE has no current playlist and the next one has no filename; both must end in an
        // ERROR broadcast, and neither in SAVED.
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "list"));
        Audioplayer_1614816812_45b4a5d01d_PlaylistManager.setCurrentPlaylist(fromArrays("p1"));
        handle(action("SAVE"));
        assertEquals(2, host.received(ERROR).size());
        assertEquals("ERROR_SAVING", status(ERROR));
        assertTrue(host.received(SAVED).isEmpty());
    }

    @Test
    public void loadFailuresSayWhy() throws Exception {
        Audioplayer_1614816812_45b4a5d01d_PlaylistManager.setCurrentPlaylist(fromArrays("p1"));
        handle(action("SAVE").putExtra(EXTRA + "FILENAME", "list"));
        // Waiting 20 ms makes the saved file older than the 5 ms MAX_AGE_MILLISECS of the next
        // load, so that load reports STALE.
        Thread.sleep(20);
        handle(action("LOAD").putExtra(EXTRA + "FILENAME", "list").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        handle(action("LOAD").putExtra(EXTRA + "FILENAME", "absent"));
        try (FileOutputStream out = host.app.openFileOutput("broken", Context.MODE_PRIVATE)) {
            out.write("{\"id\":".getBytes("UTF-8"));
        }
        handle(action("LOAD").putExtra(EXTRA + "FILENAME", "broken"));
        handle(action("LOAD"));
        // The first three NOT_LOADED reasons are read in the order the loads were sent: the old
        // file, the absent file and the truncated JSON.
        String[] reasons = new String[3];
        for (int i = 0; i < 3; i++) {
            reasons[i] = host.received(NOT_LOADED).get(i).getStringExtra(EXTRA + "STATUS");
        }
        assertEquals("STALE NOT_FOUND ERROR_LOADING", String.join(" ", reasons));
        assertEquals("ERROR_LOADING", status(ERROR));
        assertTrue(host.received(LOADED).isEmpty());
    }

    @Test
    public void expandRebuildsTracksAndSaves() {
        // Starts from a playlist with id p2, name "Empty" and no tracks; expansion fills the
        // tracks from the arrays and keeps the id and name.
        Audioplayer_1614816812_45b4a5d01d_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("p2", "Empty").expand(new String[0], null, null, null).toPlaylist());
        // SAVE_AFTER_EXPANDING makes the manager write the file named by FILENAME and send exactly
        // one SAVED.
        handle(expand().putExtra(EXTRA + "FILENAME", "expanded").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("p2", host.received(EXPANDED).get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(1, host.received(SAVED).size());
        Audioplayer_1614816812_45b4a5d01d_PlaylistManager.setCurrentPlaylist(null);
        handle(Audioplayer_1614816812_45b4a5d01d_PlaylistManager.createLoadIntent(host.app, "expanded"));
        Playlist loaded = Audioplayer_1614816812_45b4a5d01d_PlaylistManager.getCurrentPlaylist();
        assertEquals("Empty", loaded.name);
        assertEquals("Night", loaded.tracks.get(2).title);
    }

    @Test
    public void expandWithoutPlaylistFails() {
        // With no current playlist there is nothing to expand, so the manager reports
        // ERROR_EXPANDING.
        handle(expand());
        assertEquals("ERROR_EXPANDING", status(ERROR));
    }

    @Test
    public void cancelStopsAQueuedLoad() {
        // CANCEL is only started, not run, so it is queued ahead of the load that follows; running
        // both gives CANCELLED_LOADING.
        host.start(action("CANCEL"));
        handle(Audioplayer_1614816812_45b4a5d01d_PlaylistManager.createLoadIntent(host.app, "list"));
        assertEquals("CANCELLED_LOADING", status(ERROR));
    }

    @Test
    public void statusQueriesReadThePersistedStatus() {
        // Each line holds a status name followed by the expected isExpanding, isLoadingOrExpanding
        // and isSavingOrExpanding; for example EXPANDING counts as all three, and FRESH as none.
        String[] expected = {"EXPANDING true true true", "LOADING false true false", "SAVING false false true", "FRESH false false false"};
        for (String line : expected) {
            String name = line.split(" ")[0];
            // Writes the status straight into the manager's preferences under the key STATUS, so
            // the queries are checked without running the service; commit() stores it before the
            // reads.
            host.app.getSharedPreferences("com.example.songsapp.Audioplayer_1614816812_45b4a5d01d.PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", name).commit();
            assertEquals(line, name
                    + " " + Audioplayer_1614816812_45b4a5d01d_PlaylistManager.isExpanding(host.app)
                    + " " + Audioplayer_1614816812_45b4a5d01d_PlaylistManager.isLoadingOrExpanding(host.app)
                    + " " + Audioplayer_1614816812_45b4a5d01d_PlaylistManager.isSavingOrExpanding(host.app));
        }
        // FRESH was written last, so getStatus returns it.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1614816812_45b4a5d01d_PlaylistManager.getStatus(host.app));
    }
}
