package torrotor.jawtracking;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.vecmath.Vector2d;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.DeviationRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.general.DatasetChangeEvent;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import belsatec.res.img.ResImg;
import belsatec.ui.GradientPanel;
import belsatec.tools.UsageTrackingTools;
import belsatec.uikit.ButtonFactory;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import torrotor.res.ResImg3D;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;

/**
 * Charts tab with three mutually exclusive views: three scatter plots of the point of interest,
 * its three time diagrams, and the distance and angle time diagrams. It also holds a column of
 * control buttons and lets the user measure an angle on a scatter plot with two clicks.
 */
public class JTChartPanel extends GradientPanel implements ChartMouseListener
{
    /** current reference to controller object */
    private JawTrackingController     m_JTController;
    /** current reference to UI object */
    private JawTrackingUI             m_ParentUI;
    /** the chart tab panel */
    private JPanel                           m_JTChartPanel;

    /** main holding panel of the Chart tab */
    private GradientPanel                    m_POIProjectionViewPanel;
    /** main holding panel of the Chart tab */
    private GradientPanel                    m_POITimeViewPanel;
    /** main holding panel of the Chart tab */
    private GradientPanel                    m_AngleDistViewPanel;

    /** left side view panel holding PPOI Sagittal plot */
    private JPanel                           m_SPanel;
    /** middle view panel holding PPOI Coronal plot */
    private JPanel                           m_CPanel;
    /** right side panel holding PPOI Axial plot */
    private JPanel                           m_APanel;

    /** left side view panel holding PPOI STimePlot */
    private JPanel                  m_STimePanel;
    /** middle view panel holding PPOI CTimePlot */
    private JPanel                  m_CTimePanel;
    /** right side panel holding PPOI ATimePlot */
    private JPanel                  m_ATimePanel;

    /** left side panel of angle and distance view */
    private JPanel                           m_DistancePanel;
    /** right side panel of angle and distance view */
    private JPanel                           m_AnglePanel;

    /** panel holding the control buttons of the charts */
    private JPanel                           m_ChartButtonPanel;

    /** button for switching POI angle and distance time diagram display */
    JToggleButton         m_AngleDistanceModeButton;
    /** button for switching POI time diagram display */
    JToggleButton         m_POITimeModeButton;
    /** button for switching POI projection diagram display (SCA) */
    JToggleButton         m_POIProjectionModeButton;
    /** button for toggling coordinate system info */
    JToggleButton         m_ShowMeasCoordinateSystemButton;
    /** button for resetting charts */
    JButton               m_ResetChartsButton;
    /** button for toggling measurement mode */
    JToggleButton         m_MeasureModeButton;

    /** collection holding all time diagram series of detected planes */
    private static XYSeriesCollection        m_STimeCollection;
    /** collection holding all time diagram series of detected planes */
    private static XYSeriesCollection        m_CTimeCollection;
    /** collection holding all time diagram series of detected planes */
    private static XYSeriesCollection        m_ATimeCollection;
    /** collection holding all Sagittal plane intersections */
    private static XYSeriesCollection        m_SCollection;
    /** collection holding all Coronal plane intersections */
    private static XYSeriesCollection        m_CCollection;
    /** collection holding all Axial plane intersections */
    private static XYSeriesCollection        m_ACollection;
    /** collection holding the distance time diagram series */
    private static XYSeriesCollection        m_DistanceCollection;
    /** collection holding the angle time diagram series */
    private static XYSeriesCollection        m_AngleCollection;

    /** holding Time chart ChartPanels */
    private static ChartPanel        m_STimeChartPanel;
    private static ChartPanel        m_CTimeChartPanel;
    private static ChartPanel        m_ATimeChartPanel;
    /** holding scatter plot ChartPanels */
    private static ChartPanel        m_SChartPanel;
    private static ChartPanel        m_CChartPanel;
    private static ChartPanel        m_AChartPanel;
    /** holding distance and angle ChartPanel elements */
    private static ChartPanel        m_DistanceChartPanel;
    private static ChartPanel        m_AngleChartPanel;

    /** holding time diagram Plot elements */
    private static XYPlot            m_STimePlot;
    private static XYPlot            m_CTimePlot;
    private static XYPlot            m_ATimePlot;
    /** holding Plot elements of the 3 scatter plots */
    private static XYPlot            m_SPlot;
    private static XYPlot            m_CPlot;
    private static XYPlot            m_APlot;
    /** holding distance and angle diagram Plot elements */
    private static XYPlot            m_DistancePlot;
    private static XYPlot            m_AnglePlot;

    //
    // ANGLE MEASUREMENT FIELDS

    public enum PlotType {
        /**
         * Values ending in T and Distance and Angle are built by createLineChart; Sagittal,
         * Coronal and Axial by createScatterPlot.
         */
        SagittalT,
        CoronalT,
        AxialT,
        Sagittal,
        Axial,
        Coronal,
        Distance,
        Angle
    }

    // flag indicating that the initialization is taking place
    private boolean  m_SystemWork = true;
    // flag control to measure angle on the chart
    private boolean  m_IsMeasuringAngle = false;
    // flag control to measure angle.. ( alt is pressed   => angle to horizontal axis )
    //                               ( normal            => angle to vertical axis )
    private boolean  m_IsAngleMeasuredToVerticalAxis = true;
    // stores start point of measurement
    private Vector2d      m_AngleMeasStartPoint;
    // this series holds start and end points of the measurement in plot coordinate system
    private XYSeries                m_AngleMeasurementSeries;
    // this series holds reference straight line for vertical axis
    private XYSeries                m_ReferenceLineVertical;

    // key of the angle measurement series that is used in series collections
    private final String            m_KeyAngleMeasurementSeries = "angle";
    // key of the reference line series that is used in series collections
    private final String            m_KeyReferenceLineVerticalSeries = "refVertical";

    // formatter for displaying angle values
    private DecimalFormat           m_Format = new DecimalFormat( "0.00" );
    // anotation showing the angle degree value
    private XYTextAnnotation        m_AnnotationWhite = new XYTextAnnotation( "0 deg", 0, 0 );
    /**
     * The white text is the visible label and the black copy is its one-pixel shadow; both always
     * show the same angle text while moving.
     */
    private XYTextAnnotation        m_AnnotationBlack = new XYTextAnnotation( "0 deg", 0, 0 );

    // the currently measured chart panel is stored here
    private JFreeChart              m_CurrentChartMeasured = null;

