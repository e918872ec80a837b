package com.Alberex.MusicDJButuhKasihSayangRomantis;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of the app's screens. onCreate lays out the screen through setContentView(), makes the
 * layout's toolbar the action bar when isToolbarEnabled(), with Up to the parent screen when
 * isParentReachable(), and once created hands the toolbar's colours to onToolbarSwatchReady and
 * schedules onDelayedAdLoad. The other hooks are for the screens to override.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * One second passes between onPostCreate and the call to onDelayedAdLoad.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    /**
     * The no-argument Handler uses the looper of the thread that constructs the activity, which is
     * the main thread, so onDelayedAdLoad runs there.
     */
    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Theme checks for the screens.
     */
    public static class ActivityHelper {
        /**
         * True when the context's theme is of the named kind: its style name contains the name,
         * or, for "material", it defines the material colour attributes (as AppCompat themes do).
         */
        public boolean isTheme(Context context, String name) {
            // Both the style name and the argument are lowercased, so the match ignores case.
            String lowerName = name.toLowerCase();
            // 0 means the application declares no theme. getResourceEntryName would throw for it,
            // hence the guard.
            int themeId = context.getApplicationInfo().theme;
            if (themeId != 0 && context.getResources().getResourceEntryName(themeId).toLowerCase().contains(lowerName)) {
                return true;
            }
            TypedValue value = new TypedValue();
            // Only "material" has this fallback. Any other name fails once the style name does not
            // contain it.
            return "material".equals(lowerName)
                    && context.getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true);
        }
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** The screens above this one, nearest first; Up opens the first. */
    protected String[] getParentClassNamesArray() {
        // With an empty array onOptionsItemSelected finds no parent and leaves Up to the
        // superclass.
        return new String[0];
    }

    /** Sets the screen's layout. */
    protected void setContentView() {
    }

    protected boolean isToolbarEnabled() {
        return false;
    }

    /**
     * Called once the screen is created, with the toolbar's background colour and its title colour.
     */
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
    }

    /** Called a moment after the screen is created, to load the ad. */
    public void onDelayedAdLoad() {
    }

    /** What a screen hands on to its next instance across a configuration change. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Final, so screens override onRetainCustomNonConfigurationInstance instead, and the platform
     * callback always goes through it.
     */
    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the toolbar lookup, which needs the views to exist.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without a toolbar keeps the window's own action bar and gets no Up button.
            if (toolbar != null) {
                setActionBar(toolbar);
                ActionBar actionBar = getActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // onPostCreate runs after the subclass's onCreate has finished, so the subclass views
        // exist when onToolbarSwatchReady is called.
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            int toolbarThemeId = ThemeUtils.getResourceAttr(this, R.attr.toolbar_theme);
            // Without a toolbar theme, the title colour is read from this activity's own theme.
            Context toolbarContext = toolbarThemeId != 0 ? ThemeUtils.getThemedContext(this, toolbarThemeId) : this;
            onToolbarSwatchReady(ThemeUtils.getColorAttr(this, R.attr.colorPrimary),
                    ThemeUtils.getTitleTextColor(toolbarContext));
        }
        // onDestroy removes the posted load again, so it never runs on a destroyed screen.
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Shows the given string as the screen's title in the toolbar. */
    protected void setToolbarTitle(int titleId) {
        // Without an action bar, the title goes to the window instead.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /** Ends a screen's onCreateOptionsMenu: the menu it inflated is shown. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean creatingMenu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only for screens that report a reachable parent. Otherwise the
        // superclass decides.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String[] parents = getParentClassNamesArray();
            if (parents != null && parents.length > 0) {
                Intent intent = new Intent();
                intent.setClassName(this, parents[0]);
                // CLEAR_TOP with SINGLE_TOP returns to an existing parent instance on the back
                // stack instead of stacking a new one, and finish removes this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
