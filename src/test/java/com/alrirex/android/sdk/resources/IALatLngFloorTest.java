package com.alrirex.android.sdk.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IALatLngFloorTest {

    @Test
    public void survivesParcel() {
        IALatLngFloor original = new IALatLngFloor(new IALatLng(60.17, 24.94), 3);
        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        IALatLngFloor copy = IALatLngFloor.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(original, copy);
        assertEquals(60.17, copy.latitude, 0);
        assertEquals(24.94, copy.longitude, 0);
        assertEquals(3, copy.floor);
        assertNotEquals(original, new IALatLngFloor(60.17, 24.94, 2));
    }
}
