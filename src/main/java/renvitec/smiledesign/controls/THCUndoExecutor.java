/*
 * Applies recorded undo commands to a teeth holder and its teeth, in both the redo and the undo
 * direction. createUndoExectutor builds an IUndoCommandExecute whose Redo and Undo both call
 * handleExecute, with a flag that gives the direction. handleExecute first rebinds the command's
 * "Object" value to the holder or tooth currently shown in the SmileDesignUI, when one exists. It
 * then picks a handler by the command id string, notifies the optional listener and repaints. The
 * handlers read values by key: "Object" for the target, "Value" for redo, "UndoValue" for undo,
 * plus extras such as "Scale", "DeltaScale", "ColorTitle", "Param1" and "Param2".
 */
package renvitec.smiledesign.controls;

import java.awt.Color;
import java.awt.Component;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import renvitec.module.SmileDesignModule;
import renvitec.smiledesign.SmileDesignUI;
import renvitec.smiledesign.abstracts.AbstractControlWithPoints;
import renvitec.smiledesign.controllers.TeethHolderController;
import renvitec.smiledesign.interfaces.IControl;
import renvitec.smiledesign.interfaces.IController;
import renvitec.ui.ColorSelectionStripe;

import ralradex.interfaces.IUndoCommandExecute;
import ralradex.interfaces.IUndoCommandExecuteNotification;
import ralradex.tools.RxLogWriter;
import ralradex.tools.UndoCommand;
import ralradex.tools.UndoCommandParams;

public class THCUndoExecutor
{

    /**
     * Created on first use by getUndoExecutor, or set through setUndoExectutor; each
     * createUndoExectutor call overwrites it with a new instance.
     */
    private IUndoCommandExecute m_UndoExecutor;
    /**
     * Optional; while null, handleExecute sends no redo or undo notification after a command.
     */
    private IUndoCommandExecuteNotification m_ExecuteListener;
    /**
     * Optional component repainted as the last step of every handleExecute call that has a target;
     * null skips the repaint.
     */
    private Component _component;
    
    public void setComponent(Component c) {
        _component = c;
    }

    public void setExecuteListener(IUndoCommandExecuteNotification l) {
        m_ExecuteListener = l;
    }

    /**
     * Creates the executor only when none exists yet, so later calls return the same instance
     * until it is replaced by setUndoExectutor or createUndoExectutor.
     */
    public IUndoCommandExecute getUndoExecutor() {
        if (m_UndoExecutor == null) {
            createUndoExectutor();
        }
        return m_UndoExecutor;
    }

    private void dumpExecuteInfo(UndoCommand cmd) {
        Object target = cmd.getValue("Object");
        if (target instanceof TeethHolder) {
            TeethHolder holder = (TeethHolder) target;
        }
    }

    private void dumpUndoInfo(UndoCommand cmd) {
        Object target = cmd.getValue("Object");
        if (target instanceof TeethHolder) {
            TeethHolder holder = (TeethHolder) target;
        }
    }

    private void componentRepaint() {
        if (_component != null) {
            _component.repaint();
        }
    }

