package sytavio.menus;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.LinkedList;

import sytavio.enums.ApprovalStatus;
import sytavio.enums.NoteTypeType;
import sytavio.enums.ToothSiteType;
import sytavio.menueditor.MenuRoot;
import sytavio.menueditor.RootDesc;
import sytavio.model.Mouth;
import sytavio.module.DRModule;
import sytavio.notes.ADentalNote;
import sytavio.notes.MenuPath;
import sytavio.ui.DentalRecord;
import sytavio.ui.MenuViewItem;

import ralradex.tools.RxLogWriter;

import evronia.iclient.IDentalRecordServices;

import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;

import solmetra.types.CUser;

public class DentalRecordServices implements IDentalRecordServices {

	private DentalRecord m_DR;
	private DRModule m_DRModule;

	/**
	 * Cache of abbreviations keyed by image ID. "?" is cached as well, so a miss is not searched
	 * again until resetAbbreviations or updateEvaluation.
	 */
	private Hashtable<Integer, String> m_Abbreviations = new Hashtable<Integer, String>();

	public DentalRecordServices(DentalRecord dr) {
		m_DR = dr;
	}

	public void setDR(DentalRecord dr) {
		m_DR = dr;
	}

	public void setDRModule(DRModule drmodule) {
		m_DRModule = drmodule;
	}

	public void resetAbbreviations() {
		m_Abbreviations = new Hashtable<Integer, String>();
	}

	public Hashtable<Integer, String> getAbbreviations() {
		return m_Abbreviations;
	}

	public void updateEvaluation(int imageID, String eval) {
		m_Abbreviations.put(imageID, eval);
	}

	@Override
	public RootDesc getClinicalContent() {

		// returns the whole clinical content tree (RootDesc)

		if (m_DR == null || m_DR.getClinicalContent() == null) {
			tryToInitDR();
		}

		return (m_DR == null ? null : m_DR.getClinicalContent()); // returns NULL if NULL
	}

	@Override
	public DentalRecord getDentalRecord() {
		if (m_DR == null) {
			tryToInitDR();
		}
		return m_DR;
	}

	/**
	 * This needs setDRModule to have been called, because it dereferences m_DRModule. It does not
	 * assign m_DR itself.
	 */
	public void tryToInitDR() {
		RxLogWriter.LOG.debug("******************************* GET DENTAL RECORD FROM DENTALRECORDSERVICES");
		m_DRModule.createUILazy();
	}

	@Override
	public void addAttachment() {
		if (m_DR == null) {
			tryToInitDR();
		}

		if (m_DR != null) {
			m_DR.getCaseHistoryPanel().attach();
		}
	}

	@Override
	public void setSelectedWith(CImage image) {
		// Without a record this does nothing, and unlike the other methods it does not try to
		// initialise one.
		if (m_DR != null) {

			ADentalNote note = null;
			RxLogWriter.LOG.debug("DentalRecordServices:setSelectedWith:" + image.getImageID());
			// The first note wins, whether it matches by its own image ID or by any linked image
			// ID. The labelled break leaves both loops.
			notes: for (ADentalNote n : m_DR.getDentalNotesMgr().getDentalNotes()) {
				if (n.getImageID() == image.getImageID()) {
					note = n;
					break;
				}

				for (Integer id : n.getImageLinkIds()) {
					if (id.intValue() == image.getImageID()) {
						note = n;
						break notes;
					}
				}

			}

			if (note != null) {
				RxLogWriter.LOG.debug("DentalRecordServices:setSelectedWith:note found");
				m_DR.getCaseHistoryPanel().selectNote(note);
			}
		}
	}

