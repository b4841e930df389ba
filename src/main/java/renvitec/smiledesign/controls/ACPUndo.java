/*
 * Records smile-design edits as undo commands and hands them to a shared UndoManager. Each create
 * method builds an UndoCommand that holds the target, a redo value and an undo value, plus a point
 * index where needed. addToUndoManager then labels the command from its id and target type,
 * attaches the ACPUndoExecutor's executor and queues it. enableUndoManager must run first: it
 * creates the executor, passes on the stored component and listener, and fetches the manager.
 * Until a manager is present the create methods queue nothing. createUndoStep clears
 * m_LastCommand, which decides how the next command is queued.
 */
package renvitec.smiledesign.controls;

import java.awt.Component;
import java.awt.geom.Point2D;

import belsatec.ui.UndoManager;

import renvitec.smiledesign.abstracts.AbstractControlWithPoints;
import renvitec.smiledesign.interfaces.IControl;

import ralradex.interfaces.IUndoCommandExecuteNotification;
import ralradex.tools.RxLogWriter;
import ralradex.tools.UndoCommand;
import ralradex.tools.UndoCommandParams;

public class ACPUndo
{

    /**
     * Command ids. The executor dispatches on these exact strings, and addToUndoManager turns the
     * part after the first dot into the readable label, so "ACP.CMD_ROTATE" shows as "ROTATE".
     */
    public static final String	        CMD_MOVE_POINT         = "ACP.CMD_MOVE_POINT";
    public static final String	        CMD_MOVE_COMPONENT     = "ACP.CMD_MOVE_COMPONENT";
    public static final String	        CMD_SCALE              = "ACP.CMD_SCALE";
    public static final String	        CMD_ADD_POINT          = "ACP.CMD_ADD_POINT";
    public static final String	        CMD_REMOVE_POINT       = "ACP.CMD_REMOVE_POINT";
    public static final String          CMD_ROTATE_ALPHA       = "ACP.CMD_ROTATE";
    public static final String          CMD_CREATE_OBJECT      = "ACP.CMD_CREATE";
    public static final String          CMD_DELETE_OBJECT      = "ACP.CMD_DELETE";


	/**
	 * Parameter type under which the point index is stored as an Integer; the executor reads it
	 * back with an Integer cast.
	 */
	public static final String	        VALUE_TYPE_POINT_INDEX = "PointIndex";

	private UndoManager	                m_UndoManager;
	private ACPUndoExecutor	            m_UndoExecutor;
	/**
	 * Last command queued since the most recent createUndoStep; null means the next command starts
	 * a new step.
	 */
	private UndoCommand	                m_LastCommand;
	private Component	                _component;
	protected IUndoCommandExecuteNotification	m_ExecuteListener;

	/**
	 * These overloads box primitives, so the stored values are Double, Integer or Boolean objects,
	 * the types the executor casts them back to.
	 */
	private static Double getValue(double x)
	{
		return x;
	}

	private static Integer getValue(int x)
	{
		return x;
	}

	private static Boolean getValue(boolean x)
	{
		return x;
	}

	static final double	DOT_SIZE_DEF	= 2;

	/**
	 * Размер точки
	 */
	public double	    DOT_SIZE	    = DOT_SIZE_DEF;

	/**
	 * Kept so enableUndoManager can pass it to an executor created later; an existing executor is
	 * updated at once, so the order of this call and enableUndoManager does not matter.
	 */
	public void setComponent(Component component)
    {
        _component = component;
        if (m_UndoExecutor != null)
        {
            m_UndoExecutor.setComponent(component);
        }
    }

    /**
     * Same pattern as setComponent, for the listener told after each applied redo or undo.
     */
    public void setExecuteListener(IUndoCommandExecuteNotification listener)
	{
		m_ExecuteListener = listener;
		if (m_UndoExecutor != null)
		{
			m_UndoExecutor.setExecuteListener(listener);
		}
	}

