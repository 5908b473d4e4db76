/*
 * Base activity for the app's main screens, handling what sits around the content: the navigation
 * menu, a loading fade, header widgets and back-key handling. setContentView wires either the
 * tablet side menu or the phone button bar and highlights the entry for the current activity's
 * class. Registered Controllers share this activity and its back ViewFlipper. Back handling walks
 * them in registration order together with the public backStack list. App.presenter points at the
 * foreground instance between onResume and onPause. App.wasStartedInteranly is raised before each
 * hand-off to the base activity's back handling and cleared once the activity is finishing.
 */
package com.veldatro.android.lexisnexis.core;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.veldatro.android.lexisnexis.Bookmarks;
import com.veldatro.android.lexisnexis.Events;
import com.veldatro.android.lexisnexis.More;
import com.veldatro.android.lexisnexis.News;
import com.veldatro.android.lexisnexis.R;
import com.veldatro.android.lexisnexis.Search;
import com.veldatro.android.lexisnexis.UserManagement;
import com.veldatro.android.lexisnexis.controllers.LoginInfo;
import com.veldatro.android.lexisnexis.controllers.MoreWebView;
import com.veldatro.android.lexisnexis.controllers.SearchFilter;
import com.veldatro.android.lexisnexis.pojos.BackStackItem;
import com.veldatro.android.lexisnexis.pojos.ContentList;

import java.util.ArrayList;
import java.util.List;

/**
 * Presenter class, not really. But this class manages situation
 * "under the glass" including button handling.
 *
 */
public abstract class Presenter extends NousActivity {

	/**
	 * Shared by every Presenter and built once in the static block; fades the loading view out,
	 * and fill-after keeps it at zero alpha when done.
	 */
	private static Animation loadingAnimation;
	/**
	 * Shared fade-in for the content view. Its 150 ms start offset equals the loading fade's
	 * duration, so content only starts to appear once loading has faded.
	 */
	private static Animation contentAnimation;
	/**
	 * Takes effect only if set through useLoading(boolean) before onPostCreate runs; when false,
	 * the Loading and Content views are never touched.
	 */
	private boolean useLoading;

	/**
	 * Static initializer. Loading animation will fade out the
	 * loading view. The content animation will fade in content.
	 */
	static {
		loadingAnimation = new AlphaAnimation(1f, 0f);
		loadingAnimation.setInterpolator(new LinearInterpolator());
		loadingAnimation.setDuration(150);
		loadingAnimation.setFillAfter(true);
		loadingAnimation.setFillEnabled(true);
		// Offset 150 plus duration 200 means content reaches full opacity 350 ms after onReady
		// starts both animations.
		contentAnimation = new AlphaAnimation(0f, 1f);
		contentAnimation.setInterpolator(new LinearInterpolator());
		contentAnimation.setStartOffset(150);
		contentAnimation.setDuration(200);
		contentAnimation.setFillAfter(true);
		contentAnimation.setFillEnabled(true);
	}
    
