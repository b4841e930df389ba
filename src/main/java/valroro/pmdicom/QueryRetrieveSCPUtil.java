/*
 * Answers DICOM query/retrieve requests from records reached through an imaging proxy and a
 * resource proxy. A query method runs a chain of searches: persons, then studies, series or
 * instances. Each search narrows the next by writing IDs into the shared identifier. It then fills
 * in missing UIDs and builds one AttributeList per match through the patient-, study-, series- and
 * instance-level helpers passed in. A retrieve method loads full images, builds attribute lists
 * through DicomAttributeConstructUtil and writes each list to a temporary DICOM file held in a
 * SetOfDicomFiles. Results stay in fields that the next call of the same create method replaces,
 * and callers read them through the getters.
 */
package valroro.pmdicom;

import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.FileMetaInformation;
import com.pixelmed.dicom.SetOfDicomFiles;
import com.pixelmed.slf4j.Logger;
import com.pixelmed.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ralradex.types.QRQueryIdentifierDataSet;
import ralradex.types.RxSettings;

import valroro.types.PRootQRInstance;
import valroro.types.PRootQRPatient;
import valroro.types.PRootQRSeries;
import valroro.types.PRootQRStudy;
import valroro.types.SRootQRStudy;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.DicomTools;
import sellemex.tools.ImageTools;
import sellemex.types.CDicomAe;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.typesg.Person;

/**
 * Each create method overwrites a result field of this object, so overlapping calls on one
 * instance would mix or drop each other's results.
 */
public class QueryRetrieveSCPUtil {
	private static Logger log = LoggerFactory.getLogger(QueryRetrieveSCPUtil.class);

	/**
	 * Supplies AE definitions, image infos, image attributes and the study, series and instance
	 * searches; it is also handed to ImageTools when missing UIDs are written back.
	 */
	IImagingProxy m_ImagingProxy;
	/**
	 * Supplies the person search and the person and patient lookups by person ID.
	 */
	IResourceProxy m_ResourceProxy;

	/**
	 * Query results, one AttributeList per match. A create method starts a new list when the old
	 * one is null or holds entries and reuses it when empty, so an earlier call's results are
	 * dropped.
	 */
	LinkedList<AttributeList> m_PRPatientLevelResponses;
	LinkedList<AttributeList> m_PRStudyLevelResponses;
	/**
	 * Written by both createPRSeriesLevelResponse and createSRSeriesLevelResponse, so it holds the
	 * results of whichever ran last.
	 */
	LinkedList<AttributeList> m_PRSeriesLevelReponses;
	/**
	 * Written by both createPRInstanceLevelResponses and createSRInstanceLevelResponses, so it
	 * holds the results of whichever ran last.
	 */
	LinkedList<AttributeList> m_PRInstanceLevelResponses;
	LinkedList<AttributeList> m_SRStudyLevelResponses;

	/**
	 * Retrieve results; each entry points at a temporary file written by createSetOfDicomFiles.
	 */
	SetOfDicomFiles m_PRPatientLevelRetrieveResponses;
	SetOfDicomFiles m_PRStudyLevelRetrieveResponses;
	SetOfDicomFiles m_PRSeriesLevelRetrieveResponses;
	SetOfDicomFiles m_PRInstanceLevelRetrieveResponses;

	public QueryRetrieveSCPUtil(IResourceProxy resourceProxy, IImagingProxy imagingProxy) {
		m_ImagingProxy = imagingProxy;
		m_ResourceProxy = resourceProxy;
	}

	/**
	 * Create attribute lists in response of patient search.
	 *
	 * @param prpatient Query/Retrieve Root for Patient PatientLevel
	 */
	public void createPRPatientLevelResponses(QRQueryIdentifierDataSet identifier, PRootQRPatient prpatient) {
		// call query persons
		Optional<LinkedList<Person>> persons = searchPerson(identifier);
		
		// The reset comes before the early return, so a failed person search leaves an empty list
		// rather than the previous call's results.
		if (m_PRPatientLevelResponses == null || !m_PRPatientLevelResponses.isEmpty())
			m_PRPatientLevelResponses = new LinkedList<AttributeList>();

		// Empty only when the search threw or the proxy returned null; an empty result list passes
		// and yields an empty response.
		if (!persons.isPresent())
			return;

		log.debug("Patient Level query - number of persons found: " + persons.get().size());
		// create patient level attribute lists
		for (Person person : persons.get()) {
			CPatient cpatient = null;
			
			// assign patient info into response attribute list
			// we can include all patient-related attributes enlisted in the patient root
			try {
				// Any one patient record of the person is used; a null or empty result skips the
				// person, so persons without a patient record never appear in the response.
				cpatient = Optional.ofNullable(m_ResourceProxy.selectCPatient(person, false, null)).map(p -> p.stream())
						.orElse(Stream.empty()).findAny().orElse(null);
				if (cpatient == null) {
					continue;
				}
			} catch (Exception e) {
				log.warn("Failed to get cpatient from database. Patient " + person.getExternalID(), e);
				continue;
			}

			// The prpatient helper fills this list from the patient record.
			AttributeList list = new AttributeList();
			prpatient.appendPatientLevelResponse(list, cpatient);

			if (list != null)
				m_PRPatientLevelResponses.add(list);
		}

		return;
	}
	
