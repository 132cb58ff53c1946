package com.quadarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Test
    public void locationsUrlCarriesRolesAndResourcesResolve() {
        String url = CacheKeyBuilder.buildLocationsUrl("demo", "en",
                Arrays.asList(new MPUserRole("a", "A"), new MPUserRole("b", "B")));
        assertEquals("https://api.quadarix.com/sync/locations?solutionId=demo&lr=en&appUserRoleIds=a,b&v=5", url);

        Context context = RuntimeEnvironment.getApplication();
        View selector = LayoutInflater.from(context).inflate(R.layout.misdk_control_floor_selector, null);
        assertNotNull(selector.findViewById(R.id.misdk_floor_selector_list));
        assertEquals("Next", context.getString(R.string.misdk_next));
    }
}
