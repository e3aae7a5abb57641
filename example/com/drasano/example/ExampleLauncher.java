package com.drasano.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import com.drasano.XSellPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Does Android's part for the example on Robolectric: starts ExampleGame, taps its cross-sell
 * button, starts the XSellPage that the button asked for, and pauses the game. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    @Test
    public void run() {
        ActivityController<ExampleGame> game = Robolectric.buildActivity(ExampleGame.class).setup();

        game.get().xsellButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        game.get().xsellButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();

        Intent page = shadowOf(game.get()).getNextStartedActivity();
        Robolectric.buildActivity(XSellPage.class, page).setup();
        game.pause();
    }
}
