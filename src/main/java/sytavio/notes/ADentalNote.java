/*
 * Models one clinical note of a dental record: its menu path, tooth selection, material, input
 * values, image and link references, approval history and perio measurements. It mirrors them into
 * a server note record plus a list of typed attributes keyed by integer type. New notes come from
 * the static factories or public constructors, which snapshot the record's context and build the
 * attribute list at once. Stored notes come back through the loading constructor, which decodes
 * the same attribute types into fields. Mutators queue attribute changes in new, changed and
 * removed lists and set a dirty state, and updateDatabase writes only what that state names before
 * returning to CLEAN. Display text is produced by filling bracketed tags in the clinical content
 * menu text through the plugin helpers.
 */
package sytavio.notes;

import java.awt.Frame;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import sytavio.enums.ActionType;
import sytavio.enums.ApprovalStatus;
import sytavio.enums.AttributeType;
import sytavio.enums.LociType;
import sytavio.enums.MeasurementType;
import sytavio.enums.NoteTypeType;
import sytavio.enums.NumericInputType;
import sytavio.enums.PerioKindType;
import sytavio.enums.PerioLocType;
import sytavio.enums.ToothSiteType;
import sytavio.materials.AMaterial;
import sytavio.materials.MaterialsMgr;
import sytavio.menueditor.RootDesc;
import sytavio.menus.DentalMenuItem;
import sytavio.model.Perio;
import sytavio.model.Tooth;
import sytavio.res.ResDR;
import sytavio.txplan.TreatmentPlanPanel;
import sytavio.ui.DentalRecord;
import sytavio.ui.MenuViewItem;
import sytavio.ui.Units;

import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxRes;
import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;
import ralradex.types.RxSettings;

import evronia.iserver.IDentalRecordProxy;
import evronia.types.DRConstants;
import evronia.typesg.DentalNote;
import evronia.typesg.DentalNoteAttr;
import evronia.typesg.DentalSession;

import sellemex.iclient.IImagingServices;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImagingPlan;

/**
 * Represents a datetime-stamped, single clinical status entry in the patient's dental record.
 *
 * The note is stored as a DentalNote with a list of generic DentalNoteAttr attributes,
 * which carry the extra information between client and server.
 *
 * Client-side notes are rendered as text via generateText(), which fills in the
 * tags of the clinical content menu texts.
 */
public class ADentalNote implements Serializable, Cloneable {
	/**
	 * Debug logging of note writes is switched on by the mere presence of the DEBUG_NOTES_WRITE
	 * system property, whatever its value.
	 */
	private static boolean DEBUG_WRITE = (System.getProperty("DEBUG_NOTES_WRITE") != null);

    /**
     * Pending-write state read by updateDatabase. CLEAN means nothing to write and INSERT means
     * the whole note and its attributes go in as new. Each other value selects one partial update.
     */
    public enum Dirty { CLEAN, INSERT, APPROVAL_CHANGED, DELETE, ALERT, IMAGE_LINK_CHANGED, ERGO_LINK_CHANGED, EVALUATION, NO_LONGER_APPLIES, SELECTION_CHANGED };

	/**
	 * Logs the name of the current dirty state at debug level, one check per enum value.
	 */
	private void printDirty()
	{
		if (m_Dirty == Dirty.CLEAN)
            RxLogWriter.LOG.debug("CLEAN");
		if (m_Dirty == Dirty.INSERT)
			RxLogWriter.LOG.debug("INSERT");
		if (m_Dirty == Dirty.APPROVAL_CHANGED)
            RxLogWriter.LOG.debug("APPROVAL_CHANGED");
		if (m_Dirty == Dirty.DELETE)
            RxLogWriter.LOG.debug("DELETE");
		if (m_Dirty == Dirty.ALERT)
            RxLogWriter.LOG.debug("ALERT");
		if (m_Dirty == Dirty.IMAGE_LINK_CHANGED)
            RxLogWriter.LOG.debug("IMAGE_LINK_CHANGED");
		if (m_Dirty == Dirty.ERGO_LINK_CHANGED)
            RxLogWriter.LOG.debug("ERGO_LINK_CHANGED");
		if (m_Dirty == Dirty.EVALUATION)
            RxLogWriter.LOG.debug("EVALUATION");
		if (m_Dirty == Dirty.NO_LONGER_APPLIES)
            RxLogWriter.LOG.debug("NO_LONGER_APPLIES");
		if (m_Dirty == Dirty.SELECTION_CHANGED)
            RxLogWriter.LOG.debug("SELECTION_CHANGED");
	}

	/**
	 * @return true if there has been any changes to this note, makes sense on UPDATE
	 */
	public boolean getDirty()
	{
		// Every state except CLEAN and INSERT counts, so a freshly built note that has not been
		// written yet reports false.
		if (m_Dirty == Dirty.APPROVAL_CHANGED || m_Dirty == Dirty.DELETE || m_Dirty == Dirty.ALERT
			|| m_Dirty == Dirty.IMAGE_LINK_CHANGED  || m_Dirty == Dirty.ERGO_LINK_CHANGED
			|| m_Dirty == Dirty.NO_LONGER_APPLIES || m_Dirty == Dirty.EVALUATION
			|| m_Dirty == Dirty.SELECTION_CHANGED)
		{
			return true;
		}
		return false;
	}

	/**
	 * this is normally done with updateDatabase()
	 * but in some cases must be set manually
	 * NB setDeleted() also works
	 * @param d
	 */
	public void setDirty(Dirty d)
	{
		m_Dirty = d;
	}

	/**
	 * Create a note from a chained menu item
	 */
	public static ADentalNote createMenuNote(
			DentalRecord DR,
			int imagePlanID,
			String templateName,
			NoteTypeType noteType,
			ActionType action,
			AMaterial material,
			String materialLot,
			NumericInputType inputType,
			double inputValue,
			String inputText,
			LinkedList<AttributeValue> attribs,
			PlainSelection selection,
			MenuPath menuPath,
			int imageID,
			String imageRefString,
			boolean requiresApproval,
			boolean imageIsDiagnostic,
			int studyID,
			String studyRefString, int viewID
			)
	{
		// Delegates to the full constructor with no perio data and autoApproved false, so the
		// approval status is REQUIRES_APPROVAL or NONE_REQUIRED depending only on
		// requiresApproval.
		return new ADentalNote(
				DR,
				imagePlanID,
				templateName,
				noteType,
				action,
				material,
				materialLot,
				inputType,
				inputValue,
				inputText,
				attribs,
				selection,
				menuPath,
				imageID,
				imageRefString,
				null,
				requiresApproval,
				imageIsDiagnostic,
				false,
				studyID, studyRefString, viewID
				);
	}

	/**
	 * Create a note from a finalized Perio chart before saving to DB
	 * @param DR
	 * @param selection
	 * @param path
	 * @param p
	 * @return a Dental Note
	 */
	public static ADentalNote createPerioNote(
			DentalRecord DR,
			PlainSelection selection,
			MenuPath path,
			Perio p
			)
	{
		// Perio notes carry no material, input or image. The measurements travel as attributes
		// added from p, and the note always starts as requiring approval.
		return new ADentalNote(
			DR,					//DR
			0,					//int imagePlanID
			null,				//String templateName
			NoteTypeType.NONE,	//NoteTypeType
			ActionType.PERIO_MEASUREMENT,	//ActionType
			null,				//AMaterial material
			null,				//String materialLot
			NumericInputType.NONE,	//NumericInputType
			0d,					//double doubleValue
			null,				//String value
			null,				//LinkedList<AttributeValue> attribs
			selection,			//
			path,				//
			0,					//int imageID
			null,				//String imageRefString
			p,					// Perio
			true,				//boolean requiresApproval
			false,	 			//boolean imageIsDiagnostic
			false);				//boolean autoApproved
	}

	/**
	 * Imaging notes get an empty input text and a fresh empty selection, and they always require
	 * approval. The image is referenced by ID and reference string only.
	 */
	public static ADentalNote createImagingNote(DentalRecord DR, NoteTypeType noteType, MenuPath menuPath, int imageId, String imgRefString)
	{
		return new ADentalNote(
			DR,			//DR
			0,			//int imagePlanID
			null,		//String templateName
			noteType,	//NoteType
			ActionType.NONE,	//ActionType
			null,				//AMaterial material
			null,
			NumericInputType.NONE,
			0d,
			"",
			null,		//LinkedList<AttributeValue> attribs
			new PlainSelection(),	//PlainSelection
			menuPath,			//
			imageId,				//
			imgRefString,			//
			null,				// Perio
			true, 			//boolean requiresApproval
			false, 			//boolean imageIsDiagnostic
			false
			);
	}

	/**
	 * Plain note with no inputs. requiresApproval and autoApproved are both false, so its status
	 * becomes NONE_REQUIRED.
	 */
	public static ADentalNote createNote(DentalRecord DR, NoteTypeType noteType, ActionType action, PlainSelection selection, MenuPath menuPath)
	{
		return new ADentalNote(
				DR,
				0,
				null,
				noteType,
				action,
				null,	//AMaterial material
				null,	//String materialLot,
				NumericInputType.NONE,
				0d,
				null,	//String inputValue,
				null,	//LinkedList<AttributeValue> attribs,
				selection,
				menuPath,
				0,      //int imageID,
				null,   //imageRefString
				null,   //Perio perio
				false,  //boolean requiresApproval
				false,  //boolean imageIsDiagnostic
				false	//boolean autoApproved
				);
	}

	/**
	 * Same as the plain factory but with free input text and a caller-chosen approval requirement.
	 * When requiresApproval is false the status is NONE_REQUIRED, never auto-approved.
	 */
	public static ADentalNote createNote(DentalRecord DR, NoteTypeType noteType, ActionType action, PlainSelection selection, MenuPath menuPath, boolean requiresApproval, String inputText)
	{
		return new ADentalNote(
				DR,
				0,
				null,
				noteType,
				action,
				null,	//AMaterial material
				null,	//String materialLot,
				NumericInputType.NONE,
				0d,
				inputText,	//String inputValue,
				null,	//LinkedList<AttributeValue> attribs,
				selection,
				menuPath,
				0,      //int imageID,
				null,   //imageRefString
				null,   //Perio perio
				requiresApproval,	//boolean requiresApproval
				false,  //boolean imageIsDiagnostic
				false	//boolean autoApproved
				);
	}

	/**
	 * Create a note from a chained menu item
	 */
	public ADentalNote(
			DentalRecord DR,
			int imagePlanID,
			String templateName,
			NoteTypeType noteType,
			ActionType action,
			AMaterial material,
			String materialLot,
			NumericInputType inputType,
			double inputValue,
			String inputText,
			LinkedList<AttributeValue> attribs,
			PlainSelection selection,
			MenuPath menuPath,
			int imageID,
			String imageRefString,
			Perio perio,
			boolean requiresApproval,
			boolean imageIsDiagnostic,
			boolean autoApproved
			)
	{
		// Public form without 3D study data: study ID 0, no study reference and view ID 0.
		// addAttribute later drops these as zero or null, so they leave no attributes.
		this(
				DR,
				imagePlanID,
				templateName,
				noteType,
				action,
				material,
				materialLot,
				inputType,
				inputValue,
				inputText,
				attribs,
				selection,
				menuPath,
				imageID,
				imageRefString,
				perio,
				requiresApproval,
				imageIsDiagnostic,
				autoApproved,
				0,
				null,
				0
				);
	}

