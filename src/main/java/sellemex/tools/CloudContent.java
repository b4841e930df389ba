/*
 * Holds one serializable bundle of three linked lists of image records and a patient Person. Each
 * setter stores the given reference as is, so a list may be shared with the caller or replaced by
 * null. Reading the patient also zeroes its person ID.
 */
package sellemex.tools;

import java.io.Serializable;
import java.util.LinkedList;

import sellemex.typesg.ImageInfo;

import solmetra.typesg.Person;

public class CloudContent implements Serializable
{
    private LinkedList<ImageInfo> m_ImageInfos = new LinkedList<ImageInfo>();
    private LinkedList<CImagePOJO> m_ImagePOJOs = new LinkedList<CImagePOJO>();
    private LinkedList<CImagePOJOLists> m_ImagePOJOLists = new LinkedList<CImagePOJOLists>();
    private Person m_Patient = new Person();
    
    public CloudContent()
    {
    }
    
    public void setImageInfos(LinkedList<ImageInfo> iis)
    {
        m_ImageInfos = iis;
    }
    
    public LinkedList<ImageInfo> getImageInfos()
    {
        return m_ImageInfos;
    }
    
    public void setImagePOJOs(LinkedList<CImagePOJO> pojos)
    {
        m_ImagePOJOs = pojos;
    }
    
    public LinkedList<CImagePOJO> getImagePOJOs()
    {
        return m_ImagePOJOs;
    }
    
    public void setImagePOJOLists(LinkedList<CImagePOJOLists> pojoLists)
    {
        m_ImagePOJOLists = pojoLists;
    }
    
    public LinkedList<CImagePOJOLists> getImagePOJOLists()
    {
        return m_ImagePOJOLists;
    }
    
    public void setPatient(Person patient)
    {
        m_Patient = patient;
    }

    public Person getPatient()
    {
        // The ID is reset on the stored Person itself, not on a copy, so every call changes the
        // held object; a null patient is returned as null.
        if( m_Patient != null )
        {
            m_Patient.setPersonID(0);
        }
        return m_Patient;
    }

}
