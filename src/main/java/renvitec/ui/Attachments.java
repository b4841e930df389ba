/*
 * Shows the attachment-read error dialog with the given message, queued through
 * SwingUtilities.invokeLater so it runs on the Swing event thread from any calling thread.
 */
package renvitec.ui;

import java.awt.Frame;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import belsatec.res.img.ResImg;

public class Attachments {
	
	public static void showErrorDialogAttachmentRead(Frame parentFrame, final String errorMessage) {
	    SwingUtilities.invokeLater(() ->
	        JOptionPane.showMessageDialog(parentFrame, errorMessage, ResImg.ERR_ATTACHMENT_READ, JOptionPane.ERROR_MESSAGE)
	    );
	}

}
