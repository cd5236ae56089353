/*
 * A banner view that rotates app ads from a paged list and fetches further pages as it reaches the
 * end of what is loaded. A ViewAnimator holds two BannerViews; the handler fills whichever is
 * hidden with the app at start_index from the AppBeanRegistry list for mRequestType, flips to it
 * and reschedules itself. Apps already installed are skipped at once, and when the index reaches
 * the loaded count one AppListManager request fetches the next page, with its callback restarting
 * the loop. Attach, detach and window visibility start and stop this timer and a receiver for
 * download progress and screen unlock. The context must be an Activity, because its class name
 * keys the views registered with DownloadReceiver.
 */
package com.nd.dianjin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

import com.nd.dianjin.activity.BannerView;
import com.nd.dianjin.appdownload.DownloadReceiver;
import com.nd.dianjin.other.AppManager;
import com.nd.dianjin.other.AppBeanRegistry;
import com.nd.dianjin.other.DownloadBean;
import com.nd.dianjin.other.AppStorageConfig;
import com.nd.dianjin.other.ResourceHelper;
import com.nd.dianjin.other.AnimationFactory;
import com.nd.dianjin.other.AppBean;
import com.nd.dianjin.other.InstallHelper;
import com.nd.dianjin.other.ImageLoader;
import com.nd.dianjin.other.Logger;
import com.nd.dianjin.other.AppListManager;
import com.nd.dianjin.utility.BannerColorConfig;
import com.nd.dianjin.webservice.WebServiceListener;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * 显示应用广告的组件。
 * 根据设置的刷新时间循环显示等待下载的广告应用，周而复始。
 * 列表中的广告显示完毕后，从网络上获取新的应用列表。
 */

public class OfferBanner extends RelativeLayout
{
	/**
	 * The XML constructor converts the "transition" attribute into a constant by ordinal, so 0
	 * means ANIMATION_PUSHUP and the order must not change.
	 */
	public static enum AnimationType
	{
		ANIMATION_PUSHUP, // 广告栏切换的动画效果，向上顶起
		ANIMATION_PUSHLEFT, // 广告栏切换的动画效果，向左平移
		ANIMATION_FADE, // 广告栏切换的动画效果，淡入淡出
		ANIMATION_HYPERSPACE
		// 广告栏切换的动画效果，向前走，向后走动效
	}

	/**
	 * The "background_drawable" attribute is an index into values(), so 0 is BLUE and 3 is PINK.
	 */
	public static enum BackgroundStyle
	{
		BLUE, // 蓝色（默认）
		BROWN, // 棕色
		ORANGE, // 橙色
		PINK
		// 粉色
	};

	/**
	 * The index of the next app to show in the list for mRequestType; it is also sent as the
	 * offset when the next page is requested.
	 */
	private int start_index; // 广告应用列表的索引下标
	private final int PAGE_SIZE = 10;// 每页10行
	/**
	 * Every constructor raises values below 5000 to 5000, so 3000 becomes 5000 and 8000 is kept.
	 */
	private int refreshInterval = 5000; // 刷新时间间隔（毫秒）
	private final int DEFAULT_REFRESHINTERVAL = 5000;// 默认时间间隔
	public ViewAnimator viewAnimator; // android提供的视图组件，可以完成初步的动画
	private BannerColorConfig colorConfig; // 将外部配置的颜色参数存储在此对象中

	/**
	 * The two views alternate in the ViewAnimator; the one not on screen receives the next app
	 * before showNext reveals it.
	 */
	private BannerView bannerViewForeground;
	private BannerView bannerViewBackground;

	/**
	 * True only while the window is visible; the unlock broadcast restarts rotation only when this
	 * is set.
	 */
	private boolean isBannerViewVisible = false; // 判断整个Banner 是否可见
	/**
	 * True while an app-list request is in flight; the response callback clears it whether or not
	 * it succeeded.
	 */
	private boolean requestWaitFlag = false;

