/*
 * Implements two similarity-weighted averaging filters, a 3D one over z slices and a 2D one over a
 * single image, both spread over threads. Sim3D splits the z slices across one thread per
 * available processor. For each voxel, inner3D compares its 3x3x3 neighbourhood with the
 * neighbourhood of every voxel in the search cube, keeps the 20 closest matches and returns a
 * weighted mean. SimilarAveFilter splits image rows across threads, and each thread runs
 * SimilarAveFilterInner5. That method compares 5x5 masks through median5diffs over a square search
 * window and caches the sums in posse_caches, so a pair compared from one side is reused from the
 * other. Both filters give the centre a fixed weight and each match that weight minus a function
 * of its difference.
 */
package sellemex.tools;

import java.util.Arrays;

import ralradex.tools.RxLogWriter;

public class SimFilter {
    long m_totaltime = 0;
    /**
     * Indexed [thread][cache row][x][slot]. It lives on the instance, so arrays allocated by one
     * SimilarAveFilter call are reused by later calls while their row count, width and slot count
     * still match.
     */
    short[][][][] posse_caches; // one match cache per thread

    /** 3D version of the filter, the result is written back into srcdata.
     * @param srcdata - array of 3dz arrays in z line
     * @param xsize
     * @param ysize
     * @param zsize
     */
    int totalzs=0;
    /**
     * Filters the volume in place: srcdata[z] holds one slice, with the voxel at (x,y) at index
     * y*xsize+x. Results go first to newdata and are copied back only after every thread has
     * joined. Work per voxel grows with (2*search_radius+1)^3 candidates, each compared over 27
     * voxels; for search_radius 2 that is 124 candidates and 3348 absolute differences.
     */
    public void Sim3D(final short[][] srcdata, final int xsize, final int ysize, final int zsize, final int search_radius) {

        final int xs;
        final int ys;
        final int zs;
        xs=xsize;
        ys=ysize;
        zs=zsize;
        final short [][]data = srcdata;
        // Each thread writes its own slices of newdata while reading data; writing straight into
        // data would let a thread read neighbour voxels that another thread has already filtered.
        final short [][]newdata = new short[data.length][data[0].length];

        final long st = System.nanoTime();
        long endt = System.nanoTime();

        final int[] putki2 = new int[27];

        int CPUcount = Runtime.getRuntime().availableProcessors();
        Thread[] threads = new Thread[CPUcount];
        int rollo = 30*30*30;
        //data is only read in the threads, each thread writes its own z range of newdata
        for (int t=0;t<CPUcount;t++) {
            // Integer division gives each thread zs/CPUcount slices, and the last thread also
            // takes the remainder. For zs 10 on 4 processors the ranges are 0-2, 2-4, 4-6 and
            // 6-10. When zs is smaller than the processor count, every thread but the last gets an
            // empty range.
            final int zstart = t==0 ? 0: zs /CPUcount*t;
            final int zstop = (t==CPUcount-1) ? zs: zs /CPUcount*(t+1);
            RxLogWriter.LOG.debug("ZSTART:"+zstart+":ZSTOP:"+zstop);
            threads[t] = new Thread(new Runnable() {
                public void run() {
                    // Scratch buffer for the 27-voxel neighbourhood, one per thread so that no two
                    // threads share it.
                    int[] putki = new int[27];
                    for (int z=zstart;z<zstop;z++) {
                        totalzs++;
                        if (totalzs % 5 ==0) {
                            // Every fifth counted slice, the log estimates the remaining seconds
                            // as the average nanoseconds per counted slice times the slices left,
                            // divided by 1e9.
                            long totalt = System.nanoTime() - st;
                            float perz = ((float)totalt) / ((float)totalzs);
                            float rema =( (zs-totalzs) * perz) / 1000000000f;
                            RxLogWriter.LOG.debug("."+totalzs+"/"+zs+":"+rema+" s");
                        }
                        else
                            RxLogWriter.LOG.debug("."+totalzs+"/"+zs);
                        for (int y=0;y<ys;y++)
                            for (int x=0;x<xs;x++) {
                                // The constant 27000 arrives in inner3D as rollo. It is both the
                                // centre voxel's weight and the bound a match sum must stay below
                                // to count.
                                newdata [z]	[y*xs+x] =
                                        inner3D(z,y,x,putki,data, xs,ys,zs,27000,search_radius);
                            }

                    }
                }
            });
            threads[t].start();
        }
        // All threads must finish before the copy-back, because until then some of them are still
        // reading data.
        for (int t=0;t<CPUcount;t++) {
            try {
                threads[t].join();
            } catch (InterruptedException ie) {}
        }

        // Copies each filtered slice over the input, which is how the result reaches the caller.
        for (int z=0;z<zs;z++)
            System.arraycopy(newdata[z], 0, data[z], 0, data[z].length);

    }

