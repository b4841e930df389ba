/*
 * Provides a property-sheet control that edits a list of AttributeAction entries as a three-column
 * table, with Add and Del buttons beside it. AttributeTableModel holds the list. Each edit clones
 * the list, changes the copy, and then calls m_Proxy.fireAction so that the proxy reads back the
 * new list through getTarget. The proxy's putValutToControl feeds values from the edited object
 * into the model. The condition column gets its choices from a popup menu built from the tree's
 * clinical condition categories. The attribute column offers only the attributes of the condition
 * chosen in the same row.
 */
package sytavio.menueditor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import sytavio.auxs.AuxStuff;
import sytavio.enums.AttributeInputMethod;
import sytavio.enums.AttributeType;
import sytavio.enums.LogicOperationType;
import sytavio.menus.AttributeAction;

import cyrerex.datatips.DataTipManager;

import ralradex.tools.RxLogWriter;

/**
 *
 * This is actually a table that is enclosed in scroll pane.
 * Scroll pane is placed as a left most component into the property
 * sheet. Each row has in its first column editable listbox where clinical
 * condition lives. In second column one can select action that has to do wit
 * that condition, and in third column how to get data for that particular
 * condition in actions output
 *
 */

public class AttributeActionEditor extends FieldEditor {

	/**
	 * Created at the end of createControl. The model's add, delete and set methods call it, so it
	 * must exist before any edit reaches them.
	 */
	FieldProxy m_Proxy;

	public AttributeActionEditor(DragableTree tree, String name, Class clss, String field) {
		super(tree, name, clss, field);
	}

	/**
	 * Wraps the edited LinkedList of AttributeAction. Each row is one list entry, and the columns
	 * are condition, attribute type and input method.
	 */
	class AttributeTableModel extends AbstractTableModel {
		private LinkedList<AttributeAction> m_Preconditions;

		public LinkedList<AttributeAction> getTarget() {
			return m_Preconditions;
		}

		/**
		 * Replaces the whole list with the value coming from the edited object and redraws every
		 * row.
		 */
		public void targetChanged(Object x) {
			m_Preconditions = (LinkedList<AttributeAction>) x;
			fireTableDataChanged();
		}

		public void addRow() {
			// Clones before adding, so the list object that getTarget handed out earlier is left
			// unchanged and the proxy sees a distinct new list. With two rows, r is 2: the new
			// entry lands at index 2 and rows 2..2 are reported as inserted.
			m_Preconditions = (LinkedList<AttributeAction>) m_Preconditions.clone();
			int r = m_Preconditions.size();
			// A new row starts with an empty condition, HAS_CONDITION and ASK_USER.
			m_Preconditions.add(new AttributeAction("", AttributeType.HAS_CONDITION, AttributeInputMethod.ASK_USER));
			fireTableRowsInserted(r, r);

			m_Proxy.fireAction();
		}

		public void delRow(int r) {
			// The Del button passes JTable.getSelectedRow, which is -1 when nothing is selected,
			// so this guard turns that case into no change.
			if (r < 0 || r >= m_Preconditions.size()) {
				return;
			}
			m_Preconditions = (LinkedList<AttributeAction>) m_Preconditions.clone();
			m_Preconditions.remove(r);
			fireTableRowsDeleted(r, r);
			m_Proxy.fireAction();
		}

		@Override
		public int getRowCount() {
			if (m_Preconditions == null) {
				return 0;
			}
			return m_Preconditions.size();
		}

		@Override
		public int getColumnCount() {
			return 3;
		}

		public Object getValueAt(int row, int column) {
			// A null list or a null entry field throws NullPointerException here, which is logged
			// and shown as "?". Column 1 checks for null itself and shows an empty string instead.
			try {
				AttributeAction t = m_Preconditions.get(row);
				switch (column) {
					case 0:
						return t.m_CustomCondition;
					case 1:
						return t.m_AttributeType != null ? t.m_AttributeType.asString() : "";
					case 2:
						return t.m_AttributeInputMethod.asString();
				}
			} catch (NullPointerException e) {
				RxLogWriter.LOG.debug("Oops!" + e.getMessage());
				RxLogWriter.LOG.catching(e);
			}
			return "?";
		}

		@Override
		public String getColumnName(int column) {
			// Indexed by column 0 to 2, matching getColumnCount.
			String[] columnames = {"Condition", "Attribute", "Input Method"};
			return columnames[column];
		}

		public void setValueAt(Object value, int row, int column) {

			if (row >= m_Preconditions.size()) {
				return;
			}

			// Copy-on-write, as in addRow. The clone is shallow, so the old entry is not altered
			// but replaced with a new AttributeAction built from its two unchanged fields plus the
			// edited one.
			m_Preconditions = (LinkedList<AttributeAction>) m_Preconditions.clone();

			AttributeAction old = m_Preconditions.get(row);

			String cc = old.m_CustomCondition;
			AttributeType at = old.m_AttributeType;
			AttributeInputMethod av = old.m_AttributeInputMethod;

			switch (column) {
				case 0:
					cc = (String) value;
					break;
				case 1:
					// Text arrives either from the attribute popup menu or from an existing cell
					// and is turned back into an AttributeType here.
					at = AttributeType.fromString((String) value);
					break;
				case 2:
					av = AttributeInputMethod.fromString((String) value);
					break;
			}
			m_Preconditions.set(row, new AttributeAction(cc, at, av));

			m_Proxy.fireAction();
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			return true;
		}
	}

