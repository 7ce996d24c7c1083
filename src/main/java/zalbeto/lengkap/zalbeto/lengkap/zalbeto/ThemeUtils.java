package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	static int resolveColor(Context context, int attr) {
		final TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}

	/**
	 * The resource a theme attribute points at, or 0 where the theme sets none.
	 */
	static int resolveResourceId(Context context, int attr) {
		final TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	/**
	 * The primary and secondary text colours of a style, for getActiveColor or getInactiveColor.
	 */
	static TypedArray obtainStyle(Context context, int styleRes) {
		return context.obtainStyledAttributes(styleRes,
				new int[] { android.R.attr.textColorPrimary, android.R.attr.textColorSecondary });
	}

	/**
	 * The style's primary text colour; recycles the style.
	 */
	static int getActiveColor(TypedArray style) {
		final int color = style.getColor(0, 0xFFFFFFFF);
		style.recycle();
		return color;
	}

	/**
	 * The style's secondary text colour, or the active colour where it has none; recycles the style.
	 */
	static int getInactiveColor(TypedArray style, int activeColor) {
		final int color = style.getColor(1, activeColor);
		style.recycle();
		return color;
	}
}
