package torrotor.jawtracking;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.block.BlockBorder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.DeviationRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.Range;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;

import sellemex.types.CAnnotation;
import sellemex.types.Pose;
import sellemex.types.Record;
import sellemex.typesg.AnnotationVertex;

/** This class converts the jaw tracking data into several charts and plots. 
 * Following charts and plots are included: 
 * <ul>
 * <li>Jaw tracking records as function of time on x,y and z axes.</li>
 * <li>Jaw tracking records where different axes (x,y and z) are plotted against each other, kind of like scatterplots. </li>
 * <li>Distances between "tracked points" drawn as function of time.</li>
 * <li>Angles between "lines" drawn from tracked point perspective as function of time.</li>
 * </ul>
 *
 */
public class JTReportPlotGenerator {
	ArrayList<SurfaceMeasurement> m_Measurements;
	Record m_Record;
	ArrayList<Pose> m_PoseList;
	int m_LowerGroupId = -1;

	// datasets for time-axis plots
	private XYSeriesCollection m_CollectionTimeX;
	private XYSeriesCollection m_CollectionTimeY;
	private XYSeriesCollection m_CollectionTimeZ;

	// datasets for axis comparison plots (not time)
	private XYSeriesCollection m_CollectionX;
	private XYSeriesCollection m_CollectionY;
	private XYSeriesCollection m_CollectionZ;

	private XYSeriesCollection m_CollectionDistance;
	private XYSeriesCollection m_CollectionAngle;
	
	// xyz-charts plotted against time
	private ChartPanel m_ChartPanelX;
	private ChartPanel m_ChartPanelY;
	private ChartPanel m_ChartPanelZ;
	
	// xyz-charts plotted against each other
	private ChartPanel m_EqualAxesChartPanelX;
	private ChartPanel m_EqualAxesChartPanelY;
	private ChartPanel m_EqualAxesChartPanelZ;
	
	// distances and angles plotted against time
	private ChartPanel m_ChartPanelDistance;
	private ChartPanel m_ChartPanelAngle;
	
	// plots
	private XYPlot m_PlotX;
	private XYPlot m_PlotY;
	private XYPlot m_PlotZ;
	private XYPlot m_EqualAxesPlotX;
	private XYPlot m_EqualAxesPlotY;
	private XYPlot m_EqualAxesPlotZ;
	private XYPlot m_PlotDistance;
	private XYPlot m_PlotAngle;
	
	ArrayList<String> surfacePoiStats;
	ArrayList<String> surfaceDistanceStats;
	ArrayList<String> surfaceAngleStats;
	
	boolean hasPoiPlot = false;
	boolean hasDistancePlot = false;
	boolean hasAnglePlot = false;
	
	Matrix4d m_UserCoordinateSystem;	// user coordinate system applied to point measurements; may be null

	public JTReportPlotGenerator(ArrayList<SurfaceMeasurement> measurements, Record record, int lowerGroupId, Matrix4d userCoordinateSystem, boolean useCalibration ) 	{
		this( measurements, record, lowerGroupId, userCoordinateSystem, useCalibration, false);
	}

