/*
 * Builds undo commands for tooth and teeth edits and hands them to an UndoManager fetched by name.
 * enableUndoManager must be called first: it creates the THCUndoExecutor, passes it the component
 * and listener stored by setComponent and setExecuteListener, and fetches the manager. Before
 * that, addToUndoManager and the guarded create methods register nothing. Each registered command
 * gets a readable description and the executor. m_LastCommand groups commands: createUndoStep
 * clears it, so the next command goes through the one-argument addCommand and later ones through
 * addCommand(cmd, 1); commands from continuous edits carry a setSameCommand callback that folds a
 * repeat into the previous command.
 */
package renvitec.smiledesign.controls;

import java.awt.Color;
import java.awt.Component;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import belsatec.ui.UndoManager;

import renvitec.smiledesign.abstracts.AbstractControlWithPoints;
import renvitec.smiledesign.interfaces.IControl;

import ralradex.interfaces.IUndoCommandExecuteNotification;
import ralradex.tools.UndoCommand;
import ralradex.tools.UndoCommandParams;

/**
 * Класс, содержащий объекты и методы, отвечающие за создание и выполнение "шагов отмены" для команд
 * управления зубами.
 */

public class THCUndo {
	// ### Команды для шагов отмены
	public static final String CMD_MOVE_LEFT_POINT = "THC.CMD_MOVE_LEFT_POINT";
	public static final String CMD_MOVE_RIGHT_POINT = "THC.CMD_MOVE_RIGHT_POINT";
	public static final String CMD_MOVE_COMPONENT = "THC.CMD_MOVE_COMPONENT";
	public static final String CMD_ROTATE_ALPHA = "THC.CMD_ROTATE";

	public static final String CMD_TOOTH_STRETCH_RIGHT = "THC.CMD_TOOTH_STRETCH_RIGHT";
	public static final String CMD_TOOTH_STRETCH_LEFT = "THC.CMD_TOOTH_STRETCH_LEFT";
	public static final String CMD_TOOTH_STRETCH_TOP = "THC.CMD_TOOTH_STRETCH_TOP";
	public static final String CMD_TOOTH_STRETCH_DOWN = "THC.CMD_TOOTH_STRETCH_DOWN";
	public static final String CMD_TOOTH_RESET = "THC.CMD_TOOTH_RESET";
	public static final String CMD_TOOTH_COLOR_SET = "THC.CMD_TOOTH_COLOR_SET";
	public static final String CMD_TOOTH_MIRROR = "THC.CMD_TOOTH_MIRROR";
	public static final String CMD_TOOTH_SHOW = "THC.CMD_TOOTH_SHOW";
	public static final String CMD_TOOTH_HIDE = "THC.CMD_TOOTH_HIDE";

	public static final String CMD_TEETH_STRETCH_RIGHT = "THC.CMD_TEETH_STRETCH_RIGHT";
	public static final String CMD_TEETH_STRETCH_LEFT = "THC.CMD_TEETH_STRETCH_LEFT";
	public static final String CMD_TEETH_STRETCH_TOP = "THC.CMD_TEETH_STRETCH_TOP";
	public static final String CMD_TEETH_STRETCH_DOWN = "THC.CMD_TEETH_STRETCH_DOWN";
	public static final String CMD_TEETH_COLOR_SET = "THC.CMD_TEETH_COLOR_SET";
	public static final String CMD_TEETH_SHOW_ALL = "THC.CMD_TEETH_SHOW_ALL";
	public static final String CMD_TEETH_HIDE_OTHER = "THC.CMD_TEETH_HIDE_OTHER";

	public static final String CMD_CREATE_OBJECT = "THC.CMD_CREATE";
	public static final String CMD_DELETE_OBJECT = "THC.CMD_DELETE";
	public static final String CMD_RESET_OBJECT = "THC.CMD_RESET";

