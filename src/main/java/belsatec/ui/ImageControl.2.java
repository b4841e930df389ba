package belsatec.ui;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ImplantActionController;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.tools.STLSplitter;
import ralradex.tools.RxLogWriter;
import sellemex.tools.ImageView;
import sellemex.tools.ImplantShape2D;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.CStudyImage;
import sellemex.types.CTemplateImage;
import sellemex.typesg.Implant;

/**
 * Panel that shows one image view, or a stack of views with index 0 as the topmost. It listens for
 * adjustments, undo, implant action state and model changes.
 */
public class ImageControl extends JPanel implements IAdjustListener, IUndoListener, ActionStateChangeListener,  ModelChangeListener {
	
	protected ImageView m_ImageView;
	private ArrayList<ImageView> m_ImageViewStack = new ArrayList<ImageView>();
	
	protected ImagePanel m_ImagePanel;
	protected TitlePanel m_TitlePanel;
	
	private JPanel					m_ToolBarPanel;		// The toolbar panel manager
	protected JPopupMenu			m_PopupMenu;		// Popup menu
	
	private JButton m_ButtonClose;
	
	private AdjustmentDlg			m_AdjustmentDlg;	// Image adjustment dialog
	public OverviewDlg				m_OverviewDlg;		// Overview dialog
	public boolean 					m_ShowTitlePanel;	// Should we show the title panel?
	private boolean 				m_PaintSelection;
	private boolean					m_PaintImageDate;
	
	private boolean  m_PolyMeasure = false; // In case the tool polygon measurement was selected
	
	private int m_Row;	// Id of row in tableimageview
	private int m_Col;	// Id of column in tableimageview
	public MultiImageFrame	m_Parent;
	
	/** Listener for pan actions */
	private PanListener				m_PanListener;
	private UndoController 			m_UndoController;
	private boolean 				m_ZoomFactorChanged;

	private int                     m_StackIndex = -1;

	private ImplantActionController m_ActionController;

	private STLSplitter m_STLSplitter;

	private ImageControlHandler m_ImageControlHandler;

	public boolean SMILEDESIGN;

	public void setPaintSelection(boolean paintSelection) {
		this.m_PaintSelection = paintSelection;
		if (m_ImageView != null)
			m_ImageView.setPaintSelection(paintSelection);
	}	
	
	public void showCloseButton(boolean show) {
		if ( m_ButtonClose != null )
			m_ButtonClose.setVisible(show);
	}
	
	public void setPaintImageDate(boolean paintImageDate) {
		this.m_PaintImageDate = paintImageDate;
		if (m_ImageView != null) {
			m_ImageView.setPaintImageDate(paintImageDate);
		}
	}

	/**
	 * Remembers whether the current tool is the polygon measuring tool.
	 * @param polyMeasure
	 */
	public void setPolyMeasure(boolean polyMeasure) {
		this.m_PolyMeasure = polyMeasure;
	}	
	
	/**
	 * Display popup menu.
	 * @param x	x position
	 * @param y	y position
	 */
	public void showPopup(int x, int y) {
		// Return if adjustment mode is running
		if ( (m_PanListener != null) && (m_PanListener.isAdjustmentMode() == true) )
			return;
		
		// Show popup menu
		if ( (m_PopupMenu != null) && (m_ImageView != null) && (m_ImageView.getViewImage() != null) ) {
			
			// In case we have a title panel, decrease y coordinate
			if ( m_ShowTitlePanel == true )
				y -= m_TitlePanel.getHeight();
			
			m_PopupMenu.show(m_ImagePanel , x, y);
		}
	}
	
	/**
	 * Set an image view in current image and zoom it to fit.
	 * @param imageView
	 */
	private void setImageView(ImageView imageView) {
		setImageView(imageView, true);
	}
	
