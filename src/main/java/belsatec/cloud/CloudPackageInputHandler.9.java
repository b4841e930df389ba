package belsatec.cloud;
import java.awt.Frame;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.LinkedList;

import javafx.application.Platform;

import javax.net.ssl.HttpsURLConnection;
import javax.swing.JOptionPane;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.app.ResApp;
import belsatec.ui.FxModelViewer;

import cyrerex.FxProgressMonitor;

import ralradex.res.RxText;
import ralradex.tools.CloudTools;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import sellemex.cloud.ICloudCaseView;
import sellemex.cloud.ICloudPackageInputHandler;
import sellemex.tools.CImagePOJOLists;
import sellemex.types.CCloudCase;
import sellemex.types.CImage;
import sellemex.types.CloudMultiCaseChain;
import sellemex.typesg.ImageAttrib;
import solmetra.types.CPatient;
import solmetra.typesg.Person;

/**
 * Handles downloading, importing and opening cloud cases, patient lookup from
 * case XML, and displaying model previews.
 */
public class CloudPackageInputHandler implements ICloudPackageInputHandler {
    private IRxApplication m_App;
    private CloudServicesProxyFacade               m_CloudServices;
    private final Frame                                  m_MainFrame;

    private ICloudCaseView                               m_cloudCaseView;
    private CloudCaseManager                             m_cloudCaseManager;
    private boolean m_isLabApp = false;

