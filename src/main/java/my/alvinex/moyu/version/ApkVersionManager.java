/*
 * Keeps the local version record in VersionFile.json under the storage path's version directory
 * and compares it with a server version list to decide what must be updated. beginCheck stores its
 * argument, marks loading, reads the running apk version, reloads the local record and then
 * downloads from that argument as a URL. On success parseServerConfig decodes the list, picks the
 * entry for the apk version or "default", builds serverConfig and sends message 2 to HotUpdateMgr;
 * download or parse failures send message 3. The needs and compare methods read both localConfig
 * and serverConfig, so they depend on message 2 having been sent, and results are shared through
 * GameConfig static fields.
 */
package my.alvinex.moyu.version;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;

import my.alvinex.moyu.config.GameConfig;
import my.alvinex.moyu.config.StateFlags;
import my.alvinex.moyu.state.VersionState;
import my.alvinex.moyu.codec.ContentDecoder;
import my.alvinex.moyu.ui.UpdateScreen;
import my.alvinex.moyu.util.CommonUtils2;
import my.alvinex.moyu.util.FileUtils;
import my.alvinex.moyu.util.Logger;
import my.alvinex.moyu.unzip.DownloadListener;
import my.alvinex.moyu.unzip.DownloadTask;
import my.alvinex.moyu.unzip.ThreadRegistry;
import my.alvinex.moyu.update.HotUpdateMgr;
import my.alvinex.moyu.update.UpdateChecker;
import my.alvinex.moyu.version.manager.base.VersionConfigBase;
import my.alvinex.moyu.data.version.model.VersionInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基于原生apk本地资源版本配置
 */
public class ApkVersionManager extends VersionConfigBase {

	/**
	 * Last argument given to beginCheck, used as the download URL; refresh repeats the whole check
	 * with it.
	 */
	String versionUrl;
	public VersionInfo serverConfig;
	public VersionInfo localConfig;
	/**
	 * Result of UpdateChecker.checkUpdate for the chosen server entry; stays 0 until a server list
	 * has been parsed.
	 */
	public int updateFlag=0;
	
	public ApkVersionManager(Context context) {
		super(context, "VersionFile.json",CommonUtils2.getStoragePath(context) + "/version/");
	}
	
	@Override
	public void load(){
		JSONObject localConfigData = new JSONObject();
		
		if (file.exists()) {
			localConfigData = FileUtils.readJsonFile(file);
			try {
				localConfig = new VersionInfo(localConfigData);
			} catch (JSONException e) {
				Logger.error("读取配置文件:"+file.getPath()+"异常",e);
				createDefaultConfig();
			}
			
			String assetsVersion = CommonUtils2.readVersion(dir);
			// The version read from the directory wins only when strictly newer, e.g. read "1.2.0"
			// against stored "1.1.5" gives 1 and replaces it; the raised value is kept in memory
			// only, not saved here.
			if(CommonUtils2.compareVersion(assetsVersion, localConfig.assetsVersion) == 1){
				localConfig.assetsVersion = assetsVersion;
			}
		} else {
			Logger.info("没有找到配置文件:"+file.getPath()+"将进行初始化设置");
			createDefaultConfig();
		} 
	}

	/**
	 * Unlike load, a parse failure here keeps the previous localConfig instead of building a
	 * default, and the overwrite-install check always runs at the end.
	 */
	void reloadConfig() {
		JSONObject localConfigData;
		if (file.exists()) {
			localConfigData = FileUtils.readJsonFile(file);
			try {
				localConfig = new VersionInfo(localConfigData);
			} catch (JSONException e) {
				Logger.error(file.getAbsolutePath()+"转换json异常", e);
			}
			
			String assetsVersion = CommonUtils2.readVersion(dir);
			if(CommonUtils2.compareVersion(assetsVersion, localConfig.assetsVersion) == 1){
				localConfig.assetsVersion = assetsVersion;
			}
		} else {
			createDefaultConfig();
		}
		// Runs after localConfig is settled, comparing the GameConfig.apkVersion that beginCheck
		// just set with the stored apkVersion.
		checkOverwriteInstall();
	}