	private void setImageView(ImageView imageView, boolean resize) {		
		
		m_ImageView = imageView;
		
		if (m_ImageView != null) {
			
			m_ImageView.setParent(m_ImagePanel);			
			m_ImageView.setPaintSelection( m_PaintSelection );
			m_ImageView.setPaintImageDate(m_PaintImageDate);
			if ( m_ImageControlHandler != null ) {
				m_ImageView.setImageControlHandler(m_ImageControlHandler.getPaintListener());
			}
			// Color(int) ignores the top byte, so the background is opaque.
			m_ImagePanel.setBackground(new Color(0xFF37373C));
			
			setUndoControllerImages();
			
			// Check snapshot status
            CDecodedImage cdimage = null;
            if ( (cdimage = m_ImageView.getViewImage()) != null ) {
            	
            	if ( cdimage.getCImage().isReadOnly() == true ) {
            		if ( m_ShowTitlePanel == true ) {
            		}
            	} else {
            		if ( m_ShowTitlePanel == true ) {
            		}
            	}
            	            	
            	// Only a view with an image is zoomed to fit. An empty view gets a forced scale
            	// recalculation instead.
            	if ( resize == true ) {
            		m_ImageView.zoomToFit();
            	}            	
            	
            	// Update title panel
				if ( m_ShowTitlePanel == true ) {
					
					// make visible
					
					if ( isVoid() == false ) {
						m_TitlePanel.setVisible(true);
					}
					enableButtons(true);
					// update undo redo
					updateUndoRedoStatus();
				}

			} else {
				
				// force scale recalculation
				m_ImageView.setForceScaleRecalculation();
				
				// Update titlepanel
				if ( m_ImageView.getCTemplateImage() == null ) {
					
					if ( m_ShowTitlePanel == true )
						// make invisible
						m_TitlePanel.setVisible(false);
				} else {
					// make visible
					if ( m_ShowTitlePanel == true ) {
						// A template without an image shows the title panel only when it is not
						// void and the control is on screen.
						if ( isVoid() == false ) {
							if ( isShowing() ) {
								m_TitlePanel.setVisible(true);
							}
						}
					}
				}
				enableButtons(false);
			}
            
            // update image title
   
            if ( (m_ShowTitlePanel == true) && ( isVoid() == false )) {
            	String text = m_ImageView.getImageTitle();
    			StringBuilder comments = new StringBuilder((m_ImageView.getImageComment() != null ? m_ImageView.getImageComment() : "") );
    			
    			String ts = null;
    			
    			boolean hasDiagnose = false;
    			if (cdimage != null) {
    				
    				comments.append( getSnapshotInfo(cdimage) );
    				
    				ts = cdimage.getToothSelection();    				
    				
    				hasDiagnose = cdimage.getCImage().hasDiagnose();
    				
    				// A non-blank string attribute 2 also counts as a diagnosis for the title
    				// panel.
    				if ( hasDiagnose == false ) {
    					String comm = cdimage.getCImage().getStringAttrib(2);
    					if ( comm != null && comm.trim().length() > 0 ) {
    						hasDiagnose = true;
    					}
    				}
    			}
    			
    			 // m_Parent must be set whenever the title panel is shown for a non-void image.
    			 m_TitlePanel.setImageTitle( (m_Parent.isInStudyMode()), //setShowPrintButton
   					 		text, //setImageText
   					 		m_ImageView.getImageEval(), //setEvalText
   					 		comments.toString(), //setCommentText			
   					 		ts, //setToothSelection
   					 		m_ImageView.isMirrored(), //setMirrored
   					 		SMILEDESIGN, //setShowSmileDesign
   					 		hasDiagnose
   					 		);
                
            }
            
            // Hide title panel for void images
			if ( (isVoid() == true) ) {
				// Void images never keep the title panel visible, even if it was shown above.
				if ( m_TitlePanel != null ) {
					// Update panel
					m_TitlePanel.setVisible(false);
				}
			}
			
		} else {
			
			// Without a view the undo controller gets null, not an empty list.
			m_UndoController.setViewImage(null);
			
			// Update title panel
			if ( m_ShowTitlePanel == true )
				m_TitlePanel.setImageTitle(false, null, null, null, null, false, false, false);
			
			// make invisible
			if ( m_TitlePanel != null ) {
				m_TitlePanel.setVisible(false);
			}
			// Disable buttons
			enableButtons(false);
		}
		
		// This is flagged on every view change, including clearing the view.
		m_ZoomFactorChanged = true;//image zooming
		
		// Set border
		setBorder();
		repaintFrame();
	}
	