    /**
     * Returns the filtered value of one voxel. It first copies the 3x3x3 block around the voxel
     * into putki. It then scores every other voxel within search_radius by the sum of absolute
     * differences between its block and putki, and keeps the 20 lowest scores in ascending order.
     * Finally it averages the voxel with those matches, each weighted by rollo minus its score.
     */
    private short inner3D(int z, int y, int x,
                            int[] putki, short [][]data,
                            int xs, int ys, int zs,
                            int rollo, int search_radius)
    {
        //first build putki
        int put=0;
        ////FILL PUTKI
        int minzz=z-1;
        // putki is filled with z outermost and x innermost, so index (dz+1)*9+(dy+1)*3+(dx+1)
        // holds offset (dx,dy,dz). The candidate comparison below walks its block in the same
        // order.
        int maxzz=z+1;
        int minyy=y-1;
        int maxyy=y+1;
        int minxx=x-1;
        int maxxx=x+1;
        for (int zz=minzz;zz<=maxzz;zz++) {
            for (int yy=minyy;yy<=maxyy;yy++) {
                {
                    {
                        for (int xx=minxx;xx<=maxxx;xx++) {
                            if ((zz < 0) || (zz>=zs) ||
                                    (yy < 0) || (yy>=ys) ||
                                    (xx < 0) || (xx>=xs))
                            { //out of range check
                                // Neighbours outside the volume enter the template as 0.
                                putki[put] = 0;
                            }
                            else
                            {
                                putki[put] = data[zz]	[yy*xs+xx];
                            }
                        put++;
                        }
                    }
                }
            }
        }
        ////FILL PUTKI

        int trackpos = 20;
        // These parallel arrays form the list of the 20 best candidates, lowest sum first.
        // 999999999 marks an empty slot and exceeds rollo, so unused slots get no weight.
        int []minsums = new int[trackpos];
        int []minz = new int[trackpos];
        int []miny = new int[trackpos];
        int []minx = new int[trackpos];
        //initialize mins
        for (int i=0;i<trackpos;i++)
            minsums[i] = 999999999;
        // The search cube is clipped to the volume by the continue statements, so voxels near a
        // face have fewer candidates.
        int rad = search_radius;
        minzz = z-rad;
        maxzz = z+rad;
        minyy = y-rad;
        maxyy = y+rad;
        minxx = x-rad;
        maxxx = x+rad;
        for (int zz=minzz;zz<=maxzz;zz++) {
            if (zz<0) continue;
            if (zz>=zs) continue;
            for (int yy=minyy;yy<=maxyy;yy++) {
                if (yy<0) continue;
                if (yy>=ys) continue;
                for (int xx=minxx;xx<=maxxx;xx++) {
                    if ((xx<0) || (xx>=xs)) continue;
                    // The voxel is not compared with itself; it enters the average separately,
                    // with weight rollo.
                    if ((zz==z)&&(yy==y)&&(xx==x)) continue;
                    int put2=0;
                    int sum=0;
                    //compare the 3x3x3 neighbourhood of the candidate with putki
                    int minzz1 = zz-1;
                    int maxzz1 = zz+1;
                    int minyy1 = yy-1;
                    int maxyy1 = yy+1;
                    int minxx1 = xx-1;
                    int maxxx1 = xx+1;
                    for (int zzz=minzz1;zzz<=maxzz1;zzz++) {
                        for (int yyy=minyy1;yyy<=maxyy1;yyy++) {

                            {
                                {
                                    int yyyxs=yyy*xs;
                                    for (int xxx=minxx1;xxx<=maxxx1;xxx++) {

                                        // A candidate neighbour outside the volume adds nothing to
                                        // sum but still advances put2, which keeps later
                                        // neighbours aligned with putki. Candidates on a face
                                        // therefore sum fewer terms.
                                        if ((zzz < 0) || (zzz>=zs) ||
                                                (yyy < 0) || (yyy>=ys) ||
                                                (xxx < 0) || (xxx>=xs))
                                        { //out of range again?
                                            put2++;
                                            continue;
                                        }

                                        int d = putki[put2]	-	data[zzz]	[yyyxs+xxx] ;
                                        if (d<0) d = -d;
                                        sum += d;
                                        put2++;
                                    }
                                }
                            }
                        }
                    }
                    //got sum
                    for (int i=0;i<trackpos;i++)
                    {
                        // Inserts the sum before the first stored sum that is larger, shifting
                        // later entries down and dropping the last; an equal sum goes after the
                        // existing ones. Example with stored sums 10, 30, 999999999: a sum of 20
                        // lands in slot 1, giving 10, 20, 30.
                        if (sum<minsums[i])
                        {
                            for (int j=trackpos-1;j>i;j--)
                            {
                                minsums[j] = minsums[j-1];
                                minx[j] = minx[j-1];
                                miny[j] = miny[j-1];
                                minz[j] = minz[j-1];
                            }
                            //write track template
                            minsums[i]=sum;
                            minx[i] = xx;
                            miny[i] = yy;
                            minz[i] = zz;
                            break;
                        }
                    }
                }
            }
        }

        //got minz,minx,miny

        long summer = rollo * data[z][y*xs+x];
        // Weighted mean: the voxel has weight rollo and each match has weight rollo minus its sum.
        // With a voxel of 100, rollo 27000 and one match of value 120 with sum 7000, the result is
        // (100*27000 + 120*20000) / (27000 + 20000) = 5100000 / 47000, truncated to 108. With
        // rollo 27000, rollo times any short stays within int range.
        long counter = rollo;
        for (int i=0;i<trackpos;i++)
        {
            long diff = rollo - minsums[i];
            // Matches with a sum of rollo or more, empty slots included, are ignored. So with the
            // positive rollo passed by Sim3D, counter never drops below rollo and the division is
            // never by zero.
            if (diff>0) {
                summer+=(long)data[minz[i]][miny[i]*xs+minx[i]] * diff;
                counter+=diff;
            }
        }
        //put value summer/counter to original

        return (short)(summer / counter);
    }

