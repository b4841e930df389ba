/*
 * Represents an undoable action as an id plus an ordered list of typed parameters, and passes
 * Execute, Undo and Dispose to an ICommandExecute when one is set. createCmd builds the usual
 * three parameters: the target, the new value and the old value. The getters look parameters up by
 * type string. The add and subtract helpers combine Double or Point2D values so that several
 * changes can be folded into one command. sameCommand compares only the shape of two commands,
 * never their values.
 */
package renvitec.smiledesign.controls;

import java.awt.geom.Point2D;
import java.util.ArrayList;

import renvitec.smiledesign.interfaces.ICommand;
import renvitec.smiledesign.interfaces.ICommandExecute;

import ralradex.tools.RxLogWriter;

public class Command implements ICommand
{

    /**
     * Per-instance switch for logging Execute, Undo and Dispose.
     */
    protected boolean DEBUG                           = false;

    /**
     * Интерфейс для выполнения/отмены комманды.
     */
    protected ICommandExecute	   m_Executor;
    /**
     * Both start empty, so getCommandTitleString falls back to the id until setDesc is called.
     */
    protected String	       m_CommandId    = new String();
    protected String	       m_CommandDesc  = new String();

    /**
     * Параметры комманды
     */
    protected ArrayList<CommandParams>	   m_CommandParams	= new ArrayList<CommandParams>();

	/**
	 * Типы параметров комманды: новое значение, старое значение и целевой объект контрола
	 */
	public static final String	VALUE_TYPE_VALUE		= "Value";
	public static final String	VALUE_TYPE_UNDO_VALUE	= "UndoValue";
	public static final String	VALUE_TYPE_OBJECT		= "Object";

	@Override
    public void Execute()
	{
		if (DEBUG) RxLogWriter.LOG.debug("Command.EXECUTE:" + this);
		// Without an executor, Execute, Undo and Dispose do nothing.
		if (m_Executor != null)
		{
			m_Executor.Execute(this);
		}
	}

	@Override
    public void Undo()
	{
		if (DEBUG) RxLogWriter.LOG.debug("Command.UNDO:" + this);
		if (m_Executor != null)
		{
			m_Executor.Undo(this);
		}
	}

	@Override
    public void Dispose()
	{
		if (DEBUG) RxLogWriter.LOG.debug("Command.DISPOSE:" + this);
		if (m_Executor != null)
		{
			m_Executor.Dispose(this);
		}
	}

	/**
	 * Установка исполнителя комманды
	 * 
	 * @param executor
	 */
	public void setExecutor(ICommandExecute executor)
	{
		m_Executor = executor;
	}

    /**
     * Добавить парметр команды
     * 
     * @param params - параметры исполнения команды
     */
	public void add(CommandParams... params)
	{
		// Null entries are skipped. Order is kept and duplicate types are allowed, though lookups
		// return the first match.
		for (CommandParams p : params)
        {
            if (p != null)
            {
                m_CommandParams.add(p);
            }
        }
	}

	@Override
	public String toString()
	{
		// Produces e.g. "CMD: X[ParamType:'Value',Value:'...']," per parameter, or "CMD: X
		// EmptyParams" when there are none.
		String text = "CMD: " + m_CommandId;
		for (CommandParams p : m_CommandParams)
        {
            text = text + String.format("[ParamType:'%s',Value:'%s']," ,	p.CommandValueType,p.CommandValue);
        }
		if (m_CommandParams.isEmpty())
        {
            text = text + " EmptyParams";
        }
		return text;
	}

	public String getCommandId()
	{
		return m_CommandId;
	}

	public void setCommandId(String commandId)
	{
		this.m_CommandId = commandId;
	}

	/**
	 * 	Получение параметров комманды по типу
	 * 
	 * @param type - тип парметра
	 * @return
	 */
	public CommandParams getParam(String type)
	{
		// Linear scan that returns null when no parameter has that type.
		for (CommandParams p : m_CommandParams)
        {
            if (p.CommandValueType.equals(type))
            {
                return p;
            }
        }
		return null;
	}

	public Object getValue(String type)
	{
		for (CommandParams p : m_CommandParams)
        {
            if (p.CommandValueType.equals(type))
            {
                return p.CommandValue;
            }
        }
		return null;
	}

	public ICommandExecute getExecutor()
	{
		return m_Executor;
	}

	/**
	 * Проверка является ли эта объект = сравниваемой комманде
	 * 
	 * @param cmd
	 * @return
	 */
	public boolean sameCommand(Command cmd)
	{
		// Two commands match when their ids, parameter counts and the type at each position agree;
		// parameter values are ignored.
		if (m_CommandId.equals(cmd.getCommandId()) == false)
        {
            return false;
        }
		if (m_CommandParams.size() != cmd.m_CommandParams.size())
        {
            return false;
        }

		for (int i = 0; i < m_CommandParams.size(); i++)
		{
			CommandParams c1 = m_CommandParams.get(i);
			CommandParams c2 = cmd.m_CommandParams.get(i);
			// Types are compared with !=, so they match only when both hold the same String
			// object, as parameters built from the VALUE_TYPE constants do.
			if (c1.CommandValueType != c2.CommandValueType)
            {
                return false;
            }
		}

		return true;
	}

