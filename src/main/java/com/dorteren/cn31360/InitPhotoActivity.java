/*
 * One-button start screen that opens LoginActivity and then finishes, so back from sign-in does
 * not return here.
 */
package com.dorteren.cn31360;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * First-run screen; its button opens the sign-in screen.
 */
public class InitPhotoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init_photo);
        Button button1 = (Button) findViewById(R.id.button1);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(InitPhotoActivity.this, LoginActivity.class));
                finish();
            }
        });
    }
}
