/*
 * Gives each screen one start-up order: the base onCreate calls the subclass's setContentView and
 * sets up the toolbar, the subclass's own onCreate then runs, and onPostCreate finally calls
 * onToolbarSwatchReady and then onDelayedAdLoad. Subclasses change the setup by overriding small
 * hooks: whether the toolbar is used, whether a parent is reachable, the swatch colours and the
 * analytics labels. The media-button helpers hide and show whatever controls bar the layout has.
 */
package com.jalrora.nurseryrhymes;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

/**
 * Base of the app's screens. onCreate lets the screen set its layout, then makes the layout's
 * toolbar (R.id.toolbar) the action bar, with the Up arrow only when a parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Answers whether a screen has a parent screen to go up to. The parents are listed in
     * R.array.activity_000_classes; this program lists none, so the answer is false.
     */
    public static class ParentHelper {

        /**
         * The style argument is never read, so every style gets the same answer; any non-empty
         * array makes every screen reachable.
         */
        public boolean isReachable(Activity activity, String style) {
            return activity.getResources().getStringArray(R.array.activity_000_classes).length > 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screens look up their views right after super.onCreate, so the layout is set here.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without R.id.toolbar, or a subclass whose isToolbarEnabled returns false, skips
        // setSupportActionBar entirely.
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // isParentReachable is false in the base, so the Up arrow appears only where a
                // subclass overrides it.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /**
     * By now the screen's onCreate has inflated its controls. There is no swatch color, so -1
     * is passed for both colors.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Subclasses look up their inflated controls in this hook, which works only because
        // onPostCreate comes after the subclass's onCreate has built the views.
        onToolbarSwatchReady(-1, -1);
        onDelayedAdLoad();
    }

    /**
     * Sets the screen's layout; it holds the toolbar.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
    }

    /**
     * -1 means no color.
     */
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
    }

    /**
     * The screens call this after filling the menu; the base adds no items of its own.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // The inflater and addBaseItems arguments are ignored; the result is whatever the
        // framework's onCreateOptionsMenu returns for this menu.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * A later chance to load the content ad, once the screen is created.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Hides the controls bar (R.id.music_controls) while the info dialog is up. The dialog's close
     * and cancel listeners show it again.
     */
    void hideMediaButtons() {
        setMediaButtonsVisibility(View.GONE);
    }

    void showMediaButtons() {
        setMediaButtonsVisibility(View.VISIBLE);
    }

    private void setMediaButtonsVisibility(int visibility) {
        // Layouts without a controls bar give null here, and then nothing changes.
        View controls = findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setVisibility(visibility);
        }
    }

    /**
     * Reads the same resource array that ParentHelper checks, so an empty result here matches
     * isReachable returning false.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into the text "null" rather than throwing.
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        // Subclasses that do not override this report an empty type.
        return "";
    }
}
