/*
 * Installs the custom look and feel through UIManager and checks that newly built Swing components
 * get its matching UI delegates. Each test installs it again itself, so the tests do not depend on
 * the order they run in.
 */
package cyrerex;

import static org.junit.Assert.assertTrue;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.junit.Test;

/**
 * The look and feel installs its own delegates for the components (cyrerex.Main shows them).
 */
public class RomexisLookAndFeelTest {

    @Test
    public void installsItsDelegates() throws Exception {
        // Only components created after setLookAndFeel get its delegates, so the install has to
        // come before the constructors below.
        UIManager.setLookAndFeel(new RomexisLookAndFeel());
        assertTrue(new JButton("OK").getUI() instanceof RomexisButtonUI);
        assertTrue(new JList<String>().getUI() instanceof RomexisListUI);
        assertTrue(new JPasswordField().getUI() instanceof RomexisPasswordFieldUI);
    }

    @Test
    public void tablesGetItsTableDelegate() throws Exception {
        UIManager.setLookAndFeel(new RomexisLookAndFeel());
        assertTrue(new JTable().getUI() instanceof RomexisTableUI);
    }

    @Test
    public void textFieldsGetItsTextFieldDelegate() throws Exception {
        UIManager.setLookAndFeel(new RomexisLookAndFeel());
        assertTrue(new JTextField().getUI() instanceof RomexisTextFieldUI);
    }
}
