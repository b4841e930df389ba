/*
 * Gathers the fixed values shared by the synchronization code: proxy call names, sync modes, and
 * the result codes and header names used for file requests. It also keeps a registry that is built
 * when the class loads. The static block calls linkProxyCallToheadObject once per registered proxy
 * call, which fills three maps: call to head SyncObject class, head class to the set of its calls,
 * and call to that same set. getHeadObjectFromProxyCall and getRelatedProxyCalls only read these
 * maps. A proxy call registered twice throws IllegalArgumentException inside class initialization,
 * so the class cannot be used.
 */
package valritec.tools;

import java.util.HashMap;
import java.util.HashSet;

import ralradex.types.SyncObject;

import sellemex.typesg.AbutmentLib;
import sellemex.typesg.DicomAe;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageGroup;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.ImagingPlan;
import sellemex.typesg.Implant;
import sellemex.typesg.ImplantLib;
import sellemex.typesg.Overlay;
import sellemex.typesg.PlanImage;
import sellemex.typesg.Study;
import sellemex.typesg.StudyImage;
import sellemex.typesg.SurfaceOverlay;
import sellemex.typesg.Template;
import sellemex.typesg.View3d;

import solmetra.typesg.Assignment;
import solmetra.typesg.Device;
import solmetra.typesg.Group;
import solmetra.typesg.GroupAttrib;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;
import solmetra.typesg.User;
import solmetra.typesg.UserEvent;

public class SyncConstants {
	
	/**
	 * ChangeUtils.cleanUnchangedObjects sets an object clean only when its primary key is below
	 * this value, so objects with keys at or above it keep their dirty flag there.
	 */
	public static final int SYNC_SLAVE_FIRST_ID = 1100000001;

	public static String SYNC_STATUS_DONE = "done";
	public static String SYNC_STATUS_WAITING = "waiting";
	public static String SYNC_STATUS_ON_HOLD = "on_hold";
	
	
	/**
	 * Proxy call names. When a change is converted to an object, it is the proxyCall, that defines
	 * the name of the proxy per which the object shall be inserted to the database.
	 * To avoid misspelling, and to have the proxy names grouped here, the constants should then be 
	 * used when creating a LocalChange object:
	 * 
	 * 
	 * LocalChange lc = new LocalChange();
	 *  ...
	 * lc.setProxyCall(SyncConstants.PROXY_CALL_INSERTCPERSON);
	 * 
	 * The proxy name should exactly match the RomexisProxy method name.
	 *  
	 * 
	 */
	
	// Proxy methods that are also used in LocalChange creation
	
	public static final String PROXY_CALL_DELETESTUDY = "deleteStudy";
	public static final String PROXY_CALL_DELETETEMPLATE = "deleteTemplate";
	public static final String PROXY_CALL_INSERTASSIGNMENT = "insertAssignment";
	/**
	 * insertCPatient and insertCPerson both map to Person in the static block, so they share one
	 * related-call set with updateCPatient, updateCPerson and updatePerson.
	 */
	public static final String PROXY_CALL_INSERTCPATIENT = "insertCPatient";
	public static final String PROXY_CALL_INSERTCPERSON = "insertCPerson";
	public static final String PROXY_CALL_INSERTCVIEW3D = "insertCView3d";
	public static final String PROXY_CALL_INSERTGROUP = "insertGroup";
	
	/**
	 * Both image insert names map to ImageInfo, so getRelatedProxyCalls returns the same set for
	 * either.
	 */
	public static final String PROXY_CALL_INSERTIMAGE = "insertImage";
	public static final String PROXY_CALL_INSERTIMAGE2 = "insertImage2";
	
