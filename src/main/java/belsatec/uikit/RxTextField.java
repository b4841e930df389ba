/*
 * Swing text field whose own document model screens every insertion: it runs registered filters,
 * caps the length, reshapes or validates the text by a numeric format code, strips forbidden
 * characters, inserts, then notifies listeners. The dirty flag is shared between the field and its
 * inner document. It is set by any insert or removal and cleared only by setClean. An optional
 * focus listener checks numeric formats against the min and max bounds when focus leaves, and
 * replaces an out-of-range value with the bound. A decimal format with US symbols converts between
 * the text and double values.
 */
package belsatec.uikit;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedList;
import java.util.Locale;

import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import ralradex.res.RxText;

public class RxTextField extends JTextField 
{
	/**
	 * Largest number of characters the document accepts; an insert that would exceed it is dropped
	 * whole, not cut.
	 */
	int m_MaxLength   	    = 1;
	/**
	 * Format code read by insertString and focusLost: 1 capitalises after a space or at the start,
	 * 2 upper case, 3 lower case, 4 integer, 5 decimal; any other value leaves text as typed.
	 */
	int m_Format  		    = 0;
	/**
	 * Bounds for the focus check; a bound of zero or below is not checked at all, so the default
	 * 0.0 disables it.
	 */
	double m_MaxValue 		= 0.0;
	double m_MinValue 		= 0.0;
	/**
	 * Owner of the error dialog shown by the focus check.
	 */
	Component m_ParentComponent = null;
	
	boolean m_IsDirty = false;
	
	LinkedList<IRxTextFieldListener> m_Listeners = null;
	LinkedList<Character> m_forbiddenChars    = null;
	LinkedList<IRxTextFieldFilter>   m_Filters = null;
	
	// Special decimal format for double to text conversion
	private DecimalFormat df = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
	
	public RxTextField ( int cols )
	{
		// The visible width is one column wider than the accepted length.
		super ( cols+1 );
		m_MaxLength = cols;
		m_IsDirty = false;
	}
	
	/**
	 * Separates the visible width from the accepted length: cols 20 and visualCols 8 gives nine
	 * visible columns but takes 20 characters.
	 */
	public RxTextField ( int cols, int nFormat, int visualCols )
	{
		super ( visualCols+1 );
		m_MaxLength = cols;
		m_Format = nFormat;
		m_IsDirty = false;
	}
	
	public RxTextField ( int cols, int nFormat )
	{
		super ( cols+1 );
		m_MaxLength = cols;
		m_Format = nFormat;
		m_IsDirty = false;
	}
	
	public void setMaxLength ( int nMaxLength )
	{
		m_MaxLength = nMaxLength;
	}
	
	public boolean isDirty ()
	{
		return m_IsDirty;
	}
	
	public void setClean ()
	{
		m_IsDirty = false;
	}
	
	public void setMaxValue ( double value )
	{
		m_MaxValue = value;
	}
	
	/**
	 * Truncates toward zero, so a bound of 7.9 reads as 7.
	 */
	public int getMaxValue ()
	{
		return (int)m_MaxValue;
	}
	
	public double getMaxValueD ()
	{
		return m_MaxValue;
	}
	
	public void setMinValue ( double value )
	{
		m_MinValue = value;
	}
	
	public int getMinValue ()
	{
		return (int)m_MinValue;
	}
	
	public double getMinValueD ()
	{
		return m_MinValue;
	}
	
	/**
	 * Does nothing when parentComponent is null, and then the bounds stay unchanged too.
	 */
	public void addMinMaxFocusListener ( double minVal, double maxVal, Component parentComponent ) 
	{
		if ( parentComponent != null )
		{
			setMinValue(minVal);
			setMaxValue(maxVal);
			addMinMaxFocusListener(parentComponent);
		}
	}
	
	/**
	 * Each call with a non-null parent adds another listener, so repeated calls stack checks.
	 */
	public void addMinMaxFocusListener ( Component parentComponent ) 
	{
		if ( parentComponent != null )
		{
			m_ParentComponent = parentComponent;
		
			// Add listener to field
			this.addFocusListener(new MinMaxValueFocusListener ());
		}
	}
	
	private class MinMaxValueFocusListener implements FocusListener
	{

		@Override
		public void focusGained(FocusEvent arg0) 
		{
		}

