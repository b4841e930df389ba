/*
 * Drives a modal dialog that arms exposures on a device selected through DidapiWrapper. For each
 * finished exposure, it stamps the next free image of the imaging plan and saves it through the
 * imaging proxy. When the window opens, ExpListener queues initExposure on the event thread, which
 * selects the device and starts a Swing timer that calls pollDidapi every POLL_INTERVAL
 * milliseconds. pollDidapi alternates between checking ExposureDone while armed and re-arming with
 * ExposureEnabled, counting saved exposures against the plan's free count. OK and Cancel both end
 * in done, which stops the timer and releases the device.
 */
package renvitec.capture;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.res.RxText;
import ralradex.tools.RxDateTime;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.iserver.IImagingProxy;
import sellemex.types.CImagingPlan;
import sellemex.typesg.PlanImage;

import solmetra.types.CPatient;
import solmetra.types.CUser;

import branovo.DidapiWrapper;

public class DidapiPspExposureDlg extends RxDialog 
{
  /**
   * Polling period and initial timer delay in milliseconds, also used as the pause after an
   * exposure is reported done.
   */
  private static final int POLL_INTERVAL = 500;

  private final Frame           m_FrameOwner;
  private final IImagingProxy  m_ImagingProxy;
  private final CPatient        m_CPatient;
  private final CUser           m_CUser;
  private final DidapiWrapper   m_DidapiWrapper;
  private final CImagingPlan    m_CImagingPlan;

  private Timer m_DidapiTimer;

  /**
   * m_bInitialized makes initExposure run once, m_bDeviceSelected tells done whether the device
   * must be disarmed and released, and m_bInPollDidapi blocks nested polls.
   */
  private volatile boolean m_bInitialized    = false;
  private volatile boolean m_bDeviceSelected = false;
  private volatile boolean m_bInPollDidapi   = false;
  private volatile boolean m_bGrabReady      = false;
  private volatile boolean m_bWaitReady      = false;
  private volatile boolean m_bWaitExp        = false;

  /**
   * Upper bound on exposures when a plan is present; m_NumExposure counts the ones saved so far.
   */
  private final int m_MaxExposure;
  private int m_NumExposure = 0;

  /**
   * True from a successful ExposureEnabled(1) until the matching completion has been handled.
   */
  private boolean m_ExpEnabled = false;
  
  private JTextField m_ExpLeftField = new JTextField(2);

  
  public DidapiPspExposureDlg(Frame       frameOwner,
                              Component   source,
                              String      title,
                              IImagingProxy  imagingProxy,
                              CImagingPlan   cimagingPlan,
                              CPatient    cpatient,
                              CUser       cuser,
                              DidapiWrapper   didapiWrapper)
  {
    super(frameOwner, title, true);

    m_FrameOwner = frameOwner;
    m_ImagingProxy  = imagingProxy;
    m_CImagingPlan  = cimagingPlan;
    m_CPatient      = cpatient;
    m_CUser         = cuser;
    m_DidapiWrapper = didapiWrapper;

    // Without a plan the limit is 0, and only the plan-less branch of pollDidapi keeps re-arming.
    m_MaxExposure = (m_CImagingPlan != null) ? 
                     m_CImagingPlan.getFreeCount(3) : 0;

    create_GUI();

    resizeDlg(source, 280, 120);

    addWindowListener(new ExpListener());
  }
  
  @Override
  protected int getHelpCode()
  {
    return 422;
  }
  
