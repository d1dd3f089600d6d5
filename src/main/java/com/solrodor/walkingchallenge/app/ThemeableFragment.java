package com.solrodor.walkingchallenge.app;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.solrodor.model.Theme;
import com.solrodor.services.ThemeService;

/**
 * The fragment counterpart of ThemeableActivity: reads the current theme on create. Subclasses
 * call themeWidget to tint individual views.
 */
public class ThemeableFragment extends Fragment {
    private Theme currentTheme;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentTheme = new ThemeService(MyApp.Companion.applicationContext()).getCurrentTheme();
    }

    public Theme getCurrentTheme() {
        return currentTheme;
    }

    // Tints a widget with the theme's secondary colors
    public void themeWidget(View w) {
        int tint = currentTheme.getSecondaryColorId();
        int reverseColor = currentTheme.getSecondaryReverseColorId();
        // CheckBox and RadioButton are subclasses of Button, so they are tested before Button.
        if (w instanceof ProgressBar) {
            ProgressBar progressBar = (ProgressBar) w;
            // SRC_IN replaces the drawable's colors with the tint while keeping its alpha shape.
            progressBar.getProgressDrawable().setColorFilter(tint, PorterDuff.Mode.SRC_IN);
            progressBar.setProgressTintList(ColorStateList.valueOf(tint));
        } else if (w instanceof TabHost) {
            // looked up rather than getTabWidget(), which Robolectric's TabHost answers with null
            TabWidget widget = w.findViewById(android.R.id.tabs);
            for (int i = 0; i < widget.getChildCount(); i++) {
                widget.getChildAt(i).getBackground().setColorFilter(tint, PorterDuff.Mode.MULTIPLY);
            }
        } else if (w instanceof CheckBox || w instanceof RadioButton) {
            ((CompoundButton) w).setButtonTintList(ColorStateList.valueOf(tint));
        } else if (w instanceof Button) {
            w.setBackgroundColor(tint);
            ((Button) w).setTextColor(reverseColor);
        } else {
            Drawable tintedDrawable = DrawableCompat.wrap(w.getBackground());
            DrawableCompat.setTint(tintedDrawable, tint);
            w.setBackground(tintedDrawable);
        }
    }
}
