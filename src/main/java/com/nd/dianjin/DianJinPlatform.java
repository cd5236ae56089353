/*
 * A static entry point that configures the ad platform, opens the offer wall and sends account
 * requests. initialize stores the context in mContext and loads SessionIdRequest with the channel,
 * secret id and app id. It then starts PackageChangedService, derives storage paths from the
 * package name, initialises AppManager and registers the DownloadReceiver singleton. destroy
 * undoes these steps on the same mContext, so it must come after initialize. getBalance and
 * consume each fill in a request object and pass it to RequestHelper, and the result comes back
 * through the caller's WebServiceListener.
 */
package com.nd.dianjin;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.nd.dianjin.activity.OfferAppActivity;
import com.nd.dianjin.appdownload.DownloadReceiver;
import com.nd.dianjin.broadcastreceiver.PackageChangedBroadcastReceiver;
import com.nd.dianjin.listener.AppActivatedListener;
import com.nd.dianjin.listener.OfferWallStateListener;
import com.nd.dianjin.other.AppManager;
import com.nd.dianjin.other.ImageMemoryCache;
import com.nd.dianjin.other.AppStorageConfig;
import com.nd.dianjin.other.Logger;
import com.nd.dianjin.other.ServiceRequest;
import com.nd.dianjin.other.ConsumeRequest;
import com.nd.dianjin.other.PlainRequest;
import com.nd.dianjin.other.SessionIdRequest;
import com.nd.dianjin.other.RequestHelper;
import com.nd.dianjin.service.PackageChangedService;
import com.nd.dianjin.webservice.WebServiceListener;

import java.io.File;

/*
 * 广告平台的功能接口，其内部的所有接口和数据结构都是对外的
 * 外部通过调用此类的方法，来使用广告平台的功能
 */
public class DianJinPlatform {
	/**
	 * showOfferWall sends oriention.ordinal() as the "oriention" extra, so reordering these
	 * constants changes the value OfferAppActivity receives.
	 */
	public static enum Oriention {
		LANDSCAPE, // 横屏
		PORTRAIT, // 竖屏
		SENSOR// 随着传感器的变化而变化
	}

	/*offer Wall的风格样式*/
	public static enum OfferWallStyle {
		/**
		 * showOfferWall sends style.ordinal() as the "style" extra, so the order here is part of
		 * that contract: BLUE travels as 0 and ORANGE as 3.
		 */
		BLUE,   //蓝色（默认）
		BROWN,  //啡色
		PINK,   //粉色
		ORANGE  //橙色
	};

	/**
	 * Set only by initialize; destroy dereferences it, so calling destroy before initialize throws
	 * a NullPointerException.
	 */
	public static Context mContext;
	
	/**
	 * Result codes compared against listener error codes; OfferBanner treats DIANJIN_SUCCESS as
	 * the only successful app-list response.
	 */
	public static final int DIANJIN_ERROR = -1; // 广告平台不知道的错误
	public static final int DIANJIN_SUCCESS = 0; // 请求成功
	public static final int DIANJIN_ERROR_GET_BALANCE_FAILED = 5001;
	public static final int DIANJIN_ERROR_REQUES_CONSUNE = 6001;
	public static final int DIANJIN_ERROR_BALANCE_NO_ENOUGH = 6002; 
	public static final int DIANJIN_ERROR_ACCOUNT_NO_EXIST = 6003;
	public static final int DIANJIN_ERROR_ORDER_SERIAL_REPEAT = 6004; //该order_serial已经消费请求成功过，不能再次执行
	public static final int DIANJIN_ERROR_BEYOND_LARGEST_AMOUNT = 6005;
	public static final int DIANJIN_RETURN_CONSUME_ID_NO_EXIST = 6006; // 返回消费id不存在
	public static final byte DIANJIN_OFFERWALL_START = 1; // offerwall 启动
	public static final byte DIANJIN_OFFERWALL_DESTROY = 0; // offerwall 销毁
	public static final short APP_ACTIVATED_SUCESS = 7; // App激活成功
	public static final short APP_ACTIVATED_ERROR = 8; // App激活失败
	/**
	 * OfferBanner uses these values to choose which AppBeanRegistry list to read, and it accepts
	 * only 0 to 2.
	 */
	public static final int REQUEST_SOFTWARE = 1;//请求软件列表
	public static final int REQUEST_GAME = 2;//请求游戏列表
	public static final int REQUEST_ALLAPP = 0;//不分类型
	
