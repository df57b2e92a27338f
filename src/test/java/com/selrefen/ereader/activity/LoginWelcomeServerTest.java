/*
 * Robolectric tests of logging in and of the later starts through WelcomeActivity, run against the
 * bookstore server that FreshApp starts before each test. Server calls answer on other threads, so
 * the helpers alternate main-looper idles with short sleeps. awaitStarted() polls this way until
 * an activity is started. Each test then checks where it leads and what CustomerManager and
 * BookDataManager stored: the auth result, the device token and its time, and the customer's
 * books.
 */
package com.selrefen.ereader.activity;

import unnamed.FreshApp;
import org.junit.Rule;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.selrefen.ereader.R;
import com.selrefen.ereader.bean.AuthResult;
import com.selrefen.ereader.bean.BookEntity;
import com.selrefen.ereader.bean.DeviceResult;

import bookstore.BookstoreServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.BookDataManager;
import unnamed.CustomerManager;
import unnamed.DatabaseHelper;
import unnamed.ProgressHelper;

/** Login and the later starts through WelcomeActivity, against the stand-in bookstore server. */
@RunWith(RobolectricTestRunner.class)
public class LoginWelcomeServerTest {

	/**
	 * The reader account's product codes in sorted order, matching the sorted output of
	 * savedBooks().
	 */
	private static final List<String> READER_BOOKS = Arrays.asList("9780000000011", "9780000000012",
			"9780000000013");
	private final Context context = RuntimeEnvironment.getApplication();
	private BookstoreServer server;

	@Rule
	public final FreshApp fresh = new FreshApp();

	@Before
	public void startServer() throws Exception {
		server = fresh.bookstore();
	}

	@Test
	public void loginRegistersTheDeviceSavesTheLibraryAndOpensIt() throws Exception {
		// reader/reader123 is a login the server accepts; the returned intent is the activity
		// login starts.
		Intent library = logIn("reader", "reader123");

		assertEquals(LibraryActivity.class.getName(), library.getComponent().getClassName());
		assertFalse(library.getBooleanExtra("sample_epub", true));
		AuthResult auth = (AuthResult) library.getSerializableExtra("authResult");
		DeviceResult device = (DeviceResult) library.getSerializableExtra("deviceResult");
		assertEquals("C1001", auth.getCustomerCode());
		assertNotNull(device.getdToken());
		// A freshly issued token time must not count as expired.
		assertFalse(CustomerManager.isTokenExpired(device.getdTokenTime()));
		assertEquals(device.getdToken(), CustomerManager.loadDeviceResult(context).getdToken());
		assertEquals("C1001", CustomerManager.loadAuthResult(context).getCustomerCode());
		assertTrue(savedBooks("C1001").containsAll(READER_BOOKS));
		// Checks that the first book queryBooks returns for C1001 keeps its title, its
		// comma-joined authors and a cover URL on this server.
		BookEntity first = BookDataManager.getInstance(context).queryBooks("", "C1001", 12, 1).get(0);
		assertEquals("A Short Walk", first.getTitle());
		assertEquals("Ben Ortiz,Cora Lind", first.getAuthorsStr());
		assertEquals(server.getUrl() + "cover/9780000000013", first.getImage().getLarge());
	}

	@Test
	public void wrongPasswordShowsTheServersMessageAndStays() throws Exception {
		LoginActivity login = typeAndLogIn("reader", "wrong");
		// ProgressDialog is itself an AlertDialog, so the loop waits until the latest dialog is no
		// longer the progress dialog.
		for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog; i++) {
			idle();
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The user name or password is incorrect.", shadowOf(dialog).getMessage().toString());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void serverOutOfReachShowsTheConnectionToast() {
		// Stopping the server before the login makes the request fail to connect.
		server.stop();
		LoginActivity login = typeAndLogIn("reader", "reader123");
		for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
			idle();
		}
		assertEquals(context.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		// After the failure, the progress indicator is hidden again.
		assertFalse(ProgressHelper.isShowing());
	}

	@Test
	public void validTokenSyncsTheLibraryAndOpensIt() throws Exception {
		String token = ((DeviceResult) logIn("reader", "reader123").getSerializableExtra("deviceResult")).getdToken();
		// Empties the epub_operation table before the Welcome start; the library must still sync
		// and open.
		DatabaseHelper.getInstance(context).getWritableDatabase().execSQL("delete from epub_operation");

		Intent library = awaitStarted(welcome());

		assertEquals(LibraryActivity.class.getName(), library.getComponent().getClassName());
		assertEquals(token, ((DeviceResult) library.getSerializableExtra("deviceResult")).getdToken());
		// List equality: exactly the three reader books remain stored.
		assertEquals(READER_BOOKS, savedBooks("C1001"));
	}

