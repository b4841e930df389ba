/*
 * Compact gradient strip built on the LevelsDlg machinery, laid out as one row of a given width
 * holding a gradient bar and the gradient menu button. It is seeded with the given pseudo colors
 * and points. Edits are pushed to an ImageController for image 1 and reported to the owning
 * SuperimposeUI. The fields it sets, such as m_Width, m_ColorPanel, gp, m_Colors and m_Points, are
 * inherited and read by the base class.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Point2D;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

import belsatec.ui.LevelsDlg;
import belsatec.uikit.PanelFactory;

import torrotor.compare.SuperimposeUI;
import torrotor.module.ImageController;

@SuppressWarnings("serial")
public class GradientPanelElement extends LevelsDlg {
	
	private ImageController m_ImageController;
	private SuperimposeUI m_UI;
	
	public GradientPanelElement(
			SuperimposeUI parentUI,
			ImageController imageController,
			int width,
			Point2D[] pseudoPoints,
			Color[] pseudoColors) {
		
		super();
		
		m_ImageController = imageController;
		m_UI = parentUI;
		
		// Only the height is used: the row is 25 tall and the gradient bar 15.
		final Dimension bd = new Dimension(22,25);
			
		m_Width = width;
		
		m_ColorPanel = PanelFactory.createEmptyPanel(0);
		m_ColorPanel.setAlignmentY(0.5F);
		m_ColorPanel.setBackground(Color.WHITE);
		m_ColorPanel.setMinimumSize(new Dimension(m_Width, bd.height));
		m_ColorPanel.setPreferredSize(new Dimension(m_Width, bd.height));
		m_ColorPanel.setMaximumSize(new Dimension(m_Width, bd.height));
		add(m_ColorPanel);
		gp = new GradientPanel(null);
		gp.setLayout(new BoxLayout(gp, BoxLayout.X_AXIS));
		// Example: width 200 leaves a bar 200 - 25 - 3 = 172 wide, making room for the 6-pixel
		// strut and the button.
		gp.setMinimumSize(new Dimension(m_Width - bd.height - 3, bd.height - 10));
		gp.setPreferredSize(new Dimension(m_Width - bd.height - 3, bd.height - 10));
		gp.setMaximumSize(new Dimension(m_Width - bd.height - 3, bd.height - 10));
		// Arguments come from the row height: 12 and 15.
		createGradientMenu(bd.height / 2, bd.height - 10);
		gp.setAlignmentY(0.5F);
		m_GradientButton.setAlignmentY(0.5F);
		m_GradientButton.setAlignmentX(1.0F);
		m_GradientButton.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1));
		m_ColorPanel.add(Box.createHorizontalStrut(6));
		m_ColorPanel.add(gp);
		m_ColorPanel.add(m_GradientButton);
		m_ColorPanel.setOpaque(false);
		
		// Arrays are kept as given, not copied, and are set after layout, then repainted.
		m_Colors = pseudoColors;
        m_Points = pseudoPoints;
		gp.repaint();
	}
	
	public JPanel getColorPanel() {
		return m_ColorPanel;
	}
	
	
	
	@Override
	public void updateColorsToRenderer() {
        // Only acts when the controller and its image 1 exist; otherwise edits stay local to this
        // element.
        if (m_ImageController != null && m_ImageController.getCImage(1) != null) {
            m_ImageController.setComparePseudoColors(m_Colors);
            m_ImageController.setComparePseudoPoints(m_Points);
            // Colors and points are stored first so the change notification for image 1 sees both
            // new values.
            m_ImageController.pseudoColorsChanged(1);
        
         	if (m_UI != null) {
         		// After the controller, the parent UI is told the lookup table changed.
         		m_UI.lookupTableChanged();
         	}
        }
	}

}
