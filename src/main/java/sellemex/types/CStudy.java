/*
 * Pairs a stored study record with the template that holds its images, plus a lock flag kept only
 * in memory of this object. Image lookups never touch the study record: they go through the
 * template's template images, each of which owns a list of study images. Study, template and lock
 * state are independent fields, so replacing the study leaves the template and its images
 * unchanged.
 */
package sellemex.types;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import sellemex.typesg.Study;

public class CStudy implements Serializable{
    
    
    private Study m_Study;
    private CTemplate m_CTemplate;
    private boolean m_IsLocked;
    
    private CStudy() {}
    
    public CStudy(Study study, CTemplate ctemplate){
        m_Study = study;
        m_CTemplate = ctemplate;
    }
    
    public CTemplate getCTemplate(){
        return m_CTemplate;
    }
    
    /**
     * Yields 0 rather than failing when no study record is set.
     */
    public int getStudyID(){
        int id = 0;
        
        if(m_Study != null)
            id = m_Study.getStudyID();
        
        return id;
    }

    public Study getStudy(){
        
        
        return m_Study;
    }
    
    
    public void setStudy(Study study)
    {
    	m_Study = study;
    }
    
	public LinkedList<CTemplateImage> getCTemplateImages() {
		if(m_CTemplate == null)
			return new LinkedList<CTemplateImage>();
		return m_CTemplate.getCTemplateImages();
	}
    
	/**
	 * Scans template images in list order, then each one's study images, and returns the first
	 * whose study image ID equals the given ID; null when there is no template, no image list or
	 * no match.
	 */
	public CStudyImage findImageByID(int imageID){

        if(m_CTemplate == null)
        	return null;
        LinkedList<CTemplateImage> ctemplateImages = m_CTemplate.getCTemplateImages();
        if(ctemplateImages == null)
        	return null;
        
        Iterator<CTemplateImage> ctiiIt = ctemplateImages.iterator();
        
        while(ctiiIt.hasNext()){
        	CTemplateImage ctimage = ctiiIt.next();
        	LinkedList<CStudyImage> cstudyImages = ctimage.getCStudyImages();
        	
        	Iterator<CStudyImage> csi = cstudyImages.iterator();
        	
        	while(csi.hasNext()){
        		CStudyImage csimage = csi.next();
        		
        		if(csimage.getStudyImage().getImageID() == imageID)
        			return csimage;
        	}
        }
        
        return null;
    }
    
    
	/**
	 * The flag is only stored and returned; no method here checks it.
	 */
	public boolean isLocked(){
		return m_IsLocked;
	}
	
	public void setIsLocked(boolean isLocked){
		m_IsLocked = isLocked;
	}
}
