/*
 * Base activity that colors its window and widgets from the current theme. onCreate loads the
 * theme once into currentTheme and paints the status bar, navigation bar and action bar with its
 * primary color. Subclasses then pass individual views to themeWidget, which picks a tinting
 * method by widget type and uses the secondary colors. themeWidget reads currentTheme, so it only
 * works after onCreate has run.
 */
package com.solrodor.walkingchallenge.app;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.solrodor.model.Theme;
import com.solrodor.services.ThemeService;

public class ThemeableActivity extends AppCompatActivity {
    public Theme currentTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeService ts = new ThemeService(this);
        // Held in a public field so that themeWidget and subclasses use the same theme for the
        // life of the activity.
        currentTheme = ts.getCurrentTheme();
        // Color the navigation and status bars
        int primary = currentTheme.getPrimaryColorId();
        getWindow().setNavigationBarColor(primary);
        getWindow().setStatusBarColor(primary);


        // The ActionBar
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(primary));


    }

    // Tints a widget with the theme's secondary colors
    public void themeWidget(View w) {
        // Order matters: in Android, CheckBox and RadioButton are subclasses of Button, so they
        // must be tested before Button. Otherwise they would get a solid background and a text
        // color instead of a tinted check mark.
        int tint = currentTheme.getSecondaryColorId();
        int reverseColor = currentTheme.getSecondaryReverseColorId();
        if (w instanceof ProgressBar) {
            tintProgressBar((ProgressBar) w, tint);
        } else if (w instanceof TabHost) {
            tintTabHost((TabHost) w, tint);
        } else if (w instanceof CheckBox) {
            tintCheckBox((CheckBox) w, tint, reverseColor);
        } else if (w instanceof RadioButton) {
            tintRadioButton((RadioButton) w, tint, reverseColor);
        } else if (w instanceof Button) {
            tintButton((Button) w, tint, reverseColor);
        } else {
            // Any other view has its current background wrapped and tinted, so it must already
            // have a background.
            Drawable tintedDrawable = DrawableCompat.wrap(w.getBackground());
            DrawableCompat.setTint(tintedDrawable, currentTheme.getSecondaryColorId());
            w.setBackground(tintedDrawable);
        }

    }


    /**
     * Sets both a color filter on the progress drawable and a progress tint list, so the bar is
     * colored either way.
     */
    public void tintProgressBar(ProgressBar progressBar, int tintColor) {
        progressBar.getProgressDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        progressBar.setProgressTintList(ColorStateList.valueOf(tintColor));
    }

    /**
     * MULTIPLY blends the tint with each tab's existing background instead of replacing it, and
     * every tab's background must be present.
     */
    public void tintTabHost(TabHost tabHost, int tintColor) {
        TabWidget widget = tabHost.getTabWidget();
        for (int i = 0; i < widget.getChildCount(); i++) {
            View v = widget.getChildAt(i);
            Drawable background = v.getBackground();
            background.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
        }

    }

    /**
     * Replaces the background with a flat tint and uses the reverse color for the text, so the
     * label stays readable.
     */
    public void tintButton(Button button, int tintColor, int reverseColor) {
        button.setBackgroundColor(tintColor);
        button.setTextColor(reverseColor);
    }


    /**
     * Only the check box graphic is tinted; its text and background stay as they were.
     */
    public void tintCheckBox(CheckBox checkBox, int tintColor, int reverseColor) {
        checkBox.setButtonTintList(ColorStateList.valueOf(tintColor));
    }


    /**
     * Like tintCheckBox, only the radio circle is tinted.
     */
    public void tintRadioButton(RadioButton radioButton, int tintColor, int reverseColor) {
        radioButton.setButtonTintList(ColorStateList.valueOf(tintColor));
    }
}
