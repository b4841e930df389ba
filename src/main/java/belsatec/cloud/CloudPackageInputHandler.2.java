package belsatec.cloud;
import java.awt.image.BufferedImage;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import javax.swing.JOptionPane;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;
import sellemex.cloud.ICloudCaseView;
import sellemex.cloud.ICloudPackageInputHandler;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.CloudContent;
import sellemex.tools.CloudContent3D;
import sellemex.types.CCloudCase;
import sellemex.types.CDecodedImage;
import sellemex.types.TransferImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import solmetra.iclient.IPatientModule;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Person;
import solmetra.typesg.PersonAttrib;

/**
 * Matches incoming cloud cases to practice patients, creating or reactivating them when needed,
 * and loads incoming image data.
 */
public class CloudPackageInputHandler implements ICloudPackageInputHandler {

	private IRxApplication m_App;
	private IResourceProxy m_ResourceProxy;
	private IImagingProxy m_ImagingProxy;
	private CloudServicesProxyFacade m_CloudServices;
	private ICloudCaseView m_cloudCaseView;
	private boolean m_isLabApp = false;

	private Person findPatient(String firstName, String lastName,
			int dateOfBirth, String externalId, boolean dontAsk,
			String zipFilename, String cloudCaseId, String patientUUID)
			throws Exception {
		LinkedList<Person> list = null;
		// A single match on the cloud patient UUID wins at once. Several matches become the
		// candidate list, and the name and external id search below is then skipped.
		LinkedList<Person> patientsWithUID = getPatientByPatientUUID(patientUUID);
		if (patientsWithUID != null && !patientsWithUID.isEmpty()) {
			if (patientsWithUID.size() == 1) {
				return patientsWithUID.getFirst();
			}
			list = patientsWithUID;
		}

		if (list == null || list.isEmpty()) {
			// Search persons by first and last name
			Person dbPatient = new Person();
			dbPatient.setFirstName(firstName != null ? firstName.trim() : "");
			dbPatient.setLastName(lastName != null ? lastName.trim() : "");
			list = m_ResourceProxy.selectPerson(dbPatient);

			if (externalId != null && !externalId.isEmpty()) {
				int cloudIdUsage = RxSettings.getGN(905, 1);
				String extId = externalId;
				// When setting 905 is below 1, a "pmc<id>_" prefix is dropped before the lookup,
				// so "pmc42_A17" becomes "A17". Everything after the first underscore is kept, and
				// a leading underscore (index 0) leaves the id as it is.
				if (cloudIdUsage < 1 && extId != null && !extId.isEmpty()
						&& extId.startsWith("pmc")) {
					int i = extId.indexOf("_");
					if (i > 0) {
						extId = extId.substring(i + 1, extId.length());
						if (extId != null)
							extId = extId.trim();
					}
				}

				if (extId != null && !extId.isEmpty()) {
					Person dbPatient2 = new Person();
					dbPatient2.setExternalID(extId);
					LinkedList<Person> list2 = m_ResourceProxy
							.selectPerson(dbPatient2);
					if (list2 != null && !list2.isEmpty()) {
						if (list != null && !list2.isEmpty()) {
							// patienten nur aufnehmen, die nicht ohnehin
							// schon in der liste sind
							Iterator<Person> personIter = list2.iterator();
							// Ext-id hits whose person id is already in the name list are removed,
							// so merged candidates appear once.
							while (personIter.hasNext()) {
								Person personByExtId = personIter.next();
								for (Person personByName : list) {
									if (personByName.getPersonID() == personByExtId
											.getPersonID()) {
										personIter.remove();
										break;
									}
								}
							}
							if (!list2.isEmpty())
								list.addAll(list2);
						} else
							list = list2;
					}
				}
			}
		}
		if (list.size() == 0) {
			return null;
		}
		boolean userAdviceNeeded = false;
		// Without a birth date or an external id nothing can confirm a candidate, so the user has
		// to choose.
		if (dateOfBirth == 0 || externalId == null) {
			userAdviceNeeded = true;
		} else {
			String extId = null;
			int bd = 0;
			String konakartIdOfThisUser = m_CloudServices.getKonakartId();
			String konakartIdOfSender = m_CloudServices.getSendersKonakartId(zipFilename);
			
			// A candidate is accepted only if its birth date is equal and the incoming external id
			// matches its id directly or with this user's or the sender's "pmc<id>_" prefix. For
			// example, incoming "pmc42_A17" matches a stored "A17" when that id is 42. Candidates
			// with a different birth date are skipped without asking the user.
			for (Person person : list) {
				extId = person.getExternalID();
				bd = person.getDateOfBirth();
				if (extId == null || bd == 0) {
					userAdviceNeeded = true;
					continue;
				}
				if (bd == dateOfBirth) {
					if (externalId.equalsIgnoreCase(extId)) {
						return person;
					}
					if (konakartIdOfThisUser != null) {
						if (externalId.equalsIgnoreCase("pmc"
					    			+ konakartIdOfThisUser + "_" + extId)) {
						return person;
					    }
					    
					}
						    
					if (konakartIdOfSender != null) {
						if (externalId.equalsIgnoreCase("pmc"
						    			+ konakartIdOfSender + "_" + extId)) {
							return person;
						}
					}
							    
					// The birth date matched but the id did not, so the user decides.
					userAdviceNeeded = true;
				} 
			}
		}

		if (userAdviceNeeded && !dontAsk) {
			// The lab app never shows the chooser and takes the first candidate.
			if(m_isLabApp){
				if(!list.isEmpty()){
					return list.getFirst();
				}
				return null;
			}
			CPatient cpatient = m_cloudCaseView.selectExistingPatient(list);
			if (cpatient != null) {
				return cpatient.getPerson();
			} else {
				return null;
			}
		} else {
			// This is reached when dontAsk is set or no candidate needed advice. The candidates
			// are narrowed to those owning an image tagged with the cloud case id.
			if (cloudCaseId != null) {
				return findPatientByImageCloudCaseId(cloudCaseId, list, true);
			} else {
				RxLogWriter.LOG.info("Cloud error: Patient not found on re-open");
				return null;
			}
		}
	}

