package com.quadarix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuadaRixLoadTest {

    @After
    public void tearDown() {
        QuadaRix.destroy();
    }

    @Test
    public void loadReachesReadyWithTheSolutionsContent() {
        assertNull(TestServer.load(TestServer.KEY));
        assertEquals(1, QuadaRix.getVenues().getVenues().size());
    }
}
