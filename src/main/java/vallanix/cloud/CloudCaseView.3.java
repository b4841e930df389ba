package vallanix.cloud;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedList;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import belsatec.cloud.CloudCaseManager;
import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.ui.TitledGridBagPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxPanel;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;
import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;

import sellemex.cloud.CloudAccountInfo;
import sellemex.cloud.CloudContact;
import sellemex.cloud.ICloudCaseView;
import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;

import sun.awt.shell.ShellFolder;


/**
 * Graphical view of a cloud case.
 *
 * May be hosted in a CloudSenderDlg or in a frame.
 */
@SuppressWarnings ("serial")
public class CloudCaseView extends RxPanel implements ICloudCaseView {

	Frame m_Frame ;

	RxTextField m_SendToField = null ;

	JButton m_selectContactBtn = null ;

	JLabel m_accountInfoField;

	private List<CloudContact> m_contactList;

	private JCheckBox m_sendAsReverseCharged;

	private IRxApplication m_App;

	private IImagingProxy m_ImagingProxy;

	CloudAccountInfo m_AccInfo ;
	CloudCaseManager m_cloudCaseManager ;

	CloudSenderDlg m_cloudSenderDlg ;

	boolean m_isCaseViewMode = false ;

	boolean m_isLabApp = false;

	CloudImageSelectorDlg m_allImagesDlg ;


	/*** Reverse charges flag -- related private methods ***/

	/**
	 *
	 * Enables the 'reverse charges' selection box only when a single
	 * selected receiver accepts reverse charges.
	 *
	 */
	private void checkReverseCharges () {

		// In case view mode the box keeps its current state.
		if ( m_isCaseViewMode ) return ;

		String selectedEmails = m_SendToField.getText() ;
		boolean acceptReversed = false ;
		if ( selectedEmails != null ) {

			String[] emails = splitReceiverEmails(selectedEmails) ;

			// reverse charges are offered for a single receiver only
			if ( emails.length < 2 && m_contactList != null && emails != null ) {
				// The label lets a matching contact that refuses reverse charges end both loops at
				// once. The plain break below only stops the contact scan after a match. Because
				// at most one address gets here, the flag ends up true only when that address
				// matches a contact's alternative email (case-insensitively) and that contact
				// accepts reverse charges.
				l1 : for ( String selectedEmail : emails ) {
					for ( CloudContact cContact : m_contactList ) {
						if ( cContact.getAltEmail().equalsIgnoreCase(selectedEmail) ) {
							acceptReversed = cContact.isAcceptReversed() ;
							if ( ! acceptReversed ) {
								break l1 ;
							}
							break ;
						}
					}
				}
			}
		}

		// A final copy is needed so the anonymous Runnable can capture the result.
		final boolean fAcceptReversed = acceptReversed ;

		Runnable task = new Runnable() {
			@Override
			public void run() {
				m_sendAsReverseCharged.setEnabled(fAcceptReversed);
				// An earlier tick is kept while reverse charges are still allowed, and cleared as
				// soon as they are not.
				m_sendAsReverseCharged.setSelected(fAcceptReversed && m_sendAsReverseCharged.isSelected());
				validate();
			}
		};

		// Running at once on the event dispatch thread and queueing otherwise lets callers use
		// this from any thread.
		if ( SwingUtilities.isEventDispatchThread() ) {
			task.run();
		} else {
			SwingUtilities.invokeLater(task);
		}
	}


