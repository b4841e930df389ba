/*
 * Builds the local folder and file paths used to exchange cases with the DDX service, and reads
 * its XML responses into case objects. The path helpers pick an app-data subfolder that depends on
 * the OS, create it on first use and append a file name; the import path can add a folder per
 * case. Response fields are read through evaluateFirstValue, which parses the file again for each
 * XPath query and returns an empty string when nothing matches or anything fails, so callers treat
 * empty as missing and often put "..." in its place. getCase and parseNewCase turn one response
 * into a CCase, getFilesOfCase lists the files of a case, parseCasesBulkXMLFile maps a bulk case
 * list through the Simple XML Persister, and setNotesData writes case details into a Swing text
 * area.
 */
package belsatec.ddx;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTextArea;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;

import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

/**
 * Holds only static helpers and no state; each path helper creates its own folder, so no setup
 * call is needed first.
 */
public class DDXTools{
  /**
   * Create the export file path of a Romexis image
   */
  public static String createImageFileNameWithPath(ImageInfo imgInfo, LinkedList<ImageAttrib> attribs) {
    String fullPathName = "";
    //some attributes can be used to create file name
    String fileName = createImageFileName(imgInfo,attribs);
    // The export folder is created here if it is missing, so the returned path can be written to
    // unless folder creation failed.
    fullPathName = createExportCasePath(fileName);    
    return fullPathName;
  }
   /**
    * The name comes only from type-3 attributes: their string value gets a "2D_" or "3D_" prefix,
    * and a later type-3 attribute replaces an earlier one. Without any type-3 attribute the name
    * falls back to the patient and image IDs, e.g. patient 12 and image 345 give "2D_12_345".
    */
   public static String createImageFileName(ImageInfo imgInfo,LinkedList<ImageAttrib> attribs) {
    String fileName = "";
    int type = 0;
     //loop through attributes
    for (ImageAttrib att : attribs) {
      
      type = att.getAttribType();
      // The listed types are skipped on purpose; any other type except 3 is ignored too, because
      // no branch handles it.
      if (type == 1 || type == 101 || type == 300 || type == 1400 || type == 1420 || type == 1440 || type == 1460 || type == 1480) {
        // these attributes are not used in the file name
      } else if (type == 3) {
        //DOCUMENTS are numbered with SERIES
        if (imgInfo.getImageType() != 5 && imgInfo.getImageType() != 8) {
          // Image types other than 5 and 8 get the 2D prefix, and continue keeps the 3D assignment
          // below from overwriting it.
          fileName = "2D_" + att.getStringValue();
          continue;
        }
        // Reached only for image types 5 and 8, whose value gets the 3D prefix.
        if (type == 3) {
          fileName = "3D_" + att.getStringValue();       
        } 
      } 
    }
    //in case of no valid attrib found, create NAME from patient_ID and image_ID
    if (fileName.isEmpty()) {
      // An empty name here means no type-3 attribute was seen, because every attribute value gets
      // a prefix and so never leaves the name empty.
      int imgID = imgInfo.getImageID();
      int patID = imgInfo.getPatientID();
      fileName = "2D_" + patID + "_" + imgID;
    }
    return fileName;
  }
  /**
   * Get the list of files of a case from an XML document
   * @param docum
   */
  public static ArrayList<CaseFileXML> getFilesOfCase(Document docum) {
    // Collects src, created and originator values into three separate lists and then joins them by
    // index, so the i-th src is paired with the i-th created and i-th originator. Each file
    // element is expected to carry all three children with text; a missing created or originator
    // shifts the pairing, or makes get(i) throw when a list is shorter.
    String expression ="";
    ArrayList<CaseFileXML> caseFiles = new ArrayList<CaseFileXML>();
    // One XPath instance serves all three queries, and each expression is compiled when it is
    // used.
    XPath xPath =  XPathFactory.newInstance().newXPath();
      
    expression = "//response/files/file/src";
    NodeList nodeList = null;
    try {
      // If this first expression fails to compile, nodeList stays null, no sources are read and
      // the method returns an empty list.
      nodeList = (NodeList)xPath.compile(expression).evaluate(docum, XPathConstants.NODESET);
    } catch (XPathExpressionException e) {
    }
    ArrayList<String> sources = new ArrayList<String>();
    if (nodeList != null) {
      for (int i = 0; i < nodeList.getLength(); i++) {
        Node firstNode = nodeList.item(i);
        firstNode.getNodeType();
        // getFirstChild is the element's text node; an empty element has none, so each matched
        // element must contain text.
        String srcName = firstNode.getFirstChild().getNodeValue();
        sources.add(srcName);
      }
    } 
    
    //  read created date;
    expression = "//response/files/file/created";
    try {
      nodeList = (NodeList)xPath.compile(expression).evaluate(docum, XPathConstants.NODESET);
    } catch (XPathExpressionException e) {
    }
    ArrayList<String> createdL = new ArrayList<String>();
    if (nodeList != null) {
      for (int i = 0; i < nodeList.getLength(); i++) {
        Node firstNode = nodeList.item(i);
        firstNode.getNodeType();
        String value = firstNode.getFirstChild().getNodeValue();
        createdL.add(value);
      }
    } 
    //read originator
    expression = "//response/files/file/originator";
    try {
      nodeList = (NodeList)xPath.compile(expression).evaluate(docum, XPathConstants.NODESET);
    } catch (XPathExpressionException e) {
    }
    ArrayList<String> originators = new ArrayList<String>();
    if (nodeList != null) {
      for (int i = 0; i < nodeList.getLength(); i++) {
        Node firstNode = nodeList.item(i);
        firstNode.getNodeType();
        String value = firstNode.getFirstChild().getNodeValue();
        originators.add(value);
      }
    }
    //
    // create CaseFiles
    //
    if (sources.size() > 0) {
      for (int i = 0; i < sources.size(); i++) {
        CaseFileXML caseFile = new CaseFileXML();
        caseFile.setImage_name(sources.get(i));
        caseFile.setImage_created(createdL.get(i));
        caseFile.setImage_originator(originators.get(i));
        caseFiles.add(caseFile);
      }
    }
    return caseFiles;
  }

  
   /**
    * Extract value from XML file
    * @param match
    * @param source
    * @return String
    */
   public static String evaluateFirstValue(String match, InputSource source)  {
       // Returns the string value of the first node the expression selects, or an empty string
       // when nothing matches or parsing fails, and the failure is only logged. The source is
       // parsed again on every call, so an InputSource built from a file name can be passed
       // repeatedly: the parser reopens its system ID each time.
       String value = "";
       XPath xpath = XPathFactory.newInstance().newXPath();
       try {    
           DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
           factory.setNamespaceAware(true);
           // do not resolve external entities of the received XML
           factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
           factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
           // If the parser does not recognize one of these features, setFeature throws, and every
           // query made through this method returns an empty string.
           factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
           Document doc = factory.newDocumentBuilder().parse(source);
           value = xpath.evaluate(match, doc);
       } catch (XPathExpressionException ex) {
           RxLogWriter.LOG.catching(ex);
       } catch (ParserConfigurationException | SAXException | IOException ex) {
           RxLogWriter.LOG.catching(ex);
       }  
       return value;  
   }
   
