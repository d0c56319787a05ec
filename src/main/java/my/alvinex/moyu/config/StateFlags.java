/*
 * Shared run-time flags: the last reported error code and the progress now on screen.
 */
package my.alvinex.moyu.config;

public class StateFlags {
    public static int errorCode;
    public static int progress;
}