	@Test
	public void expiredTokenRegistersTheDeviceAgainFirst() throws Exception {
		logIn("reader", "reader123");
		DeviceResult old = CustomerManager.loadDeviceResult(context);
		// An old token time makes the stored token count as expired, so Welcome registers the
		// device again and a new token replaces the old one.
		old.setdTokenTime("2020-01-01 00:00:00");
		CustomerManager.saveDeviceResult(context, old);

		Intent library = awaitStarted(welcome());

		assertEquals(LibraryActivity.class.getName(), library.getComponent().getClassName());
		DeviceResult renewed = CustomerManager.loadDeviceResult(context);
		assertNotEquals(old.getdToken(), renewed.getdToken());
		assertFalse(CustomerManager.isTokenExpired(renewed.getdTokenTime()));
		assertEquals(renewed.getdToken(), ((DeviceResult) library.getSerializableExtra("deviceResult")).getdToken());

		// a token without its time counts as expired
		renewed.setdTokenTime("");
		// An empty token time also counts as expired and leads to another registration.
		CustomerManager.saveDeviceResult(context, renewed);
		assertEquals(LibraryActivity.class.getName(), awaitStarted(welcome()).getComponent().getClassName());
		assertNotEquals(renewed.getdToken(), CustomerManager.loadDeviceResult(context).getdToken());
	}

	@Test
	public void refusedTokenSendsTheUserToLogin() throws Exception {
		// A token the server does not know, with an old time, so Welcome sends it to the server.
		saveResults("C1001", "a-token-the-server-never-issued", "2020-01-01 00:00:00");

		WelcomeActivity welcome = welcome();
		Intent next = awaitStarted(welcome);

		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("The token is not known. Please log in again.", ShadowToast.getTextOfLatestToast());
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void offlineOpensTheSavedLibraryAtOnce() {
		server.stop();
		saveResults("C1001", "token", "2020-01-01 00:00:00");
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, Welcome opens the saved library during setup. That is why the
		// intent is read at once, without awaitStarted.
		shadowOf(cm).setActiveNetworkInfo(null);

		WelcomeActivity welcome = welcome();

		Intent library = shadowOf(welcome).getNextStartedActivity();
		assertEquals(LibraryActivity.class.getName(), library.getComponent().getClassName());
		assertEquals("C1001", ((AuthResult) library.getSerializableExtra("authResult")).getCustomerCode());
		assertEquals(context.getString(R.string.internet_status_unavailable), ShadowToast.getTextOfLatestToast());
	}

	private LoginActivity typeAndLogIn(String user, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.getUsernameInput().setText(user);
		login.getPasswordInput().setText(password);
		login.findViewById(R.id.login_button).performClick();
		return login;
	}

	private Intent logIn(String user, String password) throws InterruptedException {
		return awaitStarted(typeAndLogIn(user, password));
	}

	private WelcomeActivity welcome() {
		return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
	}

	/**
	 * Writes an auth result and a device result directly, with no server call, to stand for an
	 * earlier login.
	 */
	private void saveResults(String customerCode, String dToken, String dTokenTime) {
		AuthResult auth = new AuthResult();
		auth.setCustomerCode(customerCode);
		CustomerManager.saveAuthResult(context, auth);
		DeviceResult device = new DeviceResult();
		device.setdToken(dToken);
		device.setdTokenTime(dTokenTime);
		CustomerManager.saveDeviceResult(context, device);
	}

	private List<String> savedBooks(String customerCode) {
		List<String> codes = new ArrayList<>();
		// Searches with an empty string and collects the product codes; sorting makes the order
		// comparable with READER_BOOKS.
		for (BookEntity book : BookDataManager.getInstance(context).queryBooks("", customerCode, 11, 0)) {
			codes.add(book.getProductCode());
		}
		Collections.sort(codes);
		return codes;
	}

	/** Runs the main looper while the server calls' threads answer, until an activity is started. */
	private static Intent awaitStarted(Activity activity) throws InterruptedException {
		// At most 200 rounds of about 25 ms each, checking after each idle whether an activity was
		// started.
		for (int i = 0; i < 200; i++) {
			idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
		}
		throw new AssertionError("nothing was started");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		try {
			// The sleep gives the server calls' threads time to answer before the next idle.
			Thread.sleep(25);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
