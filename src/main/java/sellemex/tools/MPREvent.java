/*
 * Carries one viewer input event: the image id, image type, gesture type, mode, a position, a
 * size, a free integer amount and the time the object was built. The map constructor turns each
 * present value into a string and passes it to a string setter, which matches names
 * case-insensitively to enum constants or parses integers through parseIntFromString. Unmatched
 * names leave a field as it was, and bad numbers are logged instead of thrown, so a partly filled
 * event is still returned.
 */
package sellemex.tools;

import java.io.Serializable;
import java.util.Map;

import ralradex.tools.RxLogWriter;

public class MPREvent implements Serializable {

	/**
	 * Java compares this explicit id on deserialization; changing it makes previously serialized
	 * events fail to load.
	 */
	private static final long serialVersionUID = 1870918598016786683L;

	public enum MPRMode {
		VOLUME, AXIS, INTRA, PANORAMIC, CEPHALOMETRIC, CANCEL_CAPTURE;
	}

	public enum MPRImageType {
		SAGITTAL, CORONAL, AXIAL, REND, IMAGE_CAPTURE_CONTROL
	}
	
	public enum MPREventType {
		ONE_FINGER_DRAG, ONE_FINGER_TAP, ONE_FINGER_DOUBLE_TAP, TWO_FINGER_DRAG, TWO_FINGER_TAP,
		ROTATE, ZOOM, THREE_FINGER_DRAG, RELEASE, OPEN_IMAGE, BRIGHTNESS, CONTRAST, BRIGHTNESS_CONTRAST, RESET,
		IMAGE_CAPTURE
	}

	private MPRImageType imageType;
	private MPREventType type;

	private MPRMode mode;
	private int imageId;
	private int x = 0;
	private int y = 0;
	/**
	 * The 512 defaults remain when the map lacks width or height or when their values fail to
	 * parse.
	 */
	private int width = 512;
	private int height = 512;
	private int moveAmount = 0;

	/**
	 * Set once when the object is created, in milliseconds from System.currentTimeMillis; no
	 * setter changes it.
	 */
	private long createdAt = System.currentTimeMillis();

	public MPREvent() {
		super();
	}

	public MPREvent(Map<String, Object> eventMap) {
		super();
		// imageId is the only key read without a null check, so a map without it throws
		// NullPointerException before any other field is set.
		setImageId(eventMap.get("imageId").toString());

		// Every other key is optional and may hold any object whose toString is a name or an
		// integer; a Double 12.0 prints "12.0" and parses as 12.
		if (eventMap.get("type") != null) {
			setType(eventMap.get("type").toString());
		}
		if (eventMap.get("imageType") != null) {
			setImageType(eventMap.get("imageType").toString());
		}
		if (eventMap.get("mode") != null) {
			setMode(eventMap.get("mode").toString());
		}
		if (eventMap.get("x") != null) {
			setX(eventMap.get("x").toString());
		}
		if (eventMap.get("y") != null) {
			setY(eventMap.get("y").toString());
		}
		if (eventMap.get("height") != null) {
			setHeight(eventMap.get("height").toString());
		}
		if (eventMap.get("width") != null) {
			setWidth(eventMap.get("width").toString());
		}

		if (eventMap.get("moveAmount") != null) {
			setMoveAmount(eventMap.get("moveAmount").toString());
		}
	}

	public MPRImageType getImageType() {
		return imageType;
	}

	public void setImageType(MPRImageType imageType) {
		this.imageType = imageType;
	}

	public MPREventType getType() {
		return type;
	}

	public void setType(MPREventType type) {
		this.type = type;
	}

	public MPRMode getMode() {
		return mode;
	}

	public void setMode(MPRMode mode) {
		this.mode = mode;
	}

	public int getImageId() {
		return imageId;
	}

	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getMoveAmount() {
		return moveAmount;
	}

	public void setMoveAmount(int moveAmount) {
		this.moveAmount = moveAmount;
	}

	/**
	 * Width, height and creation time are left out, and null enum fields print as "null".
	 */
	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("Image ID: ");
		stringBuilder.append(imageId);
		stringBuilder.append(" ");
		stringBuilder.append(imageType);
		stringBuilder.append(", ");
		stringBuilder.append(type);
		stringBuilder.append(", mode: ");
		stringBuilder.append(mode);
		stringBuilder.append(", free value: ");
		stringBuilder.append(moveAmount);
		stringBuilder.append(" - x: ");
		stringBuilder.append(x);
		stringBuilder.append(" y: ");
		stringBuilder.append(y);
		return stringBuilder.toString();
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public long getCreationTime() {
		return createdAt;
	}

	/**
	 * An unknown name leaves mode unchanged; a null argument throws NullPointerException.
	 */
	public void setMode(String modeString) {
		if (modeString.equalsIgnoreCase("VOLUME")) {
			mode = MPRMode.VOLUME;
		} else if (modeString.equalsIgnoreCase("AXIS")) {
			mode = MPRMode.AXIS;
		} else if (modeString.equalsIgnoreCase("INTRA")) {
			mode = MPRMode.INTRA;
		} else if (modeString.equalsIgnoreCase("PANORAMIC")) {
			mode = MPRMode.PANORAMIC;
		} else if (modeString.equalsIgnoreCase("CEPHALOMETRIC")) {
			mode = MPRMode.CEPHALOMETRIC;
		} else if (modeString.equalsIgnoreCase("CANCEL_CAPTURE")) {
			mode = MPRMode.CANCEL_CAPTURE;
		}
	}

