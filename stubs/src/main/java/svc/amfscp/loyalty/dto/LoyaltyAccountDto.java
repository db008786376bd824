package svc.amfscp.loyalty.dto;

import java.io.Serializable;

/**
 * Stand-in for the maker's loyalty account: the customer's login id.
 */
public class LoyaltyAccountDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String loginId;

	public LoyaltyAccountDto(String loginId) {
		this.loginId = loginId;
	}

	public String getLoginId() {
		return loginId;
	}
}
