package sytavio.ui;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A place in a module's layout whose content is set from outside: the RadiologyController puts
 * the note menu or the case history of the active module into it.
 */
@SuppressWarnings("serial")
public class ConfigurableRootPane extends JPanel
{
	public ConfigurableRootPane()
	{
		super(new BorderLayout());
		setOpaque(false);
	}

	/**
	 * Shows the component as the only content (it is taken out of its former parent).
	 */
	public void setComponent(JComponent component)
	{
		removeAll();
		if (component != null)
		{
			// The component is taken from whichever pane held it, so moving it here leaves that
			// pane without it.
			java.awt.Container old = component.getParent();
			if (old != null)
				old.remove(component);
			add(component, BorderLayout.CENTER);
		}
		// This also runs for a null component, so the emptied pane is laid out and drawn again.
		revalidate();
		repaint();
	}

	/**
	 * Empties the pane.
	 */
	public void removeAllComponents()
	{
		removeAll();
		revalidate();
		repaint();
	}
}
