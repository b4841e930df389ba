package belsatec.cloud;
import java.awt.Desktop;
import java.awt.Frame;
import java.io.File;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;
import belsatec.res.app.ResApp;
import ralradex.tools.CloudTools;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import sellemex.cloud.ICloudPackageInputHandler;
import sellemex.iclient.ICadCamServices;
import sellemex.iclient.IImagingServices;
import sellemex.iclient.ISmileDesignServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.CImagePOJOLists;
import sellemex.tools.CloudContent;
import sellemex.types.CCloudCase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.ImgContext;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

public class CloudPackageInputHandler implements ICloudPackageInputHandler {
	
	private IRxApplication m_App=null;
	private IResourceProxy m_ResourceProxy = null;
	private IImagingProxy m_ImagingProxy;
	private CloudServicesProxyFacade m_CloudServices;	
	private IImagingServices m_ImagingServices;
	private ICadCamServices m_CadCamServices;
	private ISmileDesignServices m_SmileDesignServices;
	private final Frame m_MainFrame;
	private boolean m_isLabApp = false;
	
	// return map of <childCaseName, CImage>
	private HashMap<String, CImage> fetchExistingModelsRelatedToCadCamCase(
			CImage existingCadcamCaseImage) {
		HashMap<String, CImage> originalModels =new HashMap<String, CImage> ();
			LinkedList<ImageAttrib> parentCadCamCaseAttribs =getImageAttribsOfType(
					625, 0, "", 
					existingCadcamCaseImage.getImageID(), true, true);
			
			LinkedList<ImageInfo> stlImageInfos =new LinkedList<ImageInfo>();
			if( parentCadCamCaseAttribs!=null && !parentCadCamCaseAttribs.isEmpty() ){
				for( ImageAttrib imAttr :parentCadCamCaseAttribs ){
					ImageInfo imageInfo =new ImageInfo();
					imageInfo.setImageType( 8 );
					imageInfo.setImageSubType( 0 );
					imageInfo.setImageID( imAttr.getImageID() );
					try {
						stlImageInfos.addAll( m_App.getImagingProxy().getImageInfos( imageInfo ) );
					} catch (Exception e1) {
						RxLogWriter.LOG.info( "Error while fetching CAD/CAM case related Models from DB: "+e1.getMessage() );
						RxLogWriter.LOG.catching(e1);
					}
				}
			}
			for( ImageInfo imInfo :stlImageInfos ){
				CImage stlIm=null;
				try {
					stlIm = m_App.getImagingProxy().getCImage( imInfo, false, false );
				} catch (RemoteException e) {
					RxLogWriter.LOG.catching(e);
				} catch (Exception e) {
					RxLogWriter.LOG.catching(e);
				}
				// Models that fail to load, or that have no child case name, are left out of the
				// map.
				if( stlIm!=null ){
					String childCaseName=stlIm.getStringAttrib( 2 );
					if( childCaseName!=null && !childCaseName.isEmpty() ){
						childCaseName =childCaseName.toLowerCase();
						originalModels.put(childCaseName, stlIm);
					}
				}
			}
		return originalModels;
	}
	
	private ArrayList<File> lookForCadcamModels(File cadcamDir, int depth, int maxDepth, String suffix ){
		ArrayList<File> cadcamSTLs = new ArrayList<File>();
		File[] filesInDir =cadcamDir.listFiles();
		for( File fileOrDir :filesInDir ){
			// Directories are entered only while depth <= maxDepth. Starting at depth 0 with
			// maxDepth 1, files are collected from the root and from two levels of subdirectories.
			// Deeper directories are skipped without a message.
			if( fileOrDir.isDirectory() && depth<=maxDepth ){
				ArrayList<File> cadcamSTLsInDir =lookForCadcamModels(fileOrDir, depth+1, maxDepth, suffix );
				cadcamSTLs.addAll( cadcamSTLsInDir );
			} else if( fileOrDir.isFile() && fileOrDir.getName().toLowerCase().endsWith(suffix) ){
				cadcamSTLs.add( fileOrDir );
			} 
		}
		return cadcamSTLs; 
	}
	
