package com.dj.musik.remix.munduralon.viral.mothere;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the subclass's content, puts its toolbar in the action bar
 * (with Up only when a parent screen is reachable) and hands the toolbar's colours to the
 * subclass once its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/**
	 * Null until onCreate finds a toolbar view. Without one, onPostCreate reports -1 for both
	 * colours.
	 */
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The subclass lays out its content first, so that findViewById can find the toolbar in
		// it.
		setContentView();

		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			// A layout with no view of id toolbar keeps the plain window title. setToolbarTitle
			// then sets the activity title.
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null)
					actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	/**
	 * The colours are handed over after the subclass's onCreate, so views it inflates there (such
	 * as the control bar) take them. -1 means no toolbar colour is known.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		int toolbarColor = -1;
		int tintColor = -1;
		if (toolbar != null) {
			Drawable background = toolbar.getBackground();
			// A background that is not a plain colour has no single colour, so the theme's
			// colorPrimary stands in.
			if (background instanceof ColorDrawable)
				toolbarColor = ((ColorDrawable) background).getColor();
			else
				toolbarColor = ThemeAttrs.colorAttr(this, R.attr.colorPrimary);

			int themeId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
			// A themeId of 0 is taken as no toolbar_theme, and the tint stays -1.
			if (themeId != 0)
				tintColor = ThemeAttrs.foregroundColor(ThemeAttrs.themeFor(this, themeId));
		}
		// This is called on every create, with or without a toolbar.
		onToolbarSwatchReady(toolbarColor, tintColor);
	}

	protected void setToolbarTitle(int titleRes) {
		ActionBar actionBar = getSupportActionBar();
		// Before a support action bar is set, the title goes on the activity itself.
		if (actionBar != null)
			actionBar.setTitle(titleRes);
		else
			setTitle(titleRes);
	}

	/**
	 * Told the toolbar's background colour and the colour drawn on it; -1 when unknown.
	 */
	protected void onToolbarSwatchReady(int toolbarColor, int tintColor) {
	}

	/**
	 * Called when ads held back at start may load; the ad stand-in loads none.
	 */
	public void onDelayedAdLoad() {
	}

	/**
	 * The subclass has already inflated its menu; the base adds nothing to it.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean detail) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Up returns to the first reachable parent screen.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = ActivityHelper.findParent(this);
			if (parent != null) {
				Intent intent = new Intent(this, parent);
				// If the parent is already in the task, the screens above it are closed and it is
				// reused rather than stacked again.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				// Finishing keeps this screen from staying behind the parent.
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isDetailActivity();

	protected abstract void setContentView();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	/**
	 * Finds whether a screen's parent (named in getParentClassNamesArray) is a screen of this app.
	 */
	public static class ActivityHelper {
		/**
		 * The style names the navigation look the screen uses; it does not change whether the
		 * parent can be reached.
		 */
		public boolean isParentReachable(Activity activity, String style) {
			return findParent(activity) != null;
		}

		static Class<?> findParent(Activity activity) {
			// Only AndromoActivity screens name parents. Any other activity has none.
			if (!(activity instanceof AndromoActivity))
				return null;
			String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
			if (names == null)
				return null;
			PackageManager pm = activity.getPackageManager();
			// Names are tried in order, and the first that loads and is declared wins. Null,
			// empty, unknown and undeclared names are skipped.
			for (String name : names) {
				if (name == null || name.length() == 0)
					continue;
				try {
					Class<?> cls = Class.forName(name);
					// Only an activity declared in the manifest can be started.
					pm.getActivityInfo(new ComponentName(activity, cls), 0);
					return cls;
				} catch (ClassNotFoundException e) {
				} catch (PackageManager.NameNotFoundException e) {
				}
			}
			return null;
		}
	}
}
