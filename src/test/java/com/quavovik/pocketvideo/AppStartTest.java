package com.quavovik.pocketvideo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.quavovik.pocketvideo.filter.FilterManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends AppTestCase {
    @Test
    public void applicationStartsItsServices() throws Exception {
        assertSame(RuntimeEnvironment.getApplication(), PocketVideoApplication.getInstance());
        assertNotNull(FilterManager.getInstance().getWatermark());
        // the devices that the Parse server lists for a camera reboot
        TestSupport.waitFor(() -> PocketVideoApplication.getInstance().rebootMessages.containsKey("Nexus 5"));
    }
}