	/**
	 * Builds the slice thickness and distance text appended to the image comment. It is empty
	 * unless string attribute 194 is present, and a double attribute of -1 leaves that part out.
	 * Each part starts with ", ".
	 */
	private String getSnapshotInfo( CDecodedImage cdi) {
        
        String snapshotInfo = "";
        CImage cimage = cdi.getCImage();
        StringBuilder sbInfo = new StringBuilder();
        // Pads to two integer digits and one decimal: 2.5 gives "02.5" and 12.34 gives "12.3".
        DecimalFormat mmFormat = new DecimalFormat( "00.0" );
        
        if (cimage != null && cimage.getStringAttrib(194) != null) {


			if ( cimage.getDoubleAttrib(191) != -1) {
				double dVal = cimage.getDoubleAttrib(191);
        		sbInfo.append(", ");
        		sbInfo.append(ResImg.L_SLICE_THICKNESS);
        		sbInfo.append(" ");
        		sbInfo.append(mmFormat.format(dVal));
				sbInfo.append( ResImg.L_SLICE_UNIT_MM );
            }
			if ( cimage.getDoubleAttrib(192)!= -1) {
				double dVal = cimage.getDoubleAttrib(192);
        		sbInfo.append(", ");
        		sbInfo.append(ResImg.L_SLICE_DISTANCE);
        		sbInfo.append(" "); 
        		sbInfo.append(mmFormat.format(dVal));
				sbInfo.append( ResImg.L_SLICE_UNIT_MM );
            }

            snapshotInfo = sbInfo.toString();
       
        }
        return snapshotInfo;
    }

	private void setUndoControllerImages() {

		ArrayList<CDecodedImage> images = null;
		
		// If smart pan images set all the CDecodedImages for the controller
		if ( (m_ImageView != null) ) {
			images = new ArrayList<CDecodedImage>();
			CDecodedImage cdi = m_ImageView.getViewImage();
			if ( cdi != null ) {
				if ( cdi.getCImage().isSmartPanImage() == true ) {
					// set all
					if ( m_ImageViewStack != null ) {
						for (ImageView iv : m_ImageViewStack) {
							images.add( iv.getViewImage() );
						}
					}
				} else {
					// set current image as single
					images.add(cdi);	
				}
			}
		}
		
		//update controller accordingly
		m_UndoController.setViewImage( images ); 
		
	}

	
	/**
	 * Removes the topmost view (index 0) and shows the next. With two views the scroll bar is
	 * hidden because only one remains. With one or none, the control is cleared through
	 * setImage(null), which may also detach the image from the parent.
	 */
	public void removeTopMostImage(boolean bShowAnnotations) {
		
		if ( ( m_ImageViewStack != null ) && (m_ImageViewStack.size() > 1) )	{

			// Note: Image view stack contains at least two images. If there are two images, just remove the top 
			// most one and disable the stack scroll bar
			if (m_ImageViewStack.size() == 2) {
				
				// Remove top most image
				ImageView tmViewImage = m_ImageViewStack.get(0);
				m_ImageViewStack.remove(tmViewImage);
				
				// Update scrollbars
				updateStackSBLimitsAndValue(-1);
				setStackScrollBarVisible(false);
				
				// Show the next image of the stack
				setImageView(m_ImageViewStack.get(0));
				m_ImageView.setForceScaleRecalculation();
				
			} else {
				
				// If there are more than two images in the stack, just remove the top most 
				// and update status
				
				m_ImageViewStack.remove(0);
				updateStackSBLimitsAndValue(0);
				
				// Show the next image of the stack
				setStackScrollBarVisible( true );
				setImageView( m_ImageViewStack.get(0) );
				m_ImageView.setForceScaleRecalculation();		
				
			}
			
		} else {
			
			// If there is only one image, just remove the image and disable the scroll bar
			if ( ( m_ImageViewStack != null ) && (m_ImageViewStack.size() == 1) )
				m_ImageViewStack.remove(0);
		
			// Set null
			setImage(null, bShowAnnotations);
		}
	
	}

