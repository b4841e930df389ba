/*
 * Provides a Swing text area whose document checks each insertion before it reaches the text.
 * Registered filters may veto it and total length is capped. Depending on the format code, the
 * text is then capitalised, upper- or lower-cased, or limited to digits with an optional upper
 * bound. Validation runs in RxDocument.insertString, installed through createDefaultModel, and
 * listeners are told of each accepted insertion. Insertions and removals both mark the area dirty
 * until setClean is called; removals do not notify listeners.
 */
package belsatec.uikit;

import java.awt.Component;
import java.awt.Dimension;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import ralradex.res.RxText;

public class RxTextArea extends JTextArea
{
	// ================================================================================
	// Fields
	
	int m_MaxLength = 1;
	// 1 capitalises words, 2 upper case, 3 lower case, 4 and 5 digits only (5 also allows one '.')
	int m_Format = 0;
	
	/**
	 * Upper bound for formats 4 and 5; zero or less turns the check off.
	 */
	double m_MaxValue = 0;
	double m_MinValue = 0;
	
	
	/**
	 * Owner of the error dialog; while this is null an over-large value is let through without a
	 * dialog.
	 */
	Component m_ParentComponent = null;
	
	boolean m_IsDirty = false;
	
	LinkedList<IRxTextAreaListener> m_Listeners = null;
	LinkedList<IRxTextFieldFilter> m_Filters = null;
	
	
	// ================================================================================
	// Overhead and Setup Methods
	
	public RxTextArea(int nFormat)
	{
		super();
		m_MaxLength = Integer.MAX_VALUE;
		m_Format = nFormat;
		m_IsDirty = false;
	}
	
	public RxTextArea(int rows, int cols, int nFormat)
	{
		super(rows, cols);
		// A 5 by 40 area therefore accepts 200 characters in total, whatever the line breaks.
		m_MaxLength = rows*cols;
		m_Format = nFormat;
		m_IsDirty = false;
	}
	
	public void setMaxLength(int nMaxLength) { m_MaxLength = nMaxLength; }
	
	public boolean isDirty() { return m_IsDirty; }
	
	public void setClean() { m_IsDirty = false; }
	
	/**
	 * Stores nothing unless a parent component is given, so the bound is only set together with a
	 * dialog owner.
	 */
	public void setMaxValue(double value, Component parentComponent)
	{
		if (parentComponent != null)
		{
			m_ParentComponent = parentComponent;
			m_MaxValue = value;
		}
	}
	
	public int getMaxValue() { return (int)m_MaxValue; }
	
	public double getMaxValueD() { return m_MaxValue; }
	
	public void setMinValue(int value, Component parentComponent)
	{
		// Like setMaxValue, the call is ignored without a parent component.
		if (parentComponent != null)
		{
			m_ParentComponent = parentComponent;
			m_MinValue = value;
		}
	}
	
	public int getMinValue() { return (int)m_MinValue; }
	
	public double getMinValueD() { return m_MinValue; }
	
	public void addTextFieldListener(IRxTextAreaListener listener)
	{
		if (m_Listeners == null) m_Listeners = new LinkedList<>();
		m_Listeners.add(listener);
	}
	
	/**
	 * Caps the maximum at the preferred size, so layouts that honour maximum sizes do not stretch
	 * the area.
	 */
	@Override
	public Dimension getMaximumSize() { return new Dimension(getPreferredSize()); }
	
	@Override
	protected Document createDefaultModel()
	{
		// JTextArea calls this while constructing, so every RxTextArea gets the validating
		// document.
		return new RxDocument();
	}
	
	public void addTextFieldFilter(IRxTextFieldFilter filter)
	{
		if (m_Filters == null) m_Filters = new LinkedList<>();
		m_Filters.add(filter);
	}
	
	class RxDocument extends PlainDocument
	{
		char getAt(int offset)
		{
			String str = null;

			int nLen = 1;
			
			try
			{
				str = getText(offset, nLen);
			}
			catch (Exception ex)
			{
				// A failed read yields 'x', which is not a word break, so the next character is
				// not capitalised.
				str = "x";
			}
			return str.charAt(0);
		}

		
		String getInput(int offs, String str)
		{
			String strInput = null;
			try
			{
				// The candidate value is the current text with str inserted at offs. For example,
				// "12" with "5" inserted at 0 is checked as 512.
				strInput = getText(0, offs) + str + getText(offs, getLength() - offs);
			}
			catch(Exception ex)
			{
				strInput = "";
			}
			return strInput;
		}

