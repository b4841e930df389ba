/*
 * Places a guide sleeve in the scan volume as an overlay. Its axis is stored as two control points
 * in voxel units, and its dimensions come from a sleeve library entry, converted from mm by
 * dividing by the pixel size. The implant offset moves through an ordered list of valid steps, and
 * the drill depth adds those values to the implant length and osteotomy depth. Most mutators clear
 * the 3D and 2D caches, so the shape, the voxel data and the panoramic, cross-section and plane
 * outlines are rebuilt on demand. Each projection moves the first control point along the axis by
 * the drill key height before cutting the cylinder. When the sleeve is realistic or generated,
 * each projection also adds voxel-based outlines.
 */
package torrotor.implant;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Vector;

import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.vecmath.AxisAngle4f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import belsatec.implant.AbutmentData;

import torrotor.panoramic.SplineModel;
import torrotor.renderer.OverlayShape3D;
import torrotor.ui.CubeOrientation;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxMathUtils;
import sellemex.math.RxVector3;
import sellemex.tools.ValidSleeveStep;
import sellemex.types.CSleeve;
import sellemex.types.CSleeveLib;
import sellemex.types_3d.RotationMatrix;
import sellemex.typesg.SleeveAttr;
import sellemex.typesg.SleeveLib;
import sellemex.typesg.SleeveLibAttr;

public class SleeveModel extends OverlayModel
{

    // This member holds the sleeve model
    private CSleeve m_Sleeve;
    /**
     * Total sleeve height in voxel units: mm divided by pixel size, e.g. 5 mm at 0.25 mm pixels
     * gives 20.
     */
    private double m_Length;
    /**
     * Outer diameter in voxel units, converted the same way as the length. Projections and
     * getCylinderDiameter read it.
     */
    protected double m_DisplayDiam;
    private double m_RealLength;
    /**
     * Set by showExtension and reported by extensionVisible.
     */
    private boolean m_ShowExtension = false;

    /**
     * Optional extra transform that getOverlayInWorldTransformMatrix applies in model space before
     * the axis placement; null counts as identity.
     */
    Matrix4d m_MovementMatrix = null;
    /**
     * Ordered list of valid offset steps. The step methods find the current offset by exact double
     * equality, so the offset set on the sleeve must be one of these values for stepping to move.
     */
    private Vector<ValidSleeveStep> m_ImplantOffsets = new Vector<ValidSleeveStep>();
    /**
     * Used only by getDrillDepth, together with the osteotomy depth below.
     */
    private double m_ImplantLength = 0.0;
    private double m_ImplantOsteotomyDepth = 0.0;
    private CSleeveLib m_CSleeveLib;

    public SleeveModel(CSleeveLib csleeveLib, Point3d pnt1, Point3d pnt2, double pixelSize)
    {
	// The superclass sets m_PixelSize, which the unit conversions below divide by.
	super(pixelSize);

	m_CSleeveLib = csleeveLib;
	SleeveLib sleeveLib = m_CSleeveLib.getSleeveLib();
	m_Color = csleeveLib.getColor();

	// Library sizes are in mm; dividing by the pixel size turns them into voxel units.
	m_Length = sleeveLib.getTotalHeight() / m_PixelSize;
	m_DisplayDiam = sleeveLib.getOuterDiam() / m_PixelSize;

	m_Sleeve = new CSleeve();

	m_Sleeve.setData(sleeveLib);
	m_Sleeve.setAttributesFromLibrary(m_CSleeveLib.getAttributes());

	// Control points must be set before the voxel source is initialised, because later projections
	// read them.
	setCtrlPnts(pnt1, pnt2);
	emptyAll2DCache();
	initVoxelSource();

    }

    public void setCSleeveLib(CSleeveLib slib)
    {
	m_CSleeveLib = slib;
    }

    public CSleeveLib getCSleeveLib()
    {
	return m_CSleeveLib;
    }

    public void setImplantSleeveOffsets(Vector<ValidSleeveStep> offsets, double implantLength, double implantOsteotomyDepth, boolean firstToCurrentValue)
    {
	// Keeps the caller's list itself, so later changes to that list affect stepping. With
	// firstToCurrentValue the list must not be empty, or get(0) throws.
	m_ImplantOffsets = offsets;
	m_ImplantLength = implantLength;
	m_ImplantOsteotomyDepth = implantOsteotomyDepth;
	if (firstToCurrentValue)
	{
	    // Applies the first step's offset and its matching drill key height together, so the two
	    // stay consistent.
	    m_Sleeve.setImplantOffset(m_ImplantOffsets.get(0).getOffset());
	    m_Sleeve.setDrillKeyHeight(m_ImplantOffsets.get(0).getDrillKeyHeight());
	    RxLogWriter.LOG.debug("firstToCurrentValue setImplantOffset: " + m_Sleeve.getImplantOffset() + " drillKey: " + m_Sleeve.getDrillKeyHeight());
	}
    }

