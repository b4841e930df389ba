/*
 * Lists a module's 3D images in one of two looks and keeps each image's preview up to date. In
 * normal mode a table shows one row per entry of m_Module.m_CTImages, using the VolumeTableModel
 * and cell renderers and editors built by addVolumeList. In black mode, addVolumeListN and
 * setVolumeImagesToVolumesTabNN build a split pane instead: an image overview panel on top and,
 * below it, a scrolling list of category headers and image button panels.
 * setVolumeImagesToVolumesTab fills the table, and a low-priority thread then passes each CImage
 * to updatePreviewImage on the event thread. updatePreviewImage reads a frame from a local DICOM
 * file through readDicomPreview, or fetches a new CImage from the server. The model's arrays and
 * the outer m_RowPanels and m_PreviewImages arrays share one row index. addVolumeList must run
 * before setVolumeImagesToVolumesTab, because it creates the model that the latter fills.
 */
package torrotor.ui;

import com.pixelmed.dicom.Attribute;
import com.pixelmed.dicom.AttributeList;
import com.pixelmed.dicom.DicomInputStream;
import com.pixelmed.dicom.TagFromName;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.FadeBoxPanel;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageBrowserPanel;
import belsatec.ui.ImgOverviewPanel2;
import belsatec.ui.PanelFiFo;
import belsatec.ui.PseudoButtonPanel;
import belsatec.ui.TagToggleButton;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxTable;
import belsatec.uikit.RxTableModel;
import belsatec.uikit.TagLabel;
import belsatec.uikit.UITools;

import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;
import cyrerex.RomexisSplitPaneUI;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import valroro.service.DcmImage;

import sellemex.iclient.IImagingServices;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.CSurfaceOverlay;
import sellemex.types.ImgContext;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;

/**
 * Builds and drives the 3D image list for an Img3DModule; it holds the table, the per-row preview
 * state, the black-mode panels and the pick-mode hooks.
 */
public class VolumePreview 
{
	/**
	 * Rows come from m_listData as ImageInfo objects. The public arrays below and the outer
	 * m_RowPanels and m_PreviewImages arrays are indexed by the same row number, so any reordering
	 * has to move all of them together, as sortData does.
	 */
	public class VolumeTableModel extends RxTableModel
	{
		/**
		 * Decoded image for each row, or null when setVolumeImagesToVolumesTab received no decoded
		 * image for it; the preview renderer then wraps the CImage in a new CDecodedImage.
		 */
		public CDecodedImage[] m_CDImages = null;
		/**
		 * CImage for each row. A slot stays null while the image could not be fetched, and
		 * getValueAt shows a blank cell for such a row.
		 */
		public CImage[] m_CImages = null;
		/**
		 * Local DICOM file per row, set by updatePreviewImage when the image path attribute names
		 * a readable file and cleared for archived images. The slider listener reads frames
		 * locally only when this slot is non-null.
		 */
		public File[] m_Files = null;
		/**
		 * Position of each row's image in the original m_CTImages order. The selection listener
		 * passes it to m_ComboImageList.setSelectedIndex, so it has to follow its row through
		 * sorting.
		 */
		public int[] m_Indices = null;
		/**
		 * Width for each column, consumed by createColumns; it needs at least as many entries as
		 * there are column names.
		 */
		int[] m_ColWidths;
		/**
		 * The widths are stored before createColumns runs, because createColumns reads m_ColWidths
		 * for every column.
		 */
		public VolumeTableModel( String[] cols, int[] colwidths )
		{
			m_ColWidths = colwidths;
			createColumns( cols );
		}
		/**
		 * Only the preview column is editable, so that a click there installs the row's panel as
		 * the editor and its slider can receive mouse input.
		 */
		@Override
		public boolean isCellEditable( int row, int col )
		{
			if( col == 9 )
				return true;
			return false;
		}
		/**
		 * Builds one left-aligned ColumnData per name, pairing the name with the width at the same
		 * index.
		 */
		@Override
		public void createColumns( String[] cols )
		{
			m_columns = new ColumnData[cols.length];
			int i = 0;
			for( String col : cols )
			{		
				m_columns[i] = new ColumnData( col, m_ColWidths[i], SwingConstants.LEFT );
				++i;
			}
		}

		/**
		 * Only sort column 0 has a comparator. For any other column the order and the arrays are
		 * left as they are, and no change event is fired.
		 */
		@Override
		public void sortData()
		{
			
			Comparator comparator = null;
			switch( m_nSortCol ) 
			{ 
			case 0: // Date sort
				comparator = new Comparator() {
					@Override
					public int compare( Object o1, Object o2 )
					{
						ImageInfo i1 = (ImageInfo)o1;
						ImageInfo i2 = (ImageInfo)o2;
						// The date is scaled by 1e9 before the time is added, so a later date
						// always outweighs any time value below 1e9 and rows order first by date,
						// then by time.
						long dt1 = i1.getImageDate() * 1000000000L + i1.getImageTime();
						long dt2 = i2.getImageDate() * 1000000000L + i2.getImageTime();
						long sub = 0;
						int res = 0;
						// Descending order is obtained by swapping the operands. The long
						// difference is reduced to -1, 0 or 1 rather than cast to int, so large
						// differences cannot wrap into the wrong sign.
						if( m_bSortAsc )
							sub = dt1 - dt2;
						else
							sub = dt2 - dt1;
						
						if( sub > 0 )
							res = 1;
						else
							if( sub < 0 )
								res = -1;
						
						return res;
					}
				};
				break; 
			} 
			
			if( comparator != null )
			{
				// After m_listData is sorted, each new row is refilled from the old row that holds
				// the same image ID, and fresh arrays are built so that every per-row array
				// follows the new order.
				Collections.sort( m_listData, comparator );
				CDecodedImage[] ncdimages = new CDecodedImage[m_listData.size()];
				CImage[] nimages = new CImage[m_listData.size()];
				File[] nfiles = new File[m_listData.size()];
				BufferedImage[] npreviews = new BufferedImage[m_listData.size()];
				JPanel[] npanels = new JPanel[m_listData.size()];
				int[] nindices = new int[m_listData.size()];
				int cr;
				// Loop through sorted data
				cr = 0;
				for( ImageInfo ii : (ArrayList<ImageInfo>) (ArrayList) m_listData )
				{
					// Linear search of the old m_CImages for the matching image ID; `or` ends as
					// that old row index, which costs O(n²) over the whole sort.
					int or = 0;
					for( CImage cim : m_CImages )
					{
						if( cim.getImageID() == ii.getImageID() )
							break;
						or++;
					}
					ncdimages[cr] = m_CDImages[or];
					nimages[cr] = m_CImages[or];
					nfiles[cr] = m_Files[or];
					npreviews[cr] = m_PreviewImages[or];
					npanels[cr] = m_RowPanels[or];
					nindices[cr] = m_Indices[or];
					cr++;
				}
				// All six arrays are swapped in together, before the event fires, so the renderers
				// never see rows that disagree with each other.
				m_CDImages = ncdimages;
				m_CImages = nimages;
				m_Files = nfiles;
				m_Indices = nindices;
				m_PreviewImages = npreviews;
				m_RowPanels = npanels;
				fireTableDataChanged();
			}
		}
		/**
		 * Reports success without touching m_listData or any of the parallel arrays, so the rows
		 * and the arrays stay aligned.
		 */
		@Override
		public boolean removeRow( Object o )
		{
			return true;
		}
		
		/**
		 * Builds the text of each cell from the row's ImageInfo and CImage. Column 9 returns only
		 * the placeholder icon, because the preview renderer draws the real content.
		 */
		@Override
		public Object getValueAt( int row, int col )
		{
			ImageInfo i = (ImageInfo) m_listData.get( row );
			if( i != null )
			{
				// While a row has no CImage yet, or the arrays are shorter than the list, the cell
				// shows a single blank rather than failing.
				if( row >= m_CImages.length || m_CImages[row] == null )
					return " ";
				if( col == 0 )
				{
					String d = RxTimeTools.formatDate( i.getImageDate() )
							+ " " + RxTimeTools.formatTime( i.getImageTime() );
					// The flag suffixes are appended in a fixed order. A row with the ROI
					// attribute at 1 and an AINO value above 0 reads "date time (ROI) (AINO)".
					int roi = m_CImages[row].getIntAttrib( CImage.AT_ROI_RECO );
					if( roi == 1 )
						d = d + " (ROI)";
					// Image parameters 606 and 640 add "(AR)" and "(CALM)" when they are present
					// with a value above zero.
					ImageParam af = m_CImages[row].getImageParam( 606 );
					if( af != null && af.getDoubleValue() > 0 )
						d = d + " (AR)";
					int aino = m_CImages[row].getIntAttrib( CImage.AT_AINO_RECO );
					if( aino > 0 )
						d = d + " (AINO)";
					ImageParam ca = m_CImages[row].getImageParam( 640 );
					if( ca != null && ca.getDoubleValue() > 0 )
						d = d + " (CALM)";
					return d;
				}
				if( col == 1 )
				{
					// Surface image: width x height
					if( m_CImages[row].getImageType() == 8 )
					{
						int width = m_CImages[row].getIntAttrib( CImage.AT_WIDTH );
						int height = m_CImages[row].getIntAttrib( CImage.AT_HEIGHT );
						if( width > 0 && height > 0 )
							return width + " × " + height;
						return "-";
					}
					// VOLUME:
					int x = m_CImages[row].getIntAttrib( CImage.AT_VOLUME_WIDTH );
					int y = m_CImages[row].getIntAttrib( CImage.AT_VOLUME_HEIGHT );
					int z = m_CImages[row].getIntAttrib( CImage.AT_VOLUME_FRAMES );
					// When AT_WIDTH reads -1, attributes of types 600 and 601 carrying x and y are
					// appended and the list is stored back, so this getter changes the shared
					// CImage.
					if( m_CImages[row].getIntAttrib( CImage.AT_WIDTH ) == -1 )
					{
						LinkedList<ImageAttrib> attrs = m_CImages[row].getAttributes();
						ImageAttrib a = new ImageAttrib();
						a.setImageID( m_CImages[row].getImageID() );
						a.setAttribType( 600 );
						a.setIntValue( x );
						attrs.add( a );
						a = new ImageAttrib();
						a.setImageID( m_CImages[row].getImageID() );
						a.setAttribType( 601 );
						a.setIntValue( y );
						attrs.add( a );
						m_CImages[row].setAttributes( attrs );
					}
					// A dimension that is missing or not positive falls back to the loaded raw
					// image, when there is one.
					if( x <= 0 && m_CImages[row].getRawImage() != null )
						x = m_CImages[row].getRawImage().getWidth();
					if( y <= 0 && m_CImages[row].getRawImage() != null )
						y = m_CImages[row].getRawImage().getHeight();
					if( z <= 0 && m_CImages[row].getRawImage() != null )
						z = m_CImages[row].getRawImage().getNumFrames();
					// Worked example: x = y = 800, z = 500 and a pixel size of 0.2 mm give a
					// diameter of 800·0.2/10 = 16.0 cm and a height of 500·0.2/10 = 10.0 cm, shown
					// as "Ø16.0 × 10.0 cm" followed by "(800 × 800 × 500)" on a second line.
					if( x > 0 && y > 0 && z > 0 )
					{
						double pixelsize = m_CImages[row].getPixelSize_mm();
						double circ = Math.max( x, y ) * pixelsize / 10;
						double height = z * pixelsize / 10;
						String size =
								"Ø" + String.format( Locale.US, "%.01f", circ ) 
								+ " × " + String.format( Locale.US, "%.01f", height )
								+ " cm\n(" + x + " × " + y + " × " + z + ")";
						return size;
					}
					return "-";
				}
				if( col == 2 )
				{
					return i.getPixelSize();
				}
				// Shows string parameter 500, falling back to the detector ID attribute when the
				// parameter is absent.
				if( col == 3 )
				{	
					String st = m_CImages[row].getStringParam( 500 );
					if( st == null )
						st = m_CImages[row].getStringAttrib( CImage.AT_DETECTOR_ID );
					return st;
				}
				// A negative numeric parameter means "not set", and the attribute string is shown
				// instead. Voltage is formatted with no decimals, current with one, time with
				// three and DAP with none, so 8 becomes "8.0" and 12.3456 becomes "12.346".
				if( col == 4 )
				{
					double d = m_CImages[row].getDoubleParam( 100 );
					if( d < 0 )
						return m_CImages[row].getStringAttrib( CImage.AT_VOLTAGE );
					else
						return String.format( Locale.US, "%.0f", d );
				}
				if( col == 5 )
				{
					double d = m_CImages[row].getDoubleParam( 101 );
					if( d < 0 )
						return m_CImages[row].getStringAttrib( CImage.AT_CURRENT );
					else
						return String.format( Locale.US, "%.1f", d );
				}
				if( col == 6 )
				{
					double d = m_CImages[row].getDoubleParam( 102 );
					if( d < 0 )
						return m_CImages[row].getStringAttrib( CImage.AT_EXP_TIME );
					else
						return String.format( Locale.US, "%.3f", d );
				}
				if( col == 7 )
				{
					double d = m_CImages[row].getDoubleParam( 107 );
					if( d < 0 )
						return m_CImages[row].getStringAttrib( CImage.AT_DAP );
					else
						return String.format( Locale.US, "%.0f", d );
				}
				if( col == 8 )
				{
					String com = null;
					com = m_CImages[row].getStringAttrib( CImage.AT_IMAGE_COMMENTS );
					return com;
				}
				// The placeholder only matters for the default rendering path; the column 9
				// renderer replaces the cell with the row's panel once the row has a CImage.
				if( col == 9 )
				{
					return VolumePreview.m_NoPreviewImage;
				}
			}
			// Reached for a null ImageInfo and for any column number above 9.
			return null;
		}
	}

	/**
	 * Icons shared by all instances, loaded once when the class initialises.
	 */
	public static ImageIcon m_NoPreviewImage = ResImg.loadIcon( "icon_no_preview.png" );
	public static ImageIcon m_NoPreviewImageDarker = ResImg.loadIcon( "icon_no_preview_darker.png" );
	public static ImageIcon m_ArchivedImage = ResImg.loadIcon( "icon_archived.png" );
	public static ImageIcon m_ProFaceImage = ResImg.loadIcon( "icon_proface.png" );
	public static ImageIcon m_STLImage = ResImg.loadIcon( "icon_stl.png" );
	public  static ImageIcon m_CadCamPreop = ResImg.loadIcon( "icon_cadcam_preop.png" );
	public  static ImageIcon m_CadCamPrep = ResImg.loadIcon( "icon_cadcam_prep.png" );
	public  static ImageIcon m_CadCamOpposing = ResImg.loadIcon( "icon_cadcam_opposing.png" );
	public  static ImageIcon m_CadCamBuccal = ResImg.loadIcon( "icon_cadcam_buccal.png" );
	public  static ImageIcon m_CadCamBite = ResImg.loadIcon( "icon_cadcam_bite.png" );
	public  static ImageIcon m_CadCamUpper = ResImg.loadIcon( "icon_cadcam_upper.png" );
	public  static ImageIcon m_CadCamLower = ResImg.loadIcon( "icon_cadcam_lower.png" );
	public static ImageIcon m_CadCamRestoration = ResImg.loadIcon( "icon_cadcam_restoration.png" );

	public  static ImageIcon m_JawTrackingUpperSegment = ResImg.loadIcon( "upper_segment.png" );
	public  static ImageIcon m_JawTrackingLowerSegment = ResImg.loadIcon( "lower_segment.png" );
	public  static ImageIcon m_JawTrackingUpperIoScan = ResImg.loadIcon( "upper_io_scan.png" );
	public  static ImageIcon m_JawTrackingLowerIoScan = ResImg.loadIcon( "lower_io_scan.png" );
	/**
	 * Thread started by setVolumeImagesToVolumesTab to drive preview loading, kept so that other
	 * code can reach it.
	 */
	public Thread m_previewLoader = null;
	/**
	 * Panel for each row holding the preview label at index 0 and the frame slider at index 1. The
	 * column 9 renderer creates it lazily, and the cell editor hands out the same panel.
	 */
	JPanel []m_RowPanels;
	/**
	 * Full-size preview behind each row's icon. For type 8 rows a non-null entry tells the
	 * renderer that the icon is already built. The volatile modifier covers only the array
	 * reference.
	 */
	public volatile BufferedImage []m_PreviewImages;
	/**
	 * Any dialog held here is disposed and cleared whenever the table selection settles.
	 */
	JDialog m_Popup;
	public RxTable m_VolumeTable;
	public VolumeTableModel m_VolumeTableModel;
	private JPopupMenu m_PopupMenu;


