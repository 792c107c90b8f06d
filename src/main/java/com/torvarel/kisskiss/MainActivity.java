/*
 * Runs the main screen: a navigation drawer with a profile header and four entries, a toolbar with
 * a matches counter, and one fragment container that shows search, search results, not-found or
 * the user's own profile. onCreate builds the toolbar, drawer and version text. onResume registers
 * a local broadcast receiver, refreshes the drawer photo, makes sure a search fragment is present
 * and updates the counter; onPause unregisters the receiver. The resumed flag gates the
 * search-result callbacks, and matchesMenuVisible with lastMatchCount is shared by the counter,
 * menu preparation and the show/hide methods, which invalidate the menu so it is rebuilt. Logout
 * waits for the device registrar's callback, then clears cookies, SDK sessions and the local
 * database and restarts at the splash screen.
 */
package com.torvarel.kisskiss;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvarel.kisskiss.database.DatabaseHelper;
import com.torvarel.kisskiss.models.ProfileModel;
import com.torvarel.kisskiss.models.ReportUserModel;
import com.torvarel.kisskiss.models.ReportUserReason;
import com.torvarel.kisskiss.models.SlideMenuItem;
import com.torvarel.kisskiss.models.notification.MatchNotificationModel;
import com.torvarel.kisskiss.services.UserService;
import com.torvarel.kisskiss.session.DeviceRegistrar;

import java.util.ArrayList;
import java.util.List;

/**
 * Main activity (contains drawer and search fragment)
 */
