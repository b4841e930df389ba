/*
 * Holds one image-processing operation (an operation code from the OP_ constants) and its numbered
 * parameters, stored as a list of ImageOpParam entries keyed by a PARAM_ type. The typed getters
 * and setters all pass through getParam and setParam, which search that list by parameter type. A
 * getter for a parameter that was never set gets 0. The parameter list is serialized as
 * "opParams", and the typed setters are hidden from Jackson so JSON fills only the list itself.
 */
package sellemex.types;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedList;

import sellemex.typesg.ImageOpParam;
import sellemex.typesg.ImageOperation;

public class CImageOp extends ImageOperation {

	/**
	 * Operation codes stored through setOperationCode; toStringShort adds detail only for
	 * OP_CONTRAST and OP_LEVELS.
	 */
	public static final int OP_NONE = -1;
	public static final int OP_CONTRAST = 1;
	public static final int OP_LEVELS = 2;
	public static final int OP_EMBOSS = 3;
	public static final int OP_INVERT = 4;
	public static final int OP_EQUALIZE = 5;
	public static final int OP_LOWPASS = 6;
	public static final int OP_GRADIENT = 7;
	public static final int OP_MEDIAN = 8;
	public static final int OP_UNSHARP_MASK = 9;
	public static final int OP_OPT_CONTRAST = 10;
	public static final int OP_OPT_FOR_DIAG = 11;
	public static final int OP_CEPH_FILTER = 12;
	public static final int OP_LOCAL_CONTRAST = 13;
	public static final int OP_ROTATE_AND_SCALE = 14;
	public static final int OP_CROP = 15;

	public static final int ROI_WHOLE_IMAGE = 0;

	public static final double MIN_RADIUS = 1.0;
	public static final double MAX_RADIUS = 9.0;
	public static final double MIN_CLAHE_RADIUS = 1.0;
	public static final double MAX_CLAHE_RADIUS = 20.0;
	public static final double MIN_AMOUNT = 1.01;
	public static final double MAX_AMOUNT = 3.00;

	public static final double GAMMA_MIN = 0.15;
	public static final double GAMMA_MAX = 2.0;
	public static final double GAMMA_DEFAULT = 1.0;

	/**
	 * Parameter type keys used to find entries in m_OpParams; each type should appear at most
	 * once, because setParam updates the first entry it finds.
	 */
	public static final int PARAM_CONTRAST = 1;
	public static final int PARAM_BRIGHTNESS = 2;
	public static final int PARAM_GAMMA = 3;
	public static final int PARAM_MIN_VALUE = 4;
	public static final int PARAM_MAX_VALUE = 5;
	public static final int PARAM_FILTER_RADIUS = 6;
	public static final int PARAM_FILTER_AMOUNT = 7;
	public static final int PARAM_CEPH_EDGE_LIMIT = 8;
	public static final int PARAM_CEPH_GAMMA = 9;
	public static final int PARAM_CEPH_WEDGE_LEFT = 10;
	public static final int PARAM_CEPH_WEDGE_RIGHT = 11;
	public static final int PARAM_CEPH_LEFT = 12;
	public static final int PARAM_ROTATE_AND_SCALE_ANGLE = 13;
	public static final int PARAM_ROTATE_AND_SCALE_X = 14;
	public static final int PARAM_ROTATE_AND_SCALE_Y = 15;
	public static final int PARAM_ROTATE_AND_SCALE_SCALE = 16;
	public static final int PARAM_CROP_X = 17;
	public static final int PARAM_CROP_Y = 18;
	public static final int PARAM_CROP_WIDTH = 19;
	public static final int PARAM_CROP_HEIGHT = 20;
	public static final int PARAM_CROP_TYPE = 21;
	
	
	/**
	 * Stays null until the first setParam or the two-argument constructor, so every reader checks
	 * for null first.
	 */
	@JsonProperty("opParams")
	private LinkedList<ImageOpParam> m_OpParams;

	public CImageOp(ImageOperation imageOp) {
		super(imageOp);
	}

	public CImageOp(ImageOperation imageOp, LinkedList<ImageOpParam> params) {
		super(imageOp);
		m_OpParams = params;
	}

