package renvitec.ui;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import belsatec.ui.IPanelFiFoAction;
import belsatec.ui.PanelFiFo;

import ralradex.tools.RxLogWriter;

/**
 * A panel solely for client imaging application.
 */
public class HidingToolPanel extends JPanel implements IPanelFiFoAction {

	public JPanel m_Panel;
	public JPanel m_LabelPanel;
	public JLabel m_Label;
	public Component m_UpperFiller = Box.createVerticalStrut(1);
	public Component m_BottomFiller = Box.createVerticalStrut(1);
	private IPanelFiFoAction m_PanelFiFoListener;

	/**
	 * Default super constructor.
	 */
	public HidingToolPanel() {
		super();
	}

	/**
	 * Create a layout for a hiding tool panel.
	 */
	public void create() {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setAlignmentY(TOP_ALIGNMENT);
		setAlignmentX(CENTER_ALIGNMENT);
		setOpaque(false);
	}

	/**
	 * Create a panel.
	 * 
	 * @param panel the component
	 * @param labelPanel the label panel
	 * @param label the label component.
	 */
	public void createPanel(JPanel panel, JPanel labelPanel, JLabel label) {
		// Sets the layout before the children are added.
		create();

		m_Panel = panel;
		m_LabelPanel = labelPanel;
		m_Label = label;

		// The order is header, upper filler, content, bottom filler. addPanel and removePanel move
		// the bottom filler so it stays last.
		super.add(m_LabelPanel);
		super.add(m_UpperFiller);
		super.add(m_Panel);
		super.add(m_BottomFiller);
	}

	/**
	 * Create a panel.
	 * 
	 * @param panel the component
	 * @param label the label.
	 * @param panelWidth the initial width of a panel
	 * @param fifo a fifo group element that will hold this panel
	 */
	public void createPanel(JPanel panel, String label, int panelWidth, PanelFiFo fifo) {
		JPanel labelPanel = PanelFiFo.getLabelPanel(null, null, null, label, true, panelWidth, true, null, fifo != null && fifo.m_IsDark);
		// The label is taken from child index 3 of the panel built by getLabelPanel. The cast
		// fails if that child is not a JLabel.
		createPanel(panel, labelPanel, (JLabel)labelPanel.getComponent(3));
		
		if (fifo != null) {
			// The panel is registered with the fifo and opened at once, using the index the fifo
			// returns.
			int index = fifo.addElement(m_Panel, m_LabelPanel, m_Label, null, this);
			
			RxLogWriter.LOG.debug("\nHidingToolPanel::createPanel() " + label + " index: " + index);
			fifo.open(index);
		}
	}

	/**
	 * Add a component to the hiding tool panel.
	 * 
	 * @param cmp the component
	 * 
	 * @return the component
	 */
	public Component addPanel(Component cmp) {
		if (m_Panel != null && cmp != null) {
			Component ret = m_Panel.add(cmp);
			m_Panel.revalidate();
			m_Panel.repaint();

			// Removing and re-adding the filler keeps it as the last child of this panel.
			super.remove(m_BottomFiller);
			super.add(m_BottomFiller);
			revalidate();
			repaint();

			return ret;
		}
		return null;
	}

	/**
	 * Remove a component from the hiding tool panel.
	 * 
	 * @param cmp the component
	 */
	public void removePanel(Component cmp) {
		if (m_Panel != null && cmp != null) {
			m_Panel.remove(cmp);
			m_Panel.revalidate();
			m_Panel.repaint();
			revalidate();
			repaint();
		}

		// This runs even when nothing was removed, and after the revalidate above.
		super.remove(m_BottomFiller);
		super.add(m_BottomFiller);
	}

	/** {@inheritDoc} */
	@Override
	public void onContentResized(int availableHeight, int maxHeight){
		// m_Label is dereferenced here, so createPanel must have run before any fifo callback.
		RxLogWriter.LOG.debug("\nHidingToolPanel::onContentResized() " + m_Label.getText());
		
		// Without a listener the event is only logged.
		if(m_PanelFiFoListener != null){
			m_PanelFiFoListener.onContentResized(availableHeight, maxHeight);
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void onPanelActivated(int availableHeight, int maxHeight){
		RxLogWriter.LOG.debug("\nHidingToolPanel::onPanelActivated() " + m_Label.getText());
		
		if(m_PanelFiFoListener != null){
			m_PanelFiFoListener.onPanelActivated(availableHeight, maxHeight);
		}
	}
	
	public void setPanelActionListener(IPanelFiFoAction listener) {
		m_PanelFiFoListener = listener;
	}
	
}