	/**
	 * IMAGE_CAPTURE_CONTROL is not matched by name and can be set only through
	 * setImageType(MPRImageType).
	 */
	public void setImageType(String imageTypeString) {
		if (imageTypeString.equalsIgnoreCase("REND")) {
			imageType = MPRImageType.REND;
		} else if (imageTypeString.equalsIgnoreCase("CORONAL")) {
			imageType = MPRImageType.CORONAL;
		} else if (imageTypeString.equalsIgnoreCase("SAGITTAL")) {
			imageType = MPRImageType.SAGITTAL;
		} else if (imageTypeString.equalsIgnoreCase("AXIAL")) {
			imageType = MPRImageType.AXIAL;
		}
	}

	/**
	 * On NumberFormatException the exception goes to RxLogWriter.LOG.catching and moveAmount keeps
	 * its old value; setWidth, setHeight, setX and setY follow the same pattern.
	 */
	public void setMoveAmount(String move) {
		try {
			moveAmount = parseIntFromString(move);

		} catch (NumberFormatException e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	public void setWidth(String widthString) {
		try {
			width = parseIntFromString(widthString);

		} catch (NumberFormatException e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	public void setHeight(String heightString) {
		try {
			height = parseIntFromString(heightString);

		} catch (NumberFormatException e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	public void setX(String xString) {
		try {
			x = parseIntFromString(xString);
		} catch (NumberFormatException e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	public void setY(String yString) {
		try {
			y = parseIntFromString(yString);

		} catch (NumberFormatException e) {
			RxLogWriter.LOG.catching(e);
		}
	}

	/**
	 * Unlike the other numeric setters, a parse failure sets imageId to -1 instead of keeping the
	 * previous value.
	 */
	public void setImageId(String imageIdString) {
		try {
			imageId = parseIntFromString(imageIdString);

		} catch (NumberFormatException e) {
			imageId = -1;
			RxLogWriter.LOG.catching(e);
		}
	}

	/**
	 * Cuts the string at its first ".0" when it ends in ".0", so "42.0" becomes "42"; any other
	 * fraction such as "42.5" still throws NumberFormatException, which every caller here catches.
	 */
	private int parseIntFromString(String numberString) {
		if (numberString.endsWith(".0")) {
			numberString = numberString.substring(0, numberString.indexOf(".0"));
		}

		return Integer.parseInt(numberString);
	}

	/**
	 * BRIGHTNESS, CONTRAST, BRIGHTNESS_CONTRAST and RESET are not matched by name, so they reach
	 * an event only through setType(MPREventType); unmatched names leave type unchanged.
	 */
	public void setType(String typeString) {
		if (typeString.equalsIgnoreCase("OPEN_IMAGE")) {
			type = MPREventType.OPEN_IMAGE;

		} else if (typeString.equalsIgnoreCase("ONE_FINGER_DRAG")) {
			type = MPREventType.ONE_FINGER_DRAG;
		} else if (typeString.equalsIgnoreCase("ONE_FINGER_TAP")) {
			type = MPREventType.ONE_FINGER_TAP;
		} else if (typeString.equalsIgnoreCase("ONE_FINGER_DOUBLE_TAP")) {
			type = MPREventType.ONE_FINGER_DOUBLE_TAP;
		} else if (typeString.equalsIgnoreCase("TWO_FINGER_DRAG")) {
			type = MPREventType.TWO_FINGER_DRAG;
		} else if (typeString.equalsIgnoreCase("TWO_FINGER_TAP")) {
			type = MPREventType.TWO_FINGER_TAP;
		} else if (typeString.equalsIgnoreCase("ROTATE")) {
			type = MPREventType.ROTATE;
		} else if (typeString.equalsIgnoreCase("ZOOM")) {
			type = MPREventType.ZOOM;
		} else if (typeString.equalsIgnoreCase("RELEASE")) {
			type = MPREventType.RELEASE;
		} else if (typeString.equalsIgnoreCase("THREE_FINGER_DRAG")) {
			type = MPREventType.THREE_FINGER_DRAG;
		} else if (typeString.equalsIgnoreCase("IMAGE_CAPTURE")) {
			type = MPREventType.IMAGE_CAPTURE;
		}
	}
	
	/**
	 * Returns <code>true</code> if this MPREvent contains a desired continuous
	 * event
	 */
	public boolean isContinuousEvent() {
		// Needed because a switch on a null enum throws NullPointerException.
		if (getType() == null) {
			return false;
		}

		switch (getType()) {
		case ONE_FINGER_DRAG:
		case TWO_FINGER_DRAG:
		case THREE_FINGER_DRAG:
		case ROTATE:
		case BRIGHTNESS:
		case CONTRAST:
		case BRIGHTNESS_CONTRAST:
			return true;

		default:
			return false;
		}
	}
}
