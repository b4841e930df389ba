/*
 * Swing dialog that collects a dental lab order (patient, referring clinic, receiving lab, order
 * and shipping dates, notes) and a list of restorations into one CadCamOrder, then saves it as a
 * PDF plus an XML copy. The constructor builds every widget first and then fills the fields,
 * either from an existing order or from per-user autofill settings and the current patient.
 * CadCamOrderFormAddRes shares the same order object and calls updateRestorationList back through
 * IOrderMainview after each edit, so the list panel is rebuilt from the order every time. Saving
 * copies the fields into the order, renders tooth and shade images, builds the PDF from report
 * templates, serializes the order with XMLEncoder, and passes both files to the CAD/CAM services.
 * Closing compares against the order's dirty flag, which setClean resets after loading and after
 * each successful save.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.ui.TitledGridBagPanel;
import belsatec.ui.TwoColumnPanel;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.HintTextField;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import torrotor.res.ResImg3D;

import vallanix.res.ResResource;

import cyrerex.LAFConstants;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.ExtJarLoader;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import sellemex.cadcam.CadCamOrder;
import sellemex.cadcam.IOrderMainview;
import sellemex.cadcam.Indication;
import sellemex.cadcam.Material;
import sellemex.cadcam.OrderImplant;
import sellemex.cadcam.OrderPdfGenerator;
import sellemex.cadcam.OrderRestoration;
import sellemex.cadcam.Shade;
import sellemex.cadcam.Tooth;
import sellemex.iclient.ICadCamServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;

import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Person;

/**
 * Acts as its own IOrderMainview, so the add-restoration dialog can ask this form to redraw its
 * restoration list.
 */
public class CadCamOrderForm extends RxDialog implements IOrderMainview {

	Frame m_owner;
	JPanel m_basePanel;
	
	JPanel m_OrderInfoPanel;
	JPanel m_AddRestorationButtonPanel;
	JPanel m_RestorationListPanel;
	JPanel m_RestorationListPanelHolder;
	
	RxTextField m_receivingLabField;
	
	RxTextField m_clinicField;
	RxTextField m_emailField;
	RxTextField m_dentistField;
	DateComboBox m_OrderDateCombo;
	DateComboBox m_shippingDateCombo;
	JTextArea m_notesTextArea;
	
	RxTextField m_patNameField;
	RxTextField m_patIdField;
	RxTextField m_patAgeField;
	JComboBox	m_comboGender;
	
	CadCamOrderFormAddRes m_addRestorationDlg;
	
	JButton m_addButton;
	
	/**
	 * Used as minimum, maximum, current and preferred size of the content pane, so the dialog
	 * keeps one fixed 1000x775 layout.
	 */
	Dimension m_dialogDims = new Dimension(1000,775);
	Dimension m_textAreaSize = new Dimension(928,94);
	/**
	 * Shared by the outer list panel and its scroll pane; restoration rows whose total height
	 * exceeds 150 pixels scroll vertically instead of growing the dialog.
	 */
	Dimension m_restorationListDims = new Dimension(930, 150);
	Dimension m_restorationTopicDims = new Dimension(930, 25);
	Dimension m_restorationRowDims = new Dimension(930, 40);
	/**
	 * Seven pixels narrower than a normal row, and used only for the label shown when the order
	 * has no restorations.
	 */
	Dimension m_restorationRowDimsLess = new Dimension(923, 40);
	/**
	 * Its width of 760 pixels is also the pixel budget that shortenStringToPixels uses for each
	 * restoration label.
	 */
	Dimension m_restorationLabelDims = new Dimension(760, 39);
	Dimension m_infoAreaDim = new Dimension(400, 170);
	Dimension m_infoAreaDim2 = new Dimension(400, 170);
	Dimension m_infoAreaDim3 = new Dimension(400, 100);
	Dimension m_infoAreaDim4 = new Dimension(400, 100);
	Dimension m_commentAreaDim = new Dimension(940, 140);
	
	CadCamOrder m_order;
	 
	/**
	 * Always set to this in the constructor.
	 */
	IOrderMainview 		m_thisView;
	ICadCamServices 	m_cadcamModule;
	/**
	 * Passed unchanged to saveCadCamOrder on every save.
	 */
	CImage				m_caseImage;
	/**
	 * Starts as the value given by the caller and is replaced by entry 0 of the array
	 * saveCadCamOrder returns, so a later save in the same dialog hands back the stored XML image.
	 */
	CImage				m_xmlBinImage;
	/**
	 * Replaced by entry 1 of the saveCadCamOrder result, in the same way as the XML image.
	 */
	CImage				m_pdfBinImage;
	
	/**
	 * Colour of the left, right and bottom matte border drawn around each restoration row.
	 */
	public static final Color LIST_BORDER_COLOR = new Color(0xab, 0xab, 0x9f);
	
	IBaseProxy m_baseProxy;
	CUser 	   m_currentUser;

	/**
	 * Standalone launch with the development flag set, which also turns on the fixed-file PDF
	 * fallback in generatePdfFromOrder.
	 */
	public static void main(String[] args) {

		RxProperties.setProperty(RxProperties.KEY_B_IS_DEV_ENV, true);
		UITools.setRomexisLookAndFeel();

		Person testPate = new Person();
		testPate.setGender("U");
		testPate.setFirstName("Patient");
		testPate.setLastName("Doe");
		testPate.setPersonID(12345);
		testPate.setDateOfBirth(20000101);
		
		CPatient patient = new CPatient(testPate, null);
		// The owner is null, so the constructor takes the patient branch even if an order were
		// given. With no services and no user, saving never reaches saveCadCamOrder and no
		// autofill setting is read or written.
		CadCamOrderForm orderForm = new CadCamOrderForm(null, null, null, null, null, null, null, true, false, null, patient, null);
		// Writes the initial field values into the order and then clears its dirty flag, so the
		// close check only reacts to later edits.
		orderForm.updateMainPageInfosToOrder();
		orderForm.setClean();
		orderForm.setVisible(true);

	}
	
