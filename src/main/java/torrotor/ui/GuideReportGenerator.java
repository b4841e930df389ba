/*
 * Builds an implant guide report as a PDF from the current patient data, an overview snapshot and
 * one record per visible implant, then attaches it to the patient and asks the parent dialog to
 * show it. generateReportPdf fills a shared parameter map and starts a worker that hands off to
 * the event thread. fillImplantRecordsAndGenerateReport then handles one implant key per step and
 * hops between background threads and the event thread. Each step removes its key and calls the
 * method again until no keys remain, and the PDF is generated at that point. The shared state is
 * the parameter map, the record list, the key set, the renderer field and the last captured image.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.vecmath.Vector3d;

import belsatec.implant.ImplantModelRenderer;
import belsatec.res.img.ResImg;

import sytavio.enums.AttributeType;

import renvitec.ui.AttachmentPanel;

import torrotor.implant.ImplantModel;
import torrotor.implant.SectionUI;
import torrotor.implant.SleeveModel;
import torrotor.module.ImageController;
import torrotor.panoramic.ViewSaveDlg;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;

import vallanix.res.ResourceLabels;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxSettings;

import sellemex.tools.PdfGenerator;
import sellemex.tools.ValidSleeveStep;
import sellemex.types.CImplantLib;
import sellemex.types.CSleeve;
import sellemex.types.CSleeveLib;
import sellemex.types.ToothMask;

/**
 * Generates the guide report on top of the PdfGenerator base, which receives the same base proxy
 * and supplies generatePDF; all view changes go through the owning SectionUI's controller.
 */
public class GuideReportGenerator extends PdfGenerator 
{
	// current patient information
    String m_patName;
    String m_patId;
    String m_patAge;
    String m_patGender;
  
    // used to retrieve the company's logo file
    IBaseProxy m_myBaseProxy;
	
	ImplantModelRenderer m_implantRenderer;
	
	ImageController m_imageController;
	
	// parent window
	Window m_owner;
	
	// reference to parent panel class
	AbstractUI m_UI;
	
	GuideReportDialog m_parentDialog;
	
	BufferedImage m_testIm;
	
	/**
	 * Always uses a dot as the decimal separator and exactly two decimals, whatever the default
	 * locale; for example 4.1 becomes "4.10" and 0.5 becomes "0.50".
	 */
	private DecimalFormat m_TwoDigitFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

	/**
	 * Keeps references only and does no work; testIm is the fallback centric image used when a
	 * snapshot does not yield exactly one image.
	 */
	public GuideReportGenerator(AbstractUI ui, Window frame, IBaseProxy baseProxy, ImageController imageController, BufferedImage testIm, GuideReportDialog dlg) 
	{
		super(baseProxy);
		m_myBaseProxy = baseProxy;
		m_imageController = imageController;
		m_testIm = testIm;
		m_owner = frame;
		m_UI = ui;
		m_parentDialog = dlg;
	}
	
	/**
	 * Set the current patient data
	 * 
	 * @param patName
	 * @param patId
	 * @param patAge
	 * @param patGender
	 */
	public void setCurrentPatient(String patName, String patId, String patAge, String patGender) 
	{
		// The stored values are read later, inside the event-thread task of generateReportPdf, so
		// they must be set before that task runs; null values end up as empty strings.
		m_patName = patName;
		m_patId = patId;
		m_patAge = patAge;
		m_patGender = patGender;
	}
	
