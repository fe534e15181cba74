/*
 * Checks that RingtoneListAdapter takes its count and rows from the list it was given and its item
 * ids from each item's third constructor value, not from the position. The list holds the same
 * item twice and is changed after the adapter is built.
 */
package com.alnelix.classicalringtone;

import static org.junit.Assert.*;

import android.os.Environment;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alnelix.classical_ringtone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneListAdapterTest {
    @Test
    public void countIdsAndRowsFollowTheList() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A started MainActivity supplies the context the row layout is inflated with.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RingtoneItem minuet = new RingtoneItem("Minuet", "minuet.mp3", 0, R.raw.fur_elise, false);
        RingtoneItem bolero = new RingtoneItem("Bolero", "bolero.mp3", 1, R.raw.canon_in_d, false);
        List<RingtoneItem> items = new ArrayList<>(List.of(minuet, bolero, minuet));
        RingtoneListAdapter adapter = new RingtoneListAdapter(activity, R.layout.item, items);

        assertEquals(3, adapter.getCount());
        assertEquals(1, adapter.getItemId(1));
        // Position 2 holds minuet, built with 0 as its third value, so its id is 0 even though the
        // position is 2.
        assertEquals(0, adapter.getItemId(2));
        TextView name = adapter.getView(1, null, new FrameLayout(activity)).findViewById(R.id.txtRingtoneName);
        assertEquals("Bolero", name.getText().toString());
        items.remove(2);
        // The adapter reads the caller's list directly, so removing an element changes its count
        // without any notify call.
        assertEquals(2, adapter.getCount());
    }
}
