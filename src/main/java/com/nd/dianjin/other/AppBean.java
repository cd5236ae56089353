/*
 * Holds one offer-wall app. List fields are filled through setters, and detail fields are filled
 * by parseDetail. The install state and progress are updated by the download and install code. The
 * class is Serializable, so a bean can be written and read back with Java serialization.
 */
package com.nd.dianjin.other;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 一个应用的信息：列表和详情的数据，以及安装、下载的状态
 */
public class AppBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String packageName;
	private String name;
	private String version;
	private String updateTime;
	private String desc;
	private String detail;
	private String downloadUrl;
	private String iconUrl;
	private int size;
	private String moneyName;
	private String moneyUnit;
	private String operate;
	private float money;
	private int grade;
	private long activationTime;
	private int sort;
	private int progress;
	/**
	 * New beans start as not installed. InstallHelper.refreshInstallState replaces this value
	 * using the package manager and the download list.
	 */
	private AppStorageConfig.AppStatus appInstallState = AppStorageConfig.AppStatus.APP_NOT_INSTALLED;
	/**
	 * Created empty and never reassigned, so parseDetail can append to it and getScreenshotsUrl
	 * never returns null.
	 */
	private List<String> screenshotsUrl = new ArrayList<String>();

	/**
	 * 解析应用详情（act 2008）的响应：详情页显示的图标、更新时间、介绍和截图
	 */
	public static AppBean parseDetail(JSONObject json) {
		// Only icon, update time, description and screenshots are set here. Id, package name and
		// download url stay at their defaults, so this bean does not identify the app by itself.
		AppBean bean = new AppBean();
		// optString returns an empty string, not null, when a key is missing, so these three
		// fields are never null after parsing.
		bean.setIconUrl(json.optString("app_icon"));
		bean.setUpdateTime(json.optString("app_time"));
		bean.setDesc(json.optString("app_desc"));
		JSONArray screenshots = json.optJSONArray("app_screenshots");
		// The null check covers a response without app_screenshots; a missing array leaves the
		// list empty.
		for (int i = 0; screenshots != null && i < screenshots.length(); i++) {
			bean.screenshotsUrl.add(screenshots.optString(i));
		}
		return bean;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getMoneyName() {
		return moneyName;
	}

	public void setMoneyName(String moneyName) {
		this.moneyName = moneyName;
	}

	public String getMoneyUnit() {
		return moneyUnit;
	}

	public void setMoneyUnit(String moneyUnit) {
		this.moneyUnit = moneyUnit;
	}

	public void setOperate(String operate) {
		this.operate = operate;
	}

	public float getMoney() {
		return money;
	}

	public void setMoney(float money) {
		this.money = money;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

	public long getActivationTime() {
		return activationTime;
	}

	public void setActivationTime(long activationTime) {
		this.activationTime = activationTime;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public AppStorageConfig.AppStatus getAppInstallState() {
		return appInstallState;
	}

	public void setAppInstallState(AppStorageConfig.AppStatus appInstallState) {
		this.appInstallState = appInstallState;
	}

	/**
	 * Returns the live list, so any change the caller makes shows in this bean.
	 */
	public List<String> getScreenshotsUrl() {
		return screenshotsUrl;
	}
}
