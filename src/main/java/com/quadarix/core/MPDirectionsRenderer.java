package com.quadarix.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.quadarix.core.models.MPLatLng;
import com.quadarix.core.models.MPLatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * MPDirectionsRenderer
 */
@SuppressWarnings({"unused"})
public final class MPDirectionsRenderer {
    private final MapControl mapControl;

    private final MPIRouteRenderer routeRenderer;

    private static final class LegSelection {
        private final MPRoute route;
        private final int legIndex;

        /**
         * A null route always throws. An out-of-range leg index throws only in developer mode;
         * otherwise it is logged and clamped, negative to 0 and too large to the last leg. For a
         * 3-leg route, index 7 becomes 2 and index -4 becomes 0.
         */
        LegSelection(MPRoute route, int legIndex) throws IllegalStateException {
            if (route == null) {
                this.route = null;
                throw new IllegalStateException("Invalid route selection! Route is null!");
            }
            if (!isValidLegIndex(route, legIndex)) {
                if (MPDebugLog.isDeveloperMode()) {
                    throw new IllegalStateException("Invalid route selection! Selected leg index is out of bounds!");
                } else {
                    MPDebugLog.LogE("MPDirectionsRenderer", "Invalid route selection! Selected leg index is out of bounds!");
                }
                if (legIndex < 0) {
                    this.legIndex = 0;
                } else {
                    // An empty leg list makes this -1, so any later leg lookup on this selection
                    // throws IndexOutOfBoundsException.
                    this.legIndex = route.getLegs().size() - 1;
                }
                this.route = route;
            } else {
                this.route = route;
                this.legIndex = legIndex;
            }
        }

        /**
         * Routes are compared by identity, so two equal but distinct route objects give unequal
         * selections.
         */
        @Override
        public boolean equals(Object obj) {
            return obj instanceof LegSelection && this.route == ((LegSelection) obj).route && this.legIndex == ((LegSelection) obj).legIndex;
        }

        private boolean isValidLegIndex(MPRoute route, int legIndex) {
            return route.getLegs().size() - 1 >= legIndex && legIndex >= 0;
        }

        /**
         * Returns the floor index of the leg's end location, cast to int, and not of its start.
         * Renders are only drawn when the map floor matches this value.
         */
        int getFloorIndex() {
            return (int) this.route.getLegs().get(this.legIndex).getEndLocation().getFloorIndex();
        }

        MPRouteLeg getLeg() {
            return this.route.getLegs().get(this.legIndex);
        }

        /**
         * Returns null on the last leg, so callers must handle the end of the route.
         */
        MPRouteLeg getNextLeg() {
            if (this.route.getLegs().size() > this.legIndex + 1) {
                return this.route.getLegs().get(this.legIndex + 1);
            }
            return null;
        }
    }

    private LegSelection selection;

    private final String legLabelFormat;
    private final String nextLabel;

    // Kept index-aligned with ACTION_NAMES: entry i is the icon for the highway type at
    // ACTION_NAMES[i]. Reordering or resizing one array without the other gives wrong icons, or an
    // index error in the lookup loops.
    private final int[] actionIconResIds = {
            R.drawable.misdk_level_elevator,
            R.drawable.misdk_level_escalator,
            R.drawable.misdk_level_stairs,
            R.drawable.misdk_level_travelator,
            R.drawable.misdk_level_ramp,
            R.drawable.misdk_level_wheelchairlift,
            R.drawable.misdk_level_wheelchairramp,
            R.drawable.misdk_level_ladder
    };

    public static final String ROUTE_START_TAG = "START_MARKER";
    public static final String ROUTE_END_TAG = "END_MARKER";
    // Matched case-insensitively against the highway of the first step of the next leg. The loops
    // run over the icon array's length, so this array must be at least as long.
    public static final String[] ACTION_NAMES = {
            "elevator",
            "escalator",
            "steps",
            "travelator",
            "ramp",
            "wheelchairlift",
            "wheelchairramp",
            "ladder"
    };

    private OnLegSelectedListener legSelectedListener;
    private MPDirectionsLabel label;

    private final Context context;
    private final Bitmap stepBitmap;

    private int polylineColor;
    private int polylineBackgroundColor;

    private boolean useContextualInfo = false;
    private MPContextualInfoSettings contextualInfoSettings;

