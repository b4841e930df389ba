/*
 * Password field that shows a gray hint with echo turned off while it is empty and unfocused. As a
 * focus listener on itself, it clears the hint on focus gain and puts it back on focus loss when
 * nothing was typed. While the hint shows, getPassword returns null, so the hint text never passes
 * as a password. setText uses the same state, so text set from code ends the hint display.
 */
package belsatec.uikit;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

public class RxHintPasswordField extends RxPasswordField implements FocusListener
{
	// -------------------------------------------------------------------------------
	// Fields
	// -------------------------------------------------------------------------------
	protected String m_Hint = null;
	/**
	 * True while the field holds the hint text rather than user input.
	 */
	private boolean showingHint;
	private Color defaultColor;
	/**
	 * Saved so echoing can be restored after hint display sets the echo char to 0, which shows
	 * characters plainly.
	 */
	private char m_Default_Echo;
	
	// -------------------------------------------------------------------------------
	// Constructors
	// -------------------------------------------------------------------------------
	public RxHintPasswordField(int cols)
	{
		// Registers no focus listener, so this field never shows a hint.
		super(cols);
		m_Hint = null;
		m_Default_Echo = super.getEchoChar();
	}
	
	public RxHintPasswordField(int cols, String hint)
	{
		super(cols);
		m_Hint = hint;

		// Field starts out with the hint showing
		showingHint = true;
		
		defaultColor = super.getForeground();
		m_Default_Echo = super.getEchoChar();
		
		// getPassword returns null before any text is set, so this call displays the hint at once.
		focusLost(null);
		super.addFocusListener(this);
	}

	// -------------------------------------------------------------------------------
	// FocusListener interface
	// -------------------------------------------------------------------------------
	public void focusGained(FocusEvent e)
	{
		// The hint makes getPassword return null, so a field showing it counts as empty and is
		// cleared on focus.
		char[] pwd = getPassword();
		if (pwd == null || pwd.length == 0) 
		{
			super.setEchoChar(m_Default_Echo);
			super.setText("");
			super.setForeground(defaultColor);
			showingHint = false;
		}
	}

	public void focusLost(FocusEvent e)
	{
		char[] pwd = getPassword();
		if (pwd == null || pwd.length == 0) 
		{
			super.setEchoChar((char)0);
			super.setText(m_Hint);
			super.setForeground(Color.GRAY);
			showingHint = true;
		}
	}
	
	// -------------------------------------------------------------------------------
	// Methods
	// -------------------------------------------------------------------------------

	@Override
	public char[] getPassword()
	{
		// Returns null instead of the hint's characters.
		return showingHint ? null : super.getPassword();
	}

	@Override
	public void setText(String input) 
	{ 
		// Null or empty input clears the field; without focus the hint shows again.
		if (input != null && input.length() > 0)
		{
			// Non-empty text restores echoing and the normal color before it is stored.
			super.setEchoChar(m_Default_Echo);
			super.setText(input);
			super.setForeground(defaultColor);
			showingHint = false;
		}
		else if (!showingHint)
		{
			// Reached only when real text is showing; the field is emptied first so focusLost sees
			// it as empty and shows the hint.
			super.setText("");
			if (m_Hint != null && !hasFocus()) focusLost(null);
		}
	}

}
