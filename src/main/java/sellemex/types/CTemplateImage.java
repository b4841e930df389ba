/*
 * Pairs a TemplateImage record with a size chosen from its image type, a selection flag, the study
 * images placed in the slot, and RFID state. When the orientation is 90 or 270, width and height
 * are swapped in getWidth, getHeight and getRect. Study images are kept newest first, because
 * addCStudyImage inserts at the head and getTopmostStudyImage returns the head. The RFID fields
 * are transient, so after deserialization they come back as null and false.
 */
package sellemex.types;

import java.awt.Rectangle;
import java.io.Serializable;
import java.util.LinkedList;

import sellemex.typesg.TemplateImage;

public class CTemplateImage implements Serializable{
	private TemplateImage m_TemplateImage;
	private int m_Width;
	private int m_Height;
	private boolean m_IsSelected;
	private LinkedList<CStudyImage> m_CStudyImages;
	private transient String m_RFID;
	private transient boolean m_RFIDRead;

	public static final int PAN_WIDTH = 2000;
	public static final int PAN_HEIGHT = 1000;
	public static final int CEPH_WIDTH = 1100;
	public static final int CEPH_HEIGHT = 1100;
	public static final int INTRA_WIDTH = 500;
	public static final int INTRA_HEIGHT = 350;
	public static final int PHOTO_WIDTH = 600;
	public static final int PHOTO_HEIGHT = 600;

	public static final int OR_RIGHT = 0;
	public static final int OR_TOP = 90;
	public static final int OR_LEFT = 180;
	public static final int OR_BOTTOM = 270;

	/**
	 * The vertical and horizontal constants share the values 1 and 2, so a value alone does not
	 * say which axis it refers to.
	 */
	public static final int ALIGN_CENTER = 0;
	public static final int ALIGN_TOP = 1;
	public static final int ALIGN_BOTTOM = 2;
	public static final int ALIGN_LEFT = 1;
	public static final int ALIGN_RIGHT = 2;

	/**
	 * setImageType also writes the same type back into the record.
	 */
	public CTemplateImage(TemplateImage templateImage) {
		m_TemplateImage = templateImage;
		int imageType = templateImage.getImageType();
		setImageType(imageType);
	}

	/**
	 * Copies the record through the TemplateImage copy constructor and copies the size; selection
	 * starts false, the study list starts null and is created on demand, and the RFID starts null.
	 */
	public CTemplateImage(CTemplateImage ctimage) {
		m_TemplateImage = new TemplateImage(ctimage.m_TemplateImage);
		m_Width = ctimage.m_Width;
		m_Height = ctimage.m_Height;
	}

	/**
	 * Types 1 to 4 select the pan, ceph, intra and photo sizes, and any other value falls back to
	 * 500x350; for example, type 2 gives 1100x1100.
	 */
	public void setImageType(int imageType) {
		switch (imageType) {
			case 1:
				m_Width = PAN_WIDTH;
				m_Height = PAN_HEIGHT;
				break;
			case 2:
				m_Width = CEPH_WIDTH;
				m_Height = CEPH_HEIGHT;
				break;
			case 3:
				m_Width = INTRA_WIDTH;
				m_Height = INTRA_HEIGHT;
				break;
			case 4:
				m_Width = PHOTO_WIDTH;
				m_Height = PHOTO_HEIGHT;
				break;
			default:
				m_Width = INTRA_WIDTH;
				m_Height = INTRA_HEIGHT;
				break;
		}
		m_TemplateImage.setImageType(imageType);
	}

	public int getImageType() {
		return m_TemplateImage.getImageType();
	}

	public int getTemplateID() {
		return m_TemplateImage.getTemplateID();
	}

	public int getTemplateImageID() {
		return m_TemplateImage.getTemplateImageID();
	}

	public TemplateImage getTemplateImage() {
		return m_TemplateImage;
	}

	public int getExposureOrder() {
		return m_TemplateImage.getExposureOrder();
	}

