/*
 * Stacks a username field above a password field, both showing hint text, and gives callers access
 * to their contents. Usernames are limited to 64 characters and passwords to 256. init fills both
 * fields, and the password comes back as a char array.
 */
package belsatec.uikit;

import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import belsatec.res.ResBase;

public class CredentialsPanel extends JPanel {

	private RxHintPasswordField m_passwordField;
	private HintTextField m_userNameField;
	
	public CredentialsPanel() {
		
		createGUI();
	}
	
	public void init(String username, String pwd) {
		
		m_userNameField.setText(username);
		m_passwordField.setText(pwd);
	}
	
	private void createGUI() {
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		// The maximum size is widened so that the vertical BoxLayout stretches each field across
		// the panel.
		m_userNameField = new HintTextField(64, 0, ResBase.L_USERNAME) {
			@Override
			public Dimension getMaximumSize() {
				return new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);
			}
		};
		
		m_passwordField = new RxHintPasswordField(256, ResBase.L_PASSWORD) {
			@Override
			public Dimension getMaximumSize() {
				return new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);
			}
		};
		// Setting the columns to zero stops the column count from fixing the preferred width, so
		// the layout sets the width.
		m_userNameField.setColumns(0);
		m_passwordField.setColumns(0);
		m_userNameField.setMaxLength(64);
		m_passwordField.setMaxLength(256);
		
		add(m_userNameField);
		add(m_passwordField);
	}
	
	public String getUsername() {
		return m_userNameField.getText();
	}
	
	public char[] getPassword() {
		return m_passwordField.getPassword();
	}
	
	public void setUserNameFieldVisible(boolean isVisible) {
		m_userNameField.setVisible(isVisible);
	}
}