    private int polylineAnimationDuration = 6000;
    private boolean polylineAnimated = true;
    private boolean polylineAnimatedSmooth = true;
    private MPCameraViewFitMode cameraFitMode = MPCameraViewFitMode.FIRST_STEP_ALIGNED;
    private float cameraTilt = 0f;
    private int cameraAnimationDuration = 1000;
    private boolean cameraAnimated = true;

    private boolean routeLegButtonsShown = true;

    /**
     * @hide
     * the default constructor
     *
     * @param mapControl map interface
     */
    public MPDirectionsRenderer(MapControl mapControl) {
        //Initialize members
        this.mapControl = mapControl;

        this.context = mapControl.getContext();

        // Example: with the level string "Level", ends "3" and "4" give "Level 3 -> Level 4". The
        // %1$s and %2$s slots take the from-floor and to-floor names in formatFloorLabel.
        legLabelFormat = context.getString(R.string.misdk_level) + " %1$s -> " + context.getString(R.string.misdk_level) + " %2$s";
        nextLabel = context.getString(R.string.misdk_next);

        polylineColor = ContextCompat.getColor(context, R.color.misdk_directionsLegColor);
        polylineBackgroundColor = ContextCompat.getColor(context, R.color.misdk_directionsBackgroundLegColor);

        // Every floor change re-renders without moving the camera. renderLeg clears the route when
        // the new floor is not the selected leg's end floor.
        mapControl.addOnFloorUpdateListener((building, floor) -> scheduleRender(floor, false));

        stepBitmap = BitmapUtils.loadDrawableBitmap(
                R.drawable.misdk_step,
                0,
                ScreenInfo.dpToPx(20),
                ScreenInfo.dpToPx(20),
                false,
                true);

        label = new MPDirectionsLabel.Builder().build();

        // Without a map provider, routeRenderer stays null, and the clear() calls skip it.
        if (mapControl.getMapProvider() != null) {
            routeRenderer = mapControl.getMapProvider().getRouteRenderer();
            // Tapping the start marker steps back one leg and tapping the end marker steps
            // forward. Any other tag is ignored.
            routeRenderer.setOnRouteMarkerClickedListener((tag) -> {
                switch (tag) {
                    case ROUTE_START_TAG: {
                        previousLeg();
                        break;
                    }
                    case ROUTE_END_TAG: {
                        nextLeg();
                        break;
                    }
                }
            });
        } else {
            routeRenderer = null;
        }
    }

    /**
     * Clear the directions
     */
    public void clear() {
        // The selection is cleared before the map-loop clear runs, so a render already queued then
        // takes the clear branch instead of redrawing the route.
        this.selection = null;
        if (routeRenderer != null) {
            TaskExecutor.postUi(routeRenderer::clear);
        }
    }

    /**
     * Returns the selected leg floor index
     *
     * @return the floor index of the current route's selected leg, or Integer.MAX_VALUE if there is none.
     */
    public int getSelectedLegFloorIndex() {
        if (this.selection != null) {
            return this.selection.getFloorIndex();
        }

        // Integer.MAX_VALUE marks "no selection". It is not a real floor.
        return Integer.MAX_VALUE;
    }

    /**
     * Gets whether the route leg nagivation buttons are visible
     *
     * @return true if route leg navigation buttons are visible, else false
     */
    public boolean isRouteLegButtonsShown() {
        return this.routeLegButtonsShown;
    }

    /**
     * Select the next leg of the current route
     */
    public void nextLeg() {

        if (this.selection != null) {
            // The index is capped at the last leg, so calling this on the last leg re-selects it.
            // The listener still fires again with the same index.
            this.selection = new LegSelection(this.selection.route, Math.min(this.selection.legIndex + 1, this.selection.route.getLegs().size() - 1));
            // The selection is read again when the task runs, so the floor chosen is the selection
            // current at that moment, not at scheduling.
            TaskExecutor.postUi(() -> {
                if (this.selection != null) {
                    mapControl.selectFloor(this.selection.getFloorIndex());
                }
            });

            scheduleRender(this.selection.getFloorIndex(), true);
            if (legSelectedListener != null) {
                legSelectedListener.onLegSelected(this.selection.legIndex);
            }
        }
    }

    /**
     * Select previous leg of the current route
     */
    public void previousLeg() {

        if (this.selection != null) {
            // The index is floored at 0, so calling this on the first leg re-renders leg 0 and
            // notifies again.
            this.selection = new LegSelection(this.selection.route, Math.max(this.selection.legIndex - 1, 0));

            TaskExecutor.postUi(() -> {
                if (this.selection != null) {
                    mapControl.selectFloor(this.selection.getFloorIndex());
                }
            });

            scheduleRender(this.selection.getFloorIndex(), true);
            if (legSelectedListener != null) {
                legSelectedListener.onLegSelected(this.selection.legIndex);
            }
        }
    }