    /**
     * Runs one command: execute true replays it forward (handlers read "Value"), false reverses it
     * (handlers read "UndoValue"). The steps run in order: rebind the target to the live UI
     * objects, dispatch on the id, notify, repaint.
     */
    public void handleExecute
            (
                    UndoCommand cmd,
                    boolean execute
            )  {
        // A command without a target is dropped completely, so it triggers no handler, no listener
        // call and no repaint.
        Object target = cmd.getValue("Object");
        if (target == null) {
            return;
        }
         
        // Without a UI the stored target is used as is and dispatch still runs.
        SmileDesignUI ui = SmileDesignModule.getSDUI();
        if (ui != null) {
            if (target instanceof TeethHolder) {
                // Prefer the teeth holder currently shown in the UI over the stored one
                TeethHolder thOld = ui.getTeethHolder();
                // When the UI already shows a holder, that instance is written back into the
                // command, so this handler and every later replay of the same command act on it
                // instead of the recorded holder.
                if (thOld != null) {
                    cmd.replaceValue("Object", thOld);
                    // The controller returned by the UI is selected and leaves tooth edit mode; a
                    // null controller is skipped.
                    TeethHolderController thc = ui.createTeethHolderController();
                    if (thc != null) {
                        thc.setSelected(true);
                        thc.setToothEditModeOff();
                    }
                }
                else {
                    // No holder is shown, so the recorded holder is handed to the UI to build its
                    // controller.
                    TeethHolder th = (TeethHolder) target;
                    TeethHolderController thc = ui.createTeethHolderController(th);
                    if (thc != null) {
                        thc.setSelected(true);
                        thc.setToothEditModeOff();
                    }
                }
                ui.repaintViewControl();
            }
            else if (target instanceof Tooth) {
                // A tooth target is swapped for the tooth at the same position in the live holder,
                // so the handler changes the instance on screen and not the recorded copy.
                TeethHolderController thc = ui.createTeethHolderController();
                TeethHolder th = ui.getTeethHolder();
                if (th != null) {
                    Tooth tt = (Tooth)target;
                    th.setSelected(tt.getPosition());
                    // If the live holder has no tooth at that position, null is written into the
                    // command, and the null-checking handlers then skip it.
                    target = th.getTooth(tt.getPosition());
                    if (target != null) {
                        thc.setSelected(true);
                        thc.setToothEditModeOff();
                    }
                    cmd.replaceValue("Object", target);
                }
                else {
                    // Without a live holder the recorded tooth stays as the target; the event is
                    // only logged.
                    RxLogWriter.LOG.debug("THCU::handleExecute: TeethHolder is null");
                }
                ui.repaintViewControl();
            }
        }
        // Dispatch compares exact id strings; an id that matches nothing still gets the
        // notification and the repaint. Left and right point moves share handlers, which branch on
        // the id again.
        if (cmd.getCommandId().equals("THC.CMD_MOVE_LEFT_POINT") ||
                cmd.getCommandId().equals("THC.CMD_MOVE_RIGHT_POINT")) {
            if (execute) {
                handleExecuteMovePoint(cmd);
            } else {
                handleUndoMovePoint(cmd);
            }
        } else if (cmd.getCommandId().equals("THC.CMD_MOVE_COMPONENT")) {
            if (execute) {
                handleExecuteMoveComponent(cmd);
            } else {
                handleUndoMoveComponent(cmd);
            }
        } else if (cmd.getCommandId().equals("THC.CMD_ROTATE")) {
            if (execute) {
                handleExecuteRotate(cmd);
            } else {
                handleUndoRotate(cmd);
            }
        } else if (cmd.getCommandId().equals("THC.CMD_TEETH_STRETCH_TOP") ||
                cmd.getCommandId().equals("THC.CMD_TEETH_STRETCH_DOWN") ||
                cmd.getCommandId().equals("THC.CMD_TEETH_STRETCH_LEFT") ||
                cmd.getCommandId().equals("THC.CMD_TEETH_STRETCH_RIGHT")) {
            if (execute) {
                handleExecuteTeethStretchCmd(cmd);
            } else {
                handleUndoTeethStretchCmd(cmd);
            }
        } else if (cmd.getCommandId().equals("THC.CMD_TOOTH_STRETCH_TOP") ||
                cmd.getCommandId().equals("THC.CMD_TOOTH_STRETCH_DOWN") ||
                cmd.getCommandId().equals("THC.CMD_TOOTH_STRETCH_LEFT") ||
                cmd.getCommandId().equals("THC.CMD_TOOTH_STRETCH_RIGHT")) {
            if (execute) {
                handleExecuteToothStretchCmd(cmd);
            } else {
                handleUndoToothStretchCmd(cmd);
            }
        } else if (cmd.getCommandId().equals("THC.CMD_TEETH_COLOR_SET")) {
            if (execute) {
                handleExecuteTeethColorSetCmd(cmd);
            } else {
                handleUndoTeethColorSetCmd(cmd);
            }
        } else if (cmd.getCommandId().equals("THC.CMD_TOOTH_RESET")) {
            if (execute) {
                handleExecuteToothResetCmd(cmd);
            } else {
                handleUndoToothResetCmd(cmd);
            }
        } else if (cmd.getCommandId().equals("THC.CMD_RESET")) {
            if (execute) {
                handleExecuteTeethResetCmd(cmd);
            } else {
                handleUndoTeethResetCmd(cmd);
            }
        } else if (cmd.getCommandId().equals("THC.CMD_TOOTH_MIRROR")) {
            if (execute) {
                handleExecuteToothMirrorCmd(cmd);
            } else {
                handleUndoToothMirrorCmd(cmd);
            }
        } else if (cmd.getCommandId().equals("THC.CMD_TOOTH_COLOR_SET")) {
            if (execute) {
                handleExecuteToothColorSetCmd(cmd);
            } else {
                handleUndoToothColorSetCmd(cmd);
            }
        } else if (cmd.getCommandId().equals("THC.CMD_TOOTH_SHOW")) {
            // Show and hide set explicit visibility, so undoing a show hides the tooth and undoing
            // a hide shows it, with no saved prior state.
            if (execute) {
                handleExecuteToothShow(cmd, true);
            } else {
                handleExecuteToothShow(cmd, false);
            }
        } else if (cmd.getCommandId().equals("THC.CMD_TOOTH_HIDE")) {
            if (execute) {
                handleExecuteToothShow(cmd, false);
            } else {
                handleExecuteToothShow(cmd, true);
            }
        } else if (cmd.getCommandId().equals("THC.CMD_TEETH_SHOW_ALL")) {
            // Show-all and hide-other pass the direction on; their undo branch restores the
            // per-tooth visibility saved in "UndoValue".
            if (execute) {
                handleExecuteTeethShowAll(cmd, true);
            } else {
                handleExecuteTeethShowAll(cmd, false);
            }
        } else if (cmd.getCommandId().equals("THC.CMD_TEETH_HIDE_OTHER")) {
            if (execute) {
                handleExecuteTeethHideOther(cmd, true);
            } else {
                handleExecuteTeethHideOther(cmd, false);
            }
        }        
        // The notification comes after the handler has changed the model, so listeners see the
        // updated state.
        if (m_ExecuteListener != null) {
            if (execute) {
                m_ExecuteListener.NotifyOnRedo(cmd);
            } else {
                m_ExecuteListener.NotifyOnUndo(cmd);
            }
        }
        componentRepaint();
    }

