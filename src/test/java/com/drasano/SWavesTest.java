/*
 * Runs SWaves against a real HTTP listener on loopback and checks both what reaches the endpoints
 * and what the SDK classes log. setUp starts a server that decodes each request's query into a
 * map, adds the host and path under "endpoint", and appends it to a list shared with the test
 * thread. Tests call the API, then poll that list with received or await until the expected
 * requests arrive. Signatures are recomputed with sign and hex, not through Utils, so a change to
 * the signing scheme fails here. SDK calls are checked through the lines they log, via
 * assertLogged.
 */
package com.drasano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.OpenUDID.OpenUDID_manager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

/**
 * SWaves as a game's Activity calls it. The endpoints' host names resolve to loopback (see hosts),
 * and an HTC on 2.3.3 sends over http, so a listener on port 80 receives every request.
 */
@RunWith(RobolectricTestRunner.class)
public class SWavesTest {
    /**
     * Passed to initializeAPI and also used to recompute every signature, so both uses must stay
     * the same value.
     */
    static final String SECRET = "secret";
    /**
     * Host plus path, exactly as setUp records them under "endpoint": "mobile.publisher.example" +
     * "/trk/ep.php".
     */
    static final String ACCESS = "mobile.publisher.example/trk/ep.php";
    static final String EVENT = "evt-trk.publisher.example/mobile/ep.php";

    /**
     * The server thread appends while the test thread iterates in received; copy-on-write
     * iteration reads a snapshot and never throws ConcurrentModificationException.
     */
    private final List<Map<String, String>> requests = new CopyOnWriteArrayList<Map<String, String>>();
    private HttpServer server;
    private Activity game;
    private String appid;

    @Before
    public void setUp() throws Exception {
        // Backlog 0 lets the system pick its default queue length.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/", exchange -> {
            Map<String, String> request = new HashMap<String, String>();
            // The raw query is split before decoding, so an encoded '&' or '=' inside a value
            // cannot split a pair; the limit of 2 keeps any later '=' in the value.
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                // "Dragon+%28100%25%29" decodes back to "Dragon (100%)", so tests compare values
                // as the game passed them.
                request.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
            // On port 80 the Host header carries no port, so this matches ACCESS and EVENT
            // exactly.
            request.put("endpoint", exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath());
            requests.add(request);
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        ShadowBuild.setManufacturer("HTC");
        ShadowBuild.setVersionRelease("2.3.3");
        // Drops the singleton so sharedAPI() builds a new instance, and no state from an earlier
        // test's initialize carries over.
        SWaves.sharedAPI = null;
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Gives the "A-a1b2c3" gudid and "a1b2c3" udid that assertSigned and the unique-ID test
        // expect.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // A fresh appid per test lets received ignore requests that background tasks from earlier
        // tests still send to the same port.
        appid = "game" + System.nanoTime();
    }

    @After
    public void tearDown() {
        // Stopping with no delay frees port 80 for the next test's setUp.
        server.stop(0);
    }

    private SWaves initialize() {
        SWaves.sharedAPI().initializeAPI(game, appid, SECRET);
        return SWaves.sharedAPI();
    }

    /** This test's requests to the endpoint that match, waiting up to millis for count of them. */
    private List<Map<String, String>> received(String endpoint, Predicate<Map<String, String>> match, int count,
            long millis) throws InterruptedException {
        // Returns whatever matched when the loop ends, which may be fewer than count on timeout;
        // callers asserting an exact size rely on that.
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        // Stops as soon as count matches are seen, or at the deadline. With count 2 and 100 ms, as
        // in secondInitializeWithinTheHourSendsNoAccessReport, a single report waits out the whole
        // 100 ms and returns a size of 1.
        for (long end = System.currentTimeMillis() + millis; found.size() < count && System.currentTimeMillis() < end; ) {
            // Sleeps before each pass, so even a request that has already arrived costs 20 ms.
            Thread.sleep(20);
            // Rebuilt from the whole list on each pass, so a request is never counted twice.
            found.clear();
            for (Map<String, String> r : requests) {
                // Reports carry the app id as "appid", while events carry it as "_a"; either one
                // counts.
                if (r.get("endpoint").equals(endpoint) && (appid.equals(r.get("appid")) || appid.equals(r.get("_a")))
                        && match.test(r)) {
                    found.add(r);
                }
            }
        }
        return found;
    }

