/*
 * Runs the signal collection classes against the QueryInfo stub, which answers each format at once
 * with "query:" and the format name in lower case. The listener only records outcomes, so each
 * test reads the results from the outcomes list in order.
 */
package com.unity3d.scar.adapter.v2000.c;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignalCollectorTest {
    private final List<String> outcomes = new ArrayList<>();
    /**
     * Each callback appends one entry, so the list shows how many times and in which order the
     * listener was called.
     */
    private final d.e.a.a.a.n.a_2 listener = new d.e.a.a.a.n.a_2() {
        public void onSignalsCollected(String signals) { outcomes.add(signals); }
        public void onSignalsCollectionFailed(String error) { outcomes.add("failed " + error); }
    };

    @Test
    public void theListenerGetsOneObjectMappingEachAdUnitToItsQuery() throws Exception {
        new c_2(new d_2()).a(RuntimeEnvironment.getApplication(), new String[]{"inter-1", "inter-2"}, new String[]{"reward-1"}, listener);
        assertEquals(1, outcomes.size());
        JSONObject signals = new JSONObject(outcomes.get(0));
        // Three keys, one for each of the two interstitial units and the one rewarded unit.
        assertEquals(3, signals.length());
        assertEquals("query:interstitial", signals.getString("inter-2"));
        assertEquals("query:rewarded", signals.getString("reward-1"));

        new c_2(new d_2()).a(RuntimeEnvironment.getApplication(), new String[0], new String[0], listener);
        // With no ad units the listener still gets one call, with an empty string rather than an
        // empty JSON object.
        assertEquals("", outcomes.get(1));
    }

    @Test
    public void aFailureIsKeptOnItsResultAndTheBatchEndsOnceAllAreDone() {
        List<String> done = new ArrayList<>();
        d.e.a.a.a.a_2 batch = new d.e.a.a.a.a_2();
        batch.a();
        batch.a();
        // Two a() calls precede the callback; the test shows it runs only after two matching b()
        // calls.
        batch.c(() -> done.add("done"));
        b_2 result = new b_2("inter-1");
        new a_2(result, batch).onFailure("no fill");
        // The failure message is kept on the result object.
        assertEquals("no fill", result.a());
        assertTrue(done.isEmpty());
        batch.b();
        batch.b();
        // The callback ran exactly once, after the second b().
        assertEquals(List.of("done"), done);
    }
}
