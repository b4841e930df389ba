package renvitec.ui;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import belsatec.implant.ActionStateChangeListener;
import belsatec.res.img.ResImg;
import belsatec.ui.ImageControl;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.ui.MultiImageFrame;

import renvitec.axceph.AxAction;
import renvitec.axceph.AxCeph;
import renvitec.axceph.AxCephResultXML;
import renvitec.axceph.AxCephRomexisXML;
import renvitec.axceph.AxDocument;
import renvitec.axceph.AxFile;
import renvitec.axceph.AxPatient;
import renvitec.axceph.IntegrationController;
import renvitec.axceph.Romexis;
import renvitec.axceph.RxStatusXML;
import renvitec.module.XRayModule;
import renvitec.tools.AxCephXMLHandler;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxRes;
import ralradex.types.RxSettings;
import sellemex.tools.ImageView;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.typesg.ImageAttrib;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;

public class MainImageFrame extends MultiImageFrame implements ActionStateChangeListener
{
	public void launchCephModule(XRayModule source, CPatient cpatient, int clientWsID, ImgOverviewPanel2 overviewPanel,
		IResourceProxy resourceProxy)
	{
		// Each launch gets its own subfolder named by the current time in milliseconds, for
		// example "rx_ceph_integration\1700000000000\", under the temp directory.
		final String INTEGRATION_PATH = "rx_ceph_integration\\";
		String currDateString = ""+new Date().getTime();
		String integrationTempPath = FileTools.getTempDir()+INTEGRATION_PATH+currDateString+"\\";
		RxLogWriter.LOG.info("Integration temp path: "+integrationTempPath, true);
		IntegrationController processController = new IntegrationController(source, m_ParentFrame, m_ImagingProxy, this,
				clientWsID, overviewPanel, integrationTempPath, resourceProxy, m_App, cpatient, m_CStudy);
		new File(integrationTempPath);

		// The feature taken here is released by the session thread if the user aborts or
		// initialization fails.
		boolean licenseGranted = m_App.acquireLicensedFeature(129);
		if (licenseGranted)
		{
			JOptionPane cephOption = new JOptionPane(ResImg.MSG_CEPH_MODULE_STARTING, JOptionPane.INFORMATION_MESSAGE);
			final JDialog cephDialog = cephOption.createDialog(source, ResImg.L_CEPH_MODULE_STARTING);
			// Non-modal, so setVisible below returns at once and the session thread can check
			// later whether the user has closed the dialog.
			cephDialog.setModal(false);
			// The dialog's only button now reads "Cancel"; pressing it hides the dialog, which the
			// session thread treats as a request to abort.
			IntegrationController.changeButtonText(cephDialog.getContentPane(), "Ok", "Cancel");

			// preparation and start of the Ceph module run in a separate thread
			CephModuleSession runSession = new CephModuleSession(source, cpatient, clientWsID, overviewPanel,
					resourceProxy, integrationTempPath, processController, cephDialog);
			// The thread starts before the dialog is shown. Its abort check only looks at the
			// dialog after the slow initialization has finished.
			runSession.start();
			cephDialog.setVisible(true);
			// Queued so it runs after the events already pending on the event thread, once the
			// dialog has been shown.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					cephDialog.setAlwaysOnTop(false);
				}
			});
		}
		else
		{
			JOptionPane.showMessageDialog(source, ResImg.MSG_NO_AVAILABLE_CEPH_LICENSES, ResImg.L_CEPH_MODULE_STARTING, JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * Background thread that scans earlier session folders, prepares the exchange files and then
	 * starts the Ceph module, keeping this work off the event thread.
	 */
	private class CephModuleSession extends Thread
	{
	    XRayModule n_source;
	    CPatient n_cpatient;
	    int n_clientWsID;
	    ImgOverviewPanel2 n_overviewPanel;
	    IResourceProxy n_resourceProxy;
	    String n_integrationTempPath;
	    IntegrationController n_processController;
	    JDialog n_cephDialog;
		
		public CephModuleSession(XRayModule i_source, CPatient i_cpatient, int i_clientWsID, ImgOverviewPanel2 i_overviewPanel,
			IResourceProxy i_resourceProxy, String i_integrationTempPath, IntegrationController i_processController, JDialog i_cephDialog)
		{
		      n_source = i_source;
		      n_cpatient = i_cpatient;
		      n_clientWsID = i_clientWsID;
		      n_overviewPanel = i_overviewPanel;
		      n_resourceProxy = i_resourceProxy;
		      n_integrationTempPath = i_integrationTempPath;
		      n_processController = i_processController;
		      n_cephDialog = i_cephDialog;
		}
		
		public void run() 
		{
	        File tempFolder = new File(n_integrationTempPath);
			// The scan runs before mkdirs so this launch's own folder is not yet among the
			// directories handed to lookForEarlierSessionFiles.
			if (tempFolder.getParentFile().exists())
			{
				File intPath = tempFolder.getParentFile();
				File[] oldPaths = intPath.listFiles();
				RxLogWriter.LOG.debug("Looking for directories from: "+intPath);
				
				for (File dir:oldPaths)
				{
					if (dir.isDirectory())
					{
						RxLogWriter.LOG.debug("Directory found: "+dir.getName());
						n_processController.lookForEarlierSessionFiles(dir.getAbsolutePath()+"\\");
					}
				}
			}				
			if (!tempFolder.exists())
				tempFolder.mkdirs();

	    	boolean initSuccessful = initializeIntegrationSession(n_source, n_cpatient, n_clientWsID, n_overviewPanel, n_resourceProxy,
																  n_integrationTempPath, n_processController);
	    	if (initSuccessful)
	    	{
		    	// 1 equals JOptionPane.NO_OPTION, so startup goes ahead without asking while the
		    	// starting dialog is still open.
		    	int userInterruption = 1;
		    	if (n_cephDialog == null || !n_cephDialog.isVisible())
		    	{
			    	userInterruption = JOptionPane.showConfirmDialog(n_source, ResImg.MSG_CEPH_CONFIRM_ABORT_LAUNCH, 
			    			ResImg.L_CEPH_MODULE_STARTING, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			    	if (userInterruption == JOptionPane.YES_OPTION)
			    	{
			    		RxLogWriter.LOG.debug(":: Stop Ceph Module startup.");
			    		m_App.releaseLicensedFeature(129);
			    	}
			    	else if (userInterruption == JOptionPane.NO_OPTION)
			    	{
			    		RxLogWriter.LOG.debug(":: Continue Ceph Module startup.");
			    	}
		    	}
		    	
		    	if (userInterruption == JOptionPane.NO_OPTION)
		    		n_processController.startCephModuleProcess(n_cephDialog);
	    	}
	    	else
	    	{
	    		// On failure the dialog is closed here because the Ceph process that would
	    		// normally receive it is never started.
	    		if (n_cephDialog != null)
	    		{
	    			n_cephDialog.dispose();
	    			n_cephDialog = null;
	    		}
	    		
	    		RxLogWriter.LOG.info(ResImg.E_CEPH_MODULE_ERROR_IN_INITIALIZATION, true);
	    		m_App.releaseLicensedFeature(129);
	    	}
	    }
	}
	
	HidingToolPanel m_ObjectBrowserHidingPanel;
	/**
	 * Holds the original images that analyses point to. They are exported only after every export
	 * thread has joined.
	 */
	ArrayList<CDecodedImage> refImages = null;
	
	private boolean initializeIntegrationSession(XRayModule source, CPatient cpatient, int clientWsID, ImgOverviewPanel2 overviewPanel, IResourceProxy resourceProxy, 
												 String integrationTempPath, IntegrationController processController)
	{
		refImages = new ArrayList<CDecodedImage>();
		
		final String PNG_SUFFIX = "png";

		LinkedList<CDecodedImage> allImages = new LinkedList<CDecodedImage>();
		allImages.addAll(source.getImageContext().getImages(2));
		allImages.addAll(source.getImageContext().getImages(4));
		
		// Without any images of either type there is nothing to hand over, so the session is not
		// started.
		if (allImages == null || allImages.isEmpty())
		{
			JOptionPane.showMessageDialog(source, ResImg.MSG_NO_IMAGES, ResImg.L_CEPH_MODULE_STARTING, JOptionPane.WARNING_MESSAGE);
			return false;
		}
		final LinkedList<CDecodedImage> allImagesFinal = allImages;
		
		AxCephRomexisXML xmlRoot = new AxCephRomexisXML();
		AxCeph xmlAxCeph = new AxCeph();
		Romexis xmlRomexis = new Romexis();
		LinkedList<AxDocument> dataDocuments = new LinkedList<AxDocument>(); 		
		LinkedList<AxDocument> imageDocuments = new LinkedList<AxDocument>();
		
		final LinkedList<CDecodedImage> openImages = new LinkedList<CDecodedImage>();
		getViewedImages(openImages);
		String actionString = "run";
		String actionFileName = "";
		boolean exportAllImages = false;
		// Only the first viewed image decides the action. The priority is analysis, then
		// superimposition, then VTO, then a plain image of type 2 or 4. An analysis without a file
		// name attribute falls back to "run" with an empty name.
		if (openImages != null && !openImages.isEmpty())
		{
			CDecodedImage cdim = openImages.getFirst();		
			CImage cim = cdim.getCImage();
			
			ImageAttrib analysisAttrib = cim.getAttrib(800);
			ImageAttrib superimpositionAttrib = cim.getAttrib(801);
			ImageAttrib vtoAttrib = cim.getAttrib(806);
			
			if (analysisAttrib != null)
			{
				ImageAttrib analysisFileNameAttrib = cim.getAttrib(802); 
				if (analysisFileNameAttrib != null)
				{
					actionFileName = analysisFileNameAttrib.getStringValue();
					actionString = "open";
				}
			}
			else if (superimpositionAttrib != null)
			{
				// For example, image 42 gives "42_superimposition.acxs".
				actionFileName = cim.getImageID()+"_"+"superimposition"+"."+"acxs";
				actionString = "open";
			}
			else if (vtoAttrib != null)
			{
				actionFileName = cim.getImageID()+"_"+"vto"+"."+"acxvto";
				actionString = "open";
			}
			else if (cim.getImageType() == 2 || cim.getImageType() == 4)
			{
				actionFileName = getFilenameFromPath(cim.getAttrib(1).getStringValue())+"."+PNG_SUFFIX;
				actionString = "open";
			}
			else
			{
				actionString = "run";
			}
		}
		else
		{
			actionString = "run";
			// With nothing open in a view, every image is exported rather than only staged or
			// viewed ones.
			exportAllImages = true;
		}
		AxAction action = new AxAction(actionString, actionFileName);
		xmlAxCeph.setAction(action);
		
		RxLogWriter.LOG.info("Gathering images of current patient...");
		int CPUcount = Runtime.getRuntime().availableProcessors();
		RxLogWriter.LOG.debug("Available processors: "+CPUcount);
		// Slot 0 fetches the analysis types and slots 1..n each export one image, so every slot is
		// filled before starting.
		Thread[] threads = new Thread[allImages.size()+1];
		// Examples: 8 processors give 6, while 2 or 1 processors give 0.
		int CPUlimit = CPUcount > 1 ? CPUcount-2 : CPUcount-1;
        
		threads[0] = new Thread(new Runnable()
		{
			public void run()
			{
		    	processController.getAnalysisTypesFromServer();
			}
		});
		// Exports one image's attachment files and, where they apply, its rendered image into the
		// shared xmlAxCeph.
		class ExportThread extends Thread
		{
		    private Component t_source;
		    private CPatient t_cpatient;
		    CDecodedImage t_cdimage;
		    ImageView paintView;
		    CPerson t_operator = null;
		    AxDocument dataDocument = null;
		    boolean t_exportAllImages = false;

		    public ExportThread(Component i_source, CPatient i_cpatient, CDecodedImage i_cdimage, boolean exportAllImages)
		    {
		      t_source = i_source;
		      t_cpatient = i_cpatient;
		      t_cdimage = i_cdimage;
		      t_exportAllImages = exportAllImages;

		      // The view is built in the constructor, so it is created on the calling thread
		      // rather than in run().
		      paintView = new ImageView(t_cdimage);
		      paintView.setShowAnnotationsMode(true);
		      paintView.setShowMeasurementsMode(true);
		    }

		    public void run() 
		    {
		      CImage cimage = t_cdimage != null ? t_cdimage.getCImage() : null;
		      if (cimage == null)
		      {
		    	  RxLogWriter.LOG.info("Ceph image data for given 'cdim' could not be found.", true);
			      return;
		      }
		
		      dataDocument = new AxDocument();
		      // document metadata
		      dataDocument.setId(Integer.toString(cimage.getImageID()));
		      
		      int origImageReference = -1;
		      
		      // fill with attachment files:
		      String docType = "image"; // default
		      AxFile attachmentFile = null;
		      if ( (attachmentFile = exportAttachmentFile(cimage,800,integrationTempPath,"analysis","","acx")) != null )
		      {
		    	  docType = "analysis";
		    	  dataDocument.addFile(attachmentFile);
		    	  RxLogWriter.LOG.debug("Attachment file exported: "+"analysis");
		    	  
		    	  // The reference is only used when docType stays "analysis", meaning no
		    	  // superimposition or VTO file was also found.
		    	  origImageReference = cimage.getIntAttrib(803);
		      }
		      if ( (attachmentFile = exportAttachmentFile(cimage,801,integrationTempPath,"superimposition","","acxs")) != null )
		      {
		    	  docType = "superimposition";
		    	  dataDocument.addFile(attachmentFile);
		    	  RxLogWriter.LOG.debug("Attachment file exported: "+"superimposition");
		      }
		      // Later matches override docType (vto over superimposition over analysis), but every
		      // found file is still added to the document.
		      if ( (attachmentFile = exportAttachmentFile(cimage,806,integrationTempPath,"vto","","acxvto")) != null )
		      {
		    	  docType = "vto";
		    	  dataDocument.addFile(attachmentFile);
		    	  RxLogWriter.LOG.debug("Attachment file exported: "+"vto");
		      }
		
		      dataDocument.setDocType(docType);
		
		      // fill with image data:
		      if (docType.equalsIgnoreCase("image"))
		      {
		    	  ImageAttrib stageDateAttrib = cimage.getAttrib(1111);
		    	  ImageAttrib stageIdAttrib = cimage.getAttrib(1110);
		    	  // Plain images are sent only if they carry attribute 1110 or 1111, are open in a
		    	  // view, or all images are being exported.
		    	  if ((stageIdAttrib != null || stageDateAttrib != null) || isImageOpenInView(cimage) || t_exportAllImages)
		    	  {
			    	  if (!isImageInDocAlready(cimage, xmlAxCeph))
			    	  {
				    	  AxDocument imageDoc = exportImageAndAddToImageDoc(t_cdimage, source, integrationTempPath, PNG_SUFFIX,
						    												cpatient, cpatient, paintView);
					      xmlAxCeph.addDocument(imageDoc);
			    	  }
		    	  }
		    	  else
		    		  RxLogWriter.LOG.debug("Not opening image "+cimage.getImageID()+" in Ceph module (image not open AND not opened in Ceph module before)");
		      }
		      else if (docType.equalsIgnoreCase("analysis"))
		      {
		    	  CDecodedImage referenceImage = getCDImageFromAllImagesList(origImageReference);
		    	  if (referenceImage != null)
		    		  refImages.add(referenceImage);
		      }
		      	      
		      // Plain images are sent through exportImageAndAddToImageDoc, so a data document is
		      // added only when it holds attachment files.
		      if (dataDocument != null && dataDocument.hasFiles())
		    	  xmlAxCeph.addDocument(dataDocument);
		    
		    }
		    
		    private CDecodedImage getCDImageFromAllImagesList(int origImageReference)
		    {
		    	// IDs of zero or below, including the default -1, never match.
		    	if (origImageReference > 0)
		    	{
		    		for (CDecodedImage cdimage:allImagesFinal)
		    		{
		    			if (cdimage.getImageID() == origImageReference)
		    				return cdimage;
		    		}
		    	}
		    	return null;
		    }
		    
		    private boolean isImageOpenInView(CImage cimage)
		    {
		    	if (openImages != null)
		    	{
		    		for (CDecodedImage openImage:openImages)
		    		{
		    			if (cimage.getImageID() == openImage.getImageID())
		    				return true;
		    		}
		    	}
		    	return false;
		    }
		}


		int t = 0;
		for (CDecodedImage cdimage:allImages)
		{
			threads[t+1] = new ExportThread(source, cpatient, cdimage, exportAllImages);
			t++;
		}
		
		// A thread starts only once at most CPUlimit are alive, so up to CPUlimit+1 run together.
		// With 8 processors that is 7, and with a limit of 0 they run one at a time. Every start
		// waits at least 20 ms.
		for (t=0; t<threads.length; t++)
		{
			int threadCount = 0;
			do
			{
				try
				{
					Thread.sleep(20);
					}
				catch (InterruptedException e)
				{
					// An interrupt is only logged; polling continues.
					RxLogWriter.LOG.catching(e);
					}
					// Count the number of active threads
					threadCount = 0;
					for (int it = 0; it < threads.length; it++)
					{
						if (threads[it] != null && threads[it].isAlive())
							threadCount++;
						}
				}
			while (threadCount > CPUlimit); // try again if all threads are busy	
			
			if (threads[t] != null)
				threads[t].start();
		}
		// A failed join is logged and the remaining threads are still joined.
		for (t=0; t<threads.length; t++)
		try
		{
			threads[t].join();
		}
		catch(Exception ex)
		{
			RxLogWriter.LOG.error(ex);
		}
		
		RxLogWriter.LOG.debug("Exporting refImages ("+refImages.size()+")");
		// This must follow the joins because the export threads fill refImages. An original that
		// its own thread already exported is skipped by isImageInDocAlready.
		for (CDecodedImage referenceImage:refImages)
		{
			if (referenceImage != null)
			{
				RxLogWriter.LOG.debug("Exporting original img of analysis -> "+referenceImage.getImageID());
			      ImageView paintView = new ImageView(referenceImage);
			      paintView.setShowAnnotationsMode(true);
			      paintView.setShowMeasurementsMode(true);
			      
		    	  if (referenceImage != null && !isImageInDocAlready(referenceImage.getCImage(), xmlAxCeph))
		    	  {
			    	  AxDocument imageDoc = exportImageAndAddToImageDoc(referenceImage, source, integrationTempPath, PNG_SUFFIX,
																		cpatient, cpatient, paintView);
				      xmlAxCeph.addDocument(imageDoc);
		    	  }
			}
			else
			{
				RxLogWriter.LOG.debug("refImages contained empty entry...");
			}
		}

		openImages.clear();
		allImages = null;
		
	    int pidUsage = RxSettings.getGN(52,0);
	    
	    String patientId = cpatient.getDispID(pidUsage);
	    // The name is sent as "last first".
	    AxPatient xmlPatient = new AxPatient(patientId,
	    							  cpatient.getLastName()+" "+cpatient.getFirstName(),
	    							  cpatient.getBirthDateAsInt(),
	    							  cpatient.getGender(),
	    							  "");
	    
		xmlRoot.setComID(AxCephRomexisXML.GeneratePassPhrase());
		xmlRoot.setLanguage(RxRes.getLanguage().toLowerCase());
		
		xmlRoot.setPatient(xmlPatient);
		xmlRoot.setAxCeph(xmlAxCeph);
		xmlRoot.setRomexis(xmlRomexis);
		
		// write integration.xml
		String xmlPath = integrationTempPath+"integration.xml";
		boolean writeSuccessful = false;
		writeSuccessful = AxCephXMLHandler.writeXml(xmlPath, xmlRoot);
		RxLogWriter.LOG.info("INTEGRATION.XML output successful: "+writeSuccessful, true);
		
		// write result.xml
		String resultXmlPath = integrationTempPath+"result.xml";
		AxCephResultXML xmlResult = new AxCephResultXML();
		writeSuccessful = AxCephXMLHandler.writeXml(resultXmlPath, xmlResult);
		RxLogWriter.LOG.info("RESULT.XML output successful: "+writeSuccessful, true);
		
		// write status.xml
		String statusXmlPath = integrationTempPath+"status.xml";
		RxStatusXML xmlStatus = new RxStatusXML();
		writeSuccessful = AxCephXMLHandler.writeXml(statusXmlPath, xmlStatus);
		RxLogWriter.LOG.info("STATUS.XML output successful: "+writeSuccessful, true);
		
		return true;
	}
		
	ActionListener m_SmileDesignActionListener = null;

	protected void onSmileAction(ActionEvent e, int id)
	{
		if (m_SmileDesignActionListener != null && e != null)
		{
			Object src = e.getSource();
			if (src != null && src instanceof AbstractButton)
			{
				AbstractButton btn = (AbstractButton)e.getSource();
				if (btn == null)
					return;
				
				// Actions 108 and 111, and events with modifier value 110, keep the current button
				// selection and mode.
				if (!(id == 108 || id == 111 || e.getModifiers() == 110))
				{
					setDefaultModeOnly();
					RxLogWriter.LOG.debug("onSmileAction() > calling delselectButtons first btn:"+btn.getToolTipText());
					delselectButtons(btn);
					
					if (id == 106 ||
						id == 104 ||
						id == 107 ||
						id == 105	)
					{
						for (ImageControl ctrl:m_ImageControls)
							ctrl.ensurePanListener(2);
					}
				}
				
				
				RxLogWriter.LOG.debug("onSmileAction() > calling actionPerformed() btn:"+btn.getToolTipText());
				// The listener receives the button as source, the given id and the tooltip as
				// command.
				ActionEvent e2 = new ActionEvent(
						btn,
						id,
						btn.getToolTipText(),
						e.getModifiers());
						m_SmileDesignActionListener.actionPerformed(e2);
			}
		}
	}

	@Override
	public void refreshButtonMode(ImageControl ctrlToUpdate)
	{
		m_RefreshMode = true;
		// temporarily restrict the button actions to the given control only
		LinkedList<ImageControl> originalControls = m_ImageControls;
		LinkedList<ImageControl> updateControlList = new LinkedList<ImageControl>();
		updateControlList.add(ctrlToUpdate);
		m_ImageControls = updateControlList;
		
		AbstractButton selectedButton = null;
		for (AbstractButton button:m_ViewButtons)
		{
			if (button.isSelected() && button != m_OverviewButton)
			{
				selectedButton = button;
				// Clicking a selected toggle turns its mode off. Only the last selected button is
				// clicked again below to restore it.
				button.doClick();
			}
		}
		if (m_OverviewButton != null && m_OverviewButton.isSelected())
		{
			// The second click turns the overview straight back on, refreshing it for this
			// control.
			m_OverviewButton.doClick();
			m_OverviewButton.doClick();
		}
		if (selectedButton != null)
		{
			selectedButton.doClick();
			selectedButton.requestFocus();
		}
		m_ImageControls = originalControls;
		m_RefreshMode = false;
	}

    // on refresh mode for given Param ImageControl only
    private boolean m_RefreshMode = false;
    @Override
    public void setStudyLayout(CStudy cstudy)
    {
        super.setStudyLayout(cstudy);
        // Deferred so the clicks happen after the layout work queued by the superclass. Each
        // doClick turns a selected mode off.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                if(m_SelectAnnotationButton != null && m_SelectAnnotationButton.isSelected())
                {
                    RxLogWriter.LOG.debug("MainImageFrame:setStudyLayout:unselecting annotation selection mode");
                    m_SelectAnnotationButton.doClick();
                }
                if(m_ButtonPanMode != null && m_ButtonPanMode.isSelected())
                {
                    RxLogWriter.LOG.debug("MainImageFrame:setStudyLayout:unselecting pan mode");
                    m_ButtonPanMode.doClick();
                }
            }
        });
    }

    private LinkedList<AbstractButton> m_ViewButtons = new LinkedList<AbstractButton>();

    public AbstractButton m_SelectAnnotationButton;
    public AbstractButton m_ButtonPanMode;
    private AbstractButton m_OverviewButton;

}
