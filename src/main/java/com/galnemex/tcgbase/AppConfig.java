/*
 * Holds app-wide configuration in one singleton created when the class loads: display metrics and
 * an image-grid layout computed once by init, preferences, a date format, the UI language, and a
 * network flag fed by connectivity broadcasts. init must run first, with an Activity. It fills the
 * layout fields and marks the config initialized. After that, adding a layout or connectivity
 * listener immediately hands that listener the current values. Layout listeners all get a fresh
 * LayoutInfo on refreshLayout, and connectivity listeners are all told whenever onReceive sees a
 * connectivity broadcast; each list is walked under its own lock.
 */
package com.galnemex.tcgbase;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;

import java.text.DateFormat;
import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Extends BroadcastReceiver so the same singleton receives connectivity broadcasts; onReceive
 * ignores every other action.
 */
public final class AppConfig extends BroadcastReceiver
{
    public interface ConnectivityListener {
        void onConnectivityChanged(boolean connected);
    }

    public interface LayoutListener {
        void onLayoutChanged(LayoutInfo info);
    }

    /**
     * Snapshot built anew by notifyLayout for each notification, so a listener can keep or change
     * it without touching the config. screenWidth, screenHeight, actionBarPx and statusBarHeight
     * are pixels; the Dp fields are pixels divided by density and truncated.
     */
    public class LayoutInfo {
        public int screenWidth;
        public int screenHeight;
        public int widthDp;
        public int heightDp;
        public int actionBarDp;
        public int actionBarPx;
        public int statusBarHeight;
        public int imagesPerRow;
        public int imageRowCount;
        public int groupsPerRow;
    }

    /**
     * The private constructor only builds settings and empty listener lists, so nothing that
     * depends on the display or context is valid until init runs.
     */
    private final static AppConfig instance = new AppConfig();

    static final String PREFERENCES_NAME = "TCGBasePrefs";

    private Activity activity;
    private Context context;

    static public String getPackageName() {
        return "com.galnemex.tcgbase";
    }

    static public String getUserDbName() {
        return "user.db";
    }

    /**
     * Reference card image size in pixels; only the ratio is used, giving aspectRatio 255/183,
     * about 1.393.
     */
    private final int refWidth = 183;
    private final int refHeight = 255;

    private String language;

    private Settings settings;
    private DateFormat dateFormat;
    private SharedPreferences preferences;

    /**
     * Stays false until a connectivity broadcast reaches onReceive; init does not query the
     * network itself.
     */
    private boolean connected = false;

    private ListenerList<LayoutListener> layoutListeners = null;
    private ListenerList<ConnectivityListener> connectivityListeners = null;

    /**
     * Set as the last step of init; gates the immediate notifications in updateConnectivity and
     * addLayoutListener.
     */
    private boolean initialized = false;

    private float density = 0.f;
    private int widthPx, heightPx, densityDpi;
    private int widthDp = 0, heightDp = 0;

    // Grid info
    private int imagesPerRow, groupsPerRow, imageWidth = 0, imageHeight = 0, groupWidth, groupHeight, rowCount;
    /**
     * Pixel fallbacks that init overwrites from the Grid style; elevation stays 0 before Lollipop.
     */
    private int horizontalSpacing = 2, paddingLeft = 20, paddingRight = 20, elevation = 0;
    private float aspectRatio = (float)refHeight / refWidth;

    // Window info
    private int statusBarPx, actionBarPx;

    public static String getRawDirectory() {
        return "/raw/";
    }

    private AppConfig() {
        settings = new Settings();
        layoutListeners = new ListenerList<>();
        connectivityListeners = new ListenerList<>();
    }

    /**
     * A null NetworkInfo (no active network) counts as disconnected, and a network still
     * connecting already counts as connected. Before init only the flag is stored and no listener
     * is called.
     */
    private void updateConnectivity() {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = manager.getActiveNetworkInfo();

        connected = (activeInfo != null && activeInfo.isConnectedOrConnecting());

        if (initialized)
            notifyConnectivity(null);
    }