	/**
	 * Create a note from a chained menu item
	 */
	private ADentalNote(
			DentalRecord DR,
			int imagePlanID,
			String templateName,
			NoteTypeType noteType,
			ActionType action,
			AMaterial material,
			String materialLot,
			NumericInputType inputType,
			double inputValue,
			String inputText,
			LinkedList<AttributeValue> attribs,
			PlainSelection selection,
			MenuPath menuPath,
			int imageID,
			String imageRefString,
			Perio perio,
			boolean requiresApproval,
			boolean imageIsDiagnostic,
			boolean autoApproved,
			int studyID,
			String studyRefString, int viewID
			)
	{
		// m_DR is static, so assigning it here switches the record context for every note
		// instance, not only this one.
		m_DR = DR;
		// Record date and time come from the server clock, and approval does not change them
		// later.
		RxDateTime timestamp = DR.getServerTime();
		m_Time = timestamp.m_Time;
		m_Date = timestamp.m_Date;
		if(DR!=null)
			if(DR.getCUser()!=null)
				if(DR.getCUser().getPersonID()>0){
					// The recorder name is looked up by person ID. It is empty when the user ID is
					// not positive and stays null when there is no current user, since the else
					// belongs to the innermost test.
					m_RName = DR.getDentalNotesMgr().getName(DR.getCUser().getPersonID());
				} else {
					m_RName = "";
				}

		// A null note type is normalised to NONE so later intValue calls and attribute 12 always
		// have a value.
		if (noteType == null)
			noteType = NoteTypeType.NONE;
		m_NoteType = noteType;

		m_GroupID = DR.getDentalNotesMgr().getGroupID();
		m_TreatmentPlanID = DR.getCurrentTreatmentPlanID();
		m_ImagePlanID = imagePlanID;
		m_ImageIsDiagnostic = imageIsDiagnostic;

		m_AccessReasonCode = 0;
		// Access reason comes from the patient when one is loaded. Without a patient it is 5 in
		// stand-alone mode and 0 otherwise, which getAccessReason shows as an unknown reason.
		if (DR != null)
		{
			if (DR.getCPatient() != null)
				m_AccessReasonCode = DR.getCPatient().getAccessReason();
			else
			if (m_DR.inStandAloneMode() == true)
				m_AccessReasonCode = 5;
		}
		m_ActionID = action.intValue();

		m_MaterialID = (material == null) ? 0 : material.getMaterialID();
		m_MaterialLot = materialLot;

		m_InputType = inputType;
		m_InputDoubleValue = inputValue;
		m_InputStringValue = inputText;

		m_ImageID = imageID;
		m_ImageRefString = imageRefString;
		m_StudyID = studyID;
		m_StudyRefString = studyRefString;
		m_ViewID = viewID;

		// A null attribute list keeps the field's initial empty list, so m_Attributes is not null
		// after construction.
		if (attribs != null)
			m_Attributes = attribs;
		m_Selection = selection;
		if (m_Selection == null)
			m_Selection = new PlainSelection();

		m_MenuPath = menuPath;

		// requiresApproval wins over autoApproved. Auto approval records one approval entry with
		// the workstation's current date and time and the current user's ID, or 0 when there is no
		// user.
		if (requiresApproval)
		{
			m_ApprovalStatus = ApprovalStatus.REQUIRES_APPROVAL;
		} else {
			if (autoApproved)
			{
				m_ApprovalStatus = ApprovalStatus.APPROVED;
				addApprovedDateTimeByName(RxTimeTools.getDateInt(),RxTimeTools.getTimeInt(),(m_DR.getCUser() != null)?m_DR.getCUser().getPersonID():0,m_RName);
			}
			else
				m_ApprovalStatus = ApprovalStatus.NONE_REQUIRED;
		}
		m_TemplateName = templateName;
		// The server note and its attributes are only built when both a user and a patient exist.
		// Otherwise m_DentalNote stays null and updateDatabase skips the insert.
		if(DR.getCUser()!=null && DR.getCPatient()!=null){
			createProxyObjects(DR.getCUser().getPersonID(),DR.getCPatient().getPersonID());
		}
		// Perio attributes are appended after the base attributes built by createProxyObjects.
		if (perio != null) {
			addPerioAttributes(perio);
		}

		// Must run last: addDentalNoteAttrs calls setEvaluation, which sets the state to
		// EVALUATION. This line restores INSERT so the note is written as new.
		m_Dirty = Dirty.INSERT;
	}

	
	/**
	 * Appends one approval entry. The four lists are created lazily and stay index-aligned, so
	 * entry k of each belongs to the same approval.
	 */
	public void addApprovedDateTimeByName(int date,int time,int by,String name){
		if(m_ApprovedDate == null)
			m_ApprovedDate = new ArrayList<Integer>();
		m_ApprovedDate.add(date);
		if(m_ApprovedTime == null)
			m_ApprovedTime = new ArrayList<Integer>();
		m_ApprovedTime.add(time);
		if(m_ApprovedByID == null)
			m_ApprovedByID = new ArrayList<Integer>();
		m_ApprovedByID.add(by);
		if(m_AName == null)
			m_AName = new ArrayList<String>();
		m_AName.add(new String(name));
	}

	/**
	 * Create the proxy objects i.e. (DentalRecord)DentalSession
	 */
	private void createProxyObjects(int userID, int patientID)
	{
		// The session is shared through the notes manager. The first note of a batch creates it
		// from the patient, user, language and room and registers it, and later notes reuse that
		// same object.
		if (m_DentalSession == null)
		{
			if (m_DR.getDentalNotesMgr().getSession() == null)	//Did we have a previous total batch?
			{
				if (DEBUG_WRITE) RxLogWriter.LOG.debug("new DentalSession()");
				m_DentalSession = new DentalSession();
				m_DentalSession.setReasonForCall(m_DR.getCPatient().getAccessReason());
				m_DentalSession.setPatientID(patientID);
				m_DentalSession.setUpdatedBy(userID);
				String language = m_DR.getCPatient().getPerson().getLanguageID();
				// Falls back to the client's locale language when the patient has none.
				if (language == null)
					language = RxRes.getLocale().getLanguage();
				m_DentalSession.setLanguageID(language);
				m_DentalSession.setRoomID(m_DR.getApp().getClientWorkstation().getRoomID());

				m_DR.getDentalNotesMgr().setSession(m_DentalSession);
			} else {
				m_DentalSession = m_DR.getDentalNotesMgr().getSession();
			}
		}

		// Copies the already-set fields into a new server note once; later calls keep the existing
		// one.
		if (m_DentalNote == null)
		{
			if (DEBUG_WRITE) RxLogWriter.LOG.debug("new m_DentalNote()");
			m_DentalNote = new DentalNote();
			m_DentalNote.setPlanID(m_TreatmentPlanID);
			m_DentalNote.setNoteGroupID(m_GroupID);
			m_DentalNote.setActionID(m_ActionID);
			m_DentalNote.setRecordDate(m_Date);
			m_DentalNote.setRecordTime(m_Time);
			m_DentalNote.setRecordedBy(userID);
			m_DentalNote.setUpdatedBy(userID);
			m_DentalNote.setApprovalStatus(m_ApprovalStatus.intValue());
		}

		addDentalNoteAttrs();
	}

	/**
	 * Add menupath, selection and all non-null stuff to the list
	 */
	private void addDentalNoteAttrs()
	{
		// Runs only when the list is null, which updateSelectionAttributes forces to get a full
		// rebuild. The hash is recreated alongside so lookups match the new list.
		if (m_DentalNoteAttrs == null)
		{
			if (DEBUG_WRITE) RxLogWriter.LOG.debug("new m_DentalNoteAttrs()");
			m_DentalNoteAttrs = new LinkedList<DentalNoteAttr>();
			m_DentalNoteAttrHash = new Hashtable<Integer,DentalNoteAttr>();

			//menu path items from attribute type 200 on
			for (int i=0;i<m_MenuPath.size();i++)
			{
				// Each menu ID of the path is stored as type 200 plus its depth. The loading
				// constructor reads types 200, 201 and so on until a missing or zero one, so a
				// zero menu ID would end the path there.
				addAttribute(200+i,m_MenuPath.getMenuIDat(i));
			}
			addAttribute(1,m_AccessReasonCode);

			//runtime attribute values from attribute type 250 on
			if(m_Attributes!=null){
				// Each complete runtime attribute becomes "condition;type;value" under type 250
				// plus a running index. Entries with any null part are skipped without consuming
				// an index, keeping the types contiguous for the loader, which stops at the first
				// gap.
				int index = 0;
				for(AttributeValue av : m_Attributes){
					if(av.m_CustomCondition!=null && av.m_AttributeType!=null && av.m_AttributeValue!=null){
						String s = av.m_CustomCondition + ";" + av.m_AttributeType.asString() + ";" + av.m_AttributeValue.toString();
						addAttribute(250+index,s);
						++index;
						if(DEBUG_WRITE) RxLogWriter.LOG.debug("DEBUG: addAttribute " + av.m_AttributeType + " "+ s);
					}
				}
			}
			// These addAttribute overloads drop zero numbers and null or empty strings. An absent
			// material, image, study or plan therefore has no attribute and reads back as 0 or
			// null.
			addAttribute(2,m_MaterialID);
			addAttribute(11,m_MaterialLot);

			addAttribute(4,m_InputType.intValue());

			addAttribute(8,m_ImageID);
			addAttribute(10,m_ImageRefString);
			addAttribute(19,m_StudyID);
			addAttribute(20,m_StudyRefString);
			addAttribute(9,m_ImagePlanID);
			addAttribute(22,m_ViewID);
			addAttribute(13,(m_ImageIsDiagnostic == true) ? 1 : 0);
			addAttribute(14,(m_IsAlert == true) ? 1 : 0);
			addImageLinksAttribute(m_ImageLinkIds,m_ImageLinks);
			addErgoLinksAttribute(m_ErgoLinkIds,m_ErgoLinks);

			// Creates attribute 17 here, because the attribute list now exists and holds no type
			// 17 yet. It also sets the dirty state to EVALUATION, which the caller overwrites.
			setEvaluation(m_FreeEvaluation,m_GradeEvaluation);

			addAttribute(5,m_InputDoubleValue);
			
			//multiple attributes for so long input data
			Integer offset = 259;
			// Text shorter than 259 characters fits in attribute 6; longer text is cut into
			// 259-character chunks, the first going to 6 and the rest to the additional types in
			// order. Example: 600 characters gives amount 600/259 = 2, so [0,259) goes to 6,
			// [259,518) and [518,600) go to the first two additional types.
			if(m_InputStringValue==null || m_InputStringValue.length() < offset){
				addAttribute(6,m_InputStringValue);
			} else {
				//first part to attribute 6 and rest goes into ATTR_INPUT_STRING_VALUE_ADDITIONALS
				String firstPart = m_InputStringValue.substring(0, offset);
				addAttribute(6,firstPart);
				
				Integer length = m_InputStringValue.length();
				Integer amount = length/offset;
				// The chunk count is capped by the number of additional types, so text beyond 259
				// times that count plus one characters is not stored.
				amount = (amount>DRConstants.ATTR_INPUT_STRING_VALUE_ADDITIONALS.length)? DRConstants.ATTR_INPUT_STRING_VALUE_ADDITIONALS.length : amount;
				Integer firstCharIndex = 0;
				for(int i = 0;i<amount;i++){
					firstCharIndex = firstCharIndex +offset;
					Integer lastCharIndex;
					// The last chunk is clipped to the text length. When the length is an exact
					// multiple of 259 that chunk comes out empty and addAttribute drops it; for
					// example, 518 characters gives a second chunk of [518,518).
					if(firstCharIndex+offset>length){
						lastCharIndex = length;
					} else {
						lastCharIndex = firstCharIndex+offset;
					}
					String part = m_InputStringValue.substring(firstCharIndex, lastCharIndex);
					addAttribute(DRConstants.ATTR_INPUT_STRING_VALUE_ADDITIONALS[i],part);
				}
			}

			addAttribute(12,m_NoteType.intValue());

			//selection attributes last
			addSelectionAttributes(m_DentalNoteAttrs);
		}
	}

	/**
	 * Writes one attribute per selection entry into the given list and always into the hash. The
	 * list is the note's own list, or a separate list when called from updateDatabase.
	 */
	private void addSelectionAttributes(LinkedList<DentalNoteAttr> attrs)
	{
		Iterator i = m_Selection.iterator();
		while(i.hasNext())
		{
			SelectionEntry se = (SelectionEntry)i.next();

			DentalNoteAttr attr = new DentalNoteAttr();
			// The type is 100 plus the tooth site's int value; the loader accepts types 100 to 132
			// as tooth sites.
			attr.setAttrType(100+se.getToothSite().intValue());	//ranges, really
			// The area set's int is stored with the sign bit set for a primary tooth, and the
			// loader masks it off with 0x7FFFFFFF. Example: areas 5 on a primary tooth are stored
			// as Integer.MIN_VALUE | 5.
			attr.setIntValue(se.getAreas().asInt() | (se.isPrimary() ? Integer.MIN_VALUE : 0));

			String mu = se.getMucosalAreas().asByteString();
			String eo = se.getExtraoralAreas().asByteString();
			// The string value is written only when at least one of the two byte strings is
			// non-null, as the mucosal and extraoral parts joined by a colon.
			if (mu != null || eo != null)
				attr.setStringValue(mu + ":" + eo);

			if (DEBUG_WRITE) RxLogWriter.LOG.debug("m_DentalNoteAttrs.add()");
			attrs.add(attr);

			//add new into hashtable so it can also show up without having to reload notes
			m_DentalNoteAttrHash.put(attr.getAttrType(), attr);
		}
	}

	/**
	 * Update the attrs in case the selection has changed.
	 * Changes the status of the note to INSERT, upon which the real thing happens in updateDatabase().
	 */
	public void updateSelectionAttributes()
	{
		// Forces addDentalNoteAttrs to rebuild everything, hash included, from the current fields.
		// The fresh new-attribute queue then collects every rebuilt attribute.
		m_DentalNoteAttrs = null;	//to ensure a complete flush and recreation
		m_NewDentalNoteAttrs = new LinkedList<DentalNoteAttr>();

		addDentalNoteAttrs();
		// Set after the rebuild because setEvaluation inside it leaves the state at EVALUATION.
		m_Dirty = Dirty.INSERT;
	}