	/**
	 * Returns right away while the report is built asynchronously; pdfFile is never assigned here,
	 * so the result is null and the finished PDF reaches the user through the parent dialog.
	 */
	public File generateReportPdf(final String description, final String referringClinic, final String contactEmail, final String contactName)
	{
		File pdfFile = null;
		try 
		{
			// Set the document general data
			final Map<String, Object> paramsMain = new HashMap<String, Object>();
			final List<Object> subRecords = new ArrayList<Object>();
			
			
			paramsMain.put("documentTitle", ResImg3D.L_IMPLANT_REPORT);
			
			// labels on the left side of the values
			paramsMain.put("labelPatientInformation", ResImg.L_PATIENT);
			paramsMain.put("labelClinicInformation", ResImg.L_CLINIC);
			paramsMain.put("labelComments", ResImg.L_COMMENTS);
			
			paramsMain.put("labelReferringClinic", RxText.L_NAME);
			paramsMain.put("labelContactEmail", ResImg3D.L_CONTACT_EMAIL);
			paramsMain.put("labelContactName", ResImg.L_CONTACT_NAME);
			
			paramsMain.put("labelPatientName", RxText.L_NAME);
			paramsMain.put("labelPatientId", ResourceLabels.L_PersonID);
			paramsMain.put("labelPatientAge", ResImg.L_PATIENT_AGE);
			paramsMain.put("labelPatientGender", ResourceLabels.L_Gender);
			
			// values from the text fields
			paramsMain.put("referringClinic", referringClinic != null ? referringClinic : "");
			// Null text fields become empty strings so the template always receives a string
			// value.
			paramsMain.put("contactEmail", contactEmail != null ? contactEmail : "");
			paramsMain.put("contactName", contactName != null ? contactName : "");
			// The document date is taken when the method is called, not when the PDF is finally
			// written.
			Date date = new Date(Calendar.getInstance().getTimeInMillis());
			paramsMain.put("documentDate", date);
			
			// logo file
			byte[] logoByteArray = null;
			try 
			{
				// If the logo is missing, empty or fails to load, the imageLogo key is simply left
				// out and generation continues; an error is only logged.
				logoByteArray = m_myBaseProxy.getSysFile("logo.png");
				if (logoByteArray != null && logoByteArray.length > 0)
				{
					paramsMain.put("imageLogo", logoByteArray);
				}
			} 
			catch (Exception e) 
			{
				RxLogWriter.LOG.catching(e);
			}
			
			// Start the Bar and loop for the Pdf generation
	        final ProgressMonitor pm = new ProgressMonitor(m_owner, ResImg3D.L_PROGRESS_GENERATING_PDF, " ", 0, 100);
	        // Both delays are zero, so the monitor is meant to pop up immediately rather than
	        // after the default delay.
	        pm.setMillisToDecideToPopup(0);
	        pm.setMillisToPopup(0);
	        pm.setProgress(10);

	        // do the rest of the generation in a worker thread
	        // (some of it is specifically done in the event thread)
	        new Thread( new Runnable() // worker thread
	        {
	            public void run()
	            {
	            	try 
	            	{
	            		// The worker waits one second before queueing all of the snapshot and
	            		// implant work on the event thread.
	            		Thread.sleep(1000);
		            	
		            	// generate the snapshot of the overview page
						// (should be done in event thread)
						SwingUtilities.invokeLater(new Runnable()
						{
							public void run()
							{
								Vector<BufferedImage> images;
								
								if (m_UI != null)
								{
									// The overview snapshot, and later the centric views, are
									// taken only when the UI is a SectionUI.
									if (m_UI instanceof SectionUI) // only makes sense here
									{
										// Generate the default snapshot
										ViewSaveDlg snapshotFactory = new ViewSaveDlg(m_owner, false, true, false, false);
										snapshotFactory.setDataParameters(m_imageController.getPixelSizeMM(), m_imageController.getSizeX());
					                	snapshotFactory.setDefaultOptions(true, false, true, false, true);
					                	((SectionUI) m_UI).gatherPrintablePanelsToSaveDialog(snapshotFactory); 
					                	images = snapshotFactory.getPrintableImages(pm);
										// Only a result of exactly one image is used; with zero or
										// several images, overviewSnapshot is not set and m_testIm
										// keeps its previous value.
										if (images != null && images.size() == 1)
										{
											byte[] snapshotBytes = imageToByteArray(images.get(0));
											paramsMain.put("overviewSnapshot", snapshotBytes);
											
											// This image also serves as the fallback centric view
											// for later implant records whose own snapshot fails.
											m_testIm = images.get(0);
											// Put temporarily in Curve view to maximize the image
											((SectionUI) m_UI).m_Controller.maximize(false, "C");
										}
									}
								}
								pm.setNote(ResImg3D.L_PROGRESS_IMPLANT_CENTRIC_VIEWS);
								pm.setProgress(20);

								// Patient values are read here on the event thread rather than
								// when generateReportPdf was called.
								paramsMain.put("patientName", (m_patName != null ? m_patName : ""));
								paramsMain.put("patientId", m_patId != null ? m_patId : "");
								paramsMain.put("patientAge", m_patAge != null ? m_patAge : "");
								paramsMain.put("patientGender", m_patGender != null ? m_patGender : "");
								paramsMain.put("comments", description);
								
								// We now prepare the implant data to be added
								HashMap<Integer, ImplantModel> implants = m_imageController.getImplants();
								LinkedHashSet<Integer> setImplantKeys = null;
								if(implants != null && !implants.isEmpty())
								{
									// Copies the keys into an insertion-ordered set, so that
									// removing processed keys never touches the controller's
									// implant map and the processing order stays fixed during the
									// run.
									setImplantKeys = new LinkedHashSet<Integer>(implants.keySet());
								}
								// The centric state is captured before any implant step switches
								// centric mode on, so that restorePreReportView can switch it back
								// off at the end.
								boolean centricWasOn = ((SectionUI)m_UI).m_Controller.getImplantPlanModel().centricViewModeOn();
								boolean viewWasMaximized = false;
								// Generate the implant records and the report
								fillImplantRecordsAndGenerateReport(paramsMain, subRecords, setImplantKeys, implants, implants.size(), pm, centricWasOn, viewWasMaximized);
							}
						});
	        		} 
	            	catch(InterruptedException e) 
	            	{
	            		RxLogWriter.LOG.catching(e);
	            	}
	            }
	        }).start();
			
		} catch (Exception e) 
		{
				RxLogWriter.LOG.debug("Guide pdf generation may have failed: " + e.getMessage());
				RxLogWriter.LOG.catching(e);
		}
		
		return pdfFile;
	}
	
