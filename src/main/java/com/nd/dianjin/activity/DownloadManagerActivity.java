/*
 * Shows the download manager screen: a styled title bar with back and edit buttons above an
 * expandable list of the applications and games held by DownloadListBean, with all groups
 * expanded. onCreate reads the style and orientation extras, fills the per-style image name maps,
 * builds the views and registers the list with DownloadReceiver under receiverKey. onDestroy
 * clears that key. Each onResume, apart from the first after onCreate, rebuilds the adapter from
 * DownloadListBean and keeps the edit mode. The edit button flips the adapter between edit and
 * normal mode and swaps its own images to match.
 */
package com.nd.dianjin.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nd.dianjin.DianJinPlatform.OfferWallStyle;
import com.nd.dianjin.appdownload.DownloadReceiver;
import com.nd.dianjin.other.DownloadExpandAdapter;
import com.nd.dianjin.other.DownloadListBean;
import com.nd.dianjin.other.DensityUtil;
import com.nd.dianjin.other.OfferWallButtonFactory;
import com.nd.dianjin.other.OfferWallTextViewFactory;
import com.nd.dianjin.other.OfferWallTextViewFactory.TextViewType;
import com.nd.dianjin.other.ResourceHelper;

import java.util.HashMap;

/**
 * Download manager screen.
 */
public class DownloadManagerActivity extends Activity
{

    /** The expandable list. */
    private ExpandableListView expandableList;

    /** The adapter. */
    private DownloadExpandAdapter adapter;

    /** The style. */
    private OfferWallStyle style;

    /** The freshly created. */
    private boolean freshlyCreated = false;

    /** The nav background names. */
    private HashMap<OfferWallStyle, String> navBackgroundNames = new HashMap<OfferWallStyle, String>();

    /** The button click names. */
    private HashMap<OfferWallStyle, String> buttonClickNames = new HashMap<OfferWallStyle, String>();

    /** The button names. */
    private HashMap<OfferWallStyle, String> buttonNames = new HashMap<OfferWallStyle, String>();

    /** The edit names. */
    private HashMap<OfferWallStyle, String> editNames = new HashMap<OfferWallStyle, String>();

    /** The edit click names. */
    private HashMap<OfferWallStyle, String> editClickNames = new HashMap<OfferWallStyle, String>();

    /** The finish names. */
    private HashMap<OfferWallStyle, String> finishNames = new HashMap<OfferWallStyle, String>();

    /** The finish click names. */
    private HashMap<OfferWallStyle, String> finishClickNames = new HashMap<OfferWallStyle, String>();

    /** The receiver key. */
    private String receiverKey = "DownloadManagerActivity";

