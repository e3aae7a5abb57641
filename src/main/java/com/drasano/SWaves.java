/*
 * Analytics and ad helper kept as one process-wide instance. sharedAPI() creates it lazily, and
 * initializeAPI must run first because it stores the context, app id, secret and device ids that
 * every tracking call reads. initializeAPI also picks HTTPS or HTTP, sends a signed access ping,
 * reads the service keys from the raw sw_config XML, and starts Flurry, Tapjoy and AdColony. Each
 * public track method logs to Flurry and then calls internalRecordEvent, which signs the event and
 * hands a GET URL to URLConnectionTask. Purchases and tutorial steps also send a separate signed
 * request to the revenue or tutorial endpoint, and onResume and onPause forward the activity life
 * cycle to Flurry sessions.
 */
package com.drasano;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.jirbo.adcolony.AdColonyVideoListener;
import com.tapjoy.TapjoyConnect;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.OpenUDID.OpenUDID_manager;
import org.w3c.dom.Document;

public class SWaves {
    /******************
     Static Variables
     ******************/
    // Endpoints
    final static String ENDPOINT = "//mobile.publisher.example/trk/";
    final static String EVT_ENDPOINT = "//evt-trk.publisher.example/mobile/";
    /**
     * Script names appended to an endpoint; GENERAL_EP is used with both endpoints.
     */
    final static String GENERAL_EP = "ep.php";
    final static String REVENUE_EP = "rev.php";
    final static String TUTORIAL_EP = "tc.php";
    // Protocol Version
    final static String APIVERSION = "2";
    /**
     * Platform code sent as parameter t and included in every signed request.
     */
    final static int ANDROID = 3;
    final static String HTTP = "http";
    final static String HTTPS = "https";

    /********************
     Instance Variables
     ********************/
    private String appid, gUDID, UDID, MAC, secret, openUDID;
    /**
     * scheme is chosen once in initializeAPI; version is the app's versionName, or 0 when the
     * package lookup fails.
     */
    private String scheme, version;
    /**
     * Seconds of the last access ping; it starts at 0, so the first countAccess call always sends
     * one.
     */
    private long lastAccess;
    private Context context;
    /**
     * Service keys read from sw_config; they stay null when that file cannot be read.
     */
    private String flurryKey = null;
    private String tjAppid = null;
    private String tjSecret = null;
    private String adcolonyKey = null;
    private String adcolonyZone = null;

    /******************
     Public Constants
     *****************/
    public static final String kSWXSellButtonPositionTopLeft =  "topLeft";
    /**
     * The four position values are what XSellButton compares against to choose its image pair.
     */
    public static final String kSWXSellButtonPositionTopRight =  "topRight";
    public static final String kSWXSellButtonPositionBottomLeft =  "bottomLeft";
    public static final String kSWXSellButtonPositionBottomRight =  "bottomRight";
    public static final String kSWTutorialCompleted =  "c";

    /**********
     Methods
     **********/

    static SWaves sharedAPI = null;

    /**
     * Lazily creates one shared instance; synchronized so two threads making the first call cannot
     * create two. The instance has no context or ids until initializeAPI runs.
     */
    public static synchronized SWaves sharedAPI()
    {
        if (sharedAPI == null)
        {
            sharedAPI = new SWaves();
        }

        return sharedAPI;
    }