   public static String getCasesXMLName() {
     // The cases list sits in the DDX case folder, which createCasePath creates when it is
     // missing.
     String XMLFileName = DDXTools.createCasePath("DDXCases.xml");
     return XMLFileName;
   }
   
   /**
    * Returns the export folder followed by name, creating the folder first if needed; a failed
    * mkdirs is only logged and the path is still returned.
    */
   public static String createExportCasePath(String name) {
	   	String exportFilePath = null;
	    String folderName = DDXTools.getDDXExportFolder();
	    File caseFolder = new File(folderName);
	    if (!caseFolder.exists()) {
	    	if (!caseFolder.mkdirs()) {
	    	  RxLogWriter.LOG.debug("FAILED TO CREATE export folder " + caseFolder.getAbsolutePath());
	    	}else {
	    	  // With ownerOnly set to false the execute permission applies to every user, and the
	    	  // boolean result is ignored.
	    	  caseFolder.setExecutable(true,false); //must be for all users
	    	}
	    }
	    exportFilePath = folderName + name;
	    return exportFilePath;
   }
   /**
    * Adds caseID as a subfolder of the import folder when it is not empty, e.g. caseID "77" and
    * name "a.stl" give the import folder, then "77", a separator and "a.stl". caseID must not be
    * null, because isEmpty is called on it.
    */
   public static String createImportFilePath(String caseID,String name) {
	   	String exportFilePath = null;
	    String folderName = DDXTools.getDDXImportFolder();
	    if (!caseID.isEmpty()) {
	    	folderName = folderName + caseID + FileTools.getFileSeparator();
	    }
	    File importFolder = new File(folderName);
		    if (!importFolder.exists()) {
		    	if (!importFolder.mkdirs()) {
		    	  RxLogWriter.LOG.debug("FAILED TO CREATE import folder " + importFolder.getAbsolutePath());
		    	}else {
		    	  importFolder.setExecutable(true,false); //must be for all users
		    	}
		    }
	    exportFilePath = folderName + name;
	    return exportFilePath;
   }
   /**
    * create FolderPath for Tokens and parsed caseIDs
    * @return String
    */
   public static String getDDXCaseFolder() {
       // Windows and the other systems use different subpaths under the app-data folder; both end
       // with a separator, so callers append a file name directly.
       String folderPath = null;
       if (RxTools.isWindowsOS()) {
           folderPath = FileTools.getAppDataFolder() + "\\Planmeca\\Romexis\\DDXCases\\";
       } else {
           folderPath = FileTools.getAppDataFolder() + "/Romexis/DDXCases/";
       }
       return folderPath;   
   }
   /**
    * The name is "Case_token_", the given name, then the date and time strings from RxTimeTools,
    * all joined by underscores, inside the export folder.
    */
   public static String createTokenFilePath(String fileName) {
   	String tokenFilePath = null;
    String folderName = DDXTools.getDDXExportFolder();
    File caseFolder = new File(folderName);
    if (!caseFolder.exists()) {
      if (!caseFolder.mkdirs()) {
    	RxLogWriter.LOG.debug("FAILED TO CREATE export folder " + caseFolder.getAbsolutePath());
      }else {
    	caseFolder.setExecutable(true,false); //must be for all users
      } 
    }
    tokenFilePath = folderName + "Case_token_"+fileName+"_"+ RxTimeTools.getDateString() +"_" + RxTimeTools.getTimeString();
    return tokenFilePath;
  }
  /**
   * Handles the folder the same way as createTokenFilePath, but uses the "Case_images_" prefix.
   */
  public static String createNamesOfImagesFilePath(String fileName) {
    String tokenFilePath = null;
    String folderName = DDXTools.getDDXExportFolder();
    File caseFolder = new File(folderName);
    if (!caseFolder.exists()) {
      if (!caseFolder.mkdirs()) {
        RxLogWriter.LOG.debug("FAILED TO CREATE export folder " + caseFolder.getAbsolutePath());
      }else {
        caseFolder.setExecutable(true,false); //must be for all users
      } 
    }
    tokenFilePath = folderName + "Case_images_"+fileName+"_"+ RxTimeTools.getDateString() +"_" + RxTimeTools.getTimeString();
    return tokenFilePath;
  }
   /**
    * create FolderPath for files sent to DDX
    * @return String
    */
   public static String getDDXExportFolder() {
	   String folderPath = null;
	   if (RxTools.isWindowsOS()) {
	       folderPath = FileTools.getAppDataFolder() + "\\Planmeca\\Romexis\\DDXExport\\";
	   } else {
	       folderPath = FileTools.getAppDataFolder() + "/Romexis/DDXExport/";
	   }
	   return folderPath;   
   }
   /**
    * create FolderPath for files received from DDX
    * @return String
    */
   public static String getDDXImportFolder() {
 	   // Lies beside the export and case folders under the same app-data root.
 	   String folderPath = null;
 	   if (RxTools.isWindowsOS()) {
 	       folderPath = FileTools.getAppDataFolder() + "\\Planmeca\\Romexis\\DDXImport\\";
 	   } else {
 	       folderPath = FileTools.getAppDataFolder() + "/Romexis/DDXImport/";
 	   }
 	   return folderPath;   
    }
   /**
    * Same creation and logging steps as createExportCasePath, but under the case folder, where the
    * cases list and parsed case files are kept.
    */
   public static String createCasePath(String name) {
	   	String caseFilePath = null;
	    String folderName = DDXTools.getDDXCaseFolder();
	    File caseFolder = new File(folderName);
	    if (!caseFolder.exists()) {
	    	if (!caseFolder.mkdirs()) {
	    	  RxLogWriter.LOG.debug("FAILED TO CREATE export folder " + caseFolder.getAbsolutePath());
	    	}else {
	    	  caseFolder.setExecutable(true,false); //must be for all users
	    	}
	    }
	    caseFilePath = folderName + name;
	    return caseFilePath;
   }
   
