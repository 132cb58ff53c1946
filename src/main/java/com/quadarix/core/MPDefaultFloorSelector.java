/*
 * Shows a tappable list of floors over a map and fades it in only when the zoom level is at least
 * 17 and there are floors to show. setList fills a private sorted copy, and both the adapter and
 * the click handler index that copy. Taps, setSelectedFloor and setSelectedFloorByZIndex all
 * update the adapter's selection, but only taps notify the selection listener. A layout listener
 * shows the edge gradients when the rows overflow the list, and an animator listener sets
 * visibility around each fade using the last requested state.
 */
package com.quadarix.core;

import android.animation.Animator;
import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class MPDefaultFloorSelector extends FrameLayout implements MPFloorSelectorInterface {

    private ListView floorList;
    private FloorListAdapter adapter;
    private List<MPFloor> floors;
    /**
     * Last state asked of show(), after the zoom check; the animator listener reads it when a fade
     * ends to decide whether to hide the view.
     */
    boolean visibilityRequested;
    ImageView bottomGradient;
    ImageView topGradient;
    OnFloorSelectionChangedListener selectionListener;
    /**
     * Starts at 0, so show() keeps the selector hidden until zoomLevelChanged reports a zoom of at
     * least 17.
     */
    private float zoomLevel = 0.0f;

    private final MarkerInterface buttonState = new MarkerInterface() {
        // We use the defaults provided by the interface.
    };

    /**
     * Kept as a field so show() can put it back after a hide has replaced it with a no-op
     * listener.
     */
    private final AdapterView.OnItemClickListener itemClickListener = this::onFloorItemClick;

    /**
     * Marks the tapped row as selected, redraws it and tells the selection listener; i indexes the
     * sorted, reversed floor list.
     */
    private void onFloorItemClick(AdapterView adapterView, View view, int i, long l) {
        adapter.setSelectedPosition(i);
        adapter.notifyDataSetChanged();
        if (selectionListener != null) {
            selectionListener.onFloorSelectionChanged(floors.get(i));
        }
    }

    MPDefaultFloorSelector(Context context) {
        super(context);
        initViews();
    }

    @Override
    public boolean isAutoFloorChangeEnabled() { return true; }

    /**
     * Rows are taken to share the first child's height, e.g. 48 px rows times 5 floors is 240 px,
     * which exceeds a 200 px list, so it returns true; with no laid-out child it returns false.
     */
    boolean isListScrollable() {
        boolean isScrollable = false;
        View firstItem = floorList.getChildAt(0);

        if (firstItem != null) {
            int listItemHeight = firstItem.getHeight();
            if (listItemHeight * floors.size() > floorList.getHeight()) {
                isScrollable = true;
            }
        }

        return isScrollable;
    }

    @Override
    public void setList(List<MPFloor> floors) {
        if (floors == null) {
            return;
        }
        // The caller's list is copied, so later changes to it do not reach the adapter.
        this.floors.clear();
        this.floors.addAll(floors);
        // Sorting by compareTo and then reversing puts the floor that compareTo ranks last in the
        // top row.
        Collections.sort(this.floors, (MPFloor a, MPFloor b) -> a.compareTo(b));
        Collections.reverse(this.floors);
        adapter.setFloors(this.floors);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setOnFloorSelectionChangedListener(OnFloorSelectionChangedListener listener) {
        this.selectionListener = listener;
    }

    @Override
    public void setSelectedFloor(MPFloor floor) {
        adapter.setSelectedFloor(floor);
        // Scrolling is only needed when not every row fits; the matching row is found by floor
        // index, not by object identity.
        if (isListScrollable()) {
            int position = -1;
            for (int i = 0 ; i < floors.size(); i++) {
                if (floors.get(i).getFloorIndex() == floor.getFloorIndex()) {
                    position = i;
                    break;
                }
            }
            floorList.smoothScrollToPosition(position);
        }
    }

    @Override
    public void setSelectedFloorByZIndex(int zIndex) {
        // Without floors there is nothing to match, so the selection stays as it was.
        if (floors == null || floors.isEmpty()) {
            return;
        }
        for (MPFloor floor : floors) {
            if (floor.getFloorIndex() == zIndex) {
                setSelectedFloor(floor);
                return;
            }
        }
    }

    @Override
    public void setUserPositionFloor(int zIndex) {
        adapter.setUserPositionFloor(zIndex);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void show(boolean show, boolean animate) {
        // Any request to show is dropped below zoom 17, and the result is stored before fading so
        // the animator listener sees the latest request.
        show = show && zoomLevel >= 17;
        visibilityRequested = show;

        final float currentAlpha = getAlpha();

        // Nothing changes when the view is already fully opaque and a show is requested.
        if (show && currentAlpha < 1) {
            if (animate) {
                this.animate()
                        .alpha(1f)
                        .setDuration(500)
                        .setListener(animatorListener)
                        .start();
            } else {
                setVisibility(View.VISIBLE);
                setAlpha(1f);
            }
            floorList.setOnItemClickListener(itemClickListener);
        } else if (!show) {
            // A view that is already nearly transparent (alpha 0.1 or less) is hidden at once
            // instead of faded.
            if (animate && currentAlpha > 0.1f) {
                this.animate()
                        .alpha(0)
                        .setDuration(500)
                        .setListener(animatorListener)
                        .start();
            } else {
                setVisibility(View.INVISIBLE);
                setAlpha(0f);
            }
            // Taps are ignored while hidden or fading out, so an invisible list cannot change the
            // selection.
            floorList.setOnItemClickListener((adapterView, view, i, l) -> { /* no click */ });
        }
    }

    @Override
    public void zoomLevelChanged(float newZoom) {
        zoomLevel = newZoom;
        // Each zoom change re-evaluates visibility with a fade, and an empty floor list keeps the
        // selector hidden at any zoom.
        boolean show = newZoom >= 17 && !floors.isEmpty();
        show(show, true);
    }

    private void initViews() {
        // Inflation must come before the findViewById calls, which look up views from this layout.
        inflate(getContext(), R.layout.misdk_control_floor_selector, this);

        floors = new ArrayList<>();
        floorList = findViewById(R.id.misdk_floor_selector_list);
        bottomGradient = findViewById(R.id.misdk_bottom_gradient);
        topGradient = findViewById(R.id.misdk_top_gradient);
        adapter = new FloorListAdapter(getContext(), R.layout.misdk_control_floor_selector_button);
        adapter.setMarkerInterface(buttonState);
        floorList.setAdapter(adapter);

        // Gradient visibility can only be judged after layout, when the rows and the list have
        // real heights.
        floorList.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
        floorList.setOnItemClickListener(itemClickListener);

        // We don't want to show the view just by initializing it, so we immediately hide it.
        setVisibility(View.INVISIBLE);
        setAlpha(0f);
    }

    /**
     * Both gradients are shown only while the rows overflow the list, and this check runs again on
     * every layout pass.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            topGradient.setVisibility(isListScrollable() ? View.VISIBLE : View.INVISIBLE);
            bottomGradient.setVisibility(isListScrollable() ? View.VISIBLE : View.INVISIBLE);
        }
    };

    private final Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
            // A fade-in starts from INVISIBLE, so the view is made visible first or the fade would
            // not be seen.
            if (getVisibility() != VISIBLE) {
                setVisibility(VISIBLE);
            }
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // This goes by the latest show request, not by which fade finished, so a fade that
            // ends after a newer show request leaves the view visible.
            if (!visibilityRequested && getVisibility() == VISIBLE) {
                setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) { /* no op */ }

        @Override
        public void onAnimationRepeat(Animator animator) { /* no op */ }
    };

    /**
     * Returns the selector itself so callers can place it in their layout.
     */
    @Override
    public View getView() {
        return this;
    }
}
