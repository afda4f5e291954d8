/*
 * Checks under Robolectric that Switcher calls its listener only on clicks, passing the new state
 * each time.
 */
package com.cysaza.qditorvixww.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<String>();

	@Test
	public void switcherFiresOnTapOnly() {
		Switcher switcher = new Switcher(ctx, null);
		switcher.setOnSwitchListener(new Switcher.OnSwitchListener() {
			@Override
			public boolean onSwitchChanged(Switcher source, boolean onOff) {
				events.add("switch " + onOff);
				return true;
			}
		});
		// Setting the state in code changes it without firing the listener.
		switcher.setSwitch(true);
		assertTrue(events.isEmpty());
		assertTrue(switcher.performClick());
		// The click flips true to false and reports the new value.
		assertEquals("[switch false]", events.toString());
		switcher.performClick();
		assertEquals("[switch false, switch true]", events.toString());
	}
}
