/*
 * Passes NavigationView item clicks to MainActivity.onNavigationItemSelected and returns its
 * boolean unchanged; that value tells the view whether the item shows as selected.
 */
package kr.co.evnoto.smartonepass;

import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;

public final class MainNavigationListener implements NavigationView.OnNavigationItemSelectedListener {
    public final MainActivity activity;

    public MainNavigationListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem menuItem) {
        return activity.onNavigationItemSelected(menuItem);
    }
}
