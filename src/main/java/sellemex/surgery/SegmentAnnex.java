package sellemex.surgery;

import java.util.ArrayList;

import sellemex.types.AnatomicLandmark;
import sellemex.types.CAnnotation;
import sellemex.types.CImplant;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ISegmentTreeElem;

/**
 * A non-segment node of the surgery segment tree: an object that moves with a bone segment (a
 * dental model or segmented tooth surface, a surgery screw, a ProFace, an annotation, an
 * anatomic landmark) or the list node grouping a segment's anatomic landmarks.
 */
public class SegmentAnnex implements ISegmentTreeElem {

	/** What the annex holds. */
	public enum Type {
		DENTAL_MODEL, SEGMENTED_TOOTH, IMPLANT, PROFACE, ANNOTATION, ANATOMIC_LANDMARK, ANATOMIC_LANDMARK_LIST
	}

	/**
	 * Which of the following fields is set depends on the type; toString reads the one that fits
	 * and falls back to the type name when it is null.
	 */
	private final Type m_Type;
	private CSurfaceOverlay m_SurfaceOverlay;
	private CImplant m_Cimplant;
	private CAnnotation m_Cannotation;
	private AnatomicLandmark m_AnatomicLandmark;
	private final ArrayList<ISegmentTreeElem> m_Children = new ArrayList<ISegmentTreeElem>();

	public SegmentAnnex(Type type) {
		m_Type = type;
	}

	public Type getType() {
		return m_Type;
	}

	public CSurfaceOverlay getSurfaceOverlay() {
		return m_SurfaceOverlay;
	}

	public void setSurfaceOverlay(CSurfaceOverlay surfaceOverlay) {
		m_SurfaceOverlay = surfaceOverlay;
	}

	public CImplant getCimplant() {
		return m_Cimplant;
	}

	public void setCimplant(CImplant cimplant) {
		m_Cimplant = cimplant;
	}

	public CAnnotation getCannotation() {
		return m_Cannotation;
	}

	public AnatomicLandmark getAnatomicLandmark() {
		return m_AnatomicLandmark;
	}

	public void setAnatomicLandmark(AnatomicLandmark landmark) {
		m_AnatomicLandmark = landmark;
	}

	/**
	 * Adds a landmark to a landmark list annex, as a child annex of type ANATOMIC_LANDMARK.
	 */
	public void addAnatomicLandmark(AnatomicLandmark landmark) {
		SegmentAnnex child = new SegmentAnnex(Type.ANATOMIC_LANDMARK);
		child.setAnatomicLandmark(landmark);
		m_Children.add(child);
	}

	/**
	 * The landmark annexes of a landmark list annex.
	 */
	public ArrayList<ISegmentTreeElem> getAnatomicLandmarks() {
		// Returns the live child list, the same one getChildren returns; removing from it, as
		// SegmentTreeModel does, changes the tree.
		return m_Children;
	}

	@Override
	public ArrayList<ISegmentTreeElem> getChildren() {
		return m_Children;
	}

	@Override
	public void getLeafsRecursive(ArrayList<ISegmentTreeElem> leafs) {
		if (isLeaf()) {
			leafs.add(this);
			return;
		}
		for (ISegmentTreeElem child : m_Children) {
			child.getLeafsRecursive(leafs);
		}
	}

	@Override
	public boolean isLeaf() {
		// A landmark list is never a leaf, even when empty, so the tree shows it as a folder and
		// getLeafsRecursive adds nothing for it.
		return m_Children.isEmpty() && m_Type != Type.ANATOMIC_LANDMARK_LIST;
	}

	/**
	 * Returns this annex when the node is one of its children, the parent found further below,
	 * or null.
	 */
	@Override
	public ISegmentTreeElem findParentOfNodeRecursively(ISegmentTreeElem node) {
		// Depth-first, matching by identity; the first parent found wins.
		for (ISegmentTreeElem child : m_Children) {
			if (child == node) {
				return this;
			}
			ISegmentTreeElem parent = child.findParentOfNodeRecursively(node);
			if (parent != null) {
				return parent;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		switch (m_Type) {
		case ANATOMIC_LANDMARK:
			return m_AnatomicLandmark != null ? m_AnatomicLandmark.getName() : m_Type.name();
		case IMPLANT:
			return m_Cimplant != null ? m_Cimplant.toStringShort() : m_Type.name();
		case DENTAL_MODEL:
		case SEGMENTED_TOOTH:
		case PROFACE:
			// A surface without an export name shows the type name.
			return m_SurfaceOverlay != null && m_SurfaceOverlay.getExportName() != null ? m_SurfaceOverlay.getExportName()
					: m_Type.name();
		default:
			return m_Type.name();
		}
	}
}
