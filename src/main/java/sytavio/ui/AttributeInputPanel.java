package sytavio.ui;

import java.awt.Component;
import java.util.LinkedList;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import sytavio.enums.AttributeInputMethod;
import sytavio.enums.AttributeType;
import sytavio.menus.AttributeAction;
import sytavio.menus.DentalMenuItem;
import sytavio.notes.AttributeValue;

/**
 * Asks the user for the attributes a menu item leaves to the user (its ASK_USER attribute
 * actions): a check box for each yes/no attribute, a field for each measure, number or custom
 * text. For yes/no attributes naming a side or jaw the selected tooth's quadrant gives the
 * starting choice. The OK button stays disabled while a number field holds no number.
 */
public class AttributeInputPanel extends JPanel
{
	private final LinkedList<AttributeAction> m_Actions = new LinkedList<AttributeAction>();
	private final LinkedList<JComponent> m_Inputs = new LinkedList<JComponent>();
	private final JButton m_ButtonOK;

	/**
	 * @param dr the dental record (may be null)
	 * @param item the menu item being charted
	 * @param quadrant the quadrant (1 to 4) of the selected tooth, 0 for none
	 * @param okButton the dialog's OK button
	 */
	public AttributeInputPanel(DentalRecord dr, DentalMenuItem item, int quadrant, JButton okButton)
	{
		m_ButtonOK = okButton;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setOpaque(false);
		setAlignmentX(Component.LEFT_ALIGNMENT);
		if (item == null || item.getAttributeActions() == null)
			return;
		// m_Actions and m_Inputs are filled together, so index i of each always belongs to the
		// same attribute.
		for (AttributeAction aa : item.getAttributeActions())
		{
			if (aa.m_AttributeInputMethod != AttributeInputMethod.ASK_USER || aa.m_AttributeType == null)
				continue;
			AttributeType type = aa.m_AttributeType;
			String text = AttributeType.getButtonText(type);
			if (text == null)
				text = aa.m_CustomCondition != null ? aa.m_CustomCondition : type.asString();
			Class c = AttributeType.getClass(type);
			JComponent input;
			// A type without a value class is asked as yes/no.
			if (c == null || c == Boolean.class)
			{
				JCheckBox cb = new JCheckBox(text);
				cb.setOpaque(false);
				cb.setSelected(presetFromQuadrant(type, quadrant));
				input = cb;
				add(cb);
			}
			else
			{
				JPanel row = new JPanel();
				row.setOpaque(false);
				row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
				row.setAlignmentX(Component.LEFT_ALIGNMENT);
				row.add(new JLabel(text + " "));
				final JTextField tf = new JTextField(8);
				// Custom text fields accept anything; only number fields are checked as they
				// change.
				if (c != String.class)
				{
					tf.getDocument().addDocumentListener(new DocumentListener()
					{
						public void insertUpdate(DocumentEvent e) { validateNumbers(); }
						public void removeUpdate(DocumentEvent e) { validateNumbers(); }
						public void changedUpdate(DocumentEvent e) { validateNumbers(); }
					});
				}
				row.add(tf);
				input = tf;
				add(row);
			}
			m_Actions.add(aa);
			m_Inputs.add(input);
		}
		// Checks once up front so OK starts disabled while any number field is still empty, since
		// an empty text does not parse.
		validateNumbers();
	}

	/**
	 * Upper/lower and left/right start from the quadrant: 1 and 2 are upper, 1 and 4 the
	 * patient's right.
	 */
	private static boolean presetFromQuadrant(AttributeType type, int quadrant)
	{
		// Quadrant 0 (no tooth) or any value outside 1 to 4 leaves every box unticked.
		if (quadrant < 1 || quadrant > 4)
			return false;
		if (type == AttributeType.UPPER)
			return quadrant <= 2;
		if (type == AttributeType.LOWER)
			return quadrant >= 3;
		if (type == AttributeType.RIGHT)
			return quadrant == 1 || quadrant == 4;
		if (type == AttributeType.LEFT)
			return quadrant == 2 || quadrant == 3;
		return false;
	}

	private void validateNumbers()
	{
		if (m_ButtonOK == null)
			return;
		boolean ok = true;
		for (int i = 0; i < m_Actions.size(); i++)
		{
			Class c = AttributeType.getClass(m_Actions.get(i).m_AttributeType);
			if (c == Double.class || c == Integer.class)
				ok &= parse(c, ((JTextField) m_Inputs.get(i)).getText()) != null;
		}
		m_ButtonOK.setEnabled(ok);
	}

	private static Object parse(Class c, String s)
	{
		try
		{
			// Surrounding spaces are trimmed and a comma is read as the decimal point: " 3,5 "
			// parses as the Double 3.5.
			s = s.trim().replace(',', '.');
			if (c == Integer.class)
				return Integer.valueOf(s);
			return Double.valueOf(s);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	/**
	 * @return one value per asked attribute: Boolean for check boxes, Double or Integer for
	 *         numbers (left out when not a number), String for custom text
	 */
	public LinkedList<AttributeValue> getInputedAttributeValues()
	{
		LinkedList<AttributeValue> vals = new LinkedList<AttributeValue>();
		for (int i = 0; i < m_Actions.size(); i++)
		{
			AttributeAction aa = m_Actions.get(i);
			JComponent input = m_Inputs.get(i);
			Object value;
			if (input instanceof JCheckBox)
				value = Boolean.valueOf(((JCheckBox) input).isSelected());
			else
			{
				Class c = AttributeType.getClass(aa.m_AttributeType);
				String s = ((JTextField) input).getText();
				value = c == String.class ? s : parse(c, s);
				// An unparsable number is left out rather than sent as null, so the list can be
				// shorter than the attributes asked.
				if (value == null)
					continue;
			}
			vals.add(new AttributeValue(aa.m_CustomCondition, aa.m_AttributeType, value));
		}
		return vals;
	}
}
