/*
 * Mouse adapter base whose mouseEventHandled returns false unless a subclass overrides it.
 */
package belsatec.ui;

import java.awt.event.MouseAdapter;

public abstract class IImageControlMouseListener extends MouseAdapter
{
	public boolean mouseEventHandled(Object aEvent)
	{
		return false;
	}
}
