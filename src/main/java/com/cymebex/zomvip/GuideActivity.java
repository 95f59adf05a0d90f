/*
 * Shows the guide layout, whose enter button starts MainActivity and then finishes the guide, so
 * pressing Back on the main screen does not bring the guide back.
 */
package com.cymebex.zomvip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

// 引导界面
public class GuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        findViewById(R.id.guide_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GuideActivity.this, MainActivity.class));
                finish();
            }
        });
    }
}
