package renvitec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageList;
import belsatec.ui.RomexisToolBar;
import belsatec.uikit.RxDialog;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import sellemex.types.CDecodedImage;

public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener, IPrintImage {

	private IBaseProxy m_BaseProxy;  // Proxy for store/recall of system wide layout templates to/from the server database

	// Page size, orientation and margins of the current page
	protected double m_PageWidth = 297.0;
	protected double m_PageHeight = 210.0;
	private int m_PageSize = 2;
	private int m_Orientation = 1;
	protected double m_TopMargin = 10.0;
	protected double m_BottomMargin = 10.0;
	protected double m_LeftMargin = 10.0;
	protected double m_RightMargin = 10.0;
	protected double m_HeaderHeight = 25.4;
	protected double m_FooterHeight = 25.4;
	protected boolean m_ShowHeader = true;
	protected boolean m_ShowFooter = true;
	protected boolean m_DICOMMode;

	LinkedList<ImgPrintEditorDocument> m_Documents = new LinkedList<ImgPrintEditorDocument>();  // System-wide layout templates stored/loaded by the editor
	LinkedList<ImgPrintEditorPage> m_Pages = new LinkedList<ImgPrintEditorPage>();   // Pages of the currently loaded layout template
	protected LinkedList<LayoutObject> m_Layout = new LinkedList<LayoutObject>();  // Current layout 
	protected LinkedList<LinkedList<LayoutObject>> m_Layouts = new LinkedList<LinkedList<LayoutObject>>();   // The layouts of all pages 
	                                                                                                         // Each list corresponds to the same index in m_Pages
	private int m_PageNumber;  // Current page number (as an int)
	private Color m_PageBackground;   // Background color of current page
	private ImgPrintEditorDocument m_Document;  // Currently loaded layout document
	public ImageList m_PageThumbnails;   // Thumbnail images of the pages

	// Layout objects placed in the header and footer positions
	public LayoutObject header1;
	public LayoutObject header2;
	public LayoutObject header3;
	public LayoutObject footer1;
	public LayoutObject footer2;
	public LayoutObject footer3;

	boolean m_ImagesArranged = false;
	volatile boolean cancelUpdateFlag = false;
	
	private void onShowTemplates(final boolean delete, Component source) {
		JPopupMenu pop = new JPopupMenu();   // Create popup menu
		
		if (delete) {
			JMenuItem i = new JMenuItem(ResImg.L_PRINT_EDITOR_TEMPLATE_DELETE);   // If in "delete  mode"
			i.setEnabled(false);
			pop.add(i);       // Add delete text into the menu, disabled
		} else {
			JMenuItem i = new JMenuItem(ResImg.L_PRINT_EDITOR_TEMPLATE_SELECT);   // If in "select mode"
			i.setEnabled(false);    // Add select text into the menu, disabled 
			pop.add(i);
		}
		
		pop.addSeparator();
		
		for (final ImgPrintEditorDocument doc : m_Documents) {
			if ((m_DICOMMode && !doc.m_Pages.getFirst().m_DICOMMode) || (!m_DICOMMode && doc.m_Pages.getFirst().m_DICOMMode))
				continue;
			
			AbstractAction getSelected = new AbstractAction(doc.getName()) {  // "Action" to execute on the menu item
				public void actionPerformed(ActionEvent ae) {  // The action to execute
					JMenuItem it = (JMenuItem)ae.getSource();  // The chosen menu item
					
					for (ImgPrintEditorDocument doc : m_Documents) {   // Iterate over all documents
						if (!it.getText().equals(doc.getName()))   // If the document is not identified by the menu item
							continue;  // Continue in for loop
						if (!delete) {  // If we are not deleting
							setCurrentDocumentFromStored(doc);  // Get the document and store it as current
							repaint();       // Update the GUI
						} else {     // If in delete mode
							int i = JOptionPane.showConfirmDialog(pop, null, ResImg.MSG_PRINT_EDITOR_TEMPLATE_DELETE + " " + doc.getName() + " ?", JOptionPane.YES_NO_OPTION);  // Ask user for confirmation for delete
							if (i != JOptionPane.YES_OPTION)  // If not confirmed
								return;  // Return
							
							m_Documents.remove(doc);  // Else delete
							onSaveLayout(null, false);  // Store the remaining templates
						}
						break;  // Exit the iteration
					}
				}
			};
				
			JMenuItem i = new JMenuItem(getSelected);  // Create menu item with the action
			pop.add(i);  // Add menu item
		}
		
		RxLogWriter.LOG.debug("LOCATION:" + source.getLocation());
		if (source.isShowing()) {  // Show the popup menu
			RxLogWriter.LOG.debug("LOCATION ON SCREEN:" + source.getLocationOnScreen());
			pop.show(source, 16, 16);
		} else {
			JPanel p = (JPanel)((JComponent)source).getClientProperty("Romexis.TextButtonPanel");
			RxLogWriter.LOG.debug("LOCATION ON SCREEN:" + p.getLocationOnScreen());
			pop.show(p, 16, 16);
		}
	}
	
	// Used to set the appropriate document to use as the current one in the editor
	private void setCurrentDocumentFromStored(ImgPrintEditorDocument doc) {
		LinkedList<CDecodedImage> images = new LinkedList<CDecodedImage>();
		Hashtable<Integer, LayoutObject> lobs = new Hashtable<Integer, LayoutObject>();  // Images and their respective layout object
		
		for (LinkedList<LayoutObject> layout : m_Layouts) {  // Construct a hashtable with the layoutobject and an image
			for (LayoutObject o : layout) {
				if (o.m_Image != null) {
					images.add(o.m_Image);
					lobs.put(new Integer(o.m_Image.getImageID()), o);
				}
			}
		}
		
		RxLogWriter.LOG.debug("ImgPrintEditor:setCurrentDocumentFromStored:" + doc.getName() + ":images:" + images.size() + ":lobs:" + lobs.size());
		
		m_Document = doc;
		m_Pages = doc.m_Pages;
		m_PageNumber = 0; // First page
		
		m_Layouts = new LinkedList<LinkedList<LayoutObject>>();
		for (ImgPrintEditorPage page : doc.m_Pages) {  // For all pages in the document
			setCurrentPageFromStored(page, images);       // Put the page as the current page
			m_Layouts.add(m_Layout);  // Add the layout to the list of layouts for the document
		}
		
		m_PageNumber = 0; // Set back the page number to zero
		m_Layout = m_Layouts.get(m_PageNumber);    // Get the layout for the page
		
		
		//Place unassigned images
		
		RxLogWriter.LOG.debug("ImgPrintEditor:images unassigned:" + images.size());
		
		if (!images.isEmpty()) {  // If there are images that were not attached in the custom layout for the document
			LinkedList<CDecodedImage> imagesWithoutSlots = new LinkedList<CDecodedImage>();
			
			for (CDecodedImage image : images) {  // Put unassigned images back on the current page
				LayoutObject o = lobs.get(new Integer(image.getImageID()));
				
				if (o == null || o.m_Image == null) {
					RxLogWriter.LOG.debug("ImgPrintEditor:iImgPrintEditor:setCurrentDocumentFromStored:no image in slot:" + image.getImageID() + ":" + o);
				} else if (o.m_Image != image) {
					RxLogWriter.LOG.debug("ImgPrintEditor:iImgPrintEditor:setCurrentDocumentFromStored:slot image is different:" + image.getImageID() + ":" + o.m_Image + ":" + image);
				} else {
					
					m_Layout.add(o);  // Add to the layout
					
					if (m_ImagesArranged) {
						RxLogWriter.LOG.debug("using 2d module layout for image:" + image.getImageID());  // Images already arranged, keep their position
					} else {
						RxLogWriter.LOG.debug("no slot for image:" + image.getImageID());  // Image has no slot in the stored layout
						
						scaleToFit(o);   // Without a slot set up, scale it to fit
						o.m_SnapToObjects = true;   // Snap to objects
						o.checkPosition(m_Layout);  // Adjust the position based on other objects
						imagesWithoutSlots.add(image);   // Add to unassigned list
					}
				}
			}
			
			if (imagesWithoutSlots.size() > 0) {  // If there are images that have not been placed
				layoutImagesWithoutSlots(lobs, imagesWithoutSlots); // Lay them out
			}
			
			m_ImagesArranged = false;  // Reset the images arranged flag
		}

		setThumbnails(doc);  // Set the thumbnails for the current document
		RomexisToolBar.setSubToolBarTitle(RomexisToolBar.TOOLBAR_MAIN_PRINTEDITOR_HORIZONTAL, RomexisToolBar.TOOLBAR_SUB_PRINTEDITOR_HORIZONTAL_S6, ResImg.L_PRINT_EDITOR_PAGE + " " + (m_PageNumber + 1) + "/" + m_Pages.size());
	}
	
	// Scales the images that have no slot in the stored layout and places them side by side on the page
	private void layoutImagesWithoutSlots(Hashtable<Integer, LayoutObject> lobs, LinkedList<CDecodedImage> imagesWithoutSlots) {
		
		int p1 = (int)((double)(m_PageWidth - m_LeftMargin - m_RightMargin) / (double)imagesWithoutSlots.size() + 0.5);
		int p2 = (int)(m_PageHeight - m_TopMargin - m_BottomMargin - m_FooterHeight - m_HeaderHeight + 0.5);
		int px = (int)(m_LeftMargin + ((m_PageWidth - m_LeftMargin - m_RightMargin) - p1 * imagesWithoutSlots.size()) / 2);
		int imgWTotal = 0;
		
		for (CDecodedImage image : imagesWithoutSlots){  // Layout images on the current page
			LayoutObject o = lobs.get(new Integer(image.getImageID()));
			if (o != null && o.m_Image != null) {
				double w = o.m_Image.getWidth();  // Width and height
				double h = o.m_Image.getHeight();
				
				if (o.m_CropRec != null) {     // If cropping, change these values
					w = o.m_CropRec.getWidth();
					h = o.m_CropRec.getHeight();
				}
				
				if(o.m_Image.imageCropEnabled()) {
					Rectangle rect = o.m_Image.getImageCrop();
					if(rect!= null) {
						w = rect.width;
						h = rect.height;
					}
				}
				
				double scalex = (double)p1 / (w * o.m_PixelSize_mm);  // Scale applicable factor for x
				double scaley = (double)p2 / (h * o.m_PixelSize_mm);  // Scale applicable factor for y
				o.m_Scale = Math.min(scalex, scaley);  // Scale to fit (choose the smallest factor)
				
				o.m_Width = (o.m_PixelSize_mm * w * o.m_Scale);  // Width of the image laid out
				o.m_Height = o.m_PixelSize_mm * h * o.m_Scale;   // Height of the image laid out
				o.m_Y = (m_PageHeight - o.m_Height) / 2;   // Y Position
				
				if (imagesWithoutSlots.size() == 1) {
					o.m_X = (m_PageWidth - (o.m_Width * imagesWithoutSlots.size())) / 2;   // X position on the page if a single image
				} else {                        // If we are not laying out a single image
					o.m_X = px;   // X Position for multiple images
				}
				
				px = (int)(o.m_X + o.m_Width);      // Increment image X position
				imgWTotal += o.m_Width;             // Increment total image width
			}
		}

		if (imagesWithoutSlots.size() > 1) {  // If we have more than one image 
			int p3 = (int)((double)(m_PageWidth - m_LeftMargin - m_RightMargin - imgWTotal) / (double)imagesWithoutSlots.size() + 0.5);  // Compute the spacing added to each image
			
			for (CDecodedImage image : imagesWithoutSlots){  // For all images
				LayoutObject o = lobs.get(new Integer(image.getImageID()));   // Get the layout object from the hash table
				if (o != null && o.m_Image != null) {  // If we have an image
					o.m_X += p3; // Increment the image X position
				}
			}
		}
	}
	
	// Applies the settings of a stored page and rebuilds its layout, assigning matching images from the given list
	private void setCurrentPageFromStored(ImgPrintEditorPage p, LinkedList<CDecodedImage> images) {
		m_BottomMargin = p.getBottomMargin();
		m_FooterHeight = p.getFooterHeight();
		m_HeaderHeight = p.getHeaderHeight();
		m_LeftMargin = p.getLeftMargin();
		m_Orientation = p.getOrientation();
		m_PageHeight = p.getPageHeight();
		m_PageSize = p.getPageSize();
		m_PageWidth = p.getPageWidth();
		m_RightMargin = p.getRightMargin();
		m_ShowFooter = p.getShowFooter();
		m_ShowHeader = p.getShowHeader();
		m_TopMargin = p.getTopMargin();
		m_PageBackground = p.getBackground();
		
		m_Layout = new LinkedList<LayoutObject>();
		
		for (ImgPrintEditorLayout l : p.getLayout()) {  // Get layout from Layout objects
			LayoutObject o = new LayoutObject(null, this);
			o.setFromSaveObject(l);
			o.m_Scale = 1;
			
			CDecodedImage remove = null;
			
			if (images != null) {  // If there are images 
				CDecodedImage image, mimage = null;
				
				Iterator<CDecodedImage> iterator;
				
				boolean subtypematch = false;
				for (iterator = images.iterator(); iterator.hasNext(); ) {
					image = iterator.next();
					if (o.m_ImageType == image.getImageType()) {
						if (o.m_ImageSubType > 0 && o.m_ImageSubType == image.getCImage().getIntAttrib(190)) {  // Subtype attribute of the image
							subtypematch = true;
							mimage = image;
							break;
						}
					}
				}
				
				if (!subtypematch)
					for (iterator = images.iterator(); iterator.hasNext(); ) {
						image = iterator.next();
						if (o.m_ImageType == image.getImageType()) {  // If the image belongs to the layout object
							mimage = image;   // Mark as match
							break;            // break the processing
						}	
					}
				
				if (mimage != null) { // If we found a match
					remove = mimage;  // Mark as match and 
					
					o.m_Image = mimage;
					o.m_PixelSize_mm = mimage.getCImage().getCalibScale();
					o.m_CropRec = new Rectangle2D.Double(0,0,mimage.getWidth(), mimage.getHeight());
					
					if(mimage.imageCropEnabled()) {
						Rectangle rect = mimage.getImageCrop();
						if(rect!= null) {
							o.m_CropRec = new Rectangle2D.Double(0,0,rect.getWidth(), rect.getHeight());
						}
					}
					
					// Scale the image to fit its box, using the smaller of the two factors
					 if (o.m_ScaleWithBox) {            
						double imagew_in_mm = mimage.getWidth() * o.m_PixelSize_mm;
						double imageh_in_mm = mimage.getHeight() * o.m_PixelSize_mm;
						
						double scale1 = o.m_Width / imagew_in_mm;
						double scale2 = o.m_Height / imageh_in_mm;
						o.m_Scale = Math.min(scale1,scale2);
					} else {
						o.m_Scale = 1.0;
					}
				}
			}

			
			if (remove != null) {
				images.remove(remove);
			} else {
				o.m_CropRec = null;
			}
			m_Layout.add(o);
			
            if (o.m_HeaderPos == 1) header1 = o;
            if (o.m_HeaderPos == 2) header2 = o;  
            if (o.m_HeaderPos == 3) header3 = o;  
                     
            if (o.m_FooterPos == 1) footer1 = o;  
            if (o.m_FooterPos == 2) footer2 = o;  
            if (o.m_FooterPos == 3) footer3 = o;        
                    
		}
	}
	
	private ImgPrintEditorPage getCurrentPageObject() {   // Get layout for the selected page
		LinkedList<ImgPrintEditorLayout> layoutObjects = new LinkedList<ImgPrintEditorLayout>();   // Save objects of the layout
		
		for (LayoutObject o : m_Layout) {   // For every layout object
			layoutObjects.add(o.getSaveObject());    // Add its save object to the list stored in the page
		}
		
		ImgPrintEditorPage p = new ImgPrintEditorPage();  // Create page
		
		p.setBottomMargin(m_BottomMargin);   // Settings for the page
		p.setDICOMMode(m_DICOMMode);
		p.setFooterHeight(m_FooterHeight);
		p.setHeaderHeight(m_HeaderHeight);
		p.setLayout(layoutObjects);
		p.setLeftMargin(m_LeftMargin);
		p.setOrientation(m_Orientation);
		p.setPageHeight(m_PageHeight);
		p.setPageSize(m_PageSize);
		p.setPageWidth(m_PageWidth);
		p.setRightMargin(m_RightMargin);
		p.setShowFooter(m_ShowFooter);
		p.setShowHeader(m_ShowHeader);
		p.setTopMargin(m_TopMargin);
		p.setPageNumber(m_PageNumber);
		p.setBackground(m_PageBackground);
		return p;
	}
	
	private ImgPrintEditorDocument getCurrentDocumentObject() {
		
		LinkedList<ImgPrintEditorPage> newPages = new LinkedList<ImgPrintEditorPage>();    // Pages of the document
		int pages = 1;	// At least one page
		if (m_Pages != null && !m_Pages.isEmpty())   // If we have pages 
			pages = m_Pages.size();                  // Set the number of pages		
		
		int oldpn = m_PageNumber;					// Save current set page number
		m_PageNumber = 0;                           // For each page, starting with the first one
		while(m_PageNumber < pages) {
			m_Layout = m_Layouts.get(m_PageNumber);
			ImgPrintEditorPage p = getCurrentPageObject();   // Get the page object
			newPages.add(p);        // Add it to the list
			m_PageNumber++;
		}
		m_Pages = newPages;     // Replace the pages
		if(m_Document == null) {
			m_Document = new ImgPrintEditorDocument();   // Create a new document
		}
		m_Document.setPages(m_Pages);           // Set its pages
		m_PageNumber = oldpn;
		m_Layout = m_Layouts.get(m_PageNumber); // Restore the layout of the current page
		return m_Document;      // Return the document
	}
	
	// Stores all templates, optionally adding the current document under the given name
	private void onSaveLayout(String name, boolean addcurrent) {
		if (addcurrent) {
			ImgPrintEditorDocument remove = null;
			for (ImgPrintEditorDocument doc : m_Documents) {  // For all the documents in the print editor
				if (doc.getName().equals(name)) {   // If the name of the document is the same as currently saving
					int i = JOptionPane.showConfirmDialog(this, ResImg.MSG_PRINT_EDITOR_REPLACE_TEMPLATE, name + " " + ResImg.MSG_PRINT_EDITOR_TEMPLATE_EXISTS , JOptionPane.YES_NO_OPTION);  // Ask user if he wants to replace print template
					if(i != JOptionPane.YES_OPTION)  // If not confirmed
						return;  // Return
					remove = doc;
					break;
				}
			}
			if(remove != null) {   // Remove and add the document
				m_Documents.remove(remove);
			}
			
			ImgPrintEditorDocument curdoc = m_Document; // Save current document 
			m_Document = null;  // Force the new document to be created
			final ImgPrintEditorDocument doc = getCurrentDocumentObject();  // Get the current layout for the page as an object 
			doc.setName(name);  // Save name
			
			m_Documents.add(doc);   // Add the document to the available layout documents
			m_Document = curdoc;  // Assign current document
		}
		
		File xmlFile = null;         			 // Save the layouts as an XML document
		FileOutputStream xmlStream = null;  
	
		XMLEncoder e = null;

		try {
			xmlFile = File.createTempFile("print_layouts", "xml");  // Save the layouts as an XML file
			xmlStream = new FileOutputStream(xmlFile);
			e = new XMLEncoder(new BufferedOutputStream(xmlStream));
			
			e.writeObject(m_Documents);  // Write the document
			e.close();
		} catch (IOException ioe) {
			RxLogWriter.LOG.error("Things not going as planned.");
			RxLogWriter.LOG.catching(ioe);
		} finally {
			try {
				if (xmlStream != null)      // If we have an xml file, close it
					xmlStream.close();
			} catch (IOException ioe) {
				// if this fails, we really want to ignore it
			}
		}

		try {
			byte[] filebytes = getBytesFromFile(xmlFile);     // Save using getBytesFromFile
			xmlFile.delete();
			m_BaseProxy.saveSysFile("print_layouts.xml", filebytes);   // Save xml file using baseProxy
			
		} catch (Exception ee) {
			RxLogWriter.LOG.debug("ImgPrintEditor:Unable to save layouts:" + ee);
		}
	}
	// Read the layouts as a linkedlist of imagePrinteditorDocuments from the remote baseProxy
	private void readLayouts() {          
		LinkedList<ImgPrintEditorDocument> docs =  new LinkedList<ImgPrintEditorDocument>(); 
		LinkedList<ImgPrintEditorPage> pages =  new LinkedList<ImgPrintEditorPage>(); 
		
		LinkedList<?> list = new LinkedList<Object>();
		ObjectInputStream objStream=null;

		ByteArrayInputStream inBStream=null;
		byte[] stream=null;
		
		try  {
			stream = m_BaseProxy.getSysFile("print_layouts.xml");
		} catch (Exception e1)  {

		}

		if (stream != null)
			try {
				inBStream = new ByteArrayInputStream(stream);
				XMLDecoder d = new XMLDecoder(new BufferedInputStream(inBStream));
				list = (LinkedList)d.readObject();
				d.close();
			} catch (Exception e) {
				
			}
		
		boolean set = false;
		
		if(m_Layouts == null || m_Layouts.isEmpty()) {   //no default layout yet
			m_Layouts = new LinkedList<LinkedList<LayoutObject>>();   // Set the layout objects to an empty linked list
			m_Layouts.add(m_Layout);									// Add as default layout
		}
		
		if (!list.isEmpty()) { // If the saved list has something
			
			if(list.getFirst() instanceof ImgPrintEditorPage) {   //older xml structure compatibility
				docs = new LinkedList<ImgPrintEditorDocument>();
				pages = (LinkedList<ImgPrintEditorPage>)list;
				
				for(ImgPrintEditorPage page : pages) {   // For every print template page
					RxLogWriter.LOG.debug("ImgPrintEditor:readLayouts:old format xml conversion:" + page.getName());  //Display the page name in the log
					ImgPrintEditorDocument nd = new ImgPrintEditorDocument();  // Create a new document  
					nd.setName(page.getName());   // Use the page name as document name
					LinkedList<ImgPrintEditorPage> pl = new LinkedList<ImgPrintEditorPage>();  // Create page list
					pl.add(page);                                     // Add the page
					nd.setPages(pl);                                  // Set the page list
					docs.add(nd);                                     // Add the document
				}
				m_Documents = docs;                                   // Use the converted documents
			} else if(list.getFirst() instanceof ImgPrintEditorDocument) {
				//newstructure
				m_Documents =(LinkedList<ImgPrintEditorDocument>) list;
			}
			
			for (ImgPrintEditorDocument doc : m_Documents) {
				if (!m_DICOMMode) {  // If not in DICOM mode
					if (doc.getName().equals("Default")) {
						setCurrentDocumentFromStored(doc);
						set = true;
						break;
					}
				} else {             // If in DICOM mode
					if (doc.getName().equals("Default DICOM")) {
						setCurrentDocumentFromStored(doc);
						set = true;
						break;
					}
				}
			}
		}

		if (!set) { 
			m_PageNumber = 0;
			setCurrentDocumentFromStored(getCurrentDocumentObject());
		}
		
		repaint();
	}
	
	private void updateThumbnails(int[] pages) {
		cancelUpdateFlag = true;  // Set while the thumbnails are being rebuilt
		
		ArrayList cdis = m_PageThumbnails.getCDImages();
		LinkedList<LayoutObject> curlayout = m_Layout;
		for(int page : pages) {
			m_Layout = m_Layouts.get(page);
			CDecodedImage cdi = onSavePrint(null, true, page + 1);
			if(cdi == null) {
				cancelUpdateFlag = false;
				return;  //after page error
			}
			if(page == m_PageNumber) {
				cdi.setSelected(true);
			}
			cdis.remove(page);
			cdis.add(page, cdi);
		}
		m_PageThumbnails.setImages(cdis, true);
		m_PageThumbnails.repaint();
		m_Layout = curlayout;

		checkThumbnailSizes();
		
		cancelUpdateFlag = false;
	}
}
