package torrotor.surgery;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

import belsatec.uikit.RxDialog;

import sellemex.surgery.SegmentRotationEntity;

/**
 * Modeless dialog showing the landmark movements of an analysis panel.
 */
public class AnalysisDialog extends RxDialog
{
  private AnalysisPanel analysisPanel_;
  private SurgeryUI ui_;
  
  /**
   * Construct the dialog around the given analysis panel.
   *
   * @param window owner frame
   * @param ui surgery UI notified when the dialog is closed
   * @param analysisPanel panel shown in the dialog
   */
  public AnalysisDialog(JFrame window, SurgeryUI ui, AnalysisPanel analysisPanel)
  {
    super(window, "Landmark movements ", false, false, true);
    setResizable(true);
    
    setVisible(false);
    // Modeless, so the surgery view stays usable while landmark movements are shown.
    setModalityType(Dialog.ModalityType.MODELESS);
    setFocusable(false);

    analysisPanel_ = analysisPanel;
    ui_ = ui;
    // Closing goes to the surgery UI instead of hiding the dialog here.
    m_CloseButton.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent ae)
      {
        ui_.setShowAnalysisPanel(false);
      }
    });
    
    JScrollPane sp = new JScrollPane(analysisPanel_);
    sp.setOpaque(false);
    sp.getViewport().setOpaque(false);
    sp.setViewportBorder(null);
    sp.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
    add(sp);
  }
  
  /**
   * Set if the panel is visible or not.
   *
   * @param sre entity whose rows are selected in the panel
   * @param value visible=true, not visible=false
   */
  public void setDialogVisible(SegmentRotationEntity sre, boolean value)
  {
    if (value == true)
    {
      // Refreshes the rows and packs before showing, so the size fits the new content.
      analysisPanel_.updateLandmarkMovementDialog();
      pack();
    }
    // setVisible is only called when the visibility actually changes.
    if (value != isVisible())
    {
      setVisible(value);
    }
    // The selection is applied even when the dialog is being hidden.
    analysisPanel_.setSelectedRows(sre);
  }
  
  @Override
  protected void onOK()
  {
  
  }
  
  @Override
  public void onCancel()
  {
  }
  
  @Override
  protected int getHelpCode()
  {
    return -1;
  }
}
