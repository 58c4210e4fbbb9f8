/*
 * Runs the app's main screen. Drawer rows come from the session's organisation flags and login
 * state, and a chosen row goes through showSection, which either acts (log in, log out, videos) or
 * puts that section's fragment into R.id.content_frame and shows or hides the shared TabLayout.
 * PagerFragment attaches its pager to that same TabLayout. The two static flags are set from other
 * screens and handled in onResume. The options menu, back key and permission results also depend
 * on which section is current.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.DiscussionFeedViewPagerAdapter;
import com.galridex.reader.adapters.StoreHomeViewPagerAdapter;
import com.galridex.reader.adapters.StoreOffersImageAdapter;
import com.galridex.reader.fragments.ContactUsFragment;
import com.galridex.reader.fragments.FaqFragment;
import com.galridex.reader.fragments.LibraryFragment;
import com.galridex.reader.fragments.MyCoursesFragment;
import com.galridex.reader.fragments.NewsFragment;
import com.galridex.reader.fragments.ProfileFragment;
import com.galridex.reader.fragments.ProfileZoomFragment;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.fragments.StoreCoursesFragment;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.util.ArrayList;

import io.smooch.core.User;
import io.smooch.ui.ConversationActivity;

/**
 * The main screen. A drawer lists the sections the organisation and the login state allow, and the
 * chosen section's fragment fills R.id.content_frame. GO_TO_TAB names the section to open (Store
 * when absent); GO_TO_SUB_TAB names a library page. The TabLayout R.id.tabs is shown only for the
 * sections whose fragments page with it.
 */
public class HomeScreenActivity extends AppCompatActivity {

    /** Set after a login or sign-up that the cart started; the sections are rebuilt on resume. */
    public static boolean mActivitityRestartedFlag = false;
    /** Set after the profile picture changed; the profile section is reloaded on resume. */
    public static boolean mRefreshProfilePic = false;

    /**
     * Drawer labels that showSection handles as actions rather than sections, so the text here and
     * in buildSections must match exactly.
     */
    private static final String LOG_OUT = "Log out";
    private static final String LOG_IN = "Log in";

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private TabLayout mTabLayout;
    /**
     * Drawer rows in display order; the adapter wraps this list, so a ListView position is also an
     * index into it.
     */
    private ArrayList<String> mSections = new ArrayList<String>();
    /**
     * Empty until the first fragment is shown; it picks the options menu and tells the My Videos
     * branch whether a section is already on screen.
     */
    private String mCurrentSection = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mTabLayout = (TabLayout) findViewById(R.id.tabs);

