/*
 * Shows a properties dialog for a surface scan image. It holds read-only file info (date and time,
 * mesh width and height) and a serial number, an editable comment, and, when DICOM auto-storage is
 * switched on in the settings, either a checkbox to schedule storage or read-only storage details.
 * The constructor copies the image info, then create_GUI builds every panel and puts the image's
 * ops, cloned attributes and implants into a temporary image. The checkbox writes only to that
 * temporary image. onOK copies any changed storage status, comment or date into the real image,
 * while onCancel just disposes and leaves the image as it was.
 */
package torrotor.surfacescan;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import torrotor.res.ResImg3D;

import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.types.CImplant;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

//***********************************************************************************************************************
/**
 *  @brief Dialog with ProFace-specific image properties.
 *  This dialog also allows adding text comments.
 */
@SuppressWarnings("serial")
public class SurfaceScanPropertiesDlg extends RxDialog
{
   /**
    * Date editor, created only in createExpDatePanel; onOK checks it for null before reading it,
    * so the dialog also works when no date editor was built.
    */
   private DateComboBox m_ExpDateCombo;
   private RxTextField  m_SerialNumberField;
   private RxTextField  m_ExpTimeField;
   private RxTextField  m_ExpQualityField;
   private RxTextField  m_CommentsField;

   /**
    * Exists only when the DICOM panel offers the scheduling checkbox; onOK reads null as "no
    * storage choice was offered" and skips the storage update.
    */
   private JCheckBox    m_DicomStorageCheckBox;
   private RxTextField  m_DICOMStatusField;

   /**
    * Used to fetch the current DICOM storage attribute from the server side; may be null, in which
    * case createDicomSettingsPanel keeps its default status.
    */
   private IImagingProxy m_ImagingProxy;

   /**
    * The image being edited; its attributes change only in onOK, so Cancel leaves it unchanged.
    */
   private final CImage m_CImage;
   /**
    * Copy of the image info, taken after the original was marked clean; the file-info and date
    * panels read date and time from this copy.
    */
   private final ImageInfo m_ImageInfo;

   /**
    * Scratch image built in create_GUI from the copied info and cloned attributes; the DICOM
    * checkbox writes its status here, and onOK copies that status across only on OK.
    */
   private CImage       m_TmpImage;

   //**************************************************************************************************************
   /**
    *  @brief Constructor for the properties dialog of a surface scan image.
    */
   public
   SurfaceScanPropertiesDlg( Frame owner, Component sourceComp, IImagingProxy imagingProxy, CImage cimage )
   {
      super( owner, ResImg3D.L_IMAGE_PROPERTIES, false, false, true );

      m_ImagingProxy = imagingProxy;
      m_CImage       = cimage;
      // The original info is marked clean before the copy is made, so the copy starts from the
      // same clean state.
      m_CImage.getImageInfo().setClean();
      m_ImageInfo    = new ImageInfo( m_CImage.getImageInfo() );

      // create_GUI reads m_CImage and m_ImageInfo, so it has to run after both are assigned.
      create_GUI();

      if ( sourceComp != null )
         setLocationRelativeTo( sourceComp );
   }

