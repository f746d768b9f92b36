package com.ralvovo.call.id.number.prank.changer.generator.dialer.unlimited;

import android.support.v7.app.ActionBarActivity;

/**
 * Declares no members and relies on ActionBarActivity defaults.
 */
public class ComposeSmsActivity extends ActionBarActivity {

}
