/*
 * Contract that a cloud case view implements. Callers read its send options and text fields
 * through the boolean and String getters, and drive it through the show, populate, update and
 * mode-change methods. It is paired with ICloudPackageInputHandler, and each side is handed the
 * other through setInputHandler and setParentView.
 */
package sellemex.cloud;

import java.awt.Cursor;
import java.util.LinkedList;

import sellemex.types.CCloudCase;
import sellemex.types.CCloudMultiCase;
import sellemex.types.CloudMultiCaseChain;

import solmetra.types.CPatient;
import solmetra.typesg.Person;

public interface ICloudCaseView {

    /**
     * Returns one CPatient chosen from the given Person list, so an implementation must turn the
     * selected person into a patient object.
     */
    CPatient selectExistingPatient(LinkedList<Person> a_persons);

    String[] getReceiverEmails(boolean a_sendingEnabled);

    void populateSendingProgPanel(final CCloudMultiCase a_case);

    void close(CloudMultiCaseChain a_caseChain);

    void updateCaseRelatedGUIComponents(CloudMultiCaseChain a_caseChain);

    void updateConnectionStatusFailed();

    String getNotesAreaText();

    boolean isSendAsEmailLink();

    boolean isSendToMRomexis();

    boolean isSDsendMainImageElink();

    boolean isSDsendProjectElink();

    boolean isSendAsDicom();

    boolean isIncludeViewerBox();

    boolean isSendAsProcessedPng();

    boolean isSendCadcamCase();

    boolean isSendOnlyCadcamLabFiles();

    boolean isSendOnlyCadcam3ShapeFiles();

    void showCloudAccountMissing(String aPatName);

    void showCaseExportFailed(int res);

    void showReceiverInactive(String aReceiverName);

    void showReceiverQuotaExceeded(String aReceiverName);

    void showOrderNotValid();

    void showQuotaExceeded();

    void showNoApprovalToExport();

    void showCloudError(int errorResponseCode);

    void populateCaseToView(final CloudMultiCaseChain a_mainCase, boolean exportedView);

    /**
     * Counterpart of ICloudPackageInputHandler.setParentView, which gives the handler this view.
     */
    void setInputHandler(ICloudPackageInputHandler parentInputHandler);

    boolean isBwCompatibilitySelected();

    /**
     * Enters the cloud GUI in either exported or received export view.
     * 
     * @param a_exportedView
     *            indicates whether the user is in a received export view or an
     *            own export view
     */
    void changeViewMode(boolean a_exportedView);

    void createGUI(boolean a_viewingMode);

    void setCursorOverView(Cursor a_cursor);

    boolean isInCaseViewingMode();

    void setReceiverSelectionEnabled(boolean enable);

    public void disableButtonsAndFields();

    void setSendToFieldText(String a_text);

    String getSendToFieldText();

    /**
     * Has the same signature as the handler's onDownloadImportOpen: a download-only flag and the
     * case to act on.
     */
    void onDownloadImportOpen(boolean a_downloadOnly, CCloudCase a_cloudCase);
}
