/*
 * A small dialog for entering four numeric filter parameters, labelled d0 to d3, and pushing them
 * to the jaw-tracking native wrapper. Each formatted field reports committed values through
 * propertyChange, which copies them into the matching kalmanParameter field. The RUN button logs
 * those four values and, once a wrapper has been set, passes them to setKalmanFilterParameters.
 * main opens the dialog next to an empty frame for standalone testing.
 */
package torrotor.jawtracking;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import ralradex.tools.RxLogWriter;

class JTDebugDialog extends JDialog implements PropertyChangeListener {
	/**
	 * Stays null until setJNAWrapper receives a non-null wrapper; until then RUN only logs.
	 */
	JawTrackingJNAWrapper m_JNAWrapper;
	
	private JFormattedTextField parameterField1;
	private JFormattedTextField parameterField2;
	private JFormattedTextField parameterField3;
	private JFormattedTextField parameterField4;

	/**
	 * Current values of the four fields, all starting at 0.0 and changed only by propertyChange.
	 */
	private double kalmanParameter1   = 0.0;
	private double kalmanParameter2   = 0.0;
	private double kalmanParameter3   = 0.0;
	private double kalmanParameter4   = 0.0;

	Frame m_Owner;
	/**
	 * Drag state: orig and loca are the reference cursor and dialog positions the drag listener
	 * offsets from, and nLocX and nLocY hold the last computed location.
	 */
	int nLocX=0;
	int nLocY=0;
	Point orig = null;
	Point loca = null;
	
	
	public JTDebugDialog(Frame owner){
		// The owner is only kept for converting drag points to screen coordinates; it is not
		// passed to the JDialog constructor.
		m_Owner = owner;
		setUndecorated(false);

		createGUI();
	}
	
	public void setJNAWrapper(JawTrackingJNAWrapper jnaWrapper){
		// A null wrapper is logged and ignored, keeping any wrapper set earlier.
		if(jnaWrapper!=null){
			m_JNAWrapper = jnaWrapper;
		} else {
			RxLogWriter.LOG.debug("JTDebugDialog:JawTrackingJNAWrapper = null");
		}
	}

