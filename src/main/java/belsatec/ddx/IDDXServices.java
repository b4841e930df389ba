/*
 * Declares, without implementing, operations on cases, files, accounts, practice data and a
 * public/private key pair, with targets passed mostly as string identifiers. getCaseGet and
 * getCasesGetPractice each come in two forms: one takes only strings and returns an int, the other
 * returns a DDXServiceResponse. The file download, file replace and case file replace calls accept
 * an ICloudProgressCounter. The export file name can be both set and read.
 */
package belsatec.ddx;

import java.net.URL;
import java.util.List;
import java.util.Map;

import belsatec.cloud.ICloudSteward;
import belsatec.ddx.types.DDXServiceResponse;

import ralradex.tools.ICloudProgressCounter;

import sellemex.iclient.ICadCamServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;

import solmetra.types.CPatient;

public interface IDDXServices {

	public int appGetInfo(String appId, String propertyName);

	public int getAccounts(String practiceId);

	public void setUserKeys(String pub_key, String prv_key);
	
	public boolean bAreKeysSet();
	
	public boolean setCaseNewWB(String callbackURL, Map<String,String> map, DDXServiceResponse cresponse);

	public boolean openFileWithWB(String url);
	
	public int getCaseTokenTranslate(String token, String ecase);

	public int getCasesGetPractice(String practiceId, String parent_id, String pageSize);

	public int getCasesGetLab(String practiceId, String labId, String patientId, String status);

	public int getCasesGet(String practiceId, String parent_id, String pageSize);

	public int getCaseGet(String practiceId, String caseId, String parent_id, String pageSize); 
	
	public int getFileGet(String practiceId, String ecase, String file, String format, String callbackURL, ICloudProgressCounter progress);

	public int setCaseFileReplaceExt(String practiceId, String ecase, String file, String format, String desc, String callbackURL, ICloudProgressCounter ptracker);

	public String getExportFolderName();

	public boolean setExportFileName(String fileName);
	
	public String getExportFileName();

	public URL getCaseUrl(String caseID, String practice_id);

	public DDXServiceResponse sendCaseNew(CPatient p);

	/**
	 * Declared without the public modifier, like removeExportedTempFiles, but interface methods
	 * are public either way.
	 */
	void stopDDXWebListening();

	public DDXServiceResponse sendCaseFilesReplace(String practiceID, String caseID, String parent_id, List<String> filePaths, ICloudProgressCounter ptracker);

	public DDXServiceResponse getCaseGet(String practiceID, String caseID, String parent_id);

	public DDXServiceResponse getCasesGetPractice(String parent_id, CPatient patient);

	public DDXServiceResponse getPracticeId();

	boolean removeExportedTempFiles(List<String> filesInXML);

	/**
	 * The only declaration that takes the image, imaging proxy, CAD/CAM service and cloud steward
	 * together with the patient. Its results come back as lists of strings grouped under Integer
	 * keys.
	 */
	public Map<Integer, List<String>> exportCADCAMFiles(DDXCadCamExportFormat expFormat, CImage image, IImagingProxy imProxy, List<CImage> images, ICadCamServices cadCammService, ICloudSteward imageCloudSteward, CPatient patient);
}
