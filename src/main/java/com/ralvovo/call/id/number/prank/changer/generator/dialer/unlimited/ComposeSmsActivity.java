package com.ralvovo.call.id.number.prank.changer.generator.dialer.unlimited;

import android.support.v7.app.AppCompatActivity;

/**
 * Declares no members and relies on AppCompatActivity defaults.
 */
public class ComposeSmsActivity extends AppCompatActivity {

}