	private Person findPatientByImageCloudCaseId(String cloudCaseId,
			LinkedList<Person> personList, boolean findHarder) {
		Person person = null;
		try {
			if (cloudCaseId != null && !cloudCaseId.isEmpty()) {
				String caseIdShort = cloudCaseId + "%";

				ImageAttrib searchAttrib = new ImageAttrib();
				searchAttrib.setStatus(0);
				searchAttrib.setAttribType(105);
				searchAttrib.setStringValue(caseIdShort);
				LinkedList<ImageAttrib> cloudIdAttribs = m_ImagingProxy
						.selectImageAttrib(searchAttrib);
				ImageAttrib cloudIdAttrib;
				// Patients are tried in list order. The first one that owns at least one image
				// carrying a matching case attribute is returned.
				patients: for (Person patient : personList) {
					Iterator iterator = cloudIdAttribs.iterator();
					LinkedList<ImageInfo> imageInfosOfPatient;
					do {
						if (!iterator.hasNext())
							continue patients;
						cloudIdAttrib = (ImageAttrib) iterator.next();
						ImageInfo imInfo = new ImageInfo();
						imInfo.setPatientID(patient.getPersonID());
						imInfo.setImageID(cloudIdAttrib.getImageID());
						imageInfosOfPatient = m_ImagingProxy.getImageInfos(imInfo);
					} while (imageInfosOfPatient == null
							|| imageInfosOfPatient.size() <= 0);
					person = patient;
					break;
				}
			}
		} catch (Exception e) {
			RxLogWriter.LOG.info("Exception while trying to find patient: "
					+ e.getMessage());
			RxLogWriter.LOG.catching(e);
		}
		// The second pass runs over every person matching an empty template. findHarder=false
		// limits the recursion to a single extra level.
		if (person == null && findHarder) {
			Person findPerson = new Person();
			LinkedList<Person> findPersonList = null;

			try {
				findPersonList = m_ResourceProxy.selectPerson(findPerson);
			} catch (Exception e) {
				RxLogWriter.LOG
						.info("Exception 2 while trying to find patient deeper: "
								+ e.getMessage());
				RxLogWriter.LOG.catching(e);
			}
			if (findPersonList != null) {
				person = findPatientByImageCloudCaseId(cloudCaseId, findPersonList,
						false);
			}
		}
		if (person == null) {
			RxLogWriter.LOG
					.info("Cloud: findPatientByImageCloudCaseId did not find patient");
		} else {
			RxLogWriter.LOG
					.info("Cloud: findPatientByImageCloudCaseId found patient: "
							+ person.getPersonID());
		}
		return person;
	}