	/**
	 * Refills the attribute combo with every AttributeType from FIRST up to, but not including,
	 * END.
	 */
	private void refreshConditions(JComboBox conditions, JComboBox attributes) {
		attributes.removeAll();

		for (AttributeType at = AttributeType.FIRST; at != AttributeType.END; at = (AttributeType) at.next()) {
			attributes.addItem(at.asString());
		}
	}

	@Override
	protected JComponent createControl() {
		JPanel buttons = AuxStuff.createVerticalBox();
		JPanel adddel = AuxStuff.createVerticalBox();
		JPanel all = AuxStuff.createHorizontalBox();

		final AttributeTableModel model = new AttributeTableModel();
		final JTable table = new JTable(model);
		DataTipManager.get().register(table);

		table.setAlignmentY(Component.TOP_ALIGNMENT);

		final JComboBox cb0 = new JComboBox();

		TableColumn c0 = table.getColumnModel().getColumn(0);
		// The condition editor shows a popup with one submenu per ClinicalConditionCategory under
		// the tree root's ClinicalConditionRoot.
		c0.setCellEditor(new CellEditorWithPopupMenu() {
			@Override
			protected JPopupMenu createMenu(JTable table, int row, int col) {
				JPopupMenu menu = new JPopupMenu();
				RootDesc root = (RootDesc) m_Tree.getRoot();
				ClinicalConditionRoot conditions = root.getClinicalConditionRoot();
				for (ClinicalConditionCategory gry : conditions) {
					JMenu gmenu = new JMenu(gry.getNodeText());
					menu.add(gmenu);
					addSubMenu(gmenu, gry);
				}
				return menu;
			}
		});

		final JComboBox cb1 = new JComboBox();
		TableColumn c1 = table.getColumnModel().getColumn(1);
		c1.setCellEditor(new CellEditorWithPopupMenu() {
			@Override
			protected JPopupMenu createMenu(JTable table, int row, int col) {
				JPopupMenu menu = new JPopupMenu();

				// Reads the condition already in column 0 of the same row. If no clinical
				// condition has that name, the popup is empty.
				String ccn = (String) table.getModel().getValueAt(row, 0);

				ClinicalConditionRoot root = ((RootDesc) m_Tree.getRoot()).getClinicalConditionRoot();

				ClinicalConditionDesc cc = root.getClinicalCondition(ccn);
				if (cc != null) {

					for (AttributeType at : cc.getAttributes()) {
						if (at != null) {
							String text = at.asString();
							JMenuItem item = new JMenuItem(text);
							menu.add(item);
							item.addActionListener(new ActionListener() {
								@Override
								public void actionPerformed(ActionEvent ae) {
									// Stores the chosen text as the editor value and ends editing,
									// so the table passes it to setValueAt for column 1.
									m_EditorValue = text;
									fireEditingStopped();
								}
							});
						}
					}
				}
				return menu;
			}
		});

		JComboBox cb2 = new JComboBox();
		// The input-method column uses a plain combo editor listing every AttributeInputMethod
		// from FIRST up to END.
		for (AttributeInputMethod at = AttributeInputMethod.FIRST; at != AttributeInputMethod.END; at = (AttributeInputMethod) at.next()) {
			cb2.addItem(at.asString());
		}
		TableColumn c2 = table.getColumnModel().getColumn(2);
		c2.setCellEditor(new DefaultCellEditor(cb2));

		JComboBox cb3 = new JComboBox();
		for (LogicOperationType at = LogicOperationType.FIRST; at != LogicOperationType.END; at = (LogicOperationType) at.next()) {
			cb3.addItem(at.asString());
		}

		JButton addButton = new JButton("Add");
		JButton delButton = new JButton("Del");

		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				model.addRow();
			}
		});

		delButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// The selected row is passed straight to delRow, which ignores -1 or any index
				// past the end.
				model.delRow(table.getSelectedRow());
			}
		});

		JScrollPane scrollpane = new JScrollPane(table);

		all.add(scrollpane);
		all.add(buttons);

		buttons.add(adddel);
		buttons.add(Box.createVerticalGlue());

		adddel.add(addButton);
		adddel.add(delButton);

		addButton.setAlignmentY(Component.TOP_ALIGNMENT);
		delButton.setAlignmentY(Component.TOP_ALIGNMENT);

		m_Proxy = new FieldProxy() {
			@Override
			protected Object fetchValueFromControl(Object old) {
				// Returns the model's current list, which after any edit is the freshly cloned
				// copy.
				return model.getTarget();
			}

			@Override
			protected void putValutToControl(Object nw, boolean available) {
				// Repopulates the attribute combo and then loads the new list into the model.
				refreshConditions(cb0, cb1);
				model.targetChanged(nw);
			}
		};

		table.setPreferredScrollableViewportSize(new Dimension(480, 100));
		scrollpane.setAlignmentY(Component.TOP_ALIGNMENT);
		return all;
	}
}
