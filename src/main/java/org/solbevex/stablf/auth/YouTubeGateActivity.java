package org.solbevex.stablf.auth;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.velderel.prime.mobile.SharedPanelGate;

/** Gate in front of the inner YouTube activity. Uses the
 * shared SharedPanelGate; once it passes, the inner splash activity is started. */
public final class YouTubeGateActivity extends Activity {
    private SharedPanelGate gate;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        gate = new SharedPanelGate(this, "YouTube", () -> {
            Intent inner = new Intent(Intent.ACTION_MAIN);
            // Built from this app's own package name, so the splash activity must be declared in
            // this same package's manifest.
            inner.setComponent(new ComponentName(getPackageName(),
                    "com.liskovsoft.smartyoutubetv2.tv.ui.main.SplashActivity"));
            startActivity(inner);
            // Removes the gate from the back stack, so Back from the inner activity does not
            // return here.
            finish();
        }, false);
    }

    @Override protected void onDestroy() {
        if (gate != null) gate.stop();
        super.onDestroy();
    }
}
