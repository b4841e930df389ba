/*
 * Opens a guide order dialog with an image controller holding one empty image and a module that
 * has no application frame. It finds the abutment sites label anywhere in the dialog's content
 * pane. It then checks that the text field in that label's grid row is the field the order keeps
 * as its abutment sites.
 */
package torrotor.ui;

import static org.junit.Assert.assertSame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Test;

import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

/**
 * Guide order with CAD/CAM restorations: the field beside the abutment sites label is the one
 * written as the order's abutment sites.
 */
public class GuideOrderTest
{
	@Test
	public void abutmentSitesFieldSitsBesideItsLabel()
	{
		ImageController images = new ImageController(null, null, null, null, false, null, null);
		images.setCImage(new CImage(new ImageInfo(), (byte[]) null), 0);
		Img3DModule module = new Img3DModule(true)
		{
			@Override
			public Frame getAppFrame()
			{
				return null;
			}
		};
		GuideOrder order = new GuideOrder(module, images, null, 1);
		JLabel label = find(order.getContentPane(), ResImg3D.L_3DDX_CADCAM_ABUTMENT_SITES);
		// The cast only holds if the label's own parent uses GridBagLayout; the row comparison
		// below reads gridy from that layout's constraints.
		GridBagLayout layout = (GridBagLayout) label.getParent().getLayout();

		JTextField beside = null;
		// If several text fields share the label's row, the last one in component order wins; if
		// there are none, beside stays null and assertSame fails.
		for (Component c : label.getParent().getComponents())
			if (c instanceof JTextField && layout.getConstraints(c).gridy == layout.getConstraints(label).gridy)
				beside = (JTextField) c;

		assertSame(order.m_tfAbutmentSites, beside);
	}

	/**
	 * Searches depth first through nested containers and returns the first label whose text equals
	 * the given string, or null when none does.
	 */
	private static JLabel find(Container parent, String text)
	{
		for (Component c : parent.getComponents())
		{
			if (c instanceof JLabel && text.equals(((JLabel) c).getText()))
				return (JLabel) c;
			if (c instanceof Container)
			{
				JLabel found = find((Container) c, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