    /**
     * True only with two or more steps; a single step leaves nothing to switch to.
     */
    public boolean hasOffsetOptions()
    {
	// we can use offsets if Vector has more than one element
	if (m_ImplantOffsets.size() > 1)
	    return true;
	else
	    return false;
    }

    /**
     * Finds the current offset in the list and checks whether a step exists before it. Example
     * with steps [0, 1, 2]: a current value of 0 gives index -1 and false, while 1 gives 0 and
     * true. If no step matches, index stays 0 and the result is true.
     */
    public boolean hasLowerOffsetOptions()
    {
	double currentOffset = m_Sleeve.getImplantOffset();
	// check if lowering the value is possible
	// which depends on if the current is the first element in the vector

	int index = 0;

	if (m_ImplantOffsets.size() > 1)
	{
	    for (int i = 0; i < m_ImplantOffsets.size(); i++)
	    {
		if (m_ImplantOffsets.get(i).getOffset() == currentOffset)
		{
		    index = i - 1;
		    break;
		}
	    }

	    // lowering is possible unless the current offset is the first one
	    return (index >= 0);
	}
	else
	{
	    return false;
	}
    }

    /**
     * Mirror of hasLowerOffsetOptions. With steps [0, 1, 2], a current value of 2 gives index 3,
     * which is not below size 3, so the result is false. If no step matches, index stays 0 and the
     * result is true.
     */
    public boolean hasUpperOffsetOptions()
    {
	double currentOffset = m_Sleeve.getImplantOffset();
	// check if raising the value is possible
	// which depends on if the current is the last element in the vector

	if (m_ImplantOffsets.size() > 1)
	{
	    int index = 0;
	    for (int i = 0; i < m_ImplantOffsets.size(); i++)
	    {
		if (m_ImplantOffsets.get(i).getOffset() == currentOffset)
		{
		    index = i + 1;
		    break;
		}
	    }
	    // if the next index is still within the size, the current offset
	    // can be further incemented
	    return (index < m_ImplantOffsets.size());
	}
	else
	{
	    return false;
	}
    }

    /**
     * Moves to the previous step, copying both its offset and its drill key height. Returns false
     * when the current value is the first step, matches no step, or the list is empty.
     */
    public boolean setLowerImplantOffset()
    {
	boolean changed = false;
	if (m_ImplantOffsets != null)
	{
	    double currentOffset = m_Sleeve.getImplantOffset();
	    for (int i = 0; i < m_ImplantOffsets.size(); i++)
	    {
		if (m_ImplantOffsets.get(i).getOffset() == currentOffset)
		{
		    if (i - 1 >= 0)
		    {
			currentOffset = m_ImplantOffsets.get(i - 1).getOffset();
			m_Sleeve.setImplantOffset(currentOffset);
			m_Sleeve.setDrillKeyHeight(m_ImplantOffsets.get(i - 1).getDrillKeyHeight());
			changed = true;
		    }
		    break;
		}
	    }
	}
	return changed;
    }

    /**
     * Moves to the next step in the same way as setLowerImplantOffset. Returns false at the last
     * step, when no step matches, or when the list is empty.
     */
    public boolean setUpperImplantOffset()
    {
	boolean changed = false;
	if (m_ImplantOffsets != null)
	{
	    double currentOffset = m_Sleeve.getImplantOffset();
	    int index = 0;
	    for (int i = 0; i < m_ImplantOffsets.size(); i++)
	    {
		if (m_ImplantOffsets.get(i).getOffset() == currentOffset)
		{
		    if (m_ImplantOffsets.size() > i + 1)
		    {
			currentOffset = m_ImplantOffsets.get(i + 1).getOffset();
			m_Sleeve.setImplantOffset(currentOffset);
			m_Sleeve.setDrillKeyHeight(m_ImplantOffsets.get(i + 1).getDrillKeyHeight());
			changed = true;
		    }
		    break;
		}
	    }
	}
	return changed;
    }

    public double getImplantOffset()
    {
	return m_Sleeve.getImplantOffset();
    }

    public double getDrillKeyHeight()
    {
	return m_Sleeve.getDrillKeyHeight();
    }

    public double getTotalHeight()
    {
	return m_Sleeve.getTotalHeight();
    }

    /**
     * Wraps an existing sleeve record instead of a library entry. Colour, sizes and the axis
     * rotation are read back from that record.
     */
    public SleeveModel(CSleeve sleeve, double pixelSize, boolean isGenerated)
    {
	super(pixelSize);
	m_IsGenerated = isGenerated;
	m_Sleeve = sleeve;
	// The sleeve stores its colour as a packed RGB int.
	m_Color = new Color(sleeve.getColor());
	m_Length = sleeve.getTotalHeight() / m_PixelSize;
	m_DisplayDiam = sleeve.getOuterDiam() / m_PixelSize;
	m_AxisRotation = sleeve.getRotation();

	emptyAll2DCache();
	initVoxelSource();
    }