	/**
	 * Create list of SetOfDicomFiles having patient-level reference data
	 */
	public void createPRPatientLevelRetrieveResponses(QRQueryIdentifierDataSet identifier) {
		// retrievePatients needs a patient ID in the identifier; without one it returns empty and
		// the set below stays empty.
		Optional<LinkedList<CPatient>> cpatients = retrievePatients(identifier);
		if (m_PRPatientLevelRetrieveResponses == null || !m_PRPatientLevelRetrieveResponses.isEmpty())
			m_PRPatientLevelRetrieveResponses = new SetOfDicomFiles();

		if (!cpatients.isPresent())
			return;
		
		// A failed AE lookup leaves aetitles null, which selects the true branch below.
		ArrayList<CDicomAe> aetitles = null;
		try {
			aetitles = m_ImagingProxy.selectDicomAes();
		} catch (Exception e) {
		}

		// Finds the configured AE whose title equals the move destination and reads its int
		// attribute 1. For example, a matching AE with value 0 gives false, while no matching AE
		// or a failed lookup gives true.
		boolean useEnchancedCT = aetitles != null ? 
				aetitles.stream()
					.filter(p -> p.getAe().getAeTitle().equals(identifier.getMoveDestination()))
					.map(p -> p.getIntAttrib(1) > 0)
					.findAny()
					.orElse(true)
				: true;
		
		log.debug("Patient Level retrieve - number of persons found: " + cpatients.get().size());

		for (CPatient cpatient : cpatients.get()) {
			// get related images
			ImageInfo qinfo = new ImageInfo();
			// Images are looked up by the patient's person ID; the external ID is only used in log
			// messages.
			qinfo.setPatientID(cpatient.getPersonID());

			LinkedList<ImageInfo> infos = null;
			try {
				// A failed info lookup skips this whole patient, while a failed load of one image
				// below skips only that image.
				infos = m_ImagingProxy.getImageInfos(qinfo);
			} catch (Exception e) {
				log.warn("Failed to get cimages from database.", e);
				continue;
			}

			log.debug("Found " + infos.size() + " images for patient " + cpatient.getExternalID());
			LinkedList<CImage> pcimages = new LinkedList<>();
			for (ImageInfo info : infos) {
				CImage cimage = null;
				try {
					cimage = m_ImagingProxy.getCImage(info, true, false);
				} catch (Exception e) {
					log.error("Failed to get studies.", e);
					continue;
				}
				
				pcimages.add(cimage);
			}

			// UIDs are generated for all images of the patient before the attribute lists are
			// built, so the written files contain them.
			generateStudyAndSeriesUids(pcimages);
			for (CImage cimage : pcimages) {

				// One image can yield several attribute lists, and each becomes its own temporary
				// file.
				LinkedList<AttributeList> list = DicomAttributeConstructUtil.createAttributeListsForCImage(cimage, cpatient, useEnchancedCT);
				for (AttributeList alist : list) {
					m_PRPatientLevelRetrieveResponses.addAll(createSetOfDicomFiles(alist, cimage));
				}
			}
		}
	}

	/**
	 * Create attribute lists in response of study search.
	 *
	 * @param prpatient Query/Retrieve Root for Patient PatientLevel
	 * @param prstudy Query/Retrieve Root for Study StudyLevel
	 */
	public void createPRStudyLevelResponses(QRQueryIdentifierDataSet identifier, PRootQRPatient prpatient, PRootQRStudy prstudy) {
		// call query studies
		
		
		if (m_PRStudyLevelResponses == null || !m_PRStudyLevelResponses.isEmpty())
			m_PRStudyLevelResponses = new LinkedList<AttributeList>();
		
		// Persons are searched only when the identifier restricts by patient. Otherwise the study
		// search has no person narrowing, and patient details are fetched per image below.
		Optional<LinkedList<Person>> patients = Optional.empty();
		
		if (identifier.hasPatientRestrictingAttributes())
			patients = searchPerson(identifier);
		
		// searchStudyImages copies the found person IDs into the identifier, so studies are
		// limited to those persons.
		Optional<LinkedList<CImage>> cimages = searchStudyImages(identifier, patients, false);

		if (cimages.isPresent()) {
			
			// create additional UIDs if don't exist
			generateStudyAndSeriesUids(cimages.get());
			
			// Get distinct study instance uids
			Set<Object> seen = ConcurrentHashMap.newKeySet();
			// Keeps the first image of each study UID. For example, three images with study UIDs
			// A, A and B give two responses, built from the first A image and the B image. UIDs
			// were filled in just above. Any image still without one falls under the empty-string
			// key, and all such images collapse into one response.
			List<CImage> final_cimages = cimages.get()
					.stream()
					.filter(p->{
						if (!seen.contains(p.getStringAttrib(CImage.AT_STUDY_INSTANCE_UID, ""))) {
							seen.add(p.getStringAttrib(CImage.AT_STUDY_INSTANCE_UID, ""));
							return true;
						}
						return false;
					})
					.collect(Collectors.toList());
			
			AttributeList list = null;
			
			for (CImage cim : final_cimages) {
				list = new AttributeList();
				// A person from the search is reused when its ID matches; otherwise the person is
				// fetched by ID.
				Optional<Person> person = patients.isPresent() ? patients.get().stream().filter(p->p.getPersonID() == cim.getImageInfo().getPatientID()).findAny() : Optional.empty();
				if (person.isPresent()) {
					prpatient.appendPatientLevelResponse(list, new CPerson(person.get(), null, null));
				} else {
					Person qperson = new Person();
					qperson.setPersonID(cim.getImageInfo().getPatientID());
					try {
						// getFirst throws on an empty result. That and any other failure are
						// swallowed, so the response then lacks patient-level attributes.
						Person dbperson = m_ResourceProxy.selectPerson(qperson).getFirst();
						if (dbperson != null)
							prpatient.appendPatientLevelResponse(list, new CPerson(dbperson, null, null));
					} catch (Exception e) {
					}
				}
				
				// The study helper receives every found image, not only the deduplicated ones.
				prstudy.appendStudyLevelResponse(list, cim, cimages.get());

				if (list != null)
					m_PRStudyLevelResponses.add(list);
			}
		}
		
		return;
	}
	
