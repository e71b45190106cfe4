/*
 * Checks the first start without a stored login. The launcher finishes immediately and starts the
 * login screen, whose fields exist and whose login button starts disabled.
 */
package com.bellenor.tt.amsbus.client.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.bellenor.tt.amsbus.client.android.AppTestBase;
import com.bellenor.tt.amsbus.client.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestBase {
	@Test
	public void launcherWithoutLoginShowsLoginScreen() {
		// create() is enough here, because finishing is already visible right after onCreate.
		ActivityController<BusListActivity> list = Robolectric.buildActivity(BusListActivity.class).create();
		assertTrue(list.get().isFinishing());

		Intent next = shadowOf(list.get()).getNextStartedActivity();
		// The started intent names LoginActivity by its explicit component.
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		EditText driverId = login.findViewById(R.id.edt_driver_id);
		EditText password = login.findViewById(R.id.edt_password);
		Button btnLogin = login.findViewById(R.id.btn_login);
		assertNotNull(driverId);
		assertNotNull(password);
		// The button is still disabled while both fields are empty.
		assertFalse(btnLogin.isEnabled());
	}
}