    /**
     * The context passed in here is not used; the system service is looked up through the context
     * saved by init.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
            updateConnectivity();
    }

    /**
     * owner must be an Activity, or the cast throws ClassCastException. Example: 1080x1920 px at
     * density 3 gives widthDp 360, imagesPerRow max(2, floor(1080/360)) = 3, groupsPerRow max(1,
     * floor(1080/520)) = 2. With 2 px spacing, 20+20 px padding and no elevation, totalSpacing =
     * (2*2+40)/3 ≈ 14.67 dp, imageWidth = floor((360-14.67)/3*3) = 345 px, imageHeight =
     * floor(345*1.393) = 480 px, and rowCount = 1920/480 = 4.
     */
    public void init(Object owner, Display display) {
        context = (Context)owner;
        activity = (Activity)owner;
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // Density and dpi are clamped to at least 1, so the dp conversions below never divide by
        // zero.
        density = Math.max(1.f, metrics.density);
        densityDpi = Math.max(1, metrics.densityDpi);
        heightPx = metrics.heightPixels;
        widthPx = metrics.widthPixels;
        heightDp = (int)(heightPx / density);
        widthDp = (int)(widthPx / density);

        Rect contentArea = new Rect();

        Window window = activity.getWindow();

        // If the visible frame can't be read, the error is only logged and contentArea keeps its
        // zero top, so statusBarPx becomes the content view's own top offset.
        try {
            window.getDecorView().getWindowVisibleDisplayFrame(contentArea);
        }
        catch (Throwable t) {
            Debug.logException(t);
        }

        // Status bar height is the gap between the top of the visible frame and the top of the
        // content view; abs keeps it non-negative.
        statusBarPx = Math.abs(contentArea.top - window.findViewById(Window.ID_ANDROID_CONTENT).getTop());

        // Resolves the theme's actionBarSize to pixels, or 0 if the theme has none; the TypedArray
        // is recycled once read.
        TypedArray actionBarStyle = context.getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
        actionBarPx = (int)actionBarStyle.getDimension(0, 0);
        actionBarStyle.recycle();

        Debug.log("Screen: %dx%d px; sbh=%d; tbh=%d", widthPx, heightPx, statusBarPx, actionBarPx);

        // One image column per 360 px of width, never fewer than 2; the next line gives one group
        // column per 520 px, never fewer than 1.
        imagesPerRow = Math.max(2, (int)Math.floor(widthPx / 360.f));

        groupsPerRow = Math.max(1, (int)Math.floor(widthPx / 520.f));

        // Indices 0, 1 and 2 follow the order of the attribute array, not the order of the reads;
        // the defaults are the pixel fallbacks.
        TypedArray gridStyle = context.obtainStyledAttributes(R.style.Grid,
        new int[] { android.R.attr.paddingLeft, android.R.attr.paddingRight, android.R.attr.horizontalSpacing });

        this.horizontalSpacing = gridStyle.getDimensionPixelSize(2, 2);
        this.paddingLeft = gridStyle.getDimensionPixelSize(0, 20);
        this.paddingRight = gridStyle.getDimensionPixelSize(1, 20);

        gridStyle.recycle();

        // The elevation attribute only exists from Lollipop on; older devices get 0, so
        // totalElevation drops out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            gridStyle = context.obtainStyledAttributes(R.style.Grid,
            new int[] { android.R.attr.elevation });

            this.elevation = gridStyle.getDimensionPixelSize(0, 0);

