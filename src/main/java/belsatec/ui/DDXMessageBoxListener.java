/*
 * Callbacks from a message box's cancel button and hyperlink.
 */
package belsatec.ui;

public interface DDXMessageBoxListener {
	public void cancelPressed();
	public void hyperLinkPressed();
}