	// returns an evaluation string like "A" or "Upe";
	// returns "?" when none is found.
	// The note list is retried a few times if it is modified concurrently.
	//
	@Override
	public String getImageEvaluationAbbreviation(int imageID, ArrayList<CStudy> studies) {

		String res = m_Abbreviations.get(imageID);
		if (res != null)
			return res;

		int count = 0;

		// The scan is tried up to 10 times. A ConcurrentModificationException restarts it after
		// 100 ms, and finally counts every attempt. If all 10 fail, "?" is returned without being
		// cached.
		while (count < 10) {
			try {

				LinkedList<ADentalNote> notes = m_DR.getDentalNotesMgr().getDentalNotes();
				for (ADentalNote note : notes) {
					if (note.getNoteType() == NoteTypeType.IMAGE_EVALUATION) {
						if (note.getNoLongerApplies() == false) {

							boolean found = false;

							// A study-linked note matches only if its study is among the given
							// studies and holds the image. With null studies it never matches.
							if (note.getStudyID() != 0) {
								// It's an image note of the dental record; if the
								// image is part of the study image set to which
								// the eval is linked it is ok
								CStudy cstudy = null;
								if (studies != null) {
									for (CStudy study : studies) {
										if (study.getStudy().getStudyID() == note.getStudyID()) {
											cstudy = study;
											break;
										}
									}
								}

								if (cstudy != null) {
									CStudyImage csi = cstudy.findImageByID(imageID);
									if (csi != null) {
										found = true;
									}
								}
							} else {
								// note linked directly to the image
								if (note.getImageID() == imageID) {
									// A note linked directly to the image counts only if its
									// treatment plan ID is 0.
									if (note.getTreamentPlanID() == 0)
										found = true; // not part of TP
								}
							}

							if (found) {
								DentalMenuItem item = note.getMenuPath()
										.getFinalNode(m_DR.getClinicalContent());
								// A note whose menu path has no final node is skipped and the
								// search goes on.
								if (item != null) {
									res = item.getAbbreviation(note.getApprovalState());
									// Blank and null abbreviations are returned but never cached.
									if (res != null && res.trim().length() < 1) {
										RxLogWriter.LOG
												.debug("DentalRecordServices:getImageEvaluationAbbreviation:bad eval string");
										return (res);
									}
									if (res == null)
										RxLogWriter.LOG
												.debug("DentalRecordServices:getImageEvaluationAbbreviation:null eval string");
									if (res != null)
										m_Abbreviations.put(imageID, res);
									return (res);
								}
							}
						}
					}
				}

				// "?" is cached so later calls skip the scan.
				m_Abbreviations.put(imageID, "?");
				return ("?");
			} catch (ConcurrentModificationException e) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException eint) {
				}
			} finally {
				count = count + 1;
			}
		}
		return ("?");
	}

	/**
	 * Inserts image printed case history note for user who printed the image.
	 * 
	 * @param image
	 *            image
	 * @param au
	 *            user who printed the image
	 */
	@Override
	public void insertImagePrintedCaseHistoryNote(CImage image, CUser au) {
		if (DentalRecord.m_CreatePrintoutNote == false)
			return;
		// Image printed
		ADentalNote note = ADentalNote.createImagingNote(m_DR, NoteTypeType.IMAGE_PRINTED,
				new MenuPath(MenuRoot.IMAGE_PRINTED_MENU_ID), image.getImageID(),
				MenuViewItem.formImageRefString(image));
		// The note is saved before approval, so with no user it stays stored unapproved.
		m_DR.getDentalNotesMgr().addNote(note);
		m_DR.getDentalNotesMgr().updateDatabase();
		// Set note approved
		if (au != null) {
			note.setApproved(m_DR, ApprovalStatus.APPROVED, au.getPersonID());
			m_DR.getDentalNotesMgr().updateDatabase();
		}
	}

	/**
	 * Inserts image exported case history note for user who exported the image.
	 * 
	 * @param image
	 *            image
	 * @param au
	 *            user who exported the image
	 */
	@Override
	public void insertImageExportedCaseHistoryNote(CImage image, CUser au) {
		if (DentalRecord.m_CreateExportNote == false)
			return;
		// Image exported
		ADentalNote note = ADentalNote.createImagingNote(m_DR, NoteTypeType.IMAGE_EXPORTED,
				new MenuPath(MenuRoot.IMAGE_EXPORTED_MENU_ID), image.getImageID(),
				MenuViewItem.formImageRefString(image));
		m_DR.getDentalNotesMgr().addNote(note);
		m_DR.getDentalNotesMgr().updateDatabase();
		// Set note approved
		if (au != null) {
			note.setApproved(m_DR, ApprovalStatus.APPROVED, au.getPersonID());
			m_DR.getDentalNotesMgr().updateDatabase();
		}
	}

	// tells whether the patient is pregnant
	//
	@Override
	public boolean isPatientPregnant() {
		// Returns false when there is no record or no medical history.
		if (m_DR == null || m_DR.getMedicalHistoryMgr() == null)
			return (false); // by default!
		return (m_DR.getMedicalHistoryMgr().isPregnant());
	}

	// returns the current set of primary teeth as a bit mask
	//
	@Override
	public int getPrimaryTeethMask() {
		int mask = 0;
		if (m_DR == null)
			return (mask); // no can do, return empty

		Mouth m = m_DR.getModel();
		// A site with intValue n sets bit n-1. For example, sites 1 and 3 give a mask of 1 + 4 =
		// 5. Values must stay within 1..32 to get distinct bits in an int.
		for (ToothSiteType t = ToothSiteType.FIRST; t != ToothSiteType.END; t = (ToothSiteType) t.next()) {
			if (m.getTooth(t).isPrimary())
				mask |= (1 << (t.intValue() - 1));
		}

		return (mask);
	}

}
