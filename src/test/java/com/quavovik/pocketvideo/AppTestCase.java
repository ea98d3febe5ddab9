package com.quavovik.pocketvideo;

import com.quavovik.pocketvideo.model.ProjectManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests that run the app: singletons start fresh, the app's external folder exists as
 * on a device, and Parse can start again.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    @Before
    public void resetApp() throws Exception {
        TestSupport.resetSingletons();
        // A device makes the app's folder on external storage when the app asks for its external
        // cache; Robolectric puts that cache elsewhere, so the host makes the folder here.
        ProjectManager.getAppDataDir().mkdirs();
    }

    @After
    public void releaseApp() throws Exception {
        TestSupport.resetParse();
    }
}
