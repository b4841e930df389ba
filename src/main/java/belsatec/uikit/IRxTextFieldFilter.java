package belsatec.uikit;

import java.awt.Component;

/**
 * Filter asked before text is inserted into an RxTextField or RxTextArea. A filter that refuses
 * drops the whole inserted string.
 */
public interface IRxTextFieldFilter
{
	/**
	 * @param comp the field the text goes into
	 * @param offs the offset the text is inserted at
	 * @param str the text to insert
	 * @return true to let the text in, false to drop it
	 */
	public boolean acceptInput(Component comp, int offs, String str);
}
