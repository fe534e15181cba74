/*
 * Puts two audio titles into a fake media provider, starts SelectRingtoneActivity and checks that
 * its list shows the same titles in the same order.
 */
package com.alnelix.classicalringtone;

import static org.junit.Assert.*;

import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectRingtoneActivityTest {
    @Test
    public void listsTheTitlesOfTheAudioFilesInTheMediaStore() {
        PhoneProvider.register(MediaStore.AUTHORITY)
                .row("external/audio/media/1", MediaStore.Audio.Media.TITLE, "Air on the G String")
                .row("external/audio/media/2", MediaStore.Audio.Media.TITLE, "Bolero");
        SelectRingtoneActivity activity = Robolectric.buildActivity(SelectRingtoneActivity.class).setup().get();
        // The list is taken as the first child of the activity's content view, so this depends on
        // the screen's layout placing it first.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Air on the G String", list.getAdapter().getItem(0));
        assertEquals("Bolero", list.getAdapter().getItem(1));
    }
}
