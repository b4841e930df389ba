/*
 * Modal print-setup dialog that edits margins, paper orientation, an optional scale factor and two
 * print flags kept as local settings under integer keys. createGUI builds the form and fills it
 * from CLocalSettings. onOK compares each field with its stored value and writes only the changed
 * ones through updateSetting, which stores them for this workstation's device ID. Scale uses key
 * 35, margins 70–73, orientation 74 (stored as combo index + 1), the system-dialog flag 75 and
 * fit-to-page 76.
 */
package renvitec.ui;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;

import solmetra.typesg.Device;

/**
 * print setup dialog
 */

public final class ImgPrintSetupDlg extends RxDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Parent of the error message shown when saving a setting fails.
	 */
	private Frame				m_Owner;
	private JTextField			m_ScaleFactorField;
	private JTextField			m_MarginLeftField;
	private JTextField			m_MarginRightField;
	private JTextField			m_MarginTopField;
	private JTextField			m_MarginBottomField;
	private JComboBox<String>	m_OrientationCombo;
	private JCheckBox			m_ShowSysPrintDlgCB;
	private JCheckBox			m_FitToPageCB;
	private Device				m_ClientWS;
	private IBaseProxy			m_BaseProxy;
	/**
	 * When false, m_ScaleFactorField is never created, so every use of it must check this flag
	 * first.
	 */
	private boolean				m_ScaleEnabled;

	/**
	 * constructor
	 */
	public ImgPrintSetupDlg(Frame owner, Component source, Device clientWorkstation,
			IBaseProxy baseProxy, boolean scaleOption) {
		super(owner, RxText.L_PRINT_SETUP, true, true);
		m_Owner = owner;
		m_ClientWS = clientWorkstation;
		m_BaseProxy = baseProxy;
		m_ScaleEnabled = scaleOption;
		// createGUI calls pack, so the dialog has its size before it is positioned.
		createGUI();
		if (source != null)
			setLocationRelativeTo(source);
		else
			setLocationRelativeTo(owner);
	}

	/**
	 * cancel dialog
	 */
	@Override
	public void onCancel() {
		// Closes without writing any setting.
		dispose();
	}

	/**
	 * return Help-Code
	 */
	@Override
	protected int getHelpCode() {
		return 40;
	}

	/**
	 * OK pressed - save settings and dialog is left <br>
	 */
	@Override
	public void onOK() {
		// Skipped when the scale field was never built.
		if (m_ScaleEnabled) {
			// now get the scaling
			String scale = m_ScaleFactorField.getText();
			// check
			int percent = 100;
			// An empty field keeps 100, and text such as "12a" is logged and also falls back to
			// 100.
			if (scale != null && scale.length() > 0) {
				try {
					percent = Integer.parseInt(scale);
				} catch (Exception ex) {
					RxLogWriter.LOG.debug("ImgPrintSetup, invalid number: " + scale);
					percent = 100;
				}
			}
			// check if the percent has changed
			int old_scale = CLocalSettings.getIntVal(35, 100);
			// Only a changed value is checked. For example, typing 90 when 100 is stored shows the
			// message and returns, leaving the dialog open with no margin, orientation or flag
			// written.
			if (percent != old_scale) {
				if (percent < 100) {
					JOptionPane.showMessageDialog(this, "Only scales >= 100 accepted", getTitle(),
							JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				// save it here
				LocalSetting set = new LocalSetting();
				set.setIntValue(percent);
				updateSetting(35, set);
			}
		}
		// Update top margin
		updateMargin(m_MarginTopField, 72);
		// Update bottom margin
		updateMargin(m_MarginBottomField, 73);
		// Update left margin
		updateMargin(m_MarginLeftField, 70);
		// Update right margin
		updateMargin(m_MarginRightField, 71);
		// Now handle the paper orientation
		int orientation = m_OrientationCombo.getSelectedIndex();
		// getSelectedIndex is -1 when nothing is selected, and then the stored orientation is left
		// unchanged.
		if (orientation >= 0) {
			int old_orientation = CLocalSettings.getIntVal(74, -1);
			// The stored value is index + 1. With LANDSCAPE (index 1) and a stored 2, 1 equals 2 -
			// 1 and nothing is written. With nothing stored, the default -1 gives -2, so any
			// selection is saved.
			if (orientation != old_orientation - 1) {
				// got changed
				LocalSetting ls = new LocalSetting();
				ls.setIntValue(orientation + 1);
				updateSetting(74, ls);
			}
		}
		// Now check the checkbox
		int showSysDlg = m_ShowSysPrintDlgCB.isSelected() ? 1 : 0;
		// The default 1 matches the one createGUI uses, so unticking the box when no value is
		// stored writes 0.
		int oldsysDlg = CLocalSettings.getIntVal(75, 1);
		if (showSysDlg != oldsysDlg) {
			LocalSetting ls = new LocalSetting();
			ls.setIntValue(showSysDlg);
			updateSetting(75, ls);
		}
		// Now check the checkbox
		int fitToPage = m_FitToPageCB.isSelected() ? 1 : 0;
		int oldFitToPage = CLocalSettings.getIntVal(76, 1);
		if (fitToPage != oldFitToPage) {
			LocalSetting ls = new LocalSetting();
			ls.setIntValue(fitToPage);
			updateSetting(76, ls);
		}
		// Reached even when an update failed, because updateSetting reports errors without
		// throwing.
		dispose();
	}

	/**
	 * Building the whole GUI <br>
	 */
	private void createGUI() {
		// Init TextFields
		m_MarginLeftField = new RxTextField(4, 5);
		m_MarginRightField = new RxTextField(4, 5);
		m_MarginTopField = new RxTextField(4, 5);
		m_MarginBottomField = new RxTextField(4, 5);
		// Index order defines the stored value: PORTRAIT becomes 1 and LANDSCAPE becomes 2.
		String str[] = { "PORTRAIT", "LANDSCAPE" };
		m_OrientationCombo = new JComboBox<String>(str);
		// Compose Panel
		JPanel ip;
		// Labels and components are paired by position, so both arrays must keep the same order
		// and length.
		if (m_ScaleEnabled) {
			m_ScaleFactorField = new RxTextField(3, 4);
			JPanel scale = PanelFactory.createEmptyPanel(0);
			scale.add(m_ScaleFactorField);
			scale.add(PanelFactory.createFillerX());
			scale.add(new JLabel("%"));
			String labels[] = { "Scale factor for intraoral images",
					ResImg.L_PRINT_PAGE_SETUP_TOP_MARGIN, ResImg.L_PRINT_PAGE_SETUP_BOTTOM_MARGIN,
					ResImg.L_PRINT_PAGE_SETUP_LEFT_MARGIN, ResImg.L_PRINT_PAGE_SETUP_RIGHT_MARGIN,
					ResImg.L_PRINT_PAGE_SETUP_ORIENTATION };
			JComponent rfields[] = { scale, m_MarginTopField, m_MarginBottomField,
					m_MarginLeftField, m_MarginRightField, m_OrientationCombo };
			ip = PanelFactory.createInputPanel(labels, rfields, null);
		} else {
			String labels[] = { ResImg.L_PRINT_PAGE_SETUP_TOP_MARGIN,
					ResImg.L_PRINT_PAGE_SETUP_BOTTOM_MARGIN, ResImg.L_PRINT_PAGE_SETUP_LEFT_MARGIN,
					ResImg.L_PRINT_PAGE_SETUP_RIGHT_MARGIN, ResImg.L_PRINT_PAGE_SETUP_ORIENTATION };
			JComponent rfields[] = { m_MarginTopField, m_MarginBottomField, m_MarginLeftField,
					m_MarginRightField, m_OrientationCombo };
			ip = PanelFactory.createInputPanel(labels, rfields, null);
		}
		m_FitToPageCB = new JCheckBox("Shrink To Fit To Page");
		add(m_FitToPageCB);
		add(ip);
		m_ShowSysPrintDlgCB = new JCheckBox("Show operating system's Print dialog");
		add(m_ShowSysPrintDlgCB);

		addOkCancelPanel();
		// Sizes come from the field column counts, because the values are filled in only after
		// packing.
		pack();
		// now copy the values
		if (m_ScaleEnabled) {
			int scale = CLocalSettings.getIntVal(35, 100);
			m_ScaleFactorField.setText(Integer.toString(scale));
		}
		// Get top margin
		double topMargin = CLocalSettings.getDoubleValue(72, 10);
		// With no stored value the default is 10. Zero or negative values leave the field empty.
		if (topMargin > 0)
			m_MarginTopField.setText(Double.toString(topMargin));
		// Get bottom margin
		double bottomMargin = CLocalSettings.getDoubleValue(73, 10);
		if (bottomMargin > 0)
			m_MarginBottomField.setText(Double.toString(bottomMargin));
		// Get left margin
		double leftMargin = CLocalSettings.getDoubleValue(70, 10);
		if (leftMargin > 0)
			m_MarginLeftField.setText(Double.toString(leftMargin));
		// Get right margin
		double rightMargin = CLocalSettings.getDoubleValue(71, 10);
		if (rightMargin > 0)
			m_MarginRightField.setText(Double.toString(rightMargin));
		// Now get the orientation
		int io = CLocalSettings.getIntVal(74, 2);
		// Only 1 and 2 select an item. Any other value leaves the combo empty, and onOK then does
		// not touch the setting.
		if (io > 0 && io < 3)
			m_OrientationCombo.setSelectedIndex(io - 1);
		else
			m_OrientationCombo.setSelectedIndex(-1);
		// Now get the showSysDlg flag
		int isys = CLocalSettings.getIntVal(75, 1);
		m_ShowSysPrintDlgCB.setSelected(isys == 1);
		// Now get the fitToPage flag
		int ifitToPage = CLocalSettings.getIntVal(76, 1);
		m_FitToPageCB.setSelected(ifitToPage == 1);
	}

	/**
	 * Writes one margin only when it changed: parsable text is compared with the stored double, an
	 * empty field clears a previously positive margin, and unparsable text is logged and ignored.
	 * For example, "12.5" against a stored 10.0 writes 12.5.
	 */
	private void updateMargin(JTextField field, int firstKey) {
		// Get margin
		String smargin = field.getText();
		// check
		if (smargin != null && smargin.length() > 0) {
			double margin;
			try {
				margin = Double.valueOf(smargin);
			} catch (NumberFormatException ex) {
				RxLogWriter.LOG.debug("ImgPrintSetup, invalid number: " + smargin);
				return;
			}
			// check if the value has changed
			double old_margin = CLocalSettings.getDoubleValue(firstKey, -1);
			// This is an exact double comparison, and "10" and "10.0" both parse to 10.0, so
			// neither counts as a change.
			if (margin != old_margin) {
				// got changed
				LocalSetting ls = new LocalSetting();
				ls.setDoubleValue(margin);
				updateSetting(firstKey, ls);
			}
		} else {
			// Check if margin was set before
			double old_margin = CLocalSettings.getDoubleValue(firstKey, -1);
			// An empty field writes nothing unless a positive margin was stored before.
			if (old_margin > 0) {
				// Then store an empty setting
				LocalSetting ls = new LocalSetting();
				updateSetting(firstKey, ls);
			}
		}
	}

	/**
	 * update settings
	 * 
	 * @param firstKey key for new setting
	 * @param setting new setting
	 */
	private void updateSetting(int firstKey, LocalSetting setting) {
		// Catches every Throwable, so a failed save shows a message in the owner frame and onOK
		// continues with the next setting.
		try {
			// The setting is keyed by both key and client device ID, so each workstation has its
			// own values.
			DbTools.updateSetting(m_BaseProxy, firstKey, m_ClientWS.getDeviceID(), setting);
		} catch (Throwable ex) {
			JOptionPane.showMessageDialog(m_Owner, ex.getMessage(), "Local Settings",
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
