/*
 * Builds the app detail screen in code as a vertical stack: a styled title bar with a back button,
 * a weighted white scroll area, and an ActionBar below it. The scroll area holds the icon, info
 * rows, description and screenshot gallery. The constructor fixes the style and currency name,
 * then builds every view once; after that, the public view fields are the handles a caller fills
 * with app data. bindAppInfo hands the ActionBar and its AppBean to the shared DownloadReceiver.
 * The gallery reports each selection back here so the page indicator follows it.
 */
package com.nd.dianjin.activity;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nd.dianjin.DianJinPlatform.OfferWallStyle;
import com.nd.dianjin.appdownload.DownloadReceiver;
import com.nd.dianjin.customcontrol.DownloadProgressBar;
import com.nd.dianjin.customcontrol.PageGallery;
import com.nd.dianjin.other.AppBean;
import com.nd.dianjin.other.DensityUtil;
import com.nd.dianjin.other.OfferWallButtonFactory;
import com.nd.dianjin.other.OfferWallTextViewFactory;
import com.nd.dianjin.other.OfferWallTextViewFactory.TextViewType;
import com.nd.dianjin.other.ResourceHelper;
import com.nd.dianjin.other.ScreenshotAdapter;
import com.nd.dianjin.utility.GalleryIndicator;

/**
 * 应用墙详情页面。
 */
public class DetailView extends LinearLayout implements OnItemSelectedListener
{

    /**
     * 版本View.
     */
    public TextView versionView;

    /**
     * 更新日期View.
     */
    public TextView updateDateView;

    /**
     * 应用介绍View.
     */
    public TextView descriptionView;

    /**
     * 应用介绍全换行View.
     */
    public TextView descriptionFullView;

    /**
     * 展开按钮.
     */
    public TextView expandView;

    /**
     * 应用图标View.
     */
    public ImageView iconView;

    /**
     * 返回按钮.
     */
    public Button backButton;

    /**
     * 应用截图。
     */
    public Gallery gallery;

    /**
     * 应用截图指示器.
     */
    public GalleryIndicator galleryIndicator;

    /**
     * Gallery 适配器.
     */
    public ScreenshotAdapter galleryAdapter;

    /**
     * Created last in initViews, after the scroll view, so it is null only while the constructor
     * is still running; both getters below read it.
     */
    private ActionBar actionBar;

    public ActionBar getActionBar()
    {
        return actionBar;
    }

    /**
     * 返回下载进度条.
     * 
     * @return DownloadProgressBar
     */
	public DownloadProgressBar getDownloadProgress()
    {
        // Reads the progress bar field of the ActionBar, the same ActionBar that bindAppInfo
        // registers with the DownloadReceiver.
        return actionBar.downloadProgressBar;
    }

    /**
     * These three indexes choose which row createInfoSection builds. They can serve as switch case
     * labels because final int fields with constant initializers are compile-time constants.
     */
    private final int INDEX_FIRST = 0;

    /**
     * The Constant INDEX_SECOND.
     */
    private final int INDEX_SECOND = 1;

    /**
     * The Constant INDEX_THIRD.
     */
    private final int INDEX_THIRD = 2;

    /**
     * The Constant tag.
     */
    private final String tag = "DetailActivity";

    private String moneyName;

    /**
     * Field initializers run after super(context) returns and before the constructor body, so
     * getContext() is already valid here; this factory has no style and makes the section
     * headings.
     */
    private OfferWallTextViewFactory textFactory = new OfferWallTextViewFactory(
            getContext());

    /** The moduleTitle text view. */
    public TextView moduleTitle;

    /**
     * Read by createTitleBar, createExpandButton and the ActionBar constructor to pick
     * style-specific images and colours.
     */
    private OfferWallStyle style;

    /**
     * 构造函数。
     * 
     * @param context
     *            the context
     * @param styleInt
     *            the style int
     * @param moneyName
     *            the money name
     */
    public DetailView(Context context, int styleInt, String moneyName)
    {
        super(context);
        // The style has to be set before initViews(), because the title bar, the expand button and
        // the action bar all look up resources by style. moneyName is set first for the same
        // reason: the ActionBar is built with it.
        setStyle(styleInt);
        this.moneyName = moneyName;
        initViews();
    }

    /**
     * 设置风格.
     * 
     * @param index
     *            the new style
     */
    private void setStyle(int index)
    {
        // values() is indexed directly: an index from 0 to values().length - 1 selects that
        // constant, and anything else throws ArrayIndexOutOfBoundsException.
        style = OfferWallStyle.values()[index];
    }

