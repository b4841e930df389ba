package sellemex.tools;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BandedSampleModel;
import java.awt.image.BufferedImage;
import java.awt.image.ByteLookupTable;
import java.awt.image.DataBufferUShort;
import java.awt.image.LookupOp;
import java.awt.image.LookupTable;
import java.awt.image.Raster;
import java.awt.image.ShortLookupTable;
import java.awt.image.WritableRaster;

import ralradex.tools.RxLogWriter;

/**
 * Filter image content for ceph-views in order to cut off the wedge.
 *<p/>
 * This filter looks for the edges of the wedge
 * and brightens the image over the wedge area with a smooth
 * transition, leaving the rest of the image unchanged.
 *
 */
public class CephFilter
{
    /**
     * Shared tables that each apply call refills just before using them, so they hold the gamma of
     * the latest call. 65536 entries cover every unsigned 16-bit sample, and 256 cover every byte.
     */
    static LookupTable m_LookupTable16 = new ShortLookupTable(0, new short[65536]);
    static LookupTable m_LookupTable8 = new ByteLookupTable(0, new byte[256]);
    
    /**
     * Find the wedge of a ceph
     * @param bi source image of a ceph
     * @param nEdgeLim1 minimum gray level difference for an edge
     * @param wedges the wedges' edge points
     * @return boolean true if a wedge (one or two) could be found
     *         false if no wedge could be found
     */
    public static boolean findCephWedge8(BufferedImage bi, int nEdgeLim1,int wedges[])
    {
        // The array needs room for two results. wedges[0] and wedges[1] are written only when both
        // edges are found; otherwise the array is left as passed.
        if( wedges != null && wedges.length >= 2 )
        {
            int[] nMinMax;
            int nWedgeLeft = -1;
            int nWedgeRight = -1;
    
            Dimension sizeImage = new Dimension( bi.getWidth(), bi.getHeight() );
            byte[] image = ImageTools.getContiguousArray8( bi );
            
            short  nWhiteCnt;
            // The 12 bit limit 2000 of findCephWedge16 brought to 8 bits (2000 >> 4).
            short  nWhiteMargLim = 125;
            
            // The top and bottom 200 rows are never scanned, and YEnd keeps the nY+1 and nY+2
            // reads of the 3x1 window inside the image. With 400 rows or fewer the row loops do
            // not run, and the method returns false.
            int YStart = 200;
            int YEnd   = sizeImage.height-200;
            // The right edge is searched from width-30 down to just above 3/4 of the width. For
            // width 2000 that is columns 1970 down to 1501. Staying above 3/4 keeps the nAddr-10
            // reads inside the row.
            int XLeft  = sizeImage.width / 2;
            int XRight = sizeImage.width - 30;
    
            int nAddr;
            int nVal;
            int nY;
            int nX;
            int nDiff;
            
            int nMaxX = XLeft;
            int nValEdge1 = 0;
            int nY1 = 0;
            int nY2 = 0;
    
            //------------------------
            // Right Edge
            //------------------------
    
            // Find maximum x where no white pixels are found!
            nMaxX = XRight;
            // Walk left from XRight while each column holds at most 20 pixels above nWhiteMargLim.
            // nMaxX ends at the leftmost column of that run, or stays at XRight when the first
            // column already fails.
            for( nX = XRight; nX>XLeft+sizeImage.width/4; nX -- )
            {
                nAddr = YStart*sizeImage.width + nX;
                nWhiteCnt = 0;
                
                for( nY = YStart; nY<YEnd; nY++ )
                {
                    nVal = image[nAddr] & 0xFF;
                    
                    if( nVal>nWhiteMargLim )
                    {
                        nWhiteCnt ++;
                    }
                    nAddr += sizeImage.width;
                }
                
                // Die Anzahl der weissen Pixel ist klein genug
                if( nWhiteCnt <= 20 )
                {
                    nMaxX = nX;
                }
                else
                {
                    break;
                }
            }
    
            // Now we shaft from this position to the left/center to find a vertical edge
            XRight = nMaxX;
            
            nMaxX = XLeft;
            // For each row, scan left for the first x whose pixel 10 columns further left is
            // brighter by more than nEdgeLim1, on this row and the next two. A hit counts only
            // when it lies right of all earlier hits, so nMaxX ends as the rightmost edge over all
            // rows.
            for( nY = YStart; nY<YEnd; nY ++ )
            {
                
                nAddr = nY*sizeImage.width + XRight;
                for( nX = XRight; nX > XLeft+sizeImage.width/4; nX-- )
                {
                    //the values from a 3x1 vertical profile window
                    int nVal1 = image[nAddr] & 0xFF;
                    int nVal2 = image[nAddr+sizeImage.width] & 0xFF;
                    int nVal3 = image[nAddr+2*sizeImage.width] & 0xFF;
                    
                    //the vertical profile window is shifted 10 pixels beyond the current x
                    int nVal4 = image[nAddr-10] & 0xFF;
                    int nVal5 = image[nAddr-10+sizeImage.width] & 0xFF;
                    int nVal6 = image[nAddr-10+2*sizeImage.width] & 0xFF;
    
                    // Has beyond this possible edge x a higher gray level?
                    if( (nVal4-nVal1)>nEdgeLim1 && (nVal5-nVal2)>nEdgeLim1 && (nVal6-nVal3)>nEdgeLim1 )
                    {
                        if( nX > nMaxX )
                        {
                            nMaxX = nX;
                            nWedgeRight = nX;
                            // This is the gray level at the right edge. The left-edge refinement
                            // below requires its candidate to exceed this level by more than
                            // nEdgeLim1.
                            nValEdge1 = image[nAddr] & 0xFF;
    
                            nY1 = nY;
    
                            break;
                        }
                    }
                    nAddr--;
                } // for
            } // for
    
            // Without a right edge the left search has no anchor, so wedges is left unchanged.
            if( nWedgeRight < 0 )
            {
                return false;
            }
    
            //------------------------
            // Left Edge
            //------------------------
    
            XRight = nMaxX-20;
            // The left edge is sought in a band that starts 20 pixels left of the right edge and
            // reaches a third of the width further left. Width 2000 and right edge 1800 give
            // columns 1114 to 1780. The clamp at 5 keeps the nAddr-5 reads inside the row.
            XLeft  = XRight - sizeImage.width/3;
            
            if( XLeft < 5 )
            {
                XLeft = 5;
            }
    
            // Find the appropriate y range for the ROI
            YStart = sizeImage.height/2;
                                    
            nMaxX = XLeft;
    
            // The ROI is the lower half of that band, from row height/2 to YEnd. Its maximum sets
            // the brightness threshold below.
            Rectangle sizeROI = new Rectangle();
            sizeROI.x = XLeft;
            sizeROI.y = YStart;
            sizeROI.width = XRight-XLeft;
            sizeROI.height = YEnd-YStart;
            
            nMinMax = new int[2];
            nMinMax = ImageStatistics.getMinMaxROI( image, sizeImage, sizeROI);
            
            // A pixel counts as very bright above 70% of the ROI maximum. For example, a maximum
            // of 200 gives 140.
            short nEdgeLim2 = (short) (nMinMax[1] * 0.7);
    
            // Per row, scan left from XRight for the first x where this pixel, the pixel 5 columns
            // left, and that pixel's neighbours 2 rows above and below all exceed nEdgeLim2.
            // Starting at height/2 keeps the row-2 reads inside the image. The rightmost hit over
            // all rows wins, and nY2 records its row.
            for( nY = YStart; nY<YEnd; nY++ )
            {   
                nAddr = nY*sizeImage.width + XRight;
                
                for( nX = XRight; nX>XLeft; nX--)
                {   // Wenn die ersten drei Pixel sehr hell sind,
                    // dann ist nX  eine Grenze nach links
    
                    nVal = image[nAddr] & 0xFF;

                    int nVal2 = image[nAddr-5] & 0xFF;
                    
                    // Hier ein Fenster 3x1 zur Berechnung des 
                    // vertikalen Intensitäts-Profils

                    int nVal3 = image[nAddr-5-2*sizeImage.width] & 0xFF;
                    int nVal4 = image[nAddr-5+2*sizeImage.width] & 0xFF;
                    
                    if( nVal>nEdgeLim2 && nVal2>nEdgeLim2 && nVal3>nEdgeLim2 && nVal4>nEdgeLim2 )
                    {
                        if( nX > nMaxX )
                        {
                            nMaxX = nX;
                            nWedgeLeft = nX;
                            nY2 = nY;

                            break;
                        }
                    }
                    
                    nAddr--;
                }
            }

            boolean bEdgeFound = false;
            
            // Both edges are required, so a missing left edge returns false even though a right
            // edge was found.
            if( nWedgeLeft < 0 )
            {
                return false;
            }
    
            // Try to find a better edge (beyond the first very bright one)
    
            // Find the lefthand edge on the left wedge
            XLeft = nMaxX;
            // Along row nY2, move right from the bright edge to the first x that is more than
            // nEdgeLim1 brighter than the pixel 10 to its right, while that pixel stays more than
            // nEdgeLim1 above nValEdge1. If no such x appears before XRight, the bright edge is
            // kept.
            nAddr = nY2*sizeImage.width + nMaxX;
            int nVal1, nVal2;
    
            for( nX = XLeft; nX < XRight; nX ++ )
            {
                nVal1 = image[nAddr] & 0xFF;
                nVal2 = image[nAddr + 10] & 0xFF;
                nDiff = nVal1 - nVal2;
    
                if( nDiff>nEdgeLim1 && (nVal2-nValEdge1)>nEdgeLim1 )
                {
                    nMaxX = nX;
                    nWedgeLeft = nX;
                    bEdgeFound = true;
                    break;
                }
    
                nAddr++;
            }
        
            if( bEdgeFound )
            {
                XLeft = nMaxX;
                // Slide at most 10 pixels further right while each step drops by no more than 5
                // gray levels, and stop before the first larger drop. A larger drop at the first
                // step keeps the found edge.
                nAddr = nY2*sizeImage.width + nMaxX;
    
                for( nX = XLeft; nX < XLeft+10; nX++ )
                {
                    nVal1 = image[nAddr] & 0xFF;
                    nVal2 = image[nAddr+1] & 0xFF;
                    nDiff = nVal1 - nVal2;
    
                    if( nDiff > 5 )
                    {
                        break;
                    }
                    
                    nMaxX = nX;
                    nWedgeLeft = nX;
                    nAddr++;
                }
            }
    
            // wedges[0] mirrors the wedge width to the left of the left edge. For example, left
            // 1500 and right 1800 give 1200. The value can be negative for wide wedges.
            wedges[0] = nWedgeLeft - (nWedgeRight-nWedgeLeft);
            wedges[1] = nWedgeRight;
        }
        else
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * cut the wedge from a ceph image
     * @param biSrc source image
     * @param biDst destination image
     * @param nWedgeLeft left edge of the wedge
     * @param nWedgeRight right edge of the wedge
     * @param gamma gamma of the lookup table
     * @param left true if the wedge is processed towards the left side
     */
    public static void cephWedgeApplyWithLevels8(BufferedImage biSrc,BufferedImage biDst,int nWedgeLeft,int nWedgeRight,double gamma,boolean left)
    {
        Dimension sizeImage = new Dimension( biSrc.getWidth(), biSrc.getHeight() );
        byte[] image = ImageTools.getContiguousArray8( biSrc );
        
        //-------------------
        //create new LUT and apply to imported image data
        Lut.calcLut8(m_LookupTable8,false,0,255,gamma);
        // The whole image is first mapped through the gamma table. The loops below then restore or
        // blend each column against the source.
        LookupOp m_LookupOp = new LookupOp(m_LookupTable8,null);
        biDst = m_LookupOp.filter(biSrc,biDst);
        
        byte[] procImage = ImageTools.getContiguousArray8( biDst );
        
        //-------------------
        //copy the image data outside the wedge unchanged
        int startX = left ? nWedgeRight : 0;
        // Columns beyond the wedge on the kept side are restored from the source: from nWedgeRight
        // to the border when left is true, otherwise from 0 up to nWedgeLeft. No clamping is done
        // here, so these edges must not exceed the image width.
        int stopX = left ? sizeImage.width : nWedgeLeft;
        int addr;
        double d = 0;
        double d1 = 0;
        
        for(int x = startX;x<stopX;x++)
        {
            addr = x;
            for(int y = 0;y<sizeImage.height;y++)
            {
                procImage[addr] = image[addr];
                addr += sizeImage.width;
            }
        }
        
        //-------------------
        // brighten the wedge
        startX = left ? nWedgeRight : nWedgeLeft;
        stopX = left ? 0 : sizeImage.width;
        // The blend walks away from the kept side: leftwards from nWedgeRight when left is true,
        // otherwise rightwards from nWedgeLeft to the right border.
        int incrementX = left ? -1 : 1;
        double e = Math.exp(1);
        double range = nWedgeRight - nWedgeLeft;
        boolean doCalc = true;
        
        for(int x = startX;x != stopX;x += incrementX)
        {
            addr = x;
            // The weight is recomputed only between the edges, or up to nWedgeRight when left is
            // false. Past that point d1 keeps its last value, so the far part of the wedge gets a
            // constant blend.
            doCalc = (!left && x <= nWedgeRight) || (left && x <= nWedgeRight && x>= nWedgeLeft);
            
            if(doCalc)
            {
                if(left)
                {
                    d = ((nWedgeRight-x))/range;
                    d = 1-d;
                }
                else
                {
                    d = ((nWedgeRight-x))/range;
                }
                // d1 = 1 - exp(-(e - e*s)), where s is 1 at the edge next to the kept columns and
                // 0 at the other edge. s=1 gives 0 (no brightening), s=0.5 gives about 0.743, and
                // s=0 gives about 0.934. Equal edges make s NaN, and the integer cast below turns
                // NaN*diff into 0, which leaves the source pixel.
                d = e-(d*e);
                d = Math.exp(-d);
                d1 = 1 - d;
            }
            
            for(int y = 0;y<sizeImage.height;y++)
            {
                int cX = image[addr] & 0xFF;
                int diff = (procImage[addr] & 0xFF) - (image[addr] & 0xFF);
                
                // Only a gain is blended in: the result is the source plus d1 times the table's
                // gain, capped at 255. Source 100, table 180 and d1 0.5 give 140. Where the table
                // does not brighten, the source value is kept.
                if(diff>0)
                {
                    diff = (int)(d1*diff);
                    if(cX+diff <= 255)
                    {
                        procImage[addr] = (byte)(cX+diff);
                    }
                    else
                    {
                        procImage[addr] = (byte)255;
                    }
                }
                else
                {
                    procImage[addr] = (byte)(cX);
                }
                addr += sizeImage.width;
            }
        }
        
        // procImage is wrapped as a gray image and its data copied into biDst.
        BufferedImage tmp = ImageTools.createGrayscaleImage( sizeImage.width, sizeImage.height, procImage );
        ImageTools.copyImageData8( tmp, biDst );
    }
    
    /**
     * Find the wedge of a ceph
     * @param bi source image of a ceph
     * @param nEdgeLim1 minimum gray level difference for an edge
     * @param wedges the wedges' edge points
     * @return boolean true if a wedge (one or two) could be found
     *         false if no wedge could be found
     */
    public static boolean findCephWedge16(BufferedImage bi, int nEdgeLim1,int wedges[])
    {
        // This is the same search as findCephWedge8 on 16-bit samples, with the same rules for the
        // wedges array, the 200-row margins and the return value.
        if( wedges != null && wedges.length >= 2 )
        {
            int[] nMinMax;
            int nWedgeLeft = -1;
            int nWedgeRight = -1;
            
            Dimension sizeImage = new Dimension( bi.getWidth(), bi.getHeight() );
            // Unlike the 8-bit variant, samples are used as signed shorts with no & 0xFFFF mask,
            // and thresholds such as nWhiteMargLim apply to those raw values.
            short[] image = ImageTools.getContiguousArray16( bi );
            
            short  nWhiteCnt;
            short  nWhiteMargLim = 2000;
            
            int YStart = 200;
            int YEnd   = sizeImage.height-200;
            int XLeft  = sizeImage.width / 2;
            int XRight = sizeImage.width - 30;
            
            int nAddr;
            int nY;
            int nX;
            
            int nMaxX = XLeft;
            short nValEdge1 = 0;
            int nY1 = 0;
            int nY2 = 0;
            
            //------------------------
            // Right Edge
            //------------------------
            
            // When no bright pixels are found, this is the right edge
            nMaxX = XRight;
            for( nX = XRight; nX>XLeft+sizeImage.width/4; nX -- )
            {
                nAddr = YStart*sizeImage.width + nX;
                nWhiteCnt = 0;
                
                for( nY = YStart; nY<YEnd; nY++ )
                {
                    if( image[nAddr] > nWhiteMargLim )
                    {
                        nWhiteCnt ++;
                    }
                    
                    nAddr += sizeImage.width;
                }
                
                // The count of white pixels is small enough
                if( nWhiteCnt <= 20 )
                {
                    nMaxX = nX;
                }
                else
                {
                    break;
                }
            }
            
            // Now we shaft from this position to the left/center to find a vertical edge
            XRight = nMaxX;
            
            nMaxX = XLeft;
            for( nY = YStart; nY<YEnd; nY ++ )
            {
                
                nAddr = nY*sizeImage.width + XRight;
                for( nX = XRight; nX > XLeft+sizeImage.width/4; nX-- )
                {
                    //the values from a 3x1 vertical profile window
                    int nVal1 = image[nAddr];
                    int nVal2 = image[nAddr+sizeImage.width];
                    int nVal3 = image[nAddr+2*sizeImage.width];
                    
                    //the vertical profile window is shifted 10 pixels beyond the current x
                    int nVal4 = image[nAddr-10];
                    int nVal5 = image[nAddr-10+sizeImage.width];
                    int nVal6 = image[nAddr-10+2*sizeImage.width];
                    
                    // Has beyond this possible edge x a higher gray level?
                    if( (nVal4-nVal1)>nEdgeLim1 && (nVal5-nVal2)>nEdgeLim1 && (nVal6-nVal3)>nEdgeLim1 )
                    {
                        if( nX > nMaxX )
                        {
                            nMaxX = nX;
                            nWedgeRight = nX;
                            nValEdge1 = image[nAddr];
                            
                            nY1 = nY;
                            
                            break;
                        }
                    }
                    nAddr--;
                } // for
            } // for
            
            if( nWedgeRight < 0 )
            {
                return false;
            }
            
            //------------------------
            // Left Edge
            //------------------------
            
            XRight = nMaxX-20;
            XLeft  = XRight - sizeImage.width/3;
            
            if( XLeft < 5 )
            {
                XLeft = 5;
            }
            
            // Find the appropriate y range for the ROI
            YStart = sizeImage.height/2;
            
            nMaxX = XLeft;
            
            Rectangle sizeROI = new Rectangle();
            sizeROI.x = XLeft;
            sizeROI.y = YStart;
            sizeROI.width = XRight-XLeft;
            sizeROI.height = YEnd-YStart;
            
            nMinMax = new int[2];
            nMinMax = ImageStatistics.getMinMaxROI( image, sizeImage, sizeROI);
            
            short nEdgeLim2 = (short) (nMinMax[1] * 0.7);
            
            for( nY = YStart; nY<YEnd; nY++ )
            {
                nAddr = nY*sizeImage.width + XRight;
                
                for( nX = XRight; nX>XLeft; nX--)
                {
                    // When the first three pixels are very bright, 
                    // nX is the value of the left boundary of the wedge
                    
                    int nVal = image[nAddr];
                    int nVal2 = image[nAddr-5];
                    
                    //Here is a 3x1 window to calculate the vertical brightness profile
                    int nVal3 = image[nAddr-5-2*sizeImage.width];
                    int nVal4 = image[nAddr-5+2*sizeImage.width];
                    
                    if( nVal>nEdgeLim2 && nVal2>nEdgeLim2 && nVal3>nEdgeLim2 && nVal4>nEdgeLim2 )
                    {
                        if( nX > nMaxX )
                        {
                            nMaxX = nX;
                            nWedgeLeft = nX;
                            nY2 = nY;
                            
                            break;
                        }
                    }
                    
                    nAddr--;
                }
            }
            
            boolean bEdgeFound = false;
            
            if( nWedgeLeft < 0 )
            {
                return false;
            }
            
            // Try to find a better edge (beyond the first very bright one)
            
            // Find the lefthand edge on the left wedge
            XLeft = nMaxX;
            nAddr = nY2*sizeImage.width + nMaxX;
            int nVal1, nVal2;
            
            for( nX = XLeft; nX < XRight; nX ++ )
            {
                nVal1 = image[nAddr];
                nVal2 = image[nAddr + 10];
                
                if( (nVal1-nVal2)>nEdgeLim1 && (nVal2-nValEdge1)>nEdgeLim1 )
                {
                    nMaxX = nX;
                    nWedgeLeft = nX;
                    bEdgeFound = true;
                    break;
                }
                
                nAddr++;
            }
            
            if( bEdgeFound )
            {
                XLeft = nMaxX;
                nAddr = nY2*sizeImage.width + nMaxX;
                
                nX = XLeft;
                // This is the same slope extension as the 8-bit variant: at most 10 steps, each
                // dropping by no more than 5.
                for( ; nX < XLeft+10; nAddr++ , nX++)
                {
                    if( (image[nAddr]-image[nAddr+1]) <= 5 )
                    {
                        nMaxX = nX;
                        nWedgeLeft = nX;
                    }
                    else
                    {
                        break;
                    }
                }
            }
            
            wedges[0] = nWedgeLeft - (nWedgeRight-nWedgeLeft);
            wedges[1] = nWedgeRight;
        }
        else
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * cut the wedge from a ceph image
     * @param biSrc source image
     * @param biDst destination image
     * @param nWedgeLeft left edge of the wedge
     * @param nWedgeRight right edge of the wedge
     * @param gamma gamma of the lookup table
     * @param left true if the wedge is processed towards the left side
     */
    public static void cephWedgeApplyWithLevels16(BufferedImage biSrc,BufferedImage biDst,int nWedgeLeft,int nWedgeRight,double gamma,boolean left)
    {
        Dimension sizeImage = new Dimension( biSrc.getWidth(), biSrc.getHeight() );
        short[] image = ImageTools.getContiguousArray16( biSrc );
        
        //-------------------
        //create new LUT and apply to imported image data
        Lut.calcLut(m_LookupTable16,false,0,4095,gamma,4095);
        // The table limits 0 and 4095 match the 4095 cap applied in the blend loop below.
        LookupOp m_LookupOp = new LookupOp(m_LookupTable16,null);
        biDst = m_LookupOp.filter(biSrc,biDst);
        
        short[] procImage = ImageTools.getContiguousArray16( biDst );
        int strideSrc = ImageTools.getScanlineStride(biSrc);
        int strideDst = ImageTools.getScanlineStride(biDst);
        
        // redraw the source into a compatible image so both share the same scan line layout
        if(strideSrc != strideDst)
        {
            RxLogWriter.LOG.debug("CephFilter:cephWedgeApplyWithLevels16:source and destination images have different scan line strides:src:"+strideSrc+":dst:"+strideDst);
            
            // Both arrays are indexed as x + y*width below, so their rows must line up. The
            // strides are logged again after the redraw for comparison.
            BufferedImage biSrc2 = ImageTools.createCompatibleImage(biSrc
                                                                    ,sizeImage.width
                                                                    ,sizeImage.height
                                      );
            Graphics2D gs = biSrc2.createGraphics();
            gs.drawImage(biSrc,0,0,null);
            gs.dispose();
            image = ImageTools.getContiguousArray16( biSrc2 );
            
            // From here on the redrawn image is used, including its color model for the result.
            biSrc = biSrc2;
            
            strideSrc = ImageTools.getScanlineStride(biSrc);
            strideDst = ImageTools.getScanlineStride(biDst);
            
        
            RxLogWriter.LOG.debug("CephFilter:cephWedgeApplyWithLevels16:new strides:src:"+strideSrc+":dst:"+strideDst);
        }
        //-------------------
        //copy the image data outside the wedge unchanged
        int startX = left ? nWedgeRight : 0;
        int stopX = left ? sizeImage.width : nWedgeLeft;
        int addr;
        double d = 0;
        double d1 = 0;
        
        RxLogWriter.LOG.debug("startX:"+startX+":stopX:"+stopX+":image width:"+sizeImage.width+":image height:"+sizeImage.height+":wedgeRight:"+nWedgeRight+":wedgeLeft:"+nWedgeLeft+":left:"+left);
        
        // Unlike the 8-bit variant, startX is clamped to 0..width-1 and stopX to 0..width.
        // Out-of-range edges then shorten or empty the copy loop instead of indexing outside the
        // arrays.
        if(startX >= sizeImage.width)
        {
            startX = sizeImage.width - 1;
        }
        if(startX < 0)
        {
            startX = 0;
        }
        if(stopX > sizeImage.width)
        {
            stopX = sizeImage.width;
        }
        if(stopX < 0)
        {
            stopX = 0;
        }
        
        for(int x = startX;x<stopX;x++)
        {
            addr = x;
            for(int y = 0;y<sizeImage.height;y++)
            {
                procImage[addr] = image[addr];
                addr += sizeImage.width;
            }
        }
        
        //-------------------
        // brighten the wedge
        startX = left ? nWedgeRight : nWedgeLeft;
        stopX = left ? 0 : sizeImage.width;
        int incrementX = left ? -1 : 1;
        
        // The blend range gets the same clamp. With left true and startX clamped to 0, the loop is
        // empty because startX already equals stopX.
        if(startX >= sizeImage.width)
        {
            startX = sizeImage.width - 1;
        }
        if(startX < 0)
        {
            startX = 0;
        }
        if(stopX > sizeImage.width)
        {
            stopX = sizeImage.width;
        }
        if(stopX < 0)
        {
            stopX = 0;
        }
        
        double e = Math.exp(1);
        // Weights use the unclamped edges, so the curve keeps its shape when part of the wedge
        // lies outside the image.
        double range = nWedgeRight - nWedgeLeft;
        boolean doCalc = true;
        
        for(int x = startX;x != stopX;x += incrementX)
        {
            addr = x;
            doCalc = (!left && x <= nWedgeRight) || (left && x <= nWedgeRight && x>= nWedgeLeft);
            
            if(doCalc)
            {
                if(left)
                {
                    d = ((nWedgeRight-x))/range;
                    d = 1-d;
                }
                else
                {
                    d = ((nWedgeRight-x))/range;
                }
                d = e-(d*e);
                d = Math.exp(-d);
                d1 = 1 - d;
            }
            
            for(int y = 0;y<sizeImage.height;y++)
            {
                int cX = image[addr] & 0xFFFF;
                // The difference uses the signed short values, and the blended result is capped at
                // 4095 after the cast.
                int diff = (procImage[addr]) - (image[addr]);
                
                if(diff>0)
                {
                    // For example, source 1000, table 3000 and d1 0.5 give 2000.
                    diff = (short)(d1*diff);
                    procImage[addr] = ((short)(cX+diff));
                    
                    if(procImage[addr] > 4095)
                    {
                        procImage[addr] = 4095;
                    }
                }
                else
                {
                    procImage[addr] = ((short)(cX));
                }
                addr += sizeImage.width;
            }
        }		
        
        // The DataBufferUShort wraps procImage directly. A single-band banded layout with the
        // source color model makes tmp a width x height image for copyImageData16.
        DataBufferUShort dbuf = new DataBufferUShort(procImage, sizeImage.width*sizeImage.height, 0);
        int numBanks = dbuf.getNumBanks();
        int[] bitMasks = new int[] {0xffff};
    
        BandedSampleModel sampleModel = new BandedSampleModel(1, sizeImage.width, sizeImage.height, numBanks);
        WritableRaster raster = Raster.createWritableRaster(sampleModel, dbuf, null);
    
        BufferedImage tmp = new BufferedImage( biSrc.getColorModel(), raster, false, null );
        ImageTools.copyImageData16( tmp, biDst );
    }
}