            gridStyle.recycle();
        }
        else {
            this.elevation = 0;
        }

        // Spacing between cells plus the grid padding, in dp
        float totalElevation = this.imagesPerRow * this.elevation / this.density,
        totalSpacing = (this.horizontalSpacing * (this.imagesPerRow - 1) + this.paddingLeft + this.paddingRight) / this.density;

        // Cells share the width left after spacing, padding and per-cell elevation. The division
        // happens in dp and the product with density returns pixels; flooring keeps a full row
        // within the screen.
        imageWidth = (int)Math.floor((widthDp - totalSpacing - totalElevation) / imagesPerRow *
        this.density);

        // Height keeps the 183:255 reference ratio.
        imageHeight = (int)Math.floor(imageWidth * aspectRatio);

        Debug.log("Image width: %dx%d in row %d", imageWidth, imageHeight, imagesPerRow);

        // Groups split the same usable width over groupsPerRow columns, about 518 px each in the
        // 1080 px example, and are 0.6 times as tall as wide.
        this.groupWidth = (int)Math.floor((widthDp - totalSpacing - totalElevation) / groupsPerRow *
        this.density);

        this.groupHeight = (int)Math.floor(this.groupWidth * 0.6f);

        Debug.log("Group width: %dx%d in row %d", this.groupWidth, this.groupHeight, groupsPerRow);

        // Counts whole image rows in the full screen height; integer division drops a partial row.
        rowCount = heightPx / imageHeight;

        // Three-letter ISO 639-2 code such as eng or rus; a locale without one throws
        // MissingResourceException, which is reported and replaced by eng.
        try {
            language = Locale.getDefault().getISO3Language();
        }
        catch (MissingResourceException e) {
            ErrorLog.getInstance().report(e.getMessage());
            language = getDefaultLanguage();
        }

        initialized = true;
    }

    public void refreshLayout() {
        notifyLayout(null);
    }

    public DateFormat getDateFormat() {
        return dateFormat;
    }

    SharedPreferences getPreferences() {
        return preferences;
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * Listeners added before init are not called here; they wait for refreshLayout.
     */
    public void addLayoutListener(LayoutListener l) {
        layoutListeners.addListener(l);

        if (initialized) {
            notifyLayout(l);
        }
    }

    public void removeLayoutListener(LayoutListener l) {
        layoutListeners.removeListener(l);
    }

    /**
     * A non-null l means only that listener is called; null means every registered listener gets
     * the same LayoutInfo. The list's lock is held across all callbacks.
     */
    private void notifyLayout(LayoutListener l) {
        layoutListeners.lock.lock();

        if (l != null || layoutListeners.items != null) {
            LayoutInfo info = new LayoutInfo();
            info.heightDp = heightDp;
            info.widthDp = widthDp;
            info.screenHeight = heightPx;
            info.screenWidth = widthPx;
            info.actionBarPx = actionBarPx;
            // Truncates, e.g. 168 px at density 3 gives 56 dp.
            info.actionBarDp = (int)(actionBarPx / this.density);
            info.statusBarHeight = statusBarPx;
            info.imagesPerRow = this.imagesPerRow;
            info.imageRowCount = this.rowCount;
            info.groupsPerRow = this.groupsPerRow;

            if (l != null)
                l.onLayoutChanged(info);
            else
                for (LayoutListener listener: layoutListeners.items)
                    listener.onLayoutChanged(info);
        }

        layoutListeners.lock.unlock();
    }

    /**
     * Unlike layout listeners, these require init first; the new listener is immediately given the
     * current flag.
     */
    public void addConnectivityListener(ConnectivityListener l) {
        Debug.check(initialized,
        "Config should be initialized first");

        connectivityListeners.addListener(l);

        notifyConnectivity(l);
    }

    public void removeConnectivityListener(ConnectivityListener l) {
        connectivityListeners.removeListener(l);
    }

    private void notifyConnectivity(ConnectivityListener l) {
        connectivityListeners.lock.lock();

        if (l != null || connectivityListeners.items != null) {
            boolean connected = isConnected();

            if (l != null)
                l.onConnectivityChanged(connected);
            else
                for (ConnectivityListener listener: connectivityListeners.items)
                    listener.onConnectivityChanged(connected);
        }

        connectivityListeners.lock.unlock();
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public Point getImageSize() {
        return new Point(imageWidth, imageHeight);
    }

    public int getImagesPerRow() {
        return imagesPerRow;
    }

    public int getGroupWidth() {
        return groupWidth;
    }

    public int getGroupHeight() {
        return groupHeight;
    }

    public Point getGroupSize() {
        return new Point(groupWidth, groupHeight);
    }

    public int getGroupsPerRow() {
        return groupsPerRow;
    }

    /**
     * Yields dataDir + /raw/ + user.db; needs the context set by init.
     */
    public String getDatabasePath() {
        return context.getApplicationInfo().dataDir + getRawDirectory() + getUserDbName();
    }

    public boolean isConnected() {
        return connected;
    }

    public static AppConfig getInstance() {
        return instance;
    }

    /**
     * Tells the platform backup service that this app's data changed, so a backup can be
     * scheduled; needs init.
     */
    public void requestBackup() {
        BackupManager backupManager = new BackupManager(context);
        backupManager.dataChanged();
    }

    /**
     * A missing resource is logged and yields ? instead of an exception.
     */
    public String getString(int resId) {
        String data;

        try {
            data = context.getResources().getString(resId);
        }
        catch (Resources.NotFoundException e) {
            Debug.logException(e);

            data = "?";
        }

        return data;
    }

    /**
     * A missing color is logged and yields 0, which is fully transparent in ARGB.
     */
    public int getColor(int resId) {
        int color;

        try {
            color = ContextCompat.getColor(context, resId);
        }
        catch (Resources.NotFoundException e) {
            Debug.logException(e);

            color = 0;
        }

        return color;
    }

    public String getLanguage() {
        return this.language;
    }

    /**
     * Maps the language to one of two codes: rus in any case stays rus, anything else, e.g. deu,
     * becomes eng. Needs init so that language is set.
     */
    public String getLanguageCode() {
        if (this.language.compareToIgnoreCase("rus") != 0)
            return getDefaultLanguage();
        return "rus";
    }

    public String getDefaultLanguage() {
        return "eng";
    }
        
}
