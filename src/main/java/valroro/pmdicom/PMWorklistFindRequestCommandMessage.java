package valroro.pmdicom;

import com.pixelmed.dicom.ApplicationEntityAttribute;
import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.CodeStringAttribute;
import com.pixelmed.dicom.DateAttribute;
import com.pixelmed.dicom.LongStringAttribute;
import com.pixelmed.dicom.PersonNameAttribute;
import com.lansazo.dicom.SOPClass;
import com.pixelmed.dicom.SequenceAttribute;
import com.pixelmed.dicom.ShortStringAttribute;
import com.lansazo.dicom.TagFromName;
import com.pixelmed.dicom.TimeAttribute;
import com.pixelmed.dicom.UniqueIdentifierAttribute;
import com.pixelmed.network.CFindRequestCommandMessage;

import ralradex.types.RxSettings;

import valroro.types.CWorklistEntry;

import solmetra.typesg.Person;

/**
 * 
 * PMWorklistFindRequestCommandMessage is the representation of a C-FIND request
 * command message, see {@link com.pixelmed.network.CFindRequestCommandMessage}.
 * CFindRequestCommandMessage contains all the data needed to create a
 * CFind-request message. The class aims to encode all data required to create a
 * WorkList-Request.
 */
public class PMWorklistFindRequestCommandMessage extends CFindRequestCommandMessage {

	/**
	 * Instantiates a new {@link PMWorklistFindRequestCommandMessage} object.
	 * 
	 * @throws Exception
	 *             the exception
	 */
	public PMWorklistFindRequestCommandMessage() throws Exception {
		// This fixes the affected SOP class to Modality Worklist Information Find for every
		// request built by this class.
		super(SOPClass.ModalityWorklistInformationFind);
	}

	/**
	 * Gets the attribute list bytes.
	 * 
	 * @param transferSyntaxUID
	 *            the transfer syntax uid
	 * @param startDateFrom
	 *            the lower bound of the scheduled start date range
	 * @param e
	 *            the worklist entry holding the query values
	 * @return the attribute list bytes
	 * @throws Exception
	 *             the exception
	 */
	public byte[] getAttributeListBytes(String transferSyntaxUID, int startDateFrom, CWorklistEntry e) throws Exception {

		// Add values of Entry to attributelist of CFind-Request
		AttributeList list = new AttributeList();
		// Each key is put even when it has no value. In a C-FIND, an empty attribute asks the SCP
		// to return that field, and a valued one filters on it.
		Attribute a;

		a = new ShortStringAttribute(TagFromName.AccessionNumber);
		String accession = e.getAccessionNumber();
		// A value must be longer than one character to be used as a filter. Otherwise the key
		// stays empty and matches everything.
		if (accession != null && accession.length() > 1) {
			a.addValue(accession);
		}
		list.put(a);

		a = new PersonNameAttribute(TagFromName.ReferringPhysicianName);
		list.put(a);

		String pname = null;
		String pid = null;
		int birthd = -1;
		Person p = e.getPerson();
		if (p != null) {
			pname = StorageMsgOut.getQueryPersonName(p);
			// Setting 52 (default 0) picks which patient ID variant is queried. Whenever a person
			// is present, e.getCPatient() is dereferenced too.
			int pidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);
			pid = e.getCPatient().getDispID(pidUsage);
			birthd = p.getDateOfBirth();
		}
		a = new PersonNameAttribute(TagFromName.PatientName);
		if (pname != null && pname.length() > 1) {
			a.addValue(pname);
		}
		list.put(a);

		a = new LongStringAttribute(TagFromName.PatientID);
		// An empty ID or "0" is treated as no ID, so the key is left as a return key.
		if (pid != null && pid.length() > 0 && !pid.equals("0")) {
			a.addValue(pid);
		}
		list.put(a);

		a = new DateAttribute(TagFromName.PatientBirthDate);
		// Dates are YYYYMMDD ints. Values of 1000 or less, including the -1 used when there is no
		// person, count as unset.
		if (birthd > 1000) {
			a.addValue(birthd);
		}
		list.put(a);

		a = new CodeStringAttribute(TagFromName.PatientSex);
		list.put(a);

		a = new UniqueIdentifierAttribute(TagFromName.StudyInstanceUID);
		list.put(a);

		a = new ShortStringAttribute(TagFromName.RequestedProcedureID);
		list.put(a);

		a = new LongStringAttribute(TagFromName.RequestedProcedureDescription);
		list.put(a);

		// The scheduled-step keys must sit inside one item of this sequence, not at the top level.
		SequenceAttribute sq = new SequenceAttribute(TagFromName.ScheduledProcedureStepSequence);
		AttributeList sqal = new AttributeList();

		a = new CodeStringAttribute(TagFromName.Modality);
		String modality = e.getModality();
		if (modality != null && modality.length() > 1) {
			a.addValue(modality);
		}
		sqal.put(a);

		a = new ApplicationEntityAttribute(TagFromName.ScheduledStationAETitle);
		String sstaetitle = e.getScheduledStationAeTitle();
		if (sstaetitle != null && sstaetitle.length() > 0) {
			a.addValue(sstaetitle);
		}
		sqal.put(a);

		a = new TimeAttribute(TagFromName.ScheduledProcedureStepStartTime);
		sqal.put(a);

		a = new DateAttribute(TagFromName.ScheduledProcedureStepStartDate);
		String dateInputS = null;
		{
			// Date range query: "from-to", "from-" or "-to"
			int sd = e.getStartDate();
			// With from=F and entry date S, the range is "F-S" when S >= F. It is "F-" when S is
			// earlier or unset, "-S" when only S is set, and there is no value when neither is
			// set.
			if (startDateFrom > 1000) {
				if (sd >= startDateFrom)
					dateInputS = Integer.toString(startDateFrom) + "-" + Integer.toString(sd);
				else
					dateInputS = Integer.toString(startDateFrom) + "-";
			} else if (sd > 1000) {
				dateInputS = "-" + Integer.toString(sd);
			}
		}
		if (dateInputS != null)
			a.addValue(dateInputS);
		sqal.put(a);

		a = new PersonNameAttribute(TagFromName.ScheduledPerformingPhysicianName);
		sqal.put(a);

		a = new ShortStringAttribute(TagFromName.ScheduledProcedureStepID);
		sqal.put(a);

		a = new LongStringAttribute(TagFromName.ScheduledProcedureStepDescription);
		sqal.put(a);

		// Empty keys inside the item likewise request those scheduled-step fields.
		sq.addItem(sqal);
		list.put(sq);

		IdentifierMessage id = new IdentifierMessage(list, transferSyntaxUID);

		return id.getBytes();
	}
}