   /**
    * Parse single Case from a Case XML file
    * @param fileName
    * @param ddxcases
    * @param labID
    * @param strPID
    * @param errMsg
    * @return parsed case or null on error
    */
   public static CCase getCase(String fileName, Cases ddxcases,String labID,String strPID,StringBuffer errMsg) {
	    // Checks the response for an error element first, then parses the file once into a DOM for
	    // the file list, while each single field is read through evaluateFirstValue, which parses
	    // the file again. Each failure appends to errMsg and returns null; missing optional fields
	    // become "...".
	    InputSource source = new InputSource(fileName);
	    // An error element with any text stops the parse, and its error_message is copied into
	    // errMsg.
	    String error = evaluateFirstValue("//response/error", source);
	    if (!error.isEmpty()) {
	      String error_message = evaluateFirstValue("//response/error_message", source);
	      errMsg.append("Error_messagenum: " + error_message + " Cancel getCase()");
	      return null;
	    }

	    // XML <--> CLASS
	    DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
	    DocumentBuilder builder = null;
	    try {
	      // do not resolve external entities of the received XML
	      builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	      builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	      // Entity references stay as nodes in the tree instead of being replaced by their text.
	      builderFactory.setExpandEntityReferences(false);
	      builder = builderFactory.newDocumentBuilder();
	    } catch (ParserConfigurationException e) {
	      RxLogWriter.LOG.catching(e);
	      errMsg.append("Could not create XML DocumentBuilder instance. Cancel getCase()");
	      return null;
	    }
	    Document document = null;
	    try {
	      document = builder.parse(source);
	    } catch (SAXException e) {
	      RxLogWriter.LOG.catching(e);
	      errMsg.append("(ERROR) SAXException in XML file. Cancel getCase().");
	      return null;
	    } catch (IOException e) {
	      RxLogWriter.LOG.catching(e);
	      errMsg.append("(ERROR) IOException in XML file. Cancel getCase().");
	      return null;
	    }
	    // The case ID is the only required field at this point; without it the method returns
	    // null.
	    String caseIDSelected = evaluateFirstValue("//response/id", source);
	    if (caseIDSelected.isEmpty()) {
	      errMsg.append("(ERROR on getCase()) Case ID is empty!  \r\n");
	      return null;
	    }
	    
	    //parse the patient name from DDX here
	    String last_name = evaluateFirstValue("//response/patient/last_name", source);
	    if (last_name.isEmpty()) last_name = "...";
	    String first_name = evaluateFirstValue("//response/patient/first_name", source);
	    if (first_name.isEmpty()) first_name = "...";
	    // The name is joined last name first, e.g. "Doe" with no first name gives "Doe,...".
	    String patName = last_name + "," + first_name;      
	    ArrayList<CaseFileXML> caseFiles = getFilesOfCase(document);
	    // The file list reaches ddxcases as a side effect; a null ddxcases just skips this step.
	    if (ddxcases != null) ddxcases.setCaseFiles(caseFiles);
	    
	    //optional fields
	    String addDate = evaluateFirstValue("//response/add_date", source);
	    if (addDate.isEmpty()) addDate = "...";
	    String practiceIDSelected = evaluateFirstValue("//response/practice_id", source);
	    if (practiceIDSelected.isEmpty()) practiceIDSelected = "...";
	    String updateDate = evaluateFirstValue("//response/update_date", source);
	    if (updateDate.isEmpty()) updateDate = "...";
	    String cancelDate = evaluateFirstValue("//response/cancelled_date", source);
	    if (cancelDate.isEmpty()) cancelDate = "...";
	    String respose = evaluateFirstValue("//response/status", source);
	    if (respose.isEmpty()) respose = "...";
	    String externalID = evaluateFirstValue("//response/patient/id", source);
	    // Without a patient id the fallback carries the caller's strPID, e.g. strPID "42" gives
	    // "...42".
	    if (externalID.isEmpty()) externalID = "..." + strPID;
	     
	    CCase cc = new CCase();
	    // labID comes from the caller, not from the response.
	    cc.setLab_id(labID);
	    cc.setCase_id(caseIDSelected);
	    cc.setPractice_id(practiceIDSelected);
	    cc.setAdd_date(addDate);
	    cc.setUpdate_date(updateDate);
	    cc.setCancelled_date(cancelDate);
	    cc.setStatus(respose);
	    cc.setPatient_external_id(externalID);
	    cc.setPatient_name(patName);
	   
	    return cc;
	  }
   
