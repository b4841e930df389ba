package torrotor.ui;

import java.util.LinkedList;

/**
 * A view that adds its own buttons to the tool popup: a String starts a titled group, every other
 * entry is a component placed in rows of three.
 */
public interface IPopupMenuButtons
{
	/**
	 * A String entry opens a group; the components after it fill that group.
	 */
	LinkedList<Object> getPopupMenuButtons();
}