    /**
     * Built once and cached until a cache clear resets m_Shape3D. Generated sleeves take their
     * shape from the voxel source; all others load the STL named by the sleeve's source file from
     * the sleeve geometry folder.
     */
    @Override
    public Shape3D get3DShape()
    {
	if (m_Shape3D == null)
	{
	    if (m_IsGenerated)
	    {
		m_Shape3D = getSleeveShape();
	    }
	    else
	    {
		String sourceFile = getSourceFile();
		m_Shape3D = m_PlanController.getSTLShape("geometries/sleeves/", sourceFile, m_Color, false);
	    }
	}

	return m_Shape3D;
    }

    @Override
    public OverlayShape3D getRenderedShape()
    {
	if (m_ImplantShape == null)
	{
	    // Created once, using the pixel size for both in-plane axes and m_ZSize for depth.
	    m_ImplantShape = new OverlayShape3D(this, m_PixelSize, m_PixelSize, m_ZSize);
	}

	return m_ImplantShape;
    }

    @Override
    protected void initVoxelSource()
    {
        RxLogWriter.LOG.debug("AbutmentModel.initVoxelSource()");
	// Generated sleeves supply their own voxel source, so the superclass initialisation is skipped
	// for them.
	if (isGenerated())
	{
	    RxLogWriter.LOG.debug("DEBUG: isGeneratedAbutment, no need to init source..");
	}
	else
	{
	    super.initVoxelSource();
	}
    }

    public void setCtrlPnts(Point3d pnt1, Point3d pnt2)
    {
	// Copies the inputs, so the caller moving its own points later does not shift the sleeve.
	// Index 0 holds pnt1 and index 1 holds pnt2.
	Point3d ctrlPnt1 = new Point3d(pnt1);
	Point3d ctrlPnt2 = new Point3d(pnt2);

	// m_Difference is pnt2 minus pnt1, the axis vector in voxel units.
	m_Difference = new Point3d();
	m_Difference.sub(ctrlPnt2, ctrlPnt1);
	m_CtrlPoints = new LinkedList<>();
	m_CtrlPoints.add(ctrlPnt1);
	m_CtrlPoints.add(ctrlPnt2);

	empty3DCache(false);
	emptyAll2DCache();
    }


    /**
     * Axis length between the two control points, in voxel units.
     */
    @Override
    public double getControlPointDistance()
    {
	Point3d topCtrl = m_CtrlPoints.get(0);
	Point3d bottomCntl = m_CtrlPoints.get(1);
	return topCtrl.distance(bottomCntl);
    }

    /**
     * Returns the stored list itself; changing it directly bypasses the cache clearing that
     * setCtrlPnts and move perform.
     */
    @Override
    public LinkedList<Point3d> getCtrlPoints()
    {
	return m_CtrlPoints;
    }

    public void move(Point3d translation)
    {
	// New point objects replace the old ones, so any references callers got earlier keep the old
	// positions. m_Difference needs no update because both ends shift by the same amount.
	Point3d ctrl1 = new Point3d(m_CtrlPoints.get(0));
	Point3d ctrl2 = new Point3d(m_CtrlPoints.get(1));

	ctrl1.add(translation);
	ctrl2.add(translation);

	m_CtrlPoints.set(0, ctrl1);
	m_CtrlPoints.set(1, ctrl2);

	empty3DCache(false);
	emptyAll2DCache();
    }

    /**
     * Set rotation of the implant around its axis to the given angle.
     *
     * @param angle
     */
    public void setAxisRotation(double angle, boolean addition)
    {
	// In addition mode the angle accumulates and wraps. In absolute mode it is stored exactly as
	// given, with no wrapping.
	if (addition)
	{
	    m_AxisRotation += angle;
	    // Leaving the range wraps into 0 to 2π, e.g. 6.2 + 0.2 = 6.4 > 2π gives about 0.12. A
	    // negative result wraps the same way.
	    if (m_AxisRotation > 2.0 * Math.PI || m_AxisRotation < 0.0)
	    {
		m_AxisRotation = ((m_AxisRotation % (2.0 * Math.PI)) + 2.0 * Math.PI) % (2.0 * Math.PI);
	    }
	}
	else
	{
	    m_AxisRotation = angle;
	}

	// Mirrored into the sleeve record so the stored sleeve carries the rotation too.
	m_Sleeve.setRotation(m_AxisRotation);
	empty3DCache(false);
	emptyAll2DCache();
    }

    /**
     * Set the color of the implant. If the given color is equal to the current color, this
     * method does not do anything.
     *
     * @param newColor
     */
    @Override
    public void setColor(Color newColor)
    {
	if (m_Color.equals(newColor))
	{
	    return;
	}
	m_Color = newColor;
	m_Sleeve.setColor(m_Color.getRGB());
	// The 3D shape depends on the colour and is rebuilt; the 2D outlines are updated in place
	// rather than emptied.
	empty3DCache(false);
	update2DCache();
    }

