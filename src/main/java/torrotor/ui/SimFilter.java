/*
 * Smooths volumes and images by replacing each sample with a weighted average of itself and the
 * samples whose surrounding patches best match its own within a search window. Sim3D splits a
 * voxel cube into z-slabs, one thread each, scores 3x3x3 patches in inner3D and copies the results
 * back over the cube. SimilarAveFilter splits an image into row bands, one thread each, and scores
 * 5x5 patches in SimilarAveFilterInner5 via median5diffs. Each 2D thread reuses its own difference
 * cache slot, which posse_caches keeps between calls.
 */
package torrotor.ui;

import java.util.Arrays;

import ralradex.tools.RxLogWriter;

public class SimFilter
{
long m_totaltime=0;
/**
 * Per-thread difference caches for SimilarAveFilterInner5, indexed by thread number, then band
 * row, column and mirrored search offset.
 */
int[][][][]posse_caches;
/**
 * Counts z-slices finished by all Sim3D threads, for progress logging only; it is only ever
 * incremented, so a later call continues from the previous total.
 */
int totalzs=0;

/**
 * Filters the cube in place: every voxel becomes inner3D's weighted average, computed from
 * unfiltered data, with matches sought up to search_radius away along each axis.
 */
public void Sim3D(final VoxelCube m_VoxelCube,final int search_radius)
{
int xs=m_VoxelCube.getSizeX();
int ys=m_VoxelCube.getSizeY();
final int zs=m_VoxelCube.getSizeZ();
final short[][]data=m_VoxelCube.getData();
// Results go to a separate buffer so every patch comparison reads original values; writing into
// data directly would mix filtered voxels into later matches.
final short[][]newdata=new short[data.length][data[0].length];
long st=System.nanoTime();
long start=System.nanoTime();
final int []putki2=new int[27];
int CPUcount = Runtime.getRuntime().availableProcessors();
Thread[]threads=new Thread[CPUcount];
// Base weight of the centre voxel and cut-off for matches: a match with difference sum s weighs
// 27000 - s, so only sums below 27000 count.
final int rollo=27000;

for(int t=0;t<CPUcount;t++)
{
// Slab split: with zs 10 and 4 CPUs each slab is 10/4 = 2 slices, giving 0-2, 2-4 and 4-6, and the
// last thread takes the remainder 6-10.
final int zstart=t==0?0:(zs/CPUcount)*t;
final int zstop=(t==CPUcount-1?zs:(zs/CPUcount)*(t+1));
RxLogWriter.LOG.debug("ZSTART:"+zstart+":ZSTOP:"+zstop);
threads[t]=new Thread(new Runnable(){
public void run()
{
	// Each thread has its own 27-entry patch buffer because inner3D overwrites it for every voxel.
	int[]putki=new int[27];
	for(int z=zstart;z<zstop;z++)
	{
		totalzs++;
		
		if(totalzs%5==0)
		{
			// Remaining time is the mean ns per finished slice times slices left; e.g. 10 of 100
			// slices in 2 s gives 0.2 s each and 18 s left.
			long totalt=System.nanoTime()-st;
			float perz=((float)totalt)/totalzs;
			float rema=(zs-totalzs)*perz/1000000000.0f;
			RxLogWriter.LOG.debug("."+totalzs+"/"+zs+":"+rema+" s");
		}
		else
		{
			RxLogWriter.LOG.debug("."+totalzs+"/"+zs);
		}
		for(int y=0;y<ys;y++)
			for(int x=0;x<xs;x++)
			{
				newdata[z][y*xs+x]=inner3D(z,y,x,putki,data,xs,ys,zs,rollo,search_radius);
			}
		
	}
}
});
threads[t].start();
}
for(int t=0;t<CPUcount;t++)
{
	try
	{
		threads[t].join();
	}
	catch(InterruptedException e)
	{}
}
// The copy back runs only after the join loop, so the threads read no replaced data.
for(int z=0;z<zs;z++)
{
	System.arraycopy(newdata[z], 0, data[z], 0,data[z].length);
}
}
/**
 * Puts the 3x3x3 patch around (x,y,z) into putki, with outside voxels as 0, then scores every
 * other voxel within search_radius by the sum of absolute differences between its own 3x3x3 patch
 * and putki.
 */
private short inner3D(int z,int y,int x,int []putki,short [][]data,final int xs,final int ys,final int zs,final int rollo,final int search_radius)
{
int put=0;
int minzz=z-1;
int maxzz=z+1;
int minyy=y-1;
int maxyy=y+1;
int minxx=x-1;
int maxxx=x+1;
int zz,yy,xx;
for(zz=minzz;zz<=maxzz;zz++)
for(yy=minyy;yy<=maxyy;yy++)
for(xx=minxx;xx<=maxxx;xx++)
{
	if(zz<0||zz>=zs||yy<0||yy>=ys||xx<0||xx>=xs)
	{
		putki[put]=0;
	}
	else
	{
		putki[put]=data[zz][yy*xs+xx];
	}
	// put advances for out-of-range voxels too, so putki keeps a fixed z,y,x layout of 27 entries.
	put++;
}
// The 20 lowest scores are kept in ascending order; the sentinel 999999999 marks unused slots.
final int trackpos=20;
int []minsums=new int[trackpos];
int []minz=new int[trackpos];
int []miny=new int[trackpos];
int []minx=new int[trackpos];
int i;
for(i=0;i<trackpos;i++)
{
	minsums[i]=999999999;
}
int zzz,yyy,xxx;
final int minzz3=z-search_radius;
final int maxzz3=z+search_radius;
final int minyy3=y-search_radius;
final int maxyy3=y+search_radius;
final int minxx3=x-search_radius;
final int maxxx3=x+search_radius;
for(zz=minzz3;zz<=maxzz3;zz++)
{
	if(zz<0||zz>=zs)
		continue;
	for(yy=minyy3;yy<=maxyy3;yy++)
	{
		if(yy<0||yy>=ys)
			continue;
		for(xx=minxx3;xx<=maxxx3;xx++)
		{
			if(xx<0||xx>=xs)
				continue;
			// The centre is skipped here; its own value enters once through the base weight below.
			if(zz==z&&yy==y&&xx==x)
				continue;
			int put2=0;
			int sum=0;
			minzz=zz-1;
			maxzz=zz+1;
			minyy=yy-1;
			maxyy=yy+1;
			minxx=xx-1;
			maxxx=xx+1;
			int yyyxs;
			for(zzz=minzz;zzz<=maxzz;zzz++)
			for(yyy=minyy;yyy<=maxyy;yyy++)
			{
				yyyxs=yyy*xs;
				for(xxx=minxx;xxx<=maxxx;xxx++)
				{
					// Patch voxels outside the cube add nothing, but put2 still advances so each
					// one lines up with the same offset in putki.
					if(zzz<0||zzz>=zs||yyy<0||yyy>=ys||xxx<0||xxx>=xs)
					{

					}
					else
					{
						int d=putki[put2]-data[zzz][yyyxs+xxx];
						if(d<0)
							d=-d;
						sum+=d;
						
					}
					put2++;
				}
			}
			// keep the best matching neighbourhoods sorted by difference
			for(i=0;i<trackpos;i++)
			{
				if(sum<minsums[i])
				{
					// Later entries shift down one slot, dropping the last; since the test is
					// strict, a tie lands after the earlier equal score.
					for(int j=trackpos-1;j>i;j--)
					{
						minsums[j]=minsums[j-1];
						minx[j]=minx[j-1];
						miny[j]=miny[j-1];
						minz[j]=minz[j-1];
					}
					minsums[i]=sum;
					minx[i]=xx;
					miny[i]=yy;
					minz[i]=zz;
					break;
				}
			}
		}
	}
}
// Centre weight 27000, match weight 27000 minus its score, and scores of 27000 or more, including
// unused slots, are skipped. E.g. centre 100 and one match 200 scoring 7000:
// (2700000+4000000)/47000 = 142. counter is at least 27000, so it never divides by zero.
long summer=rollo*data[z][y*xs+x];
long counter=rollo;
for(i=0;i<trackpos;i++)
{
	long diff=rollo-minsums[i];
	if(diff<=0)
	{
		
	}
	else
	{
		summer+=data[minz[i]][miny[i]*xs+minx[i]]*diff;
		counter+=diff;
	}
	
}
return (short)(summer/counter);
}	

/**
 * Filters the row-major w by h image sdata into ddata with one thread per processor, or one when
 * use_threading is false. similarityLimit becomes the search radius and medianSize the patch size.
 */
public void SimilarAveFilter(final short[]sdata,final short[]ddata,int w,int h,final int threshold,final int medianSize,final int mode,final int similarityLimit,final boolean use_threading)
{
	long totaltime=0;
	int m_CPUcount= Runtime.getRuntime().availableProcessors();
	if(use_threading==false)
	{
		m_CPUcount=1;
	}
	final long[]totaltimes=new long[m_CPUcount];
	// E.g. h 100 on 3 threads gives bands 0-33, 33-66 and 66-100, the last taking the remainder.
	int l=h/m_CPUcount;
	Thread[]ts;
	ts=new Thread[m_CPUcount];
	// Kept across calls and enlarged when more threads are needed; thread t only uses slot t.
	if(posse_caches==null||posse_caches.length<m_CPUcount)
	{
		posse_caches=new int[m_CPUcount][][][];
	}
	for(int c=0;c<m_CPUcount;c++)
	{
		final int starty=l*c;
		final int stopy=(c<m_CPUcount-1?starty+l:h);
		final int t=c;
		ts[c]=new Thread(new Runnable(){
		@Override
		public void run()
		{
			totaltimes[t]=SimilarAveFilterInner5(sdata, ddata, w, h,threshold,starty,stopy,t,medianSize,similarityLimit);
		}
		});
		ts[c].start();
	}
	for(int c=0;c<m_CPUcount;c++)
	{
		try
		{
			ts[c].join();
		}
		catch(InterruptedException e)
		{
			
		}
		totaltime+=totaltimes[c];
	}
// Sum divided by thread count, in ms: the mean time per thread, not the wall time.
RxLogWriter.LOG.debug("total processing time:"+(float)(totaltime/m_CPUcount/1000000.0)+" ms");
}

/**
 * Filters rows starty to stopy of one band and returns the nanoseconds spent matching and writing;
 * the band is widened so patches and windows near its edges read image data.
 */
private long SimilarAveFilterInner5(final short[]sdata,final short[]ddata,final int w,final int h,final int threshold,int starty,int stopy,final int t,final int medianSize,final int searchrange)
{
int[] interm=new int[w*h];
int kernelsize=medianSize;
int km=kernelsize/2;
int rollo=kernelsize*kernelsize;
int[] medbuf=new int[rollo];

// Search window width; e.g. searchrange 3 gives 7, so 49 offsets and 14 tracked matches.
final int max_dist_weight=searchrange+searchrange+1;

// Difference limit and base weight; for a 5x5 patch 25*2048 = 51200.
final int max_difference=rollo*2048;
final int trackpos=max_dist_weight*2;
final int search_posses=max_dist_weight*max_dist_weight;
int oldstopy=stopy;
// Margin: with searchrange 3 and km 2 it is 6 rows, so band 25-50 of a 100-row image widens to
// 19-56, and the copy below adds 6 more each way, rows 13-62.
if(stopy<h)
	stopy+=searchrange+km+1;
if(stopy>h)
	stopy=h;
int oldstarty=starty;
if(starty>0)
	starty-=searchrange+km+1;
if(starty<0)
	starty=0;
int top=w*h;
int starti=(starty-searchrange-km-1)*w;
if(starti<0)starti=0;
int stopi=(stopy+searchrange+km+1)*w;
if(stopi>top)stopi=top;
for(int i=starti;i<stopi;i++)
	interm[i]=sdata[i];
long[] summerimage=new long[w*h];
long[] counterimage=new long[w*h];
int[ ]mindiff=new int[trackpos];
int[] minx=new int[trackpos];
int[] miny=new int[trackpos];
int xx,yy;
int i,j;
int x,y;
int cachehits=0;
int cachemisses=0;
// Rows actually filtered: the own band, pulled in by km at the image top and bottom so every patch
// fits.
int cstarty=(oldstarty==0?km:oldstarty);
int cstopy=(oldstopy==h?h-km:oldstopy);
// per pixel cache of the differences to the later half of its search window;
// later pixels read them back for the mirrored offset
int[][][]posse_cache=posse_caches[t];
// A cache is reused only if its shape matches this band, else reallocated; a reused one is zeroed
// because 0 means not yet computed.
if(posse_cache==null||posse_cache.length!=(cstopy-cstarty)||(posse_cache.length>0&&(posse_cache[0].length!=w||(w>0&&posse_cache[0][0].length!=search_posses/2+1))))
{
	RxLogWriter.LOG.debug("Allocating match cache:"+((cstopy-cstarty)*w*(search_posses/2+1))+" bytes");
	posse_cache=new int[cstopy-cstarty][w][search_posses/2+1];
	posse_caches[t]=posse_cache;
}
else
{
	for(i=0;i<posse_cache.length;i++)
		for(j=0;j<posse_cache[i].length;j++)
			Arrays.fill(posse_cache[i][j],0);
}
// posse_index counts window offsets row by row from the top-left; search_posses/2 is the centre,
// so only offsets after it get a slot, slot 0 being the centre.
int posse_index_offset=search_posses/2;

	long totalstart=System.nanoTime();
	int cache_look_pos;
	for( y=cstarty;y<cstopy;y++)
	{
		if((y%10)==0)
		{
		}
		final int cachey_line=y-cstarty;
		for( x=km;x<w-km;x++)
		{
			int y_mask_start,y_range_start,y_range_stop;
			int x_mask_start,x_range_start,x_range_stop;
			int posyx;
			y_mask_start=y-km;
			y_range_start=y-searchrange;
			y_range_stop=y+searchrange;
			x_mask_start=x-km;
			x_range_start=x-searchrange;
			x_range_stop=x+searchrange;
			int index=0;
			int yyyw=y_mask_start*w;
			// Copies the 5x5 patch around (x,y) row by row; st+=w-5 jumps from the end of one
			// patch row to the start of the next.
			if(medianSize==5)
			{
				int st=yyyw+x_mask_start;
				medbuf[index++]=interm[st++];
				medbuf[index++]=interm[st++];
				medbuf[index++]=interm[st++];
				medbuf[index++]=interm[st++];
				medbuf[index++]=interm[st++];
				st+=w-5;
				medbuf[index++]=interm[st++];
				medbuf[index++]=interm[st++];
				medbuf[index++]=interm[st++];
				medbuf[index++]=interm[st++];
				medbuf[index++]=interm[st++];
				st+=w-5;
				medbuf[index++]=interm[st++];
				medbuf[index++]=interm[st++];
				medbuf[index++]=interm[st++];
				medbuf[index++]=interm[st++];
				medbuf[index++]=interm[st++];
				st+=w-5;
				medbuf[index++]=interm[st++];
				medbuf[index++]=interm[st++];
				medbuf[index++]=interm[st++];
				medbuf[index++]=interm[st++];
				medbuf[index++]=interm[st++];
				st+=w-5;
				medbuf[index++]=interm[st++];
				medbuf[index++]=interm[st++];
				medbuf[index++]=interm[st++];
				medbuf[index++]=interm[st++];
				medbuf[index++]=interm[st++];
			}
			for(i=0;i<trackpos;i++)
			{
				mindiff[i]=999999999;
				minx[i]=0;
				miny[i]=0;
			}
			int posse_index=0;
			for(yy=y_range_start;yy<=y_range_stop;yy++)
			{
				if(yy<km||yy>=h-km)
				{
					// Skipped rows still advance posse_index by a full window row, and the x loop
					// advances it in its header, so indices stay tied to offsets.
					posse_index+=max_dist_weight;
					continue;
				}
				final int yy_mask_start=yy-km;
				for(xx=x_range_start;xx<=x_range_stop;xx++,posse_index++)
				{
					if(xx<km||xx>=w-km||(yy==y&&xx==x))
					{
						continue;
					}
						int diff=0;
						final int xx_mask_start=xx-km;
						int cachey=yy-cstarty;
						// Candidate (xx,yy), if already filtered, stored its difference to this
						// pixel at offset (x-xx,y-yy). E.g. searchrange 1: candidate (x-1,y) has
						// index 3 here, its mirror (+1,0) had index 5, slot 5-4 = 1, matching
						// 1*3+2-4. The difference sum is symmetric, so it is reused.
						int cacheposx=x-xx+searchrange,cacheposy=y-yy+searchrange;
						if(cachey>=0&&cachey<posse_cache.length&&cacheposx>=0&&cacheposy>=0&&cacheposx<max_dist_weight&&cacheposy<max_dist_weight)
						{
							cache_look_pos=cacheposy*max_dist_weight+cacheposx-posse_index_offset;
							if(cache_look_pos>=0)
								diff=posse_cache[cachey][xx][cache_look_pos];
							// A zero entry counts as missing and is recomputed, even when the true
							// difference is 0.
							if(diff==0)
							{
								yyyw=yy_mask_start*w;
								
								final int firstrow=yyyw+xx_mask_start;
								diff=median5diffs(medbuf,interm,firstrow,w);
							}
						}
						else
						{
							// Candidate rows outside this band's cache are computed directly.
							yyyw=yy_mask_start*w;
							final int firstrow=yyyw+xx_mask_start;
							diff=median5diffs(medbuf,interm,firstrow,w);
						}
							// Each difference in the later half of the window is stored for this
							// pixel, whether looked up or computed.
							int cache_store_pos=posse_index-posse_index_offset;
							if(cache_store_pos>=0)
								posse_cache[cachey_line][x][cache_store_pos]=diff;
							// Only differences strictly between 0 and max_difference enter the
							// best list; an exact match scores 0 and is left out.
							if(diff>0)
							{
								if(diff<max_difference)
									for(i=0;i<trackpos;i++)
									{
										if(diff<mindiff[i])
										{
											for(j=trackpos-1;j>i;j--)
											{
												mindiff[j]=mindiff[j-1];
												minx[j]=minx[j-1];
												miny[j]=miny[j-1];
											}
											mindiff[i]=diff;
											minx[i]=xx;
											miny[i]=yy;
											break;
										}
									}
								diff=0;
							}
				}
			}
			long maxtrackw=max_difference;
			posyx=y*w+x;
			// The centre pixel enters with the full weight, so every filtered pixel gets a
			// positive count.
			summerimage[posyx]+=interm[posyx]*maxtrackw;
			counterimage[posyx]+=maxtrackw;
			for(i=0;i<trackpos;i++)
			{
				// Weight is max_difference minus diff squared over 2048; the long cast keeps the
				// square from overflowing. E.g. for 5x5, diff 5120 gives 51200 - 12800 = 38400,
				// and diffs of 10240 or more, including unused slots, get none.
				long trackposmi=maxtrackw-(((long)mindiff[i]*mindiff[i])/2048);
				if(trackposmi<=0)
				{
					
				}
				else
				{
					summerimage[posyx]+=interm[miny[i]*w+minx[i]]*trackposmi;
					counterimage[posyx]+=trackposmi;
				}
			}
		}
	}
	// Only this band's rows are written; unfiltered border pixels have a zero count, so ddata
	// keeps their old value.
	for(y=oldstarty;y<oldstopy;y++)
    	for(x=0;x<w;x++)
    	{
    		if(counterimage[y*w+x]>0)
    		{
    			if(summerimage[y*w+x]<0)
    			{
    				RxLogWriter.LOG.debug("?");
    			}
    			{
    				ddata[y*w+x]=(short) (summerimage[y*w+x]/counterimage[y*w+x]);
    				
    			}
    		}
    	}
	long totalstop=System.nanoTime();
	return totalstop-totalstart;
}
/**
 * Sum of absolute differences between medbuf's 5x5 patch and interm's 5x5 patch whose top-left
 * index is firstrow, with row stride w.
 */
private int median5diffs(int[] medbuf,int[] interm,int firstrow,int w)
{
	int diff=0;
	int d=medbuf[0]-interm[firstrow];
	if(d<0)d=-d;
	diff+=d;
	d=medbuf[1]-interm[firstrow+1];
	if(d<0)d=-d;
	diff+=d;
	d=medbuf[2]-interm[firstrow+2];
	if(d<0)d=-d;
	diff+=d;
	d=medbuf[3]-interm[firstrow+3];
	if(d<0)d=-d;
	diff+=d;
	d=medbuf[4]-interm[firstrow+4];
	if(d<0)d=-d;
	diff+=d;
	int secondrow=firstrow+w;
	d=medbuf[5]-interm[secondrow];
	if(d<0)d=-d;
	diff+=d;
	d=medbuf[6]-interm[secondrow+1];
	if(d<0)d=-d;
	diff+=d;
	d=medbuf[7]-interm[secondrow+2];
	if(d<0)d=-d;
	diff+=d;
	d=medbuf[8]-interm[secondrow+3];
	if(d<0)d=-d;
	diff+=d;
	d=medbuf[9]-interm[secondrow+4];
	if(d<0)d=-d;
	diff+=d;
	int thirdrow=secondrow+w;
	d=medbuf[10]-interm[thirdrow];
	if(d<0)d=-d;
	diff+=d;
	d=medbuf[11]-interm[thirdrow+1];
	if(d<0)d=-d;
	diff+=d;
	d=medbuf[12]-interm[thirdrow+2];
	if(d<0)d=-d;
	diff+=d;
	d=medbuf[13]-interm[thirdrow+3];
	if(d<0)d=-d;
	diff+=d;
	d=medbuf[14]-interm[thirdrow+4];
	if(d<0)d=-d;
	diff+=d;
	int fourthrow=thirdrow+w;
	d=medbuf[15]-interm[fourthrow];
	if(d<0)d=-d;
	diff+=d;
	d=medbuf[16]-interm[fourthrow+1];
	if(d<0)d=-d;
	diff+=d;
	d=medbuf[17]-interm[fourthrow+2];
	if(d<0)d=-d;
	diff+=d;
	d=medbuf[18]-interm[fourthrow+3];
	if(d<0)d=-d;
	diff+=d;
	d=medbuf[19]-interm[fourthrow+4];
	if(d<0)d=-d;
	diff+=d;
	int fifthrow=fourthrow+w;
	d=medbuf[20]-interm[fifthrow];
	if(d<0)d=-d;
	diff+=d;
	d=medbuf[21]-interm[fifthrow+1];
	if(d<0)d=-d;
	diff+=d;
	d=medbuf[22]-interm[fifthrow+2];
	if(d<0)d=-d;
	diff+=d;
	d=medbuf[23]-interm[fifthrow+3];
	if(d<0)d=-d;
	diff+=d;
	d=medbuf[24]-interm[fifthrow+4];
	if(d<0)d=-d;
	diff+=d;
	return diff;
}
}
