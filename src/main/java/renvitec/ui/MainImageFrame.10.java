package renvitec.ui;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import belsatec.imodule.IRxCommand;
import belsatec.imodule.RxSwingCommand;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ImplantActionController;
import belsatec.ui.ImageControl;
import belsatec.ui.MultiImageFrame;
import renvitec.smiledesign.SmileDesignUI;
import ralradex.tools.RxLogWriter;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CImplant;
import sellemex.types.ImageLayout;

public class MainImageFrame extends MultiImageFrame implements ActionStateChangeListener {

	// UI Buttons
	private AbstractButton m_OverviewButton;
	public AbstractButton  m_SelectAnnotationButton;

	// Implant Operations
	private JToggleButton           m_ImplantPropDlgButton;       // the button for showing implant param. dialog
	private ImplantActionController m_ImplantActionControl; // the listener for implant actions
	
	// Smile Design UI
	public boolean SMILEDESIGN = false;
	public SmileDesignUI m_SmileDesignUI; //Smile Design UI Class

	ImageAdjustment m_ImageAdjustmentDlg;
	
	//extra for repainting
	@Override
	public void repaintFrame () {
		super.repaintFrame();
	}

	// Sets the annotation visibility on the given control, or on all controls if none is given.
	public void setAnnotationVisibility (ImageControl imageControl, ArrayList<CAnnotation> annos, boolean selected) {
		// Does nothing until the control list exists; errors are only logged.
		if (m_ImageControls == null) return;
		try {
		    if (imageControl != null) {
		        imageControl.setAnnotationVisibility (annos, selected);
		    } else {
        		for (ImageControl ctrl : m_ImageControls) {
                    ctrl.setAnnotationVisibility (annos, selected);
        		}
		    }
	    } catch (Exception e) {
			RxLogWriter.LOG.debug(e);
	    }
	}

	// Update the title bar on all controls
    public void updateImagePanelTitleBar () {
        if (m_ImageControls == null) return;
        try {
            for (ImageControl ctrl : m_ImageControls) {
                ctrl.updateImagePanelTitleBar ();
            }
        } catch (Exception e) {
            RxLogWriter.LOG.debug(e);
        }
    }    
    
    // All selectedAnnotations in other controls must be unselected; and the annotation on this control must be selected.
	public void setSelectedAnnotation (ImageControl ctrl, CAnnotation annCurrent, int clickCount) {
		if (m_ImageControls == null) return;
		
		// A null annotation only returns every control to default mode; the selection button is
		// left unchanged.
		if (annCurrent == null) {
			try {
				setDefaultMode();
			} catch (Exception e) {
				RxLogWriter.LOG.debug(e);
			}
			return;
		}
		
		// Any exception, including one from a null selection button, is only logged at debug level
		// and leaves the selection partly applied.
		try {			
			onModeChangeStarted ();

			ImageControl ctrlWithAnno = ctrl;
			if (ctrlWithAnno == null) {				// no control given: look for the one holding the annotation
			    ctrlWithAnno = findImageControlHasAnnotation (annCurrent);
			}
			// The selected control is switched only when it differs, so reselecting in the same
			// control does not trigger a control change.
			if (ctrlWithAnno != null && m_LastSelectedCtrl != ctrlWithAnno) setSelectedCtrl (ctrlWithAnno, false) ;
			
			for (ImageControl imageControl : m_ImageControls) {
				if (imageControl == null) continue;
				
				// Default mode is set before selection mode so the control ends in annotation
				// selection mode. All annotations are unselected before the given one is selected,
				// so only that one stays selected.
				if (imageControl == ctrlWithAnno) {
					imageControl.setDefaultMode();
					imageControl.setAnnotationSelectionMode (true);
				    imageControl.unselectAllAnnotations ();
					imageControl.setSelectedAnnotation (annCurrent, clickCount);
				} else {
	                // unselect all annotations
					imageControl.setDefaultMode();
	                imageControl.unselectAllAnnotations ();
				}
			}
			
			// select annotation button means annotation selection mode
			m_SelectAnnotationButton.setSelected(true);
			m_SelectAnnotationButton.repaint();
		} catch (Exception e) {
			RxLogWriter.LOG.debug(e);
		}
	}


	// returns null if found none
	private ImageControl findImageControlHasAnnotation (CAnnotation ann) {
	    for (ImageControl ctrl : m_ImageControls) {
	        if (ctrl == null || ctrl.getImageView () == null || ctrl.getImageView ().getViewImage () == null) continue;
	        CImage cimg = ctrl.getImageView ().getViewImage ().getCImage ();
	        CAnnotation found = null;
	        // A positive annotation ID is used for the lookup; otherwise the annotation is matched
	        // by its number.
	        if (ann.getAnnotationID () > 0) {
	            found = cimg.getCAnnotationByIdOrNumber (ann.getAnnotationID (), ann.getType (), 1, true);
	        } else {
	            found = cimg.getCAnnotationByIdOrNumber (ann.getAnnotationNumber (), ann.getType (), 2, true);
	        }
	        if (found != null) return ctrl;
	    }
	    return null;
	}

