package cyrerex;

import java.awt.Insets;
import java.beans.PropertyChangeEvent;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.plaf.basic.BasicButtonListener;

/**
 * Listens for property changes on the button: sets an empty border matching the margin
 * and updates the HTML renderer when text, font or foreground change.
 */

public class RomexisButtonListener extends BasicButtonListener
{
    public AbstractButton button;

    public RomexisButtonListener(AbstractButton b)
    {
        super(b);
        button = b;
    }

    @Override
    public void propertyChange(PropertyChangeEvent e)
    {
        String prop = e.getPropertyName();
        

        // Any installed border is replaced by an empty one the size of the margin, so the margin
        // alone sets the padding.
        if(prop.equals("margin"))
        {
            AbstractButton b = (AbstractButton) e.getSource();
            Insets m = b.getMargin();
            b.setBorder(BorderFactory.createEmptyBorder(m.top, m.left, m.bottom, m.right));
        }
        
        // For text, font and foreground, super.propertyChange is not called;
        // RomexisHTML.updateRenderer takes over the HTML view update. Margin changes still reach
        // super through the else branch.
        if (prop.equals("text") || "font".equals(prop) || "foreground".equals(prop)) 
        {
            AbstractButton b = (AbstractButton) e.getSource();
            RomexisHTML.updateRenderer(b, b.getText());
        }
        else
        {
            super.propertyChange(e);
        }
    }

}
