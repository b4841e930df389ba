package renvitec.ui;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import belsatec.implant.ActionStateChangeListener;
import belsatec.res.img.ResImg;
import belsatec.ui.ImageControl;
import belsatec.ui.MultiImageFrame;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;

public class MainImageFrame extends MultiImageFrame implements ActionStateChangeListener{

	// view buttons
	private LinkedList<AbstractButton> m_ViewButtons				= new LinkedList<AbstractButton>();

	public AbstractButton			m_ButtonPanMode					= null;				// view pan mag
	private AbstractButton				m_ButtonShowAnnotations 			= null;		// view
	private AbstractButton				m_OverviewButton				= null;			// view_overview

	private AbstractButton				m_PrintCropButton				= null;		// toolbar_print_crop

	public AbstractButton				m_SelectAnnotationButton				= null;

	public LinkedList<AbstractButton>		m_ZoomingButtons			= new LinkedList<AbstractButton>();	// toolbar_zooming
	public LinkedList<AbstractButton>		m_SmileDesignButtons		= new LinkedList<AbstractButton>();	// toolbar_smiledesign
	public LinkedList<AbstractButton>		m_CloneBrushButtons		= new LinkedList<AbstractButton>();	// toolbar_smiledesign

	protected boolean m_UsePrintCrop								= false;	// set if print crop is selected with print crop mode

	private boolean m_RefreshMode									= false;			// true for sync / compare mode

	public boolean	SMILEDESIGN										= false;			// true for smiledesign

	public void onDeleteAnnotations(ImageControl imageControl, LinkedList<CAnnotation> list, boolean askConfirmation)
	{
		RxLogWriter.LOG.debug("MainImageFrame::onDeleteAnnotations : ");

		// A null or empty list does nothing and shows no dialog.
		if (list != null && !list.isEmpty())
		{
			if (askConfirmation)
			{
				int opt = JOptionPane.showConfirmDialog(m_ParentFrame, ResImg.L_DELETE_SELECTED_ANNOTATIONS + "?", RxText.T_CONFIRM_DELETE, JOptionPane.YES_NO_OPTION);
				// Any answer other than Yes, including closing the dialog, cancels the delete.
				if (opt != JOptionPane.YES_OPTION)
				{
					RxLogWriter.LOG.debug("MainImageFrame::onDeleteAnnotations : user canceled");
					return;
				}
			}

			// With no imageControl given, the list is deleted from every control.
			if (imageControl != null)
			{
				imageControl.deleteAnnotations(list, m_CUser);
			}
			else
			{
				for (ImageControl ctrl : m_ImageControls)
					ctrl.deleteAnnotations(list, m_CUser);
			}
			m_MainPanel.repaint();

			updateAnnotationObjectBrowser(imageControl);
		}
		else
			RxLogWriter.LOG.debug("MainImageFrame::onDeleteAnnotations : list is empty");
	}

	/*
	 * view button
	 */
	private void onDrawMode(ActionEvent e, int annotationType )
	{
		// The event source must be an AbstractButton, or the cast throws.
		AbstractButton o = (AbstractButton) e.getSource();
		boolean bSelected = (o.isSelected());
		onModeChangeStarted();
		for (ImageControl ctrl : m_ImageControls)
			ctrl.setDrawMode(annotationType, bSelected );

		delselectButtons(o);

		// Entering a draw mode always turns annotation display on.
		m_ShowAnnotations = true;
		setShowAnnotationsMode(true);
		setShowMeasurementsMode(true, o);
	}
	/*
	 * view button
	 */
	private void onShowDrawingToolbar(ActionEvent e)
	{
		AbstractButton o = (AbstractButton) e.getSource();
		boolean bSelected = (o.isSelected());

	}

	/*
	 * view button
	 */
	private void onPickColorMode(boolean isOn, ActionListener listener)
	{
		onModeChangeStarted();

		for (ImageControl ctrl : this.m_ImageControls)
			ctrl.onPickColorMode(isOn, listener );
	}

	// view intra, view show, view smile area, view teeth holder
	private static final int[] SMILEDESIGN_VIEW_BUTTONS = {106, 104, 107, 105};

