package renvitec.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;

import sytavio.model.Mouth;
import sytavio.radiology.IRadiologyView;
import sytavio.radiology.RadiologyController;
import sytavio.radiology.RadiologyTableModel;
import sytavio.ui.ConfigurableRootPane;
import sytavio.ui.DentalRecord;
import sytavio.ui.ToothGraphicsPanel;
import sytavio.view.View;

/**
 * Radiological findings of an imaging module (2D or 3D): the findings (case history) pane and
 * the note menu pane that the RadiologyController fills, the odontogram, and buttons for the
 * findings. Subclasses lay the parts out (createGUI), choose what the findings table lists
 * (getTableProperties) and which toolbar buttons they offer (createToolbarButtons).
 */
public abstract class RadiologyPanel extends JPanel implements IRadiologyView
{
	private static final long serialVersionUID = 1L;

	protected final DentalRecord m_DR;
	/** 0: 2D module, 2: 3D module; the module's menu pane is registered with this type, its findings pane with the next */
	protected final int m_moduleID;
	protected final RadiologyController m_controller;
	protected ConfigurableRootPane m_menuRootPane;
	protected ConfigurableRootPane m_caseHistoryRootPane;
	private AbstractButton[] m_toolbarButtons = new AbstractButton[0];

	public RadiologyPanel(DentalRecord dr, int moduleID)
	{
		m_DR = dr;
		m_moduleID = moduleID;
		// createGUI runs inside this constructor, before subclass constructors and subclass field
		// initialisers. It may use only the fields set above.
		m_controller = RadiologyController.getInstance();
		createGUI();
	}

	/** builds the panel; createAndRegisterPanes must run first */
	protected abstract void createGUI();

	/** toolbar buttons of the findings, in display order */
	protected abstract AbstractButton[] createToolbarButtons();

	@Override
	public abstract RadiologyTableModel.ModelProperties getTableProperties();

	/**
	 * Makes the menu and findings panes and registers them with the controller, which puts the
	 * note menu and the case history into them when the module becomes active.
	 */
	protected void createAndRegisterPanes(int moduleID)
	{
		m_menuRootPane = new ConfigurableRootPane();
		m_caseHistoryRootPane = new ConfigurableRootPane();
		if (m_controller != null)
		{
			// The menu pane is registered under moduleID and the findings pane under moduleID + 1,
			// e.g. 0 and 1 for 2D, 2 and 3 for 3D. Without a controller both panes stay empty.
			m_controller.registerRootPane(moduleID, m_menuRootPane);
			m_controller.registerRootPane(moduleID + 1, m_caseHistoryRootPane);
		}
	}

	/** the findings pane with the toolbar buttons above it */
	protected JPanel createFindingsPanel()
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.setOpaque(false);
		// Kept so that enableUI reaches the buttons; until this runs, enableUI finds an empty
		// array.
		m_toolbarButtons = createToolbarButtons();
		for (AbstractButton b : m_toolbarButtons)
		{
			buttons.add(b);
		}
		panel.add(buttons, BorderLayout.NORTH);
		panel.add(m_caseHistoryRootPane, BorderLayout.CENTER);
		return panel;
	}

	/** the odontogram of the patient's dental record; null without a record */
	protected JPanel createToothGraphics(DentalRecord dr)
	{
		// Callers must handle null; the odontogram is then left out.
		if (dr == null || dr.getModel() == null)
			return null;
		Mouth model = dr.getModel();
		ToothGraphicsPanel panel = new ToothGraphicsPanel(dr, new View(model), model);
		panel.showToolTipImages(false);
		return panel;
	}

	/** buttons that open the note menus of the findings */
	protected JPanel createNavigationButtonPanel()
	{
		JPanel panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		panel.setOpaque(false);
		panel.add(createNavigationButton(ResImg.L_RADIOLOGICAL_FINDINGS, () -> m_controller.openRadiologicalMenu()));
		panel.add(createNavigationButton("Image Evaluation", () -> m_controller.openImageEvaluation()));
		panel.add(createNavigationButton("Retake Request", () -> m_controller.openRetakeRequest()));
		panel.add(createNavigationButton("Indication and Request", () -> m_controller.openIndicationAndRequest()));
		return panel;
	}

	private JButton createNavigationButton(String text, Runnable action)
	{
		JButton button = new JButton(text);
		button.addActionListener(e -> {
			// Without a controller the buttons do nothing.
			if (m_controller != null)
				action.run();
		});
		return button;
	}

	/** adds a free text note to the findings */
	protected JButton createFreeTextButton()
	{
		JButton button = new JButton(ResImg.L_PRINT_EDITOR_LABEL_FREE_TEXT);
		button.addActionListener(e -> {
			if (m_controller != null)
				m_controller.addFreeText();
		});
		return button;
	}

	/** approves the findings */
	protected JButton createApproveButton()
	{
		JButton button = new JButton("Approve");
		button.addActionListener(e -> {
			if (m_controller != null)
				m_controller.approve();
		});
		return button;
	}

	/** the component in a panel with a titled border */
	protected JPanel wrapIntoBorderPanel(JPanel content, String title)
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		panel.setBorder(BorderFactory.createTitledBorder(title));
		if (content != null)
			panel.add(content, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Findings can be entered only while the images allow it (e.g. a single image or stack).
	 */
	public void enableUI(boolean enable)
	{
		// Only the toolbar buttons and the menu pane are switched; the case history pane is left
		// as it is.
		for (AbstractButton b : m_toolbarButtons)
		{
			b.setEnabled(enable);
		}
		setEnabledDeep(m_menuRootPane, enable);
	}

	/**
	 * A container's setEnabled does not reach its children, so every descendant is switched one by
	 * one.
	 */
	private static void setEnabledDeep(Component c, boolean enable)
	{
		if (c == null)
			return;
		c.setEnabled(enable);
		if (c instanceof java.awt.Container)
		{
			for (Component child : ((java.awt.Container) c).getComponents())
				setEnabledDeep(child, enable);
		}
	}
}
