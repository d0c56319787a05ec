package my.alvinex.moyu.update.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Scanner;

import my.alvinex.moyu.config.GameConfig;
import my.alvinex.moyu.config.PathUtil;
import my.alvinex.moyu.unzip.ApkMergeListener;
import my.alvinex.moyu.unzip.ApkMergeTask;
import my.alvinex.moyu.update.UpdateChecker;
import my.alvinex.moyu.update.manager.DexUpdateManager;
import my.alvinex.moyu.update.manager.ResourceUpdateManager;
import my.alvinex.moyu.update.manager.SoLibUpdater;
import my.alvinex.moyu.update.patch.SoPatcher;
import my.alvinex.moyu.util.FileUtils;
import my.alvinex.moyu.version.WbVersionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Stored patches (dex, assets, native library) apply only while newer than the APK (1.0.0.17). */
@RunWith(RobolectricTestRunner.class)
public class PatchLoadingTest {
    Context context = RuntimeEnvironment.getApplication();
    WbVersionManager versions;

    @Before
    public void setUp() {
        // The loaders are expected to read versions through UpdateChecker.wbVersionManager, so the
        // test installs its own manager there and resets it. It also clears the static lists the
        // loaders append to, so entries from earlier tests do not count.
        versions = UpdateChecker.wbVersionManager = new WbVersionManager(context);
        versions.resetVersions();
        DexLoader.loadedPaths.clear();
        SoPatcher.searchPath.clear();
    }

    @Test
    public void dexLoadsOnlyWhenNewerAndAllowed() {
        File dex = new File(PathUtil.getDexDir(context), "classes.dex");
        FileUtils.writeString("dex", dex);
        // A non-dex file next to classes.dex, so the final check also shows that only the .dex
        // file is loaded.
        FileUtils.writeString("x", new File(PathUtil.getDexDir(context), "notes.txt"));
        DexUpdateManager manager = new DexUpdateManager();
        manager.setContext(context);
        versions.dexInfo.version = "1.0.0.18";
        manager.loadDexPatch(); // above dexMaxSdk (Android 9+): skipped
        assertTrue(DexLoader.loadedPaths.isEmpty());
        GameConfig.dexMaxSdk = 99;
        try {
            versions.dexInfo.version = "1.0.0.17";
            manager.loadDexPatch();
            assertTrue(DexLoader.loadedPaths.isEmpty());
            versions.dexInfo.version = "1.0.0.18";
            manager.loadDexPatch();
            assertEquals(Arrays.asList(dex.getAbsolutePath()), DexLoader.loadedPaths);
        } finally {
            // Restored in finally because dexMaxSdk is static and the other tests expect 27.
            GameConfig.dexMaxSdk = 27;
        }
    }

    @Test
    public void mergedApkPatchesAssets() throws Exception {
        File unzip = new File(PathUtil.getUnzipDir(context));
        // The patched asset is written under assets/ in the unzip folder. The merge then builds
        // the merged APK that the asset loader applies later.
        FileUtils.writeString("patched", new File(unzip, "assets/hotres.txt"));
        final boolean[] merged = new boolean[1];
        new ApkMergeTask(unzip, PathUtil.getMergedApkPath(context), new ApkMergeListener() {
            public void onProgress(int cur, int total) {}
            public void onError() {}
            public void success() { merged[0] = true; }
        }).run();
        assertTrue(merged[0]);
        ResourceUpdateManager manager = new ResourceUpdateManager();
        manager.setContext(context);
        manager.loadAssetPatch(); // assets not newer than the APK: not applied
        assertFalse(Arrays.asList(context.getAssets().list("")).contains("hotres.txt"));
        versions.assetsInfo.version = "1.0.0.18";
        manager.loadAssetPatch();
        try (InputStream in = context.getAssets().open("hotres.txt")) {
            assertEquals("patched", new Scanner(in).nextLine());
        }
    }

    @Test
    public void soFolderGoesFirstOnlyWhenNewer() {
        SoLibUpdater updater = new SoLibUpdater();
        updater.init(context);
        // At the reset version nothing is added. Once the version is newer, each loaded folder
        // goes in front of earlier ones, so loading /a then /b gives [/b, /a].
        updater.loadSo("/old");
        assertTrue(SoPatcher.searchPath.isEmpty());
        versions.soInfo.version = "1.0.0.18";
        updater.loadSo("/a");
        updater.loadSo("/b");
        assertEquals("[/b, /a]", SoPatcher.searchPath.toString());
    }
}