    /**
     * Replaces the executor; getUndoExecutor then returns this one and does not create its own.
     */
    public void setUndoExectutor
            (
                    IUndoCommandExecute e
            ) {
        m_UndoExecutor = e;
    }

    /**
     * Every call makes a new anonymous executor bound to this instance and stores it; Dispose does
     * nothing.
     */
    public IUndoCommandExecute createUndoExectutor() {
        m_UndoExecutor = new IUndoCommandExecute() {
            @Override
            public void Redo(UndoCommand cmd) {
                handleExecute(cmd, true);
            }

            @Override
            public void Undo(UndoCommand cmd) {
                handleExecute(cmd, false);
            }

            @Override
            public void Dispose
                    (UndoCommand cmd) {
            }
        };
        return m_UndoExecutor;
    }

    /**
     * Reverses a single-tooth stretch by feeding "UndoValue" to the same stretch method that redo
     * uses, so the reversal depends on the undo amount recorded with the command. A missing value
     * or target, or a target that is not a Tooth, does nothing.
     */
    protected void handleUndoToothStretchCmd(UndoCommand cmd) {
        Object target = cmd.getValue("Object");
        Double val = (Double) cmd.getValue("UndoValue");
        if (val == null) {
            return;
        }
        if (target == null) {
            return;
        }
        if (target instanceof Tooth) {
            Tooth t = (Tooth) target;
            if (cmd.getCommandId().equals("THC.CMD_TOOTH_STRETCH_TOP")) {
                t.stretchTop(val);
            } else if (cmd.getCommandId().equals("THC.CMD_TOOTH_STRETCH_DOWN")) {
                t.stretchDown(val);
            } else if (cmd.getCommandId().equals("THC.CMD_TOOTH_STRETCH_LEFT")) {
                t.stretchLeft(val);
            } else if (cmd.getCommandId().equals("THC.CMD_TOOTH_STRETCH_RIGHT")) {
                t.stretchRight(val);
            }
        }
    }

