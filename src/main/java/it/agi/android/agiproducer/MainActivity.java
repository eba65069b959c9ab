/*
 * Runs the app's main screen: a toolbar with a navigation drawer, a bottom bar of three tabs
 * (articles, bookmarks, local) that swap fragments into one shared container, a search field, an
 * advanced search bar and a floating add button. onCreate finds the views and attaches the
 * listeners. It then selects the articles tab, clears the search and finally runs the premium
 * check. That check either shows the premium bottom bar and possibly a welcome dialog, or, for
 * premium users, may open a tutorial. The query the user submits is kept in a field and handed out
 * through the public getSearchParams, while showLoading and the no-connection methods are public
 * so other code can toggle overlays. Whether the user is read-only decides, in several places,
 * whether the add button and the local tab appear.
 */
package it.agi.android.agiproducer;

import android.content.Intent;
import android.os.Bundle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.fragment.app.Fragment;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import it.agi.android.agiproducer.dialogs.DialogRequestFragment;
import it.agi.android.agiproducer.dialogs.DialogWelcomeFragment;
import it.agi.android.agiproducer.fragments.AdvancedSearchFragment;
import it.agi.android.agiproducer.fragments.MainArticlesFragment;
import it.agi.android.agiproducer.fragments.MainBookmarksFragment;
import it.agi.android.agiproducer.fragments.MainLocalFragment;
import it.agi.android.agiproducer.models.SearchParams;
import it.agi.android.agiproducer.utils.AnalyticsUtils;
import it.agi.android.agiproducer.utils.ApiUtil;
import it.agi.android.agiproducer.utils.PrefUtil;
import it.agi.android.agiproducer.utils.UUIDHandler;

