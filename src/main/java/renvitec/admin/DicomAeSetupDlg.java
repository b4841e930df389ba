package renvitec.admin;

import java.awt.Component;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDicomAe;

/**
 * Base of the dialogs that edit the type-specific attributes of one DICOM AE (printer, storage,
 * worklist, query/retrieve). A subclass adds its rows in addRows(); on OK the edited values are
 * written into a copy of the AE, which is saved on the imaging server; the given AE then holds the
 * stored values.
 */
@SuppressWarnings("serial")
public abstract class DicomAeSetupDlg extends RxDialog
{
	/**
	 * One edited attribute: a check box (int attribute 0/1), a text field (string attribute, or
	 * int attribute when numeric) or a combo box (string attribute, one of the given values).
	 */
	private static class Row
	{
		int m_AttribType;
		String m_Label;
		JComponent m_Field;
		boolean m_Numeric;
	}

	protected IImagingProxy m_ImagingProxy;
	protected CDicomAe m_CDicomAe;
	private final ArrayList<Row> m_Rows = new ArrayList<Row>();

	protected DicomAeSetupDlg(Frame owner, Component source, String title, IImagingProxy imagingProxy, CDicomAe cae)
	{
		super(owner, title, true, true);
		m_ImagingProxy = imagingProxy;
		m_CDicomAe = cae;
		addRows();
		createGUI();
		if (source != null)
			setLocationRelativeTo(source);
	}

	/**
	 * Adds the dialog's rows with addCheckBox, addTextField and addComboBox.
	 */
	protected abstract void addRows();

	protected void addCheckBox(int attribType, String label)
	{
		Row row = new Row();
		row.m_AttribType = attribType;
		JCheckBox box = new JCheckBox(label);
		box.setSelected(m_CDicomAe.getIntAttrib(attribType) > 0);
		row.m_Field = box;
		m_Rows.add(row);
	}

	protected void addTextField(int attribType, String label, boolean numeric)
	{
		Row row = new Row();
		row.m_AttribType = attribType;
		row.m_Label = label;
		row.m_Numeric = numeric;
		JTextField field = new JTextField(20);
		if (numeric) {
			field.setText(Integer.toString(m_CDicomAe.getIntAttrib(attribType)));
		}
		else {
			String value = m_CDicomAe.getStringAttrib(attribType);
			field.setText(value != null ? value : "");
		}
		row.m_Field = field;
		m_Rows.add(row);
	}

	protected void addComboBox(int attribType, String label, String[] values)
	{
		Row row = new Row();
		row.m_AttribType = attribType;
		row.m_Label = label;
		JComboBox<String> combo = new JComboBox<String>(values);
		String value = m_CDicomAe.getStringAttrib(attribType);
		if (value != null)
			combo.setSelectedItem(value);
		row.m_Field = combo;
		m_Rows.add(row);
	}

	private void createGUI()
	{
		ArrayList<String> labels = new ArrayList<String>();
		ArrayList<JComponent> fields = new ArrayList<JComponent>();
		JPanel boxes = PanelFactory.createEmptyPanel(1);
		for (Row row : m_Rows) {
			if (row.m_Field instanceof JCheckBox) {
				boxes.add(row.m_Field);
			}
			else {
				labels.add(row.m_Label);
				fields.add(row.m_Field);
			}
		}
		if (!labels.isEmpty()) {
			add(PanelFactory.createInputPanel(labels.toArray(new String[0]), fields.toArray(new JComponent[0]), null));
		}
		add(boxes);
		addOkCancelPanel();
		pack();
	}

	@Override
	protected void onOK()
	{
		CDicomAe edited = CDicomAe.cloneAe(m_CDicomAe);
		for (Row row : m_Rows) {
			if (row.m_Field instanceof JCheckBox) {
				edited.replaceAttribute(row.m_AttribType, ((JCheckBox) row.m_Field).isSelected() ? 1 : 0);
			}
			else if (row.m_Field instanceof JComboBox) {
				edited.replaceAttribute(row.m_AttribType, (String) ((JComboBox<?>) row.m_Field).getSelectedItem());
			}
			else {
				String text = ((JTextField) row.m_Field).getText().trim();
				if (row.m_Numeric) {
					try {
						edited.replaceAttribute(row.m_AttribType, Integer.parseInt(text));
					} catch (NumberFormatException e) {
						// The dialog stays open so the value can be corrected.
						JOptionPane.showMessageDialog(this, row.m_Label + ": " + text, getTitle(), JOptionPane.WARNING_MESSAGE);
						return;
					}
				}
				else {
					edited.replaceAttribute(row.m_AttribType, text);
				}
			}
		}
		try {
			CDicomAe stored = m_ImagingProxy.updateDicomAe(m_CDicomAe, edited);
			// The given AE is the caller's list entry (the DICOM settings' AE list): it takes the
			// stored values, so that the next Setup of it shows them.
			m_CDicomAe.setAe(stored.getAe());
			m_CDicomAe.setAttributes(stored.getAttributes());
		} catch (Throwable e) {
			RxLogWriter.LOG.error(e);
			JOptionPane.showMessageDialog(this, getTitle() + "\n" + e.getMessage(), RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
			return;
		}
		m_ReturnValue = IDOK;
		dispose();
	}

	@Override
	protected int getHelpCode()
	{
		return 920;
	}
}
