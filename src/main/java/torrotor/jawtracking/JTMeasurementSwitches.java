/*
 * Keeps the 3D branch groups of surface measurements under two Java 3D switch nodes, one for the
 * upper jaw and one for the lower, and controls which of them are drawn. Measurements enter whole
 * through addMeasurement or one vertex at a time through addVertex. Each branch group is routed by
 * comparing a vertex's surface overlay ID with the measurement's first group ID. Every add or
 * remove path ends by setting every child bit, so all attached children end up visible, while an
 * action-mode event toggles all children of both switches on or off together.
 */
package torrotor.jawtracking;

import java.util.BitSet;
import java.util.LinkedList;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;

import torrotor.event.ActionModeChangeEvent;
import torrotor.event.ActionModeChangeListener;
import torrotor.panoramic.ActionController;

import sellemex.typesg.AnnotationVertex;

public class JTMeasurementSwitches implements ActionModeChangeListener
{
	/**
	 * Receives groups whose vertex overlay ID equals the measurement's first group ID, plus every
	 * line-array group.
	 */
	private Switch m_UpperSwitch;
	private Switch m_LowerSwitch;

	/**
	 * Constructor
	 * @param actionController action controller (not used)
	 */
	public JTMeasurementSwitches(ActionController actionController)
	{
		// The mask starts with no bits set, so children stay hidden until a mask is written; the
		// capabilities let children and mask change after the switch is live.
		this.m_UpperSwitch = new Switch(Switch.CHILD_MASK, new BitSet(4));
		this.m_UpperSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		this.m_UpperSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		this.m_UpperSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		this.m_UpperSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		this.m_UpperSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		this.m_UpperSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);

