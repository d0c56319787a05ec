/*
 * The game activity. It hosts the Unity player view and declares the calls the game makes into
 * Android; the subclass implements them. initOnCreate runs before the player is created,
 * initOnCreate2 once it is shown. Results go back to the game through sendCallback.
 */
package my.alvinex.moyu;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import my.alvinex.moyu.bridge.UnityBridge;

public abstract class MainActivityBase extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initOnCreate();
        UnityPlayer player = new UnityPlayer(this);
        setContentView(player);
        player.requestFocus();
        initOnCreate2();
    }

    public abstract void initOnCreate();

    public abstract void initOnCreate2();

    public abstract void login();

    public abstract void login(String s);

    public abstract void logout();

    public abstract void logoutAccount();

    public abstract void changeAccount();

    public abstract void pay(String payInfo);

    public abstract void submitExtendData(String extendData);

    public abstract String getPlatformID();

    public void sendCallback(String methodName, String msg) {
        UnityBridge.sendCallback(methodName, msg);
    }
}
