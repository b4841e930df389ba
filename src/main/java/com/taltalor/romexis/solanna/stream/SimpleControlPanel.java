/*
 * Builds a horizontal Swing toolbar of two URL drop-downs and control buttons and forwards each
 * user action to a Listener. The constructor only stores the listener; init must be called
 * afterwards to create, size and wire the components. setStreamSource fills the drop-downs from a
 * camera source and setRecording keeps the record toggle in step with the real recording state.
 * The plain buttons catch and log any exception from the listener so the Swing event thread
 * carries on.
 */
package com.taltalor.romexis.solanna.stream;

import com.taltalor.romexis.solanna.camera.StreamSource;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SimpleControlPanel extends JPanel {
    
    private static final long serialVersionUID = -4280781328759617178L;
    
    private static final Logger logger = LogManager.getLogger(SimpleControlPanel.class);
    
    /**
     * Pixel widths used when laying out the row.
     */
    private static final int COMBO_WIDTH = 250;
    private static final int BUTTON_WIDTH = 80; // not used!
    /**
     * Width of the empty gap between the drop-downs and the buttons.
     */
    private static final int X_SPACING = 50;


    public interface Listener {
        void buttonStartStreaming(String streamUrl);
        void buttonStopStreaming();
        void buttonTakePhoto(String snapshotUrl);
        void buttonFreeze();
        void selectedSnapshotUrlChanged(String snapshotUrl);
        void buttonStartRecording();
        void buttonStopRecording();
    }
    
    /**
     * Receives every action; it is never null-checked, so a null listener throws on the first
     * event.
     */
    private final Listener m_listener;
    
    /**
     * Stays null until init runs, so setRecording must not be called before init.
     */
    JToggleButton           m_recButton = null;
            
    JComboBox<String>       m_streamUrls = new JComboBox<>();
    JComboBox<String>       m_snapshotUrls = new JComboBox<>();

    protected SimpleControlPanel(Listener listener) {
        m_listener = listener;
    }
    
    protected void init() {
        
        // Horizontal layout
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        // URL boxes
        Dimension d = m_streamUrls.getPreferredSize();
        // The width is forced while the height stays the combo's natural one, and the maximum
        // equals the preferred size so BoxLayout cannot stretch the box.
        m_streamUrls.setPreferredSize(new Dimension(COMBO_WIDTH, d.height));
        m_streamUrls.setMaximumSize(m_streamUrls.getPreferredSize());
        add(m_streamUrls);
        
        d = m_snapshotUrls.getPreferredSize();
        m_snapshotUrls.setPreferredSize(new Dimension(COMBO_WIDTH, d.height));
        m_snapshotUrls.setMaximumSize(m_snapshotUrls.getPreferredSize());
        // Fires for any change of the selected snapshot URL, including changes made by
        // setStreamSource refilling the list, so the listener may receive null when the list is
        // empty.
        m_snapshotUrls.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                
                String target = (String) m_snapshotUrls.getSelectedItem();

                m_listener.selectedSnapshotUrlChanged(target);  
            }
            
        });
        
        add(m_snapshotUrls);
       
        // Wider space
        add(Box.createRigidArea(new Dimension(X_SPACING,0))); 
       
        // Button "Stream"
        JButton streamButton = new JButton("Start stream");
        streamButton.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                
                // Null when the stream list is empty; it is passed on as is.
                String target = (String) m_streamUrls.getSelectedItem();
                logger.debug("Starting stream " + target);

                try {
                    m_listener.buttonStartStreaming(target);
                } catch (Exception ex) {
                    logger.catching(ex);
                }
            }            
        });
        add(streamButton);
        
        // Button "Stop Stream"
        JButton stopStreamButton = new JButton("Stop stream");
        stopStreamButton.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                
                logger.debug("Stopping stream");

                try {
                    m_listener.buttonStopStreaming();
                } catch (Exception ex) {
                    logger.catching(ex);
                }
                
            }
            
        });
        add(stopStreamButton);

        // Button "Freeze"
        JButton freezeButton = new JButton("Freeze");
        freezeButton.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                
                logger.debug("Freezing");

                try {
                    m_listener.buttonFreeze();
                } catch (Exception ex) {
                    logger.catching(ex);
                }
                
            }
            
        });
        add(freezeButton);
        
        // Button "Take photo"
        JButton photoButton = new JButton("Photo");
        photoButton.addActionListener(new ActionListener() {
            
            @Override
            public void actionPerformed(ActionEvent e) {
                
                logger.debug("Taking photo");

                try {
                    // The snapshot URL is read at click time, so the current selection is used
                    // even if it was never reported through selectedSnapshotUrlChanged.
                    String snapshotUrl = (String)m_snapshotUrls.getSelectedItem();
                    m_listener.buttonTakePhoto(snapshotUrl);
                } catch (Exception ex) {
                    logger.catching(ex);
                }
                
            }
            
        });
        add(photoButton);
        
        // Toggle button for starting and stopping clip recording
        m_recButton = new JToggleButton("Rec");
        // An ItemListener also fires for programmatic setSelected calls, so setRecording changing
        // the state calls buttonStartRecording or buttonStopRecording too; setting the same state
        // fires nothing.
        m_recButton.addItemListener(new ItemListener() {
            
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    logger.debug("Start recording");
                    // Unlike the plain buttons, exceptions from the recording callbacks are not
                    // caught here.
                    m_listener.buttonStartRecording();
                }
                else if (e.getStateChange() == ItemEvent.DESELECTED) {
                    logger.debug("Stop recording");
                    m_listener.buttonStopRecording();
                }
                
            }
        });
        add(m_recButton);
                
        // Fixed width
        setSize(330, streamButton.getHeight());
        
    }
    
    public void setRecording(boolean recording) {
        m_recButton.setSelected(recording);
    }
    
    /**
     * source must not be null; both lists are fully replaced and keep the order the source
     * returns.
     */
    public void setStreamSource(StreamSource source) {
        m_streamUrls.removeAllItems();
        for (String url : source.getStreamUrls()) {
            m_streamUrls.addItem(url);
        }
        
        m_snapshotUrls.removeAllItems();
        for (String url : source.getSnapshotUrls()) {
            m_snapshotUrls.addItem(url);
        }
    }

}
