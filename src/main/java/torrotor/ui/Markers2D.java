package torrotor.ui;

import java.awt.Color;
import java.util.ArrayList;

import javax.vecmath.Point3d;

/** Class for holding 2D markers. 
 * 
 *
 */
public class Markers2D {

	/**
	 * The no-argument constructor leaves an empty list, a null colour and invisible markers.
	 */
	private ArrayList<Point3d> m_Markers = new ArrayList<Point3d>();
	private Color m_Color;
	private boolean m_Visible;

	/** Constructor with arguments.
	 * 
	 * @param markers Marker list.
	 * @param color Marker color.
	 * @param visible Whether the markers are visible.
	 */
	public Markers2D(ArrayList<Point3d> markers, Color color, boolean visible) {
		// The given list is stored as is and returned by getMarkers, so changes to it show
		// through.
		m_Markers = markers;
		m_Color = color;
		m_Visible = visible;
	}

	public Markers2D() {
		
	}


	/** Gets marker list.
	 * @return the markers
	 */
	public ArrayList<Point3d> getMarkers() {
		return m_Markers;
	}


	/** Gets marker color.
	 * @return the color
	 */
	public Color getColor() {
		return m_Color;
	}


	/** Gets if markers are visible.
	 * @return the visible
	 */
	public boolean isVisible() {
		return m_Visible;
	}



}
