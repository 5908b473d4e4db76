/*
 * Shows a titled web page inside the settings flow: setWebViewData stores the URL and title, and
 * onShow, which must come after it, sets the header, installs fresh chrome and view clients, then
 * loads the stored URL. The clients drive the progress bar found in the same view-flipper page as
 * this controller and route tel:, mailto: and web links.
 */
package com.veldatro.android.lexisnexis.controllers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.veldatro.android.lexisnexis.R;
import com.veldatro.android.lexisnexis.core.App;
import com.veldatro.android.lexisnexis.core.Controller;

public class MoreWebView extends Controller{

	/**
	 * Read only in onShow, so they have to be set before each show.
	 */
	String webViewUrl;
	String webViewTitle;
	/**
	 * Captured in onShow so the callbacks, which run later, look up the progress bar in this
	 * controller's flipper page.
	 */
	int flipperIndex;
	
	@Override
	protected void onQuery() throws Exception {
	}

	@Override
	protected void onShow() throws Exception {
		activity.setHeaderText(webViewTitle, super.getViewFlipperIndex());
		
		flipperIndex = super.getViewFlipperIndex();
	
		// Clients are installed again on every show, replacing those set by the previous one.
		ui.id(R.id.more_webview).getWebView().setWebChromeClient(new WebChromeClient()
        {
                 public void onProgressChanged(WebView view, int progress)
                 {                                 
                	 // Progress is the 0 to 100 value the WebView reports; the null check skips
                	 // the update if no progress bar view comes back.
                	 ProgressBar bar = (ProgressBar)activity.getIdInFlipper(R.id.progress_bar, flipperIndex).getView();
                    if(bar!=null) {
                         bar.setProgress(progress);
                        }
                    }
         });
		
		ui.id(R.id.more_webview).getWebView().setWebViewClient(new WebViewClient() {
			@Override
            public void onPageFinished(WebView view, String url) {
                // Hidden when a page finishes and shown again when the next one starts, including
                // links loaded by shouldOverrideUrlLoading.
                activity.getIdInFlipper(R.id.progress_bar, flipperIndex).gone();
                super.onPageFinished(view, url);
            }
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                 activity.getIdInFlipper(R.id.progress_bar, flipperIndex).visible();
                 super.onPageStarted(view, url, favicon);
            }
			// Always returns true, so the WebView never navigates on its own: tel: opens the
			// dialer, mailto: a mail app, and http(s) loads in this view. Any other scheme is
			// ignored. Without a dialer or mail app the error dialog is shown.
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				 try {
				   if (url.startsWith("tel:"))
				   {
				       Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				       App.activity.startActivity(intent);
				   } else if (url.startsWith("mailto:")) {
				       Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
				       App.activity.startActivity(i);
				   } else if (url.startsWith("http:") || url.startsWith("https:")) {
				       view.loadUrl(url);
				   }  
				 } catch (ActivityNotFoundException e) {
				       App.handleException(e);
				 }
				   return true;
			}
        });
		
		// Loaded last so the clients above are in place and receive this load's callbacks.
		ui.id(R.id.more_webview).getWebView().loadUrl(webViewUrl);
	}
	
	public void setWebViewData(String url, String title)
	{
		webViewUrl = url;
		webViewTitle = title;
	}
}
