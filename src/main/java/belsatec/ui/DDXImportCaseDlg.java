/*
 * Shows a dialog that lists the DDX accounts known for the current user, fetches the OPEN cases of
 * a chosen account, downloads one case with its attached files, and imports its patient and files.
 * The constructor fills the account table through onGetAppInfo. Choosing an account raises event
 * 401, which stores the account details and runs onCasesGetBulk. Choosing a case raises event 402,
 * which stores the case and counterpart IDs. The Download button runs onDownloadCase, which saves
 * and parses the case XML and starts background threads for the attachments; OK then runs
 * onImportCase on those saved files, so the selection fields, the key pair filled by getAppKeys
 * and the download flags must be set in that order.
 */
package belsatec.ui;

import static ralradex.tools.RxLogWriter.LOG;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.xml.sax.InputSource;

import belsatec.ddx.AppInfos;
import belsatec.ddx.CaseFileXMLImport;
import belsatec.ddx.CaseListXMLBulk;
import belsatec.ddx.CaseXMLBulk;
import belsatec.ddx.CaseXMLImport;
import belsatec.ddx.CasesBulk;
import belsatec.ddx.DDXChangeEvent;
import belsatec.ddx.DDXChangeListener;
import belsatec.ddx.DDXServices;
import belsatec.ddx.DDXTools;
import belsatec.ddx.IDDXServices;
import belsatec.ddx.PatientXML;
import belsatec.ddx.PracticeInfoXML;
import belsatec.ddx.TaskProgDDX;
import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import cyrerex.RomexisLookAndFeel;

import ralradex.types.RxSettings;

import sellemex.iclient.I3DImagingServices;

import solmetra.iclient.IPatientModule;
import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.types.CUser;
import solmetra.typesg.Person;

/**
 * Receives selection events from the account and case tables through ddxChangeActionPerformed, and
 * progress property changes from the download tasks through propertyChange.
 */
public class DDXImportCaseDlg extends RxDialog implements DDXChangeListener, PropertyChangeListener{

    private static final long serialVersionUID = 1L;

    /**
     * Application context; supplies the current user, the active patient and the service providers
     * used during import.
     */
    private IRxApplication m_App = null;
    private IResourceProxy m_ResourceProxy = null;
    private JPanel m_BasePanel;
    private JPanel m_appsGBPanel; //GridBagPanel, All registered application cabinets

    /**
     * Hidden until attachments download. Its range is 0 to 100, and propertyChange moves it from
     * the current TaskProgDDX.
     */
    JProgressBar m_progressBar = null;
    /**
     * Progress task of the file being fetched. It is replaced for each attachment, and onCancel
     * sets its cancel request.
     */
    TaskProgDDX m_taskProg = null;
    private RxTextField m_downloadInfo = null;
    /**
     * True while the inner download thread runs. It makes onOK only hide the dialog, and it makes
     * onDownloadCase and onImportCase return at once.
     */
    boolean m_bDownloadThreadRunning = false;
    /**
     * Read by the download loop before each file; onCancel sets it so no further file is started.
     */
    boolean m_bStopDownloading = false;

    private AppInfos m_AppInfos = null;
    /**
     * Accounts collected by onGetAppInfo. Each entry carries its display name and the key pair
     * that getAppKeys later copies for requests.
     */
    private ArrayList<PracticeInfoXML> m_appsToShow = null;
 
    private CasesBulk m_Cases = null;
    /**
     * Filled page by page inside onCasesGetBulk and set back to null at its end, so
     * parseCasesBulkXMLFile refuses to run outside that method.
     */
    private ArrayList<CaseXMLBulk> m_casesToShow = null;

    JButton m_appInfoExpandButton = null;

    /**
     * Service bound to the selected account's keys; created in onDownloadCase and reused by the
     * attachment thread for every file.
     */
    private IDDXServices m_DDXServices = null;
    
    //IDs of the selected Application/counterpart/case
    private String m_appRole = "";
    private String m_regName = "";
    private String m_LabName = "";
    /**
     * Copied by getAppKeys from the account list. An empty public key stops both the case fetch
     * and the download before any request.
     */
    private String m_pubKey = ""; 
    private String m_prvKey = "";
    /**
     * Stays -1 until an account row is chosen; onDownloadCase accepts only 0 to 999.
     */
    private int m_appTableIndex = -1;
    private String m_appIDSelected = ""; //Selected application ID
    private String m_counterpartIDSelected = ""; //Selected counterpart Lab or practice id (opposite of app id)
    private String m_caseIDSelected = "";
    /**
     * Set only by parseCaseXMLImport. The attachment thread and onImportCase both read it, so it
     * has to describe the case that was downloaded last.
     */
    CaseXMLImport m_CaseImport = null; //DDX response import object 

    //Determines the panel dimensions & composition 
    private Dimension m_AppTextAreaSize = new Dimension(100,80);
    private Dimension m_AppTableSize = new Dimension(1000,100);
    private Dimension m_CaseTextAreaSize = new Dimension(100,80);
    private Dimension m_CaseTableSize = new Dimension(1000,300);
    
    /**
     * Used as the owner window for the 3D import dialog and for the patient conflict question.
     */
    private Frame m_frame = null; //Dlg parent frame, needed for Taltalor 3Dservices
    /**
     * Built by ddxInsertPatient from the case patient. When a new patient is inserted, it is
     * replaced by the record the server returns.
     */
    private CPatient m_cpatientSelected;
    /**
     * Path of the downloaded case XML, rebuilt from the selected case ID in both onDownloadCase
     * and onImportCase.
     */
    private String m_caseFileSelectedName;
    /**
     * Outer download thread. It starts the thread that fetches the files and waits for that thread
     * to end.
     */
    private Thread m_downloadThread; //4Download image files

	/**
     * Dialog to show registered DDX applications and their cases and to import a case
     * 
     * @param app
     * @param resproxy
     * @param frameOwner
     * @param title
     * @param modal
     */

    public DDXImportCaseDlg( IRxApplication app, IResourceProxy resproxy, Frame frameOwner, String title, boolean modal )
    {
        super( frameOwner, title, modal );
        m_App = app;
        m_ResourceProxy = resproxy;
        m_frame = frameOwner;
        
        // Closing the window does not dispose the dialog by itself; the dispose calls are in onOK
        // and onCancel.
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
   
        getContentPane( ).setLayout( new BoxLayout( getContentPane( ), BoxLayout.Y_AXIS ) );
        
        // Both table models report selections back to this dialog. They are created before
        // createGUI because createGUI asks them for their panels.
        m_AppInfos = new AppInfos(m_AppTableSize, m_AppTextAreaSize);
        m_AppInfos.addDDXChangeListener(this);

        m_Cases = new CasesBulk(m_CaseTableSize, m_CaseTextAreaSize);
        m_Cases.addDDXChangeListener(this);
        
        // Accounts are loaded after the panels exist, because setAccounts fills the table that
        // createGUI placed.
        createGUI( );
        onGetAppInfo(); //Get connection to DDX and read all reg apps info to Apps Table
                    
        this.setLocationRelativeTo(this);
    }