	// ### Константы для "ключей" значений команд
	public static final String VALUE_TYPE_SCALE = "Scale";
	public static final String VALUE_TYPE_DELTASCALE = "DeltaScale";
	public static final String VALUE_TYPE_COLOR_TITLE = "ColorTitle";
	public static final String VALUE_TYPE_PARAM1 = "Param1";
	public static final String VALUE_TYPE_PARAM2 = "Param2";
	public static final String VALUE_TYPE_PARAM3 = "Param3";

	private UndoManager m_UndoManager;
	private THCUndoExecutor m_UndoExecutor;
	/**
	 * Null means the next command is added with the one-argument addCommand; it is set again after
	 * every registration.
	 */
	private UndoCommand m_LastCommand;

	private Component _component;

	static final double DOT_SIZE_DEF = 2;

	public double DOT_SIZE = DOT_SIZE_DEF;
	protected IUndoCommandExecuteNotification m_ExecuteListener;
	final static boolean DEBUG = false;

	public THCUndo() {
	}

	// ### private

	private static Double getValue(double x) {
		// Boxes the value so that createCmd stores a Double, which the merge callbacks later cast
		// back with (Double).
		return (Double) x;
	}

	private static Integer getValue(int x) {
		return (Integer) x;
	}

	private static Boolean getValue(boolean x) {
		return x;
	}

	/**
	 * Undo-функции
	 */
	public void dispose(Object object) {
		// Needs enableUndoManager to have run, since both m_UndoManager and m_UndoExecutor are
		// dereferenced; the object argument is ignored.
		m_UndoManager.dispose(m_UndoExecutor.getUndoExecutor());
	}

	public void setComponent(Component component) {
		// The value is kept so that an executor created later by enableUndoManager also receives
		// it; an existing executor is updated right away, so call order does not matter.
		this._component = component;
		if (this.m_UndoExecutor != null) {
			this.m_UndoExecutor.setComponent(component);
		}
	}

	public void setExecuteListener(IUndoCommandExecuteNotification listener) {
		this.m_ExecuteListener = listener;
		if (this.m_UndoExecutor != null) {
			this.m_UndoExecutor.setExecuteListener(listener);
		}
	}

	public void addToUndoManager(UndoCommand cmd) {
		if (m_UndoManager == null) {
			return;
		}

		// Ссоздаем описание команды для Undo Menu
		String cmdStr = cmd.getCommandId();
		// Example: THC.CMD_TOOTH_STRETCH_LEFT loses the prefix up to the first dot and then CMD_,
		// which gives TOOTH STRETCH LEFT. An id with no dot, or with a dot at index 0, keeps its
		// whole text.
		int dotIndex = cmdStr.indexOf(".");
		if (dotIndex > 0) {
			cmdStr = cmdStr.substring(dotIndex + 1, cmdStr.length());
		}
		cmdStr = cmdStr.replace("CMD_", "");
		cmdStr = cmdStr.replace('.', ' ');
		cmdStr = cmdStr.replace('_', ' ');
		// The target is read back under the key Object; a target that is neither a TeethHolder nor
		// a Tooth gets no description.
		Object marionette = cmd.getValue("Object");
		if (marionette instanceof TeethHolder) {
			TeethHolder th = (TeethHolder) marionette;
			String description = "Teeth" + ": " + cmdStr;
			cmd.setDesc(description);
		} else if (marionette instanceof Tooth) {
			Tooth t = (Tooth) marionette;
			// Example: a tooth whose getPosition is 3 yields "Tooth[3]: TOOTH STRETCH LEFT".
			String description = "Tooth" + "[" + t.getPosition() + "]" + ": " + cmdStr;
			cmd.setDesc(description);
		}
		cmd.setExecutor(m_UndoExecutor.getUndoExecutor());
		if (m_LastCommand != null) {
			// The call depends on whether a command has been added since the last createUndoStep.
			m_UndoManager.addCommand(cmd, 1);
		} else {
			m_UndoManager.addCommand(cmd);
		}

		m_LastCommand = cmd;
	}

