package belsatec.uikit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import ralradex.res.RxText;

/**
 * Progress window for long work, used like javax.swing.ProgressMonitor: the worker calls
 * setProgress and setNote from any thread, and the window pops up by itself when the work looks
 * like taking longer than the popup time, or at once on show(). Reaching the maximum closes it.
 */
public class RxProgressMonitor
{
	private final Window m_Owner;
	private final Component m_ParentComponent;
	private final Object m_Message;
	private String m_Note;
	private int m_Min;
	private int m_Max;
	private final boolean m_Cancelable;
	private final boolean m_Indeterminate;

	private int m_MillisToDecideToPopup = 500;
	private int m_MillisToPopup = 2000;
	private final long m_StartTime;
	private int m_Progress;

	/**
	 * Cancel sets m_Canceled on the event thread while the worker reads it, and the worker sets
	 * m_Closed while the event thread reads it. Both are volatile so each side sees the other's
	 * write.
	 */
	private volatile boolean m_Canceled = false;
	private volatile boolean m_Closed = false;

	private JDialog m_Dialog;
	private JProgressBar m_ProgressBar;
	private JLabel m_NoteLabel;

	/**
	 * @param owner the window the progress window belongs to
	 * @param parentComponent the component it is centred on
	 * @param message the text above the bar (usually "Please wait")
	 * @param note the changing text under it, may be null or empty
	 * @param min the lower bound of the progress
	 * @param max the upper bound; setting it closes the window
	 * @param cancelable true to show a Cancel button, whose press isCanceled reports
	 * @param indeterminate true for a bar that only shows activity, not the amount done
	 */
	public RxProgressMonitor(Window owner, Component parentComponent, Object message, String note,
			int min, int max, boolean cancelable, boolean indeterminate)
	{
		m_Owner = owner;
		m_ParentComponent = parentComponent;
		m_Message = message;
		m_Note = note;
		m_Min = min;
		m_Max = max;
		m_Progress = min;
		m_Cancelable = cancelable;
		m_Indeterminate = indeterminate;
		m_StartTime = System.currentTimeMillis();
	}

	/**
	 * Sets the progress; the window pops up when the work looks like lasting longer than the
	 * popup time, and closes once the maximum is reached.
	 */
	public void setProgress(int nv)
	{
		// After close, progress is ignored, so a late setProgress cannot bring the window back.
		if (m_Closed)
			return;
		m_Progress = nv;
		// Reaching the maximum closes the monitor even if no window was ever shown.
		if (nv >= m_Max)
		{
			close();
			return;
		}
		if (m_Dialog == null)
		{
			long elapsed = System.currentTimeMillis() - m_StartTime;
			// Before m_MillisToDecideToPopup (500 ms by default) has passed, the estimate is too
			// rough to act on.
			if (elapsed < m_MillisToDecideToPopup)
				return;
			int done = nv - m_Min;
			// Predicted duration of the whole job from the share done so far
			long predicted = (done > 0) ? elapsed * (m_Max - m_Min) / done : Long.MAX_VALUE;
			if (predicted < m_MillisToPopup)
				return;
			show();
			return;
		}
		// The bar is only touched on the event thread. m_Progress is read when the task runs, so
		// queued updates show the latest value.
		runOnEDT(new Runnable()
		{
			public void run()
			{
				if (m_ProgressBar != null)
					m_ProgressBar.setValue(m_Progress);
			}
		});
	}

	/**
	 * Shows the window now, without waiting for the popup time.
	 */
	public void show()
	{
		if (m_Closed)
			return;
		runOnEDT(new Runnable()
		{
			public void run()
			{
				// close may have run after this task was queued, so the flag is checked again on
				// the event thread.
				if (m_Closed)
					return;
				if (m_Dialog == null)
					createDialog();
				m_ProgressBar.setValue(m_Progress);
				if (!m_Dialog.isVisible())
					m_Dialog.setVisible(true);
			}
		});
	}

	/**
	 * Closes the window; later calls do nothing.
	 */
	public void close()
	{
		// The flag is set before the queued dispose runs, so setProgress and show called in
		// between already do nothing.
		m_Closed = true;
		runOnEDT(new Runnable()
		{
			public void run()
			{
				// A monitor closed before its window was made has nothing to dispose.
				if (m_Dialog != null)
				{
					m_Dialog.setVisible(false);
					m_Dialog.dispose();
					m_Dialog = null;
				}
			}
		});
	}

	/**
	 * @return true once the user pressed Cancel or closed the window
	 */
	public boolean isCanceled()
	{
		return m_Canceled;
	}

	public void setNote(String note)
	{
		m_Note = note;
		runOnEDT(new Runnable()
		{
			public void run()
			{
				if (m_NoteLabel != null)
					m_NoteLabel.setText(noteText());
			}
		});
	}

	public String getNote()
	{
		return m_Note;
	}

	public int getMinimum()
	{
		return m_Min;
	}

	public void setMinimum(int m)
	{
		m_Min = m;
	}

	public int getMaximum()
	{
		return m_Max;
	}

	public void setMaximum(int m)
	{
		m_Max = m;
	}

	public void setMillisToDecideToPopup(int millisToDecideToPopup)
	{
		m_MillisToDecideToPopup = millisToDecideToPopup;
	}

	public void setMillisToPopup(int millisToPopup)
	{
		m_MillisToPopup = millisToPopup;
	}

	private String noteText()
	{
		// An empty label would collapse; a space keeps the row's height.
		return (m_Note == null || m_Note.length() == 0) ? " " : m_Note;
	}

	private void createDialog()
	{
		// Modeless, because setVisible on a modal dialog would block the event thread inside
		// show's task until the dialog closed.
		m_Dialog = new JDialog(m_Owner, String.valueOf(m_Message), Dialog.ModalityType.MODELESS);
		// The close box alone does nothing. Only a cancelable monitor reacts to it, through the
		// listener below, as a Cancel.
		m_Dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

		JLabel messageLabel = new JLabel(String.valueOf(m_Message));
		messageLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(messageLabel);

		m_NoteLabel = new JLabel(noteText());
		m_NoteLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(m_NoteLabel);

		// The bar's range is taken from m_Min and m_Max once, here.
		m_ProgressBar = new JProgressBar(m_Min, m_Max);
		m_ProgressBar.setIndeterminate(m_Indeterminate);
		m_ProgressBar.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(m_ProgressBar);

		m_Dialog.getContentPane().setLayout(new BorderLayout());
		m_Dialog.getContentPane().add(panel, BorderLayout.CENTER);

		if (m_Cancelable)
		{
			JButton cancel = new JButton(RxText.L_CANCEL);
			cancel.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					m_Canceled = true;
					close();
				}
			});
			JPanel buttons = new JPanel();
			buttons.add(cancel);
			m_Dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
			m_Dialog.addWindowListener(new WindowAdapter()
			{
				@Override
				public void windowClosing(WindowEvent e)
				{
					m_Canceled = true;
					close();
				}
			});
		}

		m_Dialog.pack();
		// pack fits the window to the current note. A width of at least 360 px keeps it from being
		// too narrow for longer notes set later.
		m_Dialog.setSize(Math.max(m_Dialog.getWidth(), 360), m_Dialog.getHeight());
		m_Dialog.setLocationRelativeTo(m_ParentComponent != null ? m_ParentComponent : m_Owner);
	}

	private static void runOnEDT(Runnable r)
	{
		// On the event thread the task runs at once, so calls made there take effect immediately
		// and in order.
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}
}