	/**
	 * Rebuilds the type lookup from the list; when two attributes share a type, the later one in
	 * the list wins.
	 */
	private void createAttrHash(){
		m_DentalNoteAttrHash = new Hashtable<Integer,DentalNoteAttr>();
		for(DentalNoteAttr attr : m_DentalNoteAttrs){
			m_DentalNoteAttrHash.put(attr.getAttrType(),attr);
		}
	}

	/**
	 * Constructor for recreating a note from its database objects.
	 */
	public ADentalNote(DentalRecord DR, DentalSession session,DentalNote note, LinkedList<DentalNoteAttr> attrs,
					   String recordedName,String approvedName,int approvedDate,int approvedTime,
					   int approvedBy)
	{
		// Receives the server note and its attribute list and builds the lookup hash first. Every
		// field is then derived from attributes, so the note matches what was stored.
		m_DR = DR;
		m_DentalSession = session;
		m_DentalNote = note;
		m_DentalNoteAttrs = attrs;
		createAttrHash();
		m_TreatmentPlanID = note.getPlanID();
		m_GroupID = note.getNoteGroupID();
		m_Date = note.getRecordDate();
		m_Time = note.getRecordTime();

		// A record date of 0 falls back to the note's updated date and time.
		if (m_Date == 0)
		{
			m_Date = note.getUpdatedDate();
			m_Time = note.getUpdatedTime();
		}
		m_ActionID = note.getActionID();

		m_MenuPath = new MenuPath();
		m_RName = recordedName;
		// Only one approval entry is restored, and only for a positive approver ID.
		if(approvedBy>0)
			addApprovedDateTimeByName(approvedDate,approvedTime,approvedBy,approvedName);
		int n;
		// Menu IDs are read from consecutive types starting at 200 until a missing or zero value.
		for (int i = 200;((n = getDentalNoteAttrInt(i)) != 0);i++)
			m_MenuPath.addToMenuPath(n);

		m_ApprovalStatus = ApprovalStatus.fromInt(note.getApprovalStatus());
		m_AccessReasonCode = getDentalNoteAttrInt(1);

		// Runtime attributes are read from type 250 upward until the first missing type. Each
		// "condition;type;value" string is split on ';' and the value is rebuilt by reflection
		// through the attribute class's String constructor.
		for(int i=250;;i++){
			final int listindex = i-250;
			DentalNoteAttr attr = getDentalNoteAttr(i);
			if(attr==null) break;
			try{
				if(attr.getStringValue()!=null){
					String[] stringattrs = attr.getStringValue().split(";");
					AttributeType at = AttributeType.fromString(stringattrs[1]);
					Class atc = AttributeType.getClass(at);
					Constructor co = null;
					co = atc.getConstructor(String.class);
					Object instance = co.newInstance(stringattrs[2]);
					// Boolean instances made through the String constructor are distinct objects,
					// while plugInAttributes tests x == Boolean.TRUE by identity. They are
					// therefore swapped for the canonical constants.
					if(instance instanceof Boolean) {
						Boolean test = (Boolean) instance;
						if(test) {
							instance = Boolean.TRUE;
						} else {
							instance = Boolean.FALSE;
						}
					}
					AttributeValue av = new AttributeValue(stringattrs[0],at,instance);
					m_Attributes.add(av);
				}
			} catch(Exception ex){
				RxLogWriter.LOG.debug("ADentalNote:ADentalNote:attr parse failed:"+attr.getStringValue());
				RxLogWriter.LOG.error(ex);
				RxLogWriter.LOG.debug(ex);
				for(StackTraceElement ste : ex.getStackTrace()){
					RxLogWriter.LOG.debug(ste);
				}
			}

		}
		LinkedList<ImageInfo> images = null;
		// The patient image list is only fetched outside stand-alone mode. Without it the stored
		// reference strings are kept as they are.
		if(m_DR.inStandAloneMode()==false)
			images = m_DR.m_Module.getPatientImages();

		//always use IDs from DB
		m_MaterialID = getDentalNoteAttrInt(2);
		m_MaterialLot = getDentalNoteAttrString(11);

		m_InputType = NumericInputType.fromInt(getDentalNoteAttrInt(4));

		m_InputDoubleValue = getDentalNoteAttrDouble(5);
		m_InputStringValue = getDentalNoteAttrString(6);

		//multiple attributes for so long input data		
		for(int i = 0; i<DRConstants.ATTR_INPUT_STRING_VALUE_ADDITIONALS.length; i++){
			// The continuation chunks written for long text are appended in order until the first
			// missing one, restoring the full string.
			String additional = getDentalNoteAttrString(DRConstants.ATTR_INPUT_STRING_VALUE_ADDITIONALS[i]);
			if(additional==null) break;			
			m_InputStringValue = m_InputStringValue + additional;						
		}
		
		m_ImageID = getDentalNoteAttrInt(8);
		m_ImageRefString = getDentalNoteAttrString(10);
		m_StudyID = getDentalNoteAttrInt(19);
		m_StudyRefString = getDentalNoteAttrString(20);
		m_ViewID = getDentalNoteAttrInt(22);
		// When the patient has an image with the same ID, the stored image reference is replaced
		// by one formed from that image's current info.
		if (m_ImageRefString != null && images != null)
			for (ImageInfo cdi : images)
				if (cdi.getImageID() == m_ImageID)
				{
					m_ImageRefString = MenuViewItem.formImageRefString(cdi);
					break;
				}

		m_ImagePlanID = getDentalNoteAttrInt(9);

		m_NoteType = NoteTypeType.fromInt(getDentalNoteAttrInt(12));

		m_ImageIsDiagnostic = getDentalNoteAttrInt(13) != 0;
		m_IsAlert = getDentalNoteAttrInt(14) != 0;
        m_NoLongerAppliesRef = getDentalNoteAttrInt(18);
		String imagelinks = getDentalNoteAttrString(15);
		m_ImageLinks = new LinkedList<String>();
		m_ImageLinkIds = new LinkedList<Integer>();
		// Image links are stored as comma-separated "id_reference" pairs. Each ID is kept, and its
		// reference is re-formed from the matching patient image or else taken as stored. All
		// links are skipped when the image list is unavailable.
		if (imagelinks != null && images != null)
		{
			String[] imagenos = imagelinks.split(",");
			for (String s: imagenos)
			{
				String[] t = s.split("\\_");
				int imageid = Integer.parseInt(t[0]);
				m_ImageLinkIds.add(imageid);
				String is = t[1];
				for (ImageInfo cdi : images)
					if (cdi.getImageID() == imageid)
					{
						is = MenuViewItem.formImageRefString(cdi);
						break;
					}
				m_ImageLinks.add(is);
			}
		}

		String ergolinks = getDentalNoteAttrString(16);
		m_ErgoLinks = new LinkedList<String>();
		m_ErgoLinkIds = new LinkedList<Long>();
		// Ergo links use the same "id_reference" format with long IDs, and the references are
		// taken as stored.
		if (ergolinks != null)
		{
			String[] imagenos = ergolinks.split(",");
			for (String s: imagenos)
			{
				String[] t = s.split("\\_");
				m_ErgoLinkIds.add(Long.parseLong(t[0]));
				m_ErgoLinks.add(t[1]);
			}
		}

		m_Selection = new PlainSelection();


		// Evaluation (type 17) and tooth-site attributes (100 to 132) are decoded from the raw
		// list. Each tooth-site attribute adds one selection entry, with the primary flag taken
		// from the sign bit.
		for(DentalNoteAttr attr : attrs){
			int at = attr.getAttrType();
			if (at == 17)	//evaluation
			{
				m_FreeEvaluation = attr.getStringValue();
				m_GradeEvaluation = attr.getIntValue();
			}
			if (at >= 100 && at <= 132)	//tooth sites
			{
				int ia = attr.getIntValue();
				boolean primary = (ia & 0x80000000) != 0;
				ia &= 0x7FFFFFFF;
				ToothSiteType site = ToothSiteType.fromInt(at - 100);
				AreaSet areaset = new AreaSet(ia);
				MucosalAreaSet mucosalareaset = new MucosalAreaSet(attr.getStringValue());
				ExtraoralAreaSet extraoralareaset = new ExtraoralAreaSet(attr.getStringValue());
				SelectionEntry selectionentry = new SelectionEntry(primary,site,areaset,mucosalareaset,extraoralareaset);

				m_Selection.add(selectionentry);
			}
		}

		// A linked imaging plan is fetched from the imaging services and the first returned plan
		// is used. Its image count is saved in m_ImagingPlanUsed for checkIfImagingPlanUsed.
		if (m_ImagePlanID != 0)
		{
			ImagingPlan iplan = new ImagingPlan();
			iplan.setPlanID(m_ImagePlanID);
			LinkedList<CImagingPlan> plans = DR.getImaginServices().selectImagingPlans(DR.getMainFrame(),iplan);
			m_ImagingPlan = plans.getFirst();
			m_ImagingPlanUsed = m_ImagingPlan.getImageCount();

			int templateID = m_ImagingPlan.getPlan().getTemplateID();
			if (templateID != 0)	//to get templatename and templateimagecount
			{
				m_TemplateName = DR.getDRImaginServices().getTemplateName(templateID);
				int max = DR.getDRImaginServices().getTemplateImageCount(templateID);
				int actual = m_ImagingPlan.getFreeCount(0);
				// The template name is extended with the plan's free count and the template's
				// image count; for example, free count 2 and template count 5 give "Name2/5".
				m_TemplateName += Integer.toString(actual) + "/" + Integer.toString(max);
			}
		}

		// A loaded note matches the database, so nothing is pending.
		m_Dirty = Dirty.CLEAN;
	}

	/**
	 * Builds a comma-separated list of link markups: consult links first, then free-text, image
	 * and ergo links. Returns null when all four lists are empty.
	 */
	public String getImageLinksString()
	{
		if ((m_ImageLinks != null && m_ImageLinks.size() >= 1) || (m_ErgoLinks != null && m_ErgoLinks.size() >= 1) || (m_ConsultLinkStrings != null && m_ConsultLinkStrings.size() >= 1) || (m_FreeTextLinkStrings != null && m_FreeTextLinkStrings.size() >= 1))
		{
			String s = "";

			// Numbering starts at 1 when the note has its own material, image or study, and at 0
			// otherwise, then rises by one per link across all four kinds. Example: an image note
			// with one consult and one image link numbers them 1 and 2.
			int linkno = (m_MaterialID > 0 || m_ImageID > 0 || m_StudyID > 0) ? 1 : 0;

			for (String m: m_ConsultLinkStrings)
			{
				s += StrTools.getLinkString(m,"http://CLINK" + ";" + linkno) + ",";
				linkno++;
			}
			for (String m: m_FreeTextLinkStrings)
			{
				s += StrTools.getLinkString(m,"http://FLINK" + ";" + linkno) + ",";
				linkno++;
			}
			for (String m: m_ImageLinks)
			{
				s += StrTools.getLinkString(m,"http://ILINK" + ";" + linkno) + ",";
				linkno++;
			}
			for (String m: m_ErgoLinks)
			{
				s += StrTools.getLinkString(m,"http://ELINK" + ";" + linkno) + ",";
				linkno++;
			}
			// Drops the trailing comma.
			return s.substring(0,s.length()-1);
		} else
			return null;
	}

	public LinkedList<String> getImageLinks()
	{
		return m_ImageLinks;
	}

	public LinkedList<Integer> getImageLinkIds()
	{
		return m_ImageLinkIds;
	}

	public LinkedList<String> getErgoLinks()
	{
		return m_ErgoLinks;
	}

	public LinkedList<Long> getErgoLinkIds()
	{
		return m_ErgoLinkIds;
	}
	/*
	 * possible to link to another note from a consultation
	 */
	public LinkedList<Integer> getConsultRefs()
	{
		return m_ConsultRef;
	}

	/**
	 * Ignores a note already referenced. Otherwise it stores the note's ID and a label made of the
	 * consult text and the note's recorded date and time, keeping both lists index-aligned.
	 */
	public void addConsultRef(ADentalNote note)
	{
		if (m_ConsultRef.contains(new Integer(note.getNoteID())))
			return;
		m_ConsultRef.add(new Integer(note.getNoteID()));
		m_ConsultLinkStrings.add(new String(TreatmentPlanPanel.m_ConsultText+RxTimeTools.formatDate(note.getRecordedDate())+" "+RxTimeTools.formatTime(note.getRecordedTime())));
	}

