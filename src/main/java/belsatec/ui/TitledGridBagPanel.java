/*
 * Builds a vertical panel with a 15 px top gap, a title row (a titleOffset filler, an 18 pt label
 * and a 10 px filler), a titleYPadding gap, and then an empty GridBagLayout panel that callers
 * fill through getSelectionPanelGridbag. With a non-null colour the constructors paint the panel,
 * title row and content with it; with null they make the panel and content transparent. A given
 * panelDims fixes all sizes.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import belsatec.uikit.PanelFactory;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

/**
 * Panel with a title label above a grid bag layout content panel.
 */
public class TitledGridBagPanel extends JPanel{
	JLabel m_titleLabel;
	JPanel labelPanel;
	JPanel selectionPanelGridbag;
	public static final Color TITLEDPANEL_LABEL_COLOR = LAFConstants.DARK87;
	public static final Color TITLEDPANEL_LABEL_COLOR_GRAY = new Color(16,32,39,137);
	public static final Color TITLEDPANEL_LABEL_COLOR_WHITE = new Color(255,255,255,178);
	public TitledGridBagPanel(Dimension panelDims, String titleText, Color color){
		this(panelDims, titleText, color, 0);
	}
	/**
	 * Builds through the full constructor with a light title colour and no extra padding, then
	 * applies the colour.
	 */
	public TitledGridBagPanel(Dimension panelDims, String titleText, Color color, int titleOffset){
		this(panelDims, titleText, titleOffset, 0, false);
		if(color!=null){
			setColor(color);
		}else{
			this.setOpaque(false);
			this.selectionPanelGridbag.setOpaque(false);
		}
	}
	public TitledGridBagPanel(Dimension panelDims, String titleText){
		this(panelDims, titleText, 0, 0, false);
	}
	
	/**
	 * isDark picks a light title colour for dark backgrounds; a null panelDims leaves sizing to
	 * the layout.
	 */
	public TitledGridBagPanel(Dimension panelDims, String titleText, int titleOffset, int titleYPadding, boolean isDark){
		this.setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		if(panelDims!=null){			
			this.setMinimumSize(panelDims);
			this.setMaximumSize(panelDims);
			this.setSize(panelDims);
			this.setPreferredSize(panelDims);
		}
		labelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		labelPanel.setOpaque(false);
		m_titleLabel = new JLabel(titleText);
		m_titleLabel.setFont(new java.awt.Font(RomexisLookAndFeel.getFontName(), 0, 18));
		//Set label color
                m_titleLabel.setForeground(isDark ? LAFConstants.WHITE69 : LAFConstants.DARK54);
		labelPanel.add(PanelFactory.createFillerX(titleOffset));
		labelPanel.add(m_titleLabel);
		labelPanel.add(PanelFactory.createFillerX(10));
		add(PanelFactory.createFillerY(15));
		add(labelPanel);
		add(PanelFactory.createFillerY(titleYPadding));
		selectionPanelGridbag = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		selectionPanelGridbag.setLayout(new GridBagLayout());
		add(selectionPanelGridbag);
	}
	public JPanel getLabelPanel() {
		return labelPanel;
	}
	/**
	 * Replaces only the stored reference: the row already added stays in the panel, and later
	 * setColor calls colour the new one.
	 */
	public void setLabelPanel(JPanel labelPanel) {
		this.labelPanel = labelPanel;
	}
	public JPanel getSelectionPanelGridbag() {
		return selectionPanelGridbag;
	}
	public void setSelectionPanelGridbag(JPanel selectionPanelGridbag) {
		this.selectionPanelGridbag = selectionPanelGridbag;
	}
	
	public void setTitleText(String text){
		if(this.m_titleLabel!=null){
			this.m_titleLabel.setText(text);
		}
	}
	
	/**
	 * Sets the title label color.
	 * @param color
	 */
	public void setTitleColor(Color color){
		if(this.m_titleLabel!=null){
			this.m_titleLabel.setForeground(color);
		}
	}
	/**
	 * Colours the panel and the title row; the content panel can be null after a setter call,
	 * hence the check.
	 */
	public void setColor(Color color){
		this.setBackground(color);
		labelPanel.setBackground(color);
		if(selectionPanelGridbag!=null){
			selectionPanelGridbag.setBackground(color);
		}
	}
	/**
	 * The title label always exists after construction, so this needs no null check.
	 */
	public void setTopicFont(Font deriveFont) {
		m_titleLabel.setFont(deriveFont);
	}
	
}
