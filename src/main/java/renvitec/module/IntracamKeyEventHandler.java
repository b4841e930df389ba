/*
 * Starts an IntraCam capture on Alt+P when the application's current module is an XRayModule whose
 * m_IntraCamActive flag is false. In that case it calls the Listener's onCaptureCam and then has
 * an AWT Robot release P. A null application or module, or any other module, returns without
 * consuming the key; once the module is an XRayModule, the event is consumed even if the capture
 * is refused or fails.
 */
package renvitec.module;

import java.awt.AWTException;
import java.awt.Robot;

import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import belsatec.imodule.IRxApplication;
import belsatec.imodule.IRxModule;

import ralradex.tools.RxLogWriter;

public class IntracamKeyEventHandler  implements EventHandler<KeyEvent> {
    private final IRxApplication m_application;
    private final Listener m_listener;


    /**
     * Tells the code that registers this handler which event type to attach it to.
     */
    static EventType<KeyEvent> handledEventType() {
        return KeyEvent.KEY_PRESSED;
    }

    protected IntracamKeyEventHandler(
            IRxApplication application,
            Listener listener) {
        m_application = application;
        m_listener = listener;
    }

    @Override
    public void handle(KeyEvent ke) {

        if (ke.isAltDown() && ke.getCode() == KeyCode.P) {
            if (m_application == null) {
                return;
            }

            IRxModule mod = m_application.getCurrentModule();
            if (mod == null) {
                return;
            }

            if (!(mod instanceof XRayModule)) {
                return;
            }

            try {
                XRayModule xRayModule = (XRayModule) mod;
                if (!xRayModule.m_IntraCamActive) {
                    RxLogWriter.LOG.info("(DEBUG) IntraCam process start request");
                    m_listener.onCaptureCam();

                    Robot robot;
                    try {
                        robot = new Robot();
                        // A failure to create the Robot is only logged, so the capture request
                        // already made stands.
                        robot.keyRelease(java.awt.event.KeyEvent.VK_P);
                    } catch (AWTException ex) {
                        RxLogWriter.LOG.catching(ex);
                    }
                } else {
                    RxLogWriter.LOG.info("IntracamKeyEventHandler: IntraCam process still running (m_IntraCamActive)!");
                }
            } catch (Exception ex) {
                // Any failure from the cast or the listener is logged here, and the event is still
                // consumed.
                RxLogWriter.LOG.info("IntracamKeyEventHandler: Could not open IntraCam dialog!");
            }
            ke.consume();
        }
    }

    protected interface Listener {
        void onCaptureCam();
    }

}
