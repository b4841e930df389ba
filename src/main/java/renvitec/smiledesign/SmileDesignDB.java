/*
 * Bridges the SmileDesign editor and the imaging backend: XML import and export of projects and
 * teeth templates, writing editor state into image annotations and the database, and rebuilding
 * editor controls from those annotations. setApp must run before any instance method, because it
 * fills the proxy, user, patient, loader and listener fields that the other instance methods read.
 * saveToAnnotation first writes the controls of every loaded shell into annotations on its face
 * and intra images, collecting the touched CImages, and only then pushes each one through the
 * imaging proxy. loadControls and loadTeethHolderHistory read annotations back, mapping type 55 to
 * a TeethHolder and type 56 to a SmileArea. The static helpers filter type 4 images and dump
 * images, annotations and vertices to the log or stdout.
 */
package renvitec.smiledesign;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JOptionPane;

import belsatec.imodule.IRxApplication;
import belsatec.types.IImgLoaderListener;
import belsatec.types.ImgLoader;
import belsatec.ui.CloneBrushListener;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.UITools;

import renvitec.smiledesign.controls.SmileArea;
import renvitec.smiledesign.controls.TeethHolder;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IShell;
import renvitec.smiledesign.ui.LayerImage;

import ralradex.tools.RxLogWriter;

