/*
 * Base of the launcher's permission gate activity: it shows the update screen layout, which
 * UpdateScreen binds once the game is entered.
 */
package my.alvinex.moyu;

import android.app.Activity;
import android.os.Bundle;

import com.example.commonlib.R;

public class FirstActivityBase extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first);
    }
}