	/**
	 * Jackson binds the JSON fields imageID and operationCode to these parameters when it builds
	 * the object through this constructor.
	 */
	public CImageOp(@JsonProperty("imageID")int imageID, @JsonProperty("operationCode")int opCode) {
		super();
		setImageID(imageID);
		setOperationCode(opCode);
	}

	public CImageOp(int opCode) {
		super();
		setOperationCode(opCode);
	}

	/**
	 * A null roi leaves the annotation number as the superclass set it; otherwise the region's
	 * annotation ID becomes the annotation number.
	 */
	public CImageOp(int opCode, CAnnotation roi) {
		super();
		setOperationCode(opCode);
		if (roi != null)
			setAnnotationNumber(roi.getAnnotation().getAnnotationID());
	}

	/**
	 * Gives each parameter of the copy its own new ImageOpParam, so edits to the copy's values do
	 * not reach this op's list. Each copied parameter is stamped with this op's operation ID. If
	 * this op has no list, the copy's list stays null.
	 */
	public CImageOp cloneImageOp() {
		CImageOp cimageOp = new CImageOp(this);
		if (m_OpParams != null) {
			LinkedList<ImageOpParam> opParams = new LinkedList<ImageOpParam>();
			for (ImageOpParam opParam : m_OpParams) {
				ImageOpParam op = new ImageOpParam(opParam);
				op.setOperationID(getOperationID()); // fill in operation ID
													// in param
				opParams.add(op);
			}
			cimageOp.m_OpParams = opParams;
		}
		cimageOp.setOperationCode(cimageOp.getOperationCode());
		return cimageOp;
	}

	/**
	 * Multiplies only the contrast and brightness values and leaves all other types unchanged,
	 * e.g. contrast 40 with scale 0.5 becomes 20.
	 */
	public void scaleParams(double scale) {
		if (m_OpParams != null) {
			for (ImageOpParam param : m_OpParams) {
				if (param.getParamType() != PARAM_CONTRAST
						&& param.getParamType() != PARAM_BRIGHTNESS)
					continue;
				double value = param.getParamValue() * scale;
				param.setParamValue(value);
			}
		}
	}

	public LinkedList<ImageOpParam> getOpParams() {
		return m_OpParams;
	}

	/**
	 * The int getters cast the stored double, which truncates toward zero: a stored 2.7 reads as 2
	 * and -2.7 as -2.
	 */
	public int getContrast() {
		return (int) getParam(PARAM_CONTRAST);
	}

	public int getBrightness() {
		return (int) getParam(PARAM_BRIGHTNESS);
	}

	@JsonIgnore
	public void setContrast(int contrast) {
		setParam(PARAM_CONTRAST, contrast);
	}

	@JsonIgnore
	public void setBrightness(int brightness) {
		setParam(PARAM_BRIGHTNESS, brightness);
	}

	public int getMinVal() {
		return (int) getParam(PARAM_MIN_VALUE);
	}

	@JsonIgnore
	public void setMinVal(int minVal) {
		setParam(PARAM_MIN_VALUE, minVal);
	}

	public int getMaxVal() {
		return (int) getParam(PARAM_MAX_VALUE);
	}

	@JsonIgnore
	public void setMaxVal(int maxVal) {
		setParam(PARAM_MAX_VALUE, maxVal);
	}

	public double getGamma() {
		return getParam(PARAM_GAMMA);
	}

	@JsonIgnore
	public void setGamma(double gamma) {
		setParam(PARAM_GAMMA, gamma);
	}

	/**
	 * Stored through an int setter but read back as a double.
	 */
	public double getFilterRadius() {
		return getParam(PARAM_FILTER_RADIUS);
	}

	@JsonIgnore
	public void setFilterRadius(int radius) {
		setParam(PARAM_FILTER_RADIUS, radius);
	}

	public double getFilterAmount() {
		return getParam(PARAM_FILTER_AMOUNT);
	}

	@JsonIgnore
	public void setFilterAmount(double dAmount) {
		setParam(PARAM_FILTER_AMOUNT, dAmount);
	}

