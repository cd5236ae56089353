/*
 * A Gallery that moves one item per fling by sending a single left or right d-pad key instead of
 * scrolling freely. It also gives up moves that change only the vertical position.
 */
package com.nd.dianjin.customcontrol;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

public class PageGallery extends Gallery{

	private float downX = 0;
	private float downY = 0;
	
	public PageGallery(Context context) {
		super(context);
	}
	
	public boolean onFling(MotionEvent e1, MotionEvent e2,
            float velocityX, float velocityY) {
		int keyCode;
		// A finger moving right sends DPAD_LEFT, stepping to the previous item. Equal X positions
		// fall to DPAD_RIGHT.
		if(isSwipeRight(e1, e2)){
			keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
		}else{
			keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
		}
        onKeyDown(keyCode, null);
        return true;
	}
	
	private boolean isSwipeRight(MotionEvent e1, MotionEvent e2){
		if(e2.getX()>e1.getX()){
			return true;
		}else {
			return false;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if(action == MotionEvent.ACTION_DOWN){
			downX = event.getX();
			downY = event.getY();
		}
		if(action == MotionEvent.ACTION_MOVE){
			float nowX = event.getX();
			float nowY = event.getY();
			// A move with no horizontal change but some vertical change returns false without
			// reaching Gallery's handling.
			if(nowX==downX&&(nowY<downY||nowY>downY)){
				return false;
			}
		}
        return super.onTouchEvent(event);
    }
	
}
