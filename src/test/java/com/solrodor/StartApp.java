/*
 * Runs the app launch as one test and prints the result. MainActivity is set up, and its first
 * started intent is used to build the next activity. The printout gives the backend address, the
 * screen class and title, the status bar colour when there is a support action bar, and every
 * visible text view.
 */
package com.solrodor;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrodor.walkingchallenge.app.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: Robolectric starts MyApp and the launcher activity against the backend stand-in on
 * loopback, follows the launch routing and prints the screen that it reaches.
 */
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric records started activities instead of launching them; this takes the first
        // one that MainActivity asked for.
        Intent next = shadowOf(main).getNextStartedActivity();
        Class<? extends Activity> screenClass =
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(screenClass, next).setup().visible().get();
        // Idling the main looper lets queued work run before printing.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Backend stand-in: " + backend.url());
        System.out.println("Screen reached: " + screenClass.getSimpleName() + " \"" + screen.getTitle() + "\"");
        if (screen instanceof AppCompatActivity && ((AppCompatActivity) screen).getSupportActionBar() != null) {
            System.out.println("Status bar colour: #" + Integer.toHexString(screen.getWindow().getStatusBarColor()));
        }
        print(screen.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // An invisible view hides its whole subtree, so none of that subtree is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text prints the hint in brackets. Children print at the same indent, so the
            // output is a flat list.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "(" + text.getHint() + ")";
            System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
