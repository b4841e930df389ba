/*
 * Builds the panoramic tab of the user settings dialog and passes its changes on to the
 * ActionController. The tab has two parts: a list of overlay checkboxes, and three slice editor
 * panels keyed "PS", "PA" and "PP", each with a button that opens a grid-size dialog. Each
 * checkbox change updates the bit set m_OverlayPrefValues and then calls setValue, which makes the
 * matching controller call. A grid dialog reports back through setGridSize, and m_CurrentModule
 * tells that method which module and button the result belongs to. Slider changes arrive through
 * sliderValueChanged, and their defaults are saved only when the slider is released.
 */
package torrotor.panoramic;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;

import belsatec.ui.GridSelectionDlg;
import belsatec.ui.IComponentValueReceiver;
import belsatec.ui.IGridSizeReceiver;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;

import torrotor.res.ResImg3D;
import torrotor.ui.ObjectSelectionElement;
import torrotor.ui.ObjectSelectionGroup;

import ralradex.tools.RxLogWriter;

public class UserSettingsPanoramicTab extends ObjectSelectionGroup
    implements IGridSizeReceiver, IComponentValueReceiver {

    protected JPanel m_TabPanel;

    // pref value stores which overlay objects are visible or not
    private int m_OverlayPrefValues = 0;

    private ActionController m_Controller;
    /**
     * Key passed to most controller overlay calls; the secondary-line overlays pass fixed module
     * keys instead.
     */
    private String m_UIKey;
    private Frame     m_FrameParent;

    /**
     * One dialog serves both the sagittal and the axial buttons, so a click on either button
     * closes the dialog if the other one opened it.
     */
    private GridSelectionDlg m_PlaneGridDlg;
    private GridSelectionDlg m_PanoramicGridDlg;
    /**
     * Module key of the button that last opened a grid dialog. setGridSize reads it, so it must be
     * set before any dialog reports a size.
     */
    private String m_CurrentModule = null;

    private JButton m_GridButtonS;
    private JButton m_GridButtonA;
    private JButton m_GridButtonP;
    private UserSettingsDlg m_UserSettingsDlg;
    
    public UserSettingsPanoramicTab( UserSettingsDlg userSettingsDlg, Frame frameParent, ActionController controller, String uiKey ) {
        
        super( frameParent, 245, null );
        
        m_UserSettingsDlg = userSettingsDlg;
        
        m_Controller = controller;
        m_UIKey = uiKey;

        m_FrameParent = frameParent;

        // Runs last because it reads m_UserSettingsDlg, which must already be assigned.
        createGUI();
    }

    
    /**
     * Uses the look-and-feel panel background so the overlay columns blend with the dialog.
     */
    @Override
    public Color getColumnBackgroudColor() {
      return UIManager.getColor("Panel.background");
    }
    
    protected int getHelpCode() {
        return 0;
    }
    
    /**
     * Adds the overlay checkbox panel, then a "Slice settings" panel that holds the sagittal,
     * axial and panoramic editors side by side.
     */
    public void createGUI() {
        // 创建一个主面板
        m_TabPanel = PanelFactory.createEmptyPanel( 0 );

        JPanel showHideOptions = createShowHideSettings( true );
        showHideOptions.setBorder( BorderFactory.createTitledBorder( ResImg3D.L_OVERLAY_PREFERENCES ) );
        showHideOptions.add( Box.createVerticalGlue() );
        m_TabPanel.add( showHideOptions );

        JPanel sagittalPanel = m_UserSettingsDlg.createPlaneSliceEditorPanel(this, ResImg3D.L_SAGITTAL, "PS" );
        m_PlaneGridDlg = new GridSelectionDlg( m_UserSettingsDlg, this, null, 4, 4, 16 );
        
        JPanel gridPanel = PanelFactory.createEmptyPanel( 0 );        
        // The button label starts from the stored default for "PS", shown as grid[0] x grid[1];
        // setGridSize later replaces it.
        int[]  grid = m_UserSettingsDlg.getDefaultGridSize("PS");
        m_GridButtonS = new JButton( grid[0] + " x " + grid[1] );
        m_GridButtonS.addActionListener( new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            // The button toggles the dialog. A second click closes it and removes the glass panel,
            // because only setGridSize hides the glass panel otherwise.
            if( m_PlaneGridDlg.isVisible() ) {
              m_PlaneGridDlg.dispose();
              m_UserSettingsDlg.setGlassPanelVisible(false);
            } else {
              // Records the module before showing the dialog, so the setGridSize callback updates
              // this button and this module's grid.
              m_CurrentModule = "PS";
              m_UserSettingsDlg.setGlassPanelVisible(true);
              // Opens the dialog at the button's screen position so it appears over the button
              // that was clicked.
              m_PlaneGridDlg.setLocation( ( (JButton) e.getSource() ).getLocationOnScreen() );
              m_PlaneGridDlg.setVisible( true );
            }
          }
        } );
        gridPanel.add( m_GridButtonS );
        sagittalPanel.add( PanelFactory.createFillerY( 10 ) );
        sagittalPanel.add( gridPanel );
        gridPanel.setAlignmentX( JComponent.CENTER_ALIGNMENT );
        sagittalPanel.setAlignmentX( JComponent.CENTER_ALIGNMENT );
        // Fixed 120 x 190 size keeps the three editor columns the same width.
        LayoutTools.setComponentSize( sagittalPanel, 120, 190 );

        JPanel axialPanel = m_UserSettingsDlg.createPlaneSliceEditorPanel(this, ResImg3D.L_AXIAL, "PA" );
        JPanel gridPanelA = PanelFactory.createEmptyPanel( 0 );        
        grid = m_UserSettingsDlg.getDefaultGridSize("PA");
        m_GridButtonA = new JButton( grid[0] + " x " + grid[1] );
        m_GridButtonA.addActionListener( new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            if( m_PlaneGridDlg.isVisible() ) {
              m_PlaneGridDlg.dispose();
              m_UserSettingsDlg.setGlassPanelVisible(false);
            } else {
              m_CurrentModule = "PA";
              m_UserSettingsDlg.setGlassPanelVisible(true);
              m_PlaneGridDlg.setLocation( ( (JButton) e.getSource() ).getLocationOnScreen() );
              m_PlaneGridDlg.setVisible( true );
            }
          }
        } );
        gridPanelA.add( m_GridButtonA );
        axialPanel.add( PanelFactory.createFillerY( 10 ) );
        axialPanel.add( gridPanelA );
        gridPanelA.setAlignmentX( JComponent.CENTER_ALIGNMENT );
        axialPanel.setAlignmentX( JComponent.CENTER_ALIGNMENT );
        LayoutTools.setComponentSize( axialPanel, 120, 190 );

        JPanel panoramicPanel = m_UserSettingsDlg.createPlaneSliceEditorPanel(this, ResImg3D.L_PANORAMIC, "PP" );
        // The panoramic module has its own dialog, created with different arguments from the plane
        // dialog.
        m_PanoramicGridDlg = new GridSelectionDlg( m_UserSettingsDlg, this, null, 4, 3, 16 );
        JPanel gridPanelP = PanelFactory.createEmptyPanel( 0 );        
        grid = m_UserSettingsDlg.getDefaultGridSize("PP");
        m_GridButtonP = new JButton( grid[0] + " x " + grid[1] );
        m_GridButtonP.addActionListener( new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            if( m_PanoramicGridDlg.isVisible() ) {
              m_PanoramicGridDlg.dispose();
              m_UserSettingsDlg.setGlassPanelVisible(false);
            } else {
              m_CurrentModule = "PP";
              m_UserSettingsDlg.setGlassPanelVisible(true);
              m_PanoramicGridDlg.setLocation( ( (JButton) e.getSource() ).getLocationOnScreen() );
              m_PanoramicGridDlg.setVisible( true );
            }
          }
        } );
        gridPanelP.add( m_GridButtonP );
        panoramicPanel.add( PanelFactory.createFillerY( 10 ) );
        panoramicPanel.add( gridPanelP );
        gridPanelP.setAlignmentX( JComponent.CENTER_ALIGNMENT );
        panoramicPanel.setAlignmentX( JComponent.CENTER_ALIGNMENT );
        LayoutTools.setComponentSize( panoramicPanel, 120, 190 );

        JPanel sliceSettings = PanelFactory.createEmptyPanel( 1 );
        sliceSettings.setBorder( BorderFactory.createTitledBorder( ResImg3D.L_SLICE_SETTINGS ) );

        JPanel settings = PanelFactory.createEmptyPanel( 0 );
        settings.add( sagittalPanel );
        settings.add( axialPanel );
        settings.add( panoramicPanel );

        // Horizontal glue pushes the three editors to the left, and the vertical glue below pushes
        // them to the top.
        settings.add( Box.createHorizontalGlue() );
        settings.setAlignmentX( JComponent.CENTER_ALIGNMENT );

        sliceSettings.add( settings );
        sliceSettings.add( Box.createVerticalGlue() );
        
        m_TabPanel.add( sliceSettings );
    }

    /** 获取该设置页的面板 */
    public JPanel getPanel() {
        
        return m_TabPanel;
    }

    /**
     * Closes whichever grid dialog is open. It leaves the glass panel alone, so callers such as
     * setGridSize hide it themselves.
     */
    public void disposeGridDialog() {
      if( m_PlaneGridDlg.isVisible() ) {
        m_PlaneGridDlg.dispose();
      }
      if( m_PanoramicGridDlg.isVisible() ) {
        m_PanoramicGridDlg.dispose();
      }
    }
    
  /**
   * Builds twelve checkbox-only rows, with no colour button and no panel selection. Each row's
   * first argument is the element id that elementCheckboxSelected and setValue switch on; rows are
   * listed in display order, not id order (id 11 follows id 0).
   */
  private JPanel createShowHideSettings( boolean implantIncluded ) {
    Vector<ObjectSelectionElement>  elements = new Vector<ObjectSelectionElement>();
    ObjectSelectionElement    element;

    element = new ObjectSelectionElement( this, m_MaxWidth );
    element.showColorButton( false );
    element.setCheckBoxFirst( true );
    element.allowPanelSelecting(false);
    element.createBasicElementPanel( 0, ResImg3D.L_RULERS, Color.BLACK );

    elements.add( element );


    element = new ObjectSelectionElement( this, m_MaxWidth );
    element.showColorButton( false );
    element.setCheckBoxFirst( true );
    element.allowPanelSelecting(false);
    element.createBasicElementPanel( 11, ResImg3D.L_RULER_IN_MILLIMETERS, Color.BLACK );

    elements.add( element );
    
    element = new ObjectSelectionElement( this, m_MaxWidth );
    element.showColorButton( false );
    element.setCheckBoxFirst( true );
    element.allowPanelSelecting(false);
    element.createBasicElementPanel( 1, ResImg3D.L_VALUES, Color.BLACK );

    elements.add( element );

    element = new ObjectSelectionElement( this, m_MaxWidth );
    element.showColorButton( false );
    element.setCheckBoxFirst( true );
    element.allowPanelSelecting(false);
    element.createBasicElementPanel( 2, ResImg3D.L_AXIAL_LINE, Color.BLACK );

    elements.add( element );
    
    element = new ObjectSelectionElement( this, m_MaxWidth );
    element.showColorButton( false );
    element.setCheckBoxFirst( true );
    element.allowPanelSelecting(false);
    element.createBasicElementPanel( 6, ResImg3D.L_SECONDARY_AXIAL_LINES, Color.BLACK );

    elements.add( element );
    
    element = new ObjectSelectionElement( this, m_MaxWidth );
    element.showColorButton( false );
    element.setCheckBoxFirst( true );
    element.allowPanelSelecting(false);
    element.createBasicElementPanel( 3, ResImg3D.L_SAGITTAL_LINE, Color.BLACK );

    elements.add( element );
    
    element = new ObjectSelectionElement( this, m_MaxWidth );
    element.showColorButton( false );
    element.setCheckBoxFirst( true );
    element.allowPanelSelecting(false);
    element.createBasicElementPanel( 7, ResImg3D.L_SECONDARY_SAGITTAL_LINES, Color.BLACK );

    elements.add( element );
    
    element = new ObjectSelectionElement( this, m_MaxWidth );
    element.showColorButton( false );
    element.setCheckBoxFirst( true );
    element.allowPanelSelecting(false);
    element.createBasicElementPanel( 4, ResImg3D.L_PANORAMIC_LINE, Color.BLACK );

    elements.add( element );
    
    element = new ObjectSelectionElement( this, m_MaxWidth );
    element.showColorButton( false );
    element.setCheckBoxFirst( true );
    element.allowPanelSelecting(false);
    element.createBasicElementPanel( 8, ResImg3D.L_SECONDARY_PANORAMIC_LINES, Color.BLACK );

    elements.add( element );

    element = new ObjectSelectionElement( this, m_MaxWidth );
    element.showColorButton( false );
    element.setCheckBoxFirst( true );
    element.allowPanelSelecting(false);
    element.createBasicElementPanel( 5, ResImg3D.L_PANORAMIC_CONTOUR, Color.BLACK );

    elements.add( element );

    element = new ObjectSelectionElement( this, m_MaxWidth );
    element.showColorButton( false );
    element.setCheckBoxFirst( true );
    element.allowPanelSelecting(false);
    element.createBasicElementPanel( 9, ResImg3D.L_PANORAMIC_AUTOFOCUS, Color.BLACK );

    elements.add( element );

    element = new ObjectSelectionElement( this, m_MaxWidth );
    element.showColorButton( false );
    element.setCheckBoxFirst( true );
    element.allowPanelSelecting(false);
    element.createBasicElementPanel( 10, ResImg3D.L_PANORAMIC_AUTOFOCUS_LAYERS, Color.BLACK );

    elements.add( element );

    // Replaces any previous groups with a single group under the key "", which
    // setOverlayPrefValues then iterates.
    m_ElementGroups = new HashMap<String, Vector<ObjectSelectionElement>>();
    m_ElementGroups.put( "", elements );

    // Lays out the new elements before the panel is returned.
    updateElements( false, false );

    return getElementPanel();
  }
  
  /* (non-Javadoc)
     * @see torrotor.ui.ObjectSelectionGroup#elementSelected(int)
     */
  protected void elementSelected( int elementId ) {
  }

  /* (non-Javadoc)
   * @see torrotor.ui.ObjectSelectionGroup#elementCheckboxSelected(int, boolean)
   */
  protected void elementCheckboxSelected( int elementId, boolean selected ) {
    // For ids 6, 7, 8, 12 and 13 a set bit means hidden, so checking the box clears the bit; for
    // all other ids a set bit means shown. Example: checking id 6 clears bit 64, while checking id
    // 1 sets bit 2.
    if( elementId == 6 || elementId == 7 || elementId == 8 ||
        elementId == 12 || elementId == 13) {
      if( selected ) {
        // XOR with 0xfffff gives a mask with only bit elementId cleared within the low 20 bits, so
        // bits 20 and above are also cleared.
        m_OverlayPrefValues &= (0xfffff ^ (1 << elementId));
      }
      else {
        m_OverlayPrefValues |= (1 << elementId);
      }
    } else {
      if( selected ) {
        m_OverlayPrefValues |= (1 << elementId);
      }
      else {
        m_OverlayPrefValues &= (0xfffff ^ (1 << elementId));
      }
    }
    // Passes the change on to the controller after the stored bits are updated.
    setValue(elementId, selected);
  }

  private void setValue( int id, boolean selected )
  {
    // Ids 0 to 11 each map to one controller call; any other id, including 12 and 13, does
    // nothing.
    switch( id ) {
      case 0:
        m_Controller.showScale( m_UIKey, selected );
        break;

      case 1:
        m_Controller.showNumbers( m_UIKey, selected );
        break;
        
      case 2:
        m_Controller.showAxialCursor( m_UIKey, selected );
        break;

      case 3:
        m_Controller.showSagittalCursor( m_UIKey, selected );
        break;

      case 4:
        m_Controller.showPanoramicCursor( m_UIKey, selected );
        break;

      case 5:
        m_Controller.showPanoramicContour( m_UIKey, selected );
        break;

      // The secondary-line overlays target fixed module keys: id 6 for axial "PA", id 7 for
      // sagittal "PS", id 8 for panoramic "PP".
      case 6:
        m_Controller.showAllSlices("PA", selected );
        break;

      case 7:
        m_Controller.showAllSlices("PS", selected );
        break;

      case 8:
        m_Controller.showAllSlices("PP", selected );
        break;

      case 9:
        m_Controller.showPanoramicAutofocus( m_UIKey, selected );
        break;

      case 10:
        m_Controller.showPanoramicAutofocusLayers( m_UIKey, selected );
        break;
      
      case 11:
        m_Controller.showRulersInMillimeters( m_UIKey, selected );
        break;
      
      default:
        break;
    }
  }

  /**
   * @return the m_OverlayPrefValues
   */
  public int getOverlayPrefValues() {
    return m_OverlayPrefValues;
  }

  /**
   * @param overlayPrefValues the m_OverlayPrefValues to set
   */
  public void setOverlayPrefValues(int overlayPrefValues) {
    // Stores the bits, then decodes them for every element, using the same inversion as
    // elementCheckboxSelected, and pushes each result to both the checkbox and the controller.
    this.m_OverlayPrefValues = overlayPrefValues;
    for(Map.Entry<String, Vector<ObjectSelectionElement>> entry : m_ElementGroups.entrySet()) {
      Vector<ObjectSelectionElement> elements = entry.getValue();
      for(ObjectSelectionElement obe: elements) {
        int id = obe.getId();
        boolean selected;
        if( id == 6 || id == 7 || id == 8 ||
            id == 12 || id == 13) {
          // Inverted ids are shown when their bit is clear. A stored value of 0 therefore checks
          // ids 6, 7 and 8 and unchecks all the others.
          selected = (overlayPrefValues & (1 << id)) != (1 << id);
          obe.setSelected(selected);
        } else {
          selected = (overlayPrefValues & (1 << id)) == (1 << id);
          obe.setSelected(selected);
        }
        setValue(id, selected);
      }
    }
  }
  
  /* (non-Javadoc)
     * @see torrotor.ui.ObjectSelectionGroup#createToolPanels()
     */
  protected void createToolPanels() {
  }

  /* (non-Javadoc)
     * @see torrotor.ui.ObjectSelectionGroup#colorOfSelectedChanged(java.awt.Color)
     */
  protected void colorOfSelectedChanged( Color newColor ) {
  }

  /* (non-Javadoc)
     * @see torrotor.ui.ObjectSelectionGroup#elementColorChanged(int, java.awt.Color, int)
     */
  protected void elementColorChanged(
    int elementId, Color newColor, int objectType )
  {
  }
  
  /**
   * Callback from a grid dialog. A non-positive x is treated as a cancel and changes nothing.
   * Otherwise the method updates the button label, the controller, the stored default and the
   * dialog state.
   */
  public void setGridSize(int x, int y, boolean store) {
    if( x > 0 ) {
      int fy, fx=0;
      // The focus cell is computed only for the log. Example: x=4, y=4 gives fy=1, fx=2, focus=6;
      // x=3, y=3 gives fy=1, fx=1, focus=4.
      if( y%2 == 0 ) {
        fy = (int)(y*1.0/2.0) - 1;
      } else {
        fy = (int)(y*1.0/2.0);
      }
      fx = (int)(x*1.0/2.0);
      int focus = fy*x + fx;
      // m_CurrentModule must already hold "PS", "PA" or "PP". Any other value leaves every button
      // label unchanged.
      if( m_CurrentModule.equals("PS") ) {
        m_GridButtonS.setText( y + " x " + x );
      } else if( m_CurrentModule.equals("PA") ) {
        m_GridButtonA.setText( y + " x " + x );
      } else if( m_CurrentModule.equals("PP") ) {
        m_GridButtonP.setText( y + " x " + x );
      }
      int[]  dimensions = {x,y};

      // The controller is updated before the default is stored, and both happen before the dialogs
      // close and the glass panel is hidden.
      m_Controller.setGridSize( x, y, m_CurrentModule );
      m_UserSettingsDlg.setDefaultGridSize(m_CurrentModule, x, y);
      disposeGridDialog();
      m_UserSettingsDlg.setGlassPanelVisible(false);
      RxLogWriter.LOG.debug("Grid size " + x + " " + y + 
          " fx " + fx + " fy " + fy + " focus " + focus +
          " ModuleKey: " + m_CurrentModule );
    } else {
      RxLogWriter.LOG.debug("Cancelled");
    }
  }

  public void setGlassPanelVisible(boolean visiable) {
    m_UserSettingsDlg.setGlassPanelVisible(false);
  }

  @Override
  public void sliderValueChanged(int sliderId, int value, boolean sliding, String moduleKey) {
    double dvalue = 0.1 * value;  // 1 slider step equals 1/10 of a unit
    // Example: a raw value of 25 becomes 2.5. Slider ids 1, 3 and 7 change distance, ids 2 and 4
    // change thickness, id 8 changes panorama thickness, and any other id is ignored.
    switch( sliderId ) {
      case 1:
      case 3:
      case 7:
        m_Controller.adjustDistance( dvalue, sliding, moduleKey );
        // While the slider is dragging, only the live value is applied. The raw integer is saved
        // as the default once the slider is released.
        if( !sliding ) {
          m_UserSettingsDlg.setDefaultDistance(value, moduleKey);
        }
        break;
      case 2:
      case 4:
        m_Controller.adjustThickness( dvalue, sliding, moduleKey );
        if( !sliding ) {
          m_UserSettingsDlg.setDefaultThickness(value, moduleKey);
        }
        break;
      case 8:
        m_Controller.adjustPanoramaThickness( dvalue, sliding, moduleKey );
        if( !sliding ) {
          m_UserSettingsDlg.setDefaultThickness(value, moduleKey);
        }
        break;
      default:
        break;
    }
  }
}
