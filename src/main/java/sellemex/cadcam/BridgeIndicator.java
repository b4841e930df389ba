package sellemex.cadcam;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.io.Serializable;

/**
 * Clickable point on the odontogram between two teeth. Its color follows whichever of setAvailable
 * or setLinked was called last.
 */
public class BridgeIndicator implements Serializable
{

	/**
	 * serial version uid to use when serializing
	 */
	final long		serialVersionUID 			= 1;

	/**
	 * number in the selection order
	 */
	int 			orderNumber;
	
	/**
	 * mapping coordinates of the point on the odontogram map
	 */
	int				mapX, mapY;

	/**
	 * tooth ID number of the first tooth, second tooth
	 */
	int				tooth1Id, tooth2Id;

	/**
	 * if indication is available for selection
	 */
	boolean			available					= false;

	/**
	 * if indication is linked/selected
	 */
	boolean			linked						= false;

	/**
	 * indicator point radius
	 */
	public static final int POINT_RADIUS				= 7;

	/**
	 * indicator point color if available for selection
	 */
	static final Color COLOR_AVAILABLE				= Color.LIGHT_GRAY;
	
	/**
	 * indicator point color if indication is selected
	 */
	static final Color COLOR_SELECTED				= Color.GREEN;
	
	/**
	 * the indication color
	 */
	Color 			indicationColor 			= null;
	
	
	
	/**
	 * default constructor
	 */
	public BridgeIndicator()
	{
		super();
	}
	
	
	/**
	 * value constructor
	 */
	public BridgeIndicator(int orderNumber, int elementId1, int elementId2, int mapX, int mapY)
	{
		this.orderNumber = orderNumber;
		this.tooth1Id = elementId1;
		this.tooth2Id = elementId2;
		this.mapX = mapX;
		this.mapY = mapY;
	}
	

	/**
	 * prototype constructor
	 */
	public BridgeIndicator(BridgeIndicator proto)
	{
		// Copies only order number, teeth and coordinates. The new indicator starts unavailable
		// and unlinked, with no color.
		this.orderNumber = proto.getOrderNumber();
		this.tooth1Id = proto.getTooth1Id();
		this.tooth2Id = proto.getTooth2Id();
		this.mapX = proto.getMapX();
		this.mapY = proto.getMapY();
	}

	
	/**
	 * value constructor
	 */
	public BridgeIndicator(int orderNumber, int elementId1, int elementId2, int mapX, int mapY, boolean available, boolean linked)
	{
		this.orderNumber = orderNumber;
		this.tooth1Id = elementId1;
		this.tooth2Id = elementId2;
		this.mapX = mapX;
		this.mapY = mapY;
		// The flags are stored without setting indicationColor, which stays null until
		// setAvailable or setLinked is called.
		this.available = available;
		this.linked = linked;
	}
	
	
	// general getters and setters

	public int getOrderNumber()
	{
		return orderNumber;
	}


	public void setOrderNumber(int orderNumber)
	{
		this.orderNumber = orderNumber;
	}


	public int getMapX()
	{
		return mapX;
	}


	public void setMapX(int mapX)
	{
		this.mapX = mapX;
	}


	public int getMapY()
	{
		return mapY;
	}


	public void setMapY(int mapY)
	{
		this.mapY = mapY;
	}


	public int getTooth1Id()
	{
		return tooth1Id;
	}


	public void setTooth1Id(int tooth1Id)
	{
		this.tooth1Id = tooth1Id;
	}


	public int getTooth2Id()
	{
		return tooth2Id;
	}


	public void setTooth2Id(int tooth2Id)
	{
		this.tooth2Id = tooth2Id;
	}


	public boolean isAvailable()
	{
		return available;
	}


	public void setAvailable(boolean available)
	{
		this.available = available;
		
		if (available) {
			// Also replaces the selected color if the indicator is currently linked.
			indicationColor = COLOR_AVAILABLE;
		}
		else {
			indicationColor = null;
		}
	}


	public boolean isLinked()
	{
		return linked;
	}

	public void setLinked(boolean linked)
	{
		this.linked = linked;

		if (linked) {
			indicationColor = COLOR_SELECTED;
		}
		else {
			indicationColor = null;
			// Unlinking an available indicator brings back the available color. Otherwise the
			// color stays null.
			if (available) {
				setAvailable(true);
			}
		}
	}

	
	/**
	 * return color of the indicator
	 */
	public Color getIndicationColor()
	{
		return indicationColor;
	}

	
	public boolean isClickedArea(int clickedX, int clickedY)
	{
		// Uses Euclidean distance with an inclusive radius. For a point at (10,10), a click at
		// (17,10) is 7.0 away and hits, while a click at (15,15) is about 7.07 away and misses.
		Point2D.Double thisPoint = new Point2D.Double(this.mapX, this.mapY);
		double distance = thisPoint.distance(clickedX, clickedY);
		
		// bridge point is clicked by mouse if it is in its point radius
		if (distance <= POINT_RADIUS) {
			return true;
		}
		return false;
	}
	
	
	
	@Override
	public String toString()
	{
		return "Teeth of point: " + tooth1Id + " " + tooth2Id + "; coords: " + mapX + " " + mapY;
	}
}
