/*
 * Exception for reset-password failures; like the API variant, its four constructors hand the
 * message key, optional status and parameters unchanged to CommonException.
 */
package web.amfscp.newreset.password.exception;

import api.common.amfscp.exception.CommonException;

public class NewResetPasswordException extends CommonException {
	private static final long serialVersionUID = 1L;
	
	public NewResetPasswordException(String msgKey) {
		super(msgKey);
	}
	
	public NewResetPasswordException(int status, String msgKey) {
		super(status, msgKey);
	}
	
	public NewResetPasswordException(String msgKey, String[] params) {
		super(msgKey, params);
	}
	
	public NewResetPasswordException(int status, String msgKey, String[] params) {
		super(status, msgKey, params);
	}
}