	private CPatient processPatient(CCloudCase caseObj) throws Exception {
		Person patient = caseObj.getPatient();
		boolean newPatient = false;
		if (patient == null) {
			newPatient = true;
			CloudContent cCont2D = caseObj.getContent();
			CloudContent3D cCont3D = caseObj.getContent3D();
			if (cCont2D != null) {
				patient = cCont2D.getPatient();
			}
			if (patient == null && cCont3D != null) {
				patient = cCont3D.getPatient();
			}
		}
		if (patient == null) {
			return null;
		}
		// We need to find out if this patient already exists in the practice

		CPatient cpatient = null;
		if (newPatient) {
			// This strips the same prefix as findPatient, but here the shortened id is also
			// written back to the patient.
			int cloudIdUsage = RxSettings.getGN(905, 1);
			String extId = patient.getExternalID();
			if (cloudIdUsage < 1 && extId != null && !extId.isEmpty()
					&& extId.startsWith("pmc")) {
				int i = extId.indexOf("_");
				if (i > 0) {
					extId = extId.substring(i + 1, extId.length());
					patient.setExternalID(extId);
				}
			}
			boolean uniqueId = false;
			Person extIdPerson = new Person();
			boolean extOk = false;
			int pidUsage = RxSettings.getGN(52, 0);
			// This loops until the external id is unused in the database, asking again after each
			// clash or blank entry. Cancelling the dialog returns null and no patient is created.
			while (!extOk) {
				if (extId != null) {
					extIdPerson.setExternalID(extId);

					LinkedList<Person> list = m_ResourceProxy
							.selectPerson(extIdPerson);
					if (list.size() == 0) {
						extOk = true;
						patient.setExternalID(extId);
					}
				}
				if (!extOk)
				{
					// Ask the user for a unique ID
					String title = null;
					if (extId == null) {
						title = pidUsage == 0 ? ResBase.MSG_PATIENT_ID_MISSING
								: ResBase.MSG_EXTERNAL_ID_MISSING;
					} else {
						title = pidUsage == 0 ? ResBase.MSG_PATIENT_WITH_IDENTICAL_ID
								+ ": " + extId
								: ResBase.MSG_IDENTICAL_EXTERNAL_ID + ": "
										+ extId;
					}
					extId = JOptionPane.showInputDialog(null,
							ResBase.MSG_ENTER_UNIQUE_ID + ":", title,
							JOptionPane.PLAIN_MESSAGE);
					if (extId == null) {
						return null;
					}
					// Blank input counts as a missing id, so the next round asks again with the
					// "missing" title.
					if (extId.trim().isEmpty()) {
						extId = null;
					}
				}
			}
			// The patient is reread from the inserted record, so later steps use the person id
			// assigned by the database.
			cpatient = new CPatient(patient, null);
			cpatient = m_ResourceProxy.insertCPatient(cpatient);
			patient = cpatient.getPerson();
			IPatientModule patientModule = (IPatientModule) m_App
					.getServiceProvider(IPatientModule.class);
			// Setting changed Patient in patientModule and inform all other
			// modules about new patient
			patientModule.updatePatient(cpatient);
			m_CloudServices.updateCasePatient(caseObj, patient);
		} else {
			RxLogWriter.LOG.info("Cloud: Patient already exists");

			ArrayList<CPatient> cpatients = m_ResourceProxy.selectCPatient(
					patient, false, null);
			if (cpatients != null && !cpatients.isEmpty()) {
				// patient exists and is not deleted
				cpatient = cpatients.get(0);
			} else if (cpatients == null || cpatients.isEmpty()) {
				// Patient not found among active patients, maybe deleted
				cpatients = m_ResourceProxy.getDeletedPatients(true);
				if (cpatients != null && !cpatients.isEmpty()) {
					String firstName = patient.getFirstName();
					String lastname = patient.getLastName();
					String extId = patient.getExternalID();
					int bd = patient.getDateOfBirth();

					// A deleted patient is matched by person id, which stops the search, or by
					// equal birth date plus first name, last name and external id compared
					// ignoring case. Name matches do not stop the loop, so the last one found
					// wins.
					for (CPatient cpat : cpatients) {
						if (patient.getPersonID() > 0 && patient.getPersonID() == cpat.getPersonID()) {
							cpatient = cpat;
							break;
						} else {
							if (firstName != null && !firstName.isEmpty()
									&& lastname != null && !lastname.isEmpty()
									&& extId != null && !extId.isEmpty()
									&& bd > 0 && cpat.getPerson() != null) {
								String firstNameDeletedPat = cpat.getPerson()
										.getFirstName();
								String lastnameDeletedPat = cpat.getPerson()
										.getLastName();
								String extIdDeletedPat = cpat.getPerson()
										.getExternalID();
								int bdDeletedPat = cpat.getPerson().getDateOfBirth();
								if (firstName.equalsIgnoreCase(firstNameDeletedPat)
										&& lastname.equalsIgnoreCase(lastnameDeletedPat)
										&& extId.equalsIgnoreCase(extIdDeletedPat)
										&& bd == bdDeletedPat) {
									cpatient = cpat;
								}
							}
						}
					}
				}

				// Reactivate patient
				CUser cuser = caseObj.getCaseCreator();
				// The case creator is recorded as the updater, or 0 when the case has none.
				reactivatePatient(m_ResourceProxy, patient.getPersonID(),
						cuser != null ? cuser.getPersonID() : 0);

				if (cpatient != null) {
					IPatientModule patientModule = (IPatientModule) m_App
							.getServiceProvider(IPatientModule.class);
					// Setting changed Patient in patientModule and inform all
					// other modules about new patient
					patientModule.updatePatient(cpatient);
				}

			}

			// Get the PATIENT attrib type flag just to be sure that this is a
			// patient
			PersonAttrib isPatientAttrib = new PersonAttrib();
			isPatientAttrib.setPersonID(patient.getPersonID());
			isPatientAttrib.setAttribType(1);
			LinkedList<PersonAttrib> attribs = m_ResourceProxy
					.selectPersonAttrib(isPatientAttrib);
			// The patient flag is inserted only when none exists; an existing flag is kept
			// unchanged.
			if (attribs.size() == 0) {
				isPatientAttrib.setIntValue(1);
				isPatientAttrib.setStatus(1);
				isPatientAttrib = m_ResourceProxy
						.insertPersonAttrib(isPatientAttrib);
			}

			if (cpatient != null) {
				// Put the patient flag into cpatient and inform the modules
				cpatient.replaceAttrib(isPatientAttrib);
				IPatientModule patientModule = (IPatientModule) m_App
						.getServiceProvider(IPatientModule.class);
				patientModule.updatePatient(cpatient);
			}
			if (caseObj.getPatient() == null) {
				m_CloudServices.updateCasePatient(caseObj, patient);
			}
		}

		// add cloud patient UUID attribute to cpatient
		insertOrUpdateCloudPatientUUID(caseObj, cpatient);
		return cpatient;
	}

