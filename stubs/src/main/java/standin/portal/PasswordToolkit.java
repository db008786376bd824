/*
 * Checks a password only against the policy's length, character-count and regex syntax rules.
 */
package standin.portal;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.UserPasswordException;
import com.liferay.portal.kernel.model.PasswordPolicy;
import com.liferay.portal.kernel.security.pwd.BasicToolkit;

import java.util.function.IntPredicate;

/**
 * Stand-in for the portal's password toolkit: checks a new password against the syntax rules that
 * the password policy sets.
 */
public class PasswordToolkit extends BasicToolkit {

	@Override
	public String generate(PasswordPolicy passwordPolicy) {
		// This throws, whereas the portal's toolkit generates a password that meets the policy.
		throw new UnsupportedOperationException();
	}

	@Override
	public void validate(long userId, String password1, String password2, PasswordPolicy passwordPolicy) throws PortalException {
		if (!passwordPolicy.getCheckSyntax()) {
			return;
		}
		if (password1.length() < passwordPolicy.getMinLength()) {
			throw new UserPasswordException.MustBeLonger(userId, passwordPolicy.getMinLength());
		}
		if (count(password1, Character::isDigit) < passwordPolicy.getMinNumbers()) {
			throw new UserPasswordException.MustHaveMoreNumbers(userId);
		}
		if (count(password1, Character::isUpperCase) < passwordPolicy.getMinUpperCase()) {
			throw new UserPasswordException.MustHaveMoreUppercase(userId);
		}
		if (count(password1, Character::isLowerCase) < passwordPolicy.getMinLowerCase()) {
			throw new UserPasswordException.MustHaveMoreLowercase(userId);
		}
		if (count(password1, c -> !Character.isLetterOrDigit(c)) < passwordPolicy.getMinSymbols()) {
			throw new UserPasswordException.MustHaveMoreSymbols(userId);
		}
		if (count(password1, Character::isLetterOrDigit) < passwordPolicy.getMinAlphanumeric()) {
			throw new UserPasswordException.MustHaveMoreAlphanumeric(userId);
		}
		String regex = passwordPolicy.getRegex();
		if (regex != null && !regex.isEmpty() && !password1.matches(regex)) {
			throw new UserPasswordException.MustComplyWithRegex(userId, regex);
		}
	}

	private static long count(String text, IntPredicate predicate) {
		return text.chars().filter(predicate).count();
	}
}