   //**************************************************************************************************************
   /**
    *  @brief Builds the dialog contents.
    */
   protected void
   create_GUI()
   {
      JPanel paramPanel, fileInfoPanel, ssParamPanel;
      JPanel commentsPanel, dicomSettingsPanel, okPanel;
      JComponent[] components;
      JButton okButton, cancelButton;
      Dimension bdim;

      getContentPane();

      // Vertical stack for all sections, with no top margin and 16 pixels on the left, bottom and
      // right.
      paramPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
      paramPanel.setBorder( BorderFactory.createEmptyBorder( 0, 16, 16, 16 ) );
      paramPanel.setOpaque( false );

      fileInfoPanel = createFileInfoPanel();
      paramPanel.add( Box.createVerticalStrut( 8 ) );
      paramPanel.add( fileInfoPanel );
      paramPanel.add( Box.createVerticalStrut( 8 ) );
      fileInfoPanel.setOpaque( false );

      ssParamPanel = createSurfaceScanParamsPanel();
      paramPanel.add( Box.createVerticalStrut( 8 ) );
      paramPanel.add( ssParamPanel );
      paramPanel.add( Box.createVerticalStrut( 8 ) );
      ssParamPanel.setOpaque( false );

      // setSurfaceScanParams ignores this value and fills only the serial number; it must run
      // after createSurfaceScanParamsPanel, because it writes into the field that method creates.
      short expTime = 0;
      setSurfaceScanParams( expTime );

      //-- We have to save all changes, to be able to either discard them or apply them to object:
      LinkedList<CImageOp>    imageOps   = m_CImage.getImageOps();
      // Attributes are cloned so that checkbox edits on m_TmpImage do not reach the real image's
      // attribute list until onOK applies them.
      LinkedList<ImageAttrib> imageAttrs = m_CImage.cloneAttributes();
      LinkedList<CImplant>    implants   = m_CImage.getImplants();
      m_TmpImage = new CImage( m_ImageInfo, null, imageAttrs, null,
              null, null, imageOps, implants );

      // The 260-character limit matches the truncation of the stored comment further down, so a
      // loaded comment always fits the field.
      m_CommentsField = new RxTextField( 30 );
      m_CommentsField.setMaxLength( 260 );
      m_CommentsField.setBackground( Color.DARK_GRAY );
      m_CommentsField.setForeground( Color.WHITE );

      PanelFactory.createRoundShadedBorder( m_CommentsField );
      commentsPanel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
      commentsPanel.setOpaque( false );
      commentsPanel.add( m_CommentsField );
      commentsPanel.putClientProperty( "CYREREX_DARK_BUTTON", true );
      PanelFactory.setTitleBorder( commentsPanel, ResImg3D.L_COMMENTS );

      paramPanel.add( Box.createVerticalStrut( 8 ) );
      paramPanel.add( commentsPanel );

      // Returns null when DICOM auto-storage is off; the dialog then has no DICOM section and
      // m_DicomStorageCheckBox stays null.
      dicomSettingsPanel = createDicomSettingsPanel();
      if ( dicomSettingsPanel != null )
      {
         paramPanel.add( Box.createVerticalStrut( 8 ) );
         paramPanel.add( dicomSettingsPanel );
         paramPanel.add( Box.createVerticalStrut( 8 ) );
      }

      okPanel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
      okButton = new JButton( ResBase.L_OK );
      cancelButton = new JButton( ResBase.L_CANCEL );

      okPanel.add( Box.createHorizontalGlue() );
      okPanel.add( okButton );
      okPanel.add( Box.createHorizontalStrut( 4 ) );
      okPanel.add( cancelButton );
      
      paramPanel.add( Box.createVerticalStrut( 8 ) );
      paramPanel.add( okPanel );

      cancelButton.addActionListener( new ActionListener()
      {
         public void actionPerformed( ActionEvent ae )
         {
            onCancel();
         }
      } );


      okButton.addActionListener( new ActionListener()
      {
         public void actionPerformed( ActionEvent ae )
         {
            onOK();
         }
      } );

      // Both buttons get the same size: Cancel's minimum width, and a height of font size plus 10,
      // so a 12-point font gives 22 pixels.
      bdim = new Dimension( cancelButton.getMinimumSize().width, cancelButton.getFont().getSize() + 10 );
      okButton.setPreferredSize( bdim );
      cancelButton.setPreferredSize( bdim );

      // Gives the four sections the same size, so the stacked panels line up.
      components = new JComponent[] {fileInfoPanel, paramPanel, commentsPanel, okPanel};
      LayoutTools.makeSameSize( components, (short) 1 );

      //-- Adjust the columns of the comments text field to match the width of the param. panel -
      int n = 0;
      int width, commentsWidth;

      // Target is the comments panel's preferred width minus 20 pixels; the loop adds one column
      // at a time until the field reaches it, and stops after at most 20 added columns. For
      // example, a 300-pixel field with a 380-pixel target grows until it is at least 380 pixels
      // wide or has gained 20 columns.
      width         = commentsPanel.getPreferredSize().width - 20;
      commentsWidth = m_CommentsField.getPreferredSize().width;
      while ( commentsWidth < width && n++ < 20 )
      {
         int columns = m_CommentsField.getColumns() + 1;
         m_CommentsField.setColumns( columns );
         commentsWidth = m_CommentsField.getPreferredSize().width;
      }

      //-- Set image attributes; the comment is limited to 260 characters:
      String comments = m_CImage.getStringAttrib( CImage.AT_IMAGE_COMMENTS );
      // A missing or empty comment leaves the field blank; a longer one is cut to its first 260
      // characters to stay within the field's maximum length.
      if ( comments != null && comments.length() > 0 )
      {
         if ( comments.length() > 260 )
            comments = comments.substring( 0, 260 );
         m_CommentsField.setText( comments );
      }

      // Marks the field clean after the saved comment is loaded, so its state matches the stored
      // value.
      m_CommentsField.setClean();

      // m_OutermostPanel comes from RxDialog; pack must follow so the window is sized to the
      // finished content.
      m_OutermostPanel.add( paramPanel );
      
      pack();
   } // create_GUI

