package vallanix.patient;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import belsatec.imodule.IPatientPanelFx;
import belsatec.imodule.IRxApplication;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.types.ImgLoader;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.uikit.UITools;

import cyrerex.FxProgressMonitor;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.tools.ImageTools;
import sellemex.tools.ReslicerSliceComparator;
import sellemex.tools.SmartPanLayerComparator;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CSurfaceOverlay;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.Study;
import solmetra.types.CPatient;

/**
 * Builds the image overview grid for a patient and loads the thumbnails into it on background
 * threads.
 */
public class PatientPanelFx implements IPatientPanelFx
{

	ProgressBar preview_progress;
	double thumb_progress = 0.0;
	IRxApplication m_App;
	/**
	 * The key image info and the value its corresponding image box.
	 */
	volatile Hashtable<ImageInfo, VBox> m_ImageBoxes;

	Hashtable<Integer, CDecodedImage> m_CDImages;
	ArrayList<CStudy> cstudies = null;

	/**
	 * True from the start of a run until it finishes or is cancelled.
	 */
	volatile boolean m_ImagesLoading = false;

	volatile Thread image_loader;

	public static FxProgressMonitor m_ProgressMonitor;
	private boolean m_cancelImageLoadingRequested = false;

	volatile Integer current_count;
	volatile Integer added_count;


	private class BooleanWrapper{
		boolean value = false;
	}

