/*
 * Collects the visible elements of a 3D implant plan (regions, airways, nerves, implants with
 * their extensions and abutments, dental models, guides, splints, simulated surfaces, segmented
 * teeth and jaws), lists them in a modal table dialog and writes the ticked ones as STL triangle
 * meshes. The dialog's populate step fills two parallel lists, table rows and PlanElement entries,
 * through the outer exporter's getter methods. onOK copies each row's tick state to the element at
 * the same index and hands the list to export. Export makes two passes: the first sizes each
 * element's vertex and index arrays, and the second fills them and writes either one merged file
 * or one file per element. Implant and region positions are turned into millimetres with the image
 * controller's pixel size and a flipped z axis.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TriangleArray;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import torrotor.implant.AbutmentModel;
import torrotor.implant.ImplantModel;
import torrotor.implant.SurfaceOverlayModel;
import torrotor.jawtracking.JawTrackingController;
import torrotor.module.ImageController;
import torrotor.module.Img3DModule;
import torrotor.panoramic.RegionModel;
import torrotor.panoramic.SplineModel;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.renderer.ControlledShape3D;
import torrotor.renderer.RegionShape;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;
import torrotor.surfacescan.ControllableShape3D;

import cyrerex.LAFConstants;

import ralradex.iserver.IBaseProxy;
import ralradex.tools.RxLogWriter;
import ralradex.types.CLocalSettings;
import ralradex.types.RxSettings;
import ralradex.typesg.LocalSetting;

import sellemex.math.RxVector3;
import sellemex.model_3d_export.StlFileWriter;
import sellemex.tools.ImplantSorter;
import sellemex.types.CAnnotation;
import sellemex.types.CImage;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.CView3d;
import sellemex.types.IImplantModel;
import sellemex.types.SurfaceModel;
import sellemex.types.ToothMask;
import sellemex.types_3d.NerveShape;
import sellemex.typesg.Implant;

import romexis_lib_rendering.rendering.RxModelData;
import romexis_lib_rendering.utilities.MeshTool;

/**
 * Holds the scene references and extension settings that the export pass reads. The nested Dialog
 * creates one instance, sets the extension diameter and length on it after validating them, and
 * then calls export with the element list.
 */
public class PlanElementSTLExporter {
    

    /**
     * Source of the pixel size and voxel cube depth used to convert region and implant coordinates
     * into millimetres during export.
     */
    ImageController                         m_ImageController=null;
    /**
     * Renderer whose cube renderer supplies the region shapes and the controlled overlay shapes
     * that the getter methods filter.
     */
    RendererPanelRT                         m_RendererPanel=null;
    /**
     * Module that gives access to the implant plan model, the action controller and the surface
     * scan UI, from which the getters build their lists.
     */
    Img3DModule                             m_module;
    
    //CONFIGURATION
    public float                             m_implantExtDiameter=4.0f;
    /**
     * Defaults in millimetres. onOK overwrites both fields with the validated dialog values before
     * export whenever an extension element is listed.
     */
    public float                             m_implantExtLength=6.0f;
    /**
     * Number of angular sectors per generated cylinder. Each implant or extension uses 2*sectors+2
     * vertices and 12*sectors indices, so with 100 sectors the sizes are 202 and 1200. Export both
     * sizes and fills with this same value, which keeps the two passes in step.
     */
    int                                     m_sectorsInImplant=100;
    //END CONFIGURATION
    
    
    public class ExportableRegion {
        
        /**
         * View whose colon-separated name supplies the table label and, for non-airway regions,
         * the voxel count used to show a volume.
         */
        public CView3d m_view=null;
        /**
         * Region whose corner and rendering rotation place the shape in millimetre space during
         * export.
         */
        public RegionModel m_region=null;
        /**
         * Rendered shape whose geometry supplies the region's triangles.
         */
        public Shape3D m_shape=null;
        
        public ExportableRegion(CView3d view, RegionModel region, Shape3D shape) {
            m_view=view;
            m_region=region;
            m_shape=shape;          
        }
        
    }
    
    
    /**
     * Modal dialog that lists plan elements with checkboxes and offers a choice between one merged
     * STL and separate files, extension sizes, a folder and a base file name. On OK it runs the
     * exporter. Building the GUI in the constructor also populates the table, so the list reflects
     * the scene at the moment the dialog opens.
     */
    public static class Dialog extends RxDialog implements ActionListener {
        
        /**
         * The proxy and the workstation id below are used only to persist the folder and extension
         * settings through DbTools.updateSetting.
         */
        IBaseProxy                                              m_BaseProxy=null;
        int                                                     m_clientWsID=-1;
        ImageController                                         m_ImageController=null;
        /**
         * Created in the constructor. The populate step queries it for elements, and onOK passes
         * the selection to it.
         */
        PlanElementSTLExporter                                  exporter=null;
        /**
         * Static so that the static BooleanRenderer and the anonymous default renderer can read
         * per-row header flags. createGUI assigns a fresh model, so the latest dialog's model is
         * the one they consult.
         */
        static PlanElementModel                                 m_model=null;
        Img3DModule                                             m_module=null;
        /**
         * Set during populating when at least one ImplantModel is listed. createGUI reads it
         * afterwards to decide whether the extension size panel is shown.
         */
        boolean                                                 m_hasImplants=false;
        /**
         * Starts false to match the initially selected "one" radio button, and is updated by
         * actionPerformed.
         */
        boolean                                                 m_exportSeparate=false;
        RxTextField                                             m_diameter=null;        
        RxTextField                                             m_length=null;
        private RxTextField                                     m_FolderField;
        private JButton                                         m_ButtonBrowseFolder;
        private RxTextField                                     m_NameField;
        /**
         * Bold variant of the header row font. It is created lazily from the first header cell
         * rendered and then shared by all later renderings.
         */
        private static Font                                     m_boldFont=null;
        
        
        /**
         * Kinds of plan element. Both export passes branch on this value to decide how counts are
         * read and how triangles are produced.
         */
        private enum ElementType {
            DENTAL_MODEL, //surface models or fitted models
            GUIDE, //surgical guides
            IMPLANT, //simple implant version
            IMPLANT_EXTENSION, //fake extensions...
            FIXATION_PIN, //simple implant....                   
            FIXATION_PIN_EXTENSION, //fake extensions...            
            REALISTIC_IMPLANT, //actual manufacturer models...
            ABUTMENT, //abutment models
            SEGMENTED_TOOTH,
            AIRWAYS,
            REGION_3D,
            RENDERING_SNAPSHOT,
            SEGMENTED_JAW,
            SURGICAL_SPLINT,
            SOFT_TISSUE_SURFACES,
            NERVE;
        }
        
        
        /**
         * One entry per table row, at the same index. Header entries carry a null object and only
         * mark the start of a group. The class of m_object depends on m_type: ImplantModel for
         * implants and pins, SplineModel for nerves, ExportableRegion for regions and airways, and
         * overlays for the surface kinds.
         */
        private class PlanElement {
            
            public ElementType                               m_type;
            public Object                                    m_object;
            public boolean                                   m_export, m_isHeader;
            /**
             * Filled by the first export pass and trusted by the second, which allocates arrays
             * and advances offsets by these values. They must therefore equal what the second pass
             * actually writes.
             */
            int                                              m_nVertices, m_nIndices;
            /**
             * Set in the first pass only for surface scan models, so the trimmed mesh is built
             * once and reused when copying.
             */
            IndexAndVertexBuffer                             m_indexAndVertexBuffer;
            
            public PlanElement(ElementType type, Object object, boolean isHeader) {
               
                m_type=type;
                m_object=object;
                m_export=false;
                m_isHeader=isHeader;
                m_nVertices=0;
                m_nIndices=0;
            }     
            
        }
        
        
        /**
         * Parallel to the table rows: row i and element i describe the same item, and this is how
         * onOK maps each checkbox to its element. The populate step keeps both lists the same
         * length and in the same order.
         */
        ArrayList<PlanElement>                                  m_planElements = new ArrayList<PlanElement>();
        
        
        /**
         * Table model over rows of three values: selection Boolean, display text and header
         * Boolean. Only the first two are shown, because the column count comes from the two
         * titles. The third value is read through isHeaderRow.
         */
        class PlanElementModel extends AbstractTableModel {
            
            private String[] columnNames = {ResImg3D.L_PLAN_ELEMENTS_EXPORT_COLUMN_TITLE_1,
                    ResImg3D.L_PLAN_ELEMENTS_EXPORT_COLUMN_TITLE_2};
            /**
             * Starts empty, and addData grows it one row at a time.
             */
            Object[][] data = new Object[0][3];
            
            /**
             * Appends an unticked row by reallocating the array and copying every earlier row.
             * Adding n rows therefore costs on the order of n squared copies. The header flag
             * given here decides how the row is styled and whether ticking it cascades.
             */
            public void addData(String elementName, boolean isHeaderRow) {
                
                if(data.length==0) {
                    data = new Object[1][3];
                    data[0][0]=new Boolean(false);
                    data[0][1]=elementName;
                    data[0][2]=new Boolean(isHeaderRow);
                }
                else {
                    Object [][] oldData = data;
                    data = new Object[oldData.length+1][3];
                    for(int i=0;i<oldData.length;i++) {
                        data[i][0]=oldData[i][0];
                        data[i][1]=oldData[i][1];
                        data[i][2]=oldData[i][2];
                    }
                    data[oldData.length][0]=new Boolean(false);
                    data[oldData.length][1]=elementName;
                    data[oldData.length][2]=new Boolean(isHeaderRow);
                }                                 
                
            }
            
            /**
             * Reads the hidden third value. Both renderers call it to style group headings, and
             * setValueAt uses the same value to find where a group ends.
             */
            public Boolean isHeaderRow(int row) {
                
                return (Boolean)data[row][2];
                
            }
            
            /**
             * onOK calls this with element indices, which relies on rows and elements sharing the
             * same order.
             */
            public boolean isRowSelected(int row) {
                
                return (Boolean)data[row][0];
                
            }
            
            @Override
            public int getColumnCount() {
                
                return columnNames.length;
                
            }
            
            @Override
            public int getRowCount() {
                
                return data.length;
                
            }
            
            @Override
            public String getColumnName(int col) {
                return columnNames[col];
            }
            
            @Override
            public Object getValueAt(int row, int col) {
                return data[row][col];
            }
            
            
            /*
             * JTable uses this method to determine the default renderer/
             * editor for each cell.  If we didn't implement this method,
             * then the first column would contain text ("true"/"false"),
             * rather than a check box.
             */
            @Override
            public Class getColumnClass(int c) {
                return getValueAt(0, c).getClass();
            }
            
            
            @Override
            public boolean isCellEditable(int row, int col) {
                
                //only the selection column is editable
                if(col>0)
                    return false;
                
                return true;
            }
            
