package renvitec.ui;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ProgressMonitor;
import belsatec.imodule.IRxApplication;
import belsatec.printing.PFCmUnit;
import belsatec.printing.PFDocument;
import belsatec.printing.PFImage;
import belsatec.printing.PFInchUnit;
import belsatec.printing.PFPage;
import belsatec.printing.PFPageFormat;
import belsatec.printing.PFPoint;
import belsatec.printing.PFSize;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxDialog;

import renvitec.dicom.DicomPrintDlg;
import renvitec.module.XRayModule;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;

import valroro.types.DcmConstants;

import evronia.iclient.IDentalRecordServices;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

public final class ImgPrintEditor
        extends RxDialog
        implements IImgOverviewListener, IFontChangeListener, IPrintImage
{
	private Device m_ClientWS;
	private IBaseProxy m_BaseProxy;
	private IImagingProxy m_ImagingProxy;
	private IDentalRecordServices m_DentalRecordServices;
	private IRxApplication m_App;
	private XRayModule m_Module;
	private CPatient m_CPatient;
	private CUser m_CUser;
	private AbstractButton m_ButtonCrop;
	private AbstractButton m_ButtonShowAnnotations;
	private AbstractButton m_ButtonShowMeasurements;
	private AbstractButton m_ButtonShowPages;
	/**
	 * The defaults are a 297 x 210 mm page with orientation 1, which prints as landscape. Page
	 * size 0 means the DICOM film size is chosen automatically.
	 */
	protected double m_PageWidth = 297; // mm
	protected double m_PageHeight = 210; // mm
	private int m_PageSize = 2;
	private int m_Orientation = 1;
	protected double m_TopMargin = 10;
	protected double m_BottomMargin = 10;
	protected double m_LeftMargin = 10;
	protected double m_RightMargin = 10;
	protected boolean m_DICOMMode;
	private boolean m_DICOM12Bit = false;
	protected LinkedList<LayoutObject> m_Layout = new LinkedList<LayoutObject>();
	protected LinkedList<LinkedList<LayoutObject>> m_Layouts = new LinkedList<LinkedList<LayoutObject>>();
	private int m_PageNumber;
	LayoutObject m_Selected;
	JPanel m_PagesPanel;
	protected EditorPane editorPane;
	protected EditorPane editorPane2;
	protected EditorPane editorPane3;
	ProgressMonitor m_ProgressMonitor;
	BufferedImage m_DICOMPrintBufferedImage;
	CDecodedImage m_DICOMPrintCDImage;
	/**
	 * Volatile so that other threads reading this flag see changes made here.
	 */
	public volatile boolean m_IsPrinting = false;


	private void onPrint(){
		CDicomAe printerAE = null;
		if (m_DICOMMode){
			printerAE = m_Module.getPrinterAE(this);
			if (printerAE == null || printerAE.getAe() == null){
				JOptionPane.showMessageDialog(this, ResImg.MSG_NO_PRINTER_AE_DEFINED, ResImg.ERR_NO_PRINTER_AE_DEFINED, JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		
		m_IsPrinting = true;
		
		editorPane.m_Printing = true;
		editorPane2.m_Printing = true;
		editorPane3.m_Printing = true;
		
		// Force regeneration of the printed images
		for (LinkedList<LayoutObject> layout : m_Layouts){
			for (LayoutObject o : layout){
				o.m_PaintedImage = null;
				o.m_ScreenImage = null;

			}
		}
		int default_dpi = RxSettings.getGN(m_DICOMMode? 504 : 503, 300);
		// For example, 300 dpi / 25.4 is about 11.81 dots per mm. A 297 x 210 mm page then becomes
		// 3507 x 2480 pixels.
		double dpmm = default_dpi / 25.4; // DPI to dots/mm

		RxLogWriter.LOG.debug("ImgPrintEditor:onPrint:DPI:" + default_dpi + ":dpmm:" + dpmm);

		int imagew = (int) (m_PageWidth * dpmm);
		int imageh = (int) (m_PageHeight * dpmm);

		BufferedImage image = null;

		m_ProgressMonitor.setProgress(33);		
		editorPane3.m_PrintWidth = imagew;
		editorPane3.m_PrintHeight = imageh;

		if (m_DICOMMode){
			RxLogWriter.LOG.debug("ImgPrintEditor:onPrint:allocating print image:" + imagew + ":" + imageh);
			try{
				if (m_DICOM12Bit){
					image = new BufferedImage(imagew, imageh, BufferedImage.TYPE_USHORT_GRAY);
				} else {
					image = new BufferedImage(imagew, imageh, BufferedImage.TYPE_BYTE_GRAY);
				}
			} catch (Throwable ex) {
				JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(), ResImg.E_PRINT_EDITOR_PRINT_FAILED, JOptionPane.ERROR_MESSAGE);
				m_IsPrinting = false;
				return;
			}
			m_DICOMPrintBufferedImage = image;
			String clientAeTitle = CLocalSettings.getDefaultClientAeTitle(m_ClientWS.getDeviceID());

			// Get source DICOM info from the images on the page
			ImageInfo imageInfo = null;
			// The last object with an image on the current page supplies the DICOM info for the
			// printed film.
			for (LayoutObject o : m_Layout){
			if (o.m_Image != null)
				imageInfo = o.m_Image.getImageInfo();
			}

			if (imageInfo == null){
				JOptionPane.showMessageDialog(this, ResImg.MSG_PRINT_EDITOR_NO_IMAGE_TO_PRINT, ResImg.E_PRINT_EDITOR_PRINT_FAILED, JOptionPane.ERROR_MESSAGE);
				m_IsPrinting = false;
				return;
			}

			// The pixel size is set on a new ImageInfo, so the source image's own info keeps its
			// values.
			ImageInfo ii = new ImageInfo(imageInfo);
			// Pixel size in thousandths of a millimetre per print pixel. At 300 dpi, 297 mm gives
			// 3507 pixels, so 297 / 3507 * 1000 truncates to 84.
			int ps = (int) ((m_PageWidth / imagew) * 1000.0);

			ii.setPixelSize(ps);

			CImage cimage = new CImage(ii, null);
			CDecodedImage cdimage = new CDecodedImage(cimage);
			cdimage.setImage(image);
			m_DICOMPrintCDImage = cdimage;

			DicomPrintDlg dicomPrintDlg = new DicomPrintDlg(
					m_App.getMainFrame(), this, m_BaseProxy, m_ImagingProxy, m_CPatient, m_CUser, this, printerAE, clientAeTitle);
			
			// The progress monitor is closed before the modal DICOM dialog opens.
			m_ProgressMonitor.close();
			
			// Margins in pixels, passed as left, top, printable width and printable height.
			int marginLeft = (int) (m_LeftMargin * dpmm);
			int marginTop = (int) (m_TopMargin * dpmm);
			int mimagew = (int) ((m_PageWidth - m_LeftMargin - m_RightMargin) * dpmm);
			int mimageh = (int) ((m_PageHeight - m_TopMargin - m_BottomMargin) * dpmm);
			dicomPrintDlg.setMargins(new int[]{marginLeft, marginTop, mimagew, mimageh});
			dicomPrintDlg.setOrientation(m_Orientation);

			// Choose DICOM page size, if set to auto
			if (m_PageSize == 0){
				// Auto page size picks the film whose width and height differ least from the page,
				// summing the absolute differences. Index 0 is skipped because page size 0 means
				// auto. If no film matches, minm stays 0.
				double minwhd = -1;
				int minm = 0;

				// Orientation 0 keeps the page as stored; any other value swaps width and height
				// before comparing them with film sizes.
				double pagew = (m_Orientation == 0)? m_PageWidth : m_PageHeight;
				double pageh = (m_Orientation == 0)? m_PageHeight : m_PageWidth;

				for (int i = 1; i < DcmConstants.FILM_SIZES.length; i++){
					// Film sizes come in centimetres, so they are multiplied by 10 to compare in
					// millimetres.
					double filmw = DcmConstants.getFilmWidthCm(DcmConstants.FILM_SIZES[i]) * 10;
					double filmh = DcmConstants.getFilmHeightCm(DcmConstants.FILM_SIZES[i]) * 10;

					double wd = filmw - pagew;
					if (wd < 0)
						wd = -wd;

					double hd = filmh - pageh;
					if (hd < 0)
						hd = -hd;

					if (minwhd < 0 || ((wd + hd) < minwhd))
					{
						minm = i;
						minwhd = (wd + hd);
					}
				}

				RxLogWriter.LOG.debug("ImgPrintEditor:onPrint:matching page size:" + pagew + "*" + pageh + " to film size:" + DcmConstants.FILM_SIZES[minm]);
				dicomPrintDlg.setFilmBoxSize(minm);
			} else {
				dicomPrintDlg.setFilmBoxSize(m_PageSize);
			}

			dicomPrintDlg.setVisible(true);
			// A case history note is written only when the DICOM print is confirmed.
			if (dicomPrintDlg.getReturnValue() == JOptionPane.OK_OPTION){
				if (m_DentalRecordServices != null)
					m_DentalRecordServices.insertImagePrintedCaseHistoryNote(cdimage.getCImage(), m_CUser);
			}
			// These fields hold the full-page print buffers only while the DICOM dialog is open.
			m_DICOMPrintBufferedImage = null;
			m_DICOMPrintCDImage = null;

			image = null;
			
			editorPane.m_Printing = false;
			editorPane2.m_Printing = false;
			editorPane3.m_Printing = false;
			editorPane.repaint();		
			m_IsPrinting = false;
			return;
		}

		// Setting 505 (default 1) chooses stripe printing through PrinterJob. A value of 0 or less
		// prints each page as one prerendered image.
		if (RxSettings.getGN(505, 1) > 0){
			RxLogWriter.LOG.debug("ImgPrintEditor:onPrint:Printing in stripes...");
			PageFormat jpf = new PageFormat();
			Paper paper = new Paper();
			double ppmm = 2.83465; // points per mm
			if (m_Orientation == 1){
				jpf.setOrientation(PageFormat.LANDSCAPE);
				// 2.83465 is 72 / 25.4, the points per mm. In landscape the paper is given with
				// portrait dimensions, because PageFormat rotates it; 210 x 297 mm becomes about
				// 595 x 842 pt.
				paper.setSize(m_PageHeight * 2.83465, m_PageWidth * 2.83465);
				paper.setImageableArea(0, 0, m_PageHeight * 2.83465, m_PageWidth * 2.83465);
			} else {
				jpf.setOrientation(PageFormat.PORTRAIT);
				paper.setSize(m_PageWidth * 2.83465, m_PageHeight * 2.83465);
				paper.setImageableArea(0, 0, m_PageWidth * 2.83465, m_PageHeight * 2.83465);
			}
			jpf.setPaper(paper);

			PrinterJob printJob = PrinterJob.getPrinterJob();
			printJob.setJobName("Dental Suite Printout");
			PageFormat def = printJob.defaultPage();
			RxLogWriter.LOG.debug("DEFAULT:" + def.getWidth() + ":MY:" + jpf.getWidth() + ":DEF:" + def.getImageableWidth() + ":MY:" + jpf.getImageableWidth());

			// Renders each layout page into the printer graphics, one clip stripe at a time
			class TempPrintable implements Printable, Pageable {
				PageFormat m_PageFormat;

				public TempPrintable(PageFormat pageFormat){
					m_PageFormat = pageFormat;
				}

				@Override
				public Printable getPrintable(int pageIndex){
					return this;
				}

				@Override
				public int getNumberOfPages(){
					return m_Layouts.size();
				}

				@Override
				public PageFormat getPageFormat(int pageIndex){
					return m_PageFormat;
				}

				@Override
				public int print(Graphics g, PageFormat pageFormat, int page){
					// The print system keeps asking for pages until NO_SUCH_PAGE, and may call the
					// same page several times, once per clip stripe. A rendering exception is only
					// logged, and the page still counts as existing.
					if (page >= 0 && page < m_Layouts.size()){
						try{
							Rectangle r = g.getClipBounds();
							RxLogWriter.LOG.debug("CLIP:" + g.getClipBounds() + ":PAGEH:" + pageFormat.getImageableHeight() + ":PAGEX:" + pageFormat.getImageableX());
							AffineTransform old = ((Graphics2D) g).getTransform();
							int strip = r.x / r.width;
							int maxstrip = (int) (pageFormat.getWidth() / r.width);
							if (pageFormat.getOrientation() == PageFormat.PORTRAIT){
								strip = r.y / r.height;
								maxstrip = (int) (pageFormat.getHeight() / r.height);
							} else if (r.y != 0){
								if (r.x - r.width < 0){
									((Graphics2D) g).translate(-r.y, r.y);
								} else {
									((Graphics2D) g).translate(r.y, r.y);
								}
							}
							m_ProgressMonitor.setNote(ResImg.MSG_PRINT_EDITOR_RENDERING_PAGE + " " + (page + 1));
							// paintInner draws whatever m_Layout and m_PageNumber point to, so
							// both are switched to the requested page. m_PageNumber is restored
							// here, but m_Layout is only restored after the whole job.
							m_Layout = m_Layouts.get(page);
							int oldpn = m_PageNumber;
							m_PageNumber = page;
							editorPane3.m_PrintHeight = (int) pageFormat.getHeight();
							editorPane3.m_PrintWidth = (int) pageFormat.getWidth();
							editorPane3.m_Printing = true;
							editorPane3.m_SmallPrinting = false;
							editorPane3.paintInner(g);
							m_PageNumber = oldpn;
							((Graphics2D) g).setTransform(old);
						} catch (Exception e) {
							RxLogWriter.LOG.catching(e);
						}
						return Printable.PAGE_EXISTS;
					}
					return Printable.NO_SUCH_PAGE;
				}
			}

			TempPrintable tp = new TempPrintable(jpf);
			printJob.setPrintable(tp, jpf);
			printJob.setPageable(tp);
			if (printJob.printDialog()){
				try{
					printJob.print();
					m_ProgressMonitor.close();
				} catch (Exception PrintException) {
					PrintException.printStackTrace(System.out);
				}
			}

			// Puts the on-screen page back after the print loop switched m_Layout to other pages.
			m_Layout = m_Layouts.get(m_PageNumber);
			editorPane.m_Printing = false;
			editorPane2.m_Printing = false;
			editorPane3.m_Printing = false;
			editorPane.repaint();
		} else {
			RxLogWriter.LOG.debug("ImgPrintEditor:onPrint:Printing as one image...");
			PFDocument document = new PFDocument();
			for (int pageno = 0; pageno < m_Layouts.size(); pageno++){
				try{
					// Each page needs a full-resolution RGB buffer. A failed allocation, including
					// OutOfMemoryError, stops the whole print.
					image = new BufferedImage(imagew, imageh, BufferedImage.TYPE_3BYTE_BGR);
				} catch (Throwable ex) {
					JOptionPane.showMessageDialog(this, ex.getLocalizedMessage(), ResImg.E_PRINT_EDITOR_PRINT_FAILED, JOptionPane.ERROR_MESSAGE);
					m_IsPrinting = false;
					return;
				}
				Graphics g = image.createGraphics();
				m_Layout = m_Layouts.get(pageno);
				int oldpn = m_PageNumber;
				m_PageNumber = pageno;
				editorPane3.m_PrintWidth = imagew;
				editorPane3.m_PrintHeight = imageh;
				editorPane3.m_Printing = true;
				editorPane3.m_SmallPrinting = false;
				editorPane3.paintInner(g);
				g.dispose();
				m_PageNumber = oldpn;

				PFPage page = new PFPage();
				document.addPage(page);
				PFPageFormat pageFormat = page.getPageFormat();
				if (m_Orientation == 1){
					pageFormat.setPageOrientation(1);
				} else {
					pageFormat.setPageOrientation(0);
				}

				// Page size is kept in mm, convert via cm to inch units
				PFCmUnit pagewcm = new PFCmUnit(m_PageWidth / 10.0);
				PFInchUnit pagew = new PFInchUnit();
				pagew.setPoints(pagewcm.getPoints());
				PFCmUnit pagehcm = new PFCmUnit(m_PageHeight / 10.0);
				PFInchUnit pageh = new PFInchUnit();
				pageh.setPoints(pagehcm.getPoints());
				pageFormat.setPageSize(new PFSize(pagew, pageh));
				// The rendered image covers the whole page, so the page margins are zero. Editor
				// margins are already part of the image.
				pageFormat.setBottomMargin(new PFInchUnit(0.0));
				pageFormat.setTopMargin(new PFInchUnit(0.0));
				pageFormat.setLeftMargin(new PFInchUnit(0.0));
				pageFormat.setRightMargin(new PFInchUnit(0.0));
				page.setPageFormat(pageFormat);
				pageFormat = page.getPageFormat();
				PFSize ps = pageFormat.getPageSize();
				ps.getHeight();
				ps.getWidth();

				m_ProgressMonitor.setProgress(66);
				m_ProgressMonitor.setNote(ResImg.MSG_PRINT_EDITOR_SENDING_TO_PRINTER);

				PFImage pfimage = new PFImage();
				pfimage.setBufferedImage(image);
				pfimage.setSize(new PFSize(pagew, pageh));
				PFPoint imagePos = new PFPoint(new PFInchUnit(0.0), new PFInchUnit(0.0));
				pfimage.setPosition(imagePos);
				page.add(pfimage);
			}
			document.setDocumentName("Dental Suite Printout");
			document.showPageDialog(false);
			document.showPrintDialog(true);
			RxLogWriter.LOG.debug("ImgPrintEditor:onPrint:printing...");
			document.print();
			document = null;

			m_Layout = m_Layouts.get(m_PageNumber);
			editorPane.m_Printing = false;
			editorPane2.m_Printing = false;
			editorPane3.m_Printing = false;
			editorPane.repaint();
		}

		// Clears the print-resolution caches of the shown page so the screen redraws at screen
		// resolution.
		for (LayoutObject o : m_Layout){
			o.m_PaintedImage = null;
			o.m_ScreenImage = null;
		}
		image = null;
		m_IsPrinting = false;
	}

	private void onCrop(){
		if (m_ButtonCrop.isSelected() && m_Selected.m_Image != null) {
			if (m_Selected.m_ExistingCrop){
				// Entering crop mode on an existing crop moves the object back by the crop offset,
				// so the uncropped image keeps the cropped part in place. For example, a 100 px
				// crop with 0.1 mm pixels at scale 1 moves it 10 mm.
				m_Selected.m_X -= m_Selected.m_CropRec.x * m_Selected.m_PixelSize_mm * m_Selected.m_Scale;
				m_Selected.m_Y -= m_Selected.m_CropRec.y * m_Selected.m_PixelSize_mm * m_Selected.m_Scale;
				editorPane.setSelected();
			}
			m_Selected.m_CropMode = true;
			// The first crop rectangle is taken from the image's stored crop.
			if (m_Selected.m_CropRec == null){
				Rectangle precrop = m_Selected.m_Image.getCropRectangle();
				m_Selected.m_CropRec = new Rectangle2D.Double(precrop.x, precrop.y, precrop.width, precrop.height);
			}
			
			editorPane.repaint();
		} else if (m_ButtonCrop.isSelected() && m_Selected.m_Image == null){
			m_ButtonCrop.setSelected(false);
		} else {
			if (m_Selected.m_CropMode){
				// Leaving crop mode shifts the object forward by the crop offset, undoing the
				// shift made on entry. m_CropRec was set when crop mode was entered.
				m_Selected.m_X += m_Selected.m_CropRec.x * m_Selected.m_PixelSize_mm * m_Selected.m_Scale;
				m_Selected.m_Y += m_Selected.m_CropRec.y * m_Selected.m_PixelSize_mm * m_Selected.m_Scale;
				editorPane.setSelected();
			}
			m_Selected.m_CropMode = false;
			editorPane.repaint();
		}		
	}

	private void onShowPages(){
		m_PagesPanel.setVisible(m_ButtonShowPages.isSelected());
	}

	private void onShowAnno(){
		// Both overlay flags are read from the buttons. The cached images are cleared so the image
		// is redrawn with the new overlays.
		m_Selected.m_ShowAnnotations = m_ButtonShowAnnotations.isSelected();
		m_Selected.m_ShowMeasurements = m_ButtonShowMeasurements.isSelected();
		m_Selected.m_PaintedImage = null;
		m_Selected.m_ScreenImage = null;
		editorPane.repaint();
	}
}
