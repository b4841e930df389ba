/*
 * Lets the user choose two or more volumes, place them on a preview panel and merge them into one
 * new 16-bit DICOM volume. Per-volume offsets, preview slices, visibility flags and preview
 * patches live in hashtables keyed by image id, and each repaint recomputes the stitched
 * bounding-box fields that createCImage later reads. onOK only builds m_StitchThread. Running that
 * thread calls createCImage, which downsamples the volumes, refines translation and tilt pair by
 * pair by minimising mean absolute voxel difference, then blends everything using 4-bit weights
 * packed above 12 data bits. Dragging moves an offset and, in automatic modes, snaps it by
 * matching preview pixels.
 */
package torrotor.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.capture.CBCTCaptureDlg;
import torrotor.module.Img3DModule;
import torrotor.res.ResImg3D;

import vallanix.res.ResResource;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;

import valroro.pmdicom.PMDcmTools;
import valroro.types.CWorklistEntry;

import sellemex.tools.ImageTools;
import sellemex.types.CImage;
import sellemex.types.CStudy;
import sellemex.types.RawImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;
import sellemex.typesg.ImageParam;
import sellemex.typesg.Overlay;

import solmetra.types.CPatient;
import solmetra.types.CUser;

/** dialog window for stitching CImages  */
public class StitchDialog extends RxDialog
{

    //////////////////////////////////////////////////////
    // class attributes

    /**
     * combo box of open volume images
     */
    JComboBox m_CBox;

    /**
     * combo box of stitching match modes
     */
    JComboBox m_Mode;

    /**
     * list of image infos selectable for stitching
     */
    LinkedList<ImageInfo> m_Images;

    /**
     * module reference
     */
    Img3DModule m_Module;

    /**
     * list of open volumes
     */
    ArrayList<CImage> m_CImages = new ArrayList<CImage>();

    /**
     * the panel which contains each rendered slice overlay
     */
    JPanel m_Adjust;

    /**
     * the panel which contains stacked JSliders for adjusting the volume slices
     */
    JPanel m_Sliders;

    /**
     * true if stitching vertically (volumes stacked along z), false if stitching side to side
     */
    boolean m_Side = false;

    boolean m_FillBlanks = false;

    /**
     * Hashtable of adjustment slices, one per volume image
     * This is the last used slice that is drawn in the adjustment dialog  (an integer array)
     */
    Hashtable<Integer, Integer[]> m_Slices = new Hashtable<Integer, Integer[]>();

    /**
     * Hashtable of translations, one per volume image
     * These are used to position each volume during adjustment drawing (a double array)
     */
    Hashtable<Integer, Double[]> m_Offs = new Hashtable<Integer, Double[]>();

    /**
     * Hashtable of visibility states, one per volume image
     * These decide whether each volume is drawn in the adjustment panel
     */
    Hashtable<Integer, Boolean> m_Vis = new Hashtable<Integer, Boolean>();

    /**
     * Hashtable of the visible patches, one per volume image
     * These are used to do image registration during mouse dragging
     * (a BufferedImage array)
     */
    Hashtable<Integer, BufferedImage> m_ScrImages = new Hashtable<Integer, BufferedImage>();

    /**
     * Point storing the last position of the mouse on the adjustment panel
     */
    Point m_LastPoint = null;

    /**
     * Point storing the first position of the mouse on the adjustment panel,
     * used to determine the total translation.
     */
    Point m_FirstPoint = null;

    /**
     * Double array storing the original translation for a patch being dragged,
     * used to calculate the new offset during mouse drags
     */
    Double[] m_OffStorage = new Double[3];

    /**
     * the image id of the patch the mouse was over/dragged last
     */
    int m_LastIndex = 0;

    /**
     * the image id of the closest other patch during mouse dragging
     */
    int m_LastPreIndex = 0;

    /**
     * the image display scaling factor used for the adjustment dialog
     */
    double m_Scale = 1.0;

    /**
     * the current stitched image size in x
     */
    double m_XS;
    /**
     * the current stitched image size in y
     */
    double m_YS;
    /**
     * the current stitched image size in z
     */
    double m_ZS;

    /**
     * the minimum x,y offset of any patch
     * used to position all images to positive coordinates space
     */
    double m_MinXS;
    /**
     * the minimum x,y offset of any patch
     * used to position all images to positive coordinates space
     */
    double m_MinYS;
    /**
     * the minimum x,y offset of any patch
     * used to position all images to positive coordinates space
     */
    double m_MinZS;

    /**
     * the current stitched image pixel size
     */
    double m_PixelSize;

    /**
     * the current stitched image size label
     */
    JLabel m_XSize = new JLabel("0");

    /**
     * the current stitched image size label
     */
    JLabel m_YSize = new JLabel("0");

    /**
     * the current stitched image size label
     */
    JLabel m_ZSize = new JLabel("0");

    /**
     * the current stitched image size label
     */
    JLabel m_XmmSize = new JLabel("0");

    /**
     * the current stitched image size label
     */
    JLabel m_YmmSize = new JLabel("0");

    /**
     * the current stitched image size label
     */
    JLabel m_ZmmSize = new JLabel("0");

    /**
     * The current patient
     */
    CPatient m_CPatient;

    /**
     * The current User
     */
    CUser m_CUser;

    /**
     * The current Worklist entry
     */
    CWorklistEntry m_WorklistEntry;

    /**
     * The stitched CImage that was added to the study, if successful. otherwise null.
     */
    private CImage m_SavedImage;

    /**
     * The client workstation ID.
     */
    int m_ClientWsID;

    /**
     * set true to enable automatic alignment in calculating slice/patch offsets
     */
    boolean m_Auto = true;

    /**
     * set true to enable tilt alignment in aligning slices
     */
    boolean m_Tilt = true;

    /**
     * true for a black background in the adjustment panel, false for white
     */
    boolean m_Black = true;

    /**
     * best x offset in pixels, used for mouse dragging only
     */
    int bestx = 0;
    /**
     * best y offset in pixels, used for mouse dragging only
     */
    int besty = 0;

    /**
     * if vertical, then each image will attempt to be stacked first over each other,
     * otherwise they will attempt to be stitched side to side to create a panoramic image.
     */
    boolean m_Vertical;

    /**
     * true to interpolate rotated volumes bicubically, false for bilinear interpolation
     */
    boolean m_Bicubic = false;



    private static ProgressMonitor m_ProgressMonitor;
    /**
     * Built by onOK and not started there; its run stores createCImage's result in
     * m_StitchReturnCode. Because the field is static it is shared by every dialog instance, so
     * the constructor and onCancel reset it to null.
     */
    public static Thread m_StitchThread;
    /**
     * Written by the thread in m_StitchThread. It is 0 after createCImage finishes the save step,
     * and -1 when the user declines an unresolved match or saving throws. onCancel resets it to 0.
     */
    public static int m_StitchReturnCode;


    //////////////////////////////////////////////////////
    // class methods

    /**
     * Getter for CImage field m_SavedImage.
     * @return the current saved CImage. or null if image has not been saved.
     */
    public CImage getSavedImage()
    {
        // Stays null until createCImage reaches the save step. It then holds the image returned by
        // ImageTools.insertImage, or the local stitched CImage when the module has no imaging
        // proxy.
        return m_SavedImage;
    }


    /**
     * dialog window for stitching CImages
     * @param module        the parent module
     * @param owner         the parent frame
     * @param images        ImageInfo list of stitchable images
     * @param cbox          combo box of open volume images
     * @param patient       the current patient
     * @param user          the current user
     * @param worklistentry the current worklist entry
     * @param clientwsid    client workstation id
     * @param imagesToOpen  list of image ID's to attempt to open on dialog launch
     * @param vertical      true to enable vertical stitching by default
     */
    @SuppressWarnings("unchecked")
    public StitchDialog(  Img3DModule module,
                          Frame owner,
                          LinkedList<ImageInfo> images,
                          JComboBox cbox,
                          CPatient patient,
                          CUser user,
                          CWorklistEntry worklistentry,
                          int clientwsid,
                          LinkedList<Integer> imagesToOpen,
                          boolean vertical)
    {
        super(owner, ResImg3D.L_STITCHING_TITLE, true, true);

        setHelpText(ResImg3D.MSG_STITCHING_HELP);

        m_Module = module;
        m_CBox = cbox;
        m_Images = images;
        m_CPatient = patient;
        m_CUser = user;
        m_WorklistEntry = worklistentry;
        m_ClientWsID = clientwsid;
        m_Vertical = vertical;
        // The thread field is static and shared between dialog instances, so a thread left by an
        // earlier dialog is dropped before this one can build its own.
        m_StitchThread = null;

        // initGUI must run before any addImage call, because addImage uses m_Mode and m_Sliders
        // and both are created there.
        initGUI();

        addOkCancelPanel();
        // The OK button is relabelled to start the stitch. pack sizes the dialog before any
        // volumes exist, and makeSliders packs it again each time a volume adds a slider row.
        m_ButtonOK.setText(ResImg3D.L_STITCH_BUTTON);
        pack();  // size accordingly

        // Loads each requested id by scanning the stitchable ImageInfo list for a matching image
        // id. An id with no matching entry adds nothing and is not logged.
        if (  ( imagesToOpen != null ) && ( imagesToOpen.size() > 0 )  )
        {
            setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
            for ( Integer imageid : imagesToOpen )
            {
                for ( ImageInfo ii : images )
                {
                    if (  ii.getImageID() == imageid.intValue()  )
                    {
                        CImage ci = module.readImageDataForStitching(ii);
                        // Surface scans and images without voxel data are refused and only logged,
                        // so the dialog can open holding fewer volumes than were requested.
                        if (  ( ci != null ) && !( ci.isSurfaceScanImage() ) && ( ci.getRawImage() != null )  )
                        {
                            addImage(ci);
                        } else
                        {
                            RxLogWriter.LOG.debug("StitchDialog:unable to open image from incoming list:" + imageid);
                        }
                    }
                }
            }

            setCursor(Cursor.getDefaultCursor());
        }

        // With the KEY_B_VISO_CAPTURE property set, the preview starts at 65% zoom instead of
        // 100%. The mouse wheel later keeps m_Scale between 0.3 and 1.5.
        boolean isViso = RxProperties.getBoolProperty( RxProperties.KEY_B_VISO_CAPTURE );
        if ( isViso )
        {
            m_Scale = 0.65;
        }
    }

    /**
     * Cancel window
     */
    @Override
    public void onCancel()
    {
        // Clearing the static thread and return code means no stitch request is left behind after
        // cancelling.
        m_StitchThread = null;
        m_StitchReturnCode = 0;
        dispose();
    }

    /**
     * Retrieve the help code to link documentation.
     * @return the help code of the stitching dialog
     */
    @Override
    protected int getHelpCode()
    {
        return 511;
    }

    /**
     * OK action - prepare the stitching thread
     */
    @Override
    public void onOK()
    {
        // With zero volumes the dialog just hides without creating a thread. One volume shows an
        // error and keeps the dialog open. Two or more volumes create m_StitchThread.
        if ( !( m_CImages.isEmpty() ) )
        {
            if (  m_CImages.size() < 2  )
            {
                JOptionPane.showMessageDialog(this, ResImg3D.MSG_CHOOSE_ATLEAST_TWO_TO_STITCH, ResImg3D.MSG_UNABLE_TO_STITCH, JOptionPane.ERROR_MESSAGE);
                return;
            } else
            {
                // The thread is only constructed here; createCImage runs on it, off the event
                // thread, once something starts it.
                m_StitchThread = new Thread( new Runnable(){
                    public void run()
                    {
                        m_StitchReturnCode = createCImage();
                    }
                });
            }
        }

        // setVisible(false) hides the dialog without disposing it, so createCImage can still use
        // the dialog's fields, the offsets and StitchDialog.this as a message parent.
        setVisible(false);
    }