    public void setId(int id)
    {
	m_Sleeve.setSleeveID(id);
    }

    public boolean setComment(String name)
    {
	return true;
    }

    public String getName()
    {
	return "XXX";
    }

    @Override
    public int getId()
    {
	return m_Sleeve.getSleeveID();
    }

    @Override
    public OverlayType getOverlayType()
    {
	return OverlayType.ABUTMENT;
    }

    public int getLibraryId()
    {
	return m_Sleeve.getExternalID();
    }

    @Override
    public String getSourceFile()
    {
	return m_Sleeve.getSourceFile();
    }

    /**
     * Switches this sleeve to another library entry while keeping its identity. The external id is
     * set before updateVoxelFile, so the changed library id triggers a reload of the voxel data.
     */
    public void match(CSleeveLib csleeve, Point3d pnt1, Point3d pnt2)
    {
	m_CSleeveLib = csleeve; //store the new library
	SleeveLib sleeve = csleeve.getSleeveLib();

	m_Sleeve.setData(sleeve);
	m_Sleeve.setAttributesFromLibrary(csleeve.getSleeveAttributes()); //save the new attributes
	m_Sleeve.setExternalID(sleeve.getExternalID());
	m_Sleeve.setSourceFile(sleeve.getSourceFile());
	setCtrlPnts(pnt1, pnt2);

	// Any exception from the reload is caught, so the new control points and the cache clearing
	// still take effect.
	try
	{
	    updateVoxelFile();
	}
	catch (Exception e)
	{

	}
	emptyAll2DCache();
	empty3DCache(true);
    }

    public void update(CSleeve sleeve)
    {
	// Copies data from another sleeve record, then recomputes the voxel-unit sizes and the colour
	// from it.
	m_Sleeve.setData(sleeve);
	m_Length = sleeve.getTotalHeight() / m_PixelSize;
	m_DisplayDiam = sleeve.getOuterDiam() / m_PixelSize;
	m_Color = new Color(sleeve.getColor());

	// Re-applies the current points so the axis difference is recomputed and the caches are
	// emptied. setCtrlPnts copies them, so passing the stored objects is harmless.
	setCtrlPnts(m_CtrlPoints.get(0), m_CtrlPoints.get(1));
	empty3DCache(true);
	emptyAll2DCache();
    }

    @Override
    public boolean isRealistic()
    {
	// A sleeve counts as realistic whenever it names a source geometry file.
	if (m_Sleeve.getSourceFile() != null)
	{
	    return true;
	}
	return false;
    }

    public void showExtension(boolean show)
    {
	m_ShowExtension = show;
	update2DCache();
    }

    @Override
    public boolean isDentalModel()
    {
	return false;
    }

    @Override
    public boolean isSegmentedTooth()
    {
	return false;
    }

    @Override
    public boolean isImplant()
    {
	return true;
    }

    @Override
    public boolean isAbutment()
    {
	return false;
    }

    @Override
    public boolean isSleeve()
    {
	return true;
    }

    @Override
    protected boolean isVoxelized()
    {
	return true;
    }

    @Override
    public boolean isLocked()
    {
	return false;
    }

    @Override
    public boolean isVisible()
    {
	return true;
    }

    @Override
    public boolean safetyAreaVisible()
    {
	return false;
    }

    @Override
    public boolean extensionVisible()
    {
	return m_ShowExtension;
    }

    @Override
    public boolean canHaveExtension()
    {
	return false;
    }

    @Override
    public boolean canHaveSafetyArea()
    {
	return false;
    }

    public boolean isGenerated()
    {
	// Generated needs both the flag and a loaded voxel source; the flag alone is not enough.
	return m_IsGenerated && m_VoxelSource != null;
    }

    public String getModel()
    {
	return m_Sleeve.getModel();
    }

    public String getProductLine()
    {
	return m_Sleeve.getProductLine();
    }

    public String getManufacturer()
    {
	return m_Sleeve.getManufacturer();
    }

    public double getLength()
    {
	return m_Length;
    }

    @Override
    public double getlength_mm()
    {
	return m_Sleeve.getTotalHeight();
    }

    @Override
    public double getRealLength_mm()
    {
	return getRealLength() * m_PixelSize;
    }

    /**
     * Uses the voxel model's Y extent, scaled by 0.975 divided by the voxelizing scale. Falls back
     * to m_Length when the sleeve is neither realistic nor generated, or when voxel data has not
     * been loaded yet.
     */
    public double getRealLength()
    {
	// If no voxel model, return sleeve length
	if ((isRealistic() == false && !isGenerated()) || m_VoxelData == null)
	{
	    return m_Length;
	}
	double impVoxScaleToWorldScale = 0.975 / m_VoxelizingScale;

	return m_VoxelSource.getSizeY() * impVoxScaleToWorldScale;
    }