	/**
	 * Create attribute lists in response of series search.
	 *
	 * @param prpatient Query/Retrieve Root for Patient PatientLevel
	 * @param prstudy Query/Retrieve Root for Study StudyLevel
	 * @param prseries Query/Retrieve Root for Series SeriesLevel
	 */
	public void createPRSeriesLevelResponse(QRQueryIdentifierDataSet identifier, PRootQRPatient prpatient, PRootQRStudy prstudy, PRootQRSeries prseries) {
		// call query for series
		
		if (m_PRSeriesLevelReponses == null || !m_PRSeriesLevelReponses.isEmpty())
			m_PRSeriesLevelReponses = new LinkedList<AttributeList>();
		
		Optional<LinkedList<Person>> patients = Optional.empty();
		Optional<LinkedList<CImage>> studyimages = Optional.empty();
		
		if (identifier.hasPatientRestrictingAttributes())
			patients = searchPerson(identifier);
		
		// Study images are searched only when the identifier restricts by study;
		// searchSeriesImages then limits series to their image IDs.
		if (identifier.hasStudyRestrictingAttributes())
			studyimages = searchStudyImages(identifier, patients, false);
		
		// Runs even when neither earlier search ran, and is then narrowed only by the identifier's
		// own keys.
		Optional<LinkedList<CImage>> seriesimages = searchSeriesImages(identifier, patients, studyimages, false);
		
		if (seriesimages.isPresent()) {
			
			// create additional UIDs if don't exist
			generateStudyAndSeriesUids(seriesimages.get());

			Set<Object> seen = ConcurrentHashMap.newKeySet();
			// Keeps the first image of each series UID, in the same way as the study-level
			// deduplication.
			List<CImage> final_cimages = seriesimages.get()
					.stream()
					.filter(p->{
						if (!seen.contains(p.getStringAttrib(CImage.AT_SERIES_INSTANCE_UID, ""))) {
							seen.add(p.getStringAttrib(CImage.AT_SERIES_INSTANCE_UID, ""));
							return true;
						}
						return false;
					})
					.collect(Collectors.toList());

			AttributeList list = null;
			for (CImage cimage : final_cimages) {
				list = new AttributeList();
				Optional<Person> person = patients.isPresent() ? patients.get().stream().filter(p -> p.getPersonID() == cimage.getImageInfo().getPatientID()).findAny() : Optional.empty();
				if (person.isPresent()) {
					prpatient.appendPatientLevelResponse(list, new CPerson(person.get(), null, null));
				} else {
					Person qperson = new Person();
					qperson.setPersonID(cimage.getImageInfo().getPatientID());
					try {
						Person dbperson = m_ResourceProxy.selectPerson(qperson).getFirst();
						if (dbperson != null)
							prpatient.appendPatientLevelResponse(list, new CPerson(dbperson, null, null));
					} catch (Exception e) {
					}
				}
				// Without a study search, the study helper gets an empty list.
				prstudy.appendStudyLevelResponse(list, cimage, studyimages.isPresent() ? studyimages.get() : new LinkedList<>());
				prseries.appendSeriesLevelResponse(list, cimage, seriesimages.get());

				if (list != null)
					m_PRSeriesLevelReponses.add(list);
			}
		}
		
		return;
	}
	
	/**
	 * Create attribute lists in response of series search
	 */
	public void createSRSeriesLevelResponse(QRQueryIdentifierDataSet identifier, SRootQRStudy srstudy, PRootQRSeries prseries) {
		// Same reset as the patient-root series method, on the same field.
		if (m_PRSeriesLevelReponses == null || !m_PRSeriesLevelReponses.isEmpty())
			m_PRSeriesLevelReponses = new LinkedList<AttributeList>();
		
		Optional<LinkedList<Person>> patients = Optional.empty();
		Optional<LinkedList<CImage>> studyimages = Optional.empty();
		
		if (identifier.hasPatientRestrictingAttributes())
			patients = searchPerson(identifier);
		
		if (identifier.hasStudyRestrictingAttributes())
			studyimages = searchStudyImages(identifier, patients, false);
		
		Optional<LinkedList<CImage>> seriesimages = searchSeriesImages(identifier, patients, studyimages, false);
		
		if (seriesimages.isPresent()) {
			// create additional UIDs if don't exist
			generateStudyAndSeriesUids(seriesimages.get());

			Set<Object> seen = ConcurrentHashMap.newKeySet();
			List<CImage> final_cimages = seriesimages.get()
					.stream()
					.filter(p -> {
						if (!seen.contains(p.getStringAttrib(CImage.AT_SERIES_INSTANCE_UID, ""))) {
							seen.add(p.getStringAttrib(CImage.AT_SERIES_INSTANCE_UID, ""));
							return true;
						}
						return false;
					})
					.collect(Collectors.toList());

			AttributeList list = null;
			for (CImage cimage : final_cimages) {
				list = new AttributeList();
				// Person resolution matches the patient-root series method. The result stays null
				// when the person is not in the search result and the lookup by ID fails or finds
				// nothing.
				Optional<Person> operson = patients.isPresent() ? patients.get().stream().filter(p -> p.getPersonID() == cimage.getImageInfo().getPatientID()).findAny() : Optional.empty();
				
				CPerson person = null;
				
				if (operson.isPresent()) {
					person = new CPerson(operson.get(), null, null);
				} else {
					Person qperson = new Person();
					qperson.setPersonID(cimage.getImageInfo().getPatientID());
					try {
						Person dbperson = m_ResourceProxy.selectPerson(qperson).getFirst();
						if (dbperson != null)
							person = new CPerson(dbperson, null, null);
					} catch (Exception e) {
					}
				}
				
				// The person goes straight to the study-root study helper, which may receive null;
				// no separate patient-level helper is called.
				srstudy.appendStudyLevelResponse(list, cimage, studyimages.isPresent() ? studyimages.get() : new LinkedList<>(), person);
				prseries.appendSeriesLevelResponse(list, cimage, seriesimages.get());
				
				if (list != null)
					m_PRSeriesLevelReponses.add(list);
			}
		}
	}

