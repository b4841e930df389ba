/*
 * Keeps the geometry of two mirrored sets of slicing planes, one per side ("R" and "L"), for a
 * three-dimensional image volume. Each side has PA frames and crossing section frames. Each frame
 * is a three-point array: corner, end point and a point one unit above. createNewPA builds both
 * lists for one side from a line drawn by the user. The updateXxx methods grow or shrink those
 * lists equally at both ends, and rotateXxx/translateXxx move them through a per-side
 * RotationMatrix into the *Rot lists that the getters return. While lock mode is on, a width,
 * thickness or distance change on one side is copied to its partner key. Every per-key state lives
 * in a SliceView held in m_SliceViews, and each change is reported with fireSliceChangeEvent.
 */
package torrotor.tmj;

import java.util.ArrayList;

import javax.vecmath.Vector3d;

import torrotor.module.ImageController;
import torrotor.panoramic.SliceModel;
import torrotor.panoramic.SliceView;
import torrotor.ui.CubeOrientation;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxVector3;
import sellemex.types_3d.Constant3D;
import sellemex.types_3d.RotationMatrix;

/**
 * Slice controller for the "T" module. The keys PAR/PAL (PA sets) and CR/CL (crossing sets) select
 * a side and set, and TA selects the axial view.
 */
public class SliceModelTMJ extends SliceModel
{
	/**
	 * Axial range of usable slices. Set from the image controller in resetData and from
	 * setDataRange, and used to pull the axial slice back into range.
	 */
	protected int m_DataRangeMin = 0;
	protected int m_DataRangeMax = 0;
	
	/**
	 * PA widths rounded to a whole number of millimetres, then expressed again in voxels. These
	 * widths set how many CR/CL sections exist. The Exact fields keep the unrounded value, which
	 * getEndPoints uses to draw the line.
	 */
	private double m_PALSectionWidth = 0;
	private double m_PARSectionWidth = 0;
	private double m_PALSectionWidthExact= 0;
	private double m_PARSectionWidthExact = 0;
	/**
	 * Crossing-section widths in voxels. These set how many PAR/PAL frames exist, so each width
	 * governs the count of the other set on the same side.
	 */
	private double m_LeftSectionWidth = 0;
	private double m_RightSectionWidth = 0;
		
	/**
	 * Length of the diagonal of an XSize-by-XSize square. It is exposed through
	 * getMaximumPAVoxels.
	 */
	protected double m_MaximumWidthVoxels;
	
	/**
	 * Three unit axes followed by the volume centre. getAxialAxes returns them, turned by the
	 * orientation matrix when one is set.
	 */
	private RxVector3[]				m_AxialSlice;
	
	/**
	 * Unrotated frames in index order, always of odd size 2*half+1 with the middle frame at index
	 * half. Any change to one of these lists must be followed by rebuilding the matching *Rot list
	 * below.
	 */
	private ArrayList<RxVector3[]>	m_RightSections = new ArrayList<RxVector3[]>();
	private ArrayList<RxVector3[]>	m_LeftSections = new ArrayList<RxVector3[]>();
	private ArrayList<RxVector3[]>	m_RightPAs = new ArrayList<RxVector3[]>();
	private ArrayList<RxVector3[]>	m_LeftPAs = new ArrayList<RxVector3[]>();
	/**
	 * The same frames after the side's RotationMatrix has been applied. Getters and rendering read
	 * these lists, so they go stale if they are not rebuilt after an edit or a transform.
	 */
	private ArrayList<RxVector3[]>	m_RightSectionsRot = new ArrayList<RxVector3[]>();
	private ArrayList<RxVector3[]>	m_LeftSectionsRot = new ArrayList<RxVector3[]>();
	private ArrayList<RxVector3[]>	m_RightPAsRot = new ArrayList<RxVector3[]>();
	private ArrayList<RxVector3[]>	m_LeftPAsRot = new ArrayList<RxVector3[]>();

	private RxVector3[]				m_MiddleRightPA = null;		// point 1 = corner, 2 = end point, 3 = height vector
	/**
	 * Left-side middle frames, with the same point layout as the right ones. They stay null until
	 * createNewPA runs for "L", and the left update methods do nothing while they are null.
	 */
	private RxVector3[]				m_MiddleLeftPA = null;
	private RxVector3[]				m_MiddleRightSec = null;		// point 1 = corner, 2 = end point, 3 = height vector
	private RxVector3[]				m_MiddleLeftSec = null;
	
	/**
	 * Local axes of each side: X along the PA line, Y across it and Z up. rotateRight/rotateLeft
	 * turn them and setRotation feeds them to the side matrix.
	 */
	private RxVector3				m_RightX;
	private RxVector3				m_RightY;
	private RxVector3				m_RightZ;
	private RxVector3				m_RightCenter;
	private RxVector3				m_LeftX;
	private RxVector3				m_LeftY;
	private RxVector3				m_LeftZ;
	private RxVector3				m_LeftCenter;
	
	/**
	 * Created in createNewPA about the midpoint of the drawn line. They map the raw lists to the
	 * *Rot lists.
	 */
	private RotationMatrix			m_RightMatrix;
	private RotationMatrix			m_LeftMatrix;

	/**
	 * Lock mode. While true, widths, thicknesses and distances set on one key are also applied to
	 * its synchronized partner key.
	 */
	private boolean					m_Synchronized = true;
	/**
	 * Set to "PAR" or "PAL" by createNewPA. setLockMode uses it to choose which side is copied to
	 * the other.
	 */
	private String					m_LastEdited = null;
	
	/**
	 * Start at -1 until setHighlightedIndex stores an index for that key.
	 */
	private int						m_HighlitedPAR = -1;
	private int						m_HighlitedPAL = -1;
	private int						m_HighlitedCR = -1;
	private int						m_HighlitedCL = -1;
	
	private boolean					m_Debug = false;
	
	static int						m_lastXSize;
	static int						m_lastYSize;
	
	/**
	 * Registers this controller with every non-null panoramic orientation so that each one can
	 * notify it. It then uses the first orientation as the active one.
	 */
	public SliceModelTMJ(ImageController imageController)
	{
		super(imageController, false, "T");
		m_Orientations = m_ImageController.getPanoramicOrientations();
		for (int i = 0; i < m_Orientations.length; i++)
		{
			if (m_Orientations[i] != null)
			{
				m_Orientations[i].addSliceController(this);
			}
		}
		m_Orientation = m_Orientations[0];
		setDefaultViews();
	}

	/**
	 * CR and CL get a grid of five panels in one row, focused on the middle panel (index 2). PAR,
	 * PAL and TA use SliceView defaults.
	 */
	protected void setDefaultViews()
	{
		SliceView view = new SliceView("CR");
		view.setGridPanelCnt(5);
		view.setGridRowCnt(1);
		view.setGridFocus(2);
		m_SliceViews.put("CR", view);

		view = new SliceView("CL");
		view.setGridPanelCnt(5);
		view.setGridRowCnt(1);
		view.setGridFocus(2);
		m_SliceViews.put("CL", view);

		m_SliceViews.put("PAR", new SliceView("PAR"));
		m_SliceViews.put("PAL", new SliceView("PAL"));
		m_SliceViews.put("PAR", new SliceView("PAR"));
		m_SliceViews.put("TA", new SliceView("TA"));
	}

