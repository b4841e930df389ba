/*
 * Holds one Template record with its list of CTemplateImage slots and answers questions about
 * those slots: how many are usable, occupied, free or RFID-tagged, which one sits at a grid
 * position, and which one should be exposed next. Most counts and searches skip void slots.
 * Deletion never removes anything from the list; it only sets status 3 on the records.
 * cloneTemplate builds a separate copy through the Template and CTemplateImage copy constructors.
 */
package sellemex.types;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import sellemex.typesg.Template;
import sellemex.typesg.TemplateImage;

public class CTemplate implements Serializable {
	private Template m_Template;
	/**
	 * Several methods iterate this field directly and need it non-null; only getCTemplateImages
	 * creates an empty list when it is null.
	 */
	private LinkedList<CTemplateImage> m_CTemplateImages;
	public static final int TEMPLATE_WIDTH = 1024;
	public static final int TEMPLATE_HEIGHT = 768;

	public CTemplate(Template template) {
		m_Template = template;
		m_CTemplateImages = new LinkedList<CTemplateImage>();
	}

	/**
	 * The given list is stored by reference, not copied, so later changes the caller makes to it
	 * show up here.
	 */
	public CTemplate(Template template, LinkedList<CTemplateImage> ctemplateImages) {
		m_Template = template;
		m_CTemplateImages = ctemplateImages;
	}

	public Template getTemplate() {
		return m_Template;
	}

	public LinkedList<CTemplateImage> getCTemplateImages() {
		if (m_CTemplateImages == null) {
			m_CTemplateImages = new LinkedList<CTemplateImage>();
		}
		return m_CTemplateImages;
	}

	/**
	 * Counts only non-void slots; for example, five slots with one void give 4.
	 */
	public int getNumCTemplateImages() {
		int numUsableTemplateImages = 0;

		for (CTemplateImage ctimage : m_CTemplateImages) {
			if (ctimage.isVoid())
				continue;
			numUsableTemplateImages++;
		}
		return numUsableTemplateImages;
	}

	public int getNumCTemplateImagesOccupied() {
		int numOccupied = 0;

		for (CTemplateImage ctimage : m_CTemplateImages) {
			if (ctimage.isVoid())
				continue;
			if (!ctimage.getCStudyImages().isEmpty())
				numOccupied++;
		}
		return numOccupied;
	}

	/**
	 * Starts from the non-void count and subtracts each non-void slot that holds study images or a
	 * non-empty RFID, subtracting a slot with both only once. For example, 6 usable slots where 2
	 * have images, 1 has only an RFID and 1 has both give 6 - 4 = 2.
	 */
	public int getNumFreeCTemplateImageSlots() {
		int numSlots = getNumCTemplateImages();

		for (CTemplateImage ctimage : getCTemplateImages()) {
			if (ctimage.isVoid())
				continue;
			if ((!ctimage.getCStudyImages().isEmpty()) || ((ctimage.getRFID() != null) && !ctimage.getRFID().isEmpty()))
				numSlots--;
		}

		return numSlots;
	}

	public int getNumCTemplateImageSlotsWithRfidTags() {
		int taggedSlots = 0;

		for (CTemplateImage ctimage : getCTemplateImages()) {
			if (ctimage.isVoid())
				continue;
			if ((ctimage.getRFID() != null) && !ctimage.getRFID().isEmpty())
				taggedSlots++;
		}

		return taggedSlots;
	}

	/**
	 * Compares x with col and y with row, checks void slots too, returns the first match in list
	 * order, and returns null when nothing matches.
	 */
	public CTemplateImage getImageByRowAndCol(int row, int col) {

		for (CTemplateImage ctimage : getCTemplateImages()) {
			TemplateImage timage = ctimage.getTemplateImage();
			if ((timage.getX() == col) && (timage.getY() == row))
				return ctimage;
		}
		return null;

	}

