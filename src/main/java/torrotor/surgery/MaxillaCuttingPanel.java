package torrotor.surgery;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.BitSet;

import javax.media.j3d.BranchGroup;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.vecmath.Point3d;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.panoramic.ActionController;
import torrotor.res.ResImg3D;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import sellemex.types.AnatomicLandmark;
import sellemex.types.AnatomicLandmark.Type;
import sellemex.types.CBoneSegment;

public class MaxillaCuttingPanel extends CuttingPanel {
   
   /**
    * Enable flags are set only by checkIfEnabled and cleared only by resetOsteotomies; init reads
    * them to decide which osteotomies to set up.
    */
   private boolean enableLeFort1_1_ = false;
   private boolean enableLeFort1_2_ = false;
   private boolean enableLeFort1_3_ = false;

   /**
    * The master check box gates all three variants, and the radio buttons pick which one of them
    * is active.
    */
   private JCheckBox LeFort1_cb;
   private JRadioButton LeFort1_1_rb;
   private JRadioButton LeFort1_2_rb;
   private JRadioButton LeFort1_3_rb;
   
   /**
    * These check boxes are produced by the osteotomy objects themselves in createOsteotomyPanel,
    * not constructed here.
    */
   private JCheckBox LeFort1_1_cb;
   private JCheckBox LeFort1_2_cb;
   private JCheckBox LeFort1_3_cb;

   private OsteotomyLeFort1_1 LeFort1_1_ = new OsteotomyLeFort1_1();
   private OsteotomyLeFort1_2 LeFort1_2_ = new OsteotomyLeFort1_2();
   private OsteotomyLeFort1_3 LeFort1_3_ = new OsteotomyLeFort1_3();

   /**
    * The whole Swing layout is built in the constructor, so dim_ and rootPointObjGroupContainer_
    * must already be non-null once the superclass constructor returns.
    */
   public MaxillaCuttingPanel(ActionController actionController, AutoCutPanel autoCutPanel) {
      super(actionController, autoCutPanel);
      createOsteotomyPanel();
   }

   public OsteotomyLeFort1_1 getLeFort1_1() { return LeFort1_1_; }
   public OsteotomyLeFort1_2 getLeFort1_2() { return LeFort1_2_; }
   public OsteotomyLeFort1_3 getLeFort1_3() { return LeFort1_3_; }

   @Override
   public void init(SurgeryContainer surgeryContainer) {
      // The superclass is initialized first; each osteotomy set up below is then handed the
      // panel's container, controller, ray-tracing panel and plane switch.
      super.init(surgeryContainer);
      // The isEnabled check keeps a repeated init from setting up again an osteotomy that already
      // reports enabled; each one runs init, enableOsteotomy and initOsteotomy in that order.
      if(enableLeFort1_1_ && !LeFort1_1_.isEnabled()) {
         LeFort1_1_.init(surgeryContainer_, actionController_, rendererPanelRT_.getRayTracingPanel(), surgicalPlaneSwitch_);
         LeFort1_1_.enableOsteotomy();
         LeFort1_1_.initOsteotomy();
      }
      if(enableLeFort1_2_ && !LeFort1_2_.isEnabled()) {
         LeFort1_2_.init(surgeryContainer_, actionController_, rendererPanelRT_.getRayTracingPanel(), surgicalPlaneSwitch_);
         LeFort1_2_.enableOsteotomy();
         LeFort1_2_.initOsteotomy();
      }
      if(enableLeFort1_3_&& !LeFort1_3_.isEnabled()) {
         LeFort1_3_.init(surgeryContainer_, actionController_, rendererPanelRT_.getRayTracingPanel(), surgicalPlaneSwitch_);
         LeFort1_3_.enableOsteotomy();
         LeFort1_3_.initOsteotomy();
      }
      
      // Set even when no flag was on; resetOsteotomies does nothing until this is true.
      initDone_ = true;
   }
   
