/*
 * RMI callback that reports the result of a DICOM verification to the user. Extending
 * UnicastRemoteObject exports the object when it is constructed, so a remote service can call it.
 * reportStatus can arrive on an RMI thread, so it queues a message dialog on the Swing event
 * dispatch thread. Status 0 shows success and any other value shows failure. Log text is ignored.
 */
package belsatec.ui;

import java.awt.Component;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import belsatec.res.ResBase;

import ralradex.tools.RxLogWriter;

import valroro.types.IDicomResponseLogger;

/**
 * Use this class to report DICOM Verification Response back to GUI
 */
@SuppressWarnings("javadoc")
public class DicomVerificationReporter extends UnicastRemoteObject implements IDicomResponseLogger, Serializable
{

  /**
   * @param parent
   * @throws RemoteException
   */
  public DicomVerificationReporter(Component parent) throws RemoteException
  {
    this.m_Parent = parent;
  }

  @Override
  public void setLogText(String text) throws RemoteException
  {
    // This reporter only reports response status
  }

  /*
   * (non-Javadoc)
   * 
   * @see valroro.types.IDicomResponseLogger#reportStatus(int)
   */
  @Override
  public void reportStatus(final int status) throws RemoteException
  {
    // The dialog is built inside the runnable because Swing components must only be touched on the
    // event dispatch thread. Exceptions are logged rather than thrown into that thread.
    Runnable runnable = new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          if (status == 0)
          {
            JOptionPane.showMessageDialog(m_Parent, ResBase.L_VERIFICATION_SUCCESSFUL, ResBase.L_DICOM_VERIFICATION, JOptionPane.WARNING_MESSAGE);
          }
          else
          {
            JOptionPane.showMessageDialog(m_Parent, ResBase.L_VERIFICATION_FAILED, ResBase.L_DICOM_VERIFICATION, JOptionPane.WARNING_MESSAGE);
          }
        }
        catch (Exception e)
        {
          RxLogWriter.LOG.catching(e);
        }
      }
    };

    SwingUtilities.invokeLater(runnable);
  }

  /**
   * Parent component that the result dialogs are positioned over.
   */
  protected Component m_Parent;
}