	/**
	 * The null check only matters if m_order has not been assigned yet; the constructor always
	 * assigns it.
	 */
	public void setClean(){
		if (m_order!=null){
			m_order.setClean();
		}
	}

	
	/**
	 * Constructor
	 */
	public CadCamOrderForm(Frame owner, ICadCamServices cadcamModule, IImagingProxy imagingProxy, IBaseProxy baseProxy,
			CImage caseImage, CImage xmlBinImage, CImage pdfBinImage, boolean devMode, boolean modal, 
			CadCamOrder order, CPatient patient, CUser currentUser) {

		// Builds the widgets, fills them, creates the add-restoration dialog that shares m_order,
		// and then marks the order clean. A null order starts a new case with an empty
		// CadCamOrder.
		super(owner, ResImg3D.L_LAB_ORDER_FORM, modal, true, false);
		// Extra jars are added at runtime for report generation. A failure here is only logged and
		// construction continues, so problems show up later when the PDF is built.
		try {
			ExtJarLoader.addFile("jasperreports-6.0.0.jar");
			ExtJarLoader.addFile("jasperreports-fonts-6.0.0.jar");
			ExtJarLoader.addFile("htmlcomponent.jar");
		}
		catch (Throwable ex) {
			RxLogWriter.LOG.error(ex);
		}
		m_thisView		 = this;
		m_owner			 = owner;
		m_cadcamModule   = cadcamModule;
		m_caseImage	 	 = caseImage;
		m_xmlBinImage	 = xmlBinImage;
		m_pdfBinImage	 = pdfBinImage;
		m_baseProxy		 = baseProxy;
		m_currentUser	 = currentUser;

		boolean newCase = false;
		if (order == null) {
			newCase = true;
			m_order = new CadCamOrder();
		} else {
			m_order = order;
		}

		createGUI();  //BEFORE any filling!!!!

		//fill fields with previous contents of module
		if (!newCase && m_owner != null) {
			// Stored values are restored only for an existing order that also has an owner frame.
			// Any other call with a patient gets the per-user autofill values and the patient data
			// instead.
			refillInfoInputFields(); 
		}
		else if (patient != null) {
			// Autofill and patient filling touch separate fields, so their order does not matter.
			autofillFieldValues();
			fillPatientInfo(patient);
		}

		// Created after the fields are filled and before any button can be pressed. The add, edit
		// and PDF code all call into this dialog, and it edits the same m_order instance.
		m_addRestorationDlg = new CadCamOrderFormAddRes(this, this, imagingProxy, m_order);

		// Clears the dirty flag after the initial filling, so loaded or autofilled values do not
		// count as unsaved changes on close.
		setClean();
		pack();
		validate();
		setLocationRelativeTo(owner);
	}

	
	/**
	 * Autofill all fields that can be remembered for this user
	 */
	private void autofillFieldValues() {
		// Without a user there is no person ID to key the settings on, so the fields keep their
		// hints.
		if (m_currentUser == null) {
			return;
		}
		int userPersonID = m_currentUser.getPersonID();
		
		RxSettings.getUserSpecificSettingFromGlobalSettings(1701, "", userPersonID);
		
		// Each field reads its own user-specific setting key with an empty-string default.
		// storeInfoInputFields writes the same four keys back: 1701 receiving lab, 1711 clinic
		// name, 1721 clinic email, 1731 contact name.
		String receivingLabRefill = (String) RxSettings.getUserSpecificSettingFromGlobalSettings (
														1701, "", userPersonID);
		m_receivingLabField.setText(receivingLabRefill);
		
		String refClinicNameRefill = (String) RxSettings.getUserSpecificSettingFromGlobalSettings (
														1711, "", userPersonID);
		m_clinicField.setText(refClinicNameRefill);
		
		String refClinicEmailRefill = (String) RxSettings.getUserSpecificSettingFromGlobalSettings (
														1721, "", userPersonID);
		m_emailField.setText(refClinicEmailRefill);
		
		String refClinicContactRefill = (String) RxSettings.getUserSpecificSettingFromGlobalSettings (
														1731, "", userPersonID);
		m_dentistField.setText(refClinicContactRefill);
	}

	
	/**
	 * Fetch info from current patient and fill the order info fields with them
	 */
	private void fillPatientInfo(CPatient patient) {

		// Builds the name as first name, a space, then last name; for the test patient in main
		// this gives "Patient Doe".
		String patientName = patient.getFirstName() + " " + patient.getLastName();
		m_patNameField.setText(patientName);
		
		// The displayed patient ID depends on the configured person-ID usage, with 0 as the
		// default.
		int pidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0); 
		String patientId = patient.getDispID(pidUsage);
		m_patIdField.setText(patientId);

		String patAge = patient.getAge();
		m_patAgeField.setText(patAge);
	