	/**
	 * Builds retrieve files for every image of the requested studies; UIDs are filled in for all
	 * of them before any file is built.
	 */
	public void createPRStudyLevelRetrieveResponses(QRQueryIdentifierDataSet identifier) {
		// retrieveStudies returns empty only when the identifier holds no study instance UIDs; the
		// reset below still happens in that case.
		Optional<LinkedList<CImage>> studyimages = retrieveStudies(identifier);
				
		if (m_PRStudyLevelRetrieveResponses == null || !m_PRStudyLevelRetrieveResponses.isEmpty())
			m_PRStudyLevelRetrieveResponses = new SetOfDicomFiles();
		
		if (!studyimages.isPresent())
			return;
		
		// create additional UIDs if don't exist
		generateStudyAndSeriesUids(studyimages.get());
		
		ArrayList<CDicomAe> aetitles = null;
		try {
			aetitles = m_ImagingProxy.selectDicomAes();
		} catch (Exception e) {
		}

		boolean useEnchancedCT = aetitles != null ? 
				aetitles.stream()
					.filter(p -> p.getAe().getAeTitle().equals(identifier.getMoveDestination()))
					.map(p -> p.getIntAttrib(1) > 0)
					.findAny()
					.orElse(true)
				: true;
		
		log.debug("Study Level response - number of studies found: " + studyimages.get().size());
		
		// Looks up each distinct patient ID once. An ID is dropped when the lookup throws, returns
		// null or returns no rows (get(0) on an empty list throws); otherwise its first record is
		// used.
		List<CPatient> cpatients = studyimages.get().stream()
				.map(p -> p.getImageInfo().getPatientID())
				.sorted()
				.distinct()
				.map(pid -> {
					try {
						Person qperson = new Person();
						qperson.setPersonID(pid);
						CPatient cpatient = m_ResourceProxy.selectCPatient(qperson, false, null).get(0);
						return cpatient;
					} catch (Exception e) {
						return null;
					}
				})
				.filter(p -> p != null)
				.collect(Collectors.toList());
				
		for (CImage cimage : studyimages.get()) {
			// An image whose patient was dropped is still written, with a null patient handed to
			// DicomAttributeConstructUtil.
			CPatient cpatient = cpatients.stream().filter(p -> p.getPersonID() == cimage.getImageInfo().getPatientID()).findAny().orElse(null);
			
			LinkedList<AttributeList> list = DicomAttributeConstructUtil.createAttributeListsForCImage(cimage, cpatient, useEnchancedCT);
			
			for (AttributeList alist : list) {
				m_PRStudyLevelRetrieveResponses.addAll(createSetOfDicomFiles(alist, cimage));
			}
		}
	}

	/**
	 * Create list of SetOfDicomFiles having series-level reference data
	 */
	public void createPRSeriesLevelRetrieveResponses(QRQueryIdentifierDataSet identifier) {
		// Here the reset happens before the lookup rather than after it; the result is the same
		// either way.
		if (m_PRSeriesLevelRetrieveResponses == null || !m_PRSeriesLevelRetrieveResponses.isEmpty())
			m_PRSeriesLevelRetrieveResponses = new SetOfDicomFiles();

		// retrieveSeries searches with a new identifier holding only the requested series UIDs and
		// with pixelData set to true.
		Optional<LinkedList<CImage>> seriesimages = retrieveSeries(identifier);
		
		if (!seriesimages.isPresent())
			return;

		// create additional UIDs if don't exist
		generateStudyAndSeriesUids(seriesimages.get());
		
		ArrayList<CDicomAe> aetitles = null;
		try {
			aetitles = m_ImagingProxy.selectDicomAes();
		} catch (Exception e) {
		}

		boolean useEnchancedCT = aetitles != null ? 
				aetitles.stream()
					.filter(p -> p.getAe().getAeTitle().equals(identifier.getMoveDestination()))
					.map(p -> p.getIntAttrib(1) > 0)
					.findAny()
					.orElse(true)
				: true;

		log.debug("Series Level response - number of series found: " + seriesimages.get().size());
		
		List<CPatient> cpatients = seriesimages.get().stream()
				.map(p -> p.getImageInfo().getPatientID())
				.sorted()
				.distinct()
				.map(pid -> {
					try {
						Person qperson = new Person();
						qperson.setPersonID(pid);
						CPatient cpatient = m_ResourceProxy.selectCPatient(qperson, false, null).get(0);
						return cpatient;
					} catch (Exception e) {
						return null;
					}
				})
				.filter(p -> p != null)
				.collect(Collectors.toList());
		
		for (CImage cimage : seriesimages.get()) {
			// As on the study path, a missing patient gives null here rather than skipping the
			// image.
			CPatient cpatient = cpatients.stream().filter(p -> p.getPersonID() == cimage.getImageInfo().getPatientID()).findAny().orElse(null);
			
			LinkedList<AttributeList> list = DicomAttributeConstructUtil.createAttributeListsForCImage(cimage, cpatient, useEnchancedCT);
			for (AttributeList alist : list) {
				m_PRSeriesLevelRetrieveResponses.addAll(createSetOfDicomFiles(alist, cimage));
			}
		}
	}
	
	/**
	 * Create attribute lists in response of instance search.
	 *
	 * @param prpatient Query/Retrieve Root for Patient PatientLevel
	 * @param prstudy Query/Retrieve Root for Study StudyLevel
	 * @param prseries Query/Retrieve Root for Series SeriesLevel
	 * @param prinstance Query/Retrieve Root for Instance InstanceLevel
	 */
	public void createPRInstanceLevelResponses(QRQueryIdentifierDataSet identifier, PRootQRPatient prpatient, PRootQRStudy prstudy, PRootQRSeries prseries, PRootQRInstance prinstance) {
		// call query for instance
		
		if (m_PRInstanceLevelResponses == null || !m_PRInstanceLevelResponses.isEmpty())
			m_PRInstanceLevelResponses = new LinkedList<AttributeList>();
		
		Optional<LinkedList<Person>> patients = Optional.empty();
		Optional<LinkedList<CImage>> studyimages = Optional.empty();
		Optional<LinkedList<CImage>> seriesimages = Optional.empty();
		
		if (identifier.hasPatientRestrictingAttributes())
			patients = searchPerson(identifier);
		if (identifier.hasStudyRestrictingAttributes())
			studyimages = searchStudyImages(identifier, patients, false);
		if (identifier.hasSeriesRestrictingAttributes())
			seriesimages = searchSeriesImages(identifier, patients, studyimages, false);
		
		// Narrowing builds up in the identifier: person IDs first, then image IDs from the series
		// search if one ran, or else from the study search.
		Optional<LinkedList<CImage>> instances = searchInstanceImages(identifier, patients, studyimages, seriesimages, false);
		
		if (instances.isPresent()) {
			
			// create additional UIDs if don't exist
			generateStudyAndSeriesUids(instances.get());

			AttributeList list = null;
			for (CImage cim : instances.get()) {
				list = new AttributeList();
				Optional<Person> person = patients.isPresent() ? patients.get().stream().filter(p->p.getPersonID() == cim.getImageInfo().getPatientID()).findAny() : Optional.empty();

				if (person.isPresent()) {
					prpatient.appendPatientLevelResponse(list, new CPerson(person.get(), null, null));
				} else {
					Person qperson = new Person();
					qperson.setPersonID(cim.getImageInfo().getPatientID());
					try {
						Person dbperson = m_ResourceProxy.selectPerson(qperson).getFirst();
						if (dbperson != null)
							prpatient.appendPatientLevelResponse(list, new CPerson(dbperson, null, null));
					} catch (Exception e) {
					}
				}

				prstudy.appendStudyLevelResponse(list, cim, studyimages.isPresent() ? studyimages.get() : new LinkedList<>());
				prseries.appendSeriesLevelResponse(list, cim, seriesimages.isPresent() ? seriesimages.get() : new LinkedList<>());
				// Instances are not deduplicated, so each found image gives one response.
				prinstance.appendInstanceLevelResponse(list, cim);

				if (list != null)
					m_PRInstanceLevelResponses.add(list);
			}
		}
	}

