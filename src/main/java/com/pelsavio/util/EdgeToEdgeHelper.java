/*
 * Lets window content draw behind the system bars, then uses inset listeners to pad a view back by
 * the bar sizes. enableEdgeToEdge pads all four sides and consumes the insets. applyCustomInsets
 * pads only the chosen sides, keeps the view's current padding on the others, and passes the
 * insets on. Setting a listener on a view replaces any earlier one.
 */
package com.pelsavio.util;

import android.view.View;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * A helper to do edge-to-edge things.
 */
public class EdgeToEdgeHelper {
    public static void enableEdgeToEdge(Window window, View mainView) {
        if (window == null || mainView == null) {
            return;
        }

        WindowCompat.setDecorFitsSystemWindows(window, false);
        ViewCompat.setOnApplyWindowInsetsListener(mainView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            // Returning CONSUMED keeps the insets from reaching descendant views.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    public static void enableEdgeToEdgeWithoutPadding(Window window) {
        if (window == null) {
            return;
        }

        WindowCompat.setDecorFitsSystemWindows(window, false);
    }

    public static void applyCustomInsets(View mainView, boolean applyLeft, boolean applyTop,
            boolean applyRight, boolean applyBottom) {
        if (mainView == null) {
            return;
        }

        // Unselected sides keep whatever padding the view has when insets arrive; for example,
        // applyTop alone with a 24px status bar sets only the top padding to 24.
        ViewCompat.setOnApplyWindowInsetsListener(mainView, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Apply padding only to specified sides
            v.setPadding(
                applyLeft ? systemBars.left : v.getPaddingLeft(),
                applyTop ? systemBars.top : v.getPaddingTop(),
                applyRight ? systemBars.right : v.getPaddingRight(),
                applyBottom ? systemBars.bottom : v.getPaddingBottom()
            );
            return insets;
        });
    }
}