	/**
	 * Convert BufferedImage to byte array.
	 * 
	 * @param image The image to be converted to byte array.
	 * @return Byte array containing the image's data in PNG format.
	 */
	private byte[] imageToByteArray(BufferedImage image) 
	{
	    ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try 
		{
			ImageIO.write(image, "png", stream);
		} 
		catch (IOException e) 
		{
			throw new RuntimeException(e);
		}
	    return stream.toByteArray();
	}
	
	/**
	 * Put the view back into its pre-report centric state and show the PDF
	 * unless the report was canceled.
	 * @param centricWasOn - if the view was in centric mode before the report
	 * @param wasMaximized - if the view was maximized before the report
	 * @param canceled - if the report operation was aborted
	 */
	private void restorePreReportView(boolean centricWasOn, boolean wasMaximized, boolean canceled)
	{
		// Centric mode is switched off only when it was off before the report, because each
		// implant step turns it on; wasMaximized is not consulted.
		if (!centricWasOn)
			((SectionUI)m_UI).m_Controller.setCentricViewMode(((SectionUI)m_UI).getUIKey(), false, false);	
		
		// On cancel the view is restored but the PDF viewer is not opened.
		if(!canceled)
		{
			m_parentDialog.tryToViewPdf();
		}
	}
	
	/**
	 * Fill the sub-record list recursively, one implant per call, and
	 * generate the PDF once all the implants have been treated.
	 */
	private void fillImplantRecordsAndGenerateReport(final Map<String, Object> paramsMain, final List<Object> subRecords, final Set<Integer> implantKeys, 
			final HashMap<Integer, ImplantModel> implants, final int totalImplants, final ProgressMonitor pm, final boolean centricWasOn, final boolean wasMaximazed)
	{
		// Cancellation is checked at the start of every step, so a cancel takes effect between
		// implants and never midway through rendering one.
		if (pm.isCanceled()) // in case report creation was canceled by user
		{
			restorePreReportView(centricWasOn, wasMaximazed, true);
			return;
		}
		// A null set means the view had no implants at all, and an empty set means every key has
		// been handled; either way the PDF is built now from whatever records were collected.
		if (implantKeys == null || !(implantKeys.size() > 0)) 
		{
			// When all implants were treated:
			// Trigger PDF generation at the end of implant report generation
			pm.setNote(ResImg3D.L_PROGRESS_GENERATING_PDF);
			File pdfFile = null;
			try 
			{
				// If generation throws, pdfFile stays null, so no attachment is created, but the
				// view is still restored and the dialog still tries to show the PDF.
				pdfFile = this.generatePDF(paramsMain, subRecords, "GuideImplantRecord", null, false);
			} 
			catch (Exception e) 
			{
				RxLogWriter.LOG.error("", e);
				RxLogWriter.LOG.catching(e);
			}
			
			// restore the view to its pre-report-generation state
			restorePreReportView(centricWasOn, wasMaximazed, false);
			
			// Create attachment in Romexis
			if (pdfFile != null && pdfFile.exists()) 
			{
				try
				{
					RxLogWriter.LOG.debug("Saving report as attachment for the patient");
					// The PDF is stored as a patient attachment titled with the report label and
					// tagged with the CUSTOM attribute type.
					AttachmentPanel.insertAttachment(m_imageController.getModule().m_App, pdfFile, ResImg3D.L_IMPLANT_REPORT, AttributeType.getTag(AttributeType.CUSTOM));
				} 
				catch (Exception e) 
				{
					RxLogWriter.LOG.catching(e);
				}
			}
			// Progress reaches 100 and the monitor is closed only on this completion path.
			pm.setProgress(100);
			pm.close();
			
			if(m_parentDialog != null)
			{
				m_parentDialog.closeDialog();
			}
		}
		else
		{
			// Treat the next overlay model; the others are handled by the recursive calls
			int imp = 0;
			// Only the first key is taken; the remaining keys are handled by later calls after
			// this one is removed.
			Iterator<Integer> iterator = implantKeys.iterator();
			if (iterator.hasNext())
			{
				final Integer key = iterator.next();
				// Extract the data to be drawn
				final ImplantModel overlay = implants.get(key); 
				// Abutments, segmented teeth, generic crowns and hidden models get no record;
				// their key is dropped and the next key is handled at once in the same thread.
				if (overlay.isAbutment() || overlay.isSegmentedTooth() || overlay.isGenericCrown() || !overlay.isVisible())
				{
					// not an implant: remove
					implantKeys.remove(key);
					fillImplantRecordsAndGenerateReport(paramsMain, subRecords, implantKeys, implants, totalImplants, pm, centricWasOn, wasMaximazed); //<-- recursive
				}
				else
				{
					// Maps the remaining share of keys onto 20–100 %. For example, with 4 total
					// and 4 left the result is (1 - 4/4) * 80 + 20 = 20; with 1 left it is (1 -
					// 1/4) * 80 + 20 = 80. Skipped models still count in the total.
					float prog = (1.0f - (float)implantKeys.size() / (float)totalImplants) * 80.0f + 20.0f; // progress: from 20% to 100% prorated by how many implant remain
					pm.setProgress((int)prog);
					pm.setNote(ResImg3D.L_PROGRESS_IMPLANT_CENTRIC_VIEWS);
					// A new offscreen renderer is created for every implant, and it is destroyed
					// once that implant's record is complete.
					m_implantRenderer = new ImplantModelRenderer(m_imageController, Color.WHITE, true);
					m_implantRenderer.init(false);
					// The render area is 130 x 300 scaled by the renderer's offscreen factor; a
					// scaler of 2 gives 260 x 600. The same size is passed to doRender below.
					Dimension dim = new Dimension((int)(130d * m_implantRenderer.m_OffScreenScaler), (int)(300d * m_implantRenderer.m_OffScreenScaler));
					m_implantRenderer.setPreferredSize(dim);
					m_implantRenderer.setMinimumSize(dim);
					m_implantRenderer.setMaximumSize(dim);
					m_implantRenderer.setSize(dim);
					CImplantLib implantLib = overlay.getCImplantLib();
					if(implantLib != null)
					{
						// Shifts the implant down by half its length so it is centred; the cast
						// truncates toward zero, so a length of 11.5 gives -5.75 and then -5.
						int halfLen = (int)(-1d * implantLib.getLength() / 2d);
						Vector3d translation = new Vector3d (0.0,halfLen,0.0);
						// Without an implant library entry, neither the implant nor its sleeve is
						// loaded into the renderer, but a record is still produced.
						m_implantRenderer.updateImplant("geometries/implants/", implantLib.getSourceFile(), implantLib.getColor(), translation, false);
						/////////////////////////////////////////////////////
						// We are setting the sleeve in that part of the code
						SleeveModel sleeve = null;
						if (overlay.hasActiveSleeve())
						{
							sleeve = overlay.getSleeveModel();
						}
						if (sleeve != null)
						{
							CSleeveLib sleeveLib = sleeve.getCSleeveLib();
							if (sleeveLib != null)
							{
								double catalogLen = implantLib.getCatalogLength();
								// A negative catalog length skips the sleeve, and so does a
								// library that reports no valid offsets for that length.
								if(catalogLen>=0d)
								{
									Vector<ValidSleeveStep> offsets = sleeveLib.getValidOffsets(catalogLen, false);
									if(!offsets.isEmpty())
									{
										// for Display Purpose the Sleeve is Snapped to the bottom tip of the implant
										double offset = (catalogLen / 2d) + sleeveLib.getMinImplantOffset(catalogLen);
										Vector3d translation2 = new Vector3d (0.0,offset,0.0);
										m_implantRenderer.updateSleeve(sleeveLib.getSourceFile(), sleeveLib.getColor(), translation2, false);
									}
								}
							}
						}
						/////////////////////////////////////////////////////
                    }
					// Render the implant and take the centric view snapshot in the event thread
					new Thread() 
					{
						@Override
						public void run() 
						{
							try 
							{
								SwingUtilities.invokeLater(new Runnable()
								{
									@Override
									public void run()
									{
										// The image is rendered on the event thread, at the size
										// that was set on the renderer.
										BufferedImage im = m_implantRenderer.m_OffCanvas.doRender((int)(130d * m_implantRenderer.m_OffScreenScaler),(int)(300d * m_implantRenderer.m_OffScreenScaler));
										im = RendererPanelRT.trimEdgesOfColor(im, null, 0x00ffffff, -1);
										GuideImplantRecord implant = new GuideImplantRecord();
										// This flag later decides whether the sleeve labels and
										// explanation text use the pin wording or the implant
										// wording.
										implant.setIsFixationPin(overlay.getImplant().isFixationPin());
										implant.setImplantRender(im);
										implant.setLabelImplants(ResImg3D.L_IMPLANT_REPORT_IMPLANT_TITLE);
										implant.setLabelFixationPins(ResImg3D.L_IMPLANT_REPORT_FIXATION_PINS_TITLE);
										implant.setLabelImplantTooth(ResImg3D.L_IMPLANT_REPORT_TOOTH+":");
										implant.setLabelImplantName(ResImg3D.L_IMPLANT_REPORT_NAME+":");
										implant.setLabelImplantMeasurements(ResImg3D.L_IMPLANT_REPORT_DIAM_AND_LENGTH+":");
										implant.setLabelImplantComment(ResImg3D.L_IMPLANT_REPORT_IMPLANT_COMMENT+":");
										implant.setLabelVeeFactor(ResImg3D.L_IMPLANT_REPORT_V_FACTOR+":");
										if (m_UI != null)
										{
											if (m_UI instanceof SectionUI) // only makes sense here
											{
												// Put the view into centric mode
												((SectionUI)m_UI).m_Controller.setCentricViewMode(((SectionUI)m_UI).getUIKey(), true, false);
												((SectionUI)m_UI).m_Controller.activateImplant(key.intValue());
												((SectionUI)m_UI).m_Controller.setOrientationAccordingToCurrentOverlayModel(((SectionUI)m_UI).getUIKey(), true);
												SwingUtilities.invokeLater(new Runnable()
												{
													@Override
													public void run() 
													{ 
														ViewSaveDlg snapshotFactory = new ViewSaveDlg(m_owner, false, true, false, false);
														snapshotFactory.setDataParameters(m_imageController.getPixelSizeMM(), m_imageController.getSizeX());
									                	snapshotFactory.setDefaultOptions(true, false, true, false, true);
									                	((SectionUI)m_UI).gatherPrintablePanelsToSaveDialog(snapshotFactory); 
														// These aliases give the lambdas below the values
														// they need from this step.
														final ProgressMonitor monitor = pm;
														final GuideImplantRecord record = implant;
														final ImplantModel model = overlay;
														final List list = subRecords;
														final Set set = implantKeys;
														final Integer i = key;
														final Map map = paramsMain;
														final HashMap map1 = implants;
														final int i1 = totalImplants;
														final boolean z = centricWasOn;
														final boolean z1 = wasMaximazed;
														// The wait runs off the event thread because the
														// panels can only repaint while the event thread is
														// free.
														new Thread(() -> { // wait for the panels to repaint outside the event thread
															Vector<IPrintablePanel> panelsToRepaint = new Vector<>();
															snapshotFactory.getPrintablePanels().forEach((IPrintablePanel printablePanel) -> {
																// Each panel removes itself from the wait list when
																// its paint callback fires; Vector's synchronized
																// methods let the callback and the polling loop
																// share the list.
																Runnable onPaintPanel = () -> { panelsToRepaint.remove(printablePanel); };
																panelsToRepaint.add(printablePanel);
																// The panel will not repaint: do not wait for its callback
																if (!printablePanel.requestOnPaintCallback(onPaintPanel))
																{
																	panelsToRepaint.remove(printablePanel);
																}
															});
															RxLogWriter.LOG.debug("Wait for " + panelsToRepaint.size() + " panels to repaint before continuing implant report generation.");
															// The loop polls every 20 ms and ends only once
															// every registered panel has fired its callback;
															// interruptions are ignored.
															while (panelsToRepaint.size() > 0)
															{
																try { Thread.sleep(20 /* milliseconds */); } catch(InterruptedException ex) {};
															}
															// Take the snapshot and fill the record back in the event thread
															SwingUtilities.invokeLater(() -> {
																Vector<BufferedImage> images = snapshotFactory.getPrintableImages(monitor);
																
																// If the snapshot does not yield exactly one image,
																// the record reuses the last image held in m_testIm.
																if (images != null && images.size() == 1)
																{
																	m_testIm = images.get(0);
																}
																record.setImplantCentricView(m_testIm);
																String implantName = "";
																// The name is built as manufacturer, product line
																// and model joined by " - ", with null parts left
																// out and the generic label used when there is no
																// manufacturer; for example "M - P - N" or, without
																// a manufacturer, "generic label - P".
																if(model.getManufacturer() == null)
																	implantName = ResImg3D.L_IMPLANT_REPORT_GENERIC;
																else
																	implantName = model.getManufacturer();
																
																if(model.getProductLine() != null)
																	implantName = implantName + " - " + model.getProductLine();
																if(model.getModel() != null)
																	implantName = implantName + " - " + model.getModel();
																if(model.getImplant() != null && model.getImplant().getImplant() != null)
																{
																	ToothMask tm = new ToothMask(model.getImplant().getImplant().getToothNumber());
																	// The tooth is written in the numbering system
																	// chosen in the global settings, with 0 as the
																	// default; a null result gives an empty tooth field.
																	String tms = tm.makeQuadString(RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM,0));
																	if( tms != null )
																	{
																		record.setImplantTooth(tms);
																	}
																	else
																		record.setImplantTooth("");
																}
																else
																	record.setImplantTooth("");
																record.setImplantName(implantName);
																
																String measurements = "";
																// Implant type 0 uses the displayed diameter and the
																// implant's own length; any other type uses the
																// catalog diameter and catalog length. For example,
																// 4.1 and 10 give "4.10mm x 10.00mm".
																if(model.getImplant().getImplantType() == 0)
																	measurements = m_TwoDigitFormat.format(model.getDisplayDiameter_mm()) + "mm x " + m_TwoDigitFormat.format(model.getImplant().getImplant().getImplantLength()) + "mm";
																else
																	measurements = m_TwoDigitFormat.format(model.getImplant().getCatalogDiameter()) + "mm x " + m_TwoDigitFormat.format(model.getImplant().getCatalogLength()) + "mm";
																record.setImplantMeasurements(measurements);
																
																record.setImplantComment(model.getImplant().getImplant().getName());
																if(model.getImplant() != null && model.getImplant().getImplant() != null)
																	record.setVeeFactor(m_TwoDigitFormat.format(model.getImplant().getImplant().getDrillTipLength()) + "mm");
																else
																	record.setVeeFactor("");
																	
																//Sleeve Stuff
																record.setLabelGuideKit(ResImg3D.L_IMPLANT_REPORT_GUIDE_KIT_TITLE);
																record.setLabelSleeveName(ResImg3D.L_IMPLANT_REPORT_SLEEVE_NAME+":");
																record.setLabelSleeveComment(ResImg3D.L_IMPLANT_REPORT_SLEEVE_COMMENT+":");
																record.setLabelSleeveMeasurements(ResImg3D.L_IMPLANT_REPORT_DIAM_AND_HEIGHT+":");
																// Fixation pins use the pin distance label and pin
																// explanation text; implants use the implant
																// versions.
																if(record.getIsFixationPin())
																{
																	record.setLabelSleeveImplantDistance(ResImg3D.L_IMPLANT_REPORT_SLEEVE_TO_PIN+":");
																	record.setSleeveChecksum(ResImg3D.L_IMPLANT_REPORT_PIN_DRILL_LENGTH_CHECK_EXPLANATION_TEXT);
																}
																else
																{
																	record.setLabelSleeveImplantDistance(ResImg3D.L_IMPLANT_REPORT_SLEEVE_TO_IMPLANT+":");
																	record.setSleeveChecksum(ResImg3D.L_IMPLANT_REPORT_DRILL_LENGTH_CHECK_EXPLANATION_TEXT);
																}
																record.setLabelDrillLength(ResImg3D.L_IMPLANT_REPORT_DRILL_LENGTH+":");
																record.setLabelDrillKey(ResImg3D.L_IMPLANT_REPORT_DRILL_KEY+":");
																
																// Without a sleeve model or sleeve, all sleeve
																// values stay unset and only their labels are
																// filled.
																CSleeve sleeve = null;
																if(model.getSleeveModel() != null)
																{
																	sleeve = model.getSleeveModel().getSleeve();
																	if(sleeve != null)
																	{
																		String sleeveName = "";
																		if(sleeve.getManufacturer() == null)
																			sleeveName = ResImg3D.L_IMPLANT_REPORT_GENERIC;
																		else
																			sleeveName = sleeve.getManufacturer();
																		
																		if(sleeve.getProductLine() != null)
																			sleeveName = sleeveName + " - " + sleeve.getProductLine();
																		if(sleeve.getModel() != null)
																			sleeveName = sleeveName + " - " + sleeve.getModel();
																		
																		record.setSleeveName(sleeveName);
																		
																		String comment = sleeve.getCommentText();
																		record.setSleeveComment(comment != null ? comment : "");
																		
																		record.setSleeveMeasurements(m_TwoDigitFormat.format(sleeve.getOuterDiam()) + "mm x " + m_TwoDigitFormat.format(sleeve.getTotalHeight()) + "mm");
																		record.setSleeveImplantDistance(m_TwoDigitFormat.format(sleeve.getImplantOffset()) + "mm");
																		record.setDrillKey(m_TwoDigitFormat.format(sleeve.getDrillKeyHeight()) + "mm");
																		// The drill length is the sum of the catalog length,
																		// sleeve height, implant offset, drill key height
																		// and drill tip length; for example 10 + 5 + 2 + 1 +
																		// 0.5 gives "18.50mm".
																		double drillLength = model.getImplant().getCatalogLength() + sleeve.getTotalHeight() + sleeve.getImplantOffset() + sleeve.getDrillKeyHeight() + model.getImplant().getImplant().getDrillTipLength();
																		record.setDrillLength(m_TwoDigitFormat.format(drillLength) + "mm");
																	}
																}
																
																// Add the record to the list
																list.add(record);
																
																// The renderer is destroyed before the next step
																// because each step creates its own renderer in
																// m_implantRenderer.
																m_implantRenderer.destroy();
																// The key must be removed before the next call, or
																// the same implant would be picked again; that call
																// runs in a new event-thread task, so rendered
																// implants do not deepen the stack.
																set.remove(i);
	                                    						fillImplantRecordsAndGenerateReport(map, list, set, map1, i1, monitor, z, z1);
															});
														}).start();
					    							}
					    						});
											}
										}
									}
								});
							} 
							catch (Exception e) 
							{
								RxLogWriter.LOG.catching(e);
							}
						}
					}.start();
				}
			}
		}
	}

	
}
