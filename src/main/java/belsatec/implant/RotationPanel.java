/*
 * Builds a Swing panel of six numeric fields, three rotation angles in degrees and three
 * translations, and turns each edit into incremental transforms for an IRotationMatrixReceiver.
 * Each field's document listener clamps the typed value to its range and then calls updateMatrix.
 * updateMatrix compares every field with the last value it applied and sends one 4x4 matrix per
 * changed axis, carrying only the difference. Rotations turn about the columns of the rotation
 * part of a base matrix, so setBaseMatrix must run before any angle changes. reset zeroes the
 * fields and the stored previous values together so the two stay in step.
 */
package belsatec.implant;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import belsatec.ui.IRotationMatrixReceiver;
import belsatec.ui.IncrementPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTextField;

import ralradex.tools.RxLogWriter;

public class RotationPanel extends JPanel{

    int FIELD_TEXT_MAX_LENGTH = 10;
    
    
    private Dimension m_Dim; 
    private IRotationMatrixReceiver m_Receiver;
    
    /**
     * Reused for every X rotation step: the same instance is set to identity, given the new
     * rotation and passed to the receiver each time; matrixY and matrixZ work the same way for
     * their axes.
     */
    private Matrix4d matrixX = new Matrix4d();
    private Matrix4d matrixY = new Matrix4d();
    private Matrix4d matrixZ = new Matrix4d();
    
    // base matrix (identity matrix if no base matrix input)
    private Matrix4d m_BaseMatrix = null;
    /**
     * Rotation part of the base matrix; its columns 0, 1 and 2 are the axes for X, Y and Z
     * rotations. It stays null until setBaseMatrix runs.
     */
    private Matrix3d m_Base3x3 = null;
      
    /**
     * Degrees to radians: 90 times this gives π/2.
     */
    double toRads = Math.PI / 180;
    int txtFieldCols = 3;
    int txtValMaxLength = 7;
    
    /**
     * updateMatrix reads all six fields on any edit, so an event from one field also applies a
     * pending change in another.
     */
    RxTextField m_RotXField =       new RxTextField(txtFieldCols, 5);
    RxTextField m_RotYField =       new RxTextField(txtFieldCols, 5);
    RxTextField m_RotZField =       new RxTextField(txtFieldCols, 5);
    RxTextField m_TransXField =     new RxTextField(txtFieldCols, 5);
    RxTextField m_TransYField =     new RxTextField(txtFieldCols, 5);
    RxTextField m_TransZField =     new RxTextField(txtFieldCols, 5);
    
    
    Boolean m_occlusalDiamHoover =  false;
    Boolean m_occlusalDiamFocus =   false;
    
    // Min-max values for manual value input
    private double m_MinAngle =         -180.0;
    /**
     * Angles are clamped to -180..180 and translations to -100..100 by ValidValueChangeListener,
     * and the same bounds go to each field's focus listener.
     */
    private double m_MaxAngle =         180.0;
    private double m_MinTranslation =   -100.0;
    private double m_MaxTranslation =   100.0;
    
    // Previously selected translations and rotations
    private double m_PrevAngleX =     0.0;
    /**
     * Like m_PrevAngleX, each of these holds the last field value updateMatrix turned into a
     * matrix. Sending only the new value minus this one keeps the receiver's accumulated transform
     * equal to the displayed totals, as long as both start from zero.
     */
    private double m_PrevAngleY =     0.0;
    private double m_PrevAngleZ =     0.0;
    private double m_PrevTransX =     0.0;
    private double m_PrevTransY =     0.0;
    private double m_PrevTransZ =     0.0;
    
