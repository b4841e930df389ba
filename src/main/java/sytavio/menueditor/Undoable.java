/*
 * Base action for UndoManager. doIt and unDo do nothing by default, and reDo repeats doIt, so
 * subclasses supply the behaviour by overriding them.
 */
package sytavio.menueditor;

public class Undoable
{
	private String m_Name;
	
	public Undoable(String name)
	{
		m_Name = name;
	}
	
	public String getName()
	{
		return m_Name;
	}
	
	public void unDo()
	{
	}
	
	public void reDo()
	{
		doIt();
	}
	
	public void doIt()
	{
	}
}
