package renvitec.ui;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ProgressMonitor;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import belsatec.imodule.IRxApplication;
import belsatec.tools.ImagePaintTools;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageControl;
import belsatec.ui.ImageList;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.ui.IntraNavigatorState;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import renvitec.module.PrintModule;
import renvitec.module.XRayModule;

import ralradex.iserver.IBaseProxy;

import evronia.iclient.IDentalRecordServices;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.ImgContext;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener, IPrintImage {

	private Frame m_Owner;
	private RxTextField m_XField;
	private RxTextField m_YField;
	private RxTextField m_WField;
	private RxTextField m_HField;
	private RxTextField m_BorderWField;
	private RxTextField m_BorderHField;
	private RxTextField m_BorderRField;
	private Device m_ClientWS;
	private IBaseProxy m_BaseProxy;
	private IImagingProxy m_ImagingProxy;
	private IDentalRecordServices m_DentalRecordServices;
	private IntraNavigatorState m_IntraNavigatorState;
	private IRxApplication m_App;
	private ImgOverviewPanel2 m_OverviewPopup;
	private ImgContext m_ImgContext;
	private MainImageFrame m_MainImageFrame;
	private FontSelectorPane ofont;
	private XRayModule m_Module;
	private CPatient m_CPatient;
	private CUser m_CUser;
	private AbstractButton m_ButtonShowOverview;
	private AbstractButton m_ButtonPrintSetup;
	private AbstractButton m_ButtonPrint;
	private AbstractButton m_ButtonSavePrint;
	private AbstractButton m_ButtonCrop;
	private AbstractButton m_ButtonAddTextBox;
	private AbstractButton m_ButtonAddToothgraphics;
	private AbstractButton m_ButtonAddPage;
	private AbstractButton m_ButtonNextPage;
	private AbstractButton m_ButtonPrevPage;
	private AbstractButton m_ButtonShowAnnotations;
	private AbstractButton m_ButtonShowMeasurements;
	private AbstractButton m_ButtonShowPages;
	private AbstractButton m_ButtonSave;
	private AbstractButton m_ButtonSelect;
	private AbstractButton m_ButtonDelete;
	private AbstractButton m_ButtonZoomIn;
	private AbstractButton m_ButtonZoomOut;
	private AbstractButton m_ButtonZoomToFit;
	private AbstractButton m_ButtonClose;
	private AbstractButton m_ButtonExport;
	/**
	 * Defaults to A4 landscape in millimetres; header and footer are one inch each.
	 */
	protected double m_PageWidth = 297.0;
	protected double m_PageHeight = 210.0;
	protected double m_TopMargin = 10.0;
	protected double m_BottomMargin = 10.0;
	protected double m_LeftMargin = 10.0;
	protected double m_RightMargin = 10.0;
	protected double m_HeaderHeight = 25.4;
	protected double m_FooterHeight = 25.4;
	protected boolean m_DICOMMode;
	/** image, in order they were added */
	protected final LinkedList<CDecodedImage> m_Images = new LinkedList<CDecodedImage>();
	/** image on pages */
	protected LinkedList<LayoutObject> m_Layout = new LinkedList<LayoutObject>();
	protected LinkedList<LinkedList<LayoutObject>> m_Layouts = new LinkedList<LinkedList<LayoutObject>>();
	private JPanel m_ObjectPanel;
	private JLabel m_ObjectLabel;
	TextPositionSelection m_TextPositionPane;
	JLabel m_TextPositionLabel;
	JLabel m_NotCalibratedLabel;
	JPanel m_InnerProperties;
	LayoutObject m_Selected;
	JComboBox m_ScaleCombo;
	JCheckBox snapToEdges;
	JCheckBox snapToObjects;
	JCheckBox scaleWithBox;
	JPanel m_PagesPanel;
	public ImageList m_PageThumbnails;
	JScrollPane m_PageScroll;
	protected EditorPane editorPane;
	protected EditorPane editorPane2;
	protected EditorPane editorPane3;
	AbstractAction posact;
	AbstractAction m_BorderAction;
	JSlider m_AlphaSlider;
	JLabel m_AlphaLabel;
	JPanel bgcolor;
	JPanel fgcolor;
	JTable m_ContentTable;
	JCheckBox m_SetForAll;
	JCheckBox m_ShowTextBox;
	ProgressMonitor m_ProgressMonitor;
	JScrollPane m_EditorScroll;
	ContentTablePanel m_ContentPanel;
	Thread thumbUpdater;
	Thread updateWaiter;
	LinkedList<LayoutObject> lastlist;
	PrintModule m_PrintModule;
	RxDialog m_BrowserDialog;

	/**
	 * Builds one LayoutObject per displayed image in m_MainImageFrame. Each one keeps its
	 * on-screen arrangement, scaled and centred to fit the page. Page sizes and positions are in
	 * millimetres.
	 */
	public void arrangeFrame(double widthScale, double maxPixelSize, int numHeaderPixels, int numFooterPixels, boolean usePrintCrop) {
		Dimension ipSize = m_MainImageFrame.m_ImagePanel.getSize();
		Point ipLoc = m_MainImageFrame.m_ImagePanel.getLocationOnScreen();
		Rectangle[] rects = new Rectangle[m_MainImageFrame.m_ImageControls.size()];
		Rectangle[] images = new Rectangle[m_MainImageFrame.m_ImageControls.size()];
		double minScale = 1.0;
		int nRect = 0;
		for (ImageControl ctrl : m_MainImageFrame.m_ImageControls) {
			ImageView view = ctrl.getImageView();
			CDecodedImage cdimage;
			if (view != null && (cdimage = view.getViewImage()) != null) {
				Point pt = new Point(ctrl.getLocationOnScreen());
				pt.x -= ipLoc.x;
				pt.y -= ipLoc.y;
				// Only x is scaled by widthScale; y and heights stay in screen pixels.
				pt.x *= widthScale;
				Dimension dim = new Dimension(ctrl.getSize());
				// An enabled crop replaces the control size with the crop size before widthScale
				// and the inset are applied.
				if (cdimage.imageCropEnabled()) {
					Rectangle crop = cdimage.getImageCrop();
					if (crop != null) {
						dim.width = crop.width;
						dim.height = crop.height;
					}
				}
				dim.width *= widthScale;
				// Insets the rect by 2 pixels on each side. The final width and height add the 4
				// back.
				pt.x += 2;
				pt.y += 2;
				dim.width -= 4;
				dim.height -= 4;
				BufferedImage image;
				if (usePrintCrop) image = cdimage.getCropImage(false);
				else image = cdimage.getDisplayImage(false);
				// An enabled image crop takes precedence over the usePrintCrop choice.
				if (cdimage.imageCropEnabled()) {
					image = cdimage.getDisplayImage(false);
					image = cdimage.getImageCroppedImage(image, false);
				}
				rects[nRect++] = new Rectangle(pt.x, pt.y, dim.width, dim.height);   // rectangle to be filled by image
				double imageWidth = image.getWidth();
				double imageHeight = image.getHeight();
				double scale = -1.0;
				// If the image pixels are finer than maxPixelSize, its size is reduced to the size
				// after resampling. For example, 0.05 mm against 0.1 mm gives a scale of 0.5, so
				// 2000 px becomes 1000 px. Ratios at or below 0.001 leave the size unchanged.
				if (maxPixelSize > 0.0) {
					double pixelSize_mm = cdimage.getCImage().getPixelSize_mm();
					if (pixelSize_mm > 0.0 && pixelSize_mm < maxPixelSize) {
						scale = pixelSize_mm / maxPixelSize;
						if (scale > 0.001) {
							imageWidth = (int) (imageWidth * scale);
							imageHeight = (int) (imageHeight * scale);
						}
					}
				}
				double scaleX = dim.width / imageWidth;
				double scaleY = dim.height / imageHeight;
				scale = Math.min(scaleX, scaleY);   // find magnification to allow viewing the image in the rect
				// minScale is only ever lowered from 1.0, so magn is at least 1. Images that
				// already fit do not shrink the layout, and zero or negative scales are ignored.
				if (scale > 0.0 && scale < minScale) {
					minScale = scale;
				}
			}
		}
		// For example, a 400 px rect showing an 800 px image gives minScale 0.5 and magn 2, so
		// every rect is doubled until the image fits at full pixel size.
		double magn = 1.0 / minScale;   // multiplying factor by which all pixels available have to be multiplied
		// These are the start values of the bounding box. A rect starting at or beyond 4095 leaves
		// xmin or ymin at 4095.
		int xmin = 4095;
		int ymin = 4095;
		int xmax = 0;
		int ymax = 0;

		nRect = 0;
		for (ImageControl ctrl : m_MainImageFrame.m_ImageControls) {
			ImageView view = ctrl.getImageView();
			CDecodedImage cdimage;
			if (view != null && (cdimage = view.getViewImage()) != null) {
				// rects and images are indexed by nRect, which counts only controls with a view
				// image. All three loops must apply the same filter in the same order, or the
				// indices shift.
				Rectangle rect = rects[nRect];
				rect.x = (int) (magn * rect.x);
				rect.y = (int) (magn * rect.y);
				rect.width = (int) (magn * rect.width);
				rect.height = (int) (magn * rect.height);
				int alignX = view.getAlignmentX();  // 1 left; 2 right; otherwise center
				int alignY = view.getAlignmentY();  // 1 top; 2 bottom; otherwise center
				ImageView paintView = new ImageView(cdimage);
				paintView.setShowAnnotationsMode(view.getShowAnnotationsMode());
				paintView.setShowMeasurementsMode(view.getShowMeasurementsMode());
				paintView.updateImplants(view.getImplants());
				BufferedImage viewImage = ImagePaintTools.getPaintedImage(cdimage, paintView, maxPixelSize, 12, false, usePrintCrop, !m_DICOMMode, false);
				if (cdimage.imageCropEnabled()) viewImage = cdimage.getImageCroppedImage(viewImage, false);
				{
					int w = viewImage.getWidth();
					int h = viewImage.getHeight();
					Rectangle viewImageR = new Rectangle(0, 0, w, h);
					images[nRect] = viewImageR;
					nRect++;
					int deltaX = 0;
					int deltaY = 0;
					// Alignment only applies when the rect is larger than the image. A larger
					// image starts at rect.x and can overhang the rect.
					if (rect.width > w) {
						if (alignX == 1) {
							deltaX = 0;
						} else if (alignX == 2) {
							deltaX = rect.width - w;
						} else {
							deltaX = (rect.width - w) / 2;
						}
					}
					if (rect.height > h) {
						if (alignY == 1) {
							deltaY = 0;
						} else if (alignY == 2) {
							deltaY = rect.height - h;
						} else {
							deltaY = (rect.height - h) / 2;
						}
					}
					rect.x += deltaX;
					rect.y += deltaY;
					if (rect.x < xmin) {
						xmin = rect.x;
					}
					if (rect.y < ymin) {
						ymin = rect.y;
					}
					// The bounding box uses the painted image size, not the rect size.
					int xright = rect.x + viewImage.getWidth();
					if (xright > xmax) {
						xmax = xright;
					}
					int ybottom = rect.y + viewImage.getHeight();
					if (ybottom > ymax) {
						ymax = ybottom;
					}
				}
			}
		}
		// width ends as xmax - xmin and height as ymax - ymin once the deltas are subtracted, so
		// the panel size cancels out. Only the bounding box of the placed images counts, plus the
		// 4 pixel inset and the header and footer pixels.
		int width = (int) (ipSize.width * widthScale * magn);
		int height = (int) (ipSize.height * magn);
		int deltaWidth = width - (xmax - xmin);
		int deltaHeight = height - (ymax - ymin);
		width -= deltaWidth;
		height -= deltaHeight;
		width += 4;
		height += numHeaderPixels + numFooterPixels + 4;
		double mmperpixelw = (m_PageWidth - m_LeftMargin - m_RightMargin) / width;
		double mmperpixelh = (m_PageHeight - m_TopMargin - m_BottomMargin - m_FooterHeight - m_HeaderHeight) / height;
		double pixelSize_mm = m_MainImageFrame.getMaxPixelSize_mm();   // maximal pixelSize in mm
		double scaleX = (m_PageWidth - m_LeftMargin - m_RightMargin) / (width * pixelSize_mm);
		double scaleY = (m_PageHeight - m_TopMargin - m_BottomMargin - m_FooterHeight - m_HeaderHeight) / (height * pixelSize_mm);
		// Fits the pixel layout into the printable area, which is the page minus the margins,
		// header and footer, in mm. For example, with defaults the area is 277 x 139.2 mm. At 1000
		// x 800 px and 0.1 mm per pixel, scaleX is 2.77, scaleY is 1.74 and scale is 1.74.
		double scale = Math.min(scaleX, scaleY);    // min magnification to show all with dimensions pixelwidth * pixelheight
		// Centres the scaled layout in the printable area. In the example, xoff = (277 - 174) / 2
		// = 51.5 mm and yoff = 0.
		double xoff = (m_PageWidth - m_LeftMargin - m_RightMargin - ((double) width) * pixelSize_mm * scale) / 2.0;
		double yoff = (m_PageHeight - m_TopMargin - m_BottomMargin - m_FooterHeight - m_HeaderHeight - ((double) height) * pixelSize_mm * scale) / 2.0;

		nRect = 0;
		for (ImageControl ctrl : m_MainImageFrame.m_ImageControls) {
			ImageView view = ctrl.getImageView();
			if (view != null && view.getViewImage() != null) {
				Rectangle rect = rects[nRect];
				// Moves the bounding box origin to 0,0, then leaves room for the header pixels
				// counted in height.
				rect.x -= xmin;
				rect.y -= ymin;
				rect.y += numHeaderPixels;
				Rectangle viewImage = images[nRect];
				nRect++;
				// Layout objects are added to m_Layout in image control order.
				LayoutObject lo = new LayoutObject(view.getViewImage(), this);
				m_Layout.add(lo);
				double pagewidth = width;
				double imagewidth = viewImage.getWidth() * pixelSize_mm * scale;
				double imageheight = viewImage.getHeight() * pixelSize_mm * scale;
				Rectangle precrop;
				if (usePrintCrop) {
					precrop = lo.m_Image.getCropRectangle();
					lo.m_ExistingCrop = true;
				} else {
					precrop = new Rectangle(0, 0, viewImage.width, viewImage.height);
				}
				// An enabled image crop overrides precrop, including the print crop, and marks the
				// crop as existing.
				if (lo.m_Image.imageCropEnabled()) {
					Rectangle cropRect = lo.m_Image.getImageCrop();
					if (cropRect != null) {
						precrop.setBounds(cropRect);
						lo.m_ExistingCrop = true;
					}
				}
				lo.m_CropRec = new Rectangle2D.Double((double) precrop.x, (double) precrop.y, (double) precrop.width, (double) precrop.height);
				// This is the crop size in mm at the layout object's own pixel size.
				double actualw = lo.m_PixelSize_mm * lo.m_CropRec.getWidth();
				double actualh = lo.m_PixelSize_mm * lo.m_CropRec.getHeight();
				lo.m_X = pixelSize_mm * ((double) rect.x) * scale + m_LeftMargin + xoff;
				// The header height is added to the top margin, because the printable area starts
				// below the header.
				lo.m_Y = pixelSize_mm * ((double) rect.y) * scale + m_TopMargin + m_HeaderHeight + yoff;
				// if it has a crop rectangle,it must be scaled to make it fit into image rectangle:
				lo.m_Scale = Math.max(imagewidth / actualw, imageheight / actualh);
				lo.m_Width = lo.m_PixelSize_mm * lo.m_CropRec.getWidth() * lo.m_Scale;    // imagecrop_Size => lo_size_mm
				lo.m_Height = lo.m_PixelSize_mm * lo.m_CropRec.getHeight() * lo.m_Scale;   // imagecrop_Size => lo_size_mm
				// take over annotation & measurement visibility from the view
				lo.m_ShowAnnotations = ctrl.getImageView().getShowAnnotationsMode();
				lo.m_ShowMeasurements = ctrl.getImageView().getShowMeasurementsMode();
			}
		}
	}

	@Override
	public void onCancel() {
		// Both background threads are interrupted before clear() nulls the fields. Interrupting
		// only requests a stop, so it does not wait for them.
		if (thumbUpdater != null) {
			thumbUpdater.interrupt();
		}
		if (updateWaiter != null) {
			updateWaiter.interrupt();
		}
		clear();
		m_PrintModule.exitModule();
	}

	@Override
	public void onOK() {
		if (thumbUpdater != null) {
			thumbUpdater.interrupt();
		}
		if (updateWaiter != null) {
			updateWaiter.interrupt();
		}
		clear();
		m_PrintModule.exitModule();
	}

	/**
	 * Releases image data and drops every reference so the dialog can be collected. After this,
	 * m_Layout and m_Layouts are null, so arrangeFrame and anything else using them can no longer
	 * run. The m_Images list itself keeps its entries, with their images set to null.
	 */
	private void clear() {
		for (CDecodedImage cdi : m_Images) {
			cdi.setImage(null);
		}
		if (m_Selected != null) {
			m_Selected.m_Image = null;
		}
		if (m_ContentPanel != null) {
			m_ContentPanel.m_ContentTable = null;
			m_ContentPanel.m_Selected = null;
			m_ContentPanel.m_TableModel = null;
		}
		lastlist = null;
		m_OverviewPopup = null;
		m_ImgContext = null;
		m_MainImageFrame = null;
		m_IntraNavigatorState = null;
		m_DentalRecordServices = null;
		m_Layout = null;
		m_Layouts = null;
		m_Selected = null;
		m_ContentPanel = null;
		m_ContentTable = null;
		m_InnerProperties = null;
		m_ShowTextBox = null;
		m_SetForAll = null;
		m_ProgressMonitor = null;
		m_ObjectPanel = null;
		m_ObjectLabel = null;
		m_TextPositionPane = null;
		m_TextPositionLabel = null;
		m_NotCalibratedLabel = null;
		m_InnerProperties = null;
		m_Selected = null;
		m_ScaleCombo = null;
		snapToEdges = null;
		snapToObjects = null;
		scaleWithBox = null;
		m_PagesPanel = null;
		m_PageThumbnails = null;
		m_PageScroll = null;
		editorPane = null;
		editorPane2 = null;
		editorPane3 = null;
		posact = null;
		m_BorderAction = null;
		m_AlphaSlider = null;
		m_AlphaLabel = null;
		bgcolor = null;
		fgcolor = null;
		m_ContentTable = null;
		m_SetForAll = null;
		m_ShowTextBox = null;
		m_ProgressMonitor = null;
		m_EditorScroll = null;
		m_ContentPanel = null;
		m_Owner = null;
		m_XField = null;
		m_YField = null;
		m_WField = null;
		m_HField = null;
		m_BorderWField = null;
		m_BorderHField = null;
		m_BorderRField = null;
		m_ClientWS = null;
		m_BaseProxy = null;
		m_ImagingProxy = null;
		m_DentalRecordServices = null;
		m_IntraNavigatorState = null;
		m_App = null;
		m_OverviewPopup = null;
		m_ImgContext = null;
		m_MainImageFrame = null;
		ofont = null;
		m_Module = null;
		m_CPatient = null;
		m_CUser = null;
		m_ButtonShowOverview = null;
		m_ButtonPrintSetup = null;
		m_ButtonPrint = null;
		m_ButtonSavePrint = null;
		m_ButtonCrop = null;
		m_ButtonAddTextBox = null;
		m_ButtonAddToothgraphics = null;
		m_ButtonAddPage = null;
		m_ButtonNextPage = null;
		m_ButtonPrevPage = null;
		m_ButtonShowAnnotations = null;
		m_ButtonShowMeasurements = null;
		m_ButtonShowPages = null;
		m_ButtonSave = null;
		m_ButtonSelect = null;
		m_ButtonDelete = null;
		m_ButtonZoomIn = null;
		m_ButtonZoomOut = null;
		m_ButtonZoomToFit = null;
		m_ButtonClose = null;
		m_ButtonExport = null;
		// The browser dialog is the only component disposed here.
		if (m_BrowserDialog != null) {
			m_BrowserDialog.dispose();
		}
	}

	/**
	 * This is a popup with a single HTML label. The title and text are rendered as HTML, so markup
	 * in them is interpreted.
	 */
	class HelpPopup extends JPopupMenu {

		String m_Title;
		JLabel m_TitleLabel;

		public HelpPopup(String title) {
			super(title);
			m_Title = title;
			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
			m_TitleLabel = new JLabel("<html><table><th>" + title);
			m_TitleLabel.setFont(m_TitleLabel.getFont().deriveFont(11.0f));
			add(m_TitleLabel);
			setOpaque(false);
		}

		public void setText(String text) {
			m_TitleLabel.setText("<html><table><th>" + text);
		}
	}
	HelpPopup m_Pop = null;

	/**
	 * This is the page canvas. It repaints whenever the content table model reports a change.
	 */
	class EditorPane extends JPanel implements TableModelListener {

		int m_MouseX;
		int m_MouseY;
		int m_DragStartX;
		int m_DragStartY;
		boolean m_Dragging;
		boolean m_Dropping;
		boolean m_CopyDropping;
		int m_DropPage;
		volatile boolean m_Printing;
		volatile boolean m_SmallPrinting;
		int m_PrintWidth;
		int m_PrintHeight;
		double m_DragObjectX;
		double m_DragObjectY;
		double m_DragObjectWidth;
		double m_DragObjectHeight;
		double m_Scale;
		double m_DragScale;
		LayoutObject m_UnderMouse;
		int m_TranslateX;
		int m_TranslateY;
		int m_Cursor = Cursor.DEFAULT_CURSOR;
		ContentTableModel m_TableModel;
		boolean m_EditorPaneOpen = false;
		JDialog m_EditorDialog;
		JEditorPane m_EditorPane;
		JTextArea m_EditorArea;
		LayoutObject m_EditorSelected;

		/**
		 * Skips redundant updates by remembering the last cursor type. The cursor is set on the
		 * whole dialog, not just this pane.
		 */
		private void setCursor(int cursor) {
			if (m_Cursor != cursor) {
				m_Cursor = cursor;
				ImgPrintEditor.this.setCursor(Cursor.getPredefinedCursor(cursor));
			}
		}

		@Override
		public void tableChanged(TableModelEvent e) {
			repaint();
		}
	}
}