    /**
     * Stacks a "Rotation:" label and row of angle fields over a "Translation:" label and row.
     * Preferred and maximum size are both dim, so a BoxLayout parent won't stretch the panel.
     * m_BaseMatrix is still null when this returns.
     */
    public RotationPanel(IRotationMatrixReceiver receiver, Dimension dim) {
        

        m_Receiver = receiver;
        m_Dim = dim;
                   
        // Base panel
        JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        basePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setPreferredSize(m_Dim);
        setMaximumSize(m_Dim);
        
        JPanel angleInputPanel = createAngleInputPanel();
        JPanel translationInputPanel = createTranslationInputPanel();
        
        angleInputPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        translationInputPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
                        
        JPanel rotLabelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        rotLabelPanel.add(Box.createHorizontalStrut(5));
        rotLabelPanel.add(new JLabel("Rotation:"));
        basePanel.add(rotLabelPanel);
        
        basePanel.add(Box.createVerticalStrut(5));
        basePanel.add(angleInputPanel);
        
        
        JPanel transPanelPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        transPanelPanel.add(Box.createHorizontalStrut(5));
        transPanelPanel.add(new JLabel("Translation:"));
        basePanel.add(transPanelPanel);
        basePanel.add(translationInputPanel);

        
        // Runs after the fields and their listeners exist, so fields and previous values both
        // start at zero and updateMatrix finds no difference to send.
        reset();
        add(basePanel);  
        setAlignmentX(Component.LEFT_ALIGNMENT);
    }
    
    /**
     * A null matrix means identity, so rotations then turn about the plain X, Y and Z axes. The
     * caller's matrix is kept by reference, but its rotation is extracted only here, so later
     * changes to it take effect only after calling this again.
     */
    public void setBaseMatrix(Matrix4d matrix){
        m_Base3x3 = new Matrix3d();
        
        if(matrix == null){
            m_BaseMatrix = new Matrix4d();
            m_BaseMatrix.setIdentity();
        }   
        else{
            m_BaseMatrix = matrix;
        }
        
        // vecmath's get into a Matrix3d takes the normalized rotational component, so a scale in
        // the base matrix does not stretch the rotation axes.
        m_BaseMatrix.get(m_Base3x3);
    }
    
    /**
     * Fields and previous values must be cleared together: zeroing only the fields would make the
     * next updateMatrix send the negation of every stored value as a new step.
     */
    public void reset(){
        m_RotXField.setDoubleValue(0);
        m_RotYField.setDoubleValue(0);
        m_RotZField.setDoubleValue(0);
        m_TransXField.setDoubleValue(0);
        m_TransYField.setDoubleValue(0);
        m_TransZField.setDoubleValue(0);
        
        m_PrevAngleX = 0;
        m_PrevAngleY = 0;
        m_PrevAngleZ = 0;
        m_PrevTransX = 0;
        m_PrevTransY = 0;
        m_PrevTransZ = 0;
    }
    
    /**
     * Builds the X, Y, Z angle row. The bounds are copied into each ValidValueChangeListener here,
     * so changing m_MinAngle or m_MaxAngle afterwards does not change the clamping.
     */
    private JPanel createAngleInputPanel(){
    
        JPanel angleInputPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

        JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        
        

        // X-angle input
        m_RotXField.setMaxLength(FIELD_TEXT_MAX_LENGTH);
        m_RotXField.getDocument().addDocumentListener( new ValidValueChangeListener(m_MinAngle, m_MaxAngle));
        m_RotXField.setMaxLength(txtValMaxLength);
        m_RotXField.addMinMaxFocusListener(m_MinAngle, m_MaxAngle, this);
        basePanel.add(Box.createHorizontalStrut(5));
        basePanel.add(new JLabel(" X:"));
        basePanel.add(Box.createHorizontalStrut(5));
        basePanel.add(m_RotXField);
        basePanel.add(new IncrementPanel( m_RotXField, 0.1, true, true) );
        basePanel.add(Box.createHorizontalStrut(5));
        
        // Y-angle input
        m_RotYField.setMaxLength(FIELD_TEXT_MAX_LENGTH);
        m_RotYField.getDocument().addDocumentListener( new ValidValueChangeListener(m_MinAngle, m_MaxAngle));
        m_RotYField.setMaxLength(txtValMaxLength);
        m_RotYField.addMinMaxFocusListener(m_MinAngle, m_MaxAngle, this);
        basePanel.add(Box.createHorizontalStrut(10));
        basePanel.add(new JLabel(" Y:"));
        basePanel.add(Box.createHorizontalStrut(5));
        basePanel.add(m_RotYField);
        basePanel.add(new IncrementPanel( m_RotYField, 0.1, true, true) );
        basePanel.add(Box.createHorizontalStrut(5));
        
        // Z-angle input
        m_RotZField.setMaxLength(FIELD_TEXT_MAX_LENGTH);
        m_RotZField.getDocument().addDocumentListener( new ValidValueChangeListener(m_MinAngle, m_MaxAngle));
        m_RotZField.setMaxLength(txtValMaxLength);
        m_RotZField.addMinMaxFocusListener(m_MinAngle, m_MaxAngle, this);
        basePanel.add(Box.createHorizontalStrut(10));
        basePanel.add(new JLabel(" Z:"));
        basePanel.add(Box.createHorizontalStrut(5));
        basePanel.add(m_RotZField);
        basePanel.add(new IncrementPanel( m_RotZField, 0.1, true, true) );
        basePanel.add(Box.createHorizontalStrut(5));
        
        
        angleInputPanel.add(basePanel);

        return angleInputPanel;
    }
    
