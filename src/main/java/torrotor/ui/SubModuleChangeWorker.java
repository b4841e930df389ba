/*
 * Runs a JavaFX Task on a SwingWorker thread while an RxProgressMonitor shows its progress, then
 * closes the monitor and runs an optional callback. The constructor builds the monitor and links
 * it to the task's progress, and start() must then be called to launch the work.
 */
package torrotor.ui;

import java.awt.Component;
import java.awt.Frame;

import javafx.concurrent.Task;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxProgressMonitor;

public class SubModuleChangeWorker extends SwingWorker<Void, String> {

    private Task<Void> m_backgroundTask;
    private Runnable m_onFinishedTask;
    private RxProgressMonitor m_progressMonitor;

    public SubModuleChangeWorker(Frame view, Component component, Task<Void> backgroundTask, Runnable onFinishedTask) {
        m_backgroundTask = backgroundTask;
        m_onFinishedTask = onFinishedTask;

        m_progressMonitor = new RxProgressMonitor(view, component, ResImg.L_PLEASE_WAIT, "", 0, 100, true, false);
        m_progressMonitor.setMillisToPopup(0);
        m_progressMonitor.setMillisToDecideToPopup(0);
        m_progressMonitor.setProgress(1);

        // Forward task progress to the progress monitor
        m_backgroundTask.progressProperty().addListener((observable, oldValue, newValue) -> {
            // Task progress is a fraction from 0 to 1, scaled to the monitor's 0 to 100 range and
            // truncated, so 0.374 becomes 37.
            updateProgressOnEDT((int) (newValue.doubleValue() * 100));
        });
    }

    public void start() {
        this.execute();
        m_progressMonitor.setProgress(1);
        m_progressMonitor.show();
    }

    private void updateProgressOnEDT(final int progress) {
        // A call from any other thread re-posts itself with invokeLater, so the monitor is only
        // updated on the event dispatch thread.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> updateProgressOnEDT(progress));
            return; // Beende die Methode, bis wir uns im richtigen Thread befinden
        }
        m_progressMonitor.setProgress(progress);
    }

    @Override
    protected Void doInBackground() throws Exception {
        m_backgroundTask.run(); // Direkt den übergebenen Task ausführen
        return null;
    }

    /**
     * SwingWorker calls this on the event dispatch thread after doInBackground ends, whether it
     * ends normally or by an exception, so the monitor is closed before the callback runs.
     */
    @Override
    protected void done() {
        m_progressMonitor.close();
        if (m_onFinishedTask != null) {
            m_onFinishedTask.run(); // Den onFinished-Callback am Ende ausführen
        }
    }
}