public class MainActivity extends AppCompatActivity implements MatchSearchFragment.MatchListener,
        MatchSearchFragment2.SearchCallback {

    private DrawerLayout drawerLayout;
    private ListView drawerList;

    /**
     * Keeps the hamburger icon in step with the drawer; onOptionsItemSelected offers every item to
     * it first.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Title restored when the drawer closes, while drawerTitle is shown when it opens; both start
     * as the activity title, and only title changes later, through setTitle.
     */
    private CharSequence title;
    private CharSequence drawerTitle;

    /**
     * Panel closed after each drawer item click.
     */
    private View drawerView;

    /**
     * Built in setupDrawerMenu; updateProfilePhoto relies on it already being assigned.
     */
    private SlideMenuAdapter menuAdapter;

    /**
     * Stays null until onCreateOptionsMenu inflates the counter, so updateMatchCount does nothing
     * before the menu exists.
     */
    private TextView matchCountView = null;

    /**
     * Registered only between onResume and onPause, so broadcasts sent while paused are not seen.
     */
    private MatchReceiver matchReceiver = new MatchReceiver();
    /**
     * True only between onResume and onPause or onStop; onMatchesFound and onNoMatches drop
     * results while it is false.
     */
    private boolean resumed = false;

    /**
     * Count last written to the badge, used to skip redundant redraws; showMatchesMenu resets it
     * to 0 to force a redraw.
     */
    private long lastMatchCount = 0;
    /**
     * Read by onPrepareOptionsMenu to show the matches item and by updateMatchCount to decide
     * whether to touch the badge.
     */
    private boolean matchesMenuVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        title = drawerTitle = getTitle();

        // setTitle is called before the toolbar becomes the action bar because it writes straight
        // into the toolbar_title view, not into the action bar.
        Toolbar toolbar = (Toolbar)findViewById(R.id.main_toolbar);
        setTitle(title);
        setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);


        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        // No toolbar is passed, so the toggle works through the support action bar set just above
        // and must be created after setSupportActionBar.
        drawerToggle = new DrawerToggle(this, drawerLayout, null, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);

        // The built-in title is hidden because titles are shown in the custom toolbar_title view
        // instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        drawerToggle.syncState();

        drawerList = (ListView)findViewById(R.id.left_drawer);
        // Needs drawerList to be assigned first, since it sets the adapter on it.
        setupDrawerMenu();
        drawerList.setOnItemClickListener(new DrawerItemListener());
        drawerView = findViewById(R.id.drawer_view);

        TextView versionInfoView = (TextView)findViewById(R.id.version_info);
        if(null!=versionInfoView)
        {
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                int versionCode = pInfo.versionCode;
                // For a versionName of "1.4" and versionCode 12 the text reads "1.4(12)"; if the
                // package lookup fails the view keeps its layout text.
                versionInfoView.setText(String.format("%s(%d)",
                        pInfo.versionName, versionCode));
            }
            catch (PackageManager.NameNotFoundException e) {
                //ignore
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        // All three actions refresh the counter in MatchReceiver; only new_match can open the
        // match screen.
        IntentFilter filter = new IntentFilter("new_match");
        filter.addAction("match_loaded");
        filter.addAction("new_message");
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(matchReceiver, filter);

        updateProfilePhoto();

        // Adds the search fragment only when none tagged as search is present, so resuming over an
        // existing search screen keeps it.
        showSearch();

        //react to changes in match count.
        updateMatchCount();
    }

    /**
     * Any null along the way (no profile yet) is swallowed and the
     * drawer keeps its previous photo.
     */
    private void updateProfilePhoto() {
        try {
            FlirtApplication app = (FlirtApplication) getApplication();
            // getProfile may return null, in which case the next line throws and the catch below
            // leaves the photo unchanged.
            ProfileModel profileModel = app.getProfile();

            String photoUrl = profileModel.getProfilePhoto();
            menuAdapter.setPhotoUrl(photoUrl);
        }
        catch (NullPointerException ex) {
            //not crucial
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;

        LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(matchReceiver);
    }


    @Override
    protected void onStop() {
        // Cleared here too so no result callback commits a transaction after the activity is
        // stopped.
        resumed = false;
        super.onStop();
    }

    private void setupDrawerMenu() {
        List<SlideMenuItem> menuItems = new ArrayList<SlideMenuItem>();

        // The null entry at index 0 is the header row, which keeps positions 1 to 4 in line with
        // the cases in DrawerItemListener.
        menuItems.add(null); // to add profile image & user name rows
        menuItems.add(new SlideMenuItem(R.drawable.menu_profile, R.string.menu_profile));
        menuItems.add(new SlideMenuItem(R.drawable.menu_search, R.string.menu_search));
        menuItems.add(new SlideMenuItem(R.drawable.menu_settings, R.string.menu_settings));
        menuItems.add(new SlideMenuItem(R.drawable.menu_logout, R.string.menu_logout));

        // The profile photo URL is passed only when a profile is already loaded; otherwise the
        // header starts without one and updateProfilePhoto fills it later.
        if(((FlirtApplication)this.getApplication()).getProfile()!=null)
        menuAdapter=new SlideMenuAdapter(this,R.layout.row_menu_item,menuItems,((FlirtApplication)this.getApplication()).getProfile().getProfilePhoto());
        else
        menuAdapter=new SlideMenuAdapter(this,R.layout.row_menu_item,menuItems,null);

        drawerList.setAdapter(menuAdapter);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Stored so DrawerToggle.onDrawerClosed can put the current title back.
        this.title = title;

        Toolbar toolbar = (Toolbar)findViewById(R.id.main_toolbar);
        if(null!=toolbar){
            TextView titleView = (TextView)toolbar.findViewById(R.id.toolbar_title);
            if(null!=titleView)
                titleView.setText(title);
        }
    }

    /**
     * When enabled the toggle shows the hamburger and the home button is turned off; when disabled
     * the toggle shows the Up arrow and no longer consumes home presses, so they reach navigateUp.
     */
    public void setDrawerIndicator(boolean enabled) {
        if(null!=drawerToggle)
            drawerToggle.setDrawerIndicatorEnabled(enabled);
        ActionBar actionBar = getSupportActionBar();

        if(null!=actionBar)
        {
            actionBar.setDisplayShowHomeEnabled(!enabled);
            actionBar.setHomeButtonEnabled(!enabled);
        }

    }

    /**
     * A top-level screen shows the drawer indicator; any other screen shows Up, which reaches
     * navigateUp.
     */
    public void setTopLevel(boolean topLevel) {
        setDrawerIndicator(topLevel);
    }

    /**
     * The search screen is top level and shows the matches item again.
     */
    public void setSearching(boolean searching) {
        setTopLevel(searching);
        if (searching)
            showMatchesMenu();
    }

    /**
     * An open profile hides the matches item until navigateUp shows it again.
     */
    public void onProfileResumed() {
        hideMatchesMenu();
    }

    public void closeProfile() {
        navigateUp();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_fragment, menu);

        // "chat" menu item will have custom layout containing count.
        MenuItem chatItem = menu.findItem(R.id.action_matches_list);
        // The matches item gets a custom action view holding the count badge; taps on an action
        // view do not reach onOptionsItemSelected, which is why a click listener is attached
        // below.
        MenuItemCompat.setActionView(chatItem, R.layout.feed_update_count);
        View counterLayout = MenuItemCompat.getActionView(chatItem);

        matchCountView = (TextView)counterLayout.findViewById(R.id.nav_lips_count);
        // Each menu rebuild creates a new badge view that is not shown yet, so this update always
        // redraws it.
        updateMatchCount();

        counterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.openChat();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    public void updateMatchCount() {
        if(null!=matchCountView && matchesMenuVisible)
        {
            // The count is read from the database on every call rather than cached.
            DatabaseHelper dbHelper = new DatabaseHelper(this);
            long matchesCount = dbHelper.countMatchesWithUpdate();
            // Redraws when the count changed or the badge is not on screen: with lastMatchCount 3
            // and a visible badge, a database count of 3 does nothing, while a count of 0 hides
            // the badge and a count of 5 shows "5".
            if(lastMatchCount!=matchesCount || !matchCountView.isShown()) {
                lastMatchCount=matchesCount;
                if (matchesCount == 0)
                    matchCountView.setVisibility(View.INVISIBLE);
                else {
                    matchCountView.setVisibility(View.VISIBLE);
                    matchCountView.setText(Long.toString(matchesCount));
                }


            }
        }
    }

    public void hideMatchesMenu() {
        matchesMenuVisible = false;
        // The menu rebuild runs onPrepareOptionsMenu, which hides the matches item.
        invalidateOptionsMenu();
    }

    public void showMatchesMenu() {
        matchesMenuVisible = true;
        // Resetting the cached count makes the next updateMatchCount redraw the badge.
        lastMatchCount = 0;
        invalidateOptionsMenu();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        // With the drawer indicator enabled the toggle consumes home and opens or closes the
        // drawer; otherwise home falls through to navigateUp.
        if(!drawerToggle.onOptionsItemSelected(menuItem)) {
            switch (menuItem.getItemId()) {
                case android.R.id.home:
                    navigateUp();
                    break;

                case R.id.action_matches_list:
                    openChat();
                    break;

                default:
                    handled = super.onOptionsItemSelected(menuItem);
            }
        }

        return handled;
    }

    public void navigateUp() {
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        // Before popping, the fragment at index count - 1 of getFragments is asked to refresh if
        // it implements RefreshListener.
        if(count > 0) {
            List<Fragment> fragments = fm.getFragments();
            Fragment current = fragments.get(count - 1);
            if(current instanceof RefreshListener) {
                ((RefreshListener)current).onRefresh();
            }
        }

        // popBackStack runs asynchronously, and the matches item is shown again whether or not
        // anything was popped.
        fm.popBackStack();
         showMatchesMenu();
    }

    public void reportUser(int reportedUserId) {
        ReportUserModel reportUserModel = new ReportUserModel();
        // The reason is always Inappropriate; UserService handles the request under the
        // action_report_user action.
        reportUserModel.setReason(ReportUserReason.Inappropriate);
        reportUserModel.setUserId(reportedUserId);

        // fire user service
        Intent intent = new Intent(this, UserService.class);
        intent.setAction("action_report_user");
        intent.putExtra("param_report_user_model", reportUserModel);
        this.startService(intent);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem matchesItem = menu.findItem(R.id.action_matches_list);
        // The item can be absent when the menu was not inflated from search_fragment.
        if(matchesItem != null) {
            if(matchesMenuVisible) {
                matchesItem.setVisible(true);
            }
            else {
                matchesItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        if(drawerToggle!=null)
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Lets the toggle recompute its indicator for the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     *
     * @param userProfiles: list of matched users
     */
    @Override
    public void onMatchesFound(ArrayList<ProfileModel> userProfiles) {
        // Results that arrive while paused are dropped, so no transaction is committed after the
        // state is saved; the result fragment replaces search without a back-stack entry.
        if(resumed) {
            Fragment resultFragment = MatchSearchFragment.newInstance(userProfiles);
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.abc_slide_in_top, R.anim.abc_slide_out_bottom)
                    .replace(R.id.fragment_container, resultFragment, "fragment_tag_search_result")
                    .commit();
        }
    }

    @Override
    public void onNoMatches() {
        if(resumed) {
            // Same gating as onMatchesFound, with a not-found fragment under its own tag.
            Fragment resultFragment = NotFoundFragment.newInstance(null, null);
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.abc_slide_in_top, R.anim.abc_slide_out_bottom)
                    .replace(R.id.fragment_container, resultFragment, "fragment_tag_search_result_not_found")
                    .commit();
        }
    }

    /**
     * Opens the chat screen.
     */
    public void openChat() {
        Intent chatIntent = new Intent(this, ChatActivity.class);
        this.startActivity(chatIntent);
    }

    /**
     * Shows the search screen again.
     */
    @Override
    public void onOutOfProfiles() {
        // Once a result fragment has replaced the search fragment, the tag lookup finds nothing
        // and a new search fragment is put in.
        showSearch();
    }

    /**
     * Registers the device with an empty token, then clears the session.
     */
    private void logout() {
        // performLogout runs only from this callback, so the session is cleared only after the
        // registrar reports back.
        DeviceRegistrar.registerDevice("", new DeviceRegistrar.Callback() {
            @Override
            public void onRegistered() {
                performLogout();
            }
        });
    }

    private void performLogout() {
        FlirtApplication app = (FlirtApplication)this.getApplication();
        // Stops the application's match updates before the session data they use is cleared.
        if(null!=app)
            app.stopMatchUpdates();

        CookieManager cookieManager = CookieManager.getInstance();
        // API 21 and later use the asynchronous cookie calls plus flush; older versions need
        // CookieSyncManager to persist the removal.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);
            cookieManager.removeSessionCookies(null);
            cookieManager.flush();
        }
        else {
            CookieSyncManager.createInstance(this);
            cookieManager.removeAllCookie();
            CookieSyncManager.getInstance().sync();
        }

        // Reset cookie store
        CookieStoreHolder.INSTANCE.getCookieStore().clear();
        // Signs out of each social login SDK so the next start does not reuse its tokens.
        com.facebook.login.LoginManager.getInstance().logOut();  // Facebook
        ru.ok.android.sdk.Odnoklassniki.getInstance().clearTokens(); // Odnoklassniki
        com.vk.sdk.VKSdk.logout();  // VKontakte
        DatabaseHelper dbHelper = new DatabaseHelper(this);
        // Wiping the local database also resets the match count read by updateMatchCount.
        dbHelper.clearAll();
        Intent splashScreenIntent = new Intent(this, SplashScreen.class);
        // CLEAR_TOP plus finish leaves the splash screen as the entry point after logout.
        splashScreenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(splashScreenIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        int backstackCount = getSupportFragmentManager().getBackStackEntryCount();
        // With an empty back stack the press is ignored, so Back never finishes the activity from
        // the top-level screen.
        if(backstackCount > 0) {
            super.onBackPressed();
        }
    }

    /** Starts search fragment */
    private void showSearch() {
        final Fragment frag = new MatchSearchFragment2();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("fragment_tag_search");
        if(null == fragment) {
            // commitAllowingStateLoss keeps a call made after the state was saved from throwing;
            // such a change may be lost if the activity is restored.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, frag, "fragment_tag_search")
                    .commitAllowingStateLoss();
        }


    }

    private void openSettings() {
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        startActivity(settingsIntent);
    }

    private void openMatch(MatchNotificationModel matchNotificationModel) {
        Intent matchIntent = new Intent(this, MatchActivity.class);
        matchIntent.setAction("action_new_match");
        matchIntent.putExtra("data_match_notification_model", matchNotificationModel);
        // NEW_TASK with CLEAR_TASK makes the match screen the only activity in a fresh task, and
        // this activity also finishes itself.
        matchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(matchIntent);

        finish();
    }

    private class MatchReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every received action refreshes the counter first.
            MainActivity.this.updateMatchCount();

            // Only new_match carrying a notification model leaves for the match screen, which ends
            // this activity.
            if(intent.getAction().equals("new_match")) {
                MatchNotificationModel matchNotificationModel =
                        intent.getParcelableExtra("data_match_notification_model");

                if(matchNotificationModel != null) {
                    MainActivity.this.openMatch(matchNotificationModel);
                }
            }
        }
    }

    private class DrawerToggle extends ActionBarDrawerToggle {
        public DrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        }

        @Override
        public void onDrawerClosed(View view) {
            super.onDrawerClosed(view);
            // Restores the screen title stored by setTitle when the drawer closes.
            ActionBar actionBar = getSupportActionBar();
            if(null!=actionBar)
                actionBar.setTitle(title);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            // Shows the title captured in onCreate while the drawer is open.
            ActionBar actionBar = getSupportActionBar();
            if(null!=actionBar)
                actionBar.setTitle(drawerTitle);
        }
    }

    private class DrawerItemListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch(position) {
                // The header row and the profile entry both open the user's own profile; the
                // back-stack entry lets Back or navigateUp return, and the four animations cover
                // enter, exit, pop-enter and pop-exit.
                case 0: //profile desc
                case 1: //profile
                    ProfileFragment profileFragment = ProfileFragment.newInstance(((FlirtApplication)getApplication()).getProfile(),true);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(
                                    R.anim.abc_slide_in_top,
                                    R.anim.abc_slide_out_bottom,
                                    android.R.anim.slide_in_left,
                                    android.R.anim.slide_out_right
                            )
                            .replace(R.id.fragment_container, profileFragment)
                            .addToBackStack(null)
                            .commit();
                    drawerList.setItemChecked(position, true);
                    drawerLayout.closeDrawer(drawerView);
                    break;
                case 2: //search
                    // Search replaces nothing if a search fragment is already present.
                    showSearch();
                    drawerList.setItemChecked(position, true);
                    drawerLayout.closeDrawer(drawerView);
                    break;
                case 3: //settings
                    openSettings();
                    drawerList.setItemChecked(position, true);
                    drawerLayout.closeDrawer(drawerView);
                    break;
                case 4: //logout
                    // The drawer is closed before logout starts because performLogout finishes the
                    // activity.
                    drawerList.setItemChecked(position, true);
                    drawerLayout.closeDrawer(drawerView);
                    logout();
                    break;
            }
        }
    }
}
