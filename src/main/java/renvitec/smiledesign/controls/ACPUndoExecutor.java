/*
 * Applies recorded undo commands to smile-design controls. getUndoExecutor lazily builds one
 * IUndoCommandExecute whose Redo and Undo both go to handleExecute; the two differ only in whether
 * the command's value or its undo value is applied. When the smile-design UI is available,
 * handleExecute first brings the target into focus by selecting a smile area or the matching
 * tooth. handleExecuteCommand then dispatches on the command id, changes the control's points or
 * geometry, notifies the listener and repaints. ACPUndo sets the component and listener, before or
 * after the executor is built.
 */
package renvitec.smiledesign.controls;

import java.awt.Component;
import java.awt.geom.Point2D;

import renvitec.module.SmileDesignModule;
import renvitec.smiledesign.SmileDesignUI;
import renvitec.smiledesign.abstracts.AbstractControlWithPoints;
import renvitec.smiledesign.controllers.TeethHolderController;

import ralradex.interfaces.IUndoCommandExecute;
import ralradex.interfaces.IUndoCommandExecuteNotification;
import ralradex.tools.RxLogWriter;
import ralradex.tools.UndoCommand;

/**
 * Класс для выполнения/отмены комманд для комманд связанных с параметрами контрола.
 * 
 */
public class ACPUndoExecutor
{
	/**
	 * Интерфейс для выполнения/отмены комманды.
	 */
	private IUndoCommandExecute	                 m_UndoExecutor;
	/**
	 * Told of every applied redo or undo that reaches the end of handleExecuteCommand.
	 */
	private IUndoCommandExecuteNotification	     m_ExecuteListener;

    /**
     * Repainted after each applied command; while it is null, nothing is repainted, including the
     * UI view.
     */
    private Component	                         _component;

	static final double	DOT_SIZE_DEF	= 2;

	/**
	 * Размер точки
	 */
	public double	    DOT_SIZE	    = DOT_SIZE_DEF;

    public void setComponent(Component component)
    {
        _component = component;
    }

    public void setExecuteListener(IUndoCommandExecuteNotification listener)
	{
		m_ExecuteListener = listener;
	}

    /**
     * Returns the cached executor or builds it, so all commands share one instance.
     */
    public IUndoCommandExecute getUndoExecutor()
	{
		if (m_UndoExecutor != null)
        {
            return m_UndoExecutor;
        }
        return createUndoExectutor();
	}

	private void dumpExecuteInfo(UndoCommand cmd)
	{
		Object target = cmd.getValue(Command.VALUE_TYPE_OBJECT);
		if (target instanceof TeethHolder)
		{
			TeethHolder holder = (TeethHolder) target;
		}
	}

	private void dumpUndoInfo(UndoCommand cmd)
	{
		Object target = cmd.getValue(Command.VALUE_TYPE_OBJECT);
		if (target instanceof TeethHolder)
		{
			TeethHolder holder = (TeethHolder) target;
		}
	}

    /*
     * Перерисовываем компоненту и вид
     */
    private void componentRepaint()
    {
        // The UI view is repainted only when a component is set.
        if (_component != null)
        {
            _component.repaint();
            SmileDesignUI ui = SmileDesignModule.getSDUI();
            if (ui != null)
            {
                ui.repaintViewControl();
            }
        }
    }

    /**
     * This guard makes repeated calls keep returning the first instance.
     */
    public IUndoCommandExecute createUndoExectutor()
    {
        if (m_UndoExecutor != null)
        {
            return m_UndoExecutor;

        }
        m_UndoExecutor = new IUndoCommandExecute()
        {

            @Override
            public void Redo(UndoCommand cmd)
            {
                dumpExecuteInfo(cmd);
                handleExecute(cmd, true);
            }

            @Override
            public void Undo(UndoCommand cmd)
            {
                dumpUndoInfo(cmd);
                handleExecute(cmd, false);
            }

            // Dispose has nothing to release here.
            @Override
            public void Dispose(UndoCommand cmd)
            {

            }

        };
        return m_UndoExecutor;
    }

    // ---------------------------- PRIVATE ------------------------------------/
	private void handleExecute(UndoCommand cmd, boolean execute)
	{
		Object value = null;
		// The target must be an AbstractControlWithPoints; a null target aborts with no
		// notification or repaint.
		AbstractControlWithPoints target = (AbstractControlWithPoints) cmd.getValue(Command.VALUE_TYPE_OBJECT);
		if (target == null)
		{
			RxLogWriter.LOG.debug("handleExecute: cmd object is null ");
			return;
		}


		SmileDesignUI ui = SmileDesignModule.getSDUI();
		// Without the UI the command is applied directly, with no selection changes.
		if (ui != null)
		{
			if (target instanceof SmileArea)
			{
				// A smile area is selected and gets a controller before the change, so the edit is
				// shown on the active area.
				SmileArea smile = (SmileArea) target;
				smile.setSelected(true);
				ui.createSmileAreaController(smile);
				ui.repaintViewControl();
				handleExecuteCommand(cmd, execute);
			}
			else if (target instanceof Tooth)
			{
				// For a tooth, the command's stored instance is swapped for the holder's tooth at
				// the same position, so the change lands on the tooth the holder currently has.
				// Edit mode is switched off while the change is applied and back on afterwards.
				TeethHolderController thc = ui.createTeethHolderController();
				ui.repaintViewControl();
				TeethHolder th = ui.getTeethHolder();
				if (th != null)
				{
					Tooth tt = (Tooth) target;
					th.setSelected(tt.getPosition());
					target = th.getTooth(tt.getPosition());
					if (thc != null)
					{
						thc.setSelected(true);
						thc.setToothEditModeOff();
					}
					// The swap is written into the command, so later undo and redo calls use the
					// holder's tooth directly.
					cmd.replaceValue(Command.VALUE_TYPE_OBJECT, target);

				}
				handleExecuteCommand(cmd, execute);
				if (thc != null)
				{
					thc.setSelected(true);
					thc.setToothEditModeOn();
				}
			}
			else
            {
                handleExecuteCommand(cmd, execute);
            }
		}
		else
        {
            handleExecuteCommand(cmd, execute);
        }
	}