		/**
		 * Example with format 4, min 1 and max 100: text "150" is too big, the dialog shows the
		 * message followed by 100, and the text becomes "100"; with format 5 it becomes "100.0".
		 * Unparseable text counts as both too small and too big, so with both bounds set too small
		 * wins and the minimum is restored.
		 */
		@Override
		public void focusLost ( FocusEvent arg0 ) 
		{
			// Formats 4 (integer) and 5 (decimal) are numeric
			if ( m_Format == 4 || m_Format == 5 )
			{
				String str = getText ();
				boolean tooSmall = false;
				boolean tooBig = false;
				if ( m_MinValue > 0.0 )
					if ( isTooSmall ( str ) ) tooSmall = true;
				if ( m_MaxValue > 0.0 )
					if ( isTooBig ( str ) ) tooBig = true;
					
				String strMsg = null;
				double value = 0.0;
				if ( tooSmall ) 
				{
					strMsg = RxText.E_VALUE_TOO_SMALL + "\n";
					value = m_MinValue;
				}
				else if ( tooBig ) 
				{
					strMsg = RxText.E_VALUE_TOO_BIG+ "\n";
					value = m_MaxValue;
				}
				if ( strMsg != null )
				{
					if ( m_Format == 4)
						strMsg += Integer.toString((int)value);
					else if ( m_Format == 5)
						strMsg += Double.toString(value);
					JOptionPane.showMessageDialog(m_ParentComponent, strMsg, "", JOptionPane.ERROR_MESSAGE);
					
					if ( m_Format == 4)
						setText (Integer.toString((int)value));
					else if ( m_Format == 5)
						setText (Double.toString(value));
						
					
				}
			}
		}
	}
	
	/**
	 * Any text Double.parseDouble rejects, including an empty field, counts as too small.
	 */
	private boolean isTooSmall ( String strInput ) 
	{
		double value = 0.0;
		boolean tooSmall = false;
		
		
		try
		{
			value = Double.parseDouble(strInput);
		}
		catch ( Exception ex ) 
		{
			return true;
		}
		if ( value < m_MinValue ) tooSmall = true;
		
		return tooSmall;
	}
	
	/**
	 * Unparseable text likewise counts as too big.
	 */
	private boolean isTooBig ( String strInput ) 
	{
		double value = 0.0;
		boolean tooBig = false;
		
		try
		{
			value = Double.parseDouble(strInput);
		}
		catch ( Exception ex ) 
		{
			return true;
		}
		if ( value > m_MaxValue ) tooBig = true;
		
		return tooBig;
	}
	
	/**
	 * Lists are created on first use; a listener added twice is called twice.
	 */
	public void addTextFieldListener ( IRxTextFieldListener listener )
	{
		if ( m_Listeners == null )
			m_Listeners = new LinkedList<IRxTextFieldListener>();
		m_Listeners.add(listener);
	}
	
	public void addTextFieldFilter ( IRxTextFieldFilter filter )
	{
		if ( m_Filters == null )
			m_Filters = new LinkedList<IRxTextFieldFilter>();
		m_Filters.add(filter);
	}
	
	/**
	 * Appends to any earlier list; these characters are removed from insertions rather than
	 * rejecting them.
	 */
	public void addForbiddenChars ( LinkedList<Character> charList )
	{
		if ( m_forbiddenChars == null )
			m_forbiddenChars = new LinkedList<Character>();
		m_forbiddenChars.addAll(charList);
	}
	
	/**
	 * Fixes both minimum and maximum fraction digits, so with 2 setDoubleValue turns 3.14159 into
	 * "3.14" and 1.5 into "1.50".
	 */
	public void setNumberOfDecimals ( int decimals )
	{
		df.setMaximumFractionDigits(decimals);
		df.setMinimumFractionDigits(decimals);
	}
	
	/**
	 * Tries Double.parseDouble first, then the decimal format, which reads a leading number, so
	 * "12abc" gives 12.0; returns null when both fail.
	 */
	public Double getDoubleValue () 
	{
		Double val = null;
		try
		{
			val = Double.parseDouble(getText());
		}
		catch ( NumberFormatException ex )
		{
			try {
				val = df.parse(getText()).doubleValue();
			}
			catch ( Exception ex2 )
			{}
		}
		
		return val;
	}
	
	public void setDoubleValue ( double val ) 
	{
		setText(df.format(val));
	}
	
	/**
	 * Caps the maximum at the preferred size so layouts that honour it, such as BoxLayout, do not
	 * stretch the field.
	 */
	@Override 
	public Dimension getMaximumSize()
	{
        return new Dimension(getPreferredSize());
    }
    
	/**
	 * Installing this document makes every edit, typed or via setText, pass through its checks.
	 */
	@Override protected Document createDefaultModel() 
	{ 
        return new RxDocument();
    }
    
    class RxDocument extends PlainDocument
    {
    	/**
    	 * Returns the character at offset, or 'x' when it cannot be read, which counts as a
    	 * non-space for capitalisation.
    	 */
    	char getAt ( int offset )
		{
			String str = null;
			int nLen = 1;
			try
			{
				str = getText ( offset, nLen );
			}
			catch ( Exception ex )
			{
				str = "x";
			}
			return str.charAt(0);
		}
		
