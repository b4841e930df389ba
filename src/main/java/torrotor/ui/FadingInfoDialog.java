/*
 * Popup that shows an information icon, a bold header and an info line with a single Close button,
 * stays fully opaque for a while after being shown, then fades out and disposes itself. A Swing
 * Timer ticking every 20 ms drives the fade: it first counts m_OpaqueSteps down to zero, then
 * lowers m_Alpha by 2 per tick and applies it as window transparency, resetting both values and
 * disposing once their sum is no longer positive. setVisible(true) starts or restarts the fade,
 * and setVisible(false) stops the timer and restores full opacity. The widgets are built later on
 * the event thread, so the text setters tolerate labels that do not exist yet.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import belsatec.res.img.ResImg;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import cyrerex.RomexisLookAndFeel;
import cyrerex.RomexisOptionPaneUI;

public class FadingInfoDialog extends RxDialog {
	
	private Timer m_FadeTimer = null;
	/**
	 * Opacity on a 0 to 255 scale, divided by 255 in updateTransparency.
	 */
	private int m_Alpha = 255;
	/**
	 * Ticks of full opacity before fading begins: 125 ticks of 20 ms hold for 2.5 s.
	 */
	private int m_OpaqueSteps = 125;
	
    private JLabel m_HeaderLabel;
    private JLabel m_InfoLabel;
	
    private String m_HeaderText = "";
    private String m_InfoText = "";

	public FadingInfoDialog(Frame frameParent, String headerText, String infoText) {
        super(frameParent, headerText, false, true, true);

        m_HeaderText = headerText;
        m_InfoText = infoText;
		// Deferred to the event thread; until it runs, the labels are null and the setters only
		// store text.
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				createGUI();	
			}
		});
		
	}
	
	private void createGUI() {
		final JPanel basePanel = PanelFactory.createEmptyPanel(1);
		basePanel.setBackground(Color.BLACK);
		// With opaque false, the black background set above is not filled.
		basePanel.setOpaque(false);
		
		PanelFactory.setDockedLookAndFeel(basePanel);
	
		final JPanel headerPanel = PanelFactory.createEmptyPanel(0);
		headerPanel.setBackground(Color.BLACK);
		headerPanel.add(Box.createHorizontalStrut(20));
		headerPanel.setOpaque(false);
		final ImageIcon icon = RomexisOptionPaneUI.m_Information;
		final JLabel iconLabel = new JLabel(icon);
		headerPanel.add(iconLabel);
		headerPanel.add(Box.createHorizontalStrut(20));
		final Font headerFont = new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 14);
		m_HeaderLabel = new JLabel(m_HeaderText);
		m_HeaderLabel.setFont(headerFont);
		m_HeaderLabel.setForeground(Color.WHITE);
		m_HeaderLabel.setAlignmentX(0.5F);
		headerPanel.add(m_HeaderLabel);
		
		final JPanel infoPanel = PanelFactory.createEmptyPanel(0);
		infoPanel.setBackground(Color.BLACK);
		infoPanel.add(Box.createHorizontalStrut(60));
		infoPanel.setOpaque(false);
		
		final Font infoFont = new Font(RomexisLookAndFeel.getFontName(), Font.BOLD, 12);
		m_InfoLabel = new JLabel(m_InfoText);
		m_InfoLabel.setFont(infoFont);
		m_InfoLabel.setForeground(Color.WHITE);
		m_InfoLabel.setAlignmentX(0.5F);
		infoPanel.add(m_InfoLabel);
		
		basePanel.add(headerPanel);
		basePanel.add(Box.createVerticalStrut(10));
	
		
		basePanel.add(infoPanel);
		
		// Creates the inherited OK and Cancel buttons; OK is relabeled Close and Cancel is hidden,
		// leaving one button.
		createOkCancelPanel();
		
		final JPanel buttonPanel = PanelFactory.createEmptyPanel(0);
		buttonPanel.setOpaque(false);
		m_ButtonOK.setText(ResImg.L_CLOSE);
		m_ButtonCancel.setVisible(false);
		buttonPanel.add(Box.createHorizontalGlue());
	    buttonPanel.add(m_ButtonOK);
		buttonPanel.add(Box.createHorizontalStrut(8));
		m_OutermostPanel.add(Box.createVerticalStrut(8));
	    m_OutermostPanel.add(basePanel);
	    m_OutermostPanel.add(Box.createVerticalStrut(4));
	    m_OutermostPanel.add(buttonPanel);
	    m_OutermostPanel.add(Box.createVerticalStrut(8));
		
	    Dimension d = m_ButtonOK.getPreferredSize();
	    // Keeps the preferred height and fixes the width at 100.
	    d.width = 100;
	    m_ButtonOK.setPreferredSize(d);
	    
	    setSize(400, 200);
	    
	    m_TitlePanel.setVisible(false);
	    
	}
	
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		
		if (visible) {
			startFading();	
		}
		else {
			if (m_FadeTimer != null) {
				m_FadeTimer.stop();
			}
			m_FadeTimer = null;
			m_Alpha = 255;
			// This hold of 200 ticks (4 s) applies to the next show, because startFading does not
			// reset m_OpaqueSteps when it creates a new timer.
			m_OpaqueSteps = 200;
			
			updateTransparency();
		}
	}
	
	public void setHeaderText(String text) {
		m_HeaderText = text;
		if (m_HeaderLabel != null) {
			m_HeaderLabel.setText(text);
		}
		
		validate();
	}
	
	public void setInfoText(String text) {
		m_InfoText = text;
		if (m_InfoLabel != null) {
			m_InfoLabel.setText(text);
		}
		
		validate();
	}
	
	/**
	 * The first call creates and starts the timer; a call while it runs restarts from full opacity
	 * with a 125-tick hold.
	 */
	public void startFading() {
		if (m_FadeTimer == null) {
			
			m_FadeTimer = new Timer(20, new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {

					// Trace: the hold counts 125 down to 0, then alpha steps 255, 253, … 1, -1; at
					// -1 the sum is no longer positive, so the next tick resets and disposes,
					// about 128 fade ticks (2.56 s) after the hold.
					if (m_Alpha + m_OpaqueSteps > 0) {
						
						if (m_OpaqueSteps > 0) {
							m_OpaqueSteps--;
						}
						else {
							m_Alpha-=2;
							updateTransparency();
						}
					}
					else {
						m_FadeTimer.stop();
						// Clearing the field lets a later show create a new timer instead of
						// restarting this stopped one.
						m_FadeTimer = null;
						
						m_Alpha = 255;
						m_OpaqueSteps = 125;
						
						updateTransparency();
						
						dispose();
					}
					
				}
			});
			
			m_FadeTimer.start();
		}
		else {
			m_FadeTimer.stop();
			
			m_Alpha = 255;
			m_OpaqueSteps = 125;
			updateTransparency();
			
			m_FadeTimer.start();
		}
	}
	
    @Override
    protected int getHelpCode() {
        return 0;
    }

	@Override
	protected void onOK() {
		dispose();
	}
	
	private void updateTransparency() {
		// Example: an alpha of 255 gives 1.0, and 128 gives about 0.5.
		super.setTransparency(((float)m_Alpha) / 255f);
		
		validate();
	}
}