	public void enableUndoManager() {
		if (m_UndoManager == null) {
			if (m_UndoExecutor != null) {
			}
			// Runs only while no manager has been fetched, so repeated calls keep the first
			// executor and manager.
			this.m_UndoExecutor = new THCUndoExecutor();
			this.m_UndoExecutor.setComponent(this._component);
			this.m_UndoExecutor.setExecuteListener(this.m_ExecuteListener);
			this.m_UndoManager = UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN");

		}
	}

	public void createCommand(Object marionette, String cmdId, double value, double undoValue) {
		if (m_UndoManager != null) {
			final UndoCommand cmd = UndoCommand.createCmd(marionette, cmdId, getValue(value), getValue(undoValue));
			// When UndoCommand reports a repeat of the last command, the values are summed:
			// stretches of 3 and then 2 merge into a Value of 5 and an UndoValue of -5.
			cmd.setSameCommand(new UndoCommand.UpdateCommandChecker() {
				@Override
				public void onSameCommand(UndoCommand newcmd, UndoCommand lastCommand) {
					// merge a repeated command into the previous one by summing values
					if (lastCommand != null) {
						// Both commands must hold Double values here; createCommand always boxes
						// them through getValue(double).
						Double lastValue = (Double) lastCommand.getValue("Value");
						Double lastUndoValue = (Double) lastCommand.getValue("UndoValue");

						Double newValue = (Double) newcmd.getValue("Value");
						Double newUndoValue = (Double) newcmd.getValue("UndoValue");

						lastCommand.replaceValue("Value", getValue(lastValue + newValue));
						lastCommand.replaceValue("UndoValue", getValue(lastUndoValue + newUndoValue));
					}
				}
			});
			addToUndoManager(cmd);
		}
	}

	public void createUndoStep() {
		m_LastCommand = null;
	}

	public void createUndoMove(Object marionette, Point2D point, Point2D undoPoint) {
		if (m_UndoManager != null) {
			UndoCommand cmd = UndoCommand.createCmd(marionette, CMD_MOVE_COMPONENT, point, undoPoint);
			addToUndoManager(cmd);
		}
	}

	public void createUndoMovePoint(Object marionette, String cmdID, double scaleDelta, double scale, Point2D point, Point2D undoPoint) {
		if (m_UndoManager != null) {
			UndoCommand cmd = UndoCommand.createCmd(marionette, cmdID, point, undoPoint);

			// The scale delta and the absolute scale travel as extra parameters next to the point
			// and undo point.
			UndoCommandParams param1 = new UndoCommandParams();
			param1.CommandValueType = VALUE_TYPE_DELTASCALE;
			param1.CommandValue = getValue(scaleDelta);
			UndoCommandParams param2 = new UndoCommandParams();
			param2.CommandValueType = VALUE_TYPE_SCALE;
			param2.CommandValue = getValue(scale);

			cmd.add(param1, param2);
			cmd.setSameCommand(new UndoCommand.UpdateCommandChecker() {
				@Override
				public void onSameCommand(UndoCommand cmd, UndoCommand lastCommand) {
					if (lastCommand != null) {
						Double delta = (Double) cmd.getValue(VALUE_TYPE_DELTASCALE);
						Double lastDelta = (Double) lastCommand.getValue(VALUE_TYPE_DELTASCALE);
						// Deltas multiply, so 1.1 followed by 1.2 merges into 1.32. The scale and
						// Value take the newest call's values, while the first command's UndoValue
						// is kept, so the undo returns to the starting point.
						lastCommand.replaceValue(VALUE_TYPE_DELTASCALE, getValue(delta * lastDelta));
						lastCommand.replaceValue(VALUE_TYPE_SCALE, getValue(scale));
						lastCommand.replaceValue("Value", cmd.getValue("Value"));
					}
				}
			});
			addToUndoManager(cmd);
		}
	}

