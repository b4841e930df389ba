/*
 * Shows a modal dialog for picking an image layout from five preset row layouts, optional user
 * templates, or a custom row or column layout built from rows of combo boxes. Preset and template
 * buttons come from LayoutContainer entries, and their index in m_LayoutContainers serves as the
 * action command and as m_SelectedIndex. The custom combos feed getCustomLayout, which yields the
 * layout and also drives the preview images drawn onto the two custom toggle buttons. Every toggle
 * shares one ButtonGroup, and a double click on a selected toggle confirms the dialog. The
 * constructor must run create_GUI before loading the combos, and callers read getSelectedLayout,
 * getSelectedIndex and isSetAsDefault after the dialog closes.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.tools.RxLogWriter;

import sellemex.types.CTemplate;
import sellemex.types.ImageLayout;

public class LayoutChooserDlgExt extends RxDialog {


  /**
   * Entries 0 to 4 are the presets, and user templates are appended after them, so a template's
   * position equals its button's action command.
   */
  private ArrayList<LayoutContainer> m_LayoutContainers = new ArrayList<LayoutContainer>();
  /**
   * Holds the layout passed to the constructor until a button or combo changes it, and may be
   * null.
   */
  private ImageLayout m_SelectedLayout;
  /**
   * Holds a container index for preset and template buttons, or CUSTOM_ROW_LAYOUT or
   * CUSTOM_COLUMN_LAYOUT for the custom panels. It is 0 while create_GUI builds the buttons.
   */
  private int m_SelectedIndex;
  /**
   * Each combo describes one row. Combo 0 offers 1 to 10 columns, and the others offer 0 to 10,
   * where 0 ends the layout.
   */
  private final JComboBox[] m_CustomRowLayouts = new JComboBox[4];
  /**
   * Each combo describes one column. Combo 0 offers 1 to 4 rows, and the others offer 0 to 4,
   * where 0 ends the layout.
   */
  private final JComboBox[] m_CustomColumnLayouts = new JComboBox[9];
  /**
   * Blank images created by the custom button factories, shown as those buttons' icons and redrawn
   * by paintCustomLayoutImage.
   */
  private BufferedImage m_CustomRowLayoutImage;
  private BufferedImage m_CustomColumnLayoutImage;
  JPanel m_CustomRowPanel;
  JPanel m_CustomColumnPanel;
  JCheckBox m_SetAsDefaultCheckBox;
  /**
   * Makes preset, template and both custom toggles mutually exclusive.
   */
  ButtonGroup m_LayoutButtonGroup = new ButtonGroup();
  private BufferedImage m_StudyLayoutImage;
  private ArrayList<CTemplate> m_UserTemplates;
  private ArrayList<LayoutContainer> m_UserTemplatesLayoutContainer;
  private JPanel m_TemplatesPanel;
  private JToggleButton m_CustomRowLayoutButton;
  private JToggleButton m_CustomColumnLayoutButton;
  /**
   * Set through setUserColumnLayout and setUserRowLayout. setSelectedLayout selects a custom
   * button only for a layout equal to one of these.
   */
  private ImageLayout m_UserColumnLayout;
  private ImageLayout m_UserRowLayout;
  private BufferedImage m_UserTemplateLayoutImage;
  private boolean m_EnableSetAsDefault = false;
  /**
   * Turned on by the change listener of every preset and template button, on any state change.
   */
  protected boolean m_LayoutSelected = false;
  // Set while the combos are loaded by code, so the combo listeners leave the selection alone.
  private boolean m_LoadingCombos = false;

  /**
   * Builds the dialog without user templates and with the set-as-default box disabled.
   */
  public LayoutChooserDlgExt( Frame owner, ImageLayout currentLayout )
  {
    this( owner, currentLayout, null, false );
  }


  /**
   * Builds the whole GUI first, because loading the combos needs them to exist. It then fills the
   * combos while the combo listeners are muted, so m_SelectedLayout stays equal to currentLayout.
   */
  public LayoutChooserDlgExt(Frame owner, ImageLayout currentLayout, ArrayList<CTemplate> userTemplates, boolean bEnableSetAsDefault )
  {
    super( owner, ResImg.T_CHOOSE_LAYOUT, true );
    m_EnableSetAsDefault = bEnableSetAsDefault;
    m_UserTemplates = userTemplates;
    create_GUI();
    setResizable( false );
    setLocationRelativeTo( owner );
    m_SelectedLayout = currentLayout;
    // Only a custom layout (custom type 1) is loaded into combos, row combos for layout type 1 and
    // column combos otherwise, and the other set is reset to its default of a single element.
    if( currentLayout != null && currentLayout.getCustomType() == 1 ){
      if( currentLayout.getLayoutType() == 1 ){
        initCustomLayout(currentLayout.getLayout(), m_CustomRowLayouts);
        setDefaultCustomLayout(m_CustomColumnLayouts);
        // setSelected fires the change listener that greys the button's panel, but no ActionEvent,
        // so the selection is not recomputed.
        m_CustomRowLayoutButton.setSelected(true);
      }
      else{
        initCustomLayout(currentLayout.getLayout(), m_CustomColumnLayouts);
        setDefaultCustomLayout(m_CustomRowLayouts);
        m_CustomColumnLayoutButton.setSelected(true);
      }
    }
    else{
      setDefaultCustomLayout(m_CustomColumnLayouts);
      setDefaultCustomLayout(m_CustomRowLayouts);
    }
    // Previews are painted after both combo sets hold their final values.
    paintCustomLayoutImage(m_CustomRowLayoutImage, m_CustomRowLayouts, 1);
    paintCustomLayoutImage(m_CustomColumnLayoutImage, m_CustomColumnLayouts, 2);
  }

  public ImageLayout getSelectedLayout() {
    return m_SelectedLayout;
  }

  public boolean isSetAsDefault(){
    return m_SetAsDefaultCheckBox.isSelected();
  }

  /**
   * Returns a position in m_LayoutContainers or one of the two custom codes.
   */
  public int getSelectedIndex() {
    return m_SelectedIndex;
  }

  /**
   * Toggles only the two custom panels, and pack resizes the dialog to fit. The templates panel
   * shares a row with the custom row panel and stays visible.
   */
  public void hideCustomPanel(boolean hide){
    if (hide) {
      m_CustomRowPanel.setVisible( false );
      m_CustomColumnPanel.setVisible( false );
      pack();
    }
    else{
      m_CustomRowPanel.setVisible( true );
      m_CustomColumnPanel.setVisible( true );
      pack();
    }

  }

  /**
   * The custom row and template panels read m_LayoutContainers, so the presets must be added
   * first.
   */
  private void create_GUI() {
    Container cpane = getContentPane();

    BoxLayout layout = new BoxLayout( cpane, BoxLayout.Y_AXIS );
    cpane.setLayout( layout );

    // Each array lists the column count of each row from the top. For example, {2, 1} is a top row
    // split into two cells above one full-width row.
    final int[][] l_arr = {
      { 1 }, { 1, 1 }, { 2 }, { 2, 1 }, { 2, 2 }
    };

    LayoutContainer[] containers = { new LayoutContainer( ResImg.loadIcon("i_layout_r_1.gif"), new ImageLayout( l_arr[0],
        1 ) ),//
      new LayoutContainer( ResImg.loadIcon("i_layout_r_1_1.gif"), new ImageLayout( l_arr[1], 1 ) ),//
      new LayoutContainer( ResImg.loadIcon("i_layout_r_2.gif"), new ImageLayout( l_arr[2], 1 ) ),//
      new LayoutContainer( ResImg.loadIcon("i_layout_r_2_1.gif"), new ImageLayout( l_arr[3], 1 ) ),//
      new LayoutContainer( ResImg.loadIcon("i_layout_r_2_2.gif"), new ImageLayout( l_arr[4], 1 ) )
    };

    for( LayoutContainer c : containers ) {
      m_LayoutContainers.add( c );
    }

    JPanel panel = PanelFactory.createEmptyPanel(0);
    // Each button sits in its own panel, so that panel's border and background can show the
    // selection.
    for( int n = 0; n < m_LayoutContainers.size(); ++n ) {
      JPanel p = PanelFactory.createEmptyPanel(0);
      AbstractButton button = createLayoutBtn(m_LayoutContainers.get(n), n, p);
      p.add(button);
      panel.add(p);
      // The container keeps its button so setSelectedLayout can select it later.
      m_LayoutContainers.get(n).setButton(button);
      m_LayoutContainers.get(n).setPanel(p);

    }

    panel.add( Box.createHorizontalGlue() );

    panel.setBorder( BorderFactory.createTitledBorder(ResBase.L_DEFAULT_LAYOUTS ));

    // Default layouts
    cpane.add(Box.createVerticalStrut(20));
    cpane.add( panel );
    cpane.add(Box.createVerticalStrut(20));
    m_CustomRowPanel  = createCustomRowLayoutPanel();
    m_CustomRowPanel.setBorder( BorderFactory.createTitledBorder(ResBase.L_CUSTOM_ROW_LAYOUT ) );
    // Builds the templates panel only when templates were passed to the constructor.
    if( m_UserTemplates != null ){
      m_TemplatesPanel = createUserTemplatesPanel();
    }

    JPanel middlePanel = PanelFactory.createEmptyPanel(0);

    middlePanel.add(m_CustomRowPanel);
    if( m_TemplatesPanel != null ){
      middlePanel.add(m_TemplatesPanel);
    }
    cpane.add(middlePanel);
    cpane.add(Box.createVerticalStrut(20));
    m_CustomColumnPanel = createCustomColumnLayoutPanel();
    m_CustomColumnPanel.setBorder( BorderFactory.createTitledBorder(ResBase.L_CUSTOM_COLUMN_LAYOUT ) );
    cpane.add(m_CustomColumnPanel);

    // The box is always created, so isSetAsDefault works even when it is disabled.
    m_SetAsDefaultCheckBox = new JCheckBox(ResBase.L_SET_AS_DEFAULT);
    if( m_EnableSetAsDefault ){
      m_SetAsDefaultCheckBox.setEnabled(true);
    }
    else{
      m_SetAsDefaultCheckBox.setEnabled(false);
    }
    JPanel checkboxPanel = PanelFactory.createEmptyPanel(0);
    checkboxPanel.add(Box.createHorizontalStrut(20));
    checkboxPanel.add(m_SetAsDefaultCheckBox);

    cpane.add(Box.createVerticalStrut(20));
    cpane.add(checkboxPanel);

    // Drops any selection made while buttons were built, such as button 0 matching the initial
    // m_SelectedIndex of 0.
    m_LayoutButtonGroup.clearSelection();

    addOkCancelPanel();

    cpane.add(Box.createVerticalStrut(20));
    pack();


  }

  /**
   * Turns each template into a layout marked with custom type 2, draws its icon from that layout,
   * and appends it to m_LayoutContainers. It then wraps each button in a panel above the
   * template's description.
   */
  private JPanel createUserTemplatesPanel() {
    JPanel templatesPanelButtons = PanelFactory.createEmptyPanel(0);

    int nButtons = m_LayoutContainers.size();

    int templIndx = 0;
    for (templIndx = 0; templIndx < m_UserTemplates.size(); templIndx++) {
      CTemplate t = m_UserTemplates.get(templIndx);
      String templateDesc = t.getDescription();
      ImageLayout layout = ImageLayout.fromTemplate(t);
      layout.setCustomType(2);
      ImageIcon icon = creatLayoutButtoneIcon(layout);
      LayoutContainer layoutContainer = new LayoutContainer(icon, layout);
      m_LayoutContainers.add( layoutContainer );
      JPanel panelY = PanelFactory.createEmptyPanel(1);
      JPanel buttonPanel = PanelFactory.createEmptyPanel(0);
      // The container was just appended, so indexOf returns its position, which becomes the
      // button's action command.
      JToggleButton button = (JToggleButton)createLayoutBtn(layoutContainer, m_LayoutContainers.indexOf(layoutContainer), buttonPanel);
      button.setIcon(icon);
      buttonPanel.add(button);
      layoutContainer.setButton(button);
      layoutContainer.setPanel(buttonPanel);
      panelY.add(buttonPanel);
      panelY.add(new JLabel(templateDesc));

      JPanel panelXX = PanelFactory.createEmptyPanel(0);
      panelXX.add(panelY);
      templatesPanelButtons.add(panelXX);
    }
    JScrollPane scrollPanel = new JScrollPane( templatesPanelButtons);


    scrollPanel.setBorder(BorderFactory.createEmptyBorder());

    JPanel templatesPanel = PanelFactory.createEmptyPanel(0);

    templatesPanel.setBorder(BorderFactory.createTitledBorder(ResBase.L_USER_TEMPLATES ) );
    templatesPanel.add( scrollPanel );
    // Fixes the panel at 379 by 146 pixels, and the scroll pane holds any templates that do not
    // fit.
    Dimension d = templatesPanel.getPreferredSize();
    d.height = 146;
    d.width = 379;

    templatesPanel.setSize(d);
    templatesPanel.setMaximumSize(d);
    templatesPanel.setPreferredSize(d);

    return templatesPanel;
  }


  /**
   * The resource icon only supplies the size, so template icons match the preset icons.
   */
  private ImageIcon creatLayoutButtoneIcon(ImageLayout layout) {

    ImageIcon icon = ResImg.loadIcon("i_layout_r_1.gif");

    BufferedImage img = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_RGB);

    paintCustomLayoutImage(img, layout);

    icon = new ImageIcon(img);

    return icon;

  }


  @Override
  protected void onOK() {
    // The dialog closes with return value 0 for OK and 2 for cancel.
    m_ReturnValue = 0;
    this.dispose();
  }

  @Override
  protected void onCancel() {
    m_ReturnValue = 2;
    this.dispose();
  }

  /**
   * Builds the row combos, the custom row toggle and a vertical column of combos. Items are added
   * before the listener is attached, so the automatic selection of the first added item does not
   * change the selection.
   */
  private JPanel createCustomRowLayoutPanel() {
    JPanel panel = PanelFactory.createEmptyPanel(0);

    int first = 1;
    int last = 11;

    for( int n = 0; n < m_CustomRowLayouts.length; ++n ) {

      m_CustomRowLayouts[n] = new JComboBox();
      m_CustomRowLayouts[n].setAlignmentX( 0.0f );
      m_CustomRowLayouts[n].setAlignmentY( 0.0f );

      for( int i = first; i < last; ++i ) {
        m_CustomRowLayouts[n].addItem( Integer.toString( i ) );
      }

      // From the second combo on, items start at 0 so a row can be left empty.
      first = 0;
      Dimension d = m_CustomRowLayouts[n].getMinimumSize();
      // Capping the width at the minimum plus 4 keeps the box layout from stretching the combos.
      d = new Dimension( d.width + 4, d.height );
      m_CustomRowLayouts[n].setMaximumSize( d );
    }

    JPanel buttonPanel = PanelFactory.createEmptyPanel(0);

    JToggleButton button = createCustomRowLayoutButton(buttonPanel);
    buttonPanel.add(button);
    m_CustomRowLayoutButton = button;

    panel.add( buttonPanel);

    panel.add( Box.createRigidArea( new Dimension( 10, 0 ) ) );

    CustomRowLayoutListener listener = new CustomRowLayoutListener();

    JPanel comboPanel = PanelFactory.createEmptyPanel(1);

    for( int n = 0; n < m_CustomRowLayouts.length; ++n ) {
      m_CustomRowLayouts[n].addActionListener( listener );
      comboPanel.add( m_CustomRowLayouts[n] );
      comboPanel.add( Box.createRigidArea( new Dimension( 0, 2 ) ) );
    }

    comboPanel.setBorder(BorderFactory.createEmptyBorder( 0, 0, 5, 0 ));

    panel.add( comboPanel );

    panel.setBorder( BorderFactory.createEmptyBorder( 4, 0, 2, 0 ) );

    // The row toggle joins the group here, while the column toggle joins it inside
    // createCustomColumnLayoutButton.
    m_LayoutButtonGroup.add(button);

    return panel;
  }

  /**
   * Works like the row panel, but with nine combos of 1 to 4 or 0 to 4 rows laid out side by side.
   */
  private JPanel createCustomColumnLayoutPanel() {
    JPanel panel = PanelFactory.createEmptyPanel(0);

    int first = 1;
    int last = 5;

    for( int n = 0; n < m_CustomColumnLayouts.length; ++n ) {

      m_CustomColumnLayouts[n] = new JComboBox();
      m_CustomColumnLayouts[n].setAlignmentX( 0.0f );
      m_CustomColumnLayouts[n].setAlignmentY( 0.0f );

      for( int i = first; i < last; ++i ) {
        m_CustomColumnLayouts[n].addItem( Integer.toString( i ) );
      }

      first = 0;

      Dimension d = m_CustomColumnLayouts[n].getMinimumSize();
      d = new Dimension( d.width+4, d.height );
      m_CustomColumnLayouts[n].setMaximumSize( d );
    }

    JPanel buttonPanel = PanelFactory.createEmptyPanel(0);

    JToggleButton button = createCustomColumnLayoutButton(buttonPanel);
    buttonPanel.add(button);
    m_CustomColumnLayoutButton = button;
    panel.add( buttonPanel);

    panel.add( Box.createRigidArea( new Dimension( 10, 0 ) ) );

    CustomColumnLayoutListener listener = new CustomColumnLayoutListener();

    JPanel comboPanel = PanelFactory.createEmptyPanel(0);

    for( int n = 0; n < m_CustomColumnLayouts.length; ++n ) {
      m_CustomColumnLayouts[n].addActionListener( listener );
      comboPanel.add( m_CustomColumnLayouts[n] );
      comboPanel.add( Box.createRigidArea( new Dimension( 10, 0 ) ) );
    }

    comboPanel.setBorder(BorderFactory.createEmptyBorder( 30, 0, 2, 0 ));

    panel.add( comboPanel );

    panel.setBorder( BorderFactory.createEmptyBorder( 4, 0, 2, 0 ) );

    return panel;
  }

  /**
   * Reacts only to user changes of a row combo.
   */
  class CustomRowLayoutListener implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {
      if (m_LoadingCombos) {
        return;
      }
      m_SelectedIndex = CUSTOM_ROW_LAYOUT;

      // doClick fires the toggle's action, which also recomputes the row selection, and the group
      // deselects every other button.
      if (m_CustomRowLayoutButton != null && !m_CustomRowLayoutButton.isSelected()) {
        m_CustomRowLayoutButton.doClick();
      }

      paintCustomLayoutImage(m_CustomRowLayoutImage, m_CustomRowLayouts, 1);

      onCustomRowLayout();

    }

  }

  class CustomColumnLayoutListener implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {
      if (m_LoadingCombos) {
        return;
      }
      m_SelectedIndex = CUSTOM_COLUMN_LAYOUT;

      if (m_CustomColumnLayoutButton != null && !m_CustomColumnLayoutButton.isSelected()) {
        m_CustomColumnLayoutButton.doClick();
      }

      paintCustomLayoutImage(m_CustomColumnLayoutImage, m_CustomColumnLayouts, 2);

      onCustomColumnLayout();

    }

  }

  /**
   * Sets m_SelectedIndex before building the layout, so if building throws, the exception is
   * logged, the index changes and m_SelectedLayout keeps its old value.
   */
  private void onCustomRowLayout() {

    try {

      m_SelectedIndex = CUSTOM_ROW_LAYOUT;
      m_SelectedLayout = getCustomLayout( m_CustomRowLayouts, 1 );

      RxLogWriter.LOG.debug("onCustomRowLayout: m_SelectedIndex: " + m_SelectedIndex + "\n m_SelectedLayout : " +
        m_SelectedLayout.getLayoutAsString());
    }
    catch( Throwable ex ) {
      RxLogWriter.LOG.error(ex);
    }

  }

  private void onCustomColumnLayout() {

    try {

      m_SelectedIndex = CUSTOM_COLUMN_LAYOUT;
      m_SelectedLayout = getCustomLayout( m_CustomColumnLayouts, 2 );

      RxLogWriter.LOG.debug("onCustomColumnLayout: m_SelectedIndex: " + m_SelectedIndex + "\n m_SelectedLayout : " +
        m_SelectedLayout.getLayoutAsString());
    }
    catch( Throwable ex ) {
      RxLogWriter.LOG.error(ex);
    }
  }

  /**
   * Builds a layout from the current column combos without changing the selection, and returns
   * null if building throws.
   */
  public ImageLayout getCustomColumnLayout() {

    try {

      ImageLayout layout = getCustomLayout( m_CustomColumnLayouts, 2 );

      return layout;
    }
    catch( Throwable ex ) {
      RxLogWriter.LOG.error(ex);
      return null;
    }

  }

  public ImageLayout getCustomRowLayout() {

    try {

      ImageLayout layout = getCustomLayout( m_CustomRowLayouts, 1 );

      return layout;
    }
    catch( Throwable ex ) {
      RxLogWriter.LOG.error(ex);
      return null;
    }

  }

  @Override
  protected int getHelpCode() {
    return 0;
  }

  // The first combo starts at 1, the others at 0; the layout ends at the first combo set to 0.
  private ImageLayout getCustomLayout( JComboBox[] layoutCombos, int type ) {

    // Combo 0 always adds one element, and the loop counts the following combos up to the first
    // one set to 0. For example, row combos showing 2, 3, 0 and 4 stop at the third combo, giving
    // {2, 3} with the last combo ignored.
    int elements = 1;
    int n;

    for( n = 1; n < layoutCombos.length && layoutCombos[n].getSelectedIndex() > 0; ++n ) {
      elements++;
    }

    int[] layout = new int[elements];

    // Combo 0's items start at 1, so index 0 means 1. An unselected combo 0 (index -1) gives 0,
    // which the painters treat as an empty layout.
    layout[0] = layoutCombos[0].getSelectedIndex() + 1;
    for( n = 1; n < elements; ++n ) {
      layout[n] = layoutCombos[n].getSelectedIndex();
    }

    ImageLayout imageLayout = new ImageLayout(layout, type );
    // Custom type 1 marks combo-built layouts, which the constructor and setSelectedLayout rely
    // on.
    imageLayout.setCustomType(1);
    return imageLayout;
  }

  /**
   * Does the reverse of getCustomLayout, clamping each value to the combo's last item, and needs a
   * layout with at least one element. For example, row layout {2, 12} selects "2" and "10", and
   * the last two combos go to 0.
   */
  private void initCustomLayout( int[] layout, JComboBox[] layoutCombos ) {

    int max = Math.min( layout.length, layoutCombos.length );

    m_LoadingCombos = true;
    // Subtracts 1 because combo 0's items start at 1.
    int index = Math.min( layout[0] - 1, layoutCombos[0].getItemCount() - 1 );
    layoutCombos[0].setSelectedIndex( index );

    for( int n = 1; n < max; ++n ) {
      index = Math.min( layout[n], layoutCombos[n].getItemCount() - 1 );
      layoutCombos[n].setSelectedIndex( index );
    }
    // Combos beyond the layout are reset to 0.
    for( int n = max; n < layoutCombos.length; ++n ) {
      layoutCombos[n].setSelectedIndex( 0 );
    }
    m_LoadingCombos = false;
  }

  private void initCustomLayoutNew( int[] layout, JComboBox[] layoutCombos ) {

    int max = Math.min( layout.length, layoutCombos.length );

    for( int n = 0; n < max; ++n ) {
      int index = Math.min( layout[n], layoutCombos[n].getMaximumRowCount() - 1 );
      layoutCombos[n].setSelectedIndex( index );
    }
  }

  /**
   * Index 0 in every combo gives the single-element layout {1}.
   */
  private void setDefaultCustomLayout( JComboBox[] layoutCombos )
  {
    m_LoadingCombos = true;
    for( int n = 0; n < layoutCombos.length; ++n ) {
      layoutCombos[n].setSelectedIndex( 0 );
    }
    m_LoadingCombos = false;
  }

  /**
   * The toggle's action recomputes the row selection, and its change listener shades the
   * surrounding panel. Its icon wraps m_CustomRowLayoutImage, so redrawing that image updates the
   * button on the next repaint. It needs m_LayoutContainers to hold the presets already, for the
   * icon size.
   */
  private JToggleButton createCustomRowLayoutButton(final JPanel buttonPanel) {

    final Action action = new AbstractAction( ResImg.L_CUSTOM ) {

      @Override
      public void actionPerformed( ActionEvent e ) {

        onCustomRowLayout();

      }

    };
    JToggleButton button = new JToggleButton(action);

    button.setAlignmentX( 0.0f );
    button.setAlignmentY( 0.0f );
    buttonPanel.setBorder( BorderFactory.createLineBorder( Color.WHITE, 1, true ) );

    button.addChangeListener(new ChangeListener() {

      @Override
      public void stateChanged(ChangeEvent e) {
        AbstractButton abstractButton = (AbstractButton) e.getSource();
        ButtonModel buttonModel = abstractButton.getModel();
        boolean armed = buttonModel.isArmed();
        boolean pressed = buttonModel.isPressed();
        boolean selected = buttonModel.isSelected();

        if (buttonPanel != null && e.getSource() instanceof JToggleButton) {
          JToggleButton btn = (JToggleButton) e.getSource();
          if (btn != null) {
            setSelectedBorder( btn.isSelected(), buttonPanel);
          }
        }

      }

    });

    button.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseClicked(MouseEvent e) {
        // A first click selects the toggle, and a further click with a click count above 1
        // confirms the dialog.
        if( e.getClickCount() > 1 && button.isSelected() ) {

          onOK();
        }
      }
    });

    ImageIcon icon = m_LayoutContainers.get(0).getIcon();

    Image image = icon.getImage();
    int width = image.getWidth(null);
    int height = image.getHeight(null);

    m_CustomRowLayoutImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

    icon = new ImageIcon(m_CustomRowLayoutImage);

    button.setIcon(icon);
    return button;

  }
  private JToggleButton createUserTemplateLayoutButton(final JPanel buttonPanel) {

    final Action action = new AbstractAction( ResImg.L_CUSTOM ) {

      @Override
      public void actionPerformed( ActionEvent e ) {


      }

    };
    JToggleButton button = new JToggleButton(action);

    button.setAlignmentX( 0.0f );
    button.setAlignmentY( 0.0f );
    buttonPanel.setBorder( BorderFactory.createLineBorder( Color.WHITE, 1, true ) );

    button.addChangeListener(new ChangeListener() {

      @Override
      public void stateChanged(ChangeEvent e) {
        AbstractButton abstractButton = (AbstractButton) e.getSource();
        ButtonModel buttonModel = abstractButton.getModel();
        boolean armed = buttonModel.isArmed();
        boolean pressed = buttonModel.isPressed();
        boolean selected = buttonModel.isSelected();

        if (buttonPanel != null && e.getSource() instanceof JToggleButton) {
          JToggleButton btn = (JToggleButton) e.getSource();
          if (btn != null) {
            m_LayoutSelected = true;
            setSelectedBorder( btn.isSelected(), buttonPanel);
          }
        }

      }

    });

    button.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseClicked(MouseEvent e) {
        if( e.getClickCount() > 1 && button.isSelected() ) {

          onOK();
        }
      }
    });

    ImageIcon icon = m_LayoutContainers.get(0).getIcon();

    Image image = icon.getImage();
    int width = image.getWidth(null);
    int height = image.getHeight(null);

    m_UserTemplateLayoutImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

    icon = new ImageIcon(m_UserTemplateLayoutImage);

    button.setIcon(icon);
    return button;

  }

  /**
   * Grey marks the selected button's panel, and white marks the others. A null panel is ignored.
   */
  private void setSelectedBorder(boolean selected, JPanel buttonPanel) {
    if (buttonPanel == null) {
      return;
    }
    if (selected) {
      buttonPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY, 1, true));
      buttonPanel.setBackground(Color.GRAY);
    } else {
      buttonPanel.setBorder(BorderFactory.createLineBorder(Color.WHITE, 1, true));
      buttonPanel.setBackground(Color.WHITE);
    }

  }


  /**
   * Matches createCustomRowLayoutButton for the column combos, and also adds the toggle to the
   * button group.
   */
  private JToggleButton createCustomColumnLayoutButton(final JPanel buttonPanel) {

    final Action action = new AbstractAction( ResImg.L_CUSTOM ) {

      @Override
      public void actionPerformed( ActionEvent e ) {

        onCustomColumnLayout();

      }

    };

    JToggleButton button = new JToggleButton(action);
    button.setAlignmentX( 0.0f );
    button.setAlignmentY( 0.0f );
    buttonPanel.setBorder( BorderFactory.createLineBorder( Color.WHITE, 1, true ) );

    button.addChangeListener(new ChangeListener() {

      @Override
      public void stateChanged(ChangeEvent e) {

        AbstractButton abstractButton = (AbstractButton) e.getSource();
        ButtonModel buttonModel = abstractButton.getModel();
        boolean armed = buttonModel.isArmed();
        boolean pressed = buttonModel.isPressed();
        boolean selected = buttonModel.isSelected();

        if (buttonPanel != null && e.getSource() instanceof JToggleButton) {
          JToggleButton btn = (JToggleButton) e.getSource();
          if (btn != null) {
            setSelectedBorder( btn.isSelected(), buttonPanel);
          }
        }

      }

    });

    button.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if( e.getClickCount() > 1 && button.isSelected() ) {
          RxLogWriter.LOG.debug("LayoutChooserDlg mouseClicked: clickCount: " + e.getClickCount() + " " + m_SelectedLayout.getLayoutAsString());
          onOK();
        }
      }
    });

    ImageIcon icon = m_LayoutContainers.get(0).getIcon();

    Image image = icon.getImage();
    int width = image.getWidth(null);
    int height = image.getHeight(null);

    m_CustomColumnLayoutImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

    icon = new ImageIcon(m_CustomColumnLayoutImage);

    button.setIcon(icon);

    m_LayoutButtonGroup.add(button);
    return button;

  }


  /**
   * Rebuilds the layout from the combos, clears the image to white, and draws a two-pixel frame
   * and then the cell grid. For row type 1, each row gets a line along its bottom edge, and rows
   * with more than one cell are split by vertical lines. For column type 2, each column gets a
   * line on its right edge and is split by horizontal lines. For example, row layout {2, 1} on a
   * 40 by 30 image draws lines at y 15 and 30 and a divider at x 20 in the top row.
   */
  private void paintCustomLayoutImage( BufferedImage layoutImage, JComboBox[] layoutCombos, int layoutType ) {
    if( layoutImage == null ) {
      return;
    }

    Graphics2D g = layoutImage.createGraphics();

    int width = layoutImage.getWidth();
    int height = layoutImage.getHeight();

    g.setColor( Color.WHITE );
    g.fillRect( 0, 0, width, height );
    g.setColor( Color.BLACK );

    g.drawRect( 0, 0, width - 1 , height - 1 );
    g.drawRect( 1, 1, width - 3, height - 3 );

    ImageLayout selectedLayout = getCustomLayout( layoutCombos, layoutType );
    int[] layout = selectedLayout.getLayout();

    if( layout.length == 0 || layout[0] == 0 ) {
      return;
    }

    if (layoutType == 1) {
      // Integer division can leave a few pixels below the last row line.
      int row_height = height / layout.length;
      int ry = row_height;

      for( int n = 0; n < layout.length; ++n ) {
        double rx = 0;

        g.drawLine( (int) rx, ry, width - 1, ry );

        if( layout[n] > 1 ) {
          double column_width = (double) width / layout[n];

          for( int m = 0; m < layout[n]; ++m ) {
            rx += column_width;
            g.drawLine( (int) rx, ry, (int) rx, ry - row_height );
          }
        }

        ry += row_height;
      }
    }
    else {

      double column_width = (double) width / layout.length;
      double rx = 0;

      for( int n = 0; n < layout.length; ++n ) {
        int ry = 0;
        int x = (int) (rx + column_width);

        g.drawLine( x, ry, x, ry + height );

        if( layout[n] > 1 ) {
          int row_height = (int) ((double) height / layout[n]);

          for( int m = 0; m < layout[n]; ++m ) {

            ry += row_height;
            g.drawLine( (int) rx, ry, x, ry );
          }
        }

        rx += column_width;
      }
    }

    g.dispose();
    // Repaints the content pane so the buttons show the redrawn image.
    getContentPane().repaint();
  }
  /**
   * Draws a given layout, taking the row or column drawing from its own layout type. Template
   * icons use this before they are shown, so it does not repaint the pane.
   */
  private void paintCustomLayoutImage( BufferedImage layoutImage, ImageLayout currentLayout ) {
    if( layoutImage == null ) {
      return;
    }

    Graphics2D g = layoutImage.createGraphics();

    int width = layoutImage.getWidth();
    int height = layoutImage.getHeight();

    g.setColor( Color.WHITE );
    g.fillRect( 0, 0, width, height );
    g.setColor( Color.BLACK );

    g.drawRect( 0, 0, width - 1 , height - 1 );
    g.drawRect( 1, 1, width - 3, height - 3 );

    int[] layout = currentLayout.getLayout();

    if( layout.length == 0 || layout[0] == 0 ) {
      return;
    }

    if (currentLayout.getLayoutType() == 1) {
      int row_height = height / layout.length;
      int ry = row_height;

      for( int n = 0; n < layout.length; ++n ) {
        double rx = 0;

        g.drawLine( (int) rx, ry, width - 1, ry );

        if( layout[n] > 1 ) {
          double column_width = (double) width / layout[n];

          for( int m = 0; m < layout[n]; ++m ) {
            rx += column_width;
            g.drawLine( (int) rx, ry, (int) rx, ry - row_height );
          }
        }

        ry += row_height;
      }
    }
    else {

      double column_width = (double) width / layout.length;
      double rx = 0;

      for( int n = 0; n < layout.length; ++n ) {
        int ry = 0;
        int x = (int) (rx + column_width);

        g.drawLine( x, ry, x, ry + height );

        if( layout[n] > 1 ) {
          int row_height = (int) ((double) height / layout[n]);

          for( int m = 0; m < layout[n]; ++m ) {

            ry += row_height;
            g.drawLine( (int) rx, ry, x, ry );
          }
        }

        rx += column_width;
      }
    }

    g.dispose();
  }



  /**
   * The button's action parses its action command back into the container index and copies that
   * container's layout into the selection, logging any failure.
   */
  private AbstractButton createLayoutBtn( LayoutContainer imgLayout, final int index, final JPanel buttonPanel )
  {
    Action action = new AbstractAction() {

      @Override
      public void actionPerformed( ActionEvent e ) {


        try {

          int idx = Integer.parseInt( e.getActionCommand() );

          m_SelectedLayout = m_LayoutContainers.get(idx).getLayout();
          m_SelectedIndex = idx;

          RxLogWriter.LOG.debug("onLayoutBtn: action: " + idx + " m_SelectedIndex: " + m_SelectedIndex + "\n m_SelectedLayout : " +
            m_SelectedLayout.getLayoutAsString());
        }
        catch( Throwable ex ) {
          RxLogWriter.LOG.error(ex);
        }


      }

    };

    action.putValue( Action.SMALL_ICON, imgLayout.getIcon() );
    action.putValue( Action.ACTION_COMMAND_KEY, Integer.toString( index ) );
    final JToggleButton button = new JToggleButton(action);

    button.addChangeListener(new ChangeListener() {

      @Override
      public void stateChanged(ChangeEvent e) {
        AbstractButton abstractButton = (AbstractButton) e.getSource();
        ButtonModel buttonModel = abstractButton.getModel();
        boolean armed = buttonModel.isArmed();
        boolean pressed = buttonModel.isPressed();
        boolean selected = buttonModel.isSelected();

        if (buttonPanel != null && e.getSource() instanceof JToggleButton) {
          JToggleButton btn = (JToggleButton) e.getSource();
          if (btn != null) {
            m_LayoutSelected = true;
            setSelectedBorder( btn.isSelected(), buttonPanel);
          }
        }

      }

    });

    button.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseClicked(MouseEvent e) {
        if( e.getClickCount() > 1 && button.isSelected() ) {

          onOK();
        }
      }
    });

    buttonPanel.setBorder( BorderFactory.createLineBorder( Color.WHITE, 1, true ) );

    // Preselects the button whose index matches m_SelectedIndex or whose layout equals
    // m_SelectedLayout. The button joins the group only afterwards.
    if (index == m_SelectedIndex) {
      button.setSelected(true);
    }
    if( m_SelectedLayout != null && m_SelectedLayout.equals( imgLayout.getLayout() )){
      RxLogWriter.LOG.debug("LayoutChooserDlg - setting selected layout: " + m_SelectedLayout.getLayoutAsString() +
          " layoutbtn: " + imgLayout.getLayout().getLayoutAsString() );
      button.setBackground(Color.DARK_GRAY);
      button.setSelected(true);
    }

    m_LayoutButtonGroup.add(button);
    return button;
  }

  /**
   * Ties a preset or template layout to its icon, its toggle and the panel whose border shows the
   * selection.
   */
  private class LayoutContainer {

    private ImageIcon m_Icon;
    private ImageLayout m_Layout;
    private AbstractButton m_Button;
    private JPanel m_BorderPanel;

    private LayoutContainer( ImageIcon icon, ImageLayout layout )
    {
      m_Icon = icon;
      m_Layout = layout;
    }

    private ImageIcon getIcon() {
      return m_Icon;
    }

    private ImageLayout getLayout() {
      return m_Layout;
    }

    public void setPanel( JPanel p )
    {
      m_BorderPanel = p;
    }
    public void setButton( AbstractButton button )
    {
      m_Button = button;
    }

    public AbstractButton getButton()
    {
      return m_Button;
    }

    public JPanel getPanel(){
      return m_BorderPanel;
    }
  }


  /**
   * Needs a non-null layout, since it is logged first. Presets (custom type 0) and templates
   * (custom type 2) select the first container with an equal layout. Custom type 1 selects a
   * custom toggle only when the layout equals the matching user layout. m_SelectedIndex and the
   * combos are left unchanged.
   */
  public void setSelectedLayout(ImageLayout layout) {

    RxLogWriter.LOG.debug("LayoutChooserDlgEx::setSelectedLayout :" + layout.getLayoutAsString() + " custom type: " + layout.getCustomType());

    m_SelectedLayout = layout;

    if( m_SelectedLayout.getCustomType() == 0 || m_SelectedLayout.getCustomType() == 2) {

      for( LayoutContainer l : m_LayoutContainers ) {

        if( l.getLayout().equals(layout)) {
          l.getButton().setSelected(true);
          break;
        }
      }
    }
    else if( m_SelectedLayout.getCustomType() == 1){
      if( layout.getLayoutType() == 1 ){
        if(layout.equals(m_UserRowLayout) ){
          m_CustomRowLayoutButton.setSelected(true);
        }
      }
      else{
        if( layout.equals(m_UserColumnLayout)){
          m_CustomColumnLayoutButton.setSelected(true);
        }
      }
    }
    else{
      RxLogWriter.LOG.debug("unknown imagelayout custom type: " + m_SelectedLayout.getCustomType() );
    }

  }
  /**
   * Only the constructor builds the templates panel, so this stores the list without adding
   * buttons.
   */
  public void setUserTemplates( ArrayList<CTemplate> userTemplates)
  {
    m_UserTemplates = userTemplates;
  }

/**
 * Records the row layout that setSelectedLayout matches against, loads it into the row combos with
 * the listeners muted, and redraws the preview, leaving the selection unchanged.
 */
public void setUserRowLayout( ImageLayout userLayout)
{
  m_UserRowLayout = userLayout;
  initCustomLayout( userLayout.getLayout(), m_CustomRowLayouts );
  paintCustomLayoutImage( m_CustomRowLayoutImage, m_CustomRowLayouts, 1 );
}

public void setUserColumnLayout( ImageLayout userLayout)
{
  m_UserColumnLayout = userLayout;
  initCustomLayout( userLayout.getLayout(), m_CustomColumnLayouts );
  paintCustomLayoutImage( m_CustomColumnLayoutImage, m_CustomColumnLayouts, 2 );
}


  /**
   * These values differ from container indices while there are fewer than 100 presets and
   * templates.
   */
  public static final int CUSTOM_ROW_LAYOUT = 100;
  public static final int CUSTOM_COLUMN_LAYOUT = 101;

}