	/**
	 * Reloads sizes and ranges from the image controller, recentres the axial slice and thickness,
	 * and ends by calling setDefaultState. setDefaultState drops all PA geometry and sets the data
	 * range back to 0..ZSize.
	 */
	public void resetData(String uiKey) 
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:resetData");
		}
		
		m_PixelSize = m_ImageController.getPixelSizeMM();
		m_XSize = m_Orientation.getSize(CubeOrientation.DIR_X);
		m_YSize = m_Orientation.getSize(CubeOrientation.DIR_Y);
		m_ZSize = m_Orientation.getSize(CubeOrientation.DIR_Z);
		
		// Example: XSize 400 gives about 565.7 voxels.
		m_MaximumWidthVoxels = Math.sqrt(2) * m_XSize;
		
		// This full Z range is the fallback when the image controller reports no data range.
		m_DataRangeMin = 0;
		m_DataRangeMax = m_ZSize;

		// initialize axial axes
		m_AxialSlice = new RxVector3[4];
		m_AxialSlice[0] = new RxVector3(	1.0,	0.0,	0.0);
		m_AxialSlice[1] = new RxVector3(	0.0,	1.0,	0.0);
		m_AxialSlice[2] = new RxVector3(	0.0,	0.0,	1.0);
		// The centre uses integer division. For example, a size of 401 gives 200.
		m_AxialSlice[3] = new RxVector3(	m_XSize/2, m_YSize/2, m_ZSize/2);

		// retrieve data range
		int dataRange[] = m_ImageController.getDataRange();
		if (dataRange != null)
		{
			m_DataRangeMin = dataRange[0];
			m_DataRangeMax = dataRange[1];
		}

		// adapt the current axial slice to the new range
		SliceView view = m_SliceViews.get(Constant3D.getAxialOfThisModule(m_UIKey));
		double axialSlice = view.getSlice();
		// Integer arithmetic. With a range of [10, 25] and a slice of 40, the slice becomes 10 +
		// 15/2 = 17.
		if (m_DataRangeMin > axialSlice || m_DataRangeMax < axialSlice)
		{
			axialSlice = m_DataRangeMin + (m_DataRangeMax - m_DataRangeMin) / 2;
			view.setSlice(axialSlice);
		}

		m_ThicknessInVoxels = m_ImageController.getThickness();
		// A negative thickness from the controller is replaced by 3 voxels. The value is then
		// converted to the view's unit by multiplying with the pixel size.
		if (m_ThicknessInVoxels < 0)
		{
			m_ThicknessInVoxels = 3;
		}
		adjustThickness(m_ThicknessInVoxels * m_PixelSize, false, "TA");
		fireSliceChangeEvent(18, m_UIKey);
		setDefaultState();
	}

	/**
	 * Resizes the right crossing set (CR) after the right PA width changes. The exact width is
	 * first rounded to whole millimetres. Frames are then added or removed in pairs at both ends
	 * of m_RightSections, and the CR slice is shifted so that it keeps pointing at the same frame.
	 * Before any PA exists on this side, the call leaves the widths untouched.
	 */
	public void updateRightPA(double newWidthExact)
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:updateRightPA");
		}
		
		if (m_MiddleRightPA == null)
		{
			return;
		}
		
		// Half-count from a width, rounded up at .5 of the halved value. A width of 40 gives 20
		// and a width of 41 gives 21.
		int oldhalf = (int)(m_PARSectionWidth / 2.0 + 0.5);
		// Example: an exact width of 48.2 voxels at 0.25 mm per voxel gives 12.05 mm, which rounds
		// to 12 mm, so the width becomes 12 / 0.25 = 48 voxels. The half-count is then 24.
		double newWidth = ((int)(newWidthExact * m_PixelSize +0.5)) / m_PixelSize;
		int newhalf = (int)(newWidth / 2.0 + 0.5);
		
		m_PARSectionWidth = newWidth;
		m_PARSectionWidthExact = newWidthExact;
		
		// Growing from half 20 to half 24 gives diff 4. Four frames go at each end, the list grows
		// from 41 to 49, and the CR slice moves up by 4 because four frames were inserted in front
		// of it.
		if (oldhalf < newhalf)
		{
			int diff = newhalf - oldhalf;
			SliceView view = m_SliceViews.get("CR");
			double crSlice = view.getSlice();
			crSlice += diff;
			view.setSlice(crSlice);
			
			
			// Crossing frames are offset along the PA direction, and each one ends one voxel along
			// the section direction.
			RxVector3 corner = m_MiddleRightSec[0];
			RxVector3 csuw = m_MiddleRightSec[1].sub(corner);
			csuw = csuw.scale(1/csuw.len());
			RxVector3 pauw = m_MiddleRightPA[1].sub(corner);
			pauw = pauw.scale(1/pauw.len());
			
			RxVector3[] pnt = new RxVector3[3];
			// Offset +i goes to the front and offset -i to the back, so index 0 is always the
			// farthest frame on the PA end-point side.
			for (int i = oldhalf + 1; i <= newhalf; i++)
			{
				RxVector3 cn = corner.add(pauw.scale(i));
				
				pnt = new RxVector3[3];
				pnt[0] = cn;
				pnt[2] = new RxVector3(cn.x, cn.y, 1);
				cn = cn.add(csuw);
				pnt[1] = cn;
				m_RightSections.add(0, pnt);
				
				cn = corner.add(pauw.scale(-1 * i));
				
				pnt = new RxVector3[3];
				pnt[0] = cn;
				pnt[2] = new RxVector3(cn.x, cn.y, 1);
				cn = cn.add(csuw);
				pnt[1] = cn;
				m_RightSections.add(pnt);
			}
			
			m_RightSectionsRot = m_RightMatrix.rotateVecPoints(m_RightSections);
		}
		else if (oldhalf > newhalf)
		{
			int diff = oldhalf - newhalf;
			// Removes one frame from each end per step. Shrinking from half 24 to 20 drops eight
			// frames in total.
			for (int i = 0; i < diff; i++)
			{
				m_RightSections.remove(0);
				m_RightSections.remove(m_RightSections.size() - 1);
			}
			SliceView view = m_SliceViews.get("CR");
			double crSlice = view.getSlice();
			crSlice -= diff;
			// After the shift, the slice is clamped into [0, size-1]. For example, a slice of 3
			// with diff 4 becomes -1 and then 0.
			if (crSlice < 0)
			{
				crSlice = 0;
			}
			else if (crSlice >= m_RightSections.size())
			{
				crSlice = m_RightSections.size() - 1;
			}
			view.setSlice(crSlice);
			
			m_RightSectionsRot = m_RightMatrix.rotateVecPoints(m_RightSections);
		}
	}

	/**
	 * Resizes the right PA set (PAR) after the CR width changes, in the same way updateRightPA
	 * resizes CR. No millimetre rounding is applied. Frames are offset along the section direction
	 * and end one voxel along the PA direction.
	 */
	public void updateRightSec(double newWidth)
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:updateRightSec");
		}
		
		// The check uses the PA middle frame, while m_MiddleRightSec is read below. createNewPA
		// always sets both together.
		if (m_MiddleRightPA == null)
		{
			return;
		}
		// The comparison is between half-counts, so a width change that keeps the same half-count
		// only stores the new width.
		int oldhalf = (int)(m_RightSectionWidth / 2.0 + 0.5);
		int newhalf = (int)(newWidth / 2.0 + 0.5);
		
		// The PAR slice moves up by diff to follow the frames inserted at index 0.
		if (oldhalf < newhalf)
		{
			int diff = newhalf - oldhalf;
			SliceView view = m_SliceViews.get("PAR");
			double parSlice = view.getSlice();
			parSlice += diff;
			view.setSlice(parSlice);
			
			m_RightSectionWidth = newWidth;
			
			RxVector3 corner = m_MiddleRightSec[0];
			RxVector3 csuw = m_MiddleRightSec[1].sub(corner);
			csuw = csuw.scale(1/csuw.len());
			RxVector3 pauw = m_MiddleRightPA[1].sub(corner);
			pauw = pauw.scale(1/pauw.len());

			RxVector3[] pnt = new RxVector3[3];
			for (int i = oldhalf + 1; i <= newhalf; i++)
			{
				RxVector3 cn = corner.add(csuw.scale(i));
				
				pnt = new RxVector3[3];
				pnt[0] = cn;
				pnt[2] = new RxVector3(cn.x, cn.y, 1);
				cn = cn.add(pauw);
				pnt[1] = cn;
				m_RightPAs.add(0, pnt);
				
				cn = corner.add(csuw.scale(-1 * i));
				
				pnt = new RxVector3[3];
				pnt[0] = cn;
				pnt[2] = new RxVector3(cn.x, cn.y, 1);
				cn = cn.add(pauw);
				pnt[1] = cn;
				m_RightPAs.add(pnt);
			}
			
			m_RightPAsRot = m_RightMatrix.rotateVecPoints(m_RightPAs);
		}
		else if (oldhalf > newhalf)
		{
			// Trims diff frames from each end. The PAR slice is then shifted down and clamped into
			// the shortened list.
			int diff = oldhalf - newhalf;
			for (int i = 0; i < diff; i++)
			{
				m_RightPAs.remove(0);
				m_RightPAs.remove(m_RightPAs.size() - 1);
			}
			SliceView view = m_SliceViews.get("PAR");
			double parSlice = view.getSlice();
			parSlice -= diff;
			
			m_RightSectionWidth = newWidth;
			
			if (parSlice < 0)
			{
				parSlice = 0;
			}
			else if (parSlice >= m_RightPAs.size())
			{					
				parSlice = m_RightPAs.size() - 1;	
			}
			view.setSlice(parSlice);

			m_RightPAsRot = m_RightMatrix.rotateVecPoints(m_RightPAs);
		}
		else
		{
			m_RightSectionWidth = newWidth;			
		}
	}
	
	/**
	 * Left counterpart of updateRightPA. The section direction is stored reversed (corner minus
	 * end point), so end points are made with sub. The ordering is mirrored: offset +i is appended
	 * and -i goes to the front.
	 */
	public void updateLeftPA(double newWidthExact)
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:updateLeftPA");
		}
		
		if (m_MiddleLeftPA == null)
		{
			return;
		}
		int oldhalf = (int)(m_PALSectionWidth / 2.0 + 0.5);
		double newWidth = ((int)(newWidthExact * m_PixelSize + 0.5)) / m_PixelSize;
		int newhalf = (int)(newWidth / 2.0 + 0.5);
		
		m_PALSectionWidth = newWidth;
		m_PALSectionWidthExact = newWidthExact;
		
		if (oldhalf < newhalf)
		{
			int diff = newhalf - oldhalf;
			SliceView view = m_SliceViews.get("CL");
			double clSlice = view.getSlice();
			clSlice += diff;
			view.setSlice(clSlice);

			// csuw points from the section end point back to the corner. Subtracting it from a
			// frame corner therefore moves toward the left section end point.
			RxVector3 corner = m_MiddleLeftSec[0];
			RxVector3 csuw = corner.sub(m_MiddleLeftSec[1]);
			csuw = csuw.scale(1/csuw.len());
			RxVector3 pauw = m_MiddleLeftPA[1].sub(corner);
			pauw = pauw.scale(1/pauw.len());
			
			RxVector3[] pnt = new RxVector3[3];
			// The order is mirrored compared with the right side, while the CL slice is still
			// shifted up by diff.
			for (int i = oldhalf + 1; i <= newhalf; i++)
			{
				RxVector3 cn = corner.add(pauw.scale(i));
				
				pnt = new RxVector3[3];
				pnt[0] = cn;
				pnt[2] = new RxVector3(cn.x, cn.y, 1);
				cn = cn.sub(csuw);
				pnt[1] = cn;
				m_LeftSections.add(pnt);
				
				cn = corner.add(pauw.scale(-1 * i));
				
				pnt = new RxVector3[3];
				pnt[0] = cn;
				pnt[2] = new RxVector3(cn.x, cn.y, 1);
				cn = cn.sub(csuw);
				pnt[1] = cn;
				m_LeftSections.add(0, pnt);
			}
			m_LeftSectionsRot = m_LeftMatrix.rotateVecPoints(m_LeftSections);
		}
		else if (oldhalf > newhalf)
		{
			int diff = oldhalf - newhalf;
			for (int i = 0; i < diff; i++)
			{
				m_LeftSections.remove(0);
				m_LeftSections.remove(m_LeftSections.size() - 1);
			}
			SliceView view = m_SliceViews.get("CL");
			double clSlice = view.getSlice();
			clSlice -= diff;
			if (clSlice < 0)
			{
				clSlice = 0;
			}
			else if (clSlice >= m_LeftSections.size())
			{
				clSlice = m_LeftSections.size() - 1;
			}
			view.setSlice(clSlice) ;

			m_LeftSectionsRot = m_LeftMatrix.rotateVecPoints(m_LeftSections);
		}
	}
	
	/**
	 * Left counterpart of updateRightSec. It resizes m_LeftPAs for a new CL width, keeping offset
	 * -i at the back and +i at the front, and moves the PAL slice with the inserted or removed
	 * frames.
	 */
	public void updateLeftSec(double newWidth)
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:updateLeftSec");
		}
		
		if (m_MiddleLeftPA == null)
		{
			return;
		}
		
		int oldhalf = (int)(m_LeftSectionWidth / 2.0 + 0.5);
		int newhalf = (int)(newWidth / 2.0 + 0.5);
		
		if (oldhalf < newhalf)
		{
			int diff = newhalf - oldhalf;
			SliceView view = m_SliceViews.get("PAL");
			double palSlice = view.getSlice();
			palSlice += diff;
			view.setSlice(palSlice);
			
			m_LeftSectionWidth = newWidth;
			
			RxVector3 corner = m_MiddleLeftSec[0];
			RxVector3 csuw = corner.sub(m_MiddleLeftSec[1]);
			csuw = csuw.scale(1/csuw.len());
			RxVector3 pauw = m_MiddleLeftPA[1].sub(corner);
			pauw = pauw.scale(1/pauw.len());

			RxVector3[] pnt = new RxVector3[3];
			for (int i = oldhalf + 1; i <= newhalf; i++)
			{
				// The combination of the reversed csuw and the negated factor places these frames
				// on the section end-point side.
				RxVector3 cn = corner.add(csuw.scale(-1 * i));
				
				pnt = new RxVector3[3];
				pnt[0] = cn;
				pnt[2] = new RxVector3(cn.x, cn.y, 1);
				cn = cn.add(pauw);
				pnt[1] = cn;
				m_LeftPAs.add(pnt);
				
				cn = corner.add(csuw.scale(i));
				
				pnt = new RxVector3[3];
				pnt[0] = cn;
				pnt[2] = new RxVector3(cn.x, cn.y, 1);
				cn = cn.add(pauw);
				pnt[1] = cn;
				m_LeftPAs.add(0, pnt);
			}
			
			m_LeftPAsRot = m_LeftMatrix.rotateVecPoints(m_LeftPAs);
		}
		else if (oldhalf > newhalf)
		{
			int diff = oldhalf - newhalf;
			for (int i = 0; i < diff; i++)
			{
				m_LeftPAs.remove(0);
				m_LeftPAs.remove(m_LeftPAs.size() - 1);
			}
			SliceView view = m_SliceViews.get("PAL");
			double palSlice = view.getSlice();
			palSlice -= diff;
			
			m_LeftSectionWidth = newWidth;
			
			if (palSlice < 0)
			{
				palSlice = 0;
			}
			else if (palSlice >= m_LeftPAs.size())
			{
				palSlice = m_LeftPAs.size() - 1;
			}
			view.setSlice(palSlice);

			m_LeftPAsRot = m_LeftMatrix.rotateVecPoints(m_LeftPAs);
		}
		else
		{
			m_LeftSectionWidth = newWidth;			
		}
	}
	
	/**
	 * Turns the right-side axes by da about the right Z axis and reloads the right matrix from the
	 * new axes and centre. It then rebuilds both rotated right lists. The angle adds to the
	 * current orientation.
	 */
	public void rotateRight(double da)
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:rotateRight " + Math.toDegrees(da));
		}
		
		// Each axis is taken from the current Z before Z itself is replaced, so all three use the
		// same rotation axis.
		m_RightX = m_RightZ.transform(m_RightX, da);
		m_RightY = m_RightZ.transform(m_RightY, da);
		m_RightZ = m_RightZ.transform(m_RightZ, da);
		
		m_RightMatrix.setRotation(new Vector3d(m_RightX.x, m_RightX.y, m_RightX.z), new Vector3d(m_RightY.x, m_RightY.y, m_RightY.z), 
											new Vector3d(m_RightZ.x, m_RightZ.y, m_RightZ.z), new Vector3d(m_RightCenter.x, m_RightCenter.y, m_RightCenter.z));
		
		// Both lists must be rebuilt here, otherwise getSections would still return frames from
		// the old orientation.
		m_RightPAsRot = m_RightMatrix.rotateVecPoints(m_RightPAs);
		m_RightSectionsRot = m_RightMatrix.rotateVecPoints(m_RightSections);
		
		fireSliceChangeEvent(33, true, "R");
	}
	
	/**
	 * Moves the right rotation centre within the axial plane; z is left unchanged. The rotated
	 * lists are then recomputed, while the raw frames stay where they are.
	 */
	public void translateRight(double dx, double dy)
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:translateRight");
		}
		
		m_RightCenter = m_RightCenter.add(new RxVector3(dx, dy, 0));
		
		m_RightMatrix.setCenter(new Vector3d(m_RightCenter.x, m_RightCenter.y, m_RightCenter.z));
		
		m_RightPAsRot = m_RightMatrix.rotateVecPoints(m_RightPAs);
		m_RightSectionsRot = m_RightMatrix.rotateVecPoints(m_RightSections);
		
		fireSliceChangeEvent(33, true, "R");
	}

	public void rotateLeft(double da)
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:rotateLeft angle " + Math.toDegrees(da));
		}
		
		m_LeftX = m_LeftZ.transform(m_LeftX, da);
		m_LeftY = m_LeftZ.transform(m_LeftY, da);
		m_LeftZ = m_LeftZ.transform(m_LeftZ, da);
		
		m_LeftMatrix.setRotation(new Vector3d(m_LeftX.x, m_LeftX.y, m_LeftX.z), new Vector3d(m_LeftY.x, m_LeftY.y, m_LeftY.z), 
								new Vector3d(m_LeftZ.x, m_LeftZ.y, m_LeftZ.z), new Vector3d(m_LeftCenter.x, m_LeftCenter.y, m_LeftCenter.z));
		
		m_LeftPAsRot = m_LeftMatrix.rotateVecPoints(m_LeftPAs);
		m_LeftSectionsRot = m_LeftMatrix.rotateVecPoints(m_LeftSections);
		
		fireSliceChangeEvent(33, true, "L");
	}
	
	public void translateLeft(double dx, double dy)
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:translateLeft");
		}
		
		m_LeftCenter = m_LeftCenter.add(new RxVector3(dx, dy, 0));
		
		m_LeftMatrix.setCenter(new Vector3d(m_LeftCenter.x, m_LeftCenter.y, m_LeftCenter.z));
		
		m_LeftPAsRot = m_LeftMatrix.rotateVecPoints(m_LeftPAs);
		m_LeftSectionsRot = m_LeftMatrix.rotateVecPoints(m_LeftSections);
		
		fireSliceChangeEvent(33, true, "L");
	}
	
	/**
	 * Fires event 33 with no key, after createNewPA or at the end of an interactive PA edit.
	 */
	public void PAEditDone()
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:PAEditDone");
		}

		fireSliceChangeEvent(33, false, null);
	}
	
	/**
	 * Builds a new PA set and crossing set for one side from a line (x1,y1)-(x2,y2). The midpoint
	 * of the line becomes the corner and rotation centre. Any side string other than "R" builds
	 * the left side. Example for "R" with (0,0)-(10,0): corner (5,0), PA end (10,0), section end
	 * (5,5), with 11 frames in each list when both widths are 10.
	 */
	public void createNewPA(double x1, double y1, double x2, double y2, String side)
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:createNewPA");
		}
		
		// Each crossing view is reset to the image controller's default distance and thickness,
		// scaled by 0.1.
		SliceView view = m_SliceViews.get("PAR");
		view.setDistance(0.1 * m_ImageController.getDefaultDistanceValue("PAR"));
		view.setThickness(0.1 * m_ImageController.getDefaultThicknessValue("PAR"));

		view = m_SliceViews.get("PAL");
		view.setDistance(0.1 * m_ImageController.getDefaultDistanceValue("PAL"));
		view.setThickness(0.1 * m_ImageController.getDefaultThicknessValue("PAL"));
		
		view = m_SliceViews.get("CR");
		view.setDistance(0.1 * m_ImageController.getDefaultDistanceValue("CR"));
		view.setThickness(0.1 * m_ImageController.getDefaultThicknessValue("CR"));
		
		view = m_SliceViews.get("CL");
		view.setDistance(0.1 * m_ImageController.getDefaultDistanceValue("CL"));
		view.setThickness(0.1 * m_ImageController.getDefaultThicknessValue("CL"));
		
		double dx = x2 - x1;
		double dy = y2 - y1;
		double distance = Math.sqrt(dx * dx + dy * dy);
		
		// Midpoint of the drawn line.
		double xm = x1+ (x2-x1)/2.0;
		double ym = y1 + (y2 - y1)/2.0;
		
		if (side.equals("R"))
		{
			RxVector3 corner = new RxVector3(xm, ym, 0);	// corner
			RxVector3 pa = new RxVector3(x2, y2, 0); 		// the end point of the PA line
			// Adds the half-line vector turned a quarter turn counter-clockwise to the midpoint.
			// For the line (0,0)-(10,0) this gives (5,5).
			RxVector3 cs = new RxVector3(xm - (y2 - ym), ym + (x2 - xm), 0);	// direction of the vertical section
			RxVector3 hu = new RxVector3(xm, ym, 1);			// the height vector all points up
			
			RxVector3 pauw = pa.sub(corner);				// unit vectors
			pauw = pauw.scale(1/pauw.len());
			RxVector3 csuw = cs.sub(corner);
			csuw = csuw.scale(1/csuw.len());
			RxVector3 huw = hu.sub(corner);
			huw = huw.scale(1/huw.len());
									
			// determine section widths
			m_PARSectionWidthExact = distance;
			// A distance of 10 at 0.5 mm per voxel gives 5 mm, so the rounded width stays 10
			// voxels.
			m_PARSectionWidth = ((int)(m_PARSectionWidthExact * m_PixelSize + 0.5)) / m_PixelSize;
			
			// With lock mode on and a left set already present, the right CR width follows the
			// left one, and the left PA width is matched to this new line. Otherwise the CR width,
			// which sets the PAR count, equals the exact line length.
			if (m_Synchronized && m_LeftPAs.size() > 0)
			{
				m_RightSectionWidth = m_LeftSectionWidth;
				
				if (m_PALSectionWidth != m_PARSectionWidth)
				{
					updateLeftPA(m_PARSectionWidthExact);
				}
			}
			else
			{
				m_RightSectionWidth = m_PARSectionWidthExact;
			}
			m_LastEdited = "PAR";
			
			
			// position current slices at middle of range
			int paHalf = (int)(m_RightSectionWidth / 2.0 + 0.5);
			int secHalf = (int)(m_PARSectionWidth / 2.0 + 0.5);
			view = m_SliceViews.get("PAR");
			view.setSlice(paHalf);
			
			view = m_SliceViews.get("CR");
			view.setSlice(secHalf);
			
			
			// Both lists are replaced rather than cleared. Callers that still hold the old lists
			// keep the old frames.
			m_RightSections = new ArrayList<RxVector3[]>();
			m_RightPAs = new ArrayList<RxVector3[]>();
			
			m_RightX= new RxVector3(pauw);
			m_RightY = new RxVector3(csuw);
			m_RightZ = new RxVector3(huw);
			
			m_RightCenter = new RxVector3(corner);
			RxVector3[] pnt = new RxVector3[3];
			pnt[0] = corner;
			pnt[1] = pa;
			pnt[2] = hu;
			// The middle frame is added first, and the loop then inserts +i at the front and
			// appends -i, which leaves it at index paHalf.
			m_MiddleRightPA = pnt;
			
			m_RightPAs.add(pnt);
			for (int i = 1; i <= paHalf; i++)
			{
				RxVector3 cn = corner.add(csuw.scale(i));
				
				pnt = new RxVector3[3];
				pnt[0] = cn;
				pnt[2] = new RxVector3(cn.x, cn.y, 1);
				cn = cn.add(pauw);
				pnt[1] = cn;
				m_RightPAs.add(0, pnt);
				
				cn = corner.add(csuw.scale(-1 * i));
				
				pnt = new RxVector3[3];
				pnt[0] = cn;
				pnt[2] = new RxVector3(cn.x, cn.y, 1);
				cn = cn.add(pauw);
				pnt[1] = cn;
				m_RightPAs.add(pnt);
			}
			
			pnt = new RxVector3[3];
			pnt[0] = corner;
			pnt[1] = cs;
			pnt[2] = hu;
			// The middle crossing frame runs from the corner to the section end point cs.
			m_MiddleRightSec = pnt;
			
			m_RightSections.add(pnt);
			for (int i = 1; i <= secHalf; i++)
			{
				RxVector3 cn = corner.add(pauw.scale(i));
				
				pnt = new RxVector3[3];
				pnt[0] = cn;
				pnt[2] = new RxVector3(cn.x, cn.y, 1);
				cn = cn.add(csuw);
				pnt[1] = cn;
				m_RightSections.add(0, pnt);
				
				cn = corner.add(pauw.scale(-1 * i));
				
				pnt = new RxVector3[3];
				pnt[0] = cn;
				pnt[2] = new RxVector3(cn.x, cn.y, 1);
				cn = cn.add(csuw);
				pnt[1] = cn;
				m_RightSections.add(pnt);
			}
			
			// The rotation centre is the midpoint. rotateRight then loads the axes into the
			// matrix.
			m_RightMatrix = new RotationMatrix(new Vector3d(xm, ym, 0));
			
			// Angle of the PA direction, plus π when dx >= 0. For (0,0)-(10,0), atan(0) = 0, so da
			// = π. A vertical line makes the ratio infinite and atan returns ±π/2.
			double da = Math.atan(m_RightX.y / m_RightX.x);
			if (dx >= 0)
			{
				da = Math.PI + da;
			}
			rotateRight(da);
		
			PAEditDone();
		}
		else
		{
			
			RxVector3 corner = new RxVector3(xm, ym, 0);	// corner
			RxVector3 pa = new RxVector3(x2, y2, 0); 		// the end point of the PA line
			// Left section end point: the half-line turned a quarter turn clockwise. For
			// (0,0)-(10,0) this gives (5,-5), opposite the right side.
			RxVector3 cs = new RxVector3(xm + (y2 - ym), ym - (x2 - xm), 0);	// direction of the vertical section
			RxVector3 hu = new RxVector3(xm, ym, 1);			// the height vector all points up
			
			RxVector3 pauw = pa.sub(corner);				// unit vectors
			pauw = pauw.scale(1/pauw.len());
			// Reversed difference, so for the example above m_LeftY is (0,1,0), the same as the
			// right Y axis, while cs lies on the other side.
			RxVector3 csuw = corner.sub(cs);
			csuw = csuw.scale(1/csuw.len());
			RxVector3 huw = hu.sub(corner);
			huw = huw.scale(1/huw.len());
						
			// determine section widths
			m_PALSectionWidthExact = distance;
			m_PALSectionWidth = ((int)(m_PALSectionWidthExact * m_PixelSize + 0.5)) / m_PixelSize;
			
			// Mirrors the right-side synchronization: the left CR width copies the right one, and
			// the right PA width follows this line.
			if (m_Synchronized && m_RightPAs.size() > 0)
			{
				m_LeftSectionWidth = m_RightSectionWidth;
				
				if (m_PARSectionWidth != m_PALSectionWidth)
				{
					updateRightPA(m_PALSectionWidthExact);
				}
			}
			else
			{
				m_LeftSectionWidth = m_PALSectionWidthExact;
			}
			m_LastEdited = "PAL";

			
			// position current slices at middle of range
			int paHalf = (int)(m_LeftSectionWidth / 2.0 + 0.5);
			int secHalf = (int)(m_PALSectionWidth / 2.0 + 0.5);
			view = m_SliceViews.get("PAL");
			view.setSlice(paHalf);
			
			view = m_SliceViews.get("CL");
			view.setSlice(secHalf);
		
			m_LeftSections = new ArrayList<RxVector3[]>();
			m_LeftPAs = new ArrayList<RxVector3[]>();
			
			m_LeftX= new RxVector3(pauw);
			m_LeftY = new RxVector3(csuw);
			m_LeftZ = new RxVector3(huw);
			
			m_LeftCenter = new RxVector3(corner);
			RxVector3[] pnt = new RxVector3[3];
			pnt[0] = corner;
			pnt[1] = pa;
			pnt[2] = new RxVector3(xm, ym, 1);
			m_MiddleLeftPA = pnt;
			
			m_LeftPAs.add(pnt);
			for (int i = 1; i <= paHalf; i++)
			{			
				RxVector3 cn = corner.add(csuw.scale(i));
				
				pnt = new RxVector3[3];
				pnt[0] = cn;
				pnt[2] = new RxVector3(cn.x, cn.y, 1);
				cn = cn.add(pauw);
				pnt[1] = cn;
				m_LeftPAs.add(0, pnt);
				
				cn = corner.add(csuw.scale(-1 * i));
				
				pnt = new RxVector3[3];
				pnt[0] = cn;
				pnt[2] = new RxVector3(cn.x, cn.y, 1);
				cn = cn.add(pauw);
				pnt[1] = cn;
				m_LeftPAs.add(pnt);
			}
			
			pnt = new RxVector3[3];
			pnt[0] = corner;
			pnt[1] = cs;
			pnt[2] = new RxVector3(xm, ym, 1);
			m_MiddleLeftSec = pnt;
			
			m_LeftSections.add(pnt);
			for (int i = 1; i <= secHalf; i++)
			{				
				RxVector3 cn = corner.add(pauw.scale(i));
				
				pnt = new RxVector3[3];
				pnt[0] = cn;
				pnt[2] = new RxVector3(cn.x, cn.y, 1);
				cn = cn.sub(csuw);
				pnt[1] = cn;
				m_LeftSections.add(pnt);
				
				cn = corner.add(pauw.scale(-1 * i));
				
				pnt = new RxVector3[3];
				pnt[0] = cn;
				pnt[2] = new RxVector3(cn.x, cn.y, 1);
				cn = cn.sub(csuw);
				pnt[1] = cn;
				m_LeftSections.add(0, pnt);
			}
			
			m_LeftMatrix = new RotationMatrix(new Vector3d(xm, ym, 0));
			
			// π is added only when dx < 0. For a left-to-right line (0,0)-(10,0) the left side
			// gets da = 0, while the right side would get π.
			double da = Math.atan(m_LeftX.y / m_LeftX.x);
			if (dx < 0)
			{
				da = Math.PI + da;
			}
			rotateLeft(da);
			
			PAEditDone();
		}
	}

	/**
	 * Get the axial axes depending on the orientation of the model.
	 * 
	 * @return Axial Slice Axis
	 */
	public RxVector3[] getAxialAxes()
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:getAxialAxes");
		}
		
		// Without an orientation rotation, the stored array itself is returned.
		if (m_Orientation.rotationSet())
		{
			return m_Orientation.getRotationMatrix().rotateVecs(m_AxialSlice);
		}
		return m_AxialSlice;
	}	
	
	/**
	 * Returns the two end points of a side's PA line as [x0, y0, x1, y1] after the side rotation,
	 * or null if that side has no crossing frames. Keys ending in "R" select the right side, and
	 * any other key the left.
	 */
	public double[] getEndPoints(String moduleKey)
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:getEndPoints");
		}
		
		double[] ends = new double[4];
		if (moduleKey.endsWith("R"))
		{
			if (m_RightSectionsRot.size() == 0)
			{
				return null;
			}
			RxVector3[] pnts = new RxVector3[2];
			
			RxVector3 corner = m_MiddleRightPA[0];
			// Despite its name, csuw here is the unit vector from the corner toward the PA end
			// point.
			RxVector3 csuw = m_MiddleRightPA[1].sub(corner);
			csuw = csuw.scale(1/csuw.len());
			// Uses the exact width, not the rounded one. With corner (5,0), end point (10,0) and
			// width 10, the points before rotation are (10,0) and (0,0).
			double halfWid = 0.5 * m_PARSectionWidthExact;
			pnts[0] = corner.add(csuw.scale(halfWid));
			pnts[1] = corner.add(csuw.scale(-halfWid));
			
			// Only x and y of the rotated points are returned.
			pnts = m_RightMatrix.rotateVecPoint(pnts);
			
			ends[0] = pnts[0].x;
			ends[1] = pnts[0].y;
			ends[2] = pnts[1].x;
			ends[3] = pnts[1].y;
			
			return ends;
		}
		else
		{
			if (m_LeftSectionsRot.size() == 0)
			{
				return null;
			}
			RxVector3[] pnts = new RxVector3[2];
			
			RxVector3 corner = m_MiddleLeftPA[0];
			RxVector3 csuw = m_MiddleLeftPA[1].sub(corner);
			csuw = csuw.scale(1/csuw.len());
			double halfWid = 0.5 * m_PALSectionWidthExact;
			// The left side lists the points in the opposite order from the right side.
			pnts[0] = corner.add(csuw.scale(-halfWid));
			pnts[1] = corner.add(csuw.scale(halfWid));
			
			pnts = m_LeftMatrix.rotateVecPoint(pnts);
			
			ends[0] = pnts[0].x;
			ends[1] = pnts[0].y;
			ends[2] = pnts[1].x;
			ends[3] = pnts[1].y;
			
			return ends;			
		}
	}
	
	public int getMaxSagittal()
	{
		return m_XSize;
	}
	
	/**
	 * Maps a key to the same kind of set on the other side. Keys other than the four set keys give
	 * null.
	 */
	public String getPairKey(String moduleKey)
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:getPairKey");
		}
		
		String pairKey  = null;
		if (moduleKey.equals("PAR"))
		{
			pairKey = "PAL";
		}
		else if (moduleKey.equals("PAL"))
		{
			pairKey = "PAR";
		}
		else if (moduleKey.equals("CR"))
		{
			pairKey = "CL";
		}
		else if (moduleKey.equals("CL"))
		{
			pairKey = "CR";
		}
		
		return pairKey;
	}
	
	/**
	 * Maps a key to the other set on the same side (PA to crossing and back). Other keys give
	 * null.
	 */
	public String getCrossingKey(String moduleKey)
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:getCrossingKey");
		}
		
		String pairKey = null;
		if (moduleKey.equals("PAR"))
		{
			pairKey = "CR";
		}
		else if (moduleKey.equals("PAL"))
		{
			pairKey = "CL";
		}
		else if (moduleKey.equals("CR"))
		{
			pairKey = "PAR";
		}
		else if (moduleKey.equals("CL"))
		{
			pairKey = "PAL";
		}
		return pairKey;
	}
		
	/**
	 * True only when the named set has been built on its own side.
	 */
	public boolean exist(String moduleKey)
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:exist");
		}
		
		boolean exists = false;
		
		if (moduleKey.equals("PAR") && m_RightPAs.size() > 0)
		{
			exists = true;
		}
		else if (moduleKey.equals("PAL") && m_LeftPAs.size() > 0)
		{
			exists = true;
		}
		else if (moduleKey.equals("CR") && m_RightSections.size() > 0)
		{
			exists = true;
		}
		else if (moduleKey.equals("CL") && m_LeftSections.size() > 0)
		{
			exists = true;
		}

		return exists;
	}
	
	/**
	 * True when the same kind of set exists on the opposite side. Other keys give false.
	 */
	public boolean pairExist(String moduleKey)
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:pairExist");
		}
		
		boolean exists = false;
		
		if (moduleKey.equals("PAR") && m_LeftPAs.size() > 0)
		{
			exists = true;
		}
		else if (moduleKey.equals("PAL") && m_RightPAs.size() > 0)
		{
			exists = true;
		}
		else if (moduleKey.equals("CR") && m_LeftSections.size() > 0)
		{
			exists = true;
		}
		else if (moduleKey.equals("CL") && m_RightSections.size() > 0)
		{
			exists = true;
		}

		return exists;
	}

	/**
	 * cubeId is only forwarded with event 20; no stored state changes.
	 */
	public void clearData(int cubeId) 
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:clearData");
		}
		// inform about clear data
		fireSliceChangeEvent(20, cubeId);
	}
	
	/**
	 * Drops all PA and crossing geometry, resets widths and crop to the full volume, and centres
	 * the axial slice. It then fires events 27 and 33.
	 */
	public void setDefaultState() 
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:setDefaultState");
		}

		double axialSlice;
		// setDataRange also moves the axial slice if it falls outside 0..ZSize.
		setDataRange(0, m_ZSize);
		axialSlice = m_ZSize / 2;
		
		// These calls run before the lists are emptied, so each is bounds-checked against the old
		// list size. With a ZSize of 200, the value 100 is ignored for a side whose PA list holds
		// 41 frames, and that view keeps its slice.
		sliceChange(axialSlice, Constant3D.getAxialOfThisModule(m_UIKey), false);
		sliceChange(axialSlice, "PAR", false);
		sliceChange(axialSlice, "PAL", false);
		sliceChange(axialSlice, "CR", false);
		sliceChange(axialSlice, "CL", false);
		
		// New empty lists, so exist() and the size checks read false until createNewPA runs again.
		m_RightSections = new ArrayList<RxVector3[]>();
		m_LeftSections = new ArrayList<RxVector3[]>();
		m_RightPAs = new ArrayList<RxVector3[]>();
		m_LeftPAs = new ArrayList<RxVector3[]>();
		
		m_RightSectionsRot = new ArrayList<RxVector3[]>();
		m_LeftSectionsRot = new ArrayList<RxVector3[]>();
		m_RightPAsRot = new ArrayList<RxVector3[]>();
		m_LeftPAsRot = new ArrayList<RxVector3[]>();

		m_MiddleRightPA = null;
		m_MiddleLeftPA = null;
		m_MiddleRightSec = null;
		m_MiddleLeftSec = null;
		
		// The Exact widths are not cleared here.
		m_PALSectionWidth = 0;
		m_PARSectionWidth = 0;
		m_LeftSectionWidth = 0;
		m_RightSectionWidth = 0;
		
		// Crop covers the whole volume again.
		m_CropOriginX = 0;
		m_CropOriginY = 0;
		m_CropOriginZ = 0;
		m_CropX = m_XSize;
		m_CropY = m_YSize;
		m_CropZ = m_ZSize;
		
		fireSliceChangeEvent(27, m_UIKey);
		fireSliceChangeEvent(33, false);
	}

	/**
	 * Stores the axial range and recentres the axial slice if it lies outside the range, using the
	 * same integer midpoint as resetData. It always fires event 17.
	 */
	public void setDataRange(int dataRangeMin, int dataRangeMax) 
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:setDataRange");
		}
		
		m_DataRangeMin = dataRangeMin;
		m_DataRangeMax = dataRangeMax;

		// adapt the current axial slice to the new range
		SliceView view = m_SliceViews.get(Constant3D.getAxialOfThisModule(m_UIKey));
		double axialSlice = view.getSlice();
		if (m_DataRangeMin > axialSlice || m_DataRangeMax < axialSlice)
		{
			axialSlice = dataRangeMin + (dataRangeMax - dataRangeMin) / 2;
			view.setSlice(axialSlice);
		}
		fireSliceChangeEvent(17, m_UIKey);
	}

	public int getDataRangeMin() 
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:getDataRangeMin");
		}
		
		return m_DataRangeMin;
	}

	public int getDataRangeMax() 
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:getDataRangeMax");
		}
		
		return m_DataRangeMax;
	}

	/**
	 * The voxel count is stored, and the axial view receives it multiplied by the pixel size.
	 */
	public void setThicknessInVoxels(int thickness)
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:setThickness");
		}
		
		m_ThicknessInVoxels = thickness;
		adjustThickness(m_ThicknessInVoxels * m_PixelSize, false, "TA");
		
		fireSliceChangeEvent(12, false, "TA");
	}
	
	/**
	 * Fires event 37 only when the stored index for that key changes. Unknown keys and repeated
	 * indexes do nothing.
	 */
	public void setHighlightedIndex(String moduleKey, int index)
	{
		if (moduleKey.equals("PAR") && m_HighlitedPAR != index)
		{
			m_HighlitedPAR = index;
			fireSliceChangeEvent(37, false);
		}
		else if (moduleKey.equals("PAL") && m_HighlitedPAL != index)
		{
			m_HighlitedPAL = index;
			fireSliceChangeEvent(37, false);
		}
		else if (moduleKey.equals("CR") && m_HighlitedCR != index)
		{
			m_HighlitedCR = index;
			fireSliceChangeEvent(37, false);
		}
		else if (moduleKey.equals("CL") && m_HighlitedCL != index)
		{
			m_HighlitedCL = index;
			fireSliceChangeEvent(37, false);
		}		
	}

	public int getHighlitedPARSection()
	{
		return m_HighlitedPAR;
	}

	public int getHighlitedPALSection()
	{
		return m_HighlitedPAL;
	}

	public int getHighlitedCRSection()
	{
		return m_HighlitedCR;
	}

	public int getHighlitedCLSection()
	{
		return m_HighlitedCL;
	}

	/**
	 * For crossing-section keys of this module, lock mode applies the same value to the first
	 * synchronized key as well. All other keys go straight to the base class.
	 */
	public void adjustThickness(double value, boolean adjusting, String moduleKey)
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:adjustSectionThickness");
		}
		
		if (Constant3D.crossSecOfThisModule(moduleKey, m_UIKey))
		{
			super.adjustThickness(value, adjusting, moduleKey);
			if (m_Synchronized)
			{
				super.adjustThickness(value, adjusting, Constant3D.getSynchronizedKeys(moduleKey)[0]);
			}
		}
		else
		{
			super.adjustThickness(value, adjusting, moduleKey);
		}
	}
	
	// completely replaces the base implementation
	public void adjustSectionWidth(String moduleKey, double value, boolean adjusting) 
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:adjustSectionWidth");
		}
		
		// Applies the new width to the key and, in lock mode, to its first synchronized key.
		// Events are sent while the width changed or once the interaction has finished (adjusting
		// false).
		boolean changed = false;
		
		changed = updateWidth(moduleKey, value);
		if (m_Synchronized)
		{
			String key = Constant3D.getSynchronizedKeys(moduleKey)[0];
			if (updateWidth(key, value))
			{
				changed = true;
			}
		}
		
		if (changed || !adjusting)
		{			
			// With both sides built, a single event with no key covers both sides. Otherwise the
			// key and its partner each get an event, even when lock mode is off.
			if (m_RightPAs.size() > 0 && m_LeftPAs.size() > 0)
			{
				fireSliceChangeEvent(33, adjusting, null);
			}
			else
			{
				fireSliceChangeEvent(33, adjusting, moduleKey);
				fireSliceChangeEvent(33, adjusting, Constant3D.getSynchronizedKeys(moduleKey)[0]);
			}
		}
	}

	/**
	 * Routes a width to the matching update method when that set's geometry exists. Before that,
	 * it only stores the raw value. Returns true only when an update method ran; an equal stored
	 * width or an unknown key gives false.
	 */
	private boolean updateWidth(String moduleKey, double value)
	{
		boolean changed = false;
		if (moduleKey.equals("PAR") && m_PARSectionWidth != value)
		{
			// The PA width is stored raw here, while updateRightPA rounds it to whole millimetres.
			if (m_RightPAs.size() > 0)
			{
				updateRightPA(value);
				changed = true;
			}
			else
			{
				m_PARSectionWidth = value;
			}
		}
		else if (moduleKey.equals("PAL") && m_PALSectionWidth != value)
		{
			if (m_LeftPAs.size() > 0)
			{
				updateLeftPA(value);
				changed = true;
			}
			else
			{
				m_PALSectionWidth = value;
			}
		}
		else if (moduleKey.equals("CR") && m_RightSectionWidth != value)
		{
			if (m_RightSections.size() > 0)
			{
				updateRightSec(value);
				changed = true;
			}
			else
			{
				m_RightSectionWidth = value;
			}
		}

		else if (moduleKey.equals("CL") && m_LeftSectionWidth != value)
		{
			if (m_LeftSections.size() > 0)
			{
				updateLeftSec(value);
				changed = true;
			}
			else
			{
				m_LeftSectionWidth = value;
			}
		}	
		return changed;
	}

	/**
	 * Keys not belonging to this module are ignored. Crossing-section keys set the distance on
	 * their view, created on demand, and in lock mode on the partner view too. Any other key is
	 * handled by the base class.
	 */
	public void adjustDistance(String moduleKey, double value, boolean adjusting) 
	{
		if (!Constant3D.keyOfTMJ(moduleKey))
		{
			return;
		}
		// use for crossing sections
		if (Constant3D.crossSecOfThisModule(moduleKey, "T"))
		{
			SliceView view = m_SliceViews.get(moduleKey);
			if (view == null)
			{
				view = new SliceView(moduleKey);
				m_SliceViews.put(moduleKey, view);
			}
			view.setDistance(value);
			
			fireSliceChangeEvent(35, adjusting, moduleKey);
			// The partner gets its own event 35 after the first key's event.
			if (m_Synchronized)
			{
				String pairModule = Constant3D.getSynchronizedKeys(moduleKey)[0];
				view = m_SliceViews.get(pairModule);
				if (view == null)
				{
					view = new SliceView(pairModule);
					m_SliceViews.put(pairModule, view);
				}
				view.setDistance(value);
			
				fireSliceChangeEvent(35, adjusting, pairModule);
			}
		}
		else
		{
			super.adjustDistance(moduleKey, value, adjusting);
		}
	}
	
	/**
	 * Returns the distance of the crossing set on the same side. Any key other than PAR, PAL or
	 * CL, including CR, falls through to the PAR distance.
	 */
	public double getCrossingSectionDistance(String moduleKey)
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:getCrossSectionDistance");
		}
		
		if (moduleKey.equals("PAR"))
		{
			return getDistance("CR");
		}
		else if (moduleKey.equals("PAL"))
		{
			return getDistance("CL");			
		}
		else if (moduleKey.equals("CL"))
		{
			return getDistance("PAL");			
		}
		else
		{
			return getDistance("PAR");
		}
	}

	public double getRightPASectionWidth()
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:getRightPASecWidth");
		}
		
		return m_PARSectionWidth;
	}
	
	public double getLeftPASectionWidth()
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:getLeftPASecWidth");
		}
		
		return m_PALSectionWidth;
	}
	
	public double getRightSectionWidth()
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:getRightSectionWidth");
		}
		
		return m_RightSectionWidth;
	}
	
	public double getLeftSectionWidth()
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:getLeftSectionWidth");
		}
		
		return m_LeftSectionWidth;
	}
	
	/**
	 * Returns the rounded PA widths for PAR/PAL and the crossing widths for CR/CL. Any other key
	 * throws.
	 */
	public double getSectionWidth(String moduleKey)
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:getSectionWidth");
		}
		
		double width = 0;
		if (moduleKey.equals("PAR"))
		{
			width = m_PARSectionWidth;
		}
		else if (moduleKey.equals("PAL"))
		{
			width = m_PALSectionWidth;
		}
		else if (moduleKey.equals("CR"))
		{
			width = m_RightSectionWidth;
		}
		else if (moduleKey.equals("CL"))
		{
			width = m_LeftSectionWidth;
		}
		else
		{
			throw new UnsupportedOperationException("ModuleKey " + moduleKey + " not supported!");
		}
			
		return width;
	}
	
	/**
	 * Like getSectionWidth, but PAR/PAL return the unrounded width. CR/CL have only one width, and
	 * unknown keys give 0 instead of throwing.
	 */
	public double getExactSectionWidth(String moduleKey)
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:getSectionWidth");
		}
		
		double width = 0;
		if (moduleKey.equals("PAR"))
		{
			width = m_PARSectionWidthExact;
		}
		else if (moduleKey.equals("PAL"))
		{
			width = m_PALSectionWidthExact;
		}
		else if (moduleKey.equals("CR"))
		{
			width = m_RightSectionWidth;
		}
		else if (moduleKey.equals("CL"))
		{
			width = m_LeftSectionWidth;
		}
		
		return width;
	}

	public double getMaximumPAVoxels()
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:getMaximumPAVoxels");
		}
		
		return m_MaximumWidthVoxels;
	}
	
	public boolean getLockMode()
	{
		return m_Synchronized;
	}
	
	/**
	 * Turning lock mode on immediately copies the side edited last onto the other side. Turning it
	 * off leaves both sides as they are.
	 */
	public void setLockMode(boolean on)
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:setLockMode");
		}
		
		m_Synchronized = on;
		if (on)
		{
			syncronize(m_LastEdited);
		}
	}

	/**
	 * Copies section widths and view states from left to right or right to left.
	 * @param accordingTo The key of the module which will be copied to the other side.
	 */
	private void syncronize(String accordingTo)
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:syncronize " + accordingTo);
		}
		
		// Nothing happens until createNewPA has set m_LastEdited, or when the target side has no
		// PA set.
		if (accordingTo != null)
		{
			if (accordingTo.equals("PAR") && m_LeftPAs.size() > 0)
			{
				updateLeftPA(m_PARSectionWidthExact);
				// This runs with m_Synchronized already true, so adjustSectionWidth also passes
				// the value on to the partner key.
				adjustSectionWidth("CL", m_RightSectionWidth, false);
				
				SliceView viewPAR = m_SliceViews.get("PAR");
				SliceView viewPAL = m_SliceViews.get("PAL");
				// The target views take over the source view states and then announce them with
				// events 36 and 29.
				viewPAL.copyViewState(viewPAR);
				fireSliceChangeEvent(36, "PAL");
				fireSliceChangeEvent(29, "PAL");
				
				SliceView viewCR = m_SliceViews.get("CR");
				SliceView viewCL = m_SliceViews.get("CL");
				viewCL.copyViewState(viewCR);
				fireSliceChangeEvent(36, "CL");
				fireSliceChangeEvent(29, "CL");
			}
			else if (accordingTo.equals("PAL") && m_RightPAs.size() > 0)
			{
				updateRightPA(m_PALSectionWidthExact);
				adjustSectionWidth("CR", m_LeftSectionWidth, false);
				
				SliceView viewPAR = m_SliceViews.get("PAR");
				SliceView viewPAL = m_SliceViews.get("PAL");
				viewPAR.copyViewState(viewPAL);
				fireSliceChangeEvent(36, "PAR");
				fireSliceChangeEvent(29, "PAR");
				
				SliceView viewCR = m_SliceViews.get("CR");
				SliceView viewCL = m_SliceViews.get("CL");
				viewCR.copyViewState(viewCL);
				fireSliceChangeEvent(36, "CR");
				fireSliceChangeEvent(29, "CR");
			}
		}
	}

	public boolean isLocked()
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:isLocked");
		}
		
		return m_Synchronized;
	}
	
	/**
	 * Number of valid slice positions for a key. For PA and crossing sets it is the frame count;
	 * for TA it is the Z size. sliceChange relies on this for bounds, so an unknown key throws
	 * from there as well.
	 */
	public int getDataRange(String moduleKey)
	{
		if (moduleKey.equals("PAR"))
		{
			return m_RightPAs.size();
		}
		else if (moduleKey.equals("PAL"))
		{
			return m_LeftPAs.size();
		}
		else if (moduleKey.equals("CR"))
		{
			return m_RightSections.size();
		}
		else if (moduleKey.equals("CL"))
		{
			return m_LeftSections.size();
		}
		else if (moduleKey.equals("TA"))
		{
			return m_ZSize;
		}
		else
		{
			throw new UnsupportedOperationException("ModuleKey " + moduleKey + " not supported!");
		}
	}

	/**
	 * Always throws, whatever the arguments.
	 */
	public int getSliceWidth(int slice, String moduleKey)
	{
		throw new UnsupportedOperationException("ModuleKey " + moduleKey + " not supported!");
	}
	
	/**
	 * Returns a side's rotated frames, additionally turned forward (rotated true) or back by the
	 * orientation matrix when one is set. Without one, the stored list itself is returned.
	 */
	public ArrayList<RxVector3[]> getRotatedSections(boolean rotated, String moduleKey)
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:getRotatedSections " + moduleKey);
		}
		
		ArrayList<RxVector3[]> sections = null;
		if (moduleKey.equals("PAR"))
		{
			sections = m_RightPAsRot;
		}
		else if (moduleKey.equals("PAL"))
		{
			sections = m_LeftPAsRot;
		}
		else if (moduleKey.equals("CR"))
		{
			sections = m_RightSectionsRot;
		}		
		else if (moduleKey.equals("CL"))
		{
			sections = m_LeftSectionsRot;
		}
		
		if (m_Orientation.rotationSet())
		{
			if (rotated)
			{
				return m_Orientation.getRotationMatrix().rotateVecPoints(sections);
			}
			return m_Orientation.getRotationMatrix().unrotateVecPoints(sections);
		}
		return sections;
	}
	
	public ArrayList<RxVector3[]> getRightPASections()
	{
		return getSections("PAR");
	}

	public ArrayList<RxVector3[]> getLeftPASections()
	{
		return getSections("PAL");
	}

	public ArrayList<RxVector3[]> getRightSections()
	{
		return getSections("CR");
	}

	public ArrayList<RxVector3[]> getLeftSections()
	{
		return getSections("CL");
	}

	/**
	 * Applies the world rotation to the side-rotated PA frames.
	 */
	public ArrayList<RxVector3[]> getRendRotatedRightPASections()
	{
		return m_Orientation.getRotationMatrix().worldRotateVecPoints(getSections("PAR"));
	}
	
	public ArrayList<RxVector3[]> getRendRotatedLeftPASections()
	{
		return m_Orientation.getRotationMatrix().worldRotateVecPoints(getSections("PAL"));
	}

	public ArrayList<RxVector3[]> getRendRotatedRightSections()
	{
		return m_Orientation.getRotationMatrix().worldRotateVecPoints(getSections("CR"));
	}

	public ArrayList<RxVector3[]> getRendRotatedLeftSections()
	{
		return m_Orientation.getRotationMatrix().worldRotateVecPoints(getSections("CL"));
	}

	/**
	 * Returns the stored rotated list for the key, or null for an unknown key. Callers receive the
	 * field itself, and a later rebuild assigns a new list without affecting the one they hold.
	 */
	public ArrayList<RxVector3[]> getSections(String moduleKey)
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:getSections " + moduleKey);
		}
		
		ArrayList<RxVector3[]> sections = null;
		if (moduleKey.equals("PAR"))
		{
			sections = m_RightPAsRot;
		}
		else if (moduleKey.equals("PAL"))
		{
			sections = m_LeftPAsRot;
		}
		else if (moduleKey.equals("CR"))
		{
			sections = m_RightSectionsRot;
		}		
		else if (moduleKey.equals("CL"))
		{
			sections = m_LeftSectionsRot;
		}
		
		return sections;
	}
	
	/**
	 * Counts the unrotated lists. Unknown keys give 0.
	 */
	public int getSectionCnt(String moduleKey)
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:getSectionCnt " + moduleKey);
		}
		
		int cnt = 0;
		if (moduleKey.equals("PAR"))
		{
			cnt = m_RightPAs.size();
		}
		else if (moduleKey.equals("PAL"))
		{
			cnt = m_LeftPAs.size();
		}
		else if (moduleKey.equals("CR"))
		{
			cnt = m_RightSections.size();
		}
		else if (moduleKey.equals("CL"))
		{
			cnt = m_LeftSections.size();
		}
		return cnt;
	}

	/**
	 * Unlike getRendRotatedRightPASections and the other per-side versions, this applies the world
	 * rotation to the unrotated frames, skipping the side matrix.
	 */
	public ArrayList<RxVector3[]> getRendRotatedSections(String moduleKey)
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:getRendRotatedSections " + moduleKey);
		}
		
		ArrayList<RxVector3[]> sections = null;
		if (moduleKey.equals("PAR"))
		{
			sections = m_RightPAs;
		}
		else if (moduleKey.equals("PAL"))
		{
			sections = m_LeftPAs;
		}
		else if (moduleKey.equals("CR"))
		{
			sections = m_RightSections;
		}		
		else if (moduleKey.equals("CL"))
		{
			sections = m_LeftSections;
		}
		return m_Orientation.getRotationMatrix().worldRotateVecPoints(sections);
	}
	
	/**
	 * Reads from the rotated list. An unknown key leaves sections null, so get throws a
	 * NullPointerException, and an index outside the list throws an IndexOutOfBoundsException.
	 */
	public RxVector3[] getSection(int index, String moduleKey)
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:getSection " + moduleKey);
		}
		
		ArrayList<RxVector3[]> sections = null;
		if (moduleKey.equals("PAR"))
		{
			sections = m_RightPAsRot;
		}
		else if (moduleKey.equals("PAL"))
		{
			sections = m_LeftPAsRot;
		}
		else if (moduleKey.equals("CR"))
		{
			sections = m_RightSectionsRot;
		}		
		else if (moduleKey.equals("CL"))
		{
			sections = m_LeftSectionsRot;
		}
		
		return sections.get(index);
	}
	
	/**
	 * Same-side crossing mapping as getCrossingSectionDistance, with CR and unknown keys falling
	 * through to PAR.
	 */
	public double getCurrentCrossingSection(String moduleKey)
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:getCurrentCrossingSection " + moduleKey);
		}
		
		if (moduleKey.equals("PAR"))
		{
			return getCurrentSlice("CR");
		}
		else if (moduleKey.equals("PAL"))
		{
			return getCurrentSlice("CL");
		}
		else if (moduleKey.equals("CL"))
		{
			return getCurrentSlice("PAL");
		}
		else 
		{
			return getCurrentSlice("PAR");
		}
	}
	
	public void sliceChange(double slice, String moduleKey, boolean adjusting)
	{
		// A slice equal to the data range passes the check; only values below 0 or above the range
		// are dropped silently.
		if (slice < 0 || slice > getDataRange(moduleKey) )
        {
            return;
        }
		
		SliceView view = m_SliceViews.get(moduleKey);
		if (view == null)
		{
			view = new SliceView(moduleKey);
			m_SliceViews.put(moduleKey, view);
		}
		view.setSlice(slice);
		
		// Crossing-section keys report event 31, and all other keys report event 2.
		if (Constant3D.crossSecOfThisModule(moduleKey, m_UIKey))
		{
			fireSliceChangeEvent(31, adjusting, moduleKey);
		}
		else
		{
			fireSliceChangeEvent(2, adjusting, moduleKey);
		}
	}
	
	/**
	 * A new view always takes the grid and fires event 29. An existing view is updated only when
	 * the panel or row count changes, so a change of focus alone is ignored.
	 */
	public void gridSizeChanged(int count, int rows, int focus, String moduleKey)
	{
		if (!m_SliceViews.containsKey(moduleKey))
		{
			SliceView view = new SliceView(moduleKey);
			view.setGridPanelCnt(count);
			view.setGridRowCnt(rows);
			view.setGridFocus(focus);
			m_SliceViews.put(moduleKey, view);
			fireSliceChangeEvent(29, moduleKey);
		}
		else
		{
			SliceView view = m_SliceViews.get(moduleKey);
			int panelCnt = view.getGridPanelCnt();
			int rowCnt = view.getGridRowCnt();
			
			if (panelCnt != count || rowCnt != rows)
			{
				view.setGridPanelCnt(count);
				view.setGridRowCnt(rows);
				view.setGridFocus(focus);
				fireSliceChangeEvent(29, moduleKey);
			}
		}
	}
	
	/**
	 * Creates and stores an empty view on first request, so this never returns null.
	 */
	public SliceView getSliceView(String moduleKey)
	{
		if (m_SliceViews.containsKey(moduleKey))
		{
			return m_SliceViews.get(moduleKey);
		}
		SliceView view = new SliceView(moduleKey);
		m_SliceViews.put(moduleKey, view);
		return view;
	}

	/**
	 * Returns the view of the same-side crossing set and creates it if missing. Keys other than
	 * the four set keys give null.
	 */
	public SliceView getCrossingPanelGrid(String moduleKey)
	{
		if (moduleKey.equals("PAR"))
		{
			return getSliceView("CR");
		}
		else if (moduleKey.equals("PAL"))
		{
			return getSliceView("CL");
		}
		else if (moduleKey.equals("CR"))
		{
			return getSliceView("PAR");
		}
		else if (moduleKey.equals("CL"))
		{
			return getSliceView("PAL");
		}
		return null;
	}
	
	/**
	 * cubeId is not used; only event 22 is fired.
	 */
	public void cubeExplored(int cubeId)
	{
		if (m_Debug) {
			RxLogWriter.LOG.debug("SliceControllerTMJ:cubeExplored");
		}
		
		fireSliceChangeEvent(22, false);
	}
}
