package belsatec.uikit;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

/**
 * Base of the module, settings and input panels: a panel laid out by a BoxLayout along one axis,
 * lined up left and top like the panels of PanelFactory, with a title border when a title is
 * given. Input panels keep their entry fields in m_Fields and the labels in m_LabelStrings
 * (same index), and read and write them by index.
 */
public class RxPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	/** labels of the entry fields, by field index */
	protected String[] m_LabelStrings = null;
	/** entry fields; null entries are fields that are not shown */
	protected JComponent[] m_Fields = null;
	/** set by subclasses for changes the fields do not report */
	protected boolean m_bIsDirty = false;

	/**
	 * @param nAxis Either BoxLayout.X_AXIS or BoxLayout.Y_AXIS
	 * @param strTitle title of the border, or null for none
	 */
	public RxPanel(int nAxis, String strTitle)
	{
		super();
		// BoxLayout must be given the very container it lays out, so it is built with this.
		setLayout(new BoxLayout(this, nAxis));
		// Left and top alignment keep panels nested in other BoxLayout panels flush with their
		// siblings instead of centred.
		setAlignmentX(Component.LEFT_ALIGNMENT);
		setAlignmentY(Component.TOP_ALIGNMENT);
		if (strTitle != null)
			PanelFactory.setTitleBorder(this, strTitle);
	}

	/**
	 * The text of a field: the text of a text field, the selected item of a combo box. A field
	 * that is not shown gives "".
	 */
	public String getFieldText(int idx)
	{
		// A missing array, an index out of range and a null entry are all treated as a field that
		// is not shown.
		if (m_Fields == null || idx < 0 || idx >= m_Fields.length || m_Fields[idx] == null)
			return "";
		JComponent field = m_Fields[idx];
		if (field instanceof JTextComponent)
			return ((JTextComponent) field).getText();
		if (field instanceof JComboBox)
		{
			Object item = ((JComboBox<?>) field).getSelectedItem();
			return item == null ? "" : item.toString();
		}
		return "";
	}

	/**
	 * Sets the text of a field (null clears it); a combo box selects the item with that text. A
	 * field that is not shown is left alone.
	 */
	public void setFieldText(int idx, String str)
	{
		if (m_Fields == null || idx < 0 || idx >= m_Fields.length || m_Fields[idx] == null)
			return;
		JComponent field = m_Fields[idx];
		if (field instanceof JTextComponent)
		{
			((JTextComponent) field).setText(str == null ? "" : str);
		}
		else if (field instanceof JComboBox)
		{
			@SuppressWarnings("unchecked")
			JComboBox<Object> combo = (JComboBox<Object>) field;
			// Clears the selection first, so null or a text matching no item leaves nothing
			// selected rather than the old item.
			combo.setSelectedIndex(-1);
			for (int i = 0; str != null && i < combo.getItemCount(); i++)
			{
				Object item = combo.getItemAt(i);
				// The first item whose toString equals the text exactly, case included, is
				// selected.
				if (item != null && str.equals(item.toString()))
				{
					combo.setSelectedIndex(i);
					break;
				}
			}
		}
	}

	/**
	 * @return the label of a field, or null
	 */
	public String getFieldLabel(int idx)
	{
		if (m_LabelStrings == null || idx < 0 || idx >= m_LabelStrings.length)
			return null;
		return m_LabelStrings[idx];
	}

	/**
	 * Empties every field: text fields get "", combo boxes no selection, date combos no date.
	 */
	public void clearFields()
	{
		if (m_Fields != null)
		{
			for (int n = 0; n < m_Fields.length; n++)
			{
				if (m_Fields[n] != null)
				{
					// A field is reset only by the first type it matches. For a DateComboBox, 0 is
					// the "no date" value.
					if (m_Fields[n] instanceof JTextComponent)
						((JTextComponent) m_Fields[n]).setText("");
					else if (m_Fields[n] instanceof JComboBox)
						((JComboBox<?>) m_Fields[n]).setSelectedIndex(-1);
					else if (m_Fields[n] instanceof DateComboBox)
						((DateComboBox) m_Fields[n]).setDateInt(0);
				}
			}
		}
	}

	/**
	 * True once a text field reports a change since the last setClean, or a subclass set
	 * m_bIsDirty; it stays true until setClean.
	 */
	public boolean isDirty()
	{
		if (m_Fields != null)
		{
			// The flag is sticky. Once a field reports a change, the loop stops and isDirty stays
			// true even if the field is later cleaned on its own. Only setClean resets it.
			for (int n = 0; n < m_Fields.length && m_bIsDirty == false; n++)
			{
				if (m_Fields[n] instanceof RxTextField && ((RxTextField) m_Fields[n]).isDirty())
					m_bIsDirty = true;
			}
		}
		return m_bIsDirty;
	}

	/**
	 * Marks the panel and its text fields as unchanged.
	 */
	public void setClean()
	{
		// Both the flag and every RxTextField must be cleaned, or the next isDirty would find a
		// dirty field and set the flag again.
		m_bIsDirty = false;
		if (m_Fields != null)
		{
			for (int n = 0; n < m_Fields.length; n++)
			{
				if (m_Fields[n] instanceof RxTextField)
					((RxTextField) m_Fields[n]).setClean();
			}
		}
	}

	/**
	 * Lets the user change the fields or not: text fields become (non-)editable, other fields
	 * enabled or disabled.
	 */
	public void setEditable(boolean bEditable)
	{
		if (m_Fields != null)
		{
			for (int n = 0; n < m_Fields.length; n++)
			{
				if (m_Fields[n] == null)
					continue;
				// Text fields are made read-only rather than disabled, so their text stays
				// selectable.
				if (m_Fields[n] instanceof JTextComponent)
					((JTextComponent) m_Fields[n]).setEditable(bEditable);
				else if (m_Fields[n] instanceof DateComboBox)
					((DateComboBox) m_Fields[n]).setEditable(bEditable);
				else
					m_Fields[n].setEnabled(bEditable);
			}
		}
	}

	/**
	 * Puts the keyboard focus into the first field that is shown.
	 */
	public void setInitialFocus()
	{
		if (m_Fields != null)
		{
			for (int n = 0; n < m_Fields.length; n++)
			{
				// Hidden or disabled fields cannot take the focus and are skipped. If none
				// qualifies, the panel itself asks for focus.
				if (m_Fields[n] != null && m_Fields[n].isShowing() && m_Fields[n].isEnabled())
				{
					m_Fields[n].requestFocusInWindow();
					return;
				}
			}
		}
		requestFocusInWindow();
	}

	/**
	 * Called when the panel's input is accepted; subclasses that keep edits override it.
	 */
	protected void onOK()
	{
	}

	/**
	 * Called when the panel's input is dropped; subclasses that keep edits override it.
	 */
	protected void onCancel()
	{
	}
}
