/*
 * Shows teeth as toggle buttons in an upper and a lower row and turns the selection into a tooth
 * bitmask through ToothMask. When the KEY_B_IS_VET property is set it builds 64 text buttons with
 * no listeners. Otherwise it builds 32 icon buttons plus three image-type check boxes, and all of
 * these share one change listener. That listener narrows the images given to setImages, first by
 * the checked types and then by overlap with the tooth mask, and reports the result to the single
 * registered IIntraNavigatorListener. setToothMask and clearSelection change button states
 * directly, without that listener running.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import belsatec.res.img.ResImg;
import belsatec.res.ui.ResUI;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.StrTools;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;
import sellemex.types.CStudyImage;
import sellemex.types.ToothMask;

/**
 * 
 * Graphical tool for selecting teeth.
 */
public class ToothRangePanel extends RxPanel{
    
    /**
     * One flag per tooth bit; getToothMask refreshes it from the buttons before building the mask.
     */
    private boolean[] m_ToothSelection;
    /**
     * Holds 32 buttons normally and 64 in vet mode; button index n carries the label of tooth n+1.
     */
    private JToggleButton[] m_ToothButtons;
    /**
     * When true, selecting a tooth button deselects every other tooth button.
     */
    private boolean m_isSingleSelect=false;
    private boolean m_IsDark=false;
    private boolean m_IsLarge=false;
    private boolean m_ShowFilters=false;
    /**
     * Only one listener is kept; addSelectionListener replaces any earlier one.
     */
    IIntraNavigatorListener m_Listener;
        
