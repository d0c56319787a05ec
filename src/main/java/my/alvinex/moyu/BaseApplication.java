/*
 * The game's real application class. HTApplication has UpdateChecker create a subclass of it on
 * its own base context and forwards onCreate to it.
 */
package my.alvinex.moyu;

import android.app.Application;

public class BaseApplication extends Application {
}
