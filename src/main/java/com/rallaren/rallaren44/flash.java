/*
 * Empty activity: no overrides, so it shows no layout of its own.
 */
package com.rallaren.rallaren44;

import android.support.v7.app.AppCompatActivity;

public class flash extends AppCompatActivity {
}