   //**************************************************************************************************************
   /**
    *  @brief Return the code for the help file associated with this dialog.
    */
   protected int
   getHelpCode()
   {
      return 520;
   }

   //**************************************************************************************************************
   /**
    *  @brief Called when the OK button is pressed - updates the image attributes.
    */
   protected void
   onOK()
   {
      ImageInfo imageInfo = m_CImage.getImageInfo();

      // The date is written only when a date editor exists and its value differs from the image's
      // current date.
      if ( m_ExpDateCombo != null && imageInfo.getImageDate() != m_ExpDateCombo.getDateInt() )
         m_CImage.setImageDate( m_ExpDateCombo.getDateInt() );

      //-- Apply the DICOM storage status chosen in the dialog:
      if ( m_DicomStorageCheckBox != null )
      {
         // The temporary image starts with a clone of the real attributes, so both values are
         // equal unless the checkbox was clicked; only a real change is written back.
         int storageStatus1 = m_CImage.getIntAttrib( CImage.AT_DICOM_STORAGE );
         int storageStatus2 = m_TmpImage.getIntAttrib( CImage.AT_DICOM_STORAGE );
         if ( storageStatus1 != storageStatus2 )
            m_CImage.replaceAttribute( CImage.AT_DICOM_STORAGE, storageStatus2 );
      }

      // A comment that is not stored counts as "", so an empty field on an image without a comment
      // writes nothing.
      String comments = m_CommentsField.getText();
      if ( comments != null )
      {
         String savedComments = m_CImage.getStringAttrib( CImage.AT_IMAGE_COMMENTS, "" );
         if ( !comments.equals( savedComments ) )
            m_CImage.replaceAttribute( CImage.AT_IMAGE_COMMENTS, comments );
      }

      // dispose runs after all changes are applied; onCancel reaches it directly, without touching
      // the image.
      dispose();
   } // onOK

   //**************************************************************************************************************
   /**
    *  @brief Called when the Cancel button is pressed.
    */
   protected void
   onCancel()
   {
      dispose();
   } // onCancel

   //**************************************************************************************************************
   /**
    *  @brief Creates a panel (with titled border) containing the exposure date editor.
    */
   private JPanel
   createExpDatePanel()
   {
      boolean editable = true;
      JPanel expDatePanel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
      // Year range runs from 1990 to the current year, and the combo is editable.
      m_ExpDateCombo = new DateComboBox( 1990, RxTimeTools.getCurrentYear(), editable );

      expDatePanel.add( m_ExpDateCombo );

      // A stored date of 0 is treated as unset, and today's date is shown instead.
      int date = m_ImageInfo.getImageDate();
      if ( date == 0 )
         date = RxTimeTools.getDateInt();
      m_ExpDateCombo.setDateInt( date );

      expDatePanel.setBorder( BorderFactory.createTitledBorder( ResImg3D.L_EXPOSURE_DATE ) );

      return expDatePanel;
   }

   //**************************************************************************************************************
   /**
    *  @brief Creates the panel with image file-info properties (exposure date, mesh width and height).
    */
   private JPanel
   createFileInfoPanel()
   {
      String[] titles;
      RxTextField[] fields;
      RxTextField f;
      JPanel panel;
      int     n, width, height;

      titles = new String[] {ResImg3D.L_EXPOSURE_DATE,
                             ResImg3D.L_MESH + " " + RxText.L_WIDTH,
                             ResImg3D.L_MESH + " " + RxText.L_HEIGHT};

      // Date-time field: 9 columns wide, accepting up to 20 characters; the two mesh fields are 4
      // columns wide with a maximum of 8 characters.
      f = new RxTextField( 9 );
      f.setMaxLength( 20 );
      fields = new RxTextField[] {f, new RxTextField( 4 ), new RxTextField( 4 )};

      fields[1].setMaxLength( 8 );
      fields[2].setMaxLength( 8 );

      width  = 0;
      height = 0;
      // Width and height come from the image attributes; a negative value is shown as "N/A"
      // instead of a number.
      width  = m_CImage.getIntAttrib( CImage.AT_WIDTH );
      height = m_CImage.getIntAttrib( CImage.AT_HEIGHT );

      fields[0].setText( RxTimeTools.formatDate( m_ImageInfo.getImageDate() ) + " " +
                         RxTimeTools.formatTime( m_ImageInfo.getImageTime() ) );
      fields[1].setText( width  < 0 ? "N/A" : Integer.toString( width ) );
      fields[2].setText( height < 0 ? "N/A" : Integer.toString( height ) );

      // All three fields are display-only: not editable, skipped by keyboard focus, and
      // right-aligned.
      for ( n = 0; n < fields.length; n++ )
      {
         fields[n].setEditable( false );
         fields[n].setFocusable( false );
         fields[n].setHorizontalAlignment( RxTextField.RIGHT );
      }

      //-- Create the input panel:
      panel = PanelFactory.createInputPanel( titles, fields, null,
              true, null, false, true );

      PanelFactory.setTitleBorder( panel, ResImg3D.L_FILE_INFO );

      // Glue at the bottom takes up any extra height, so the rows stay packed at the top.
      panel.add( Box.createVerticalGlue() );

      return panel;
   } // createFileInfoPanel