	public LinkedList<String> getConsultLinks()
	{
		return m_ConsultLinkStrings;
	}

	public LinkedList<Integer> getFreeTextRefs()
	{
		return m_FreeTextRef;
	}

	/**
	 * Same as addConsultRef, using the free-text label and lists.
	 */
	public void addFreeTextRef(ADentalNote note)
	{
		if (m_FreeTextRef.contains(new Integer(note.getNoteID())))
			return;
		m_FreeTextRef.add(new Integer(note.getNoteID()));
		m_FreeTextLinkStrings.add(new String(TreatmentPlanPanel.m_NoteText+RxTimeTools.formatDate(note.getRecordedDate())+" "+RxTimeTools.formatTime(note.getRecordedTime())));
	}

	public LinkedList<String> getFreeTextLinks()
	{
		return m_FreeTextLinkStrings;
	}

	public String getConsultString()
	{
		return m_ConsultString;
	}

	/**
	 * The first call prefixes the consult text; later calls append with "; ".
	 */
	public void setConsult(String consult)
	{
		if(m_ConsultString==null)
			m_ConsultString = TreatmentPlanPanel.m_ConsultText+consult;
		else
			m_ConsultString += "; "+consult;
	}

	public String getFreeTextString()
	{
		return m_FreeTextString;
	}

	/**
	 * The first text is taken as is; later ones are appended with "; ".
	 */
	public void setFreeText(String freetext)
	{
		if(m_FreeTextString==null)
			m_FreeTextString = freetext;
		else
			m_FreeTextString += "; "+freetext;
	}

	public int getNoLongerAppliesRef()
	{
		return m_NoLongerAppliesRef;
	}

	public boolean getNoLongerApplies()
	{
		return m_NoLongerApplies;
	}
	/**
	 * clear previous state in NoLongerApply dialog
	 */
	public void clearNoLongerApplies()
	{
		m_NoLongerApplies = false;
	}
	/**
	 * clear previous state in Consult dialog
	 */
	public void clearConsults()
	{
		m_ConsultLinkStrings.clear();
		m_ConsultRef.clear();
		m_ConsultString = null;
	}
	/**
	 * clear previous state in FreeText dialog
	 */
	public void clearFreeTexts()
	{
		m_FreeTextLinkStrings.clear();
		m_FreeTextRef.clear();
		m_FreeTextString = null;
	}
	/**
	 * Set the no longer applies state and mark the note dirty if it was clean
	 * @param applies
	 */
	public void setNoLongerApplies(boolean applies, boolean changeDirty)
	{
		m_NoLongerApplies = applies;
		// Only a clean note switches to NO_LONGER_APPLIES; a note already pending another write
		// keeps its state.
		if (m_Dirty == Dirty.CLEAN)
			m_Dirty = Dirty.NO_LONGER_APPLIES;
	}

	public void setNoLongerAppliesRef(int noteid)
	{
		m_NoLongerAppliesRef = noteid;
		// Before the attribute list exists only the field is set.
		if (m_DentalNoteAttrs == null)
			return;
		// An existing type-18 attribute is updated in place and queued as changed, removed first
		// so it appears only once in the queue. Otherwise a new one is added to the list, the hash
		// and the new-attribute queue.
		DentalNoteAttr dna = m_DentalNoteAttrHash.get(18);
		if (dna != null)
		{
			dna.setIntValue(noteid);
			if (m_ChangedDentalNoteAttrs.contains(dna))
				m_ChangedDentalNoteAttrs.remove(dna);
			m_ChangedDentalNoteAttrs.add(dna);
			return;
		} else {
			DentalNoteAttr attr = new DentalNoteAttr();
			attr.setAttrType(18);
			attr.setIntValue(noteid);
			m_DentalNoteAttrs.add(attr);
			m_DentalNoteAttrHash.put(18,attr);
			if (m_NewDentalNoteAttrs.contains(attr))
				m_NewDentalNoteAttrs.remove(attr);
			m_NewDentalNoteAttrs.add(attr);
		}
	}

	/**
	 * Pick the item at the given nesting in menupath (the final one if negative) and get the text therein.
	 * @return a descriptive string
	 */
	public String generateText(int nesting)
	{
		// Falls back to the missing-content text; when the menu item is not found, its menu ID is
		// appended.
		String text = ResDR.T_CC_MISSING;
		MenuPath p = getMenuPath();
		if (p != null && p.size() > 0)
		{
			// A negative nesting selects the deepest item.
			if (nesting < 0)
				nesting = p.size() -1;
			DentalMenuItem dmi = m_DR.getClinicalContent().getMenu(p.getMenuIDat(nesting));
			if (dmi != null)
			{
				text = dmi.getDescription();
				// The range tags are left in place here because withRange is false; getToolTip
				// plugs the selection in afterwards.
				text = getFormattedDescription(text,false);
			} else {
				text += "" + p.getMenuIDat(nesting);
			}
		}
		return text;
	}

	/**
	 * Builds HTML for a tooltip: the note text, or base when given, then rows for creation, each
	 * approval, imaging plan expiry, grading and no-longer-applies.
	 */
	public String getToolTip(String base)
	{
		String tip = "<html><body><table><tr><td>";
		String withlink = "";
		if (base != null)
			withlink += base;
		else {
			// Without base, the text gets the selection range in "[r]" and the link list in
			// parentheses.
			String raw = generateText(-1);
			String range = m_Selection.asString();
			String text = plugInTootRange(raw,range);
			withlink += text;

			String ilink = getImageLinksString();
			if (ilink != null)
				withlink += " (" + ilink + ")";
		}
		tip += withlink;
		tip +="</table><table><tr><th><div style=\"text-align:left\">";
		tip += "Created<td>" + RxTimeTools.formatDate(getRecordedDate()) + "<td>" + RxTimeTools.formatTime(getRecordedTime()) + "<td>" +
			getRecordedName();
		// Adds one Approved row per entry of the parallel approval lists.
		if(m_AName!=null && !m_AName.isEmpty()){
			for(int app = 0;app<m_AName.size();app++){
				tip += "<tr><th><div style=\"text-align:left\">Approved<td>" + RxTimeTools.formatDate(m_ApprovedDate.get(app).intValue()) + "<td>" +
						RxTimeTools.formatTime(m_ApprovedTime.get(app).intValue()) + "<td>" +
						m_AName.get(app);
			}
		}

		if (m_ImagingPlan != null && m_ImagingPlan.getPlan().getExpiryDate() > 0)
		{
			int exd = m_ImagingPlan.getPlan().getExpiryDate();
			int ext = m_ImagingPlan.getPlan().getExpiryTime();
			String exs = "Expires";
			// Shows Expired when the expiry date is before today, or is today with the expiry time
			// already passed; otherwise Expires.
			if (exd < RxTimeTools.getDateInt() || (exd == RxTimeTools.getDateInt() && ext < RxTimeTools.getTimeInt()))
				exs = "Expired";
			tip += "<tr><th><div style=\"text-align:left\">" + exs + "<td>" + RxTimeTools.formatDate(exd) + "<td>" +
				RxTimeTools.formatTime(ext) + "<td> ";
		}

		// A grade of -1 means no grade. A grade's label comes from setting 311 plus the grade.
		if (m_GradeEvaluation >= 0 || m_FreeEvaluation != null)
		{
			String freeval = "";
			if (m_FreeEvaluation != null)
				freeval = m_FreeEvaluation;
			String grade = "";
			if (m_GradeEvaluation >= 0)
				grade = RxSettings.getGS(311 + m_GradeEvaluation,"");
			tip += "<tr><th><div style=\"text-align:left\">Graded<td>" + grade + "<td>" + freeval;
		}

		if (getNoLongerApplies() == true)
			tip += "<tr><th><div style=\"text-align:left\">No Longer Applies<td>" + RxTimeTools.formatDate(getNoLongerAppliesDate()) + "<td>" +
				RxTimeTools.formatTime(getNoLongerAppliesTime()) + "<td>" + getNoLongerAppliesName() + "<td> " +
				getNoLongerAppliesReason();

		tip += "</table></body></html>";

		return tip;
	}

	/**
	 * Generate a plain string (no <a> tags etc) for heading
	 */
	public static String getPlainString(ADentalNote dn)
	{
		// Strips tags from the text of every menu level except the last, then appends the note's
		// own formatted string with range. It uses the shared static record context.
		MenuPath p = dn.getMenuPath();
		String s = "";
		for (int i = 0; i < p.size()-1; i++)
		{
			s += StrTools.stripTags(p.getMenuText(m_DR.getClinicalContent(),i)).trim();
			s += " ";
		}
		s += StrTools.stripTags(dn.asString(m_DR.getClinicalContent(),true)).trim();
		return s;
	}

	//toggles the link to the given image, there can be multiple images
	public void addImage(CImage image)
	{
		// Toggles the link. In both branches attribute 15 is dropped and queued for removal, then
		// rebuilt from the updated lists and queued as new, so updateDatabase replaces it rather
		// than editing it.
		m_Dirty = Dirty.IMAGE_LINK_CHANGED;
		if (m_ImageLinkIds.contains(new Integer(image.getImageID())))
		{
			m_ImageLinkIds.remove(new Integer(image.getImageID()));
			m_ImageLinks.remove(MenuViewItem.formImageRefString(image));
			removeDentalNoteAttr(15);
			addImageLinksAttribute(m_ImageLinkIds,m_ImageLinks);
		} else {
			m_ImageLinkIds.add(image.getImageID());
			m_ImageLinks.add(MenuViewItem.formImageRefString(image));
			removeDentalNoteAttr(15);
			addImageLinksAttribute(m_ImageLinkIds,m_ImageLinks);
		}
	}

	public void addErgo(long timepos)
	{
		m_Dirty = Dirty.ERGO_LINK_CHANGED;
		int[] times = RxTimeTools.timeArrFromLong(timepos);
		// The ergo label is "ergo ", the formatted date-time and the third element of the time
		// array zero-padded to two digits. Removing a link relies on producing the same label
		// again.
		String ergoref = "ergo " + RxTimeTools.formatDateTime(timepos, " ") + ":" + String.format("%1$02d",times[2]);
		if (m_ErgoLinkIds.contains(new Long(timepos)))
		{
			m_ErgoLinkIds.remove(new Long(timepos));
			m_ErgoLinks.remove(ergoref);
			removeDentalNoteAttr(16);
			addErgoLinksAttribute(m_ErgoLinkIds,m_ErgoLinks);
		} else {
			m_ErgoLinkIds.add(timepos);
			m_ErgoLinks.add(ergoref);
			removeDentalNoteAttr(16);
			addErgoLinksAttribute(m_ErgoLinkIds,m_ErgoLinks);
		}
	}

	public int getGradeEvaluation()
	{
		return m_GradeEvaluation;
	}

	public String getFreeEvaluation()
	{
		return m_FreeEvaluation;
	}

	/**
	 * Sets EVALUATION even when the values are unchanged. An existing type-17 attribute is updated
	 * and queued as changed; otherwise a new one is created and queued as new. A null evalstring
	 * leaves the string value untouched, and before the list exists only the fields are stored.
	 */
	public void setEvaluation(String evalstring, int evalint)
	{
		m_Dirty = Dirty.EVALUATION;
		m_FreeEvaluation = evalstring;
		m_GradeEvaluation = evalint;
		if (m_DentalNoteAttrs == null)
			return;
		DentalNoteAttr dna = m_DentalNoteAttrHash.get(17);
		if (dna != null)
		{
			if (evalstring != null)
				dna.setStringValue(evalstring);
			dna.setIntValue(evalint);
			if (m_ChangedDentalNoteAttrs.contains(dna))
				m_ChangedDentalNoteAttrs.remove(dna);
			m_ChangedDentalNoteAttrs.add(dna);
		} else {
			DentalNoteAttr attr = new DentalNoteAttr();
			attr.setAttrType(17);
			if (evalstring != null)
				attr.setStringValue(evalstring);
			attr.setIntValue(evalint);
			m_DentalNoteAttrs.add(attr);
			m_DentalNoteAttrHash.put(17,attr);
			if (m_NewDentalNoteAttrs.contains(attr))
				m_NewDentalNoteAttrs.remove(attr);
			m_NewDentalNoteAttrs.add(attr);
		}
	}

	public CImagingPlan getImagingPlan()
	{
		return m_ImagingPlan;
	}

	public void setImagingPlan(CImagingPlan plan)
	{
		m_ImagingPlan = plan;
	}

	/**
	 * Check if the image count of the plan has changed since it was loaded
	 * @return
	 */
	public boolean checkIfImagingPlanUsed()
	{
		// Compares the plan's current image count with the count saved at load or after approval;
		// with no plan it reports no change.
		if (m_ImagingPlan == null)
			return false;
		int u = m_ImagingPlan.getImageCount();
		if (u != m_ImagingPlanUsed)
			return true;
		return false;
	}