	public boolean isSmileDesignViewButton(AbstractButton btn)
	{
		for (int i =0; i < SMILEDESIGN_VIEW_BUTTONS.length; i++)
		{
			// Buttons are compared by identity. An id with no mapped button yields null, so a null
			// btn matches in that case.
			AbstractButton viewbtn = this.m_SmileDesignButtonIds.get(new Integer(SMILEDESIGN_VIEW_BUTTONS[i]));

			if( viewbtn == btn )
				return true;
		}

		return false;
	}
	private boolean bDeselectInProgress = false;
	ImageAdjustment m_ImageAdjustmentDlg;

	/*
	 * set exclusive amongst buttons ( deselect all others, if one is pressed )
	 */
	public void delselectButtons(AbstractButton o)
	{
		// do not proceed if flag is set in this recursive operation
		if( bDeselectInProgress )
		{
			RxLogWriter.LOG.debug("MainImageFrame::delselectButtons() recurse call from deselect, return <");
			return;
		}

		// save state, because deselect/select is effected
		boolean isSelected = o != null ? o.isSelected() : false;

		// set flag to prevent recursive calls
		bDeselectInProgress = true;

		// prevent NPE
		if ( m_ViewButtons == null || o == null )
		{
			bDeselectInProgress = false;
			return;
		}

		// deselect draw buttons
		for (ImageControl ctrl : m_ImageControls)
			ctrl.removeAnnosOfType(53);

		for (AbstractButton button : m_ViewButtons)
		{
			// The overview and pan mode buttons act as independent toggles and are never cleared
			// here.
			if (button != o && button != m_OverviewButton && button != m_ButtonPanMode )
				button.setSelected(false);
		}

		// deselect zooming and smile design buttons
		if(m_SmileDesignButtons != null && o != m_OverviewButton)
		{
			LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();

			buttonList.addAll(m_SmileDesignButtons);
			buttonList.addAll(m_CloneBrushButtons);
			buttonList.addAll(m_ZoomingButtons);

			if( o != null )
				for (AbstractButton button : buttonList)
				{
					if (button.isVisible() && button != o && button.isSelected() )
					{
						// view buttons keep their state
						if( isSmileDesignViewButton(button) )
						{
							continue;
						}

						button.setSelected(false);
						for ( ActionListener al : button.getActionListeners())
						{
							RxLogWriter.LOG.debug("send deselect ActionEvent " + button.getToolTipText());

							// call immediately instead of firing the listener, to prevent recursion
							ActionEvent e = new ActionEvent(button, BTN_SMILEDESIGN_DESELECTED, "deselected", BTN_SMILEDESIGN_DESELECTED);
							onSmileAction(e, 101);
						}
					}
				}
		}

		// deselect print crop button
		if (this.m_PrintCropButton != null && (this.m_PrintCropButton != o || !this.m_PrintCropButton.isSelected()))
		{
			// deselect print crop mag
			for ( ImageControl ctrl : this.m_ImageControls)
			{
				if ( ctrl.getImageView() != null )
					ctrl.getImageView().setShowAnnotationsMode(m_ButtonShowAnnotations.isSelected());
			}
		}
		// Any button other than print crop leaves print crop mode and hides the crop on every
		// view.
		if (this.m_PrintCropButton != null && this.m_PrintCropButton != o)
		{
			m_UsePrintCrop = false;
			for ( ImageControl ctrl : this.m_ImageControls)
			{
				if ( ctrl.getImageView() != null )
					ctrl.getImageView().setShowPrintCrop(false);
			}
		}

		// If o ended up deselected, outside refresh mode and with no study, select-annotation mode
		// is restored. doClick fires listeners whose nested delselectButtons calls are blocked by
		// the flag.
		if ( o != null && !o.isSelected() && o != m_SelectAnnotationButton && !m_RefreshMode && this.m_CStudy == null)
		{
			if ( !SMILEDESIGN )
			{
				m_SelectAnnotationButton.requestFocus();
				if ( ! m_SelectAnnotationButton.isSelected())
					m_SelectAnnotationButton.doClick();
			}
		}

		// events will change the pan mode, reset flag before
		if (m_ImageControls != null && o != null && ! o.isSelected() )
		{
			for (ImageControl ctrl : m_ImageControls)
			{
				if ( ctrl != null )
				{
					// re-install the pan listener here to ensure movement
					if( SMILEDESIGN )
					{
						RxLogWriter.LOG.debug("deselectButtons SD, enable pan on right button");
						ctrl.ensurePanListener(MouseEvent.BUTTON1);
					}
				}
			}
		}

		// reset flag
		bDeselectInProgress = false;

		// restore selection state
		if ( o != null )
			o.setSelected(isSelected);

		RxLogWriter.LOG.debug("MainImageFrame::delselectButtons() <");
	}

