/*
 * Checks that the locations sync URL carries the solution id, the language, the user role ids
 * joined by commas and a fixed v parameter.
 */
package com.quadarix.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Test
    public void locationsUrlCarriesRoles() {
        String url = CacheKeyBuilder.buildLocationsUrl("demo", "en",
                Arrays.asList(new MPUserRole("a", "A"), new MPUserRole("b", "B")));
        assertEquals("https://api.quadarix.com/sync/locations?solutionId=demo&lr=en&appUserRoleIds=a,b&v=5", url);
    }
}
