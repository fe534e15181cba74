/*
 * Checks that each new AppPreferences raises the stored open count by one, that the stored age
 * starts at 0 and takes the default of 18 only while it is unset, and that a set age of 12
 * survives a later default when read back by a fresh instance.
 */
package com.alnelix.classicalringtone;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {
    @Test
    public void eachLaunchCountsAndADefaultAgeNeverReplacesAStoredOne() {
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences first = new AppPreferences(context);
        assertEquals(1, first.getOpenCount());
        assertEquals(0, first.getUserYearOld());
        first.setDefaultYearOld(18);
        assertEquals(18, first.getUserYearOld());

        AppPreferences second = new AppPreferences(context);
        assertEquals(2, second.getOpenCount());
        second.setUserYearOld(12);
        second.setDefaultYearOld(18);
        assertEquals(12, new AppPreferences(context).getUserYearOld());
    }
}