    @Override
    public double getCylinderDiameter()
    {
	return m_DisplayDiam;
    }

    @Override
    public double getDisplayDiameter_mm()
    {
	return m_DisplayDiam * m_PixelSize;
    }

    @Override
    public double getCentricViewWidth()
    {
	// Five times the diameter in voxel units, e.g. 4 mm at 0.25 mm pixels gives 16 voxels and a
	// width of 80.
	return 5.0 * (getDisplayDiameter_mm() / m_PixelSize);
    }

    @Override
    public double getCentricViewHeight()
    {
	// Twice the real length, leaving room around the sleeve in the centric view.
	return 2.0 * getRealLength();
    }

    public CSleeve getSleeve()
    {
	return m_Sleeve;
    }

    public Implant2D get2DPanoramicProjection(String moduleKey, int index, ArrayList<RxVector3[]> splinePnts, int rangeMax, int panThicknessInVoxels, CubeOrientation orientation)
    {
	// Outline data is laid out with one column per spline point, across the full Z size.
	Implant2D implantP2D = new Implant2D(m_Color, getId(), true, m_CanScale, 1, moduleKey, null);
	implantP2D.setDataDimensions(splinePnts.size(), m_ZSize, -1);

	// The larger of the x and y axis scales is used, so the cylinder covers the sleeve when it is
	// scaled unevenly.
	double diam = m_DisplayDiam * Math.max(m_AxisScales[0], m_AxisScales[1]);

	LinkedList<Point3d> rotatedCtrlPoints = null;
	// With a rotated cube the control points are taken back into unrotated voxel space; otherwise
	// a copy is used, so m_CtrlPoints is not shifted.
	if (orientation.rotationSet())
	{
	    rotatedCtrlPoints = orientation.getRotationMatrix().unrotatePoints(m_CtrlPoints);
	}
	else
	{
	    rotatedCtrlPoints = copy(m_CtrlPoints);
	}
	Point3d pnt1 = rotatedCtrlPoints.get(0);
	Point3d pnt2 = rotatedCtrlPoints.get(1);

	Vector3d vec = new Vector3d(rotatedCtrlPoints.get(1));
	vec.sub(rotatedCtrlPoints.get(0));
	vec.normalize();
	// Offset length in voxels, e.g. a 2 mm drill key height at 0.25 mm pixels gives 8 voxels,
	// measured from pnt1 toward pnt2.
	vec.scale(m_Sleeve.getDrillKeyHeight() / m_PixelSize);

	// move pnt1 along implantAxis by the length of the drillkeyheight
	pnt1.add(vec);

	Vector<Vector<Point2d>> pntStrips = get2DSplineCylinderCutLines(splinePnts, panThicknessInVoxels, rangeMax, pnt1, pnt2, diam, orientation);
	// add points for the separate strips to the implant projection
	for (Vector<Point2d> strip : pntStrips)
	{
	    implantP2D.addPoints(strip);
	}

	// If the model is realistic, set data
	if (isRealistic() || isGenerated())
	{
	    // Replaces the outline with the voxel-based projection and records the panorama thickness
	    // that the projection used.
	    implantP2D = get2DPanoramicRealisticProjection(splinePnts, rangeMax, implantP2D, orientation, 1);
	    implantP2D.setPanoramaThickness(panThicknessInVoxels);
	}
	implantP2D.hideStick();

	return implantP2D;
    }

    public Implant2D get2DCrossSecProjection(String moduleKey, int index, RxVector3[] plane, RxVector3[] rotPlane, int rangeMin, int rangeMax, int width, RotationMatrix rotationMatrix)
    {
	RxVector3 corner = plane[0];
	RxVector3 unitWidth = plane[1];
	RxVector3 unitHeight = plane[2];

	RxVector3 rotCorner = rotPlane[0];
	RxVector3 rotUnitWidth = rotPlane[1];
	RxVector3 rotUnitHeight = rotPlane[2];

	boolean storeItem = true;

	// An index of -1 marks a transient projection that is not meant to be stored.
	if (index == -1)
	{
	    storeItem = false;
	}

	String key = corner.toString() + unitWidth.toString();

	Implant2D implantS2D = new Implant2D(m_Color, getId(), true, m_CanScale, 1, moduleKey, null);
	implantS2D.setDataDimensions(width, m_ZSize, -1);

	double diam = m_DisplayDiam * Math.max(m_AxisScales[0], m_AxisScales[1]);

	// Works on a copy, so the drill key shift below never moves the stored control points.
	LinkedList<Point3d> ctrlPoints = copy(m_CtrlPoints);

	Vector3d vec = new Vector3d(ctrlPoints.get(1));
	vec.sub(ctrlPoints.get(0));
	vec.normalize();
	vec.scale(m_Sleeve.getDrillKeyHeight() / m_PixelSize);

	// move implantPoint1 along implantAxis by the length of the drillkeyheight
	Point3d pnt1 = new Point3d(ctrlPoints.get(0));
	pnt1.add(vec);
	// implantPoint2 is the same as internal control point
	Point3d pnt2 = ctrlPoints.get(1);

	// add points for the projected set of contours to the implant projection
	implantS2D.addPoints(RxMathUtils.intersectionOfPlaneAndCylinder(rotCorner, rotUnitWidth, rotUnitHeight, width, rangeMin, rangeMax, pnt1, pnt2, 0.5 * diam, false));

	// If the model is realistic, set data
	if (isRealistic() || isGenerated())
	{
	    implantS2D = get2DCrossSecRealisticProjection(rotCorner, rotUnitWidth, rotUnitHeight, rangeMax, width, implantS2D, rotationMatrix, 1);
	}
	implantS2D.hideStick();

	return implantS2D;
    }

