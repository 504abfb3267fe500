package com.cyvonia.dongman7;

import static com.cyvonia.dongman7.Launch.awaitCheck;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cyvonia.help_set.SharedPreferenceHelper;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Main's update check, answered by this test's own server on check_url's port. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

	private HttpServer server;
	private volatile int status = 200;
	private volatile String answer;
	private volatile String query;
	private final AtomicInteger requests = new AtomicInteger();
	private Application app;
	private SharedPreferenceHelper prefs;

	@Before
	public void startServer() throws IOException {
		app = RuntimeEnvironment.getApplication();
		prefs = new SharedPreferenceHelper(app);
		server = HttpServer.create(new InetSocketAddress("localhost", 8090), 0);
		server.createContext("/check", exchange -> {
			requests.incrementAndGet();
			query = exchange.getRequestURI().getQuery();
			byte[] body = answer.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static Main start() {
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	private static String today() {
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	private void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getAllNetworkInfo()[0];
		shadowOf(info).setConnectionStatus(online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	@Test
	public void newVersionShowsUpdateDialogWhoseDownloadOpensUrl() throws Exception {
		answer = "{\"new_version\": 2, \"telling\": \"有<b>新版</b>\", \"url\": \"http://localhost/dongman7.apk\"}";
		Main main = start();
		awaitCheck();
		assertEquals("package=com.cyvonia.dongman7&version=1", query);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("软件有更新", shadowOf(dialog).getTitle());
		assertEquals("有新版", ((TextView) dialog.findViewById(R.id.AD_text)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://localhost/dongman7.apk", shadowOf(main).getNextStartedActivity().getDataString());
		assertTrue(prefs.getIsguoqi());
	}

	@Test
	public void errorAnswerDoesNothing() throws Exception {
		answer = "{\"error\": \"bad\", \"new_version\": 2, \"telling\": \"t\", \"url\": \"u\"}";
		Main main = start();
		awaitCheck();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(prefs.getIsguoqi());
	}

	@Test
	public void daobanAnswerFinishesMainAndDaobanShowsTellingAsHtml() throws Exception {
		answer = "{\"daoban\": 1, \"telling\": \"请用<b>正版</b>\", \"new_version\": 2}";
		Main main = start();
		awaitCheck();
		assertTrue(main.isFinishing());
		Intent started = shadowOf(main).getNextStartedActivity();
		Daoban daoban = Robolectric.buildActivity(Daoban.class, started).setup().get();
		assertEquals("请用正版", ((TextView) daoban.findViewById(R.id.telling)).getText().toString());
	}

	@Test
	public void refreshWhileFlagIsSetChecksAtOnceAndNoNewVersionClearsFlag() throws Exception {
		answer = "{\"new_version\": 1}";
		prefs.setIsguoqi();
		prefs.setCKtime(today());
		setOnline(false);
		Main main = start();
		View refresh = main.findViewById(R.id.butn_refresh);
		assertEquals(View.VISIBLE, refresh.getVisibility());
		refresh.performClick();
		assertEquals("尚未连接网络", ShadowToast.getTextOfLatestToast());

		setOnline(true);
		refresh.performClick();
		AlertDialog spinner = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(spinner.isShowing());
		awaitCheck();
		assertFalse(spinner.isShowing());
		assertEquals("软件无需更新", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs.getIsguoqi());
		assertEquals(1, requests.get());
	}

	@Test
	public void noRequestWhenTodayIsCheckedOrOffline() throws Exception {
		answer = "{\"new_version\": 2, \"telling\": \"t\", \"url\": \"u\"}";
		prefs.setCKtime(today());
		start();
		prefs.setCKtime("");
		setOnline(false);
		start();
		awaitCheck();
		assertEquals(0, requests.get());
	}

	@Test
	public void dayIsRecordedOnlyAfterAnAnswer() throws Exception {
		status = 500;
		answer = "{\"new_version\": 1}";
		start();
		awaitCheck();
		status = 200;
		answer = "not json";
		start();
		awaitCheck();
		assertEquals("", prefs.getCKtime());
		assertNull(ShadowToast.getTextOfLatestToast());

		answer = "{\"new_version\": 1}";
		start();
		awaitCheck();
		assertEquals(today(), prefs.getCKtime());
		assertEquals("软件无需更新", ShadowToast.getTextOfLatestToast());
	}
}