	public String getCommandTitleString()
	{
		if (m_CommandDesc.isEmpty())
        {
            return m_CommandId;
        }
		return m_CommandDesc;
	}

	public void setDesc(String desc)
	{
		m_CommandDesc = desc;
	}

	/**
	 * Создание простой комманды.
	 * 
	 * @param target - выделенный контрол
	 * @param cmdId - Id комманды, для последующего вызова
	 * @param value - Новые координаты точки, контрола
	 * @param undoValue - Старые значения точки контрола
	 * @return
	 */
	static public Command createCmd(Object target, String cmdId, Object value, Object undoValue)
	{
		// Parameters go in as target, value, undo value, the positional order that sameCommand
		// compares.
		Command cmd = new Command();
		cmd.m_CommandId = cmdId;

		// Target Object
		CommandParams targetParam = new CommandParams();
		targetParam.CommandValueType = VALUE_TYPE_OBJECT;
		targetParam.CommandValue = target;

		CommandParams valueParam = new CommandParams();
		valueParam.CommandValueType = VALUE_TYPE_VALUE;
		valueParam.CommandValue = value;

		CommandParams undoValueParam = new CommandParams();
		undoValueParam.CommandValueType = VALUE_TYPE_UNDO_VALUE;
		undoValueParam.CommandValue = undoValue;
		cmd.add(targetParam, valueParam, undoValueParam);
		return cmd;
	}

	public void replaceValue(String param, Object newValue)
	{
		// A missing type is ignored rather than added.
		CommandParams p = getParam(param);
		if (p != null)
        {
            p.CommandValue = newValue;
        }
	}

	public void addValue(String param, Object newValue)
	{
		CommandParams p = getParam(param);
		if (p != null)
        {
            // Replaces the stored value with the sum, and throws if the two types cannot be
            // summed.
            p.CommandValue = calcSummValues(p.CommandValue, newValue);
        }
	}

	public void subValue(String param, Object newValue)
	{
		CommandParams p = getParam(param);
		if (p != null)
        {
            p.CommandValue = calcSubValues(p.CommandValue, newValue);
        }
	}

    public Object calcSummValues(Object commandValue, Object newValue)
    {
        Object result = null;
        // Double plus Double yields a Double; Point2D plus Point2D yields a Point2D.Double, e.g.
        // (1, 2) and (0.5, -1) give (1.5, 1). Any other pair, including null, throws.
        if ((commandValue instanceof Double) && (newValue instanceof Double))
        {
            result = new Double(((Double) commandValue).doubleValue() + ((Double) newValue).doubleValue());
        }
        if ((commandValue instanceof Point2D) && (newValue instanceof Point2D))
        {
            Point2D p1 = (Point2D) commandValue;
            Point2D p2 = (Point2D) newValue;
            result = new Point2D.Double(p1.getX() + p2.getX(), p1.getY() + p2.getY());
        }
        if (result == null)
        {
            throw new RuntimeException("addValues not supported for this type");
        }

        return result;
    }

    public Object calcSubValues(Object commandValue, Object newValue)
    {
        Object result = null;

        if ((commandValue instanceof Double) && (newValue instanceof Double))
        {
            // Same rules as calcSummValues, but subtracting: (1, 2) minus (0.5, -1) gives (0.5,
            // 3).
            result = new Double(((Double) commandValue).doubleValue() - ((Double) newValue).doubleValue());
        }
        if ((commandValue instanceof Point2D) && (newValue instanceof Point2D))
        {
            Point2D p1 = (Point2D) commandValue;
            Point2D p2 = (Point2D) newValue;
            result = new Point2D.Double(p1.getX() - p2.getX(), p1.getY() - p2.getY());
        }
        if (result == null)
        {
            throw new RuntimeException("substractValues not supported for this type");
        }

        return result;
    }

	/**
	 * Суммирование двух комманд, когда происходит суммирование параметров изменения
	 * контрола в одну комманду. 
	 * 
	 * @param otherCommand - команда, от которой берется для суммирования параметры изменения
	 */
	public void addValue(Command otherCommand)
	{
	    // Folds another command's value and undo value into this one. Null values in the other
	    // command are skipped, and a parameter missing here means nothing is added for it.
	    Object val1 = otherCommand.getValue(VALUE_TYPE_VALUE);
	    if (val1 != null)
        {
            addValue(Command.VALUE_TYPE_VALUE, val1);
        }

	    Object val2 = otherCommand.getValue(VALUE_TYPE_UNDO_VALUE);
	    if (val2 != null)
        {
            addValue(Command.VALUE_TYPE_UNDO_VALUE, val2);
        }
	}

}
