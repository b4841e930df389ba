package renvitec.module;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import belsatec.cloud.ICloudSteward;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.types.ImgLoader;
import belsatec.ui.HidingPanel;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.uikit.RxFileFilter;
import belsatec.uikit.RxPanel;
import belsatec.uikit.UITools;
import renvitec.capture.DidapiCaptureDlg;
import renvitec.capture.DidapiCaptureIntraDlg;
import renvitec.ui.ImageAdjustment;
import renvitec.ui.MainImageFrame;
import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;
import valroro.types.CWorklistEntry;
import sellemex.iclient.IImageCaptureListener;
import sellemex.iclient.IImagingServices;
import sellemex.iserver.IImagingProxy;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImagingPlan;
import sellemex.types.CStudy;
import sellemex.typesg.ImageParam;
import sellemex.typesg.PlanImage;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Device;

import branovo.DidapiWrapper;

public class XRayModule
	extends RxPanel
	implements IRxImagingModule,
		IImagingServices,
		IImgOverviewListener,
		ICloudSteward,
		IntracamKeyEventHandler.Listener{
	
	protected IImagingProxy m_ImagingProxy;
	private   IBaseProxy    m_BaseProxy;
	
	private   Device        m_ClientWorkstation;
	protected IRxApplication     m_App;
	protected Frame              m_MainFrame;
	private static final LinkedList<IImageCaptureListener> m_ImgCaptureListeners =
		new LinkedList<IImageCaptureListener>();
	
	protected CPatient           m_CPatient;
	protected ImgLoader          m_ImgContext;
	protected CUser              m_CUser;
	public CWorklistEntry        m_WorklistEntry;
	
	
	
	//DIDAPI
	public static DidapiWrapper   m_DidapiWrapper = null;
	
	protected AbstractButton     m_ButtonShowOverview;
	protected ImgOverviewPanel2        m_OverviewPanel;
	protected MainImageFrame m_ImageFrame;
	
	private boolean m_autoCloseDialog = false;
	
	JPanel fullscreenmain;
	JPanel panelmain;
	JPanel m_ToolBarBuffer;
	HidingPanel m_HidingPanel;
	private volatile boolean m_PreparingImage;
	
	ImageAdjustment m_ImageAdjustmentDlg;
	
	Container m_OldParent=null;
	
	boolean m_DIDAPICapturing;
	private Frame m_Owner;
	
	
	/**
	 * Offers four reprocessing choices and imports the reprocessed file as a new image when one is
	 * produced. It returns null on every path, so callers get the result only through the import
	 * and the overview refresh.
	 */
	private CDecodedImage onDidapiReprocessing(short deviceType)
	{
		CDecodedImage cdimage=null;
		boolean mac = UITools.isMac();
		
		String[] options=null;
		options=new String[4];
		options[0]=ResImg.L_REPROCESS_LATEST;
		options[1]=ResImg.L_REPROCESS_CHOOSE;	
		options[2]=ResImg.L_REPROCESS_CALL_DIDAPI;
		options[3]=ResImg.L_REPROCESS_TURN_OFF;
		

		// The selection index follows the options array: 0 is latest, 1 is choose file, 2 is the
		// configuration utility and 3 is turn off. Closing the dialog gives CLOSED_OPTION (-1),
		// which matches none of the branches.
		int selection=JOptionPane.showOptionDialog(
			this, 
			ResImg.MSG_REPROCESSING_ON, 
			ResImg.MSG_REPROCESSING_TITLE, 
			JOptionPane.YES_NO_CANCEL_OPTION, 
			JOptionPane.QUESTION_MESSAGE, 
			null, 
			options, 
			options[0]);
		// DIDAPI string id of the last image, depending on the device type
		int strId=2;
		// Device types other than 1, 2 and 3 keep string id 2.
		if(deviceType==2)
			strId=4;
		else if(deviceType==3)
			strId=5;
		else if(deviceType==1)
			strId=3;
		
		int[] arg=new int[2048];
		short[] retVal=new short[1];
		String last=m_DidapiWrapper.getString(strId, arg, retVal);
		RxLogWriter.LOG.debug("XRayModule:onDidapiReprocessing:Didapi.getString:"+retVal[0]+":"+last);
		
		if(last==null)//previously selected
		{
			// This is the same setting 43 written after a file is chosen here and after a
			// confirmed intra capture.
			last=CLocalSettings.getStringVal(43);
		}
		
		// fmts[0] picks the output extension (1 gives jpg, anything else tif) and fmts[1] is
		// passed to ReprocessImage.
		int fmts[]=DidapiCaptureDlg.getImageFormat(deviceType);
		String fs=System.getProperty("file.separator");
		String ext=(fmts[0]==1)?"jpg":"tif";
		String repro=System.getProperty("java.io.tmpdir")+"Repro."+ext;
		try
		{
			// Removing earlier output lets the exists() check after the branches tell whether this
			// call wrote a file. A failed delete is ignored.
			new File(repro).delete();
		}catch(Exception e){}
		
		if(selection==0)//option latest
		{
			if(last!=null && last.length()>=1)
			{
				if(!(new File(last).exists()) || last.contains("LastExp"))//previous selection does not exist or is the last exposure; take the latest image
				{
					//get directory
					File dir=new File(System.getProperty("java.io.tmpdir")+"Images");
					if(dir.exists() && dir.isDirectory())
					{
						// Keeps the most recently modified entry; on equal times the first one
						// listed wins, and entries with time 0 are never picked.
						long lastmod=0;
						File latest=null;
						for(File file: dir.listFiles())
						{
							if(file.lastModified()>lastmod)
							{
								lastmod=file.lastModified();
								latest=file;
							}
								
						}
						if(latest!=null)
						{
							// A .txt entry stands for the image named by dropping that extension.
							// For example, "a.tif.txt" gives "a.tif".
							if(latest.getAbsolutePath().endsWith(".txt"))
							{
								int pos=latest.getAbsolutePath().lastIndexOf(".");
								if(pos>0)
								{
									//use the file name without the .txt extension
									last=latest.getAbsolutePath().substring(0, pos);
								}
								else
									last=null;//do file choose
							}
							else
								last=latest.getAbsolutePath();
						}
						else
							last=null;//do file choose
					}
				}
				// When the Images folder is missing, last stays as read above and is passed on
				// unchanged.
				if(last==null)//didn't find anything
				{
					//do file choose
					selection=1;
				}
				else
				{
					m_DidapiWrapper.ReprocessImage(last, repro, (short)fmts[1]);
				}
			}
			else
				selection=1;//do file choose
		}
		// Also reached from option 0 when no usable path was found, because selection is rewritten
		// to 1 above.
		if(selection==1)//file choose
		{
			// With no path or a LastExp path, the chooser opens in the temp Images folder.
			if(last==null || last.contains("LastExp"))
				last=System.getProperty("java.io.tmpdir")+"Images";
			File lastf=new File(last);
			String lastd=lastf.getPath();
			RxFileFilter filter=new RxFileFilter();
			filter.addExtension("jpg");
			filter.addExtension("tif");
			filter.addExtension("png");
			filter.addExtension("bmp");
			filter.setDescription("JPG, TIF, PNG & BMP Images");
			File[] files=UITools.openFileChooser(m_MainFrame, 
				filter,
				lastf,
				null,
				null,
				false,
				true,
				true,
				false,
				true);
			boolean dirSaved=false;
			if(files!=null)
			{
				File file=files[0];
				//always returns as a list of files
				if(file!=null)
				{
					String newsel=file.getAbsolutePath();
					RxLogWriter.LOG.debug("XRayModule:captureImage:reprocessed fileChooser:sel:"+newsel);
					short ret=m_DidapiWrapper.ReprocessImage(newsel, repro, (short)fmts[1]);
					// Return values 0 and 1 count as success; anything higher shows the wrapper's
					// error text.
					if(ret>1)
					{
						DidapiCaptureDlg.showErrorMsg(this, 
							ResImg.MSG_REPROCESSING_ERROR, 
							null, 
							ret, 
							m_DidapiWrapper);
					}
					// The chosen path is stored under setting 43 even when reprocessing failed, so
					// the next run starts from it. Storage errors are only logged.
					try 
					{
						LocalSetting setting=new LocalSetting();
						setting.setStringValue(newsel);
						DbTools.updateSetting(
							m_BaseProxy,
							43,
							m_ClientWorkstation.getDeviceID(),
							setting);
					}
					catch(Throwable e)
					{
						RxLogWriter.LOG.catching(e);
					}
				}
			}
			else
			{
				RxLogWriter.LOG.debug("XRayModule:captureImage:reprocessed fileChooser cancelled");
			}
		}
		
		//finally preview repro shot
		File file=new File(repro);
		// Runs for every selection. A successful import returns here, before options 2 and 3 are
		// handled.
		if(file.exists())
		{
			LinkedList<ImageParam> imageParams = null;
			if(importImage(
				ResImg.L_IMPORT,
				file,
				false,
				false,
				-1,
				null,
				-1.0,
				true,
				false,
				false,
				imageParams))
			{
				notifyImageLoadListeners();
				setOverviewImages(false);
				return cdimage;
			}
		}
		else
		{
			RxLogWriter.LOG.debug("XRayModule:captureImage:reprocessed file does not exist:"+repro);
		}
		
		// Starts the utility without waiting for it; a launch failure is shown to the user.
		if(selection==2)//call the configuration utility
		{
			try
			{
				if(mac)
					Runtime.getRuntime().exec(
						"java -Xdock:name=DidapiConfig -jar "+
						"/Applications/Taltalor/DidapiConfig.app/Contents/Resources/Java/DidapiConfig.jar");
				else if(RxTools.is64bitWindowsProcess())
					Runtime.getRuntime().exec("DidapiConfig.exe");
				else
					Runtime.getRuntime().exec("DidapiConfig.exe");
			} 
			catch (IOException ex)
			{
				JOptionPane.showMessageDialog(m_Owner,
						ex.getMessage(),
						ResImg.MSG_REPROCESSING_LAUNCH_ERROR,
						JOptionPane.ERROR_MESSAGE);
			}
			return cdimage;//always null here
		}
		// Stores 0 under setting 40 for this workstation; failures are only logged.
		if(selection==3)//turn off
		{
			try 
			{
				LocalSetting setting=new LocalSetting();
				setting.setIntValue(0);
				DbTools.updateSetting(
					m_BaseProxy,
					40,
					m_ClientWorkstation.getDeviceID(),
					setting);
			}
			catch(Throwable e)
			{
				RxLogWriter.LOG.catching(e);
			}
			
			return cdimage;
		}
		return cdimage;
	}
	
	
	
	
	
	/**
	 * Shows display ID plus name when setting 57 equals 1, otherwise the name only. Settings 52
	 * and 51 choose the ID usage and name order.
	 */
	public static String getPatientNameString(CPatient cpatient)
	{
		int m_PidUsage = RxSettings.getGN(52, 0);
		int m_nNameDisplayOrder = RxSettings.getGN(51, 0);
		String strIdName;
		
		if(RxSettings.getGN(57, 0)==1)
		{
			strIdName=cpatient.getDispID(m_PidUsage)+" "+cpatient.getName(m_nNameDisplayOrder);
		}
		else
			strIdName=cpatient.getName(m_nNameDisplayOrder);
		return strIdName;
	}
	
	/**
	 * Returns null unless the dialog ends with OK. On OK it also stores the last capture path and
	 * links retakes before passing the images on.
	 */
	private LinkedList<CDecodedImage> captureIntra(CStudy cstudy, CImagingPlan cplan)
	{
		Frame frame= m_MainFrame;
		LinkedList<CDecodedImage> capturedImages = null;
		short resolutionMode = (short) RxSettings.getGN(141, 0);
		boolean dicomfullEnabled= m_App.isFeatureLicensed(108);
		DidapiCaptureIntraDlg intraCaptureDlg  = new DidapiCaptureIntraDlg(frame,
			ResImg.L_INTRA_EXP+" - "+getPatientNameString(m_CPatient), 
			m_ImagingProxy,
			m_CPatient, 
			isPatientPregnant(),
			getPrimaryToothMask(),
			m_WorklistEntry,
			m_CUser, 
			m_ClientWorkstation.getDeviceID(), 
			cstudy,
			cplan,
			m_DidapiWrapper,
			resolutionMode,
			dicomfullEnabled,
			m_autoCloseDialog );
		
		// The listener list is static, so every module instance shares it.
		DidapiCaptureDlg.setImageCaptureListeners(m_ImgCaptureListeners);
		intraCaptureDlg.startCancelListener();
		
		// The flag is true only while setVisible(true) is running.
		m_DIDAPICapturing=true;
		intraCaptureDlg.setVisible(true);
		m_DIDAPICapturing=false;
		
		
		if (intraCaptureDlg.getReturnValue() == JOptionPane.OK_OPTION)
		{
			try 
			{
				LocalSetting setting=new LocalSetting();
				setting.setStringValue(
					DidapiCaptureDlg.m_LastCapture);
				DbTools.updateSetting(
					m_BaseProxy,
					43,
					m_ClientWorkstation.getDeviceID(),
					setting);
			}
			catch(Throwable e)
			{
				RxLogWriter.LOG.catching(e);
			}
			
			capturedImages = intraCaptureDlg.getCapturedImages();
			
			if(capturedImages != null)
			{
				// try to set retaken images
				if(cplan != null && cstudy == null)
				{
					LinkedList<PlanImage> planImages = cplan.getPlanImages();
					
					for(PlanImage planImage : planImages)
					{
						int retakeFromID = planImage.getRetakeOfImageID();
						int imageID = planImage.getImageID();
						
						if(retakeFromID > 0 && imageID > 0)
						{
							for(CDecodedImage cdimage : capturedImages)
							{
								 if(cdimage.getImageID() == imageID)
								 {
									 try
									 {
										 cstudy = 
											 m_ImgContext.addRetakeToStudy(
												m_ImagingProxy,
												retakeFromID,
												cdimage,
												m_CUser.getPersonID());
									 }
									 catch(Throwable e)
									 {
										 RxLogWriter.LOG.catching(e);
										 JOptionPane.showMessageDialog(
											m_MainFrame,
											"Failed to add image to study\n" + e.getMessage(),
											RxText.T_ERR_DB,
											JOptionPane.ERROR_MESSAGE);
									 }
									 
								 }								
							 }
						}
					}
					
				}
			}
			
			// A study with no record or with id 0 is treated as no study.
			if(cstudy != null && ((cstudy.getStudy() == null) || cstudy.getStudy().getStudyID() == 0))
			{
				cstudy = null;
			}
			
			setCapturedImages(capturedImages, cstudy, cstudy != null, 2);
			// With auto close, only the first captured image is reported to capture listeners.
			if(m_autoCloseDialog && capturedImages != null && capturedImages.size()>0 ) {
				CDecodedImage image = capturedImages.get(0);
				if(image != null) {
					CImage cimage = image.getCImage();
					if(cimage != null) {
						LinkedList<CImage> images = new LinkedList<CImage>();
						images.add(cimage);
						notifyImageCaptureListeners(images);
					}
				}
			}

		}
		else if (intraCaptureDlg.getReturnValue() == JOptionPane.CANCEL_OPTION)
		{
			notifyImageCaptureListeners(IImageCaptureListener.CaptureProgress.CAPTURE_CANCELED);
		}
		
		// capturedImages is set only in the OK branch, so other workstations are told only about
		// confirmed captures.
		if(capturedImages != null && !capturedImages.isEmpty()){
			try{
				RxLogWriter.LOG.info("Notify other workstations about new intra images");
				m_ImagingProxy.notifyListeners(m_CPatient.getPersonID(),
						m_ClientWorkstation.getDeviceID());		
			}catch(Exception e){
				RxLogWriter.LOG.catching(e);
			}
		}
		
		return capturedImages;
	}
	
	@Override
	public void showOverview(boolean isShown){
		if(panelmain != null && isShown){
			fullscreenmain.setVisible(false);	
			panelmain.setVisible(true);
		}
		if(m_ImageAdjustmentDlg != null && isShown)
		{
			if(m_ImageAdjustmentDlg.isShowing())
				m_ImageAdjustmentDlg.setVisible(false);
			
			// Moves the overview panel back out of its current parent into m_OldParent and sizes
			// it there. m_OldParent is cleared so this runs once per move.
			if(m_OldParent != null && m_OverviewPanel.getParent() != null)
			{
				m_OverviewPanel.getParent().remove(m_OldParent);
				m_OldParent.add(m_OverviewPanel);
				Dimension d = m_OldParent.getSize();
				sizeImageBrowser(d);
				m_OverviewPanel.showTabButtons(false);
				m_OverviewPanel.resize();
				m_OldParent = null;
			}
		}
		
		m_ButtonShowOverview.setSelected(isShown);
		// While an image is being prepared the layout pass is skipped, but the button state still
		// changes.
		if(!m_PreparingImage){
			onShowOverview(new ActionEvent(
					m_ButtonShowOverview,
					0,
					null));
		}
		
		revalidate();
		repaint();
	}
	
	
	/**
	 * Splits the module height between the image panel and the overview strip. For example, with a
	 * 1000x800 module, a 40 toolbar buffer and a stored height of 200, the overview gets 200 and
	 * the image panel gets 760-200=560. Both widths are 1000 minus the adjustment width, which is
	 * 264 unless a dialog exists.
	 */
	protected void onShowOverview(ActionEvent e)
	{
		AbstractButton source = (AbstractButton) e.getSource();
		m_OverviewPanel.setVisible(source.isSelected());

		if (source.isSelected())
		{
			int ho=m_OverviewPanel.getMinimumSize().height;
			if(m_OverviewPanel.m_StoredHeight>0)
			{
				ho=m_OverviewPanel.m_StoredHeight;
				RxLogWriter.LOG.debug("XRayModule:onShowOverview:using stored height:"+ho);
			}
			Dimension size=getSize();
			RxLogWriter.LOG.debug("XRayModule:onShowOverview:module size:"+size);
			// Before the first layout the size is zero, so a 1000x1000 placeholder is used.
			if(size.width==0 || size.height==0)//on initialization
			{
				size.width=1000;
				size.height=1000;
			}
			size.height-=m_ToolBarBuffer.getHeight();
			// The overview strip never gets more than the height left after the toolbar buffer.
			if(ho>size.height)
			{
				ho=size.height;
				RxLogWriter.LOG.debug("XRayModule:onShowOverview:adjusting stored height:"+ho);
			}
			Dimension lower=new Dimension(size.width, ho);
			Dimension upper=new Dimension(size.width, size.height-ho);
			int adjustmentw=264;
			if(m_ImageAdjustmentDlg!=null)
			{
				JPanel controlpanel=m_ImageAdjustmentDlg.getInnerPanel();
				lower.width-=controlpanel.getWidth();
				adjustmentw=m_ImageAdjustmentDlg.m_PanelWidth;
				RxLogWriter.LOG.debug("ControlPanel WIDTH:"+controlpanel.getWidth()+":xray width:"+size.width+":lower width:"+lower.width+":AW:"+adjustmentw);
			}
			m_OverviewPanel.setPreferredSize(new Dimension(size.width-adjustmentw, ho));
			m_ImageFrame.getMainPanel().setPreferredSize(new Dimension(size.width-adjustmentw, size.height-ho));
			m_ImageFrame.getMainPanel().setMaximumSize(null);
			m_ImageFrame.getMainPanel().setMinimumSize(null);
			
			
			sizeImageBrowser(lower);
		}
		else
		{
			
			if(m_HidingPanel!=null && ! m_HidingPanel.m_Hiding)
				RxLogWriter.LOG.debug("XRayModule:onShowOverview:Source Button Was Not Selected:"+m_ToolBarBuffer.getHeight()+":"+fullscreenmain.getHeight());
			else
				RxLogWriter.LOG.debug("XRayModule:onShowOverview:Source Button Was Not Selected");
			Dimension size=getSize();
			size.height-=m_ToolBarBuffer.getHeight();
			int adjustmentw=264;
			if(m_ImageAdjustmentDlg!=null)
				adjustmentw=m_ImageAdjustmentDlg.m_PanelWidth;
			Dimension newsize=new Dimension(size.width-adjustmentw, size.height);
			RxLogWriter.LOG.debug("XRayModule:onShowOverview:Setting Preferred Size:"+newsize);
			m_ImageFrame.getMainPanel().setPreferredSize(newsize);
		}
		fullscreenmain.revalidate();
		repaint();

		//after done with adjustments to image size
		SwingUtilities.invokeLater(new Runnable(){public void run(){
			RxLogWriter.LOG.debug("-------------- XRayModule:onShowOverview:Image Frame Size:"+m_ImageFrame.getMainPanel().getSize());
			m_ImageFrame.refreshOverViewImage();
		}});
	}

}
