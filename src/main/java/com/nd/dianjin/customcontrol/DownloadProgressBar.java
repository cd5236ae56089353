/*
 * Builds a download row inside a 30 dp container: a status label at the top left, a remaining-size
 * label at the top right and a CustomProgressBar along the bottom. bindBean copies an AppBean's
 * size, status and progress into these views; setProgress is the incremental path. The constructor
 * style chooses the bar's foreground and, for banner style, white label text. This class does not
 * pass its label to the inner bar, so it writes remainingSizeText itself and always calls
 * setProgressNotRefreshFileSize.
 */
package com.nd.dianjin.customcontrol;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.dianjin.DianJinPlatform.OfferWallStyle;
import com.nd.dianjin.OfferBanner.BackgroundStyle;
import com.nd.dianjin.other.AppBean;
import com.nd.dianjin.other.AppStorageConfig.AppStatus;
import com.nd.dianjin.other.DensityUtil;
import com.nd.dianjin.other.Logger;
import com.nd.dianjin.other.OfferWallTextViewFactory;
import com.nd.dianjin.other.OfferWallTextViewFactory.TextViewType;

public class DownloadProgressBar extends RelativeLayout {
	
	/**
	 * Shows the download state; hidden for states other than paused, downloading and downloaded.
	 */
	private TextView statusText;
	private OfferWallStyle offerWallStyle;
	private BackgroundStyle backgroundStyle;
	private CustomProgressBar progressBar;
	private TextView remainingSizeText;
	
	/**
	 * Limit for this class's own clamping; setMax keeps it in step with the inner bar.
	 */
	private int max = 100;
	private int progress;
	private long totalFileSize;

	public DownloadProgressBar(Context context) {
		super(context);
		initLayout();
	}
	
	public DownloadProgressBar(Context context, OfferWallStyle offerWallStyle) {
		super(context);
		this.offerWallStyle = offerWallStyle;
		initLayout();
	}
	
	public DownloadProgressBar(Context context, BackgroundStyle backgroundStyle) {
		super(context);
		this.backgroundStyle = backgroundStyle;
		initLayout();
	}
	
	public CustomProgressBar getProgressBar() {
		return progressBar;
	}
	
	public void setTotalFileSize(long totalFileSize) {
		this.totalFileSize = totalFileSize;
	}
	
	private void setDownloadProgressState(AppStatus status) {
		switch (status) {
		case APP_DOWNLOAD_PAUSE:
			statusText.setVisibility(View.VISIBLE);
			statusText.setText("暂停");
			break;
		case APP_DOWNLOADING:
			statusText.setVisibility(View.VISIBLE);
			statusText.setText("下载中");
			break;
		case APP_DOWNLOADED_NOT_INSTALL:
			statusText.setVisibility(View.VISIBLE);
			statusText.setText("下载完成");
			break;
		default:
			statusText.setVisibility(View.GONE);
			break;
		}
	}
	
	public void bindBean(AppBean bean) {
		Logger.debug("downloadprogress", "bean--name--"+bean.getName()+"---bean-progress--"+bean.getProgress());
		setTotalFileSize(bean.getSize());
		setDownloadProgressState(bean.getAppInstallState());
		// Progress is read here as a percentage, whatever max is set to.
		updateInstallProgress(bean.getAppInstallState(), bean.getProgress(),bean.getSize());
	}

	private void updateInstallProgress(AppStatus state, int progress,int size) {
		// For installed, not-installed and updatable apps, the bar and the size label are hidden;
		// the status text was already set by setDownloadProgressState.
		if (state == AppStatus.APP_NOT_INSTALLED
				|| state == AppStatus.APP_CAN_UPDATE||state==AppStatus.APP_INSTALLED) {
			progressBar.setVisibility(View.GONE);
			remainingSizeText.setVisibility(View.GONE);
			return;
		}

		progressBar.setVisibility(View.VISIBLE);
		remainingSizeText.setVisibility(View.VISIBLE);
		
		// The 100L forces long arithmetic; for example, size 2000 and progress 25 give 2000*75/100
		// = 1500.
		remainingSizeText.setText("剩余:"+DensityUtil.formatFileSize(getContext(), (size*(100L-progress))/100L));
		progressBar.setProgressNotRefreshFileSize(progress);
	}

	public void setMax(int max) {
		if (max < 0) {
			this.max = 0;
		} else {
			this.max = max;
		}
		// Keeps the inner bar's clamp and scale on the same max as this class.
		progressBar.setMax(this.max);
	}

	public synchronized void setProgress(int progress) {
		if (progress < 0) {
			this.progress = 0;
		} else if (progress > max) {
			this.progress = max;
		} else {
			this.progress = progress;
		}
		progressBar.setProgressNotRefreshFileSize(this.progress);
		// With max 0 there is no share to show the remaining size from.
		if (max == 0) {
			return;
		}
		Logger.debug("DownloadsetProgress", "progress"+this.progress+"--1-mProgress/mMax--"+(1-(this.progress/max))+"---downloadprogress的setProgress方法"+
				DensityUtil.formatFileSize(getContext(), totalFileSize*(1-this.progress/max)));
		// Long arithmetic; for example, total 5000, max 100 and progress 40 give 5000*60/100 =
		// 3000. totalFileSize comes from setTotalFileSize or bindBean.
		remainingSizeText.setText("剩余:"+DensityUtil.formatFileSize(getContext(), (totalFileSize*(max-this.progress))/max));

	}

	/**
	 * Called from the constructors after the style fields are set, because the create methods read
	 * them to pick the bar style and text colour.
	 */
	private void initLayout() {
		RelativeLayout container = createContainer();
		statusText = createStatusText();
		progressBar = createProgressBar();
		remainingSizeText = createRemainingText();
		
		container.addView(statusText);
		container.addView(remainingSizeText);
		container.addView(progressBar);
		addView(container);
	}

	private RelativeLayout createContainer() {
		RelativeLayout container = new RelativeLayout(getContext());
		LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
				DensityUtil.dip2px(getContext(), 30f));
		container.setLayoutParams(layoutParams);

		return container;
	}
	
	/**
	 * When no style is given, the bar falls back to the BLUE offer-wall style.
	 */
	private CustomProgressBar createProgressBar() {
		CustomProgressBar bar;
		if (offerWallStyle != null) {
			bar = new CustomProgressBar(getContext(), offerWallStyle);
		} else if(backgroundStyle != null) {
			bar = new CustomProgressBar(getContext(), backgroundStyle);
		} else {
			bar = new CustomProgressBar(getContext(), OfferWallStyle.BLUE);
		}
		// 12 dp high and pinned to the container bottom, below the two labels at the top.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, DensityUtil.dip2px(getContext(), 12f));
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bar.setLayoutParams(layoutParams);

		return bar;
	}

	private TextView createStatusText() {
		OfferWallTextViewFactory factory = new OfferWallTextViewFactory(getContext());
		TextView textView = factory.createView(TextViewType.APPSUMMARY);
		if(backgroundStyle!=null){
			textView.setTextColor(Color.WHITE);
		}
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		textView.setLayoutParams(layoutParams);
		textView.setText("下载中");
		return textView;
	}

	private TextView createRemainingText() {
		OfferWallTextViewFactory factory = new OfferWallTextViewFactory(getContext());
		TextView textView = factory.createView(TextViewType.REMAIN_FILE_SIZE);
		if(backgroundStyle!=null){
			textView.setTextColor(Color.WHITE);
		}
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		textView.setLayoutParams(layoutParams);
		return textView;
	}

}
