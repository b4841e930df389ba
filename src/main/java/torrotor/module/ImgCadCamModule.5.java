package torrotor.module;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Scanner;
import java.util.regex.Pattern;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ToolTipManager;
import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxImagingModule;
import belsatec.res.ResBase;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.UITools;

import torrotor.res.ResImg3D;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.tools.RxTools;
import ralradex.typesg.LaunchTarget;

import valroro.types.CWorklistEntry;
import sellemex.iclient.ICadCamServices;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import solmetra.types.CPatient;

public class ImgCadCamModule extends JPanel implements ICadCamServices,IRxImagingModule{

	IRxApplication m_App;
	private CPatient m_patient;
	File m_modelExportDir = new File("C:\\");
	
	/// members for CAD/CAM model export
	private boolean m_exportSTLs = true;
	private boolean m_exportPLYs = true;
	
	private boolean m_exportPTSs= true;
	private boolean m_export3OXZ= true;
	
	private boolean m_exportSummaryXML = true;
	private boolean m_exportOrderPDF = true;
	
	class ExportableStl  {
		File exportFile; 
		CImage cimage;
		public ExportableStl(CImage cimage, File exportFile) {
			this.cimage = cimage;
			this.exportFile = exportFile;
		}
		public File getExportFile() {
			return exportFile;
		}
		public void setExportFile(File exportFile) {
			this.exportFile = exportFile;
		}
		public CImage getCimage() {
			return cimage;
		}
		

		/**
		 * 0 means no image is attached.
		 */
		public int getImageId(){
			if(cimage != null){
				return cimage.getImageID();
			}
			return 0;
		}		
	}
	
	private void launchPlanCadPremium(ArrayList<ExportableStl> exportableStls,
			CImage selectedCaseCimage) {
		
		final String L_TARGET_NAME = "PRESET_PLANCAD_PREMIUM";
		String exportFolder = "C:\\planmeca-export\\";
		
		ProcessBuilder pb = null;
		LinkedList<String> args = new LinkedList<String>();
		LaunchTarget launchTarget = null;
		LinkedList<LaunchTarget> targets = DbTools.getLaunchTargets(this.m_App.getBaseProxy(), 0);
		
		for (LaunchTarget t : targets){
			if (L_TARGET_NAME.equals(t.getName())){
				launchTarget = t;
				break;
			}
		}
		
		if (launchTarget != null){
			try {
				int ret = 0;
				long launchTime = new Date().getTime();
				     
				// ProcessBuilder keeps this list without copying it, so the executable path added
				// to args further down is still the command when pb.start() runs. Nothing else
				// from the launch target's command line is passed to the process.
				pb = new ProcessBuilder(args);
				
				File f_log = new File("log");
				pb.redirectErrorStream(true);
				
				String cmdLine = launchTarget.getCommandLine();
				Scanner sc = new Scanner(cmdLine);
				
				String token;
				// A token is either a quoted run or a run without whitespace, and the quotes stay
				// in the token. For example, the command line -dir=D:\out -export_stls gives the
				// export folder D:\out and turns on STL export.
				Pattern pattern = Pattern.compile("\"([^\"]*)\"|(\\S+)");
				boolean exportSTLsParam = false;
				while((token = sc.findInLine(pattern)) != null){
					RxLogWriter.LOG.debug("Param: "+token);
					if (token.toLowerCase().contains("-dir")){
						String[] tokenParts = token.split("=");
						// Only the text between the first and second "=" is used, so a folder name
						// that contains "=" is cut short.
						if (tokenParts != null && tokenParts.length > 1)
							exportFolder = tokenParts[1];
					}
					else if (token.toLowerCase().contains("-export_stls"))
						exportSTLsParam = true;
				}
				
				File exportDir = new File(exportFolder);
				if (!exportDir.isDirectory()){
					exportDir.mkdirs();
				}
				
				// These fields stay set after this call, so later exports from this module use the
				// same format choices.
				m_exportSTLs = exportSTLsParam;
				m_exportPLYs = true;
				m_exportPTSs = true;
				m_export3OXZ = false;
				m_exportSummaryXML = true;
				m_exportOrderPDF = false;
				
				// Passing false skips the hole-filling question and the wait dialog. Passing null
				// for the PDFs means no order PDF is written.
				exportCaseFilesToDir(exportableStls, selectedCaseCimage, exportDir, true, null, false);
				
				String path = launchTarget.getPath();
				// check if path is delimited or not => remove delimiters
				if (path.startsWith("\"")){
					path= path.substring(1, path.length());
				}
				if (path.endsWith("\"")){
					path = path.substring(0, path.length()-1);
				}
				
				// run the launch target in its working directory
				File exef = new File(path);
			
				// A bare file name has no parent, and then the process runs in this JVM's current
				// directory.
				File directory = exef.getParentFile();
				pb.directory(directory);				
										
				args.add(path);
				
				Process process = pb.start();
				RxLogWriter.LOG.debug("WAITING:"+process);
				// Blocks the calling thread until the launched program exits.
				ret = process.waitFor();
				long finishTime = new Date().getTime();
				long timeDiff = finishTime - launchTime;
				// Exit code 3 within 1.5 s is treated as a launch failure, which is only logged.
				if (ret == 3 && timeDiff < 1500){
					RxLogWriter.LOG.debug("PlanCAD Premium launch failed: "+ret);
				}
			} catch (InterruptedException e) {
				
				RxLogWriter.LOG.catching(e);
			} catch (Exception e) {
				
				RxLogWriter.LOG.error(e);
			}
		}
		else{
			RxLogWriter.LOG.debug("Please determine launch target for "+"PRESET_PLANCAD_PREMIUM");
			JOptionPane.showMessageDialog(getMainFrame(), ResImg3D.MSG_DETERMINE_LAUNCH_TARGET +" '"+"PRESET_PLANCAD_PREMIUM"+"'", ResApp.T_CADCAM, JOptionPane.ERROR_MESSAGE);
		}
	}
	