	public static final String PROXY_CALL_INSERTLIBRARYIMPLANT = "insertLibraryImplant";
	public static final String PROXY_CALL_INSERTOVERLAY = "insertOverlay";
	public static final String PROXY_CALL_INSERTPERSONATTRIB = "insertPersonAttrib";
	public static final String PROXY_CALL_INSERTSTUDY = "insertStudy";
	public static final String PROXY_CALL_INSERTSTUDYIMAGE = "insertStudyImage";
	public static final String PROXY_CALL_INSERTUSER = "insertUser";
	public static final String PROXY_CALL_INSERTUSEREVENT = "insertUserEvent";
	/**
	 * saveBinaryFile maps to ImageInfo, while saveImageSpecificBinaryFile maps to ImageAttrib, so
	 * the two save calls land in different related-call sets.
	 */
	public static final String PROXY_CALL_SAVEBINARYFILE = "saveBinaryFile";
	public static final String PROXY_CALL_SAVEIMAGESPECIFICBINARYFILE = "saveImageSpecificBinaryFile";
	public static final String PROXY_CALL_SETCLIENTNAME = "setClientName";
	public static final String PROXY_CALL_UPDATEASSIGNMENT = "updateAssignment";
	public static final String PROXY_CALL_UPDATECPATIENT = "updateCPatient";
	public static final String PROXY_CALL_UPDATECPERSON = "updateCPerson";
	public static final String PROXY_CALL_UPDATEGROUP = "updateGroup";
	public static final String PROXY_CALL_UPDATEGROUPATTRIB = "updateGroupAttrib";

	
	public static final String PROXY_CALL_UPDATEIMAGE = "updateImage";
	public static final String PROXY_CALL_UPDATEIMAGEATTRIB = "updateImageAttrib";
	public static final String PROXY_CALL_UPSERTIMAGEGROUP = "upsertImageGroup";
	public static final String PROXY_CALL_UPDATEIMAGEPARAM = "updateImageParam";
	
	public static final String PROXY_CALL_UPDATEIMPLANT = "updateImplant";
	public static final String PROXY_CALL_UPDATESTUDY = "updateStudy";
	public static final String PROXY_CALL_UPDATESTUDYIMAGE = "updateStudyImage";
	
	
	/**
	 * Its head object is ImageAttrib, not a class of its own, so it is related to
	 * updateImageAttrib and saveImageSpecificBinaryFile.
	 */
	public static final String PROXY_CALL_UPDATEJAWTRACKINGRECORD = "updateJawTrackingRecord";
	public static final String PROXY_CALL_UPDATELIBRARYIMPLANT = "updateLibraryImplant";
	public static final String PROXY_CALL_UPDATEOVERLAY = "updateOverlay";
	public static final String PROXY_CALL_UPDATEPERSONATTRIB = "updatePersonAttrib";
	public static final String PROXY_CALL_UPDATEUSER = "updateUser";

	public static final String PROXY_CALL_INSERTCTEMPLATE = "insertCTemplate";
	public static final String PROXY_CALL_INSERTSURFACEOVERLAY  = "insertSurfaceOverlay";
	public static final String PROXY_CALL_UPDATESURFACEOVERLAY  = "updateSurfaceOverlay";
	public static final String PROXY_CALL_UPSERTCSURFACEOVERLAY  = "upsertCSurfaceOverlay";
	public static final String PROXY_CALL_UPDATETEMPLATE  = "updateTemplate";
	public static final String PROXY_CALL_UPDATECTEMPLATE  = "updateCTemplate";

	public static final String PROXY_CALL_UPDATELIBRARYABUTMENT  = "updateLibraryAbutment";
	
	public static final String PROXY_CALL_INSERTCIMAGINGPLAN  = "insertCImagingPlan";
	public static final String PROXY_CALL_UPDATECIMAGINGPLAN  = "updateCImagingPlan";
	public static final String PROXY_CALL_UPDATEIMAGINGPLAN = "updateImagingPlan";
	
	public static final String PROXY_CALL_UPDATEPLANIMAGE = "updatePlanImage";
	
	
	public static final String PROXY_CALL_INSERTDICOMAE = "insertDicomAe";
	public static final String PROXY_CALL_UPDATEDICOMAE = "updateDicomAe";
	
