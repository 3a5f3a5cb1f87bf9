/*
 * Drives the two playlist screens through their row context menus and options menu. It checks that
 * picking a sound entry copies the track into the matching external-storage folder and makes it
 * the system default, and that the storage and write-settings permissions are each asked for
 * through their own path. It also checks that impossible requests end in a toast and that sharing
 * sends a plain-text intent. Each test starts with storage mounted and both permissions allowed,
 * then finds menu entries by title through entry and choose. Outcomes are polled with Host.await
 * or drained with Host.settle rather than read right after the menu call.
 */
package com.jalrora.nurseryrhymes;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.webkit.MimeTypeMap;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A row's context menu sets its track as ringtone, notification or alarm sound, and shares it; the options menu
 * shares what plays.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {

    /**
     * Granted in setUp; the permission test denies it to make the screens ask.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Entries are matched by their exact displayed text, so a change to the screens' menu strings
     * breaks every lookup below.
     */
    private static final String RINGTONE = "Set as ringtone";
    private static final String NOTIFICATION = "Set as notification sound";
    private static final String ALARM = "Set as alarm sound";
    private static final String SHARE = "Share";
    private Application app;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(STORAGE);
        canWriteSettings(true);
        // Maps the tracks' .wav extension to an audio MIME type for the shadowed MimeTypeMap.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wav", "audio/x-wav");
    }

    @After
    public void tearDown() {
        Host.closeScreens();
    }

    private void canWriteSettings(boolean allowed) {
        // Write-settings access is an app op rather than a runtime permission, so it is switched
        // for this app's uid and package; MODE_ERRORED is what the screens see as refused.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The entry with this title in a long-pressed row's menu, or null. */
    private static MenuItem entry(Activity screen, int row, String title) {
        // A fresh menu is built on every call, so its entries reflect the row's state at that
        // moment, such as a phone type changed between calls.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        PlaybackTest.row(screen, row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Titles are CharSequences, so contentEquals compares their text regardless of type.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** Long-presses a row and picks the entry with this title; false when the menu has none. */
    private static boolean choose(Activity screen, int row, String title) {
        MenuItem entry = entry(screen, row, title);
        // A missing entry short-circuits to false without selecting anything; otherwise the result
        // is whatever the screen's handler reports.
        return entry != null && screen.onContextItemSelected(entry);
    }

    private static AudioItem item(Activity screen, int row) {
        PlaybackTest.row(screen, row);
        // Returns the adapter's own item, so tests that change its fields change what the screen
        // later shares or sets.
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    }

    /** The file the default sound of this type points at, once it is set in the folder of external storage. */
    private File awaitSound(String folder, int type) {
        // The expected parent folder, e.g. Environment.DIRECTORY_ALARMS under the external storage
        // root.
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        // A one-slot array lets the lambda record the last file it resolved, which is returned
        // after the wait.
        File[] file = new File[1];
        assertTrue(Host.await(() -> {
            // Tests clear the default first, so null means the screen has not set it yet.
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            if (set == null) {
                return false;
            }
            // Resolves the default's content Uri to a file path through its DATA column; the
            // cursor is closed after each poll.
            try (Cursor row = app.getContentResolver().query(set, new String[]{MediaStore.MediaColumns.DATA},
                    null, null, null)) {
                file[0] = row != null && row.moveToFirst() ? new File(row.getString(0)) : null;
            }
            // Passes only once the default points into the expected folder and that file exceeds
            // 44 bytes.
            return file[0] != null && dir.equals(file[0].getParentFile()) && file[0].length() > 44;
        }, 5000));
        return file[0];
    }

    /**
     * Clicks a button of the newest dialog; Host.advance(0) lets work posted by the click run
     * before the caller checks.
     */
    private static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Host.advance(0);
    }

    private static String shared(Activity screen) {
        // Each call consumes one started activity, so consecutive shares read consecutive intents.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void setsATrackAsEachSound() {
        // Each row holds the menu title, the target folder, the RingtoneManager type and the word
        // the toast uses.
        Object[][] sounds = {{RINGTONE, Environment.DIRECTORY_RINGTONES, RingtoneManager.TYPE_RINGTONE, "ringtone"},
                {NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, RingtoneManager.TYPE_NOTIFICATION,
                        "notification sound"},
                {ALARM, Environment.DIRECTORY_ALARMS, RingtoneManager.TYPE_ALARM, "alarm sound"}};
        for (Class<? extends Activity> cls : Arrays.asList(Audio374825.class, Audio374960.class)) {
            Activity screen = PlaybackTest.launch(cls, null);
            // Audio374960's row 2 is a remote file, read from its URL
            for (int row : cls == Audio374960.class ? new int[]{0, 2} : new int[]{0}) {
                AudioItem item = item(screen, row);
                for (Object[] sound : sounds) {
                    // Clearing the default keeps a value left by the previous row or screen from
                    // satisfying awaitSound.
                    RingtoneManager.setActualDefaultRingtoneUri(app, (Integer) sound[2], null);
                    assertTrue(choose(screen, row, (String) sound[0]));
                    File file = awaitSound((String) sound[1], (Integer) sound[2]);
                    // The saved file keeps the track's base name; a track ending in baa_baa.wav
                    // must give a file whose name starts with baa_baa.
                    assertTrue(file.getName().startsWith(new File(item.uri).getName().replace(".wav", "")));
                    // E.g. for the alarm entry the toast must read "<title> is now the alarm
                    // sound.".
                    assertTrue(Host.await(() -> (item.title + " is now the " + sound[3] + ".")
                            .equals(ShadowToast.getTextOfLatestToast()), 2000));
                }
            }
        }
    }

    @Test
    public void writeSettingsPermissionGoesThroughTheSystemScreen() {
        // With write settings refused, the entry opens a dialog instead of setting the sound.
        canWriteSettings(false);
        Activity screen = PlaybackTest.launch(Audio374825.class, null);
        assertTrue(choose(screen, 1, ALARM));
        // Accepting the dialog opens the system write-settings screen for this package and waits
        // for its result.
        click(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", asked.intent.getAction());
        assertEquals("package:com.jalrora.nurseryrhymes", asked.intent.getDataString());
        // Access is allowed before the result arrives, so the pending alarm goes ahead when the
        // screen gets it back.
        canWriteSettings(true);
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, null);
        // Row 1 of Audio374825 is the baa_baa track.
        assertTrue(awaitSound(Environment.DIRECTORY_ALARMS, RingtoneManager.TYPE_ALARM).getName().startsWith("baa_baa"));
        // Declining the dialog, or coming back without the permission, drops the request.
        canWriteSettings(false);
        assertTrue(choose(screen, 2, RINGTONE));
        click(DialogInterface.BUTTON_NEGATIVE);
        // Declining starts no system screen.
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        assertTrue(choose(screen, 2, RINGTONE));
        click(DialogInterface.BUTTON_POSITIVE);
        // A cancelled result while access is still refused must leave the ringtone unset.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // Settling drains pending work first, so the null below means nothing was set rather than
        // not yet set.
        Host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void storagePermissionIsAskedFirst() {
        // Denied storage makes the notification entry request the permission instead of copying.
        shadowOf(app).denyPermissions(STORAGE);
        Activity screen = PlaybackTest.launch(Audio374960.class, null);
        assertTrue(choose(screen, 1, NOTIFICATION));
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Only the storage permission is requested.
        assertEquals(Arrays.asList(STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(STORAGE);
        // Granting and then delivering the result resumes the pending notification.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(awaitSound(Environment.DIRECTORY_NOTIFICATIONS, RingtoneManager.TYPE_NOTIFICATION).getName()
                .startsWith("jack_jill"));
        // With a rationale due, the dialog asks first; a refused request sets nothing.
        shadowOf(app).denyPermissions(STORAGE);
        // With a rationale due, the screen shows a dialog, and its positive button leads to the
        // permission request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        assertTrue(choose(screen, 0, RINGTONE));
        click(DialogInterface.BUTTON_POSITIVE);
        request = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Drained before checking, so the denied request is shown to set nothing rather than
        // merely not yet.
        Host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void screensRefuseWhatCannotBeSet() {
        for (Class<? extends Activity> cls : Arrays.asList(Audio374825.class, Audio374960.class)) {
            // A GSM phone type lets the ringtone entry be offered.
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                    .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            Activity screen = PlaybackTest.launch(cls, null);
            // Row 3 is the live stream; the entry is still offered but refused with a toast.
            assertTrue(choose(screen, 3, RINGTONE));
            assertEquals("A live stream can't be set as the ringtone.", ShadowToast.getTextOfLatestToast());
            // Kept while phone service exists, because once the type becomes NONE the rebuilt menu
            // no longer offers the entry.
            MenuItem ringtone = entry(screen, 0, RINGTONE);
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                    .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            assertFalse(choose(screen, 0, RINGTONE));
            // Selecting the kept entry reaches the screen's own phone check, which refuses with a
            // toast.
            screen.onContextItemSelected(ringtone);
            assertEquals("This device has no phone service for a ringtone.", ShadowToast.getTextOfLatestToast());
            // Removed storage makes the notification entry refuse with a toast instead of copying.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            assertTrue(choose(screen, 0, NOTIFICATION));
            assertEquals("No external storage to save the notification sound.", ShadowToast.getTextOfLatestToast());
        }
        // After draining, neither refused request may have changed a default.
        Host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void shareFromARowSendsTheTrack() {
        Activity first = PlaybackTest.launch(Audio374825.class, null);
        assertTrue(choose(first, 0, SHARE));
        assertEquals("Listening to Twinkle Twinkle Little Star", shared(first));
        Activity second = PlaybackTest.launch(Audio374960.class, null);
        assertTrue(choose(second, 2, SHARE));
        // Only the remote row's share text ends with its web URL.
        assertEquals("Listening to Row Row Row Your Boat http://localhost:8765/audio/row_boat.wav", shared(second));
    }

    @Test
    public void shareFromTheMenuSendsWhatPlays() {
        // One AudioService serves both screens; the loop checks each screen's menu against its
        // playback state.
        AudioService service = Host.service(AudioService.class);
        for (Class<? extends Activity> cls : Arrays.asList(Audio374825.class, Audio374960.class)) {
            Activity screen = PlaybackTest.launch(cls, null);
            // With nothing played yet, the menu shares the generic app text.
            shadowOf(screen).clickMenuItem(R.id.share);
            assertEquals("Listening to Nursery Rhymes", shared(screen));
            // Row 3 is the stream; while it plays, the menu shares its name and URL.
            PlaybackTest.row(screen, 3).performClick();
            assertTrue(Host.await(service::isPlaying, 3000));
            shadowOf(screen).clickMenuItem(R.id.share);
            assertEquals("Listening to Nursery Rhymes Radio http://localhost:8765/stream", shared(screen));
            AudioItem item = item(screen, 0);
            // An artist is set before playing; while the track plays the share text is the title
            // alone, and after stopping the same item is shared with the artist in brackets.
            item.artist = "Ann";
            PlaybackTest.row(screen, 0).performClick();
            // Waits until this very item, compared by reference, is current and playing.
            assertTrue(Host.await(() -> service.isPlaying() && service.getCurrentItem() == item, 3000));
            shadowOf(screen).clickMenuItem(R.id.share);
            assertEquals("Listening to " + item.title, shared(screen));
            shadowOf(screen).clickMenuItem(R.id.stop);
            assertTrue(Host.await(service::isStopped, 3000));
            shadowOf(screen).clickMenuItem(R.id.share);
            assertEquals("Listening to " + item.title + " (Ann)", shared(screen));
        }
    }

    @Test
    public void listeningTextJoinsTheTrackDetails() {
        // Each case is artist, album, year and the expected suffix: the present values are joined
        // with ", " inside brackets, e.g. album and year only give " (Best, 2001)", and all absent
        // give nothing.
        String[][] cases = {{null, null, null, ""}, {"Ann", null, null, " (Ann)"}, {"Ann", "Best", "2001", " (Ann, Best, 2001)"},
                {"Ann", null, "2001", " (Ann, 2001)"}, {null, "Best", "2001", " (Best, 2001)"},
                {null, "Best", null, " (Best)"}, {null, null, "2001", " (2001)"}};
        for (Class<? extends Activity> cls : Arrays.asList(Audio374825.class, Audio374960.class)) {
            Activity screen = PlaybackTest.launch(cls, null);
            for (int row : new int[]{0, 3}) {
                AudioItem item = item(screen, row);
                String title = item.title;
                // Only rows with a web Uri end with a space and their URL.
                String web = item.hasWebUri() ? " " + item.uri : "";
                for (String[] c : cases) {
                    item.artist = c[0];
                    item.album = c[1];
                    item.year = c[2];
                    assertTrue(choose(screen, row, SHARE));
                    assertEquals("Listening to " + title + c[3] + web, shared(screen));
                }
                // With no title the text is the Uri alone; the year left set by the last case is
                // not appended.
                item.title = null;
                assertTrue(choose(screen, row, SHARE));
                assertEquals("Listening to " + item.uri, shared(screen));
                // Restores the title for the next row or screen.
                item.title = title;
            }
        }
    }

    @Test
    public void unknownSoundTypeIsRefused() throws Exception {
        // The two screens name the same lookup differently; each pair is the screen class and the
        // private method's name.
        for (Object[] screen : new Object[][]{{Audio374825.class, "getSoundTypeName"},
                {Audio374960.class, "getRingtoneTypeName"}}) {
            Method name = ((Class<?>) screen[0]).getDeclaredMethod((String) screen[1], int.class);
            name.setAccessible(true);
            Activity activity = PlaybackTest.launch(((Class<?>) screen[0]).asSubclass(Activity.class), null);
            assertEquals("alarm sound", name.invoke(activity, RingtoneManager.TYPE_ALARM));
            try {
                // 3 matches none of TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, so it must be
                // rejected.
                name.invoke(activity, 3);
                fail("type 3 accepted");
            } catch (InvocationTargetException e) {
                // Reflection wraps what the method throws, so the rejection is checked on the
                // cause.
                assertTrue(e.getCause() instanceof IllegalArgumentException);
            }
        }
    }
}
