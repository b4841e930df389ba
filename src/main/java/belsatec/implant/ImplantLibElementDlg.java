/*
 * Shows one implant library element: a read-only view of a realistic implant or fixation pin, a
 * read-only view of an abutment, or an editable cylinder form that creates, copies or changes a
 * simple implant. The constructor picks the title and one of three layout builders from the usage
 * type. The caller must then fill the form with setRealisticValues, setAbutmentValues or
 * setCylinderValues, which also store the element that OK later writes back. Colors picked in the
 * shared ColorChooserDlg come back through setColor, which updates both the swatch field and the
 * current element. onOK passes the result to the owning ImplantLibImplantTab or its parent dialog,
 * and the cylinder path first validates the input in checkCylinderInput, closing the dialog only
 * when that succeeds.
 */
package belsatec.implant;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import belsatec.res.img.ResImg;
import belsatec.ui.ColorChooserDlg;
import belsatec.ui.IColorReceiver;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import ralradex.tools.RxLogWriter;

import sellemex.types.CAbutmentLib;
import sellemex.types.CImplantLib;

public final class ImplantLibElementDlg extends RxDialog implements IColorReceiver {
    /**
     * Usage types passed to the constructor; they choose the title, the layout and what onOK does.
     * ADD, COPY and any value not matched below get the editable cylinder form.
     */
    public final static int ADD = 1;
    public final static int PROPERTIES_CYLINDER = 2;
    public final static int PROPERTIES_REALISTIC  = 3;
    public final static int COPY = 4;
    public final static int PROPERTIES_ABUTMENT = 5;
    public final static int PROPERTIES_REALISTIC_PIN = 6;
    public final static int PROPERTIES_CYLINDER_PIN = 7;

    /**
     * Usage type fixed at construction; onOK, onCancel, setColor and setCylinderValues branch on
     * it.
     */
    private int m_UsageType = ImplantLibElementDlg.ADD;
    Frame m_DialogOwner;
    /**
     * Implant being shown or edited. setRealisticValues or setCylinderValues sets it, and setColor
     * and onOK write to it, so one of those setters must run before the user can pick a color or
     * press OK in an implant mode.
     */
    private CImplantLib m_CurrentImplant;
    /**
     * Abutment shown in PROPERTIES_ABUTMENT mode; setAbutmentValues sets it.
     */
    private CAbutmentLib m_CurrentAbutment;
    /**
     * Display fields of the realistic and abutment layouts. Each layout creates only the fields it
     * lists, so the others stay null in that mode.
     */
    private JTextField m_ManufacturerField;
    private JTextField m_ProductLineField;
    private JTextField m_ModelField;
    private RxTextField m_CatalogDiamField;
    private RxTextField m_CatalogLenField;
    private JTextField m_PlatformDiamField;
    private JTextField m_ApicalDiamField;
    private RxTextField m_OcclusalDiamField;
    private RxTextField m_TotalLenField;
    private JTextField m_CollarHeightField;
    private JTextField m_IntraOssLenField;
    private JTextField m_IntraOssDiamField;
    private JTextField m_DrillTipLengthField;
    private RxTextField m_ExtensionAngleField;
    /**
     * Editable length and diameter inputs of the cylinder form; checkCylinderInput parses them.
     */
    private RxTextField m_LenField;
    private RxTextField m_DiameterField;
    /**
     * Swatch whose background holds the chosen color. Every layout creates it, and onOK reads the
     * color back from its background.
     */
    private RxTextField m_ColorField;

    // abutment specific
    private JTextField m_ConnectionTypeField;
    private RxTextField m_ExtensionHeightField;

    /**
     * Toggle that opens the color chooser. checkCylinderInput and onCancel treat its selected
     * state as the chooser still being open and close the chooser in that case.
     */
    private JToggleButton m_ColorButton;
    /**
     * Manufacturer and product-line choices of the cylinder form. The product-line list follows
     * the selected manufacturer through m_ManuActionListener.
     */
    private JComboBox m_ManuCombo;
    private JComboBox m_ProdLnCombo;
    /**
     * Kept in a field so setCylinderValues can detach it while it refills the combos and attach it
     * again afterwards.
     */
    private ActionListener m_ManuActionListener;
    /**
     * Product lines keyed by manufacturer. setCylinderValues supplies it in the non-property
     * modes, and onManuAction reads it.
     */
    private Hashtable<String, Vector<String>> m_ProdLnByManufac;

    private double m_PixelSize = 0.16;
    private Color m_DefaultColor;

    /**
     * Color chooser, created on the first press of the color button and reused after that.
     */
    ColorChooserDlg m_ColorDlg;
    /**
     * Button that opened this dialog. It is deselected whenever OK succeeds or Cancel closes the
     * dialog.
     */
    JToggleButton m_Source;

    /**
     * Owning tab that receives created or updated implants.
     */
    ImplantLibImplantTab m_ImpLibDlg;