	public static final String PROXY_CALL_UPDATEPERSON = "updatePerson";
	
	public static final String PROXY_CALL_DETACHIMAGEFROMSTUDIES = "detachImageFromStudies";
	
	public static final String PROXY_CALL_UPDATEIMAGEINFO = "updateImageInfo";

	// Proxy methods that probably will not be used for LocalChange creation
	// these are probably also never called directly from ORB objects
	public static final String PROXY_CALL_COPY_BINARY_FILE = "copyBinaryFile";
	/**
	 * None of the names in this group, including copyBinaryFile above, is registered in the static
	 * block, so both lookup methods return null for them.
	 */
	public static final String PROXY_CALL_DELETE_IMAGE_DATA_IN_DB = "deleteImageDataInDB";
	public static final String PROXY_CALL_DELETE_IMAGE_SPECIFIC_BINARY_FILE = "deleteImageSpecificBinaryFile";
	public static final String PROXY_CALL_REPLACE_THUMBNAIL = "replaceThumbnail";
	public static final String PROXY_CALL_REPLACE_DICOM_IMAGE_DATA = "replaceDicomImageData";
	public static final String PROXY_CALL_UPDATE_EXISTING_IMAGE = "updateExistingImage";
	
	
	
	
	
	// dummy proxies are used just for binary file transfer. When these proxies are used,
	// the actual call to proxy is not done
	public static final String[] DUMMY_PROXIES = {
		PROXY_CALL_COPY_BINARY_FILE
		, PROXY_CALL_DELETE_IMAGE_DATA_IN_DB
		, PROXY_CALL_DELETE_IMAGE_SPECIFIC_BINARY_FILE
		, PROXY_CALL_REPLACE_THUMBNAIL
		, PROXY_CALL_REPLACE_DICOM_IMAGE_DATA
		, PROXY_CALL_UPDATE_EXISTING_IMAGE
	};
	
	
	
	
	
	/**
	 * Modes are plain ints from 0 to 3 rather than an enum, so any int can be passed where a mode
	 * is expected; the default equals SYNC_MODE_NONE.
	 */
	public static final int SYNC_MODE_NONE = 0;	
	public static final int SYNC_MODE_LOCAL = 1;
	public static final int SYNC_MODE_ALL_DATA_NO_IMAGES = 2;
	public static final int SYNC_MODE_ALL = 3;
	public static final int DEFAULT_SYNC_MODE = SYNC_MODE_NONE;
	

	
	
	/**
	 * Only a folder name, with no parent path; where it is resolved is left to the code that uses
	 * it.
	 */
	public static final String SYNC_CACHE_FOLDER = "sync_cache";
	
	/** The delay in millieseconds when the sync timer 
	 * has encountered a problem
	 */
	public static final long RETRY_DELAY_SLEEP_DEFAULT = 1000 * 10;
	
	



	// The return code of the SyncEndpoint for file requests, indicating what's the status of that file.
	// These are used for file requests for sync servers only.
	
	/*
	 *  error situations
	 */
	// the file does not exist
	public static final Integer CODE_ERROR_FILE_NOT_FOUND = Integer.valueOf(101);
	// Problem in reading the remote change list
	public static final Integer CODE_ERROR_SYNC_LIST_FAILED = Integer.valueOf(102);
	//File push failed
	public static final Integer CODE_ERROR_FILE_PUSH_FAILED = Integer.valueOf(103);
	// Master side problem
	public static final Integer CODE_ERROR_MASTER_SIDE_PROBLEM = Integer.valueOf(104);
	// Checksums do not match
	public static final Integer CODE_ERROR_CHECKSUMS_DO_NOT_MATCH = Integer.valueOf(105);