	/**
	 * Shows the used and the maximum account space.
	 */
	public void updateAccInfo (CloudAccountInfo accInfo) {
		m_AccInfo = accInfo ;
		if ( m_AccInfo != null ) {
			try {
				// Integer division floors. For example, 5000000 used bytes gives 4882 and 10485760
				// max bytes gives 10240.
				int accountSize = m_AccInfo.getUsedSpaceBytes()/1024 ;
				int fullSize = m_AccInfo.getMaxSpaceBytes()/1024 ;
				int procent = 0 ;
				// An account reporting zero max space shows 0% instead of dividing by zero.
				if ( fullSize != 0 ) {
					// The double cast stops integer division from always giving 0 below 100%. With
					// the numbers above, 4882 / 10240 = 0.476, shown as 47%.
					procent = (int) ( 100 * ((double) accountSize / fullSize)) ;
				}
				final String sizeText = accountSize + " / " + fullSize + "  " + ResBase.L_MB + "  (" + procent + "%)" ;
				// The label is set on the event dispatch thread because this method may be called
				// from a worker thread.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() { m_accountInfoField.setText(sizeText) ; }
				});

			} catch ( Exception ee ) {
				RxLogWriter.LOG.catching(ee);
			}
		}
	}


	@Override
	public void setReceiverSelectionEnabled(boolean isReplyMode) {
		// The receiver can be chosen only outside reply mode and outside case view mode.
		if (!isReplyMode && !m_isCaseViewMode) {
			m_SendToField.setEditable(!isReplyMode);
			m_selectContactBtn.setEnabled(!isReplyMode);
		} else {
			m_SendToField.setEditable(false);
			m_selectContactBtn.setEnabled(false);
		}
	}


	/**
	 *
	 * @return
	 */
	private JPanel createTitlePanel(JLabel label) {
		JPanel titlePanel = PanelFactory.createEmptyPanel(0);
		titlePanel.setOpaque(false);
		titlePanel.add(Box.createHorizontalGlue());
		titlePanel.add(label);
		return titlePanel;
	}


	JButton m_addImagesButton = null ;


	/**
	 * Button that adds files (lab application) or images to the case.
	 *
	 * @return
	 */
	private JPanel createAddImagesButtonPanel() {
		JPanel addImagesButtonPanel = PanelFactory.createEmptyPanel(0);
		addImagesButtonPanel.setOpaque(false);
		m_addImagesButton = new JButton(m_isLabApp ? ResImg.L_ATTACHMENT_SELECT_FILE : ResBase.L_ADD_IMAGES_TO_CASE);
		m_addImagesButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ( m_isLabApp) {

					CDecodedImage cdimage = null ;
					boolean bMultiSelectionEnabled = true ;
					boolean bIsLoadDialog = true ;
					boolean bShowImagePreview = false ;
					boolean bOnlyDirectories = false ;
					boolean bAcceptAllFileFilter = true ;

					// start from the last folder used
					String old = CLocalSettings.getStringVal(1521) ;
					File initialFolder = null ;
					// Without a stored folder the chooser opens at its own default.
					if ( old != null ) {
						initialFolder = new File ( old ) ;
					}

					File[] files = UITools.openFileChooser(CloudCaseView.this,
							null,
							initialFolder,
							null,
							null,
							bMultiSelectionEnabled,
							bIsLoadDialog,
							bShowImagePreview,
							bOnlyDirectories,
							bAcceptAllFileFilter
							);

					if ( files != null && files.length > 0 ) {
						// remember the chosen folder
						String path = files[0].getParent() ;
						// The setting is written only when the folder differs from the stored one.
						// A failed write is logged and the files are still attached.
						if ( old == null || ! path.equals ( old) ) {
							LocalSetting newSetting = new LocalSetting();
							newSetting.setStringValue( path );
							try {
								DbTools.updateSetting (m_App.getBaseProxy(),
										1521,
										m_App.getClientWorkstation().getDeviceID(),
										newSetting);
							} catch (Exception e1) {
								RxLogWriter.LOG.error( e1 ) ;
							}
						}
						LinkedList<CDecodedImage> images = new LinkedList<CDecodedImage>() ;
						for ( File file : files ) {

							// Files of Integer.MAX_VALUE bytes or more cannot be read into one
							// byte array. The handler returns after the message, so later files in
							// the selection are skipped, while earlier ones are already inserted.
							if ( file.length() > Integer.MAX_VALUE ) {
								JOptionPane.showMessageDialog(CloudCaseView.this,
										null, ResImg.ERR_ATTACHMENT_TOO_LARGE,
										JOptionPane.ERROR_MESSAGE);
								return ;
							}

							try {
								CPatient cpatient =  m_cloudCaseManager.getPatient() ;
								// Without a patient the file is only logged and nothing is
								// inserted.
								if ( cpatient != null ) {
									byte[] bytes = FileTools.readAsBytes(file) ;
									ImageInfo imageInfo = new ImageInfo() ;
									imageInfo.setPatientID( cpatient.getPersonID() ) ;
									imageInfo.setImageSource( 3 );
									String fullPath = file.getAbsolutePath() ;
									String format = ImageTools.parseCImageFormat(file) ;
									if ( format != null ) {
										imageInfo.setImageFormat( format );
										imageInfo.setImageType( 4 ) ;
									} else {
										// not an image: keep the file extension as format
										int dot = fullPath.lastIndexOf('.') ;
										// The extension is taken after the last dot of the full
										// path, e.g. "scan.stl" gives "stl". A path without a dot
										// gets "-".
										String extension = dot >= 0 ? fullPath.substring(dot + 1) : "-" ;
										imageInfo.setImageFormat( extension );
										imageInfo.setImageType( 9 ) ;
									}
									imageInfo.setImageSize( bytes.length );
									imageInfo.setOperatorID( m_App.getCurrentUser().getPersonID() ) ;
									CImage cimage = new CImage(imageInfo, bytes ) ;
									// The path and shell type are stored only for files that are
									// not recognized images.
									if ( format == null ) {
										// store the original path and the shell file type
										cimage.replaceAttribute(623, fullPath);
										// A failed shell type lookup is logged and the file is
										// still inserted.
										try {
											cimage.replaceAttribute(624,
													ShellFolder.getShellFolder(new File(fullPath)).getFolderType());
										} catch ( Exception ex2 ) {
											RxLogWriter.LOG.error( ex2 ) ;
										}
									}
									cimage = m_ImagingProxy.insertImage( cpatient, null, cimage, null, bytes, m_App.getClientWorkstation().getDeviceID(), false, true, null ) ;
									cdimage = new CDecodedImage(cimage);
									if ( cdimage != null ) {
										images.add ( cdimage ) ;
										RxLogWriter.LOG.debug( "Adding to 2D case image " + cdimage.getImageID() ) ;
									}
								} else {
									RxLogWriter.LOG.debug( "No CPatient: can't attach" ) ;
								}
							} catch ( Exception e1 ) {
								RxLogWriter.LOG.catching(e1) ;
							} finally {
								// This runs after every file, even when its insertion threw, so
								// images inserted so far still reach the case.
								if ( ! images.isEmpty() ) {
									m_cloudCaseManager.init2DCloudPackage(images, false) ;
									m_cloudCaseManager.populateCloudCaseInView( true ) ; //true : means more images addition
								}
							}
						}
					}

				} else {
					// The selector is owned by the sender dialog when the view is hosted in one,
					// otherwise by the frame.
					if ( m_cloudSenderDlg != null ) {
						m_allImagesDlg = new CloudImageSelectorDlg ( m_cloudSenderDlg, m_App, m_cloudCaseManager.getPatient(), m_cloudCaseManager, CloudCaseView.this ) ;
					} else {
						m_allImagesDlg = new CloudImageSelectorDlg ( m_Frame, m_App, m_cloudCaseManager.getPatient(), m_cloudCaseManager, CloudCaseView.this ) ;
					}
					m_allImagesDlg.setVisible(true);

					m_allImagesDlg = null ;
				}
			}
		});
		addImagesButtonPanel.add(Box.createHorizontalGlue());
		addImagesButtonPanel.add(m_addImagesButton);
		addImagesButtonPanel.add(PanelFactory.createFillerX(30));
		return addImagesButtonPanel;
	}



	/**
	 *
	 * @param offsetMax
	 * @param string
	 * @param component
	 * @return
	 */
	private JPanel createLabelAndFieldCombo(int offsetMax, String string, JComponent component, boolean showBorder) {
		JPanel outerPanel = PanelFactory.createEmptyPanel(0);
		outerPanel.setOpaque(false);
		JLabel label = generateTitleLabel(string);
		JPanel innerPanel2 = PanelFactory.createEmptyPanel(0);
		component.setOpaque(false);
		component.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		Border empty = BorderFactory.createEmptyBorder(1, 1, 1, 1);
		Color disabledColor = TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR;
		float borderLineThickness;
		borderLineThickness = 0.5F;

		if (showBorder) {
			innerPanel2.setBorder(BorderFactory.createCompoundBorder(empty, RoundedBorder.createRoundedBorder(4, borderLineThickness, disabledColor, null)));
		} else {
			innerPanel2.setBorder(empty);
		}
		innerPanel2.setOpaque(false);
		innerPanel2.add(component);

		// The filler pads short labels to offsetMax pixels so the fields of several combos line
		// up. For example, offsetMax 120 and a 80 px text give a 40 px filler. It is skipped for
		// offset 0 or a null label.
		if (offsetMax != 0 && label != null) {
			int textLength = UITools.calculateStringLength(string, label.getFont());
			outerPanel.add(PanelFactory.createFillerX(offsetMax - textLength));
		}

		if (label != null) {
			JPanel innerPanel1 = PanelFactory.createEmptyPanel(0);
			innerPanel1.setBorder(BorderFactory.createEmptyBorder(1, 0, 1, 0));
			innerPanel1.setOpaque(false);
			innerPanel1.add(label);
			outerPanel.add(innerPanel1);
		}

		outerPanel.add(innerPanel2);
		outerPanel.setFocusable(true);
		return outerPanel;
	}



	// A null text yields a null label, which callers check before adding it.
	private JLabel generateTitleLabel(String string) {
		JLabel label = null;
		if (string != null) { 
			label = new JLabel(string);
			label.setFont(RomexisLookAndFeel.getMediumFont());
			label.setForeground(LAFConstants.DARK87);
			label.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 5));
		}
		return label;
	}



	/**
	 *
	 * Builds the case information panel followed by the time line.
	 *
	 */
	private JPanel createCaseInfoPanel ( ) {
		JPanel m_baseCaseInfoPanel = PanelFactory.createEmptyPanel(1);
		m_baseCaseInfoPanel.setOpaque(false);
		final JPanel caseInfoPanel = caseInfoPanel() ;
		m_baseCaseInfoPanel.add(caseInfoPanel);
		JPanel imageViewSelectorPanel = createTimelineOuterPanel();
		m_baseCaseInfoPanel.add(imageViewSelectorPanel);
		return m_baseCaseInfoPanel;
	}



	private JPanel createTimelineOuterPanel() {
		JPanel selectorPanel = PanelFactory.createEmptyPanel(1);
		selectorPanel.setOpaque(false);
		JPanel caseTimelinePanel = createTimelineCasesPanel();
		caseTimelinePanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, LAFConstants.GREY2));
		selectorPanel.add(caseTimelinePanel);
		return selectorPanel;
	}


	Dimension TIMELINE_AREA_MIN_DIMS = new Dimension ( 300, 460 ) ;
	Dimension TIMELINE_AREA_MIN_DIMS_VIEW_ONLY = new Dimension ( 300, 580 ) ;
	Dimension TIMELINE_AREA_MIN_DIMS_SENDER_DLG = new Dimension ( 300, 660 ) ;


	JPanel m_caseTimelinePanel ;
	JPanel m_timelineEntryPanel ;
	JScrollPane m_timelineScrollPane ;

	/**
	 *
	 * @return
	 */
	private JPanel createTimelineCasesPanel() {
		m_caseTimelinePanel = PanelFactory.createEmptyPanel(1);
		m_caseTimelinePanel.setOpaque(false);
		TitledGridBagPanel innerGBPanel = new TitledGridBagPanel ( null, ResBase.L_CLOUD_TIMELINE, null, 30) ;
		innerGBPanel.setOpaque( false) ;
		innerGBPanel.setTitleColor( LAFConstants.CTA_BLUE ) ;
		innerGBPanel.setTopicFont( RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 16f) ) ;


		JPanel basePanel = innerGBPanel.getSelectionPanelGridbag();
		// The layout is replaced so the scroll pane stacks vertically inside the titled panel.
		basePanel.setLayout( new BoxLayout (basePanel, BoxLayout.Y_AXIS )) ;

		m_timelineEntryPanel = PanelFactory.createEmptyPanel(1);
		m_timelineEntryPanel.setOpaque( false ) ;

		m_timelineScrollPane = new JScrollPane() ;
		m_timelineScrollPane.getViewport().add( m_timelineEntryPanel);
		// Viewport and scroll pane are non-opaque so the parent background shows behind the
		// entries.
		m_timelineScrollPane.getViewport().setOpaque( false ) ;
		m_timelineScrollPane.getViewport().setBorder(null) ;
		m_timelineScrollPane.setBorder(null);
		m_timelineScrollPane.setCursor( null ) ;

		// Entries must fit the width because there is never a horizontal bar. The vertical bar
		// appears only when entries overflow.
		m_timelineScrollPane.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
		m_timelineScrollPane.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED ) ;
		m_timelineScrollPane.setOpaque( false ) ;
		// Each wheel step or arrow click scrolls 16 pixels.
		m_timelineScrollPane.getVerticalScrollBar().setUnitIncrement(16);
		basePanel.add(m_timelineScrollPane);
		m_caseTimelinePanel.add( innerGBPanel );
		m_caseTimelinePanel.getSize() ;
		return m_caseTimelinePanel;
	}

} //CloudCaseView
