package sytavio.ui;

import java.io.File;
import java.util.LinkedList;

import ralradex.tools.RxTimeTools;

import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import sytavio.enums.NumericInputType;
import sytavio.materials.AMaterial;
import sytavio.menueditor.RootDesc;
import sytavio.menus.DentalMenuItem;
import sytavio.notes.ADentalNote;
import sytavio.notes.AttributeValue;

/**
 * One entry of an opened menu in a ProgressMenuView: a clinical content menu item together with
 * its place in the opened tree (its father and, once opened, its children) and the input the user
 * gave for it (number, text, attributes, material, an attached file).
 */
public class MenuViewItem
{
	private final MenuViewItem m_Father;
	private final String m_Prefix;
	private final DentalMenuItem m_MenuItem;
	private LinkedList<MenuViewItem> m_Children;
	private boolean m_Expanded;

	/** The clinical content the item belongs to; null outside a dental record. */
	RootDesc m_ClinicalContent;

	private NumericInputType m_InputType = NumericInputType.NONE;
	private double m_InputValue;
	private String m_InputText;
	private LinkedList<AttributeValue> m_Attributes = new LinkedList<AttributeValue>();
	private AMaterial m_Material;
	private String m_MaterialLot;

	/** The file chosen for an attachment item (input type FILE). */
	public File m_Attach;

	/**
	 * The note charted provisionally for this item while its input dialog is open without
	 * blocking; the dialog copies its input to it as well.
	 */
	public ADentalNote m_ProvisionalWW;

	/**
	 * @param father the item this one was opened from, null for the top of a menu
	 * @param prefix text shown in front of the item's description
	 * @param item the clinical content menu item
	 */
	public MenuViewItem(MenuViewItem father, String prefix, DentalMenuItem item)
	{
		m_Father = father;
		// An empty prefix rather than null lets getDescription concatenate without a check.
		m_Prefix = prefix == null ? "" : prefix;
		m_MenuItem = item;
		// Children copy the clinical content when they are made, so it must be set on the top item
		// before getChildren is first called.
		if (father != null)
			m_ClinicalContent = father.m_ClinicalContent;
		// Without a menu item the input type stays NONE.
		if (item != null)
			m_InputType = item.getInputType();
	}

	public DentalMenuItem getMenuItem()
	{
		return m_MenuItem;
	}

	public MenuViewItem getFather()
	{
		return m_Father;
	}

	public RootDesc getClinicalContent()
	{
		return m_ClinicalContent;
	}

	/**
	 * The sub menus as items, made on first use; null for a leaf.
	 */
	public LinkedList<MenuViewItem> getChildren()
	{
		// Built once. Hidden sub menus are left out, so a menu whose sub menus are all hidden gets
		// an empty list, not null, and still counts as having children.
		if (m_Children == null && m_MenuItem != null)
		{
			LinkedList<DentalMenuItem> subs = m_MenuItem.getSubMenus();
			if (subs != null && !subs.isEmpty())
			{
				m_Children = new LinkedList<MenuViewItem>();
				for (DentalMenuItem dmi : subs)
					if (!dmi.isHidden())
						m_Children.add(new MenuViewItem(this, "", dmi));
			}
		}
		return m_Children;
	}

	public boolean isExpanded()
	{
		return m_Expanded;
	}

	public void setExpanded(boolean expanded)
	{
		m_Expanded = expanded;
	}

	/**
	 * The text of the item: the prefix and the item's description, with the father's text put in
	 * for a [parent] tag and the text typed so far for a [t] tag.
	 */
	public String getDescription(DentalRecord dr)
	{
		// Without a menu item only the prefix is shown.
		if (m_MenuItem == null)
			return m_Prefix;
		String txt = m_MenuItem.getDescription();
		if (txt == null)
			txt = "";
		if (txt.indexOf("[parent]") >= 0)
		{
			// At the top of a menu [parent] becomes empty.
			String parent = m_Father == null || m_Father.getMenuItem() == null ? ""
					: DentalMenuItem.stripDescription(m_Father.getMenuItem().getDescription());
			txt = ADentalNote.plugin(txt, "[parent]", parent == null ? "" : parent);
		}
		// The [t] tag stays in the text until text has been given.
		if (m_InputText != null && txt.indexOf("[t]") >= 0)
			txt = ADentalNote.plugin(txt, "[t]", m_InputText);
		return m_Prefix + txt;
	}

	public NumericInputType getInputType()
	{
		return m_InputType;
	}

	public double getInputValue()
	{
		return m_InputValue;
	}

	public String getInputText()
	{
		return m_InputText;
	}

	public int getMaterialID()
	{
		// 0 means no material.
		return m_Material == null ? 0 : m_Material.getMaterialID();
	}

	/** The material chosen, null for none. */
	AMaterial getMaterial()
	{
		return m_Material;
	}

	public String getMaterialLot()
	{
		return m_MaterialLot;
	}

	public LinkedList<AttributeValue> getAttributeValues()
	{
		return m_Attributes;
	}

	public void setNumericInput(NumericInputType type, double value)
	{
		m_InputType = type;
		m_InputValue = value;
	}

	/**
	 * Root canal input (MAF or canal lengths) is kept as the text the user gave.
	 */
	public void setMAFInput(NumericInputType type, String value)
	{
		m_InputType = type;
		m_InputText = value;
	}

	public void setInputText(String text)
	{
		m_InputText = text;
	}

	public void setAttributes(LinkedList<AttributeValue> values)
	{
		// The list given is kept as it is; null becomes an empty list, so callers never get null.
		m_Attributes = values == null ? new LinkedList<AttributeValue>() : values;
	}

	public void setMaterial(AMaterial material, String lot)
	{
		m_Material = material;
		m_MaterialLot = lot;
	}

	/**
	 * The reference text of an image in notes and titles: its date and its ID.
	 */
	public static String formImageRefString(ImageInfo info)
	{
		if (info == null)
			return "";
		String date = info.getImageDate() > 0 ? RxTimeTools.formatDate(info.getImageDate()) : "";
		// With no date, "image  #42" has its double space collapsed to "image #42".
		return ("image " + date + " #" + info.getImageID()).replace("  ", " ");
	}

	public static String formImageRefString(CImage image)
	{
		if (image == null)
			return "";
		return formImageRefString(image.getImageInfo());
	}

	@Override
	public String toString()
	{
		// Without a record, a [parent] or [t] tag is still filled from the item's own data.
		return getDescription(null);
	}
}
