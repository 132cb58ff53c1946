/*
 * Keeps live-data topic subscriptions in step with the map camera and draws live badges on
 * location markers. Callers turn domains on with subscribe and off with unsubscribe, which only
 * set or clear per-domain topic lists and listeners. The work happens when the camera goes idle:
 * refreshBadges runs on the TaskExecutor pool, collects the buildings and locations in view,
 * redraws marker badges and hands the wanted topics to syncTopics, which diffs them against the
 * stored list and subscribes or unsubscribes through LiveDataManager. Nothing is synced until an
 * ActiveLiveDataModel has arrived, either at once when online or through a network callback once a
 * connection appears. Incoming updates are routed to the listener for the topic's domain type, and
 * locations about to be drawn get their badge first.
 */
package com.quadarix.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;

import com.quadarix.core.models.MPCameraEvent;
import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;
import com.quadarix.core.models.MPVisibleRegion;
import com.quadarix.livedata.ActiveLiveDataModel;
import com.quadarix.livedata.AvailabilityProperty;
import com.quadarix.livedata.LiveDataManager;
import com.quadarix.livedata.LiveTopicCriteria;
import com.quadarix.livedata.LiveUpdate;
import com.quadarix.livedata.MPLiveTopic;
import com.quadarix.livedata.OccupancyProperty;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Domain types are the seven strings from getAllDomainTypes plus "any", which fans out to all
 * seven; any other string is ignored by unsubscribe and by the lookups, and subscribe sets nothing
 * for it.
 */
class LiveDataController
{
    /**
     * Static, so all instances share the data set id, refreshed on every QuadaRix ready event.
     */
    private static String dataSetId;
    /**
     * Accent passed to numeric badges only when a location has both an occupancy and an
     * availability update; single-domain numeric badges pass null instead.
     */
    private static final int accentColor = Color.parseColor("#ad5f00");

    /**
     * The three collaborators are typed by interface but cast to MapControl.MapControlImpl,
     * MapControl.MapControlSelectionHost and MapControl.LocationsProvider where used, so they must
     * be those MapControl types or the casts throw ClassCastException.
     */
    private final MarkerTag mapControl;
    private final LocationSelectionCallbacks mapEvents;
    private final CameraTargetListenerHost locationRegistry;
    /**
     * A null list means the domain is not subscribed; a non-null list, even an empty one, counts
     * as subscribed in refreshBadges and holds the topics currently subscribed for that domain,
     * edited in place by syncTopics.
     */
    private List<MPLiveTopic> availabilityTopics = null;
    private List<MPLiveTopic> occupancyTopics = null;
    private List<MPLiveTopic> positionTopics = null;
    private List<MPLiveTopic> temperatureTopics = null;
    private List<MPLiveTopic> countTopics = null;
    private List<MPLiveTopic> co2Topics = null;
    private List<MPLiveTopic> humidityTopics = null;
    /**
     * Built when every domain in the data set is subscribed; it then replaces the per-domain
     * lists, which are cleared but stay non-null.
     */
    private List<MPLiveTopic> mergedTopics = null;
    /**
     * Floor index read from the cluster renderer in refreshBadges and used by syncTopics to pick
     * each building's floor.
     */
    private int floorIndex;
    /**
     * Listeners act both as the subscription flag read by isSubscribed and as the targets the
     * live-update listener routes to; unsubscribeDomain sets them back to null.
     */
    private OnLiveLocationUpdateListener availabilityListener = null;
    private OnLiveLocationUpdateListener occupancyListener = null;
    private OnLiveLocationUpdateListener positionListener = null;
    private OnLiveLocationUpdateListener temperatureListener = null;
    private OnLiveLocationUpdateListener countListener = null;
    private OnLiveLocationUpdateListener co2Listener = null;
    private OnLiveLocationUpdateListener humidityListener = null;
    /**
     * Buildings within the visible bounds, replaced on each refresh; syncTopics iterates a copy of
     * this list.
     */
    private List<MPBuilding> buildings = new ArrayList<>();
    private ActiveLiveDataModel liveDataModel = null;
    /**
     * Set together with liveDataModel once a model arrives; until then refreshBadges returns
     * without badging or syncing.
     */
    private boolean hasLiveDataModel = false;
    private final List<MPLocation> badgedLocations = new ArrayList<>();
    /**
     * Registered only when the constructor finds the app offline, so that the active data model is
     * fetched once a Wi-Fi or cellular network becomes available.
     */
    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback()
    {
        @Override
        public void onAvailable(Network network)
        {
            super.onAvailable(network);
            // Each available network starts a fetch; the result handler unregisters this callback,
            // so later networks stop starting fetches.
            liveDataManager.getActiveLiveData(this::onLiveDataModel);
        }

        private void onLiveDataModel(ActiveLiveDataModel dataModel)
        {
            if (QuadaRix.getApplicationContext() != null)
            {
                ConnectivityManager connectivityManager = (ConnectivityManager) QuadaRix.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                // Several networks can each start a fetch before the first result arrives, so a
                // later result may find the callback already unregistered.
                try
                {
                    connectivityManager.unregisterNetworkCallback(networkCallback);
                }
                catch (IllegalArgumentException e)
                {
                    // Already unregistered by an earlier result.
                }
            }
            liveDataModel = dataModel;
            hasLiveDataModel = true;
        }
    };
    /**
     * Process-wide LiveDataManager instance used for every fetch, subscription and unsubscription
     * in this class.
     */
    private final LiveDataManager liveDataManager = LiveDataManager.getInstance();