    /**
     * Must run before any tracking call, since the others read the context, ids, secret and scheme
     * set here. The context is cast to Activity for AdColony at the end, so it has to be an
     * Activity.
     */
    public void initializeAPI(Context a_context, String a_appid, String a_secret) {
        context = a_context;
        appid = a_appid;
        secret = a_secret;
        // gUDID is the prefixed id from getUniqueID and goes into every request; UDID is the raw
        // Android ID.
        gUDID = getUniqueID();
        UDID = getAndroidID();
        MAC = getMAC();
        version = getVersion();

        scheme = HTTPS;

        // sync OpenUDID
        OpenUDID_manager.sync(context);

        // Only HTC devices reporting release 2.3.3 use plain HTTP; all others keep HTTPS. The
        // choice has to be made before countAccess below, which builds its URL from scheme.
        if (Build.MANUFACTURER.equals("HTC") && Build.VERSION.RELEASE.equals("2.3.3"))
        {
            scheme = HTTP;
        }

        // Track access, if needed
        countAccess();

        //Get the service keys from the config file
        InputStream is = null;
        int resID = 0;

        //Load it into a Document to be processed.
        Document document;
        try
        {
            // The config is looked up by name as raw/sw_config in the host app's package; when it
            // is absent the id is 0 and openRawResource throws Resources.NotFoundException, which
            // the catch handles.
            resID = context.getResources().getIdentifier(context.getPackageName()+":raw/sw_config", null, null);
            is = context.getResources().openRawResource(resID);
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is, null);
            // Each key is the text of the first element with that tag; an absent or empty tag
            // makes the chain throw, so all five tags are required.
            flurryKey = document.getElementsByTagName("flurry_key").item(0).getFirstChild().getNodeValue();
            tjAppid = document.getElementsByTagName("tapjoy_appid").item(0).getFirstChild().getNodeValue();
            tjSecret = document.getElementsByTagName("tapjoy_secret").item(0).getFirstChild().getNodeValue();
            adcolonyKey = document.getElementsByTagName("adcolony_key").item(0).getFirstChild().getNodeValue();
            adcolonyZone = document.getElementsByTagName("adcolony_zone").item(0).getFirstChild().getNodeValue();

        }
        catch (Throwable t)
        {
            // Any failure ends initialization here: Flurry, Tapjoy and AdColony are not started
            // and Activated is not recorded, though the access ping has already been sent.
            Log.e("SWaves API", "Config file MISSING!");
            return;
        }
        finally
        {
            // Runs on the early return as well, so the stream is closed on both paths.
            try { if (is != null) is.close(); } catch (IOException e) { }
        }

        //Initialize the Flurry server
        FlurryAgent.onStartSession(context, flurryKey);
        FlurryAgent.logEvent("Activated");

        //Initialize the TapJoy server
        TapjoyConnect.requestTapjoyConnect(context, tjAppid, tjSecret);

        HashMap <String, String>info = new HashMap<String, String>();
        // The own Activated event carries only the SDK version string as its parameter.
        info.put("SDK Version", "1.6.2");
        internalRecordEvent("Activated", info);