    /**
     * Redo of a single-tooth stretch reads the target and amount through
     * getParam(...).CommandValue; the value is cast to Double, so any other type throws
     * ClassCastException.
     */
    protected void handleExecuteToothStretchCmd(UndoCommand cmd) {
        UndoCommandParams paramObject = cmd.getParam("Object");
        Object target = paramObject.CommandValue;

        UndoCommandParams param = cmd.getParam("Value");
        Double val = (Double) param.CommandValue;
        if (val == null) {
            return;
        }
        if (target == null) {
            return;
        }
        if (target instanceof Tooth) {
            Tooth t = (Tooth) target;
            if (cmd.getCommandId().equals("THC.CMD_TOOTH_STRETCH_TOP")) {
                t.stretchTop(val);
            } else if (cmd.getCommandId().equals("THC.CMD_TOOTH_STRETCH_DOWN")) {
                t.stretchDown(val);
            } else if (cmd.getCommandId().equals("THC.CMD_TOOTH_STRETCH_LEFT")) {
                t.stretchLeft(val);
            } else if (cmd.getCommandId().equals("THC.CMD_TOOTH_STRETCH_RIGHT")) {
                t.stretchRight(val);
            }
        }
    }

    /**
     * Undo of a whole-holder stretch; "Object" is cast to TeethHolder before the null check, so
     * any other non-null type throws ClassCastException.
     */
    protected void handleUndoTeethStretchCmd(UndoCommand cmd) {
        TeethHolder th = (TeethHolder) cmd.getValue("Object");
        Double val = (Double) cmd.getValue("UndoValue");
        if (val == null) {
            return;
        }
        if (th == null) {
            return;
        }
        if (cmd.getCommandId().equals("THC.CMD_TEETH_STRETCH_TOP")) {
            th.stretchTop(val);
        } else if (cmd.getCommandId().equals("THC.CMD_TEETH_STRETCH_DOWN")) {
            th.stretchDown(val);
        } else if (cmd.getCommandId().equals("THC.CMD_TEETH_STRETCH_LEFT")) {
            th.stretchLeft(val);
        } else if (cmd.getCommandId().equals("THC.CMD_TEETH_STRETCH_RIGHT")) {
            th.stretchRight(val);
        }
    }

    /**
     * Redo counterpart that applies "Value" to the holder; an id not among the four stretch ids
     * changes nothing.
     */
    protected void handleExecuteTeethStretchCmd(UndoCommand cmd) {
        TeethHolder th = (TeethHolder) cmd.getValue("Object");
        Double val = (Double) cmd.getValue("Value");
        if (val == null) {
            return;
        }
        if (th == null) {
            return;
        }
        if (cmd.getCommandId().equals("THC.CMD_TEETH_STRETCH_TOP")) {
            th.stretchTop(val);
        } else if (cmd.getCommandId().equals("THC.CMD_TEETH_STRETCH_DOWN")) {
            th.stretchDown(val);
        } else if (cmd.getCommandId().equals("THC.CMD_TEETH_STRETCH_LEFT")) {
            th.stretchLeft(val);
        } else if (cmd.getCommandId().equals("THC.CMD_TEETH_STRETCH_RIGHT")) {
            th.stretchRight(val);
        }
    }

    /**
     * Moves the holder back to the "UndoValue" point, then recomputes the rotate point and the
     * holder's points from the restored location.
     */
    protected void handleUndoMoveComponent(UndoCommand cmd) {
        UndoCommandParams param = cmd.getParam("UndoValue");
        Point2D point = (Point2D) param.CommandValue;
        Object target = cmd.getValue("Object");
        if (target instanceof TeethHolder) {
            TeethHolder th = (TeethHolder) target;
            th.setLocation(point);
            th.calcRotatePoint();
            th.updatePoints();
        }
    }

