/*
 * Adds a web-view client that injects, after every page load, the same script as ContentWebView.
 * The script reports the page HTML with anchors unwrapped to window.HTMLOUT.processHTML, adds a
 * style that removes the tap highlight, and turns bare http and ftp URLs in the body into links.
 * The constructor keeps the WebView and passes the other values on to ExtendedWebViewClient.
 */
package com.veldatro.android.lexisnexis.controllers;

import android.webkit.WebView;

import com.veldatro.android.lexisnexis.widgets.ExtendedWebViewClient;

class ContentWebViewClient extends ExtendedWebViewClient
{
	final WebView webview;

	ContentWebViewClient(WebView webview,String url, String title, boolean isBookmarked, int type, int viewFlipperIndex)
	{
		super(url, title, isBookmarked, type, viewFlipperIndex);
		this.webview = webview;
	}
	@Override
	public void onPageFinished(WebView view, String url)
	{
		// JavaScript is switched on before the javascript: URL is loaded, since the script would
		// not run otherwise; the HTMLOUT interface still has to be registered on this WebView.
		webview.getSettings().setJavaScriptEnabled(true);
		// HTML ohne Links an HTMLOUT übergeben, Tap-Hervorhebung abschalten und URLs im Text verlinken
		webview.loadUrl("javascript:("
				+ "function() {"
				+ "var originalContent = document.documentElement.innerHTML;"
				+ "var links = document.getElementsByTagName('a');"
				+ "if(links) {"
				+ "   var len = links.length;"
				+ "   for(var i=0; i<len; i++) {"
				+ "      console.log(links[i].outerHTML);"
				+ "      originalContent = originalContent.replace(links[i].outerHTML,links[i].innerHTML);"
				+ "    }"
				+ "}"
				+ "window.HTMLOUT.processHTML(originalContent);"

				+ "var styleElement = document.createElement('style');"
				+ "styleElement.type = 'text/css';"
				+ "var cssCode = '* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }';"
				+ "if (styleElement.styleSheet) {"
				+ "   styleElement.styleSheet.cssText = cssCode;"
				+ "} else {"
				+ "   styleElement.appendChild(document.createTextNode(cssCode));"
				+ "}"
				+ "document.getElementsByTagName('head')[0].appendChild(styleElement);"

				+ "document.body.innerHTML = document.body.innerHTML.replace(/((http|ftp):\\/\\/[\\w?=&.\\/-;#~%-]+(?![\\w\\s?&.\\/;#~%\"=-]*>))/g, '<a href=\"$1\">$1</a>');"
				+ "}())");

		// The base handler runs after the script has been queued.
		super.onPageFinished(view, url);

	}
}