	/**
	 * Добавление комманды в очередь
	 * 
	 * @param cmd
	 */
	public void addToUndoManager(UndoCommand cmd)
	{
		// Without a manager nothing is queued, so commands built before a manager is set are
		// dropped.
		if (m_UndoManager == null)
        {
            return;
        }
		// Builds the label, e.g. "ACP.CMD_MOVE_POINT" has its first dot at index 3, leaving
		// "CMD_MOVE_POINT", then "MOVE_POINT", then "MOVE POINT".
		String cmdStr = cmd.getCommandId();
		int dotIndex = cmdStr.indexOf(".");
		if (dotIndex > 0)
		{
			cmdStr = cmdStr.substring(dotIndex + 1, cmdStr.length());
		}
		cmdStr = cmdStr.replace("CMD_", "");
		cmdStr = cmdStr.replace('.', ' ');
		cmdStr = cmdStr.replace('_', ' ');

		// The target type picks the prefix: a Tooth at position 5 gives "Tooth[5]: MOVE POINT";
		// targets of any other type get no description.
		Object target = cmd.getValue(Command.VALUE_TYPE_OBJECT);
		if (target instanceof TeethHolder)
		{
			TeethHolder th = (TeethHolder) target;
			String desc = "Teeth: " + cmdStr;
			cmd.setDesc(desc);
		}
		else if (target instanceof Tooth)
		{
			Tooth t = (Tooth) target;
			String desc = "Tooth[" + t.getPosition() + "]: " + cmdStr;
			cmd.setDesc(desc);
		}
		else if (target instanceof SmileArea)
		{
			String desc = "SmileArea: " + " " + cmdStr;
			cmd.setDesc(desc);
		}
		// Every queued command shares the executor's single IUndoCommandExecute instance, which
		// applies redo and undo to the target.
		cmd.setExecutor(m_UndoExecutor.getUndoExecutor());
		// The first command after createUndoStep goes in through the one-argument addCommand;
		// later commands, until the next step, use the overload with 1.
		if (m_LastCommand != null)
        {
            m_UndoManager.addCommand(cmd, 1);
        }
		else
        {
            m_UndoManager.addCommand(cmd);
        }
		// Remembered so the following commands in the same step take the other branch.
		m_LastCommand = cmd;
	}

	public void setUndoManager(UndoManager mgr)
	{
		m_UndoManager = mgr;
	}

	/**
	 * Acts only while no manager is set, and builds the executor before fetching the manager, so a
	 * manager obtained here always has an executor beside it.
	 */
	public void enableUndoManager()
	{
		if (m_UndoManager == null)
        {

            m_UndoExecutor = new ACPUndoExecutor();
            m_UndoExecutor.setComponent(_component);
            m_UndoExecutor.setExecuteListener(m_ExecuteListener);
            m_UndoManager = UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN");
        }
	}

	/**
	 * Создание паранетров комманды и добавление в очередь.
	 * 
	 * @param target
	 * @param index
	 * @param pnt
	 * @param undoPnt
	 */
	public void createUndoAddPoint(Object target, int index, Point2D pnt, Point2D undoPnt)
	{
		if (m_UndoManager != null)
		{
			// Adding a point begins a new step, unlike moves and rotations, which continue the
			// current one.
			createUndoStep();
			// The undo point is stored, but the executor undoes an add by removing the point at
			// the stored index.
			UndoCommand cmd = UndoCommand.createCmd(target, CMD_ADD_POINT, pnt, undoPnt);

			UndoCommandParams indexParam = new UndoCommandParams();
			indexParam.CommandValueType = VALUE_TYPE_POINT_INDEX;
			indexParam.CommandValue = getValue(index);
			cmd.add(indexParam);

			addToUndoManager(cmd);
		}
	}

	/**
	 * Создание паранетров комманды и добавление в очередь.
	 * 
	 * @param target
	 * @param index
	 * @param pntToDelete
	 */
	public void createUndoRemovePoint(Object target, int index, Point2D pntToDelete)
	{
		if (m_UndoManager != null)
		{
			createUndoStep();
			// The removed point is stored as both values: redo removes at the index, undo inserts
			// this point back at that index.
			UndoCommand cmd = UndoCommand.createCmd(target, CMD_REMOVE_POINT, pntToDelete, pntToDelete);

			UndoCommandParams indexParam = new UndoCommandParams();
			indexParam.CommandValueType = VALUE_TYPE_POINT_INDEX;
			indexParam.CommandValue = getValue(index);
			cmd.add(indexParam);

			addToUndoManager(cmd);
		}
	}

	/**
	 * Создание паранетров комманды и добавление в очередь.
	 * 
	 * @param target
	 * @param point
	 * @param undoPoint
	 */
	public void createUndoMove(Object target, Point2D point, Point2D undoPoint)
	{
		if (m_UndoManager != null)
		{
			// Queued through addToUndoManagerWithUpdate, so a matching previous command can absorb
			// this one's point values.
			UndoCommand cmd = UndoCommand.createCmd(target, CMD_MOVE_COMPONENT, point, undoPoint);
			addToUndoManagerWithUpdate(cmd);
		}
	}

	/**
	 * Call before recording a separate user action; addToUndoManager then queues the next command
	 * as the start of a step.
	 */
	public void createUndoStep()
	{
		m_LastCommand = null;
	}