	/**
	 * The study-root counterpart of createPRInstanceLevelResponses. It runs the same search chain,
	 * passes the resolved person, possibly null, to srstudy, and stores into the same field.
	 */
	public void createSRInstanceLevelResponses(QRQueryIdentifierDataSet identifier, SRootQRStudy srstudy, PRootQRSeries prseries, PRootQRInstance prinstance) {
		if (m_PRInstanceLevelResponses == null || !m_PRInstanceLevelResponses.isEmpty())
			m_PRInstanceLevelResponses = new LinkedList<AttributeList>();
		
		Optional<LinkedList<Person>> patients = Optional.empty();
		Optional<LinkedList<CImage>> studyimages = Optional.empty();
		Optional<LinkedList<CImage>> seriesimages = Optional.empty();
		
		if (identifier.hasPatientRestrictingAttributes())
			patients = searchPerson(identifier);
		if (identifier.hasStudyRestrictingAttributes())
			studyimages = searchStudyImages(identifier, patients, false);
		if (identifier.hasSeriesRestrictingAttributes())
			seriesimages = searchSeriesImages(identifier, patients, studyimages, false);
		
		Optional<LinkedList<CImage>> instances = searchInstanceImages(identifier, patients, studyimages, seriesimages, false);
		
		if (instances.isPresent()) {
			// create additional UIDs if don't exist
			generateStudyAndSeriesUids(instances.get());
			
			AttributeList list = null;
			for (CImage cim : instances.get()) {
				list = new AttributeList();
				Optional<Person> operson = patients.isPresent() ? patients.get().stream().filter(p->p.getPersonID() == cim.getImageInfo().getPatientID()).findAny() : Optional.empty();
				
				CPerson person = null;
				if (operson.isPresent()) {
					person = new CPerson(operson.get(), null, null);
				} else {
					Person qperson = new Person();
					qperson.setPersonID(cim.getImageInfo().getPatientID());
					try {
						Person dbperson = m_ResourceProxy.selectPerson(qperson).getFirst();
						if (dbperson != null)
							person = new CPerson(dbperson, null, null);
					} catch (Exception e) {
					}
				}
				
				// An empty list is substituted when no study search ran; likewise for the series
				// list on the next line.
				srstudy.appendStudyLevelResponse(list, cim, studyimages.isPresent() ? studyimages.get() : new LinkedList<>(), person);
				prseries.appendSeriesLevelResponse(list, cim, seriesimages.isPresent() ? seriesimages.get() : new LinkedList<>());
				prinstance.appendInstanceLevelResponse(list, cim);
				
				if (list != null)
					m_PRInstanceLevelResponses.add(list);
			}
		}
	}

	/**
	 * Create list of SetOfDicomFiles having instance-level reference data
	 */
	public void createPRInstanceLevelRetrieveResponses(QRQueryIdentifierDataSet identifier) {
		// retrieveInstances returns empty when the identifier holds no SOP instance UIDs.
		Optional<LinkedList<CImage>> cimages = retrieveInstances(identifier);
		
		if (m_PRInstanceLevelRetrieveResponses == null || !m_PRInstanceLevelRetrieveResponses.isEmpty())
			m_PRInstanceLevelRetrieveResponses = new SetOfDicomFiles();

		if (!cimages.isPresent())
			return;

		generateStudyAndSeriesUids(cimages.get());
		
		ArrayList<CDicomAe> aetitles = null;
		try {
			aetitles = m_ImagingProxy.selectDicomAes();
		} catch (Exception e) {
		}

		boolean useEnchancedCT = aetitles != null ? 
				aetitles.stream()
					.filter(p -> p.getAe().getAeTitle().equals(identifier.getMoveDestination()))
					.map(p -> p.getIntAttrib(1) > 0)
					.findAny()
					.orElse(true)
				: true;

		log.debug("Image Instance Level Retrieve - Number of images found: " + cimages.get().size());
		
		// Sorted, then distinct, so each patient is looked up once.
		List<Integer> patientIds = cimages.get().stream().map(p -> p.getImageInfo().getPatientID())
				.sorted()
				.distinct()
				.collect(Collectors.toList());
		

		// Every patient record of an ID is kept. When the lookup throws, the lambda returns null,
		// which flatMap treats as an empty stream. The null filter then drops any null record.
		List<CPatient> patients = patientIds.stream()
				.flatMap(pid -> {
					try {
						Person qperson = new Person();
						qperson.setPersonID(pid);
						return m_ResourceProxy.selectCPatient(qperson, false, null).stream();
					} catch (Exception e) {
						return null;
					}
				})
				.filter(p -> p != null)
				.collect(Collectors.toList());

		for (CImage cimage : cimages.get()) {
			// When several records share a person ID, any one of them is used.
			CPatient cpatient = patients.stream().filter(p -> cimage.getImageInfo().getPatientID() == p.getPersonID()).findAny().orElse(null);
			
			// Unlike the study and series retrieve paths, an image without a patient is skipped
			// here.
			if (cpatient == null) {
				log.warn("Failed to get cpatient: ", cimage.getImageInfo().getPatientID());
				continue;
			}
			
			LinkedList<AttributeList> list = DicomAttributeConstructUtil.createAttributeListsForCImage(cimage, cpatient, useEnchancedCT);
			
			for (AttributeList alist : list) {
				m_PRInstanceLevelRetrieveResponses.addAll(createSetOfDicomFiles(alist, cimage));
			}
		}
	}	

