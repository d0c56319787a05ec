/*
 * Callbacks of a SoCopyTask, run on its thread: onCopied once every file is copied, or
 * onCopyError.
 */
package my.alvinex.moyu.unzip;

import java.io.File;

public interface SoCopyListener {

    /**
     * @param file the target folder
     */
    void onCopied(File file);

    void onCopyError(Exception e);
}
