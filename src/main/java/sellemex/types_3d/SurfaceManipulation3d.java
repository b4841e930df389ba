package sellemex.types_3d;

import javax.vecmath.Vector3f;

import sellemex.types.CAnnotation;
import sellemex.typesg.AnnotationVertex;

public class SurfaceManipulation3d extends SurfaceModification3d
{
	public Vector3f center;
	public double radius;
	public Vector3f force;
	// group id (to maintain "grouping" functionality of push tools)
	public int groupId;
	// does this manipulation - i.e. a step in the force summation - continue
	// some previos manipulation / force summation
	public boolean continuesPrevious;

	/**
	 * Constructs a manipulation object based on the given ce annotation
	 * 
	 * @param anno
	 *            The annotation containing to .. well .. center, radius and
	 *            force vector
	 */
	public SurfaceManipulation3d(CAnnotation anno)
	{
		// Store the CAnnotation, from which this manipulation was constructed
		m_CAnnotation = anno;

		// Retrieve values from the annotation
		Vector3f cntr;
		// With fewer than two vertices, center and force stay null.
		Vector3f frc;
		// The radius passes through float, so precision beyond float is lost.
		double rad = (float) anno.getAnnotation().getDx1();
		int ord = anno.getAnnotation().getX1();
		int grp = anno.getAnnotation().getX2();
		boolean continues = (anno.getAnnotation().getY1() == 1);

		radius = rad;
		ordinal = ord;
		groupId = grp;
		continuesPrevious = continues;

		// If we have have at least 2 points we can assume center and force are
		// given correctly
		if (anno.getVertices() != null && anno.getVertices().size() >= 2)
		{
			// Retrive the vertices
			cntr = new Vector3f(
					(float) anno.getVertices().get(0).getDx(),
					(float) anno.getVertices().get(0).getDy(),
					(float) anno.getVertices().get(0).getDz());
			frc = new Vector3f(
					(float) anno.getVertices().get(1).getDx(),
					(float) anno.getVertices().get(1).getDy(),
					(float) anno.getVertices().get(1).getDz());

			// Set them properly
			center = cntr;
			force = frc;
		}
	}

	/**
	 * Constructs a manipulation object based on the given push parameters
	 * 
	 * @param c
	 *            The center of the manipulated sphere
	 * @param f
	 *            the force which was simulated by the user mouse movement
	 * @param rad
	 *            the radius of the spherical manipulation area
	 * @param ord
	 *            the order of this manipulation (to be able to restore the
	 *            surface up to some history step)
	 */
	public SurfaceManipulation3d(Vector3f c, Vector3f f, double rad, int ord,
			int group, boolean continues)
	{
		// c and f are stored by reference, so later changes to them by the caller change this
		// manipulation.
		center = c;
		force = f;
		radius = rad;

		ordinal = ord;
		groupId = group;
		continuesPrevious = continues;

	}

	@Override
	public CAnnotation getAsCAnnotation()
	{
		// Mirrors the layout read by the annotation constructor: Dx1 is the radius, X1 the
		// ordinal, X2 the group, Y1 the continuation flag, vertex 0 the center and vertex 1 the
		// force. The annotation is built once, and later field changes are not written.
		if (m_CAnnotation == null)
		{
			// Create a new annotation
			m_CAnnotation = new CAnnotation(0, 67);

			// Set the attributes
			m_CAnnotation.getAnnotation().setDx1(radius);
			m_CAnnotation.getAnnotation().setX1(ordinal);
			m_CAnnotation.getAnnotation().setX2(groupId);
			m_CAnnotation.getAnnotation().setY1(continuesPrevious ? 1 : 0);

			// Create the vetices
			AnnotationVertex avCenter = new AnnotationVertex();
			avCenter.setDx(center.x);
			avCenter.setDy(center.y);
			avCenter.setDz(center.z);
			AnnotationVertex avForce = new AnnotationVertex();
			avForce.setDx(force.x);
			avForce.setDy(force.y);
			avForce.setDz(force.z);

			// Add the vertices
			m_CAnnotation.addVertex(avCenter);
			m_CAnnotation.addVertex(avForce);
		}
		return m_CAnnotation;
	}
}
