/*
 * Lists the sub-categories for one effect type and opens EffectListActivity for the one the user
 * picks. onCreate maps the type extra to a catalog URL and, when a network is connected, starts
 * AsynceffectListTypeTask to fill the list. The task's result reaches getListType, which only then
 * attaches the item click handler.
 */
package com.cysaza.qditorvix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.cysaza.qditorvix.R;
import com.cysaza.qditorvix.asynctask.AsynceffectListTypeTask;
import com.cysaza.qditorvix.bean.EffectListType;
import com.cysaza.qditorvix.listener.effectListTypeListener;
import com.cysaza.qditorvix.util.NetworkUtil;

import java.util.List;

public class EfferListTypeActivity extends Activity implements View.OnClickListener,effectListTypeListener {
	private ListView lv_effecttype;
	private int type;
	private String title;
	private String url = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_moretypeeffect);

		lv_effecttype = (ListView) findViewById(R.id.lv_effecttype);
		Intent getListType = getIntent();
		type = getListType.getIntExtra("type", 0);
		title = getListType.getStringExtra("title");
		// Types 1 to 4 each map to a fixed catalog query; any other value leaves url null, and the
		// task is given no address.
		switch (type) {
		case 1:
			url = "http://www.catalog-host.example/banbancate.php?act=info&fodder=19&auth=YOUR_AUTH_KEY";
			break;
		case 2:
			url = "http://www.catalog-host.example/banbancate.php?act=info&fodder=18&auth=YOUR_AUTH_KEY";
			break;
		case 3:
			url = "http://www.catalog-host.example/banbancate.php?act=info&fodder=27&auth=YOUR_AUTH_KEY";
			break;
		case 4:
			url = "http://www.catalog-host.example/banbancate.php?act=info&fodder=94&auth=YOUR_AUTH_KEY";
			break;
		}
		// Without a connection only a toast is shown and the list stays empty, though the back
		// button still works.
		if (NetworkUtil.isNetworkConnected(this)) {
			AsynceffectListTypeTask asynceffecttask = new AsynceffectListTypeTask(
					this, lv_effecttype, url);
			asynceffecttask.execute();
		} else {
			Toast.makeText(EfferListTypeActivity.this, "当前没有网络连接！",
					Toast.LENGTH_LONG).show();
		}
		addListen();
	}

	private void addListen() {
		findViewById(R.id.backtype).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backtype:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	public void getListType(List<EffectListType> list) {
		// Because the click handler is attached here, taps do nothing until the category list has
		// arrived.
		lv_effecttype.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				EffectListType listtype = (EffectListType) parent
						.getItemAtPosition(position);
				String url = listtype.getUrl();
				String name = listtype.getName();
				Intent intent = new Intent(EfferListTypeActivity.this,
						EffectListActivity.class);
				// Splits the query on & and rebuilds it without the listed pairs. For example,
				// a.php?act=x&page=1&language=2&id=5 becomes a.php?act=x&id=5&, with the trailing
				// & kept.
				String str[] = url.split("&");
				String newUrl = "";
				// drop the paging, language and "ren" parameters from the category URL
				for (int i = 0; i < str.length; i++) {
					String s = str[i];
					if (s.equals("ren=1") || s.equals("page=1")
							|| s.equals("language=1") || s.equals("language=2")
							|| s.equals("language=3") || s.equals("language=4")
							|| s.equals("language=5")) {

					} else {
						newUrl += s + "&";
					}

				}
				// These extras are the ones EffectListActivity.onCreate reads: flag, effectTitle,
				// url and type.
				intent.putExtra("flag", 1);
				intent.putExtra("effectTitle", name);
				intent.putExtra("url", newUrl);
				intent.putExtra("type", type);
				System.out.println("--url->>" + newUrl);
				// With CLEAR_TOP, if an EffectListActivity is already in the task, the activities
				// above it, including this one, are cleared instead of a new one being stacked on
				// top.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				EfferListTypeActivity.this.startActivity(intent);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		});
	}

}
