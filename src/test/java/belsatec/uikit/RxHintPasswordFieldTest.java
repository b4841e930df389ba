package belsatec.uikit;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The password field of the credentials panel can be cleared with empty text, which brings its
 * hint back.
 */
public class RxHintPasswordFieldTest {

	@Test
	public void emptyTextClearsThePassword() {
		RxHintPasswordField field = new RxHintPasswordField(20, "Password");
		field.setText("secret");
		field.setText("");
		char[] pwd = field.getPassword();
		assertNull(pwd == null ? null : new String(pwd));
	}
}