            /**
             * Stores the value. When a header row's checkbox changes, the new state is also copied
             * to each following row up to the next header or the end of the table. Example: with
             * rows H1, a, b, H2, c, ticking H1 ticks a and b but leaves c alone. The whole table
             * is then refreshed so the cascaded boxes repaint.
             */
            @Override
            public void setValueAt(Object value, int row, int col) {
                // Update selections for child rows too if this is a parent row

                data[row][col] = value;
                
                
                if(col==0 && (Boolean)data[row][2]) {                    
                    int next=row+1;
                    if((Boolean)data[row][col]) {
                        while (next<data.length&&!(Boolean)data[next][2]) {

                            data[next][0]=new Boolean(true);
                            next++;

                        }                        
                    }
                    else {
                        while (next<data.length&&!(Boolean)data[next][2]) {

                            data[next][0]=new Boolean(false);
                            next++;

                        }
                    }
                    
                    m_model.fireTableDataChanged();
                }
            }
            
            
            
        }
        
        
        
        /**
         * The exporter is created before the GUI because createGUI populates the table through the
         * exporter's getters.
         */
        public Dialog(Img3DModule module, ImageController imageController, RendererPanelRT rendererePanel,    
                IBaseProxy baseProxy, int clientWsID) {                          
            
            super(module.m_App.getMainFrame(), ResImg3D.L_PLAN_ELEMENTS_EXPORT_TITLE, true, true);
            m_module=module;
            m_BaseProxy=baseProxy;
            m_clientWsID=clientWsID;
            m_ImageController=imageController;
            exporter = new PlanElementSTLExporter(m_module, imageController, rendererePanel);
            
            
            createGUI();            
                                    
        }
        
        /**
         * Returns the overlay's model only when it is a SurfaceOverlayModel, otherwise null.
         * Callers skip overlays that get null here and add neither a row nor an element for them.
         */
        private SurfaceOverlayModel findSurfaceOverlayModelFor(ControlledOverlay3D co) {
            
            if(co.getImplantShape()!=null&&co.getImplantShape().getOverlayModel()!=null&&co.getImplantShape().getOverlayModel() instanceof SurfaceOverlayModel) {    
                SurfaceOverlayModel som = (SurfaceOverlayModel)co.getImplantShape().getOverlayModel();
                return som;
            }
            return null;
        }
        
        //to find ok abutment when exporting implants
        private ControlledOverlay3D findAbutmentFromOverlay(ControlledOverlay3D co) {
            
            // Walks the implant overlay's additions and returns the first abutment whose model is
            // an AbutmentModel and that is either not realistic, or realistic with one of the four
            // manufacturer names compared case-insensitively. A null overlay, no additions or no
            // match leave the result null.
            ControlledOverlay3D ret=null;
            
            if(co!=null) {
                Vector<ControlledShape3D> adds = co.getAdditions();
                if(adds!=null) {
                    for(ControlledShape3D cor : adds) {
                        if(cor instanceof ControlledOverlay3D&&((ControlledOverlay3D)cor).isAbutment()) {    
                            if(((ControlledOverlay3D)cor).getImplantShape()!=null&&((ControlledOverlay3D)cor).getImplantShape().getOverlayModel()!=null&&((ControlledOverlay3D)cor).getImplantShape().getOverlayModel() instanceof AbutmentModel) {
                                if(((AbutmentModel)((ControlledOverlay3D)cor).getImplantShape().getOverlayModel()).isRealistic()) {
                                    AbutmentModel am = (AbutmentModel)((ControlledOverlay3D)cor).getImplantShape().getOverlayModel();
                                    if(am.getManufacturer().equalsIgnoreCase("truabutment")||am.getManufacturer().equalsIgnoreCase("thommen")||am.getManufacturer().equalsIgnoreCase("anthogyr")||
                                            am.getManufacturer().equalsIgnoreCase("uris")) {
                                        return (ControlledOverlay3D)cor;
                                    }
                                }
                                else {
                                    return (ControlledOverlay3D)cor;
                                    
                                }
                            }
  
                        }
                    }
                }
            }
            
            return ret;
        }

        /**
         * Fills the table and m_planElements group by group in this order: regions and airways,
         * nerves, implants, dental models, guides, splints, simulated surfaces, segmented teeth
         * and jaws. A group gets a header row only when it has content. Dental models come from
         * surface scans when the surface scan UI is current, and from fitted overlays otherwise.
         */
        private void populateModelWithPlanElements(PlanElementModel model) {
            
            // Read once here for the segmented tooth labels. The implant loop reads the same
            // setting again for each implant.
            int toothSystem = RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0);
            

            
            //separate regions & airways for 3D
            Vector<ExportableRegion> regions = exporter.get3DRegions(false);
            Vector<ExportableRegion> airways = exporter.get3DRegions(true);
            
            
            // Stays 1.0 when there are no regions or airways, since it is only read inside the
            // region loop.
            double pixelSize=1.0; //for volume calculations
            DecimalFormat m_TreeDigitFormat = new DecimalFormat("0.000");

            
            //regions
            if(regions.size()>0||airways.size()>0) {
                
                model.addData(ResImg3D.L_PLAN_ELEMENTS_EXPORT_3D_REGIONS, true);
                m_planElements.add(new PlanElement(ElementType.REGION_3D, null, true)); 
                
                pixelSize = m_ImageController.getPixelSizeMM();
                
            }
            
           
            for(ExportableRegion er : regions) {
                
                String name=ResImg.L_REGION;
                // The view name is split on colons. With more than two fields the third one is the
                // label. With more than seven fields the eighth is parsed as a voxel count and
                // shown as a volume instead. Example: 125000 voxels at 0.2 mm give
                // 125000*0.008/1000 = 1.000 cm³.
                String sp[] = er.m_view.getViewName().split(":");
                if(sp.length>2) {
                    
                    if(sp.length>7) {
                        
                        double regionVolume = ((Integer.valueOf(sp[7])))*pixelSize*pixelSize*pixelSize/1000.0; //In cm3
                        name=ResImg.L_REGION+" "+m_TreeDigitFormat.format(regionVolume)+" cm\u00b3";    
                        
                    }
                    else {
                        name=sp[2];
                    }
                }
                
                model.addData(name, false);
                m_planElements.add(new PlanElement(ElementType.REGION_3D, er, false));
            }
            
            for(ExportableRegion er : airways) {
                
                String name=ResImg.L_AIRWAY;
                String sp[] = er.m_view.getViewName().split(":");
                // Airways use only the label field, and no volume is computed for them.
                if(sp.length>2)
                    name=sp[2];
                                
                model.addData(name, false);
                m_planElements.add(new PlanElement(ElementType.AIRWAYS, er, false));
            }
            
        
            //nerves 
            DecimalFormat m_ValueFormat = null;
            DecimalFormat m_ValueFormatCompact = null;
            ArrayList<SplineModel> nerves = exporter.getNerves();
            // The formats are created only when a nerve exists, which is the only case in which
            // the loop below reads them.
            if(nerves.size() > 0) {
                model.addData(ResImg3D.L_NERVES, true);
                m_planElements.add(new PlanElement(ElementType.NERVE, null, true));
                m_ValueFormat = new DecimalFormat("00.00");
                m_ValueFormatCompact = new DecimalFormat("0.0");
            }
            for(SplineModel sm : nerves) {

                // Endo root nerves show diameter and length, and their length is recomputed first.
                // Other nerves show the diameter only. Example: diameter 2.5 and length 12.3 give
                // Ø2.5×12.3mm for an endo nerve, while an ordinary nerve of diameter 2.5 shows
                // 02.50 mm.
                if(sm.isEndoNerve()) {
                    sm.calculateLength();
                    String text =ResImg3D.L_ENDO_ROOT+" \u00d8"+(m_ValueFormatCompact.format(sm.getDiameter_mm()))+"\u00d7"+m_ValueFormatCompact.format(sm.getLength())+"mm"+" - "+sm.getName();
                    model.addData(text, false);
                }
                else {
                    String text = m_ValueFormat.format(sm.getDiameter_mm())+" mm"+" - "+sm.getName();
                    model.addData(text, false);
                }


                m_planElements.add(new PlanElement(ElementType.NERVE, sm, false));
                    
            }
                        
            
     
            //SURGICAL PLAN IMPLANTS             
            LinkedList<IImplantModel>  implants = null;
            // The getter drops hidden implants, generic crowns and surgery screws, and returns the
            // rest sorted.
            implants = exporter.getVisibleImplants(true);
            if(implants.size() > 0) {
                    model.addData(ResImg3D.L_PLAN_ELEMENTS_EXPORT_IMPLANTS_AND_FIXATION_PINS, true);
                    m_planElements.add(new PlanElement(ElementType.IMPLANT, null, true));                                            
            }

            String s1;
            for(IImplantModel im0 : implants) {                

                // Entries that are not an ImplantModel get neither a row nor an element, which
                // keeps both lists aligned.
                if(!(im0 instanceof ImplantModel))
                    continue;

                ImplantModel im=(ImplantModel)im0;

                m_hasImplants=true;
                String prefix="";
                // Implants with a positive tooth number get a quadrant-style prefix on every row
                // they produce, including the extension and abutment rows.
                if(im.getImplant().getImplant().getToothNumber()>0) {
                    ToothMask tm1 = new ToothMask(im.getImplant().getImplant().getToothNumber());
                    s1 = tm1.makeQuadString(RxSettings.getGN(RxSettings.KEY_GN_REG_TOOTH_ID_SYSTEM, 0));
                    prefix=s1+": ";
                }


                if(im.getProductLine()!=null) 
                    model.addData(prefix+im.getProductLine()+" : "+im.getModel(), false);
                else 
                    model.addData(prefix+ResImg.L_GENERIC_IMPLANT+" "+  im.getDimensionsString(), false);


                // Each implant adds one text row here but two elements, body then extension. The
                // extension row added just below lines up with the second element, so rows and
                // elements stay in step.
                if(im.getImplant()!=null&&im.getImplant().isFixationPin()) { //fixation pin...
                    
                    m_planElements.add(new PlanElement(ElementType.FIXATION_PIN, im, false));
                    m_planElements.add(new PlanElement(ElementType.FIXATION_PIN_EXTENSION, im, false));

                }
                else { //regular implant...

                    m_planElements.add(new PlanElement(ElementType.IMPLANT, im, false));
                    m_planElements.add(new PlanElement(ElementType.IMPLANT_EXTENSION, im, false));


                }
                
                
                //check abutment 
                model.addData(prefix+"    "+ResImg.L_IMPLANT_EXTENSION, false);                               
                // An abutment is offered only when findAbutmentFromOverlay accepts one among this
                // implant's overlay additions.
                ControlledOverlay3D co = im.getControlledOverlay();
                
                ControlledOverlay3D coAbut = findAbutmentFromOverlay(co);
                
                if(coAbut!=null) {
                    model.addData(prefix+"    "+ResImg.L_ABUTMENT, false);
                    m_planElements.add(new PlanElement(ElementType.ABUTMENT, coAbut, false));
                }
                
            }
            
            
            //DENTAL MODELS ...
            if(m_module.getCurrentUI()==m_module.m_SurfaceScanUI) {
                
                ArrayList<ControllableShape3D> models = exporter.getVisibleSurfaceModels();
                if(models.size() > 0) {
                    model.addData(ResImg.L_SURFACE_MODELS, true);
                    m_planElements.add(new PlanElement(ElementType.DENTAL_MODEL, null, true));
                }
                for(ControllableShape3D cs : models) {
                    
                    // The scan's SurfaceModel is the shape's user data. A non-empty comment on it
                    // becomes the row label.
                    SurfaceModel sm = (SurfaceModel)cs.getUserData();
                    if(sm!=null&&sm.getComment()!=null&&sm.getComment().length()>0)
                        model.addData(sm.getComment(), false);
                    else
                        model.addData(ResImg.L_DENTAL_MODEL, false);
                    
                    m_planElements.add(new PlanElement(ElementType.DENTAL_MODEL, cs, false));
                }
                
            }
            else {
                
                //DENTAL MODEL FROM FITTING...
                ArrayList<ControlledOverlay3D> models = exporter.getVisibleModelsOfType(ElementType.DENTAL_MODEL);
                if(models.size() > 0) {
                    model.addData(ResImg.L_FITTED_MODELS, true);
                    m_planElements.add(new PlanElement(ElementType.DENTAL_MODEL, null, true));
                }
                for(ControlledOverlay3D co : models) {
                    
                    // Overlays without a SurfaceOverlayModel add neither a row nor an element, but
                    // the header was already added based on the visible overlay count.
                    SurfaceOverlayModel som = this.findSurfaceOverlayModelFor(co);
                    
                    if(som!=null) {
                        
                        model.addData(som.getCommentText(), false);
                        m_planElements.add(new PlanElement(ElementType.DENTAL_MODEL, co, false));
                    }
                    
                }
                
                
            }
            
