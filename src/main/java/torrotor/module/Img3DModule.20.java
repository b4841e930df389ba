package torrotor.module;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IModuleLifeCycle;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxPanel;
import torrotor.res.ResImg3D;
import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import valroro.pmdicom.DicomAttributeConstructUtil;
import valroro.pmdicom.DicomImportMediator;
import valroro.service.DcmImage;
import sellemex.iclient.I3DImagingServices;
import sellemex.iclient.IImageLoadListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.IDicomImportMediator;
import sellemex.tools.ImageTools;
import sellemex.tools.TransferTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.SurfOverlayAttr;

import solmetra.types.CPatient;
import solmetra.types.CUser;

public class Img3DModule extends RxPanel implements IRxImagingModule, IImageLoadListener, I3DImagingServices, ICloudSteward, IModuleLifeCycle {

    public IImagingProxy m_ImagingProxy;
    public IRxApplication m_App;

    private IImagingServices m_ImagingServices;
    private volatile boolean m_AddingImages;

    public CPatient m_CPatient;
    protected CUser m_CUser;

    /**
     * Imports a set of single-frame files as one multi-frame image in two chained workers. The
     * first reads and checks the frames off the event thread. A modal preview follows on the event
     * thread, then the second worker merges the frames and saves them. A null array returns
     * without any dialog.
     */
    protected void onImportDicomImageSF(File[] files) {
        if (files == null) {
            return;
        }
        RxLogWriter.LOG.info("onImportDicomImageSF - CALLED IMPORT SINGLE FRAME IMAGES");
        setCImage(null, false);
        RxLogWriter.LOG.info("onImportDicomImageSF - CURRENT IMAGE RESETED");
                
        //show progress monitor
        final ProgressMonitor progressMonitor = new ProgressMonitor(Img3DModule.this, ResImg.L_IMPORT_DICOM_SF, ResImg3D.MSG_READING_DATA, 0, 100);
        // A zero delay makes the monitor appear at once, even for short imports.
        progressMonitor.setMillisToDecideToPopup(0);
        progressMonitor.setMillisToPopup(0);
        progressMonitor.setProgress(1);
        
        SwingWorker worker = new SwingWorker<Boolean, String>() {
            final LinkedList<CDecodedImage> cdimages = new LinkedList<CDecodedImage>();
            
            {
                // SwingWorker fires property changes on the event thread, so the monitor can be
                // updated here directly.
                addPropertyChangeListener(event -> {
                    if ("progress" == event.getPropertyName()) {
                        progressMonitor.setProgress((Integer) event.getNewValue());
                    }
                });
            }
            
            @Override
            protected Boolean doInBackground() throws Exception {
                RxLogWriter.LOG.info("onImportDicomImageSF - START IMPORT SINGLE FRAME IMAGES IN BACKGROUND");
                int numRejected = 0;
                // The first pass spreads 0..90 percent over the files, leaving 90 and 91 for
                // merging and saving. For example, 45 files give a step of 2.0. An empty array
                // gives an infinite step, but the loop never runs and the import stops at the
                // frame-count check.
                double step = 90d/files.length;
                double proc = 0;
                for (int n = 0; n < files.length; n++) {
                    // Progress is set before it is advanced, so frame n reports n*step and the
                    // last frame stays below 90.
                    setProgress((int) proc);
                    publish(ResImg3D.L_FRAME + " " + (n+1) + "/" + files.length);
                    proc += step;
                    
                    final String fileName = files[n].getName();
                    if (fileName.toLowerCase().endsWith(".tiff") || fileName.toLowerCase().endsWith(".tif") || fileName.toLowerCase().endsWith(".jpg") ||
                        fileName.toLowerCase().endsWith(".png") || fileName.toLowerCase().endsWith(".xml")) {
                        if (!fileName.toLowerCase().endsWith(".xml")) {
                            byte[] arrImage = null;
                            try {
                                arrImage = FileTools.readAsBytes(files[n]);
                            } catch (Throwable ex) {
                                RxLogWriter.LOG.error("onImportDicomImageSF - FAILED", ex);
                                RxLogWriter.LOG.catching(ex);

                                // A raster file that cannot be read aborts the whole import. A
                                // DICOM file that cannot be read instead asks the user whether to
                                // go on.
                                return false;
                            }

                            final ImageInfo imageInfo = new ImageInfo();
                            imageInfo.setImageFormat("dcm");
                            imageInfo.setImageSource(3);
                            imageInfo.setPixelSize(160);

                            final CDecodedImage cdimage = new CDecodedImage(imageInfo, arrImage);
                            // A decoding failure is only logged. The frame is still added to the
                            // list.
                            try {
                                final BufferedImage m_OrigImage = ImageTools.loadFromByteArr(arrImage, imageInfo.getImageFormat());
                                cdimage.setImage(m_OrigImage, false);
                                cdimage.getCImage().resetImageArr();
                            } catch (Throwable ex) {
                                RxLogWriter.LOG.error(ex);
                            }

                            // Any existing attributes are kept, and the new one is appended to
                            // them.
                            LinkedList<ImageAttrib> attrs = cdimage.getCImage().getAttributes();
                            if (attrs == null) {
                                attrs = new LinkedList<ImageAttrib>();
                            }
                            final ImageAttrib attrib = new ImageAttrib();
                            attrib.setAttribType(15);
                            attrib.setDoubleValue(0.16);
                            attrs.add(attrib);
                            cdimage.getCImage().setAttributes(attrs);

                            cdimages.add(cdimage);
                        }
                    } else if (fileName.toLowerCase().endsWith(".dcm") || (fileName.toLowerCase().indexOf(".") < 0)) {
                        final DcmImage dcmImage = new DcmImage();
                        File file = files[n];
                        boolean failed = false;
                        try {
                            dcmImage.loadFile(file);
                        } catch (Throwable e) {
                            failed = true;
                            RxLogWriter.LOG.info("onImportDicomImageSF - FAILED LOADING FILE");
                            RxLogWriter.LOG.catching(e);

                            // A mutable holder is needed because the lambda below can only capture
                            // effectively final locals.
                            class BooleanWrapper {

                                boolean value = false;
                            }
                            final BooleanWrapper exit = new BooleanWrapper();

                            // invokeAndWait blocks this background thread until the user answers.
                            // Any answer other than Yes, including closing the dialog, ends the
                            // import.
                            SwingUtilities.invokeAndWait(() -> {
                                int ret = JOptionPane.showConfirmDialog(m_App.getMainFrame(),
                                        ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_TO_READ_FILE + "\n" + file.getAbsolutePath() + "\n" + e + "\n" + ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_TO_READ_CONTINUE + "\n",
                                        ResImg.L_IMPORT, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                                if (ret != JOptionPane.OK_OPTION) {
                                    exit.value = true;
                                }
                            });
                            if (exit.value) {
                                return false;
                            }
                        }
                        if (!failed) {
                            final CDecodedImage cdimage = dcmImage.getCDImage();
                            final String modality = cdimage.getCImage().getStringAttrib(6);
                            int depth = cdimage.getBitsPerPixel();
                            // Only MR, CT or SC frames at 16 bits per pixel are kept. Every other
                            // frame counts as rejected.
                            if ((modality.equals("MR") || modality.equals("CT") || modality.equals("SC")) && (depth == 16)) {
                                cdimages.add(dcmImage.getCDImage());
                            } else {
                                numRejected++;
                            }
                        } else {
                            numRejected++;
                        }
                    } 
                } //end for
                
                // If every file was rejected, the import aborts. If only some were rejected, a
                // warning is shown and the import continues with the rest.
                if (numRejected > 0) {
                    if (numRejected == files.length) {
                        RxLogWriter.LOG.info("onImportDicomImageSF - FAILED LOADING ANY IMAGE");
                        SwingUtilities.invokeAndWait(() -> {
                            JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_NO_VALID_IMAGES,
                                    ResImg.L_IMPORT_DICOM_SF, JOptionPane.WARNING_MESSAGE);
                        });
                        return false;
                    } else {
                        RxLogWriter.LOG.info("onImportDicomImageSF - FAILED LOADING " + numRejected + " IMAGES");
                        SwingUtilities.invokeAndWait(() -> {
                            JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_IMAGES_REJECTED,
                                    ResImg.L_IMPORT_DICOM_SF, JOptionPane.WARNING_MESSAGE);
                        });
                    }
                }
                // The series step runs only when the first frame carries attribute 16. A change in
                // list size after sorting is what triggers the warning naming the returned series.
                String seriesInstanceUID = cdimages.isEmpty() ? null : (String) cdimages.getFirst().getCImage().getStringAttrib(16);
                if (seriesInstanceUID != null) {                    
                    int sizeBefore = cdimages.size();
                    String seriesUID = Img3DModule.this.sortAndTrimBySeries(cdimages);
                    int sizeAfter = cdimages.size();
                    if (sizeBefore != sizeAfter) {
                        RxLogWriter.LOG.info("onImportDicomImageSF - WARNINGS SHOWN");
                        SwingUtilities.invokeAndWait(() -> {
                            JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.MSG_DICOM_MF_IMPORT_SERIES_ERROR_1 + seriesUID 
                            + ResImg3D.MSG_DICOM_MF_IMPORT_SERIES_ERROR_2,
                                    ResImg.L_IMPORT_DICOM_SF, JOptionPane.WARNING_MESSAGE);
                        });
                    }
                }

                final int numFrames = cdimages.size();
                // At least two frames are needed to build a multi-frame image.
                if (numFrames < 2) {
                    RxLogWriter.LOG.info("onImportDicomImageSF - FAILED, NOT IMAGES ENOUGH");
                    SwingUtilities.invokeAndWait(() -> {
                        JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_NOT_ENOUGH_IMAGES,
                                ResImg.L_IMPORT_DICOM_SF, JOptionPane.WARNING_MESSAGE);
                    });
                    return false;
                }
                return true; //images loaded successfully
            }
            
            @Override
            protected void process(List<String> chunks) {
                // publish may coalesce several notes into one call, so only the newest note is
                // shown.
                progressMonitor.setNote(chunks.get(chunks.size() - 1));
            }
            
            @Override
            protected void done() {
                boolean result = false;
                try {
                    // get() rethrows anything thrown in doInBackground, wrapped in an
                    // ExecutionException.
                    result = get();
                } catch (InterruptedException | ExecutionException e) {
                    RxLogWriter.LOG.error("onImportDicomImageSF - UNEXPECTED FAILURE", e);
                    RxLogWriter.LOG.catching(e);
                    JOptionPane.showMessageDialog(Img3DModule.this, "Unexpected error\n" + e, ResImg.L_IMPORT_DICOM_SF,
                            JOptionPane.ERROR_MESSAGE);
                    progressMonitor.close();
                    return;
                }
                progressMonitor.close();

                if (!result) {
                    RxLogWriter.LOG.info("onImportDicomImageSF - IMPORT SINGLE FRAME IMAGES FINISHED WITH FAILURE");
                    return;
                }
                RxLogWriter.LOG.info("onImportDicomImageSF - IMPORT SINGLE FRAME IMAGES FINISHED SUCCESSFULLY");
                
                //show result frames in nice window structured
                final CDecodedImage firstImage = cdimages.getFirst();
                final int width = firstImage.getWidth();
                final int height = firstImage.getHeight();
                final int numFrames = cdimages.size();
                
                RxLogWriter.LOG.info("onImportDicomImageSF - SHOW SINGLE FRAME IMAGES");
                
                class SFImport extends RxDialog {
                    public SFImport(String title) {
                        super(Img3DModule.this.m_App.getMainFrame(), title, true, true);
                        final Dimension d = new Dimension(width, height);
                        
                        Container contentPane = getContentPane();
                        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
                        
                        // The slider runs from 0 to numFrames-1 and starts just below the middle.
                        // For example, 10 frames start at 4, and 2 frames start at 0.
                        final JSlider slider = new JSlider(JSlider.HORIZONTAL, 0, numFrames - 1, numFrames / 2 - 1);
                        final JPanel framePanel = new JPanel() {
                            @Override
                            public void paint(Graphics g) {
                                super.paint(g);
                                int cframe = slider.getValue();
                                // The index is checked because the frame list can be cleared while
                                // the dialog still exists.
                                if ((cframe < 0) || (cframe >= cdimages.size())) {
                                    return;
                                }
                                CDecodedImage cd = cdimages.get(cframe);
                                BufferedImage frameImage = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_GRAY);
                                short[] data = ((DataBufferUShort) frameImage.getRaster().getDataBuffer()).getData();
                                
                                BufferedImage image = cd.getImage();
                                short[] buf = ImageTools.getArray16(image);
                                int size = width*height;
                                int v;
                                for (int i=0; i<size; i++) {
                                    // The value is masked to unsigned, scaled by 16 and clamped.
                                    // For example, 4095 becomes 65520, and anything from 4096 up
                                    // saturates at 65535.
                                    v = (buf[i] & 0xFFFF);
                                    v *= 16;
                                    if (v > 65535) {
                                        v = 65535;
                                    }
                                    data[i] = (short) v;
                                }
                                g.drawImage(frameImage, 0, 0, null);
                                g.setColor(Color.WHITE);
                                g.drawString(cframe + "/" + (numFrames-1), 20, 20);
                            }
                        };
                        slider.getModel().addChangeListener(new javax.swing.event.ChangeListener() {
                            @Override
                            public void stateChanged(ChangeEvent e) {
                                framePanel.repaint();
                            }
                        });
                        contentPane.add(framePanel);
                        contentPane.add(slider);
                        
                        // A fixed size keeps BoxLayout from stretching or shrinking the panel away
                        // from the frame size.
                        framePanel.setSize(d);
                        framePanel.setPreferredSize(d);
                        framePanel.setMaximumSize(d);
                        framePanel.setMinimumSize(d);
                        
                        addOkCancelPanel();
                        pack();
                    }
                    
                    @Override
                    public void onOK() {
                        dispose();
                    }

                    @Override
                    protected int getHelpCode() {
                        return 0;
                    }
                }
                
                SFImport dialog = new SFImport(ResImg.L_IMPORT_DICOM_SF);
                dialog.setLocationRelativeTo(Img3DModule.this);
                dialog.setVisible(true);
                // A return value of 2 discards the frames and ends the import without saving.
                if (dialog.getReturnValue() == 2) {
                    cdimages.clear();
                    return;
                }
            
                //insert to DB in background
                final SwingWorker worker = new SwingWorker<Boolean, String>() {
                    private CImage m_cimage = null;
                
                    @Override
                    protected Boolean doInBackground() throws Exception {
                        RxLogWriter.LOG.info("onImportDicomImageSF - CREATE MULTI FRAME IMAGE");
                
                        //Create multi frame scan
                        final ProgressMonitor progressMonitor2 = progressMonitor;
                        // The monitor is a Swing component, so its updates are posted to the event
                        // thread.
                        SwingUtilities.invokeLater(() -> {
                            progressMonitor2.setNote(ResImg3D.MSG_MERGING_FRAMES);
                            progressMonitor2.setProgress(90);
                        });
                        
                        try {
                            m_cimage = ImageTools.createMFCImageFromSingleFrames(cdimages, m_CPatient);
                        } catch (Throwable e) {
                            // The caller's array entries are set to null on both the failure and
                            // the success path. The caller cannot reuse the array afterwards.
                            for (int i=0; i<files.length; i++) {
                                files[i] = null;
                            }
                            cdimages.clear();
                            SwingUtilities.invokeAndWait(() -> {
                                JOptionPane.showMessageDialog(Img3DModule.this, 
                                        ResImg3D.MSG_DICOM_MF_IMPORT_FAILED_CREATE_BUFFER + "\n" + e,
                                            ResImg.L_IMPORT_DICOM_SF, JOptionPane.ERROR_MESSAGE);
                            });
                            return false;
                        }
                        String xmlFile = null;
                        for (int i=0; i<files.length; i++) {
                            // Unlike the first pass, this check is case-sensitive and has no dot.
                            // If several names match, the last one wins as the attribute source.
                            if (files[i].getName().endsWith("xml")) {
                                xmlFile = files[i].getAbsolutePath();
                            }
                            files[i] = null;
                        }
                        cdimages.clear();

                        ProgressMonitor progressMonitor3 = progressMonitor; 
                        SwingUtilities.invokeLater(() -> {
                            progressMonitor3.setProgress(91);
                            progressMonitor3.setNote(ResImg3D.MSG_INSERTING_IMGTODB);
                        });
                        RxLogWriter.LOG.info("onImportDicomImageSF - START INSERTING SINGLE FRAME IMAGES TO DB");
                                  
                        try {
                            // The raw image is kept aside and put back so the in-memory pixels
                            // stay on m_cimage after its contents are updated from the saved copy.
                            final RawImage rawImage = m_cimage.getRawImage();
                            final CImage savedImage = insertImage(m_cimage);
                            m_cimage.updateContents(savedImage);
                            m_cimage.setRawImage(rawImage);
                            
                            // A sidecar .xml from the selection takes precedence. Embedded content
                            // data is used only when no such file was chosen.
                            if (xmlFile != null) {
                                IDicomImportMediator dicomImporter = new DicomImportMediator();
                                TransferTools.importCImageValues(dicomImporter, m_ImagingProxy, m_cimage, xmlFile, false, null, m_CUser, false);
                            } else  if ((m_cimage.getContentData() != null) && (m_cimage.getContentData().length > 0)) {
                                DicomAttributeConstructUtil.updateImageFromXMLData(m_ImagingProxy, m_cimage.getContentData(), m_cimage, m_CPatient);
                                // Attribute 10 is zeroed on every overlay before the upsert. A
                                // failed upsert is logged and the remaining overlays are still
                                // processed.
                                m_cimage.getCSurfaceOverlays().forEach(overlay -> {
                                    SurfOverlayAttr attr = overlay.getSurfaceOverlayAttrib(10);
                                    if (attr != null) {
                                        attr.setIntValue(0);
                                    }
                                    try {
                                        overlay = m_ImagingProxy.upsertCSurfaceOverlay(overlay, true);
                                    } catch (Exception e) {
                                        RxLogWriter.LOG.catching(e);
                                    }
                                });                                                             
                            }
                        } catch (Throwable e) {
                            RxLogWriter.LOG.catching(e);
                            SwingUtilities.invokeAndWait(()-> {
                                JOptionPane.showMessageDialog(Img3DModule.this, ResImg3D.MSG_IMAGE_SAVE_FAILED + "\n" + e, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
                            });
                            return false;
                        }
                        return true; //everything OK
                    }
            
                    @Override
                    protected void process(List<String> chunks) {
                        progressMonitor.setNote(chunks.get(chunks.size() - 1));
                    }

                    @Override
                    protected void done() {
                        // The monitor is closed first so it disappears on every outcome.
                        progressMonitor.close();
                        Boolean result = null;
                        try {
                            result = get();
                        } catch (InterruptedException | ExecutionException e) {
                            RxLogWriter.LOG.error("onImportDicomImageSF - UNEXPECTED FAILURE", e);
                            RxLogWriter.LOG.catching(e);
                            JOptionPane.showMessageDialog(Img3DModule.this, "Unexpected error\n" + e, ResImg.L_IMPORT_DICOM_SF, JOptionPane.ERROR_MESSAGE);
                            return;
                        }

                        if (!result.booleanValue()) {
                            RxLogWriter.LOG.info("onImportDicomImageSF - IMPORT SINGLE FRAME IMAGES FINISHED WITH FAILURE");
                            return;
                        }
                        RxLogWriter.LOG.info("onImportDicomImageSF - IMPORT SINGLE FRAME IMAGES FINISHED SUCCESSFULLY");
                        
                        CImage imageThumbnail = null;
                        try {
                            // A failed thumbnail fetch does not stop the import. The image is
                            // still opened, only the case list is not updated.
                            imageThumbnail = m_ImagingProxy.getCImage(m_cimage.getImageInfo(), false, true);
                        } catch (Exception e) {
                            RxLogWriter.LOG.info("onImportDicomImageSF - FAILED GET IMAGE THUMBNAIL");
                        }
                        if (imageThumbnail != null) {
                            updateFileModuleCaseList(imageThumbnail);
                        }
                        RxLogWriter.LOG.info("onImportDicomImageSF - FILES MODULE IMAGE LIST UPDATED SUCCESSFULLY");
                        setCImage(m_cimage, true);
                        RxLogWriter.LOG.info("onImportDicomImageSF - IMPORTED IMAGE OPENED SUCCESSFULLY");
                    }
                }; //end of worker
                worker.execute();
            }
        };
        worker.execute();
    }

    /**
     * m_AddingImages is raised for the duration of the addImage call. It is volatile so other
     * threads see the change.
     */
    private void updateFileModuleCaseList(CDecodedImage cdimage) {
        if (m_ImagingServices != null) {
            m_AddingImages = true;
            m_ImagingServices.addImage(cdimage);
            m_AddingImages = false;
        }
    }
    
    private void updateFileModuleCaseList(CImage cimage) {
        if (m_ImagingServices != null) {
            m_AddingImages = true;
            m_ImagingServices.addImage(new CDecodedImage(cimage));
            m_AddingImages = false;
        }
    }

    /**
     * Returns null for a null file or a failed import. Otherwise it reports the finished import,
     * adds the image to the case list and returns the saved image.
     */
    public CImage onImportProFaceImage(File file, boolean launchAfterImport) {
        if (file == null) {
            return null;
        }
        CImage savedProFaceCImage = importProFaceImage(file, m_CPatient);

        if (savedProFaceCImage == null) {
            return null;
        }
        onModelImportFinished(savedProFaceCImage, launchAfterImport);
        updateFileModuleCaseList(savedProFaceCImage);
        return savedProFaceCImage;
    }
}