	/**
	 * Create attribute lists in response of SRRoot study search.
	 *
	 * @param srstudy Query/Retrieve SRRoot Study StudyLevel
	 */
	public void createSRStudyLevelResponses(QRQueryIdentifierDataSet identifier, SRootQRStudy srstudy) {
		// call query persons
		if (m_SRStudyLevelResponses == null || !m_SRStudyLevelResponses.isEmpty())
			m_SRStudyLevelResponses = new LinkedList<AttributeList>();
		
		// Persons are always searched here, not only for patient-restricting identifiers, so
		// whenever this search succeeds the study search is narrowed to the persons found.
		Optional<LinkedList<Person>> patients = searchPerson(identifier);
		Optional<LinkedList<CImage>> images = searchStudyImages(identifier, patients, false);
		
		if (images.isPresent()) {
			// create additional UIDs if don't exist
			generateStudyAndSeriesUids(images.get());
			
			Set<Object> seen = ConcurrentHashMap.newKeySet();
			List<CImage> final_cimages = images.get()
					.stream()
					.filter(p->{
						if (!seen.contains(p.getStringAttrib(CImage.AT_STUDY_INSTANCE_UID, ""))) {
							seen.add(p.getStringAttrib(CImage.AT_STUDY_INSTANCE_UID, ""));
							return true;
						}
						return false;
					})
					.collect(Collectors.toList());
			
			for (CImage cimage : final_cimages) {
				Optional<Person> person = patients.isPresent() ? patients.get().stream().filter(p -> p.getPersonID() == cimage.getImageInfo().getPatientID()).findAny() : Optional.empty();
				
				// Falls back to a lookup by person ID; a failure or an empty result leaves the
				// Optional empty.
				if (!person.isPresent()) {
					Person qperson = new Person();
					qperson.setPersonID(cimage.getImageInfo().getPatientID());
					try {
						Person dbperson = m_ResourceProxy.selectPerson(qperson).getFirst();
						if (dbperson != null)
							person = Optional.of(dbperson);
					} catch (Exception e) {
					}
				}
				
				// A study whose person cannot be resolved is left out of the response entirely.
				if (person.isPresent()) {
					AttributeList list = new AttributeList();
					
					// Create attributes
					srstudy.appendStudyLevelResponse(list, cimage, images.get(), new CPerson(person.get(), null, null));
					
					if (list != null)
						m_SRStudyLevelResponses.add(list);
				}
			}
		}
	}

	
	/**
	 * Get list of AttributeLists related to patient-level
	 */
	public LinkedList<AttributeList> getPRPatientLevelResponses() {
		// Returns the field itself: null before the first createPRPatientLevelResponses call, and
		// replaced rather than cleared by the next one.
		return m_PRPatientLevelResponses;
	}
	
	/**
	 * Get list of SetOfDicomFiles objects having patient-level data
	 */
	public SetOfDicomFiles getPRPatientLevelRetrieveResponses() {
		return m_PRPatientLevelRetrieveResponses;
	}


	/**
	 * Get list of AttributeLists related to study-level 
	 */
	public LinkedList<AttributeList> getPRStudyLevelResponses() {
		return m_PRStudyLevelResponses;
	}
	
	/**
	 * Get list of SetOFDicomFiles related to study level
	 */
	public SetOfDicomFiles getPRStudyLevelRetrieveResponses() {
		return m_PRStudyLevelRetrieveResponses;
	}


	/**
	 * Get list of AttributeLists related to series-level 
	 */
	public LinkedList<AttributeList> getPRSeriesLevelResponses() {
		// Holds the output of whichever series query ran last, patient root or study root.
		return m_PRSeriesLevelReponses;
	}

	/**
	 * Get list of SetOfDicomFiles of series-level response
	 */
	public SetOfDicomFiles getPRSeriesLevelRetrieveResponses() {
		return m_PRSeriesLevelRetrieveResponses;
	}
	
	/**
	 * Get list of AttributeLists related to instance-level 
	 */
	public LinkedList<AttributeList> getPRInstanceLevelResponses() {
		// Holds the output of whichever instance query ran last, patient root or study root.
		return m_PRInstanceLevelResponses;
	}
	
	/**
	 * Get list of SetOfDicomFiles related to instance-level
	 */
	public SetOfDicomFiles getPRInstanceLevelRetrieveResponses() {
		return m_PRInstanceLevelRetrieveResponses;
	}
		
	/**
	 * Get list of AttributeLists for SRRoot study-level search
	 */
	public LinkedList<AttributeList> getSRStudyLevelResponses() {
		return m_SRStudyLevelResponses;
	}
	
