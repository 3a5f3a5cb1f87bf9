/*
 * Drives the screens Audio374825 and Audio374960 against the single AudioService instance that
 * Host keeps, and checks what they show after taps, button and menu clicks, and clock moves. Each
 * test calls Host.setUp and then fetches the service before any screen starts, and tearDown closes
 * the screens. The helpers row, tap and click wait on wall time through Host.await, while
 * Host.advance moves the app clock, so the shown times follow from the stub WAV lengths. played
 * bypasses the screens and drives the service with intents, recording the order of rows under each
 * repeat and shuffle mode.
 */
package com.jalrora.nurseryrhymes;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback from the screens: rows, controls, seek bar, shuffle and repeat, errors, and the service's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    static final String NO_TRACK = "No track selected";
    /**
     * Set only after Host.setUp, so it is the instance that this run's screens bind to.
     */
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        // Must come before Host.service, since setUp empties the service map; in the other order
        // the test would hold the previous run's instance.
        Host.setUp();
        service = Host.service(AudioService.class);
    }

    @After
    public void tearDown() {
        Host.closeScreens();
    }

    static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        return Host.launch(cls, intent).get();
    }

    static View row(Activity screen, int index) {
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // The wait's result is not checked; the layout that follows runs either way.
        Host.await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > index, 3000);
        // Measuring and laying out at a fixed 480 by 1600 px creates and binds the child views
        // without a window. A child's index equals its adapter position only while the list is at
        // its top.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 1600);
        return rows.getChildAt(index);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shows(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static int icon(Activity screen, int id) {
        // The shadow records which drawable resource the image was loaded from, so icons are
        // compared by R.drawable id.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps a row and waits until the service plays it. */
    private void tap(Activity screen, int index) {
        row(screen, index).performClick();
        // Both conditions must hold, so a row still playing from earlier does not satisfy the
        // wait.
        assertTrue(Host.await(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == index, 3000));
    }

    private static void click(Activity screen, int id, BooleanSupplier until) {
        screen.findViewById(id).performClick();
        // Every click must reach its state within 3 s of wall time, or the test fails here.
        assertTrue(Host.await(until, 3000));
    }

    @Test
    public void tappingARowPlaysIt() {
        // Both screens run against the same service, so the second screen's tap replaces the first
        // screen's track.
        for (Class<? extends Activity> cls : Arrays.asList(Audio374825.class, Audio374960.class)) {
            Activity screen = launch(cls, null);
            tap(screen, 1);
            assertEquals(service.getCurrentItem().title, text(screen, R.id.track_title));
            // A one-second stub shows as "0:01", and the seek bar's max matches that total in
            // whole seconds.
            assertEquals("0:01", text(screen, R.id.time_total));
            assertEquals(1, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
            assertEquals("0:00", text(screen, R.id.time_current));
            assertTrue(shows(screen, R.id.pause) && !shows(screen, R.id.play));
            // Moving the app clock by one second lets the position updates show "0:01".
            Host.advance(1000);
            assertEquals("0:01", text(screen, R.id.time_current));
        }
    }

    @Test
    public void autoPlayTrackExtraPlaysThatRow() {
        // Row 2 is the screen's third track, which the assertions below expect to be "Humpty
        // Dumpty".
        Intent intent = new Intent().putExtra("AutoPlayTrack", 2);
        Activity screen = launch(Audio374825.class, intent);
        assertTrue(Host.await(service::isPlaying, 3000));
        assertEquals("Humpty Dumpty", service.getCurrentItem().title);
        assertEquals("Humpty Dumpty", text(screen, R.id.track_title));
    }

    @Test
    public void controlsActOnTheService() {
        Activity screen = launch(Audio374960.class, null);
        tap(screen, 1);
        click(screen, R.id.pause, service::isPaused);
        assertTrue(shows(screen, R.id.play) && !shows(screen, R.id.pause));
        // While paused the current time blinks.
        Host.advance(500);
        // Two 500 ms steps must leave different visibilities, which proves the current time
        // toggles while paused.
        int first = screen.findViewById(R.id.time_current).getVisibility();
        Host.advance(500);
        assertNotEquals(first, screen.findViewById(R.id.time_current).getVisibility());
        click(screen, R.id.play, service::isPlaying);
        assertTrue(shows(screen, R.id.time_current) && shows(screen, R.id.pause));
        // From row 1, prev goes to row 0 and next returns to row 1, and the title follows each
        // change.
        click(screen, R.id.prev, () -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 0);
        assertEquals("Hickory Dickory Dock", text(screen, R.id.track_title));
        click(screen, R.id.next, () -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 1);
        assertEquals("Jack and Jill", text(screen, R.id.track_title));
        Host.advance(1000);
        assertEquals("0:01", text(screen, R.id.time_current));
        // Stop is a menu item, not a button. Afterwards the screen resets its time and shows
        // NO_TRACK.
        shadowOf(screen).clickMenuItem(R.id.stop);
        assertTrue(Host.await(service::isStopped, 3000));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(NO_TRACK, text(screen, R.id.track_title));
        assertTrue(shows(screen, R.id.play) && !shows(screen, R.id.pause));
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Activity screen = launch(Audio374825.class, null);
        tap(screen, 2);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser set to true, as a drag would. advance(0) then
        // runs the queued work without moving the clock.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1, true);
        Host.advance(0);
        // The position is asserted in the same unit as the bar's progress, 1.
        assertEquals(1, service.getCurrentPosition());
        assertEquals("0:01", text(screen, R.id.time_current));
        assertEquals(1, bar.getProgress());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenusSetTheModes() {
        ActivityController<Audio374825> controller = Host.launch(Audio374825.class, null);
        Activity screen = controller.get();
        // The shuffle state shows only as the icon's color filter, so the filter before any click
        // stands for sequential.
        Object sequential = ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter();
        click(screen, R.id.indicator_shuffle, () -> service.getShuffleMode() == Playlist.ShuffleMode.SHUFFLE);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        Object shuffled = ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter();
        assertNotEquals(sequential, shuffled);
        click(screen, R.id.indicator_shuffle, () -> service.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(sequential, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
                R.drawable.ic_repeat_black_24dp};
        // Each click moves repeat on one step, ONE_TRACK, then ALL_TRACKS, then OFF. ALL_TRACKS
        // and OFF share an icon, so only ONE_TRACK changes the image.
        for (int i = 0; i < modes.length; i++) {
            Playlist.RepeatMode mode = modes[i];
            click(screen, R.id.indicator_repeat, () -> service.getRepeatMode() == mode);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], icon(screen, R.id.indicator_repeat));
        }
        // The menu items set a mode directly instead of cycling, so one click reaches ONE_TRACK
        // with shuffle on.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(screen, R.id.indicator_repeat));
        assertEquals(shuffled, ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        // At the end of the track, repeat one plays it again.
        tap(screen, 0);
        // 1200 ms passes the end of the one-second track, and with repeat one the service is back
        // on row 0 and playing.
        Host.advance(1200);
        assertTrue(service.isPlaying() && service.getPlaylist().getCurrentIndex() == 0);
        controller.pause().stop().destroy();
        // A new screen launched after the first is destroyed still shows both modes, so they are
        // kept outside that screen.
        Activity again = launch(Audio374825.class, null);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(again, R.id.indicator_repeat));
        assertEquals(shuffled, ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void unplayableTrackShowsTheError() {
        // Registers an IOException for the live row's URL, so the player fails when given that
        // source.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/stream"),
                new IOException("No stream"));
        Activity screen = launch(Audio374825.class, null);
        row(screen, 3).performClick();
        assertTrue(Host.await(() -> text(screen, R.id.track_title).equals("Unable to play Nursery Rhymes Radio."),
                3000));
        assertTrue(service.isStopped());
        assertTrue(shows(screen, R.id.play));
    }

    @Test
    public void anotherScreensPlaybackIsNotShown() {
        Activity playing = launch(Audio374825.class, null);
        tap(playing, 2);
        Activity other = launch(Audio374960.class, null);
        // Waits until the other screen's rows are loaded before its views are checked.
        row(other, 0);
        Host.advance(1000);
        assertTrue(service.isPlaying());
        assertEquals(NO_TRACK, text(other, R.id.track_title));
        assertEquals("0:00", text(other, R.id.time_current));
        assertEquals("0:00", text(other, R.id.time_total));
        assertTrue(shows(other, R.id.play) && !shows(other, R.id.pause));
        // None of the other screen's four rows carries a marker for the track that the first
        // screen is playing.
        for (int i = 0; i < 4; i++) {
            assertEquals("", ((TextView) row(other, i).findViewById(R.id.row_marker)).getText().toString());
        }
    }

    /** The rows the service plays, in order, while the clock runs for the given time. */
    private List<Integer> played(Playlist list, int start, long millis) {
        // A STOP start command first clears whatever an earlier call left playing. The PLAY intent
        // then goes through startService and reaches the service when Host.await delivers it.
        service.onStartCommand(new Intent(service.getStopAction()), 0, 0);
        service.setAutoResume(false);
        service.setPlaylist(list);
        RuntimeEnvironment.getApplication().startService(new Intent(service.getPlayAction(), null,
                RuntimeEnvironment.getApplication(), AudioService.class)
                .putExtra("com.jalrora.nurseryrhymes.extra.TRACK_INDEX", start));
        assertTrue(Host.await(service::isPlaying, 3000));
        List<Integer> rows = new ArrayList<>();
        rows.add(list.getCurrentIndex());
        // The current row is sampled every 100 ms of app clock, and only changes are kept. For
        // example, repeat off from row 1 over 4000 ms yields [1, 2], and repeat one from row 2
        // yields [2].
        for (long t = 0; t < millis; t += 100) {
            Host.advance(100);
            if (list.getCurrentIndex() != rows.get(rows.size() - 1)) {
                rows.add(list.getCurrentIndex());
            }
        }
        return rows;
    }

    private static Playlist list(Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        // Three tracks with no descriptions or types are built under the same id that
        // Audio374825's playlists carry.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("com.jalrora.nurseryrhymes.Audio374825",
                "Nursery Rhymes").addTracks(new String[]{"twinkle.wav", "baa_baa.wav", "humpty.wav"},
                new String[]{"Twinkle", "Baa", "Humpty"}, null, null);
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        return builder.build();
    }

    @Test
    public void atTrackEndTheServiceFollowsRepeatAndShuffle() {
        // Off plays on to the end of the list and stops there, leaving the last row current.
        assertEquals(Arrays.asList(1, 2), played(list(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL), 1, 4000));
        assertTrue(service.isStopped());
        assertEquals("", service.getNowPlayingText());
        // One replays the same track.
        assertEquals(Arrays.asList(2), played(list(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL), 2, 4500));
        assertTrue(service.isPlaying());
        // All wraps from the last row to the first.
        assertEquals(Arrays.asList(2, 0, 1), played(list(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL), 2, 3500));
        // Shuffle plays each row once from the current one, then stops with repeat off.
        Playlist shuffled = list(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        // Over 6000 ms, three distinct rows starting with row 2 must play, after which repeat off
        // stops the service.
        List<Integer> rows = played(shuffled, 2, 6000);
        assertEquals(3, rows.size());
        assertEquals(2, (int) rows.get(0));
        assertTrue(rows.containsAll(Arrays.asList(0, 1, 2)));
        assertTrue(service.isStopped());
    }

    @Test
    public void unknownPositionsShowAsZero() {
        Activity screen = launch(Audio374825.class, null);
        // Before anything plays, the service reports -1 for both position and length.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        // The play button with no current row starts the first one.
        click(screen, R.id.play, service::isPlaying);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        // A live stream has no length.
        tap(screen, 3);
        Host.advance(2000);
        // The shadow gives the stream a day's length, yet the service reports -1. The total
        // therefore shows "0:00" while the current time still counts up to "0:02".
        assertEquals(-1, service.getDuration());
        assertEquals("0:00", text(screen, R.id.time_total));
        assertEquals("0:02", text(screen, R.id.time_current));
    }

    @Test
    public void timesFormatAsMinutesAndSeconds() {
        // Seconds format as minutes and seconds with no hours, so 75 gives "1:15" and 3661 gives
        // "61:01". Negative values show as "0:00".
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:09", TimeFormat.format(9));
        assertEquals("1:15", TimeFormat.format(75));
        assertEquals("61:01", TimeFormat.format(3661));
    }
}