	/**
	 * Создание паранетров комманды и добавление в очередь.
	 * 
	 * @param target
	 * @param index
	 * @param point
	 * @param undoPoint
	 */
	public void createUndoMovePoint(Object target, int index, Point2D point, Point2D undoPoint)
	{
		if (m_UndoManager != null)
		{
			// No new step and no merging: each point move is queued on its own, with the index the
			// executor passes to movePoint.
			UndoCommand cmd = UndoCommand.createCmd(target, CMD_MOVE_POINT, point, undoPoint);

			UndoCommandParams indexParam = new UndoCommandParams();
			indexParam.CommandValueType = VALUE_TYPE_POINT_INDEX;
			indexParam.CommandValue = getValue(index);
			cmd.add(indexParam);

			addToUndoManager(cmd);
		}
	}

	/**
	 * Создание паранетров комманды и добавление в очередь.
	 * 
	 * @param target
	 * @param alpha
	 * @param alphaUndo
	 */
    public void createUndoRotate(Object target, double alpha, double alphaUndo)
    {
        if (m_UndoManager != null)
        {
            // Angles are boxed to Double so the merge checker below can sum them.
            UndoCommand cmd = UndoCommand.createCmd(target, CMD_ROTATE_ALPHA, getValue(alpha), getValue(alphaUndo));
            addToUndoManagerWithUpdate(cmd);
        }
    }

    public void dispose(AbstractControlWithPoints control)
    {
        RxLogWriter.LOG.debug("ACPUndo::dispose(): " + control);
        // Releases the executor from the manager; both must have been set up by enableUndoManager.
        m_UndoManager.dispose(m_UndoExecutor.getUndoExecutor());
    }

    public void createUndoDeleteObject(IControl ctrl)
    {
        RxLogWriter.LOG.debug("ACPUndo::createUndoDeleteObject(): ");
        // There is no manager check here; addToUndoManager returns early when none is set. The
        // control is stored as target, value and undo value.
        createUndoStep();
        UndoCommand cmd = UndoCommand.createCmd(ctrl, CMD_DELETE_OBJECT, ctrl, ctrl);
        addToUndoManager(cmd);
    }

	/**
	 * Добавление комманды в очередь если в очереди уже существует комманда с такими же
	 * параметрами, то происходит сумация параметров
	 * 
	 * @param cmd
	 */
	public void addToUndoManagerWithUpdate(UndoCommand cmd)
	{

		// When called with the previous command, the checker folds the new command's values into
		// that previous command.
		cmd.setSameCommand(new UndoCommand.UpdateCommandChecker()
		{

			@Override
			public void onSameCommand(UndoCommand newcmd, UndoCommand lastCommand)
			{

				// With no previous command there is nothing to merge into.
				if (lastCommand == null)
                {
                    return;
                }
				// Doubles are added: rotations of 0.1 and then 0.2 leave the last command holding
				// 0.3, and its undo value becomes the sum of both undo values.
				if (lastCommand.getValue(Command.VALUE_TYPE_VALUE) instanceof Double)
				{
					Double lastValue = (Double) lastCommand.getValue(Command.VALUE_TYPE_VALUE);
					Double lastUndoValue = (Double) lastCommand.getValue(Command.VALUE_TYPE_UNDO_VALUE);

					Double newValue = (Double) newcmd.getValue(Command.VALUE_TYPE_VALUE);
					Double newUndoValue = (Double) newcmd.getValue(Command.VALUE_TYPE_UNDO_VALUE);

					lastCommand.replaceValue(Command.VALUE_TYPE_VALUE, new Double(lastValue + newValue));
					lastCommand.replaceValue(Command.VALUE_TYPE_UNDO_VALUE, new Double(lastUndoValue + newUndoValue));

				}
				else if (lastCommand.getValue(Command.VALUE_TYPE_VALUE) instanceof Point2D.Double)
				{
					// Points are added per coordinate, so (1, 2) and then (3, 4) give (4, 6);
					// values of any other type are left unchanged.
					Point2D.Double lastValue = (Point2D.Double) lastCommand.getValue(Command.VALUE_TYPE_VALUE);
					Point2D.Double lastUndoValue = (Point2D.Double) lastCommand.getValue(Command.VALUE_TYPE_UNDO_VALUE);

					Point2D.Double newValue = (Point2D.Double) newcmd.getValue(Command.VALUE_TYPE_VALUE);
					Point2D.Double newUndoValue = (Point2D.Double) newcmd.getValue(Command.VALUE_TYPE_UNDO_VALUE);

					lastCommand.replaceValue(Command.VALUE_TYPE_VALUE, new Point2D.Double(lastValue.getX() + newValue.getX(),
					        lastValue.getY() + newValue.getY()));
					lastCommand.replaceValue(Command.VALUE_TYPE_UNDO_VALUE,
					        new Point2D.Double(lastUndoValue.getX() + newUndoValue.getX(),
					        lastUndoValue.getY() + newUndoValue.getY()));
				}
			}
		});
		// Queued like any other command once the checker is attached.
		addToUndoManager(cmd);
	}

} // public class ACPUndo
