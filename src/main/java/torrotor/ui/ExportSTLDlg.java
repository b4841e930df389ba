/*
 * Builds a dialog that turns a 16-bit voxel volume into an STL surface mesh. The constructor sets
 * up the resolution, smoothing and crop options, two linked projection panels for drawing a crop
 * box, and folder and file name fields whose values are kept in static fields from one dialog to
 * the next. Releasing the mouse in a projection pushes the crop box into the renderer's ray
 * tracing panel. onOK reads that crop back, optionally halves the resolution and smooths the data,
 * cuts out the cropped block and hands it to exportVolumeAsSTL, which runs marching cubes and
 * writes the file. onCancel, which also ends a successful onOK, restores the renderer crop taken
 * at construction and the mode, threshold and transparency that were passed in.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.vecmath.Point3f;

import belsatec.res.img.ResImg;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import torrotor.renderer.MarchingCubes;
import torrotor.renderer.RayTracingPanel;
import torrotor.renderer.RendererPanelRT;
import torrotor.res.ResImg3D;

import ralradex.res.RxText;
import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;

import sellemex.model_3d_export.StlFileWriter;
import sellemex.types.CImage;
import sellemex.types.RawImage;

public class ExportSTLDlg extends RxDialog {
	
	private RxTextField m_FolderField;
	
	private JButton			m_ButtonBrowseFolder;
	private RxTextField		m_NameField;
	/**
	 * Static, so the folder and file name stored by onOK pre-fill the fields of the next dialog of
	 * this type.
	 */
	private static String 	m_Folder;
	private static String 	m_FileName;
	private static String 	m_Path;
	
	private CImage			m_CImage;
	private JCheckBox		m_ApplySmoothing;
	private JCheckBox m_ExportCropped;
	private RendererPanelRT m_Renderer;
	private JRadioButton m_NormalRes;
	private JRadioButton m_LowRes;
	/**
	 * Renderer crop when the dialog opened, as six ints in the order minX, maxX, minY, maxY, minZ,
	 * maxZ, which is the order onCancel passes back to setCrop; it is only set when a renderer is
	 * given.
	 */
	private int[] m_OldCrop;
	private int m_OldMode;
	private int m_OldThres;
	private double m_OldTransp;



	
	/**
	 * The renderer may be null: cropping then does nothing, the whole volume is exported and a
	 * fixed threshold is used. The image must not be null, because its pixel size is read right
	 * away.
	 */
	public ExportSTLDlg(Frame owner, CImage image, RendererPanelRT renderer, int oldmode, int oldthres, double oldtransp) {
		super(owner, ResImg3D.L_STLEXPORT, false, true);
		
		m_CImage = image;				// this class owns the image until it's exported ! 
		m_Renderer = renderer;
		if ( m_Renderer != null ) {
			RayTracingPanel p = m_Renderer.getRayTracingPanel();
			m_OldCrop = p.getCrop();
			m_OldMode = oldmode;
			m_OldThres = oldthres;
			m_OldTransp = oldtransp;
		}
		
		// The labels show this size in micrometres; the low resolution label doubles it because
		// the 2x2x2 averaging in onOK halves every axis.
		int voxelsize  = m_CImage.getImageInfo().getPixelSize();
		
		JPanel opts1 = PanelFactory.createEmptyPanel(0);
		opts1.setBorder(BorderFactory.createTitledBorder (ResImg3D.L_STLEXPORT_OPTIONS));
		JPanel opts11 = PanelFactory.createEmptyPanel(1);
		JPanel opts12 = PanelFactory.createEmptyPanel(1);
		JRadioButton op1 = new JRadioButton(ResImg3D.L_STLEXPORT_NORMAL_RESOLUTION + " (" + voxelsize + " " + '\u00B5' + "m)"); 
		JRadioButton op2 = new JRadioButton(ResImg3D.L_STLEXPORT_LOW_RESOLUTION + " (" + (voxelsize*2) + " " + '\u00B5' +"m)"); 
		JCheckBox op3 = new JCheckBox(ResImg3D.L_STLEXPORT_APPLY_SMOOTHING); 
		m_ApplySmoothing = op3;
		JCheckBox op4 = new JCheckBox(ResImg3D.L_EXPORT_CROPPED); 
		m_ExportCropped = op4;
		m_NormalRes = op1;
		m_LowRes = op2;
		ButtonGroup bg = new ButtonGroup();

		// The group makes the two resolution choices exclusive, with normal resolution
		// preselected.
		bg.add(op2);
		bg.add(op1);
		op1.setSelected(true);
		opts11.add(op1);
		opts11.add(op2);
		opts12.add(op3);
		opts12.add(op4);
		op4.setSelected(true);
		
		opts1.add(opts11);
		opts1.add(Box.createHorizontalGlue());
		opts1.add(opts12);
		add(opts1);

		
		JPanel crop1 = PanelFactory.createEmptyPanel(0);
		crop1.setBorder(BorderFactory.createTitledBorder (ResImg3D.TIP_STLEXPORT_CROP));
		// this class is used for the XY and XZ directions, so give one dir as argument
		class CropPanel extends JPanel implements MouseListener, MouseMotionListener {
			/**
			 * The preview is a fixed 250x250 pixels. The crop origin and size are in panel pixels
			 * measured from m_Xoffset/m_Yoffset, which centre a non-square projection.
			 */
			int m_xs = 250;
			int m_ys = 250;
			int m_Xoffset = 0;
			int m_Yoffset = 0;
			int m_dir = 0;
			int[] m_image;
			int m_CropOriginY;
			int m_CropOriginX;
			int m_CropH;
			int m_CropW;
			BufferedImage m_bimage;
			/**
			 * Both panels share the X axis, so X origin and width are copied to this partner. The
			 * vertical axis is Y in the XY panel and Z in the XZ panel, so the vertical values are
			 * never copied.
			 */
			public CropPanel m_Linked;
			
			// dir 0 for the xy projection, 1 for the xz projection
			public CropPanel(int dir) {
				m_dir = dir;
				setBackground(Color.BLACK);
				addMouseListener(this);
				addMouseMotionListener(this);
			}
			
			@Override
			public void mouseClicked(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
				// A press moves the box origin to the click, clamped to 0, and shrinks the width
				// and height so the box still ends inside the m_xs by m_ys area.
				m_CropOriginX = e.getX() - m_Xoffset;
				m_CropOriginY = e.getY() - m_Yoffset;
				if ( m_CropOriginX < 0 ) m_CropOriginX = 0;
				if ( m_CropOriginY < 0 ) m_CropOriginY = 0;
				if ( m_CropW+m_CropOriginX >= m_xs ) m_CropW = m_xs - m_CropOriginX;
				if ( m_CropH+m_CropOriginY >= m_ys ) m_CropH = m_ys - m_CropOriginY;
				repaint();
				if ( m_Linked != null) { 
				   m_Linked.m_CropOriginX = m_CropOriginX;
				   m_Linked.m_CropW = m_CropW;
				   m_Linked.repaint();
				}
			}
			

			@Override
			public void mouseReleased(MouseEvent e) {
				// Converts the boxes from panel pixels back to voxel indices by dividing by the
				// pixels-per-voxel ratio. For example, with a 500-voxel width xratio is 0.5, so an
				// origin of 50 px gives minX 100. Y always comes from the XY panel and Z from the
				// XZ panel, whichever panel fired.
				if ( m_Renderer != null && m_Renderer instanceof RendererPanelRT ) {
					   int xs = m_CImage.getRawImage().getWidth();
					   int ys = m_CImage.getRawImage().getHeight();
					   int zs = m_CImage.getRawImage().getNumFrames();
					   RayTracingPanel p = m_Renderer.getRayTracingPanel();
					   int minX=0, maxX=xs, minY=0, maxY=ys, minZ=0, maxZ=zs;
					   double xratio = (double)m_xs/(double)xs;
					   double yratio = (double)m_ys/(double)ys;
					   double zratio = (double)m_xs/(double)zs;
		               minX = (int)((double)m_CropOriginX/xratio);
		               maxX = (int)(((double)(m_CropOriginX+m_CropW))/xratio);
					   if ( m_dir == 0 ) {		        	   
			               minY = (int)((double)m_CropOriginY/yratio);
			               maxY = (int)(((double)(m_CropOriginY+m_CropH))/yratio);
					   } else {
		                   minY = (int)((double)m_Linked.m_CropOriginY/yratio);
		                   maxY = (int)(((double)(m_Linked.m_CropOriginY+m_Linked.m_CropH))/yratio);
					   }
					   if ( m_dir == 1 ) {		        	   
			               minZ = (int)((double)m_CropOriginY/zratio);
			               maxZ = (int)(((double)(m_CropOriginY+m_CropH))/zratio);
					   } else {
		                   minZ = (int)((double)m_Linked.m_CropOriginY/zratio);
		                   maxZ = (int)(((double)(m_Linked.m_CropOriginY+m_Linked.m_CropH))/zratio);
					   }	
					   RxLogWriter.LOG.debug("ExportSTLDlg:set crop:minx:"+minX+":maxx:"+maxX+":miny:"+minY+":maxy:"+maxY+":minz:"+minZ+":maxz:"+maxZ);
					   p.setCrop(minX, maxX, minY, maxY, minZ, maxZ);
					   // Setting m_NeedToTrace makes the ray tracing panel trace again with the
					   // new crop on its next repaint.
					   p.m_NeedToTrace = true;
					   p.repaint();
				}
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				// Dragging sets the size from the origin to the pointer, at least 1 px and clamped
				// to the panel edge. Only the width goes to the partner panel.
				m_CropW = e.getX() - m_Xoffset - m_CropOriginX;
				m_CropH = e.getY() - m_Yoffset - m_CropOriginY;
				if ( m_CropW < 1 ) m_CropW = 1;
				if ( m_CropH < 1 ) m_CropH = 1;
				if ( m_CropW+m_CropOriginX >= m_xs ) m_CropW = m_xs - m_CropOriginX;
				if ( m_CropH+m_CropOriginY >= m_ys ) m_CropH = m_ys - m_CropOriginY;
				repaint();
				if ( m_Linked != null) { 
				   m_Linked.m_CropW = m_CropW;
				   m_Linked.repaint();
				}
			}

			@Override
			public void mouseMoved(MouseEvent e) {				
			}
			
			@Override
			public void paint(Graphics g) {
				super.paint(g);
				if (m_CImage != null) {
					// The projection and its grey image are built only on the first paint and
					// cached in m_image and m_bimage; later paints just redraw them with the
					// current crop box.
					short[][] data = m_CImage.getRawImage().getData16();
					int xs = m_CImage.getRawImage().getWidth();
					int ys = m_CImage.getRawImage().getHeight();
					int zs = m_CImage.getRawImage().getNumFrames();
					double xratio = (double)m_xs/(double)xs;
					double yratio = (double)m_ys/(double)ys;
					double zratio = (double)m_xs/(double)zs;
					if ( m_image == null ) {
						if ( m_dir == 0 ) {
							// Maximum intensity projection along Z: each (x,y) keeps the largest
							// value over all frames.
							m_image = new int[xs*ys];
							for (int z=0;z<zs;z++)
								for (int y=0;y<ys;y++)
									for (int x=0;x<xs;x++) {
										int v = data[z][y*xs+x];
										if ( v > m_image[y*xs+x]) m_image[y*xs+x] = v;						
									}
							// The first crop covers the panel minus the scaled size difference
							// between the axes, and half of that difference becomes the centring
							// offset.
							m_CropW = m_xs;
							m_CropH = m_ys;
							if ( ys < xs ) m_Yoffset = (int)((double)(xs-ys)*yratio);
							if ( xs < ys ) m_Xoffset = (int)((double)(ys-xs)*xratio);
							m_CropH -= m_Yoffset;
							m_CropW -= m_Xoffset;
							m_Yoffset /= 2;
							m_Xoffset /= 2;
						}
						if ( m_dir == 1 ) {
							// XZ projection: for each (x,z) keep the maximum over all rows y; rows
							// of the result are frames.
							m_image = new int[xs*zs];
							for (int y=0;y<ys;y++)
								for (int z=0;z<zs;z++)
									for (int x=0;x<xs;x++) {
										int v = data[z][y*xs+x];
										if ( v > m_image[z*xs+x]) m_image[z*xs+x] = v;						
									}
							m_CropW = m_xs;
							m_CropH = m_ys;
							if ( zs < xs ) m_Yoffset = (int)((double)(xs-zs)*yratio);
							if ( xs < zs ) m_Xoffset = (int)((double)(zs-xs)*zratio);
							m_CropH -= m_Yoffset;
							m_CropW -= m_Xoffset;
							m_Yoffset /= 2;
							m_Xoffset /= 2;
						}
						// Mean and maximum of the projection drive the grey mapping below.
						long average = 0;
						int max = 0;
						for(int i=0;i<m_image.length;i++) {
							average += m_image[i];
							if ( m_image[i] > max) max = m_image[i];
						}
						average /= m_image.length;
						RxLogWriter.LOG.debug("AVERAGE:"+average+":MAX:"+max+":WIDTH:"+getWidth()+":HEIGHT:"+getHeight());
						// Values up to the mean map to 0..128 and values above it to 128..255
						// against the maximum. With mean 1000 and max 3000, 500 becomes 64 and
						// 2000 becomes 128 + 1000/15.625 = 192; results are clamped to 0..255.
						double divider1 = average / 128.0;  
						double divider2 = (max-average) / 128.0; 
						// The byte raster uses the same row layout as m_image (y*xs+x or z*xs+x),
						// so index i copies straight across.
						m_bimage = new BufferedImage(xs, m_dir == 1 ? zs : ys, BufferedImage.TYPE_BYTE_GRAY); 
						byte[] buf = ((DataBufferByte) m_bimage.getRaster().getDataBuffer()).getData();
						for(int i=0;i<m_image.length;i++) {
							int v = m_image[i];
							if ( v <= average ) v = (int)(v / divider1);
							else {
								  v = (int)((v-average) / divider2);
								  v += 128;
							}
							if ( v < 0 ) v = 0;
							if ( v > 255 ) v = 255;
							buf[i] = (byte)(v & 0xff);							
						}
					}
					((Graphics2D)g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, 
	                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);

					// The image is stretched to 250x250 at the offset. Translucent black bands
					// then dim everything outside the box, faint white lines extend its edges
					// across the panel, and a white rectangle outlines it.
					g.drawImage(m_bimage, m_Xoffset, m_Yoffset, m_xs, m_ys, null);
				    g.setColor(new Color(0,0,0,50));
				    g.fillRect(m_Xoffset, m_Yoffset, getWidth(), m_CropOriginY-m_Yoffset);
				    g.fillRect(m_Xoffset, m_CropOriginY+m_Yoffset+m_CropH, getWidth(), getHeight()-(m_CropOriginY+m_Yoffset+m_CropH));
				    g.fillRect(0, m_Yoffset+m_CropOriginY, m_CropOriginX+m_Xoffset, m_CropH+1);
				    g.fillRect(m_CropOriginX+m_Xoffset+m_CropW, m_Yoffset+m_CropOriginY, getWidth()-(m_CropOriginX+m_Xoffset+m_CropW), m_CropH+1);
				    if ( m_CropW > 0 && m_CropH > 0 ) {
						g.setColor(new Color(255, 255, 255, 40));
					    g.drawLine(m_CropOriginX+m_Xoffset, 0, m_CropOriginX+m_Xoffset, getHeight());
					    g.drawLine(m_CropOriginX+m_Xoffset+m_CropW-1, 0, m_CropOriginX+m_Xoffset+m_CropW-1, getHeight());
					    g.drawLine( 0, m_CropOriginY+m_Yoffset, getWidth(), m_CropOriginY+m_Yoffset);
					    g.drawLine( 0, m_CropOriginY+m_Yoffset+m_CropH-1, getWidth(), m_CropOriginY+m_Yoffset+m_CropH-1);
				    }
				    g.setColor(Color.WHITE);
				    g.drawRect(m_CropOriginX+m_Xoffset, m_CropOriginY+m_Yoffset, m_CropW-1, m_CropH-1);
				}
			}
			
			@Override
			public Dimension getPreferredSize() {
				// Preferred, minimum and reported size are all pinned to the 250x250 preview, so
				// the crop coordinates keep matching the drawn image.
				return new Dimension(m_xs, m_ys);
			}

			@Override
			public Dimension getMinimumSize() {
				return getPreferredSize();
			}

			@Override
			public Dimension getSize() {
				return getPreferredSize();
			}

		}
		// The links go both ways, so either panel can read the other's vertical extent on mouse
		// release.
		CropPanel preview1 = new CropPanel(0);
		CropPanel preview2 = new CropPanel(1);
		preview1.m_Linked = preview2;
		preview2.m_Linked = preview1;
		crop1.add(preview1);
		crop1.add(Box.createHorizontalStrut(8));
		crop1.add(preview2);
		add(crop1);
		
		m_NameField = new RxTextField(20);
		m_NameField.setMaxLength(50);
		// Pre-fill with the name used in the last onOK, if any.
		if(m_FileName != null) {
			m_NameField.setText(m_FileName);
		}
		
		m_FolderField = new RxTextField(35);
		m_FolderField.setMaxLength(256);
		if(m_Folder != null) {
			m_FolderField.setText(m_Folder);
		}
		
		AbstractAction action = new AbstractAction("...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				selectFolder();
			}
		};
		// The "..." button opens the folder chooser through selectFolder.
		m_ButtonBrowseFolder = new JButton(action);
		
		JPanel panel = PanelFactory.createEmptyPanel(0);
		JLabel labelF = new JLabel(""+ResImg3D.L_FOLDER+": ");
		labelF.setHorizontalAlignment(SwingConstants.RIGHT);
		panel.add(labelF);
		panel.add(m_FolderField);
		panel.add(PanelFactory.createFillerX());
		panel.add(m_ButtonBrowseFolder);
		add(panel);
		
		add(PanelFactory.createFillerY());
		
		JPanel panel2 = PanelFactory.createEmptyPanel(0);
		JLabel labelN = new JLabel(""+ResImg3D.L_FILENAME+": ");
		labelN.setHorizontalAlignment(SwingConstants.RIGHT);
		panel2.add(labelN);
		panel2.add(m_NameField);
		add(panel2);
		
		add(PanelFactory.createFillerY());
		
		JComponent[] labels = new JComponent[] { labelF, labelN };
		// Equal label widths line up the folder and file name fields.
		LayoutTools.makeSameSize(labels, (short) 1);
		
		// The options, folder row and crop panel get the same size, so the layout lines up.
		LayoutTools.makeSameSize(new JComponent[] {opts1,panel,crop1},(short) 1);
		
		add(PanelFactory.createFillerY());
		
		setHelpText(ResImg3D.TIP_STLEXPORT);
		addOkCancelPanel();
		pack();
		setLocationRelativeTo(owner);
	}

	
	/**
	 * Select a folder for the export path
	 */
	private void selectFolder() {
		// The chooser starts in the folder currently typed in the field, if any.
		File currentDirectory = null;
		String folder = m_FolderField.getText();
		if (folder != null && folder.length() > 0) {
			currentDirectory = new File(folder);
		}
		
		JFrame parent = null;
		// The chooser gets a JFrame parent only when the root pane sits directly in one; otherwise
		// it gets null.
		if(getRootPane().getParent() instanceof JFrame) {
			parent = (JFrame)getRootPane().getParent();
		}

		File[] files = UITools.openFileChooser(parent, null, currentDirectory,
				ResImg.T_CHOOSE_EXPORT_FOLDER, RxText.L_OK, false, true, false, true, true);
		
		if (files != null && files.length > 0) {
			folder = files[0].getAbsolutePath();
			m_FolderField.setText(folder);
			// A chosen folder that does not exist yet is created at once, so the later file write
			// has a target.
			if(!files[0].exists()) {
				files[0].mkdirs();
			}
		}
	}

	/**
	 * OK Button Pressed
	 */
	@Override
	public void onOK() {
		// The values are stored in the static fields before validation, so they are remembered
		// even when a warning keeps the dialog open.
		m_FileName = m_NameField.getText().trim();
		m_Folder = m_FolderField.getText().trim();
		
		if(m_Folder ==null || m_Folder.length() == 0) {
			JOptionPane.showMessageDialog(this, ResImg.T_CHOOSE_EXPORT_FOLDER, getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
		}

		if(m_FileName ==null || m_FileName.length() == 0) {
			JOptionPane.showMessageDialog(this, ResImg.MSG_FILENAME_REQUIRED, getTitle(), JOptionPane.WARNING_MESSAGE);
            return;
		}

		try {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			   // apply intepolation if requested
			   RawImage rawImage = m_CImage.getRawImage();
				
			   short[][] data = rawImage.getData16();
			   int ow = rawImage.getWidth();
			   int oh = rawImage.getHeight();
			   int of = rawImage.getNumFrames();
			   int now = ow;
			   int noh = oh;
			   int nof = of;
			   // Each output voxel averages the 2x2x2 block starting at (2lx, 2ly, 2lz). Integer
			   // halving drops an odd last slice, so 101 frames give 50.
			   if ( m_LowRes.isSelected() ) { // take a 2x2x2 cube average
				   now = ow/2;
				   noh = oh/2;
				   nof = of/2;
				   RxLogWriter.LOG.debug("ExportSTLDlg:onOK:Allocating Interpolated Volume:"+now+":"+noh+":"+nof);
				   short[][] datanew = new short[nof][now*noh]; 
				   for(int lz=0;lz<nof;lz++) {
					   for(int ly=0;ly<noh;ly++) {
						   for(int lx=0;lx<now;lx++) {
							   int x = lx*2;   // add one voxel at right
							   int y = ly*2;	// and one voxel at bottom
							   int z = lz*2;   // and one voxel at top
							   int datao = (int)data[z][y*ow+x];
							   int datax = datao; // one voxel to the right
							   int datax2 = datao;
							   int datax3 = datao;
							   // At the far edges the missing neighbours keep the corner value
							   // datao, so edge voxels are not pulled toward zero.
							   if ( x < ow - 1 ) { 
								   datax = (int)data[z][y*ow+(x+1)];
								   if ( y < oh - 1 ) {
									   datax2 = (int)data[z][((y+1)*ow)+(x+1)];
									   if ( z < of - 1 ) {
										   datax3 = (int)data[z+1][((y+1)*ow)+(x+1)];
									   }
								   }
							   }
							   int datay = datao;  // one voxel to the bottom
							   int datay2 = datao;
							   if ( y < oh - 1 ) {
								   datay = (int)data[z][((y+1)*ow)+x];
								   if ( z < of - 1 ) {
									   datay2 = (int)data[z+1][((y+1)*ow)+x];
								   }
							   }
							   int dataz = datao;  // one voxel to the top
							   int dataz2 = datao; // one voxel to the right and top
							   if ( z < of - 1 ) {
								   dataz = (int)data[z+1][y*ow+x];
								   if ( x < ow - 1 ) {
									   dataz2 = (int)data[z+1][y*ow+(x+1)];
								   }
							   }
							   // Eight shorts are summed as int, so the sum cannot overflow, and
							   // the integer division truncates the average.
							   datanew[lz][ly*now+lx] = (short)((datao+datax+datay+dataz+datax2+datax3+datay2+dataz2)/8);  // the average
						   }
					   }
				   }
				   data = datanew;
				   of = nof;
				   ow = now;
				   oh = noh;
			   }
			   
			   // apply smoothing if necessary
			   if(m_ApplySmoothing.isSelected()) {
				   RxLogWriter.LOG.debug("ExportSTLDlg:onOK:Allocating Smoothed Volume:"+now+":"+noh+":"+nof);
				   short[][] datanew = new short[nof][now*noh]; 
				   for(int z=1;z<of-1;z++) {
					   for(int y=1;y<oh-1;y++) {
						   for(int x=1;x<ow-1;x++) {
							   int orig = (int)data[z][y*ow+x];
							   // average of 24 voxels of the 3x3x3 neighbourhood
							   int sum   = (orig + (int)data[z][(y+1)*ow+x] + (int)data[z][(y+1)*ow+(x+1)] + (int)data[z][y*ow+(x+1)] + (int)data[z][y*ow+(x-1)] + (int)data[z][(y-1)*ow+x] + (int)data[z][(y-1)*ow+(x+1)] + (int)data[z][(y-1)*ow+(x-1)]
										 + (int)data[z+1][y*ow+x] + (int)data[z+1][(y+1)*ow+x] + (int)data[z+1][(y+1)*ow+(x+1)] + (int)data[z+1][y*ow+(x+1)] + (int)data[z+1][y*ow+(x-1)] + (int)data[z+1][(y-1)*ow+x] + (int)data[z+1][(y-1)*ow+(x+1)] + (int)data[z+1][(y-1)*ow+(x-1)]
										 + (int)data[z-1][y*ow+x] + (int)data[z-1][(y+1)*ow+x] + (int)data[z-1][(y+1)*ow+(x+1)] + (int)data[z-1][y*ow+(x+1)] + (int)data[z-1][y*ow+(x-1)] + (int)data[z-1][(y-1)*ow+x] + (int)data[z-1][(y-1)*ow+(x+1)] + (int)data[z-1][(y-1)*ow+(x-1)])
										 /24;
							   datanew[z][y*now+x] =(short)sum;
						   }
					   }
				   }
				   data = datanew;
			   }
				
			   // The pixel size is divided by 1000 to get the mesh spacing, and doubled for low
			   // resolution so the mesh keeps its physical size.
			   float pixelSize = (float)m_CImage.getImageInfo().getPixelSize()/(float)1000.0;
			   if ( m_LowRes.isSelected() ) pixelSize *= 2.0;
			   
			   // check crop and copy the selected area of the volume if requested
			   int zmin = of;
			   int zmax = 0;
			   if ( m_Renderer != null && m_ExportCropped.isSelected() ) {
				   RayTracingPanel p = m_Renderer.getRayTracingPanel();
				   // The crop is read as half-open ranges [min, max) per axis. For low resolution
				   // it is halved in place to match the halved volume, so 100..300 becomes
				   // 50..150.
				   int[] crop = p.getCrop();
				   if ( m_LowRes.isSelected() ) {
					   crop[0] /= 2;
					   crop[1] /= 2;
					   crop[2] /= 2;
					   crop[3] /= 2;
					   crop[4] /= 2;
					   crop[5] /= 2;
				   }
				   int nxs = (crop[1]-crop[0]);
				   int nys = (crop[3]-crop[2]);
				   int nzs = (crop[5]-crop[4]);
				   // The cropped block is copied into a compact volume of its own size, and
				   // ow/oh/of are replaced so marching cubes walks only the crop.
				   short[][] newdata = new short[nzs][nys*nxs];
				   for(int z=crop[4];z<crop[5];z++)
					   for(int y=crop[2];y<crop[3];y++)
						   for(int x=crop[0];x<crop[1];x++)
							   newdata[z-crop[4]][(y-crop[2])*nxs+(x-crop[0])] = data[z][y*ow+x];
				   ow = nxs;
				   oh = nys;
				   of = nzs;
				   data = newdata;
			   }
			   RxLogWriter.LOG.debug("ExportSTLDlg:onOK:start marching cubes");
			   int thres = 1630;
			   // Without a renderer the fixed threshold 1630 is used; otherwise it is the
			   // renderer's current threshold.
			   if ( m_Renderer != null ) thres = m_Renderer.getThreshold();
			   boolean success = exportVolumeAsSTL(data,ow,oh,of,pixelSize,thres,m_Folder,m_FileName);
			   // An empty surface closes the dialog and drops the image before the error message
			   // is shown.
			   if (!success) {
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				dispose();				
				m_CImage = null;
				JOptionPane.showMessageDialog(this, ResImg3D.MSG_STLEXPORT_ERROR, ResImg3D.L_STLEXPORT_ERROR, JOptionPane.ERROR_MESSAGE);
                return;
			   }
		} catch (Exception ex) {
			// An exception is logged and its message shown, and the dialog stays open with its
			// settings.
			RxLogWriter.LOG.error(ex);
			JOptionPane.showMessageDialog(this, ex.getMessage(), ResImg3D.L_STLEXPORT_ERROR, JOptionPane.ERROR_MESSAGE);
            return;
		}
		finally {
			// The finally block restores the cursor on every path, including the early returns.
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		// restore the renderer state and close the dialog
		onCancel();
	}
	
	/**
	 * Static, so other code can export a volume without a dialog. It runs marching cubes over the
	 * whole given volume with the same spacing on all three axes, writes folder/filename as STL,
	 * and returns false when no vertices or indices come back.
	 */
	public static boolean exportVolumeAsSTL(short[][] data, int ow, int oh, int of, float pixelSize, int thres, String folder, String filename) throws Exception {
		MarchingCubes mc = new MarchingCubes(false,null);
		mc.GenerateSurface(data,(short)thres,ow,oh,of,0,ow,0,oh,0,of,pixelSize,pixelSize,pixelSize);
		RxLogWriter.LOG.debug("ExportSTLDlg:onOK:stop marching cubes");
		
		Point3f[] vertices = mc.getVertices();
		int[] indices = mc.getIndices();
		if ( vertices != null && indices != null && vertices.length >= 1 && indices.length >= 1 ) {	
			// exchange 0 and 2 vertices of every triangle
			for(int i=0;i<indices.length;i+=3) {
				int index0 = indices[i];
				int index2 = indices[i+2];
				indices[i] = index2;
				indices[i+2] = index0;
			}					
			// The extension check ignores case, so "Bone.STL" is kept as it is and "bone" becomes
			// "bone.stl".
			if ( !filename.toLowerCase().endsWith(".stl") ) filename += ".stl";
			File output = new File(folder + FileTools.getFileSeparator() + filename);
			StlFileWriter.writeSTL(vertices, null, indices, output);
			return true;
		} else return false;
	}
	
	/**
	 * Same surface extraction, but the results are appended to the caller's lists instead of
	 * written to a file. Both lists must be non-null. The new indices are not offset by what the
	 * vertex list already holds, so they refer to this call's vertices only.
	 */
	public static boolean exportVolumeAsSTL(short[][] data, int ow, int oh, int of, float pixelSize, int thres, ArrayList<Point3f> verticesList, ArrayList<Integer> indicesList) throws Exception {
		MarchingCubes mc = new MarchingCubes(false,null);
		mc.GenerateSurface(data,(short)thres,ow,oh,of,0,ow,0,oh,0,of,pixelSize,pixelSize,pixelSize);
		RxLogWriter.LOG.debug("ExportSTLDlg:onOK:stop marching cubes");
		
		Point3f[] vertices = mc.getVertices();
		int[] indices = mc.getIndices();
		if ( vertices != null && indices != null && vertices.length >= 1 && indices.length >= 1 ) {	
			// exchange 0 and 2 vertices of every triangle
			for(int i=0;i<indices.length;i+=3) {
				int index0 = indices[i];
				int index2 = indices[i+2];
				indices[i] = index2;
				indices[i+2] = index0;
			}					
			verticesList.addAll(Arrays.asList(vertices));
			for(int ind : indices) {
				indicesList.add(ind);
			}
			return true;
		} else return false;
	}
	
	@Override
	public void onCancel() {
		super.onCancel();
		m_CImage = null;
		if ( m_Renderer != null && m_Renderer instanceof RendererPanelRT ) {
		   RayTracingPanel p = m_Renderer.getRayTracingPanel();
		   int minX = m_OldCrop[0];
		   int maxX = m_OldCrop[1];
		   int minY = m_OldCrop[2];
		   int maxY = m_OldCrop[3];
		   int minZ = m_OldCrop[4];
		   int maxZ = m_OldCrop[5];
		   p.setCrop(minX, maxX, minY, maxY, minZ, maxZ);
		   m_Renderer.setMode(m_OldMode);
		   m_Renderer.updateThreshold(m_OldThres,false);
		   m_Renderer.setTransparency(m_OldTransp,false);
		   p.m_NeedToTrace = true;
		   p.repaint();
		}
	}
	
	@Override
	public int getHelpCode() {
		// The dialog returns help code 0.
		return 0;
	}	

}
