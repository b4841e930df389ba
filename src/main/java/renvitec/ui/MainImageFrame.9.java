package renvitec.ui;
import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JPanel;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ImplantActionController;
import belsatec.res.img.ResImg;
import belsatec.ui.ImageControl;
import belsatec.ui.MultiImageFrame;
import belsatec.ui.PanelFiFo;
import renvitec.axceph.AxCeph;
import renvitec.axceph.AxDocument;
import renvitec.axceph.AxFile;
import renvitec.tools.ImgExporter;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;
import solmetra.types.CPerson;

/**
 * Main image frame that keeps its hiding tool panels and object browsers in maps keyed by string
 * id, and receives implant action state changes.
 */
public class MainImageFrame extends MultiImageFrame implements ActionStateChangeListener
{
	public LinkedList<AbstractButton>	m_SmileDesignButtons	= new LinkedList<AbstractButton>();
	private ImplantActionController m_ImplantActionControl;
	public boolean SMILEDESIGN = false;
	HidingToolPanel	m_ObjectBrowserHidingPanel;
	
	/*
	 * Checks if the provided image is already in the AXCEPH-Document list
	 */
	private boolean isImageInDocAlready(CImage cimage, AxCeph xmlAxCeph){
		for (AxDocument doc : xmlAxCeph.getDocuments()){
			// The doc type is compared ignoring case. Only image documents are searched, and the
			// first file with a matching id ends the search.
			if (doc.getDocType().equalsIgnoreCase("image")){
				for (AxFile file : doc.getFiles()){
					if (file.getImageId() == cimage.getImageID()){
						RxLogWriter.LOG.debug("Image already in list " + file.getImageId());
						return true;
					} 
				}
			}
		}
		return false;
	}
	