	/**
	 * Displays an image in the topmost position in stack.
	 * @param cdi	the image to display
	 * @param bShowAnnotations	true if annotations and measurements are shown
	 */
	public void addImage(CDecodedImage cdi, boolean bShowAnnotations) {
		
		// An empty stack means nothing is shown, so the image becomes a single unstacked view.
		if ( ( m_ImageViewStack == null ) || (m_ImageViewStack.isEmpty()) ) {
			setImage(cdi, bShowAnnotations);
			return;
		}
	
		// Template of the current topmost image
		CTemplateImage cti = m_ImageViewStack.get(0).getCTemplateImage();
		
		// Get a new imageview
		ImageView imageView = new ImageView(cti);
		imageView.setViewImage(cdi);
		imageView.setShowAnnotationsMode(bShowAnnotations);
		imageView.setShowMeasurementsMode(bShowAnnotations);
		
		// Add to top of stack
		m_ImageViewStack.add(0, imageView);
		
		// Get the topmost image from stack
		setImageView(imageView);
		m_ImageView.setForceScaleRecalculation();
		
		// Update scrollbars
		updateStackSBLimitsAndValue(0);
		setStackScrollBarVisible(true);

		// Reset the image for the viewImplants
		update2DImplants(-1);
		
	}

	public void setImage(CDecodedImage cdi, boolean showAnnotations) {
		setImage(cdi, showAnnotations, true);
	}

	/**
	 * Displays an image. (2D)
	 * @param cdi
	 */
	public void setImage(CDecodedImage cdi, boolean showAnnotations, boolean bBestFit)
	{
		// Return if void image
		if ( isVoid() == true )
			return;
		
		// Remove annotations of type 53 first
		removeAnnosOfType(53);
		
		// Image control will detach this image from other controls
		CDecodedImage cdiDetach = null;
		
		// If there is no topmost, take it as detached and then clear
		if (cdi == null) {
			
			// The image to detach must be taken before setViewImage replaces it. The parent is
			// told only at the end, after the view and stack are reset.
			if ( (m_ImageView != null) && (m_ImageView.getViewImage() != null)) {
				RxLogWriter.LOG.debug("ImageControl:setImage:detaching image:" + m_ImageView.getViewImage().getImageID());
				cdiDetach = m_ImageView.getViewImage();
			}
			
			// Cancel adjustment means restore old image if needed
			if ( m_AdjustmentDlg != null )
				m_AdjustmentDlg.onCancel();
		}
		
		// Clear image stack
		m_ImageViewStack.clear();
		
		if (m_ImageView != null) {
			
			m_ImageView.setViewImage(cdi);
			
			if ( m_ShowTitlePanel && !isVoid() && isShowing() ) {
				m_TitlePanel.setVisible(true);
			}
			checkTitlePosition();
			
		} else {
		    
			// Image view null
			m_ImageView = new ImageView(cdi);
	            
			m_ImageView.SMILEDESIGN =  SMILEDESIGN;
		}
		
		// Display view changes
		setImageView(m_ImageView, bBestFit);
		// Add image to stack
		if ( cdi != null ) 
			m_ImageViewStack.add(m_ImageView);
		
		// Set annos in view(if any)
		m_ImageView.setShowAnnotationsMode(showAnnotations);//annotations visibility
		m_ImageView.setShowMeasurementsMode(showAnnotations);
		
		// Set scroll bar status to invisible
        updateStackSBLimitsAndValue(-1);
    	setStackScrollBarVisible(false);

    	// Reset the image for the viewImplants
    	update2DImplants(-1);

    	if (cdiDetach != null && m_Parent != null) {
	    	m_Parent.detachImage(cdiDetach, this);
		}

		// This runs after the view holds the new image, so the stored smile design history is
		// loaded against it.
		if (SMILEDESIGN) {
			UndoManager undoManager = UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN");
			if (undoManager != null) {
				UndoHistoryImageOps.loadImageHistory(this, undoManager);
				CloneBrushListener.loadUndoHistoryAnnos(this, undoManager);
				UndoHistoryAnnotations.loadImageHistory(this, undoManager);
			}
		}
	}
	
