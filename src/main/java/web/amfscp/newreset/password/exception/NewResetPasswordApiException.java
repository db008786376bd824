/*
 * Exception for reset-password API failures; each of its four constructors passes a message key,
 * with an optional status code and message parameters, straight to CommonException.
 */
package web.amfscp.newreset.password.exception;

import api.common.amfscp.exception.CommonException;

public class NewResetPasswordApiException extends CommonException {
	private static final long serialVersionUID = 1L;
	
	public NewResetPasswordApiException(String msgKey) {
		super(msgKey);
	}
	
	public NewResetPasswordApiException(int status, String msgKey) {
		super(status, msgKey);
	}
	
	public NewResetPasswordApiException(String msgKey, String[] params) {
		super(msgKey, params);
	}
	
	public NewResetPasswordApiException(int status, String msgKey, String[] params) {
		super(status, msgKey, params);
	}
}