	/**
	 * Reactivates the deleted patient
	 * 
	 * @param resourceProxy
	 *            the resource proxy
	 * @param patientPersonID
	 *            the patient personID
	 * @param userPersonID
	 *            updater Person ID
	 * @return true if successful
	 */
	public static boolean reactivatePatient(IResourceProxy resourceProxy,
			int patientPersonID, int userPersonID) {

		try {
			PersonAttrib pa = new PersonAttrib();
			pa.setPersonID(patientPersonID);
			pa.setAttribType(1);
			pa.setStatus(5);
			LinkedList<PersonAttrib> attribs = null;
			attribs = resourceProxy.selectPersonAttrib(pa);

			// The flag record is looked up with status 5 first, then with status 3. The first
			// record found is rewritten to status 1 and value 1. Any exception yields false.
			if ((attribs == null) || (attribs.size() == 0)) {
				pa.setStatus(3);
				attribs = resourceProxy.selectPersonAttrib(pa);
			}

			if ((attribs == null) || (attribs.size() == 0)) // Still not found
															// anything
			{
				return false;
			}

			PersonAttrib attrib = attribs.getFirst();
			if (attrib == null) {
				return false;
			}

			PersonAttrib newattrib = new PersonAttrib(attrib);
			newattrib.setAttribType(1);
			newattrib.setStatus(1);
			newattrib.setIntValue(1);
			attrib.setUpdatedBy(userPersonID);
			resourceProxy.updatePersonAttrib(attrib, newattrib);

			return true;
		} catch (Exception e) {
			return false;
		}

	}

