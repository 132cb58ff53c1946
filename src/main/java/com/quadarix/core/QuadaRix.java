package com.quadarix.core;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.quadarix.core.errors.MIError;
import com.quadarix.core.errors.MIErrorEnum;
import com.quadarix.core.errors.QuadaRixException;
import com.quadarix.core.models.MPGeoCodeResult;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPMapStyle;
import com.quadarix.livedata.LiveDataManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The QuadaRix class is the main entry point to working with the QuadaRix SDK.
 * <br>
 * To access the functionality of the SDK, you must first load the SDK with the {@link #load(Context, String, OnQuadaRixReadyListener)} method.
 * <br>
 * The {@link #load(Context, String, OnQuadaRixReadyListener)} method is asynchronous and will return immediately to the calling thread,
 * possibly before the SDK is fully loaded. To know when the SDK is ready use {@link OnQuadaRixReadyListener}.
 * <p>
 * Once the SDK is ready, you can use it to query for data such as, retrieve a collection of venues, a collection of buildings, etc.
 * <p>
 * The QuadaRix class is a "singleton" in the sense that only one instance of this class is used at a time.
 * Use the {@link #destroy()} method to release the resources allocated by the SDK.
 */
public final class QuadaRix
{
    static final String apiKeyMissingMessage = "QuadaRix" + " Error: QuadaRix API Key hasn't been set!";

    public interface OnAPIKeyErrorListener
    {
        void onAPIKeyError();
    }

    /**
     * Guards state transitions in setStateInternal. Synchronized instance methods use the object's
     * own monitor instead.
     */
    private static final Object stateLock = new Object();

    static volatile QuadaRix instance = null;

    static List<MIError> initErrors;

    private WeakReference<Context> contextRef;

    private static String apiKey;

    private static final List<OnQuadaRixReadyListener> readyListeners;

    private static Runnable pendingLoad;
    private static boolean destroying;

    static String authToken;

    /**
     * Latest deferred applyLocationSources listener, cleared by onStateChangedForLoad.
     */
    static IntPairListener pendingPairListener;

    /**
     * Set by contentChangeListener on a language change. While it is true, synchronizeContent
     * calls are parked until onLanguageChanged resyncs.
     */
    boolean pendingContentChange;
    // -1: synchronization error, 0: not initialized, 1-3: initializing, 6: synchronizing, 7: data ready
    private volatile int state;
    private static OnQuadaRixReadyListener pendingReadyListener;
    private List<OnSyncDataReadyListener> syncListeners;
    private List<LocationUpdateListener> locationsListeners;
    private List<OnPositionUpdateListener> positionListeners;
    private List<MapControl> mapControls;
    List<IntPairListener> stateListeners;
    OnSyncDataReadyListener onSyncReadyListener;
    OnSyncDataReadyListener pendingSyncListener;
    MPDataSetCache dataSetCache;
    private List<MPLocationSourceOnStatusChangedListener> statusListeners;
    private ConfigChangeListener componentCallbacks;
    MPQuery defaultQuery;
    private MPPositionProvider positionProvider;
    private MPImageProvider imageProvider;
    MPLocationsObserver locationsObserver;
    ScreenInfo lifecycleHelper;

    private DisplayRuleProvider displayRules;

    static
    {
        // Runs when the class is first initialized, so the native library is loaded before any
        // member is used.
        NativeLibraryLoader.loadNativeLibrary();
        initErrors = new ArrayList<MIError>();
        readyListeners = Collections.synchronizedList(new ArrayList<>());
        pendingLoad = null;
        destroying = false;
    }

    private boolean dataSetReady;
    private boolean dataSetCacheSynced;
    private boolean retryingFailedLoads;
    private HashMap<String, MPDataSet> dataSets;

    private CachedLoader<MPDataSet> dataSetLoader;

    private CachedLoader<MPAppConfig> appConfigLoader;
    private CachedLoader<MPSolution> solutionLoader;
    private CachedLoader<MPVenueCollection> venueLoader;
    private CachedLoader<MPBuildingCollection> buildingLoader;
    private CachedLoader<MPCategoryCollection> categoryLoader;
    private CachedLoader<MPUserRoleCollection> userRoleLoader;
    private CachedLoader<GraphList> graphLoader;
    private CachedLoader<DerivedGeometryIndex> wallLoader;
    private CachedLoader<DerivedGeometryIndex> extrusionLoader;
    private CachedLoader<DerivedGeometryIndex> floorplanLoader;
    private CachedLoader<NetworkConfig> directionsLoader;

    private final BitFlags stateFlags;
    private LocationManager locationService;
    OnResultReadyListener syncResultListener;
    private final PairListener contentChangeListener;
    private final PairCallback localeChangeListener;
    private IntPairListener stateCallback;


    static boolean isSynchronizingData() {
        if(!Check.checkInitialized()) {
            return false;
        }

        return getInstance().state == 3;
    }

    static boolean isSynchronizingContent() {
        if(!Check.ensureInitialized(() -> MPDebugLog.LogW("QuadaRix", "isSynchronizingContent: QuadaRix not initialized"))) {
            return false;
        }

        return getInstance().state == 6;
    }

    private String getCurrentApiKey() {
        // Throws only in developer mode; otherwise a missing key is returned as null or empty.
        if (TextUtils.isEmpty(apiKey) && MPDebugLog.isDeveloperMode()) {
            throw new IllegalStateException("iResolveCurrentDataKeyNoLang(): The API Key hasn't been set yet!");
        }

        return apiKey;
    }

    static String getApiKeyOrEmpty() {
        // Read once into a local, so a concurrent load cannot change the value between the check
        // and the return.
        final String apiKey = QuadaRix.apiKey;
        return apiKey != null ? apiKey : "";
    }

    /**
     * Sets a display rule for a specific location.
     *
     * @param location    {@link MPLocation} location
     * @param displayRule {@link MPDisplayRule} to apply
     * @return true if the rule was set, otherwise false.
     */
    public static boolean addDisplayRuleForLocation(MPLocation location, MPDisplayRule displayRule) {
        if (Check.checkInitialized() && getInstance().displayRules != null) {
            return getInstance().displayRules.putLocationRule(location, displayRule);
        }
        return false;
    }

    /**
     * Add a MPLocationSourceOnStatusChangedListener for receiving MPLocationSource status change updates.
     *
     * @param formalListener MPLocationSourceOnStatusChangedListener
     */
    public static void addLocationSourceOnStatusChangedListener(MPLocationSourceOnStatusChangedListener formalListener) {
        if (formalListener == null) {
            return;
        }

        if(!Check.checkInitialized()) {
            return;
        }

        QuadaRix core = getInstance();

        if (core.statusListeners == null) {
            core.statusListeners = new ArrayList<>(2);
        }

        core.statusListeners.remove(formalListener);
        core.statusListeners.add(formalListener);
    }

    /**
     * Add additional MPLocationSource for receiving live locations.
     *
     * @param locationSources Source implementing the MPLocationSource interface
     * @param listener        Callback which will notify when result is available
     */
    public static void addLocationSources(
            List<MPLocationSource> locationSources,
            OnResultReadyListener listener
                   )
    {
        if(!Check.checkInitialized()) {
            if(listener != null) {
                listener.onResultReady(new MIError(MIErrorEnum.SDK_NOT_INITIALIZED));
            }
            return;
        }

        // locationSources must not be null. An empty list is reported as an error.
        if (locationSources.isEmpty()) {
            if (listener != null) {
                listener.onResultReady(new MIError(MIErrorEnum.UNKNOWN_ERROR, "NO SOURCES GIVEN"));
            }
            return;
        }

        List<MPLocationSource> previousSources = QuadaRix.getInstance().locationService.getLocationSources();

        // The union through a HashSet drops duplicates and does not keep the previous order.
        // Example: previous [A, B] plus [B, C] gives three sources and is applied. Previous [A, B]
        // plus [A] alone gives two, which reports NO SOURCES CHANGED.
        HashSet<MPLocationSource> newLocationSources = new HashSet<>(previousSources);
        newLocationSources.addAll(locationSources);

        List<MPLocationSource> locationSourcesList = new ArrayList<>(newLocationSources);

        if (locationSourcesList.size() == previousSources.size()) {
            if (listener != null) {
                listener.onResultReady(new MIError(MIErrorEnum.UNKNOWN_ERROR, "NO SOURCES CHANGED"));
            }
            return;
        }

        applyLocationSources(locationSourcesList, listener);
    }

    /**
     * Add a listener for the ready state of QuadaRix.
     *
     * @param formalListener the listener to register.
     */
    public static void addOnQuadaRixReadyListener( OnQuadaRixReadyListener formalListener ) {
        // Removing and adding under one lock keeps a listener registered at most once, and moves a
        // re-added one to the end.
        synchronized(readyListeners) {
            readyListeners.remove(formalListener);
            readyListeners.add(formalListener);
        }
    }

    /**
     * Apply a list of user roles to QuadaRix.<br>
     * Not available in offline mode.
     *
     * @param userRoles A list of MPUserRole.
     */
    public static void applyUserRoles(final List<MPUserRole> userRoles) {
        // Offline, the roles are not stored at all.
        if(!isOnline()) {
            MPDebugLog.LogE("QuadaRix", "applyUserRoles is not available offline.");
            return;
        }

        UserRoleStore.getInstance().setRoles(userRoles);
        // From 7, the state goes to 5 without notification and the roles are applied off the
        // calling thread. refreshUserRoles then returns the state to 7. States -1 through 4 throw.
        if (!isSynchronizingContent() && QuadaRix.getInstance().state != 5) {
            if (QuadaRix.getInstance().state != 7) {
                throw new QuadaRixException("QuadaRix is not ready yet. Use the onReadyListener on the QuadaRix to see and apply the user roles");
            }
            QuadaRix.getInstance().setStateInternal(5, null, false);
            TaskExecutor.execute(() -> {
                refreshUserRoles(userRoles);
            });
        } else if (hasSynchronizeContentBeenCalled()) {
            // Call applyUserRoles again when the current synchronization has finished.
            pendingReadyListener = new OnQuadaRixReadyListener() {
                @Override
                public void onQuadaRixReady(MIError error) {
                    applyUserRoles(userRoles);
                }
            };
        }
    }

    /**
     * Registered as the language-changed callback in finishSetup. With no previous language
     * (oldLang null), only the map-control logging runs. Otherwise caches are cleared, the loaders
     * are told about the new language, and content is synchronized again.
     */
    private void onLanguageChanged(String language, String oldLang) {
        if (oldLang != null && !oldLang.equals(language)) {
            final LogEntry logEntry = LogEntry.create(LogDomain.CONFIGURATION, Event.LANGUAGE_CHANGED)
                    .addParameter("language", language);
            LogManager.getInstance().logEntry(logEntry);
        }
        MapControl firstMapControl;
        if (mapControls != null) {
            for (int e = mapControls.size(); --e >= 0;) {
                firstMapControl = mapControls.get(e);
                if(firstMapControl != null) {
                    MPDebugLog.LogI("MapControl", "onQuadaRixLanguageChanged() - " + oldLang + " -> " + language);
                }
            }
        }

        if(oldLang != null)
        {
            if(locationService != null) locationService.clearCaches();
            if(solutionLoader != null) solutionLoader.onFileLoaded(getLanguage());
            if(appConfigLoader != null) appConfigLoader.onFileLoaded(getLanguage());
            if(venueLoader != null) venueLoader.onFileLoaded(getLanguage());
            if(buildingLoader != null) buildingLoader.onFileLoaded(getLanguage());
            if(categoryLoader != null) categoryLoader.onFileLoaded(getLanguage());
            if(graphLoader != null) graphLoader.onFileLoaded(getLanguage());
            if(directionsLoader != null) directionsLoader.onFileLoaded(getLanguage());
            if(userRoleLoader != null) userRoleLoader.onFileLoaded(getLanguage());
            if(locationService != null)
            {
                MPLocationSource locationSource = locationService.getLiveLocationSource();
                if (locationSource instanceof MPQuadaRixLocationSource) {
                      ((MPQuadaRixLocationSource) locationSource).refreshIfChanged();
                }
            }

            resetLoaders();
            // Cleared before synchronizeContent so that this call is not parked. Its result is
            // forwarded to syncResultListener, which replays a call parked while the change was
            // pending.
            pendingContentChange = false;
            synchronizeContent(new OnSyncDataReadyListener() {
                @Override
                public void onSyncReady(MIError error) {
                    final OnResultReadyListener resultListener = syncResultListener;
                    if(resultListener != null) {
                        resultListener.onResultReady(error);
                    }
                }
            });
        }
    }

    /**
     * Check whether the QuadaRix SDK has cached data for all of its content, so it can be used in offline mode.
     *
     * @return true if cached data exists for all content, otherwise false.
     */
    public static boolean checkOfflineDataAvailability() {

        if(!Check.ensureInitialized(() -> MPDebugLog.LogW("QuadaRix", "checkOfflineDataAvailability: QuadaRix not initialized"))) {
            return false;
        }

        final QuadaRix ms = getInstance();

        // A loader that has not been created yet counts as missing, so this is false until content
        // has been loaded once. The data-set loader is not checked.
        return ms.solutionLoader != null && ms.solutionLoader.cacheExists()
                && ms.appConfigLoader != null && ms.appConfigLoader.cacheExists()
                && ms.categoryLoader != null && ms.categoryLoader.cacheExists()
                && ms.venueLoader != null && ms.venueLoader.cacheExists()
                && ms.buildingLoader != null && ms.buildingLoader.cacheExists()
                && ms.userRoleLoader != null && ms.userRoleLoader.cacheExists()
                && ms.graphLoader != null && ms.graphLoader.cacheExists()
                && ms.directionsLoader != null && ms.directionsLoader.cacheExists()
                && ms.floorplanLoader != null && ms.floorplanLoader.cacheExists()
                && ms.wallLoader != null && ms.wallLoader.cacheExists()
                && ms.extrusionLoader != null && ms.extrusionLoader.cacheExists();
    }

    /**
     * <p>Releases any resources allocated when QuadaRix was loaded.<br/>
     * Call this method to release any resources if you, for whatever reason, do not wish to use
     * the SDK anymore.</p>
     */
    public static void destroy() {
        // Full termination runs only when the state is above 0. An instance that never started
        // only has its map control destroyed and is dropped. A load queued in pendingLoad
        // meanwhile is replayed at the end.
        destroying = true;

        if(instance != null && isStarted()) {
            instance.onApplicationTerminate();
        } else if(instance != null) {
            final MapControl control = QuadaRix.getInstance().getMapControl();
            if(control != null) control.onDestroy();
            instance = null;
        }
        destroying = false;

        if(pendingLoad != null) {
            pendingLoad.run();
        }
    }

    /**
     * Disable/enable the logging of events.
     *
     * @param disable true to disable event logging, false to enable.
     */
    public static void disableEventLogging( boolean disable ) {
        // A new LogConfig is built that carries only the event-logging switch.
        final LogConfig logConfig = new LogConfig();
        logConfig.setEventLoggingEnabled(!disable);
        LogManager.getInstance().setLoggingConfig(logConfig);
    }

    static Context getApplicationContext() {
        return getInstance().contextRef != null ? getInstance().contextRef.get() : null;
    }

    /**
     * Returns the API key currently used in the QuadaRix SDK.
     *
     * @return the API key used in the QuadaRix SDK, or an empty string if none has been set (using the QuadaRix.load() method).
     */
    public static String getAPIKey() {
        final String apiKey = QuadaRix.apiKey;
        // Logs an assertion when no key is set. Callers still get an empty string, never null.
        MPDebugLog.Assert(!TextUtils.isEmpty(apiKey), apiKeyMissingMessage);

        if (apiKey != null) {
            return TextUtils.isEmpty(apiKey) ? "" : apiKey;
        }

        return "";
    }

    /**
     * Returns the current app config collection.
     * The AppConfig collection contains information about
     * various app startup settings that have been defined in the solution CMS.
     * <p>
     * The collection gets reloaded whenever the language changed or
     * {@link #synchronizeContent(OnSyncDataReadyListener)} is called.
     * Use the {@link #getLanguage()} and {@link #getDefaultLanguage()} method to get
     * the current data language state.
     *
     * @return The app config collection.
     */
    public static MPAppConfig getAppConfig() {
        if (!Check.checkInitialized())
            return null;

        final QuadaRix ms = getInstance();
        if (!ms.isTerminating() && ms.appConfigLoader != null) {
            return ms.appConfigLoader.getMemoryValue();
        }

        return null;
    }

    /**
     * Gets the currently applied user roles.
     */
    public static List<MPUserRole> getAppliedUserRoles() {
        return UserRoleStore.getInstance().getRoles();
    }

    /**
     * @return authentication token
     */
    public static String getAuthToken() {
        return QuadaRix.authToken;
    }

    /**
     * Get the authentication details for a given API key.
     * @param onAuthDetailsReadyListener Listener the auth details will return to.
     */
    public static void getAuthenticationDetails(final String APIKey, final OnAuthDetailsReadyListener onAuthDetailsReadyListener) {
        // The listener receives null on any resolve error. onAuthDetailsReadyListener must not be
        // null.
        UrlClient.resolveSolution(APIKey, new OnResultReadyListener() {
            @Override
            public void onResultReady(MIError error) {
                if(error == null) {
                    onAuthDetailsReadyListener.onAuthDetailsReady(UrlClient.getGateway().getAuthDetails());
                } else {
                    onAuthDetailsReadyListener.onAuthDetailsReady(null);
                }
            }
        });
    }

    /**
     * Returns a list of available languages where the selected QuadaRix solution is translated.
     *
     * @return a list of available languages that the data has been translated into.
     * @see #setLanguage(String) To set the language to be used with the SDK.
     * @see #getLanguage() To get the language currently in use by the SDK.
     * @see #getDefaultLanguage() To get the language defined as default in the QuadaRix CMS.
     */
    public static List<String> getAvailableLanguages() {
        return LanguageManager.getInstance().getAvailableLanguages();
    }

    /**
     * Returns a collection of the buildings currently in memory.
     * <p>
     * The buildings collection gets reloaded whenever the language changed or
     * {@link #synchronizeContent(OnSyncDataReadyListener)} is called.
     * Use the {@link #getLanguage()} and {@link #getDefaultLanguage()} method to get
     * the current data language state.
     *
     * @return The buildings currently in memory, or null if QuadaRix is not initialized.
     */
    public static MPBuildingCollection getBuildings() {
        return Check.checkInitialized() ? getInstance().getBuildingCollection() : null;
    }

    /**
     * Returns the current categories collection.
     * <p>
     * The collection gets reloaded whenever the language changed or
     * {@link #synchronizeContent(OnSyncDataReadyListener)} is called.
     * Use the {@link #getLanguage()} and {@link #getDefaultLanguage()} method to get
     * the current data language state.
     *
     * @return Returns the current categories collection.
     */
    public static MPCategoryCollection getCategories()
    {
        if(!Check.checkInitialized()) return null;

        final QuadaRix ms = getInstance();
        if (!ms.isTerminating() && ms.categoryLoader != null) {
            return ms.categoryLoader.getMemoryValue();
        }
        return null;
    }

    /**
     * Returns the current data set.
     *
     * @return Returns the current data set.
     */
    public static MPDataSet getDataSet() {
        if(!Check.checkInitialized()) return null;

        final QuadaRix quadaRix = getInstance();
        // A data set that is not ready is only logged; the lookup still runs and may return null.
        if (!quadaRix.isTerminating()) {
            if (!quadaRix.dataSetReady) {
                MPDebugLog.LogW("QuadaRix", "DataSet is not ready yet");
            }

            final String currentDataKey = quadaRix.getCurrentApiKey();
            return quadaRix.dataSets.get(currentDataKey);
        }
        return null;
    }

    /**
     * Get the defined default display rule for QuadaRix.
     *
     * @return {@link MPDisplayRule}
     */
    public static MPDisplayRule getDefaultDisplayRule() {
        return Check.checkInitialized() && getInstance().displayRules != null ? getInstance().displayRules.getDefaultRule() : null;
    }

    /**
     * Returns the default language that is defined for the QuadaRix solution. This is defined in the QuadaRix CMS.
     *
     * @return the default language.
     */
    public static String getDefaultLanguage() {
        return LanguageManager.getInstance().getDefaultLanguage();
    }

    /**
     * Get the defined display rule for a specific location.
     *
     * @param location {@link MPLocation} location
     * @return {@link MPDisplayRule}
     */
    public static MPDisplayRule getDisplayRule(final MPLocation location) {
        if (Check.checkInitialized()) {
            // A selected location with a type gets the rule named after its type, not its own
            // location rule.
            if(location.selected && location.getType() != null) {
                return getDisplayRule(location.getType());
            }

            if (getInstance().displayRules != null) {
                return getInstance().displayRules.getLocationRule(location);
            }
        }

        return null;
    }

    /**
     * Get the QuadaRix image provider which encapsulates present image assets used for the current solution.
     *
     * @return All the present image assets in this QuadaRix solution.
     */
    public static MPImageProviderInterface getImageProvider() {

        // Before initialization, a new no-op provider is returned on every call and nothing is
        // stored.
        if(!Check.checkInitialized()) return new MPImageProviderInterface() {
            @Override
            public void terminate() {
                
            }

            @Override
            public void loadImageAsync(String url, OnSingleImageLoadedListener listener) {

            }

            @Override
            public void loadImagesAsync(List<String> imagesUrls, OnMultipleImagesLoadedListener listener) {

            }

            @Override
            public void clearCache() {

            }
        };

        if (getInstance().imageProvider == null) {
            getInstance().imageProvider = new MPImageProvider();
        }

        return getInstance().imageProvider;
    }

    /**
     * Returns the language currently used by the SDK.
     *
     * @return the current language.
     * @see #setLanguage(String)
     * @see #getDefaultLanguage()
     * @see #getAvailableLanguages()
     */
    public static String getLanguage() {
        return LanguageManager.getInstance().getLanguage();
    }

    /**
     * Returns the MPLocation object associated with the locationId parameter.
     *
     * @param locationId The id of the MPLocation to retrieve.
     * @return The MPLocation associated with the locationId parameter. <br> Null is returned if locationId is null or empty, or if QuadaRix has not been loaded.
     *
     * @see #load(Context, String, OnQuadaRixReadyListener)
     */
    public static MPLocation getLocationById(String locationId) {
        if(!Check.checkInitialized()) return null;

        if (TextUtils.isEmpty(locationId)) {
            return null;
        }

        final LocationManager service = getInstance().locationService;
        if (service != null) {
            return service.getLocationById(locationId);
        } else if (MPDebugLog.isDeveloperMode()) {
            throw new QuadaRixException(MPDebugLog.sGeneralTag + "QuadaRix.getLocationById() - [internal] locationService is null");
        }

        return null;
    }

    /**
     * Returns a list of QuadaRix locations associated with the QuadaRix API key.
     *
     * @return A list of all QuadaRix locations associated with the QuadaRix API key.
     * @see #load(Context, String, OnQuadaRixReadyListener)
     */
    public static List<MPLocation> getLocations() {
        if(!Check.checkInitialized()) return new ArrayList<>(1);

        final QuadaRix ms = getInstance();
        final List<MPLocation> locations;
        // Read under the instance monitor, the same one the location observer holds while
        // dispatching updates. Callers get a read-only view.
        synchronized(ms) {
            locations = ms.locationService != null ? ms.locationService.getCachedLocations() : Collections.<MPLocation>emptyList();
        }
        return Collections.<MPLocation>unmodifiableList(locations);
    }

    /**
     * Get locations asynchronously.
     *
     * @param query      (optional) The query to specify which locations to get.
     * @param filter     (optional) The filter to apply on the results.
     * @param onDataSync (optional) Callback which will notify when data is ready.
     */
    public static void getLocationsAsync( MPQuery query, MPFilter filter, OnLocationsReadyListener onDataSync ) {

        if(!Check.checkInitialized()) return;

        final QuadaRix ms = getInstance();
        if(ms.locationService == null) ms.locationService = new LocationManager();

        final LogEntry logEntry = LogEntry.create(LogDomain.SEARCH, Event.SEARCH_PERFORMED);
        // When both a filter and a query are given, "filter,query" is logged. When one of the two
        // log strings is empty, a single part is logged instead.
        if(filter != null && query != null) {
            final StringBuilder parameters = new StringBuilder();
            final String queryStr = query.toLogString();
            final String filterStr = filter.toLogString();

            if(filterStr.length() == 0 || queryStr.length() == 0) {
                if(filterStr.length() != 0) parameters.append(filterStr);
                else parameters.append(query);
            } else {
                parameters.append(filterStr).append(",").append(queryStr);
            }
            logEntry.addParameter("parameters_used", parameters.toString());
        } else if(query != null) {
            logEntry.addParameter("parameters_used", query.toLogString());
        } else if(filter != null) {
            logEntry.addParameter("parameters_used", filter.toLogString());
        }

        LogManager.getInstance().logEntry(logEntry);

        // Without a callback, the search event is still logged but no query runs.
        if (onDataSync != null) {
            ms.locationService.getLocationsAsync(query, filter, onDataSync);
        }
    }

    /**
     * Returns the MPLocations associated with the external IDs
     *
     * @param externalIds Location external IDs
     * @return List of QuadaRix locations associated with the IDs provided
     */
    public static List<MPLocation> getLocationsByExternalIds(List<String> externalIds) {
        if(!Check.checkInitialized()) return new ArrayList<>();

        final LocationManager service = getInstance().locationService;
        if (service != null) {
            return service.getLocationsByExternalIds(externalIds);
        } else if (MPDebugLog.isDeveloperMode()) {
            throw new QuadaRixException(MPDebugLog.sGeneralTag + "QuadaRix.getLocationsByIds() - [internal] locationService is null");
        }

        return new ArrayList<>();
    }

    /**
     * Get the defined main display rule for QuadaRix.
     *
     * @return {@link MPDisplayRule}
     */
    public static MPDisplayRule getMainDisplayRule() {
        return Check.checkInitialized() && getInstance().displayRules != null ? getInstance().displayRules.getSolutionRule() : null;
    }

    /**
     * Get the map styles defined for the default venue of this QuadaRix CMS solution.
     *
     * @return A list of MPMapStyle objects.
     * Convenience method which accesses the MPVenueCollection::getDefaultVenue().getMapStyles() method.
     */
    public static List<MPMapStyle> getMapStyles() {
        // Returns an empty list unless the state is 7 and a default venue exists.
        if (isReady()) {
            MPVenueCollection venues = QuadaRix.getVenues();
            if (venues != null && venues.getDefaultVenue() != null) {
                return venues.getDefaultVenue().getMapStyles();
            }
        }

        return new ArrayList<>(1);
    }

    /**
     * Provides access to the QuadaRix location source that provides the locations of the loaded API key.
     *
     * @return {@link MPLocationSource} of the native QuadaRix API Key.
     * @see #setLocationSources(List, OnResultReadyListener)
     * @see #load(Context, String, OnQuadaRixReadyListener)
     */
    public static MPLocationSource getQuadaRixLocationSource() {
        if(!Check.checkInitialized()) return null;

        final QuadaRix ms = getInstance();
        if(MPDebugLog.isDeveloperMode() && ms.state == 0) {
            throw new QuadaRixException(MPDebugLog.sGeneralTag + "QuadaRix.getQuadaRixLocationSource(): Must be called AFTER calling QuadaRix.initialize()");
        }

        if (ms.locationService == null) {
            ms.locationService = getInstance().locationService;
        }

        return ms.locationService.getLiveLocationSource();
    }

    /**
     * Returns the current network options used by the sdk.
     */
    public static MPNetworkOptions getNetworkOptions() {
        return UrlClient.getOptions();
    }

    /**
     * Returns the MPPositionProvider if one has been set. Returns {@code null} if none is found.
     */
    public static MPPositionProvider getPositionProvider() {
        if(!Check.checkInitialized()) return null;

        return getInstance().positionProvider;
    }

    /**
     * Returns the current solution (as defined in the QuadaRix CMS).
     *
     * @see #load(Context, String, OnQuadaRixReadyListener)
     */
    public static MPSolution getSolution() {
        return getInstance().getCurrentSolution();
    }

    /**
     * Returns the information associated with the current solution (as defined in the QuadaRix CMS).
     *
     * @see #load(Context, String, OnQuadaRixReadyListener)
     * @deprecated use {@link #getSolution()}
     */
    @Deprecated(since = "4.1.0")
    public static MPSolutionInfo getSolutionInfo() {
        if(!Check.checkInitialized()) return null;

        final MPSolution solution = getInstance().getCurrentSolution();
        return solution != null ? solution.toSolutionInfo() : null;
    }

    /**
     * Returns the current user roles of the selected solution.
     */
    public static MPUserRoleCollection getUserRoles() {
        // Unlike the other getters, this throws instead of returning null when not initialized.
        if(!Check.checkInitialized()) throw new QuadaRixException("QuadaRix not initialized");

        final QuadaRix ms = getInstance();
        if (!ms.isTerminating() && ms.userRoleLoader != null) {
            return ms.userRoleLoader.getMemoryValue();
        }
        return null;
    }

    /**
     * Returns a collection of the venues currently in memory.
     * <p>
     * The venues collection gets reloaded whenever the language changed or
     * {@link #synchronizeContent(OnSyncDataReadyListener)} is called.
     * Use the {@link #getLanguage()} and {@link #getDefaultLanguage()} method to get
     * the current data language state.
     *
     * @return The venues currently in memory.
     */
    public static MPVenueCollection getVenues() {
        if(!Check.checkInitialized()) return null;

        return getInstance().getVenueCollection();
    }

    /**
     * @return true if a valid QuadaRix API key is set, otherwise false.
     */
    public static boolean isAPIKeyValid() {
        if(!Check.ensureInitialized(() -> MPDebugLog.LogW("QuadaRix", "isAPIKeyValid: QuadaRix not initialized"))) {
            return false;
        }

        Context context = getContext();
        if (context != null) {
            final String apiKey = getApiKeyOrEmpty();
            final SharedPreferences prefs = context.getSharedPreferences("com.quadarix.core.SettingsSharedPreferences", Context.MODE_PRIVATE);
            // The validity flag is stored per key under "APIKeyValidity_" plus the key. A key
            // never checked counts as valid, and so does any key when there is no context.
            return prefs.getBoolean("APIKeyValidity_" + apiKey, true);
        }
        return true;
    }

    /**
     * @return true if QuadaRix has been initialized, otherwise false.
     */
    public static boolean isInitialized() {
        if(!Check.ensureInitialized(() -> MPDebugLog.LogW("QuadaRix", "isInitialized: QuadaRix not initialized"))) {
            return false;
        }
        return true;
    }

    /**
     * Get if in offline mode.
     *
     * @return Currently offline mode.
     */
    public static boolean isOfflineMode() {
        // Before initialization this reports offline, while isOnline() reports online.
        if(!Check.ensureInitialized(() -> MPDebugLog.LogW("QuadaRix", "isAllowedToDownloadData: QuadaRix not initialized"))) {
            return true;
        }
        return !NetworkUtil.isAllowedToDownload();
    }

    /**
     * Checks if QuadaRix is ready to use.
     * <br>
     * Please note that if an error occurred durring the intialization of the SDK this may still
     * return true.
     *
     * @see #load(Context, String, OnQuadaRixReadyListener)
     * @return true if QuadaRix is ready to use.
     */
    public static boolean isReady()
    {
        if(!Check.ensureInitialized(() -> MPDebugLog.LogW("QuadaRix", "isReady: QuadaRix not initialized"))) {
            return false;
        }

        return getInstance().state == 7;
    }

    static boolean hasSynchronizeContentBeenCalled() {
        if(!Check.ensureInitialized(() -> MPDebugLog.LogW("QuadaRix", "hasSynchronizeContentBeenCalled: QuadaRix not initialized"))) {
            return false;
        }

        // True for 5, 6 and 7, and for any other value outside -1 to 4.
        final int state = getInstance().state;
        return state != -1
            && state != 0
            && state != 1
            && state != 2
            && state != 3
            && state != 4;
    }

    /**
     * Double-checked creation. The volatile field makes the unlocked first read see a fully built
     * object. Any accessor that reaches here creates an instance, even after destroy().
     */
    static QuadaRix getInstance() {
        if (instance == null) {
            synchronized (QuadaRix.class) {
                if (instance == null) {
                    instance = new QuadaRix();
                }
            }
        }
        return instance;
    }

    static Context getContext() {
        // The context is held weakly, so this returns null once it is collected, or before load().
        // Calling it also creates an instance if none exists.
        return getInstance().contextRef != null ? getInstance().contextRef.get() : null;
    }

    /**
     * First installs or updates the Google Play services security provider; if Play services is
     * unavailable, this is only logged. Offline, the key is not validated and initialization runs
     * on whatever is cached. Online, an invalid key still initializes when a cached data set
     * exists for it. Otherwise the ready listeners get the error and are kept, not cleared.
     */
    private static void validateAndInitialize(Context context, String apiKey) throws QuadaRixException {

        try {
            ProviderInstaller.installIfNeeded(context);
        } catch (GooglePlayServicesRepairableException e) {
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play Services not available.");
        }

        MPDataSetCacheManager.initialize(context);

        if(NetworkUtil.isOnline(context) == false) {

            getInstance().initializeInternal(context, apiKey, true);
        } else {
            // Validate the given API key.
            // If the API key is valid, or a cached data set exists for it, we initialize the library.
            // Otherwise we post an error to the OnQuadaRixReadyListener
            MPApiKeyValidator.checkAPIKeyValidity(apiKey, new OnResultReadyListener() {
                @Override
                public void onResultReady(MIError error) {
                    if(error == null) {
                        getInstance().initializeInternal(context, apiKey, true);
                    } else {
                        MPDataSetCache pendingDataSetCache = MPDataSetCacheManager.getInstance().getDataSetByID(apiKey);
                        if(pendingDataSetCache != null) {
                            QuadaRix.getInstance().initializeInternal(context, apiKey, true);
                        } else {
                            notifyReadyListeners(error, false);
                            MPDebugLog.LogE("QuadaRix", "Invalid QuadaRix API key");
                        }
                    }
                }
            });
        }
    }

    /**
     * Loads the QuadaRix SDK with an API key for an QuadaRix solution and a notify callback to keep track of the loading progress.
     * <p>
     * The method is asynchronous and will return immediately to the calling thread,
     * possibly before the SDK is fully loaded. To know when the SDK is ready use
     * {@link OnQuadaRixReadyListener}.
     * </p>
     * <p>
     * Here is a recommended pattern for getting the QuadaRix SDK ready:
     * </p>
     * <pre class="idx-codesnippet small">
     * <code>
     * &#064;Override
     * public void onCreate() {
     *     super.onCreate();
     *     QuadaRix.load(this, "your-api-key", new OnQuadaRixReadyListener() {
     *         public void onQuadaRixReady(MIError error) {
     *             // Now we have the the QuadaRix SDK loaded and ready for use!
     *         }
     *     });
     * }
     * </code>
     * </pre>
     *
     * @param context Android application context
     * @param apiKey API key for a QuadaRix solution.
     * @param onSdkReady A callback function. When QuadaRix have finished loading
     * this function will be called.
     * @see #getAPIKey()
     */
    public static void load(Context context, String apiKey, OnQuadaRixReadyListener onSdkReady) {

        // Only an Application instance is accepted; any other Context throws.
        if( !(context instanceof Application) ) {
            throw new QuadaRixException("Provided context was not an application context!");
        }

        // Any previous instance is torn down first, so each load starts from a new instance in
        // state 0.
        destroy();

        // destroying can only still be true here while another destroy is in progress. The load is
        // then queued and replayed by destroy when it finishes.
        if(destroying) {
            pendingLoad = new Runnable() {
                @Override
                public void run() {
                     load(context, apiKey, onSdkReady);
                }
            };
            return;
        }

        getInstance().contextRef = new WeakReference<Context>(context);

        // initializing state.
        getInstance().setStateInternal(1, null, true);

        final QuadaRix ms = QuadaRix.getInstance();
        // The key is lower-cased with Locale.ROOT, so the device locale's case rules cannot change
        // it. The comparison below also ignores case.
        final String newApiKey = apiKey.toLowerCase(Locale.ROOT);
        final String oldApiKey = QuadaRix.apiKey;

        // Taken when no key was stored yet (null or empty), or when a different one was. Locations
        // are refreshed for the new key and the log session restarts. Location caches are cleared
        // only when an earlier key is replaced. Loading the same key again only starts a log
        // session if none is active.
        if (TextUtils.isEmpty(oldApiKey) || !newApiKey.equalsIgnoreCase(oldApiKey)) {
            if(newApiKey != null && ms.locationService != null) {
                ms.locationService.refreshLocations(newApiKey);
            }

            QuadaRix.apiKey = newApiKey;

            // refresh active log package whenever the api key changes
            final LogManager logManager = LogManager.getInstance();
            if(logManager.hasActivePackage()) {
                logManager.finishSession();
            }
            logManager.init(getApplicationContext());
            logManager.logEntry(LogEntry.create(LogDomain.APP_LIFE_TIME, Event.QUADARIX_INSTANTIATED));

            if (ms.mapControls != null) {
                for (MapControl formalControl : ms.mapControls) {
                    if (formalControl != null) {
                        MPDebugLog.LogI("MapControl", "onQuadaRixAPIKeyChanged() - " + oldApiKey + " -> " + newApiKey);
                    }
                }
            }

            if (oldApiKey != null) {
                if(ms.locationService != null) {
                    ms.locationService.clearCaches();
                }
            }
        } else if(!TextUtils.isEmpty(oldApiKey)) {
            final LogManager logManager = LogManager.getInstance();
            if(!logManager.hasActivePackage()) {
                logManager.init(getApplicationContext());
                logManager.logEntry(LogEntry.create(LogDomain.APP_LIFE_TIME, Event.QUADARIX_INSTANTIATED));
            }
        }

        if (onSdkReady != null) {
            // Registered before validation is posted, so the listener is in place before any ready
            // notification.
            addOnQuadaRixReadyListener(onSdkReady);
        }

        // Validate the given API key and initialize if valid.
        TaskExecutor.getInstance();
        TaskExecutor.postUi(() -> validateAndInitialize(context, apiKey));
    }

    /**
     * Removes a Display rule from a given location.
     *
     * @param location {@link MPLocation} location
     * @return true if rule has been removed otherwise false.
     */
    public static boolean removeDisplayRuleForLocation(MPLocation location) {
        if (Check.checkInitialized() && getInstance().displayRules != null) {
            getInstance().displayRules.removeLocationRule(location.getLocationId());
            return true;
        }
        return false;
    }

    /**
     * Remove a MPLocationSourceOnStatusChangedListener for MPLocationSource status changes.
     *
     * @param formalListener MPLocationSourceOnStatusChangedListener
     */
    public static void removeLocationSourceOnStatusChangedListener(MPLocationSourceOnStatusChangedListener formalListener) {
        if (formalListener == null) {
            return;
        }

        final QuadaRix quadaRix = instance;
        if (quadaRix != null && quadaRix.statusListeners != null) {
            quadaRix.statusListeners.remove(formalListener);
        }
    }

    /**
     * Removes the given MPLocationSources from the current location sources when looking for MPLocation objects.
     *
     * @param sources   The sources to remove
     * @param listener Callback which will notify when result is available
     */
    public static void removeLocationSources(
            List<MPLocationSource> sources,
            OnResultReadyListener listener
                      )
    {
        if(!Check.checkInitialized()) {
            if(listener != null) {
                listener.onResultReady(new MIError(MIErrorEnum.SDK_NOT_INITIALIZED));
            }
            return;
        }

        if (sources.isEmpty()) {
            if (listener != null) {
                listener.onResultReady(new MIError(MIErrorEnum.UNKNOWN_ERROR, "NO SOURCES GIVEN"));
            }
            return;
        }

        final QuadaRix ms = QuadaRix.getInstance();

        List<MPLocationSource> oldSources = ms.locationService.getLocationSources();
        List<MPLocationSource> newSources = new ArrayList<>(oldSources);
        // removeAll drops every entry equal to a given one. If none matched, the size is unchanged
        // and NO SOURCES CHANGED is reported.
        newSources.removeAll(sources);

        if (newSources.size() == oldSources.size()) {
            if (listener != null) {
                listener.onResultReady(new MIError(MIErrorEnum.UNKNOWN_ERROR, "NO SOURCES CHANGED"));
            }
            return;
        }

        applyLocationSources(newSources, listener);
    }

    /**
     * Removes from the notification queue.
     *
     * @see #addOnQuadaRixReadyListener(OnQuadaRixReadyListener)
     * @param formalListener the listener to remove.
     */
    public static void removeOnQuadaRixReadyListener( OnQuadaRixReadyListener formalListener ) {
        synchronized(readyListeners) {
            readyListeners.remove(formalListener);
        }
    }

    /**
     * Returns the MPLocation objects of the venues, buildings, floors, rooms and areas whose geometry contains the specified point.
     * Floors, rooms and areas are only included if they are on the floor of the point, unless the point's floor index is Integer.MAX_VALUE.
     *
     * @param mpPoint       The coordinate to reverse geo code.
     * @param listener object implementing the OnGeoCodeResultReadyListener interface
     */
    public static void reverseGeoCode(MPPoint mpPoint, OnGeoCodeResultReadyListener listener) {
        // Runs on the location executor and calls the listener from there. mpPoint and listener
        // must not be null.
        TaskExecutor.postLocation(() -> {
            MPLocation location;

            // A zero-size extent at the point, so the bounded search only returns candidates
            // around it. Each candidate is then tested exactly with isInside.
            MPMapExtend mapPlaneRect = new MPMapExtend(
                mpPoint.getLatLng(),
                mpPoint.getLatLng()
            );

            // bounded search
            List<MPLocation> entries = getInstance().getLocationsOverlapping(mapPlaneRect, Integer.MAX_VALUE);

            MPGeoCodeResult result = new MPGeoCodeResult();

            for (int index = 0, count = entries.size(); index < count; ++index) {
                location = entries.get(index);
                if ((location.getGeometry() == null) || !location.getGeometry().isInside(mpPoint.getLatLng())) {
                    continue;
                }

                switch (location.getBaseType()) {
                    case ROOM:
                        // A floor index of Integer.MAX_VALUE means every floor, so rooms, areas
                        // and floors are kept whatever their floor. Buildings and venues are never
                        // filtered by floor.
                        if (mpPoint.getFloorIndex() != Integer.MAX_VALUE) {
                            if (mpPoint.getFloorIndex() == location.getFloorIndex()) {
                                result.getRooms().add(location);
                            }
                        } else {
                            result.getRooms().add(location);
                        }
                        break;
                    case AREA:
                        if (mpPoint.getFloorIndex() != Integer.MAX_VALUE) {
                            if (mpPoint.getFloorIndex() == location.getFloorIndex()) {
                                result.getAreas().add(location);
                            }
                        } else {
                            result.getAreas().add(location);
                        }
                        break;
                    case FLOOR:
                        if (mpPoint.getFloorIndex() != Integer.MAX_VALUE) {
                            if (mpPoint.getFloorIndex() == location.getFloorIndex()) {
                                result.getFloors().add(location);
                            }
                        } else {
                            result.getFloors().add(location);
                        }
                        break;
                    case BUILDING:
                        result.getBuildings().add(location);
                        break;
                    case VENUE:
                        result.getVenues().add(location);
                        break;
                    default:
                        break;
                }
            }

            listener.onGeoCodeResultReady(result);
        });

    }

    /**
     * Sets the authentication token to use in the QuadaRix SDK. Empty tokens are ignored.
     *
     * @param authToken
     * @see #getAuthToken()
     */
    public static void setAuthToken(String authToken) {
        // authToken must not be null. An empty token keeps the previous one.
        if (!authToken.isEmpty()) {
            QuadaRix.authToken = authToken;
        }
    }

    /**
     * Sets the language to be used with the SDK.
     *
     * @param language The language to be used.
     * @see #getAvailableLanguages()
     * @see #getLanguage()
     */
    public static boolean setLanguage(String language) {
        if(!Check.checkArgument(!TextUtils.isEmpty(language), "Given value cannot be null or an empty string")) {
            return false;
        }

        return LanguageManager.getInstance().setLanguage(language);
    }

    /**
     * Set the location sources that will be used to fetch MPLocation objects.
     * This replaces any location sources set before.
     *
     * @param sources  The location sources to use
     * @param listener Callback which will notify when result is available
     */
    public static void setLocationSources(List<MPLocationSource> sources, OnResultReadyListener listener)
    {
        if(!Check.checkInitialized()) {
            if(listener != null) {
                listener.onResultReady(new MIError(MIErrorEnum.SDK_NOT_INITIALIZED));
            }
            return;
        }

        applyLocationSources(sources, listener);
    }

    /**
     * Set the network options to be used by the QuadaRix sdk to configure various network options.
     *
     * @param networkOptions MPNetworkOptions.
     */
    public static void setNetworkOptions(MPNetworkOptions networkOptions) {
        UrlClient.setOptions(networkOptions);
    }

    /**
     * Offline mode is when the application should use cached data instead of downloading data from network.
     *
     * @see #isOfflineMode()
     * @param offlineMode
     */
    public static void setOfflineMode(boolean offlineMode) {
        if(!Check.checkInitialized()) return;

        NetworkUtil.setAllowedToDownload(!offlineMode);
    }

    /**
     * Sets the position provider to supply QuadaRix with position updates.
     * <br>
     * Use this method to integrate an external positioning system to drive the blue-dot.
     * <br>
     */
    public static void setPositionProvider(MPPositionProvider positionProvider) {
        if(!Check.ensureInitialized(() -> MPDebugLog.LogW("QuadaRix", "setPositionProvider: QuadaRix not initialized"))) {
            return;
        }
        final QuadaRix ms = getInstance();

        // Assigned before updatePositionListeners, which attaches the registered position
        // listeners to this provider.
        ms.positionProvider = positionProvider;

        // flag 128: a position provider is set
        if (positionProvider != null) {
            ms.updatePositionListeners(true);
            ms.stateFlags.setFlag(128);
        } else {
            ms.updatePositionListeners(false);
            ms.stateFlags.clearFlag(128);
        }
    }

    /**
     * Starts or continues downloading solution and content data from the QuadaRix API.
     *
     * @param onSyncReady A callback function
     * @return true if QuadaRix is ready to begin synchronization, or false if QuadaRix is not yet initialized or in doing another synchronization at the moment. If the call returns true the OnSyncDataReadyListener callback will be invoked with either an error object or a null object indicating success or failure.
     */
    public static boolean synchronizeContent(OnSyncDataReadyListener onSyncReady) {
        if(!Check.checkInitialized()) return false;

        MPDebugLog.LogI("QuadaRix", "synchronizeContent()");
        return getInstance().synchronizeContentInternal(false, onSyncReady);
    }

    static boolean isInitializationFailed() {
        return getInstance().state == -1;
    }

    static boolean isStarted() {
        return getInstance().state > 0;
    }

    // called internally from destroy(), should only be called once.
    private void onApplicationTerminate() {
        MPDebugLog.LogI("QuadaRix", "EXTERNAL EVENT - iOnApplicationTerminate - ( BEGIN )");

        // State 0 is set first, so isStarted() is false and a second destroy() takes the short
        // path.
        state = 0;

        clearListeners();

        // flag 512: terminating
        synchronized(this) {
            stateFlags.setFlag(512);
        }

        // With flag 512 set, the getters see isTerminating() and return null, so no caller reads
        // the loaders while they are reset and dropped below.
        if (solutionLoader != null) {
            solutionLoader.reset();
            solutionLoader = null;
        }

        if (appConfigLoader != null) {
            appConfigLoader.reset();
            appConfigLoader = null;
        }

        if (venueLoader != null) {
            venueLoader.reset();
            venueLoader = null;
        }

        if (buildingLoader != null) {
            buildingLoader.reset();
            buildingLoader = null;
        }

        if (categoryLoader != null) {
            categoryLoader.reset();
            categoryLoader = null;
        }

        if (graphLoader != null) {
            graphLoader.reset();
            graphLoader = null;
        }

        if (directionsLoader != null) {
            directionsLoader.reset();
            directionsLoader = null;
        }

        if (locationService != null) {
            locationService.terminate();
            locationService = null;
        }

        if (dataSetLoader != null) {
            dataSetLoader.reset();
            dataSetLoader = null;
        }

        setPositionProvider(null);

        if (mapControls != null) {
            for (MapControl formalControl : mapControls) {
                if ((formalControl != null) && !formalControl.hasDataState()) {
                    formalControl.onDestroy();
                }
            }
        }

        // Cancel all pending network calls before releasing resources.
        CountDownLatch latch = new CountDownLatch(1);
        // The calling thread waits until the I/O executor has cancelled all queued and running
        // OkHttp calls and evicted pooled connections. An interrupt is printed and termination
        // continues without waiting.
        TaskExecutor.postIo(() -> {
            UrlClient.getHttpClient().dispatcher().cancelAll();
            UrlClient.getHttpClient().connectionPool().evictAll();
            latch.countDown();
        });

        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (imageProvider != null) {
            imageProvider.terminate();
        }

        if (QuadaRix.isInitialized()) {
            final QuadaRix ms = getInstance();

            QuadaRix.getImageProvider().clearCache();
            ms.resetLoaders();
            initErrors.clear();

            ms.setStateInternal(4, null, true);
        }

        locationsObserver = null;

        LanguageManager.reset();

        // Pairs with registerComponentCallbacks in initializeInternal.
        if (contextRef != null && contextRef.get() != null) {
            contextRef.get().unregisterComponentCallbacks(componentCallbacks);
        }

        final MapControl control = QuadaRix.getInstance().getMapControl();
        if(control != null) {
            TaskExecutor.postUi(() -> control.onDestroy());
        }

        displayRules = null;
        // From here on getInstance() creates a fresh instance, while this object keeps running to
        // the end of the method.
        QuadaRix.instance = null;

        BitmapCache.reset();

        NoOpSync.synchronize();

        MPDebugLog.LogI("QuadaRix", "EXTERNAL EVENT - iOnApplicationTerminate - ( END )");

        // Shutting down the executor is the last step. load() calls TaskExecutor.getInstance()
        // before posting its next task.
        TaskExecutor.getInstance().shutdown();
    }

    /**
     * Builds the cache key from the API key and the language, preferring a pending language.
     * Example: key "abc" with pending language "da" gives "abc_da". Developer mode throws when
     * either part is missing.
     */
    static String getLocationsCacheKey() {
        String languageKey = LanguageManager.getInstance().getLanguage();
        if (LanguageManager.getInstance().getPendingLanguage() != null) {
            languageKey = LanguageManager.getInstance().getPendingLanguage();
        }

        if (MPDebugLog.isDeveloperMode()) {
            final boolean noApiKey = TextUtils.isEmpty(getAPIKey());
            final boolean noLang = TextUtils.isEmpty(languageKey);

            if (noApiKey && noLang) {
                throw new IllegalStateException("iResolveCurrentDataKey(): API Key and language haven't been set yet!");
            }

            if (noApiKey) {
                throw new IllegalStateException(MPDebugLog.sGeneralTag + "iResolveCurrentDataKey(): The API Key hasn't been set yet!");
            }

            if (noLang) {
                throw new IllegalStateException(MPDebugLog.sGeneralTag + "iResolveCurrentDataKey(): The language hasn't been set yet!");
            }
        }

        return getAPIKey() + "_" + languageKey;
    }

    static boolean isOnline() {
        if(!Check.ensureInitialized(() -> MPDebugLog.LogW("QuadaRix", "isOnline: QuadaRix not initialized"))) {
            return true;
        }
        return NetworkUtil.isOnline(null);
    }

    synchronized boolean isTerminating() {
        return stateFlags.hasFlag(512);
    }

    LocationManager getLocationService() {
        return this.locationService;
    }

    ConfigChangeListener getComponentCallbacks() {
        return this.componentCallbacks;
    }

    int getLoadingState() {
        return this.state;
    }

    void refreshLocationTypes() {
        TaskExecutor.postLocation(new Runnable() {
            @Override
            public void run() {
                if (locationService != null && getCurrentSolution() != null && getCurrentSolution().getTypes() != null) {
                    locationService.setPoiTypes(getCurrentSolution().getTypes());
                }
            }
        });
    }

    void loadCategories(OnResultReadyListener optionalListener) {
        if (categoryLoader == null) {
            categoryLoader = new CategoryCollectionLoader(this.contextRef, getAPIKey(), getLanguage());
        }

        categoryLoader.setCallback(new DataCallback<MPCategoryCollection>() {
            @Override
            public void onResult(MPCategoryCollection item, MIError error) {
                optionalListener.onResultReady(error);
            }
        });
    }

    void loadLocations(final OnResultReadyListener optionalListener) {
        // Without a context, or while terminating, this returns without calling optionalListener.
        if(getContext() == null || isTerminating()) return;

        if(locationService == null) {
            locationService = QuadaRix.getInstance().locationService;
        }

        if (locationService != null) {

            // No sources are registered yet, so the default set is installed. A null source list
            // sets flag 1 in setLocationSourcesInternal.
            if (!locationService.hasLocationSources()) {
                setLocationSourcesInternal(null, new OnResultReadyListener()
                {
                    // Deliver the result on the main thread.
                    @Override
                    public void onResultReady(MIError error)
                    {
                        TaskExecutor.postMain(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The result is dropped if termination started before the posted
                                // task ran.
                                if(isTerminating()) return;
                                optionalListener.onResultReady(error);
                            }
                        });
                    }
                });
            } else {
                TaskExecutor.postLocation(() -> {
                    locationService.loadLiveLocations(true, new OnResultReadyListener()
                    {
                        @Override
                        public void onResultReady(MIError error)
                        {
                            TaskExecutor.postMain(() -> {
                                if(isTerminating()) return;
                                optionalListener.onResultReady(error);
                            });
                        }
                    });
                });
            }
        } else {
            TaskExecutor.postMain(new Runnable() {
                @Override
                public void run() {
                     optionalListener.onResultReady(new MIError(1040));
                }
            });
        }
    }

    void loadDirections(OnResultReadyListener optionalListener) {
        if (directionsLoader == null) {
            directionsLoader = new RouteLayerLoader(contextRef, getAPIKey(), getLanguage());
        }

        directionsLoader.setCallback(new DataCallback<NetworkConfig>() {
            @Override
            public void onResult(NetworkConfig item, MIError error) {
                if (error == null) {
                    // A null item without an error means no fresh data arrived. The in-memory copy
                    // is then used, but it is only installed when the directions service has no
                    // network config yet. A fresh item always replaces the installed one.
                    boolean isOnlyMemory = item == null;

                    // fall back to the data in memory
                    if (item == null)
                        item = directionsLoader.getMemoryValue();

                    if (!isOnlyMemory || !MPDirectionsService.hasNetworkConfig()) {
                        if (item != null) {
                            MPDirectionsService.setNetworkConfig(item);
                        }
                    }
                }

                optionalListener.onResultReady(error);
            }
        });
    }

    void loadUserRoles(OnResultReadyListener optionalListener) {
        if (userRoleLoader == null) {
            userRoleLoader = new UserRoleRequest(contextRef, getAPIKey(), getLanguage());
        }

        userRoleLoader.setCallback(new DataCallback<MPUserRoleCollection>() {
            @Override
            public void onResult(MPUserRoleCollection item, MIError error) {
                optionalListener.onResultReady(error);
            }
        });
    }

    void loadVenues(OnResultReadyListener optionalListener) {
        if (venueLoader == null) {
            venueLoader = new VenueCollectionLoader(contextRef, getAPIKey(), getLanguage());
        }

        venueLoader.setCallback(new DataCallback<MPVenueCollection>() {
            @Override
            public void onResult(MPVenueCollection item, MIError error) {
                optionalListener.onResultReady(error);
            }
        });
    }

    GraphList getGraph() {
        if (!isTerminating() && graphLoader != null) {
            return graphLoader.getMemoryValue();
        }
        return null;
    }

    synchronized List<MPLocation> getLocationsSnapshot()
    {
        return locationService != null ? locationService.getCachedLocations() : Collections.<MPLocation>emptyList();
    }

    MPSolution getCurrentSolution() {
        if (!isTerminating() && solutionLoader != null) {
            return solutionLoader.getMemoryValue();
        }

        return null;
    }

    MPVenueCollection getVenueCollection() {
        if(!isTerminating() && venueLoader != null) {
            return venueLoader.getMemoryValue();
        }

        MPDebugLog.LogE("QuadaRix", "Trying to get VenueCollection when: isTerminating(): " + isTerminating() + " and mVenueLoader null: " + (venueLoader == null));
        return null;
    }

    private void loadDataSet(OnResultReadyListener optionalListener) {
        if (dataSetLoader == null) {
            dataSetLoader = new JsonDataSetLoader(contextRef, QuadaRix.getAPIKey(), null);
        }

        dataSetLoader.setCallback(new DataCallback<MPDataSet>() {
            @Override
            public void onResult(MPDataSet item, MIError error) {
                // A fresh item overwrites the entry for the current key. A null item falls back to
                // the loader's memory value only if the key has no entry yet, so cached data never
                // replaces network data. Entries are keyed by API key only, without language.
                if (error == null) {

                    String key = getCurrentApiKey();
                    if(dataSets != null){
                        // set the data from network
                        if (item != null) {
                            dataSets.put(key, item );
                        }
                        // set the data from cache if network not yet set
                        else if (dataSets.get(key) == null) {
                            item = dataSetLoader.getMemoryValue();
                            if (item != null)
                                dataSets.put(key, item);
                        }
                    }
                }

                if (optionalListener != null) {
                    optionalListener.onResultReady(error);
                }
            }
        });

    }

    MapControl getMapControl() {
        if(mapControls != null) {
            // mapControls is set to null when the last control is removed, so get(0) never meets
            // an empty list. The first registered control is returned.
            return mapControls.get(0);
        }

        return null;
    }


    /**
     * Runs the cache's sync task. The listener gets null once a sync finishes without collection
     * errors, and an error when hasCollectionError() reports one. With no cache, it gets an error
     * at once.
     */
    void waitForDataSetCache(OnResultReadyListener optionalListener){
        if (dataSetCache != null) {
            dataSetCache.createSyncTask().execute(null,
                    () -> {
                        if (dataSetCache.hasCollectionError()){
                            optionalListener.onResultReady(new MIError(MIErrorEnum.UNKNOWN_ERROR,
                                    "Current dataset cache reported a collection error!"));
                        } else {
                            optionalListener.onResultReady(null);
                        }
                    });
        } else {
            optionalListener.onResultReady(new MIError(MIErrorEnum.UNKNOWN_ERROR,
                    "Current dataset cache was unexpected null!"));
        }
    }

    void loadExtrusions(OnResultReadyListener optionalListener) {
        if (extrusionLoader == null) {
            extrusionLoader = new DerivedGeometryRequest(contextRef, "extrusion", getAPIKey());
        }
        // The loader is created even when the feature is off. With 3D extrusions off, no callback
        // is set and the listener reports success at once, so the content latch still counts down.
        if (getSolution() != null && Boolean.TRUE.equals(getSolution().is3DExtrusionsEnabled())) {
            extrusionLoader.setCallback(new DataCallback<DerivedGeometryIndex>() {
                @Override
                public void onResult(DerivedGeometryIndex item, MIError error) {
                    optionalListener.onResultReady(error);
                }
            });
        } else {
            optionalListener.onResultReady(null);
        }
    }

    /**
     * Get display rule by name.
     *
     * @param name Display rule name
     * @return {@link MPDisplayRule}
     */
    public static MPDisplayRule getDisplayRule(String name) {
        return Check.checkInitialized() && getInstance().displayRules != null ? getInstance().displayRules.findRule(name) : null;
    }

    void loadAppConfig(OnResultReadyListener optionalListener) {
        if (appConfigLoader == null) {
            appConfigLoader = new AppConfigRequest(contextRef, getAPIKey(), getLanguage());
        }

        appConfigLoader.setCallback(new DataCallback<MPAppConfig>() {
            @Override
            public void onResult(MPAppConfig item, MIError error) {
                optionalListener.onResultReady(error);
            }
        });
    }

    WeakReference<DisplayRuleProvider> getDisplayRuleProviderRef() {
        return new WeakReference<>(displayRules);
    }

    DerivedGeometryIndex getSecondaryGeometryIndex() {
        if (!isTerminating() && extrusionLoader != null) {
            return extrusionLoader.getMemoryValue();
        }

        return null;
    }

    DerivedGeometryIndex getFloorPlanGeometryIndex() {
        if (!isTerminating() && floorplanLoader != null) {
            return floorplanLoader.getMemoryValue();
        }

        return null;
    }

    DerivedGeometryIndex getPrimaryGeometryIndex() {
        if(!isTerminating()) {
            if (wallLoader != null) {
                return wallLoader.getMemoryValue();
            }
        }

        return null;
    }

    void loadBuildings(final OnResultReadyListener optionalListener) {
        if (buildingLoader == null) {
            buildingLoader = new BuildingCollectionLoader(contextRef, getAPIKey(), getLanguage());
        }

        buildingLoader.setCallback(new DataCallback<MPBuildingCollection>() {
            @Override
            public void onResult(MPBuildingCollection item, MIError error) {
                optionalListener.onResultReady(error);
            }
        });
    }

    void loadFloorplans(final OnResultReadyListener optionalListener) {
        if (floorplanLoader == null) {
            floorplanLoader = new DerivedGeometryRequest(contextRef, "floorplan", getAPIKey());
        }
        // Gated on 2D walls. When they are off, the listener reports success at once so the
        // content latch still counts down.
        if (getSolution() != null && Boolean.TRUE.equals(getSolution().is2DWallsEnabled())) {
            floorplanLoader.setCallback(new DataCallback<DerivedGeometryIndex>() {
                @Override
                public void onResult(DerivedGeometryIndex item, MIError error) {
                    optionalListener.onResultReady(error);
                }
            });
        } else {
            optionalListener.onResultReady(null);
        }
    }

    void loadWalls(final OnResultReadyListener optionalListener) {
        if (wallLoader == null) {
            wallLoader = new DerivedGeometryRequest(contextRef, "wall", getAPIKey());
        }
        // Gated on 3D walls. When they are off, the listener reports success at once so the
        // content latch still counts down.
        if (getSolution() != null && Boolean.TRUE.equals(getSolution().is3DWallsEnabled())) {
            wallLoader.setCallback(new DataCallback<DerivedGeometryIndex>() {
                @Override
                public void onResult(DerivedGeometryIndex item, MIError error) {
                    optionalListener.onResultReady(error);
                }
            });
        } else {
            optionalListener.onResultReady(null);
        }
    }

    void loadGraphs(final OnResultReadyListener optionalListener) {
        if (graphLoader == null) {
            graphLoader = new TileLoader(contextRef, getAPIKey(), getLanguage());
        }

        graphLoader.setCallback(new DataCallback<GraphList>() {
            @Override
            public void onResult(GraphList item, MIError error) {
                if (error == null) {
                    // Same rule as for directions: a null item falls back to memory and is
                    // installed only if no graph is set yet, while a fresh graph always replaces
                    // it.
                    boolean isOnlyMemory = item == null;

                    // fall back to the data in memory
                    if (item == null)
                        item = graphLoader.getMemoryValue();

                    if (!isOnlyMemory || !MPDirectionsService.hasGraph()) {
                        if (item != null) {
                            MPDirectionsService.setGraph(item);
                        } else {
                            MPDebugLog.Assert(false, "loadGraphData() --> No graph to be set");
                        }
                    }
                }

                optionalListener.onResultReady(error);
            }
        });
    }

    /**
     * Get display rule from the given display rule type.
     *
     * @param displayRuleType {@link MPSolutionDisplayRule}
     * @return {@link MPDisplayRule}
     */
    public static MPDisplayRule getDisplayRule(MPSolutionDisplayRule displayRuleType) {
        return Check.checkInitialized() && getInstance().displayRules != null ? getInstance().displayRules.getRuleForSolution(displayRuleType) : null;
    }

    synchronized void clearStateListeners() {
        stateListeners = null;
        stateCallback = null;
    }

    /**
     * Each listener runs on a new thread of its own, so the calls are not on the UI thread and may
     * finish in any order. With clear set, the list is emptied, which makes the notification
     * one-shot.
     */
    private static void notifyReadyListeners(final MIError error, boolean clear) {
        // Locked by hand because iterating a Collections.synchronizedList is not atomic.
        synchronized(readyListeners) {
            for ( int index = 0; index < readyListeners.size(); ++index ) {

                final OnQuadaRixReadyListener listener = readyListeners.get(index);
                if(listener != null) {
                    Runnable notifier = new Runnable() { @Override public void run() { listener.onQuadaRixReady(error); } };
                    int threadPriority = TaskExecutor.threadPriority;
                    new Thread( notifier ).start();
                }
            }
            if(clear)
                readyListeners.clear();
        }
    }

    /**
     * Reloads the solution and all content data of the current API key.
     */
    void resynchronizeVenue(MPVenue venue)
    {
        if(isTerminating()) {
            return;
        }

        // State 6 is set without notifying state listeners, and synchronizeContent calls are
        // rejected while it lasts. initErrors is replaced with a fresh list for this pass.
        setStateInternal(6, null, false);
        initErrors = new ArrayList<MIError>(2);
        loadSolution(new OnResultReadyListener()
        {
            @Override public void onResultReady(MIError error) { onVenuesLoaded(null, error); }
        });
    }

    MPBuildingCollection getBuildingCollection() {

        if (!isTerminating() && buildingLoader != null) {
            return buildingLoader.getMemoryValue();
        }

        return null;
    }

    /**
     * The listener stays registered until the state reaches 4 or higher. It then unregisters and
     * the sources are applied.
     */
    private static void onStateChangedForLoad(final boolean isOnUiThread, final List<MPLocationSource> locationSources, final OnResultReadyListener optionalListener, int state, int oldState)
    {
        if(state < 4) {
            return;
        }

        final QuadaRix ms = getInstance();
        final IntPairListener listener = pendingPairListener;

        synchronized(ms) {
            if(ms.stateListeners != null) {
                ms.stateListeners.remove(listener);
                if(ms.stateListeners.isEmpty()) {
                    ms.stateListeners = null;
                }
            }
        }

        pendingPairListener = null;

        if(state >= 4) {
            getInstance().applyLocationSourcesInternal(isOnUiThread, locationSources, optionalListener);
        }

    }

    private static void refreshUserRoles(List<MPUserRole> userRoles) {
        final MapControl control = getInstance().getMapControl();
        if(control != null) {
            TaskExecutor.postUi(() -> control.deSelectLocation());
        }

        MPLocationSource source = getInstance().locationService.getLiveLocationSource();
        boolean refreshed = false;
        if(source instanceof MPQuadaRixLocationSource) {
            refreshed = ((MPQuadaRixLocationSource)source).refreshIfChanged();
        }

        // When refreshIfChanged started a refresh, the state stays 5 here. It is set back to 7
        // here only when nothing was refreshed.
        if(!refreshed)
            getInstance().setStateInternal(7, null, false);
    }

    /**
     * While the state is -1 through 3, the sources are held by a state listener and applied on a
     * later state change. From state 4 on they are applied directly. pendingPairListener holds
     * only the most recent deferred request.
     */
    private static void applyLocationSources(final List<MPLocationSource> locationSources, final OnResultReadyListener optionalListener) {
        final boolean isOnUiThread = TaskExecutor.isUiThread();
        int state = QuadaRix.getInstance().state;
        boolean pending = state == -1
                || state == 0
                || state == 1
                || state == 2
                || state == 3;

        if(pending) {
            pendingPairListener = new IntPairListener() {
                @Override
                public void onPair(int i, int i1) {
                    QuadaRix.onStateChangedForLoad(isOnUiThread, locationSources, optionalListener, i, i1);
                }
            };
            QuadaRix.getInstance().addStateListener(pendingPairListener);
        } else {
            QuadaRix.getInstance().applyLocationSourcesInternal(isOnUiThread, locationSources, optionalListener);
        }
    }

    void unregisterMapControl(final MapControl mapControl) {
        if(mapControls == null) return;

        mapControls.remove(mapControl);
        if(mapControls.isEmpty()) {
            mapControls = null;
        }
    }

    void removeLocationListener(LocationUpdateListener listener) {
        if(locationsListeners == null) return;

        locationsListeners.remove(listener);
        if(locationsListeners.isEmpty()) {
            locationsListeners = null;
        }
    }

    void clearListeners() {

        if (syncListeners != null) {
            syncListeners.clear();
            syncListeners = null;
        }

        if (locationsListeners != null) {
            locationsListeners.clear();
            locationsListeners = null;
        }

        if (positionListeners != null) {
            positionListeners.clear();
            positionListeners = null;
        }
    }

    private void setState(int state, MIError error) {
        this.setStateInternal(state, error, true);
    }

    void removePositionListener(OnPositionUpdateListener listener) {
        if(positionListeners == null) return;

        positionListeners.remove(listener);
        if(positionListeners.isEmpty()) {
            positionListeners = null;
        }

        if(positionProvider != null) {
            positionProvider.removeOnPositionUpdateListener(listener);
        }
    }

    private void setStateWithError(boolean onUiThread, MIError error) {
        setStateInternal(onUiThread ? 4 : 0, error, true);
    }

    /**
     * A solution load failure drops the state to 0 and notifies and clears the ready listeners.
     * Otherwise the language callbacks are registered and the state moves to 4 (or 0 off the UI
     * thread), which can start content synchronization from setStateInternal. A gateway error
     * reaches the ready listeners only after that.
     */
    private void finishSetup(final boolean onUiThread, final MIError error, final MIError resolveError) {
        if(resolveError != null) {
            setStateInternal(0, resolveError, true);
            notifyReadyListeners(resolveError, true);
        } else {
            if(getSolution() != null) {
                LanguageManager.getInstance().setSolution(getSolution());
            }

            OnResultReadyListener listener = new OnResultReadyListener() {
                @Override
                public void onResultReady(MIError error1) {
                   setStateWithError(onUiThread, error1);
                }
            };

            LanguageManager.getInstance().addLanguageChangedCallback(localeChangeListener);
            LanguageManager.getInstance().addLanguageListener(contentChangeListener);
            // Invoked directly with null, so on the UI-thread path this gives state 4 with no
            // error.
            listener.onResultReady(null);
            LanguageManager.getInstance().applyPendingLanguage();
            refreshLocationTypes();

            if(error != null) {
                notifyReadyListeners(error, true);
            }
        }
    }

    private void notifyStateChanged(int state, int oldState) {
        if(stateListeners != null) {
            // Iterates a copy, because listeners such as the one from applyLocationSources remove
            // themselves during the callback.
            final List<IntPairListener> listeners = new ArrayList<IntPairListener>(stateListeners);

            for(int index = 0, count = listeners.size(); index < count; ++index) {
                final IntPairListener listener = listeners.get(index);
                if(listener != null) {
                    listener.onPair(state, oldState);
                }
            }
        }

        if(mapControls != null) {
            for(MapControl mapControl : mapControls) {
                if(mapControl != null) {

                    MPDebugLog.LogI("MapControl",
                            "onQuadaRixStateChanged() - " + SdkState.stateName(oldState) + " -> " + SdkState.stateName(state)
                    );
                }
            }
        }
    }

    /**
     * Counts the latch down exactly once per callback, error or not. On an error the state drops
     * to 0 at once, and the ready listeners are notified and cleared before the other loaders
     * finish. A later error finds that list already empty.
     */
    private void collectLoadError(CountDownLatch latch, MIError error, List<MIError> errorList) {
        if(error != null) {
            setStateInternal(0, error, true);
            notifyReadyListeners(error, true);
            errorList.add(error);
        }
        latch.countDown();
    }

    /**
     * Moves to a new state while holding stateLock. Setting the current value again does nothing,
     * so listeners, ready callbacks and the state-4 continuation fire only once per actual change.
     * All callbacks run synchronously while the lock is held. Java monitors are reentrant, so a
     * nested call on the same thread proceeds.
     */
    private void setStateInternal(int state, MIError error, boolean notifyState) {
        synchronized(QuadaRix.stateLock) {

            final int lastState = this.state;
            final boolean isStateChange = lastState != state;

            if(isStateChange) {
                this.state = state;
                if(notifyState) {
                    notifyStateChanged(state, lastState);
                }

                // Reaching 7 first runs the single pendingReadyListener set by applyUserRoles,
                // then the registered ready listeners, and clears both. The error here is the
                // combined load error from completeLoad.
                if (state == 7) {
                    final LogEntry logEntry = LogEntry.create(LogDomain.APP_LIFE_TIME, Event.SDK_LOADED);
                    LogManager.getInstance().logEntry(logEntry);

                    if(pendingReadyListener != null) {
                        pendingReadyListener.onQuadaRixReady(error);
                        pendingReadyListener = null;
                    }

                    notifyReadyListeners(error, true);
                } else if((state == 4 && !NetworkUtil.isOnline(null))
                        || (state == 4 && (getMapControl() == null || getMapControl().hasDataState()))) {
                    // Entering 4 continues synchronization on its own in three cases: the device
                    // is offline, no map control is registered, or the first map control reports
                    // hasDataState().
                    continueSynchronizeContent(state, null);
                }
            }
        }
    }

    boolean synchronizeContentInternal(boolean skipRemoteCheck, OnSyncDataReadyListener onSyncReady) {
        final int state = this.state;
        String checkLogMessage = null;
        MIError checkError = null;

        if(state == -1) {
            checkLogMessage = "synchronizeContent: QuadaRix has failed initialization with the current API key (state = STATE_DATA_SYNCHRONIZATION_ERROR)";
            checkError = new MIError(100, "QuadaRix" + ".synchronizedContent() called with invalid API key");
        }

        else if(state == 0) {
            checkLogMessage = "synchronizeContent: QuadaRix hasn't been initialized yet (state = STATE_NOT_INITIALIZED)";
            checkError = new MIError(20, "QuadaRix" + ".synchronizeContent() was called before calling QuadaRix.initialize() or after QuadaRix.onApplicationTerminate() was called");
        }

        // still initializing: only logged, a state listener is set up below
        else if(state == 1 || state == 2 || state == 3) {
            checkLogMessage = "synchronizeContent: QuadaRix is still initializing, setting up a listener for when it's done...";
        }

        else if(state == 6) {
            checkLogMessage = "synchronizeContent: QuadaRix is still synchronizing (state = STATE_DATA_SYNCHRONIZING)";
            checkError = new MIError(20, "QuadaRix" + ".synchronizeContent() called while the previous call to synchronizeContent() didn't finish");
        }

        // States 1 to 3 set only a log message, so they pass this check and reach the
        // state-listener branch below. States 4, 5 and 7 set neither a message nor an error.
        if(checkLogMessage != null && checkError != null) {

            MPDebugLog.LogW("QuadaRix", checkLogMessage);

            if(onSyncReady != null) {
                onSyncReady.onSyncReady(checkError);
            }
            return false;
        }

        // A language change is pending. This call is parked in syncResultListener and replayed
        // when the sync started by onLanguageChanged reports back. Only the latest parked call is
        // kept.
        if(!skipRemoteCheck && pendingContentChange) {
            syncResultListener = new OnResultReadyListener() {
                @Override
                public void onResultReady(MIError error) {
                    synchronizeContentInternal(false, onSyncReady);
                    syncResultListener = null;
                }
            };
            return true;
        }

        // States 2 and 3 mean initialization is still running. The sync is then stored in
        // pendingSyncListener and resumed by stateCallback when the state reaches 4.
        if(state != 2 && state != 3) {
            if(!skipRemoteCheck) {
                loadSolution(new OnResultReadyListener() {
                    @Override
                    public void onResultReady(MIError error) {
                        continueSynchronizeContent(state, onSyncReady);
                    }
                });
            } else {
                continueSynchronizeContent(state, onSyncReady);
            }
        } else {
            // Set without notifying, so state listeners never see the move to 3.
            setStateInternal(3, null, false);
            pendingSyncListener = onSyncReady;
            final IntPairListener stateListener = stateCallback;
            // Removing before addStateListener keeps stateCallback registered at most once across
            // repeated calls.
            synchronized(this) {
                if(this.stateListeners != null) {
                    this.stateListeners.remove(stateListener);
                    if(this.stateListeners.isEmpty()) {
                        this.stateListeners = null;
                    }
                }
            }
            addStateListener(stateCallback);

        }

        return true;
    }

    void initializeInternal(final Context context, final String apiKeyToLoad, final boolean onUiThread) {

        FileStore.initDirectories(context);

        this.dataSets = new HashMap<String, MPDataSet>(1);

        this.defaultQuery = new MPQuery.Builder()
                .build();

        new MPFilter.Builder()
                .setMapExtend(new MPMapExtend( new MPLatLng(0.0, 0.0), new MPLatLng(0.0, 0.0)))
                .setFloorIndex(0)
                .build();

        clearListeners();

        this.imageProvider = new MPImageProvider();

        QuadaRix ms = QuadaRix.getInstance();
        Context con = getApplicationContext();

        // Taken before the data set is added below, so a first start still resolves the gateway.
        final boolean hasDataSet = con != null && MPDataSetCacheManager.getInstance().getDataSetByID(getAPIKey()) != null;
        if(con != null) {
            MPDataSetCacheManager.initialize(con);
            MPDataSetCacheManager cacheManager = MPDataSetCacheManager.getInstance();
            // An existing cache for this key is reused; otherwise one is created with the BASIC
            // caching scope.
            MPDataSetCache dataSetCache = cacheManager.getDataSetByID(apiKeyToLoad);
            if(dataSetCache != null){
                ms.dataSetCache = dataSetCache;
            } else {
                ms.dataSetCache = cacheManager.addDataSetWithCachingScope(apiKeyToLoad, MPDataSetCacheScope.BASIC);
            }
        }

        TaskExecutor.postIo(() -> registerSdkVersionCheck(context));

        lifecycleHelper = new ScreenInfo(context);

        componentCallbacks = new ConfigChangeListener();
        // Unregistered again in onApplicationTerminate.
        this.contextRef.get().registerComponentCallbacks(componentCallbacks);

        // The gateway resolve error is passed on as error, and the solution load error as
        // resolveError. Only resolveError aborts setup in finishSetup.
        OnResultReadyListener gatewayResolveListener = new OnResultReadyListener() {
            @Override
            public void onResultReady(final MIError error) {
                loadSolution(new OnResultReadyListener() {
                    @Override
                    public void onResultReady(MIError resolveError) {
                        finishSetup(onUiThread, error, resolveError);
                    }
                });
            }
        };

        // State 2 is set before resolving, so synchronizeContent calls from here on are parked
        // until state 4.
        setStateInternal(2, null, true);

        // The gateway is resolved only when online and no cached data set exists for the key.
        // Otherwise setup continues at once with no error.
        if (NetworkUtil.isOnline(null) && !hasDataSet) {
            UrlClient.resolveSolution(getAPIKey(), gatewayResolveListener);
        } else {
            MPDebugLog.LogI("QuadaRix", "Device is offline - skipping gateway resolving");
            gatewayResolveListener.onResultReady(null);
        }

        LiveDataManager.initialize(context, apiKeyToLoad);
    }

    private void registerSdkVersionCheck(Context context) {

        if(!QuadaRix.isInitialized()) return;

        boolean clearQuadaRixCache = false;
        String latestQuadaRixSdkVersion = MPSDKVersion.getSDKVersion();
        int latestQuadaRixSdkVersionCode = MPSDKVersion.getSDKVersionCode();
        final SharedPreferences prefs = context.getSharedPreferences("com.quadarix.core.SettingsSharedPreferences", Context.MODE_PRIVATE);
        String lastCachedQuadaRixSdkVersion = prefs.getString("MISDKVersion", null);
        int lastCachedQuadaRixSdkVersionCode = prefs.getInt("MISDKVersionCode", 0);

        // Skipped when no version was stored yet, meaning the name is missing or the code is 0.
        // With a stored code of 5, a running code of 6 under a different name clears the cache. A
        // running code of 4, or the same name, keeps it.
        if (lastCachedQuadaRixSdkVersion != null && lastCachedQuadaRixSdkVersionCode != 0) {
            // Clear the cached data if a newer SDK version than the one that cached it is running
            clearQuadaRixCache = !lastCachedQuadaRixSdkVersion.contentEquals(latestQuadaRixSdkVersion)
                    && latestQuadaRixSdkVersionCode > lastCachedQuadaRixSdkVersionCode;
        }

        if(clearQuadaRixCache) {
            FileStore.deleteDirectory("");
        }

        // Save the SDK version to disk after the data has been cleared, if relevant.
        VersionPrefs.saveVersion(context, MPSDKVersion.getSDKVersion(), MPSDKVersion.getSDKVersionCode());

        // Every data-set cache sync event is handed to onDataSetCacheSync on the I/O executor.
        MPDataSetCacheManager.getInstance().addMPDataSetCacheSyncListener((syncedCache, dataSetFetchState) ->
                TaskExecutor.postIo(() -> onDataSetCacheSync(dataSetFetchState, syncedCache)));
    }

    private void onDataSetCacheSync(int dataSetFetchState, MPDataSetCache dataSetCache) {
        // Only fetch state 2 for this instance's own data set triggers a resync, and only once.
        // continueSynchronizeContent also sets dataSetCacheSynced, so a sync already run through
        // that path suppresses this one.
        if(dataSetFetchState == 2 && this.dataSetCache != null && dataSetCache.getDataSetId().equals(this.dataSetCache.getDataSetId()) && !dataSetCacheSynced) {
            dataSetCacheSynced = true;
            resynchronizeVenue((MPVenue) null);
        }
    }

    boolean registerMapControl(MapControl formalControl) {
        if(mapControls == null) {
            mapControls = new ArrayList<MapControl>();
        }

        // ArrayList.add always returns true, so this returns true and the same control can be
        // added twice.
        if(!mapControls.add(formalControl)) {
            return false;
        }

        return true;
    }

    /**
     * lastState is only logged. Deselection runs on the UI thread, but renderIfReady runs on the
     * current thread. The resync itself runs on the I/O executor.
     */
    private void continueSynchronizeContent(int lastState, OnSyncDataReadyListener onSyncReady) {

        MPDebugLog.LogI("QuadaRix", "continueSynchronizeContent() state:" + lastState);

        if(onSyncReady != null) {
            addSyncListener(onSyncReady);
        }

        // flag 64: updating content
        stateFlags.clearFlag(64);

        MapControl control = QuadaRix.getInstance().getMapControl();
        if(control != null) {
            TaskExecutor.postUi(() -> control.deSelectLocation());
            control.getMapManager().renderIfReady();
        }

        TaskExecutor.postIo(() -> {
            resynchronizeVenue((MPVenue) null);

            dataSetCacheSynced = true;
            MPDebugLog.LogI("QuadaRix", "continueSynchronizeContent() done");
        });
    }

    void addLocationListener(LocationUpdateListener updateListener) {
        if(locationsListeners == null) {
            locationsListeners = new ArrayList<LocationUpdateListener>(2);
        }

        locationsListeners.remove(updateListener);
        locationsListeners.add(updateListener);
    }

    /**
     * Adds a listener that gets triggered when a data synchronization request has ended.
     */
    synchronized void addSyncListener(OnSyncDataReadyListener listener) {
        if(syncListeners == null) {
            syncListeners = new ArrayList<OnSyncDataReadyListener>(2);
        }

        syncListeners.remove(listener);
        syncListeners.add(listener);
    }

    // error can be null
    synchronized void notifySyncListeners(final MIError error) {
        if(syncListeners != null) {

            // The list is read when the posted task runs, not now. Listeners added before then are
            // notified too, and then all are cleared. A null error means success.
            TaskExecutor.postMain(() -> {
                for(int index = 0, count = syncListeners.size(); index < count; ++index) {
                    OnSyncDataReadyListener listener = syncListeners.get(index);
                    if(listener != null) {
                        listener.onSyncReady(error);
                    }
                }
                syncListeners.clear();
            });

        }
    }


    private void onVenuesLoaded(MPVenue venue, final MIError error)
    {

        if(error != null) {
            // Ready listeners get the solution error and are cleared before the state changes.
            notifyReadyListeners(error, true);

            final int status = error.status;
            // HTTP 408 (request timeout) drops back to state 4 instead of -1, so a later
            // synchronizeContent call is still accepted. State -1 makes synchronizeContentInternal
            // reject every call.
            if(status != 408) {
                setStateInternal(-1, new MIError(10, status), true);
            } else {
                setStateInternal(4, null, true);
            }
            return;
        }

        // Applied before the loaders below are created, because a new loader takes getLanguage()
        // when it is constructed.
        LanguageManager.getInstance().applyPendingLanguage();

        // Wait for all content loaders to finish
        final CountDownLatch vebuCaloDirLatch = new CountDownLatch(11);

        loadAppConfig(new OnResultReadyListener() {
            @Override
            public void onResultReady(MIError error) {
                collectLoadError(vebuCaloDirLatch, error, initErrors);
                if(error == null && appConfigLoader != null) {
                    MPAppConfig appConfig = appConfigLoader.getMemoryValue();
                    if(appConfig != null) {
                        LogConfig config = appConfig.getLogConfig();
                        LogManager.getInstance().setLoggingConfig(config);
                    }
                }
            }
        });

        loadVenues(new OnResultReadyListener() {
            @Override
            public void onResultReady(MIError error) {
                collectLoadError(vebuCaloDirLatch, error, initErrors);
            }
        });
        loadBuildings(new OnResultReadyListener() {
            @Override
            public void onResultReady(MIError error) {
                collectLoadError(vebuCaloDirLatch, error, initErrors);
            }
        });
        loadCategories(new OnResultReadyListener() {
            @Override
            public void onResultReady(MIError error) {
                collectLoadError(vebuCaloDirLatch, error, initErrors);
            }
        });
        loadFloorplans(new OnResultReadyListener() {
            @Override
            public void onResultReady(MIError error) {
                collectLoadError(vebuCaloDirLatch, error, initErrors);
            }
        });
        loadExtrusions(new OnResultReadyListener() {
            @Override
            public void onResultReady(MIError error) {
                collectLoadError(vebuCaloDirLatch, error, initErrors);
            }
        });
        loadWalls(new OnResultReadyListener() {
            @Override
            public void onResultReady(MIError error) {
                collectLoadError(vebuCaloDirLatch, error, initErrors);
            }
        });
        loadUserRoles(new OnResultReadyListener() {
            @Override
            public void onResultReady(MIError error) {
                collectLoadError(vebuCaloDirLatch, error, initErrors);
            }
        });
        loadGraphs(new OnResultReadyListener() {
            @Override
            public void onResultReady(MIError error) {
                collectLoadError(vebuCaloDirLatch, error, initErrors);
            }
        });
        loadDirections(new OnResultReadyListener() {
            @Override
            public void onResultReady(MIError error) {
                collectLoadError(vebuCaloDirLatch, error, initErrors);
            }
        });
        waitForDataSetCache(new OnResultReadyListener() {
            @Override
            public void onResultReady(MIError error) {
                collectLoadError(vebuCaloDirLatch, error, initErrors);
            }
        });

        // Not part of the latch. dataSetReady becomes true when the data-set callback fires,
        // whether or not it failed. getDataSet only logs a warning while it is false.
        loadDataSet(dataSetError -> dataSetReady = true);

        try {
            // Blocks the calling thread until all eleven have reported. An interrupt ends the wait
            // early, and finishLoad then runs with whatever errors were collected so far.
            vebuCaloDirLatch.await();
        } catch (InterruptedException ignored) {

        }


        finishLoad(initErrors, venue);
    }

    /**
     * Reloads the content whose loading failed, using longer network timeouts.
     */
    void retryFailedLoads(MPVenue venue) {
        // One count per failed load. The count is taken from initErrors before that list is
        // cleared, so the retries collect their own errors into the emptied list.
        retryingFailedLoads = true;
        final CountDownLatch retryLatch = new CountDownLatch(initErrors.size());
        final List<MIError> failedLoads = new ArrayList<MIError>(initErrors);
        initErrors.clear();

        // Raises both timeouts to 100000 through the shared network options. They stay in effect
        // after the retry.
        setNetworkOptions(new MPNetworkOptions.Builder().setConnectionTimeout(100000).setReadTimeout(100000).build());

        final OnResultReadyListener retryListener = error -> collectLoadError(retryLatch, error, initErrors);

        for (MIError failedLoad : failedLoads) {
            // Each error code selects the loader to run again. For example, a failed venues load
            // (1007) reruns loadVenues only.
            switch (failedLoad.code) {
                case 1003:
                    loadAppConfig(retryListener);
                    break;
                case 1007:
                    loadVenues(retryListener);
                    break;
                case 1009:
                    loadBuildings(retryListener);
                    break;
                case 1011:
                    loadCategories(retryListener);
                    break;
                case 1022:
                    loadGraphs(retryListener);
                    break;
                case 1038:
                    loadUserRoles(retryListener);
                    break;
                case 1041:
                    loadDirections(retryListener);
                    break;
                case 1043:
                    loadFloorplans(retryListener);
                    break;
                case 1045:
                    loadWalls(retryListener);
                    break;
                case 1046:
                    loadExtrusions(retryListener);
                    break;
                default:
                    // No loader to rerun for this code, so its count is taken off at once.
                    retryLatch.countDown();
                    break;
            }
        }

        try {
            retryLatch.await();
        } catch (InterruptedException ignored) {

        }

        // finishLoad does not call back here during this retry, so it completes with the errors
        // that remain.
        finishLoad(initErrors, venue);
        retryingFailedLoads = false;
    }


    /**
     * Loads the solution identified by the API key passed in to initialize.
     */
    void loadSolution(final OnResultReadyListener optionalListener)
    {

        if (solutionLoader == null) {
            solutionLoader = new SolutionLoader(contextRef, getAPIKey());
        }

        solutionLoader.setCallback(new DataCallback<MPSolution>() {
            @Override
            public void onResult(MPSolution item, MIError error) {
                optionalListener.onResultReady(error);
            }
        });

    }

    /**
     * Runs after all content loaders have reported. Collected errors send the pass to
     * retryFailedLoads once; after that retry the pass completes with the errors that remain. It
     * then loads locations, builds display rules and reaches state 7 through completeLoad.
     */
    void finishLoad(final List<MIError> errorList, MPVenue venue) {

        if (!isTerminating() && isInitialized()) {

            if (!errorList.isEmpty() && !retryingFailedLoads) {
                retryFailedLoads(venue);
                return;
            }

            if (onSyncReadyListener != null) {

                // onSyncReadyListener fires once, on the main thread, and is cleared after the
                // call.
                TaskExecutor.postMain(() -> {
                    onSyncReadyListener.onSyncReady(null /* No error. */);
                    onSyncReadyListener = null;
                });
            }


            loadLocations(new OnResultReadyListener() {
                @Override
                public void onResultReady(MIError error) {

                    final List<MIError> displayRuleErrors = new ArrayList<MIError>(errorList);
                    if(error != null) {
                        displayRuleErrors.add(error);
                    }

                    // A new provider replaces the previous one each time a load completes.
                    displayRules = new DisplayRuleProvider();

                    final MPSolution solution = getSolution();
                    if(solution != null) {

                        displayRules.initialize(solution, new OnResultReadyListener() {
                            @Override
                            public void onResultReady(MIError displayRuleError) {
                                if(displayRuleError != null) {
                                    displayRuleErrors.add(displayRuleError);
                                }
                                completeLoad(displayRuleErrors);
                            }
                        });

                    } else {
                        displayRuleErrors.add(new MIError(1035));
                        completeLoad(displayRuleErrors);
                    }
                }
            });

            // Runs right after loadLocations is started, not after it finishes. Location groups
            // are updated only when venues, buildings, categories and the location service are all
            // present.
            final MPVenueCollection vc = getVenueCollection();
            final MPBuildingCollection vb = getBuildingCollection();
            final MPCategoryCollection mpCategoryCollection = ( !isTerminating() && categoryLoader != null ) ? categoryLoader.getMemoryValue() : null;

            if ((vc != null) && (vb != null) && (mpCategoryCollection != null) && (this.locationService != null)) {
                updateLocationService(vc.getVenueList(), vb.buildings, mpCategoryCollection.getCategoryList());
            }
        }

    }

    /**
     * Errors are folded into one MIError with code 1000 that wraps the list. The state still
     * becomes 7, so isReady() is true even after a failed load. Sync listeners are notified last,
     * after the map controls and live data have been told.
     */
    private void completeLoad(List<MIError> errorList) {

        MIError error = null;
        if(!errorList.isEmpty()) {
            error = new MIError(1000, errorList);
        }

        setState(7, error);

        if(mapControls != null)
        {
            for (MapControl mapControl : mapControls)
            {
                if(mapControl != null) mapControl.verifyState();
            }
        }

        if(LiveDataManager.isInitialized()) LiveDataManager.getInstance().onApplicationStateChanged(true);
        notifySyncListeners(error);
    }


    /**
     * Get locations overlapping (intersects) the provided rectangle.
     * @param mapPlaneRect The rect to intersect with.
     * @param floorIndexSet Filter to locations on specific level / floor index
     * @return  {@link MPLocation} The found locations.
     */
    List<MPLocation> getLocationsOverlapping(MPMapExtend mapPlaneRect, int floorIndexSet) {
        if(this.locationService == null) {
            if(MPDebugLog.isDeveloperMode()) {
                throw new QuadaRixException(MPDebugLog.sGeneralTag + "QuadaRix.getLocationsOverlappingRect() - locationService hasn't been setup yet");
            }

            return new ArrayList<MPLocation>(0);
        }

        // Searchable status is ignored, so locations hidden from search are also returned.
        final MPFilter filter = new MPFilter.Builder()
                .setMapExtend(mapPlaneRect)
                .setFloorIndex(floorIndexSet)
                .setIgnoreLocationSearchableStatus(true)
                .build();

        return this.locationService.queryLocations(this.defaultQuery, filter);
    }

    private void updatePositionListeners(boolean setOnPositionUpdate) {
        if (positionProvider != null && positionListeners != null) {
            for (OnPositionUpdateListener positionListener : positionListeners) {
                // Removing before adding keeps each listener registered once. On attach, the
                // provider's latest position, if any, is delivered at once.
                positionProvider.removeOnPositionUpdateListener(positionListener);
                if (setOnPositionUpdate) {
                    positionProvider.addOnPositionUpdateListener(positionListener);
                    // fire position update for existing location of provider.

                    if (positionProvider.getLatestPosition() != null) {
                        positionListener.onPositionUpdate(positionProvider.getLatestPosition());
                    }
                }
            }
        }
    }

    void addPositionUpdateListener(OnPositionUpdateListener updateListener) {
        if (positionListeners == null) {
            positionListeners = new ArrayList<OnPositionUpdateListener>();
        }

        positionListeners.remove(updateListener);
        positionListeners.add(updateListener);

        // Re-attaches all registered listeners, so every one of them gets the latest position
        // again, not only the new one.
        updatePositionListeners(true);
    }

    void resetLoaders() {

        if (locationService != null) {
            locationService.clearCaches();
        }

        if (solutionLoader != null) {
            solutionLoader.clearMemory();
        }

        if (appConfigLoader != null) {
            appConfigLoader.clearMemory();
        }

        if (venueLoader != null) {
            venueLoader.clearMemory();
        }

        if (buildingLoader != null) {
            buildingLoader.clearMemory();
        }

        if (categoryLoader != null) {
            categoryLoader.clearMemory();
        }

        if (graphLoader != null) {
            graphLoader.clearMemory();
        }

        if (directionsLoader != null) {
            directionsLoader.clearMemory();
        }

        if (userRoleLoader != null) {
            userRoleLoader.clearMemory();
        }

    }

    private QuadaRix() {
        new ReentrantLock(true);
        stateFlags = new BitFlags();
        locationService = new LocationManager();
        pendingContentChange = false;
        syncResultListener = null;
        // Any language change marks the content as stale until onLanguageChanged resyncs.
        contentChangeListener = (language, oldLanguage) -> pendingContentChange = true;
        state = 0;
        localeChangeListener = this::onLanguageChanged;
        // Continues a pending synchronization once the state reaches 4
        stateCallback = (newState, oldState) -> {
            if (newState == 4) {
                continueSynchronizeContent(newState, this.pendingSyncListener);
            }
        };
    }

    synchronized void addStateListener( IntPairListener stateListener ) {
        if(stateListeners == null) {
            stateListeners = new ArrayList<IntPairListener>(2);
        }

        stateListeners.remove(stateListener);
        stateListeners.add(stateListener);
    }

    void updateLocationService(List<MPVenue> venues, List<MPBuilding> buildings, List<MPCategory> categories) {
        TaskExecutor.postLocation(new Runnable() {
            @Override
            public void run() {
                // locationService is read when the task runs, so a service dropped by termination
                // in between is skipped.
                final LocationManager service = locationService;
                if (service == null) {
                    Log.w("MAPS:","locationService is null");
                    return;
                }

                service.updateGroups(venues, buildings, categories);
            }
        });
    }

    /**
     * Applies given list of MPLocationSource from the QuadaRix public API.
     * @param locationSources List of QuadaRix LocationSources
     * @param optionalListener Callback which will notify when result is available
     */
    void applyLocationSourcesInternal(boolean isOnUiThread, List<MPLocationSource> locationSources, final OnResultReadyListener optionalListener) {

        // The result goes back to the UI executor when the public call came from the UI thread,
        // and to the main executor otherwise. isOnUiThread was captured at that call, not here.
        setLocationSourcesInternal(locationSources, new OnResultReadyListener() {
            @Override
            public void onResultReady(final MIError error) {
                if(optionalListener != null) {

                    if(isOnUiThread) {
                        TaskExecutor.postUi(() -> optionalListener.onResultReady(error));
                    } else {
                        TaskExecutor.postMain(new Runnable() {
                            @Override
                            public void run() {
                                optionalListener.onResultReady(error);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Sets the location sources and registers the observer for their updates.
     *
     * @param locationSources  Sources
     * @param optionalListener Result callback
     */
    void setLocationSourcesInternal(List<MPLocationSource> locationSources, final OnResultReadyListener optionalListener)
    {
        if (locationService == null) {
            locationService = new LocationManager();
        }

        if(locationsObserver == null) {

            // The observer is built once and reused by later calls. It only passes status changes
            // on; each call's optionalListener is completed by the service result below.
            locationsObserver = new MPLocationsObserver() {

                private void dispatchStatus(MPLocationSourceStatus status, MPLocationSource source) {

                    final QuadaRix quadaRix = QuadaRix.this;
                    final int sourceIdentifier = source.getSourceId();

                    synchronized(quadaRix) {
                        final List<LocationUpdateListener> locationListeners = quadaRix.locationsListeners;
                        if(locationListeners != null) {
                            for (LocationUpdateListener locationListener : locationListeners) {
                                if(locationListener != null) {
                                    locationListener.onStatusChanged(status, sourceIdentifier);
                                }
                            }
                        }

                        final List<MPLocationSourceOnStatusChangedListener> statusListeners = quadaRix.statusListeners;
                        if(statusListeners != null) {
                            for (MPLocationSourceOnStatusChangedListener statusListener : statusListeners) {
                                statusListener.onStatusChanged(status, sourceIdentifier);
                            }
                        }
                    }
                }

                @Override
                public void onLocationsDeleted(List<MPLocation> deleted, MPLocationSource source) {
                    if (deleted != null) {
                        final QuadaRix quadaRix = QuadaRix.this;
                        final int sourceId = source.getSourceId();
                        synchronized(quadaRix) {

                            if(quadaRix.locationsListeners != null) {
                                for(LocationUpdateListener locationsListener :
                                    quadaRix.locationsListeners) {
                                    if(locationsListener != null)
                                        locationsListener.onLocationsRemoved(deleted, sourceId);
                                }
                            }

                        }
                    }
                }

                @Override
                public void onLocationsUpdated(List<MPLocation> updated, MPLocationSource source) {
                    if (updated != null) {
                        final QuadaRix quadaRix = QuadaRix.this;
                        final int sourceId = source.getSourceId();
                        synchronized(quadaRix) {

                            if(quadaRix.locationsListeners != null) {
                                for(LocationUpdateListener locationsListener :
                                    quadaRix.locationsListeners) {
                                    if(locationsListener != null)
                                        locationsListener.onLocationsAdded(updated, sourceId);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onStatusChanged(final MPLocationSourceStatus status, final MPLocationSource source) {
                    // Status changes are moved to the main executor. The add and remove
                    // notifications above run on the source's own thread, under the instance
                    // monitor.
                    TaskExecutor.postMain(() -> {
                        dispatchStatus(status, source);
                    });
                }
            };
        }

        final LocationManager service = locationService;
        if (service == null) {
            return;
        }

        service.setLocationSources(locationSources, locationsObserver, new OnResultReadyListener()
        {
            @Override
            public void onResultReady(MIError error)
            {
                if(error == null) {
                    // flag 1: QuadaRix location source added, flag 2: external location sources added
                    stateFlags.clearFlag(3);
                    // clearFlag(3) above drops flags 1 and 2 together (3 = 1 | 2) before they are
                    // set again from the new list. A null list counts as the QuadaRix source
                    // only.
                    if(locationSources != null) {
                        for (MPLocationSource locationSource : locationSources) {
                            if(locationSource instanceof MPQuadaRixLocationSource) {
                                stateFlags.setFlag(1);
                            } else {
                                stateFlags.setFlag(2);
                            }
                        }
                    } else {
                        stateFlags.setFlag(1);
                    }
                }
                if(optionalListener != null) {
                    optionalListener.onResultReady(error);
                }
            }});
    }
}
