package belsatec.ui;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ModelChangeListener;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;

import sellemex.iserver.IImagingProxy;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.typesg.ImageInfo;

import solmetra.types.CUser;

public class ImageControl extends JPanel implements IAdjustListener, IUndoListener, ActionStateChangeListener,
      ModelChangeListener {

   private IImagingProxy m_ImagingProxy;

   protected ImageView m_ImageView;

   /**
    * Views that share an operation; image operations loop over all of them, while m_ImageView
    * alone decides whether to start.
    */
   private ArrayList<ImageView> m_ImageViewStack = new ArrayList<ImageView>();

   protected TitlePanel m_TitlePanel;

   private JPanel m_PrevNextPanel;

   private JPanel m_PrevNextStudyPanel;

   private JPanel m_StudyToolBarPanel;

   private JButton m_ButtonMaximize;

   private boolean m_Maximized;

   protected JButton m_ButtonProperties;

   protected JToggleButton m_ButtonPseudoColors;

   protected JToggleButton m_ButtonOptimizeContrast;

   private LinkedList<AbstractButton> m_Buttons;

   public boolean m_ShowTitlePanel;

   public MultiImageFrame m_Parent;

   protected Frame m_ParentFrame;

   private UndoController m_UndoController;

   /**
    * Radius and amount used for every unsharp mask operation this panel adds.
    */
   private int m_nSharpenFilterRadius = 3;

   private double m_SharpenFilterAmount = 1.3;

	private ImgPropertiesDlg m_PropertiesDlg;
   
   /**
    * When true, new text and line annotations record an undo step in the SMILEDESIGN undo manager,
    * and calibration turns on panning.
    */
   public boolean SMILEDESIGN;

   boolean m_IsFullScreenMode = false;

   public void applyUnsharpMaskFilter() {

      // The adjustment dialog is closed before filtering, and each view gets its own filter
      // operation with adjustmentDone called once per view.
      closeAdjustmentDlg();
      // Check to see if there are other selected images that also need
      // this applied.
      if (m_ImageViewStack != null) {
         for (ImageView imageView : m_ImageViewStack) {
            if (imageView != null) {
               CDecodedImage cdimage = imageView.getViewImage();
               boolean op8bit = true;
               // Operation 9: unsharp mask filter
               CImageOp cimageOp = new CImageOp(9, getActiveROI());
               cimageOp.setFilterRadius(m_nSharpenFilterRadius);
               cimageOp.setFilterAmount(m_SharpenFilterAmount);
               cdimage.addImageOp(cimageOp, true);
               adjustmentDone();
            }
         }
      }

   }

   // Optimize Contrast
   public void optimizeContrast(boolean bOptimizeContrast) {

      // Without an active image nothing is changed, even for other views in the stack.
      if (m_ImageView == null || m_ImageView.getViewImage() == null) {
         return;
      }

      if (m_ImageViewStack != null) {
         for (ImageView imageView : m_ImageViewStack) {
            if (imageView.getViewImage() != null) {
               (imageView.getViewImage()).setOptimizeContrast(bOptimizeContrast);
            }
         }
      }

      // When optimization is switched off, the cached display of the active view and its image is
      // dropped so the plain image is drawn again.
      if (!bOptimizeContrast) {
         CDecodedImage img = m_ImageView.getViewImage();
         img.resetDisplayImage();
         m_ImageView.resetDisplayImage();
      }

      setOptContrastMode(bOptimizeContrast, true);
      repaintFrame(true);
   }

   public void optimizeContrastUpdateRefPoint(Point p) {

      // A null point leaves the views unchanged, but the frame is still repainted.
      if (m_ImageViewStack != null && p != null) {
         for (ImageView imageView : m_ImageViewStack) {
            if (imageView.getViewImage() != null) {
               (imageView).setOptimizeContrastLastPoint(p);
            }
         }
      }

      repaintFrame(true);
   }

   // Show Pseudo colors
   public void showPseudocolors(boolean bSelected) {

      // Pseudocolors are supported only by grayscale images
      if (bSelected && m_ImageView != null && m_ImageView.isRGBImage()) {
         // Only turning pseudocolors on is blocked for RGB images, so an RGB image can still be
         // switched off.
         JOptionPane.showMessageDialog(getDialogParent(), ResImg.MSG_GRAYSCALE_ONLY, ResImg.TIP_PSEUDOCOLORS,
               JOptionPane.WARNING_MESSAGE);
         return;
      }

      if (m_ImageView != null && m_ImageView.getViewImage() != null) {
         boolean newState = (bSelected != (m_ImageView.getViewImage()).isPseudoColored());
         if (m_ImageViewStack != null) {
            for (ImageView imageView : m_ImageViewStack) {
               if (imageView.getViewImage() != null) {
                  (imageView.getViewImage()).setPseudoColored(bSelected);
               }
            }
         }
      }
      repaintFrame(true);
   }

   @Override
   public void revertToOriginalDone() {

      CDecodedImage cdimage = m_ImageView.getViewImage();
      if (cdimage != null) {

         // The toggle buttons are cleared so the tool bar matches the reverted image.
         if (m_ButtonOptimizeContrast != null) {
            m_ButtonOptimizeContrast.setSelected(false);
         }
         if (m_ButtonPseudoColors != null) {
            m_ButtonPseudoColors.setSelected(false);
         }
         cdimage.setModifiedFlag();
         repaintFrame();
         m_ImageView.resetDisplayImage();
         updateUndoRedoStatus();
         repaint();
      }
      // This runs even when no image is loaded.
      refreshMainFrameMode();
   }

   public void revertToOriginal() {

      if (m_ImageView != null) {
         m_ImageView.getViewImage();
         // The controller is handed the current images before every undo, redo or revert, so it
         // acts on the views shown now.
         setUndoControllerImages();
         m_UndoController.revertToOriginal();
      }
   }

   /**
    * Assigning and moving need the parent frame as well as a loaded image; delete and inactivate
    * only need the image.
    */
   private void assignPhoto() {

      if (m_Parent != null && m_ImageView != null) {
         if (m_ImageView.getViewImage() != null && m_ParentFrame != null) {
            m_Parent.assignPhoto(this);
         }
      }
   }

   private void moveImage() {

      if (m_Parent != null && m_ImageView != null) {
         if (m_ImageView.getViewImage() != null && m_ParentFrame != null) {
            m_Parent.moveImage(this);
         }
      }
   }

   private void deleteImage() {

      if (m_Parent != null && m_ImageView != null) {
         if (m_ImageView.getViewImage() != null) {
            m_Parent.deleteImage(this);
         }
      }
   }

   private void inactivateImage() {

      if (m_Parent != null && m_ImageView != null) {
         if (m_ImageView.getViewImage() != null) {
            m_Parent.inactivateImage(this);
         }
      }
   }

   @Override
   public void undoDone() {

      if (m_ImageView != null) {
         m_ImageView.resetDisplayImage();
         updateUndoRedoStatus();
         repaint();
      }
   }

   @Override
   public void redoDone() {

      if (m_ImageView != null) {
         m_ImageView.resetDisplayImage();
         updateUndoRedoStatus();
         repaint();
      }
   }

   public void editUndo() {

      if (m_ImageView != null) {
         m_ImageView.getViewImage();
         setUndoControllerImages();
         m_UndoController.undo();
      }
   }

   public void editRedo() {

      if (m_ImageView != null) {
         m_ImageView.getViewImage();
         setUndoControllerImages();
         m_UndoController.redo();
      }
   }

   /**
    * Tool bar, mode, history dialog and type 53 annotations are cleared first. The parent is told
    * only when an image is loaded, but close() always runs.
    */
   private void closeImage() {

      CDecodedImage image = null;
      setIpToolBarVisible(false);
      setDefaultMode();
      closeOpHistoryDlg();
      removeAnnosOfType(53);

      if (m_ImageView != null) {
         image = m_ImageView.getViewImage();
      }

      if (m_Parent != null && image != null) {
         m_Parent.removeImageCtrl(this, image);
      }

      close();
   }

   /**
    * Unlike closeImage, this leaves removal and closing of every control, this one included, to
    * the parent.
    */
   private void closeAllImages() {

      CDecodedImage image = null;
      setIpToolBarVisible(false);
      setDefaultMode();
      closeOpHistoryDlg();
      removeAnnosOfType(53);

      if (m_ImageView != null) {
         image = m_ImageView.getViewImage();
      }

      if (m_Parent != null) {
         m_Parent.removeAllImageCtrl();
      }

   }

   public void toggleMaximize(boolean toggleParent) {

      if (m_Parent != null && toggleParent) {
         // The parent can refuse by returning false, and then nothing changes. With toggleParent
         // false only this panel's own state flips.
         if (!m_Parent.maximizeImageCtrl(this)) {
            return;
         }
      }

      if (!m_Maximized) {

         m_Maximized = true;
         // m_PrevNextPanel must already exist, because it is used here without a null check.
         m_PrevNextPanel.setVisible(true);

         if (m_ButtonMaximize != null) {
            m_ButtonMaximize.setIcon(ResUI.loadImageIcon("i_minimize_primary.png", true));
            m_ButtonMaximize.setRolloverIcon(ResUI.loadImageIcon("i_minimize_selected.png", true));
            m_ButtonMaximize.setSelectedIcon(ResUI.loadImageIcon("i_minimize_selected.png", true));
            m_ButtonMaximize.setToolTipText(ResImg.TIP_IMAGE_RESTORE);
         }

         // The image is fitted to the new size only when maximizing; restoring keeps the current
         // zoom.
         m_ImageView.zoomToFit();
         m_ImageView.resized(true);

      } else {

         m_Maximized = false;
         m_PrevNextPanel.setVisible(false);

         if (m_ButtonMaximize != null) {
            m_ButtonMaximize.setIcon(ResUI.loadImageIcon("i_maximize_primary.png", true));
            m_ButtonMaximize.setRolloverIcon(ResUI.loadImageIcon("i_maximize_selected.png", true));
            m_ButtonMaximize.setSelectedIcon(ResUI.loadImageIcon("i_maximize_selected.png", true));
            m_ButtonMaximize.setToolTipText(ResImg.TIP_IMAGE_MAXIMIZE);
         }
      }
   }

   public void setMaximizeFullScreen(boolean toggleParent) {

      // The flag is set even when there is no parent, and nothing in this class clears it.
      m_IsFullScreenMode = true;

      if (m_Parent != null) {
         m_Parent.maximizeFullScreenImageCtrl(this);
      }
   }

   private void setAlignments() {

      if (m_ImageView != null && m_ImageView.getViewImage() != null) {

         // Retrieve values
         int alignX = m_ImageView.getAlignmentX();
         int alignY = m_ImageView.getAlignmentY();

         // Show alignment dialog
         AlignmentDlg alDlg = new AlignmentDlg(m_ParentFrame, this, alignX, alignY);

         // The return value is read right after setVisible, which relies on the dialog blocking
         // until it is closed.
         alDlg.setVisible(true);
         if (alDlg.getReturnValue() == JOptionPane.OK_OPTION) {
            alignX = alDlg.getAlignX();
            alignY = alDlg.getAlignY();

            // Alignment read from the active view is applied to every view in the stack.
            if (m_ImageViewStack != null) {
               for (ImageView imageView : m_ImageViewStack) {
                  if (imageView != null) {
                     imageView.setAlignmentX(alignX);
                     imageView.setAlignmentY(alignY);
                  }
               }
            }

            // Repaint frame
            repaintFrame();
         }
      }
   }

   private void showProperties() {

      showProperties(-1);
   }

   /**
    * A tab of 0 or less keeps the dialog's default tab; the no-argument overload passes -1.
    * Nothing opens when the stack is empty or the active view has no image.
    */
   protected void showProperties(int tab) {

      CDecodedImage cdimage = null;
      ArrayList<CDecodedImage> cdimageStack = new ArrayList<CDecodedImage>();

      if (m_ImageViewStack != null && !m_ImageViewStack.isEmpty()) {
         if (m_ImageView == null || m_ImageView.getViewImage() == null) {
            return;
         }
      } else {
         return;
      }

      cdimage = m_ImageView.getViewImage();
      // Aquire values to determine if values have changed through the
      // dialogue!
      ImageInfo imageInfo = cdimage.getCImage().getImageInfo();
      // These values are captured before the dialog opens, and imageInfo is read again after it
      // closes, so a rotation or mirror change is detected only if the dialog edits this same
      // ImageInfo object.
      int rotAngle = imageInfo.getRotationAngle();
      int isMirrored = imageInfo.getIsMirrored();

      int type = imageInfo.getImageType();

      CUser cuser = m_Parent != null ? m_Parent.getUser() : null;


      // One view, or study mode with a non-SmartPan image, edits only the active image. Otherwise
      // the dialog gets every non-null image in the stack and the active image's index.
      if (m_ImageViewStack.size() == 1
            || (m_Parent != null && m_Parent.isInStudyMode() && !cdimage.getCImage().isSmartPanImage())) {
         cdimageStack.add(cdimage);
         m_PropertiesDlg = new ImgPropertiesDlg(m_ParentFrame, m_ImagingProxy, m_ButtonProperties, cuser, cdimage);
      } else {
         for (ImageView imageView : m_ImageViewStack) {
            CDecodedImage cdi = imageView.getViewImage();
            if (cdi != null) {
               cdimageStack.add(cdi);
            }
         }
         m_PropertiesDlg = new ImgPropertiesDlg(m_ParentFrame, m_ImagingProxy, m_ButtonProperties, cuser, cdimageStack,
               getImageIndexInStack(cdimage.getCImage(), cdimageStack.size()));
      }

      if (tab > 0) {
         m_PropertiesDlg.setActiveTab(tab);
      }
      m_PropertiesDlg.setVisible(true);
      if (m_PropertiesDlg.getReturnValue() == JOptionPane.OK_OPTION) {

         boolean repaint = false;

         // Changes are applied only when the dialog left the image dirty and a parent exists,
         // which also keeps the m_Parent calls below from seeing null.
         if (cdimage.getCImage().isDirty() && m_Parent != null) {

            if (imageInfo.getRotationAngle() != rotAngle || imageInfo.getIsMirrored() != isMirrored) {
               // Mirror and rotation information have changed. Force
               // the image to get regenerated immediately.
					m_ImageView.resetDisplayImage();

               // Every image passed to the dialog is regenerated, not just the active one, since
               // the dialog may have changed all of them.
               for (CDecodedImage cdi : cdimageStack) {
                  cdi.setModifiedFlag();
                  cdi.regenerateImage();
               }
               repaint = true;
            }

            if (type != cdimage.getImageType()) {
               // Image type has changed. Reset the display image so that
               // it is generated again on the next paint.
               m_ImageView.resetDisplayImage();
               repaint = true;
            }

            // Update Title Panel
            String text = m_ImageView.getImageTitle();

            if (m_ShowTitlePanel) {
               boolean isstudyview = (m_Parent.getStudy() != null);
               m_TitlePanel.setImageTitle(isstudyview, text, m_ImageView.getImageEval(),
                     m_ImageView.getImageComment(), cdimage.getToothSelection(), m_ImageView.isMirrored(), false, false);
            }
            // Update other Title Panels.
            boolean isClosing = false;
            if (m_Parent != null) {
               for (CDecodedImage cdi : cdimageStack) {
                  m_Parent.updateImage(cdi, false);
               }
            }

            if (repaint) {
               if (m_Parent != null) {
                  // Weights are recomputed only when the displayed image itself changed; a
                  // title-only change just updates the titles.
                  m_Parent.setWeights();
               }
               repaint();
            }
         }
      }

      if (cdimageStack != null) {
         cdimageStack.clear();
         cdimageStack = null;
      }
   }

   private void addTextAnnotation(int x, int y) {

      // Clicks outside the image are ignored, and an empty or cancelled entry adds nothing.
      if (m_ImageView.pointInImage(x, y)) {
         String inputValue = JOptionPane.showInputDialog(getDialogParent(), null,
               "Text Annotation", JOptionPane.PLAIN_MESSAGE);
         if (inputValue != null && inputValue.length() > 0) {
            inputValue = UITools.limitLengthOfAnnotationText(inputValue);
            m_ImageView.addTextAnnotation(x, y, inputValue);
            repaintFrame();

            // Record undo history step for the new annotation
            if(SMILEDESIGN && m_ImageView.getCImage() != null && m_ImageView.getCImage().getCAnnotations() != null){
               // This relies on the add call having put the new annotation at the end of the
               // annotation list.
               CAnnotation lastAnn = (CAnnotation) m_ImageView.getCImage().getCAnnotations().getLast();
               UndoHistoryAnnotations.createUndoHistoryStep(this, lastAnn,
                     UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN"));
            }

           updateAnnotationBrowser();
         }
      }
   }

   private void editTextAnnotation(CAnnotation cann) {

      Icon icon = null;
      Object[] selectionValues = null;
      Object input = JOptionPane.showInputDialog(getDialogParent(), null,
            "Edit Text Annotation", JOptionPane.PLAIN_MESSAGE, icon,
            selectionValues, cann.getText());
      String inputValue = (input != null) ? (String) input : null;

      // Cancel, empty text or unchanged text leave the annotation alone, so it cannot be edited
      // down to empty.
      if (inputValue != null && inputValue.length() > 0 && !inputValue.equals(cann.getText())) {
         inputValue = UITools.limitLengthOfAnnotationText(inputValue);
         cann.setText(inputValue);
         repaintFrame();
         updateAnnotationBrowser();
      }
   }

   private void addHorizLineAnnotation(int x, int y) {

      if (m_ImageView.pointInImage(x, y)) {
         m_ImageView.addHorizLineAnnotation(y);
         repaintFrame();

         // Record undo history step for the new annotation
         if(SMILEDESIGN && m_ImageView.getCImage() != null && m_ImageView.getCImage().getCAnnotations() != null){
            CAnnotation lastAnn = (CAnnotation) m_ImageView.getCImage().getCAnnotations().getLast();
            UndoHistoryAnnotations.createUndoHistoryStep(this, lastAnn,
                  UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN"));
         }
      }
   }

   private void addVertLineAnnotation(int x, int y) {

      if (m_ImageView.pointInImage(x, y)) {
         m_ImageView.addVertLineAnnotation(x);
         repaintFrame();

         // Record undo history step for the new annotation
         if(SMILEDESIGN && m_ImageView.getCImage() != null && m_ImageView.getCImage().getCAnnotations() != null){
            CAnnotation lastAnn = (CAnnotation) m_ImageView.getCImage().getCAnnotations().getLast();
            UndoHistoryAnnotations.createUndoHistoryStep(this, lastAnn,
                  UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN"));
         }
      }
   }

   private void addCalibration(double length) {

      // The pixel length is shown rounded to a whole number with Locale.US, e.g. 123.6 becomes
      // "124".
      String text = ResImg.L_LENGTH_IN_PIXELS + (String.format(Locale.US, "%.0f", length) + "\n") + ResImg.L_LENGTH_IN_MM
            + " ";
      String inputValue;
		CDecodedImage cdimage = null;

      if (m_ImageView != null) {
         if ((cdimage = m_ImageView.getViewImage()) != null) {
            CImage cimage = cdimage.getCImage();

            // The prompt repeats until a number is parsed and stored or the user cancels; cancel
            // returns without repainting.
            while (true) {
               inputValue = JOptionPane.showInputDialog(getDialogParent(), text, ResImg.T_REFERENCE_LENGTH, JOptionPane.PLAIN_MESSAGE);

               if (inputValue == null) {
                  return;
               }
               double refLength = -1;

               try {
                  // The scale is reference length divided by pixel length, e.g. 50 mm over 200
                  // pixels gives 0.25. A length of zero gives Infinity or NaN rather than an
                  // exception, and negative input is accepted.
                  refLength = (Double) Double.valueOf(inputValue);
                  double scale = refLength / length;
                  // Attribute 20: image scale
                  cimage.replaceAttribute(20, scale);
                  setDefaultMode();

                  if (SMILEDESIGN) {
                     RxLogWriter.LOG.debug("after calib, Mode, SD, enable pan on right button");
                     ensurePanListener(1);
                  }
                  break;
               } catch (Throwable e) {
                  JOptionPane.showMessageDialog(getDialogParent(), RxText.E_INVALID_INPUT,
                        ResImg.T_REFERENCE_LENGTH, JOptionPane.ERROR_MESSAGE);
               }
            }

            repaint();
         }
      }
   }

   /**
    * Does nothing if the button list has not been created.
    */
   private void enableButtons(boolean enable) {

      if (m_Buttons != null) {

         for (AbstractButton btn : m_Buttons) {
            btn.setEnabled(enable);
         }
      }
   }

   /**
    * Builds the previous and next study-image buttons and the study title tool bar with
    * properties, full screen and diagnosis buttons.
    */
   protected void createStudyToolbarPanel() {

      JButton nextbtn;

      m_StudyToolBarPanel = PanelFactory.createEmptyPanel(SwingConstants.HORIZONTAL);
      m_StudyToolBarPanel.setOpaque(false);

      Action action = null;
      action = new AbstractAction() {

         @Override
         public void actionPerformed(ActionEvent e) {

            prevStudyImage();
         }
      };

      JButton prevbtn = UITools.createButton(action, ResUI.loadIcon("i_arrow_left_primary.png"),
            ResUI.loadIcon("i_arrow_left_selected.png"), ResUI.loadIcon("i_arrow_left_selected.png"), ResImg.L_PREV_STUDY_IMAGE, "ResImg.L_PREV_STUDY_IMAGE", new Dimension(16,
                  16));

      action = new AbstractAction() {

         @Override
         public void actionPerformed(ActionEvent e) {

            nextStudyImage();
         }
      };

      nextbtn = UITools.createButton(action, ResUI.loadIcon("i_arrow_right_primary.png"),
            ResUI.loadIcon("i_arrow_right_selected.png"), ResUI.loadIcon("i_arrow_right_selected.png"), ResImg.L_NEXT_STUDY_IMAGE, "ResImg.L_NEXT_STUDY_IMAGE", new Dimension(
                  16, 16));

      m_PrevNextStudyPanel = PanelFactory.createEmptyPanel(SwingConstants.HORIZONTAL);
      m_PrevNextStudyPanel.setOpaque(false);
      prevbtn.setOpaque(false);
      nextbtn.setOpaque(false);

      m_PrevNextStudyPanel.add(prevbtn);
      m_PrevNextStudyPanel.add(nextbtn);
      m_PrevNextStudyPanel.add(Box.createHorizontalStrut(8));

      LinkedList<AbstractButton> tb = new LinkedList<AbstractButton>();
      
      action = new AbstractAction() {

         @Override
         public void actionPerformed(ActionEvent e) {

            showProperties();
         }
      };
      
      JButton m_ButtonProperties = UITools.createButton(action, ResUI.loadIcon("i_image_properties_primary.png"),
            ResUI.loadIcon("i_image_properties_selected.png"), ResUI.loadIcon("i_image_properties_selected.png"), ResImg.TIP_IMAGE_PROPERTIES,
            "ResImg.TIP_IMAGE_PROPERTIES", new Dimension(16, 16));
      
      tb.add(m_ButtonProperties);      
      
      action = new AbstractAction() {
         @Override
         public void actionPerformed(ActionEvent e) {
            setMaximizeFullScreen(true);      
         }
      };      
      JButton m_ButtonMaximizeFullScreen = UITools.createButton(action, ResUI.loadIcon("i_expand_primary.png"),
            ResUI.loadIcon("i_expand_selected.png"), ResUI.loadIcon("i_expand_selected.png"), ResImg.L_FULLSCREENMODE_TOOLTIP,
            "ResImg.L_FULLSCREENMODE_TOOLTIP", new Dimension(16, 16));      
      tb.add(m_ButtonMaximizeFullScreen);
      
      action = new AbstractAction() {
         
         @Override
         public void actionPerformed(ActionEvent e) {

            // Opens the properties dialog on tab 1 rather than the default tab.
            showProperties(1);
         }
      };
      JButton m_ButtonDProperties = UITools.createButton(action, ResUI.loadIcon("i_note_primary.png"),
            ResUI.loadIcon("i_note_selected.png"), ResUI.loadIcon("i_note_selected.png"), ResImg.TIP_IMAGE_DIAGNOSE,
            "ResImg.TIP_IMAGE_DIAGNOSE", new Dimension(16, 16));
      
      tb.add(m_ButtonDProperties);

      // The tool bar id is registered before createToolBarPanel is called with that same id.
      RomexisToolBar.registerMainToolBar(m_StudyToolBarPanel, RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_STUDY_TITLE,
            ResBase.L_TOOLBAR_2DIMAGING_TITLE);

      JPanel buttons = RomexisToolBar.createToolBarPanel("STUDY TITLE", tb, -1,
            RomexisToolBar.TOOLBAR_MAIN_2DIMAGING_STUDY_TITLE, RomexisToolBar.TOOLBAR_SUB_2DIMAGING_STUDY_TITLE_S1,
            true, false);
      buttons.setOpaque(false);
      m_StudyToolBarPanel.add(buttons);

      // The study navigation panel starts hidden.
      m_PrevNextStudyPanel.setVisible(false);
   }

}