    public ToothRangePanel(int mask,int mask_ext,boolean singleSelect, boolean dark, boolean large, boolean showFilters){
            super(BoxLayout.Y_AXIS, null);
            m_isSingleSelect=singleSelect;
            // Vet mode decodes both masks into the selection; otherwise mask_ext is ignored here.
            m_ToothSelection=RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)?ToothMask.selectionFromToothMaskExt(mask, mask_ext):ToothMask.selectionFromToothMask(mask);
            m_IsDark=dark;
            m_IsLarge=large;
            m_ShowFilters=showFilters;
            // Must run last, because create_UI reads the flags and the selection set above.
            create_UI();
    }
            
    public ToothRangePanel(int mask,int mask_ext,boolean singleSelect, boolean dark, boolean large){
        this(mask,mask_ext,singleSelect,dark,large,false);
        }
        
    public ToothRangePanel(int mask){
            // Defaults are multi-select, dark, normal size and no filter row.
            this(mask,0,false,true,false,false);
    }
            
    public ToothRangePanel(){
            this(0,0,false,true,false,false);
    }
        
    public ToothRangePanel(boolean singleSelect){
            this(0,0,singleSelect,true,false,false);
    }		
    
    /**Returns the mask defining the user's tooth selection
    */	
    public int getToothMask(){
        // Only the first 32 buttons are read, so in vet mode buttons 32 to 63 never affect this
        // mask.
        for(int n=0;n<32;n++){
                m_ToothSelection[n]=m_ToothButtons[n].isSelected();//update m_ToothSelection from what is selected in the UI
            }		
            return ToothMask.makeToothMask(m_ToothSelection);
    }
        
    /**Returns an int[] of length 2
    */	
    public int[] getToothMaskExt(){
            // Needs the 64-button vet layout, since the second pass reads buttons 32 to 63.
            // Element 0 encodes buttons 0 to 31 and element 1 encodes buttons 32 to 63.
            boolean[] selection=new boolean[32];
            for (int n=0;n<32;n++)selection[n]=m_ToothButtons[n].isSelected();
            int lowMask=ToothMask.makeToothMask(selection);
            for (int n=0;n<32;n++)selection[n]=m_ToothButtons[n+32].isSelected();
            int highMask=ToothMask.makeToothMask(selection);
            return new int[]{lowMask,highMask};
    }	
    
    /**Defines the UI according to the tooth mask
    */	
    public void setToothMask(int mask){
        setToothMask(mask,0);
    }
    
    public void setToothMask(int mask,int mask_ext){
        // Always decodes with the extended form, even outside vet mode; buttons beyond the end of
        // the decoded array keep their current state.
        m_ToothSelection=ToothMask.selectionFromToothMaskExt(mask,mask_ext);			
        for(int n=0;n<m_ToothButtons.length;n++){
            if (n<m_ToothSelection.length) {
                if (m_ToothButtons[n]==null) {
                    RxLogWriter.LOG.debug("ToothButtons["+n+"]==null");
                }else{
                    boolean selected=m_ToothSelection[n];
                    // setSelected fires no ActionEvent, so the change listener and the navigator
                    // are not notified here.
                    m_ToothButtons[n].setSelected(selected);
                }
            }
        }
    }
    
    public void addSelectionListener(IIntraNavigatorListener listener){
        m_Listener=listener;
    }
    
    ArrayList<CDecodedImage> m_Images;
    public void setImages(ArrayList<CDecodedImage> images, boolean setDefaultState){
        m_Images=images;
        // With setDefaultState, teeth and checks are reset so the new images start unfiltered and
        // unselected.
        if(setDefaultState)clearSelection();
    }
    
    JCheckBox bitewings=new JCheckBox(ResImg.L_BITEWINGS);
    JCheckBox periapicals=new JCheckBox(ResImg.L_PERIAPICALS);
    JCheckBox others=new JCheckBox(RxText.L_OTHER);
    ActionListener changeListener;
    
    public void filterImages(){
        // Reruns the filter with a check box as the event source, so the single-select step is
        // skipped and only filtering and notification happen. changeListener is created only in
        // the 32-button layout.
        changeListener.actionPerformed(new ActionEvent(bitewings, 0, null));
    }
    
    /** clear all selections and checks without triggering navigatorSelectionChanged */
    public void clearSelection(){
        // The listener is detached while states are reset and then restored, so the navigator is
        // not told about the cleared state.
        IIntraNavigatorListener old=m_Listener;
        m_Listener=null;
        for (JToggleButton b:m_ToothButtons)b.setSelected(false);
        bitewings.setSelected(false);
        periapicals.setSelected(false);
        others.setSelected(false);
        m_Listener=old;
    }
    
    private void create_UI(){
        JPanel panelUpper=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JPanel panelLower=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);	
        if (m_IsDark) {
            panelUpper.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
            panelLower.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
        }
        if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)){
            // The vet layout gets text labels only: no icons, fixed sizes or listeners.
            m_ToothButtons=new JToggleButton[64];
            for (int i=0;i<64;i++){
                m_ToothButtons[i]=new JToggleButton(ToothMask.getToothLabel(i+1, 2));
                if (m_ToothSelection!=null && i<m_ToothSelection.length){
                    m_ToothButtons[i].setSelected(m_ToothSelection[i]);//update tooth buttons from m_ToothSelection
                }
            }
            // The upper row places buttons 37 to 39, then 0 to 7, a 4-pixel gap, 8 to 15, and
            // finally 40 to 42.
            for (int i=37;i<40;i++){
                panelUpper.add(m_ToothButtons[i]);
            }
            for (int i=0;i<8;i++){
                panelUpper.add(m_ToothButtons[i]);
            }
            panelUpper.add(Box.createRigidArea(new Dimension(4,0)));
            for (int i=8;i<16;i++){
                panelUpper.add(m_ToothButtons[i]);
            }
            for (int i=40;i<=42;i++){
                panelUpper.add(m_ToothButtons[i]);
            }

            // The lower row runs right to left: 58 down to 56, 31 down to 24, a gap, 23 down to
            // 16, and finally 55 down to 53.
            for (int i=58;i>=56;i--){
                panelLower.add(m_ToothButtons[i]);
            }
            for (int i=31;i>=24;i--){
                panelLower.add(m_ToothButtons[i]);
            }
            panelLower.add(Box.createRigidArea(new Dimension(4, 0)) );
            for (int i=23;i>=16;i--){
                panelLower.add(m_ToothButtons[i]);
            }
            for (int i=55;i>=53;i--){
                panelLower.add(m_ToothButtons[i]);
            }
            
        }else{
            m_ToothButtons=new JToggleButton[32];
            // This tooth numbering setting defaults to 0 and chooses the text painted on each
            // button.
            int toothIdSystem=RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0);
            //
            // Paint button selection icons each in their own way and make them listen for the selection event too.
            //
            changeListener=new ActionListener(){
                @Override
                public void actionPerformed(ActionEvent changeEvent) {
                    AbstractButton abstractButton = (AbstractButton) changeEvent.getSource();
                    ButtonModel buttonModel = abstractButton.getModel();
                    // Single select applies only to tooth buttons, so check box clicks never clear
                    // teeth.
                    if(m_isSingleSelect && buttonModel.isSelected() && !(abstractButton instanceof JCheckBox)){
                        for(JToggleButton tb:m_ToothButtons)if(tb!=abstractButton)tb.setSelected(false);
                    }
                    // Nothing is reported until both images and a listener have been set.
                    if (m_Images!=null && m_Listener!=null){
                        ArrayList<CDecodedImage> list=new ArrayList<>(m_Images);
                        // Any checked box switches on type filtering; with none checked, every
                        // image passes on to the tooth step.
                        boolean checks=bitewings.isSelected() || periapicals.isSelected() || others.isSelected();
                        if (checks){
                            ArrayList<CDecodedImage> filtered_list=new ArrayList<CDecodedImage>();
                            for (CDecodedImage cdi:list){
                                // Type 9999 entries carry a linked study and pass when any image
                                // of that study matches a checked type.
                                if(cdi.getImageType()==9999){
                                    // expand thumbnail to its own studies
                                    CStudy actual=cdi.getThumbnailLinkedStudy();
                                    boolean found=false;
                                    for (CDecodedImage cdi2:m_Images){
                                        LinkedList<CStudyImage> csis = cdi2.getCStudyImages();
                                        if (csis==null || csis.isEmpty())continue;
                                        for (CStudyImage csi:csis){
                                            // An image belongs to the study when one of its study
                                            // images has the same study ID.
                                            if (csi.getStudyImage().getStudyID()==actual.getStudyID()){
                                                if (cdi2.getImageInfo().getToothMask()!=0){
                                                    // Images with a non-zero tooth mask count as
                                                    // bitewings at placement 3 and as periapicals
                                                    // otherwise; images with a zero tooth mask fall
                                                    // under others.
                                                    boolean isBiteWing=cdi2.getCImage().getImagePlacement()==3;
                                                    if (bitewings.isSelected() && isBiteWing){
                                                        found=true;
                                                        break;
                                                    }
                                                    if (periapicals.isSelected() && !isBiteWing){
                                                        found=true;
                                                        break;
                                                    }
                                                }else{
                                                    if (others.isSelected()){
                                                        found=true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        if(found)break;
                                    }
                                    if (found && !filtered_list.contains(cdi))filtered_list.add(cdi);
                                }else{
                                    if (cdi.getImageInfo().getToothMask()!=0){
                                        boolean isBiteWing=cdi.getCImage().getImagePlacement()==3;
                                        // The contains test keeps each image at most once in the
                                        // filtered list.
                                        if (bitewings.isSelected() && isBiteWing && !filtered_list.contains(cdi))filtered_list.add(cdi);
                                        if (periapicals.isSelected() && !isBiteWing && !filtered_list.contains(cdi))filtered_list.add(cdi);
                                    }else{
                                        if (others.isSelected() && !filtered_list.contains(cdi))filtered_list.add(cdi);
                                    }
                                }
                            }
                            list=filtered_list;
                        }
                        LinkedList<CDecodedImage> imageSelection=new LinkedList<CDecodedImage>();
                        // getToothMask also copies the current button states into
                        // m_ToothSelection.
                        int mask=getToothMask();
                        if (mask!=0){
                            for (CDecodedImage cdi:list){
                                int i=cdi.getImageInfo().getToothMask();
                                // An image matches when its tooth mask shares any bit with the
                                // selection. For example, selection 0b0110 with image 0b0100 gives
                                // 0b0100, so the image is kept, while image 0b1001 gives 0 and is
                                // dropped.
                                if (mask != 0 && ((i & mask)!=0)){
                                    imageSelection.add(cdi);
                                }
                            }
                        }else if (checks){
                            imageSelection.addAll(list);
                        }
                        // Null is sent only when nothing at all is selected; a non-zero mask that
                        // matches no image still sends an empty list.
                        if (mask==0 && checks == false && imageSelection.isEmpty()==true){
                            m_Listener.navigatorSelectionChanged(null);
                        }else{
                            m_Listener.navigatorSelectionChanged(imageSelection);
                        }
                    }else{
                        if (m_Images==null)RxLogWriter.LOG.debug("ToothRangePanel:ActionListener:no images to filter");
                    }
                }
            };//changeListener action
            for (int n=0;n<32;n++){
                boolean isPrimary=false;
                String label_1=ToothMask.getToothLabel(n+1, isPrimary, toothIdSystem);
                isPrimary=true;
                String label_2=ToothMask.getToothLabel(n+1, isPrimary, toothIdSystem);
                StrTools.getTwoLineString(label_1, label_2);
                // Icon files are named from the permanent tooth's FDI label, with a _selected
                // suffix for the selected state, and are loaded in the dark or light variant.
                String filename="t_"+ToothMask.toothLabelFDI(n, false)+""+".png";
                ImageIcon icon=ResUI.loadImageIcon(filename, m_IsDark);
                filename="t_"+ToothMask.toothLabelFDI(n, false)+"_"+"selected"+""+".png";
                ImageIcon icon_s=ResUI.loadImageIcon(filename, m_IsDark);
                final int fn=n;
                m_ToothButtons[n]=new JToggleButton(icon) {                
                    // Paints the label over the icon, centred horizontally, so a 24-pixel button
                    // with a 10-pixel label starts drawing at x=7. Buttons 16 and up sit in the
                    // lower row and use a baseline 4 pixels higher: 16 (or 19 when large) instead
                    // of 20 (or 23).
                    @Override public void paint(Graphics g) {
                        super.paint(g);
                        Graphics2D g2=(Graphics2D)g;
                        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                        g2.setFont(RomexisLookAndFeel.getFont().deriveFont(10f));
                        // The label is white on the selected icon and DARK87 otherwise.
                        if (isSelected()){
                            g2.setColor(Color.WHITE);
                        }else{
                            g2.setColor(LAFConstants.DARK87);
                        }

                        int sw=g2.getFontMetrics().stringWidth(label_1);

                        if (fn>=16){
                            g2.drawString(label_1, (getWidth()-sw)/2, m_IsLarge?19:16);
                        }else{
                            g2.drawString(label_1, (getWidth()-sw)/2, m_IsLarge?23:20);
                        }
                    }//paint				
                };//JToggleButton            
            m_ToothButtons[n].setSelectedIcon(icon_s);
            m_ToothButtons[n].addActionListener(changeListener);
            // The initial state comes from the constructor's mask, and setSelected does not fire
            // the listener here.
            m_ToothButtons[n].setSelected(m_ToothSelection[n]);//update tooth buttons from m_ToothSelection
            m_ToothButtons[n].putClientProperty("CYREREX_PLAIN_BUTTON", true);
            // Large buttons are 30 by 37 pixels and normal ones 24 by 31.
            if (m_IsLarge)LayoutTools.setComponentSize(m_ToothButtons[n],30,37);
            else LayoutTools.setComponentSize(m_ToothButtons[n],24,31);
            }// for every tooth...
            for (int n=0;n<16;n++){
                panelUpper.add(m_ToothButtons[n]);//upper row is left-to-right
            }
            for (int n=31;n>15;n--){
                panelLower.add(m_ToothButtons[n]);//lower row is right-to-left
            }
            // The check boxes share the tooth listener, so ticking one re-filters immediately.
            bitewings.addActionListener(changeListener);
            periapicals.addActionListener(changeListener);
            others.addActionListener(changeListener);
        }
        
        JPanel buffer=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        buffer.setOpaque(false);
        // Gives 12-pixel side margins and 4-pixel gaps above, between and below the two rows.
        buffer.add(Box.createHorizontalStrut(12));
        JPanel buffer_inner=PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
        buffer_inner.setOpaque(false);
        buffer_inner.add(Box.createVerticalStrut(4));
        buffer_inner.add(panelUpper);
        buffer_inner.add(Box.createVerticalStrut(4));
        buffer_inner.add(panelLower);
        buffer_inner.add(Box.createVerticalStrut(4));
        buffer.add(buffer_inner);
        buffer.add(Box.createHorizontalStrut(12));
        JPanel checks=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        checks.add(Box.createHorizontalStrut(12));
        checks.add(bitewings);
        checks.add(Box.createHorizontalGlue());
        checks.add(periapicals);
        checks.add(Box.createHorizontalGlue());
        checks.add(others);
        checks.add(Box.createHorizontalStrut(12));
        JPanel and_balances=PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        // With filters on, this strut is as tall as the check row and sits above the teeth, so the
        // teeth stay centred between it and the check row below.
        and_balances.add(Box.createVerticalStrut(checks.getPreferredSize().height));

        checks.setOpaque(false);
        and_balances.setOpaque(false);

        PanelFactory.setDockedLookAndFeel(checks);
        if (m_ShowFilters)add(and_balances);
        add(buffer);
        if (m_ShowFilters)add(checks);
        LayoutTools.makeSameSize(m_ToothButtons, (short)4);
    }//create_UI
    
}