   //**************************************************************************************************************
   /**
    *  @brief Creates the panel containing the surface scan parameters (serial number).
    */
   private JPanel
   createSurfaceScanParamsPanel()
   {
      String[] titles;
      RxTextField[] fields;
      JPanel panel;

      titles = new String[] {ResImg.L_XRAY_SERIAL_NUMBER};

      // Kept in a field so setSurfaceScanParams can fill it after the panel is built.
      m_SerialNumberField = new RxTextField( 12 );
      m_SerialNumberField.setMaxLength( 20 );
      fields = new RxTextField[] { m_SerialNumberField };

      m_SerialNumberField.setEditable( false );
      m_SerialNumberField.setFocusable( false );

      //-- Create the input panel:
      panel = PanelFactory.createInputPanel( titles, fields, null,
              true, null, false, true );

      // Only a gray line along the top, with a bold white title, unlike the full titled border on
      // the file-info panel.
      panel.setBorder( BorderFactory.createTitledBorder
         (
            BorderFactory.createMatteBorder( 1, 0, 0, 0, Color.GRAY ), "ProFace " + ResImg3D.L_PARAMETERS,
            TitledBorder.LEADING, TitledBorder.TOP,
            RomexisLookAndFeel.getFont().deriveFont( Font.BOLD ),
            Color.WHITE
         ) );

      panel.add( Box.createVerticalGlue() );

      return panel;
   } // createSurfaceScanParamsPanel

