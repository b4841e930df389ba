package sytavio.ui;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import sytavio.enums.PerioKindType;
import sytavio.enums.PerioLocType;
import sytavio.model.Mouth;

/**
 * A group of toggle buttons of the perio pads that enter one kind of measurement. Each button
 * stands for a measuring point and/or a value; the group's PerioButtonInterface gives its text,
 * reads its state from the mouth model and writes its clicks into the model. The group follows
 * the model: after every change of the model all its buttons are configured again.
 */
public class PerioButtonGroup implements ChangeListener
{
	/** Size of a fixed-size pad button. */
	public static final Dimension BUTTON_SIZE = new Dimension(25, 21);

	private final Mouth m_Model;
	private final PerioKindType m_Kind;
	private final PerioButtonInterface m_Action;
	private final LinkedList<Entry> m_Buttons = new LinkedList<Entry>();

	private static class Entry
	{
		final AbstractButton m_Button;
		final PerioLocType m_Loc;
		final int m_Value;

		Entry(AbstractButton button, PerioLocType loc, int value)
		{
			m_Button = button;
			m_Loc = loc;
			m_Value = value;
		}
	}

	public PerioButtonGroup(Mouth model, PerioKindType kind, PerioButtonInterface action)
	{
		m_Model = model;
		m_Kind = kind;
		m_Action = action;
		// Without a model, buttons are never configured from state.
		if (m_Model != null)
			m_Model.addChangeListener(this);
	}

	/**
	 * Makes a button of the group.
	 *
	 * @param loc the measuring point the button stands for, or null
	 * @param value the value it stands for
	 * @param fixedSize true for a pad button of the fixed small size, false to let its text size it
	 */
	public AbstractButton newButton(final PerioLocType loc, final int value, boolean fixedSize)
	{
		final JToggleButton button = new JToggleButton();
		button.setMargin(new Insets(0, 0, 0, 0));
		// A click on a pad does not take the keyboard focus.
		button.setFocusable(false);
		if (fixedSize)
		{
			// All four sizes are set so that layouts honouring minimum, maximum or preferred size
			// all keep the button at 25 by 21.
			button.setMinimumSize(BUTTON_SIZE);
			button.setPreferredSize(BUTTON_SIZE);
			button.setMaximumSize(BUTTON_SIZE);
			button.setSize(BUTTON_SIZE);
		}
		m_Action.configureText(button, loc, value);
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				m_Action.buttonClicked(m_Model, button, loc, value);
				// The model is invalidated after every click, whatever buttonClicked wrote.
				m_Model.invalidate();
			}
		});
		Entry entry = new Entry(button, loc, value);
		m_Buttons.add(entry);
		// Configured at once, so a new button shows the model's state without waiting for a
		// change.
		configure(entry);
		return button;
	}

	/**
	 * Configures all buttons of the group from the model again.
	 */
	public void update()
	{
		for (Entry e : m_Buttons)
			configure(e);
	}

	private void configure(Entry e)
	{
		if (m_Model == null)
			return;
		// Nothing is being registered: the pads show no value.
		if (m_Model.getActivePerio() == null)
		{
			// Only the selection is cleared; the enabled state is left as it was.
			e.m_Button.setSelected(false);
			return;
		}
		m_Action.configureState(m_Model, e.m_Button, e.m_Loc, e.m_Value);
	}

	/**
	 * Registered on the model in the constructor; every model change reconfigures all buttons.
	 */
	public void stateChanged(ChangeEvent e)
	{
		update();
	}
}
