/*
 * Callback contract for an image overview. It covers viewing and deleting studies, clicks on
 * images, refreshing and showing the overview, and deleting, inactivating, moving and exporting
 * images. It also gives access to the image context and the application. Only
 * notifyImageLoadListeners has a default body, and that body does nothing.
 */
package belsatec.ui;

import java.awt.Component;
import java.util.AbstractList;
import java.util.ArrayList;

import belsatec.imodule.IRxApplication;

import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;
import sellemex.types.ImgContext;

public interface IImgOverviewListener
{
	public void selectionChanged();
	public void viewSelected(boolean isAutoRefresh);
	public void viewStudy(CStudy aStudy);
	public boolean deleteStudy(CStudy aStudy);
	public void imageRightClicked(Object aImage, int x, int y);
	public void imageDblClicked(Object aImage);
	public void prepareImageDblClicked(Object aImage);
	public void setOverviewImages(boolean doExpand);
	public void refreshImageList(boolean autoSelectStudy);
	public void showOverview(boolean doShow);
	public default void notifyImageLoadListeners() {}
	public boolean getSelectedAsFullSized();
	/**
	 * Delete, inactivate and move each return a boolean result and take the parent component;
	 * inactivate and move also accept a list of images.
	 */
	public boolean deleteImage(Component aParentComponent, CDecodedImage decodedImage);
	public boolean inactivateImage(Component aParentComponent, CDecodedImage decodedImage);
	public boolean inactivateImage(Component aParentComponent, ArrayList<CDecodedImage> decodedImages);
	boolean moveImage(Component aParentComponent, CDecodedImage decodedImage);
    public boolean moveImage(Component aParentComponent, ArrayList<CDecodedImage> decodedImages);
	public void exportImages(AbstractList<CDecodedImage> decodedImages);
	public ImgContext getImageContext();
	public IRxApplication getApp();
}
