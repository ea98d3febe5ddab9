package com.quavovik.pocketvideo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.quavovik.pocketvideo.filter.FilterManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void applicationStartsItsServices() {
        assertSame(RuntimeEnvironment.getApplication(), PocketVideoApplication.getInstance());
        assertNotNull(FilterManager.getInstance().getWatermark());
    }
}
