/*
 * Holds one landmark annotation. It is either an angle over three landmarks or a distance between
 * two. It is also either an analysis entry that only names landmark types or a measurement bound
 * to concrete landmark points. The constructor chosen fixes both kinds, and setPoints later
 * attaches points. Display flags for colour, visibility and deletion sit alongside. getTypeP1 to
 * getTypeP3 return the type given at construction when there is one, and otherwise the type of the
 * attached point.
 */
package torrotor.ceph;

import java.awt.Color;

import sellemex.types.AnatomicLandmark;

public class AnatomicLandmarkAnnotation {
	public static final int TYPE_ANGLE = 1;
	public static final int TYPE_DISTANCE = 2;
	/**
	 * TYPE_ANALYSIS and TYPE_MEASUREMENT reuse the values 1 and 2 of the geometry constants. They
	 * cannot be confused because they are stored in and compared against type_2_, never type_1_.
	 */
	public static final int TYPE_ANALYSIS = 1;
	public static final int TYPE_MEASUREMENT = 2;

	// TYPE_ANGLE or TYPE_DISTANCE
	private int type_1_ = -1;
	// TYPE_ANALYSIS or TYPE_MEASUREMENT
	private int type_2_ = -1;
	/**
	 * Landmark types given to the analysis constructors. They stay null for measurement
	 * annotations, whose getters read the type from the points instead.
	 */
	private AnatomicLandmark.Type type1_;
	private AnatomicLandmark.Type type2_;
	private AnatomicLandmark.Type type3_;
	private AnatomicLandmark p1_;
	private AnatomicLandmark p2_;
	private AnatomicLandmark p3_;

	private String m_Name;

	private Color color_ = Color.RED;

	private boolean isValid_ = false;

	private boolean deleted_ = false;

	private boolean isVisible_ = true;

	/**
	 * The analysis constructors set no points, so isValid_ stays false until setPoints supplies
	 * them.
	 */
	public AnatomicLandmarkAnnotation(String name, AnatomicLandmark.Type type1, AnatomicLandmark.Type type2) {
		m_Name = name;
		type_1_ = TYPE_DISTANCE;
		type_2_ = TYPE_ANALYSIS;
		type1_ = type1;
		type2_ = type2;
	}

	public AnatomicLandmarkAnnotation(String name, AnatomicLandmark.Type type1, AnatomicLandmark.Type type2,
			AnatomicLandmark.Type type3) {
		m_Name = name;
		type_1_ = TYPE_ANGLE;
		type_2_ = TYPE_ANALYSIS;
		type1_ = type1;
		type2_ = type2;
		type3_ = type3;
	}

	/**
	 * The measurement constructors mark the annotation valid only when every point passed is
	 * non-null.
	 */
	public AnatomicLandmarkAnnotation(String name, AnatomicLandmark p1, AnatomicLandmark p2) {
		m_Name = name;
		type_1_ = TYPE_DISTANCE;
		type_2_ = TYPE_MEASUREMENT;
		p1_ = p1;
		p2_ = p2;
		if (p1_ != null && p2_ != null)
			isValid_ = true;
	}

	public AnatomicLandmarkAnnotation(String name, AnatomicLandmark p1, AnatomicLandmark p2, AnatomicLandmark p3) {
		m_Name = name;
		type_1_ = TYPE_ANGLE;
		type_2_ = TYPE_MEASUREMENT;
		p1_ = p1;
		p2_ = p2;
		p3_ = p3;
		if (p1_ != null && p2_ != null && p3_ != null)
			isValid_ = true;
	}

	/**
	 * Sets isValid_ to true when both points are non-null but never sets it back to false, so a
	 * null argument leaves the previous validity in place.
	 */
	public void setPoints(AnatomicLandmark p1, AnatomicLandmark p2) {
		p1_ = p1;
		p2_ = p2;
		if (p1_ != null && p2_ != null)
			isValid_ = true;
	}

	public void setPoints(AnatomicLandmark p1, AnatomicLandmark p2, AnatomicLandmark p3) {
		p1_ = p1;
		p2_ = p2;
		p3_ = p3;
		if (p1_ != null && p2_ != null && p3_ != null)
			isValid_ = true;
	}

	public void setColor(Color color) {
		color_ = color;
	}

	public Color getColor() {
		return color_;
	}

	public boolean isValid() {
		return isValid_;
	}

	public void setDeleted() {
		deleted_ = true;
	}

	public boolean isDeleted() {
		return deleted_;
	}

	public void setVisibility(boolean value) {
		isVisible_ = value;
	}

	public boolean isVisible() {
		return isVisible_;
	}

	public void setName(String name) {
		m_Name = name;
	}

	public String getName() {
		return m_Name;
	}

	public boolean isAnalysisType() {
		if (type_2_ == TYPE_ANALYSIS)
			return true;
		return false;
	}

	public boolean isMeasurementType() {
		if (type_2_ == TYPE_MEASUREMENT)
			return true;
		return false;
	}

	public int getType() {
		return type_1_;
	}

	public AnatomicLandmark getP1() {
		return p1_;
	}

	public AnatomicLandmark getP2() {
		return p2_;
	}

	public AnatomicLandmark getP3() {
		return p3_;
	}

	/**
	 * Prefers the type given at construction. When none was given, p1_ must already be set, since
	 * its own type is read.
	 */
	public AnatomicLandmark.Type getTypeP1() {
		if (type1_ == null)
			return p1_.getType();
		return type1_;
	}

	public AnatomicLandmark.Type getTypeP2() {
		if (type2_ == null)
			return p2_.getType();
		return type2_;
	}

	public AnatomicLandmark.Type getTypeP3() {
		if (type3_ == null)
			return p3_.getType();
		return type3_;
	}

}
