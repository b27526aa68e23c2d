package com.drarivex.saahosongs;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through the setContentView() hook, shows the
 * title on the action bar with an up arrow when the parent is reachable, and hands the toolbar's
 * colours to the screen once the theme is applied.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** The layout of the screen. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isToolbarEnabled() && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The swatch is the toolbar's background colour; -1 asks for the toolbar theme's text colour.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
        setTitle(titleResId);
    }

    /** Called with the toolbar's background colour and its text colour, each -1 when unknown. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Called when ads may be loaded after the screen has shown. */
    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateOwn) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells which look the running system supports.
     */
    public static class ThemeHelper {
        public boolean supportsTheme(Context context, String theme) {
            return !"material".equals(theme) || Build.VERSION.SDK_INT >= 21;
        }
    }
}
