/*
 * Result of an Unzipper run.
 */
package my.alvinex.moyu.common;

public class UnzipStatus {
    public static final int SUCCESS = 0;
    public static final int FAILURE = 1;
}