	void startDownload(String url) {
		// With no URL nothing is downloaded and no message reaches HotUpdateMgr; only the exit
		// dialog is shown.
		if (null == url) {
			UpdateScreen.getInstance().showExitDialog();
			return;
		}
		DownloadTask dt = new DownloadTask(url, new DownloadListener() {

			@Override
			public void onFailure(int code) {
				GameConfig.versionState = VersionState.Versoin_Download_Failed;
				if (GameConfig.useErrorCode) {
					// The failure value is offset into a code range, e.g. code = 5 reports 1001005.
					CommonUtils2.reportError(1001000 + code, null);
				} else {
					StateFlags.errorCode = code;
				}
				HotUpdateMgr.getInstance().SendMessage(3);
			}

			@Override
			public void onSuccess(InputStream ins) {
				parseServerConfig(ins);
			}

			@Override
			public void onException(Exception ex) {
				GameConfig.versionState = VersionState.Versoin_Download_Failed;
				
				CommonUtils2.showToast(ex.getMessage());
				Logger.debug("TOAST：：："+ex.getMessage());
				int errorCode = 1001;
				// Network-level exceptions report 1003; any other exception reports 1001.
				if(ex instanceof SocketException || ex instanceof UnknownHostException
						|| ex instanceof ProtocolException){
					errorCode = 1003;
				}
				CommonUtils2.reportError(errorCode, null);
				
				HotUpdateMgr.getInstance().SendMessage(3);
			}
		});
		// Registered before start so the running task is already in ThreadRegistry.
		ThreadRegistry.register(dt);
		dt.start();
	}

	public void refresh(){
		beginCheck(this.versionUrl);
	}
	
	public void beginCheck(String url) {
		versionUrl = url;
		GameConfig.versionState = VersionState.Version_Loading;
		// Read before reloadConfig and the download, because createDefaultConfig,
		// checkOverwriteInstall and selectVersionConfig all use GameConfig.apkVersion.
		GameConfig.apkVersion = CommonUtils2.readVersion(dir);
		reloadConfig();

		startDownload(url);
	}

	public void parseServerConfig(InputStream ins) {
		try {
			JSONArray versionList;
			JSONObject versionMe;
			BufferedReader br = new BufferedReader(new InputStreamReader(ins));
			String line;
			
			try{
				line = FileUtils.readAll(br);
				// The raw body is decoded before JSON parsing, and the decoded text is kept in
				// GameConfig.versionListJson.
				GameConfig.versionListJson = ContentDecoder.decode(line);
				JSONObject obj = new JSONObject(GameConfig.versionListJson);
				versionList = obj.getJSONArray("VersionList");
				versionMe = selectVersionConfig(GameConfig.apkVersion, versionList);
				serverConfig = new VersionInfo(versionMe);
				
				updateFlag = UpdateChecker.checkUpdate(serverConfig);
				
				HotUpdateMgr.getInstance().SendMessage(2);
			}catch(JSONException e){
				Logger.error("服务器配置文件加载错误,请检查配置文件格式与内容", e);
				if (GameConfig.useErrorCode) {
					CommonUtils2.reportError(1002, null);
				} else {
					// With error codes enabled only the report is sent and versionState is left
					// unchanged.
					GameConfig.versionState = VersionState.Versoin_Parse_Failed;
				}
				HotUpdateMgr.getInstance().SendMessage(3);

			} finally {
				// Runs whether reading and parsing succeeded or failed, so both the reader and the
				// stream are closed after each attempt.
				try {
					br.close();
				} catch (IOException e) {
					Logger.error("加载服务器配置文件，关闭缓冲区异常", e);
				}
				try {
					ins.close();
				} catch (IOException e) {
					Logger.error("加载服务器配置文件，关闭输入流常", e);
				}
			}
		} catch (Exception e) {
			// Other failures, such as a body that breaks off while it is read, end the check as a
			// failed download.
			Logger.error("加载服务器配置文件异常", e);
			CommonUtils2.reportError(1001, null);
			HotUpdateMgr.getInstance().SendMessage(3);
		}
	}

