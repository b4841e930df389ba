/*
 * Implements IImgOverviewListener so that subclasses override only the callbacks they need. Every
 * void callback returns at once and does nothing. Every boolean query returns false, and
 * getImageContext returns null. The only state is the application handed to the constructor, which
 * getApp returns.
 */
package vallanix.cloud;

import java.awt.Component;
import java.util.AbstractList;
import java.util.ArrayList;

import belsatec.imodule.IRxApplication;
import belsatec.ui.IImgOverviewListener;

import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;
import sellemex.types.ImgContext;

public class ImageOverviewAdapter implements IImgOverviewListener {
	
	/**
	 * Set once by the constructor. It is the only value this adapter ever returns that is not a
	 * fixed default.
	 */
	IRxApplication m_App;

	public ImageOverviewAdapter(IRxApplication app) {
		m_App = app;
	}
	
	// Methods below do nothing by default. Override them if necessary
	@Override
	public void selectionChanged() {
		return;
	}

	@Override
	public void viewSelected(boolean activeOnly) {
		return;		
	}

	@Override
	public void viewStudy(CStudy study) {
		return;
	}

	/**
	 * This and every other boolean method in the adapter return false unless a subclass overrides
	 * them.
	 */
	@Override
	public boolean deleteStudy(CStudy study) {
		return false;
	}

	@Override
	public void imageRightClicked(Object obj, int x, int y) {
		return;
	}

	@Override
	public void imageDblClicked(Object obj) {
		return;
	}

	@Override
	public void prepareImageDblClicked(Object obj) {
		return;
	}

	@Override
	public void setOverviewImages(boolean flatHisto) {
		return;
	}

	@Override
	public void refreshImageList(boolean legacyPositionFlag) {
		return;
	}

	@Override
	public void showOverview(boolean show) {
		return;
	}

	/**
	 * Callers receive null here until a subclass supplies a context.
	 */
	@Override
	public ImgContext getImageContext() {
		return null;
	}

	@Override
	public boolean getSelectedAsFullSized() {
		return false;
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
	public boolean inactivateImage(Component source, ArrayList<CDecodedImage> imageList) {
		return false;
	}

	@Override
	public boolean moveImage(Component source, CDecodedImage cdimage) {
		return false;
	}

	@Override
	public boolean moveImage(Component source, ArrayList<CDecodedImage> imageList) {
		return false;
	}

	/**
	 * The only method whose result depends on construction.
	 */
	@Override
	public IRxApplication getApp() {
		return m_App;
	}

	@Override
	public void exportImages(AbstractList<CDecodedImage> images) {
		return;
	}

}
