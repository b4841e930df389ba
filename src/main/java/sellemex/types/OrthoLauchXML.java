/*
 * Builds a DOM document of launch parameters and writes it to a file as indented XML. Each setter
 * creates a fresh element in the shared m_Document, named for one parameter, with the given string
 * as its value attribute, and keeps that element in a field. formDocument then appends those
 * twelve elements under a parameters root in a fixed order and writes the result. Setters must run
 * before formDocument, since it reads the fields at that moment.
 */
package sellemex.types;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ralradex.tools.RxLogWriter;

/**
 * Class to build xml orthoprogram start file
 */
public class OrthoLauchXML implements Serializable
{

   private static final long serialVersionUID = 1L;

   /**
    * Each field holds the element from its latest setter call, or null if it was never set; an
    * earlier element is simply replaced, not removed from any tree.
    */
   private Element           m_Customization_ID;

   private Element           m_PatientId;

   private Element           m_FirstName;

   private Element           m_SecondName;

   private Element           m_BirthDate;

   private Element           m_UpperJawFile;

   private Element           m_LowerJawFile;

   private Element           m_UpperRootsFile;

   private Element           m_LowerRootsFile;

   private Element           m_UpperBoneFile;

   private Element           m_LowerBoneFile;

   private Element           m_4DTrackingFile;

   /**
    * Owner of every element the setters create; a DOM element can only join the tree of the
    * document that created it.
    */
   private Document          m_Document;

   public OrthoLauchXML()
   {
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

      try
      {
         DocumentBuilder db = dbf.newDocumentBuilder();
         m_Document = db.newDocument();
      } catch (ParserConfigurationException e)
      {
         // The exception is logged and not rethrown, so the object is still built, with m_Document
         // left null.
         RxLogWriter.LOG.catching(e);
      }
   }

