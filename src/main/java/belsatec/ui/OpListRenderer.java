/*
 * Each list entry is drawn as a new horizontal panel with an icon and a text label. Plain String
 * values get a fixed image-operations icon and their own text. CImageOp values get an icon, a name
 * and a parameter summary, all chosen by operation code. The static helpers that map a code to
 * icon, name and parameter text are public. An explicit background set through setBackGround takes
 * priority over the selection and dark-mode colors.
 */
package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;

import sellemex.types.CImageOp;

/**
 * Cell renderer for the image operations list
 */
public class OpListRenderer extends DefaultListCellRenderer {
	
	/**
	 * When non-null, this color is the background of every cell whatever its selection or
	 * dark-mode state; null by default.
	 */
	private Color m_bgColor = null;
	private boolean m_isDarkMode = false;
	
	/**
	 * constructor
	 */
	public OpListRenderer() {
		this(false);
	}
	
	/**
	 * constructor
	 */
	public OpListRenderer(boolean isDarkMode) {
		super();
		
		setOpaque(true);
		setHorizontalAlignment(LEFT);
		setVerticalAlignment(CENTER);
		
		m_isDarkMode = isDarkMode;
	}

	public void setBackGround(Color bg) {
		m_bgColor = bg;
	}
  
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index,
			                                      boolean isSelected, boolean cellHasFocus) {
	
		// A fresh panel is built on every call, so dimming and a tooltip set for one cell stay on
		// that cell's panel only.
		DimmedPanel panel = new DimmedPanel();		
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setAlignmentX(0); panel.setAlignmentY(0);

		// Precedence is explicit background, then selected colors, then normal colors; with an
		// explicit background the panel foreground is not set at all.
		if (m_bgColor != null)
			panel.setBackground(m_bgColor);
		else if (isSelected) {
			panel.setBackground(m_isDarkMode ? Color.BLACK :list.getSelectionBackground());
			panel.setForeground(list.getSelectionForeground());			
		} else {
			panel.setBackground(m_isDarkMode ? LAFConstants.TOOLBAR_BACKGROUND_DARK : list.getBackground());
			panel.setForeground(list.getForeground());
		}
		panel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

		// A value that is neither a String nor a CImageOp yields a panel holding only its
		// background and border.
		if (value instanceof String) {
			ImageIcon icon;
			icon = ResImg.loadIcon("i_image_ops_20.png");
			JLabel iconLabel = new JLabel(icon);
			panel.add(iconLabel);

			JLabel nameLabel = new JLabel((String)value);
			if (m_isDarkMode) nameLabel.setForeground(Color.WHITE);
			panel.add(nameLabel);				

		} else if (value instanceof CImageOp) {
			CImageOp op = (CImageOp)value;
			
			int status = op.getStatus();		
			// operations with a status other than 1 are drawn dimmed
			if (status != 1)
				panel.setDimmed(true);

			int opCode = op.getOperationCode();
			ImageIcon icon = getImageOpIcon(opCode);
			if (icon != null) {
				JLabel iconLabel = new JLabel(icon);
				panel.add(iconLabel);
			} else
				panel.add(Box.createHorizontalStrut(20));

			String name = getImageOpName(opCode);
			String parms = getImageOpParms(op);
		
			String tooltip = null;
			// The colon is added only when parameters exist, e.g. opCode 1 with contrast 10 and
			// brightness -5 gives the contrast/brightness name followed by ":C:10 B:-5".
			String text = name + ((parms.length() > 0) ? (":" + parms) : "");
			if (op.getAnnotationNumber() != 0) {
				// A ROI label of up to three characters is appended as is; a longer one is
				// replaced by "ROI" in the label, and the full text with the long label goes into
				// the panel's tooltip.
				if (ResImg.L_ROI.length() <= 3)
					text += (' ' + ResImg.L_ROI);
				else {
					tooltip = text + ' '  + ResImg.L_ROI;
					text += ' '  + "ROI";					
				}
			}
			
			JLabel nameLabel = new JLabel(text);
			if (tooltip != null)
				panel.setToolTipText(tooltip);
			if (m_isDarkMode) nameLabel.setForeground(Color.WHITE);
			panel.add(nameLabel);				
		}

		return panel;
	}

	/**
	 * Codes 3, 5 and 7, and any code outside 1 to 13, return null; the renderer then adds a
	 * 20-pixel strut so names stay aligned with iconed rows. A load exception is logged and null
	 * is returned.
	 */
	public static ImageIcon getImageOpIcon(int opCode) {
		ImageIcon icon = null;
		try {
			if (opCode == 1) 
				icon = ResImg.loadIcon("i_adjust_contrast_20.png");
			else if (opCode == 2) 
				icon = ResImg.loadIcon("i_adjust_levels_20.png");
			else if (opCode == 3) 
				;
			else if (opCode == 4) 
				icon = ResImg.loadIcon("i_process_invert_20.png");
			else if (opCode == 5)
				;
			else if (opCode == 6) 
				icon = ResImg.loadIcon("i_process_lowpass_20.png");
			else if (opCode == 7) 
				;
			else if (opCode == 8) 
				icon = ResImg.loadIcon("i_process_median_20.png");
			else if (opCode == 9)
				icon = ResImg.loadIcon("i_process_unsharp_mask_20.png");
			else if (opCode == 10)
				icon = ResImg.loadIcon("i_adjust_contrast_20.png");
			else if (opCode == 11)
				icon = ResImg.loadIcon("i_process_opt_contrast_16.gif");
			else if (opCode == 12)
				icon = ResImg.loadIcon("i_process_ceph_20.png");
			else if (opCode == 13)
				icon = ResImg.loadIcon("i_local_contrast_20.png");
		} catch (Exception ex) {
			RxLogWriter.LOG.error("ImageOpHistoryDlg: getImageOpIcon:", ex);
		}

		return icon;
	}
	
	/**
	 * Only codes 1, 2, 9, 12 and 13 produce text; every other code returns an empty string.
	 * Examples: code 2 with min 10, max 200 and gamma 1.5 gives "[10,200] γ 1.5"; code 9 or 13
	 * with radius 3 and amount 0.75 gives "E:3 S:75", the amount shown as a percentage.
	 */
	public static String getImageOpParms(CImageOp cimageOp) {
		
		int opCode = cimageOp.getOperationCode();
		
		if (opCode == 1)  {
			int contrast = cimageOp.getContrast();
			int brightness = cimageOp.getBrightness();
			return "C:" + contrast + " B:" + brightness;
		} else if (opCode == 2) {
			int minVal = cimageOp.getMinVal();
			int maxVal = cimageOp.getMaxVal();
			double gamma = cimageOp.getGamma();
			return "[" + minVal + "," + maxVal + "] \u03b3 " + String.format("%.1f", gamma);
		} else if (opCode == 9)  {
			double radius = cimageOp.getFilterRadius();
			double amount = cimageOp.getFilterAmount();
			return "E:" + String.format("%.0f", radius) + " S:" + String.format("%.0f", amount * 100); 
		} else if (opCode == 13) {
			double radius = cimageOp.getFilterRadius();
			double amount = cimageOp.getFilterAmount();
			return "E:" + String.format("%.0f", radius) + " S:" + String.format("%.0f", amount * 100); 
		} else if (opCode == 12) {
			int nWedgeLeft = cimageOp.getCephWedgeLeft();
			int nWedgeRight = cimageOp.getCephWedgeRight();
			double dGamma = cimageOp.getCephGamma();
			boolean bLeft = cimageOp.getCephLeft();

			return "[" + nWedgeLeft + "," + nWedgeRight + "] \u03b3 " + 
				   String.format("%.1f", dGamma) + (bLeft ? " L":" R") ;
		}
		
		return "";
	}

	/**
	 * Returns an empty string for code 7 and for codes outside 1 to 13.
	 */
	public static String getImageOpName(int opCode) {
		String name =  "";
		if (opCode == 1) 
			name = ResImg.L_CONTR_BRIGHT;
		else if (opCode == 2) 
			name = ResImg.L_ADJUST_LEVELS;
		else if (opCode == 3) 
			name = ResImg.L_EMBOSS;
		else if (opCode == 4) 
			name = ResImg.L_INVERT;
		else if (opCode == 5) 
			name = ResImg.L_EQUALIZE;
		else if (opCode == 6) 
			name = ResImg.TIP_PROCESS_LOWPASS;
		else if (opCode == 7) 
			;
		else if (opCode == 8) 
			name = ResImg.TIP_PROCESS_MEDIAN;
		else if (opCode == 9)
			name = ResImg.TIP_PROCESS_UNSHARP_MASK;
		else if (opCode == 10) 
			name = ResImg.TIP_PROCESS_OPT_CONTRAST;
		else if (opCode == 11)
			name = ResImg.TIP_PROCESS_OPT_CONTRAST;
		else if (opCode == 12) 
			name = ResImg.L_CEPH_FILTER;
		else if (opCode == 13) 
			name = ResImg.L_LOCAL_CONTRAST_FILTER;

		return name;
	}
	

	/**
	 * Custom JPanel for rendering list items
	 * when dimmed, draws the panel itself, and also all children with Alpha composite
	 */
	private class DimmedPanel extends JPanel {
		private boolean m_dimmed = false;
		
		public void setDimmed(boolean dim) {
			m_dimmed = dim;
		}

		@Override
		public void paint(Graphics g) {
			
			Graphics2D g2d = (Graphics2D) g;
			
			// When dimmed, a 25% alpha SRC_OVER composite is set before super.paint, so
			// background, border and every child label are drawn at quarter opacity.
			if (m_dimmed) {
				Composite originalComposite = g2d.getComposite();
				float alpha = 0.25f;
				int type = AlphaComposite.SRC_OVER;
				AlphaComposite composite = AlphaComposite.getInstance(type, alpha);
				g2d.setComposite(composite);
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			}
			
			super.paint(g2d);
		}

	}
}