	/*
	 * overview deselect
	 */
	public void deselectOverview()
	{
		// deselect overview
		for (AbstractButton button : m_ViewButtons)
		{
			if (button == m_OverviewButton)
				button.setSelected(false);
		}
		for (ImageControl ctrl : m_ImageControls)
		{
			ctrl.setShowOverviewMode(false, m_OverviewButton);
		}
	}

	public void setAdjustmentControl(ImageAdjustment ctrl)
	{
		m_ImageAdjustmentDlg = ctrl;
	}

	@Override
	public void setImageLayout()
	{
		super.setImageLayout();
	}
	@Override
	public void adjustContrast(int deltaX, int deltaY)
	{
		if (this.m_ImageAdjustmentDlg != null)
			this.m_ImageAdjustmentDlg.adjustContrast(deltaX, deltaY);
	}
	@Override
	public void activateROI(CAnnotation ROI)
	{
		if (this.m_ImageAdjustmentDlg != null)
			this.m_ImageAdjustmentDlg.activateROI(ROI);
	}
	@Override
	public void disableAdjustmentPanel()
	{
		RxLogWriter.LOG.debug("MainImageFrame:disableAdjustmentPanel!");
		if (this.m_ImageAdjustmentDlg != null)
			this.m_ImageAdjustmentDlg.disableAdjustmentPanel();
	}
	@Override
	public void enableAdjustmentPanel()
	{
		RxLogWriter.LOG.debug("MainImageFrame:enableAdjustmentPanel!");
		if (this.m_ImageAdjustmentDlg != null)
			this.m_ImageAdjustmentDlg.enableAdjustmentPanel();
	}
	// New Image comes in. Update Display
	@Override
	public boolean updateImage(CDecodedImage cdimage, boolean isClosing)
	{
		boolean res;
		res = super.updateImage(cdimage, isClosing);
		// While closing, the object browser and the adjustment dialog are left as they are.
		if (!isClosing)
		{
			updateAnnotationObjectBrowser(null);
		}
		if (!isClosing && m_ImageAdjustmentDlg != null)
		{
			// update the display values based on the new or first imageview
			m_ImageAdjustmentDlg.updateCurrentImage(isClosing);
		}
		return res;
	}
	@Override
	public void setSelectedCtrl(ImageControl ctrl, boolean force)
	{
		setSelectedCtrl(ctrl, force, true);
	}
	public void setSelectedCtrl(ImageControl ctrl, boolean force, boolean updateObjectBrowser)
	{
		// Reselecting the current control is a no-op unless force is set.
		if (this.m_LastSelectedCtrl != null && this.m_LastSelectedCtrl == ctrl && ! force)
			return;

		// Switching controls clears the annotation selection of the previous one.
		if (this.m_LastSelectedCtrl != null && this.m_LastSelectedCtrl != ctrl)
		{
			this.m_LastSelectedCtrl.unselectAllAnnotations();
		}
		m_LastSelectedCtrl = ctrl;
		// in adjustment panel the contrast roi is set during creation
		if (this.m_ImageAdjustmentDlg != null && ctrl != null && ctrl.getImageView() != null && ctrl.getImageView().getViewImage() != null)
		{
			this.m_ImageAdjustmentDlg.setImageControl(ctrl, updateObjectBrowser);
		}
		// Only controls with a title panel get the selection highlight. All other views are
		// cleared first, so at most one view stays selected.
		if ( ctrl != null && ctrl.m_ShowTitlePanel )
		{
			ImageView imageView = ctrl.getImageView();
			if ( imageView != null && !imageView.isSelected() )
			{
				// deselect all others
				for ( ImageControl ic : m_ImageControls)
				{
					if ( ic != ctrl && ic.getImageView() != null)
					{
						ic.getImageView().setSelected(false);
						ic.setBorder();
						ic.repaint();
					}
				}
				if ( imageView != null && !imageView.isSelected() )
				{
					imageView.setSelected(true);
					ctrl.setBorder();
					ctrl.repaint();
				}
			}
		}
	}
	@Override
	public AbstractButton getPanModeButton()
	{
		return m_ButtonPanMode;
	}
	@Override
	public AbstractButton getAnnoModeButton()
	{
		return m_SelectAnnotationButton;
	}
	@Override
	public void setDefaultMode()
	{
		int c = 0;

		if (this.m_ImageControls == null)
			return;

		// Retries when another thread modifies m_ImageControls: up to 10 attempts with a 100 ms
		// pause after each failure, so about 1 s at most. After the tenth failure it stops
		// retrying but still runs delselectButtons below.
		while (true)
		{
			try
			{
				if (this.m_ImageControls == null)
					return;

				onModeChangeStarted();

				// The loop walks a snapshot, so changes to m_ImageControls made by setDefaultMode
				// calls do not break it. The copy itself can still throw
				// ConcurrentModificationException while it is being taken.
				final LinkedList<ImageControl>	imageControls = new LinkedList<ImageControl>();

				if (m_ImageControls != null)
					imageControls.addAll(m_ImageControls);

				for (ImageControl ctrl : imageControls)
				{
					if (ctrl != null)
					{
						ctrl.setDefaultMode();
					}
				}
			}
			catch (ConcurrentModificationException cme)
			{
				System.out.println("MainImageFrame:setDefaultMode:ConcurrentModificationException:retry:" + c);
				c++;
				try
				{
					Thread.sleep(100);
				}
				catch (Exception caught)
				{
				}

				if (c < 10)
					continue;
			}
			break;
		}

		// Passing the overview button clears the other buttons but leaves overview, zooming and
		// smile design states untouched.
		delselectButtons(this.m_OverviewButton);
	}

