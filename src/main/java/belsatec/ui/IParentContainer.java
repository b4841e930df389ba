/*
 * Gives access to a parent frame and lets children request a repaint or resize.
 */
package belsatec.ui;

import java.awt.Frame;

public interface IParentContainer
{
	public Frame getFrame();
	public void requestRepaint();
	public void requestResize();
}