    /**
     * Reads style and orientation from the intent and builds the screen.
     *
     * @param bundle
     *            the saved instance state
     */
    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // requestWindowFeature has to come before setContentView, which initContent calls further
        // down; Android throws if content is already added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        freshlyCreated = true;
        Intent intent = getIntent();
        // A missing extra gives 0, the first OfferWallStyle constant; the value goes straight into
        // setStyle's array index.
        int initStyle = intent.getIntExtra("style", 0);
        setStyle(initStyle);
        // The key is read exactly as spelled; a missing extra gives 0, which setOrientation turns
        // into landscape.
        int orientation = intent.getIntExtra("oriention", 0);
        setOrientation(orientation);
        // The maps are filled before initContent because createTitleBar and addEditButton look
        // images up in them by style.
        initNavNames();
        initButtonNames();
        initFinishNames();
        initEditNames();
        initContent();
        // Registered after initContent, since createListView creates expandableList; the download
        // URL is null, and receiverKey is the key onDestroy clears.
        DownloadReceiver.getInstance().registerView(expandableList, null,
                receiverKey);
    }

    /**
     * Inits the finish names.
     */
    private void initFinishNames()
    {
        // Only these four styles get entries, here and in the nav, button and edit maps; get
        // returns null for any other style.
        finishNames.put(OfferWallStyle.PINK, "dianjin_finish_rosy.png");
        finishNames.put(OfferWallStyle.BROWN, "dianjin_finish_brown.png");
        finishNames.put(OfferWallStyle.BLUE, "dianjin_finish_blue.png");
        finishNames.put(OfferWallStyle.ORANGE, "dianjin_finish_orange.png");
        finishClickNames.put(OfferWallStyle.BLUE,
                "dianjin_finish_blue_click.png");
        finishClickNames.put(OfferWallStyle.PINK,
                "dianjin_finish_rosy_click.png");
        finishClickNames.put(OfferWallStyle.BROWN,
                "dianjin_finish_brown_click.png");
        finishClickNames.put(OfferWallStyle.ORANGE,
                "dianjin_finish_orange_click.png");
    }

    /**
     * Inits the nav names.
     */
    private void initNavNames()
    {
        navBackgroundNames.put(OfferWallStyle.BLUE, "dianjin_backnavigationbg.png");
        navBackgroundNames.put(OfferWallStyle.BROWN,
                "dianjin_navbar_brown.png");
        navBackgroundNames.put(OfferWallStyle.PINK, "dianjin_navbar_pink.png");
        navBackgroundNames.put(OfferWallStyle.ORANGE,
                "dianjin_navbar_orange.png");
    }

    /**
     * Inits the button names.
     */
    private void initButtonNames()
    {
        buttonClickNames.put(OfferWallStyle.BLUE, "dianjin_bt_blue_click.png");
        buttonNames.put(OfferWallStyle.BLUE, "dianjin_bt_blue.png");
        buttonClickNames.put(OfferWallStyle.BROWN, "dianjin_bt_brown_click.png");
        buttonNames.put(OfferWallStyle.BROWN, "dianjin_bt_brown.png");
        buttonClickNames.put(OfferWallStyle.ORANGE,
                "dianjin_bt_orange_click.png");
        buttonNames.put(OfferWallStyle.ORANGE, "dianjin_bt_orange.png");
        buttonClickNames.put(OfferWallStyle.PINK, "dianjin_bt_rosy_click.png");
        buttonNames.put(OfferWallStyle.PINK, "dianjin_bt_rosy.png");

    }

    /**
     * Inits the edit names.
     */
    private void initEditNames()
    {
        editNames.put(OfferWallStyle.BLUE, "dianjin_edit_blue.png");
        editClickNames.put(OfferWallStyle.BLUE, "dianjin_edit_blue_click.png");
        editNames.put(OfferWallStyle.BROWN, "dianjin_edit_brown.png");
        editClickNames.put(OfferWallStyle.BROWN, "dianjin_edit_brown_click.png");
        editNames.put(OfferWallStyle.ORANGE, "dianjin_edit_orange.png");
        editClickNames
                .put(OfferWallStyle.ORANGE, "dianjin_edit_orange_click.png");
        editNames.put(OfferWallStyle.PINK, "dianjin_edit_rosy.png");
        editClickNames.put(OfferWallStyle.PINK, "dianjin_edit_rosy_click.png");

    }

    /**
     * Sets the style.
     *
     * @param index
     *            the new style
     */
    private void setStyle(int index)
    {
        // values() is indexed directly, so an index outside 0 to values().length - 1 throws
        // ArrayIndexOutOfBoundsException.
        style = OfferWallStyle.values()[index];
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume()
    {
        // Skipped right after onCreate, when createListView has just built the adapter; later
        // resumes build a new adapter from DownloadListBean's current lists.
        if (!freshlyCreated)
        {
            // The new adapter keeps the edit mode that the edit button shows.
            boolean editMode = adapter.isEditMode();
            adapter = new DownloadExpandAdapter(this, DownloadListBean
                    .getInstance().getApplicationList(), DownloadListBean
                    .getInstance().getGameList(), style);
            adapter.setEditMode(editMode);
            expandableList.setAdapter(adapter);
            // A newly set adapter shows its groups collapsed, so each group is expanded again, as
            // in createListView.
            for (int i = 0; i < adapter.getGroupCount(); i++)
            {
                expandableList.expandGroup(i);
            }
        }
        // Cleared after the first resume, so every later resume rebuilds the list.
        freshlyCreated = false;
        super.onResume();
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy()
    {
        // Drops what DownloadReceiver holds under receiverKey, the key onCreate registered the
        // list with.
        DownloadReceiver.getInstance().clearShowView(receiverKey);
        super.onDestroy();
    }

    /**
     * Inits the content.
     */
    private void initContent()
    {
        LinearLayout linearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(createTitleBar());
        linearLayout.setBackgroundDrawable(ResourceHelper.loadDrawable(this,
                "dianjin_listviewbackground.png"));
        // createListView assigns expandableList and adapter as side effects, so it must run before
        // the list is added here and before onCreate registers it.
        createListView();
        linearLayout.addView(expandableList);
        setContentView(linearLayout);
    }

    /**
     * Creates the title bar.
     *
     * @return the relative layout
     */
    private RelativeLayout createTitleBar()
    {
        RelativeLayout titleBar = new RelativeLayout(this);
        // The bar is 50 units high through dip2px and has no weight, so the list below it gets the
        // rest of the height.
        int height = DensityUtil.dip2px(this, 50);
        titleBar.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, height));
        titleBar.setBackgroundDrawable(getNavBackground(style));
        // The buttons go in before the title; the RelativeLayout places all three by the params
        // the factories set.
        addBackButton(titleBar);
        addEditButton(titleBar);
        addTitle(titleBar);
        return titleBar;
    }

    /**
     * Gets the nav background.
     *
     * @param style
     *            the style
     * @return the nav background
     */
    private Drawable getNavBackground(OfferWallStyle style)
    {
        Drawable drawable = ResourceHelper.loadDrawable(this,
                navBackgroundNames.get(style));
        return drawable;
    }

    /**
     * Adds the back button.
     *
     * @param titleBar
     *            the title bar
     */
    private void addBackButton(RelativeLayout titleBar)
    {
        OfferWallButtonFactory buttonFactory = new OfferWallButtonFactory(this,
                style);
        Button backButton = buttonFactory
                .createButton(OfferWallButtonFactory.ButtonAction.BACK);
        backButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v)
            {
                // Only finishes the activity; onDestroy then clears the receiver key.
                DownloadManagerActivity.this.finish();
            }
        });
        titleBar.addView(backButton);
    }

    /**
     * Adds the title.
     *
     * @param titleBar
     *            the title bar
     */
    private void addTitle(RelativeLayout titleBar)
    {
        // This factory has no style, unlike the button factories, and the title text is fixed.
        OfferWallTextViewFactory factory = new OfferWallTextViewFactory(this);
        TextView titleView = factory.createView(TextViewType.TITLE);
        titleView.setText("下载管理");
        titleBar.addView(titleView);
    }

    /**
     * Adds the edit button.
     *
     * @param titleBar
     *            the title bar
     */
    private void addEditButton(RelativeLayout titleBar)
    {
        // The factory is built without a style, so the button's background is replaced at once
        // with the style's edit images from the maps.
        final OfferWallButtonFactory factory = new OfferWallButtonFactory(this);
        final Button editButton = factory
                .createButton(OfferWallButtonFactory.ButtonAction.DOWNLOAD_EDIT);
        // The pressed image name comes first and the normal one second, the same order as the two
        // setButtonBackground calls below.
        Drawable drawable = ResourceHelper.createStateListDrawable(this,
                editClickNames.get(style), editNames.get(style));
        editButton.setBackgroundDrawable(drawable);
        editButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v)
            {
                // The mode is flipped first and then read back, so entering edit mode shows the
                // finish images and leaving it restores the edit images.
                adapter.setEditMode(!adapter.isEditMode());
                if (adapter.isEditMode())
                {
                    ResourceHelper.setButtonBackground(
                            DownloadManagerActivity.this, editButton,
                            finishClickNames.get(style), finishNames.get(style));
                } else
                {
                    ResourceHelper.setButtonBackground(
                            DownloadManagerActivity.this, editButton,
                            editClickNames.get(style), editNames.get(style));
                }

                // Redraws the rows so they match the new mode.
                adapter.notifyDataSetChanged();
            }
        });
        titleBar.addView(editButton);
    }

    /**
     * Creates the list view and fills it with the download lists.
     */
    private void createListView()
    {
        expandableList = new ExpandableListView(this);
        // Passing null removes the default expand and collapse arrow from group headers.
        expandableList.setGroupIndicator(null);
        adapter = new DownloadExpandAdapter(this, DownloadListBean
                .getInstance().getApplicationList(), DownloadListBean
                .getInstance().getGameList(), style);
        expandableList.setAdapter(adapter);
        // Every group starts expanded, so both lists show without a tap.
        for (int i = 0; i < adapter.getGroupCount(); i++)
        {
            expandableList.expandGroup(i);
        }
    }

    /**
     * Sets the orientation.
     *
     * @param index
     *            the new orientation
     */
    private void setOrientation(int index)
    {
        // 0 or a missing extra gives landscape, 1 gives portrait, and any other value lets the
        // sensor decide.
        if (0 == index)
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (1 == index)
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }
}