    /**
     * US symbols keep a dot as the decimal separator whatever the default locale is, e.g. 4.1
     * shows as "4.10 mm" and, without the unit, as "4.10".
     */
    protected DecimalFormat m_TwoDigitFormatMillim = new DecimalFormat("0.00 mm",new DecimalFormatSymbols(Locale.US));
    protected DecimalFormat m_TwoDigitFormat = new DecimalFormat("0.00",new DecimalFormatSymbols(Locale.US));

    // Konstruktor
    public ImplantLibElementDlg(ImplantLibImplantTab ild, Frame dialogOwner, Component source, int usageType) {
        // Starts with an empty title; the real title is set below from the usage type.
        super(dialogOwner,"",false,true);
        m_DialogOwner = dialogOwner;
        m_ImpLibDlg = ild;
        UITools.setRomexisLookAndFeel();

        m_UsageType = usageType;
        // The source is cast to a toggle button, so callers must pass a JToggleButton or null.
        // Every close path later calls setSelected on it.
        m_Source = (JToggleButton)source;

        // A usage type outside the listed constants keeps the empty title.
        if(usageType==PROPERTIES_CYLINDER || usageType==PROPERTIES_REALISTIC) {
            super.setTitle(ResImg.L_IMPLANT+" "+ResImg.L_PROPERTIES);
        } else if(usageType==PROPERTIES_REALISTIC_PIN || usageType==PROPERTIES_CYLINDER_PIN) {
            super.setTitle(ResImg.L_FIXATION_PIN+" "+ResImg.L_PROPERTIES);
        } else if ((usageType == ADD) || (usageType == COPY)) {
            super.setTitle(ResImg.L_CREATE_NEW_IMPLANT);
        } else if (usageType == PROPERTIES_ABUTMENT){
            super.setTitle(ResImg.L_ABUTMENT+" "+ResImg.L_PROPERTIES);
        }

        // Realistic implants and pins share the read-only implant layout and abutments get their
        // own. Every other usage type, including both cylinder property modes, ADD and COPY, gets
        // the editable cylinder form.
        if (usageType == PROPERTIES_REALISTIC || usageType == PROPERTIES_REALISTIC_PIN) {
            createRealisticImplantGUI();
        } else if (usageType == PROPERTIES_ABUTMENT){
            createRealisticAbutmentGUI();
        } else {
            createCylinderImplantGUI();
        }
        // Centers the dialog on its owner if there is one. Otherwise it places the dialog at the
        // source's screen position, moved down by half the dialog height: a 400-pixel-high dialog
        // opens 200 pixels below the source's top-left corner. getLocationOnScreen needs the
        // source to be showing on screen.
        if (dialogOwner!=null) {
            setLocationRelativeTo(dialogOwner);
        } else if (source!=null) {
            Point pt = new Point(source.getLocationOnScreen());
            pt.y += getHeight() / 2;
            setLocation(pt);
        }
    }

    @Override
    protected int getHelpCode() { return 0; }

    // Methode wenn OK Button gedrückt wird
    @Override
    protected void onOK() {
        // The read-only modes write back only the color. The cylinder modes hand over to
        // checkCylinderInput, which closes the dialog itself on success; the early return keeps
        // the dialog open when validation fails.
        if(m_UsageType==PROPERTIES_REALISTIC || m_UsageType==PROPERTIES_REALISTIC_PIN) {
            m_CurrentImplant.setColor(m_ColorField.getBackground());
            m_ImpLibDlg.updateImplant(m_CurrentImplant);
          } else if (m_UsageType == PROPERTIES_ABUTMENT) {
              m_CurrentAbutment.setColor(m_ColorField.getBackground());
              // Abutments go to the tab's parent dialog, not to the tab itself.
              m_ImpLibDlg.getParentDlg().updateAbutment(m_CurrentAbutment);
        } else {
            checkCylinderInput();
            return;
        }
        // Releases the opening toggle so its state matches the closed dialog.
        m_Source.setSelected(false);
        dispose();
    }