		String gender = patient.getGender();
		// The patient's gender code is turned into a combo-box selection through
		// ResResource.GENDER_CODES, the same table updateMainPageInfosToOrder uses to read it
		// back.
		UITools.setComboBoxSelection(m_comboGender, ResResource.GENDER_CODES, gender);

	}


	/**
	 * Refill input fields after opening from module cache
	 */
	private void refillInfoInputFields() {
		if (m_order == null) return;

		//receiver info
		m_receivingLabField.setText(m_order.getReceivingLab());

		//referring clinic info
		m_clinicField.setText	(		m_order.getReferringClinic());
		m_emailField.setText	(		m_order.getContactEmail());
		m_dentistField.setText	(		m_order.getContactName());

		//order info
		Calendar orderDate = m_order.getOrderDate();
		// A date is only pushed into its combo when the order has one; otherwise the combo keeps
		// the default set in orderInfoPanel.
		if (orderDate != null) {
			m_OrderDateCombo.setDate(orderDate);
		}
		
		Calendar shipDate = m_order.getShippingDate();
		if (shipDate != null) {
			m_shippingDateCombo.setDate(shipDate);
		}
		
		m_notesTextArea.setText	(m_order.getOrderDescription());

		//patient
		m_patNameField.setText	(m_order.getPatientName());
		m_patIdField.setText	(m_order.getPatientId());

		// Any failure reading or formatting the stored age is logged and leaves the age field as
		// it was, so the remaining fields are still restored.
		try {
			int patAge = m_order.getPatientAge();
			m_patAgeField.setText (Integer.toString(patAge));
		} catch (Exception e) { RxLogWriter.LOG.catching(e); }

		String gender = m_order.getPatientGender();
		UITools.setComboBoxSelection(m_comboGender, ResResource.GENDER_CODES, gender);
	}


	/**
	 * Create GUI for order form
	 */
	private void createGUI() {
		// Stacks, top to bottom, the info panels, a 15-pixel gap, the add button, another 15-pixel
		// gap, and the restoration list inside white 10-pixel margins.
		m_basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		//ORDER INFO INPUT
		m_OrderInfoPanel = createOrderInfoPanel();
		m_basePanel.add(m_OrderInfoPanel);
		//ADD RESTORATION BUTTON
		m_AddRestorationButtonPanel = createAddRestorationPanel();
		m_basePanel.add(PanelFactory.createFillerY(15));
		m_basePanel.add(m_AddRestorationButtonPanel);

		m_basePanel.add(PanelFactory.createFillerY(15));
		//RESTORATION LIST
		m_RestorationListPanel = createRestorationListPanel();
		JPanel restorationListPanelHor = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		restorationListPanelHor.setBackground(Color.WHITE);
		JPanel restorationListPanelVert = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		restorationListPanelVert.setBackground(Color.WHITE);
		// This holder is the only container of the list panel, which lets updateRestorationList
		// swap in a rebuilt list without touching the rest of the layout.
		m_RestorationListPanelHolder = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		m_RestorationListPanelHolder.add(m_RestorationListPanel);
		m_RestorationListPanelHolder.setBackground(Color.WHITE);
		restorationListPanelHor.add(PanelFactory.createFillerX(10));
		restorationListPanelHor.add(m_RestorationListPanelHolder);
		restorationListPanelHor.add(PanelFactory.createFillerX(10));
		restorationListPanelVert.add(PanelFactory.createFillerY(10));
		restorationListPanelVert.add(restorationListPanelHor);
		restorationListPanelVert.add(PanelFactory.createFillerY(10));

		m_basePanel.add(restorationListPanelVert);
		getContentPane().add(m_basePanel);

		// The OK and Cancel buttons are configured only after this call adds the button panel.
		addOkCancelPanel();

		Action actionCancel = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Copies the current field values into the order first, so edits typed but never
				// saved make isDirty report a change.
				updateMainPageInfosToOrder();
				boolean hasOrderChanged = m_order.isDirty();
				if (hasOrderChanged) {
					// Index 0 is "discard changes"; the second option, or closing the prompt
					// (which returns -1), keeps the form open.
					String[] options = {ResImg.M_DISCARD_CHANGES, ResImg.L_CANCEL};
					int selection = JOptionPane.showOptionDialog(
							CadCamOrderForm.this,
							ResImg.M_CLOSE_AND_DISCARD,
							ResApp.T_CADCAM,
							JOptionPane.YES_NO_CANCEL_OPTION,
							JOptionPane.QUESTION_MESSAGE,
							null,
							options,
							options[0]);

					if (selection != 0) return;

					// The case list is refreshed before disposal on both paths, whether or not
					// changes were discarded.
					if (m_cadcamModule != null) m_cadcamModule.updateCaseList();
					CadCamOrderForm.this.dispose();

				} else {
					if (m_cadcamModule != null) m_cadcamModule.updateCaseList();
					CadCamOrderForm.this.dispose();
				}
			}
		};
		m_ButtonCancel.setAction(actionCancel);
		m_ButtonCancel.setText(ResImg.L_CLOSE);

		// Saving is wired to this listener, while onOK stays empty.
		m_ButtonOK.setText(ResImg3D.L_SAVE);
		m_ButtonOK.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try 
				{
					//start save
					CadCamOrderForm.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

					// Fields are copied into the order before any rendering, so the PDF and XML
					// show what is on screen.
					updateMainPageInfosToOrder();

					File pdfFile 	= generatePdfFromOrder();
					File xmlFile 	= exportOrderAsXmlFile();

					// The services are called only when the XML file exists on disk. A missing PDF
					// does not block the save; it is passed on as null.
					if (xmlFile != null && xmlFile.isFile() && m_cadcamModule != null) {
						CImage[] orderObjArray = m_cadcamModule.saveCadCamOrder(m_caseImage, m_xmlBinImage, m_pdfBinImage, pdfFile, xmlFile);
						// The returned array is read by position: entry 0 becomes the XML image
						// and entry 1 the PDF image. A shorter or null array keeps the previous
						// values.
						if (orderObjArray != null && orderObjArray.length > 0) {
							m_xmlBinImage = orderObjArray[0];
						}
						if (orderObjArray != null && orderObjArray.length > 1) {
							m_pdfBinImage = orderObjArray[1];
						}

						m_cadcamModule.notifyImageLoadListeners(m_xmlBinImage);
						m_cadcamModule.notifyImageLoadListeners(m_pdfBinImage);
						CadCamOrderForm.this.setClean();
						JOptionPane.showMessageDialog(m_owner, "Order saved.", ResApp.T_CADCAM, JOptionPane.INFORMATION_MESSAGE);
					}

					// Reached whenever no exception occurred, including when the save branch was
					// skipped; only a save marks the order clean. Temp files are deleted only on
					// this path.
					//cleanup temp files
					if (pdfFile != null && pdfFile.isFile()) pdfFile.delete();
					if (xmlFile != null && xmlFile.isFile()) xmlFile.delete();

				} catch (Exception ee) {
					RxLogWriter.LOG.catching(ee);
				} finally {
					// Runs after success, skipped save or an exception alike, so the autofill
					// settings are updated on every Save click.
					CadCamOrderForm.this.storeInfoInputFields();
					CadCamOrderForm.this.setCursor(Cursor.getDefaultCursor());
				}
			}
		});
		
		

		// Fixing all four sizes to the same value keeps pack() from resizing the dialog to its
		// contents.
		getContentPane().setMinimumSize(m_dialogDims);
		getContentPane().setMaximumSize(m_dialogDims);		
		getContentPane().setSize(m_dialogDims);
		getContentPane().setPreferredSize(m_dialogDims);

	}

	/**
	 * Store changes in the autofill properties in global settings (to use as autofill next time) 
	 */
	protected void storeInfoInputFields() {

		// For each of the four fields, the text is written only when it is non-empty and differs
		// from the stored value. For example, with "Lab A" stored, typing "Lab B" writes "Lab B",
		// while clearing the field writes nothing and leaves "Lab A" stored.
		String receivingLabRefill = RxSettings.getGS(1701, "");
		String receivingLab = m_receivingLabField.getText();
		
		if (receivingLab != null && !receivingLab.isEmpty() && !receivingLab.equals(receivingLabRefill)) 
			updateAutofillSetting(1701,  receivingLab);
		
		String refClinicNameRefill = RxSettings.getGS(1711, "");
		String refClinicName = m_clinicField.getText();
		
		if (refClinicName != null && !refClinicName.isEmpty() && !refClinicName.equals(refClinicNameRefill)) 
			updateAutofillSetting(1711,  refClinicName);
		
		String refClinicEmailRefill = RxSettings.getGS(1721, "");
		String refClinicEmail = m_emailField.getText();
		
		if (refClinicEmail != null && !refClinicEmail.isEmpty() && !refClinicEmail.equals(refClinicEmailRefill)) 
			updateAutofillSetting(1721,  refClinicEmail);
		
		String refClinicContactRefill = RxSettings.getGS(1731, "");
		String refClinicContact = m_dentistField.getText();
		
		if (refClinicContact != null && !refClinicContact.isEmpty() && !refClinicContact.equals(refClinicContactRefill))
			updateAutofillSetting(1731, refClinicContact);
			
	}
	
	
	/**
	 * Store a changed autofill setting in global settings
	 */
	private void updateAutofillSetting(int settingKey, String newFieldValue) {
		// Without a current user nothing is persisted, which matches autofillFieldValues skipping
		// the read in the same case.
		if (m_currentUser == null) {
			return;
		}
		// Stored under the current user's person ID through the base proxy, keyed by the same
		// setting number that autofillFieldValues reads.
		RxSettings.insertOrUpdateUserSpecificSettingToGlobalSettings (
				settingKey, newFieldValue, m_currentUser.getPersonID(), m_baseProxy);

	}

	
	/**
	 * Read field values on main page and write to order object
	 */
	private void updateMainPageInfosToOrder(){
		// The order name is always set to the same fixed label, whatever the user entered.
		m_order.setOrderName(ResImg3D.L_LAB_ORDER);
		m_order.setReceivingLab(m_receivingLabField.getText());
		m_order.setReferringClinic(m_clinicField.getText());
		m_order.setContactEmail(m_emailField.getText());
		m_order.setContactName(m_dentistField.getText());
		m_order.setOrderDate(m_OrderDateCombo.getDate());
		m_order.setShippingDate(m_shippingDateCombo.getDate());
		m_order.setOrderDescription(m_notesTextArea.getText());
		m_order.setPatientName(m_patNameField.getText());
		m_order.setPatientId(m_patIdField.getText());

		try {
			String patAgeS = m_patAgeField.getText();
			// An empty age becomes 0, and "34" becomes 34. Text such as "3x" throws inside
			// parseInt; the exception is logged and the order keeps its previous age.
			int patAge = (patAgeS!=null && patAgeS.length()>0)? Integer.parseInt(patAgeS) : 0 ;
			m_order.setPatientAge(patAge);
		} catch (Exception e) { RxLogWriter.LOG.catching(e); }

		String gender = UITools.getSelectedComboBoxCode(m_comboGender, ResResource.GENDER_CODES);
		m_order.setPatientGender(gender);
	}
	
	
	/**
	 * Generate PDF file from order data
	 */
	private File generatePdfFromOrder() {
		// Prepares every image the report needs (one tooth area image per order, one shade image
		// per restoration) and then renders the PDF. The add-restoration dialog and
		// CadCamOrderFormCharacter are used off-screen to draw these images.
		RxLogWriter.LOG.debug("CadCamOrderForm:generatePdfFromOrder:called");
		File pdfFile = null;
		
		//now for all restorations generate IMG of tooth bar, indication and shade
		m_order.removeToothAreaImage();
		ArrayList<OrderRestoration> restorations = m_order.getRestorations();

		if (restorations != null && restorations.size() > 0) {
			for (int i=0; i < restorations.size(); i++) {
				OrderRestoration restoration = restorations.get(i);
				
				//main tooth area image only 1x for image orders
				if (m_order.getToothAreaImage() == null && 
					restoration.getSelectedIndication() != null && 
					!restoration.getSelectedIndication().isBridge()) 
				{
					// Loads the restoration into the add dialog so that generateToothAreaImage
					// renders that restoration's state.
					m_addRestorationDlg.openDialogWithRestoration(restoration, false);
					Image toothAreaImage = m_addRestorationDlg.generateToothAreaImage();
					
					m_order.insertToothAreaImage(toothAreaImage);
				}

				
				Tooth restorationTooth = restoration.getSelectedTooth();

				//shade image if not yet made
				if (restoration.getShadeAreaImage() == null && restorationTooth != null) {
					CadCamOrderFormCharacter characterForm = new CadCamOrderFormCharacter(this, restoration, restorationTooth.getToothNumberInCurrentSystem());
					
					BufferedImage shadeAreaImage = characterForm.generateShadeAreaImage();
					if (shadeAreaImage != null) {
						restoration.insertShadeAreaImage(shadeAreaImage);
					}
				}
			}
		}
		
		// Covers orders with no restorations, or only bridge or indication-less ones, by rendering
		// the dialog with no restoration loaded.
		if (m_order.getToothAreaImage() == null) {
			//tooth area image without restoration
			m_addRestorationDlg.openDialogWithRestoration(null, false);
			Image toothAreaImage = m_addRestorationDlg.generateToothAreaImage();
			m_order.insertToothAreaImage(toothAreaImage);
		}
		
		
		try {
			final String ORDER_MAIN_TEMPLATE = "MainLabOrder";
			final String ORDER_SUB_TEMPLATE = "LabOrderSubRestoration";
			OrderPdfGenerator pdfGenerator = new OrderPdfGenerator(m_baseProxy);
			OrderPdfGenerator.loadJasperLibraries();
			
			// Both templates must load. A missing main template is reported first, and either case
			// leaves pdfFile null.
			boolean mainReportLoaded = pdfGenerator.loadMainReport(ORDER_MAIN_TEMPLATE);
			boolean subReportLoaded = pdfGenerator.loadSubReport(ORDER_SUB_TEMPLATE);
			
			if (!mainReportLoaded) {
				RxLogWriter.LOG.info("ERROR Template not found, cannot generate Order PDF: " + ORDER_MAIN_TEMPLATE);
				JOptionPane.showMessageDialog(m_owner, "Cannot generate PDF file, template file missing: " + ORDER_MAIN_TEMPLATE, ResApp.T_CADCAM, JOptionPane.INFORMATION_MESSAGE);
				
			} else if (!subReportLoaded) {
				RxLogWriter.LOG.info("ERROR Template not found, cannot generate Order PDF: " + ORDER_SUB_TEMPLATE);
				JOptionPane.showMessageDialog(m_owner, "Cannot generate PDF file, template file missing: " + ORDER_SUB_TEMPLATE, ResApp.T_CADCAM, JOptionPane.INFORMATION_MESSAGE);
				
			} else {
				pdfFile 	= pdfGenerator.generateOrderPdf(m_order);
			}
			
			// Outside the development environment a failed generation returns null, and the caller
			// saves without a PDF.
			if (pdfFile != null) {
				return pdfFile;
			}
			
			boolean dev_env  = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_DEV_ENV);
			if (!dev_env) {
				return pdfFile;
			}
	
			//dev environment only: fall back to a fixed file name
			pdfFile = new File(FileTools.getTempDir() + FileTools.getFileSeparator() + "CadCamTemp" + FileTools.getFileSeparator() + "orderPDF.pdf");
			if ( pdfFile.isFile() ) {
				return pdfFile;
			}
			return null;
	
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		}

		// Reached only after an exception, returning whatever pdfFile held at that moment.
		return pdfFile;
	}
	
	
	/**
	 * Export order data to xml file (for re-openability)
	 */
	private File exportOrderAsXmlFile() {
		//store xml object	
		String path = FileTools.getTempDir() + "CadCamTemp" + FileTools.getFileSeparator() + "orders" + FileTools.getFileSeparator();
		// The orders directory under the temp folder is created on demand; if mkdirs fails, the
		// stream opening below throws and is logged.
		File serializedOrderFile = new File(path);
		if (!serializedOrderFile.exists() || !serializedOrderFile.isDirectory()) {
			serializedOrderFile.mkdirs();
		}

		// The file name gets the current time in milliseconds, giving CADCAM_ORDER_<millis>.xml,
		// so repeated saves do not overwrite each other.
		String filePath = path + "CADCAM_ORDER_" + ( new Date().getTime() ) + ".xml";

		FileOutputStream xmlStream = null;
		serializedOrderFile = new File(filePath);



		XMLEncoder encoder = null;
		try {
			xmlStream = new FileOutputStream( serializedOrderFile );
			encoder =
					new XMLEncoder(
							new BufferedOutputStream(xmlStream));

			// Exactly one object is written, so a matching XMLDecoder read gives back the whole
			// order with a single readObject call.
			encoder.writeObject(m_order); //Only one object per file
		} catch (Exception ex) {
			// Encoding problems are logged at debug level and the file is still returned; the
			// caller only checks that the file exists.
			RxLogWriter.LOG.debug("Some notifications in encoding: " + ex.getMessage());
		} finally {
			// The encoder is flushed and closed, which closes the buffered stream beneath it.
			// xmlStream is closed separately so the file handle is released even when the encoder
			// was never created.
			try {
				if (encoder != null) {
					encoder.flush();
					encoder.close();
				}
				if (xmlStream != null) {
					xmlStream.close();
				}
			}  catch (IOException ioe) {
				RxLogWriter.LOG.catching(ioe);
			}catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}
		// Returned whether or not writing succeeded, and never null.
		return serializedOrderFile;
	}
	
	



	/**
	 * Implementation test
	 */
	public static void main_(String[] argh) {

		
		// Logs this sentence shortened to 150 pixels in a default label font, followed by a marker
		// line.
		String thisIsTest = "this is test this is test this is test this is test this is test this is test is this test";
		JLabel test = new JLabel("asdf");
		
		RxLogWriter.LOG.debug("shortened:\n" + UITools.shortenStringToPixels (thisIsTest, "...", test.getFont(), 150));
		RxLogWriter.LOG.debug("ALL DONE");
	}
	

	/**
	 * Left empty because the OK button, relabelled Save, is driven by the listener added in
	 * createGUI.
	 */
	@Override
	protected void onOK() { }

	@Override
	protected int getHelpCode() { return 0; }





	/**
	 * Creates panel for list of restorations
	 */
	private JPanel createRestorationListPanel() {

		// Rebuilds the whole list from m_order on every call, assigns the result to
		// m_RestorationListPanel and returns it. updateRestorationList relies on that reassignment
		// to swap panels.
		m_RestorationListPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_RestorationListPanel.setBackground(Color.WHITE);
		m_RestorationListPanel.setMinimumSize(m_restorationListDims);
		m_RestorationListPanel.setMaximumSize(m_restorationListDims);
		m_RestorationListPanel.setSize(m_restorationListDims);
		m_RestorationListPanel.setPreferredSize(m_restorationListDims);


		JPanel m_RestorationListInnerPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		m_RestorationListInnerPanel.setBackground(Color.WHITE);
		m_RestorationListPanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		JLabel infoLabel = new JLabel("");

		//first line filler
		c.weightx = 0.5;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.ipady = 5;
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 0;
		m_RestorationListInnerPanel.add(infoLabel,c);

		c.insets = new Insets(0,10,0,10);


		//RESTORATION TOPIC PANEL
		JPanel restorationsTopicPanel 	= PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		restorationsTopicPanel.setBorder(new TitledBorder(""));
		JLabel nameLabel = new JLabel(ResImg3D.L_RESTORATIONS);
		restorationsTopicPanel.add(PanelFactory.createFillerX(5));
		restorationsTopicPanel.add(nameLabel);
		restorationsTopicPanel.setBackground(LAFConstants.TAB_BLUE);
		restorationsTopicPanel.setMinimumSize(m_restorationTopicDims);
		restorationsTopicPanel.setMaximumSize(m_restorationTopicDims);
		restorationsTopicPanel.setSize(m_restorationTopicDims);
		restorationsTopicPanel.setPreferredSize(m_restorationTopicDims);

		c.gridy = 1;
		m_RestorationListInnerPanel.add(restorationsTopicPanel, c);


		//RESTORATIONS LIST
		ArrayList<OrderRestoration> restorations = new ArrayList<OrderRestoration>();
		if (m_order != null) {
			restorations = m_order.getRestorations();
		}
		
		if (restorations != null && restorations.size() > 0) {

			int i = 1;
			for (final OrderRestoration restoration : restorations) {
				JPanel restoration1Panel 		= PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
				restoration1Panel.setBackground(Color.WHITE);
				
				restoration1Panel.setBorder(BorderFactory.createMatteBorder(0,1,1,1, LIST_BORDER_COLOR));
				restoration1Panel.setMinimumSize(m_restorationRowDims);
				restoration1Panel.setMaximumSize(m_restorationRowDims);
				restoration1Panel.setSize(m_restorationRowDims);
				restoration1Panel.setPreferredSize(m_restorationRowDims);

				Tooth tooth = restoration.getSelectedTooth();
				// Each tooth is switched to the configured numbering system before its label is
				// built, so the number shown follows the current setting.
				int defaultToothNumbering = RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0);
				tooth.resetToothNumberingSystem(defaultToothNumbering);
				
				Indication indication 	= restoration.getSelectedIndication();
				Material material 		= restoration.getSelectedMaterial();
				Shade shade 			= restoration.getSelectedShade();
				String restorationDescText		= restoration.getDescription();

				// The shade part is left out entirely when no shade is chosen. A label then looks
				// like "1 - <tooth> - <indication> - <material> - <description>", with bridges
				// using their full bridge name as the indication.
				String shadeName = (shade != null) ? " - " + shade.getName() : "";
				String indicationName = indication.isBridge() ? indication.getBridgeFullName() :  indication.getIndicationName();
				String labelText = i + " - " 
						+ tooth.getToothNumberInCurrentSystem() 
						+ " - " + indicationName 
						+ " - " + material.getName() 
						+ shadeName
						+ " - " + restorationDescText;

				JLabel restorationContent1 		= new JLabel(labelText);

				//pixel based text shortening
				labelText = UITools.shortenStringToPixels (labelText, "...", restorationContent1.getFont(), (int)m_restorationLabelDims.getWidth());

				labelText = "<html>" + labelText;
				//Check for implants
				if (indication.isCanHaveImplant() && indication.getOrderImplant() != null) {
					OrderImplant orderImplant = indication.getOrderImplant();
					labelText += "<br /> &nbsp;&nbsp;&nbsp; IMPLANT: " + orderImplant.toString();
				}
				
				labelText += " </html>";
				
				restorationContent1.setText(labelText);
				restorationContent1.setBackground(Color.WHITE);
				restorationContent1.setMinimumSize(m_restorationLabelDims);
				restorationContent1.setMaximumSize(m_restorationLabelDims);
				restorationContent1.setSize(m_restorationLabelDims);
				restorationContent1.setPreferredSize(m_restorationLabelDims);

				restoration1Panel.add(PanelFactory.createFillerX(5));
				restoration1Panel.add(restorationContent1);
				restoration1Panel.setBackground(Color.WHITE);

				JButton editButton = new JButton(ResImg3D.L_EDIT);
				editButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						// The one-argument overload opens the add dialog on this restoration for
						// editing; the dialog then calls updateRestorationList.
						m_addRestorationDlg.openDialogWithRestoration(restoration);
					}
				});

				JButton removeButton = new JButton(ResImg3D.L_REMOVE);
				removeButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						//BRIDGE ORDER REMOVAL
						
						Tooth currTooth = restoration.getSelectedTooth();
						OrderRestoration refBridgeRestoration = null;
						
						// check gather relevant values
						ArrayList<OrderRestoration> orderRestorations = m_order.getRestorations();
						for (OrderRestoration orderRestoration : orderRestorations) {

							Tooth refTooth = orderRestoration.getSelectedTooth();
							Indication refIndication = orderRestoration.getSelectedIndication();
							if (currTooth != null && refTooth != null  && refIndication != null) {
								if (refIndication.isBridge() 
										&& refTooth.getToothNumber() == currTooth.getToothNumber() // important!
										&& orderRestoration != restoration) 
								{ 
									refBridgeRestoration = orderRestoration;
									break;
								}	
							}
						}

						String confirmRemoveBridge 		= ResImg3D.MSG_REMOVING_BRIDGE_CONFIRM;
						String confirmRemoveRestoration = ResImg3D.MSG_REMOVING_RESTORATION_CONFIRM;

						//Conditional for Bridge removal. Expects for a bridge, that the pontic has the same tooth number as one support.
						if (refBridgeRestoration != null)
						{
							String[] options = {ResImg3D.L_REMOVE, ResImg.L_CANCEL};

							String httpConfirmText = "<html>" + confirmRemoveBridge + "<br />" + confirmRemoveRestoration + "</html>"; 

							int selection = JOptionPane.showOptionDialog(
									CadCamOrderForm.this.m_owner,
									httpConfirmText,
									ResImg3D.L_REMOVE_RESTORATION,
									JOptionPane.YES_NO_CANCEL_OPTION,
									JOptionPane.QUESTION_MESSAGE,
									null,
									options,
									options[0]);

							// Only the first option ("Remove") goes on; cancelling or closing the
							// prompt leaves both restorations in place.
							if (selection != 0) return;
							m_order.removeRestoration(refBridgeRestoration);
							m_order.removeRestoration(restoration);
							// The list is rebuilt from the order, which discards these buttons and
							// their listeners along with the old rows.
							updateRestorationList();

						} else {

							String[] options = {ResImg3D.L_REMOVE, ResImg.L_CANCEL};
							int selection = JOptionPane.showOptionDialog(
									CadCamOrderForm.this.m_owner,
									confirmRemoveRestoration,
									ResImg3D.L_REMOVE_RESTORATION,
									JOptionPane.YES_NO_CANCEL_OPTION,
									JOptionPane.QUESTION_MESSAGE,
									null,
									options,
									options[0]);

							// Any answer other than the first option keeps the restoration.
							if (selection != 0) return;
							m_order.removeRestoration(restoration);
							updateRestorationList();
						}
					}
				});

				restoration1Panel.add(Box.createHorizontalGlue());
				restoration1Panel.add(editButton);
				restoration1Panel.add(removeButton);
				restoration1Panel.add(PanelFactory.createFillerX(15));

				c.gridy = 2 + i*2;
				c.gridheight = 1;
				m_RestorationListInnerPanel.add(restoration1Panel, c);
				i++;
			}
		} else { //if no restorations, display default text
			JPanel restoration1Panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			restoration1Panel.setBackground(Color.WHITE);
			restoration1Panel.setBorder(BorderFactory.createMatteBorder(0,1,1,1, LIST_BORDER_COLOR));
			JLabel restorationContent1 = new JLabel(ResImg3D.L_NO_RESTORATIONS);
			restorationContent1.setBackground(Color.WHITE);
			restorationContent1.setMinimumSize(m_restorationRowDimsLess);
			restorationContent1.setMaximumSize(m_restorationRowDimsLess);
			restorationContent1.setSize(m_restorationRowDimsLess);
			restorationContent1.setPreferredSize(m_restorationRowDimsLess);
			restoration1Panel.add(PanelFactory.createFillerX(5));
			restoration1Panel.add(restorationContent1);
			restoration1Panel.setBackground(Color.WHITE);
			c.gridy = 2;
			c.gridheight = 2;
			m_RestorationListInnerPanel.add(restoration1Panel, c);

		}

		// The scroll pane is transparent and borderless, so the white list and header blend into
		// the holder. Only vertical scrolling is allowed, because the labels are already shortened
		// to the row width.
		JScrollPane sp = new JScrollPane();
		sp.setBackground(Color.WHITE);
		sp.getViewport().add(m_RestorationListInnerPanel);
		sp.setOpaque(false);
		sp.getViewport().setOpaque(false);
		sp.setViewportBorder(null);
		sp.setBorder(null);
		sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		sp.setMinimumSize(m_restorationListDims);
		sp.setMaximumSize(m_restorationListDims);
		sp.setSize(m_restorationListDims);
		sp.setPreferredSize(m_restorationListDims);

		m_RestorationListPanel.add(sp);
		return m_RestorationListPanel;
	}






	/**
	 * Creates panel order info
	 */
	private JPanel createOrderInfoPanel() {

		// Lays out two horizontal rows with 50-pixel gaps: patient beside referring clinic, then
		// receiving lab beside order dates, with the notes panel underneath. Building these panels
		// is what creates the field members that the fill and save code use.
		JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		JPanel patientInfoPanel = patientInfoPanel();
		JPanel referringListPanel = referringInfoPanel();

		JPanel infoInputPanelHolder = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		infoInputPanelHolder.add(patientInfoPanel);
		infoInputPanelHolder.add(PanelFactory.createFillerX(50));

		infoInputPanelHolder.add(referringListPanel);
		basePanel.add(infoInputPanelHolder);

		JPanel receiverInfoPanel = receiverInfoPanel();
		JPanel orderInfoPanel = orderInfoPanel();

		JPanel orderInputPanelHolder = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);


		orderInputPanelHolder.add(receiverInfoPanel);
		orderInputPanelHolder.add(PanelFactory.createFillerX(50));

		orderInputPanelHolder.add(orderInfoPanel);
		basePanel.add(orderInputPanelHolder);


		JPanel commentInfoPanel = commentPanel();  
		basePanel.add(commentInfoPanel);

		return basePanel;
	}




	/**
	 * Creates panel for order info
	 * 
	 * @return panelOrderInfo
	 */
	private JPanel orderInfoPanel() {

		// Builds the order and shipping date pickers that updateMainPageInfosToOrder reads from.
		TitledGridBagPanel infoPanel = new TitledGridBagPanel(m_infoAreaDim4, ResImg3D.L_ORDER_INFO, 70,8,false);
		infoPanel.setColor(Color.WHITE);
		JPanel basePanel = infoPanel.getSelectionPanelGridbag();
		TwoColumnPanel panel = new TwoColumnPanel();
		panel.setBackground(Color.WHITE);

		//date
		JLabel dateLabel = new JLabel(ResImg3D.L_ORDER_DATE);
		dateLabel.setForeground (TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR);
		// The order date picker covers the years 2000 to 2100 and starts at today, so a new order
		// is dated today unless changed.
		m_OrderDateCombo = new DateComboBox(2000,2100,true);
		m_OrderDateCombo.setOpaque(false);
		m_OrderDateCombo.setDate(Calendar.getInstance());
		
		panel.addRow(dateLabel, m_OrderDateCombo);

		JLabel shippingDateLabel = new JLabel(ResImg3D.L_SHIPPING_DATE);
		shippingDateLabel.setForeground (TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR);
		// The shipping picker starts at 2015 and is given no date here, so it shows the
		// DateComboBox default until a stored date is restored.
		m_shippingDateCombo = new DateComboBox(2015,2100,true);
		panel.addRow(shippingDateLabel, m_shippingDateCombo);

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 0; c.ipadx = 0; c.ipady = 0;
		// A gridwidth and gridheight of 0 equal GridBagConstraints.REMAINDER, making the
		// two-column panel the last cell in both its row and its column.
		c.gridheight = 0; c.gridwidth = 0; c.anchor = GridBagConstraints.NORTHEAST;
		c.weightx = 1; c.weighty = 1; c.fill = GridBagConstraints.HORIZONTAL;
		basePanel.add(panel, c);
		return infoPanel;
	}


	/**
	 * Creates panel for comment info
	 * 
	 * @return panelComment
	 */
	private JPanel commentPanel() {

		TitledGridBagPanel infoPanel = new TitledGridBagPanel(m_commentAreaDim,ResImg.L_COMMENTS,0,8,false);
		infoPanel.setColor(Color.WHITE);
		JPanel basePanel = infoPanel.getSelectionPanelGridbag();

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;

		JPanel vertPanel 		= PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		vertPanel.setBackground(Color.WHITE);

		JPanel horPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		horPanel.setBackground(Color.WHITE);

		//scrollable text fields
		//Scroll pane for notes
		JScrollPane scrPanel 		= new JScrollPane();
		// The 1x1 row and column hint does not set the size; the fixed 928x94 scroll pane does,
		// and text wraps at word boundaries inside it.
		m_notesTextArea 			= new JTextArea(1,1);
		m_notesTextArea.setLineWrap(true);
		m_notesTextArea.setWrapStyleWord(true);
		//scroll working options
		scrPanel.getViewport().add(m_notesTextArea);
		scrPanel.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrPanel.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrPanel.setPreferredSize(m_textAreaSize);
		scrPanel.setMinimumSize(m_textAreaSize);
		scrPanel.setMaximumSize(m_textAreaSize);
		scrPanel.setSize(m_textAreaSize);

		horPanel 		= PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		horPanel.setBackground(Color.WHITE);
		// The glue before the scroll pane pushes it to the right edge of the row.
		horPanel.add(Box.createHorizontalGlue());
		horPanel.add(scrPanel);
		vertPanel.add(horPanel);

		JPanel outerHorPanel 		= PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		outerHorPanel.setBackground(Color.WHITE);
		outerHorPanel.add(vertPanel);
		outerHorPanel.add(PanelFactory.createFillerX(0));

		c.insets 		= new Insets(0,10,0,2);
		c.weightx 		= 0.5;
		c.fill 			= GridBagConstraints.HORIZONTAL;
		c.ipady 		= 0;
		c.gridwidth 	= 1;
		c.gridwidth 	= 1;
		c.gridheight 	= 1;
		c.gridy 		= 0;
		c.gridx 		= 0;
		basePanel.add(outerHorPanel, c);

		return infoPanel;
	}





	/**
	 * Creates panel for receiver info
	 * 
	 * @return panelReceiverInfo
	 */
	private JPanel receiverInfoPanel() {

		TitledGridBagPanel infoPanel = new TitledGridBagPanel(m_infoAreaDim3, ResImg3D.L_RECEIVING_LAB_INFO, 72,8,false);
		infoPanel.setColor(Color.WHITE);
		JPanel basePanel = infoPanel.getSelectionPanelGridbag();
		TwoColumnPanel panel = new TwoColumnPanel();
		panel.setBackground(Color.WHITE);
		
		JLabel nameLabel = new JLabel(ResImg3D.TIP_NAME);
		nameLabel.setForeground (TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR);
		m_receivingLabField = new HintTextField(20, 0, ResImg3D.TIP_NAME);
		// Each text field in this form accepts at most 50 characters, except the patient age
		// field, which accepts 5.
		m_receivingLabField.setMaxLength(50);

		panel.addRow(nameLabel, m_receivingLabField);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 0; c.ipadx = 0; c.ipady = 0;
		c.gridheight = 0; c.gridwidth = 0; c.anchor = GridBagConstraints.NORTHEAST;
		c.weightx = 1; c.weighty = 1; c.fill = GridBagConstraints.HORIZONTAL;
		basePanel.add(panel, c);
		return infoPanel;
	}





	/**
	 * Creates panel for referring clinic info
	 * 
	 * @return panelReferring
	 */
	private JPanel referringInfoPanel() {
		TitledGridBagPanel infoPanel = new TitledGridBagPanel(m_infoAreaDim2,ResImg.L_CLINIC,97,8,false);

		infoPanel.setColor(Color.WHITE);
		JPanel basePanel = infoPanel.getSelectionPanelGridbag();
		TwoColumnPanel panel = new TwoColumnPanel();
		panel.setBackground(Color.WHITE);
		JLabel nameLabel = new JLabel(ResImg3D.TIP_NAME);
		nameLabel.setForeground (TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR);
		m_clinicField = new HintTextField(20, 0, ResImg3D.TIP_NAME);
		m_clinicField.setMaxLength(50);
		
		panel.addRow(nameLabel,m_clinicField);
		JLabel emailLabel = new JLabel(ResImg3D.L_CONTACT_EMAIL);
		emailLabel.setForeground (TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR);
		m_emailField = new HintTextField(20, 0, "example@email.com");
		m_emailField.setMaxLength(50);
		
		panel.addRow(emailLabel,m_emailField);
		JLabel dentistLabel = new JLabel(ResImg3D.L_CONTACT_NAME);
		dentistLabel.setForeground (TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR);
		m_dentistField = new HintTextField(20, 0, ResImg3D.TIP_NAME);
		m_dentistField.setMaxLength(50);
		
		panel.addRow(dentistLabel,m_dentistField);

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 0; c.ipadx = 0; c.ipady = 0;
		c.gridheight = 0; c.gridwidth = 0; c.anchor = GridBagConstraints.NORTHEAST;
		c.weightx = 1; c.weighty = 1; c.fill = GridBagConstraints.HORIZONTAL;
		basePanel.add(panel, c);
		return infoPanel;
	}





	/**
	 * creates panel for patient info
	 * 
	 * @return panelPatient
	 */
	private JPanel patientInfoPanel() {

		TitledGridBagPanel patientInfoPanel = new TitledGridBagPanel(m_infoAreaDim,ResImg.L_PATIENT,70,8,false);
		patientInfoPanel.setColor(Color.WHITE);
		JPanel basePanel = patientInfoPanel.getSelectionPanelGridbag();
		TwoColumnPanel panel = new TwoColumnPanel();
		panel.setBackground(Color.WHITE);

		JLabel patNameLabel = new JLabel(ResImg3D.TIP_NAME);
		patNameLabel.setForeground (TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR);
		m_patNameField = new HintTextField(21, 0, ResImg3D.TIP_NAME);
		m_patNameField.setMaxLength(50);
		
		panel.addRow(patNameLabel,m_patNameField);
		JLabel patIdLabel = new JLabel(ResImg3D.L_PATIENT_ID);
		patIdLabel.setForeground (TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR);
		m_patIdField = new HintTextField(21, 0, ResImg3D.L_PATIENT_ID);
		m_patIdField.setMaxLength(50);
		
		panel.addRow(patIdLabel,m_patIdField);
		JLabel patAgeLabel = new JLabel(ResImg3D.L_PATIENT_AGE);
		patAgeLabel.setForeground (TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR);
		m_patAgeField = new HintTextField(6, 4, ResImg3D.L_PATIENT_AGE);
		m_patAgeField.setMaxLength(5);
		
		panel.addRow(patAgeLabel,m_patAgeField);
		JLabel patGenderLabel = new JLabel(ResImg3D.L_PATIENT_GENDER);
		patGenderLabel.setForeground (TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR);
		// The combo shows GENDER_STRINGS. The selection is translated to and from codes through
		// ResResource.GENDER_CODES in fillPatientInfo, refillInfoInputFields and
		// updateMainPageInfosToOrder.
		m_comboGender = PanelFactory.createComboBox(ResResource.GENDER_STRINGS);
		
		panel.addRow(patGenderLabel,m_comboGender);

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 0; c.ipadx = 0; c.ipady = 0;
		c.gridheight = 0; c.gridwidth = 0; c.anchor = GridBagConstraints.NORTHEAST;
		c.weightx = 1; c.weighty = 1; c.fill = GridBagConstraints.HORIZONTAL;
		basePanel.add(panel, c);
		return patientInfoPanel;
	}





	/**
	 * Generates panel for add restoration button
	 */
	private JPanel createAddRestorationPanel() {
		JPanel addRestorationButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		// The leading spaces keep the text apart from the left-aligned icon.
		m_addButton = new JButton("    " + ResImg3D.L_ADD_RESTORATION);
		m_addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// A null restoration opens the dialog for a new restoration; the dialog reports
				// back through updateRestorationList.
				m_addRestorationDlg.openDialogWithRestoration(null);
			}
		});

		PanelFactory.createBlueFlatButton(m_addButton, null);

		Dimension buttonDim = new Dimension(210,36);
		m_addButton.setPreferredSize(buttonDim);
		m_addButton.setSize(buttonDim);
		m_addButton.setMinimumSize(buttonDim);
		m_addButton.setMaximumSize(buttonDim);

		// The icon is looked up next to the ResImg class. When the resource is missing, a
		// placeholder icon is used instead and the button still gets an icon.
		URL iconPath	= ResImg.class.getResource("addplus-24.png");
		if (iconPath == null) m_addButton.setIcon(cyrerex.ImageFactory.getPlaceholderIcon("addplus-24.png")); else // blank placeholder without the picture
		m_addButton.setIcon(new ImageIcon(iconPath));
		m_addButton.setHorizontalAlignment(SwingConstants.LEFT);

		Font defFont = m_addButton.getFont();
		// Keeps the button's default font family and style and only raises the size to 15 points.
		Font newFont = new Font(defFont.getName(), defFont.getStyle(), 15);
		m_addButton.setFont(newFont);


		addRestorationButtonPanel.add(PanelFactory.createFillerY(5));
		JPanel addButtonPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		addButtonPanel.add(PanelFactory.createFillerX(8));
		addButtonPanel.add(m_addButton);
		addRestorationButtonPanel.add(addButtonPanel);

		return addRestorationButtonPanel;
	}

	/**
	 * After operating on restorations in add dialog this is called to update the bottom part
	 */
	@Override
	public void updateRestorationList() {
		// Removes the old list panel, rebuilds it (which reassigns m_RestorationListPanel), adds
		// the new one and packs again. It depends on createGUI having created the holder, and it
		// is called both by the add dialog and by this form's Remove buttons.
		m_RestorationListPanelHolder.remove(m_RestorationListPanel);
		createRestorationListPanel();
		m_RestorationListPanelHolder.add(m_RestorationListPanel);
		this.pack();
		this.validate();
	} 

}
