package belsatec.uikit;

import javax.swing.JPasswordField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Password field that, like RxTextField, can limit how many characters are typed. An insert
 * that would go over the limit is dropped whole.
 */
public class RxPasswordField extends JPasswordField
{
	private static final long serialVersionUID = 1L;

	/** most characters the field takes; 0 for no limit */
	int m_MaxLength = 0;

	public RxPasswordField(int cols)
	{
		super(cols);
		setDocument(new PlainDocument()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
			{
				// A null insert is ignored.
				if (str == null)
					return;
				// An insert over the limit is dropped whole, not cut. With a limit of 8 and 6
				// characters typed, pasting 3 characters adds none.
				if (m_MaxLength > 0 && getLength() + str.length() > m_MaxLength)
					return;
				super.insertString(offs, str, a);
			}
		});
	}

	/**
	 * @param nMaxLength most characters the field takes; 0 for no limit
	 */
	public void setMaxLength(int nMaxLength)
	{
		// Only later inserts are checked, and text already in the field is kept.
		m_MaxLength = nMaxLength;
	}
}
