/*
 * Robolectric tests of the app's network calls against a local WebServer started for each test.
 * The server is given an outbox folder and a version string, and mail and requested paths are
 * checked through it. The tests cover mailing the stored password from the lock screen, loading
 * the wallpaper writer name and image on the settings screen, and the version check request. Each
 * check waits with waitUntil for the asynchronous response instead of asserting at once.
 */
package com.dormeno.callrecorderpro;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.dormeno.callrecorderpro.config.Setting;
import com.dormeno.callrecorderpro.protocol.ResponseListener;
import com.dormeno.callrecorderpro.protocol.ResponseMessage;
import com.dormeno.callrecorderpro.protocol.ServerUrl;
import com.dormeno.callrecorderpro.protocol.VersionCheckRequest;
import com.dormeno.callrecorderpro.volley.VolleyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.WebServer;

import static com.dormeno.callrecorderpro.CloudUploadTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WebServicesTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private File outbox;
	private WebServer server;

	@Before
	public void startServer() throws Exception {
		// Each test gets a fresh outbox, so the first mail is expected as mail-1.txt.
		outbox = temp.newFolder("outbox");
		server = new WebServer(outbox, "2.7.1");
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private String[] sendMail(PasswordLockActivity activity) throws InterruptedException {
		final View button = activity.findViewById(R.id.send_mail_btn);
		// The button hides while sending and shows again when the request ends. Waiting for that
		// ensures the outbox is final before it is listed.
		button.performClick();
		assertEquals(View.INVISIBLE, button.getVisibility());
		waitUntil(() -> button.getVisibility() == View.VISIBLE);
		return outbox.list();
	}

	@Test
	public void lockScreenMailsThePasswordToTheStoredAddress() throws Exception {
		Setting setting = new Setting(app);
		ScreensTest.storePassword("1234");
		PasswordLockActivity activity = Robolectric.buildActivity(PasswordLockActivity.class).setup().get();

		// With no stored address, nothing is sent and the mail path is never requested.
		assertEquals(0, sendMail(activity).length);
		assertEquals(app.getString(R.string.not_email), ShadowToast.getTextOfLatestToast());
		assertFalse(server.requestedPaths().contains("/m/mail/send.ncn"));

		setting.setEmailAddress("owner@mail.example");
		assertEquals(1, sendMail(activity).length);
		// ISO_8859_1 maps each byte to one character, so the raw mail text can be searched as
		// written.
		String mail = new String(Files.readAllBytes(new File(outbox, "mail-1.txt").toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(mail, mail.contains("to: owner@mail.example\n"));
		// The password must appear in the body, which starts at the first blank line after the
		// headers.
		assertTrue(mail, mail.substring(mail.indexOf("\n\n")).contains("1234"));
		// The single toast is the earlier missing-address toast, so a successful send shows none.
		assertEquals(1, ShadowToast.shownToastCount());

		// With the server stopped, no new mail arrives and the failure toast is shown.
		server.stop();
		assertEquals(1, sendMail(activity).length);
		assertEquals(app.getString(R.string.send_password_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsShowTheNewestWallpaperAndLoadItsImage() throws Exception {
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		final TextView writer = (TextView) activity.findViewById(R.id.writer_name);

		// The writer label shows the name the server returns, and the matching small picture is
		// then requested.
		waitUntil(() -> "by Hana".equals(writer.getText().toString()));
		waitUntil(() -> server.requestedPaths().contains("/pic/small/field.png"));
	}

	@Test
	public void versionCheckHandsOnTheServerVersion() throws Exception {
		// A one-element array lets the callback store the response while the variable stays final.
		final ResponseMessage[] answer = new ResponseMessage[1];
		new VersionCheckRequest(app).request(VolleyManager.getInstance().getRequestQueue(), new ResponseListener() {
			@Override
			public void listener(ResponseMessage response) {
				answer[0] = response;
			}
		}, ServerUrl.HOST + ServerUrl.MAIL_VERSION_CHECK_SUBURL);

		waitUntil(() -> answer[0] != null);
		// The test expects result code "00" and the version string the server was started with.
		assertEquals("00", answer[0].getResultCode());
		assertEquals("2.7.1", answer[0].getResultObject());
	}
}