	/**
	 * Check if the approval of the imaging plan has expired; if so the note requires approval again.
	 * @param DR
	 * @return
	 */
	public boolean checkIfImageApprovalExpired(DentalRecord DR, int day, int time)
	{
		// Only an approved note with a plan can expire. A plan expiring after day, or on day at a
		// time still ahead, is kept. Example: expiry on day at 120000000 with time 130000000
		// counts as expired.
		if (m_ImagingPlan == null)
			return false;
		if (m_ApprovalStatus != ApprovalStatus.APPROVED)
			return false;
		if (m_ImagingPlan.getPlan().getExpiryDate() > day)
			return false;
		//on the expiry day the expiry time decides
		if (m_ImagingPlan.getPlan().getExpiryDate() == day && m_ImagingPlan.getPlan().getExpiryTime() > time)
			return false;
		//set to required, picking last approval UID
		setApproved(DR,ApprovalStatus.REQUIRES_APPROVAL,m_ApprovedByID.get(m_ApprovedByID.size()-1));
		// Reached after the reset through setApproved with the last approver's ID, which adds an
		// approval entry and marks APPROVAL_CHANGED.
		return true;
	}

	/**
	 * Writes the pending changes of this note to the database
	 * Only affected fields are updated
	 * @param DR
	 */
	public void updateDatabase(DentalRecord DR) throws Exception
	{
		// In stand-alone mode nothing is sent. A deleted note only gets a fresh server note with
		// status 3 so hasBeenDeleted reports true, and every other state is just cleared.
		if (DR.inStandAloneMode() == true)
		{
			if (m_Dirty == Dirty.DELETE)
			{
				m_DentalNote = new DentalNote();
				m_DentalNote.setStatus(3);	//deleted
			}
			m_Dirty = Dirty.CLEAN;
			return;
		}
		IDentalRecordProxy proxy = DR.getDentalRecordProxy();
		IImagingServices iservices = DR.getImaginServices();
		Frame parent = DR.getMainFrame();

		// Inserts the note with its session and full attribute list, and the returned note
		// replaces the local one. The new-attribute queue is cleared because those attributes went
		// in with the note. Without a server note nothing happens.
		if ( m_Dirty == Dirty.INSERT && m_DentalNote != null)
		{
			if (DEBUG_WRITE) RxLogWriter.LOG.debug("insertDentalNote");

			if (proxy != null)
			{
				m_DentalNote = proxy.insertDentalNote(m_DentalSession,m_DentalNote,m_DentalNoteAttrs);
			}
			m_NewDentalNoteAttrs.clear();
		}

		if ( m_Dirty == Dirty.APPROVAL_CHANGED && m_DentalNote != null)
		{
			if (DEBUG_WRITE) RxLogWriter.LOG.debug("updateDentalNote");

			// The update is sent as an old/new pair; the copy carries the last approver as updater
			// and the new status.
			DentalNote oldnote = m_DentalNote;
			DentalNote newnote = new DentalNote(oldnote);
			newnote.setUpdatedBy(m_ApprovedByID.get(m_ApprovedByID.size()-1));
			newnote.setApprovalStatus(m_ApprovalStatus.intValue());
			if (proxy != null)
			{
				m_DentalNote = proxy.updateDentalNote(oldnote,newnote);

				// Approving a note with an imaging plan restarts the plan's expiry. Days come from
				// setting 301 (default 1) and hours from setting 302 (default 0); the hours are
				// scaled by 10000000 and added to the current time.
				if (m_ImagePlanID > 0 && m_ApprovalStatus == ApprovalStatus.APPROVED)
				{
					ImagingPlan plan = new ImagingPlan();
					plan.setPlanID(m_ImagePlanID);
					LinkedList<CImagingPlan> plans = iservices.selectImagingPlans(parent,plan);
					CImagingPlan oldplan = plans.getFirst();
					CImagingPlan newplan = CImagingPlan.cloneCPlan(oldplan);
					RxDateTime now = DR.getServerTime();
					int ed = RxSettings.getGN(301,1);	//expiry days
					int et = RxSettings.getGN(302,0) * 10000000;	//expiry hours
					int exptime = now.m_Time + et;
					// A time past 240000000 rolls whole days into the day count. Example: setting
					// 302 at 5 and time 220000000 give 270000000, so one day is added and the time
					// becomes 30000000.
					if (exptime > 240000000)
					{
						int days = (now.m_Time + et) / 240000000;
						ed += days;
						exptime -= (days*24*10000000);
					}
					int expdate = RxTimeTools.getDateInt(-ed);
					RxLogWriter.LOG.debug("ADentalNote:updateDatabase:date now:" + RxTimeTools.getDateInt() + ":exp date:" + expdate +
						":days:" + ed + ":time now:" + now.m_Time + ":exp time:" + exptime + ":hours:" + et);
					newplan.getPlan().setExpiryDate(expdate);
					newplan.getPlan().setExpiryTime(exptime);
					m_ImagingPlan = iservices.updateImagingPlan(parent,oldplan,newplan);
					// Re-snapshots the image count so checkIfImagingPlanUsed compares against the
					// updated plan.
					m_ImagingPlanUsed = m_ImagingPlan.getImageCount();
				}
			}

			// Pushes the final menu node's abbreviation for the new status to the linked study and
			// image.
			if (m_StudyID != 0)
				DR.getDRImaginServices().setStudyEvaluationAbbrevation(m_StudyID,m_MenuPath.getFinalNode(DR.getClinicalContent()).getAbbreviation(m_ApprovalStatus));
			if (m_ImageID != 0)
				DR.getDRImaginServices().setImageEvaluationAbbrevation(m_ImageID,m_MenuPath.getFinalNode(DR.getClinicalContent()).getAbbreviation(m_ApprovalStatus));
		}

		if ( m_Dirty == Dirty.SELECTION_CHANGED && m_DentalNote != null)
		{
			DentalNote oldnote = m_DentalNote;
			DentalNote newnote = new DentalNote(oldnote);
			// The updater falls back to a fixed ID when there is no current user.
			int pid = 2;
			if(DR.getCUser()!=null)
				pid = DR.getCUser().getPersonID();
			newnote.setUpdatedBy(pid);
			if (proxy != null)
				m_DentalNote = proxy.updateDentalNote(oldnote,newnote);

			//mark the old tooth site attributes deleted
			LinkedList<DentalNoteAttr> newlist = new LinkedList<DentalNoteAttr>();
			// Old tooth-site attributes are marked status 3 on the server and dropped locally; all
			// other attributes are kept.
			for (DentalNoteAttr dna : m_DentalNoteAttrs)
				if (dna.getAttrType() >= 100 && dna.getAttrType() <= 132)
				{
					DentalNoteAttr old = new DentalNoteAttr(dna);
					dna.setStatus(3);
					if (proxy != null)
						proxy.updateDentalNoteAttr(old,dna);
				} else
					newlist.add(dna);
			m_DentalNoteAttrs = newlist;

			// New tooth-site attributes are built from the current selection, tied to this note's
			// ID and inserted one by one. They are then added to the list, after which the hash is
			// rebuilt.
			LinkedList<DentalNoteAttr> sellist = new LinkedList<DentalNoteAttr>();
			addSelectionAttributes(sellist);
			for (DentalNoteAttr dna : sellist)
			{
				dna.setNoteID(getNoteID());
				if (proxy != null)
					proxy.insertDentalNoteAttr(dna);
			}
			m_DentalNoteAttrs.addAll(sellist);
			createAttrHash();
		}

		// Attribute-level changes are written in three steps: new ones are inserted, changed ones
		// are updated against the hash entry of the same type, and removed ones are marked status
		// 3. Each queue is cleared afterwards.
		if ( m_Dirty == Dirty.IMAGE_LINK_CHANGED || m_Dirty == Dirty.ERGO_LINK_CHANGED || m_Dirty == Dirty.EVALUATION
			|| m_Dirty == Dirty.NO_LONGER_APPLIES || m_Dirty == Dirty.ALERT)
		{
			for (DentalNoteAttr dna : m_NewDentalNoteAttrs)
			{
				dna.setNoteID(getNoteID());
				if (proxy != null)
				{
					DentalNoteAttr newattr = proxy.insertDentalNoteAttr(dna);
					boolean found = false;
					for(DentalNoteAttr attr : m_DentalNoteAttrs){
						if(newattr.getAttrType()==attr.getAttrType()){
							found = true;
							break;
						}
					}
					// A returned attribute is added locally only when its type is not yet in the
					// hash, so an attribute already shown is not duplicated.
					if(m_DentalNoteAttrHash.get(newattr.getAttrType())==null){
						m_DentalNoteAttrs.add(newattr);	//to show up without a reload
						m_DentalNoteAttrHash.put(newattr.getAttrType(),newattr);
					}
				}
			}
			m_NewDentalNoteAttrs.clear();
			for (DentalNoteAttr dna : m_ChangedDentalNoteAttrs)
			{
				DentalNoteAttr old = m_DentalNoteAttrHash.get(dna.getAttrType());
				if (proxy != null && old != null)
					proxy.updateDentalNoteAttr(old,dna);
			}
			m_ChangedDentalNoteAttrs.clear();
			for (DentalNoteAttr dna: m_RemovedDentalNoteAttrs)
			{
				DentalNoteAttr old = new DentalNoteAttr(dna);
				dna.setStatus(3);
				if (proxy != null)
					proxy.updateDentalNoteAttr(old,dna);
			}
			m_RemovedDentalNoteAttrs.clear();
		}

		// Deletion is a status change to 3 sent as an old/new pair, not a removal of the row.
		if (m_Dirty == Dirty.DELETE && m_DentalNote != null)
		{
			if (DEBUG_WRITE) RxLogWriter.LOG.debug("updateDentalNote");

			DentalNote oldnote = m_DentalNote;
			m_DentalNote = new DentalNote(oldnote);
			m_DentalNote.setStatus(3);
			if (proxy != null)
				m_DentalNote = proxy.updateDentalNote(oldnote,m_DentalNote);
		}

		//to avoid double expand on approve etc, only new notes
		if (m_Dirty == Dirty.INSERT || m_Dirty == Dirty.SELECTION_CHANGED)
		{
			// Only new notes and changed selections expand their node in the status panel.
			DR.getStatusTextPanel().expandNoteNode(this);	//show all details
		}

		// Every path ends clean, including when nothing was sent because there was no server note
		// or proxy.
		m_Dirty = Dirty.CLEAN;
	}

	public int getImagePlanID()
	{
		return m_ImagePlanID;
	}

	/**
	 * Status 3 marks deletion; a note without a server record counts as not deleted.
	 */
	public boolean hasBeenDeleted()
	{
		if (m_DentalNote == null)
			return false;
		return m_DentalNote.getStatus() == 3;
	}

	public LinkedList<DentalNoteAttr> getDentalNoteAttrs()
	{
		return m_DentalNoteAttrs;
	}

	public DentalNoteAttr getDentalNoteAttr(int attrType)
	{
		return m_DentalNoteAttrHash.get(attrType);
	}

	public int getDentalNoteAttrInt(int attrType)
	{
		DentalNoteAttr attr = m_DentalNoteAttrHash.get(attrType);
		if (attr == null)
			return 0;
		return attr.getIntValue();
	}

	/**
	 * Unlike getDentalNoteAttrInt, returns -1 for a missing attribute, so a stored 0 can be told
	 * apart from absence.
	 */
	public int getDentalNoteAttrInt2(int attrType)
	{
		DentalNoteAttr attr = m_DentalNoteAttrHash.get(attrType);
		if (attr == null)
			return -1;
		return attr.getIntValue();
	}

	public double getDentalNoteAttrDouble(int attrType)
	{
		DentalNoteAttr attr = m_DentalNoteAttrHash.get(attrType);
		if (attr == null)
			return 0;
		return attr.getDoubleValue();
	}

	private String getDentalNoteAttrString(int attrType)
	{
		DentalNoteAttr attr = m_DentalNoteAttrHash.get(attrType);
		if (attr == null)
			return null;
		return attr.getStringValue();
	}

	/**
	 * Drops the attribute from the list and hash and queues it for deletion by updateDatabase.
	 */
	private void removeDentalNoteAttr(int attrType)
	{
		DentalNoteAttr attr = m_DentalNoteAttrHash.get(attrType);
		if (attr == null)
			return;
		m_DentalNoteAttrs.remove(attr);
		m_DentalNoteAttrHash.remove(attrType);
		m_RemovedDentalNoteAttrs.add(attr);
	}