    /**
     * Redo moves the holder to the "Value" point and recomputes its rotate point; targets that are
     * not a TeethHolder are ignored.
     */
    protected void handleExecuteMoveComponent(UndoCommand cmd) {
        UndoCommandParams param = cmd.getParam("Value");
        Point2D point = (Point2D) param.CommandValue;
        Object target = cmd.getValue("Object");
        if (target instanceof TeethHolder) {
            TeethHolder th = (TeethHolder) target;
            th.setLocation(point);
            th.calcRotatePoint();
        }
    }

    /**
     * Undo reads the same "Value" angle difference as redo and rotates by its negation; for
     * example, a stored 0.2 is reversed with rotate(-0.2).
     */
    protected void handleUndoRotate
            (
                    UndoCommand cmd
            ) {
        TeethHolder th = (TeethHolder) cmd.getValue("Object");
        UndoCommandParams param = cmd.getParam("Value");
        Double angleDiff = (Double) param.CommandValue;
        th.rotate(-angleDiff);
    }

    /**
     * "Scale" holds the scale after the move and "DeltaScale" the factor applied by it. The teeth
     * are scaled by the reciprocal first, e.g. a delta of 1.25 gives scaleTeeth(0.8). The dragged
     * point is put back, and the opposite point is derived from it. The holder scale is then set
     * to 2.5 / 1.25 = 2.0 for a Scale of 2.5.
     */
    protected void handleUndoMovePoint(UndoCommand cmd) {

        TeethHolder th = (TeethHolder) cmd.getValue("Object");
        Point2D undoPoint = (Point2D) cmd.getValue("UndoValue");
        Double scale = (Double) cmd.getValue("Scale");
        Double scaleDelta = (Double) cmd.getValue("DeltaScale");
        th.scaleTeeth(1 / scaleDelta); 
        if (cmd.getCommandId().equals("THC.CMD_MOVE_LEFT_POINT")) {
            th.LeftPoint.setLocation(undoPoint);
            th.calculateRightPointLocationFromLeft();
        } else {
            th.RightPoint.setLocation(undoPoint);
            th.calculateLeftPointLocationFromRight();
        }
        th.setScale(scale/scaleDelta);
        // The tooth controls are placed again after the points and the scale are restored, so they
        // follow the restored geometry.
        th.CalculateToothControlsLocation(true);
    }

    protected void handleExecuteRotate
            (
                    UndoCommand cmd
            ) {
        TeethHolder th = (TeethHolder) cmd.getValue("Object");
        UndoCommandParams param = cmd.getParam("Value");
        Double angleDiff = (Double) param.CommandValue;
        th.rotate(angleDiff);
    }

    /**
     * Redo mirrors the undo order: scale the teeth by DeltaScale, place the dragged point, derive
     * the other point, then set the recorded scale.
     */
    protected void handleExecuteMovePoint(UndoCommand cmd) {
        TeethHolder th = (TeethHolder) cmd.getValue("Object");
        Point2D point = (Point2D) cmd.getValue("Value");
        Double scale = (Double) cmd.getValue("Scale");
        Double scaleDelta = (Double) cmd.getValue("DeltaScale");
        th.scaleTeeth(scaleDelta); 

        // The else branch covers the right point, since handleExecute routes only the left and
        // right point ids here.
        if (cmd.getCommandId().equals("THC.CMD_MOVE_LEFT_POINT")) {
            th.LeftPoint.setLocation(point);
            th.calculateRightPointLocationFromLeft();
        } else {
            th.RightPoint.setLocation(point);
            th.calculateLeftPointLocationFromRight();
        }
        th.setScale(scale);
    }

