/*
 * Builds one TextView page per guide string and one dot per page, with the first dot highlighted.
 * The pages and dots are then handed to a page change listener along with this activity. The pager
 * adapter creates each page on demand and removes it when it leaves the pager's range.
 */
package com.cysaza.qditorvix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.listener.GuidePageChangeListener;

/**
 * The swipe guide: one page per text of guide_pages, a dot per page. An over-swipe on the last
 * page opens the home screen, or only closes the guide when it was opened for help.
 */
public class GuideActivity extends Activity {
	public ViewPager viewPager;
	public boolean launcheForHelp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		launcheForHelp = getIntent().getBooleanExtra("isHelp", false);
		final String[] pages = getResources().getStringArray(R.array.guide_pages);
		LinearLayout dotGroup = (LinearLayout) findViewById(R.id.guide_dots);
		// The dots array has exactly one entry per page, so the listener can address them by page
		// position.
		ImageView[] dots = new ImageView[pages.length];
		for (int i = 0; i < pages.length; i++) {
			dots[i] = new ImageView(this);
			dots[i].setBackgroundResource(i == 0 ? R.drawable.ic_page_indicator_focused
					: R.drawable.ic_page_indicator);
			dotGroup.addView(dots[i]);
		}
		viewPager = (ViewPager) findViewById(R.id.guide_pager);
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's key object is the page view itself, as returned by instantiateItem.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				TextView page = (TextView) getLayoutInflater().inflate(R.layout.guide_page, container, false);
				page.setText(pages[position]);
				// The page must be added to the container and returned, so that destroyItem can
				// remove the same view later.
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// Attached after the adapter and the dots exist, and it receives the same dots array.
		viewPager.setOnPageChangeListener(new GuidePageChangeListener(this, dots));
	}
}