	public boolean activateImplant(int implantId, boolean b) {
		
		if (m_ImageView != null && m_ImageView.getCImage() != null) {
			
			Vector<ImplantShape2D> implants = m_ImageView.getImplants();
			if (implants != null) {
				
				for (ImplantShape2D imp : implants) {
					
					if (imp == null) continue;
					
					// With a real id, activating one implant deactivates all others, so at most
					// one stays active. Deactivating leaves the others unchanged. A negative id
					// applies b to every implant.
					if(implantId > -1) {
						
						if (imp.getImplant().getImplantId() == implantId) {
							imp.setActivated(b);
						} else {
							if (b) {
								imp.setActivated(false);
							}
						}
						
					} else {
						if (imp != null) {
							imp.setActivated(b);
						}
					}
				}
			}
			
			// This always returns false, whether or not an implant matched.
			return false;
		}

		return false;
	}

	public void update2DImplants(int implantId) {
		if (m_ImageView != null) {
			
			CImage cimage = m_ImageView.getCImage();
			
			if (cimage != null) {
				
				// Without a splitter the view keeps its previous implant shapes and nothing is
				// rebuilt.
				if ( m_STLSplitter == null )
					return;// Splitter is not available
				
				LinkedList<CImplant> implants = cimage.getImplants();
				
				Vector<ImplantShape2D> cpimps = new Vector<ImplantShape2D>();
				
				double pixelSize = cimage.getCalibScale();
				
				if (implants != null) {
				
					for(Iterator<CImplant> it = implants.iterator(); it.hasNext();) {
						
						CImplant cimp = it.next();
						
						if ( cimp.isDeleted() == false ) {
						
							ImplantShape2D implant = new ImplantShape2D(cimp, pixelSize);
							
							implant.setDataDimensions(m_ImageView.getImageWidth(), m_ImageView.getImageHeight());
							
							if ( cimp.getImplantId() == implantId ) {
								implant.setActivated(true);
							} else {
								// With -1 no shape is deactivated here, and each new shape keeps
								// whatever activation it was created with.
								if ( implantId > -1 )
									implant.setActivated(false);
							}
							
							Implant imp = cimp.getImplant();
							
							// Read voxels from STL source file 
							String sourceSTL = cimp.getImplant().getSourceFile();
							
							if ( sourceSTL != null ) {
								
								try {
									
									implant.setVoxelBytes(m_STLSplitter.getVoxelBytes("geometries/implants/", sourceSTL));
									
								} catch (Exception ex) {
									
									JOptionPane.showMessageDialog(getDialogParent() , 
											"Geometry corresponding " 	+ imp.getManufacturer() + 
											" implant " 				+ imp.getProductLine() + " - " + imp.getModel() + " is missing" , 
											ResImg.L_IMPLANT_LIBRARY, 
											JOptionPane.ERROR_MESSAGE);
									// Missing geometry stops the loop: that implant and all later
									// ones get no shape. The shapes built so far are still passed
									// to the view below.
									break;
								}
								
							}
							
							cpimps.add(implant);
							
						}
					}
				}

				m_ImageView.updateImplants(cpimps);
			}
		}
	}

