/*
 * Launcher screen for the call styles. The list row at position p starts SCREENS[p], so the order
 * of SCREENS must match the labels of R.array.screens. The private-number setting is read from
 * SharedPreferences on every tap, so a change made in Settings applies without restarting this
 * screen. Both text fields are read at tap time, not when the screen is created.
 */
package com.ralvovo.call.id.number.prank.changer.generator.dialer.unlimited;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

/**
 * The launcher: the caller's name and number are typed, and a tapped row starts that call style
 * with them (or Settings, or Compose SMS). The rows follow the labels of R.array.screens.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * This array has thirteen entries in the order of R.array.screens: eleven call styles, then
     * Settings at 11 and Compose SMS at 12. A list with more rows than this array would throw
     * ArrayIndexOutOfBoundsException on the extra rows.
     */
    private static final Class<?>[] SCREENS = {Android22Activity.class, Android23Activity.class,
            HtcActivity.class, Note4Activity.class, Samsung22Activity.class,
            Samsung5360Activity.class, SamsungS3Activity.class, SamsungS5Activity.class,
            SamsungS6Activity.class, SonyActivity.class, XiaomiActivity.class,
            MoreSettingActivity.class, ComposeSmsActivity.class};

    /**
     * Preference file name and key shared with the settings screen, which stores "ON" or "OFF"
     * under privatemode.
     */
    public String mypreference = "fakecall";
    public String privatemode = "privatemode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final EditText name = (EditText) findViewById(R.id.name);
        final EditText number = (EditText) findViewById(R.id.number);
        ListView screens = (ListView) findViewById(R.id.screens);
        screens.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.screens)));
        screens.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String callNumber = number.getText().toString();
                // Settings' Private number switch hides the typed number.
                if (getSharedPreferences(mypreference, Context.MODE_PRIVATE)
                        .getString(privatemode, "OFF").equalsIgnoreCase("ON")) {
                    // A missing key defaults to "OFF", and the comparison ignores case, so "on"
                    // also hides the number.
                    callNumber = "Private Number";
                }
                // Both extras are sent to every target, including Settings and Compose SMS.
                Intent intent = new Intent(MainActivity.this, SCREENS[position]);
                intent.putExtra("myfakename", name.getText().toString());
                intent.putExtra("myfakenumber", callNumber);
                startActivity(intent);
            }
        });
    }
}