    // Eingaben prüfen
    private void checkCylinderInput() {
        // Closes a color chooser that is still open from this dialog before anything is validated.
        if(m_ColorButton.isSelected()) {
            m_ColorDlg.conclude();
            m_ColorDlg.dispose();
            m_ColorButton.setSelected(false);
        }

        String model = m_ModelField.getText().trim();
        // The combos may be editable, so the value can be typed text, or null when a combo is
        // empty. Null counts as missing, the same as a blank entry.
        String manu = (String)m_ManuCombo.getSelectedItem();
        if (manu==null) {
            manu = "";
        } else {
            manu = manu.trim();
        }
        String prod = (String)m_ProdLnCombo.getSelectedItem();
        if (prod==null) {
            prod = "";
        } else {
            prod = prod.trim();
        }

        String len = m_LenField.getText().trim();
        String odiam = m_DiameterField.getText().trim();
        // If any required entry is blank, one missing-values message is shown and nothing is
        // parsed or stored.
        if(model.equals("") || manu.equals("")  || prod.equals("") ||   len.equals("") || odiam.equals("")) {
            JOptionPane.showMessageDialog(m_DialogOwner,
                    ResImg.MSG_VALUES_MISSING,
                    ResImg.MSG_INPUT_ERROR, JOptionPane.ERROR_MESSAGE);
        } else {
            // Holds the text currently being parsed, so the error message names the entry that
            // failed.
            String current=null;
            // Länge und Durchmesser in double
            try {
                // Commas are accepted as decimal separators, e.g. "4,5" parses as 4.5. A value of
                // zero or below is rejected through the same exception as text that cannot be
                // parsed.
                current=len.replace(",",".");
                NumberFormat nf = new DecimalFormat();
                nf.setMaximumFractionDigits(2);
                nf.setMinimumFractionDigits(2);
                double length = 0;
                length = Double.parseDouble(current);
                if(length<=0)
                    throw new NumberFormatException();
                current=odiam.replace(",",".");
                double odiameter = 0;
                odiameter = Double.parseDouble(current);
                if(odiameter<=0)
                    throw new NumberFormatException();

                m_CurrentImplant.setModel(model);
                m_CurrentImplant.setManufacturer(manu);
                m_CurrentImplant.setProductLine(prod);

                m_CurrentImplant.setLength(length);
                m_CurrentImplant.setCollarLength(0); // immer 0
                // create cylinder specific imln
                m_CurrentImplant.setDiameters(odiameter,odiameter,odiameter);

                // create Imln
                m_CurrentImplant.getImplantLib().setCatalogDiam(odiameter);
                // The library record gets the single length and diameter as its catalog,
                // intra-osseous and total values. The platform diameter is stored as text, e.g.
                // 3.5 becomes "3.5".
                m_CurrentImplant.getImplantLib().setCatalogLength(length);
                m_CurrentImplant.getImplantLib().setIntraOssDiam(odiameter);
                m_CurrentImplant.getImplantLib().setIntraOssLength(length);
                m_CurrentImplant.getImplantLib().setPlatformDiam(String.valueOf(odiameter));
                m_CurrentImplant.getImplantLib().setTotalLength(length);


                // When the tab is not in implant mode, the library type is set to 6 before the
                // implant is stored.
                if (!m_ImpLibDlg.isImplants())
                    m_CurrentImplant.getImplantLib().setImplantType(6);
                
                m_CurrentImplant.setColor(m_ColorField.getBackground());

                // The cylinder property modes update the existing entry; ADD, COPY and any other
                // cylinder-form mode create a new one.
                if (m_UsageType==PROPERTIES_CYLINDER || m_UsageType==PROPERTIES_CYLINDER_PIN)
                    m_ImpLibDlg.updateImplant(m_CurrentImplant);
                else
                    m_ImpLibDlg.createNewImplant(m_CurrentImplant);
                // The form is reset before closing so no earlier input remains if this instance is
                // shown again.
                clearValues(); 
                m_Source.setSelected(false);
                dispose();
            } catch (NumberFormatException e) {
               JOptionPane.showMessageDialog(m_DialogOwner,
                    ResImg.MSG_INVALID_INPUT+": "+current+"!",
                    ResImg.MSG_INPUT_ERROR, JOptionPane.ERROR_MESSAGE);
            }
        }
    }


    // Methode wenn CANCEL Button gedrückt wird
    @Override
    protected void onCancel() {
        // Closes an open chooser the same way checkCylinderInput does.
        if(m_ColorButton.isSelected()) {
            m_ColorDlg.conclude();
            m_ColorDlg.dispose();
            m_ColorButton.setSelected(false);
        }
         m_Source.setSelected(false);
         dispose();
        // clearValues uses the combos and the length and diameter fields, and only the cylinder
        // layout creates those, so the read-only modes skip it.
        if (m_UsageType != PROPERTIES_REALISTIC && m_UsageType != PROPERTIES_ABUTMENT
                && m_UsageType != PROPERTIES_REALISTIC_PIN) {
            clearValues(); 
        }
    }

    /**
     * Resets the cylinder form: first entry in each non-empty combo, empty model, length and
     * diameter, and a cleared swatch background.
     */
    private void clearValues() {
        if(m_ManuCombo.getItemCount()>0)
            m_ManuCombo.setSelectedIndex(0);
        if(m_ProdLnCombo.getItemCount()>0)
            m_ProdLnCombo.setSelectedIndex(0);
        m_ModelField.setText("");
        m_ColorField.setBackground(null);
        m_LenField.setText("");
        m_DiameterField.setText("");
    }

    // Methode von IColorReceiver anlegen
    @Override
    public void setColor(Color color) {
        // Callback from the color chooser. It shows the color on the swatch and also stores it at
        // once on the current abutment or implant; onOK later reads it back from the swatch.
        m_ColorField.setBackground(color);
        m_ColorField.setOpaque(true);
        if (m_UsageType == PROPERTIES_ABUTMENT){
            m_CurrentAbutment.setColor(color);
        } else {
            m_CurrentImplant.setColor(color);
        }
    }

