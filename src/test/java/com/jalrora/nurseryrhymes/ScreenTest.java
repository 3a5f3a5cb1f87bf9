/*
 * Launches each of the two screens and checks what every started screen shows: the toolbar title,
 * the controls bar, the tint of each control, the zeroed times and empty track title, then the
 * options menu's checkable modes, its actions, and a refresh entry shown only by Audio374960.
 * launch wraps Host.launch, assertTint compares each icon's color filter with an SRC_IN filter of
 * the expected color, and startedAction drains the application's queue of started services looking
 * for one action. Host.setUp runs before each test and Host.closeScreens after it.
 */
package com.jalrora.nurseryrhymes;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens' common base: what a started screen shows in its toolbar, controls bar and options menu. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /** The toolbar theme (ThemeOverlay.AppCompat.Dark.ActionBar): primary and secondary text colors. */
    private static final int PRIMARY = 0xFFFFFFFF;
    /**
     * The secondary color is the primary white at reduced alpha, used for the mode indicators.
     */
    private static final int SECONDARY = 0xB3FFFFFF;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /** Screens left open would go on hearing the broadcasts of later tests. */
    @After
    public void tearDown() {
        Host.closeScreens();
    }

    @Test
    public void screenOpensWithTitleAndThemedControls() {
        // Screens and their title strings are paired by index.
        Class<?>[] classes = {Audio374825.class, Audio374960.class};
        int[] titles = {R.string.Audio374825_activity_title, R.string.Audio374960_activity_title};
        for (int i = 0; i < classes.length; i++) {
            Activity a = launch(classes[i].asSubclass(Activity.class));
            assertEquals(a.getString(titles[i]), ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
            assertTrue(a.findViewById(R.id.music_controls) instanceof LinearLayout);
            for (int id : new int[]{R.id.play, R.id.prev, R.id.next}) {
                // The playback buttons carry the primary color, while the shuffle and repeat
                // indicators below carry the secondary one.
                assertTint(PRIMARY, a, id);
            }
            assertTint(SECONDARY, a, R.id.indicator_shuffle);
            assertTint(SECONDARY, a, R.id.indicator_repeat);
            // With no track loaded, both times read zero and the title shows the no_track string.
            assertEquals("0:00", text(a, R.id.time_current));
            assertEquals("0:00", text(a, R.id.time_total));
            assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
        }
    }

    @Test
    public void optionsMenuShowsModesAndActions() {
        Activity a = launch(Audio374825.class);
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.share).isVisible());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.stop).isVisible());
        // Audio374825 has no refresh entry, so findItem returns null.
        assertEquals(null, menu.findItem(R.id.refresh));

        menu.performIdentifierAction(R.id.repeat_mode_all, 0);
        menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
        // The menu is rebuilt and fetched again, because only the rebuilt menu reflects the chosen
        // modes as checked.
        a.invalidateOptionsMenu();
        Host.settle();
        menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

        menu.performIdentifierAction(R.id.goto_current_track, 0);
        // With nothing playing, jumping to the current track only shows a toast.
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        menu.performIdentifierAction(R.id.stop, 0);
        // Stopping is sent to the service as a started intent with this action.
        assertTrue(startedAction("com.jalrora.nurseryrhymes.audio.action.STOP"));

        Activity expandable = launch(Audio374960.class);
        assertTrue(((Toolbar) expandable.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isVisible());
    }

    private Activity launch(Class<? extends Activity> screen) {
        return Host.launch(screen, null).get();
    }

    private static void assertTint(int color, Activity a, int id) {
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN),
                ((ImageView) a.findViewById(id)).getColorFilter());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Whether a service was started with this action since the last delivery. */
    private static boolean startedAction(String action) {
        Intent intent;
        // Each fetch consumes one started service, so a false result leaves the queue empty, and a
        // later call sees only newer starts.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
