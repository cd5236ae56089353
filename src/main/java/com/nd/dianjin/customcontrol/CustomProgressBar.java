/*
 * Draws a horizontal progress bar as two stacked images: a full-width background nine-patch and a
 * foreground nine-patch whose width is set to progress/max of the measured width. Each constructor
 * uses its style argument to pick the foreground asset from its map. The progress setters clamp
 * the value and call refresh. refresh updates the views directly on the thread that created the
 * bar; on any other thread it posts the update through the context, which must then be an
 * Activity. On request, the update also writes the remaining file size into an external TextView
 * supplied through setRemainingText.
 */
package com.nd.dianjin.customcontrol;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nd.dianjin.DianJinPlatform;
import com.nd.dianjin.DianJinPlatform.OfferWallStyle;
import com.nd.dianjin.OfferBanner;
import com.nd.dianjin.OfferBanner.BackgroundStyle;
import com.nd.dianjin.other.DensityUtil;
import com.nd.dianjin.other.Logger;
import com.nd.dianjin.other.NinePatchLoader;

import java.util.HashMap;

public class CustomProgressBar extends FrameLayout {
	
	private int max = 100;
	private int progress;
	private int measuredWidth;
	private long totalFileSize;
	
	/**
	 * Id of the creating thread; refresh compares the caller's thread against it to decide whether
	 * to post to the UI thread.
	 */
	private long threadId; 
	
	private TextView remainingText;
	private ImageView foregroundView;
	private ImageView backgroundView;
	private Context context;
	/**
	 * Maps each style to a foreground asset name. A style missing from its map yields a null name.
	 */
	private HashMap<OfferWallStyle, String> offerWallDrawables = new HashMap<DianJinPlatform.OfferWallStyle, String>();
	private HashMap<OfferBanner.BackgroundStyle, String> bannerDrawables = new HashMap<OfferBanner.BackgroundStyle, String>();
	/**
	 * Background asset used by both constructors.
	 */
	private String backgroundDrawableName = "dianjin_progress_background.9.png";
	private String logTag = "CustomProgressBar";

    public CustomProgressBar(Context context, OfferWallStyle offerWallStyle) {
    	
        super(context);
        this.context = context;
        threadId = Thread.currentThread().getId(); 
 
        initOfferWallDrawables();
        
        foregroundView = new ImageView(context);
        // Hidden until updateProgressView finds a width above 10 px.
        foregroundView.setVisibility(View.INVISIBLE);
        backgroundView = new ImageView(context);
        
        // Load failures are only printed; the views are still added, just without images.
        try {
	       foregroundView.setBackgroundDrawable(NinePatchLoader.loadDrawable(context, offerWallDrawables.get(offerWallStyle)));
	       backgroundView.setBackgroundDrawable(NinePatchLoader.loadDrawable(context, backgroundDrawableName));
		} catch (Exception e) {
			e.printStackTrace();
		}
        // Added first so the foreground, added after it, draws on top within the FrameLayout.
        addView(backgroundView, new FrameLayout.LayoutParams(
                		  LayoutParams.FILL_PARENT,
                		  LayoutParams.WRAP_CONTENT));
        addView(foregroundView, new FrameLayout.LayoutParams(
        				  LayoutParams.WRAP_CONTENT,
                		  LayoutParams.WRAP_CONTENT));
    }
    
    public void setTotalFileSize(long totalFileSize) {
		this.totalFileSize = totalFileSize;
	}
    
