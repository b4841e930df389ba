package evronia.iclient;

import java.util.ArrayList;

import sellemex.types.CImage;
import sellemex.types.CStudy;
import solmetra.types.CUser;

/**
 * What the dental record offers the imaging modules (registered as a service provider of the
 * application): the record and its clinical content, case-history notes for printed and exported
 * images, image evaluations and the patient facts the imaging needs.
 */
public interface IDentalRecordServices {

	/**
	 * @return the dental record (a sytavio.ui.DentalRecord), or null when none is open
	 */
	public Object getDentalRecord();

	/**
	 * @return the clinical content (a sytavio.menueditor.RootDesc), or null
	 */
	public Object getClinicalContent();

	/**
	 * Opens the record's dialog to attach a file.
	 */
	public void addAttachment();

	/**
	 * Selects in the chart the teeth the image shows.
	 */
	public void setSelectedWith(CImage image);

	/**
	 * @return the abbreviation of the image's evaluation note, or null
	 */
	public String getImageEvaluationAbbreviation(int imageID, ArrayList<CStudy> studies);

	/**
	 * Adds a case-history note that the image was printed.
	 */
	public void insertImagePrintedCaseHistoryNote(CImage image, CUser au);

	/**
	 * Adds a case-history note that the image was exported.
	 */
	public void insertImageExportedCaseHistoryNote(CImage image, CUser au);

	/**
	 * @return whether the medical history marks the patient pregnant
	 */
	public boolean isPatientPregnant();

	/**
	 * @return a bit per tooth site that holds a primary tooth
	 */
	public int getPrimaryTeethMask();
}