   /**
    * Parse new LIST of 3M DDX Lab Route cases XML file
    *
    * @param fileName
    * @param casesToShow
    * @param listCaseXML
    * @param errMsg
    * @return true if succesfull
    */
   public static boolean parseCasesBulkXMLFile(String fileName,ArrayList<CaseXML> casesToShow,List<CaseXML> listCaseXML,StringBuffer errMsg) {
       // Reads the whole file into CaseListXMLBulk with the Simple XML Persister and copies each
       // entry into a new CaseXML. That object is added to both casesToShow and listCaseXML, so
       // the two lists share the same instances.
       boolean bResult = true;
       File source = null;
       //null args check
       if (casesToShow == null) {
           errMsg.append("ERROR: casesToShow =null in parseCasesBulkXMLfile()!");
           return false;
       }
       if (listCaseXML == null) {        
           errMsg.append("ERROR: list of case XML = null (parseCasesBulkXMLfile) !");
           return false;
       }       
       try {
           Serializer serializer = new Persister();
           source = new File(fileName);
           CaseListXMLBulk casesHolder = serializer.read(CaseListXMLBulk.class, source);
           // A null holder adds nothing, and the method still returns true.
           if (casesHolder != null) {
               List<CaseXMLBulk> caseList = casesHolder.getCaseList();
               for (CaseXMLBulk caseBulk : caseList) {
                   CaseXML caseddx = new CaseXML();
                   caseddx.setCase_id(caseBulk.getId());
                   caseddx.setLab_id(caseBulk.getLab_id());
                   caseddx.setPatient_external_id(caseBulk.getPatient_external_id());
                   caseddx.setPatient_name(caseBulk.getPatientName());
                   caseddx.setStatus(caseBulk.getStatus());
                   caseddx.setAdd_date(caseBulk.getAdd_date());
                   caseddx.setUpdate_date(caseBulk.getUpdate_date());
                   // The lab element is optional; without it appName is left unset.
                   if (caseBulk.getLab() != null) {
                     caseddx.setAppName(caseBulk.getLab().getName());
                   }
                   casesToShow.add(caseddx);
                   listCaseXML.add(caseddx);
               }
           }
       } catch (Exception eXML) {
           // Any failure logs the error, deletes the source file and returns false; entries added
           // before the failure stay in both lists.
           RxLogWriter.LOG.error(eXML);
           if (source != null) {
               if (!source.delete()) RxLogWriter.LOG.debug("Failed to delete file: " + fileName);
           }
           bResult = false;
       }
       return bResult;
   }
   