		boolean isTooBig(int offs, String str)
		{
			String strInput = getInput(offs, str);
			double value = 0.0;
			boolean tooBig = false;
			
			try
			{
				value = Double.parseDouble(strInput);
			}
			catch(Exception ex)
			{
				// A candidate that does not parse as a number is rejected without a dialog.
				return true;
			}
			
			// With max 100 and text 12, typing 5 at the end gives 125, so the dialog appears and
			// the 5 is dropped.
			if (value > m_MaxValue && m_ParentComponent != null)
			{
				String strMsg = RxText.E_VALUE_TOO_BIG + "\n" + m_MaxValue;
				JOptionPane.showMessageDialog(m_ParentComponent, strMsg, "", JOptionPane.ERROR_MESSAGE);
				tooBig = true;
			}
			return tooBig;
		}

		@Override
		protected void insertUpdate(DefaultDocumentEvent chng, AttributeSet attr)
		{
			super.insertUpdate(chng, attr);
			
			m_IsDirty = true;
		}
		
		@Override
		protected void removeUpdate(DefaultDocumentEvent chng)
		{
			super.removeUpdate(chng);
			
			// Deletions mark the area dirty too, but listeners are not told of them.
			m_IsDirty = true;
		}
		
		@Override
		public void insertString(int offs, String str, AttributeSet attr)
				throws BadLocationException
		{
			boolean bInputOk = true;
			
			// A null string is ignored before any filter or check runs.
			if (str == null) return;
			
			if (m_Filters != null)
			{
				for (IRxTextFieldFilter filter : m_Filters)
				{
					// Filters run in the order added; the first that refuses ends the insertion
					// silently.
					bInputOk = filter.acceptInput(RxTextArea.this, offs, str);
					if (bInputOk == false) return;
				}
			}
			
			// The whole insertion is refused, not truncated: with 8 of 10 characters used, pasting
			// 3 beeps and adds nothing.
			if ((getLength() + str.length()) > m_MaxLength)
			{
				getToolkit().beep();
				return;
			}
			
			
			if (m_Format == 2)
			{
				str = str.toUpperCase();
			}
			else if (m_Format == 3)
			{
				str = str.toLowerCase();
			}
			else if (m_Format == 1)
			{
				boolean bModified = false;
				char cPrev = 'x';
				// The character before the insertion point decides whether the first inserted
				// character starts a word; at offset 0 it always does.
				if (offs > 0)
				{
					cPrev = getAt(offs-1);
				}
				
				char[] carr = str.toCharArray();
				for (int i=0; i<carr.length; i++)
				{
					// Typing ab cd at the start of the text inserts Ab Cd; only a letter after a
					// space, newline or carriage return is raised, and others keep their case.
					if (((i == 0) && ((cPrev == ' ') || (offs == 0) || (cPrev == '\n') || (cPrev == '\r'))) ||
							((i > 0) && ((carr[i-1] == ' ') || (carr[i-1] == '\n') || (carr[i-1] == '\r'))))
					{
						carr[i] = Character.toUpperCase(carr[i]);
						bModified = true;
					}
				}
				
				if (bModified) str = new String(carr);
			}
			else if ((m_Format == 4) ||
					(m_Format == 5))
			{
				int len = str.length();
				
				int npoint = 0;
				
				// format 4 starts with the point already counted, so no '.' is accepted; format 5
				// counts a point already in the text, so it holds one in all
				if (m_Format == 4) npoint = 1;
				else if (getText(0, getLength()).indexOf('.') >= 0) npoint = 1;
				
				for (int i=0; i<len; i++)
				{
					Character c = str.charAt(i);
					
					// A non-digit, or a point once npoint is nonzero, rejects the whole string;
					// with format 5 and text 1.5, typing another point beeps.
					if (!Character.isDigit(c) && ((c != '.') || (npoint != 0)))
					{
						getToolkit().beep();
						return;
					}
					if (c == '.') npoint ++;
				}
				
				// The bound is checked only after the characters pass, against the text as it
				// would read after the insertion.
				if (m_MaxValue > 0)
				{
					if (isTooBig(offs, str)) return;
				}
			}
			
			// Reached only when every check passed; listeners are called after the text changes,
			// so they see the new value.
			m_IsDirty = true;
			
			super.insertString(offs, str, attr);

			
			if (m_Listeners != null)
			{
				for (IRxTextAreaListener listener : m_Listeners)
				{
					listener.valueChanged(RxTextArea.this);
				}
			}
		}
	}
}
