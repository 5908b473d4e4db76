/*
 * Drives a content WebView and its header widgets through the activity cast to Presenter. Links to
 * the app's own web service load in place and hide the header, while any other link opens in an
 * external ACTION_VIEW activity. When the starting page finishes loading, or any page while
 * isOffline is set, the full header and the matching bookmark or event button come back. Other
 * pages only show their title, and the progress bar hides 500 ms after each finish.
 */
package com.veldatro.android.lexisnexis.widgets;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldatro.android.lexisnexis.R;
import com.veldatro.android.lexisnexis.core.App;
import com.veldatro.android.lexisnexis.core.Presenter;

public class ExtendedWebViewClient extends WebViewClient {

    /**
     * Taken from App.activity at construction, so that activity must implement Presenter.
     */
    private Presenter presenter;

    public String startingURL;
    private String startingTitle;
    private boolean isBookmarked;
    private int modelType;
    /**
     * Public so callers can set it; when true, every finished page is treated like the starting
     * page.
     */
    public boolean isOffline;
    private int viewFlipperIndex;

    /**
     * Title, bookmark state, model type and flipper index keep their defaults (null, false, 0, 0),
     * so on the starting page the header text is null and the empty bookmark button shows.
     */
    public ExtendedWebViewClient(String webViewURL) {

        startingURL = webViewURL;
        presenter = (Presenter) App.activity;
        isOffline = false;
    }

    public ExtendedWebViewClient(String webViewURL, String startingTitle, boolean isBookmarked, int modelType, int viewFlipperIndex) {

        startingURL = webViewURL;
        presenter = (Presenter) App.activity;
        this.startingTitle = startingTitle;
        this.isBookmarked = isBookmarked;
        this.modelType = modelType;
        isOffline = false;
        this.viewFlipperIndex = viewFlipperIndex;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        presenter.getIdInFlipper(R.id.progress_bar, viewFlipperIndex).visible();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        try {

            // A substring test, so the service address anywhere in the URL, even inside a query
            // parameter, keeps the link in the WebView.
            if (url.contains("https://ws.legal-news.example/")) {
                Log.w("ln", url);
                Log.w("ln", "https://ws.legal-news.example/");

                // Links to the own web service are loaded inside the WebView
                presenter.ui.id(R.id.progress_bar).visible();
                view.loadUrl(url);
                presenter.ui.id(R.id.content_header).text("Lade ...");
                presenter.ui.id(R.id.content_date).gone();
                presenter.ui.id(R.id.content_field_of_law_button_list).gone();
                presenter.ui.id(R.id.content_topics_button_list).gone();
                presenter.ui.id(R.id.fav_button).gone();
                presenter.ui.id(R.id.fav_button_full).gone();
                presenter.ui.id(R.id.bookmark_full).gone();
                presenter.ui.id(R.id.bookmark_empty).gone();
                presenter.ui.id(R.id.event_button).gone();
                presenter.ui.id(R.id.event_button_full).gone();
                presenter.ui.id(R.id.HeaderText).gone();
            } else {

                // Otherwise, the link is not for a page on my site, so launch another Activity that handles URLs
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));

                // Throws ActivityNotFoundException when no app handles the URL; it is caught below
                // and only logged.
                presenter.startActivity(intent);

                System.out.println(url);

            }
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        // Returning true tells the WebView not to load the URL itself; own-service links were
        // loaded explicitly above.
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        if (isOffline) {
            Log.w("ln", "URL: " + url);
        }

        if (startingURL.equals(url) || isOffline) {

            view.clearHistory();

            presenter.ui.id(R.id.content_header).visible();
            presenter.ui.id(R.id.content_header).text(startingTitle);
            presenter.ui.id(R.id.content_date).visible();
            presenter.ui.id(R.id.content_field_of_law_button_list).visible();
            presenter.ui.id(R.id.content_topics_button_list).visible();
            presenter.ui.id(R.id.content_red_stripe).visible();
            presenter.ui.id(R.id.HeaderText).visible();

            if (isBookmarked) {

                // Type 2 selects the event buttons, the same test as in
                // Content.checkBookmarkStatus.
                if (modelType != 2) {
                    presenter.ui.id(R.id.bookmark_full).visible();
                } else {
                    presenter.ui.id(R.id.event_button_full).visible();
                }
            } else {
                if (modelType != 2) {
                    presenter.ui.id(R.id.bookmark_empty).visible();
                } else {
                    presenter.ui.id(R.id.event_button).visible();
                }
            }
        } else {

            // Pages reached through links get only their title; the other header widgets stay
            // hidden.
            presenter.ui.id(R.id.content_header).text(view.getTitle());
        }

        // Hides the bar after 500 ms, looking it up again when the Runnable runs.
        presenter.getIdInFlipper(R.id.progress_bar, viewFlipperIndex).getView().postDelayed(
                new Runnable() {
                    public void run() {

                        presenter.getIdInFlipper(R.id.progress_bar, viewFlipperIndex).gone();
                    }
                },
                500);
    }
}
