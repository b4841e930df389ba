package renvitec.ui;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageList;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.RxDialog;

import sytavio.radiology.RadiologyController;
import sytavio.ui.MenuViewItem;
import renvitec.module.XRayModule;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.Implant;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

/**
 * m_Pages and m_Layouts are parallel lists with one layout per page. m_Layout is the layout of the
 * page at the 0-based index m_PageNumber.
 */
public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener,IPrintImage
{
	
	private Device m_ClientWS;
	private IBaseProxy m_BaseProxy;
	private IRxApplication m_App;
	private MainImageFrame m_MainImageFrame;
	
	private XRayModule m_Module;
	
	private CPatient m_CPatient;
	private CUser m_CUser;
	private AbstractButton m_ButtonExport;
	
	
	/**
	 * Page size in millimetres. The default 297 x 210 is A4 landscape.
	 */
	protected double m_PageWidth = 297;
	protected double m_PageHeight = 210;
	protected boolean m_DICOMMode = false;
	private boolean m_DICOM12Bit = false;
	LinkedList<ImgPrintEditorPage > m_Pages = new LinkedList<ImgPrintEditorPage>();
	protected final LinkedList<CDecodedImage> m_Images = new LinkedList<CDecodedImage>();
	protected LinkedList<LayoutObject> m_Layout = new LinkedList<LayoutObject>();
	protected LinkedList<LinkedList<LayoutObject> > m_Layouts = new LinkedList<LinkedList<LayoutObject>>();
	private int m_PageNumber;
	private ImgPrintEditorDocument m_Document;
	
	LayoutObject m_Selected;
	
	
	
	JPanel m_PagesPanel;
	public ImageList m_PageThumbnails;
	
	JScrollPane m_PageScroll;
	
	protected EditorPane editorPane;
	
	
	
	ProgressMonitor m_ProgressMonitor;
	
	
	
	
	private boolean m_SmileDesign;
	
	

	/**
	 * Set while page thumbnails are rendered through onSavePrint and cleared again on every return
	 * path. It is volatile so that a read on another thread sees the latest value.
	 */
	volatile boolean cancelUpdateFlag = false;

	JMenuItem m_AddEmptyPage;
	JMenuItem m_AddCopyPage;


	public void checkThumbnailSizes() {
		// Deferred to the event thread so that the cell and viewport sizes are read after pending
		// layout has run.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				Dimension ts = m_PageThumbnails.getCellSize();
				Dimension es = m_PageScroll.getViewport().getExtentSize();
				int th = ts.height + 20;

				// Each thumbnail takes its cell height plus 20, and 80 is added for the panel. For
				// example, 5 pages of 100 px cells need 5 * 120 + 80 = 680, which shows the scroll
				// bar in a 600 px viewport.
				if ( (th * m_Pages.size()) + 80  >  es.height) {
					m_PageScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
				}
				else {
					m_PageScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
				}
				if (m_PageScroll.getVerticalScrollBar() != null) {
							m_PageScroll.getVerticalScrollBar().setBlockIncrement(ts.height);
				}
				RxLogWriter.LOG.debug("THUMBSIZES:"+ts+":esh:"+es.height+":thp:"+((th * m_Pages.size()) + 80 ));
				// Hiding and showing the panel makes Swing lay it out again with the new scroll
				// bar policy.
				m_PagesPanel.setVisible(false);
				m_PagesPanel.setVisible(true);
			}
		});
	}

	/**
	 * Re-renders only the current page and swaps its thumbnail in place. When rendering returns
	 * null, the thumbnails stay unchanged.
	 */
	private void updateCurrentThumbnail() {
		cancelUpdateFlag = true;
		CDecodedImage cdi = onSavePrint(null, true, m_PageNumber + 1);
		
		if (cdi == null) {
			cancelUpdateFlag = false;
			return;
		}
		m_PageThumbnails.clearSelection();
		cdi.setSelected(true);
		ArrayList cdis = m_PageThumbnails.getCDImages();
		// Removing and inserting at the same index keeps the thumbnail order in step with m_Pages.
		// m_PageNumber must be a valid index into the list.
		cdis.remove(m_PageNumber);
		cdis.add(m_PageNumber,cdi);
		m_PageThumbnails.setImages(cdis,false);
		m_PageThumbnails.repaint();
		cancelUpdateFlag = false;
	}
	/**
	 * onSavePrint renders whatever m_Layout holds, so m_Layout is pointed at each page's layout in
	 * turn and set back to the current layout afterwards. Page numbers passed to onSavePrint are
	 * 1-based.
	 */
	private void setThumbnails(ImgPrintEditorDocument doc) {
		cancelUpdateFlag = true;
		ArrayList<CDecodedImage> cdis = new ArrayList<CDecodedImage>();
		
		int pageno = 1;
		LinkedList<LayoutObject> curlayout = m_Layout;
		for (LinkedList<LayoutObject> layout : m_Layouts) {
			m_Layout = layout;
			CDecodedImage cdi = onSavePrint(null, true, pageno);
			if (cdi == null) {
				cancelUpdateFlag = false;
				return;
			}
			// pageno is 1-based and m_PageNumber is 0-based.
			if (pageno  - 1 == m_PageNumber) {
				cdi.setSelected(true);
			}
			cdis.add(cdi);
			pageno++;
		}
		
		
		m_PageThumbnails.setImages(cdis,true);
		m_PageThumbnails.repaint();
		m_Layout = curlayout;
		checkThumbnailSizes();
		cancelUpdateFlag = false;
	}

	/**
	 * Returns null for files longer than Integer.MAX_VALUE bytes, because a Java array cannot hold
	 * them.
	 */
	public static byte[] getBytesFromFile(File file) throws IOException {
	    InputStream is = new FileInputStream(file);

	    // Get the size of the file
	    long length = file.length();

	    if (length > Integer.MAX_VALUE) {
	        // File is too large
	        return null;
	    }

	    // Create the byte array to hold the data
	    byte[] bytes = new byte[(int)length];

	    // Read in the bytes
	    int offset = 0;
	    int numRead = 0;
	    // read may return fewer bytes than requested, so the loop continues until the array is
	    // full or read returns -1 at end of stream.
	    while (offset < bytes.length
	           && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
	        offset += numRead;
	    }

	    // Ensure all the bytes have been read in
	    if (offset < bytes.length) {
	        throw new IOException("Could not completely read file "+file.getName());
	    }

	    // Close the input stream and return bytes
	    is.close();
	    return bytes;
	}
	private void onExport()
	{
		if ( (m_CUser == null) || (m_CPatient == null) )
		{
			RxLogWriter.LOG.debug("ImgPrintEditor:onExport:user:"+m_CUser+":Patient:"+m_CPatient);
			return;
		}
		// Returns the user who authorised the export, or null if permission was refused. That user
		// is recorded in the case history note after writing.
		CUser au = m_App.getPermissionService().checkAnyPermissionWithAuthDlg2(73);
		if (au == null ) {
			return;
		}
		RxLogWriter.LOG.debug("ImgPrintEditor:onExport:user:"+m_CUser+":Patient:"+m_CPatient);
		ExportDlg exportDlg = new ExportDlg(m_Module.getApp().getMainFrame(), m_ButtonExport, m_CPatient);
		exportDlg.setVisible(true);
		// Any value other than 0 means the dialog was not confirmed.
		if (exportDlg.getReturnValue() != 0)
		{
			return;
		}
		
		String folder = exportDlg.getFolder();
		String fileName = exportDlg.getFileName();
		String path = folder + File.separator + fileName + "." + exportDlg.getFormat();
		
		File file = new File(path);
		if (file.exists())
		{
			int opt = JOptionPane.showConfirmDialog(m_ButtonExport, RxText.Q_FILE_EXISTS_OVERWRITE + "\n\n" + path, ResImg.L_EXPORT, JOptionPane.YES_NO_OPTION);
			if (opt != JOptionPane.YES_OPTION)
			{
				return;
			}
		}
		// Zero delays make the progress popup appear at once.
		m_ProgressMonitor.setMillisToDecideToPopup(0);
		m_ProgressMonitor.setMillisToPopup(0);
		m_ProgressMonitor.setProgress(1);
		
		try {
			exportDlg.updateSettings(m_BaseProxy, m_ClientWS.getDeviceID());
		} catch (Exception ex1) {
			RxLogWriter.LOG.error(ex1);
		}
		int imagew = 0;
		int imageh = 0;
		
		// 300 dpi is 300 / 25.4 = 11.81 pixels per mm. The default 297 x 210 mm page therefore
		// exports as 3504 x 2478 pixels. Export type 3 uses 4.72 (about 120 dpi) and gives 1401 x
		// 991.
		double dpmm = 11.8; // export resolution of about 300 dpi
		if (exportDlg.getExportType() == 3) {
			dpmm = 4.72;
		}
		
		imagew = (int) (m_PageWidth * dpmm);
		imageh = (int) (m_PageHeight * dpmm);
		
		
		
		RxLogWriter.LOG.debug("ImgPrintEditor:onExport:allocating export image:"+imagew+":"+imageh);
		editorPane.m_Printing = true;
		
		
		BufferedImage image = null;

		// drop cached renderings so the layout is painted at export resolution
		for (LayoutObject o : m_Layout) {
			o.m_PaintedImage = null;
			o.m_ScreenImage = null;

		}
		try
		{
			// A 16-bit grey image is used only for 12-bit DICOM output. Every other export is
			// painted into RGB.
			if (m_DICOMMode && m_DICOM12Bit) {
				image = new BufferedImage(imagew, imageh, BufferedImage.TYPE_USHORT_GRAY);
			}
			else {
				image = new BufferedImage(imagew, imageh, BufferedImage.TYPE_INT_RGB);
			}
			
		}
		catch (Throwable ex)
		{
			JOptionPane.showMessageDialog(ImgPrintEditor.this, ex.getLocalizedMessage(), ResImg.E_PRINT_EDITOR_PRINT_FAILED, JOptionPane.ERROR_MESSAGE);
			return;
		}
		m_ProgressMonitor.setProgress(33);
		
		// paintInner draws to m_PrintWidth x m_PrintHeight while m_Printing is set, rather than at
		// screen size.
		editorPane.m_PrintWidth = imagew;
		editorPane.m_PrintHeight = imageh;
		Graphics g = image.createGraphics();
		editorPane.paintInner(g);
		
		editorPane.m_Printing = false;
		m_ProgressMonitor.setProgress(66);
		m_ProgressMonitor.setNote(ResImg.MSG_PRINT_EDITOR_WRITING_TO_FILE);
		
		try
		{
			RxLogWriter.LOG.debug("ImgPrintEditor:onExport:writing:" + path + ":" + exportDlg.getFormat());
			File fileOut = new File(path);
			fileOut.mkdirs();
			ImageIO.write(image, exportDlg.getFormat(), fileOut);
			
		}
		catch (Exception e)
		{
			RxLogWriter.LOG.catching(e);
			String msg = ResImg.E_WRITE_IMAGE_FAILED + "\n" + path + "\n" + e;
			RxLogWriter.LOG.info(msg, true);
			JOptionPane.showMessageDialog(m_ButtonExport, msg, ResImg.L_EXPORT, JOptionPane.ERROR_MESSAGE);
		}
		// The note refers to the first image of the editor and is written only when dental record
		// services are loaded.
		if (m_Module.m_DentalRecordServices != null && !m_Images.isEmpty()) {
			m_Module.m_DentalRecordServices.insertImageExportedCaseHistoryNote(m_Images.getFirst().getCImage(),au);
		}
		
	}
	private void onAddNewPage(Component source) {
		AbstractAction addpage = new AbstractAction()
		{
			public void actionPerformed(ActionEvent ae)
			{
				
				// Refreshes the thumbnail of the page being left, so it shows its latest edits
				// before the new page becomes current.
				updateCurrentThumbnail();
				cancelUpdateFlag = true;
				ImgPrintEditorPage p = getCurrentPageObject();
				// The size taken before the add is the 0-based index the new page will have.
				p.setPageNumber(m_Pages.size());
				
				m_Pages.add(p);
				m_Document.m_Pages = m_Pages;
				setCurrentPageFromStored(p,null);
				// Both menu items share this action, and the event source tells an empty page from
				// a copy.
				if (ae.getSource().equals(m_AddEmptyPage)) {
					// an empty page keeps only header and footer objects
					LinkedList<LayoutObject> remove = new LinkedList<LayoutObject>();
					for (LayoutObject o : m_Layout) {
						// An object with a positive header or footer position is kept on an empty
						// page.
						if (o.m_HeaderPos > 0 || o.m_FooterPos > 0) {
							continue;
						}
						remove.add(o);
					}
					m_Layout.removeAll(remove);
				}
				m_Layouts.add(m_Layout);
				m_PageNumber = m_Pages.size() - 1;
				m_PageThumbnails.clearSelection();
				int c = 0;
				CDecodedImage cdi = null;
				// retry rendering the thumbnail while it is not yet available
				do {
					cdi = onSavePrint(null, true ,m_PageNumber + 1 );
					if (cdi == null) {
						try {
							Thread.sleep(100);
						} catch (Exception e) {
						}
					}
					c++;
				} while (cdi == null && c < 100);
				
				if (cdi == null) {
					RxLogWriter.LOG.debug("ImgPrintEditor:onAddNewPage:unable to generate thumbnail for new page");
					cancelUpdateFlag = false;
					return;
				}
				cdi.setSelected(true);
				ArrayList cdis = m_PageThumbnails.getCDImages();
				
				cdis.add(cdi);
				m_PageThumbnails.setImages(cdis);
				repaint();
				
				RomexisToolBar.setSubToolBarTitle( RomexisToolBar.TOOLBAR_MAIN_PRINTEDITOR_HORIZONTAL,  RomexisToolBar.TOOLBAR_SUB_PRINTEDITOR_HORIZONTAL_S6, ResImg.L_PRINT_EDITOR_PAGE+" "+(m_PageNumber + 1)+"/"+m_Pages.size());
				checkThumbnailSizes();
				scrollCurrentPageToView();
				cancelUpdateFlag = false;
				
					
			}
		};
		JPopupMenu sel = new JPopupMenu();
		m_AddEmptyPage = new JMenuItem(addpage);
		m_AddEmptyPage.setText(ResImg.L_PRINT_EDITOR_ADD_EMPTY_PAGE);
		m_AddCopyPage = new JMenuItem(addpage);
		m_AddCopyPage.setText(ResImg.L_PRINT_EDITOR_ADD_COPY_PAGE);
		sel.add(m_AddEmptyPage);
		sel.add(m_AddCopyPage);
		// If the button is not on screen, the popup is anchored to the panel stored under the
		// "Romexis.TextButtonPanel" client property.
		if (source.isShowing()) {
			
			sel.show(source, 16, 16);
		}
		else {
			JPanel p = (JPanel) ((JComponent) source).getClientProperty("Romexis.TextButtonPanel");
			RxLogWriter.LOG.debug("LOCATION ON SCREEN:" + p.getLocationOnScreen());
			sel.show(p, 16, 16);
		}
		
	}
	
	private void onAddToothgraphics(Component source) {
		
		try {
			    RadiologyController  radCtrl = RadiologyController.getInstance();
			    
				if (radCtrl != null) {
					CDecodedImage mouth = radCtrl.getMouthAsImage();
					
					if (mouth != null)
		            {
		            	
		                LayoutObject lo = new LayoutObject(mouth, this);
		                
		                lo.m_ShowAnnotations = m_MainImageFrame.isShowAnnotations();
		                
		                lo.m_ShowMeasurements = m_MainImageFrame.isShowMesurements();
		                
		                // The crop covers the whole tooth graphics image, drawn at scale 2.
		                lo.m_CropRec = new Rectangle2D.Double(0.,0.,mouth.getWidth(),mouth.getHeight());
		                lo.m_Scale = 2.;
		                
		                // Position is checked against the existing objects before the new one
		                // joins the layout.
		                lo.checkPosition(m_Layout);
		                m_Layout.add(lo);
		                

		            }
				}
			
		} catch (Exception e) {
			RxLogWriter.LOG.error("ImgPrintEditor: onAddToothgraphics: ", e);
			RxLogWriter.LOG.catching(e);
		}
	}
		
	 private void onAddTextBox(Component source)
	  {

		    AbstractAction addfreetext = new AbstractAction(ResImg.TIP_PRINT_EDITOR_ADD_TEXT_BOX)
		    {
		    	public void actionPerformed(ActionEvent ae)
		    	{
		    		
		    		addCustomTextLayoutObject( ResImg.MSG_PRINT_EDITOR_DOUBLE_CLICK_TO_EDIT );
		    	
		    	}
		      };
		      AbstractAction addimplantlist = new AbstractAction(ResImg.TIP_PRINT_EDITOR_ADD_IMPLANT_LIST)
			    {
			    	public void actionPerformed(ActionEvent ae)
			    	{
			    		m_Selected.m_Image.getCImage();
			    		LinkedList<Implant> implants = new LinkedList<Implant>();
			    		// Services are loaded on first use. If they still cannot be loaded, the
			    		// list stays empty and the "no implants" text is used.
			    		if (m_Module.m_3DImagingServices == null) {
							m_Module.loadServices();
						}
			    		if (m_Module.m_3DImagingServices != null) {
			    			implants = m_Module.m_3DImagingServices.getCurrentImplants();
						}
			    		
			    		
						String text = ResImg.MSG_PRINT_EDITOR_NO_IMPLANTS_IN_IMAGE;
						DecimalFormat df = new DecimalFormat("0.0");
						if (implants != null && !implants.isEmpty()) {
							// tab separated table: header row, then one row per active implant
							text= ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_NAME+"\t"+ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_COLOR+"\t"+ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_LENGTH_MM+"\t"+ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_DIAMETER_MM+"\t"+ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_MODEL+"\t"+ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_PRODUCT+"\t"+ResImg.MSG_PRINT_EDITOR_IMPLANT_LIST_MANUFACTURER+"\n";
							for (Implant implant : implants) {
								
								// Only implants with status 1 are listed.
								if (implant.getStatus() != 1) {
									continue;
								}
								// Implant types 1 and 2 report catalogue length and diameter.
								// Other types report implant length and display diameter.
								boolean isImplant = implant.getImplantType() == 1 || implant.getImplantType() == 2;
								
								// The colour cell is a full-block character followed by the hex
								// colour, for example "ff0000". The "0.0" format turns 10 into
								// "10.0". A missing model, product line or manufacturer prints as
								// "-".
								text = text + implant.getName()+"\t"+"\u2588"+Integer.toHexString(implant.getColor())+" "+"\t"+df.format(isImplant ?implant.getCatalogLength(): implant.getImplantLength())+"\t"+df.format(isImplant ?implant.getCatalogDiam():implant.getDisplayDiam())+"\t"+(implant.getModel() == null ? "-" : implant.getModel())
										+"\t"+(implant.getProductLine() == null ? "-" : implant.getProductLine())+"\t"+(implant.getManufacturer() == null ? "-" : implant.getManufacturer())+"\n";

							}

						}
			    		addCustomTextLayoutObject(text);
			    	
			    	}
			      };
			      AbstractAction adddiagnosis = new AbstractAction(ResImg.TIP_PRINT_EDITOR_ADD_DIAGNOSIS)
				    {
				    	public void actionPerformed(ActionEvent ae)
				    	{
				    		String diag = m_Selected.m_Image.getCImage().getDiagnose();
				    		if (diag == null || diag.trim().length() < 1) {
								diag = ResImg.MSG_PRINT_EDITOR_NO_DIAGNOSIS_IN_IMAGE;
							}
				    		addCustomTextLayoutObject(diag);

				    	}
				      };
				      AbstractAction addfindings = new AbstractAction("Add Radiological Findings to Layout")
					    {
					    	public void actionPerformed(ActionEvent ae)
					    	{
					    		String diag = getRadiologicalFindings( m_Selected.m_Image.getCImage());
					    		
					    		if (diag == null || diag.trim().length() < 1) {
									diag = "No Radiological Findings";
								}
					    		addCustomTextLayoutObject(diag);

					    	}
					      };
			

		      
		      JPopupMenu sel = new JPopupMenu();
		      JMenuItem it1 = new JMenuItem(addfreetext);
		      sel.add(it1);
		      
		      
				// Smile design offers only free text. The implant, diagnosis and findings entries
				// need a selected object with an image and are disabled otherwise.
				if (!m_SmileDesign  ) {	
				  JMenuItem it2 = new JMenuItem(addimplantlist);
		      JMenuItem it3 = new JMenuItem(adddiagnosis);
		      JMenuItem it4 = new JMenuItem(addfindings);
					if (m_Selected == null || m_Selected.m_Image == null) {
						it2.setEnabled(false);
						it3.setEnabled(false);
						it4.setEnabled(false);
					}
					else {
						it2.setEnabled(true);
						it3.setEnabled(true);
						it4.setEnabled(true);
					}
		      
		      
		    	
		      sel.add(it2);
			   	 sel.add(it3);
			   	 
			   	 // Findings are offered only when feature 125 is licensed.
			   	 if (m_App.isFeatureLicensed(125)) {
				   	 sel.add(it4);
				}
				}
		      
		      if (source.isShowing()) {
		    	  sel.show(source, 16, 16);
			}
		      else {
		    	  JPanel p = (JPanel) ((JComponent) source).getClientProperty("Romexis.TextButtonPanel");
		    	  RxLogWriter.LOG.debug("LOCATION ON SCREEN:"+p.getLocationOnScreen());
		    	  sel.show(p, 16, 16);
				
			}
			
		  }
	 
	/**
	 * Returns null when there is no radiology controller or the image has no findings. Findings
	 * are refreshed into the image first and then prefixed with its upper-case reference line.
	 */
	private String getRadiologicalFindings(CImage cimage) {
		String diag = null;
		RadiologyController ctrl = RadiologyController.getInstance();
		if (ctrl != null) {
			ctrl.updateFindingsToCImage(cimage, true);
			diag = cimage.getRadiologicalFindings();
			String title = MenuViewItem.formImageRefString(cimage).toUpperCase();
			if (diag != null) {
				diag = title + "\n" + diag;
			}	
		}
		return diag;
	}
}
