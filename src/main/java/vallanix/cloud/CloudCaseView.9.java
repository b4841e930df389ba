package vallanix.cloud;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import belsatec.res.ResBase;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.ui.TitledGridBagPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxPanel;

import cyrerex.BusyIndicator;
import cyrerex.LAFConstants;
import ralradex.tools.RxLogWriter;
import sellemex.cloud.ICloudCaseView;
import sellemex.cloud.ICloudPackageInputHandler;
import sellemex.cloud.UnimportedCloudContent;
import sellemex.tools.ImageTools;
import sellemex.types.CCloudCase;
import sellemex.types.CCloudCaseBase;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

/** Cloud entry to provide access to import contents of the cloud case */
public class CloudCaseView extends RxPanel implements ICloudCaseView {
	/**
	 * Every open and import action from the buttons goes through this handler, always called from
	 * a worker thread.
	 */
	ICloudPackageInputHandler m_cloudInputHandler;
    /**
     * This switches lab app behaviour: xml attachments are hidden, a case's models replace its
     * project buttons, and a model click opens all of the case's models.
     */
    boolean m_isLabApp = false;
	BusyIndicator m_BusyAnim;

    /**
     * ICON_HEIGHT below derives from this height: 100 - 28 = 72.
     */
    Dimension TIMELINE_DATA_PANEL_DIMS = new Dimension(300, 100); //width and height of a data panel with text and line(s) of content
    Dimension m_timelineEntryOuterSize = EMPTY_PANEL_DIMS;
    /**
     * Content icons are drawn square, ICON_HEIGHT by ICON_HEIGHT, which is 72 by 72 with the
     * current data panel height.
     */
    final double ICON_HEIGHT = TIMELINE_DATA_PANEL_DIMS.getHeight() - 28;


	/**
	 * One timeline entry for a group of cloud sub cases. The first sub case supplies the sender,
	 * the description and the status checks. Every sub case contributes its content buttons to the
	 * right-hand icon column.
	 */
	class CloudTimelineEntry extends JPanel {
		ArrayList<CCloudCase> subCases;
		int elementHeight = 0;
        /**
         * When this is 0 the entry uses grey border and dark text. Any other value, including the
         * default 1, uses the blue tint and white text.
         */
        int ownerIndication = 1;


        /**
         * Builds the whole entry. With a null or empty sub case list only the empty base panel is
         * configured, and nothing is added to this panel. With a null first sub case the method
         * returns early, also without adding anything.
         */
        private void init() {

            Color bgColor = (ownerIndication == 0) ? LAFConstants.PANEL_BORDER_GREY1 : LAFConstants.PANEL_BORDER_HERO_BLUE_TINT;
            JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            Border outer = BorderFactory.createEmptyBorder(5,5,5,5);
            float borderLineThickness = 6.0f;
            // The rounded owner-coloured border, with a line thickness of 6, sits inside a 5px
            // empty margin.
            basePanel.setBorder(BorderFactory.createCompoundBorder(outer, RoundedBorder.createRoundedBorder(8, borderLineThickness, bgColor, null)));
            basePanel.setOpaque(false);
            this.setOpaque(false);

            // The else branch at the end only logs. The entry then keeps its transparent settings
            // but gets no content.
            if (subCases != null && !subCases.isEmpty()) {
            CCloudCase firstCase = subCases.get(0);
            if (firstCase == null)
                return;

            //Wing panels. LeftWing contains header and description, right wing contains 2D/3D/model/ortho icons
            JPanel leftWingContentPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            leftWingContentPanel.setBackground(bgColor);
            JPanel rightWingImagesPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            rightWingImagesPanel.setBackground(bgColor);

            // The cast binds before the division, so this is integer division of the truncated
            // width. For example, 601.0 gives 300.
            final int timelineEntryPanelHalfWidth = (int)m_timelineEntryOuterSize.getWidth()/2;
            JPanel dataPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            dataPanel.setOpaque(false);

            JPanel imageContentOuterPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS );
            imageContentOuterPanel.setOpaque(false);
            JPanel imageContentInnerPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS );
            imageContentInnerPanel.setOpaque(false);

            imageContentOuterPanel.add(Box.createVerticalGlue());
            imageContentOuterPanel.add(PanelFactory.createFillerY(7));
            imageContentOuterPanel.add(imageContentInnerPanel);
            imageContentOuterPanel.add(PanelFactory.createFillerY(10));

            leftWingContentPanel.add(dataPanel);
            rightWingImagesPanel.add(imageContentOuterPanel);

            String creatorNameStr = firstCase.getSenderEmail();
            JPanel caseCreatorFieldPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            caseCreatorFieldPanel.setOpaque(false);
            JLabel caseCreatorNameFieldTxt = new JLabel(creatorNameStr);
            caseCreatorFieldPanel.add(PanelFactory.createFillerX(10));
            caseCreatorFieldPanel.add(caseCreatorNameFieldTxt);

            if (ownerIndication == 0) {
                caseCreatorNameFieldTxt.setForeground(TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR_GRAY);
            } else {
                caseCreatorNameFieldTxt.setForeground(TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR_WHITE);
            }


            JPanel descriptionContentOuterPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
            descriptionContentOuterPanel.setOpaque(false);

