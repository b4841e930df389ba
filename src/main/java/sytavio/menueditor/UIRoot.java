/*
 * Root tab descriptor named "User Interface" that returns a refusal message when asked to be
 * deleted; oldRegisterTab appends tabs through Descriptor's add.
 */
package sytavio.menueditor;

import java.io.Serializable;

public class UIRoot extends TabDesc implements Serializable, XMLInterface
{
	private static final String	XML_NAME			= "ui-root";

	public void oldRegisterTab(TabDesc tab)
	{
		super.add(tab);
	}

	public UIRoot()
	{
		super("User Interface");
	}

	public String cannotBeDeleted(DragableTree tree, DragableNode parent)
	{
		return "User Interface Root cannot be deleted";
	}
}
