package sellemex.types_3d;

import sellemex.types.CAnnotation;

public abstract class SurfaceModification3d
{
	public int ordinal = 0;

	protected CAnnotation m_CAnnotation;

	// convert to ce Annotation (e.g. for undo / redo history)
	public abstract CAnnotation getAsCAnnotation();

	/**
	 * Replaces the cached annotation; passing null makes the next getAsCAnnotation rebuild it from
	 * the fields.
	 */
	public void updateCAnnotation(CAnnotation cAnnotation)
	{
		m_CAnnotation = cAnnotation;
	}
}
