/*
 * Declares what a 2D model must supply: hit testing against a point at a given zoom and axis,
 * moving, control points as PointProjection values, data dimensions, colour, and activation and
 * attachment flags. It also holds two sets of int codes, translation kinds and model types.
 */
package sellemex.types_3d;

import java.awt.Color;
import java.awt.Point;
import java.util.Vector;

import javax.vecmath.Point2f;

import sellemex.tools.PointProjection;

public interface Model2D {
	//translation type
	public static final int TRANSLATION = 0;
	public static final int POINT_TRANSLATION = 1;
	public static final int VALUE_TRANSLATION = 2;
	public static final int RESIZING = 3; 
	public static final int CENTER_ROTATION = 4;
	/**
	 * NONE is -1, outside the 0 to 4 range of the other translation codes.
	 */
	public static final int NONE = -1;
	//type of model
	public static final int IMPLANT = 1;
    /**
     * Model type codes run from 1 to 17 and share values with the translation codes, e.g. 2 is
     * both VALUE_TRANSLATION and SPLINE, so a code is only meaningful together with the set it
     * came from.
     */
    public static final int SPLINE = 2;
    public static final int LENGTH = 3;
    public static final int ANGLE = 4;
    public static final int TEXT = 5;
	public static final int ARROW = 6;
	public static final int SQUARE_ROI = 7;
	public static final int CIRCLE_ROI = 8;
	public static final int CUBE_ROI = 9;
	public static final int SPHERE_ROI = 10;
	public static final int CUBE_REGION_ROI = 11;
	public static final int SPHERE_REGION_ROI = 12;
	public static final int SURFACE_MODEL = 13;
	public static final int FREE_REGION_ROI = 14;
	public static final int SEGMENTED_TOOTH = 15;
	public static final int AIRWAYS_ROI = 16;
	public static final int AIRWAYS_REGION_ROI = 17;
	
	public int getId();
	public boolean moved();
	public boolean contains(Point pt, double frameZoom, int axis);
	public void move(Point newOrigin);
	public void move(Point pt, int width, int height);
	public PointProjection getAttachedPoint();
	public Point2f getTranslation();
	public int getMovement();
	public void setActivated(boolean hit);
	public void setAttached(boolean hit);
	public boolean ctrlPntsSet();
	public void setCtrlPoints(Vector<PointProjection> pts);
	public void setDataDimensions(int width, int height, int depth);
	public int getType();
	public boolean viewType();
	public String getValue();
	public int getMinFrameDistance();
	public int getAnnotationNumber();
	public boolean activated();
	public void setColor(Color color);
	public Color getColor();
	public boolean canScale();
    public boolean isROI3D();
    
}
