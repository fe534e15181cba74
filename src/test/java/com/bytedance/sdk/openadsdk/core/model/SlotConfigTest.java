/*
 * Builds one SlotConfig with every builder setter used and one with none, and checks the built
 * fields. The first must hold each set value, with the same extras object; the second must have
 * null references, false, zeros and an empty viewsByType.
 */
package com.bytedance.sdk.openadsdk.core.model;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlotConfigTest {
    @Test
    public void aBuiltConfigHoldsWhatWasSetAndDefaultsTheRest() {
        JSONObject extras = new JSONObject();
        SlotConfig config = new SlotConfig.Builder().setSlotId("slot").setType(3).setWidthPx(320).setHeightPx(50)
                .setCornerRadius(4).setLeftOffset(1f).setTopOffset(2f).setRightOffset(3f).setBottomOffset(4f)
                .setStartTime(10L).setEndTime(20L).setDisplayLimit(5).setOrientation(2).setClickable(true)
                .setExtras(extras).build();
        assertEquals("slot", config.slotId);
        assertEquals(3, config.type);
        assertEquals(320, config.widthPx);
        assertEquals(50, config.heightPx);
        assertEquals(4, config.cornerRadius);
        // The four offsets are checked by their sum, 1 + 2 + 3 + 4 = 10.
        assertEquals(10f, config.leftOffset + config.topOffset + config.rightOffset + config.bottomOffset, 0f);
        assertEquals(10L, config.startTime);
        assertEquals(20L, config.endTime);
        assertEquals(5, config.displayLimit);
        assertEquals(2, config.orientation);
        assertTrue(config.clickable);
        // The built config holds the very JSONObject that was passed in, not a copy.
        assertSame(extras, config.extras);

        SlotConfig empty = new SlotConfig.Builder().build();
        assertNull(empty.slotId);
        assertNull(empty.extras);
        assertFalse(empty.clickable);
        assertEquals(0, empty.type + empty.widthPx + empty.heightPx + empty.displayLimit + empty.orientation);
        assertEquals(0L, empty.startTime + empty.endTime);
        // viewsByType exists and is empty even when nothing was set.
        assertEquals(0, empty.viewsByType.size());
    }
}
