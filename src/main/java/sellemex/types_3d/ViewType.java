package sellemex.types_3d;

/****************************************************************************************
 * Different view types
 ****************************************************************************************/
public class ViewType
{
	/**
	 * The values are distinct integers compared by value, so changing a number changes the meaning
	 * of values already passed around. The constants are not declared in numeric order: 4 is
	 * VIEW_ANNOTATION.
	 */
	public final static int VIEW_USER = 1;                     
	public final static int VIEW_EXPLORER = 2;                 
	public final static int VIEW_PANORAMIC = 3;                 
	public final static int VIEW_SECTION = 5; 
	public final static int VIEW_TMJ = 6; 
	public final static int VIEW_ANNOTATION = 4;                 // View type for modifying annotations
	public final static int VIEW_RADIOLOGY = 7;                 // Views according to radiology standard
	public final static int VIEW_PLANAR_SUB_X = 8;		          // View setting for planar view - Sagital
	public final static int VIEW_PLANAR_SUB_Y = 9;               // View setting for planar view - Occlusional
	public final static int VIEW_PLANAR_SUB_Z = 10;               // View setting for planar view - Axial
	public final static int VIEW_SUPERIMPOSE = 11;               // Superimposition of 2 views
	public final static int VIEW_SUPERIMPOSE_SUB_IMAGE_VIEW = 12;// Sub view for superimpose
	public final static int VIEW_CENTRIC = 13;
	public static final int VIEW_SURGERY = 14;               // Surgery View
}
