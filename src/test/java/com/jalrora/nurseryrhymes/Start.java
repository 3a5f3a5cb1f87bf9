/*
 * Starts each activity that the manifest marks with both the MAIN action and the LAUNCHER
 * category, using Host.launch after a single Host.setUp, and prints its title, the text of every
 * row of its recycler and the text of its music controls. launcherScreens reads the manifest file
 * to find the class names, and texts flattens a view subtree into one line, so the printout holds
 * only what is visible. Nothing is asserted, but a screen without a R.id.recycler view stops the
 * run with a NullPointerException at measure.
 */
package com.jalrora.nurseryrhymes;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The app's start in its host: every launcher screen of the manifest is started as the launcher starts it, and what
 * it shows is printed. Run it with: mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host.setUp();
        for (String name : launcherScreens()) {
            // A listed class that is not an Activity fails here with a ClassCastException from
            // asSubclass.
            Class<? extends Activity> screen = Class.forName(name).asSubclass(Activity.class);
            Activity activity = Host.launch(screen, null).get();
            Host.settle();
            System.out.println("== " + name);
            Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
            // The toolbar's title is preferred; a screen without R.id.toolbar prints the activity
            // title instead.
            System.out.println("title: " + (toolbar != null ? toolbar.getTitle() : activity.getTitle()));
            ViewGroup rows = (ViewGroup) activity.findViewById(R.id.recycler);
            // RecyclerView adds its row views only during layout, so this fixed 480 by 1600 pixel
            // pass gives every screen the same rows to print.
            rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
            rows.layout(0, 0, 480, 1600);
            for (int i = 0; i < rows.getChildCount(); i++) {
                System.out.println("row " + i + ": " + texts(rows.getChildAt(i)));
            }
            System.out.println("controls: " + texts(activity.findViewById(R.id.music_controls)));
        }
    }

    /** The activities that the manifest starts from the launcher. */
    static List<String> launcherScreens() throws Exception {
        // The path is relative, so the test must run with the module root as its working
        // directory.
        Element manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getDocumentElement();
        List<String> screens = new ArrayList<>();
        NodeList activities = manifest.getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            Element activity = (Element) activities.item(i);
            boolean main = false;
            boolean launcher = false;
            // Every descendant element is scanned, so MAIN and LAUNCHER still count when they sit
            // in different intent filters of the activity; getAttribute gives an empty string
            // where android:name is absent.
            NodeList names = activity.getElementsByTagName("*");
            for (int j = 0; j < names.getLength(); j++) {
                String value = ((Element) names.item(j)).getAttribute("android:name");
                main |= value.equals("android.intent.action.MAIN");
                launcher |= value.equals("android.intent.category.LAUNCHER");
            }
            if (main && launcher) {
                String name = activity.getAttribute("android:name");
                // A leading dot is resolved against the manifest's package attribute, so .Main in
                // package a.b becomes a.b.Main; other names are kept as written.
                screens.add(name.startsWith(".") ? manifest.getAttribute("package") + name : name);
            }
        }
        return screens;
    }

    /** The texts a view shows, with its buttons' descriptions, in layout order. */
    static String texts(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Buttons are TextViews too, so they print their text and their content description is
        // skipped.
        if (view instanceof TextView) {
            return "[" + ((TextView) view).getText() + "]";
        }
        StringBuilder out = new StringBuilder();
        if (view.getContentDescription() != null) {
            out.append("(").append(view.getContentDescription()).append(")");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(texts(group.getChildAt(i)));
            }
        }
        return out.toString();
    }
}
