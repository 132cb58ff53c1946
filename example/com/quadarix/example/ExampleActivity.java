/*
 * Runs the SDK's main features once, step by step, where each step starts from the callback of the
 * one before. It loads the SDK, prints the solution, its buildings and the first five locations,
 * then creates a Google map and a MapControl on it. Next it searches by name, selects the first
 * hit, routes from that hit to a location looked up by id, and enables live data. Each error
 * branch goes to fail, and the success path ends by setting finished. A caller polling finished
 * therefore sees the run end either way.
 */
package com.quadarix.example;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.maps.MapView;
import com.quadarix.core.MPBuilding;
import com.quadarix.core.MPDirectionsService;
import com.quadarix.core.MPFilter;
import com.quadarix.core.MPLocation;
import com.quadarix.core.MPQuery;
import com.quadarix.core.MPRouteLeg;
import com.quadarix.core.MPRouteStep;
import com.quadarix.core.MPSelectionBehavior;
import com.quadarix.core.MapControl;
import com.quadarix.core.QuadaRix;
import com.quadarix.googlemaps.MPMapConfig;

import java.util.List;

/**
 * The one short example: an app's part and no more. It loads the SDK with the stand-in solution's key, shows the
 * map through the Google Maps adapter in a MapControl, lists buildings and locations, searches a location by name,
 * selects it, asks for a route between two rooms, and enables one live-data domain. It prints what it does.
 */
public class ExampleActivity extends Activity {

    static final String API_KEY = "demo2026";

    /** Set once the example has run through every step (or failed at one). */
    volatile boolean finished;

    private MapView mapView;
    /**
     * Null until MapControl.create succeeds; search is first called only after it is assigned, so
     * the UI-thread lambdas below can use it.
     */
    private MapControl mapControl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapView = new MapView(this);
        // The view is set as content before loading so getMapAsync later has an attached MapView.
        setContentView(mapView);

        QuadaRix.load(getApplicationContext(), API_KEY, error -> {
            if (error != null) {
                fail("load", error.message);
                return;
            }
            print("Solution loaded: " + QuadaRix.getSolution().getName());
            for (MPBuilding building : QuadaRix.getBuildings().getBuildings()) {
                print("Building: " + building.getName() + " (" + building.getFloors().size() + " floors)");
            }
            List<MPLocation> locations = QuadaRix.getLocations();
            print("Locations: " + locations.size());
            // Math.min caps the list at five: with 3 locations this is subList(0, 3); with none
            // the loop prints nothing.
            for (MPLocation location : locations.subList(0, Math.min(5, locations.size()))) {
                print("  " + location.getName() + " on floor " + location.getFloorIndex());
            }
            mapView.getMapAsync(googleMap -> {
                MPMapConfig config = new MPMapConfig.Builder(this, googleMap, "example-google-key", mapView, true).build();
                MapControl.create(config, (control, mapError) -> {
                    if (mapError != null) {
                        fail("map", mapError.message);
                        return;
                    }
                    mapControl = control;
                    print("Map ready");
                    // The chain continues only here, once the control exists.
                    search("Meeting Room A");
                });
            });
        });
    }

    private void search(String name) {
        // An empty filter from a bare builder, so only the text narrows the search.
        MPQuery query = new MPQuery.Builder().setQuery(name).build();
        QuadaRix.getLocationsAsync(query, new MPFilter.Builder().build(), (results, error) -> {
            // A null or empty result counts as a failure with the message "no hit".
            if (error != null || results == null || results.isEmpty()) {
                fail("search", error != null ? error.message : "no hit");
                return;
            }
            MPLocation hit = results.get(0);
            print("Search '" + name + "': " + hit.getName() + " (" + hit.getLocationId() + ")");
            runOnUiThread(() -> {
                // Registered before selectLocation so that the selection it triggers can reach
                // this listener.
                mapControl.setOnLocationSelectedListener(selected -> {
                    print("Selected: " + (selected != null ? selected.getName() : "none"));
                    // Each reported selection starts a new route from the search hit.
                    route(hit, QuadaRix.getLocationById("loc-meeting-b"));
                    return false;
                });
                mapControl.selectLocation(hit, MPSelectionBehavior.DEFAULT);
            });
        });
    }

    private void route(MPLocation from, MPLocation to) {
        // Set the result listener before query so the answer has somewhere to go.
        MPDirectionsService directions = new MPDirectionsService(this);
        directions.setRouteResultListener((route, error) -> {
            if (error != null || route == null) {
                fail("route", error != null ? error.message : "no route");
                return;
            }
            print("Route " + from.getName() + " -> " + to.getName() + ": " + route.getDistance() + " m, "
                    + route.getDuration() + " s, " + route.getLegs().size() + " legs");
            for (MPRouteLeg leg : route.getLegs()) {
                print("  Leg: floor " + leg.getStartFloorName() + " -> " + leg.getEndFloorName()
                        + ", " + Math.round(leg.getDistance()) + " m");
                for (MPRouteStep step : leg.getSteps()) {
                    print("    Step: " + step.getHighway() + ", " + Math.round(step.getDistance()) + " m");
                }
            }
            runOnUiThread(() -> {
                mapControl.enableLiveData("occupancy");
                print("Live data enabled: occupancy");
                // The last step; finished is volatile, so a thread polling it sees this write.
                finished = true;
            });
        });
        directions.query(from.getPoint(), to.getPoint());
    }

    /**
     * Ends the run at the first failing step so a waiting caller stops polling.
     */
    private void fail(String step, String message) {
        print("Failed at " + step + ": " + message);
        finished = true;
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }
}