	/**
	 * Joins IDs and references pairwise as "id_ref" with commas, the format the loader splits. An
	 * empty list adds nothing. The two lists are walked in step, so they must have the same length
	 * and order.
	 */
	private void addImageLinksAttribute(LinkedList<Integer> i, LinkedList<String> l)
	{
		String s = "";
		if (i.size() > 0)
		{
			Iterator nos = i.iterator();
			for (String t: l)
			{
				Integer ino = (Integer)nos.next();
				s += ino + "_" + t + ",";
			}
			s = s.substring(0,s.length()-1);
		}
		if (s.length() > 1)
			addAttribute(15,s);
	}

	/**
	 * Same format for ergo links with long IDs, stored as type 16.
	 */
	private void addErgoLinksAttribute(LinkedList<Long> i, LinkedList<String> l)
	{
		String s = "";
		if (i.size() > 0)
		{
			Iterator nos = i.iterator();
			for (String t: l)
			{
				Long ino = (Long)nos.next();
				s += ino + "_" + t + ",";
			}
			s = s.substring(0,s.length()-1);
		}
		if (s.length() > 1)
			addAttribute(16,s);
	}

	/**
	 * @param attrType the attribute type
	 * @param attrValue ie actual value
	 */
	private void addAttribute(int attrType, int attrValue, boolean suppress)
	{
		// suppress skips zero values. The attribute goes into the list and hash when the list
		// exists, where a later same-type entry shadows an earlier one in the hash. It also goes
		// into the new-attribute queue when that exists.
		if (suppress && attrValue == 0)
			return;
		DentalNoteAttr attr = new DentalNoteAttr();
		attr.setAttrType(attrType);
		attr.setIntValue(attrValue);
		if (m_DentalNoteAttrs != null)
		{
			m_DentalNoteAttrs.add(attr);
			m_DentalNoteAttrHash.put(attr.getAttrType(), attr);
		}
		if (m_NewDentalNoteAttrs != null)
			m_NewDentalNoteAttrs.add(attr);
	}

	private void addAttribute(int attrType, int attrValue)
	{
		addAttribute(attrType,attrValue,true);
	}

	private void addAttribute(int attrType, double attrValue, boolean suppress)
	{
		if (suppress && attrValue == 0)
			return;
		DentalNoteAttr attr = new DentalNoteAttr();
		attr.setAttrType(attrType);
		attr.setDoubleValue(attrValue);
		if (m_DentalNoteAttrs != null)
		{
			m_DentalNoteAttrs.add(attr);
			m_DentalNoteAttrHash.put(attr.getAttrType(), attr);
		}
		if (m_NewDentalNoteAttrs != null)
			m_NewDentalNoteAttrs.add(attr);
	}

	private void addAttribute(int attrType, double attrValue)
	{
		addAttribute(attrType,attrValue,true);
	}

	private void addAttribute(int attrType, String attrValue, boolean suppress)
	{
		if (suppress && (attrValue == null || attrValue.length() == 0))
			return;
		DentalNoteAttr attr = new DentalNoteAttr();
		attr.setAttrType(attrType);
		// Strings are cut to their first 260 characters.
		if(attrValue.length()>=260){
			attr.setStringValue(attrValue.substring(0, 260));
		} else {
			attr.setStringValue(attrValue);
		}
		if (m_DentalNoteAttrs != null)
		{
			m_DentalNoteAttrs.add(attr);
			m_DentalNoteAttrHash.put(attr.getAttrType(), attr);
		}
		if (m_NewDentalNoteAttrs != null)
			m_NewDentalNoteAttrs.add(attr);
	}

	private void addAttribute(int attrType, String attrValue)
	{
		addAttribute(attrType,attrValue,true);
	}
	
	/**
	 * Returns the numeric input value as int.
	 */
	public int getValueAsInt()
	{
		// Truncates toward zero; for example, 2.9 becomes 2.
		return (int)m_InputDoubleValue;
	}

	public double getValueAsDouble()
	{
		return m_InputDoubleValue;
	}

	public int getTreamentPlanID()
	{
		return m_TreatmentPlanID;
	}

	@Override
	public Object clone()
	{
		Object obj = null;
		try
		{
			// Object.clone copies fields shallowly, so the clone shares the lists, selection and
			// server objects with this note.
			obj = super.clone();
		}
		catch(CloneNotSupportedException e)
		{
			RxLogWriter.LOG.catching(e);
		}
		return obj;
	}

	/**
	 * Returns a copy of the selection
	 */
	public PlainSelection getSelection()
	{
		// Returns a clone, so callers cannot change the note's selection in place.
		return (PlainSelection)m_Selection.clone();
	}

	public void setNumericInput(NumericInputType type, double value)
	{
		m_InputType = type;
		m_InputDoubleValue = value;
	}

	public void setInputText(String value)
	{
		m_InputStringValue = value;
	}

	public void setMaterial(AMaterial m, String lot)
	{
		m_MaterialID = (m == null) ? 0 : m.getMaterialID();
		m_MaterialLot = lot;
	}

	public void setSelection(PlainSelection n)
	{
		// Does not mark the note dirty or rebuild attributes; changeSelection and
		// updateSelectionAttributes do that.
		m_Selection = n;
	}

	/**
	 * Change the tooth range selection after approval.
	 *
	 * @param n the new selection
	 */
	public void changeSelection(PlainSelection n)
	{
		m_Selection = n;

		// SELECTION_CHANGED makes updateDatabase replace the tooth-site attributes.
		m_Dirty = Dirty.SELECTION_CHANGED;
	}

	public static String getToothRangeString(PlainSelection selection)
	{
		// "?" stands for a missing selection.
		return (selection == null) ? "?" : selection.asString();
	}

	public LociType getLociType()
	{
		return LociType.NONE;
	}

	public String getMaterialLot()
	{
		return m_MaterialLot;
	}

	public int getGroup()
	{
		return m_GroupID;
	}

	/**
	 * @return the actionID of this note
	 */
	public int getActionID()
	{
		return m_ActionID;
	}

	/**
	 * @return the patient ID of the dental session
	 */
	public int getPatientID()
	{
		// Requires a session; notes built without a user and a patient have none.
		return m_DentalSession.getPatientID();
	}

	/**
	 * A pointer to the material database.
	 */
	public int getMaterialID()
	{
		return m_MaterialID;
	}

	public String getInputText()
	{
		return m_InputStringValue;
	}

	public NumericInputType getInputType()
	{
		return m_InputType;
	}

	public DentalMenuItem getDentalMenuItem()
	{
		// Looks up the deepest menu ID of the path; returns null for a missing or empty path.
		if (m_MenuPath != null)
		{
			int i = m_MenuPath.size();
			if (i == 0)
				return null;
			int j = m_MenuPath.getMenuIDat(i-1);
			DentalMenuItem dmi = m_DR.getClinicalContent().getMenu(j);
			return dmi;
		}
		return null;
	}

	/**
	 * Insert a piece of text into the input text at the first occurrence of tag
	 * @param text the incoming text
	 * @param tag a string in the form [character] which matches the value to change in 'text', which is where the substitution is made
	 * @param insert the text to plug in
	 * @return the text with the change inserted
	 */
	public static String plugin(String text, String tag, String insert)
	{
		// Replaces only the first occurrence. An absent tag returns the text unchanged, and an
		// empty insert just removes the tag.
		int b = text.indexOf(tag);
		if (b < 0)
			return text;

		if (insert.length() > 0)
		{
			// For "[,]" one whitespace character before the tag is removed and no padding is
			// added; for example, "a [,]b" with "," becomes "a,b".
			if (tag.equals("[,]") && b > 0)	//if preceded by whitespace, drop that one character
			{
				if (Character.isWhitespace(text.charAt(b-1)))
					text = text.substring(0,b-1) + insert + text.substring(b + tag.length());
				else
					text = text.substring(0,b) + insert + text.substring(b + tag.length());
				return text;
			} else {
				// Other tags get a space before the insert unless at the start of the text, and a
				// space after unless the tag ends the text.
				if (b > 0)
					insert = " " + insert;
				if (b < text.length() - (tag.length()))	//no trailing space at end of string
					insert += " ";
			}
	 	}

		text = text.substring(0,b) + insert + text.substring(b + tag.length());

		return text;
	}

	/**
	 * Insert a piece of text into the input text at the last occurrence of tag
	 * @param text the incoming text
	 * @param tag a string in the form [character] which matches the value to change in 'text', which is where the substitution is made
	 * @param insert the text to plug in
	 * @return the text with the change inserted
	 */
	public static String pluginReverse(String text, String tag, String insert)
	{
		// Same as plugin but works from the last occurrence; a null insert returns the text
		// unchanged.
		if (insert == null)
			return text;

		int b = text.lastIndexOf(tag);
		if (b == -1)
			return text;

		if (insert.length() > 0)
		{
			if (tag.equals("[,]") && b > 0)	//if preceded by whitespace, drop that one character
			{
				if (Character.isWhitespace(text.charAt(b-1)))
					text = text.substring(0,b-1) + insert + text.substring(b + tag.length());
				else
					text = text.substring(0,b) + insert + text.substring(b + tag.length());
				return text;
			} else {
				if (b > 0)
					insert = " " + insert;
				if (b < text.length() - (tag.length()))	//no trailing space at end of string
					insert += " ";
			}
		}

		text = text.substring(0,b) + insert + text.substring(b + tag.length());

		return text;
	}

	/**
	 * Convenience version of plugin
	 */
	public static String plugInTootRange(String text, String range)
	{
		return plugin(text,"[r]",range);
	}

	/**
	 * Convenience version of plugin
	 */
	public static String plugInMucosalArea(String text, String range)
	{
		return plugin(text,"[m]",range);
	}

	/**
	 * Convenience version of plugin
	 */
	private String plugInMaterialNameAndAmount(String text)
	{
		return plugInMaterialNameAndAMount(text, m_MaterialID, m_InputDoubleValue);
	}

	/**
	 * Convenience version of plugin
	 * @param text
	 * @return
	 */
	public static String plugInMaterialNameAndAMount(String text, int materialID, double inputDoubleValue)
	{
		// Without a material, the "[a]" tag is removed. With a known material, its name goes into
		// "[a]" as a link, and a positive amount also fills "[av]" with the total volume.
		if (materialID < 1)	//no material selected?
	 	{
			return plugin(text,"[a]","");
		}
		String name = "";
		AMaterial af = MaterialsMgr.getAMaterial(materialID);
		if (af != null)
		{
			name = "(<a>"+af.getName()+"</a>)";
			if (inputDoubleValue > 0d)	//if not, only name is inserted
			{
				String volumeAsString = getTotalVolume(af, inputDoubleValue);
				text = plugin(text,"[av]", volumeAsString);
			}
		}
		return plugin(text,"[a]",name);
	}

	private static String getTotalVolume(AMaterial af, double inputDoubleValue)
	{
		// The cast applies to the input value before multiplying, so 2.7 units of a material with
		// unit volume 5 give 2 * 5 = 10.
		int amount = (int)inputDoubleValue * af.getUnitVolume();
		return Integer.toString(amount);
	}

	private String plugInNumericValue(String text)
	{
		return plugInNumericValue(text, m_InputType,m_InputDoubleValue);
	}

	public static String plugInNumericValue(String text, NumericInputType inputType, double inputDoubleValue)
	{
		// Integer and piece inputs drop the fraction, and other types keep the Double.toString
		// form. A unit name is appended when one exists; for example, 3.0 pieces becomes "3" plus
		// the unit.
		String value = "???";	//regardless
	 	NumericInputType type = inputType;
		if (type == NumericInputType.INTEGER || type == NumericInputType.PIECES)
			value = Integer.toString((int)inputDoubleValue);
		else
			value = Double.toString(inputDoubleValue);
		String unit = Units.getUnitName(type);
		if (unit != null)
			value += " " + unit;

		return plugin(text,"[n]", value);
	}

