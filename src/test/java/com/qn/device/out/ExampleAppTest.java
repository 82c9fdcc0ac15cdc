/*
 * Runs example.ExampleApp against a facade that has passed the licence check and expects its
 * output text to report a weight of 68.2.
 */
package com.qn.device.out;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import example.ExampleApp;

/** Runs the README's example (stubs/example/ExampleApp) behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class ExampleAppTest {

    @After
    public void tearDown() {
        ApiTestSupport.shutdown();
    }

    @Test
    public void exampleAppGetsTheMeasurement() throws Exception {
        // Called only for its side effect of readying the facade; ExampleApp gets no handle to it.
        ApiTestSupport.readyApi();
        assertTrue(ExampleApp.run(RuntimeEnvironment.getApplication()).contains("weight: 68.2"));
    }
}
