package belsatec.uikit;

import java.awt.Component;

/**
 * Listener told after text has been inserted into an RxTextField.
 */
public interface IRxTextFieldListener
{
	/**
	 * @param comp the field whose text changed
	 */
	public void valueChanged(Component comp);
}
