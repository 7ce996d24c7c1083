package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.content.Context;

/**
 * The name to show for a section: its launcher title, or the app's name for -1.
 */
final class AppName {

	private AppName() {
	}

	static String get(Context context, int sourceIndex) {
		final String[] titles = context.getResources().getStringArray(R.array.dashboard_titles);
		return sourceIndex >= 0 && sourceIndex < titles.length ? titles[sourceIndex]
				: context.getString(R.string.app_name);
	}
}
