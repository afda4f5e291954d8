/*
 * Calls getView directly on two grid adapters. The import grid must mark the paths listed as
 * selected, and the effect-store grid must show a pack already recorded through DBService as
 * downloaded. The activities are only created, never set up, and serve as the contexts passed to
 * the adapters.
 */
package com.cysaza.qditorvix.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.activity.EffectListActivity;
import com.cysaza.qditorvix.activity.ImportFileActivity;
import com.cysaza.qditorvix.bean.ResInfo;
import com.cysaza.qditorvix.sqlite.DBService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdapterRulesTest {

	@Test
	public void fileGridShowsSelectedState() {
		ImportFileActivity act = Robolectric.buildActivity(ImportFileActivity.class).get();
		ArrayList<String> paths = new ArrayList<String>(Arrays.asList("/sdcard/a.png", "/sdcard/b.png"));
		ArrayList<String> selected = new ArrayList<String>(Arrays.asList("/sdcard/b.png"));
		// Selection depends on whether a path is in selected: a.png is absent and b.png is
		// present.
		FileListAdapter adapter = new FileListAdapter(act, paths, 2, selected);
		FrameLayout parent = new FrameLayout(act);

		View row = adapter.getView(0, null, parent);
		assertEquals(View.GONE, row.findViewById(R.id.iv_select).getVisibility());
		assertEquals(Color.argb(255, 136, 136, 136),
				((ColorDrawable) row.findViewById(R.id.iv_content).getBackground()).getColor());

		// The row built for position 0 is passed back as convertView, so the recycled view must
		// switch to the selected look instead of keeping the unselected one.
		row = adapter.getView(1, row, parent);
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_select).getVisibility());
		assertEquals(Color.WHITE,
				((ColorDrawable) row.findViewById(R.id.iv_content).getBackground()).getColor());
	}

	@Test
	public void storeGridShowsRecordedPackAsDownloaded() {
		EffectListActivity act = Robolectric.buildActivity(EffectListActivity.class).get();
		ResInfo sticker = new ResInfo();
		sticker.id = 42;
		sticker.type = 3;
		sticker.name = "stars";
		sticker.fileSize = "12K";
		sticker.resThumb = "http://www.res-host.example/thumb/42.png";
		// The pack is recorded and the service closed before the adapter is built, so the
		// adapter's lookup finds it.
		DBService service = new DBService(act);
		service.insertPictureId(sticker);
		service.close();

		List<ResInfo> list = new ArrayList<ResInfo>(Arrays.asList(sticker));
		View cell = new EffectListGridViewAdapter(act, list).getView(0, null, new FrameLayout(act));
		Button btn = (Button) cell.findViewById(R.id.btn_res_download);
		// A recorded pack gets a disabled button labelled has_download instead of a download
		// action.
		assertFalse(btn.isEnabled());
		assertEquals(act.getString(R.string.has_download), btn.getText().toString());
	}
}
