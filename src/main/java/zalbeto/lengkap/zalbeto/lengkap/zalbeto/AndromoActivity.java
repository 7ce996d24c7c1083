package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the section screens: sets a screen's content and toolbar, and takes Up to the
 * screen's parent.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /** Sets the screen's content view; onCreate calls it before anything else looks up a view. */
    protected abstract void setContentView();

    /** Whether the layout's R.id.toolbar becomes the screen's action bar. */
    protected abstract boolean isToolbarEnabled();

    /** Whether Up can take the screen to a parent; the toolbar shows the Up arrow only then. */
    protected abstract boolean isParentReachable();

    /** A detail screen goes Up to the screen that opened it, not to a parent of its own. */
    protected abstract boolean isDetailActivity();

    /** The class names of the screens that can be this screen's parent. */
    public abstract String[] getParentClassNamesArray();

    /** Whether the screen colours its window itself; otherwise the theme's colours stay. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int resId)
    {
        setTitle(resId);
    }

    /**
     * Called once a colour for the toolbar and a colour readable on it are known; -1 means none.
     * This build has no source of such colours, so the screens keep their theme's.
     */
    protected void onToolbarSwatchReady(int color, int contrastingColor)
    {
    }

    /**
     * Ends a screen's onCreateOptionsMenu once it has inflated its own menu. The flag the screens
     * pass changes nothing here: the base adds no items of its own.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            if (!isDetailActivity()) {
                String parent = getParentClassNamesArray()[ActivityNavigation.getParentIndex(this)];
                startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Tells whether a screen's parent can be reached with Up. */
    public static class ParentChecker
    {
        /** The screens all pass "material", the app's one navigation style, so it changes nothing. */
        public boolean isReachable(AndromoActivity activity, String navigationStyle)
        {
            return ActivityNavigation.getParentIndex(activity) != -1;
        }
    }
}
