/*
 * Captures what PasswordHelper.main prints and uses it as a stored password: with the salt string
 * set, it must validate against one fixed string and must not validate against the salt string.
 */
package eu.fentenex.configuration.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.fentenex.configuration.model.EscoUser;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PasswordHelperTest {

	@Test
	public void mainPrintsTheHashOfThePlaceholderPassword() throws Exception {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		PrintStream systemOut = System.out;
		// System.out is swapped for a UTF-8 buffer and restored in finally, so a failure in main
		// cannot leave later output going into the buffer.
		System.setOut(new PrintStream(output, true, "UTF-8"));
		try {
			PasswordHelper.main(new String[0]);
		} finally {
			System.setOut(systemOut);
		}
		EscoUser user = new EscoUser();
		user.setSalt("USER_SALT_PLACEHOLDER");
		// trim drops the line break printed after the value.
		user.setPassword(output.toString("UTF-8").trim());
		assertTrue(PasswordHelper.validatePassword(user, "PASSWORD_PLACEHOLDER"));
		assertFalse(PasswordHelper.validatePassword(user, "USER_SALT_PLACEHOLDER"));
	}
}