	/** 
	 * The constructor initialises all the necessary data.
	 * 
	 * @param measurements
	 * 			ArrayList<SurfaceMeasurement> contains all the measurement data
	 * @param record
	 * 			A record containing the Poses. NOTE that the pose list in the record must not be empty.
	 * @param lowerGroupId
	 * 			Surface overlay id of the lower jaw; vertices with this id are moved with the lower jaw pose.
	 * @param userCoordinateSystem
	 * 			The user coordinate system. Can be null.
	 * @param useCalibration
	 * 			Is calibration on or off?
	 * @param DEBUG
	 * 			Should plots be shown in a frame? This is for debug purposes
	 */
	public JTReportPlotGenerator(ArrayList<SurfaceMeasurement> measurements, Record record, int lowerGroupId, Matrix4d userCoordinateSystem, boolean useCalibration, boolean DEBUG) {
		m_Measurements = measurements;
		m_LowerGroupId = lowerGroupId;
		m_Record = record;
		m_UserCoordinateSystem = userCoordinateSystem;

		// If this returns early, every collection, panel and stats list stays null. The image
		// getters then catch the NullPointerException, log it and return null, the stats getters
		// return null, and the has-plot flags stay false.
		if ( m_Record == null )
			return;	// no record, nothing to plot

		// Every series below has one sample per pose in this list, and the pose time is the x
		// value of the time charts.
		m_PoseList = m_Record.getPosesWithCalibration(useCalibration);

		// create and add data containers
		m_CollectionTimeX = new XYSeriesCollection(null);
		m_CollectionTimeY = new XYSeriesCollection(null);
		m_CollectionTimeZ = new XYSeriesCollection(null);
		m_CollectionX = new XYSeriesCollection(null);
		m_CollectionY = new XYSeriesCollection(null);
		m_CollectionZ = new XYSeriesCollection(null);
		m_CollectionDistance = new XYSeriesCollection(null);
		m_CollectionAngle = new XYSeriesCollection(null);

		// create charts
		m_ChartPanelX = new ChartPanel(createLineChart(m_CollectionTimeX,"Lateral",ResImg3D.L_JT_CHART_LABEL_TIME,"X (mm)"));
		m_ChartPanelY = new ChartPanel(createLineChart(m_CollectionTimeY,"AP",ResImg3D.L_JT_CHART_LABEL_TIME,"Y (mm)"));
		m_ChartPanelZ = new ChartPanel(createLineChart(m_CollectionTimeZ,"Sup-Inf",ResImg3D.L_JT_CHART_LABEL_TIME,"Z (mm)"));
		m_PlotX = m_ChartPanelX.getChart().getXYPlot();
		m_PlotY = m_ChartPanelY.getChart().getXYPlot();
		m_PlotZ = m_ChartPanelZ.getChart().getXYPlot();

		// The title picture and text must stay consistent with the axis pair fed into
		// m_CollectionX in createDatasets.
		ImageTextTitle imageTitle = new ImageTextTitle(ResImg3D.loadImage("i_skull_left_32.png"), ResImg3D.L_SAGITTAL);
		String xLabel = "Y (mm)";
		String yLabel = "Z (mm)";
		m_EqualAxesChartPanelX = new ChartPanel(createScatterPlot(m_CollectionX, imageTitle, xLabel, yLabel));

		imageTitle = new ImageTextTitle(ResImg3D.loadImage("i_skull_front_32.png"), ResImg3D.L_CORONAL);
		xLabel = "X (mm)";
		yLabel = "Z (mm)";
		m_EqualAxesChartPanelY = new ChartPanel(createScatterPlot(m_CollectionY, imageTitle, xLabel, yLabel));

		imageTitle = new ImageTextTitle(ResImg3D.loadImage("i_skull_bottom_32.png"), ResImg3D.L_AXIAL);
		xLabel = "X (mm)";
		yLabel = "Y (mm)";
		m_EqualAxesChartPanelZ = new ChartPanel(createScatterPlot(m_CollectionZ, imageTitle, xLabel, yLabel));
		m_EqualAxesPlotX = m_EqualAxesChartPanelX.getChart().getXYPlot();
		m_EqualAxesPlotY = m_EqualAxesChartPanelY.getChart().getXYPlot();
		m_EqualAxesPlotZ = m_EqualAxesChartPanelZ.getChart().getXYPlot();

		m_ChartPanelDistance = new ChartPanel(createLineChart(m_CollectionDistance,ResImg3D.L_JT_CHART_LABEL_LENGTH,ResImg3D.L_JT_CHART_LABEL_TIME,ResImg3D.L_JT_CHART_LABEL_LENGTH+" (mm)"));
		m_ChartPanelAngle = new ChartPanel(createLineChart(m_CollectionAngle,ResImg3D.L_JT_CHART_LABEL_ANGLE, ResImg3D.L_JT_CHART_LABEL_TIME,ResImg3D.L_JT_CHART_LABEL_ANGLE+" "+"\u00B0"));
		m_PlotDistance = m_ChartPanelDistance.getChart().getXYPlot();
		m_PlotAngle = m_ChartPanelAngle.getChart().getXYPlot();

		// create the datasets for charts
		createDatasets();

		// update measurement color
		updateMeasurementColor();
		
		// update the plot axes bounds (equal-axes plot)
		updateChartAxesBounds(m_CollectionX, m_EqualAxesPlotX);
		updateChartAxesBounds(m_CollectionY, m_EqualAxesPlotY);
		updateChartAxesBounds(m_CollectionZ, m_EqualAxesPlotZ);

		/**
		 * Let's create the final chart panel.
		 */
		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

		mainPanel.add(m_ChartPanelX);
		mainPanel.add(m_ChartPanelY);
		mainPanel.add(m_ChartPanelZ);
		mainPanel.add(m_EqualAxesChartPanelX);
		mainPanel.add(m_EqualAxesChartPanelY);
		mainPanel.add(m_EqualAxesChartPanelZ);
		mainPanel.add(m_ChartPanelDistance);
		mainPanel.add(m_ChartPanelAngle);

		if ( DEBUG ) {
			JFrame frame = new JFrame("Jaw tracking record plot");
			frame.add(mainPanel);
			frame.pack();
			frame.show();
			
			try {
				// This renders the coronal chart at 300 by 300 so its equal-span axes show with
				// even scale.
				BufferedImage plotBufIm = m_EqualAxesChartPanelY.getChart().createBufferedImage(300, 300);
				JLabel picLabel = new JLabel(new ImageIcon(plotBufIm));
	
				JFrame frame2 = new JFrame("Jaw tracking record plot #2");
				frame2.add(picLabel);
				frame2.pack();
				frame2.show();
				
			} catch (Exception e) {
				RxLogWriter.LOG.catching(e);
			}
		}
	}// END constructor