    private Map<String, String> await(String endpoint, String key, String value) throws InterruptedException {
        List<Map<String, String>> found = received(endpoint, r -> value.equals(r.get(key)), 1, 10000);
        // The message lists every request received, to show what came instead.
        assertTrue(endpoint + " " + key + "=" + value + " not received in " + requests, found.size() > 0);
        return found.get(0);
    }

    /** Checks an internal event against the scheme: sha1(md5(secret appid gudid name ts secret)). */
    private Map<String, String> awaitEvent(String name) throws Exception {
        // Events carry their name in "_v".
        Map<String, String> event = await(EVENT, "_v", name);
        assertEquals(SWaves.sharedAPI().getUniqueID(), event.get("_u"));
        // The name is signed in its URL-encoded form, so "Boss Beaten" enters the signature as
        // "Boss+Beaten", even though the listener decodes it back to a space.
        assertEquals(sign(SECRET, appid, event.get("_u"), URLEncoder.encode(name, "UTF-8"), event.get("_ts"), SECRET),
                event.get("_s"));
        return event;
    }

    /** Checks a signed report: appid gudid udid mac oudid t, then the fields given, between the secrets. */
    private void assertSigned(Map<String, String> r, String... fields) throws Exception {
        // Built as "A-" followed by the ANDROID_ID that setUp sets.
        assertEquals("A-a1b2c3", r.get("gudid"));
        assertEquals("a1b2c3", r.get("udid"));
        assertEquals(OpenUDID_manager.getOpenUDID(), r.get("oudid"));
        // t and ver are fixed for these reports; t also enters the signature as the literal "3".
        assertEquals("3", r.get("t"));
        assertEquals("2", r.get("ver"));
        // The mac value is not checked, but it is signed as whatever was sent. The fields follow
        // t, in the order each report uses: ts then "1.0" for access, but item, val, ts for
        // revenue.
        String text = SECRET + appid + r.get("gudid") + r.get("udid") + r.get("mac") + r.get("oudid") + "3"
                + String.join("", fields) + SECRET;
        assertEquals(sign(text), r.get("sig"));
    }

    static String sign(String... parts) throws Exception {
        // MD5 first, then SHA-1 over MD5's lower-case hex string, as Utils.generateSignature does.
        return hex("SHA-1", hex("MD5", String.join("", parts)));
    }

