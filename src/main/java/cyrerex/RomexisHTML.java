package cyrerex;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicHTML;

/**
 * HTML support of the Romexis delegates: text starting with "&lt;html&gt;" is rendered by a view
 * kept in the component's "html" client property, which the delegates paint in place of plain
 * text.
 */
public class RomexisHTML {

    private RomexisHTML() {
    }

    /**
     * Creates, replaces or removes the component's HTML view for the given text, as the basic
     * delegates do.
     */
    public static void updateRenderer(JComponent c, String text) {
        // Goes through BasicHTML, so the view lands in the "html" client property that the basic
        // delegates read when they paint and size the text.
        BasicHTML.updateRenderer(c, text);
    }
}