		this.m_LowerSwitch = new Switch(Switch.CHILD_MASK, new BitSet(4));
		this.m_LowerSwitch.setCapability(Switch.ALLOW_SWITCH_WRITE);
		this.m_LowerSwitch.setCapability(Switch.ALLOW_SWITCH_READ);
		this.m_LowerSwitch.setCapability(Switch.ALLOW_CHILDREN_WRITE);
		this.m_LowerSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		this.m_LowerSwitch.setCapability(Switch.ALLOW_CHILDREN_EXTEND);
		this.m_LowerSwitch.setCapability(Switch.ALLOW_CHILDREN_READ);
	}
	/**
	 * Get upper measurement switch
	 * @return upper switch
	 */
	public Switch getUpperMeasurementSwitch()
	{
		return this.m_UpperSwitch;
	}
	/**
	 * Get lower measurement switch
	 * @return lower switch
	 */
	public Switch getLowerMeasurementSwitch()
	{
		return this.m_LowerSwitch;
	}
	/**
	 * Add measurement branchgroup to scene
	 * @param bg branchgroup
	 * @param groupUpper true if upper jaw
	 */
	private void addShapeToScene(BranchGroup bg, boolean groupUpper)
	{
		// Detaching from both switches first keeps a group under at most one switch, so a group
		// whose vertex now belongs to the other jaw is moved rather than duplicated.
		this.m_UpperSwitch.removeChild(bg);
		this.m_LowerSwitch.removeChild(bg);
		if (groupUpper)
		{
			this.m_UpperSwitch.addChild(bg);
		}
		else
		{
			this.m_LowerSwitch.addChild(bg);
		}
		// make all children of both switches visible
		BitSet mask = this.m_LowerSwitch.getChildMask();
		mask.set(0, this.m_LowerSwitch.numChildren());
		this.m_LowerSwitch.setChildMask(mask);
		mask = this.m_UpperSwitch.getChildMask();
		mask.set(0, this.m_UpperSwitch.numChildren());
		this.m_UpperSwitch.setChildMask(mask);

	}
	/**
	 * Show/hide annotation bg
	 * @param on on/off
	 */
	private void onShowAnnotations(boolean on)
	{
		// Empty switches are skipped; when on, every child index gets its bit, and when off the
		// whole mask is cleared.
		if (this.m_UpperSwitch.numChildren() > 0)
		{
			BitSet mask = this.m_UpperSwitch.getChildMask();
			if (on)
			{
				mask.set(0, this.m_UpperSwitch.numChildren());
			}
			else
			{
				mask.clear();
			}
			this.m_UpperSwitch.setChildMask(mask);
		}
		if (this.m_LowerSwitch.numChildren() > 0)
		{
			BitSet mask = this.m_LowerSwitch.getChildMask();
			if (on)
			{
				mask.set(0, this.m_LowerSwitch.numChildren());
			}
			else
			{
				mask.clear();
			}
			this.m_LowerSwitch.setChildMask(mask);
		}

	}

	@Override
    public void actionModeChangePerformed(ActionModeChangeEvent event)
	{
		int id = event.getID();
		boolean on = event.on();
		
		// show/hide annotations action
		if (id == 82)
		{
			onShowAnnotations(on);
		}
	}
	/**
	 * Add complete measurement to switch
	 * @param meas measurement
	 */
	public void addMeasurement(SurfaceMeasurement meas)
	{
		MeasurementShape3D shape = meas.getShape();
		LinkedList<AnnotationVertex> vertices = meas.getCAnnotation().getVertices();
		// Unfinished shapes are skipped; getFirst below needs at least one vertex, and m_BgSpheres
		// needs an entry for each vertex index.
		if (shape.isFinished() && vertices != null)
		{
			addShapeToScene(shape.m_BgText, vertices.getFirst().getSurfaceOverlayID() == meas.getGroupIds()[0] );

			if (meas.getCAnnotation().getType() != 61)
			{
				// The line array always goes to the upper switch, whatever jaw its vertices belong
				// to.
				addShapeToScene(shape.m_BgLineArray, true );
			}
			for (int i = 0; i < vertices.size(); i++)
			{
				AnnotationVertex vertex = vertices.get(i);
				BranchGroup bg = shape.m_BgSpheres[i];
				// Sphere i follows the jaw of vertex i, so one measurement's spheres can be split
				// across both switches.
				addShapeToScene(bg, vertex.getSurfaceOverlayID() == meas.getGroupIds()[0] );
			}
		}
	}
	/**
	 * Remove measurement
	 * @param meas measurement to remove
	 */
	public void removeMeasurement(SurfaceMeasurement meas)
	{
		MeasurementShape3D shape = meas.getShape();
		
		// Null entries are skipped, as are absent text and line-array groups below.
		for (BranchGroup bg : shape.getSphereBranchGroups())
		{
			if (bg != null)
			{
				m_UpperSwitch.removeChild(bg);
				m_LowerSwitch.removeChild(bg);
			}
		}
		
		if (shape.getTextBranchGroup() != null)
		{
			m_UpperSwitch.removeChild(shape.getTextBranchGroup());
			m_LowerSwitch.removeChild(shape.getTextBranchGroup());
		}
				
		if (shape.getLineArrayBranchGroup() != null)
		{
			m_UpperSwitch.removeChild(shape.getLineArrayBranchGroup());
			m_LowerSwitch.removeChild(shape.getLineArrayBranchGroup());
		}
		// make all remaining children of both switches visible
		BitSet mask = this.m_LowerSwitch.getChildMask();
		mask.set(0, this.m_LowerSwitch.numChildren());
		this.m_LowerSwitch.setChildMask(mask);
		mask = this.m_UpperSwitch.getChildMask();
		mask.set(0, this.m_UpperSwitch.numChildren());
		this.m_UpperSwitch.setChildMask(mask);
	}
	
	/**
	 * Detaches every child of both switches; the child masks are not reset here.
	 */
	public void removeAllMeasurements()
	{
		m_UpperSwitch.removeAllChildren();
		m_LowerSwitch.removeAllChildren();
	}
	
	/**
	 * Attaches the pieces for the newest vertex, expecting it to be appended to the annotation
	 * already; the first vertex also brings the text and, for types other than 61, the line array,
	 * and a third vertex attaches m_BgSpheres[2].
	 */
	public void addVertex(SurfaceMeasurement meas)
	{
		int numOfVertices = meas.getCAnnotation().getVertices().size();
		AnnotationVertex vertex = meas.getCAnnotation().getVertices().getLast();
		
		if (numOfVertices == 1)
		{
			addShapeToScene(meas.getShape().m_BgText, vertex.getSurfaceOverlayID() == meas.getGroupIds()[0] );
			if (meas.getShape().getCAnnotation().getType() != 61)
			{
				addShapeToScene(meas.getShape().m_BgLineArray, true );
			}
		}	
	
		addShapeToScene(meas.getShape().m_BgSpheres[numOfVertices-1], vertex.getSurfaceOverlayID() == meas.getGroupIds()[0] );
	}
	
	/**
	 * Recomputes measurement's color
	 * @param meas measurement
	 * @param tfxLower lower jaw transform
	 */
	public void updateMeasurementColor(SurfaceMeasurement meas, Transform3D tfxLower)
	{
		MeasurementShape3D shape = meas.getShape();
		
		// The text group is detached while the shape recolors and then reattached, its jaw chosen
		// by the first vertex as in addMeasurement.
		if (shape.getTextBranchGroup() != null)
		{
			m_UpperSwitch.removeChild(shape.getTextBranchGroup());
			m_LowerSwitch.removeChild(shape.getTextBranchGroup());
		}

		Transform3D[] tfx = new Transform3D[2];
		// Index 0 gets the identity transform and index 1 a copy of the lower-jaw transform, so
		// the caller's tfxLower object is not handed to the shape.
		tfx[0] = new Transform3D();
		tfx[1] = new Transform3D(tfxLower);
		shape.updateMeasurementColor( tfx );
		
		addShapeToScene(shape.m_BgText, meas.getCAnnotation().getVertices().getFirst().getSurfaceOverlayID() == meas.getGroupIds()[0] );
	}

	/**
	 * Only asks the shape to refresh its text; no branch group is moved between switches.
	 */
	public void updateMeasurementText(SurfaceMeasurement meas)
	{
		MeasurementShape3D shape = meas.getShape();

		shape.updateMeasurementText();
	}
}