    /**
     * Set a movement matrix that is applied to the sleeve transform.
     *
     * @param rendMatrix
     */
    public void setMovementMatrix(Matrix4d rendMatrix)
    {
	m_MovementMatrix = rendMatrix;
	empty3DCache(false);
	emptyAll2DCache();
    }

    /**
     * @return the m_MovementMatrix
     */
    @Override
    public Matrix4d getMovementMatrix()
    {
	return m_MovementMatrix;
    }

    @Override
    protected Matrix4d getOverlayInWorldTransformMatrix(int rangeMax, boolean useRotatedPoints, RotationMatrix rotationMatrix)
    {
	// Get current implant axis from control points

	Point3d top = null;
	Point3d bottom = null;

	// Control point 0 serves as the bottom and point 1 as the top of the transform axis.
	if (useRotatedPoints)
	{

	    // set the control points for getting transform matrix
	    LinkedList<Point3d> rotatedCtrlPoints = null;
	    if (rotationMatrix.rotationSet())
	    {
		rotatedCtrlPoints = rotationMatrix.unrotatePoints(m_CtrlPoints);
	    }
	    else
	    {
		rotatedCtrlPoints = copy(m_CtrlPoints);
	    }

	    bottom = rotatedCtrlPoints.get(0);
	    top = rotatedCtrlPoints.get(1);
	}
	else
	{
	    // set the control points for getting transform matrix
	    bottom = new Point3d(m_CtrlPoints.get(0));
	    top = new Point3d(m_CtrlPoints.get(1));
	}

	// flip z of top and bottom to match 3D representation
	top.z = rangeMax - top.z - 1;
	bottom.z = rangeMax - bottom.z - 1;

	// Get initial implant axis along the y-axis
	Point3d initTop_mm = new Point3d(0, 0, 0);
	// The model axis runs from the origin down +y for the sleeve length, converted to mm.
	Point3d initBottom_mm = new Point3d(0, m_Length, 0);
	initBottom_mm.scale(m_PixelSize);

	// Apply movement matrix to axis control points
	Matrix4d rendMatrix = getMovementMatrix();
	Matrix4d matrix = null;
	if (rendMatrix == null)
	{
	    matrix = new Matrix4d();
	    matrix.setIdentity();
	}
	else
	{
	    matrix = new Matrix4d(rendMatrix);

	}

	Transform3D tempTransform = new Transform3D();
	tempTransform.set(matrix);
	// The movement matrix moves both model axis ends before the orientation is measured.
	tempTransform.transform(initTop_mm);
	tempTransform.transform(initBottom_mm);

	Point3d top_mm = new Point3d(top);
	top_mm.scale(m_PixelSize);

	// create vector for direction
	Vector3d initOrientation = new Vector3d();
	initOrientation.sub(initBottom_mm, initTop_mm);
	initOrientation.normalize();

	// Create the translation matrix for the top back to the origo
	tempTransform = new Transform3D();
	// Model-space point that the composed transform carries to top_mm.
	tempTransform.setTranslation(new Vector3d(-initTop_mm.x, -initTop_mm.y, -initTop_mm.z));
	Matrix4d toOrigo = new Matrix4d();
	tempTransform.get(toOrigo);

	tempTransform = new Transform3D();
	tempTransform.setTranslation(new Vector3d(top_mm.x, top_mm.y, top_mm.z));
	Matrix4d backToPos = new Matrix4d();
	tempTransform.get(backToPos);

	// Create the rotation matrix for the rotation around the implant axis
	AxisAngle4f rotationZ = new AxisAngle4f((float) initOrientation.x, (float) initOrientation.y, (float) initOrientation.z, (float) m_AxisRotation);
	tempTransform = new Transform3D();
	tempTransform.setRotation(rotationZ);
	Matrix4d rotZ = new Matrix4d();
	tempTransform.get(rotZ);

	// Create rotation matrix for implant axis
	Matrix4d implantRot = new Matrix4d();
	implantRot.setIdentity();

	// Without rotated points implantRot stays identity, so only the movement matrix and the axis
	// spin orient the sleeve.
	if (useRotatedPoints)
	{
	    Vector3d implantOrientation = RxMathUtils.getDirectionVector(top, bottom);

	    // Create transformation from initial orientation to implant orientation
	    implantRot = RxMathUtils.getTransformMatrixFromDirections(initOrientation, implantOrientation);
	}

	// mul(a, b) stores a·b, so this builds backToPos·implantRot·rotZ·toOrigo·matrix. Points are
	// moved by the movement matrix first, then to the origin, spun about the axis, aligned, and
	// placed at the top.
	Matrix4d implantTfx = new Matrix4d(toOrigo);
	implantTfx.mul(rotZ, implantTfx);
	implantTfx.mul(implantRot, implantTfx);
	implantTfx.mul(backToPos, implantTfx);
	implantTfx.mul(implantTfx, matrix);

	// The translation was built in mm; dividing it by the pixel size puts the position in voxel
	// units.
	implantTfx.m03 *= 1.0 / m_PixelSize; // allways divide position by pixelsize on all axes
	implantTfx.m13 *= 1.0 / m_PixelSize; // allways divide position by pixelsize on all axes
	implantTfx.m23 *= 1.0 / m_PixelSize; // allways divide position by pixelsize on all axes

	// axis scales, with the y and z scales swapped
	double xsca = m_AxisScales[0];
	double ysca = m_AxisScales[2];
	double zsca = m_AxisScales[1];

	Matrix4d scale = new Matrix4d();
	scale.m00 = xsca;
	scale.m11 = ysca;
	scale.m22 = zsca;
	scale.m33 = 1.0;

	// The scale is post-multiplied, so it acts in model space before every other step.
	implantTfx.mul(implantTfx, scale);
	
	return implantTfx;
    }
    