	public void createUndoRotate(Object marionette, double angleDiff, double undoAngleDiff) {
		// Rotation steps merge by summing through createCommand, so one drag's angle changes add
		// up in a single command.
		createCommand(marionette, CMD_ROTATE_ALPHA, angleDiff, undoAngleDiff);
	}

	public void createUndoMoveLeftPoint(Object marionette, double scaleDelta, double scale, Point2D point, Point2D undoPoint) {
		createUndoMovePoint(marionette, CMD_MOVE_LEFT_POINT, scaleDelta, scale, point, undoPoint);
	}

	public void createUndoMoveRightPoint(Object marionette, double scaleDelta, double scale, Point2D point, Point2D undoPoint) {
		createUndoMovePoint(marionette, CMD_MOVE_RIGHT_POINT, scaleDelta, scale, point, undoPoint);
	}

	public void createTeethBoxStretchRight(Object marionette, double dx) {
		// The undo value is the negated delta, so a stretch of 4 is undone with -4; repeats sum as
		// in createCommand.
		createCommand(marionette, CMD_TEETH_STRETCH_RIGHT, dx, -dx);
	}

	public void createTeethBoxStretchLeft(Object marionette, double dx) {
		createCommand(marionette, CMD_TEETH_STRETCH_LEFT, dx, -dx);
	}

	public void createTeethBoxStretchTop(Object marionette, double dx) {
		createCommand(marionette, CMD_TEETH_STRETCH_TOP, dx, -dx);
	}

	public void createTeethBoxStretchDown(Object marionette, double dx) {
		createCommand(marionette, CMD_TEETH_STRETCH_DOWN, dx, -dx);
	}

	public void createToothStretchRight(Tooth activeTooth, double dx) {
		createCommand(activeTooth, CMD_TOOTH_STRETCH_RIGHT, dx, -dx);
	}

	public void createToothStretchLeft(Tooth activeTooth, double dx) {
		createCommand(activeTooth, CMD_TOOTH_STRETCH_LEFT, dx, -dx);
	}

	public void createToothStretchTop(Tooth activeTooth, double dx) {
		createCommand(activeTooth, CMD_TOOTH_STRETCH_TOP, dx, -dx);
	}

	public void createToothStretchDown(Tooth activeTooth, double dx) {
		createCommand(activeTooth, CMD_TOOTH_STRETCH_DOWN, dx, -dx);
	}

	public void createUndoDeleteObject(Object ctrl) {
		// Starts a fresh group so a deletion never merges with an earlier command; the control is
		// stored as both value and undo value.
		createUndoStep();

		UndoCommand cmd = UndoCommand.createCmd(ctrl, CMD_DELETE_OBJECT, ctrl, ctrl);
		addToUndoManager(cmd);
	}

	public void createResetAllTeeth(TeethHolder th) {
		createUndoStep();

		// The snapshot is taken before the reset and stored as both value and undo value.
		TeethHolder thCopy = th.copy();
		UndoCommand cmd = UndoCommand.createCmd(th, CMD_RESET_OBJECT, thCopy, thCopy);
		addToUndoManager(cmd);
	}

	public void createResetTooth(TeethHolder th, Tooth selectedTooth) {
		createUndoStep();

		// The tooth's points are captured before the reset so that undo can restore them.
		Point2D[] points = AbstractControlWithPoints.copy(selectedTooth.getPoints());
		UndoCommand cmd = UndoCommand.createCmd(th, CMD_TOOTH_RESET, selectedTooth, points);
		addToUndoManager(cmd);
	}