    /**
     * Same layout and wiring as the angle row, with m_MinTranslation and m_MaxTranslation as
     * bounds.
     */
    private JPanel createTranslationInputPanel(){
        
        JPanel translationInputPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        
        JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        
        // X-translation input
        m_TransXField.setMaxLength(FIELD_TEXT_MAX_LENGTH);
        m_TransXField.getDocument().addDocumentListener( new ValidValueChangeListener(m_MinTranslation, m_MaxTranslation));
        m_TransXField.setMaxLength(txtValMaxLength);
        m_TransXField.addMinMaxFocusListener(m_MinTranslation, m_MaxTranslation,this);
        basePanel.add(Box.createHorizontalStrut(5));
        basePanel.add(new JLabel(" X:"));
        basePanel.add(Box.createHorizontalStrut(5));
        basePanel.add(m_TransXField);
        basePanel.add(new IncrementPanel( m_TransXField, 0.1, true, true) );
        basePanel.add(Box.createHorizontalStrut(5));
        
        // Y-translation input
        m_TransYField.setMaxLength(FIELD_TEXT_MAX_LENGTH);
        m_TransYField.getDocument().addDocumentListener( new ValidValueChangeListener(m_MinTranslation, m_MaxTranslation));
        m_TransYField.setMaxLength(txtValMaxLength);
        m_TransYField.addMinMaxFocusListener( m_MinTranslation, m_MaxTranslation,this );
        basePanel.add(Box.createHorizontalStrut(10));
        basePanel.add(new JLabel(" Y:"));
        basePanel.add(Box.createHorizontalStrut(5));
        basePanel.add(m_TransYField);
        basePanel.add(new IncrementPanel( m_TransYField, 0.1, true, true) );
        basePanel.add(Box.createHorizontalStrut(5));
        
        // Z-translation input
        m_TransZField.setMaxLength(FIELD_TEXT_MAX_LENGTH);
        m_TransZField.getDocument().addDocumentListener( new ValidValueChangeListener(m_MinTranslation, m_MaxTranslation));
        m_TransZField.setMaxLength(txtValMaxLength);
        m_TransZField.addMinMaxFocusListener( m_MinTranslation, m_MaxTranslation, this );
        basePanel.add(Box.createHorizontalStrut(10));
        basePanel.add(new JLabel(" Z:"));
        basePanel.add(Box.createHorizontalStrut(5));
        basePanel.add(m_TransZField);
        basePanel.add(new IncrementPanel( m_TransZField, 0.1, true, true) );
        basePanel.add(Box.createHorizontalStrut(5));

        translationInputPanel.add(basePanel);
        
        return translationInputPanel;
    }
    
    
    /**
     * For each field whose value differs from its stored previous one, stores the new value and
     * sends a matrix for that axis alone. The order is X, Y, Z rotation, then X, Y, Z translation.
     * Unparseable text yields the previous value, so that axis sends nothing.
     */
    private void updateMatrix(){
      
        // X-rotation update
        double val = getDoubleVal(m_RotXField.getText(), m_PrevAngleX);
        // diff is previous minus new: moving X from 0 to 10 gives diff = -10, a rotation of about
        // -0.1745 rad about the base X axis.
        double diff = m_PrevAngleX - val;
        // Exact comparison: any change, even a 0.1 step, produces a matrix, and an unchanged field
        // sends none.
        if( diff != 0.0){
                  
            m_PrevAngleX = val;
            
            Vector3d axis = new Vector3d();
            // Column 0 of the base rotation is where the base maps the unit X axis; m_Base3x3 must
            // already be set by setBaseMatrix here.
            m_Base3x3.getColumn(0, axis);
           
            AxisAngle4d rotation = new AxisAngle4d(axis,  diff * toRads);  
           
            matrixX.setIdentity();
            // setRotation replaces only the upper 3x3, so after setIdentity the translation column
            // stays zero and the matrix is a pure rotation.
            matrixX.setRotation(rotation);
            m_Receiver.setMatrix(matrixX);
        }
        
        // Y-rotation update
        val = getDoubleVal(m_RotYField.getText(), m_PrevAngleY);
        diff = m_PrevAngleY - val;
        if( diff != 0.0){
                  
            m_PrevAngleY = val;
            
            Vector3d axis = new Vector3d();
            // Column 1 is the base Y axis; the sign convention matches X.
            m_Base3x3.getColumn(1, axis);
            
            AxisAngle4d rotation = new AxisAngle4d(axis, diff * toRads);   
         
            matrixY.setIdentity();
            matrixY.setRotation(rotation);
            m_Receiver.setMatrix(matrixY);
        }
        
        // Z-rotation update
        val = getDoubleVal( m_RotZField.getText(), m_PrevAngleZ);
        diff = m_PrevAngleZ - val;
        if( diff != 0.0){
            
            m_PrevAngleZ = val;
            
            Vector3d axis = new Vector3d();
            m_Base3x3.getColumn(2, axis);
            
            AxisAngle4d rotation = new AxisAngle4d(axis, diff * toRads);
         
            matrixZ.setIdentity();            
            matrixZ.setRotation(rotation);
            m_Receiver.setMatrix(matrixZ);
        }
        
        // X-translation update
        val = getDoubleVal( m_TransXField.getText(), m_PrevTransX);
        diff = m_PrevTransX - val;
       
        if( diff != 0.0){

            m_PrevTransX = val;
            
            // calculate matrix used to update volume
            Matrix4d m = new Matrix4d();
            m.setIdentity();
            // Translation takes the opposite sign to the rotations: moving X from 2 to 5 gives
            // diff = -3 and m03 = 3. Translations do not use the base matrix.
            m.m03 = -diff;
            
            m_Receiver.setMatrix(m);
        }
        
        // Y-translation update
        val = getDoubleVal( m_TransYField.getText(), m_PrevTransY);
        diff = m_PrevTransY - val;
        if( diff != 0.0){

            m_PrevTransY = val;
            
            // calculate matrix used to update volume
            Matrix4d m = new Matrix4d();
            m.setIdentity();
            // Like X and Z, Y is negated: changing it from 0 to 5 gives m13 = 5.
            m.m13 = -diff;
            
            m_Receiver.setMatrix(m);
        }
        
        // Z-translation update
        val = getDoubleVal( m_TransZField.getText(), m_PrevTransZ);
        diff = m_PrevTransZ - val;
        if( diff != 0.0){

            m_PrevTransZ = val;
            
            // calculate matrix used to update volume
            Matrix4d m = new Matrix4d();
            m.setIdentity();
            m.m23 = -diff;
            
            m_Receiver.setMatrix(m);
        } 
    }
    
