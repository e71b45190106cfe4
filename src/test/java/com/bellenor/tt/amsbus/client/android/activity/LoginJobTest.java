package com.bellenor.tt.amsbus.client.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bellenor.tt.amsbus.client.android.AppTestBase;
import com.bellenor.tt.amsbus.client.android.common.GlobalContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginJobTest extends AppTestBase {
	@Test
	public void rightPasswordStoresLoginAndOpensBusList() throws Exception {
		BusListActivity list = loginAndOpenBusList("1234", "test");
		assertNotNull(list);
		assertEquals(1234, GlobalContext.get().getCommonDb().getLoginInfo().getIUser());
		assertTrue(GlobalContext.get().getCommonDb().getSessionId().length() > 0);
	}
}