    // Werte für Forschungsimplantat in Dialog schreiben
    public void setRealisticValues(CImplantLib currentImplant) {
        // Fills the read-only implant layout. A negative measurement is shown as N/A and any other
        // through the mm format, e.g. -1 gives "N/A" and 4.1 gives "4.10 mm". Tooltips carry the
        // full names.
        m_CurrentImplant = currentImplant;
        m_ManufacturerField.setText(currentImplant.getManufacturer());
        m_ProductLineField.setText(currentImplant.getProductLine());
        m_ModelField.setText(currentImplant.getModel());
        m_ManufacturerField.setToolTipText(currentImplant.getManufacturer());
        m_ProductLineField.setToolTipText(currentImplant.getProductLine());
        m_ModelField.setToolTipText(currentImplant.getModel());
        double value =  currentImplant.getCatalogDiameter();
        if(value < 0){
             m_CatalogDiamField.setText("N/A");
         }else{
             m_CatalogDiamField.setText(m_TwoDigitFormatMillim.format(value));
         } 
        value =  currentImplant.getCatalogLength();
        if(value < 0){
             m_CatalogLenField.setText("N/A");
         }else{
             m_CatalogLenField.setText(m_TwoDigitFormatMillim.format(value));
         } 
        
         // The platform diameter is already a string, so it is shown as is, and null shows as N/A.
         if(currentImplant.getPlatformDiameter()==null){
             m_PlatformDiamField.setText("N/A");
         }else{
             m_PlatformDiamField.setText(currentImplant.getPlatformDiameter());
         } 
         value =  currentImplant.getApicalDiameter();
        if(value < 0){
            m_ApicalDiamField.setText("N/A");
        }else{
            m_ApicalDiamField.setText(m_TwoDigitFormatMillim.format(value));
        } 
        
        value =  currentImplant.getOcclusalDiameter();
        if(value < 0){
            m_OcclusalDiamField.setText("N/A");
        }else{
            m_OcclusalDiamField.setText(m_TwoDigitFormatMillim.format(value));
        } 
        
         value =  currentImplant.getTotalLength();
        if(value < 0){
            m_TotalLenField.setText("N/A");
        }else{
            m_TotalLenField.setText(m_TwoDigitFormatMillim.format(value));
        } 
        
         value =  currentImplant.getCollarLength();
        if(value < 0){
            m_CollarHeightField.setText("N/A");
        }else{
            m_CollarHeightField.setText(m_TwoDigitFormatMillim.format(value));
        } 
        
         value =  currentImplant.getIntraOsseousLength();
        if(value < 0){
           m_IntraOssLenField.setText("N/A");
        }else{
           m_IntraOssLenField.setText(m_TwoDigitFormatMillim.format(value));
        } 
        value =  currentImplant.getIntraOsseousDiameter();
        if(value < 0){
           m_IntraOssDiamField.setText("N/A");
        }else{
           m_IntraOssDiamField.setText(m_TwoDigitFormatMillim.format(value));
        } 
        
         value =  currentImplant.getDrillTipLength();
        if(value < 0){
           m_DrillTipLengthField.setText("N/A");
        }else{
           m_DrillTipLengthField.setText(m_TwoDigitFormatMillim.format(value));
        } 
        
         // The extension angle uses the format without the mm unit, e.g. 15 shows as "15.00".
         value =  currentImplant.getExtensionAngle();
        if(value < 0){
           m_ExtensionAngleField.setText("N/A");
        }else{
           m_ExtensionAngleField.setText(m_TwoDigitFormat.format(value));
        } 
        // The swatch starts with the element's stored color.
        m_ColorField.setBackground(currentImplant.getColor());
        m_ColorField.setOpaque(true);
    }

    // Werte für Abutment in Dialog schreiben
    public void setAbutmentValues(CAbutmentLib currentAbutment) {
        // Fills the abutment layout. Unlike the implant path there is no N/A check, so every value
        // goes straight through the formats, e.g. a collar length of 1 shows as "1.00 mm".
        this.m_CurrentAbutment = currentAbutment;
        m_ManufacturerField.setText(currentAbutment.getManufacturer());
        m_ProductLineField.setText(currentAbutment.getProductLine());
        m_ModelField.setText(currentAbutment.getModel());
        m_ManufacturerField.setToolTipText(currentAbutment.getManufacturer());
        m_ProductLineField.setToolTipText(currentAbutment.getProductLine());
        m_ModelField.setToolTipText(currentAbutment.getModel());
        m_PlatformDiamField.setText(m_TwoDigitFormatMillim.format(currentAbutment.getPlatformDiameter()));
        m_ConnectionTypeField.setText(currentAbutment.getConnection());
        m_CollarHeightField.setText(m_TwoDigitFormatMillim.format(currentAbutment.getCollarLength()));
        m_ExtensionHeightField.setText(m_TwoDigitFormatMillim.format(currentAbutment.getExtensionHeight()));
        m_ExtensionAngleField.setText(m_TwoDigitFormat.format(currentAbutment.getExtensionAngle()));
        m_ColorField.setBackground(currentAbutment.getColor());
        m_ColorField.setOpaque(true);
    }