	public void addImplant(CImplant cImplant) {
		
		if ( m_ImageView != null ) {
			
			CImage cimage = m_ImageView.getCImage();
			
			if ( cimage != null ) {
				
				// Activation runs on the old shapes. update2DImplants then marks the new implant
				// active by its id in the rebuilt shapes.
				cimage.addImplant(cImplant);
				activateImplant( cImplant.getImplantId(), true);
				
				try {
					
					update2DImplants( cImplant.getImplantId() );
					
				} catch (Exception ex) {
					
					JOptionPane.showMessageDialog(this , 
							"Geometry corresponding this implant is missing" , 
							ResImg.L_IMPLANT_LIBRARY,
							JOptionPane.ERROR_MESSAGE);
				}
				// The controller leaves adding mode and selects the new implant even when its
				// geometry failed to load.
				if ( m_ActionController != null ) {
					m_ActionController.setImplantAdding(false);
				}
				if ( m_ActionController != null ) {
					m_ActionController.setCurrentImplant(cImplant);
				}
				m_ImagePanel.repaint();
				
			}
			
		}
			
	}
	
	public void updateImplant(CImplant cImplant) {
		
		if ( m_ImageView != null ) {
			
			CImage cimage = m_ImageView.getCImage();
			
			if ( cimage != null && cImplant != null) {
				
				// When the image reports no change, nothing is rebuilt or repainted.
				if ( cimage.updateImplant(cImplant) ) {
					
					update2DImplants( cImplant.getImplantId() );
					m_ImagePanel.repaint();
					
				}
				
			} else {

				// With no image or no implant, all shapes are rebuilt with none forced active.
				update2DImplants( -1 );
				m_ImagePanel.repaint();
			}
			
		}
			
	}
	
	/**
	 * Fills the image stack of the control with the given images and shows
	 * the stored stack position, or the middle image if none is stored.
	 * @param cdiStack
	 */
	public void setImageStack(ArrayList<CDecodedImage> cdiStack, boolean bShowAnnotations) {

		// A null list or a void control changes nothing. A non-null list must hold at least one
		// image, since the view at iIndex is fetched below.
		if (  ( cdiStack == null ) ||  isVoid() )
			return;
		
		// Check Center
		int size = cdiStack.size();
		int iIndex = -1;
		// The default is the middle of the stack: 5 images give index 2, and 4 images also give 2.
		// A stored position in attribute 172 of the first given image replaces it only when it
		// lies within 0..size-1.
		iIndex          = (int)((double)size/(double)2);
		if ( cdiStack.isEmpty() == false ) {
			int iStoredIndex = cdiStack.get(0).getCImage().getIntAttrib(172);
			if ( iStoredIndex >= 0 && iStoredIndex < size ) {
				iIndex = iStoredIndex;
			}	
		}
		
		// Clear
		m_ImageViewStack.clear();
		
		// Views are added in reverse, so view stack index i holds cdiStack item size-1-i, and
		// index 0 is the topmost as addImage and removeTopMostImage expect.
		for (int i = size -1; i >= 0; i--) {
			ImageView imageView = new ImageView( cdiStack.get(i) );
			imageView.setShowAnnotationsMode(bShowAnnotations);
			imageView.setShowMeasurementsMode(bShowAnnotations);
			m_ImageViewStack.add( imageView );				
		}
		
		// Set the middle image
		setImageView( m_ImageViewStack.get(iIndex) ); 
		
		// Add to Smart pan stack
		updateStackSBLimitsAndValue(iIndex + 1);
		
		// Validate scroll stack buttons
		if ( cdiStack.size() > 1 )
			setStackScrollBarVisible(true);
		else
			setStackScrollBarVisible(false);
		
		update2DImplants(-1);
		
	}
	
