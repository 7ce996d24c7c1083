package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.content.Context;
import java.util.Arrays;

/**
 * Looks up a section of the launcher.
 */
final class AppUtils {
    private AppUtils() {
    }

    /** @return the launcher index of the section that the class opens, or -1; AppName gives its title */
    static int getSectionId(Context context, String sectionClassName) {
        return Arrays.asList(context.getResources().getStringArray(R.array.dashboard_classes))
                .indexOf(sectionClassName);
    }
}