  private void create_GUI()
  {
    Container cont = getContentPane();

    JPanel panel2 = createOkCancelPanel();
    panel2.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 2));
    m_ButtonOK.setText(RxText.L_DONE);
    
    JTextField maxExpField = new JTextField(2);
    maxExpField.setEditable(false);
    maxExpField.setFocusable(false);
    
    m_ExpLeftField.setEditable(false);
    m_ExpLeftField.setFocusable(false);
    m_ExpLeftField.setBackground(Color.WHITE);
    
    // With no plan or no free images, both count fields stay empty.
    if (m_MaxExposure > 0)
    {
      String maxExp = Integer.toString(m_MaxExposure);
      maxExpField.setText(maxExp);
      m_ExpLeftField.setText(maxExp);
    }
    
    String [] labels = {"Maximum number of exposures", "Number of exposures left"};
    JTextField [] fields = {maxExpField, m_ExpLeftField};
    JPanel panel = PanelFactory.createInputPanel(labels, fields, null);
        
    JPanel panel3 = PanelFactory.createEmptyPanel(0);
    panel3.add(Box.createHorizontalGlue());
    panel3.add(panel);
    panel3.add(Box.createHorizontalGlue());
    
    cont.add(Box.createVerticalGlue());
    cont.add(panel3);
    cont.add(Box.createVerticalGlue());
    cont.add(panel2, BorderLayout.SOUTH);
        
    // Cancel is hidden, so the visible way out is the relabelled OK button.
    m_ButtonCancel.setVisible(false);
    
    pack();
  }
  
  private void done()
  {
    // The timer is stopped first so no poll runs while the device is being disarmed and released.
    if ((m_DidapiTimer != null) && (m_DidapiTimer.isRunning()))
      m_DidapiTimer.stop();

    if (m_bDeviceSelected)
    {
      m_DidapiWrapper.ExposureEnabled((short)0);
      m_DidapiWrapper.unselectDevice();
    }
    
    dispose();
  }

  @Override
  protected void onOK()
  {
    done();
  }

  @Override
  protected void onCancel()
  {
    done();
  }

  /**
   * Returns false and closes the dialog when no device is found; a repeat call after success
   * returns true at once.
   */
  protected boolean initExposure()
  {
    if (m_bInitialized)
    {
      return true;
    }

    short ret =  m_DidapiWrapper.findAndSelectDevice((short)3);

    if (ret != 1)
    {
      JOptionPane.showMessageDialog(this,
                                    ResImg.E_MSG_FAILED_TO_FIND_DEVICE,
                                    ResImg.T_DIDAPI_ERROR,
                                    JOptionPane.ERROR_MESSAGE);

      done();
      return (false);
    }

    m_bDeviceSelected = true;
    
    ActionListener timerActionListener = new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Skips a tick while an earlier poll is still running, for example while one of its
        // message dialogs keeps the event loop turning.
        if (! m_bInPollDidapi)
        {
          m_bInPollDidapi = true;

          pollDidapi();

          m_bInPollDidapi = false;
        }
      }
    };
    m_DidapiTimer = new Timer(POLL_INTERVAL, timerActionListener);
    m_DidapiTimer.setInitialDelay(POLL_INTERVAL);
    
    m_bInitialized = true;
    
    m_DidapiTimer.start();
        
    return true;
  }

  /**
   * Called only from the timer. Returns false only when saving an exposure fails; the timer was
   * stopped just before, so polling then ends and no further exposure is armed.
   */
  protected boolean pollDidapi()
  {
    short flag;
    short [] done = new short [1];

    // test for all done
    if (m_ExpEnabled)
    {
      // Reset before the call so that a call which writes nothing reads as not done.
      done[0] = 0;
      m_DidapiWrapper.ExposureDone(done);

      if (done[0] > 0)
      {
        flag = (short)0;
        m_DidapiWrapper.ExposureEnabled(flag);

        try
        {
          // Waits one period after disarming before the plan is updated; this runs on the event
          // thread, so the dialog does not repaint meanwhile.
          Thread.sleep(POLL_INTERVAL);
        }
        catch (Throwable t) { }

        if (m_CImagingPlan != null)
        {
          // Stops polling while the plan is updated and any message dialog is shown; the re-arm
          // step below restarts it.
          m_DidapiTimer.stop();
          
          // Find Free PlanImage
          PlanImage currentPlanImage = m_CImagingPlan.findFreeImage(3, 0, 0);

          if (currentPlanImage == null)
          {
            String msg = "Internal Error: Failed to get free imaging plan";
            JOptionPane.showMessageDialog(this, msg, "Error", JOptionPane.ERROR_MESSAGE);
            msg += ". PatientID " + m_CPatient.getPersonID();
            RxLogWriter.LOG.info(msg, true);
            return false;
          }

          // Copy taken before any change, passed alongside the modified image so the proxy
          // receives both the old and new state.
          PlanImage oldImage = new PlanImage(currentPlanImage);

          // Update changes
          RxDateTime dateTime = RxTimeTools.getRxDateTime();

          currentPlanImage.setExposureDate(dateTime.m_Date);
          currentPlanImage.setExposureTime(dateTime.m_Time);

          currentPlanImage.setUpdatedBy(m_CUser.getPersonID());
          currentPlanImage.setUpdatedDate(dateTime.m_Date);
          currentPlanImage.setUpdatedTime(dateTime.m_Time);

          try
          {
            // Update Imaging Plan
            m_ImagingProxy.updatePlanImage(oldImage, currentPlanImage);
          }
          catch (Throwable t)
          {
            String msg = "Failed to update imaging plan";
            JOptionPane.showMessageDialog(this, msg, RxText.T_ERR_DB, JOptionPane.ERROR_MESSAGE);
            msg += "\n" + t;
            RxLogWriter.LOG.info(msg, true);
            return false;
          }

          // Example: with a free count of 3, the field reads 2 after the first saved exposure, and
          // after the third the re-arm condition fails, so the device stays disarmed.
          m_NumExposure += 1;
          
          SwingUtilities.invokeLater(new Runnable()
          {
            @Override
            public void run()
            {
              int expLeft = m_MaxExposure - m_NumExposure;
              m_ExpLeftField.setText(Integer.toString(expLeft));
            }
          });
        }

        // Cleared even without a plan, so the step below re-arms the device on this same poll.
        m_ExpEnabled = false;
      }
    }

    // enable the next exposure
    if ((! m_ExpEnabled) && ((m_NumExposure < m_MaxExposure) || (m_CImagingPlan == null)))
    {
      // Reached when nothing is armed and either the limit is not yet hit or there is no plan to
      // count against; if ExposureEnabled does not return 1, m_ExpEnabled stays false and arming
      // is retried on a later tick while the timer runs.
      flag = (short)1;
      if ((m_DidapiWrapper.ExposureEnabled(flag)) == 1)
      {
        m_ExpEnabled = true;
        
        if (! m_DidapiTimer.isRunning())
          m_DidapiTimer.start();
      }
    }

    return true;
  }

  class ExpListener extends WindowAdapter
  {
    @Override
    public void windowOpened(WindowEvent e)
    {
      // Initialization is queued with invokeLater so the window-opened handling finishes before
      // the device search and any error dialog; with a null wrapper nothing starts.
      if (! m_bInitialized)
      {
        if (m_DidapiWrapper != null)
        {
          Runnable expThread = new Runnable()
          {
            public void run()
            {
              initExposure();
            }
          };
          SwingUtilities.invokeLater(expThread);
        }
      }
    }
  }
}
