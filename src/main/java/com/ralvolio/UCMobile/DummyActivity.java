/*
 * Activity that only inflates the activity_dummy layout and does nothing else.
 */
package com.ralvolio.UCMobile;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jaltatia.ilinkpro.R;

public class DummyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dummy);
    }
}
