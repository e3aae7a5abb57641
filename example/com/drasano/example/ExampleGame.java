package com.drasano.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.drasano.SWaves;
import com.drasano.XSellButton;

/**
 * A game's Activity as it embeds SWaves: initialize on create, forward resume and pause, track
 * the game's own events, and place the cross-sell button.
 */
public class ExampleGame extends Activity {
    XSellButton xsellButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SWaves.sharedAPI().initializeAPI(this, "12", "example-secret");

        FrameLayout layout = new FrameLayout(this);
        xsellButton = new XSellButton(this, SWaves.kSWXSellButtonPositionBottomRight);
        layout.addView(xsellButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
        setContentView(layout);

        SWaves.sharedAPI().trackGameStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        SWaves.sharedAPI().onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        SWaves.sharedAPI().onPause();
    }
}
