/*
 * Full-screen landscape activity listing more games: a text header above a WebView that loads the
 * cross-sell page for this app and device. The page URL carries the app id and unique id from
 * SWaves.sharedAPI, so SWaves must be initialized before this activity opens, plus the default
 * locale's language and country when set. Market links leave the WebView for an external viewer,
 * and a load error replaces the page with an embedded logo.
 */
package com.drasano;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.iharder.Base64;

public class XSellPage extends Activity {
	static final String XSELL_ENDPOINT = "https://mobile.publisher.example/xsell/xs.php";
	private RelativeLayout layout;
	private int screenWidth, screenHeight;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, which here runs only in onResume.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 

	    // Setting windows size
	    Display display = getWindowManager().getDefaultDisplay(); 
	    screenWidth = display.getWidth();
	    screenHeight = display.getHeight();
	    
	    // Swaps so width is the longer side, matching the forced landscape orientation, e.g. 480
	    // by 800 becomes 800 by 480.
	    if (screenWidth < screenHeight)
	    {
	        int tmp = screenHeight;
	        screenHeight = screenWidth;
	        screenWidth = tmp;
	    }
	    
	    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// layout
		layout = new RelativeLayout(this); 
		
		// subheader
		TextView txt = new TextView(this);
		txt.setTextColor(Color.WHITE);
		txt.setText("More FREE games from Publisher!");
		txt.setBackgroundColor(Color.BLACK);
		txt.setTextSize(28);
		txt.setPadding(0, 0, 10, 10);
		txt.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		txt.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Ids 1 and 2 let the RelativeLayout rule place the WebView below the header.
		txt.setId(1);
		layout.addView(txt);
		
		// webview
		WebView wv = new WebView(this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams  (ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT); 
		lp.addRule(RelativeLayout.BELOW, txt.getId());
		wv.setId(2);
		layout.addView(wv, lp);
		
		// setLoadWithOverviewMode is only available from API level 7
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR_MR1)
		{
			wv.getSettings().setLoadWithOverviewMode(true);
		}
		wv.getSettings().setUseWideViewPort(true);
		wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		
		// build xsell page URL
		String xsellURLString = String.format("%s?appid=%s&gudid=%s&t=4", XSELL_ENDPOINT, SWaves.sharedAPI.getAppid(), SWaves.sharedAPI.getUniqueID());
		// append locale and country code
		if (Locale.getDefault().getLanguage() != null && Locale.getDefault().getLanguage().equals("") == false)
		{
			// loc and ccode are added only when non-empty, e.g. en and US give &loc=en&ccode=US.
			xsellURLString += ("&loc=" + Locale.getDefault().getLanguage());
		}
		
		if (Locale.getDefault().getCountry() != null && Locale.getDefault().getCountry().equals("") == false)
		{
			xsellURLString += ("&ccode=" + Locale.getDefault().getCountry());
		}
		
		Log.v("XSELL PAGE", xsellURLString);
		
		wv.setBackgroundColor(Color.BLACK);
		wv.setWebViewClient(new XSellWebViewClient());
		wv.loadUrl(xsellURLString);
		
		setContentView(layout);
	}
	
	private class XSellWebViewClient extends WebViewClient
	{

		/**
		 * Only URLs whose host equals the market host, ignoring case, open in an external
		 * activity; returning false lets every other link load inside the WebView.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			boolean result = false;
			
			Uri uri = Uri.parse(url);
			if ("market.android.com".equalsIgnoreCase(uri.getHost()))
			{
				startActivity(new Intent(Intent.ACTION_VIEW, uri)); 
				result =  true;
			}
			
			return result;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// Builds an offline page: the logo PNG is read from the class path, recompressed as
			// PNG, Base64-encoded and inlined as a data URI in the HTML below.
			InputStream logo = XSellPage.class.getClassLoader().getResourceAsStream("res/drawable/swaves_logo_iphone.png");
			BitmapDrawable img = (BitmapDrawable) BitmapDrawable.createFromStream(logo, "swaves_logo_iphone.png");
			try { logo.close(); } catch (IOException e) { }
			ByteArrayOutputStream pngStream = new ByteArrayOutputStream();
			img.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, pngStream);
			byte [] png = pngStream.toByteArray();
			
			String imgToString = Base64.encodeBytes(png);
			
			String offlineHTML = "<html><head><meta name='viewport' content='width=960px' /></head><body style='margin:0 auto;padding:0;background-color:#bd000e;text-align: center;overflow: hidden;'>" +
					"<img src='data:image/jpg;base64," + imgToString + "' style='margin:0 auto;overflow: hidden;'/>" +
					"</body></html>";
			
			// Replaces the failed page in the same WebView, with failingUrl as the base URL.
			view.loadDataWithBaseURL(failingUrl, offlineHTML, "text/html", "utf-8", "");
		}
	}
}