/**
 * Most state is view references looked up once in onCreate; the click handlers and the public
 * overlay methods rely on onCreate having run, since those fields are null before it.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The four fragments are created once in onCreate and reused; every tab switch replaces the
     * container with one of these same instances rather than a new one.
     */
    private MainArticlesFragment articlesFragment;
    private MainBookmarksFragment bookmarksFragment;
    private MainLocalFragment localFragment;
    private AdvancedSearchFragment advancedSearchFragment;

    private LinearLayout buttonArticles;
    private ImageView buttonArticlesImage;
    private TextView buttonArticlesText;
    private LinearLayout buttonLocal;
    private ImageView buttonLocalImage;
    private TextView buttonLocalText;
    private LinearLayout buttonBookmarks;
    private ImageView buttonBookmarsImage;
    private TextView buttonBookmarksText;
    private TextView labelBottomBarPremium;

    private EditText searchField;
    private TextView searchText;
    private RelativeLayout advancedSearchBar;
    private FloatingActionButton addNew;
    private LinearLayout mainBottomLayout;
    private LinearLayout mainBottomLayoutPremium;

    private View noConnection;
    private FrameLayout loading;

    private DrawerLayout drawer;
    private RelativeLayout drawerItemUser;
    private RelativeLayout drawerItemHome;
    private RelativeLayout drawerItemSearch;
    private RelativeLayout drawerItemOptions;
    private RelativeLayout drawerItemSupport;
    private RelativeLayout drawerItemHelp;
    private RelativeLayout drawerItemAccediPremium;
    private RelativeLayout drawerItemFunzPremium;
    private RelativeLayout drawerItemTrialPremium;
    private RelativeLayout drawerItemAlert;

    private TextView loggedUser;
    private LinearLayout menuPremium;

    /**
     * Current free-text query: null until resetSearch in onCreate sets it to "", then changed only
     * by onSearch, advancedSearch and resetSearch, never by typing alone.
     */
    private String queryString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crashlytics is registered before the rest of onCreate, so crashes in the setup below
        // happen after it is in place.
        Fabric.with(this, new Crashlytics());
        // checkUser is called before the layout is set; the code below still treats user() as
        // possibly null, checking it or catching NullPointerException around it.
        ApiUtil.getInstance().checkUser(this);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        loggedUser = (TextView) findViewById(R.id.name_logged_user);

        // The name label falls back to "User" when either saved credential equals the empty
        // string; otherwise the name comes from user(), and a NullPointerException there is only
        // logged, leaving the label as the layout defines it.
        if ((PrefUtil.getInstance().getUsername().equals("")) || (PrefUtil.getInstance().getPassword().equals("")))
            loggedUser.setText("User");
        else {
            try {
                loggedUser.setText(ApiUtil.getInstance().user().getName());
            }catch (NullPointerException e){
                Log.i("MainActivity", "ERRORE!!" + e);
            }

        }
        // drawer items
        initDrawer();

        loading = (FrameLayout) findViewById(R.id.loading_progress);
        noConnection = findViewById(R.id.no_connection);

        menuPremium = (LinearLayout) findViewById(R.id.menu_premium);
        addNew = (FloatingActionButton) findViewById(R.id.article_button_add_new);
        advancedSearchBar = (RelativeLayout) findViewById(R.id.advanced_search_bar);
        searchText = (TextView) findViewById(R.id.advanced_search_section_title);

        mainBottomLayout = (LinearLayout) findViewById(R.id.main_bottom_layout);
        mainBottomLayoutPremium = (LinearLayout) findViewById(R.id.txt_bottom_main_premium);
        labelBottomBarPremium = (TextView) findViewById(R.id.txt_label_bottom_bar);

        // This bar is shown only to non-premium users (see checkPremium) and opens the trial
        // wizard; trialUrl() is used as a format string whose placeholder receives the device id
        // from UUIDHandler, the same pattern as the welcome dialog and the drawer trial row.
        mainBottomLayoutPremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, TrialWizardActivity.class);
                String url = String.format(ApiUtil.getInstance().trialUrl(), UUIDHandler.getDeviceId(getApplicationContext()));
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });

        // drawer
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // initDrawer above already attached listeners that call drawer.closeDrawer before drawer
        // is assigned here; that order works only because those listeners read the field when
        // clicked, not when created.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState sets the toggle icon to match whether the drawer is currently open or closed.
        toggle.syncState();

        // fragments
        articlesFragment = MainArticlesFragment.newInstance(this);
        // The fragments must exist before the call to onButtonArticlesClicked further down, which
        // places articlesFragment in the container.
        bookmarksFragment = MainBookmarksFragment.newInstance(this);
        localFragment = MainLocalFragment.newInstance(this);
        advancedSearchFragment = AdvancedSearchFragment.newInstance(this);

        // bottom buttons
        buttonArticles = (LinearLayout) findViewById(R.id.main_button_articles);
        buttonArticlesImage = (ImageView) findViewById(R.id.main_button_articles_image);
        buttonArticlesText = (TextView) findViewById(R.id.main_button_articles_text);
        buttonArticles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonArticlesClicked();
            }
        });
        buttonBookmarks = (LinearLayout) findViewById(R.id.main_button_bookmarks);
        buttonBookmarsImage = (ImageView) findViewById(R.id.main_button_bookmarks_image);
        buttonBookmarksText = (TextView) findViewById(R.id.main_button_bookmarks_text);
        buttonBookmarks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonBookmarksClicked();
            }
        });

        // local button
        buttonLocal = (LinearLayout) findViewById(R.id.main_button_local);
        buttonLocalImage = (ImageView) findViewById(R.id.main_button_local_image);
        buttonLocalText = (TextView) findViewById(R.id.main_button_local_text);

        // Read-only users lose the local tab entirely (button, icon and text all GONE) and it gets
        // no listener. When user() is null the else branch runs, so the tab stays usable; the
        // catch only sees a NullPointerException thrown inside these calls, in which case no
        // listener is set and checkUser is called again.
        try {
            if (ApiUtil.getInstance().user() != null && ApiUtil.getInstance().user().isReadOnly()) {
                buttonLocal.setVisibility(View.GONE);
                buttonLocalImage.setVisibility(View.GONE);
                buttonLocalText.setVisibility(View.GONE);
            } else {
                buttonLocal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onButtonLocalClicked();
                    }
                });
            }
        }catch (NullPointerException e){
            Log.i("MainActivity", "ERRORE!!" + e);
            ApiUtil.getInstance().checkUser(this);
        }
        // Selects articles as the starting tab; it runs before resetSearch, so queryString is
        // still null at this point, and the fragment transaction itself is committed
        // asynchronously by the fragment manager.
        onButtonArticlesClicked();

        // Add button: hidden for read-only users. Otherwise premium users go straight to
        // MailActivity and others get the welcome dialog offering trial or login; a null user()
        // also lands in the else branch and gets the listener.
        try {
            if (ApiUtil.getInstance().user() != null && ApiUtil.getInstance().user().isReadOnly()) {
                addNew.setVisibility(View.GONE);
            } else {
                addNew.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PrefUtil.getInstance().getPremium()) {
                            Intent intent = new Intent(MainActivity.this, MailActivity.class);
                            startActivity(intent);
                        } else {
                            // This dialog uses the two-flag newInstance while checkPremium uses
                            // the one-flag one; both listeners act alike, startTrial opening the
                            // trial wizard with the formatted trial URL and startAccedi opening
                            // LoginActivity with the login form requested.
                            DialogWelcomeFragment.newInstance(true, true, new DialogWelcomeFragment.OnDialogWelcomeListener() {
                                @Override
                                public void startTrial() {
                                    Intent intent = new Intent(MainActivity.this, TrialWizardActivity.class);
                                    String url = String.format(ApiUtil.getInstance().trialUrl(), UUIDHandler.getDeviceId(getApplicationContext()));
                                    intent.putExtra("url", url);
                                    startActivity(intent);
                                }

                                @Override
                                public void startAccedi() {
                                    Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                    intent.putExtra(LoginActivity.LOGIN_FORM_NEEDED, true);
                                    startActivity(intent);
                                }
                            }).show(getSupportFragmentManager(), "DialogWelcomeFragment");
                        }
                    }
                });
            }
        } catch (NullPointerException e) {
                Log.i("MainActivity", "ERRORE!! onCreate: " + e);
        }
        searchField = (EditText) findViewById(R.id.advanced_search_search);
        // onKey fires for both key down and key up; acting only on ACTION_UP makes one Enter press
        // search once, and only that key-up event is consumed by returning true, while the
        // key-down returns false.
        searchField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    // Every search is logged as an analytics event before the query is read from
                    // the field.
                    AnalyticsUtils.getInstance(getApplicationContext()).logEvent("Take", "Search");
                    onSearch();
                    return true;
                }
                return false;
            }
        });

        // Tapping the bar toggles between the articles list and the advanced search fragment; from
        // bookmarks or local the tap does nothing (see onButtonAdvancedSearchClicked).
        advancedSearchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonAdvancedSearchClicked();
            }
        });

        // Sets queryString to "" and empties the field; searchField was found just above, so the
        // null check inside resetSearch passes here.
        resetSearch();

        // Runs last because it needs menuPremium and both bottom layouts already found, and it may
        // show a dialog or start another activity on top of this one.
        checkPremium();
    }

    /**
     * Non-premium: the premium menu appears and the normal bottom bar is replaced by the premium
     * bar. With a saved username the label gets the no-trial text and no dialog; with an empty
     * username it gets the trial text and the welcome dialog opens. Premium: the menu goes
     * INVISIBLE (keeping its space), the normal bar returns, and checkTutorial runs.
     */
    private void checkPremium(){
        if(PrefUtil.getInstance().getPremium() == false){
            menuPremium.setVisibility(View.VISIBLE);
            mainBottomLayout.setVisibility(View.GONE);
            mainBottomLayoutPremium.setVisibility(View.VISIBLE);
            if (!PrefUtil.getInstance().getUsername().equals(""))
                labelBottomBarPremium.setText(R.string.txt_label_bottom_bar_notrial);
            else {
                labelBottomBarPremium.setText(R.string.txt_label_bottom_bar_trial);
                DialogWelcomeFragment.newInstance(true, new DialogWelcomeFragment.OnDialogWelcomeListener() {
                    @Override
                    public void startTrial() {
                        Intent intent = new Intent(MainActivity.this, TrialWizardActivity.class);
                        String url = String.format(ApiUtil.getInstance().trialUrl(), UUIDHandler.getDeviceId(getApplicationContext()));
                        intent.putExtra("url", url);
                        startActivity(intent);
                    }

                    @Override
                    public void startAccedi() {
                        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                        intent.putExtra(LoginActivity.LOGIN_FORM_NEEDED, true);
                        startActivity(intent);
                    }
                }).show(getSupportFragmentManager(), "DialogWelcomeFragment");
            }
        }
        else{
            menuPremium.setVisibility(View.INVISIBLE);
            mainBottomLayout.setVisibility(View.VISIBLE);
            mainBottomLayoutPremium.setVisibility(View.GONE);
            checkTutorial();
        }
    }

    /**
     * Reached only for premium users through checkPremium; when getTutorial() is true the wizard
     * URL is opened in TrialWizardActivity.
     */
    private void checkTutorial (){
        if(PrefUtil.getInstance().getTutorial()) {
            Intent intent = new Intent(this, TrialWizardActivity.class);
            intent.putExtra("url", ApiUtil.getInstance().wizardUrl());
            startActivity(intent);
        }
    }

    /**
     * Runs on every resume, including the first one right after onCreate, so checkUser is repeated
     * whenever the user returns from login, options or any other activity.
     */
    @Override
    public void onResume(){
        super.onResume();
        Log.i("MainActivity", "onResume");
        ApiUtil.getInstance().checkUser(this);
    }

    /**
     * Back first closes an open drawer; otherwise it asks for confirmation and finishes only when
     * confirmed. Since super is never called, Back does not pop the fragment back stack that the
     * tab switches add to.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            DialogRequestFragment.newInstance(getString(R.string.dialog_finish_app), getString(R.string.dialog_finish_app_text), new DialogRequestFragment.OnDialogRequestListener() {
                @Override
                public void onConfirmed() {
                    finish();
                }

                // Cancelling does nothing; the activity stays as it is.
                @Override
                public void onCanceled() {

                }
            }).show(getSupportFragmentManager(), "DialogRequestFragment");
        }
    }

    /**
     * Shortcut for non-bookmark searches; same as getSearchParams(false).
     */
    public SearchParams getSearchParams() {
        return getSearchParams(false);
    }

    /**
     * Builds a new SearchParams from queryString on each call, so callers get the last submitted
     * query, not unsubmitted text still in the field.
     */
    public SearchParams getSearchParams(boolean bookmarks) {
        return new SearchParams(queryString, bookmarks);
    }

    /**
     * Takes the field's current text as the query, then reselects articles, which also re-places
     * articlesFragment in the container and refreshes the filter label.
     */
    public void advancedSearch() {
        queryString = searchField.getText().toString();
        Log.i("queryString", "=" + queryString);
        onButtonArticlesClicked();
    }

    /**
     * Order matters: saved filters are cleared in PrefUtil, then the query and field, and only
     * then onButtonArticlesClicked runs, so its hasSearchFilters check sees the state after the
     * reset.
     */
    public void advancedReset() {
        PrefUtil.getInstance().resetSearch();
        resetSearch();
        onButtonArticlesClicked();
    }

    /**
     * Unlike advancedSearch, this keeps the current tab and only reloads whatever fragment is on
     * screen.
     */
    private void onSearch() {
        queryString = searchField.getText().toString();
        onRefresh();
    }

    /**
     * The null check lets this run before onCreate has found searchField; queryString is set
     * either way.
     */
    private void resetSearch() {
        queryString = "";
        if (searchField != null)
            searchField.setText(queryString);
    }

    /**
     * Highlights the articles tab in blue_agi and greys the other two in colorPrimary, then shows
     * the search bar and sets the add button by read-only state. The broad catch means a null
     * user() leaves addNew at whatever visibility it had.
     */
    private void onButtonArticlesClicked() {
        Log.i("BUTTON", "ARTICLES");
        buttonArticlesImage.setColorFilter(getResources().getColor(R.color.blue_agi));
        buttonArticlesText.setTextColor(getResources().getColor(R.color.blue_agi));
        buttonBookmarsImage.setColorFilter(getResources().getColor(R.color.colorPrimary));
        buttonBookmarksText.setTextColor(getResources().getColor(R.color.colorPrimary));
        buttonLocalImage.setColorFilter(getResources().getColor(R.color.colorPrimary));
        buttonLocalText.setTextColor(getResources().getColor(R.color.colorPrimary));
        advancedSearchBar.setVisibility(View.VISIBLE);

        try {
            if (ApiUtil.getInstance().user().isReadOnly()) {
                addNew.setVisibility(View.GONE);
            } else {
                addNew.setVisibility(View.VISIBLE);
            }
        } catch (Exception e){
            Log.i("MainActivity", "ERRORE!!! onButtonArticlesClicked: " + e);
        }

        // The search bar's label tells whether any advanced filters are saved in PrefUtil.
        if (PrefUtil.getInstance().hasSearchFilters()) {
            searchText.setText(R.string.main_advanced_search_filters);
        } else {
            searchText.setText(R.string.main_advanced_search_no_filters);
        }

        // Each call adds a new back stack entry, even when articles is already showing.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment_container, articlesFragment, "MainArticlesFragment").addToBackStack(null).commit();

    }

    /**
     * Same steps as the articles tab but with bookmarks highlighted; the search bar becomes
     * INVISIBLE rather than GONE, so it keeps its space. Only NullPointerException is caught here,
     * unlike the articles method.
     */
    private void onButtonBookmarksClicked() {

        Log.i("BUTTON", "BOOKMARKS");
        buttonArticlesImage.setColorFilter(getResources().getColor(R.color.colorPrimary));
        buttonArticlesText.setTextColor(getResources().getColor(R.color.colorPrimary));
        buttonBookmarsImage.setColorFilter(getResources().getColor(R.color.blue_agi));
        buttonBookmarksText.setTextColor(getResources().getColor(R.color.blue_agi));
        buttonLocalImage.setColorFilter(getResources().getColor(R.color.colorPrimary));
        buttonLocalText.setTextColor(getResources().getColor(R.color.colorPrimary));
        advancedSearchBar.setVisibility(View.INVISIBLE);


        try {
            if (ApiUtil.getInstance().user().isReadOnly()) {
                addNew.setVisibility(View.GONE);
            } else {
                addNew.setVisibility(View.VISIBLE);
            }
        }catch (NullPointerException e){
            Log.i("MainActivity", "onButtonBookmarksClicked - ERRORE!!" + e);
        }

        // The visible fragment is told apart by class through findFragmentById elsewhere in this
        // activity, not by this tag.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment_container, bookmarksFragment, "MainArticlesFragment").addToBackStack(null).commit();


    }

    /**
     * Same steps as the bookmarks tab with local highlighted; this runs only when the local
     * listener was attached in onCreate.
     */
    private void onButtonLocalClicked() {
        Log.i("BUTTON", "LOCAL");
        buttonArticlesImage.setColorFilter(getResources().getColor(R.color.colorPrimary));
        buttonArticlesText.setTextColor(getResources().getColor(R.color.colorPrimary));
        buttonBookmarsImage.setColorFilter(getResources().getColor(R.color.colorPrimary));
        buttonBookmarksText.setTextColor(getResources().getColor(R.color.colorPrimary));
        buttonLocalImage.setColorFilter(getResources().getColor(R.color.blue_agi));
        buttonLocalText.setTextColor(getResources().getColor(R.color.blue_agi));
        advancedSearchBar.setVisibility(View.INVISIBLE);

        try {
            if (ApiUtil.getInstance().user().isReadOnly()) {
                addNew.setVisibility(View.GONE);
            } else {
                addNew.setVisibility(View.VISIBLE);
            }
        }catch (NullPointerException e){
            Log.i("MainActivity", "onButtonLocalClicked - ERRORE!!" + e);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment_container, localFragment, "MainArticlesFragment").addToBackStack(null).commit();

    }

    /**
     * Acts on the fragment currently in the container. From articles it keeps articles
     * highlighted, shows the bar, makes the add button INVISIBLE and places the advanced search
     * fragment; from advanced search it restores the add button (only when user() is non-null) and
     * returns to articles. From bookmarks or local nothing changes, including when called from the
     * drawer's search row.
     */
    private void onButtonAdvancedSearchClicked() {

        Log.i("BUTTON", "ADVANCED SEARCH");
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        if (fragment instanceof MainArticlesFragment) {
            buttonArticlesImage.setColorFilter(getResources().getColor(R.color.blue_agi));
            buttonArticlesText.setTextColor(getResources().getColor(R.color.blue_agi));
            buttonBookmarsImage.setColorFilter(getResources().getColor(R.color.colorPrimary));
            buttonBookmarksText.setTextColor(getResources().getColor(R.color.colorPrimary));
            buttonLocalImage.setColorFilter(getResources().getColor(R.color.colorPrimary));
            buttonLocalText.setTextColor(getResources().getColor(R.color.colorPrimary));
            advancedSearchBar.setVisibility(View.VISIBLE);
            addNew.setVisibility(View.INVISIBLE);
            getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment_container, advancedSearchFragment, "AdvancedSearchFragment").addToBackStack(null).commit();
        }
        // Both checks test the fragment read before any transaction, and commit runs later, so a
        // single tap takes at most one of the two branches.
        if (fragment instanceof AdvancedSearchFragment) {
            if (ApiUtil.getInstance().user() != null)
                addNew.setVisibility(ApiUtil.getInstance().user().isReadOnly() ? View.GONE : View.VISIBLE);
            getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment_container, articlesFragment, "MainArticlesFragment").addToBackStack(null).commit();
        }
    }

    /**
     * Reloads only the visible fragment: loadArticlesData for articles or bookmarks, refreshData
     * for local, nothing for advanced search. The calls go to the stored fields, which are the
     * very instances placed in the container.
     */
    private void onRefresh() {
        Log.i("REFRESH", "DOING REFRESH " + System.currentTimeMillis());
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        if (fragment instanceof MainArticlesFragment) {
            articlesFragment.loadArticlesData();
        }
        if (fragment instanceof MainBookmarksFragment) {
            bookmarksFragment.loadArticlesData();
        }
        if (fragment instanceof MainLocalFragment) {
            localFragment.refreshData();
        }
    }

    /**
     * A clickable overlay takes touches, so views beneath cannot be tapped while loading; hiding
     * uses GONE and turns clicking off again.
     */
    public void showLoading(boolean show) {
        loading.setVisibility(show ? View.VISIBLE : View.GONE);
        loading.setClickable(show);
    }

    /**
     * Finds the drawer rows and sets their listeners. User, home, search, options and alert close
     * the drawer first; support, help, trial, premium features and login start their activity with
     * the drawer left open. Then the premium rows are adapted to the saved username.
     */
    private void initDrawer() {

        drawerItemUser = (RelativeLayout) findViewById(R.id.drawer_option_user);
        drawerItemHome = (RelativeLayout) findViewById(R.id.drawer_option_home);
        drawerItemSearch = (RelativeLayout) findViewById(R.id.drawer_option_search);
        drawerItemOptions = (RelativeLayout) findViewById(R.id.drawer_option_settings);
        drawerItemSupport = (RelativeLayout) findViewById(R.id.drawer_option_support);
        drawerItemHelp = (RelativeLayout) findViewById(R.id.drawer_help_button);
        drawerItemAlert = (RelativeLayout) findViewById(R.id.drawer_alert_button);
        drawerItemAccediPremium = (RelativeLayout) findViewById(R.id.drawer_accedi_premium);
        drawerItemFunzPremium = (RelativeLayout) findViewById(R.id.drawer_funzionalità_premium);
        drawerItemTrialPremium = (RelativeLayout) findViewById(R.id.drawer_trial_premium);

        // The user row and the options row both open OptionActivity.
        drawerItemUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(GravityCompat.START);
                Intent intent = new Intent(MainActivity.this, OptionActivity.class);
                startActivity(intent);
            }
        });

        drawerItemHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(GravityCompat.START);
                onButtonArticlesClicked();
            }
        });

        drawerItemSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(GravityCompat.START);
                onButtonAdvancedSearchClicked();
            }
        });

        drawerItemOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(GravityCompat.START);
                Intent intent = new Intent(MainActivity.this, OptionActivity.class);
                startActivity(intent);
            }
        });

        drawerItemSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, RequestSupportActivity.class);
                startActivity(intent);
            }
        });

        drawerItemHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Help loads helpUrl in WebViewActivity, while the trial and premium-features rows
                // send their URL to TrialWizardActivity under the same "url" extra.
                Intent intent = new Intent(MainActivity.this, WebViewActivity.class);
                intent.putExtra("url", ApiUtil.getInstance().helpUrl());
                startActivity(intent);
            }
        });

        drawerItemAlert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(GravityCompat.START);
                Intent intent = new Intent(MainActivity.this, AlertActivity.class);
                startActivity(intent);
            }
        });

        drawerItemTrialPremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, TrialWizardActivity.class);
                String url = String.format(ApiUtil.getInstance().trialUrl(), UUIDHandler.getDeviceId(getApplicationContext()));
                intent.putExtra("url", url);
                startActivity(intent);
            }
        });

        drawerItemFunzPremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, TrialWizardActivity.class);
                intent.putExtra("url", ApiUtil.getInstance().wizardUrl());
                startActivity(intent);
            }
        });

        drawerItemAccediPremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                intent.putExtra(LoginActivity.LOGIN_FORM_NEEDED, true);
                startActivity(intent);
            }
        });

        // With a saved username the login row is hidden, the two separators swap, and the trial
        // row is disabled and dimmed to 0.3 alpha; otherwise all of these are restored. initDrawer
        // runs only from onCreate, so a later login shows here only after the activity is created
        // again.
        if(!PrefUtil.getInstance().getUsername().equals("")) {
            drawerItemAccediPremium.setVisibility(View.INVISIBLE);
            findViewById(R.id.last_menu_separator).setVisibility(View.INVISIBLE);
            findViewById(R.id.last_menu_separator_premium).setVisibility(View.VISIBLE);
            drawerItemTrialPremium.setEnabled(false);
            findViewById(R.id.txt_drawer_trial_premium).setAlpha(0.3f);
            findViewById(R.id.img_drawer_trial_premium).setAlpha(0.3f);
        }else {
            drawerItemAccediPremium.setVisibility(View.VISIBLE);
            findViewById(R.id.last_menu_separator).setVisibility(View.VISIBLE);
            findViewById(R.id.last_menu_separator_premium).setVisibility(View.GONE);
            drawerItemTrialPremium.setEnabled(true);
            findViewById(R.id.txt_drawer_trial_premium).setAlpha(1f);
            findViewById(R.id.img_drawer_trial_premium).setAlpha(1f);
        }

    }

    /**
     * Covers the screen with the no-connection view and hides the search bar, normal bottom bar
     * and add button, all INVISIBLE so they keep their space; the premium bottom bar is not
     * touched.
     */
    public void showNoConnectionPopup() {
        noConnection.setVisibility(View.VISIBLE);
        advancedSearchBar.setVisibility(View.INVISIBLE);
        mainBottomLayout.setVisibility(View.INVISIBLE);
        addNew.setVisibility(View.INVISIBLE);

    }

    /**
     * Recomputes each view instead of restoring saved state: the search bar shows unless bookmarks
     * or local is on screen (so it also shows for advanced search), the bottom bar follows the
     * premium flag, and the add button follows the read-only state. If user() throws, the add
     * button stays INVISIBLE as the popup left it.
     */
    public void hideNoConnectionPopup (){
        noConnection.setVisibility(View.INVISIBLE);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_fragment_container);
        advancedSearchBar.setVisibility(fragment instanceof MainBookmarksFragment || fragment instanceof MainLocalFragment ? View.INVISIBLE : View.VISIBLE);
        mainBottomLayout.setVisibility(PrefUtil.getInstance().getPremium() ? View.VISIBLE : View.GONE);

        try {
            if (ApiUtil.getInstance().user().isReadOnly()) {
                addNew.setVisibility(View.GONE);
            } else {
                addNew.setVisibility(View.VISIBLE);
            }
        } catch (Exception e){
            Log.i("MainActivity", "ERRORE!!! hideNoConnectionPopup: " + e);
        }
    }
}
