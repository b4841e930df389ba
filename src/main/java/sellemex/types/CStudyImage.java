/*
 * Links a study image record to its image and to a decoded form of that image; the decoded image
 * is transient, so after deserialization only the record and image remain.
 */
package sellemex.types;

import java.io.Serializable;

import sellemex.typesg.StudyImage;

public class CStudyImage implements Serializable {
    
    private StudyImage m_StudyImage;
    private CImage m_CImage;
    private transient CDecodedImage m_CDImage;
    
    private CStudyImage() {}
    
    public CStudyImage(StudyImage studyImage){
        m_StudyImage = studyImage;
    }
    
    public void setCImage(CImage cimage){
    	m_CImage = cimage;
    }

    /**
     * Also takes the image from the decoded one and registers this object with it, so both sides
     * point at each other.
     */
    public void setCDecodedImage(CDecodedImage cdimage){
        m_CImage = cdimage.getCImage();
        m_CDImage = cdimage;
        cdimage.setIsInStudy(this);
    }


    public StudyImage getStudyImage(){
        return m_StudyImage;
    }
    
    public void setStudyImage(StudyImage studyImage)
    {
    	m_StudyImage = studyImage;
    }

    public CDecodedImage getCDecodedImage() {
    	return m_CDImage;
    }
    
}