	/**
	 * Parse informations of in data for POST TOKEN and POST CASE
	 * @param xmlFileName
	 * @param errMsg
	 * @return
	 */
   public static CCase parseNewCase(String xmlFileName, StringBuffer errMsg) {
	// XML <--> CLASS
		InputSource source = new InputSource(xmlFileName);
		if (source == null) {
			errMsg.append("(Error) Could not attach to XML file: " + xmlFileName + ".\r\n");
			return null;
		}
		// A missing case ID or lab ID is reported in errMsg but does not stop the parse, and a
		// CCase is still returned, so callers must check errMsg before sending files.
		String caseIDSelected = evaluateFirstValue("//response/id", source);
		if (caseIDSelected.isEmpty()) {
			errMsg.append("(Error) case ID is empty!  Can not send file(s).\r\n");
		}
	
		String labIDSelected = evaluateFirstValue("//response/lab_id", source);
		if (labIDSelected.isEmpty()) {
			errMsg.append("(Error) labId is empty! Can not send file(s).\r\n");
		}
	
		String practiceIDSelected = evaluateFirstValue("//response/practice_id", source);
		if (practiceIDSelected.isEmpty()) {
			// The practice ID is only a note: the "(NOTE)" and "(Error)" prefixes tell optional
			// fields apart from required ones.
			errMsg.append("(NOTE) practice ID is empty! \r\n");
		}
	
		// Optional fields
		String addDate = evaluateFirstValue("//response/add_date", source);
		if (addDate.isEmpty()) addDate = "...";
	
		String updateDate = evaluateFirstValue("//response/update_date", source);
		if (updateDate.isEmpty()) updateDate = "...";
	
		String cancelledDate = evaluateFirstValue("//response/cancelled_date", source);
		if (cancelledDate.isEmpty()) cancelledDate = "...";
	
		String response = evaluateFirstValue("//response/status", source);
		if (response.isEmpty()) response = "...";
		
		// Unlike getCase, this reads patient/external_id and has no strPID fallback.
		String externalID = evaluateFirstValue("//response/patient/external_id", source);
		if (externalID.isEmpty()) externalID = "...";
		
		String last_name = evaluateFirstValue("//response/patient/last_name", source);
		if (last_name.isEmpty()) last_name = "...";
		String first_name = evaluateFirstValue("//response/patient/first_name", source);
		if (first_name.isEmpty()) first_name = "...";
		String patName = last_name + "," + first_name;
		
		CCase cc = new CCase();
		cc.setLab_id(labIDSelected);
		cc.setCase_id(caseIDSelected);
		cc.setPractice_id(practiceIDSelected);
		cc.setAdd_date(addDate);
		cc.setUpdate_date(updateDate);
		cc.setCancelled_date(cancelledDate);
		cc.setStatus(response);
		cc.setPatient_external_id(externalID);
		cc.setPatient_name(patName);
		return cc;
	}
   
