/*
 * Checks under Robolectric that the application object created from the manifest is an Abanonya,
 * the app's own application class.
 */
package com.dallatra.bemydatecameroon;

import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AbanonyaTest {

    @Test
    public void theManifestsApplicationClassStarts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Abanonya);
    }
}