    // Werte für Zylinder-Implantat in Dialog schreiben
    public void setCylinderValues(Hashtable<String, Vector<String>> prodLnManu, CImplantLib currentImplant) {
        // Fills the cylinder form. In the cylinder property modes each combo holds only the
        // current implant's own manufacturer and product line. In the other modes a blank implant
        // becomes the edited element, the inputs become editable and the combos are filled from
        // prodLnManu, with the entries matching currentImplant preselected; currentImplant may be
        // null there.
        String key;
        int currProd, currManu, i;
        Vector<String> v;
        Enumeration e;

        // The listener is detached so that removing and adding items cannot run onManuAction and
        // rebuild the product-line list partway through.
        m_ManuCombo.removeActionListener(m_ManuActionListener);
        m_ManuCombo.removeAllItems();
        m_ProdLnCombo.removeAllItems();

        // In the property modes currentImplant must not be null, because it becomes the edited
        // element itself.
        if(m_UsageType==PROPERTIES_CYLINDER || m_UsageType==PROPERTIES_CYLINDER_PIN) {
            m_CurrentImplant = currentImplant;
            m_ManuCombo.addItem(currentImplant.getManufacturer());
            m_ProdLnCombo.addItem(currentImplant.getProductLine());
            m_ManuCombo.setToolTipText(currentImplant.getManufacturer());
            m_ProdLnCombo.setToolTipText(currentImplant.getProductLine());
        } else {
            // These modes always edit a fresh CImplantLib. In COPY, currentImplant only supplies
            // the values shown in the form and is never changed itself.
            m_CurrentImplant= new CImplantLib(0, 0, 0, 0, Color.BLUE);
            m_ProdLnByManufac = prodLnManu;
            m_ManuCombo.setEditable(true);
            m_ProdLnCombo.setEditable(true);
            m_LenField.setEditable(true);
            m_DiameterField.setEditable(true);

            if(m_ProdLnByManufac!=null) {
                // Hashtable key order is unspecified, so the combo order and the index of the
                // matching manufacturer are found in the same pass. With no match, index 0 stays
                // selected.
                currManu=i=0;
                for (e = m_ProdLnByManufac.keys(); e.hasMoreElements();) {
                    key = (String)e.nextElement();
                    m_ManuCombo.addItem(key);
                    if(currentImplant!=null) {
                        if(key.equals(currentImplant.getManufacturer()))
                            currManu=i;
                    }
                    i++;
                }

                // With an empty table the listener stays detached. Otherwise the selection is made
                // while the listener is still off, then the listener is attached and the selected
                // manufacturer's product lines are loaded directly.
                if(m_ManuCombo.getItemCount()>0) {
                   RxLogWriter.LOG.debug("manu cnt "+ m_ManuCombo.getItemCount());
                    m_ManuCombo.setSelectedIndex(currManu);
                    m_ManuCombo.addActionListener(m_ManuActionListener);
                    currProd=0;

                    // Hashtable cannot hold null values, so a list exists for any key that was
                    // just added to the combo.
                    v = m_ProdLnByManufac.get((String)m_ManuCombo.getSelectedItem());
                    for (i=0; i<v.size(); i++) {
                        key = v.get(i);
                        m_ProdLnCombo.addItem(key);
                        if(currentImplant!=null) {
                            if(key.equals(currentImplant.getProductLine()))
                                currProd=i;
                        }
                    }

                    if(m_ProdLnCombo.getItemCount()>0)
                        m_ProdLnCombo.setSelectedIndex(currProd);
                }
            }
        }

        // Modellname
        if(currentImplant!=null) {
            // Length and diameter use two decimals with no unit so checkCylinderInput can parse
            // them back, e.g. 10 shows as "10.00".
            m_ModelField.setText(currentImplant.getModel());
             // Farbe
            m_ColorField.setBackground(currentImplant.getColor());
            m_ColorField.setOpaque(true);
            // Länge
            m_LenField.setText(m_TwoDigitFormat.format(currentImplant.getLength()));
            // Durchmesser
            m_DiameterField.setText(m_TwoDigitFormat.format(currentImplant.getDisplayDiameter()));
        } else {
            // Without an implant the form starts with a blue swatch and empty length and diameter.
            m_ColorField.setBackground(Color.BLUE);
            m_ColorField.setOpaque(true);
            m_LenField.setText("");
            m_DiameterField.setText("");
        }
    }

    // Methode wenn action auf m_ManuCombo
    private void onManuAction() {
        // Rebuilds the product-line combo for the newly selected manufacturer. A typed
        // manufacturer that is not in the table leaves the list empty.
        String key;
        Vector<String> v;

        m_ProdLnCombo.removeAllItems();
        v = m_ProdLnByManufac.get((String)m_ManuCombo.getSelectedItem());
        if(v!=null) {
            for (int i=0; i<v.size(); i++) {
                key = v.get(i);
                m_ProdLnCombo.addItem(key);
            }
        }
    }

