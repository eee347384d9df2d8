/*
 * Tests the playlist manager service, which ServiceRunner starts from action intents for save,
 * load, expand and cancel. After each run the test reads back the PlaylistStatus the manager
 * reports, then checks the static current playlist and counts the broadcasts recorded for the
 * manager's actions. The current playlist is static state shared across services and tests, so
 * each test sets it as needed and close() clears it afterwards.
 */
package com.elratec.djdangdutviral2021;

import static com.elratec.djdangdutviral2021.ServiceRunner.APP;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * This prefix names the manager's actions and broadcasts, and also its shared preferences
     * file, as the status test shows.
     */
    private static final String MANAGER = APP + "Audioplayer_1621868100_f7dde778b1.PlaylistManager";
    private static final String BROADCAST = MANAGER + ".broadcast.";
    /**
     * Extras use a shorter prefix than the actions and broadcasts.
     */
    private static final String EXTRA = APP + "PlaylistManager.extra.";

    private final ServiceRunner runner = new ServiceRunner(BROADCAST + "PLAYLIST_LOADED",
            BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_EXPANDED",
            BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");

    @After
    public void close() {
        runner.close();
        // Without this reset, one test's playlist would still be current in the next test.
        Audioplayer_1621868100_f7dde778b1_PlaylistManager.setCurrentPlaylist(null);
    }

    private static void setCurrentPlaylist() {
        // A one-track playlist with id "mix" and name "Mix"; the four arrays give the files,
        // titles, descriptions and types of its tracks.
        Audioplayer_1621868100_f7dde778b1_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("mix", "Mix").setTracks(new String[] {"a.mp3"},
                        new String[] {"A"}, new String[] {"First"}, new String[] {"audio/mpeg"})
                        .build());
    }

    /**
     * Runs one request to completion, since the runner idles the loopers, and returns the status
     * it left behind.
     */
    private PlaylistStatus run(Intent intent) {
        runner.start(Audioplayer_1621868100_f7dde778b1_PlaylistManager.class, intent);
        return Audioplayer_1621868100_f7dde778b1_PlaylistManager.getStatus(runner.app);
    }

    private static Intent request(String action, String filename) {
        return new Intent(MANAGER + ".action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent load(String filename) {
        return Audioplayer_1621868100_f7dde778b1_PlaylistManager.createLoadIntent(runner.app, filename);
    }

    private int received(String broadcast) {
        return runner.received(BROADCAST + broadcast).size();
    }

    @Test
    public void savedPlaylistLoadsBackFresh() {
        setCurrentPlaylist();
        assertEquals(PlaylistStatus.SAVED, run(request("SAVE", "mix.json")));
        // Clearing the current playlist proves that the load below is what sets it again.
        Audioplayer_1621868100_f7dde778b1_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(PlaylistStatus.FRESH, run(load("mix.json")));

        Playlist loaded = Audioplayer_1621868100_f7dde778b1_PlaylistManager.getCurrentPlaylist();
        assertEquals("Mix", loaded.name);
        assertEquals("a.mp3", loaded.tracks.get(0).file);
        assertEquals("audio/mpeg", loaded.tracks.get(0).type);
        // The same loaded instance is also handed to AudioService.
        assertSame(loaded, AudioService.playlist);
        assertEquals(1, received("PLAYLIST_SAVED"));
        assertEquals(1, received("PLAYLIST_LOADED"));
    }

    @Test
    public void staleMissingOrBrokenFilesAreNotLoaded() throws Exception {
        setCurrentPlaylist();
        run(request("SAVE", "old.json"));
        // The saved file is then at least 5 ms old, so the 1 ms maximum age below makes it STALE.
        Thread.sleep(5);
        try (OutputStream out = runner.app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // Truncated JSON, so loading it fails with ERROR_LOADING rather than NOT_FOUND.
            out.write("{\"timestamp\":".getBytes());
        }

        assertEquals(PlaylistStatus.STALE,
                run(load("old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        assertEquals(PlaylistStatus.NOT_FOUND, run(load("none.json")));
        assertEquals(PlaylistStatus.ERROR_LOADING, run(load("broken.json")));
        // One PLAYLIST_NOT_LOADED for each of the three failed loads, and no PLAYLIST_LOADED.
        assertEquals(3, received("PLAYLIST_NOT_LOADED"));
        assertEquals(0, received("PLAYLIST_LOADED"));
    }

    @Test
    public void expandRebuildsTheCurrentPlaylistWithTheAppsTracks() {
        setCurrentPlaylist();
        Intent expand = request("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        // SAVED rather than an expanding status, because SAVE_AFTER_EXPANDING saves the expanded
        // playlist to expanded.json.
        assertEquals(PlaylistStatus.SAVED, run(expand));

        Playlist expanded = Audioplayer_1621868100_f7dde778b1_PlaylistManager.getCurrentPlaylist();
        String[] titles = runner.app.getResources().getStringArray(R.array.playlist_track_titles);
        // Expanding keeps the playlist's id but replaces its one track with one track per entry of
        // the resource arrays.
        assertEquals("mix", expanded.id);
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[1], expanded.tracks.get(1).title);
        assertEquals(1, received("PLAYLIST_EXPANDED"));
        assertTrue(runner.app.getFileStreamPath("expanded.json").exists());

        Audioplayer_1621868100_f7dde778b1_PlaylistManager.setCurrentPlaylist(null);
        // Without a current playlist there is nothing to expand, so the run ends in
        // ERROR_EXPANDING with one ERROR broadcast.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, run(request("EXPAND", "")));
        assertEquals(1, received("ERROR"));
    }

    @Test
    public void savingWithoutAPlaylistOrAFileNameFails() {
        // Fails first for lack of a current playlist, then for an empty file name; each failure
        // sends one ERROR.
        assertEquals(PlaylistStatus.ERROR_SAVING, run(request("SAVE", "none.json")));
        setCurrentPlaylist();
        assertEquals(PlaylistStatus.ERROR_SAVING, run(request("SAVE", "")));
        assertEquals(2, received("ERROR"));
        assertEquals(0, received("PLAYLIST_SAVED"));
    }

    @Test
    public void cancelStopsTheServiceAndCancelsTheRequestsThatFollow() {
        setCurrentPlaylist();
        run(request("SAVE", "cancel.json"));
        Service manager = runner.start(Audioplayer_1621868100_f7dde778b1_PlaylistManager.class,
                new Intent(MANAGER + ".action.CANCEL"));
        // CANCEL makes the service stop itself.
        assertTrue(shadowOf(manager).isStoppedBySelf());

        // A request that reaches the cancelled instance later, here with start id 2, is cancelled
        // too rather than loaded.
        manager.onStartCommand(load("cancel.json"), 0, 2);
        runner.idle();

        assertEquals(PlaylistStatus.CANCELLED_LOADING,
                Audioplayer_1621868100_f7dde778b1_PlaylistManager.getStatus(runner.app));
        assertEquals(1, received("ERROR"));
    }

    @Test
    public void statusQueriesFollowThePersistedStatus() {
        SharedPreferences prefs = runner.app.getSharedPreferences(MANAGER, Context.MODE_PRIVATE);
        // Each row belongs to one status; the columns are isExpanding, isLoadingOrExpanding and
        // isSavingOrExpanding. EXPANDING is the only status for which all three are true.
        boolean[][] expected = {{true, true, true}, {false, true, false}, {false, false, true}};
        String[] statuses = {"EXPANDING", "LOADING", "SAVING"};
        for (int i = 0; i < statuses.length; i++) {
            // commit() writes synchronously, so the static queries read the new status at once.
            prefs.edit().putString("STATUS", statuses[i]).commit();
            assertArrayEquals(statuses[i], expected[i], new boolean[] {
                    Audioplayer_1621868100_f7dde778b1_PlaylistManager.isExpanding(runner.app),
                    Audioplayer_1621868100_f7dde778b1_PlaylistManager.isLoadingOrExpanding(runner.app),
                    Audioplayer_1621868100_f7dde778b1_PlaylistManager.isSavingOrExpanding(runner.app)});
        }
    }
}
