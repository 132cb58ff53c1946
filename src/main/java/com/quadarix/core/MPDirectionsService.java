package com.quadarix.core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quadarix.core.MPDistanceMatrixResponse.DistanceMatrixElement;
import com.quadarix.core.MPDistanceMatrixResponse.Row;
import com.quadarix.core.errors.MIError;
import com.quadarix.core.errors.MIErrorEnum;
import com.quadarix.core.errors.QuadaRixException;
import com.quadarix.core.models.MPIMapProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The {@code MPDirectionsService} class provides functionality to query for directions for
 * origin and destination points that may be outside or inside venues.
 *
 * <h2>Querying for directions</h2>
 * <p>
 * Call {@link MPDirectionsService#query(MPPoint, MPPoint) query(MPPoint, MPPoint)} with an origin and a destination point.
 * The result is delivered to the {@link OnRouteResultListener} set with
 * {@link MPDirectionsService#setRouteResultListener(OnRouteResultListener) setRouteResultListener(OnRouteResultListener)}.
 * </p>
 * <p>
 * Use {@link MPDirectionsService#setTravelMode(String) setTravelMode(String)} to set the desired mode of transportation,
 * e.g. walking, cycling, driving, etc.
 * </p>
 * <p>
 * Use {@link MPDirectionsService#addAvoidWayType(String) addAvoidWayType(String)} to set way types to avoid.
 * </p>
 *
 * <h2>Results</h2>
 * <p>
 * If results were found, the callback will receive an {@link MPRoute} object describing the results.
 * The {@link MPRoute} will contain a list of {@link MPRouteLeg} objects ordered from origin to destination, each with an inner list of {@link MPRouteStep} objects.
 * </p>
 */
public final class MPDirectionsService implements MPDirectionsServiceInterface {

    /**
     * One fair lock shared by every instance. processMatrixResponse and onRouteReceived hold it
     * while they read and write the matrix and route fields, so responses arriving on different
     * threads are handled one at a time. Every return path in those methods must unlock it first,
     * including the early error returns.
     */
    private static final Lock routeLock              = new ReentrantLock(true);
    RouteWaypoint             entryWaypoint;
    // How many entry points to use from the entry point search results
    int                       twoSidedEntryLimit   = 10;
    int                       singleSidedEntryLimit = 25;

    /**
     * These are static, so all instances share one engine and one graph. They are used for offline
     * routing and for the entry point search, and they stay null until setNetworkConfig and
     * setGraph are called.
     */
    private static NetworkConfig routingEngine;
    private static GraphList     routeGraphData;

    private final List<String> avoidedWayTypes        = new ArrayList<>();
    private boolean            isDeparture      = true;
    private Date               time             = null;
    private String             travelMode       = "WALKING";
    private OnRouteResultListener routeResultListener;

    private       MPIMapProvider          mapProvider;

    /**
     * These hold partial routes until all parts of a query have arrived. In routeMode 0,
     * originRoute holds the route inside the graph and destinationRoute the route outside it,
     * whichever side is the origin. In routeMode 1, originRoute is leg 1, destinationRoute is the
     * connecting leg 2 and externalRoute is leg 3.
     */
    private MPRoute                originRoute;
    private MPRoute                destinationRoute;
    private MPRoute                externalRoute;

    /**
     * 1 when origin and destination lie in two different graphs, 0 when only one of them lies in a
     * graph. It is only read by processMatrixResponse and onRouteReceived.
     */
    private       int                          routeMode;
    /**
     * In routeMode 0 this holds the graph of whichever point is indoors, even when that point is
     * the destination.
     */
    private       String                       originGraphId;
    private       String                       destinationGraphId;

    // result objects
    private MPDistanceMatrixResponse originVenueMatrix;
    /**
     * Each multi-part query fills these three matrices. The choice of entry points waits until all
     * the matrices its mode needs are non-null.
     */
    private MPDistanceMatrixResponse destinationVenueMatrix;
    private MPDistanceMatrixResponse externalMatrix;
    private final String      language;
    private List<MPUserRole> userRoles = QuadaRix.getAppliedUserRoles();

    /**
     * Constructor for creating an instance of MPDirectionsService.
     *
     * @param ctx not used
     * @see #MPDirectionsService()
     *
     * @deprecated Deprecated since 4.1.0 Use {@link MPDirectionsService#MPDirectionsService()} instead
     */
    @Deprecated(since = "4.1.0")
    public MPDirectionsService(Context ctx) {
        this();
    }

    /**
     * Default constructor for creating an instance of MPDirectionsService.
     */
    public MPDirectionsService() {
        int languageState = LanguageManager.NONE;
        // Every instance uses "en". buildConfig and requestRoute pass it on.
        language = "en";
    }

    /**
     * Add a specific way type to avoid {@link MPWayType}
     *
     * @param wayType Way type to avoid
     */
    public void addAvoidWayType(String wayType) {
        avoidedWayTypes.add(wayType);
    }

    /**
     * Remove all the avoided way types that have previously been added.
     */
    public void clearWayType() {
        avoidedWayTypes.clear();
    }

    /**
     * Get results for a distance matrix query providing a list of origins and the
     * list of destinations. The distance matrix results are returned asynchronously
     * through a callback.
     *
     * @param origins          A list of origins
     * @param destinations     A list of destination points
     * @param labels           Passed on to the matrix client.
     * @param matrixResultCallback The result listener receiving the callback when the result is ready.
     *
     */
    public void getMatrix (final List<MPPoint> origins,
                           final List<MPPoint> destinations,
                           final String labels,
                           @NonNull final OnDistanceMatrixResultListener matrixResultCallback) {
        final DistanceMatrixService mpMatrix = new DistanceMatrixService(labels);

        mpMatrix.getMatrix(origins, destinations, (result, error) -> {
            // A response with neither a result nor an error is turned into error 3008, so the
            // callback always receives at least one non-null value.
            if (error == null && result == null) {
                error = new MIError(3008);
            }

            matrixResultCallback.onDistanceMatrixResult(result, error);
        }, false);
    }

    /**
     * @param originPoint      the departing point for the route
     * @param destinationPoint the destination point for the route
     */
    @Override
    public void query(final MPPoint originPoint, final MPPoint destinationPoint) {
        // Reset results from earlier queries
        originRoute           = null;
        destinationRoute      = null;
        externalRoute         = null;
        externalMatrix        = null;
        originVenueMatrix     = null;
        destinationVenueMatrix = null;

        // check for graph containment
        final String originGraphId = getGraphIdForPoint(originPoint);
        final String destinationGraphId = getGraphIdForPoint(destinationPoint);

        // Only a point inside a graph that belongs to a known venue gets a graph id. A point
        // inside a graph with no matching venue is routed as if it were outside.
        if (originGraphId == null && destinationGraphId == null) {
            // neither point is inside a venue graph - request an external route
            requestRoute(originPoint, destinationPoint, null);
        } else if ((originGraphId != null) && (destinationGraphId != null)) {
            // both from and to are inside graphs

            if (originGraphId.equalsIgnoreCase(destinationGraphId)) {
                // both points are in the same graph, so a single route request is enough
                logDirectionsEvent();
                // This request delivers its result straight to the listener. routeMode is not used
                // on this path.
                requestRoute(originPoint, destinationPoint, originGraphId);
            } else {
                // We are going from one graph to another graph
                // so get matrices for 1) origin to entries of origin graph 2) entries of destination graph to destination point,
                // 3) between the entries of these two graphs

                routeMode = 1;
                this.originGraphId = originGraphId;
                this.destinationGraphId = destinationGraphId;

                // calculate limited number of entry points for each graph
                List<RouteWaypoint> originEntryPoints = findEntryPoints(originGraphId,  travelMode, destinationPoint, twoSidedEntryLimit);
                List<RouteWaypoint> destinationEntryPoints = findEntryPoints(destinationGraphId, travelMode, originPoint, twoSidedEntryLimit);

                if ((originEntryPoints == null || originEntryPoints.isEmpty())
                        || (destinationEntryPoints == null || destinationEntryPoints.isEmpty())) {
                    // NO ROUTES FOUND - inform the listener via the callback and return
                    deliverResult(null, new MIError(3011));
                    return;
                }

                // Calculate origins to entries of origin graph
                requestDistanceMatrix(Collections.singletonList(originPoint),
                                      toPoints(originEntryPoints),
                                      originPoint,
                                      destinationPoint,
                                      originGraphId,
                                      true);

                // calculate entries of destination graph to point of destination
                requestDistanceMatrix(toPoints(destinationEntryPoints),
                                      Collections.singletonList(destinationPoint),
                                      originPoint,
                                      destinationPoint,
                                      destinationGraphId,
                                      false);

                // calculate entries to entries
                requestDistanceMatrix(toPoints(originEntryPoints),
                                      toPoints(destinationEntryPoints),
                                      originPoint,
                                      destinationPoint,
                                      null,
                                      false);
                logDirectionsEvent();
            }
        } else {
            // The matrix that includes the outdoor point is requested with a null graph, so it
            // goes to the map provider's matrix service. The indoor matrix goes through
            // DistanceMatrixService. The isOrigin flag passed to both calls tells
            // processMatrixResponse which side is indoors: false when the destination is indoors,
            // true when the origin is indoors.
            routeMode = 0;
            List<MPPoint> pointList = new ArrayList<>();
            pointList.add(originPoint);

            List<MPPoint> destinationList = new ArrayList<>();
            destinationList.add(destinationPoint);

            if (originGraphId == null) {
                // from is outside and destination point is in a graph
                this.originGraphId = destinationGraphId;

                // calculate limited number of entry points, closest to the origin first
                List<RouteWaypoint> destEntryPoints = findEntryPoints(destinationGraphId,  travelMode, originPoint, singleSidedEntryLimit);

                // NO ROUTES FOUND - inform the listener via the callback and return
                if (destEntryPoints == null || destEntryPoints.size() == 0) {
                    deliverResult(null,new MIError(3011));
                    return;
                }

                // Calculate origin from outside to entry points of the graph
                requestDistanceMatrix(pointList,
                                      toPoints(destEntryPoints),
                                      originPoint,
                                      destinationPoint,
                                      null,
                                      false);

                // calculate entry to point of destination
                requestDistanceMatrix(toPoints(destEntryPoints),
                                      destinationList,
                                      originPoint,
                                      destinationPoint,
                                      this.originGraphId,
                                      false);
                logDirectionsEvent();
            } else {
                // from is in a graph and destination is outside
                this.originGraphId = originGraphId;

                // calculate limited number of entry points, closest to the destination first
                List<RouteWaypoint> originEntryPoints = findEntryPoints(originGraphId,  travelMode, destinationPoint, singleSidedEntryLimit);

                // NO ROUTES FOUND - inform the listener via the callback and return
                if (originEntryPoints == null || originEntryPoints.size() == 0) {
                    deliverResult(null,new MIError(3011));
                    return;
                }

                // Calculate origin inside the graph to entry points of the graph
                requestDistanceMatrix(pointList,
                                      toPoints(originEntryPoints),
                                      originPoint,
                                      destinationPoint,
                                      originGraphId,
                                      true);

                // calculate entry to point of destination outside
                requestDistanceMatrix(toPoints(originEntryPoints),
                                      destinationList,
                                      originPoint,
                                      destinationPoint,
                                      null,
                                      true);
                logDirectionsEvent();
            }
        }
    }

    /**
     * Sets whether the time set with {@link #setTime(Date)} is a departure time ({@code true}, the default)
     * or an arrival time ({@code false}).
     *
     * @param isDeparture if the time is a departure time
     */
    public void setIsDeparture(final boolean isDeparture) {
        this.isDeparture = isDeparture;
    }

    /**
     * A listener for the route results.
     *
     * @param routeResultCallback the result listener receiving the callback when the result is ready.
     */
    public void setRouteResultListener(OnRouteResultListener routeResultCallback) {
        routeResultListener = routeResultCallback;
    }

    /**
     * Sets the time used for the route, either as departure or arrival time, see {@link #setIsDeparture(boolean)}.
     *
     * @param arrivalTime the time to use for the route
     */
    public void setTime(Date arrivalTime) {
        this.time = arrivalTime;
    }

    /**
     * Sets the mode of travelling between the origin location and the destination. The {@link MPTravelMode MPTravelMode} class contains all the available types of travel.
     * The default setting is walking.
     *
     * @param travelMode the mode of travel.
     */
    public void setTravelMode(String travelMode) {
        this.travelMode = travelMode;
    }

    /**
     * Delivers a route or an error to the route result listener, if one is set.
     *
     * @param result the route, or null
     * @param error  the error, or null
     */
    void deliverResult(@Nullable MPRoute result, @Nullable MIError error) {
        // Without a listener the result is dropped and no thread is started.
        if (routeResultListener != null) {
            // Process the route result on a background thread
            new Thread(() -> {
                if (result != null) {
                    result.setRestrictions(avoidedWayTypes.toArray(new String[0]));
                    // An indoor leg that follows an outdoor leg gets "Walk inside building" on its
                    // first step. An indoor leg that comes before an outdoor leg gets "Walk
                    // outside" on its last step. The first leg and the last leg are only compared
                    // with one neighbour.
                    for (int idx = 0; idx < result.getLegs().size(); idx++) {
                        MPRouteLeg routeLeg = result.getLegs().get(idx);
                        if (!routeLeg.getSteps().isEmpty() && routeLeg.getSteps().get(0).isInsideBuilding()) {

                            if (idx != 0) {
                                MPRouteLeg prevLeg = result.getLegs().get(idx - 1);

                                if (prevLeg.getSteps().get(0).isOutsideOnVenue() || prevLeg.getSteps().get(0).isOutsideVenue()) {
                                    routeLeg.getSteps().get(0).setHtmlInstructions("Walk inside building");
                                }
                            }

                            if (idx != result.getLegs().size() - 1) {
                                MPRouteLeg nextLeg = result.getLegs().get(idx + 1);

                                if (nextLeg.getSteps().get(0).isOutsideVenue() || nextLeg.getSteps().get(0).isOutsideOnVenue()) {
                                    routeLeg.getSteps().get(routeLeg.getSteps().size() - 1).setHtmlInstructions("Walk outside");
                                }
                            }
                        }
                    }
                }

                routeResultListener.onRouteResult(result, error);
            }).start();
        }
    }

    /**
     * Provide the graph data for the directions service to use
     * while calculating directions.
     */
    static void setGraph(final GraphList graph) {
        MPDirectionsService.routeGraphData = graph;
    }

    /**
     * Provide a pathfinding routing engine for the directions service to use
     * while calculating directions.
     */
    static void setNetworkConfig(final NetworkConfig warpEngine) {
        MPDirectionsService.routingEngine = warpEngine;
    }

    /**
     * Checks whether the routing engine has been set previously or not
     */
    static boolean hasNetworkConfig() {
        return MPDirectionsService.routingEngine != null;
    }


    /**
     * Checks whether the graph data has been set previously or not
     */
    static boolean hasGraph() {
        return MPDirectionsService.routeGraphData != null;
    }

    /**
     * @return the initialized map provider, null if MapControl doesn't exist
     */
    MPIMapProvider resolveProvider() {
        // The provider is looked up once and then cached. If MapControl is missing, the listener
        // receives error 20, and callers return without making a request.
        if (mapProvider == null) {
            MapControl mapControl = QuadaRix.getInstance().getMapControl();
            if (mapControl == null) {
                MPDebugLog.LogE("MPDirectionsService", "MPDirectionsService requires a running mapControl instance");

                deliverResult(null,
                        new MIError(20, "Cannot create external route, MapControl has not been initialized"));
                return null;
            }

            mapProvider = mapControl.getMapProvider();
        }

        return mapProvider;
    }

    /**
     * @param result the received distance matrix
     * @return 0: Everything succeeded and routes were requested. Any other value tells which step failed,
     * e.g. 1: no entry points found, 2: unable to parse venue matrix, 3: unable to parse external matrix, 4: unable to parse matrices
     */
    private int processMatrixResponse(final MPDistanceMatrixResponse result, boolean internalResult, MPPoint location, MPPoint destination, boolean origin) {
        // The return value is only compared with 0. Any other value makes the caller deliver a
        // null route with a null error.
        routeLock.lock();
        try {
        // The list is sorted by distance to the outdoor point, as in query, so indexes match the
        // matrix. In routeMode 1 this list only decides whether to go on. The pairwise pass below
        // fetches both sides again with twoSidedEntryLimit.
        final List<RouteWaypoint> entrypoints = findEntryPoints(originGraphId, travelMode, origin ? destination : location, singleSidedEntryLimit);
        // dont do anything if we cannot find the matching entry points
        if (FormatUtils.isNullOrEmpty(entrypoints)) {
            MPDebugLog.LogW("MPDirectionsService", "No entry points found! Not able to give a response from matrixResultReceiver");

            routeLock.unlock();
            return 1;
        }


        // store the matrix by the kind of result it is
        if (internalResult) {
            // In routeMode 1, the isOrigin flag separates the origin graph matrix from the
            // destination graph matrix. In routeMode 0 there is only one indoor matrix.
            if (routeMode != 0) {
                if (origin) {
                    originVenueMatrix = result;
                } else {
                    destinationVenueMatrix = result;
                }
            } else {
                originVenueMatrix = result;
            }
        } else {
            externalMatrix = result;
        }

        // calculate external service routing for points
        if ((routeMode == 0) && (externalMatrix != null) && (originVenueMatrix != null)) {
            List<Row> venueRows      = originVenueMatrix.getRows();
            List<Row> externalRows    = externalMatrix.getRows();

            if ((venueRows == null) || (venueRows.size() == 0) || (venueRows.get(0).getElements() == null) || (venueRows.get(0).getElements().size() == 0)) {
                if (MPDebugLog.isDeveloperMode()) {
                    boolean matrixRowsIsNull = venueRows == null;
                    boolean matrixRowsSizeIsZero = matrixRowsIsNull || venueRows.size() == 0;
                    boolean matrixRowsFirstElementElementsIsNull = matrixRowsSizeIsZero || venueRows.get(0).getElements() == null;
                    boolean matrixRowsFirstElementElementsSizeIsZero = matrixRowsFirstElementElementsIsNull || venueRows.get(0).getElements().size() == 0;
                    StringBuilder builder = new StringBuilder();
                    builder.append("Unable to parse the given venue matrix. Not able to give a proper response from matrixResultReceiver");

                    builder.append("\n-- internMatrixRowsIsNull: ").append(matrixRowsIsNull);

                    builder.append("\n-- internMatrixRowsSizeIsZero: ").append(matrixRowsSizeIsZero);

                    builder.append("\n-- internMatrixRowsFirstElementElementsIsNull: ").append(matrixRowsFirstElementElementsIsNull);

                    builder.append("\n-- internMatrixRowsFirstElementElementsSizeIsZero: ").append(matrixRowsFirstElementElementsSizeIsZero);
                    MPDebugLog.LogW("MPDirectionsService", builder.toString());
                }

                routeLock.unlock();
                return 2;
            }

            if ((externalRows == null) || (externalRows.size() == 0) || (externalRows.get(0).getElements() == null) || (externalRows.get(0).getElements().size() == 0)) {
                MPDebugLog.LogW("MPDirectionsService", "Unable to parse the given external matrix. " + "Not able to give a proper response from matrixResultReceiver");

                routeLock.unlock();
                return 3;
            }

            // origin to entries
            int rowCount = venueRows.size();
            int googleRowCount = externalRows.size();

            List<DistanceMatrixElement> venueElements = venueRows.get(0).getElements();
            List<DistanceMatrixElement> googleElements = externalRows.get(0).getElements();

            int count = entrypoints.size();
            int index = -1;
            // The search starts at MAX_VALUE, so the first valid sum replaces it.
            double totalTime = Double.MAX_VALUE * 1.0;

            // loop over all entry points
            for (int i = 0; i < count; i++) {
                // now grab the origin data
                double venueTrip;
                double externalTrip;
                // When origin is false, the origin is outdoors: the venue matrix is N x 1 (row i,
                // element 0) and the external matrix is 1 x N (element i). When origin is true,
                // the layouts are the other way round.
                if (!origin) {
                    if ((rowCount > i) && (venueRows.get(i).getElements().get(0).getStatus()).equalsIgnoreCase("OK")){
                        venueTrip = venueRows.get(i).getElements().get(0).getDuration();
                    }
                    else{
                        // -1.0 marks a missing or non-OK duration. An entry only competes if both
                        // of its parts are 0 or more.
                        venueTrip = -1.0;
                    }

                    if ((googleElements.size() > i) && (googleElements.get(i).getStatus()).equalsIgnoreCase("OK")){
                        externalTrip = googleElements.get(i).getDuration();
                    }
                    else{
                        externalTrip = -1.0;
                    }
                } else {
                    if ((venueElements.size() > i) && (venueElements.get(i).getStatus()).equalsIgnoreCase("OK")){
                        venueTrip = venueElements.get(i).getDuration();
                    }
                    else{
                        venueTrip = -1.0;
                    }


                    if ((googleRowCount > i) && (googleRowCount > i) && (externalRows.get(i).getElements().get(0).getStatus()).equalsIgnoreCase("OK")){
                        externalTrip = externalRows.get(i).getElements().get(0).getDuration();
                    }
                    else{
                        externalTrip = -1.0;
                    }
                }

                // Picks the entry with the lowest sum of the two parts. For example, entry 0 with
                // 120 + 300 = 420 beats entry 1 with 90 + 400 = 490, so index becomes 0.
                if ((venueTrip >= 0.0) && (externalTrip >= 0.0) && (venueTrip + externalTrip) < totalTime) {
                    totalTime = externalTrip + venueTrip;
                    index = i;
                }
            }

            // outside (origin) to graph
            if (index >= 0) {
                // not needed anymore
                externalMatrix = null;
                originVenueMatrix = null;

                MPPoint entry = entrypoints.get(index).point;

                // ensure the entry point last used is cleared
                entryWaypoint = null;

                // Origin indoors: both routes are tagged with true. onRouteReceived then stores
                // the indoor route in originRoute and merges it ahead of the outdoor route.
                if (origin == true){
                    RouteWaypoint entryPoint = entrypoints.get(index);

                    // route from the origin to the entry point inside the graph, then from the entry point to the destination outside
                    requestRouteWithCallback(location, entry, originGraphId, true);
                    requestRouteWithCallback(entry, destination, null, true);
                } else {
                    // Origin outdoors: both routes are tagged with false, so the outdoor route is
                    // merged first. The entry waypoint is kept so that its label can be put on the
                    // start of the indoor route.
                    entryWaypoint = entrypoints.get(index);
                    requestRouteWithCallback(location, entry, null, false);
                    requestRouteWithCallback(entry, destination, originGraphId, false);
                }
            } else {
                MPDebugLog.LogW("MPDirectionsService",
                        "Unable to parse the given matrices. " + "Not able to give a proper response from matrixResultReceiver");

                routeLock.unlock();
                return 4;
            }

            // caluclate indoors routes - venue to venue
        } else if ((routeMode == 1) && (externalMatrix != null) && (originVenueMatrix != null) && (destinationVenueMatrix != null)) {
            // Layouts as built in query: the origin matrix is 1 x N (origin to its N entries), the
            // destination matrix is M x 1 (entries to destination), and the external matrix is N x
            // M (entry to entry).
            List<Row> originMatrixRows = originVenueMatrix.getRows();
            List<Row> googleRows        = externalMatrix.getRows();
            List<Row> destinationRows   = destinationVenueMatrix.getRows();

            if ((originMatrixRows == null) || (originMatrixRows.size() == 0) || (originMatrixRows.get(0).getElements() == null) || (originMatrixRows.get(0).getElements().size() == 0)) {
                MPDebugLog.LogW("MPDirectionsService",
                        "Unable to parse the given " + "origin venue matrix. Not able to give a proper response from matrixResultReceiver");

                routeLock.unlock();
                return 5;
            }

            if ((destinationRows == null) || (destinationRows.size() == 0) || (destinationRows.get(0).getElements() == null) || (destinationRows.get(0).getElements().size() == 0)) {
                MPDebugLog.LogW("MPDirectionsService",
                        "Unable to parse the given destination venue matrix. Not able to give a proper response from matrixResultReceiver");

                routeLock.unlock();
                return 6;
            }

            if ((googleRows == null) || (googleRows.size() == 0) || (googleRows.get(0).getElements() == null) || (googleRows.get(0).getElements().size() == 0)) {
                MPDebugLog.LogW("MPDirectionsService", "Unable to parse the given external matrix. " + "Not able to give a proper response from matrixResultReceiver");

                routeLock.unlock();
                return 7;
            }

            List<RouteWaypoint> originEntrypoints      = findEntryPoints(originGraphId,         travelMode, destination, twoSidedEntryLimit);
            List<RouteWaypoint> destinationEntrypoints = findEntryPoints(destinationGraphId,    travelMode, location,    twoSidedEntryLimit);

            if ((originEntrypoints == null) || (destinationEntrypoints == null)) {
                MPDebugLog.LogW("MPDirectionsService", "Entrypoints not found. Not able to give a proper response from matrixResultReceiver");

                routeLock.unlock();
                return 8;
            }

            // start calculations
            int originRowCount = originEntrypoints.size();
            int destRowCount = destinationEntrypoints.size();
            int bestA = -1, bestB = -1;
            double totalTime = Double.MAX_VALUE * 1.0;
            double org, dest, google = -1.0;
            List<DistanceMatrixElement> originMatrixRow = originMatrixRows.get(0).getElements();
            // a loop over the entry points
            for (int row = 0; row < originRowCount; row++) {
                for (int col = 0; col < destRowCount; col++) {
                    // now grab the origin data
                    if ((originMatrixRow.size() > row) && (originMatrixRow.get(row).getStatus()).equals("OK")){
                        org = originMatrixRow.get(row).getDuration();
                    }
                    else{
                        org = -1.0;
                    }

                    // the duration between the entries is read here and added to the trip of this pair below
                    google = -1.0;
                    if (googleRows.size() > row) {
                        List<DistanceMatrixElement> googleCols = googleRows.get(row).getElements();

                        if ((googleCols != null)) {
                            DistanceMatrixElement distanceElement = googleCols.size() > col ? googleCols.get(col) : null;
                            if (distanceElement != null && distanceElement.getStatus().equals("OK")){
                                google = distanceElement.getDuration();
                            }

                        }
                    }

                    // now grab the destination data
                    if ((destinationRows.size() > col) && (destinationRows.get(col).getElements().get(0).getStatus().equals("OK"))){
                        dest = destinationRows.get(col).getElements().get(0).getDuration();
                    }
                    else{
                        dest = -1.0;
                    }

                    if ((dest == -1.0) && (destinationRows.size() > col)) {
                        List<DistanceMatrixElement> rows = destinationRows.get(col).getElements();

                        for (DistanceMatrixElement element : rows) {
                            if (element.getStatus().equals("OK")) {
                                if (dest > element.getDuration()) {
                                    dest = element.getDuration();
                                }
                            }
                        }
                    }

                    if ((org >= 0.0) && (google >= 0.0) && (dest >= 0.0) && ((org + google + dest) < totalTime)) {
                        totalTime = org + google + dest;
                        bestA = row;
                        bestB = col;
                    }
                }
            }

            if ((bestA < 0) || (bestB < 0)) {
                MPDebugLog.LogW("MPDirectionsService",
                        "Unable to parse the given matrices. Not able to give a proper response from matrixResultReceiver");

                routeLock.unlock();
                return 9;
            }

            // save the end result
            RouteWaypoint originEntryPoint = originEntrypoints.get(bestA);

            // make a graph entry point so we can use it as a transfer point
            entryWaypoint = destinationEntrypoints.get(bestB);

            MPPoint originEntry = originEntrypoints.get(bestA).point;
            MPPoint destinationEntry = destinationEntrypoints.get(bestB).point;

            // Leg 1: origin to origin graph entry
            requestRouteWithCallback(location, originEntry, originGraphId, true);

            // Leg 2: origin graph to destination graph
            requestRouteWithCallback(originEntry, destinationEntry, null, false);

            // Leg 3: destination entry in graph to destination point
            requestRouteWithCallback(destinationEntry, destination, destinationGraphId, false);
        }

        routeLock.unlock();
        return 0;
        } catch (RuntimeException e) {
            routeLock.unlock();
            throw e;
        }
    }

    private void logDirectionsEvent() {
        LogEntry event = LogEntry.create(LogDomain.DIRECTIONS, Event.DIRECTIONS_PERFORMED)
                .addParameter("provider", "google")
                .addParameter("travel_modes", travelMode);

        // Joins the values with commas, and deleteCharAt removes the trailing comma. For ["a","b"]
        // this builds "a,b,", which becomes "a,b". The size check keeps deleteCharAt from running
        // on an empty builder.
        if (avoidedWayTypes.size() != 0) {
            StringBuilder builder = new StringBuilder();
            for (String wayType : avoidedWayTypes) {
                builder.append(wayType + ",");
            }
            builder.deleteCharAt(builder.length() - 1);
            event.addParameter("avoids", builder.toString());
        }

        // The roles are read again on every event, so roles applied after construction are logged.
        userRoles = QuadaRix.getAppliedUserRoles();
        if (userRoles != null && userRoles.size() != 0) {
            StringBuilder builder = new StringBuilder();
            for (MPUserRole role : userRoles) {
                builder.append(role.getValue() + ",");
            }
            builder.deleteCharAt(builder.length() - 1);
            event.addParameter("user_roles", builder.toString());
        }

        LogManager logManager = LogManager.getInstance();
        logManager.logEntry(event);
    }

    /**
     * floorIndex carries a graph id here. A non-null value means the route runs inside that graph.
     */
    void requestRoute(final MPPoint origin, final MPPoint destination, final String floorIndex) {
        MPIMapProvider mapProvider = resolveProvider();
        if (mapProvider == null) {
            return;
        }

        boolean         isInside        = floorIndex != null;
        RouteQuery      routingRequest  = new RouteQuery(this.language, mapProvider.getDistanceMatrixService());
        RouteCalculator routingBuilder  = new RouteCalculator();
        
        // Inside a graph, the online path uses the current travel mode, time and avoids. The
        // offline path uses the local graph and always walks.
        if (isInside) {
            // with internet access use the directions request
            if (NetworkUtil.isOnline(null)) {
                routingRequest.setTravelMode(this.travelMode);

                if (this.time != null) {
                    routingRequest.setDeparture(this.time, this.isDeparture);
                }

                for (String wayType : this.avoidedWayTypes) {
                    routingRequest.addAvoidId(wayType);
                }

                routingRequest.routeListener = (route, error) -> deliverResult(route, error);

                routingRequest.queryRoute(origin, destination, floorIndex);
            } else {
                // without internet access use the offline graph routing
                routingBuilder.setGraph(MPDirectionsService.routeGraphData);
                routingBuilder.setNetwork(MPDirectionsService.routingEngine);
                routingBuilder.setTravelMode("WALKING");

                for (String wayType : this.avoidedWayTypes) {
                    routingBuilder.addFilter(wayType);
                }

                routingBuilder.setRouteListener((route, error) -> deliverResult(route, error));

                routingBuilder.calculateRoute(origin, destination, floorIndex);
            }
        } else {
            // outside, use the map provider's directions service
            if (NetworkUtil.isOnline(null)) {
                mapProvider.getDirectionsService().query(origin, destination, buildConfig(), (result, error) -> deliverResult(result, error));
            } else {
                deliverResult(null, new MIError(MIErrorEnum.ROUTING_DISTANCE_MATRIX_RESPONSE_ERROR));
            }
        }
    }

    /**
     * The google flag does not choose a service. It is carried through to onRouteReceived, where
     * it decides which field the route goes into and the order in which the legs are merged.
     */
    void requestRouteWithCallback(final MPPoint origin, final MPPoint destination, final String floorIndex, final boolean google) {
        MPIMapProvider mapProvider = resolveProvider();
        if (mapProvider == null) {
            return;
        }

        boolean isInside        = floorIndex != null;
        RouteQuery routingRequest  = new RouteQuery("en", mapProvider.getDistanceMatrixService());
        RouteCalculator routingBuilder  = new RouteCalculator();
        
        if (isInside) {
            // with internet access use the directions request
            if (NetworkUtil.isOnline(null)) {
                routingRequest.setTravelMode(this.travelMode);

                if (this.time != null) {
                    routingRequest.setDeparture(this.time, this.isDeparture);
                }

                for (String wayType : this.avoidedWayTypes) {
                    routingRequest.addAvoidId(wayType);
                }

                routingRequest.routeListener = (route, error) -> {
                    // An exception while copying the entry label is ignored, so the route is still
                    // passed to onRouteReceived.
                    if(!google) {
                        try {
                            route.getLegs().get(0).getSteps().get(0).getStartLocation().label = MPDirectionsService.this.entryWaypoint.label;
                        } catch (Exception e) {}
                    }

                    onRouteReceived(route, floorIndex, google);
                };

                routingRequest.queryRoute(origin, destination, floorIndex);
            } else {
                // without internet access use the offline graph routing
                routingBuilder.setGraph(MPDirectionsService.routeGraphData);
                routingBuilder.setNetwork(MPDirectionsService.routingEngine);
                routingBuilder.setTravelMode("WALKING");

                for (String wayType : this.avoidedWayTypes) {
                    routingBuilder.addFilter(wayType);
                }

                routingBuilder.setRouteListener((route, error) -> {
                    if(!google) {
                        try {
                            route.getLegs().get(0).getSteps().get(0).getStartLocation().label = MPDirectionsService.this.entryWaypoint.label;
                        } catch (Exception e) {}
                    }

                    onRouteReceived(route, floorIndex, google);
                });

                routingBuilder.calculateRoute(origin, destination, floorIndex);
            }
        } else {
            // outside, use the map provider's directions service
            if (NetworkUtil.isOnline(null)) {
                mapProvider.getDirectionsService().query(origin, destination, buildConfig(), (result, error) -> {
                    // An external error goes straight to the listener. Any parts already stored
                    // stay in their fields.
                    if (error != null) {
                        MPDebugLog.LogE("MPDirectionsService", "Could not resolve external directions");
                        deliverResult(null, error);
                    } else {
                        onRouteReceived(result, floorIndex, google);
                    }
                });
            } else {
                MPDebugLog.LogE("MPDirectionsService", "Could not resolve directions!");
                deliverResult(null, new MIError(MIErrorEnum.ROUTING_DISTANCE_MATRIX_RESPONSE_ERROR));
            }
        }
    }

    void onRouteReceived(final @Nullable MPRoute result, final String indoorsFloorIndex, boolean google) {
        routeLock.lock();
        try {
        boolean routeIsWithTransit = travelMode.equalsIgnoreCase("TRANSIT");

        boolean isInside = indoorsFloorIndex != null;

        // The lock is released before delivering, so the listener thread never waits on it.
        if (result == null) {
            routeLock.unlock();
            deliverResult(null, new MIError(MIErrorEnum.ROUTING_ROUTE_RESULT_PARSE_ERROR));
            return;
        }

        // Legs in a graph are flagged as QuadaRix legs, and outdoor legs are flagged as not.
        // deliverResult does not use this flag; it checks the first step of each leg.
        if (isInside) {
            for (MPRouteLeg leg : result.getLegs()) {
                leg.setQuadaRix(true);
            }

            // inside a graph
            if (routeMode != 0) {
                if (google) {
                    originRoute = result;
                } else {
                    externalRoute = result;
                }
            } else {
                originRoute = result;
            }
        } else {
            // outside route received
            destinationRoute = result;
            for (MPRouteLeg leg : result.getLegs()) {
                leg.setQuadaRix(false);
            }
        }

        if (routeMode == 0
                && originRoute != null
                && destinationRoute != null) {
            MPRoute mergedRoute;

            // The google flag sets the order: true puts the indoor legs first, false puts the
            // outdoor legs first. The MPRoute constructor gets the two parts in the same order as
            // the legs.
            if (google) {
                List<MPRouteLeg> mergedLegs = mergeLegs(originRoute.getLegs(), destinationRoute.getLegs(), true, routeIsWithTransit);
                mergedRoute = new MPRoute(mergedLegs, originRoute, destinationRoute);
            } else {
                List<MPRouteLeg> mergedLegs = mergeLegs(destinationRoute.getLegs(), originRoute.getLegs(), false, routeIsWithTransit);
                mergedRoute = new MPRoute(mergedLegs, destinationRoute, originRoute);
            }

            // The partial routes are cleared before delivery, so a late response cannot merge the
            // same parts again.
            originRoute = destinationRoute = null;
            routeLock.unlock();
            deliverResult(mergedRoute, null);
            return;
        } else if (routeMode == 1
                && originRoute != null
                && destinationRoute != null
                && externalRoute != null) {
            // since we can have multiple legs, we need to convert to a list to do a join
            List<MPRouteLeg> mergedLegs = mergeLegs(originRoute.getLegs(), destinationRoute.getLegs(), true, routeIsWithTransit);
            // The legs are joined left to right: leg 1 with leg 2, then that result with leg 3.
            // Each join can merge the legs on either side of a boundary.
            MPRoute mergedRoute        = new MPRoute(mergedLegs, originRoute, destinationRoute);

            // join with the legs of the destination graph route
            mergedLegs = mergeLegs(mergedLegs, externalRoute.getLegs(), false, routeIsWithTransit);
            mergedRoute = new MPRoute(mergedLegs, mergedRoute, externalRoute);

            // all routes received, so call it done
            externalRoute = originRoute = destinationRoute = null;
            routeLock.unlock();
            deliverResult(mergedRoute, null);
            return;
        }
        routeLock.unlock();
        } catch (RuntimeException e) {
            routeLock.unlock();
            throw e;
        }
    }


    /**
     * Merges the two legs list together by joining the last leg of the first list and the first leg
     * of the second list into one leg where possible.
     *
     * @param from         leg list where the end leg point should be used as endpoint
     * @param to           leg list where the start leg point should be used as startpoint
     * @param isOrigin     whether the first list is the origin side of the route
     * @param transitRoute whether the route uses transit
     *
     * @return merged list of legs
     */
    private List<MPRouteLeg> mergeLegs(List<MPRouteLeg> from, List<MPRouteLeg> to, boolean isOrigin, boolean transitRoute) {
        List<MPRouteLeg> mergedLegs = new ArrayList<>();

        // If one list is empty, the other list itself is returned without being copied.
        if (FormatUtils.isNullOrEmpty(from)) {
            return to;
        } else if (FormatUtils.isNullOrEmpty(to)) {
            return from;
        }

        // add all up until the last leg
        int count = from.size() - 1;

        // Every leg of the first list except the last is kept as is. For example, 3 legs from the
        // first list and 2 from the second give from[0], from[1], the merged boundary leg and
        // to[1], which is 4 legs. Without a merge there are 5.
        for (int i = 0; i < count; i++) {
            mergedLegs.add(from.get(i));
        }
        boolean addLast = true;
        // now take the last and the first from the list
        MPRouteLeg lastLeg = from.get(count);
        MPRouteLeg nextLeg = to.get(0);
        MPRouteStep lastStep = lastLeg.getSteps().get(lastLeg.getSteps().size() - 1);
        MPRouteStep nextStep = nextLeg.getSteps().get(0);



        // combine and add new leg that contains a connection element between the two
        float distance = lastLeg.getDistance() + nextLeg.getDistance();
        float duration = lastLeg.getDuration() + nextLeg.getDuration();

        if(!transitRoute){
            // otherwise the two legs are added separately
            boolean firstIsWalking = isOrigin || MPTravelMode.toVehicle(travelMode) == 0 || (entryWaypoint != null && entryWaypoint.index == 1);

            if(firstIsWalking) {
                ArrayList<MPRouteStep> steps = new ArrayList<>();
                // add all intermediate steps that the user need to walk

                for(MPRouteStep step : lastLeg.getSteps()) {
                    step.setTravelMode(travelMode);
                    step.setAbutters("");
                    step.setHighway("");
                }

                steps.addAll(lastLeg.getSteps());
                steps.addAll(nextLeg.getSteps());

                MPRouteLeg newLeg = new MPRouteLeg(distance,
                        duration,
                        lastLeg.getStartPoint(),
                        nextLeg.getEndPoint(),
                        steps);

                // The first step of the new leg is the first step of lastLeg, but it takes the
                // start label of nextLeg's first step.
                newLeg.getSteps().get(0).getStartLocation().label = nextLeg.getSteps().get(0).getStartLocation().label;
                mergedLegs.add(newLeg);
                addLast = false;
            }
        }
        else {
            // Cannot merge two vehicle modes
            if(!(lastStep.getTravelModeVehicle() != 0 || nextStep.getTravelModeVehicle() != 0)) {
                ArrayList<MPRouteStep> steps = new ArrayList<>();

                MPRouteStep entryStep = new MPRouteStep();
                if (isOrigin) {
                    entryStep.setManeuver(lastStep.getManeuver());
                    entryStep.setAbutters(lastStep.getAbutters());
                    entryStep.setHighway(travelMode);

                    // put the steps of the last leg in front of the sub steps of the next step
                    List<MPRouteStep> subSteps = nextStep.getSteps();
                    if (subSteps == null) {
                        entryStep.setTravelMode("WALKING");
                        entryStep.setSteps(lastLeg.getSteps());
                        nextStep = entryStep;
                    } else {
                        int len = lastLeg.getSteps().size();
                        // The steps are inserted at i, counting up from 0, so the steps of the
                        // last leg keep their order ahead of the existing sub steps.
                        for (int i =0; i < len; i++) {
                            subSteps.add(i, lastLeg.getSteps().get(i));
                        }
                        nextStep.setSteps(subSteps);
                    }

                    steps.add(nextStep);

                    // add the remaining steps of the next leg
                    List<MPRouteStep> allSteps =nextLeg.getSteps();
                    int stepCount = allSteps.size();
                    for (int i = 1; i < stepCount; i++) {
                        steps.add(allSteps.get(i));
                    }
                } else {
                    // add all steps of the last leg except for the last
                    List<MPRouteStep> allSteps = lastLeg.getSteps();
                    // All steps but the last are copied, because the last step is added below
                    // together with the sub steps appended to it.
                    int len = allSteps.size() - 1;
                    for (int i = 0; i < len; i++) {
                        steps.add(allSteps.get(i));
                    }

                    entryStep.setManeuver(nextStep.getManeuver());
                    entryStep.setAbutters(nextStep.getAbutters());
                    entryStep.setHighway(travelMode);

                    // append the steps of the next leg to the sub steps of the last step

                    List<MPRouteStep> subSteps = lastStep.getSteps();
                    if (subSteps == null) {
                        entryStep.setTravelMode("WALKING");
                        entryStep.setSteps(nextLeg.getSteps());
                        lastStep = entryStep;
                    } else {
                        subSteps.addAll(nextLeg.getSteps());
                        lastStep.setSteps(subSteps);
                    }

                    steps.add(lastStep);
                }

                MPRouteLeg newLeg = new MPRouteLeg(distance,
                        duration,
                        lastLeg.getStartPoint(),
                        nextLeg.getEndPoint(),
                        steps);

                newLeg.getSteps().get(0).getStartLocation().label = nextLeg.getSteps().get(0).getStartLocation().label;
                mergedLegs.add(newLeg);
                addLast = false;
            }
        }

        // add last two if  merge fails
        if (addLast) {
            mergedLegs.add(lastLeg);
            mergedLegs.add(nextLeg);
        }

        // add the remaining legs of the second list
        count = to.size();

        // The list starts at 1 because to.get(0) has already been merged or added.
        for (int i = 1; i < count; i++) {
            mergedLegs.add(to.get(i));
        }

        return mergedLegs;
    }

    String getGraphIdForPoint(final MPPoint point) {
        if (point != null) {
            GraphList data = MPDirectionsService.routeGraphData;
            if (data == null) {
                // If graph data is missing, developer mode throws. Otherwise the point is treated
                // as outside every graph.
                if (MPDebugLog.isDeveloperMode()) {
                    throw new QuadaRixException("MPDirectionsService.getGraphId(): Graph data hasn't been set");
                } else {
                    return null;
                }
            }
            RoutingGraph[] graphs = data.getGraphs();

            if (graphs == null) {
                if (MPDebugLog.isDeveloperMode()) {
                    throw new QuadaRixException("MPDirectionsService.getGraphId(): Graph data hasn't been set");
                } else {
                    return null;
                }
            }

            MPVenueCollection venueCollection = QuadaRix.getVenues();

            // The first graph that contains the point and belongs to a known venue wins, so the
            // order of the graph array matters when graphs overlap.
            for (RoutingGraph graph : graphs) {
                if (graph.isInsideGraphArea(point)) {
                    String graphId = graph.getGraphId();
                    // only graphs that belong to a known venue count
                    if (venueCollection != null && venueCollection.getVenueByGraphId(graphId) != null) {
                        return graphId;
                    }
                }
            }
        }

        return null;
    }

    List<RouteWaypoint> findEntryPoints(final String graphId, final String travelMode, MPPoint onPoint, int maxCount) {
        List<RouteWaypoint>      entries = null;
        RouteCalculator builder = new RouteCalculator();

        builder.setGraph(MPDirectionsService.routeGraphData);
        builder.setNetwork(MPDirectionsService.routingEngine);

        // Returns null when graphId is null or no waypoints are found. Callers treat null and an
        // empty list as no entry points.
        if (graphId != null) {
            final List<RouteWaypoint> allEntries = builder.findWaypoints(graphId, travelMode);

            if (allEntries != null) {
                int vehicle = MPTravelMode.toVehicle(travelMode);
                // sort the list of entrypoints based on distance to the 'other' point
                if (vehicle == 0 || vehicle == 1) {
                    // Sorting only happens for vehicle 0 or 1. The difference is cast to int, so
                    // distances less than 1 apart count as equal: 10.4 and 10.9 give (int) -0.5 =
                    // 0.
                    Collections.sort(allEntries, (first, second) -> (int) (first.point.distanceTo(onPoint) - second.point.distanceTo(onPoint)));
                }

                // limit the number of entry points
                if (allEntries.size() < maxCount) {
                    entries = allEntries;
                } else {
                    // subList returns a view of the sorted list, limited to its first maxCount
                    // entries.
                    entries = allEntries.subList(0, maxCount);
                }
            }
        }

        return entries;
    }

    private List<MPPoint> toPoints(List<RouteWaypoint> entryPoints) {
        List<MPPoint> points = new ArrayList<>();

        // The order of the entries is kept, so index i of the returned points matches waypoint i
        // in the matrix responses.
        for (RouteWaypoint entryPoint : entryPoints) {
            points.add(entryPoint.point);
        }

        return points;
    }

    private void requestDistanceMatrix(@NonNull List<MPPoint> origins,
                                       @NonNull List<MPPoint> destinations,
                                       @NonNull MPPoint originPoint,
                                       @NonNull MPPoint destinationPoint,
                                       @Nullable String floorIndex,
                                       boolean isOrigin) {
        // sanity check
        if (!NetworkUtil.isOnline(null)) {
            deliverResult(null, new MIError(MIErrorEnum.ROUTING_DISTANCE_MATRIX_RESPONSE_ERROR));
            return;
        }

        // floorIndex carries a graph id here. Non-null means an indoor matrix from
        // DistanceMatrixService; null means the map provider's matrix service.
        boolean internalResult = floorIndex != null;

        if (internalResult) {
            // matrix inside the graph
            final DistanceMatrixService mpMatrix = new DistanceMatrixService(floorIndex);

            mpMatrix.getMatrix(origins, destinations, (result, error) -> {
                if (error == null && result == null) {
                    error = new MIError(3008);
                }

                if (error == null) {
                    if (processMatrixResponse(result, true, originPoint, destinationPoint, isOrigin) != 0) {
                        deliverResult(null, null);
                    }
                } else {
                    deliverResult(null, error);
                }
            }, isOrigin);
        } else {

            MPIMapProvider mpiMapProvider = resolveProvider();
            if (mpiMapProvider == null) {
                return;
            }

            mpiMapProvider.getDistanceMatrixService().getMatrix(origins, destinations, (result, error) -> {
                if (error == null && result == null) {
                    error = new MIError(3008);
                }


                if (error == null) {
                    if (processMatrixResponse(result, false, originPoint, destinationPoint, isOrigin) != 0) {
                        deliverResult(null, null);
                    }
                } else {
                    deliverResult(null, error);
                }
            }, isOrigin);
        }
    }

    /**
     * Get the config that will be used in requesting routes
     */
    MPDirectionsConfig buildConfig() {
        MPDirectionsConfig.Builder builder = new MPDirectionsConfig.Builder();

        for (String wayType : avoidedWayTypes) {
            builder.addAvoidedWayType(wayType);
        }

        builder.setTravelMode(travelMode);

        // The same time is sent either as a departure time or as an arrival time, and null is
        // passed through when no time was set.
        if (isDeparture) {
            builder.setDepartureTime(time);
        } else {
            builder.setArrivalTime(time);
        }

        builder.setLanguage(language);

        return builder.build();
    }
}
