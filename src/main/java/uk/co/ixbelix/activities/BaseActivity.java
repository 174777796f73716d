/*
 * Abstract base activity that wraps each subclass layout in a shared navigation drawer with a
 * toolbar and a persistent search box. onCreate injects the API service and the application, then
 * caches the configured tags. The overridden setContentView inflates the drawer shell, wires the
 * toolbar, the search callbacks and both drawer menus, and then inflates the subclass layout into
 * the content frame. Submitted search text goes to search(), which opens ListActivity in search
 * view, while each edit of the text refreshes tag suggestions from the cached tags. Subclasses
 * call super.onCreate first so that _tags is set before any typing reaches populateSearchBoxTags.
 */
package uk.co.ixbelix.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.quinny898.library.persistentsearch.SearchBox;
import com.quinny898.library.persistentsearch.SearchResult;

import java.util.LinkedHashMap;
import java.util.List;

import javax.inject.Inject;

import uk.co.ixbelix.IxbelixApplication;
import uk.co.ixbelix.Injector;
import uk.co.ixbelix.R;
import uk.co.ixbelix.activities.settings.SettingsActivity;
import uk.co.ixbelix.adapters.MenuAdapter;
import uk.co.ixbelix.api.IxbelixService;
import uk.co.ixbelix.api.responses.Config;
import uk.co.ixbelix.helpers.ViewHelper;

public abstract class BaseActivity extends ActionBarActivity {
    public static final String SEARCH_HISTORY = "search_history";

    @Inject
    IxbelixService _ixbelixApiService;

    @Inject
    IxbelixApplication _application;

    protected DrawerLayout drawer;
    protected Toolbar toolbar;
    protected SearchBox searchBox;
    protected LinearLayout drawerLayout;
    protected FrameLayout activityContent;

    private ActionBarDrawerToggle _drawerToggle;
    private ListView _drawerTopMenu;
    private ListView _drawerBottomMenu;
    /**
     * Tags from the application config, set once in onCreate and read on every change of the
     * search text.
     */
    private List<Config.Tag> _tags;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection has to come before the next line, which reads the injected _application.
        Injector.inject(this);

