/*
 * Builds a directions request for one origin and destination, sends it asynchronously and reports
 * the first returned route, or an error, to routeListener, a field callers set directly. The last
 * successful result is kept as a cached record and replayed when the same points and graph id are
 * queried again; the setters for travel mode, avoid ids and departure drop that cache, so changed
 * options force a new request. The URL comes from a template and is then extended with avoid ids,
 * user role keys and transit timing, reusing one StringBuilder across calls.
 */
package com.quadarix.core;

import com.google.gson.JsonSyntaxException;
import com.quadarix.core.errors.MIError;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

final class RouteQuery
{
    /**
     * May be null; every result path checks it before calling, so results can arrive with nobody
     * to receive them.
     */
    OnRouteResultListener routeListener;
    private final MPDistanceMatrixServiceInterface distanceMatrixService;
    private final String language;

    /**
     * Reused map, emptied and refilled by each query.
     */
    private final HashMap<String, String> queryParams = new HashMap<>(10);
    private final StringBuilder urlBuilder = new StringBuilder();
    /**
     * Graph id of the latest query; handleResponse reads it when recording the cache entry.
     */
    private String graphId;
    /**
     * Sent lowercased as the mode parameter; compared case-insensitively against "TRANSIT".
     */
    private String travelMode = "WALKING";

    private Date departureTime;
    private boolean isDeparture;
    /**
     * Last successful result with its points, time, mode and graph id; null means nothing is
     * cached.
     */
    private RouteRecord cachedRoute;

    private final List<MPUserRole> userRoles;
    /**
     * Grows through addAvoidId; sent as the avoid parameter and stamped on delivered routes as
     * restrictions.
     */
    private final List<String> avoidIds;


    public RouteQuery( String language, MPDistanceMatrixServiceInterface distanceMatrixService )
    {
        userRoles   = QuadaRix.getAppliedUserRoles();
        avoidIds    = new ArrayList<>();

        this.language = language;
        this.distanceMatrixService = distanceMatrixService;
    }