	public void setDefaultModeOnly()
	{
		int c = 0;

		if (this.m_ImageControls == null)
			return;

		while (true)
		{
			try
			{
				if (this.m_ImageControls == null)
					return;

				// Iterates the live list with no onModeChangeStarted and no button reset, unlike
				// setDefaultMode.
				for (ImageControl ctrl : m_ImageControls)
				{
					ctrl.setDefaultMode();
				}
			}
			catch (ConcurrentModificationException cme)
			{
				System.out.println("MainImageFrame:setDefaultMode:ConcurrentModificationException:retry:" + c);
				c++;
				try
				{
					Thread.sleep(100);
				}
				catch (Exception caught)
				{
				}

				if (c < 10)
					continue;
			}
			break;
		}
	}

	@Override
	public void addImageToFrame(CDecodedImage cdimage)
	{
		super.addImageToFrame(cdimage);

		// Every control, including those already present, is queued to follow the pan button state
		// again.
		if (m_ImageControls != null)
		{
			for (ImageControl ctrl : m_ImageControls)
				setModes(ctrl);
		}
	}

	private void setDefaultPanMode(ImageControl ctrl)
	{
		try
		{
			// Controls without a title panel keep their pan mode. Exceptions are logged, not
			// propagated.
			if ( ctrl  == null || !ctrl.m_ShowTitlePanel)
				return;

			if ( m_ButtonPanMode != null)
			{
				m_ButtonPanMode.setSelected(true);

				ctrl.setPanMode(true);
				ctrl.enableImageControlMovement();
			}
		}
		catch ( Exception e)
		{
			RxLogWriter.LOG.catching(e);

		}
	}
	@Override
	public void setModes(ImageControl ctrl )
	{
		final ImageControl ctrl1 = ctrl;
		if (ctrl1 == null)
			RxLogWriter.LOG.debug("setModes - ctrl is null");
		// The work runs later on the Swing event thread, so it uses the pan button state at that
		// time, not at call time.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if (ctrl == null || !ctrl.m_ShowTitlePanel)
						RxLogWriter.LOG.debug("setModes - ctrl is null");
					else
					{
						if (m_ButtonPanMode != null && m_ButtonPanMode.isSelected())
						{
							ctrl.setPanMode(true);
						}
						else
						{
							ctrl.setPanMode(false);
						}
						ctrl.enableImageControlMovement();
					}
				}
				catch (Exception e)
				{
					RxLogWriter.LOG.catching(e);
				}
			}
		});
	}
	/*
	 * set pan mode and movement of all image controls to the pan button state
	 */
	@Override
	public void setModes()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// A failure on one control is logged and the remaining controls are still
					// processed.
					for (ImageControl ctrl : m_ImageControls)
					{
						if (ctrl == null || ctrl == null || !ctrl.m_ShowTitlePanel)
							continue;

						try
						{
							if (m_ButtonPanMode.isSelected())
								ctrl.setPanMode(true);
							else
								ctrl.setPanMode(false);

							ctrl.enableImageControlMovement();

						}
						catch (Exception e)
						{
							RxLogWriter.LOG.catching(e);
						}
					}
				}
				catch (Exception e)
				{
					RxLogWriter.LOG.catching(e);
				}
			}
		});
	}

	/*
	 * smile design
	 */
	ActionListener m_SmileDesignActionListener = null;

	public final static int BTN_SMILEDESIGN_ALIGNMENT 				= 100;
	public final static int BTN_SMILEDESIGN_TEETHHOLDER	 			= 101;
	public final static int BTN_SMILEDESIGN_SMILEAREA 				= 102;
	public final static int BTN_SMILEDESIGN_INTRAIMAGE 				= 103;
	public final static int BTN_SMILEDESIGN_VIEW_SHOW 				= 104;
	public final static int BTN_SMILEDESIGN_VIEW_TEETHHOLDER 		= 105;
	public final static int BTN_SMILEDESIGN_VIEW_INTRA 				= 106;
	public final static int BTN_SMILEDESIGN_VIEW_SMILEAREA 			= 107;
	public final static int BTN_SMILEDESIGN_VIEW_DELETE 			= 108;
	public final static int BTN_SMILEDESIGN_CALIB 					= 109;
	public final static int BTN_SMILEDESIGN_DESELECTED 				= 110;
	public final static int BTN_SMILEDESIGN_PRINT 					= 111;

	public final static int BTN_SMILEDESIGN_TEETH_SHAPE_USER_MODIFIED	= 112;
	public final static int BTN_SMILEDESIGN_TEETH_SHAPE_STANDARD 		= 113;
	public final static int BTN_SMILEDESIGN_TEETH_SHAPE_RECTANGULAR 	= 114;
	public final static int BTN_SMILEDESIGN_TEETH_SHAPE_OVAL 			= 115;
	public final static int BTN_SMILEDESIGN_TEETH_SHAPE_TRIANGULAR 		= 116;
	public final static int BTN_SMILEDESIGN_TEETH_SHAPE_SQUARE 			= 117;
	public final static int BTN_SMILEDESIGN_TEETH_SHAPE_LIBRARY 		= 118;

	public final static int BTN_PICKCOLOR 							= 118;
	public final static int BTN_BEFOREAFTER 						= 119;

	public final static int BTN_SMILEDESIGN_STATUS_CHANGE 		= 200;
	public final static int BTN_TOOTH_SHADES_CHANGE 			= 201;
	public final static int BTN_CLONE_BRUSH						= 202;
	public final static int BTN_BRIGHTESS						= 203;
	public final static int BTN_UNDO							= 204;
	public final static int BTN_REDO							= 205;
	public final static int BTN_UNDO_LIST						= 206;
	public final static int BTN_AUTO_ALIGN						= 207;
	public final static int BTN_MEASUREMENTS_BUTTON			= 208;
    public final static int BTN_DRAW_BUTTON		= 209;

	private boolean		bTeethHolderButtonState = false;

	private int m_SmileDesignCurrentTeethShape = BTN_SMILEDESIGN_TEETH_SHAPE_STANDARD;

	public HashMap<Integer, AbstractButton> m_SmileDesignButtonIds = new HashMap<Integer, AbstractButton>();

	JPanel					m_SmileDesignSliderPanel;
	public JPanel			m_SmileDesignSimSliderPanel;
	JPanel					m_SmileDesignTeethShadesPanel;
	private ColorSelectionStripe m_SmileDesignColorSelectionStripe;

	public ColorSelectionStripe getColorSelectionStripe()
	{
		return m_SmileDesignColorSelectionStripe;
	}

	public int getSmileDesignTeethShape()
	{
		return m_SmileDesignCurrentTeethShape;
	}
	public void setSmileDesignTeethShape( int shape )
	{
		m_SmileDesignCurrentTeethShape = shape;
	}

	/**
	 * Returns null for an unknown id.
	 */
	public AbstractButton getSmileDesignButton(int buttonId)
	{
		AbstractButton btn = null;

		if ( this.m_SmileDesignButtonIds != null )
		{
			btn = this.m_SmileDesignButtonIds.get(new Integer( buttonId));
		}
		return btn;
	}
	/*
	 * set the teeth holder view state
	 */
	public void setTeethHolderButtonState(boolean on )
	{
		// The state is stored even when no teeth holder button is registered.
		bTeethHolderButtonState = on;

		// set button state
		AbstractButton	btn = getSmileDesignButton(BTN_SMILEDESIGN_TEETHHOLDER);
		if ( btn != null )
			btn.setSelected(on);
	}

}