	// no problem
	public static final Integer CODE_OK = Integer.valueOf(201);
	/**
	 * Error codes are in the 100s and success codes in the 200s. Compare them with equals, because
	 * Integer.valueOf is only guaranteed to return a shared instance for values from -128 to 127,
	 * and 201 and 202 fall outside that range.
	 */
	public static final Integer CODE_FILE_ALREADY_ON_MASTER = Integer.valueOf(202);

	
	public static final String HEADER_CHANGE_ID = "Header_Change_Id";
	public static final String HEADER_CHECKSUM = "Header_Checksum";
	public static final String HEADER_RETURN_CODE = "Header_Return_Code";
	public static final String HEADER_MESSAGE = "Header_Message";
	/**
	 * The field name and its string differ here, since the value reads Header_Filename, so the
	 * other side of a request must use the string value and not the field name.
	 */
	public static final String HEADER_FILE_PATHNAME = "Header_Filename";
	public static final String HEADER_FILE_SIZE = "Header_File_Size";

	public static final String HEADER_FIRST_ID = "Header_First_Id";
	public static final String HEADER_IMAGE_ID = "Header_Image_Id";
	public static final String HEADER_MINIMUM_SUPPORTED_VERSION = "Header_Minimum_Supported_Version";
	public static final String HEADER_OFFSET = "Header_Offset";
	public static final String HEADER_PERSON_ID = "Header_Person_Id";
	public static final String HEADER_QUANTITY = "Header_Quantity";
	public static final String HEADER_RELATIVE_PATH = "Header_Relative_Path";
	public static final String HEADER_SAT_SERVER_ID = "Header_Sat_Server_Id";
	public static final String HEADER_SERVER_NAME = "Header_Server_Name";
	public static final String HEADER_SUCCESS = "Header_Success";
	public static final String HEADER_UPLOAD_TRUNCATED = "Header_Upload_Truncated";
	public static final String HEADER_VERSION = "Header_Version";
	public static final String HEADER_SYNC_FILE_ID = "Header_Sync_File_Id";
	/**
	 * Unlike every other header here, this value has no Header_ prefix.
	 */
	public static final String HEADER_DATA_LENGTH = "Data_Length";

	public static final String HEADER_FILE_TRANSFER_CHUNK_SIZE = "Header_File_Transfer_Chunk_Size";
	public static final String HEADER_OPERATION_COMPLETE = "Header_Operation_Complete";
	
	
	// Book-keeping tools		
	private static HashMap<String, Class<? extends SyncObject>> hmProxyCallToHeadObject = new HashMap<String, Class<? extends SyncObject>>();
	/**
	 * Maps each head class to the one set that holds every proxy call registered for it.
	 */
	private static HashMap<Class<? extends SyncObject>, HashSet<String>> hmHeadObjectToProxyCalls = new HashMap<Class<? extends SyncObject>, HashSet<String>>(); 
	/**
	 * Maps each proxy call to the same set instance stored in hmHeadObjectToProxyCalls, so a set
	 * keeps growing as later calls with that head class register. For example, after updatePerson
	 * is linked, the set returned for insertCPatient contains it too.
	 */
	private static HashMap<String, HashSet<String>> hmProxycallToSetOfProxycalls = new HashMap<String, HashSet<String>>();
	
	
	/**
	 * Links one proxy call to its head class and adds the call to that class's shared set. A call
	 * that is already in hmProxyCallToHeadObject throws, but only after put has replaced the old
	 * class, so the maps are left changed when the exception occurs.
	 */
	private static void linkProxyCallToheadObject(String proxyCall, Class<? extends SyncObject> headObjectClass){
		if (hmProxyCallToHeadObject.put(proxyCall, headObjectClass) != null){
			throw new IllegalArgumentException("ProxyCall " + proxyCall + " already defined!");
		};
		// Creates the set the first time a head class is seen; later calls for that class add to
		// the same instance.
		HashSet<String> proxyCallSet = hmHeadObjectToProxyCalls.get(headObjectClass);
		if (proxyCallSet == null){
			proxyCallSet = new HashSet<String>();
			hmHeadObjectToProxyCalls.put(headObjectClass, proxyCallSet);
		}
		proxyCallSet.add(proxyCall);		
		
		if (hmProxycallToSetOfProxycalls.put(proxyCall, proxyCallSet) != null){
			throw new IllegalArgumentException("ProxyCall " + proxyCall + " already defined!");
		};
		
	}
	