		/**
		 * Current text with str appended at the end, whatever the insert position; empty if the
		 * read fails.
		 */
		String getInput ( String str )
		{
			String strInput = null;
			try
			{
				strInput = getText ( 0, getLength() ) + str;
			}
			catch ( Exception ex )
			{
				strInput = "";
			}
			return strInput;
		}
        
        @Override
        protected void insertUpdate(AbstractDocument.DefaultDocumentEvent chng, AttributeSet attr) 
        {
			super.insertUpdate(chng, attr);
			
			m_IsDirty = true;
		}

		/**
		 * Removals never pass through insertString, so this is where deleting text marks the field
		 * dirty.
		 */
		@Override
        protected void removeUpdate(AbstractDocument.DefaultDocumentEvent chng) 
        {
			super.removeUpdate(chng);
			
			m_IsDirty = true;
		}

        @Override
        public void insertString(int offs, String str, AttributeSet attr) throws BadLocationException 
        {
            // Null inserts are ignored without marking the field dirty.
            if ( str == null )
            	return;
            	
            
            // Filter
            if ( m_Filters != null ) 
            {
            	// Any filter returning false drops the whole insert; filters see the raw text
            	// before the length, format and forbidden-character steps.
            	for ( IRxTextFieldFilter filter : m_Filters )
            	{
            		if ( filter.acceptInput( RxTextField.this, offs ,str) == false )
            			return;
            	}
            }	
           
           // Length
            if ((getLength() + str.length()) > m_MaxLength)
            {
                // With max length 5 and "abc" present, "def" is rejected completely instead of
                // keeping "de".
                return;
            }
            
            // Format
            if ( m_Format == 2 )
            {
            	str = str.toUpperCase();
            }
            else if ( m_Format == 3 )
            {
            	str = str.toLowerCase();
            }
            else if ( m_Format == 1 )
            {
            	// A character is capitalised when it starts the document, follows an existing
            	// space before offs, or follows a space inside str; typing "ann lee" at offset 0
            	// gives "Ann Lee".
            	boolean bModified = false;
            	char cPrev = 'x';
            	if ( offs > 0 )
            		cPrev = getAt(offs-1);
            	char[] carr = str.toCharArray();
            	for ( int i = 0; i < carr.length; i++ )
            	{
            		if ( (i==0 && (cPrev == ' ' || offs == 0)) || (i > 0 && carr[i-1] == ' ') )
            		{
            			carr[i] = Character.toUpperCase(carr[i]);
            			bModified = true;
            		}
            	}
            	if ( bModified )
            		str = new String(carr);
            
            }
            else if ( m_Format == 4 || m_Format == 5 )
            {
				// Commas become points, so both decimal marks are accepted. The whole resulting
				// text may hold only digits, points and minus signs, with no point for format 4,
				// at most one for format 5, and at most one minus anywhere; "1.2" plus "." is
				// rejected for format 5.
				str = str.replace(',', '.');
				String wholeString = getInput(str);
				int nMaxPoints = 0;
				if ( m_Format == 5 ) 
					nMaxPoints = 1;
				int len = wholeString.length();
				int nPoints = 0;
				int nMinus  = 0;
				boolean isAllowedChar;
				for ( int i=0; i<len; i++ )
				{
					Character c = wholeString.charAt(i);
					if ( c.charValue() == '.' )
						nPoints++;
					else if ( c.charValue() == '-' )
						nMinus++;
                    isAllowedChar = Character.isDigit(c) || c == '.' || c == '-';
					if ( !(isAllowedChar) || (nPoints > nMaxPoints) || (nMinus > 1) )
					{
						return;
					}
				}
            }
            // Forbidden characters
            if ( m_forbiddenChars != null && m_forbiddenChars.size() > 0 )
            {
            	// Forbidden characters are dropped one by one and the rest inserted, so "a#b" with
            	// '#' forbidden inserts "ab".
            	int i = 0;
            	int len = str.length();
            	boolean bBeep = false;
            	String finalString = "";
            	for ( i = 0; i < len; i ++ )
            	{
            		Character c = str.charAt(i);
            		boolean bOk = true;
            		for ( Character badChar : m_forbiddenChars )
            		{
	            		if ( c.equals(badChar) )
	            		{
	            			bOk = false;
	            			bBeep = true;
	            			break;
	            		}
            		}
            		if ( bOk )
            		{
            			finalString += c.toString();
            		}
            	}
            	str = finalString;
            }
            
            // Dirty is set even when every character was stripped and str is empty.
            m_IsDirty = true;
            super.insertString(offs, str, attr);
            
            // Trigger listeners
            if ( m_Listeners != null ) 
            {
            	// Listeners run once per accepted insertString call, but not on removals.
            	for ( IRxTextFieldListener listener : m_Listeners )
            	{
            		listener.valueChanged(RxTextField.this);
            	}
            }
        }
    }
}