    /** Set the active leg index in the current route
     *
     * @param legIndex specified new active leg index
     */
    public void selectLegIndex(int legIndex) throws IllegalStateException {

        if (this.selection != null) {
            // May throw IllegalStateException for an out-of-range index in developer mode;
            // otherwise the index is clamped by LegSelection.
            this.selection = new LegSelection(this.selection.route, legIndex);
            TaskExecutor.postUi(() -> {
                if (this.selection != null) {
                    mapControl.selectFloor(this.selection.getFloorIndex());
                }
            });
            scheduleRender(this.selection.getFloorIndex(), true);
            if (legSelectedListener != null) {
                legSelectedListener.onLegSelected(this.selection.legIndex);
            }
        }
    }

    /**
     * Configure animated polylines
     * @param animated             - enable/disable polyline animation
     * @param animatedSmooth       - Draws a smooth (fluid) or choppy (in steps) polyline animation
     * @param animationDuration    - animation duration in milliseconds
     */
    public void setAnimatedPolyline(boolean animated, boolean animatedSmooth, int animationDuration) {
        polylineAnimated =  animated;
        polylineAnimatedSmooth = animatedSmooth;
        polylineAnimationDuration = animationDuration;
    }

    /**
     * Set duration of camera animations
     *
     * @param duration animation duration in milliseconds. A value of 0 or less disables the camera animation.
     */
    public void setCameraAnimationDuration(int duration) {
        // A duration of 0 or below also turns camera animation off. The raw value is still stored
        // and passed to moveCamera.
        cameraAnimated = duration > 0;
        cameraAnimationDuration = duration;
    }

    /**
     * Set camera view fit mode
     * This property can be used to control the field of view of the camera when moved to the selected route.
     *
     * @param mode the desired camera frame mode during animated camera movement.
     */
    public void setCameraViewFitMode(MPCameraViewFitMode mode) {
        this.cameraFitMode = mode;
    }

    /**
     * Set the camera's tilt angle
     * This property can be used to alter the camera tilt. Higher levels give a more perspective view of the map,
     * whereas lower values give a top-down view (more map is seen).
     *
     * @param tiltInDegrees the desired value for the camera tilt.
     */
    public void setCameraViewTilt(float tiltInDegrees) {
        this.cameraTilt = tiltInDegrees;
    }

    /**
     * @hide
     * Set a styling object for the directions label
     *
     * @param label object with style properties
     */
    public void setLabel(MPDirectionsLabel label) {
        this.label = label;
    }

    /**
     * @hide
     * Set the Listener to handle the leg selection event
     *
     * @param listener the listener
     */
    public void setOnLegSelectedListener(OnLegSelectedListener listener) {
        this.legSelectedListener = listener;
    }

    /**
     * Set the colors used for the route: polylineColor and polylineBackgroundColor
     *
     * @param polylineColor - color of the directions route (color of the route to follow).
     * @param polylineBackgroundColor - background outline color of the directions route line.
     */
    public void setPolylineColors(int polylineColor, int polylineBackgroundColor) {
        this.polylineColor = polylineColor;
        this.polylineBackgroundColor = polylineBackgroundColor;
    }

    /**
     * Set the route as direction to be rendered.
     * @param route to be rendered
     */
    public void setRoute(MPRoute route) throws IllegalStateException {
        // A null route throws here, before any task is queued, and the previous selection is kept.
        selection = new LegSelection(route, 0);

        // This task reads the field when it runs, and skips the floor change if clear() ran
        // beforehand.
        TaskExecutor.postUi(() -> {
            if (this.selection != null) {
                mapControl.selectFloor(this.selection.getFloorIndex());
            }
        });

        scheduleRender(selection.getFloorIndex(), true);
    }

    /**
     * Configure navigation buttons visibility.
     * This property can be used to control if the default navigation buttons for moving between route legs are visible on screen
     * @param visible boolean, if set to true (default state) the buttons are visible on screen
     */
    public void showRouteLegButtons(boolean visible){this.routeLegButtonsShown = visible;};

    /**
     * Configure contextual information render options.
     * This method can be used to configured what related data and information is provided with the default QuadaRix leg destination marker annotations
     *@param options contextual information options, or null to disable them.
     */
    public void useContentOfNearbyLocations(MPContextualInfoSettings options) {
        this.contextualInfoSettings = options;
        // A null options value also turns contextual labels off, so fillContextualModel can assume
        // non-null settings.
        this.useContextualInfo = options != null;
    }

