/*
 * Checks the launcher's list: it has one row per expected screen, and each tap starts the class at
 * that index with the typed name and number as extras. It also checks that the Private Number
 * preference replaces the number. tap clicks a row by position and returns the intent the shadow
 * activity recorded.
 */
package com.ralvovo.call.id.number.prank.changer.generator.dialer.unlimited;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The order must match MainActivity.SCREENS, since row i is expected to start STARTED[i].
     */
    private static final Class<?>[] STARTED = {Android22Activity.class, Android23Activity.class,
            HtcActivity.class, Note4Activity.class, Samsung22Activity.class,
            Samsung5360Activity.class, SamsungS3Activity.class, SamsungS5Activity.class,
            SamsungS6Activity.class, SonyActivity.class, XiaomiActivity.class,
            MoreSettingActivity.class, ComposeSmsActivity.class};

    private Intent tap(MainActivity main, int position) {
        ListView screens = main.findViewById(R.id.screens);
        // No row view is passed, and the position doubles as the row id.
        screens.performItemClick(null, position, position);
        // getNextStartedActivity removes the intent it returns, so each tap yields its own intent.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void eachEntryStartsItsScreenWithTheTypedCaller() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((EditText) main.findViewById(R.id.name)).setText("Alice");
        ((EditText) main.findViewById(R.id.number)).setText("5551234");
        // Row count must equal the number of expected screens, so an added or missing label fails
        // here.
        assertEquals(STARTED.length, ((ListView) main.findViewById(R.id.screens)).getCount());
        for (int i = 0; i < STARTED.length; i++) {
            Intent started = tap(main, i);
            assertEquals(STARTED[i].getName(), started.getComponent().getClassName());
            assertEquals("Alice", started.getStringExtra("myfakename"));
            assertEquals("5551234", started.getStringExtra("myfakenumber"));
        }
        Intent call = tap(main, 0);
        // Building the screen from a real launcher intent shows the extras reach the call screen's
        // name and number views.
        Android22Activity screen = Robolectric.buildActivity(Android22Activity.class, call).setup().get();
        assertEquals("Alice", ((TextView) screen.findViewById(R.id.chosenfakename)).getText().toString());
        assertEquals("5551234", ((TextView) screen.findViewById(R.id.chosenfakenumber)).getText().toString());
        // Row 12 must start Compose SMS without throwing during setup.
        Robolectric.buildActivity(ComposeSmsActivity.class, tap(main, 12)).setup();
    }

    @Test
    public void privateNumberHidesTheTypedNumber() {
        // Written before the activity exists; the launcher reads it again on each tap.
        RuntimeEnvironment.getApplication().getSharedPreferences("fakecall", Context.MODE_PRIVATE)
                .edit().putString("privatemode", "ON").commit();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((EditText) main.findViewById(R.id.number)).setText("5551234");
        // Row 9 starts the Sony screen, which gets "Private Number" in place of the typed digits.
        assertEquals("Private Number", tap(main, 9).getStringExtra("myfakenumber"));
    }
}
