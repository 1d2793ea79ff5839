package com.dj.musik.remix.munduralon.viral.mothere;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes, for the toolbar and the control bar.
 */
final class ThemeAttrs {
	private ThemeAttrs() {
	}

	/**
	 * The style or resource an attribute of the context's theme points at; 0 when it is not set.
	 */
	static int resolveAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		// resolveRefs false keeps a reference unresolved so its id comes back; a direct value such
		// as a colour gives 0.
		if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE)
			return value.data;
		return 0;
	}

	/**
	 * The context's theme with the style resId laid over it.
	 */
	static Resources.Theme themeFor(Context context, int resId) {
		Resources.Theme theme = context.getResources().newTheme();
		// Works on a copy, so the context's own theme is not changed by applyStyle.
		theme.setTo(context.getTheme());
		// force true lets the style's values replace ones the theme already sets.
		theme.applyStyle(resId, true);
		return theme;
	}

	/**
	 * The primary text colour of the theme, the colour drawn on its background.
	 */
	static int foregroundColor(Resources.Theme theme) {
		// The fallback is white at alpha 0xDF, 223 of 255, about 87% opaque.
		return themeColor(theme, android.R.attr.textColorPrimary, 0xDFFFFFFF);
	}

	/**
	 * The theme's colour for active controls, or colour when the theme has none.
	 */
	static int tint(Resources.Theme theme, int colour) {
		return themeColor(theme, R.attr.colorControlActivated, colour);
	}

	static int colorAttr(Context context, int attr) {
		return themeColor(context.getTheme(), attr, 0);
	}

	private static int themeColor(Resources.Theme theme, int attr, int defaultColor) {
		TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
		try {
			return a.getColor(0, defaultColor);
		} finally {
			// Recycled even if getColor throws, since TypedArrays are pooled.
			a.recycle();
		}
	}
}
