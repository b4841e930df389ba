/*
 * Receives the latest navigator selection as a linked list of decoded images.
 */
package belsatec.ui;

import java.util.LinkedList;

import sellemex.types.CDecodedImage;

public interface IIntraNavigatorListener
{
	public void navigatorSelectionChanged(LinkedList<CDecodedImage> aLastSelection);
}