	JDialog wait = null;
	private void exportCaseFilesToDir(ArrayList<ExportableStl> exportableStls,
			CImage selectedCaseCimage, File exportDir, boolean usePatientName, ArrayList<CImage> exportablePDFs, boolean isNormalExportToFile) {

    	boolean useManifolderApp = false;
    	
    	if(isNormalExportToFile){
    		// offer hole filling if restorations are exported
        		if (isNormalExportToFile && exportableStls != null && !exportableStls.isEmpty()){
            		if (m_exportSTLs || m_exportPLYs){
            			boolean hasRestorations = false;
                		for (ExportableStl exportStl : exportableStls){
                			CImage ci = exportStl.getCimage();
                			if (ci != null){
                				  String comment = ci.getStringAttrib(2);
                				  if (comment != null && comment.toLowerCase().contains("restoration")){
                					  hasRestorations = true;
                				  }
                			}
                		}
                		if (hasRestorations){
		    				int result = JOptionPane.showConfirmDialog(getMainFrame(), ResBase.MSG_USE_HOLE_FILLING, ResApp.T_CADCAM, JOptionPane.YES_NO_OPTION);
		    				// 0 is JOptionPane.YES_OPTION.
		    				useManifolderApp = (result == 0);
                		}
            		}
        		}
        		
			// show wait dialog until converting is done
				ToolTipManager.sharedInstance().setEnabled(false);
				
				
				// The dialog is non-modal and is shown from its own thread, so the export below
				// runs on while it is visible. It is hidden at the end of this method.
				boolean modal = false;
				wait = UITools.createButtonlessDialog(getMainFrame(), ResImg.T_EXPORT_IMAGES, ResImg3D.L_PLEASE_WAIT+"...", JOptionPane.INFORMATION_MESSAGE, modal);
				
				Thread modalThread  = new Thread(){
					public void run() {
						wait.setVisible(true);
						ToolTipManager.sharedInstance().setEnabled(true);
				}};
				modalThread.start();
    	}
    	
		if(exportDir != null){
			if((exportDir != null && !exportDir.exists()) || !exportDir.isDirectory() ){
				exportDir.mkdirs();
			}

			m_modelExportDir = exportDir;
			
			// If the folder could not be created, nothing is exported, but the wait dialog is
			// still closed.
			if(exportDir.isDirectory()){
				
				// check creating a subdirectory with patient name in the export folder
				if (usePatientName){
					// Builds LAST_FIRST in upper case, so Smith, Anna gives SMITH_ANNA, or _ANNA
					// if there is no last name. m_patient must be set when usePatientName is true.
					String patientName = "";

					if(m_patient.getLastName() != null){
						patientName+= m_patient.getLastName().toUpperCase().trim();
					}
					if(m_patient.getFirstName() != null){
						patientName+= "_"+m_patient.getFirstName().toUpperCase().trim();
					}
					
					// given patient name found and exportDir is valid
					if (patientName != null && patientName.length()>0){
						String expDirWithPatName = exportDir.getAbsolutePath()+FileTools.getFileSeparator()+patientName;
						exportDir = new File(expDirWithPatName);
						if (!exportDir.exists() || !exportDir.isDirectory())
							exportDir.mkdirs();	
					}
				}
				
				if(exportableStls != null){
					for (ExportableStl xportableStl : exportableStls){
						
						CImage expCImg = xportableStl.getCimage();
						// Every entry needs a non-null image here. String attribute 2 becomes the
						// file name base.
						String comment = expCImg.getStringAttrib(2);
						String stlFilePathWithoutExt = "";
						
						if (comment != null){
							stlFilePathWithoutExt = pathInsideDir(exportDir, comment);
						}
						else{
							// fall back to a name built from the image id
							stlFilePathWithoutExt = exportDir + FileTools.getFileSeparator() + 
								expCImg.getImageID() + 
								"(STL_export"+RxTimeTools.getDateTimeString()+")";
						}
						
						File stlFile = FileTools.checkForIdenticalFilenames(stlFilePathWithoutExt,".stl");
						File plyFile = FileTools.checkForIdenticalFilenames(stlFilePathWithoutExt,".ply");
						
						// The STL target is recorded even when STL export is off.
						xportableStl.setExportFile(stlFile);
						
						if(m_exportSTLs){
							exportExportableStl(xportableStl);
							
							// check if this stl should be watertightened
							if (useManifolderApp && comment != null && comment.toLowerCase().contains("restoration")){
								watertightenWithManifolderApp(stlFile);
							}							
						}

						// plys are exported independently of the stl export
						if(m_exportPLYs){
							
							// The PLY is taken from the original file of the first surface
							// overlay, and only if that file ends in .ply.
							if (expCImg.getCSurfaceOverlays() != null && !expCImg.getCSurfaceOverlays().isEmpty()){
								CSurfaceOverlay sco = expCImg.getCSurfaceOverlays().getFirst();
								String plyBinarySourcePath = sco.getSurfaceOverlay().getOriginalFile();
								
								if(plyBinarySourcePath != null && !plyBinarySourcePath.isEmpty() &&
								   plyBinarySourcePath.toLowerCase().endsWith(".ply")){
									exportPlyModelForCimage(expCImg, plyFile, plyBinarySourcePath);
								}
							}							
						}
					}					
				}
				
				if(m_exportPTSs && selectedCaseCimage != null){
					final String PTS_EXT = ".pts";
					// number of point set files attached to the case
					int ptsFileIndex = selectedCaseCimage.getIntAttrib(1200);
					for (int i = 0; i < ptsFileIndex; i++) {
						// The point set data attributes start at 1201 and the name attributes
						// start at 1251, so for i=0 they are 1201 and 1251. With more than 50
						// files the data index would reach the name range.
						int actualPtsRangeIndex = i+1201;
						int actualPtsNameIndex = i+1251;
						
						String ptsFileName = selectedCaseCimage.getStringAttrib(actualPtsNameIndex);
						String ptsFilenameWithoutSuffix = FileTools.getFilenameBase(ptsFileName);
						String ptsFilePathWithoutSuffix = pathInsideDir(exportDir, ptsFilenameWithoutSuffix);
						File ptsFile = FileTools.checkForIdenticalFilenames(ptsFilePathWithoutSuffix,PTS_EXT);
						exportBinAttachmentForCimage(selectedCaseCimage, ptsFile , actualPtsRangeIndex);
					}
				}
	
				
				if (m_export3OXZ && selectedCaseCimage != null){
					final String OXZ_EXT = ".3oxz";
					final String SUMMARY_EXT = ".xml";
					final String SUBDIR_3SHAPE = "export_3Shape";
					
					ImageAttrib oxzAttrib = selectedCaseCimage.getAttrib(1122);
					
					String export3oxzExportFolder = exportDir.getAbsolutePath();
					// if xml file has to be exported too, provide new subdir "export_3Shape" in export folder
					
					if (m_exportSummaryXML){
						// With the summary XML on, the 3Shape files go into their own subfolder,
						// so their summary does not collide with the case summary written below.
						export3oxzExportFolder = exportDir+FileTools.getFileSeparator()+SUBDIR_3SHAPE;
						File export3oxzExportDir = new File(export3oxzExportFolder);
						if (!export3oxzExportDir.exists())
							export3oxzExportDir.mkdirs();						
					}						
					if (oxzAttrib != null){
						String oxzFileName = "order.3oxz";
						String oxzFilenameWithoutSuffix = FileTools.getFilenameBase(oxzFileName);
						String oxzFilePathWithoutSuffix = export3oxzExportFolder + FileTools.getFileSeparator() + oxzFilenameWithoutSuffix;
						File oxzFile = FileTools.checkForIdenticalFilenames(oxzFilePathWithoutSuffix,OXZ_EXT);
						exportBinAttachmentForCimage(selectedCaseCimage, oxzFile , 1122);
					}
					
					// The 3Shape summary comes from attribute 1105 and is written next to
					// order.3oxz.
					exportSummaryFile(selectedCaseCimage, export3oxzExportFolder, 1105, SUMMARY_EXT);
				}
				
				if (m_exportSummaryXML && selectedCaseCimage != null){
					final String SUMMARY_EXT = ".xml";
					
					exportSummaryFile(selectedCaseCimage, exportDir.getAbsolutePath(), 1102, SUMMARY_EXT);
				}

				if (m_exportOrderPDF && exportablePDFs != null){
					final String PDF_EXT = ".pdf";
			
					for (CImage cim : exportablePDFs)
						exportTypeBinaryCImage(exportDir.getAbsolutePath(), PDF_EXT, cim.getImageInfo(), "order.pdf");
				}
			}
		}
		
		 // silently close the wait dialog
		if (wait != null) {
			RxLogWriter.LOG.debug("Hide wait dlg...");			
			wait.setVisible(false);
			wait = null;
		}		
	}
	
