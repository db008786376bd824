/*
 * Integration tests that start the portal in an embedded Jetty server on a free port and walk the
 * reset-password flow over HTTP: the form and captcha, the customer lookup, sending, resending and
 * verifying the OTP, setting the new password and signing in with it. Before startup, system
 * properties point the customer file, SMS outbox and audit log into one temp directory. Tests read
 * OTP codes back from the outbox file. All tests share the server and these files, so SMS counts
 * are taken relative to a value read first. Other system properties tune the OTP timer, daily cap,
 * validity and dev mode, and are reset around every test. A Browser must load a page before it
 * calls a resource, because the auth token and resource URLs come from that page.
 */
package web.amfscp.newreset.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.liferay.portal.kernel.util.WebKeys;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.portal.PortalMain;

/**
 * Drives the portlet through the stand-in portal over HTTP, keeping the session cookie as a
 * browser does.
 */
public class NewResetPasswordTest {

	/**
	 * Namespace put before every portlet parameter name, and used to find the auth token in a
	 * page's script.
	 */
	private static final String NS = "_NewResetPassword_Portlet_";
	private static Server server;
	private static String base;
	private static Path dir;

	@BeforeClass
	public static void start() throws Exception {
		// A fresh directory per run, so the copied customer file, outbox and audit log start empty
		// or seeded and never touch the defaults under target.
		dir = Files.createTempDirectory("reset-password-test");
		System.setProperty("amfscp.customers", dir.resolve("customers.csv").toString());
		System.setProperty("amfscp.otp.outbox", dir.resolve("sms.txt").toString());
		System.setProperty("amfscp.audit", dir.resolve("audit.log").toString());
		// Port 0 lets the OS pick a free port; the next line reads it back from the first
		// connector.
		server = PortalMain.start(0);
		base = "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Restores the OTP and dev settings after each test, so a test that changes them cannot leak
	 * into the next one.
	 */
	@After
	public void defaults() {
		// Timer 0 lets a resend go through at once, and a cap of 100 keeps the shared login ids
		// from hitting the daily limit across many tests.
		System.setProperty("amfscp.otp.timer", "0");
		System.setProperty("amfscp.otp.dailyCap", "100");
		System.setProperty("amfscp.otp.validity", "5");
		System.clearProperty("RESET_PASSWORD_SETTINGS.OTP_VALIDITY");
		System.clearProperty("amfscp.dev");
	}

	{
		// JUnit builds a new instance per test method, so this initializer applies the same
		// defaults before the very first test too.
		defaults();
	}

	/** A browser: one cookie jar, the page's auth token and the resource URLs the page wrote. */
	static class Browser {

		/**
		 * Resource URLs keyed by decoded resource id, e.g. "/verifyOtp", gathered from every
		 * response this browser has read.
		 */
		final Map<String, String> resourceURLs = new HashMap<>();
		/**
		 * Only the name=value part of the last Set-Cookie; a new session cookie replaces the old
		 * one.
		 */
		String cookie;
		String token;
		/**
		 * Location header of the last response, null when it had none.
		 */
		String location;
		int status;

		String get(String path) throws Exception {
			return send(path, null);
		}

		/**
		 * Render URL (lifecycle 0) for a render command; callers pass it URL-encoded, e.g.
		 * "%2Fotp" for "/otp".
		 */
		String page(String renderCommand) throws Exception {
			return get("/web/guest/reset-password?p_p_id=NewResetPassword_Portlet&p_p_lifecycle=0&" + NS + "mvcRenderCommandName=" + renderCommand);
		}

		/**
		 * Posts the auth token first, then the params as name/value pairs, each name prefixed with
		 * NS and each value URL-encoded. An odd number of params throws at params[i + 1]. For
		 * example, resource("/reset") with token "ab12" posts only
		 * "_NewResetPassword_Portlet_authToken=ab12".
		 */
		String resource(String id, String... params) throws Exception {
			StringBuilder body = new StringBuilder(NS + "authToken=" + token);
			for (int i = 0; i < params.length; i += 2) {
				body.append('&').append(NS).append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
			}
			// Uses the URL the page wrote for this id; when no page listed it, a plain lifecycle-2
			// URL is built.
			return send(resourceURLs.getOrDefault(id, "/web/guest/reset-password?p_p_id=NewResetPassword_Portlet&p_p_lifecycle=2&p_p_resource_id=" + id), body.toString());
		}

		String send(String path, String body) throws Exception {
			// Absolute URLs, such as a Location value, are used as they are; other paths go under
			// base.
			HttpURLConnection connection = (HttpURLConnection)new URL(path.startsWith("http") ? path : base + path).openConnection();
			// Redirects are not followed, so tests can assert the 302 and read where it points.
			connection.setInstanceFollowRedirects(false);
			if (cookie != null) {
				connection.setRequestProperty("Cookie", cookie);
			}
			if (body != null) {
				// setDoOutput makes HttpURLConnection send a POST carrying the body.
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			status = connection.getResponseCode();
			location = connection.getHeaderField("Location");
			String setCookie = connection.getHeaderField("Set-Cookie");
			if (setCookie != null) {
				cookie = setCookie.split(";")[0];
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// For a 400-or-higher status, getInputStream throws, so the error stream is read
			// instead; it can be null when there is no body.
			try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
				if (in != null) {
					in.transferTo(bytes);
				}
			}
			String text = bytes.toString("UTF-8");
			// The token is the hex string after "authToken', '" in the page; a response without
			// one keeps the previous token.
			Matcher matcher = Pattern.compile(NS + "authToken', '([0-9a-f]+)'").matcher(text);
			if (matcher.find()) {
				token = matcher.group(1);
			}
			// Each quoted reset-password URL with a p_p_resource_id; group 2 is the encoded id,
			// decoded for the key, e.g. "%2FresendOtp" gives "/resendOtp".
			matcher = Pattern.compile("'(/web/guest/reset-password[^']*p_p_resource_id=([^'&]+)[^']*)'").matcher(text);
			while (matcher.find()) {
				resourceURLs.put(URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8), matcher.group(1));
			}
			return text;
		}

		/**
		 * Requesting the image makes the session hold new captcha text, which is then read
		 * straight from the server's session, not from the image.
		 */
		String captchaText() throws Exception {
			get("/c/portal/captcha/get_image");
			WebAppContext context = (WebAppContext)server.getHandler();
			// The Jetty session id is the cookie value up to its first '.', e.g.
			// "JSESSIONID=node0abc.node0" gives "node0abc". A browser without a cookie fails here.
			String id = cookie.substring(cookie.indexOf('=') + 1).split("\\.")[0];
			return (String)context.getSessionHandler().getSession(id).getAttribute(WebKeys.CAPTCHA_TEXT);
		}

		/** Submits a customer's phone number and date of birth; returns the answer. */
		String submit(String phone, String dob) throws Exception {
			get("/web/guest/reset-password");
			// The page is loaded first so the token and resource URLs are current for this
			// session.
			return resource("/resetPasswordResource", "phoneNumber", phone, "dob", dob);
		}

		/** Reaches the OTP page of Budi, who was born on 31/12/1990. */
		String otpPage() throws Exception {
			String answer = submit("081234567890", "31/12/1990");
			// The answer is the assertion message, so a failure shows what the server said.
			assertTrue(answer, answer.contains("\"status\":200"));
			return page("%2Fotp");
		}

		/**
		 * Splits a six-character code into otpCode1 to otpCode6, one character each; a shorter
		 * code throws in substring.
		 */
		String verify(String code) throws Exception {
			String[] params = new String[12];
			for (int i = 0; i < 6; i++) {
				params[2 * i] = "otpCode" + (i + 1);
				params[2 * i + 1] = code.substring(i, i + 1);
			}
			return resource("/verifyOtp", params);
		}
	}

	/**
	 * The outbox line ends with the code and readAllLines drops the line separator, so the last
	 * six characters are the newest OTP.
	 */
	static String lastOtp() throws Exception {
		List<String> lines = Files.readAllLines(dir.resolve("sms.txt"));
		String line = lines.get(lines.size() - 1);
		return line.substring(line.length() - 6);
	}

	static long smsCount() throws Exception {
		// Zero before the first OTP has created the outbox file.
		return Files.exists(dir.resolve("sms.txt")) ? Files.readAllLines(dir.resolve("sms.txt")).size() : 0;
	}

	/**
	 * Opening the OTP page without an active reset session redirects to the start, and the start
	 * page shows the error once; the next load no longer shows it.
	 */
	@Test
	public void resetPageShowsTheFormAndAPendingErrorOnce() throws Exception {
		Browser browser = new Browser();
		String page = browser.get("/web/guest/reset-password");
		assertTrue(page.contains("name=\"phoneNumber\"") && page.contains("name=\"dob\"") && page.contains("/c/portal/captcha/get_image"));
		assertNotNull(browser.token);
		browser.page("%2Fotp");
		assertEquals(302, browser.status);
		assertTrue(browser.location.endsWith("/web/guest/reset-password"));
		assertTrue(browser.get(browser.location).contains("Your reset password session is not active."));
		assertFalse(browser.get("/web/guest/reset-password").contains("Your reset password session is not active."));
	}

	/**
	 * Wrong text fails. Text from an earlier image fails after a new image is fetched. The current
	 * text passes once and then fails on reuse.
	 */
	@Test
	public void captchaPassesOnlyForTheTextShownAndOnlyOnce() throws Exception {
		Browser browser = new Browser();
		browser.get("/web/guest/reset-password");
		String text = browser.captchaText();
		assertEquals("{\"status\":false}", browser.resource("/validationCaptcha", "captchaText", "x" + text).trim());
		browser.captchaText();
		assertEquals("{\"status\":false}", browser.resource("/validationCaptcha", "captchaText", text).trim());
		text = browser.captchaText();
		assertEquals("{\"status\":true}", browser.resource("/validationCaptcha", "captchaText", text).trim());
		assertEquals("{\"status\":false}", browser.resource("/validationCaptcha", "captchaText", text).trim());
	}

	/**
	 * The number with its leading 0 and the matching birth date finds the customer. A wrong date
	 * answers code 510, and a date not in dd/MM/yyyy form gives the could-not-check message.
	 */
	@Test
	public void submitFindsTheCustomerByPhoneAndDateOfBirth() throws Exception {
		Browser browser = new Browser();
		String answer = browser.submit("081234567890", "31/12/1990");
		assertTrue(answer, answer.contains("mvcRenderCommandName=%2FpreOtp"));
		assertTrue(browser.submit("81234567890", "30/12/1990").contains("\"code\":510"));
		assertTrue(browser.submit("81234567890", "1990-12-31").contains("We could not check your data."));
	}

	@Test
	public void preOtpPageLinksToTheOtpPageAndBackToTheStart() throws Exception {
		Browser browser = new Browser();
		browser.submit("081234567890", "31/12/1990");
		String page = browser.page("%2FpreOtp");
		assertTrue(page.contains("mvcRenderCommandName=%2Fotp"));
		// Resetting ends the session, so the pre-OTP page then redirects.
		assertEquals("{\"status\":200}", browser.resource("/reset").trim());
		browser.page("%2FpreOtp");
		assertEquals(302, browser.status);
	}

	@Test
	public void otpPageSendsTheOtpOnceAndMasksTheNumber() throws Exception {
		Browser browser = new Browser();
		long before = smsCount();
		String page = browser.otpPage();
		assertTrue(page.contains("+6281xxxxxxx90"));
		// Reloading the OTP page must not send a second SMS; the count is compared with the value
		// read before the test.
		assertEquals(before + 1, smsCount());
		browser.page("%2Fotp");
		assertEquals(before + 1, smsCount());
	}

	@Test
	public void resendWaitsForTheTimerAndStopsAtTheDailyCap() throws Exception {
		// A one-minute timer makes an immediate resend answer 425. A second browser then hits a
		// cap of 0, both on the page and on resend. Raising the cap lets the resend through, and
		// it reports the current timer of 0.
		System.setProperty("amfscp.otp.timer", "1");
		Browser browser = new Browser();
		browser.submit("085711112222", "14/02/1985");
		browser.page("%2Fotp");
		assertTrue(browser.resource("/resendOtp").contains("\"code\":425"));
		System.setProperty("amfscp.otp.timer", "0");
		System.setProperty("amfscp.otp.dailyCap", "0");
		Browser other = new Browser();
		other.submit("085711112222", "14/02/1985");
		assertTrue(other.page("%2Fotp").contains("Please try again tomorrow"));
		String answer = other.resource("/resendOtp");
		assertTrue(answer, answer.contains("\"code\":424") && answer.contains("limit of 3 OTP requests"));
		System.setProperty("amfscp.otp.dailyCap", "100");
		assertTrue(other.resource("/resendOtp").contains("\"timer\":0"));
	}

	@Test
	public void verifyCountsWrongCodesAndAcceptsTheRightOne() throws Exception {
		Browser browser = new Browser();
		browser.otpPage();
		String otp = lastOtp();
		// The wrong code is chosen so it can never equal the real one.
		String wrong = otp.equals("000000") ? "111111" : "000000";
		String answer = browser.verify(wrong);
		assertTrue(answer, answer.contains("\"code\":422") && answer.contains("You have 2 attempt(s) left."));
		answer = browser.verify(wrong);
		assertTrue(answer, answer.contains("\"code\":422") && answer.contains("You have 1 attempt(s) left."));
		// The two wrong tries count down the attempts left; the right code then leads to the
		// new-password render command.
		answer = browser.verify(otp);
		assertTrue(answer, answer.contains("\"status\":200") && answer.contains("mvcRenderCommandName=%2FresetPasswordRender"));
	}

	@Test
	public void verifyRefusesAnExpiredOtpAndMissingForm() throws Exception {
		Browser browser = new Browser();
		browser.otpPage();
		// Validity 0 makes each OTP expired at once, since the check is now >= sent time + 0
		// minutes.
		System.setProperty("amfscp.otp.validity", "0");
		String answer = browser.verify(lastOtp());
		assertTrue(answer, answer.contains("\"code\":423") && answer.contains("valid for 5 minute(s)"));
		// With this property also 0, a freshly resent OTP still answers 423.
		System.setProperty("RESET_PASSWORD_SETTINGS.OTP_VALIDITY", "0");
		browser.resource("/resendOtp");
		assertTrue(browser.verify(lastOtp()).contains("\"code\":423"));
		// A browser that never submitted the form gets 421 "not active" from each of the three
		// resources.
		Browser fresh = new Browser();
		fresh.get("/web/guest/reset-password");
		for (String id : new String[] {"/verifyOtp", "/resendOtp", "/updatePasswordResource"}) {
			answer = fresh.resource(id);
			assertTrue(id + answer, answer.contains("\"code\":421") && answer.contains("not active"));
		}
	}

	@Test
	public void newPasswordPageOnlyAfterVerification() throws Exception {
		Browser browser = new Browser();
		browser.otpPage();
		// Before verification the page redirects with a message, and the update resource refuses
		// too.
		browser.page("%2FresetPasswordRender");
		assertEquals(302, browser.status);
		assertTrue(browser.get(browser.location).contains("Please verify the OTP"));
		assertTrue(browser.resource("/updatePasswordResource", "newPwd", "Abcdefg1", "confirmPwd", "Abcdefg1").contains("Please verify the OTP"));
		browser.verify(lastOtp());
		String page = browser.page("%2FresetPasswordRender");
		assertTrue(page.contains("Use at least 8 characters") && page.contains("minlength=\"8\""));
	}

	@Test
	public void updateChecksThePolicyThenChangesThePasswordForSignIn() throws Exception {
		Browser browser = new Browser();
		browser.otpPage();
		browser.verify(lastOtp());
		// In order: mismatched confirmation, too short, no digit or capital, then the current
		// password; each is refused before the valid change succeeds.
		assertTrue(browser.resource("/updatePasswordResource", "newPwd", "Abcdefg1", "confirmPwd", "Abcdefg2").contains("does not meet the password policy"));
		assertTrue(browser.resource("/updatePasswordResource", "newPwd", "Ab1", "confirmPwd", "Ab1").contains("at least 8 characters long"));
		assertTrue(browser.resource("/updatePasswordResource", "newPwd", "abcdefgh", "confirmPwd", "abcdefgh").contains("does not meet the password policy"));
		assertTrue(browser.resource("/updatePasswordResource", "newPwd", "Budi#2020pass", "confirmPwd", "Budi#2020pass").contains("must not be the same as your current password"));
		assertEquals("{\"status\":200}", browser.resource("/updatePasswordResource", "newPwd", "Budi#2027new", "confirmPwd", "Budi#2027new").trim());
		assertTrue(Files.readString(dir.resolve("audit.log")).contains("class=User key=30000 action=UPDATE"));
		// After a successful change the reset session is over, so a repeat answers 421.
		assertTrue(browser.resource("/updatePasswordResource", "newPwd", "Budi#2027new", "confirmPwd", "Budi#2027new").contains("\"code\":421"));
		Browser signIn = new Browser();
		// '#' is sent as %23 in this form body; the old password must now fail and the new one
		// sign in.
		assertTrue(signIn.send("/web/guest/login", "login=budi&password=Budi%232020pass").contains("Authentication failed"));
		assertTrue(signIn.send("/web/guest/login", "login=budi&password=Budi%232027new").contains("signed in as budi"));
	}

	@Test
	public void updateRefusesAUserTheDataDoesNotHold() throws Exception {
		// Dev mode admits this customer without the real lookup, and its OTP is 111111.
		System.setProperty("amfscp.dev", "true");
		Browser browser = new Browser();
		browser.submit("0800", "01/01/2000");
		// Renames the field test to tester in the shared customer file, so the update cannot find
		// the user; finally restores it for later tests.
		Files.writeString(dir.resolve("customers.csv"), Files.readString(dir.resolve("customers.csv")).replace(",test,", ",tester,"));
		try {
			browser.page("%2Fotp");
			browser.verify("111111");
			assertTrue(browser.resource("/updatePasswordResource", "newPwd", "Abcdefg1", "confirmPwd", "Abcdefg1").contains("Your user data was not found."));
		} finally {
			Files.writeString(dir.resolve("customers.csv"), Files.readString(dir.resolve("customers.csv")).replace(",tester,", ",test,"));
		}
	}

	@Test
	public void resetClearsTheForm() throws Exception {
		Browser browser = new Browser();
		browser.otpPage();
		// After the reset, resending has no session left and answers 421.
		assertEquals("{\"status\":200}", browser.resource("/reset").trim());
		assertTrue(browser.resource("/resendOtp").contains("\"code\":421"));
	}

	@Test
	public void securityScreeningRefusesTokensMarkupAndSignedInUsers() throws Exception {
		Browser browser = new Browser();
		browser.get("/web/guest/reset-password");
		String token = browser.token;
		// An empty token and a token with an extra leading character must both be refused.
		browser.token = "";
		assertTrue(browser.resource("/reset").contains("\"code\":421"));
		browser.token = "0" + token;
		assertTrue(browser.resource("/reset").contains("\"code\":421"));
		browser.token = token;
		// Markup in a field is refused even with a valid token.
		assertTrue(browser.resource("/resetPasswordResource", "phoneNumber", "<b>0812</b>", "dob", "31/12/1990").contains("\"code\":421"));
		// After signing in, the same browser is refused the flow, and with no redirect, which the
		// null location shows.
		browser.send("/web/guest/login", "login=sari&password=Sari%232019pass");
		browser.get("/web/guest/reset-password");
		assertTrue(browser.resource("/reset").contains("\"code\":421"));
		assertNull(browser.location);
	}

	@Test
	public void devModeSkipsTheApisAndTakes111111() throws Exception {
		System.setProperty("amfscp.dev", "true");
		Browser browser = new Browser();
		long before = smsCount();
		assertTrue(browser.submit("0899", "01/01/2001").contains("\"status\":200"));
		browser.page("%2Fotp");
		// In dev mode no SMS is written, only 111111 verifies, and the password update succeeds.
		assertEquals(before, smsCount());
		assertTrue(browser.verify("123456").contains("\"code\":422"));
		assertTrue(browser.verify("111111").contains("\"status\":200"));
		assertEquals("{\"status\":200}", browser.resource("/updatePasswordResource", "newPwd", "Abcdefg1", "confirmPwd", "Abcdefg1").trim());
	}
}