    private void scheduleRender(int floorIndex, boolean fitCamera) {
        // Rendering runs on the location loop because it can block while a query runs on the query
        // loop. Drawing is then handed to the map loop.
        TaskExecutor.postLocation(() -> renderLeg(floorIndex, fitCamera));
    }

    private void renderLeg(int renderingFloor, boolean fitCamera) {
        final MPViewModel viewModelStart;

        // Draws only when the requested floor equals the selected leg's end floor. Otherwise the
        // route is cleared, so the route never shows on other floors.
        if (this.selection != null && (renderingFloor == this.selection.getFloorIndex())) {
            final MPRouteLeg leg = this.selection.route.getLegs().get(this.selection.legIndex);
            final MPViewModel viewModelTransitAction;
            MPLatLng legEndLatLng = leg.getEndLocation().getLatLng();

            MPLatLng legStartLatLng = this.selection.route.getLegs().get(this.selection.legIndex).getStartLocation().getLatLng();
            viewModelStart = new MarkerViewModel(new MPPoint(legStartLatLng), stepBitmap);
            viewModelStart.propertyData.tag = ROUTE_START_TAG;

            MPViewModel[] markerArr = new MPViewModel[1];
            markerArr[0] = null;

            if (useContextualInfo) { // Find nearby locations and create UI label

                // This thread blocks until the latch is counted down. The task counts down in a
                // finally block, so this render is released even if that method throws.
                final CountDownLatch latch = new CountDownLatch(1);

                TaskExecutor.postIo(() -> {
                    try {
                        fillContextualModel(markerArr, latch);
                    } finally {
                        latch.countDown();
                    }
                });

                try {
                    latch.await();
                } catch (InterruptedException e) {
                    // If interrupted, the result may not be set yet, and the marker is read as
                    // whatever is in the slot, possibly null.
                    e.printStackTrace();
                }
                viewModelTransitAction = markerArr[0];


            } else if ( this.selection.legIndex != this.selection.route.getLegs().size()-1) { // Not the last leg of route

                final MPRouteLeg nextLeg = this.selection.route.getLegs().get(this.selection.legIndex + 1);
                // Assumes the next leg has at least one step; an empty step list throws here.
                final String stepHighway = nextLeg.getSteps().get(0).getHighway();

                for (int i = 0; i < actionIconResIds.length; i++) {
                    if (stepHighway.equalsIgnoreCase(ACTION_NAMES[i])) {

                        String fromFloorName = leg.getEndFloorName();
                        String toFloorName = nextLeg.getEndFloorName();

                        markerArr[0] = buildLabelModel(drawableToBitmap(actionIconResIds[i]), new MPPoint(legEndLatLng), formatFloorLabel(fromFloorName, toFloorName));
                        break;
                    }
                }

                // No highway matched, so the "general" icon from the label style is used if
                // present, and the default step icon otherwise.
                if (markerArr[0] == null) {
                    if (this.label.hasIcon("general")) {
                        markerArr[0] = buildLabelModel(
                                this.label.getIcon("general"),
                                new MPPoint(legEndLatLng),
                                nextLabel);
                    } else {
                        markerArr[0] = buildLabelModel(
                                drawableToBitmap(R.drawable.misdk_step),
                                new MPPoint(legEndLatLng),
                                nextLabel);
                    }
                }

                viewModelTransitAction = markerArr[0];

            } else {
                // The last leg gets no end marker on this path.
                viewModelTransitAction = null;
            }
            if (viewModelTransitAction != null) {
                viewModelTransitAction.propertyData.tag = ROUTE_END_TAG;
            }

            TaskExecutor.postUi(() -> {
                if (routeRenderer != null) {

                    // The stroke widths 8 and 5 are passed straight to the renderer, followed by
                    // the markers. When the leg buttons are hidden, both markers are dropped.
                    routeRenderer.apply(leg.getPoints(),
                            this.polylineBackgroundColor,
                            this.polylineColor,
                            8,
                            5,
                            polylineAnimated,
                            polylineAnimatedSmooth,
                            polylineAnimationDuration,
                            routeLegButtonsShown ? viewModelStart : null,
                            routeLegButtonsShown ? viewModelTransitAction : null);

                    if (fitCamera) {
                        // Padding is read on the map loop at draw time, so the camera fit uses the
                        // padding current when it runs.
                        CameraPadding padding = mapControl.getPaddingManager().getPadding();
                        this.routeRenderer.moveCamera(
                                leg.getPoints(),
                                this.cameraAnimated,
                                this.cameraAnimationDuration,
                                this.cameraTilt,
                                this.cameraFitMode,
                                padding.getTop(),
                                padding.getBottom(),
                                padding.getLeft(),
                                padding.getRight()
                        );
                    }
                }
            });

        } else if (routeRenderer != null) {
            TaskExecutor.postUi(routeRenderer::clear);
        }
    }

