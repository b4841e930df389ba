/*
 * Extends the image content type with a patient Person and several String-keyed Hashtables, and
 * gives access to the inherited annotation table and attribute list. Most accessors hand out or
 * store the table reference directly, so callers see and change the same maps. Reading the patient
 * or the attribute list first resets their IDs to zero in place, and setAnnotations keeps the
 * current table when given null.
 */
package sellemex.tools;

import java.util.Hashtable;
import java.util.LinkedList;

import sellemex.typesg.Annotation;
import sellemex.typesg.AnnotationVertex;
import sellemex.typesg.ImageAttrib;

import solmetra.typesg.Person;

public class CloudContent3D extends CImageContent
{
    private Person                              m_Patient = new Person();
    private Hashtable<String,Integer>   m_separateSMs = new Hashtable<String,Integer>();
    private Hashtable<String,double[]>  m_separateSMsOrigOrients = new Hashtable<String,double[]>();
    private Hashtable<String,String>  m_separateSMsAttachments = new Hashtable<String,String>();
    /**
     * Maps each String key to its own annotation table, in which each annotation holds its linked
     * list of vertices.
     */
    private Hashtable<String,Hashtable<Annotation,LinkedList<AnnotationVertex>>>
            m_separateSMsAnnotations = new Hashtable<String,Hashtable<Annotation,LinkedList<AnnotationVertex>>>();
    private Hashtable<String,Integer> m_relatedSurfaceModels = new Hashtable<String,Integer>();
    private Hashtable<String,String>    cadcamCaseFiles = new Hashtable<String,String>();
    private Hashtable<String,Integer>   binaryAttachments = new Hashtable<String,Integer>();
    
    
    public Hashtable<Annotation, LinkedList<AnnotationVertex>> getAnnotations()
    {
        return m_CAnnotations;
    }

    public void setAnnotations(Hashtable<Annotation, LinkedList<AnnotationVertex>> annotations)
    {
        // A null argument is ignored and the existing table stays, unlike the other setters here,
        // which store null as given.
        if( annotations != null )
        {
            m_CAnnotations = annotations;
        }
    }
    
    @Override
    public LinkedList<ImageAttrib> getImageAttribs() 
    {
        // Every attribute in the inherited list gets its ID set to zero on the stored object
        // before the list itself is returned, so the change persists after the call.
        for (ImageAttrib attrib : m_ImageAttribs) 
        {
            attrib.setAttribID(0);
        }
        return m_ImageAttribs;
    }

    public void setPatient(Person patient) 
    {
        m_Patient = patient;
    }

    public Person getPatient() 
    {
        // As with the attributes, the ID is cleared on the held Person itself; a null patient is
        // returned unchanged.
        if( m_Patient != null )
        {
            m_Patient.setPersonID(0);
        }
        return m_Patient;
    }


    public Hashtable<String, Integer> getSeparateSMs()
    {
    	return m_separateSMs;
    }


    public void setSeparateSMs(Hashtable<String, Integer> separateSMs)
    {
    	// Stores the given table by reference; a Hashtable accepts no null keys or values, so
    	// every entry put into it must be non-null.
    	m_separateSMs = separateSMs;
    }

    public Hashtable<String, double[]> getSeparateSMsOrigOrients()
    {
    	return m_separateSMsOrigOrients;
    }


    public void setSeparateSMsOrigOrients(Hashtable<String, double[]> separateSMsOrigOrients)
    {
    	m_separateSMsOrigOrients = separateSMsOrigOrients;
    }

    public Hashtable<String, String> getSeparateSMsAttachments()
    {
    	return m_separateSMsAttachments;
    }

    public void setSeparateSMsAttachments(Hashtable<String, String> separateSMsAttachments)
    {
		m_separateSMsAttachments = separateSMsAttachments;
	}
	public Hashtable<String, Hashtable<Annotation, LinkedList<AnnotationVertex>>> getSeparateSMsAnnotations()
    {
		return m_separateSMsAnnotations;
	}

	public void setSeparateSMsAnnotations(Hashtable<String, Hashtable<Annotation, LinkedList<AnnotationVertex>>> separateSMsAnnotations)
    {
		m_separateSMsAnnotations = separateSMsAnnotations;
	}

	public Hashtable<String, Integer> getRelatedSurfaceModels()
    {
		return m_relatedSurfaceModels;
	}

	public void setRelatedSurfaceModels(Hashtable<String, Integer> relatedSurfaceModels)
    {
		m_relatedSurfaceModels = relatedSurfaceModels;
	}

    public Hashtable<String, String> getCadcamCaseFiles()
    {
        return cadcamCaseFiles;
    }

    public void setCadcamCaseFiles(Hashtable<String, String> cadcamCaseFiles)
    {
        this.cadcamCaseFiles = cadcamCaseFiles;
    }

    public Hashtable<String, Integer> getBinaryAttachments()
    {
        return binaryAttachments;
    }

    public void setBinaryAttachments(Hashtable<String, Integer> binaryAttachments)
    {
        this.binaryAttachments = binaryAttachments;
    }
}
