/*
 * Moves a guide ViewPager's page indicators and closes the guide when the user swipes past the
 * last page. onPageSelected highlights the selected indicator image and resets the others.
 * onPageScrollStateChanged uses the misScrolled flag to tell a failed drag on the last page from a
 * normal arrival there.
 */
package com.cysaza.qditorvix.listener;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.activity.GuideActivity;
import com.cysaza.qditorvix.activity.MainActivity;

public class GuidePageChangeListener implements  ViewPager.OnPageChangeListener{
	private ImageView[] imageViews;
	private GuideActivity guideActivity;
	/**
	 * Set false at the start of a drag and true on settle. It stays false at idle only when a drag
	 * ended without any page change.
	 */
	private boolean misScrolled;
	
	public GuidePageChangeListener(GuideActivity activity, ImageView[] Views){
		imageViews = Views;
		guideActivity = activity;
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {

		switch(arg0){
		case ViewPager.SCROLL_STATE_IDLE:
			// Only a drag on the last page that never settled reaches here, which means the user
			// tried to swipe beyond the end.
			if(guideActivity.viewPager.getCurrentItem()== guideActivity.viewPager.getAdapter().getCount() -1 && !misScrolled){
				
				// When opened for help the guide only finishes; otherwise MainActivity is opened
				// first.
				if(guideActivity.launcheForHelp){					
					
				}	
				else{
					Intent intent =  new Intent(guideActivity, MainActivity.class);
					guideActivity.startActivity(intent);
				}
				guideActivity.finish();									
			}
			misScrolled = true;
			break;
		case ViewPager.SCROLL_STATE_DRAGGING:
			misScrolled = false;
			break;
		case ViewPager.SCROLL_STATE_SETTLING:
			misScrolled = true;
			break;
		}
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		// Indices run over imageViews, so the pager must have exactly as many pages as indicators.
		for (int i = 0; i < imageViews.length; i++) {
			imageViews[position]
					.setBackgroundResource(R.drawable.ic_page_indicator_focused);

			if (position != i) {
				imageViews[i]
						.setBackgroundResource(R.drawable.ic_page_indicator);
			}
		}
	}

}
