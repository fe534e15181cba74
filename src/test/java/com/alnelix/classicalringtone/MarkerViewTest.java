/*
 * Drives MarkerView directly with a listener that records each callback as a string in calls, then
 * checks the order of those strings: touches report their raw x, held D-pad keys report step sizes
 * that grow, key up resets them, and without a listener the keys go to the default handling.
 */
package com.alnelix.classicalringtone;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MarkerViewTest {
    private final List<String> calls = new ArrayList<>();
    private final MarkerView marker = new MarkerView(RuntimeEnvironment.getApplication(), null);
    private final MarkerView.MarkerListener listener = new MarkerView.MarkerListener() {
        public void onKeyReleased() { calls.add("key up"); }
        public void onPressed(MarkerView sender, float x) { calls.add("pressed " + x); }
        public void onDrag(MarkerView sender, float x) { calls.add("drag " + x); }
        public void onReleased(MarkerView sender) { calls.add("released"); }
        public void onFocused(MarkerView markerView) { calls.add("focused"); }
        public void onSelected(MarkerView markerView) { calls.add("selected"); }
        public void onLeftStep(MarkerView markerView, int i) { calls.add("left " + i); }
        public void onRightStep(MarkerView markerView, int i) { calls.add("right " + i); }
        public void onRedraw() { }
    };

    private boolean key(int code) {
        return marker.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void touchesReachTheListenerWithTheRawX() {
        marker.setListener(listener);
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // MotionEvent.obtain takes x before y, so down, move and up at x 10, 20 and 30 give
            // pressed 10.0, drag 20.0 and a released without any x; only the last three entries
            // are compared.
            assertTrue(marker.onTouchEvent(MotionEvent.obtain(0, 0, actions[i], 10f * (i + 1), 5f, 0)));
        }
        assertEquals(List.of("pressed 10.0", "drag 20.0", "released"), calls.subList(calls.size() - 3, calls.size()));
    }

    @Test
    public void dpadStepsGrowWhileHeldAndResetOnKeyUp() {
        marker.setListener(listener);
        // Each press adds one entry, and the entries checked show the step growing while the key
        // is held: entries 4 and 5 are 1 and 2, entry 14 is still 2, and entry 15 reaches 3.
        for (int press = 1; press <= 16; press++) {
            assertTrue(key(KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        assertEquals("right 1", calls.get(4));
        assertEquals("right 2", calls.get(5));
        assertEquals("right 2", calls.get(14));
        assertEquals("right 3", calls.get(15));
        // Releasing the key reports key up and resets the step, so the next left press reports 1;
        // center reports selected, and an unrelated key returns false and adds nothing.
        marker.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(key(KeyEvent.KEYCODE_DPAD_LEFT));
        assertTrue(key(KeyEvent.KEYCODE_DPAD_CENTER));
        assertFalse(key(KeyEvent.KEYCODE_A));
        assertEquals(List.of("key up", "left 1", "selected"), calls.subList(16, 19));
        marker.onFocusChanged(true, android.view.View.FOCUS_DOWN, null);
        assertEquals("focused", calls.get(calls.size() - 1));
    }

    @Test
    public void withoutAListenerKeysFallBackToTheDefault() {
        // With no listener set, the D-pad keys are not consumed.
        assertFalse(key(KeyEvent.KEYCODE_DPAD_LEFT));
        assertFalse(key(KeyEvent.KEYCODE_DPAD_RIGHT));
    }
}
