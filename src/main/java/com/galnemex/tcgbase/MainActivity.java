/*
 * Hosts the whole card catalogue screen. onCreate shows a loading layout with the app version,
 * runs heavy setup on a background task, and then builds views and listeners on the UI thread
 * before opening the extensions list. Navigation runs on a stack of ViewState objects: navigateTo
 * saves the sort and scroll of the state being left, pushes the new state and dispatches to a show
 * method. Each show method builds SQL, runs it through DatabaseHelper and feeds one of two
 * adapters in a single shared RecyclerView. Transient states such as the card preview and the sort
 * panel sit as overlays above the last non-transient state. The toolbar search field is rebuilt
 * from fields set by setToolbarState, and search edits write back into the current state, which is
 * then re-navigated with refresh.
 */
package com.galnemex.tcgbase;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Stack;

/**
 * Receives drawer item selections through onNavigationItemSelected. Most fields stay null until
 * setupViews runs on the UI thread after background initialisation. switchViewState and navigateTo
 * return early until `created` is set, so code that runs sooner must not assume the views exist.
 */
public class MainActivity extends AppCompatActivity 
    implements NavigationView.OnNavigationItemSelectedListener
{
    private final int startMode = 1;

    private DrawerLayout                    drawerLayout = null;

    /**
     * Sort panel shown as an overlay for the sort state. Its current sort is what the extension
     * and card queries read, and navigateTo copies it into a state that supports sort when that
     * state is left.
     */
    private SortController					sortController = null;

    /**
     * Child 0 holds the item list and empty view, and child 1 holds the about page, as chosen in
     * switchViewState.
     */
    private ViewFlipper						mainFlipper = null;
    private Toolbar                         toolbar = null;

    /**
     * Shown in place of itemsView whenever a list to display is null or empty.
     */
    private TextView                        emptyView = null;

    private TextView                        aboutText = null;

    /**
     * One RecyclerView is shared by the extension list and every card list. The adapter and grid
     * settings are swapped per view type instead of using separate views.
     */
    private RecyclerView 					itemsView = null;
	/**
	 * A single GridLayoutManager reused for all lists. It receives groupsPerRow for extensions and
	 * imagesPerRow for cards. Because it is a LinearLayoutManager subclass, the scroll-to-top and
	 * scroll-saving code can handle it.
	 */
	GridLayoutManager				        gridLayout = null;
    /**
     * Created lazily on the first extensions display, with its click listener attached once. Until
     * then getAdapterFor returns null for the extensions type.
     */
    private ItemExpansionAdapter            extensionAdapter = null;
    /**
     * Created lazily on the first card list display and shared by set, global search, my cards and
     * wishlist lists. The preview's next and previous lookups go through it using
     * selectedCardIndex.
     */
    private ItemCardAdapter                 cardAdapter = null;

    /**
     * Preview overlay drawn above the list. The list views hide it, preview states show it in
     * default or available mode, and popping a preview state closes it.
     */
    private ImageHost                       cardPreview = null;

    /**
     * Holds the current, next and previous preview bitmaps and reports slide gestures to the
     * listener set in updatePreviewImage.
     */
    private ImageTouchHandler			    previewPager = null;
    private ScrollToTopListener             scrollToTopListener = null;
    private CardImageCallback               cardImageCallback = null;
    private SearchController                searchController = null;

    private Context 						context = null;
    /**
     * Set true only at the end of setupViews, just before the first navigation. It also gates
     * onConfigurationChanged.
     */
    private boolean 						created = false;
    /**
     * The view type last applied by switchViewState, which does nothing when asked for the same
     * type. Resetting it to None on a configuration change forces a rebuild. Closing an overlay
     * sets it to the type below, so that list is not rebuilt.
     */
    private ViewType 						currentViewType = null;
    /**
     * Its last element is the current state. It is created in initApp on the background thread, so
     * currentState and lastVisibleState also accept a null stack.
     */
    private Stack<ViewState>                stateStack = null;

    /**
     * Tracks the open overlay (card preview or sort panel). It is dismissed when a transient state
     * is popped.
     */
    private OverlayManager                  overlayManager = null;


    /**
     * Chooses which menu onCreateOptionsMenu inflates. None gives the plain toolbar menu, and each
     * Search value gives the search field menu.
     */
    private enum ToolbarState
    {
        eToolbarStateType_None,
        eToolbarStateType_Search_Set,
        eToolbarStateType_Search_Card,
        eToolbarStateType_Search_Global
    };

    /**
     * These three values are written together by setToolbarState and read back when the options
     * menu is rebuilt.
     */
    private ToolbarState                    toolbarState = ToolbarState.eToolbarStateType_None;
    private String      				    searchQuery = null;
    private String							searchHint = null;

    /**
     * Assigned only when the search menu is inflated, so it stays null while only the plain menu
     * has been shown. handleBack checks it for null.
     */
    private MenuItem 					    searchMenuItem = null;
    private MenuItem                        optionsMenuItem = null;

    /**
     * Accumulates vertical scroll deltas from the list's scroll listener. It is not reset when the
     * adapter changes.
     */
    private int                             scrollOffset = 0;
    /**
     * Index of the previewed card in cardAdapter. -1 means none is known, and then next and
     * previous preview lookups return null.
     */
    private int                             selectedCardIndex = -1;

    /**
     * Card data source. It is refreshed in initApp and again before the wishlist and my cards
     * lists, and it answers the has-next and has-previous checks for a preview.
     */
    private CardSource					    dataStore = null;
    /**
     * Runs the SQL strings built by ExtensionQuery and CardQuery and returns typed lists.
     */
    private DatabaseHelper				    queryRunner = null;
    /**
     * Registered in initApp and passed to ImageLoader.init in setupViews.
     */
    private DriveClient 				    driveClient = null;
    /**
     * Flushed at the start of every navigateTo and stopped in onStop.
     */
    private ViewTracker 				    viewTracker = null;

    /**
     * onTouchEvent forwards each touch to it only when it is non-null.
     */
    private ScaleGestureDetector            zoomDetector = null;


    /**
     * Number of card previews opened since the last ad reset. updateAdCounter compares it with
     * adInterval, and a settings change resets both.
     */
    private int adCounter = 0;
    private int adInterval = 10;
    /**
     * When true, a ready ad resets the interval to its base value. When false, the interval grows
     * by a step up to a maximum.
     */
    private boolean adIntervalAdaptive = false;

    private AdManager adManager = null;
    private Settings.Listener settingsListener = null;
    private AppConfig.LayoutListener layoutListener = null;
    private AppConfig.ConnectivityListener connectivityListener = null;


    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Initialization & Bind
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = this;

        // ErrorLog is attached here, bound in initApp and released in onAppReady, bracketing the
        // loading phase.
        ErrorLog.getInstance().attach(this);

        setContentView(R.layout.activity_main);

        // The loading screen shows versionName. If the package lookup throws
        // NameNotFoundException, the text stays "unknown".
        TextView versionView = (TextView) findViewById(R.id.loading_version);
        String version = "unknown";
        try
        {
            version = getPackageManager().getPackageInfo(this.getApplicationContext().getPackageName(), 0).versionName;
        }
        catch(PackageManager.NameNotFoundException nnfe)
        {
        }
        versionView.setText(version);

        // heavy initialization runs in the background, the views are set up afterwards
        class InitTask extends AsyncTask<Void, Void, Void>
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                initApp();
                return null;
            }

            @Override
            protected void onPostExecute(Void result)
            {
                super.onPostExecute(result);
                onAppReady();
            }
        }

        // onCreate returns at once with the loading layout visible. Any navigation requested
        // before setupViews completes is ignored by the `created` check.
        new InitTask().execute();
    }

    /**
     * Runs on the background thread and must not touch views. The stack is created first so later
     * code sees a non-null stack, and AppConfig is initialised with the display before it is
     * registered as a receiver and before the data objects are built.
     */
    private void initApp()
    {
        stateStack = new Stack<>();

        AppConfig.getInstance().init(this, getWindowManager().getDefaultDisplay());

        ErrorLog.getInstance().bind(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // AppConfig receives CONNECTIVITY_ACTION broadcasts from here on. onDestroy unregisters
        // it.
        registerReceiver(AppConfig.getInstance(), filter);

        queryRunner = new DatabaseHelper(this);
        dataStore = new CardSource();

        driveClient = new DriveClient(this);
        driveClient.register();

        viewTracker = new ViewTracker(this);

        // Loads card data before any list is shown, so the first wishlist or my cards display has
        // data to read.
        dataStore.refresh();
    }

    /**
     * Runs on the UI thread after InitTask finishes. The layout refresh happens before setupViews
     * reads row counts from AppConfig to build the grid.
     */
    private void onAppReady()
    {
        ErrorLog.getInstance().release(this);

        AppConfig.getInstance().refreshLayout();
        setupViews();
    }

    private void setupViews()
    {
        // Notification Channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.title_notification_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW));
        }

        overlayManager = new OverlayManager();

        adManager = new AdManager(this);

        // Any settings change restarts ad counting from zero using the new base interval.
        settingsListener = new Settings.Listener()
        {
            @Override
            public void onSettingsChanged(Settings.Values newValues)
            {
                adCounter = 0;
                adInterval = newValues.adIntervalBase;
            }
        };
        // This and the AppConfig listeners are removed in onDestroy, so the singletons do not
        // keep this activity.
        AppConfig.getInstance().getSettings().addListener(settingsListener);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // The preview host is initialised before ImageTouchHandler wraps it.
        cardPreview = new ImageHost(this);
        cardPreview.init();

        mainFlipper = (ViewFlipper) findViewById(R.id.main_vf);

        emptyView = (TextView) findViewById(R.id.itemsTextNothing);

        previewPager = new ImageTouchHandler(cardPreview);

        itemsView = (RecyclerView) findViewById(R.id.itemsView);
        itemsView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                // Scrolling up gives a negative dy, so the total is net pixels scrolled.
                scrollOffset += dy;
            }
        });

        // Stays "< unknown >" if the package lookup fails. Otherwise it is formatted with
        // Locale.US so the digits are always ASCII; versionName X with versionCode 12 gives "X
        // (r12)".
        String versionTemplate = "< unknown >";
        try
        {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionTemplate = String.format(Locale.US, "%s (r%d)", pi.versionName, pi.versionCode);
        }
        catch(Throwable t)
        {
            Debug.log("Failed to get package info with error:\n%s", t.getMessage());
        }

        aboutText = (TextView)findViewById(R.id.about_text);
        aboutText.setLinksClickable(true);
        aboutText.setMovementMethod(LinkMovementMethod.getInstance());
        // The version text is inserted into the about string resource, then parsed as HTML. The
        // LinkMovementMethod set above makes the parsed links respond to taps.
        Spanned spanned = HtmlFormatter.fromHtml(getString(R.string.text_about, versionTemplate));
        aboutText.setText(spanned);

        // Starts with imagesPerRow. switchViewState sets the proper count for each list type
        // before the list is shown.
        gridLayout = new GridLayoutManager(this, AppConfig.getInstance().getImagesPerRow());

		
        searchController = new SearchController();

        scrollToTopListener =  new ScrollToTopListener();

        cardImageCallback = new CardImageCallback();


        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // ActionBarDrawerToggle ties the toolbar's navigation button to the drawer. The two
        // strings are its open and close descriptions.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The panel starts hidden and is shown only when switchViewState enters the sort view
        // type.
        sortController = new SortController(this);
        sortController.init();
        sortController.hide();
        sortController.setSortListener(new SortController.SortListener()
        {
            @Override
            public void onSortChanged(SortBy newSort)
            {
                // showHome runs before currentState() is read. The state changed below is
                // therefore whatever sits on top after that navigation.
                showHome();

                ViewState state = currentState();
                if(state.supportsSort())
                {
                    state.setSortBy(newSort);
                }
                else
                {
                    Debug.log("setOnSortChanged() State '%s' doesn't support sort", state.getClass().getName());
                }

                // Refresh pops the top entry and pushes the same state back, so the stack does not
                // grow while the query reruns with the new sort.
                navigateTo(state, true);

            }
        });

        sortController.setOnCloseListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showHome();
            }
        });

        // lastVisibleState skips transient entries, so an open preview or sort panel does not stop
        // the list underneath from receiving the new per-row count. Other view types ignore the
        // change.
        layoutListener = new AppConfig.LayoutListener()
        {
            @Override
            public void onLayoutChanged(AppConfig.LayoutInfo newLayout)
            {
                ViewState state = lastVisibleState();
                if(state != null)
                {
                    switch(state.getType())
                    {
                        case eViewType_Extensions:
                            gridLayout.setSpanCount(newLayout.groupsPerRow);
                            break;

                        case eViewType_Cards:
                        case eViewType_AvailableCards:
                        case eViewType_WishlistCards:
                        case eViewType_GlobalSearch:
                            gridLayout.setSpanCount(newLayout.imagesPerRow);
                            break;

                        default:
                            break;
                    }

                }
            }
        };
        AppConfig.getInstance().addLayoutListener(layoutListener);

        connectivityListener = new AppConfig.ConnectivityListener()
        {
            @Override
            public void onConnectivityChanged(boolean isConnected)
            {
                // Only the preview is told about connectivity changes here. Lists pick up the
                // connected flag on their next query.
                if(isConnected)
                    cardPreview.onOnline();
                else
                    cardPreview.onOffline();
            }
        };
        AppConfig.getInstance().addConnectivityListener(connectivityListener);

        // Caches are initialised after the DriveClient exists, because ImageLoader receives it.
        FileCache.getInstance().init(this);

        ImageLoader.getInstance().init(this, driveClient);


        // Must be set before the first navigateTo, which returns at once while it is false.
        created = true;
        // The first state has no search query and no sort, so all extensions are listed.
        navigateTo(new ExtensionsState(null, null), false);



        // The loading layout is hidden and its children are dropped, since it is not shown again.
        RelativeLayout progressLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        progressLayout.setVisibility(View.GONE);
        progressLayout.removeAllViewsInLayout();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    // State Control
    ////////////////////////////////////////////////////////////////////////////////////////////////////

	private BaseItemAdapter getAdapterFor(ViewType type)
    {
        // Maps a view type to the adapter that displays it. It returns null for non-list types and
        // for a list adapter not yet created; navigateTo then logs and drops the pending scroll.
        switch(type)
        {
            case eViewType_Extensions:
                return extensionAdapter;

            case eViewType_Cards:
            case eViewType_AvailableCards:
            case eViewType_WishlistCards:
            case eViewType_GlobalSearch:
                return cardAdapter;

            default:
                return null;
        }
    }

    // creates or restores the view
	private void switchViewState(ViewType viewType)
	{
        // Returns before setupViews has created the views.
        if(!created)
            return;

		// do nothing if we are on the same view
		if(currentViewType != viewType)
		{

			// The type is recorded before the views change, so a nested call for the same type
			// during setup is a no-op.
			currentViewType = viewType;

			switch(viewType)
			{
                case eViewType_Extensions:
                {
                    // Lists hide any preview and flip to the list page. Both the list and the
                    // empty view are left invisible until showExtensions or showCards decides
                    // which one to show.
                    cardPreview.hide();
                    mainFlipper.setDisplayedChild(0);

                    gridLayout.setSpanCount(AppConfig.getInstance().getGroupsPerRow());
                    if(extensionAdapter != null)
                    {
                        gridLayout.setSpanSizeLookup(extensionAdapter.getSpanSizeLookup());
                    }

                    emptyView.setVisibility(View.INVISIBLE);
                    itemsView.setVisibility(View.INVISIBLE);
                    itemsView.setLayoutManager(gridLayout);

                    // setup search bar
                    // read stored search field value from visible state
                    ViewState state = currentState();
                    // navigateTo pushes the new state before dispatching, so this reads the query
                    // of the state being shown and restores it into the search field.
                    String query = state.supportsSearch() ? state.getSearchQuery() : "";

                    setToolbarState(ToolbarState.eToolbarStateType_Search_Set, query, R.string.text_hint_search_set);
                }
                break;

                case eViewType_Cards:
                case eViewType_AvailableCards:
                case eViewType_WishlistCards:
                case eViewType_GlobalSearch:
                {
                    cardPreview.hide();
                    mainFlipper.setDisplayedChild(0);

                    gridLayout.setSpanCount(AppConfig.getInstance().getImagesPerRow());
                    if(cardAdapter != null)
                    {
                        gridLayout.setSpanSizeLookup(cardAdapter.getSpanSizeLookup());
                    }

                    emptyView.setVisibility(View.INVISIBLE);
                    itemsView.setVisibility(View.INVISIBLE);
                    itemsView.setLayoutManager(gridLayout);


                    // Only set lists and global search get a search field, both using the card
                    // hint. My cards and wishlist get the plain toolbar.
                    if(viewType == ViewType.eViewType_Cards || viewType == ViewType.eViewType_GlobalSearch)
                    {
                        ViewState state = currentState();
                        String query = "";
                        if(state.supportsSearch())
                            query = state.getSearchQuery();

                        if(viewType == ViewType.eViewType_Cards)
                            setToolbarState(ToolbarState.eToolbarStateType_Search_Card, query, R.string.text_hint_search_card);
                        else
                            setToolbarState(ToolbarState.eToolbarStateType_Search_Global, query, R.string.text_hint_search_card);
                    }
                    else
                    {
                        setToolbarState(ToolbarState.eToolbarStateType_None, null, 0);
                    }
                }
                break;


                case eViewType_About:
                {
                    cardPreview.hide();
                    // The about page is child 1 of the flipper, replacing the list.
                    mainFlipper.setDisplayedChild(1);
                    setToolbarState(ToolbarState.eToolbarStateType_None, null, 0);
                }
                break;


                // Preview types do not change the flipper page; the preview is shown over whatever
                // list is underneath. Wishlist previews share the default mode.
                case eViewType_CardPreviewWishlist:
                case eViewType_CardPreview:
                {
                    cardPreview.showDefaultMode();
                    cardPreview.show();
                }
                break;

                case eViewType_CardPreviewAvailable:
                {
                    cardPreview.showAvailableMode();
                    cardPreview.show();
                }
                break;



                // Sort and filter states both open the same sort panel.
                case eViewType_Sort:
                    sortController.show();
                    break;

                case eViewType_Filters:
                    sortController.show();
                    break;

                default:
                    break;
			}
		}
	}
		
	/**
	 * The adapter is created once and then reused. Its click listener logs the set and pushes a
	 * CardsState for the tapped extension with no query or sort. A null or empty list shows the
	 * empty view without attaching the adapter.
	 */
	private void showExtensions(ExtensionList groups, SortBy sortBy)
	{
		if(extensionAdapter == null)
		{
			extensionAdapter = new ItemExpansionAdapter(this);
			gridLayout.setSpanSizeLookup(extensionAdapter.getSpanSizeLookup());

            extensionAdapter.setOnItemClickListener(new BaseItemAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View v)
                {
                    if (v != null && v instanceof ItemExpansion) {
                        Extension ext = ((ItemExpansion) v).getExtension();
                        if (ext != null) {
                            ErrorLog.getInstance().log(ErrorLog.Event.VIEW_SET, ext.nameEng);
                            navigateTo(new CardsState(ext, null, null), false);
                        }
                    }
                }
            });
		}
		
		if(groups == null || groups.isEmpty())
		{
			itemsView.setVisibility(View.INVISIBLE);
			emptyView.setVisibility(View.VISIBLE);
		}
		else
		{
			itemsView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.INVISIBLE);

			itemsView.setAdapter(extensionAdapter);
			extensionAdapter.loadItems(groups, sortBy);
		}
	}

	/**
	 * Acts only while the top state is the extensions list. The query text comes from the caller,
	 * and the sort comes from sortController, which navigateTo has already loaded from the state.
	 * Debug timing marks separate build, execution and display.
	 */
	private void updateGroups(String query)
	{
        ViewState state = currentState();
        if(state != null)
        {
            Debug.check(state.getType() == ViewType.eViewType_Extensions, "updateGroups() not on GroupsView");

            if (state.getType() == ViewType.eViewType_Extensions)
            {

                SortBy sortBy = sortController.getSortBy();

                Debug.start("Groups Query");

                String sql = new ExtensionQuery()
                        .setSearchText(query)
                        .setSortBy(sortBy)
                        .toSql();

                Debug.mark("query build");

                // actual query
                ExtensionList result = queryRunner.queryExtensions(sql);

                Debug.mark("query execution");

                showExtensions(result, sortBy);

                Debug.mark("query display");
                Debug.stop();
            }
        }
	}
	
	private void showGroups(String query)
	{
        // The view is switched first so the toolbar, grid count and span lookup are ready before
        // the result is shown.
        switchViewState(ViewType.eViewType_Extensions);

        updateGroups(query);
	}
	
	/**
	 * Returns the card of the top state only when that state is a CardPreviewState, otherwise
	 * null. shareCard relies on this to know which card to export.
	 */
	public Card currentCardPreview()
	{
        ViewState state = currentState();
        if(state != null && state instanceof CardPreviewState)
        {
            CardPreviewState cps = (CardPreviewState) state;

            return cps.getCard();
        }

        return null;
	}
	
	/**
	 * Asks the card adapter for the neighbour of selectedCardIndex. There is no next card when the
	 * index is -1 or no adapter exists.
	 */
	private Card nextCardPreview()
	{
        if(selectedCardIndex == -1)
            return null;

        return (cardAdapter != null) ? cardAdapter.getNextCard(selectedCardIndex) : null;
	}
	
	private Card previousCardPreview()
	{
        if(selectedCardIndex == -1)
            return null;

        return (cardAdapter != null) ? cardAdapter.getPrevCard(selectedCardIndex) : null;
	}

	public void hideKeyboard(View view)
    {
        // A null view is ignored. Otherwise its window token is used to close the soft keyboard.
        if(view != null)
            ((InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The card adapter is built once around dataStore. A tap opens a preview whose type follows
     * the current list: default for set lists and global search, available for my cards, and
     * wishlist for the wishlist. The tile's already-loaded image is handed over so the preview
     * shows something at once.
     */
    private void showCards(CardList cards, boolean showAvailabilty, SortBy sortBy)
    {
        if(cardAdapter == null)
        {
            cardAdapter = new ItemCardAdapter(this, dataStore);
            gridLayout.setSpanSizeLookup(cardAdapter.getSpanSizeLookup());

            cardAdapter.setOnItemClickListener(new BaseItemAdapter.OnItemClickListener()
            {
                @Override
                public void onItemClick(View v)
                {
                    if(v != null && v instanceof ItemCard)
                    {
                        ItemCard cv = (ItemCard) v;

                        ViewState state = currentState();

                        if(state != null)
                        {
                            // The keyboard is closed before the preview opens so it does not cover
                            // the card.
                            hideKeyboard(getCurrentFocus());

                            switch(state.getType())
                            {
                                case eViewType_Cards:
                                case eViewType_GlobalSearch:
                                    navigateTo(new CardPreviewState(CardPreviewType.eCardPreviewType_Default, cv.getCard(), cv.getImage()), false);
                                    break;

                                case eViewType_AvailableCards:
                                    navigateTo(new CardPreviewState(CardPreviewType.eCardPreviewType_Available, cv.getCard(), cv.getImage()), false);
                                    break;

                                case eViewType_WishlistCards:
                                    navigateTo(new CardPreviewState(CardPreviewType.eCardPreviewType_Whishlist, cv.getCard(), cv.getImage()), false);
                                    break;

                                default:
                                    Debug.check(false, "Unsupported view type: '%s'", state.getType().toString());
                                    break;
                            }
                        }
                    }
                }
            });
        }

        if(cards == null || cards.isEmpty())
        {
            itemsView.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.VISIBLE);
        }
        else
        {
            itemsView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.INVISIBLE);

            itemsView.setAdapter(cardAdapter);
            // The availability flag and sort travel with the list. The adapter receives them each
            // time cards are loaded.
            cardAdapter.loadCards(cards, showAvailabilty, sortBy);
        }
    }



	/**
	 * Global search filters cards by name across all sets. A set list adds the extension id to the
	 * same query. Availability is shown only when the matching setting is on and the device is
	 * connected. My cards and wishlist lists are filled by their own show methods, not here.
	 */
	private void updateCards(Extension extension, String query)
	{
        ViewState state = currentState();
        if(state != null)
        {

            ViewType viewType = state.getType();

            Debug.check(ViewType.isCardList(viewType), "updateCards() not on CardsView");

            if (viewType == ViewType.eViewType_GlobalSearch)
            {
                SortBy sortBy = sortController.getSortBy();

                Debug.start("Global Search Query");

                // internal sql
                String sql = new CardQuery()
                        .setNameFilter(query)
                        .setSortBy(sortBy)
                        .getSql();

                Debug.mark("query build");

                // actual query
                CardList result = queryRunner.queryCards(sql);

                Debug.mark("query execution");

                AppConfig config = AppConfig.getInstance();
                boolean showAvailablity = config.getSettings().getValues().availabilityGlobal && config.isConnected();
                showCards(result, showAvailablity, sortBy);


                Debug.mark("query display");
                Debug.stop();
            }
            else if (viewType == ViewType.eViewType_Cards)
            {
                Debug.check(extension != null, "Current extension not selected");

                if (extension != null) {

                    SortBy sortBy = sortController.getSortBy();

                    Debug.start("Cards Query");

                    // internal sql
                    String sql = new CardQuery()
                            .setExtensionId(extension.id)
                            .setNameFilter(query)
                            .setSortBy(sortBy)
                            .getSql();

                    Debug.mark("query build");

                    // actual query
                    CardList result = queryRunner.queryCards(sql);

                    Debug.mark("query execution");

                    // The toolbar title is set again after the query, to the extension name.
                    toolbar.setTitle(String.format(Locale.getDefault(), "%s", extension.name));

                    AppConfig config = AppConfig.getInstance();
                    boolean showAvailablity = config.getSettings().getValues().availabilityCards && config.isConnected();
                    showCards(result, showAvailablity, sortBy);

                    Debug.mark("query display");
                    Debug.stop();
                }
            }
            else if(viewType == ViewType.eViewType_AvailableCards)
            {
            }
            else if(viewType == ViewType.eViewType_WishlistCards)
            {
            }

        }
	}
	
	private void showCardsForExtension(Extension extension, String searchQuery)
	{
		// A null extension is reported and then ignored, leaving the view unchanged.
		Debug.check(extension != null, "Unknown current extension");

        if(extension != null)
        {
            switchViewState(ViewType.eViewType_Cards);

            toolbar.setTitle(extension.name);

            updateCards(extension, searchQuery);
        }
	}

	private void openCardPreview(CardPreviewType type, Card card, Bitmap cardBitmap)
	{
        // Requires a non-null card, because the log entry is built from its extension uid and
        // number.
        ErrorLog.getInstance().log(ErrorLog.Event.VIEW_CARD, String.format("%s_%s", card.getExtensionUid(), card.getNumber()));

        // The index is looked up in the card adapter so next and previous can walk the list
        // currently shown. Without an adapter, sliding is disabled by the -1.
        if(cardAdapter != null)
        {
            selectedCardIndex = cardAdapter.indexOfCard(card);
        }
        else
        {
            selectedCardIndex = -1;
        }

        switch(type)
        {
            case eCardPreviewType_Default:
                switchViewState(ViewType.eViewType_CardPreview);
                break;

            case eCardPreviewType_Available:
                switchViewState(ViewType.eViewType_CardPreviewAvailable);
                // Only available mode passes the card to the preview host here.
                cardPreview.setCard(card);
                break;

            case eCardPreviewType_Whishlist:
                switchViewState(ViewType.eViewType_CardPreviewWishlist);
                break;

            default:
                break;
        }

        // Every opened preview counts towards the next ad, including slides, which navigate back
        // through this method.
        updateAdCounter();

        // dataStore returns -1 when the card has no neighbour in that direction, which hides the
        // matching slide hint.
        int nextIndex = dataStore.nextOf(card);
		cardPreview.setHasNext(nextIndex != -1);
		int prevIndex = dataStore.prevOf(card);
        cardPreview.setHasPrev(prevIndex != -1);
		
		// The full image loads asynchronously. CardImageCallback shows a spinner and later calls
		// updatePreviewImage with the result.
		ImageLoader.getInstance().loadAsync(card.getKey(), cardImageCallback);
		
		// Meanwhile the bitmap passed in, such as the list tile, is shown without animation.
		updatePreviewImage(cardBitmap, false);
	}
	
	/**
	 * Does nothing unless the top state is a preview. The neighbouring bitmaps are requested
	 * through loadCard before the pager is updated. The slide listener is replaced on every call,
	 * so it always reads the current selectedCardIndex.
	 */
	private void updatePreviewImage(Bitmap currentBitmap, boolean animate)
	{
        ViewState state = currentState();
        if(state != null && ViewType.isCardPreview(state.getType())) {
            // if we have provided image, use it
            if (currentBitmap != null)
                cardPreview.setImage(currentBitmap);


            Card prevCard = previousCardPreview();
            Card nextCard = nextCardPreview();

            Bitmap nextBitmap = null;

            if (nextCard != null) {
                nextBitmap = ImageLoader.getInstance().loadCard(nextCard.getKey(), true);
            }

            Bitmap prevBitmap = null;
            if (prevCard != null) {
                prevBitmap = ImageLoader.getInstance().loadCard(prevCard.getKey(), true);
            }

            previewPager.showBitmap(currentBitmap, animate);
            previewPager.setNextBitmap(nextBitmap);
            previewPager.setPrevBitmap(prevBitmap);

            previewPager.setSlideListener(new ImageTouchHandler.SlideListener() {
                @Override
                public void onSlide(SlideDirection direction) {
                    Card targetCard = null;

                    switch (direction) {
                        // A close slide calls showHome and loads no card.
                        case eSlideDirection_Close:
                            showHome();
                            targetCard = null;
                            break;

                        case eSlideDirection_Next:
                            targetCard = nextCardPreview();
                            break;

                        case eSlideDirection_Prev:
                            targetCard = previousCardPreview();
                            break;

                        default:
                            targetCard = null;
                            break;
                    }

                    // A next or previous slide edits the current CardPreviewState in place and
                    // re-navigates with refresh. The top entry is replaced rather than stacked, so
                    // one back press leaves the preview however many cards were flipped.
                    if (targetCard != null) {
                        CardPreviewType type = CardPreviewType.eCardPreviewType_Default;
                        ViewState state = currentState();
                        if (state != null && state instanceof CardPreviewState) {
                            CardPreviewState cps = (CardPreviewState) state;
                            cps.setCard(targetCard);
                            cps.setBitmap(ImageLoader.getInstance().loadCard(targetCard.getKey(), true));
                            navigateTo(cps, true);
                        }
                    }
                }
            });


            cardPreview.setSlideHandler(previewPager);
        }
	}

	
	private void startSearch(String query)
	{
        // The global search state was pushed before this call, so updateCards sees the global
        // search type and takes its branch.
        ErrorLog.getInstance().log(ErrorLog.Event.SEARCH);

        switchViewState(ViewType.eViewType_GlobalSearch);

        updateCards(null, query);
	}
	
	/**
	 * The data store is refreshed first so changes made elsewhere appear. Wishlist cards are
	 * always sorted by number regardless of the sort panel.
	 */
	private void showWishlist()
	{
        ErrorLog.getInstance().log(ErrorLog.Event.VIEW_WISHLIST);

        // reload wishlist
        dataStore.refresh();

        switchViewState(ViewType.eViewType_WishlistCards);

        CardList wishlist = dataStore.wishlist();

        boolean showAvailability = AppConfig.getInstance().getSettings().getValues().availabilityOwned && AppConfig.getInstance().isConnected();

        showCards(wishlist, showAvailability, SortBy.eSortBy_Number);
    }

    // shows all available cards
    private void showMyCards()
    {
        // Like showWishlist, the data store is refreshed, availability follows the owned-cards
        // setting and the connection, and sorting is fixed to number.
        ErrorLog.getInstance().log(ErrorLog.Event.VIEW_MYCARDS);

        // reload mycards
        dataStore.refresh();

        switchViewState(ViewType.eViewType_AvailableCards);

        CardList mycards = dataStore.myCards();

        boolean showAvailability = AppConfig.getInstance().getSettings().getValues().availabilityOwned && AppConfig.getInstance().isConnected();

        showCards(mycards, showAvailability, SortBy.eSortBy_Number);
    }

	private void showAbout()
    {
        switchViewState(ViewType.eViewType_About);
    }

    /**
     * Never returns null: an empty stack yields a fresh ExtensionsState.
     */
    private ViewState popState()
    {
        if(!stateStack.empty())
        {
            return stateStack.pop();
        }

        return new ExtensionsState(null, null);
    }

    /**
     * Returns null when the stack is missing or empty, so callers check before use.
     */
    private ViewState currentState()
    {
        if(!(stateStack == null || stateStack.empty()))
        {
            return stateStack.lastElement();
        }

        return null;
    }

    /**
     * Scans from the top down for the first non-transient entry. For a stack [A, B, T] where only
     * T is transient, it returns B. It returns null if every entry is transient.
     */
    private ViewState lastVisibleState()
    {
        if(!(stateStack == null || stateStack.empty()))
        {
            for(int index = stateStack.size()-1; index >= 0; index--)
            {
                if(!stateStack.get(index).isTransient())
                    return stateStack.get(index);
            }
        }

        return null;
    }

    private void showHome()
    {
        // Navigates to a fresh HomeState without refresh. Back and the preview's close slide both
        // come here.
        navigateTo(new HomeState(), false);
    }

    private void navigateTo(ViewState newState, boolean refresh)
    {
        if(!created)
            return;

        // The tracker is flushed on every navigation, including refreshes and back steps.
        if(viewTracker != null)
            viewTracker.flush();

        // Prev-type states are never pushed. They only trigger the pop handled in the dispatch
        // below.
        if(newState.getType() != ViewType.eViewType_Prev)
        {
            // Sort and scroll of the state being left are saved only on a forward move to a
            // non-transient state. Refreshes and overlay openings leave the saved values as they
            // are, so an overlay keeps the list's position underneath.
            if(!refresh && !(newState.isTransient()) && !stateStack.isEmpty())
            {
                // keep sort and scroll position of the state that is being left

                ViewState activeState = stateStack.lastElement();

                if(activeState.supportsSort())
                {
                    SortBy sortBy = sortController.getSortBy();
                    activeState.setSortBy(sortBy);
                }

                // process scroll
                if(activeState.supportsScroll())
                {

                    ScrollState scrollState = activeState.getScrollState();

                    Debug.check(scrollState != null, "Scroll can not be null on state with scroll support");

                    if(scrollState != null)
                    {
                        RecyclerView.LayoutManager layout = itemsView.getLayoutManager();

                        if(layout != null)
                        {
                            if(layout instanceof LinearLayoutManager)
                            {
                                LinearLayoutManager llm = (LinearLayoutManager) layout;

                                scrollState.position = llm.findFirstVisibleItemPosition();
                            }
                            else
                            {
                                Debug.check(false, "Unsupported layout manager");
                            }
                        }

                        View v = itemsView.getChildAt(0);
                        // The offset is the first visible child's top minus the list's top
                        // padding. For a child top of 40 and padding of 16 it stores 24, and with
                        // no children it stores 0.
                        scrollState.offset = (v == null) ? 0 : (v.getTop() - itemsView.getPaddingTop());
                    }
                }

            }

            // prepare toolbar
            if(!newState.isTransient())
            {
                // Title and toolbar click listener change only for non-transient states, so an
                // overlay keeps the list's title. A toolbar tap then scrolls the list to the top.
                toolbar.setTitle(newState.getTitle());

                toolbar.setOnClickListener(scrollToTopListener);

                if(newState.supportsSort())
                {
                    // The sort panel is loaded from the new state before dispatch, because the
                    // query methods read the sort from sortController.
                    sortController.setSort(newState.getSortBy(), newState.getSortOrder());
                }


                if(newState.supportsScroll())
                {

                    // setup scroll
                    ScrollState scrollState = newState.getScrollState();

                    // A saved scroll is handed to the adapter as pending and applied when the new
                    // data loads. An empty scroll state is skipped.
                    if(!scrollState.isEmpty())
                    {
                        // the scroll is handed to the adapter of the new view
                        BaseItemAdapter adapter = getAdapterFor(newState.getType());
                        if(adapter != null)
                            adapter.setPendingScroll(scrollState);
                        else
                            Debug.log("Can't restore scroll. Unsupported state '%s'", newState.getType().toString());
                    }
                }
            }

            // Each state chooses the drawer lock mode, which lets overlays lock the drawer while
            // they are open.
            drawerLayout.setDrawerLockMode(newState.getDrawerLockMode());

            // a refresh replaces the current state
            if(refresh && !stateStack.empty())
                stateStack.pop();

            // For a refresh of [E, C] with C, the top is popped and C pushed again, giving [E, C].
            // Without refresh the stack grows to [E, C, C2].
            stateStack.push(newState);
        }

        // Each case casts to the concrete state class. A mismatch between a state's type and its
        // class lands in the catch below.
        try
        {
            // go to selected state
            switch(newState.getType())
            {
                case eViewType_Extensions:
                    showGroups(((ExtensionsState) newState).getSearchQuery());
                    break;

                case eViewType_Cards:
                {
                    CardsState cs = ((CardsState) newState);
                    showCardsForExtension(cs.getExtension(), cs.getSearchQuery());
                }
                break;

                case eViewType_AvailableCards:
                    showMyCards();
                    break;

                case eViewType_WishlistCards:
                    showWishlist();
                    break;

                case eViewType_GlobalSearch:
                    startSearch(((GlobalSearchState) newState).getSearchQuery());
                    break;

                case eViewType_About:
                    showAbout();
                    break;

                case eViewType_CardPreviewWishlist:
                case eViewType_CardPreview:
                case eViewType_CardPreviewAvailable:
                {
                    CardPreviewState state = (CardPreviewState) newState;
                    openCardPreview(state.getPreviewType(), state.getCard(), state.getBitmap());

                    // The preview is registered as the open overlay so popping the preview state
                    // can dismiss it.
                    overlayManager.setOverlay(cardPreview);
                }
                break;

                case eViewType_Sort:
                    switchViewState(ViewType.eViewType_Sort);

                    overlayManager.setOverlay(sortController);
                    break;

                case eViewType_Filters:
                    Debug.log("todo");
                    break;

                case eViewType_Prev:
                    // The bottom entry is never popped, so back always has a base state to return
                    // to.
                    if(stateStack.size() > 1)
                    {
                        // pop last state
                        ViewState prevState = popState();

                        // handle special cases
                        switch(prevState.getType())
                        {
                            // Leaving my cards or wishlist also pops the data store, the
                            // counterpart of the refresh done when those lists open.
                            case eViewType_AvailableCards:
                            case eViewType_WishlistCards:
                                dataStore.pop();
                                break;

                            case eViewType_CardPreview:
                            case eViewType_CardPreviewAvailable:
                            case eViewType_CardPreviewWishlist:
                                cardPreview.close();
                                itemsView.requestFocus();
                                break;

                            default:
                                break;
                        }

                        // get new last state
                        ViewState previous = currentState();

                        // When an overlay closes, the list below stays as it is. Setting
                        // currentViewType to its type makes a later switchViewState for that type
                        // a no-op. A non-transient state is instead re-navigated with refresh,
                        // which reruns its query and applies its saved scroll.
                        if(prevState.isTransient())
                        {
                            overlayManager.dismissOverlay();
                            currentViewType = previous.getType();

                            // an overlay was closed, the state below is not rebound
                            drawerLayout.setDrawerLockMode(newState.getDrawerLockMode());
                        }
                        else
                        {
                            // refresh ViewState
                            navigateTo(previous, true);
                        }
                    }
                    break;

                default:
                    break;
            }
        }
        catch(ClassCastException cce)
        {
            Debug.log(cce);
            // A malformed state falls back to home instead of crashing.
            showHome();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    // * Search Bar
    ////////////////////////////////////////////////////////////////////////////////////////////////////

	private void setToolbarState(ToolbarState tbs, String query, int hintId)
    {
        // A hint id of 0 means no hint. invalidateOptionsMenu makes onCreateOptionsMenu run again
        // and apply the three values stored here.
        searchHint = (hintId != 0) ? getString(hintId) : null;

        searchQuery = query;

        toolbarState = tbs;

        // Rebuilding the menu collapses a still expanded search field, which would clear the query
        // of the state being shown; it is collapsed here first, without callbacks.
        if(searchMenuItem != null)
            searchController.collapseSearch();

        invalidateOptionsMenu();
    }


    /**
     * Attached as the toolbar click listener for every non-transient state. Only
     * LinearLayoutManager and its subclasses, including the shared grid, are handled; any other
     * layout is reported.
     */
    class ScrollToTopListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            RecyclerView.LayoutManager layout = itemsView.getLayoutManager();
            if(layout != null)
            {
                if(layout instanceof LinearLayoutManager)
                {
                    LinearLayoutManager llm = (LinearLayoutManager) layout;
                    llm.scrollToPositionWithOffset(0, 0);
                }
                else
                {
                    Debug.check(false, "Unsupported layout manager");
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    // FOLD: SearchController
    ////////////////////////////////////////////////////////////////////////////////////////////////////////

    class SearchController implements SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener
    {
        // callbacks are handled only while this is true
        private boolean callbacksEnabled = true;


        // set search query without triggering callbacks
        public void setQueryText(String newQuery, boolean keepFocus)
        {
            // do not call any more callbacks
            callbacksEnabled = false;

            // make sure search is visible
            if(!searchMenuItem.isActionViewExpanded())
                searchMenuItem.expandActionView();

            // set new text
            if(newQuery != null && TextUtils.getTrimmedLength(newQuery) > 0)
            {
                // Only non-blank text is written, with submit false, so a blank query leaves the
                // field's current text. A failed cast of the action view is logged instead of
                // thrown.
                try
                {
                    ((SearchView)searchMenuItem.getActionView()).setQuery(newQuery, false);
                }
                catch(Throwable t)
                {
                    Debug.log(t);
                }
            }

            // lose focus
            if(!keepFocus)
            {
                // getCurrentFocus can return null, in which case clearFocus throws. The catch logs
                // it and the flag is still restored below.
                try
                {
                    View currentFocus = getCurrentFocus();
                    hideKeyboard(currentFocus);
                    currentFocus.clearFocus();
                }
                catch(Throwable t)
                {
                    Debug.log(t);
                }
            }

            // enable callbacks again
            callbacksEnabled = true;
        }

        public void collapseSearch()
        {
            // The flag is cleared around the collapse, so the applyQuery call that the collapse
            // triggers returns early.
            callbacksEnabled = false;
            if(searchMenuItem.isActionViewExpanded())
            {
                searchMenuItem.collapseActionView();
            }
            callbacksEnabled = true;
        }

        /**
         * Returns false without effect while callbacks are off. Null and empty queries count as
         * equal, and an unchanged query returns without navigating. For example, "ab" to "abc"
         * stores "abc" in the state and re-navigates with refresh, which reruns the query and
         * replaces the top entry.
         */
        private boolean applyQuery(String newQuery)
        {
            if(!callbacksEnabled)
                return false;

            ViewState state = currentState();
            if(state != null && state.supportsSearch())
            {
                String curQuery = state.getSearchQuery();


                if(curQuery == null || newQuery == null)
                {
                    // null and empty query are treated as the same
                    if((curQuery == null || curQuery.isEmpty()) && (newQuery == null || newQuery.isEmpty()))
                    {
                        return true;
                    }
                }
                // if this is the same query just return
                else if(curQuery.compareTo(newQuery) == 0)
                {
                    return true;
                }

                state.setSearchQuery(newQuery);
                navigateTo(state, true);
            }

            return true;
        }

        @Override
        public boolean onQueryTextChange(String newQuery)
        {
            // Every text change goes through applyQuery, so each keystroke can rerun the current
            // list's query.
            return applyQuery(newQuery);
        }

        @Override
        public boolean onQueryTextSubmit(String query)
        {
            return false;
        }

        @Override
        public boolean onMenuItemActionExpand(MenuItem menu)
        {
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item)
        {
            // Returning false from onMenuItemActionCollapse keeps the field expanded; the
            // transient state is left through showHome instead. Otherwise the query is cleared
            // through applyQuery(null) and the collapse goes ahead.
            if(handleCollapse())
                return false;

            applyQuery(null);

            return true;
        }

        // leaves a transient state when its search view is collapsed
        private boolean handleCollapse()
        {
            // Only a transient top state counts. For list states the collapse proceeds normally.
            ViewState state = currentState();
            if(state != null && state.isTransient())
            {
                showHome();
                return true;
            }

            return false;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    // * Internal & Misc
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    public CardSource getDataStore()
    {
        return dataStore;
    }

    @Override
    public boolean onSearchRequested()
    {
        return super.onSearchRequested();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {


        // Runs after every invalidateOptionsMenu from setToolbarState. The search field is rebuilt
        // from scratch each time, and its text and expanded state are restored from searchQuery.
        switch(toolbarState)
        {
            case eToolbarStateType_None:
                getMenuInflater().inflate(R.menu.toolbar_none, menu);
                break;

            case eToolbarStateType_Search_Card:
            case eToolbarStateType_Search_Global:
            case eToolbarStateType_Search_Set:
            {
                {
                    getMenuInflater().inflate(R.menu.toolbar_searchfield_compat, menu);

                    // get menus
                    searchMenuItem = menu.findItem(R.id.toolbar_search_field);
                    optionsMenuItem = menu.findItem(R.id.toolbar_options);


                    final SearchView searchView = (SearchView)searchMenuItem.getActionView();
                    if (null != searchView)
                    {
                        // The filter variation asks the keyboard for plain text suited to
                        // filtering.
                        searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);

                        // update search text if needed
                        if(searchQuery != null && !searchQuery.isEmpty())
                        {
                            searchController.setQueryText(searchQuery, false);
                        }
                        // search text empty clear it
                        else
                        {
                            // With no stored query the field is cleared. Only global search stays
                            // expanded while empty; set and card searches are collapsed.
                            searchView.setQuery("", false);

                            // only global search stays expanded
                            if(toolbarState == ToolbarState.eToolbarStateType_Search_Global)
                                searchController.setQueryText(null, true);
                            else
                                searchController.collapseSearch();
                        }

                        if(searchHint != null)
                            searchView.setQueryHint(searchHint);
                        else
                            searchView.setQueryHint("");


                        // trigger search function
                        searchView.setOnQueryTextListener(searchController);
                        searchMenuItem.setOnActionExpandListener(searchController);
                    }
                    else
                    {
                        ErrorLog.getInstance().log("Failed to get 'searchView'");
                    }
                }
            }
            break;

            default:
                Debug.log("Unsupported search type");
                break;
        }

        // update filter and sort visibility
        ViewState state = currentState();
        if(state != null)
        {
            // The sort entry follows the current state's support for sort. The filter entry is
            // always hidden.
            MenuItem sortMenu = menu.findItem(R.id.options_sort);
            MenuItem filterMenu = menu.findItem(R.id.options_filter);

            if(sortMenu != null)
                sortMenu.setVisible(state.supportsSort());

            if(filterMenu != null)
                filterMenu.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // The filter entry is consumed without any action.
            case R.id.options_filter:
                break;

            case R.id.options_sort:
                // Sort opens as a new state on top of the list, so back or a sort change returns
                // to the list.
                navigateTo(new SortState(), false);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    // * Drawer Menu
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // Each drawer entry pushes a fresh state with no query or sort. The drawer call below runs
        // for every selection, known or not.
        switch (item.getItemId())
        {
            case R.id.nav_sets:
                navigateTo(new ExtensionsState(null, null), false);
                break;

            case R.id.nav_globalsearch:
                navigateTo(new GlobalSearchState(null, null), false);
                break;

            case R.id.nav_wishlist:
                navigateTo(new WishlistState(null), false);
                break;

            case R.id.nav_mycards:
                navigateTo(new MyCardsState(null), false);
                break;

            case R.id.nav_about:
                navigateTo(new AboutState(), false);
                break;

            default:
                break;
        }

        if(drawerLayout != null)
            drawerLayout.closeDrawer(GravityCompat.START);

        return true;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////
    // * Activity Callbacks
    ////////////////////////////////////////////////////////////////////////////////////////////////////////


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Ignored until setup has finished. Config is re-read with the new display, and clearing
        // currentViewType forces switchViewState to rebuild the layout when the current state is
        // refreshed.
        if(created)
        {
            AppConfig.getInstance().init(this, getWindowManager().getDefaultDisplay());
            AppConfig.getInstance().refreshLayout();

            currentViewType = ViewType.eViewType_None;
            navigateTo(currentState(), true);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Only the first back key event is handled, so a held key does not navigate repeatedly.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            return handleBack();
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onBackPressed()
    {
        handleBack();
	}

    /**
     * Order of checks: an open drawer is handled first. An expanded search field on a searchable
     * state returns false without navigating. More than one stacked state goes home, and otherwise
     * the default back behaviour runs, with any IllegalStateException from it logged.
     */
    private boolean handleBack()
    {
        // toggle menu if opened
        if(drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START))
        {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        else
        {
            ViewState state = currentState();

            if(state != null && state.supportsSearch() && searchMenuItem != null && searchMenuItem.isActionViewExpanded())
            {
                return false;
            }

            if(stateStack != null && stateStack.size() > 1)
            {
                showHome();
            }
            else
            {
                try
                {
                    super.onBackPressed();
                }
                catch(IllegalStateException ise)
                {
                    Debug.log(ise);
                }
            }
        }

        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }


    @Override
    protected void onPause()
    {
        super.onPause();

        // Ad lifecycle follows the activity: paused here, resumed in onResume and destroyed in
        // onDestroy. Each call is skipped if setup never created the manager.
        if(adManager != null)
        {
            adManager.pause(this);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if(adManager != null)
        {
            adManager.resume(this);
        }

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        try
        {
            // unregisterReceiver throws if the receiver was not registered, for example when the
            // activity is destroyed before initApp ran. The error is logged instead.
            unregisterReceiver(AppConfig.getInstance());
        }
        catch(Throwable t)
        {
            Debug.log(t);
        }

        if(adManager != null)
        {
            adManager.destroy(this);
        }

        AppConfig.getInstance().getSettings().removeListener(settingsListener);
        AppConfig.getInstance().removeLayoutListener(layoutListener);
        AppConfig.getInstance().removeConnectivityListener(connectivityListener);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Stops the view tracker when the activity is no longer visible.
        if(viewTracker != null)
            viewTracker.stop();
    }

    /**
     * Called once per opened preview. With an interval of 10, the counter climbs to 10. Then, once
     * an ad is ready, the interval grows by the step while below the maximum and the counter
     * returns to 0. With base 10, step 5 and maximum 20 the interval goes 10, 15, 20 and stays
     * there. While no ad is ready, the counter holds at the interval and the check repeats on the
     * next preview.
     */
    private void updateAdCounter()
    {
        AppConfig config = AppConfig.getInstance();

        if(config.getSettings().getValues().adsEnabled)
        {
            if(adCounter >= adInterval)
            {
                // only reset if display was successful
                if(adManager.isReady(AdManager.AdNetwork.AdMob))
                {
                    if(adIntervalAdaptive)
                    {
                        adInterval = config.getSettings().getValues().adIntervalBase;
                    }
                    else
                    {
                        if(adInterval < config.getSettings().getValues().adIntervalMax)
                            adInterval += config.getSettings().getValues().adIntervalStep;
                    }

                    adCounter = 0;
                }
            }
            else
            {
                adCounter++;
            }
        }
    }

    /**
     * onStart clears the preview and shows a spinner. A success shows the image and refreshes the
     * pager with animation. A failure shows a toast only when connected, and any other result just
     * removes the spinner.
     */
    class CardImageCallback implements ImageLoader.AssetCallback
    {
        @Override
        public void onStart()
        {
            cardPreview.clearImage();
            cardPreview.showLoading();
        }

        @Override
        public void onResult(AssetResult result, Bitmap resultImg)
        {
            cardPreview.hideLoading();

            boolean isConnected = AppConfig.getInstance().isConnected();

            if(result == AssetResult.Success)
            {
                cardPreview.showImage();
                updatePreviewImage(resultImg, true);
            }
            else if (result == AssetResult.Failed)
            {
                if(isConnected)
                    Toast.makeText(context, R.string.toast_image_loading_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Without storage permission, the first call only requests it with code 1, and
     * onRequestPermissionsResult calls this again once granted. The cached card image is then
     * stamped with a watermark, written as PNG into a new MediaStore entry and shared through a
     * chooser. Any failure along the way leaves imageUri null and shows the failure toast.
     */
    public void shareCard()
    {
        if(!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, 1);
        }
        else
        {
            Card card = currentCardPreview();

            if(card == null)
            {
                Toast.makeText(this, R.string.text_share_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            ErrorLog.getInstance().log(ErrorLog.Event.SHARE, String.format("%s_%s", card.getName(), card.getNumber()));

            File cacheImage = ImageLoader.getInstance().getCachedFile(card.getKey());

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "TCG Base card");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");

            ContentResolver cr = getContentResolver();

            Uri imageUri = null;
            try
            {
                // Insertion errors are swallowed. A null result skips straight to the failure
                // toast.
                imageUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
            catch(Throwable t)
            {
            }

            if(imageUri != null)
            {
                Toast.makeText(this, R.string.text_share_wait, Toast.LENGTH_SHORT).show();

                try(OutputStream imageStream = cr.openOutputStream(imageUri))
                {
                    Bitmap originalBMP = null;
                    Bitmap watermarkBMP = null;
                    try
                    {
                        // Either decode can fail or return null, for example if the cached file
                        // does not exist yet. A null bitmap leads to the failure path below.
                        originalBMP = BitmapFactory.decodeFile(cacheImage.getAbsolutePath());
                        watermarkBMP = BitmapFactory.decodeResource(getResources(), R.raw.watermark);
                    }
                    catch(Throwable t)
                    {
                        originalBMP = null;
                    }

                    if(originalBMP != null && watermarkBMP != null)
                    {
                        // The stamped copy matches the original's size and pixel config, and the
                        // original is drawn first as the background.
                        Bitmap stampedBMP = Bitmap.createBitmap(originalBMP.getWidth(), originalBMP.getHeight(), originalBMP.getConfig());
                        Canvas canvas = new Canvas(stampedBMP);
                        canvas.drawBitmap(originalBMP, 0, 0, null);


                        Matrix matrix = new Matrix();

                        // resize watermark to 70% of the page
                        float wantedWidth = (float)originalBMP.getWidth() * 0.7f;
                        float scale = wantedWidth / (float)watermarkBMP.getWidth();

                        float watermarkLeftPosition = ((float)originalBMP.getWidth() - wantedWidth) / 2.0f; // center watermark
                        float watermarkTopPosition = (float)originalBMP.getHeight() - (scale * (float)watermarkBMP.getHeight());

                        matrix.setScale(scale, scale); // scale to percentage
                        matrix.postTranslate(watermarkLeftPosition, watermarkTopPosition);

                        canvas.drawBitmap(watermarkBMP, matrix, null);

                        // PNG is lossless, so the quality argument has no effect. The stream is
                        // attached to the intent only after writing succeeds.
                        stampedBMP.compress(Bitmap.CompressFormat.PNG, 100, imageStream);

                        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                    }
                    else
                    {
                        imageUri = null;
                    }

                }
                catch(Throwable t)
                {
                    Log.e("Share", String.format("Failed to prepare image for share: %s", t.toString()));
                    imageUri = null;
                }
            }

            if(imageUri != null)
            {
                // The chooser lets the user pick the target app for the stamped image.
                startActivity(Intent.createChooser(intent, "Share image"));
            }
            else
            {
                Toast.makeText(this, R.string.text_share_failed, Toast.LENGTH_LONG).show();
                Log.e("Share", "Failed to prepare and share image");
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(zoomDetector != null)
            zoomDetector.onTouchEvent(event);


        return super.onTouchEvent(event);
    }

    private boolean hasPermission(String fullPermission)
    {
        // True only when the permission check yields PERMISSION_GRANTED.
        return(ContextCompat.checkSelfPermission(this, fullPermission) == PackageManager.PERMISSION_GRANTED);
    }

    private void requestPermission(String fullPermission, int requestId)
    {
        // Does nothing if the permission is already held. Both branches make the same request;
        // when the system says a rationale is due, a toast explaining it is shown first. The
        // answer arrives in onRequestPermissionsResult with requestId.
        if(!hasPermission(fullPermission))
        {
            // Should we show an explanation?
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, fullPermission))
            {
                Toast.makeText(this, R.string.text_permsrequired, Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(this, new String[]{fullPermission}, requestId);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{fullPermission}, requestId);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 1 is the request made by shareCard. An empty result array, as on a cancelled
        // dialog, or a denial does nothing.
        if(requestCode == 1)
        {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                shareCard();
            }
        }
    }
}
