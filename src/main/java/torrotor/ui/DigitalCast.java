/*
 * Turns the loaded volume into a digital cast when the user confirms this dialog, which shows
 * three icons above OK and Cancel buttons. onOK takes either the current image or a copy rotated
 * by the cube orientation. It bounds the material by slice range and by a per-row lateral outline,
 * then inverts voxel values inside that outline. A flood fill from a seed then marks a connected
 * surface, and a neighbourhood test widens that surface into the final volume. The result is
 * written back into the controller's current image, and the renderer threshold is reset on the
 * Swing event thread.
 */
package torrotor.ui;

import java.awt.Cursor;
import java.awt.Frame;
import java.util.Arrays;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import torrotor.module.ImageController;
import torrotor.panoramic.ActionController;
import torrotor.renderer.RayTracingPanel;
import torrotor.res.ResImg3D;

import ralradex.tools.RxLogWriter;

import sellemex.math.RxVector3;
import sellemex.types.CImage;

public class DigitalCast extends RxDialog
{

    /**
     * Source of the volume dimensions and of both the unrotated and the rotated image; when a
     * rotated copy is processed, the result is copied back into its current image.
     */
    private ImageController   m_ImageController;
    private ActionController  m_Controller;
    /**
     * Supplies the center and the three base vectors that decide whether the volume must be
     * rotated before processing.
     */
    private CubeOrientation   m_Orientation;
    /**
     * Its view is reset after the conversion, and its renderer panels receive the new threshold.
     */
    private AbstractUI        m_UI;

    public DigitalCast( Frame parentFrame,
                        ImageController imageController,
                        ActionController controller,
                        CubeOrientation orientation,
                        AbstractUI UI )
    {

        super( parentFrame, ResImg3D.L_DIGITAL_CAST_CONVERSION, false, true );
        m_ImageController = imageController;
        m_Controller = controller;
        m_Orientation = orientation;
        m_UI = UI;
        JLabel label;

        // The three icons are stacked in one panel, which becomes the dialog's single content
        // component above the OK/Cancel row.
        JPanel paraHolderPanel = PanelFactory.createEmptyPanel( 0 );

        label = new JLabel( ResImg3D.loadIcon( "i_digital_cast_a.png" ) );
        label.setHorizontalAlignment( SwingConstants.RIGHT );
        paraHolderPanel.add( label );

        label = new JLabel( ResImg3D.loadIcon( "i_digital_cast_c.png" ) );
        label.setHorizontalAlignment( SwingConstants.RIGHT );
        paraHolderPanel.add( label );

        label = new JLabel( ResImg3D.loadIcon( "i_digital_cast_s.png" ) );
        label.setHorizontalAlignment( SwingConstants.RIGHT );
        paraHolderPanel.add( label );

        add( paraHolderPanel );

        setHelpText( ResImg3D.L_DIGITAL_CAST_HELP_TEXT );
        addOkCancelPanel();
        // pack sizes the dialog to the icons and button panel, so it must run after every
        // component has been added.
        pack();
    }

    @Override
    protected int getHelpCode()
    {
        return 0;
    }