	/**
	 * Keeps name as a relative path only while its canonical form stays under dir. Otherwise only
	 * its last element is used, so dir C:\out with the name ..\x gives C:\out\x. The same fallback
	 * applies when canonicalization fails.
	 */
	private static String pathInsideDir(File dir, String name) {
		String path = dir + FileTools.getFileSeparator() + name;
		// A null name is not checked and produces the text "null" as the last path element.
		if (name == null) {
			return path;
		}
		try {
			String base = dir.getCanonicalPath();
			// The trailing separator stops a sibling such as C:\out2 from passing as a path under
			// C:\out.
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			if (new File(path).getCanonicalPath().startsWith(base)) {
				return path;
			}
		} catch (IOException e) {
			RxLogWriter.LOG.catching(e);
		}
		return dir + FileTools.getFileSeparator() + new File(name).getName();
	}
	
	public void watertightenWithManifolderApp(File stlOrPlyFile) {
		if (!RxTools.isWindowsOS()) {
			RxLogWriter.LOG.info("watertightenWithManifolderApp: could not watertighten the model - runs only in Windows");
		}
		try {
			LinkedList<String> args = new LinkedList<>();
			File manifolderApp = RxTools.findClientFile("client\\cadcam\\ManifolderApp\\ManifolderApp.bat");

			if (manifolderApp != null && manifolderApp.exists() && manifolderApp.isFile()) {
				args.add(manifolderApp.getAbsolutePath());
				
				// The input and output paths are the same, so the model is overwritten in place.
				args.add("--modelinpath"); args.add(stlOrPlyFile.getAbsolutePath());
				args.add("--manifoldoutpath"); args.add(stlOrPlyFile.getAbsolutePath());
				
				ProcessBuilder pb = new ProcessBuilder(args);
				runManifolderApp(pb);
			} else {
				String plyPathName = stlOrPlyFile != null ? stlOrPlyFile.getAbsolutePath() : "null";
				String appPathName = manifolderApp != null ? manifolderApp.getAbsolutePath() : "null";
				RxLogWriter.LOG.info("Could not apply manifold for PLY or STL file: " + plyPathName + " - app or bat not found: " + appPathName);
			}
		} catch (Exception e) {
			RxLogWriter.LOG.info("Failed to run manifolder: " + e.getMessage());
			RxLogWriter.LOG.catching(e); 
		} finally {
			RxLogWriter.LOG.debug("Manifold processing finished");
		}
	}
	
