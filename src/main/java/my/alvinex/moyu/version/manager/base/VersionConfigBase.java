/*
 * A version record kept in one file: subclasses load and save it; file and dir name it.
 */
package my.alvinex.moyu.version.manager.base;

import android.content.Context;

import java.io.File;

import my.alvinex.moyu.util.CommonUtils2;

public abstract class VersionConfigBase {
    protected Context context;
    /** The record's folder, ending in "/". */
    protected String dir;
    protected File file;

    public VersionConfigBase(Context context, String fileName) {
        this(context, fileName, CommonUtils2.getStoragePath(context) + "/version/");
    }

    public VersionConfigBase(Context context, String fileName, String dir) {
        this.context = context;
        this.dir = dir;
        new File(dir).mkdirs();
        this.file = new File(dir, fileName);
    }

    public abstract void load();

    protected String currentApkVersion() {
        return CommonUtils2.getLocalVersion(context);
    }
}
