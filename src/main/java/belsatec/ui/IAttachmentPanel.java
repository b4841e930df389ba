/*
 * Receives a list of decoded image attachments, a choice of one to select, and added attachment
 * components.
 */
package belsatec.ui;

import java.util.ArrayList;

import javax.swing.JComponent;

import sellemex.types.CDecodedImage;

public interface IAttachmentPanel
{
	public void setAttachments(ArrayList<CDecodedImage> oAttachments);
	public void selectAttachment(CDecodedImage oAttachment);
	public void addAttachment(JComponent oAttachment);
}