	/**
	 * Computed from the placeholder icon at class initialisation, so that icon has to load before
	 * these fields are read. defh sets both the preview scaling size and the button height used
	 * for scrolling.
	 */
	static final int defw = m_NoPreviewImage.getIconWidth();
	static final int defh = m_NoPreviewImage.getIconHeight();
	/**
	 * Badge icons stay null until createTagIcons runs. setVolumeImagesToVolumesTabNN calls it
	 * lazily when m_InStackTag is still null.
	 */
	static public ImageIcon m_InStackTag;
	static public ImageIcon m_ArchivedTag;
	static public ImageIcon m_InStudyTag;
	static public ImageIcon m_DiagnosisTag;
	static public ImageIcon m_CephTracingTag;
	static public ImageIcon m_SegmentedJawsTag;
	static public ImageIcon m_HasIOScansTag;
	static public ImageIcon m_SegmentedTeethTag;

	/**
	 * Draws eight 24×24 translucent badges. Each is a grey disc with a dark outline at offset 2,
	 * so the circle spans pixels 2 to 22, plus its own glyph. Each badge gets a fresh image and
	 * Graphics2D, and the graphics are disposed before the image is wrapped in an icon.
	 */
	public static void createTagIcons()
	{
		// In 3D stack tag
		int patchoffsety = 2;
		int patchoffsetx = 2;
		BufferedImage bi = new BufferedImage( 24, 24, BufferedImage.TYPE_INT_ARGB );
		Graphics2D g2 = bi.createGraphics();
		g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
		g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias() );
		g2.setStroke( new BasicStroke( 2f ) );
		g2.setColor( new Color( 128, 128, 128, 148 ) );
		g2.fillOval( patchoffsetx, patchoffsety, 20, 20 );
		g2.setColor( new Color( 0, 0, 0, 148 ) );
		g2.drawOval( patchoffsetx, patchoffsety, 20, 20 );
		// Three horizontal strokes 10 px long, 4 px apart, centred in the disc.
		g2.drawLine( patchoffsetx + 5, patchoffsety + 6, ( patchoffsetx + 5 ) + 10, patchoffsety + 6 );
		g2.drawLine( patchoffsetx + 5, patchoffsety + 6 + 4, ( patchoffsetx + 5 ) + 10, patchoffsety + 6 + 4 );
		g2.drawLine( patchoffsetx + 5, patchoffsety + 6 + 8, ( patchoffsetx + 5 ) + 10, patchoffsety + 6 + 8 );
		g2.dispose();	
		m_InStackTag = new ImageIcon( bi );
		
