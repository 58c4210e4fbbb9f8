package com.galridex.reader;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;

import java.util.concurrent.Callable;

/** What the store tests share: opening the store from the start and finding what a screen shows. */
public final class StoreTestSupport {

    private StoreTestSupport() {
    }

    /** Starts the app from its launcher and opens the home screen it leads to, on the Store. */
    public static HomeScreenActivity openStore() throws Exception {
        return (HomeScreenActivity) TestSupport.launch(TestSupport.startApp());
    }

    /** The first shown view under root whose text is exactly text, or null. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())
                && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view, or the nearest of its parents that listens for taps. */
    public static void tap(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * Waits until the activity shows text, then taps the view with this id in the nearest part of
     * the screen around that text (the cover of a store card, a row's More button).
     */
    public static void tapNear(Activity activity, String text, int id) throws Exception {
        View part = waitForText(activity, text);
        while (part.findViewById(id) == null) {
            part = (View) part.getParent();
        }
        part.findViewById(id).performClick();
    }

    /** Waits until the activity shows text, and returns the view that shows it. */
    public static TextView waitForText(final Activity activity, final String text) throws Exception {
        final TextView[] found = new TextView[1];
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                found[0] = findText(activity.getWindow().getDecorView(), text);
                return found[0] != null;
            }
        });
        return found[0];
    }
}
