/*
 * Shows the attributes of the clinical condition named by the edited DentalMenuItem. Beside each
 * attribute it shows the input method taken from a Hashtable keyed by AttributeType, and that
 * Hashtable is the field value. editableObjectChanged records which condition applies and the
 * proxy supplies the map. Both then call refresh, which recounts rows from that condition's
 * attribute list. Only the input-method column can be edited. Each edit clones the map, updates
 * the copy and calls fireAction so the proxy returns the new map.
 */
package sytavio.menueditor;

import java.awt.Dimension;
import java.util.Hashtable;
import java.util.LinkedList;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import sytavio.enums.AttributeInputMethod;
import sytavio.enums.AttributeType;
import sytavio.menus.DentalMenuItem;

import cyrerex.datatips.DataTipManager;

public class AttributeSpecifierEditor extends FieldEditor {

	private FieldProxy m_Proxy;
	/**
	 * Name of the clinical condition of the current DentalMenuItem, or null when the edited object
	 * is not one.
	 */
	private String m_LastClinicalCondition;
	private AttributeSpecifierTableModel m_TableModel;
	/**
	 * Row count set by refresh. It is zero when there is no condition name or no condition with
	 * that name.
	 */
	private int m_Rows;
	private Hashtable<AttributeType, AttributeInputMethod> m_AttributeSpecifiers;
	private LinkedList<AttributeType> m_ConditionAttributes;

	public AttributeSpecifierEditor(DragableTree tree, String name, Class clss, String field) {
		super(tree, name, clss, field);
	}

	class AttributeSpecifierTableModel extends AbstractTableModel {

		public void refresh() {
			// When the condition is missing, m_ConditionAttributes keeps its old list, but m_Rows
			// is zero so no row reads it.
			ClinicalConditionRoot root = ((RootDesc) m_Tree.getRoot()).getClinicalConditionRoot();
			m_Rows = 0;
			if (m_LastClinicalCondition != null) {
				ClinicalConditionDesc cc = root.getClinicalCondition(m_LastClinicalCondition);
				if (cc != null) {
					m_ConditionAttributes = cc.getAttributes();
					m_Rows = m_ConditionAttributes.size();
				}
			}
			fireTableDataChanged();
		}

		@Override
		public int getRowCount() {
			return m_Rows;
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public Object getValueAt(int row, int column) {

			if (column == 0) {
				return m_ConditionAttributes.get(row).asString();
			}
			AttributeType at = m_ConditionAttributes.get(row);
			// Attributes with no entry in the map are displayed as ASK_USER.
			if (m_AttributeSpecifiers.containsKey(at)) {
				return m_AttributeSpecifiers.get(at).asString();
			}
			return AttributeInputMethod.ASK_USER.asString();
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			// Copy-on-write: the map handed out earlier by the proxy stays unchanged, and
			// fetchValueFromControl returns this new clone.
			m_AttributeSpecifiers = (Hashtable<AttributeType, AttributeInputMethod>) m_AttributeSpecifiers.clone();
			if (column == 1) {
				m_AttributeSpecifiers.put(m_ConditionAttributes.get(row), AttributeInputMethod.fromString((String) value));
			}
			m_Proxy.fireAction();
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			// Only the input method can be edited. Attribute names come from the clinical
			// condition.
			return column == 1;
		}

		@Override
		public String getColumnName(int column) {
			return column == 0 ? "Attribute" : "Input Method";
		}
	}

	@Override
	protected void editableObjectChanged(Object object) {
		if (object instanceof DentalMenuItem) {
			DentalMenuItem menu = (DentalMenuItem) object;
			// When the item's condition name differs from the stored one, the stored name is
			// replaced. A stored null also counts as different.
			if (!menu.getCustomClinicalConditon().equals(m_LastClinicalCondition)) {
				m_LastClinicalCondition = menu.getCustomClinicalConditon();
			}
		} else {
			m_LastClinicalCondition = null;
		}
		m_TableModel.refresh();
	}

	@Override
	protected JComponent createControl() {
		m_TableModel = new AttributeSpecifierTableModel();
		final JTable table = new JTable(m_TableModel);
		DataTipManager.get().register(table);

		JComboBox cb0 = new JComboBox();
		for (AttributeType at = AttributeType.FIRST; at != AttributeType.END; at = (AttributeType) at.next()) {
			cb0.addItem(at.asString());
		}
		TableColumn c0 = table.getColumnModel().getColumn(0);
		c0.setCellEditor(new DefaultCellEditor(cb0));

		JComboBox cb1 = new JComboBox();
		for (AttributeInputMethod at = AttributeInputMethod.FIRST; at != AttributeInputMethod.END; at = (AttributeInputMethod) at.next()) {
			cb1.addItem(at.asString());
		}
		TableColumn c1 = table.getColumnModel().getColumn(1);
		c1.setCellEditor(new DefaultCellEditor(cb1));

		m_Proxy = new FieldProxy() {
			@Override
			protected Object fetchValueFromControl(Object old) {
				return m_AttributeSpecifiers;
			}

			@Override
			protected void putValutToControl(Object nw, boolean available) {
				// The map is stored before refresh so that redrawn cells look up input methods in
				// the new value.
				m_AttributeSpecifiers = (Hashtable<AttributeType, AttributeInputMethod>) nw;
				m_TableModel.refresh();
			}
		};

		table.setPreferredScrollableViewportSize(new Dimension(200, 100));

		JComponent control = new JScrollPane(table);
		return control;
	}
}
