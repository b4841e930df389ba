/*
 * Checks three things without showing a window. First, the description of a child menu item, with
 * its father's text and the typed text put in. Second, the image reference string with and without
 * a date. Third, which attribute values an AttributeInputPanel reports before the user has entered
 * anything.
 */
package sytavio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedList;

import javax.swing.JButton;

import org.junit.Test;

import sellemex.typesg.ImageInfo;

import sytavio.enums.AttributeInputMethod;
import sytavio.enums.AttributeType;
import sytavio.menus.AttributeAction;
import sytavio.menus.DentalMenuItem;
import sytavio.notes.AttributeValue;

/**
 * The texts of charted menu items and image references, and the attributes asked for
 * when charting.
 */
public class MenuViewItemTest
{
	@Test
	public void descriptionTakesFatherAndTypedText()
	{
		DentalMenuItem father = new DentalMenuItem(1, "crown");
		DentalMenuItem child = new DentalMenuItem(2, "[parent]remade:[t]");
		father.add(child);
		// The top item wraps the father and its first child wraps the child menu item. A leaf such
		// as that child gives null, not an empty list, from getChildren.
		MenuViewItem top = new MenuViewItem(null, "", father);
		MenuViewItem item = top.getChildren().getFirst();
		// [parent] becomes the father's text at once, while [t] stays as written until
		// setInputText. After that it becomes a space followed by the typed text, so "remade:[t]"
		// turns into "remade: porcelain".
		assertEquals("crown remade:[t]", item.getDescription(null));
		item.setInputText("porcelain");
		assertEquals("crown remade: porcelain", item.getDescription(null));
		assertNull(item.getChildren());
	}

	@Test
	public void imageReferenceNamesDateAndID()
	{
		ImageInfo info = new ImageInfo();
		info.setImageID(42);
		assertEquals("image #42", MenuViewItem.formImageRefString(info));
		info.setImageDate(20261212);
		assertTrue(MenuViewItem.formImageRefString(info).endsWith(" #42"));
		assertFalse(MenuViewItem.formImageRefString(info).equals("image #42"));
	}

	@Test
	public void attributesStartFromQuadrantAndNeedNumbers()
	{
		DentalMenuItem dmi = new DentalMenuItem(3, "lesion");
		dmi.getAttributeActions().add(new AttributeAction("Lesion", AttributeType.UPPER, AttributeInputMethod.ASK_USER));
		dmi.getAttributeActions().add(new AttributeAction("Lesion", AttributeType.WIDTH, AttributeInputMethod.ASK_USER));
		dmi.getAttributeActions().add(new AttributeAction("Lesion", AttributeType.LOWER, AttributeInputMethod.SET));
		JButton ok = new JButton("OK");
		// With quadrant 2, only the UPPER action, which asks the user, is reported, and its value
		// is TRUE. The SET action for LOWER and the unanswered WIDTH do not appear in the list.
		AttributeInputPanel panel = new AttributeInputPanel(null, dmi, 2, ok);
		// a width is asked for but not yet given
		assertFalse(ok.isEnabled());
		LinkedList<AttributeValue> vals = panel.getInputedAttributeValues();
		assertEquals(1, vals.size());
		assertEquals(AttributeType.UPPER, vals.getFirst().m_AttributeType);
		assertEquals(Boolean.TRUE, vals.getFirst().m_AttributeValue);
	}
}