    @Override
    protected void onOK()
    {
        // Every stage edits the short arrays of the chosen image in place, so a failure part way
        // leaves that image partly converted; the catch only reports the error.
        try
        {
            setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );

            // fast test: if we are close to the default orientation, then we don't
            // need to make a rotated cube instance
            boolean usecurrent = false;
            final int sizex = m_ImageController.getSizeX();
            final int sizey = m_ImageController.getSizeY();
            final int sizez = m_ImageController.getSizeZ();
            // Integer division gives the voxel at the volume's middle, e.g. sizes 401x401x300 give
            // (200, 200, 150), which is compared with the orientation's center.
            RxVector3 center = new RxVector3( sizex / 2, sizey / 2, sizez / 2 );
            RxVector3 ocenter = new RxVector3( m_Orientation.getCenter( CubeOrientation.DIR_X ) );
            RxVector3 baseX = new RxVector3( m_Orientation.getBaseVec( CubeOrientation.DIR_X ) );
            RxVector3 baseY = new RxVector3( m_Orientation.getBaseVec( CubeOrientation.DIR_Y ) );
            RxVector3 baseZ = new RxVector3( m_Orientation.getBaseVec( CubeOrientation.DIR_Z ) );
            RxLogWriter.LOG.debug( "CENTER LEN:" + ocenter.sub( center ).len() );
            RxLogWriter.LOG.debug( "X-BASE LEN:" + baseX.angle( new RxVector3( 1.0, 0.0, 0.0 ) ) );
            RxLogWriter.LOG.debug( "Y-BASE LEN:" + baseY.angle( new RxVector3( 0.0, 1.0, 0.0 ) ) );
            RxLogWriter.LOG.debug( "Z-BASE LEN:" + baseZ.angle( new RxVector3( 0.0, 0.0, 1.0 ) ) );
            // Rotation is skipped only when the center is within 10 voxels and each base vector is
            // within 0.1 of its axis, as measured by angle(); then the current image is processed
            // directly and no copy-back is needed.
            if( ocenter.sub( center ).len() < 10
                    && baseX.angle( new RxVector3( 1.0, 0.0, 0.0 ) ) < 0.1
                    && baseY.angle( new RxVector3( 0.0, 1.0, 0.0 ) ) < 0.1
                    && baseZ.angle( new RxVector3( 0.0, 0.0, 1.0 ) ) < 0.1 )
                usecurrent = true;
            if( !usecurrent )
                RxLogWriter.LOG.debug( "DigitalCast:onOK:getting rotated cube instance" );
            CImage rotated = usecurrent ? m_ImageController.getCImage() : m_ImageController.getRotatedCImage( m_Orientation );
            // data[z] holds one slice in row-major order, so voxel (x, y, z) is data[z][y * xs +
            // x]; every later stage uses this indexing.
            short[][] data = rotated.getRawImage().getData16();
            final int xs = rotated.getRawImage().getWidth();
            final int ys = rotated.getRawImage().getHeight();
            final int zs = rotated.getRawImage().getNumFrames();
            int totalminx = 0, totalmaxx = xs;
            int totalminy = 0, totalmaxy = ys;
            // totalminz uses 0 to mean not yet found, and totalmaxz keeps zs until the first empty
            // slice after the material.
            int totalminz = 0, totalmaxz = 0;
            totalminz = 0;
            totalmaxz = zs;
            // Voxels strictly between 800 and 3000 count as material when finding the z range and
            // the lateral outline.
            final int temp_min_value = 800;
            final int temp_max_value = 3000;

            // mark x/y area where we find material in a lateral slice
            int[] xymarking = new int[xs * ys];
            RxLogWriter.LOG.debug( "DigitalCast:onOK:finding limits" );
            // For each row of each slice, only the first material voxel from the left and the
            // first from the right are marked, and the marks of all slices add up in one x/y map.
            for( int z = 0; z < zs; z++ )
            {
                boolean foundz = false;
                for( int y = 0; y < ys; y++ )
                {
                    for( int x = 0; x < xs; x++ )
                    {
                        final short v = data[z][y * xs + x];
                        if( v > temp_min_value && v < temp_max_value )
                        {
                            foundz = true;
                            xymarking[y * xs + x] = 1;
                            break; // from x (left search)
                        }
                    }
                    // searching from right
                    for( int x = xs - 1; x > 0; x-- )
                    {
                        final short v = data[z][y * xs + x];
                        if( v > temp_min_value && v < temp_max_value )
                        {
                            xymarking[y * xs + x] = 1;
                            break; // from x (right search)
                        }
                    }
                }
                // Example: material on slices 5 to 120 of 200 gives totalminz = 5 and totalmaxz =
                // 121. Material on slice 0 is not taken as the minimum, because 0 also means
                // unset.
                if( foundz )
                {
                    if( totalminz == 0 )
                    {
                        totalminz = z;
                    }
                }
                else
                {
                    if( totalminz != 0 && totalmaxz == zs )
                    {
                        totalmaxz = z;
                    }
                }
            }
            // Fills each row between its leftmost and rightmost mark, which turns the accumulated
            // edge marks into a solid outline. A row without marks has startx = stopx = 0, so
            // nothing is filled.
            for( int y = 0; y < ys; y++ )
            {
                int startx = 0, stopx = 0;
                for( int x = 0; x < xs; x++ )
                {
                    final int v = xymarking[y * xs + x];
                    if( v > 0 )
                    {
                        startx = x;
                        break;
                    }
                }
                // searching from right
                for( int x = xs - 1; x > 0; x-- )
                {
                    final int v = xymarking[y * xs + x];
                    if( v > 0 )
                    {
                        stopx = x;
                        break;
                    }
                }
                for( int x = startx; x < stopx; x++ )
                    xymarking[y * xs + x] = 1;
            }

            // erode marking by one pixel, ten times
            RxLogWriter.LOG.debug( "DigitalCast:onOK:erode limits" );
            // Each pass keeps a pixel only if no in-bounds pixel of its 3x3 neighbourhood is
            // unmarked, so ten passes strip up to ten pixels from the outline. Neighbours outside
            // the image are ignored, so border pixels can survive.
            for( int l = 0; l < 10; l++ )
            {
                // A fresh array is needed for each pass; eroding in place would let pixels cleared
                // earlier in the same pass affect later ones.
                int[] cleaned = new int[xymarking.length];
                for( int y = 0; y < ys; y++ )
                {
                    for( int x = 0; x < xs; x++ )
                    {
                        int count = 0;
                        for( int yy = y - 1; yy <= y + 1; yy++ )
                        {
                            if( yy >= 0 && yy < ys )
                            {
                                for( int xx = x - 1; xx <= x + 1; xx++ )
                                {
                                    if( xx >= 0 && xx < xs )
                                    {
                                        if( xymarking[yy * xs + xx] == 0 )
                                            count++;
                                    }
                                }
                            }
                        }
                        if( count == 0 )
                            cleaned[y * xs + x] = 1;
                    }
                }
                xymarking = cleaned;
            }

            // find vertical/y min/max
            int ty_min = 0, ty_max = 0;
            // Finds the first and last rows that still hold a mark after erosion. Both stay 0 when
            // the map is empty.
            for( int y = 0; y < ys; y++ )
            {
                boolean found = false;
                for( int x = 0; x < xs; x++ )
                {
                    final int v = xymarking[y * xs + x];
                    if( v == 1 )
                    {
                        found = true;
                        ty_min = y;
                        break;
                    }
                }
                if( found )
                    break; // from y
            }
            for( int y = ys - 1; y > 0; y-- )
            {
                boolean found = false;
                for( int x = 0; x < xs; x++ )
                {
                    final int v = xymarking[y * xs + x];
                    if( v == 1 )
                    {
                        found = true;
                        ty_max = y;
                        break;
                    }
                }
                if( found )
                    break; // from y
            }
            RxLogWriter.LOG.debug( "MINY:" + ty_min + ":MAXY:" + ty_max );
            // Trims ten more rows at top and bottom, e.g. marks on rows 40 to 300 keep only rows
            // 50 to 290.
            ty_min = ty_min + 10;
            ty_max = ty_max - 10;
            for( int y = 0; y < ys; y++ )
            {
                if( y < ty_min || y > ty_max )
                {
                    for( int x = 0; x < xs; x++ )
                        xymarking[y * xs + x] = 0;
                }
            }

            RxLogWriter.LOG.debug( "MINZ:" + totalminz + ":MAXZ:" + totalmaxz );
            // The last 20 slices of the material range are left out. With the example range 5 to
            // 121, slices 5 to 101 are kept and every other slice is cleared.
            final int nonazslicesforpano = 20;
            for( int z = 0; z < zs; z++ )
            {
                if( z >= totalminz && z <= totalmaxz - nonazslicesforpano )
                {
                    for( int y = 0; y < ys; y++ )
                    {
                        for( int x = 0; x < xs; x++ )
                        {
                            final int m = xymarking[y * xs + x];
                            if( m == 0 )
                                data[z][y * xs + x] = 0;
                            else
                            {
                                // transform voxel values
                                short v = data[z][y * xs + x];
                                // Clamps to 4095 and then inverts, so 1000 becomes 3095 and 4500
                                // becomes 0. Inverted values lie in 0 to 4095, leaving bits 12 to
                                // 15 free for the flags used later.
                                if( v > 4095 )
                                    v = 4095;
                                v = (short) ( 4095 - v );
                                if( v < 0 )
                                    v = 0;
                                if( v > 4095 )
                                    v = 4095;
                                data[z][y * xs + x] = v;
                            }
                        }
                    }
                }
                else
                {
                    // outside outline surface
                    Arrays.fill( data[z], (short) 0 );
                }
            }

            // region grow from initx/inity to find surface
            // search near middle of slices for material
            int initz = ( totalmaxz + totalminz ) / 2;
            int inity = ys / 2;
            int initx = xs / 2;
            for( int x = 0; x < xs; x++ )
            {
                boolean found = false;
                short v = data[initz][inity * xs + x];
                if( v > 3500 )
                {
                    v = data[initz - 1][inity * xs + x];
                    if( v > 3500 )
                    {
                        v = data[initz + 1][inity * xs + x];
                        if( v > 3500 )
                        {
                            v = data[initz][( inity - 1 ) * xs + x];
                            if( v > 3500 )
                            {
                                v = data[initz][( inity + 1 ) * xs + x];
                                if( v > 3500 )
                                {
                                    v = data[initz][inity * xs + x - 1];
                                    if( v > 3500 )
                                    {
                                        v = data[initz][inity * xs + x + 1];
                                        if( v > 3500 )
                                            found = true;
                                    }
                                }
                            }
                        }
                    }
                }
                if( found )
                {
                    initx = x;
                    break;
                }
            }

            // do real region growing
            final int zxysize = zs * ys * xs;
            int vxsize = xs;
            int search_stack[] = null;
            // 40 * 2 * 1024 * 1024 = 83,886,080 ints, about 320 MiB. One step pushes at most 18
            // entries, so stopping past size - 64 never writes beyond the array.
            int stack_size = 40 * 2 * 1024 * 1024; // 80M int entries for stack
            int stack_size_max = stack_size - 64;
            search_stack = new int[stack_size];
            int stack_ptr = 3, maxiest_ptr = 3;
            long timestart = System.nanoTime();
            // The seed value is the integer mean of the seed voxel and its six face neighbours;
            // e.g. seven values of 3600 give 3600.
            int seed_val = ( data[initz][inity * vxsize + initx]
                    + data[initz][inity * vxsize + initx - 1]
                    + data[initz][inity * vxsize + initx + 1]
                    + data[initz][( inity - 1 ) * vxsize + initx]
                    + data[initz][( inity + 1 ) * vxsize + initx]
                    + data[initz - 1][inity * vxsize + initx]
                    + data[initz + 1][inity * vxsize + initx] ) / 7;
            RxLogWriter.LOG.debug( "INIT SEED VAL:" + seed_val + ":X:" + initx + ":Y:" + inity + ":Z:" + initz );
            // The first triple is placed by hand, and stack_ptr = 3 makes it the first one popped.
            search_stack[0] = initz;
            search_stack[1] = inity;
            search_stack[2] = initx;
            final int m_GlobalThreshold = 300;
            int marked = 0;
            if( initx >= 0 && initx < xs && inity >= 0 && inity < ys && initz >= 0 && initz < zs )
            {
                int c = 0;
                int minz = totalminz, minx = totalminx, miny = totalminy;
                int maxx = totalmaxx, maxy = totalmaxy, maxz = totalmaxz;
                int iz = 0;
                boolean lower = false, pass2 = false;
                do
                {
                    // Pops in reverse push order: x, then y, then z.
                    int ix = search_stack[--stack_ptr];
                    int iy = search_stack[--stack_ptr];
                    iz = search_stack[--stack_ptr];
                    // Masking with 4095 drops the flag bits, so a voxel that is already queued
                    // still yields its inverted value.
                    int cur_val = data[iz][iy * vxsize + ix] & 4095;
                    pass2 = false;
                    // A voxel is accepted if it is at or above the seed value or less than 300
                    // below it; with seed 3600, values from 3301 up are accepted.
                    int d = cur_val - seed_val;
                    if( d < 0 )
                    {
                        d *= -1;
                        if( d < m_GlobalThreshold )
                            pass2 = true;
                    }
                    else
                        pass2 = true;

                    if( pass2 )
                    {
                        data[iz][iy * vxsize + ix] = (short) ( cur_val | ( 1 << 14 ) );
                        marked++;
                        // Neighbours are pushed only inside the material box. The lower bounds use
                        // a strict >, so the minimum slice, row and column themselves are never
                        // pushed.
                        if( iz + 1 < maxz && ( data[iz + 1][iy * vxsize + ix] & ( 15 << 12 ) ) == 0 )
                        {
                            data[iz + 1][iy * vxsize + ix] |= ( 1 << 12 );
                            search_stack[stack_ptr++] = iz + 1;
                            search_stack[stack_ptr++] = iy;
                            search_stack[stack_ptr++] = ix;
                        }
                        if( iz - 1 > minz && ( data[iz - 1][iy * vxsize + ix] & ( 15 << 12 ) ) == 0 )
                        {
                            data[iz - 1][iy * vxsize + ix] |= ( 1 << 12 );
                            search_stack[stack_ptr++] = iz - 1;
                            search_stack[stack_ptr++] = iy;
                            search_stack[stack_ptr++] = ix;
                        }
                        if( iy + 1 < maxy && ( data[iz][( iy + 1 ) * vxsize + ix] & ( 15 << 12 ) ) == 0 )
                        {
                            data[iz][( iy + 1 ) * vxsize + ix] |= ( 1 << 12 );
                            search_stack[stack_ptr++] = iz;
                            search_stack[stack_ptr++] = iy + 1;
                            search_stack[stack_ptr++] = ix;
                        }
                        if( iy - 1 > miny && ( data[iz][( iy - 1 ) * vxsize + ix] & ( 15 << 12 ) ) == 0 )
                        {
                            data[iz][( iy - 1 ) * vxsize + ix] |= ( 1 << 12 );
                            search_stack[stack_ptr++] = iz;
                            search_stack[stack_ptr++] = iy - 1;
                            search_stack[stack_ptr++] = ix;
                        }
                        if( ix + 1 < maxx && ( data[iz][iy * vxsize + ix + 1] & ( 15 << 12 ) ) == 0 )
                        {
                            data[iz][iy * vxsize + ix + 1] |= ( 1 << 12 );
                            search_stack[stack_ptr++] = iz;
                            search_stack[stack_ptr++] = iy;
                            search_stack[stack_ptr++] = ix + 1;
                        }
                        if( ix - 1 > minx && ( data[iz][iy * vxsize + ix - 1] & ( 15 << 12 ) ) == 0 )
                        {
                            data[iz][iy * vxsize + ix - 1] |= ( 1 << 12 );
                            search_stack[stack_ptr++] = iz;
                            search_stack[stack_ptr++] = iy;
                            search_stack[stack_ptr++] = ix - 1;
                        }
                        if( stack_ptr > maxiest_ptr )
                            maxiest_ptr = stack_ptr;
                        if( stack_ptr > stack_size_max )
                        {
                            RxLogWriter.LOG.debug( "RegionGrow:stack overflow" );
                            break; // from do loop
                        }
                    }
                    else
                        data[iz][iy * vxsize + ix] |= ( 2 << 12 );
                    // c counts processed voxels and stops the loop at the volume size, whether or
                    // not the stack is empty.
                    c++;

                } while( stack_ptr > 0 && c < zxysize );

                if( c == zxysize )
                    RxLogWriter.LOG.debug( "RegionGrow:grew all voxels?" );
            }
            RxLogWriter.LOG.debug( "RegionGrow:maxiest stack:" + maxiest_ptr + ":marked:" + marked );

            // anti alias edge
            marked = 0;
            // Anti-aliasing covers the material slice range plus three slices on each side,
            // clamped to the volume.
            int minzz = totalminz - 3;
            if( minzz < 0 )
                minzz = 0;
            int maxzz = totalmaxz + 3;
            if( maxzz > zs )
                maxzz = zs;
            int nbs = 4;
            int nbss = ( nbs * 2 + 1 ); // slab thickness
            // Ring buffer of nine per-column counts of accepted voxels, each count taken over a
            // 9x9 block of slices and rows. Each x step adds column x + nbs + 1 and overwrites the
            // oldest entry once the buffer has wrapped. Columns past the edge count as 0.
            int[] slabsums = new int[nbss];
            int slabsumpos = 0;
            for( int z = minzz; z < maxzz; z++ )
            {
                int zzlow = z - nbs;
                int zzhig = z + nbs;
                for( int y = 0; y < ys; y++ )
                {
                    int yoffs = y * xs;
                    int yylow = y - nbs;
                    int yyhig = y + nbs;
                    for( int i = 0; i < nbss; i++ )
                        slabsums[i] = 0;
                    slabsumpos = 0;
                    // Fills the first nbs + 1 entries with columns 0 to 4 before sliding starts,
                    // so slabsumpos begins at 5.
                    for( int x = 0; x <= nbs; x++ )
                    {
                        // left side
                        int count = 0;
                        for( int zz = zzlow; zz <= zzhig; zz++ )
                        {
                            if( zz >= 0 && zz < zs )
                            {
                                for( int yy = yylow; yy <= yyhig; yy++ )
                                {
                                    if( yy >= 0 && yy < ys )
                                    {
                                        if( ( data[zz][yy * xs + x] & ( 1 << 14 ) ) != 0 )
                                            count++;
                                    }
                                }
                            }
                        }
                        slabsums[slabsumpos] = count;
                        slabsumpos++;
                    }
                    for( int x = 0; x < xs; x++ )
                    {
                        {
                            int count = 0;
                            int xx = x + nbs + 1;
                            if( xx < xs )
                            {
                                for( int zz = zzlow; zz <= zzhig; zz++ )
                                {
                                    if( zz >= 0 && zz < zs )
                                    {
                                        for( int yy = yylow; yy <= yyhig; yy++ )
                                        {
                                            if( yy >= 0 && yy < ys )
                                            {
                                                if( ( data[zz][yy * xs + xx] & ( 1 << 14 ) ) != 0 )
                                                    count++;
                                            }
                                        }
                                    }
                                }
                            }
                            slabsums[slabsumpos] = count;
                            slabsumpos++;
                            if( slabsumpos >= nbss )
                                slabsumpos = 0;
                        }
                        int count = 0;
                        for( int i = 0; i < nbss; i++ )
                            count += slabsums[i];
                        // Any accepted voxel in the summed block sets bit 15 on the current voxel,
                        // which widens the grown surface by a margin.
                        if( count > 0 )
                        {
                            short v = data[z][yoffs + x];
                            // Setting bit 15 makes the short negative, so later tests must mask
                            // bits rather than compare values.
                            data[z][yoffs + x] = (short) ( v | ( 1 << 15 ) );
                        }
                    }
                }
                if( z % 2 == 0 )
                    RxLogWriter.LOG.debug( "." );
            }
            RxLogWriter.LOG.debug( "!" );

            // Flagged voxels keep their inverted value minus 2000, floored at 0, e.g. 3600 becomes
            // 1600 and 1500 becomes 0. Every other voxel in the range is cleared, which also
            // removes the flag bits.
            for( int z = minzz; z < maxzz; z++ )
            {
                for( int y = 0; y < ys; y++ )
                {
                    int yoffs = y * xs;
                    for( int x = 0; x < xs; x++ )
                    {
                        short v = data[z][yoffs + x];
                        if( ( v & ( 1 << 15 ) ) != 0 )
                        {
                            int iv = ( v & 4095 ) - 2000;
                            if( iv < 0 )
                                iv = 0;
                            data[z][yoffs + x] = (short) iv;
                        }
                        else
                            data[z][yoffs + x] = (short) 0;
                    }
                }
            }

            // The rotated copy is a separate image, so its slices are copied array by array into
            // the current image that the renderer displays.
            if( !usecurrent )
            {
                final short[][] odata = m_ImageController.getCImage().getRawImage().getData16();
                for( int i = 0; i < odata.length; i++ )
                    System.arraycopy( data[i], 0, odata[i], 0, data[i].length );
            }

            m_UI.resetView();

            // Renderer and threshold updates are queued on the Swing event thread, so they run
            // after this method returns and the dialog has been disposed.
            SwingUtilities.invokeLater( new Runnable()
            {

                public void run()
                {
                    RayTracingPanel rt = m_UI.m_Img3DModule.getRayTracingPanel();
                    if( rt != null )
                        rt.setThresholdMarked( false );
                    // The marked-threshold overlay is turned off and the render threshold is set
                    // to 1000 on both the controller and the renderer panel, which then redraws.
                    m_ImageController.setRendThreshold( 0, 1000 );
                    m_UI.m_RendererPanel.setThreshold( 1000, true );
                    m_UI.m_RendererPanel.update();
                }

            } );

        }
        catch( Exception ex )
        {
            // Any exception is logged and shown with its message. The finally block still restores
            // the cursor, and the dialog is disposed either way.
            RxLogWriter.LOG.error( ex );
            JOptionPane.showMessageDialog( this, ex.getMessage(), "Error Generating Digital Cast", JOptionPane.ERROR_MESSAGE );
        }
        finally
        {
            setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
        }

        dispose();
    }
}