	/**
	 * Cancels and joins any running loader, clears parent and starts a new loader thread, which is
	 * also returned; parent may be null, and then nothing is added to it.
	 */
	@Override
	public synchronized Thread startImageLoading(Pane parent, CPatient patient) 
	{

		RxLogWriter.LOG.info("PatientPanelFx.startImageLoading called");

		// Only one loader runs at a time; a running one is asked to cancel and is joined before a
		// new one starts.
		if(image_loader!=null && image_loader.isAlive())
		{
			m_cancelImageLoadingRequested = true;
			try 
			{
				RxLogWriter.LOG.info("Wait image loader thread to die..");
				image_loader.join();
				RxLogWriter.LOG.info("..image loader thread died");
			}
			catch (InterruptedException ex) 
			{
				RxLogWriter.LOG.error(ex.getMessage());
			}
		}

		// Cleared only after the old thread has died, so the new run is not cancelled by the old
		// request.
		m_cancelImageLoadingRequested = false;

		if(parent!=null)
		{
			parent.getChildren().clear();
		}

		m_ImagesLoading = true;

		Runnable task = ()->{

			// Cancellation flag for this run's load threads only; every loop in them checks it and
			// returns.
			final BooleanWrapper cancelThumbnailLoadingRequested = new BooleanWrapper();
			// Filled by stackSmartPanAndReslicerImages; each entry is either a single
			// CDecodedImage or an ArrayList of them forming a stack.
			final ArrayList<Object> stackedImages = new ArrayList<>();

			Runnable load = () -> {

				m_CDImages = new Hashtable();
				Hashtable<Integer, CDecodedImage> allCDImages = new Hashtable();

				ArrayList<Object> remove = new ArrayList<>();

				ArrayList<Object> thumbList = new ArrayList<>();

				for(Object entry : stackedImages)
				{
					CDecodedImage cdi = null;
					if(cancelThumbnailLoadingRequested.value)
					{
						return;
					}
					if(entry instanceof CDecodedImage)
					{
						cdi = (CDecodedImage)entry;
						allCDImages.put(cdi.getImageInfo().getImageID(), cdi);
						m_CDImages.put(cdi.getImageID(), cdi);
					}
					else
					if(entry instanceof ArrayList)
					{
						ArrayList<CDecodedImage> stackList = (ArrayList<CDecodedImage>)entry;
						for(CDecodedImage cd : stackList)
						{
							allCDImages.put(cd.getImageInfo().getImageID(), cd);
							m_CDImages.put(cd.getImageID(), cd);
						}
						// The middle element represents the stack, e.g. index 2 for a stack of 4,
						// and index 0 for a stack of 1.
						cdi = stackList.get(stackList.size()/2);
					}
					else
					{
						continue;
					}

					final ImageInfo imageInfo = cdi.getImageInfo();
					final int type = imageInfo.getImageType();


					if(type==9999 && cstudies!=null) 
					{
						remove.add(entry);

						CStudy cstudy = null;
						for(CStudy st : cstudies)
						{
							// Study entries carry the negated study ID as their image ID, e.g.
							// image ID -17 matches study 17.
							if(st.getStudyID()==-imageInfo.getImageID()) 
							{
								cstudy = st;
								break;
							}
						}

						final int studymask = attachStudyImages(cstudy);
						imageInfo.setToothMask(studymask);
						continue;
					}
					thumbList.add(entry);
				}


				final boolean hasStudies = !remove.isEmpty();

				if(hasStudies)
				{
					RxLogWriter.LOG.debug("PatientPanelFx:startImageLoading:load:repositioning studies:"+remove.size());
					// Study entries are moved to the end of thumbList, so the first max entries
					// are exactly the non-study items.
					thumbList.addAll(remove);
				}

				final int thumbCount = thumbList.size();

				if(thumbCount > 0)
				{
					final int processors = Runtime.getRuntime().availableProcessors();

					// Worked example: 10 non-study items on 4 processors gives psize 2 and lists
					// of 2, 2, 2 and 4, the last one taking the remainder. With 3 items on 8
					// processors each list gets 1, the loop stops at index 3 and the remaining
					// slots stay null and are skipped below.
					final ArrayList<Object> subLists[] = new ArrayList[hasStudies==true ? processors+1 : processors];

					// Number of non-study items; when it is 0, index 0 becomes the study list.
					final int max = thumbCount-remove.size();

					final int psize = max/processors;
					int max1 = psize;

					if(max1<1)
					{
						max1 = 1;
					}

					// Spread the non-study items over one list per processor; the studies get a list of their own
					int filled = 0, i=0;
					if(max>0)
					{
						for(;i<processors;i++)
						{
							subLists[i] = new ArrayList<>();

							int max2 = max1;

							if(i==(processors-1))
							{
								max2 = max-filled;
							}

							for(int j=0;j<max2;j++)
							{
								subLists[i].add(thumbList.get(filled++));
							}
							if(filled>=max)
							{
								i++;
								break;
							}
						}
					}

					if(hasStudies)
					{
						subLists[i] = new ArrayList<>();
						subLists[i].addAll(remove);
					}
					// Only meaningful when hasStudies is true; it is the index of the list holding
					// the studies.
					final int studyThread = i;

					Thread[] threads = new Thread[hasStudies==true ? processors+1 : processors];

					i = 0;
					// Counters are reset for each run; current_count drives both progress
					// displays.
					current_count = new Integer(0);
					added_count = new Integer(0);
					Platform.runLater(()->{
						if(preview_progress!=null)
							preview_progress.setVisible(true);
					});

					// A fair semaphore with one permit, so that only one thread at a time
					// generates a new volume thumbnail; it is taken only when the stored thumbnail
					// path is missing or absent on the server.
					final Semaphore volumeThumbnailSemaphore = new Semaphore(1, true);

					for(ArrayList<Object> subList : subLists)
					{
						final int threadIndex = i;

						if(subList!=null)
						{
							threads[i] = new Thread(()->{

								RxLogWriter.LOG.debug("PatientPanelFx:startImageLoading:Thread:"+threadIndex+":started:"+subList.size());


								for(Object item : subList)
								{

									if(cancelThumbnailLoadingRequested.value)
									{
										return;
									}

									if(m_ProgressMonitor!=null)
									{
										Platform.runLater(()->{
											m_ProgressMonitor.setNote(ResImg.L_LOADING_IMAGES+" "+current_count+"/"+thumbList.size()+"...");
											// Percent done, e.g. 3 of 12 gives 25.
											m_ProgressMonitor.setProgress(((current_count)*100)/(thumbList.size()));
										});
									}

									synchronized(current_count)
									{
										current_count++;
									}

									CDecodedImage decoded = null;
									if(item instanceof CDecodedImage)
									{
										decoded = (CDecodedImage)item;
									}
									else
									if(item instanceof ArrayList)
									{
										final ArrayList<CDecodedImage> stack =(ArrayList<CDecodedImage>)item;

										final int midpoint = stack.size()/2;

										decoded = stack.get(midpoint);

										final int imageSortType = decoded.getImageSortType();

										// The other stack members are thumbnailed on a separate
										// thread that is never joined, so they may still be
										// processing after load has finished.
										Thread stackThumber = new Thread(()->{

											int index = 0;
											for(CDecodedImage member : stack)
											{
												if(index!=midpoint)
												{
													member.setShowStackFigure(false);
													member.setImageSortType(imageSortType);
													ImageTools.generateImageThumbnail(m_App.getImagingProxy(), member, null, allCDImages);
												}
												index++;
											}
										});
										stackThumber.start();
									}
									else
									{
										continue;
									}

									final ImageInfo itemInfo = decoded.getImageInfo();
									final int itemType = itemInfo.getImageType();
									final CImage itemImage = decoded.getCImage();

									CStudy itemStudy = null;

									if ((!UITools.isSmileDesignStandalone()) || (UITools.isSmileDesignStandalone() && (decoded.getImageType() == 4))) 
									{
										try
										{
											if ((itemInfo.getImageSubType() != 150) && itemInfo.getImageSubType() != 152) 
											{

												if(itemType==9999 && cstudies!=null)
												{
													for(CStudy std :  cstudies)
													{
														if(-itemInfo.getImageID()==std.getStudyID())
														{
															itemStudy = std;
															break;
														}
													}

													if(itemStudy==null)
													{
														RxLogWriter.LOG.debug("PatientPanelFx:startImageLoading:load:study not found in list of studies:"+itemInfo.getImageID());
														continue;
													} 

													String scom = null;
													String tem = itemStudy.getCTemplate().getTemplate().getDescription();
													if(tem!=null)
													{
														scom = tem;
													} 

													String com = itemStudy.getStudy().getStudyComment();
													if(com!=null)
													{
														if(scom!=null)
														{
															if(com.contains(tem))
															{
																// Strips the template text plus one separator
																// character from the comment, e.g. template
																// "Implant" and comment "Implant left" give "Implant
																// left" rather than "Implant Implant left"; Math.min
																// keeps the index in range when the comment is
																// exactly the template.
																com = com.substring(Math.min(tem.length()+1, com.length()));
															}
															scom = scom + " " + com;
														}
														else
														{
															scom = com;
														}
													}

													if(scom!=null)
													{
														itemImage.replaceAttribute(2,scom);
													}
												} 


												VBox pos = null;

												// Type 9 items other than subtype 130 never get a
												// box (see the skip when building the grid), so they
												// must not wait here.
												if(itemInfo.getImageType()!=9 || itemInfo.getImageSubType()==130)
												{
													// Wait until the image box for this item has been created
													int wcount = 0;
													// Polls every 50 ms, at most 100 times (about 5 s),
													// for the box created on the task thread; if it
													// never appears, pos stays null and the thumbnail is
													// generated but not shown.
													while(true)
													{
														if(cancelThumbnailLoadingRequested.value)
														{
															return;
														}
														pos = m_ImageBoxes.get(itemInfo);
														if(pos==null)
														{
															RxLogWriter.LOG.debug("PatientPanelFx:startImageLoading:load thread:waiting for thumbnail for:"+itemInfo.getImageID());
															try 
															{
																Thread.sleep(50);
															} 
															catch (Throwable tt) 
															{
																return;
															}
														}
														wcount++;
														if(pos!=null || wcount>=100)
														{
															break;
														}
													}
												}



												boolean needsNewVolumeThumbnail = false;

												if(itemInfo.getImageType()==5 && itemInfo.getImageSubType()==1)
												{
													String thumbPath = decoded.getCImage().getStringAttrib(101);
													if(thumbPath!=null)
													{
														if(m_App.getBaseProxy().serverFileExists(thumbPath))
														{
															needsNewVolumeThumbnail = false;
														}
														else
														{
															needsNewVolumeThumbnail = true;
														}
													}
													else
													{
														needsNewVolumeThumbnail = true;
													}
													if(needsNewVolumeThumbnail)
													{
														volumeThumbnailSemaphore.acquire();
													}
												}
												else
												{
													needsNewVolumeThumbnail = false;
												}

												try
												{
													ImageTools.generateImageThumbnail(m_App.getImagingProxy(), decoded, itemStudy, allCDImages);
												}
												finally
												{
													if(needsNewVolumeThumbnail)
													{
														volumeThumbnailSemaphore.release();
													}
												}

												if(decoded.getImageThumbnailFx()!=null && pos!=null)
												{
													ImageView thumbView = decoded.getImageThumbnailFx();
													thumbView.setFitWidth(140); 
													thumbView.setFitHeight(140);
													thumbView.setPreserveRatio(true);

													Image thumbImage = thumbView.getImage();	

													VBox ppos = pos;
													Platform.runLater(()->{

														// Index 0 is the placeholder canvas added when the
														// grid was built; it is replaced by the thumbnail.
														ppos.getChildren().remove(0);
														ppos.getChildren().add(thumbView);

														ppos.setPrefWidth(thumbImage.getWidth());
														ppos.setMaxWidth(thumbImage.getWidth());
														if(preview_progress!=null)
														{
															// Fraction in 0..1 for the preview bar, e.g. 6 of 12
															// gives 0.5.
															thumb_progress = ((double)current_count)/((double)thumbList.size());
															preview_progress.setProgress(thumb_progress);
														}
														synchronized(added_count)
														{
															added_count++;
														}
													});
												} 
												else 
												{
													if (pos == null) 
													{
														RxLogWriter.LOG.debug("PatientPanelFx:image not shown in quick preview:"+itemInfo.getImageID());
														continue;
													} 		

													if (itemImage == null) 
													{
														RxLogWriter.LOG.debug("CIMAGE NULL I:" + itemInfo.getImageID());
														continue;
													} 

													RxLogWriter.LOG.debug("I:" + itemInfo.getImageID()+":"+itemInfo.getImageType()+":"+itemInfo.getImageSubType());
												}
											}
										} 
										catch (Throwable ex) 
										{
											String msg = ResImg.E_GET_IMAGE_FROM_SERVER+" image id: "+itemInfo.getImageID()+":t:"+itemInfo.getImageType()+":s:"+itemInfo.getImageSubType()+"\n\n"+ex;
											RxLogWriter.LOG.error(msg, true);
										}
									}
								}
							});

							// The study thread is started only after all other threads have finished
							if(hasStudies && i!=studyThread || ! hasStudies)
							{
								threads[i].start();
							}
						}
						i++;
					}

					for(Thread t : threads)
					{
						if(t!=null)
						{
							try
							{
								t.join();
							}
							catch(InterruptedException es)
							{

							}
						}
					}


					if(hasStudies)
					{
						threads[studyThread].start();
						try
						{
							threads[studyThread].join();
						}
						catch(InterruptedException es)
						{

						}
					}

				}

				Platform.runLater(()->{
					if(preview_progress!=null)
						preview_progress.setVisible(false);
				});

				// Handed over only after every thumbnail thread, including the study thread, has
				// been joined.
				patient.setCDImageList(m_CDImages);

				m_ImagesLoading = false;
			};


			Thread thumbnailLoader = new Thread(load);


			// Query objects that carry only the patient ID.
			ImageInfo info = new ImageInfo();
			info.setPatientID(patient.getPersonID());

			Study study = new Study();
			study.setPatientID(patient.getPersonID());

			cstudies = null;
			LinkedList<ImageInfo> infos = null;
			LinkedList<CImage> cimages= null;
			ArrayList<CDecodedImage> cdimages = null;
			String msg = "No Images";

			try
			{
				infos = m_App.getImagingProxy().getImageInfos(info);
				cdimages = new ArrayList<>();

				int size = infos.size();

				if(m_cancelImageLoadingRequested)
				{
					cancelThumbnailLoaderThread(thumbnailLoader, cancelThumbnailLoadingRequested);
					m_ImagesLoading = false;
					return;
				}

				// Subtypes 150 and 152 are dropped before their CImages are fetched; the load
				// threads skip the same subtypes.
				Iterator iter = infos.iterator();
				while(iter.hasNext())
				{
					ImageInfo imInfo = (ImageInfo)iter.next();
					if(imInfo.getImageSubType() == 150 || imInfo.getImageSubType() == 152)
						iter.remove();
				}

				// Newest first: by date, then by time when the dates are equal.
				infos.sort((ii1, ii2)->{
					int dd = ii2.getImageDate()-ii1.getImageDate();
					if(dd==0)
					{
						return ii2.getImageTime()-ii1.getImageTime();
					}
					return dd;
				});

				cimages = m_App.getImagingProxy().getCImagesForImageInfos(infos);


				size = cimages.size();

				int prms = 0;
				int atrs = 0;

				for(CImage ci : cimages)
				{
					prms += ci.getImageParams().size();
					atrs += ci.getAttributes().size();
				}

				for(CImage cimage : cimages) 
				{
					CDecodedImage cdi = new CDecodedImage(cimage);
					cdimages.add(cdi);
				} 

				if(m_cancelImageLoadingRequested)
				{
					cancelThumbnailLoaderThread(thumbnailLoader, cancelThumbnailLoadingRequested);
					m_ImagesLoading = false;
					return;
				}


				cstudies = m_App.getImagingProxy().selectCStudies(study);

				ImgLoader.convertStudiesToImageInfos(cstudies,infos,cdimages);

				ImgOverviewPanel2.stackSmartPanAndReslicerImages(cdimages, stackedImages);

			}
			catch(Exception ex)
			{
				// On failure the exception message replaces "No Images" as the text shown in
				// parent.
				msg = ex.getMessage();
			}

			if(m_cancelImageLoadingRequested)
			{
				cancelThumbnailLoaderThread(thumbnailLoader, cancelThumbnailLoadingRequested);
				m_ImagesLoading = false;
				return;
			}

			patient.setImageList(infos);


			final LinkedList<ImageInfo> infol = infos;
			final String msgl = msg;

			// Replaced before any boxes are added; the load threads read this map.
			m_ImageBoxes = new Hashtable<>();

			if(infol!=null && !infol.isEmpty() && stackedImages!=null && !stackedImages.isEmpty()) 
			{ 

				LinkedList<CDecodedImage> final_list = new LinkedList<>();

				for(Object stackEntry : stackedImages)
				{
					CDecodedImage cdi = null;
					if(stackEntry instanceof CDecodedImage)
					{
						cdi = (CDecodedImage)stackEntry;
					}
					else
					if(stackEntry instanceof ArrayList)
					{
						ArrayList<CDecodedImage> stackList = (ArrayList<CDecodedImage>)stackEntry;
						RxLogWriter.LOG.debug("Stack:"+stackList.size());

						for(CDecodedImage stackMember : stackList)
						{
							stackMember.getCImage().setIsThumbnail(true);
						}

						// The stack must be sorted before its middle element is picked, because
						// the load step later picks stackList.get(size/2) again and both must
						// refer to the same image.
						if(stackList.get(0).getImageType()==5)
						{
							stackList.sort(new ReslicerSliceComparator());
						}
						else
						{
							stackList.sort(new SmartPanLayerComparator());
						}

						cdi = stackList.get(stackList.size()/2);
						cdi.setStackedImages(stackList);
					}
					else
					{
						RxLogWriter.LOG.debug("Unknown:"+stackEntry.getClass());
						continue;
					}

					final_list.add(cdi);
				}

				final_list.sort((cd1,cd2)->{
					int dd = cd2.getImageInfo().getImageDate()-cd1.getImageInfo().getImageDate();
					if(dd==0)
					{
						return cd2.getImageInfo().getImageTime()-cd1.getImageInfo().getImageTime();
					}
					return dd;
				});

				if(m_cancelImageLoadingRequested)
				{
					cancelThumbnailLoaderThread(thumbnailLoader, cancelThumbnailLoadingRequested);
					m_ImagesLoading = false;
					return;
				}

				final GridPane pane = new GridPane(); 
				pane.setHgap(4.0);
				pane.setVgap(2.0);
				int row = 0;
				int col = 0;

				int count = 0;

				for(CDecodedImage cdi : final_list)
				{
					final int fcount = ++count;

					if(m_cancelImageLoadingRequested)
					{
						cancelThumbnailLoaderThread(thumbnailLoader, cancelThumbnailLoadingRequested);
						m_ImagesLoading = false;
						return;
					}

					if(!UITools.isSmileDesignStandalone()||(UITools.isSmileDesignStandalone()&&(cdi.getImageType()==4)))
					{

						ImageInfo i = cdi.getImageInfo();

						String text = "Image";

						switch(i.getImageType()) 
						{
							case 1:text = RxText.L_PANORAMIC;cdi.setImageSortType(1);break;
							case 2:text = RxText.L_CEPHALOMETRIC;cdi.setImageSortType(2);break;
							case 3:text = RxText.L_INTRAORAL;cdi.setImageSortType(3);break;
							case 4:text = RxText.L_PHOTO;cdi.setImageSortType(4);break;
							case 5:
								if(i.getImageSubType()==2)
								{
									text = RxText.L_CBCT +" 2D";
									cdi.setImageSortType(5);
								}
								else
								{
									text = RxText.L_CBCT +" 3D";
									cdi.setImageSortType(6);
								}
								break;
							case 8:
								text = RxText.L_SURF;
								cdi.setImageSortType(7);
								if(!cdi.getCImage().getCSurfaceOverlays().isEmpty())
								{
									if(((CSurfaceOverlay)cdi.getCImage().getCSurfaceOverlays().getFirst()).getType() == 8)
									{
										text = "ProFace";
										cdi.setImageSortType(8);
									}
								}
								break;
							case 9:
								if(i.getImageSubType()==130)
								{
									text = "CAD/CAM Case";
									cdi.setImageSortType(9);
								}
								else
								{
									text = ResImg.L_ATTACH+":"+cdi.getCImage().getStringAttrib(624);
									cdi.setImageSortType(11);
								}
								break;
							case 12: text = ResApp.T_ORTHO; cdi.setImageSortType(10);
								break;
							case 9999: text = ResImg.L_STUDY;cdi.setImageSortType(0);break;
						}

						// No box is created for these entries, although their sort type has
						// already been set above.
						if( (i.getImageType()==9 && i.getImageSubType()!=130) || i.getImageSubType()==150 || 
								i.getImageSubType()==152)
							continue;
						else
						{
							final double lbl_height = 132.0;
							Canvas canvas  = new Canvas(140.0,lbl_height);
							GraphicsContext gc = canvas.getGraphicsContext2D();
							gc.setFill(Color.BLACK);
							gc.setStroke(Color.BLACK);
							gc.setLineWidth(1);

							gc.fillRoundRect(6,2,128,lbl_height-4,8,8);

							Text theText = new Text(text);
							double width = theText.getBoundsInLocal().getWidth();
							gc.setFill(Color.WHITE);
							gc.fillText(text,(lbl_height-width)/2, 30);

							Label datetime = new Label(RxTimeTools.formatDate(i.getImageDate())+" "+RxTimeTools.formatTime(i.getImageTime()));
							datetime.setStyle("-fx-font-size:10;");
							datetime.setAlignment(Pos.BASELINE_CENTER);

							final VBox shadow = new VBox(canvas);
							shadow.setStyle("-fx-background-insets:8 8 2 8;-fx-background-color:transparent; -fx-effect: dropshadow(two-pass-box , rgba(0,0,0,0.64), 6, 0.0 , 0, 1);");

							// The load threads look the box up by this same ImageInfo, so a box
							// must be registered before thumbnailLoader starts.
							m_ImageBoxes.put(i, shadow);
							final VBox image = new VBox(0.0, shadow,datetime);      

							image.setPrefHeight(164.0);
							image.setPrefWidth(150.0);
							image.setMaxHeight(164.0);
							image.setMaxWidth(150.0);
							image.setMinHeight(164.0);
							image.setMinWidth(150.0);

							image.setAlignment(Pos.BASELINE_CENTER);
							image.setPadding(new Insets(6));

							image.setOnMouseEntered(e->_lambda$null$89(image, e));    
							image.setOnMouseExited(e->_lambda$null$90(image, e));  

							image.setOnMouseClicked(e->{_lambda$null$91(patient,i,e);});      
							image.setStyle(" -fx-background-color: transparent;");

							pane.add(image, col, row);

							col++;

							// Four columns per row.
							if(col>3)
							{
								col = 0;
								row++;
							}

						}
					}
				}

				// parent gets its child on the FX thread, because this runs on the loader thread.
				if(parent!=null)
				{
					ScrollPane scroll = new ScrollPane(pane); 
					scroll.setStyle(" -fx-background-color: transparent;");
					pane.setStyle(" -fx-background-color: transparent;");
					pane.setPadding(new Insets(0,0,4,0));
					Platform.runLater(()->parent.getChildren().add(scroll));
				}
			}
			else
			{
				if(parent!=null)
				{
					Label msg_label = new Label(msgl);
					msg_label.setAlignment(Pos.CENTER);
					Platform.runLater(()->parent.getChildren().add(msg_label));
				}
			}

			if(m_cancelImageLoadingRequested)
			{
				cancelThumbnailLoaderThread(thumbnailLoader, cancelThumbnailLoadingRequested);
				m_ImagesLoading = false;
				return;
			}

			// Started only after every image box exists, which keeps the wait loop in the load
			// threads short.
			thumbnailLoader.start();

			// Joins in 200 ms steps so that a cancel request is noticed while the loader is still
			// running.
			while(thumbnailLoader.isAlive())
			{
				if(m_cancelImageLoadingRequested)
				{
					cancelThumbnailLoaderThread(thumbnailLoader, cancelThumbnailLoadingRequested);
				}
				else
				{
					try
					{
						thumbnailLoader.join(200);
					}
					catch(InterruptedException esp)
					{
					}
				}
			}

			m_ImagesLoading = false;
		};

		image_loader = new Thread(task);
		image_loader.start();

		return image_loader;

	}

}