        // syncState after adding the listener makes the toolbar icon show the drawer's current
        // closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
                // position indexes mSections directly because the drawer adapter is built over
                // that same list.
                selectItemWithInvalidateOptionsMenu(mSections.get(position));
            }
        });

        // Must come before showSection, which checks titles against mSections and falls back to
        // its first row.
        buildSections();
        String goToTab = getIntent().getStringExtra("GO_TO_TAB");
        // For example, GO_TO_TAB "Offers" with offers switched off falls back to the first drawer
        // row.
        showSection(goToTab == null ? "Store" : goToTab, getIntent().getStringExtra("GO_TO_SUB_TAB"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mActivitityRestartedFlag) {
            // the login state changed while the cart flow was open
            mActivitityRestartedFlag = false;
            Utility.mRestartHomeScreen = false;
            // The rows may differ after login or logout; if mCurrentSection is gone, showSection
            // falls back to the first row.
            buildSections();
            selectItemWithInvalidateOptionsMenu(mCurrentSection);
        }
        if (mRefreshProfilePic) {
            mRefreshProfilePic = false;
            // Only a visible profile needs reloading; opening Profile later builds a new
            // ProfileFragment anyway.
            if (mCurrentSection.equals("Profile")) {
                showSection("Profile", null);
            }
        }
    }

    /**
     * Opens the named section and rebuilds the options menu, whose cart icon belongs to the store.
     */
    public void selectItemWithInvalidateOptionsMenu(String sectionTitle) {
        showSection(sectionTitle, null);
        // onCreateOptionsMenu runs again and reads mCurrentSection, so the cart icon appears only
        // while Store is current.
        invalidateOptionsMenu();
    }

    /**
     * The order of these checks is the drawer order. Logged in, publisher store, storeCourses on,
     * no news or offers gives: Store, My Courses, Discussions, Profile, Contact us, FAQ, Log out.
     * The last three rows are always added, so the list is never empty and get(0) is always valid.
     */
    private void buildSections() {
        SessionUtility session = SessionUtility.getInstance(this);
        // Rebuilt on resume, so clearing prevents duplicate rows.
        mSections.clear();
        if (session.isPublisherStore()) {
            mSections.add("Store");
        }
        if (session.isLoggedIn()) {
            if (session.getBooleanFromOrgByTag("storeCourses")) {
                mSections.add("My Courses");
            } else {
                mSections.add("My eBooks");
                mSections.add("My Assessments");
                mSections.add("My Videos");
            }
        }
        if (session.isNewsUpdate()) {
            mSections.add("News Update");
        }
        if (session.isOffersOn()) {
            mSections.add("Offers");
        }
        if (session.isLoggedIn()) {
            mSections.add("Discussions");
            mSections.add("Profile");
        }
        mSections.add("Contact us");
        mSections.add("FAQ");
        mSections.add(session.isLoggedIn() ? LOG_OUT : LOG_IN);
        mDrawerList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mSections));
    }

    /**
     * Resolves a title to an action or a fragment. subTab reaches only the library fragment; every
     * other path passes null.
     */
    private void showSection(String title, String subTab) {
        if (title.equals(LOG_OUT)) {
            // The activity finishes after logout, so nothing else runs for this title.
            SessionUtility.getInstance(this).logoutUser("");
            finish();
            return;
        }
        if (title.equals(LOG_IN)) {
            // Login is started from here with IS_CART_READY "false", and the current section stays
            // on screen.
            startActivity(new Intent(this, LoginScreenActivity.class).putExtra("IS_CART_READY", "false"));
            return;
        }
        // For example, a logged-out user asking for "Profile" gets the first row: Store if the
        // organisation has a publisher store, else the next enabled row, at worst "Contact us".
        if (!mSections.contains(title)) {
            // a section this organisation or a logged-out user does not have
            title = mSections.get(0);
        }
        // My Videos opens its own activity instead of a fragment.
        if (title.equals("My Videos")) {
            // the user's videos by category, from the first level; the home screen stays as it was
            startActivity(new Intent(this, LibraryVideoCategoryActivity.class).putExtra("ITEM_TITLE", title)
                    .putExtra("ITEM_LEVEL", 0).putExtra("QUERY_DATA", "")
                    .putStringArrayListExtra("BREAD_CRUM", new ArrayList<String>()));
            // The drawer click has already checked the My Videos row, so the row of the section
            // still on screen is checked again.
            if (!mCurrentSection.isEmpty()) {
                mDrawerList.setItemChecked(mSections.indexOf(mCurrentSection), true);
                return;
            }
            // Nothing was shown yet, e.g. launched with GO_TO_TAB "My Videos", so the first row
            // fills the content frame.
            title = mSections.get(0);
        }
        // Set only for titles that put a fragment on screen; the actions above return or finish
        // first.
        mCurrentSection = title;

        Fragment fragment;
        boolean withTabs = true;
        if (title.equals("Store")) {
            fragment = SessionUtility.getInstance(this).getBooleanFromOrgByTag("storeCourses")
                    ? new StoreCoursesFragment() : PagerFragment.newInstance(title);
            // Tabs show only when Store uses the pager; StoreCoursesFragment does not use them.
            withTabs = fragment instanceof PagerFragment;
        } else if (title.equals("My eBooks") || title.equals("My Assessments") || title.equals("My Videos")) {
            fragment = LibraryFragment.newInstance(title, subTab);
        } else if (title.equals("News Update")) {
            fragment = new NewsFragment();
        } else if (title.equals("Discussions")) {
            fragment = PagerFragment.newInstance(title);
        } else if (title.equals("Offers")) {
            fragment = PagerFragment.newInstance(title);
            withTabs = false;
        } else {
            withTabs = false;
            if (title.equals("My Courses")) {
                fragment = new MyCoursesFragment();
            } else if (title.equals("Profile")) {
                fragment = new ProfileFragment();
            } else if (title.equals("Contact us")) {
                fragment = new ContactUsFragment();
            } else {
                fragment = new FaqFragment();
            }
        }
        // Hiding the tabs keeps a previous pager's tabs from staying on screen under a section
        // that does not page.
        mTabLayout.setVisibility(withTabs ? View.VISIBLE : View.GONE);
        setTitle(title);
        mDrawerList.setItemChecked(mSections.indexOf(title), true);
        // replace without a back stack entry, so Back never returns to the previous section.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only Store gets the cart menu.
        if (!mCurrentSection.equals("Store")) {
            return super.onCreateOptionsMenu(menu);
        }
        getMenuInflater().inflate(R.menu.store_actionbar_menu2, menu);
        // The store menu's share item is hidden on this screen.
        menu.findItem(R.id.share).setVisible(false);
        View cartView = menu.findItem(R.id.store_cart_item).getActionView();
        TextView countView = (TextView) cartView.findViewById(R.id.txtCount);
        // The count is read only when the menu is built, e.g. 0 hides the badge and 3 shows "3";
        // it changes only after invalidateOptionsMenu.
        int count = ShoppingCartFragment.getInstance().getCartItems().size();
        countView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        countView.setText(String.valueOf(count));
        // A custom action view takes its own clicks, so they do not reach onOptionsItemSelected.
        cartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ApplicationLevel) getApplication()).sendAnalyticsEvent("STORE", "CartIconClicked ", "CartIconClicked ", 1L);
                ShoppingCartFragment cart = ShoppingCartFragment.getInstance();
                // An empty cart shows a toast; otherwise the cart singleton is shown as a dialog
                // fragment.
                if (cart.isCartEmpty()) {
                    Toast.makeText(HomeScreenActivity.this, "Cart is empty.", Toast.LENGTH_SHORT).show();
                } else {
                    cart.show(getSupportFragmentManager(), "Order Dialog Fragment");
                }
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item comes from the store menu inflated above.
        if (item.getItemId() == R.id.store_search) {
            startActivity(new Intent(this, SearchActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The drawer closes first, then the profile zoom screen zooms out, and only then does the
        // default Back apply.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (current instanceof ProfileZoomFragment) {
            // the profile's edit screen zooms back out to the profile
            ((ProfileZoomFragment) current).zoomOut();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Fragments ask for permissions through this activity: 1 storage (downloads, profile picture),
     * 2 accounts (the book request form), 3 accounts (the chat).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result counts; an empty array, as on a cancelled request, counts as
        // denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // The chat's request granted: the registered email is set on the chat user before the
        // conversation opens.
        if (requestCode == ContactUsFragment.MY_PERMISSIONS_REQUEST_GET_ACCOUNTS_2 && granted) {
            User.getCurrentUser().setEmail(Utility.getRegisteredEmailId(this));
            ConversationActivity.show(this);
        } else if (!granted && (requestCode == 1 || requestCode == 2 || requestCode == 3)) {
            Toast.makeText(this, requestCode == 1
                    ? "Storage permission is needed for this."
                    : "Account permission is needed to read your email id.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The store's tabbed pager of item types, the discussions' pager of feeds, or the offers' pager
     * of banners, with the activity's tabs following the first two.
     */
    public static class PagerFragment extends Fragment {

        /**
         * The section goes in the arguments bundle, which is restored when the system recreates
         * the fragment.
         */
        static PagerFragment newInstance(String section) {
            PagerFragment fragment = new PagerFragment();
            Bundle args = new Bundle();
            args.putString("SECTION", section);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.home_pager_fragment, container, false);
            ViewPager pager = (ViewPager) view.findViewById(R.id.store_home_viewpager);
            // The offers pager is not tied to the tabs, matching showSection hiding them for
            // Offers.
            if (getArguments().getString("SECTION").equals("Offers")) {
                pager.setAdapter(new StoreOffersImageAdapter(getChildFragmentManager(), getActivity(), 1.0f));
            } else if (getArguments().getString("SECTION").equals("Discussions")) {
                pager.setAdapter(new DiscussionFeedViewPagerAdapter(getChildFragmentManager(), getActivity()));
                ((TabLayout) getActivity().findViewById(R.id.tabs)).setupWithViewPager(pager);
            } else {
                pager.setAdapter(new StoreHomeViewPagerAdapter(getChildFragmentManager(), getActivity()));
                ((TabLayout) getActivity().findViewById(R.id.tabs)).setupWithViewPager(pager);
            }
            return view;
        }
    }
}