	Process process = null;
	private CWorklistEntry m_worklistEntry;
	
	/**
	 * The join below makes the caller wait until the manifolder has exited, so the file is
	 * finished before the export goes on. The shared process field is cleared afterwards.
	 */
	private void runManifolderApp(ProcessBuilder pb) {
		try {
			if (pb != null) {
				// runs the ManifolderApp process and waits for it in a separate thread
				Thread scanner_waiter = new Thread(new Runnable(){					
					public void run(){
							boolean appConfiguredForLaunch = false;
							boolean launchSuccessful = false;
							try {
								final int ERROR_FILE_NOT_FOUND_ERR_NO = 3; 
								long launchTime = new Date().getTime();
								try{
									process = pb.start();
									launchSuccessful = true;
									
								    Thread err_reader = null;
								    // the process output is read in a separate thread
								    //-----------------------------------------------
								    {
								    	// Draining stdout keeps the child from blocking on a full
								    	// output pipe. Only stdout is read here.
								    	err_reader = new Thread() {
							    		public void run() {
							    			BufferedReader input = null;
											try {
												input = new BufferedReader(new InputStreamReader(process.getInputStream()));
												String line;
												while ((line = input.readLine()) != null) {
													RxLogWriter.LOG.debug(">> ManifolderApp: "+line);
												}
												
												input.close();
											} catch (Exception ex) {
												RxLogWriter.LOG.error(ex);
											} finally {
												if (input != null) {
													try {
														input.close();
													} catch (IOException exc) {
														RxLogWriter.LOG.catching(exc);
													}
												}
											}
							
										}
								    	};
								    	// start content reader
								    	err_reader.start();
								    }
									
								}catch(Exception ex){
									RxLogWriter.LOG.error(ex);
									appConfiguredForLaunch = false;
								}
								
								// Wait for Process to exit
									RxLogWriter.LOG.debug("WAITING:"+process);
									int ret = 0;
									
									try {
										ret = process.waitFor();
									
										long finishTime = new Date().getTime();
										long timeDiff = finishTime - launchTime;
										// A launch failure can't be told from the exit code alone,
										// so exit code 3 together with a run under 1500 ms counts
										// as failed.
										if (ret == ERROR_FILE_NOT_FOUND_ERR_NO && timeDiff < 1500){
											// thats the process launch failed
											// not only if the return code is different from 0, perhaps is 0, so also look at the launch time it has to be bigger than 1500ms
											launchSuccessful = false;
										}
										RxLogWriter.LOG.info("Manifold processed in " + timeDiff + "ms");
									} catch (InterruptedException e) {
										RxLogWriter.LOG.catching(e);
									} catch (Exception e) {
										RxLogWriter.LOG.error(e);
									}
									
									RxLogWriter.LOG.info("RETURN CODE:"+ret);
									if (!launchSuccessful)
										RxLogWriter.LOG.info("CAD/CAM 3D Model Export: Manifolding failed.");
							} catch (Exception e) {
								RxLogWriter.LOG.error(e);
							}
					}
				});
				scanner_waiter.start();
				RxLogWriter.LOG.debug("Wait for process...");
				// wait until the manifolder thread has finished
				scanner_waiter.join();
				RxLogWriter.LOG.debug("Process finished, continuing...");
			}
			else {
				RxLogWriter.LOG.info("Not able to run Manifolder process this time...");
			}
		} catch (Exception e) {
			RxLogWriter.LOG.catching(e);
		} finally{
			process = null;
		}
	}

	private void exportSummaryFile(CImage selectedCaseCimage, String exportFolder, int attribType, String fileExtension) {
		// The attribute holds the id of the image that stores the summary, and ids of 0 or less
		// mean there is none.
		int summaryXmlImageId = selectedCaseCimage.getIntAttrib(attribType);
		if (summaryXmlImageId > 0){
			ImageInfo summaryImageInfo = new ImageInfo();
			summaryImageInfo.setImageID(summaryXmlImageId);
			LinkedList<ImageInfo> summaryXmlImageInfos = new LinkedList<ImageInfo>();
			try {
				summaryXmlImageInfos = m_App.getImagingProxy().getImageInfos(summaryImageInfo);
			}  catch (RemoteException e) {
				RxLogWriter.LOG.catching(e);
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
			if( summaryXmlImageInfos != null && summaryXmlImageInfos.size()>0){
				// If several infos come back, the last one is exported.
				ImageInfo imInfo = summaryXmlImageInfos.getLast();
				exportTypeBinaryCImage(exportFolder, fileExtension, imInfo, "summary.xml");
			}
		}
		
	}
}