   /**
    * Set notes for Case details
    * @param xmlFileName
    * @param notes
    */
  public static void setNotesData(String xmlFileName,JTextArea notes) {
   // Appends one labelled line to the text area for each non-empty field, in a fixed order, and
   // each query parses the file again. Fields that can repeat, such as procedures and notes, add
   // only their first value.
   InputSource source = new InputSource(xmlFileName);
   //get all possible data from DDX
   
    String value = DDXTools.evaluateFirstValue("//response/online", source);
    if (!value.isEmpty()) notes.append("Online: " + value + "\r\n");

    value = DDXTools.evaluateFirstValue("//response/provider_id", source);
    if (!value.isEmpty()) notes.append("Provider id: " + value + "\r\n");

    value = DDXTools.evaluateFirstValue("//response/provider", source);
    if (!value.isEmpty()) notes.append("Provider: " + value + "\r\n");

    value = DDXTools.evaluateFirstValue("//response/patient_appointment_day", source);
    if (!value.isEmpty()) notes.append("Patient Appointment Day: " + value + "\r\n");

    value = DDXTools.evaluateFirstValue("//response/practice_confirmed", source);
    if (!value.isEmpty()) notes.append("Practice Confirmed: " + value + "\r\n");

    value = DDXTools.evaluateFirstValue("//response/send_to_lab_date", source);
    if (!value.isEmpty()) notes.append("Send to Lab Date: " + value + "\r\n");

    value = DDXTools.evaluateFirstValue("//response/arrival_date", source);
    if (!value.isEmpty()) notes.append("Arrival Date: " + value + "\r\n");

    value = DDXTools.evaluateFirstValue("//response/delivery_date", source);
    if (!value.isEmpty()) notes.append("Delivery Date: " + value + "\r\n");

    value = DDXTools.evaluateFirstValue("//response/shipping_type", source);
    if (!value.isEmpty()) notes.append("Shipping Type: " + value + "\r\n");

    value = DDXTools.evaluateFirstValue("//response/ship_tracking_code", source);
    if (!value.isEmpty()) notes.append("Ship Tracking Code: " + value + "\r\n");

    value = DDXTools.evaluateFirstValue("//response/emergency", source);
    if (!value.isEmpty()) notes.append("Emergency: " + value + "\r\n");

    value = DDXTools.evaluateFirstValue("//response/try_in", source);
    if (!value.isEmpty()) notes.append("Try In: " + value + "\r\n");

    value = DDXTools.evaluateFirstValue("//response/shade_comments", source);
    if (!value.isEmpty()) notes.append("Shade Comments: " + value + "\r\n");

    value = DDXTools.evaluateFirstValue("//response/on_hold", source);
    if (!value.isEmpty()) notes.append("On Hold: " + value + "\r\n");
	

    value = DDXTools.evaluateFirstValue("//response/patient/external_id", source);
    if (!value.isEmpty()) notes.append("Patient External ID: " + value + "\r\n");

    value = DDXTools.evaluateFirstValue("//response/patient/first_name", source);
    if (!value.isEmpty()) {
	  // The text area is made visible only when a patient first name is present; otherwise its
	  // visibility stays as the caller left it.
	  notes.setVisible(true);
	  notes.append("Patient First Name: " + value + "\r\n");
    }

    value = DDXTools.evaluateFirstValue("//response/patient/last_name", source);
    if (!value.isEmpty()) notes.append("Patient Last Name: " + value + "\r\n");

    value = DDXTools.evaluateFirstValue("//response/patient/dob", source);
    if (!value.isEmpty()) notes.append("Patient DoB: " + value + "\r\n");

    value = DDXTools.evaluateFirstValue("//response/patient/gender", source);
    if (!value.isEmpty()) notes.append("Patient Gender: " + value + "\r\n");

    value = DDXTools.evaluateFirstValue("//response/patient/pm_id", source);
    if (!value.isEmpty()) notes.append("Patient PM_ID: " + value + "\r\n");

    value = DDXTools.evaluateFirstValue("//response/procedures/procedure/code", source);
    if (!value.isEmpty()) notes.append("Procedure Code: " + value + "\r\n");

    value = DDXTools.evaluateFirstValue("//response/procedures/procedure/name", source);
    if (!value.isEmpty()) notes.append("Procedure Name: " + value + "\r\n");

    // Type and value are looked up separately, so each is the first match in document order on its
    // own.
    value = DDXTools.evaluateFirstValue("//response/procedures/procedure/attributes/attribute/type", source);
    if (!value.isEmpty()) notes.append("Procedure Type: " + value + "\r\n");
		    
    value = DDXTools.evaluateFirstValue("//response/procedures/procedure/attributes/attribute/value", source);
    if (!value.isEmpty()) notes.append("Procedure Type Value: " + value + "\r\n");

    // Only the first note is shown.
    value = DDXTools.evaluateFirstValue("//response/notes/note/note", source);
    if (!value.isEmpty()) notes.append("Note:" + value + "\r\n");

	
  }
 
}
