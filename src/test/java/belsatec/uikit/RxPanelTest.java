package belsatec.uikit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;

import org.junit.Test;

/**
 * The patient and settings input panels read and write their entry fields by index through
 * RxPanel, and ask it whether the user changed anything.
 */
public class RxPanelTest {

    private static RxPanel createPanel() {
        RxPanel panel = new RxPanel(BoxLayout.Y_AXIS, null);
        // Index 1 has neither a label nor a field. It stands for a field that is not shown.
        panel.m_LabelStrings = new String[] { "First name", null, "Gender" };
        panel.m_Fields = new JComponent[] { new RxTextField(20), null, new JComboBox<String>(new String[] { "M", "F" }) };
        return panel;
    }

    @Test
    public void fieldsAreReadAndWrittenByIndex() {
        RxPanel panel = createPanel();
        panel.setFieldText(0, "Anna");
        // On a combo box, the written text picks the matching item.
        panel.setFieldText(2, "F");
        assertEquals("Anna", panel.getFieldText(0));
        assertEquals("F", panel.getFieldText(2));
        // a field that is not shown reads as empty and ignores writes
        panel.setFieldText(1, "x");
        assertEquals("", panel.getFieldText(1));
        panel.clearFields();
        assertEquals("", panel.getFieldText(0));
        assertEquals("", panel.getFieldText(2));
    }

    @Test
    public void typingMakesThePanelDirtyUntilSetClean() {
        RxPanel panel = createPanel();
        // Dirty state counts from the last setClean, so the test starts from a clean panel.
        panel.setClean();
        assertFalse(panel.isDirty());
        panel.setFieldText(0, "Anna");
        // A change made through setFieldText counts as a change, just as typing does.
        assertTrue(panel.isDirty());
        panel.setClean();
        assertFalse(panel.isDirty());
    }
}
