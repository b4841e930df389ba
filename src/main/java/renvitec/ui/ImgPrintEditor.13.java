package renvitec.ui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import javax.swing.JOptionPane;
import javax.swing.ProgressMonitor;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.uikit.RxDialog;
import renvitec.module.XRayModule;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;

import valroro.types.DcmConstants;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener, IPrintImage {

	private Device m_ClientWS;
	private IBaseProxy m_BaseProxy;
	private IImagingProxy m_ImagingProxy;
	private IRxApplication m_App;
	
	private ImgOverviewPanel2 m_OverviewPopup;
	private MainImageFrame m_MainImageFrame;
	private XRayModule m_Module;
	private CPatient m_CPatient;
	private CUser m_CUser;
	private javax.swing.AbstractButton m_ButtonShowOverview;
	
	/**
	 * Page geometry is in millimetres. The default 297 x 210 matches page size 2 (A4) with
	 * orientation 1 (landscape).
	 */
	protected double m_PageWidth = 297;
	protected double m_PageHeight = 210;
	
	private int m_PageSize = 2;
	private int  m_Orientation = 1;
	
	protected double m_TopMargin =  10;
	protected double m_BottomMargin = 10; 
	protected double m_LeftMargin =  10; 
	protected double m_RightMargin =  10;
	
	protected double m_HeaderHeight = 25.4;
	protected double m_FooterHeight = 25.4;
	
	protected boolean m_ShowHeader = true;
	protected boolean m_ShowFooter = true;
	
	private boolean m_EditableHeader = false;
	private boolean m_EditableFooter = false;
	
	protected boolean m_DICOMMode;
	
	private boolean m_DICOM12Bit = false;
	
	protected LinkedList<LayoutObject> m_Layout = new LinkedList<LayoutObject>();
	
	protected LinkedList<LinkedList<LayoutObject>> m_Layouts = new LinkedList<LinkedList<LayoutObject>>();
	private int m_PageNumber;
	
	private java.awt.Color m_PageBackground;
	
	private ImgPrintEditorDocument m_Document; 
	LayoutObject m_Selected;
	javax.swing.JPanel m_PagesPanel;
	protected EditorPane editorPane;
	protected EditorPane editorPane2;
	protected EditorPane editorPane3;
	ProgressMonitor m_ProgressMonitor;
	javax.swing.JScrollPane m_EditorScroll;
	
	public LayoutObject header1;
	public LayoutObject header2;
	public LayoutObject header3;
	public LayoutObject footer1;
	public LayoutObject footer2;
	public LayoutObject footer3;
	
	private LayoutObject addCustomTextLayoutObject(String text) {
		if (text == null) return null;
		LayoutObject o = new LayoutObject(null, this);
		o.m_ShowAnnotations = this.m_MainImageFrame.isShowAnnotations();
		o.m_ShowMeasurements = this.m_MainImageFrame.isShowMesurements();
		// The text box is one fifth of the printable area and centred on the page. On A4 portrait
		// with 10 mm margins it is 38 mm wide at x = 86.
		o.m_Width = (m_PageWidth-m_LeftMargin-m_RightMargin)/5;
		o.m_Height = (m_PageHeight-m_TopMargin-m_BottomMargin)/5;
		o.m_X = m_PageWidth/2-o.m_Width/2;
		o.m_Y = m_PageHeight/2-o.m_Height/2;
		o.m_TextBoxPos = new int[] {2};
		o.m_CustomTexts = new String[] {text};
		o.m_PureTextBox = true;
		// The background is transparent in both modes. Text is white in DICOM mode and black
		// otherwise.
		if (m_DICOMMode) {
			o.m_Background = null;
			o.m_Foreground = java.awt.Color.WHITE;
		}
		else {
			o.m_Background = null;
			o.m_Foreground = java.awt.Color.BLACK;
		}
		m_Layout.add(o);
		m_Selected = o;
		editorPane.setSelected();
		return o;
	}
	
		
	private void onPrintSetup() {
		ImgPageSetupDlg setupDlg = new ImgPageSetupDlg(m_App.getMainFrame(), this, m_ClientWS, m_BaseProxy, m_DICOMMode);
		setupDlg.m_HeaderHeight = m_HeaderHeight;
		setupDlg.m_FooterHeight = m_FooterHeight;
		setupDlg.m_MarginTop = m_TopMargin;
		setupDlg.m_MarginBottom = m_BottomMargin;
		setupDlg.m_MarginLeft = m_LeftMargin;
		setupDlg.m_MarginRight = m_RightMargin;
		setupDlg.m_PageSize = m_PageSize;
		setupDlg.m_Orientation = m_Orientation;
		setupDlg.m_ShowFooter = m_ShowFooter;
		setupDlg.m_ShowHeader = m_ShowHeader;
		setupDlg.m_EditableFooter = m_EditableFooter;
		setupDlg.m_EditableHeader = m_EditableHeader;
		setupDlg.m_CustomHeight = m_PageHeight;
		setupDlg.m_CustomWidth = m_PageWidth;
		setupDlg.m_Background = m_PageBackground;
		// Header and footer objects are cloned before the dialog opens. On cancel, each edited
		// object is swapped out of the current m_Layout for its clone, and only the ones that were
		// non-null are swapped.
		LayoutObject bheader1 = header1 == null ? null : (LayoutObject)header1.clone();
		LayoutObject bheader2 = header2 == null ? null : (LayoutObject)header2.clone();
		LayoutObject bheader3 = header3 == null ? null : (LayoutObject)header3.clone();
		LayoutObject bfooter1 = footer1 == null ? null : (LayoutObject)footer1.clone();
		LayoutObject bfooter2 = footer2 == null ? null : (LayoutObject)footer2.clone();
		LayoutObject bfooter3 = footer3 == null ? null : (LayoutObject)footer3.clone();
		setupDlg.showDialog();
		if (setupDlg.getReturnValue() == 0) {
			
			m_HeaderHeight = setupDlg.m_HeaderHeight;
			m_FooterHeight = setupDlg.m_FooterHeight;
			m_PageSize = setupDlg.m_PageSize;
			// DICOM film sizes come in centimetres and are scaled to millimetres.
			if (m_DICOMMode) {
				if (setupDlg.m_PageSize == 0) {
					m_PageWidth  = setupDlg.m_CustomWidth;
					m_PageHeight = setupDlg.m_CustomHeight;
				}
				else {
					m_PageWidth = DcmConstants.getFilmWidthCm(DcmConstants.FILM_SIZES[setupDlg.m_PageSize])*10;
					m_PageHeight = DcmConstants.getFilmHeightCm(DcmConstants.FILM_SIZES[setupDlg.m_PageSize])*10;
				}
			}
			else {
				// Portrait sizes in millimetres: 1 A3, 2 A4, 3 A5, 4 B4 (JIS), 5 US Legal, 6 US
				// Letter, 7 Executive. An index not listed keeps the previous size.
				switch (setupDlg.m_PageSize) {
					case 0:
						m_PageWidth  = setupDlg.m_CustomWidth;
						m_PageHeight = setupDlg.m_CustomHeight;
						break;
					case 1:
						m_PageWidth  = 297;
						m_PageHeight = 420;
						break;
					case 2:
						m_PageWidth  = 210;
						m_PageHeight = 297;
						break;
					case 3:
						m_PageWidth  = 148;
						m_PageHeight = 210;
						break;
					case 4:
						m_PageWidth  = 257;
						m_PageHeight = 364;
						break;
					case 5:
						m_PageWidth = 215.9;
						m_PageHeight = 355.6;
						break;
					case 6:
						m_PageWidth = 215.9;
						m_PageHeight = 279.4;
						break;
					case 7:
						m_PageWidth = 184.1;
						m_PageHeight = 266.7;
						break;
				}
			}
			m_Orientation = setupDlg.m_Orientation;
			// Orientation 1 is landscape; the portrait width and height are swapped.
			if (setupDlg.m_Orientation == 1) {
				double w = m_PageHeight;
				m_PageHeight = m_PageWidth;
				m_PageWidth = w;
			}
			m_ShowFooter = setupDlg.m_ShowFooter;
			m_ShowHeader = setupDlg.m_ShowHeader;
			m_EditableHeader = setupDlg.m_EditableHeader;
			m_EditableFooter = setupDlg.m_EditableFooter;
			m_TopMargin    = setupDlg.m_MarginTop;
			m_BottomMargin = setupDlg.m_MarginBottom;
			m_LeftMargin   = setupDlg.m_MarginLeft;
			m_RightMargin  = setupDlg.m_MarginRight;
			
			m_FooterHeight = setupDlg.m_FooterHeight;
			m_HeaderHeight = setupDlg.m_HeaderHeight;
			
			m_PageBackground = setupDlg.m_Background;
			
			// Header and footer are clamped to the page height.
			if (m_FooterHeight > m_PageHeight) {
				m_FooterHeight = m_PageHeight;
			}
			if (m_HeaderHeight > m_PageHeight) {
				m_HeaderHeight = m_PageHeight;
			}
			
			resizeHeaderAndFooter();
			
			// Every page's objects are re-checked against the new page geometry, not only the
			// visible page.
			for (LinkedList<LayoutObject> layout : m_Layouts) {
				for (LayoutObject o : layout) {
					o.checkPosition(m_Layout);
				}
			}
			
			setThumbnails(m_Document);
		}
		else {
			if (header1 != null) {
				m_Layout.remove(header1);
				header1 = bheader1;
				m_Layout.add(header1);
			}
			if (header2 != null) {
				m_Layout.remove(header2);
				header2 = bheader2;
				m_Layout.add(header2);
			}
			if (header3 != null) {
				m_Layout.remove(header3);
				header3 = bheader3;
				m_Layout.add(header3);
			}
			if (footer1 != null) {
				m_Layout.remove(footer1);
				footer1 = bfooter1;
				m_Layout.add(footer1);
			}
			if (footer2 != null) {
				m_Layout.remove(footer2);
				footer2 = bfooter2;
				m_Layout.add(footer2);
			}
			if (footer3 != null) {
				m_Layout.remove(footer3);
				footer3 = bfooter3;
				m_Layout.add(footer3);
			}
		}
		editorPane.repaint();
	}
	
		
	private void onSavePrint(final java.awt.event.ActionEvent e) {
		int i = JOptionPane.showConfirmDialog(this, 
				ResImg.MSG_PRINT_EDITOR_SAVE_PRINTOUT, ResImg.L_PRINT_EDITOR_SAVE_PRINTOUT, JOptionPane.YES_NO_OPTION);
		// Only an explicit No aborts. Closing the confirm box continues with the save.
		if (i == JOptionPane.NO_OPTION) {
			return;
		}
		// The save thread resets this cursor when it ends.
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		m_ProgressMonitor = new ProgressMonitor(this, 
				null, 
				ResImg.MSG_PRINT_EDITOR_RENDERING_PAGE +"     ", 0, 100);
		// Zero delays make the progress monitor appear at once.
		m_ProgressMonitor.setMillisToDecideToPopup(0);
		m_ProgressMonitor.setMillisToPopup(0);
		m_ProgressMonitor.setProgress(1);
		
		
		// Integer division with one step per page. For 3 pages the step is 33, so progress runs 1,
		// 34, 67. Above 99 pages the step is 0 and the bar stays at 1. An empty m_Layouts throws
		// ArithmeticException here.
		final int step = 99/m_Layouts.size();
		Thread saveThread = new Thread(new Runnable() {
			public void run() {
				// The page renderer always draws m_Layout, so each page is swapped into m_Layout
				// and m_PageNumber in turn. The on-screen page is restored after the loop,
				// including after a cancel.
				LinkedList<LayoutObject> current = m_Layout;
				int pn = 1;
				int pageno = m_PageNumber;
				int progress = 1;
				for (LinkedList<LayoutObject> layout : m_Layouts) {
					m_Layout = layout;
					m_PageNumber = pn-1;
					m_ProgressMonitor.setNote(ResImg.MSG_PRINT_EDITOR_RENDERING_PAGE +" "+(pn)+ "/"+m_Layouts.size());
					m_ProgressMonitor.setProgress(progress);
					progress+=step;
					onSavePrint(e, false, pn++);
					
					// Cancel is checked only after a page is saved, so the page in progress is
					// always finished.
					if (m_ProgressMonitor.isCanceled()) break;
				}
				
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				m_Layout = current;
				m_PageNumber = pageno;
				m_ProgressMonitor.close();
				repaint();
			}});
		saveThread.start();
		
	}
	
	/**
	 * Renders the current page layout to an image and stores it.
	 * If small is true, the page is rendered at low resolution and returned instead of being stored.
	 */
	private CDecodedImage onSavePrint(java.awt.event.ActionEvent e, boolean small, int pageno) {
		// Re-entry guard: while any pane is rendering, nothing is rendered or stored and null is
		// returned.
		if (editorPane.m_Printing || editorPane2.m_Printing || editorPane3.m_Printing) {
			RxLogWriter.LOG.debug("ImgPrintEditor:onSavePrint:panel printing exiting");
			return null;
		}
		
		for (LayoutObject o : m_Layout) {
			// A full-resolution render clears cached images so that nothing painted at screen
			// scale is reused.
			if (!small) {
				o.m_PaintedImage = null;
				o.m_ScreenImage = null;
			}
		}
		
		// dots per millimetre
		double dpmm = small ? 1 : 11.8;
		int imagew = (int)(m_PageWidth*dpmm);
		int imageh = (int)(m_PageHeight*dpmm);
		
		//max image size limited max 4000 x 4000 pixels
		if (imagew > 4000 || imageh > 4000) {
			dpmm = 7.86;
			imagew = (int)(m_PageWidth*dpmm);
			imageh = (int)(m_PageHeight*dpmm);
		}
		BufferedImage image = null;
		try {		
			if (m_DICOMMode) {
				if (m_DICOM12Bit) {
					image = new BufferedImage(imagew, imageh, BufferedImage.TYPE_USHORT_GRAY);
				}
				else {
					image = new BufferedImage(imagew, imageh, BufferedImage.TYPE_BYTE_GRAY);
				}
			}
			else {
				image = new BufferedImage(imagew, imageh, BufferedImage.TYPE_3BYTE_BGR);
			}
		}
		catch (Throwable ex) {
			JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(),
					ResImg.E_PRINT_EDITOR_PRINT_FAILED, 
					JOptionPane.ERROR_MESSAGE);
			return null;
		}
		Graphics g = image.createGraphics();

		// Previews paint through editorPane2 with the small flag, and full pages through
		// editorPane3. The flags are set only around the paint call.
		if (small) {
			editorPane2.m_PrintWidth = imagew;
			editorPane2.m_PrintHeight = imageh;
			editorPane2.m_SmallPrinting = true;
			editorPane2.m_Printing = true;
			editorPane2.paintInner(g);
			editorPane2.m_Printing = false;
			editorPane2.m_SmallPrinting = false;
		}
		else {
			editorPane3.m_PrintWidth = imagew;
			editorPane3.m_PrintHeight = imageh;
			editorPane3.m_Printing = true;
			editorPane3.paintInner(g);
			editorPane3.m_Printing = false;
			editorPane3.m_SmallPrinting = false;
		}

		ImageInfo imageInfo = new ImageInfo();
		
		CImage cimage = new CImage(imageInfo, null);
		CDecodedImage cdimage = new CDecodedImage(cimage);
		cdimage.setImage(image);
		
		byte[] arrImage = null;
		try
		{
			imageInfo.setImageFormat("png");
			imageInfo.setPatientID(m_CPatient.getPersonID());
			imageInfo.setUpdatedBy(m_CUser.getPersonID());
			imageInfo.setUpdatedDate(0);
			imageInfo.setUpdatedTime(0);
			imageInfo.setImageID(0);
			imageInfo.setImageType(4);
			// Pixel size in micrometres, rounded: 1000/11.8 gives 85, 1000/7.86 gives 127, and the
			// 1 dot/mm preview gives 1000.
			imageInfo.setPixelSize((int)((1/dpmm)*1000+0.5));
			
			BufferedImage origImage =  cdimage.getOrigImage();
			arrImage = ImageTools.getImageAsByteArr(origImage, "png");
			int bitDepth = ImageTools.getBitDepth(origImage);
			imageInfo.setBitDepth(bitDepth);
			imageInfo.setImageSize(arrImage.length);
			
			cimage.replaceAttribute(3, DicomTools.generateImageInstanceUID(cimage));
			
			// Previews are not stored. The page number travels in the image date and, negated, in
			// the image id.
			if (small) {
				cdimage.getImageInfo().setImageDate(pageno);
				cdimage.getImageInfo().setImageID(-pageno);
				return cdimage;
			}
			
			// Only full-resolution pages reach this point. The page is inserted on the server, and
			// the local copy is then reduced to a thumbnail before it joins the module.
			boolean returnData = false;
			CImage savedImage = ImageTools.insertImage(m_ImagingProxy, m_CPatient, null, cimage, arrImage, 
					m_Module.getApp().getClientWorkstation().getDeviceID(), returnData);
			cdimage.getCImage().updateContents(savedImage);
			belsatec.ui.MultiImageFrame.updateThumbnail(cdimage, m_ImagingProxy, editorPane);
			cdimage.resetDisplayImage();
			cdimage.getCImage().resetImageData();
			cdimage.getCImage().setIsThumbnail(true);

			m_Module.addImage(cdimage);
			return null;
		}
		catch (Throwable exx)
		{
			RxLogWriter.LOG.error(exx);
			String msg = exx.toString();
			RxLogWriter.LOG.info(msg,true);
			JOptionPane.showMessageDialog(this, msg, ResImg.E_PRINT_EDITOR_SAVE_PRINTOUT, JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}
	
	
	
	/**
	 * Scales the display image of cdimage down to thumbnail size and sets it as its thumbnail.
	 * 
	 * @param cdimage the image whose thumbnail is updated
	 * @return always true
	 */
	private static boolean updateThumbnail(CDecodedImage cdimage)
	{
		CImage cimage = cdimage.getCImage();
		boolean readOnly = false;
		BufferedImage image = cdimage.getDisplayImage(readOnly);
		// Nothing is done without a display image, or when scale exceeds 1, so small images are
		// never enlarged. With a maximum of 256, a 1024 x 512 image gets scale 0.25 and becomes
		// 256 x 128.
		if (image == null) return true;
		
		double maxSize = cimage.getMaxThumbnailSize();
		double scaleX = maxSize / image.getWidth();
		double scaleY = maxSize / image.getHeight();
		double scale = Math.min(scaleX,  scaleY);
		if (scale > 1.0) return true;

		BufferedImage thumbnailImage = ImageTools.scaleImage(image, scale, 2);
		cdimage.setImageThumbnail(thumbnailImage);
		return true;
	}

	private void onShowOverview(java.awt.event.ActionEvent e) {
		javax.swing.AbstractButton source = (javax.swing.AbstractButton) e.getSource();
		// The browser dialog is built once and reused. OK and Cancel only hide it and release the
		// toggle button.
		if (m_BrowserDialog == null) {
			class BrowserDialog extends RxDialog {
				public BrowserDialog() {
					super(ImgPrintEditor.this, ResImg.L_TB_H_IMAGE_BROWSER, false, false, false);
					m_OverviewPopup.setVisible(true);
					this.add(m_OverviewPopup);
					this.setSize(1200, 280);
					this.setResizable(true);
				}
				
				@Override
				protected void onOK() {
					if (m_ButtonShowOverview != null) {
						m_ButtonShowOverview.setSelected(false);
					}
					this.setVisible(false);
				}
				@Override
				protected void onCancel() {
					if (m_ButtonShowOverview != null) {
						m_ButtonShowOverview.setSelected(false);
					}
					this.setVisible(false);
				}
				@Override
				protected int getHelpCode() {
					return 0;
				}
			}
			m_BrowserDialog = new BrowserDialog();
		}
		
		m_OverviewPopup.setVisible(source.isSelected());
		m_BrowserDialog.setVisible(source.isSelected());
		
		RxLogWriter.LOG.debug("LOCATION:"+m_BrowserDialog.getLocation());
		m_BrowserDialog.setLocationRelativeTo(this);
		RxLogWriter.LOG.debug("LOCATION:"+m_BrowserDialog.getLocation());
		Dimension d = this.getSize();
		// Keeps the centred x position and places the dialog's top at the scroll pane height minus
		// the dialog height.
		m_BrowserDialog.setLocation(m_BrowserDialog.getLocation().x, m_EditorScroll.getHeight()-m_BrowserDialog.getHeight());
		RxLogWriter.LOG.debug("LOCATION:"+m_BrowserDialog.getLocation()+":"+d+":"+m_EditorScroll.getSize());
		this.getContentPane().invalidate();
		this.getContentPane().validate();
		repaint();
	}
	
	RxDialog m_BrowserDialog;

	private void onZoomIn(java.awt.event.ActionEvent e) {
		Dimension pagessize = m_PagesPanel.getSize();
		Dimension oldsize = editorPane.getSize();
		// Each zoom step enlarges by 10% and stops once the width would pass 4000 px.
		Dimension d = new Dimension((int)(oldsize.getWidth()*1.1), (int)(oldsize.getHeight()*1.1));
		if (d.width > 4000) return;
		editorPane.setSize(d);
		editorPane.setPreferredSize(d);
		javax.swing.BoundedRangeModel model = m_EditorScroll.getVerticalScrollBar().getModel();
		int min = model.getMinimum();
		int max = model.getMaximum();
		int val = model.getValue();
		int ext = model.getExtent();
		// Scroll values grow by the same 10% to keep roughly the same view.
		m_EditorScroll.getVerticalScrollBar().setValue((int)(val*1.1));
		model = m_EditorScroll.getHorizontalScrollBar().getModel();
		min = model.getMinimum();
		max = model.getMaximum();
		val = model.getValue();
		ext = model.getExtent();
		m_EditorScroll.getHorizontalScrollBar().setValue((int)(val*1.1));
		// The pages panel is pinned to its size from before the zoom.
		m_PagesPanel.setMinimumSize(pagessize);
		m_PagesPanel.setPreferredSize(pagessize);
		m_PagesPanel.setMaximumSize(pagessize);
	}


}
