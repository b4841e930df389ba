package belsatec.uikit;

import java.awt.Component;

import javax.swing.JOptionPane;

import ralradex.res.RxText;

/**
 * Option dialogs with the program's own button texts, among them the four-button
 * Yes / Yes to all / No / Cancel question asked when many files are written.
 */
public class RxOptionPane
{
	/** Yes / No, as JOptionPane.YES_NO_OPTION */
	public static final int YES_NO_OPTION = JOptionPane.YES_NO_OPTION;
	/** Yes / No / Cancel, as JOptionPane.YES_NO_CANCEL_OPTION */
	public static final int YES_NO_CANCEL_OPTION = JOptionPane.YES_NO_CANCEL_OPTION;
	/** OK / Cancel, as JOptionPane.OK_CANCEL_OPTION */
	public static final int OK_CANCEL_OPTION = JOptionPane.OK_CANCEL_OPTION;
	/** Yes / Yes to all / No / Cancel; the answers are 0, 1, 2 and 3 */
	public static final int YES_YESTOALL_NO_CANCEL_OPTION = 3;

	private RxOptionPane()
	{
	}

	/**
	 * Asks a question with the buttons of the option type.
	 *
	 * @param parent the component the dialog is centred on
	 * @param message the question
	 * @param title the dialog title
	 * @param optionType one of the *_OPTION constants
	 * @return the index of the button pressed, or JOptionPane.CLOSED_OPTION (-1) when the
	 *         dialog was closed
	 */
	public static int showOptionDialog(Component parent, Object message, String title, int optionType)
	{
		Object[] options;
		switch (optionType)
		{
			case YES_NO_OPTION:
				options = new Object[] { RxText.L_YES, RxText.L_NO };
				break;
			case YES_NO_CANCEL_OPTION:
				options = new Object[] { RxText.L_YES, RxText.L_NO, RxText.L_CANCEL };
				break;
			case OK_CANCEL_OPTION:
				options = new Object[] { RxText.L_OK, RxText.L_CANCEL };
				break;
			// The value 3 lies outside JOptionPane's option types 0, 1 and 2, so it cannot share a
			// case with them. Unknown option types also get the four buttons.
			case YES_YESTOALL_NO_CANCEL_OPTION:
			default:
				options = new Object[] { RxText.L_YES, RxText.L_YES_TO_ALL, RxText.L_NO, RxText.L_CANCEL };
				break;
		}
		// With DEFAULT_OPTION and custom options, the result is the index of the button in
		// options. Cancel in OK_CANCEL_OPTION gives 1, and in YES_NO_CANCEL_OPTION it gives 2. The
		// first button is the default.
		return JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION,
				JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
	}
}