   //**************************************************************************************************************
   /**
    *  @brief Creates the panel containing the DICOM image-export settings.
    */
   private JPanel
   createDicomSettingsPanel()
   {
      JPanel dicomSettingsPanel;
      final int storageStatus;
      ImageAttrib approvedImageAttrib;

      // The setting must equal 1; it defaults to 0 when absent, so a missing setting means no
      // DICOM section and a null return.
      boolean dicomAutoSend = RxSettings.getGN( RxSettings.KEY_GN_DICOM_AUTO_STORAGE, 0 ) == 1;
      if ( !dicomAutoSend )
         return null;

      approvedImageAttrib = null;  // default value

      //-- We try to get an image attribute (DICOM storage status) from imaging proxy;
      //   in case of an error, use locally cached image:
      if ( m_ImagingProxy != null )
      {
         // Asks the proxy for this image's attribute of type 102 and uses the first result; an
         // empty or null list leaves the attribute null.
         try
         {
            ImageAttrib tmpImageAttrib = new ImageAttrib();

            tmpImageAttrib.setImageID( m_CImage.getImageID() );
            tmpImageAttrib.setAttribType( 102 );

            LinkedList<ImageAttrib> attribList = m_ImagingProxy.selectImageAttrib( tmpImageAttrib );
            if ( attribList != null && attribList.size() > 0 )
               approvedImageAttrib = attribList.getFirst();
         }
         catch ( Exception ioe )
         {
            //-- if exception occurs, use locally cached, if present:
            approvedImageAttrib = m_CImage.getAttrib( CImage.AT_DICOM_STORAGE );
         }
      }

      // Without an attribute the status is 3, the same value the checkbox writes when it is
      // cleared.
      storageStatus = approvedImageAttrib != null ? approvedImageAttrib.getIntValue() : 3;

      LinkedList<String>      titles = new LinkedList<String>();
      LinkedList<JComponent>  fields = new LinkedList<JComponent>();

      // Any status other than 2 gets the scheduling checkbox; status 2 gets the read-only details
      // instead, so exactly one of the two blocks runs.
      if ( dicomAutoSend && storageStatus != 2 )
      {  // Show a 'DICOM Image Stored' checkbox, visible only if image wasn't stored yet:
         m_DicomStorageCheckBox = new JCheckBox();
         titles.add( ResImg3D.L_IMG_IS_SCHED_TO_BE_STORED );
         fields.add( m_DicomStorageCheckBox );

         m_DicomStorageCheckBox.addActionListener( new ActionListener()
         {
            public void actionPerformed( ActionEvent e )
            {
               if ( m_TmpImage != null )
               {
                  // Selected writes 1 and cleared writes 3, only into m_TmpImage; onOK later
                  // compares it with the real image.
                  int store = m_DicomStorageCheckBox.isSelected() ? 1 : 3;
                          m_TmpImage.replaceAttribute( CImage.AT_DICOM_STORAGE, store );
               }
            }
         } );

         // The checkbox starts unselected whatever the stored status is; the temporary image keeps
         // its cloned value until the user clicks.
         m_DicomStorageCheckBox.setSelected( false );
      }

      //-- Show some DICOM image properties (read only):
      if ( dicomAutoSend && storageStatus == 2 )
      {
         JTextField dicomDateField;
         JTextField dicomTimeField;

         m_DICOMStatusField = new RxTextField( 10 );
         dicomDateField     = new JTextField( 10 );
         dicomTimeField     = new JTextField( 10 );
         RxTextField aeNameField = new RxTextField( 16 );

         titles.add( ResImg3D.L_STORAGE_STATUS );
         titles.add( ResImg3D.L_DATE );
         titles.add( ResImg3D.L_TIME );
         titles.add( ResImg3D.L_DESTINATION );

         fields.add( m_DICOMStatusField );
         fields.add( dicomDateField );
         fields.add( dicomTimeField );
         fields.add( aeNameField );

         if ( storageStatus == 2 )
            m_DICOMStatusField.setText( ResImg3D.L_SUCCESS );
         else if ( storageStatus == 99 )
            m_DICOMStatusField.setText( ResImg3D.L_FAILED );

         m_DICOMStatusField.setEditable( false );
         m_DICOMStatusField.setFocusable( false );

         // Date, time and destination stay blank when no attribute was found.
         if ( approvedImageAttrib != null )
            dicomDateField.setText( RxTimeTools.formatDate( approvedImageAttrib.getUpdatedDate() ) );
         dicomDateField.setEditable( false );
         dicomDateField.setFocusable( false );

         if ( approvedImageAttrib != null  )
            dicomTimeField.setText( RxTimeTools.formatTime( approvedImageAttrib.getUpdatedTime() ) );
         dicomTimeField.setEditable( false );
         dicomTimeField.setFocusable( false );

         if ( approvedImageAttrib != null )
            aeNameField.setText( approvedImageAttrib.getStringValue() );

         aeNameField.setEditable( false );
         aeNameField.setFocusable( false );
      }

      //-- Create the input panel:
      dicomSettingsPanel = PanelFactory.createInputPanel( titles.toArray( new String[titles.size()] ),
                                                          fields.toArray( new JComponent[fields.size()] ),
                                                          null, true,
                                                          null, false,
                                                          true );

      // Same top-line border style as the surface scan parameters panel.
      dicomSettingsPanel.setBorder( BorderFactory.createTitledBorder
         (
            BorderFactory.createMatteBorder( 1, 0, 0, 0, Color.GRAY ), "Dicom Settings",
            TitledBorder.LEADING, TitledBorder.TOP,
            RomexisLookAndFeel.getFont().deriveFont( Font.BOLD ),
            Color.WHITE
         ) );

      return dicomSettingsPanel;
   }

   //**************************************************************************************************************
   /**
    *  @brief Sets the panel fields displaying the surface scan parameters (the serial number).
    *  @param tagExpTime Exposure time; currently not used.
    */
   private void
   setSurfaceScanParams( short tagExpTime )
   {
      // A null serial number leaves the field empty.
      String serialNumber = m_CImage.getStringParam( 500 );
      if ( serialNumber != null )
         m_SerialNumberField.setText( serialNumber );

   } // setSurfaceScanParams

} // SurfaceScanPropertiesDlg
//***********************************************************************************************************************