	/*
	 * Loads the full-sized image, exports it into the temp directory and returns it as an image document.
	 * The paint view is passed on to the exporter.
	 */
	private AxDocument exportImageAndAddToImageDoc(CDecodedImage cdimage, 
											    Component comp, String defaultTempDir, 
											    String imageDocSuffix,
											    CPatient pat, 
											    CPerson op, 
											    ImageView paintView){
		CImage cimage = cdimage.getCImage();
		
		// Create full-sized CImage
		CImage fullSizedImage = null;
		try {
			boolean getPixels = true;  
			boolean getThumbnail = false;		
			// Pixels are requested but not the thumbnail. On failure the error is only logged and
			// fullSizedImage stays null.
			fullSizedImage = m_ImagingProxy.getCImage(cimage.getImageInfo(), getPixels, getThumbnail);
		}
		catch (RemoteException e1) {
			RxLogWriter.LOG.error(e1);
		}
		 catch (Exception e2) {
			RxLogWriter.LOG.error(e2);
		}
		
    	CDecodedImage cdimageFS = new CDecodedImage(fullSizedImage);
    	try {
    		// The image is decoded before getOrigImage is read. The thumbnail flag is cleared only
    		// after updateContents succeeded, so a failure earlier in the block leaves it set.
    		boolean resetImageArr = true;
    		cdimageFS.decode(resetImageArr);
    		cimage.updateContents( fullSizedImage );
    		// Update Pixel & Parameters
    		BufferedImage image = cdimageFS.getOrigImage();
    		cdimage.setImage(image);
			cimage.setIsThumbnail(false);  // Update CImage--> Thumbnail flag
			cdimage.regenerateImage();
    	}
    	catch (Throwable e) {
    		// Output warning message
    		String msg = "Throwing: image id: " + cimage.getImageID() + "\n\n" + e;
    		// Any Throwable is logged at info level and the export continues with whatever cdimage
    		// then holds.
    		RxLogWriter.LOG.info(msg, true);
    	}   	
		AxDocument imageDocument = new AxDocument();
		imageDocument.setId(Integer.toString(cimage.getImageID()));
		imageDocument.setDocType("image");
		// Stage ID and date if available by attrib
		ImageAttrib stageIdAttrib   = cimage.getAttrib(1110);
		ImageAttrib stageDateAttrib = cimage.getAttrib(1111);
		String fileNameWithoutSuffix = this.getFilenameFromPath(cimage.getAttrib(1).getStringValue());
		
		String imageFileName = ImgExporter.exportImage(comp, defaultTempDir, fileNameWithoutSuffix, cdimage, 1, 1, 0, false, imageDocSuffix, m_ImagingProxy, false, false, false, pat, op, paintView, false);
		RxLogWriter.LOG.info("Image was saved to: " + imageFileName, true);
		// Add imageFile
		String imageName = getFilenameFromPath(imageFileName) + "."+imageDocSuffix; // calculate actual file from imageDocSuffix
		AxFile imageFile = new AxFile(imageName, "image", Integer.toString(cimage.getImageInfo().getImageDate()), imageDocument.getId(), cimage.getImageID());
		// Add StageID and Date if available
		if(stageIdAttrib != null){
			imageFile.setStageID(stageIdAttrib.getStringValue());
		}
		if(stageDateAttrib != null){
			imageFile.setStagedate(stageDateAttrib.getStringValue());
		}
		// Add Calibration
		double calibrationScale = cimage.getAbsoluteCalibScale();
		// Calibration is stored only when positive; zero or negative scales leave it unset. It is
		// written as the decimal string of the double, for example 0.1 becomes "0.1".
		if(  calibrationScale > 0.0){
			imageFile.setCalibration("" + calibrationScale);
		}
		
		imageDocument.addFile(imageFile);
		return imageDocument;
	}
	
	
	/*
	 * Writes an attachment of the image into the temp directory and returns it as an AxFile,
	 * or null if no attachment data was found.
	 */
	private AxFile exportAttachmentFile(CImage cimage, int attachmentType, String defaultTempDir, String attribType_str, String additionalIndex, String dotSuffix){
		
		// Writes one attachment of the image into defaultTempDir and describes it as an AxFile.
		// Returns null when no attachment bytes were obtained.
		AxFile attachmentFile = null;
		
		byte[] attribFileByteArr = null;
		try {
			attribFileByteArr = m_ImagingProxy.getImageSpecificBinaryFile(cimage, attachmentType);
		}
		catch (RemoteException e2) 	{
			RxLogWriter.LOG.catching(e2);  }
		catch (Exception e5) 	{
			RxLogWriter.LOG.catching(e5);  }

		// additionalIndex is concatenated without a separator. Image 42, type "report", index "_1"
		// and suffix "pdf" give "42_report_1.pdf".
		String defaultFileName = cimage.getImageID() + "_" + attribType_str + additionalIndex + "."+dotSuffix;
		String fileName = defaultFileName;

		// The three name overrides below cover disjoint type ranges (800, 951-999, 901-949), so at
		// most one of them changes fileName.
		if(attachmentType == 800){
			ImageAttrib filenameAttrib = cimage.getAttrib(802);
			fileName = filenameAttrib != null ? filenameAttrib.getStringValue() : fileName;
			
		}
		
		
		// If fileName can be found in the IMPORTED_FILENAME_MAIN attribute, then set the name right here:
		if(attachmentType >= 951 && attachmentType <= 999 ){
			LinkedList<ImageAttrib> attributesList = cimage.getAttributes();
			for(ImageAttrib currentAttrib : attributesList){
				// If several attributes match, the last one in the list decides the name.
				if(currentAttrib.getAttribType() == 805  && currentAttrib.getIntValue() == attachmentType ){
					fileName = currentAttrib.getStringValue() != null ? currentAttrib.getStringValue() : fileName;
				}
			}
		}
		
		// For these types, the bytes fetched above are replaced by the original data of the image
		// whose id the attribute holds. If that lookup fails, the earlier bytes and name stay.
		if(901 <= attachmentType && attachmentType <= 949){
			// report files as reference to real Containing images
			ImageAttrib reportFileAttrib = cimage.getAttrib(attachmentType);
			// if we got one, we can find the image if we construct a imageinfo containing the image-database-id!!
			if(reportFileAttrib != null){
				ImageInfo reportImageInfo = new ImageInfo();
				reportImageInfo.setImageID(reportFileAttrib.getIntValue());
				
				boolean getPixels = false;
				boolean getThumbnail = false;
                CImage fullSizedImage = null;
        		try {
        			fullSizedImage = m_ImagingProxy.getCImage(reportImageInfo, getPixels, getThumbnail);
        		}
        		catch (RemoteException e1) {
    				RxLogWriter.LOG.error(e1);
        		}
                catch (Exception e2) {
                	RxLogWriter.LOG.error(e2);
                }
                if (fullSizedImage != null){
    				try {
    					attribFileByteArr = m_App.getImagingProxy().getOrigImageData(fullSizedImage);
						// Filename for mainfile
						ImageAttrib fileNameAttrib =  fullSizedImage.getAttrib(805);
						fileName = fileNameAttrib.getStringValue() != null ? fileNameAttrib.getStringValue() : fileName;
						
    				} catch (Exception e) {
    					RxLogWriter.LOG.catching(e);
    				}
                }	
			}
		}
		
		// With no bytes, nothing is written and null is returned. An empty array still produces an
		// empty file.
		if(attribFileByteArr != null){
			// The name may come from image attributes or from another image, so it is reduced to a
			// base name before being joined onto the temp directory.
			fileName = toAttachmentFileName(fileName, defaultFileName);
			ImageAttrib attrib = cimage.getAttrib(attachmentType);
			// The date is an empty string when the attachment type has no attribute of its own.
			String attributeDate = attrib != null ? Integer.toString(attrib.getUpdatedDate()) : "";
			attachmentFile = new AxFile(fileName, attribType_str, attributeDate, "" , cimage.getImageID());
			if(cimage.getAttrib(1110) != null){
				attachmentFile.setStageID(cimage.getStringAttrib(1110) );
			}
			if(cimage.getAttrib(1111) != null){
				attachmentFile.setStagedate(cimage.getStringAttrib(1111) );
			}
			
			String attachmentNameAndPath = defaultTempDir + "\\" + fileName;
			try {
				// A write failure is only logged. The AxFile is returned either way.
				FileTools.writeByteArr(attachmentNameAndPath, attribFileByteArr, false);
			} catch (IOException e) {
			    RxLogWriter.LOG.catching(e);
			}
		}
		return attachmentFile;
	}
		