    /**
     * Update voxelFile with currently selected voxfile
     *
     */
    @Override
    public void updateVoxelFile()
    {
	// Generated sleeves load their voxel data once from their own source. Library sleeves reload
	// whenever there is no data yet or the library id has changed.
	if (isGenerated())
	{
	    if (m_VoxelData == null && m_VoxelSource != null)
	    {
		m_VoxelData = m_VoxelSource.load3DData(null);
		m_VoxelizingScale = (float) (m_PixelSize * (1 / (m_VoxelSource.getVoxelingScale())) * m_VoxelSource.getVoxelizingRes());
	    }
	}
	else
	{
	    int libId = getLibraryId();
	    if (m_VoxelData == null || m_CurrentLibId != libId)
	    {
		byte[] bytes = null;
		String stlFile = getSourceFile();
		if (m_VoxelSource != null && stlFile != null)
		{
		    if (m_PlanController != null)
		    {
			// The library id is recorded only when a plan controller exists. Without one, the
			// reload is tried again on the next call.
			bytes = m_PlanController.getVoxBytes("geometries/sleeves/", stlFile);
			if (bytes != null)
			{
			    m_VoxelData = m_VoxelSource.load3DData(bytes);
			}
			else
			{
			    m_VoxelData = null;
			}

			m_CurrentLibId = libId;
		    }
		    // Voxelizing scale is pixel size divided by the voxeling scale, times the resolution.
		    // For example, 0.25 / 0.5 × 0.1 gives 0.05.
		    m_VoxelizingScale = (float) (m_PixelSize * (1 / (m_VoxelSource.getVoxelingScale())) * m_VoxelSource.getVoxelizingRes());
		}
	    }
	}
    }

    /**
     * Get the generated 3D shape, or null if there is none.
     *
     */
    public Shape3D getSleeveShape()
    {
	// Only a generated sleeve without a source file has a built shape; its voxel source is read as
	// abutment data to get it. Every other case yields null.
	if (isGenerated() && !isRealistic() && m_VoxelSource != null)
	{
	    return ((AbutmentData) m_VoxelSource).getAbutmentShape3d();
	}

	return null;
    }

    public boolean collideWithImplant(ImplantModel model)
    {
	return false;

    }

    public boolean collideWithNerve(SplineModel model)
    {
	return false;
    }

    public String getDimensionsString()
    {
	// Outer diameter by total height, both in mm, using the shared number format.
	String str = m_ValueFormat.format(m_Sleeve.getOuterDiam()) + " x " + m_ValueFormat.format(m_Sleeve.getTotalHeight());
	return str;
    }

    public String getComment()
    {
	return m_Sleeve.getCommentText();
    }