	public void insertOrUpdateCloudPatientUUID(CCloudCase caseObj,
			CPatient cpatient) throws RemoteException, Exception {
		// Nothing happens without a patient, a case and a case patient UUID.
		if (cpatient != null && caseObj != null
				&& caseObj.getPatientUUID() != null) {
			// update the old cloud patient UUID attribute or insert a new one

			PersonAttrib oldCluodUUIDPersonAttrib = null;
			String newCloudPatientUUID = caseObj.getPatientUUID();

			oldCluodUUIDPersonAttrib = cpatient
					.getAttrib(127);

			PersonAttrib newCloudUUIDPersonAttrib = new PersonAttrib();
			newCloudUUIDPersonAttrib.setPersonID(cpatient.getPersonID());
			newCloudUUIDPersonAttrib
					.setAttribType(127);
			newCloudUUIDPersonAttrib.setStringValue(newCloudPatientUUID);
			newCloudUUIDPersonAttrib
					.setStatus(1);

			boolean oldAttribUpdated = false;
			if (oldCluodUUIDPersonAttrib != null) {
				String oldPatientCluodUUID = oldCluodUUIDPersonAttrib
						.getStringValue();
				if (oldPatientCluodUUID != null
						&& !oldPatientCluodUUID.isEmpty()) {
					// For the same UUID ignoring case, the stored attribute is reused with no
					// server call. A different UUID updates the existing record under its
					// attribute id. A missing or empty stored value falls through to inserting a
					// new attribute.
					if (oldPatientCluodUUID
							.equalsIgnoreCase(newCloudPatientUUID)) {
						newCloudUUIDPersonAttrib = oldCluodUUIDPersonAttrib;
						oldAttribUpdated = true;
					} else {
						newCloudUUIDPersonAttrib
								.setAttribID(oldCluodUUIDPersonAttrib
										.getAttribID());
						newCloudUUIDPersonAttrib = m_ResourceProxy
								.updatePersonAttrib(
										oldCluodUUIDPersonAttrib,
										newCloudUUIDPersonAttrib);
						oldAttribUpdated = true;
					}
				}

			}
			if (!oldAttribUpdated) {
				newCloudUUIDPersonAttrib = m_ResourceProxy
						.insertPersonAttrib(newCloudUUIDPersonAttrib);
			}

			if (cpatient != null) {
				// The cached attribute is replaced so cpatient agrees with what was stored.
				cpatient.replaceAttrib(newCloudUUIDPersonAttrib);
			}
		}
	}

	/**
	 * Returns the first non-empty value of attribute type 3 in list order, or null when there is
	 * none.
	 */
	private String findImageInstanceUID(LinkedList<ImageAttrib> imageAttribs) {
		ArrayList<String> uids = findImageInstanceUIDs(imageAttribs);
		if (uids != null && !uids.isEmpty()) {
			return uids.get(0);
		} else {
			return null;
		}
	}

	private ArrayList<String> findImageInstanceUIDs(
			LinkedList<ImageAttrib> imageAttribs) {
		ImageAttrib imageAttrib;
		String uid;
		ListIterator attribIterator = imageAttribs.listIterator();
		ArrayList<String> uids = new ArrayList<String>();
		while (attribIterator.hasNext()) {
			imageAttrib = (ImageAttrib) attribIterator.next();
			if (imageAttrib != null
					&& imageAttrib.getAttribType() == 3) {
				uid = imageAttrib.getStringValue();
				if (uid != null && !uid.isEmpty()) {
					uids.add(uid);
				}
			}
		}
		return uids;
	}

