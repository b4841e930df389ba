/*
 * Modal order dialog that collects delivery, payment, product and optional billing or dealer
 * details. It remembers them per workstation and, on confirmation, writes them to a key=value text
 * file that is stored as a binary image attached to a parent image. The constructor builds the
 * form, prefills fields from numbered local settings and the current patient, and keeps OK
 * disabled until the agreement box is ticked over a complete form. Billing and dealer details are
 * entered in two nested dialogs that edit the class's static text fields, so onOK reads whatever
 * those fields hold. storeTemplate writes field values back to the same setting numbers, and
 * saveOrderFileAsBinaryImage either updates the order image already linked to the parent or
 * inserts a new one in its own image group.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import belsatec.tools.DbTools;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

import vallanix.res.ResourceLabels;

import ralradex.res.ResCountry;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.StrTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;

import sellemex.tools.ImageTools;
import sellemex.types.CImage;
import sellemex.types.CImageGroup;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageGroupElem;
import sellemex.typesg.ImageInfo;

import solmetra.types.CPatient;

/**
 * Builds on RxDialog, whose addOkCancelPanel, m_ButtonOK, m_ButtonPanel, m_TitleLabel, onOK and
 * getReturnValue are used throughout; the nested billing and dealer dialogs use the same base.
 */
public class ProModelOrderForm extends RxDialog {
    /**
     * Source of the app frame, the current patient, the imaging and base proxies, the workstation
     * and the current user; every server call in this class goes through it.
     */
    Img3DModule m_Module = null;
    ImageController m_ImageController = null;
    
    String m_FileName	= null;  
    /**
     * Created late in the constructor; apart from onOK, its action is the only code that enables
     * or disables the OK button after construction.
     */
    JCheckBox m_Agreement = null;
    static boolean m_StoreTemplate = false;  
    
    /**
     * When true, checkMandatoryFields stops after the two name checks, and onOK starts the file
     * with a marker line.
     */
    boolean m_TroubleShoot = false; // mode for troubleshooting, does not need to fill in all fields 
    /**
     * Every form field is static, so its text belongs to the class rather than to one dialog. A
     * value typed in one form is still there when the next form opens, unless setSaved finds a
     * stored setting for it. The nested billing and dealer dialogs edit these same objects, which
     * is how their input reaches onOK.
     */
    static RxTextField m_Title = new RxTextField(9);
    static RxTextField m_Company = new RxTextField(30);
    static RxTextField m_FirstName = new RxTextField(9);
    static RxTextField m_LastName = new RxTextField(13);
    static RxTextField m_Address1 = new RxTextField(30);
    static RxTextField m_Address2 = new RxTextField(30);
    static RxTextField m_Postcode = new RxTextField(13);
    static RxTextField m_City = new RxTextField(13);
    static RxTextField m_State = new RxTextField(30);
    static RxTextField m_Country = new RxTextField(30);
    static RxTextField m_Email = new RxTextField(30);
    static RxTextField m_Tele = new RxTextField(13);
    static RxTextField m_Fax = new RxTextField(13);
    /**
     * Prefilled in the constructor with the patient's display ID; mandatory, and written as
     * PROMODELID.
     */
    static RxTextField m_ProModelID = new RxTextField(30);
    static RxTextField m_Reference = new RxTextField(30);
    /**
     * Loaded from settings 103 and 104 and stored back by storeTemplate(0); onOK writes the notes
     * area's text as COMMENTS instead.
     */
    static RxTextField m_Notes1 = new RxTextField(30);
    static RxTextField m_Notes2 = new RxTextField(30);
    /**
     * Shown in place of m_Country. Its action listener copies the chosen entry's text into
     * m_Country, and that field is the value that is checked, stored and written.
     */
    static JComboBox m_CountryCB;

    /**
     * Free text written as COMMENTS; it is neither loaded from nor stored to settings.
     */
    static JTextArea m_NotesArea;
    
    static JButton m_PricingInfo;
    
    // Billing address if needed
    static RxTextField m_BillingAddress1 = new RxTextField(30);
    /**
     * Billing fields are edited only in the BillingInfo dialog. onOK writes them under BILLING_
     * keys whether or not that dialog was opened, so untouched ones come out as whatever text the
     * static fields hold, often empty.
     */
    static RxTextField m_BillingAddress2 = new RxTextField(30);
    static RxTextField m_BillingPostcode = new RxTextField(13);
    static RxTextField m_BillingCity = new RxTextField(13);
    static RxTextField m_BillingState = new RxTextField(30);
    static RxTextField m_BillingCountry = new RxTextField(30);
    static RxTextField m_BillingReference = new RxTextField(30);
    
    // Dealer info if needed
    static RxTextField m_DealerCompany = new RxTextField(30);
    /**
     * Dealer fields are edited only in the DealerInfo dialog and, like the billing fields, are
     * always written by onOK under DEALER_ keys.
     */
    static RxTextField m_DealerAddress1 = new RxTextField(30);
    static RxTextField m_DealerAddress2 = new RxTextField(30);
    static RxTextField m_DealerPostcode = new RxTextField(13);
    static RxTextField m_DealerCity = new RxTextField(13);
    static RxTextField m_DealerState = new RxTextField(30);
    static RxTextField m_DealerCountry = new RxTextField(30);
    static RxTextField m_DealerReference = new RxTextField(30);
    static RxTextField m_DealerContactPerson = new RxTextField(30);
    
    
    /**
     * Product checkboxes are created anew on each constructor run, so unlike the text fields they
     * start unticked every time; onOK writes each one as Yes or No.
     */
    static JCheckBox m_Maxilla_custom_implants;
    static JCheckBox m_MaxillaCustomGuide;
    static JCheckBox m_FinalSplint;
    static JCheckBox m_InterimSplint;
    
    static JCheckBox m_MandibleCustomImplants;
    static JCheckBox m_MandibleCustomGuides;
    
    static JCheckBox m_FinalSplint_UserRomexisDesign;
    static JCheckBox m_InterimSplint_UserRomexisDesign;



    // Prepayment and deliver to one address only if needed
    static JRadioButton m_SameAddress;
    /**
     * The two options form one ButtonGroup. Their selection decides whether the billing-address
     * button is enabled and is remembered as setting 106, where 1 means same address.
     */
    static JRadioButton m_DifferentAddress;

    /**
     * Payment choice, initialised from setting 107 and written by onOK as one of two fixed
     * strings; choosing a different billing address forces the dealer-invoice option.
     */
    static JRadioButton m_PaymentUPS;
    static JRadioButton m_PaymentDEA;
    
    /**
     * Image the order file is attached to; saveOrderFileAsBinaryImage searches its image groups
     * for an earlier order and adds a new group to it when there is none.
     */
    CImage           m_parentImage = null;    
    
    
    /**
     * Builds the whole form, prefills it and leaves OK disabled; the order is written and stored
     * later by onOK.
     */
    public ProModelOrderForm(Img3DModule module, ImageController imageController, CImage parentCimage)  {
        super(module.getAppFrame(), "              " + ResImg3D.L_ORDER_FORM, true, true);
        
        m_Module = module;
        m_ImageController = imageController;
        m_parentImage = parentCimage;
                
        // The combo is preselected from the configured environment country through the parallel
        // code list, and its text seeds m_Country before any saved country is applied further
        // down.
        m_CountryCB =PanelFactory.createComboBox(ResCountry.COUNTRY_STRINGS);
        String strCountry = RxSettings.getGS(RxSettings.KEY_GS_ENV_COUNTRY,"");
        UITools.setComboBoxSelection(m_CountryCB, ResCountry.COUNTRY_CODES, strCountry);
        Object sel = m_CountryCB.getSelectedItem();
        if (sel != null) m_Country.setText(sel.toString());
        
        boolean createState = (RxSettings.getGN(RxSettings.KEY_GN_REG_SHOW_STATE, 1) == 1);
        
        // A configured label replaces the default state caption; a null or blank value, checked
        // after trimming, keeps ResImg3D.L_STATE.
        String stateLabel = RxSettings.getGS(RxSettings.KEY_GS_REG_STATE_LABEL,"");
        if (stateLabel == null || stateLabel.trim().length() < 1) {
            stateLabel = ResImg3D.L_STATE;
        }
            
        // One caption per row, in the same order as comps below. The blank caption belongs to the
        // second address line, and the name, postcode and phone rows each carry a second field
        // with its own inline label.
        String [] labels = {ResourceLabels.L_Title,
                            ResImg3D.L_FIRSTNAME,
                            ResImg3D.L_COMPANY,
                            ResImg3D.L_ADDRESS,
                            "        ",
                            ResImg3D.L_POSTCODE,
                            stateLabel,

                            ResImg3D.L_COUNTRY,
                            ResImg3D.L_EMAIL,
                            ResImg3D.L_TELE,
                            ResImg3D.L_PROMODEL_ID,
                            ResImg3D.L_NOTES,
                            ResImg3D.L_REFERENCE,
                            ResImg3D.L_PRICING_INFO                            
                            };
        // Per-row flags for createInputPanel, indexed like labels; only 14 rows exist, so entries
        // 14 and 15 stay false. The bold rows are those checkMandatoryFields enforces: 1 names, 2
        // company, 3 first address line, 5 postcode and city, 7 country, 8 email, 10 ID and 12
        // reference. This matches the message that mandatory fields are shown in bold.
        boolean [] bools = new boolean[16]; 
        boolean [] bolded = new boolean[16];                 
        bolded[0] = false;
        bolded[1] = true;
        bolded[2] = true;
        bolded[3] = true;
        bolded[4] = false;
        bolded[5] = true;
        bolded[6] = false;
        bolded[7] = true;
        bolded[8] = true;
        bolded[9] = false;
        bolded[10] = true;
        bolded[11] = false;
        bolded[12] = true;
        bolded[13] = false;
        bools[10] = true;
        bools[13] = true;

        // stich nameline
        JPanel namepanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JLabel lastname = new JLabel(ResImg3D.L_LASTNAME);
        // Bold because last name is mandatory as well; the city caption below gets the same
        // treatment, while the optional fax caption keeps the plain font.
        lastname.setFont(lastname.getFont().deriveFont(Font.BOLD));
        namepanel.add(m_FirstName);
        namepanel.add(Box.createHorizontalStrut(6));
        namepanel.add(lastname);
        namepanel.add(Box.createHorizontalStrut(2));
        namepanel.add(m_LastName);
        
        // stich postcode/city line
        JPanel postcodepanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JLabel city = new JLabel(ResImg3D.L_CITY);
        city.setFont(city.getFont().deriveFont(Font.BOLD));
        postcodepanel.add(m_Postcode);
        postcodepanel.add(Box.createHorizontalStrut(2));
        postcodepanel.add(city);
        postcodepanel.add(Box.createHorizontalStrut(2));
        postcodepanel.add(m_City);
        
        // stich tele/fax line
        JPanel telepanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JLabel fax = new JLabel(ResImg3D.L_FAX);

        telepanel.add(m_Tele);
        telepanel.add(Box.createHorizontalStrut(2));
        // Glue between the phone field and the fax caption lets BoxLayout push fax to the right
        // when the row is wider than its contents.
        telepanel.add(Box.createHorizontalGlue());
        telepanel.add(fax);
        telepanel.add(Box.createHorizontalStrut(2));
        telepanel.add(m_Fax);
        
        JPanel notespanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        // Three rows by 30 columns with word wrapping. With horizontal scrolling off and the
        // vertical bar always shown, long text wraps and scrolls down instead of widening the
        // dialog.
        m_NotesArea = new JTextArea(3, 30);
        m_NotesArea.setWrapStyleWord(true);
        m_NotesArea.setLineWrap(true);
        JScrollPane pane = new JScrollPane(m_NotesArea);
            
        pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);            
        notespanel.add(pane);
        