	/**
	 * Plug the attribute values into their tags and remove the remaining attribute tags
	 */
	public static String plugInAttributes(String text, LinkedList<AttributeValue> attributes)
	{
		// Fills attribute tags: surfaces collect into one value, numeric types fill "[n]" and
		// others fill their own tag. Then every "[-]" becomes "-" and every leftover attribute tag
		// is removed.
		String lmbdovalue = "";
		for(AttributeValue av : attributes){
			AttributeType at = av.m_AttributeType;
			Object x = av.m_AttributeValue;
			String tag = AttributeType.getTag(at);
			String plugin = null;
			// HAS_CONDITION contributes no text and CUSTOM only its string value. Other types use
			// the plugin text for true, and the number for Double or Integer values.
			if(at!=AttributeType.HAS_CONDITION){
				if(at!=AttributeType.CUSTOM){
					if(x==Boolean.TRUE) plugin = AttributeType.getPluginText(at);
					if(x instanceof Double) plugin = Double.toString(((Double)x).doubleValue());
					if(x instanceof Integer) plugin = Integer.toString(((Integer)x).intValue());
				}
				if(x instanceof String) {
					plugin = (String) x;
					// This placeholder string is blanked so it does not appear in the text.
					if(plugin.equals("Undefined Clinical Condition")) {
						plugin = "";//for some reason the attribute value becomes this even if nothing is delivered in cc logic.
					}
				}
			}
			if(plugin!=null){
				// Lingual, distal, occlusal, mesial and buccal values are joined with commas and
				// placed once into the lingual tag after the loop. For example, two surface texts
				// a and b give "a,b".
				if(at==AttributeType.LINGUAL
						|| at==AttributeType.DISTAL
						|| at==AttributeType.OCCLUSAL
						|| at==AttributeType.MESIAL
						|| at==AttributeType.BUCCAL
						){
					if(lmbdovalue.length()>0) lmbdovalue = lmbdovalue +",";
					lmbdovalue = lmbdovalue + plugin;
				} else {
					if(at==AttributeType.DECIMAL
						|| at==AttributeType.HEIGHT
						|| at==AttributeType.INTEGER
						|| at==AttributeType.LENGTH
						|| at==AttributeType.SIZE
						|| at==AttributeType.WIDTH
					){
						text = plugin(text,"[n]", plugin);
					} else {
						text = plugin(text,tag, plugin);
					}
				}
			}
	  	}
		//the collected surfaces go into the lingual tag
		final String x = AttributeType.getTag(AttributeType.LINGUAL);
		text = plugin(text, x,lmbdovalue);
		while(text.indexOf("[-]")>=0){
			text = plugin(text,"[-]", "-");
		}
		// Walks every attribute type from FIRST to END and removes all remaining occurrences of
		// its tag.
		for(AttributeType at = AttributeType.FIRST; at!=AttributeType.END; at = (AttributeType)at.next()){
			String tag = AttributeType.getTag(at);
			while(text.indexOf(tag)>=0){
				text = plugin(text, tag, "");
			}
	  	}
		return text;
	}

	public String plugInInputText(String text)
	{
		return plugInInputText(text,m_InputStringValue);
	}

	public static String plugInInputText(String text, String input)
	{
		// Non-empty input is wrapped in single quotes; otherwise "[t]" is removed.
		String value = "";	//regardless
		if (input != null && input.length() > 0)
			value = "'"+input+"'";
		return plugin(text,"[t]", value);
	}

	private String plugInImageInfo(String text)
	{
		String value = "";	//regardless
		// A study reference takes precedence over an image reference.
		if (m_StudyRefString != null)
			value = "(<a>" + m_StudyRefString + "</a>)";
		else
			if (m_ImageRefString != null)
				value = "(<a>" + m_ImageRefString + "</a>)";
		return plugin(text,"[i]", value);
	}

	private String plugInNoLongerAppliesRef(String text)
	{
		String value = "";
 		// The referenced note's text is looked up once among the manager's notes and cached. A
 		// missing note produces a placeholder naming its ID, and a reference of 0 or below removes
 		// the tag.
 		if (m_NoLongerAppliesRef > 0)
		{
			if (m_NoLongerAppliesRefString == null)
			{
				for (ADentalNote note : m_DR.getDentalNotesMgr().getNotes())
					if (note.getNoteID() == m_NoLongerAppliesRef)
					{
						m_NoLongerAppliesRefString = note.asString(m_DR.getClinicalContent(),true);
						break;
					}
			}
			if (m_NoLongerAppliesRefString == null)
				m_NoLongerAppliesRefString = "<note id " + m_NoLongerAppliesRef + " no longer exists>";
			value = "(<a>" + m_NoLongerAppliesRefString + "</a>)";
		}
		return plugin(text,"[dn]", value);
	}
	public String getNoLongerAppliesRefString()
	{
		return m_NoLongerAppliesRefString;
	}


	
	/**
	 * Maps the known access reason codes to labels; any other code, including 0, gives a
	 * placeholder.
	 */
	public String getAccessReason()
	{
		String value = "";
		switch(m_AccessReasonCode)
		{
			case 1: value = "new patient exam"; break;
			case 2: value = "urgent condition"; break;
			case 3: value = "recall exam"; break;
			case 4: value = "treatment re-evaluation"; break;
			case 5: value = "treatment in progress"; break;
			case 20: value = "update/no visit"; break;
			case 30: value = "office work"; break;
			default: value = "?access reason?"; break;
		}
		return value;
	}
	public String plugInImagingPlan(String text)
	{
		String value = "";
		// With a plan, "[iu]" gets the used and "[in]" the planned image count. Without one they
		// get 0 and the truncated input value.
		if (m_ImagingPlan != null)
		{
			int t = m_ImagingPlan.getPlanImageCount();
			int u = m_ImagingPlan.getImageCount();
			value = Integer.toString(u);
			text = plugin(text,"[iu]",value);
			value = Integer.toString(t);
			text = plugin(text,"[in]",value);
		} else {
			value = Integer.toString(0);
			text = plugin(text,"[iu]",value);
			value = Integer.toString((int)m_InputDoubleValue);
			text = plugin(text,"[in]",value);
		}
		return text;
	}

	public String plugInTemplateName(String text)
	{
		String value = "";
		// The template name goes in parentheses; with no name the tag is removed.
		if (m_TemplateName != null)
			value = "(" + m_TemplateName + ")";
		return plugin(text,"[tn]", value);
	}

	public String plugInMinus(String text)
	{
		String value = "-";
		return plugin(text,"[-]", value);
	}

	/**
	 * Replaces "[,]" tags from last to first: a comma when more text follows the tag in the
	 * trimmed text, nothing otherwise. Example: "caries[,] filling[,]" first loses the trailing
	 * tag, then becomes "caries, filling".
	 */
	public static String plugInComma(String text)
	{
		//replace the [,] tags from the end, with a comma unless at the end of the text
		int i = text.lastIndexOf("[,]");
		if (i>=0) {
			if (text.trim().length()>i+3)
				return plugInComma(pluginReverse(text,"[,]", ","));
			else
				return plugInComma(pluginReverse(text,"[,]", ""));
		}
		return text;
	}

	public String plugInParent(String text)
	{
		// Without a menu path the text is returned unchanged.
		if (m_MenuPath == null || m_MenuPath.isEmpty())
			return text;
		DentalMenuItem dmi = m_MenuPath.getFinalNode(m_DR.getClinicalContent());
		String value = "";
		if (dmi != null)
			value = dmi.getParentText();
		return plugin(text,"[parent]", value);
	}

	/**
	 * Get descriptive text by filling in all the tags of the clinical content text.
	 */
	public String getFormattedDescription(String t,boolean withRange)
	{
		// Order matters here. Attribute values fill "[n]" before the numeric input does, "[-]" and
		// "[,]" are resolved after the text-producing tags, and the imaging plan counts come last.
		if (m_MenuPath == null || m_MenuPath.isEmpty())
			return "Dental Note Problem, menupath is empty";
		// withRange puts the selection string into both "[r]" and "[m]".
		if (withRange)
		{
			t = plugInTootRange(t,getToothRangeString(m_Selection));
			t = plugInMucosalArea(t,getToothRangeString(m_Selection));
		}
		t = plugInParent(t);
		t = plugInAttributes(t,m_Attributes);
		t = plugInMaterialNameAndAmount(t);
		t = plugInNumericValue(t);
		t = plugInInputText(t);
		t = plugInImageInfo(t);
		t = plugInTemplateName(t);
		t = plugInNoLongerAppliesRef(t);
		t = plugInMinus(t);
		t = plugInComma(t);
		t = plugInImagingPlan(t);
		return t;
	}

	public boolean canDisplayToothRange(RootDesc cc, int level)
	{
		// Tells whether the menu text at level contains a "[r]" tag; negative levels give false.
		if (level < 0)
			return false;
		return m_MenuPath.getMenuText(cc,level).indexOf("[r]") >= 0;
	}

	/**
	 * Get descriptive text for the trees and lists, from the final menu path node.
	 */
	public String asString(RootDesc cc, boolean withRange)
	{
		String text = m_MenuPath.getFinalNodeText(cc);
		return getFormattedDescription(text,withRange);
	}

	/**
	 * @return the menu path of this note
	 */
	public MenuPath getMenuPath()
	{
		return m_MenuPath;
	}

	@Override
	public String toString()
	{
		return "ProgressNote(,action="+m_ActionID+",artifact="+m_MaterialID+",group="+m_GroupID+",menus="+m_MenuPath+")";
	}

	public ApprovalStatus getApprovalState()
	{
		return m_ApprovalStatus;
	}
	
	public void setApproved(DentalRecord DR, ApprovalStatus newStatus,int id)
	{
		// Marks APPROVAL_CHANGED and appends an approval entry with server time and the person's
		// name. Local variables of the same names hide the fields, so the recorded date and time
		// stay as they were.
		m_ApprovalStatus = newStatus;

		m_Dirty = Dirty.APPROVAL_CHANGED;

		RxDateTime timestamp = DR.getServerTime();
		int m_Date = timestamp.m_Date;
		int m_Time = timestamp.m_Time;
		DR.getDentalNotesMgr();
		addApprovedDateTimeByName(m_Date,m_Time,id,DentalNotesMgr.getName(id));
	}

	/**
	 * Like setApproved, but updates the underlying DentalNote directly instead of marking the note dirty
	 */
	public void setApproved2(DentalRecord DR, ApprovalStatus newStatus,int id)
	{
		// Adds the same entry as setApproved, but writes the status, updater and update time into
		// the server note and leaves the dirty state alone. Requires a server note.
		m_ApprovalStatus = newStatus;

		RxDateTime timestamp = DR.getServerTime();
		int m_Date = timestamp.m_Date;
		int m_Time = timestamp.m_Time;
		DR.getDentalNotesMgr();
		addApprovedDateTimeByName(m_Date,m_Time,id,DentalNotesMgr.getName(id));

		m_DentalNote.setApprovalStatus(m_ApprovalStatus.intValue());
		m_DentalNote.setUpdatedBy(id);
		m_DentalNote.setUpdatedDate(timestamp.m_Date);
		m_DentalNote.setUpdatedTime(timestamp.m_Time);
	}

	public void setDeleted()
	{
		if (m_ApprovalStatus != ApprovalStatus.APPROVED)
		{
		}

		// Marks the note for status-3 deletion at the next updateDatabase, whatever its approval
		// status.
		m_Dirty = Dirty.DELETE;
	}

	public static int perioLocKindToAttributeType(PerioKindType kind, PerioLocType loc)
	{
		// Packs kind and location into one type, 2000 plus kind times 64 plus location; for
		// example, kind 1 and location 3 give 2067. The two helpers below reverse it with modulo
		// and division by 64, which holds only for location values below 64.
		return kind.intValue() * 64 + loc.intValue() + 2000;
	}

	private PerioLocType perioLocFromAttributeType(int type)
	{
		return PerioLocType.fromInt((type - 2000) % 64);
	}

	private PerioKindType perioKindFromAttributeType(int type)
	{
		return PerioKindType.fromInt((type - 2000) / 64);
	}

	private void addPerioAttributes(Perio perio)
	{
		if(DEBUG_WRITE) RxLogWriter.LOG.debug("addPerioAttributes()");
		// Perio summary values use types 1000 to 1003; zero values are not stored.
		addAttribute(1003 ,perio.getAttachedGingiva());
		addAttribute(1000 ,perio.getMobility());
		addAttribute(1001 ,perio.hasSubGingeval() ? 1 : 0);
		addAttribute(1002 ,perio.hasSupraGingeval() ? 1 : 0);

		for (PerioKindType kind = PerioKindType.FIRST; kind != null; kind = (PerioKindType)kind.next())
		{
			for (PerioLocType loc = PerioLocType.FIRST; loc != null; loc = (PerioLocType)loc.next())
			{
				int val = perio.getMeasurement(kind,loc);
				// Only positive measurements become attributes, so an unmeasured point reads back
				// as 0.
				if (val > 0)
				{
					if(DEBUG_WRITE) RxLogWriter.LOG.debug("addAttribute() " + perioLocKindToAttributeType(kind,loc) + " " + val);
					addAttribute(perioLocKindToAttributeType(kind,loc),val);
				}
			}
		}
	}

