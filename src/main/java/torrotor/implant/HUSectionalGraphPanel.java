package torrotor.implant;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

import javax.swing.JPanel;

import torrotor.module.ImageController;
import torrotor.ui.CubeOrientation;

/**
 * Bone density along the implant, beside its cross-section: for every row of the cross-section
 * (top to bottom along the implant axis) the mean HU inside the implant region and in the shell
 * around it, drawn as two curves over a HU axis from -1000 to 3000, with the overall means as
 * dashed lines and the axial slice marked. With pseudo colours on, the HU axis shows the colour
 * bands of the pseudo colour table.
 */
@SuppressWarnings("serial")
public class HUSectionalGraphPanel extends JPanel
{
	private static final double HU_MIN = -1000, HU_MAX = 3000;
	private final ImageController m_ImageController;
	private final CubeOrientation m_SliceOrientation;
	private final CubeOrientation m_ImplantOrientation;
	private final HUDlg m_HUDlg;
	private int m_Width = 100, m_Height = 100;
	private boolean m_Realistic;
	private int m_AxialSlice = -1;
	private Color m_ImplantColor = Color.YELLOW;
	private double[] m_MeanIn, m_MeanOut;
	private double m_TotalMeanIn, m_TotalMeanOut;
	private boolean m_ErrorState = false;
	private boolean m_PseudoMode = false;
	private Point2D[] m_PseudoPnts;
	private Color[] m_PseudoColors;

	public HUSectionalGraphPanel(ImageController imageController, CubeOrientation sliceOrient, CubeOrientation implantOrient,
			HUDlg huDlg)
	{
		m_ImageController = imageController;
		m_SliceOrientation = sliceOrient;
		m_ImplantOrientation = implantOrient;
		m_HUDlg = huDlg;
		setBackground(Color.BLACK);
	}

	/** Size of the cross-section in voxels (its rows are the graph's rows). */
	public void setupPanel(int width, int height, boolean realistic)
	{
		m_Width = width;
		// At least one row, so the row height in paint never divides by zero.
		m_Height = Math.max(1, height);
		m_Realistic = realistic;
		repaint();
	}

	public void setAxialSlice(int slice)
	{
		m_AxialSlice = slice;
		repaint();
	}

	public void setImplantColor(Color color)
	{
		m_ImplantColor = color;
		repaint();
	}

	/** Mean HU per row inside and around the implant and their overall means; clears the error state. */
	public void setHUValues(double[] meanIn, double[] meanOut, double totalMeanIn, double totalMeanOut)
	{
		m_MeanIn = meanIn;
		m_MeanOut = meanOut;
		m_TotalMeanIn = totalMeanIn;
		m_TotalMeanOut = totalMeanOut;
		// Does not repaint; the new values show on the next paint.
		m_ErrorState = false;
	}

	/** The implant reaches out of the volume: no values are shown. */
	public void errorState()
	{
		m_ErrorState = true;
	}

	public void setPseudoMode(boolean on)
	{
		m_PseudoMode = on;
		repaint();
	}

	/** Pseudo colour points (x 0..1 over 12 bit values) and their colours. */
	public void setPseudoParameters(Point2D[] pseudoPnts, Color[] pseudoColors, boolean reset)
	{
		m_PseudoPnts = pseudoPnts;
		m_PseudoColors = pseudoColors;
		// Without reset the new colours show only on the next paint.
		if (reset)
			repaint();
	}

	private double xOf(double hu, int w)
	{
		// Maps HU_MIN..HU_MAX onto the width minus a 10 pixel margin on each side; with w = 420,
		// 1000 HU gives 10 + 2000 / 4000 * 400 = 210.
		return 10 + (hu - HU_MIN) / (HU_MAX - HU_MIN) * (w - 20);
	}

	@Override
	public void paint(Graphics g)
	{
		super.paint(g);
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = getWidth(), h = getHeight();
		// Rows share the height minus 10 pixels at top and bottom; with h = 220 and 100 rows each
		// row is 2 pixels high.
		double rowH = (h - 20) / (double) m_Height;
		if (m_PseudoMode && m_PseudoPnts != null && m_PseudoColors != null)
			for (int i = 0; i < m_PseudoPnts.length && i < m_PseudoColors.length; i++)
			{
				// Pseudo x runs 0..1 over 4096 values from -1000 HU on; x = 0.5 gives 0.5 * 4096 -
				// 1000 = 1048 HU.
				double hu0 = m_PseudoPnts[i].getX() * 4096 - 1000;
				// The last band runs to the right end of the axis.
				double hu1 = i + 1 < m_PseudoPnts.length ? m_PseudoPnts[i + 1].getX() * 4096 - 1000 : HU_MAX;
				g2.setColor(m_PseudoColors[i]);
				// At least one pixel wide, so narrow bands stay visible.
				g2.fillRect((int) xOf(hu0, w), h - 10, Math.max(1, (int) (xOf(hu1, w) - xOf(hu0, w))), 6);
			}
		g2.setColor(Color.GRAY);
		g2.drawLine((int) xOf(HU_MIN, w), h - 12, (int) xOf(HU_MAX, w), h - 12);
		for (int hu = -1000; hu <= 3000; hu += 1000)
			g2.drawLine((int) xOf(hu, w), h - 14, (int) xOf(hu, w), h - 10);
		// In the error state the axis stays but the curves, the means and the slice mark are left
		// out.
		if (m_ErrorState)
		{
			g2.setColor(Color.RED);
			g2.drawString("-", w / 2, h / 2);
			return;
		}
		drawCurve(g2, m_MeanIn, m_ImplantColor, w, rowH);
		drawCurve(g2, m_MeanOut, Color.CYAN, w, rowH);
		g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] {3f, 3f}, 0f));
		if (m_MeanIn != null)
		{
			g2.setColor(m_ImplantColor);
			g2.drawLine((int) xOf(m_TotalMeanIn, w), 10, (int) xOf(m_TotalMeanIn, w), h - 14);
		}
		if (m_MeanOut != null)
		{
			g2.setColor(Color.CYAN);
			g2.drawLine((int) xOf(m_TotalMeanOut, w), 10, (int) xOf(m_TotalMeanOut, w), h - 14);
		}
		if (m_AxialSlice >= 0)
		{
			g2.setColor(CubeOrientation.AXIAL);
			// The slice mark sits at the top edge of its row, while the curve points sit at the
			// row centres.
			int y = (int) (10 + m_AxialSlice * rowH);
			g2.drawLine(0, y, w, y);
		}
	}

	private void drawCurve(Graphics2D g2, double[] v, Color c, int w, double rowH)
	{
		if (v == null || v.length == 0)
			return;
		Path2D.Double p = new Path2D.Double();
		for (int i = 0; i < v.length; i++)
		{
			// Values outside the axis are clamped to its ends, so the curve stays inside the
			// panel.
			double x = xOf(Math.max(HU_MIN, Math.min(HU_MAX, v[i])), w), y = 10 + (i + 0.5) * rowH;
			if (i == 0)
				p.moveTo(x, y);
			else
				p.lineTo(x, y);
		}
		g2.setStroke(new BasicStroke(1.5f));
		g2.setColor(c);
		g2.draw(p);
	}
}