	/**
	 * Zero means no limit; onMeasure applies these caps only when they are positive.
	 */
	private int maxWidth = 0;
	private int maxHeight = 0;
	private final int MSGID_FLIPAD = 1; // 消息id。显示广告内容定时消息
	/**
	 * Filled once per instance in initView and queried by setAnimationType; a type without an
	 * entry would set null animations.
	 */
	private HashMap<AnimationType, AnimationSet> animationInMap = new HashMap<AnimationType, AnimationSet>();
	private HashMap<AnimationType, AnimationSet> animationOutMap = new HashMap<AnimationType, AnimationSet>();
	/**
	 * Created in initialize before layoutBannerView passes it to both BannerViews, so it is not
	 * null when they are built.
	 */
	private Handler handler;
	public Context mContext;
	public String TAG = "OfferBanner";
	/**
	 * 0 means all apps, 1 software and 2 games, matching DianJinPlatform's REQUEST constants;
	 * out-of-range input falls back to 0.
	 */
	private int mRequestType = 0;

	public WeakReference<Activity> activityReference;
	
	/**
	 * 构造方法 参数说明
	 * 
	 * @param context
	 *            上下文
	 * @param refreshInterval
	 *            每条广告的动画刷新间隔
	 * @param transition
	 *            动画的效果
	 * 
	 * @param colorConfig
	 *            应用可以主动为banner的颜色配置作设置
	 * 
	 * 
	 */
	public OfferBanner(Context context, int refreshInterval, AnimationType transition, BannerColorConfig colorConfig)
	{
		super(context);
		this.mContext = context;
		// colorConfig must be set and non-null before initView, because addBackgroundView reads
		// its background colour and style while building the layout.
		this.colorConfig = colorConfig;
		initView();
		// setAnimationType runs after initView because viewAnimator is created inside
		// layoutBannerView.
		this.refreshInterval = (refreshInterval < DEFAULT_REFRESHINTERVAL) ? DEFAULT_REFRESHINTERVAL : refreshInterval;
		setAnimationType(transition);
	}

	/**
	 * 提供给客户定制类型的广告
	 * @param context
	 * @param refreshInterval
	 * @param transition
	 * @param colorConfig
	 * @param REQUEST_TYPE  参数的取值 {0,1,2} ，默认是0 ,如果<=2 且>= 0 的话，那么使用传过来的值.
	 */
	public OfferBanner(Context context, int refreshInterval, AnimationType transition, BannerColorConfig colorConfig,
			int REQUEST_TYPE)
	{
		super(context);
		this.mContext = context;
		this.colorConfig = colorConfig;
		initView();
		this.refreshInterval = (refreshInterval < DEFAULT_REFRESHINTERVAL) ? DEFAULT_REFRESHINTERVAL : refreshInterval;
		// For example, 5 or -1 both become 0, which shows apps of all types.
		if (REQUEST_TYPE <= 2 && REQUEST_TYPE >= 0)
		{
			mRequestType = REQUEST_TYPE;
		}
		else
		{
			mRequestType = 0;
		}
		setAnimationType(transition);

	}

	/**
	 * xml构造方法 参数可以通过xml文件传递进来：
	 * <li><b>refresh_interval</b> 刷新动画的间隔时间(ms)</li>
	 * 每条广告的间隔时间
	 * <li><b>transition</b> 广告切换时候的动画效果</li>
	 * <li>广告切换时候的动画效果
	 * ANIMATION_PUSHUP：向上顶起效果ANIMATION_PUSHLEFT：左侧推进效果ANIMATION_FADE：淡入淡出
	 * 
	 * 
	 */
	public OfferBanner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Attributes are read under a namespace made of the standard resource-schema prefix plus
		// this app's package name.
		String nameSpace = getNameSpace(context);
		mContext = context;
		// Colours are prepared before initView for the same reason as in the other constructors:
		// the background view reads them during layout.
		prepareColor(nameSpace, attrs);
		initView();

