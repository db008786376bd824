package api.impl.amfscp;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import standin.Customers;

/**
 * Stand-in for the maker's OTP API, in process. The "SMS" is appended to the outbox file and
 * logged. Settings (system properties, read when used): amfscp.otp.validity (minutes, default 5),
 * amfscp.otp.timer (minutes before a resend, default 1), amfscp.otp.dailyCap (requests per login
 * id a day, default 3), amfscp.otp.outbox (default target/standin/sms-outbox.txt).
 */
public class EmmaTokenApiUtil {

	private static final Log log = LogFactoryUtil.getLog(EmmaTokenApiUtil.class);
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final Map<String, long[]> OTPS = Collections.synchronizedMap(new HashMap<>());
	private static final Map<String, Object[]> DAILY = Collections.synchronizedMap(new HashMap<>());

	public static synchronized JSONObject requestOTP(String channel, String loginId, String transactionName) throws Exception {
		String key = loginId + "|" + transactionName;
		long now = System.currentTimeMillis();
		long[] otp = OTPS.get(key);
		int timer = Integer.getInteger("amfscp.otp.timer", 1);
		if (otp != null && now < otp[1] + timer * 60000L) {
			return answer("429", "Please wait before you resend otp");
		}
		Object[] daily = DAILY.get(loginId);
		if (daily == null || !LocalDate.now().equals(daily[0])) {
			daily = new Object[] {LocalDate.now(), 0};
		}
		if ((Integer)daily[1] >= Integer.getInteger("amfscp.otp.dailyCap", 3)) {
			return answer("429", "Maximum OTP requests reached, please try again tomorrow");
		}
		DAILY.put(loginId, new Object[] {daily[0], (Integer)daily[1] + 1});
		long code = 100000 + RANDOM.nextInt(900000);
		OTPS.put(key, new long[] {code, now});
		String[] customer = Customers.byLoginId(loginId);
		String sms = new Date(now) + " " + channel + " to +" + (customer == null ? "?" : customer[0]) + " (" + loginId +
			"): your OTP for " + transactionName + " is " + code + System.lineSeparator();
		Path outbox = Paths.get(System.getProperty("amfscp.otp.outbox", "target/standin/sms-outbox.txt"));
		if (outbox.toAbsolutePath().getParent() != null) {
			Files.createDirectories(outbox.toAbsolutePath().getParent());
		}
		Files.write(outbox, sms.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		log.info("SMS sent: " + sms.trim());
		return answer("200", "OTP sent").put("data", JSONFactoryUtil.createJSONObject().put("timer", timer));
	}

	public static synchronized JSONObject verifyOTP(String loginId, String transactionName, String otpCode) {
		String key = loginId + "|" + transactionName;
		long[] otp = OTPS.get(key);
		if (otp == null) {
			return verifyAnswer("404", "OTP not found", false);
		}
		if (System.currentTimeMillis() >= otp[1] + Integer.getInteger("amfscp.otp.validity", 5) * 60000L) {
			return verifyAnswer("410", "OTP has expired", false);
		}
		if (!String.valueOf(otp[0]).equals(otpCode)) {
			return verifyAnswer("400", "OTP is invalid", false);
		}
		OTPS.remove(key);
		return verifyAnswer("200", "OTP is valid", true);
	}

	private static JSONObject verifyAnswer(String code, String message, boolean valid) {
		return answer(code, message).put("data", JSONFactoryUtil.createJSONObject().put("isValid", String.valueOf(valid)));
	}

	private static JSONObject answer(String code, String message) {
		return JSONFactoryUtil.createJSONObject().put("code", code).put("message", message);
	}
}
