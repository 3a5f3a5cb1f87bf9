/*
 * Robolectric tests of the Audio375005 screen. Each test opens the screen through TrackInfoTest's
 * helpers and lays out its RecyclerView to read row titles. The tests check the toolbar, the
 * saving and reloading of the playlist, playback of a tapped row through AudioService, the
 * controls bar and the track info dialog. setUp clears the manager's shared playlist so each test
 * builds its list anew, and tearDown closes the screens Host opened.
 */
package com.jalrora.nurseryrhymes;

import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.jalrora.nurseryrhymes.TrackInfoTest.NL;
import static com.jalrora.nurseryrhymes.TrackInfoTest.close;
import static com.jalrora.nurseryrhymes.TrackInfoTest.open;
import static com.jalrora.nurseryrhymes.TrackInfoTest.shown;
import static com.jalrora.nurseryrhymes.TrackInfoTest.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The third screen, Audio375005, started as the system starts it: its list through its manager, playing a tapped
 * row, and track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio375005Test {

    /**
     * Expected row titles in list order. The tests address rows by index into this list, so row 1
     * is "Rock-a-bye Baby" and row 3 is the radio stream.
     */
    private static final List<String> TITLES = Arrays.asList("Hush Little Baby", "Rock-a-bye Baby", "Bingo",
            "Lullaby Radio");

    @Before
    public void setUp() throws Exception {
        // The manager's shared playlist would otherwise carry over from an earlier test. Clearing
        // it first makes the screen build its list instead of reusing one.
        Audio375005_PlaylistManager.setSharedPlaylist(null);
        Host.setUp();
    }

    @After
    public void tearDown() {
        Host.closeScreens();
    }

    /** The rows' titles as laid out. */
    private static List<String> rows(Audio375005 screen) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list is measured and laid out by hand at 480 by 1600 pixels so the RecyclerView
        // creates its child rows. Only rows that fit that height are returned, which here is all
        // four.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 1600);
        List<String> titles = new ArrayList<>();
        // Children are read in layout order, which matches adapter order only while the list is
        // unscrolled.
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void opensWithTitleAndTracksExpandedFirstThenLoaded() {
        ActivityController<Audio375005> first = open(Audio375005.class);
        Audio375005 screen = first.get();
        assertEquals("Lullabies", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(TITLES, rows(screen));
        // Saving completes asynchronously, so the test polls readStatus for up to 10 seconds until
        // it reports SAVED, then checks the file on disk.
        assertTrue(Host.await(() -> Audio375005_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED, 10000));
        assertTrue(screen.getFileStreamPath("Audio375005_playlist.json").exists());
        // The first screen is torn down fully before the second start, so the next screen can only
        // get its list from the file.
        first.pause().stop().destroy();
        // A later start in a new process: only the saved file is left
        Audio375005_PlaylistManager.setSharedPlaylist(null);
        Audio375005 later = open(Audio375005.class).get();
        assertEquals(TITLES, rows(later));
        // The second start must show the same rows while reporting FRESH rather than SAVED for the
        // list it read back.
        assertEquals(PlaylistStatus.FRESH, Audio375005_PlaylistManager.readStatus(later));
    }

    @Test
    public void tappedRowPlaysThroughAudioServiceWithTheScreensList() {
        Audio375005 screen = open(Audio375005.class).get();
        // rows is called here only for its layout side effect, so that child 1 exists to be
        // clicked.
        rows(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        AudioService service = Host.service(AudioService.class);
        assertTrue(Host.await(() -> service.getState() == AudioService.PlaybackState.Playing, 10000));
        // assertSame checks identity: the service must hold the manager's own playlist object,
        // with the tapped index 1 as current.
        assertSame(Audio375005_PlaylistManager.getSharedPlaylist(), service.getPlaylist());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Rock-a-bye Baby", service.getCurrentItem().title);
    }

    private static String shownText(Audio375005 screen, int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    @Test
    public void controlsBarFollowsAndDrivesTheService() {
        Audio375005 screen = open(Audio375005.class).get();
        assertEquals("No track selected", shownText(screen, R.id.track_title));
        rows(screen);
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.getChildAt(1).performClick();
        AudioService service = Host.service(AudioService.class);
        assertTrue(Host.await(service::isPlaying, 10000));
        // The four values are compared as one list so that a failure shows them all. While a track
        // plays, the bar shows its title and total time, with play hidden and pause shown.
        assertEquals(Arrays.asList("Rock-a-bye Baby", "0:02", View.GONE, View.VISIBLE),
                Arrays.asList(shownText(screen, R.id.track_title), shownText(screen, R.id.time_total),
                        screen.findViewById(R.id.play).getVisibility(), screen.findViewById(R.id.pause).getVisibility()));
        screen.findViewById(R.id.pause).performClick();
        assertTrue(Host.await(service::isPaused, 5000));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        rows(screen);
        // The list is laid out again so the tapped row's marker reflects the paused state.
        assertEquals("\u2016", ((TextView) recycler.getChildAt(1).findViewById(R.id.row_marker)).getText().toString());
        screen.findViewById(R.id.next).performClick();
        // next moves from row 1 to row 2, so the test waits until the service plays again and the
        // bar shows "Bingo". That clip's total time is one second.
        assertTrue(Host.await(() -> service.isPlaying() && "Bingo".equals(shownText(screen, R.id.track_title)), 10000));
        assertEquals("0:01", shownText(screen, R.id.time_total));
        // One tap on each indicator must leave the service in ONE_TRACK repeat and SHUFFLE mode.
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void trackInfoOnAssetStreamAndFailedLookups() {
        Audio375005 screen = open(Audio375005.class).get();
        // Row 0 is a bundled asset, so its tags fill artist, album and year. The SHOUTcast field
        // stays null for it.
        AlertDialog info = trackInfo(screen, 0);
        assertEquals(Arrays.asList("Hush Little Baby", "Traditional", "Lullabies", "1900", null),
                Arrays.asList(shown(info, R.id.title_text), shown(info, R.id.artist_text),
                        shown(info, R.id.album_text), shown(info, R.id.year_text), shown(info, R.id.shoutcast_text)));
        close(info);
        info = trackInfo(screen, 3);
        // For the stream row, the title line adds the song from the status page after a blank
        // line, and the SHOUTcast text opens with the online status and listener count.
        assertEquals("Lullaby Radio" + NL + NL + "Twinkle Twinkle Little Star", shown(info, R.id.title_text));
        assertTrue(shown(info, R.id.shoutcast_text).startsWith("Stream is online" + NL + "Listeners: "));
        close(info);
        // An asset that can't be opened, and a status page that can't be reached: the title alone
        Playlist playlist = Audio375005_PlaylistManager.getSharedPlaylist();
        // Row 1 now points at an asset that doesn't exist and row 3 at a status page that can't be
        // reached. Both lookups fail, and the dialog then shows the row's title alone.
        playlist.getItem(1).uri = "missing.wav";
        playlist.getItem(3).uri = "http://localhost:1/stream";
        for (int row : new int[]{1, 3}) {
            info = trackInfo(screen, row);
            assertEquals(TITLES.get(row), shown(info, R.id.title_text));
            assertNull(shown(info, R.id.artist_text));
            assertNull(shown(info, R.id.shoutcast_text));
            close(info);
        }
    }
}
