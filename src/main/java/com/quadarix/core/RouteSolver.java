/*
 * Post-processes a routed path: its edges are grouped into runs per room and passed, with each
 * room's outline and its obstacles as holes, to a path optimizer whose strategies come from
 * OptimizationOptions. optimize() either hands the input straight to the callback or first
 * resolves the rooms for the nodes asynchronously and continues in optimizeRoute(). Results are
 * delivered through the NodeListCallback, and the optimized output has one more node than it has
 * edges.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;
import com.mapspeople.micommon.MICoordinate;
import com.mapspeople.micommon.MIEdge;
import com.mapspeople.micommon.MIPath;
import com.mapspeople.micommon.MIPathOptimization;
import com.mapspeople.micommon.MIPathOptimizationStrategy;
import com.mapspeople.micommon.MIPolygon;
import com.mapspeople.micommon.MIRoomPathSegment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

final class RouteSolver
{
    static
    {
        // Runs once when the class is initialised, before any instance is created.
        NativeLibraryLoader.loadNativeLibrary();
    }

    /**
     * Defaults to all strategies off until setOptions replaces it.
     */
    private OptimizationOptions optimizationOptions;

    /**
     * The RouteSolver constructor.
     */
    RouteSolver()
    {
        optimizationOptions = new OptimizationOptions();
    }

    public void setOptions(OptimizationOptions options)
    {
        this.optimizationOptions = options;
    }

    /**
     * Optimize the supplied route.
     *
     * @param edges - List of route edges.
     * @param nodes - List of nodes representing the route.
     * @param networkSegment - Instance of the network that the route travels on.
     * @param performRoomLookup - If true, rooms are looked up and optimizeRoute() is called. If false, optimizeRoute() is not called and the callback function is called immediately
     * @param callback - Callback function called when optimization is done. The list of edges is the optimized route edges.
     */
    public void optimize( List<RouteEdgeData> edges, List<MPNodeData> nodes, NetworkConfig networkSegment, boolean performRoomLookup, NodeListCallback callback )
    {
        if ( !performRoomLookup )
        {
            // Without a room lookup the input lists go back unchanged and no optimization runs.
            callback.onNodesLoaded( edges, nodes );
        }
        else
        {
            // Room resolution is asynchronous; optimization continues in the callback with the
            // resolved locations or an error.
            GraphHolder.resolveRooms( nodes, (locations, error) -> optimizeRoute( edges, nodes, networkSegment, callback, locations, error ) );
        }
    }

    private void optimizeRoute( List<RouteEdgeData> edges, List<MPNodeData> nodes, NetworkConfig networkSegment, NodeListCallback callback, List<MPLocation> locations, MIError error )
    {
        // Without the rooms the path is passed on unoptimized.
        if ( error != null )
        {
            callback.onNodesLoaded( edges, nodes );
            return;
        }

        // Make sure the start/end nodes are properly aligned with the edge data
        ArrayList<RouteEdgeData> normalizedEdges = new ArrayList<>();
        // Edge i is paired with node i; when node i is the edge's end, a reversed copy is used so
        // the edge starts there. Example: node A with edge B→A yields A→B. Nodes must be at least
        // as many as edges.
        for ( int i = 0; i < edges.size(); i++ )
        {
            RouteEdgeData originalEdge = edges.get(i);
            MPNodeData node = nodes.get(i);
            if ( node.equals( originalEdge.endNode() ) )
            {
                RouteEdgeData reversedEdge = new RouteEdgeData( originalEdge );
                reversedEdge.nodes = new MPNodeData[] { reversedEdge.endNode(), reversedEdge.startNode() };
                normalizedEdges.add( reversedEdge );
            }
            else
            {
                normalizedEdges.add( originalEdge );
            }
        }

        // Extract the locationIds from the locations
        ArrayList<String> locationIds = new ArrayList<>();
        for ( MPLocation loc : locations )
            locationIds.add( loc.getLocationId() );

        // Make sure we have no duplicates
        locationIds = new ArrayList<>( new HashSet<>( locationIds ) );

        // Find an obstacle for each location
        List<MPRouteObstacle> routeObstacles = networkSegment.findObstacles( locationIds );

        // Map the obstacles to their location
        HashMap<String, List<MPPolygonGeometry>> obstacleMap = new HashMap<>();
        // An obstacle listing several location ids is registered under each of them.
        for ( MPRouteObstacle obstacle : routeObstacles )
            for ( String locationId : obstacle.getLocationIds() )
            {
                if ( !obstacleMap.containsKey( locationId ) )
                {
                    obstacleMap.put( locationId, new ArrayList<>() );
                }
                List<MPPolygonGeometry> obstacles = obstacleMap.get( locationId );
                obstacles.add( obstacle.getGeometry() );
                obstacleMap.put( locationId, obstacles );
            }

        ArrayList<MIRoomPathSegment> roomPathSegments = new ArrayList<>();
        ArrayList<MIEdge> optimizablePath = new ArrayList<>();
        // Edges are grouped into runs that close when the room changes. Example: rooms [R1, R1,
        // R2, R2] give an R1 segment with edges 0 and 1, then an R2 segment with edge 2.
        for ( int i = 1; i < locations.size(); i++ )
        {
            MPLocation location1 = locations.get( i - 1 );
            MPLocation location2 = locations.get( i );
            optimizablePath.add( normalizedEdges.get( i - 1 ).toEdge() );
            // We iterate until we find a location change...
            if ( location1 != location2 )
            {
                // Rooms are compared by reference, so equal but distinct objects count as a
                // change; the run closes with the previous room's polygon.
                MIPolygon polygon = buildPolygon((MPPolygonGeometry) locations.get( i - 1 ).getGeometry(), obstacleMap.get(location1.getLocationId()));

                roomPathSegments.add( new MIRoomPathSegment( polygon, optimizablePath ) );
                // We create a new default path
                optimizablePath = new ArrayList<>();
            }
            else if ( i == locations.size() - 1 )
            {
                // When the last pair shares a room, the trailing run is closed here. When the last
                // pair differs, the closing branch above has already taken the final edge.
                MIPolygon polygon = buildPolygon((MPPolygonGeometry) locations.get( i - 1 ).getGeometry(), obstacleMap.get(location1.getLocationId()));
                roomPathSegments.add( new MIRoomPathSegment( polygon, optimizablePath ) );
            }
        }

        MIPathOptimization pathOptimizer = MIPathOptimization.create();

        EnumSet<MIPathOptimizationStrategy> strategies = this.optimizationOptions.getEnabledStrategies();
        List<MIEdge> path = pathOptimizer.optimizePathEx( roomPathSegments, strategies, 0.5f );
        List<RouteEdgeData> returnEdgeList = new ArrayList<>( path.size() );
        List<MPNodeData> returnNodeList = new ArrayList<>( path.size() + 1 );

        // Each edge contributes its U end as a node; the loop and the line after it give n+1 nodes
        // for n edges.
        for ( MIEdge edge : path )
        {
            RouteEdgeData e = new RouteEdgeData( edge );
            MPNodeData node = new MPNodeData( edge.getU() );
            returnEdgeList.add(e);
            returnNodeList.add(node);
        }

        // The path must be non-empty here: with no edges, get(-1) throws.
        returnNodeList.add(new MPNodeData(path.get(path.size() - 1).getV()));

        callback.onNodesLoaded( returnEdgeList, returnNodeList );
    }

    private static MIPolygon buildPolygon(MPPolygonGeometry quadaRixPolygon, List<MPPolygonGeometry> obstacles)
    {
        MIPolygon polygon;
        // A room without geometry gets a polygon with an empty outer ring, so only its obstacles
        // shape it.
        if (quadaRixPolygon != null)
            polygon = quadaRixPolygon.getMiPolygon();
        else
            polygon = new MIPolygon(new MIPath(new ArrayList<MICoordinate>()), new ArrayList<>());

        if (obstacles != null && obstacles.size() != 0)
        {
            ArrayList<MIPath> innerRings = polygon.getInnerRings();
            for (MPPolygonGeometry obstaclePolygon : obstacles)
            {
                ArrayList<MICoordinate> coordinates = obstaclePolygon.getMiPolygon().getOuterRing().getCoordinates();
                // Obstacle outer rings are reversed before use as holes, so each runs opposite to
                // how it was stored.
                Collections.reverse(coordinates);
                MIPath innerRing = new MIPath(coordinates);
                innerRings.add(innerRing);
            }
            MIPath outerRing = polygon.getOuterRing();
            // A new polygon is built from the original outer ring plus the extended inner rings.
            polygon = new MIPolygon(outerRing, innerRings);
        }
        return polygon;
    }

    /**
     * Three flags, each mapped to one optimization strategy.
     */
    static class OptimizationOptions
    {
        private boolean overshootPrevention;
        private boolean alwaysOptimize;
        private boolean lineOfSight;

        public OptimizationOptions()
        {
            this( false );
        }

        public OptimizationOptions( boolean setAll )
        {
            overshootPrevention = false;
            alwaysOptimize = false;
            lineOfSight = false;

            // setAll(true) turns all three strategies on; the no-argument constructor leaves them
            // all off.
            this.setAll( setAll );
        }

        public void setAll( boolean value )
        {
            overshootPrevention = value;
            alwaysOptimize = value;
            lineOfSight = value;
        }

        EnumSet<MIPathOptimizationStrategy> getEnabledStrategies()
        {
            // Starts empty and adds one strategy per enabled flag, e.g. only lineOfSight gives
            // {LINEOFSIGHT}.
            EnumSet<MIPathOptimizationStrategy> strategies = EnumSet.noneOf( MIPathOptimizationStrategy.class );
            if ( lineOfSight )
                strategies.add( MIPathOptimizationStrategy.LINEOFSIGHT );
            if ( alwaysOptimize )
                strategies.add( MIPathOptimizationStrategy.ALWAYSOPTIMIZE );
            if ( overshootPrevention )
                strategies.add( MIPathOptimizationStrategy.OVERSHOOTPREVENTION );
            return strategies;
        }
    }
}
