/*
 * Launches two activities with an empty Intent and checks the texts AppHost collects from their
 * view trees. The publish screen is then driven by clicks and judged by the newest AlertDialog and
 * the activity's finishing flag.
 */
package com.quaralix.linkshop.activities;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaralix.linkshop.host.AppHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The screens nothing in the app starts: they open and do what their few lines say. */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {

	@Test
	public void publishThreadShowsAlertOnPublishAndBackCloses() {
		PublishThreadActivity publish = AppHost.launch(PublishThreadActivity.class, new Intent());
		View root = publish.getWindow().getDecorView();
		assertEquals(Arrays.asList("返回", "发表帖子", "发送"), AppHost.texts(root));
		// Sending must open a dialog and leave the screen open, so isFinishing is checked false
		// here and true only after the back click.
		AppHost.find(root, "发送").performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertTrue(AppHost.texts(alert.getWindow().getDecorView()).contains("发表帖子"));
		assertFalse(publish.isFinishing());
		AppHost.find(root, "返回").performClick();
		assertTrue(publish.isFinishing());
	}

	@Test
	public void weiboBakShowsItsLayout() {
		// The whole text list is compared, so any further labelled view in this layout fails the
		// test.
		SinaWeiboPublishActivityBAK bak = AppHost.launch(SinaWeiboPublishActivityBAK.class, new Intent());
		assertEquals(Arrays.asList("发送"), AppHost.texts(bak.getWindow().getDecorView()));
	}
}
