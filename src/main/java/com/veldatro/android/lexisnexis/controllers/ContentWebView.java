/*
 * Shows one Content item (news, article or event for model.type 0, 1 or 2) on its own view-flipper
 * page. onCreate wires the field-of-law and topic button lists to open ContentListView
 * controllers. onQuery wires the toolbar buttons and resolves the content URL and, for news, the
 * related events; onShow reads both to fill the header, load the URL into the WebView and pick the
 * bookmark icons. After each load, injected JavaScript passes the link-free page HTML through the
 * HTMLOUT bridge into the static htmlContent, which the share button sends. PDF links go to
 * DownloadPDF and open in an external viewer, and ToggleBookmark adds or removes the item on the
 * server and redraws the icons.
 */
package com.veldatro.android.lexisnexis.controllers;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.veldatro.android.lexisnexis.R;
import com.veldatro.android.lexisnexis.api.API;
import com.veldatro.android.lexisnexis.api.APICallErrorException;
import com.veldatro.android.lexisnexis.core.App;
import com.veldatro.android.lexisnexis.core.Controller;
import com.veldatro.android.lexisnexis.core.DownloadException;
import com.veldatro.android.lexisnexis.core.UiQuery;
import com.veldatro.android.lexisnexis.core.Utils;
import com.veldatro.android.lexisnexis.pojos.BackStackItem;
import com.veldatro.android.lexisnexis.pojos.Content;
import com.veldatro.android.lexisnexis.pojos.ContentList;
import com.veldatro.android.lexisnexis.widgets.ExtendedWebViewClient;
import com.veldatro.android.lexisnexis.widgets.FieldOfLawButtonList;
import com.veldatro.android.lexisnexis.widgets.TopicsButtonList;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * The lint suppression covers setJavaScriptEnabled(true) in setupWebView, which the injected page
 * script and the HTMLOUT bridge both need.
 */
@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
public class ContentWebView extends Controller<Content>
{

	// Built in onQuery from App.general.superID, or -1 when App.general is null, plus model.id;
	// read by setupWebView, onShow and ToggleBookmark.
	public String webViewURL;
	// Assigned only in setupWebView, so the zoom buttons wired in onQuery dereference it and work
	// only once onShow has run.
	private WebView webview;
	// Filled in onShow from the layout; the name is kept as written.
	private FieldOfLawButtonList fielsOfLawButtonList;
	private TopicsButtonList topicsButtonList;
	// Static, so it holds the dialog most recently created for a PDF link in any instance;
	// DownloadPDF.onPostExecute dismisses whatever it refers to at that moment.
	private static ProgressDialog mProgressDialog;
	// Static text last reported by the page script, with every anchor replaced by its inner HTML;
	// it stays empty until a page first finishes loading, and after that it holds the last page
	// loaded in any instance.
	private static String htmlContent = "";

