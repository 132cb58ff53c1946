/*
 * Feeds a floor selector list: it holds its own copy of the floors, the selected row's position
 * and the user's floor index, and builds one TextView row per floor. Selection is matched by floor
 * index, so replacing the list keeps the same floor selected while it is still present. Row
 * colours come from the marker interface, and the user's floor is shown in bold.
 */
package com.quadarix.core;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the default floor selector, one button per floor, in the order the selector gives.
 * The selected floor's row and the row of the user's floor are marked.
 */
final class FloorListAdapter extends BaseAdapter {

    private final Context context;
    private final int rowLayout;
    private final List<MPFloor> floors = new ArrayList<>();
    private MarkerInterface markerInterface = new MarkerInterface() {};
    private int selectedPosition = -1;
    /**
     * Starts at Integer.MAX_VALUE, so no row is marked as the user's floor until one is set.
     */
    private int userPositionFloor = Integer.MAX_VALUE;

    FloorListAdapter(Context context, int rowLayout) {
        this.context = context;
        this.rowLayout = rowLayout;
    }

    void setFloors(List<MPFloor> floors) {
        // Read before the list is cleared, then looked up again by floor index; the selection
        // stays -1 if that floor is gone.
        MPFloor selected = (selectedPosition >= 0 && selectedPosition < this.floors.size()) ? this.floors.get(selectedPosition) : null;
        this.floors.clear();
        this.floors.addAll(floors);
        selectedPosition = -1;
        if (selected != null) {
            setSelectedFloor(selected);
        }
    }

    void setSelectedFloor(MPFloor floor) {
        selectedPosition = -1;
        for (int i = 0; i < floors.size(); i++) {
            if (floors.get(i).getFloorIndex() == floor.getFloorIndex()) {
                selectedPosition = i;
                break;
            }
        }
        notifyDataSetChanged();
    }

    void setSelectedPosition(int position) {
        // Unlike setSelectedFloor this does not call notifyDataSetChanged, so rows keep their old
        // look until the list is refreshed.
        selectedPosition = position;
    }

    void setUserPositionFloor(int floorIndex) {
        userPositionFloor = floorIndex;
    }

    void setMarkerInterface(MarkerInterface markerInterface) {
        this.markerInterface = markerInterface;
    }

    @Override
    public int getCount() {
        return floors.size();
    }

    @Override
    public MPFloor getItem(int position) {
        return floors.get(position);
    }

    @Override
    public long getItemId(int position) {
        return floors.get(position).getFloorIndex();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast needs rowLayout's root view to be a TextView.
        TextView row = (TextView) (convertView != null ? convertView : LayoutInflater.from(context).inflate(rowLayout, parent, false));
        MPFloor floor = floors.get(position);
        row.setText(floor.getDisplayName());

        boolean selected = position == selectedPosition;
        boolean userFloor = floor.getFloorIndex() == userPositionFloor;
        row.setBackgroundColor(selected ? markerInterface.getSelectedButtonColor() : markerInterface.getButtonColor());
        // A selected row takes the selected text colour even when it is also the user's floor; the
        // bold face below still marks that case.
        if (selected) {
            row.setTextColor(markerInterface.getSelectedTextColor());
        } else {
            row.setTextColor(userFloor ? markerInterface.getUserFloorTextColor() : markerInterface.getTextColor());
        }
        row.setTypeface(null, userFloor ? Typeface.BOLD : Typeface.NORMAL);
        return row;
    }
}