	ImageControl findImageControlHasImplant (CImplant implant) {
		// compare by implant ID
	    int annId = implant.getImplantId ();
        for (ImageControl ctrl : m_ImageControls) {
	        if (ctrl == null || ctrl.getImageView () == null || ctrl.getImageView ().getViewImage () == null) continue;
	        CImage cimg = ctrl.getImageView ().getViewImage ().getCImage ();
	        CImplant impl = cimg.getImplant (annId);
	        if (impl != null) return ctrl;
	    }
        return null;
	}
	
	public AbstractButton getAnnoSelectionButton() {
		return m_SelectAnnotationButton;
	}
	
	ImageControlFullScreenMode m_MaximizedCtrlFullScreenController = null;
	private JPanel m_ImageAdjustmentDlgParent;     // parent of the adjustment dialog
	private int m_ImageAdjustmentDlgParentIndex;   // index of the adjustment dialog within its parent
    private  JPanel m_ImageAdjustmentDlgPanel;

	// Full Screen Imaging
    @Override
    public boolean maximizeFullScreenImageCtrl (ImageControl ctrl) {

        // The teeth library is closed even when this call only restores or rejects the maximize.
        if (m_SmileDesignUI != null) m_SmileDesignUI.closeTeethLibrary();
        // Acts as a toggle: if a control is already maximized, this call restores the normal
        // layout and returns false instead of maximizing.
        if (m_MaximizedCtrl != null) {
    		restoreFromFullScrenModeToNormal();
    		return false;
        }

        // Without an image view and an image there is nothing to maximize; no state is changed.
        if (ctrl == null || ctrl.getImageView() == null || !ctrl.hasImage()) return false;

        m_MaximizedCtrl = ctrl;
    	setSelectedCtrl (m_MaximizedCtrl);

        if (m_ImgOverviewListener != null) m_ImgOverviewListener.selectionChanged ();
        
    	if (m_SmileDesignUI != null) m_SmileDesignUI.closeTeethLibrary();
		// A new controller is made for every maximize and receives the adjustment dialog state
		// last passed to setAdjustmentControl.
		m_MaximizedCtrlFullScreenController = new ImageControlFullScreenMode(SMILEDESIGN);
		m_MaximizedCtrlFullScreenController.setImageAdjustmentDlg(m_ImageAdjustmentDlg, m_ImageAdjustmentDlgPanel, m_ImageAdjustmentDlgParent, m_ImageAdjustmentDlgParentIndex);
        m_MaximizedCtrlFullScreenController.maximizeFullScreenImageCtrl (this, ctrl, m_ImageControls);
        m_MaximizedCtrlFullScreenController.setListener (new ActionListener() {
            @Override
            public void actionPerformed (ActionEvent e) {
            	
                // The controller reference is dropped at once; the layout is restored later on the
                // event thread, after the current event finishes.
                MainImageFrame.this.m_MaximizedCtrlFullScreenController = null;

                SwingUtilities.invokeLater(new Runnable () {

                    @Override
                    public void run () {

                        setDialogParent(m_ParentFrame);
                        m_ParentFrame.revalidate();
                        m_ParentFrame.repaint();
                        m_ParentFrame.toFront();
                        m_ParentFrame.requestFocus();
                        m_ParentFrame.repaint();

                        for (ImageControl c : m_ImageControls) {
							c.setParentFrame(m_ParentFrame);
                            c.setAdjustVisible(true);
                            c.setVisible (true);
                            c.setSelected (false);
                            c.repaint();
                        }

                        if (m_MaximizedCtrl != null) m_MaximizedCtrl.setSelected (true);
                		setWeights ();
                        // Cleared only after it has been reselected and the weights reset, because
                        // both steps still use it.
                        m_MaximizedCtrl = null;
                    }               

                });

            }
        });
        return true;
    }

    public void restoreFromFullScrenModeToNormal () {
        
        m_MaximizedCtrlFullScreenController = null;

        SwingUtilities.invokeLater(new Runnable () {

            @Override
            public void run () {

                setDialogParent(m_ParentFrame);
                m_ParentFrame.revalidate();
                m_ParentFrame.repaint();
                m_ParentFrame.toFront();
                m_ParentFrame.requestFocus();
                m_ParentFrame.repaint();

                for (ImageControl c : m_ImageControls) {
					c.setParentFrame(m_ParentFrame);
                    c.setAdjustVisible(true);
                    c.setVisible (true);
                    c.setSelected (false);
                    c.repaint();
                }

                // Runs later on the event thread, so m_MaximizedCtrl must still be set when this
                // runnable executes; it is cleared only at the end.
                m_MaximizedCtrl.setSelected (true);
                m_MaximizedCtrl.toggleMaximize(false);
                setWeights();
                m_MaximizedCtrl = null;
            }               

        });

    }

    
    public JPanel getImagePanel () {
    	return m_ImagePanel;
    }