            //SURGICAL GUIDES ...
            ArrayList<ControlledOverlay3D> guides = exporter.getVisibleModelsOfType(ElementType.GUIDE);
            // Guides follow the same rule as fitted models: the header depends on the visible
            // overlay count, and a row needs a SurfaceOverlayModel.
            if(guides.size() > 0) {
                    model.addData(ResImg.L_IMPLANT_GUIDES, true);
                    m_planElements.add(new PlanElement(ElementType.GUIDE, null, true));     
                            
            }
            
            for(ControlledOverlay3D co : guides) {
                
                SurfaceOverlayModel som = this.findSurfaceOverlayModelFor(co);
                
                if(som!=null) {
                    
                    model.addData(som.getCommentText(), false);
                    m_planElements.add(new PlanElement(ElementType.GUIDE, co, false));
                }
                
            }
            
            //SURGICAL SPLINTS ...
            LinkedList<SurfaceOverlayModel>  splints = exporter.getSplints();
            // Splints come from the plan model's surface overlays rather than from the renderer,
            // so no visibility check applies to them.
            if(splints.size() > 0) {
                    model.addData(ResImg3D.L_PLAN_ELEMENTS_EXPORT_SURGICAL_SPLINTS, true);
                    m_planElements.add(new PlanElement(ElementType.SURGICAL_SPLINT, null, true));
                            
            }
            
            for(SurfaceOverlayModel som : splints) {
                
                if(som.getSurfaceOverlay()!=null && som.getSurfaceOverlay().getSurfaceOverlay()!=null)
                    model.addData(som.getSurfaceOverlay().getSurfaceOverlay().getCommentText(), false);
                else
                    model.addData("Splint "+som.getId(), false);
                
                m_planElements.add(new PlanElement(ElementType.SURGICAL_SPLINT, som, false));
                
            }

            //Simulated surfaces
            LinkedList<SurfaceOverlayModel>  softTissueSimulatedSurface = exporter.getSoftTissueSurfaces();
            // Simulated surfaces use the same source and labelling scheme as splints, with a
            // different overlay type filter.
            if(softTissueSimulatedSurface.size() > 0) {
                model.addData(ResImg3D.L_PLAN_ELEMENTS_EXPORT_SOFT_TISSUE_SURFACES, true);
                m_planElements.add(new PlanElement(ElementType.SOFT_TISSUE_SURFACES, null, true));

            }

            for(SurfaceOverlayModel som : softTissueSimulatedSurface) {

                if(som.getSurfaceOverlay()!=null && som.getSurfaceOverlay().getSurfaceOverlay()!=null) {
                    model.addData(som.getSurfaceOverlay().getSurfaceOverlay().getCommentText(), false);
                }
                else
                    model.addData("Simulated surface "+som.getId(), false);

                m_planElements.add(new PlanElement(ElementType.SOFT_TISSUE_SURFACES, som, false));

            }

            //segmented teeth
            ArrayList<ControlledOverlay3D> teeth = exporter.getVisibleModelsOfType(ElementType.SEGMENTED_TOOTH);
            if(teeth.size() > 0) {
                    model.addData(ResImg.L_SEGMENTED_TEETH, true);
                    m_planElements.add(new PlanElement(ElementType.SEGMENTED_TOOTH, null, true));                            
            }
            
            
            for(ControlledOverlay3D co : teeth) {

                
                SurfaceOverlayModel som = this.findSurfaceOverlayModelFor(co);
                
                if(som!=null) {
                    
                    // The overlay model's name serves as the tooth label. When the tooth system
                    // setting equals 1, the label is converted before it becomes the row prefix.
                    String tn = som.getModel();
                    String prefix = "";
                    if(tn!=null&&tn.length()>0) {
                        if(toothSystem==1) tn=ToothMask.convertPermanentToothLabel(tn, 0);
                        prefix=tn+": ";                        
                    } 
                    
                    
                    model.addData(prefix+som.getCommentText(), false);
                    m_planElements.add(new PlanElement(ElementType.SEGMENTED_TOOTH, co, false));
                }
                
            }
            
