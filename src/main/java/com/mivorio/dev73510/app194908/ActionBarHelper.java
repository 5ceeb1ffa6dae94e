/*
 * The screens' theme and action bar. A theme is an index into the arrays action_bar_colors and
 * theme_styles; the default one is the integer resource default_theme.
 */
package com.mivorio.dev73510.app194908;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

public final class ActionBarHelper {

	private ActionBarHelper() {
	}

	public static int getDefaultTheme(Context context) {
		return context.getResources().getInteger(R.integer.default_theme);
	}

	public static void setHomeButtonEnabled(ActionBar actionBar, boolean enabled) {
		actionBar.setHomeButtonEnabled(enabled);
	}

	/**
	 * Colours the action bar with the theme's entry of action_bar_colors.
	 */
	public static void applyTheme(ActionBar actionBar, int theme) {
		TypedArray colors = actionBar.getThemedContext().getResources().obtainTypedArray(R.array.action_bar_colors);
		actionBar.setBackgroundDrawable(new ColorDrawable(colors.getColor(theme, 0)));
		colors.recycle();
	}

	/**
	 * Returns the theme's style from theme_styles, for ActivityDecorator.decorate.
	 */
	public static int getThemeStyle(Context context, int theme) {
		TypedArray styles = context.getResources().obtainTypedArray(R.array.theme_styles);
		int style = styles.getResourceId(theme, 0);
		styles.recycle();
		return style;
	}

	/**
	 * Handles the items of default_options_menu: Help shows dialog 0.
	 */
	public static boolean handleMenuItem(Activity activity, MenuItem item) {
		if (item.getItemId() == R.id.help) {
			activity.showDialog(0);
			return true;
		}
		return false;
	}
}
