package com.netease.urs.runlevel;

public class AccountHelper {

	/**
	 * Cuts an account at its first '@' into four parts: [0] the account as given, [1] the name
	 * before '@', [2] the domain after it (empty where there is no '@'), [3] the whole account in
	 * lower case. A null account throws NullPointerException.
	 */
	public static String[] cutSsnDomain(String ssn) {
		int at = ssn.indexOf('@');
		String name = (at < 0) ? ssn : ssn.substring(0, at);
		String domain = (at < 0) ? "" : ssn.substring(at + 1);
		return new String[] { ssn, name, domain, ssn.toLowerCase() };
	}
}