            // Jaw overlays are offered only when at least one of them exists and is visible. The
            // upper jaw is listed before the lower one.
            JawTrackingController jtm = m_module.getJawTrackingModel();
            if(jtm!=null&&((jtm.getLowerJawOverlay()!=null&&jtm.getLowerJawOverlay().isVisible())||(jtm.getUpperJawOverlay()!=null&&jtm.getUpperJawOverlay().isVisible()))) {
                    
                model.addData(ResImg3D.L_JAW_SEGMENTATION_OBJECTS, true);
                m_planElements.add(new PlanElement(ElementType.SEGMENTED_JAW, null, true));
                
                if(jtm.getUpperJawOverlay()!=null&&jtm.getUpperJawOverlay().isVisible()) {
                    
                    model.addData(jtm.getUpperJawOverlay().getSurfaceOverlay().getOverlayText(), false);
                    // The jaw overlay itself is stored as the element object, and export casts it
                    // to CSurfaceOverlay.
                    m_planElements.add(new PlanElement(ElementType.SEGMENTED_JAW, jtm.getUpperJawOverlay(), false));
                }
                
                if(jtm.getLowerJawOverlay()!=null&&jtm.getLowerJawOverlay().isVisible()) {
                    
                    model.addData(jtm.getLowerJawOverlay().getSurfaceOverlay().getOverlayText(), false);
                    m_planElements.add(new PlanElement(ElementType.SEGMENTED_JAW, jtm.getLowerJawOverlay(), false));
                }
                
            }
            
                       
            
        }
       
        
        /**
         * Checkbox renderer for the selection column. Header rows get dark gray with white text.
         * Other rows get dark gray when selected in the table and a much darker gray otherwise.
         */
        public static class BooleanRenderer extends JCheckBox implements
        TableCellRenderer {

            private static final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

            public BooleanRenderer() {
                super();
                setHorizontalAlignment(JLabel.CENTER);
                setBorderPainted(false);
                setOpaque(true);
                
                
            }

            @Override
            public Component getTableCellRendererComponent(JTable table,
                    Object value, boolean isSelected, boolean hasFocus, int row,
                    int column) {
                // A null value renders as unticked.
                setSelected((value != null && ((Boolean) value).booleanValue()));

                Color backgroundColor = isSelected?Color.DARK_GRAY:Color.DARK_GRAY.darker().darker();

                if(m_model.isHeaderRow(row)) {
                    setBackground(Color.DARK_GRAY);
                    setForeground(Color.WHITE);
                }
                else {
                    setBackground(backgroundColor);
                    setForeground(Color.BLACK);
                }

                return this;
            }
        }
        
        
        /**
         * Both radio buttons report here. Any command other than "separate" selects merged output.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            m_exportSeparate=e.getActionCommand().equals("separate");
        }

        
        /**
         * Builds the panel from top to bottom: output mode radios, hint, element table, the
         * optional extension sizes, the folder row and the file name row, then the OK/Cancel
         * panel. The table must be populated before the m_hasImplants check further down.
         */
        private void createGUI() {
            
            
            Container contentPane = getContentPane();
            
            JPanel panel = PanelFactory.createEmptyPanel(1);
            
            
            //CREATE ONE OR ALL OBJECTS AS SEPARATE FILES 
            
            JRadioButton exportAsOne = new JRadioButton(ResImg3D.L_PLAN_ELEMENTS_EXPORT_ONE);
            exportAsOne.setActionCommand("one");
            exportAsOne.setSelected(true);
            JRadioButton exportAsSeparate = new JRadioButton(ResImg3D.L_PLAN_ELEMENTS_EXPORT_SEPARATE);
            exportAsSeparate.setActionCommand("separate");
            
            ButtonGroup group = new ButtonGroup();
            group.add(exportAsOne);
            group.add(exportAsSeparate);
            exportAsOne.addActionListener(this);
            exportAsSeparate.addActionListener(this);
            
            panel.add(exportAsOne);
            panel.add(exportAsSeparate);
            panel.add(PanelFactory.createFillerY(15));
            
            JLabel help = new JLabel(ResImg3D.L_PLAN_ELEMENTS_EXPORT_HINT);
            help.setAlignmentX(LEFT_ALIGNMENT);
            panel.add(help);
           
                        
            
            //CREATE TABLE 
            m_model = new PlanElementModel();
            
            // Populating here both fills the table model and sets m_hasImplants. That flag decides
            // below whether the extension panel appears.
            populateModelWithPlanElements(m_model);
            
            JTable table = new JTable(m_model);
            table.setBorder(BorderFactory.createLineBorder(LAFConstants.WHITE69));
            
            // Renders text cells: header rows in bold white on dark gray, other rows in white on a
            // darker gray. The Boolean column uses BooleanRenderer instead, because getColumnClass
            // reports Boolean for it.
            table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer(){
                @Override
                public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                        boolean hasFocus, int row, int column) {
                    
                    Component c=super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                    
                    
                    Color backgroundColor = isSelected?Color.DARK_GRAY:Color.DARK_GRAY.darker().darker();
                    
                    if(m_model.isHeaderRow(row)) {
                        c.setBackground(Color.DARK_GRAY);
                        c.setForeground(Color.WHITE);
                        
                        // The bold font is derived once from the first header cell and cached in a
                        // static field, so later dialogs reuse it.
                        if(m_boldFont==null) {
                            Font f = c.getFont();
                            m_boldFont = new Font(f.getFontName(), Font.BOLD, f.getSize());
                        }
                        
                        c.setFont(m_boldFont);
                    }
                    else {
                        c.setBackground(backgroundColor);
                        c.setForeground(Color.WHITE);
                    }
                    
                    return c;
                }});
            
            table.setDefaultRenderer(Boolean.class, new BooleanRenderer());
            
            // Narrows the checkbox column so the label column takes most of the width.
            TableColumn column = table.getColumnModel().getColumn(0);
            column.setPreferredWidth(50);
            column.setMaxWidth(100);
            
            JScrollPane scroll = new JScrollPane(table);
            scroll.setAlignmentX(LEFT_ALIGNMENT);
            scroll.setSize(new Dimension(400, 200));
            scroll.setMinimumSize(new Dimension(400, 200));
            scroll.setPreferredSize(new Dimension(400, 200));
            scroll.setMaximumSize(new Dimension(600, 200));
            
            
            panel.add(scroll);
            
            JPanel extDimensions = PanelFactory.createEmptyPanel(1);
            extDimensions.setSize(new Dimension(300, 75));
            extDimensions.setMinimumSize(new Dimension(300, 75));
            extDimensions.setPreferredSize(new Dimension(300, 75));
            extDimensions.setMaximumSize(new Dimension(600, 300));
            JPanel line=PanelFactory.createEmptyPanel(0);
            line.add(PanelFactory.createFillerX(5));
            line.setAlignmentX(LEFT_ALIGNMENT);
            line.setSize(new Dimension(250, 55));
            line.setPreferredSize(new Dimension(250, 55));
            line.setMinimumSize(new Dimension(250, 55));
            line.setMaximumSize(new Dimension(250, 55));
            
            JPanel col1=PanelFactory.createEmptyPanel(1);
            JLabel l1 = new JLabel(ResImg3D.L_PLAN_ELEMENTS_EXPORT_EXT_DIAMETER);
            JLabel l2 = new JLabel(ResImg3D.L_PLAN_ELEMENTS_EXPORT_EXT_LENGTH);
            
            l1.setSize(new Dimension(70, 24));
            l2.setSize(new Dimension(70, 24));
            l1.setPreferredSize(new Dimension(70, 24));
            l2.setPreferredSize(new Dimension(70, 24));
            l1.setMinimumSize(new Dimension(70, 24));
            l2.setMinimumSize(new Dimension(70, 24));
            l1.setMaximumSize(new Dimension(70, 24));
            l2.setMaximumSize(new Dimension(70, 24));

            col1.add(l1);
            col1.add(l2);
            line.add(col1);
            
            // The last used extension sizes are restored from local settings 141 and 142,
            // defaulting to 4.0 and 6.0 mm. onOK writes them back when they change.
            float diam = Float.parseFloat(CLocalSettings.getStringVal(141,"4.0", true));
            float len = Float.parseFloat(CLocalSettings.getStringVal(142,"6.0", true));
            
            
            JPanel col2=PanelFactory.createEmptyPanel(1);
            m_diameter = new RxTextField(8,5,4);
            m_length = new RxTextField(8,5,4);
            m_diameter.setText(Float.toString(diam));
            m_length.setText(Float.toString(len));
            
            m_diameter.setSize(new Dimension(50, 24));
            m_length.setSize(new Dimension(50, 24));
            m_diameter.setPreferredSize(new Dimension(50, 24));
            m_length.setPreferredSize(new Dimension(50, 24));
            m_diameter.setMinimumSize(new Dimension(50, 24));
            m_length.setMinimumSize(new Dimension(50, 24));
            m_diameter.setMaximumSize(new Dimension(50, 24));
            m_length.setMaximumSize(new Dimension(50, 24));
            
            col2.add(m_diameter);
            col2.add(m_length);
            line.add(col2);
            
            JPanel col3=PanelFactory.createEmptyPanel(1);
            JLabel l1mm = new JLabel(" "+ResImg3D.L_MILLIMETERS);
            JLabel l2mm = new JLabel(" "+ResImg3D.L_MILLIMETERS);
            
            l1mm.setSize(new Dimension(80, 24));
            l2mm.setSize(new Dimension(80, 24));
            l1mm.setPreferredSize(new Dimension(80, 24));
            l2mm.setPreferredSize(new Dimension(80, 24));
            l1mm.setMinimumSize(new Dimension(80, 24));
            l2mm.setMinimumSize(new Dimension(80, 24));
            l1mm.setMaximumSize(new Dimension(80, 24));
            l2mm.setMaximumSize(new Dimension(80, 24));
            
            col3.add(l1mm);
            col3.add(l2mm);
            line.add(col3);
            
            
            
            extDimensions.add(line);
            
            extDimensions.setBorder(BorderFactory.createTitledBorder(ResImg3D.L_PLAN_ELEMENTS_EXPORT_IMPLANT_EXT_DIMENSIONS));
            
            // The extension panel is only shown when implants were listed.
            if(m_hasImplants) {
            
                panel.add(PanelFactory.createFillerY(5));
                panel.add(extDimensions);
                
            }
            
            
            panel.add(PanelFactory.createFillerY(10));
            
            
            panel.revalidate();
            
            contentPane.add(panel);
            
            
            
            
            //CREATE FOLDER FILENAME
            m_NameField = new RxTextField(20);
            m_NameField.setMaxLength(50);
            
            // Setting 140 holds the last export folder. onOK stores a new value after exporting.
            String folder = CLocalSettings.getStringVal(140,"", true);
            m_FolderField = new RxTextField(35);
            m_FolderField.setMaxLength(256);
            if (folder.length()>0)
                m_FolderField.setText(folder);
            
            
            // The "..." button opens the folder chooser, which writes the chosen path back into
            // the folder field.
            AbstractAction action = new AbstractAction("...") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    selectFolder(Dialog.this);
                }
            };
            m_ButtonBrowseFolder = new JButton(action);
            
            
            JPanel panel2=PanelFactory.createEmptyPanel(0);
            
            JLabel labelF = new JLabel(""+ResImg3D.L_FOLDER+": ");
            labelF.setHorizontalAlignment(JLabel.RIGHT);
            panel2.add(labelF);
            panel2.add(m_FolderField);
            panel2.add(PanelFactory.createFillerX());
            panel2.add(m_ButtonBrowseFolder);
            
            
            panel.add(panel2);
            panel.add(PanelFactory.createFillerY());
            
            
            JPanel panel3=PanelFactory.createEmptyPanel(0);            
            JLabel labelN = new JLabel(""+ResImg3D.L_FILENAME+": ");
            labelN.setHorizontalAlignment(JLabel.RIGHT);
            panel3.add(labelN);
            panel3.add(m_NameField);
            
            panel.add(panel3);
            panel.add(PanelFactory.createFillerY());
            
            
            
            // Both labels get the same size so that the folder and file name fields line up.
            JComponent[] labels= {
                  labelF, labelN 
            }; 
            
            
            LayoutTools.makeSameSize(labels, (short) 1);
            
            panel.add(PanelFactory.createFillerY());

            
            PanelFactory.setDockedLookAndFeelToChildren(panel);
            
            addOkCancelPanel();
            
            pack();

            setLocationRelativeTo(null);
        }
        
        /**
         * Copies the checkbox state from row i to element i. It then checks that something is
         * ticked and that the folder and name are filled, validates and stores the extension sizes
         * when needed, exports, and remembers the folder before closing. Each failed check shows a
         * warning and returns, leaving the dialog open.
         */
        @Override
        protected void onOK() {
            
            boolean somethingToExport=false;
            boolean exportingExtensions=false;
            for(int i=0;i<m_planElements.size();i++) {
                m_planElements.get(i).m_export=m_model.isRowSelected(i);
                somethingToExport|=m_planElements.get(i).m_export;
                // Becomes true whenever an implant or fixation-pin extension element is listed,
                // ticked or not.
                exportingExtensions|=m_planElements.get(i).m_type==ElementType.IMPLANT_EXTENSION||m_planElements.get(i).m_type==ElementType.FIXATION_PIN_EXTENSION;
            }
            
            
            if(!somethingToExport) {
                
                JOptionPane.showMessageDialog(this, ResImg3D.MSG_PLAN_ELEMENTS_SELECT_SOMETHING_TO_EXPORT, getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
                
            }
            
            
            if(m_FolderField.getText()==null||m_FolderField.getText().length()==0) {
                
                JOptionPane.showMessageDialog(this, ResImg3D.MSG_SPECIFY_FOLDER, getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
                
            }
            
            if(m_NameField.getText()==null||m_NameField.getText().length()==0) {
                
                JOptionPane.showMessageDialog(this, ResImg.MSG_FILENAME_REQUIRED, getTitle(), JOptionPane.WARNING_MESSAGE);
                return;
                
            }
            
            if(exportingExtensions) { //if we are exporting extensions, we need a proper diameter and so forth 
                
                // These defaults never reach the exporter: a parse failure on either field returns
                // before they are assigned.
                float diam =  4.0f; 
                float length = 6.0f;
                
                try {
                    diam = Float.parseFloat(m_diameter.getText());
                    length = Float.parseFloat(m_length.getText());
                    
                }
                catch (Exception e) {
                    
                    JOptionPane.showMessageDialog(this,
                            ResImg3D.MSG_PLAN_ELEMENTS_CHECK_EXT_DIAM_AND_LENGTH,
                            getTitle(), JOptionPane.WARNING_MESSAGE);
                    return;
                    
                }
                
                // Both values must lie in (0, 1000] mm. For example, 0 or 1500 is rejected, while
                // 0.5 and 1000 pass.
                if(diam<=0||length<=0||diam>1000||length>1000) {
                    
                    JOptionPane.showMessageDialog(this,
                            ResImg3D.MSG_PLAN_ELEMENTS_CHECK_EXT_DIAM_AND_LENGTH,
                            getTitle(), JOptionPane.WARNING_MESSAGE);
                    return;  
                    
                }
                
                // The exporter reads these fields when it builds the extension cylinders.
                exporter.m_implantExtDiameter=diam;
                exporter.m_implantExtLength=length;
                
                // The raw texts, not the parsed floats, are compared with the stored settings, so
                // "4" and "4.0" count as a change. A failed update is logged, and the export still
                // goes ahead.
                String sDiam = m_diameter.getText();
                String oldDiam = CLocalSettings.getStringVal(141);
                String sLen = m_length.getText();
                String oldLen = CLocalSettings.getStringVal(142);
                if(!sDiam.equals(oldDiam) || !sLen.equals(oldLen)) {
                    LocalSetting localSetting1 = new LocalSetting();
                    localSetting1.setStringValue(sDiam);
                    LocalSetting localSetting2 = new LocalSetting();
                    localSetting2.setStringValue(sLen);
                    try {
                        DbTools.updateSetting(m_BaseProxy, 141, m_clientWsID, localSetting1);
                        DbTools.updateSetting(m_BaseProxy, 142, m_clientWsID, localSetting2);
                    } catch (Exception e) {
                        RxLogWriter.LOG.catching(e);
                    }
                }

                
            }
            
            // Export joins the folder and the file name directly, so a trailing separator is
            // ensured here.
            String exportFolder = m_FolderField.getText();
            if(!exportFolder.endsWith(File.separator))
                exportFolder = exportFolder + File.separator;
            exporter.export(m_exportSeparate, m_planElements, exportFolder, m_NameField.getText());
            
            // The field text is stored as the user left it, without the separator added above when
            // one was missing.
            String folder = m_FolderField.getText();
            String oldFolder = CLocalSettings.getStringVal(140);
            if(!folder.equals(oldFolder)) {
                LocalSetting localSetting = new LocalSetting();
                localSetting.setStringValue(folder);
                try {
                    DbTools.updateSetting(m_BaseProxy, 140, m_clientWsID, localSetting);
                } catch (Exception e) {
                    RxLogWriter.LOG.catching(e);
                }
            }
            
            // Reached only after all checks pass. Write errors inside export are logged there and
            // not reported to the user here.
            dispose();
            
        }
        
        @Override
        protected int getHelpCode() {

            return 0;
        }
        
        
        /**
         * Folder selection
         * @param parent
         */
        private void selectFolder(Container parent) {
            
            File currentDirectory = null;
            
            // A trailing separator is removed before the text becomes the chooser's starting
            // directory. An empty field leaves the starting directory null.
            String folder = m_FolderField.getText();
            if ( folder.endsWith(File.separator)) {
                folder = folder.substring(0, folder.length()-1);
            }
            
            if ( folder != null&&folder.length()>0)
                currentDirectory = new File(folder);

            File[] files;
            
            boolean bMultiSelectionEnabled = false;
            boolean bIsLoadDialog = true;
            boolean bShowImagePreview = false;
            boolean bOnlyDirectories = true;
            boolean bAcceptAllFileFilter = true;
            // The chooser is set up for a single directory. A cancelled or empty choice leaves the
            // field unchanged. Otherwise the first path is stored with a trailing separator.
            files = UITools.openFileChooser(parent, null, currentDirectory, ResImg.T_CHOOSE_EXPORT_FOLDER, null, bMultiSelectionEnabled, bIsLoadDialog, bShowImagePreview, bOnlyDirectories, bAcceptAllFileFilter);
            if (files == null || files.length == 0)
                return ;
            folder = files[0].getAbsolutePath();
            if ( !folder.endsWith(File.separator)) {
                folder = folder + File.separator;
            }
            m_FolderField.setText(folder);
        }
        

        
        
    }
    
    

    
    /**
     * Constructor
     */
    public PlanElementSTLExporter(Img3DModule module, ImageController imageController, RendererPanelRT rendererePanel) {
        
        m_module=module; 
        m_ImageController=imageController;
        m_RendererPanel=rendererePanel;
        
    }            
    

    
    
    /**
     * Makes two passes over the elements. The first skips headers and unticked items and records
     * each element's vertex and index counts, summing them. In merged mode the totals size one
     * shared pair of arrays. The second pass copies each element's triangles, in millimetre
     * coordinates, either into that shared pair at running offsets or into fresh per-element
     * arrays. Separate files are written as they are filled, and the merged file at the end. Names
     * are baseName.stl or baseName_counter_subname.stl, for example plan_1_implant.stl.
     */
    public void export(boolean separateSTLFiles, ArrayList<Dialog.PlanElement> elements, String folder, String baseName) {

        // Numbers the separate files in output order. It starts at 1 and advances once for each
        // non-header exported element.
        int counter=1;


        Point3f[]   newVertices=null;
        int[]       newIndices=null;

        int nVertices=0;
        int nIndices=0;
        

        //Calculate sizes of triangle arrays

        for(Dialog.PlanElement pe : elements) {
            
            if(!pe.m_export||pe.m_isHeader)
                continue;

            // Counts are reset so that elements skipped by the branches below contribute zero in
            // both passes.
            pe.m_nIndices=0;
            pe.m_nVertices=0;


            if(pe.m_type==Dialog.ElementType.DENTAL_MODEL||//surface model or fitted
                    pe.m_type==Dialog.ElementType.GUIDE||
                    pe.m_type==Dialog.ElementType.SEGMENTED_TOOTH ) {                

                if(pe.m_object instanceof ControlledOverlay3D) {
                    
                    ControlledOverlay3D co = (ControlledOverlay3D)pe.m_object;
                    Geometry geom=null;
                    geom=co.getShape().getGeometry();                    
                    
                    if(geom!=null) {
                        
                        // Overlay geometry is cast to an indexed triangle array, and its counts
                        // are taken straight from it.
                        IndexedTriangleArray ta = (IndexedTriangleArray)geom;
                        pe.m_nVertices=ta.getVertexCount();
                        pe.m_nIndices=ta.getIndexCount();

                        nVertices+=pe.m_nVertices;
                        nIndices+=pe.m_nIndices;
                            
                        
                    }
                }
                else if(pe.m_object instanceof ControllableShape3D) { //surface model with crop - ignored triangles through overlay
                    
                    ControllableShape3D cs = (ControllableShape3D)pe.m_object;
                    SurfaceModel sm = null;
                    sm = (SurfaceModel)cs.getUserData();
                    
                    if(sm!=null) {
                                            
                        // The trimmed mesh is built here once and kept on the element for the copy
                        // pass. Vertices are a flat x,y,z float array, so the vertex count is the
                        // array length divided by three.
                        IndexAndVertexBuffer ivb = new IndexAndVertexBuffer(sm);
                        pe.m_indexAndVertexBuffer=ivb;
                        pe.m_nIndices=ivb.indices.length;
                        pe.m_nVertices=ivb.vertices.length/3;
                        
                        nVertices+=pe.m_nVertices;
                        nIndices+=pe.m_nIndices;
                       
                    }
                    
                    
                }
                
                
            }
            else if(pe.m_type==Dialog.ElementType.REGION_3D||
                    pe.m_type==Dialog.ElementType.AIRWAYS) {
                
                
                ExportableRegion er = (ExportableRegion)pe.m_object;
                
                if(er.m_shape!=null) {
                    
                    Geometry geom = er.m_shape.getGeometry();
                    
                    // Regions without an indexed triangle geometry keep zero counts.
                    if(geom!=null&&geom instanceof IndexedTriangleArray) {
                        
                        IndexedTriangleArray ta = (IndexedTriangleArray)geom;
                       
                        pe.m_nVertices=ta.getVertexCount();
                        pe.m_nIndices=ta.getIndexCount();

                        nVertices+=pe.m_nVertices;
                        nIndices+=pe.m_nIndices;
                        
                        
                    }
                    
                    
                }
                
                
                                
            }            
            else if(pe.m_type==Dialog.ElementType.NERVE) {
                
                SplineModel sm = (SplineModel)pe.m_object;
                
                // Nerves without a generated shape keep zero counts and are skipped again in the
                // copy pass.
                if(sm.getNerveShape()==null||sm.getNerveShape().getTriangles()==null)
                    continue;
                
                
                NerveShape ns = sm.getNerveShape();
                                
                // getTriangles returns a flat x,y,z double array, so every three values form one
                // vertex. Each tube is a strip of plates with two triangles per plate, which gives
                // tubes*plates*6 indices. For example, 2 tubes of 3 plates give 36 indices.
                pe.m_nVertices=ns.getTriangles().length/3;
                pe.m_nIndices=ns.getNumberOfTriangleTubes()*ns.getNumberOfTrianglePlates()*2*3;
                
                nVertices+=pe.m_nVertices;
                nIndices+=pe.m_nIndices;
                
            }
            else if(pe.m_type==Dialog.ElementType.ABUTMENT) {
                
                ControlledOverlay3D co = (ControlledOverlay3D)pe.m_object;
                Geometry geom = co.getShape().getGeometry();
                // Abutment geometry is a plain TriangleArray, where every three consecutive
                // vertices form a triangle, so one index is reserved per vertex.
                TriangleArray ta=(TriangleArray)geom;
                pe.m_nVertices = ta.getVertexCount();
                pe.m_nIndices = pe.m_nVertices;
                nVertices+=pe.m_nVertices;
                nIndices+=pe.m_nIndices;
                
                
                
            }
            else if(pe.m_type==Dialog.ElementType.SEGMENTED_JAW) {
                
                CSurfaceOverlay co = (CSurfaceOverlay)pe.m_object;
                
                pe.m_nVertices = co.getVerticesAsPoint3f().length;
                pe.m_nIndices = co.getAllIndices().length;

                nVertices+=pe.m_nVertices;
                nIndices+=pe.m_nIndices;
                
                
                
            }
            else if(pe.m_type==Dialog.ElementType.SURGICAL_SPLINT) {
                
                SurfaceOverlayModel som = (SurfaceOverlayModel)pe.m_object;
                CSurfaceOverlay co = som.getSurfaceOverlay();

                pe.m_nVertices = co.getVerticesAsPoint3f().length;
                pe.m_nIndices = co.getAllIndices().length;

                nVertices+=pe.m_nVertices;
                nIndices+=pe.m_nIndices;



            }
            else if(pe.m_type==Dialog.ElementType.SOFT_TISSUE_SURFACES) {

                SurfaceOverlayModel som = (SurfaceOverlayModel)pe.m_object;
                CSurfaceOverlay co = som.getSurfaceOverlay();

                pe.m_nVertices = co.getVerticesAsPoint3f().length;
                pe.m_nIndices = co.getAllIndices().length;

                nVertices+=pe.m_nVertices;
                nIndices+=pe.m_nIndices;



            }
            else if(pe.m_type==Dialog.ElementType.IMPLANT||pe.m_type==Dialog.ElementType.IMPLANT_EXTENSION||pe.m_type==Dialog.ElementType.FIXATION_PIN||
                    pe.m_type==Dialog.ElementType.FIXATION_PIN_EXTENSION) {
                
                
                // Matches the layout written by insertCylindricalShapeToArrays: two centre points
                // plus two rings of sector points, and four triangles per sector (one per cap and
                // two on the wall). With 100 sectors this is 202 vertices and 1200 indices.
                pe.m_nVertices=2*m_sectorsInImplant+2;
                pe.m_nIndices=4*m_sectorsInImplant*3;
                
                nVertices+=pe.m_nVertices;
                nIndices+=pe.m_nIndices;
                
            }
                        
            
        }

        // Merged mode allocates the shared arrays once from the totals. Separate mode allocates
        // per element in the next loop.
        if(!separateSTLFiles) {
            
            newVertices = new Point3f[nVertices];
            newIndices = new int[nIndices];
            
            
        }
        
        

        // Running offsets into the merged arrays. They advance by each written element's
        // first-pass counts.
        int vBase=0;
        int iBase=0;


        //copy the triangles of all exported elements to the output arrays, rebasing indices when merging
        for(Dialog.PlanElement pe : elements) {

            if(pe.m_export) {
                
                // In separate mode each element starts at offset zero, in arrays sized exactly for
                // it.
                if(separateSTLFiles) {
                    vBase=0;
                    iBase=0;
                    newVertices=new Point3f[pe.m_nVertices];
                    newIndices=new int[pe.m_nIndices];
                    
                }
                
                // Header entries produce no triangles. In separate mode they only allocate empty
                // arrays and write no file.
                if(pe.m_isHeader) {
                    
                    
                    
                }
                else {

                    // Default file suffix, which each type branch replaces.
                    String subname="object";

                    if(pe.m_type==Dialog.ElementType.DENTAL_MODEL||//surface model or fitted                        
                            pe.m_type==Dialog.ElementType.GUIDE||
                            pe.m_type==Dialog.ElementType.SEGMENTED_TOOTH ) {
                        
                        Geometry geom=null;
                        SurfaceModel sm=null;
                        Transform3D xform=null;

                        // Fitted overlays use their own geometry and the overlay transform.
                        // Surface scan shapes use the trimmed buffer and the shape's
                        // local-to-virtual-world transform.
                        if(pe.m_object instanceof ControlledOverlay3D) {
                            
                            ControlledOverlay3D co = (ControlledOverlay3D)pe.m_object;
                            geom=co.getShape().getGeometry();
                            xform=new Transform3D();
                            co.getTransform(xform);

                        }
                        else if(pe.m_object instanceof ControllableShape3D) {
                            
                            ControllableShape3D cs = (ControllableShape3D)pe.m_object;
                            sm = (SurfaceModel)cs.getUserData();
                            xform=cs.getLocalToVirtualWorld();

                        }
                        
                        
                        if(pe.m_type==Dialog.ElementType.DENTAL_MODEL) {
                            subname="dentalmodel";
                        }
                        else if(pe.m_type==Dialog.ElementType.GUIDE) {
                            subname="guide";
                        }
                        else if(pe.m_type==Dialog.ElementType.SEGMENTED_TOOTH) {
                            subname="segmentedtooth";
                            
                        }
                        
                        
                        if(geom!=null) {
                            

                            IndexedTriangleArray ta = (IndexedTriangleArray)geom;

                            int[] oldIndices = new int[pe.m_nIndices];
                            ta.getCoordinateIndices(0, oldIndices);

                            Point3f[] oldPoints = getTransformedCoordinates(ta, xform);

                            // Each source's indices are relative to its own vertices, so in merged
                            // mode they are shifted by vBase. Example: for an element placed after
                            // 500 vertices, index 0 is written as 500.
                            writeTrianglesToArray(oldPoints, oldIndices, newVertices, newIndices, vBase, iBase, !separateSTLFiles&&vBase>0);                            

                            
                            
                        }
                        else if(sm!=null) {

                            Point3f[] oldPoints = getTransformedCoordinates(pe.m_indexAndVertexBuffer, xform);                           
                            
                            
                            writeTrianglesToArray(oldPoints, pe.m_indexAndVertexBuffer.indices, newVertices, newIndices, vBase, iBase, !separateSTLFiles&&vBase>0);                            
                            
                        }

                    }
                    else if(pe.m_type==Dialog.ElementType.NERVE) {
                        
                    
                        SplineModel sm = (SplineModel)pe.m_object;
                        
                        if(sm.getNerveShape()!=null&&sm.getNerveShape().getTriangles()!=null) {
                        
                            NerveShape ns = sm.getNerveShape();
                            
                            subname="nerve";
                            
                            if(sm.isEndoNerve()) {
                                subname="rootnerve";
                            }                
                            

                            double[] tris = sm.getNerveShape().getTriangles();
                                    
                            
                            Point3f[] vertices = new Point3f[pe.m_nVertices];
                            int[] indices = new int[pe.m_nIndices];

                            int ind = 0;
                            
                            // tbase is the first vertex of the current tube. Each tube owns
                            // (plates+1)*2 vertices arranged in pairs, so with 3 plates the tubes
                            // start at 0, 8 and 16.
                            int tbase=0;

                            for(int i=0;i<vertices.length;i++) {
                                vertices[i]=new Point3f((float)(tris[i*3+0]),(float)(tris[i*3+1]), (float)(tris[i*3+2]));
                            }
                            
                            for(int tube=0; tube<ns.getNumberOfTriangleTubes(); tube++) {

                                for(int plate=0; plate<ns.getNumberOfTrianglePlates(); plate++) {

                                    // Each plate joins vertex pair 2p, 2p+1 to pair 2p+2, 2p+3
                                    // with two triangles. For example, plate 0 gives 0,1,2 and
                                    // 1,3,2.
                                    indices[ind++]=tbase+plate*2;
                                    indices[ind++]=tbase+plate*2+1;
                                    indices[ind++]=tbase+plate*2+2;
                                    indices[ind++]=tbase+plate*2+1;
                                    indices[ind++]=tbase+plate*2+3;
                                    indices[ind++]=tbase+plate*2+2;



                                }
                                tbase+=(ns.getNumberOfTrianglePlates()+1)*2;

                            }
                            
                            
                            writeTrianglesToArray(vertices, indices, newVertices, newIndices, vBase, iBase, !separateSTLFiles&&vBase>0);
                            
                        }

                        
                    }
                    else if(pe.m_type==Dialog.ElementType.ABUTMENT) {
                        
                        
                        subname="abutment";
                        ControlledOverlay3D co = (ControlledOverlay3D)pe.m_object;
                        Geometry geom = co.getShape().getGeometry();
                        
                        TriangleArray ta = (TriangleArray)geom;
                        Transform3D xform = new Transform3D();
                        co.getTransform(xform);
                        
                        Point3f[] oldPoints = getTransformedCoordinates(ta, xform);
                        int[] oldIndices = new int[pe.m_nIndices];
                        // Identity indices turn the non-indexed triangle list into the indexed
                        // form that writeTrianglesToArray expects.
                        for(int ind=0;ind<pe.m_nVertices;ind++) 
                            oldIndices[ind]=ind;
                        writeTrianglesToArray(oldPoints, oldIndices, newVertices, newIndices, vBase, iBase, !separateSTLFiles&&vBase>0);
                        
                        
                    }
                    else if(pe.m_type==Dialog.ElementType.SEGMENTED_JAW) {
                        
                        subname="segmentedjaw";                        
                        CSurfaceOverlay co = (CSurfaceOverlay)pe.m_object;
                        // Jaw, splint and simulated surface overlays supply their vertices and
                        // indices directly, and no transform is applied to them.
                        writeTrianglesToArray(co.getVerticesAsPoint3f(), co.getAllIndices(), newVertices, newIndices, vBase, iBase, !separateSTLFiles&&vBase>0);                        
                        
                        
                    }
                    else if(pe.m_type==Dialog.ElementType.SURGICAL_SPLINT) {

                        subname="surgicalsplint";
                        SurfaceOverlayModel som = (SurfaceOverlayModel)pe.m_object;
                        CSurfaceOverlay co = som.getSurfaceOverlay();
                        writeTrianglesToArray(co.getVerticesAsPoint3f(), co.getAllIndices(), newVertices, newIndices, vBase, iBase, !separateSTLFiles&&vBase>0);
                        
                        
                    }
                    else if(pe.m_type==Dialog.ElementType.SOFT_TISSUE_SURFACES) {

                        subname="simulatedsurface";
                        SurfaceOverlayModel som = (SurfaceOverlayModel)pe.m_object;
                        CSurfaceOverlay co = som.getSurfaceOverlay();
                        writeTrianglesToArray(co.getVerticesAsPoint3f(), co.getAllIndices(), newVertices, newIndices, vBase, iBase, !separateSTLFiles&&vBase>0);


                    }
                    else if(pe.m_type==Dialog.ElementType.IMPLANT||pe.m_type==Dialog.ElementType.IMPLANT_EXTENSION||pe.m_type==Dialog.ElementType.FIXATION_PIN||
                            pe.m_type==Dialog.ElementType.FIXATION_PIN_EXTENSION) {


                        // Implant and pin geometry is generated rather than read. Because vBase is
                        // passed as the base vertex, the indices are already absolute positions in
                        // the target arrays, so no rebasing is needed.
                        if(pe.m_type==Dialog.ElementType.IMPLANT||pe.m_type==Dialog.ElementType.FIXATION_PIN) {
                            subname=pe.m_type==Dialog.ElementType.IMPLANT?"implant":"fixationpin";
                            ImplantModel im = (ImplantModel)pe.m_object;
                            Implant implant = im.getImplant().getImplant();
                            insertImplantCoordinatesToArrays(implant, newVertices, vBase, newIndices, iBase, m_sectorsInImplant);
                        }
                        else {
                            subname=pe.m_type==Dialog.ElementType.IMPLANT_EXTENSION?"implantextension":"fixationpinextension";
                            ImplantModel im = (ImplantModel)pe.m_object;
                            Implant implant = im.getImplant().getImplant();
                            insertImplantExtensionCoordinatesToArrays(implant, newVertices, vBase, newIndices, iBase, m_sectorsInImplant);


                        }

                    }
                    else if(pe.m_type==Dialog.ElementType.REGION_3D||
                            pe.m_type==Dialog.ElementType.AIRWAYS) {
                        
                        subname=pe.m_type==Dialog.ElementType.REGION_3D?"3dregion":"airway";
                        
                        ExportableRegion er = (ExportableRegion)pe.m_object;
                        
                        Geometry geom = er.m_shape.getGeometry();
                        
                        
                        IndexedTriangleArray ta = (IndexedTriangleArray)geom;
                        
                        // Builds the region's placement: its rendering rotation, then a
                        // translation of the voxel corner into millimetres with z measured from
                        // the top of the volume. Example: corner (10, 20, 30), 0.25 mm pixels and
                        // 400 slices give (2.5, 5.0, 92.5).
                        Transform3D xform = new Transform3D();
                        
                        double pixelSize = m_ImageController.getPixelSizeMM();
                        int sizeZ = m_ImageController.getVoxelCube(0).getSizeZ();
                        
                        RxVector3 corner = er.m_region.getCorner();
                        
                        xform.set(er.m_region.getRendRotationMatrix());
                        xform.setTranslation(new Vector3f((float)(corner.x*pixelSize), (float)(corner.y*pixelSize), (float)((sizeZ-corner.z)*pixelSize)));
                        
                                                
                        Point3f[] oldPoints = getTransformedCoordinates(ta, xform);
                        int[] oldIndices = new int[pe.m_nIndices];
                        ta.getCoordinateIndices(0, oldIndices);
                        
                        writeTrianglesToArray(oldPoints, oldIndices, newVertices, newIndices, vBase, iBase, !separateSTLFiles&&vBase>0);
                        
                        
                        
                        
                    } 
                    
                    
                    

                    // Each element's file is written right after its arrays are filled. A write
                    // failure is logged, and the loop continues with the next element.
                    if(separateSTLFiles) {

                        File output = new File(folder+baseName+"_"+counter+"_"+subname+".stl");

                        try {

                            
                            StlFileWriter.writeSTL(newVertices, null, newIndices, output);

                        }
                        catch (Exception e) {

                            RxLogWriter.LOG.catching(e);

                        }

                        counter++;

                    }
                    else {

                        // The offsets advance by the first-pass counts, which must equal what was
                        // just written so that the next element lands in the right place.
                        vBase+= pe.m_nVertices;
                        iBase+=pe.m_nIndices;

                    }
                }
            }
        }

        if(!separateSTLFiles) {

            // The merged file is written once, after every element has been copied in; a failure
            // is logged.
            File output = new File(folder+baseName+".stl");

            try {

                StlFileWriter.writeSTL(newVertices, null, newIndices, output);

            }
            catch (Exception e) {

                RxLogWriter.LOG.catching(e);

            }        
        }




    }    
        
    
    /**
     * Unpacks the flat x,y,z floats into points, then applies the transform to each point in place
     * when one is given.
     */
    private Point3f[] getTransformedCoordinates(IndexAndVertexBuffer ivb, Transform3D xform) {
        
        Point3f[] coords3f = new Point3f[ivb.vertices.length/3];
        
        float[] ref = ivb.vertices;
        
        for(int j=0;j<coords3f.length;j++) {
            coords3f[j]=new Point3f(ref[j*3+0],ref[j*3+1], ref[j*3+2]);
        }
        
        if(xform!=null) {
            
            for(int j=0;j<coords3f.length;j++) {
            
                xform.transform(coords3f[j]);

            }
            
        }        
                
        return coords3f;
        
    }
        
    
    /**
     * Copies the source vertices and indices into the targets at the given positions. With
     * rebaseIndices set, toVertexPos is added to each copied index. System.arraycopy copies the
     * Point3f references, so the target shares the same point objects.
     */
    private void writeTrianglesToArray(Point3f vertices[], int[] indices, Point3f[] toVertices, int[] toIndices, int toVertexPos, int toIndexPos, boolean rebaseIndices) {

        int verts = vertices.length;
        int inds = indices.length;
        
        System.arraycopy(vertices, 0, toVertices, toVertexPos, verts);
        System.arraycopy(indices, 0, toIndices, toIndexPos, inds);

        if(rebaseIndices) {
            for(int i=0;i<inds;i++)
                toIndices[i+toIndexPos] += toVertexPos;
        }

    }   
    
    /**
     * Writes a closed truncated cone from apical to occlusal. The occlusal centre sits at
     * vertexPos, the apical centre at vertexPos+1, the occlusal ring at vertexPos+2 onward, and
     * the apical ring sectors positions later. The caps are fans from each centre, with the apical
     * fan in reversed order so the two caps face opposite ways. The wall uses two triangles per
     * sector. All indices are absolute positions in newPoints.
     */
    private void insertCylindricalShapeToArrays(Point3f apical, Point3f occlusal, float apicalRadius, float occlusalRadius,
            Point3f[] newPoints, int vertexPos, int[] newIndices, int indexPos, int sectorsInImplant) {
        
        int vPos=vertexPos;
        int iPos=indexPos;

        Vector3f along = new Vector3f(occlusal);
        along.sub(apical);
        along.normalize();                    

        // toSide and toUp form a frame perpendicular to the axis. Ring points are placed at the
        // cosine and sine of each sector angle along these two vectors.
        Vector3f toSide = new Vector3f();
        toSide.cross(along, new Vector3f(1.0f, 0.0f, 0.0f));
        toSide.normalize();

        Vector3f toUp = new Vector3f();
        toUp.cross(along, toSide);
        toUp.normalize();

        newPoints[vPos++]=occlusal;
        newPoints[vPos++]=apical;
        
        for(int ang=0;ang<sectorsInImplant;ang++) {
        
            // Sector angles step by 360/sectors degrees, which is 3.6 degrees with 100 sectors.
            double angle = Math.toRadians((double)ang/(double)sectorsInImplant * 360.0);

            Point3f p = new Point3f(occlusal.x+(float)Math.cos(angle)*occlusalRadius*toSide.x+(float)Math.sin(angle)*occlusalRadius*toUp.x, 
                    occlusal.y+(float)Math.cos(angle)*occlusalRadius*toSide.y+(float)Math.sin(angle)*occlusalRadius*toUp.y, 
                    occlusal.z+(float)Math.cos(angle)*occlusalRadius*toSide.z+(float)Math.sin(angle)*occlusalRadius*toUp.z );

            newPoints[vPos++]=p;
            newIndices[iPos++]=vertexPos;
            newIndices[iPos++]=vPos-1;
            // The last sector closes the fan back to the ring's first point, vertexPos+2, instead
            // of pointing past the end of the ring.
            newIndices[iPos++]=ang==sectorsInImplant-1?vertexPos+2:vPos;


        }

        for(int ang=0;ang<sectorsInImplant;ang++) {
        
            double angle = Math.toRadians((double)ang/(double)sectorsInImplant * 360.0);

            Point3f p = new Point3f(apical.x+(float)Math.cos(angle)*apicalRadius*toSide.x+(float)Math.sin(angle)*apicalRadius*toUp.x, 
                    apical.y+(float)Math.cos(angle)*apicalRadius*toSide.y+(float)Math.sin(angle)*apicalRadius*toUp.y, 
                    apical.z+(float)Math.cos(angle)*apicalRadius*toSide.z+(float)Math.sin(angle)*apicalRadius*toUp.z );

            newPoints[vPos++]=p;
            newIndices[iPos++]=vertexPos+1;
            // Same wrap as the occlusal fan, but back to the apical ring's first point at
            // vertexPos+2+sectors, with the two edge points swapped.
            newIndices[iPos++]=ang==sectorsInImplant-1?vertexPos+2+sectorsInImplant:vPos;
            newIndices[iPos++]=vPos-1;


        }            


        //side wall: two triangles per sector between the occlusal and apical rings
        for(int ang=0;ang<sectorsInImplant;ang++) {

            // For sector k, with occlusal ring point o_k and apical ring point a_k, the triangles
            // are (o_k, a_k, a_k+1) and (o_k, a_k+1, o_k+1). On the last sector, k+1 wraps back to
            // 0.
            newIndices[iPos++]=vertexPos+2+ang;
            newIndices[iPos++]=vertexPos+2+ang+sectorsInImplant;
            newIndices[iPos++]=ang==sectorsInImplant-1?vertexPos+2+sectorsInImplant:vertexPos+2+ang+sectorsInImplant+1;
            newIndices[iPos++]=vertexPos+2+ang;
            newIndices[iPos++]=ang==sectorsInImplant-1?vertexPos+2+sectorsInImplant:vertexPos+2+ang+sectorsInImplant+1;
            newIndices[iPos++]=ang==sectorsInImplant-1?vertexPos+2:vertexPos+2+ang+1;

        }
        
    }
    
    
    /**
     * Builds the implant body between its apical and occlusal points after converting them to
     * millimetres. A diameter below 0.0001 at either end falls back to the catalog diameter. For
     * example, a record holding only a catalog diameter of 4.1 yields a cylinder of radius 2.05
     * mm.
     */
    private void insertImplantCoordinatesToArrays(Implant implant, 
            Point3f[] newPoints, int vertexPos, int[] newIndices, int indexPos, int sectorsInImplant) {
        
                
        Point3f apical = new Point3f((float)implant.getApicalX(), (float)implant.getApicalY(), (float)implant.getApicalZ());
        Point3f occlusal = new Point3f((float)implant.getOcclusalX(), (float)implant.getOcclusalY(), (float)implant.getOcclusalZ());

        convertFromVoxelToIOScanCoordinates(apical);
        convertFromVoxelToIOScanCoordinates(occlusal);

        float occlusalRadius = (float)implant.getOcclusalDiam()/2;                        
        if(occlusalRadius<0.0001f) occlusalRadius = (float)implant.getCatalogDiam()/2;                        
        
        float apicalRadius = (float)implant.getApicalDiam()/2;                        
        if(apicalRadius<0.0001f) apicalRadius = (float)implant.getCatalogDiam()/2;
        
        insertCylindricalShapeToArrays(apical, occlusal, apicalRadius, occlusalRadius, newPoints, vertexPos, newIndices, indexPos, sectorsInImplant);
        
    }
    
    /**
     * Builds a straight cylinder that starts at the occlusal point and continues along the
     * apical-to-occlusal axis for m_implantExtLength, with radius m_implantExtDiameter/2. Example:
     * occlusal at (0,0,10), apical at (0,0,0), length 6 and diameter 4 give a cylinder from z=10
     * to z=16 with radius 2.
     */
    private void insertImplantExtensionCoordinatesToArrays(Implant implant,
            Point3f[] newPoints, int vertexPos, int[] newIndices, int indexPos, int sectorsInImplant) {

        Point3f apical = new Point3f((float)implant.getApicalX(), (float)implant.getApicalY(), (float)implant.getApicalZ());
        Point3f occlusal = new Point3f((float)implant.getOcclusalX(), (float)implant.getOcclusalY(), (float)implant.getOcclusalZ());

        convertFromVoxelToIOScanCoordinates(apical);
        convertFromVoxelToIOScanCoordinates(occlusal);
        
        Vector3f toUp = new Vector3f(occlusal);
        toUp.sub(apical);
        toUp.normalize();
        toUp.scale(m_implantExtLength);
        toUp.add(occlusal);
      
        insertCylindricalShapeToArrays(occlusal, new Point3f(toUp), m_implantExtDiameter/2.0f, m_implantExtDiameter/2.0f, newPoints, vertexPos, newIndices, indexPos, sectorsInImplant);

    }
    
    /**
     * Returns the plan's implants except generic crowns and surgery screws, dropping hidden ones
     * when excludeHidden is set. The result is ordered by ImplantSorter.
     */
    private LinkedList<IImplantModel> getVisibleImplants(boolean excludeHidden) {
        
        HashMap<Integer, ImplantModel> all = m_module.getImplantPlanModel().getImplantModels();
        
        LinkedList<IImplantModel> pruned = new LinkedList<IImplantModel>();
        
        for( Map.Entry<Integer, ImplantModel> entry : all.entrySet()) {
            
            if((excludeHidden&&!entry.getValue().isVisible())||(entry.getValue().getImplant().isGenericCrown()||
                    entry.getValue().getImplant().isSurgeryScrew()))
                continue;
            
            pruned.add(entry.getValue());
            
        }
        
        ImplantSorter.sortImplantModels(pruned);
        
        return pruned;
        
    }

    /**
     * Returns the plan surface overlays whose overlay type equals 10. The dialog lists these under
     * the surgical splint heading.
     */
    private LinkedList<SurfaceOverlayModel> getSplints() {

        HashMap<Integer, SurfaceOverlayModel> soms = m_module.getImplantPlanModel().getSurfaceOverlayModels();

        LinkedList<SurfaceOverlayModel> pruned = new LinkedList<SurfaceOverlayModel>();

        for( Map.Entry<Integer, SurfaceOverlayModel> entry : soms.entrySet()) {
            if(entry.getValue().getSurfaceOverlay().getSurfaceOverlay().getOverlayType()==10) {
                pruned.add(entry.getValue());
            }
        }

        return pruned;

    }

    /**
     * Works like getSplints but keeps overlay types 16 and 17. The dialog lists these as simulated
     * surfaces.
     */
    private LinkedList<SurfaceOverlayModel> getSoftTissueSurfaces() {

        HashMap<Integer, SurfaceOverlayModel> soms = m_module.getImplantPlanModel().getSurfaceOverlayModels();

        LinkedList<SurfaceOverlayModel> pruned = new LinkedList<SurfaceOverlayModel>();

        for( Map.Entry<Integer, SurfaceOverlayModel> entry : soms.entrySet()) {
            if(entry.getValue().getSurfaceOverlay().getSurfaceOverlay().getOverlayType()==16||
                    entry.getValue().getSurfaceOverlay().getSurfaceOverlay().getOverlayType()==17) {
                pruned.add(entry.getValue());
            }
        }

        return pruned;

    }
    
    /**
     * Returns every plan nerve, or an empty list when the action controller reports that nerves
     * are hidden. Without an action controller, the visibility check is skipped.
     */
    public ArrayList<SplineModel> getNerves() {
        
        ArrayList<SplineModel> ret = new ArrayList<SplineModel>();
        
        if(m_module!=null&&m_module.getActionController()!=null&&!m_module.getActionController().isShowingNerves())
            return ret;

        HashMap<Integer, SplineModel> nerves = m_module.getImplantPlanModel().getNerves();
        
        if(nerves!=null) {
            for(SplineModel sm : nerves.values()) {
                ret.add(sm);
            }

            
        }
     
        return ret;
        
    }
    
    /**
     * Pairs each region that has a 3D ROI with each annotation view whose number equals the region
     * id, and with the renderer's shape of that id. Regions without a rendered shape are left out.
     * The airways flag selects either the airway ROI type or all other types, so calling it both
     * ways splits the regions without overlap.
     */
    private Vector<ExportableRegion> get3DRegions(boolean airways)    {
        
        HashMap<Integer, RegionShape> shapes = m_RendererPanel.getCubeRenderer().getRegions();
        
        HashMap<Integer, RegionModel> rms = m_module.getActionController().getExplorerAnnotationModel().getAllRegions();           
        Hashtable<CView3d, CAnnotation> annos = m_module.getActionController().getExplorerAnnotationModel().getAnnotations();
        
        Vector<ExportableRegion> pruned = new Vector<ExportableRegion>();

        for( Map.Entry<Integer, RegionModel> entry : rms.entrySet()) {
            
            if(entry.getValue().getROI3D()!=null) {
                
                for(CView3d view : annos.keySet()) {
                    CAnnotation anno = annos.get(view);
                    if(anno.getAnnotationNumber()==entry.getValue().getId()) {
                        RegionShape sh = shapes.get(entry.getValue().getId());
                        if(sh != null) {
                            //type 17 marks an airway region
                            if(airways) {
                                if(entry.getValue().getROI3D().getType()==17) {
                                    pruned.add(new ExportableRegion(view, entry.getValue(), sh.getShape()));
                                }
                            }
                            else {
                                if(entry.getValue().getROI3D().getType()!=17)
                                    pruned.add(new ExportableRegion(view, entry.getValue(), sh.getShape()));
                            }   
                        }
                    }
                }
                
            }
        }
        
        return pruned;
        
    }
    
    /**
     * Maps the surface scan images reported by the surface scan UI to their controllable shapes by
     * image id, skipping ids that have no shape.
     */
    private ArrayList<ControllableShape3D> getVisibleSurfaceModels() {
        
        ArrayList<ControllableShape3D> ret = new ArrayList<ControllableShape3D>();
        
        ArrayList<CImage> cimages = m_module.m_SurfaceScanUI.getSurfaceScansImages(true);
        
        for(CImage im : cimages) {
            
            int imageID = im.getImageID();
            ControllableShape3D cs = m_module.m_SurfaceScanUI.getControllableShapeWithImageId(imageID);
            if(cs!=null)
                ret.add(cs);
                    
        }
               
        return ret;
        
    }
    
    /**
     * Filters the renderer's visible controlled shapes by the predicate that matches the requested
     * type. A type with no branch here yields an empty list.
     */
    private ArrayList<ControlledOverlay3D> getVisibleModelsOfType(Dialog.ElementType et) {
        
        ArrayList<ControlledOverlay3D>  ret = new ArrayList<ControlledOverlay3D> ();
        
        Vector<ControlledOverlay3D> cs = m_RendererPanel.getCubeRenderer().getControlledShapes();
        
        for(ControlledOverlay3D c : cs) {
            
            if(!(c instanceof ControlledOverlay3D)||!c.isVisible())
                continue;
            
            if(et==Dialog.ElementType.DENTAL_MODEL&&c.isDentalModel()) { ret.add(c); }
            else if(et==Dialog.ElementType.GUIDE&&c.isSurgiGuide()) { ret.add(c); }
            else if(et==Dialog.ElementType.SEGMENTED_TOOTH&&c.isSegmentedTooth()) { ret.add(c); }
            else if(et==Dialog.ElementType.ABUTMENT&&c.isAbutment()) { ret.add(c); }
            else if(et==Dialog.ElementType.REALISTIC_IMPLANT&&c.isImplant()) { ret.add(c); }
            
        }
        
        
        return ret;
        
    }
    
    
    /**
     * Reads vertex positions from geometry stored either by reference, as a float or double array,
     * or by copy, and then applies the transform to each point in place. If a by-reference
     * geometry exposes neither array, the points stay at the origin.
     */
    private Point3f[] getTransformedCoordinates(GeometryArray ta, Transform3D xform) {
        
        int i= ta.getVertexCount();
        
        Point3f[] coords3f = new Point3f[i];
        
        for(int j=0;j<i;j++) {
            coords3f[j]=new Point3f();
        }
        
        
        float[] ref=null;
        
       
            
        // Java 3D does not allow getCoordinates on by-reference geometry, so the backing
        // coordinate arrays are read directly instead.
        if((ta.getVertexFormat()&GeometryArray.BY_REFERENCE)>0) {
            ref=ta.getCoordRefFloat();
            if(ref != null) {
                for(int j=0;j<coords3f.length;j++) {
                    coords3f[j].x=ref[j*3+0];
                    coords3f[j].y=ref[j*3+1];
                    coords3f[j].z=ref[j*3+2];
                }
            }
            else {
                double[] refd=ta.getCoordRefDouble();
                if(refd != null) {
                    for(int j=0;j<coords3f.length;j++) {
                        coords3f[j].x=(float)refd[j*3+0];
                        coords3f[j].y=(float)refd[j*3+1];
                        coords3f[j].z=(float)refd[j*3+2];
                    }
                }
            }

        }            
        else {
            
            ta.getCoordinates(0, coords3f);
            
        }
        
        if(xform!=null) {
            
            for(int j=0;j<coords3f.length;j++) {
            
                xform.transform(coords3f[j]);

            }
            
        }
        
        
        
        return coords3f;        
        
    }
    
    /**
     * Mesh of a surface scan with its trimmed triangles removed. Indices come in triples, and
     * vertices are a flat x,y,z float array.
     */
    private class IndexAndVertexBuffer {
        
        public int[] indices;
        public float[] vertices;

        public IndexAndVertexBuffer(SurfaceModel sm) {

        	// A triangle is dropped when its flag in the excluded array is true. With a null or
        	// empty flag array, the model's own arrays are used unchanged.
        	boolean[] trimmedTriangles = sm.getCSurfaceOverlay().getExcludedTriangles();
            int[] originalIndices = sm.getAllIndices();
            float[] originalVertices = sm.getMeshF();

            if(trimmedTriangles != null && trimmedTriangles.length != 0) {
                ArrayList<Integer> newIndexBuffer  = new ArrayList<Integer>();
                int vertexIndex=0;
                // vertexIndex advances by three per triangle, kept or not, so it always points at
                // the current triangle's first index. Example: with 4 triangles and triangle 1
                // excluded, indices 0-2 and 6-11 are kept, nine in all.
                for(int triangleIndex=0;triangleIndex<originalIndices.length/3;triangleIndex++) {
                	if(trimmedTriangles[triangleIndex]==false) {
                        newIndexBuffer.add(originalIndices[vertexIndex++]);
                        newIndexBuffer.add(originalIndices[vertexIndex++]);
                        newIndexBuffer.add(originalIndices[vertexIndex++]);
                    }
                    else {
                        vertexIndex+=3;
                    }
                }

                int[] newIndexBufferAsArray = new int[newIndexBuffer.size()];
                for(int i=0; i<newIndexBuffer.size(); i++) {
                    newIndexBufferAsArray[i] = newIndexBuffer.get(i);
                }

                // The kept indices and the original data are passed to
                // MeshTool.reconstructVertices. The buffer then takes whatever index and vertex
                // arrays the data object holds afterwards.
                RxModelData data = new RxModelData(originalVertices, originalIndices, 3);
                MeshTool.reconstructVertices(newIndexBufferAsArray, data, true);

                this.indices = data.getIndices();
                this.vertices = data.getVertices();
            }
            else {
                this.vertices = originalVertices;
                this.indices = originalIndices;
            }
        }
    }
    
    /**
     * Flips z against the last slice and scales all three axes by the voxel size, changing the
     * point in place. Example: with 400 slices and 0.2 mm voxels, the point (100, 50, 100) becomes
     * (20, 10, 59.8).
     */
    private void convertFromVoxelToIOScanCoordinates(Point3f pnt) {
        
        int zs = m_ImageController.getVoxelCube(0).getSizeZ();
        float zm1 = zs-1;
        pnt.z=zm1-pnt.z;
        float pixelSizeMM = (float)m_ImageController.getVoxelCube(0).getPixelSizeMM();                        
        pnt.x *= pixelSizeMM;
        pnt.y *= pixelSizeMM;
        pnt.z *=pixelSizeMM;
        
    }
    
}
