/*
 * Keeps separate version records for assets, dex and so libraries in WBVersion.txt, each a
 * VersionItem stored as a JSON string. load creates the file with all three set to the current apk
 * version when it is missing, then reads whichever keys are present. It resets all three in memory
 * when the running apk is newer than any one of them. save writes all three records, while
 * saveIfChanged writes only when an item reports a change.
 */
package my.alvinex.moyu.version;

import android.content.Context;

import my.alvinex.moyu.util.CommonUtils2;
import my.alvinex.moyu.util.FileUtils;
import my.alvinex.moyu.util.Logger;
import my.alvinex.moyu.version.manager.base.VersionConfigBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 独立的版本号包配置管理器
 */
public class WbVersionManager extends VersionConfigBase{

	
	public VersionItem assetsInfo ;
	public VersionItem dexInfo;
	public VersionItem soInfo;
	
	public WbVersionManager(Context context) {
		super(context, "WBVersion.txt");
		
		assetsInfo = new VersionItem();
		dexInfo  =new VersionItem();
		soInfo = new VersionItem();
	}

	
	/**
	 * Fresh items, each stamped with the current apk version.
	 */
	public void resetVersions(){
		assetsInfo = new VersionItem();
		assetsInfo.setVersion(currentApkVersion());
		dexInfo = new VersionItem();
		dexInfo.setVersion(currentApkVersion());
		soInfo = new VersionItem();
		soInfo.setVersion(currentApkVersion());
	}
	
	@Override
	public void load(){
		if (!file.exists()) {
			resetVersions();
			// Written before reading so that the read below always finds a file.
			this.save();
		}
		
		JSONObject localConfigData = FileUtils.readJsonFile(file);
		
		try {
			if(localConfigData.has("AssetsVersionInfo")){
				assetsInfo = new VersionItem(localConfigData.getString("AssetsVersionInfo"));
			}
			if(localConfigData.has("DexVersionInfo")){	
				dexInfo = new VersionItem(localConfigData.getString("DexVersionInfo"));
			}
			
			if(localConfigData.has("LibSoVersionInfo")){
				soInfo = new VersionItem(localConfigData.getString("LibSoVersionInfo"));
			}
		} catch (JSONException e) {
			Logger.error("本地配置解析失败", e);
		}
		
		/**
		 * 原生apk版本更新，则重置独立版本信息
		 */
		String apkVer = currentApkVersion();
		// One outdated item resets all three; the reset is not saved here.
		if(CommonUtils2.compareVersion(apkVer, assetsInfo.version) > 0 ||
				CommonUtils2.compareVersion(apkVer, dexInfo.version) > 0 ||
				CommonUtils2.compareVersion(apkVer, soInfo.version) > 0){
			resetVersions();
		}
	}

	public void save(){
		JSONObject v = new JSONObject();
		try {
			v.put("AssetsVersionInfo", assetsInfo.toJson());
			v.put("DexVersionInfo", dexInfo.toJson());
			v.put("LibSoVersionInfo", soInfo.toJson());
		} catch (JSONException e) {
			Logger.error("本地配置存储失败", e);
		}
		
		FileUtils.writeString(v.toString(), file);
	}
	
	public void saveIfChanged(){
		// Any one changed item writes all three.
		if((assetsInfo.hasChanged() 
				|| dexInfo.hasChanged()
				|| soInfo.hasChanged())){
			save();
		}
	}
	
	
}