    /**
     * The collections, plots and chart panels are static, so building another instance replaces
     * the charts every instance refers to. m_SystemWork stays true until all charts exist, so
     * dataset events fired during construction don't try to rescale axes.
     */
    public JTChartPanel( JawTrackingUI parentUI, JawTrackingController controller )
    {
        // store a reference to the parent UI object
        this.m_ParentUI = parentUI;
        // store a reference to controller object
        this.m_JTController = controller;

        // ----------------------------------------
        // Left screen allocation - POI TimeChart

        //
        // visual initialize main start time diagram of PPOI
        //
        // XYLineChart panel used to run up SagittalT diagram
        this.m_STimeChartPanel = new ChartPanel( createLineChart( PlotType.SagittalT ) );
        // XYLineChart panel used to run up CoronalT diagram
        this.m_CTimeChartPanel = new ChartPanel( createLineChart( PlotType.CoronalT ) );
        // XYLineChart panel used to run up AxialT diagram
        this.m_ATimeChartPanel = new ChartPanel( createLineChart( PlotType.AxialT ) );
        // remove right click popup menu items
        this.m_STimeChartPanel.setPopupMenu( null );
        this.m_CTimeChartPanel.setPopupMenu( null );
        this.m_ATimeChartPanel.setPopupMenu( null );
        // disable zooming
        this.m_STimeChartPanel.setMouseZoomable( false );
        this.m_CTimeChartPanel.setMouseZoomable( false );
        this.m_ATimeChartPanel.setMouseZoomable( false );
        
        this.m_AngleMeasurementSeries = new XYSeries( this.m_KeyAngleMeasurementSeries );
        this.m_ReferenceLineVertical = new XYSeries( this.m_KeyReferenceLineVerticalSeries );

        this.m_AnnotationWhite.setPaint( Color.WHITE );
        this.m_AnnotationWhite.setFont( new Font( "Dialog.plain", Font.BOLD, 12 ) );

        this.m_AnnotationBlack.setPaint( Color.BLACK );
        this.m_AnnotationBlack.setFont( new Font( "Dialog.plain", Font.BOLD, 12 ) );

        // ----------------------------------------
        // Bottom screen allocation - POI 3Views
        
        //
        // visual initialize main start scatterplot panels
        //
        // XYLineChart panel used to run up Sagittal diagram
        this.m_SChartPanel = new ChartPanel( createScatterPlot( PlotType.Sagittal ) );
        // XYLineChart panel used to run up Coronal diagram
        this.m_CChartPanel = new ChartPanel( createScatterPlot( PlotType.Coronal ) );
        // XYLineChart panel used to run up Axial diagram
        this.m_AChartPanel = new ChartPanel( createScatterPlot( PlotType.Axial ) );
        // remove right click popup menu items
        this.m_SChartPanel.setPopupMenu( null );
        this.m_CChartPanel.setPopupMenu( null );
        this.m_AChartPanel.setPopupMenu( null );
        
        // disable zooming
        this.m_CChartPanel.setMouseZoomable( false );
        this.m_AChartPanel.setMouseZoomable( false );
        this.m_SChartPanel.setMouseZoomable( false );
        
        // register as a listener for mouse events on chart panels
        this.m_CChartPanel.addChartMouseListener( this );
        this.m_SChartPanel.addChartMouseListener( this );
        this.m_AChartPanel.addChartMouseListener( this );
        
        // ----------------------------------------
        // Bottom screen allocation - Angle Distance
        
        // initialize distance chart panel ... used to display distance time diagram
        this.m_DistanceChartPanel = new ChartPanel( createLineChart( PlotType.Distance ) );
        // initialize angle chart panel ... used to display angle time diagram
        this.m_AngleChartPanel = new ChartPanel( createLineChart( PlotType.Angle ) );
        // remove default popup menu of ChartPanel elements
        this.m_DistanceChartPanel.setPopupMenu( null );
        this.m_AngleChartPanel.setPopupMenu( null );

        // disable zooming
        this.m_AngleChartPanel.setMouseZoomable( false );
        this.m_DistanceChartPanel.setMouseZoomable( false );
        
        // create main holding panels in case left screen
        this.m_SPanel = PanelFactory.createEmptyPanel( 1 );
        this.m_CPanel = PanelFactory.createEmptyPanel( 1 );
        this.m_APanel = PanelFactory.createEmptyPanel( 1 );

        this.m_STimePanel = PanelFactory.createEmptyPanel( 1 );
        this.m_CTimePanel = PanelFactory.createEmptyPanel( 1 );
        this.m_ATimePanel = PanelFactory.createEmptyPanel( 1 );

        this.m_DistancePanel = PanelFactory.createEmptyPanel( 1 );
        this.m_AnglePanel = PanelFactory.createEmptyPanel( 1 );
        
        // background color
        this.m_SPanel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
        this.m_CPanel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
        this.m_APanel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
        this.m_STimePanel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
        this.m_CTimePanel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
        this.m_ATimePanel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
        this.m_DistancePanel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
        this.m_AnglePanel.setBackground( UITools.DEFAULT_BACKGROUND_COLOR );
        
        // add created charts to parent panel
        this.m_STimePanel.add( this.m_STimeChartPanel );
        this.m_CTimePanel.add( this.m_CTimeChartPanel );
        this.m_ATimePanel.add( this.m_ATimeChartPanel );
        this.m_SPanel.add( this.m_SChartPanel );
        this.m_CPanel.add( this.m_CChartPanel );
        this.m_APanel.add( this.m_AChartPanel );

        // set charts visible
        this.m_STimeChartPanel.setVisible( true );
        this.m_CTimeChartPanel.setVisible( true );
        this.m_ATimeChartPanel.setVisible( true );
        this.m_SChartPanel.setVisible( true );
        this.m_CChartPanel.setVisible( true );
        this.m_AChartPanel.setVisible( true );
        
        // add created charts to parent panel
        this.m_DistancePanel.add( this.m_DistanceChartPanel );
        this.m_AnglePanel.add( this.m_AngleChartPanel );

        this.m_POIProjectionViewPanel = new GradientPanel();
        this.m_POIProjectionViewPanel.setLayout( new GridLayout( 1, 3 ) );
        // add charts to Charts Tab
        this.m_POIProjectionViewPanel.add( this.m_SPanel );
        this.m_POIProjectionViewPanel.add( this.m_CPanel );
        this.m_POIProjectionViewPanel.add( this.m_APanel );
        this.m_POIProjectionViewPanel.setVisible( true );

        this.m_POITimeViewPanel = new GradientPanel();
        this.m_POITimeViewPanel.setLayout( new GridLayout( 1, 3 ) );
        // add charts to Charts Tab
        this.m_POITimeViewPanel.add( this.m_STimePanel );
        this.m_POITimeViewPanel.add( this.m_CTimePanel );
        this.m_POITimeViewPanel.add( this.m_ATimePanel );
        // Only the projection view starts visible, matching the projection button that starts
        // selected.
        this.m_POITimeViewPanel.setVisible( false );

        this.m_AngleDistViewPanel = new GradientPanel();
        this.m_AngleDistViewPanel.setLayout( new GridLayout( 1, 2 ) );
        // add charts to Charts Tab
        this.m_AngleDistViewPanel.add( this.m_DistancePanel );
        this.m_AngleDistViewPanel.add( this.m_AnglePanel );
        this.m_AngleDistViewPanel.setVisible( false );

        // create buttons for charts
        this.m_ChartButtonPanel = this.createChartButtonPanel();
        this.m_ChartButtonPanel.setVisible( true );

        this.add( this.m_POIProjectionViewPanel );
        this.add( this.m_POITimeViewPanel );
        this.add( this.m_AngleDistViewPanel );
        this.add( this.m_ChartButtonPanel );

        // after creating charts set system work to false
        this.m_SystemWork = false;
    }

    /**
     * Every view gets the full size because only one of them is visible at a time.
     */
    public void setPanelSizes( Dimension size )
    {
        this.setPreferredSize( size );
        this.m_POIProjectionViewPanel.setPreferredSize( size );
        this.m_POITimeViewPanel.setPreferredSize( size );
        this.m_AngleDistViewPanel.setPreferredSize( size );
    }

    public void setPanelsVisibility( boolean isPOIProjectionViewVisible, boolean isPOITimeViewVisible, boolean isAngleDistViewVisible )
    {
        this.m_POIProjectionViewPanel.setVisible( isPOIProjectionViewVisible );
        this.m_POITimeViewPanel.setVisible( isPOITimeViewVisible );
        this.m_AngleDistViewPanel.setVisible( isAngleDistViewVisible );
    }

    // ---------------------------------------------------------------------------------------------------
    // Helper Methods
    // ---------------------------------------------------------------------------------------------------
    // ___________________
    // <helper methods>
    

    /**
     * creates a line chart with default settings
     * 
     * @return the chart
     */
    private static JFreeChart createLineChart( PlotType type )
    {
        String  axisName = ResImg3D.L_JT_CHART_LABEL_TIME;
        String  axisValue = "";
        String  diagTitle = "";
        JFreeChart result = null;
        
        if( type.equals(PlotType.SagittalT) )
        {
            axisValue = "X (mm)";
            m_STimeCollection = new XYSeriesCollection( null );
            result = ChartFactory.createXYLineChart( "Lateral", axisName, axisValue, m_STimeCollection, PlotOrientation.VERTICAL, true, true, false );
            
            m_STimePlot = result.getXYPlot();
        }
        else if( type.equals(PlotType.CoronalT) )
        {
            axisValue = "Y (mm)";
            m_CTimeCollection = new XYSeriesCollection( null );
            result = ChartFactory.createXYLineChart( "AP", axisName, axisValue, m_CTimeCollection, PlotOrientation.VERTICAL, true, true, false );

            m_CTimePlot = result.getXYPlot();
        }
        else if( type.equals(PlotType.AxialT) )
        {
            axisValue = "Z (mm)";
            m_ATimeCollection = new XYSeriesCollection( null );
            result = ChartFactory.createXYLineChart( "Sup-Inf", axisName, axisValue, m_ATimeCollection, PlotOrientation.VERTICAL, true, true, false );

            m_ATimePlot = result.getXYPlot();
        }
        else if( type.equals(PlotType.Distance) )
        {
            diagTitle = ResImg3D.L_DISTANCE;
            axisName = ResImg3D.L_JT_CHART_LABEL_TIME;
            axisValue = ResImg3D.L_JT_CHART_LABEL_LENGTH + " (mm)";
            m_DistanceCollection = new XYSeriesCollection( null );
            result = ChartFactory.createXYLineChart( diagTitle, axisName, axisValue, m_DistanceCollection, PlotOrientation.VERTICAL, true, true, false );
            
            m_DistancePlot = result.getXYPlot();
        }
        else // PType.Angle
        {
            diagTitle = ResImg3D.L_ANGLE;
            axisName = ResImg3D.L_JT_CHART_LABEL_TIME;
            axisValue = ResImg3D.L_JT_CHART_LABEL_ANGLE + " °";
            m_AngleCollection = new XYSeriesCollection( null );
            result = ChartFactory.createXYLineChart( diagTitle, axisName, axisValue, m_AngleCollection, PlotOrientation.VERTICAL, true, true, false );

            m_AnglePlot = result.getXYPlot();
        }
        result.setBackgroundPaint(new GradientPaint(0f, 0f, JawTrackingUI.m_GradientTopColor, 0f, 200f, JawTrackingUI.m_GradientBottomColor ));
        
        // take care of legend color
        result.getLegend().setBackgroundPaint( new GradientPaint(0f, 0f, JawTrackingUI.m_GradientTopColor, 0f, 200f, JawTrackingUI.m_GradientBottomColor ));
        result.getLegend().setFrame( BlockBorder.NONE );
        result.getLegend().setItemPaint( LAFConstants.WHITE69 );

        // set white color background of chart
        result.getXYPlot().setBackgroundAlpha( 0.5f );
        result.getXYPlot().setBackgroundPaint( Color.WHITE );
        result.getXYPlot().setOutlinePaint( Color.BLACK );

        // take care of axis labels color
        result.getTitle().setPaint( LAFConstants.WHITE69 );
        NumberAxis domainAxis = (NumberAxis) result.getXYPlot().getDomainAxis();
        domainAxis.setAutoRange( true );
        // The time axis shows a sliding window of the last 10 time units, not the whole recording.
        domainAxis.setFixedAutoRange( 10.0 );
        domainAxis.setLabelPaint( LAFConstants.WHITE69 );
        domainAxis.setTickLabelPaint( LAFConstants.WHITE69 );
        NumberAxis rangeAxis = (NumberAxis) result.getXYPlot().getRangeAxis();
        rangeAxis.setAutoRange( true );
        // The value axis may exclude zero but never spans less than 5, so small jitter isn't
        // magnified.
        rangeAxis.setAutoRangeIncludesZero( false );
        rangeAxis.setAutoRangeMinimumSize(5.0);
        rangeAxis.setLabelPaint( LAFConstants.WHITE69 );
        rangeAxis.setTickLabelPaint( LAFConstants.WHITE69 );

        return result;
    }

