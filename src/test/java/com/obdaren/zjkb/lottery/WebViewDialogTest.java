package com.obdaren.zjkb.lottery;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.lxd.xcmzcldz.tengxun.R;

import java.util.Map;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.JniTestHelper;
import org.cocos2dx.cpp.PrizeServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

/** Each test starts the app as the launcher does (AppActivity), with the prize server stand-in up. */
@RunWith(RobolectricTestRunner.class)
public class WebViewDialogTest
{
	/**
	 * assertGranted expects this value back as imsi in the form the server received.
	 */
	private static final String IMSI = "460001234567890";
	private PrizeServer server;
	private WebView web;

	@Before
	public void setUp() throws Exception
	{
		server = new PrizeServer();
		// HTTP requests for the prize host go through this proxy and so land on the local server,
		// on the port it picked.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.port());
		Application app = RuntimeEnvironment.getApplication();
		// The dialog reads the subscriber ID, which needs this permission.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setSubscriberId(IMSI);
		// The totals are static and add up across calls, so without clearing, grants from earlier
		// tests would leak into these assertions.
		JniTestHelper.granted.clear();
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	private WebViewDialog start()
	{
		// Launching through the activity does what the launcher does; the dialog under test is the
		// last one shown.
		Robolectric.buildActivity(AppActivity.class).setup();
		WebViewDialog dialog = (WebViewDialog) ShadowDialog.getLatestDialog();
		web = dialog.mWebView;
		return dialog;
	}

	private WebViewClient client()
	{
		// The client that the dialog installed, so tests can fire page events by hand.
		return shadowOf(web).getWebViewClient();
	}

	private static <T extends View> T find(View view, Class<T> type)
	{
		// Depth-first search that checks the view itself before its children and returns the first
		// match, or null.
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Plays the renderer: hands the page's link to the dialog, confirms, waits for the answer's toast. */
	private String exchange(String link, String code) throws InterruptedException
	{
		// Clears old toasts so the wait below ends only on this exchange's toast.
		ShadowToast.reset();
		client().shouldOverrideUrlLoading(web, link);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// Only the redeem-code kind passes a code; its confirm view is taken to be the input
		// field.
		if (code != null)
			((EditText) shadowOf(confirm).getView()).setText(code);
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The answer arrives asynchronously, so this polls up to 500 times, sleeping 10 ms and
		// running pending main-looper work each round, about 5 seconds in all.
		for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++)
		{
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	private static String summary()
	{
		// The summary is the latest AlertDialog, the one opened after the answer.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void assertGranted(Map<Integer, Integer> expected, String endpointField, String value)
	{
		// Totals cover the whole test, not only the last exchange.
		assertEquals(expected, JniTestHelper.granted);
		// The newest form is the last exchange's request; endpointField is aid for egg and wheel,
		// awardCode for codes.
		Map<String, String> form = server.received.get(server.received.size() - 1);
		assertEquals(IMSI, form.get("imsi"));
		assertEquals("1", form.get("ProID"));
		assertEquals("1001", form.get("ChannelID"));
		assertEquals(value, form.get(endpointField));
	}

	@Test
	public void startOpensThePrizePageWithSpinnerAndExitBar()
	{
		WebViewDialog dialog = start();
		assertTrue(dialog.isShowing());
		assertEquals(AppActivity.PAGE_URL, shadowOf(web).getLastLoadedUrl());
		View root = dialog.getWindow().getDecorView();
		ProgressBar spinner = find(root, ProgressBar.class);
		// The spinner shows while a page loads and hides when loading ends.
		client().onPageStarted(web, AppActivity.PAGE_URL, null);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		client().onPageFinished(web, AppActivity.PAGE_URL);
		assertEquals(View.GONE, spinner.getVisibility());

		ImageButton exit = find(root, ImageButton.class);
		long now = SystemClock.uptimeMillis();
		// Pressing the exit button switches to the pressed image, and releasing restores the
		// normal one.
		exit.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(R.drawable.lcwx_exit_on, shadowOf(exit.getDrawable()).getCreatedFromResId());
		exit.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals(R.drawable.lcwx_exit, shadowOf(exit.getDrawable()).getCreatedFromResId());
		// Pending main-looper work runs before the check that the dialog has closed.
		shadowOf(getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void noNetworkAndLoadErrorShowTheirMessages()
	{
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network, the offline message shows and the exit button is still offered.
		shadowOf(cm).setActiveNetworkInfo(null);
		View offline = start().getWindow().getDecorView();
		assertTrue(ShadowView.innerText(offline).contains("连接失败,请检查网络或返回重试"));
		assertNotNull(find(offline, ImageButton.class));

		// Restoring the saved network info lets the second dialog load; -2 is WebViewClient's
		// host-lookup error code.
		shadowOf(cm).setActiveNetworkInfo(online);
		WebViewDialog dialog = start();
		client().onReceivedError(web, -2, "host lookup", AppActivity.PAGE_URL);
		assertTrue(ShadowView.innerText(dialog.getWindow().getDecorView()).contains("***连接失败,请检查网络或返回重试***"));
	}

	@Test
	public void linksOpenInsideBackGoesBackThenClosesOtherKeysClose()
	{
		WebViewDialog dialog = start();
		String rules = "http://api.lottery-service.example:9448/bwzAct/rules.html";
		// History is seeded by hand so the back key has a page to return to.
		shadowOf(web).pushEntryToHistory(AppActivity.PAGE_URL);
		// True means the dialog loads ordinary links itself in the same WebView.
		assertTrue(client().shouldOverrideUrlLoading(web, rules));
		assertEquals(rules, shadowOf(web).getLastLoadedUrl());
		shadowOf(web).pushEntryToHistory(rules);

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first back goes back one page and keeps the dialog open; with nothing earlier left,
		// the second back closes it.
		dialog.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertTrue(dialog.isShowing());
		dialog.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(dialog.isShowing());

		WebViewDialog again = start();
		// Any key other than back closes the dialog outright.
		again.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertFalse(again.isShowing());
	}

	@Test
	public void eggPrizeGrantsItsItems() throws Exception
	{
		// The eggs endpoint gives this subscriber level 3, once.
		server.setPrize("eggs", IMSI, "3");
		WebViewDialog dialog = start();
		assertEquals("兑换成功", exchange("exchange://1", null));
		assertEquals("您成功兑换了砖石×300,加血×2,护盾×5,磁铁×2,大招×1", summary());
		// Level 3 maps to 300 diamonds, 2 heal, 5 shield, 2 magnet and 1 ultimate (items 0 to 4),
		// posted with aid 1.
		assertGranted(Map.of(0, 300, 1, 2, 2, 5, 3, 2, 4, 1), "aid", "1");
		assertFalse(dialog.isShowing());
	}

	@Test
	public void redeemCodeGrantsItsTypeAndShowsTheNote() throws Exception
	{
		// Type 1, number 1: the note replaces the generated summary, and the grant is 300 diamonds
		// plus 5 of each other item.
		server.addCode("GIFT2024", 1, 1, "感谢参与");
		start();
		assertEquals("兑换成功", exchange("exchange://2", "GIFT2024"));
		assertEquals("感谢参与", summary());
		assertGranted(Map.of(0, 300, 1, 5, 2, 5, 3, 5, 4, 5), "awardCode", "GIFT2024");
	}

	@Test
	public void wheelPrizeGrantsWhatItAnnounces() throws Exception
	{
		// Wheel level 9 is expected to grant 3 of item 4.
		server.setPrize("award", IMSI, "9");
		start();
		assertEquals("兑换成功", exchange("exchange://4", null));
		assertEquals("您成功兑换了必杀×3", summary());
		assertGranted(Map.of(4, 3), "aid", "4");
	}

	@Test
	public void redeemCodeRefusals() throws Exception
	{
		// The server answers status 1 once for this code, then 0 once it is used, and -1 for
		// unknown codes.
		server.addCode("ONCE", 7, 1, "");
		start();
		// An empty code is refused before any request is sent.
		assertEquals("兑奖码不能为空", exchange("exchange://2", ""));
		assertTrue(server.received.isEmpty());
		// The first use succeeds; type 7 grants only 300 diamonds, as the last assertion shows.
		exchange("exchange://2", "ONCE");
		assertEquals("该兑换码已使用", exchange("exchange://2", "ONCE"));
		assertEquals("抱歉，无效兑换码", exchange("exchange://2", "NOSUCH"));
		// With the server down, the request fails and the generic retry message is shown.
		server.stop();
		assertEquals("兑换失败,请稍后重试", exchange("exchange://2", "ONCE"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Only the one successful use granted anything.
		assertEquals(Map.of(0, 300), JniTestHelper.granted);
	}

	@Test
	public void eggAndWheelWithoutPrizeOrServer() throws Exception
	{
		start();
		// Without a prize set, the level endpoints answer 0, which is shown as nothing to
		// exchange, and nothing is granted.
		assertEquals("兑换失败,暂无奖品可以兑换", exchange("exchange://1", null));
		assertEquals("兑换失败,暂无奖品可以兑换", exchange("exchange://4", null));
		server.stop();
		assertEquals("兑换失败,请稍后重试", exchange("exchange://1", null));
		assertEquals("兑换失败,请稍后重试", exchange("exchange://4", null));
		assertTrue(JniTestHelper.granted.isEmpty());
	}
}
