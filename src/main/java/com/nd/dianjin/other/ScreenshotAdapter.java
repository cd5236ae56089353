/*
 * Supplies a Gallery with one ImageView per screenshot URL, each sized 260 by 320 dp and filled by
 * the shared ImageLoader.
 */
package com.nd.dianjin.other;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * @Description 应用截图畫廊视图绘制适配器
 */
public class ScreenshotAdapter extends BaseAdapter {

    /**
     * imageUrls 截屏的URL
     */
    private String[] imageUrls;
    /**
     * 上下文
     */
    private Context context;
    /**
     * 异步畫廊加载
     */
    private ImageLoader imageLoader;

    public ScreenshotAdapter(Context c, String[] imageUrls) {
        imageLoader = ImageLoader.getInstance(c,
                "dianjin_screen_default.png");
        context = c;
        this.imageUrls = imageUrls;
    }

    /**
     * 获取数量
     */
    @Override
    public int getCount() {
        if (imageUrls == null) {
            // A null array still yields one item, whose URL from getItem is an empty string.
            return 1;
        } else {
            return imageUrls.length;
        }
    }

    /**
     * 获取相应的元素
     */
    public Object getItem(int position) {
        if (imageUrls == null) {
            return "";
        } else {
            return imageUrls[position];
        }
    }

    /**
     * 获取元素ID
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * 重写视图创建imageView
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // 定义ImageView
        ImageView imageView = new ImageView(context);
        // 设置宽高
        int imageWidth = DensityUtil.dip2px(context, 260);
        int imageHeight = DensityUtil.dip2px(context, 320);
        // A new view is built on every call; convertView is never reused.
        imageView.setLayoutParams(new Gallery.LayoutParams(imageWidth,
                imageHeight));
        // 从异步数据中加载相应的URL图片
        String screenUrl = (String) getItem(position);
        imageLoader.display(screenUrl, imageView);
        return imageView;
    }

}
