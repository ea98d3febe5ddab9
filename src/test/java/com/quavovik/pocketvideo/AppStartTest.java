package com.quavovik.pocketvideo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.quavovik.pocketvideo.filter.FilterManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends AppTestCase {
    @Test
    public void applicationStartsItsServices() {
        assertSame(RuntimeEnvironment.getApplication(), PocketVideoApplication.getInstance());
        assertNotNull(FilterManager.getInstance().getWatermark());
    }
}