   /*****************************************
    *         Osteotomy Panel
    * ***************************************/
   
   
   public void createOsteotomyPanel() {
      LeFort1_cb = new JCheckBox("Le Fort I:");
      LeFort1_1_rb = new JRadioButton("1 piece");
      LeFort1_2_rb = new JRadioButton("2 piece");
      LeFort1_3_rb = new JRadioButton("3 piece");
      
      
      // The per-osteotomy check boxes come from the osteotomy objects, which keeps each box tied
      // to its own osteotomy.
      LeFort1_1_cb = LeFort1_1_.createCheckBox();
      LeFort1_2_cb = LeFort1_2_.createCheckBox();
      LeFort1_3_cb = LeFort1_3_.createCheckBox();
      
      // LaF
      LeFort1_cb.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
      LeFort1_cb.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
      LeFort1_cb.setForeground(LAFConstants.GREY0);
      LeFort1_cb.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 11.5f));
      
      LeFort1_1_cb.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
      LeFort1_1_cb.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
      LeFort1_1_cb.setForeground(LAFConstants.GREY0);
      LeFort1_1_cb.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 11.5f));

      LeFort1_1_rb.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
      LeFort1_1_rb.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
      LeFort1_1_rb.setForeground(LAFConstants.GREY0);
      LeFort1_1_rb.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 11.5f));

      LeFort1_2_cb.setForeground(LAFConstants.GREY0);
      LeFort1_2_cb.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
      LeFort1_2_cb.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
      LeFort1_2_cb.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 11.5f));
      
      // The 2 and 3 piece radios get their background further down, together with the 1 piece
      // radio.
      LeFort1_2_rb.setForeground(LAFConstants.GREY0);
      LeFort1_2_rb.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
      LeFort1_2_rb.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 11.5f));
      
      LeFort1_3_cb.setForeground(LAFConstants.GREY0);
      LeFort1_3_cb.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
      LeFort1_3_cb.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
      LeFort1_3_cb.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 11.5f));
      
      LeFort1_3_rb.setForeground(LAFConstants.GREY0);
      LeFort1_3_rb.putClientProperty("CYREREX_DARK_BUTTON", Boolean.TRUE);
      LeFort1_3_rb.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.PLAIN, 11.5f));
      
      
      // Listeners are attached before the default selection below, but Swing's setSelected fires
      // no ActionEvent, so those defaults are not copied into the osteotomy objects.
      addActionListeners();
      
      // Button Group
      
      ButtonGroup group = new ButtonGroup();
      // The group lets at most one piece-count radio be selected at a time.
      group.add(LeFort1_1_rb);
      group.add(LeFort1_2_rb);
      group.add(LeFort1_3_rb);
      
      LeFort1_1_rb.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
      LeFort1_2_rb.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
      LeFort1_3_rb.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

      // Default state: one piece chosen with the master box checked.
      LeFort1_1_rb.setSelected(true);
      LeFort1_cb.setSelected(true);
      
      // Each row is 23 pixels high and as wide as dim_; setting size, preferred, maximum and
      // minimum to the same value stops BoxLayout from stretching or shrinking the rows.
      Dimension d  = new Dimension(dim_.width,23);
      
      JPanel panel_LeFort1 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      panel_LeFort1.setAlignmentX(JPanel.LEFT_ALIGNMENT);
      panel_LeFort1.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
      panel_LeFort1.add(Box.createHorizontalStrut(5));
      panel_LeFort1.add(LeFort1_cb);
      panel_LeFort1.setSize(d);
      panel_LeFort1.setPreferredSize(d);
      panel_LeFort1.setMaximumSize(d);
      panel_LeFort1.setMinimumSize(d);
      
      JPanel panel_1_piece = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      panel_1_piece.setAlignmentX(JPanel.LEFT_ALIGNMENT);
      panel_1_piece.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
      // The 40 pixel strut indents the radio rows under the master check box, which sits behind
      // only a 5 pixel strut.
      panel_1_piece.add(Box.createHorizontalStrut(40));
      panel_1_piece.add(LeFort1_1_rb);
      panel_1_piece.setSize(d);
      panel_1_piece.setPreferredSize(d);
      panel_1_piece.setMaximumSize(d);
      panel_1_piece.setMinimumSize(d);

      
      JPanel panel_2_piece = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      panel_2_piece.setAlignmentX(JPanel.LEFT_ALIGNMENT);
      panel_2_piece.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
      panel_2_piece.add(Box.createHorizontalStrut(40));
      panel_2_piece.add(LeFort1_2_rb);
      panel_2_piece.setSize(d);
      panel_2_piece.setPreferredSize(d);
      panel_2_piece.setMaximumSize(d);
      panel_2_piece.setMinimumSize(d);
      
      JPanel panel_3_piece = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
      panel_3_piece.setAlignmentX(JPanel.LEFT_ALIGNMENT);
      panel_3_piece.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
      panel_3_piece.add(Box.createHorizontalStrut(40));
      panel_3_piece.add(LeFort1_3_rb);
      panel_3_piece.setSize(d);
      panel_3_piece.setPreferredSize(d);
      panel_3_piece.setMaximumSize(d);
      panel_3_piece.setMinimumSize(d);
      
      JPanel panel_le_fort_I = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
      panel_le_fort_I.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);
      panel_le_fort_I.setOpaque(false);
      panel_le_fort_I.setAlignmentX(Component.CENTER_ALIGNMENT);
      
      panel_le_fort_I.add(panel_LeFort1);
      panel_le_fort_I.add(panel_1_piece);
      panel_le_fort_I.add(panel_2_piece);
      panel_le_fort_I.add(panel_3_piece);
      
      
      
      JPanel buttonPanel = createButtonPanel();
      buttonPanel.setOpaque(false);
      
      // The panel stacks, top to bottom, the Le Fort column, the root point container and the
      // button panel, with small vertical gaps between them.
      setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
      setBackground(LAFConstants.PANEL_BACKGROUND_DARK);
      setAlignmentX(Component.CENTER_ALIGNMENT);
      
      add(panel_le_fort_I);
      add(Box.createVerticalStrut(8));
      add(rootPointObjGroupContainer_);
      add(Box.createVerticalStrut(4));
      add(buttonPanel);
      add(Box.createVerticalStrut(4));
   }
   
   private void addActionListeners() {
      /**
       * Maxilla Dynamic Callbacks
       */
    
      LeFort1_cb.addActionListener(new ActionListener() { 
         @Override
         public void actionPerformed(ActionEvent ae) {
             // Each osteotomy is selected only if both its radio and the master box are checked;
             // unchecking the master box turns all three off.
             JCheckBox cb = (JCheckBox)ae.getSource();
             LeFort1_1_.setSelected(LeFort1_1_rb.isSelected() && cb.isSelected());
             LeFort1_2_.setSelected(LeFort1_2_rb.isSelected() && cb.isSelected());
             LeFort1_3_.setSelected(LeFort1_3_rb.isSelected() && cb.isSelected());
             
             updateTemplateVisibility(true);
             
             // When none ends up selected, the master box is forced off and the cutting button
             // shows L_UNCUT; otherwise the master box is forced on and the button text is cleared
             // with null. For example, checking the master box while "2 piece" is chosen selects
             // only LeFort1_2_ and takes the else branch.
             if(!LeFort1_1_.isSelected() && !LeFort1_2_.isSelected() && !LeFort1_3_.isSelected()) {
               LeFort1_cb.setSelected(false);
               setNothingSelected(true);
               updateCuttingButtonText(ResImg3D.L_UNCUT);
            } else {
               LeFort1_cb.setSelected(true);
               setNothingSelected(false);
               updateCuttingButtonText(null);
            }

         }
      });
      
      LeFort1_1_rb.addActionListener(new ActionListener() { 
         @Override
         public void actionPerformed(ActionEvent ae) {
             // The clicked radio's osteotomy takes the radio's state and the other two take the
             // opposite, so after a click exactly one osteotomy is selected.
             JRadioButton cb = (JRadioButton)ae.getSource();
             LeFort1_1_.setSelected(cb.isSelected());
             LeFort1_2_.setSelected(!cb.isSelected());
             LeFort1_3_.setSelected(!cb.isSelected());
 
             updateTemplateVisibility(true);
         }
      });

      LeFort1_2_rb.addActionListener(new ActionListener() { 
         @Override
         public void actionPerformed(ActionEvent ae) {
             JRadioButton cb = (JRadioButton)ae.getSource();
             LeFort1_2_.setSelected(cb.isSelected());
             LeFort1_1_.setSelected(!cb.isSelected());
             LeFort1_3_.setSelected(!cb.isSelected());

             updateTemplateVisibility(true);
         }
      });
      
      LeFort1_3_rb.addActionListener(new ActionListener() { 
         @Override
         public void actionPerformed(ActionEvent ae) {
             JRadioButton cb = (JRadioButton)ae.getSource();
             LeFort1_3_.setSelected(cb.isSelected());
             LeFort1_1_.setSelected(!cb.isSelected());
             LeFort1_2_.setSelected(!cb.isSelected());
                          
             updateTemplateVisibility(true);
         }
      });

   }

   

   /**
    * The planes count as visible when segment 2 (held as maxilla) is visible, or else when any of
    * its child segments is visible. For example, a hidden maxilla with one visible child gives
    * true, and a hidden maxilla with no children gives false.
    */
   public void updateTemplateVisibility(boolean repaint) {
      boolean visible = true;
      CBoneSegment maxilla = surgeryContainer_.getSpecificSegment(2);
      // The children are fetched on every call, even when the maxilla itself is visible and the
      // list is not used.
      ArrayList<CBoneSegment> childs = maxilla.getChildSegments(true);
      if(!maxilla.isVisible())
         visible = false;
      if(!visible) {
         boolean childVisible = false;
         for(CBoneSegment segment : childs) {
            if(segment.isVisible()) {
               childVisible = true;
               break;
            }
         }
         visible = childVisible;
      }
 
      updateMaxillaPlanesVisibility(visible, repaint);
   }
   
   /**
    * Returns -1 when no variant is enabled, 1 when all three are, and 0 otherwise. The flags are
    * only ever raised here, so landmarks that disappear between calls do not lower them; only
    * resetOsteotomies does.
    */
   public int checkIfEnabled(ArrayList<AnatomicLandmark> anatomicLandmarks) {
      Point3d center_of_incisive = null;
      Point3d occL = null;
      Point3d occR = null; 
      Point3d occF = null;
      
      // When a landmark type occurs more than once, the last one in the list wins.
      for(AnatomicLandmark sp: anatomicLandmarks) {
         if(sp.getType() == Type.CENTER_OF_UPPER_INCISIVES)
            center_of_incisive = sp.getPoint();
         if(sp.getType() == Type.OCCLUSION_POINT_FRONT)
            occF = sp.getPoint();
         if(sp.getType() == Type.OCCLUSION_POINT_LEFT)
            occL = sp.getPoint();
         if(sp.getType() == Type.OCCLUSION_POINT_RIGHT)
            occR = sp.getPoint();
      }

      // One piece needs only the upper incisive center, while 2 and 3 piece need it plus all three
      // occlusion points. For example, with the incisive center present but the front occlusion
      // point missing, only one piece is enabled and the method returns 0.
      if(center_of_incisive != null)
         enableLeFort1_1_ = true;
      
      if((enableLeFort1_1_) && (occL != null && occF != null && occR != null)) {
         enableLeFort1_2_ = true;
         enableLeFort1_3_ = true; 
      }
      
      if((enableLeFort1_1_ == false) && (enableLeFort1_2_ == false) && (enableLeFort1_3_ == false))
         return -1;
      else if((enableLeFort1_1_) && (enableLeFort1_2_) && (enableLeFort1_3_))
         return 1;      
      
      return 0;
   }
   
   public void resetOsteotomies() {
      // Before init has run, this does nothing and leaves the flags as they are.
      if(initDone_) {
         enableLeFort1_1_ = false;
         enableLeFort1_2_ = false;
         enableLeFort1_3_ = false;
         
         LeFort1_1_.resetOsteotomy();
         LeFort1_2_.resetOsteotomy();
         LeFort1_3_.resetOsteotomy();
      }
   }
   
   /**
    * We set the default selection of osteotomies to be on LeFort1_1_
    */
   public void setDefaultOsteotomies() {
      // Only enabled osteotomies are touched, so when the one piece osteotomy is not enabled,
      // nothing is switched on here.
      if(LeFort1_1_.isEnabled()) {
         LeFort1_cb.setSelected(true);
         LeFort1_1_rb.setSelected(true);
         LeFort1_1_.setSelected(true);
      }
      if(LeFort1_2_.isEnabled()) {
         LeFort1_2_rb.setSelected(false);
         LeFort1_2_.setSelected(false);
      }
      if(LeFort1_3_.isEnabled()) {
         LeFort1_3_rb.setSelected(false);
         LeFort1_3_.setSelected(false);
      }
   }
   
   /**
    * For each enabled osteotomy, its bit in the switch's child mask becomes value when it is
    * selected and false otherwise. For example, with value true and only "2 piece" selected, only
    * LeFort1_2_'s planes are shown.
    */
   public void updateMaxillaPlanesVisibility(boolean value, boolean repaint) {
      if(LeFort1_1_.isEnabled()) {
         BranchGroup bg = LeFort1_1_.getBranchGroup();
         boolean visible = (LeFort1_1_.isSelected()) ? value : false;
         // An osteotomy whose branch group is not yet a child of the switch is skipped, since
         // indexOfChild gives a negative index there.
         if (surgicalPlaneSwitch_.indexOfChild(bg) >= 0) {
            BitSet mask = surgicalPlaneSwitch_.getChildMask();
            mask.set(surgicalPlaneSwitch_.indexOfChild(bg), visible);
            // The edited mask is written back with setChildMask so the switch applies it.
            surgicalPlaneSwitch_.setChildMask(mask);
         }
      }
      if(LeFort1_2_.isEnabled()) {
         BranchGroup bg = LeFort1_2_.getBranchGroup();
         boolean visible = (LeFort1_2_.isSelected()) ? value : false;
         if (surgicalPlaneSwitch_.indexOfChild(bg) >= 0) {
            BitSet mask = surgicalPlaneSwitch_.getChildMask();
            mask.set(surgicalPlaneSwitch_.indexOfChild(bg), visible);
            surgicalPlaneSwitch_.setChildMask(mask);
         }
      }
      if(LeFort1_3_.isEnabled()) {
         BranchGroup bg = LeFort1_3_.getBranchGroup();
         boolean visible = (LeFort1_3_.isSelected()) ? value : false;
         if (surgicalPlaneSwitch_.indexOfChild(bg) >= 0) {
            BitSet mask = surgicalPlaneSwitch_.getChildMask();
            mask.set(surgicalPlaneSwitch_.indexOfChild(bg), visible);
            surgicalPlaneSwitch_.setChildMask(mask);
         }
      }
      
      // The flag tells the ray-tracing panel to refresh its Java 3D scene, while repainting waits
      // for callers that pass repaint; the UI callbacks here always pass true.
      rendererPanelRT_.getRayTracingPanel().m_NeedToUpdateJava3D = true;
      if(repaint)
         rendererPanelRT_.getRayTracingPanel().repaint();
   }
   
   public void attachPlanes() {
      // Only enabled osteotomies attach their plane branch groups; the disabled ones have not been
      // prepared by init.
      if(LeFort1_1_.isEnabled())
         LeFort1_1_.attachPlaneBranchGroup();
      if(LeFort1_2_.isEnabled())
         LeFort1_2_.attachPlaneBranchGroup();
      if(LeFort1_3_.isEnabled())
         LeFort1_3_.attachPlaneBranchGroup();
   }
   
   public void updateDistance(AnatomicLandmark root) {
      double d = 0;
      // 10000 serves as the "no distance" value: a variant counts only when its radio and the
      // master box are both checked and it does not return -1.
      double minDist = 10000f;
      if(LeFort1_1_rb.isSelected() && LeFort1_cb.isSelected()) {
         d = LeFort1_1_.getRootPointMinimumDistanceToOsteotomyPlanes(root);
         if(d != -1 && d < minDist)
            minDist = d;
      }
      
      if(LeFort1_2_rb.isSelected() && LeFort1_cb.isSelected()) {
         d = LeFort1_2_.getRootPointMinimumDistanceToOsteotomyPlanes(root);
         if(d != -1 && d < minDist)
            minDist = d;
      }
      
      if(LeFort1_3_rb.isSelected() && LeFort1_cb.isSelected()) {
            d = LeFort1_3_.getRootPointMinimumDistanceToOsteotomyPlanes(root);
            if(d != -1 && d < minDist) 
               minDist = d;
      }     
           
      // When a distance was found, the annotation shows it formatted by DistanceFormat with " mm"
      // added. When every candidate was skipped, returned -1 or reached 10000 or more, it shows
      // "NaN".
      if(minDist < 10000.0f) {
         String result = (DistanceFormat.format(minDist) + " mm");
         root.getCAnnotation().setMeasurementResult(result);
         
      } else {
         root.getCAnnotation().setMeasurementResult("NaN");
      }
         
   }
   
   public void resetPlaneColor() {
      // Colors are reset on all three osteotomies, whether or not they are enabled.
      LeFort1_3_.resetPlaneColors();
      LeFort1_2_.resetPlaneColors();
      LeFort1_1_.resetPlaneColors();
   }
}