    public void queryRoute( MPPoint origin, MPPoint destination, final String graphId )
    {
        MPDebugLog.Assert( origin != null, "from != null" );
        MPDebugLog.Assert( destination != null, "to != null" );

        // The assertions above only log; this check reports error 3007 and stops before any
        // request is built.
        if ( origin == null || destination == null )
        {
            if ( this.routeListener != null )
            {
                this.routeListener.onRouteResult( null, new MIError( 3007 ) );
            }
            return;
        }

        // A cache hit compares origin, destination and the graph id the route was recorded with
        // (its label). Travel mode, avoid ids and departure are not compared because their setters
        // clear the cache.
        if ( this.cachedRoute != null && origin.equals( this.cachedRoute.getOrigin() ) && destination.equals( this.cachedRoute.getDestination() ) && Objects.equals( graphId, this.cachedRoute.getLabel() ) )
        {
            // Because a hit needs graphId equal to the label, a non-null label here means the
            // query named a graph.
            boolean geocodeResultsSet = this.cachedRoute.getLabel() != null;
            boolean isTransitRoute = this.cachedRoute.getName().equalsIgnoreCase( "TRANSIT" );
            // A record counts as expired at 60 000 ms or more; one recorded 61 s ago is expired.
            boolean isExpired = System.currentTimeMillis() - this.cachedRoute.getTimestamp() >= 60*1000L;

            // The cached route is reused unless it is an expired transit route without a label
            if ( geocodeResultsSet || !isTransitRoute || !isExpired )
            {
                MPDebugLog.LogD( "v1", "Routing query(): Returning a cached value" );

                // Example: a transit record with no label is reused at 30 s but re-fetched at 61
                // s; any other record is reused regardless of age.
                MPRouteResult result = this.cachedRoute.getRouteResult();
                if ( result != null && result.getRoutes() != null && result.getRoutes().size() > 0 )
                {
                    // TODO: Should this be updated to support multiple route results?
                    MPRoute route = result.getRoutes().get( 0 );
                    if (this.routeListener != null && route != null) {
                        // Restrictions are rewritten from the current avoid ids on each replay.
                        route.setRestrictions(avoidIds.toArray(new String[0]));
                        this.routeListener.onRouteResult(route, null);
                    }
                }
                else if ( this.routeListener != null )
                {
                    // A cached result with no routes is reported as error 3006 without a new
                    // request.
                    this.routeListener.onRouteResult( null, new MIError( 3006 ) );
                }
                return;
            }
        }

        // Stored before sending so that the response handler can label the cached record.
        this.graphId = graphId;
        // Setup the map of query variables
        final MPUriTemplate uriTemplate = new MPUriTemplate( "https://api.quadarix.com/{solutionId}/api/directions/{graphId}?origin={fromLat},{fromLng},{fromLevel}&destination={toLat},{toLng},{toLevel}&mode={mode}&language={language}" );

        queryParams.clear();
        queryParams.put( "solutionId", QuadaRix.getAPIKey() );
        queryParams.put( "graphId", graphId );
        queryParams.put( "fromLat", FormatUtils.formatCoordinate( origin.getLat() ) );
        queryParams.put( "fromLng", FormatUtils.formatCoordinate( origin.getLng() ) );
        // Floor index is rounded to the nearest integer, e.g. 2.6 becomes "3".
        queryParams.put( "fromLevel", Integer.toString( Math.round(  origin.getFloorIndex() ) ) );

        queryParams.put( "toLat", FormatUtils.formatCoordinate( destination.getLat() ) );
        queryParams.put( "toLng", FormatUtils.formatCoordinate( destination.getLng() ) );
        queryParams.put( "toLevel", Integer.toString( Math.round( destination.getFloorIndex() ) ) );

        // ROOT locale keeps lowercasing independent of the device language, so "WALKING" always
        // becomes "walking".
        queryParams.put( "mode", travelMode.toLowerCase( Locale.ROOT ) );
        queryParams.put( "language", this.language );

        // The builder is a shared field, so it is emptied to drop the previous query's URL.
        urlBuilder.setLength( 0 );

        // -- MATCH PARAMS WITH THE URL TEMPLATE --
        // -- AND BUILD THE QUERY STRING --
        String url = uriTemplate.generate( queryParams );
        final StringBuilder urlQueryBuilder = this.urlBuilder;
        urlQueryBuilder.append( url );

        // Ids are comma-joined after the template, e.g. ["a", "b"] appends "&avoid=a,b".
        if ( this.avoidIds.size() > 0 )
        {
            StringBuilder builder = new StringBuilder();
            builder.append( avoidIds.get( 0 ) );
            int avoidIdsSize = this.avoidIds.size();

            for ( int index = 1; index < avoidIdsSize; index++ )
            {
                builder.append( ',' );
                builder.append( avoidIds.get( index ) );
            }

            urlQueryBuilder.append( "&avoid=" );
            urlQueryBuilder.append( builder.toString() );
        }

        // Role keys are joined the same way; a null or empty role list appends nothing.
        if ( userRoles != null && userRoles.size() > 0 )
        {
            StringBuilder builder = new StringBuilder();
            builder.append( userRoles.get( 0 ).getKey() );
            int userRolesCount = userRoles.size();

            for ( int index = 1; index < userRolesCount; index++ )
            {
                MPUserRole role = userRoles.get( index );
                builder.append( ',' );
                builder.append( role.getKey() );
            }

            urlQueryBuilder.append( "&appUserRoleIds=" );
            urlQueryBuilder.append( builder.toString() );
        }

        // Timing is sent only for transit with a departure set; other modes ignore departureTime.
        if ( travelMode.equalsIgnoreCase( "TRANSIT" ) && departureTime != null )
        {
            Date now = new Date( System.currentTimeMillis() );
            if ( departureTime.before( now ) ) // if departure is before "now", we set it to "now":
            {
                // The field itself is overwritten, so later queries reuse the clamped time.
                departureTime = now;
            }
            // Time is sent as epoch milliseconds.
            String time = Long.toString( departureTime.getTime() );
            // The flag picks whether the time means departure or arrival.
            if ( isDeparture )
            {
                urlQueryBuilder.append( "&departure_time=" );
                urlQueryBuilder.append( time );
            }
            else
            {
                urlQueryBuilder.append( "&arrival_time=" );
                urlQueryBuilder.append( time );
            }
        }

        // Build the request object and execute the request
        ApiRequest request = new ApiRequest.RequestBuilder( urlQueryBuilder.toString() ).build();
        // The lambda captures origin and destination so that a successful reply can be cached
        // against them.
        JsonResultListener jsonResultListener = ( sentRequest, result, status, errorMessage ) -> handleResponse( request, origin, destination, sentRequest, result, status, errorMessage );
        UrlClient.loadJson( request, jsonResultListener );
    }


