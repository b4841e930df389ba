package vallanix.tools;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.HashMap;

import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.Test;

/**
 * The two lists of a group's permissions and toolbars (GroupAdmDlg) show their label items in the
 * selection colours only while they are selected.
 */
public class ListBuilderTest {

	@Test
	public void labelItemGetsTheListColourBackWhenDeselected() throws Exception {
		JLabel item = new JLabel("Print");
		ListBuilder builder = new ListBuilder(new Object[] { item }, new Object[0], new HashMap<>(), "Available", "Current");
		// The available list is private, so it is read by reflection.
		Field f = ListBuilder.class.getDeclaredField("m_DataListL");
		f.setAccessible(true);
		@SuppressWarnings("unchecked")
		JList<Object> list = (JList<Object>) f.get(builder);
		// Rendered selected first, so the label takes the selection colours.
		list.getCellRenderer().getListCellRendererComponent(list, item, 0, true, false);
		// Rendered again deselected; without resetting, the label would keep the selection
		// foreground.
		list.getCellRenderer().getListCellRendererComponent(list, item, 0, false, false);
		assertEquals(list.getForeground(), item.getForeground());
	}
}