        m_PaymentUPS = new JRadioButton(ResImg3D.L_PAYMENT_UPS);
        m_PaymentDEA = new JRadioButton(ResImg3D.L_PAYMENT_DEA);
        // Grouping makes the two payment options mutually exclusive; the group starts with neither
        // selected, and the selection is set later from setting 107.
        ButtonGroup bga1 = new ButtonGroup();
        bga1.add(m_PaymentUPS);
        bga1.add(m_PaymentDEA);

    
        m_PricingInfo = new JButton(ResImg3D.L_PRICING_INFO_GET);
        // Opens the price list through DesktopWrapper.browse and falls back to showing the address
        // in a message when that fails.
        m_PricingInfo.addActionListener(new ActionListener() {    
		    @Override
		    public void actionPerformed(ActionEvent ae) {
		        // The price-list address comes from a global setting, with a built-in default when
		        // none is configured.
		        String url = RxSettings.getGS(RxSettings.KEY_GS_REG_PROMODEL_PRICE_LIST, "http://www.dental-models.example/pricing");
		        boolean success = false;
		        try {
			        DesktopWrapper dw = new DesktopWrapper();
		            dw.browse(url);
		            success = true;
		        }
		        catch (Throwable t) {
		            // Any Throwable from creating the wrapper or browsing is logged and leaves
		            // success false, so the fallback below runs.
		            RxLogWriter.LOG.error(t);                        
		            RxLogWriter.LOG.info("ProModel:ProModel() - Failed to open browser: " + t.getMessage());
		            success = false;
		        }
		        // The fallback shows the address in a message dialog so it can be opened by hand;
		        // a failure here is only logged.
		        if (!success) {
		            try {
		                JOptionPane.showMessageDialog(m_Module.getAppFrame(), 
		                            ResImg3D.L_PRICELIST_FOUND_AT + "\n" + url);
		            }
		            catch(Exception e) {RxLogWriter.LOG.catching(e);}                
		        }
		    }
        });                    
        
        // The row holds the pricing button, centred vertically in its own column, and, beyond glue
        // and an 8-pixel strut, a column with the two payment options.
        JPanel pricingpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JPanel pricingpanel1 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JPanel pricingpanel2 = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        
        pricingpanel.add(pricingpanel1);
        pricingpanel.add(Box.createHorizontalGlue());
        pricingpanel.add(Box.createHorizontalStrut(8));
        pricingpanel.add(Box.createHorizontalGlue());
        pricingpanel.add(pricingpanel2);    
        
        pricingpanel1.add(Box.createVerticalGlue());
        pricingpanel1.add(m_PricingInfo);
        pricingpanel1.add(Box.createVerticalGlue());

        m_PaymentUPS.setToolTipText(ResImg3D.TIP_PAYMENT);

        pricingpanel2.add(m_PaymentDEA);
        pricingpanel2.add(m_PaymentUPS);
        
        // Row components for createInputPanel, paired by index with labels. m_CountryCB takes row
        // 7, so m_Country itself is never on screen.
        JComponent [] comps = {m_Title,
                                namepanel,
                                m_Company,  
                                m_Address1,
                                m_Address2,
                                postcodepanel,
                                m_State,
                                m_CountryCB,
                                m_Email,
                                telepanel,
                                m_ProModelID,
                                
                                notespanel,
                                m_Reference,
                                pricingpanel};

        // This reaches only fields that are direct row components. Fields nested in the name,
        // postcode and phone rows, and the hidden m_Country, are set explicitly below, so every
        // field gets the same 100-character limit.
        for (JComponent comp : comps) {
            if (comp instanceof RxTextField) {
                RxTextField tf = (RxTextField)comp;
                tf.setMaxLength(100);
            }
        }       
   
        m_Country.setMaxLength(100);            
        m_FirstName.setMaxLength(100);                
        m_LastName.setMaxLength(100);  
        m_Postcode.setMaxLength(100);
        m_City.setMaxLength(100);
        m_Tele.setMaxLength(100);
        m_Fax.setMaxLength(100);
    