    /**
     * new Color(int) builds an opaque color from the red, green and blue bits, so the tooth gets
     * its own Color object and any alpha stored in the command is not applied.
     */
    protected void handleExecuteToothColorSetCmd(UndoCommand cmd) {
        Tooth t = (Tooth) cmd.getValue("Object");
        UndoCommandParams param = cmd.getParam("Value");
        Color color = (Color) param.CommandValue;
        UndoCommandParams param2 = cmd.getParam("ColorTitle");
        String colorTitle = (String) param2.CommandValue;
        t.setShade(new Color(color.getRGB()));
        // The shade name travels with the color under the "ColorTitle" key.
        t.setShadeName(colorTitle);
    }

    /**
     * Undo takes its color from "UndoValue" and its name from the same "ColorTitle" key that redo
     * reads.
     */
    protected void handleUndoToothColorSetCmd(UndoCommand cmd) {
        Tooth t = (Tooth) cmd.getValue("Object");
        UndoCommandParams param = cmd.getParam("UndoValue");
        Color color = (Color) param.CommandValue;
        UndoCommandParams param2 = cmd.getParam("ColorTitle");
        String colorTitle = (String) param2.CommandValue;
        t.setShade(new Color(color.getRGB()));
        t.setShadeName(colorTitle);
    }

    /**
     * Redo gives every non-null tooth the same color and title, then selects a matching item in
     * the UI color stripe so the stripe shows the applied shade.
     */
    protected void handleExecuteTeethColorSetCmd(UndoCommand cmd) {
        TeethHolder th = (TeethHolder) cmd.getValue("Object");
        UndoCommandParams param = cmd.getParam("Value");
        Color color = (Color) param.CommandValue;
        UndoCommandParams param2 = cmd.getParam("ColorTitle");
        String colorTitle = (String) param2.CommandValue;
        ArrayList<IControl> teeth = th.getTeeth();
        for (int i = 0; i < teeth.size(); i++) {
            Tooth t = (Tooth) teeth.get(i);
            if (t != null) {
                t.setShade(new Color(color.getRGB()));
                t.setShadeName(colorTitle);
            }
        }
        // The stripe update needs a UI; without one only the teeth change.
        SmileDesignUI ui = SmileDesignModule.getSDUI();
        if (ui != null) {
            ColorSelectionStripe colorStripe = 
                ui.getMainImageFrame().getColorSelectionStripe();
            if (colorStripe != null) {
                colorStripe.setSelectedItem
                (
                    new ColorSelectionStripe.ColorItem(color, colorTitle)
                );
            }
        }
    }

    /**
     * "UndoValue" holds one color per tooth, indexed like getTeeth; a null entry leaves that tooth
     * as it is. The array must not be longer than the teeth list, since get(i) is called for each
     * non-null entry. Example: [red, null, blue] colors tooth 0 red, leaves tooth 1, colors tooth
     * 2 blue and selects red in the stripe.
     */
    protected void handleUndoTeethColorSetCmd(UndoCommand cmd) {
        TeethHolder th = (TeethHolder) cmd.getValue("Object");
        UndoCommandParams param = cmd.getParam("UndoValue");
        Color[] color = (Color[]) param.CommandValue;
        UndoCommandParams param2 = cmd.getParam("ColorTitle");
        String colorTitle = (String) param2.CommandValue;
        ArrayList<IControl> teeth = th.getTeeth();
        
        Color colorItem = null;
        
        for (int i = 0; i < color.length; i++) {
            if (color[i] != null) {
                // Only index 0 chooses the stripe item; if that entry is null, the stripe is not
                // updated.
                if (i == 0)
                    colorItem = color[i];
                Tooth t = (Tooth) teeth.get(i);
                if (t != null) {
                    t.setShade(new Color(color[i].getRGB()));
                    t.setShadeName(colorTitle);
                }
            }
        }
        SmileDesignUI ui = SmileDesignModule.getSDUI();
        if (colorItem != null && ui != null) {
            ColorSelectionStripe colorStripe = 
                ui.getMainImageFrame().getColorSelectionStripe();
            if (colorStripe != null) {
                colorStripe.setSelectedItem
                (
                    new ColorSelectionStripe.ColorItem(colorItem, colorTitle)
                );
            }
        }
    }

