/*
 * Turns a list of scheduled entries into rows showing name, date, time and a phone or message
 * icon. Rows are reused: a new row stores its views in a ListHolder tag, and a recycled row reads
 * them back.
 */
package com.ralvovo.call.id.number.prank.changer.generator.dialer.unlimited;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ScheduleCallAdapter extends BaseAdapter {

    Context context;
    int resource;
    /**
     * The adapter keeps this list by reference; getCount and getView read it directly.
     */
    ArrayList<ScheduleListData> scheduleListDatas;

    public ScheduleCallAdapter(Context context, int resource, ArrayList<ScheduleListData> scheduleListDatas) {
        this.scheduleListDatas = scheduleListDatas;
        this.context = context;
        this.resource = resource;
    }

    @Override
    public int getCount() {
        return scheduleListDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return scheduleListDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ListHolder holder = null;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates only when no recycled row is passed in.
        if (row == null) {
            row = inflater.inflate(resource, null);

            holder = new ListHolder();

            holder.name = (TextView) row.findViewById(R.id.name);
            holder.time = (TextView) row.findViewById(R.id.time);
            holder.date = (TextView) row.findViewById(R.id.date);
            holder.imageView = (ImageView) row.findViewById(R.id.imageView);
            row.setTag(holder);
        } else {
            holder = (ListHolder) row.getTag();
        }
        // A type of "call", ignoring case, gets the phone icon; any other type gets the message
        // icon.
        if(scheduleListDatas.get(position).getType().equalsIgnoreCase("call")){
            holder.imageView.setImageResource(R.drawable.icon_phone);
        }else{
            holder.imageView.setImageResource(R.drawable.icon_message);
        }


        Calendar cal = Calendar.getInstance();
        // The stored time is parsed as "dd/MM/yyyy H:m:s". On a parse error the calendar keeps the
        // current time, so the row shows now.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy H:m:s");
        try {
            cal.setTime(sdf.parse(scheduleListDatas.get(position).getTime()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Calendar months start at 0, so March reads as 2 and shows as 3.
        int month = cal.get(Calendar.MONTH) + 1;
        holder.name.setText(scheduleListDatas.get(position).getName());
        // Day and month are not padded, so the 5th of March shows as "5/3/" followed by the year.
        holder.date.setText(cal.get(Calendar.DAY_OF_MONTH) + "/" + month + "/" + cal.get(Calendar.YEAR));
        // The minutes are padded to two digits, so 9 hours and 7 minutes shows as "9:07".
        holder.time.setText(cal.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", cal.get(Calendar.MINUTE)));

        return row;
    }

    static class ListHolder {
        TextView name;
        TextView time;
        TextView date;
        ImageView imageView;
    }
}