    /**
     * creates a scatter plot with default settings
     * 
     * @return the chart
     */
    public JFreeChart createScatterPlot(PlotType type)
    {
        String axisXLabel = "";
        String axisYLabel = "";
        String  diagTitle = "";
        Image planeImage = null;
        ImageTextTitle title = null;

        JFreeChart result = null;

        if( type.equals(PlotType.Sagittal) )
        {
            // create planeImage
            planeImage = ResImg3D.loadImage( "i_skull_left_32.png" );
            title = new ImageTextTitle( planeImage, ResImg3D.L_SAGITTAL );

            axisXLabel = "Y (mm)";
            axisYLabel = "Z (mm)";

            m_SCollection = new XYSeriesCollection( null );
            // The override rescales the axes before the plot processes the change, so the new
            // bounds are used in the same repaint. Lines only, no shapes.
            this.m_SPlot = new XYPlot( m_SCollection, new NumberAxis(axisXLabel), new NumberAxis(axisYLabel), new XYLineAndShapeRenderer(true, false) )
            {
                public void datasetChanged(DatasetChangeEvent event)
                {
                    JTChartPanel.this.updateScatterPlotAxes(this);
                    super.datasetChanged(event);
                }
            };
            this.m_SPlot.setOrientation( PlotOrientation.VERTICAL );
            
            result = new JFreeChart( null, JFreeChart.DEFAULT_TITLE_FONT, m_SPlot, true );
            ChartFactory.getChartTheme().apply(result);
            result.addSubtitle( title );
        }
        else if( type.equals(PlotType.Coronal) )
        {
            // create planeImage
            planeImage = ResImg3D.loadImage( "i_skull_front_32.png" );
            title = new ImageTextTitle( planeImage, ResImg3D.L_CORONAL );
            
            axisXLabel = "X (mm)";
            axisYLabel = "Z (mm)";
            
            m_CCollection = new XYSeriesCollection( null );
            this.m_CPlot = new XYPlot( m_CCollection, new NumberAxis(axisXLabel), new NumberAxis(axisYLabel), new XYLineAndShapeRenderer(true, false) )
            {
                public void datasetChanged(DatasetChangeEvent event)
                {
                    JTChartPanel.this.updateScatterPlotAxes(this);
                    super.datasetChanged(event);
                }
            };
            this.m_CPlot.setOrientation( PlotOrientation.VERTICAL );
            
            result = new JFreeChart( null, JFreeChart.DEFAULT_TITLE_FONT, m_CPlot, true );
            ChartFactory.getChartTheme().apply(result);
            result.addSubtitle( title );
        }
        else if( type.equals(PlotType.Axial) )
        {
            // create planeImage
            planeImage = ResImg3D.loadImage( "i_skull_bottom_32.png" );
            title = new ImageTextTitle( planeImage, ResImg3D.L_AXIAL );
            
            axisXLabel = "X (mm)";
            axisYLabel = "Y (mm)";

            m_ACollection = new XYSeriesCollection( null );
            this.m_APlot = new XYPlot( m_ACollection, new NumberAxis(axisXLabel), new NumberAxis(axisYLabel), new XYLineAndShapeRenderer(true, false) )
            {
                public void datasetChanged( DatasetChangeEvent event )
                {
                    JTChartPanel.this.updateScatterPlotAxes(this);
                    super.datasetChanged(event);
                }
            };
            this.m_APlot.setOrientation( PlotOrientation.VERTICAL );
            
            result = new JFreeChart( null, JFreeChart.DEFAULT_TITLE_FONT, this.m_APlot, true );
            ChartFactory.getChartTheme().apply(result);
            result.addSubtitle( title );
        }

        result.getLegend().setBackgroundPaint( new GradientPaint(0f, 0f, JawTrackingUI.m_GradientTopColor, 0f, 200f, JawTrackingUI.m_GradientBottomColor ));
        result.getLegend().setFrame( BlockBorder.NONE );
        result.getLegend().setItemPaint( LAFConstants.WHITE69 );
        result.setBackgroundPaint( new GradientPaint(0f, 0f, JawTrackingUI.m_GradientTopColor, 0f, 200f, JawTrackingUI.m_GradientBottomColor ));

        // set plot background and outline
        result.getXYPlot().setBackgroundAlpha( 0.5f );
        result.getXYPlot().setBackgroundPaint( Color.WHITE );
        result.getXYPlot().setOutlinePaint( Color.BLACK );

        // set axis labels color
        NumberAxis axis = (NumberAxis) result.getXYPlot().getDomainAxis();
        axis.setLabelPaint ( LAFConstants.WHITE69 );
        axis.setTickLabelPaint ( LAFConstants.WHITE69 );

        axis = (NumberAxis) result.getXYPlot().getRangeAxis();
        axis.setLabelPaint ( LAFConstants.WHITE69 );
        axis.setTickLabelPaint ( LAFConstants.WHITE69 );

        return result;
    }