	//group of the last applied perio note, the model's measurements are cleared when it changes
	static int m_LastPerioGroup = -1;
	public boolean[] applyPerioMeasurements(Tooth tooth)
	{
		// The static last group is shared by all notes. The model's measurements are cleared when
		// a note of a different group is applied, so notes of one group accumulate on the model.
		if (m_LastPerioGroup != getGroup())
		{
			m_DR.getModel().clearPerioMeasurements(MeasurementType.TWO_POINT);
			m_DR.getModel().clearPerioMeasurements(MeasurementType.FOUR_POINT);
			m_DR.getModel().clearPerioMeasurements(MeasurementType.SIX_POINT);
		}
		m_LastPerioGroup = getGroup();
		Perio perio = tooth.getPerio();

		perio.setAttachedGingiva(getDentalNoteAttrInt(1003));
		perio.setMobility(getDentalNoteAttrInt(1000));
		perio.setSubGingeval(getDentalNoteAttrInt(1001) != 0);
		perio.setSupraGingeval(getDentalNoteAttrInt(1002) != 0);

		for (PerioKindType kind = PerioKindType.FIRST; kind != null; kind = (PerioKindType)kind.next())
		{
			for (PerioLocType loc = PerioLocType.FIRST; loc != null; loc = (PerioLocType)loc.next())
			{
				// Every kind and location is overwritten, with 0 where no attribute exists.
				perio.setMeasurement(kind,loc,getDentalNoteAttrInt(perioLocKindToAttributeType(kind,loc)));
			}
		}
		// Marks each location for which any kind has a stored measurement.
		boolean[] m = new boolean[PerioLocType.size];
		for (PerioKindType kind = PerioKindType.FIRST; kind != null; kind = (PerioKindType)kind.next())
		{
			for (PerioLocType loc = PerioLocType.FIRST; loc != null; loc = (PerioLocType)loc.next())
			{
				if (getDentalNoteAttrInt2(perioLocKindToAttributeType(kind,loc)) >= 0)
					m[loc.intValue()] = true;
			}
		}

		return m;
	}

	public boolean[] applyPerioDeltaMeasurements(Tooth tooth, boolean isStartMeasure)
	{
		// Fills start or end delta measurements depending on isStartMeasure, with 0 where no
		// attribute exists, and does not clear the model. Returns the same per-location flags as
		// applyPerioMeasurements.
		Perio perio = tooth.getPerio();

		int value, attributeID;

		for (PerioKindType kind = PerioKindType.FIRST; kind != null; kind = (PerioKindType)kind.next())
		{
			for (PerioLocType loc = PerioLocType.FIRST; loc != null; loc = (PerioLocType)loc.next())
			{
				attributeID = perioLocKindToAttributeType(kind,loc);
				value = getDentalNoteAttrInt(attributeID);

				if (isStartMeasure)
					perio.setDeltaStartMeasurement(kind,loc,value);
				else
					perio.setDeltaEndMeasurement(kind,loc,value);
			}
		}
		boolean[] m = new boolean[PerioLocType.size];
		for (PerioKindType kind = PerioKindType.FIRST; kind != null; kind = (PerioKindType)kind.next())
		{
			for (PerioLocType loc = PerioLocType.FIRST; loc != null; loc = (PerioLocType)loc.next())
			{
				if (getDentalNoteAttrInt2(perioLocKindToAttributeType(kind,loc)) >= 0)
					m[loc.intValue()] = true;
			}
		}

		return m;
	}

	/**
	 * @return the date field for this note
	 */
	public int getRecordedDate()
	{
		return m_Date;
	}

	/**
	 * @return the time field for this note
	 */
	public int getRecordedTime()
	{
		return m_Time;
	}

	public ArrayList<Integer> getApprovedDates()
	{
		return m_ApprovedDate;
	}
	
	public ArrayList<Integer> getApprovedTimes()
	{
		return m_ApprovedTime;
	}
	
	public ArrayList<Integer> getApprovedBys()
	{
		return m_ApprovedByID;
	}
	
	/**
	 * Returns the first recorded approver, or 0 when there is none; the expiry reset and approval
	 * update use the last one instead.
	 */
	public int getApprovedBy(){
		if(m_ApprovedByID==null || m_ApprovedByID.isEmpty()){
			return 0;
		}
		return m_ApprovedByID.get(0);
	}

	/**
	 * Returns the first recorded approval date, or 0 when there is none.
	 */
	public int getApprovedDate(){
		if(m_ApprovedDate==null || m_ApprovedDate.isEmpty()){
			return 0;
		}
		return m_ApprovedDate.get(0);
	}
	
	public int getNoLongerAppliesDate()
	{
		return m_NoLongerAppliesDate;
	}
	
	public int getNoLongerAppliesTime()
	{
		return m_NoLongerAppliesTime;
	}

	public void setNoLongerAppliesDate(int date)
	{
		m_NoLongerAppliesDate = date;
	}

	public void setNoLongerAppliesTime(int time)
	{
		m_NoLongerAppliesTime = time;
	}

	/**
	 * @return the date and time of this note as a long
	 */
	public long getRecordedDateTime()
	{
		return RxTimeTools.dateTimeToLong(m_Date,m_Time);
	}

	public int getImageID()
	{
		return m_ImageID;
	}

	public String getImageRefString()
	{
		return m_ImageRefString;
	}

	public int getStudyID()
	{
		return m_StudyID;
	}
	
	public int getView3dID()
	{
		return m_ViewID;
	}

	public String getStudyRefString()
	{
		return m_StudyRefString;
	}

	/**
	 * Get access to underlying DBField container
	 * @return the underlying object, control with care
	 */
	public DentalNote getNote()
	{
		return m_DentalNote;
	}

	public ArrayList<String> getApprovedName()
	{
		// Returns null rather than an empty list when nobody approved.
		if(m_AName==null || m_AName.isEmpty()){
			return null;
		}
		return m_AName;
	}
	
	public int getNoLongerAppliesBy()
	{
		return m_NoLongerAppliesByID;
	}

	public String getNoLongerAppliesName()
	{
		return m_NLAName;
	}

	public String getNoLongerAppliesReason()
	{
		return m_NLAReason;
	}

	public void setNoLongerAppliesBy(int id)
	{
		m_NoLongerAppliesByID = id;
	}

	public void setNoLongerAppliesName(String name)
	{
		m_NLAName = name;
	}

	public void setNoLongerAppliesReason(String reason)
	{
		m_NLAReason = reason;
	}

	/**
	 * @return the name of the user who recorded this note
	 */
	public String getRecordedName()
	{
		return m_RName;
	}

	public void setNote(DentalNote note)
	{
		m_DentalNote = note;
	}

	/**
	 * Returns -1 until a server note exists.
	 */
	public int getNoteID()
	{
		if (m_DentalNote != null)
			return m_DentalNote.getNoteID();
		return -1;
	}

	public NoteTypeType getNoteType()
	{
		return m_NoteType;
	}

	public boolean isDiagnostic()
	{
		return m_ImageIsDiagnostic;
	}

	public boolean isAlert()
	{
		return m_IsAlert;
	}

	public void setIsAlert(boolean d)
	{
		// Only transitions change anything: turning off removes attribute 14 and turning on adds
		// it with value 1, both marking ALERT. Setting the same value again leaves the dirty state
		// alone.
		if (m_IsAlert && d == false)
		{
			removeDentalNoteAttr(14);
			m_Dirty = Dirty.ALERT;
		}
		if (m_IsAlert == false && d)
		{
			addAttribute(14,1);
			m_Dirty = Dirty.ALERT;
		}
		m_IsAlert = d;
	}
	
	/**
	 * Returns the value of the first attribute matching both condition and type, or null.
	 */
	public Object getCustomConditionAttributeValue(String customcondition, AttributeType type){
		for(AttributeValue av : m_Attributes){
			if(av.m_CustomCondition.equals(customcondition) && av.m_AttributeType.equals(type))
				return av.m_AttributeValue;
		}
		return null;
	}
	
	public LinkedList<AttributeValue> getAttributeValues(){
		return m_Attributes;
	}
	
	public void setAttributeValues(LinkedList<AttributeValue> values){
		m_Attributes = values;
	}

	/**
	 * Reason code stored as attribute 1 and shown by getAccessReason.
	 */
	private int m_AccessReasonCode;

	private int m_TreatmentPlanID;
	private int m_GroupID;
	private int m_Date;			//server time, freeze
	private int m_Time;			//server time, freeze
	private int m_ActionID;
	private int m_MaterialID;
	private String m_MaterialLot;
	private int m_ImageID;
	private int m_ViewID = 0;
	private boolean m_ImageIsDiagnostic;
	private String m_ImageRefString;
	private int m_StudyID;
	private String m_StudyRefString;

	private NumericInputType m_InputType = NumericInputType.NONE;
	private double m_InputDoubleValue;
	private String m_InputStringValue;

	/**
	 * Runtime attribute values, written as types 250 onward and placed into the text by
	 * plugInAttributes.
	 */
	private LinkedList<AttributeValue> m_Attributes = new LinkedList<AttributeValue>();

	private PlainSelection m_Selection = new PlainSelection();
	private MenuPath m_MenuPath = new MenuPath();
	private ApprovalStatus m_ApprovalStatus = ApprovalStatus.REQUIRES_APPROVAL;
	private int m_ImagePlanID;
	/**
	 * Plan fetched when the note has a plan ID, and replaced by updateDatabase when approval
	 * restarts its expiry.
	 */
	public CImagingPlan m_ImagingPlan;
	/**
	 * Image count at the time the plan was last fetched, compared by checkIfImagingPlanUsed.
	 */
	public int m_ImagingPlanUsed;
	private NoteTypeType m_NoteType;
	private String m_TemplateName;
	private int m_ImagePlanExpiryTime;

	/**
	 * Java serialization skips transient fields, so a deserialized note has null server objects,
	 * lookup and queues until they are set again.
	 */
	private transient DentalSession m_DentalSession;
	private transient DentalNote m_DentalNote;
	/**
	 * Lookup of attributes by type, kept in step with m_DentalNoteAttrs. The queues below hold
	 * attributes waiting to be inserted, updated or marked deleted by updateDatabase.
	 */
	private transient Hashtable<Integer,DentalNoteAttr> m_DentalNoteAttrHash = new Hashtable<Integer,DentalNoteAttr>();
	private transient LinkedList<DentalNoteAttr> m_DentalNoteAttrs;
	private transient LinkedList<DentalNoteAttr> m_NewDentalNoteAttrs = new LinkedList<DentalNoteAttr>();
	private transient LinkedList<DentalNoteAttr> m_ChangedDentalNoteAttrs = new LinkedList<DentalNoteAttr>();
	private transient LinkedList<DentalNoteAttr> m_RemovedDentalNoteAttrs = new LinkedList<DentalNoteAttr>();

	/**
	 * Pending write state. The constructors set INSERT or CLEAN, and updateDatabase resets it to
	 * CLEAN.
	 */
	private Dirty m_Dirty = Dirty.CLEAN;
	private int m_NoLongerAppliesByID;
	private String m_RName;
	/**
	 * Approval history as parallel lists filled by addApprovedDateTimeByName.
	 */
	protected ArrayList<String> m_AName;
	private ArrayList<Integer> m_ApprovedByID;
	protected ArrayList<Integer> m_ApprovedDate;
	protected ArrayList<Integer> m_ApprovedTime;
	private String m_NLAName;
	private String m_NLAReason;
	private int m_NoLongerAppliesDate;
	private int m_NoLongerAppliesTime;
	private boolean m_IsAlert;
	private LinkedList<String> m_ImageLinks = new LinkedList<String>();
	private LinkedList<Integer> m_ImageLinkIds = new LinkedList<Integer>();
	private LinkedList<String> m_ErgoLinks = new LinkedList<String>();
	private LinkedList<Long> m_ErgoLinkIds = new LinkedList<Long>();
	private String m_FreeEvaluation;
	/**
	 * -1 means no grade; getToolTip shows a Graded row only for a grade of 0 or more or a free
	 * text.
	 */
	private int m_GradeEvaluation = -1;
	/**
	 * -1 means no reference; the value is stored as attribute 18.
	 */
	private int m_NoLongerAppliesRef = -1;
	/**
	 * Cache for the referenced note's text, filled by plugInNoLongerAppliesRef.
	 */
	private String m_NoLongerAppliesRefString;
	private boolean m_NoLongerApplies = false;

	//Possible to link to other notes from a Consultation
	private LinkedList<Integer> m_ConsultRef = new LinkedList<Integer>();
	private String m_ConsultString = null;
	private LinkedList<String> m_ConsultLinkStrings = new LinkedList<String>();
	//Possible to link to other notes from a Freetext
	private LinkedList<Integer> m_FreeTextRef = new LinkedList<Integer>();
	private String m_FreeTextString = null;
	private LinkedList<String> m_FreeTextLinkStrings = new LinkedList<String>();

	static final long serialVersionUID = 1L;
	/**
	 * Static, so shared by all notes and reassigned by each constructor that receives a record;
	 * Java serialization skips static fields.
	 */
	private static DentalRecord m_DR;		//when non-null, the note can be connected to current context

	public Boolean m_HasPerio = null;
}
