/*
 * Requests a distance matrix for a venue and passes the parsed response, or an error, to a
 * caller-supplied listener. getMatrix builds the request URL from a template, joining origins and
 * destinations into pipe-separated lists and appending the comma-joined user role keys captured at
 * construction. fireRequest sends the request asynchronously and routes the JSON reply to
 * handleMatrixResponse. That method starts from a default error and clears it only when the
 * response status is OK and at least one matrix element is OK; a 403 reply always replaces the
 * result with error 100.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.util.HashMap;
import java.util.List;

/**
 * An implementation of the distance matrix service interface.
 */

final class DistanceMatrixService implements MPDistanceMatrixServiceInterface
{
    /**
     * Sent as both the venue path segment and the graphId query value.
     */
    private final String venueId;

    private final List<MPUserRole> userRoles;

// -------------------------------------------------------------------------------------------------------------------------
// Constructor
// -------------------------------------------------------------------------------------------------------------------------

    DistanceMatrixService(String venueId)
    {
        this.venueId = venueId;
        // Role list is read once here, so roles applied after construction are not sent by this
        // instance.
        userRoles = QuadaRix.getAppliedUserRoles();
    }

    // -------------------------------------------------------------------------------------------------------------------------
    // Private members
    // -------------------------------------------------------------------------------------------------------------------------
    private String encodeLocations(List<MPPoint> locations, boolean isCoordinates)
    {
        // Joins the points with '|' and no trailing separator, e.g. two points give "p1|p2". The
        // list must be non-empty, since get(0) is read before the loop.
        StringBuilder sb = new StringBuilder();

        if (isCoordinates)
        {
            // Coordinate mode formats latitude and longitude through the shared formatter; the
            // other mode uses each point's own formatCoordinates().
            sb.append(FormatUtils.formatLatLng(locations.get(0).getLat(), locations.get(0).getLng()));
            int locationsCount = locations.size();
            for (int i = 1; i < locationsCount; i++)
            {
                sb.append('|');
                sb.append(FormatUtils.formatLatLng(locations.get(i).getLat(), locations.get(i).getLng()));
            }
        }
        else
        {
            sb.append(locations.get(0).formatCoordinates());
            int locationsCount = locations.size();
            for (int i = 1; i < locationsCount; i++)
            {
                sb.append('|');
                sb.append(locations.get(i).formatCoordinates());
            }
        }
        return sb.toString();
    }

// -------------------------------------------------------------------------------------------------------------------------
// Implements the MPDistanceMatrixServiceInterface
// -------------------------------------------------------------------------------------------------------------------------
    @Override
    public void getMatrix(List<MPPoint> origins, List<MPPoint> destinations, OnDistanceMatrixResultListener listener, boolean isLocationIdBased)
    {
        // Setup the map of query variables
        MPUriTemplate uriTemplate = new MPUriTemplate("https://api.quadarix.com/{solutionId}/api/distancematrix/{venue}?graphId={graphId}&origins={origins}&destinations={destinations}");
        // Venue id fills both the venue and graphId placeholders.
        HashMap<String, String> queryParams = new HashMap<>(10);
        queryParams.put("venue", venueId);
        queryParams.put("graphId", venueId);

        // Add the origin and destination params
        queryParams.put("origins", encodeLocations(origins, false));
        queryParams.put("destinations", encodeLocations(destinations, false));

        // And the solution id
        queryParams.put("solutionId", QuadaRix.getAPIKey());

        // -- MATCH PARAMS WITH THE URL TEMPLATE --
        // -- AND BUILD THE QUERY STRING --
        String query = uriTemplate.generate(queryParams);
        // Role keys go after template generation, comma-joined, e.g. keys k1 and k2 append
        // "&appUserRoleIds=k1,k2"; a null or empty list appends nothing.
        if (userRoles != null)
        {
            StringBuilder builder = null;
            int userRolesCount = userRoles.size();
            if (userRolesCount >  0)
            {
                builder = new StringBuilder();
                builder.append(userRoles.get(0).getKey());
                for (int i = 1; i < userRolesCount; i++)
                {
                    MPUserRole role = userRoles.get(i);
                    builder.append(',');
                    builder.append(role.getKey());
                }
                query = query.concat("&appUserRoleIds=").concat(builder.toString());
            }
        }

        // Build the request object and execute the request
        ApiRequest request = new ApiRequest.RequestBuilder(query).build();
        fireRequest(request, listener);
    }

// -------------------------------------------------------------------------------------------------------------------------
// Private members
// -------------------------------------------------------------------------------------------------------------------------

    private void fireRequest( ApiRequest request, OnDistanceMatrixResultListener listener )
    {
        // Adapts the JSON callback to the matrix listener; the request object and status are
        // passed through unchanged.
        JsonResultListener resultListener = ( clientRequest, result, status, message ) -> handleMatrixResponse( listener, clientRequest, result, status, message );
        UrlClient.loadJson(request, resultListener);
    }


    private void handleMatrixResponse( OnDistanceMatrixResultListener listener, ApiRequest request, String resultJson, int status, String errorMessage )
    {
        // Default error, kept whenever a later check fails: non-success status, empty body,
        // unparsable or non-OK response, or no rows.
        MIError error = new MIError( 3002 );
        MPDistanceMatrixResponse data = null;

        // Any status of 300 or more, or a missing or empty body, leaves data null and error 3002.
        if ( status >= 300 || resultJson == null || resultJson.isEmpty() )
        {
            // No result or other problems with service
        }
        else
        {
            data = MPJsonParser.parse( resultJson, MPDistanceMatrixResponse.class );

            // A parsed response whose status is not OK is still handed to the listener, together
            // with error 3002.
            if ( data != null && data.getStatus().equalsIgnoreCase( "OK" ) )
            {
                // Confirm results
                List<MPDistanceMatrixResponse.Row> rows = data.getRows();

                if ( rows != null && rows.size() > 0 )
                {
                    int totalNumOfResults = 0;
                    int numOfOkResults = 0;

                    for ( MPDistanceMatrixResponse.Row row : rows )
                    {
                        List<MPDistanceMatrixResponse.DistanceMatrixElement> elements = row.getElements();
                        if ( elements != null )
                        {
                            for ( MPDistanceMatrixResponse.DistanceMatrixElement result : elements )
                            {
                                totalNumOfResults += 1;
                                if ( result.getStatus().equalsIgnoreCase( "OK" ) )
                                {
                                    numOfOkResults += 1;
                                }
                            }
                        }

                        // Check the counters accumulated so far
                        if ( numOfOkResults > 0 && totalNumOfResults > 0 )
                        {
                            error = null;
                        }
                        else
                        {
                            error = new MIError(3006);
                        }
                    }
                }
            }
        }

        // A 403 overrides every other outcome: data is dropped and the error carries the status
        // code.
        if ( status == 403 )
        {
            listener.onDistanceMatrixResult( null, new MIError( 100, status ) );
        }
        else
        {
            listener.onDistanceMatrixResult( data, error );
        }
    }
}
