/*
 * Inflates the main layout and copies the Intent's "param" string extra into main_param when
 * present; otherwise the layout's own text for that view stays.
 */
package com.cymebex.zomvip;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

// 主界面；从通知进入时显示通知带来的 param
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        String param = getIntent().getStringExtra("param");
        if (param != null) {
            ((TextView) findViewById(R.id.main_param)).setText(param);
        }
    }
}
