package sytavio.menus;

/**
 * Visits the items of a menu tree (see DentalMenuItem.accept).
 */
public interface DentalMenuVisitor
{
	/**
	 * @param data what the caller passes along
	 * @param item the item visited
	 * @return true to go on into the item's sub-items
	 */
	public boolean visit(Object data, DentalMenuItem item);
}
