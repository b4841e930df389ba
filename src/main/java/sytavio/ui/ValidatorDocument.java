package sytavio.ui;

import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text document that checks its text with validate(String); a subclass says what text is
 * valid (and may update the dialog, e.g. enable OK, while checking).
 */
@SuppressWarnings("serial")
public abstract class ValidatorDocument extends PlainDocument
{
	/**
	 * @return whether the text is acceptable
	 */
	public abstract boolean validate(String text);

	/**
	 * Checks the current text again (e.g. when the dialog opens).
	 */
	public boolean validate()
	{
		try
		{
			return validate(getText(0, getLength()));
		}
		catch (BadLocationException e)
		{
			// Offsets 0..getLength() are always in range, so this is not expected; the text then
			// counts as invalid.
			return false;
		}
	}
}
