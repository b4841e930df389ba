/*
 * Implements IImgOverviewListener with empty behaviour: void callbacks do nothing, boolean
 * callbacks return false, and getImageContext returns null. Only getApp returns something real,
 * namely the application passed to the constructor. A subclass can override just the callbacks it
 * needs and inherit these defaults for the rest.
 */
package belsatec.ui;

import java.awt.Component;
import java.util.AbstractList;
import java.util.ArrayList;

import belsatec.imodule.IRxApplication;

import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;
import sellemex.types.ImgContext;

public class ImageOverviewAdapter implements IImgOverviewListener {

	public ImageOverviewAdapter(IRxApplication app) {
		m_App = app;
	}
	
	@Override
	public void viewStudy(CStudy cstudy) {
		
	}

	@Override
	public boolean deleteStudy(CStudy cstudy) {
		return false;
	}

	@Override
	public void imageRightClicked(Object cdimage, int x, int y) {
		
	}

	@Override
	public void imageDblClicked(Object cdimage) {
		
	}

	@Override
	public void prepareImageDblClicked(Object cdimage) {
		
	}

	@Override
	public void setOverviewImages(boolean resetImageFrame) {
		
	}

	@Override
	public void refreshImageList(boolean flushOldImageList) {
		
	}

	@Override
	public void showOverview(boolean show) {
		
	}

	@Override
	public boolean getSelectedAsFullSized() {
		return false;
	}

	@Override
	public void viewSelected(boolean studyView) {
		
	}

	@Override
	public void selectionChanged() {
		
	}

	@Override
	public boolean deleteImage(Component source, CDecodedImage cdimage) {
		return false;
	}

	@Override
	public boolean inactivateImage(Component source, CDecodedImage cdimage) {
		return false;
	}

	@Override
	public boolean inactivateImage(Component source, ArrayList<CDecodedImage> cdimageStack) {
		return false;
	}

	@Override
	public boolean moveImage(Component source, CDecodedImage cdimage) {
		return false;
	}

	@Override
	public boolean moveImage(Component source, ArrayList<CDecodedImage> cdimageStack) {
		return false;
	}

	@Override
	public void exportImages(AbstractList<CDecodedImage> cdimages) {
		
	}

	@Override
	public ImgContext getImageContext() {
		return null;
	}

	/**
	 * This is set once by the constructor and is package-visible. It is the value returned by
	 * getApp.
	 */
	IRxApplication m_App;
	@Override
	public IRxApplication getApp() {
		return m_App;
	}
}
