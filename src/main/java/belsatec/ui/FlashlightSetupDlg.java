/*
 * Builds an undecorated adjustment dialog for picking one of six image filters and tuning gamma,
 * contrast and brightness, with every choice written straight back into the FlashlightSettings
 * passed to the constructor. The constructor copies the filter type and the three values out of
 * the settings, then create_GUI2 uses them for the initial radio selection, slider positions and
 * label texts. Radio clicks store the selected index as the filter type. Any slider move writes
 * all three values back to the settings, while getFlashlightType reads the selection from the
 * radio buttons.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import belsatec.res.img.ResImg;
import belsatec.types.FlashlightSettings;
import belsatec.uikit.PanelFactory;

public class FlashlightSetupDlg extends AdjustmentDlg {

  // -------------------------------------------------------------
  // members
  private final static boolean USE_LUT = false;
  /**
   * The gamma slider counts in tenths, so 0..20 covers gamma 0.0 to 2.0.
   */
  private final static int GAMMA_MIN_VALUE = 0;
  private final static int GAMMA_MAX_VALUE = 20;

  /**
   * Contrast and brightness share this range and are used on the slider without scaling.
   */
  private final static int CB_MAX_VALUE = 50;
  private final static int CB_MIN_VALUE = -50;

  
  private JRadioButton[] m_RadioButtons;

  private JSlider m_GammaSlider;
  private JSlider m_ContrastSlider;
  private JSlider m_BrightnessSlider;

  private JLabel m_GammaLabel;
  private JLabel m_ContrastLabel;
  private JLabel m_BrightnessLabel;

  /**
   * Held in real gamma units; the slider value is ten times this.
   */
  private double m_Gamma;
  private int m_Contrast = 0;
  private int m_Brightness = 0;

  private FlashlightSettings m_FlashSettings;

  /**
   * Index into m_RadioButtons; its position is the filter type number.
   */
  protected int m_nFilter = 0;

  
  // -------------------------------------------------------------
  /** Constructor */
  public FlashlightSetupDlg(Frame owner, Component source,
      IAdjustListener adjustListener, BufferedImage image,
      FlashlightSettings flashSettings) {
        
    super(owner, "Flashlight Setup", source, adjustListener, image, false);
        
    m_FlashSettings = flashSettings;

    // These reads must happen before create_GUI2, which takes its initial radio selection, slider
    // positions and label texts from these fields.
    m_nFilter = m_FlashSettings.getFilterType();
    m_Gamma = m_FlashSettings.getGamma();
    m_Contrast = m_FlashSettings.getContrast();
    m_Brightness = m_FlashSettings.getBrightness();

    create_GUI2();
  }

  
  // -------------------------------------------------------------
  /** Selects the radio button of the current filter type */
  public void create_GUI() {

    if (m_FlashSettings != null) {
      m_nFilter = m_FlashSettings.getFilterType();

      // Clamps a stored type into the button range, e.g. 9 becomes 5 and -3 becomes 0, so the
      // array index below cannot go out of bounds.
      m_nFilter = Math.max(m_nFilter, 0);
      m_nFilter = Math.min(m_nFilter, m_RadioButtons.length - 1);

      m_RadioButtons[m_nFilter].setSelected(true);
    }
  }

  public void create_GUI2() {
    
    Container c = getContentPane();

    PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS); 

    
    
    JPanel commandPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS); 
    commandPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_PROCESS));
    
    // create radiobuttons
    ButtonGroup group = new ButtonGroup();

    m_RadioButtons = new JRadioButton[6];
    int n = 0;
    
    m_RadioButtons[n++] = new JRadioButton(ResImg.L_GAMMA);
    m_RadioButtons[n++] = new JRadioButton(ResImg.L_CONTR_BRIGHT);
    m_RadioButtons[n++] = new JRadioButton(ResImg.L_INVERT);
    m_RadioButtons[n++] = new JRadioButton(ResImg.L_EQUALIZE);
    m_RadioButtons[n++] = new JRadioButton(ResImg.L_SHARPEN);
    m_RadioButtons[n++] = new JRadioButton(ResImg.L_EMBOSS);

    RadioButtonListener radListener = new RadioButtonListener();

    for (int i = 0; i < m_RadioButtons.length; i++) {
      m_RadioButtons[i].addActionListener(radListener);
      group.add(m_RadioButtons[i]);
    }

    // Same clamp as in create_GUI, applied to the value read in the constructor.
    m_nFilter = Math.max(m_nFilter, 0);
    m_nFilter = Math.min(m_nFilter, m_RadioButtons.length - 1);

    m_RadioButtons[m_nFilter].setSelected(true);

    // create sliders and labels
    m_GammaLabel = new JLabel();    
    m_ContrastLabel = new JLabel();
    m_BrightnessLabel = new JLabel();

    // Gamma 1.5 starts the slider at 15; the cast truncates, so 1.26 starts it at 12 and the first
    // slider change stores 1.2.
    m_GammaSlider = new JSlider(SwingConstants.HORIZONTAL, GAMMA_MIN_VALUE, GAMMA_MAX_VALUE, (int) (m_Gamma * 10));
    // A stored contrast or brightness outside -50..50 makes the JSlider constructor throw
    // IllegalArgumentException.
    m_ContrastSlider = new JSlider(SwingConstants.HORIZONTAL, CB_MIN_VALUE, CB_MAX_VALUE, m_Contrast);
    m_BrightnessSlider = new JSlider(SwingConstants.HORIZONTAL, CB_MIN_VALUE, CB_MAX_VALUE, m_Brightness);

    SliderChangeListener slideListener = new SliderChangeListener();
    m_GammaSlider.addChangeListener(slideListener);
    m_ContrastSlider.addChangeListener(slideListener);
    m_BrightnessSlider.addChangeListener(slideListener);
    
    // Gamma gets no icon, so its row is padded with a filler instead of an image.
    JPanel gpanel = createSliderPanel(null, m_GammaSlider, m_GammaLabel);    
    JPanel cpanel = createSliderPanel("d_contrast.png", m_ContrastSlider, m_ContrastLabel);    
    JPanel bpanel = createSliderPanel("d_brightness.png", m_BrightnessSlider, m_BrightnessLabel);    
    
    // Gamma's slider sits under the first button; the contrast and brightness sliders both sit
    // under the second; the remaining filters follow with no controls.
    commandPanel.add(m_RadioButtons[0]);
    commandPanel.add(gpanel);

    commandPanel.add(m_RadioButtons[1]);
    commandPanel.add(cpanel);

    commandPanel.add(bpanel);
    
    for (int i = 2; i < m_RadioButtons.length; i++) {
      commandPanel.add(m_RadioButtons[i]);
    }

    c.add(commandPanel);


    // set defaults
    m_GammaLabel.setText(Double.toString(m_Gamma));
    // Must come after createSliderPanel, which sets every label to "0" and would otherwise
    // overwrite these texts.
    m_ContrastLabel.setText(Integer.toString(m_Contrast));
    m_BrightnessLabel.setText(Integer.toString(m_Brightness));

    
    // remove the border
    setUndecorated(true);    
    ((JComponent)c).setBorder(BorderFactory.createLineBorder(Color.BLACK));

    pack();
}
  
  
  // -------------------------------------------------------------
  /** Return the type of the filter */
  public int getFlashlightType() {
    // The ButtonGroup allows at most one selection; -1 is returned only when no button is
    // selected.
    for (int i = 0; i < m_RadioButtons.length; i++) {
      if (m_RadioButtons[i].isSelected())
        return i;
    }

    return -1;
  }

  // -------------------------------------------------------------
  public void mouseDragged(int deltaX, int deltaY) {
  }

  // -------------------------------------------------------------
  public void onOK()
  {
    if (m_AdjustListener != null)
      m_AdjustListener.adjustmentRejected();
    
    dispose();
  }
  
  private class RadioButtonListener extends AbstractAction {

    // -------------------------------------------------------------
    /** Radio button pressed */
    public void actionPerformed(ActionEvent e) {
      // The selected button's position is stored as the filter type, matching the indices used by
      // getFlashlightType.
      for (int i = 0; i < m_RadioButtons.length; i++) {
        if (m_RadioButtons[i].isSelected()) {
          m_FlashSettings.setFilterType(i);
        }
      }
    }
  }

  private class SliderChangeListener implements ChangeListener {

    public void stateChanged(ChangeEvent e) {
      
      // One listener serves all three sliders, so any change rewrites gamma, contrast and
      // brightness together, e.g. gamma slider at 7 stores 0.7.
      m_Gamma = m_GammaSlider.getValue() / 10.0;
      m_GammaLabel.setText(Double.toString(m_Gamma));
      m_FlashSettings.setGamma(m_Gamma);

      m_Contrast = m_ContrastSlider.getValue();
      m_ContrastLabel.setText(Integer.toString(m_Contrast));
      m_FlashSettings.setContrast(m_Contrast);

      m_Brightness = m_BrightnessSlider.getValue();
      m_BrightnessLabel.setText(Integer.toString(m_Brightness));
      m_FlashSettings.setBrightness(m_Brightness);
    }
  }
  
  private JPanel createSliderPanel(String iconName, JSlider slider, JLabel label) {
    
    JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS); 
    
    // A fixed 16x16 spacer, the same size used in place of a missing icon.
    Dimension minSize = new Dimension(16, 16);
    Dimension prefSize = new Dimension(16, 16);
    Dimension maxSize = new Dimension(16, 16);
    
    panel.add(new Box.Filler(minSize, prefSize, maxSize));
    
    
    // A null or empty icon name gets a second spacer, keeping rows with and without icons aligned.
    if (iconName != null && !iconName.isEmpty()) {
      ImageIcon icon = ResImg.loadIcon(iconName);
      JLabel ilabel = new JLabel(icon);
      ilabel.setAlignmentX(0.5f);

      panel.add(ilabel);      
    }
    
    else panel.add(new Box.Filler(minSize, prefSize, maxSize));
    
    // Fixing minimum, maximum and preferred size keeps the slider at 100x20 inside the horizontal
    // BoxLayout.
    slider.setMinimumSize(new Dimension(100, 20));
    slider.setMaximumSize(new Dimension(100, 20));
    slider.setPreferredSize(new Dimension(100, 20));
    slider.setSize(new Dimension(100, 20));
    
    slider.setAlignmentX(0.5f);
    panel.add(slider);
    
    label.setText("0");
    panel.add(label);
    label.setAlignmentX(0.5f);
    label.setHorizontalAlignment(SwingConstants.CENTER);

    
    return panel;
  }
}