	/**
	 * Returns the first empty, non-void slot in list order, not the one with the lowest order,
	 * whose type matches and whose exposure order is strictly greater than expOrder. An expOrder
	 * at or beyond the list size is reset to 0; for example, with 4 slots and expOrder 4, any
	 * matching slot with order 1 or more qualifies. When a plan is given, a slot is skipped unless
	 * the plan finds a free image for that type and template image ID.
	 */
	public CTemplateImage getNextFree(int imageType, int expOrder, CImagingPlan cimagingPlan) {
		if (m_CTemplateImages != null) {
			if (expOrder >= m_CTemplateImages.size())
				expOrder = 0;
			for (CTemplateImage ctimage : m_CTemplateImages) {
				if (ctimage.isVoid())
					continue;
				LinkedList<CStudyImage> csimages = ctimage.getCStudyImages();
				if (csimages.isEmpty()) {
					TemplateImage timage = ctimage.getTemplateImage();
					if ((timage.getImageType() == imageType) && (timage.getExposureOrder() > expOrder)) {
						if (cimagingPlan != null) {
							int timageID = timage.getTemplateImageID();
							if (cimagingPlan.findFreeImage(imageType, 0, timageID) == null)
								continue;
						}
						return ctimage;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Checks void slots as well, and stops at the first slot holding the image ID.
	 */
	public boolean isImageInStudy(int imageID) {
		boolean inStudy = false;

		for (CTemplateImage ctimage : getCTemplateImages()) {
			LinkedList<CStudyImage> cstudyImages = ctimage.getCStudyImages();
			for (CStudyImage cstudyImage : cstudyImages) {
				int id = cstudyImage.getStudyImage().getImageID();
				if (id == imageID) {
					inStudy = true;
					break;
				}
			}
			if (inStudy)
				break;
		}
		return inStudy;
	}

	public boolean isSelection() {
		for (CTemplateImage ctimage : getCTemplateImages()) {
			if (ctimage.isSelected())
				return true;
		}
		return false;
	}

	/**
	 * Void slots keep whatever selection state they already had.
	 */
	public void selectAll(boolean select) {
		for (CTemplateImage ctimage : getCTemplateImages()) {
			if (!ctimage.isVoid())
				ctimage.setSelected(select);
		}
	}

	public String getDescription() {
		return m_Template.getDescription();
	}

	public int getTemplateID() {
		return m_Template.getTemplateID();
	}

	/**
	 * Only indices 1 to 5 are checked, so types 0 and 6 to 9 are ignored; for example, two type-1
	 * slots and three type-3 slots give 2.
	 */
	public int getNumImageTypes() {
		int nTypes = 0;
		int[] types = getImageTypeArr();

		// count each image type index that has at least one image
		if (types[1] > 0)
			nTypes++;
		if (types[2] > 0)
			nTypes++;
		if (types[3] > 0)
			nTypes++;
		if (types[4] > 0)
			nTypes++;
		if (types[5] > 0)
			nTypes++;

		return nTypes;
	}

	/**
	 * Returns the highest type index present, or -1 when there are no non-void slots; with types 1
	 * and 3 present it returns 3.
	 */
	public int getTypeOfImages() {
		int[] types = getImageTypeArr();
		int type = -1;

		for (int n = 0; n < types.length; n++) {
			if (types[n] > 0)
				type = n;
		}

		return type;
	}

	/**
	 * Indexes a 10-element array by image type, so any type outside 0 to 9 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int[] getImageTypeArr() {
		int[] types = new int[10];

		for (CTemplateImage ctimage : m_CTemplateImages) {
			if (ctimage.isVoid())
				continue;
			types[ctimage.getImageType()]++;
		}

		return types;
	}

	public void deleteTemplate() {
		// status 3 marks the object as deleted
		if (m_CTemplateImages != null) {
			Iterator<CTemplateImage> it = m_CTemplateImages.iterator();
			CTemplateImage ctimage = null;
			while (it.hasNext()) {
				ctimage = it.next();
				ctimage.getTemplateImage().setStatus(3);
			}
		}
		m_Template.setStatus(3);
	}

	public void deleteTemplateImage(CTemplateImage ctemplateImage) {
		// adjust exposure order of other images
		int nExpOrder = ctemplateImage.getExposureOrder();
		// Only slots with status 1 and a higher order move down by one, which closes the gap;
		// deleting order 2 from 1, 2, 3, 4 leaves 1, 2, 3. A slot with order 0 skips renumbering,
		// and the deleted slot stays in the list.
		if (nExpOrder > 0) {
			Iterator<CTemplateImage> it = m_CTemplateImages.iterator();
			CTemplateImage ctimage = null;
			while (it.hasNext()) {
				ctimage = it.next();
				TemplateImage timage = ctimage.getTemplateImage();
				if (timage.getStatus() == 1) {
					int ord = timage.getExposureOrder();
					if (ord > nExpOrder) {
						ord--;
						timage.setExposureOrder(ord);
					}
				}
			}
		}
		ctemplateImage.getTemplateImage().setStatus(3);
	}

	/**
	 * Slots are copied with the CTemplateImage copy constructor, which carries over only the
	 * record and the size, so the copies start with no selection, study images or RFID.
	 */
	public CTemplate cloneTemplate() {
		Template template = new Template(m_Template);
		LinkedList<CTemplateImage> ctemplateImages = new LinkedList<CTemplateImage>();

		Iterator<CTemplateImage> it = m_CTemplateImages.iterator();
		CTemplateImage ctimage = null;
		while (it.hasNext()) {
			ctimage = it.next();
			CTemplateImage cti = new CTemplateImage(ctimage);
			ctemplateImages.add(cti);
		}

		return new CTemplate(template, ctemplateImages);
	}

	/**
	 * Linear search that returns the first template with the ID, or null if none has it.
	 */
	public static Template findTemplate(
			LinkedList<Template> templates,
			int templateID) {
		for (Template temp : templates) {
			if (temp.getTemplateID() == templateID)
				return temp;
		}
		return null;
	}

	static public double getDefaultAspectRatio() {
		// 0.75 equals TEMPLATE_HEIGHT / TEMPLATE_WIDTH, that is 768 / 1024.
		return (double) 3 / (double) 4;
	}
}