    /**
     * Create the stitched image and insert it into the study.
     * @return -1 if the user cancelled or saving the image failed, otherwise 0.
     */
    private int createCImage()
    {
        // CPUcount sizes every thread pool below: the ring of slots for the 27-candidate searches
        // and the z-band split of the final blend.
        int CPUcount = Runtime.getRuntime().availableProcessors();

        // sort so we can stitch in the correct order
        Collections.sort( m_CImages, new Comparator()
        {
            public int compare( Object o1, Object o2 )
            {
                CImage i1, i2;
                int offx1, offx2, offz1, offz2;
                Double[] offs1, offs2;

                i1 = (CImage) o1;
                i2 = (CImage) o2;
                offs1 = m_Offs.get( i1.getImageID() );
                if ( m_Side )
                {
                    offz1 = (int)( offs1[2] - m_MinZS );
                    offs2 = m_Offs.get( i2.getImageID() );
                    offz2 = (int)( offs2[2] - m_MinZS );
                    return offz1 - offz2;
                } else
                {
                    offx1 = (int)( offs1[0] - m_MinXS );
                    offs2 = m_Offs.get( i2.getImageID() );
                    offx2 = (int)( offs2[0] - m_MinXS );
                    return offx1 - offx2;
                }
            }
        });

        for ( CImage im : m_CImages )
        {
            RxLogWriter.LOG.debug("X:" + m_Offs.get(im.getImageID())[0]);
        }

        // After sorting, first is the lowest volume on the stitching axis. Its image params, id
        // and manufacturer model become the source information of the result.
        CImage first = m_CImages.get(0);

        // Create the ImageInfo of the stitched image.
        ImageInfo imageInfo = new ImageInfo();
        // m_CPatient is dereferenced without a check, so a patient must be supplied. A null user
        // only leaves the operator fields unset.
        imageInfo.setPatientID( m_CPatient.getPerson().getPersonID() );

        if (m_CUser != null) {
            imageInfo.setUpdatedBy( m_CUser.getPersonID() );
            imageInfo.setOperatorID( m_CUser.getPersonID() );
        }

        imageInfo.setImageDate(RxTimeTools.getDateInt());
        imageInfo.setImageTime(RxTimeTools.getTimeInt());
        imageInfo.setImageType(CImage.TYPE_CBCT);
        imageInfo.setImageSubType(CImage.IST_3D_IMAGE);
        // The result is allocated as 16-bit voxels, but the blend below keeps only 12 data bits
        // per voxel, so every stored value lies in 0..4095.
        imageInfo.setBitDepth(16);       // normal volume bit depth
        imageInfo.setImageFormat("dcm"); // Always DICOM
        imageInfo.setImageSource(1);

        RxLogWriter.LOG.debug("CImage ImageInfo pixelsize:" + m_PixelSize);

        // m_PixelSize was last set by paintAdjust or addImage and is in millimetres. It is
        // multiplied by 1000 and truncated, so 0.2 mm is stored as 200.
        imageInfo.setPixelSize((int) (m_PixelSize * 1000));

        LinkedList<ImageParam> imageParams = new LinkedList<ImageParam>();

        // copy over important ImageParams
        LinkedList<ImageParam> oldParams = first.getImageParams();
        // Each param is rebuilt from the source param with its image id set to 0 before it is
        // attached to the new image. Param 107 is dropped later, when the params are applied to
        // the saved image.
        if (oldParams != null)
        {
            for (ImageParam im : oldParams)
            {
                ImageParam ip = new ImageParam(im);
                ip.setImageID(0);
                imageParams.add(ip);
            }
        }

        RawImage rawImage = null;
        // final stitched image size in pixels
        int xsize, ysize, zsize;
        // These sizes come from the last paintAdjust or the last refinement pass. Each pass below
        // recomputes them from the updated offsets, rounding to the nearest voxel.
        xsize = (int) m_XS;
        ysize = (int) m_YS;
        zsize = (int) m_ZS;

        RxLogWriter.LOG.debug("StitchDialog:createCImage:refine match");

        int imagecnt = m_CImages.size();

        int maxXSize = 0;
        int maxYSize = 0;
        int maxZSize = 0;
        int xsl, ysl, zsl;
        int minXSize = 0;
        int minYSize = 0;
        int minZSize = 0;

        for ( CImage ci : m_CImages)
        {
            xsl = ci.getRawImage().getWidth();
            ysl = ci.getRawImage().getHeight();
            zsl = ci.getRawImage().getNumFrames();
            if ( minXSize == 0 )
            {
                minXSize = xsl;
                minYSize = ysl;
                minZSize = zsl;
            } else
            {
                if ( xsl < minXSize )
                {
                    minXSize = xsl;
                }
                if ( ysl < minYSize )
                {
                    minYSize = ysl;
                }
                if ( zsl < minZSize )
                {
                    minZSize = zsl;
                }
            }
            if ( xsl > maxXSize )
            {
                maxXSize = xsl;
            }
            if ( ysl > maxYSize )
            {
                maxYSize = ysl;
            }
            if ( zsl > maxZSize )
            {
                maxZSize = zsl;
            }
        }

        int xSizeLarge = maxXSize;
        int ySizeLarge = maxYSize;
        int zSizeLarge = maxZSize;

        // The half-resolution grid is half the largest extents of any volume. A largest volume of
        // 560 x 560 x 441 gives 280 x 280 x 220. Every downsampled array uses xSize as its row
        // stride, so smaller volumes occupy the top-left of the larger grid.
        int xSize = xSizeLarge / 2;
        int ySize = ySizeLarge / 2;
        int zSize = zSizeLarge / 2;

        // Keeps each volume's clamped full-resolution slices. The tilt correction and the final
        // blend read from here after the raw images have been switched to the half-resolution
        // grid.
        short[][][]origdata = new short[imagecnt][][];
        if ( m_Module.m_ProgressMonitor != null )
        {
            m_Module.m_ProgressMonitor.setNote(ResImg3D.MSG_STITCHING_FILTERING + " (" + imagecnt + " vols)...                    ");
        }


        int ringchop = 8;


        // Per volume, the number of empty slices at the top (topchops) and at the bottom
        // (botchops). A slice counts as empty when none of its voxels exceeds 6.
        int[] topchops = new int[m_CImages.size()];
        int[] botchops = new int[m_CImages.size()];

        // Per-slice, per-row spans of voxels above 6. lowcomp/highcomp are half resolution, for
        // matching; lowcompl/highcompl are full resolution, for rotation and blending. A row
        // without such voxels keeps low at the width and high at -1. Every user of the spans
        // rejects that row, because each requires high >= 0.
        int[][][] lowcomp = new int[m_CImages.size()][][];    // low X component representing smoothed, shrunk down array
        int[][][] highcomp = new int[m_CImages.size()][][];
        final int[][][] lowcompl = new int[m_CImages.size()][][];    // low X component representing normal res array
        final int[][][] highcompl = new int[m_CImages.size()][][];

        // distmapl stores, per x,y column, the normalised squared distance from the volume's x,y
        // centre; it sets blend weights in horizontal mode. heightmapl stores a slice index per
        // column, used by vertical-mode blending.
        final double[][]distmapl = new double[m_CImages.size()][];
        double[][]heightmapl = new double[m_CImages.size()][];

        // One thread per volume preprocesses all volumes in parallel. Each thread writes only its
        // own datpos slot of the shared arrays.
        Thread[] threads = new Thread[m_CImages.size()];

        int tc = 0;
        for ( final CImage tci : m_CImages )
        {
            final CImage ci = tci;
            final int datpos = tc;
            threads[tc] = new Thread(new Runnable(){
                public void run()
                {
                    // Fallback chop values. They are kept only when every slice of the volume is
                    // empty; otherwise the two scans below overwrite both.
                    int botchop = 25;
                    int topchop = 80;

                    // Voxels are read as unsigned 16-bit. Anything above 4095, including every
                    // negative short, is overwritten with 4095 in the array, so later steps can
                    // rely on 12-bit values.
                    short[][] curdata = ci.getRawImage().getData16();

                    // clamp values above 4095
                    int v;
                    for ( int i = curdata.length; --i >= 0; )
                    {
                        for ( int j = curdata[i].length; --j >= 0; )
                        {
                            v = (curdata[i][j]) & 0x0000ffff;
                            if (v > 4095)
                            {
                                curdata[i][j] = 4095;
                            }
                        }
                    }

                    // downsample the volume to half resolution for matching
                    short[][] dsdata = new short[zSize][];
                    // Slices of the half-resolution grid start at zero. Only 2x2x2 blocks that
                    // pass the grey-level test below receive a value.
                    for (int i = 0; i < zSize; i++)
                    {
                        dsdata[i] = new short[ySize*xSize];
                    }

                    int cxsl = ci.getRawImage().getWidth();
                    int cxsml = cxsl - 1;
                    int cysl = ci.getRawImage().getHeight();
                    int cysml = cysl - 1;
                    int czsl = ci.getRawImage().getNumFrames();
                    int czsml = czsl - 1;
                    int hxsl = cxsl / 2;
                    int hysl = cysl / 2;
                    int hzsl = czsl / 2;

                    // Walks 2x2x2 blocks starting near the far corner. z, y and x start at size-2
                    // and step by 2, so the block at (z,y,x) covers z..z+1, y..y+1, x..x+1 and
                    // lands at (z/2, y/2, x/2). With an odd frame count, for example 9, the blocks
                    // start at 7,5,3,1 and frame 0 belongs to none.
                    for (int v1,v2,v3,v4,v5,v6,v7,v8,z = czsml-1; z >= 0 ; z -= 2 )
                    {
                        int smaz = z / 2;
                        for (int y = cysml-1; y >= 0 ; y -= 2 )
                        {
                            int bigxy = ( y ) * cxsl;
                            int bigxy1 = bigxy+cxsl;
                            int bigxyh = ( y/2 )*xSize;
                            for (int x = cxsml-1; x >= 0 ; x -= 2 )
                            {
                                // average 8 pixels
                                v1 = (curdata[z][bigxy+x])&0xffff;
                                v2 = (curdata[z][bigxy+x+1])&0xffff;
                                v3 = (curdata[z][bigxy1+x])&0xffff;
                                v4 = (curdata[z][bigxy1+x+1])&0xffff;
                                v5 = (curdata[z+1][bigxy+x])&0xffff;
                                v6 = (curdata[z+1][bigxy+x+1])&0xffff;
                                v7 = (curdata[z+1][bigxy1+x])&0xffff;
                                v8 = (curdata[z+1][bigxy1+x+1])&0xffff;
                                // A block is kept only if at least one voxel exceeds 1500 and none
                                // reaches 3500, so matching sees only that grey band. Eight voxels
                                // of 2000 store 2000, while a single voxel of 3600 leaves the
                                // block at 0.
                                if ((v1 > 1500 || v2 > 1500 || v3 > 1500 || v4 > 1500
                                  || v5 > 1500 || v6 > 1500 || v7 > 1500 ||v8 > 1500)
                                    && (v1 < 3500 && v2 < 3500 && v3 < 3500 && v4 < 3500
                                    && v5 < 3500 && v6 < 3500 && v7 < 3500 && v8 < 3500))
                                {
                                    dsdata[smaz][bigxyh+x/2] = (short)( (v1 + v2 + v3 + v4 + v5 + v6 + v7 + v8) / 8 );
                                }
                            }
                        }
                    }
                    // Stored before setData16 replaces the raw image's data, so the
                    // full-resolution slices stay reachable after the swap.
                    origdata[datpos] = curdata;

                    // find x min and x max offsets for use in getting correct z (slice) offsets
                    lowcomp[datpos] = new int[hzsl + 1][hysl + 1];        // low X component representing lowest and highest values of the image slices
                    highcomp[datpos] = new int[hzsl + 1][hysl + 1];

                    // high res
                    lowcompl[datpos] = new int[czsl][cysl];           // low X component representing lowest and highest values of the image slices
                    highcompl[datpos] = new int[czsl][cysl];

                    // create a distance map for both faded stitching and tilt correction
                    distmapl[datpos] = new double[cxsl*cysl];
                    heightmapl[datpos] = new double[cxsl*cysl];

                    // Finds the first slice from the top with any voxel above 6. Its index equals
                    // the number of empty leading slices.
                    for (int z = 0; z <= czsml; z++)
                    {
                        boolean empty = true;
                        for (int x = 0; x < curdata[z].length; x++)
                        {
                            v = (curdata[z][x]) & 0x0000ffff;
                            if (v > 6)
                            {
                                empty = false;
                                break;
                            }
                        }
                        if (!empty)
                        {
                            topchops[datpos] = z;
                            topchop = z;
                            break;
                        }
                    }
                    // Same scan from the bottom: botchop becomes the number of empty trailing
                    // slices. For a 400-frame volume whose frames 397..399 are empty, the first
                    // hit is z = 396, giving 399 - 396 = 3.
                    for (int z = czsml; z >= 0; z--)
                    {
                        boolean empty = true;
                        for (int x = 0; x < curdata[z].length; x++)
                        {
                            v = (curdata[z][x]) & 0x0000ffff;
                            if (v > 6)
                            {
                                empty = false;
                                break;
                            }
                        }
                        if (!empty)
                        {
                            botchops[datpos] = czsml - z;
                            botchop = czsml - z;
                            break;
                        }
                    }

                    double maxnorm = (double)0;

                    // Only the non-empty slice range is scanned. Rows outside it keep 0 in every
                    // span array, the Java default for new int arrays.
                    for ( int z=topchop;  z<=czsml-botchop;  z++ )
                    {
                        for ( int y=0;  y<=cysml;  y++ )
                        {
                            int bigxy = y*cxsl;
                            boolean lowx = false;
                            // Start sentinels: high -1 and low equal to the width mark a row with
                            // no data. The x loop below narrows them to the first and last voxel
                            // above 6.
                            highcomp[datpos][z/2][y/2] = -1;
                            lowcomp[datpos][z/2][y/2] = cxsl/2;
                            highcompl[datpos][z][y] = -1;
                            lowcompl[datpos][z][y] = cxsl;
                            if ((y>1) && (y<cysml))    // never use top or really bottom pixels (so interp can work correctly)
                            {
                                for ( int x=0;  x<=cxsml;  x++ )
                                {
                                    int lx, hx;
                                    // omit values below a certain grey level value to avoid adversely affecting them
                                    v = (curdata[z][bigxy+x])&0x0000ffff;
                                    if ( v > 6 )
                                    {
                                        // locate the height at the center of each volume
                                        if  ( datpos == 0 )
                                        {
                                            heightmapl[datpos][y*cxsl+x] = z;
                                        } else
                                        {
                                            if ( heightmapl[datpos][y*cxsl+x] == (double)0 )
                                            {
                                                heightmapl[datpos][y*cxsl+x] = z;
                                            }

                                        }
                                        // Spans are pulled in by two voxels on each side. A row
                                        // with data at x = 40..300 gets low 42 and high 298 at
                                        // full resolution, and 21 and 149 at half resolution.
                                        if ( !lowx )
                                        {
                                            lx = x + 2;
                                            lowcomp[datpos][z/2][y/2] = lx/2;
                                            lowcompl[datpos][z][y] = lx;
                                            lowx = true;
                                        }
                                        hx = x - 2;
                                        highcomp[datpos][z/2][y/2] = hx/2;
                                        highcompl[datpos][z][y] = hx;
                                        // Squared distance of this column from the x,y centre. The
                                        // largest value over the whole volume becomes the
                                        // normaliser below.
                                        double dist = ( hxsl - x ) * ( hxsl - x ) + ( hysl - y ) * ( hysl - y );
                                        double rdist = dist;
                                        distmapl[datpos][y*cxsl+x] = rdist;
                                        if ( rdist > maxnorm )
                                        {
                                            maxnorm = rdist;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // normalize the distance map
                    for ( int i = cxsl*cysl; --i>=0; )
                    {
                        // 1 - (max - d)/max equals d/max: the centre maps to 0 and the farthest
                        // data voxel maps to 1. Columns that never held data stay 0 after
                        // normalising.
                        double normdist = 1.0 - ( maxnorm - distmapl[datpos][i] ) / maxnorm;
                        distmapl[datpos][i] = normdist;
                    }
                    // put the filtered data back into the raw image
                    ci.getRawImage().setData16(dsdata);
                }
            });
            threads[tc++].start();
        }

        // Every preprocessing thread has to finish before refinement reads the span arrays. An
        // interrupt during join is ignored and the loop moves on to the next thread.
        for (Thread t:threads)
        {
            try
            {
                t.join();
            }
            catch (InterruptedException e)
            {
            }
        }



        double psi = first.getImageInfo().getPixelSize();
        double divider = psi / 160;
        divider = 1;
        ringchop = (int)( ringchop / divider );

        int dx, dy, dz;

        // The first sorted volume's trailing empty-slice count is taken out of the bottom of every
        // volume except the last during the blend.
        int origbotchop = botchops[0];

        // Centre of the half-resolution grid. translate and rotate turn positions about this
        // point.
        int hxs = xSize/2;
        int hys = ySize/2;
        int hzs = zSize/2;

        int pc;

        pc = 0;

        double progress = (double)10;
        double fdx, fdy, fdz;
        // Progress runs from 10 to 90 in equal steps. With tilt, 28 steps are reserved per pair;
        // without tilt, 4. For three volumes without tilt each step is 70 / 8 = 8.75.
        double progstep = (double)28 * (imagecnt-1);
        if(!m_Tilt) progstep = (double)4 * (imagecnt-1);
        progstep = (double)70 / progstep;

        // Volumes are refined pairwise in sorted order. Volume i stays fixed and only volume i+1
        // moves, so each correction is relative to a neighbour that is already placed.
        for (int i=0;i<imagecnt-1;i++)
        {
            if ( m_Module.m_ProgressMonitor != null )
            {
                String ic2 = (i+1)+"/"+(imagecnt-1);
                if (m_Tilt)
                {
                    m_Module.m_ProgressMonitor.setNote(ResImg3D.MSG_STITCHING_REFINING + " (" + ic2 + ")...");
                } else
                {
                    m_Module.m_ProgressMonitor.setNote(ResImg3D.MSG_STITCHING_REFINING_TRANS + " (" + ic2 + ")...");
                }
                m_Module.m_ProgressMonitor.setProgress((int)progress);
            }
            CImage ci = m_CImages.get(i);
            CImage ci2 = m_CImages.get(i+1);
            Double[]offs = m_Offs.get( ci.getImageID() );
            Double[]offs2 = m_Offs.get( ci2.getImageID() );
            // Offsets are converted to the half-resolution stitched frame by halving and then
            // shifting by half the minimum. An offset of 300 with a minimum of -100 becomes 150 +
            // 50 = 200.
            double offx = offs[0] / 2 -  m_MinXS / 2;
            double offy = offs[1] / 2 -  m_MinYS / 2;
            double offz = offs[2] / 2 -  m_MinZS / 2;
            double offx2 = offs2[0] / 2 -  m_MinXS / 2;
            double offy2 = offs2[1] / 2 -  m_MinYS / 2;
            double offz2 = offs2[2] / 2 -  m_MinZS / 2;

            // The start position of volume i+1 is kept so that each pass's total shift can be
            // measured and passed on to the later volumes.
            double oldoffx2 = offx2;
            double oldoffy2 = offy2;
            double oldoffz2 = offz2;

            double anglex = 0;
            double angley = 0;
            double anglez = 0;

            short[][] curdata = ci.getRawImage().getData16();
            short[][] curdata2 = ci2.getRawImage().getData16();


            // Number of passes: three with tilt, one for translation only, and none in manual
            // mode, which leaves the user's placement untouched.
            int bigloopcnt = 1;
            if(m_Tilt)
            {
                bigloopcnt = 3;
            }

            if(!m_Auto) bigloopcnt = 0;

            boolean overlap = false;

            for(int bigloop = 0; bigloop<bigloopcnt; bigloop++)
            {
                RxLogWriter.LOG.debug("BIGLOOP:"+bigloop);
                double oox, ooy, ooz;
                double dstep = (double)8;
                int hits = 0;

                oox = 0;
                ooy = 0;
                ooz = 0;
                boolean rot = false;

                // Once a rotation has been found, translate compares against interpolated samples
                // at the rotated position instead of direct lookups.
                if(anglez!=0 || angley!=0 || anglex!=0)
                {
                    rot = true;
                    RxLogWriter.LOG.debug("USING ROTATED for Translation");
                }


                // Translation steps are 4/div half-resolution voxels. Without tilt, the first pass
                // tries steps of 2, 1 and 0.5; later passes try 1 and 0.5. With tilt, the first
                // pass starts at div 16, above the limit of 8, so it skips translation and only
                // the rotation search runs.
                int startdiv = 4;
                if(bigloop>0) startdiv = 4;
                if(bigloop==0 && m_Tilt)
                {
                    startdiv = 16;
                    overlap = true;
                }
                if(bigloop==0 && !m_Tilt) startdiv = 2;


                int gridsize = 3;
                int gsizeh = 1;    // gridsize / 2;

                for(int div = startdiv;div<=8;div*=2)
                {
                    if ( m_Module.m_ProgressMonitor != null )
                    {
                        progress+=progstep;
                        if (progress > 90)
                        {
                            progress = 90;
                        }
                        m_Module.m_ProgressMonitor.setProgress((int)progress);
                    }
                    RxLogWriter.LOG.debug(div +"/8:CURRENT:offz:"+offz2+":offy:"+offy2+":offx:"+offx2);
                    double t_dstep = 4.0/(double)div;

                    // A 3x3x3 grid of candidate shifts of -1, 0 and +1 steps on each axis. es
                    // holds the summed absolute difference per candidate, and counts holds the
                    // number of voxels compared.
                    int[][][] es = new int[3][3][3];
                    int[][][]counts = new int[3][3][3];
                    int currentthread = 0;
                    int maxthreads = CPUcount;
                    Thread[] threadpool = new Thread[maxthreads];

                    final int t_i = i;
                    // Candidates run in a ring of CPUcount slots. Before a slot is reused, the
                    // previous thread in it is joined, so at most CPUcount comparisons run at
                    // once.
                    for(int oz = -1;oz<=1;oz++)
                    {
                        for(int oy = -1;oy<=1;oy++)
                        {
                            for(int ox = -1;ox<=1;ox++)
                            {
                                ooz = oz*t_dstep;
                                ooy = oy*t_dstep;
                                oox = ox*t_dstep;
                                if(threadpool[currentthread] != null)
                                {
                                    try
                                    {
                                        threadpool[currentthread].join();
                                    }
                                    catch (Throwable e1)
                                    {
                                    }

                                }
                                // Values are copied into final locals because the anonymous
                                // Runnable can capture only effectively final variables, and
                                // offx2..offz2 change between iterations.
                                final int t_currentthread = currentthread;
                                final double t_anglez = anglez;
                                final double t_angley = angley;
                                final double t_anglex = anglex;

                                final int t_oz = oz;
                                final int t_oy = oy;
                                final int t_ox = ox;

                                final  double t_ooz = ooz;
                                final  double t_ooy = ooy;
                                final  double t_oox = oox;

                                final double t_offz2 = offz2;
                                final double t_offy2 = offy2;
                                final double t_offx2 = offx2;

                                threadpool[currentthread] = new Thread(new Runnable()
                                {
                                    public void run()
                                    {
                                        int[] res = null;

                                            res = translate(t_anglez, t_angley, t_anglex, zSize, ySize, xSize, hzs, hys, hxs, botchops[t_i],
                                                    offx, offy, offz, t_offx2, t_offy2, t_offz2, t_ooz, t_ooy, t_oox,
                                                    lowcomp[t_i], highcomp[t_i], lowcomp[t_i+1], highcomp[t_i+1],
                                                    curdata, curdata2, t_dstep);

                                        // Each candidate thread writes only its own es/counts
                                        // cell, so results from different threads never land in
                                        // the same cell.
                                        int se = res[0];
                                        int count = res[1];
                                        es[t_oz+1][t_oy+1][t_ox+1] = se;
                                        counts[t_oz+1][t_oy+1][t_ox+1] = count;
                                        threadpool[t_currentthread] = null;
                                    }
                                });

                                threadpool[currentthread].start();
                                currentthread++;
                                if(currentthread>=maxthreads) currentthread = 0;
                            }
                        }
                    }

                    // All remaining slots are joined so that every grid cell is filled before the
                    // minimum is searched.
                    for(int t = 0;t<maxthreads;t++)
                    {
                        if(threadpool[t] != null)
                        {
                            try
                            {
                                threadpool[t].join();
                            }
                            catch (Throwable e1)
                            {
                            }
                        }
                    }



                    // find the values that produced the minimum error (per pixel)
                    double dc, minen;
                    // The choice starts at the centre cell (1,1,1), so if no candidate has both a
                    // positive count and a positive error, the offset stays put. Otherwise the
                    // lowest mean error per voxel wins, and on a tie the earlier cell is kept.
                    minen = (double)es[0][0][0]/counts[0][0][0];
                    int maxx= 1;
                    int maxy= 1;
                    int maxz= 1;
                    boolean fc = true;

                    for(int z=0;z<3;z++)
                    {
                        for(int y=0;y<3;y++)
                        {
                            for(int x=0;x<3;x++)
                            {
                                if(counts[z][y][x]>0 && es[z][y][x]>0)
                                {
                                    // Any candidate that compared voxels marks the pair as
                                    // overlapping. Without an overlap, automatic mode asks the
                                    // user whether to stitch anyway.
                                    overlap = true;
                                    dc = (double)es[z][y][x]/counts[z][y][x];
                                    if(fc || dc < minen)
                                    {
                                        fc = false;
                                        minen = dc;
                                        maxx = x;
                                        maxy = y;
                                        maxz = z;
                                    }
                                } else
                                {
                                    RxLogWriter.LOG.debug(z+":"+y+":"+x+":"+counts[z][y][x]+"-"+es[z][y][x]+":");
                                }
                            }
                        }
                    }

                    // Moves volume i+1 by the winning candidate. Cell 2 on x with a 0.5 step adds
                    // 0.5 half-resolution voxels, which is one full-resolution voxel.
                    offx2 += ( maxx - 1 ) * t_dstep;
                    offy2 += ( maxy - 1 ) * t_dstep;
                    offz2 += ( maxz - 1 ) * t_dstep;

                }

                RxLogWriter.LOG.debug("FINAL:offz:"+offz2+":offy:"+offy2+":offx:"+offx2+":HITS:"+hits);

                // Total shift of this pass, converted to full-resolution voxels. A half-resolution
                // move of +1.5 gives (0 - 1.5) * 2 = -3.
                dx = (int)( ( oldoffx2 - offx2 ) * 2 );
                dy = (int)( ( oldoffy2 - offy2 ) * 2 );
                dz = (int)( ( oldoffz2 - offz2 ) * 2 );

                // In automatic mode the user is asked whether to stitch anyway when a shift equals
                // ±15 full-resolution voxels or no overlap was found. Any answer except the first
                // option, including closing the dialog, returns -1 and saves nothing.
                if (m_Auto && (dx == -15 || dx == 15 || dy == 15 || dy == -15 || dz == 15 || dz == -15 || !overlap))
                {
                    int sel = JOptionPane.showOptionDialog(m_Module, ResImg3D.MSG_TRY_ARRANGE_VOLUMES_MANUALLY,ResImg3D.MSG_UNABLE_TO_FIND_SOLUTION, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, new Object[]{ResImg3D.MSG_STITCH_ANYWAY, ResImg3D.L_CANCEL}, ResImg3D.L_CANCEL);
                    if (sel != JOptionPane.YES_OPTION)
                    {
                        // User chose not to stitch anyway.
                        return -1;
                    }
                }

                boolean converged = false;
                // A pass after the first that moves nothing counts as converged. The offsets and
                // bounding box are still recorded before the loop stops.
                if(dx==0 && dy==0 && dz==0 && bigloop>0)
                {
                    RxLogWriter.LOG.debug("StitchDialog:createCImage:iteration converged on step:"+bigloop);
                    converged = true;
                }

                // With tilt, the first pass has not translated yet, so offsets are written only
                // from the second pass on. The conversion undoes the halving: 200 at half
                // resolution with a minimum of -100 gives 300.
                if(bigloop > 0 || !m_Tilt)
                {
                    RxLogWriter.LOG.debug("Using translation:"+(bigloop+1));
                    offs2[0] = offx2 * 2 + m_MinXS;
                    offs2[1] = offy2 * 2 + m_MinYS;
                    offs2[2] = offz2 * 2 + m_MinZS;       // convert from stitched vol coords to absolute offsets
                    m_Offs.put( ci2.getImageID(), offs2 );
                }

                // check if new stitched image is bigger then previous
                double tx, ty, tz;
                int w, h, f;
                double minx, miny, minz, maxx, maxy, maxz;

                minx = 9999;
                miny = 9999;
                minz = 9999;
                maxx = -9999;
                maxy = -9999;
                maxz = -9999;

                // The bounding box of all volumes is rebuilt from the updated offsets, the same
                // way paintAdjust does it. The ±9999 start values assume offsets stay within that
                // range.
                for ( CImage cic : m_CImages )
                {
                    offs = m_Offs.get( cic.getImageID() );
                    w = cic.getRawImage().getWidth();
                    h = cic.getRawImage().getHeight();
                    f = cic.getRawImage().getNumFrames();
                    tx = offs[0];
                    ty = offs[1];
                    tz = offs[2];
                    if ( tx < minx )
                    {
                        minx = tx;
                    }
                    if ( ty < miny )
                    {
                        miny = ty;
                    }
                    if ( tz < minz )
                    {
                        minz = tz;
                    }
                    tx = w + offs[0];
                    ty = h + offs[1];
                    tz = f + offs[2];
                    if ( tx > maxx )
                    {
                        maxx = tx;
                    }
                    if ( ty > maxy )
                    {
                        maxy = ty;
                    }
                    if ( tz > maxz )
                    {
                        maxz = tz;
                    }
                }

                m_MinXS = minx;
                m_MinYS = miny;
                m_MinZS = minz;
                m_XS = maxx - minx;
                m_YS = maxy - miny;
                m_ZS = maxz - minz;

                // need to reset these for the next bigloop
                xsize = (int)(m_XS+0.5);
                ysize = (int)(m_YS+0.5);
                zsize = (int)(m_ZS+0.5);

                if(converged) break;    // both translation and rotation have converged


                /*
                 Fix minor discrepancies in rotation by using the same algorithm
                 as is used for translation - pixel error minimization.
                 */
                if(m_Tilt)
                {
                    // The rotation search reuses the translation scheme with angles. Steps are
                    // 8/div degrees for div 8..128, i.e. 1, 0.5, 0.25, 0.125 and 0.0625. One pass
                    // can therefore reach at most 1.9375 degrees per axis.
                    oox = 0;
                    ooy = 0;
                    ooz = 0;

                    dstep = (double)8;
                    hits = 0;
                    int iterc = 0;
                    startdiv = 8;
                    int x, y, z;

                    if(bigloop>0) startdiv = 8;

                    int gridsizer = 3;
                    int gsizehr = 1;

                    int iters = 27;
                    int piter = iters / 100;
                    int waited= 0;

                    for(int div = startdiv;div<=128;div*=2)
                    {
                        RxLogWriter.LOG.debug(div +"/128:CURRENT:anglez:"+anglez+":angley:"+angley+":anglex:"+anglex);

                        if ( m_Module.m_ProgressMonitor != null )
                        {
                            progress+=progstep;
                            if (progress > 90)
                            {
                                progress = 90;
                            }
                            m_Module.m_ProgressMonitor.setProgress((int)progress);
                        }
                        double t_dstep = 8.0/(double)div;
                        double dc, minen;
                        boolean fc;

                        int ox, oy, oz;
                        int[][][] es = new int[3][3][3];
                        int[][][]counts = new int[3][3][3];

                        int current_thread = 0;
                        int max_threads = CPUcount;
                        Thread[] thread_pool = new Thread[max_threads];

                        final int t_i = i;
                        for(oz = -1;oz<=1;oz++)
                        {
                            for(oy = -1;oy<=1;oy++)
                            {
                                for(ox = -1;ox<=1;ox++)
                                {

                                    if(thread_pool[current_thread] != null)
                                    {
                                        // Counts how often a slot was still busy and had to be
                                        // joined; the value is only logged.
                                        waited++;
                                        try
                                        {
                                            thread_pool[current_thread].join();
                                        }
                                        catch (Throwable e1)
                                        {
                                        }

                                    }
                                    final int t_current_thread = current_thread;
                                    final double t_anglez = anglez;
                                    final double t_angley = angley;
                                    final double t_anglex = anglex;
                                    final int t_oz = oz;
                                    final int t_oy = oy;
                                    final int t_ox = ox;

                                    final double t_offz2 = offz2;
                                    final double t_offy2 = offy2;
                                    final double t_offx2 = offx2;

                                    thread_pool[current_thread] = new Thread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            int[] res = null;


                                                // rotate receives the grid index (-1, 0 or 1) rather
                                                // than a scaled angle, and multiplies it by t_dstep
                                                // itself.
                                                res = rotate(t_anglez, t_angley, t_anglex, zSize, ySize, xSize, hzs, hys, hxs, botchops[t_i],  offx, offy, offz, t_offx2, t_offy2, t_offz2, t_oz, t_oy, t_ox, lowcomp[t_i], highcomp[t_i], lowcomp[t_i+1], highcomp[t_i+1], curdata, curdata2, t_dstep);


                                            es[t_oz+1][t_oy+1][t_ox+1] = res[0];
                                            counts[t_oz+1][t_oy+1][t_ox+1] = res[1];

                                            thread_pool[t_current_thread] = null;
                                        }
                                    });

                                    thread_pool[current_thread].start();
                                    current_thread++;
                                    if(current_thread>=max_threads) current_thread = 0;

                                }
                            }
                        }
                        for(int t = 0;t<max_threads;t++)
                        {
                            if(thread_pool[t] != null)
                            {
                                try
                                {
                                    thread_pool[t].join();
                                }
                                catch (Throwable e1)
                                {
                                }
                            }
                        }




                        // find the values that produced the minimum error (per pixel)
                        minen = (double)es[0][0][0]/counts[0][0][0];
                        // maxx, maxy and maxz are reused here as grid indices. The bounding-box
                        // values they held were already stored in m_MinXS..m_ZS.
                        maxx = 1;
                        maxy = 1;
                        maxz = 1;
                        fc = true;

                        for(z=0;z<3;z++)
                        {
                            for(y=0;y<3;y++)
                            {
                                for(x=0;x<3;x++)
                                {
                                    if(counts[z][y][x]>0 && es[z][y][x]>0)
                                    {
                                        dc = (double)es[z][y][x]/counts[z][y][x];
                                        if(fc || dc < minen)
                                        {
                                            fc = false;
                                            minen = dc;
                                            maxx = x;
                                            maxy = y;
                                            maxz = z;
                                        }
                                    } else
                                    {
                                        RxLogWriter.LOG.debug(z+":"+y+":"+x+":"+counts[z][y][x]+"-"+es[z][y][x]+":");
                                    }
                                }
                            }
                        }

                        // Grid index x maps to anglex, y to angley and z to anglez. Cell (2,1,0)
                        // with a 0.25 step adds 0.25 to anglex and subtracts 0.25 from anglez.
                        anglex += ( maxx - 1 ) * t_dstep;
                        angley += ( maxy - 1 ) * t_dstep;
                        anglez += ( maxz - 1 ) * t_dstep;

                    }


                    RxLogWriter.LOG.debug("FINAL:anglez:"+anglez
                    +":angley:"+angley
                    +":anglex:"+anglex
                    +":HITS:"+hits+":WAITED:"+waited);


                    // One extra progress step per rotation pass. It counts toward the cap of 90
                    // that is applied at the next monitor update.
                    progress+=progstep;
                }
            }
            // rotate the subsequent volumes by the found angles
            if( anglez!=0 || angley!=0 || anglex!=0 )
            {
                if ( m_Module.m_ProgressMonitor != null )
                {
                    m_Module.m_ProgressMonitor.setNote(ResImg3D.MSG_STITCHING_ROTATING + "...");
                }
                for (int irr=i+1; irr < m_CImages.size(); irr++)
                {
                    RxLogWriter.LOG.debug("ROTATING VOLUME:"+irr);
                    CImage rci = m_CImages.get(irr);
                    short[][] sdata = origdata[irr];
                    short[][] ddata = new short[sdata.length][];
                    for(int mij=0; mij < sdata.length; mij++)
                    {
                        ddata[mij] = new short[ sdata[mij].length ];
                    }
                    // Degrees are converted to radians. The rotation order (about x, then y, then
                    // z, around the volume centre) is the same one rotate used to score the
                    // angles.
                    double radz = anglez*Math.PI/180.0;
                    double rady = angley*Math.PI/180.0;
                    double radx = anglex*Math.PI/180.0;
                    double cx = Math.cos(radx);
                    double sx = Math.sin(radx);
                    double cy = Math.cos(rady);
                    double sy = Math.sin(rady);
                    double cz = Math.cos(radz);
                    double sz = Math.sin(radz);
                    int x, y, z;
                    int cxsl = rci.getRawImage().getWidth();
                    int cysl = rci.getRawImage().getHeight();
                    int czsl = rci.getRawImage().getNumFrames();
                    int cxsml = rci.getRawImage().getWidth() - 1;
                    int cysml = rci.getRawImage().getHeight() - 1;
                    int czsml = rci.getRawImage().getNumFrames() - 1;
                    int chxsl = cxsl / 2;
                    int chysl = cysl / 2;
                    int chzsl = czsl / 2;
                    double nox, noy, noz, nofftoz, nofftox, nofftoy;
                    int noxif, noyif, nozif;
                    boolean rangeok;
                    for(z=czsl;--z>=0;)
                    {
                        for(y=cysl;--y>=0;)
                        {
                            for(x=cxsl;--x>=0;)    // use z and height comp
                            {
                                // Inverse mapping: each destination voxel takes the source value
                                // at its rotated position, so the result has no holes. Positions
                                // outside the volume, or outside the source row's data span, stay
                                // 0.
                                nox = x - chxsl;
                                noy = y - chysl;
                                noz = z - chzsl;
                                nofftoy = noy * cx - noz * sx;
                                nofftoz = noy * sx + noz * cx;
                                noy = nofftoy;
                                noz = nofftoz;
                                nofftoz = noz * cy - nox * sy;
                                nofftox = noz * sy + nox * cy;
                                noz = nofftoz;
                                nox = nofftox;
                                nofftox = nox * cz - noy * sz;
                                nofftoy = nox * sz + noy * cz;
                                noy = nofftoy;
                                nox = nofftox;
                                nox += chxsl;
                                noy += chysl;
                                noz += chzsl;
                                noxif = (int)nox;
                                noyif = (int)noy;
                                nozif = (int)noz;
                                if (  ( noxif >= 0 ) && ( nox < cxsml ) && ( noyif >= 0 ) && ( noy < cysml ) && ( nozif >= 0 ) && ( noz < czsml )  )
                                {
                                    rangeok = true;
                                    // Only slices above volume i's empty bottom range are limited
                                    // to the row's data span; deeper slices are sampled without
                                    // that check.
                                    if ( noz < ( czsml - botchops[i] ) )
                                    {
                                        if (  ( nozif < lowcompl[irr].length ) && ( noyif < lowcompl[irr][nozif].length )  )
                                        {
                                            int lowc2 = lowcompl[irr][nozif][noyif];
                                            int highc2 = highcompl[irr][nozif][noyif];
                                            if (  !( ( lowc2 >= 0 ) && ( highc2 >= 0 ) && ( nox >= lowc2 ) && ( nox <= highc2 ) )  )
                                            {
                                                rangeok = false;
                                            }
                                        }
                                    }
                                    if ( rangeok )
                                    {
                                        // interp samples trilinearly unless m_Bicubic is set, and
                                        // m_Bicubic starts false.
                                        ddata[z][cxsl*y+x] = (short)(interp( nox, noy, noz, czsml, cysml, cxsml, cxsl, sdata, m_Bicubic ));
                                    }
                                }
                            }
                        }
                    }
                    origdata[irr] = ddata;

                    // With three or more volumes, the half-resolution copy is rebuilt from the
                    // rotated data so the next pair compares rotated voxels. With only two volumes
                    // there is no next pair.
                    if (m_CImages.size() > 2)
                    {
                        // so we don't have to redo this later we do it now
                        short[][] rrdata = rci.getRawImage().getData16();
                        int bigxyh;
                        int bigxy1;
                        int bigxy;
                        int val;
                        for (z=czsml-1; z >= 0 ; z -= 2 )
                        {
                            for (y=cysml-1; y >= 0 ; y -= 2 )
                            {
                                bigxy = ( y ) * cxsl;
                                bigxy1 = bigxy + cxsl;
                                bigxyh = ( y / 2) * xSize;
                                for (x=cxsml-1; x >= 0 ; x -= 2 )
                                {
                                    // average 4 pixels
                                    val = ((ddata[z][bigxy+x]&0xffff) + (ddata[z][bigxy+x+1]&0xffff) + (ddata[z][bigxy1+x]&0xffff) + (ddata[z][bigxy1+x+1]&0xffff)) / 4;

                                    // Each half-resolution voxel takes the mean of a 2x2 patch
                                    // from slice z alone. Slice z+1 is not included, and no
                                    // grey-level band is applied here.
                                    rrdata[z/2][bigxyh+x/2] = (short)(val&0xffff);
                                }
                            }
                        }
                    }
                }
                // The angles reset because the later volumes now carry the rotation in their data.
                // The next pair starts its search from zero.
                anglex = 0;
                angley = 0;
                anglez = 0;
            }

            // Final shift of volume i+1 in half-resolution units, computed as old position minus
            // new.
            fdx = oldoffx2 - offx2;
            fdy = oldoffy2 - offy2;
            fdz = oldoffz2 - offz2;

            RxLogWriter.LOG.debug("Volume:"+(i+1)+":dx:"+fdx+":dy:"+fdy+":dz:"+fdz);

            int ti;
            Double []toffs;
            // Volumes after i+1 move by the same full-resolution shift, so they keep their
            // position relative to i+1 until their own pair is refined. An fdx of -1.5 (volume i+1
            // moved +1.5) adds 3 to each later x offset.
            if (m_Offs.size() > (i+1) )
            {
                for ( ti = i + 2; ti < m_CImages.size(); ti++ )
                {
                    RxLogWriter.LOG.debug("Translating Volume:" + ti);
                    CImage tci = m_CImages.get(ti);
                    toffs = m_Offs.get( tci.getImageID() );
                    toffs[0] -= fdx * 2;
                    toffs[1] -= fdy * 2;
                    toffs[2] -= fdz * 2;
                    m_Offs.put( tci.getImageID(), toffs );
                }
            }
        }

        if ( m_Module.m_ProgressMonitor != null )
        {
            m_Module.m_ProgressMonitor.setProgress(90);
            m_Module.m_ProgressMonitor.setNote(ResImg3D.MSG_STITCHING_CREATING + "...");
        }


        // make x and y the same size if they aren't (z can remain different)
        if (xsize != ysize)
        {
            // Forces a square x-y footprint: an 800 x 600 box becomes 800 x 800. z keeps its own
            // size.
            if (ysize > xsize)
                xsize = ysize;
            else
                ysize = xsize;
        }

        RxLogWriter.LOG.debug( "StitchDialog:createCImage:allocating new image data:x:" + xsize + ":y:" + ysize + ":z:" + zsize );
        // Every voxel starts at 0. Each stored short holds a packed value minus 32768, so 0
        // decodes to weight 8 with no data.
        short[][] data = new short[zsize][xsize*ysize];
        RxLogWriter.LOG.debug( "StitchDialog:createCImage:stitching" );

        // create final stitched image
        int i = 0;
        // Volumes are blended one after another in sorted order; each later volume mixes with
        // whatever the earlier ones left.
        for ( CImage ci : m_CImages )   // images are copied in ascending over/under order
        {
            Double[] offs = m_Offs.get( ci.getImageID() );
            int xslr = ci.getRawImage().getWidth();
            int yslr = ci.getRawImage().getHeight();
            int zslr = ci.getRawImage().getNumFrames();
            // Position of this volume in the output grid. Truncation to int can shift a volume by
            // less than one voxel.
            int offx = (int)( offs[0] - m_MinXS );
            int offy = (int)( offs[1] - m_MinYS );
            int offz = (int)( offs[2] - m_MinZS );
            // Vertical blending needs a neighbour. Every volume but the last uses the next volume;
            // the last uses the previous volume together with that volume's frame count.
            int neighbourOffz = -1;
            // For every volume but the last, the bottom origbotchop slices are not copied.
            int highzc = zslr - origbotchop;
            int neighbourZslr = zslr;
            if ( i < imagecnt - 1 )
            {
                Double[] offs2 = m_Offs.get( m_CImages.get( i + 1 ).getImageID() );
                neighbourOffz = (int)( offs2[2] - m_MinZS );
            }
            if ( i == imagecnt - 1 )
            {
                highzc = zslr;
                Double[] offs2 = m_Offs.get( m_CImages.get( i - 1 ).getImageID() );
                neighbourOffz = (int)( offs2[2] - m_MinZS );
                neighbourZslr = ( m_CImages.get( i - 1 ).getRawImage().getNumFrames() );
            }
            final int offz2 = neighbourOffz;
            final int zslr2 = neighbourZslr;

            /*
             * Each voxel stores a 4 bit blend weight above 12 bits of data.
             */
            double maxdd = (double)0;
            double mindd = (double)1;
            // The z range is split among CPUcount threads from the top. With highzc 400 on 8 CPUs,
            // zstep is 50: thread 0 takes 350..399 and thread 7 takes 0..49 plus any remainder. If
            // highzc is below CPUcount, zstep is 0 and the last thread does all the slices.
            // Different threads always write different output slices.
            int zstep = highzc / CPUcount;
            threads = new Thread[CPUcount];
            for (int cpu=0;cpu<CPUcount;cpu++)
            {
                final int cpuhighzc = highzc - cpu*zstep;
                final int cpulowzc = ( cpu == CPUcount - 1 ) ? 0 : cpuhighzc - zstep;
                final int ii = i;
                final int fxsize = xsize;
                final int fysize = ysize;

                threads[cpu] = new Thread(  new Runnable()
                {
                    public void run()
                    {
                        int x, y, z;
                        int oidata;
                        double fact;
                        short[][] curdata;

                        curdata = origdata[ii];
                        // --z runs from cpuhighzc - 1 down to cpulowzc, so adjacent bands share no
                        // slice.
                        for ( z = cpuhighzc; --z >= cpulowzc; ) // we don't need to use the top, redundant slices
                        {
                            int sliceZOffset = z+offz;
                            for ( y = yslr;--y >= 0; )
                            {
                                // Start of this row in the output: the square output width times
                                // (y + offy), plus offx.
                                int bigy = fxsize * ( y + offy ) + offx;
                                int smally = xslr * y;
                                for (  x = xslr;--x >= 0;  )
                                {
                                    boolean rangeok = true;
                                    // Within the non-empty slice range, voxels outside the row's
                                    // data span are skipped, so a volume contributes only where
                                    // its row holds data.
                                    if ( z < ( zslr - botchops[ii] ) )
                                    {
                                        int lowc = lowcompl[ii][z][y];
                                        int highc = highcompl[ii][z][y];
                                        if(!( lowc>=0 && highc>=0 && x>=lowc && x<=highc ) )
                                            rangeok = false;
                                    }
                                    if(!rangeok)
                                    {
                                        continue;
                                    }

                                    int dataOffset = bigy+x;
                                    // Adding 32768 turns the stored short back into the packed
                                    // unsigned value: bits 12..15 hold the weight and bits 0..11
                                    // the grey value.
                                    oidata = data[sliceZOffset][dataOffset]+32768;    // effectively make unsigned short

                                    // Overlapping pixels are averaged, weighted by their blend weights.
                                    int premix = ( oidata & 61440 /* 0xf000 */ ) >> 12;                 // current preexisting weight
                                    int olddata = oidata & 4095;           // current preexisting data

                                    int newdata = curdata[z][smally+x];
                                    newdata &= 4095;

                                    int newWeight = 0;
                                    if ( m_Side )
                                    {
                                        // Vertical mode weights each voxel by its slice position
                                        // relative to the middle of the overlap with the
                                        // neighbour. The weight is 15 on this volume's side of the
                                        // centre and falls to 0 half an overlap beyond it.
                                        int overlap = -1;
                                        int overcenter = -1;
                                        boolean down = false;
                                        // locate the slice that corresponds to the middle of the overlap
                                        int hh = (int)heightmapl[ii][smally+x];
                                        if ( offz2 < offz )
                                        {
                                            // When the neighbour starts above this volume, the
                                            // overlap runs from offz to the neighbour's start plus
                                            // this column's height entry plus the neighbour's
                                            // frames minus botchops. The weight falls off toward
                                            // the top.
                                            overlap = ( offz2 + hh ) + ( zslr2 - botchops[ii] ) - offz;
                                            overcenter = offz + hh + overlap / 2;
                                        } else
                                        {
                                            // Example with the neighbour below: offz 0, hh 300,
                                            // botchops 20 and offz2 250 give overlap 0 + 280 - 250
                                            // = 30 and centre 265. At stitched slice 275, zdist =
                                            // 0.5 - 10/15/2 = 0.17, giving weight 5.
                                            down = true;
                                            overlap = ( offz + (hh - botchops[ii] ) ) - offz2;
                                            overcenter = offz2 + overlap / 2;
                                        }
                                        double zdist = 0.5;
                                        if ( down )
                                        {
                                            int zdistt = z + offz - overcenter;
                                            if ( zdistt > 0 )
                                            {
                                                double tt = (double)zdistt / (double)( overlap / 2 );
                                                tt /= 2;
                                                zdist -= tt;
                                            }
                                        } else
                                        {
                                            int zdistt = z + offz - overcenter;
                                            if ( zdistt < 0 )
                                            {
                                                zdistt = -zdistt;
                                                double tt = (double)zdistt / (double)( overlap / 2 );
                                                tt /= 2;
                                                zdist -= tt;
                                            }
                                        }
                                        // Clamped to 0..0.5, so the weight stays within 0..15 and
                                        // fits in 4 bits.
                                        if ( zdist > 0.5 )
                                        {
                                            zdist = 0.5;
                                        }
                                        if ( zdist < 0.0 )
                                        {
                                            zdist = 0.0;
                                        }
                                        newWeight = (int)( 30 * zdist + 0.5 );
                                    } else
                                    {
                                        // Horizontal mode weights by distance from the volume's
                                        // x,y centre. fact = (1 - d/max)/2 gives weight 15 at the
                                        // centre, 8 halfway out (d/max 0.5) and 0 at the farthest
                                        // data voxel.
                                        fact = (double)1 - distmapl[ii][smally+x];
                                        fact /= 2;
                                        newWeight = (int)( 30 * fact + 0.5 );
                                    }
                                    if ( olddata != 0 && newdata != 0 )     //  both have data
                                    {
                                        // Where both volumes have data, the grey value becomes the
                                        // weighted mean and the stored weight becomes the new
                                        // volume's own weight. 1000 at weight 15 over 2000 at
                                        // weight 5 gives 25000 / 20 = 1250 with weight 15. If both
                                        // weights are 0, the voxel is left as it was.
                                        int div = newWeight + premix;
                                        // weighted average of overlap
                                        if ( div > 0 )
                                        {
                                            int mix = (short)( ( newWeight * newdata + olddata * premix ) / div );
                                            if ( mix > 4095 )
                                            {
                                                mix = 4095;
                                            }
                                            data[sliceZOffset][dataOffset] = (short)(((mix|(newWeight<<12))-32768));
                                        }
                                    } else if (newdata!= 0)
                                    {
                                        // Only the new volume has data here, so its value is
                                        // written with its own weight.
                                        data[sliceZOffset][dataOffset] = (short)((newdata|(newWeight<<12))-32768);
                                    } else
                                    {
                                        // Neither volume, or only the old one, has data. The old
                                        // value stays but takes the new weight, so the next volume
                                        // mixes against this volume's weight.
                                        data[sliceZOffset][dataOffset] = (short)((olddata|(newWeight<<12))-32768);
                                    }
                                }
                            }
                        }
                    }
                } );                        // end of thread
                threads[cpu].start();
            }
            // The next volume must not start until every band of this one is written, because it
            // reads the weights left here.
            for (int cpu=0;cpu<CPUcount;cpu++)
            {
                try
                {
                    threads[cpu].join();
                }
                catch (InterruptedException e)
                {
                }
            }
            RxLogWriter.LOG.debug("Volume blend finished:" + i);
            i++;
        }

        pc = 0;

        // strip the blend weights, keeping the 12 data bits
        for ( int zli = 0; zli < data.length; zli++ )
        {
            for ( int li = 0; li < data[zli].length; li++ )
            {
                // Decoding drops the weight: a stored value of ((15<<12)|1250) - 32768 becomes
                // 1250, and untouched voxels decode to 0.
                short osdata = data[zli][li];
                int oidata = osdata + 32768;
                data[zli][li] = (short)( oidata & 0xfff );
            }
        }

        // The stitched volume is square in x and y; its z size is the rounded stitched height.
        rawImage = new RawImage(xsize, ysize, zsize, data, null);

        if ( m_Module.m_ProgressMonitor != null )
        {
            m_Module.m_ProgressMonitor.setNote(ResImg3D.MSG_STITCHING_INSERTING + "...");
            m_Module.m_ProgressMonitor.setProgress(95);
        }

        try    // save stitched image in database
        {
            CStudy cstudy = null;    // the CStudy does not need to be set

            boolean returnData = false;
            CImage cimage = new CImage(imageInfo, null);
            LinkedList<ImageParam> newpars = new LinkedList<ImageParam>();
            cimage.setRawImage(rawImage);
            for ( ImageParam par : imageParams )
            {
                if ( par.getParamNumber() != 107 )
                {
                    newpars.add(par);
                }
            }
            cimage.setImageParams(newpars);
            // enter the stitch provider (User) into the DICOM tags
            if ( m_CUser != null )
            {
                cimage.replaceAttribute( CImage.AT_OPERATOR_ID, m_CUser.getPersonID() );
            }
            if ( m_WorklistEntry != null )
            {
                PMDcmTools.addWorklistInfo(cimage, m_WorklistEntry);
            }
            PMDcmTools.addWorkstationInfo(cimage);
            RxLogWriter.LOG.debug("Adding source image 1 info:"+  m_CImages.get(0).getImageInfo().getImageID()+":"+  m_CImages.get(0).getStringParam(605) );
            // Source references: attribute type 8 stores the first sorted volume's id and its
            // param 605 string, and types 611 and 612 do the same for the second and third
            // volumes. A fourth or later volume is not referenced.
            ImageAttrib a1 = new ImageAttrib();
            a1.setAttribType(8);
            a1.setIntValue(  first.getImageInfo().getImageID()  );
            a1.setStringValue(  first.getStringParam(605)  );
            cimage.replaceAttribute( a1 );
            // The manufacturer model comes from the first of the first three volumes that has one.
            if ( m_CImages.get(0).getAttrib(CImage.AT_MANUFACTURER_MODEL) != null )
            {
                cimage.replaceAttribute(  m_CImages.get(0).getAttrib(CImage.AT_MANUFACTURER_MODEL)  );
            }
            if ( m_CImages.size() > 1 )
            {
                RxLogWriter.LOG.debug("Adding source image 2 info:" + m_CImages.get(1).getImageInfo().getImageID() + ":" + m_CImages.get(1).getStringParam(605));
                ImageAttrib a2 = new ImageAttrib();
                a2.setAttribType(611);
                a2.setIntValue(  m_CImages.get(1).getImageInfo().getImageID()  );
                a2.setStringValue(  m_CImages.get(1).getStringParam(605)  );
                cimage.replaceAttribute( a2 );
                if (  ( cimage.getStringAttrib( CImage.AT_MANUFACTURER_MODEL, null ) == null ) && ( m_CImages.get(1).getAttrib(CImage.AT_MANUFACTURER_MODEL) != null )  ) // make sure its not already there
                {
                    cimage.replaceAttribute(  m_CImages.get(1).getAttrib(CImage.AT_MANUFACTURER_MODEL)  );
                }
            }
            if ( m_CImages.size() > 2 )
            {
                RxLogWriter.LOG.debug("Adding source image 3 info:" + m_CImages.get(2).getImageInfo().getImageID() + ":" + m_CImages.get(2).getStringParam(605));
                ImageAttrib a3 = new ImageAttrib();
                a3.setAttribType(612);
                a3.setIntValue(  m_CImages.get(2).getImageInfo().getImageID()  );
                a3.setStringValue(  m_CImages.get(2).getStringParam(605)  );
                cimage.replaceAttribute( a3 );
                if (  ( cimage.getStringAttrib( CImage.AT_MANUFACTURER_MODEL, null ) == null ) && ( m_CImages.get(2).getAttrib(CImage.AT_MANUFACTURER_MODEL) != null )  ) // make sure its not already there
                {
                    cimage.replaceAttribute(  m_CImages.get(2).getAttrib(CImage.AT_MANUFACTURER_MODEL)  );
                }
            }
            String msg = null;
            // Without an imaging proxy nothing is inserted and m_SavedImage is the local CImage.
            // With a proxy, the stitched raw data is set again on the inserted image afterwards.
            if ( m_Module.m_ImagingProxy != null )
            {
                m_SavedImage = ImageTools.insertImage(m_Module.m_ImagingProxy, m_CPatient, cstudy, cimage, cimage.getArrImage(), m_ClientWsID, returnData);
            } else
            {
                m_SavedImage = cimage;
            }
            m_SavedImage.setRawImage(rawImage);

            rawImage = null;
            cimage = null;
            // At most one overlay is carried over: the first type-1 overlay of the first volume
            // that has one. The loop stops there, or at once when there is no proxy.
            boolean profaceOverlayCreated = false;
            for ( CImage ci : m_CImages )
            {
                if ( profaceOverlayCreated || ( m_Module.m_ImagingProxy == null ) )
                {
                    break;
                }
                LinkedList<Overlay> overlays = m_Module.m_ImagingProxy.getOverlays( ci.getImageID() );
                if ( overlays != null )
                {
                    for ( Overlay o : overlays )
                    {
                        if (  o.getType() != 1  )
                        {
                            continue;
                        }

                        profaceOverlayCreated = true;

                        Matrix4d offset = new Matrix4d();
                        offset.m03 = o.getX();
                        offset.m13 = o.getY();
                        offset.m23 = o.getZ();
                        Vector3d eulerAngles = new Vector3d();
                        eulerAngles.x = o.getRotX();
                        eulerAngles.y = o.getRotY();
                        eulerAngles.z = o.getRotZ();

                        Double[] offs = m_Offs.get( ci.getImageID() );

                        // Centre of this volume in the offset frame; an offset of 100 with a width
                        // of 400 gives 300.
                        int offx_mapped = (int)( offs[0] + ci.getRawImage().getWidth() / 2 );
                        int offy_mapped = (int)( offs[1] + ci.getRawImage().getHeight() / 2 );
                        int offz_mapped = (int)( offs[2] + ci.getRawImage().getNumFrames() / 2 );

                        // Centre of the stitched volume in the same frame. With minimum 0 and
                        // width 800 it is 400, so the overlay moves by 300 - 400 = -100 voxels,
                        // which is -20 mm at 0.2 mm.
                        int offx_stitched = (int)( m_MinXS + m_SavedImage.getRawImage().getWidth() / 2 );
                        int offy_stitched = (int)( m_MinYS + m_SavedImage.getRawImage().getHeight() / 2 );
                        int offz_stitched = (int)( m_MinZS + m_SavedImage.getRawImage().getNumFrames() / 2 );

                        // the z offset has the opposite sign of the x and y offsets,
                        // since the image pixel z coordinate grows in the opposite direction
                        int offx = offx_mapped - offx_stitched;
                        int offy = offy_mapped - offy_stitched;
                        int offz = offz_stitched - offz_mapped;

                        double pixelsize = m_SavedImage.getPixelSize_mm();
                        RxLogWriter.LOG.debug("Stiched volume: minXS:" + m_MinXS + ", minYS:" + m_MinYS + ", minZS:" + m_MinZS);
                        RxLogWriter.LOG.debug("Current volume offset:x:" + offx + ":y:" + offy + ":z:" + offz);
                        RxLogWriter.LOG.debug("Current volume offset(mm):x:" + offx * pixelsize + ":y:" + offy * pixelsize + ":z:" + offz * pixelsize);
                        RxLogWriter.LOG.debug("ProFace offset:x:" + o.getX() + ":y:" + o.getY() + ":z:" + o.getZ());

                        // Voxel offsets are converted to millimetres and added to the translation
                        // column of the overlay matrix. The rotation angles are copied unchanged.
                        offset.m03 += offx * pixelsize;
                        offset.m13 += offy * pixelsize;
                        offset.m23 += offz * pixelsize;

                        Overlay no = CBCTCaptureDlg.createDefaultProfaceOverlay(
                            m_SavedImage.getImageID(), o.getPfImageID(),
                            m_CUser.getPersonID(),
                            offset, eulerAngles);
                        if( no != null)
                        {
                            try
                            {
                                // A failed overlay insert is logged but does not fail the stitch;
                                // the method still returns 0.
                                m_Module.m_ImagingProxy.insertOverlay(no);
                            }
                            catch (Exception e1)
                            {
                                RxLogWriter.LOG.catching(e1);
                                RxLogWriter.LOG.error("StitchDialog:createCImage() - Failed to create ProFace overlay", e1);
                                RxLogWriter.writeAllStackTraces();
                            }
                        }

                        break;
                    }
                }
            }
            return 0;
        }
        catch (Throwable ee)
        {
            // Any failure while saving, including errors that are not exceptions, is logged and
            // then reported through invokeLater, since this method runs on the stitch thread. The
            // method returns -1.
            RxLogWriter.LOG.catching( ee );
            final String msg = ResImg3D.MSG_IMAGE_SAVE_FAILED + "\n" + ee;
            EventQueue.invokeLater( new Runnable()
            {
                public void run()
                {
                    JOptionPane.showMessageDialog( StitchDialog.this, msg, ResImg3D.MSG_ERROR_CREATING_STITCHED_IMG, JOptionPane.ERROR_MESSAGE);
                }
            });
            return -1;
        }
    }


    static double ccs_kernel( double x )
    {
        if ( x < -2.0 )
        {
            return 0;
        }
        if ( x < -1.0 )
        {
            return ( 4.0 + x * ( 8.0 + x * ( 5.0 + x ) ) );
        }
        if ( x < 0.0 )
        {
            return ( 2.0 + ( x * x ) * ( -5 + ( x * -3.0 ) ) );
        }
        if ( x < 1.0 )
        {
            return ( 2.0 + ( x * x ) * ( -5 + ( x * 3.0 ) ) );
        }
        if ( x < 2.0 )
        {
            return ( 4.0 + x * ( -8 + x * ( 5.0 - x ) ) );
        }
        return 0;
    }

    // normalization of the cubic spline kernel over three axes (6 x 6 x 6)
    static final double kernel_div = 216.0;

    // symmetric cubic spline kernel, scaled by 6
    static double cs_kernel( double x )
    {
        // Cubic B-spline weights scaled by 6: 4 at 0, 1 at ±1 and 0 at ±2. The four taps for an
        // integer position are therefore 1, 4, 1, 0, summing to 6, and three axes sum to 216,
        // which kernel_div divides out.
        double t;
        if ( x < -2.0 )
        {
            return 0;
        }
        if ( x < -1.0 )
        {
            t = ( 2.0 + x );
            return ( t * t * t );
        }
        if ( x < 0.0 )
        {
            return ( 4.0 + ( x * x ) * ( -6.0 + ( x * -3.0 ) ) );
        }
        if ( x < 1.0 )
        {
            return ( 4.0 + ( x * x ) * ( -6.0 + ( x * 3.0 ) ) );
        }
        if ( x < 2.0 )
        {
            t = ( 2.0 - x );
            return ( t * t * t );
        }
        return 0;
    }


    /**
     * Samples data at a fractional (xdd, ydd, zdd). It uses trilinear interpolation via interpBIL
     * unless bicubic is set; otherwise it sums 4x4x4 B-spline taps. Positions too close to an edge
     * for four taps return 0.
     */
    public static double interp( double xdd, double ydd, double zdd, int voxelsizezm1, int voxelsizeym1, int voxelsizexm1, int sizex, short[][] data, boolean bicubic )
    {
        if ( !bicubic )
        {
            return ( interpBIL( xdd, ydd, zdd, sizex, data ) );
        }

        // Integer cell and fraction per axis. Taps run from cell-1 to cell+2, so each kernel
        // argument starts at fraction+1 and drops by 1 per tap.
        int oz1 = (int)zdd;
        double dz = zdd - oz1;
        int oy1 = (int)ydd;
        double dy = ydd - oy1;
        int ox1 = (int)xdd;
        double dx = xdd - ox1;

        int l, oz2, xyoffset, n;
        double dxx, dyy, dzz, p_g;
        double k0, k1, k2;

        // These bounds keep all four taps inside the volume: the cell must be at least 1 and below
        // size-3 on every axis.
        if ( oz1 >= 1 && oy1 >= 1 && ox1 >= 1 && oz1 < voxelsizezm1 - 2 && oy1 < voxelsizeym1 - 2 && ox1 < voxelsizexm1 - 2 )
        {
            p_g = 0;
            for ( dzz = dz + 1.0, l = -1; l < 3; l++, dzz -= 1.0 )
            {
                oz2 = oz1 + l;
                k0 = cs_kernel( dzz );
                for ( dyy = dy + 1.0, n = -1; n < 3; n++, dyy -= 1.0 )
                {
                    k1 = k0 * cs_kernel( dyy );
                    dxx = dx + 1.0;
                    xyoffset = ( oy1 + n ) * sizex + ox1 - 1;

                    k2 = k1 * cs_kernel( dxx );
                    // The x taps are unrolled. Each weight is k0*ky*kx/216, so at an integer
                    // position the result is the 1-4-1 smoothed value rather than the voxel
                    // itself.
                    p_g += k2 * data[oz2][xyoffset] / kernel_div;
                    dxx -= 1.0;
                    xyoffset++;

                    k2 = k1 * cs_kernel( dxx );
                    p_g += k2 * data[oz2][xyoffset] / kernel_div;
                    dxx -= 1.0;
                    xyoffset++;

                    k2 = k1 * cs_kernel( dxx );
                    p_g += k2 * data[oz2][xyoffset] / kernel_div;
                    dxx -= 1.0;
                    xyoffset++;

                    k2 = k1 * cs_kernel( dxx );
                    p_g += k2 * data[oz2][xyoffset] / kernel_div;
                }
            }
            return p_g;
        } else
        {
            return ( (double)0 );
        }
    }

    /**
     * Trilinear sample for slices that are sizex wide and also sizex rows tall.
     */
    static public double interpBIL( double xdd, double ydd, double zdd, int sizex, short[][] data )
    {
        return interpBIL( xdd, ydd, zdd, sizex, sizex, data );
    }

    /**
     * Trilinear sample of data[z][y*sizex + x] from the eight corners around (xdd, ydd, zdd).
     * Returns 0 when the cell would reach past an edge or either slice is null.
     */
    static public double interpBIL( double xdd, double ydd, double zdd, int sizex, int sizey, short[][] data )
    {
        double xd, yd, zd;

        int noxif = (int)xdd;
        int noyif = (int)ydd;
        int nozif = (int)zdd;
        int nozic = nozif + 1;

        if ( noxif >= 0 && noyif >= 0 && nozif >= 0 && noxif + 1 < sizex && noyif + 1 < sizey && nozic < data.length )
        {
            if ( data[nozif]!=null && data[nozic]!=null )
            {
                xd = xdd - noxif;
                yd = ydd - noyif;
                zd = zdd - nozif;
                // offs3 is the corner at (x+1, y+1), and offs3 - 1 is the corner at (x, y+1).
                int offs1 = sizex * ( noyif ) + ( noxif );
                int offs3 = offs1 + sizex + 1;
                double omzd = ( 1.0 - zd );
                double omyd = ( 1.0 - yd );
                // Interpolates along z, then y, then x. With fraction 0.5 on every axis, the
                // result is the mean of the eight corners.
                return ( ( ( data[nozif][offs1] * omzd + data[nozic][offs1] * zd ) * omyd + ( data[nozif][offs3 - 1] * omzd + data[nozic][offs3 - 1] * zd ) * yd ) * ( 1.0 - xd ) +
                    ( ( data[nozif][offs1 + 1] * omzd + data[nozic][offs1 + 1] * zd ) * omyd + ( data[nozif][offs3] * omzd + data[nozic][offs3] * zd ) * yd ) * ( xd ) );
            } else
            {
                return ( (double)0 );
            }
        } else
        {
            return ( (double)0 );
        }
    }

    static public int kasseri = 0;

    static public void interpBIL_pair( double[]results, double xstep, double ystep, double zstep, double xdd, double ydd, double zdd, int sizex, int sizey, short[][] data )
    {
        // interpolates at (xdd, ydd, zdd) and at the point one step further, reusing the corner values when possible
        double xd, yd, zd;

        int noxif = (int)xdd;
        int noyif = (int)ydd;
        int nozif = (int)zdd;
        int nozic = nozif + 1;

        if ( noxif >= 0 && noyif >= 0 && nozif >= 0 && noxif + 1 < sizex && noyif + 1 < sizey && nozic < data.length )
        {
            if ( data[nozif]!=null && data[nozic]!=null )
            {
                xd = xdd - noxif;
                yd = ydd - noyif;
                zd = zdd - nozif;
                int offs1 = sizex * ( noyif ) + ( noxif );
                int offs3 = offs1 + sizex + 1;
                double omzd = ( 1.0 - zd );
                double omyd = ( 1.0 - yd );

                int dzfyfxf, dzfyfxc, dzfycxf, dzfycxc, dzcyfxf, dzcyfxc, dzcycxf, dzcycxc;

                dzfyfxf = data[nozif][offs1];
                dzfyfxc = data[nozif][offs1 + 1];
                dzfycxf = data[nozif][offs3 - 1];
                dzfycxc = data[nozif][offs3];
                dzcyfxf = data[nozic][offs1];
                dzcyfxc = data[nozic][offs1 + 1];
                dzcycxf = data[nozic][offs3 - 1];
                dzcycxc = data[nozic][offs3];

                results[0] = ( ( dzfyfxf * omzd + dzcyfxf * zd ) * omyd + ( dzfycxf * omzd + dzcycxf * zd ) * yd ) * ( 1.0 - xd ) +
                          ( ( dzfyfxc * omzd + dzcyfxc * zd ) * omyd + ( dzfycxc * omzd + dzcycxc * zd ) * yd ) * ( xd );

                int dzfyfxf2, dzfyfxc2, dzfycxf2, dzfycxc2, dzcyfxf2, dzcyfxc2, dzcycxf2, dzcycxc2;

                xdd += xstep;
                ydd += ystep;
                zdd += zstep;

                int noxif2 = (int)xdd;
                int noyif2 = (int)ydd;
                int nozif2 = (int)zdd;
                int nozic2 = nozif2 + 1;

                if ( noxif2 >= 0 && noyif2 >= 0 && nozif2 >= 0 && noxif2 + 1 < sizex && noyif2 + 1 < sizey && nozic2 < data.length )
                {
                    if ( data[nozif2]!=null && data[nozic2]!=null )
                    {
                        double xd2 = xdd - noxif2;
                        double yd2 = ydd - noyif2;
                        double zd2 = zdd - nozif2;
                        int offs12 = sizex * ( noyif2 ) + ( noxif2 );
                        int offs32 = offs12 + sizex + 1;
                        double omzd2 = ( 1.0 - zd2 );
                        double omyd2 = ( 1.0 - yd2 );

                        if (  ( nozif == nozif2 ) && ( offs12 == offs1 )  )
                        {
                            dzfyfxf2 = dzfyfxf;
                            dzfyfxc2 = dzfyfxc;
                            dzfycxf2 = dzfycxf;
                            dzfycxc2 = dzfycxc;
                            dzcyfxf2 = dzcyfxf;
                            dzcyfxc2 = dzcyfxc;
                            dzcycxf2 = dzcycxf;
                            dzcycxc2 = dzcycxc;
                        } else
                        {
                            dzfyfxf2 = data[nozif2][offs12];
                            dzfyfxc2 = data[nozif2][offs12 + 1];
                            dzfycxf2 = data[nozif2][offs32 - 1];
                            dzfycxc2 = data[nozif2][offs32];
                            dzcyfxf2 = data[nozic2][offs12];
                            dzcyfxc2 = data[nozic2][offs12 + 1];
                            dzcycxf2 = data[nozic2][offs32 - 1];
                            dzcycxc2 = data[nozic2][offs32];
                        }
                        results[1] = ( ( dzfyfxf2 * omzd2 + dzcyfxf2 * zd2 ) * omyd2 + ( dzfycxf2 * omzd2 + dzcycxf2 * zd2 ) * yd2 ) * ( 1.0 - xd2 ) +
                                  ( ( dzfyfxc2 * omzd2 + dzcyfxc2 * zd2 ) * omyd2 + ( dzfycxc2 * omzd2 + dzcycxc2 * zd2 ) * yd2 ) * ( xd2 );
                    } else
                    {
                        results[1] = 0;
                    }
                } else
                {
                    results[1] = 0;
                }
            } else
            {
                results[0] = 0;
                results[1] = 0;
            }
        } else
        {
            results[0] = 0;
            results[1] = 0;
        }
    }


    /**
     * Scores one candidate rotation of volume 2 against volume 1 in the half-resolution grid. Each
     * data voxel of volume 1 inside the overlap is mapped into volume 2, rotated about the grid
     * centre by the current angles plus dstep times the grid index, and sampled trilinearly. The
     * absolute differences are summed. Returns {sum, count}; voxels landing outside volume 2 or
     * outside its row span are skipped.
     */
    private int[] rotate( double anglez, double angley, double anglex, int zs, int ys, int xs, int hzs, int hys, int hxs,
                          int botchop,
                          double offx,  double offy,  double offz,
                          double offx2, double offy2, double offz2,
                          double oz, double oy, double ox,
                          int[][]lowcomp, int[][]highcomp, int[][]lowcomp2, int[][]highcomp2,
                          short[][]curdata, short[][]curdata2,
                          double dstep )
    {
        // Angles are in degrees: grid index -1 with dstep 0.25 and a current angle of 0.5 tests
        // 0.25 degrees.
        double radz = ( dstep * oz + anglez ) * Math.PI / 180.0;
        double rady = ( dstep * oy + angley ) * Math.PI / 180.0;
        double radx = ( dstep * ox + anglex ) * Math.PI / 180.0;
        double cx = Math.cos( radx );
        double sx = Math.sin( radx );
        double cy = Math.cos( rady );
        double sy = Math.sin( rady );
        double cz = Math.cos( radz );
        double sz = Math.sin( radz );
        int zsm = zs - 1;
        int ysm = ys - 1;
        int xsm = xs - 1;
        int hits = 0;
        double offtox, offtoy, offtoz;
        int se = 0;
        int count = 0;
        int z, x, y;
        int newdata, newdata2, e, lowc2, highc2, lowc, highc;
        int smally;
        // z runs downward from zs - botchop, leaving out the last botchop slices of volume 1.
        for ( z = zs - botchop; z >= 0; z-- )   // we don't need to use the top, redundant slices
        {
            // Only slices that fall inside volume 2's z extent after offsetting are compared.
            // offtoz is the slice's position in volume 2's frame.
            if ( z + offz >= offz2 && z + offz < offz2 + zs )
            {
                offtoz =  z + offz - offz2 ;
                for ( y = ys; --y >= 0; )    // y
                {
                    smally = xs * y;
                    if ( y + offy >= offy2 && y + offy < offy2 + ys )
                    {
                        offtoy =  y + offy - offy2 ;
                        if( z < lowcomp.length && z < highcomp.length && y < lowcomp[z].length && y < highcomp[z].length )
                        {
                            lowc = lowcomp[z][y];
                            highc = highcomp[z][y];
                            if ( lowc >= 0 && highc >= 0 )
                            {
                                // x runs only over volume 1's data span in this row, so empty
                                // background never adds to the error.
                                for (  x = highc; x >= lowc; x--  )    // x
                                {
                                    if ( x + offx >= offx2 && x + offx < offx2 + xs )
                                    {
                                        offtox =  x + offx - offx2 ;
                                        try
                                        {
                                            // The point is rotated about x, then y, then z around
                                            // the grid centre (hxs, hys, hzs), the same order used
                                            // when whole volumes are rotated.
                                            double nox =  offtox - hxs ;
                                            double noy =  offtoy - hys ;
                                            double noz =  offtoz - hzs ;
                                            double nofftoy =  noy * cx - noz * sx ;
                                            double nofftoz =  noy * sx + noz * cx ;
                                            noy = nofftoy;
                                            noz = nofftoz;
                                            nofftoz =  noz * cy - nox * sy ;
                                            double nofftox =  noz * sy + nox * cy ;
                                            noz = nofftoz;
                                            nox = nofftox;
                                            nofftox =  nox * cz - noy * sz ;
                                            nofftoy =  nox * sz + noy * cz ;
                                            noy = nofftoy;
                                            nox = nofftox;

                                            nox += (double)hxs;
                                            noy += (double)hys;
                                            noz += (double)hzs;

                                            int noxif = (int)nox;
                                            int noyif = (int)noy;
                                            int nozif = (int)noz;

                                            // Positions that would need a corner past the last
                                            // row, column or slice are skipped. hits counts them
                                            // but is not part of the result.
                                            if ( nox < 0 || nox >= xsm || noy < 0 || noy >= ysm || noz < 0 || noz >= zsm )
                                            {
                                                hits++;
                                            } else if ( nozif >= lowcomp2.length || nozif >= highcomp2.length || y
                                                >= lowcomp2[nozif].length || y >= highcomp2[nozif].length )
                                            {
                                                hits++;
                                            } else
                                            {
                                                lowc2 = lowcomp2[nozif][noyif];
                                                highc2 = highcomp2[nozif][noyif];
                                                if (  !(  ( lowc2 >= 0 ) && ( highc2 >= 0 ) && ( nox >= lowc2 ) && ( nox <= highc2 )  )  )
                                                {
                                                    hits++;
                                                } else
                                                {
                                                    newdata = curdata[z][smally + x];
                                                    newdata &= 4095;

                                                    // trilinear interpolation in the second volume
                                                    int noxic = noxif + 1;
                                                    int nozic = nozif + 1;
                                                    double xd = nox - noxif;
                                                    double yd = noy - noyif;
                                                    double zd = noz - nozif;
                                                    int xsnoyif = xs * noyif;
                                                    int xsnoyic = xsnoyif + xs;

                                                    int xfyfzf = curdata2[nozif][xsnoyif + noxif] & 0xFFFF;
                                                    int xfyfzc = curdata2[nozic][xsnoyif + noxif] & 0xFFFF;
                                                    int xfyczf = curdata2[nozif][xsnoyic + noxif] & 0xFFFF;
                                                    int xfyczc = curdata2[nozic][xsnoyic + noxif] & 0xFFFF;
                                                    int xcyfzf = curdata2[nozif][xsnoyif + noxic] & 0xFFFF;
                                                    int xcyfzc = curdata2[nozic][xsnoyif + noxic] & 0xFFFF;
                                                    int xcyczf = curdata2[nozif][xsnoyic + noxic] & 0xFFFF;
                                                    int xcyczc = curdata2[nozic][xsnoyic + noxic] & 0xFFFF;

                                                    double i1 = xfyfzf * (1-zd) + xfyfzc * zd;
                                                    double i2 = xfyczf * (1-zd) + xfyczc * zd;
                                                    double j1 = xcyfzf * (1-zd) + xcyfzc * zd;
                                                    double j2 = xcyczf * (1-zd) + xcyczc * zd;
                                                    double w1 = i1 * (1-yd) + i2 *yd;
                                                    double w2 = j1 * (1-yd) + j2 *yd;
                                                    // Adding 0.5 before the cast rounds the interpolated
                                                    // value to the nearest integer.
                                                    newdata2 = (int)( w1*(1-xd) + w2*xd +0.5 );

                                                    e = newdata2 - newdata;
                                                    if ( e < 0 )
                                                    {
                                                        e = -e;
                                                    }
                                                    se += e;
                                                    count++;
                                                }
                                            }
                                        }
                                        catch ( Exception exe )
                                        {
                                            // An index error while sampling counts as a skipped
                                            // voxel instead of ending the candidate.
                                            hits++;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The caller divides sum by count; a candidate with count 0 or sum 0 is passed over.
        return ( new int[]{ se, count } );
    }

    /**
     * Scores one candidate shift (ooz, ooy, oox) of volume 2 against volume 1 in the
     * half-resolution grid, returning {sum of absolute differences, voxel count}. Without tilt,
     * and at steps other than 0.5, it compares the voxel at the truncated shifted position
     * directly. Otherwise it rotates that position by the current angles and samples volume 2
     * trilinearly.
     */
    private int[] translate( double anglez, double angley, double anglex, int zs, int ys, int xs, int hzs, int hys, int hxs,
                             int botchop,
                             double offx,  double offy,  double offz,
                             double offx2, double offy2, double offz2,
                             double ooz, double ooy, double oox,
                             int[][]lowcomp, int[][]highcomp, int[][]lowcomp2, int[][]highcomp2,
                             short[][]curdata, short[][]curdata2,
                             double dstep )
    {
        double radz = anglez * Math.PI / 180;
        double rady = angley * Math.PI / 180;
        double radx = anglex * Math.PI / 180;
        double cx = Math.cos( radx );
        double sx = Math.sin( radx );
        double cy = Math.cos( rady );
        double sy = Math.sin( rady );
        double cz = Math.cos( radz );
        double sz = Math.sin( radz );
        int zsm = zs - 1;
        int ysm = ys - 1;
        int xsm = xs - 1;
        int hits = 0;
        double offtox, offtoy, offtoz;
        int se = 0;
        int count = 0;
        int z, x, y;
        int newdata, newdata2, e, lowc2, highc2, lowc, highc;
        int smally;
        int smally2;
        int smallz;
        for ( z = zs - botchop; z >= 0; z-- )   // we don't need to use the top, redundant slices
        {
            // Both the overlap test and offtoz include the candidate shift: shifting by +1
            // compares slice z of volume 1 with slice z + offz - offz2 - 1 of volume 2.
            if ( z + offz >= offz2 + ooz && z + offz < offz2 + ooz + zs )
            {
                offtoz =  z + offz - offz2 - ooz ;
                smallz = (int)offtoz;
                if ( offtoz >= 0 && offtoz < zs )
                {
                    for ( y = ys; --y >= 0; )    // y
                    {
                        if ( y + offy >= offy2 + ooy && y + offy < offy2 + ooy + ys )
                        {
                            offtoy =  y + offy - offy2 - ooy ;
                            if ( offtoy >= 0 && offtoy < ys )
                            {
                                smally = xs * y;
                                smally2 = xs * (int)( offtoy );

                                if ( z < lowcomp.length && z < highcomp.length && y < lowcomp[z].length && y < highcomp[z].length )
                                {
                                    lowc = lowcomp[z][y];
                                    highc = highcomp[z][y];
                                    int z2 = (int)offtoz;
                                    int y2 = (int)offtoy;
                                    // Volume 2's span for the matching row must exist too; a voxel
                                    // counts only if it lies inside both volumes' data spans.
                                    if ( z2 < lowcomp2.length && z2 < highcomp2.length && y2 < lowcomp2[z2].length && y2 < highcomp2[z2].length )
                                    {
                                        lowc2 = lowcomp2[z2][y2];
                                        highc2 = highcomp2[z2][y2];
                                        if ( lowc >= 0 && highc >= 0 && lowc2 >= 0 && highc2 >= 0 )
                                        {
                                            for (  x = highc; x >= lowc; x--  )    // x
                                            {
                                                if ( x + offx >= offx2 + oox && x + offx < offx2 + oox + xs )
                                                {
                                                    offtox =  x + offx - offx2 - oox ;
                                                    if (  offtox >= lowc2 && offtox <= highc2  )
                                                    {
                                                        try
                                                        {
                                                            newdata = curdata[z][smally + x];
                                                            newdata &= 4095;
                                                            // Translation-only steps of 2 and 1 voxels use a
                                                            // direct lookup at the truncated position; the 0.5
                                                            // step and any tilt use trilinear sampling.
                                                            if ( !m_Tilt && dstep != 0.5 )
                                                            {
                                                                newdata2 = curdata2[smallz][smally2 + (int)offtox];
                                                                newdata2 &= 4095;
                                                                e = newdata2 - newdata;
                                                                if ( e < 0 )
                                                                {
                                                                    e = -e;
                                                                }
                                                                se += e;
                                                                count++;
                                                            } else
                                                            {
                                                                double nox =  offtox - hxs ;
                                                                double noy =  offtoy - hys ;
                                                                double noz =  offtoz - hzs ;
                                                                double nofftoy =  noy * cx - noz * sx ;
                                                                double nofftoz =  noy * sx + noz * cx ;
                                                                noy = nofftoy;
                                                                noz = nofftoz;
                                                                nofftoz =  noz * cy - nox * sy ;
                                                                double nofftox =  noz * sy + nox * cy ;
                                                                noz = nofftoz;
                                                                nox = nofftox;
                                                                nofftox =  nox * cz - noy * sz ;
                                                                nofftoy =  nox * sz + noy * cz ;
                                                                noy = nofftoy;
                                                                nox = nofftox;

                                                                nox += (double)hxs;
                                                                noy += (double)hys;
                                                                noz += (double)hzs;

                                                                int noxif = (int)nox;
                                                                int noyif = (int)noy;
                                                                int nozif = (int)noz;

                                                                // This z limit also leaves out volume 2's last
                                                                // botchop slices, while rotate stops only at the
                                                                // last slice.
                                                                if ( nox < 0 || nox >= xsm || noy < 0 || noy >= ysm || noz < 0 || noz >= zs - 1 - botchop )
                                                                {
                                                                    hits++;
                                                                } else
                                                                {
                                                                    lowc2 = lowcomp2[nozif][noyif];
                                                                    highc2 = highcomp2[nozif][noyif];
                                                                    if ( lowc2 >= 0 && highc2 >= 0 && nox >= lowc2 && nox <= highc2 )
                                                                    {
                                                                        // trilinear interpolation in the second volume
                                                                        int noxic = noxif + 1;
                                                                        int nozic = nozif + 1;
                                                                        double xd = nox - noxif;
                                                                        double yd = noy - noyif;
                                                                        double zd = noz - nozif;
                                                                        int xsnoyif = xs * noyif;
                                                                        int xsnoyic = xsnoyif + xs;

                                                                        int xfyfzf = curdata2[nozif][xsnoyif + noxif] & 0xFFFF;
                                                                        int xfyfzc = curdata2[nozic][xsnoyif + noxif] & 0xFFFF;
                                                                        int xfyczf = curdata2[nozif][xsnoyic + noxif] & 0xFFFF;
                                                                        int xfyczc = curdata2[nozic][xsnoyic + noxif] & 0xFFFF;
                                                                        int xcyfzf = curdata2[nozif][xsnoyif + noxic] & 0xFFFF;
                                                                        int xcyfzc = curdata2[nozic][xsnoyif + noxic] & 0xFFFF;
                                                                        int xcyczf = curdata2[nozif][xsnoyic + noxic] & 0xFFFF;
                                                                        int xcyczc = curdata2[nozic][xsnoyic + noxic] & 0xFFFF;

                                                                        double i1 = xfyfzf * (1-zd) + xfyfzc * zd;
                                                                        double i2 = xfyczf * (1-zd) + xfyczc * zd;
                                                                        double j1 = xcyfzf * (1-zd) + xcyfzc * zd;
                                                                        double j2 = xcyczf * (1-zd) + xcyczc * zd;
                                                                        double w1 = i1 * (1-yd) + i2 *yd;
                                                                        double w2 = j1 * (1-yd) + j2 *yd;
                                                                        newdata2 = (int)( w1*(1-xd) + w2*xd +0.5 );

                                                                        e = newdata2 - newdata;
                                                                        if ( e < 0 )
                                                                            e = -e;
                                                                        se += e;
                                                                        count++;

                                                                    }
                                                                }
                                                            }
                                                        }
                                                        catch ( Exception exe )
                                                        {
                                                            hits++;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return ( new int[]{ se, count } );
    }


    /**
     * initialize the GUI
     */
    private void initGUI()
    {

        // Builds the dialog content from top to bottom: the volume picker with Add and Remove, the
        // preview panel, the direction, background and match-mode combos, the slider panel and the
        // size readout.
        final JPanel p = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );

        JPanel adjust = new JPanel()
        {
            @Override
            public void paint( Graphics g )
            {
                // paintAdjust draws after the normal panel painting, so the background colour
                // chosen in the background combo shows under the patches.
                super.paint( g );
                paintAdjust( g );
            }
        };
        m_Adjust = adjust;
        adjust.setLayout( new BoxLayout( adjust, BoxLayout.Y_AXIS ) );
        adjust.setAlignmentX( Component.LEFT_ALIGNMENT );
        adjust.setAlignmentY( Component.TOP_ALIGNMENT );
        // Fixed preview size: 600 x 300 in small-screen modes, 900 x 450 otherwise. paintAdjust
        // fits the volumes to this height.
        Dimension d = new Dimension( 600, 300 );
        if ( !m_Module.m_App.isInSmallXMode() && !m_Module.m_App.isInSmallYMode() )
        {
            d = new Dimension( 900, 450 );
        }
        adjust.setMinimumSize(d);
        adjust.setPreferredSize(d);
        adjust.setMaximumSize(d);
        adjust.setSize(d);
        adjust.setBackground(java.awt.Color.BLACK);
        adjust.setBorder( BorderFactory.createLineBorder(java.awt.Color.BLACK, 1) );


        JPanel sel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );

        final JButton add = new JButton( ResResource.L_BTN_ADD );
        final JButton remove = new JButton( ResResource.L_BTN_REMOVE );

        // create combo box of volumes available
        final JComboBox bo = new JComboBox( m_CBox.getModel() );
        sel.add( bo );
        sel.add( Box.createHorizontalGlue() );
        sel.add( add );
        sel.add( Box.createHorizontalStrut( 2 ) );
        sel.add( remove );
        p.add( sel );

        int bow = 400;
        if ( !m_Module.m_App.isInSmallXMode() && !m_Module.m_App.isInSmallYMode() )
        {
            bow = 600;
        }

        bo.setMaximumSize(
            new Dimension( bow, (int)bo.getPreferredSize().getHeight() )
        );
        bo.setPreferredSize(
            new Dimension( bow, (int)bo.getPreferredSize().getHeight() )
        );

        AbstractAction addvolume = new AbstractAction()
        {
            public void actionPerformed( ActionEvent ae )
            {
                int ind = bo.getSelectedIndex();
                if ( ind >= 0 )
                {
                    // Any image subtype other than 1 is refused with an error message.
                    ImageInfo ii = m_Images.get( ind );
                    if ( ii.getImageSubType() != 1 )
                    {
                        JOptionPane.showMessageDialog( StitchDialog.this, "Only 3D Volumes Can Be Stitched", "Wrong Image Type", JOptionPane.ERROR_MESSAGE );
                    } else
                    {

                        // verify that we haven't already added this volume
                        for ( CImage cim : m_CImages )
                        {
                            // An image id already in the stitch set is refused, so each volume
                            // appears only once.
                            if ( cim.getImageID() == ii.getImageID() )
                            {
                                JOptionPane.showMessageDialog( StitchDialog.this, ResImg3D.MSG_THIS_VOLUME_ALREADY_ADDED, ResImg3D.MSG_VOLUME_ALREADY_ADDED, JOptionPane.ERROR_MESSAGE );
                                return;
                            }
                        }

                        // add the volume to the stitching list
                        setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
                        CImage ci = m_Module.readImageDataForStitching( ii );
                        if ( ci != null )
                        {
                            RawImage ri = ci.getRawImage();
                            if ( ri != null )
                            {
                                // remove leading and trailing empty frames from the image
                                short[][] data = ri.getData16();
                                // Leading and trailing frames with no voxel above 0 are dropped:
                                // 100 frames with 0..4 and 95..99 empty become frames 5..94, 90
                                // frames in all. The shorts are compared signed, so values above
                                // 32767 read as negative and do not count as data.
                                int frames = ri.getNumFrames();
                                int minframe = 0;
                                int maxframe;
                                outer_min:
                                for ( int i=0; i < frames; i++ )
                                {
                                    for ( int j = 0, cnt = data[i].length; j < cnt; j++ )
                                    {
                                        if (  data[i][j] > 0  )
                                        {
                                            break outer_min;
                                        }
                                    }
                                    minframe = i + 1;
                                }
                                maxframe = frames;
                                outer_max:
                                for ( int i = frames - 1; i >= 0; i-- )
                                {
                                    for ( int j = 0, cnt = data[i].length; j < cnt; j++ )
                                    {
                                        if (  data[i][j] > 0  )
                                        {
                                            break outer_max;
                                        }
                                    }
                                    maxframe = i;
                                }
                                if (  ( maxframe < frames ) || ( minframe > 0 )  )
                                {
                                    RxLogWriter.LOG.debug( "StitchDialog:AddVolume:minframe:" + minframe + ":maxframe:" + maxframe );
                                    // The kept frames are the same slice arrays, set back into the
                                    // raw image together with the new frame count.
                                    short[][]newdata = new short[maxframe-minframe][];
                                    for ( int i = 0; i < maxframe-minframe; i++ )
                                    {
                                        newdata[i] = data[i+minframe];
                                    }
                                    ri.setData16( newdata );
                                    ri.setNumFrames( maxframe - minframe );
                                }
                            }
                            addImage(  ci );
                        }
                        setCursor( Cursor.getDefaultCursor() );
                    }
                }
            }
        };
        add.addActionListener( addvolume );

        AbstractAction removevolume = new AbstractAction()
        {
            public void actionPerformed( ActionEvent e )
            {
                // Removal finds the volume from the selected combo entry. Its offset, slice and
                // visibility entries stay in the hashtables, so re-adding it restores its slice
                // and visibility while addImage recomputes its offset.
                int ind = bo.getSelectedIndex();
                if ( ind >= 0 )
                {
                    ImageInfo ii = m_Images.get( ind );
                    CImage toremove = null;

                    // Locate volume and remove it.
                    for ( CImage cim : m_CImages )
                    {
                        if ( cim.getImageID() == ii.getImageID() )
                        {
                            toremove = cim;
                            break;
                        }
                    }
                    if (  toremove != null  )
                    {
                        removeImage( toremove );
                    }
                }
            }
        };
        remove.addActionListener( removevolume );

        p.add( Box.createVerticalStrut( 2 ) );
        p.add( adjust );

        // Direction index 0 is horizontal (m_Side false) and 1 is vertical. Background index 0 is
        // black and 1 is white. Match-mode index 0 is automatic with tilt, 1 automatic, 2 manual.
        String[] sides = new String[]{ResImg3D.L_STITCHING_HORIZONTAL, ResImg3D.L_STITCHING_VERTICAL};

        final JComboBox sd = new JComboBox( sides );

        String[] colors = new String[]{ResImg3D.L_STITCHING_BG_BLACK, ResImg3D.L_STITCHING_BG_WHITE};

        final JComboBox bg = new JComboBox( colors );

        String[] modes = new String[]{ResImg3D.L_STITCHING_MODE_AUTO_TILT, ResImg3D.L_STITCHING_MODE_AUTO, ResImg3D.L_STITCHING_MODE_MANUAL};

        final JComboBox mo = new JComboBox( modes );

        // create combo box of stitching directions
        JPanel opt = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
        opt.add( new JLabel( ResImg3D.L_STITCHING_MODE ) );
        opt.add( Box.createHorizontalStrut( 2 ) );
        opt.add( sd );
        opt.add( Box.createHorizontalGlue() );
        opt.add( new JLabel( ResImg3D.L_STITCHING_BG ) );
        opt.add( Box.createHorizontalStrut( 2 ) );
        opt.add( bg );
        opt.add( Box.createHorizontalGlue() );
        opt.add( new JLabel( ResImg3D.L_STITCHING_MATCH_MODE ) );
        opt.add( Box.createHorizontalStrut( 2 ) );
        opt.add( mo );
        p.add( Box.createVerticalStrut( 2 ) );
        p.add( opt );

        m_Sliders = PanelFactory.createEmptyPanel( BoxLayout.Y_AXIS );
        m_Sliders.setBorder( javax.swing.BorderFactory.createTitledBorder( ResImg3D.L_STITCHING_ADJUST_SLICES ) );
        m_Sliders.setVisible( false );
        p.add( Box.createVerticalStrut( 2 ) );
        p.add( m_Sliders );

        JPanel sizepanel = PanelFactory.createEmptyPanel( BoxLayout.X_AXIS );
        sizepanel.add( new JLabel( ResImg3D.L_STITCHING_SIZE+":" ) );
        sizepanel.add( Box.createHorizontalStrut( 2) );
        sizepanel.add( m_XSize );
        sizepanel.add( Box.createHorizontalStrut( 2) );
        sizepanel.add( new JLabel( "\u00d7" ) );
        sizepanel.add( Box.createHorizontalStrut( 2) );
        sizepanel.add( m_YSize );
        sizepanel.add( Box.createHorizontalStrut( 2) );
        sizepanel.add( new JLabel( "\u00d7" ) );
        sizepanel.add( Box.createHorizontalStrut( 2) );
        sizepanel.add( m_ZSize );
        sizepanel.add( Box.createHorizontalStrut( 2) );
        sizepanel.add( new JLabel( ResImg3D.L_STITCHING_VOXELS+"," ) );
        sizepanel.add( Box.createHorizontalStrut( 4) );
        sizepanel.add( m_XmmSize );
        sizepanel.add( Box.createHorizontalStrut( 2) );
        sizepanel.add( new JLabel( "\u00d7" ) );
        sizepanel.add( Box.createHorizontalStrut( 2) );
        sizepanel.add( m_YmmSize );
        sizepanel.add( Box.createHorizontalStrut( 2) );
        sizepanel.add( new JLabel( "\u00d7" ) );
        sizepanel.add( Box.createHorizontalStrut( 2) );
        sizepanel.add( m_ZmmSize );
        sizepanel.add( Box.createHorizontalStrut( 2) );
        sizepanel.add( new JLabel( "mm" ) );
        p.add( Box.createVerticalStrut( 2 ) );
        p.add( sizepanel );

        add( p );

        bg.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent ae )
            {
                // m_Black changes the grey mapping in getSlice, and the panel background is
                // switched to match it.
                if ( bg.getSelectedIndex() == 0 )
                {
                    m_Black = true;
                    adjust.setBackground( Color.black );
                }
                if ( bg.getSelectedIndex() == 1 )
                {
                    m_Black = false;
                    adjust.setBackground( Color.white );
                }
            }
        } );

        sd.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent ae )
            {
                // Changing direction rebuilds the sliders, because their range and the stored
                // slice index they edit differ between the two modes.
                if ( sd.getSelectedIndex() == 0 )
                {
                    m_Side = false;
                }
                else
                {
                    m_Side = true;
                }
                makeSliders();
                repaint();
            }
        } );

        mo.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent ae )
            {
                // Each match mode sets both flags: 0 is automatic with tilt, 1 is translation
                // only, and 2 is manual, which skips refinement and drag snapping.
                if ( mo.getSelectedIndex() == 0 )
                {
                    m_Auto = true;
                    m_Tilt = true;
                }
                if ( mo.getSelectedIndex() == 1 )
                {
                    m_Auto = true;
                    m_Tilt = false;
                }
                if ( mo.getSelectedIndex() == 2 )
                {
                    m_Auto = false;
                    m_Tilt = false;
                }
                repaint();
            }
        } );

        m_Mode = mo;

        // The default selection follows the constructor's vertical flag: vertical with tilt, or
        // horizontal with translation only.
        if ( m_Vertical )
        {
            sd.setSelectedIndex(1);
            mo.setSelectedIndex(0);
        } else
        {
            sd.setSelectedIndex(0);
            mo.setSelectedIndex(1);
        }

        m_Adjust.addMouseWheelListener( new MouseWheelListener()
        {
            public void mouseWheelMoved( MouseWheelEvent me )
            {
                // Each wheel notch scales the zoom by 0.9 or 1.1, kept within 0.3..1.5; 1.0
                // becomes 0.9 and then 0.81.
                if ( me.getWheelRotation() > 0 )
                {
                    m_Scale*=0.9;
                }
                else
                {
                    m_Scale*=1.1;
                }
                if ( m_Scale < 0.3 )
                {
                    m_Scale = 0.3;
                }
                if ( m_Scale > 1.5 )
                {
                    m_Scale = 1.5;
                }
                RxLogWriter.LOG.debug( "m_Scale:" + m_Scale );
                repaint();
            }
        } );

        m_Adjust.addMouseMotionListener( new MouseMotionListener()
        {
            public void mouseMoved( MouseEvent me )
            {
                // Moving without a button ends any drag, so the next drag event picks a volume
                // afresh.
                m_LastPoint = null;
                m_FirstPoint = null;
                m_LastIndex = -1;
            }

            public void mouseDragged( MouseEvent me )
            {
                int preminindex;
                int minindex = 0;
                preminindex = 0;
                int curmin = -1;
                int curpremin = -1;
                // On the first drag event, the volume whose preview centre is nearest the pointer
                // is grabbed. Image ids need to be positive, since the later checks treat 0 and
                // below as no selection.
                if ( m_LastIndex < 1 )    // mouse is down
                {
                    RxLogWriter.LOG.debug("MOUSE:"+me.getX()+":"+me.getY());
                    for ( CImage ci : m_CImages )
                    {
                        Integer[] coords = getScreenCoords(ci);
                        RxLogWriter.LOG.debug("COORDS:"+ci.getImageID()+":"+coords[0]+":"+coords[1]);
                        int dist = ( coords[0] - me.getX() ) * ( coords[0] - me.getX() );
                        dist += ( coords[1] - me.getY() ) * ( coords[1] - me.getY() );
                        if ( dist < curmin || curmin < 0 )
                        {
                            curmin = dist;
                            minindex = ci.getImageID();
                        }
                    }
                    m_LastIndex = minindex;

                    RxLogWriter.LOG.debug("MININDEX:"+minindex);
                }
                // The start pointer position and the volume's offset are saved once per drag.
                // Every later event sets offset = saved offset + pointer distance / m_Scale, so
                // rounding errors do not build up.
                if ( ( m_FirstPoint == null) && ( m_LastIndex > 0 ) )
                {
                    m_FirstPoint = me.getPoint();
                    Double[] offs = m_Offs.get( m_LastIndex );
                    m_OffStorage[0] = offs[0];
                    m_OffStorage[1] = offs[1];
                    m_OffStorage[2] = offs[2];
                }
                // With two or more volumes, the first drag freezes the painting origin for that
                // direction, so the preview does not jump as the bounding box changes.
                if ( m_CImages.size() > 1 )
                {
                    if ( m_Side )
                    {
                        m_NeverDraggedVertical = false;
                    } else
                    {
                        m_NeverDraggedHorizontal = false;
                    }
                }

                // Nothing moves on the first event of a drag, because m_LastPoint is still null
                // then. A right-button drag returns early and leaves the offsets and m_LastPoint
                // unchanged.
                if ( ( m_LastPoint != null ) && ( m_LastIndex > 0 ) )
                {
                    int dx = (int)( ( me.getX() - m_FirstPoint.x ) / m_Scale );
                    int dy = (int)( ( me.getY() - m_FirstPoint.y ) / m_Scale );

                    if ( SwingUtilities.isRightMouseButton( me ) )
                    {
                        return;
                    } else
                    {
                        // Vertical mode drags in x and z; horizontal mode drags in x and y.
                        if ( m_Side )
                        {
                            Double[] offs = m_Offs.get( m_LastIndex );
                            offs[0] = m_OffStorage[0] + dx;
                            offs[2] = m_OffStorage[2] + dy;
                            m_Offs.put( m_LastIndex, offs );
                        } else
                        {
                            Double[] offs = m_Offs.get( m_LastIndex );
                            offs[0] = m_OffStorage[0] + dx;
                            offs[1] = m_OffStorage[1] + dy;
                            m_Offs.put( m_LastIndex, offs );
                        }

                        if (  m_Auto  )
                        {

                            // In automatic modes, the nearest other volume by preview centre is
                            // chosen for pixel matching.
                            for ( CImage ci : m_CImages )
                            {
                                Integer[] coords = getScreenCoords( ci );
                                int dist = ( coords[0] - me.getX() ) * ( coords[0] - me.getX() );
                                dist += ( coords[1] - me.getY() ) * ( coords[1] - me.getY() );
                                if ( ci.getImageID() == m_LastIndex )
                                {
                                    continue;
                                }

                                if ( ( curpremin < 0 || dist < curpremin ) )
                                {
                                    curpremin = dist;
                                    preminindex = ci.getImageID();
                                }
                            }
                            m_LastPreIndex = preminindex;

                            minindex = m_LastIndex;
                            if (  !( ( preminindex <= 0 ) || ( preminindex == minindex ) )  )
                            {

                                CImage closest = null;
                                CImage current = null;
                                for ( CImage cim : m_CImages )
                                {
                                    if ( cim.getImageID() == preminindex )
                                    {
                                        closest = cim;
                                    }
                                    if ( cim.getImageID() == minindex )
                                    {
                                        current = cim;
                                    }
                                }
                                Integer[] coords1 = getScreenCoords( closest );
                                Integer[] coords2 = getScreenCoords( current );
                                BufferedImage im1 = m_ScrImages.get( closest.getImageID() );
                                BufferedImage im2 = m_ScrImages.get( current.getImageID() );

                                int xs = im1.getWidth();
                                int ys = im1.getHeight();

                                Rectangle r1 = new Rectangle( coords1[0], coords1[1], im1.getWidth(), im1.getHeight() );
                                Rectangle r2 = new Rectangle( coords2[0], coords2[1], im2.getWidth(), im2.getHeight() );
                                // Matching requires the two last-painted preview patches to
                                // overlap and the nearer patch to be more than 10 pixels wide and
                                // tall.
                                if (  r1.intersects( r2 )  )
                                {
                                    Rectangle overlap = r1.intersection( r2 );

                                    if ( r1.width > 10 && r1.height > 10 )
                                    {
                                        DataBuffer db1 = im1.getData().getDataBuffer();
                                        DataBuffer db2 = im2.getData().getDataBuffer();

                                        int[] data1 = ( (DataBufferInt) ( db1 ) ).getData( );
                                        int[] data2 = ( (DataBufferInt) ( db2 ) ).getData( );

                                        int data1len = data1.length;
                                        int data2len = data2.length;

                                        // offsx and offsy map a pixel of the nearer patch into the
                                        // dragged patch. Five pixels at each edge of the overlap
                                        // are skipped.
                                        int offsx = coords1[0] - coords2[0];
                                        int offsy = coords1[1] - coords2[1];
                                        int curyoffs = -5;
                                        int curmindif = -1;
                                        bestx = 0;
                                        besty = 0;
                                        // Coarse search over shifts of -4..5 on both axes,
                                        // sampling every fourth row and column. Only pixels that
                                        // are non-zero in both patches add the difference of their
                                        // low bytes, which hold the grey value because r, g and b
                                        // are equal.
                                        for (int yc = 0; yc < 10; yc++)
                                        {
                                            curyoffs++;
                                            int curxoffs = -5;
                                            for (int xc = 0; xc < 10; xc++)
                                            {
                                                curxoffs++;



                                                int overlapy = overlap.y - coords1[1] + 5;    // skip edges due to distortion
                                                int overlapx = overlap.x - coords1[0] + 5;

                                                int diff = 0;
                                                for (  int y = overlapy + overlap.height - 5; --y >= overlapy; y -= 3  )
                                                {
                                                    int frs1 = y * xs;
                                                    int frs2 = ( y + offsy + curyoffs ) * xs;
                                                    boolean breaked = false;
                                                    for (  int x = overlapx + overlap.width - 5; --x >= overlapx;  )
                                                    {
                                                        try
                                                        {
                                                            int of1 = frs1 + x;
                                                            int of2 = frs2 + x + offsx + curxoffs;
                                                            // Only the upper bound is tested here; a negative
                                                            // index throws, which is caught and ends the current
                                                            // row.
                                                            if ( of1 < data1len && of2 < data2len )
                                                            {
                                                                int d1 = data1[ of1 ] & 0xff;
                                                                int d2 = data2[ of2 ] & 0xff;
                                                                if ( d1 > 0 && d2 > 0 )
                                                                {
                                                                    int di = d1 - d2;
                                                                    if ( di < 0 )
                                                                    {
                                                                        di = -di;
                                                                    }
                                                                    diff += di;
                                                                }
                                                            }
                                                        }
                                                        catch (Exception e)
                                                        {
                                                            RxLogWriter.LOG.debug("breaked1");
                                                            breaked = true;
                                                            break;
                                                        }
                                                        x-=3;
                                                        if (breaked) break;

                                                    }
                                                }
                                                if ( curmindif < 0 || diff < curmindif )
                                                {
                                                    curmindif = diff;
                                                    bestx = curxoffs;
                                                    besty = curyoffs;
                                                }
                                            }
                                        }
                                        // Fine search over the 3 x 3 shifts around the coarse
                                        // best, sampling every pixel. On a tie the earlier shift
                                        // is kept.
                                        curmindif = -1;
                                        curyoffs = besty - 2;
                                        for (int yc = 0; yc < 3; yc++)
                                        {
                                            curyoffs++;
                                            int curxoffs = bestx - 2;
                                            for (int xc = 0; xc < 3; xc++)
                                            {
                                                curxoffs++;
                                                int overlapy = overlap.y - coords1[1] + 5;    // skip edges due to distortion
                                                int overlapx = overlap.x - coords1[0] + 5;

                                                int diff = 0;
                                                for (  int y = overlapy + overlap.height - 5; --y >= overlapy;  )
                                                {
                                                    int frs1 = y * xs;
                                                    int frs2 = ( y + offsy + curyoffs ) * xs;
                                                    boolean breaked = false;
                                                    for (  int x = overlapx + overlap.width - 5; --x >= overlapx;  )
                                                    {
                                                        try
                                                        {
                                                            int of1 = frs1 + x;
                                                            int of2 = frs2 + x + offsx + curxoffs;
                                                            if ( of1 < data1len && of2 < data2len )
                                                            {
                                                                int d1 = data1[of1] & 0xff;
                                                                int d2 = data2[of2] & 0xff;
                                                                if ( d1 > 0 && d2 > 0 )
                                                                {
                                                                    int di = d1 - d2;
                                                                    if ( di < 0 )
                                                                    {
                                                                        di = -di;
                                                                    }
                                                                    diff += di;
                                                                }
                                                            }
                                                        }
                                                        catch ( Exception e )
                                                        {
                                                            RxLogWriter.LOG.debug( "breaked2" );
                                                            breaked = true;
                                                            break;
                                                        }
                                                        if (breaked) break;

                                                    }
                                                }
                                                if ( curmindif < 0 || diff < curmindif )
                                                {
                                                    curmindif = diff;
                                                    bestx = curxoffs;
                                                    besty = curyoffs;
                                                }
                                            }
                                        }
                                        // A best shift of -4 or 5 on either axis is discarded.
                                        // Otherwise the found shift is subtracted from the dragged
                                        // volume's offset on the event thread.
                                        if ( besty > -4 && besty < 5 && bestx > -4 && bestx < 5 )
                                        {
                                            Runnable r = new Runnable()
                                            {
                                                public void run()
                                                {
                                                    if ( m_Side )
                                                    {
                                                        Double[] offs = m_Offs.get( m_LastIndex );
                                                        offs[0] -= bestx;
                                                        offs[2] -= besty;
                                                        m_Offs.put( m_LastIndex, offs );
                                                    } else
                                                    {
                                                        Double[] offs = m_Offs.get( m_LastIndex );
                                                        offs[0] -= bestx;
                                                        offs[1] -= besty;
                                                        m_Offs.put( m_LastIndex, offs );
                                                    }

                                                    repaint();
                                                }
                                            };
                                            SwingUtilities.invokeLater( r );    // apply the refined offset on the EDT
                                        }
                                    }
                                }
                            }
                        }
                        repaint();
                    }

                }
                // Remembered so that later events know a drag is under way.
                m_LastPoint = me.getPoint();
            }
        } );
    }

    /**
     * Becomes true once a volume has been placed by the KEY_B_VISO_CAPTURE rule or by param 1000
     * value 216, 225 or 320. Later volumes then get the non-zero default z position.
     */
    boolean m_FirstImageAdded = false;

    /**
     * Add a new image to the stitch set, positioning according to various parameters
     *
     * @param image CImage object returned from server
     */
    private void addImage( CImage image )
    {
        // Params 601, 602 and 622 feed the x, y and z offsets. A missing 622 leaves zoff at -1;
        // the branches for param 1000 values 216, 225 and 320 replace any zoff below 1 with a
        // default.
        ImageParam ipxpos = image.getImageParam(601);
        ImageParam ipypos = image.getImageParam(602);
        ImageParam ipzpos = image.getImageParam(622);
        double zoff = (double)-1;
        if ( ipzpos != null )
        {
            zoff = ipzpos.getDoubleValue();
            RxLogWriter.LOG.debug("StitchDialog:addImage:PTAG_3D_ZPOS:"+zoff);

        }

        // Each added volume overwrites m_PixelSize, and paintAdjust later resets it from the first
        // volume in the list.
        m_PixelSize = image.getPixelSize_mm();

        int width = image.getRawImage().getWidth();
        int height = image.getRawImage().getHeight();
        Double offz = new Double(0.0);

        boolean maxvert = false;

        boolean isViso = RxProperties.getBoolProperty( RxProperties.KEY_B_VISO_CAPTURE );
        // With the KEY_B_VISO_CAPTURE property set, only z comes from the params: offz = -zoff /
        // pixel size, so 20 mm at 0.2 mm gives -100. x and y are forced to 0.
        if ( isViso )
        {
            offz = -zoff / m_PixelSize;
            m_FirstImageAdded = true;
            maxvert = true;

            String id1 = image.getStringParam( 605 );
            RxLogWriter.LOG.debug("StitchDialog:addImage:" + id1 + ":offz:" + offz);
        } else
        {
            // Param 1000 selects the placement rule. For 216, a z position below 1 defaults to 0
            // for the first volume and 101 for later ones; for 225 and 320 the defaults are 0 and
            // 70. All three put x and y at 0.
            ImageParam ip = image.getImageParam( 1000 );
            if (  ( ip != null ) && ( (int)( ip.getDoubleValue() ) == 216 )  )
            {
                if ( zoff < (double)1 )
                {
                    // default z position when the z position param is missing
                    if ( !( m_FirstImageAdded ) )
                    {
                        zoff = (double)0;
                    } else
                    {
                        zoff = (double)101;
                    }
                }
                if ( m_FirstImageAdded == false )
                {
                    offz = -zoff / m_PixelSize;
                } else
                {
                    offz = -( zoff / m_PixelSize );
                }
                m_FirstImageAdded = true;
                maxvert = true;
            }
            if (  ( ip != null ) && (    ( (int)( ip.getDoubleValue() ) == 225 ) || ( (int)( ip.getDoubleValue() ) == 320 )    )  )
            {
                if (      zoff < (double)1      )
                {
                    // default z position when the z position param is missing
                    if (    ! ( m_FirstImageAdded )      )
                    {
                        zoff = (double)0;
                    } else
                    {
                        zoff = (double)70;
                    }
                }
                if (      m_FirstImageAdded == false      )
                {
                    offz = -zoff / m_PixelSize;
                } else
                {
                    offz = -( zoff / m_PixelSize );
                }
                m_FirstImageAdded = true;
                maxvert = true;
            }
            // For the listed param 1000 values, automatic matching is switched off and the match
            // combo is set to manual, which also fires that combo's listener.
            if (  ( ip != null ) && (    ( (int)( ip.getDoubleValue() ) == 226 ) || ( (int)( ip.getDoubleValue() ) == 206 )  || ( (int)( ip.getDoubleValue() ) == 312 )  || ( (int)( ip.getDoubleValue() ) == 322 )    || ( (int)( ip.getDoubleValue() ) == 324 )    || ( (int)( ip.getDoubleValue() ) == 334 ) || ( (int)( ip.getDoubleValue() ) == 217 ) || ( (int)( ip.getDoubleValue() ) == 314 )    )  )
            {
                m_Auto = false;
                m_Tilt = false;
                m_Mode.setSelectedIndex( 2 );
            }
        }

        Double[] offs = new Double[3];
        int offx = 0;
        int offy = 0;
        if ( ipxpos != null &&  ipypos != null)
        {
            RxLogWriter.LOG.debug( "StitchDialog:addImage:XPOS:" + ipxpos.getDoubleValue() + ":YPOS:" + ipypos.getDoubleValue() );
            // The x and y params give the volume centre in millimetres, and subtracting half the
            // size gives the corner offset: 40 mm at 0.2 mm with width 400 is 200 - 200 = 0.
            offx = (int)( ipxpos.getDoubleValue() / m_PixelSize - width / 2 );
            offy = (int)( ipypos.getDoubleValue() / m_PixelSize - height / 2 );

        }

        offs[0] = ( maxvert == true ) ? new Double( 0 ) : new Double( offx );
        offs[1] = ( maxvert == true ) ? new Double( 0 ) : new Double( offy );
        offs[2] = offz;

        m_Offs.put( image.getImageID(), offs );

        RxLogWriter.LOG.debug( "StitchDialog:addImage:xoff:" + offs[0] + ":yoff:" + offs[1] + ":zoff:" + offs[2] );

        m_CImages.add( image );

        // Adjusts positions only when the second volume arrives after a volume that was placed by
        // one of the z rules.
        if ( m_FirstImageAdded && ( m_CImages.size() == 2 ) )
        {
            CImage first = m_CImages.get(0);
            if ( isViso )
            {
                Double[] firstImageOffset = m_Offs.get(first.getImageID());
                Double[] secondImageOffset = m_Offs.get(image.getImageID());
                if (  ( firstImageOffset != null ) && ( secondImageOffset != null )  )
                {
                    // The volume with the smaller z offset is moved by the frame difference: a
                    // first volume of 400 frames at -100 and a second of 450 frames at -50 give a
                    // difference of 50, moving the first to -150.
                    int frameCountDifference = image.getRawImage().getNumFrames() - first.getRawImage().getNumFrames();
                    if ( firstImageOffset[2] < secondImageOffset[2] )
                    {
                        firstImageOffset[2] -= frameCountDifference;
                    } else
                    {
                        secondImageOffset[2] -= frameCountDifference;
                    }

                    m_Offs.put(first.getImageID(), firstImageOffset);
                    m_Offs.put(image.getImageID(), secondImageOffset);
                    RxLogWriter.LOG.debug("StitchDialog:addImage:adjusting volume positions based on viso:" + frameCountDifference);
                }
            } else
            {
                String id1 = first.getStringParam( 605 );
                String id2 = image.getStringParam( 605 );
                if (  ( id1 != null ) && ( id2 != null )  )
                {
                    try
                    {
                        // If the first volume's param 605 parses to a larger number than the
                        // second's, the two offsets are swapped. A value that is not a number is
                        // logged and nothing changes.
                        long rid1 = Long.parseLong(id1);
                        long rid2 = Long.parseLong(id2);
                        if ( rid1 > rid2 )
                        {
                            Double[] offs1 = m_Offs.get( first.getImageID() );
                            Double[] offs2 = m_Offs.get( image.getImageID() );
                            if (  ( offs1 != null ) && ( offs2 != null )  )
                            {
                                m_Offs.put( image.getImageID(), offs1 );
                                m_Offs.put( first.getImageID(), offs2 );
                            }
                            RxLogWriter.LOG.debug( "StitchDialog:addImage:switching volume positions based on rec_pc_image_id" );
                        }
                    }
                    catch (Exception ex)
                    {
                        RxLogWriter.LOG.error(ex);
                    }
                }
            }
        }

        // Every addition rebuilds the slider rows and repaints, which also refreshes the bounding
        // box and the size labels.
        makeSliders();
        repaint();
    }

    /**
     * Remove an image from the stitch set
     *
     * @param image CImage object returned from server
     */
    private void removeImage( CImage image )
    {
        // remove the image from the stitch set
        m_CImages.remove( image );
        // Only the list entry is removed; the hashtables keep the image's state.
        makeSliders();
        repaint();
    }

    /**
     * Create the sliders required for adjusting all added slices
     */
    private void makeSliders()
    {
        // With no volumes left, the slider panel is hidden and the dialog is packed again.
        if (  m_CImages.isEmpty()  )
        {
            m_Sliders.setVisible( false );
            pack();
            return;
        }

        // remove any existing sliders
        m_Sliders.removeAll();

        // add a slider for adjusting each volume in the stitch set
        int cnt = 1;

        for ( CImage ci : m_CImages )
        {
            JSlider js = new JSlider( JSlider.HORIZONTAL );
            js.setMinimum( 0 );
            // Slider range is width - 1 in vertical mode and frames - 1 in horizontal mode. Both
            // stored indices start at the middle, for example 200 for 400.
            if ( m_Side )
            {
                js.setMaximum( ci.getRawImage().getWidth()-1 );
            } else
            {
                js.setMaximum( ci.getRawImage().getNumFrames()-1 );
            }

            // m_Slices keeps both indices, so switching direction restores each volume's last
            // slice for each mode.
            Integer[] sls = m_Slices.get( ci.getImageID() );
            if ( sls == null )
            {
                sls = new Integer[2];
                sls[0] = ci.getRawImage().getWidth() / 2;
                sls[1] = ci.getRawImage().getNumFrames() / 2;
            }
            if ( m_Side )
            {
                js.setValue( sls[0] );
            } else
            {
                js.setValue( sls[1] );
            }

            m_Slices.put( ci.getImageID(), sls );

            JPanel vol;
            vol = PanelFactory.createEmptyPanel( javax.swing.BoxLayout.X_AXIS );

            // Rows are labelled by position in the stitch set, so the labels shift when a volume
            // is removed.
            JCheckBox vis = new JCheckBox( "Vol " + cnt );
            vis.setHorizontalTextPosition( JCheckBox.RIGHT );

            if (  m_Vis.get( ci.getImageID() ) == null  )
            {
                m_Vis.put( ci.getImageID(), new Boolean( true ) );
                vis.setSelected( true );
            } else
            {
                vis.setSelected( (m_Vis.get( ci.getImageID() ) ).booleanValue() );
            }

            final int imageid = ci.getImageID();
            vis.addActionListener( new ActionListener()
            {
                public void actionPerformed( ActionEvent ae )
                {
                    if ( vis.isSelected() )
                        m_Vis.put( imageid, new Boolean(true) );
                    else
                        m_Vis.put( imageid, new Boolean(false) );
                    repaint();
                }
             } );

            vol.add( vis );
            vol.add( Box.createHorizontalStrut(2) );
            vol.add( js );
            vol.add( Box.createHorizontalStrut(2) );
            final JLabel val = new JLabel( "" + js.getValue() );
            vol.add( val );

            cnt++;
            // The value is set before this listener is attached, so building the rows triggers no
            // repaints. Later moves update the label, the stored index and the preview.
            js.addChangeListener( new ChangeListener()
            {
                public void stateChanged( ChangeEvent ce )
                {
                    int v = js.getValue();
                    val.setText( "" + v );
                    Integer[] sls = m_Slices.get( imageid );
                    if ( m_Side )
                    {
                        sls[0] = v;
                    } else
                    {
                        sls[1] = v;
                    }
                    m_Slices.put( imageid, sls );
                    repaint();
                }
            } );

            PanelFactory.setDockedLookAndFeelToChildren( vol );
            m_Sliders.add( vol );
        }

        m_Sliders.setVisible( true );
        pack();
    }

    /**
     * Last sizes shown in the labels; the start value -1 makes the first paint update them.
     */
    double m_OldXS = -1, m_OldYS = -1, m_OldZS = -1;
    /**
     * Painting origin in offset units. It is frozen after the first drag so the preview stays
     * still.
     */
    double m_PaintMinX, m_PaintMinY, m_PaintMinZ;

    /**
     * Each flag is cleared by the first drag in its direction with two or more volumes. While a
     * flag is true, each paint follows the current minimum offsets.
     */
    boolean m_NeverDraggedHorizontal = true, m_NeverDraggedVertical = true;


    /**
     * Render everything
     */
    private void paintAdjust(Graphics g)
    {
        if (  ( m_CImages == null ) || m_CImages.isEmpty() )
        {
            return;
        }

        double minx, miny, minz, maxx, maxy, maxz;
        double tx, ty, tz;
        int w, h, f;
        Double[] offs;

        minx = 9999;
        miny = 9999;
        minz = 9999;
        maxx = -9999;
        maxy = -9999;
        maxz = -9999;

        // Calculate what scale we need.
        double cscale, scale;
        // One scale fits every volume's extent to the panel height. With 448 usable pixels and
        // widths 400 and 560, scale is min(1.12, 0.8) = 0.8; the wheel factor m_Scale multiplies
        // it.
        int wh = m_Adjust.getHeight() - 2;
        if ( m_Side )
        {
            f = ( m_CImages.get( 0 ) ).getRawImage().getNumFrames();
        } else
        {
            f = ( m_CImages.get( 0 ) ).getRawImage().getWidth();
        }
        scale = (double)wh / f;

        Iterator e = m_CImages.iterator();
        for ( CImage ci; e.hasNext() && ( ci = (CImage) e.next() ) != null; )
        {
            if ( m_Side )
            {
                f = ci.getRawImage().getNumFrames();
            } else
            {
                f = ci.getRawImage().getWidth();
            }
            cscale = (double)wh / f;
            if ( cscale < scale )
            {
                scale = cscale;
            }
        }

        // go through the images and find biggest new outline
        e = m_CImages.iterator();
        for ( CImage ci; e.hasNext() && ( ci = (CImage) e.next() ) != null; )
        {
            // A volume without an offset gets 0,0,0 here, so the drawing loop never meets a
            // missing entry.
            offs = m_Offs.get( ci.getImageID() );
            if ( offs == null )
            {
                offs = new Double[3];
                offs[0] = (double)0;
                offs[1] = (double)0;
                offs[2] = (double)0;
                m_Offs.put( ci.getImageID(), offs );
            }
            w = ci.getRawImage().getWidth();
            h = ci.getRawImage().getHeight();
            f = ci.getRawImage().getNumFrames();
            tx = offs[0];
            ty = offs[1];
            tz = offs[2];
            if ( tx < minx )
            {
                minx = tx;
            }
            if ( ty < miny )
            {
                miny = ty;
            }
            if ( tz < minz )
            {
                minz = tz;
            }
            tx = w + offs[0];
            ty = h + offs[1];
            tz = f + offs[2];
            if ( tx > maxx )
            {
                maxx = tx;
            }
            if ( ty > maxy )
            {
                maxy = ty;
            }
            if ( tz > maxz )
            {
                maxz = tz;
            }
        }

        // keep the painting origin fixed once the user has dragged a volume
        if ( m_Side )
        {
            if ( m_NeverDraggedVertical )
            {
                m_PaintMinX = minx;
                m_PaintMinZ = minz;
            }
        } else
        {
            if ( m_NeverDraggedHorizontal )
            {
                m_PaintMinX = minx;
                m_PaintMinY = miny;
            }
        }

        // draw images
        e = m_CImages.iterator();
        for ( CImage ci; e.hasNext() && ( ci = (CImage) e.next() ) != null; )
        {
            // Hidden volumes are skipped when drawing but still count toward the bounding box.
            if (  ( m_Vis.get( ci.getImageID() ) != null ) && ( ( m_Vis.get( ci.getImageID() ) ).booleanValue() == false )  )
            {
                continue;
            }
            Integer[]sls = m_Slices.get( ci.getImageID() );
            offs = m_Offs.get( ci.getImageID() );
            w = ci.getRawImage().getWidth();
            h = ci.getRawImage().getHeight();
            f = ci.getRawImage().getNumFrames();
            if ( offs == null )
            {
                offs = new Double[3];
                offs[0] = (double)0;
                offs[1] = (double)0;
                offs[2] = (double)0;
                m_Offs.put( ci.getImageID(), offs );
            }

            Graphics2D g2 = (Graphics2D)g;
            g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
            Composite oldcomposite = g2.getComposite();

            float alpha = (float)0.75;
            int type = AlphaComposite.SRC_OVER;
            AlphaComposite ac = AlphaComposite.getInstance(type, alpha);

            if ( m_Side )
            {
                // Vertical mode shows the x-z section at row sls[0], placed by the x and z
                // offsets.
                BufferedImage bi = getSlice( ci, sls[0], w, f );
                int x = (int)( ( offs[0] - m_PaintMinX ) * scale * m_Scale + 0.5 );
                int y = (int)( ( offs[2] - m_PaintMinZ ) * scale * m_Scale + 0.5 );
                int nh = (int)( ( (double)f ) * scale * m_Scale + 0.5 );
                int nw = (int)( ( (double)w ) * scale * m_Scale + 0.5 );
                // A scaled copy is kept per volume for drag matching, so matching compares exactly
                // what was painted at this zoom.
                BufferedImage scrimage = new BufferedImage( nw, nh, bi.getType() );
                Graphics2D scrg = scrimage.createGraphics();
                scrg.drawImage( bi, 0, 0, nw, nh, null );
                scrg.dispose( );
                m_ScrImages.put( ci.getImageID(), scrimage );
                g.drawImage( bi, x, y, nw, nh, null );
            } else
            {
                BufferedImage bi = getSlice( ci, sls[1], w, h );
                int x = (int)( ( offs[0] - m_PaintMinX ) * scale * m_Scale + 0.5 );
                int y = (int)( ( offs[1] - m_PaintMinY ) * scale * m_Scale + 0.5 );
                int nh = (int)( ( (double)h ) * scale * m_Scale + 0.5 );
                int nw = (int)( ( (double)w ) * scale * m_Scale + 0.5 );
                BufferedImage scrimage = new BufferedImage( nw, nh, bi.getType() );
                Graphics2D scrg = scrimage.createGraphics();
                scrg.drawImage( bi, 0, 0, nw, nh, null );
                scrg.dispose( );
                m_ScrImages.put( ci.getImageID(), scrimage );
                g.drawImage( bi, x, y, nw, nh, null );
            }

            g2.setComposite( oldcomposite );
        }

        if ( !( m_CImages.isEmpty() ) )
        {
            // createCImage starts from these values, so its size and minimum offsets are those of
            // the last paint.
            m_MinXS = minx;
            m_MinYS = miny;
            m_MinZS = minz;
            m_XS = maxx - minx;
            m_YS = maxy - miny;
            m_ZS = maxz - minz;
            m_PixelSize = (m_CImages.get(0)).getPixelSize_mm();
            // Labels are updated through invokeLater, and only when a size changed; 800 voxels at
            // 0.2 mm show 160 mm.
            if (  ( m_XS != m_OldXS ) || ( m_YS != m_OldYS ) || ( m_ZS != m_OldZS )  )
            {
                m_OldXS = m_XS;
                m_OldYS = m_YS;
                m_OldZS = m_ZS;
                Runnable r = new Runnable()
                {
                    public void run()
                    {
                        m_XSize.setText( "" + (int)m_XS );
                        m_YSize.setText( "" + (int)m_YS );
                        m_ZSize.setText( "" + (int)m_ZS );
                        m_XmmSize.setText( "" + (int)( m_XS * m_PixelSize ) );
                        m_YmmSize.setText( "" + (int)( m_YS * m_PixelSize ) );
                        m_ZmmSize.setText( "" + (int)( m_ZS * m_PixelSize ) );
                    }
                };
                SwingUtilities.invokeLater( r );
            }
        }
    }

    /**
     * Screen position of a volume's preview centre. It uses the same scale and painting origin as
     * paintAdjust, so it lines up with the drawn patch.
     */
    private Integer[] getScreenCoords(CImage ci)
    {
        Integer[] coords = new Integer[2];
        int wh = m_Adjust.getHeight() - 2;
        Double[] offs = m_Offs.get( ci.getImageID() );
        int w = ci.getRawImage().getWidth();
        int h = ci.getRawImage().getHeight();
        int f = ci.getRawImage().getNumFrames();
        // Same scale as paintAdjust: the smallest fit of any volume to the panel height.
        double scale = -1;
        for ( CImage c : m_CImages )
        {
            int fs = m_Side ? c.getRawImage().getNumFrames() : c.getRawImage().getWidth();
            if ( ( scale < 0 ) || ( (double)wh / fs < scale ) )
            {
                scale = (double)wh / fs;
            }
        }

        if ( offs == null )
        {
            offs = new Double[3];
            offs[0] = (double)0;
            offs[1] = (double)0;
            offs[2] = (double)0;
            m_Offs.put( ci.getImageID(), offs );
        }

        if ( m_Side )
        {
            coords[0] = (int)( ( offs[0] - m_PaintMinX + (double)w / 2.0 ) * scale * m_Scale + 0.5 );
            coords[1] = (int)( ( offs[2] - m_PaintMinZ + (double)f / 2.0 ) * scale * m_Scale + 0.5 );
        } else
        {
            coords[0] = (int)( ( offs[0] - m_PaintMinX + (double)w / 2.0 ) * scale * m_Scale + 0.5 );
            coords[1] = (int)( ( offs[1] - m_PaintMinY + (double)h / 2.0 ) * scale * m_Scale + 0.5 );
        }

        return coords;
    }

    /**
     * Return a patch image for the given slice and volume
     */
    private BufferedImage getSlice( CImage ci, int s, int w, int h )
    {
        // Builds an ARGB preview of one slice. Each value is the mean of the slice and the one
        // before it, multiplied by 1.4, clamped to 4095 and shifted to 8 bits. 1000 becomes 1400,
        // giving grey 87 with alpha 174 on black; on white the grey is inverted to 168 with the
        // same alpha.
        BufferedImage bi = new BufferedImage( w, h, BufferedImage.TYPE_INT_ARGB );
        try
        {
            RawImage ri = ci.getRawImage();
            short[][] data = ri.getData16();
            WritableRaster raster = bi.getRaster();
            DataBuffer buffer = raster.getDataBuffer();
            int[] db = ( (DataBufferInt)buffer ).getData();

            // Copy into the int array.
            int dw = ci.getRawImage().getWidth();
            int dh = ci.getRawImage().getHeight();
            int df = ci.getRawImage().getNumFrames();

            if ( m_Side )
            {
                int ssize = dw * dh;
                int size = dw * df;
                int addr = s * size;
                int alpha, d, d8, argb, x, y;
                // Vertical mode reads row s of every frame: image row y is frame y averaged with
                // frame y-1. The loops start one short of the end and stop above 0, leaving the
                // border pixels transparent.
                for ( y = df - 1; --y > 0; )
                {
                    for ( x = dw - 1; --x > 0; )
                    {
                        d = ( ( data[y][s * dw + x] ) & 0x0000ffff );
                        if ( y > 0 )
                        {
                            d += (data[y - 1][s * dw + x]) & 0x0000ffff;
                            d/=2;
                        }
                        d *= 1.4;
                        if ( d > 4095 )
                        {
                            d = 4095;
                        }
                        d8 = m_Black ? d / 16 : 255 - d / 16;
                        if ( m_Black )
                        {
                            alpha = d8 * 2;
                            if ( alpha > 255 )
                            {
                                alpha = 255;
                            }
                        } else
                        {
                            alpha = ( 255 - d8 ) * 2;
                            if ( alpha > 255 )
                            {
                                alpha = 255;
                            }
                        }
                        argb = 0x00000000 | alpha;
                        argb <<= 8;
                        argb |= d8;
                        argb <<= 8;
                        argb |= d8;
                        argb <<= 8;
                        argb |= d8;
                        db[y * w + x] = argb;
                    }
                }
            } else
            {
                int size = dw * dh;
                int addr = s * size;
                int alpha, d, d8, argb;
                // Horizontal mode reads slice s. A slice index past the data, or an image smaller
                // than the slice, leaves the patch transparent.
                if ( s < data.length && db.length >= size )
                {
                    for ( int i = size - 1; --i > 0; )
                    {
                        // The index runs from size-2 down to 1, so the first and last pixels stay
                        // transparent.
                        d = ( ( data[s][i]) & 0x0000ffff );
                        if ( s > 0 )
                        {
                            d+=((data[s - 1][i]) & 0x0000ffff);
                            d/=2;
                        }
                        d *= 1.4;
                        if ( d > 4095 )
                        {
                            d = 4095;
                        }
                        d8 = m_Black ? d / 16 : 255 - d / 16;
                        if ( m_Black )
                        {
                            alpha = d8 * 2;
                            if ( alpha > 255 )
                            {
                                alpha = 255;
                            }
                        } else
                        {
                            alpha = ( 255 - d8 ) * 2;
                            if ( alpha > 255 )
                            {
                                alpha = 255;
                            }
                        }
                        argb = 0x00000000 | alpha;
                        argb <<= 8;
                        argb |= d8;
                        argb <<= 8;
                        argb |= d8;
                        argb <<= 8;
                        argb |= d8;
                        db[i] = argb;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Errors are logged, and the partly filled image is still returned.
            RxLogWriter.LOG.catching(e);
        }
        return bi;
    }
}
