package torrotor.renderer;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Material;
import javax.media.j3d.OrderedGroup;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Switch;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Point3d;

import torrotor.renderer.attributes.Context;

/**
 * Slice stack volume renderer: for each axis two ordered groups of textured quads (front to back
 * and back to front) under a switch; the group shown is the one of the axis most aligned with
 * the view direction, drawn from the far side. Subclasses load the quads and textures.
 */
public abstract class AxisRenderer
{
	static final boolean debug = false;
	static final String[] dirStrings = {"-", "+"};
	static final String[] axisStrings = {"X", "Y", "Z"};

	Context m_Context;
	Volume volume;
	TextureVolume m_TextureVolume;
	boolean reloadNeeded = true;

	final Switch axisSwitch = new Switch();
	/** axisIndex[axis][0] front group, [1] back group: child indices in axisSwitch. */
	final int[][] axisIndex = new int[3][2];
	int curAxis = 2;
	int curDir = 0;

	final TransparencyAttributes m_TransparencyAttribs = new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.0f);
	final TextureAttributes texAttr = new TextureAttributes();
	final PolygonAttributes polygonAttr = new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0);
	final Material m_Material = new Material();
	boolean dbWriteEnable = false;
	/** The four corners (x, y, z each) of the quad being built. */
	final double[] quadCoords = new double[12];
	private final BranchGroup m_Root = new BranchGroup();

	AxisRenderer(Context context, Volume vol)
	{
		m_Context = context;
		volume = vol;
		// Java3D only allows changes to a live scene for capabilities set beforehand; the switch
		// and groups are changed after the root is attached.
		axisSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		axisSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
		axisSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		// Children are added axis by axis, front before back, so the index is 2 * axis +
		// direction: X 0 and 1, Y 2 and 3, Z 4 and 5.
		int idx = 0;
		for (int a = 0; a < 3; a++)
			for (int d = 0; d < 2; d++)
			{
				OrderedGroup g = new OrderedGroup();
				// Lets subclasses add quads after the scene is live.
				g.setCapability(OrderedGroup.ALLOW_CHILDREN_EXTEND);
				g.setCapability(OrderedGroup.ALLOW_CHILDREN_WRITE);
				g.setCapability(OrderedGroup.ALLOW_CHILDREN_READ);
				axisSwitch.addChild(g);
				axisIndex[a][d] = idx++;
			}
		m_TransparencyAttribs.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
		texAttr.setTextureMode(TextureAttributes.MODULATE);
		// Lets the root be removed from a live scene.
		m_Root.setCapability(BranchGroup.ALLOW_DETACH);
		m_Root.addChild(axisSwitch);
	}

	/** The scene graph part of this renderer. */
	public BranchGroup getRoot()
	{
		return m_Root;
	}

	abstract void update();

	/** Shows the group of axis curAxis and direction curDir. */
	protected abstract void setWhichChild();

	/** Picks the axis most aligned with the direction from the volume centre to the eye. */
	public void eyePtChanged(Point3d eyePt)
	{
		// The volume is scaled so that its largest side is 1, and d is measured from its centre.
		// For 512 x 512 x 256 voxels the centre is (0.5, 0.5, 0.25). The max with 1 keeps an empty
		// volume from dividing by zero.
		double m = Math.max(1, Math.max(volume.xDim, Math.max(volume.yDim, volume.zDim)));
		double[] d = {eyePt.x - volume.xDim / m / 2, eyePt.y - volume.yDim / m / 2, eyePt.z - volume.zDim / m / 2};
		int axis = 0;
		// With a strict comparison, a tie keeps the lower axis.
		for (int i = 1; i < 3; i++)
			if (Math.abs(d[i]) > Math.abs(d[axis]))
				axis = i;
		// An eye on the positive side, or exactly level with the centre, picks index 0.
		int dir = d[axis] >= 0 ? 0 : 1;
		// The switch is only touched when the axis or direction really changes.
		if (axis != curAxis || dir != curDir)
		{
			curAxis = axis;
			curDir = dir;
			setWhichChild();
		}
	}

	/** Removes all quads. */
	void clearData()
	{
		for (int i = 0; i < axisSwitch.numChildren(); i++)
			((OrderedGroup) axisSwitch.getChild(i)).removeAllChildren();
	}

	private double scale()
	{
		return 1.0 / Math.max(1, Math.max(volume.xDim, Math.max(volume.yDim, volume.zDim)));
	}

	/** Quad across the y-z plane, its x set by setCurCoordX. */
	void setCoordsX()
	{
		double s = scale(), y = volume.yDim * s, z = volume.zDim * s;
		double[] q = {0, 0, 0, 0, y, 0, 0, y, z, 0, 0, z};
		System.arraycopy(q, 0, quadCoords, 0, 12);
	}

	void setCoordsY()
	{
		double s = scale(), x = volume.xDim * s, z = volume.zDim * s;
		double[] q = {0, 0, 0, 0, 0, z, x, 0, z, x, 0, 0};
		System.arraycopy(q, 0, quadCoords, 0, 12);
	}

	void setCoordsZ()
	{
		double s = scale(), x = volume.xDim * s, y = volume.yDim * s;
		double[] q = {0, 0, 0, x, 0, 0, x, y, 0, 0, y, 0};
		System.arraycopy(q, 0, quadCoords, 0, 12);
	}

	/** Moves the quad to slice position x (in voxels). */
	void setCurCoordX(double x)
	{
		// The +0.5 puts the quad at the voxel centre: voxel 0 of a volume 256 wide lies at 0.5 /
		// 256.
		double v = (x + 0.5) * scale();
		quadCoords[0] = quadCoords[3] = quadCoords[6] = quadCoords[9] = v;
	}

	void setCurCoordY(double y)
	{
		double v = (y + 0.5) * scale();
		quadCoords[1] = quadCoords[4] = quadCoords[7] = quadCoords[10] = v;
	}

	void setCurCoordZ(double z)
	{
		double v = (z + 0.5) * scale();
		quadCoords[2] = quadCoords[5] = quadCoords[8] = quadCoords[11] = v;
	}
}