    /**
     * Filters a w by h image from sdata into ddata. Rows are split across threads, one per
     * processor, or a single thread when use_threading is false. Each thread calls
     * SimilarAveFilterInner5 on its own row band, with its index t selecting its slot in
     * posse_caches. Pixels the inner method does not reach keep whatever ddata already held.
     */
    public void SimilarAveFilter(final short []sdata, final short[]ddata, final int w, final int h, int threshold, final int medianSize, final int mode,
                                    int searchrange, boolean use_threading)
    {

        long totaltime = 0;
        int m_CPUcount = Runtime.getRuntime().availableProcessors();
        if (!use_threading)
            m_CPUcount = 1;
        final long totaltimes[] = new long[m_CPUcount];
        // Each thread gets h/m_CPUcount rows, and the last one also takes the remainder; h 100 on
        // 3 threads gives rows 0-33, 33-66 and 66-100.
        int l = h/m_CPUcount;
        Thread[] ts = new Thread[m_CPUcount];
        // Sized by the thread count of the call; later calls with no more threads reuse the array
        // and its per-thread caches.
        if (posse_caches==null || posse_caches.length<m_CPUcount)
            posse_caches = new short[m_CPUcount][][][];
        for (int c=0;c<m_CPUcount;c++) {
            final int starty = l*c;
            final int stopy = c<m_CPUcount-1 ? starty +l : h;
            final int t = c;
            ts[c] = new Thread(new Runnable() {
                public void run() {
                    // Each thread stores its elapsed nanoseconds in its own slot of totaltimes,
                    // which is read only after the join below.
                    totaltimes[t] = SimilarAveFilterInner5(sdata,ddata,w,h,threshold,starty,stopy,t,medianSize,searchrange);
                }
            });
            ts[c].start();
        }
        for (int c=0;c<m_CPUcount;c++) {
            try {
                ts[c].join();
            }
            catch (InterruptedException ie) {
            }
            // The log reports the mean per-thread time in milliseconds, not wall-clock time.
            totaltime+=totaltimes[c];
        }
        RxLogWriter.LOG.debug("total processing time:"+(float)((totaltime / m_CPUcount) / 1000000.0)+" ms");

    }

