/*
 * Tests the three screens' playlist managers through the screens and by direct intents, along with
 * the rules of Playlist and AudioItem. Intent names follow one pattern, PKG plus the screen name
 * plus ".PlaylistManager.action." plus the action, and go to the class named screen +
 * "_PlaylistManager". request queues each intent with startService and hands it over through
 * Host.deliverStartedServices. A LocalBroadcastManager receiver turns every broadcast into
 * "ACTION" or "ACTION:STATUS" in heard. awaitHeard asserts the exact sequence and clears it, so
 * every step must name every broadcast it causes. setSavedTime ages a saved file by rewriting its
 * "timestamp".
 */
package com.jalrora.nurseryrhymes;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playlists as a user meets them on the screens, the managers that load, expand and save them, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Ends in a dot, so class and action names are built by plain concatenation.
     */
    private static final String PKG = "com.jalrora.nurseryrhymes.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * The screens whose managers are exercised through intents; each test loops over all three in
     * turn.
     */
    private static final String[] MANAGED = {"Audio374825", "Audio374960", "Audio375005"};
    private static final long HOUR = 3600000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /** The managers' broadcasts as heard, e.g. "EXPANDED" or "NOT_LOADED:STALE" (action, then its status). */
    private final List<String> heard = new ArrayList<>();
    /**
     * Kept so tearDown can unregister each receiver from the broadcast manager it was registered
     * with.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @After
    public void tearDown() {
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        Host.closeScreens();
    }

    // =========================== the screens ===========================

    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void arraysScreenListsItsTracksAndKeepsItsScroll() {
        ActivityController<Audio374825> screen = launch(Audio374825.class);
        RecyclerView rows = (RecyclerView) screen.get().findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) rows.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.Audio374825_track_titles)), titles);
        // Launching this screen leaves its manager's stored status at UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio374825_PlaylistManager.readStatus(app));

        rows.scrollToPosition(titles.size() - 1);
        Host.settle();
        int first = ((LinearLayoutManager) rows.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        // After recreate the list must come back at the same first fully visible row.
        screen.recreate();
        Host.settle();
        rows = (RecyclerView) screen.get().findViewById(R.id.recycler);
        assertEquals(first, ((LinearLayoutManager) rows.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void managedScreenExpandsOnceThenLoadsUntilTheFileIsStale() throws Exception {
        listen("Audio374960");
        ActivityController<Audio374960> screen = launch(Audio374960.class);
        // With no saved file, the manager reports NOT_FOUND, expands from the screen's arrays and
        // saves. Leaving the screen saves once more.
        awaitHeard("NOT_LOADED:NOT_FOUND", "EXPANDED", "SAVED");
        assertEquals(4, screen.get().<RecyclerView>findViewById(R.id.recycler).getAdapter().getItemCount());
        leave(screen);
        awaitHeard("SAVED");

        screen = launch(Audio374960.class);
        // The second launch loads the file saved before it, then saves.
        awaitHeard("LOADED", "SAVED");
        leave(screen);
        awaitHeard("SAVED");

        // Dating the file 25 hours back makes the next launch report STALE and expand again, which
        // shows 25 hours is past the manager's age limit.
        setSavedTime("Audio374960_playlist.json", System.currentTimeMillis() - 25 * HOUR);
        screen = launch(Audio374960.class);
        awaitHeard("NOT_LOADED:STALE", "EXPANDED", "SAVED");
        assertEquals(4, screen.get().<RecyclerView>findViewById(R.id.recycler).getAdapter().getItemCount());
    }

    @Test
    public void refreshSpinsUntilExpandedAndLeavingSkipsSaveWhileSaving() {
        listen("Audio374960");
        ActivityController<Audio374960> screen = launch(Audio374960.class);
        awaitHeard("NOT_LOADED:NOT_FOUND", "EXPANDED", "SAVED");
        Menu menu = screen.get().<Toolbar>findViewById(R.id.toolbar).getMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        // The refresh item shows an action view while the expansion runs, and loses it once
        // EXPANDED and SAVED arrive.
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        assertNotNull(refresh.getActionView());
        awaitHeard("EXPANDED", "SAVED");
        assertNull(refresh.getActionView());

        // Puts SAVING into the manager's stored status before the screen is left.
        app.getSharedPreferences(Audio374960_PlaylistManager.PREFS_NAME, 0).edit()
                .putString(Audio374960_PlaylistManager.PREF_STATUS, PlaylistStatus.SAVING.name()).commit();
        leave(screen);
        Intent started;
        // The queue is drained without delivering anything, and no SAVE intent may be among the
        // started services.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertFalse(Audio374960_PlaylistManager.ACTION_SAVE.equals(started.getAction()));
        }
    }

    @Test
    public void rowTapPlaysItsTrackAndLongPressOpensItsMenu() {
        ActivityController<Audio374825> screen = launch(Audio374825.class);
        RecyclerView rows = (RecyclerView) screen.get().findViewById(R.id.recycler);
        View row = rows.findViewHolderForAdapterPosition(1).itemView;
        String title = app.getResources().getStringArray(R.array.Audio374825_track_titles)[1];
        row.performClick();
        AudioService service = Host.service(AudioService.class);
        // Waits up to 10 s for the service to play the tapped row's title; settle then lets the
        // screen update its marker.
        assertTrue(Host.await(() -> service.isPlaying() && title.equals(service.getCurrentItem().title), 10000));
        Host.settle();
        assertEquals("\u25B6", ((TextView) row.findViewById(R.id.row_marker)).getText().toString());

        assertTrue(row.performLongClick());
        // A long press opens an alert dialog titled with the row's track title.
        assertEquals(title, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    // =========================== the managers ===========================

    @Test
    public void managersLoadExpandSaveAndCancelByIntent() {
        for (String screen : MANAGED) {
            listen(screen);
            String file = screen + "_test.json";
            // An empty playlist is seeded before EXPAND with SAVE_AFTER_EXPANDING, which yields
            // EXPANDED and then SAVED into the test file.
            seed(screen, new Playlist.PlaylistBuilder(PKG + screen, screen).build());
            request(expand(screen).putExtra(EXTRA + "FILENAME", file)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            awaitHeard("EXPANDED", "SAVED");
            assertEquals(PlaylistStatus.SAVED, status(screen));

            // Clearing the seed makes LOAD read the file, which gives FRESH and the four expanded
            // tracks with the folder name the seed was built with.
            seed(screen, null);
            request(intent(screen, "LOAD").putExtra(EXTRA + "FILENAME", file));
            awaitHeard("LOADED");
            assertEquals(PlaylistStatus.FRESH, status(screen));
            assertEquals(4, loaded(screen).size());
            assertEquals(screen, loaded(screen).folder);
            request(intent(screen, "SAVE").putExtra(EXTRA + "FILENAME", file));
            awaitHeard("SAVED");

            // With no FILENAME extra, the load here fails with ERROR_LOADING.
            request(intent(screen, "LOAD"));
            awaitHeard("ERROR:ERROR_LOADING");
            // With no seeded playlist, EXPAND fails with ERROR_EXPANDING, and that status is
            // stored.
            seed(screen, null);
            request(expand(screen));
            awaitHeard("ERROR:ERROR_EXPANDING");
            assertEquals(PlaylistStatus.ERROR_EXPANDING, status(screen));

            seed(screen, new Playlist.PlaylistBuilder(PKG + screen, screen).build());
            // With CANCEL sent before EXPAND, the first broadcast must be CANCELLED_EXPANDING.
            // Even after settling, no EXPANDED may follow. heard is cleared by hand because
            // awaitHeard is not used.
            request(intent(screen, "CANCEL"));
            request(expand(screen));
            assertTrue(Host.await(() -> !heard.isEmpty(), 10000));
            assertEquals("ERROR:CANCELLED_EXPANDING", heard.get(0));
            Host.settle();
            assertFalse(heard.contains("EXPANDED"));
            heard.clear();
        }
    }

    // =========================== the rules ===========================

    @Test
    public void ageCheckTakesFutureAndOldFilesAsStaleUnlessAnyAgeIsAsked() throws Exception {
        for (String screen : MANAGED) {
            listen(screen);
            String file = screen + "_test.json";
            seed(screen, new Playlist.PlaylistBuilder(PKG + screen, screen).build());
            request(intent(screen, "SAVE").putExtra(EXTRA + "FILENAME", file));
            awaitHeard("SAVED");

            // A timestamp an hour in the future counts as STALE, just as one 25 hours old does.
            setSavedTime(file, System.currentTimeMillis() + HOUR);
            request(intent(screen, "LOAD").putExtra(EXTRA + "FILENAME", file));
            awaitHeard("NOT_LOADED:STALE");
            setSavedTime(file, System.currentTimeMillis() - 25 * HOUR);
            request(intent(screen, "LOAD").putExtra(EXTRA + "FILENAME", file));
            awaitHeard("NOT_LOADED:STALE");
            // A MAX_AGE_MILLISECS of 0 accepts the 25-hour-old file and loads it.
            request(intent(screen, "LOAD").putExtra(EXTRA + "FILENAME", file)
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
            awaitHeard("LOADED");
        }
    }

    @Test
    public void fileThatIsNoPlaylistIsALoadingError() throws Exception {
        for (String screen : MANAGED) {
            listen(screen);
            String file = screen + "_test.json";
            // A file in the files directory that is not JSON gives NOT_LOADED:ERROR_LOADING and
            // stores ERROR_LOADING.
            Files.write(new File(app.getFilesDir(), file).toPath(), "no playlist".getBytes(StandardCharsets.UTF_8));
            request(intent(screen, "LOAD").putExtra(EXTRA + "FILENAME", file));
            awaitHeard("NOT_LOADED:ERROR_LOADING");
            assertEquals(PlaylistStatus.ERROR_LOADING, status(screen));
        }
    }

    @Test
    public void cancelWinsOverALoadedResult() {
        for (String screen : MANAGED) {
            listen(screen);
            String file = screen + "_test.json";
            Playlist seed = new Playlist.PlaylistBuilder(PKG + screen, screen).build();
            seed(screen, seed);
            request(intent(screen, "SAVE").putExtra(EXTRA + "FILENAME", file));
            awaitHeard("SAVED");

            // CANCEL before LOAD gives CANCELLED_LOADING. assertSame shows the seeded instance is
            // still the loaded one, so the file's result was not installed.
            request(intent(screen, "CANCEL"));
            request(intent(screen, "LOAD").putExtra(EXTRA + "FILENAME", file));
            awaitHeard("ERROR:CANCELLED_LOADING");
            assertEquals(PlaylistStatus.CANCELLED_LOADING, status(screen));
            assertSame(seed, loaded(screen));
        }
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist list = tracks(4);
        list.setCurrentIndex(3);
        // The list has four rows with repeat off and sequential order. At row 3 a completed track
        // returns -1 and the index stays 3. Row 0 has no previous, and index -1 has no previous
        // either. A manual next from -1 starts row 0.
        assertEquals(-1, list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, list.getCurrentIndex());
        list.setCurrentIndex(0);
        assertEquals(-1, list.previous());
        list.setCurrentIndex(-1);
        assertEquals(-1, list.previous());
        assertEquals(0, list.next(Playlist.AdvanceReason.MANUAL));

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(3);
        // With repeat one, a completed track replays row 3, while a manual next wraps from 3 to 0.
        // previous then wraps from 0 back to 3.
        assertEquals(3, list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, list.previous());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With repeat all, a completed track wraps from 3 to 0, and previous goes back to 3.
        assertEquals(0, list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, list.previous());

        // Shuffle plays every row once from the current one, and previous() walks the same order back.
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(2);
        List<Integer> order = new ArrayList<>(Arrays.asList(2));
        for (int row; (row = list.next(Playlist.AdvanceReason.MANUAL)) != -1; ) {
            order.add(row);
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3)), new HashSet<>(order));
        assertEquals(4, order.size());
        // previous returns the shuffled order in reverse, order[2], order[1], order[0], and then
        // -1 once at the start.
        for (int i = 2; i >= 0; i--) {
            assertEquals((int) order.get(i), list.previous());
        }
        assertEquals(-1, list.previous());
        assertEquals("t1", list.getItem(1).title);
        // An empty list always returns -1 for next.
        assertEquals(-1, tracks(0).next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void identityHoldsAgainstNullAndMissingIds() {
        Playlist one = tracks(2);
        Playlist copy = tracks(2);
        // Two lists built alike share an id but are different instances. A null id matches
        // nothing, not even its own list.
        assertFalse(one.hasSameId(null));
        assertTrue(one.hasSameId(copy));
        assertFalse(one.isSameInstance(copy));
        Playlist unnamed = new Playlist.PlaylistBuilder(null, "x").build();
        assertFalse(unnamed.hasSameId(unnamed));

        AudioItem item = one.getItem(0);
        assertTrue(AudioItem.areSame(item, copy.getItem(0)));
        assertFalse(AudioItem.areSame(null, item));
        assertFalse(AudioItem.areSame(item, null));
        // areSame fails when either side is null, and also for two none() items.
        assertFalse(AudioItem.areSame(AudioItem.none(), AudioItem.none()));
    }

    // =========================== plumbing ===========================

    private <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        return Host.launch(screen, null);
    }

    /** The user leaves the screen for good. */
    private void leave(ActivityController<?> screen) {
        screen.pause().stop().destroy();
    }

    /**
     * Builds n tracks named f0.wav, f1.wav and so on, titled t0, t1 and so on, under Audio374825's
     * id.
     */
    private static Playlist tracks(int n) {
        String[] files = new String[n];
        String[] titles = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "f" + i + ".wav";
            titles[i] = "t" + i;
        }
        return new Playlist.PlaylistBuilder(PKG + "Audio374825", "list").addTracks(files, titles, null, null).build();
    }

    /** Records what the screen's manager broadcasts. */
    private void listen(String screen) {
        String prefix = PKG + screen + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "ERROR"}) {
            filter.addAction(prefix + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // For example, PLAYLIST_NOT_LOADED with STATUS "STALE" becomes "NOT_LOADED:STALE",
                // and ERROR with no status becomes "ERROR".
                heard.add(intent.getAction().substring(prefix.length()).replace("PLAYLIST_", "")
                        + (status != null ? ":" + status : ""));
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** Waits for these broadcasts and no others, then forgets them. */
    private void awaitHeard(String... expected) {
        // The wait's result is ignored. settle then gives extra broadcasts 400 ms to arrive, so
        // the list must match exactly; a timeout or an extra entry fails the assertion.
        Host.await(() -> heard.size() >= expected.length, 15000);
        Host.settle();
        assertEquals(Arrays.asList(expected), heard);
        heard.clear();
    }

    private Intent intent(String screen, String action) {
        try {
            // An explicit intent, so Host delivers it to the manager class whose name the screen's
            // name gives.
            return new Intent(PKG + screen + ".PlaylistManager.action." + action, null, app,
                    Class.forName(PKG + screen + "_PlaylistManager"));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An EXPAND request from the screen's own arrays. */
    private Intent expand(String screen) {
        Intent intent = intent(screen, "EXPAND");
        for (String[] array : new String[][]{{"FILES", "files"}, {"TITLES", "titles"},
                {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}}) {
            // Looks up the screen's arrays by name, for example "Audio374960_track_titles".
            // getIdentifier returns 0 for a missing array.
            intent.putExtra(EXTRA + array[0] + "_RES_ID",
                    app.getResources().getIdentifier(screen + "_track_" + array[1], "array", app.getPackageName()));
        }
        return intent;
    }

    private void request(Intent intent) {
        app.startService(intent);
        // The manager handles the request only when the queued intent is delivered, here or inside
        // a later Host.await.
        Host.deliverStartedServices();
    }

    private void setSavedTime(String file, long millis) throws Exception {
        // getFileStreamPath resolves in the app's files directory, where the managers save. Only
        // "timestamp" is replaced; the other JSON fields are kept.
        File saved = app.getFileStreamPath(file);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        Files.write(saved.toPath(), json.put("timestamp", millis).toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Audio375005's manager keeps a shared playlist under different accessor names, so each
     * screen's manager is called by its own setter.
     */
    private static void seed(String screen, Playlist playlist) {
        if (screen.equals("Audio374825")) {
            Audio374825_PlaylistManager.setLoadedPlaylist(playlist);
        } else if (screen.equals("Audio374960")) {
            Audio374960_PlaylistManager.setLoadedPlaylist(playlist);
        } else {
            Audio375005_PlaylistManager.setSharedPlaylist(playlist);
        }
    }

    private static Playlist loaded(String screen) {
        // Audio374960's manager exposes its playlist through loaded(), unlike the getters of the
        // other two.
        return screen.equals("Audio374825") ? Audio374825_PlaylistManager.getLoadedPlaylist()
                : screen.equals("Audio374960") ? Audio374960_PlaylistManager.loaded()
                : Audio375005_PlaylistManager.getSharedPlaylist();
    }

    private PlaylistStatus status(String screen) {
        return screen.equals("Audio374825") ? Audio374825_PlaylistManager.readStatus(app)
                : screen.equals("Audio374960") ? Audio374960_PlaylistManager.readStatus(app)
                : Audio375005_PlaylistManager.readStatus(app);
    }
}