    /**
     * Records the data set id now and again on each ready event, then obtains the live data model.
     * It is fetched at once when online and otherwise deferred to networkCallback; when offline
     * with no application context, no model is ever requested and refreshes stay inert.
     */
    LiveDataController(MarkerTag mapControl, CameraTargetListenerHost locationRegistry, LocationSelectionCallbacks mapEvents, WeakReference<Context> appContext)
    {
        if ((QuadaRix.getDataSet()) != null) { dataSetId = (QuadaRix.getDataSet()).getId(); }
        // Each new controller adds one more ready listener; all of them write the same static
        // field.
        QuadaRix.addOnQuadaRixReadyListener(error -> { if ((QuadaRix.getDataSet()) != null) { dataSetId = (QuadaRix.getDataSet()).getId(); } });
        this.mapControl = mapControl;
        this.mapEvents = mapEvents;
        this.locationRegistry = locationRegistry;
        if (QuadaRix.isOnline())
        {
            // Online at construction: the model is fetched once and the network callback is never
            // registered.
            liveDataManager.getActiveLiveData(dataModel -> {
                liveDataModel = dataModel;
                hasLiveDataModel = true;
            });
        }
        else if (QuadaRix.getApplicationContext() != null)
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) QuadaRix.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
            // Matches networks with either Wi-Fi or cellular transport; onAvailable is called for
            // each matching network.
            connectivityManager.registerNetworkCallback(builder.build(), networkCallback);
        }
        // Listeners are registered whether or not a model is present yet, so camera events and
        // location updates are handled from construction on.
        registerListeners();
    }

    /**
     * Runs on a pool thread after a camera idle event. It gathers the buildings in the visible
     * bounds and the current floor, and redraws the badge of every registered location that
     * already has a marker bitmap. It then chooses between one merged "any" sync and one sync per
     * subscribed domain.
     */
    private void refreshBadges()
    {
        ClusterRenderer clusterRenderer = ((MapControl.MapControlImpl)this.mapControl).getClusterRenderer();
        MPLatLngBounds viewBounds = clusterRenderer.getCameraController().getVisibleBounds();
        // Stops early while buildings, the visible bounds or the live data model are missing; in
        // that case nothing is badged or synced.
        if (QuadaRix.getBuildings() == null || viewBounds == null || !hasLiveDataModel)
        {
            return;
        }
        this.buildings = QuadaRix.getBuildings().getBuildingsInBounds(viewBounds);
        floorIndex = clusterRenderer.getFloorIndex();
        // Copied so that the badge loop and syncTopics work on a snapshot of the registry's
        // locations.
        final List<MPLocation> locations = new ArrayList<>(((MapControl.LocationsProvider)this.locationRegistry).getLocations());
        for (MPLocation location : locations)
        {
            // Locations that are null or have no marker bitmap get no badge here.
            if (location == null || location.getMarkerBitmap() == null) continue;
            updateLocationBadge(location);
            this.badgedLocations.remove(location);
        }

        // Counts subscribed domains by their non-null topic lists, including lists emptied by an
        // earlier merge.
        int subscribedNumOfDomains = 0;
        if (availabilityTopics != null) { subscribedNumOfDomains++; }
        if (positionTopics != null) { subscribedNumOfDomains++; }
        if (occupancyTopics != null) { subscribedNumOfDomains++; }
        if (temperatureTopics != null) { subscribedNumOfDomains++; }
        if (countTopics != null) { subscribedNumOfDomains++; }
        if (co2Topics != null) { subscribedNumOfDomains++; }
        if (humidityTopics != null) { subscribedNumOfDomains++; }

        // Selects the merged "any" path only when the subscribed domains are exactly the offered
        // domains, and at least one is subscribed.
        int subscribedOfferedDomains = 0;
        if (liveDataModel != null)
        {
            for (String type : liveDataModel.getDomainTypes())
            {
                if (getDomainTopics(type) != null) { subscribedOfferedDomains++; }
            }
        }
        // For example, a model offering availability and occupancy with both subscribed gives 2
        // offered, 2 subscribed and 2 matching, so the merged path runs. Subscribing temperature
        // as well makes 3 subscribed against 2 offered, and the code falls back to per-domain
        // syncs.
        boolean isSubscribedToAllDomainsInDataset = liveDataModel != null && subscribedNumOfDomains > 0 && liveDataModel.getDomainTypes().size() == subscribedNumOfDomains && subscribedOfferedDomains == subscribedNumOfDomains;

        if (isSubscribedToAllDomainsInDataset)
        {
            // Merged once; later calls reuse the same list until a domain is unsubscribed.
            if (mergedTopics == null)
            {
                // Topics move from the per-domain lists into one list. The per-domain lists are
                // emptied, not nulled, so they still count as subscribed on later refreshes.
                mergedTopics = new ArrayList<>();
                if (availabilityTopics != null)
                {
                    mergedTopics.addAll(availabilityTopics);
                    availabilityTopics.clear();
                }
                if (occupancyTopics != null)
                {
                    mergedTopics.addAll(occupancyTopics);
                    occupancyTopics.clear();
                }
                if (positionTopics != null)
                {
                    mergedTopics.addAll(positionTopics);
                    positionTopics.clear();
                }
                if (temperatureTopics != null)
                {
                    mergedTopics.addAll(temperatureTopics);
                    temperatureTopics.clear();
                }
                if (countTopics != null)
                {
                    mergedTopics.addAll(countTopics);
                    countTopics.clear();
                }
                if (co2Topics != null)
                {
                    mergedTopics.addAll(co2Topics);
                    co2Topics.clear();
                }
                if (humidityTopics != null)
                {
                    mergedTopics.addAll(humidityTopics);
                    humidityTopics.clear();
                }
            }
            // The "any" criteria carry no domain type, so one topic per building floor and per
            // location covers every domain.
            syncTopics("any", mergedTopics, locations);
        }
        else if (hasLiveDataModel && liveDataModel != null && liveDataModel.getDomainTypes() != null)
        {
            // Only domains that are both subscribed and offered by the model are synced; a
            // subscribed domain the model lacks keeps its list untouched.
            if (availabilityTopics != null && liveDataModel.getDomainTypes().contains("availability"))
            {
                syncTopics("availability", availabilityTopics, locations);
            }
            if (occupancyTopics != null && liveDataModel.getDomainTypes().contains("occupancy"))
            {
                syncTopics("occupancy", occupancyTopics, locations);
            }
            if (positionTopics != null && liveDataModel.getDomainTypes().contains("position"))
            {
                syncTopics("position", positionTopics, locations);
            }
            if (temperatureTopics != null && liveDataModel.getDomainTypes().contains("temperature"))
            {
                syncTopics("temperature", temperatureTopics, locations);
            }
            if (countTopics != null && liveDataModel.getDomainTypes().contains("count"))
            {
                syncTopics("count", countTopics, locations);
            }
            if (co2Topics != null && liveDataModel.getDomainTypes().contains("co2"))
            {
                syncTopics("co2", co2Topics, locations);
            }
            if (humidityTopics != null && liveDataModel.getDomainTypes().contains("humidity"))
            {
                syncTopics("humidity", humidityTopics, locations);
            }
        }
    }

    /**
     * Wires three hooks: camera events drive refreshes, received live updates reach the matching
     * domain listener, and locations about to be drawn on the map get their badge first.
     */
    private void registerListeners()
    {
        ((MapControl.MapControlSelectionHost)this.mapEvents).addCameraEventListener(this::onCameraEvent);
        // Updates are resolved to a location by id. An id with no known location is dropped, and
        // only the one listener matching the topic's domain type is called.
        liveDataManager.setOnReceivedLiveUpdateListener((topic, liveUpdate) -> {
            MPLocation location = QuadaRix.getLocationById(liveUpdate.getId());
            if (location != null)
            {
                if (topic.getDomainType().equals("occupancy") && occupancyListener != null)
                {
                    occupancyListener.onLocationReceivedLiveUpdate(location);
                }
                else if (topic.getDomainType().equals("availability") && availabilityListener != null)
                {
                    availabilityListener.onLocationReceivedLiveUpdate(location);
                }
                else if (topic.getDomainType().equals("position") && positionListener != null)
                {
                    positionListener.onLocationReceivedLiveUpdate(location);
                }
                else if (topic.getDomainType().equals("temperature") && temperatureListener != null)
                {
                    temperatureListener.onLocationReceivedLiveUpdate(location);
                }
                else if (topic.getDomainType().equals("count") && countListener != null)
                {
                    countListener.onLocationReceivedLiveUpdate(location);
                }
                else if (topic.getDomainType().equals("co2") && co2Listener != null)
                {
                    co2Listener.onLocationReceivedLiveUpdate(location);
                }
                else if (topic.getDomainType().equals("humidity") && humidityListener != null)
                {
                    humidityListener.onLocationReceivedLiveUpdate(location);
                }
            }
        });

        ((MapControl.MapControlSelectionHost)this.mapEvents).setOnWillUpdateLocationsOnMap(locations -> {
            // Only locations carrying live updates are badged. The flag records whether any of
            // them is currently visible, because only then is a marker refresh needed.
            boolean visibleLocationAdded = false;
            for (MPLocation location : locations)
            {
                if (location.getLiveUpdates().isEmpty()) { continue; }
                updateLocationBadge(location);
                if (((MapControl.LocationsProvider)this.locationRegistry).getVisibleLocations().contains(location))
                {
                    visibleLocationAdded = true;
                }
            }
            // Refresh the visible markers after a short delay
            if (visibleLocationAdded)
            {
                // Posted to the main looper 50 ms later, so the refresh runs on the UI thread
                // after this callback returns.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    ((MapControl.LocationsProvider)this.locationRegistry).refreshMarkers();
                }, 50);
            }
        });
    }

    /**
     * Entry point for an external idle notification; it takes the same path as an IDLE camera
     * event.
     */
    void onCameraIdle()
    {
        onCameraEvent(MPCameraEvent.IDLE);
    }

    /**
     * Marks one domain unsubscribed by nulling its list and listener, then unsubscribes from the
     * manager every topic the list held. If a merged list exists and this domain had a list, the
     * merged topics are added too and the merged list is dropped, because merging emptied the
     * per-domain lists. The remaining domains then start empty and are resynced per domain on the
     * next refresh. Unsubscribing a domain that was not subscribed leaves the merged list in
     * place.
     */
    private void unsubscribeDomain(String domainType)
    {
        List<MPLiveTopic> relevantTopics = null;
        switch (domainType)
        {
            case "availability":
                if (availabilityTopics != null)
                {
                    relevantTopics = availabilityTopics;
                    availabilityTopics = null;
                }
                availabilityListener = null;
                break;
            case "occupancy":
                if (occupancyTopics != null)
                {
                    relevantTopics = occupancyTopics;
                    occupancyTopics = null;
                }
                occupancyListener = null;
                break;
            case "position":
                if (positionTopics != null)
                {
                    relevantTopics = positionTopics;
                    positionTopics = null;
                }
                positionListener = null;
                break;
            case "temperature":
                if (temperatureTopics != null)
                {
                    relevantTopics = temperatureTopics;
                    temperatureTopics = null;
                }
                temperatureListener = null;
                break;
            case "count":
                if (countTopics != null)
                {
                    relevantTopics = countTopics;
                    countTopics = null;
                }
                countListener = null;
                break;
            case "co2":
                if (co2Topics != null)
                {
                    relevantTopics = co2Topics;
                    co2Topics = null;
                }
                co2Listener = null;
                break;
            case "humidity":
                if (humidityTopics != null)
                {
                    relevantTopics = humidityTopics;
                    humidityTopics = null;
                }
                humidityListener = null;
                break;
        }
        if (relevantTopics != null && mergedTopics != null)
        {
            relevantTopics.addAll(mergedTopics);
            mergedTopics = null;
        }
        if (relevantTopics != null)
        {
            for (MPLiveTopic topic : relevantTopics)
            {
                liveDataManager.unsubscribeTopic(topic);
            }
        }
    }

    /**
     * Only IDLE events refresh badges; refreshBadges runs on the TaskExecutor pool.
     */
    private void onCameraEvent(MPCameraEvent cameraEvent)
    {
        if (cameraEvent == MPCameraEvent.IDLE)
        {
            TaskExecutor.execute(this::refreshBadges);
        }
    }

    /**
     * Starts a domain with a fresh empty topic list and its listener; topics are only requested on
     * a later refresh. "any" recurses once per type from getAllDomainTypes, so each of the seven
     * is set up and logged on its own before the outer call logs "any". An unknown type sets
     * nothing but is still logged.
     */
    void subscribe(String domainType, OnLiveLocationUpdateListener locationUpdateListener)
    {
        switch (domainType)
        {
            case "availability":
                availabilityTopics = new ArrayList<>();
                availabilityListener = locationUpdateListener;
                break;
            case "occupancy":
                occupancyTopics = new ArrayList<>();
                occupancyListener = locationUpdateListener;
                break;
            case "position":
                positionTopics = new ArrayList<>();
                positionListener = locationUpdateListener;
                break;
            case "temperature":
                temperatureTopics = new ArrayList<>();
                temperatureListener = locationUpdateListener;
                break;
            case "count":
                countTopics = new ArrayList<>();
                countListener = locationUpdateListener;
                break;
            case "co2":
                co2Topics = new ArrayList<>();
                co2Listener = locationUpdateListener;
                break;
            case "humidity":
                humidityTopics = new ArrayList<>();
                humidityListener = locationUpdateListener;
                break;
            case "any":
                for (String type : getAllDomainTypes())
                {
                    subscribe(type, locationUpdateListener);
                }
                break;
            default:
        }
        LogEntry logEntry = LogEntry.create(LogDomain.LIVE_DATA, Event.SUBSCRIPTION_STARTED).addParameter("domain_type", domainType);
        LogManager.getInstance().logEntry(logEntry);
        onCameraEvent(MPCameraEvent.MOVE_STARTED_API_ANIMATION);
    }

    /**
     * Unknown domain types are ignored; "any" unsubscribes each of the seven types in
     * getAllDomainTypes order.
     */
    void unsubscribe(String domainType)
    {
        switch (domainType)
        {
            case "availability":
            case "occupancy":
            case "position":
            case "temperature":
            case "count":
            case "co2":
            case "humidity":
                unsubscribeDomain(domainType);
                break;
            case "any":
                for (String type : getAllDomainTypes())
                {
                    unsubscribeDomain(type);
                }
                break;
            default:
        }
    }

    /**
     * Returns a new list on each call, so callers may change it; this order sets the order in
     * which "any" subscribes and unsubscribes domains.
     */
    List<String> getAllDomainTypes()
    {
        ArrayList<String> domainTypes = new ArrayList<>();
        domainTypes.add("availability");
        domainTypes.add("occupancy");
        domainTypes.add("humidity");
        domainTypes.add("temperature");
        domainTypes.add("co2");
        domainTypes.add("count");
        domainTypes.add("position");
        return domainTypes;
    }

    /**
     * Subscription is judged by the listener, not by the topic list; unknown types answer false.
     */
    private boolean isSubscribed(String domainType)
    {
        switch (domainType)
        {
            case "availability":
                return this.availabilityListener != null;
            case "occupancy":
                return this.occupancyListener != null;
            case "position":
                return this.positionListener != null;
            case "temperature":
                return this.temperatureListener != null;
            case "count":
                return this.countListener != null;
            case "co2":
                return this.co2Listener != null;
            case "humidity":
                return this.humidityListener != null;
        }
        return false;
    }

    /**
     * Returns the field's list object itself, so callers get null for an unsubscribed or unknown
     * domain and can edit a subscribed domain's list in place.
     */
    private List<MPLiveTopic> getDomainTopics(String domainType)
    {
        switch (domainType)
        {
            case "availability": return availabilityTopics;
            case "occupancy": return occupancyTopics;
            case "position": return positionTopics;
            case "temperature": return temperatureTopics;
            case "count": return countTopics;
            case "co2": return co2Topics;
            case "humidity": return humidityTopics;
        }
        return null;
    }

    /**
     * Builds at most one badge bitmap for the location from its live updates and attaches it at
     * the marker's bottom-left corner. It returns without change when there is no display rule
     * provider or rule, or when no update applies.
     */
    private void updateLocationBadge(MPLocation location)
    {
        if (QuadaRix.getInstance().getDisplayRuleProviderRef().get() == null) { return; }

        final MPDisplayRule displayRule = ((DisplayRuleProvider)QuadaRix.getInstance().getDisplayRuleProviderRef().get()).getLocationRule(location);

        if (displayRule == null) { return; }

        // Default badge size when the display rule has no marker size
        int markerWidth = 30;
        int markerHeight = 30;

        // Halves the rule's icon size with a floor of 30. An 80 by 40 icon gives a 40 by 30 badge,
        // and a 50 by 50 icon gives 30 by 30.
        if (displayRule.getIconWidth() != null && displayRule.getIconHeight() != null)
        {
            markerWidth = Math.max(displayRule.getIconWidth() / 2, 30);
            markerHeight = Math.max(displayRule.getIconHeight() / 2, 30);
        }

        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        // White, anti-aliased, 28-pixel text in the typeface MPLiveBadge loads is used for every
        // numeric and text badge below.
        textPaint.setTextSize(28);
        textPaint.setTypeface(MPLiveBadge.loadDroidSansTypeface());
        textPaint.setColor(Color.WHITE);

        LiveUpdate occupancyUpdate = null;
        LiveUpdate availabilityUpdate = null;

        if (!isSubscribed("occupancy"))
        {
            occupancyUpdate = location.getLiveUpdate("occupancy");
        }
        if (!isSubscribed("availability"))
        {
            availabilityUpdate = location.getLiveUpdate("availability");
        }

        Bitmap badgeBitmap = null;

        // Occupancy and availability take priority over the other domains; when both are present
        // they are combined into one badge.
        if (occupancyUpdate != null && availabilityUpdate != null)
        {
            final AvailabilityProperty availability = availabilityUpdate.getAvailabilityProperty();
            final OccupancyProperty occupancy = occupancyUpdate.getOccupancyProperties();
            // An available location with nobody in it shows the positive availability badge, while
            // an available one with people in it shows the head count in the accent color.
            if (availability.isAvailable()) {
                if (occupancy.getNoOfPeople() < 1)
                {
                    badgeBitmap = MPLiveBadge.getAvailabilityBadge(markerWidth, markerHeight, true);
                }
                else
                {
                    badgeBitmap = MPLiveBadge.getNaturalNumericBadge(occupancy.getNoOfPeople(), textPaint, accentColor);
                }
            }
            else {
                if (occupancy.getNoOfPeople() < 1)
                {
                    badgeBitmap = MPLiveBadge.getNaturalNumericBadge(occupancy.getNoOfPeople(), textPaint, accentColor);
                }
                else
                {
                    badgeBitmap = MPLiveBadge.getAvailabilityBadge(markerWidth, markerHeight, false);
                }
            }
        }
        else if (occupancyUpdate != null)
        {
            // Occupancy alone shows the head count with no accent color.
            badgeBitmap = MPLiveBadge.getNaturalNumericBadge(occupancyUpdate.getOccupancyProperties().getNoOfPeople(), textPaint, null);
        }
        else if (availabilityUpdate != null)
        {
            // Availability alone shows the availability badge for the reported state.
            badgeBitmap = MPLiveBadge.getAvailabilityBadge(markerWidth, markerHeight, availabilityUpdate.getAvailabilityProperty().isAvailable());
        }
        else
        {
            // The remaining domains are used only when both the occupancy and availability updates
            // are null. They are checked in the fixed order temperature, CO2, humidity, count, and
            // only the first one present becomes the badge.
            LiveUpdate temperatureUpdate = null;
            LiveUpdate countUpdate = null;
            LiveUpdate co2Update = null;
            LiveUpdate humidityUpdate = null;

            if (!isSubscribed("temperature"))
            {
                temperatureUpdate = location.getLiveUpdate("temperature");
            }
            if (!isSubscribed("count"))
            {
                countUpdate = location.getLiveUpdate("count");
            }
            if (!isSubscribed("co2"))
            {
                co2Update = location.getLiveUpdate("co2");
            }
            if (!isSubscribed("humidity"))
            {
                humidityUpdate = location.getLiveUpdate("humidity");
            }

            if (temperatureUpdate != null)
            {
                badgeBitmap = MPLiveBadge.getTextBadge(temperatureUpdate.getTemperatureProperty().getLocalizedString(), textPaint, null);
            }
            else if (co2Update != null)
            {
                // CO2 is shown as the Double text of the ppm value; for example, 412 ppm reads
                // "412.0".
                badgeBitmap = MPLiveBadge.getTextBadge(Double.toString(co2Update.getCO2Property().getPPM()), textPaint, null);
            }
            else if (humidityUpdate != null)
            {
                badgeBitmap = MPLiveBadge.getTextBadge(humidityUpdate.getHumidityProperty().getRelativeHumidityString(), textPaint, null);
            }
            else if (countUpdate != null)
            {
                badgeBitmap = MPLiveBadge.getNaturalNumericBadge(countUpdate.getCountProperty().getCount(), textPaint, null);
            }
        }

        if (badgeBitmap != null)
        {
            // addMarkerIcon replaces an icon with the same alignment, so a refresh swaps the badge
            // rather than adding another.
            location.addMarkerIcon(new MarkerIcon(badgeBitmap, MPAlign.LEFT_BOTTOM));
        }
    }

    /**
     * Synchronized, because refreshBadges can run on more than one TaskExecutor pool thread.
     */
    private synchronized void syncTopics(String domainType, List<MPLiveTopic> existingTopics, List<MPLocation> locations)
    {
        // Collects the wanted topics in added, then diffs them against existingTopics, which is a
        // field list edited in place so the controller keeps the result.
        ArrayList<MPLiveTopic> added = new ArrayList<>();

        MPVisibleRegion visibleRegion = null;
        // A projection that cannot give its visible region throws IllegalStateException. The error
        // is logged and building topics are skipped, but location topics are still built below.
        try
        {
             visibleRegion = ((MapControl.MapControlImpl)this.mapControl).getClusterRenderer().getCameraController().getProjection().getVisibleRegion();
        } catch (IllegalStateException e)
        {
            MPDebugLog.LogE("d1", "IllegalStateException caught: " + e.getMessage());
        }
        if (visibleRegion != null)
        {
            // Corners in the order far-left, far-right, near-right, near-left, which walks the
            // region's outline.
            ArrayList<MPLatLng> locationsVisibleOnMap = new ArrayList<>();
            locationsVisibleOnMap.add(visibleRegion.farLeft);
            locationsVisibleOnMap.add(visibleRegion.farRight);
            locationsVisibleOnMap.add(visibleRegion.nearRight);
            locationsVisibleOnMap.add(visibleRegion.nearLeft);

            double area = 0;

            if (locationsVisibleOnMap.size() >= 3)
            {
                // Spherical polygon area of the visible region
                MPLatLng prev = locationsVisibleOnMap.get(locationsVisibleOnMap.size() - 1);
                // Each edge adds twice the angle formed from the tangents of its endpoints' half
                // polar angles and their longitude difference. The sum is the signed spherical
                // excess, and starting from the last corner makes the closing edge part of the
                // sum.
                double theta1 = Math.PI / 2 - Math.toRadians(prev.getLat());
                double phi1 = Math.toRadians(prev.getLng());
                double tan1 = Math.tan(theta1 / 2);

                for (MPLatLng point : locationsVisibleOnMap)
                {
                    double theta3 = Math.PI / 2 - Math.toRadians(point.getLat());
                    double phi3 = Math.toRadians(point.getLng());
                    double tan3 = Math.tan(theta3 / 2);
                    double deltaPhi = phi3 - phi1;

                    double atan2 = Math.atan2(Math.sin(deltaPhi) * (tan1 * tan3), 1 + Math.cos(deltaPhi) * (tan1 * tan3));

                    area = area + 2 * atan2;

                    theta1 = theta3;
                    phi1 = phi3;
                    tan1 = tan3;
                }

                // Scaling by 6371009 squared, the mean Earth radius in metres, turns the excess in
                // steradians into square metres; the absolute value below drops the sign that
                // comes from the winding direction.
                area = area * (6371009.0 * 6371009.0);
            }

            area = Math.abs(area);
            for (MPBuilding building : new ArrayList<>(buildings))
            {
                MPFloor currentFloor = building.getFloorByIndex(floorIndex);

                // A building gets a floor-wide topic only when its current floor's geometry area
                // is at least 5% of the visible area. With a visible area of 1,000,000, the
                // threshold is 50,000, so a floor of 40,000 gets no floor topic. Buildings without
                // a floor at this index are skipped.
                if (currentFloor != null && currentFloor.getGeometry().getArea() >= area * 0.05)
                {
                    MPFloor floor = (MPFloor) building.initFloors().get(floorIndex);
                    LiveTopicCriteria topicCriteria = null;
                    if (floor != null)
                    {
                        // For "any" the criteria leave the domain type unset; otherwise they are
                        // limited to this domain.
                        if (domainType.equals("any"))
                        {
                            topicCriteria = LiveTopicCriteria.getBuilder(dataSetId).setBuildingId(building.getId()).setFloorId(floor.getFloorId()).build();
                        }
                        else
                        {
                            topicCriteria = LiveTopicCriteria.getBuilder(dataSetId).setBuildingId(building.getId()).setFloorId(floor.getFloorId()).setDomainType(domainType).build();
                        }
                    }

                    if (topicCriteria != null)
                    {
                        added.add(topicCriteria);
                    }
                }
            }
        }

        // One location topic is added for every non-null location passed in, whether visible or
        // not.
        for (MPLocation location : locations)
        {
            LiveTopicCriteria liveTopicCriteria;
            if (location == null) { continue; }
            if (domainType.equals("any"))
            {
                liveTopicCriteria = LiveTopicCriteria.getBuilder(dataSetId).setLocationId(location.getLocationId()).build();
            }
            else
            {
                liveTopicCriteria = LiveTopicCriteria.getBuilder(dataSetId).setLocationId(location.getLocationId()).setDomainType(domainType).build();
            }
            added.add(liveTopicCriteria);
        }

        ArrayList<MPLiveTopic> removed = new ArrayList<>();
        // Topics are matched with equals. For example, existing {A, B} against wanted {B, C}
        // unsubscribes A and subscribes only C, leaving existing as {B, C}. Wanted topics that are
        // already held are taken out of added so they are not subscribed twice.
        for (MPLiveTopic topic : existingTopics)
        {
            if (!added.contains(topic))
            {
                removed.add(topic);
            }
            else
            {
                added.remove(topic);
            }
        }
        if (removed.size() > 0)
        {
            LogEntry logEntry = LogEntry.create(LogDomain.LIVE_DATA, Event.SUBSCRIPTION_STOPPED).addParameter("domain_type", domainType);
            LogManager.getInstance().logEntry(logEntry);
        }
        for (MPLiveTopic topic : removed)
        {
            liveDataManager.unsubscribeTopic(topic);
        }
        // The stored list is edited in place, so the per-domain or merged field sees the updated
        // topics without being reassigned.
        existingTopics.removeAll(removed);

        if (added.size() > 0)
        {
            // New topics are subscribed in one batch call and only then recorded in the stored
            // list.
            liveDataManager.subscribeTopics(added);
            LogEntry logEntry = LogEntry.create(LogDomain.LIVE_DATA, Event.SUBSCRIPTION_STARTED).addParameter("domain_type", domainType);
            LogManager.getInstance().logEntry(logEntry);
            existingTopics.addAll(added);
        }
    }

}
