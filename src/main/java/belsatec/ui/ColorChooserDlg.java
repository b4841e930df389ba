/*
 * Dialog that wraps a JColorChooser, hides its built-in preview and shows the choice in its own
 * label instead. Each change in the chooser updates m_SelectedColor and the label. OK commits that
 * colour to m_CurrentColor and the IColorReceiver; Cancel restores the label to m_CurrentColor.
 * Both deselect the source button and hide the dialog, so it can be shown again with its last
 * committed colour.
 */
package belsatec.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import cyrerex.RomexisLookAndFeel;

public final class ColorChooserDlg extends RxDialog
{

	/**
	 * The pending choice; it becomes m_CurrentColor only on OK.
	 */
	Color m_SelectedColor = Color.BLUE;
	Color m_CurrentColor = Color.BLUE;
	protected JColorChooser m_ColorChooser;
	protected JLabel m_PreviewLabel;
	protected JPanel m_PreviewPanel;
	AbstractButton m_Source;
	/**
	 * Receives the colour on OK; may be null, in which case only getColor exposes it.
	 */
	IColorReceiver m_ColorReceiver;

	public ColorChooserDlg(Frame frameParent, IColorReceiver colorReceiver, AbstractButton source) {
		this(frameParent, colorReceiver, source, false);
	}

	public ColorChooserDlg(Frame frameParent, IColorReceiver colorReceiver, AbstractButton source, boolean modal) {
		super(frameParent, ResBase.L_CHOOSE_COLOR, modal, true);

		m_ColorReceiver = colorReceiver;
		m_Source = source;
		// create_GUI must run first: it packs the dialog, which getHeight needs below, and it
		// creates m_PreviewPanel, which gets its border at the end.
		create_GUI();
		if (frameParent != null) {
			setLocationRelativeTo(frameParent);
		} else if (source != null) {
			Point pt = new Point(source.getLocationOnScreen());
			// Without a parent the dialog opens at the source button's screen position, shifted
			// down by half its own height.
			pt.y += (getHeight() / 2);
			setLocation(pt);
		}
		m_PreviewPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Color.WHITE),
				ResImg.L_PREVIEW, 0, 0, RomexisLookAndFeel.getFont(), Color.WHITE));
	}

	public ColorChooserDlg(Dialog dialogParent, IColorReceiver colorReceiver, AbstractButton source, boolean modal,
			boolean isDark) {
		super(dialogParent, ResBase.L_CHOOSE_COLOR, modal, true, isDark);

		m_ColorReceiver = colorReceiver;
		m_Source = source;
		create_GUI();
		if (dialogParent != null) {
			setLocationRelativeTo(dialogParent);
		} else if (source != null) {
			Point pt = new Point(source.getLocationOnScreen());
			pt.y += (getHeight() / 2);
			setLocation(pt);
		}
		m_PreviewPanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createLineBorder(isDark ? Color.WHITE : Color.BLACK), ResImg.L_PREVIEW, 0, 0,
				RomexisLookAndFeel.getFont(), isDark ? Color.WHITE : Color.BLACK));
	}

	/**
	 * Shows the committed colour in the preview again, discarding any unconfirmed choice shown
	 * there.
	 */
	public void conclude() {
		m_PreviewLabel.setBackground(m_CurrentColor);
	}

	protected void onOK() {
		m_CurrentColor = m_SelectedColor;
		if (m_ColorReceiver != null) {
			m_ColorReceiver.setColor(m_CurrentColor);
		}
		if (m_Source != null) {
			m_Source.setSelected(false);
		}
		setVisible(false);
	}

	protected int getHelpCode() {
		return 20;
	}

	protected void onCancel() {
		m_PreviewLabel.setBackground(m_CurrentColor);
		if (m_Source != null) {
			m_Source.setSelected(false);
		}
		setVisible(false);
	}

	public Color getColor() {
		return m_CurrentColor;
	}

	/**
	 * Passing the colour to the chooser fires its change listener, which sets m_SelectedColor
	 * again as an opaque copy; a null colour skips the chooser and only clears the preview
	 * background.
	 */
	public void setColor(Color color) {
		m_CurrentColor = color;
		m_SelectedColor = color;
		m_PreviewLabel.setBackground(m_CurrentColor);
		if (m_ColorChooser != null && m_CurrentColor != null) {
			m_ColorChooser.setColor(m_CurrentColor);
		}
	}

	private void create_GUI() {
		Container contentPane = getContentPane();

		JPanel basePanel = PanelFactory.createEmptyPanel(1);

		m_PreviewLabel = new JLabel();
		m_PreviewLabel.setBackground(Color.blue);
		m_PreviewLabel.setOpaque(true);
		m_PreviewLabel.setPreferredSize(new Dimension(100, 75));

		m_PreviewPanel = new JPanel(new BorderLayout());
		m_PreviewPanel.add(m_PreviewLabel, BorderLayout.CENTER);

		m_ColorChooser = new JColorChooser(Color.CYAN);

		m_ColorChooser.getSelectionModel().addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				Color color = m_ColorChooser.getColor();

				// Rebuilding from red, green and blue drops any alpha, so the selected colour is
				// always opaque.
				m_SelectedColor = new Color(color.getRed(), color.getGreen(), color.getBlue());
				m_PreviewLabel.setOpaque(true);
				m_PreviewLabel.setBackground(m_SelectedColor);

			}
		});

		m_ColorChooser.getPreviewPanel().getParent().setVisible(false);

		basePanel.add(m_ColorChooser, BorderLayout.CENTER);
		basePanel.add(m_PreviewPanel, BorderLayout.PAGE_END);
		contentPane.add(basePanel);

		addOkCancelPanel();
		pack();

		// The first pack makes the content pane displayable and sized, so its Graphics and width
		// can be read here to check that the title fits.
		String title = getTitle();
		Graphics g = contentPane.getGraphics();
		FontMetrics fm = g.getFontMetrics();
		Rectangle2D r2d = fm.getStringBounds(title, g);
		// The title width plus 28 pixels; if that exceeds the packed width, the pane's minimum,
		// maximum, preferred and current sizes are all set to it and the dialog is packed again.
		int w = (int) r2d.getWidth() + 28;

		int width = contentPane.getWidth();
		if (w > width) {
			setResizable(true);
			Dimension d = contentPane.getMinimumSize();
			contentPane.setMinimumSize(new Dimension(w, d.height));
			contentPane.setMaximumSize(new Dimension(w, d.height));
			contentPane.setPreferredSize(new Dimension(w, d.height));
			contentPane.setSize(new Dimension(w, d.height));
			setResizable(false);
		}
		pack();

	}
}
