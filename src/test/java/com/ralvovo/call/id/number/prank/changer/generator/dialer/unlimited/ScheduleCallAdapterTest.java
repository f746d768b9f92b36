/*
 * Checks, under Robolectric, that ScheduleCallAdapter turns each ScheduleListData into a row
 * showing an icon picked by the type, the name, and a date and time split from one "day/month/year
 * hour:minute:second" string.
 */
package com.ralvovo.call.id.number.prank.changer.generator.dialer.unlimited;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScheduleCallAdapterTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // Compares resource ids rather than drawables, using the shadow's record of the id the
        // drawable was created from.
        return shadowOf(((ImageView) row.findViewById(R.id.imageView)).getDrawable())
                .getCreatedFromResId();
    }

    @Test
    public void rowsShowTheIconByTypeTheNameTheDateAndThePaddedTime() {
        // The types are upper case "CALL" and lower case "message", so the test expects the type
        // to match either case.
        ScheduleCallAdapter adapter = new ScheduleCallAdapter(RuntimeEnvironment.getApplication(),
                R.layout.schedule_list_item, new ArrayList<>(Arrays.asList(
                new ScheduleListData("Alice", "05/03/2025 9:07:00", "CALL"),
                new ScheduleListData("Bob", "24/12/2026 18:30:15", "message"))));
        View call = adapter.getView(0, null, null);
        assertEquals(R.drawable.icon_phone, icon(call));
        assertEquals("Alice", text(call, R.id.name));
        // Leading zeros are dropped from the date, so "05/03/2025" shows as "5/3/2025", while the
        // time keeps its minute zero ("9:07") and loses its seconds.
        assertEquals("5/3/2025", text(call, R.id.date));
        assertEquals("9:07", text(call, R.id.time));

        // Offers the first row as the recycled view, so an adapter that reuses it must overwrite
        // every field, including switching the icon.
        View message = adapter.getView(1, call, null);
        assertEquals(R.drawable.icon_message, icon(message));
        assertEquals("Bob", text(message, R.id.name));
        assertEquals("24/12/2026", text(message, R.id.date));
        assertEquals("18:30", text(message, R.id.time));
    }
}