	/**
	 * Call this method only when the constructor has been ran successfully. This method returns the plot of axis X.
	 * @param width
	 * 			The width of the returned image.
	 * @param height
	 * 			The height of the returned image.
	 * @return
	 * 			The plot of axis X as an image.
	 */
	public BufferedImage getChartXImage(int width, int height){
		BufferedImage chartIm = null;
		try {
			chartIm = m_ChartPanelX.getChart().createBufferedImage(width, height);
		} catch(Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		return chartIm;
	}

	/**
	 * Call this method only when the constructor has been ran successfully. This method returns the plot of axis Y.
	 * @param width
	 * 			The width of the returned image.
	 * @param height
	 * 			The height of the returned image.
	 * @return
	 * 			The plot of axis Y as an image.
	 */
	public BufferedImage getChartYImage(int width, int height){
		BufferedImage chartIm = null;
		try {
			chartIm = m_ChartPanelY.getChart().createBufferedImage(width, height);
		} catch(Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		return chartIm;
	}

	/**
	 * Call this method only when the constructor has been ran successfully. This method returns the plot of axis Z.
	 * @param width
	 * 			The width of the returned image.
	 * @param height
	 * 			The height of the returned image.
	 * @return
	 * 			The plot of axis Z as an image.
	 */
	public BufferedImage getChartZImage(int width, int height){
		BufferedImage chartIm = null;
		try {
			chartIm = m_ChartPanelZ.getChart().createBufferedImage(width, height); }
		catch(Exception e) {RxLogWriter.LOG.catching(e);}

		return chartIm;
	}

	/**
	 * Call this method only when the constructor has been ran successfully. This method returns a plot where axes are equal. Y and Z plotted against each other.
	 * @param width
	 * 			The width of the returned image.
	 * @param height
	 * 			The height of the returned image.
	 * @return
	 * 			A plot where axes are scaled to be equal (rectangular) as an image.
	 */
	public BufferedImage getEqualAxesChartXImage(int width, int height){
		BufferedImage chartIm = null;
		try {
			chartIm = m_EqualAxesChartPanelX.getChart().createBufferedImage(width, height);
			
		} catch(Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		return chartIm;
	}

	/**
	 * Call this method only when the constructor has been ran successfully. This method returns a plot where axes are equal. X and Z plotted against each other.
	 * @param width
	 * 			The width of the returned image.
	 * @param height
	 * 			The height of the returned image.
	 * @return
	 * 			A plot where axes are scaled to be equal (rectangular) as an image.
	 */
	public BufferedImage getEqualAxesChartYImage(int width, int height){
		BufferedImage chartIm = null;
		try {
			chartIm = m_EqualAxesChartPanelY.getChart().createBufferedImage(width, height);
			
		} catch(Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		return chartIm;
	}

	/**
	 * Call this method only when the constructor has been ran successfully. This method returns a plot where axes are equal. X and Y plotted against each other.
	 * @param width
	 * 			The width of the returned image.
	 * @param height
	 * 			The height of the returned image.
	 * @return
	 * 			A plot where axes are scaled to be equal (rectangular) as an image.
	 */
	public BufferedImage getEqualAxesChartZImage(int width, int height){
		BufferedImage chartIm = null;
		try {
			chartIm = m_EqualAxesChartPanelZ.getChart().createBufferedImage(width, height);
			
		} catch(Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		return chartIm;
	}

	/**
	 * Call this method only when the constructor has been ran successfully. Returns the plot of distances as function of time.
	 * @param width
	 * 			The width of the returned image.
	 * @param height
	 * 			The height of the returned image.
	 * @return
	 * 			The plot of distances as function of time.
	 */
	public BufferedImage getDistancePlotImage(int width, int height){
		BufferedImage chartIm = null;
		try {
			chartIm = m_ChartPanelDistance.getChart().createBufferedImage(width, height);
			
		} catch(Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		return chartIm;
	}

	/**
	 * Call this method only when the constructor has been ran successfully. Returns the plot of angles as function of time.
	 * @param width
	 * 			The width of the returned image.
	 * @param height
	 * 			The height of the returned image.
	 * @return
	 * 			The plot of angles as function of time.
	 */
	public BufferedImage getAnglePlotImage(int width, int height){
		BufferedImage chartIm = null;
		try {
			chartIm = m_ChartPanelAngle.getChart().createBufferedImage(width, height);
			
		} catch(Exception e) {
			RxLogWriter.LOG.catching(e);
		}
		return chartIm;
	}

	/**
	 * @return
	 * 			Get statistics of surface poi measurements.
	 */
	public ArrayList<String> getSurfacePoiStats(){
		return surfacePoiStats;
	}

	/**
	 * @return
	 * 			Get statistics of surface distance measurements.
	 */
	public ArrayList<String> getSurfaceDistanceStats(){
		return surfaceDistanceStats;
	}

	/**
	 * @return
	 * 			Get statistics of surface angle measurements.
	 */
	public ArrayList<String> getSurfaceAngleStats(){
		return surfaceAngleStats;
	}

	/**
	 * @return
	 * 			Does the surface tracking record contain a poi measurement plot?
	 */
	public boolean hasPoiPlot(){
		return hasPoiPlot;
	}

	/**
	 * @return
	 * 			Does the surface tracking record contain a distance measurement plot?
	 */
	public boolean hasDistancePlot(){
		return hasDistancePlot;
	}

	/**
	 * @return
	 * 			Does the surface tracking record contain an angle measurement plot?
	 */
	public boolean hasAnglePlot(){
		return hasAnglePlot;
	}

	private void createDatasets() {
		surfacePoiStats = new ArrayList<String>();
		surfaceDistanceStats = new ArrayList<String>();
		surfaceAngleStats = new ArrayList<String>();

		// repeat this for every measurement
		for (SurfaceMeasurement m : m_Measurements) {

			// get annotation to see the graphics to be drawn into report
			CAnnotation cannotation = m.getCAnnotation();

			// is there graphics annotation? if there is, then there should be some measurements drawn in this chart
			if (cannotation != null) {
				double meas = 0.0;

				// is there stored records?
				if (cannotation.getVertices() == null || cannotation.getVertices().size() <= 0)
					continue;// no surface measurements

				// The array is sized from the vertex count, but each branch below reads fixed
				// indices: 0 for a point, 0 to 1 for a distance, and 0 to 2 for an angle.
				Point3d[] vertices = new Point3d[cannotation.getVertices().size()];
				boolean[] groupLower = new boolean[cannotation.getVertices().size()];// true if vertex belongs to "lower jaw", false -> "upper jaw"

				// divide coordinates by 1000 so that units are millimeters
				if (vertices != null) {
					for (int i = 0; i < vertices.length; i++) {

						AnnotationVertex vertex = cannotation.getVertices().get(i);
						vertices[i] = new Point3d(vertex.getX() / 1000.0, vertex.getY() / 1000.0, vertex.getZ() / 1000.0);

						// boolean indicating that, is this a vertex on "lower jaw" or "upper jaw"?
						groupLower[i] = (vertex.getSurfaceOverlayID() == m_LowerGroupId);
					}
				}

				// depending of the points selected create various charts
				if (cannotation.getType() == 61) {
					hasPoiPlot = true;

					// create series for x,y and z points
					XYSeries seriesTimeX = new XYSeries(m.getCAnnotation().getText(), false);
					XYSeries seriesTimeY = new XYSeries(m.getCAnnotation().getText(), false);
					XYSeries seriesTimeZ = new XYSeries(m.getCAnnotation().getText(), false);
					XYSeries seriesX = new XYSeries(m.getCAnnotation().getText(), false);
					XYSeries seriesY = new XYSeries(m.getCAnnotation().getText(), false);
					XYSeries seriesZ = new XYSeries(m.getCAnnotation().getText(), false);

					Matrix4d mu = new Matrix4d();
					Matrix4d ml = new Matrix4d();

					// calculate mean for each axis
					double timeXsum = 0, timeYsum = 0, timeZsum = 0;
					int pointsAmount=0;

					/**
					 * Create series which we use to plot the graphs. Store the statistics of each series to separate arrays, which are used to create the stats of the report.
					 * 
					 */
					Point3d seriesCenter = null;

					for (Pose p : m_PoseList) {// ITERATE through the pose entries
						ml = p.m_LowerMat;

						// get point from list
						Point3d point = new Point3d(vertices[0]);

						// is the vertex on lower jaw? if yes then transform it, if not then do nothing
						if (groupLower[0]) {
							// transform surface coordinates to camera coordinates
							ml.transform(point);
						}
						// transform point to user coordinate system
						if (m_UserCoordinateSystem != null) {
							m_UserCoordinateSystem.transform(point);
						}

						// the first point is the center of the series
						if (seriesCenter == null) seriesCenter = new Point3d(point);

						// insert the data into series
						seriesTimeX.add(p.getTime(), point.x - seriesCenter.x);
						seriesTimeY.add(p.getTime(), point.y - seriesCenter.y);
						seriesTimeZ.add(p.getTime(), point.z - seriesCenter.z);

						// sum of values
						timeXsum += point.x - seriesCenter.x;
						timeYsum += point.y - seriesCenter.y;
						timeZsum += point.z - seriesCenter.z;

						// count points for the mean
						pointsAmount++;

						// form series units for same axes plots
						seriesX.add(point.y - seriesCenter.y, point.z - seriesCenter.z);
						seriesY.add(point.x - seriesCenter.x, point.z - seriesCenter.z);
						seriesZ.add(point.x - seriesCenter.x, point.y - seriesCenter.y);
					}// END ITERATE through the pose entries

					// finalise the mean calculations in position
					double timeXmean = timeXsum / pointsAmount;
					double timeYmean = timeYsum / pointsAmount;
					double timeZmean = timeZsum / pointsAmount;

					// create a text string from the data
					String annoName = m.getCAnnotation().getText();
					// The rows contain <br/> breaks, so they only show as multiple lines where the
					// text is rendered as HTML.
					String pointStatsRow = annoName+": <br/>"+
												"Minimum position (x,y,z): "+roundToX(seriesTimeX.getMinY())+", "+roundToX(seriesTimeY.getMinY())+", "+roundToX(seriesTimeZ.getMinY())+"mm <br/>"+
												"Maximum position (x,y,z): "+roundToX(seriesTimeX.getMaxY())+", "+roundToX(seriesTimeY.getMaxY())+", "+roundToX(seriesTimeZ.getMaxY())+"mm <br/>"+
												"Mean position (x,y,z): "+roundToX(timeXmean)+", "+roundToX(timeYmean)+", "+roundToX(timeZmean)+"mm";
					surfacePoiStats.add(pointStatsRow);

					// put the series in data collection
					m_CollectionTimeX.addSeries(seriesTimeX);
					m_CollectionTimeY.addSeries(seriesTimeY);
					m_CollectionTimeZ.addSeries(seriesTimeZ);
					m_CollectionX.addSeries(seriesX);
					m_CollectionY.addSeries(seriesY);
					m_CollectionZ.addSeries(seriesZ);

				} else if (cannotation.getType() == 62) {
					// Add the distance data series into a collection
					hasDistancePlot = true;
					XYSeries series = new XYSeries(m.getCAnnotation().getText(), false);

					Matrix4d mu = new Matrix4d();
					Matrix4d ml = new Matrix4d();

					//calculate mean for length
					double distancesSum=0;
					int distancesAmount=0;

					for (Pose p : m_PoseList) {
						ml = p.m_LowerMat;

						// A distance annotation needs at least two vertices, or this throws
						// ArrayIndexOutOfBoundsException. Only the lower-jaw transform is applied
						// here; the user coordinate system is used only for point annotations.
						Point3d point1 = new Point3d(vertices[0]);
						Point3d point2 = new Point3d(vertices[1]);

						if (groupLower[0])
							// transform surface coordinates to camera coordinates
							ml.transform(point1);

						// The second point is transformed separately, so a line between two jaw
						// groups changes length over time.
						if (groupLower[1])
							ml.transform(point2);

						series.add(p.getTime(), point1.distance(point2));

						distancesSum+=point1.distance(point2);
						distancesAmount++;
					}

					double distancesMean= distancesSum/distancesAmount;

					String annoName = m.getCAnnotation().getText();
					String distStatsRow = annoName+": <br/>"+
							"Length min: "+roundToX(series.getMinY())+"mm max: "+roundToX(series.getMaxY())+"mm mean: "+roundToX(distancesMean)+"mm";
					surfaceDistanceStats.add(distStatsRow);

					m_CollectionDistance.addSeries(series);
				} else if (cannotation.getType() == 63) {
					// save the angle data series into series
					hasAnglePlot = true;
					XYSeries series = new XYSeries(m.getCAnnotation().getText(), false);

					Matrix4d mu = new Matrix4d();
					Matrix4d ml = new Matrix4d();

					double anglesSum=0;
					int anglesAmount=0;

					for (Pose p : m_PoseList) {
						ml = p.m_LowerMat;

						// An angle annotation needs at least three vertices. The first one is the
						// corner point.
						Point3d point1 = new Point3d(vertices[0]);
						Point3d point2 = new Point3d(vertices[1]);
						Point3d point3 = new Point3d(vertices[2]);

						if (groupLower[0])
							ml.transform(point1);

						if (groupLower[1])
							ml.transform(point2);

						if (groupLower[2])
							ml.transform(point3);

						// vectors from the corner point to the two end points
						Vector3d v1 = new Vector3d(point2.x - point1.x, point2.y - point1.y, point2.z - point1.z);
						Vector3d v2 = new Vector3d(point3.x - point1.x, point3.y - point1.y, point3.z - point1.z);

						// Vector3d.angle returns radians in [0, π], so the converted values lie
						// between 0 and 180 degrees. For example, π/2 becomes 90.
						double angle = v1.angle(v2);// angle between vectors
						angle = (angle / Math.PI) * 180;

						series.add(p.getTime(), angle);

						anglesSum+=angle;
						anglesAmount++;
					}

					// put the series into the collection
					double anglesMean= anglesSum/anglesAmount;			

					String annoName = m.getCAnnotation().getText();
					String angleStatsRow = annoName+": <br/>"+
							"Angle min: "+roundToX(series.getMinY())+"\u00B0 max: "+roundToX(series.getMaxY())+"\u00B0 mean: "+roundToX(anglesMean)+"\u00B0";
					surfaceAngleStats.add(angleStatsRow);

					m_CollectionAngle.addSeries(series);
				} // END angle
			}// END if (cannotation != null)
		} // END for @m
	}// END createDatasets
	
	public static void main(String[] argh) {
		double test = roundToX(123.456, 1);
		RxLogWriter.LOG.debug("test: "+test);
	}
	/**
	 * Statistics are always reported with one decimal.
	 */
	private static double roundToX(double origValue){
		return roundToX(origValue, 1);
	}
	/**
	 * new BigDecimal(double) keeps the exact binary value, so 1.05 (stored slightly above) rounds
	 * up to 1.1 while 1.15 (stored slightly below) rounds down to 1.1. A NaN or infinite input
	 * throws NumberFormatException; an empty series min or max, or a mean over zero poses, yields
	 * NaN.
	 */
	private static double roundToX(double origValue, int decimals){
		BigDecimal roundedDecimalValue = new BigDecimal(origValue);
		// Half-up at the given scale. For example 123.456 with one decimal gives 123.5, and -2.25
		// gives -2.3 because ties round away from zero.
		roundedDecimalValue = roundedDecimalValue.setScale(decimals, BigDecimal.ROUND_HALF_UP);
		return roundedDecimalValue.doubleValue();
	}

	private void updateChartAxesBounds(XYSeriesCollection collection, XYPlot xyPlot){
		if(collection==null || xyPlot == null){
			return;
		}else{
			// find current ranges of the plot
			Range range = (xyPlot.getRangeAxis()).getRange();
			Range domain = (xyPlot.getDomainAxis()).getRange();
	
			if ((xyPlot != null)){
				// max distance from center
				double yLower = -5.0, yUpper = 5.0, xLower = -5.0, xUpper = 5.0;
				if((range!=null)&&(domain!=null)){
	
					// find the length of the ranges
					double dy = Math.abs(range.getUpperBound()-range.getLowerBound());
					double dx = Math.abs(domain.getUpperBound()-domain.getLowerBound());
	
					// find center point of the plot
					double centerY = range.getCentralValue();
					double centerX = domain.getCentralValue();
	
					// find maximum length from center
					double halfRangeY = dy/2;
					double halfRangeX = dx/2;
	
					// create bounds around center; else block is used if ranges are short, e.g. exactly 1 point measured
					// "+-5" is the smallest range we want see
					if((dx>10.0)||(dy>10.0)){
						// find the longer one and use its length
						if(dx>dy){
							yLower = centerY-halfRangeX;
							yUpper = centerY+halfRangeX;
							xLower = centerX-halfRangeX;
							xUpper = centerX+halfRangeX;
						}else{
							yLower = centerY-halfRangeY;
							yUpper = centerY+halfRangeY;
							xLower = centerX-halfRangeY;
							xUpper = centerX+halfRangeY;
						}
						// else block makes sure that plot is not too small, +-5mm from the center point is the default bounds
					}else{
						yLower = centerY-5.0;
						yUpper = centerY+5.0;
						xLower = centerX-5.0;
						xUpper = centerX+5.0;
					}
					// Setting explicit bounds turns auto range off on these axes, so series added
					// later will not rescale the plot.
					xyPlot.getRangeAxis().setLowerBound(yLower);
					xyPlot.getRangeAxis().setUpperBound(yUpper);
					xyPlot.getDomainAxis().setLowerBound(xLower);
					xyPlot.getDomainAxis().setUpperBound(xUpper);
				}
			}
		}
	}

	/**
	 * Change the measurement color here
	 */
	private void updateMeasurementColor(){
		DeviationRenderer rendererX = new DeviationRenderer(true, false);
		DeviationRenderer rendererY = new DeviationRenderer(true, false);
		DeviationRenderer rendererZ = new DeviationRenderer(true, false);

		// The series index follows the order in which createDatasets added the series. Colors are
		// found by comparing the series key, which is the annotation text, so two annotations with
		// the same text get the same match.
		for (int seriesIndex = 0; seriesIndex < m_CollectionX.getSeriesCount(); seriesIndex++) {
			Comparable key = m_CollectionX.getSeriesKey(seriesIndex);

			for (SurfaceMeasurement meas : m_Measurements) {
				if (meas.getCAnnotation() != null && meas.getCAnnotation().getType() == 61 && key.equals(meas.getSeries().getSeriesX().getKey())) {
					rendererX.setSeriesPaint(seriesIndex, meas.getCAnnotation().getColor());
					rendererY.setSeriesPaint(seriesIndex, meas.getCAnnotation().getColor());
					rendererZ.setSeriesPaint(seriesIndex, meas.getCAnnotation().getColor());
					// The same renderer object is installed on both the time plot and the
					// equal-axes plot of each axis, so a paint set on it shows in both.
					m_PlotX.setRenderer(rendererX);
					m_PlotY.setRenderer(rendererY);
					m_PlotZ.setRenderer(rendererZ);
					m_EqualAxesPlotX.setRenderer(rendererX);
					m_EqualAxesPlotY.setRenderer(rendererY);
					m_EqualAxesPlotZ.setRenderer(rendererZ);
				}
			}
		}

		// Distance and angle colors are matched the same way as point colors, but only against
		// annotations of their own type.
		DeviationRenderer rendererDistance = new DeviationRenderer(true, false);
		
		for (int seriesIndex = 0; seriesIndex < m_CollectionDistance.getSeriesCount(); seriesIndex++) {
			Comparable key = m_CollectionDistance.getSeriesKey(seriesIndex);

			for (SurfaceMeasurement meas : m_Measurements) {
				if (meas.getCAnnotation() != null && meas.getCAnnotation().getType() == 62 && key.equals(meas.getSeries().getSeriesDistance().getKey())) {
					rendererDistance.setSeriesPaint(seriesIndex, meas.getCAnnotation().getColor());
					m_PlotDistance.setRenderer(rendererDistance);
				}
			}
		}

		DeviationRenderer rendererAngle = new DeviationRenderer(true, false);
		for ( int seriesIndex = 0; seriesIndex < m_CollectionAngle.getSeriesCount(); seriesIndex++ ) {
			Comparable key = m_CollectionAngle.getSeriesKey(seriesIndex);

			for (SurfaceMeasurement meas : m_Measurements) {
				if (meas.getCAnnotation() != null && meas.getCAnnotation().getType() == 63 && key.equals(meas.getSeries().getSeriesAngle().getKey())) {
					rendererAngle.setSeriesPaint(seriesIndex, meas.getCAnnotation().getColor());
					m_PlotAngle.setRenderer(rendererAngle);
				}
			}
		}
	}

	/**
	 * @param collection
	 * 			The datacollection to be plotted. 
	 * @param title
	 * 			Title of the plot, set as null if title is not wanted.
	 * @param xLabel
	 * 			X-axis label, set as "" if label is not wanted.
	 * @param yLabel
	 * 			Y-axis label, set as "" if label is not wanted.
	 * @return
	 * 			Returns the plot.
	 */
	private static JFreeChart createLineChart(
			XYSeriesCollection collection, String title, String xLabel, String yLabel) {

		JFreeChart chart = ChartFactory.createXYLineChart(title, xLabel,
				yLabel, collection, PlotOrientation.VERTICAL, true, true, false);

		// The legend exists because the factory call above passes true for it.
		chart.getLegend().setFrame(BlockBorder.NONE);
		chart.getLegend().setItemPaint(Color.BLACK);
		chart.getXYPlot().setBackgroundAlpha(0.5f);
		chart.getXYPlot().setBackgroundPaint(Color.WHITE);
		chart.getXYPlot().setOutlinePaint(Color.BLACK);

		chart.getXYPlot().setRangeGridlinesVisible(true);
		chart.getXYPlot().setDomainGridlinesVisible(true);
		chart.getXYPlot().setRangeGridlinePaint(Color.BLACK);
		chart.getXYPlot().setDomainGridlinePaint(Color.BLACK);

		NumberAxis domainAxis = ((NumberAxis)chart.getXYPlot().getDomainAxis());
		domainAxis.setAutoRange(true);
		domainAxis.setLabelPaint(Color.BLACK);
		domainAxis.setTickLabelPaint(Color.BLACK);
		
		NumberAxis rangeAxis = ((NumberAxis) chart.getXYPlot().getRangeAxis());
		rangeAxis.setAutoRange(true);
		// Without this, small movements far from zero would be flattened against an axis that is
		// forced to include 0.
		rangeAxis.setAutoRangeIncludesZero(false);
		// A series that barely changes still gets an axis at least 5 units wide, so noise does not
		// fill the whole chart.
		rangeAxis.setAutoRangeMinimumSize(5.0);
		rangeAxis.setLabelPaint(Color.BLACK);
		rangeAxis.setTickLabelPaint(Color.BLACK);
		
		return chart;
	}

	/**
	 * @param dataset
	 * 			The XYDataset to be plotted.
	 * @param imageTitle
	 * 			ImageTextTitle added as a subtitle of the plot.
	 * @param xAxisLabel
	 * 			X-axis label; optional, can be set as null
	 * @param yAxisLabel
	 * 			Y-axis label; optional, can be set as null
	 * @return
	 * 			Returns the plot.
	 */
	private static JFreeChart createScatterPlot(XYDataset dataset, ImageTextTitle imageTitle, String xAxisLabel, String yAxisLabel) {
		// Shapes only, without lines between points, so each pose is shown as a separate dot.
		XYItemRenderer renderer = new XYLineAndShapeRenderer(false, true);
		
		XYPlot xyPlot = new XYPlot(dataset, new NumberAxis(xAxisLabel), new NumberAxis(yAxisLabel), renderer);
		xyPlot.setOrientation(PlotOrientation.VERTICAL);
		
		// Passing true creates a legend, which the getLegend calls below depend on.
		JFreeChart chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, xyPlot, true);
		// The theme is applied before the explicit settings below, so the black and white paints
		// here override it. Applying it afterwards would undo them.
		ChartFactory.getChartTheme().apply(chart);
		chart.addSubtitle(imageTitle);

		chart.getLegend().setFrame(BlockBorder.NONE);
		chart.getLegend().setItemPaint(Color.BLACK);
		chart.getXYPlot().setBackgroundPaint(Color.WHITE);
		chart.getXYPlot().setOutlinePaint(Color.BLACK);
		
		chart.getXYPlot().setRangeGridlinesVisible(true);
		chart.getXYPlot().setDomainGridlinesVisible(true);
		chart.getXYPlot().setRangeGridlinePaint(Color.BLACK);
		chart.getXYPlot().setDomainGridlinePaint(Color.BLACK);

		NumberAxis axis = ((NumberAxis) chart.getXYPlot().getDomainAxis());
		axis.setLabelPaint(Color.BLACK);
		axis.setTickLabelPaint(Color.BLACK);
		
		axis = ((NumberAxis) chart.getXYPlot().getRangeAxis());
		axis.setLabelPaint(Color.BLACK);
		axis.setTickLabelPaint(Color.BLACK);
		return chart;
	}
}// END JTReportPlotGenerator