	protected void createGUI() {
        // The format uses the default locale, so the decimal separator follows it; with 1 to 10
        // fraction digits, 2 is shown as 2.0.
        NumberFormat numberFormat = DecimalFormat.getInstance();
     
        numberFormat.setMinimumFractionDigits(1);
        numberFormat.setMaximumFractionDigits(10);
        
        JLabel label1 = new JLabel("d0");
        JLabel label2 = new JLabel("d1");
        JLabel label3 = new JLabel("d2");
        JLabel label4 = new JLabel("d3");
        
        parameterField1 =  new JFormattedTextField(numberFormat);
        parameterField2 =  new JFormattedTextField(numberFormat);
        parameterField3 =  new JFormattedTextField(numberFormat);
        parameterField4 =  new JFormattedTextField(numberFormat);
        
        parameterField1.setValue(kalmanParameter1);
        parameterField2.setValue(kalmanParameter2);
        parameterField3.setValue(kalmanParameter3);
        parameterField4.setValue(kalmanParameter4);

        parameterField1.setColumns(10);
        parameterField2.setColumns(10);
        parameterField3.setColumns(10);
        parameterField4.setColumns(10);

        // Listening only to "value" means propertyChange runs when an edit is committed, on Enter
        // or focus loss, not on each keystroke.
        parameterField1.addPropertyChangeListener("value", this);
        parameterField2.addPropertyChangeListener("value", this);
        parameterField3.addPropertyChangeListener("value", this);
        parameterField4.addPropertyChangeListener("value", this);


        label1.setLabelFor(parameterField1);
        label2.setLabelFor(parameterField2);
        label3.setLabelFor(parameterField3);
        label4.setLabelFor(parameterField4);
        
        // Labels and fields sit in matching single-column grids, so row i of one panel lines up
        // with row i of the other.
        JPanel labelPanel = new JPanel(new GridLayout(0, 1));
        labelPanel.add(label1);
        labelPanel.add(label2);
        labelPanel.add(label3);
        labelPanel.add(label4);
        
        
        JPanel doublePanel = new JPanel(new GridLayout(0, 1));
        doublePanel.add(parameterField1);
        doublePanel.add(parameterField2);
        doublePanel.add(parameterField3);
        doublePanel.add(parameterField4);
        
        JPanel inputPanel = new JPanel();
        inputPanel.setLayout(new BoxLayout(inputPanel, BoxLayout.X_AXIS));
        inputPanel.setAlignmentY(JComponent.TOP_ALIGNMENT);
        inputPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
	    inputPanel.add(Box.createHorizontalStrut(5));
	    inputPanel.add(labelPanel);
	    inputPanel.add(doublePanel);
	    inputPanel.add(Box.createHorizontalStrut(5));
	    add(inputPanel);
	    
	    Action action = new AbstractAction("RUN", null){
	    	public void actionPerformed(ActionEvent e){
	    		RxLogWriter.LOG.error("JTDebugDialog:double1: "+kalmanParameter1);
	    		RxLogWriter.LOG.error("JTDebugDialog:double2: "+kalmanParameter2);
	    		RxLogWriter.LOG.error("JTDebugDialog:double3: "+kalmanParameter3);
	    		RxLogWriter.LOG.error("JTDebugDialog:double4: "+kalmanParameter4);
	    		// Sends the values as last committed; a field still being edited contributes its
	    		// previous value.
	    		if(m_JNAWrapper!=null) m_JNAWrapper.setKalmanFilterParameters(kalmanParameter1,kalmanParameter2,kalmanParameter3,kalmanParameter4);
	    	}
	    };
	    


	    JPanel dlgPanel = new JPanel();
		dlgPanel.setLayout(new BoxLayout(dlgPanel, BoxLayout.Y_AXIS));
		dlgPanel.setAlignmentY(JComponent.TOP_ALIGNMENT);
		dlgPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
     
		JButton runButton = new JButton(action);
		
	    dlgPanel.add(inputPanel);
	    dlgPanel.add(runButton);
	    add(dlgPanel);
	    
	    
	    addMouseMotionListener(new MouseMotionAdapter() {

	    	public void mouseDragged(final MouseEvent me) {
	    		Point conv = new Point(me.getPoint());
	    		SwingUtilities.convertPointToScreen(conv, m_Owner);
	    		final Point curp = conv;
	    		// Nothing happens while orig is null, and it is checked again when the deferred
	    		// move runs.
	    		if (orig != null) {
	    			SwingUtilities.invokeLater(new Runnable() {

	    				public void run() {
	    					if (orig != null) {
	    						// The dialog moves by the cursor's offset from orig, applied to
	    						// loca: with loca (100,100), orig (500,300) and cursor (520,310)
	    						// it goes to (120,110).
	    						nLocX = loca.x - (orig.x - curp.x);
	    						nLocY = loca.y - (orig.y - curp.y);
	    						setLocation(nLocX, nLocY);
	    					}
	    				}
	    			});
	    		}
	    	}
	    	
	    });

	    
	    pack();
	}		
	
	
	@Override
	public void setLocation(int x, int y) {
		super.setLocation(x, y);
	}	
	
	public void propertyChange(PropertyChangeEvent e) {
        Object source = e.getSource();
        if (source == parameterField1) {
        	// The formatter may store a Long or a Double, so the value is read through Number;
        	// typing 3 gives 3.0.
        	kalmanParameter1 = ((Number)parameterField1.getValue()).doubleValue();
        } else if (source == parameterField2) {
        	kalmanParameter2 = ((Number)parameterField2.getValue()).doubleValue();
        } else if (source == parameterField3) {
        	kalmanParameter3 = ((Number)parameterField3.getValue()).doubleValue();
        } else if (source == parameterField4) {
        	kalmanParameter4 = ((Number)parameterField4.getValue()).doubleValue();
        }
	}
	public static void main(String[] args){
		JFrame frame = new JFrame("Jaw Tracking debug dialog");
		// Closing the frame ends the program; no wrapper is set here, so RUN only logs.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.pack();
		JTDebugDialog dlg = new JTDebugDialog(frame);
		dlg.setVisible(true);
	}
	
}