	/**
	 * Returns null for any name that was not linked in the static block, including every name in
	 * DUMMY_PROXIES.
	 */
	public static Class<? extends SyncObject> getHeadObjectFromProxyCall(String proxyCall){
		return hmProxyCallToHeadObject.get(proxyCall);
	}
	
	/**
	 * Returns the live set held by the registry, which includes the call itself, so changing it
	 * changes the registry. For example, updateStudy yields deleteStudy, insertStudy and
	 * updateStudy; an unregistered name yields null.
	 */
	public static HashSet<String> getRelatedProxyCalls(String proxyCall){
		return hmProxycallToSetOfProxycalls.get(proxyCall);
	}
	
	static {
		
		// Deleting
		linkProxyCallToheadObject(PROXY_CALL_DELETESTUDY, Study.class);
		// The Template set ends up with four calls: deleteTemplate, insertCTemplate,
		// updateTemplate and updateCTemplate.
		linkProxyCallToheadObject(PROXY_CALL_DELETETEMPLATE, Template.class);
		
		// Insert
		linkProxyCallToheadObject(PROXY_CALL_INSERTASSIGNMENT, Assignment.class);
		linkProxyCallToheadObject(PROXY_CALL_INSERTCPATIENT, Person.class);
		linkProxyCallToheadObject(PROXY_CALL_INSERTCPERSON, Person.class);
		linkProxyCallToheadObject(PROXY_CALL_INSERTCVIEW3D, View3d.class);
		linkProxyCallToheadObject(PROXY_CALL_INSERTGROUP, Group.class);
		// ImageInfo collects the most calls: both image inserts, saveBinaryFile, updateImage,
		// detachImageFromStudies and updateImageInfo, six in all.
		linkProxyCallToheadObject(PROXY_CALL_INSERTIMAGE, ImageInfo.class);
		linkProxyCallToheadObject(PROXY_CALL_INSERTIMAGE2, ImageInfo.class);
		linkProxyCallToheadObject(PROXY_CALL_INSERTLIBRARYIMPLANT, ImplantLib.class);
		linkProxyCallToheadObject(PROXY_CALL_INSERTOVERLAY, Overlay.class);
		linkProxyCallToheadObject(PROXY_CALL_INSERTPERSONATTRIB, PersonAttrib.class);
		linkProxyCallToheadObject(PROXY_CALL_INSERTSTUDY, Study.class);
		linkProxyCallToheadObject(PROXY_CALL_INSERTSTUDYIMAGE, StudyImage.class);
		linkProxyCallToheadObject(PROXY_CALL_INSERTUSER, User.class);
		linkProxyCallToheadObject(PROXY_CALL_INSERTUSEREVENT, UserEvent.class);
		
		
		// Savings
		linkProxyCallToheadObject(PROXY_CALL_SAVEBINARYFILE, ImageInfo.class);
		linkProxyCallToheadObject(PROXY_CALL_SAVEIMAGESPECIFICBINARYFILE, ImageAttrib.class);

		// Update
		linkProxyCallToheadObject(PROXY_CALL_SETCLIENTNAME, Device.class);
		linkProxyCallToheadObject(PROXY_CALL_UPDATEASSIGNMENT, Assignment.class);
		linkProxyCallToheadObject(PROXY_CALL_UPDATECPATIENT, Person.class);
		linkProxyCallToheadObject(PROXY_CALL_UPDATECPERSON, Person.class);
		linkProxyCallToheadObject(PROXY_CALL_UPDATEGROUP, Group.class);
		linkProxyCallToheadObject(PROXY_CALL_UPDATEGROUPATTRIB, GroupAttrib.class);

		linkProxyCallToheadObject(PROXY_CALL_UPDATEIMAGE, ImageInfo.class);
		linkProxyCallToheadObject(PROXY_CALL_UPDATEIMAGEATTRIB, ImageAttrib.class);
		linkProxyCallToheadObject(PROXY_CALL_UPSERTIMAGEGROUP, ImageGroup.class);
		linkProxyCallToheadObject(PROXY_CALL_UPDATEIMAGEPARAM, ImageParam.class);

		
		linkProxyCallToheadObject(PROXY_CALL_UPDATEIMPLANT, Implant.class);
		linkProxyCallToheadObject(PROXY_CALL_UPDATESTUDY, Study.class);
		linkProxyCallToheadObject(PROXY_CALL_UPDATESTUDYIMAGE, StudyImage.class);
		
		
		linkProxyCallToheadObject(PROXY_CALL_UPDATEJAWTRACKINGRECORD, ImageAttrib.class);
		linkProxyCallToheadObject(PROXY_CALL_UPDATELIBRARYIMPLANT, ImplantLib.class);
		linkProxyCallToheadObject(PROXY_CALL_UPDATEOVERLAY, Overlay.class);
		linkProxyCallToheadObject(PROXY_CALL_UPDATEPERSONATTRIB, PersonAttrib.class);
		linkProxyCallToheadObject(PROXY_CALL_UPDATEUSER, User.class);
		
		linkProxyCallToheadObject(PROXY_CALL_INSERTCTEMPLATE, Template.class);
		linkProxyCallToheadObject(PROXY_CALL_INSERTSURFACEOVERLAY, SurfaceOverlay.class);
		linkProxyCallToheadObject(PROXY_CALL_UPDATESURFACEOVERLAY, SurfaceOverlay.class);
		// SurfaceOverlay gets three calls: insert, update and the upsert form.
		linkProxyCallToheadObject(PROXY_CALL_UPSERTCSURFACEOVERLAY, SurfaceOverlay.class);

		linkProxyCallToheadObject(PROXY_CALL_UPDATETEMPLATE, Template.class);
		linkProxyCallToheadObject(PROXY_CALL_UPDATECTEMPLATE, Template.class);
		linkProxyCallToheadObject(PROXY_CALL_UPDATELIBRARYABUTMENT, AbutmentLib.class);
		
		
		// ImagingPlan gets three calls; insertCImagingPlan and updateCImagingPlan share a set with
		// updateImagingPlan.
		linkProxyCallToheadObject(PROXY_CALL_INSERTCIMAGINGPLAN, ImagingPlan.class);
		linkProxyCallToheadObject(PROXY_CALL_UPDATECIMAGINGPLAN, ImagingPlan.class);
		linkProxyCallToheadObject(PROXY_CALL_UPDATEIMAGINGPLAN, ImagingPlan.class);

		
		linkProxyCallToheadObject(PROXY_CALL_UPDATEPLANIMAGE, PlanImage.class);
		
		
		linkProxyCallToheadObject(PROXY_CALL_INSERTDICOMAE, DicomAe.class);
		linkProxyCallToheadObject(PROXY_CALL_UPDATEDICOMAE, DicomAe.class);
		
		
		
		linkProxyCallToheadObject(PROXY_CALL_UPDATEPERSON, Person.class);
		
		
		
		linkProxyCallToheadObject(PROXY_CALL_DETACHIMAGEFROMSTUDIES, ImageInfo.class);
		
		// A new PROXY_CALL constant must also be linked in this block, or both lookups return null
		// for it; a constant linked twice stops the class from initializing.
		linkProxyCallToheadObject(PROXY_CALL_UPDATEIMAGEINFO, ImageInfo.class);

		
	}
}