    /**
     * Bind action bar.
     * 
     * @param appBean
     *            the apk info
     */
    public void bindAppInfo(AppBean appBean)
    {
        // The action bar is registered with the receiver under this app's download URL and tag,
        // the key DetailActivity clears when it closes. It is then bound to the app data.
        DownloadReceiver.getInstance().registerView(actionBar,
                appBean.getDownloadUrl(), tag);
        actionBar.bindAppInfo(appBean);

    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
        // Moves the indicator to the position the gallery reports; galleryIndicator is assigned in
        // createScreenshotSection right after the gallery that calls this.
        galleryIndicator.setSelection(pos);
    }

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {
        
    }

    /**
     * Inits the views.
     */
    private void initViews()
    {
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        // Children stack top to bottom in the order initViews adds them: title bar, scroll area,
        // ActionBar.
        this.setOrientation(LinearLayout.VERTICAL);
        this.setLayoutParams(linearLayoutParams);

        this.addView(createTitleBar());
        this.addView(createScrollView());
        // Added after the scroll view, so it sits at the bottom, below the scrolling content
        // rather than inside it.
        actionBar = new ActionBar(getContext(), style, moneyName);
        this.addView(actionBar);
    }

    /**
     * Creates the content layout.
     * 
     * @return the linear layout
     */
    private LinearLayout createContentLayout()
    {
        // Builds the scroll content: a row with the icon beside a weighted info column, a
        // one-pixel separator, then the description and screenshot section.
        LinearLayout contentLayout = createLinearLayout(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.VERTICAL);
        LinearLayout iconLayout = createLinearLayout(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.HORIZONTAL);
       
        iconView = createIconView();

        LinearLayout infoLayout = createLinearLayout(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.VERTICAL);
        LinearLayout.LayoutParams infoLayoutParams = (LinearLayout.LayoutParams) infoLayout
                .getLayoutParams();
        // With weight 1 inside the horizontal icon row, the info column takes the width the icon
        // leaves: 90 plus 10 on each side, so 110 units before dip2px scaling.
        infoLayoutParams.weight = 1;

        int vSpace = DensityUtil.dip2px(getContext(), 10);
        // Only top and bottom margins, so the column touches the icon's own right margin and the
        // row's right edge.
        infoLayoutParams.setMargins(0, vSpace, 0, vSpace);
        infoLayout.setLayoutParams(infoLayoutParams);

        moduleTitle = textFactory
                .createView(TextViewType.DETAIL_MODULE_TITLE);
        // No text is set here; callers reach this heading through the public moduleTitle field or
        // this id.
        moduleTitle.setId(300004);

        infoLayout.addView(moduleTitle);
        infoLayout.addView(createInfoSection(INDEX_FIRST));
        infoLayout.addView(createInfoSection(INDEX_SECOND));
        // The INDEX_SECOND section gets no rows, so between version and update date it only adds
        // its 3-unit bottom margin as space.
        infoLayout.addView(createInfoSection(INDEX_THIRD));

        View separator = new View(getContext());
        separator.setBackgroundColor(Color.parseColor("#666666"));
        separator.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 1));

        // 应用介绍和应用截图
        LinearLayout descriptionLayout = createDescriptionSection();

        iconLayout.addView(iconView);
        iconLayout.addView(infoLayout);
        contentLayout.addView(iconLayout);
        contentLayout.addView(separator);
        contentLayout.addView(descriptionLayout);
        return contentLayout;
    }

    /**
     * Creates the title bar.
     * 
     * @return the relative layout
     */
    private RelativeLayout createTitleBar()
    {
        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        relativeLayout
                .setBackgroundDrawable(ResourceHelper
                        .loadDrawable(getContext(), ResourceHelper.navbarBackgrounds.get(style)));
        // Fixed height of 46 through dip2px and no weight, so the bar never grows and the scroll
        // area takes the rest.
        relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, DensityUtil.dip2px(
                        getContext(), 46)));

        OfferWallButtonFactory buttonFactory = new OfferWallButtonFactory(
                getContext(), style);
        backButton = buttonFactory
                .createButton(OfferWallButtonFactory.ButtonAction.BACK);
        // No click listener is set here; the caller wires the back action through the public
        // backButton field.
        backButton.setId(300007);
        OfferWallTextViewFactory textViewFactory = new OfferWallTextViewFactory(
                getContext(), style);
        TextView titleView = textViewFactory.createTitleView();
        titleView.setText("应用详情");
        relativeLayout.addView(backButton);
        // Inside a RelativeLayout, where the two children sit depends on the layout params the
        // factories give them.
        relativeLayout.addView(titleView);
        return relativeLayout;

    }

    /**
     * Creates the scroll view.
     * 
     * @return the scroll view
     */
    private ScrollView createScrollView()
    {
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.setId(300006);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        scrollView.setBackgroundColor(Color.WHITE);

        // Weight 1 with a FILL_PARENT height lets the scroll area fill whatever height the title
        // bar and ActionBar leave in the vertical root.
        linearLayoutParams.weight = 1;
        scrollView.setLayoutParams(linearLayoutParams);
        // A ScrollView takes a single direct child, so all content goes inside the one layout from
        // createContentLayout.
        scrollView.addView(createContentLayout());
        return scrollView;
    }

    /**
     * Creates the info row.
     * 
     * @param id
     *            the id
     * @param title
     *            the title
     * @param infoSection
     *            the info section
     * @return the text view
     */
    private TextView createInfoRow(int id, String title,
            LinearLayout infoSection)
    {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The label and the value share this LayoutParams object and the same grey colour.
        int fontColor = Color.parseColor("#666666");
        TextView textView = new TextView(getContext());
        textView.setLayoutParams(layoutParams);
        textView.setTextColor(fontColor);
        textView.setText(title);
        // infoSection keeps LinearLayout's default horizontal orientation, so the label and the
        // value sit side by side on one line.
        infoSection.addView(textView);

        // Only this second, empty TextView gets the id and is returned, so the caller sets the
        // value while the label text stays fixed.
        textView = new TextView(getContext());
        textView.setId(id);
        textView.setLayoutParams(layoutParams);
        textView.setTextColor(fontColor);
        infoSection.addView(textView);

        return textView;
    }

    /**
     * Creates the description view.
     * 
     * @return the text view
     */
    private TextView createDescriptionText()
    {
        // Used for both the truncated and the full description, so the two share colour and full
        // width.
        TextView textView = new TextView(getContext());
        textView.setTextColor(Color.parseColor("#666666"));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        return textView;
    }

    /**
     * Creates the linear layout.
     * 
     * @param width
     *            the width
     * @param height
     *            the height
     * @param orientation
     *            the orientation
     * @return the linear layout
     */
    private LinearLayout createLinearLayout(int width, int height,
            int orientation)
    {

        // Its params are LinearLayout.LayoutParams, so the result must be added to a LinearLayout
        // parent, as every caller here does.
        LinearLayout linearLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                width, height);
        linearLayout.setOrientation(orientation);
        linearLayout.setLayoutParams(layoutParams);
        return linearLayout;
    }

    /**
     * Creates the expand view.
     * 
     * @return the text view
     */
    private TextView createExpandButton()
    {
        // Starts hidden and clickable with no listener; this class never shows it or swaps the two
        // description views, so the caller does that through the public fields.
        TextView expandView = new TextView(getContext());
        expandView.setId(300011);
        expandView.setText("+展开");
        // colorMap needs an entry for the current style; without one, intValue() on the null
        // result throws NullPointerException.
        expandView.setTextColor(ResourceHelper.colorMap.get(style).intValue());
        expandView.setGravity(Gravity.CENTER);
        // setTextSize(float) takes scaled pixels, so this 10 follows the user's font size setting.
        expandView.setTextSize(10);
        expandView.setVisibility(GONE);
        expandView.setClickable(true);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // RIGHT gravity in the vertical section pushes the label to the right edge, 15 in from it
        // and 10 below the description, both through dip2px.
        layoutParams.gravity = Gravity.RIGHT;
        layoutParams.setMargins(0, DensityUtil.dip2px(getContext(), 10), DensityUtil.dip2px(getContext(), 15), 0);
        expandView.setLayoutParams(layoutParams);
        return expandView;
    }

    /**
     * Creates the icon view.
     * 
     * @return the image view
     */
    private ImageView createIconView()
    {
        ImageView imageView = new ImageView(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                DensityUtil.dip2px(getContext(), 90), DensityUtil.dip2px(
                        getContext(), 90));
		imageView.setId(300005);
        layoutParams.setMargins(DensityUtil.dip2px(getContext(), 10),
                DensityUtil.dip2px(getContext(), 10),
                DensityUtil.dip2px(getContext(), 10),
                DensityUtil.dip2px(getContext(), 10));
        // The default picture is a background, so an image set later is drawn over it, stretched
        // by FIT_XY to the 90 by 90 box.
        imageView.setBackgroundDrawable(ResourceHelper
                .loadDrawable(getContext(), "dianjin_default_img.png"));
        imageView.setScaleType(ScaleType.FIT_XY);
        imageView.setLayoutParams(layoutParams);

        return imageView;
    }

    /**
     * Creates the gallery.
     * 
     * @return the gallery
     */
    private PageGallery createGallery()
    {

        PageGallery gallery = new PageGallery(getContext());
        
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        layoutParams.topMargin = DensityUtil.dip2px(getContext(), 8);
        gallery.setLayoutParams(layoutParams);
        // A spacing of 60 through dip2px keeps neighbouring screenshots apart.
        gallery.setSpacing(DensityUtil.dip2px(getContext(), 60));
        gallery.setGravity(Gravity.CENTER_HORIZONTAL);
        // Selection events come to this view, where onItemSelected turns them into indicator
        // moves.
        gallery.setOnItemSelectedListener(this);
        return gallery;
    }

    /**
     * Creates the gallery indicator.
     * 
     * @return the gallery indicator
     */
    private GalleryIndicator createGalleryIndicator()
    {
        GalleryIndicator galleryIndicator = new GalleryIndicator(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        galleryIndicator.setLayoutParams(layoutParams);
        return galleryIndicator;
    }

    /**
     * Creates the info section.
     * 
     * @param infoIndex
     *            the info index
     * @return the linear layout
     */
    private LinearLayout createInfoSection(int infoIndex)
    {
        LinearLayout infoSection = new LinearLayout(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only INDEX_FIRST and INDEX_THIRD add rows; any other index, INDEX_SECOND included,
        // leaves the section empty.
        switch (infoIndex)
        {
        case INDEX_FIRST:
            versionView = createInfoRow(300002, "版本:", infoSection);
            break;
        case INDEX_THIRD:
            updateDateView = createInfoRow(300003, "更新日期:", infoSection);
            break;
        default:
            break;
        }
        // The 3-unit bottom margin applies to every section, the empty one too.
        layoutParams.bottomMargin = DensityUtil.dip2px(getContext(), 3);
        infoSection.setLayoutParams(layoutParams);

        return infoSection;

    }

    /**
     * Creates the description section.
     * 
     * @return the linear layout
     */
    private LinearLayout createDescriptionSection()
    {
        LinearLayout descriptionSection = new LinearLayout(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        descriptionSection.setOrientation(LinearLayout.VERTICAL);
        layoutParams.setMargins(DensityUtil.dip2px(getContext(), 10),
                DensityUtil.dip2px(getContext(), 10),
                DensityUtil.dip2px(getContext(), 10),
                DensityUtil.dip2px(getContext(), 10));

        // 应用介绍
        TextView title = textFactory
                .createView(TextViewType.DETAIL_MODULE_TITLE);
        title.setText("应用介绍");

        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        // Right padding of 20 keeps both description views clear of the right edge.
        frameLayout.setPadding(0, 0, DensityUtil.dip2px(getContext(), 20), 0);
        descriptionView = createDescriptionText();
        // The short view is cut to 3 lines and shown, while the full view starts GONE; in the
        // FrameLayout they overlap, so the visible one decides what the reader sees.
        descriptionView.setLines(3);
        descriptionView.setVisibility(VISIBLE);

        descriptionFullView = createDescriptionText();
        descriptionFullView.setVisibility(GONE);
        frameLayout.addView(descriptionView);
        frameLayout.addView(descriptionFullView);

        expandView = createExpandButton();
        descriptionSection.setLayoutParams(layoutParams);
        descriptionSection.addView(title);
        descriptionSection.addView(frameLayout);
        // The expand label comes right under the description frame and before the screenshot
        // block.
        descriptionSection.addView(expandView);
        descriptionSection.addView(createScreenshotSection());
        return descriptionSection;
    }

    /**
     * Creates the screenshot section.
     * 
     * @return the linear layout
     */
    private LinearLayout createScreenshotSection()
    {
        LinearLayout screenshotSection = new LinearLayout(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        screenshotSection.setOrientation(LinearLayout.VERTICAL);
        screenshotSection.setLayoutParams(layoutParams);
        // 应用截图
        TextView title = textFactory
                .createView(TextViewType.DETAIL_MODULE_TITLE);
        title.setText("应用截图");
        gallery = createGallery();
        // The adapter is created with null in place of its data; the public galleryAdapter field
        // is the handle for giving it screenshots.
        galleryAdapter = new ScreenshotAdapter(getContext(), null);
        gallery.setAdapter(galleryAdapter);
        // Created after the gallery is wired to onItemSelected, which reads this field.
        galleryIndicator = createGalleryIndicator();
        screenshotSection.addView(title);
        screenshotSection.addView(gallery);
        screenshotSection.addView(galleryIndicator);
        return screenshotSection;
    }

}
