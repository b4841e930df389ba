package ralradex.tools;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers the name and password questions of a JAAS login (the directory sign-in of LDAPQuery)
 * with the user name and password it was given.
 */
public class LoginCallbackHandler implements CallbackHandler {

	private final String m_UserName;
	private final String m_Password;

	public LoginCallbackHandler(String userName, String password) {
		m_UserName = userName;
		m_Password = password;
	}

	@Override
	public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
		for (Callback cb : callbacks) {
			if (cb instanceof NameCallback) {
				((NameCallback) cb).setName(m_UserName);
			} else if (cb instanceof PasswordCallback) {
				((PasswordCallback) cb).setPassword(m_Password == null ? new char[0] : m_Password.toCharArray());
			} else {
				throw new UnsupportedCallbackException(cb, "Unsupported callback");
			}
		}
	}
}