        // saved date taken from template        
        setSaved(m_Title, 105);
        // Each field is filled from the value stored under its settings number: 90 company, 91 and
        // 92 names, 93 and 94 address lines, 95 postcode, 96 city, 97 country, 98 state, 99 email,
        // 100 phone, 101 fax, 103 and 104 notes, 105 title. Most of these numbers are written back
        // by storeTemplate(0). Because this runs after the environment default, a saved country
        // replaces it.
        setSaved(m_FirstName, 91);
        setSaved(m_LastName, 92);
        setSaved(m_Company, 90);
        setSaved(m_Address1, 93);
        setSaved(m_Address2, 94);
        setSaved(m_Postcode, 95);
        setSaved(m_City, 96);
        setSaved(m_State, 98);
        setSaved(m_Country, 97);
        setSaved(m_Email, 99);
        setSaved(m_Tele, 100);
        setSaved(m_Email, 99);
        setSaved(m_Fax, 101);
        setSaved(m_Notes1, 103);
        setSaved(m_Notes2, 104);
    
        
        // Patient id as proposal
        String patid = m_Module.m_CPatient.getDispID(RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0));
        if (patid != null) m_ProModelID.setText(patid);

        m_ProModelID.setToolTipText(ResImg3D.TIP_ID_FOR_PROMODEL);
        m_Reference.setToolTipText(ResImg3D.TIP_OWN_REF_FOR_ORDER_PROCESSING);            
        m_NotesArea.setToolTipText(ResImg3D.TIP_SPECIAL_PROMODEL_REQUESTS);            

        // keep the country text field in sync with the combo box
        m_CountryCB.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent ae) {
                Object o = m_CountryCB.getSelectedItem();
                if (o != null) m_Country.setText(o.toString());                
            }
        });
        
        // Moves the combo to the entry whose text equals m_Country, ignoring case. For example, a
        // saved "finland" selects an entry "Finland", and the listener then stores "Finland". With
        // no match, the combo keeps its environment-based choice while m_Country keeps the saved
        // text, so the two can differ.
        for (int i = 0; i < m_CountryCB.getItemCount(); i++) {
            Object o = m_CountryCB.getItemAt(i);
            if (o != null && m_Country.getText().toLowerCase().equals(o.toString().toLowerCase())) {                
                m_CountryCB.setSelectedIndex(i);
                break;                
            }
        }            
        
        // labels, comps, bools and bolded must stay aligned by index; adding a row means extending
        // all four together.
        JPanel input = PanelFactory.createInputPanel(labels, comps, bools, false, bolded);
        
        JLabel dd = new JLabel(ResImg3D.L_DELIVERY_DETAILS);
        // The heading font is 1.5 times the default label size, so 12 pt becomes 18 pt; pd below
        // reuses the same font and colour.
        dd.setFont(dd.getFont().deriveFont(dd.getFont().getSize() * 1.5f));
        dd.setForeground(new Color(55, 100, 130));        
        
        // Parts are added in this order: input rows, the address and billing/dealer row, the
        // product checkboxes, then the agreement row.
        add(Box.createVerticalStrut(8));
        add(input);
        add(Box.createVerticalStrut(8));
        
        JLabel pd = new JLabel(ResImg3D.L_PAYMENT_AND_DELIVERY);
        pd.setFont(dd.getFont());
        pd.setForeground(new Color(55, 100, 130));        

       // Setting 107 defaults to 1, which selects the dealer-invoice option, and 0 selects the
       // other. Any other stored value leaves both unselected, and onOK then writes the
       // dealer-invoice string.
       m_PaymentUPS.setSelected(CLocalSettings.getIntVal(107, 1) == 0);
       m_PaymentDEA.setSelected(CLocalSettings.getIntVal(107, 1) == 1);
        
       // Two columns: the address radios on the left and, pushed right by glue, the billing and
       // dealer buttons.
       JPanel additional = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
       JPanel add1 =  PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
       JPanel add2 =  PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
       
       m_SameAddress  = new JRadioButton(ResImg3D.L_SAME_ADDRESS);
       m_DifferentAddress = new JRadioButton(ResImg3D.L_DIFFERENT_ADDRESS);
       ButtonGroup bga = new ButtonGroup();
       bga.add(m_SameAddress);
       bga.add(m_DifferentAddress);
       add1.add(m_SameAddress);
       add1.add(m_DifferentAddress);

       // Setting 106 defaults to 1, meaning same address, and storeTemplate(0) writes 1 or 0 back.
       // A value other than 0 or 1 leaves neither option selected, and the billing button then
       // starts enabled.
       m_SameAddress.setSelected(CLocalSettings.getIntVal(106, 1) == 1);
       m_DifferentAddress.setSelected(CLocalSettings.getIntVal(106, 1) == 0);
       
       // Add dialog to add billing address
        
       // Add dialog to add dealer details
       
       final JButton m_AddBillingAddress = new JButton(ResImg3D.L_ADD_BILLING_ADDRESS);
       // The clicked button is passed on so the nested dialog can be positioned relative to it.
       m_AddBillingAddress.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
					addBillingInfo((Component)ae.getSource()) ;
				}
		   });
       
       final JButton m_AddDealerInfo = new JButton(ResImg3D.L_ADD_DEALER_INFO);
       m_AddDealerInfo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
					addDealerInfo((Component)ae.getSource());
				}
		   });
       LayoutTools.makeSameSize(new JComponent [] {m_AddBillingAddress, m_AddDealerInfo}, (short) 1);
       
       add2.add(m_AddBillingAddress);
       add2.add(m_AddDealerInfo);

	    // The initial enabled state mirrors the selection just loaded from setting 106; the two
	    // listeners below keep it in step afterwards.
	    if (m_SameAddress.isSelected()) {
	    	m_AddBillingAddress.setEnabled(false);
	    }	    
	    else {
	    	m_AddBillingAddress.setEnabled(true);
	    }
	    
	    // A radio button fires an action event only when it is clicked itself, so both options
	    // need a listener; each re-reads m_SameAddress rather than assuming which option was
	    // clicked.
	    m_SameAddress.addActionListener(new ActionListener() {            
	        @Override
	        public void actionPerformed(ActionEvent ae) {
	        	if (m_SameAddress.isSelected()) {
	        		m_AddBillingAddress.setEnabled(false);
	        	}
	        	else {
	        		m_AddBillingAddress.setEnabled(true);
	        	}
	        }
	    });            

	      m_DifferentAddress.addActionListener(new ActionListener() {            
		      @Override
		      public void actionPerformed(ActionEvent ae) {
		    	  
		    	  	if (m_SameAddress.isSelected()) {
		    	  		m_AddBillingAddress.setEnabled(false);
		    	  	} 
		    	  	else {
		    	  		 // Choosing a separate billing address also switches payment to dealer
		    	  		 // invoice; switching back to the same address does not restore the
		    	  		 // earlier payment choice.
		    	  		 m_PaymentDEA.setSelected(true);
		    	  		 m_AddBillingAddress.setEnabled(true);
		    	  	}
		      }
		  });                          
       
       
       additional.add(add1);
       additional.add(Box.createHorizontalGlue());
       additional.add(add2);
       
       add(additional);
       
       add(Box.createVerticalStrut(4));

       AbstractAction checact = new AbstractAction(ResImg3D.L_PROMODEL_TERMS_AND_CONDITIONS1) {                
           @Override
           public void actionPerformed(ActionEvent ae) {
           	// Ticking the box enables OK only when every mandatory field is filled. Otherwise it
           	// shows the bold-fields message and unticks itself, so the box cannot stay ticked over
           	// an incomplete form. Unticking always disables OK, and fields edited after ticking
           	// are checked again in onOK.
           	boolean mand = checkMandatoryFields();

        	   if ((m_Agreement.isSelected())) {
           	if (mand) {
                       m_ButtonOK.setEnabled(true);
           	}
           	else {                                  
                           JOptionPane.showMessageDialog(m_Agreement, 
						                                    ResImg3D.MSG_MANDATORY_FIELDS_ARE_IN_BOLD,
						                                    ResImg3D.MSG_FILL_MANDATORY_FIELDS,
						                                    JOptionPane.ERROR_MESSAGE);                    
                           m_Agreement.setSelected(false);                                                   

           	}                                   
           }
           else {
               m_ButtonOK.setEnabled(false);
           }              
           }
       };
       // Built from the action, so the action's name becomes the checkbox caption and ticking runs
       // the check above.
       m_Agreement = new JCheckBox(checact);
       
       JPanel checkpanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
       checkpanel.add(m_Agreement);

       // Rendered as HTML through StrTools.getLinkString; the mouse handlers below make the label
       // act as a link that opens the terms.
       final JLabel condlabel = new JLabel("<html><body>" + 
    		   StrTools.getLinkString(ResImg3D.L_PROMODEL_TERMS_AND_CONDITIONS2));
       condlabel.addMouseListener(new MouseAdapter() {
           @Override
           public void mouseReleased(MouseEvent me) {
               // mouseReleased also fires when a press on the label is released elsewhere. The
               // release point is therefore converted to screen coordinates and compared with the
               // label's on-screen bounds, and only a non-right-button release inside them opens
               // the terms.
               if (!SwingUtilities.isRightMouseButton(me)) {
                   Point p = new Point(me.getPoint());
                   SwingUtilities.convertPointToScreen(p, condlabel);
                   Point lo = condlabel.getLocationOnScreen();                        
                   Rectangle re = new Rectangle(lo.x, lo.y, 
                                                 condlabel.getWidth(), condlabel.getHeight());
                   if (re.contains(p)) {
                       // The terms are read anew through getTerms on every click and shown
                       // read-only as HTML in a 600×300 scroll pane.
                       JEditorPane mbox = new JEditorPane("text/html",
                                                          getTerms());
                       mbox.setEditable(false);
                       final JScrollPane scr = new JScrollPane(mbox);
                       scr.setPreferredSize(new Dimension(600, 300));
                       // Queued so it runs inside the modal dialog's event loop, after the scroll
                       // pane is laid out, putting the view back at the top of the terms.
                       SwingUtilities.invokeLater(new Runnable() {
                           @Override
                           public void run() {
                               scr.getViewport().setViewPosition(new Point(0, 0));                                        
                           }
                       });
                       JOptionPane.showMessageDialog(condlabel,
                                                     scr,
                                                     ResImg3D.MSG_TERMS_AND_CONDITIONS,
                                                     JOptionPane.INFORMATION_MESSAGE);
                   }
               }
           }
           @Override
           public void mouseEntered(MouseEvent me) {
               // Hand cursor while over the label, default cursor after leaving it, to mark the
               // label as clickable.
               condlabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
           }                
           @Override
           public void mouseExited(MouseEvent me) {
               condlabel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
           }                
       });
       checkpanel.add(condlabel);
       
       // Select Order Products Label
       JPanel orderProductsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
       JLabel orderProducts = new JLabel("<html><B>Select Order Products</B></html>");
       orderProductsPanel.add(orderProducts);
       add(orderProductsPanel);
       
       //  Maxilla custom implants
       JPanel maxCustomImplantsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
       // Each product checkbox sits in its own horizontal panel; they are added in the same order
       // in which onOK writes their Yes/No keys.
       m_Maxilla_custom_implants = new JCheckBox("Maxilla custom implants");
       m_Maxilla_custom_implants.setToolTipText("Maxilla custom implants");
       maxCustomImplantsPanel.add(m_Maxilla_custom_implants);
       add(maxCustomImplantsPanel);
//       Maxilla custom guide
       JPanel maxCustomGuidePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
       m_MaxillaCustomGuide = new JCheckBox("Maxilla custom guide");
       m_MaxillaCustomGuide.setToolTipText("Maxilla custom guide");
       maxCustomGuidePanel.add(m_MaxillaCustomGuide);
       add(maxCustomGuidePanel);
//       Final Splint
       JPanel finalSplintPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
       m_FinalSplint = new JCheckBox("Final Splint");
       m_FinalSplint.setToolTipText("Final Splint");
       finalSplintPanel.add(m_FinalSplint);
       add(finalSplintPanel);
       
//       Interim splint
       JPanel interimSplintPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
       m_InterimSplint = new JCheckBox("Interim splint");
       m_InterimSplint.setToolTipText("Interim splint");
       interimSplintPanel.add(m_InterimSplint);
       add(interimSplintPanel);
       
//     Mandible custom implants
       JPanel mandibleCustomImplantsPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
       m_MandibleCustomImplants = new JCheckBox("Mandible custom implants");
       m_MandibleCustomImplants.setToolTipText("Mandible custom implants");
       mandibleCustomImplantsPanel.add(m_MandibleCustomImplants);
       add(mandibleCustomImplantsPanel);

//       Mandible custom guides
       JPanel mandCustomGuidepanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
       m_MandibleCustomGuides = new JCheckBox("Mandible custom guide");
       m_MandibleCustomGuides.setToolTipText("Mandible custom guide");
       mandCustomGuidepanel.add(m_MandibleCustomGuides);
       add(mandCustomGuidepanel);
       
//       Own Final Splint (Designed in Taltalor Romexis)
       JPanel ownFinalSplintPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
       m_FinalSplint_UserRomexisDesign = new JCheckBox("Final splint (Designed in Taltalor Romexis)");
       m_FinalSplint_UserRomexisDesign.setToolTipText("Final splint (Designed in Taltalor Romexis)");
       ownFinalSplintPanel.add(m_FinalSplint_UserRomexisDesign);
       add(ownFinalSplintPanel);
       
       