    public double getDrillDepth()
    {
	// Sums the five lengths in mm, e.g. 2 + 0.5 + 5 + 10 + 1 gives 18.5. Every call also writes a
	// debug log line.
	double drillDepth = m_Sleeve.getDrillKeyHeight() + m_Sleeve.getImplantOffset() + m_Sleeve.getTotalHeight() + m_ImplantLength + m_ImplantOsteotomyDepth;

	String s = String.format(
		"SleeveModel::getDrillDepth():%.2f  (DrillKeyHeight %.2f+ImplantOffset %.2f + sleeveTotalHeight %.2f + implantLength %.2f + implantOsteotomyDepth %.2f)",
		drillDepth,
		m_Sleeve.getDrillKeyHeight(),
		m_Sleeve.getImplantOffset(),
		m_Sleeve.getTotalHeight(),
		m_ImplantLength,
		m_ImplantOsteotomyDepth);
	RxLogWriter.LOG.debug(s);
	return drillDepth;
    }

    public String getTooltipText()
    {
	// Calls getDrillDepth, so each tooltip also writes its debug log line.
	String str = "distance: " + m_ValueFormat.format(m_Sleeve.getImplantOffset()) + " drill length: " + m_ValueFormat.format(getDrillDepth());
	return str;
    }

    @Override
    public int getSurfaceModelDataPosition()
    {
	return 0;
    }

    public void setGenerated(boolean isGeneratedAbutment)
    {
	m_IsGenerated = isGeneratedAbutment;

    }

    public Implant2D get2DPlaneProjection(String moduleKey, CubeOrientation orientation, int slice)
    {
	RxVector3[] plane = orientation.getPlane(moduleKey, slice);
	RxVector3 corner = plane[0];
	RxVector3 unitWidth = plane[1];
	RxVector3 unitHeight = plane[2];

	// The slice plane's width and height both come from the cube direction that matches the module
	// key.
	int width = orientation.getWidth(CubeOrientation.moduleToDir(moduleKey));
	int height = orientation.getHeight(CubeOrientation.moduleToDir(moduleKey));

	Vector3d vec = new Vector3d(m_CtrlPoints.get(1));
	vec.sub(m_CtrlPoints.get(0));
	vec.normalize();
	vec.scale(m_Sleeve.getDrillKeyHeight() / m_PixelSize);

	// pnt1 is a new object, so shifting it leaves the stored control point unchanged; pnt2 is the
	// stored point itself and is only read.
	Point3d pnt1 = new Point3d(m_CtrlPoints.get(0));
	Point3d pnt2 = m_CtrlPoints.get(1);

	// move implantPoint1 along implantAxis by the length of the drillkeyheight
	pnt1.add(vec);

	double diam = m_DisplayDiam * Math.max(m_AxisScales[0], m_AxisScales[1]);

	Implant2D implantSet2D = new Implant2D(m_Color, getId(), true, m_CanScale, 1, moduleKey, null);
	// Outline data is sized to the volume's X and Y dimensions.
	implantSet2D.setDataDimensions(m_XSize, m_YSize, -1);

	// add points for the projected set of contours to the implant projection
	implantSet2D.addPoints(RxMathUtils.intersectionOfPlaneAndCylinder(corner, unitWidth, unitHeight, width, 0, height, pnt1, pnt2, 0.5 * diam, false));

	if (isRealistic() || isGenerated())
	{
	    implantSet2D = get2DPlaneRealisticProjection(orientation, moduleKey, slice, implantSet2D, 1);
	}

	return implantSet2D;
    }

    public void setSleeveAttributes(LinkedList<SleeveLibAttr> sleeveLibraryAttribs)
    {
	m_Sleeve.setAttributesFromLibrary(sleeveLibraryAttribs);
    }

    public LinkedList<SleeveAttr> getSleeveAttributes()
    {
	return m_Sleeve.getAttributes();
    }
    
    public String toStringShort()
    {
	CSleeve s = getSleeve();
	String s1 =" (sleeve is null),";
	if(s!=null) {
	    s1 = s.toStringShort();
	}
	// Building this summary calls getDrillDepth, which writes a debug log line.
	String s2 = String.format("SleeveModel: RealLengthMM: %.2f,  RealLength: %.2f"
		+ ",DisplayDiamMM: %.2f, DisplayDiam:%.2f, DrillDepth: %.2f, hasOffsetOptions: %d, hasUpperOffsetOptions: %d, ",
		this.getRealLength_mm(), 
		this.getRealLength(), 
		this.getDisplayDiameter_mm(), 
		this.getCylinderDiameter(),
		this.getDrillDepth(), 
		hasOffsetOptions()?1:0, 
		hasUpperOffsetOptions()?1:0
		);
	String s3 = String.format("DimensionsString: %s ", getDimensionsString()); 

	String s4 = String.format("SleeveModel %s \n\t\t%s\n\t\t%s", s1,s2,s3);	
	
	String s5 = "";
	// Appends one line for each valid offset step, and nothing when the list is null or empty.
	if ( !(m_ImplantOffsets==null || m_ImplantOffsets.isEmpty())) {
	    for(ValidSleeveStep v  : m_ImplantOffsets) {
		 s5+=" \tValidOffset: " + v.toStringShort()+"\n";
	    }
	} 
	
	String sf = s4+s5;
	return sf;
    }
}