    // Methode fügt Eingabeelemente für realistisches und Plättchenimplantat in Dialog ein
    private JPanel createRealisticImplantGUI() {
        // Builds the read-only implant layout. The titles and fields arrays list the same 16 rows
        // in the same order, and the empty title sits opposite a blank JLabel spacer, so rows must
        // be added or removed in both arrays together.
        int cols = 15;
        String[] titles = {ResImg.L_MANUFACTURER, ResImg.L_PRODUCT_LINE, ResImg.L_MODEL,"",
                ResImg.L_CATALOG_DIAMETER, ResImg.L_CATALOG_LENGTH, ResImg.L_PLATFORM,
                ResImg.L_APICAL_DIAMETER,  ResImg.L_OCCLUSAL_DIAMETER,ResImg.L_TOTAL_LENGTH,
                ResImg.L_COLLAR_HEIGHT,ResImg.L_INTRA_OSSEOUS_DIAMETER, ResImg.L_INTRA_OSSEOUS_LENGTH,ResImg.L_DRILL_TIP_LENGTH,ResImg.L_EXTENSION_ANGLE,
                ResImg.L_COLOR};
        m_ManufacturerField=new JTextField(cols+1);
        m_ManufacturerField.setHorizontalAlignment(SwingConstants.LEFT);
        m_ProductLineField=new JTextField(cols+1);
        m_ProductLineField.setHorizontalAlignment(SwingConstants.LEFT);
        m_ModelField=new JTextField(cols+1);
        m_ModelField.setHorizontalAlignment(SwingConstants.LEFT);
        m_CatalogDiamField=new RxTextField(cols);
        m_CatalogLenField=new RxTextField(cols);
        m_PlatformDiamField=new JTextField(cols+1);
        m_ApicalDiamField=new RxTextField(cols);
        m_OcclusalDiamField=new RxTextField(cols);
        m_TotalLenField=new RxTextField(cols);
        m_CollarHeightField=new RxTextField(cols);
        m_IntraOssLenField=new RxTextField(cols);
        m_IntraOssDiamField=new RxTextField(cols);
        m_DrillTipLengthField=new RxTextField(cols);
        m_ExtensionAngleField=new RxTextField(cols);
        m_ColorField=new RxTextField(cols);

        ImageIcon icon = ResImg.loadIcon("i_choose_color.png");
        ImageIcon selectedIcon = ResImg.loadIcon("i_choose_color_s.png");

        // One icon serves the selected, pressed and rollover states, and the button's minimum,
        // preferred and maximum sizes are all set to the icon image's size.
        m_ColorButton = new JToggleButton();
        m_ColorButton.setIcon(icon);
        m_ColorButton.setSelectedIcon(selectedIcon);
        m_ColorButton.setPressedIcon(selectedIcon);
        m_ColorButton.setRolloverIcon(selectedIcon);
        m_ColorButton.setRolloverSelectedIcon(selectedIcon);

        Image image = icon.getImage();
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        m_ColorButton.setMinimumSize(new Dimension(w,h));
        m_ColorButton.setPreferredSize(new Dimension(w,h));
        m_ColorButton.setMaximumSize(new Dimension(w,h));
        m_ColorButton.setToolTipText(ResImg.L_CHOOSE_COLOR);
        m_ColorButton.setAlignmentX(Component.RIGHT_ALIGNMENT);

        // Creates the chooser on the first press and only shows it again on later presses. The
        // chooser gets this dialog as its IColorReceiver, so its result arrives in setColor.
        m_ColorButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JToggleButton button = (JToggleButton)e.getSource();
                if(m_ColorDlg==null)
                    m_ColorDlg = new ColorChooserDlg(m_DialogOwner,ImplantLibElementDlg.this,m_ColorButton);
                m_ColorDlg.setVisible(true);
            }
        });

        JComponent[] fields = {m_ManufacturerField, m_ProductLineField, m_ModelField, new JLabel(),
                            m_CatalogDiamField,m_CatalogLenField,m_PlatformDiamField,
                            m_ApicalDiamField,m_OcclusalDiamField,m_TotalLenField,
                            m_CollarHeightField,m_IntraOssDiamField, m_IntraOssLenField,m_DrillTipLengthField,m_ExtensionAngleField,
                            m_ColorField};

        // Every text field in this layout is display-only; the instanceof test skips the JLabel
        // spacer.
        for (JComponent c:fields) {
            if(c instanceof JTextField) {
                ((JTextField)c).setEditable(false);
            }
        }
        // Field panel on the left and color button on the right, both with Y alignment 1.0, so the
        // button lines up with the bottom of the field panel, where the color row is listed last.
        JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JPanel fieldPanel = PanelFactory.createInputPanel(titles,fields,null);
        basePanel.add(fieldPanel);
        fieldPanel.setAlignmentY(1.0f);
        basePanel.add(m_ColorButton);
        m_ColorButton.setAlignmentY(1.0f);

        final Container contentPane = getContentPane();
        basePanel.add(Box.createVerticalGlue());
        contentPane.add(basePanel);

        // The cancel button is shown with the close label.
        addOkCancelPanel();
        m_ButtonCancel.setText(ResImg.L_CLOSE);

        // The first pack lays out the content so getWidth below returns a real size, and it makes
        // the dialog displayable, which getGraphics needs to return a non-null value. The window
        // close button does not dispose the dialog by itself.
        pack();
        String title = getTitle();
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        Graphics g = contentPane.getGraphics();
        FontMetrics fm = g.getFontMetrics();
        fm.getStringBounds(title, g);
        w = 300;
        int width = contentPane.getWidth();
        // A pane narrower than 300 pixels is widened to 300 at its minimum height and packed
        // again, e.g. a 260-pixel pane becomes 300 wide. A wider pane is left as it is.
        if (w > width) {
            setResizable(true);
            Dimension d = contentPane.getMinimumSize();
            LayoutTools.setComponentSize(contentPane, w, d.height);
            setResizable(false);
        }
        pack();
        return basePanel;
    }


    // Methode fügt Eingabeelemente für Zylinderimplantat in Dialog ein
    private JPanel createCylinderImplantGUI() {
        // Builds the editable cylinder form. The combos start empty and setCylinderValues fills
        // them. The six titles pair in order with the six fields, and the color swatch is the last
        // row.
        int cols = 13;
        String[] titles = {ResImg.L_MANUFACTURER, ResImg.L_PRODUCT_LINE, ResImg.L_MODEL, ResImg.L_LENGTH+ " (mm)", ResImg.L_DIAMETER+  " (mm)", ResImg.L_COLOR};

        m_ManuCombo= new JComboBox<>();
        // The listener is only created here; setCylinderValues decides when it is attached.
        m_ManuActionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onManuAction();
            }
        };
        m_ProdLnCombo= new JComboBox<>();
        m_ModelField=new RxTextField(cols);
        m_LenField=new RxTextField(cols,5);
        m_DiameterField=new RxTextField(cols,5);
        m_ColorField=new RxTextField(cols);

        ImageIcon icon = ResImg.loadIcon("i_choose_color.png");
        ImageIcon selectedIcon = ResImg.loadIcon("i_choose_color_s.png");

        m_ColorButton = new JToggleButton();
        m_ColorButton.setIcon(icon);
        m_ColorButton.setSelectedIcon(selectedIcon);
        m_ColorButton.setPressedIcon(selectedIcon);
        m_ColorButton.setRolloverIcon(selectedIcon);
        m_ColorButton.setRolloverSelectedIcon(selectedIcon ) ;

        Image image = icon.getImage();
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        m_ColorButton.setMinimumSize(new Dimension(w,h));
        m_ColorButton.setPreferredSize(new Dimension(w,h));
        m_ColorButton.setMaximumSize(new Dimension(w,h));
        m_ColorButton.setToolTipText(ResImg.L_CHOOSE_COLOR);
        m_ColorButton.setAlignmentX(Component.RIGHT_ALIGNMENT);

        // Same lazy chooser creation as in the implant layout.
        m_ColorButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JToggleButton button = (JToggleButton)e.getSource();
                if(m_ColorDlg==null)
                    m_ColorDlg = new ColorChooserDlg(m_DialogOwner,ImplantLibElementDlg.this,m_ColorButton);
                m_ColorDlg.setVisible(true);
            }
        });

        JPanel colorPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        colorPanel.add(PanelFactory.createFillerX());
        colorPanel.add(m_ColorField);
        colorPanel.add(PanelFactory.createFillerX());
        colorPanel.add(m_ColorButton);

        LayoutTools.setComponentSize(m_ManuCombo, 162, 24);
        LayoutTools.setComponentSize(m_ProdLnCombo, 162, 24);

        JComponent[] fields = {m_ManuCombo, m_ProdLnCombo, m_ModelField, m_LenField,  m_DiameterField, m_ColorField};
        JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JPanel fieldPanel = PanelFactory.createInputPanel(titles, fields, null);
        basePanel.add(fieldPanel);
        fieldPanel.setAlignmentY(1.0f);
        basePanel.add(m_ColorButton);
        m_ColorButton.setAlignmentY(1.0f);

        final Container contentPane = getContentPane();
        basePanel.add(Box.createVerticalGlue());
        contentPane.add(basePanel);

        addOkCancelPanel();
        m_ButtonCancel.setText(ResImg.L_CLOSE);

        // Same 300-pixel minimum-width step as the implant layout, with the same need for a pack
        // before getGraphics.
        pack();
        String title = getTitle();
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        Graphics g = contentPane.getGraphics();
        FontMetrics fm = g.getFontMetrics();
        fm.getStringBounds(title, g);
        w = 300;
        int width = contentPane.getWidth();
        if (w > width) {
            setResizable(true);
            Dimension d = contentPane.getMinimumSize();
            LayoutTools.setComponentSize(contentPane, w, d.height);
            setResizable(false);
        }
        pack();
        return basePanel;
    }

    private JPanel createRealisticAbutmentGUI() {
        // Builds the read-only abutment layout with the same structure as the implant layout: ten
        // titles and ten fields in matching order, including a blank spacer row, with every text
        // field display-only.
        int cols = 15;
        String[] titles = {ResImg.L_MANUFACTURER, ResImg.L_PRODUCT_LINE, ResImg.L_MODEL,"",
                ResImg.L_PLATFORM_DIAMETER, ResImg.L_COLLAR_HEIGHT, ResImg.L_EXTENSION_HEIGHT,
                ResImg.L_EXTENSION_ANGLE, ResImg.L_CONNECTION_TYPE,
                ResImg.L_COLOR};
        m_ManufacturerField=new JTextField(cols+1);
        m_ManufacturerField.setHorizontalAlignment(SwingConstants.LEFT);
        m_ProductLineField=new JTextField(cols+1);
        m_ProductLineField.setHorizontalAlignment(SwingConstants.LEFT);
        m_ModelField=new JTextField(cols+1);
        m_ModelField.setHorizontalAlignment(SwingConstants.LEFT);
        m_PlatformDiamField=new RxTextField(cols);
        m_ConnectionTypeField=new JTextField(cols+1);
        m_CollarHeightField=new RxTextField(cols);
        m_ExtensionHeightField=new RxTextField(cols);
        m_ExtensionAngleField=new RxTextField(cols);
        m_ColorField=new RxTextField(cols);

        ImageIcon icon = ResImg.loadIcon("i_choose_color.png");
        ImageIcon selectedIcon = ResImg.loadIcon("i_choose_color_s.png");

        m_ColorButton = new JToggleButton();
        m_ColorButton.setIcon(icon);
        m_ColorButton.setSelectedIcon(selectedIcon);
        m_ColorButton.setPressedIcon(selectedIcon);
        m_ColorButton.setRolloverIcon(selectedIcon);
        m_ColorButton.setRolloverSelectedIcon(selectedIcon);

        Image image = icon.getImage();
        int w = image.getWidth(null);
        int h = image.getHeight(null);
        m_ColorButton.setMinimumSize(new Dimension(w,h));
        m_ColorButton.setPreferredSize(new Dimension(w,h));
        m_ColorButton.setMaximumSize(new Dimension(w,h));
        m_ColorButton.setToolTipText(ResImg.L_CHOOSE_COLOR);
        m_ColorButton.setAlignmentX(Component.RIGHT_ALIGNMENT);

        // Same lazy chooser creation; picked colors reach the abutment through setColor.
        m_ColorButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JToggleButton button = (JToggleButton)e.getSource();
                if(m_ColorDlg==null)
                    m_ColorDlg = new ColorChooserDlg(m_DialogOwner,ImplantLibElementDlg.this,m_ColorButton);
                m_ColorDlg.setVisible(true);
            }
        });

        JComponent[] fields = {m_ManufacturerField, m_ProductLineField, m_ModelField, new JLabel(),
                            m_PlatformDiamField,m_CollarHeightField,m_ExtensionHeightField,
                            m_ExtensionAngleField,m_ConnectionTypeField, m_ColorField};

        for (JComponent c:fields) {
            if(c instanceof JTextField) {
                ((JTextField)c).setEditable(false);
            }
        }
        JPanel basePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
        JPanel fieldPanel = PanelFactory.createInputPanel(titles,fields,null);
        basePanel.add(fieldPanel);
        fieldPanel.setAlignmentY(1.0f);
        basePanel.add(m_ColorButton);
        m_ColorButton.setAlignmentY(1.0f);

        final Container contentPane = getContentPane();
        basePanel.add(Box.createVerticalGlue());
        contentPane.add(basePanel);

        addOkCancelPanel();
        m_ButtonCancel.setText(ResImg.L_CLOSE);

        // Same 300-pixel minimum-width step as the other layouts.
        pack();
        String title = getTitle();
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        Graphics g = contentPane.getGraphics();
        FontMetrics fm = g.getFontMetrics();
        fm.getStringBounds(title, g);
        w = 300;
        int width = contentPane.getWidth();
        if (w > width) {
            setResizable(true);
            Dimension d = contentPane.getMinimumSize();
            LayoutTools.setComponentSize(contentPane, w, d.height);
            setResizable(false);
        }
        pack();
        return basePanel;
    }

    // Methode erstellt Dialog
    private static void createAndShowGUI() {
        // Standalone preview. It builds the dialog with no tab and a plain frame as owner, then
        // puts the abutment layout panel into the frame and shows the frame.
        final JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        ImplantLibElementDlg implantLib = new ImplantLibElementDlg(null, frame, null, PROPERTIES_REALISTIC);
        frame.getContentPane().add(implantLib.createRealisticAbutmentGUI());
        frame.pack();
        frame.setVisible(true);
    }

    // Dialog testen
    public static void main(String[] args) {
        // Builds the preview on the event dispatch thread, where Swing components must be created.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                createAndShowGUI();
            }
        });
    }
}