    /**
     * Einrichten der Listener für die Schaltflächen in der Rechtsgebiets- und Themenliste
     * @throws Exception
     */
	@Override
	protected void onCreate() throws Exception
	{
		super.onCreate();
		
		// A tap reads model.fieldsOfLaw at the tapped position, so this list must be filled from
		// the same model, which onShow does with setCount.
		FieldOfLawButtonList fieldsOfLawButtons = (FieldOfLawButtonList)ui.id(R.id.content_field_of_law_button_list).getView();
		fieldsOfLawButtons.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id)
			{
				try
				{
					ContentList listToOpen;

					// For example, a tap on position 1 opens a FIELDSOFLAW list built from the id
					// and name of model.fieldsOfLaw.get(1).
					listToOpen = new ContentList(ContentList.Type.FIELDSOFLAW, model.fieldsOfLaw.get(position).id, model.fieldsOfLaw.get(position).name);
					Controller<ContentList> fieldsOfLawList = activity.getController(ContentListView.class, ContentList.Type.FIELDSOFLAW);
					
					// The controller is created on first use: added, given the FIELDSOFLAW type,
					// fetched again by that type so the variable holds the registered instance,
					// bound to flipper page 2 and made the target of back navigation.
					if(fieldsOfLawList == null)
					{
						fieldsOfLawList = activity.addController(ContentListView.class);
						fieldsOfLawList.setType(ContentList.Type.FIELDSOFLAW);
						fieldsOfLawList = activity.getController(ContentListView.class, ContentList.Type.FIELDSOFLAW);
						fieldsOfLawList.assignViewFlipper(R.id.ViewFlipper, 2);
						activity.useViewFlipperForBack(R.id.ViewFlipper);
					}
					
					// A requery is forced so the reused controller loads the newly chosen field
					// instead of keeping its earlier list.
					fieldsOfLawList.forceRequery();
					fieldsOfLawList.setModel(listToOpen);
					// The back-stack entry stores the controller class, the list model and its
					// flipper page, and it is pushed before show().
					activity.backStack.add(new BackStackItem(ContentListView.class, listToOpen, fieldsOfLawList.getViewFlipperIndex()));
					fieldsOfLawList.show();
				}
				
				catch(Exception e)
				{
					// Failures go to App.handleException so that no exception leaves the click
					// callback.
					App.handleException(e);
				}
			}
		});
		
		// Same flow as the field-of-law list, keyed by ContentList.Type.TOPICS and indexing
		// model.topics by the tapped position.
		TopicsButtonList topicsButtons = (TopicsButtonList)ui.id(R.id.content_topics_button_list).getView();
		topicsButtons.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long id)
			{
				try
				{
					ContentList listToOpen;

					listToOpen = new ContentList(ContentList.Type.TOPICS, model.topics.get(position).id, model.topics.get(position).name);
					Controller<ContentList> topicsList = activity.getController(ContentListView.class, ContentList.Type.TOPICS);
					
					if(topicsList == null)
					{
						topicsList = activity.addController(ContentListView.class);
						topicsList.setType(ContentList.Type.TOPICS);
						topicsList = activity.getController(ContentListView.class, ContentList.Type.TOPICS);
						topicsList.assignViewFlipper(R.id.ViewFlipper, 2);
						activity.useViewFlipperForBack(R.id.ViewFlipper);
					}
					
					topicsList.setModel(listToOpen);
					topicsList.forceRequery();
					activity.backStack.add(new BackStackItem(ContentListView.class, listToOpen, topicsList.getViewFlipperIndex()));
					topicsList.show();
				}

				catch(Exception e)
				{
					App.handleException(e);
				}
			}
		});
		
	}

	
	/**
	 * Einrichten der Schaltflächen, Ermitteln der Inhalts-URL und der zugehörigen Termine
	 * @throws Exception
	 */
	@Override
	protected void onQuery() throws Exception
	{
        // Each button is wired only if this flipper page's layout contains it, because getRid
        // resolves ids inside this page only.
        if(getRid(R.id.share_button).isExist()) {
            // Teilen-Button
            getRid(R.id.share_button).clicked(new OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/html");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "LexisNexis Newsmonitor - " + model.title);
                    // Html.fromHtml turns the stored page HTML plus the footer string into text;
                    // if no page has finished loading yet, only the footer is sent.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlContent + activity.getResources().getString(R.string.message_footer)));
                    activity.startActivity(Intent.createChooser(sendIntent, "Inhalt teilen"));
                }
            });
        }

        if(getRid(R.id.text_min_button).isExist()) {
            // Verkleinern-Button
            getRid(R.id.text_min_button).clicked(new OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    // The reload makes the page load again, so onPageFinished runs the injected
                    // script again and refreshes htmlContent.
                    webview.zoomOut();
                    webview.reload();
                }
            });
        }

        if(getRid(R.id.text_max_button).isExist()) {
            // Vergrößern-Button
            getRid(R.id.text_max_button).clicked(new OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    webview.zoomIn();
                    webview.reload();
                }
            });
        }

        // All six bookmark and event buttons start the same ToggleBookmark, a fresh task per tap;
        // onShow and ToggleBookmark.onPostExecute decide which one is visible.
        if(getRid(R.id.fav_button).isExist()) {
            getRid(R.id.fav_button).clicked(new OnClickListener() {
                @Override
                public void onClick(View arg0) {

                    new ToggleBookmark().execute();
                }
            });
        }

        if(getRid(R.id.fav_button_full).isExist()) {
            getRid(R.id.fav_button_full).clicked(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    new ToggleBookmark().execute();
                }
            });
        }

        if(getRid(R.id.bookmark_empty).isExist()) {
            getRid(R.id.bookmark_empty).clicked(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    new ToggleBookmark().execute();
                }
            });
        }

        if(getRid(R.id.bookmark_full).isExist()) {
            getRid(R.id.bookmark_full).clicked(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    new ToggleBookmark().execute();
                }
            });
        }

        if(getRid(R.id.event_button).isExist()) {
            getRid(R.id.event_button).clicked(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    new ToggleBookmark().execute();
                }
            });
        }

        if(getRid(R.id.event_button_full).isExist()) {
            getRid(R.id.event_button_full).clicked(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    new ToggleBookmark().execute();
                }
            });
        }

		// The fullscreen button is wired only on tablets and only while App.supportTablet is set.
		if (Utils.getDeviceType(activity) == Utils.DeviceType.TABLET && App.supportTablet)
		{
			getRid(R.id.fullscreen_button).clicked(new OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					toggleViewFlipperToFullscreen();
				}
			});
		}	
		
		model.checkBookmarkStatus();

        // Without App.general the content is requested with superID -1.
        if(App.general != null) {
            webViewURL = API.getContent(App.general.superID, model.id);
        } else {
            webViewURL = API.getContent(-1, model.id);
        }

        try {

            // Events are fetched only for news (type 0); if the fetch fails, the value is set to
            // null, so onShow keeps the events button hidden instead of the query failing.
            if (model.type == 0)
                eventsForNewsEntry = API.getEventsforNews(model.id);
        } catch(Exception e) {
            eventsForNewsEntry = null;
            e.printStackTrace();

        }

	}
	
	/**
	 * Anzeigen des Inhalts im WebView und Einrichten von Kopfzeile und Merklisten-Schaltflächen
	 * @throws Exception
	 */
	@Override
	protected void onShow() throws Exception
	{
        getRid(R.id.web_bar).visible();
		ui.id(R.id.header).gone();
		
		// The clients must be attached before the loadUrl further down so that progress, errors,
		// PDF links and the end of the load are all handled.
		setupWebView();
		// The events button is hidden first and shown again only for news with at least one event:
		// type 0 with 3 events gets the header "News" and the button, while type 0 with a null or
		// empty list gets no button.
		activity.setHeaderEventsForNewsButton(false, getViewFlipperIndex());
        switch(model.type)
		{
			case 0:
                activity.setHeaderText("News", getViewFlipperIndex());
                if(eventsForNewsEntry != null && eventsForNewsEntry.size()>0) {

                    activity.setHeaderEventsForNewsButton(true, getViewFlipperIndex());
                    activity.getHeaderEventsForNewsButton(getViewFlipperIndex()).clicked(new OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            try
                            {
                                ContentList listToOpen;

                                // Unlike the field-of-law and topic lists, the NEWSEVENTS
                                // controller is not created here; it is fetched as one already
                                // registered.
                                listToOpen = new ContentList(ContentList.Type.NEWSEVENTS, "Terminansicht", model, eventsForNewsEntry);
                                Controller<ContentList> newsEventsList = activity.getController(ContentListView.class, ContentList.Type.NEWSEVENTS);
                                newsEventsList.setModel(listToOpen);
                                newsEventsList.forceRequery();
                                activity.backStack.add(new BackStackItem(ContentListView.class, listToOpen, newsEventsList.getViewFlipperIndex()));
                                newsEventsList.show();
                            }

                            catch(Exception e)
                            {
                                App.handleException(e);
                            }
                        }
                    });
                }
				break;

			case 1:
                activity.setHeaderText("Artikel", getViewFlipperIndex());
				break;

			case 2:
                activity.setHeaderText("Termin", getViewFlipperIndex());
				break;
		}
		
		// Hides the generic header buttons and shows the content header, date, field-of-law list
		// and stripe in their place.
		getRid(R.id.header_star_button).gone();
		getRid(R.id.header_star_empty_button).gone();
		getRid(R.id.header_user_button).gone();
		getRid(R.id.header_user_button_white).gone();
		getRid(R.id.header_event_button).gone();
        getRid(R.id.content_header).visible();
		getRid(R.id.content_date).visible();
		getRid(R.id.content_field_of_law_button_list).visible();
		getRid(R.id.content_red_stripe).visible();

		getRid(R.id.event_button).as(ImageView.class).setColorFilter(Color.WHITE);
		getRid(R.id.content_header).text(model.title);
		getRid(R.id.content_date).text(model.getFullDate());
		
		fielsOfLawButtonList = (FieldOfLawButtonList) getRid(R.id.content_field_of_law_button_list).getView();

		// A null list leaves its button list as it was.
		if(model.fieldsOfLaw != null)
            fielsOfLawButtonList.setCount(model.fieldsOfLaw);

		topicsButtonList = (TopicsButtonList) getRid(R.id.content_topics_button_list).getView();

		if(model.topics!=null)
            topicsButtonList.setCount(model.topics);

		webview.loadUrl(webViewURL);
		webview.clearHistory();

        // All six icons are hidden, then chosen by state: a bookmarked article (type 1) shows
        // bookmark_full, and an event (type 2) that is not bookmarked shows event_button.
        getRid(R.id.fav_button).gone();
        getRid(R.id.event_button).gone();
        getRid(R.id.fav_button_full).gone();
        getRid(R.id.bookmark_full).gone();
        getRid(R.id.bookmark_empty).gone();
        getRid(R.id.event_button_full).gone();

        if(model.isBookmarked) {
            if(model.type != 2)
                getRid(R.id.bookmark_full).visible();
            else
                getRid(R.id.event_button_full).visible();

        }

        if(!model.isBookmarked) {
            if(model.type != 2)
                getRid(R.id.bookmark_empty).visible();
            else
                getRid(R.id.event_button).visible();
        }

        // When App.general is null, the filled icon is shown as well, whatever the bookmark state.
        if(App.general == null) {
            if(model.type != 2)
                getRid(R.id.bookmark_full).visible();
            else
                getRid(R.id.event_button_full).visible();
        }

	}
	
	/**
	 * @return UI zugeschriebenes UiQuery-Objekt, löst Kontext-Ungenauigkeiten mithilfe viewFlipperIndex auf
	 */
	private UiQuery getRid(int id)
	{
		// Ids are resolved within this controller's flipper page, so views on other pages that
		// share an id are never touched.
		return activity.getIdInFlipper(id, getViewFlipperIndex());
    }
	
	// Events linked to a news entry; set in onQuery, and null after a failed fetch.
	private ArrayList<Content> eventsForNewsEntry;
	/**
	 * Einrichten des WebViews
	 */
	private void setupWebView()
	{
		webview = getRid(R.id.content_webView).getWebView();

        Log.i("ln", "Artikel URL: " + webViewURL);
		
		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);

		// The name "HTMLOUT" must match window.HTMLOUT in the injected script; otherwise
		// processHTML throws in the page and the rest of the script is skipped.
		webview.addJavascriptInterface(new HTMLOutJavaScriptInterface(), "HTMLOUT");
		// The client gets the URL, title, bookmark flag, type and page index as they are at setup,
		// so a later bookmark toggle does not change the values it holds.
		webview.setWebViewClient(new ExtendedWebViewClient(webViewURL, model.title, model.isBookmarked, model.type, getViewFlipperIndex())
		{
			// Runs after every load, including zoom reloads and the offline fallback pages, so
			// htmlContent is replaced each time; in the linking step, the negative lookahead skips
			// URLs followed by a closing '>' of a tag, such as those inside attributes.
			@Override
			public void onPageFinished(WebView view, String url)
			{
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
				
				// The base handler is called after the script has been queued.
				super.onPageFinished(view, url);

			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				File downloadDir;
				
				// The lookup uses external storage when it is mounted, otherwise the app cache
				// directory.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				{
					File sdDir = Environment.getExternalStorageDirectory();
					downloadDir = new File(sdDir, "data/example/app/");
				}

				else
				{
					downloadDir = activity.getCacheDir();
				}
												
				// The file name is the hashCode of the text after the last '/' plus ".htm"; with
				// no '/' in the URL, lastIndexOf gives -1, so the whole URL is hashed.
				File htmlFile = new File(downloadDir, failingUrl.substring(failingUrl.lastIndexOf("/") + 1).hashCode() + ".htm");
				
				if(htmlFile.exists())
				{
					// A stored copy found there is loaded from disk instead of the failed URL.
					startingURL = "file://" + htmlFile.getAbsolutePath();
					webview.loadUrl(startingURL);
				}
				
				else // Fehlerseite erzeugen
				{
					String htmldata = "<html><body><center>" + activity.getString(R.string.error_document) + "</center><center>Bitte &uuml;berpr&uuml;fen Sie Ihre Internetverbindung.</center></body></html>";

					// With isOffline set, shouldOverrideUrlLoading no longer starts PDF downloads.
					isOffline = true;
                    webview.loadData(htmldata, "text/html", "UTF-8");
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Both "PDF" and ".pdf" endings match; returning true keeps the WebView from
				// loading the link itself.
				if(!isOffline && (url.endsWith("PDF") || url.endsWith(".pdf")))
				{
					mProgressDialog = new ProgressDialog(activity);
					mProgressDialog.setMessage("PDF wird heruntergeladen!");
					mProgressDialog.setIndeterminate(true);
					mProgressDialog.setMax(100);
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					mProgressDialog.show();

					DownloadPDF downloadFile = new DownloadPDF();
					downloadFile.execute(new String[]
					{url});
					return true;
				}
				else
				{
					return super.shouldOverrideUrlLoading(view, url);
				}
			}
		});
		
		
		webview.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int progress)
			{
                // The progress bar is looked up on every callback, and a page without one is
                // skipped.
                ProgressBar progressBar = (ProgressBar) getRid(R.id.progress_bar).getView();

                if(progressBar != null)
                    progressBar.setProgress(progress);
			}
		});

	}
	
	/**
	 * Klasse zum Download von PDF-Dateien, zeigt nach Download einen Intent, mit dem die PDF-Datei geöffnet wird
	 */
	private class DownloadPDF extends AsyncTask<String, Integer, String>
	{
		/**
		 * The downloaded file, kept so that onPostExecute can check it and open it.
		 */
		private File f;

		@Override
		protected String doInBackground(String... url)
		{
			Log.i("ln", "ContentWebView DownloadFile doInBackground");
			InputStream input = null;
			OutputStream output = null;
			try
			{
				File downloadDir;

				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				{
					File sdDir = Environment.getExternalStorageDirectory();
					downloadDir = new File(sdDir, "data/nous/lexisnexis/");
				}

				else
				{
					downloadDir = activity.getCacheDir();
				}

				// Creates the directory tree on first use.
				if (!downloadDir.exists())
				{
					downloadDir.mkdirs();
				}

				// A fixed name, so each download overwrites the previous PDF.
				String filename = "temp.pdf";

				f = new File(downloadDir, filename);

				URL finalURL = new URL(url[0]); // URL erzeugen
				URLConnection conexion = finalURL.openConnection(); // URL Verbindung
				conexion.connect();
				
				input = new BufferedInputStream(finalURL.openStream()); // Input Stream
				output = new FileOutputStream(f); // Output Stream

				// Reads in 1024-byte chunks; the last read is usually shorter, so only count bytes
				// are written.
				byte data[] = new byte[1024]; int count;
				
				while ((count = input.read(data)) != -1) // Daten auslesen und in Output Stream schreiben
				{
					output.write(data, 0, count);
				}

				output.flush(); // Output Stream flushen
				output.close(); // Input und Output Stream schließen
				input.close();

			}

			catch (Exception e)
			{
				e.printStackTrace();
				// Streams schließen und die alte oder unvollständige Datei löschen, damit sie nicht geöffnet wird
				try
				{
					if (output != null) output.close();
					if (input != null) input.close();
				}
				catch (Exception e2) { }
				// Deleting the partial file makes f.isFile() false, so onPostExecute opens no
				// viewer for it.
				f.delete();
				App.showException(e, activity.getString(R.string.error), activity.getString(R.string.error_document), false);
			}

			// The result is always null; onPostExecute decides by whether the file exists.
			return null;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// Dismisses the dialog whatever the outcome of the download.
			mProgressDialog.dismiss();
			PackageManager packageManager = activity.getPackageManager(); // Das Gerät auf PDF Viewer überprüfen und entsprechend intent öffnen
			Intent testIntent = new Intent(Intent.ACTION_VIEW);

			testIntent.setType("application/pdf");
			// If no installed activity handles application/pdf, nothing is opened and no message
			// is shown.
			List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);

			if (list.size() > 0 && f.isFile())
			{
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);

				Uri uri = Uri.fromFile(f);

				intent.setDataAndType(uri, "application/pdf");
				activity.startActivity(intent);
			}
		}
	}

	/**
	 * Klasse zum auslesen einer geladenen HTML-Seite im WebView, speichert den HTML Text in einem String ab, welcher entsprechend weiterverwendet werden kann
	 */
	private class HTMLOutJavaScriptInterface
	{
		@JavascriptInterface
		public void processHTML(String html)
		{
			// Called by the injected script from the WebView's JavaScript bridge, not from the UI
			// thread, and overwrites the shared static value.
			htmlContent = html;
		}
		
		@JavascriptInterface
		public void openExternalLink(String url) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.addCategory(Intent.CATEGORY_BROWSABLE);
			i.setData(Uri.parse(url));
			activity.startActivity(i);
		}
	}

	/**
	 * AsyncTask zum einfügen/ entfernen eines Inhalts in die merkliste des Benutzers
	 */
	class ToggleBookmark extends AsyncTask
	{
		private ToggleBookmark()
		{
		}

		@Override
		protected void onPreExecute()
		{
			// Acts only while this controller's activity is still App.activity; otherwise the
			// progress view is left alone.
			if(activity == App.activity)
			{
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						getRid(R.id.Progress).visible();
					}

				});
			}
		}

		@Override
		protected String[] doInBackground(Object... params)
		{
			if(activity == App.activity)
			{
				try
				{
					// Toggles on the current flag: adding a bookmark also starts API's
					// DownloadHTML task for the page URL, and removing one only calls the server.
					if(!model.isBookmarked)
					{
						API.addContentToBookmarks(App.general.superID, model.id);
						model.isBookmarked = true;
						API.getInstance().new DownloadHTML().execute(webViewURL);
					}

					else if(model.isBookmarked)
					{
						API.removeBookmark(App.general.superID, model.id);
						model.isBookmarked = false;
					}

				}

				// Fehlt App.general, eine DownloadException melden
				catch(NullPointerException e)
				{
					if(App.general == null)
					{
                        App.handleException(new DownloadException(""));
					}

					else
					{
						e.printStackTrace();
					}
				}

				catch (MalformedURLException e)
				{
                    App.handleException(e);
					e.printStackTrace();
				}
				
				catch (DownloadException e)
				{
                    App.handleException(e);
					e.printStackTrace();
				}
				
				catch (APICallErrorException e)
				{
                    App.handleException(e);
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// Applies the same icon rules as onShow to the updated flag: toggling a bookmarked
			// event (type 2) off leaves only event_button visible, as long as App.general is set.
			if(activity == App.activity)
			{
				getRid(R.id.fav_button).gone();
				getRid(R.id.bookmark_full).gone();
				getRid(R.id.bookmark_empty).gone();
				getRid(R.id.event_button).gone();
				getRid(R.id.fav_button_full).gone();
				getRid(R.id.event_button_full).gone();

				if (model.isBookmarked)
				{
					if (model.type != 2)
						getRid(R.id.bookmark_full).visible();
					else getRid(R.id.event_button_full).visible();

				}

				if (!model.isBookmarked)
				{
					if (model.type != 2)
						getRid(R.id.bookmark_empty).visible();
					else getRid(R.id.event_button).visible();

				}

				if (App.general == null)
				{
					if (model.type != 2)
						getRid(R.id.bookmark_full).visible();
					else getRid(R.id.event_button_full).visible();


				}

				// The progress view shown in onPreExecute is hidden again here.
				getRid(R.id.Progress).gone();
			}
		}
	}
}