        //Configure and initialize the AdColony server
        AdColony.configure((Activity) context, "1.0", adcolonyKey, adcolonyZone);
    }


    /**
     * Reopens the Flurry session with the stored key; meant to pair with onPause in the host
     * activity's life cycle.
     */
    public void onResume()
    {
        FlurryAgent.onStartSession(context, flurryKey);
    }

    public void onPause()
    {
        FlurryAgent.onEndSession(context);
    }


    // GENERAL API
    private void internalRecordEvent(String name, HashMap<String, String> eventParameters) {
        // Null or empty names are dropped with a warning and nothing is sent.
        if (name == null || name.length() == 0) {
            Log.w("SWaves API", "Event name cannot be null");
            return;
        }
        // Whole seconds; the same value is signed and sent as _ts, so both must come from this one
        // reading.
        long now = System.currentTimeMillis()/1000;

        try {
            String evt = URLEncoder.encode(name, "UTF-8");
            // The secret, appid, gUDID, encoded name, timestamp and secret again are concatenated
            // and passed through Utils.md5 and then Utils.sha1. The encoded name is what gets
            // signed: Start Game becomes Start+Game before it enters the string.
            String sig = Utils.sha1(Utils.md5(String.format("%s%s%s%s%d%s",  secret, appid, gUDID, evt, now, secret)));
            // _v holds the encoded event name and _s the signature; extra parameters follow.
            String request = String.format("_a=%s&_u=%s&_ts=%d&_v=%s&_s=%s",   appid, gUDID, now, evt, sig);

            String addParamStr = "";

            if (eventParameters != null)
            {
                // Parameters are joined as key=value with & between them. Keys and values are
                // URL-encoded, and the order follows the HashMap key set.
                for (int i = 0; i < eventParameters.keySet().size(); i++)
                {
                    // The key set is turned into an array on each pass; since the map is not
                    // changed in the loop, index i reaches each key exactly once.
                    String key = (String)eventParameters.keySet().toArray()[i];

                    // Every value must be non-null: URLEncoder.encode throws NullPointerException
                    // on null, and that exception is not caught here.
                    addParamStr += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(eventParameters.get(key), "UTF-8");
                    // & goes only between pairs, e.g. two entries give a=1&b=2 with no trailing &.
                    if (i < eventParameters.keySet().size() - 1)
                    {
                        addParamStr += "&";
                    }
                }

                // An empty map leaves the string empty, so no & is added to the request.
                if (addParamStr != "" && addParamStr.length() > 0)
                {
                    request = request + "&" + addParamStr;
                }
            }

            // The request is already encoded, so it is added after the URI quotes the path.
            URI uri = new URI(scheme,   null, EVT_ENDPOINT + GENERAL_EP, null, null);
            String url = uri.toASCIIString() + "?" + request;

            // Sending is handed to URLConnectionTask; nothing from the response is used here.
            new URLConnectionTask().execute(url);

        } catch (URISyntaxException e) {
            // Failures are only logged at verbose level and the event is not retried.
            Log.v("SWaves API", "Failed to record event");
        } catch (UnsupportedEncodingException e) {
        	Log.v("SWaves API", "Failed to record event");
        }
    }

    /**
     * Sends a signed access ping at most once per hour per instance, with lastAccess as the gate.
     */
    private void countAccess() {
        // openUDID is fetched once OpenUDID_manager reports it is ready; until then it stays null.
        if (openUDID == null && OpenUDID_manager.isInitialized()) {
            openUDID = OpenUDID_manager.getOpenUDID();
        }

        long now = System.currentTimeMillis()/1000;
        // abs also lets a clock set back by an hour or more trigger a ping. E.g. lastAccess 1000
        // and now 4600 gives 3600, which is enough; now 4599 is not.
        if (Math.abs(now - lastAccess) >= 60 * 60) {
            lastAccess = now;

            // The signature covers these eight values in this order; ver is sent but not signed,
            // and changing the list or its order changes sig.
            String sig = Utils.generateSignature(
                    new String[]{
                            appid, gUDID, UDID, MAC,
                            openUDID,
                            Integer.toString(ANDROID), Long.toString(now), version},
                    secret);
            try {
                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("appid", appid);
                parameters.put("gudid", gUDID);
                parameters.put("udid", UDID);
                parameters.put("mac", MAC);
                parameters.put("oudid", openUDID);
                parameters.put("t", ""+ANDROID);
                parameters.put("ts", ""+now);
                parameters.put("v", version);
                parameters.put("ver", APIVERSION);
                parameters.put("sig", sig);

                String request = Utils.buildQuery(parameters);

                // The query goes through the URI constructor, which quotes characters not legal in
                // a query; internalRecordEvent instead appends its pre-encoded query after
                // toASCIIString.
                URI uri = new URI(scheme, null, ENDPOINT + GENERAL_EP, request, null);
                String url = uri.toASCIIString();

                new URLConnectionTask().execute(url);
            } catch (URISyntaxException e) {
                Log.v("SWaves API", "Failed to track access");
            }
        }
    }

    private String getDeviceID() {
        final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    private String getAndroidID() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private String getMAC() {
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        return wm.getConnectionInfo().getMacAddress();
    }

    /**
     * Takes the first available source and marks it with a prefix: A- Android ID, D- telephony
     * device id, M- Wi-Fi MAC, I- Installation.id. A null Android ID or one equal to the listed
     * constant moves on to the next source. E.g. no usable Android ID and device id 123 gives
     * D-123. XSellPage calls it each time it builds its page URL.
     */
    public String getUniqueID() {
        String Pre = "A";
        String ID = getAndroidID();

        if ("9774d56d682e549c".equals(ID) || ID == null ) {
            Pre = "D";
            ID = getDeviceID();
            if (ID == null) {
                Pre = "M";
                ID = getMAC();
                if (ID == null) {
                    Pre = "I";
                    ID = Installation.id(context);
                }
            }
        }
        return Pre + "-" + ID;
    }

    private String getVersion() {
        String versionName = "0";
        // Falls back to 0 when the package manager cannot find this package.
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * Package-visible accessor XSellPage uses to put the app id into its page URL.
     */
    protected String getAppid() {
        return appid;
    }

    // SWAVES EVENT TRACKING
    public void recordEvent(String eventName, HashMap<String, String> eventParameters) {
    	// Custom events go to Flurry and the own endpoint with the same map; internalRecordEvent
    	// drops a null or empty name only after the Flurry call.
    	FlurryAgent.logEvent(eventName, eventParameters);
    	
    	internalRecordEvent(eventName, eventParameters);
    }


    // SWAVES ACCOUNT TRACKING
    public void trackGameStart() {
		FlurryAgent.logEvent("Start Game");
		internalRecordEvent("Start Game", null);
    }

    public void trackGameEnd() {
		FlurryAgent.logEvent("End Game");
		internalRecordEvent("End Game", null);
    }

    public void trackGameContinue() {
    	FlurryAgent.logEvent("Continue Game");
    	internalRecordEvent("Continue Game", null);
    }

    public void trackShopVisit() {
    	FlurryAgent.logEvent("Visited Purchase");
    	internalRecordEvent("Visited Purchase", null);
    }

    /**
     * Reports a purchase twice: a signed request to the revenue endpoint, then the Purchased event
     * through Flurry and internalRecordEvent.
     */
    public void trackShopPurchase(String itemID, float value) {
        long now = System.currentTimeMillis()/1000;

        // The value is signed as Float.toString, the same string sent as val, e.g. 1f gives 1.0
        // and 0.99f gives 0.99; ver is not signed.
        String sig = Utils.generateSignature(
                new String[] {
                		appid, gUDID, UDID, MAC, openUDID, Integer.toString(ANDROID),
                		itemID, Float.toString(value), Long.toString(now)
                },
                secret);

        try {
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("appid", appid);
            parameters.put("gudid", gUDID);
            parameters.put("udid", UDID);
            parameters.put("mac", MAC);
            parameters.put("oudid", openUDID);
            parameters.put("t", ""+ANDROID);
            parameters.put("ts", ""+now);
            parameters.put("item", itemID);
            parameters.put("val", Float.toString(value));
            parameters.put("ver", APIVERSION);
            parameters.put("sig", sig);

            String request = Utils.buildQuery(parameters);

            URI uri = new URI(scheme, null, ENDPOINT + REVENUE_EP, request, null);
            String url = uri.toASCIIString();

            new URLConnectionTask().execute(url);
        } catch (URISyntaxException e) {
            Log.v("SWaves API", "Failed to track shop purchase");
        }

    	// The event names the fields Item ID and Item Value rather than item and val.
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("Item ID", itemID);
    	params.put("Item Value", Float.toString(value));
		FlurryAgent.logEvent("Purchased", params);
		internalRecordEvent("Purchased", params);
    }

    public void trackPurchaseFailure() {
    	FlurryAgent.logEvent("Purchase Failure");
    	internalRecordEvent("Purchase Failure", null);
    }

    public void trackInGameItemPurchase(String itemID, HashMap<String, String> parameters) {

    	if (parameters == null)
    	{
    		// A null map is replaced so Item ID can still be added.
    		parameters = new HashMap<String, String>();
    	}

    	// The caller's map is changed: Item ID is written into it, replacing any entry with that
    	// key.
    	parameters.put("Item ID", itemID);

    	FlurryAgent.logEvent("In Game Item Purchase", parameters);
    	internalRecordEvent("In Game Item Purchase", parameters);
    }

    public void trackGameLevel(String gameLevel) {
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("Level", gameLevel);
		FlurryAgent.logEvent("Game Level", params);
		internalRecordEvent("Game Level", params);
    }

    public void trackCoinBalance(float balanceValue) {
    	HashMap<String, String> params = new HashMap<String, String>();
    	// The balance is sent as text from Float.toString, e.g. 250f becomes 250.0.
    	params.put("Balance Value", Float.toString(balanceValue));
    	FlurryAgent.logEvent("Coin Balance", params);
    	internalRecordEvent("Coin Balance", params);
    }

    public void trackGameFeed(String fromSocialNetwork) {
    	HashMap<String, String> params = new HashMap<String, String>();
    	params.put("From Social Network", fromSocialNetwork);
    	FlurryAgent.logEvent("Posted Social Feeds", params);
    	internalRecordEvent("Posted Social Feeds", params);
    }

    public void trackMoreGamePage() {
    	FlurryAgent.logEvent("Visited More Games");
    	internalRecordEvent("Visited More Games", null);
    }
    
    
    // SWaves Tutorial Tracking
    public void trackTutorialCompletion(String step) {
        // Same flow as trackShopPurchase, with the step signed after the platform code and sent as
        // tc to the tutorial endpoint.
        long now = System.currentTimeMillis()/1000;

        String sig = Utils.generateSignature(
                new String[] {
                		appid, gUDID, UDID, MAC, openUDID, Integer.toString(ANDROID),
                		step,  Long.toString(now)
                },
                secret);

        try {
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("appid", appid);
            parameters.put("gudid", gUDID);
            parameters.put("udid", UDID);
            parameters.put("mac", MAC);
            parameters.put("oudid", openUDID);
            parameters.put("t", ""+ANDROID);
            parameters.put("ts", ""+now);
            parameters.put("tc", step);
            parameters.put("ver", APIVERSION);
            parameters.put("sig", sig);

            String request = Utils.buildQuery(parameters);

            URI uri = new URI(scheme, null, ENDPOINT + TUTORIAL_EP, request, null);
            String url = uri.toASCIIString();

            new URLConnectionTask().execute(url);
        } catch (URISyntaxException e) {
            Log.v("SWaves API", "Failed to track tutorial completion");
        }

		// The same step then goes out as the Tutorial Completion event.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("Step", step);

		FlurryAgent.logEvent("Tutorial Completion", params);
		internalRecordEvent("Tutorial Completion", params);
    }
    
    public void trackXSellButton()
    {
    	// Called from XSellButton on each touch down, including the synthetic one a key press
    	// creates.
    	FlurryAgent.logEvent("XSell Button Click");
		internalRecordEvent("XSell Button Click", null);
    }
    
    // SWaves TapJoy - Completed Action
    public void completedAction(String key)
    {
    	// Uses the Tapjoy connection requested in initializeAPI.
    	TapjoyConnect.getTapjoyConnectInstance().actionComplete(key);
    }
    
    //SWaves AdColony
    public void displayVideoAds() {
    	// Shows a video with no listener, so nothing is told when it ends.
    	new AdColonyVideoAd().show(null);
    }
    
    public void displayVideoAds(final SWVideoAdListener listener) {
    	// The listener is called from AdColony's finish callback and must not be null.
    	new AdColonyVideoAd().show(new AdColonyVideoListener()
    	{

			@Override
			public void onAdColonyVideoFinished()
			{
				listener.finished();
			}
    	});
    }
}
