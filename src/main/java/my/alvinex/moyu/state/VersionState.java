/*
 * The stages of the update chain, kept in GameConfig.versionState; a *_Failed value tells
 * UpdateScreen.retryFailedStep which stage to run again.
 */
package my.alvinex.moyu.state;

public enum VersionState {
    Version_Loading,
    Versoin_Download_Failed,
    Versoin_Parse_Failed,
    sourceAPK_Unzip_Failed,
    so_Loading,
    so_Load_Failed,
    dex_Load_Failed,
    androidAssest_failed,
    NecessaryRes_Load_Failed,
    NecessaryRes_Load_Success,
    apkInstallFailed,
    unzip_reszip_failed
}