	/**
	 * While true, every tablet menu click handler ignores the click; the phone buttons do not
	 * check it.
	 */
	public boolean disableMenu = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ui.hardwareAccelerated11();
	}

	@Override
	protected void onStop() {
		// Clears the flag only on a real finish, so a stop caused by another activity coming to
		// the front keeps the value set by the back handlers.
		if (isFinishing()) {
			App.wasStartedInteranly = false;
		}
		super.onStop();
	}
	
	/**
	 * Registration order matters: resetView, onKeyDown, showFirstController and
	 * showBackByViewFlipper each act on the first controller that matches.
	 */
	private List<Controller> controllers = new ArrayList<Controller>();
	
	@Override
	protected void onDestroy() {
		// Every registered controller gets doDestroy before the activity's own teardown.
		for (Controller<?> c : controllers) {
			c.doDestroy();
		}
		super.onDestroy();
	}

	/**
	 * Set content view and set handler for event bubblings
	 * e.g. navigation buttons.
	 */
	@Override
	public void setContentView(int layoutResID) {
		// Inflate first so the ui lookups below find views of the new layout; the layout must
		// contain the tablet or phone id set chosen next.
		super.setContentView(layoutResID);

		// Tablet
		if (Utils.getDeviceType(this) == Utils.DeviceType.TABLET && App.supportTablet) {

			// Raises the static flags App.loadDefaultView and News.resetView before starting News
			// with the fade transition.
			ui.id(R.id.nav_news).clicked(new View.OnClickListener() {
				public void onClick(View v) {
					if (!disableMenu) {
						App.loadDefaultView = true;
						News.resetView = true;
						startActivityWithAnimation(News.class);
					}
				}
			});

			// Logged-in users go to News with App.loadPersonalView set. Otherwise UserManagement
			// opens with App.startedFrom set to NEWS, and LoginInfo is marked for personal news,
			// not events.
			ui.id(R.id.nav_news_pers).clicked(new View.OnClickListener() {
				public void onClick(View v) {
					if (!disableMenu) {
						if (App.isLoggedIn == true) {
							App.loadPersonalView = true;
							News.resetView = true;
							startActivityWithAnimation(News.class);
						}
						if (App.isLoggedIn == false) {
							App.startedFrom = App.startedActivityFrom.NEWS;
							startActivity(new Intent(getBaseContext(), UserManagement.class));
							overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
							LoginInfo.isPersonalNews = true;
							LoginInfo.isPersonalEvents = false;
						}
					}
				}
			});

			ui.id(R.id.nav_search).clicked(new View.OnClickListener() {
				public void onClick(View v) {
					if (!disableMenu) {
						Search.resetView = true;
						startActivityWithAnimation(Search.class);
					}
				}
			});

			ui.id(R.id.nav_events).clicked(new View.OnClickListener() {
				public void onClick(View v) {
					if (!disableMenu) {
						App.loadDefaultView = true;
						Events.resetView = true;
						startActivityWithAnimation(Events.class);
					}
				}
			});
			
			// Mirror of the personal news item: startedFrom is EVENTS, and the LoginInfo flags are
			// set the other way round.
			ui.id(R.id.nav_events_pers).clicked(new View.OnClickListener() {
				public void onClick(View v) {
					if (!disableMenu) {
						if (App.isLoggedIn == true) {
							App.loadPersonalView = true;
							Events.resetView = true;
							startActivityWithAnimation(Events.class);
						}
						if (App.isLoggedIn == false) {
							App.startedFrom = App.startedActivityFrom.EVENTS;
							startActivity(new Intent(getBaseContext(), UserManagement.class));
							overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
							LoginInfo.isPersonalEvents = true;
							LoginInfo.isPersonalNews = false;
						}
					}
				}
			});

			ui.id(R.id.nav_bookmarks).clicked(new View.OnClickListener() {
				public void onClick(View v) {
					if (!disableMenu) {
						Bookmarks.resetView = true;
						startActivityWithAnimation(Bookmarks.class);
					}
				}
			});

			ui.id(R.id.nav_more).clicked(new View.OnClickListener() {
				public void onClick(View v) {
					if (!disableMenu) {
						More.resetView = true;
						startActivityWithAnimation(More.class);
					}
				}
			});
			
			// All seven indicators are hidden and all seven items unselected first, so only the
			// item picked below ends up highlighted.
			ui.id(R.id.news_butt_indicator).invisible();
			ui.id(R.id.news_pers_butt_indicator).invisible();
			ui.id(R.id.search_butt_indicator).invisible();
			ui.id(R.id.events_butt_indicator).invisible();
			ui.id(R.id.events_pers_butt_indicator).invisible();
			ui.id(R.id.bookmarks_butt_indicator).invisible();
			ui.id(R.id.more_butt_indicator).invisible();
			
			ui.id(R.id.nav_news).selected(false);
			ui.id(R.id.nav_news_pers).selected(false);
			ui.id(R.id.nav_search).selected(false);
			ui.id(R.id.nav_events).selected(false);
			ui.id(R.id.nav_events_pers).selected(false);
			ui.id(R.id.nav_bookmarks).selected(false);
			ui.id(R.id.nav_more).selected(false);
			
			// The plain style is reset only when news_text exists; the other six text views are
			// then assumed to exist too.
			if (ui.id(R.id.news_text).as(TextView.class) != null) {
				ui.id(R.id.news_text).as(TextView.class).setTextAppearance(this, R.style.TextAppearance_TabletMenu);
				ui.id(R.id.news_pers_text).as(TextView.class).setTextAppearance(this, R.style.TextAppearance_TabletMenu);
				ui.id(R.id.search_nav_text).as(TextView.class).setTextAppearance(this, R.style.TextAppearance_TabletMenu);
				ui.id(R.id.events_nav_text).as(TextView.class).setTextAppearance(this, R.style.TextAppearance_TabletMenu);
				ui.id(R.id.events_pers_nav_text).as(TextView.class).setTextAppearance(this, R.style.TextAppearance_TabletMenu);
				ui.id(R.id.bookmarks_nav_text).as(TextView.class).setTextAppearance(this, R.style.TextAppearance_TabletMenu);
				ui.id(R.id.more_nav_text).as(TextView.class).setTextAppearance(this, R.style.TextAppearance_TabletMenu);
			}

			// Highlights the item matching this activity's class with selected state, selected
			// text style and a fixed background colour. The personal news and events items are
			// never highlighted, and an activity of any other class gets no highlight.
			if (this instanceof News) {
				ui.id(R.id.news_text).as(TextView.class).setTextAppearance(this, R.style.TextAppearance_TabletMenu_Selected);
				ui.id(R.id.nav_news).as(View.class).setSelected(true);
				ui.id(R.id.nav_news).as(RelativeLayout.class).setBackgroundColor(Color.parseColor("#839cb4"));
			} else if (this instanceof Search) {
				ui.id(R.id.search_nav_text).as(TextView.class).setTextAppearance(this, R.style.TextAppearance_TabletMenu_Selected);
				ui.id(R.id.nav_search).as(View.class).setSelected(true);
				ui.id(R.id.nav_search).as(RelativeLayout.class).setBackgroundColor(Color.parseColor("#839cb4"));
			} else if (this instanceof Events) {
				ui.id(R.id.events_nav_text).as(TextView.class).setTextAppearance(this, R.style.TextAppearance_TabletMenu_Selected);
				ui.id(R.id.nav_events).as(RelativeLayout.class).setBackgroundColor(Color.parseColor("#839cb4"));
				ui.id(R.id.nav_events).as(View.class).setSelected(true);
			} else if (this instanceof Bookmarks) {
				ui.id(R.id.nav_bookmarks).as(View.class).setSelected(true);
				ui.id(R.id.bookmarks_nav_text).as(TextView.class).setTextAppearance(this, R.style.TextAppearance_TabletMenu_Selected);
				ui.id(R.id.nav_bookmarks).as(RelativeLayout.class).setBackgroundColor(Color.parseColor("#839cb4"));
			} else if (this instanceof More) {
				ui.id(R.id.nav_more).as(View.class).setSelected(true);
				ui.id(R.id.more_nav_text).as(TextView.class).setTextAppearance(this, R.style.TextAppearance_TabletMenu_Selected);
				ui.id(R.id.nav_more).as(RelativeLayout.class).setBackgroundColor(Color.parseColor("#839cb4"));
			}
			
		}
		// Phone
		else {

			// Phone buttons only raise the target's resetView flag and start it; there is no login
			// or disableMenu check.
			ui.id(R.id.newsButton).clicked(new View.OnClickListener() {
				public void onClick(View v) {
					News.resetView = true;
					startActivityWithAnimation(News.class);
				}
			});

			ui.id(R.id.searchButton).clicked(new View.OnClickListener() {
				public void onClick(View v) {
					Search.resetView = true;
					startActivityWithAnimation(Search.class);
				}
			});

			ui.id(R.id.eventsButton).clicked(new View.OnClickListener() {
				public void onClick(View v) {
					Events.resetView = true;
					startActivityWithAnimation(Events.class);
				}
			});

			ui.id(R.id.bookmarksButton).clicked(new View.OnClickListener() {
				public void onClick(View v) {
					Bookmarks.resetView = true;
					startActivityWithAnimation(Bookmarks.class);
				}
			});

			ui.id(R.id.moreButton).clicked(new View.OnClickListener() {
				public void onClick(View v) {
					More.resetView = true;
					startActivityWithAnimation(More.class);
				}
			});

			// Each icon and label gets colorActive when this activity is an instance of that
			// screen's class, and white otherwise. An activity of none of these classes shows all
			// white.
			int colorActive = Color.parseColor("#ed1c24"), colorInactive = Color.WHITE;
			ui.id(R.id.newsButton).as(ImageView.class).setColorFilter(this instanceof News ? colorActive : colorInactive);
			ui.id(R.id.searchButton).as(ImageView.class).setColorFilter(this instanceof Search ? colorActive : colorInactive);
			ui.id(R.id.eventsButton).as(ImageView.class).setColorFilter(this instanceof Events ? colorActive : colorInactive);
			ui.id(R.id.bookmarksButton).as(ImageView.class).setColorFilter(this instanceof Bookmarks ? colorActive : colorInactive);
			ui.id(R.id.moreButton).as(ImageView.class).setColorFilter(this instanceof More ? colorActive : colorInactive);
			ui.id(R.id.newsText).as(TextView.class).setTextColor(this instanceof News ? colorActive : colorInactive);
			ui.id(R.id.searchText).as(TextView.class).setTextColor(this instanceof Search ? colorActive : colorInactive);
			ui.id(R.id.eventsText).as(TextView.class).setTextColor(this instanceof Events ? colorActive : colorInactive);
			ui.id(R.id.bookmarksText).as(TextView.class).setTextColor(this instanceof Bookmarks ? colorActive : colorInactive);
			ui.id(R.id.moreText).as(TextView.class).setTextColor(this instanceof More ? colorActive : colorInactive);

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set here and cleared in onPause, so App.presenter is null whenever no Presenter is in
		// the foreground.
		App.presenter = this;
	}

	@Override
	protected void onPause() {
		// Halts any auto-flipping of the back flipper while the activity is not in front.
		if (viewFlipperForBack != null) {
			viewFlipperForBack.stopFlipping();
		}
		App.presenter = null;
		super.onPause();
	}

	protected void useLoading(boolean use) {
		useLoading = use;
	}

	@Override
	public int getScreenOrientation() {
		// Derived from the raw display size, not the configuration. For example, 800x1280 gives
		// PORTRAIT, 1280x800 gives LANDSCAPE, and equal sides give SQUARE.
		Display display = getWindowManager().getDefaultDisplay();
		int orientation = Configuration.ORIENTATION_UNDEFINED;
		if(display.getWidth()==display.getHeight()){
			orientation = Configuration.ORIENTATION_SQUARE;
		} else {
			if(display.getWidth() < display.getHeight()){
				orientation = Configuration.ORIENTATION_PORTRAIT;
			} else { 
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			}
		}
		return orientation;
	}

	/**
	 * This method will be called if all UI elements
	 * has been created and also all 'left over' progress
	 * processes are finished by any controller.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// If Progress reports busy, content is hidden behind Loading (only with useLoading) and
		// Progress is disabled. A background thread then polls until it is idle. Otherwise onReady
		// runs at once.
		if (Progress.isBusy()) {
			if (useLoading) {
				ui.id(R.id.Content).invisible();
				ui.id(R.id.Loading).visible();
			}
			Progress.setEnabled(false);
			// Polls every 500 ms. Interrupts are swallowed, so only Progress.isBusy() turning
			// false ends the loop.
			new Thread(new Runnable() {
				public void run() {
					while (Progress.isBusy()) {
						try {
		                    Thread.sleep(500);
		                } catch (InterruptedException e) {}
					}
					// onReady starts view animations, so it is posted to the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							Presenter.this.onReady();							
						}
					});
				}
			}).start();
		} else {
			onReady();
		}

	}

	/**
	 * Overrides should call super: it re-enables Progress, which the busy path of onPostCreate
	 * left disabled.
	 */
	protected void onReady() {
		if (useLoading) {
			// The null checks let a layout without a Loading or Content view still use loading.
			if (ui.id(R.id.Loading).getView() != null)
				ui.id(R.id.Loading).getView().startAnimation(loadingAnimation);
			if (ui.id(R.id.Content).getView() != null)
				ui.id(R.id.Content).getView().startAnimation(contentAnimation);
		}
		Progress.setEnabled(true);
	}

	/**
	 * Returns the back flipper to page 0 through the controller assigned to that page if there is
	 * one. In that case the method returns early and skips the tablet margin step. Otherwise it
	 * flips directly.
	 */
	protected void resetView() {
		if (viewFlipperForBack != null) {
			for (Controller c : controllers) {
				if (c.hasViewFlipperAssigned(viewFlipperForBack.getId(), 0)) {
					c.show();
					return;
				}
			}
			showViewFlipper(viewFlipperForBack, 0);
		}
		if (Utils.getDeviceType(this) == Utils.DeviceType.TABLET && App.supportTablet) {
			View content = ui.id(R.id.flipperContainerDefault).as(View.class);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) content.getLayoutParams();
			// With density 2.0 the margin becomes 320 px and the slide starts 280 px to the left.
			// The check means repeated calls do not replay the slide once the margin is already
			// set.
			int newMargin = (int) (160 * getDisplayMetrics().density);
			if (params.leftMargin != newMargin) {
				params.leftMargin = newMargin;
				TranslateAnimation translateTo = new TranslateAnimation(Animation.ABSOLUTE, -140 * getDisplayMetrics().density, Animation.ABSOLUTE, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
				translateTo.setInterpolator(new AccelerateDecelerateInterpolator());
				translateTo.setDuration(App.animDuration);
				ui.id(R.id.flipperContainerDefault).as(View.class).startAnimation(translateTo);

				View defaultFlipperMasker = ui.id(R.id.defaultFlipperMasker).as(View.class);
				// The masker over the default flipper stops taking clicks once the content is back
				// in place.
				defaultFlipperMasker.setClickable(false);
			}
		}
	}

	/**
	 * Searches only inside child flipperIndex of R.id.ViewFlipper, so the same id reused on
	 * several pages resolves to that page's view.
	 */
	public UiQuery idInFlipper(int id, int flipperIndex) {
		ViewFlipper flipper = ui.id(R.id.ViewFlipper).as(ViewFlipper.class);
		View view = flipper.getChildAt(flipperIndex);
		return new UiQuery(view).id(id);
	}

	/**
	 * Same as idInFlipper, but inside R.id.ViewFlipperDefault.
	 */
	public UiQuery idInDefaultFlipper(int id, int flipperIndex) {
		ViewFlipper flipper = ui.id(R.id.ViewFlipperDefault).as(ViewFlipper.class);
		View view = flipper.getChildAt(flipperIndex);
		return new UiQuery(view).id(id);
	}

	/**
	 * -1 never satisfies flipperIndex > 0, so this always targets the activity-level HeaderText.
	 */
	public void setHeaderText(String text) {
		setHeaderText(text, -1);
	}
	
	/**
	 * Routing rule shared with the header helpers below. On a supported tablet with index above 0,
	 * the lookup goes inside that page of R.id.ViewFlipper; index 0 or a phone uses the
	 * activity-wide lookup. Hiding uses GONE, not INVISIBLE.
	 */
	public void setVisible(boolean visible, int layoutId, int flipperIndex) {
		UiQuery uiQuery;
		if (Utils.getDeviceType(this) == Utils.DeviceType.TABLET && flipperIndex > 0 && App.supportTablet) {
			uiQuery = idInFlipper(layoutId, flipperIndex);
		} else {
			uiQuery = ui.id(layoutId);
		}
		if (visible) {
			uiQuery.visible();
		} else {
			uiQuery.gone();
		}
	}

	/**
	 * Getter form of the same routing, for callers that need the query itself.
	 */
	public UiQuery getIdInFlipper(int layoutId, int flipperIndex) {
		if (Utils.getDeviceType(this) == Utils.DeviceType.TABLET && flipperIndex > 0 && App.supportTablet) {
			return idInFlipper(layoutId, flipperIndex);
		} else {
			return ui.id(layoutId);
		}
	}

	/**
	 * Same routing, but pages come from R.id.ViewFlipperDefault.
	 */
	public UiQuery getIdInDefaultFlipper(int layoutId, int flipperIndex) {
		if (Utils.getDeviceType(this) == Utils.DeviceType.TABLET && flipperIndex > 0 && App.supportTablet) {
			return idInDefaultFlipper(layoutId, flipperIndex);
		} else {
			return ui.id(layoutId);
		}
	}

	public void setHeaderText(String text, int flipperIndex) {
		UiQuery uiQuery;
		if (Utils.getDeviceType(this) == Utils.DeviceType.TABLET && flipperIndex > 0 && App.supportTablet) {
			uiQuery = idInFlipper(R.id.HeaderText, flipperIndex);
		} else {
			uiQuery = ui.id(R.id.HeaderText);
		}
		// A null text removes the header; any other text, including empty, is set and shown.
		if (text == null) {
			uiQuery.gone();
		} else {
			uiQuery.text(text);
			uiQuery.visible();
		}
	}

	/**
	 * Shows or removes the filled star, routed by flipperIndex as in setVisible.
	 */
	public void setHeaderStarButtonFull(boolean visible, int flipperIndex) {
		UiQuery uiQuery;
		if (Utils.getDeviceType(this) == Utils.DeviceType.TABLET && flipperIndex > 0 && App.supportTablet) {
			uiQuery = idInFlipper(R.id.header_star_button, flipperIndex);
		} else {
			uiQuery = ui.id(R.id.header_star_button);
		}
		if (visible) {
			uiQuery.visible();
		} else {
			uiQuery.gone();
		}
	}

	/**
	 * Same for the empty star; callers set both stars to swap between them.
	 */
	public void setHeaderStarButtonEmpty(boolean visible, int flipperIndex) {
		UiQuery uiQuery;
		if (Utils.getDeviceType(this) == Utils.DeviceType.TABLET && flipperIndex > 0 && App.supportTablet) {
			uiQuery = idInFlipper(R.id.header_star_empty_button, flipperIndex);
		} else {
			uiQuery = ui.id(R.id.header_star_empty_button);
		}
		if (visible) {
			uiQuery.visible();
		} else {
			uiQuery.gone();
		}
	}

	public UiQuery getHeaderStarButtonFull(int flipperIndex) {
		if (Utils.getDeviceType(this) == Utils.DeviceType.TABLET && flipperIndex > 0 && App.supportTablet) {
			return idInFlipper(R.id.header_star_button, flipperIndex);
		} else {
			return ui.id(R.id.header_star_button);
		}
	}

	public UiQuery getHeaderStarButtonEmpty(int flipperIndex) {
		if (Utils.getDeviceType(this) == Utils.DeviceType.TABLET && flipperIndex > 0 && App.supportTablet) {
			return idInFlipper(R.id.header_star_empty_button, flipperIndex);
		} else {
			return ui.id(R.id.header_star_empty_button);
		}
	}

	public void setHeaderEventsForNewsButton(boolean visible, int flipperIndex) {
		UiQuery uiQuery;
		if (Utils.getDeviceType(this) == Utils.DeviceType.TABLET && flipperIndex > 0 && App.supportTablet) {
			uiQuery = idInFlipper(R.id.header_events_for_news_button, flipperIndex);
		} else {
			uiQuery = ui.id(R.id.header_events_for_news_button);
		}
		if (visible) {
			uiQuery.visible();
		} else {
			uiQuery.gone();
		}
	}

	public UiQuery getHeaderEventsForNewsButton(int flipperIndex) {
		if (Utils.getDeviceType(this) == Utils.DeviceType.TABLET && flipperIndex > 0 && App.supportTablet) {
			return idInFlipper(R.id.header_events_for_news_button, flipperIndex);
		} else {
			return ui.id(R.id.header_events_for_news_button);
		}
	}

	/**
	 * Always the activity-level user button; there is no flipper routing here.
	 */
	public void setHeaderOptionsButtonVisible(boolean visible) {
		if (!visible)
			ui.id(R.id.header_user_button).gone();
		if (visible)
			ui.id(R.id.header_user_button).visible();
	}

	public void setHeaderSortButton(boolean visible, int flipperIndex) {
		UiQuery uiQuery;
		if (Utils.getDeviceType(this) == Utils.DeviceType.TABLET && flipperIndex > 0 && App.supportTablet) {
			uiQuery = idInFlipper(R.id.header_sort_button, flipperIndex);
		} else {
			uiQuery = ui.id(R.id.header_sort_button);
		}
		if (visible) {
			uiQuery.visible();
		} else {
			uiQuery.gone();
		}
	}

	/**
	 * Only swaps the background drawable between button_blue and button; visibility is left
	 * unchanged.
	 */
	public void setHeaderSortButtonActive(boolean active, int flipperIndex) {
		UiQuery uiQuery;
		if (Utils.getDeviceType(this) == Utils.DeviceType.TABLET && flipperIndex > 0 && App.supportTablet) {
			uiQuery = idInFlipper(R.id.header_sort_button, flipperIndex);
		} else {
			uiQuery = ui.id(R.id.header_sort_button);
		}
		if (active) {
			uiQuery.getView().setBackgroundResource(R.drawable.button_blue);
		} else {
			uiQuery.getView().setBackgroundResource(R.drawable.button);
		}
	}

	public void setHeaderTextButton(String text, int flipperIndex) {
		UiQuery uiQuery;
		if (Utils.getDeviceType(this) == Utils.DeviceType.TABLET && flipperIndex > 0 && App.supportTablet) {
			uiQuery = idInFlipper(R.id.HeaderTextButton, flipperIndex);
		} else {
			uiQuery = ui.id(R.id.HeaderTextButton);
		}
		// Same null rule as setHeaderText, applied to HeaderTextButton.
		if (text == null) {
			uiQuery.gone();
		} else {
			uiQuery.text(text);
			uiQuery.visible();
		}
	}

	public UiQuery getHeaderTextButton(int flipperIndex) {
		if (Utils.getDeviceType(this) == Utils.DeviceType.TABLET && flipperIndex > 0 && App.supportTablet) {
			return idInFlipper(R.id.HeaderTextButton, flipperIndex);
		} else {
			return ui.id(R.id.HeaderTextButton);
		}
	}

	public void startActivityWithAnimation(Class<? extends NousActivity> targetActivity) {
		Intent intent = new Intent(this, targetActivity);
		startActivityWithAnimation(intent);
	}
	
	/**
	 * overridePendingTransition must follow the start call directly for the fade to replace the
	 * default transition.
	 */
	public void startActivityWithAnimation(final Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	
	/**
	 * Null until useViewFlipperForBack is called; read by back handling, resetView and onPause.
	 */
	private ViewFlipper viewFlipperForBack;
	
	/**
	 * Updated only by showViewFlipper(int, int); the static overload and the back handlers leave
	 * it unchanged.
	 */
	public int viewFlipperIndex;
	
	/**
	 * When true, back goes to the controller of the previous page. When false, back always goes to
	 * the controller of page 0.
	 */
	private boolean viewFlipperHirachyisFlat = true;
	
	/**
	 * When true, onKeyDown skips the webview and back-stack handling and routes the key by the
	 * current page's controller.
	 */
	private boolean viewFlipperDoNotFlipOnBack = false;
	
	public void showViewFlipper(int uiID, final int pos) {
		ViewFlipper flipper = (ViewFlipper) ui.id(uiID).getView();
		showViewFlipper(flipper, pos);
		// pos is recorded even if no flipper was found, since the static overload ignores null.
		viewFlipperIndex = pos;
	}
	
	public static void showViewFlipper(ViewFlipper flipper, final int pos) {
		// Skips setDisplayedChild when pos is already shown, avoiding a redundant flip.
		if (flipper != null && flipper.getDisplayedChild() != pos) {
			flipper.setDisplayedChild(pos);
		}
	}
	
	/**
	 * Looks up the view, so it must be called after setContentView.
	 */
	public void useViewFlipperForBack(int viewFlipperUiID) {
		viewFlipperForBack = (ViewFlipper) ui.id(viewFlipperUiID).getView();
	}
	
	protected void setViewFlipperHirachyIsFlat(boolean is) {
		viewFlipperHirachyisFlat = is;
	}
	
	protected void setViewFlipperDoNotFlipOnBack(boolean doNot) {
		viewFlipperDoNotFlipOnBack = doNot;
	}
	
	/**
	 * When true, onKeyDown returns false for every key before any handling here.
	 */
	private boolean noBackAvailable = false; 
	
	public void setNoBackAvailable(boolean noBackAvailable) {
		this.noBackAvailable = noBackAvailable;
	}
	
	public ViewFlipper getViewFlipper() {
		return viewFlipperForBack;
	}

	/**
	 * Order of checks: noBackAvailable, then controller-only mode, then webview history, then the
	 * back stack and page 0. Anything not consumed marks App.wasStartedInteranly and goes to the
	 * base activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int pos = viewFlipperForBack.getDisplayedChild();
		if (noBackAvailable) {
			return false;
		}
		if (viewFlipperDoNotFlipOnBack) {
			// Only the controller on the shown page counts. A MoreWebView handles back itself; any
			// other controller passes the key to the base activity. With no match, the key falls
			// through to the end.
			for (Controller<?> controller : controllers) {
				if (controller.hasViewFlipperAssigned(viewFlipperForBack.getId(), pos)) {
					if (controller instanceof MoreWebView) {
						// Custom back behaviour.
						return controller.showBack();
					} else {
						App.wasStartedInteranly = true;
						return super.onKeyDown(keyCode, event);
					}
				}
			}
		} else {
			// A content webview with history consumes back by going one page back.
			if (ui.id(R.id.content_webView).getWebView() != null) {
				if (keyCode == KeyEvent.KEYCODE_BACK && ui.id(R.id.content_webView).getWebView().canGoBack()) {
					ui.id(R.id.content_webView).getWebView().goBack();
					return true;
				}
			}
			if (viewFlipperForBack != null) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// Runs when not on page 0 or the stack holds more than one entry. Any
					// SearchFilter in the list sends back straight to the first page; controllers
					// are checked in registration order.
					if (pos != 0 || backStack.size() > 1) {
						for (Controller c : controllers) {
							if (c instanceof SearchFilter) {
								return showFirstController();
							} else {
								// With stack [A at index 0, B at index 1] and a controller on
								// index 0, B is popped. That controller gets A's model, requeries
								// and is shown.
								if (backStack.size() > 1 && backStack.get(backStack.size() - 2).viewFlipperIndex == c.getViewFlipperIndex()) {
									backStack.remove(backStack.size() - 1);
									if (backStack.size() > 0) {
										BackStackItem backStackItem = backStack.get(backStack.size() - 1);
										c.setModel(backStackItem.model);
										c.forceRequery();
										c.show();
										return true;
									} else {
										return showFirstController();
									}
								}
							}
						}
					}
					// A single remaining entry is dropped and the first page shown; an empty stack
					// falls through to the base activity.
					if (backStack.size() <= 1 && backStack.size() > 0) {
						backStack.remove(0);
						return showFirstController();
					}
				}
			}
			App.wasStartedInteranly = true;
			return super.onKeyDown(keyCode, event);
		}
		App.wasStartedInteranly = true;
		return super.onKeyDown(keyCode, event);
	}
	
	private boolean showFirstController() {
		// Phone: shows the controller assigned to page 0, or returns false when none is. Tablet:
		// restores the 160 dp margin with a slide from -140 dp, flips to 0 and always returns
		// true.
		if (!(Utils.getDeviceType(this) == Utils.DeviceType.TABLET && App.supportTablet)) {
			for (Controller<?> c : controllers) {
				if (c.hasViewFlipperAssigned(viewFlipperForBack.getId(), 0)) {
					c.show();
					return true;
				}
			}
		} else {

			ui.id(R.id.defaultFlipperMasker).clickable(false);
			View content = ui.id(R.id.flipperContainerDefault).as(View.class);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) content.getLayoutParams();
			int newMargin = (int) (160 * getDisplayMetrics().density);
			params.leftMargin = newMargin;
			TranslateAnimation translateTo = new TranslateAnimation(Animation.ABSOLUTE, -140 * getDisplayMetrics().density, Animation.ABSOLUTE, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
			translateTo.setInterpolator(new AccelerateDecelerateInterpolator());
			// Fill-before applies the start offset immediately, so the content does not show at
			// its new margin before the slide begins.
			translateTo.setFillBefore(true);
			translateTo.setDuration(App.animDuration);
			ui.id(R.id.flipperContainerDefault).as(View.class).startAnimation(translateTo);
			showViewFlipper(viewFlipperForBack, 0);
			return true;

		}
		return false;
	}

	/**
	 * Marks the navigation as internal, then runs the standard back press.
	 */
	public void goBack() {
		App.wasStartedInteranly = true;
		super.onBackPressed();
	}
	
	public boolean showBackByController(Controller<?> controller) {
		return controller.showBack();
	}

	/**
	 * This method will cause this view flipper to
	 * flip back behind the glass.
	 */
	public boolean showBackByViewFlipper() {
		return showBackByViewFlipper(-1);
	}
	
	/**
	 * A negative toIndex means the previous page. Without a back flipper the result is false; on
	 * page 0 it is true and nothing changes.
	 */
	public boolean showBackByViewFlipper(int toIndex) {
		
		if (viewFlipperForBack == null)
			return false;

		int pos = viewFlipperForBack.getDisplayedChild();
		
		if (pos == 0)
			return true;
		
		// For example, pos 3 with toIndex -1 gives 2, and toIndex 1 gives 1.
		int newIndex = toIndex >= 0 ? toIndex : pos - 1;
		
		// Phones always take the controller path, and so do tablets with a flat hierarchy and a
		// non-zero target. Other tablet cases slide the content back and force page 0.
		if (!(Utils.getDeviceType(this) == Utils.DeviceType.TABLET && App.supportTablet) || newIndex != 0 && viewFlipperHirachyisFlat) {
			// Flat hierarchy: show the controller of the target page, otherwise the one of the first page.
			for (Controller<?> controller : controllers) {
				// A matching controller's show() handles the flip and returns early. If no
				// controller matches, the page is flipped directly below.
				if (viewFlipperHirachyisFlat && controller.hasViewFlipperAssigned(viewFlipperForBack.getId(), newIndex)) {
					controller.show();
					return true;
				}
				// In a non-flat hierarchy, the controller on page 0 wins whatever the target
				// index.
				if (!viewFlipperHirachyisFlat && controller.hasViewFlipperAssigned(viewFlipperForBack.getId(), 0)) {
					controller.show();
					return true;
				}
			}
		} else {
			ui.id(R.id.defaultFlipperMasker).clickable(false);
			View content = ui.id(R.id.flipperContainerDefault).as(View.class);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) content.getLayoutParams();
			int newMargin = (int) (160 * getDisplayMetrics().density);
			params.leftMargin = newMargin;
			TranslateAnimation translateTo = new TranslateAnimation(Animation.ABSOLUTE, -140 * getDisplayMetrics().density, Animation.ABSOLUTE, 0f, Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f);
			translateTo.setInterpolator(new AccelerateDecelerateInterpolator());
			translateTo.setFillBefore(true);
			translateTo.setDuration(App.animDuration);
			ui.id(R.id.flipperContainerDefault).as(View.class).startAnimation(translateTo);
			newIndex = 0;
		}
		showViewFlipper(viewFlipperForBack, newIndex);

		return true;
	}
	
	/**
	 * Instantiates through the no-argument constructor; a failure is only printed before
	 * registration.
	 */
	public <T extends Controller> T addController(Class<T> controllerClass) {
		T controller = null;
		try {
		    controller = controllerClass.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		addController(controller);
		return controller;
	}
	
	/**
	 * The controller is listed before doCreate, so it is already registered while doCreate runs
	 * with this activity.
	 */
	protected void addController(Controller controller) {
		controllers.add(controller);
		controller.doCreate(this);
	}
	
	public <T extends Controller> T getController(Class<T> controllerClass) {
		for (Controller c : controllers) {
			// An exact class match is needed, so subclasses are not found; the first registered
			// match wins.
			if (c.getClass() == controllerClass) {
				return (T) c;
			}
		}
		return null;
	}
	
	public <T extends Controller> T getController(Class<T> controllerClass, ContentList.Type type) {
		for (Controller c : controllers) {
			// Also requires the controller's type field to be the same ContentList.Type.
			if (c.getClass() == controllerClass && c.type == type) {
				return (T) c;
			}
		}
		return null;
	}
	
	public boolean hasController(Class<? extends Controller> controllerClass) {
		for (Controller c : controllers) {
			if (c.getClass() == controllerClass) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The last element is the current entry. This class only removes entries, in onKeyDown,
	 * restoring the previous entry's model into the matching controller.
	 */
	public List<BackStackItem> backStack = new ArrayList<BackStackItem>();
	
}