	/**
	 * Create a SetOfDicomFiles from the attribute list, backed by a temporary file
	 */
	private SetOfDicomFiles createSetOfDicomFiles(AttributeList list, CImage cimage) {
		// Returns a set with one file on success. It returns an empty set when the list is null or
		// writing fails, because every exception here is swallowed.
		SetOfDicomFiles dicomSet = new SetOfDicomFiles();

		if (list != null) {
			try {
				// Adds file meta information declaring Explicit VR Little Endian and naming the
				// configured SCP AE title, with the given default, as source. A failure here is
				// ignored and writing still proceeds.
				FileMetaInformation.addFileMetaInformation(list, "1.2.840.10008.1.2.1",
						RxSettings.getGS(RxSettings.KEY_GS_DICOM_SERVER_SCP_AE, "ROMEXIS_SCP"));
			} catch (Exception e) {

			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				// Encodes the whole dataset to memory with meta information, then copies it to the
				// file in one write.
				list.write(baos, "1.2.840.10008.1.2.1", true, true); // useMeta, useBufferedStream

				// The file goes to the default temporary directory. deleteOnExit removes it only
				// when the JVM exits, so it outlives this call for whoever reads the set.
				File tempFile = File.createTempFile("Romexis-", ".dcm");
				tempFile.deleteOnExit();

				FileOutputStream fos = new FileOutputStream(tempFile);
				fos.write(baos.toByteArray());
				fos.flush();
				fos.close();

				baos.close();

				// DicomFile is an inner class of SetOfDicomFiles, hence the qualified new; it
				// refers to the file by absolute path.
				SetOfDicomFiles.DicomFile dicomFile = dicomSet.new DicomFile(tempFile.getAbsolutePath());
				dicomSet.add(dicomFile);
			} catch (Exception e) {
			}
		}

		return dicomSet;
	}
	
	/**
	 * A failure is logged and becomes an empty Optional, and so does a null result from the proxy.
	 */
	private Optional<LinkedList<Person>> searchPerson(QRQueryIdentifierDataSet identifier) {
		LinkedList<Person> persons = null;
		try {
			persons = m_ResourceProxy.qrPatientSearch(identifier);
		} catch (Exception e) {
			log.error("Q/R Patient Search failed.", e);
		}
		return Optional.ofNullable(persons);
	}
	
	private Optional<LinkedList<CPatient>> retrievePatients(QRQueryIdentifierDataSet identifier) {
		// A null or empty patient ID means nothing is retrieved by patient.
		if (identifier.getPatientId() == null || identifier.getPatientId().isEmpty()) {
			return Optional.empty();
		}
		
		// A new identifier holding only the parsed patient ID, so no other key of the request
		// narrows the search.
		QRQueryIdentifierDataSet sidentifier = new QRQueryIdentifierDataSet();
		sidentifier.parsePersonId(identifier.getPatientId());
		Optional<LinkedList<Person>> patients = searchPerson(sidentifier);
		
		if (!patients.isPresent())
			return Optional.empty();
		
		LinkedList<CPatient> cpatients = new LinkedList<>();
		
		for (Person person : patients.get()) {
			try {
				java.util.ArrayList<CPatient> tpatients = m_ResourceProxy.selectCPatient(person, false, null);
				if (tpatients != null)
					cpatients.addAll(tpatients);
			} catch (Exception e) {
				log.error("Q/R Patient Retrieve failed.", e);
			}
		}
		// Present even when no patient records were found; the caller then writes no files.
		return Optional.of(cpatients);
	}

	private Optional<LinkedList<CImage>> searchStudyImages(QRQueryIdentifierDataSet identifier, Optional<LinkedList<Person>> patients, boolean pixelData) {
		if (patients.isPresent()) {
			// This changes the caller's identifier, so later searches that use the same object
			// keep these person IDs.
			identifier.setInternalPersonIds(patients.get().stream().map(p->p.getPersonID()).collect(Collectors.toList()));
		}
		
		try {
			// The query paths pass false for pixelData, and the retrieve paths that reach the
			// searches pass true.
			LinkedList<CImage> studyImages = m_ImagingProxy.qrStudySearch(identifier, pixelData);
			return Optional.of(studyImages);
		} catch (Exception e) {
			log.error("Q/R Study Search failed.", e);
			return Optional.empty();
		}
	}
	
	private Optional<LinkedList<CImage>> retrieveStudies(QRQueryIdentifierDataSet identifier) {
		// A null or empty array ends the retrieve with a warning.
		if (identifier.getStudyInstanceUids() == null || identifier.getStudyInstanceUids().length == 0) {
			log.warn("retrieveStudies: StudyInstanceUID doesn't exist in identifier");
			return Optional.empty();
		}
		
		LinkedList<CImage> result = new LinkedList<>();
		String[] studyInstanceUids = identifier.getStudyInstanceUids();
		for (String studyInstanceUid : studyInstanceUids) {
			ImageAttrib attr = new ImageAttrib();
			// Selects image attributes with status 1 and type 4 whose string value equals this
			// UID; their image IDs name the images to load.
			attr.setStatus(1);
			attr.setStringValue(studyInstanceUid);
			attr.setAttribType(4);
			
			LinkedList<ImageAttrib> attrs = null;
			try {
				attrs = m_ImagingProxy.selectImageAttrib(attr);
			} catch (Exception e) {
				continue;
			}
			
			
			// A null result counts as no images, and distinct drops an image ID that several
			// attributes repeat.
			LinkedList<Integer> imageids = attrs == null ? new LinkedList<>() : attrs.stream().map(p -> p.getImageID()).distinct().collect(Collectors.toCollection(LinkedList::new));

			CImage cimage = null;
			
			for (Integer id : imageids) {
				ImageInfo qinfo = new ImageInfo();
				qinfo.setImageID(id);
				
				try {
					cimage = m_ImagingProxy.getCImage(qinfo, true, false);
				} catch (Exception e) {
					cimage = null;
					continue;
				}
				
				if (cimage != null)
					result.add(cimage);
			}

		}
		
		// The result list is never null here, so the Optional is always present, though possibly
		// empty.
		return Optional.ofNullable(result);
	}
	
	private Optional<LinkedList<CImage>> retrieveSeries(QRQueryIdentifierDataSet identifier) {
		QRQueryIdentifierDataSet sidentifier = new QRQueryIdentifierDataSet();
		sidentifier.parseSeriesInstanceUid(identifier.getSeriesInstanceUids());
		
		// There is no person or study narrowing, and pixelData is true, unlike the query paths.
		Optional<LinkedList<CImage>> seriesimages = searchSeriesImages(sidentifier, Optional.empty(), Optional.empty(), true);
		
		return seriesimages;
	}

