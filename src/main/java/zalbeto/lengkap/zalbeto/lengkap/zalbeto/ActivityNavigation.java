package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.content.Intent;

/** Finds a screen's parent among the class names the screen gives. */
public class ActivityNavigation
{
    /**
     * The index in getParentClassNamesArray() of the first screen of this app other than the
     * activity itself, or -1 when there is none.
     */
    public static int getParentIndex(AndromoActivity activity)
    {
        String[] parents = activity.getParentClassNamesArray();
        for (int i = 0; i < parents.length; i++) {
            Intent parent = new Intent().setClassName(activity, parents[i]);
            if (!parents[i].equals(activity.getClass().getName())
                    && parent.resolveActivity(activity.getPackageManager()) != null) {
                return i;
            }
        }
        return -1;
    }
}
