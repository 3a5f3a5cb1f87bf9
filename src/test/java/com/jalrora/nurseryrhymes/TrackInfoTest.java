/*
 * Drives the Track info action on the two launcher screens through Robolectric and checks the info
 * dialog's sections, then tests the rules underneath: when status lookups are repeated, how
 * RemoteTrackInfoTask parses a status page, and how AspectRatioImageView sizes itself. open,
 * trackInfo, shown and close form the common path: launch a screen and wait for four rows, select
 * the context item, wait for the progress dialog to give way to an AlertDialog, read its visible
 * sections, then dismiss it. Tests that need a status page call page, whose handler reads the
 * shared body and gate fields on server threads and counts requests in asks and answers. setUp and
 * tearDown reset the playlists, release any held request and stop the page and the screens around
 * each test.
 */
package com.jalrora.nurseryrhymes;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Track info on the first two screens: a long press's "Track info" (context menu group 6, item id = row) shows an
 * asset's tags or the live stream's status in the info dialog. Then the rules behind it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Expected multi-line texts are joined with the platform separator, so the matches hold only
     * if the dialogs build their texts with the same one.
     */
    static final String NL = System.lineSeparator();
    private static final String PKG = "com.jalrora.nurseryrhymes.";
    private static final Class<?>[] SCREENS = {Audio374825.class, Audio374960.class};

    // A status page of this test: body null answers 404, "" closes without an answer; gate holds the answer.
    private HttpServer page;
    /**
     * Volatile because the test thread writes it and the server's handler threads read it.
     */
    private volatile String body;
    /**
     * A count of 0 lets every request through at once; a test that must hold an answer swaps in a
     * one-count latch and counts it down later.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    /**
     * asks rises when a request reaches the handler, before the gate; answers rises only after a
     * response is sent, so asks ahead of answers means a request is being held.
     */
    private final AtomicInteger asks = new AtomicInteger();
    private final AtomicInteger answers = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // Clears both screens' loaded playlist before Host.setUp, so a playlist set in an earlier
        // test is not seen when the screens open.
        Audio374825_PlaylistManager.setLoadedPlaylist(null);
        Audio374960_PlaylistManager.setLoadedPlaylist(null);
        Host.setUp();
    }

    @After
    public void tearDown() {
        // Releases any handler still waiting on the gate before stop(0), so its thread can finish.
        gate.countDown();
        if (page != null) {
            page.stop(0);
        }
        Host.closeScreens();
    }

    /** Starts a screen as the launcher does and waits for its four rows. */
    static <T extends Activity> ActivityController<T> open(Class<T> cls) {
        ActivityController<T> controller = Host.launch(cls, null);
        RecyclerView rows = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // Waits up to 15 seconds for an adapter with exactly four items; a list of any other size
        // fails the test.
        assertTrue(Host.await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 4, 15000));
        return controller;
    }

    /** Picks Track info from a row's context menu: the progress dialog shows, closes, and the info dialog shows. */
    static AlertDialog trackInfo(Activity screen, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        // The item must be handled, and the progress dialog must already be the latest dialog when
        // the call returns.
        assertTrue(screen.onContextItemSelected(item));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // The info dialog may take up to 20 seconds, and the progress dialog must be closed by the
        // time it shows.
        assertTrue(Host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 20000));
        assertFalse(progress.isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void close(AlertDialog info) {
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.await(() -> !info.isShowing(), 5000));
    }

    /** A section's text, or null when it is hidden with its heading. */
    static String shown(Dialog dialog, int textId) {
        TextView text = (TextView) dialog.findViewById(textId);
        // Any visibility other than VISIBLE gives null, while a visible but empty section gives
        // "".
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    static AudioItem item(Activity screen, int row) throws ReflectiveOperationException {
        // getDeclaredField looks only at the screen's own class, so playlist must be declared
        // there; the item returned is the one the screen holds, so setting its uri changes what
        // the next lookup asks for.
        Field playlist = screen.getClass().getDeclaredField("playlist");
        playlist.setAccessible(true);
        return ((Playlist) playlist.get(screen)).getItem(row);
    }

    /** Serves the status page; gives a stream URL on its port. */
    private String page(String pageBody) throws Exception {
        body = pageBody;
        // Port 0 takes a free port; tearDown stops only the last server made here.
        page = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        page.setExecutor(Executors.newCachedThreadPool());
        page.createContext("/", exchange -> {
            // Counted before the gate, so a test can see that a request arrived while its answer
            // is still held.
            asks.incrementAndGet();
            try {
                gate.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            String answer = body;
            // The exception ends the exchange without any response, so the client gets no answer;
            // such a request never adds to answers.
            if ("".equals(answer)) {
                throw new java.io.IOException("no answer");
            } else if (answer == null) {
                // A 404 with length -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            }
            exchange.close();
            answers.incrementAndGet();
        });
        page.start();
        // The handler's context "/" takes every path, so any request to this port, including
        // stream + "/again", reaches the same handler.
        return "http://localhost:" + page.getAddress().getPort() + "/stream";
    }

    @Test
    public void assetInfoShowsTagsHidesEmptySectionsAndKeepsScrollOnRotation() throws Exception {
        // One row of expected tags per screen in SCREENS order: title, artist, album, year and
        // description of row 0.
        String[][] tags = {{"Twinkle Twinkle Little Star", "Jane Taylor", "Nursery Classics", "1806", "A short tone in A."},
                {"Hickory Dickory Dock", "Traditional", "Nursery Classics", "1744", "A short tone in E."}};
        for (int i = 0; i < SCREENS.length; i++) {
            ActivityController<? extends Activity> controller = open(SCREENS[i].asSubclass(Activity.class));
            AlertDialog info = trackInfo(controller.get(), 0);
            assertEquals(tags[i][0], shown(info, R.id.title_text));
            assertEquals(tags[i][1], shown(info, R.id.artist_text));
            assertEquals(tags[i][2], shown(info, R.id.album_text));
            assertEquals(tags[i][3], shown(info, R.id.year_text));
            assertNull(shown(info, R.id.shoutcast_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
            assertEquals(tags[i][4], shown(info, R.id.description_text));
            ((ScrollView) info.findViewById(R.id.scrollview)).scrollTo(0, 100);
            // Rotating with the dialog open and scrolled: the recreated screen must show a new
            // dialog that keeps both the description and the scroll offset of 100.
            RuntimeEnvironment.setQualifiers("+land");
            controller.recreate();
            Host.settle();
            AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotSame(info, again);
            assertTrue(again.isShowing());
            assertEquals(tags[i][4], shown(again, R.id.description_text));
            assertEquals(100, again.findViewById(R.id.scrollview).getScrollY());
            // Back to portrait, so the next screen starts as the first one did.
            RuntimeEnvironment.setQualifiers("+port");
        }
        // baa_baa.wav names its artist alone
        AlertDialog info = trackInfo(open(Audio374825.class).get(), 1);
        assertEquals("Traditional", shown(info, R.id.artist_text));
        assertNull(shown(info, R.id.album_text));
        assertNull(shown(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.year_line).getVisibility());
    }

    @Test
    public void liveStreamInfoShowsStatusAndSongTitle() throws Exception {
        // A listener on the stand-in server, which counts it
        HttpURLConnection listener = (HttpURLConnection) new URL("http://localhost:8765/stream").openConnection();
        // Only the headers are read; the connection stays open until the finally block, so the
        // server counts at least one listener during every lookup.
        assertEquals(200, listener.getResponseCode());
        try {
            for (Class<?> cls : SCREENS) {
                AlertDialog info = trackInfo(open(cls.asSubclass(Activity.class)).get(), 3);
                // The stream's title, a blank line, then the song title from the status page.
                assertEquals("Nursery Rhymes Radio" + NL + NL + "Twinkle Twinkle Little Star",
                        shown(info, R.id.title_text));
                String status = shown(info, R.id.shoutcast_text);
                // Counts must be at least 1, for example "Listeners: 1 (1 unique)"; 32 and 128 are
                // the default maximum listeners and bitrate of StreamServer.
                assertTrue(status, status.matches("Stream is online" + NL + "Listeners: [1-9]\\d* \\([1-9]\\d* unique\\)"
                        + NL + "Peak listeners: [1-9]\\d*" + NL + "Max listeners: 32" + NL + "Bitrate: 128 kbps"));
                assertNull(shown(info, R.id.artist_text));
                assertEquals("Live stream from this machine.", shown(info, R.id.description_text));
            }
        } finally {
            listener.disconnect();
        }
    }

    @Test
    public void unreadableStatusPageShowsWhatIsKnownAndIsNotAskedAgain() throws Exception {
        // Every request to this page answers 404.
        String stream = page(null);
        for (Class<?> cls : SCREENS) {
            Activity screen = open(cls.asSubclass(Activity.class)).get();
            item(screen, 3).uri = stream;
            int asked = asks.get();
            AlertDialog info = trackInfo(screen, 3);
            assertEquals(asked + 1, asks.get());
            assertEquals("Nursery Rhymes Radio", shown(info, R.id.title_text));
            assertNull(shown(info, R.id.shoutcast_text));
            assertEquals("Live stream from this machine.", shown(info, R.id.description_text));
            close(info);
            assertEquals("Nursery Rhymes Radio", shown(trackInfo(screen, 3), R.id.title_text));
            assertEquals(asked + 1, asks.get());
        }
    }

    @Test
    public void unopenableAssetShowsTitleAloneAndNothingPendingToasts() throws Exception {
        for (Class<?> cls : SCREENS) {
            Activity screen = open(cls.asSubclass(Activity.class)).get();
            AudioItem asset = item(screen, 0);
            // A name the screen cannot open: the dialog must still show the title while artist,
            // album, year and status stay hidden.
            asset.uri = "missing.wav";
            AlertDialog info = trackInfo(screen, 0);
            assertEquals(asset.title, shown(info, R.id.title_text));
            for (int id : new int[]{R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
                assertNull(shown(info, id));
            }
            close(info);
            // The progress dialog with no pending track, as after a restart
            screen.showDialog(3);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(Host.await(() -> !progress.isShowing(), 5000));
            assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void progressRestoredWhileTheListLoadsShowsTheTitle() throws Exception {
        // The tag lookup is held, so the progress dialog is still up when the screen turns.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        for (Class<?> cls : SCREENS) {
            ActivityController<? extends Activity> controller = open(cls.asSubclass(Activity.class));
            String title = item(controller.get(), 0).title;
            RoboMenuItem menuItem = new RoboMenuItem(0);
            menuItem.setGroupId(6);
            controller.get().onContextItemSelected(menuItem);
            // The preferences name is the package, the screen's simple name and
            // ".PlaylistManager"; commit writes STATUS = LOADING before recreate, so the restored
            // screen finds its list loading.
            RuntimeEnvironment.getApplication().getSharedPreferences(PKG + cls.getSimpleName() + ".PlaylistManager", 0)
                    .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
            controller.recreate();
            Host.settle();
            // Even with the list loading, the restored dialog shows the title of the row that was
            // picked.
            assertEquals(title, shown(ShadowDialog.getLatestDialog(), R.id.title_text));
        }
    }

    @Test
    public void cancellingProgressStopsTheLookup() throws Exception {
        // A well-formed status line, so only the cancel can keep the info dialog away.
        String stream = page("1,1,1,32,1,128,Song");
        for (Class<?> cls : SCREENS) {
            Activity screen = open(cls.asSubclass(Activity.class)).get();
            item(screen, 3).uri = stream;
            // A fresh one-count gate per screen holds the answer until after the cancel.
            gate = new CountDownLatch(1);
            int asked = asks.get();
            int answered = answers.get();
            RoboMenuItem menuItem = new RoboMenuItem(3);
            menuItem.setGroupId(6);
            screen.onContextItemSelected(menuItem);
            Dialog progress = ShadowDialog.getLatestDialog();
            // Cancelling only once the request has arrived makes the cancel land during the
            // lookup.
            assertTrue(Host.await(() -> asks.get() > asked, 10000));
            progress.cancel();
            assertTrue(Host.await(() -> !progress.isShowing(), 5000));
            gate.countDown();
            // The answer has been sent and the main looper settled, yet the latest dialog must
            // still be the cancelled progress dialog, so no info dialog followed.
            assertTrue(Host.await(() -> answers.get() > answered, 10000));
            Host.settle();
            assertSame(progress, ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void infoDialogShowsArtAndHidesControlsWhileUp() throws Exception {
        for (Class<?> cls : SCREENS) {
            Activity screen = open(cls.asSubclass(Activity.class)).get();
            View controls = screen.findViewById(R.id.music_controls);
            assertEquals(View.VISIBLE, controls.getVisibility());
            AlertDialog info = trackInfo(screen, 2);
            AspectRatioImageView art = (AspectRatioImageView) info.findViewById(R.id.track_art);
            assertTrue(art.getDrawable() != null && art.getWidth() > 0);
            // The placeholder is 16:9
            assertEquals(art.getWidth() * 9 / 16.0, art.getHeight(), 1);
            // The music controls are hidden while the info dialog is up and shown again when it
            // closes.
            assertEquals(View.GONE, controls.getVisibility());
            close(info);
            assertEquals(View.VISIBLE, controls.getVisibility());
        }
    }

    @Test
    public void aspectRatioImageViewMeasuresByWidthHeightOrBoth() {
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        // fit, the free width and height, then the measured ones; padding 10 all round
        Object[][] cases = {{"width", 320, 1020, 320, 170}, {"height", 1020, 320, 620, 320},
                {"width|height", 320, 320, 320, 170}, {"width|height", 1020, 120, 220, 120}};
        for (Object[] c : cases) {
            AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                    Robolectric.buildAttributeSet().addAttribute(R.attr.fit, (String) c[0]).build());
            view.setPadding(10, 10, 10, 10);
            view.setImageDrawable(image);
            view.measure(View.MeasureSpec.makeMeasureSpec((Integer) c[1], View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec((Integer) c[2], View.MeasureSpec.EXACTLY));
            assertEquals(c[0] + " width", c[3], view.getMeasuredWidth());
            assertEquals(c[0] + " height", c[4], view.getMeasuredHeight());
        }
        // A reference view that is no ancestor: the walk ends at the window's root, and nothing caps.
        AspectRatioImageView inWindow = new AspectRatioImageView(RuntimeEnvironment.getApplication(), Robolectric
                .buildAttributeSet().addAttribute(R.attr.fit, "width").addAttribute(R.attr.referenceView, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        inWindow.setImageDrawable(image);
        // Being the content view puts the view in a window, so the walk up its parents reaches a
        // root there.
        Robolectric.setupActivity(Activity.class).setContentView(inWindow);
        inWindow.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1020, View.MeasureSpec.EXACTLY));
        // With no padding, 320 of width at 2:1 gives a height of 160; the 0.5 ratio of the
        // reference view changes nothing.
        assertEquals(160, inWindow.getMeasuredHeight());
    }

    @Test
    public void statusPageParse() throws Exception {
        String stream = page(null);
        // the page, then what the lookup reports: the values in page order, or the error code and no result
        String[][] pages = {{"<html><body>3,1,5,32,2,64,Row, Row, Row</body></html>", "3 1 5 32 2 64 [Row, Row, Row]"},
                {" 0 , 0 , 0 , 16 , 0 , 32 ,\r\n", "0 0 0 16 0 32 []"},
                {"<html><body>3,1,5,32,2</body></html>", "error -1, null"},
                {"3,1,five,32,2,64,Song", "error -1, null"},
                {null, "error -3, null"},
                {"", "error -2, null"}};
        for (String[] p : pages) {
            body = p[0];
            List<String> reported = new ArrayList<>();
            new RemoteTrackInfoTask(new PlaylistEvents.PlaylistListener() {
                @Override
                public void onPlaylistResult(StreamInfo r) {
                    reported.add(r == null ? "null" : r.currentListeners + " " + r.status + " " + r.peakListeners + " "
                            + r.maxListeners + " " + r.uniqueListeners + " " + r.bitrate + " [" + r.getSongTitle() + "]");
                }

                @Override
                public void onError(String streamUrl, int errCode) {
                    assertEquals(stream, streamUrl);
                    reported.add("error " + errCode);
                }
            }).execute(stream);
            // Done when a null result arrives after an error, or when a single result that is not
            // an error has been reported.
            assertTrue(Host.await(() -> reported.contains("null") || reported.size() == 1 && !reported.get(0)
                    .startsWith("error"), 15000));
            assertEquals(p[1], String.join(", ", reported));
        }
    }

    @Test
    public void onlyLastingStatusErrorsSkipTheUrl() throws Exception {
        // A body that is no status line gives error -1, which counts as lasting, so the URL is not
        // asked again.
        String stream = page("no status here");
        Activity screen = open(Audio374825.class).get();
        // -1, a page that is no status line: not asked again
        item(screen, 3).uri = stream;
        close(trackInfo(screen, 3));
        int asked = asks.get();
        close(trackInfo(screen, 3));
        assertEquals(asked, asks.get());
        // -2, no answer, which may pass: asked again
        body = "";
        item(screen, 3).uri = stream + "/again";
        close(trackInfo(screen, 3));
        int askedAgain = asks.get();
        close(trackInfo(screen, 3));
        assertTrue(asks.get() > askedAgain);
    }
}
