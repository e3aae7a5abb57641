/*
 * Checks the cross-sell button and page in a plain Activity whose SWaves is initialized with app
 * id "12". Which image the button shows is read back by drawing it into a 100x40 bitmap and
 * sampling one pixel; native graphics mode makes the drawing produce real pixels. Touch and key
 * helpers drain the main looper, so the page start the button posts is recorded before the test
 * looks for it. Page tests build XSellPage on its own and check what its WebView loaded and what
 * its client does with links and load errors. The default Locale is saved and restored, because
 * page tests change it.
 */
package com.drasano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The cross-sell button in a game's Activity and the page it opens. The placeholder images are
 * told apart by colour: each corner's normal (01) and pressed (02) image has its own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XSellTest {
    /**
     * Full alpha, because getPixel returns ARGB and an opaque image reads back with alpha ff.
     */
    static final int TOP_LEFT = 0xff1e64c8, TOP_LEFT_PRESSED = 0xff0a285a;
    static final int TOP_RIGHT = 0xff1e8c3c, TOP_RIGHT_PRESSED = 0xff0a3c1a;
    static final int BOTTOM_LEFT = 0xff7828a0, BOTTOM_LEFT_PRESSED = 0xff3a1050;
    static final int BOTTOM_RIGHT = 0xffc85a00, BOTTOM_RIGHT_PRESSED = 0xff5a2800;

    private Activity game;
    private Locale locale;

    @Before
    public void setUp() {
        // Saved here and restored in tearDown, so the Locale.US and Locale.ROOT set in
        // pageLoadsTheCrossSellUrlWithTheLocale do not leak into other tests.
        locale = Locale.getDefault();
        // Forces a new SWaves instance, so the initialize below is the one the button and page
        // use.
        SWaves.sharedAPI = null;
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Gives the gudid "A-a1b2c3" expected in the page URL.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        SWaves.sharedAPI().initializeAPI(game, "12", "secret");
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private XSellButton place(XSellButton button) {
        // Attaches the button to the game's window; the started page is then read from the game's
        // shadow.
        game.setContentView(button);
        return button;
    }

    /** The colour the button shows, read from what it draws. */
    private static int shown(View button) {
        // 100x40 is the size the button measures to when unconstrained, as
        // measuresExactlyAtMostAndUnspecified shows.
        Bitmap bitmap = Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888);
        button.draw(new Canvas(bitmap));
        return bitmap.getPixel(2, 2);
    }

    private static void touch(View button, int action) {
        // (1,1) lies inside the button's bounds; draining the looper runs work the button posted,
        // such as starting the page.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertStartedXSellPage() {
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(XSellPage.class.getName(), started.getComponent().getClassName());
        // Clears the record so the next iteration's check can only see its own start.
        shadowOf(game).clearNextStartedActivities();
    }

    @Test
    public void pressShowsPressedImageTracksAndOpensThePage() {
        XSellButton button = place(new XSellButton(game, SWaves.kSWXSellButtonPositionBottomRight));
        assertEquals(BOTTOM_RIGHT, shown(button));

        // The pressed image and the click event come on the down event, and the page opens only on
        // the up event.
        touch(button, MotionEvent.ACTION_DOWN);
        assertEquals(BOTTOM_RIGHT_PRESSED, shown(button));
        SWavesTest.assertLogged("FlurryAgent", "logEvent XSell Button Click");

        touch(button, MotionEvent.ACTION_UP);
        assertEquals(BOTTOM_RIGHT, shown(button));
        assertStartedXSellPage();
    }

    @Test
    public void enterAndDpadCentrePressTheButton() {
        XSellButton button = place(new XSellButton(game, SWaves.kSWXSellButtonPositionTopRight));
        for (int key : new int[] {KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER}) {
            ShadowLog.clear();
            button.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            assertEquals(TOP_RIGHT_PRESSED, shown(button));
            SWavesTest.assertLogged("FlurryAgent", "logEvent XSell Button Click");

            button.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(TOP_RIGHT, shown(button));
            assertStartedXSellPage();
        }
        // other keys are left to the activity
        for (int key : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_VOLUME_UP}) {
            // false leaves keys such as BACK and volume to the activity.
            assertFalse(button.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            assertFalse(button.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key)));
        }
    }

    @Test
    public void greyWhenFocusedBlackWhenNot() {
        XSellButton button = place(new XSellButton(game, SWaves.kSWXSellButtonPositionTopLeft));
        // Black while unfocused, grey 0xff888888 while focused.
        assertEquals(0xff000000, ((ColorDrawable) button.getBackground()).getColor());

        // what the framework calls when D-pad focus moves to the button and away
        button.onFocusChanged(true, View.FOCUS_DOWN, null);
        assertEquals(0xff888888, ((ColorDrawable) button.getBackground()).getColor());
        button.onFocusChanged(false, View.FOCUS_DOWN, null);
        assertEquals(0xff000000, ((ColorDrawable) button.getBackground()).getColor());
    }

    @Test
    public void measuresExactlyAtMostAndUnspecified() {
        XSellButton button = new XSellButton(game, SWaves.kSWXSellButtonPositionTopLeft);

        button.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(60, MeasureSpec.EXACTLY));
        assertEquals(300, button.getMeasuredWidth());
        assertEquals(60, button.getMeasuredHeight());
        // AT_MOST below the 100x40 natural size clamps to the limit: 80x30.
        button.measure(MeasureSpec.makeMeasureSpec(80, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(30, MeasureSpec.AT_MOST));
        assertEquals(80, button.getMeasuredWidth());
        assertEquals(30, button.getMeasuredHeight());
        // A loose AT_MOST limit of 500 gives the natural 100x40.
        button.measure(MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST));
        assertEquals(100, button.getMeasuredWidth());
        assertEquals(40, button.getMeasuredHeight());
        // UNSPECIFIED is the spec with size 0 and mode UNSPECIFIED, so the natural size is used.
        button.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        assertEquals(100, button.getMeasuredWidth());
        assertEquals(40, button.getMeasuredHeight());
    }

    @Test
    public void eachPositionShowsItsOwnPairInCodeAndInALayout() throws Exception {
        // "middle" is not a known position and falls back to the top-left pair, as the last entry
        // of colours shows.
        String[] positions = {SWaves.kSWXSellButtonPositionTopLeft, SWaves.kSWXSellButtonPositionTopRight,
                SWaves.kSWXSellButtonPositionBottomLeft, SWaves.kSWXSellButtonPositionBottomRight, "middle"};
        int[][] colours = {{TOP_LEFT, TOP_LEFT_PRESSED}, {TOP_RIGHT, TOP_RIGHT_PRESSED},
                {BOTTOM_LEFT, BOTTOM_LEFT_PRESSED}, {BOTTOM_RIGHT, BOTTOM_RIGHT_PRESSED}, {TOP_LEFT, TOP_LEFT_PRESSED}};
        // The xsell_positions layout declares the buttons in the same order as positions, so child
        // i matches entry i.
        ViewGroup layout = (ViewGroup) LayoutInflater.from(game).inflate(
                game.getResources().getIdentifier("xsell_positions", "layout", game.getPackageName()), null);
        for (int i = 0; i < positions.length; i++) {
            // Each position is checked both when built in code and when inflated from XML; drawing
            // and touching work without attaching the view.
            for (View button : new View[] {new XSellButton(game, positions[i]), layout.getChildAt(i)}) {
                assertEquals(positions[i], colours[i][0], shown(button));
                touch(button, MotionEvent.ACTION_DOWN);
                assertEquals(positions[i], colours[i][1], shown(button));
            }
        }
    }

    private WebView openPage() {
        XSellPage page = Robolectric.buildActivity(XSellPage.class).setup().get();
        // The page gives its WebView the id 2.
        return (WebView) page.findViewById(2);
    }

    @Test
    public void pageLoadsTheCrossSellUrlWithTheLocale() {
        Locale.setDefault(Locale.US);
        // Query order is appid, gudid, t=4, then loc and ccode from the default Locale.
        assertEquals(XSellPage.XSELL_ENDPOINT + "?appid=12&gudid=A-a1b2c3&t=4&loc=en&ccode=US",
                shadowOf(openPage()).getLastLoadedUrl());

        Locale.setDefault(Locale.ROOT);
        // Locale.ROOT has an empty language and country, so loc and ccode are left out.
        assertEquals(XSellPage.XSELL_ENDPOINT + "?appid=12&gudid=A-a1b2c3&t=4", shadowOf(openPage()).getLastLoadedUrl());
    }

    @Test
    public void marketLinksOpenTheMarketOtherLinksStay() {
        WebView view = openPage();
        WebViewClient client = shadowOf(view).getWebViewClient();
        String market = "http://market.android.com/details?id=com.example.game";

        // true keeps the WebView from loading the market link; an ACTION_VIEW intent for the same
        // URI is started instead.
        assertTrue(client.shouldOverrideUrlLoading(view, market));
        Intent started = shadowOf((Activity) view.getContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(market), started.getData());
        // false lets the WebView load any other link itself.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://games.example/next"));
    }

    @Test
    public void loadErrorShowsTheLogoPage() {
        WebView view = openPage();
        String failing = shadowOf(view).getLastLoadedUrl();
        // Reports a host lookup failure for the URL the page loaded.
        shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", failing);

        ShadowWebView.LoadDataWithBaseURL page = shadowOf(view).getLastLoadDataWithBaseURL();
        // The logo page is loaded with the failing URL as its base.
        assertEquals(failing, page.baseUrl);
        // iVBORw0KGgo is the PNG signature in base64
        assertTrue(page.data, page.data.contains("<img src='data:image/jpg;base64,iVBORw0KGgo"));
    }
}