    /**
     * Undo of a full reset copies the state of the holder snapshot held in "UndoValue" into the
     * live holder with set, then selects the holder's controller.
     */
    private void handleUndoTeethResetCmd(UndoCommand cmd) {
        TeethHolder th = (TeethHolder) cmd.getValue("Object");
        UndoCommandParams param = cmd.getParam("UndoValue");
        TeethHolder thOld = (TeethHolder) param.CommandValue;
        if (th != null && thOld != null) {
            th.set(thOld);
        }
        IController ctrl = th.getContoller();
        if (ctrl != null && ctrl instanceof TeethHolderController) {
            TeethHolderController thc = (TeethHolderController) ctrl;
            thc.setSelected(true);
        }
    }

    /**
     * The holder is brought to the reciprocal of its scale before the reset and returned
     * afterwards. For example, at scale 2 it calls preScaleToScale(0.5), resets all teeth, then
     * preScaleToScale(2).
     */
    private void handleExecuteTeethResetCmd(UndoCommand cmd) {
        TeethHolder th = (TeethHolder) cmd.getValue("Object");
        UndoCommandParams param = cmd.getParam("Value");
        if (th != null) {
            double scale = th.getScale();
            th.preScaleToScale(1/scale);
            th.resetAllTeeth();
            th.preScaleToScale(scale);
        }
        // Selecting the controller after the reset keeps the holder active in the UI, as the undo
        // path also does.
        IController ctrl = th.getContoller();
        if (ctrl != null && ctrl instanceof TeethHolderController) {
            TeethHolderController thc = (TeethHolderController) ctrl;
            thc.setSelected(true);
        }
    }

    /**
     * "Value" holds a tooth used only for its position; the live tooth at that position gets the
     * point array saved in "UndoValue".
     */
    private void handleUndoToothResetCmd(UndoCommand cmd) {
        TeethHolder th = (TeethHolder) cmd.getValue("Object");
        UndoCommandParams param = cmd.getParam("Value");
        Tooth t = (Tooth) param.CommandValue;
        UndoCommandParams param2 = cmd.getParam("UndoValue");
        if (th != null) {
            t = th.getTooth(t.getPosition());
        }
        Point2D[] points = (Point2D[]) param2.CommandValue;
        if (th != null && points != null) {
            // The stored array goes through AbstractControlWithPoints.copy before assignment,
            // instead of being handed to the tooth directly.
            t.setPoints(AbstractControlWithPoints.copy(points));
        }
    }

    /**
     * Redo finds the live tooth by the recorded tooth's position and resets it only when both the
     * holder and that tooth exist.
     */
    private void handleExecuteToothResetCmd(UndoCommand cmd) {
        TeethHolder th = (TeethHolder) cmd.getValue("Object");
        UndoCommandParams param = cmd.getParam("Value");
        Tooth t = (Tooth) param.CommandValue;
        if (th != null) {
            t = th.getTooth(t.getPosition());
        }
        if (th != null && t != null) {
            th.resetTooth(t);
        }
    }

    /**
     * "Param1" holds a snapshot of the destination tooth taken before mirroring. Undo restores its
     * location, its other state through set, and a copy of its points, in that order.
     */
    private void handleUndoToothMirrorCmd(UndoCommand cmd) {
        TeethHolder th = (TeethHolder) cmd.getValue("Object");
        UndoCommandParams param = cmd.getParam("Value");
        Tooth to = (Tooth) param.CommandValue;
        UndoCommandParams param0 = cmd.getParam("UndoValue");
        Tooth from = (Tooth) param0.CommandValue;

        UndoCommandParams param1 = cmd.getParam("Param1");
        UndoCommandParams param2 = cmd.getParam("Param2");
        Tooth fromCopy = null;
        Tooth toCopy = null;
        if (param1 != null)
            toCopy = (Tooth) param1.CommandValue;
        if (param2 != null)
            fromCopy = (Tooth) param2.CommandValue;

        if (to != null && toCopy != null) {
            to.setLocation(toCopy.getLocation());
            to.set(toCopy);
            Tooth tooth = toCopy;
            to.setPoints(Tooth.copy(toCopy.getPoints()));
        }
    }