    /**
     * Query Leg end destinations for related content and covert to ViewModel for rendering
     * @param markerArr single-element array that receives the end marker view model, or null
     * @param latch counted down once the marker has been decided
     */
    @SuppressWarnings("ConstantConditions")
    private void fillContextualModel(MPViewModel[] markerArr, CountDownLatch latch) {

        // Fields are copied to locals once, so the whole query uses one selection and one settings
        // object. Both are assumed non-null: a concurrent clear() before this runs throws, and
        // the caller's task still counts down.
        MPDirectionsRenderer.LegSelection selection = this.selection;
        MPContextualInfoSettings info = this.contextualInfoSettings;


        final MPQuery query = new MPQuery.Builder().setNear(selection.getLeg().getEndPoint()).build();
        final MPPoint userPos = selection.getLeg().getEndPoint();
        ArrayList<MPLatLng> latLngs = new ArrayList<>();

        // Points at maxDistance toward north, east, south and west from the leg end bound the
        // search area.
        latLngs.add(GeoMath.destinationPoint(userPos.getLatLng(),info.getMaxDistance(), 0));      //  NORTH
        latLngs.add(GeoMath.destinationPoint(userPos.getLatLng(), info.getMaxDistance(), 90));   //  EAST
        latLngs.add(GeoMath.destinationPoint(userPos.getLatLng(), info.getMaxDistance(), 180));  //  SOUTH
        latLngs.add(GeoMath.destinationPoint(userPos.getLatLng(), info.getMaxDistance(), 270));  //  WEST

        MPLatLngBounds.Builder builder = new MPLatLngBounds.Builder();

        for (MPLatLng loc : latLngs) {
            builder.include(loc);
        }

        MPMapExtend mapExtend = new MPMapExtend(builder.build());


        final MPFilter filter = new MPFilter.Builder()
                .setTypes(info.getTypes())
                .setCategories(info.getCategories())
                .setFloorIndex(selection.getLeg().getEndPoint().getFloorIndex())
                .setMapExtend(mapExtend)
                .build();



        List<MPLocation> locations = QuadaRix.getInstance().getLocationService().queryLocations(query, filter);
        MPRouteLeg nextLeg = selection.getNextLeg();
        String stepHighway = nextLeg != null ? selection.getNextLeg().getSteps().get(0).getHighway() : null;

        String fromFloorName = null;
        String toFloorName = null;
        int foundIconId = -1;

        if (stepHighway != null){
            for (int i = 0; i < actionIconResIds.length; i++) {
                if (stepHighway.equalsIgnoreCase(ACTION_NAMES[i])) {

                    fromFloorName = selection.getLeg().getEndFloorName();
                    toFloorName = nextLeg.getEndFloorName();
                    foundIconId = actionIconResIds[i];
                    break;
                }
            }
        }


        // Only the nearest match is used, and only if it lies strictly within maxDistance and has
        // a marker bitmap.
        if (!locations.isEmpty()) {

            MPLocation selectedLocation = sortByDistance(locations, userPos).get(0);
            Bitmap markerBitmap = selectedLocation.getMarkerBitmap();
            MPPoint locPoint = selectedLocation.getPoint();
            double distance = locPoint.distanceTo(new MPPoint(userPos));

            if (distance < info.getMaxDistance() && markerBitmap != null) {

                switch (info.getContextualInfoScope()) { // features that can be switch on/off
                    case ICON:
                        // A floor transition is detected by fromFloorName being set, which happens
                        // only when the next step's highway matched.
                        if (fromFloorName != null) { // floor transition leg
                            markerArr[0] = buildLabelModel(markerBitmap, new MPPoint(userPos.getLatLng()), formatFloorLabel(fromFloorName, toFloorName));
                        } else { // standard, not last leg
                            markerArr[0] = buildLabelModel(markerBitmap, new MPPoint(userPos.getLatLng()), nextLabel);
                        }
                        latch.countDown();
                        return;
                    case NAME:
                        if (fromFloorName != null) { // floor transition leg
                            // foundIconId is a matched action icon here, because fromFloorName is
                            // set only together with it.
                            markerArr[0] = buildLabelModel(
                                    drawableToBitmap(foundIconId),
                                    new MPPoint(userPos.getLatLng()),
                                    selectedLocation.getName());
                        } else { // standard, not last leg
                            markerArr[0] = buildLabelModel(
                                    drawableToBitmap(R.drawable.misdk_step),
                                    new MPPoint(userPos.getLatLng()),
                                    selectedLocation.getName());
                        }
                        latch.countDown();
                        return;
                    case ICON_NAME:
                        markerArr[0] = buildLabelModel(markerBitmap, new MPPoint(userPos.getLatLng()), selectedLocation.getName());
                        latch.countDown();
                        return;
                    // Unknown scopes fall through to the label built without a nearby location.
                    default:
                        break;
                }
            }
        }


        // Reaching here means: no nearby location is used for the label
        if (fromFloorName != null) {
            markerArr[0] = buildLabelModel(drawableToBitmap(foundIconId), new MPPoint(userPos.getLatLng()), formatFloorLabel(fromFloorName, toFloorName));
        }
        latch.countDown();

    }