	public void createDefaultConfig() {
		// The default record assumes assets match the running apk and special resources are at
		// "0", sets GameConfig.useDefaultConfig, and is written to disk immediately.
		localConfig  = new VersionInfo();
		localConfig.apkVersion = GameConfig.apkVersion;
		localConfig.assetsVersion = GameConfig.apkVersion;
		localConfig.specialResVersion = "0";
		GameConfig.useDefaultConfig = true;
		
		saveLocalConfig();
	}

	public void checkOverwriteInstall() {
		Logger.info("检查是否覆盖安装   当前apk版本为"+GameConfig.apkVersion+"   本地apk版本:"+localConfig.apkVersion);
		int result = CommonUtils2.compareVersion(GameConfig.apkVersion, localConfig.apkVersion);
		// Only a strictly newer running apk sets the flag; nothing here clears it.
		if (result == 1) {
			GameConfig.localApkOutdated = true;
		}
	}

	public boolean needsAssetsUnzip() {
		Logger.info("UNZIPAPK检查是否解压原始apk资源   本地assets版本为"+localConfig.assetsVersion+"   最新assets版本:"+serverConfig.assetsVersion);
		
		int result = CommonUtils2.compareVersion(localConfig.assetsVersion, serverConfig.assetsVersion);
		// Unzipping is needed only when local assets are older than the server's and either the
		// apk was overwritten or the originals were never unzipped, e.g. local "1.0", server
		// "1.1", not yet unzipped gives true.
		return (result == -1) && (GameConfig.localApkOutdated || localConfig.originalApkUnzipped == false);
	}
	
 
	public JSONObject selectVersionConfig(String checkVer, JSONArray array) throws JSONException {
		if (null == array) {
			return null;
		}
		// Entries are keyed by their "version" field, so with duplicate versions the later entry
		// wins; each is stored as text and parsed again into a new object.
		HashMap<String, String> VersionArray = new HashMap<String, String>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);
			String ver = obj.getString("version");
			VersionArray.put(ver, obj.toString());
		}
		JSONObject obj = null;
		if (VersionArray.containsKey(checkVer)) {
			obj = new JSONObject(VersionArray.get(checkVer));
		} else if (VersionArray.containsKey("default")) {
			obj = new JSONObject(VersionArray.get("default"));
		} else {
			// With neither an exact match nor "default", null is returned.
			Log.e("错误", "未找到对应配置信息");
		}
		return obj;
	}

	public boolean needsApkUpdate() {
		Logger.info("当前apk版本为:"+GameConfig.apkVersion+"  服务器apk版本为:"+serverConfig.version);
		String ver = GameConfig.apkVersion;
		String[] v = ver.split("\\.");
		//只比较前三段版本号
		if(v.length>3){
			ver = v[0]+"."+v[1]+"."+v[2];
		}
		
		int result = CommonUtils2.compareVersion(ver, serverConfig.version);
		// Any difference counts, so a running apk newer than the server's also returns true.
		if(result != 0){
			Logger.info("需要进行更新到服务器版本apk");
			return true;
		}else{
			return false;
		}
	}

	public int compareSpecialVersion() {
		Logger.info("当前特殊资源版本号为:"+localConfig.specialResVersion+" 服务器特殊资源版本号:"+serverConfig.specialResVersion);
		// Returns compareVersion's result directly, with the local version as the first argument
		// and the server version as the second.
		return CommonUtils2.compareVersion(localConfig.specialResVersion, serverConfig.specialResVersion);
	}

	public void saveLocalConfig() {
		JSONObject v = new JSONObject();
		try {
			// Stores the running apk version rather than localConfig.apkVersion, so the next
			// overwrite-install check compares against this run; if a put fails, the fields filled
			// so far are still written.
			v.put("apkVersion", GameConfig.apkVersion);
			v.put("androidAssestVersion", localConfig.assetsVersion);
			v.put("specialResVersion", localConfig.specialResVersion);
			v.put("unzipcount", localConfig.unzippedCount);
			v.put("isOriginalAPKUnziped", localConfig.originalApkUnzipped);
		} catch (JSONException e) {
			Logger.error("本地资源版本配置存储失败", e);
		}
		FileUtils.writeString(v.toString(), file);
	}
}
