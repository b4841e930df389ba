package belsatec.uikit;

import java.awt.Component;

/**
 * Listener told after text has been inserted into an RxTextArea.
 */
public interface IRxTextAreaListener
{
	/**
	 * @param comp the text area whose text changed
	 */
	public void valueChanged(Component comp);
}
