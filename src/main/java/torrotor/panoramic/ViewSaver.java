package torrotor.panoramic;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.Vector;

/**
 * The view saving of {@link ViewSaveDlg} without showing the dialog (quickshots): the options
 * come from a {@link PrintOptions} instead of the dialog's check boxes, and after a panel group
 * is added its screen scale, and whether its panels disagree on it, can be read.
 */
@SuppressWarnings("serial")
public class ViewSaver extends ViewSaveDlg
{
	/** Large (high resolution) images; set by getPrintableImages. */
	public boolean m_ScaleOption = false;
	/** Screen scale of the first panel of the last added group. */
	public double m_Scale = 1.0;
	private boolean m_IncoherentScale = false;

	public ViewSaver()
	{
		super((Window) null, false, true, false, false);
	}

	/**
	 * Takes colour, high resolution, large fonts and as-shown from the options; every view goes
	 * into one image.
	 */
	public void setPrintOptions(PrintOptions options)
	{
		if (options == null)
			return;
		m_ColorsCB.setSelected(options.m_ColorOption);
		m_LargeImagesCB.setSelected(options.m_HighResolution);
		m_LargeFontsCB.setSelected(options.m_LargeFonts);
		m_WysiwygCB.setSelected(options.m_Wysiwyg);
		// Quickshots always put every view into one image, whatever the options say.
		m_SingleImageCB.setSelected(true);
	}

	@Override
	public void addPanelGroup(torrotor.ui.IPrintablePanel[] panels, int rows, boolean upper, boolean widthVary,
			boolean renderer, boolean scaledRenderer)
	{
		super.addPanelGroup(panels, rows, upper, widthVary, renderer, scaledRenderer);
		// A null or empty group leaves m_Scale as it was from the previous group.
		if (panels != null && panels.length > 0)
		{
			m_Scale = panels[0].getScale();
			// Exact double comparison. The flag is never reset, so one mixed group marks every
			// later call as incoherent too.
			for (torrotor.ui.IPrintablePanel p : panels)
				if (p.getScale() != m_Scale)
					m_IncoherentScale = true;
		}
	}

	/** True when the panels of the added groups are shown at different scales. */
	public boolean hasIncoherentScale()
	{
		return m_IncoherentScale;
	}

	/**
	 * The images of the added groups, with a progress monitor of their own that shows only when it
	 * takes long; the views are laid out as the dialog would show them, all selected.
	 */
	public Vector<BufferedImage> getPrintableImages()
	{
		// Read from the check box, which setPrintOptions may have set.
		m_ScaleOption = m_LargeImagesCB.isSelected();
		setupDialog();
		// The monitor runs from 0 to 100 and is closed afterwards so that no progress window stays
		// open.
		javax.swing.ProgressMonitor pm = new javax.swing.ProgressMonitor(null, torrotor.res.ResImg3D.L_SAVE_2D, " ", 0, 100);
		Vector<BufferedImage> images = getPrintableImages(pm);
		pm.close();
		return images;
	}
}
