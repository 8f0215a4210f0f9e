package com.dalnodex.callcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class RegActivityTest extends ProgramTest {

	@Test
	public void withoutAccountLuncherHandsOverToSignUpForm() {
		Luncher luncher = Robolectric.buildActivity(Luncher.class).create().get();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(RegActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(luncher.isFinishing());

		RegActivity reg = Robolectric.buildActivity(RegActivity.class, next).setup().get();
		ShadowLooper.idleMainLooper();
		for (int id : new int[] { R.id.phone_or_email_text, R.id.country_code_text,
				R.id.profile_add, R.id.button_ok, R.id.register_done }) {
			assertEquals(View.VISIBLE, reg.findViewById(id).getVisibility());
		}
		TextView country = (TextView) reg.findViewById(R.id.country_code_text);
		assertNotNull(country.getText());
		assertTrue(country.getText().toString().matches("\\(\\+\\d+\\).+"));
	}
}
