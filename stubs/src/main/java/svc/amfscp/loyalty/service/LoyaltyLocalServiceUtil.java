package svc.amfscp.loyalty.service;

import standin.Customers;

import svc.amfscp.loyalty.dto.LoyaltyAccountDto;

/**
 * Stand-in for the maker's loyalty service, on the stand-in customer data.
 */
public class LoyaltyLocalServiceUtil {

	public static LoyaltyAccountDto getLoyaltyAccountByUsername(String username) {
		return Customers.byLoginId(username) == null ? null : new LoyaltyAccountDto(username);
	}
}
