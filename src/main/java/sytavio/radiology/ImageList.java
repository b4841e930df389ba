package sytavio.radiology;

import java.util.LinkedList;

import sellemex.types.CImage;

class ImageList {

	/** All 2D images */
	private LinkedList<CImage> list2d;

	/** All 3D images */
	private LinkedList<CImage> list3d;


	/**
	 * Builds a new list with 2D images first, then 3D. A list that is not yet set is skipped.
	 */
	public LinkedList<CImage> getAllImages() {
		LinkedList<CImage> all = new LinkedList<CImage>();
		if (list2d != null)
			all.addAll(list2d);
		if (list3d != null)
			all.addAll(list3d);
		return all;
	}


	/**
	 * Splits the images into the 2D and 3D lists.
	 * @param all can be null; both lists are created either way
	 */
	public void initImgLists(LinkedList<CImage> all) {
		list2d = new LinkedList<CImage>();
		list3d = new LinkedList<CImage>();
		if (all != null) {
			for (CImage cimage : all) {
				// Each image goes to exactly one list, chosen by is3dVolume.
				if (cimage.is3dVolume())
					list3d.add(cimage);
				else 
					list2d.add(cimage);
			}
		}
	}


	/**
	 * Creates the list on first use. The argument must not be null, since addAll throws on null.
	 */
	public void add2dImages(LinkedList<CImage> images) {
		if (list2d == null)
			list2d = new LinkedList<CImage>();
		list2d.addAll(images);
	}

	public void add3dImages(LinkedList<CImage> images) {
		if (list3d == null)
			list3d = new LinkedList<CImage>();
		list3d.addAll(images);
	}
	
	/**
	 * Stores the caller's list itself, so later changes to it show here. Null is allowed, and
	 * getAllImages skips it.
	 */
	public void set2dImages(LinkedList<CImage> all2d) {
		list2d = all2d;
	}

	public void set3dImages(LinkedList<CImage> all3d) {
		list3d = all3d;
	}

}