    // called before showing the image adjustment dlg
    public void setAdjustmentControl (ImageAdjustment ctrl, JPanel panel, JPanel parent, int index) {
    	m_ImageAdjustmentDlg = ctrl;
    	m_ImageAdjustmentDlgPanel = panel;
    	m_ImageAdjustmentDlgParent = parent;
    	m_ImageAdjustmentDlgParentIndex = index;
    }

    public void setSelectedImplant (int implantId, boolean bSelected) {
    	
    	// must change mode
    	setDefaultMode();
    	
    	for (ImageControl ctrl : m_ImageControls) {
    		if (ctrl == null) continue;
    		ImageView view = ctrl.getImageView();
    		if (view == null || view.getCImage() == null) continue;
    		ctrl.setAnnotationSelectionMode(true);
    		ctrl.activateImplant (implantId, bSelected);
    	}
    }

    // sets the given frame as dialog parent of this frame and of all controls
    public void setFullScreenModemFrame (JFrame fullScreenFrame) {
        setDialogParent(fullScreenFrame);
        for (ImageControl c : m_ImageControls) {
            if (c == null) continue;
			// Each control gets the frame that was just set as dialog parent.
			c.setParentFrame(getDialogParent());
        }
    }
    
    public void onShowImplantPropertiesDialog () {
        if (m_ImplantPropDlgButton != null) m_ImplantPropDlgButton.doClick ();
    }
    
    // can return null
    public ImplantActionController getImplantActionControl() {
    	return m_ImplantActionControl;
    }
    
    public ImageControl getLastSelectedImageControl () {
    	return m_LastSelectedCtrl;
    }

    // one cell per browser image set
    public void setImageLayoutByImageCount  () {
    	int layout[] = new int[1];
        layout[0]=1;
		m_ViewLayout =  new ImageLayout (layout, m_UserDefinedLayout.getLayoutType());

        // The layout starts with one cell and gets one more per remaining image set, e.g. 3 sets
        // give 1 + 2 = 3 cells. With zero or one set the loop adds nothing, leaving one cell.
        for (int i =0; i<m_BrowserImageSets.size()-1;i++) {
        	m_ViewLayout.addCell(m_UserDefinedLayout);
        }

    	setImageLayout();
    	
    }

	public void clearStudyAndTemplateState() {
		m_CTemplate=null;
		m_CStudy=null;
		
	}
	
    // smile design commands: each clicks the smile design button with the given ID
    public IRxCommand getCommandAlignSmile () {
		// Each command does nothing when its button is missing or disabled.
		return new RxSwingCommand (() -> {
			AbstractButton btn = getSmileDesignButton (100);
			if (btn != null && btn.isEnabled()) {
				btn.doClick();
				delselectButtons (btn);
			}
		});
    	
    }
    
    public IRxCommand getCommandTeethSilhouette () {
		return new RxSwingCommand (() -> {
			AbstractButton btn = getSmileDesignButton (101);
			if (btn != null && btn.isEnabled()) {
				// Unlike the other smile design commands, the other buttons are deselected before
				// the click. The teeth library dialog then follows the button's new selected
				// state.
				delselectButtons (btn);
				btn.doClick();
				if (btn.isSelected()) {
					m_SmileDesignUI.showTeethLibraryDialog(true);
				} else {
					m_SmileDesignUI.showTeethLibraryDialog(false);
				}
			}
		});
    }
    
    public IRxCommand getCommandCalibrate () {
		return new RxSwingCommand (() -> {
			AbstractButton btn = getSmileDesignButton (109);
			if (btn != null && btn.isEnabled() ) {
				btn.doClick();
				delselectButtons (btn);
			}
		});
    }
    
    public IRxCommand getCommandDefineSmileArea () {
		return new RxSwingCommand (() -> {
			AbstractButton btn = getSmileDesignButton (102);
			if (btn != null && btn.isEnabled()) {
				btn.doClick();
				delselectButtons (btn);
			}
		});
    }
    
    
    public IRxCommand getCommandShowCompare () {
		return new RxSwingCommand (() -> {
			AbstractButton btn = getSmileDesignButton (119);
			if (btn != null && btn.isEnabled()) {
				btn.doClick();
				// Buttons are deselected relative to the overview button, not to the clicked
				// compare button.
				delselectButtons (m_OverviewButton);
			}
		});
    }

    /**
     * updates the current image of the image adjustment dlg
     */
	public void refreshOverViewImage () {
        if (m_ImageAdjustmentDlg != null) m_ImageAdjustmentDlg.updateCurrentImage(false);
	}
    
}
