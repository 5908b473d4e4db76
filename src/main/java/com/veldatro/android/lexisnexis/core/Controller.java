/*
 * Drives one screen section through its lifecycle. A presenter calls doCreate first, then query()
 * or show(). A load runs onQuery on a background task, and its success or failure comes back on
 * the UI thread to onQuerySuccess or onQueryFailure. Showing calls onShow, sets the bars for the
 * concrete subclass and brings the assigned ViewFlipper child into view. Three flags are shared by
 * the public methods and the inner task. isQuerying blocks a second load while one runs, isQueried
 * skips reloading until setModel or forceRequery clears it, and isShowing blocks re-entry into
 * show.
 */
package com.veldatro.android.lexisnexis.core;

import android.app.ProgressDialog;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.veldatro.android.lexisnexis.R;
import com.veldatro.android.lexisnexis.controllers.ContentWebView;
import com.veldatro.android.lexisnexis.controllers.RegistrationFieldsOfLaw;
import com.veldatro.android.lexisnexis.controllers.RegistrationTopics;
import com.veldatro.android.lexisnexis.controllers.SearchFilter;
import com.veldatro.android.lexisnexis.pojos.ContentList;

public abstract class Controller<ModelType> {

    public UiQuery ui;
    public ViewFlipper viewFlipper;
    public int segmentPosition = 0;
    protected ModelType model;
    protected Presenter activity;
    /**
     * True from the moment a task is started until its onPostExecute runs, on both the success and
     * failure paths.
     */
    private boolean isQuerying;
    /**
     * Set only by doQuerySuccess; cleared by doCreate, forceRequery and the single-argument
     * setModel(ModelType).
     */
    private boolean isQueried;
    private ProgressDialog dialog;
    private AsyncTask asyncTask;
    private boolean isShowing;
    private boolean isFullScreen;
    /**
     * Child index that showViewFlipper brings forward; it changes only when assignViewFlipper
     * finds the flipper view.
     */
    protected int viewFlipperIndex;

    public ContentList.Type type;

    public void setModel(ModelType model) {
        // The comparison is by identity, so passing the same instance keeps the loaded state,
        // while any other instance forces the next query() or show() to load again.
        if (model != this.model) {
            this.model = model;
            forceRequery();
        }
    }

    public void setType(ContentList.Type type) {
        this.type = type;
    }

    public void forceRequery() {
        this.isQueried = false;
    }

    public ModelType getModel() {
        return model;
    }

    /**
     * Unlike setModel(ModelType), this cast is unchecked and does not clear isQueried, so the next
     * show() displays without reloading.
     */
    public void setModel(Model<?> otherModel) {
        this.model = (ModelType) otherModel;
    }

    /**
     * Resets all three flags so a controller that is created again starts with no load in progress
     * or done; exceptions from onCreate are reported, not thrown.
     */
    public void doCreate(Presenter activity) {
        this.isQuerying = false;
        this.isQueried = false;
        this.isShowing = false;

        this.activity = activity;
        this.ui = activity.ui;

        try {
            onCreate();
        } catch (Exception e) {
            App.handleException(e);
        }
    }

    protected void onCreate() throws Exception {

    }

    public void doDestroy() {
        try {
            onDestroy();
        } catch (Exception e) {
            App.handleException(e);
        }
    }

    protected void onDestroy() throws Exception {

    }

    /**
     * An exception in onPreQuery counts as a veto and also goes through doQueryFailure, which
     * closes the dialog, stops Progress and reports it.
     */
    private boolean doPreQuery() {
        boolean _onPreQuery;

        try {
            _onPreQuery = onPreQuery();
        } catch (Exception e) {
            _onPreQuery = false;
            doQueryFailure(e);
        }

        return _onPreQuery;
    }

    protected boolean onPreQuery() throws Exception {
        return true;
    }