	/**
	 * Shows the given template image, with one image view per study image it holds.
	 * @param cti
	 */
	public void setCTemplateImage(CTemplateImage cti, boolean bShowAnnotations) {
		
		// If images are available in ctemplate images, then 
		// use all of those.
		if (  cti.getCStudyImages() != null && cti.getCStudyImages().size() > 0  ) {
    			
			int iSize = cti.getCStudyImages().size(); 
			
			// Default index for center of stack
    		int iIndex = 0;
    		
    		// Clear
    		m_ImageViewStack.clear();

    		ImageView imageView = null;
    		
    		for (int i = 0; i < iSize; i++) {

    			// Add a view for every study image
    			imageView = new ImageView(cti);
    			imageView.setShowAnnotationsMode(bShowAnnotations);
    			imageView.setShowMeasurementsMode(bShowAnnotations);
    			// A study image without a decoded image keeps a view that shows only the template.
    			if ( cti.getCStudyImages() != null && ((CStudyImage) cti.getCStudyImages().get(i)).getCDecodedImage() != null ) {
    				CDecodedImage cdi = ((CStudyImage) cti.getCStudyImages().get(i)).getCDecodedImage(); 

    				// For a locked study, each image is cloned and the read-only flag is set on
    				// the copy, not on the study's image. m_Parent must be set here.
    				if (m_Parent.m_CStudy!=null && m_Parent.m_CStudy.isLocked())
    				{
    					cdi = cdi.cloneImage();
    					cdi.getCImage().setReadOnly(true);

    				}

					imageView.setViewImage( cdi );
				}
    			
    			// Add to composite of images
    			m_ImageViewStack.add(imageView);

    		}
    		// Only smart pan templates start at the stored or middle position. Others start at the
    		// first study image.
    		if (iSize > 0) {

				CImage cimage = null;
				CDecodedImage cdi = null;

				cdi = ((CStudyImage) cti.getCStudyImages().get(0)).getCDecodedImage();

				if (cdi != null) {
					cimage = cdi.getCImage();
				if (cimage != null) {
					boolean isSmartPanCtrl = cimage.isSmartPanImage();

					// Now personalise the center image of a smart pan image
					if (isSmartPanCtrl) {
						iIndex = (int) ((double) iSize / (double) 2);
						int iImageIndex = cimage.getIntAttrib(172);
						RxLogWriter.LOG.debug("ImageControl:setCTemplateImage:setting stored stack position:" + iImageIndex);
						if (iImageIndex >= 0 && iImageIndex < iSize) {
							iIndex = iImageIndex;
						}
					}
				}
				}
			}

    		// Set the middle image
    		setImageView( m_ImageViewStack.get(iIndex) );
    		
			// Add to Smart pan stack
			updateStackSBLimitsAndValue(iIndex + 1);
			if ( iSize > 1 )
				setStackScrollBarVisible(true);

    		update2DImplants(-1);
    		
    	} else {
			// Image  without detailed Image
    		setImageView( new ImageView(cti) );
    		
    		if (m_ImageView != null) {
    			// Set annos in view(if any)
				m_ImageView.setShowAnnotationsMode(bShowAnnotations);//annotations visibility
				m_ImageView.setShowMeasurementsMode(bShowAnnotations);
				update2DImplants(-1);
    		}
		}
	}
	
	
	public int getRow(){
		return m_Row;
	}
	
	public int getCol(){
		return m_Col;
	}
	
	public ImageView getImageView()
	{
	  return m_ImageView;
	}
	
	/**
	 * Checks if image stack >1
	 * @return
	 */
	public boolean isStackedControl() {
		return ((m_ImageViewStack != null) && (m_ImageViewStack.size() >1));
	}
	
	/** Returns the actual image stack */
	public ArrayList<ImageView> getImageViewStack() {
		return m_ImageViewStack;
	}
	
	public boolean isShowingTopmostImage() {
		// This is also true when no stack index has been set (-1).
		return m_StackIndex <= 0 ;
	}
	
	public double getImageWeightX(LinkedList<CDecodedImage> back){
		if(m_ImageView != null){
			// Without a view, the centre weight 0.5 is returned.
			return m_ImageView.getImageWeightX(back);
		}else
			return 0.5;
	}
	
	public double getImageWeightY(LinkedList<CDecodedImage> back){
		if(m_ImageView != null)
			return m_ImageView.getImageWeightY(back);
		else
			return 0.5;
	}
	
	public boolean hasImage(){
		return m_ImageView != null && m_ImageView.getViewImage()!=null;
	}
	