	private Optional<LinkedList<CImage>> searchSeriesImages(QRQueryIdentifierDataSet identifier, Optional<LinkedList<Person>> patients, Optional<LinkedList<CImage>> studyimages, boolean pixelData) {
		if (patients.isPresent()) {
			identifier.setInternalPersonIds(patients.get().stream().map(p->p.getPersonID()).collect(Collectors.toList()));
		}
		
		if (studyimages.isPresent()) {
			// Image IDs from the study search limit the series search; this also changes the
			// caller's identifier.
			identifier.setInternalImageIds(studyimages.get().stream().map(p->p.getImageID()).collect(Collectors.toList()));
		}
		
		try {
			LinkedList<CImage> seriesimages = m_ImagingProxy.qrSeriesSearch(identifier, pixelData);
			return Optional.of(seriesimages);
		} catch (Exception e) {
			log.error("Q/R Series Search failed.", e);
			return Optional.empty();
		}
	}

	private Optional<LinkedList<CImage>> searchInstanceImages(QRQueryIdentifierDataSet identifier, Optional<LinkedList<Person>> patients, Optional<LinkedList<CImage>> studyimages, Optional<LinkedList<CImage>> seriesimages, boolean pixelData) {
		if (patients.isPresent()) {
			identifier.setInternalPersonIds(patients.get().stream().map(p->p.getPersonID()).collect(Collectors.toList()));
		}
		
		// Series image IDs take precedence, and study image IDs are used only when the series
		// Optional is empty.
		if (seriesimages.isPresent()) {
			identifier.setInternalImageIds(seriesimages.get().stream().map(p -> p.getImageID()).collect(Collectors.toList()));
		} else if (studyimages.isPresent()) {
			identifier.setInternalImageIds(studyimages.get().stream().map(p -> p.getImageID()).collect(Collectors.toList()));
		}
		
		try {
			LinkedList<CImage> instances = m_ImagingProxy.qrInstanceSearch(identifier, pixelData);
			return Optional.of(instances);
		} catch (Exception e) {
			log.error("Q/R Instance Search failed", e);
			return Optional.empty();
		}
	}

	private Optional<LinkedList<CImage>> retrieveInstances(QRQueryIdentifierDataSet identifier) {
		// A null or empty UID array gives an empty result, so nothing is written.
		if (identifier.getInstanceSopInstanceUid() == null || identifier.getInstanceSopInstanceUid().length == 0)
			return Optional.empty();
		
		QRQueryIdentifierDataSet sidentifier = new QRQueryIdentifierDataSet();
		// A new identifier holding only the requested SOP instance UIDs; the search below sets
		// pixelData to true.
		sidentifier.parseInstanceSopInstanceUid(identifier.getInstanceSopInstanceUid());
		Optional<LinkedList<CImage>> instances = searchInstanceImages(sidentifier, Optional.empty(), Optional.empty(), Optional.empty(), true);
		return instances;
	}
	
	/**
	 * Fills in missing UIDs and keeps images of one series under one study UID. The map records a
	 * series key only when the image already had that key and its study UID was just generated.
	 * Later images with that series key are then set to the recorded study UID. Example: images A
	 * and B of series S lack a study UID, and image C of S has study UID Z. In the order A, C, B,
	 * A gets a new X and S maps to X, then C and B are set to X. In the order C, A, B, C keeps Z,
	 * while A and B get X.
	 */
	public void generateStudyAndSeriesUids(List<CImage> allInstanceImages) {
		if (allInstanceImages == null || allInstanceImages.isEmpty()) {
			return;
		}
		
		// series instance UID -> study instance UID
		Map<String, String> seriesKeyStudyUids = new HashMap<>();
		
		for (CImage cim : allInstanceImages) {
			String studyUidNew = null;
			// Non-null only when the image had no type-16 value and one was generated; null when a
			// value existed or the update failed.
			String seriesUidNew = generateAndUpdateUid(cim, 16);
			
			// When the series key was already recorded, the study UID is rewritten even if the
			// image had its own. Otherwise a study UID is generated only if missing. The pair goes
			// into the map only for an existing series key, and putIfAbsent keeps the first study
			// UID recorded.
			if (seriesUidNew == null && seriesKeyStudyUids.containsKey(cim.getStringAttrib(CImage.AT_SERIES_INSTANCE_UID))) {
				// The series UID already exists. Get the associated study UID. 
				studyUidNew = seriesKeyStudyUids.get(cim.getStringAttrib(CImage.AT_SERIES_INSTANCE_UID));
				
				// Update the Study UID
				try {
					// A failed write is logged, and the loop goes on with the next image.
					ImageTools.updateImageStringAttrib(m_ImagingProxy, cim, 4, 
							cim.getAttrib(CImage.AT_STUDY_INSTANCE_UID), 
							studyUidNew);
				} catch (Exception e) {
					log.error("Study Instance UID update failed", e);
				}
				
			} else {
				// The series UID is new. Make a new study UID. 
				studyUidNew = generateAndUpdateUid(cim, 4);
			}
			
			// The series key+study UID pair should always be updated. However, if the series UID was new, do not update the map. 
			if (studyUidNew != null && seriesUidNew == null)
				seriesKeyStudyUids.putIfAbsent(cim.getStringAttrib(CImage.AT_SERIES_INSTANCE_UID), studyUidNew);
		}
	}
	
	/**
	 * Returns the new UID only when the attribute was missing or empty and the update succeeded.
	 * Otherwise it returns null, so callers cannot tell "already set" from "failed".
	 */
	private String generateAndUpdateUid(CImage cim, int attrType) {
		String generatedUid = null;
		
		try {
			ImageAttrib oldUidAttr = cim.getAttrib(attrType);
			if (oldUidAttr == null 
					|| oldUidAttr.getStringValue() == null
					|| oldUidAttr.getStringValue().isEmpty()) {
				
				// Writes the new UID through ImageTools, passing the old attribute, possibly null,
				// and uses the returned attribute's value as the result.
				ImageAttrib newUidAttr = ImageTools.updateImageStringAttrib(m_ImagingProxy, cim, attrType, oldUidAttr, DicomTools.generateUID(1));
				generatedUid = newUidAttr.getStringValue();
			}
		} catch (Exception e) {
			log.error("Failed to update image attribute", e);
		}
		return generatedUid;
	}
}
