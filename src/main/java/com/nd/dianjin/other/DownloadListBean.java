/*
 * Keeps one process-wide list of download entries, loaded lazily by getInstance from the file at
 * AppStorageConfig.favoritePath and written back whole by save. The add and remove methods change
 * only the in-memory list, so callers must call save themselves to persist it. Entries are split
 * into software and games by the model's sort value, and looked up by URL or package name with a
 * linear scan that returns the first match.
 */
package com.nd.dianjin.other;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DownloadListBean  implements Serializable{
	private static final long serialVersionUID = -4202798650605491231L;
	private String TAG="DownloadListBean";
	
	public List<DownloadBean> getDownloadList() {
		return mDownloadList;
	}

	public void setDownloadList(List<DownloadBean> downloadList) {
		this.mDownloadList = downloadList;
	}

	private DownloadListBean(){
		mDownloadList=new ArrayList<DownloadBean>();
		
	}
	private List<DownloadBean> mDownloadList;
	private static DownloadListBean mListBean;
	
	/**
	 * <br><b>Function</b>: getApplicationList
	 * <br>功能描述：获取软件类，Sort=0的都属于软件
	 * <br>
	 * @return List<DownloadBean>
	 */
	public List<DownloadBean> getApplicationList() {
		List<DownloadBean> applicationList = new ArrayList<DownloadBean>();
		for(DownloadBean bean:mDownloadList){
			// Only sort 0 counts as software and sort 1 as a game; entries with any other sort
			// appear in neither list.
			if(bean.getAppBean().getSort()==0){
				Logger.d("getApplicationList", "bean name="+bean.getAppBean().getName());
				applicationList.add(bean);
			}
		}
		
		return applicationList;
	}
	/**
	 * <br><b>Function</b>: getGameList
	 * <br>功能描述：获取游戏类，Sort=1的都属于游戏
	 * <br>
	 * @return List<DownloadBean>
	 */
	public List<DownloadBean> getGameList() {
		List<DownloadBean> gameList= new ArrayList<DownloadBean>();
		for(DownloadBean bean:mDownloadList){
			if(bean.getAppBean().getSort()==1){
				gameList.add(bean);
			}
		}
		
		return gameList;
	}
	/**
	 * 
	 * <br><b>Function</b>: getInstance
	 * <br>功能描述：获取单例
	 * <br>
	 * @return DownloadListBean
	 */
	public static synchronized DownloadListBean getInstance(){
		if(mListBean==null){
			// The file is read only while no instance is held; once set, later calls return the
			// same object even if the file changes.
			mListBean=(DownloadListBean)ObjectFileStore.read(AppStorageConfig.favoritePath);
			if(mListBean!=null){
				for(DownloadBean bean:mListBean.getDownloadList()){
					Logger.d("downloadlist", "url--->"+bean.getDownloadUrl()+"---progress--->"+bean.getProgress());
				}
			}
		}
		
		// Covers a read that yields null, so getInstance never returns null.
		if(mListBean==null)
			mListBean=new DownloadListBean();
		return mListBean;
	}
	/**
	 * 
	 * <br><b>Function</b>: save
	 * <br>功能描述：保存到文件中
	 * <br>
	 */
	public void save(){
		
		ObjectFileStore.write(AppStorageConfig.favoritePath, this);
	}
	
	/**
	 * 
	 * <br><b>Function</b>: removeDownloadBean
	 * <br>功能描述：移除下载Bean
	 * <br>
	 * @param bean
	 */
	public void removeDownloadBean(DownloadBean bean){
		if(bean!=null)
			this.mDownloadList.remove(bean);
	}


	
	
	/**
	 * 
	 * <br><b>Function</b>: removeDownloadBean
	 * <br>功能描述：根据下载url移除下载bean
	 * <br>
	 * @param url
	 */
	public void removeDownloadBean(String url){
		if(!TextUtils.isEmpty(url)){
			DownloadBean bean=null;
			for(DownloadBean b:this.mDownloadList){
					// Matches on the model's URL, whereas getDownloadBeanByUrl matches on the
					// entry's own URL; the two can differ once setDownloadUrl or setAppBean has
					// been used. An empty or null URL removes nothing.
					if(url.equals(b.getAppBean().getDownloadUrl())){
						bean=b;
						break;
					}
			}
			if(bean!=null)
				this.mDownloadList.remove(bean);
		}
	}
	
	/**
	 * 
	 * <br><b>Function</b>: getDownloadBeanByUrl
	 * <br>功能描述：根据下载url获取下载bean
	 * <br>
	 * @param url
	 * @return DownloadBean
	 */
	public DownloadBean getDownloadBeanByUrl(String url){
		for(DownloadBean b:this.mDownloadList){
			if(b!=null&&b.getDownloadUrl().equals(url)){
				return b;
			}
		}
		return null;
	}
	
	/**
	 * 
	 * <br><b>Function</b>: addDownloadBean
	 * <br>功能描述：往列表中添加新的下载bean
	 * <br>
	 * @param bean
	 */
	public void addDownloadBean(DownloadBean bean){
		// Replaces by URL: an existing entry with the same URL is removed and the new one is
		// appended at the end, so at most one entry per URL is kept when every addition goes
		// through here.
		DownloadBean tempBean=getDownloadBeanByUrl(bean.getDownloadUrl());
		if(bean!=null&&tempBean!=null)
			removeDownloadBean(tempBean);
	
		this.mDownloadList.add(bean);


	}
	
	/**
	 * 
	 * <br><b>Function</b>: getDownloadBeanByPackageName
	 * <br>功能描述：根据包名获取下载bean
	 * <br>
	 * @param packageName
	 * @return DownloadBean
	 */
	public DownloadBean getDownloadBeanByPackageName(String packageName){
		for(DownloadBean b:this.mDownloadList){
			Logger.d("getDownloadBeanByPackageName", "getDownloadBeanByPackageName="+packageName+"---bean---package="+b.getAppBean().getPackageName());
			// Returns the first entry whose model's package name equals the argument, or null when
			// none does.
			if(b.getAppBean().getPackageName().equals(packageName)){
				Logger.d("getDownloadBeanByPackageName", b.getAppBean().getName());
				return b;
			}
		}
		Logger.d("getDownloadBeanByPackageName", "getDownloadBeanByPackageName返回空");
		return null;
	}
}
