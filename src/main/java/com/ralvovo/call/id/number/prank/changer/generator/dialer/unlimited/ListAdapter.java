package com.ralvovo.call.id.number.prank.changer.generator.dialer.unlimited;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the settings popup. The items stay as they are, since the popup parses the picked
 * one; each row shows its item with the unit that the status gives: 0 minutes of repeat
 * interval ("None" as it is), 1 seconds of talk time, 2 times of repeat count.
 */
public class ListAdapter extends ArrayAdapter<String> {

    private final int status;

    public ListAdapter(Context context, int resource, List<String> items, int status) {
        super(context, resource, items);
        this.status = status;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        String item = getItem(position);
        if (status == 0 && !item.equalsIgnoreCase("None")) {
            row.setText(item + " min");
        } else if (status == 1) {
            row.setText(item + " s");
        } else if (status == 2) {
            row.setText(item + " times");
        }
        return row;
    }
}