   public void formDocument(String filePath)
   {
      try
      {
         // The root is created afresh on each call, but a document takes only one root element, so
         // formDocument is a one-call-per-instance step.
         Element parameters = m_Document.createElement("parameters");

         // The identity elements go in as set, with no empty default, so the caller sets these
         // five first.
         parameters.appendChild(m_Customization_ID);
         parameters.appendChild(m_PatientId);

         parameters.appendChild(m_FirstName);
         parameters.appendChild(m_SecondName);
         parameters.appendChild(m_BirthDate);

         // Each unset file element is created with an empty value, so the output lists all seven
         // file entries; for example, an unset upper jaw yields Filename_UpperJaw with value="".
         if (m_UpperJawFile == null)
            setUpperJawFile("");
         parameters.appendChild(m_UpperJawFile);

         if (m_LowerJawFile == null)
            setLowerJawFile("");
         parameters.appendChild(m_LowerJawFile);

         if (m_UpperRootsFile == null)
            setUpperRootsFile("");
         parameters.appendChild(m_UpperRootsFile);

         if (m_LowerRootsFile == null)
            setLowerRootsFile("");
         parameters.appendChild(m_LowerRootsFile);

         if (m_UpperBoneFile == null)
            setUpperBoneFile("");
         parameters.appendChild(m_UpperBoneFile);

         if (m_LowerBoneFile == null)
            setLowerBoneFile("");
         parameters.appendChild(m_LowerBoneFile);

         if (m_4DTrackingFile == null)
            set4DTrackingFile("");
         parameters.appendChild(m_4DTrackingFile);

         m_Document.appendChild(parameters);

         // Try-with-resources closes the stream after the transform, including when the transform
         // throws; any existing file at filePath is overwritten.
         try (FileOutputStream fileWriter = new FileOutputStream(filePath))
         {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Setting omit to no keeps the XML declaration line at the top of the file.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(m_Document), new StreamResult(fileWriter));
         }
      } catch (TransformerConfigurationException e)
      {
         // All three failure kinds are only logged, so the caller gets no exception or result
         // telling it whether the file was written.
         RxLogWriter.LOG.catching(e);
      } catch (TransformerException e)
      {
         RxLogWriter.LOG.catching(e);
      } catch (IOException e)
      {
         RxLogWriter.LOG.catching(e);
      }
   }

   /**
    * Getters return the live element, so changing its attribute before formDocument changes what
    * is written.
    */
   public Element getCustomizationId()
   {
      return m_Customization_ID;
   }

   /**
    * The element is named Customization_ID and the argument becomes its value attribute; a later
    * call makes a new element rather than editing the old one.
    */
   public void setCustomizationId(String customization_ID)
   {
      m_Customization_ID = m_Document.createElement("Customization_ID");
      m_Customization_ID.setAttribute("value", customization_ID);
   }

   public Element getPatientId()
   {
      return m_PatientId;
   }

   public void setPatientId(String patientId)
   {
      m_PatientId = m_Document.createElement("Patient_ID");
      m_PatientId.setAttribute("value", patientId);
   }

   public Element getFirstName()
   {
      return m_FirstName;
   }

   public void setFirstName(String firstName)
   {
      m_FirstName = m_Document.createElement("Patient_FirstName");
      m_FirstName.setAttribute("value", firstName);
   }

   public Element getSecondName()
   {
      return m_SecondName;
   }

   public void setSecondName(String secondName)
   {
      m_SecondName = m_Document.createElement("Patient_SecondName");
      m_SecondName.setAttribute("value", secondName);
   }

   public Element getBirthDate()
   {
      return m_BirthDate;
   }

   public void setBirthDate(String birthDate)
   {
      m_BirthDate = m_Document.createElement("Patient_DateOfBirth");
      m_BirthDate.setAttribute("value", birthDate);
   }

   public Element getUpperJawFile()
   {
      return m_UpperJawFile;
   }

   /**
    * formDocument also calls this with an empty string when the field is null.
    */
   public void setUpperJawFile(String upperJawFile)
   {
      m_UpperJawFile = m_Document.createElement("Filename_UpperJaw");
      m_UpperJawFile.setAttribute("value", upperJawFile);
   }

   public Element getLowerJawFile()
   {
      return m_LowerJawFile;
   }

   public void setLowerJawFile(String lowerJawFile)
   {
      m_LowerJawFile = m_Document.createElement("Filename_LowerJaw");
      m_LowerJawFile.setAttribute("value", lowerJawFile);
   }

   public Element getUpperRootsFile()
   {
      return m_UpperRootsFile;
   }

   public void setUpperRootsFile(String upperRootsFile)
   {
      m_UpperRootsFile = m_Document.createElement("Filename_UpperRoots");
      m_UpperRootsFile.setAttribute("value", upperRootsFile);
   }

   public Element getLowerRootsFile()
   {
      return m_LowerRootsFile;
   }

   public void setLowerRootsFile(String LowerRootsFile)
   {
      m_LowerRootsFile = m_Document.createElement("Filename_LowerRoots");
      m_LowerRootsFile.setAttribute("value", LowerRootsFile);
   }

   public Element getUpperBoneFile()
   {
      return m_UpperBoneFile;
   }

   public void setUpperBoneFile(String upperBoneFile)
   {
      m_UpperBoneFile = m_Document.createElement("Filename_UpperBone");
      m_UpperBoneFile.setAttribute("value", upperBoneFile);
   }

   public Element getLowerBoneFile()
   {
      return m_LowerBoneFile;
   }

   public void setLowerBoneFile(String lowerBoneFile)
   {
      m_LowerBoneFile = m_Document.createElement("Filename_LowerBone");
      m_LowerBoneFile.setAttribute("value", lowerBoneFile);
   }

   public Element get4DTrackingFile()
   {
      return m_4DTrackingFile;
   }

   /**
    * Passing an empty string gives the same output as never calling this, since formDocument then
    * fills in an empty value itself.
    */
   public void set4DTrackingFile(String _4DTrackingFile)
   {
      m_4DTrackingFile = m_Document.createElement("Filename_4DTracking");
      m_4DTrackingFile.setAttribute("value", _4DTrackingFile);
   }

   /*
    * Testing
    */
   public static void main(String[] args) throws Exception
   {
      // Sample run that sets every parameter and writes orth.xml in the working directory; the
      // empty tracking name shows up as an empty value attribute.
      OrthoLauchXML xml = new OrthoLauchXML();
      xml.setCustomizationId("TALTALOR");
      xml.setPatientId("12345");
      xml.setFirstName("Millie");
      xml.setSecondName("Vanilli");
      xml.setBirthDate("19780612");
      xml.setUpperJawFile("upperJaw.stl");
      xml.setLowerJawFile("lowerJaw.stl");
      xml.setUpperBoneFile("upperBone.stl");
      xml.setLowerBoneFile("lowerBone.stl");
      xml.setUpperRootsFile("upperRoots.stl");
      xml.setLowerRootsFile("lowerRoots.stl");
      xml.set4DTrackingFile("");
      xml.formDocument("orth.xml");
   }
}