    /**
     * Accepts a comma as decimal separator only when no dot appears: "12,5" gives 12.5, while
     * "1,234.5" is left as is, fails to parse and returns initValue. Any parse failure is logged
     * at debug and returns initValue, which callers pass as the previous value, so that axis sends
     * nothing.
     */
    private Double getDoubleVal(String valStr, Double initValue){
                     
        try{
            
            if(valStr.contains(",") && !valStr.contains(".") ){
                valStr = valStr.replace(',','.');
            }
            return Double.parseDouble(valStr);
        }
        catch(Exception e){            
            RxLogWriter.LOG.debug("Unable to convert given value to double: " +e.getMessage());
        }
        
        return initValue;
    }
    
    
    
    // Event listener for validating panel value
    class ValidValueChangeListener implements DocumentListener {

        /**
         * Clamps one field's text to minValue..maxValue and then runs updateMatrix; every insert,
         * remove or attribute change goes through valueChanged. The defaults here are always
         * overwritten by the constructor.
         */
        double minValue = -180.0;
        double maxValue = 180.0;
        
        public ValidValueChangeListener(double min, double max){
            minValue = min;
            maxValue = max;
        }
        
        @Override
        public void changedUpdate(DocumentEvent e) {
            
            RxLogWriter.LOG.debug("changed");
            valueChanged(e);
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            
            valueChanged(e);
            
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            
            valueChanged(e);
            
        }
        