//       Interim splint (Designed in Taltalor Romexis)
       JPanel ownInterimSplintPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
       m_InterimSplint_UserRomexisDesign = new JCheckBox("Interim splint (Designed in Taltalor Romexis)");
       m_InterimSplint_UserRomexisDesign.setToolTipText("Interim splint (Designed in Taltalor Romexis)");
       ownInterimSplintPanel.add(m_InterimSplint_UserRomexisDesign);
       add(ownInterimSplintPanel);
       
       add(PanelFactory.createFillerY(10));
       add(checkpanel);
       
       // Saves the main form fields to settings without placing an order; storeTemplate(0) ends
       // with a confirmation message.
       final JButton template = new JButton();
       AbstractAction templateact = new AbstractAction(ResImg3D.L_PROMODEL_SAVE_TEMPLATE) {                
           @Override
           public void actionPerformed(ActionEvent ae) {
               storeTemplate(0);
           }
       };
       template.setAction(templateact);
       template.setToolTipText(ResImg3D.TIP_PROMODEL_SAVE_TEMPLATE);
       

        // The strut and the template button are both inserted at index 0, so the final order is
        // template button, gap, then the buttons addOkCancelPanel created.
        addOkCancelPanel();
        m_ButtonPanel.add(Box.createHorizontalStrut(80),0);
        m_ButtonPanel.add(template,0);
        m_ButtonOK.setText(ResImg3D.L_PROMODEL_CONTINUE);
        // OK starts disabled; apart from onOK, only the agreement checkbox action changes this.
        m_ButtonOK.setEnabled(false);
        
        m_TitleLabel.setIcon(ResImg3D.loadIcon("TaltalorProModel.png"));
        
        // Packed once everything is added, then centred on the application frame.
        pack();
        setLocationRelativeTo(module.getAppFrame());    	
    }

    /**
     * Opens a modal billing-address dialog that edits the shared static billing fields. When it
     * closes with any return value other than 2, the billing fields are saved through
     * storeTemplate(1).
     */
    private void addBillingInfo(final Component source) {
    	// A fresh instance is built on every call, while the data it edits lives in the outer
    	// class's static fields.
    	class BillingInfo extends RxDialog {
    		
	        public BillingInfo()
	        {
	            // The order form is the owner, so the modal billing dialog belongs to it rather
	            // than to the application frame.
	            super(ProModelOrderForm.this, "              " + ResImg3D.L_BILLING_ADDRESS, true, true);
	            
	            // Same country handling as the order form: the combo is preselected from the
	            // environment country, and its text seeds m_BillingCountry before any saved value
	            // is applied.
	            JComboBox m_BCountryCB =PanelFactory.createComboBox(ResCountry.COUNTRY_STRINGS);
	            String strCountry = RxSettings.getGS(RxSettings.KEY_GS_ENV_COUNTRY,"");
	            UITools.setComboBoxSelection(m_BCountryCB, ResCountry.COUNTRY_CODES, strCountry);
	            Object sel = m_BCountryCB.getSelectedItem();
	            if (sel != null) m_BillingCountry.setText(sel.toString());
	            
	            boolean createState = (RxSettings.getGN(RxSettings.KEY_GN_REG_SHOW_STATE, 1) == 1);
	            
	            String stateLabel = RxSettings.getGS(RxSettings.KEY_GS_REG_STATE_LABEL,"");
	            
	            if (stateLabel == null || stateLabel.trim().length() < 1) {
	                stateLabel = ResImg3D.L_STATE;
	            }
	                
	            String [] labels = {ResImg3D.L_ADDRESS,
	                                "        ",
	                                ResImg3D.L_POSTCODE,
	                                stateLabel,
	                                ResImg3D.L_COUNTRY,
	                                ResImg3D.L_REFERENCE
	                                };
	            boolean [] bools = new boolean[6]; 
	            boolean [] bolded = new boolean[6];                 
	            // Bold rows 0 address, 2 postcode and city, 4 country and 5 reference are exactly
	            // the fields this dialog's checkMandatoryFields requires; the second address line
	            // and state are optional.
	            bolded[0] = true;
	            bolded[1] = false;
	            bolded[2] = true;
	            bolded[3] = false;
	            bolded[4] = true;
	            bolded[5] = true;
	            
	            // stich postcode/city line
	            JPanel postcodepanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	            JLabel city = new JLabel(ResImg3D.L_CITY);
	            city.setFont(city.getFont().deriveFont(Font.BOLD));
	            postcodepanel.add(m_BillingPostcode);
	            postcodepanel.add(Box.createHorizontalStrut(2));
	            postcodepanel.add(city);
	            postcodepanel.add(Box.createHorizontalStrut(2));
	            postcodepanel.add(m_BillingCity);
	            
	            
	            JComponent [] comps = {m_BillingAddress1,
	                                   m_BillingAddress2,
	                                    postcodepanel,
	                                    m_BillingState,
	                                    m_BCountryCB,
	                                    m_BillingReference                                    
	                                   };
	
	            // Only direct row fields are reached here, so postcode, city and the hidden
	            // country field get their limit explicitly below.
	            for (JComponent comp : comps) {
	                if (comp instanceof RxTextField) {
	                    RxTextField tf = (RxTextField)comp;
	                    tf.setMaxLength(100);
	                }
	           } 
	           
	           m_BillingCountry.setMaxLength(100);            
	           m_BillingPostcode.setMaxLength(100);
	           m_BillingCity.setMaxLength(100);
		    	            
	           // saved date taken from template
	           setSaved(m_BillingAddress1, 120);
	           // Billing fields load from settings 120 to 126: address lines, postcode, city,
	           // state, country and reference. storeTemplate(1) writes these numbers back, except
	           // the reference, which storeTemplate(0) writes.
	           setSaved(m_BillingAddress2, 121);
	           setSaved(m_BillingPostcode, 122);
	           setSaved(m_BillingCity, 123);
	           setSaved(m_BillingState, 124);
	           setSaved(m_BillingCountry, 125);
	           setSaved(m_BillingReference, 126);
	   
	           // keep the country text field in sync with the combo box
	           m_BCountryCB.addActionListener(new ActionListener() {            
	               @Override
	               public void actionPerformed(ActionEvent ae) {
	                   Object o = m_BCountryCB.getSelectedItem();
	                   if (o != null) m_BillingCountry.setText(o.toString());                
	               }
	           });
	           
	           // As in the order form, matching runs after the listener is added, so a match
	           // rewrites m_BillingCountry with the entry's exact text.
	           for (int i = 0; i < m_BCountryCB.getItemCount(); i++) {
	               Object o = m_BCountryCB.getItemAt(i);
	               if (o != null && m_BillingCountry.getText().toLowerCase().equals(o.toString().toLowerCase())) {                
	                   m_BCountryCB.setSelectedIndex(i);
	                   break;                
	               }
	           }            
	
	           
	           JPanel input = PanelFactory.createInputPanel(labels, comps, bools, false, bolded);
	            
	            add(input);           
	            
		        addOkCancelPanel();
		        
		        // OK is relabelled and disabled; it is enabled only by checkMandatoryFields.
		        m_ButtonOK.setText(ResImg3D.L_PROMODEL_ACCEPT);
		        m_ButtonOK.setEnabled(false);
		        
		        m_TitleLabel.setIcon(ResImg3D.loadIcon("TaltalorProModel.png"));
		        
		        pack();
		        setLocationRelativeTo(source);    	
		        
		        // Every insert, removal or attribute change in a watched field re-runs the check,
		        // so OK follows the field contents while they are typed; the optional second
		        // address line and state are not watched.
		        DocumentListener dl = new DocumentListener() {
		            @Override
					public void changedUpdate(DocumentEvent e) {
		                checkMandatoryFields();
		            }
		            @Override
					public void insertUpdate(DocumentEvent e) {
		                checkMandatoryFields();
		            }
		            @Override
					public void removeUpdate(DocumentEvent e) {
		                checkMandatoryFields();
		            }
		        };
	
	            m_BillingAddress1.getDocument().addDocumentListener(dl);            		   
	            m_BillingPostcode.getDocument().addDocumentListener(dl);		   
	            m_BillingCity.getDocument().addDocumentListener(dl);
	            m_BillingCountry.getDocument().addDocumentListener(dl);
	            m_BillingReference.getDocument().addDocumentListener(dl);

	            // Initial check so that saved values can enable OK as soon as the dialog opens.
	            checkMandatoryFields();

	        }
	    	
	    	@Override
	        public void onOK() {
	            dispose();        
	        }
	    	
	    	@Override
	        protected int getHelpCode() {
	            return 522;        
	    	}
	
	    	/**
	    	 * Each required field must contain something other than whitespace; for example, a
	    	 * postcode of three spaces trims to length 0 and keeps OK disabled. Unlike the outer
	    	 * method of the same name, this one sets the button state itself and returns nothing.
	    	 */
	    	private void checkMandatoryFields() {
	            boolean enable = true;
	
	            if (m_BillingAddress1.getText().trim().length() < 1) {
	                enable = false;
	            }
	            if (m_BillingPostcode.getText().trim().length() < 1) {
	                enable = false;
	            }
	            if (m_BillingCity.getText().trim().length() < 1) {
	                enable = false;
	            }
	            if (m_BillingCountry.getText().trim().length() < 1) {
	                enable = false;
	            }
	            
	            if (m_BillingReference.getText().trim().length() < 1) {
	                enable = false;
	            }
	            
	            m_ButtonOK.setEnabled(enable);
	        }
    	
    	}
    	// setVisible blocks until the modal dialog closes; a return value of 2 skips saving, and
    	// any other value stores the billing fields.
    	BillingInfo bi = new BillingInfo();
    	bi.setVisible(true);
    	if (bi.getReturnValue() == 2) return;
		storeTemplate(1);
    }

    /**
     * Opens a modal dealer-details dialog over the shared static dealer fields; when it closes
     * with any return value other than 2, they are saved through storeTemplate(2).
     */
    private void addDealerInfo(final Component source) {
    	class DealerInfo extends RxDialog {
    		
	    	public DealerInfo()
	        {
	            super(ProModelOrderForm.this, "              " + ResImg3D.L_DEALER_INFO, true, true);
	            
	            // The country combo is preselected from the environment country, and its text
	            // seeds m_DealerCountry before the saved value is applied below.
	            JComboBox m_BCountryCB =PanelFactory.createComboBox(ResCountry.COUNTRY_STRINGS);
	            String strCountry = RxSettings.getGS(RxSettings.KEY_GS_ENV_COUNTRY,"");
	            UITools.setComboBoxSelection(m_BCountryCB, ResCountry.COUNTRY_CODES, strCountry);
	            Object sel = m_BCountryCB.getSelectedItem();
	            if (sel != null) m_DealerCountry.setText(sel.toString());
	            
	            boolean createState = (RxSettings.getGN(RxSettings.KEY_GN_REG_SHOW_STATE, 1) == 1);
	            
	            String stateLabel = RxSettings.getGS(RxSettings.KEY_GS_REG_STATE_LABEL,"");
	            
	            if (stateLabel == null || stateLabel.trim().length() < 1) {
	                stateLabel = ResImg3D.L_STATE;
	            }
	                
	            String [] labels = {ResImg3D.L_COMPANY,
	            					ResImg3D.L_DEALER_CONTACT_PERSON,
	            					ResImg3D.L_ADDRESS,
	                                "        ",
	                                ResImg3D.L_POSTCODE,
	                                stateLabel,
	                                ResImg3D.L_COUNTRY,
	                                ResImg3D.L_REFERENCE
	                                };
	            boolean [] bools = new boolean[8]; 
	            boolean [] bolded = new boolean[8];                 
	            // Bold rows 0 company, 2 address, 4 postcode and city, 6 country and 7 reference
	            // match the fields this dialog requires; contact person, second address line and
	            // state are optional.
	            bolded[0] = true;
	            bolded[1] = false;
	            bolded[2] = true;
	            bolded[3] = false;
	            bolded[4] = true;
	            bolded[5] = false;
	            bolded[6] = true;
	            bolded[7] = true;
	            
	            // stich postcode/city line
	            JPanel postcodepanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
	            JLabel city = new JLabel(ResImg3D.L_CITY);
	            city.setFont(city.getFont().deriveFont(Font.BOLD));
	            postcodepanel.add(m_DealerPostcode);
	            postcodepanel.add(Box.createHorizontalStrut(2));
	            postcodepanel.add(city);
	            postcodepanel.add(Box.createHorizontalStrut(2));
	            postcodepanel.add(m_DealerCity);
	            
	            
	            JComponent [] comps = {m_DealerCompany,
	            					   m_DealerContactPerson,
	            					   m_DealerAddress1,
	            					   m_DealerAddress2,
	                                   postcodepanel,
	                                   m_DealerState,
	                                   m_BCountryCB,
	                                   m_DealerReference                                    
	                                   };
	
	            for (JComponent comp : comps) {
	                if (comp instanceof RxTextField) {
	                    RxTextField tf = (RxTextField)comp;
	                    tf.setMaxLength(100);
	                }
	           } 
	           
	           m_DealerCountry.setMaxLength(100);            
	           m_DealerPostcode.setMaxLength(100);
	           m_DealerCity.setMaxLength(100);
		    	            
	           // saved date taken from template
	           setSaved(m_DealerCompany, 130);
	           // Dealer fields load from settings 130 to 138. The contact person uses 138, and the
	           // rest run from 130 for company to 137 for reference; storeTemplate(2) writes all
	           // nine numbers back.
	           setSaved(m_DealerContactPerson, 138);
	           setSaved(m_DealerAddress1, 131);
	           setSaved(m_DealerAddress2, 132);
	           setSaved(m_DealerPostcode, 133);
	           setSaved(m_DealerCity, 134);
	           setSaved(m_DealerState, 135);
	           setSaved(m_DealerCountry, 136);
	           setSaved(m_DealerReference, 137);
	   
	           // keep the country text field in sync with the combo box
	           m_BCountryCB.addActionListener(new ActionListener() {            
	               @Override
	               public void actionPerformed(ActionEvent ae) {
	                   Object o = m_BCountryCB.getSelectedItem();
	                   if (o != null) m_DealerCountry.setText(o.toString());                
	               }
	           });
	           
	           // Runs after the listener is added, so a case-insensitive match rewrites
	           // m_DealerCountry with the combo entry's exact text.
	           for (int i = 0; i < m_BCountryCB.getItemCount(); i++) {
	               Object o = m_BCountryCB.getItemAt(i);
	               if (o != null && m_DealerCountry.getText().toLowerCase().equals(o.toString().toLowerCase())) {                
	                   m_BCountryCB.setSelectedIndex(i);
	                   break;                
	               }
	           }            
	
	           
	           JPanel input = PanelFactory.createInputPanel(labels, comps, bools, false, bolded);
	            
	            add(input);           
	            
		        addOkCancelPanel();
		        
		        m_ButtonOK.setText(ResImg3D.L_PROMODEL_ACCEPT);
		        m_ButtonOK.setEnabled(false);
		        
		        m_TitleLabel.setIcon(ResImg3D.loadIcon("TaltalorProModel.png"));
		        
		        pack();
		        setLocationRelativeTo(source);    	
		        
		        // Same live check as the billing dialog, with the company field watched as well.
		        DocumentListener dl = new DocumentListener() {
		            @Override
					public void changedUpdate(DocumentEvent e) {
		                checkMandatoryFields();
		            }
		            @Override
					public void insertUpdate(DocumentEvent e) {
		                checkMandatoryFields();
		            }
		            @Override
					public void removeUpdate(DocumentEvent e) {
		                checkMandatoryFields();
		            }
		        };
	
		        m_DealerCompany.getDocument().addDocumentListener(dl);
	            m_DealerAddress1.getDocument().addDocumentListener(dl);            		   
	            m_DealerPostcode.getDocument().addDocumentListener(dl);		   
	            m_DealerCity.getDocument().addDocumentListener(dl);
	            m_DealerCountry.getDocument().addDocumentListener(dl);
	            m_DealerReference.getDocument().addDocumentListener(dl);

	            checkMandatoryFields();
	        }
	    	
	    	@Override
	        public void onOK() {
	            dispose();        
	        }
	    	
	    	/**
	    	 * Same rule as the billing check with company added: six fields must be non-blank
	    	 * after trimming before OK is enabled.
	    	 */
	    	private void checkMandatoryFields() {
	            boolean enable = true;
	
	            if (m_DealerCompany.getText().trim().length() < 1) {
	                enable = false;
	            }
	            if (m_DealerAddress1.getText().trim().length() < 1) {
	                enable = false;
	            }
	            if (m_DealerPostcode.getText().trim().length() < 1) {
	                enable = false;
	            }
	            if (m_DealerCity.getText().trim().length() < 1) {
	                enable = false;
	            }
	            if (m_DealerCountry.getText().trim().length() < 1) {
	                enable = false;
	            }      
	            if (m_DealerReference.getText().trim().length() < 1) {
	                enable = false;
	            }
	
	            m_ButtonOK.setEnabled(enable);
	        }
	    	
	    	@Override
	        protected int getHelpCode() {
	            return 522;        
	    	}
    	}
    	// Same flow as addBillingInfo: a return value of 2 skips saving, and otherwise
    	// storeTemplate(2) stores the dealer fields.
    	DealerInfo bi = new DealerInfo();
    	bi.setVisible(true);
    	if (bi.getReturnValue() == 2) return;
		storeTemplate(2);
    }

    
    /** set field from local settings
     */
    private void setSaved(RxTextField field, int setting) {        
        // When the lookup returns null, the field keeps its current text, which for these static
        // fields may be left from an earlier form; any non-null value replaces it.
        String savedSet = CLocalSettings.getStringVal(setting);

        if (savedSet != null) {
            field.setText(savedSet);  
        }        	        
    }
    
    /**
     * Loads the bundled terms page from the ResImg3D class's resources and returns it as one
     * string for the HTML editor pane. A missing resource or an IOException yields the fixed text
     * "error reading terms" instead.
     */
    String getTerms() {
        char[] buf = null;
        
        try {
//content of the disclaimer file
            InputStream in = ResImg3D.class.
                                getResourceAsStream("taltalor_promodel_standard_terms_and_conditions_clean_2008.htm");                        
            if (in != null) {
                // available() is only logged; the loop below reads until end of stream rather than
                // relying on it as the total length.
                int len = in.available();
                RxLogWriter.LOG.debug("resource:" + len);
                // An InputStreamReader built without a charset decodes with the platform default
                // charset.
                InputStreamReader is = new InputStreamReader(in);
                StringBuilder sb = new StringBuilder();
                char[] chunk = new char[4096];
                int n;
                // read returns -1 at end of stream, and each pass appends only the n characters
                // actually read, at most 4096. A 10,000-character page, for example, takes at
                // least three reads.
                while ((n = is.read(chunk, 0, chunk.length)) != -1) {
                    sb.append(chunk, 0, n);
                }
                is.close();
                buf = sb.toString().toCharArray();
                RxLogWriter.LOG.debug("resource:" + buf[0] + ":" + buf[1]);
            }
        }
        catch(IOException ex) {RxLogWriter.LOG.error(ex);}
        if (buf != null) {
            String s = new String(buf);
            RxLogWriter.LOG.debug("resource:" + s.length() + ":" + s.substring(0, 20));
            return s;
        }
        return "error reading terms";
    }
    
    /**
     * Returns true only when every required field has non-whitespace text. The two names are
     * checked first, so troubleshooting mode still needs them. Country is judged from the hidden
     * m_Country, which the combo listener keeps in step. Called when the agreement box is ticked
     * and again in onOK.
     */
    boolean checkMandatoryFields() {
        if (m_FirstName.getText().trim().length() < 1) {
            return false;
        }

        if (m_LastName.getText().trim().length() < 1) {
            return false;
        }
    	
        if (m_TroubleShoot) return true;        
        
        if (m_Company.getText().trim().length() < 1) {
            return false;
        }        
        if (m_Address1.getText().trim().length() < 1) {
            return false;
        }     
        if (m_Postcode.getText().trim().length() < 1) {
            return false;
        }        
        if (m_City.getText().trim().length() < 1) {
            return false;
        }        
        if (m_Country.getText().trim().length() < 1) {
            return false;
        }        
        if (m_Email.getText().trim().length() < 1) {
            return false;
        }        
        if (m_ProModelID.getText().trim().length() < 1) {
            return false;
        }        
        if (m_Reference.getText().trim().length() < 1) {
            return false;
        }       
        return true;
    }
    
    /**
     *  Store field to local settings
     **/
    private void storeTemplate(int mode) {

    	// Mode 0 stores the main form, including the billing and dealer references, and shows a
    	// confirmation; mode 1 stores the billing address and mode 2 the dealer details. Any other
    	// mode stores nothing.
    	LocalSetting setting;
		String set = "";                            
		String savedSet = "";	
		int iset = 0;
		int savediSet = 0;
		
		// The same-address choice is stored as 1 or 0 under 106 and compared with the current
		// value, read with the same default of 1, so an unchanged choice causes no write.
		if (mode == 0) {
	        iset = (m_SameAddress.isSelected() ? 1 : 0); 
		    savediSet = CLocalSettings.getIntVal(106, 1);      
	        if (iset != savediSet) {                                                                               
	            setting = new LocalSetting();                                                                                                                            
	            setting.setIntValue(iset);
	            updateSetting(106, setting);                                
	         }
	        
		    set = m_Company.getText();
		    savedSet = CLocalSettings.getStringVal(90);  
		
	        // A field is written only when it is non-empty and differs from the stored value.
	        // Clearing a field therefore never erases its stored value, and unchanged values cause
	        // no server call. Nothing is trimmed, so a field of only spaces counts as non-empty.
	        if (set != null && set.length() > 0  && (savedSet == null || !set.equals(savedSet))) {                                                                                                    			
	            setting = new LocalSetting();                                                                                                                            
	            setting.setStringValue(set);
	            updateSetting(90, setting);                                
	        }
			
				
		    set = m_FirstName.getText();                            
		    savedSet = CLocalSettings.getStringVal(91);  
		
	        if (set != null && set.length() > 0  && (savedSet == null || !set.equals(savedSet))) {                                                                                                    			
	            setting = new LocalSetting();                                                                                                                            
	            setting.setStringValue(set);
	            updateSetting(91, setting);                                
	        }	     
					
		    set = m_LastName.getText();                            
		    savedSet = CLocalSettings.getStringVal(92);  
		
	        if (set != null && set.length() > 0  && (savedSet == null || !set.equals(savedSet))) {                                                                                                    			
	            setting = new LocalSetting();                                                                                                                            
	            setting.setStringValue(set);
	            updateSetting(92, setting);                                
	        }	     
			
		    set = m_Address1.getText();                            
		    savedSet = CLocalSettings.getStringVal(93);  
		
	        if (set != null && set.length() > 0  && (savedSet == null || !set.equals(savedSet))) {                                                                                                    			
	            setting = new LocalSetting();                                                                                                                            
	            setting.setStringValue(set);
	            updateSetting(93, setting);                                
	        }
			
				
		    set = m_Address2.getText();                            
		    savedSet = CLocalSettings.getStringVal(94);  
		
	        if (set != null && set.length() > 0  && (savedSet == null || !set.equals(savedSet))) {                                                                                                    			
	            setting = new LocalSetting();                                                                                                                            
	            setting.setStringValue(set);
	            updateSetting(94, setting);                                
	        }	     
			
		    set = m_Postcode.getText();                            
		    savedSet = CLocalSettings.getStringVal(95);  
		
	        if (set != null && set.length() > 0  && (savedSet == null || !set.equals(savedSet))) {                                                                                                    			
	            setting = new LocalSetting();                                                                                                                            
	            setting.setStringValue(set);
	            updateSetting(95, setting);                                
	        }
			
				
		    set = m_City.getText();                            
		    savedSet = CLocalSettings.getStringVal(96);  
		
	        if (set != null && set.length() > 0  && (savedSet == null || !set.equals(savedSet))) {                                                                                                    			
	            setting = new LocalSetting();                                                                                                                            
	            setting.setStringValue(set);
	            updateSetting(96, setting);                                
	        }	     
					
			
		    set = m_Country.getText();                            
		    savedSet = CLocalSettings.getStringVal(97);  
		
	        if (set != null && set.length() > 0 && (savedSet == null || !set.equals(savedSet))) {                                                                                                    			
	            setting = new LocalSetting();                                                                                                                            
	            setting.setStringValue(set);
	            updateSetting(97, setting);                                
	        }
			
				
		    set = m_State.getText();                            
		    savedSet = CLocalSettings.getStringVal(98);  
		
	        if (set != null && set.length() > 0 && (savedSet == null || !set.equals(savedSet))) {                                                                                                    			
	            setting = new LocalSetting();                                                                                                                            
	            setting.setStringValue(set);
	            updateSetting(98, setting);                                
	        }		
		}
		
		// Billing address lines, postcode, city, country under 125 and state under 124; the
		// billing reference is stored by mode 0.
		if (mode == 1) {
				
		    set = m_BillingAddress1.getText();
		    savedSet = CLocalSettings.getStringVal(120);  
		
	        if (set != null && set.length() > 0  && (savedSet == null || !set.equals(savedSet))) {                                                                                                    			
	            setting = new LocalSetting();                                                                                                                            
	            setting.setStringValue(set);
	            updateSetting(120, setting);                                
	        }
		
			
		    set = m_BillingAddress2.getText();                            
		    savedSet = CLocalSettings.getStringVal(121);  
		
	        if (set != null && set.length() > 0  && (savedSet == null || !set.equals(savedSet))) {                                                                                                    			
	            setting = new LocalSetting();                                                                                                                            
	            setting.setStringValue(set);
	            updateSetting(121, setting);                                
	        }	     
			
		    set = m_BillingPostcode.getText();                            
		    savedSet = CLocalSettings.getStringVal(122);  
		
	        if (set != null && set.length() > 0  && (savedSet == null || !set.equals(savedSet))) {                                                                                                    			
	            setting = new LocalSetting();                                                                                                                            
	            setting.setStringValue(set);
	            updateSetting(122, setting);                                
	        }
			
				
		    set = m_BillingCity.getText();                            
		    savedSet = CLocalSettings.getStringVal(123);  
		
	        if (set != null && set.length() > 0  && (savedSet == null || !set.equals(savedSet))) {                                                                                                    			
	            setting = new LocalSetting();                                                                                                                            
	            setting.setStringValue(set);
	            updateSetting(123, setting);                                
	        }	     
					
			
		    set = m_BillingCountry.getText();                            
		    savedSet = CLocalSettings.getStringVal(125);  
		
	        if (set != null && set.length() > 0 && (savedSet == null || !set.equals(savedSet))) {                                                                                                    			
	            setting = new LocalSetting();                                                                                                                            
	            setting.setStringValue(set);
	            updateSetting(125, setting);                                
	        }
			
				
		    set = m_BillingState.getText();                            
		    savedSet = CLocalSettings.getStringVal(124);  
		
	        if (set != null && set.length() > 0 && (savedSet == null || !set.equals(savedSet))) {                                                                                                    			
	            setting = new LocalSetting();                                                                                                                            
	            setting.setStringValue(set);
	            updateSetting(124, setting);                                
	        }		
		}

		// Dealer company, contact person, address lines, postcode, city, country under 136, state
		// under 135 and reference under 137.
		if (mode == 2) {
	        set = m_DealerCompany.getText();                            
		    savedSet = CLocalSettings.getStringVal(130);  
		
	        if (set != null && set.length() > 0  && (savedSet == null || !set.equals(savedSet))) {                                                                                                    			
	            setting = new LocalSetting();                                                                                                                            
	            setting.setStringValue(set);
	            updateSetting(130, setting);                                
	        }		
			set = m_DealerContactPerson.getText();                            
		    savedSet = CLocalSettings.getStringVal(138);  
		
	        if (set != null && set.length() > 0  && (savedSet == null || !set.equals(savedSet))) {                                                                                                    			
	            setting = new LocalSetting();                                                                                                                            
	            setting.setStringValue(set);
	            updateSetting(138, setting);                                
	        }		
	        
			set = m_DealerAddress1.getText();                            
		    savedSet = CLocalSettings.getStringVal(131);  
		
	        if (set != null && set.length() > 0  && (savedSet == null || !set.equals(savedSet))) {                                                                                                    			
	            setting = new LocalSetting();                                                                                                                            
	            setting.setStringValue(set);
	            updateSetting(131, setting);                                
	        }	     
			
		    set = m_DealerAddress2.getText();                            
		    savedSet = CLocalSettings.getStringVal(132);  
		
	        if (set != null && set.length() > 0  && (savedSet == null || !set.equals(savedSet))) {                                                                                                    			
	            setting = new LocalSetting();                                                                                                                            
	            setting.setStringValue(set);
	            updateSetting(132, setting);                                
	        }	     
			
		    set = m_DealerPostcode.getText();                            
		    savedSet = CLocalSettings.getStringVal(133);  
		
	        if (set != null && set.length() > 0  && (savedSet == null || !set.equals(savedSet))) {                                                                                                    			
	            setting = new LocalSetting();                                                                                                                            
	            setting.setStringValue(set);
	            updateSetting(133, setting);                                
	        }
			
				
		    set = m_DealerCity.getText();                            
		    savedSet = CLocalSettings.getStringVal(134);  
		
	        if (set != null && set.length() > 0  && (savedSet == null || !set.equals(savedSet))) {                                                                                                    			
	            setting = new LocalSetting();                                                                                                                            
	            setting.setStringValue(set);
	            updateSetting(134, setting);                                
	        }	     
					
			
		    set = m_DealerCountry.getText();                            
		    savedSet = CLocalSettings.getStringVal(136);  
		
	        if (set != null && set.length() > 0 && (savedSet == null || !set.equals(savedSet))) {                                                                                                    			
	            setting = new LocalSetting();                                                                                                                            
	            setting.setStringValue(set);
	            updateSetting(136, setting);                                
	        }
			
				
		    set = m_DealerState.getText();                            
		    savedSet = CLocalSettings.getStringVal(135);  
		
	        if (set != null && set.length() > 0 && (savedSet == null || !set.equals(savedSet))) {                                                                                                    			
	            setting = new LocalSetting();                                                                                                                            
	            setting.setStringValue(set);
	            updateSetting(135, setting);                                
	        }		
	        
			 set = m_DealerReference.getText();                            
			 savedSet = CLocalSettings.getStringVal(137);  
				
			 if (set != null && set.length() > 0 && (savedSet == null || !set.equals(savedSet))) {                                                                                                    			
				 setting = new LocalSetting();                                                                                                                            
				 setting.setStringValue(set);
				 updateSetting(137, setting);                                	        
			 }		
		}
		
		// Second mode-0 block, run after the mode 1 and mode 2 blocks. It stores email, phone, fax
		// and reference under 99 to 102, the billing reference under 126, the dealer reference
		// under 137 and the notes under 103 and 104, then confirms.
		if (mode == 0) {
			set = m_Email.getText();
			savedSet = CLocalSettings.getStringVal(99);  
			
		    if (set != null && set.length() > 0 && (savedSet == null || !set.equals(savedSet))) {                                                                                                    			
		        setting = new LocalSetting();                                                                                                                            
		        setting.setStringValue(set);
		        updateSetting(99, setting);                                    
		    }		
			
			set = m_Tele.getText();                            
			savedSet = CLocalSettings.getStringVal(100);  
			
			if (set != null && set.length() > 0 && (savedSet == null || !set.equals(savedSet))) {                                                                                                    			
			  setting = new LocalSetting();                                                                                                                            
			  setting.setStringValue(set);
			  updateSetting(100, setting);                                
			}		

			
			set = m_Fax.getText();                            
		    savedSet = CLocalSettings.getStringVal(101);  
				
            if (set != null && set.length() > 0 && (savedSet == null || !set.equals(savedSet))) {                                                                                                    			
                setting = new LocalSetting();                                                                                                                            
                setting.setStringValue(set);                                                                                                                                    
                updateSetting(101, setting);                                    
            }		
            
		    set = m_Reference.getText();                            
		    savedSet = CLocalSettings.getStringVal(102);  
				
            if (set != null && set.length() > 0 && (savedSet == null || !set.equals(savedSet))) {                                                                                                    			
                setting = new LocalSetting();                                                                                                                            
                setting.setStringValue(set);                                                                                                                                    
                updateSetting(102, setting);                                    
            }		
            
		    set = m_BillingReference.getText();                            
		    savedSet = CLocalSettings.getStringVal(126);  
				
            if (set != null && set.length() > 0 && (savedSet == null || !set.equals(savedSet))) {                                                                                                    			
                setting = new LocalSetting();                                                                                                                            
                setting.setStringValue(set);                                                                                                                                    
                updateSetting(126, setting);                                    
            }		
            
		    set = m_DealerReference.getText();                            
		    savedSet = CLocalSettings.getStringVal(137);  
				
            if (set != null && set.length() > 0 && (savedSet == null || !set.equals(savedSet))) {                                                                                                    			
                setting = new LocalSetting();                                                                                                                            
                setting.setStringValue(set);                                                                                                                                    
                updateSetting(137, setting);                                    
            }		
				
            set = m_Notes1.getText();                            
		    savedSet = CLocalSettings.getStringVal(103);  
				
            if (set != null && set.length() > 0 && (savedSet == null || !set.equals(savedSet))) {                                                                                                    			
                setting = new LocalSetting();                                                                                                                            
                setting.setStringValue(set);                                                                                                                                    
                updateSetting(103, setting);                                    
            }		
            
		    set = m_Notes2.getText();                            
		    savedSet = CLocalSettings.getStringVal(104);  
				
            if (set != null && set.length() > 0 && (savedSet == null || !set.equals(savedSet))) {                                                                                                    			
                setting = new LocalSetting();                                                                                                                            
                setting.setStringValue(set);                                                                                                                                    
                updateSetting(104, setting);                                    
            }		
            
            // The confirmation is shown even if some updateSetting calls failed; each failure has
            // already been reported in its own dialog.
            JOptionPane.showMessageDialog(this,
		               null,
		               ResImg3D.MSG_PROMODEL_TEMPLATE_SAVED,
		               JOptionPane.INFORMATION_MESSAGE);	        	
		}        	
    }

    @Override
    protected int getHelpCode() {
        // Help code shared with the nested billing and dealer dialogs.
        return 522;        
    }
    
    /**
     * Places the order: re-checks the mandatory fields, writes the order text file, stores it as
     * an image of the patient, then closes the dialog.
     */
    @Override
    public void onOK() {
    	// Fields can be edited after the agreement box was ticked, so the check is repeated. On
    	// failure the box is unticked and OK disabled, which returns the user to the
    	// tick-to-enable step.
    	if (!checkMandatoryFields()) {
    		JOptionPane.showMessageDialog(this, ResImg3D.MSG_MANDATORY_FIELDS_ARE_IN_BOLD,
    		                              ResImg3D.MSG_FILL_MANDATORY_FIELDS, JOptionPane.ERROR_MESSAGE);
    		m_Agreement.setSelected(false);
    		m_ButtonOK.setEnabled(false);
    		return;
    	}
    	try {
			// The file always goes to a fixed OrderForm.txt in a subfolder of the JVM temp
			// directory. mkdirs creates the folder when needed, and FileWriter truncates any
			// earlier file of that name.
			String filepath = new File(System.getProperty("java.io.tmpdir"), "promodel").getPath() + File.separator;
			new File(filepath).mkdirs();
			filepath = filepath + "OrderForm.txt";
			
			File file = new File(filepath);
			FileWriter fw = new FileWriter(file);
			  			
			// Lines end with CRLF on every platform; writeValuePair uses the same ending.
			String nl = new String("\r\n");
			
			String order_time = RxTimeTools.getDateTimeString();
			
			// The marker line comes before the header, so a troubleshooting file can be told apart
			// at its first line.
			if (m_TroubleShoot) {
				fw.write("// FOR TROUBLESHOOTING ONLY!" + nl);
			}			
							
			
			fw.write("Taltalor ProModel Order Form" + nl);

		    writeValuePair("ORDER_TIME", order_time, fw); 
		    
		    fw.write("// Delivery Info" + nl);
		    
		    writeValuePair("TITLE", m_Title.getText(), fw); 
		    writeValuePair("FIRST_NAME", m_FirstName.getText(), fw); 
		    writeValuePair("LAST_NAME", m_LastName.getText(), fw); 
		    writeValuePair("COMPANY", m_Company.getText(), fw); 
		    writeValuePair("ADDRESS1", m_Address1.getText(), fw); 
		    writeValuePair("ADDRESS2", m_Address2.getText(), fw); 
		    writeValuePair("POSTCODE", m_Postcode.getText(), fw); 
		    writeValuePair("CITY", m_City.getText(), fw); 
		    writeValuePair("COUNTRY", m_Country.getText(), fw); 
		    writeValuePair("STATE", m_State.getText(), fw); 
		    writeValuePair("EMAIL", m_Email.getText(), fw); 
		    writeValuePair("TELE", m_Tele.getText(), fw); 
		    writeValuePair("FAX", m_Fax.getText(), fw); 
		    writeValuePair("PROMODELID", m_ProModelID.getText(), fw); 
		    writeValuePair("COMMENTS", m_NotesArea.getText(), fw); 
		    writeValuePair("REFERENCE", m_Reference.getText(), fw); 
		    // Whenever the first payment option is not selected, including when neither option is,
		    // the dealer-invoice text is written.
		    writeValuePair("PAYMENT", m_PaymentUPS.isSelected() ? "UPS COD" : "Dealer Invoice", fw); 
		    
//		    Order Products:  written as Yes/No
		    writeValuePair("MAXILLA_CUSTOM_IMPLANTS", 	m_Maxilla_custom_implants.isSelected() ? "Yes" : "No", fw);
		    writeValuePair("MAXILLA_CUSTOM_GUIDE", 		m_MaxillaCustomGuide.isSelected() ? "Yes" : "No", fw);
		    writeValuePair("FINAL_SPLINT", 				m_FinalSplint.isSelected() ? "Yes" : "No", fw);
		    writeValuePair("INTERIM_SPLINT", 			m_InterimSplint.isSelected() ? "Yes" : "No", fw);
		    writeValuePair("MANDIBLE_CUSTOM_IMPLANTS", 	m_MandibleCustomImplants.isSelected() ? "Yes" : "No", fw);
		    writeValuePair("MANDIBLE_CUSTOM_GUIDE", 	m_MandibleCustomGuides.isSelected() ? "Yes" : "No", fw);
		    writeValuePair("FINAL_SPLINT_OWN_ROMEXIS_DESIGN", m_FinalSplint_UserRomexisDesign.isSelected() ? "Yes" : "No", fw);
		    writeValuePair("INTERIM_SPLINT_OWN_ROMEXIS_DESIGN", m_InterimSplint_UserRomexisDesign.isSelected() ? "Yes" : "No", fw);
			
//			Billing info (if needed)
		    fw.write("// Billing Info" + nl);
			writeValuePair("BILLING_ADDRESS1", m_BillingAddress1.getText(), fw); 
		    writeValuePair("BILLING_ADDRESS2", m_BillingAddress2.getText(), fw); 
		    writeValuePair("BILLING_POSTCODE", m_BillingPostcode.getText(), fw); 
		    writeValuePair("BILLING_CITY", m_BillingCity.getText(), fw); 
		    writeValuePair("BILLING_COUNTRY", m_BillingCountry.getText(), fw); 
		    writeValuePair("BILLING_STATE", m_BillingState.getText(), fw); 
		    writeValuePair("BILLING_REFERENCE", m_BillingReference.getText(), fw); 
			
//		    Dealer info (if needed)
		    fw.write("// Dealer Info" + nl);
		    writeValuePair("DEALER_COMPANY", m_DealerCompany.getText(), fw); 
		    writeValuePair("DEALER_ADDRESS1", m_DealerAddress1.getText(), fw); 
		    writeValuePair("DEALER_ADDRESS2", m_DealerAddress2.getText(), fw); 
		    writeValuePair("DEALER_POSTCODE", m_DealerPostcode.getText(), fw); 
		    writeValuePair("DEALER_CITY", m_DealerCity.getText(), fw); 
		    writeValuePair("DEALER_COUNTRY", m_DealerCountry.getText(), fw); 
		    writeValuePair("DEALER_STATE", m_DealerState.getText(), fw); 
		    writeValuePair("DEALER_REFERENCE", m_DealerReference.getText(), fw); 
		    
		    // Closed before saving, so all buffered text is on disk when
		    // saveOrderFileAsBinaryImage reads the file back.
		    fw.close();
		    
		    saveOrderFileAsBinaryImage(m_parentImage, m_Module.m_CPatient, file, 153);
		} catch (Throwable t) {
			// Any failure while writing or saving is only logged; the dialog is disposed below
			// either way, so a failed order still closes the form.
			RxLogWriter.LOG.error(t);
		}	

		dispose();
	}
    
    /**
     * Stores the file's bytes as a binary image of the patient linked to the parent image. An
     * earlier order image, found through the parent's first image group of type 8, is updated;
     * otherwise a new image is inserted and placed in a new type-8 group on the parent. Returns
     * the resulting image object, or null when no earlier order exists and the file gave no bytes.
     */
    private CImage saveOrderFileAsBinaryImage(CImage parentCimage, CPatient cpatient, File file, int subType) {
      
      // look up an existing order image so that it gets updated instead of inserted again
      CImage originalCImage = null;
      
      // Only the first sub-element of the first type-8 group is considered, and an image ID of 0
      // or below counts as no earlier order.
      CImageGroup promodelOrderGroup = parentCimage.getFirstImageGroupByType(8);
      if (promodelOrderGroup != null) {    	  
    	  List<ImageGroupElem> orderElems = promodelOrderGroup.getSubElements();
          if (orderElems != null && !orderElems.isEmpty()) {
        	  ImageGroupElem orderElem = orderElems.get(0);
        	  if (orderElem != null) {
        		  int orderFileImageId = orderElem.getImageID();
        		  if (orderFileImageId > 0) {
        			  ImageInfo orderImInfo = new ImageInfo();
        			  orderImInfo.setImageID(orderFileImageId);
        			  orderImInfo.setImageType(CImage.TYPE_BINARY);
        			  // Fetched as a binary image with both flags false so the update path below
        			  // can change its info and attributes; a remote or other failure is logged,
        			  // and the method then inserts a new image.
        			  try {
//        				  keep the original cimage for updating later
        				  originalCImage = m_Module.m_ImagingProxy.getCImage(orderImInfo, false, false);
        			  }
        	          catch (RemoteException e)     {RxLogWriter.LOG.catching(e);}
        	          catch (Exception e)           {RxLogWriter.LOG.catching(e);}
        		  }
        	  }
          }
      }
        
    byte[] fileBytes = null;
    try {
		// Bytes are read only when the path names an existing regular file; a read failure is
		// logged and leaves fileBytes null, which skips all saving.
		if (file.isFile()) fileBytes = FileTools.readAsBytes(file);
	} catch (Exception e) {
		RxLogWriter.LOG.catching(e);
	}
     
    if (fileBytes != null && fileBytes.length > 0){
        try {
            boolean isExistingCimage = true;
            ImageInfo attImageInfo = null;
            // Without an earlier order, a new binary image of the given subtype is built around
            // the bytes and marked as not yet stored.
            if (originalCImage == null) {
	//        Create image's info mandatory for each image
	            attImageInfo = new ImageInfo();
	            attImageInfo.setImageType(CImage.TYPE_BINARY);
	            attImageInfo.setImageSubType(subType);
	            originalCImage = new CImage(attImageInfo, fileBytes);
	            isExistingCimage = false;
            }
            // From here both paths share one ImageInfo; for an earlier order, the info fetched
            // from the server is changed in place.
            attImageInfo = originalCImage.getImageInfo();
            attImageInfo.setPatientID(cpatient.getPersonID());
            // Image date and time come from the file's modification time in the default time zone,
            // converted by RxTimeTools into integer date and time values; the updated date and
            // time are reset to 0.
            long filedate = file.lastModified();
            Calendar ca = Calendar.getInstance();
            ca.setTimeInMillis(filedate);
            int dateint = RxTimeTools.getDateInt(ca);
            int timeint = RxTimeTools.getTimeInt(ca);
            attImageInfo.setImageDate(dateint);
            attImageInfo.setImageTime(timeint);
            attImageInfo.setUpdatedDate(0);
            attImageInfo.setUpdatedTime(0);
            
            attImageInfo.setImageSize(fileBytes != null ? fileBytes.length : 0);            
            String filename = file.getName();            
            // The extension is the text after the last dot; "OrderForm.txt" has its last dot at
            // index 9 and gives "txt", and a name without a dot gives "-".
            int dot = filename.lastIndexOf('.');
            String extension = (dot >= 0) ? filename.substring(dot + 1) : "-";
            
            attImageInfo.setImageFormat(extension);
            attImageInfo.setOperatorID(m_Module.m_App.getCurrentUser().getPersonID());
            // Comment, original type, original name, parent link and operator are set with
            // replaceAttribute, so repeated saves of the same image overwrite these attributes
            // rather than piling them up.
            originalCImage.replaceAttribute(CImage.AT_IMAGE_COMMENTS, "ProModel Order");
            
//      save file extension as extra attribute
            originalCImage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_TYPE, extension);

//      save file name as extra attribute
            originalCImage.replaceAttribute(CImage.AT_ATTACHMENT_ORIG_NAME, file.getName());
            
            if (parentCimage != null) {
                ImageAttrib parentAttrib = new ImageAttrib();
                // Attribute type 625 carries the parent image's ID as an int value, linking the
                // order image back to its parent.
                parentAttrib.setAttribType(625);			                	
                parentAttrib.setIntValue(parentCimage.getImageID());
                originalCImage.replaceAttribute(parentAttrib);
            }
            originalCImage.replaceAttribute(CImage.AT_OPERATOR_ID, m_Module.m_App.getCurrentUser().getPersonID());
            
            // A new image is inserted first so it has an ID, then a new type-8 group on the parent
            // is created holding that ID. A failed group upsert is logged, and the local group is
            // still attached to the parent object.
            if (!isExistingCimage) {
            	originalCImage = ImageTools.insertImage(m_Module.m_ImagingProxy, cpatient, null,
            			originalCImage, fileBytes, m_Module.m_App.getClientWorkstation().getDeviceID(), false);
            	CImageGroup newGroup = m_ImageController.createNewImageGroupForImage(parentCimage, 
            			8, "ProModel Order");
            	newGroup.addNewGroupElement(originalCImage.getImageID());
            	try {
    				newGroup = m_Module.m_ImagingProxy.upsertImageGroup(newGroup);
    			} catch (Exception e) {RxLogWriter.LOG.catching(e);}		
            	parentCimage.addOwnedImageGroup(newGroup);
            }
            else {            	
            	// An earlier order image gets its content replaced with the new bytes, then a
            	// second call saves the changed info and attributes; each call's result replaces
            	// originalCImage.
            	originalCImage =  m_Module.m_ImagingProxy.updateExistingImage(originalCImage, fileBytes, null);
            	originalCImage =  m_Module.m_ImagingProxy.updateImage(originalCImage);
            }
         }
         catch(Exception ex) {
              // Any failure stops the remaining steps and is logged; the caller receives
              // originalCImage in whatever state it had reached.
              RxLogWriter.LOG.catching(ex);
         }
    }
    return originalCImage;
}
    
    /**
     * Writes one KEY=value line ending in CRLF; a null value becomes empty, so ("FAX", null) gives
     * "FAX=". Write errors propagate to the catch in onOK.
     */
    private void writeValuePair(String key, String val, FileWriter fw) throws Exception {	    	
    	String v = "";
        if (val != null) v = val;
    	fw.write(new String(key + "=" + v + "\r\n"));
    }

    /**
     * Saves one setting under its number for this workstation's device ID through the base proxy.
     * Any Throwable is shown in an error dialog and not rethrown, so storeTemplate carries on with
     * the remaining fields.
     */
    private void updateSetting(int index, LocalSetting newSetting) {
        try {
            DbTools.updateSetting(m_Module.m_BaseProxy, index, 
                                  m_Module.m_ClientWorkstation.getDeviceID(), 
                                  newSetting);
        }        
        catch(Throwable e) {
            JOptionPane.showMessageDialog(m_Module, 
                                       e.getMessage(), 
					                   ResImg3D.MSG_ERROR_SAVING_TEMPLATE,
					                   JOptionPane.ERROR_MESSAGE);
        }
    }    
}
