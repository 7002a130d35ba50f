/*
 * Hashes and checks user passwords. The plain text is wrapped between a class-wide salt and a
 * per-user salt and passed to jasypt's StrongPasswordEncryptor, and updatePassword picks a fresh
 * random UUID salt each time.
 */
package eu.fentenex.configuration.api;

import eu.fentenex.configuration.model.EscoUser;

import java.util.UUID;

import org.jasypt.util.password.PasswordEncryptor;
import org.jasypt.util.password.StrongPasswordEncryptor;

public class PasswordHelper {
	private static final String salt = "SALT_PLACEHOLDER";
	private static final PasswordEncryptor passwordEncryptor = new StrongPasswordEncryptor();
	private PasswordHelper() {
		/* private constructor */
	}

	public static void updatePassword(EscoUser escoUser, String clearTextPassword) {
		final String newSalt = UUID.randomUUID().toString();
		escoUser.setSalt(newSalt);
		escoUser.setPassword(PasswordHelper.hashPassword(newSalt, clearTextPassword));
	}

	public static String hashPassword(String escoUserSalt, String plainTextPassword) {
		return passwordEncryptor.encryptPassword(buildSaltedPassword(escoUserSalt, plainTextPassword));
	}

	public static boolean validatePassword(EscoUser escoUser, String plainTextPassword) {
		return passwordEncryptor.checkPassword(buildSaltedPassword(escoUser.getSalt(), plainTextPassword), escoUser.getPassword());
	}

	private static String buildSaltedPassword(String escoUserSalt, String plainTextPassword) {
		// Hashing and checking must build the same class salt + password + user salt string, in
		// this order, or validation fails.
		return salt + plainTextPassword  + escoUserSalt;
	}

	// prints the hash of a salted password built by hand
	public static void main(String[] args) throws Exception {
		// Each run prints a different digest because the encryptor adds its own random salt, yet
		// checkPassword still matches any of them.
		PasswordEncryptor passwordEncryptor = new StrongPasswordEncryptor();

		String saltedPassword = "SALT_PLACEHOLDERPASSWORD_PLACEHOLDER" + "USER_SALT_PLACEHOLDER";
		System.out.println(passwordEncryptor.encryptPassword(saltedPassword));
	}
}