    static String hex(String algorithm, String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"))) {
            // Formatter adds 256 to a negative byte in hex, so (byte) -1 gives "ff", matching
            // Utils' b & 0xff.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static void assertLogged(String tag, String message) {
        // The message must equal a logged line exactly, not just contain it.
        assertTrue(tag + ": " + message, ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(message)));
    }

    @Test
    public void initializeReportsAccessAndStartsTheServices() throws Exception {
        initialize();

        Map<String, String> access = await(ACCESS, "appid", appid);
        assertEquals("1.0", access.get("v"));
        // For the access report, ts comes before the version among the signed fields.
        assertSigned(access, access.get("ts"), "1.0");
        // The Activated event sent by initialize carries the SDK version.
        assertEquals("1.6.2", awaitEvent("Activated").get("SDK Version"));
        // These values come from the config found for the game's package;
        // gameWithoutConfigLogsItAndStartsNoService shows that no service starts without it.
        assertLogged("FlurryAgent", "onStartSession YOUR_FLURRY_KEY");
        assertLogged("FlurryAgent", "logEvent Activated");
        assertLogged("TapjoyConnect", "requestTapjoyConnect YOUR_TAPJOY_APPID");
        assertLogged("AdColony", "configure 1.0 YOUR_ADCOLONY_KEY YOUR_ADCOLONY_ZONE");
    }

    @Test
    public void secondInitializeWithinTheHourSendsNoAccessReport() throws Exception {
        initialize();
        initialize();

        // Both calls send Activated, so waiting for two proves the second initialize ran.
        assertEquals(2, received(EVENT, r -> "Activated".equals(r.get("_v")), 2, 10000).size());
        // Asks for 2 but accepts only 1, so a second access report within the 100 ms window fails
        // the test.
        assertEquals(1, received(ACCESS, r -> true, 2, 100).size());
    }

    @Test
    public void gameWithoutConfigLogsItAndStartsNoService() {
        // Only the package name changes, so the config lookup by package finds nothing.
        Context withoutConfig = new ContextWrapper(game) {
            @Override
            public String getPackageName() {
                return "com.game.without.config";
            }
        };
        SWaves.sharedAPI().initializeAPI(withoutConfig, appid, SECRET);

        assertLogged("SWaves API", "Config file MISSING!");
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("TapjoyConnect").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("AdColony").isEmpty());
    }

    @Test
    public void sessionFollowsTheActivity() {
        SWaves api = initialize();
        // Clears the session start logged by initialize, so the next check can only pass on what
        // onResume logs.
        ShadowLog.clear();

        api.onResume();
        assertLogged("FlurryAgent", "onStartSession YOUR_FLURRY_KEY");
        api.onPause();
        assertLogged("FlurryAgent", "onEndSession");
    }

    @Test
    public void customEventReachesFlurryAndTheEndpoint() throws Exception {
        HashMap<String, String> params = new HashMap<String, String>();
        // The space, parentheses and percent sign must survive query quoting and decoding.
        params.put("Boss", "Dragon (100%)");
        initialize().recordEvent("Boss Beaten", params);

        assertLogged("FlurryAgent", "logEvent Boss Beaten {Boss=Dragon (100%)}");
        assertEquals("Dragon (100%)", awaitEvent("Boss Beaten").get("Boss"));
    }

    @Test
    public void eventWithoutNameSendsNothing() throws Exception {
        SWaves api = initialize();
        api.recordEvent("", null);
        api.recordEvent(null, null);
        // A real event gives the test something to wait for before counting; everything sent
        // before it should have arrived by then.
        api.trackGameEnd();

        awaitEvent("End Game");
        assertEquals(2, ShadowLog.getLogsForTag("SWaves API").stream()
                .filter(l -> l.msg.equals("Event name cannot be null")).count());
        // Exactly 2: Activated and End Game. Any request for the unnamed events would make it 3.
        assertEquals(2, received(EVENT, r -> true, 3, 100).size());
    }

    @Test
    public void gameEventsReachFlurryAndTheEndpoint() throws Exception {
        SWaves api = initialize();
        HashMap<String, String> item = new HashMap<String, String>();
        item.put("Price", "3");
        api.trackGameStart();
        api.trackGameEnd();
        api.trackGameContinue();
        api.trackShopVisit();
        api.trackPurchaseFailure();
        api.trackGameLevel("7");
        // The float reaches the endpoint as "12.5".
        api.trackCoinBalance(12.5f);
        api.trackGameFeed("Twitter");
        api.trackMoreGamePage();
        api.trackInGameItemPurchase("sword", item);

        for (String name : new String[] {"Start Game", "End Game", "Continue Game", "Visited Purchase",
                "Purchase Failure", "Visited More Games"}) {
            awaitEvent(name);
        }
        assertEquals("7", awaitEvent("Game Level").get("Level"));
        assertEquals("12.5", awaitEvent("Coin Balance").get("Balance Value"));
        assertEquals("Twitter", awaitEvent("Posted Social Feeds").get("From Social Network"));
        Map<String, String> purchase = awaitEvent("In Game Item Purchase");
        assertEquals("sword", purchase.get("Item ID"));
        assertEquals("3", purchase.get("Price"));
        // The purchase line is built from item's toString, because the logger prints its map by
        // string concatenation.
        for (String logged : new String[] {"Start Game", "End Game", "Continue Game", "Visited Purchase",
                "Purchase Failure", "Visited More Games", "Game Level {Level=7}", "Coin Balance {Balance Value=12.5}",
                "Posted Social Feeds {From Social Network=Twitter}", "In Game Item Purchase " + item}) {
            assertLogged("FlurryAgent", "logEvent " + logged);
        }
    }

    @Test
    public void purchaseSendsSignedRevenueThenPurchased() throws Exception {
        // The int value 1 is reported as "1.0".
        initialize().trackShopPurchase("gems", 1);

        Map<String, String> revenue = await("mobile.publisher.example/trk/rev.php", "appid", appid);
        assertEquals("gems", revenue.get("item"));
        assertEquals("1.0", revenue.get("val"));
        // Here ts is signed last, after item and value.
        assertSigned(revenue, "gems", "1.0", revenue.get("ts"));
        assertEquals("1.0", awaitEvent("Purchased").get("Item Value"));
    }

    @Test
    public void tutorialSendsSignedStepThenTutorialCompletion() throws Exception {
        // kSWTutorialCompleted is sent as "c", both in the report and in the event.
        initialize().trackTutorialCompletion(SWaves.kSWTutorialCompleted);

        Map<String, String> tutorial = await("mobile.publisher.example/trk/tc.php", "appid", appid);
        assertEquals("c", tutorial.get("tc"));
        assertSigned(tutorial, "c", tutorial.get("ts"));
        assertEquals("c", awaitEvent("Tutorial Completion").get("Step"));
    }

    @Test
    public void completedActionReachesTapjoy() {
        initialize().completedAction("level_up");

        // "for YOUR_TAPJOY_APPID" shows the action went to the connection created during
        // initialize.
        assertLogged("TapjoyConnect", "actionComplete level_up for YOUR_TAPJOY_APPID");
    }

    @Test
    public void videoAdTellsTheListenerItFinished() {
        SWaves api = initialize();
        // An array, because a lambda can only change state through an effectively final reference.
        final boolean[] finished = {false};
        api.displayVideoAds();
        // The first call passes no listener; the video ad accepts null. The listener is called
        // before show returns, so finished is already true below.
        api.displayVideoAds(() -> finished[0] = true);

        assertEquals(2, ShadowLog.getLogsForTag("AdColony").stream().filter(l -> l.msg.equals("show video ad")).count());
        assertTrue(finished[0]);
    }

    @Test
    public void uniqueIdFallsBackFromAndroidIdToDeviceToMacToInstallation() {
        SWaves api = initialize();
        assertEquals("A-a1b2c3", api.getUniqueID());

        // This particular ANDROID_ID is passed over, so the ID falls back to the telephony device
        // ID.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("dev42");
        assertEquals("D-dev42", api.getUniqueID());

        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
        // WifiInfo has no public constructor, so Robolectric creates the instance.
        WifiInfo wifi = Shadow.newInstanceOf(WifiInfo.class);
        shadowOf(wifi).setMacAddress("02:11:22:33:44:55");
        shadowOf((WifiManager) game.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        assertEquals("M-02:11:22:33:44:55", api.getUniqueID());

        shadowOf(wifi).setMacAddress(null);
        String installation = api.getUniqueID();
        // The "I-" prefix is followed by a 36-character UUID.
        assertTrue(installation, installation.matches("I-[0-9a-f-]{36}"));
        // Stays the same on a second call because Installation reads the file back instead of
        // making a new ID.
        assertEquals(installation, api.getUniqueID());
    }
}