	public void setExposureOrder(int order) {
		m_TemplateImage.setExposureOrder(order);
	}

	public int getSendOrder() {
		return m_TemplateImage.getSendOrder();
	}

	public void setSendOrder(int order) {
		m_TemplateImage.setSendOrder(order);
	}

	/**
	 * Any nonzero flag in the record counts as void.
	 */
	public boolean isVoid() {
		return (m_TemplateImage.getIsVoid() != 0);
	}

	public int getToothMask() {
		return m_TemplateImage.getToothMask();
	}

	public int getOrientation() {
		return m_TemplateImage.getOrientation();
	}

	/**
	 * A type-1 slot (2000x1000) at orientation 90 reports a width of 1000.
	 */
	public int getWidth() {
		int orientation = m_TemplateImage.getOrientation();
		if ((orientation == OR_TOP) || (orientation == OR_BOTTOM))
			return m_Height;
		else
			return m_Width;
	}

	public int getHeight() {
		int orientation = m_TemplateImage.getOrientation();
		if ((orientation == OR_TOP) || (orientation == OR_BOTTOM))
			return m_Width;
		else
			return m_Height;
	}

	public Rectangle getRect() {
		Rectangle rect = new Rectangle();
		getRect(rect);
		return rect;
	}

	/**
	 * Fills a rectangle supplied by the caller, so one instance can be reused; the position comes
	 * from the record's x and y, and the size is swapped the same way as in getWidth and
	 * getHeight.
	 */
	public void getRect(Rectangle rect) {
		rect.x = m_TemplateImage.getX();
		rect.y = m_TemplateImage.getY();
		int orientation = m_TemplateImage.getOrientation();
		if ((orientation == OR_TOP) || (orientation == OR_BOTTOM)) {
			rect.width = m_Height;
			rect.height = m_Width;
		} else {
			rect.width = m_Width;
			rect.height = m_Height;
		}
	}

	public void setSelected(boolean selected) {
		m_IsSelected = selected;
	}

	public boolean isSelected() {
		return m_IsSelected;
	}

	/**
	 * Returns the head of the list, which is the most recently added image, or null when there are
	 * none.
	 */
	public CStudyImage getTopmostStudyImage() {
		if ((m_CStudyImages != null) && (m_CStudyImages.size() > 0)) {
			return m_CStudyImages.getFirst();
		}
		return null;
	}

	/**
	 * Creates the list on first access; callers that change the returned list change this slot's
	 * contents.
	 */
	public LinkedList<CStudyImage> getCStudyImages() {
		if (m_CStudyImages == null)
			m_CStudyImages = new LinkedList<CStudyImage>();
		return m_CStudyImages;
	}

	public CStudyImage getCStudyImage(int imageID) {
		if (m_CStudyImages != null) {
			for (CStudyImage cstudyImage : m_CStudyImages) {
				if (cstudyImage.getStudyImage().getImageID() == imageID)
					return cstudyImage;
			}
		}
		return null;
	}

	/**
	 * Accepts null, which the getters and add method above handle.
	 */
	public void setCStudyImages(LinkedList<CStudyImage> cstudyImages) {
		m_CStudyImages = cstudyImages;
	}

	public void addCStudyImage(CStudyImage cstudyImage) {
		if (m_CStudyImages == null)
			m_CStudyImages = new LinkedList<CStudyImage>();
		m_CStudyImages.addFirst(cstudyImage);
	}

	/**
	 * Removes the first element that equals the argument, as LinkedList.remove does.
	 */
	public void removeCStudyImage(CStudyImage cstudyImage) {
		if (m_CStudyImages != null)
			m_CStudyImages.remove(cstudyImage);
	}

	public void setRFID(String id) {
		m_RFID = id;
	}

	public String getRFID() {
		return m_RFID;
	}

	public void setRFIDRead(boolean bSet) {
		m_RFIDRead = bSet;
	}

	public boolean getRFIDRead() {
		return m_RFIDRead;
	}
}
