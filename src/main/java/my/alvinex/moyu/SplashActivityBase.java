/*
 * Shows the splash screen layout; the subclass decides when to move on.
 */
package my.alvinex.moyu;

import android.app.Activity;
import android.os.Bundle;

import com.example.commonlib.R;

public class SplashActivityBase extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }
}