	public boolean hasTemplateImage(boolean ignoreVoid)
	{
		boolean rc = false;
		
		if (m_ImageView != null)
		{
			CTemplateImage ctimage = m_ImageView.getCTemplateImage();
			if (ctimage != null && (ignoreVoid == false || ctimage.isVoid() == false) )
				rc = true;//void template images only count if they are not ignored
		}
	    return rc;
	}
	
	public boolean isVoid()
	{
		// This is false when there is no view or no template.
		boolean rc = false;
		
		if (m_ImageView != null)
		{
			CTemplateImage ctimage = m_ImageView.getCTemplateImage();
			if (ctimage != null)
				rc = ctimage.isVoid();
		}
	    return rc;
	}

	public int getImageType() {		
		
		// This is 0 when there is no view or no template.
		int rc = 0;
		
		if (m_ImageView != null) {
			CTemplateImage ctimage = m_ImageView.getCTemplateImage();
			if (ctimage != null) {
				rc = ctimage.getImageType();
			}
		}
		
		return rc;
	}
	
	/**
	 * Resize image to new window size
	 *
	 */
	public void resizeContents() {
		
		if ((m_ImageView != null) && (m_ImageView.getViewImage() != null) && (m_ImageView.getViewImage().getImage() != null)) {
		
			boolean bZoomIn = false;
			m_ImageView.resized(bZoomIn);
			
		}
		
		// This is flagged even when there was no image to resize.
		m_ZoomFactorChanged = true;
		
	}
	
	
	public void setImageScale(double factor) {
		if ( m_ImageView != null ) {
			m_ImageView.setImageScale(factor);
			m_ZoomFactorChanged = true;
			// The handler gets the view's resulting zoom factor, not the requested factor.
			if ( m_ImageControlHandler != null )
				m_ImageControlHandler.setImageVewScale( m_ImageView.getZoomFactor() );
		}
	}

	/**
	 * Clean up attached imageviews, listeners etc.
	 */
	public void cleanUp() {
		cleanUp(true);
	}
	
	/**
	 * Clean up attached image views, listeners etc.
	 * @param hideTitlePanel
	 */
	public void cleanUp(boolean hideTitlePanel) {
		
		// Remove toolbar info
		if ( m_ToolBarPanel != null )
			RomexisToolBar.removeButLastToolbarInfoForPanel(m_ToolBarPanel, RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_TITLE, RomexisToolBar.TOOLBAR_SUB_2DIMAGING_TITLE_S1);
		
		// Accept pending adjustment
		acceptAdjustment();
		
		// Unregister from mode change listener
		if ( m_ActionController != null ) {
			m_ActionController.removeModeChangeListener(this);
			m_ActionController.removeModelChangeListener(this);
		}

		// Remove annotations of type 53
		removeAnnosOfType(53);
		
		// Close overview dialog
		if ( m_OverviewDlg != null ) {
			m_OverviewDlg.onOK();
			m_OverviewDlg = null;
		}

		// Close operation history dialog
		closeOpHistoryDlg();
		
		// Remove toolbar
		setIpToolBarVisible(false);
		
		// Clean up all images in stack
		if (m_ImageViewStack != null) {
			for (ImageView imageView : m_ImageViewStack) {
				if (imageView != null)
					imageView.cleanup();
			}
		}
		
		// Clean up current image view
		if (m_ImageView != null)
			m_ImageView.cleanup();
		
		// Create a new image view
        m_ImageView = new ImageView((CDecodedImage)null);

		// Reset undo controller
        this.m_UndoController.setViewImage(null);
        
	}
	
	/**
	 * Shows or hides the adjustment dialog, unless it is an overview dialog.
	 */
	public void setAdjustVisible(boolean selected) {
		// Overview dialogs are never shown or hidden through this method.
		if ( (m_AdjustmentDlg != null) && ( m_AdjustmentDlg instanceof OverviewDlg == false ) )
			m_AdjustmentDlg.setVisible(selected);
	}

}