        _tags = _application.getConfig().tags;
    }

    @Override
    public void setContentView(int id) {
        // Every subclass layout ends up inside activity_base: the shell is inflated with no parent
        // here, and the subclass layout is inflated into its content frame further down.
        drawer = (DrawerLayout) getLayoutInflater().inflate(R.layout.activity_base, null);

        drawerLayout = (LinearLayout) drawer.findViewById(R.id.main_drawer);
        _drawerTopMenu = (ListView) drawer.findViewById(R.id.drawer_top_menu);
        _drawerBottomMenu = (ListView) drawer.findViewById(R.id.drawer_bottom_menu);

        activityContent = (FrameLayout) drawer.findViewById(R.id.activity_content);
        toolbar = (Toolbar) drawer.findViewById(R.id.toolbar);

        // All action bar and search wiring runs only when the shell contains a toolbar view;
        // otherwise searchBox stays null.
        if (toolbar != null){
            // Setup the actionbar
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setIcon(null);
            searchBox = (SearchBox) drawer.findViewById(R.id.search_box);
            if (searchBox != null) {
                searchBox.setLogoText(getResources().getString(R.string.search_hint));
                // setMenuListener will show the Navigation Drawer Menu
                searchBox.setMenuListener(new SearchBox.MenuListener()
                {

                    @Override
                    public void onMenuClick() {
                        drawer.openDrawer(drawerLayout);
                    }

                });

                searchBox.setSearchListener(new SearchBox.SearchListener(){

                    @Override
                    public void onSearchOpened() {
                    }

                    @Override
                    public void onSearchClosed() {

                    }

                    @Override
                    public void onSearchTermChanged() {
                        // Runs on each change of the typed text.
                        populateSearchBoxTags(searchBox);
                    }

                    @Override
                    public void onSearch(String searchTerm) {
                        // The box is emptied and closed before navigating, so it is blank and
                        // closed when the user comes back.
                        searchBox.setSearchString("");
                        searchBox.closeSearch();

                        search(searchTerm);
                    }

                    @Override
                    public void onSearchCleared() {

                    }

                });

                searchBox.setOnMicClickListener(new SearchBox.MicListener() {
                    @Override
                    public void onMicClick() {
                        searchBox.micClick(BaseActivity.this);
                    }
                });
            }
        }

        setupNavigationMenu();

        getLayoutInflater().inflate(id, activityContent, true);
        super.setContentView(drawer);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only a successful result for request code 1234 is handled: the list of recognised
        // strings under EXTRA_RESULTS goes into the search box. Every result is still passed on to
        // the superclass.
        if (requestCode == 1234 && resultCode == RESULT_OK)
        {
            searchBox.populateEditText(data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds an explicit intent against the application context; the drawer menus use it for
     * Dashboard and Settings.
     */
    public void startActivity(Class<?> clazz){
        Intent intent = new Intent(getApplicationContext(), clazz);
        startActivity(intent);
    }

    /**
     * The "view" extra names the list to show, and "filter" is added only when non-null, so Latest
     * reaches ListActivity with no filter extra at all.
     */
    private void startItemActivity(String view, String filter){
        Intent intent = new Intent(getApplicationContext(), ListActivity.class);
        intent.putExtra("view", view);
        if(filter != null){
            intent.putExtra("filter", filter);
        }
        startActivity(intent);
    }

    /**
     * Called from setContentView after drawer, activityContent and toolbar are looked up; the
     * listener below dereferences all three, plus searchBox.
     */
    private void setupNavigationMenu() {
        // Setup navigation menu behavior
        drawer.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Moves the content and toolbar by the same offset as the drawer, so that
                // they move together with it.
                activityContent.setTranslationX(drawerView.getWidth() * slideOffset);
                // Example: with a 300-pixel drawer half open (offset 0.5), content and toolbar
                // both shift 150 pixels right; at offset 0 they return to their place.
                toolbar.setTranslationX(drawerView.getWidth() * slideOffset);
                // Keeps the drawer drawn above the shifted content, then re-lays out the children
                // after the reorder.
                drawer.bringChildToFront(drawerView);
                drawer.requestLayout();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // The search box menu icon turns into an arrow once the drawer is fully open and
                // back into a burger when it is fully closed.
                searchBox.getMenuIcon().animateState(MaterialMenuDrawable.IconState.ARROW);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                searchBox.getMenuIcon().animateState(MaterialMenuDrawable.IconState.BURGER);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        // Set a custom shadow that overlays the main content when the drawer opens
        drawer.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        setupTopMenu();
        setupBottomMenu();
        // Only the top list gets the slide-in layout animation.
        setupMenuAnimations();
    }

    private void setupTopMenu(){
        // LinkedHashMap keeps these labels in insertion order when iterated.
        LinkedHashMap<String, Integer> menuItems = new LinkedHashMap<>();
        menuItems.put("Dashboard", R.drawable.ic_dashboard_grey600_24dp);
        menuItems.put("Popular", R.drawable.ic_stars_grey600_24dp);
        menuItems.put("Latest", R.drawable.ic_access_time_grey600_24dp);
        menuItems.put("Upload", R.drawable.ic_file_upload_grey600_24dp);

        _drawerTopMenu.setAdapter(new MenuAdapter(this, menuItems));
        _drawerTopMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                if (drawer.isDrawerOpen(drawerLayout)) {
                    drawer.closeDrawer(drawerLayout);
                }

                // The click is routed by the item's label, lowercased, so each case below must
                // equal a map key in lower case; a label with no matching case does nothing,
                // though the drawer still closes.
                String menuItem = (String) _drawerTopMenu.getItemAtPosition(position);
                switch (menuItem.toLowerCase()) {
                    case "dashboard":
                        startActivity(DashboardActivity.class);
                        break;

                    case "popular":
                        // Popular always carries the last24hours filter.
                        startItemActivity("popular", "last24hours");
                        break;

                    case "latest":
                        startItemActivity("latest", null);
                        break;

                    case "upload":
                        ViewHelper.showUploadOptions(BaseActivity.this);
                        break;
                }
        }});
    }

    private void setupBottomMenu(){
        LinkedHashMap<String, Integer> menuItems = new LinkedHashMap<>();
        // Bottom entries pass 0 as the icon value instead of a drawable id.
        menuItems.put("Settings", 0);
        menuItems.put("Help & Feedback", 0);

        _drawerBottomMenu.setAdapter(new MenuAdapter(this, menuItems));
        _drawerBottomMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                if (drawer.isDrawerOpen(drawerLayout)) {
                    drawer.closeDrawer(drawerLayout);
                }

                String menuItem = (String)_drawerBottomMenu.getItemAtPosition(position);
                switch (menuItem.toLowerCase()) {
                    case "settings":
                        startActivity(SettingsActivity.class);
                        break;

                    case "help & feedback":
                        // Views the URL from the google_plus_url string resource; the system picks
                        // the app that handles it.
                        Intent browseGooglePlus = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getString(R.string.google_plus_url)));
                        startActivity(browseGooglePlus);
                        break;
                }
            }
        });
    }

    /**
     * Each top-menu row slides in from one row width to its left (-1.0 relative to itself) to its
     * place over 300 ms, overshooting with tension 10. Each row starts 0.1 of the duration after
     * the previous one, so rows 0, 1 and 2 start at 0, 30 and 60 ms.
     */
    private void setupMenuAnimations(){
        AnimationSet set = new AnimationSet(true);

        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(300);
        animation.setInterpolator(new OvershootInterpolator(10.0f));
        set.addAnimation(animation);

        LayoutAnimationController controller = new LayoutAnimationController(set, 0.1f);

        _drawerTopMenu.setLayoutAnimation(controller);
    }

    protected void search(String query) {
        // Html.fromHtml turns markup and entities into plain text, e.g. "a &amp; b" becomes "a &
        // b".
        query = Html.fromHtml(query).toString();
        // One leading '#' is stripped: "#cats" becomes "cats" and "##cats" becomes "#cats". The
        // isEmpty check keeps charAt from failing on an empty query, which is sent on unchanged.
        if(!query.isEmpty() && query.charAt(0) == '#'){
            query = query.substring(1);
        }

        Intent item = new Intent(this, ListActivity.class);
        item.putExtra("view", "search");
        item.putExtra("filter", query);
        startActivity(item);
    }

    /**
     * Rebuilds the suggestion list from scratch on every call. Tag names and the typed text are
     * lowercased before the prefix test, so tag "Cats" matches typed "ca" and "Ca". An empty query
     * matches every tag. The suggestions use this.searchBox, not the parameter.
     */
    protected void populateSearchBoxTags(SearchBox searchBox){
        String query = this.searchBox.getSearchText().toLowerCase();
        this.searchBox.clearSearchable();
        for(Config.Tag tag: _tags){
            String tagName = tag.name.toLowerCase();
            if(tagName.startsWith(query)){
                // The suggestion shows the tag's original case, e.g. "Cats", not the lowercased
                // name.
                this.searchBox.addSearchable(
                        new SearchResult(
                                tag.name,
                                getResources().getDrawable(R.drawable.ic_label_outline_grey600_18dp)
                        )
                );
            }
        }
    }
}