	/**
	 * 平台的初始化
	 */
	public static void initialize(Context context, int secretId, String appId) {
		mContext = context;
		String channel =null;

		// A failed application-info lookup is only printed, so the channel stays unset while the
		// ids, service and receiver are still configured below.
		try {
			ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			//获取渠道号
			try
			{
				// With no meta-data bundle, getInt throws and the channel becomes null; with a
				// bundle but no key, Bundle.getInt returns 0, so the channel is "0".
				int channelId = appInfo.metaData.getInt("dianjin_channel");
				channel = String.valueOf(channelId);
			}
			catch(Exception e)
			{
				channel = null;
			}
			Logger.log("channel", "channel=" + channel);
			
			// A null channel leaves SessionIdRequest unchanged rather than clearing a previous
			// value.
			if (!TextUtils.isEmpty(channel)) {
				SessionIdRequest.setChannel(channel);
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}

		SessionIdRequest.setSecretId(secretId);
		SessionIdRequest.setAppId(appId);
		
		/*
		 * 启动后台监听安装程序的Service
		 */
		mContext.startService(new Intent(mContext, PackageChangedService.class));

		// 初始化文件路径
		final String packageName = context.getPackageName();
		// OfferBanner uses dataDirName as the action of its download broadcasts, so initialize
		// must run before a banner is attached; for package com.example.app the favorites path
		// becomes data/data/com.example.app/favrite.nd.
		AppStorageConfig.dataDirName = packageName;
		AppStorageConfig.favoritePath = "data/data/" + packageName + File.separator + "favrite.nd";
		
		AppManager.init();
		
		// destroy unregisters this same DownloadReceiver instance, so each initialize should be
		// paired with one destroy.
		registerDownloadReceiver(context);
	}
	
	/**
	 * 注册广播
	 */
	private static void registerDownloadReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadReceiver.actionName);
		// From Android 13 the receiver is registered as not exported to other apps; older releases
		// use the two-argument overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(DownloadReceiver.getInstance(), filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(DownloadReceiver.getInstance(), filter);
		}
	}
	
	/**
	 * 设置应用激活的监听器
	 */
	public static void setAppActivatedListener(AppActivatedListener listener) {
		// The listener is handed to PackageChangedBroadcastReceiver, which the started
		// PackageChangedService works alongside.
		PackageChangedBroadcastReceiver.setActivatedListener(listener);
	}

	/**
	 * 程序销毁时调用。
	 * 
	 */
	public static void destroy() {
		/* 停止后台监听安装程序的Service */
		mContext.stopService(new Intent(mContext, PackageChangedService.class));
		/* 清空图片缓存 */
		ImageMemoryCache.getInstance().clear();
		// Cleanup runs in the reverse spirit of initialize: service, image cache, app manager,
		// then the download receiver.
		AppManager.clear(mContext);
		/* 注销下载广播 */
		mContext.unregisterReceiver(DownloadReceiver.getInstance());
	}

	
	/**
	 * 展示平台的应用列表页面
	 * 
	 * @param oriention
	 *            横竖屏
	 */
	public static void showOfferWall(Context context, Oriention oriention) {
		Intent intent = new Intent(context, OfferAppActivity.class);
		// FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the wall; this overload sends
		// no "style" extra.
		intent.putExtra("oriention", oriention.ordinal());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * 展示平台的应用列表页面
	 * 
	 * @param oriention
	 *            横竖屏
	 */
	public static void showOfferWall(Context context, Oriention oriention,OfferWallStyle style) {
		Intent intent = new Intent(context, OfferAppActivity.class);
		intent.putExtra("oriention", oriention.ordinal());
		intent.putExtra("style", style.ordinal());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Forwards to a setter on OfferAppActivity, so the listener is shared by every offer-wall
	 * launch.
	 */
	public static void setOfferWallStateListener(OfferWallStateListener listener) {
		OfferAppActivity.setOfferWallStateListener(listener);
	}

	/**
	 * 获得用户当前的金币余额
	 * 
	 * @param iface
	 *            返回的对象类型为 Float
	 */
	public static void getBalance(Context context, WebServiceListener<Float> iface) {
		ServiceRequest request = new PlainRequest(context);

		// Act code 2005 and encryption mode 2 are set before RequestHelper sends the request; the
		// balance reaches iface as a Float.
		request.setAct((short) 2005);
		request.setEncryption((byte) 2);

		RequestHelper requestHelper = new RequestHelper();
		Logger.log("threadid", "SDK中的getBalance--threadid--->"+Thread.currentThread().getId());
		requestHelper.request(context, request, iface);
	}

	/**
	 * 消费金币
	 * 
	 * @param amount
	 *            消费的金额
	 * @param iface
	 *            void onResponse(int resultCode, Integer consumeId);
	 */
	public static void consume(Context context, float amount, WebServiceListener<Integer> iface){
		// The order serial, amount, error code, act code 2006 and encryption mode are set before
		// the request is sent; the consume id reaches iface as an Integer.
		ConsumeRequest consumeRequest = new ConsumeRequest(context);
		consumeRequest.setOrderSerial("123");
		consumeRequest.setAmount(amount);
		consumeRequest.setErrorCode(10000);
		consumeRequest.setAct((short) 2006);
		consumeRequest.setEncryption((byte) 2);
		RequestHelper requestHelper = new RequestHelper();
		requestHelper.request(context, consumeRequest, iface);
	}
}