    //method using medaina inside
    private long SimilarAveFilterInner5(final short[]sdata, final short[]ddata, final int w, final int h, final int threshold, int starty, int stopy, final int t, final int medianSize, final int searchrange)
    {
        //make a copy of the image
        int []interm = new int[w*h];

        // Filters rows starty to stopy of the image for thread t and returns the nanoseconds spent
        // matching. For each pixel whose 5x5 mask lies inside the image, it compares that mask
        // with the mask of every pixel in a square window of radius searchrange. It keeps the best
        // matches below max_difference and writes the weighted mean of the pixel and its matches
        // into ddata.
        int kernelsize = medianSize;
        int km = kernelsize/2;
        int rollo=kernelsize*kernelsize;
        int medbuf[] = new int[rollo];

        // Window width and derived sizes: for searchrange 3, max_dist_weight is 7, the window
        // holds 49 positions and up to 14 matches are kept.
        int max_dist_weight = searchrange+searchrange+1;
        // Scaled by the mask area, so for medianSize 5 the limit is 2048*25 = 51200. A match must
        // have a smaller difference to be tracked, and the same value is the centre pixel's
        // weight.
        int max_difference=2048; //for filtering out
        max_difference *= (kernelsize*kernelsize);
        int trackpos = max_dist_weight*2;
        int search_posses = max_dist_weight*max_dist_weight;

        int oldstarty = starty;
        int oldstopy = stopy;
        // Only the interior edges of the band are widened, by searchrange+km+1 rows, and then
        // clamped to the image. These widened bounds only decide how much of sdata is copied into
        // interm.
        if (oldstopy < h)
            stopy+=searchrange+km+1;
        if (stopy>h) stopy=h;
        if (oldstarty > 0)
            starty-=searchrange+km+1;
        if (starty<0) starty=0;

        int top=w*h;
        // The copy range widens the band by the same margin again, so interm holds every row that
        // masks in the band and in their search windows can read. Rows outside that range stay 0.
        int starti = (starty-searchrange-km-1)*w;
        if (starti<0) starti=0;
        int stopi = (stopy+searchrange+km+1)*w;
        if (stopi>top) stopi=top;
        for (int i=starti;i<stopi;i++) {
            interm[i] = (int)sdata[i]; //make ok for filtering
        }
        // Per-pixel weighted sums and weight totals. They are sized for the whole image but only
        // touched in this band's rows.
        long []summerimage = new long[w*h];
        long []counterimage = new long[w*h];

        int []mindiff = new int[trackpos];
        int []minx = new int[trackpos];
        int []miny = new int[trackpos];

        int cachehits=0;
        int cachemisses=0;

        // When the band touches the top or bottom of the image, the first or last km rows are
        // skipped because their 5x5 mask would leave the image. Interior band edges are used as
        // given.
        int cstarty = oldstarty==0 ? km : oldstarty;
        int cstopy = oldstopy==h ? h-km : oldstopy;
        short[][] []posse_cache =posse_caches[t];
        // The thread's cache is reused only when it has one row per processed image row, w columns
        // and search_posses/2+1 slots; otherwise it is reallocated. The logged size is in bytes,
        // two per short.
        if (posse_cache==null || posse_cache.length!=cstopy-cstarty
                || (posse_cache.length>0 && (posse_cache[0].length!=w
                || (w>0 && posse_cache[0][0].length!=search_posses/2+1)))) {
            RxLogWriter.LOG.debug("Allocating match cache:"+(cstopy-cstarty)*w*(search_posses/2+1)*2+" bytes");
            posse_cache=new short[cstopy-cstarty][w][search_posses/2+1];
            posse_caches[t] = posse_cache;
        } else {
            // A reused cache must be cleared because a stored 0 means no value; stale sums from a
            // previous image would otherwise be read back as matches.
            for (int i=0;i<posse_cache.length;i++) {
                for (int j=0;j<posse_cache[i].length;j++) {
                    Arrays.fill(posse_cache[i][j],(short)0);
                } //next x
            } //next y
        } //endif
        // posse_index counts window positions row by row from 0, so the centre is at
        // search_posses/2. Only the centre and the positions after it get cache slots, which is
        // why each pixel needs search_posses/2+1 of them.
        int posse_index_offset = search_posses/2;
        // Timing starts after copying and cache setup, so the returned time covers only the
        // matching loop and the final write.
        long totalstart = System.nanoTime();
        int maxiestdiff=0;
        for (int y=cstarty;y<cstopy;y++) {
            if (y % 10 == 0)
           {
           }
            int cachey_line = y-cstarty;
            // Columns are restricted the same way as rows, to pixels whose whole mask lies inside
            // the image.
            for (int x=km;x<w-km;x++) {
                {
                    int y_mask_start = y-km;
                    int y_range_start = y-searchrange;
                    int y_range_stop = y+searchrange;
                    int x_mask_start = x-km;
                    int x_range_start = x-searchrange;
                    int x_range_stop = x+searchrange;
                    /////////////////////////////////////////////////
                    int index=0;
                    //ycount 5 line fill

                    int yyyw = y_mask_start*w;
                    // medbuf receives the pixel's 5x5 mask row by row, which is the layout
                    // median5diffs compares against.
                    if (medianSize==5) {
                        //unrolled copy of the 5x5 mask
                            int st = yyyw+x_mask_start;
                            medbuf[index++] = interm[st++];
                            medbuf[index++] = interm[st++];
                            medbuf[index++] = interm[st++];
                            medbuf[index++] = interm[st++];
                            medbuf[index++] = interm[st++];
                            st+=w-5;
                            medbuf[index++] = interm[st++];
                            medbuf[index++] = interm[st++];
                            medbuf[index++] = interm[st++];
                            medbuf[index++] = interm[st++];
                            medbuf[index++] = interm[st++];
                            st+=w-5;
                            medbuf[index++] = interm[st++];
                            medbuf[index++] = interm[st++];
                            medbuf[index++] = interm[st++];
                            medbuf[index++] = interm[st++];
                            medbuf[index++] = interm[st++];
                            st+=w-5;
                            medbuf[index++] = interm[st++];
                            medbuf[index++] = interm[st++];
                            medbuf[index++] = interm[st++];
                            medbuf[index++] = interm[st++];
                            medbuf[index++] = interm[st++];
                            st+=w-5;
                            medbuf[index++] = interm[st++];
                            medbuf[index++] = interm[st++];
                            medbuf[index++] = interm[st++];
                            medbuf[index++] = interm[st++];
                            medbuf[index++] = interm[st++];
                    }

                    /////////////////////////////////////////////////
                    //now cycle through the search range
                    for (int i=0;i<trackpos;i++) {
                        // The match list is reset for every pixel; 999999999 marks an empty slot.
                        mindiff[i]=999999999;
                        minx[i]=0;
                        miny[i]=0;
                    }
                    // posse_index numbers the window positions visited row by row from the top
                    // left. For a pixel whose whole window lies inside the image, the candidate at
                    // offset (dx,dy) gets index (dy+searchrange)*max_dist_weight + dx+searchrange.
                    int posse_index = 0;
                    //heart of the matter
                    {
                        for (int yy=y_range_start;yy<=y_range_stop;yy++) {
                            if (yy<km) {
                                posse_index++;
                                continue;
                            }
                            if (yy>=h-km) {
                                posse_index++;
                                continue;
                            }
                            int yy_mask_start = yy-km;
                            for (int xx=x_range_start;xx<=x_range_stop;xx++) {
                                //outside of xs? then hop
                                if (xx<km) {
                                    posse_index++;
                                    continue;
                                }
                                if (xx>=w-km) {
                                    posse_index++;
                                    continue;
                                }
                                // The pixel is not matched with itself; it enters the mean with
                                // the fixed centre weight.
                                if ((yy==y)&&(xx==x)) {
                                    posse_index++;
                                    continue;
                                }

                                int xx_mask_start = xx-km;
                                /////////////////////////////////////////////////
                                {
                                    yyyw=yy_mask_start*w;

                                    //MATCH STARTS

                                        int diff=0;
                                        // The cache is read from the candidate's side.
                                        // (cacheposx,cacheposy) is this pixel's position in the
                                        // candidate's own window, and the sum the candidate stored
                                        // for that position is the same mask comparison, because a
                                        // sum of absolute differences is symmetric. Example with
                                        // searchrange 1: a candidate one row up and one column
                                        // left has index 0 here. Seen from the candidate, this
                                        // pixel is at window position 8, stored in slot 8-4 = 4,
                                        // and cache_look_pos is 2*3+2-4 = 4.
                                        int cachey=yy-cstarty;
                                        int cacheposx=x-xx+searchrange;
                                        int cacheposy=y-yy+searchrange;
                                        if ((cachey>=0)&&(cachey<posse_cache.length)
                                                &&(cacheposx>=0)
                                                &&(cacheposy>=0)
                                                &&(cacheposx<max_dist_weight)
                                                &&(cacheposy<max_dist_weight))
                                        {
                                            //reuse the match stored for the candidate pixel in the opposite direction
                                            int cache_look_pos = cacheposy*max_dist_weight+cacheposx-posse_index_offset;
                                            // A negative position means this pixel lies before the
                                            // centre of the candidate's window. The candidate
                                            // keeps no slot for it, so diff stays 0 and the sum is
                                            // computed below.
                                            if (cache_look_pos>=0)
                                                diff = posse_cache[cachey][xx][cache_look_pos];
                                            // A 0 read from the cache means the slot is unfilled,
                                            // so the sum is computed; a true sum of 0 is therefore
                                            // recomputed each time.
                                            if (diff==0) {
                                                int firstrow = yyyw+xx_mask_start;
                                                diff = median5diffs(medbuf, interm, firstrow, w);
                                            }
                                        } else {
                                            // Candidates in rows outside this thread's cache are
                                            // always compared directly.
                                            int firstrow = yyyw+xx_mask_start;
                                            diff = median5diffs(medbuf, interm, firstrow, w);
                                        }
                                        //MATCH ENDS

                                        //store posse
                                        int cache_store_pos = posse_index-posse_index_offset;
                                        // Sums are stored only for the centre and later window
                                        // positions, keyed by this pixel's row and x; later pixels
                                        // read them back through the lookup above.
                                        if (cache_store_pos>=0)
                                        {
                                            //short-max
                                            if (diff>maxiestdiff) maxiestdiff=diff;
                                            // Clamped to 32767 to fit a short, and the clamped
                                            // value is also the diff ranked below. maxiestdiff
                                            // records the largest sum before clamping, for the
                                            // log.
                                            if (diff>32767) diff=32767;
                                            posse_cache
                                                    [cachey_line]
                                                    [x]
                                                    [cache_store_pos]=
                                                    (short)diff;


                                        }
                                        //////////////////////////////////////////
                                        if (diff>0) {
                                            // Only nonzero sums below max_difference are ranked,
                                            // so an exact match with sum 0 is not added to the
                                            // list.
                                            if (diff<max_difference) {
                                                //keep the best matches sorted by difference
                                                for (int i=0;i<trackpos;i++) {
                                                    // Same sorted insertion as in inner3D: the first
                                                    // larger entry and everything after it move down one
                                                    // slot, the last one falls off, and equal sums keep
                                                    // their earlier order.
                                                    if (diff<mindiff[i]) {
                                                        for (int j=trackpos-1;j>i;j--)	{
                                                            mindiff[j] = mindiff[j-1];
                                                            minx[j] = minx[j-1];
                                                            miny[j] = miny[j-1];
                                                        }
                                                        mindiff[i]=diff;
                                                        minx[i] = xx;
                                                        miny[i] = yy;
                                                        break;
                                                    } //fi
                                                } //i
                                            } //diff-threshold
                                            diff=0;
                                        } //if diff>0
                                        //////////////////////////////////////////
                                        posse_index++;

                                } //absdiff and localdiffs loops
                                /////////////////////////////////////////////////
                            } //xx
                        } //yy
                    }
                    /////////////////////////////////////////////
                    long maxtrackw = max_difference;
                    // The pixel's own value gets weight max_difference, which is 51200 for a 5x5
                    // mask.
                    int posyx = y*w + x;
                    summerimage[posyx] += interm[posyx]*maxtrackw;
                    counterimage[posyx] += maxtrackw;

                    for (int i=0;i<trackpos;i++) {
                        // Each match weighs max_difference minus its squared sum divided by 2048.
                        // With a limit of 51200, a sum of 2048 gives 51200 - 2048 = 49152, and
                        // sums of 10240 or more give no weight. The casts make the squares long,
                        // so an empty slot's 999999999 squared stays in range and yields a
                        // negative weight, which is skipped.
                        long trackposmi = maxtrackw - ((long)(mindiff[i])*(long)(mindiff[i])) / 2048;
                        if (trackposmi>0) {
                            summerimage[posyx] += interm[miny[i]*w+minx[i]]*trackposmi;
                            counterimage[posyx] += trackposmi;
                        }
                    }
                    /////////////////////////////////////////////
                } //bits
            }
        }
        RxLogWriter.LOG.debug("maxiest diff:"+maxiestdiff);

        // Only the thread's own rows oldstarty to oldstopy are written, so bands never overlap in
        // ddata. Pixels with no weight, such as the km-wide border, keep their previous ddata
        // value.
        for (int y=oldstarty;y<oldstopy;y++) {
            for (int x=0;x<w;x++) {
                if (counterimage[y*w+x]>0) {
                    if (summerimage[y*w+x]<0)
                        RxLogWriter.LOG.debug("?");
                    // Integer division truncates toward zero before the cast to short.
                    ddata[y*w+x] = (short)(summerimage[y*w+x] /
                            counterimage[y*w+x]);
                }
            }
        }
        long totaltime =  System.nanoTime() - totalstart;
        return totaltime;
    }
    /**
     * Sum of absolute differences between the 25 values in medbuf and the 5x5 block of interm
     * whose top-left index is firstrow. After every five values, firstrow moves down one image row
     * by adding w. The values come from shorts, so each difference is at most 65535 and the total
     * fits an int.
     */
    private int median5diffs(int []medbuf, int []interm, int firstrow, int w)
    {
        //sum of absolute differences over the 5x5 mask
        int diff=0;
        int d = medbuf[0] - interm[firstrow]; if (d<0) d=-d; diff+=d;
        d = medbuf[1] - interm[firstrow+1]; if (d<0) d=-d; diff+=d;
        d = medbuf[2] - interm[firstrow+2]; if (d<0) d=-d; diff+=d;
        d = medbuf[3] - interm[firstrow+3]; if (d<0) d=-d; diff+=d;
        d = medbuf[4] - interm[firstrow+4]; if (d<0) d=-d; diff+=d;
        firstrow+=w;
        d = medbuf[5] - interm[firstrow]; if (d<0) d=-d; diff+=d;
        d = medbuf[6] - interm[firstrow+1]; if (d<0) d=-d; diff+=d;
        d = medbuf[7] - interm[firstrow+2]; if (d<0) d=-d; diff+=d;
        d = medbuf[8] - interm[firstrow+3]; if (d<0) d=-d; diff+=d;
        d = medbuf[9] - interm[firstrow+4]; if (d<0) d=-d; diff+=d;
        firstrow+=w;
        d = medbuf[10] - interm[firstrow]; if (d<0) d=-d; diff+=d;
        d = medbuf[11] - interm[firstrow+1]; if (d<0) d=-d; diff+=d;
        d = medbuf[12] - interm[firstrow+2]; if (d<0) d=-d; diff+=d;
        d = medbuf[13] - interm[firstrow+3]; if (d<0) d=-d; diff+=d;
        d = medbuf[14] - interm[firstrow+4]; if (d<0) d=-d; diff+=d;
        firstrow+=w;
        d = medbuf[15] - interm[firstrow]; if (d<0) d=-d; diff+=d;
        d = medbuf[16] - interm[firstrow+1]; if (d<0) d=-d; diff+=d;
        d = medbuf[17] - interm[firstrow+2]; if (d<0) d=-d; diff+=d;
        d = medbuf[18] - interm[firstrow+3]; if (d<0) d=-d; diff+=d;
        d = medbuf[19] - interm[firstrow+4]; if (d<0) d=-d; diff+=d;
        firstrow+=w;
        d = medbuf[20] - interm[firstrow]; if (d<0) d=-d; diff+=d;
        d = medbuf[21] - interm[firstrow+1]; if (d<0) d=-d; diff+=d;
        d = medbuf[22] - interm[firstrow+2]; if (d<0) d=-d; diff+=d;
        d = medbuf[23] - interm[firstrow+3]; if (d<0) d=-d; diff+=d;
        d = medbuf[24] - interm[firstrow+4]; if (d<0) d=-d; diff+=d;
        return diff;
    }

}
