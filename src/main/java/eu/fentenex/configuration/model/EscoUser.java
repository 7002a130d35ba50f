/*
 * Holds one API user's credentials, enabled flag, expiry and call limit as a plain bean; compareTo
 * orders users by username, which the store tests rely on when they expect loadUsers to return
 * users sorted.
 */
package eu.fentenex.configuration.model;

import java.util.Date;

/**
 * An API user. Users sort by username.
 */
public class EscoUser implements Comparable<EscoUser> {
	private String username;
	private String password;
	/**
	 * PasswordHelper reads this together with password when it validates a password.
	 */
	private String salt;
	private boolean enabled;
	/**
	 * May be null; the store tests expect a user created without an expiry to load back with null.
	 */
	private Date expireDate;
	private int maxCallsPerMinute;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSalt() {
		return salt;
	}

	public void setSalt(String salt) {
		this.salt = salt;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public Date getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(Date expireDate) {
		this.expireDate = expireDate;
	}

	public int getMaxCallsPerMinute() {
		return maxCallsPerMinute;
	}

	public void setMaxCallsPerMinute(int maxCallsPerMinute) {
		this.maxCallsPerMinute = maxCallsPerMinute;
	}

	@Override
	public int compareTo(EscoUser other) {
		// String order is case-sensitive by UTF-16 code units, so "Bob" sorts before "alice"; a
		// null username on either side throws NullPointerException.
		return username.compareTo(other.username);
	}
}