    /**
     * Downloads, imports or opens a cloud case depending on its state.
     * 
     * @return the patient of the case, or null if the case object is missing
     */
    public CPatient downloadImportOpen(boolean onDownload, CCloudCase caseObj, boolean openAfterImport) {
        if(caseObj == null) {
            RxLogWriter.LOG.info("Aborting DL/import/open, case obj is missing...");
            return null;
        }
        
        // Status 29 is the value downloadAndImportCase writes after a failed import, so such a
        // case is imported again rather than opened.
        boolean onImport = caseObj.getInternalStatus() == 29;
        boolean onOpen = !onDownload && !onImport;
        RxLogWriter.LOG.info("Cloud case for DL(" + onDownload + ")/import(" + onImport + ")/open(" + onOpen + "): " + caseObj.getFileName() + " status:" + caseObj.getFileStatusStr());

        // The encrypted content XML is fetched only when neither 2D nor 3D content is present.
        // Parsing it decides the isContentParsingDone check below.
        if (caseObj.getContent() == null && caseObj.getContent3D() == null) {
            InputStream encCaseXMLStream = m_CloudServices.getContentXMLAsStream(caseObj.getFileName());
            caseObj.setEncryptedContentXML(encCaseXMLStream);
        }

        boolean patientOkToContinue = false;
        boolean tryAgainAfterDl = false;
        if (caseObj.isContentParsingDone()) {
            if(caseObj.getPatient() == null) {
                // Fetch the patient only if it was not retrieved already during open
                fetchPatientFromCaseXml(onOpen, caseObj.getFileName(), caseObj);

                if(onImport || onDownload) {
                    patientOkToContinue = selectOrCreateActivePatient(caseObj, true);
                }
            } else {
                CPatient currentPatient = m_App.getCurrentPatient();
                CPatient patient = caseObj.getCPatient();
                boolean isCurrentlyOpen = currentPatient != null && patient != null &&
                        isSamePatient(currentPatient, patient);
                if(isCurrentlyOpen) {
                    int selection = askUserIfPatientAlreadyOpen();
                    // The selection is the index into the option array: 0 Cancel, 1 Close patient,
                    // 2 Continue. Closing the dialog returns -1, which matches neither branch, so
                    // the patient is kept and the flow continues as with Continue.
                    if(selection == 0) {
                        patient = null; // cancel
                    } else if(selection == 1) {
                        boolean patientCloseOk = m_App.closePatientAndUpdatePanel();
                        if(!patientCloseOk) {
                            patient = null;
                        }
                    }
                }
                
                patientOkToContinue = patient != null;
            }
        } else {
            RxLogWriter.LOG.info("Exception in content parsing from encrypted xml... Trying again after downloading the full package.");
            // When parsing fails, the patient check is skipped and the download or import still
            // runs, in the hope that the full package parses.
            tryAgainAfterDl = true;
        }

        if (patientOkToContinue || tryAgainAfterDl) {
            if (onDownload) {
                downloadAndImportCase(caseObj, onImport, openAfterImport);
            } else if (onImport) {
                // An import without a patient is aborted unless it is the retry after a parsing
                // failure.
                if(caseObj.getPatient() == null && !tryAgainAfterDl) {
                    RxLogWriter.LOG.info("Import aborted due to lacking patient info/selection.. " + caseObj.getFileName());
                } else {
                    RxLogWriter.LOG.info("importing previously downloaded files.. " + caseObj.getFileName());
                    downloadAndImportCase(caseObj, onImport, openAfterImport);
                }
            } else {
                // Open path. If there is no patient or the open fails, file status 5 or 6 only
                // shows an error. Any other status offers a fresh download.
                if (caseObj.getPatient() == null || !openImportedCloudCase(caseObj, false)) {
                    if (caseObj.getFileStatus() == 5 || caseObj.getFileStatus() == 6) {
                        RxLogWriter.LOG.info("Cloud: Cloud patient no longer available in current database.");
                        JOptionPane.showMessageDialog(null, ResBase.L_CLOUD_CASE_NO_AVAILABLE, ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
                    } else {
                        RxLogWriter.LOG.info("Re-open file, status: " + caseObj.getFileStatus());
                        StringBuilder strMsg = new StringBuilder();
                        strMsg.append("<html>");
                        strMsg.append(ResBase.MSG_CLOUD_CASE_NOT_FOUND);
                        strMsg.append("<br />");
                        strMsg.append(ResBase.MSG_LOAD_CLOUD_CASE_AGAIN).append("?");
                        strMsg.append("</html>");
                        int opt = JOptionPane.showConfirmDialog(m_MainFrame, strMsg.toString(), ResBase.L_TALTALOR_ONLINE, JOptionPane.YES_NO_OPTION);
                        if (opt == JOptionPane.YES_OPTION) {
                            if(caseObj.getPatient() == null) {
                                // Fetch the patient only if it was not retrieved already during open
                                fetchPatientFromCaseXml(onDownload, caseObj.getFileName(), caseObj);
                                try {
                                    processPatient(caseObj);
                                } catch (Exception e) {
                                    RxLogWriter.LOG.info("Failed to process patient: " + e.getMessage());
                                    RxLogWriter.LOG.catching(e);
                                }
                            }

                            RxLogWriter.LOG.info("Cloud: Already downloaded patient/case not found from current database. Downloading again.");

                            downloadAndImportCase(caseObj, onImport, openAfterImport);
                        }
                    }
                }
            }
        }

        // May return null when no patient was found, selected or kept.
        return caseObj.getCPatient();
    }

    /**
     * Returns true only when a patient was selected or created. A null result from processPatient
     * means the user cancelled and shows an info dialog. An exception shows the retry dialog only
     * for cloud imports.
     */
    private boolean selectOrCreateActivePatient(CCloudCase caseObj, boolean isCloudImport) {
        CPatient patient = null;
        try {
            patient = processPatient(caseObj);
            if(patient == null) {
                // User canceled patient selection
                JOptionPane.showMessageDialog(null, ResBase.L_CLOUD_IMPORT_CANCELLED, ResBase.L_TALTALOR_ONLINE, JOptionPane.INFORMATION_MESSAGE);
                return false;
            }
        } catch (Exception e) {
            RxLogWriter.LOG.info("Failed to process patient: " + e.getMessage());
            RxLogWriter.LOG.catching(e);
            RxLogWriter.LOG.info("Cloud package import failed due to missing patient info. Package missing content? is cloud import: " + isCloudImport);
            if(isCloudImport) {
                JOptionPane.showMessageDialog(null, ResBase.L_CLOUD_IMPORT_FAILED_PLEASE_RETRY, ResBase.L_TALTALOR_ONLINE, JOptionPane.INFORMATION_MESSAGE);
            }
            return false;
        }

        return patient != null;
    }

    public static void main(String[] argh) {
        askUserIfPatientAlreadyOpen();
    }

    private static int askUserIfPatientAlreadyOpen() {
        String strMsg = "<html>" + ResBase.MSG_TARGET_PATIENT_OPEN +
        "<br /><br />" + ResBase.MSG_PREVENT_LOSING_IMCOMING_CHANGES +
                "<br />" + ResBase.MSG_CAN_FORCE_CLOSE_AND_IMPORT + " " + ResApp.L_CLOSE_PATIENT + " <br />" +
                ResBase.MSG_OTHERWISE_CONTINUE_IMPORT + " " + RxText.L_CONTINUE +
                "<br /><br /></html>";

        String[] ops = new String[] { RxText.L_CANCEL, ResApp.L_CLOSE_PATIENT, RxText.L_CONTINUE };
        int selection = JOptionPane.showOptionDialog(null, strMsg, ResBase.L_TALTALOR_ONLINE,
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.WARNING_MESSAGE, null,
                ops, ops[0]);

        return selection;
    }

    /**
     * Both the external ID and the full name must match. A null value on either side counts as a
     * mismatch, and first names are compared only when last names match.
     */
    private boolean isSamePatient(CPatient pat1, CPatient pat2) {
        boolean extIdEquals = false;
        boolean nameEquals = false;
        if(pat1.getExternalID() != null && pat2.getExternalID() != null) {
            extIdEquals = pat1.getExternalID().equals(pat2.getExternalID());
        }

        if (pat1.getLastName() != null && pat2.getLastName() != null) {
            boolean isSame = pat1.getLastName().equals(pat2.getLastName());
            if (isSame && pat1.getFirstName() != null && pat2.getFirstName() != null) {
                nameEquals = pat1.getFirstName().equals(pat2.getFirstName());
            }
        }

        return extIdEquals && nameEquals;
    }

    private void fetchPatientFromCaseXml(boolean onOpen, String zipFilename, CCloudCase caseObj) {
        Person xmlPatient = null;
        LinkedList<ImageAttrib> imAttribs = new LinkedList<ImageAttrib>();
        // For 3D cases the patient from the 3D content is preferred. If that throws or is null,
        // the 2D patient is used and copied into the 3D content.
        if(CloudTools.isCloudPackage3D(caseObj.getFileType())) {
            if(caseObj.getContent3D() != null) {
                try {
                    xmlPatient = caseObj.getContent3D().getPatient();
                } catch (Exception e) {
                    RxLogWriter.LOG.info("Failed to parse patient from 3d content, looking from 2d content... " + e.getMessage());
                }
                if(xmlPatient == null) {
                    xmlPatient = caseObj.getContent().getPatient();
                    if(xmlPatient != null && caseObj.getContent3D() != null) {
                        caseObj.getContent3D().setPatient(xmlPatient);
                    }
                }

                imAttribs = caseObj.getContent3D().getImageAttribs();
            }
        } else { // 2D case
            if(caseObj.getContent() != null) {
                xmlPatient = caseObj.getContent().getPatient();

                LinkedList<CImagePOJOLists> imPOJOLists = caseObj.getContent().getImagePOJOLists();
                imAttribs = new LinkedList<ImageAttrib>();
                // Image attributes from all 2D lists are merged. Null or empty lists are skipped.
                for(CImagePOJOLists pojoList : imPOJOLists) {
                    LinkedList<ImageAttrib> pojoImAttribs = pojoList.getImageAttribs();
                    if(pojoImAttribs != null && !pojoImAttribs.isEmpty()) {
                        imAttribs.addAll(pojoImAttribs);
                    }
                }
            }
        }

        // Returns "" when no attribute has type 105.
        String bwCompatibleCloudCaseId = lookForCloudCaseId(imAttribs);
        
        Person dbPatient = null;
        try {
            if (xmlPatient != null) {
                dbPatient = findPatient(xmlPatient.getFirstName(), xmlPatient.getLastName(), xmlPatient.getDateOfBirth(), xmlPatient.getExternalID(), onOpen, zipFilename, bwCompatibleCloudCaseId, caseObj.getPatientUUID());
                // Overwrites any patient already set on the case, possibly with null from
                // findPatient. When findPatient throws, the existing patient is left as it was.
                caseObj.setPatient(dbPatient);
            } else {
                RxLogWriter.LOG.info("Cloud: Patient in cloud content was null");
            }
        } catch (Exception e) {
            RxLogWriter.LOG.info("Cloud: Failed to check if patient already exists: " + e.getMessage());
            RxLogWriter.LOG.catching(e);
        }
    }

    private String lookForCloudCaseId(LinkedList<ImageAttrib> imAttribs) {
        String cloudCaseId = "";
        // Only the first attribute of type 105 is used.
        for(ImageAttrib imAttrib : imAttribs) {
            if(imAttrib.getAttribType() == 105) {
                cloudCaseId = imAttrib.getStringValue();
                break;
            }
        }
        return cloudCaseId;
    }

    protected void downloadAndImportCase(CCloudCase caseObj, boolean onImport, boolean openAfterImport) {
        boolean importSuccessful = false;
        boolean errorShown = false;
        String zipFilename = caseObj.getFileName();
        try {
            // If the file already exists in the server download folder and its
            // MD5 matches, the download was completed earlier
            boolean downloadOK = m_CloudServices.isFileInServerDownloadDir(caseObj.getFileName());
            if (downloadOK) {
                String md5OnServer = m_CloudServices.getFileMd5OnServer(caseObj);
                downloadOK = md5OnServer != null && md5OnServer.equalsIgnoreCase(caseObj.getChecksum());
            }

            if (!downloadOK) {
                downloadOK = downloadFileOnServer(caseObj);
            }

            if (downloadOK) {
                // Status 30 is written before the file is streamed to the client. If streaming or
                // processing throws, status 31 is never written.
                updateInternalStatusAtServer(caseObj, 30);
                m_CloudServices.streamFileFromServerToClient(zipFilename);

                importSuccessful = processAndImportCloudContent(caseObj, true);

                // This runs even when the import returned false. On failure the finally block then
                // writes 29, so 29 is the last status the server receives.
                updateInternalStatusAtServer(caseObj, 31);

            } else {
                RxLogWriter.LOG.info("Cloud: download failed (caseId: " + caseObj.getCaseId() + "), case file status: " + caseObj.getFileStatus() + " and istatus: " + caseObj.getInternalStatus());
                errorShown = true;
                JOptionPane.showMessageDialog(null, ResBase.MSG_DL_FAILED_FILE_NOT_IN_CLOUD, ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
                updateInternalStatusAtServer(caseObj, 27);
            }
        } catch (Exception ex) {
            RxLogWriter.LOG.info("Failure in handling the dl process at Client");
            // The return still runs the finally block, and importSuccessful is false there, so any
            // exception in the download steps ends with the import-failed dialog and status 29.
            return;
        } finally {
            if (importSuccessful) {
                // Cleanup runs on its own thread, in parallel with opening the case view below. It
                // removes the extracted folder, the local package and the server transfer file.
                Thread removingImportTempDataThread = new Thread() {
                    @Override
                    public void run() {
                        // Delete extracted temp files
                        if (caseObj != null) {
                            String caseExtractPath = CloudTools.getExtractFolder(caseObj.getCaseId());
                            File extractDir = new File(caseExtractPath);
                            if (extractDir.exists() && extractDir.isDirectory()) {
                                if (!FileTools.deleteAllFiles(extractDir)) {
                                    RxLogWriter.LOG.info("Failed to delete extracted temp files in " + caseExtractPath);
                                }

                                if (extractDir.exists()) {
                                    extractDir.delete();
                                }
                            }
                        }

                        // Delete received package too..
                        File fReceived = new File(CloudTools.getDownloadFolder() + zipFilename);
                        if (fReceived.exists()) {
                            RxLogWriter.LOG.info("Cloud dl: Deleting file:" + fReceived.getAbsolutePath());
                            if (!fReceived.delete()) {
                                RxLogWriter.LOG.info("Failed to delete file on client " + zipFilename);
                            }
                        } else {
                            RxLogWriter.LOG.info("Cloud dl: Could not find file \"" + zipFilename + "\" for deleting!");
                        }

                        if (!m_CloudServices.deleteTransferFileFromServer(zipFilename, 2)) {
                            RxLogWriter.LOG.info("Failed to delete file on server (maybe removed already) " + zipFilename);
                        }

                    }
                };
                removingImportTempDataThread.start();

                if (caseObj != null) {
                    RxLogWriter.LOG.info("Imported successfully case " + caseObj.getCaseId());

                    m_CloudServices.addCaseImagesToCache(caseObj);
                    if(m_cloudCaseManager != null) {
                        CloudMultiCaseChain caseChain = m_CloudServices.getCloudCaseChain(caseObj);
                        m_cloudCaseManager.openCaseView(caseChain, true);
                    }

                    if(openAfterImport && caseObj.hasDataOrReferences()) {
                        openImportedCloudCase(caseObj, true);
                    }

                    // Caches are cleared only after the optional open, which still needs the image
                    // data.
                    caseObj.cleanCaches();
                }
            } else {
                RxLogWriter.LOG.info("Failed to import case file: " + (caseObj == null ? " case obj null!" : caseObj.getCaseId() ));

                String errorCode = caseObj == null ? "EC51n" : "EC52i";
                // Only the first 6 characters of the case id are added to the error code, and only
                // when the id is longer than 6. For example, id "abcdef123" gives "EC52iabcdef".
                if(caseObj != null && caseObj.getCaseId() != null && caseObj.getCaseId().length() > 6) {
                    errorCode += caseObj.getCaseId().substring(0, 6);
                }

                // When the download itself failed, the file-not-in-cloud dialog was already shown,
                // so a second dialog is suppressed.
                if(!errorShown) {
                    JOptionPane.showMessageDialog(null, ResBase.E_CLOUD_IMPORT_FAILED + ". " + ResBase.E_COULD_NOT_RETRIEVE_CONTENT + " (" + RxText.E_ERROR + " " + errorCode + ").", ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
                }
                updateInternalStatusAtServer(caseObj, 29);
            }

            if(caseObj != null) {
                // Image data is torn down after both success and failure.
                caseObj.tearDownImageData();
            }
        }

    }

    private boolean downloadFileOnServer(CCloudCase caseObj) {
        boolean downloadOK = false;
        RxLogWriter.LOG.info("Cloud: Downloading file on server " + caseObj.getFileName());

        updateInternalStatusAtServer(caseObj, 26);
        // The HTTP result of the server-side transfer is used below, together with the MD5, to
        // decide success.
        int nRes = m_CloudServices.importFileWS(caseObj);

        String fileMd5OnServer = m_CloudServices.getFileMd5OnServer(caseObj);
        if (fileMd5OnServer != null && !fileMd5OnServer.isEmpty() && fileMd5OnServer.equalsIgnoreCase(caseObj.getChecksum())) {
            downloadOK = true;
        } else {
            // A case without a checksum is accepted when the server reports any MD5 and the
            // transfer answered 200 or 206.
            if (caseObj.getChecksum() == null && fileMd5OnServer != null && (nRes == HttpsURLConnection.HTTP_OK || nRes == HttpsURLConnection.HTTP_PARTIAL)) {
                downloadOK = true;
            } else if(nRes != HttpsURLConnection.HTTP_OK && nRes != HttpsURLConnection.HTTP_PARTIAL) {
                // The lab application shows no error for an empty response
                if(!m_isLabApp || nRes != HttpURLConnection.HTTP_NO_CONTENT) {
                    showCloudErrorOnImport(nRes, caseObj.getFileName());
                }
                downloadOK = false;
            } else {
                updateInternalStatusAtServer(caseObj, 27);
            }
        }

        return downloadOK;
    }

    /**
     * Shows an error message telling the user why the download failed.
     * 
     * @param nRes
     * @param fileNameStr
     */
    private void showCloudErrorOnImport(int nRes, String fileNameStr) {
        RxLogWriter.LOG.info("Cloud: Import failed for file " + fileNameStr + ". Error code " + nRes);

        final String HTML_BEGIN = "<html>";
        final String HTML_END = "</html>";
        final String HTML_BR = "<br />";

        if (nRes == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            JOptionPane.showMessageDialog(m_MainFrame, HTML_BEGIN + ResBase.ERR_DOWNLOAD_FAILED + HTML_BR
                    + ResBase.E_SERVER_UNABLE_TO_PROCESS + " (" + Integer.toString(nRes) + "). "
                    + ResBase.L_TRY_AGAIN_LATER + HTML_BR, ResBase.L_TALTALOR_ONLINE,
                    JOptionPane.ERROR_MESSAGE);
        } else if (nRes == HttpURLConnection.HTTP_UNAVAILABLE) {
            JOptionPane.showMessageDialog(m_MainFrame, HTML_BEGIN + ResBase.ERR_DOWNLOAD_FAILED + HTML_BR
                    + ResBase.E_CLOUD_SERVER_NOT_REACHED + " (" + RxText.E_ERROR + " "
                    + Integer.toString(nRes) + ")." + HTML_BR + ResBase.L_CLOUD_CHECK_CABLE_CONNECTIONS + HTML_END,
                    ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
        } else if (nRes == 417) {
            JOptionPane.showMessageDialog(m_MainFrame, HTML_BEGIN + ResBase.ERR_DOWNLOAD_FAILED + HTML_BR
                    + ResBase.E_CLOUD_SERVER_NOT_REACHED + " (" + RxText.E_ERROR + " "
                    + Integer.toString(nRes) + ")." + HTML_BR + ResBase.E_UNDER_HEAVY_TRAFFIC + " "
                    + ResBase.L_TRY_AGAIN_LATER + HTML_END, ResBase.L_TALTALOR_ONLINE,
                    JOptionPane.ERROR_MESSAGE);
        } else if (nRes == HttpURLConnection.HTTP_NO_CONTENT) {
            JOptionPane.showMessageDialog(m_MainFrame, HTML_BEGIN + ResBase.ERR_DOWNLOAD_FAILED + HTML_BR
                    + ResBase.E_NO_CONTENT_RECEIVED + " (" + RxText.E_ERROR + " "
                    + Integer.toString(nRes) + ")." + HTML_BR + ResBase.L_CHECK_NETWORK_AND_PROXY + HTML_END,
                    ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);

        } else {
            RxLogWriter.LOG.info("Cloud: Export failed. Error " + nRes);
            JOptionPane.showMessageDialog(m_MainFrame, ResBase.ERR_DOWNLOAD_FAILED + " (" + RxText.E_ERROR + " "
                    + Integer.toString(nRes) + ")", ResBase.L_TALTALOR_ONLINE, JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Updates the internal status of the case at the server.
     * 
     * @param caseObj
     * @param internalStatus
     */
    public void updateInternalStatusAtServer(CCloudCase caseObj, int internalStatus) {
        m_CloudServices.updateInternalStatus(caseObj, internalStatus);
    }
    
    @Override
    public void setParentView(ICloudCaseView cloudCaseView) {
        m_cloudCaseView = cloudCaseView;
    }
    
    private volatile boolean m_PreviewOpening = false;
    @Override
    public void displayModels(LinkedList<CImage> models, boolean modelCase) {
        // Only one preview can open at a time. The flag is cleared only when the viewer stage is
        // hidden.
        if(m_PreviewOpening) {
            return;
        }
        
        m_PreviewOpening = true;
        
        // The progress monitor is created on the FX thread. The viewer is built on a separate
        // thread so the FX thread stays responsive, and it is shown back on the FX thread.
        Platform.runLater(() -> {
            FxProgressMonitor progressMonitor = new FxProgressMonitor(m_App.getPrimaryStage(), ResApp.MSG_WAIT, "Opening Models...", 0, 1);
            progressMonitor.setMillisToDecideToPopup(0);
            progressMonitor.setMillisToPopup(0);
            progressMonitor.setProgress(0);
            
            Thread loader = new Thread(() -> {
                FxModelViewer view = new FxModelViewer(m_App.getPrimaryStage(), m_App.getImagingProxy(), models, progressMonitor, modelCase);
                Platform.runLater(() -> {
                    view.show();
                    view.getPrimaryStage().setOnHidden(event -> m_PreviewOpening = false);
                });
            });
            loader.start();
        });
    }


}