        public void valueChanged(final DocumentEvent e) {

            // Deferred with invokeLater because Swing forbids changing a document from inside its
            // own listener notification. Without it, the clamping rewrite below would throw
            // IllegalStateException.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    Document doc = e.getDocument();

                    boolean valueChanged = false;
                    String docText = "";
                    double value = minValue;
                    try {

                        docText = doc.getText(0, doc.getLength());

                        // value allowed?
                        value = Double.parseDouble(docText);

                        // clamp to the allowed range
                        if( value < minValue ){
                            // Typing 200 in an angle field sets the text to 180.0. The rewrite
                            // fires remove and insert events that schedule further runs, which
                            // find the value in range and change nothing.
                            value = minValue;
                            valueChanged = true;
                        }
                        
                        if( value > maxValue ){
                            value = maxValue;
                            valueChanged = true;
                        }

                    } catch (Exception ex) {

                        // Text that Double.parseDouble rejects, such as "12,5" or "-", is left as
                        // typed. updateMatrix still runs: getDoubleVal reads "12,5" as 12.5, while
                        // "-" keeps the previous value.
                        RxLogWriter.LOG.debug("Unreadable value: '" + docText + "'" + ", " +  ex.getMessage());
                    } finally {
                        
                        try{
                            if (valueChanged) {
                                // The text is replaced only after clamping, so an in-range value
                                // keeps the user's own form, such as 10 rather than 10.0.
                                doc.remove(0, doc.getLength());
                                doc.insertString(0, Double.toString(value), null);                      
                            }
                        }
                        catch (BadLocationException e){
                            RxLogWriter.LOG.error(e);
                        }
                    }
                    
                    // Runs after any clamping rewrite, so updateMatrix reads the clamped text.
                    updateMatrix();
                }
            });

        }
    }
    
    /**
     * Create the GUI and show it. For thread safety, this method should be
     * invoked from the event-dispatching thread.
     */
    private static void createAndShowGUI() {
        // Create and set up the window.
        JFrame frame = new JFrame();
        // Standalone window showing the panel above a separator and two radio buttons; the buttons
        // have no listeners here.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        
        Dimension dim = new Dimension(300, 130);
        RotationPanel panel = new RotationPanel(null, dim);
        
        JPanel rotOptionPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        JRadioButton option1 = new JRadioButton("Rotate in world coordinates");
        JRadioButton option2 = new JRadioButton("Rotate in object coordinates");
        rotOptionPanel.add(option1);
        rotOptionPanel.add(option2);
        
        // The group makes selecting one option clear the other; neither starts selected.
        ButtonGroup group = new ButtonGroup();
        group.add(option1);
        group.add(option2);
        
        JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        basePanel.add(panel);
        basePanel.add(PanelFactory.createSeparatorY()); 
        basePanel.add(rotOptionPanel);
        
        //Add contents to the window.
        frame.getContentPane().add(basePanel);
        frame.pack();
        frame.setVisible(true);
    }

    public static void main(String[] args) {
        // Schedule a job for the event-dispatching thread:
        // creating and showing this application's GUI.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                
                createAndShowGUI();
            }
        });
    }

}
