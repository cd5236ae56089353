/*
 * Loads image assets into drawables and keeps static tables of image names and colors per
 * offer-wall style. loadDrawable decodes one asset through a shared AssetManager. The
 * setButtonBackground and createStateListDrawable variants combine up to three such images into a
 * StateListDrawable for the pressed, disabled and default states. The Safely variants load through
 * NinePatchLoader instead and catch any exception. The public maps are filled once by the static
 * initializer, and the getter methods return a fixed name per style, with ORANGE treated
 * separately.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.widget.Button;

import com.nd.dianjin.DianJinPlatform;
import com.nd.dianjin.OfferBanner;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Drawable资源的辅助类
 */
public class ResourceHelper {
    /**
     * Cached from the first Context passed to loadDrawable and reused for all later calls.
     */
    static AssetManager assetManager;

    /**
     * Returns null when the asset cannot be opened or read, since the IOException is only printed;
     * the callers below pass that null on to addState.
     */
    public static Drawable loadDrawable(Context c, String fileName) {
        BitmapDrawable drawable = null;

        if(assetManager == null) {
            assetManager = c.getResources().getAssets();
        }
        try {
            // fileName is a path relative to the assets folder, for example "dianjin_bt_blue.png".
            InputStream in = assetManager.open(fileName);
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            drawable = new BitmapDrawable(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return drawable;
    }
    
    /**
     * Two-image form: pressed and normal, with no disabled image.
     */
    public static void setButtonBackground(Context c, Button view, String pressedBackground, String normalBackground) {
            setButtonBackground(c, view, pressedBackground, normalBackground, null);
    }

    
    /**
     * Order matters: StateListDrawable picks the first state set that matches, so pressed and
     * disabled go before the catch-all normal entry. A pressed, enabled button gets the pressed
     * image. A disabled one gets the disabled image even while pressed. Any other state falls to
     * the normal image. A null or empty name skips its state, so with no names the view gets an
     * empty StateListDrawable.
     */
    public static void setButtonBackground(Context c, Button view, String pressedBackground, String normalBackground, String disabledBackground) {
        StateListDrawable sd = new StateListDrawable();

        if(!TextUtils.isEmpty(pressedBackground)) {
            Drawable pressedDrawable =ResourceHelper.loadDrawable(c, pressedBackground);
            sd.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},pressedDrawable);
        }

        if (!TextUtils.isEmpty(disabledBackground)) {
        	Drawable disabledDrawable = ResourceHelper.loadDrawable(c, disabledBackground);
        	// The negative attribute matches any state in which state_enabled is not set.
        	sd.addState(new int[] {-android.R.attr.state_enabled}, disabledDrawable);
        }

        if(!TextUtils.isEmpty(normalBackground)) {
            Drawable normalDrawable = ResourceHelper.loadDrawable(c, normalBackground);
            // An empty state array matches every state, which is why this entry must be added
            // last.
            sd.addState(new int [] {}, normalDrawable);
        }

        view.setBackgroundDrawable(sd);
               
        
    }
    
