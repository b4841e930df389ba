package cyrerex;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * JavaFX counterpart of the Swing progress monitor: a small window with a note and a bar that
 * pops up when the work looks like taking longer than the popup time, and closes when the
 * maximum is reached or close is called. Every call may come from any thread; the window itself
 * is only touched on the JavaFX thread.
 */
public class FxProgressMonitor {

    private final Window m_Owner;
    private final String m_Title;
    private String m_Note;
    private int m_Min;
    private int m_Max;
    private int m_Progress;
    private int m_MillisToDecideToPopup = 500;
    private int m_MillisToPopup = 2000;
    private boolean m_AlwaysOnTop = false;
    private final long m_StartTime;
    /**
     * Volatile because close may run on any thread while the JavaFX tasks read the flag.
     */
    private volatile boolean m_Closed = false;

    private Stage m_Stage;
    private Label m_NoteLabel;
    private ProgressBar m_Bar;

    /**
     * @param owner the window the monitor belongs to, may be null
     * @param title the window title
     * @param note the changing text above the bar
     * @param min the lower bound of the progress
     * @param max the upper bound; reaching it closes the monitor
     */
    public FxProgressMonitor(Window owner, String title, String note, int min, int max) {
        m_Owner = owner;
        m_Title = title;
        m_Note = note;
        m_Min = min;
        m_Max = max;
        m_Progress = min;
        m_StartTime = System.currentTimeMillis();
    }

    public void setProgress(int nv) {
        if (m_Closed) {
            return;
        }
        m_Progress = nv;
        // Reaching or passing the maximum closes the monitor for good; every later call returns at
        // the check above.
        if (nv >= m_Max) {
            close();
            return;
        }
        // The popup decision is made only until the window exists; after that every update goes to
        // the bar.
        if (m_Stage == null) {
            long elapsed = System.currentTimeMillis() - m_StartTime;
            if (elapsed < m_MillisToDecideToPopup) {
                return;
            }
            int done = nv - m_Min;
            // Linear estimate of the total time: for example 600 ms for 10 of 100 predicts 6000
            // ms, above the 2000 ms default, so it pops up. No progress yet counts as endless.
            long predicted = (done > 0) ? elapsed * (m_Max - m_Min) / done : Long.MAX_VALUE;
            if (predicted < m_MillisToPopup) {
                return;
            }
        }
        // The closed check is repeated on the JavaFX thread because close may come between queuing
        // this task and its running.
        runOnFx(() -> {
            if (m_Closed) {
                return;
            }
            if (m_Stage == null) {
                createStage();
            }
            m_Bar.setProgress(fraction());
            if (!m_Stage.isShowing()) {
                m_Stage.show();
            }
        });
    }

    public void setNote(String note) {
        m_Note = note;
        runOnFx(() -> {
            // The label only exists once the window is made; a note set before that reaches it
            // through m_Note in createStage.
            if (m_NoteLabel != null) {
                m_NoteLabel.setText(note);
            }
        });
    }

    public String getNote() {
        return m_Note;
    }

    public void setMinimum(int m) {
        m_Min = m;
    }

    public int getMinimum() {
        return m_Min;
    }

    public void setMaximum(int m) {
        m_Max = m;
    }

    public int getMaximum() {
        return m_Max;
    }

    public void setMillisToDecideToPopup(int millis) {
        m_MillisToDecideToPopup = millis;
    }

    public void setMillisToPopup(int millis) {
        m_MillisToPopup = millis;
    }

    public void setAlwaysOnTop(boolean b) {
        m_AlwaysOnTop = b;
        runOnFx(() -> {
            if (m_Stage != null) {
                m_Stage.setAlwaysOnTop(b);
            }
        });
    }

    /** Closes the window; later calls do nothing */
    public void close() {
        m_Closed = true;
        // The flag is set first so that updates still queued find the monitor closed and do not
        // reopen it.
        runOnFx(() -> {
            if (m_Stage != null) {
                m_Stage.close();
                m_Stage = null;
            }
        });
    }

    private double fraction() {
        int range = m_Max - m_Min;
        // A range of zero or less gives 0; otherwise the fraction is clamped to 0..1. For example
        // min 0, max 200 and progress 50 give 0.25.
        return range <= 0 ? 0 : Math.max(0, Math.min(1, (double) (m_Progress - m_Min) / range));
    }

    private void createStage() {
        m_Stage = new Stage(StageStyle.UTILITY);
        // The owner and the modality must be set before the stage is first shown.
        if (m_Owner != null) {
            m_Stage.initOwner(m_Owner);
        }
        m_Stage.initModality(Modality.NONE);
        m_Stage.setTitle(m_Title);
        m_Stage.setAlwaysOnTop(m_AlwaysOnTop);
        m_NoteLabel = new Label(m_Note);
        m_Bar = new ProgressBar(fraction());
        m_Bar.setPrefWidth(320);
        VBox box = new VBox(8, m_NoteLabel, m_Bar);
        box.setPadding(new Insets(12));
        m_Stage.setScene(new Scene(box));
        m_Stage.setResizable(false);
    }

    /**
     * On the JavaFX thread the work runs at once, from any other thread it is queued; queued tasks
     * run in the order given.
     */
    private static void runOnFx(Runnable r) {
        if (Platform.isFxApplicationThread()) {
            r.run();
        } else {
            Platform.runLater(r);
        }
    }
}
