/*
 * Fills one list row for a RingtoneItem, inflating the item layout only when no recycled view is
 * passed in, and wires the row back to MainActivity: the button asks for a preview of that item
 * and a tap elsewhere on the row asks for its options.
 */
package com.alnelix.classicalringtone.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alnelix.classical_ringtone.R;
import com.alnelix.classicalringtone.MainActivity;
import com.alnelix.classicalringtone.RingtoneItem;

/**
 * Builds the row of one ringtone: its name and a play/stop control that shows whether it plays.
 */
public class RingtoneViewFactory {

    public static View createView(final MainActivity activity, View convertView, ViewGroup parent, final RingtoneItem item) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(activity).inflate(R.layout.item, parent, false);
        }
        TextView nameText = row.findViewById(R.id.txtRingtoneName);
        nameText.setText(item.getName());

        ImageButton playButton = row.findViewById(R.id.btnPlayPreview);
        // The icon and both listeners are set on every call, so a recycled row never keeps the
        // icon or the item of the ringtone it showed before; the stop icon appears only while the
        // item reports itself selected.
        playButton.setImageResource(item.isSelected() ? R.drawable.ic_stop : R.drawable.ic_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playPreview(item);
            }
        });
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showRingtoneOptions(item);
            }
        });
        return row;
    }
}