		// Archived tag
		bi = new BufferedImage( 24, 24, BufferedImage.TYPE_INT_ARGB );
		g2 = bi.createGraphics();
		g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
		g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias() );
		g2.setStroke( new BasicStroke( 2f ) );
		g2.setColor( new Color( 128, 128, 128, 148 ) );
		g2.fillOval( patchoffsetx, patchoffsety, 20, 20 );
		g2.setColor( new Color( 0, 0, 0, 148 ) );
		g2.drawOval( patchoffsetx, patchoffsety, 20, 20 );
		// Two vertical sides plus a top and a bottom ellipse form a drum shape.
		g2.drawLine( patchoffsetx + 5, patchoffsety + 8, patchoffsetx + 5, patchoffsety + 5 + 7 );
		g2.drawLine( patchoffsetx + 5 + 10, patchoffsety + 8, patchoffsetx + 5 + 10, patchoffsety + 5 + 7 );
		g2.drawOval( patchoffsetx + 5, patchoffsety + 4, 10, 4 );
		g2.drawOval( patchoffsetx + 5, patchoffsety + 2 + 10, 10, 4 );
		g2.dispose();	
		m_ArchivedTag = new ImageIcon( bi );
		
		// In study tag
		bi = new BufferedImage( 24, 24, BufferedImage.TYPE_INT_ARGB );
		g2 = bi.createGraphics();
		g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
		g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias() );
		g2.setStroke( new BasicStroke( 2f ) );
		g2.setColor( new Color( 128, 128, 128, 148 ) );
		g2.fillOval( patchoffsetx, patchoffsety, 20, 20 );
		g2.setColor( new Color( 0, 0, 0, 148 ) );
		g2.drawOval( patchoffsetx, patchoffsety, 20, 20 );
		// A 2×2 grid of 4 px squares with a 6 px pitch.
		g2.drawRect( patchoffsetx + 5, patchoffsety + 5, 4, 4 );
		g2.drawRect( patchoffsetx + 5 + 6, patchoffsety + 5, 4, 4 );
		g2.drawRect( patchoffsetx + 5, patchoffsety + 6 + 5, 4, 4 );
		g2.drawRect( patchoffsetx + 5 + 6, patchoffsety + 6 + 5, 4, 4 );
		g2.dispose();	
		m_InStudyTag = new ImageIcon( bi );
		
		// Diagnosis tag
		bi = new BufferedImage( 24, 24, BufferedImage.TYPE_INT_ARGB );
		g2 = bi.createGraphics();
		g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
		g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias() );
		g2.setStroke( new BasicStroke( 2f ) );
		g2.setColor( new Color( 128, 128, 128, 148 ) );
		g2.fillOval( patchoffsetx, patchoffsety, 20, 20 );
		g2.setColor( new Color( 0, 0, 0, 148 ) );
		g2.drawOval( patchoffsetx, patchoffsety, 20, 20 );
		Font oldf = g2.getFont();
		g2.setFont( RomexisLookAndFeel.getFont().deriveFont( Font.BOLD, 11 ) );
		g2.setColor( new Color( 0, 0, 0, 120 ) );
		// The text is drawn twice, one pixel apart horizontally, to make the glyphs heavier at
		// this small size.
		g2.drawString( "AB", patchoffsetx + 3, patchoffsety + 14 );
		g2.drawString( "AB", patchoffsetx + 4, patchoffsety + 14 );
		g2.setFont(oldf);
		g2.dispose();	
		m_DiagnosisTag = new ImageIcon( bi );
		
		// CephTracing tag
		bi = new BufferedImage( 24, 24, BufferedImage.TYPE_INT_ARGB );
		g2 = bi.createGraphics();
		g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
		g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias() );
		g2.setStroke( new BasicStroke( 2f ) );
		g2.setColor( new Color( 128, 128, 128, 148 ) );
		g2.fillOval( patchoffsetx, patchoffsety, 20, 20 );
		g2.setColor( new Color( 0, 0, 0, 148 ) );
		g2.drawOval( patchoffsetx, patchoffsety, 20, 20 );
		oldf = g2.getFont();
		g2.setFont( RomexisLookAndFeel.getFont().deriveFont( Font.BOLD, 11 ) );
		g2.setColor( new Color( 0, 0, 0, 120 ) );
		g2.drawString( "T", patchoffsetx + 7, patchoffsety + 14 );
		g2.drawString( "T", patchoffsetx + 8, patchoffsety + 14 );
		g2.setFont(oldf);
		g2.dispose();	
		m_CephTracingTag = new ImageIcon( bi );
		
		// Segmented jaws tag
		bi = new BufferedImage( 24, 24, BufferedImage.TYPE_INT_ARGB );
		g2 = bi.createGraphics();
		g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
		g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias() );
		g2.setStroke( new BasicStroke( 2f ) );
		g2.setColor( new Color( 128, 128, 128, 148 ) );
		g2.fillOval( patchoffsetx, patchoffsety, 20, 20 );
		g2.setColor( new Color( 0, 0, 0, 148 ) );
		g2.drawOval( patchoffsetx, patchoffsety, 20, 20 );
		oldf = g2.getFont();
		g2.setFont( RomexisLookAndFeel.getFont().deriveFont( Font.BOLD, 11 ) );
		g2.setColor( new Color( 0, 0, 0, 120 ) );
		g2.drawString( "4D", patchoffsetx + 3, patchoffsety + 14 );
		g2.drawString( "4D", patchoffsetx + 4, patchoffsety + 14 );
		g2.setFont(oldf);
		g2.dispose();	
		m_SegmentedJawsTag = new ImageIcon( bi );
		
		// Has IO scans tag
		bi = new BufferedImage( 24, 24, BufferedImage.TYPE_INT_ARGB );
		g2 = bi.createGraphics();
		g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
		g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias() );
		g2.setStroke( new BasicStroke( 2f ) );
		g2.setColor( new Color( 128, 128, 128, 148 ) );
		g2.fillOval( patchoffsetx, patchoffsety, 20, 20 );
		g2.setColor( new Color( 0, 0, 0, 148 ) );
		g2.drawOval( patchoffsetx, patchoffsety, 20, 20 );
		oldf = g2.getFont();
		g2.setFont( RomexisLookAndFeel.getFont().deriveFont( Font.BOLD, 11 ) );
		g2.setColor( new Color( 0, 0, 0, 120 ) );
		g2.drawString( "IO", patchoffsetx + 5, patchoffsety + 14 );
		g2.drawString( "IO", patchoffsetx + 6, patchoffsety + 14 );
		g2.setFont(oldf);
		g2.dispose();	
		m_HasIOScansTag = new ImageIcon( bi );
		
		// Has segmented teeth tag
		bi = new BufferedImage( 24, 24, BufferedImage.TYPE_INT_ARGB );
		g2 = bi.createGraphics();
		g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
		g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias() );
		g2.setStroke( new BasicStroke( 2f ) );
		g2.setColor( new Color( 128, 128, 128, 148 ) );
		g2.fillOval( patchoffsetx, patchoffsety, 20, 20 );
		g2.setColor( new Color( 0, 0, 0, 148 ) );
		g2.drawOval( patchoffsetx, patchoffsety, 20, 20 );
		oldf = g2.getFont();
		g2.setFont( RomexisLookAndFeel.getFont().deriveFont( Font.BOLD, 11 ) );
		g2.setColor( new Color( 0, 0, 0, 80 ) );
		// The tooth icon is loaded on every call and drawn at 60 % opacity through a SRC_OVER
		// composite.
		ImageIcon icon = ResImg.loadIcon("small_tooth.png");
		g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 0.6f ) );
		g2.drawImage( icon.getImage(), 4, patchoffsety + 4, null );
		g2.setFont(oldf);
		g2.dispose();	
		m_SegmentedTeethTag = new ImageIcon( bi );
	}
	/**
	 * Builds the black-mode list from m_Module.m_CTImages, showing only images that also appear in
	 * loadedimages. It makes a header per type and subtype category and then one PseudoButtonPanel
	 * per image. It appends to m_PatientPanel without clearing it, so the caller has to clear that
	 * panel first, as setVolumeImagesToVolumesTabN does.
	 */
	public void setVolumeImagesToVolumesTabNN( ArrayList<CDecodedImage> loadedimages )
	{
		// Fresh maps replace the previous ones, so resize handling, selection and comment
		// refreshes only reach the buttons built by this call.
		m_Divis1 = new HashMap<>();
		m_Divis2 = new HashMap<>();

		m_ImageButtons = new HashMap<>();
		m_CommentLabels = new HashMap<>();
		// Sort by type, subtype and newest first
		if( m_Module.m_CTImages != null )
		{
			LinkedList<ImageInfo> CTImages = m_Module.m_CTImages;
			// Sorts the module's own list in place. Type and subtype ascend, and within the same
			// type and subtype the newest image comes first: date descending, then time
			// descending.
			Collections.sort( CTImages, new Comparator<ImageInfo>() {
				@Override
				public int compare( ImageInfo i1, ImageInfo i2 )
				{
					// A null entry compares equal to everything, so it stays roughly where it was.
					if( i1 == null || i2 == null )
						return 0;
					if( i1.getImageType() == i2.getImageType() &&
						i1.getImageSubType() == i2.getImageSubType() )
					{
						int v = i2.getImageDate() - i1.getImageDate();
						if( v == 0 )
							return i2.getImageTime() - i1.getImageTime();
						else
							return v;
					}
					else
						if( i1.getImageType() == i2.getImageType() )
						{
							return i1.getImageSubType() - i2.getImageSubType();
						}
						else
							return i1.getImageType() - i2.getImageType();
				} 
			} );
			// Count the images and date range of each category
			if( CTImages.size() > 0 )
			{
				int lasttype = CTImages.getFirst().getImageType();
				int lastsubtype = CTImages.getFirst().getImageSubType();
				int count = 0;
				ArrayList<String> cat_dates = new ArrayList<>();
				ArrayList<String> cat_counts = new ArrayList<>();
				int lowdate = CTImages.getFirst().getImageDate();
				int highdate = CTImages.getFirst().getImageDate();
				for( ImageInfo info : CTImages )
				{
					int ctype = info.getImageType();
					int csubtype = info.getImageSubType();
					if( ctype != lasttype || csubtype != lastsubtype )
					{
						// Old count ends
						cat_counts.add( Integer.toString( count ) + " " + (count > 1 ? "Images" : "Image") );
						count = 0;
						// A run spanning different days becomes "low - high"; a run within one day
						// shows only that date.
						if( highdate != lowdate )
							cat_dates.add( new String( RxTimeTools.formatDate( lowdate ) + " - " + RxTimeTools.formatDate( highdate ) ) );
						else
							cat_dates.add( new String( RxTimeTools.formatDate( lowdate ) ) );
						lowdate = info.getImageDate();
						highdate = info.getImageDate();
						lasttype = ctype;
						lastsubtype = csubtype;
					}
					++count;
					if( info.getImageDate() < lowdate )
						lowdate = info.getImageDate();
					if( info.getImageDate() > highdate )
						highdate = info.getImageDate();
				}
				// The final run has no following category change to close it, so it is recorded
				// after the loop.
				cat_counts.add( Integer.toString( count ) + " " + (count > 1 ? "Images" : "Image") );
				if( highdate != lowdate )
					cat_dates.add( new String( RxTimeTools.formatDate( lowdate ) + " - " + RxTimeTools.formatDate( highdate ) ) );
				else
					cat_dates.add( new String( RxTimeTools.formatDate( lowdate ) ) );
				
				// Setting lasttype and lastsubtype to -1 forces a header before the first image
				// that matches.
				int curcat = 0;
				lasttype = -1;
				lastsubtype = -1;
				JPanel add_panel = null;
				for( ImageInfo info : CTImages )
				{
					CImage cimage = null;
					CDecodedImage cdimage = null;
					// Linear search for the decoded image with the same ID. CTImages entries
					// missing from loadedimages get no button and open no category.
					for( CDecodedImage cdi : loadedimages )
					{
						if( cdi.getImageID() == info.getImageID() )
						{
							cdimage = cdi;
							cimage = cdi.getCImage();
							break;
						}
					}
					if( cimage != null )
					{
						int ctype = cimage.getImageType();
						int csubtype = cimage.getImageSubType();
						RxLogWriter.LOG.debug( "CTYPE:" + ctype + ":CSUBTYPE:" + csubtype
							+ ":LASTTYPE:" + lasttype + ":LASTSUBTYPE:" + lastsubtype );
						if( ctype != lasttype || csubtype != lastsubtype )
						{
							// New category header
							JPanel contents = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
							contents.setOpaque( false );
							
							JPanel cat_head_panel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
							cat_head_panel.setOpaque( false );
							JLabel cat_collapse_icon = new JLabel( UITools.getNegative( PanelFiFo.m_DownIcon ) );
							cat_collapse_icon.setOpaque( false );
							cat_head_panel.add( cat_collapse_icon );
							
							int cat = 0;
							String catname = "3D Volume";
							// Type 8 splits into three category names by subtype, 100 or 0, then
							// 110, then anything else; every other type is listed under the volume
							// name.
							if( ctype == 8 )
							{
								if( csubtype == 100
										|| csubtype == 0 )
								{
									catname = "ProFace";
									cat = 1;
								}
								else
									if( csubtype == 110 )
									{
										catname = "3D Rendering Snapshot";													
										cat = 2;
									}
									else
									{
										catname = "3D Surface";
										cat = 3;
									}
							}
							// A final copy of the category number for the click listener, which
							// uses it to index minimized_cats.
							int fcurcat = curcat;
							JLabel cat_name_label = new JLabel( "   " + catname );
							cat_name_label.setForeground( FadeBoxPanel.m_TextColor );
							cat_name_label.setFont( cat_name_label.getFont().deriveFont( Font.PLAIN, 20.0f ) );
							cat_name_label.setOpaque( false );
							cat_head_panel.add( cat_name_label );
							String cat_image_dates = cat_dates.get( curcat );
							String cat_image_amount = cat_counts.get( curcat );
							
							JLabel cat_image_dates_label = new JLabel( "     |     " + cat_image_dates + "     |     " + cat_image_amount );
							cat_image_dates_label.setForeground( Color.GRAY );
							cat_image_dates_label.setFont( cat_name_label.getFont().deriveFont( Font.PLAIN, (float)14.0 ) );
							cat_image_dates_label.setOpaque( false );
							cat_head_panel.add( cat_image_dates_label );

							int scroll_height = (int)cat_head_panel.getPreferredSize().getHeight();
							
							// Until the scroll pane has a real width, 9999 lets the header take
							// whatever width the layout offers.
							int w = 9999;
							if( m_ScrollPane.getWidth() > 1 )
								w = m_ScrollPane.getWidth();
							
							contents.add( Box.createVerticalStrut( 24 ) );
							contents.add( cat_head_panel );
							contents.add( Box.createVerticalStrut( 24 ) );
							
							RxLogWriter.LOG.debug( "CAT HEAD HEIGHT:" + scroll_height );
							// The header is fixed to the label row's height plus the two 24 px
							// struts, so BoxLayout cannot stretch it vertically.
							contents.setMaximumSize( new Dimension( w, scroll_height + 24 + 24 ) );
							contents.setPreferredSize( new Dimension( w, scroll_height + 24 + 24 ) );
							final JPanel cat_panel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
							cat_panel.setOpaque( false );
							// Clicking a header shows or hides its category panel, swaps the arrow
							// icon and records the state. scrollToImage refuses to scroll while
							// any category is collapsed, because its offsets assume every category
							// is open.
							contents.addMouseListener( new MouseAdapter() {
								@Override
								public void mouseClicked( MouseEvent me )
								{
									cat_panel.setVisible( !cat_panel.isVisible() );
									if( cat_panel.isVisible() )
									{
										cat_collapse_icon.setIcon( UITools.getNegative( PanelFiFo.m_DownIcon ) );
										minimized_cats[ fcurcat ] = false;
									}
									else
									{
										cat_collapse_icon.setIcon( UITools.getNegative( PanelFiFo.m_UpIcon ) );
										minimized_cats[ fcurcat ] = true;
									}
								}
							} );
							add_panel = cat_panel;

							// The measured header height replaces the default of 72 and is used
							// later as the per-header scroll offset.
							cat_header_size = contents.getPreferredSize().height;
							m_PatientPanel.add( contents );
							m_PatientPanel.add( add_panel );
							
							lasttype = ctype;
							lastsubtype = csubtype;
							++curcat;
						}
						JPanel contents = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
						contents.setOpaque( false );

						final CImage ficimage = cimage;
						// Clicking the button opens this image through the module, using the
						// CImage captured when the row was built.
						AbstractAction action = new AbstractAction() {
							@Override
							public void actionPerformed( ActionEvent ae )
							{
								PseudoButtonPanel s = (PseudoButtonPanel)ae.getSource();
				    	    	m_Module.onViewImage( ficimage.getImageInfo() );
				    		}
				    	};

				    	PseudoButtonPanel petrus = new PseudoButtonPanel( m_ScrollPane, info.getImageID(), action, VolumePreview.m_NoPreviewImageDarker, contents );

				    	// Keyed by image ID, so selectionChanged can highlight the button for the
				    	// image selected in the overview.
				    	m_ImageButtons.put( cdimage.getImageID(), petrus );
				    	
						petrus.setIcon( m_NoPreviewImageDarker );
						BufferedImage previewi = null;
						previewi = cdimage.getImage();
						// The preview is scaled into a defh-square icon, circular in black mode
						// and rounded otherwise. Without a decoded image the darker placeholder
						// stays.
						if( previewi != null )
						{
							BufferedImage scaled;
							if( FadeBoxPanel.m_BlackMode )
								scaled = ImageTools.getCircularScaledImage( previewi, defh, defh );
							else
								scaled = ImageTools.getRoundedScaledImage( previewi, defh, defh );
							petrus.setIcon( new ImageIcon( scaled ) );
						}
						else
						{
							RxLogWriter.LOG.debug( "PatientListScrollPane:addPatientComponents:cdimage.getImage() == null" );
						}
						// The date label is pinned to 150 px so every row's date column lines up.
						JLabel date = new TagLabel( RxTimeTools.formatDate( info.getImageDate() ) + " " + RxTimeTools.formatTime( info.getImageTime() ) );
						date.setHorizontalTextPosition( JLabel.CENTER );
						date.setHorizontalAlignment( JLabel.CENTER );
						date.setPreferredSize( new Dimension( 150, date.getMinimumSize().height ) );
						date.setMinimumSize( new Dimension( 150, date.getMinimumSize().height ) );
						date.setMaximumSize( new Dimension( 150, date.getMinimumSize().height ) );
						petrus.m_DateLabel = date;

				    	// Each button holds two rows of three cells. The top row has the
				    	// dimensions, the badges and the exposure values; the bottom row has the
				    	// comment, the reconstruction tags and the date. The resize listener gives
				    	// the cells widths in the ratio 5:2:5.
				    	JPanel petrus_divi = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
				    	
				    	JPanel petrus_divi1 = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
				    	JPanel petrus_divi11 = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
				    	JPanel petrus_divi12 = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
				    	JPanel petrus_divi13 = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );

				    	JPanel petrus_divi2 = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
				    	JPanel petrus_divi21 = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
				    	JPanel petrus_divi22 = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
				    	JPanel petrus_divi23 = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );

				    	petrus_divi.add( Box.createVerticalStrut( 4 ) );
				    	petrus_divi.add( petrus_divi1 );
				    	petrus_divi.add( Box.createVerticalStrut( 2 ) );
				    	petrus_divi.add( petrus_divi2 );
				    	petrus_divi.setOpaque( false );
				    	petrus_divi1.setOpaque( false );
				    	petrus_divi11.setOpaque( false );
				    	petrus_divi12.setOpaque( false );
				    	petrus_divi13.setOpaque( false );
				    	petrus_divi2.setOpaque( false );
				    	petrus_divi21.setOpaque( false );
				    	petrus_divi22.setOpaque( false );
				    	petrus_divi23.setOpaque( false );
				    	
				    	petrus_divi1.add( petrus_divi11 );
				    	petrus_divi1.add( petrus_divi12 );
				    	petrus_divi1.add( petrus_divi13 );
				    	petrus_divi2.add( petrus_divi21 );
				    	petrus_divi2.add( petrus_divi22 );
				    	petrus_divi2.add( petrus_divi23 );
				    	
						contents.add( Box.createHorizontalStrut( 8 ) );
				    	contents.add( petrus_divi );
						// Empty or blank comments are replaced by one space, so the label keeps a
						// line of text height and the row does not collapse.
						String comments = cimage.getStringAttrib( CImage.AT_IMAGE_COMMENTS );
						if( comments == null || comments.trim().length() < 1 )
							comments = " ";
				    	JLabel image_comments_label = new JLabel( comments );
						image_comments_label.setForeground( FadeBoxPanel.m_TextColor );
						image_comments_label.setFont( image_comments_label.getFont().deriveFont( Font.PLAIN, 14.0f ) );
						// Registered by image ID so that refreshImageList can update the text in
						// place.
						m_CommentLabels.put( cimage.getImageID(), image_comments_label );
						String dimensionSymbol = "";
						String imageDimensions = "";
						String imagingPars = "";
						boolean vol = true;
						// Type 5 is shown with volume dimensions; missing attributes fall back to
						// the raw image, as in the table model.
						if( cimage.getImageType() == 5 )
						{
					    	double pixelsize = cimage.getPixelSize_mm();

							int x = cimage.getIntAttrib( CImage.AT_VOLUME_WIDTH );
							if( x <= 0 && cimage.getRawImage() != null )
								x = cimage.getRawImage().getWidth();
							int y = cimage.getIntAttrib( CImage.AT_VOLUME_HEIGHT );
							if( y <= 0 && cimage.getRawImage() != null )
								y = cimage.getRawImage().getHeight();
							int z = cimage.getIntAttrib( CImage.AT_VOLUME_FRAMES );
							if( z <= 0 && cimage.getRawImage() != null )
								z = cimage.getRawImage().getNumFrames();

							double voltage = cimage.getDoubleParam( 100 );
							double current = cimage.getDoubleParam( 101 );
							double expTime = cimage.getDoubleParam( 102 );
							double dap = cimage.getDoubleParam( 107 );
							String m_VoltageField = null;
							String m_CurrentField = null;
							String m_ExpTimeField = null;
							String m_DapField = null;
							// The numeric parameters are used only when exposure time, current and
							// voltage are all positive. Otherwise the stored attribute strings are
							// used, with empty text as the default.
							if( expTime > 0 && current > 0 && voltage > 0 )
							{
								m_VoltageField = String.format( Locale.US, "%.0f", voltage );
								m_CurrentField = String.format( Locale.US, "%.1f", current );
								m_ExpTimeField = String.format( Locale.US, "%.3f", expTime );
								if( dap > 0 )
									m_DapField = String.format( Locale.US, "%.0f", dap );
							}
							else
							{
								m_VoltageField = cimage.getStringAttrib( CImage.AT_VOLTAGE, "" );
								m_CurrentField = cimage.getStringAttrib( CImage.AT_CURRENT, "" );
								m_ExpTimeField = cimage.getStringAttrib( CImage.AT_EXP_TIME, "" );
								m_DapField = cimage.getStringAttrib( CImage.AT_DAP, "" );
							}
							// With x = y = 800, z = 500 and 0.2 mm voxels, the text becomes "16.0
							// × 10.0 cm (800 × 800 × 500) - 0.200 mm".
							double circ = Math.max( x, y ) * pixelsize / 10;
							double height = z * pixelsize / 10;
							dimensionSymbol = "Ø ";
							String size = String.format( Locale.US, "%.01f", circ ) + " × "
									+ String.format( Locale.US, "%.01f", height )
									+ " cm (" + x + " × " + y + " × " + z + ")";
							imageDimensions = size + " - " + String.format( Locale.US, "%.03f", pixelsize ) + " mm";
							// For example, "90 kV 8.0 mA 12.000 s". The DAP value is computed
							// above but not included in this text.
							imagingPars = m_VoltageField + " kV " + m_CurrentField + " mA" + " " + m_ExpTimeField + " s";
						}
						else
						{
							vol = false;
							int width = cimage.getIntAttrib( CImage.AT_WIDTH );
							int height = cimage.getIntAttrib( CImage.AT_HEIGHT );
							if( width > 0 && height > 0 )
							{
								dimensionSymbol = "▽";
								imageDimensions = " " + width + " × " + height;
							}
							else
								imageDimensions = "-";
						}
						JLabel symbol_label = new JLabel( dimensionSymbol );
						symbol_label.setForeground( FadeBoxPanel.m_TextColor );
						// The symbol is plain for volumes and bold for the triangle of other
						// types.
						symbol_label.setFont( new Font( "Sans Serif", vol ? Font.PLAIN : Font.BOLD, 18 ) );

						JLabel dimensions_label = new JLabel( imageDimensions );
						dimensions_label.setForeground( FadeBoxPanel.m_TextColor );
						dimensions_label.setFont( dimensions_label.getFont().deriveFont( Font.PLAIN, 18.0f ) );

						JLabel image_pars_label = new JLabel( imagingPars );
						image_pars_label.setForeground( FadeBoxPanel.m_TextColor );
						image_pars_label.setFont( image_pars_label.getFont().deriveFont( Font.PLAIN, 14.0f ) );
						image_pars_label.setHorizontalAlignment( JLabel.RIGHT );

						petrus.addTextLabel( symbol_label );
						petrus.addTextLabel( dimensions_label );
						petrus.addTextLabel( image_comments_label );
						petrus.addTextLabel( image_pars_label );
				    	
				    	Dimension d = m_ScrollPane.getSize();
				    	if( d.width <=  10 )
				    		d.width = 1000;
				    	d.width -= 40;
						
				    	int actualwidth = 0;
				    	if( m_NoPreviewImageDarker != null )
				    		actualwidth += m_NoPreviewImageDarker.getIconWidth();
						petrus_divi11.add( symbol_label );
						petrus_divi11.add( dimensions_label );
						// The badges are drawn on the first image that needs them and reused by
						// every later row.
						if( m_InStackTag == null )
							createTagIcons();

						// Each code from 0 to 7 picks a badge in the loop below. The order of
						// these checks fixes the left-to-right order of the badges; code 4 is
						// added for subtype 120.
						LinkedList<Integer> tag_list = new LinkedList<>();
						if( cdimage.getShowStackFigure() )
							tag_list.add( Integer.valueOf( 0 ) );
						if( cdimage.isArchived() )
							tag_list.add( Integer.valueOf( 1 ) );
						if( cdimage.getIsInStudy() )
							tag_list.add( Integer.valueOf( 2 ) );
						if( cimage.getDiagnose() != null && cimage.getDiagnose().trim().length() > 0 )
							tag_list.add( Integer.valueOf( 3 ) );
						if( cimage.getImageSubType() == 120 )
							tag_list.add( Integer.valueOf( 4 ) );
						if( cimage.hasSegmentedJaws() )
							tag_list.add( Integer.valueOf( 5 ) );
						if( cimage.hasIOScans() )
							tag_list.add( Integer.valueOf( 6 ) );
						if( cimage.hasSegmentedTooth() )
							tag_list.add( Integer.valueOf( 7 ) );

						int tags = tag_list.size();
						JLabel[] tag_labels = new JLabel[tags];
						for( int i = 0; i < tags; ++i )
						{
							tag_labels[i] = new JLabel();
							tag_labels[i].setOpaque( false );
							int j = tag_list.get( i );
							if( j == 0 )
								tag_labels[i].setIcon( m_InStackTag );
							if( j == 1 )
								tag_labels[i].setIcon( m_ArchivedTag );
							if( j == 2 )
								tag_labels[i].setIcon( m_InStudyTag );
							if( j == 3 )
								tag_labels[i].setIcon( m_DiagnosisTag );
							if( j == 4 )
								tag_labels[i].setIcon( m_CephTracingTag );
							if( j == 5 )
								tag_labels[i].setIcon( m_SegmentedJawsTag );
							if( j == 6 )
								tag_labels[i].setIcon( m_HasIOScansTag );
							if( j == 7 )
								tag_labels[i].setIcon( m_SegmentedTeethTag );
							petrus_divi12.add( tag_labels[i] );
							if( i < tags - 1 )
								petrus_divi12.add( Box.createHorizontalStrut( 4 ) );
						}
						petrus_divi12.add( Box.createHorizontalStrut( 4 ) );
						petrus_divi13.add( Box.createHorizontalGlue() );
						petrus_divi13.add( image_pars_label );
						petrus_divi13.add( Box.createHorizontalStrut( 4 ) );

						actualwidth += 45;
						petrus_divi21.add( image_comments_label );
						 
						actualwidth += 45;
						// The same reconstruction flags as column 0 of the table, shown as
						// fixed-width tag labels; parameter 606 appears here as "ARA".
						ImageParam af = cimage.getImageParam( 606 );
						int roi = cimage.getIntAttrib( CImage.AT_ROI_RECO );
						if( roi == 1 )
						{
							JLabel roi_l = new TagLabel( "ROI", Color.DARK_GRAY, Color.LIGHT_GRAY );
							roi_l.setHorizontalTextPosition( JLabel.CENTER );
							roi_l.setHorizontalAlignment( JLabel.CENTER );
							roi_l.setPreferredSize( new Dimension( 40, roi_l.getMinimumSize().height ) );
							roi_l.setMinimumSize( new Dimension( 40, roi_l.getMinimumSize().height ) );
							roi_l.setMaximumSize( new Dimension( 40, roi_l.getMinimumSize().height ) );
							petrus_divi22.add( roi_l );
							petrus_divi22.add( Box.createHorizontalStrut( 4 ) );
						}
						if( af != null && af.getDoubleValue() > 0 )
						{
							JLabel ara_l = new TagLabel( "ARA", Color.DARK_GRAY, Color.LIGHT_GRAY );
							ara_l.setHorizontalTextPosition( JLabel.CENTER );
							ara_l.setHorizontalAlignment( JLabel.CENTER );
							ara_l.setPreferredSize( new Dimension( 40, ara_l.getMinimumSize().height ) );
							ara_l.setMinimumSize( new Dimension( 40, ara_l.getMinimumSize().height ) );
							ara_l.setMaximumSize( new Dimension( 40, ara_l.getMinimumSize().height ) );
							petrus_divi22.add( ara_l );
							petrus_divi22.add( Box.createHorizontalStrut( 4 ) );
						}
						int aino = cimage.getIntAttrib( CImage.AT_AINO_RECO );
						if( aino > 0 )
						{
							JLabel aino_l = new TagLabel( "AINO", Color.DARK_GRAY, Color.LIGHT_GRAY );
							aino_l.setHorizontalTextPosition( JLabel.CENTER );
							aino_l.setHorizontalAlignment( JLabel.CENTER );
							aino_l.setPreferredSize( new Dimension( 50, aino_l.getMinimumSize().height ) );
							aino_l.setMinimumSize( new Dimension( 50, aino_l.getMinimumSize().height ) );
							aino_l.setMaximumSize( new Dimension( 50, aino_l.getMinimumSize().height ) );
							petrus_divi22.add( aino_l );
						}
						petrus_divi22.add( Box.createHorizontalStrut( 4 ) );
						
						actualwidth += 45;
						petrus_divi23.add( Box.createHorizontalGlue() );
						petrus_divi23.add( date );
						petrus_divi23.add( Box.createHorizontalStrut( 4 ) );
						
						// The maximum height is pinned to the preferred height so the vertical
						// BoxLayout stacks the buttons instead of stretching them.
						int scroll_height = (int)petrus.getPreferredSize().getHeight();
						RxLogWriter.LOG.debug( "scroll_height:" + petrus.getSize() + ":" + petrus.getPreferredSize() );
						
						int w = 9999;
						if( m_ScrollPane.getWidth() > 1 )
							w = m_ScrollPane.getWidth();
						petrus.setMaximumSize( new Dimension( w, scroll_height ) );
						
			    		// Registered so the resize listener can size this button's two rows of
			    		// cells.
			    		m_Divis1.put( petrus, petrus_divi1 );
			    		m_Divis2.put( petrus, petrus_divi2 );
			    		
			    		add_panel.add( petrus );
					}
				}
				// The trailing glue takes any spare height, so the content stays packed at the
				// top.
				m_PatientPanel.add( Box.createVerticalGlue() );
				m_PatientPanel.add( Box.createVerticalGlue() );
				m_PatientPanel.add( Box.createVerticalGlue() );
			}
		    // Runs after the current layout pass, so the divider position of 238 px is applied
		    // once the new content is in place.
		    SwingUtilities.invokeLater( new Runnable() { 
		    	@Override
		    	public void run()
		    	{
		    		m_UpperPanel.setDividerLocation( 238 );
		    	}
		    } );
		}
	}	

	/**
	 * Each map goes from an image button to its top or bottom row of cells; the resize listener
	 * reads the values.
	 */
	HashMap<JPanel, JPanel> m_Divis1 = new HashMap<>();
	HashMap<JPanel, JPanel> m_Divis2 = new HashMap<>();

	HashMap<Integer, PseudoButtonPanel> m_ImageButtons = new HashMap<>();
	HashMap<Integer, JLabel> m_CommentLabels = new HashMap<>();

	/**
	 * Height of one category header, used as the scroll offset unit; it holds 72 until a header
	 * has been measured.
	 */
	int cat_header_size = 72;
	/**
	 * Height of one image row used when computing scroll targets, the icon height plus 7 px.
	 */
	int image_button_size = defh + 7;
	/**
	 * One collapsed flag per category number 0 to 3, set by the header click listeners.
	 */
	boolean[] minimized_cats = new boolean[4];
	JPanel m_PatientPanel;
	JScrollPane m_ScrollPane;
	ImgOverviewPanel2 m_ImageOverview;
	 
	JSplitPane m_UpperPanel;
	
	/**
	 * Clears the list, then waits on a background thread until the imaging service returns an
	 * image context, retrying every 100 ms with interrupts ignored. It then hands the rebuild to
	 * the event thread.
	 */
	public void setVolumeImagesToVolumesTabN()
	{
		
		m_PatientPanel.removeAll();
		Thread image_loader_waiter = new Thread( new Runnable() {
			public void run()
			{
				ImgContext m_ImgContext = null;

				IImagingServices is = m_Module.m_App.getServiceProvider( IImagingServices.class );
				// Wait until the image context is available
				while( m_ImgContext == null )
				{
					m_ImgContext = is.getImageContext();
					if( m_ImgContext != null )
						break;
					try {
						Thread.sleep( 100 );
					} catch( InterruptedException ex ) {
					}
				}
				RxLogWriter.LOG.debug( "==============================================:" + m_ImgContext );
				
			    SwingUtilities.invokeLater( new Runnable() {
			    	public void run()
			    	{
						// The context is fetched again on the event thread. The overview and the
						// list are filled only when its images are loaded; otherwise the overview
						// is cleared.
						ImgContext m_ImgContext = is.getImageContext();
						if( m_ImgContext != null && m_ImgContext.imagesLoaded() )
						{
				    		m_ImageOverview.setImages( m_ImgContext, true );
							setVolumeImagesToVolumesTabNN( m_ImgContext.getImages( 99 ) );
						}
						else
							m_ImageOverview.clearImages();
						((ImageBrowserPanel)m_ImageOverview.getImagePanel()).setCategory( 5, 4 );
					}
				} );
			}
		} );
		image_loader_waiter.start();
	}	
	public void addVolumeListN( JPanel base )
	{
		// Connects overview events to the button list. Selection changes highlight the matching
		// button and scroll to it, refreshes rewrite the comment labels, and double-clicks open
		// the selected image. The remaining callbacks do nothing or return false or null.
		class ImageOverviewAdapter implements IImgOverviewListener {
			IRxApplication m_App;
			public ImageOverviewAdapter( IRxApplication app )
			{
				m_App = app;
			}
			@Override
			public void selectionChanged()
			{
				// Finds the first selected image. s counts the unselected images before it, and
				// cat_offset estimates how many headers lie above it. For example, if the third
				// image is selected and has type 5, then s = 2 and the offset is one header.
				if( m_ImageOverview != null )
				{
					ImgContext m_ImgContext = null;
					IImagingServices is = m_Module.m_App.getServiceProvider( IImagingServices.class );
					m_ImgContext = is.getImageContext();

					ArrayList<CDecodedImage> picsa = m_ImgContext.getImages( 99 );
					int c = picsa.size();
					int s = 0;
					int imageid = 0;
					int cat_offset = 0;
					for( CDecodedImage pic : picsa  )
					{
						if (!pic.isSelected())
						{
							++s;
							continue;
						}

						imageid = pic.getImageID();
						if( pic.getImageType() == 5 )
							cat_offset = cat_header_size;
						else
						if( pic.getImageType() == 8 )
						{
							// For type 8, the type of the first active surface overlay decides the
							// offset: overlay type 8 gives two headers, 9 gives three and any
							// other gives four.
							CSurfaceOverlay cso = pic.getCImage().getActiveCSurfaceOverlays().getFirst();
							if ( cso.getOverlayType() == 8 )
								cat_offset = cat_header_size * 2;
							else if( cso.getOverlayType() == 9 )
								cat_offset = cat_header_size * 3;
							else
								cat_offset = cat_header_size * 4;
						}
						else
							cat_offset = cat_header_size * 4;
						break;
					}
					// Every button is deselected first, so at most the matching one stays
					// highlighted.
					if( m_ImageButtons != null )
					{
						for( PseudoButtonPanel pbp : m_ImageButtons.values() )
						{
							pbp.setSelected( false );
						}
					}
					if( imageid != 0  && m_ImageButtons != null )
					{
						PseudoButtonPanel pbp = m_ImageButtons.get( imageid );
						if( pbp != null )
						{
							pbp.setSelected( true );
						}
					}
					// Scrolls only when a selected image was found, which means the loop stopped
					// before counting every image.
					if( s < c && c > 0 )
					{
						scrollToImage( imageid, s, c, cat_offset );
					}
				}
			}
			/**
			 * Shared by successive double-click prepares; a restart pushes the deferred scroll
			 * back another 500 ms.
			 */
			Timer waiter_timer = null;
			int wait_imageid;
			/**
			 * Scrolls smoothly to the row of an image. It returns immediately while any category
			 * is collapsed, because the offsets assume every category is expanded.
			 */
			private void scrollToImage( int imageid, int selected, int imagecount, int cat_offset )
			{
				for( boolean mini : minimized_cats )
				{
					if( mini )
						return;
				}
				
				// Negative values: look up the position of the image
				if( imagecount < 0 || selected < 0 )
				{
					ImgContext m_ImgContext = null;
					IImagingServices is = m_Module.m_App.getServiceProvider( IImagingServices.class );
					m_ImgContext = is.getImageContext();

					ArrayList<CDecodedImage> picsa = m_ImgContext.getImages( 99 );
					imagecount = picsa.size();
					selected = 0;
					cat_offset = 0;
					for( CDecodedImage pic : picsa  )
					{
						if( pic.getImageID() == imageid )
						{
							if( pic.getImageType() == 5 )
							{
								cat_offset = cat_header_size;
								break;
							}
							else
							if( pic.getImageType() == 8 )
							{
								CSurfaceOverlay cso = pic.getCImage().getActiveCSurfaceOverlays().getFirst();
								if ( cso.getOverlayType() == 8 )
									cat_offset = cat_header_size * 2;
								else if( cso.getOverlayType() == 9 )
									cat_offset = cat_header_size * 3;
								else
									cat_offset = cat_header_size * 4;
								break;
							}
							else
							{
								cat_offset = cat_header_size * 4;
								break;
							}
						}							
						++selected;
					}
				}
				RxLogWriter.LOG.debug( "SELECTED:" + selected + ":OUTOF:" + imagecount + ":CAT OFFSET:" + cat_offset + ":HS:" + cat_header_size + ":BS:" + image_button_size );
				int cval = m_ScrollPane.getVerticalScrollBar().getValue();
				// Target: rows above times the row height, plus the header offset. With defh = 120
				// the row height is 127, so the third image (selected = 2) of type 5 targets 2·127
				// + 72 = 326.
				int val = selected * image_button_size + cat_offset;
				// Scroll smoothly in ten steps
				Timer zoomer_timer = new Timer( 10, new AbstractAction() {
					int count = 0;
					public void actionPerformed( ActionEvent ae )
					{
						count += 1;
						if( count >= 10 )
						{
							((Timer)ae.getSource()).stop();
						}
						m_ScrollPane.getVerticalScrollBar().setValue( cval + ( val - cval ) * count / 10 );
					}
				} );			
				zoomer_timer.start();
			}

			/**
			 * Rewrites every known comment label from the current CImage, with a single space for
			 * blank comments; the flush flag is not used.
			 */
			@Override
			public void refreshImageList( boolean flush )
			{
				ImgContext m_ImgContext = null;
				IImagingServices is = m_Module.m_App.getServiceProvider( IImagingServices.class );
				m_ImgContext = is.getImageContext();
				
				ArrayList<CDecodedImage> picsa = m_ImgContext.getImages( 99 );
				int c = 0;
				for( CDecodedImage pic : picsa  )
				{
					++c;
					String comments = pic.getCImage().getStringAttrib( CImage.AT_IMAGE_COMMENTS );
					if( comments == null || comments.trim().length() < 1 )
						comments = " ";
					JLabel l = m_CommentLabels.get( pic.getImageID() );
					if( l != null )
						l.setText( comments );
				}
			}
			@Override
			public void viewSelected( boolean studyView )
			{
			}
			@Override
			public void viewStudy( CStudy cstudy )
			{
			}
			/**
			 * Debounces double-click preparation. Each call records the image ID, and the scroll
			 * runs 500 ms after the last call, passing -1 values so scrollToImage looks the
			 * position up itself.
			 */
			@Override
			public void prepareImageDblClicked( Object image )
			{
				if (image instanceof CDecodedImage) 
				{
					CDecodedImage cdi = (CDecodedImage) image;
					wait_imageid = cdi.getImageID();
					if ( waiter_timer != null )
					{
						RxLogWriter.LOG.debug( "Timer was running:restart it!" );
						waiter_timer.restart();
					}
					else
					{
						waiter_timer = new Timer( 500, new AbstractAction() {
							public void actionPerformed( ActionEvent ae )
							{
								RxLogWriter.LOG.debug( "Waiter timer 500 done" );
								((Timer)ae.getSource()).stop();
								scrollToImage( wait_imageid, -1, -1, -1 );
							}
						} );			
						waiter_timer.start();
					}
				}
			}
			/**
			 * Opens the first selected image in the current context rather than the clicked
			 * object, once it has checked that the argument is a CDecodedImage.
			 */
			@Override
			public void imageDblClicked( Object cdimage )
			{
				if( cdimage instanceof CDecodedImage )
				{
					RxLogWriter.LOG.debug( "IMAGEIDIN:" + (( CDecodedImage )cdimage).getImageInfo().getImageID() );
					ImgContext m_ImgContext = null;
					ImageInfo ii = null;
					IImagingServices is = m_Module.m_App.getServiceProvider( IImagingServices.class );
					m_ImgContext = is.getImageContext();
					ArrayList<CDecodedImage> picsa = m_ImgContext.getImages( 99 );
					for( CDecodedImage pic : picsa  )
					{
						if( pic.isSelected() )
						{			
							ii = pic.getImageInfo();
							break;
						}
					}
					if( ii != null )
					{
						RxLogWriter.LOG.debug( "IMAGEIDOUT:" + ii.getImageID() );
						m_Module.onViewImage( ii );
					}
				}
			}
			@Override
			public void showOverview( boolean show )
			{
			}
			@Override
			public boolean deleteStudy( CStudy cstudy )
			{
				return false;
			}
			@Override
			public void imageRightClicked( Object cimage, int x, int y )
			{
			}
			@Override
			public boolean getSelectedAsFullSized()
			{
				return false;
			}
			@Override
			public boolean deleteImage( Component source, CDecodedImage cdimage )
			{
				return false;
			}
			@Override
			public boolean inactivateImage( Component source, CDecodedImage cdimage )
			{
				return false;
			}
			@Override
			public boolean inactivateImage( Component source, ArrayList<CDecodedImage> cdimageStack )
			{
				return false;
			}
			@Override
			public boolean moveImage( Component source, CDecodedImage cdimage )
			{
				return false;
			}
			@Override
			public boolean moveImage( Component source, ArrayList<CDecodedImage> cdimageStack )
			{
				return false;
			}
			@Override
			public void exportImages( AbstractList<CDecodedImage> cdimages )
			{
			}
			@Override
			public ImgContext getImageContext()
			{
				return null;
			}
			@Override
			public void setOverviewImages( boolean resetImageFrame )
			{
			}
			@Override
			public IRxApplication getApp()
			{
				return m_App;
			}
		};
		
		JPanel browser_components = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
		browser_components.setOpaque( false );
		m_PatientPanel = new JPanel();
		m_PatientPanel.setOpaque( false );
		m_PatientPanel.setLayout( new BoxLayout( m_PatientPanel, BoxLayout.Y_AXIS ) );
		m_PatientPanel.setAlignmentX( Component.LEFT_ALIGNMENT );
		m_PatientPanel.setAlignmentY( Component.TOP_ALIGNMENT );
		m_ScrollPane = PanelFactory.wrapInAScrollPane( m_PatientPanel, true );
		m_ScrollPane.getVerticalScrollBar().setUnitIncrement( 10 );
		m_ScrollPane.getVerticalScrollBar().setBlockIncrement( 100 );
		// On resize, each top-level row panel gets a maximum size of the new width by its own
		// preferred height, and revalidation follows. The cells of every button are resized right
		// away.
		m_ScrollPane.addComponentListener( new ComponentAdapter() {
			@Override
			public void componentResized( ComponentEvent ce )
			{
				JScrollPane jsp = (JScrollPane)ce.getSource();
				int w = jsp.getWidth();
				if( m_PatientPanel.getComponentCount() > 0 )
				{
					// dim starts from the first component's preferred size with the new width. The
					// deferred runnable then overwrites its height for each panel in turn.
					final Dimension dim = m_PatientPanel.getComponent( 0 ).getPreferredSize();
					dim.width = w;
					try
					{
						SwingUtilities.invokeLater(
							new Runnable() {
								public void run() 
								{
									int c = 0;
									for( Component ple : m_PatientPanel.getComponents() )
									{
										if( ple instanceof JPanel )
										{
											JPanel pan = (JPanel)ple;
											Dimension d = pan.getPreferredSize();
											RxLogWriter.LOG.debug( "ORIGINAL PREFERREDSIZE:" + d );
											for( Component compo : pan.getComponents() )
											{
												RxLogWriter.LOG.debug( "ORIGINAL PREFERREDSIZE:" + compo.getPreferredSize() );												 
											}
											dim.height = d.height;
											pan.setMaximumSize( dim );
											RxLogWriter.LOG.debug( "SETTING COMPOS:" + c + "/" + m_PatientPanel.getComponentCount() + ":" + dim );
										}
										c++;
									}
									// The nested invokeLater puts revalidation after all maximum
									// sizes have been set.
									SwingUtilities.invokeLater(
										new Runnable() {
											public void run() 
											{
												RxLogWriter.LOG.debug( "LAST OF THE ACTION HEROES!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );
												m_PatientPanel.validate();
												m_PatientPanel.invalidate();
												m_PatientPanel.revalidate();
											}
										}
									);
								}
							}
						);
						// The icon width plus 18 px is reserved for the preview, and the rest of
						// the row is split into twelve units for the cells.
						int iw = m_NoPreviewImageDarker.getIconWidth() + 18;
						if( m_Divis1 != null )
						{
							for( JPanel divi1 : m_Divis1.values() )
							{	    		
								Dimension d = new Dimension( dim );
								d.width -= iw;
								// For a 1000 px width and a 100 px icon: 1000 − 118 = 882, 882 /
								// 12 = 73, so the cells become 365, 146 and 365 px wide.
								int widu = d.width / 12;
		    					d.width = 5 * widu;
		    					RxLogWriter.LOG.debug( "DEFH:" + defh + ":PARENTH:" + divi1.getParent().getHeight() );
		    					d.height = defh / 2;
		    					int i = 0;
								// Cell 0 gets five units, cell 1 two units and every later cell
								// five units. Each cell is pinned by setting its minimum, maximum
								// and preferred size to the same value.
								for( Component c : divi1.getComponents() )
								{
									if( i == 1 )
										d.width = 2 * widu;
									if( i > 1 )
										d.width = 5 * widu;
		    						c.setMinimumSize( new Dimension( d ) );
		    						c.setMaximumSize( new Dimension( d ) );
		    						c.setPreferredSize( new Dimension( d ) );
		    						c.setSize( new Dimension( d ) );
									i++;
								}
							}
							for( JPanel divi1 : m_Divis2.values() )
							{
								Dimension d = new Dimension( dim );
								d.width -= iw;
		    					int widu = d.width / 12;
		    					d.width = 5 * widu;
		    					// Cells in the lower row are 6 px shorter than half the icon
		    					// height; cells in the upper row are exactly half.
		    					d.height = defh / 2 - 6;
	    						int i = 0;
			    				for( Component c : divi1.getComponents() )
			    				{
			    					if( i == 1 )
			    						d.width = 2 * widu;
			    					if( i > 1 )
			    						d.width = 5 * widu;
		    						c.setMinimumSize( new Dimension( d ) );
		    						c.setMaximumSize( new Dimension( d ) );
		    						c.setPreferredSize( new Dimension( d ) );
		    						c.setSize( new Dimension( d ) );
			    					i++;
				    			}
							}
						}
					}
		    		catch( ConcurrentModificationException cme )
					{	            			
					}
				}
			}
		} );

		// Non-opaque title strip that paints a rounded rectangle filled with a diagonal gradient,
		// from translucent white at the top-left to fully transparent at the bottom-right, then
		// restores the previous paint before the normal painting.
		class FadeTitlePanel extends JPanel
		{
			public FadeTitlePanel()
			{
				setOpaque( false );
				setLayout( new BoxLayout( this, BoxLayout.X_AXIS ) );
				setBorder( BorderFactory.createEmptyBorder( 8, 8, 8, 8 ) );
				setAlignmentX( Component.LEFT_ALIGNMENT );
				setAlignmentY( Component.TOP_ALIGNMENT );
			}
			
			@Override
			public void paintComponent( Graphics g )
			{
				Graphics2D g2 = (Graphics2D)g;
				int w = getWidth();
				int h = getHeight();
				Paint p = g2.getPaint();
				GradientPaint gp = new GradientPaint( 0, 0,
						new Color( 255, 255, 255, 50 ), 
						w, h, 
						new Color( 255, 255, 255, 0 ) );
				g2.setPaint( gp );
				g2.fillRoundRect( 0, 0, w, h, 16, 16  );
				g2.setPaint( p );
				super.paintComponent( g );
			}
		}
		JPanel fadeTitle = new FadeTitlePanel();
		JLabel m_TitleLabel = new JLabel( "Enter Search String" );
		m_TitleLabel.setAlignmentX( Component.LEFT_ALIGNMENT );
		m_TitleLabel.setAlignmentY( Component.TOP_ALIGNMENT );
		m_TitleLabel.setFont( m_TitleLabel.getFont().deriveFont( 20.0f ) );
		m_TitleLabel.setForeground( Color.GRAY );
		fadeTitle.add( m_TitleLabel );
		fadeTitle.add( Box.createHorizontalGlue() );

		JPanel sortPanel = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
		sortPanel.setOpaque( false );
		fadeTitle.add( sortPanel );

		JPanel sortStylePanel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
		sortStylePanel.setOpaque( false );

		final TagToggleButton m_SortStyleDate = new TagToggleButton( " Exp " + RxText.L_DATE + "  " );
		m_SortStyleDate.setSelected( true );
		m_SortStyleDate.m_Descending = true;
		final TagToggleButton m_SortStyleID = new TagToggleButton( " Updated  " );
		final TagToggleButton m_SortStyleName = new TagToggleButton( " " + RxText.L_NAME + "  " );
		LayoutTools.makeSameSize( new JComponent[]{ m_SortStyleDate, m_SortStyleID, m_SortStyleName }, (short) 1 );
		// The date and "Updated" buttons share a ButtonGroup, so selecting one deselects the
		// other.
		ButtonGroup bg = new ButtonGroup();
		bg.add( m_SortStyleDate );
		bg.add( m_SortStyleID );
		sortStylePanel.add( Box.createHorizontalGlue() );
		sortStylePanel.add( m_SortStyleDate );
		sortStylePanel.add( Box.createHorizontalStrut( 4 ) );
		sortStylePanel.add( m_SortStyleID );
		sortPanel.add( sortStylePanel );
		
		// Writes the selection and direction of the three buttons to the debug log.
		ActionListener sortAction = new ActionListener() {
			public void actionPerformed( ActionEvent ae )
			{
				RxLogWriter.LOG.debug( "SortStyleDate.isSelected():" + m_SortStyleDate.isSelected() );
				RxLogWriter.LOG.debug( "SortStyleDate.m_Descending:" + m_SortStyleDate.m_Descending );
				RxLogWriter.LOG.debug( "SortStyleID.isSelected():" + m_SortStyleID.isSelected() );
				RxLogWriter.LOG.debug( "SortStyleID.m_Descending:" + m_SortStyleID.m_Descending );
				RxLogWriter.LOG.debug( "SortStyleName.isSelected():" + m_SortStyleName.isSelected() );
				RxLogWriter.LOG.debug( "SortStyleName.m_Descending:" + m_SortStyleName.m_Descending );
			}
		};
		m_SortStyleDate.addActionListener( sortAction );
		m_SortStyleID.addActionListener( sortAction );
		m_SortStyleName.addActionListener( sortAction );
		
		// The title's height is capped at its preferred height so the vertical layout gives the
		// spare space to the split pane.
		fadeTitle.setMaximumSize( new Dimension( 9999, fadeTitle.getPreferredSize().height ) );
		browser_components.add( fadeTitle );

		browser_components.add( Box.createVerticalStrut( 8 ) );
		
		JPanel browser_container = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
		browser_container.setOpaque( false );
		browser_components.add( browser_container );
		
		ImageOverviewAdapter adap = new ImageOverviewAdapter( m_Module.m_App ) { };
		// Reports a minimum height of zero, so the split pane can shrink the overview fully. The
		// width only grows, as the larger of the stored and the current minimum.
		m_ImageOverview = new ImgOverviewPanel2( m_Module.m_App, null, adap, null, null, true, false, false ) {
			@Override
			public Dimension getMinimumSize()
			{
				Dimension d = super.getMinimumSize();
				m_MinimumSize.width = Math.max( m_MinimumSize.width, d.width );
				m_MinimumSize.height = Math.max( m_MinimumSize.height, d.height );
				m_MinimumSize.height = 0;
				return m_MinimumSize;
			}
		};
		m_ImageOverview.showControls( false );
		m_ImageOverview.showDateFilters( false );
		m_ImageOverview.setBrowserMode( 4 );
		m_ImageOverview.setBorder( null );

		// The static flag is set only while this split pane is constructed and is then restored,
		// so later split panes keep the previous setting.
		boolean oldb = RomexisSplitPaneUI.m_Black;
		RomexisSplitPaneUI.m_Black = true;
		m_UpperPanel = new JSplitPane( JSplitPane.VERTICAL_SPLIT, m_ImageOverview, m_ScrollPane );
		m_UpperPanel.setOneTouchExpandable( false );
		m_UpperPanel.setDividerLocation( 0.5 );
		m_UpperPanel.setOpaque( false );
		RomexisSplitPaneUI.m_Black = oldb;
		
		browser_components.add( m_UpperPanel );
		
		base.add( browser_components );
	}

	/**
	 * Black mode builds the split-pane list and returns; otherwise the table view is built with
	 * its renderers, editor, selection handling, mouse handling and wheel handling.
	 */
	public void addVolumeList( JPanel base )
	{
		if( FadeBoxPanel.m_BlackMode )
		{
			addVolumeListN( base );
			return;
		}
		String[] cols = { ResImg3D.L_EXPOSURE_DATE, ResImg3D.L_IMAGE_SIZE, ResImg3D.L_VOXEL_SIZE,
				ResImg.L_XRAY_SERIAL_NUMBER, "kV", "mA", "s",
				"DAP(mGy×cm\u00B2)", 
				ResImg3D.L_COMMENTS, ResImg.L_PREVIEW };
		// One width per column name, ten each.
		int[] colwidths = { 100, 60, 50, 50, 15, 15, 15, 45, 140, 130 };
		m_VolumeTableModel = new VolumeTableModel( cols, colwidths );

		m_VolumeTable = new RxTable<ImageInfo>( m_VolumeTableModel, false );
		// The row height equals the placeholder icon width, so square previews fit a row.
		m_VolumeTable.setRowHeight( m_NoPreviewImage.getIconWidth() );
		
		// Installs the row's existing preview panel as the editor, so its slider becomes live
		// under the mouse. It returns null until the renderer has created that panel, so a row has
		// to be painted before it can be edited. The value returned by the editor is always 0 and
		// carries nothing.
		class myTableCellEditor extends AbstractCellEditor implements
				TableCellEditor
		{
			JSlider slider;

			public myTableCellEditor()
			{
			};

			public Component getTableCellEditorComponent( JTable table,
					Object value, boolean selected, int row, int column )
			{
				if( m_RowPanels[row] != null )
				{
					JSlider s = (JSlider) m_RowPanels[row].getComponent( 1 );
					return m_RowPanels[row];
				}
				else
					return null;
			}

			public Object getCellEditorValue()
			{
				return new Integer( 0 );
			}
		};
		m_VolumeTable.getColumnModel().getColumn( 9 ).setCellEditor(
				new myTableCellEditor() );
		
		// Wraps string values in a JTextArea so the comment and size columns can span several
		// lines. Giving the text area the column width and a height of 9999 before asking for its
		// preferred size yields the wrapped height.
		class TextAreaRenderer extends DefaultTableCellRenderer {
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if (value instanceof String) {
					JTextArea ta = new JTextArea();
					ta.setWrapStyleWord( true );
					ta.setLineWrap( true );
					ta.setText( (String)value );
					if( isSelected )
						ta.setBackground( m_VolumeTable.getSelectionBackground() );
					else
					if (row % 2 == 0)
						ta.setBackground( m_VolumeTable.getBackground() );
					else
						ta.setBackground( LAFConstants.TABLE_BACKGROUND );
					int cw = m_VolumeTable.getColumnModel().getColumn( column ).getWidth();
					ta.setSize( new Dimension( cw, 9999 ) );
					int h = ta.getPreferredSize().height;
					// Short text: center it vertically in the row
					if( h < m_VolumeTable.getRowHeight() )
					{
						JPanel buffa = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
						if( isSelected )
						{
							buffa.setBackground( m_VolumeTable.getSelectionBackground() );
							ta.setForeground( m_VolumeTable.getSelectionForeground() );
						}
						else
						{
							ta.setForeground( m_VolumeTable.getForeground() );
							if (row % 2 == 0)
								buffa.setBackground( m_VolumeTable.getBackground() );
							else
								buffa.setBackground( LAFConstants.TABLE_BACKGROUND );
						}
						int str = ( m_VolumeTable.getRowHeight() - h ) / 2;
						buffa.add( Box.createVerticalStrut( str ) );
						buffa.add( ta );
						buffa.add( Box.createVerticalStrut( str ) );
						// A 1 px right border separates the columns; it is drawn blue on selected
						// rows and light grey otherwise.
						buffa.setBorder( BorderFactory.createMatteBorder( 0, 0, 0, 1, isSelected ? new Color( 51, 99, 179 ) : new Color( 220, 220, 220 ) ) );
						return buffa;
					}
					else
					{
						if( c instanceof JComponent )
							ta.setBorder( ((JComponent)c).getBorder() );
						return ta;
					}
				}
				else
				{
					if( isSelected )
					{
						c.setBackground( m_VolumeTable.getSelectionBackground() );
					}
					else
					if( row % 2 == 0 )
						c.setBackground( m_VolumeTable.getBackground() );
					else
						c.setBackground( LAFConstants.TABLE_BACKGROUND );
					return c;
				}
			}
		}
		// Column 1 contains a newline between the size and the voxel counts, so it also needs the
		// wrapping renderer.
		m_VolumeTable.getColumnModel().getColumn( 8 ).setCellRenderer( new TextAreaRenderer() );
		m_VolumeTable.getColumnModel().getColumn( 1 ).setCellRenderer( new TextAreaRenderer() );

		m_VolumeTable.getColumnModel().getColumn( 9 ).setCellRenderer(
				new DefaultTableCellRenderer() {
					public Component getTableCellRendererComponent(
							final JTable table, Object value,
							boolean isSelected, boolean hasFocus, int row,
							int column )
					{
						Component c = super.getTableCellRendererComponent(
								table, value, isSelected, hasFocus, row,
								column );
						if( c instanceof JLabel )
						{
							// Creates the row's panel once: a placeholder label and a vertical
							// slider from 0 to 500 starting at 250.
							if( m_RowPanels[row] == null )
							{
								JPanel p = PanelFactory
										.createEmptyPanel( BoxLayout.X_AXIS );
								JLabel l2 = new JLabel( m_NoPreviewImage );
								p.add( l2 );
								final JSlider s = new JSlider(JSlider.VERTICAL, 0, 500, 250);
								// Reacts only to the final slider value and works on the table's
								// selected row. Archived images are skipped. If the row's CImage
								// is the one open in the image controller, the row gets a copy
								// first, so the new raw frame does not replace data in the
								// controller's object.
								s.addChangeListener( new ChangeListener() {
									public void stateChanged( ChangeEvent ce )
									{
										if( !s.getValueIsAdjusting() ) 
										{
						    				int row = m_VolumeTable.getSelectedRow();
						    				if( row >= 0 )
						    				{
						    					CImage cimage = m_VolumeTableModel.m_CImages[row];
							    				if( cimage.isArchived() )
							    					return;
							    		    	if( cimage == m_Module.m_ImageController.getCImage() )
							    		    	{
							    		    		RxLogWriter.LOG.debug( "VolumePreview creating a CImage copy" );
							    		        	m_VolumeTableModel.m_CImages[row] = new CImage( m_VolumeTableModel.m_CImages[row] );
							    		    	}
								    			RawImage raw;
								    			if( m_VolumeTableModel.m_Files[row] != null && cimage.getImageInfo() != null
							    		        		&& cimage.getImageInfo().getImageType() == 5 )
							    		    	{
								    				// The slider runs inverted. At maximum 500 and value
								    				// 400 it requests frame 100, and the top of the
								    				// slider is frame 0.
								    				int nFrameNo = s.getMaximum() - s.getValue();
								    				// Read preview from local file
								    				raw = readDicomPreview( m_VolumeTableModel.m_Files[row], cimage, nFrameNo );
								    				m_VolumeTableModel.m_CImages[row].setRawImage( raw );
							    		    	}
							    		    	else
							    		    	{
							    		    		// Read preview from server
							    		    		try {
							    		    			int nFrameNo = s.getMaximum() - s.getValue();
							    		    			// Without a local type 5 file, the server returns a
							    		    			// new CImage for the requested frame, and it
							    		    			// replaces the row's entry.
							    		    			CImage newc = m_Module.m_ImagingProxy.getPreviewCImage( m_VolumeTableModel.m_CImages[row], nFrameNo );
							    		    			m_VolumeTableModel.m_CImages[row] = newc;
							    		    		}
							    		    		catch( Exception e )
							    		    		{
							    		    			RxLogWriter.LOG.catching( e );
							    		    		}
							    		    	}
		    			    		        // The row is marked changed and editing stops, so the
		    			    		        // renderer redraws the new frame. The repaint, row
		    			    		        // reselection and slider focus run later on the event
		    			    		        // thread, after editing has ended.
		    			    		        m_VolumeTableModel.fireTableRowsUpdated( row, row );
		    			    		        m_VolumeTable.getColumnModel().getColumn( 9 ).getCellEditor().stopCellEditing();
		    			    		        
		    			    		        SwingUtilities.invokeLater( new Runnable() {
		    			    		            public void run()
		    			    		            {
		    			    		            	m_VolumeTable.repaint();
		    			    		            	if( m_Popup != null )
		    			    		            		m_Popup.repaint();
		    			    		            	m_VolumeTable.setRowSelectionInterval( row, row );
		    			    		            	s.requestFocus( true );
		    			    		            }
		    			    		        } );
						    				}
										}
									}
								} );
								p.add( s );
								// Surface images get no slider
								if( m_VolumeTableModel.m_CImages[row] != null && m_VolumeTableModel.m_CImages[row].getImageType() == 8 )
									s.setVisible( false );
								m_RowPanels[row] = p;
							}
				    		if( m_VolumeTableModel.m_CImages[row] != null )
				    		{
				    			JLabel label = (JLabel)m_RowPanels[row].getComponent( 0 );
				    			CImage cimage = m_VolumeTableModel.m_CImages[row];
	    						boolean archived = false;
				    			// A failing archive check is treated as not archived.
				    			try {
				    				archived = cimage.isArchived();
				    			}
				    			catch( Exception e )
				    			{}
	    				    	if( archived )
	    				    	{
	    							label.setIcon( m_ArchivedImage );
	    				    	}
				    			else
				    			// Surface image:
			    				if( cimage.getImageInfo() != null && cimage.getImageInfo().getImageType() == 8 )
			    				{
				    				// For type 8 rows the icon is worked out only while no preview
				    				// is stored. Only the decode branch below stores one, so the
				    				// stock-icon branches repeat their checks on every paint.
				    				if( m_PreviewImages[row] == null )
				    				{
	    								JSlider s = (JSlider)m_RowPanels[row].getComponent( 1 );
	    								s.setVisible( false );
	    					    		CDecodedImage cdimage = m_VolumeTableModel.m_CDImages[row];
	    					    		if( cdimage == null )
	    					    			cdimage = new CDecodedImage( cimage );
	    					    		// With no image bytes, no image and no thumbnail, a stock
	    					    		// icon is chosen from the image's metadata instead.
	    					    		if( cimage.getArrImage() == null && cdimage.getImage() == null && cdimage.getImageThumbnail() == null )
	    					    		{
	    					    			// Subtype 151 is matched by its CAD/CAM type attribute
	    					    			// or its lowercased original file name, and the first
	    					    			// matching branch wins. For example,
	    					    			// "Bite_Trimmed.stl" does not end with "bite.stl" but
	    					    			// matches the trimmed check and gets the bite icon.
	    					    			if( cimage.getImageInfo().getImageSubType() == 151 )
	    					    			{
	    					    				ImageAttrib cadcamStlTypeAttrib = cimage.getAttrib( CImage.AT_CADCAM_STL_TYPE );
	    					    				ImageAttrib stlOrigNameAttrib = cimage.getAttrib( CImage.AT_IMPORTED_FILE_ORIG_NAME );

	    					    				int cadcamType = -1;
	    					    				String cadcamOrigName = "";

	    					    				if( cadcamStlTypeAttrib != null )
	    					    				{
		    					    				cadcamType = cadcamStlTypeAttrib.getIntValue();
	    					    				}
	    					    				if( stlOrigNameAttrib != null )
	    					    				{
		    					    				cadcamOrigName = stlOrigNameAttrib.getStringValue() != null ? stlOrigNameAttrib.getStringValue() : "";
		    					    				cadcamOrigName = cadcamOrigName.toLowerCase();
	    					    				}

	    					    				if( cadcamType > -1 || !cadcamOrigName.isEmpty() )
	    					    				{
	    					    					if( cadcamOrigName.endsWith( "pre-op.stl" ) || cadcamOrigName.endsWith( "pre-opstl.stl" ) || cadcamType == 5 )
	    					    					{
		    					    					label.setIcon( m_CadCamPreop );
	    					    					}						    		    				
	    					    					else if( cadcamOrigName.endsWith( "prep.stl" ) || cadcamOrigName.endsWith( "prepstl.stl" ) || cadcamType == 6 )
	    					    					{
		    					    					label.setIcon( m_CadCamPrep );
	    					    					}
	    					    					else if( cadcamOrigName.endsWith( "opposing.stl" ) || cadcamOrigName.endsWith( "opposingstl.stl" ) || cadcamType == 4 )
	    					    					{
		    					    					label.setIcon( m_CadCamOpposing );
	    					    					}
	    					    					else if( cadcamOrigName.endsWith( "buccal.stl" ) || cadcamOrigName.endsWith( "buccalstl.stl" ) || cadcamType == 3 )
	    					    					{
		    					    					label.setIcon( m_CadCamBuccal );
	    					    					}
	    					    					else if( cadcamOrigName.endsWith( "bite.stl" ) || cadcamOrigName.endsWith( "bitestl.stl" ) || cadcamType == 1 )
	    					    					{
		    					    					label.setIcon( m_CadCamBite );
	    					    					}
	    					    					else if( cadcamOrigName.endsWith( "bite_trimmed.stl" ) || cadcamOrigName.endsWith( "bite_trimmedstl.stl" ) )
	    					    					{
		    					    					label.setIcon( m_CadCamBite );
	    					    					}
	    					    					else if( cadcamOrigName.endsWith( "upper.stl" ) || cadcamOrigName.endsWith( "upperstl.stl" ) || cadcamType == 7 )
	    					    					{
		    					    					label.setIcon( m_CadCamUpper );
	    					    					}
	    					    					else if( cadcamOrigName.endsWith( "lower.stl" ) || cadcamOrigName.endsWith( "lowerstl.stl" ) || cadcamType == 8 )
	    					    					{
		    					    					label.setIcon( m_CadCamLower );
	    					    					}
	    					    					else if( cadcamOrigName.contains( "bridge" ) || cadcamOrigName.contains( "crown" ) || cadcamOrigName.contains( "restoration" ) || cadcamType == 0 )
	    					    					{
		    					    					label.setIcon( m_CadCamRestoration );
	    					    					}
	    					    					else
	    					    					{
	    					    						label.setIcon( m_STLImage );
	    					    					}
	    					    				}
	    					    				else
	    					    				{
	    					    					// Without CAD/CAM data, the first surface overlay
	    					    					// decides. Overlay types 4, 12 and 13 get the upper
	    					    					// icon when the data position is 1 and the lower
	    					    					// icon otherwise, type 8 gets the ProFace icon, and
	    					    					// anything else gets the generic STL icon.
	    					    					CSurfaceOverlay surfaceOverlay = null;
	    					    					if( !cimage.getCSurfaceOverlays().isEmpty() )
	    					    					{
	    					    						surfaceOverlay = cimage.getCSurfaceOverlays().getFirst();
	    					    					}	    					    					
	    					    							    			
	    					    					if( surfaceOverlay == null )
	    					    					{
		    					    					label.setIcon( m_STLImage );
	    					    					}
		    					    				else if( surfaceOverlay.getType() == 4 || surfaceOverlay.getType() == 13 || surfaceOverlay.getType() == 12 )
		    					    				{	
		    					    					ImageIcon icon; 
		    					    					if( surfaceOverlay.getDataPosition() == 1 )
		    					    						icon = m_CadCamUpper;		    					    						    					    						
		    					    					else
		    					    						icon = m_CadCamLower;
		    					    					
		    					    					label.setIcon( icon );
		    					    				}
		                    					    else if( surfaceOverlay.getType() == 8 )
		                    					    	label.setIcon( m_ProFaceImage );
		                    					    else
		    					    					label.setIcon( m_STLImage );
	    					    				}
			    					    	}
			    					    	else
			    					    	if( cimage.getImageInfo().getImageSubType() == 112 )
			    					    	{
			    					    		// Subtypes 112 and 113 pick the upper or lower icon
			    					    		// by an exact match of the image comment; any other
			    					    		// comment gets the lower icon.
			    					    		if( "Segmented upper jaw".equals( cimage.getStringAttrib( CImage.AT_IMAGE_COMMENTS ) ) )
			    					    			label.setIcon( m_JawTrackingUpperSegment );
			    					    		else
			    					    			label.setIcon( m_JawTrackingLowerSegment );
			    					    	}
			    					    	else
			    					    	if( cimage.getImageInfo().getImageSubType() == 113 )
			    					    	{
			    					    		if( "IO-Scan upper".equals( cimage.getStringAttrib( CImage.AT_IMAGE_COMMENTS ) ) )
			    					    			label.setIcon( m_JawTrackingUpperIoScan );
			    					    		else
			    					    			label.setIcon( m_JawTrackingLowerIoScan );
			    					    	}			    					    	
			    					    	else
			    					    	{
			    					    		label.setIcon( m_ProFaceImage );
	    					    			}
	    					    		}
	    					    		else
			    					    {
	    					    			// Decodes the image and prefers its thumbnail over the
	    					    			// full display image. Any failure leaves the ProFace
	    					    			// icon in place.
	    					    			CDecodedImage cdimagecyclops = cdimage;
			    							try
			    							{
				    					        cdimagecyclops.decode();
			    								BufferedImage bimageSS;
				    							if( cdimagecyclops.getImageThumbnail() != null )
				    								bimageSS = cdimagecyclops.getImageThumbnail();
				    							else
				    								bimageSS = cdimagecyclops.getDisplayImage( false );
			    								m_PreviewImages[row] = bimageSS;
		    					    			int rw = bimageSS.getWidth();
		    					    			int rh = bimageSS.getHeight();
		    					    			int rwo = 0;
		    					    			int rho = 0;
		    					    			// The longer side sets the scale, and the shorter
		    					    			// side is padded equally on both sides inside a
		    					    			// square of the icon width. The canvas starts
		    					    			// zero-filled, so the bands are black.
		    					    			double scalex = (double) rw/m_NoPreviewImage.getIconWidth();
		    					    			double scaley = (double) rh/m_NoPreviewImage.getIconHeight();
		    					    			double scale = scalex;
		    					    			if( rw < rh )
		    					    			{
		    					    				rwo = rh - rw;
		    					    				scale = scaley;
		    					    			}
		    					    			if( rh < rw )
		    					    			{
		    					    				rho = rw - rh;
		    					    				scale = scalex;
		    					    			}
		
		    					    			BufferedImage bu = new BufferedImage( m_NoPreviewImage
		    					    					.getIconWidth(), m_NoPreviewImage.getIconWidth(),
		    					    					BufferedImage.TYPE_3BYTE_BGR );
		    					    			Graphics2D g = (Graphics2D) bu.getGraphics();
		    					    	        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		    					    			// With a 640×480 source and a 100 px icon: rho = 160
		    					    			// and scale = 6.4, so the image is drawn at y = 12,
		    					    			// 100 wide and 75 tall, keeping the 4:3 aspect.
		    					    			g.drawImage( m_PreviewImages[row],
		    					    					(int) (rwo / 2 / scale),
		    					    					(int) (rho / 2 / scale),
		    					    					m_NoPreviewImage.getIconWidth() - (int) (rwo / scale),
		    					    					m_NoPreviewImage.getIconWidth()	- (int) (rho / scale), null );
		    					    			g.dispose();
		    					    			ImageIcon ii = new ImageIcon( bu );
		    					    			label.setIcon( ii );
			    				    		}
			    							catch( Exception e )
			    							{
			    								label.setIcon( m_ProFaceImage );
			    							}
			    					    }
				    				}
				    			}
				    			else
				    			{
						            // A volume with no raw data yet gets a decoded 2D display
						            // image. The stored volume width and height set the aspect.
						            RawImage r = cimage.getRawImage();
						            if( r == null )
				    				{
				    					int rw = -1;
				    					int rh = -1;
				    					rw = cimage.getIntAttrib( CImage.AT_VOLUME_WIDTH );
				    					rh = cimage.getIntAttrib( CImage.AT_VOLUME_HEIGHT );
				    		            JSlider s = (JSlider)m_RowPanels[row].getComponent( 1 );
				    		            // Raising the slider value by one fires its change
				    		            // listener, which loads a raw frame for the selected row.
				    		            if( s.isVisible() )
				    		            {
				    		            	int nVal = s.getValue();
				    		            	nVal += 1;
				    		            	s.setValue( nVal );
				    		            }
				    		    		CDecodedImage cdimage = m_VolumeTableModel.m_CDImages[row];
				    		    		if( cdimage == null )
				    		    			cdimage = new CDecodedImage( cimage );
					    				try {
					    					cdimage.decode( false );
											BufferedImage bu = cdimage.getDisplayImage( false );
											// Without a display image, the panel is returned with
											// whatever icon it already has.
											if( bu == null )
												return m_RowPanels[row];
						    				s = (JSlider)m_RowPanels[row].getComponent( 1 );
						    				// A decoded 2D image has no frames to browse, so the
						    				// slider is hidden.
						    				s.setVisible( false );
						
						    		    	int rwo = 0;
						    		    	int rho = 0;
						    		    	double scalex = (double) rw / m_NoPreviewImage.getIconWidth();
						    		    	double scaley = (double) rh / m_NoPreviewImage.getIconHeight();
						    		    	double scale = scalex;
						    				if( rw < rh )
						    				{
						    					rwo = rh - rw;
						    					scale = scaley;
						    				}
						    				if( rh < rw )
						    				{
						    					rho = rw - rh;
						    					scale = scalex;
						    				}
						    				
						    				m_PreviewImages[row] = bu;
						    				BufferedImage bux = new BufferedImage( m_NoPreviewImage
						    						.getIconWidth(), m_NoPreviewImage.getIconWidth(),
						    						BufferedImage.TYPE_BYTE_GRAY );
						    				Graphics2D g = (Graphics2D) bux.getGraphics();
						    		        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
						    				g.drawImage( m_PreviewImages[row], (int) (rwo / 2 / scale),
						    						(int) (rho / 2 / scale),
						    						m_NoPreviewImage.getIconWidth() - (int) (rwo / scale),
						    						m_NoPreviewImage.getIconWidth()	- (int) (rho / scale), null );
						    				g.dispose();
						    				ImageIcon ii = new ImageIcon( bux );
											label.setIcon( ii );
										} catch( Exception e1 ) {
											RxLogWriter.LOG.catching( e1 );
											RxLogWriter.LOG.debug( "**** Could not decode 2D preview of DICOM (compressed) volume!!" );
										}
				    				}
						            // The raw frame path needs an image larger than 1×1, a data
						            // array and a first frame, besides the row panel.
						            if( r != null && r.getWidth() > 1 && r.getHeight() > 1 && 
						            	r.getData16() != null && r.getData16()[0] != null && m_RowPanels[row] != null )
				    				{
						            	short[] rdata16 = r.getData16()[0];
					    				JSlider s = (JSlider)m_RowPanels[row].getComponent( 1 );
					    				s.setVisible( true );
					    				// The slider position becomes a frame index clamped to the
					    				// available frames. With maximum 500, value 250 and 200
					    				// frames, 250 is clamped to 199; if that frame is missing,
					    				// frame 0's data is used.
					    				int sel = s.getMaximum() - s.getValue();
					    				if( sel >= r.getNumFrames() )
					    					sel = r.getNumFrames() - 1;
					    				if( sel < 0 )
					    					sel = 0;
					    				if( r.getData16()[sel] != null )
					    					rdata16 = r.getData16()[sel];
	
					    				s.updateUI();
	
					    				// An empty frame array falls back to width·height for the
					    				// buffer length; the buffer also gets one extra byte per
					    				// image row.
					    				int bblen = rdata16.length;
					    				if( bblen < 1 )
					    					bblen = r.getWidth() * r.getHeight();
					    				byte[] buf = new byte[bblen + r.getHeight()];
	
					    				// Map the 16 bit data to 8 bit gray
					    				for( int i = 0; i < rdata16.length; ++i )
					    				{
					    					short val = rdata16[i];
					    					if( val < 0 )
					    						val += 1000;
					    					val /= 15;
					    					if( val > 255 )
					    						val = 255;		
				    						buf[i] = (byte)(val);            		
	    								}
					    				
	    			    		    	int oldmax = s.getMaximum();
					    		    	// When the frame count changes, the slider range becomes 0
					    		    	// to frames−1 and the slider jumps to the middle. Setting
					    		    	// the value fires the change listener.
					    		    	if( oldmax != r.getNumFrames() - 1 )
					    		    	{
					    		    		s.setMaximum( r.getNumFrames() - 1 );
					    		    		s.setValue( s.getMaximum() / 2 );
					    		    	}
				        				
					    				int rw = r.getWidth();
					    				int rh = r.getHeight();
					    				int rwo = 0;
					    				int rho = 0;
					    				double scalex = (double) rw / m_NoPreviewImage.getIconWidth();
					    				double scaley = (double) rh / m_NoPreviewImage.getIconHeight();
					    				double scale = scalex;
					    				if( rw < rh )
					    				{
					    					rwo = rh - rw;
					    					scale = scaley;
					    				}
					    				if( rh < rw )
					    				{
					    					rho = rw - rh;
					    					scale = scalex;
					    				}
					    				
					    				// The full-size gray preview is kept per row and scaled
					    				// into the icon with the same padding rule as above.
					    				m_PreviewImages[row] = ImageTools.createGrayscaleImage( r.getWidth(), r.getHeight(), buf );
				    			    	BufferedImage bu = new BufferedImage( m_NoPreviewImage
				    			    			.getIconWidth(), m_NoPreviewImage.getIconWidth(),
				    			    			BufferedImage.TYPE_BYTE_GRAY );
				    			    	Graphics2D g = (Graphics2D) bu.getGraphics();
				    			        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
				    			    	g.drawImage( m_PreviewImages[row], (int) (rwo / 2 / scale),
				    			    			(int) (rho / 2 / scale),
				    			    			m_NoPreviewImage.getIconWidth() - (int) (rwo / scale),
				    			    			m_NoPreviewImage.getIconWidth()	- (int) (rho / scale), null );
		
					                    // Badges are stacked down the left edge starting 4 px in,
					                    // each drawn badge moving the next one down by 24 px.
					                    int patchoffsety = 4;
					                    int patchoffsetx = 4;
				                        g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
				                        // Segmented jaws tag
				                    	if( cimage.hasSegmentedJaws() )
					                    {
				                    		g.setStroke( new BasicStroke( 2f ) );
					                        g.setColor( new Color( 128, 128, 128, 148 ) );
					                        g.fillOval( patchoffsetx, patchoffsety, 20, 20 );
					                        g.setColor( new Color( 0, 0, 0, 148 ) );
					                        g.drawOval( patchoffsetx, patchoffsety, 20, 20 );
					                        Font oldf = g.getFont();
					                        g.setFont( RomexisLookAndFeel.getFont().deriveFont( Font.BOLD, (float)11.0 ) );
					                        g.setColor( new Color( 0, 0, 0, 120 ) );
					                		g.drawString( "4D", patchoffsetx + 3, patchoffsety +14 );
					                		g.drawString( "4D", patchoffsetx + 4, patchoffsety +14 );
					                        g.setFont(oldf);
					                        patchoffsety += 24;
					                    }
		
					                    // IO scans tag
					                    if( cimage.hasIOScans() )
					                    {
					                        g.setStroke( new BasicStroke( 2f ) );
					                        g.setColor( new Color( 128, 128, 128, 148 ) );
					                        g.fillOval( patchoffsetx, patchoffsety, 20, 20 );
					                        g.setColor( new Color( 0, 0, 0, 148 ) );
					                        g.drawOval( patchoffsetx, patchoffsety, 20, 20 );
					                        Font oldf = g.getFont();
					                        g.setFont( RomexisLookAndFeel.getFont().deriveFont( Font.BOLD, (float)11.0 ) );
					                        g.setColor( new Color( 0, 0, 0, 120 ) );
					                        g.drawString( "IO", patchoffsetx + 5, patchoffsety + 14 );
					                        g.drawString( "IO", patchoffsetx + 6, patchoffsety + 14 );
					                        g.setFont(oldf);
					                        patchoffsety += 24;
					                    }
		
					                    // Segmented teeth tag
					                    if( cimage.hasSegmentedTooth() )
					                    {
					                        g.setStroke( new BasicStroke( 2f ) );
					                        g.setColor( new Color( 128, 128, 128, 148 ) );
					                        g.fillOval( patchoffsetx, patchoffsety, 20, 20 );
					                        g.setColor( new Color( 0, 0, 0, 148 ) );
					                        g.drawOval( patchoffsetx, patchoffsety, 20, 20 );
					                        Font oldf = g.getFont();
					                        g.setFont( RomexisLookAndFeel.getFont().deriveFont( Font.BOLD, (float)11.0 ) );
					                        g.setColor( new Color( 0, 0, 0, 80 ) );
											ImageIcon icon = ResImg.loadIcon("small_tooth.png");
									        g.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 0.6f ) );
									        // The tooth image is placed at a fixed x of 6, not
									        // relative to the badge offset.
									        g.drawImage( icon.getImage(), 6, patchoffsety + 4, null );
					                        g.setFont(oldf);
					                        patchoffsety += 24;
					                    }
		
					    				g.dispose();
					    				ImageIcon ii = new ImageIcon( bu );
					    				label.setIcon( ii );
				    				}
				    			}
					    		// Returning the row panel makes the cell show the preview label
					    		// and the slider instead of the default label.
					    		return m_RowPanels[row];
				    		}
				    	}
						// Reached when no CImage is known for the row or the default renderer did
						// not produce a JLabel.
						return c;
					}
				} );

		m_VolumeTable.getSelectionModel().addListSelectionListener(
				new ListSelectionListener()
				{
					public void valueChanged( ListSelectionEvent lse )
					{
						// Acts only on the final selection. In pick mode it just records the row.
						// Otherwise it selects the row's original index in the module's combo
						// list.
						if( !lse.getValueIsAdjusting() )
						{
							if (m_Popup != null)
							{
								m_Popup.dispose();
								m_Popup = null;
							}
							int row = m_VolumeTable.getSelectedRow();
							if( m_PickMode )
							{
								m_PickRow = row;
								return;
							}
							if( row >= 0 )
							{
								m_Module.m_ComboImageList.setSelectedIndex( m_VolumeTableModel.m_Indices[m_VolumeTable.getSelectedRow()] );
                                // The properties button follows the table selection only while no
                                // image is open in the image controller.
                                if( m_Module.m_ImageController.getCImage() == null )
                                    m_Module.m_ButtonProperties.setEnabled( true );
							}
							else
							{
	                            if( m_Module.m_ImageController.getCImage() == null )
	                                m_Module.m_ButtonProperties.setEnabled( false );
							}
						}
					}
				} );
 
			m_VolumeTable.addMouseListener( new MouseAdapter() {
				@Override
				public void mousePressed( MouseEvent me )
				{
					// Popup triggers are checked on both press and release because platforms
					// differ in which event carries the trigger.
					if( me.isPopupTrigger() )
						popup( me );
				}

				@Override
				public void mouseReleased( MouseEvent me )
				{
					 if( me.isPopupTrigger() )
						popup( me );
				}
				
				private void popup( MouseEvent me )
				{
					if( m_PickMode )
						return;
					
					// The row under the pointer is selected before the menu opens, so menu
					// actions, which read the selected row, act on it.
					Point tp = SwingUtilities.convertPoint( (Component)me.getSource(), me.getX(), me.getY(), m_VolumeTable );
					int row = m_VolumeTable.rowAtPoint( new Point( tp.x, tp.y ) );
					m_VolumeTable.getSelectionModel().setSelectionInterval( row, row );
					// The popup menu is built once and reused.
					if( m_PopupMenu == null )
					{
						createPopupMenu();
					}
					if( m_VolumeTable.isShowing() )
						m_PopupMenu.show( m_VolumeTable, tp.x, tp.y );
				}

				@Override
				public void mouseClicked( MouseEvent me )
				{
					if( SwingUtilities.isLeftMouseButton( me ) )
					{
						Point tp = SwingUtilities.convertPoint(	(Component) me.getSource(),	me.getX(), me.getY(), m_VolumeTable );
						Component d = SwingUtilities.getDeepestComponentAt( m_VolumeTable, tp.x, tp.y );
						int ind = m_VolumeTable.getColumnModel().getColumnIndexAtX( me.getX() );
						// A double-click is ignored only when the deepest component is the table
						// itself and the click lies in the preview column. Otherwise it opens the
						// image, or in pick mode reports the original index of the picked row.
						if( d == null || !( d instanceof RxTable) || ind != 9 )
						{
							if( me.getClickCount() > 1 )
							{
								if( !m_PickMode )
									m_Module.onViewImage();
								else
									m_PickAction.picked( m_VolumeTableModel.m_Indices[m_PickRow] );
							}
						}
					}
				}
			} );
			JScrollPane scroller = new JScrollPane( m_VolumeTable );
			// One page step scrolls exactly one row of preview height.
			scroller.getVerticalScrollBar().setBlockIncrement( m_NoPreviewImage.getIconWidth() );
			scroller.getVerticalScrollBar().setUnitIncrement( 5 );
			// The wheel over the preview column of the selected row moves that row's slider by
			// three steps per notch, in the opposite direction to the rotation. Anywhere else the
			// event goes to the scroll pane's own listeners; otherwise the table's wheel listener
			// would take the events and the table would not scroll.
			m_VolumeTable.addMouseWheelListener( new MouseWheelListener()
			{
				public void mouseWheelMoved( MouseWheelEvent mwe )
				{
					
					int ind = m_VolumeTable.getColumnModel().getColumnIndexAtX( mwe.getX() );
					
					// Wheel over the preview column moves the slice slider
					if( ind == 9 )
					{
						int row = m_VolumeTable.rowAtPoint( mwe.getPoint() );
						if( row != m_VolumeTable.getSelectedRow() )
                            return;
						JSlider s = (JSlider)m_RowPanels[row].getComponent( 1 );
						s.setValue( s.getValue() - mwe.getWheelRotation() * 3 );
					}
					else
					{
						for( MouseWheelListener mwl : scroller.getMouseWheelListeners() )
						{
							if( mwl != this )
								mwl.mouseWheelMoved( mwe );
						}
					}
				}
			} );
		base.add( scroller );
		if( FadeBoxPanel.m_BlackMode )
		{
			scroller.setBorder( BorderFactory.createEmptyBorder() );
			scroller.setViewportBorder( BorderFactory.createEmptyBorder() );
			m_VolumeTable.setBorder( BorderFactory.createEmptyBorder() );
		}
	}

	/**
	 * Builds the context menu with properties, move, jaw tracking and inactivate items; every
	 * action works on the currently selected table row.
	 */
	private void createPopupMenu()
	{
		m_PopupMenu = new JPopupMenu();
		Action action = new AbstractAction()
			{
				public void actionPerformed( ActionEvent e )
				{
					showProperties();
				}
			};
		JMenuItem menuItem = new JMenuItem( ResImg.TIP_IMAGE_PROPERTIES );
		menuItem.addActionListener( action );
		m_PopupMenu.add( menuItem );

		m_PopupMenu.addSeparator();
		action = new AbstractAction()
		{
			public void actionPerformed( ActionEvent e )
			{
				moveSelectedImage();
			}
		};
		menuItem = new JMenuItem( ResImg.L_MOVE_IMAGE );
		menuItem.addActionListener( action );
		m_PopupMenu.add( menuItem );
		
		m_PopupMenu.addSeparator();
		action = new AbstractAction()
		{
			public void actionPerformed( ActionEvent e )
			{
				m_Module.openToJawTracking();
			}
		};
		menuItem = new JMenuItem( "Open image to Jaw Tracking" );
		menuItem.addActionListener( action );
		m_PopupMenu.add( menuItem );

		m_PopupMenu.addSeparator();
		action = new AbstractAction()
		{
			public void actionPerformed( ActionEvent e )
			{
				inactivateSelectedImage();
			}
		};
		Icon deleteicon = ResImg.loadIcon( "icon_delete.png" );
		menuItem = new JMenuItem( RxText.L_INACTIVATE, deleteicon );
		menuItem.addActionListener( action );
		m_PopupMenu.add( menuItem );
	}

	/**
	 * In black mode there is no table, so the overview's picture lists are searched for the first
	 * selected image. Otherwise the selected row is mapped to the combo list and the module opens
	 * it. Returns whether an image was opened.
	 */
	public boolean openSelectedImage()
	{
        boolean handled = false;    
		int row = -1;
		if( m_VolumeTable == null )
		{
			if( m_ImageOverview != null )
			{
				ArrayList<CDecodedImage>[] picsa = ((ImageBrowserPanel)m_ImageOverview.getImagePanel()).getPics();
				found:
				for( ArrayList<CDecodedImage> pics : picsa )
				{
						for( CDecodedImage pic : pics )
						{
							if (pic.isSelected())
							{
								m_Module.onViewImage( pic.getImageInfo() );
                                handled = true;
								break found;
							}
						}								
				}
			}
		}
		else
		{
			row = m_VolumeTable.getSelectedRow();
		}
		if( row >= 0 )
		{
			m_Module.m_ComboImageList.setSelectedIndex( m_VolumeTableModel.m_Indices[m_VolumeTable.getSelectedRow()] );
			m_Module.onViewImage();
            handled = true;    
		}
        return handled;
	}	
	/**
	 * Returns null when no row is selected or the row has no CImage.
	 */
	private CImage getSelectedImage()
	{
		CImage cimage = null;
		int row = m_VolumeTable.getSelectedRow();
		if( row >= 0 )
			cimage = m_VolumeTableModel.m_CImages[row];
		return cimage;
	}
	private void moveSelectedImage()
	{
		CImage cimage = getSelectedImage();
		if( cimage != null )
			m_Module.onMoveImageToOtherPatient( cimage );
	}
	private void showProperties()
	{
		CImage cimage = getSelectedImage();
		if( cimage != null )
			m_Module.showProperties( cimage, true );
	}
	private void inactivateSelectedImage()
	{
		CImage cimage = getSelectedImage();
		if( cimage != null )
			m_Module.deleteImage( cimage );
	}
	/**
	 * In black mode the image list argument is ignored and the list is rebuilt from the image
	 * context. Otherwise every per-row array is sized to m_CTImages, with identity indices. Each
	 * CImage comes from the matching decoded image, or is fetched with a thumbnail for type 8. A
	 * failed fetch is logged and leaves its slot null.
	 */
	public void setVolumeImagesToVolumesTab( ArrayList<CDecodedImage> images )
	{
		if( FadeBoxPanel.m_BlackMode )
		{
			setVolumeImagesToVolumesTabN();
			return;
		}
		
        AbstractList l = new ArrayList();
		if( m_Module.m_CTImages != null )
		{
	        LinkedList<ImageInfo> CTImages = m_Module.m_CTImages;
	        m_VolumeTableModel.m_CDImages = new CDecodedImage[CTImages.size()];
	        m_VolumeTableModel.m_CImages = new CImage[CTImages.size()];
	        m_RowPanels = new JPanel[CTImages.size()];
	        m_PreviewImages = new BufferedImage[CTImages.size()];
	        m_VolumeTableModel.m_Files = new File[CTImages.size()];
	        m_VolumeTableModel.m_Indices = new int[CTImages.size()];
	        for( int i = 0; i < m_VolumeTableModel.m_Indices.length; ++i )
	            m_VolumeTableModel.m_Indices[i] = i;
	        int i = 0;
	        for( ImageInfo ii : CTImages )
	        {
	        	l.add( ii );
	            try {
	            	CImage c = null;
	                if( images != null )
                    {
                        for( CDecodedImage cdi : images )
                        {
                            if( ii.getImageID() == cdi.getImageID() )
                            {
                            	c = cdi.getCImage();
                            	m_VolumeTableModel.m_CDImages[i] = cdi;
                                break;
                            }
                        }
                    }
                    if( c == null )
                    {
                    	boolean getThumbnail = false;
                    	if( ii.getImageType() == 8 )
                    		getThumbnail = true;
                        c = m_Module.m_ImagingProxy.getCImage( ii, false, getThumbnail );
                    }
                    m_VolumeTableModel.m_CImages[i] = c;
	            }
	            catch (Throwable e)
	            {
                    RxLogWriter.LOG.catching( e );
	            	RxLogWriter.LOG.error( "Failed to get 3D image ", e );
	            }
	            ++i;
	        }
            
            // Previews are driven from a low-priority thread, one image at a time on the event
            // thread, only when no decoded images were passed in.
            if( images == null )
            {
                Thread loadPreviews = new Thread( new Runnable() {
                public void run()
                {
                	int c = 0;
	                    for( final CImage im : m_VolumeTableModel.m_CImages )
	                    {
	                    	if( im != null )
	                    	{
	                    		try {
	                    			SwingUtilities.invokeAndWait( new Runnable() {
	                    				public void run()
	                    				{
	                    					updatePreviewImage( im );
	                    				}
	                    			} );
	                    		} catch( Exception e ) {
	                    			RxLogWriter.LOG.catching( e );
	                    		}
	                    	}
	                    	++c;
	                    }
	                    }
	            }, "Preview loader thread" );
	            m_previewLoader = loadPreviews;
	            loadPreviews.setPriority( Thread.MIN_PRIORITY );
	            loadPreviews.start();
            }
		}
		else
		{
	        // Empty arrays keep the length checks in getValueAt and the renderers valid when there
	        // are no images.
	        m_VolumeTableModel.m_CDImages = new CDecodedImage[0];
	        m_VolumeTableModel.m_CImages = new CImage[0];
	        m_RowPanels = new JPanel[0];
	        m_PreviewImages = new BufferedImage[0];
	        m_VolumeTableModel.m_Files = new File[0];
	        m_VolumeTableModel.m_Indices = new int[0];
		}
		// The rows follow m_CTImages order, the same order the arrays were filled in, so row i
		// matches array slot i.
		m_VolumeTableModel.setData( l );
		m_VolumeTableModel.fireTableDataChanged();
	}
	/**
	 * Finds the row by image ID, stores the given CImage there and updates its preview. An image
	 * that matches no row is ignored.
	 */
	public void updatePreviewImage( CImage im )
	{
		if( m_VolumeTableModel == null )
			return;

		int c = 0;
		for( CImage ima : m_VolumeTableModel.m_CImages  )
		{
			if( ima != null && ima.getImageID() == im.getImageID() )
				break;
			++c;
		}
		if( c < m_VolumeTableModel.m_CImages.length )
		{
			m_VolumeTableModel.m_CImages[c] = im;
			updatePreviewImage( im, c );
		}
	}
	/**
	 * Archived images lose their local file. Type 8 rows are only redrawn. Volumes read a
	 * middle-frame preview from the local file named in the image path attribute, or are fetched
	 * again from the server when that file cannot be read.
	 */
	public void updatePreviewImage( CImage im, int c )
	{
		if( im == null )
			return;
        if( im.isArchived() )
        {
            m_VolumeTableModel.m_Files[c] = null;
            RxLogWriter.LOG.debug( "VolumePreview:updatePreviewImage: image archived:" + im.getImageID() );
        }
        else
        if( im.getImageInfo() != null && im.getImageInfo().getImageType() == 8 )
        {
        	// Surface image: just repaint the row
        	try {
				m_VolumeTableModel.fireTableRowsUpdated( c, c );
        	} catch( Exception e ) { RxLogWriter.LOG.catching( e ); }
        }						
        else
        {
            ImageAttrib ia = im.getAttrib( CImage.AT_IMAGE_PATH );
            if ( ia != null && ia.getStringValue() != null )
            {                   
                File pf = new File( ia.getStringValue() );
                if( pf.exists() && pf.canRead() )
                {
                    RxLogWriter.LOG.debug( "VolumePreview:setVolumeImages:reading preview from local file:" + ia.getStringValue() );
                    RawImage ri = readDicomPreview( pf, im, -1 );
                    if( ri != null )
                    	im.setRawImage( ri );
                    
                    // Fall back to the thumbnail file
                    if( ri == null )
                    {
                        ImageAttrib iatn = im.getAttrib( CImage.AT_THUMBNAIL_PATH );
                        String ppath = null;
                        byte[] arrImage = null;
                        if( iatn != null )
                        {
                            ppath = iatn.getStringValue();
                            pf = new File( ppath );
                            try {
                                arrImage = FileTools.readAsBytes( ppath );
                            } catch( IOException e ) {
                                RxLogWriter.LOG.catching( e );
                            }
                        }
                        im.setImageArr( arrImage );
                        im.setIsThumbnail( true );
                    }
                    // Grows the file array when the row index lies beyond it, copying the existing
                    // entries.
                    if( c > m_VolumeTableModel.m_Files.length - 1 )
                    {
                    	File[] newFiles = new File[c + 1];
                    	int fc = 0;
                    	for( File f : m_VolumeTableModel.m_Files )
                    		newFiles[fc++] = f;
                    	m_VolumeTableModel.m_Files = newFiles;
                    }
                    m_VolumeTableModel.m_Files[c] = pf;
			        m_VolumeTableModel.fireTableRowsUpdated( c, c );
                }
                else
                {
                    RxLogWriter.LOG.debug( "VolumePreview:setVolumeImages:reading preview from server" );
                	try {
                		// The server copy is requested with the thumbnail flag set and replaces
                		// the row's CImage.
                		CImage newc = m_Module.m_ImagingProxy.getCImage( im.getImageInfo(), false, true );
                		m_VolumeTableModel.m_CImages[c] = newc;
			        	m_VolumeTableModel.fireTableRowsUpdated( c, c );
                	} catch (Throwable e)
                	{
                        RxLogWriter.LOG.catching( e );
                		RxLogWriter.LOG.error( "Failed to get 3D image", e );
                	}
                }
            }
        }
	}
	
	/**
	 * Reads one 16-bit frame from a DICOM file: the middle frame when frameno is negative,
	 * otherwise the given frame. Returns null for a missing file, for type 8 images, for the
	 * encodings listed below, for zero frames and on any error, which is logged.
	 */
	public RawImage readDicomPreview( File file, final CImage im, int frameno )
	{
        if( file == null || !file.exists() )
            return null;
        RawImage rawImage = null;
        try {
        	if( im.getImageType() == 8 )
        		return null;
            
            // Any open progress monitor in DcmImage is closed and cleared first.
            if( DcmImage.m_ProgressMonitor != null )
            {
            	DcmImage.m_ProgressMonitor.close();
            	DcmImage.m_ProgressMonitor = null;
            }
            int width, height, depth, numFrames, offset, framesize;
            FileInputStream fis = new FileInputStream( file );
            DicomInputStream i = new DicomInputStream( fis );
            AttributeList list;
            short[] frame;
            byte[] buffer; 
            long readsofar;
            // The first read parses the header up to the pixel data and records geometry
            // attributes on the CImage. Later reads reuse the stored width, height, frame count
            // and data offset and skip straight to the pixels.
            if( im.getRawImage() == null )
            {
                list = new AttributeList();
                list.read( i, TagFromName.PixelData ); 
                String tsuid = Attribute.getSingleStringValueOrNull( list, TagFromName.TransferSyntaxUID, null );
                // JPEG lossless and JPEG-LS data is not decoded here, only the attributes are stored
                if( tsuid.toString().equals( "1.2.840.10008.1.2.4.57" )
                	|| tsuid.toString().equals( "1.2.840.10008.1.2.4.70" )
                	|| tsuid.toString().equals( "1.2.840.10008.1.2.4.80" )
                	|| tsuid.toString().equals( "1.2.840.10008.1.2.4.81" ) )
                {
	                readsofar = i.getByteOffsetOfStartOfData();
	                // The offset of the pixel data is derived from the file length, the bytes
	                // still available on the stream and the stream's start-of-data offset.
	                offset = (int) ( file.length() - i.available() - readsofar );
	                width = Attribute.getSingleIntegerValueOrDefault( list, TagFromName.Columns, 0 );
	                height = Attribute.getSingleIntegerValueOrDefault( list, TagFromName.Rows, 0 );
	                numFrames = Attribute.getSingleIntegerValueOrDefault( list, TagFromName.NumberOfFrames, 1 );
	                // Geometry is stored once, as attribute types 140 to 143, holding width,
	                // height, frame count and offset, and as types 600 and 601 for width and
	                // height; later calls find them set and take the else branch.
	                if( im.getIntAttrib( CImage.AT_VOLUME_WIDTH ) == -1 )
		            {
		                LinkedList<ImageAttrib> attrs = im.getAttributes();
		                ImageAttrib a = new ImageAttrib();
		                a.setImageID( im.getImageID() );
		                a.setAttribType( 140 );
		                a.setIntValue( width );
		                attrs.add( a );
		
		                a = new ImageAttrib();
		                a.setImageID( im.getImageID() );
		                a.setAttribType( 141 );
		                a.setIntValue( height );
		                attrs.add( a );
		
		                a = new ImageAttrib();
		                a.setImageID( im.getImageID() );
		                a.setAttribType( 142 );
		                a.setIntValue( numFrames );
		                attrs.add( a );
		                
		                a = new ImageAttrib();
		                a.setImageID( im.getImageID() );
		                a.setAttribType( 143 );
		                a.setIntValue( offset );
		                attrs.add( a );
		
		                im.setAttributes( attrs );
		            }
	            	if( im.getIntAttrib( CImage.AT_WIDTH ) == -1 )
		            {
		                LinkedList<ImageAttrib> attrs = im.getAttributes();
		                ImageAttrib a = new ImageAttrib();
		                a.setImageID( im.getImageID() );
		                a.setAttribType( 600 );
		                a.setIntValue( width );
		                attrs.add( a );
		
		                a = new ImageAttrib();
		                a.setImageID( im.getImageID() );
		                a.setAttribType( 601 );
		                a.setIntValue( height );
		                attrs.add( a );
		                im.setAttributes( attrs );
		            }
	                i.close();
	                return null;
                }
                readsofar = i.getByteOffsetOfStartOfData();
                offset = (int) ( file.length() - i.available() - readsofar );
                width = Attribute.getSingleIntegerValueOrDefault( list, TagFromName.Columns, 0 );
                height = Attribute.getSingleIntegerValueOrDefault( list, TagFromName.Rows, 0 );
                depth = Attribute.getSingleIntegerValueOrDefault( list, TagFromName.BitsAllocated, 0 );
                numFrames = Attribute.getSingleIntegerValueOrDefault( list, TagFromName.NumberOfFrames, 1 );
                if( im.getIntAttrib( CImage.AT_VOLUME_WIDTH ) == -1 )
	            {
	                LinkedList<ImageAttrib> attrs = im.getAttributes();
	                ImageAttrib a = new ImageAttrib();
	                a.setImageID( im.getImageID() );
	                a.setAttribType( 140 );
	                a.setIntValue( width );
	                attrs.add( a );
	
	                a = new ImageAttrib();
	                a.setImageID( im.getImageID() );
	                a.setAttribType( 141 );
	                a.setIntValue( height );
	                attrs.add( a );
	
	                a = new ImageAttrib();
	                a.setImageID( im.getImageID() );
	                a.setAttribType( 142 );
	                a.setIntValue( numFrames );
	                attrs.add( a );
	                
	                a = new ImageAttrib();
	                a.setImageID( im.getImageID() );
	                a.setAttribType( 143 );
	                a.setIntValue( offset );
	                attrs.add( a );
	
	                im.setAttributes( attrs );
	            }
                if( im.getIntAttrib( CImage.AT_VOLUME_OFFSET_TO_DATA ) < 1 )
	            {
	                LinkedList<ImageAttrib> attrs = im.getAttributes();
	                ImageAttrib a = new ImageAttrib();
	                a.setImageID( im.getImageID() );
	                a.setAttribType( 143 );
	                a.setIntValue( offset );
	                attrs.add( a );
	                im.setAttributes( attrs );
	            }
            	if( im.getIntAttrib( CImage.AT_WIDTH ) == -1 )
	            {
	                LinkedList<ImageAttrib> attrs = im.getAttributes();
	                ImageAttrib a = new ImageAttrib();
	                a.setImageID( im.getImageID() );
	                a.setAttribType( 600 );
	                a.setIntValue( width );
	                attrs.add( a );
	
	                a = new ImageAttrib();
	                a.setImageID( im.getImageID() );
	                a.setAttribType( 601 );
	                a.setIntValue( height );
	                attrs.add( a );
	                im.setAttributes( attrs );
	            }
            }
            else
            {
                width = im.getIntAttrib( CImage.AT_VOLUME_WIDTH );
                height = im.getIntAttrib( CImage.AT_VOLUME_HEIGHT );
                numFrames = im.getIntAttrib( CImage.AT_VOLUME_FRAMES );
                offset = im.getIntAttrib( CImage.AT_VOLUME_OFFSET_TO_DATA );
                // The stream is opened fresh, so skipping the stored offset lands at the first
                // pixel sample.
                i.skip( offset );
                depth = 16;
            }
            if( numFrames > 0 )
            {
                // Frames are 2 bytes per pixel. A 512×512 frame is 524288 bytes, and with 400
                // frames the middle-frame skip is 200·524288 = 104857600 bytes.
                framesize = width * height * 2;
                frame = new short[ framesize / 2 ];
                buffer = new byte[ framesize ];
                // Without a frame number read the middle frame
                if( frameno < 0 )
                    i.skip( ( numFrames / 2 ) * framesize );
                else
                    i.skip( frameno * framesize );
               
                i.read( buffer, 0, framesize );
                for( int j = 0; j < framesize / 2; j++ )
                {
                    int v1 = buffer[j * 2] & 0xff;
                    int v2 = buffer[j * 2 + 1] & 0xff;
                    // Each pair of bytes is joined in the stream's byte order, high byte first for
                    // big-endian and low byte first otherwise.
                    int v = i.isBigEndian() ? ( v1 << 8 ) | v2 : ( v2 << 8 ) | v1;
                    frame[j] = (short) v;
                }

                // If the data contains negative values, shift it up by 1000
                boolean neg = false;
                for( int j = 0; j < framesize / 2; j++ )
                {
                    if( frame[j] < 0 )
                    {
                        neg = true;
                        break;
                    }
                }
                // A single negative sample shifts the whole frame up by 1000.
                if( neg )
                {
                    for( int j = 0; j < framesize / 2; j++ )
                    {
                        frame[j] += 1000;
                    }
                }
               
                // The raw image holds only the one frame read, while numFrames records the full
                // count, so the slider range can cover the whole volume. Its value range is fixed
                // at 0 to 4095.
                rawImage = new RawImage( width, height, numFrames, frame, null );
                rawImage.setMinValue( 0 );
                rawImage.setMaxValue( 4095 );
            }
            i.close();
            return rawImage;
        } catch (Throwable e) {
            RxLogWriter.LOG.catching( e );
        }
        return null;
    }

	/**
	 * While pick mode is on, selection only records m_PickRow, popups are suppressed, and a
	 * double-click passes that row's original index to m_PickAction.
	 */
	boolean m_PickMode = false;
	public interface IPickInterface
	{
		public void picked( int row );
	}
	IPickInterface m_PickAction = null;
	int m_PickRow = 0;
	
	/**
	 * The callback is stored with the mode; a double-click in pick mode calls it.
	 */
	public void setPickMode( boolean mode, IPickInterface action )
	{
		m_PickMode = mode;
		m_PickAction = action;
	}
	
	Img3DModule m_Module;
	
	/**
	 * Stores the module only; the UI is built later by addVolumeList.
	 */
	public VolumePreview( Img3DModule module )
	{
		m_Module = module;
	}
}
