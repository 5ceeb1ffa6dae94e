/*
 * Applies a theme style to a screen after its content is set: views inflated from then on and the
 * window background take the style.
 */
package com.mivorio.dev73510.app194908;

import android.app.Activity;
import android.content.res.TypedArray;

public final class ActivityDecorator {

	private ActivityDecorator() {
	}

	public static void decorate(Activity activity, int style) {
		activity.setTheme(style);
		TypedArray attributes = activity.obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
		activity.getWindow().setBackgroundDrawable(attributes.getDrawable(0));
		attributes.recycle();
	}
}