    /**
     * Returns early while a load runs or after one succeeded. Off the UI thread it re-posts
     * itself, because AsyncTask has to be started from the main thread.
     */
    public void query() {
        if (this.isQuerying || this.isQueried) {
            return;
        }

        if (!isUiThread()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    query();
                }
            });

            return;
        }

        if (!doPreQuery()) {
            return;
        }

        this.isQuerying = true;

        asyncTask = new AsyncTask();
        // With show false, a successful load only marks the model loaded and does not call doShow.
        asyncTask.show = false;
        asyncTask.execute((Object[])null);
    }

    private void doQuery() throws Exception {
        onQuery();
    }

    abstract protected void onQuery() throws Exception;

    private void doQuerySuccess() {
        // Marked before onQuerySuccess runs, so query() or show() called from that hook do not
        // start another load.
        this.isQueried = true;

        closeProgressDialog();

        try {
            onQuerySuccess();
        } catch (Exception e) {
            App.handleException(e);
        }
    }

    protected void onQuerySuccess() throws Exception {

    }

    /**
     * Order: dialog closed, subclass hook, Progress stopped, then the original exception reported.
     * The hook's own exception is reported separately so the original is still reported.
     */
    private void doQueryFailure(Exception e) {
        closeProgressDialog();

        try {
            onQueryFailure(e);
        } catch (Exception e2) {
            App.handleException(e2);
        }
        Progress.stop();

        App.handleException(e);
    }

    protected void onQueryFailure(Exception e) throws Exception {
    }

    private static boolean isUiThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * isShowing blocks re-entry until doShow finishes. A load that query() started is shown when it
     * ends. If nothing is loaded yet and onPreQuery agrees, showing waits for the load. Otherwise
     * it shows at once, possibly without data.
     */
    public void show() {
        if (this.isShowing) {
            return;
        }

        if (!isUiThread()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            });

            return;
        }

        this.isShowing = true;

        // A load already in flight is told to show when it ends instead of starting a second task.
        if (this.isQuerying) {
            asyncTask.show = true;
        } else if (!this.isQueried && doPreQuery()) {
            this.isQuerying = true;
            asyncTask = new AsyncTask();
            asyncTask.show = true;
            asyncTask.execute((Object[])null);
        } else {
            doShow();
        }
    }

    private void doShow() {
        Log.v(getClass().toString(), "show");
        try {
            onShow();
        } catch (Exception e) {
            App.handleException(e);
        }

        // Runs even when onShow threw, so the flipper still changes child; isShowing is cleared
        // only afterwards.
        showViewFlipper();

        this.isShowing = false;
    }

    abstract protected void onShow() throws Exception;

    /**
     * Returns true if there is no model data
     */
    public boolean isEmpty() {
        return model == null;
    }

    /*
     * ViewFlipper
     */
    public int getViewFlipperIndex() {
        return this.viewFlipperIndex;
    }

    public void assignViewFlipper(int viewFlipperId, int index) {
        // When the id finds no view, viewFlipper becomes null and the old index is kept.
        viewFlipper = (ViewFlipper) ui.id(viewFlipperId).getView();
        if (viewFlipper != null) {
            viewFlipperIndex = index;
        }
    }

    public boolean hasViewFlipperAssigned(int viewFlipperId, int index) {
        return viewFlipper != null && viewFlipper.getId() == viewFlipperId
                && viewFlipperIndex == index;
    }

    protected void toggleViewFlipperToFullscreen() {
        if (!isFullScreen) {
            makeViewFlipperFullscreen();
        } else {
            makeViewFlipperBackToNormalSize();
        }
    }

    /**
     * Width is set to 100 percent of the activity's width. The params must be set again for the
     * new width to take effect. The cast requires the container's parent to be a RelativeLayout.
     */
    protected void makeViewFlipperFullscreen() {
        isFullScreen = true;
        ui.id(R.id.view_left_shadow).gone();
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ui.id(R.id.flipperContainer).as(View.class).getLayoutParams();
        layoutParams.width = activity.getPercentageWidth(100);
        ui.id(R.id.flipperContainer).as(View.class).setLayoutParams(layoutParams);
    }

    protected void makeViewFlipperBackToNormalSize() {
        ui.id(R.id.view_left_shadow).visible();
        isFullScreen = false;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ui.id(R.id.flipperContainer).as(View.class).getLayoutParams();
        layoutParams.width = activity.getPercentageWidth(NousActivity.MAIN_VIEW_WIDTH_P);
        ui.id(R.id.flipperContainer).as(View.class).setLayoutParams(layoutParams);
    }

    /**
     * Hides the masker and all three bars first, then shows only the one that matches this
     * subclass, so no bar from the previous screen is left visible. Exceptions are only printed.
     */
    private void showViewFlipper() {
        try {
            activity.disableMenu = false;
            ui.id(R.id.registration_bar).gone();
            ui.id(R.id.defaultFlipperMasker).gone();
            ui.id(R.id.web_bar).gone();
            ui.id(R.id.nav_bar).gone();

            // The slide-in and masker apply only to a child past index 0 in a flipper other than
            // the default one, and only on tablets with tablet support enabled.
            if (viewFlipperIndex >= 1) {
                if (viewFlipper != ui.id(R.id.ViewFlipperDefault)
                        .getView()) {
                    if (Utils.getDeviceType(activity) == Utils.DeviceType.TABLET && App.supportTablet) {
                        // Animate default flipper container
                        View flipper = ui.id(R.id.flipperContainerDefault).as(View.class);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) flipper.getLayoutParams();
                        // 20 dp in pixels; at density 2.0 this is 40 px, and the animation below
                        // starts 280 px to the right and ends at 0.
                        int newMargin = (int) (20 * activity.getDisplayMetrics().density);
                        // The margin is written into the existing params object, and the animation
                        // runs only when the margin changes, so later shows at the same margin do
                        // not slide again.
                        if (params.leftMargin != newMargin) {
                            params.leftMargin = newMargin;
                            TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 140 * activity.getDisplayMetrics().density, Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
                            anim.setInterpolator(new AccelerateDecelerateInterpolator());
                            anim.setDuration(App.animDuration);
                            ui.id(R.id.flipperContainerDefault).as(View.class).startAnimation(anim);
                        }
                        // For these three screens the masker covers the default flipper and, being
                        // clickable, takes the touches meant for it. Only SearchFilter makes a tap
                        // hide the masker and return to child 0.
                        if (this instanceof SearchFilter || this instanceof RegistrationFieldsOfLaw || this instanceof RegistrationTopics) {
                            ui.id(R.id.defaultFlipperMasker).visible();
                            View defaultFlipperMasker = ui.id(R.id.defaultFlipperMasker).as(View.class);
                            defaultFlipperMasker.setClickable(true);
                            if (this instanceof SearchFilter) {
                                defaultFlipperMasker.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ui.id(R.id.defaultFlipperMasker).gone();
                                        activity.showBackByViewFlipper(0);
                                    }
                                });
                            }

                        }
                    }
                }
            }

            if (this instanceof ContentWebView) {
                ui.id(R.id.web_bar).visible();
            } else if (this instanceof RegistrationFieldsOfLaw || this instanceof RegistrationTopics) {
                // Registration screens turn off the menu and the back action and show the
                // registration bar for this flipper index.
                activity.disableMenu = true;
                activity.setVisible(true, R.id.registration_bar, viewFlipperIndex);
                activity.setNoBackAvailable(true);
            } else {
                ui.id(R.id.nav_bar).visible();
            }

            // Null when no flipper was assigned or the lookup failed; the bars are still updated.
            if (viewFlipper != null) {
                Presenter.showViewFlipper(viewFlipper, viewFlipperIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected boolean showBack() {
        return this.activity.showBackByViewFlipper();
    }

    /**
     * Needs a running asyncTask, for example a call from onQuery. publishProgress moves the dialog
     * creation to the UI thread, and a dialog that is already open blocks a second one.
     */
    protected void showProgressDialog() {
        if (this.dialog == null) {
            this.asyncTask.showProgressDialog();
        }
    }

    private void closeProgressDialog() {
        // The field is cleared only when dismiss succeeds; dismiss errors are ignored.
        if (this.dialog != null) {
            try {
                this.dialog.dismiss();
                this.dialog = null;
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Runs one load. onPreExecute starts Progress on the UI thread, doInBackground calls onQuery
     * off it, and onPostExecute sends the result to the success or failure path on the UI thread.
     */
    private class AsyncTask extends android.os.AsyncTask {

        /**
         * Set by show(), also while the task is running, to ask for doShow after a successful
         * load.
         */
        private boolean show;

        private void showProgressDialog() {
            publishProgress();
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);

            // Blocking dialog: indeterminate and not cancelable, with an empty title;
            // closeProgressDialog removes it on success or failure.
            dialog = ProgressDialog.show(activity, "", "Loading ...", false,
                    false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Progress.start();
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The exception is returned as the result rather than thrown, so onPostExecute gets it
            // and can tell failure (non-null) from success (null).
            Exception e = null;

            try {
                doQuery();
            } catch (Exception ex) {
                e = ex;
            }

            return e;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            if (result != null) {
                // Cleared first, so a later query() or show() loads again.
                isQuerying = false;
                isShowing = false;
                // The failure path does not call doShow, so a requested show is dropped;
                // Progress.stop is called inside doQueryFailure.
                doQueryFailure((Exception) result);
            } else {
                doQuerySuccess();

                // Cleared before doShow; isQuerying stays true until doShow returns.
                asyncTask = null;

                if (show) {
                    doShow();
                }

                isQuerying = false;
                Progress.stop();
            }
        }

    }

}