    private String formatFloorLabel(String fromFloorName, String toFloorName) {
        return String.format(
                this.legLabelFormat,
                fromFloorName,
                toFloorName);
    }

    // Builds a pill-shaped marker: a 21dp icon on the left, and a background that starts at the
    // icon's middle and ends in a half-circle. Example: with a 21px icon and 60px of text, the
    // width is 21 + 60 + 10.5 = 91.5, truncated to 91.
    private MPViewModel buildLabelModel(Bitmap iconBitmap, MPPoint point, String labelText) {

        final int labelTextSize = ScreenInfo.dpToPx(11);
        final int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                21, this.context.getResources().getDisplayMetrics());
        // Throws if iconBitmap is null, which happens when drawableToBitmap cannot load its
        // resource.
        iconBitmap = Bitmap.createScaledBitmap(iconBitmap, iconSize, iconSize, false);

        // Prepare label text paint style.
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(labelTextSize);
        textPaint.setColor(this.label.getTextColor());

        // Get estimated width of the final bitmap
        float mWidth = iconBitmap.getWidth() + (int) textPaint.measureText(labelText) + iconBitmap.getHeight() / 2.0f;

        // Prepare background paint style and create the background bitmap
        Paint backgroundPaint = new Paint();
        backgroundPaint.setColor(label.getBackgroundColor());
        Bitmap finalBitmap = Bitmap.createBitmap((int) mWidth, iconBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        // Draw the background rect and the rounded end on the background bitmap
        Canvas canvas = new Canvas(finalBitmap);
        canvas.drawRect(iconBitmap.getWidth() / 2.0f, 0, mWidth - iconBitmap.getHeight() / 2.0f, iconBitmap.getHeight(), backgroundPaint);
        canvas.drawCircle(mWidth - iconBitmap.getHeight() / 2.0f, iconBitmap.getHeight() / 2.0f, iconBitmap.getHeight() / 2.0f, backgroundPaint);

        // Draw the icon on top of the background
        canvas.drawBitmap(iconBitmap, 0, 0, new Paint());

        // Calculate the y offset of the text, relative to the background, so that the text is vertically centered within the background.
        float y = (iconBitmap.getHeight() + Math.round(labelTextSize - textPaint.descent())) / 2.0f;

        // Set the starting point of the text
        float x = iconBitmap.getWidth() + iconBitmap.getHeight() / 4.0f;

        // Draw text
        canvas.drawText(labelText, x, y, textPaint);

        return new MarkerViewModel(point, finalBitmap);
    }

    private Bitmap drawableToBitmap(int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(this.context, drawableId);
        if (drawable != null) {
            drawable = drawable.mutate();
            // Drawables without an intrinsic size, such as colors, report -1, and createBitmap
            // then throws.
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }

        return null;
    }

    private List<MPLocation> sortByDistance(List<MPLocation> locations, MPPoint point) {
        // Sorts the caller's list in place and returns that same list.
        Collections.sort(locations, (left, right) -> {
            final Double distLeft  = left.getPoint().distanceTo(point);
            final Double distRight = right.getPoint().distanceTo(point);
            return Double.compare(distLeft, distRight);
        });

        return locations;
    }


}
