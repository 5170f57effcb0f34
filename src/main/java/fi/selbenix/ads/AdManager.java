/*
 * Process-wide ad manager that validates its setup, wires networking, storage, analytics, MRAID
 * and slot-ad components, and forwards ad calls to them. The constructor runs on the main thread
 * and registers itself as the singleton. It then starts loading ad state in the background. When
 * loading ends, mAdOperations is created and mInitializationDone is set. Most ad calls block in
 * waitForInit until then, and log and give up if mAdOperations is still null. Background progress
 * is posted through a main-looper Handler to copies of the listener lists. Slot ads start only
 * once setUsesSlotAds or a nextFlight call creates mSlotAdManager.
 */
package fi.selbenix.ads;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.ads.interfaces.AdManagerListening;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.ads.interfaces.SlotAds;
import fi.selbenix.common.ApplicationLifecycle;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.KeyValueStore;
import fi.selbenix.common.Log;
import fi.selbenix.common.NormalClock;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.networking.AppdataNetworkingImpl;
import fi.selbenix.common.rx.RxJavaUtils;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.common.utils.RichieErrorReporting;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdManager extends AdManagerInternal implements AdLoading, AdManagerListening, SlotAds {

    private static final int AD_SELECTOR_VERSION = 2;
    /**
     * Default server root. getBaseUrl returns the TEST_RUNNER_SERVER_URL system property instead
     * when it is set. Endpoint paths are appended to it directly, so either value must end with a
     * slash.
     */
    private static final String BASE_URL_STRING = "https://data.adsdk.example/";

    /**
     * Set by the constructor or by injectAdManagerInternal. getInstance throws while it is null.
     * The constructor refuses to run while it is non-null, which limits the process to one
     * constructed instance.
     */
    private static AdManagerInternal INSTANCE;

    private final Context mContext;
    private final AppdataNetworking mAppdataNetworking;
    private final String mApplicationIdentifier;
    /**
     * Bound to the main looper, so every post* method delivers listener callbacks on the UI
     * thread, whatever thread calls it.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    private final ApplicationLifecycle mApplicationLifecycle;
    private final ConnectivityManager mConnectivityManager;
    private final IUrlDownloadQueue mAdPackagesDownloadQueue;
    private final IUrlDownloadQueue mNativeRequestQueue;
    /**
     * Assigned only in the AdStates completion callback, so it stays null until loading finishes
     * and in the testing constructor. The wrappers therefore re-check it after waitForInit.
     */
    private AdOperations mAdOperations;

    private final File mBaseDir;
    private final KeyValueStore mGlobalParametersStore;
    private final AdStates mAdStates = new AdStates();

    private final RichieMraidEventProcessor mEventProcessor;
    private final AnalyticsUploader mAnalyticsUploader;
    /**
     * One background thread shared by the MRAID manager, analytics uploader, key-value store and
     * slot-ad files, so their queued tasks run one at a time in submission order.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();

    private final MraidFiles mMraidFiles;
    private final MraidManager mMraidManager;
    /**
     * Written by the AdStates completion callback and polled by waitForInit on other threads.
     * volatile makes the write visible to the polling loop.
     */
    private volatile boolean mInitializationDone;
    /**
     * Changed only on the main thread, as add and remove assert. Notifications iterate over
     * copies, so a listener may add or remove listeners from inside a callback.
     */
    private final List<PersistentListener> mPersistentListeners = new ArrayList<>();
    private final List<SlotListener> mSlotListeners = new ArrayList<>();

    /**
     * When true, isDownloadingSlotAds reports true regardless of mSlotAdManager. Only the testing
     * constructor sets it.
     */
    private boolean mTesting_isDownloadingSlotAds;
    private SlotAdManager mSlotAdManager;

    // Testing constructor; leaves all dependencies unset.
    public AdManager(boolean testingIsDownloadingSlotAds) {
        mAppdataNetworking = null;
        mAdPackagesDownloadQueue = null;
        mBaseDir = null;
        mContext = null;
        mApplicationIdentifier = null;
        mAnalyticsUploader = null;
        mEventProcessor = null;
        mConnectivityManager = null;
        mMraidManager = null;
        mMraidFiles = null;
        mGlobalParametersStore = null;
        mApplicationLifecycle = null;
        mNativeRequestQueue = null;
        this.mTesting_isDownloadingSlotAds = testingIsDownloadingSlotAds;
    }

    /**
     * Schedules deletion of the data directory of the storage option that was not chosen, so
     * switching locations leaves no stale copy. The work runs on the file-system executor and the
     * method returns at once. Example: with INTERNAL chosen and an SD card present, the EXTERNAL
     * directory is removed. With no SD card, nothing happens. Any other option throws inside the
     * background task, not to the caller.
     */
    private static void checkForExistingDataAndDeleteIfNeeded(final Context context, final String applicationId, final StorageOption dirLocation) {
        ExecutorPool.INSTANCE.getFsExecutor().execute(() -> {
            // Look for leftover data in the storage location that is not in use
            StorageOption dirLocation1 = StorageOption.INTERNAL;
            if (dirLocation == StorageOption.INTERNAL) {
                File sdCardFilesDir = StorageOption.sdCardFilesDir(context);
                if (sdCardFilesDir == null) {
                    Log.debug("No SD card in device.");
                    return;
                }
                dirLocation1 = StorageOption.EXTERNAL;
            } else if (dirLocation != StorageOption.EXTERNAL) {
                throw new IllegalArgumentException("Invalid data dir location");
            }
            // dirLocation1 now names the opposite location. For the EXTERNAL case the SD card
            // directory was checked just above, so the lookup is expected to succeed.
            File dataDir = baseDirForStorageOption(context, applicationId, dirLocation1);
            if (dataDir.exists()) {
                Log.debug("Old data dir found at '" + dataDir + "', deleting...");
                if (Helpers.deleteDirectory(dataDir)) {
                    Log.debug("Old data deleted successfully.");
                } else {
                    Log.debug("Deleting old data failed.");
                }
            }
        });
    }

    /**
     * The shorter overloads default to internal storage and a new AppdataNetworkingImpl.
     */
    public static AdManager create(Context context, String applicationId) {
        return create(context, applicationId, StorageOption.INTERNAL);
    }

    public static AdManager create(Context context, String applicationId, StorageOption dirLocation) {
        return create(context, applicationId, dirLocation, new AppdataNetworkingImpl(context));
    }

    /**
     * Cleanup of the unused location is queued before construction. The constructor receives the
     * application context rather than the caller's context, and must run on the main thread.
     */
    public static AdManager create(Context context, String applicationId, StorageOption dirLocation, AppdataNetworking appdataNetworking) {
        checkForExistingDataAndDeleteIfNeeded(context, applicationId, dirLocation);
        File baseDir = baseDirForStorageOption(context, applicationId, dirLocation);
        return new AdManager(context.getApplicationContext(), applicationId, baseDir, appdataNetworking);
    }

    public static Bitmap getPlaceholderImage(String identifier, File containerDir, boolean flag) {
        return PlaceholderImages.getPlaceholderImage(identifier, containerDir, flag);
    }

    /**
     * Takes the identifier and container directory from the flight's ad and delegates to the
     * identifier-based overload.
     */
    public static Bitmap getPlaceholderImage(SlotAdFlight slotAdFlight, boolean flag) {
        return getPlaceholderImage(slotAdFlight.getAd().getIdentifier(), slotAdFlight.getAd().getContainerDir(), flag);
    }

    /**
     * Must run on the main thread. The id and permission checks come before INSTANCE is assigned,
     * so a rejected id or missing permission leaves the singleton unset.
     */
    public AdManager(Context context, String applicationId, File baseDir, AppdataNetworking appdataNetworking) {
        Assertions.assertMainThread();
        RxJavaUtils.setUndeliverableExceptionHandler();

        if (TextUtils.isEmpty(applicationId)) {
            throw new IllegalArgumentException("Invalid application identifier.");
        }

        // checkCallingOrSelfPermission returns 0 (PERMISSION_GRANTED) when granted. Any other
        // result aborts construction.
        if (context.checkCallingOrSelfPermission("android.permission.INTERNET") != 0) {
            throw new IllegalStateException("Richie requires permission 'android.permission.INTERNET'.");
        }

        if (context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") != 0) {
            throw new IllegalStateException("Richie requires permission 'android.permission.ACCESS_NETWORK_STATE'.");
        }

        if (INSTANCE != null) {
            throw new IllegalStateException("Only one instance of AdManager is supported.");
        }

        INSTANCE = this;

        System.out.println("Richie Ads version 202502029");

        mAppdataNetworking = appdataNetworking;
        Log.debug("Starting Richie with application id '" + applicationId + "'.");

        mContext = context;
        mApplicationIdentifier = applicationId;
        mBaseDir = baseDir;

        ApplicationLifecycleListener lifecycleListener = new ApplicationLifecycleListener();
        mApplicationLifecycle = new ApplicationLifecycle(lifecycleListener);
        mAdPackagesDownloadQueue = new URLDownloadQueue("fi.selbenix.ads.AdManager.packages", mContext, appdataNetworking);
        // Creates the base directory before initializeAdOperations and the file-backed components
        // below use paths inside it.
        configureDirectories();
        // Loading is asynchronous, so the constructor returns before mAdOperations exists. Later
        // calls wait on mInitializationDone.
        initializeAdOperations();

        mMraidFiles = new MraidFiles(mBaseDir, "202502029", ".mraid.js");
        mMraidManager = new MraidManager(getBaseUrl(), "202502029", mBaseDir, mExecutor, mAppdataNetworking, mMraidFiles);

        // Example: with root R, the token URL becomes R + "analytics-upload/v1/new-token" and the
        // events URL becomes R + "analytics-upload/v2/events".
        String baseUrlStringForEventUploader = getBaseUrl() + "analytics-upload";
        String analyticsTokenRetrievalUrl = baseUrlStringForEventUploader + "/v1/new-token";
        AnalyticsUserTokenDownloader tokenDownloader;

        tokenDownloader = new AnalyticsUserTokenDownloader(analyticsTokenRetrievalUrl, appdataNetworking);

        File eventsCacheFile = new File(mBaseDir, "analyticscache.json");
        NormalClock clock = new NormalClock();
        mAnalyticsUploader = new AnalyticsUploader(applicationId, tokenDownloader, UiThreadExecutor.INSTANCE, this.mExecutor, baseUrlStringForEventUploader + "/v2/events", mAppdataNetworking);
        mAnalyticsUploader.start(context);

        File keyValueStoreFile = new File(mBaseDir, "persisted_ad_parameters.json");
        mGlobalParametersStore = new KeyValueStore(keyValueStoreFile, mExecutor, clock);

        mNativeRequestQueue = new URLDownloadQueue("MRAID native request queue", context);
        MraidNativeRequest nativeRequestProcessor = new MraidNativeRequest(mNativeRequestQueue);

        mEventProcessor = new RichieMraidEventProcessor(mAnalyticsUploader, mGlobalParametersStore, nativeRequestProcessor);

        // Used only by refresh to check connectivity before fetching content.
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // If the app is already in the foreground, the foreground handler runs once here, so
        // refresh and analytics resume happen at start. At this point mSlotAdManager is still
        // null, so only MRAID refreshes.
        if (!mApplicationLifecycle.getAppInBackground()) {
            lifecycleListener.onAppToForeground();
        }
    }

    /**
     * Static entry points used by the selector-based Runnables. Each one forwards to the matching
     * private instance method.
     */
    public static void dispatchSlotAdDidAppear(AdManager manager, SlotAdFlight slotAdFlight) {
        manager.onSlotAdDidAppear(slotAdFlight);
    }

    public static void dispatchDownloadStarted(AdManager manager, String serverCode, File adFolder) {
        manager.notifyDownloadStarted(serverCode, adFolder);
    }

    public static void dispatchLocalCopyStarted(AdManager manager, String serverCode, File adFolder) {
        manager.notifyLocalCopyStarted(serverCode, adFolder);
    }

    public static void dispatchSlotAdDidNotAppear(AdManager manager, SlotAdFlight slotAdFlight) {
        manager.onSlotAdDidNotAppear(slotAdFlight);
    }

    /**
     * Maps a storage option to the app-specific data folder built by getRichieAdsDataDir: under
     * getFilesDir for INTERNAL, or under the SD-card files directory for EXTERNAL. EXTERNAL throws
     * IllegalArgumentException when no SD card directory exists. A null option throws
     * NullPointerException in the switch.
     */
    private static File baseDirForStorageOption(Context context, String applicationId, StorageOption appdataStorageOption) {
        switch (appdataStorageOption) {
            case INTERNAL:
                return getRichieAdsDataDir(context.getFilesDir(), applicationId);
            case EXTERNAL:
                File sdcardFilesDir = StorageOption.sdCardFilesDir(context);
                if (sdcardFilesDir == null) {
                    throw new IllegalArgumentException("SD card not found");
                }
                return getRichieAdsDataDir(sdcardFilesDir, applicationId);
            default:
                throw new IllegalArgumentException("Unknown storage option");
        }
    }

    /**
     * mkdir creates only the last path segment, so the parent files directory must already exist.
     * A failure is only logged.
     */
    private void configureDirectories() {
        if (!mBaseDir.exists()) {
            Log.debug("Creating Richie directories...");
            if (!mBaseDir.mkdir()) {
                Log.warn("Could not create base directory!");
            }
        }
    }

    private static String getBaseUrl() {
        String overrideUrl = System.getProperty("TEST_RUNNER_SERVER_URL");
        return overrideUrl != null ? overrideUrl : BASE_URL_STRING;
    }

    private File getFormCacheFile() {
        return new File(mBaseDir, "formcache.json");
    }

    /**
     * Returns whichever instance the constructor or injectAdManagerInternal set last, and throws
     * IllegalStateException while neither has run.
     */
    public static AdManagerInternal getInstance() {
        if (INSTANCE == null) {
            throw new IllegalStateException("AdManager not initialized");
        }
        return INSTANCE;
    }

    private static File getLegacyRichieDataDir(Context context) {
        return new File(context.getCacheDir(), "RichieData");
    }

    private File getMraidFile() {
        return this.mMraidFiles.getMraidFile();
    }

    /**
     * Snapshots the list so callbacks can change mPersistentListeners while they are being
     * notified.
     */
    private List<PersistentListener> getPersistentListenersCopy() {
        return new ArrayList(this.mPersistentListeners);
    }

    public static Rect getRectForDrawingPlaceholderImage(Bitmap placeholderImage, Rect destArea) {
        return PlaceholderImages.getRectForDrawingPlaceholderImage(placeholderImage, destArea);
    }

    private static File getRichieAdsDataDir(File base, String applicationId) {
        return new File(base, "RichieAds-" + applicationId);
    }

    private List<SlotListener> getSlotListenersCopy() {
        return new ArrayList(this.mSlotListeners);
    }

    /**
     * The callback creates AdOperations before setting mInitializationDone. Through the volatile
     * write, any caller released from waitForInit therefore sees mAdOperations assigned.
     */
    private void initializeAdOperations() {
        Log.debug("Initializing ad states...");
        this.mAdStates.startManager(this.mBaseDir, () -> {
            Log.debug("AdStates loading completed.");
            mAdOperations = new AdOperations(this, mAdStates, mAdPackagesDownloadQueue);
            mInitializationDone = true;
            Log.debug("Init completed");
        });
    }

    /**
     * Replaces the singleton directly, without the constructor's checks. After this, constructing
     * an AdManager fails the single-instance check.
     */
    public static void injectAdManagerInternal(AdManagerInternal manager) {
        INSTANCE = manager;
    }

    private boolean isInternetConnectionAvailable() {
        return AndroidVersionUtils.isInternetConnectionAvailable(this.mConnectivityManager);
    }

    /**
     * Reached on the main thread through postOnDownloadStarted, or through the selector Runnable
     * via dispatchDownloadStarted. It iterates over a snapshot of the listeners.
     */
    private void notifyDownloadStarted(String serverCode, File adFolder) {
        for (PersistentListener listener : getPersistentListenersCopy()) {
            listener.onDownloadStarted(serverCode, adFolder);
        }
    }

    private void notifyLocalCopyStarted(String serverCode, File adFolder) {
        for (PersistentListener listener : getPersistentListenersCopy()) {
            listener.onLocalCopyStarted(serverCode, adFolder);
        }
    }

    /**
     * Requires slot ads to be started. The assertion fails while mSlotAdManager is null.
     */
    private void onSlotAdDidNotAppear(SlotAdFlight slotAdFlight) {
        Assertions.assertTrue(mSlotAdManager != null);
        mSlotAdManager.onAdDidNotDisplay(slotAdFlight.getAd(), slotAdFlight.getSlotName());
    }

    private void onSlotAdDidAppear(SlotAdFlight slotAdFlight) {
        Assertions.assertTrue(mSlotAdManager != null);
        mSlotAdManager.onAdDidDisplay(slotAdFlight.getAd(), slotAdFlight.getSlotName());
    }

    /**
     * Fired by SlotAdManagerListenerImpl.onAllAdsComplete. Delivery moves to the main thread and
     * uses a listener snapshot.
     */
    private void postAllAdsDownloaded() {
        mMainThreadHandler.post(() -> {
            for (SlotListener listener : getSlotListenersCopy()) {
                listener.onAllAdsDownloaded();
            }
        });
    }

    /**
     * Does nothing except log when offline. Slot ads refresh only after setUsesSlotAds has created
     * mSlotAdManager.
     */
    private void refresh() {
        if (isInternetConnectionAvailable()) {
            mMraidManager.refresh();
            if (mSlotAdManager != null) {
                mSlotAdManager.refresh();
                return;
            }
            return;
        }
        Log.debug("No Internet connection.");
    }

    /**
     * Static, so data can be wiped without an instance. It deletes the current data directory, the
     * legacy cache directory and the analytics database, in that order. A failed directory delete
     * is only logged and the next step still runs. A thrown exception is logged and stops the
     * remaining steps.
     */
    public static void reset(Application application, StorageOption dirLocation, String applicationId) {
        Log.info("Deleting all Richie Ads content.");
        try {
            File directory = baseDirForStorageOption(application, applicationId, dirLocation);
            if (Helpers.deleteDirectory(directory)) {
                Log.debug("Data dir deleted.");
            } else {
                Log.warn("Could not delete data dir.");
            }
            File directory2 = getLegacyRichieDataDir(application);
            if (Helpers.deleteDirectory(directory2)) {
                Log.debug("Legacy data dir deleted.");
            } else {
                Log.warn("Could not delete legacy data dir.");
            }
            AnalyticsEventDatabaseHelper.deleteDatabase(application, applicationId);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    /**
     * Builds the ad-selector URL from the base URL and application id. Example: id "news" gives
     * root + "slots/v2/android/news/adselector.js". If getUrlFromString returns null, this logs
     * and leaves mSlotAdManager null. The same AdManager is passed three times for the interfaces
     * the slot manager takes.
     */
    private void startSlotAdManager() {
        URL url = URLDownload.getUrlFromString(getBaseUrl() + "slots/v2/android/" + this.mApplicationIdentifier + "/adselector.js");
        if (url == null) {
            Log.error("Invalid URL.");
            return;
        }
        final SlotAdFiles slotAdFiles = new SlotAdFiles(UiThreadExecutor.INSTANCE, this.mExecutor, new File(this.mBaseDir, "adselectorv2.js"), new File(this.mBaseDir, "adselectoretag 2.txt"), new File(this.mBaseDir, "adselectorstatev2.json"));
        URLDownload urlDownload = mAppdataNetworking.getUrlDownloadFactory().downloadToMemory(url);
        final SlotAdSelectorDownloader adSelectorDownloader = new SlotAdSelectorDownloader(this.mAppdataNetworking, urlDownload);
        this.mSlotAdManager = new SlotAdManager(slotAdFiles, adSelectorDownloader, new File(this.mBaseDir, "ads"), this, this, this, this.mGlobalParametersStore, new SlotAdManagerListenerImpl());
    }

    /**
     * Blocks the calling thread, polling every 100 ms until mInitializationDone is set. An
     * interrupt is logged and polling continues, so the method returns only after initialization
     * finishes.
     */
    private void waitForInit() {
        while (!mInitializationDone) {
            try {
                Thread.sleep(100);
                Log.debug("Waiting for init to complete");
            } catch (InterruptedException e) {
                Log.error(e.toString());
            }
        }
    }

    /**
     * Example: name "usage" with namePath ["view","open"] gives
     * {"name":["usage","view","open"],"parameters":{...}}. An empty namePath throws
     * IllegalArgumentException, and a null one throws NullPointerException at length(). JSON
     * failures are logged and reported instead of thrown. Callers must be on the main thread.
     */
    public void addAnalyticsEvent(String name, JSONArray namePath, JSONObject parameters) {
        Assertions.assertMainThread();
        waitForInit();
        if (namePath.length() == 0) {
            throw new IllegalArgumentException("Name path cannot be null or empty");
        }
        JSONObject event = new JSONObject();
        JSONArray nameParts = new JSONArray().put(name);
        try {
            for (int i = 0; i < namePath.length(); i++) {
                nameParts.put(namePath.get(i));
            }
            event.put("name", nameParts);
            event.put("parameters", parameters);
            try {
                Event richieEvent = Event.createEventWithCurrentTimestamp(event);
                this.mAnalyticsUploader.addAnalyticsEvent(richieEvent);
            } catch (JSONException e) {
                Log.error("Cannot create event", e);
                RichieErrorReporting.INSTANCE.sendErrorReport(e);
            }
        } catch (JSONException e2) {
            Log.error("Cannot create event", e2);
            RichieErrorReporting.INSTANCE.sendErrorReport(e2);
        }
    }

    /**
     * Same as addAnalyticsEvent with "error" as the first name part, so it carries the same
     * main-thread and non-empty namePath rules.
     */
    @Override
    public void addErrorAnalyticsEvent(JSONArray namePath, JSONObject parameters) {
        addAnalyticsEvent("error", namePath, parameters);
    }

    @Override
    public void addPersistentListener(PersistentListener listener) {
        Assertions.assertMainThread();
        this.mPersistentListeners.add(listener);
    }

    @Override
    public void addSlotListener(SlotListener listener) {
        Assertions.assertMainThread();
        this.mSlotListeners.add(listener);
    }

    public void addUsageAnalyticsEvent(JSONArray namePath, JSONObject parameters) {
        addAnalyticsEvent("usage", namePath, parameters);
    }

    /**
     * Unlike the get and set methods, this does not wait for initialization.
     */
    public void clearGlobalPersistedParameters() {
        this.mGlobalParametersStore.clear();
    }

    /**
     * Copies the shared MRAID script to outDir/serverCode/mraid.js. It returns false and logs a
     * warning when the source file is missing or the copy fails. It does not wait for
     * initialization.
     */
    @Override
    public boolean copyMraid(String serverCode, File outDir) {
        Log.debug("Copying MRAID...");
        File mraidFile = getMraidFile();
        File destPath = new File(outDir, serverCode + File.separator + "mraid.js");
        if (!mraidFile.exists()) {
            Log.warn("Could not find MRAID from " + mraidFile.getPath());
            return false;
        } else if (Helpers.copyFile(mraidFile, destPath)) {
            return true;
        } else {
            Log.warn("Could not copy MRAID to " + destPath.getPath());
            return false;
        }
    }

    /**
     * Like the other AdOperations wrappers, it blocks until initialization is done, then only logs
     * when mAdOperations is still null.
     */
    @Override
    public void deleteAd(String serverCode, File outDir) {
        waitForInit();
        if (this.mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
        } else {
            this.mAdOperations.deleteAd(serverCode, outDir);
        }
    }

    @Override
    public void deleteContainer(File outDir) {
        waitForInit();
        if (this.mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
        } else {
            this.mAdOperations.deleteContainer(outDir);
        }
    }

    @Override
    public Ad getAd(String serverCode, File outDir) {
        waitForInit();
        if (this.mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return null;
        }
        return this.mAdOperations.getAd(serverCode, outDir);
    }

    /**
     * Reads AdStates directly, so it needs no mAdOperations check.
     */
    @Override
    public List<String> getAdIdentifiers(final File outDir) {
        waitForInit();
        return mAdStates.getAdIdentifiers(outDir);
    }

    public AppdataNetworking getAppdataNetworking() {
        return this.mAppdataNetworking;
    }

    public String getApplicationIdentifier() {
        return mApplicationIdentifier;
    }

    @Override
    public RichieMraidEventProcessor getEventProcessor() {
        return mEventProcessor;
    }

    @Override
    public Executor getExecutor() {
        return mExecutor;
    }

    public String getGlobalPersistedParameter(String key) {
        waitForInit();
        return mGlobalParametersStore.get(key);
    }

    public IUrlDownloadQueue getNativeRequestQueue() {
        return this.mNativeRequestQueue;
    }

    /**
     * The token is delivered through the listener, not returned.
     */
    public void getUserToken(IAnalyticsUserTokenDownloader.TokenListener listener) {
        waitForInit();
        this.mAnalyticsUploader.getUserToken(listener);
    }

    /**
     * True only when the ad is known, its state is EXISTS and its local index file is on disk. A
     * deleted index file makes it false even when the state is EXISTS.
     */
    @Override
    public boolean hasLoadedAd(final String serverCode, final File outDir) {
        waitForInit();
        final Ad ad = mAdStates.getAd(serverCode, outDir);
        final Ad.State state = this.mAdStates.getState(serverCode, outDir);

        return (ad != null) && (state == Ad.State.EXISTS) && ad.getLocalIndex().exists();
    }

    /**
     * Stops the analytics uploader and deletes the whole base directory. INSTANCE stays set to
     * this object.
     */
    public void invalidate() {
        this.mAnalyticsUploader.invalidate();
        Helpers.deleteDirectory(this.mBaseDir);
    }

    /**
     * Reports the flight as not displayed. Unlike onSlotAdDidNotAppear, it skips silently when
     * slot ads were never started.
     */
    @Override
    public void invalidateSlotAdFlight(SlotAdFlight slotAdFlight) {
        if (mSlotAdManager != null) {
            mSlotAdManager.onAdDidNotDisplay(slotAdFlight.getAd(), slotAdFlight.getSlotName());
        }
    }

    @Override
    public boolean isDownloadingSlotAds() {
        // Also true whenever the testing flag is set, even with no slot manager.
        if (mTesting_isDownloadingSlotAds || (mSlotAdManager != null && mSlotAdManager.isDownloadingAds())) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isLoadingAd(String serverCode, File outDir) {
        waitForInit();
        if (this.mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
            return false;
        }
        return this.mAdOperations.isLoadingAd(serverCode, outDir);
    }

    @Override
    public void loadAd(String serverCode, URL indexUrl, long releaseId, File outDir) {
        waitForInit();
        if (this.mAdOperations == null) {
            Log.error("There has been an internal error in initializing AdManager.");
        } else {
            this.mAdOperations.loadAd(serverCode, indexUrl, releaseId, outDir);
        }
    }

    /**
     * Starts slot ads on demand when needed. If startSlotAdManager returned early on an invalid
     * URL, mSlotAdManager is still null and the next line throws NullPointerException.
     */
    @Override
    public SlotAdFlight nextFlightForSlot(String slotName) {
        Assertions.assertMainThread();
        if (this.mSlotAdManager == null) {
            Log.info("Call setUsesSlotAds() during initialization to initialize slot ads.");
            setUsesSlotAds();
        }
        return this.mSlotAdManager.nextFlightForSlot(slotName);
    }

    @Override
    public SlotAdFlight nextFlightForSlots(String... slotNames) {
        return nextFlightForSlots(Arrays.asList(slotNames));
    }

    /**
     * Tries the slots in iteration order and returns the first non-null flight. Example:
     * ["top","side"] with nothing for "top" returns the flight for "side". An empty collection or
     * no match returns null.
     */
    @Override
    public SlotAdFlight nextFlightForSlots(Collection<String> slotNames) {
        Assertions.assertMainThread();
        if (this.mSlotAdManager == null) {
            Log.info("Call setUsesSlotAds() during initialization to initialize slot ads.");
            setUsesSlotAds();
        }
        for (String slotName : slotNames) {
            SlotAdFlight slotAdFlight = this.mSlotAdManager.nextFlightForSlot(slotName);
            if (slotAdFlight != null) {
                return slotAdFlight;
            }
        }
        return null;
    }

    /**
     * May be called from any thread. The byte counts reach the listeners on the main thread
     * unchanged.
     */
    public void postOnDownloadProgress(String serverCode, File adFolder, long bytesDownloaded, long totalBytes) {
        mMainThreadHandler.post(() -> {
            for (PersistentListener listener : getPersistentListenersCopy()) {
                listener.onDownloadProgress(serverCode, adFolder, bytesDownloaded, totalBytes);
            }
        });
    }

    /**
     * The Runnable calls back into notifyDownloadStarted on the main thread.
     */
    public void postOnDownloadStarted(String serverCode, File adFolder) {
        mMainThreadHandler.post(() -> notifyDownloadStarted(serverCode, adFolder));
    }

    public void postOnLoadFailed(String serverCode, File adFolder) {
        mMainThreadHandler.post(() -> {
            for (PersistentListener listener : getPersistentListenersCopy()) {
                listener.onLoadFailed(serverCode, adFolder);
            }
        });
    }

    public void postOnLoadStarted(String serverCode, File adFolder) {
        mMainThreadHandler.post(() -> {
            for (PersistentListener listener : getPersistentListenersCopy()) {
                listener.onLoadStarted(serverCode, adFolder);
            }
        });
    }

    public void postOnLoaded(String serverCode, File adFolder) {
        mMainThreadHandler.post(() -> {
            for (PersistentListener listener : getPersistentListenersCopy()) {
                listener.onLoaded(serverCode, adFolder);
            }
        });
    }

    public void postOnLocalCopyStarted(String serverCode, File adFolder) {
        mMainThreadHandler.post(() -> notifyLocalCopyStarted(serverCode, adFolder));
    }

    /**
     * Marks the flight as used, then links the view's appear and not-appear callbacks to the slot
     * manager's display accounting. Both callbacks assert that mSlotAdManager is non-null.
     */
    @Override
    public void registerAdViewWithSlotAd(AdView adView, SlotAdFlight slotAdFlight) {
        slotAdFlight.setUsedInAdView();
        adView.addViewDidAppearCallback(() -> onSlotAdDidAppear(slotAdFlight));
        adView.addViewDidNotAppearCallback(() -> onSlotAdDidNotAppear(slotAdFlight));
    }

    /**
     * The contains check makes removing an unregistered listener a silent no-op. A listener added
     * twice loses only one entry per call.
     */
    @Override
    public void removePersistentListener(PersistentListener listener) {
        Assertions.assertMainThread();
        if (this.mPersistentListeners.contains(listener)) {
            if (this.mPersistentListeners.remove(listener)) {
                Log.debug("Persistent listener removed.");
            } else {
                Log.warn("Could not remove persistent listener.");
            }
        }
    }

    @Override
    public void removeSlotListener(SlotListener listener) {
        Assertions.assertMainThread();
        if (this.mSlotListeners.contains(listener)) {
            if (this.mSlotListeners.remove(listener)) {
                Log.debug("Slot listener removed.");
            } else {
                Log.warn("Could not remove slot listener.");
            }
        }
    }

    public void setGlobalPersistedParameter(String key, String value) {
        waitForInit();
        mGlobalParametersStore.set(key, value);
    }

    /**
     * A second call only logs a warning. It must run on the main thread and blocks in waitForInit
     * before starting slot ads.
     */
    public void setUsesSlotAds() {
        Assertions.assertMainThread();
        waitForInit();
        if (this.mSlotAdManager != null) {
            Log.warn("Slot ads have already been enabled.");
        } else {
            startSlotAdManager();
        }
    }

    public interface SlotListener {
        void onAllAdsDownloaded();
    }

    /**
     * Forwards the slot manager's all-ads-complete signal to the SlotListeners through
     * postAllAdsDownloaded. The selector-injected event is ignored.
     */
    public class SlotAdManagerListenerImpl implements SlotAdManager.Listener {
        public SlotAdManagerListenerImpl(int unused) {
            this();
        }

        @Override // fi.selbenix.ads.SlotAdManager.Listener
        public void onAdSelectorInjected() {
        }

        private SlotAdManagerListenerImpl() {
        }

        @Override // fi.selbenix.ads.SlotAdManager.Listener
        public void onAllAdsComplete() {
            AdManager.this.postAllAdsDownloaded();
        }
    }

    /**
     * Every callback has an empty default, so a subclass overrides only the events it needs.
     * Events sent through the post* methods arrive on the main thread.
     */
    public static abstract class PersistentListener {
        public void onDownloadProgress(String serverCode, File adFolder, long bytesDownloaded, long totalBytes) {}
        public void onDownloadStarted(String serverCode, File adFolder) {}
        public void onLoadFailed(String serverCode, File adFolder) {}
        public void onLoadStarted(String serverCode, File adFolder) {}
        public void onLoaded(String serverCode, File adFolder) {}
        public void onLocalCopyStarted(String serverCode, File adFolder) {}
    }

    /**
     * Going to the foreground refreshes content and resumes analytics uploading. Going to the
     * background only pauses uploading.
     */
    public class ApplicationLifecycleListener implements ApplicationLifecycle.Callbacks {
        public ApplicationLifecycleListener(int unused) {
            this();
        }

        private ApplicationLifecycleListener() {
        }

        @Override // fi.selbenix.common.ApplicationLifecycle.Callbacks
        public void onAppToForeground() {
            Log.debug("");
            AdManager.this.refresh();
            AdManager.this.mAnalyticsUploader.resume();
        }

        @Override // fi.selbenix.common.ApplicationLifecycle.Callbacks
        public void onAppToBackground() {
            Log.debug("");
            AdManager.this.mAnalyticsUploader.pause();
        }
    }
}
