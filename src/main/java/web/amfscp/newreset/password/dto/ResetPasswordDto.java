/*
 * Serializable state for one reset-password attempt: the identity the user enters, the OTP
 * bookkeeping (expiry times, resend and incorrect counters, timer, code, verified flag) and the
 * new password with its update outcome. It holds no logic; setValues fills the two identity fields
 * together and every other field has its own getter and setter.
 */
package web.amfscp.newreset.password.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * Every field is a String, Date, int or Boolean, all serializable, so a whole instance can be
 * serialized.
 */
public class ResetPasswordDto implements Serializable {
	private static final long serialVersionUID = 1L;

	private String phoneNumber;
	private String dob;
	private String loginId;

	private Date otpExpiredTime;
	/**
	 * The int counters and timer start at zero in a new instance.
	 */
	private int resendCount;
	private int timer;
	private Date resendExpiredTime;
	private int incorrectCount;
	private String otpCode;
	/**
	 * verified and passwordUpdated are Boolean objects and start as null rather than false;
	 * unboxing either before it is set throws NullPointerException.
	 */
	private Boolean verified;

	private String newPwd;
	private Boolean passwordUpdated;
	
	/**
	 * Sets only phoneNumber and dob; the login id, OTP and password fields keep whatever values
	 * they already hold.
	 */
	public void setValues(String phoneNumber, String dob) {
		this.phoneNumber = phoneNumber;
		this.dob = dob;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getDob() {
		return dob;
	}

	public void setDob(String dob) {
		this.dob = dob;
	}

	public String getLoginId() {
		return loginId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public Date getOtpExpiredTime() {
		return otpExpiredTime;
	}

	public void setOtpExpiredTime(Date otpExpiredTime) {
		this.otpExpiredTime = otpExpiredTime;
	}

	public int getResendCount() {
		return resendCount;
	}

	public void setResendCount(int resendCount) {
		this.resendCount = resendCount;
	}

	public int getTimer() {
		return timer;
	}

	public void setTimer(int timer) {
		this.timer = timer;
	}

	public Date getResendExpiredTime() {
		return resendExpiredTime;
	}

	public void setResendExpiredTime(Date resendExpiredTime) {
		this.resendExpiredTime = resendExpiredTime;
	}

	public int getIncorrectCount() {
		return incorrectCount;
	}

	public void setIncorrectCount(int incorrectCount) {
		this.incorrectCount = incorrectCount;
	}

	public String getOtpCode() {
		return otpCode;
	}

	public void setOtpCode(String otpCode) {
		this.otpCode = otpCode;
	}

	public Boolean getVerified() {
		return verified;
	}

	public void setVerified(Boolean verified) {
		this.verified = verified;
	}

	public String getNewPwd() {
		return newPwd;
	}

	public void setNewPwd(String newPwd) {
		this.newPwd = newPwd;
	}

	public Boolean getPasswordUpdated() {
		return passwordUpdated;
	}

	public void setPasswordUpdated(Boolean passwordUpdated) {
		this.passwordUpdated = passwordUpdated;
	}

}