    /**
     * The incoming plot is a ScatterPlot object and this object will be resized if necessary, so that
     * actual 1mm is represented by a squared area. So the code will modify the XYPlot's Domain and Range
     * bounds that a 1mm data unit is represented as a square.
     * 
     * @param xyPlot the ScatterPlot object to resize
     */
    private void updateScatterPlotAxes(XYPlot xyPlot)
    {
        if( this.m_SystemWork )
        {
            return;
        }

        // do not change chart panel axes while measuring angle
        if( this.m_CurrentChartMeasured != null )
        {
            return;
        }
        
        // have to check if any angular measurement or reference line is on the plot
        this.clearChartsFromAngleMeasurementObjects();

        XYPlot plot = null;
        ChartPanel panel = null;
        Range yRange = null;
        Range xRange = null;
        double xLb = -05.00d;
        double xUb = 05.00d;
        double yLb = -05.00d;
        double yUb = 05.00d;

        // Only the three scatter plots are handled; any other plot leaves panel null and returns
        // below, so the time, distance and angle charts are never rescaled here.
        if( xyPlot.equals( m_SPlot ) )
        {
            plot = m_SPlot;
            panel = m_SChartPanel;
            // getRangeBounds(false) and getDomainBounds(false) return null when the collection
            // holds no items. The ±5 defaults then give a 10 mm square window around the origin.
            yRange = m_SCollection.getRangeBounds( false );
            xRange = m_SCollection.getDomainBounds( false );
        }
        else if( xyPlot.equals( m_CPlot ) )
        {
            plot = m_CPlot;
            panel = m_CChartPanel;
            yRange = m_CCollection.getRangeBounds( false );
            xRange = m_CCollection.getDomainBounds( false );
        }
        else if( xyPlot.equals(m_APlot ) )
        {
            plot = m_APlot;
            panel = m_AChartPanel;
            yRange = m_ACollection.getRangeBounds( false );
            xRange = m_ACollection.getDomainBounds( false );
        }
        
        if( panel == null || plot == null )
        {
            return;
        }

        // default values of bounds are kept if there are no series or values
        if( yRange != null && xRange != null )
        {
            double rangeLower = yRange.getLowerBound() - 1;
            double rangeUpper = yRange.getUpperBound() + 1;
            double domainLower = xRange.getLowerBound() - 1;
            double domainUpper = xRange.getUpperBound() + 1;

            // if displayed data area is more than 10 units either horizontal or vertical
            // use this range as it is
            if( ( rangeUpper - rangeLower ) > 10 || ( domainUpper - domainLower ) > 10 )
            {
                yLb = rangeLower;
                yUb = rangeUpper;
                xLb = domainLower;
                xUb = domainUpper;
            }
            // else shift the 10 unit window so that it contains the data
            else
            {
                // The window is always 10 mm wide in this branch; only its position moves. The
                // upper check runs second, so it wins if both sides overflow, which a span of at
                // most 10 can only do at the edges.
                if( rangeLower < -05.0d )
                {
                    yLb = rangeLower;
                    yUb = rangeLower + 10.0d;
                }
                if( rangeUpper > 05.0d )
                {
                    yUb = rangeUpper;
                    yLb = rangeUpper - 10.0d;
                }
                if( domainLower < -05.0d )
                {
                    xLb = domainLower;
                    xUb = domainLower + 10.0d;
                }
                if( domainUpper > 05.0d )
                {
                    xUb = domainUpper;
                    xLb = domainUpper - 10.0d;
                }
            }
        }

        java.awt.geom.Rectangle2D dataArea = panel.getChartRenderingInfo().getPlotInfo().getDataArea();
        double dataWidth = dataArea.getWidth();
        double dataHeight = dataArea.getHeight();
        double dataRatio = 0.0d;
        // take care of landscape dimensioned cube
        if( dataWidth > dataHeight )
        {
            dataRatio = dataWidth / dataHeight;
            //take care bounds for landscape
            // bound values for y are preferred and starting values
            double rangeLength = ( yUb - yLb ) * dataRatio;
            double domainLength = xUb - xLb;

            double domainOffset = ( rangeLength - domainLength ) / 2.0d;
            // The (int) cast truncates toward zero. Any |domainOffset * dataWidth| below 1 returns
            // without setting any bound, so the axes keep their previous values even if the data
            // has moved.
            int pixOffset = (int) ( domainOffset * dataWidth );

            // if the horizontal range would determine less than 1 pixel
            if( pixOffset == 0 )
            {
                return;
            }

            // A negative offset means x needs more room than y allows, so y is padded instead.
            // Example: at 600x300 px with y -5..5 and x -20..20, y is widened by 5 on each side to
            // -10..10. That gives 15 px per mm on both axes.
            if( domainOffset < 0.0d )
            {
                rangeLength = ( xUb - xLb ) / dataRatio;
                domainLength = yUb - yLb;
                double rangeOffset = ( rangeLength - domainLength ) / 2.0d;
                
                xyPlot.getRangeAxis().setLowerBound( yLb - rangeOffset );
                xyPlot.getRangeAxis().setUpperBound( yUb + rangeOffset );
                xyPlot.getDomainAxis().setLowerBound( xLb );
                xyPlot.getDomainAxis().setUpperBound( xUb );
            }
            else
            {
                xyPlot.getRangeAxis().setLowerBound( yLb );
                xyPlot.getRangeAxis().setUpperBound( yUb );
                xyPlot.getDomainAxis().setLowerBound( xLb - domainOffset );
                xyPlot.getDomainAxis().setUpperBound( xUb + domainOffset );
            }
        }
        // take care of portrait dimensioned cube
        else if( dataHeight > dataWidth )
        {
            dataRatio = dataHeight / dataWidth;
            //take care bounds for portrait
            // bound values for x are preferred and starting values
            double rangeLength = ( xUb - xLb ) * dataRatio;
            double domainLength = yUb - yLb;

            double rangeOffset = ( rangeLength - domainLength ) / 2.0d;
            int pixOffset = (int) ( rangeOffset * dataHeight );

            // if the vertical range would determine less than 1 pixel
            if( pixOffset == 0 )
            {
                return;
            }

            // Mirror of the landscape case: x is padded when y needs more room than x allows.
            if( rangeOffset < 0 )
            {
                rangeLength = ( yUb - yLb ) / dataRatio;
                domainLength = xUb - xLb;
                double domainOffset = ( rangeLength - domainLength ) / 2.0d;
                
                xyPlot.getRangeAxis().setLowerBound( yLb );
                xyPlot.getRangeAxis().setUpperBound( yUb );
                xyPlot.getDomainAxis().setLowerBound( xLb - domainOffset );
                xyPlot.getDomainAxis().setUpperBound( xUb + domainOffset );
            }
            else
            {
                xyPlot.getRangeAxis().setLowerBound( yLb - rangeOffset );
                xyPlot.getRangeAxis().setUpperBound( yUb + rangeOffset );
                xyPlot.getDomainAxis().setLowerBound( xLb );
                xyPlot.getDomainAxis().setUpperBound( xUb );
            }
        }
    }