	/**
	 * Every image of the patient is loaded and its string attribute 3 is compared, trimmed and
	 * ignoring case. The loop does not break, so the last match wins. Any failure ends the scan
	 * and returns whatever was found up to then.
	 */
	private CImage findExistingImageByUUID(String imageUUID, CPatient cpatient) {
		CImage existingCadcamCaseImage=null;
		ImageInfo imInfoStub =new ImageInfo();
		imInfoStub.setPatientID( cpatient.getPersonID() );
		try {
			LinkedList<ImageInfo> imInfos =m_ImagingProxy.getImageInfos( imInfoStub );
			for( ImageInfo imInfo :imInfos ){
				CImage cimageCandidate = m_ImagingProxy.getCImage(imInfo, false, false);
				String sUUID =cimageCandidate.getStringAttrib(3);
				if( sUUID!=null && imageUUID!=null && sUUID.trim().equalsIgnoreCase(imageUUID.trim())  ){
					existingCadcamCaseImage=cimageCandidate;
					
				}
			}
		} catch (RemoteException e) {
			RxLogWriter.LOG.catching(e);
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		return existingCadcamCaseImage;
	}

	/**
	 * The 3D path needs both a 3D package type and actual 3D data. Everything else goes to the 2D
	 * path.
	 */
	public boolean openImportedCloudCase(CCloudCase caseObj, boolean askToOpen) {
		if( CloudTools.isCloudPackage3D( caseObj.getFileType() ) && caseObj.has3dData() ) {
			return openCloudCase3dContent(caseObj,askToOpen);
		}
		return openCloudCase2dContent(caseObj, askToOpen);	
	}
	
	/**
	 * Only one kind of content is opened, in this priority: CAD/CAM, then smile design, then 2D
	 * images, then binary attachments. True is returned even if nothing could be opened. False is
	 * returned for the lab app, when no patient is found, or when the user declines.
	 */
	private boolean openCloudCase2dContent(CCloudCase caseObj, boolean askToOpen) {
		if (m_isLabApp) return false;
		
			// The case is re-read from the cloud when the patient is missing or no 2D data is
			// present.
			if( caseObj.getPatient()==null || !caseObj.has2dData() )
				caseObj =resetCloudCaseContents(caseObj);
			
			if( caseObj.getPatient()==null ){
				RxLogWriter.LOG.info("Cloud open 2D error, failed to retrieve patient");
				return false;
			}
			
			CPatient casePatient = caseObj.getCPatient();
			
			if( askToOpen && !askToOpenCase(casePatient.getFirstName()+" "+casePatient.getLastName(), caseObj.getSenderEmail() ) ){
				return false;
			}
			
			ArrayList<Integer> cadcamCases = caseObj.getImageIDsCADCAMcase();
			ArrayList<Integer> smiledesignCases = caseObj.getImageIDsSmileDesignCase();
			ArrayList<Integer> image2dCases = caseObj.getImageIDs2d();
			ArrayList<Integer> imBinaryIDs = caseObj.getImageIDsBinary();		
			
			if (cadcamCases.size() >0){
				openCadCamCase(casePatient);
			}
			else if(smiledesignCases.size()>0){
				openSmileDesignCase(casePatient,caseObj.getImageIDsSmileDesignCase());
			}
			else if(image2dCases.size()>0){
				open2dImages(caseObj.getCPatient(), caseObj.getImageIDs2d());
			}
			else if ( imBinaryIDs.size()>0 ){
				for ( Integer id : imBinaryIDs ){
					try{
						ImageInfo info = new ImageInfo();
						info.setImageID( id );
						// Only the first record returned for each id is opened. A failure on one
						// attachment does not stop the rest.
						LinkedList<ImageInfo> imageInDb =m_ImagingProxy.selectImageInfo( info );
						if( imageInDb!=null && imageInDb.size()>0 ){
							CImage cim= m_ImagingProxy.getCImage( imageInDb.get(0),false, false );
							if( cim!=null )
								openAttachment( cim );
						}
					}
					catch (Exception e){
						RxLogWriter.LOG.catching(e);
					}	
				}
			}
		return true;
	}
	
	 

	@Override
	public void openAttachment(CImage cimage) {
		if( cimage!=null ){
			 byte[] data=null;
	         try {
				data = m_ImagingProxy.getOrigImageData( cimage );
			} catch (Exception e1) {
				RxLogWriter.LOG.catching(e1);
			}
			if( data!=null ){
	            String type =cimage.getStringAttrib(623);
	            String sep =FileTools.getFileSeparator();
	            // Only a separator found beyond index 1 strips the path. For example,
	            // "C:\dir\scan.pdf" becomes "scan.pdf", and the file is written as
	            // rx_temp_<millis>_scan.pdf.
	            int ind =type.lastIndexOf(sep);
	            if( ind>1 ) type=type.substring(ind+1,type.length());
	            // keep shell metacharacters out of the fallback command line
	            type = type.replaceAll("[\"&|<>^%]", "_");
	            String filename =System.getProperty("java.io.tmpdir")+"rx_temp_"+System.currentTimeMillis()+"_"+type;
	            try {
	                FileTools.writeByteArr(filename, data, false);
	                RxLogWriter.LOG.info( "ImgOverviewPanel:attachment:calling desktop:"+filename );
	                if( new File( filename ).exists() )
	                     Desktop.getDesktop().open(new File( filename ));
	                RxLogWriter.LOG.info( "ImgOverviewPanel:attachment:return from desktop" );
	            }
	            catch (Exception ex) {
	            	RxLogWriter.LOG.catching(ex);
	                try {
	                    String cmd="cmd /c start \"view\" \""+filename+"\"";
	                    RxLogWriter.LOG.info( "Failed to run: "+cmd );
	                    Runtime.getRuntime().exec( cmd );
	                }
	                catch (Exception exx) {
	                	RxLogWriter.LOG.catching(exx);
	                }
	            }
			}
			else{
				RxLogWriter.LOG.info( "ImgOverviewPanel:attachment:no transferimage data from server" );
			}
		}
	}

	@Override
	public void openSmileDesignCase(CPatient casePatient, ArrayList<Integer> imagesIDsToOpen ){
		if( m_isLabApp ) return;
		
		if( m_SmileDesignServices!=null ){	
			// The patient is loaded first. If the current module refuses to change, a warning is
			// shown and nothing is opened.
			if( !isSamePatientOpen( casePatient ) ){
				boolean canChangeModule =loadPatientWithImages( casePatient, true );
				if( !canChangeModule ){
					JOptionPane.showMessageDialog(m_MainFrame, 
							ResApp.MSG_MODULE_BUSY, 
							ResApp.T_CANT_CHANGE_MODULE,
							JOptionPane.WARNING_MESSAGE
							);
					return;
				}
			}
			boolean bFinalRefresh=false;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run(){
					ImgContext ctx = m_ImagingServices.getImageContext();
					int imageIdToOpen =0;
					// The first positive id is opened and the rest are ignored. If no id is
					// positive, nothing happens.
					for( int imageId :imagesIDsToOpen ){
						if( imageId>0 ){
							imageIdToOpen =imageId;
							break;
						}
					}
					if( imageIdToOpen>0 ){
						CDecodedImage cd = ctx.findImage( imageIdToOpen );
						Object[] params = new Object[2]; 
						params[0]= cd;
						params[1]= "SmileDesign";
						m_App.openImage(params);
					}
				}
			});
		}
		else{
			open2dImages(casePatient, imagesIDsToOpen);
		}
	}
	
	@Override
	public void openCadCamCase(CPatient casePatient){
		if (m_isLabApp) return;
		
		if( !isSamePatientOpen( casePatient ) ){
			boolean canChangeModule =loadPatientWithImages( casePatient, true );
			if( !canChangeModule ){
				JOptionPane.showMessageDialog(m_MainFrame, 
						ResApp.MSG_MODULE_BUSY, 
						ResApp.T_CANT_CHANGE_MODULE,
						JOptionPane.WARNING_MESSAGE
						);
				return;
			}
		}
		
		// Module selection is queued on the Swing event thread, after the patient switch above.
		SwingUtilities.invokeLater( new Runnable() {
			@Override
			public void run() {
				m_App.selectModule( (IRxModule)m_CadCamServices, true );
				m_CadCamServices.setSelected();
			}
		});			
	}
	
	public void openModelAnalyzerModule(CPatient casePatient, ArrayList<Integer> orthoCases ){
		if (m_isLabApp) return;
		
		if( !isSamePatientOpen( casePatient ) ){
			boolean canChangeModule =loadPatientWithImages( casePatient, true );
			if( !canChangeModule ){
				JOptionPane.showMessageDialog(m_MainFrame, 
						ResApp.MSG_MODULE_BUSY, 
						ResApp.T_CANT_CHANGE_MODULE,
						JOptionPane.WARNING_MESSAGE
						);
				return;
			}
		}
		SwingUtilities.invokeLater( new Runnable() {
			@Override
			public void run() {
				try{
					// Only the first ortho case is opened. An empty or null list is just logged.
					if(( orthoCases !=null ) && !orthoCases.isEmpty()) {
						ImageInfo imInfo = new ImageInfo();
						imInfo.setImageID(orthoCases.get( 0 ));
						
						CImage cimage = m_ImagingProxy.getCImage(imInfo, true,false);
						CDecodedImage cdi =new CDecodedImage( cimage );

						// open first ortho case model
						m_App.openImage( cdi );
					}
					else{
						RxLogWriter.LOG.info( "Could not determine Model Analyzer case ID to open" );
					}
				}catch (Exception e) {
					RxLogWriter.LOG.catching(e);
				}
			}
		});		
	}
	
	/**
	 * Cloud content is downloaded only if the case has none yet. The same caseObj is always
	 * returned, and after an exception it may be only partly filled.
	 */
	private CCloudCase resetCloudCaseContents( CCloudCase caseObj ){	
		try{
			RxLogWriter.LOG.info("Re-fetching case content data to open images..." );
				CPatient casePatient = getCPatient(caseObj);
			
	
			if( caseObj.getContent()==null ){
				
					InputStream encCaseXMLStream =m_CloudServices.getContentXMLAsStream( caseObj.getFileName() );
					caseObj.setEncryptedContentXML( encCaseXMLStream );

			}

			CloudContent cCont =caseObj.getContent();
			
			if( casePatient!=null && cCont!=null ){
				LinkedList<ImageInfo> imInfosXml = cCont.getImageInfos();
				LinkedList<CImagePOJOLists> pojoLists=cCont.getImagePOJOLists();
				
				// get the image infos for case patient from DB
				ImageInfo info = new ImageInfo();
				int patientId = casePatient.getPersonID();
				info.setPatientID(patientId);
				LinkedList<ImageInfo> patientsImageInfosDb = m_ImagingProxy.selectImageInfo(info);
				
				// find the matching UID's from XML file contents
				for( int i=0;i<pojoLists.size();i++ ){
					CImagePOJOLists cimagePOJO =pojoLists.get(i);
					LinkedList<ImageAttrib> iattr= cimagePOJO.getImageAttribs();
					// get UID from attrib list
					String fileXmlUID =findImageInstanceUID( iattr );
					ImageAttrib attrib =new ImageAttrib();
					attrib.setAttribType( 3 );
					attrib.setStringValue(fileXmlUID);
					
					// then find this UID from existing set of images in DB and get the image ID
					LinkedList<ImageAttrib> imageUIDsDb =m_ImagingProxy.selectImageAttrib(attrib);
					
					// if match, set the found image ID 
					if (fileXmlUID != null)
						l1:for(ImageAttrib imgAttrib : imageUIDsDb) {
							int imageIdDb = imgAttrib.getImageID();
							// then get the image info via image id and set it on xml imageInfo, so that image can be found later from db		
							for( ImageInfo inf :patientsImageInfosDb ){
								if( inf.getImageID()==imageIdDb ){
									imInfosXml.get(i).setImageID(imageIdDb);
									break l1;
								}
							}
						}
					else{
						RxLogWriter.LOG.info("DEBUG: No UID found in case content for c case im: "+cimagePOJO.getImageID() );
					}
				}
				
				int i=0;
				// The counter i keeps each ImageInfo paired with the POJO list at the same
				// position, so both lists must stay the same length and order.
				for( ImageInfo imInfo :imInfosXml ){
					boolean isCadCamCasefile=false;
					boolean isSmileDesignCasefile=false;
					if( imInfo.getImageType()==9 && imInfo.getImageSubType()==130 )
						isCadCamCasefile=true;
					try{
						CImagePOJOLists cimagePOJO = pojoLists.get(i);
						LinkedList<ImageAttrib> attributes = cimagePOJO.getImageAttribs();
						if( attributes!=null ){
							CImage tempCimage = new CImage(imInfo,null);
							tempCimage.setAttributes(attributes);						
							// check if images are "SmileDesign"

							if(tempCimage.isSmileDesignSmilePhotoImage())
								isSmileDesignCasefile=true;
						}
					}
					catch(Exception e){
						RxLogWriter.LOG.info( "Failed to parse is case Smile design." );
					}
					// The order of these checks sets the category. A file of type 9 and subtype
					// 130 is always CAD/CAM, even if it is also a smile photo. Other type 9 files
					// are binary, type 12 is ortho, and everything else is treated as a 2D image.
					if( isCadCamCasefile ) caseObj.addCADCAMFile(imInfo);
					else if( isSmileDesignCasefile ) caseObj.addSmileDesignFile(imInfo);
					else if( imInfo.getImageType()==9 ) caseObj.addBinaryFile( imInfo );
					else if( imInfo.getImageType()==12 ) caseObj.addOrthoFile( imInfo );
					else caseObj.add2dImage( imInfo );
					i++;
				}
			}
			else{
				RxLogWriter.LOG.info("Cloud: (re-)populating 2d/file content failed, patient or content could not be mapped" );
			}
		}
		catch (Exception ex) {
			RxLogWriter.LOG.catching(ex);
			RxLogWriter.LOG.info("Cloud: open 2d/file error: "+ex.getMessage() );
		}
		return caseObj;
	}

	private CPatient getCPatient(CCloudCase caseObj) {
		CPatient cpatient=null;
		Person patient = null;
		if( caseObj.getCPatient()!=null ){
			cpatient =caseObj.getCPatient();
		}
		else if(caseObj.getPatient()!=null ){
			patient = caseObj.getPatient();
		}
		// The id lookup runs whenever no Person was taken from the case, even if a CPatient was
		// already set. Its result, which may be null, is stored on the case.
		if( patient==null ){
			patient = getPatientById( caseObj.getPatientId() );
			caseObj.setPatient( patient );
		}
        // The UUID lookup is used only after the id lookup has found nobody. It takes the first
        // person when several match.
        if( patient==null && caseObj.getPatientUUID()!=null ){
				// fall back to lookup by cloud UUID
				LinkedList<Person> patientWithUID = getPatientByPatientUUID( caseObj.getPatientUUID() );
				if(patientWithUID!=null && !patientWithUID.isEmpty()) {
					patient = patientWithUID.getFirst();
					if( patient!=null ){
						caseObj.setPatient( patient );
					}
				}
		}
        if( cpatient==null && patient!=null ){
			cpatient=new CPatient( patient, null );
			caseObj.setCPatient( cpatient );
		}
		return cpatient;
	}

	/**
	 * Ids of zero or less are never queried and give null. When several persons share an id, the
	 * first one is returned.
	 */
	private Person getPatientById(int patientId) {
		Person patient = null;
		if( patientId>0 ) {
			Person dbPatient =new Person();
			dbPatient.setPersonID( patientId );
			LinkedList<Person> list =null;
			try {
				list = m_ResourceProxy.selectPerson( dbPatient );
			} catch (RemoteException e) {
				RxLogWriter.LOG.catching(e);
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
			if(list!=null && list.size()>0) {
				if( list.size()>1 ) {
					RxLogWriter.LOG.info("WARN: multiple patients found with id: "+patientId );
				}
				patient =list.getFirst();
			}
		}
		else
			RxLogWriter.LOG.info("WARN: Patient not found with id: "+patientId );
		return patient;
	}

	/**
	 * Returns null for a null or empty UUID. Returns an empty list when no person carries
	 * attribute 127 with this value.
	 */
	private LinkedList<Person> getPatientByPatientUUID(String patientUUID) {
		if( patientUUID!=null && !patientUUID.isEmpty() ) {
			LinkedList<Person> patientsWithUID=new LinkedList<Person>();
			PersonAttrib attrib = new PersonAttrib();
			attrib.setAttribType(127 );
			attrib.setStringValue(patientUUID);
			LinkedList<PersonAttrib> attribs =null;
			try {
				attribs =getPersonAttribsOfType(attrib,true,false );
				if(attribs!=null && attribs.size()>1)
					RxLogWriter.LOG.info("WARN: multiple potential patients found with cloud UUID: "+patientUUID );
			} catch (Exception e1) {
				RxLogWriter.LOG.error(e1);
			}
			if( attribs!=null && !attribs.isEmpty() ) {
				for( PersonAttrib personAttrib :attribs ) {
					int patientId=0;
					if( attribs!=null && !attribs.isEmpty() )
						patientId = attribs.getFirst().getPersonID();
					if( patientId>0 ) {
						Person dbPatient =new Person();
						dbPatient.setPersonID(patientId );
						LinkedList<Person> list =null;
						try {
							list = m_ResourceProxy.selectPerson( dbPatient );
						} catch (RemoteException e) {
							RxLogWriter.LOG.catching(e);
						} catch (Exception e) {
							RxLogWriter.LOG.catching(e);
						}
						if(list!=null && list.size()>0) {
							if( list.size()>1 ) {
								RxLogWriter.LOG.info("WARN: multiple patients found with id: "+patientId );
							}
							Person patient =list.getFirst();
							patientsWithUID.add(patient);
						}
					}
					else{
						RxLogWriter.LOG.info("WARN: Patient not found with id: "+patientId );
					}
				}
			}
			return patientsWithUID;
		}
		return null;
	}
	
	/**
	 * The caller's attrib is changed: its status is set to 2 and then 5 for the extra queries. If
	 * any query throws, the results gathered so far are returned.
	 */
	private LinkedList<PersonAttrib> getPersonAttribsOfType( PersonAttrib attrib, boolean findAlsoUpdated, boolean findAlsoInactivated ){
		LinkedList<PersonAttrib> attribList =new LinkedList<PersonAttrib>();
		try {
			attribList.addAll( selectPersonAttrib(attrib) );
			if( findAlsoUpdated ){
				attrib.setStatus(2);
				attribList.addAll( selectPersonAttrib(attrib) );
			}
			if( findAlsoInactivated ){
				attrib.setStatus(5);
				attribList.addAll( selectPersonAttrib(attrib) );
			}
		} catch (Exception e) {
			RxLogWriter.LOG.info( "Cloud personAttrib fetch failed: "+e.getMessage() );
		} 
		return attribList;
	}

}