import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageAnnotationDump;
import sellemex.types.ImgContext;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class SmileDesignDB
{
	/**
	 * These fields stay null until setApp runs; isInit checks all of them except m_App before
	 * saveImage uses them.
	 */
	protected IRxApplication m_App;  
	protected IImagingProxy m_ImagingProxy;
	protected ImgLoader m_ImgLoader;
	protected CUser m_CUser;	
	protected CPatient m_Patient;
    /**
     * The listener's callbacks are empty, so loader progress reported through it is ignored.
     */
    protected IImgLoaderListener m_ImgLoaderListener;
    /**
     * Gates the verbose logging in saveToAnnotation and loadControls; nothing in this class
     * changes it.
     */
    private boolean DEBUG = false;
	
	/**
	 * Takes the patient and user current at call time; if the application later switches patient,
	 * these fields keep the old values until setApp is called again.
	 */
	public void setApp(IRxApplication app)
	{
		m_App=app;
		m_ImagingProxy=m_App.getImagingProxy(); 
		m_CUser = m_App.getCurrentUser();
		m_Patient = m_App.getCurrentPatient();
		// The loader is bound to the patient captured just above, so loadImages works on that
		// patient.
		m_ImgLoader = new ImgLoader(m_Patient);
		m_ImgLoaderListener = new IImgLoaderListener()
        {

			@Override
			public void setNumImages(int nImg) {
				
			}

			@Override
			public void setNumImagesLoaded(int nLoaded) {
				
			}
			
		};		
	}
	
	/**
	 * Returns a new Project read from the chosen XML file, or null when the project or shell is
	 * missing or the user cancels. The caller must replace its project with the result.
	 */
	public Project onImportXML(Project project)
	{
		if(project == null || project.getShell() == null )
			return null;
		
	    RxLogWriter.LOG.debug("onImportXML");
	    String file = null;
	    String currentDir = null;
	     
	    // currentDir is null here, so lastf is null and the chooser gets no starting directory.
	    File lastf = (currentDir != null) ? new File( currentDir, null) : null;
        RxFileFilter filter = new RxFileFilter();
        filter.addExtension("XML" );
        filter.setDescription("Romexis SmileDesign Project" );
        
        File [] selectedFiles = UITools.openFileChooser(m_App.getMainFrame(), filter, lastf, null, null, false, true, false, false, false, true);
        if((selectedFiles != null) && (selectedFiles.length>0))
        {
            file = selectedFiles[0].getAbsolutePath();
        }
        
        if( file == null )
        {
        	RxLogWriter.LOG.debug(" not file selected, cancel");
        	return null;
        }
        
        // The cast assumes the project's shell is the concrete Shell class; any other IShell
        // implementation throws ClassCastException.
        Shell shell = (Shell)project.getShell();
        if(shell == null)
        {
        	RxLogWriter.LOG.debug(" not file selected, cancel");
        	return null;       	
        }
        // The image is not read from the XML; the image selected in the old shell is carried over
        // and attached to the new shell.
        LayerImage img = (LayerImage)shell.getSelectedImage();
        
        SmileDesignXML export = new SmileDesignXML();
        // loadFromFile's result is used without a null check, so a load that yields null throws on
        // the next line.
        Project project2= export.loadFromFile(file);
        IShell shell2 = project2.getShell();
        
        shell2.addImage(img);
    	// The angle is in radians (it is converted with Math.toDegrees only for logging); rotation
    	// is applied only when it is non-zero, so an unrotated project skips scalableRotate.
    	double angle = shell2.getRotateAngle();
	    if(angle !=0)
	    {
	    	RxLogWriter.LOG.debug("onImportXML - rotate image to "+Math.toDegrees(angle));
	    	shell2.scalableRotate(angle);
	    }
		return project2;
	}
	
	   /**
	    * Function to export SmileDesign project to XML file (Serialize XML)
	    * @param project
	    */
	    protected void onExportXML(Project project)
	    {
	        // Serializes the whole project to a user-chosen XML file; returns silently on cancel.
	        String file = null;
	        String currentDir = null; 

	        File lastf = (currentDir != null) ? new File( currentDir, null) : null;
	        RxFileFilter filter = new RxFileFilter();
	        filter.addExtension("XML" );
	        filter.setDescription("Romexis SmileDesign Project" );
	        
	        File [] selectedFiles = UITools.openFileChooser(m_App.getMainFrame(), filter, lastf, null, null, false, false, false, false, true, true);
	         
	        if((selectedFiles != null) && (selectedFiles.length>0))
	            file = selectedFiles[0].getAbsolutePath();
	        
	        // no file selected, cancel
	        if( file == null )
	            return;
	        
	        // Appends the extension only when missing, for example "plan" becomes "plan.xml" while
	        // "plan.xml" is kept.
	        if( !file.endsWith(".xml"))
	            file += ".xml";
	          
	    	SmileDesignXML export = new SmileDesignXML();
	        export.exportToFile(project,file); 
	    }
	    

	    // Teeth Template Output
	    protected void onExportTeethTemplateXML(Project project)
	    {
	    	// Writes the current shell's TeethHolder to two files; does nothing without a project,
	    	// shell, chosen file or TeethHolder.
	    	if(project == null || project.getShell() == null )
	    		return;
	    	
	    	
	    	String file = null;
	    	String file2 = null;
	        String currentDir = null; 

	        File lastf = (currentDir != null) ? new File( currentDir, null) : null;
	        RxFileFilter filter = new RxFileFilter();
	        filter.addExtension("XML" );
	        filter.setDescription("Romexis SmileDesign Teeth Templates" );
	        
	        File [] selectedFiles = UITools.openFileChooser(m_App.getMainFrame(), filter, lastf, null, null, false, false, false, false, true, true);
	         
	        if((selectedFiles != null) && (selectedFiles.length>0))
	            file = selectedFiles[0].getAbsolutePath();
	        
	        // no file selected, cancel
	        if( file == null )
	            return;
	        
	        if( !file.endsWith(".xml"))
	            file += ".xml";
	        
	        // The second file name is built on the final XML path, for example "teeth.xml" gives
	        // "teeth.xml_dump.txt".
	        file2 = file+"_dump.txt";
	          
	        IShell shell = project.getShell();
			if(shell == null)
				return;
	        TeethHolder th = shell.getTeethHolder();
	        if(th == null)
	        	return;
	        
	        // Both exporters receive the same TeethHolder, one writing the XML template and the
	        // other the text dump.
	        SmileDesignXML export = new SmileDesignXML();
	        export.exportTeethTemplateToFile(th,file);
	        export.exportTeethTemplateToFile2(th,file2);

	    }
    
	/**
	 * Prints one summary line to stdout. SDtype is 1 for a smile photo, 2 for an intra photo, 3
	 * otherwise; the smile-photo test wins when both flags are set. A missing comments attribute
	 * prints as an empty string.
	 */
	public static void dumpCImageInfo(CImage cimg)
	{
		int imageId = cimg.getImageID(); 
		int type = cimg.getImageType();
		int subtype = cimg.getImageSubType();
		int sdType =  (cimg.isSmileDesignSmilePhotoImage()) ? 1 : cimg.isSmileDesignIntraPhotoImage() ? 2 :  3;
		ImageAttrib att = cimg.getAttrib(CImage.AT_IMAGE_COMMENTS);
		String comments = (att != null) ? att.getStringValue() : "";
		int anns = cimg.getActiveCAnnotations().size();
		System.out.format("CIMAGE: id:%d type:%d subtype:%d SDtype:%d anns:%d comments: %s\n", imageId, type, subtype, sdType, anns, comments);
	}
    
	/**
	 * Asks the imaging service to refresh its list with the flag true; when no service is
	 * registered the refresh is skipped and only the log lines appear.
	 */
	public void refreshImageList()
	{
		RxLogWriter.LOG.debug("SmileDesign refreshImageList  ");
		IImagingServices service = m_App.getServiceProvider(IImagingServices.class);
	    if (service != null) 
	    {
	    	 // force refresh silently
	    	service.refreshImageList(true);
	    }
	    RxLogWriter.LOG.debug("SmileDesign refreshImageList done ");
	}
	
	/**
	 * Exceptions from the loader are logged and swallowed, so callers cannot tell a failed load
	 * from a successful one.
	 */
	public void loadImages()
	{
		try {
			m_ImgLoader.loadImages(m_ImagingProxy, m_ImgLoaderListener, true);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
	}		
	
	/**
	 * Returns list of SmileDesign images (image type 4 - photos) from given Imagecontext
	 * @param imageContext
	 * @return
	 */
	public static ArrayList<CDecodedImage> getSmileImages(ImgContext imageContext)
	{
		// Keeps images from the type 4 list that are flagged as smile photos or whose image type
		// is 4; entries whose CImage is null are logged and skipped.
		ArrayList<CDecodedImage> sdList = new ArrayList<>();
		ArrayList<CDecodedImage> list = imageContext.getImages(4);
		for (CDecodedImage cd : list)
		{
			CImage cimg = cd.getCImage();
			if(cimg == null)
			{
				 RxLogWriter.LOG.debug("SmileDesign getSmileImages: got null cimage");
				continue;
			}
			// The two tests are an OR: the flag admits a smile photo whatever its type, the else
			// branch admits any type 4 image.
			boolean bAdd = cimg.isSmileDesignSmilePhotoImage();
			if(bAdd)
			{
				sdList.add(cd);
			}
			else
			{
				if(cimg.getImageType() == 4)
					sdList.add(cd);
			}
		}
		return sdList;
	}
	
	public static void dumpSmileDesignAnnotations(CImage cimage, boolean activeonly, boolean childrens)	
	{
		
		RxLogWriter.LOG.debug("\ndumpSmileDesignAnnotations CIMAGE.ID: " +cimage.getImageID()+ " activeonly: "+activeonly);
		// The dump is always requested with both flags true, whatever activeonly and childrens the
		// caller passed.
		CImageAnnotationDump.dumpAnnotations(cimage,true,true);
		RxLogWriter.LOG.debug("dumpSmileDesignAnnotations CIMAGE.ID: " +cimage.getImageID()+ " done \n");
	}
	
	   public static void dumpAnnotation(CAnnotation ann)
	    {
		   // Defaults to dumping children, without vertices, at level 0.
		   dumpAnnotation(ann,true);
	    }
	   
	    public static void dumpAnnotation(CAnnotation ann, boolean childrens)
	    {
	    	dumpAnnotation(ann,childrens,false,0);
	    }
	    
	    public static void dumpAnnotation(CAnnotation ann, boolean childrens, boolean vertices, int level)
	    {
	    	String str = "";
	    	// One tab per nesting level, for example level 2 gives two tabs before each line.
	    	for(int i = 0 ; i < level; i ++)
	    		str += "\t";
	    	RxLogWriter.LOG.debug(str+"dumpAnnotation CAnn.ID: "+ann.getAnnotationID()+ " Number: "+ann.getAnnotationNumber()+ " Type: "+ann.getType()+" status: "+ann.getStatus()+" text: "+ann.getText()+" BEGIN");
	        
	        if(vertices && ann.getVertices() != null)
	        {
	        	for(AnnotationVertex v : ann.getVertices())
	        	{
	        		dumpVertex(v,level+1);
	        	}
	        }
	    	
	        // Children are dumped recursively one level deeper, each with its vertices and its own
	        // children.
	        if(childrens && ann.getChildren() != null)
	        {    	
	        	RxLogWriter.LOG.debug("CHILDRENS BEGIN:");
	        	for(CAnnotation child : ann.getChildren())
	        	{
	        		dumpAnnotation(child,true,true,level+1);
	        	}
	        	RxLogWriter.LOG.debug("CHILDRENS END:");
	        }
	        RxLogWriter.LOG.debug(str+"dumpAnnotation CAnn.ID: "+ann.getAnnotationID()+" END");
	    }
	    
	    /**
	     * Writes to stdout rather than the log, with one extra leading tab plus a tab per level.
	     */
	    public static void dumpVertex(AnnotationVertex v, int level)
	    {
	      	String str = "";
	    	for(int i = 0 ; i < level; i ++)
	    		str += "\t";
	    	
	    	System.out.format("\t%s dumpVertex ID: %d: ANN_ID: %d: TYPE: %d: (%d,%d,%d)\n", str, v.getVertexID(), v.getAnnotationID(), v.getVertexType(), v.getX(),v.getY(),v.getZ());
	    }	
	
	    /**
	     * Save annotation - annotations of images contained by given project.
	     * This is global function to save all Images in project (including intra images)
	     * - list of face images is iterated via Project->shell
	     * - for every loaded shell the annotations of its face images and intra images are updated
	     * -- new annotations are added / updated
	     * -- CImage are updated to database
	     * @param m_Project
	     * @param modifiedOnly
	     * @param saveToDb
	     */
	    public void saveToAnnotation(Project m_Project, boolean modifiedOnly, boolean saveToDb)
	    {
	    	// Returns without doing anything when there is no project or item list.
	    	if(m_Project == null || m_Project.getItems() == null)
	    		return;
	    	RxLogWriter.LOG.debug("--------------- saveToAnnotation Project: BEGIN ----------------");
	    	// Images are collected here and saved in a second pass, so every annotation update on
	    	// every shell is finished before the first database call.
	    	ArrayList<CImage> updatedImages = new ArrayList<>();
	    	
	    	for(IShell ishell : m_Project.getItems())
	    	{
	    		Shell shell = (Shell)ishell;
	    		// Unloaded shells hold no editor state to write, so their images are left
	    		// untouched.
	    		if(!shell.isLoaded())
	    		{
	    			// not loaded shells are skipped
	    			if(DEBUG)
	    				RxLogWriter.LOG.debug("saveToAnnotation: skipping not loaded shell"+shell.getId());
	    			continue;
	    		}
	    		
	        	// Face images (of shell), FIRST MAIN PARENTS
	        	int faceImageCount = 1;
	            // The face image's CImage is the parent whose id later selects its intra images.
	            ArrayList<LayerImage> faceImages = shell.getFaceImages();
	        	for (LayerImage faceImage : faceImages)
	        	{
	        		// Each face image has its own try block, so an exception is logged and the
	        		// loop moves on to the next face image; faceImageCount then does not advance,
	        		// so logged counts can lag.
	        		try
	        		{
	                RxLogWriter.LOG.debug("\n Saving  faceImage "+faceImageCount+" of "+faceImages.size()+" saveToAnnotation: ");
	                CImage facecimage =  faceImage.getDecodedImage().getCImage();
	                // A face image without a CImage is skipped, so neither it nor its intra images
	                // are saved.
	                if(facecimage == null)
	                {
	                	RxLogWriter.LOG.debug("\n Saving shell ["+shell.getId()+"] image is NULL"+faceImageCount+" of "+faceImages.size());	
	                	continue;
	                }
	                RxLogWriter.LOG.debug("checking active annotations for Cimage: "+facecimage.getImageID());
	                
	                
	                if(DEBUG)
	                	RxLogWriter.LOG.debug("\n Saving shell ["+shell.getId()+"] image "+faceImageCount+" of "+faceImages.size()+" saveToAnnotation: "+"CIMGID: "+facecimage.getImageID());   
	                
                    if(DEBUG)
                    	RxLogWriter.LOG.debug("updateFaceAnnotations");
                    SmileDesignAnnotation.updateFaceAnnotations(faceImage);
                    
	                RxLogWriter.LOG.debug("checking active annotations for Cimage after updateFaceAnnotations : "+facecimage.getImageID());
                    
	            	
	    			// With a TeethHolder its state is written into this face image; without one,
	    			// active type 55 annotations on the image are marked deleted so a removed
	    			// holder does not reappear on reload.
	    			TeethHolder th = shell.getTeethHolder();
	    			if(th != null)
	    			{
	    	            if(DEBUG)
	    	            	RxLogWriter.LOG.debug("updateTeethHolderAnnotations");
	            		SmileDesignAnnotation.updateTeethHolderAnnotations(th, faceImage.getDecodedImage().getCImage());
	    			}
	    			else
	    			{
	    				if(DEBUG)
	    					RxLogWriter.LOG.debug("no th, deleteAnno th");
	    				deleteAnno(facecimage,55);
	    			}                    
	            	
	    			// Same rule for the smile area, using annotation type 56.
	    			SmileArea sa = shell.getSmileArea();
	    			if(sa != null)
	    			{
	    				if(DEBUG)
	    					RxLogWriter.LOG.debug("updateSmileAreaAnnotations");	
	                    SmileDesignAnnotation.updateSmileAreaAnnotations(sa, facecimage);
	    			}
	    			else
	    			{
	    				if(DEBUG)
	    					RxLogWriter.LOG.debug("no sa, deleteAnno sa");
	    				deleteAnno(facecimage,56);
	    			}
	
	                // The face image is queued before its intra images, so the database pass
	                // updates it first.
	                updatedImages.add(facecimage);
	                
	                
	                
	                int intraImageCount = 0;
	                // Intra images are looked up by the face image's id; each has its own try
	                // block, so a failing intra image neither stops the others nor drops the face
	                // image already queued.
	                ArrayList<LayerImage> intraImages = shell.getIntraImages(facecimage.getImageID());
                	for (LayerImage intra : intraImages)
	                {
	        			try {

	                		intraImageCount++;
		                    RxLogWriter.LOG.debug("\n Saving  intraImage "+intraImageCount+" of "+intraImages.size()+" saveToAnnotation: ");
		            		if(intra != null)
		            		{
		                      if(DEBUG)
		                    	  RxLogWriter.LOG.debug("updateIntraAnnotations");
		                      SmileDesignAnnotation.updateIntraAnnotations(intra);                         
		                      updatedImages.add(intra.getDecodedImage().getCImage());
		                      RxLogWriter.LOG.debug(" IntraImage pos:"+ intra.getDebugIntraDumpInfo());               	  
		            		}
						} catch (Exception ex) {
                      	  RxLogWriter.LOG.debug("SmileDesign::saveToAnnotation Saving  intraImage: failed: \n"+ex);
	                      	RxLogWriter.LOG.catching(ex);					
						}
	                }                
                

                faceImageCount++;
	        		}
	        		catch(Exception ex)
	        		{
	                	RxLogWriter.LOG.debug("SmileDesign::saveToAnnotation Saving  faceImage: failed: \n"+ex);
	                	RxLogWriter.LOG.catching(ex);	        			
	        		}
	            }                    
	    	}

	    	// update images
	    	RxLogWriter.LOG.debug("--------------- saveToAnnotation Project: updating images ----------------\n");
	    	// Set only when saveToDb is true, so a single error dialog appears after all images
	    	// were tried, not one per failure.
	    	boolean bDbFailed = false;
	    	for(CImage cimg : updatedImages)
	    	{
			try {
                RxLogWriter.LOG.debug("checking active annotations for Cimage: "+cimg.getImageID());
                // Active annotations are copied, sorted by update and sanity-checked; an exception
                // from the check is only logged and the save continues.
                LinkedList<CAnnotation> annos = new LinkedList<>();
                annos.addAll(cimg.getActiveCAnnotations());
                SmileDesignAnnotation.sortByUpdated(annos);
                try{SmileDesignAnnotation.sanityCheck(annos, cimg, false);} catch (Exception e) {RxLogWriter.LOG.debug(e);}
				
                // cleanup dirty operations
                CloneBrushListener.cleanDisabledOperations(cimg);
                if(saveToDb)
				{
                      if(DEBUG)
                    	  RxLogWriter.LOG.debug("updating image to db");
					// The proxy returns the stored image, and cimg is refreshed from it with
					// updateContents so the in-memory image reflects what was saved.
					CImage updatedImage = m_ImagingProxy.updateImage(cimg);
					cimg.updateContents(updatedImage);
					RxLogWriter.LOG.debug("SmileDesign: updateImage: updated ok CImage.imageId: "+cimg.getImageID()+" PatientID: "+m_Patient.getPersonID());
				}
				else
                	RxLogWriter.LOG.debug("SmileDesign: updateImage: skipped, not saved to DB. CImage.imageId: "+cimg.getImageID()+" PatientID: "+m_Patient.getPersonID());
                
                RxLogWriter.LOG.debug("Annotations after updateImage: BEGIN ");
                RxLogWriter.LOG.debug("Annotations after updateImage: END ");				
			} catch (Exception ex) {
	        	RxLogWriter.LOG.debug("SmileDesign::updateImage : failed: \n"+ex);
				RxLogWriter.LOG.catching(ex);
				if(saveToDb)
					bDbFailed = true;
			}    		
	    	}
	    	if(bDbFailed)
	    		JOptionPane.showMessageDialog(m_App.getMainFrame(), "Failed to save image to database\n", "SmileDesign save", JOptionPane.ERROR_MESSAGE);
	        RxLogWriter.LOG.debug("--------------- saveToAnnotation Project: END ----------------\n");
	    }	 
	    
/**
 * Marks every active annotation of the given type as deleted instead of removing it, for example
 * deleteAnno(img, 55) flags all teeth-holder annotations. Nothing happens when getCAnnotations
 * returns null.
 */
private void deleteAnno(CImage cimage, int annoType)
{
	LinkedList<CAnnotation> annos = cimage.getCAnnotations();
	if(annos != null)
	{
		for(CAnnotation ann : cimage.getActiveCAnnotations())
		{
			if(ann.getType() == annoType)
				ann.setDeleted();
		}						
	}
}
	    
	    /**
	     * True only when patient, user, proxy and loader are all set, which after setApp depends
	     * on what the application returned.
	     */
	    public boolean isInit()
	    {
	    	boolean bok =  ( (m_Patient != null ) && m_CUser != null  && m_ImagingProxy != null && m_ImgLoader != null);
	    	if(!bok)
	    		RxLogWriter.LOG.debug("SD DB not initialized");
	    	return bok;
	    }
	
		/**
		 * When not initialized the input is returned unchanged; on an insert failure the error is
		 * shown and null is returned, so callers must handle both outcomes.
		 */
		public CImage saveImage(CImage cimage)
		{
			RxLogWriter.LOG.debug("saveImage()");
			if(!isInit())
				return cimage;
	
			// The current user is both operator and updater; updated date and time are set to 0,
			// and the image is stored as a PNG photo with subtype 0.
			ImageInfo imageInfo = cimage.getImageInfo();
			imageInfo.setPatientID(m_Patient.getPersonID());
			imageInfo.setOperatorID(m_CUser.getPersonID());
			imageInfo.setUpdatedBy(m_CUser.getPersonID());
			imageInfo.setUpdatedDate(0);
			imageInfo.setUpdatedTime(0);
			imageInfo.setImageType(CImage.TYPE_PHOTO);
			imageInfo.setImageSubType(0);
			imageInfo.setImageFormat("png");
			
            CImage savedImage = null; 
            try {

                int wsId = m_App.getClientWorkstation().getDeviceID();

    		    byte[] arrImage = cimage.getArrImage();
            	// The image is inserted for the captured patient, tagged with the client
            	// workstation's device id.
            	savedImage = ImageTools.insertImage(m_ImagingProxy, m_Patient, null, cimage, arrImage, wsId, false);
            	int imageId = savedImage.getImageID();   

				// The size uses integer division, for example 3,500,000 bytes gives 3418 KB and
				// logs 3 MB; anything under 1 MB logs 0.
				RxLogWriter.LOG.debug("SmileDesign: insertImage: ok: patiendId:"+m_Patient.getPersonID()+" imageId "+imageId+" oldId: "+cimage.getImageID()+" packed data size "+arrImage.length/1024/1024+" MB");
				// The input image takes over the saved contents, including the database id, so
				// later saves refer to the stored image.
				cimage.updateContents(savedImage);
				
			} catch (Exception ex) {
	        	RxLogWriter.LOG.debug("SmileDesign: insertImage: failed:\n"+ex);
	        	RxLogWriter.LOG.error("SmileDesign: insertImage: failed: ",ex);
	        	RxLogWriter.LOG.catching(ex);
	        	JOptionPane.showMessageDialog(m_App.getMainFrame(), "Failed to save image to database\n", "SmileDesign image import", JOptionPane.ERROR_MESSAGE);
			}  
            
            return savedImage;
		}
	    
	/**
	 * Returns array list of controls (SmileArea, TeethHolder) loaded from annotations of given CImage  
	 * @param cimage
	 * @return
	 */
	public ArrayList<IControl> loadControls(CImage cimage)
	{
		// Controls come back in the order of the sorted active annotations; each type 55 gives a
		// TeethHolder and each type 56 a SmileArea, so several annotations of one type give
		// several controls. Other types are ignored.
		RxLogWriter.LOG.debug("SmileDesign::loadControls() imageId: "+cimage.getImageID());
		ArrayList<IControl> list = new ArrayList<>();
		
		SmileArea sa = null;
		TeethHolder th = null;
		LinkedList<CAnnotation> annos = new LinkedList<>();
		annos.addAll(cimage.getActiveCAnnotations());
		SmileDesignAnnotation.sortByUpdated(annos);
		// As in saveToAnnotation, a failing sanity check is only logged and loading continues.
		try{SmileDesignAnnotation.sanityCheck(annos, cimage, false);} catch (Exception e) {RxLogWriter.LOG.debug(e);}

		for(CAnnotation anno : annos)
		{
			switch(anno.getType())
			{

			case 55:
				th = SmileDesignAnnotation.createTeethHolderFromAnnotation(anno);
                list.add(th);
				if(DEBUG)
					RxLogWriter.LOG.debug("\n-------------> createTeethHolderFromAnnotation: imageId: "+cimage.getImageID()+anno.toStringShort());				
				if(DEBUG)
				dumpAnnotation(anno);
				break;

			case 56:
				sa  = SmileDesignAnnotation.createSmileAreaFromAnnotation(anno);
				list.add(sa);
				if(DEBUG)
					RxLogWriter.LOG.debug("SmileDesign::loadControls() SMILEAREA added. TYPE: "+anno.getType()+" ID: "+anno.getAnnotationID()+" STATUS: "+anno.getStatus());				
				if(DEBUG)
					RxLogWriter.LOG.debug("createSmileAreaFromAnnotation: ");
				break;

			}
		}

		return list;
	}
	
	/**
	 * Returns History of all previous teethholder (orto / bezier / individual tooth templates) used
	 * @param cimage
	 * @return
	 */
	public static ArrayList<TeethHolder> loadTeethHolderHistory(CImage cimage)
	{
		// Reads getCAnnotations rather than the sorted active list loadControls uses, skips
		// holders that fail to build, and dumps each type 55 annotation to the log.
		ArrayList<TeethHolder> list = new ArrayList<>();

		TeethHolder th = null;		
		LinkedList<CAnnotation> annos = cimage.getCAnnotations();

		for(CAnnotation anno : annos)
		{
			switch(anno.getType())
			{

			case 55:
				th = SmileDesignAnnotation.createTeethHolderFromAnnotation(anno);
				if(th != null)
					list.add(th);
				dumpAnnotation(anno);
				break;
			}
		}
		return list;
	}	
	
	public ArrayList<CDecodedImage> getSmileIntraImages(ImgContext imageContext, CDecodedImage parentImage )
	{
		RxLogWriter.LOG.debug("SmileDesign getSmileIntraImages()");
		// Candidates come from the type 4 list; an image whose parent attribute equals the
		// parent's id is kept.
		ArrayList<CDecodedImage> list = imageContext.getImages(4);
		
		ArrayList<CDecodedImage> sdList = new ArrayList<>();
		int parentImageId = parentImage.getCImage().getImageID();
	    
		for (CDecodedImage cd : list)
		{
			CImage cimg = cd.getCImage();
			// attribute 1114 holds the parent image id of an intra image
			ImageAttrib att = cimg.getAttrib(CImage.AT_SMILEDESIGN_PARENT_PHOTO_ID);
				// A missing attribute becomes -1, so an image without a parent id matches only a
				// parent whose id is -1.
				int attId = (att != null) ?att.getIntValue() : -1;
               if(attId == parentImageId)
               {
            	   sdList.add(cd);
   					RxLogWriter.LOG.debug("got intra iral image getting intra parent: "+parentImageId+" fullSize for :"+cd.getImageID());
               }
		}				
		// The count logged is the size of all type 4 images, not the number of matches returned.
		RxLogWriter.LOG.debug("getSmileIntraImages(): got CImage.TYPE_PHOTO images: "+list.size()+" DONE");
		return sdList;
	}
}