    /**
     * Redo first resets the destination to the "Param1" snapshot and then mirrors the "Param2"
     * source onto it, so each replay starts from the same pre-mirror state. All three of the
     * destination and both snapshots must be present.
     */
    private void handleExecuteToothMirrorCmd(UndoCommand cmd) {
        TeethHolder th = (TeethHolder) cmd.getValue("Object");
        UndoCommandParams param = cmd.getParam("Value");
        Tooth to = (Tooth) param.CommandValue;
        UndoCommandParams param0 = cmd.getParam("UndoValue");
        Tooth from = (Tooth) param0.CommandValue;

        UndoCommandParams param1 = cmd.getParam("Param1");
        UndoCommandParams param2 = cmd.getParam("Param2");
        Tooth fromCopy = null;
        Tooth toCopy = null;
        if (param1 != null)
            toCopy = (Tooth) param1.CommandValue;
        if (param2 != null)
            fromCopy = (Tooth) param2.CommandValue;

        if (to != null && fromCopy != null && toCopy != null) {
            to.set(toCopy);
            fromCopy.mirrorTo(to);
        }
    }
    
    /**
     * Sets visibility to the given value; a null tooth (for example after a failed position
     * lookup) is skipped.
     */
    private void handleExecuteToothShow(UndoCommand cmd, boolean bVisible) {
        Tooth t = (Tooth) cmd.getValue("Object");
        if (t != null) {
            t.setVisible(bVisible);
        }
    }
    
    /**
     * "Value" is the position of the tooth that stays visible. Redo hides every other visible
     * tooth by comparing positions. Undo restores visibility from "UndoValue" by list index.
     */
    private void handleExecuteTeethHideOther(UndoCommand cmd, boolean Execute) {
        TeethHolder th = (TeethHolder) cmd.getValue("Object");
        int activeTooth = (Integer) cmd.getValue("Value");
        Boolean[] oldValues = (Boolean[])cmd.getValue("UndoValue");
        if (th != null)
        {
            if (Execute)
            {
                for (IControl c : th.getTeeth())
                {
                    Tooth t = (Tooth)c;
                    if (t != null && activeTooth != t.getPosition())
                    {
                        if (t.isVisible())
                            t.setVisible(false);
                    }
                }
            }
            else
            {
                for (int i = 0; i < th.getTeeth().size(); i++)
                {
                    // Only indices covered by both the teeth list and the saved array are
                    // restored; extra teeth keep their current visibility.
                    if (i < oldValues.length)
                    {
                        Tooth t = (Tooth)th.getTeeth().get(i);
                        if (t != null)
                            t.setVisible(oldValues[i]);
                    }
                }
            }
        }
    }
    
    /**
     * Redo makes hidden teeth at positions 3 to 10 inclusive visible and keeps other hidden teeth
     * hidden; teeth already visible are not touched. For example, a hidden tooth at position 7
     * appears, while one at position 2 stays hidden.
     */
    private void handleExecuteTeethShowAll(UndoCommand cmd, boolean Execute) {
        TeethHolder th = (TeethHolder) cmd.getValue("Object");
        Boolean[] oldValues = (Boolean[])cmd.getValue("UndoValue");
        if (th != null)
        {
            if (Execute)
            {
                for (IControl c : th.getTeeth())
                {
                    Tooth t = (Tooth)c;
                    if (t != null && !t.isVisible())
                    {
                        int indx = t.getPosition();
                        if (indx >=3 && indx <=10)
                            t.setVisible(true);
                        else
                            t.setVisible(false);
                    }
                }
            }
            else
            {
                // Undo restores each tooth's saved visibility by list index, limited to the
                // shorter of the teeth list and the saved array.
                for (int i = 0; i < th.getTeeth().size(); i++)
                {
                    if (i < oldValues.length)
                    {
                        Tooth t = (Tooth)th.getTeeth().get(i);
                        if (t != null)
                            t.setVisible(oldValues[i]);
                    }
                }
            }
        }
    }
    
}