	public int getCephEdgeLimit() {
		return (int) getParam(PARAM_CEPH_EDGE_LIMIT);
	}

	@JsonIgnore
	public void setCephEdgeLimit(int limit) {
		setParam(PARAM_CEPH_EDGE_LIMIT, limit);
	}

	public double getCephGamma() {
		return getParam(PARAM_CEPH_GAMMA);
	}

	@JsonIgnore
	public void setCephGamma(double dGamma) {
		setParam(PARAM_CEPH_GAMMA, dGamma);
	}

	public int getCephWedgeLeft() {
		return (int) getParam(PARAM_CEPH_WEDGE_LEFT);
	}

	@JsonIgnore
	public void setCephWedgeLeft(int nValue) {
		setParam(PARAM_CEPH_WEDGE_LEFT, nValue);
	}

	public int getCephWedgeRight() {
		return (int) getParam(PARAM_CEPH_WEDGE_RIGHT);
	}

	@JsonIgnore
	public void setCephWedgeRight(int nValue) {
		setParam(PARAM_CEPH_WEDGE_RIGHT, nValue);
	}

	/**
	 * Reads 1.0 as true; any value that truncates to something else, including an absent parameter
	 * (0), reads as false.
	 */
	public boolean getCephLeft() {
		return ((int) getParam(PARAM_CEPH_LEFT) == 1);
	}

	@JsonIgnore
	public void setCephLeft(boolean bValue) {
		setParam(PARAM_CEPH_LEFT, bValue ? 1.0 : 0.0);
	}

	@JsonIgnore
	public void setParam(int paramType, double value) {
		setOperationCode(getOperationCode());
		// A freshly created list is empty, so the search is skipped and control falls through to
		// the append below.
		if (m_OpParams == null)
			m_OpParams = new LinkedList<ImageOpParam>();
		else
			for (ImageOpParam param : m_OpParams) {
				if (param.getParamType() == paramType) {
					param.setParamValue(value);
					return;
				}
			}
		ImageOpParam opParam = new ImageOpParam();
		opParam.setParamType(paramType);
		opParam.setParamValue(value);
		m_OpParams.add(opParam);
	}

	/**
	 * The loop does not stop at a match, so if duplicates exist the last matching entry wins; a
	 * missing type or a null list yields 0.0.
	 */
	public double getParam(int paramType) {
		double value = 0.0;
		if (m_OpParams != null)
			for (ImageOpParam param : m_OpParams) {
				if (param.getParamType() == paramType)
					value = param.getParamValue();
			}
		return value;
	}

	@JsonIgnore
	public void setRotateAndScale(double angle, double x, double y,
			double scale) {
		setParam(PARAM_ROTATE_AND_SCALE_ANGLE, angle);
		setParam(PARAM_ROTATE_AND_SCALE_X, x);
		setParam(PARAM_ROTATE_AND_SCALE_Y, y);
		setParam(PARAM_ROTATE_AND_SCALE_SCALE, scale);
	}
	
	@JsonIgnore
	public void setCrop(int x, int y, int width, int height, int crop_type) {
		setParam(PARAM_CROP_X, x);
		setParam(PARAM_CROP_Y, y);
		setParam(PARAM_CROP_WIDTH, width);
		setParam(PARAM_CROP_HEIGHT, height);
		setParam(PARAM_CROP_TYPE, crop_type);
	}

	/**
	 * Builds a one-line summary, e.g. "OP:status:0,code:1,id:7,annN:0 OP_CONTRAST B: 10 C: 20" for
	 * a contrast op.
	 */
	public String toStringShort() {
		String str = String.format("OP:status:%d,code:%d,id:%d,annN:%d",
				getStatus(), getOperationCode(), getOperationID(),
				getAnnotationNumber());
		switch (getOperationCode()) {
		case OP_CONTRAST:
			str += " OP_CONTRAST B: " + getBrightness() + " C: " + getContrast();
			break;
		case OP_LEVELS:
			str += " OP_LEVELS B: " + getBrightness() + " C: " + getContrast();
			break;
		}
		return str;
	}
}