    /**
     * The three mode buttons act as one radio group: selecting one hides the other views,
     * deselects the other two buttons and clears the charts. Deselecting the active one does
     * nothing, so the visible view stays. The list order is the top-to-bottom order of the column.
     */
    protected JPanel createChartButtonPanel()
    {
        LinkedList<AbstractButton> buttonList = new LinkedList<AbstractButton>();
        Action action = null;
        boolean isToggle = true;
        
        // - POI PROJECTION MODE
        // - POI TIME DIAGRAM VIEW
        // - ANGLE/DISTANCE MODE
        // - resets charts on screen
        // - TOGGLE COORDINATE SYSTEM VISIBILITY
        // - Measure angle

        // ___________________
        // POI PROJECTION MODE
        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                if( m_POIProjectionModeButton.isSelected() )
                {
                    setPanelsVisibility(true, false, false);
                    m_POITimeModeButton.setSelected(false);
                    m_AngleDistanceModeButton.setSelected(false);

                    m_ParentUI.clearChartsAndResetTimer();
                }
            }
        };        
        isToggle = true;
        m_POIProjectionModeButton = (JToggleButton) ButtonFactory.createButton( action, ResImg3D.loadIcon("i_chartmeas_plane.png"), ResImg3D.loadIcon("i_chartmeas_plane_s.png"), ResImg3D.loadIcon("i_chartmeas_plane_s.png"), ResImg3D.L_JT_SHOW_POI_ON_PLANE, isToggle, null);
        m_POIProjectionModeButton.setEnabled(true);
        m_POIProjectionModeButton.setSelected(true);
        buttonList.add(m_POIProjectionModeButton);
        UsageTrackingTools.register( m_POIProjectionModeButton, "ResImg3D.L_JT_SHOW_POI_ON_PLANE" );
        
        // ________________
        // POI TIME DIAGRAM
        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                if( m_POITimeModeButton.isSelected() )
                {
                    // set both panels visible according to selection
                    setPanelsVisibility(false, true, false);
                    m_POIProjectionModeButton.setSelected(false);
                    m_AngleDistanceModeButton.setSelected(false);
                    // after changing chart type, reset the time and all chart data from the controller
                    // take care of clearing current measurement also
                    m_ParentUI.clearChartsAndResetTimer();
                }

            }
        };
        isToggle = true;
        m_POITimeModeButton = (JToggleButton) ButtonFactory.createButton( action, ResImg3D.loadIcon("i_chartmeas_move.png"), ResImg3D.loadIcon("i_chartmeas_move_s.png"), ResImg3D.loadIcon("i_chartmeas_move_s.png"), ResImg3D.L_JT_SHOW_POI, isToggle, null);
        m_POITimeModeButton.setEnabled(true);
        m_POITimeModeButton.setSelected(false);
        buttonList.add(m_POITimeModeButton);
        UsageTrackingTools.register( m_POITimeModeButton, "ResImg3D.L_JT_SHOW_POI" );

        // _____________________
        // ANGLE/DISTANCE MODE
        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                if( m_AngleDistanceModeButton.isSelected() )
                {
                    setPanelsVisibility(false, false, true);
                    m_POITimeModeButton.setSelected(false);
                    m_POIProjectionModeButton.setSelected(false);

                    m_ParentUI.clearChartsAndResetTimer();
                }
            }
        };        
        isToggle = true;
        m_AngleDistanceModeButton = (JToggleButton) ButtonFactory.createButton( action, ResImg3D.loadIcon("i_chartmeas_angle.png"), ResImg3D.loadIcon("i_chartmeas_angle_s.png"), ResImg3D.loadIcon("i_chartmeas_angle_s.png"), ResImg3D.L_JT_SHOW_ANGLE_AND_DISTANCE, isToggle, null);
        m_AngleDistanceModeButton.setEnabled(true);
        m_AngleDistanceModeButton.setSelected(false);
        buttonList.add(m_AngleDistanceModeButton);
        UsageTrackingTools.register( m_AngleDistanceModeButton, "ResImg3D.L_JT_SHOW_ANGLE_AND_DISTANCE" );

        // ___________
        // RESET MODE
        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Reset is ignored while recording is on.
                if( m_ParentUI.m_RecordButton != null && m_ParentUI.m_RecordButton.isSelected() )
                {
                    return;
                }
                
                if( m_JTController.hasMeasurements() )
                {
                    m_ParentUI.clearChartsAndResetTimer();
                }
            }
        };
        // The cast below depends on isToggle being false here; the measure button later relies on
        // it being true again.
        isToggle = false;
        m_ResetChartsButton = (JButton) ButtonFactory.createButton( action, ResImg3D.loadIcon("i_graf_reset.png"), ResImg3D.loadIcon("i_graf_reset_s.png"), ResImg3D.loadIcon("i_graf_reset_s.png"), ResImg3D.L_JT_RESET_CHARTS, isToggle, null);
        buttonList.add(m_ResetChartsButton);
        UsageTrackingTools.register( m_ResetChartsButton, "ResImg3D.L_JT_RESET_CHARTS" );

        // ______________
        // COORDINATE VISIBILITY MODE
        action = new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                // get mask
                BitSet coordinateMask = m_ParentUI.m_MeasCoordinateSwitch.getChildMask();
                if( m_ShowMeasCoordinateSystemButton.isSelected() )
                {
                    coordinateMask.set(0, true );
                }
                else
                {
                    coordinateMask.set(0, false );
                }
                
                // store mask
                m_ParentUI.m_MeasCoordinateSwitch.setChildMask(coordinateMask);
            }
        };        
        isToggle = true;
        m_ShowMeasCoordinateSystemButton = (JToggleButton) ButtonFactory.createButton( action, ResImg3D.loadIcon("i_plane_xyz.png"), ResImg3D.loadIcon("i_plane_xyz_s.png"), ResImg3D.loadIcon("i_plane_xyz_s.png"), ResImg3D.L_JT_MEAS_COORDINATE_SYSTEM, isToggle, null);
        buttonList.add(m_ShowMeasCoordinateSystemButton);
        m_ShowMeasCoordinateSystemButton.setSelected(false);
        
        UsageTrackingTools.register( m_ShowMeasCoordinateSystemButton, "ResImg3D.L_JT_MEAS_COORDINATE_SYSTEM" );

        // ________
        // MEASURE ANGLE MODE
        action = new AbstractAction()
        {
            // Either toggle direction ends a running measurement and removes its line, reference
            // line and labels.
            public void actionPerformed(ActionEvent e)
            {
                m_IsMeasuringAngle = false;
                clearChartsFromAngleMeasurementObjects();
                m_CurrentChartMeasured = null;
            }
        };
        // isToggle is still true from the coordinate button block, which the JToggleButton cast
        // depends on.
        m_MeasureModeButton = (JToggleButton) ButtonFactory.createButton( action, ResImg.loadIcon("i_angle_32.png"), ResImg.loadIcon("i_angle_32_s.png"), ResImg.loadIcon("i_angle_32_s.png"), ResImg3D.L_JT_MEASURE_ANGLE_IN_2D_GRAPH, isToggle, null);
        // Measuring is enabled from the start.
        m_MeasureModeButton.setSelected( true );
        buttonList.add( m_MeasureModeButton );
        UsageTrackingTools.register( m_MeasureModeButton, "ResImg3D.L_JT_MEASURE_ANGLE_IN_2D_GRAPH" );

        // create panel containing the created buttons
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout( new BoxLayout( buttonPanel, BoxLayout.Y_AXIS ) );
        buttonPanel.setAlignmentX( (float) 0.5 );
        buttonPanel.setAlignmentY( (float) 0.0 );
        buttonPanel.setBorder( javax.swing.BorderFactory.createEmptyBorder() );
        buttonPanel.setOpaque( false );
        buttonPanel.setPreferredSize( new Dimension(60, 300) );

        // fill panel with buttons
        buttonPanel.add( Box.createVerticalStrut( 8 ) );
        for( AbstractButton b : buttonList )
        {
            b.setAlignmentX( (float) 0.5 );
            buttonPanel.add( b );
            buttonPanel.add( Box.createVerticalStrut( 8 ) );
        }

        // return button panel for chart panels
        return buttonPanel;
    }

    // ____________________
    // <helper methods>
    // ---------------------------------------------------------------------------------------------------
    // END Helper Methods
    // ---------------------------------------------------------------------------------------------------

    /**
     * Clears all charts and adds again the series of all visible measurements of the controller,
     * then resets the axes of the scatter plots.
     */
    public void resetCharts()
    {
        // if no measurements are supplied return control
        if( !this.m_JTController.hasMeasurements() )
        {
            return;
        }

        // create all series
        this.removeAllMeasurements();
        for( SurfaceMeasurement meas : this.m_JTController.getMeasurements() )
        {
            // add supplied measurement to its labeled series
            MeasurementSeries series = meas.getSeries();

            // if measurement visibility is turned off don't display it
            if( !meas.getCAnnotation().isVisible() )
            {
                continue;
            }

            // if series of measurement is PPOI
            if( series instanceof SeriesPointOfInterest )
            {
                // All six point-of-interest collections receive their series in the same order, so
                // index i refers to the same measurement in each. removeMeasurement and
                // updateMeasurementColor depend on that.
                this.m_STimeCollection.addSeries( series.getTimeSeriesX() );
                this.m_CTimeCollection.addSeries( series.getTimeSeriesY() );
                this.m_ATimeCollection.addSeries( series.getTimeSeriesZ() );
                this.m_SCollection.addSeries( series.getSeriesX() );
                this.m_CCollection.addSeries( series.getSeriesY() );
                this.m_ACollection.addSeries( series.getSeriesZ() );
            }
            // if series of measurement is a Distance
            if( series instanceof SeriesDistance )
            {
                this.m_DistanceCollection.addSeries( series.getSeriesDistance() );
            }
            // if series of measurement is Angle
            if( series instanceof SeriesAngle )
            {
                this.m_AngleCollection.addSeries( series.getSeriesAngle() );
            }
        }

        this.resetAxes();
    }
    
    /**
     * Resets the axes of all scatter plots while the projection view is visible. Their domain and range
     * are fit to incorporate all points. If there are no data points the view is
     * <code>(-05.0 &lt; domainValue &lt;05.0)</code> and <code>(-05.0 &lt; rangeValue &lt;05.0)</code>.
     */
    private void resetAxes()
    {
        // The scatter axes are rescaled only while the projection view is shown.
        if( m_POIProjectionViewPanel.isVisible() )
        {
            // take care of scatter plot - Sagittal
            this.resetEqualAxesPlot( m_SPlot );
            // take care of scatter plot - Coronal
            this.resetEqualAxesPlot( m_CPlot );
            // take care of scatter plot - Axial
            this.resetEqualAxesPlot( m_APlot );
        }
    }

    /**
     * Helper method for resetAxes(). It changes colors of axes labels and tick labels and then it
     * calls updateScatterPlotAxes() to change the range and domain values.
     * 
     * @param plot the scatter plot to reset
     */
    private void resetEqualAxesPlot( XYPlot plot )
    {
        // ----------------------------------------------------------------
        // change colors of axes labels and tick labels to WHITE69 color

        NumberAxis axis = (NumberAxis) plot.getDomainAxis();
        axis.setLabelPaint( LAFConstants.WHITE69 );
        axis.setTickLabelPaint( LAFConstants.WHITE69 );

        axis = (NumberAxis) plot.getRangeAxis();
        axis.setLabelPaint( LAFConstants.WHITE69 );
        axis.setTickLabelPaint( LAFConstants.WHITE69 );

        // -------------------------------------------
        // call updateScatterPlotAxes to adjust the range

        this.updateScatterPlotAxes( plot );
    }

    public void addMeasurement( SurfaceMeasurement meas )
    {
        MeasurementSeries series = meas.getSeries();

        // take care of keys ... if user has changed name
        series.updateSeriesKey();
        // check if there is already a measurement existing and it must be removed in case that
        this.removeMeasurement( meas );

        // if measurement should be not visible do not display it
        if( !meas.getCAnnotation().isVisible() )
        {
            return;
        }
        
        // if series of measurement is PPOI
        if( series instanceof SeriesPointOfInterest )
        {
            this.m_STimeCollection.addSeries( meas.getSeries().getTimeSeriesX() );
            this.m_CTimeCollection.addSeries( meas.getSeries().getTimeSeriesY() );
            this.m_ATimeCollection.addSeries( meas.getSeries().getTimeSeriesZ() );
            this.m_SCollection.addSeries( meas.getSeries().getSeriesX() );
            this.m_CCollection.addSeries( meas.getSeries().getSeriesY() );
            this.m_ACollection.addSeries( meas.getSeries().getSeriesZ() );
        }
        // if series of measurement is Distance
        if( series instanceof SeriesDistance )
        {
            this.m_DistanceCollection.addSeries( meas.getSeries().getSeriesDistance() );
        }
        // if series of measurement is Angle
        if( series instanceof SeriesAngle )
        {
            this.m_AngleCollection.addSeries( meas.getSeries().getSeriesAngle() );
        }
    }

    public void removeMeasurement( SurfaceMeasurement measurement )
    {
        MeasurementSeries series = measurement.getSeries();

        if( series instanceof SeriesPointOfInterest )
        {
            // check if passed series measurement is already inserted in collection
            for( int seriesIndex = 0; seriesIndex < this.m_SCollection.getSeriesCount(); seriesIndex++ )
            {
                // get the key of the series
                Comparable seriesKey = this.m_SCollection.getSeriesKey( seriesIndex );

                // The match is found by the X series key in the sagittal collection, and the same
                // index is then removed from all six collections. This relies on their parallel
                // order.
                if( seriesKey.equals( series.getSeriesX().getKey() ) )
                {
                    // time sagittal
                    this.m_STimeCollection.removeSeries( seriesIndex );
                    // time coronal
                    this.m_CTimeCollection.removeSeries( seriesIndex );
                    // time axial
                    this.m_ATimeCollection.removeSeries( seriesIndex );
                    // remove sagittal
                    this.m_SCollection.removeSeries( seriesIndex );
                    // remove coronal
                    this.m_CCollection.removeSeries( seriesIndex );
                    // remove axial
                    this.m_ACollection.removeSeries( seriesIndex );
                }
            }
        }

        if( series instanceof SeriesDistance )
        {
            // check if passed SeriesDistance measurement is already inserted in collection
            for( int seriesIndex = 0; seriesIndex < this.m_DistanceCollection.getSeriesCount(); seriesIndex++ )
            {
                // get the key of the series
                Comparable seriesKey = this.m_DistanceCollection.getSeriesKey( seriesIndex );

                if( seriesKey.equals( series.getSeriesDistance().getKey() ) )
                {
                    // remove the series
                    this.m_DistanceCollection.removeSeries( seriesIndex );
                }
            }
        }

        // if series of measurement is Angle
        if( series instanceof SeriesAngle )
        {
            // check if passed SeriesAngle measurement is already inserted in collection
            for( int seriesIndex = 0; seriesIndex < this.m_AngleCollection.getSeriesCount(); seriesIndex++ )
            {
                // get the key of the series
                Comparable seriesKey = this.m_AngleCollection.getSeriesKey( seriesIndex );

                if( seriesKey.equals( series.getSeriesAngle().getKey() ) )
                {
                    // remove the series
                    this.m_AngleCollection.removeSeries( seriesIndex );
                }
            }
        }
    }
    
    public void removeAllMeasurements()
    {
        // remove all series
        this.m_STimeCollection.removeAllSeries();
        this.m_CTimeCollection.removeAllSeries();
        this.m_ATimeCollection.removeAllSeries();
        this.m_SCollection.removeAllSeries();
        this.m_CCollection.removeAllSeries();
        this.m_ACollection.removeAllSeries();
        this.m_DistanceCollection.removeAllSeries();
        this.m_AngleCollection.removeAllSeries();
    }

    public void updateMeasurementColor( ArrayList<SurfaceMeasurement> measurements )
    {
        // ** PPOI ** 
        // set color to all series of all points
        // take care only for series that are on the table if name exactly matches
        final DeviationRenderer rendererX = new DeviationRenderer( true, false );
        final DeviationRenderer rendererY = new DeviationRenderer( true, false );
        final DeviationRenderer rendererZ = new DeviationRenderer( true, false );
        // set colors for all series of all plots
        for( int seriesIndex = 0; seriesIndex < this.m_SCollection.getSeriesCount(); seriesIndex++ )
        {
            Comparable seriesKey = this.m_SCollection.getSeriesKey( seriesIndex );
            
            for( SurfaceMeasurement meas : measurements )
            {
                if( meas.getCAnnotation().getType() == 61 && seriesKey.equals( meas.getSeries().getSeriesX().getKey() ) )
                {
                    rendererX.setSeriesPaint( seriesIndex, meas.getCAnnotation().getColor() );
                    rendererY.setSeriesPaint( seriesIndex, meas.getCAnnotation().getColor() );
                    rendererZ.setSeriesPaint( seriesIndex, meas.getCAnnotation().getColor() );

                    // set PPOI time diagrams renderers
                    this.m_STimePlot.setRenderer( rendererX );
                    this.m_CTimePlot.setRenderer( rendererY );
                    this.m_ATimePlot.setRenderer( rendererZ );
                    // set PPOI scatter plots renderers
                    this.m_SPlot.setRenderer( rendererX );
                    this.m_CPlot.setRenderer( rendererY );
                    this.m_APlot.setRenderer( rendererZ );
                }
            }
        }
        
        // ** DISTANCE **
        // take care only for series that are on the table if name exactly matches
        final DeviationRenderer rendererDistance = new DeviationRenderer( true, false );
        for( int seriesIndex = 0; seriesIndex < this.m_DistanceCollection.getSeriesCount(); seriesIndex++ )
        {
            Comparable seriesKey = this.m_DistanceCollection.getSeriesKey( seriesIndex );
            
            for( SurfaceMeasurement meas : measurements )
            {
                if( meas.getCAnnotation().getType() == 62 && seriesKey.equals( meas.getSeries().getSeriesDistance().getKey() ) )
                {
                    rendererDistance.setSeriesPaint( seriesIndex, meas.getCAnnotation().getColor() );
                    
                    // set renderer of distance time diagram
                    this.m_DistancePlot.setRenderer( rendererDistance );
                }
            }
        }

        // ** ANGLE **
        final DeviationRenderer rendererAngle = new DeviationRenderer( true, false );
        // take care only for series that are on the table if name exactly matches
        for( int seriesIndex = 0; seriesIndex < this.m_AngleCollection.getSeriesCount(); seriesIndex++ )
        {
            Comparable seriesKey = this.m_AngleCollection.getSeriesKey( seriesIndex );
            
            for( SurfaceMeasurement meas : measurements )
            {
                if( meas.getCAnnotation().getType() == 63 && seriesKey.equals( meas.getSeries().getSeriesAngle().getKey() ) )
                {
                    rendererAngle.setSeriesPaint( seriesIndex, meas.getCAnnotation().getColor() );
                    
                    // set renderer of angle time diagram
                    this.m_AnglePlot.setRenderer( rendererAngle );
                }
            }
        }
    }

    /**
     * Re-adding the measurement is what updates its series key, and so its legend text.
     */
    public void updateMeasurementText( SurfaceMeasurement meas )
    {
        this.addMeasurement( meas );
    }

    /**
     * Compares by identity and returns null for any chart that is not one of the three scatter
     * charts.
     */
    private ChartPanel getOwnerPanelOf(JFreeChart chart)
    {
        if(m_SChartPanel.getChart() == chart)
        {
            return m_SChartPanel;
        }
        if(m_CChartPanel.getChart() == chart)
        {
            return m_CChartPanel;
        }
        if( m_AChartPanel.getChart() == chart)
        {
            return m_AChartPanel;
        }
        return null;
    }

    /**
     * Precondition: m_CurrentChartMeasured must already be set, as the click handler does before
     * calling this. The dataset changes fired by the additions below then hit the early return in
     * updateScatterPlotAxes and don't rescale the plot.
     */
    private void onAngleMeasurementStarted()
    {
        // Clearing first guarantees the shared series and annotations sit in at most one
        // collection and plot at a time.
        clearChartsFromAngleMeasurementObjects();

        if( m_CurrentChartMeasured == null )
        {
            return;
        }

        XYPlot currentPlot = null;
        XYSeriesCollection currentCollection = null;

        if( m_CurrentChartMeasured == m_AChartPanel.getChart() ) // On Axial chart
        {
            currentCollection = m_ACollection;
            currentPlot = m_APlot;

        }
        else if( m_CurrentChartMeasured == m_CChartPanel.getChart() ) // On Coronal chart
        {
            currentCollection = m_CCollection;
            currentPlot = m_CPlot;

        }
        else if( m_CurrentChartMeasured == m_SChartPanel.getChart() ) // On Sagittal chart
        {
            currentCollection = m_SCollection;
            currentPlot = m_SPlot;
        } else
        {
            return;
        }

        // Both series are appended after all measurement series, so the indices of the
        // point-of-interest series and their colours are not shifted.
        currentCollection.addSeries( m_AngleMeasurementSeries );
        currentCollection.addSeries( m_ReferenceLineVertical );
        // Black is added before white so the white text is drawn on top of its shadow.
        currentPlot.addAnnotation( m_AnnotationBlack );
        currentPlot.addAnnotation( m_AnnotationWhite );

        // Styling goes through the plot's current renderer. If updateMeasurementColor later
        // replaces it, these red line settings are not carried over.
        XYItemRenderer renderer = currentPlot.getRenderer();
        renderer.setSeriesPaint( currentCollection.getSeriesIndex( m_KeyAngleMeasurementSeries ), Color.RED );
        renderer.setSeriesPaint( currentCollection.getSeriesIndex( m_KeyReferenceLineVerticalSeries ), Color.RED );

        renderer.setSeriesItemLabelsVisible( currentCollection.getSeriesIndex( m_KeyAngleMeasurementSeries ), false );
        renderer.setSeriesItemLabelsVisible( currentCollection.getSeriesIndex( m_KeyReferenceLineVerticalSeries ), false );

        renderer.setSeriesVisibleInLegend( currentCollection.getSeriesIndex( m_KeyAngleMeasurementSeries ), Boolean.valueOf( false ) );
        renderer.setSeriesVisibleInLegend( currentCollection.getSeriesIndex( m_KeyReferenceLineVerticalSeries ), Boolean.valueOf( false ) );
    }

    /**
     * Removes the measurement series and annotations from all three scatter plots, because which
     * plot holds them is not recorded here. Clearing the series also resets their points for the
     * next measurement.
     */
    private void clearChartsFromAngleMeasurementObjects()
    {
        m_AngleMeasurementSeries.clear();
        m_ReferenceLineVertical.clear();

        m_ACollection.removeSeries( m_AngleMeasurementSeries );
        m_ACollection.removeSeries( m_ReferenceLineVertical );

        m_CCollection.removeSeries( m_AngleMeasurementSeries );
        m_CCollection.removeSeries( m_ReferenceLineVertical );

        m_SCollection.removeSeries( m_AngleMeasurementSeries );
        m_SCollection.removeSeries( m_ReferenceLineVertical );

        m_APlot.removeAnnotation( m_AnnotationWhite );
        m_CPlot.removeAnnotation( m_AnnotationWhite );
        m_SPlot.removeAnnotation( m_AnnotationWhite );

        m_APlot.removeAnnotation( m_AnnotationBlack );
        m_CPlot.removeAnnotation( m_AnnotationBlack );
        m_SPlot.removeAnnotation( m_AnnotationBlack );
        
    }

    /**
     * @see org.jfree.chart.ChartMouseListener#chartMouseClicked(ChartMouseEvent)
     * 
     * This event handler is executed only if one of the chart panels particularly Sagittal, Coronal or Axial are clicked.
     * It calls a helper method that will transform the screen point location within the data area of the chart
     * to the plot coordinate system. Overall two coordinate systems are used:
     * <ul>
     * <li>Mouse Coordinate System - {@code ((0,0)-(screenWidth,screenHeight))}</li>
     * <li>Plot Coordinate System - (Range and Domain bounds of the plot)</li>
     * </ul>
     * The function decides if measurement is stopped or started. If currently measuring it will just complete it and it
     * will switch the flags and be prepared for another measurement.
     * 
     * @param chartEvent object holding info about the mouse event
     */

    public void chartMouseClicked( ChartMouseEvent chartEvent )
    {
        // if measure mode is not selected just return with no action
        if( !this.m_MeasureModeButton.isSelected() )
        {
            return;
        }

        // get chart trigger event
        JFreeChart chart = chartEvent.getChart();
        
        // While a measurement runs, clicks on another chart are ignored instead of starting a new
        // one there.
        if( this.m_IsMeasuringAngle && ( chart != m_CurrentChartMeasured ) )
        {
            return;
        }
        
        MouseEvent event = chartEvent.getTrigger();
        int mousex = event.getX();
        int mousey = event.getY();
        
        RxLogWriter.LOG.debug("Point (" + mousex + "," + mousey + ")" + " clicked on chart panel.");
        
        // compute the position of selected screen point in plot coordinate system
        Vector2d to = this.calculateScreenPointInPlotCoordinateSystem(mousex, mousey, chart, this.getOwnerPanelOf(chart), false, null);
        
        // outside of data area
        if( to == null )
        {
            RxLogWriter.LOG.debug("--> Clicked point is NOT inside data area.");
            return;
        }
        
        RxLogWriter.LOG.debug("--> Clicked point is inside data area...");
        RxLogWriter.LOG.debug("... and point coordinates in plot coordinate system are (" + to.getX() + "," + to.getY() + ")");
        
        // determine the context of this event ( measurement has just started or completed )
        this.m_IsMeasuringAngle = !m_IsMeasuringAngle;
        
        if( this.m_IsMeasuringAngle )
        {
            // Angle measurement mode
            // check flag if key is touched while click... if yes... measure angle to horizontal axis
            if( event.isAltDown() )
            {
                this.m_IsAngleMeasuredToVerticalAxis = false;
            }
            else
            {
                this.m_IsAngleMeasuredToVerticalAxis = true;
            }
            
            // clear all series of angle and reference vertical
            this.m_CurrentChartMeasured = chart;
            this.onAngleMeasurementStarted();
            
            // this is the first point ... we are heading for the second one
            RxLogWriter.LOG.debug("Point1 selected");
            
            // START measuring angle ... starting point has been chosen
            // remember this point in plot coordinate system
            this.m_AngleMeasStartPoint = to;
            // add both points to angle series ... later on one of them will be manipulated
            this.m_AngleMeasurementSeries.add( to.getX(), to.getY() );
            this.m_AngleMeasurementSeries.add( to.getX(), to.getY() );
        }
        else
        {
            // FINISH measuring angle ... second ending point has been chosen
            this.m_AngleMeasurementSeries.clear();
            this.m_AngleMeasurementSeries.add( this.m_AngleMeasStartPoint.getX(), this.m_AngleMeasStartPoint.getY() );
            this.m_AngleMeasurementSeries.add( to.getX(), to.getY() );
            
            // compute angle between the measured line from m_AngleMeasStartPoint to to
            // and the reference axis of the measured chart
            double angle = 0.0d;
            // The angle is atan(|dx| / |dy|) in degrees against the vertical, or the inverse ratio
            // against the horizontal, so it lies within 0..90. Example: dx = 1, dy = 1.732 gives
            // 30°. When dy = 0 the division gives Infinity and the angle is 90; when both deltas
            // are 0 the result is NaN.
            if( this.m_IsAngleMeasuredToVerticalAxis )
            {
                angle = Math.atan( Math.abs( this.m_AngleMeasStartPoint.getX() - to.getX() ) /
                        Math.abs( this.m_AngleMeasStartPoint.getY() - to.getY() ) ) * 180 / Math.PI;
            }
            else
            {
                angle = Math.atan( Math.abs( this.m_AngleMeasStartPoint.getY() - to.getY() ) /
                        Math.abs( this.m_AngleMeasStartPoint.getX() - to.getX() ) ) * 180 / Math.PI;
            }
            this.m_AnnotationWhite.setText( this.m_Format.format( angle ) + " °" );

            // set current chart panel measured to NULL
            this.m_CurrentChartMeasured = null;
        }
    }

    /**
     * Rubber-band update while a measurement runs. It redraws the line from the stored start point
     * to the cursor, recomputes the angle and its label, and draws the reference line through the
     * cursor.
     */
    public void chartMouseMoved( ChartMouseEvent cmme )
    {
        if( !this.m_IsMeasuringAngle )
        {
            return;
        }

        JFreeChart chart = cmme.getChart();
        // do not do anything if measuring and wrong chart clicked!
        if( chart != m_CurrentChartMeasured )
        {
            return;
        }

        MouseEvent event = cmme.getTrigger();
        ChartPanel chartOwner = this.getOwnerPanelOf(chart);

        Vector2d to = this.calculateScreenPointInPlotCoordinateSystem(event.getX(), event.getY(), chart, chartOwner, false, null);
        
        // outside of data area
        if( to == null )
        {
            RxLogWriter.LOG.debug("Mouse pointer is not on data area.");
            return;
        }

        this.m_AngleMeasurementSeries.clear();
        this.m_AngleMeasurementSeries.add( this.m_AngleMeasStartPoint.getX(), this.m_AngleMeasStartPoint.getY() );
        this.m_AngleMeasurementSeries.add( to.getX(), to.getY() );

        // compute measuring angle
        double angle = 0.0d;
        if( this.m_IsAngleMeasuredToVerticalAxis )
        {
            angle = Math.atan( Math.abs( this.m_AngleMeasStartPoint.getX() - to.getX() ) /
                    Math.abs( this.m_AngleMeasStartPoint.getY() - to.getY() ) ) * 180 / Math.PI;
        }
        else
        {
            angle = Math.atan( Math.abs( this.m_AngleMeasStartPoint.getY() - to.getY() ) /
                    Math.abs( this.m_AngleMeasStartPoint.getX() - to.getX() ) ) * 180 / Math.PI;
        }

        // transform start and end point to screen coordinates
        Vector2d point1 = this.calculatePlotPointInScreenCoordinateSystem(m_AngleMeasStartPoint.getX(), m_AngleMeasStartPoint.getY(), chart, chartOwner);
        Vector2d point2 = this.calculatePlotPointInScreenCoordinateSystem(to.getX(), to.getY(), chart, chartOwner);
        // position of the annotation
        Vector2d annoPos = new Vector2d( point1 );

        // vector from end point to start point ( in screen coordinate system )
        annoPos.sub(point2);
        // take a quarter of the measured line
        annoPos.scale(0.25);
        // length of the quarter of the measured line
        double l = annoPos.length();
        // point on the measured line a quarter away from the end point
        annoPos.add( point2 );

        // compute variables for finding the angle
        double angleInPixelCoordinates = 0.0d;
        if( this.m_IsAngleMeasuredToVerticalAxis )
        {
            angleInPixelCoordinates = Math.atan( Math.abs( point1.getX() - point2.getX() ) /
                    Math.abs( point1.getY() - point2.getY() ) );
        }
        else
        {
            angleInPixelCoordinates = Math.atan( Math.abs( point1.getY() - point2.getY() ) /
                    Math.abs( point1.getX() - point2.getX() ) );
        }

        // now find the offset that the annotation should draw from the line point
        l *= Math.tan( angleInPixelCoordinates / 2.0d );

        // compute a normal of the line not as displayed ... but to source points
        // rotate 90 deg to the left:
        Vector2d offsetFromLine = new Vector2d( point1 );
        offsetFromLine.sub(point2);
        
        double tmpX = offsetFromLine.x;
        offsetFromLine.x = - offsetFromLine.y;
        offsetFromLine.y = tmpX;
        
        // normalize vector to have a valid direction
        offsetFromLine.normalize();
        
        // decide upon the direction of the vector and passed argument multiplier
        if( ( ( point1.getX() > point2.getX() ) && ( point1.getY() > point2.getY() ) ) || ( ( point1.getX() < point2.getX() ) && ( point1.getY() < point2.getY() ) ) )
        {
            // scale to max length of vector
            if( this.m_IsAngleMeasuredToVerticalAxis )
            {
                offsetFromLine.scale(l);
            }
            else
            {
                offsetFromLine.scale(-l);
            }
        }
        else
        {
            if( this.m_IsAngleMeasuredToVerticalAxis )
            {
                offsetFromLine.scale(-l);
            }
            else
            {
                offsetFromLine.scale(l);
            }
        }

        // add offset from line to the line point
        annoPos.add( offsetFromLine );
        
        Vector2d scale = new Vector2d();
        // ignoreDataAreaRange is true, so this never returns null even if the offset pushes the
        // label past the data area. scale receives plot units per pixel for the shadow offset
        // below.
        annoPos = this.calculateScreenPointInPlotCoordinateSystem( (int) annoPos.getX(), (int) annoPos.getY(), chart, chartOwner, true, scale);
        
        this.m_AnnotationWhite.setText( this.m_Format.format( angle ) + " °" );
        this.m_AnnotationWhite.setX( annoPos.getX() );
        this.m_AnnotationWhite.setY( annoPos.getY() );

        this.m_AnnotationBlack.setText( this.m_Format.format( angle ) + " °");
        // The black copy is moved one pixel right and one pixel down (plot y grows upward, hence
        // the minus). Drawn under the white text, it gives a shadow that keeps the label readable
        // on light and dark backgrounds.
        this.m_AnnotationBlack.setX( annoPos.getX() + scale.x );
        this.m_AnnotationBlack.setY( annoPos.getY() - scale.y );

        // ****************
        // REFERENCE LINE
        Rectangle2D dataArea = chartOwner.getChartRenderingInfo().getPlotInfo().getDataArea();
        
        Vector2d start;
        Vector2d end;
        // compute two reference points on max and min of the reference axis
        if( this.m_IsAngleMeasuredToVerticalAxis )
        {
            start = this.calculateScreenPointInPlotCoordinateSystem(event.getX(), (int)dataArea.getMaxY(), chart, chartOwner, true, null);
            end = this.calculateScreenPointInPlotCoordinateSystem(event.getX(), (int)dataArea.getMinY(), chart, chartOwner, true, null);
        }
        else
        {
            start = this.calculateScreenPointInPlotCoordinateSystem( (int)dataArea.getMaxX(), event.getY(), chart, chartOwner, true, null);
            end = this.calculateScreenPointInPlotCoordinateSystem( (int)dataArea.getMinX(), event.getY(), chart, chartOwner, true, null);
        }
        
        this.m_ReferenceLineVertical.clear();
        // Stored in plot units, so the line stays put only while the axes are frozen during
        // measurement.
        this.m_ReferenceLineVertical.add( start.getX(), start.getY() );
        this.m_ReferenceLineVertical.add( end.getX(), end.getY() );
    }

    // ****************************
    // HELPER METHODS               ->  for mouse events on chart
    // ****************************

    /**
     * This helper method returns a vector containing the coordinates of a point clicked on chart panel
     * in the coordinate system determined by the plot.
     * 
     * @param mousex from MouseEvent object
     * @param mousey from MouseEvent object
     * @param chart the measured JFreeChart object
     * @param owner the chart panel holding the chart
     * @param ignoreDataAreaRange if true, points outside the data area are also transformed
     * @param yDomainDivRange if not null, receives the plot units per pixel in x and y
     * @return the point coordinates as (x,y), or null if the point is outside the data area
     */
    private Vector2d calculateScreenPointInPlotCoordinateSystem(int mousex, int mousey, JFreeChart chart, ChartPanel owner, boolean ignoreDataAreaRange, Vector2d yDomainDivRange)
    {

        ValueAxis domainAxis = chart.getXYPlot().getDomainAxis();
        ValueAxis rangeAxis = chart.getXYPlot().getRangeAxis();

        // ****************************
        // COMPUTE THE REAL POINT WITHIN PLOT DATAAREA


        // Coordinates of the data() area within chart container
        Rectangle2D dataArea = owner.getChartRenderingInfo().getPlotInfo().getDataArea();

        // check if a point is selected inside dataArea
        if( !ignoreDataAreaRange && ((mousex < dataArea.getMinX()) || (mousex > dataArea.getMaxX()) || ( mousey < dataArea.getMinY()) || ( mousey > dataArea.getMaxY()) ) )
        {
            return null;
        }

        // assuming
        // -- Bounds in range and domain are known
        // -- Chart size is equal to data area
        // When mouse (0,0) is on top left corner
        // --- find the offset of mouse from min X
        double tempMouseX = (mousex - dataArea.getMinX());
        // --- find the offset of mouse from min Y ( take care of inverted )
        double tempMouseY = (dataArea.getMaxY() - mousey);

        // now get range of data in domain-range dimension
        // -- difference value range bound y
        double dataRangeY = (rangeAxis.getUpperBound() - rangeAxis.getLowerBound());
        // -- difference value range bound x
        double dataRangeX = (domainAxis.getUpperBound() - domainAxis.getLowerBound());

        // now get dim of screen point range in mouse-screen dimension
        // -- difference value of the area width ... should be equal to mouse width area
        double screenRangeX = (dataArea.getMaxX() - dataArea.getMinX());
        // -- difference value of the area height ... should be equal to mouse height area
        double screenRangeY = (dataArea.getMaxY() - dataArea.getMinY());

        // now use a simple proportion and transform local mouse coordinates to data coordinates
        tempMouseX = ((dataRangeX / screenRangeX) * tempMouseX) + domainAxis.getLowerBound();
        tempMouseY = ((dataRangeY / screenRangeY) * tempMouseY) + rangeAxis.getLowerBound();
        
        // The caller receives plot units per pixel. chartMouseMoved uses this to offset the shadow
        // annotation by exactly one pixel.
        if(yDomainDivRange != null)
        {
            yDomainDivRange.x = dataRangeX / screenRangeX;
            yDomainDivRange.y = dataRangeY / screenRangeY;
        }

        Vector2d result = new Vector2d(tempMouseX, tempMouseY );

        return result;
    }

    /**
     * This helper method returns a vector containing the coordinates of a point that belongs to the
     * coordinate system determined by the plot and returns its position in the mouse coordinate system.
     * 
     * @param x double coordinate at plot coordinate system
     * @param y double coordinate at plot coordinate system
     * @param chart the measured JFreeChart object
     * @param owner the chart panel holding the chart
     * @return the point coordinates as (x,y) in the mouse coordinate system
     */
    private Vector2d calculatePlotPointInScreenCoordinateSystem(double x, double y, JFreeChart chart, ChartPanel owner)
    {
        ValueAxis domainAxis = chart.getXYPlot().getDomainAxis();
        ValueAxis rangeAxis = chart.getXYPlot().getRangeAxis();
        
        double minX_Plot = domainAxis.getLowerBound();
        double maxX_Plot = domainAxis.getUpperBound();
        double minY_Plot = rangeAxis.getLowerBound();
        double maxY_Plot = rangeAxis.getUpperBound();

        // Coordinates of the data area within chart container
        Rectangle2D dataArea = owner.getChartRenderingInfo().getPlotInfo().getDataArea();
        
        double minX_Chart = dataArea.getMinX();
        double maxX_Chart = dataArea.getMaxX();
        double minY_Chart = dataArea.getMinY();
        double maxY_Chart = dataArea.getMaxY();
        
        // Example with data area x 50..650 and domain -10..10 (30 px per unit): x = 0 maps to 50 +
        // 30 * 10 = 350.
        double tempX = minX_Chart + ((maxX_Chart - minX_Chart) / (maxX_Plot - minX_Plot)) * (-minX_Plot);
        tempX += ((maxX_Chart - minX_Chart) / (maxX_Plot - minX_Plot)) * x;

        // screen y axis is inverted, so start from the upper bound and subtract y
        double tempY = minY_Chart + ((maxY_Chart - minY_Chart) / (maxY_Plot - minY_Plot)) * (maxY_Plot);
        tempY += ((maxY_Chart - minY_Chart) / (maxY_Plot - minY_Plot)) * (-y);

        Vector2d result = new Vector2d(tempX, tempY );

        return result;
    }
} // end of class