	private void handleExecuteCommand(UndoCommand cmd, boolean execute)
	{
		Object value = null;
		// Redo applies the value and undo applies the undo value; the add and remove point
		// branches read their own parameters instead.
		AbstractControlWithPoints target = (AbstractControlWithPoints) cmd.getValue(Command.VALUE_TYPE_OBJECT);
		if (execute)
        {
            value = cmd.getValue(Command.VALUE_TYPE_VALUE);
        }
		else
        {
            value = cmd.getValue(Command.VALUE_TYPE_UNDO_VALUE);
        }

		// Controls without a point list are skipped entirely, with no listener call or repaint.
		if (target.Points == null)
		{
			RxLogWriter.LOG.debug(" POINTS is null");
			return;
		}

		if (cmd.getCommandId().equals(ACPUndo.CMD_MOVE_POINT))
		{
			// Moves the point at the stored index to the chosen coordinates.
			Integer indx = (Integer) cmd.getValue(ACPUndo.VALUE_TYPE_POINT_INDEX);
			Point2D pnt = (Point2D) value;
			if ((indx != null) && (pnt != null))
			{
				target.movePoint(indx, pnt.getX(), pnt.getY());
			}
		}
		else if (cmd.getCommandId().equals(ACPUndo.CMD_MOVE_COMPONENT))
		{
			Point2D pnt = (Point2D) value;
			if (pnt != null)
			{
				target.move(pnt.getX(), pnt.getY());
			}
		}
		else if (cmd.getCommandId().equals(ACPUndo.CMD_SCALE))
		{
			// Scale and rotation pass the Double on unchanged; merged rotations arrive as the
			// summed angle.
			Double scale = (Double) value;
			if (scale != null)
			{
				target.scale(scale);
			}
		}
		else if (cmd.getCommandId().equals(ACPUndo.CMD_ROTATE_ALPHA))
		{
			Double val = (Double) value;
			if (val != null)
			{
				target.rotateAroundCenter(val);
			}
		}
		else if (cmd.getCommandId().equals(ACPUndo.CMD_ADD_POINT))
		{
			// Adding is undone by removing the point at the stored index; the stored undo point is
			// not used.
			if (execute)
			{
				Point2D pnt = (Point2D) cmd.getValue(Command.VALUE_TYPE_VALUE);
				Integer indx = (Integer) cmd.getValue(ACPUndo.VALUE_TYPE_POINT_INDEX);
				if (pnt != null)
                {
                    target.addPoint(pnt, indx.intValue());
                }
			}
			else
			{
				Point2D pnt = (Point2D) cmd.getValue(Command.VALUE_TYPE_VALUE);
				if (pnt != null)
				{
					Integer idx = (Integer) cmd.getValue(ACPUndo.VALUE_TYPE_POINT_INDEX);
					// A negative index skips the removal.
					if (idx.intValue() > -1)
                    {
                        target.removePoint(idx.intValue());
                    }
				}
			}
		}
		else if (cmd.getCommandId().equals(ACPUndo.CMD_REMOVE_POINT))
		{
			// Remove and re-add use the same index, so undo restores the point at its old position
			// in the list.
			if (execute)
			{
				Point2D pnt = (Point2D) cmd.getValue(Command.VALUE_TYPE_VALUE);
				Integer indx = (Integer) cmd.getValue(ACPUndo.VALUE_TYPE_POINT_INDEX);
				if ((indx != null) && (pnt != null))
                {
                    target.removePoint(indx.intValue());
                }
			}
			else
			{
				Integer indx = (Integer) cmd.getValue(ACPUndo.VALUE_TYPE_POINT_INDEX);
				Point2D pnt = (Point2D) cmd.getValue(Command.VALUE_TYPE_VALUE);
				if ((indx != null) && (pnt != null))
                {
                    target.addPoint(pnt, indx.intValue());
                }
			}

		}
		else if (cmd.getCommandId().equals(ACPUndo.CMD_DELETE_OBJECT))
        {
        }


		// The listener runs after the change and before the repaint, for every command id,
		// including ids with no branch above, such as deletes.
		if (m_ExecuteListener != null)
		{
			if (execute)
			{
				m_ExecuteListener.NotifyOnRedo(cmd);
			}
			else
			{
				m_ExecuteListener.NotifyOnUndo(cmd);
			}
		}
		componentRepaint();
	}

}
