package api.impl.amfscp;

import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;

import standin.Customers;

/**
 * Stand-in for the maker's customer API, done in process on the stand-in customer data.
 */
public class SingleLoginApiUtil {

	public static JSONObject getLoginIdByPhoneAndDob(String phoneNumber, String dob) {
		for (String[] row : Customers.all()) {
			if (row[0].equals(phoneNumber) && row[1].equals(dob)) {
				return answer("200", "Success").put("data", JSONFactoryUtil.createJSONObject().put("login_id", row[2]));
			}
		}
		return answer("404", "Customer not found");
	}

	public static JSONObject newResetPassword(String loginId, String newPassword) throws Exception {
		String[] row = Customers.byLoginId(loginId);
		if (row == null) {
			return answer("404", "Customer " + loginId + " not found");
		}
		if (row[3].equals(newPassword)) {
			return answer("400", "Password not changed").put("errors", "Users must not be equal to their current password");
		}
		Customers.setPassword(loginId, newPassword);
		return answer("200", "Password changed");
	}

	private static JSONObject answer(String code, String message) {
		return JSONFactoryUtil.createJSONObject().put("code", code).put("message", message);
	}
}