    //-------------------------------------------------------------------------------------------------
    /**
     * Creates the main panel.
     */
    private void createGUI( )
    {
        // The headings, tables and Download button are laid out first, so the hidden progress
        // widgets added next sit below them.
        createBasePanel( );

        // download info text and progress bar
        m_downloadInfo = new RxTextField( 80 );
        // Hidden until a download starts; then it shows text such as "Downloading File: 2/5 Name:
        // x.stl".
        m_downloadInfo.setMaxLength(120);
        m_downloadInfo.setVisible( false );
        m_BasePanel.add(m_downloadInfo );

        m_progressBar = new JProgressBar(0,100);
        m_progressBar.setValue(0);
        m_progressBar.setStringPainted(true);
        m_progressBar.setForeground(Color.RED); 
        m_BasePanel.add( m_progressBar); //Progress bar on the import dlg base panel

        m_progressBar.setVisible( false );

        getContentPane( ).add( m_BasePanel );
        // Import starts disabled. The download thread enables it and relabels it Hide while files
        // load, and restores the Import label when the files are done.
        addOkCancelPanel( );
        m_ButtonOK.setVisible( true );
        m_ButtonOK.setText(ResImg.L_IMPORT);
        m_ButtonOK.setEnabled(false);
        m_ButtonCancel.setText(ResImg.L_CANCEL);
        m_ButtonCancel.setVisible( true );
        pack( );
        validate();

        // select the first account row after a delay
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(2000L);
                } catch (Exception e) {
                }
                m_AppInfos.setTableIndex( 0 ); //Jos lista tuloksista sisältää yhden, se on normaali tilanne
            }
        });

    }

    //-------------------------------------------------------------------------------------------------
   /**
    * Creates the dialog base panel, which incl. Apps expandable aresa and cases panel (with Download button).
    */
   private void createBasePanel() {

       // Top-to-bottom order: account heading, account table, expand toggle, spacer, case heading,
       // case table, Download button, spacer.
       Icon expandIcon = ResImg.loadIcon("i_expand_down.png");

       m_BasePanel = PanelFactory.createEmptyPanel(1);
       m_BasePanel.setBorder(PanelFactory.createFillerBorder(5));

       JLabel appsLabel = new JLabel("Registered Application Accounts ");
       appsLabel.setOpaque(false);
       appsLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
       
       m_BasePanel.add(appsLabel); //Heading 1 on base panel  

       m_appsGBPanel = createAppinfoPanel(); //Panel for all apps

       m_appInfoExpandButton = new JButton(expandIcon);
       m_appInfoExpandButton.putClientProperty("CYREREX_PLAIN_BUTTON", true);
       m_appInfoExpandButton.setOpaque(false);

       m_appInfoExpandButton.addActionListener(new java.awt.event.ActionListener() {
           @Override
          public void actionPerformed(java.awt.event.ActionEvent e) {
              // The toggle reads the panel's current visibility instead of keeping a separate
              // flag, so it always flips the state shown.
              if (m_appsGBPanel.isVisible()) {
                  setAppInfoPanVisible(false);
              } else {
                  setAppInfoPanVisible(true);
              }
          }
       }); //Set Expand icon visible - hide/show aplication information panel
       
       m_BasePanel.add( m_appsGBPanel ); //Table with all registered apps & expand button under heading 1 
       m_BasePanel.add( m_appInfoExpandButton );
       m_BasePanel.add( PanelFactory.createFillerY(30));

       JLabel casesLabel = new JLabel("OPEN Cases");
       casesLabel.setOpaque(false);
      casesLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12));
       m_BasePanel.add(casesLabel); //Heading 2 on base panel

       JPanel casesGBPanel = createCasesPanel();
       m_BasePanel.add(casesGBPanel);

       //"Donwload" button under cases table
       JPanel downloadPanel = PanelFactory.createEmptyPanel(0);
       JButton downloadCaseButt = new JButton("Download");

       downloadCaseButt.addActionListener( new ActionListener() {  
           @Override
           public void actionPerformed( ActionEvent e ) {
               // The return code is dropped here. The user sees failures only through the message
               // dialogs and the log entries written inside onDownloadCase.
               onDownloadCase();
           }
           });
       
       downloadPanel.add(downloadCaseButt);
       
       m_BasePanel.add(downloadPanel);  
       m_BasePanel.add( PanelFactory.createFillerY(30));

   }

   
   //-------------------------------------------------------------------------------------------------
   private JPanel createCasesPanel(){
    
      JPanel basePanel = m_Cases.createCasesPanel();
      return basePanel;
   };

   //-------------------------------------------------------------------------------------------------
   private void setAppInfoPanVisible( boolean visible )
       {
        
        // The icon points down when the panel is collapsed and up when it is expanded. pack
        // resizes the dialog to the new content in both branches.
        if (visible) {
            m_appInfoExpandButton.setIcon( ResImg.loadIcon( "i_expand_up.png" ) );
            m_appsGBPanel.setVisible(true);
            pack();
        } else {
            m_appInfoExpandButton.setIcon( ResImg.loadIcon( "i_expand_down.png" ) );
            m_appsGBPanel.setVisible(false);
            pack();
        }
    }
   //----------------------------------------------------------------------------
   private JPanel createAppinfoPanel(){
    
    JPanel basePanel = m_AppInfos.createAccountsPanel();
    return basePanel;
   }

    //-------------------------------------------------------------------------------------------------
   /**
    * Creates a connection to DDX server and gets registered Application names & ids info and adds to JTable
    * m_AppInfos (created on createBasePanel method).
    */
    protected void onGetAppInfo( )  {

        DDXServices ddxservice = null;
 
        // With no host setting, nothing is requested and the account table stays empty.
        String hostname = RxSettings.getGS( RxSettings.KEY_GS_DDX_SITE, "");
        if  ( hostname.isEmpty() )  {
            JOptionPane.showMessageDialog( this, "DDX hostname not defined", "DDX Error", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // A new list on every call, so accounts never pile up across calls.
        m_appsToShow = new ArrayList<PracticeInfoXML>(); //Holds all registered apps and their ids & keys
                  
        // All three account sources below download into this same file. Each successful parse
        // reads it and then deletes it.
        String fileName = DDXTools.createCasePath("RegRemoteApp.xml"); // local file *.xml

        String proxyName = RxSettings.getGS( RxSettings.KEY_GS_DDXCLIENT_PROXY, "");
        int proxyPort = RxSettings.getGN( 954, 0);

        CUser curUser = m_App.getCurrentUser();
        CPerson cperson = curUser.getCPerson();
        String publicKey = cperson.getDDXPublicKey();

        // A user public key of 20 characters or fewer counts as not set, and the user's own
        // accounts are skipped.
        if ( publicKey != null && publicKey.length() > 20 ) { //Get public information about all accounts registered to Romexis user
            String privateKey = cperson.getDDXPrivateKey();
            ddxservice = new DDXServices( hostname, publicKey, privateKey, proxyName, proxyPort );
            int sc = ddxservice.appGetInfo(publicKey, fileName);

            // A failed status only shows the code in a dialog. The settings key and the lab
            // accounts below are still tried.
            if ( sc != 200 ) {
                LOG.debug( "FAILED" );

                try {
                    JOptionPane.showMessageDialog(null,  "HTTP response code: " + sc + "\r\n" );
                } catch (Exception ee) { LOG.catching(ee); }

            } else { //Success!
                // The display name is the application name setting followed by the user's name in
                // parentheses; for example "App" and user "X" give "App(X)".
                String regname = RxSettings.getGS( RxSettings.KEY_GS_DDX_APP_NAME, "") + "(" + cperson.getName(0) + ")"; 
                parseAppInfoXMLFile(fileName, regname, publicKey, privateKey);
            }
        }
        
        //--------------
        //Check if an application key is saved to settings
        String pubKey = RxSettings.getGS( RxSettings.KEY_GS_DDX_PUBKEY, "");
        String prvKey = RxSettings.getGS( RxSettings.KEY_GS_DDX_PRVKEY, "");
        boolean bResult = true;

        if ( !pubKey.isEmpty() ) {
            ddxservice = new DDXServices( hostname, pubKey, prvKey, proxyName, proxyPort );
            int sc =  ddxservice.appGetInfo(pubKey, fileName);
            
            if (sc != 200)  {
                LOG.debug("FAILED");
                
                try {
                    JOptionPane.showMessageDialog(null,  "HTTP response code: " + sc + "\r\n" );
                } catch (Exception ee) { LOG.catching(ee); }
            } else {
                String regname = RxSettings.getGS( RxSettings.KEY_GS_DDX_APP_NAME, "");
                bResult = parseAppInfoXMLFile(fileName, regname, pubKey, prvKey);
            }    
        }
        
        //Read&parse registered Lab accounts public&private keys from RxSettings
        ddxservice = null;
        // Third source: lab accounts. Each one is stored as a name, a public key and a private key
        // at consecutive numeric settings keys.
        int numLabs =  RxSettings.getGN(956, 0) ; //number of registered Lab accounts
        int nBase = 959; //info beginning RxSettings number

        String pubLabKey = "";
        String prvLabKey = "";

        for (int i=1; i<= numLabs; i++) {
            // Key trace: for i=1 this gives 959+0+1=960, so the keys are 960, 961 and 962; for i=2
            // it gives 959+3+2=964, so 964, 965 and 966. One index lies between the groups.
            int nKey = nBase + (i-1)*3 + i;
            String regname = RxSettings.getGS(nKey, "");
            nKey++;
            pubLabKey = RxSettings.getGS(nKey, "");
            nKey++;
            prvLabKey = RxSettings.getGS(nKey, "");

            // A new service for each lab, since every lab uses its own key pair.
            ddxservice = new DDXServices( hostname, pubLabKey, prvLabKey, proxyName, proxyPort );
            int sc = ddxservice.appGetInfo(pubLabKey, fileName);

            if ( sc != 200 ) {
                LOG.debug("FAILED");

                try {
                    JOptionPane.showMessageDialog(null,  "HTTP response code: " + sc + "\r\n" );
                } catch (Exception ee) { LOG.catching(ee); }                
            } else {
                bResult = parseAppInfoXMLFile(fileName, regname, pubLabKey, prvLabKey);
            }

            ddxservice = null;
        }
        
        //Show the accounts only if the list is not empty
          if (!m_appsToShow.isEmpty()) { //Add all info to displyable Apps table
            m_AppInfos.setAccounts(m_appsToShow);
          }
    }
    
    //-------------------------------------------------------------------------------------------------
    /**
     * Parse xml file and adds app info to AppsToShow arraylist
     * @param fileName xml
     * @param regname app register name to show
     * @param pubKey
     * @param prvKey
     */
    private boolean parseAppInfoXMLFile( String fileName, String regname, String pubKey, String prvKey ) {
        
        // Returns false only when reading or deserializing throws. The response file is deleted on
        // both paths.
        boolean bResult = true;
        File source = null;

        try  {
            final Serializer serializer = new Persister();
            source = new File(fileName);
            // Simple XML maps the file onto PracticeInfoXML; any read or mapping error jumps to
            // the catch.
            PracticeInfoXML appInfo = serializer.read( PracticeInfoXML.class, source );

            // The name and the keys are not taken from the server reply. They are attached here so
            // getAppKeys can later find the key pair for the selected account.
            appInfo.setRegName( regname );
            appInfo.setPubKey( pubKey );
            appInfo.setPrvKey( prvKey );

            // A failed delete is only logged and does not change the result.
            boolean done = source.delete();
            if (!done)  LOG.debug("Failed to delete file: " + fileName);
            
            String strInfo = "";
            if (appInfo != null) {
                m_appsToShow.add( appInfo );
            }
            
        } catch ( Exception eXML ) {
            eXML.printStackTrace();
            if (source != null) {
                boolean done = source.delete();
                if (!done) LOG.debug("Failed to delete file: " + fileName);
            }
            bResult = false;
        }
        
        return bResult;
    }
    
    private boolean parseCasesBulkXMLFile( String fileName ) {

        boolean bResult = true;
        
        // Guards against calls made outside onCasesGetBulk, which creates the list before paging
        // and sets it back to null afterwards.
        if ( m_casesToShow == null ) {
            LOG.debug("ERROR: m_casesToShow=null !");
            return false;
        }
        
        File source = null;
    
        try  {
            final Serializer serializer = new Persister();
            source = new File(fileName);
          
            // Unlike the account parser, a successful read keeps the file; only a failure deletes
            // it.
            CaseListXMLBulk casesHolder = serializer.read( CaseListXMLBulk.class, source );

            String strInfo = "";

            if ( casesHolder != null ) {
               List<CaseXMLBulk> caseList = casesHolder.getCaseList();
                
               // Every page appends to the same list, so all pages end up in one table.
               for ( CaseXMLBulk caseObj : caseList ) {
                   m_casesToShow.add(caseObj);
               }
           }


        } catch ( Exception eXML ){
            
            eXML.printStackTrace();
            if (source != null) {
                boolean done = source.delete();
                if (!done)  LOG.debug("Failed to delete file: " + fileName);
            }
            bResult = false;
        }
    
      return bResult;
    }
    
    //------------------------------------------------------------------------------------------
    private boolean parseCaseXMLImport( String fileName ) {

        boolean bResult = true;
        File source = null;

        try  {
            final Serializer serializer = new Persister();
            source = new File(fileName);
            m_CaseImport = serializer.read( CaseXMLImport.class, source );
           
        } catch ( Exception eXML ) {
            eXML.printStackTrace();
            if (source != null) {
                boolean done = source.delete();
                if (!done) LOG.debug("Failed to delete file: " + fileName);
            }
            bResult = false;
        }

        return bResult;
    }

    //Cancel own or attached files download
    @Override
    protected void onCancel() {
        // While files are loading, the user must confirm. Answering No keeps the dialog open and
        // the download running.
        if (m_bDownloadThreadRunning) {
            int ret = JOptionPane.showConfirmDialog( this, ResImg.Q_CANCEL_DDXSEND, "", JOptionPane.YES_NO_OPTION );

            if (ret != JOptionPane.YES_OPTION)
                return;

            // Two stops are set: the task for the file now in transfer, and the flag that keeps
            // the loop from starting another file.
            if (m_taskProg != null)
            m_taskProg.setCancelRequest(true);
            m_bStopDownloading = true;

            // The two-second pause happens before dispose. The method does not wait for the
            // download thread to end.
            try {
            Thread.sleep(2000); 
            } catch(InterruptedException e) {}
        }

        dispose();
    }
    
    //Before the import file(s) dlg to close
    @Override
    protected void onOK() {
        // During a download, OK is labelled Hide and only hides the dialog, so the threads keep
        // fetching files in the background.
        if (m_bDownloadThreadRunning) {
            LOG.debug("Downloding is still running. Hide import dialog");
            this.setVisible(false);
            return;
        }

        // The case ID is set only by event 402, so nothing is imported before a case row is
        // chosen.
        if (m_caseIDSelected.isEmpty()) {
            LOG.debug( "No import case selected!" );
            return;
        }

        // A failed import returns before dispose, so the dialog stays open for another try or for
        // Cancel.
        boolean bRet = onImportCase();
        if (!bRet) {
            return;
        }
        
        validate();
        dispose();
    }

    @Override
    protected int getHelpCode() {
      // No help topic is tied to this dialog.
      return 0;
    }

    @Override
    public void ddxChangeActionPerformed( DDXChangeEvent event ) {

        // 401 comes from the account table and 402 from the case table; other IDs are ignored.
        int id = event.getId();

        // All account details are stored before onCasesGetBulk runs, because it reads the role and
        // the app ID and then copies the keys from them.
        if ( id == 401 ) { //Accounts selected
            m_appIDSelected =  m_AppInfos.getAppID(); // Lab Id/Practice id
            m_appRole = m_AppInfos.getAppRole(); // Application role
            m_regName = m_AppInfos.getRegName(); //System defined Application name of the selected row
            m_LabName = m_AppInfos.getLabName(); //User defined Name of the selected row Application
            m_appTableIndex = m_AppInfos.getTabIndex(); //Index of the selected Apps table row
          
            onCasesGetBulk(); //And display all cases with status open on registered DDX applications list 
        }

        if (id == 402 ) {
            //Get the selected case info and keep it to use in case of import button
            m_caseIDSelected = m_Cases.getCaseID(); //Id case or order
            
            // The role decides which ID of the case row counts as the counterpart. onDownloadCase
            // later puts the pair back into lab and practice order for the request.
            if (m_appRole.contains("LAB"))
                m_counterpartIDSelected = m_Cases.getPracticeId(); //Practice id this case belongs to
            else
                m_counterpartIDSelected = m_Cases.getLabid(); //Lab id this case belongs to
        }
    }

    //To get Lab or Practice pub&pr keys to use on getCaseget
    //m_pubKey & m_prvKey variables
    private void getAppKeys() {
        // Cleared first, so when no account matches, both keys stay empty and the callers stop.
        m_pubKey = "";
        m_prvKey = "";

        // The loop has no break. If several accounts share the parent ID, the last match supplies
        // the keys.
        for( PracticeInfoXML acc : m_appsToShow ) {

            if ( acc.getParentID().contentEquals( m_appIDSelected ) ) { 
                    m_pubKey = acc.getPubKey();
                    m_prvKey = acc.getPrvKey();
            }
        }
    }
     
    //-------------------------------------------------------------------------------------------------
    /**
    * Creates a connection to DDX server and create a list of cases with OPEN status 
    */
    protected void onCasesGetBulk( ) {

        // The full account list goes to the case table before any check, so it is updated even if
        // the fetch stops early.
        m_Cases.setAccountList(m_appsToShow);

        String hostname = RxSettings.getGS(RxSettings.KEY_GS_DDX_SITE, ""); 
      
        if  ( hostname.isEmpty() )  {
          JOptionPane.showMessageDialog( this, "DDX hostname not defined", "DDX Error", JOptionPane.ERROR_MESSAGE);
          return;
        }

        // Every page of the reply is written to this same file and read back right after the
        // request.
        String responseFileName = DDXTools.createCasePath("BulkCases.xml");

        // Copies the keys of the selected account into m_pubKey and m_prvKey. These are also the
        // keys onDownloadCase uses later.
        getAppKeys(); //Get app keys from apps list (pub&pr keys of app id)

        if (m_pubKey.isEmpty()) {
            LOG.debug("(onCasesGetBulk)ERROR: Empty application keys!");
            return;
        }
        
        String proxyName = RxSettings.getGS(RxSettings.KEY_GS_DDXCLIENT_PROXY, "");
        int proxyPort = RxSettings.getGN(954, 0);
        
        // Lab accounts are queried with their own ID and only one page. Other accounts are queried
        // page by page.
        boolean bIsLab = false;
        if (m_appRole.contains("LAB")) {
            bIsLab = true;
            if (m_appIDSelected.isEmpty()) {
                LOG.debug( "(ERROR) onCasesGetBulk(): LAB id empty" );
                return;
            }
        }

        // The wait cursor is reset on every path that returns after this point.
        setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );

        DDXServices ddxservice = new DDXServices( hostname, m_pubKey, m_prvKey, proxyName, proxyPort );       
        String statusText = "OPEN";
        int page = 1;
        int sc = 0;

        // A fresh list for every fetch. parseCasesBulkXMLFile appends each parsed page to it.
        m_casesToShow = new ArrayList<CaseXMLBulk>();
        boolean bCaseFound = true;
        
        // Trace for a practice: pages 1 and 2 hold cases and are parsed, page 3 has no case id, so
        // bCaseFound turns false and the loop ends with the cases of pages 1 and 2. A failure on a
        // later page also ends the loop through the sc test.
        do {
            String strPage = Integer.toString( page);

            if (bIsLab)
                sc = ddxservice.getCasesGetLab(m_appIDSelected, statusText, strPage, responseFileName);
            else
                sc = ddxservice.getCasesGetPractice(statusText, strPage, responseFileName);

            if ( sc != 200 ) {
                LOG.debug( "FAILED. HTTP response code=" + sc + "Page=" + strPage +"\r\n" );

                // Only a failed first page aborts. The cursor has to be reset here because the
                // reset at the end is skipped.
                if (page == 1) {
                 setCursor( Cursor.getDefaultCursor() );
                 return; // No cases if the first page fails
                }
            }

            else { //check for an error code, if there are no cases with the status open on the page (check all possible)
                
                // An error element or a page without any case id ends the paging. Otherwise the
                // page is parsed into m_casesToShow.
                InputSource source = new InputSource(responseFileName);            
                String error = DDXTools.evaluateFirstValue("//response/error", source);
                String firstcaseID = DDXTools.evaluateFirstValue("//response/cases/case/id", source);

                if ( !error.isEmpty() ) {
                    LOG.debug("Error: " + error);
                    String error_message = DDXTools.evaluateFirstValue("//response/error_message", source);
                    LOG.debug("Error_message: " + error_message);
                    bCaseFound = false;
                }  else if ( firstcaseID.isEmpty() ) {                
                    bCaseFound = false;
                } else {
                    parseCasesBulkXMLFile(responseFileName);
                }

                page++;

                // Paging is capped at ten pages: after page 10 is handled, page becomes 11 and the
                // loop stops.
                if (page>10)
                    bCaseFound = false;
            }

            // Set after each pass, so lab accounts never request a second page.
            if (bIsLab)
                bCaseFound = false; // Cancel the next pages check for Lab apps
        } while( sc == 200 && bCaseFound ); 
            
        // Ei hae/näytä jos tulokset = 0
        if ( !m_casesToShow.isEmpty() ) {
            m_Cases.clearTable();
            m_Cases.setCases( m_casesToShow );
        } else {
            m_Cases.clearTable();
            m_Cases.repaint();
            JOptionPane.showMessageDialog( this, "No OPEN case(s) found" , "DDX Note", JOptionPane.ERROR_MESSAGE );
        }
        
        setCursor( Cursor.getDefaultCursor() );

        // From here on, parseCasesBulkXMLFile returns false until the next fetch creates the list
        // again.
        m_casesToShow = null; //Clear the case list to show
    } //onCasesGetBulk
    
    /**
     * Returns 0 when the attachment thread was started, when a download is already running, or
     * when no file needs fetching. Other results: -1 for no account or keys, -2 for a missing host
     * or case, -3 for an unreadable or mismatched case file, the HTTP status when it is not 200,
     * or the numeric error code from the reply.
     */
    protected int onDownloadCase() {
       String labID;
       String practiceID;
       
       if (m_bDownloadThreadRunning) {
           LOG.debug("(WARNING) Downloading file(s) still running!\r\n");
           return 0;
       }

       int nError = 0;
      
       // An index outside 0 to 999 means no usable account row has been chosen.
       if ( m_appTableIndex <0 || m_appTableIndex > 999) {
          LOG.debug("Select a LAB/PRACTICE!");
          return -1;
       }

       // The keys come from the last getAppKeys call, made when the account was chosen.
       if (m_pubKey.isEmpty()) {
        LOG.debug("(onDownloadCase)ERROR: Empty application keys");
        return -1;
       }
       
       String hostname = RxSettings.getGS(RxSettings.KEY_GS_DDX_SITE, ""); 
     
       if  ( hostname.isEmpty() )  {
         JOptionPane.showMessageDialog( this, "DDX hostname not defined", "DDX Error", JOptionPane.ERROR_MESSAGE);
         return -2;
       }

       if ( m_caseIDSelected == null || m_caseIDSelected.isEmpty() ) {
           JOptionPane.showMessageDialog( this, "Please select first a case", "DDX Note", JOptionPane.ERROR_MESSAGE );
           return -2;
       }

       // The case XML lives in the import folder under the name of the case ID; for example case
       // 123 gives "123.xml". Attachments use the case ID as their folder argument instead of the
       // empty one used here.
       m_caseFileSelectedName = DDXTools.createImportFilePath("", m_caseIDSelected+".xml"); //Vain xml:ää varten
       File f = new File(m_caseFileSelectedName);

       // A leftover copy is removed before the request, so a failed request cannot leave old
       // content to be parsed.
       if(f.exists()) {
          boolean bRet = f.delete();
          
          if (!bRet) {
            LOG.debug("OnDownloadCase: FAILED to delete  file ='" + m_caseFileSelectedName + "'");
            LOG.info("OnDownloadCase: FAILED to delete  file ='" + m_caseFileSelectedName + "'");
          }
       }
       
       String proxyName = RxSettings.getGS(RxSettings.KEY_GS_DDXCLIENT_PROXY, "");
       int proxyPort = RxSettings.getGN(954, 0);

       // Stored in a field because the attachment thread reuses the same service for every file.
       m_DDXServices = new DDXServices( hostname, m_pubKey, m_prvKey, proxyName, proxyPort );
       
       // Default for a practice account: the account is the practice and the counterpart is the
       // lab. A LAB role swaps them, so the account becomes the lab.
       labID = m_counterpartIDSelected;
       practiceID = m_appIDSelected;

       boolean bIsLabRole = false;
       if (m_appRole.contains("LAB")) {
            bIsLabRole = true;
            labID = m_appIDSelected;
            practiceID = m_counterpartIDSelected;
            LOG.debug("LAB role on onDownloadCase: Lab id = " + labID + " practice ID=" + practiceID);
        }
       
       int sc = m_DDXServices.getCaseGet(labID, m_caseIDSelected, practiceID, m_caseFileSelectedName);

       // On a status other than 200, the partial file is removed and the status is returned to the
       // caller.
       if ( sc != 200 ) { //XML file not read over into import object
        LOG.debug( "FAILED. HTTP response code=" + sc + ".\r\n" );
        LOG.info( "OnDownloadCase: DDX http response code: " + sc );
        File fresp = new File(m_caseFileSelectedName);
        if(fresp.exists()) {
              boolean bRet = fresp.delete();
                if (!bRet) {
                    LOG.debug("OnDownloadCase: FAILED to delete  file ='" + m_caseFileSelectedName + "'");
                    LOG.info("OnDownloadCase: DDX http response code: " + sc );
                }
           }
           return sc;
       }
       else { // Response OK, now check if there is an error code on response file before saving it to Romexis import object
        // A 200 reply can still carry an error element. Its value is parsed as an integer and
        // returned.
        InputSource source = new InputSource(m_caseFileSelectedName);
        String error = DDXTools.evaluateFirstValue("//response/error", source);
 
        if ( !error.isEmpty() ) { //Error code found
               
           String error_message = DDXTools.evaluateFirstValue("//response/error_message", source);
           LOG.debug("OnDownloadCase(): Error message = " + error_message);
           LOG.info("OnDownloadCase: DDX Error message = " + error_message);
           File fresp = new File(m_caseFileSelectedName);
           if(fresp.exists()) {
                 boolean bRet = fresp.delete();
                   if (!bRet) {
                       LOG.debug("OnDownloadCase: FAILED to delete  file ='" + m_caseFileSelectedName + "'");
                       LOG.info("OnDownloadCase: DDX http response code: " + sc);
                   }
              }
            return Integer.parseInt(error);
           }
      }
       
      boolean bParsed = parseCaseXMLImport( m_caseFileSelectedName );

      if (!bParsed) {
          LOG.info("(ERROR) onDownloadCase: Failed to parse XML file!");
          LOG.debug("(ERROR) onDownloadCase: Failed to parse XML file!");
          nError = -3;
      } else {
            // A reply whose id differs from the selected case is handled like a parse failure, and
            // its file is deleted below.
            if ( !m_CaseImport.getId().contentEquals(m_caseIDSelected) ) {
              LOG.debug("onDownloadCase() Case id read from DDX response file is not the same as selected");
              LOG.info("onDownloadCase() Case id read from DDX response file is not the same as selected!");
              nError = -3;
            }
      }

      if (nError < 0) {
        File fresp = new File(m_caseFileSelectedName);
        if(fresp.exists()) {
              boolean bRet = fresp.delete();
                    if (!bRet) {
                        LOG.debug("OnDownloadCase: FAILED to delete  file ='" + m_caseFileSelectedName + "'");
                        LOG.info("OnDownloadCase: DDX http response code: " + sc);
               }
             }
       return nError;
      }
      
      // The final copies keep this request's IDs inside the threads even if the user chooses
      // another row while files load.
      final String labID4thread = labID;
      final String practiceID4thread = practiceID;
      final String caseID4thread = m_caseIDSelected;

     // The outer thread turns OK into an enabled Hide button, starts the inner downloader and
     // checks it every five seconds. When the inner thread has ended, it clears the running flag
     // and restores the Import label and the hidden progress widgets.
     m_downloadThread = new Thread( new Runnable() {
                public void run() {
                    try {
                        m_bStopDownloading = false;
                        m_ButtonOK.setText(ResImg.L_HIDE);
                        m_ButtonOK.setEnabled(true);
                        validate();

                        Thread downloadLocalThread = new Thread(new Runnable() { //Run downloading from the thread on for loop to keep the main dlg open
                            public void run() {
                                m_bDownloadThreadRunning = true;

                                List<CaseFileXMLImport> listFiles = m_CaseImport.getFileList();
                                int nSize = listFiles.size();

                                // These exact names are never fetched. The test compares the whole
                                // src string and is case-sensitive.
                                String[] skipFiles = {  "summary.xml", "order.3osz", "margin30.pts" };
                                
                                // A case without files ends the inner thread at once; the outer
                                // thread resets the controls at its next check.
                                if (nSize > 0) { //Returned import xml has number of files-> if case only without file -> no tags found
                                    LOG.debug("Import number of files. 3shapes and PlanCad files skipped: " +  nSize );
                                } else
                                    return;
                                
                                boolean bDownload = true;

                                m_progressBar.setVisible(true);
                                m_downloadInfo.setVisible(true);

                                int  nDL = 0;
                                for( CaseFileXMLImport attachFile : listFiles ) {
                                    nDL++;
                                    
                                    // Checked before each file, so a cancel takes effect at the
                                    // next file boundary.
                                    if (m_bStopDownloading)
                                            return;
                                    
                                    bDownload = true;

                                    String desc = attachFile.getDescription();
                                    String src = attachFile.getSrc();
                      
                                    for(String skipName : skipFiles) {
                                        if ( src.equals(skipName)) {
                                            bDownload = false;
                                            break;
                                        }
                                    }        

                                    // Names that are absolute, contain a colon, or step up with
                                    // ".." are skipped, so every written path stays under the case
                                    // folder.
                                    if ( bDownload && !isPlainRelativeName(src) ) {
                                        LOG.debug("onDownloadCase(): Skip file with invalid name: " + src);
                                        bDownload = false;
                                    }

                                    if (bDownload) {

                                        String msg = String.format("Downloading File: %d/%d Name: %s", nDL, nSize, src);
                                        m_downloadInfo.setText(msg);
                                        validate();

                                        // Each file gets its own task, registered with this dialog
                                        // so its progress events move the bar.
                                        m_taskProg = new TaskProgDDX();
                                        m_taskProg.setCancelRequest(false);
               
                                        m_taskProg.execute();
                                        addChangeListerTask(m_taskProg);

                                        String mime_type = attachFile.getMime_type();
                                        LOG.debug("Description=" + desc + " Src= " + src + "  Mime= " + mime_type);

                                        String sourceFileName = src;
                                        String respFileName = DDXTools.createImportFilePath(caseID4thread, sourceFileName);

                                        File fp = new File(respFileName);

                                        // A file already on disk is not fetched again, so
                                        // repeating Download fetches only the missing files.
                                        if ( fp.exists() ) {
                                            LOG.debug("Skip. Downloaded already : " + respFileName);
                                            continue;
                                        }

                                        try { 
                                            // A failed file is only logged, and the loop goes on
                                            // with the next one.
                                            int retCode = m_DDXServices.getFileGet(labID4thread, caseID4thread, practiceID4thread, src, respFileName, m_taskProg);                                                
                                            if ( retCode != 200 ) {
                                                 LOG.debug("onDownloadCase(): FAILED to get file: http retcode=" + retCode );
                                                 LOG.info("onDownloadCase(): FAILED to get file: http retcode=" + retCode );
                                            }
                                        } catch(Exception ex) {
                                            LOG.debug("onDownloadCase():FAILED to read attached file! Try - cath error");
                                            LOG.error(ex);
                                        } 

                                    }
                                        
                                // Runs after every file, skipped or not, so each transfer starts
                                // the bar from zero.
                                m_progressBar.setValue(0);
                            }
                                
                        }
                    });
                       
                        downloadLocalThread.start();

                        boolean bIsAlive = downloadLocalThread.isAlive();
               
                        // Five-second polling means the controls may be reset up to five seconds
                        // after the last file ends.
                        while (bIsAlive){
                            try {
                                Thread.sleep(5000);
                            } catch(InterruptedException e) {}
                         
                            bIsAlive = downloadLocalThread.isAlive();
                        }

                        // This reset runs however the inner thread ended, including a cancel or an
                        // empty file list.
                        m_bDownloadThreadRunning = false;
                        m_ButtonOK.setText(ResImg.L_IMPORT);
                        m_progressBar.setVisible(false);
                        m_downloadInfo.setVisible(false);

                    } catch (Exception execp) {
                        execp.printStackTrace();
                    }
                }
            }); //m_downloadThread

          m_downloadThread.start();

          return 0;
    } //onDownloadCase
    
    /**
     * Imports the case saved by onDownloadCase. It rereads the case XML, finds or inserts the
     * patient, hands each attachment to the 3D services by name pattern and then deletes the case
     * XML. It returns false at any stop before the file loop and true once that loop has run.
     */
    private boolean onImportCase() {
    //Handed over file name in m_caseFileSelectedName
        if (m_bDownloadThreadRunning) {
            LOG.debug("(WARNING) Downloading file(s) still running!\r\n");
            return false;
        }

        boolean bRet = false;

        // Rebuilt from the selected case ID, so the case row must not change between Download and
        // OK.
        m_caseFileSelectedName = DDXTools.createImportFilePath("", m_caseIDSelected+".xml");

        if ( m_caseFileSelectedName == null ) {
            LOG.debug("File name null. Cannot import case!");
            m_ButtonOK.setEnabled(false);
            return false;
        }
        
        // The saved reply may hold an error element. In that case the file is deleted and nothing
        // is imported.
        InputSource source = new InputSource(m_caseFileSelectedName);
        String error = DDXTools.evaluateFirstValue("//response/error", source);
 
        if ( !error.isEmpty() ) { //Error code found
           String error_message = DDXTools.evaluateFirstValue("//response/error_message", source);
           LOG.debug("Error message: " + error_message);
           LOG.info("onImportCase: DDX Error message: " + error_message);

           File fresp = new File(m_caseFileSelectedName);
           if(fresp.exists()) {
                 bRet = fresp.delete();
                   if (!bRet) {
                       LOG.debug("onImportCase: FAILED to delete  file ='" + m_caseFileSelectedName + "'");
                       LOG.info("onImportCase: FAILED to delete  file ='" + m_caseFileSelectedName + "'");
                    }
                }
            
            return false;
        }

      // Parsed again from disk instead of reusing the object from onDownloadCase.
      bRet = parseCaseXMLImport( m_caseFileSelectedName );
      if (!bRet) {
        return false;
      }
      PatientXML patient = m_CaseImport.getPatient();
      LOG.debug( patient.getExternal_id() + "  " + patient.getFirst_name() + " " + patient.getLast_name() );

      LOG.debug("Import patient to Romexis if not existing");

      bRet = true;
      bRet = ddxInsertPatient();

      if (!bRet) {
        m_ButtonOK.setEnabled(false);
        return false;
       }

       if (m_cpatientSelected != null) //Force again to be sure
        m_App.setActivePatient(m_cpatientSelected);

      IPatientModule patientModule = m_App.getServiceProvider(IPatientModule.class);

      // The patient list is refreshed only when a patient module is available, so a newly inserted
      // patient shows up there.
      if (patientModule != null)
        patientModule.refreshPatientList();

      I3DImagingServices iServices3D = m_App.getServiceProvider(I3DImagingServices.class);
      CUser cuser = m_App.getCurrentUser();

      List<CaseFileXMLImport> list = m_CaseImport.getFileList();
      for(CaseFileXMLImport XMLfile : list ) {
        String srcFile = XMLfile.getSrc();

        // The same name rule as in the download loop, so any file skipped there is skipped here
        // too.
        if ( !isPlainRelativeName(srcFile) ) {
            LOG.debug("onImportCase(): Skip file with invalid name: " + srcFile);
            continue;
        }

        // The same path that the download thread wrote this attachment to.
        String fileName = DDXTools.createImportFilePath(m_caseIDSelected, srcFile);

        // Routing tests substrings of the full path in the order CADCAM_, 3D_, 2D_. For example
        // "3D_scan.stl" goes to import3DService, while "3D_notes.txt" matches the pattern but
        // fails the extension test and is not imported.
        if ( fileName.contains("CADCAM_") ) {
             LOG.debug("Import Taltalor CAD/CAM file");
             iServices3D.importCadCamDlg( cuser, m_cpatientSelected, m_frame, fileName );
        }
        else { 
            if ( fileName.contains("3D_") ) {
                LOG.debug("Import Taltalor 3D volume (dcm/stl/pro/dicom): " + fileName);

                // The extension test is case-insensitive because it compares the upper-cased path.
                if ( fileName.toUpperCase().endsWith("DCM") || fileName.toUpperCase().endsWith("STL")
                    || fileName.toUpperCase().endsWith("PRO") || fileName.toUpperCase().endsWith("DICOM") )
                    iServices3D.import3DService( fileName );
            }
            else {
                if ( fileName.contains("2D_") ) //2D import not implemented
                    LOG.debug("Import Taltalor 2D image.NOT IMPLEMENTED YET!");
                else
                    LOG.debug("onImportCase(): case file name prefix not detected on :" + fileName + ". \nCannot start any import module!");
            }     
        }
      } 
     
      // Import is disabled and the case XML deleted after one run. The attachments stay on disk.
      m_ButtonOK.setEnabled(false);
       File fresp = new File(m_caseFileSelectedName);

        if(fresp.exists()) {
              boolean bRetLocal = fresp.delete();
             if (!bRetLocal) {
                 LOG.debug("onImportCase: FAILED to delete  file ='" + m_caseFileSelectedName + "'");
                 LOG.info("onImportCase: FAILED to delete  file ='" + m_caseFileSelectedName + "'");
             }
            }

        return bRet;
    }

    //------------------------------------------------------------------------------------------------------
    // Inserts the case patient into the database unless a patient with the same external ID exists
    private boolean ddxInsertPatient() {
        // Builds a Person from the case patient. The new patient is inserted only when no stored
        // patient carries its external ID.
        PatientXML patientXML = m_CaseImport.getPatient();

        Person patient = new Person();
        patient.setExternalID( patientXML.getExternal_id() );
        patient.setLastName( patientXML.getLast_name() );
        patient.setFirstName( patientXML.getFirst_name() );

        String Dob = patientXML.getDob();
        if ( !Dob.isEmpty() )
            try {
             // The date of birth must be a plain integer string. Any parse error is ignored and
             // the date stays unset.
             int nDateOfBirth = Integer.parseInt(Dob);
             patient.setDateOfBirth(nDateOfBirth);
            } catch (Exception e){}

        if ( !patientXML.getGender().isEmpty() )
            patient.setGender( patientXML.getGender() );
    
        m_cpatientSelected = new CPatient( patient, null );
        
        // The lookup uses the trimmed external ID and matches it case-sensitively.
        String patientID = patient.getExternalID().trim();

        ArrayList<CPatient> cpatients = null;
        boolean caseSensitive = true; 
        boolean bRet;

        try {
            Person testPatient = new Person();
            testPatient.setExternalID(patientID);
            cpatients = m_ResourceProxy.selectCPatient(testPatient, caseSensitive, null);
        }
        catch(Throwable e) {
         LOG.error("ddxInsertPatient(): error while trying to find person with external ID", e);
         return false;
        }

        // Three outcomes: several matches refuse the import, a single match is checked against
        // name and date of birth, and no match leads to an insert.
        if (cpatients != null) {
            if (cpatients.size() > 1) {
               LOG.info("ddxInsertPatient(): More than one patient found with (external) ID", false);
               return false;
            }
            else if (cpatients.size() == 1) {
                Person testPerson = cpatients.get(0).getPerson();
                 
                // A match needs the same last name, first name and date of birth. For example, the
                // same ID with a different first name leads to the question whether to use the
                // stored patient.
                bRet = testPerson.getLastName().equals(patient.getLastName()) &&
                               testPerson.getFirstName().equals(patient.getFirstName()) &&
                             (testPerson.getDateOfBirth() == patient.getDateOfBirth());
                 
                if(bRet) {// FOUND, matching patient
                   LOG.debug("Patient already exists");
                    m_App.setActivePatient(cpatients.get(0));
                    
                    return true;
                 }
                 else {// ERROR, patient with same external ID but different name/DOB
                        String msg = "Patient ID conflict: " + patientID + " " + patient.getLastName() + " " +
                                                    patient.getFirstName() + " DOB: " + patient.getDateOfBirth() + "\n" +
                                                    "Existing patient: " + testPerson.getLastName() + " " +
                                                    testPerson.getFirstName() + " DOB: " + testPerson.getDateOfBirth();
                        LOG.info("ddxInsertPatient/insertPatient: Patient ID conflict", false);
                        int ret = JOptionPane.showConfirmDialog(m_frame, msg, "Do you want to use database patient?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                        if (ret == JOptionPane.YES_OPTION) { // use the patient with matching external id
                           m_App.setActivePatient(cpatients.get(0));

                          return true;
                        }
                        return false;
                 }
            }
        } // NOT FOUND, insert a new patient

        try {
            // The language comes from the environment setting and falls back to a single space.
            patient.setLanguageID( RxSettings.getGS( RxSettings.KEY_GS_ENV_LANGUAGE, " ") );
            // On success, the stored patient returned by the server replaces the local object, so
            // later steps use the inserted record.
            m_cpatientSelected = m_ResourceProxy.insertCPatient(m_cpatientSelected); //INSERT PATIENT
            return true;
        } catch(Throwable e) {
             LOG.error("ddxInsertPatient/insertCPatient failed, personID: " + patientID, e);
             LOG.debug("ddxInsertPatient/insertCPatient failed, personID: " + patientID);
             return false;
        }
    } // ddxInsertPatient

    // Checks that a case file name is relative and does not leave the case folder
    private static boolean isPlainRelativeName(String name) {
        // Rejects null, an empty name, any colon, a leading slash or backslash, and any name that
        // File reports as absolute.
        if (name == null || name.isEmpty() || name.indexOf(':') >= 0
                || name.startsWith("/") || name.startsWith("\\") || new File(name).isAbsolute())
            return false;
        // Splits on both separators, so "a/../b" and "a\..\b" are both refused, while "a..b"
        // passes because only a part exactly equal to ".." counts.
        for (String part : name.split("[/\\\\]")) {
            if (part.equals(".."))
                return false;
        }
        return true;
    }

    /**
     * Registers this dialog for the task's property changes. A null task is only logged.
     */
    public void addChangeListerTask(TaskProgDDX task) {
       if (task != null) {
            task.addPropertyChangeListener(this);
       } else
            LOG.debug("(ERROR) addChangeListerTask - could not add taks");
    }

    //-------------------------------------------------------------------------------
    // ##########################################################################
    // #
    // # Task Progress Listener
    //=============================================================

    public void propertyChange(PropertyChangeEvent evt) {
        if ("progress" == evt.getPropertyName()) {
            // At 100 the dialog unsubscribes from that task and leaves the bar where it is. Other
            // values move the bar, which the download loop sets back to 0 after each file.
            int progress = (Integer) evt.getNewValue();
            TaskProgDDX task = (TaskProgDDX)evt.getSource();

            if (progress == 100)
                task.removePropertyChangeListener(this);
            else
                m_progressBar.setValue(progress);
        }
    }

    //=============================================================

 public static void main( String[] argv )
   {
       // A standalone check that reads a bulk cases file from a fixed path and logs each case id;
       // it does not open the dialog.
       String fileName = "C:\\ProgramData\\Taltalor\\Romexis\\DDXCases\\BulkCasesTEST.xml";
       File source = null;
       
       try  {
           final Serializer serializer = new Persister();
           source = new File(fileName);
         
           CaseListXMLBulk casesHolder = serializer.read( CaseListXMLBulk.class, source );
          
              List<CaseXMLBulk> caseList = casesHolder.getCaseList();
               
              for ( CaseXMLBulk caseObj : caseList ) {
                  LOG.debug("Case: " + caseObj.getId());
              }
          } catch ( Exception eXML ) {
           eXML.printStackTrace();
          }
   }
}