    /**
     * Builds the same three-state drawable as setButtonBackground but returns it instead of
     * setting it on a view.
     */
    public static StateListDrawable createStateListDrawable(Context c, String pressedImage, String normalImage, String disabledImage) {
    	StateListDrawable sd = new StateListDrawable();
    	if (!TextUtils.isEmpty(pressedImage)) {
            Drawable pressedDrawable =ResourceHelper.loadDrawable(c, pressedImage);
            sd.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},pressedDrawable);
    	}
    	
    	if (!TextUtils.isEmpty(disabledImage)) {
        	Drawable disabledDrawable = ResourceHelper.loadDrawable(c, disabledImage);
        	sd.addState(new int[] {-android.R.attr.state_enabled}, disabledDrawable);
    	}
    	
    	if (!TextUtils.isEmpty(normalImage)) {
            Drawable normalDrawable = ResourceHelper.loadDrawable(c, normalImage);
            sd.addState(new int [] {}, normalDrawable);
    	}
    	return sd;
    }
    
    public static StateListDrawable createStateListDrawable(Context c, String pressedImage, String normalImage) {
    	return createStateListDrawable(c, pressedImage, normalImage, null);
    }

    /**
     * Two-image form of the Safely variant, with no disabled image.
     */
    public static void setButtonBackgroundSafely(Context c, Button view, String pressedBackground, String normalBackground) {
        setButtonBackgroundSafely(c, view, pressedBackground, normalBackground, null);
    }

    /**
     * Same state order as setButtonBackground, but images come from NinePatchLoader and any
     * exception is caught. States added before the failure stay, later ones are skipped, and the
     * view still receives the partly filled drawable.
     */
    public static void setButtonBackgroundSafely(Context c, Button view, String pressedBackground, String normalBackground, String disabledBackground) {
        StateListDrawable sd = new StateListDrawable();
        try {

            if(!TextUtils.isEmpty(pressedBackground)) {
                Drawable pressedDrawable =NinePatchLoader.loadDrawable(c, pressedBackground);
                sd.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled},pressedDrawable);
            }

            if (!TextUtils.isEmpty(disabledBackground)) {
                Drawable disabledDrawable = NinePatchLoader.loadDrawable(c, disabledBackground);
                sd.addState(new int[] {-android.R.attr.state_enabled}, disabledDrawable);

        	
            }

            if(!TextUtils.isEmpty(normalBackground)) {
                Drawable normalDrawable = NinePatchLoader.loadDrawable(c, normalBackground);
                sd.addState(new int [] {}, normalDrawable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        view.setBackgroundDrawable(sd);
               
    }

    /**
     * Static maps shared by every caller. They are public and mutable, so a put from outside
     * changes the image for all later users.
     */
    public static HashMap<DianJinPlatform.OfferWallStyle, String> navbarBackgrounds = new  HashMap<DianJinPlatform.OfferWallStyle, String>();

    /**
     * Keyed by OfferBanner.BackgroundStyle and filled with the same navbar images as
     * navbarBackgrounds.
     */
    public static HashMap<OfferBanner.BackgroundStyle, String> bannerBackgrounds = new HashMap<OfferBanner.BackgroundStyle, String>();

    public static HashMap<DianJinPlatform.OfferWallStyle, String> downloadIcons = new HashMap<DianJinPlatform.OfferWallStyle, String>();

    public static HashMap<DianJinPlatform.OfferWallStyle, String> buttonClickImages = new HashMap<DianJinPlatform.OfferWallStyle, String>();
    public static HashMap<DianJinPlatform.OfferWallStyle, String> buttonImages = new HashMap<DianJinPlatform.OfferWallStyle, String>();

    public static HashMap<DianJinPlatform.OfferWallStyle, String> indicatorImages = new HashMap<DianJinPlatform.OfferWallStyle, String>();
    public static HashMap<DianJinPlatform.OfferWallStyle, String> downloadManagerImages = new HashMap<DianJinPlatform.OfferWallStyle, String>();
    public static HashMap<DianJinPlatform.OfferWallStyle, String> downloadManagerClickImages = new HashMap<DianJinPlatform.OfferWallStyle, String>();

    public static HashMap<DianJinPlatform.OfferWallStyle,Integer> colorMap = new HashMap<DianJinPlatform.OfferWallStyle,Integer>();

    private static HashMap<AppStorageConfig.AppStatus, String> appStatusImages = new HashMap<AppStorageConfig.AppStatus, String>();

    static {
        initColors();
        initDownloadIcons();
        initButtonImages();
        initIndicatorImages();
        initNavbarImages();
        initDownloadManagerImages();
        initBannerImages();

    }

    private static String TAG = "ResourceHelper";
    /**
     * One text color per style, stored as packed ARGB ints from Color.rgb with full alpha.
     */
    private static void initColors() {
        colorMap.put(DianJinPlatform.OfferWallStyle.ORANGE, Color.rgb(116, 175, 37));
        colorMap.put(DianJinPlatform.OfferWallStyle.BROWN, Color.rgb(134, 72, 40));
        colorMap.put(DianJinPlatform.OfferWallStyle.PINK, Color.rgb(206, 73, 119));
        colorMap.put(DianJinPlatform.OfferWallStyle.BLUE, Color.rgb(0, 118, 214));
    }

    /**
     * Every style except ORANGE shares the default image, and ORANGE gets its own; a null style
     * also gets the default.
     */
    public static String getUninstallNormalImage(DianJinPlatform.OfferWallStyle style) {
        String resPath = "dianjin_uninstalled_normal.png";
        if (style == DianJinPlatform.OfferWallStyle.ORANGE) {
            resPath = "dianjin_orange_install_normal.png";
        }
        return resPath;
    }

    /**
     * Same pattern: ORANGE gets its own image, and any other or null style gets the default name.
     */
    public static String getNormalImage(DianJinPlatform.OfferWallStyle style) {
        String resPath = "dianjin_common_bt_press.png";
        if (style == DianJinPlatform.OfferWallStyle.ORANGE) {
            resPath = "dianjin_orange_install_normal.png";
        }
        return resPath;
    }

    /**
     * For ORANGE this returns the same press image that getUninstallPressImage returns for ORANGE.
     */
    public static String getInstallPressImage(DianJinPlatform.OfferWallStyle style) {
        String resPath = "dianjin_common_bt.png";
        if (style == DianJinPlatform.OfferWallStyle.ORANGE) {
            resPath = "dianjin_orange_install_press.png";
        }
        return resPath;
    }

    /**
     * ORANGE gets its disabled install image; other styles share one installed image.
     */
    public static String getInstalledImage(DianJinPlatform.OfferWallStyle s) {
        String image = "dianjin_installed.png";
        if(s == DianJinPlatform.OfferWallStyle.ORANGE) {
            image = "dianjin_orange_install_disable.png";
        }
        return image;
    }

    public static String getUninstallPressImage(DianJinPlatform.OfferWallStyle s) {
        String image = "dianjin_uninstalled_press.png";
        if(s == DianJinPlatform.OfferWallStyle.ORANGE) {
            image = "dianjin_orange_install_press.png";
        }
        return image;
    }

    /**
     * Same four image names that OfferWallTextViewFactory puts in its own backgrounds map.
     */
    private static void initNavbarImages(){
        navbarBackgrounds.put(DianJinPlatform.OfferWallStyle.BLUE, "dianjin_navbar_blue.png");
        navbarBackgrounds.put(DianJinPlatform.OfferWallStyle.BROWN, "dianjin_navbar_brown.png");
        navbarBackgrounds.put(DianJinPlatform.OfferWallStyle.ORANGE, "dianjin_navbar_orange.png");
        navbarBackgrounds.put(DianJinPlatform.OfferWallStyle.PINK, "dianjin_navbar_pink.png");
    }

    private static void initDownloadIcons() {
        downloadIcons.put(DianJinPlatform.OfferWallStyle.ORANGE, "dianjin_downloadIcon_orange.png");
        downloadIcons.put(DianJinPlatform.OfferWallStyle.BROWN, "dianjin_downloadIcon_brown.png");
        downloadIcons.put(DianJinPlatform.OfferWallStyle.PINK,"dianjin_downloadIcon_pink.png");
        downloadIcons.put(DianJinPlatform.OfferWallStyle.BLUE, "dianjin_downloadIcon_blue.png");
    }

    /**
     * Same names as OfferWallButtonFactory's back-button maps, kept here as shared static maps.
     */
    private static void initButtonImages() {
        buttonClickImages.put(DianJinPlatform.OfferWallStyle.ORANGE, "dianjin_bt_orange_click.png");
        buttonImages.put(DianJinPlatform.OfferWallStyle.ORANGE, "dianjin_bt_orange.png");

        buttonClickImages.put(DianJinPlatform.OfferWallStyle.BROWN, "dianjin_bt_brown_click.png");
        buttonImages.put(DianJinPlatform.OfferWallStyle.BROWN, "dianjin_bt_brown.png");

        buttonClickImages.put(DianJinPlatform.OfferWallStyle.BLUE, "dianjin_bt_blue_click.png");
        buttonImages.put(DianJinPlatform.OfferWallStyle.BLUE, "dianjin_bt_blue.png");

        buttonClickImages.put(DianJinPlatform.OfferWallStyle.PINK, "dianjin_bt_pink_click.png");
        buttonImages.put(DianJinPlatform.OfferWallStyle.PINK, "dianjin_bt_pink.png");

    }
    private static void initIndicatorImages() {
        indicatorImages.put(DianJinPlatform.OfferWallStyle.BLUE, "dianjin_indicator_blue.png");
        indicatorImages.put(DianJinPlatform.OfferWallStyle.BROWN,"dianjin_indicator_brown.png");
        // ORANGE is keyed to the indicator file named green.
        indicatorImages.put(DianJinPlatform.OfferWallStyle.ORANGE, "dianjin_indicator_green.png");
        indicatorImages.put(DianJinPlatform.OfferWallStyle.PINK, "dianjin_indicator_pink.png");
    }

    private static void initDownloadManagerImages() {
        downloadManagerImages.put(DianJinPlatform.OfferWallStyle.BLUE, "dianjin_bt_download_manager_blue.png");
        downloadManagerClickImages.put(DianJinPlatform.OfferWallStyle.BLUE, "dianjin_bt_download_manager_blue_click.png");

        downloadManagerImages.put(DianJinPlatform.OfferWallStyle.BROWN, "dianjin_bt_download_manager_brown.png");
        downloadManagerClickImages.put(DianJinPlatform.OfferWallStyle.BROWN, "dianjin_bt_download_manager_brown_click.png");

        downloadManagerImages.put(DianJinPlatform.OfferWallStyle.ORANGE, "dianjin_bt_download_manager_orange.png");
        downloadManagerClickImages.put(DianJinPlatform.OfferWallStyle.ORANGE, "dianjin_bt_download_manager_orange_click.png");

        // PINK uses the files named rosy, as in OfferWallButtonFactory.
        downloadManagerImages.put(DianJinPlatform.OfferWallStyle.PINK, "dianjin_bt_download_manager_rosy.png");
        downloadManagerClickImages.put(DianJinPlatform.OfferWallStyle.PINK, "dianjin_bt_download_manager_rosy_click.png");

    }

     private static  void initBannerImages() {
        bannerBackgrounds.put(OfferBanner.BackgroundStyle.BLUE, "dianjin_navbar_blue.png");
        bannerBackgrounds.put(OfferBanner.BackgroundStyle.BROWN, "dianjin_navbar_brown.png");
        bannerBackgrounds.put(OfferBanner.BackgroundStyle.PINK, "dianjin_navbar_pink.png");
        bannerBackgrounds.put(OfferBanner.BackgroundStyle.ORANGE, "dianjin_navbar_orange.png");

     }
}