	/*
	 * Reduces a stored file name to its last name component so that it is written into the temp directory itself.
	 */
	private static String toAttachmentFileName(String name, String defaultName){
		// A null name falls back to defaultName. So do blank, "." and ".." base names, so the
		// result is never a bare directory reference.
		if(name == null){
			return defaultName;
		}
		// lastIndexOf gives -1 when a separator is absent, so sep + 1 is 0 and the whole name is
		// kept. Examples: "C:\scans\a.pdf" gives "a.pdf", "../x.stl" gives "x.stl", "dir/" gives
		// "" and falls back to defaultName.
		int sep = Math.max(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')), name.lastIndexOf(':'));
		String baseName = name.substring(sep + 1);
		if(baseName.trim().isEmpty() || baseName.equals(".") || baseName.equals("..")){
			return defaultName;
		}
		return baseName;
	}
	
	private String getFilenameFromPath(String origFilePath){
		File newFile = new File(origFilePath);
		String origFileName = newFile.getName();
		// The split is on a literal dot and only the part before the first dot is kept.
		// "scan.v2.png" gives "scan", ".hidden" gives "", and "..." splits to an empty array,
		// which also gives "".
		String[] nameAndSuffix = origFileName.split("\\.");
		String fileNameWithoutSuffix = nameAndSuffix.length > 0 ? nameAndSuffix[0] : "";
		return fileNameWithoutSuffix;
	}
	
	public void resetSmileDesignButtonState()
	{
		// Null entries are skipped, and smile design view buttons keep their selection.
		for (AbstractButton btn : m_SmileDesignButtons) {
			if(btn != null){
				if(!isSmileDesignViewButton(btn)){
					btn.setSelected(false);
				}
			}
		}
	}
	
	public boolean isShowAnnotations() { return m_ShowAnnotations; }
	public boolean isShowMesurements() { return m_ShowMeasurements; }
	
	public static final String HIDING_PANEL_OBJECTBROWSER = "OBJECT.BROWSER";
	
	HashMap<String, HidingToolPanel> m_HidingPanelList = new HashMap<String, HidingToolPanel>();

	public static final String OB_ANNOS = "ANNOS_MEAS";
	HashMap<String, ObjectBrowserPanel> m_ObjectBrowserPanelList = new HashMap<String, ObjectBrowserPanel>();

	AnnotationObjectBrowserGroup m_DrawAnnotationsObjectBrowserGroup = null; 
	AnnotationObjectBrowserGroup m_MeasureAnnotationsObjectBrowserGroup = null; 
	ImplantObjectBrowserGroup	m_ImplantAnnotationsObjectBrowserGroup = null;
	
	int m_ToolsHolderPanelWidth = 200;
	JPanel	m_ToolsHolderPanel = null;
	PanelFiFo m_ToolsHolderFifo = null;
	
	public void setToolsHolderPanel(JPanel holderPanel, int panelWidth) {
		m_ToolsHolderPanel = holderPanel;
		m_ToolsHolderPanelWidth = panelWidth;
	}
	
	public void setToolsHolderFifo(PanelFiFo panel){
		m_ToolsHolderFifo = panel;
	}

	public JPanel getToolsHolderPanel() {
		return m_ToolsHolderPanel;
	}

	public PanelFiFo getToolsHolderFifo() {
		return m_ToolsHolderFifo;
	}
	
	public int getToolsHolderPanelWidth() {
		return m_ToolsHolderPanelWidth;
	}
	
	public ObjectBrowserPanel createObjectBrowser(String id, int width)
	{
		ObjectBrowserPanel objectBrowserPanel = new ObjectBrowserPanel();
		objectBrowserPanel.setPanelWidth(width);
		objectBrowserPanel.createUI();
		objectBrowserPanel.setId(id);
		m_ObjectBrowserPanelList.put(id, objectBrowserPanel);
		return objectBrowserPanel;		
	}
	
	public HidingToolPanel createHidingToolPanel(JPanel content, String label, String id)
	{
		HidingToolPanel toolPanel = new HidingToolPanel();
		// The current holder width and FIFO are passed at creation, so later calls to
		// setToolsHolderPanel do not affect panels that already exist.
		toolPanel.createPanel(content, label, m_ToolsHolderPanelWidth, m_ToolsHolderFifo);
		
		RxLogWriter.LOG.debug("createHidingToolPanel: " + label + " id: " + id);
		m_HidingPanelList.put(id, toolPanel);
		// setToolsHolderPanel must have been called before; m_ToolsHolderPanel starts as null.
		m_ToolsHolderPanel.add(toolPanel);
		m_ToolsHolderPanel.revalidate();
		updateToolsHolderPanelSize();
		
		return toolPanel;
	}
	
	/**
	 * This only sums and logs the panel heights; no size is changed.
	 */
	private void updateToolsHolderPanelSize() {
		// sum up the heights of the hiding panels and log the total
		int totalHeight = 0;
		for(HidingToolPanel hp : m_HidingPanelList.values()){
			int h = hp.getSize().height;
			totalHeight += h;
		}
		RxLogWriter.LOG.debug("updateToolsHolderPanelSize: totalHeight: " + totalHeight);
	} 

	public HidingToolPanel getHidingToolPanel(String id)
	{
		return m_HidingPanelList.get(id);
	}
	
	public void createAnnotationsAndMeasurementsObjectBrowser()
	{
		ObjectBrowserPanel objectBrowserPanel = createObjectBrowser(OB_ANNOS, m_ToolsHolderPanelWidth);
		objectBrowserPanel.setParent(m_ToolsHolderPanel);

		// SMILEDESIGN must be set before this call, because its inverse is passed to every group
		// at construction.
		m_DrawAnnotationsObjectBrowserGroup = new AnnotationObjectBrowserGroup(getMainFrame(), m_ToolsHolderPanelWidth, 1, !SMILEDESIGN);
		m_DrawAnnotationsObjectBrowserGroup.setId("ANNOS.DRAWINGS");
		m_DrawAnnotationsObjectBrowserGroup.setMainImageFrame(this);
		m_DrawAnnotationsObjectBrowserGroup.createObjectBrowserGroup();
		m_DrawAnnotationsObjectBrowserGroup.setListener(objectBrowserPanel);
		objectBrowserPanel.addGroup(m_DrawAnnotationsObjectBrowserGroup);

		m_MeasureAnnotationsObjectBrowserGroup = new AnnotationObjectBrowserGroup(getMainFrame(), m_ToolsHolderPanelWidth, 2, !SMILEDESIGN);
		m_MeasureAnnotationsObjectBrowserGroup.setTitle(ResImg.L_TB_V_G2);
		m_MeasureAnnotationsObjectBrowserGroup.setId("ANNOS.MEASUREMENTS");
		m_MeasureAnnotationsObjectBrowserGroup.setMainImageFrame(this);
		m_MeasureAnnotationsObjectBrowserGroup.createObjectBrowserGroup();
		m_MeasureAnnotationsObjectBrowserGroup.setListener(objectBrowserPanel);
		objectBrowserPanel.addGroup(m_MeasureAnnotationsObjectBrowserGroup);
		
		// The implant group exists only when feature 126 or 104 is licensed and an implant
		// controller is set. Every later use checks it for null.
		if (m_App.isFeatureLicensed(126) || m_App.isFeatureLicensed(104)) {
			if(m_ImplantActionControl != null) {
				m_ImplantAnnotationsObjectBrowserGroup = new ImplantObjectBrowserGroup(getMainFrame(), m_ToolsHolderPanelWidth, !SMILEDESIGN);
				m_ImplantAnnotationsObjectBrowserGroup.setTitle("Implants");
				m_ImplantAnnotationsObjectBrowserGroup.setId("IMPLANTS");
				m_ImplantAnnotationsObjectBrowserGroup.setMainImageFrame(this);
				m_ImplantAnnotationsObjectBrowserGroup.createObjectBrowserGroup();
				m_ImplantAnnotationsObjectBrowserGroup.setListener(objectBrowserPanel);
				objectBrowserPanel.addGroup(m_ImplantAnnotationsObjectBrowserGroup);
				// The implant group follows model changes of the implant controller from here on.
				m_ImplantActionControl.addModelChangeListener(m_ImplantAnnotationsObjectBrowserGroup);
			}
		}
		
		ObjectSelectionGroupToggler groupToggler = new ObjectSelectionGroupToggler();
		groupToggler.addGroup(m_DrawAnnotationsObjectBrowserGroup);
		groupToggler.addGroup(m_MeasureAnnotationsObjectBrowserGroup);
		if (m_ImplantAnnotationsObjectBrowserGroup!= null)
			groupToggler.addGroup(m_ImplantAnnotationsObjectBrowserGroup);
		
		m_ObjectBrowserHidingPanel = new HidingToolPanel();
		m_ObjectBrowserHidingPanel.createPanel(objectBrowserPanel, ResImg.L_OBJECT_BROWSER, m_ToolsHolderPanelWidth, m_ToolsHolderFifo);
		m_HidingPanelList.put(HIDING_PANEL_OBJECTBROWSER, m_ObjectBrowserHidingPanel);
		m_ObjectBrowserHidingPanel.setPanelActionListener(objectBrowserPanel);
		m_ToolsHolderPanel.add(m_ObjectBrowserHidingPanel);
		m_ToolsHolderPanel.revalidate();
		
	}
	
	public ObjectBrowserPanel getObjectBrowserPanel(String id)
	{
		return m_ObjectBrowserPanelList.get(id);
	}
	
	public void addObjectBrowserPanel(String id, int index, ObjectSelectionGroup group) {
		// The id must have been registered through createObjectBrowser. An unknown id yields null
		// here.
		ObjectBrowserPanel objectBrowserPanel = m_ObjectBrowserPanelList.get(id);
		group.setListener(objectBrowserPanel);
		objectBrowserPanel.addGroup(index, group);
		m_ToolsHolderPanel.revalidate();
	}
	
	@Override
	public void updateAnnotationObjectBrowser(ImageControl ic)
	{
		updateAnnotationObjectBrowser(ic, false);
	}
	
	@Override
	public void updateAnnotationObjectBrowser(ImageControl ic, CAnnotation selectedAnnotation)
	{
		// Updates from a control other than the last selected one are ignored. When nothing was
		// selected last, any control is accepted.
		if(m_LastSelectedCtrl != null && m_LastSelectedCtrl != ic){
			return;
		}
		
		// imgId is -1 when any link of the chain is missing. It is used only for logging.
		int imgId = ic != null ? (ic.getImageView() != null ? (ic.getImageView().getViewImage() != null ? ic.getImageView().getViewImage().getImageID() : -1) : -1) : -1;
		
		RxLogWriter.LOG.debug("updateAnnotationObjectBrowser1 imgId:" + imgId + " selectedAnnotation: " + selectedAnnotation +" ic:" + ic);
		
		if(m_DrawAnnotationsObjectBrowserGroup != null)
			m_DrawAnnotationsObjectBrowserGroup.updateAnnotation(selectedAnnotation);
		
		if(m_MeasureAnnotationsObjectBrowserGroup != null)
			m_MeasureAnnotationsObjectBrowserGroup.updateAnnotation(selectedAnnotation);
		
		if(m_ImplantAnnotationsObjectBrowserGroup != null && ic != null && ic.getImageView() != null && ic.getImageView().getViewImage() != null) {
			CDecodedImage cd = ic.getImageView().getViewImage();
			if (cd != null && cd.getCImage() != null) {
				m_ImplantAnnotationsObjectBrowserGroup.setImplants(ic, cd.getCImage().getImplants());
			}			
		}
		
		
	}
	 
	public void updateAnnotationObjectBrowser(ImageControl ic, boolean bSelectionStateOnly)
	{
		// nothing to update without the object browser groups or without image controls
		if ((m_DrawAnnotationsObjectBrowserGroup == null) || (m_MeasureAnnotationsObjectBrowserGroup == null) || (m_ImageControls == null) || (m_ImageControls.isEmpty()))
			return;

		if(m_LastSelectedCtrl != null && m_LastSelectedCtrl != ic){
			return;
		}		
		
		// A selection-only refresh does not touch the implant group.
		if (bSelectionStateOnly)
		{
			if(m_DrawAnnotationsObjectBrowserGroup != null)
				m_DrawAnnotationsObjectBrowserGroup.updateSelectState(false);
			if(m_MeasureAnnotationsObjectBrowserGroup != null)
				m_MeasureAnnotationsObjectBrowserGroup.updateSelectState(false);
			return;
		}
		// The lists are cleared first, then the method falls through, so they may be filled again
		// from a fallback control below.
		if (ic == null)
		{
			if(m_DrawAnnotationsObjectBrowserGroup != null) {
				LinkedList<CAnnotation> empty = new LinkedList<CAnnotation>();
				LinkedList<CImplant> emptyImpl = new LinkedList<CImplant>();
				m_DrawAnnotationsObjectBrowserGroup.updateAnnotations(null, empty);
				m_MeasureAnnotationsObjectBrowserGroup.updateAnnotations(null, empty);
				if(m_ImplantAnnotationsObjectBrowserGroup != null){
					m_ImplantAnnotationsObjectBrowserGroup.setImplants(null, emptyImpl);
				}
			}
		}
		int imgId = ic != null ? (ic.getImageView() != null ? (ic.getImageView().getViewImage() != null ? ic.getImageView().getViewImage().getImageID() : -1) : -1) : -1;
		RxLogWriter.LOG.debug("updateAnnotationObjectBrowser2 imgId:" + imgId + " bSelectionStateOnly: " + bSelectionStateOnly +" ic:" + ic);
		
		try
		{
			ImageControl ctrl = null;
			// The guard above returns when another control is the last selected one, so a null ic
			// reaches this point only without a last selected control. Then the first selected
			// control is used, otherwise the first non-null one.
			if (ic != null)
				ctrl = ic;
			else if (m_LastSelectedCtrl == null)
			{
				ImageControl fc = null;
				for (ImageControl c : m_ImageControls)
				{
					if (c.isSelected())
					{
						ctrl = c;
						break;
					}
					else if (fc == null && c != null)
						fc = c;
				}
				if (ctrl == null)
					ctrl = fc;  // there is no selected image -> take first image
			}
			else 
				ctrl = m_LastSelectedCtrl;
			
			if (ctrl != null)
			{
				if (m_DrawAnnotationsObjectBrowserGroup != null)
				{
					ImageView view = ctrl.getImageView();
					if (view != null)
					{
						CDecodedImage cd = view.getViewImage();
						if (cd != null)
						{
							CImage cimg = cd.getCImage();
							if (cimg != null)
							{
								RxLogWriter.LOG.debug("m_DrawAnnotationsObjectBrowserGroup imageID :" +  cimg.getImageID());
								LinkedList<CAnnotation> annos = cimg.getActiveCAnnotations();
								m_DrawAnnotationsObjectBrowserGroup.updateAnnotations(ctrl, annos);
								m_MeasureAnnotationsObjectBrowserGroup.updateAnnotations(ctrl, annos);
								if(m_ImplantAnnotationsObjectBrowserGroup != null){
									m_ImplantAnnotationsObjectBrowserGroup.setImplants(ctrl, cimg.getImplants());
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Failures are logged at debug level only, and the browser keeps its previous content.
			RxLogWriter.LOG.debug(e);
		}
	}

}