    public void setTravelMode( String travelMode )
    {
        // Null is ignored, and a mode equal apart from case keeps the cache.
        if ( travelMode != null && !this.travelMode.equalsIgnoreCase( travelMode ) )
        {
            this.travelMode = travelMode;
            this.cachedRoute = null;
        }
    }


    public void addAvoidId( String id )
    {
        // Duplicates are not checked; every call clears the cache.
        avoidIds.add(id);
        cachedRoute = null;
    }


    public void setDeparture( Date departure, boolean isDeparture )
    {
        // A null departure turns off the timing parameters on later queries.
        this.departureTime = departure;
        this.isDeparture = isDeparture;
        cachedRoute = null;
    }


    private void handleResponse( ApiRequest sentRequest, MPPoint origin, MPPoint destination, ApiRequest jsonRequest, String result, int status, String errorMessage )
    {
        // Any status but 200, or an empty body, is reported as 3001 carrying the status.
        if ( status != 200 || result == null || result.isEmpty() )
        {
            MPDebugLog.LogE( "v1", "query() - ERROR -> result: " + result + ", status: " + status );

            if ( this.routeListener != null )
            {
                this.routeListener.onRouteResult( null, new MIError( 3001, status ) );
            }

            return;
        }

        MPRouteResult data;
        try
        {
            data = MPJsonParser.parse( result, MPRouteResult.class );
        }
        catch ( JsonSyntaxException e )
        {
            if ( this.routeListener != null )
            {
                // A malformed body is reported as 3009 with the parser's message.
                this.routeListener.onRouteResult( null, new MIError( 3009, e.getMessage() ) );
            }

            return;
        }

        // check route status
        String statusField = data.getStatus();
        // Status is compared case-insensitively; anything else is reported as 3001 with "status:
        // errorMessage".
        boolean statusOk = statusField.equalsIgnoreCase( "OK" );

        if ( !statusOk )
        {
            if ( this.routeListener != null )
            {
                this.routeListener.onRouteResult( null, new MIError( 3001, statusField + ": " + data.errorMessage ) );
            }

            return;
        }

        // check if we have any routes
        List<MPRoute> routes = data.getRoutes();

        int numberOfRoutes = routes.size();
        if ( numberOfRoutes > 0 )
        {
            MPRoute firstRoute = routes.get( 0 );

            // The result is cached even when no listener is set, using the graph id stored when
            // the query started.
            this.cachedRoute = new RouteRecord(data, origin, destination, System.currentTimeMillis(), travelMode, graphId);
            if ( this.routeListener != null )
            {
                if (firstRoute != null)
                    firstRoute.setRestrictions(this.avoidIds.toArray(new String[0]));

                // Every leg of the delivered route is flagged before the listener sees it.
                for (MPRouteLeg leg : firstRoute.getLegs())
                {
                    leg.setQuadaRix(true);
                }

                this.routeListener.onRouteResult( firstRoute, null );
            }

            return;
        }

        if ( this.routeListener != null )
        {
            // An OK response with an empty route list is reported as 3006.
            this.routeListener.onRouteResult( null, new MIError( 3006 ) );
        }
    }
}
