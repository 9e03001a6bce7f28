// Stand-in for the inner app's splash activity. The inner app is a host program that is not
// rebuilt here; this only shows that the gate let the user through.
package com.liskovsoft.smartyoutubetv2.tv.ui.main;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class SplashActivity extends Activity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("App interno (substituto): acesso liberado.");
        setContentView(text);
    }
}