            dataPanel.add(PanelFactory.createFillerY(7));
            dataPanel.add(caseCreatorFieldPanel);
            dataPanel.add(descriptionContentOuterPanel);

            ImageIcon imIcon2dPhoto = ResApp.loadIcon("cloud_empty_2d_photo.png");
            ImageIcon imIcon2dXray = ResApp.loadIcon("cloud_empty_2d_xray.png");
            ImageIcon imIcon3dModel = ResApp.loadIcon("cloud_empty_3d_model.png");
            ImageIcon imIcon3dXray = ResApp.loadIcon("cloud_empty_3d_xray.png");
            ImageIcon imIconCadCamProj = ResApp.loadIcon("cloud_empty_cadcam_project.png");
            ImageIcon imIconSDProj = ResApp.loadIcon("cloud_empty_sd_project_tn.png");
            ImageIcon imIconOrthoProj = ResApp.loadIcon("cloud_empty_model_analyzer.png");
            ImageIcon imIconFile = ResApp.loadIcon("cloud_empty_file_mid.png");

            ImageIcon m_CadCamPreop = ResImg.loadIcon("icon_cadcam_preop.png");
            ImageIcon m_CadCamPrep = ResImg.loadIcon("icon_cadcam_prep.png");
            ImageIcon m_CadCamOpposing = ResImg.loadIcon("icon_cadcam_opposing.png");
            ImageIcon m_CadCamBuccal = ResImg.loadIcon("icon_cadcam_buccal.png");
            ImageIcon m_CadCamBite = ResImg.loadIcon("icon_cadcam_bite.png");
            ImageIcon m_CadCamUpper = ResImg.loadIcon("icon_cadcam_upper.png");
            ImageIcon m_CadCamLower = ResImg.loadIcon("icon_cadcam_lower.png");
            ImageIcon m_CadCamRestoration = ResImg.loadIcon("icon_cadcam_restoration.png");



            double scale = ICON_HEIGHT / imIcon2dPhoto.getIconHeight();
            // The icon width equals the icon height, so every content button is square.
            final int iconWidth = (int)ICON_HEIGHT;