	public void createTeethColorChange(TeethHolder th, Color color, String title) {
		createUndoStep();

		ArrayList<IControl> teeth = th.getTeeth();
		// Indices match the teeth list. An entry stays null where the tooth or its color is null,
		// and each non-null entry must be a Tooth or the cast fails.
		Color[] oldColors = new Color[teeth.size()];
		for (int i = 0; i < oldColors.length; i++) {
			Tooth t = (Tooth) teeth.get(i);
			if (t != null && t.m_Color != null) {
				// Rebuilt from red, green and blue only, so the saved color is opaque whatever
				// alpha the original had.
				oldColors[i] = new Color(t.m_Color.getRed(), t.m_Color.getGreen(), t.m_Color.getBlue());
			}
		}

		UndoCommand cmd = UndoCommand.createCmd(th, CMD_TEETH_COLOR_SET, color, oldColors);
		cmd.addValue(VALUE_TYPE_COLOR_TITLE, title);
		addToUndoManager(cmd);
	}

	public void createToothColorChange(Tooth tooth, Color color, String title) {
		createUndoStep();

		// Color(int) ignores the alpha bits of getRGB, so the saved color is opaque; tooth.m_Color
		// must not be null.
		Color oldColor = new Color(tooth.m_Color.getRGB());
		UndoCommand cmd = UndoCommand.createCmd(tooth, CMD_TOOTH_COLOR_SET, color, oldColor);
		cmd.addValue(VALUE_TYPE_COLOR_TITLE, title);
		addToUndoManager(cmd);
	}

	public void createToothVisibile(Tooth tooth, boolean bVisible) {
		createUndoStep();

		// The command id follows the new state, and the undo value is always its opposite.
		if (bVisible) {
			UndoCommand cmd = UndoCommand.createCmd(tooth, CMD_TOOTH_SHOW, bVisible, !bVisible);
			addToUndoManager(cmd);
		} else {
			UndoCommand cmd = UndoCommand.createCmd(tooth, CMD_TOOTH_HIDE, bVisible, !bVisible);
			addToUndoManager(cmd);
		}
	}

	public void createUndoMirrorTooth(TeethHolder th, Tooth from, Tooth to, Tooth toCopy) {
		createUndoStep();

		UndoCommand cmd = UndoCommand.createCmd(th, CMD_TOOTH_MIRROR, to, from);

		// Первый параметр - копия старого зуба
		Tooth toCopy2 = toCopy.copy();
		Tooth fromCopy = from.copy();

		// The stored copies and the live target tooth all have their phantom flag cleared; the
		// flag on to changes even when no manager is enabled.
		toCopy2.setPhantom(false);
		fromCopy.setPhantom(false);

		to.setPhantom(false);

		// второй параметр - копия from старая
		cmd.addValue(VALUE_TYPE_PARAM1, toCopy2);
		cmd.addValue(VALUE_TYPE_PARAM2, from.copy());
		addToUndoManager(cmd);
	}

	public void createShowAllTeeth(TeethHolder th) {
		createUndoStep();

		// Visibility is saved per index before all teeth are shown and stored as both value and
		// undo value; an entry stays null where a tooth is null.
		Boolean[] oldValues = new Boolean[th.getTeeth().size()];
		for (int i = 0; i < th.getTeeth().size(); i++) {
			Tooth t = (Tooth) th.getTeeth().get(i);
			if (t != null) {
				oldValues[i] = t.isVisible();
			}
		}

		UndoCommand cmd = UndoCommand.createCmd(th, CMD_TEETH_SHOW_ALL, oldValues, oldValues);
		addToUndoManager(cmd);
	}

	public void createHideOtherTeeth(TeethHolder th, int activeToothIndex) {
		createUndoStep();

		Boolean[] oldValues = new Boolean[th.getTeeth().size()];
		for (int i = 0; i < th.getTeeth().size(); i++) {
			Tooth t = (Tooth) th.getTeeth().get(i);
			if (t != null) {
				oldValues[i] = t.isVisible();
			}
		}

		// The active index is autoboxed to an Integer as the value, and the saved visibility array
		// serves as the undo value.
		UndoCommand cmd = UndoCommand.createCmd(th, CMD_TEETH_HIDE_OTHER, activeToothIndex, oldValues);
		addToUndoManager(cmd);
	}
}
