package sellemex.cadcam;

import java.awt.Component;
import java.io.Serializable;

import javax.swing.JTextField;

/**
 * A characterization mark on a restoration's tooth picture in a lab order: its number, the place
 * clicked on the picture, its description and its state (2 while its description is being
 * entered, 3 once it is described). The dialog showing it is its parent and is repainted when
 * the state changes.
 */
public class ShadeCharacter implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Not serialized: after deserialization both are null until resetParent and
	 * setDescriptionField.
	 */
	private transient Component m_Parent;
	private int m_AreaNumber;
	private int m_AreaX;
	private int m_AreaY;
	private int m_State;
	/**
	 * Starts empty, never null unless set so.
	 */
	private String m_Description = "";
	private transient JTextField m_DescriptionField;

	public ShadeCharacter(Component parent, int areaNumber, int areaX, int areaY) {
		m_Parent = parent;
		m_AreaNumber = areaNumber;
		m_AreaX = areaX;
		m_AreaY = areaY;
	}

	/**
	 * Points the mark at a new dialog showing it; the text field of the old dialog is dropped.
	 */
	public void resetParent(Component parent) {
		m_Parent = parent;
		m_DescriptionField = null;
	}

	public int getAreaNumber() {
		return m_AreaNumber;
	}

	public int getAreaX() {
		return m_AreaX;
	}

	public int getAreaY() {
		return m_AreaY;
	}

	public int getState() {
		return m_State;
	}

	public void setState(int state) {
		m_State = state;
		// Without a parent, such as after deserialization, the state is only stored.
		if (m_Parent != null) {
			m_Parent.repaint();
		}
	}

	public String getDescription() {
		return m_Description;
	}

	public void setDescription(String description) {
		m_Description = description;
	}

	public JTextField getDescriptionField() {
		return m_DescriptionField;
	}

	public void setDescriptionField(JTextField descriptionField) {
		m_DescriptionField = descriptionField;
	}
}
