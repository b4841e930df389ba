/*
 * Non-modal dialog that shows and edits the name, color and diameter of the controller's current
 * nerve, and shows default values when there is none. It listens to the controller's model
 * changes: events whose source is an ImplantPlanModel reload the current nerve (id 10 also reloads
 * pixel size and defaults) and refresh the fields through setValues. Each edit (moving the slider,
 * picking a color, pressing Enter in the name field or moving the pointer out of it) is pushed
 * through updateNerve with all three values. The two values not being edited are taken from the
 * current nerve or from the defaults. onCancel finishes an open color chooser, commits the name
 * and deselects the source toggle button.
 */
package torrotor.implant;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.implant.ModelChangeEvent;
import belsatec.implant.ModelChangeListener;
import belsatec.res.img.ResImg;
import belsatec.ui.ColorChooserDlg;
import belsatec.ui.IColorReceiver;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.panoramic.ActionController;
import torrotor.panoramic.SplineModel;
import torrotor.res.ResImg3D;

/**
 * Dialog for changing the properties of a nerve.
 */
public final class NervePropertiesDlg extends RxDialog 
                                      implements ModelChangeListener,  
                                                 IColorReceiver{
  
  /**
   * Frame, needed for the constructor of the ColorChooserDlg.
   */
  Frame m_DialogOwner;
  
  /**
   * Null when the plan has no current nerve; setValues and every edit handler branch on this.
   */
  private SplineModel m_CurrentNerve;
  
  private JPanel m_NamePanel;
  
  private JTextField m_NameField;
  
  private JTextField m_ColorField;
  
  private JSlider m_DiameterSlider = new JSlider();
  
  private JToggleButton m_ColorButton;
  
  private JLabel m_DiameterValueLb;
  
  private ChangeListener m_SliderListener;
  
  private ActionController m_Controller;
 
  /**
   * Replaced from the plan on id 10, but read only for the initial diameter label: 0.16 × 6 =
   * 0.96, shown as "00.96 mm".
   */
  private double m_PixelSize = 0.16;
  
  private Color m_DefaultColor;
  
  /**
   * Diameter in the same unit as getDiameter_mm, used when no nerve is current; it stays 0 until
   * an id 10 event supplies the plan default.
   */
  private float m_DefaultDiameter;
  
  /**
   * "00.00" pads to two integer digits and two decimals, e.g. 2.5 becomes "02.50".
   */
  private DecimalFormat m_ValueFormat;
  
  ColorChooserDlg m_ColorDlg;
  
  /**
   * The toggle button that opens the dialog; it stays null until setSource is called, and
   * updateValues skips it while null.
   */
  JToggleButton m_Source;
  
  /**
   * The constructor.
   * @param dialogOwner The dialog owner.
   * @param controller The ActionController
   */
  public NervePropertiesDlg(Frame dialogOwner, 
                             ActionController controller){
    super(dialogOwner, ResImg3D.L_NERVE_PROPERTIES, false, true);
    m_DialogOwner = dialogOwner;
    m_Controller = controller;
    m_ValueFormat = new DecimalFormat("00.00");
    createPanel();
    // Registration follows createPanel, so every field that an event handler touches already
    // exists.
    m_Controller.addModelChangeListener(this);
    m_NameField.setText(ResImg3D.L_DEFAULT);
    // The name stays disabled until setValues sees a current nerve.
    m_NameField.setEnabled(false);
    if(dialogOwner != null){
      setLocationRelativeTo(dialogOwner);
    }
  }
  
  /**
   * Sets the toggle button which opens and closes the dialog. It is
   * deselected when the dialog is closed.
   * @param button A toggle button.
   */
  public void setSource(JToggleButton button){
    m_Source = button;
  }
  
  @Override
  protected int getHelpCode() {
    return 0;
  }

  @Override
  protected void onOK() {
    // should never be called
  }
  
  @Override
  /**
   * Sets new values to the current nerve and closes the dialog.
   */
  protected void onCancel() {
    // Commits pending state through updateValues before disposing.
    updateValues();
    dispose();
  }

  private void updateValues(){
    // A selected color toggle means the chooser is open; it is concluded, disposed and its toggle
    // cleared first.
    if(m_ColorButton.isSelected() == true){
      m_ColorDlg.conclude();
      m_ColorDlg.dispose();
      m_ColorButton.setSelected(false);
    }
    if(m_CurrentNerve != null){
      // The name goes through setName, and only when a nerve is current; with no nerve the name
      // field holds the default label and is not sent.
      m_Controller.setName(m_NameField.getText());
    }
    
    // Deselecting the source keeps NerveEditor's properties button in step; setSelected fires no
    // action, so the dialog is not toggled again.
    if(m_Source != null){
      // cancel was pressed by the user
      m_Source.setSelected(false);
    }
    dispose();
  }
  
  @Override
  public void setColor(Color color) {
    // IColorReceiver callback: the field shows the color, which is then sent with the current
    // nerve's diameter and the name field text, or with the default diameter and an empty name
    // when no nerve is current.
    m_ColorField.setBackground(color);
    String name = null;
    float diameter = 0;
    if(m_CurrentNerve != null){
      diameter = m_CurrentNerve.getDiameter_mm();
      name = m_NameField.getText();
    }else{
      diameter = m_DefaultDiameter;
      name = "";
    }
    m_Controller.updateNerve(diameter, name, color);
  }
  
  @Override
  public void modelChangePerformed(ModelChangeEvent event) {
    ImplantPlanModel plan;
    int id = event.getID();
    // Ids 11 and 5 reload only the current nerve, while id 10 also reloads pixel size and the
    // default color and diameter. The source is cast to ImplantPlanModel, so these ids must come
    // from a plan model; other ids are ignored.
    if(id == 11 || 
       id == 5){
      plan = (ImplantPlanModel)event.getSource();
      m_CurrentNerve = plan.getCurrentNerve();
      setValues();
    }else if(id == 10){
      plan = (ImplantPlanModel)event.getSource();
      m_PixelSize = plan.getPixelSize();
      m_DefaultColor = plan.getDefaultNerveColor();
      m_DefaultDiameter = plan.getDefaultNerveDiameter();
      m_CurrentNerve = plan.getCurrentNerve();
      setValues();
    }
  }
  
  /**
   * Sets the values of the current nerve to the components of the dialog. If
   * no current nerve exists, default values are set and the fields are
   * disabled.
   */
  public void setValues(){
    // Without a nerve the fields show the default label, color and diameter, and the name cannot
    // be edited.
    if(m_CurrentNerve == null){
      m_NameField.setText(ResImg3D.L_DEFAULT);
      m_NameField.setEnabled(false);
      m_ColorField.setBackground(m_DefaultColor);
      m_ColorField.setOpaque(true);
      updateDiameterSlider(m_DefaultDiameter);
    }else{
      m_NameField.setEnabled(true);
      m_NameField.setText(m_CurrentNerve.getName());
      m_ColorField.setBackground(m_CurrentNerve.getColor());
      m_ColorField.setOpaque(true);
      updateDiameterSlider(m_CurrentNerve.getDiameter_mm());
    }
  }
  
  private void createPanel(){
    Container contentPane = getContentPane();
    // The close box does nothing by itself; the dialog closes through code such as onCancel.
    this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
    
    int w = 0;
    JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        
    /**
     * Name of the nerve.
     */
    JLabel nameLabel = new JLabel(ResImg.L_NAME + ": ");
    nameLabel.setAlignmentX(0.0f);
    basePanel.add(PanelFactory.createSeparatorY());
    m_NamePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    m_NameField = new JTextField();
    m_NameField.addKeyListener(new TextFieldKeyAction());
    m_NameField.addMouseListener(new TextFieldMouseAction());
    m_NamePanel.add(nameLabel);
    m_NamePanel.add(PanelFactory.createFillerX());
    m_NamePanel.add(m_NameField);
    basePanel.add(m_NamePanel);

    /**
     * Color of the nerve.
     */
    basePanel.add(PanelFactory.createSeparatorY());
    JLabel colorLabel = new JLabel(ResImg.L_COLOR + ": ");

    m_ColorField = new JTextField();
    m_ColorField.setEditable(false);

    ImageIcon icon = ResImg.loadIcon("i_choose_color.png");
    ImageIcon selectedIcon = ResImg.loadIcon("i_choose_color_s.png");
    m_ColorButton = new JToggleButton();
    m_ColorButton.setIcon(icon);
    m_ColorButton.setSelectedIcon(selectedIcon);
    m_ColorButton.setPressedIcon(selectedIcon);
    m_ColorButton.setRolloverIcon(selectedIcon);
    m_ColorButton.setRolloverSelectedIcon(selectedIcon);
    Image image = icon.getImage();
    w = image.getWidth(null);
    int h = image.getHeight(null);
    m_ColorButton.setMinimumSize(new Dimension(w, h));
    m_ColorButton.setPreferredSize(new Dimension(w, h));
    m_ColorButton.setMaximumSize(new Dimension(w, h));
    m_ColorButton.setToolTipText(ResImg.L_CHOOSE_COLOR);
    m_ColorButton.setAlignmentX(1.0f);
    // The chooser is created lazily once and reused; it is handed the color button, which
    // updateValues clears on close.
    m_ColorButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if(m_ColorDlg == null){
          m_ColorDlg = new ColorChooserDlg(m_DialogOwner, 
                                                 NervePropertiesDlg.this, 
                                                 m_ColorButton);
        }
        m_ColorDlg.setVisible(true);
      }
    });

    JPanel colorPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    colorPanel.add(colorLabel);
    colorPanel.add(PanelFactory.createFillerX());
    colorPanel.add(m_ColorField);
    colorPanel.add(PanelFactory.createFillerX());
    colorPanel.add(m_ColorButton);
    basePanel.add(colorPanel);

    /**
     * Diameter of the nerve
     */
    JLabel diameterLabel = new JLabel(ResImg.L_DIAMETER + ": ");
    diameterLabel.setAlignmentX(0.0f);
    basePanel.add(PanelFactory.createSeparatorY());

    int diameterPx = 6;
    m_DiameterValueLb = new JLabel(m_ValueFormat.format(m_PixelSize * diameterPx) + " mm");
    m_DiameterValueLb.setAlignmentX(0.0f);
    // The slider stores hundredths of a millimetre: 1–500 covers 0.01 to 5.00 mm, and the start
    // value 100 means 1.00 mm.
    m_DiameterSlider = new JSlider(JSlider.HORIZONTAL, 1, 500, 100);
    m_DiameterSlider.setAlignmentX(0.0f);
    m_SliderListener = new ChangeListener() {
      @Override
      public void stateChanged(ChangeEvent e) {
        float diameter = m_DiameterSlider.getValue();
        // Example: slider value 137 gives 1.37, shown as "01.37 mm" and sent with the current
        // nerve's color and name, or with the default color and an empty name.
        float pixelValue = diameter / 100.0f;
        m_DiameterValueLb.setText(m_ValueFormat.format(pixelValue) + " mm");
        Color color;
        String name = null;
        if(m_CurrentNerve != null){
          color = m_CurrentNerve.getColor();
          name = m_NameField.getText();
        }else{
          color = m_DefaultColor;
          name = "";
        }
        m_Controller.updateNerve(pixelValue, name, color);
      }
    };
    m_DiameterSlider.addChangeListener(m_SliderListener);

    JPanel diameterPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    JPanel valuePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    valuePanel.add(diameterLabel);
    valuePanel.add(PanelFactory.createFillerX());
    valuePanel.add(m_DiameterValueLb);
    diameterPanel.add(valuePanel);
    diameterPanel.add(PanelFactory.createSeparatorY());
    diameterPanel.add(m_DiameterSlider);
    basePanel.add(diameterPanel);

    contentPane.add(basePanel);
    addOkCancelPanel();
    m_ButtonCancel.setText(ResImg.L_CLOSE);
    m_ButtonOK.setVisible(false); // we have only one button!
    pack();
    /**
     * Enlarges the dialog if the title is wider than the content pane.
     */
    String title = this.getTitle();
    // getGraphics returns a usable context only once pack has made the pane displayable. The title
    // width plus a 28 px margin is the needed width: a 180 px title gives 208, and a 190 px wide
    // pane is widened to 208 at its minimum height.
    Graphics g = contentPane.getGraphics();
    FontMetrics fm = g.getFontMetrics();
    Rectangle2D r2d = fm.getStringBounds(title, g);
    w = ((int)r2d.getWidth()) + 28;
    int width = contentPane.getWidth();
    if(w > width){
      setResizable(true);
      Dimension d = contentPane.getMinimumSize();
      contentPane.setMinimumSize(new Dimension(w, d.height));
      contentPane.setMaximumSize(new Dimension(w, d.height));
      contentPane.setPreferredSize(new Dimension(w, d.height));
      contentPane.setSize(new Dimension(w, d.height));
      setResizable(false);
    }
    // The second pack applies the enlarged preferred size.
    pack();
  }

  
  private void updateDiameterSlider(float value){
    // The listener is detached while the value is set from code, so showing a nerve's diameter
    // sends no updateNerve back. The value truncates, e.g. 1.237 gives slider 123 while the label
    // reads "01.24", and JSlider clamps anything outside 1–500.
    m_DiameterSlider.removeChangeListener(m_SliderListener);
    int sliderValue = (int)(value * 100.0f);
    m_DiameterSlider.setValue(sliderValue);
    m_DiameterValueLb.setText(m_ValueFormat.format(value) + " mm");
    m_DiameterSlider.addChangeListener(m_SliderListener);
  }
  
  private class TextFieldKeyAction extends KeyAdapter {
    public void keyReleased(KeyEvent e){
      // Enter sends the name only when a nerve is current and the text differs from its name; the
      // diameter comes from the slider value divided by 100, not from the nerve itself.
      if(e.getKeyCode() == KeyEvent.VK_ENTER){
        if(m_CurrentNerve != null){
          String oldComment = m_CurrentNerve.getName();
          String newComment = m_NameField.getText();
          if(oldComment.equals(newComment) == false){
             float diameter = m_DiameterSlider.getValue();
             float pixelValue = diameter / 100.0f;
             Color color = m_CurrentNerve.getColor();
             m_Controller.updateNerve(pixelValue, newComment, color);
          }
        }
      }
    }
  }

  private class TextFieldMouseAction extends MouseAdapter {
    @Override
    public void mouseExited(MouseEvent me){
      // Pointer leaving the name field sends the same update as Enter, under the same conditions.
      if(m_CurrentNerve != null){
        String oldComment = m_CurrentNerve.getName();
        String newComment = m_NameField.getText();
        if(oldComment.equals(newComment) == false &&
           ((oldComment.equals(newComment)) == false)){
           float diameter = m_DiameterSlider.getValue();
           float pixelValue = diameter / 100.0f;
           Color color = m_CurrentNerve.getColor();
           m_Controller.updateNerve(pixelValue, newComment, color);
        }
      }
    }

  }


}
