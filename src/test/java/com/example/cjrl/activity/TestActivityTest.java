/*
 * Builds TestActivity through its full setup lifecycle and checks that the next activity it
 * started is YuJingActivity, comparing class names.
 */
package com.example.cjrl.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
	@Test
	public void opensYuJing() {
		TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
		assertEquals(YuJingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