    public void setRemainingText(TextView remainingText) {
		this.remainingText = remainingText;
	}
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	// Recomputes only when the width changes or is still 0. Passing false leaves the
    	// remaining-size text as it is.
    	if(measuredWidth==0||measuredWidth!=MeasureSpec.getSize(widthMeasureSpec)) {
    		measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
    		updateProgressView(false);
    	}
    }

    public CustomProgressBar(Context context, BackgroundStyle backgroundStyle) {
    	
        super(context);
        this.context = context;
        threadId = Thread.currentThread().getId(); 
 
        initBannerDrawables();
        
        foregroundView = new ImageView(context);
        backgroundView = new ImageView(context);
        
        try {
	       foregroundView.setBackgroundDrawable(NinePatchLoader.loadDrawable(context, bannerDrawables.get(backgroundStyle)));
	       backgroundView.setBackgroundDrawable(NinePatchLoader.loadDrawable(context, backgroundDrawableName));
		} catch (Exception e) {
			e.printStackTrace();
		}
        addView(backgroundView, new FrameLayout.LayoutParams(
              		  LayoutParams.FILL_PARENT,
              		  LayoutParams.WRAP_CONTENT));
        addView(foregroundView, new FrameLayout.LayoutParams(
               		  0,
               		  LayoutParams.WRAP_CONTENT));
    }
    
    private void initOfferWallDrawables() {
		offerWallDrawables.put(OfferWallStyle.BLUE, "dianjin_progressbar_background_default.9.png");
		offerWallDrawables.put(OfferWallStyle.BROWN, "dianjin_progressbar_background_default.9.png");
		offerWallDrawables.put(OfferWallStyle.ORANGE, "dianjin_progress_foreground_orange.9.png");
		offerWallDrawables.put(OfferWallStyle.PINK, "dianjin_progressbar_background_default.9.png");
    }
    
    private void initBannerDrawables() {
		bannerDrawables.put(BackgroundStyle.BLUE, "dianjin_progressbar_background_default.9.png");
		bannerDrawables.put(BackgroundStyle.BROWN, "dianjin_progressbar_background_default.9.png");
		bannerDrawables.put(BackgroundStyle.ORANGE, "dianjin_progress_foreground_orange.9.png");
		bannerDrawables.put(BackgroundStyle.PINK, "dianjin_progressbar_background_default.9.png");
    }
    
    /**
     * The number of progress level
     */
    public void setMax(int max){
    	// A negative max becomes 0. Progress already set is not re-clamped here.
    	if(max<0){
    		this.max = 0;
    	}else{
    		this.max = max;
    	}
    }
    
    /**
     * Set current progress to this progress bar
     */
    public synchronized void setProgress(int progress){
    	
    	// Clamped to [0, max]; for example, with max 100 a value of 150 becomes 100.
    	if(progress<0){
    		this.progress = 0;
    	}else if(progress>max){
    		this.progress = max;
    	}else{
    		this.progress = progress;
    	}
    	refresh(true);
    }
    
    /**
     * Same clamp, but the remaining-size text is left for the caller to write.
     */
    public synchronized void setProgressNotRefreshFileSize(int progress){
    	
    	if(progress<0){
    		this.progress = 0;
    	}else if(progress>max){
    		this.progress = max;
    	}else{
    		this.progress = progress;
    	}
    	refresh(false);
    }
    
    public synchronized void refresh(final boolean refreshFileSize) {
    	if (threadId == Thread.currentThread().getId()) {
    		updateProgressView(refreshFileSize);
        } else {
        	((Activity) context).runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			updateProgressView(refreshFileSize);
        		}
        	});
        }
    }
    
    private void updateProgressView(boolean refreshFileSize) {
		// For example, progress 30, max 100 and width 200 give scale 0.3 and a foreground 60 px
		// wide. With max 0 and progress 0, the scale is NaN, so the test below fails and the bar
		// stays hidden.
		float scale = progress/(float)max;
		// Widths of 10 px or less are hidden; for example, 5% of 200 px is exactly 10, so nothing
		// is shown.
		if(scale*measuredWidth>10&&measuredWidth!=0){
			int width = (int)(scale*measuredWidth);
			if(foregroundView.getVisibility()!=View.VISIBLE) foregroundView.setVisibility(View.VISIBLE);
			Logger.debug(logTag, "scale="+scale+"=---width"+width+"mwidth="+measuredWidth);
			foregroundView.setLayoutParams(new FrameLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT));
			if(refreshFileSize){
				if(remainingText!=null)
					remainingText.setText("剩余:"+DensityUtil.formatFileSize(context, (long)((1-scale)*totalFileSize)));
			}
		}else{
			if(foregroundView.getVisibility()==View.VISIBLE) foregroundView.setVisibility(View.INVISIBLE);
		}
	}
}