            int rowWidthSum = 0;
            LinkedList<JPanel> imageContentPanels = new LinkedList<>();
            // For internal status 26 or 30 the entry shows only a busy indicator. No image, model,
            // attachment, project or unimported content button is built for any sub case.
            if (firstCase != null && (firstCase.getInternalStatus() == 26 ||
                    firstCase.getInternalStatus() == 30)) {
                final int FITTING_FACTOR = 20;
                // The wait panel is 20 larger than an icon on each side and the spinner 20
                // smaller. With 72px icons that gives 92x92 and 52x52.
                final TitledGridBagPanel waitPanel = new TitledGridBagPanel(new Dimension(iconWidth + FITTING_FACTOR, iconWidth + FITTING_FACTOR), " ", null);
                waitPanel.setOpaque(false);

                JPanel baseWaitPanel = waitPanel.getSelectionPanelGridbag();
                JPanel baseWaitPanelY = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
                baseWaitPanelY.setOpaque(false);
                baseWaitPanel.setOpaque(false);

                GridBagConstraints c = new GridBagConstraints();
                BusyIndicator m_BusyAnim = new BusyIndicator();
                m_BusyAnim.setOpaque(false);
                m_BusyAnim.setColor(Color.DARK_GRAY);
                // The spinner gets the same minimum, preferred, maximum and current size so that
                // the layout cannot stretch or shrink it.
                Dimension size1 = new Dimension(iconWidth - FITTING_FACTOR, iconWidth - FITTING_FACTOR);
                m_BusyAnim.setMinimumSize(size1);
                m_BusyAnim.setPreferredSize(size1);
                m_BusyAnim.setMaximumSize(size1);
                m_BusyAnim.setSize(size1);

                baseWaitPanelY.add(m_BusyAnim);
                baseWaitPanelY.add(Box.createVerticalGlue());
                baseWaitPanelY.add(PanelFactory.createFillerY(20));
                baseWaitPanelY.add(Box.createVerticalGlue());
                baseWaitPanel.add(baseWaitPanelY, c);


                // addEntryToPanel and addImageEntryToPanel take the running row width and return
                // the new one. Every call must reassign rowWidthSum so that row breaking stays
                // correct.
                rowWidthSum = addEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, iconWidth, waitPanel);
                m_BusyAnim.setVisible(true);
                m_BusyAnim.start();
            } else {
                // Buttons are added per sub case in a fixed order: 2D images, 2D stacks, 3D,
                // surface models, attachments, CAD/CAM, SD, ortho, then unimported content.
                for (CCloudCase caseObj : subCases) {
                    CImage sdCaseCimage = caseObj.getSmileDesignCase();

                    boolean surfaceModelsAdded = false;
                    if (caseObj.getImageList() != null) {
                        //Map<StackID, ArrayList<image1, image2, image3 ...>
                        HashMap<String, ArrayList<CDecodedImage>> imageStackUIDs = new HashMap<String, ArrayList<CDecodedImage>>();
                        for (final CDecodedImage cdimage : caseObj.getImageList()) {
                            // The smile design image is left out of the 2D list because it gets
                            // its own SD button further down. Images without a CImage are skipped.
                            if (cdimage.getCImage() != null && (sdCaseCimage == null || sdCaseCimage.getImageID() != cdimage.getImageID())) {

                                PatchButton imageContainer = null;

                                LinkedList<ImageAttrib> imageAttribs = (cdimage.getCImage() != null) ? cdimage.getCImage().getAttributes() : null;

                                // An image counts as stacked only when its stack ID is non-null
                                // and non-empty.
                                String stackID = getImageStackID(imageAttribs);
                                boolean isStackImage = (stackID != null && !stackID.isEmpty());


                                // Stacked images get no button here, so imageContainer stays null
                                // for them. They are collected per stack ID and each stack gets
                                // one button after all the unstacked images of this case.
                                if (isStackImage) {
                                    cdimage.setShowStackFigure(true);

                                    ArrayList<CDecodedImage> imageList = imageStackUIDs.get(stackID);
                                    if (imageList != null) { //this is the 2+ in stack
                                        imageList.add(cdimage);
                                    } else { //first instance of stack ID
                                        imageList = new ArrayList<>();
                                        imageList.add(cdimage);
                                        imageStackUIDs.put(stackID, imageList);
                                    }
                                } else {
                                    imageContainer = generate2dImageContainer(cdimage, imIcon2dXray, imIcon2dPhoto, iconWidth, caseObj);
                                }

                                if (imageContainer != null) {
                                    imageContainer.setCDecodedImage(cdimage);
                                    //stacked images (2D) are added afterwards

                                    if (!isStackImage) {
                                        imageContainer.addActionListener(new ActionListener() {
                                            @Override
                                            public void actionPerformed(ActionEvent arg0) {
                                                // Handler calls run on a new thread so that opening
                                                // data does not block the Swing event thread. Each
                                                // click starts its own thread.
                                                Thread outOfEDT = new Thread() {
                                                    @Override
                                                    public void run() {
                                                        m_cloudInputHandler.open2dImages(caseObj.getCPatient(), cdimage.getImageID());
                                                    }
                                                };

                                                outOfEDT.start();

                                            }
                                        });
                                    }

                                    rowWidthSum = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, imageContainer);
                                }
                            }
                        }

                        //add stacks
                        for (final ArrayList<CDecodedImage> stackImageList : imageStackUIDs.values()) {

                            // Each list in the map was created holding one image, so firstImage is
                            // never null here. The first image added to a stack represents the
                            // whole stack.
                            CDecodedImage firstImage = null;
                            for (CDecodedImage cdimage : stackImageList) {
                                if (firstImage == null)
                                    firstImage = cdimage;
                            }

                            PatchButton imageContainer = generate2dImageContainer(firstImage, imIcon2dXray, imIcon2dPhoto, iconWidth, caseObj);
                            if (imageContainer != null) {
                                imageContainer.setCDecodedImage(firstImage);
                                // Clicking a stack button opens every image ID in the stack, not
                                // only the one shown.
                                imageContainer.addActionListener(new ActionListener() {
                                    @Override
                                    public void actionPerformed(ActionEvent arg0) {
                                    Thread outOfEDT = new Thread() {
                                        @Override
                                        public void run() {
                                            ArrayList<Integer> imagesIDsToOpen = new ArrayList<>();
                                            for (CDecodedImage cdim : stackImageList) { imagesIDsToOpen.add(cdim.getImageID()); }
                                            m_cloudInputHandler.open2dImages(caseObj.getCPatient(), imagesIDsToOpen);
                                        }
                                    };
                                    outOfEDT.start();
                                    }
                                });
                                rowWidthSum = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, imageContainer);
                            }
                        }
                    }
                    // The 3D button opens the case's 3D image through the whole case object, not
                    // by image ID.
                    if (caseObj.getImage3D() != null) {
                        final CImage cimage = caseObj.getImage3D();
                        Image scaledIm = ImageTools.getScaledImage(imIcon3dXray.getImage(), iconWidth, (int) ICON_HEIGHT);
                        ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                        //need also 3D thumbnail
                        ImageIcon thumbnailIcon = generate3dThumbnail(imIcon3dXray, cimage);

                        JButton imageContainer = generateIconButton(scaledImIcon, thumbnailIcon, "3D", caseObj.isNewCase(),  cimage.getImageID());
                        imageContainer.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent arg0) {
                                Thread outOfEDT = new Thread() {
                                    @Override
                                    public void run() {
                                        m_cloudInputHandler.open3dCaseImage(caseObj);
                                    }
                                };
                                outOfEDT.start();
                            }
                        });

                        rowWidthSum = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, imageContainer);
                    }

                    if (caseObj.getSurfaceModels() != null) {

                        for (final CImage cimage : caseObj.getSurfaceModels()) {
                            surfaceModelsAdded = true;

                            //pick the correct model icon type based on the attributes in this model case
                            //for instance buccal, lower, upper, bite etc
                            ImageIcon cadCamModelIcon = null;
                            // Attribute 1100 supplies an integer type code and attribute 1000 a
                            // name string. Either may be missing, which leaves -1 or an empty
                            // name.
                            ImageAttrib cadcamStlTypeAttrib = cimage.getAttrib(1100);
                            ImageAttrib stlOrigNameAttrib = cimage.getAttrib(1000);

                            int cadcamType = -1;
                            String cadcamOrigName = "";
                            if (cadcamStlTypeAttrib != null)
                                cadcamType = (int)cadcamStlTypeAttrib.getIntValue();

                            if (stlOrigNameAttrib != null)  {
                                cadcamOrigName = (stlOrigNameAttrib.getStringValue() != null) ? stlOrigNameAttrib.getStringValue() : "";
                                // Names are lowercased so that the suffix and substring tests
                                // below ignore case.
                                cadcamOrigName = cadcamOrigName.toLowerCase();
                            }

                            // The branches are tested in this order and the first match wins, so a
                            // name suffix can override a type code that a later branch would
                            // match. For example, a name ending "upper.stl" with type code 5 gets
                            // the pre-op icon. No type code and an empty name give the generic
                            // model icon, as does any name and code that match nothing.
                            if (cadcamType <= -1 && cadcamOrigName.isEmpty()) {
                                cadCamModelIcon = imIcon3dModel;
                            } else
                            if (cadcamOrigName.endsWith("pre-op.stl") || cadcamOrigName.endsWith("pre-opstl.stl") ||
                                    cadcamType == 5) {
                                cadCamModelIcon = m_CadCamPreop;
                            } else if (cadcamOrigName.endsWith("prep.stl") || cadcamOrigName.endsWith("prepstl.stl") ||
                                    cadcamType == 6) {
                                cadCamModelIcon = m_CadCamPrep;
                            } else if (cadcamOrigName.endsWith("opposing.stl") || cadcamOrigName.endsWith("opposingstl.stl") ||
                                    cadcamType == 4) {
                                cadCamModelIcon = m_CadCamOpposing;
                            } else if (cadcamOrigName.endsWith("buccal.stl") || cadcamOrigName.endsWith("buccalstl.stl") ||
                                    cadcamType == 3) {
                                cadCamModelIcon = m_CadCamBuccal;
                            } else if ( (cadcamOrigName.endsWith("bite.stl") || cadcamOrigName.endsWith("bitestl.stl") ||
                                    cadcamType == 1)) {
                                cadCamModelIcon = m_CadCamBite;
                            } else if (cadcamOrigName.endsWith("bite_trimmed.stl") || cadcamOrigName.endsWith("bite_trimmedstl.stl") ) {
                                cadCamModelIcon = m_CadCamBite;
                            } else if (cadcamOrigName.endsWith("upper.stl") || cadcamOrigName.endsWith("upperstl.stl") ||
                                    cadcamType == 7) {
                                cadCamModelIcon = m_CadCamUpper;
                            } else if (cadcamOrigName.endsWith("lower.stl") || cadcamOrigName.endsWith("lowerstl.stl") ||
                                    cadcamType == 8) {
                                cadCamModelIcon = m_CadCamLower;
                            } else if (cadcamOrigName.contains("bridge") || cadcamOrigName.contains("crown")  || cadcamOrigName.contains("restoration") || cadcamType == 0) {
                                cadCamModelIcon = m_CadCamRestoration;
                            } else {
                                cadCamModelIcon = imIcon3dModel;
                            }

                            Image scaledIm = ImageTools.getScaledImage(cadCamModelIcon.getImage(), iconWidth, (int) ICON_HEIGHT);
                            ImageIcon scaledImIcon = new ImageIcon(scaledIm);
                            ImageIcon thumbnailIcon = getImageThumbnail(cadCamModelIcon, cimage);

                            JButton imageContainer = generateIconButton(scaledImIcon, thumbnailIcon, "Model", caseObj.isNewCase(),  cimage.getImageID());

                            imageContainer.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent arg0) {
                                    Thread outOfEDT = new Thread() {
                                        @Override
                                        public void run() {
                                            // In the lab app a click opens all surface models of
                                            // the case. Otherwise it opens only the clicked model.
                                            if (m_isLabApp) {
                                                m_cloudInputHandler.displayModels(caseObj.getSurfaceModels(), (caseObj.getOrthoCase() != null));
                                            } else {
                                                LinkedList<CImage> cims = new LinkedList<CImage>();
                                                cims.add(cimage);
                                                m_cloudInputHandler.open3dCaseImage(null, cims, caseObj.getCPatient());
                                            }
                                        }
                                    };
                                    outOfEDT.start();
                                }
                            });

                            rowWidthSum = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, imageContainer);
                        }
                    }
                    if (caseObj.getAttachmentList() != null) {
                        for (final CDecodedImage cdimage : caseObj.getAttachmentList()) {
                            //in lab app, xml attachments are not shown in the view
                            if (m_isLabApp) {
                                String origType = cdimage.getCImage().getStringAttrib(624);
                                if (origType != null && origType.toLowerCase().equals("xml")) {
                                    continue;
                                }
                            }


                            Image scaledIm = ImageTools.getScaledImage(imIconFile.getImage(), iconWidth, (int) ICON_HEIGHT);
                            ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                            ImageIcon thumbnailIcon = getImageThumbnail(imIconFile, cdimage);
                            JButton imageContainer = generateIconButton(scaledImIcon, thumbnailIcon, "File", caseObj.isNewCase(),  cdimage.getImageID());
                            imageContainer.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent arg0) {
                                    Thread outOfEDT = new Thread() {
                                        @Override
                                        public void run() {
                                            m_cloudInputHandler.openAttachment(cdimage.getCImage());
                                        }
                                    };
                                    outOfEDT.start();
                                }
                            });
                            rowWidthSum = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, imageContainer);
                        }
                    }

                    boolean addCloudCaseImages = true;
                    // In the lab app, a case that showed its surface models leaves out the CAD/CAM
                    // and ortho project buttons. The SD button is not affected by this flag.
                    if (m_isLabApp && surfaceModelsAdded) {
                        //in lab app the models are shown, so the project icons are left out
                        addCloudCaseImages = false;
                    }



                    // A CAD/CAM project button appears only when the case has a stored or
                    // transient CAD/CAM case and no ortho case. An ortho case shows the ortho
                    // button instead.
                    if (!addCloudCaseImages ||
                        !(caseObj.getCadcamCaseCImage() != null || caseObj.getTransientCadCamCase() != null) || caseObj.getOrthoCase() != null) {
                        //do nothing
                    } else {
                        CImage cadcamCaseCimage = null;
                        // The stored CAD/CAM case image is preferred, and the transient case is
                        // used only when there is no stored one.
                        if (caseObj.getCadcamCaseCImage() != null) {
                            cadcamCaseCimage = caseObj.getCadcamCaseCImage();
                        } else if (caseObj.getTransientCadCamCase() != null) {
                            cadcamCaseCimage = caseObj.getTransientCadCamCase().getCaseImgObj();
                        }

                        if (cadcamCaseCimage != null) {
                            Image scaledIm = ImageTools.getScaledImage(imIconCadCamProj.getImage(), iconWidth, (int) ICON_HEIGHT);
                            ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                            ImageIcon thumbnailIcon = getImageThumbnail(imIconCadCamProj, cadcamCaseCimage);

                            JButton imageContainer = generateIconButton(scaledImIcon, thumbnailIcon, "CAD/CAM", caseObj.isNewCase(),  cadcamCaseCimage.getImageID());
                            imageContainer.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent arg0) {
                                    Thread outOfEDT = new Thread() {
                                        @Override
                                        public void run() {
                                            m_cloudInputHandler.openCadCamCase(caseObj.getCPatient());
                                        }
                                    };
                                    outOfEDT.start();
                                }
                            });
                            rowWidthSum = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, imageContainer);
                        }
                    }


                    if (sdCaseCimage != null) {
                        Image scaledIm = ImageTools.getScaledImage(imIconSDProj.getImage(), iconWidth, (int) ICON_HEIGHT);
                        ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                        ImageIcon thumbnailIcon = getImageThumbnail(imIconSDProj, sdCaseCimage);

                        JButton imageContainer = generateIconButton(scaledImIcon, thumbnailIcon, "SD", caseObj.isNewCase(),  sdCaseCimage.getImageID());
                        imageContainer.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent arg0) {
                                Thread outOfEDT = new Thread() {
                                    @Override
                                    public void run() {
                                        // The SD button opens all image IDs that belong to the
                                        // smile design case, not just the one shown.
                                        m_cloudInputHandler.openSmileDesignCase(caseObj.getCPatient(), caseObj.getImageIDsSmileDesignCase());
                                            }
                                };
                                outOfEDT.start();
                            }
                        });
                        rowWidthSum = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, imageContainer);
                    }

                    if (!addCloudCaseImages || caseObj.getOrthoCase() == null) {
                        //do nothing
                    } else {
                        final CImage cimage = caseObj.getOrthoCase();
                        Image scaledIm = ImageTools.getScaledImage(imIconOrthoProj.getImage(), iconWidth, (int) ICON_HEIGHT);
                        ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                        ImageIcon thumbnailIcon = getImageThumbnail(imIconOrthoProj, cimage);

                        JButton imageContainer = generateIconButton(scaledImIcon, thumbnailIcon, "Ortho", caseObj.isNewCase(),  cimage.getImageID());

                        imageContainer.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent arg0) {
                                Thread outOfEDT = new Thread() {
                                    @Override
                                    public void run() {
                                        // The ortho case is opened as a one-element ID list.
                                        ArrayList<Integer> orthoCases = new ArrayList<Integer>();
                                        orthoCases.add(cimage.getImageID());
                                        m_cloudInputHandler.openOrthoCase(caseObj.getCPatient(), orthoCases);
                                    }
                                };

                                outOfEDT.start();

                            }
                        });

                        rowWidthSum = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, imageContainer);
                    }

                    ArrayList<UnimportedCloudContent> unimportedContent = caseObj.getUnimportedContent();
                    // This is a fresh list per sub case. It tracks which stack IDs of unimported
                    // content already have a button, so a stack shows one button however many of
                    // its images are missing.
                    ArrayList<String> imageStackUIDs = new ArrayList<>();

                    if (unimportedContent != null && !unimportedContent.isEmpty()) {

                        String questionStr ="";
                        // The prompt wording depends on whether the case already has internal
                        // status 25.
                        if (caseObj.getInternalStatus() == 25) {
                            questionStr = ResBase.MSG_DL_AND_IMPORT_MISSING_DATA;
                        } else {
                            questionStr = ResBase.MSG_IMPORT_MISSING_DATA;
                        }

                        final String questionStrFinal = questionStr;

                        // Every unimported piece gets a listener that acts on the whole case, not
                        // on that piece. Any of these buttons starts the same download or import
                        // of the case's missing data.
                        for (final UnimportedCloudContent pieceOfContent : unimportedContent) {
                            ActionListener actionListener = new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    int selection = JOptionPane.showConfirmDialog(CloudCaseView.this,
                                            questionStrFinal,
                                            ResBase.L_TALTALOR_ONLINE, JOptionPane.YES_NO_OPTION);
                                    if (selection == JOptionPane.OK_OPTION) {
                                        // Import starts only when the file status is none of -1,
                                        // 1, 5, 6 or 7. For those statuses the attempt is logged
                                        // and the user gets a "not in cloud" message instead.
                                        if (caseObj.getFileStatus() != -1 &&
                                                caseObj.getFileStatus() != 1 &&
                                                caseObj.getFileStatus() != 7 &&
                                                caseObj.getFileStatus() != 6 &&
                                                caseObj.getFileStatus() != 5) {
                                            // The internal status is set to 25 before the case is
                                            // handed to onDownloadImportOpen.
                                            caseObj.setInternalStatus(25);
                                            onDownloadImportOpen(true, caseObj); //import+open
                                        } else {
                                            RxLogWriter.LOG.info("Cloud: import missing content cannot start, case file status: "
                                                    + caseObj.getFileStatus() + " and istatus: "
                                                    + caseObj.getInternalStatus());
                                            JOptionPane.showMessageDialog(CloudCaseView.this, ResBase.MSG_DL_FAILED_FILE_NOT_IN_CLOUD, ResBase.L_TALTALOR_ONLINE, JOptionPane.INFORMATION_MESSAGE);
                                        }
                                    }
                                }
                            };


                            if (pieceOfContent.getContentType() == CCloudCaseBase.ModalityType.FILE_2D) {
                                ImageInfo imInfo = pieceOfContent.getOrigImageInfo();
                                ImageIcon imageByType = imIcon2dXray;
                                // 2D content uses the photo icon when the original image type is 4
                                // or the case is a smile design case, and the x-ray icon
                                // otherwise.
                                if ((imInfo != null  && imInfo.getImageType() == 4) || caseObj.isSmileDesignCase())
                                    imageByType = imIcon2dPhoto;

                                Image scaledIm = ImageTools.getScaledImage(imageByType.getImage(), iconWidth, (int) ICON_HEIGHT);
                                ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                                PatchButton unimportedImageContainer = null;

                                CDecodedImage cdiForStack = null;
                                List<ImageAttrib> imageAttribs = pieceOfContent.getImageAttribs();
                                if (isImageInStack(imageAttribs)) {
                                    //need to add only one image to represent whole stack
                                    String stackID = getImageStackID(imageAttribs);
                                    // A stacked item whose stack ID is null gets no button at all.
                                    // A stack ID already in the list is skipped, because its
                                    // button was made by an earlier piece.
                                    if (stackID != null && imageStackUIDs.contains(stackID)) {
                                        //already processed, no need to create anything here
                                    } else {
                                        if (stackID != null) {
                                            // Unimported buttons use the unscaled icon, no
                                            // thumbnail, image ID 0 and a false new-case flag,
                                            // unlike imported content.
                                            unimportedImageContainer = generateIconButton(imageByType, null, "2D", false,  0);
                                            imageStackUIDs.add(stackID);
                                            // This placeholder decoded image carries no image
                                            // data. It exists only so the button draws the stack
                                            // figure.
                                            cdiForStack = new CDecodedImage((ImageInfo) null, null);
                                            cdiForStack.setShowStackFigure(true);
                                        }
                                    }
                                } else {
                                    unimportedImageContainer = generateIconButton(imageByType, null, "2D", false,  0);
                                }

                                if (unimportedImageContainer != null) {
                                    unimportedImageContainer.setCDecodedImage(cdiForStack);
                                    unimportedImageContainer.addActionListener(actionListener);
                                    rowWidthSum = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, unimportedImageContainer);
                                }
                            } else if (pieceOfContent.getContentType() == CCloudCaseBase.ModalityType.FILE_3D) {
                                Image scaledIm = ImageTools.getScaledImage(imIcon3dXray.getImage(), iconWidth, (int) ICON_HEIGHT);
                                ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                                JButton unimportedImageContainer = generateIconButton(imIcon3dXray, null, "3D", false,  0);
                                unimportedImageContainer.addActionListener(actionListener);
                                rowWidthSum = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, unimportedImageContainer);
                            } else if (pieceOfContent.getContentType() == CCloudCaseBase.ModalityType.SEPARATE_SM_FILE) {
                                ImageIcon cadCamModelIcon = null;
                                ImageAttrib cadcamStlTypeAttrib = pieceOfContent.getAttrib(1100);
                                ImageAttrib stlOrigNameAttrib = pieceOfContent.getAttrib(1000);

                                int cadcamType = -1;
                                String cadcamOrigName = "";
                                if (cadcamStlTypeAttrib != null)
                                    cadcamType = (int)cadcamStlTypeAttrib.getIntValue();

                                if (stlOrigNameAttrib != null)  {
                                    cadcamOrigName = (stlOrigNameAttrib.getStringValue() != null) ? stlOrigNameAttrib.getStringValue() : "";
                                    cadcamOrigName = cadcamOrigName.toLowerCase();
                                }

                                // This is the same first-match icon order as for imported surface
                                // models, so an unimported model and its imported form get the
                                // same icon.
                                if (cadcamType <= -1 && cadcamOrigName.isEmpty()) {
                                    cadCamModelIcon = imIcon3dModel;
                                } else
                                if (cadcamOrigName.endsWith("pre-op.stl") || cadcamOrigName.endsWith("pre-opstl.stl") ||
                                        cadcamType == 5) {
                                    cadCamModelIcon = m_CadCamPreop;
                                } else if (cadcamOrigName.endsWith("prep.stl") || cadcamOrigName.endsWith("prepstl.stl") ||
                                        cadcamType == 6) {
                                    cadCamModelIcon = m_CadCamPrep;
                                } else if (cadcamOrigName.endsWith("opposing.stl") || cadcamOrigName.endsWith("opposingstl.stl") ||
                                        cadcamType == 4) {
                                    cadCamModelIcon = m_CadCamOpposing;
                                } else if (cadcamOrigName.endsWith("buccal.stl") || cadcamOrigName.endsWith("buccalstl.stl") ||
                                        cadcamType == 3) {
                                    cadCamModelIcon = m_CadCamBuccal;
                                } else if ( (cadcamOrigName.endsWith("bite.stl") || cadcamOrigName.endsWith("bitestl.stl") ||
                                        cadcamType == 1)) {
                                    cadCamModelIcon = m_CadCamBite;
                                } else if (cadcamOrigName.endsWith("bite_trimmed.stl") || cadcamOrigName.endsWith("bite_trimmedstl.stl") ) {
                                    cadCamModelIcon = m_CadCamBite;
                                } else if (cadcamOrigName.endsWith("upper.stl") || cadcamOrigName.endsWith("upperstl.stl") ||
                                        cadcamType == 7) {
                                    cadCamModelIcon = m_CadCamUpper;
                                } else if (cadcamOrigName.endsWith("lower.stl") || cadcamOrigName.endsWith("lowerstl.stl") ||
                                        cadcamType == 8) {
                                    cadCamModelIcon = m_CadCamLower;
                                } else if (cadcamOrigName.contains("bridge") || cadcamOrigName.contains("crown")  || cadcamOrigName.contains("restoration") || cadcamType == 0) {
                                    cadCamModelIcon = m_CadCamRestoration;
                                } else {
                                    cadCamModelIcon = imIcon3dModel;
                                }

                                Image scaledIm = ImageTools.getScaledImage(cadCamModelIcon.getImage(), iconWidth, (int) ICON_HEIGHT);
                                ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                                JButton unimportedImageContainer = generateIconButton(cadCamModelIcon, null, "Model", false,  0);
                                unimportedImageContainer.addActionListener(actionListener);
                                rowWidthSum = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, unimportedImageContainer);

                            } else if (pieceOfContent.getContentType() == CCloudCaseBase.ModalityType.BINARY_FILE) {


                                Image scaledIm = ImageTools.getScaledImage(imIconFile.getImage(), iconWidth, (int) ICON_HEIGHT);
                                ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                                JButton unimportedImageContainer = generateIconButton(imIconFile, null, "File", false,  0);
                                unimportedImageContainer.addActionListener(actionListener);
                                rowWidthSum = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, unimportedImageContainer);
                            } else if (pieceOfContent.getContentType() == CCloudCaseBase.ModalityType.CADCAM_FILE) {

                                Image scaledIm = ImageTools.getScaledImage(imIconCadCamProj.getImage(), iconWidth, (int) ICON_HEIGHT);
                                ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                                JButton unimportedImageContainer = generateIconButton(imIconCadCamProj, null, "CAD/CAM", false,  0);
                                unimportedImageContainer.addActionListener(actionListener);
                                rowWidthSum = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, unimportedImageContainer);
                            } else if (pieceOfContent.getContentType() == CCloudCaseBase.ModalityType.ORTHO_CASE) {

                                Image scaledIm = ImageTools.getScaledImage(imIconOrthoProj.getImage(), iconWidth, (int) ICON_HEIGHT);
                                ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                                JButton unimportedImageContainer = generateIconButton(imIconOrthoProj, null, "Ortho", false,  0);

                                unimportedImageContainer.addActionListener(actionListener);
                                rowWidthSum = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, unimportedImageContainer);
                            } else if (pieceOfContent.getContentType() == CCloudCaseBase.ModalityType.SMILEDESIGN_FILE) {
                                Image scaledIm = ImageTools.getScaledImage(imIconSDProj.getImage(), iconWidth, (int) ICON_HEIGHT);
                                ImageIcon scaledImIcon = new ImageIcon(scaledIm);

                                JButton unimportedImageContainer = generateIconButton(imIconSDProj, null, "SD", false,  0);
                                unimportedImageContainer.addActionListener(actionListener);
                                rowWidthSum = addImageEntryToPanel(timelineEntryPanelHalfWidth, imageContentPanels, rowWidthSum, unimportedImageContainer);
                            }
                        }
                    }
                }
            }

            //add the images to the container
            if (!imageContentPanels.isEmpty()) {
                // Each collected row panel becomes one line of the image column. A 10px filler
                // separates rows, with none after the last.
                int panelsAmount = imageContentPanels.size();
                for (int i = 0; i < panelsAmount; i++) {
                    JPanel jpanel = imageContentPanels.get(i);
                    imageContentInnerPanel.add(jpanel);
                    if (i < panelsAmount-1) {
                        imageContentInnerPanel.add(PanelFactory.createFillerY(10)); //vertical filler between icons
                    }
                }
            }

            //if case is of older version, re-decrypt its fields so the users actually can read the description/notes
            if (firstCase.isCaseObsolete()) {
                try {
                    firstCase.parseCaseStrings();
                    RxLogWriter.LOG.info("Cloud case description was re-decrypted for viewing: " + firstCase.getCaseId());
                } catch (Exception e) {
                    RxLogWriter.LOG.catching(e);
                }
            }

            String descStr = firstCase.getDecDescription();
            JPanel caseDescriptionFieldPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
            caseDescriptionFieldPanel.setOpaque(false);
            // The text area is read-only and word-wrapped, so its height depends on the column
            // width passed to countLines.
            JTextArea caseNotesAreaTxt = new JTextArea(2, 20);
            caseNotesAreaTxt.setOpaque(false);
            caseNotesAreaTxt.setEditable(false);
            caseNotesAreaTxt.setLineWrap(true);
            caseNotesAreaTxt.setWrapStyleWord(true);

            caseNotesAreaTxt.setBorder(BorderFactory.createEmptyBorder(5,0,0,0));


            caseNotesAreaTxt.setText(descStr);

            if (ownerIndication == 0) {
                caseNotesAreaTxt.setForeground(LAFConstants.DARK87);
            } else {
                caseNotesAreaTxt.setForeground(Color.white);
            }

            // The height is one font line per wrapped line plus one spare line, plus 10 for
            // borders. For example, a 16px font and 3 wrapped lines give 16*(3+1)+10 = 74.
            int textAreaHeight =  caseNotesAreaTxt.getFontMetrics(caseNotesAreaTxt.getFont()).getHeight()*(countLines(caseNotesAreaTxt, timelineEntryPanelHalfWidth)+1); //real lines +1 for surely included line
            //add even more for potential border sizes
            textAreaHeight += 10;

            // The minimum height is the larger of the data panel height (100) and the rows of
            // icons: n*72 + 20 + n*10. For example, 3 rows give 216+20+30 = 266, and 0 rows give
            // 100.
            int timelineEntryPanelMinHeight = Math.max((int) TIMELINE_DATA_PANEL_DIMS.getHeight(), (int)(imageContentPanels.size() * ICON_HEIGHT+20.0+(imageContentPanels.size()*10) ));
            timelineEntryPanelMinHeight = Math.max(timelineEntryPanelMinHeight, textAreaHeight);

            // The image column gets half the outer width plus 8, and the data column gets half
            // minus 50. For an outer width of 600 that is 308 and 250.
            Dimension contentBoxMinimumSize = new Dimension(timelineEntryPanelHalfWidth  + 8, timelineEntryPanelMinHeight);
            setComponentSizes(imageContentOuterPanel, contentBoxMinimumSize);

            contentBoxMinimumSize = new Dimension(timelineEntryPanelHalfWidth - 50, timelineEntryPanelMinHeight);
            setComponentSizes(dataPanel, contentBoxMinimumSize);

            // contentBoxMinimumSize now holds the data column size, so basePanel takes that
            // minimum and not the image column's.
            basePanel.setMinimumSize(contentBoxMinimumSize);
            // The entry is never shorter than the configured outer height. Content taller than
            // that adds 20 to the computed minimum.
            elementHeight = (int) Math.max(m_timelineEntryOuterSize.getHeight(), timelineEntryPanelMinHeight + 20);

            Dimension timelineEntryOuterSize_final = new Dimension( (int)m_timelineEntryOuterSize.getWidth(), elementHeight);
            setComponentSizes(this, timelineEntryOuterSize_final);

            caseDescriptionFieldPanel.add(PanelFactory.createFillerX(10));
            caseDescriptionFieldPanel.add(caseNotesAreaTxt);

            descriptionContentOuterPanel.add(PanelFactory.createFillerY(10));
            descriptionContentOuterPanel.add(caseDescriptionFieldPanel);
            descriptionContentOuterPanel.add(PanelFactory.createFillerY(10));

            basePanel.add(leftWingContentPanel);
            basePanel.add(rightWingImagesPanel);

            add(basePanel);

            } else {
                // This log line is written only for a null or empty sub case list. A null first
                // sub case returns earlier without logging.
                RxLogWriter.LOG.info("Exception: multicase had no content");
            }
        }
    }

}