		refreshInterval = attrs.getAttributeUnsignedIntValue(nameSpace, "refresh_interval", DEFAULT_REFRESHINTERVAL);
		refreshInterval = (refreshInterval < DEFAULT_REFRESHINTERVAL) ? DEFAULT_REFRESHINTERVAL : refreshInterval;

		int ordinal = attrs.getAttributeIntValue(nameSpace, "transition", 0);
		// The attribute must be 0 to 3, since it indexes AnimationType.values() directly.
		AnimationType transition = OfferBanner.AnimationType.values()[ordinal];
		int requestTypeValue = attrs.getAttributeUnsignedIntValue(nameSpace, "request_type", 0);
		
		//判断request_type的合法范围
		if(requestTypeValue <= 2 && requestTypeValue >= 0)
		{
			mRequestType = requestTypeValue;
		}
		else
		{
			mRequestType = 0;
		}
		setAnimationType(transition);
	}

	public void setMaxWidth(int maxWidth)
	{
		this.maxWidth = maxWidth;
	}

	public void setMaxHeight(int maxHeight)
	{
		this.maxHeight = maxHeight;
	}

	/**
	 * The animation tables must exist before setAnimationType, and initialize must create the
	 * handler before layoutBannerView hands it to the BannerViews.
	 */
	private void initView()
	{
		// 加载动画表
		if (animationInMap.size() == 0)
		{
			initBannerAnimationIn();
			initBannerAnimationOut();
		}
		// 加载布局
		initialize();
		layoutBannerView();
	}

	/**
	 * 色系参数获取，如果xml中配置了，则覆盖替换掉默认的颜色
	 * 
	 * @param nameSpace
	 * @param attrs
	 */
	private void prepareColor(String nameSpace, AttributeSet attrs)
	{
		// A fresh config replaces any previous one, and each colour keeps its default when its
		// attribute is absent.
		colorConfig = new BannerColorConfig();

		int backgroundColor = attrs.getAttributeUnsignedIntValue(nameSpace, "background_color", 1471409);
		colorConfig.setBackgroundColor(backgroundColor);

		int nameColor = attrs.getAttributeUnsignedIntValue(nameSpace, "name_color", 0);
		colorConfig.setNameColor(nameColor);

		int detailColor = attrs.getAttributeUnsignedIntValue(nameSpace, "content_color", 16777062);
		colorConfig.setDetailColor(detailColor);

		int rewardColor = attrs.getAttributeUnsignedIntValue(nameSpace, "tips_color", 0);
		colorConfig.setRewardColor(rewardColor);

		// 设置背景图的色系类型，如果是-1 ，表示使用默认的色系
		int bgIdx = attrs.getAttributeIntValue(nameSpace, "background_drawable", -1);
		// -1 keeps the plain background colour; any other value must be 0 to 3 to index
		// BackgroundStyle.
		if (bgIdx != -1)
		{
			colorConfig.setBackgroundStyle(BackgroundStyle.values()[bgIdx]);
		}

		// 对于叠加图层的颜色(前景部分)
		int overlayColor = attrs.getAttributeUnsignedIntValue(nameSpace, "overlay_color", Color.TRANSPARENT);
		colorConfig.setOverlayColor(overlayColor);
	}

	/**
	 * 动画配置
	 */
	private void initBannerAnimationIn()
	{

		animationInMap.put(AnimationType.ANIMATION_FADE, AnimationFactory.fadeIn(this.mContext));
		animationInMap.put(AnimationType.ANIMATION_HYPERSPACE, AnimationFactory.hyperspaceIn(this.mContext));
		animationInMap.put(AnimationType.ANIMATION_PUSHLEFT, AnimationFactory.pushLeftIn(this.mContext));
		animationInMap.put(AnimationType.ANIMATION_PUSHUP, AnimationFactory.pushUpIn(this.mContext));
	}

	/**
	 * 动画配置
	 */
	private void initBannerAnimationOut()
	{

		animationOutMap.put(AnimationType.ANIMATION_FADE, AnimationFactory.fadeOut(this.mContext));
		animationOutMap.put(AnimationType.ANIMATION_HYPERSPACE, AnimationFactory.hyperspaceOut(this.mContext));
		animationOutMap.put(AnimationType.ANIMATION_PUSHLEFT, AnimationFactory.pushLeftOut(this.mContext));
		animationOutMap.put(AnimationType.ANIMATION_PUSHUP, AnimationFactory.pushUpOut(this.mContext));
	}

	/**
	 * Can be called after construction to change the transition; it only swaps the animations used
	 * by later showNext calls.
	 */
	public void setAnimationType(AnimationType transition)
	{
		viewAnimator.setInAnimation(animationInMap.get(transition));
		viewAnimator.setOutAnimation(animationOutMap.get(transition));
	}

	/**
	 * Handles two actions: download progress, whose action is AppStorageConfig.dataDirName, and
	 * screen unlock.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (AppStorageConfig.dataDirName.equals(action))
			{
				// The app from the download broadcast is shown on the visible view; a missing
				// extra or app skips only that display step.
				DownloadBean downloadInfo = (DownloadBean) intent.getSerializableExtra("download");
				if (downloadInfo != null)
				{
					AppBean bean = downloadInfo.getAppBean();
					if (bean != null)
					{
						showDownloadInfo(bean);
					}
				}
				// Rotation stops so the download view stays on screen; later visibility changes or
				// an unlock restart the timer.
				cancelTimer();
			}
			else if (Intent.ACTION_USER_PRESENT.equals(action))
			{
				// After unlock the timer restarts only if the banner is visible and AppManager is
				// not paused; otherwise it waits for the next visibility change.
				if (isBannerViewVisible && !AppManager.isPaused)
				{
					// 重新加载View 的定时器
					startTimer(refreshInterval);
				}
			}
		}
	};

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		Logger.log(TAG, "onDetachedFromWindow方法");
		// Requires an Activity context; any other context throws here. The unregister pairs with
		// the register in onAttachedToWindow.
		Activity activity = (Activity) this.mContext;
		// Releases the views registered under this activity's class name so DownloadReceiver stops
		// updating them once the banner leaves the window.
		DownloadReceiver.getInstance().clearShowView(activity.getClass().getName());		
		getContext().unregisterReceiver(receiver);
		cancelTimer();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility)
	{
		super.onWindowVisibilityChanged(visibility);
		if (visibility == View.VISIBLE)
		{
			// 重置InstallHelper 静态变量中的应用信息
			InstallHelper.pendingInstall = null;
			
			// When the window becomes visible again, an app that was installed in the meantime is
			// replaced at once instead of waiting a full interval.
			final BannerView currentView = (BannerView) viewAnimator.getCurrentView();
			
			if (currentView.getAppInfo() != null)
			{
				final String packageName = currentView.getAppInfo().getPackageName();
				if (null != packageName)
				{
					// 当前应用已经安装，则马上切换显示下一条广告
					if (InstallHelper.isInstalled(getContext(), packageName))
					{
						AppBean currentInfo = currentView.getAppInfo();
						if (currentInfo == null) // 如果没有获取到广告信息，则给当前BannerView
													// 添加一条默认的内容
						{
							currentInfo = new AppBean();
							currentInfo.setName("示例广告平台");
							currentInfo.setVersion("轻松一点，赚币又赚钱");
						}
						// The current view is refilled and startTimer(0) makes the handler advance
						// immediately, returning before the usual rescheduling below.
						currentView.addAppInfo(currentInfo, colorConfig);

						// 直接开启定时器，切换显示组件
						startTimer(0);
						return;
					}
				}
			}
			// 重新加载View 的定时器
			isBannerViewVisible = true;
			handler.removeMessages(MSGID_FLIPAD);
			// While AppManager.isPaused is set, rotation stays stopped even though the banner is
			// visible.
			if (!AppManager.isPaused)
			{
				startTimer(refreshInterval);
			}
		}
		// 一旦此组件不可见或者从屏幕上消失，就等待其重新可见后才进行了刷新等操作
		else if (visibility == View.GONE || visibility == View.INVISIBLE)
		{
			// Leaving the screen cancels the pending flip; rotation resumes only when
			// onWindowVisibilityChanged reports VISIBLE again.
			isBannerViewVisible = false;
			cancelTimer();
		}
	}

	protected void initialize()
	{
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		// Creating the handler here is what lets layoutBannerView pass a non-null handler to both
		// BannerViews.
		setupAdMsgHandler();
	
	}

	/**
	 * The receiver is registered while the banner is in a window, and unregistered in
	 * onDetachedFromWindow.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_USER_PRESENT);
		// Uses the action name set by DianJinPlatform.initialize, which therefore must run before
		// the banner is attached.
		filter.addAction(AppStorageConfig.dataDirName);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			getContext().registerReceiver(receiver, filter);
		}
	}

	private void addForegroundView(ViewAnimator viewAnimator)
	{
		// 添加前景图
		bannerViewForeground = new BannerView(mContext, handler);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams foregroundLp = new LinearLayout.LayoutParams(rlp);
		bannerViewForeground.setLayoutParams(foregroundLp);
		viewAnimator.addView(bannerViewForeground);
	}

	private void addBackgroundView(ViewAnimator viewAnimator)
	{
		// 添加背景图
		bannerViewBackground = new BannerView(mContext, handler);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams backgroundLp = new LinearLayout.LayoutParams(rlp);
		bannerViewBackground.setLayoutParams(backgroundLp);
		// Only this view receives the configured colour and, if a style is set, the style
		// drawable; the foreground view keeps its own appearance.
		bannerViewBackground.setBackgroundColor(colorConfig.getBackgroundColor());
		if (colorConfig.getBackgroundStyle() != null)
		{
			bannerViewBackground.setBackgroundDrawable(getBackgroundDrawable(colorConfig.getBackgroundStyle()));
		}
		viewAnimator.addView(bannerViewBackground);
	}

	private void layoutBannerView()
	{
		// 将高度单位进行转化处理
		float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70.0F, getResources()
				.getDisplayMetrics());
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
		// 布局变量定义，包括外部linearlayout、自定义的banner
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams
				(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);		
		LinearLayout containers = new LinearLayout(mContext);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(rlp);
		containers.setOrientation(LinearLayout.VERTICAL);
		containers.setLayoutParams(llp);

		// 实例化ViewAnimator并将其放在线性布局中
		viewAnimator = new ViewAnimator(mContext);
		RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(rlp2);
		viewAnimator.setLayoutParams(llp2);
		containers.addView(viewAnimator);

		// The background view is added first, so it is child 0 and the one ViewAnimator displays
		// before the first flip.
		addBackgroundView(viewAnimator);
		addForegroundView(viewAnimator);
		// The container is given a fixed height of 70 dp converted to pixels, for example 140 px
		// on a screen with density 2.0.
		RelativeLayout.LayoutParams bannerLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,

		(int) height);
		addView(containers, bannerLp);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// For example, with a parent offering 1080 px and maxWidth 720, the width spec becomes
		// AT_MOST 720; smaller offers pass through unchanged.
		if (maxWidth > 0 && width > maxWidth)
		{
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
		}
		if (maxHeight > 0 && height > maxHeight)
		{
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void setupAdMsgHandler()
	{
		// The no-argument Handler binds to the looper of the constructing thread, normally the UI
		// thread, so view updates below run there.
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);

				// serverTotal stays null until a successful response stores the count for this
				// type; for 10 loaded of 25 on the server, index 10 requests the page at offset
				// 10.
				int total = getTotalNum(mRequestType);
				Integer serverTotal = AppBeanRegistry.totalCountByType.get(mRequestType);
				
				// When the index equals the list size (including an empty list at index 0), the
				// next page is requested while the server has more. An index past the end resets
				// to 0 and waits one interval.
				if (start_index >= total
						&& (total == 0 || start_index > total || serverTotal == null || total < serverTotal))
				{
					// Equal index and size triggers a request; sendRequestOnlyOnce ignores the
					// tick if one is already pending, and the response reposts the message.
					if (start_index <= total || total == -1)
					{
						Logger.log(TAG, "sendRequestOnlyOnce");
						sendRequestOnlyOnce();
					}
					else
					{
						// Reached when the index is past the loaded size; the index resets and the
						// first app is shown after one full interval.
						start_index = 0;						
						startTimer(refreshInterval);
					}
				}
				else
				{
					AppBean appBean = null;
					if (start_index < total)
					{
						// getAppBean reads the list chosen by mRequestType at start_index, which
						// is within range on this path.
						appBean = getAppBean(mRequestType);
					}

					// Past the last app of a fully loaded list the index wraps to 0 and fires
					// again at once. For total 10, indices 0 to 9 are shown first.
					if (start_index >= total)
					{
						Logger.log(TAG, "START_INDEX = 0");
						start_index = 0;						

						//配合handler消息循环
						startTimer(0);
					}
					else if (InstallHelper.isInstalled(getContext(), appBean.getPackageName()))
					{
						// 如果应用已经安装，加快跳转
						start_index++;
						// Installed apps are skipped without a flip, moving straight to the next
						// index.
						startTimer(0);
					}
					else
					{
						final Activity activity = (Activity) OfferBanner.this.mContext;
						// Views previously registered for this activity are cleared so only the
						// view shown next receives download updates.
						DownloadReceiver.getInstance().clearShowView(activity.getClass().getName());
						
						BannerView curView;
						// The target is whichever view is not on screen, so its content can change
						// without a visible jump.
						if (viewAnimator.getCurrentView() == bannerViewForeground)
						{
							curView = bannerViewBackground;
						}
						else
						{
							curView = bannerViewForeground;
						}
						
						// The view is filled and registered before showNext so the in-animation
						// reveals finished content.
						curView.addAppInfo(appBean, colorConfig);
						
						registerShowView(curView);
						
						// After a real flip the index advances and the next tick waits a full
						// refreshInterval.
						viewAnimator.showNext();	
						Logger.log(TAG, "showNext方法调用");
						start_index++;
						startTimer(refreshInterval);
					}
				}
			}
		};
	}

	private void startTimer(int time)
	{
		if (handler != null)
		{
			// Removing the pending message first keeps at most one flip message queued; a delay of
			// 0 runs on the next turn of the looper.
			handler.removeMessages(MSGID_FLIPAD);
			handler.sendEmptyMessageDelayed(MSGID_FLIPAD, time);
		}
	}

	private void cancelTimer()
	{
		if (handler != null)
		{
			handler.removeMessages(MSGID_FLIPAD);
		}
	}

	/**
	 * 仅在没有等待中的请求时，才发出一次网络请求
	 */
	private void sendRequestOnlyOnce()
	{
		// The flag prevents overlapping requests when several ticks reach the end of the list
		// before the response arrives.
		if (!requestWaitFlag)
		{
			requestWaitFlag = true;
			requestAppInfoFromNetwork();
		}
	}

	private String getNameSpace(Context context)
	{
		return "http://schemas.android.com/apk/res/" + context.getPackageName();
	}

	/**
	 * 从远程服务器下载应用列表信息
	 * 
	 */
	private void requestAppInfoFromNetwork()
	{

		// Requests PAGE_SIZE apps starting at start_index for the current type; the callback
		// drives the rotation loop again.
		AppListManager.loadAppList(getContext(), start_index, PAGE_SIZE, mRequestType, new WebServiceListener<Integer>()
		{
			public void handleAppListResponse(int errorCode, Integer resultCode)
			{
				if (errorCode == DianJinPlatform.DIANJIN_SUCCESS)
				{
					InstallHelper.updateInstallState(mContext);
					// On success resultCode is stored as the server total for this type, which the
					// handler compares against the loaded size.
					AppBeanRegistry.totalCountByType.put(mRequestType, resultCode);
				}
				// The message is posted at once, whether or not the request succeeded.
				requestWaitFlag = false;
				handler.removeMessages(MSGID_FLIPAD);
				handler.sendEmptyMessage(MSGID_FLIPAD);
			}

			@Override
			public void onResponse(int errorCode, Integer resultCode)
			{
				handleAppListResponse(errorCode, resultCode);

			}
		});
	}

	/**
	 * 获取背景图
	 */
	private Drawable getBackgroundDrawable(BackgroundStyle style)
	{
		// The style is looked up in ResourceHelper.bannerBackgrounds and the resulting resource is
		// loaded from this context.
		return ResourceHelper.loadDrawable(mContext, ResourceHelper.bannerBackgrounds.get(style));
	}

	private void showDownloadInfo(final AppBean appInfo)
	{
		// Download progress is drawn on the view currently on screen: file size, white reward
		// text, icon and state.
		BannerView curView = (BannerView) viewAnimator.getCurrentView();
		curView.mProgressBar.setTotalFileSize(appInfo.getSize());
		curView.mReward.setTextColor(Color.WHITE);
		curView.mReward.setText(curView.getRewardTip(appInfo));

		ImageLoader.getInstance(mContext, "dianjin_default_img.png").display(appInfo.getIconUrl(), curView.mDianJinLogo);

		curView.setState(appInfo);
		
		registerShowView(curView);
		
	}
	
	/**
	 * 注册BannerView 及其进度条
	 */
	private void registerShowView(BannerView curView)
	{ 

		final Activity activity = (Activity) OfferBanner.this.mContext;

		// 先取消注册，再重新注册
		DownloadReceiver.getInstance().unregisterView(curView);
		// Unregistering first keeps the view and its progress bar from being registered twice;
		// both are keyed by download URL and activity class name, so getAppInfo must not be null.
		DownloadReceiver.getInstance().unregisterView(curView.mProgressBar);
		DownloadReceiver.getInstance().registerView(curView, curView.getAppInfo().getDownloadUrl(), activity.getClass().getName());
		DownloadReceiver.getInstance().registerView(curView.mProgressBar, curView.getAppInfo().getDownloadUrl(), activity.getClass().getName());
	}

	/**
	 * An unknown type yields 0, which the handler treats as an empty list and answers with a page
	 * request.
	 */
	private int getTotalNum(int type)
	{
		int totalNumber = 0;
		if (type == DianJinPlatform.REQUEST_ALLAPP)
		{
			totalNumber = AppBeanRegistry.appBeans.size();
		}
		else if (type == DianJinPlatform.REQUEST_SOFTWARE)
		{
			totalNumber = AppBeanRegistry.softwareAppBeans.size();
		}
		else if (type == DianJinPlatform.REQUEST_GAME)
		{
			totalNumber = AppBeanRegistry.gameAppBeans.size();
		}
		return totalNumber;
	}

	/**
	 * Returns null for an unknown type; the index must be below the size reported by getTotalNum
	 * for the same type.
	 */
	private AppBean getAppBean(int type)
	{
		AppBean curBean = null;
		if (type == DianJinPlatform.REQUEST_GAME)
		{
			curBean = AppBeanRegistry.gameAppBeans.get(start_index);
		}
		else if (type == DianJinPlatform.REQUEST_SOFTWARE)
		{
			curBean = AppBeanRegistry.softwareAppBeans.get(start_index);
		}
		else if (type == DianJinPlatform.REQUEST_ALLAPP)
		{
			curBean = AppBeanRegistry.appBeans.get(start_index);
		}
		return curBean;
	}
}