	/**
	 * Removes in place every attribute of the given type, duplicates included. Null entries stay
	 * in the list.
	 */
	private void removeAttribute(LinkedList<ImageAttrib> imageAttribs,
			int attribType) {
		ImageAttrib imageAttrib;
		ListIterator attribIterator = imageAttribs.listIterator();
		while (attribIterator.hasNext()) {
			imageAttrib = (ImageAttrib) attribIterator.next();
			if (imageAttrib != null
					&& imageAttrib.getAttribType() == attribType) {
				attribIterator.remove();
			}
		}
	}

	/**
	 * This works on copies, so the caller's list is unchanged and null entries are dropped. For
	 * type 623, only the last path segment is kept, handling both separators: "a/b\c.pdf" becomes
	 * "c.pdf".
	 */
	private LinkedList<ImageAttrib> removeAttachmentPath(
			LinkedList<ImageAttrib> imageAttribs) {
		ImageAttrib imageAttrib;
		LinkedList<ImageAttrib> attribsCopy = new LinkedList<ImageAttrib>();
		ListIterator attribIterator = imageAttribs.listIterator();
		ImageAttrib attribCopy = null;

		while (attribIterator.hasNext()) {
			imageAttrib = (ImageAttrib) attribIterator.next();
			if (imageAttrib != null) {

				attribCopy = new ImageAttrib(imageAttrib);

				// keep only the file name of the attachment path
				if (attribCopy.getAttribType() == 623) {
					String origName = attribCopy.getStringValue();
					if (origName.contains("/")) {
						origName = origName.split("/")[origName.split("/").length - 1];
					}
					if (origName.contains("\\")) {
						origName = origName.split("\\\\")[origName.split("\\\\").length - 1];
					}
					attribCopy.setStringValue(origName);
					attribsCopy.add(attribCopy);
				} else {
					attribsCopy.add(attribCopy);
				}
			}
		}
		return attribsCopy;
	}

	private CDecodedImage load2DImageFromFile(String imagePath,
			ImageInfo imageInfoXML) {
		RxLogWriter.LOG.info("Loading incoming image/file data from file");
		byte[] arrImage = null;
		// A missing file or a failed read leaves the bytes null, and the method then returns null.
		File file = new File(imagePath);

		try {
			if (file.exists()) {
				arrImage = FileTools.readAsBytes(file);
			}
		} catch (Throwable ex) {
			RxLogWriter.LOG.info("Exception while reading bytes from file: "
					+ ex.getMessage());
			RxLogWriter.LOG.catching(ex);
		}

		if (arrImage != null) {
			CDecodedImage cdimage = new CDecodedImage(imageInfoXML, arrImage);

			// Type 9 is not decoded; its bytes are only wrapped.
			if (imageInfoXML.getImageType() != 9) {
				try {
					// The client decodes first. If that returns false, the server decodes the raw
					// bytes using the image format. Server failures are only logged, so the
					// returned object may hold no decoded image.
					if (cdimage.decode(false)) {
						RxLogWriter.LOG.info("Decoded by client()");
					} else {
						RxLogWriter.LOG.info("Decoding by server");
						try {
							TransferImage timage = m_ImagingProxy
									.readAsTransferImage(arrImage,
											imageInfoXML.getImageFormat());
							BufferedImage bimage = timage.getAsBufferedImage();
							cdimage.setImage(bimage);
							RxLogWriter.LOG.info("Decoded by server");
						} catch (Throwable ex) {
							RxLogWriter.LOG
									.info("Exception while decoding image data on server: "
											+ ex.getMessage());
							RxLogWriter.LOG.catching(ex);
						}
					}
				} catch (Throwable ex) {
					RxLogWriter.LOG
							.info("Exception 2 while decoding image data: "
									+ ex.getMessage());
					RxLogWriter.LOG.catching(ex);
				}
			}
			return cdimage;
		} else {
			return null;
		}
	}

}
