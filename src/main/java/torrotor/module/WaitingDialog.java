/*
 * Builds a fixed-size dialog that shows a busy indicator and an enlarged "please wait" label in
 * one row, with the caller's text in bold white on a row below. The content is assembled once in
 * the constructor, and the dialog is sized before pack so the layout cannot stretch it.
 */
package torrotor.module;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import belsatec.res.img.ResImg;
import belsatec.uikit.RxDialog;

import cyrerex.BusyIndicator;
import cyrerex.RomexisLookAndFeel;

public class WaitingDialog extends RxDialog
{
	/**
	 * Static, so every instance shares it, and each new dialog replaces the indicator created by
	 * the one before.
	 */
	public static BusyIndicator m_BusyIndicator;

	public WaitingDialog(Frame owner, String text)
	{
		super(owner, null, true, true);
		
		JPanel contentPanel = createContentPanel(text);
		add(contentPanel);

		// Setting the same preferred, minimum and maximum size holds the dialog at 350 by 180.
		Dimension dim = new Dimension(350, 180);
		setPreferredSize(dim);
		setMinimumSize(dim);
		setMaximumSize(dim);
		
		pack();
	}
	
	private JPanel createContentPanel(String text)
	{
		m_BusyIndicator = new BusyIndicator(null);
		// Setting minimum, current, preferred and maximum size alike keeps the BoxLayout row from
		// resizing the 60 by 60 indicator.
		Dimension d = new Dimension(60, 60);
		m_BusyIndicator.setMinimumSize(d);
		m_BusyIndicator.setSize(d);
		m_BusyIndicator.setPreferredSize(d);
		m_BusyIndicator.setMaximumSize(d);
		m_BusyIndicator.setBackground(Color.BLACK);
		m_BusyIndicator.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_BusyIndicator.setVisible(true);

		JLabel pleaseWait = new JLabel(ResImg.L_PLEASE_WAIT);
		pleaseWait.setAlignmentX(Component.LEFT_ALIGNMENT);
		Font font = RomexisLookAndFeel.getFont();
		// Doubles the base font size, so a 12 point look-and-feel font gives a 24 point label.
		Font newFont = font.deriveFont(font.getSize() * 2.0F);
		pleaseWait.setFont(newFont);
		pleaseWait.setOpaque(false);
		pleaseWait.setForeground(Color.LIGHT_GRAY);
		
		JPanel indicatorPanel = new JPanel();
		indicatorPanel.setLayout(new BoxLayout(indicatorPanel, BoxLayout.X_AXIS));
		indicatorPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		indicatorPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		indicatorPanel.setOpaque(false);
		indicatorPanel.add(Box.createHorizontalStrut(20));
		indicatorPanel.add(m_BusyIndicator);
		indicatorPanel.add(Box.createHorizontalStrut(10));
		indicatorPanel.add(pleaseWait);
		
		JLabel label = new JLabel(text);
		label.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
		label.setOpaque(false);
		label.setForeground(Color.WHITE);
		
		JPanel infoPanel = new JPanel();
		infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.X_AXIS));
		infoPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		infoPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		infoPanel.setOpaque(false);
		infoPanel.add(Box.createHorizontalStrut(20));
		infoPanel.add(label);
		
		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
		contentPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		contentPanel.setAlignmentY(Component.TOP_ALIGNMENT);
		contentPanel.setOpaque(false);
		// Rows are stacked top to bottom: the indicator row, a 20 pixel gap, then the text row,
		// each indented by a 20 pixel strut.
		contentPanel.add(Box.createHorizontalGlue());
		contentPanel.add(indicatorPanel);
		contentPanel.add(Box.createVerticalStrut(20));
		contentPanel.add(infoPanel);
		
		return contentPanel;
	}
	
	/**
	 * Confirming does nothing here, and the help code is always 0.
	 */
	@Override
	protected void onOK() {}

	@Override
	protected int getHelpCode() {return 0;}

}
