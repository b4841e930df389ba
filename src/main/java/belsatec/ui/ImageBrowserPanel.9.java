package belsatec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Hashtable;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;
import belsatec.res.img.ResImg;
import belsatec.uikit.UITools;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;
import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.ImgContext;
import sellemex.types.ToothMask;

/**
 * Scrollable browser of categorized images. Mode 0 is the category overview, modes 1 and 2 draw
 * thumbnail grids, and mode 4 draws a multi-threaded carousel with perspective and reflections.
 */
public class ImageBrowserPanel extends JPanel implements Scrollable
{
	int mode=1;
	Rectangle[] catrects=new Rectangle[9];
	Rectangle[][] imagerects=new Rectangle[9][];
	/**
	 * Where each carousel image was last drawn, rebuilt on every carousel paint and written from
	 * worker threads.
	 */
	Hashtable<Integer,Rectangle> carouselrects;
	int[] catcurs=new int[9];
	int[] catcurspre=new int[9];
	int catcurscroll=-1;
	boolean[] hasmouse=new boolean[9];
	int thumbdist=31;
	int thumbdesc=36;
	int currentcat=-1;
	int currentedit=-1;
	int currenteditcat=-1;

	int m_AddCommentFadeCount=0;

	String[] catnames = catnames1;

	String[] minmaxdates=new String[9];
	boolean[] empties=new boolean[9];

	boolean[] expandedcats=expandedcats1;
	boolean[] oncatheader=new boolean[9];

	int maxcats=8;

	Hashtable<Integer, BufferedImage> thumbcache = new Hashtable<Integer, BufferedImage>();
	Hashtable<Integer, BufferedImage> thumbzoomcache = new Hashtable<Integer, BufferedImage>();
	Hashtable<Integer, Integer> m_ThumbHashCache = new Hashtable<Integer, Integer>();
	Hashtable<Integer, BufferedImage> catthumbcache = new Hashtable<Integer, BufferedImage>();
	Hashtable<Integer, Integer> m_CatThumbHashCache = new Hashtable<Integer, Integer>();

	boolean showToothSites=true;
	boolean showImageDate=true;
	boolean showEvaluation=true;
	boolean showSmallHeadings=true;
	boolean showUpdateDate=true;
	boolean showComment=true;

	boolean m_BasicMode=true;

	boolean m_Dark=true;
	boolean intramode=false;

	/**
	 * -1 means unset. A positive value draws the black backdrop at that alpha instead of opaque.
	 */
	float m_Transparency=-1;

	JScrollPane m_ImagePanelScroll;
	ImgContext m_ImgContext;

	ImgOverviewPanel2 m_Parent;

	Dimension largesize=null;

	/**
	 * One scratch buffer per worker index; scrb is the shared source that the carousel columns are
	 * read from.
	 */
	BufferedImage[] bfr;
	BufferedImage scrb;

  boolean prerend=false;
  boolean cardir=false;

  /**
   * volatile so the value written at the end of painting is seen by other threads.
   */
  volatile boolean paintDone=true;

  int curCarouselImage=0;
  /**
   * Fractional offset of the carousel between two positions while it animates.
   */
  double jello=0;
  @Override
  public void paintComponent(Graphics g)
  {
	  // Until a size is set, only the default background is painted.
	  if (largesize==null)
	  {
	  	  super.paintComponent(g); return;
	  }

	  int w=largesize.width;
	  int h=largesize.height;
	  Graphics2D g2=(Graphics2D)g;

	  // With no images, mode 4 shows black, translucent when m_Transparency is set, and other
	  // modes show the background.
	  if (m_ImgContext==null || m_ImgContext.getImageCount()==0)
	  {
		  if (mode==4)
		  {
		    	if (m_Transparency>0)
		    	{
		    		Composite old=g2.getComposite();
		    		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,m_Transparency));
		    		g2.setColor(Color.BLACK);
		    		g2.fillRect(0, 0, getWidth(), getHeight());
		    		g2.setComposite(old);
		    	}
		    	else
		    	{
		  	  		g2.setColor(Color.BLACK);
		  	  		g2.fillRect(0, 0, getWidth(), getHeight());
		    	}
		  }
		  else
		  {
				g2.setColor(getBackground());
				g2.fillRect(0, 0, getWidth(), getHeight());
		  }
		  return;
	  }

	  if (mode==4)
	  {
		    if (prerend && m_Transparency>0)
		    {
		    	// Gradient background, brightness taken from the position of the carousel row
		    	int starty=0;
		    	int stopy=h;
		    	int highi=245;
		    	int lowi=0;
		    	if (imagerects!=null && imagerects[currentcat]!=null)
		    	{
		    		// Same rule as the thumbdescoff computed further down.
		    		int thumbdescoff=0;
		    		if (showComment && (showImageDate || showUpdateDate)) thumbdescoff+=thumbdesc;
		    		if (showComment && !showImageDate && !showUpdateDate) thumbdescoff+=thumbdesc/2;
		    		if (!showComment && (showImageDate||showUpdateDate)) thumbdescoff+=thumbdesc/2;

		    		Rectangle source=new Rectangle(imagerects[currentcat][0]);
		    		source.x-=8;
		    		source.y-=8;
		    		source.width+=16;
		    		source.height+=thumbdescoff+16;

		    		double tilt=0;
		    		int drawwidth=source.width-(int)(tilt*40);
		    		if (drawwidth<40) drawwidth=40;
		    		int drawxoff=(source.width-drawwidth)/2;
		    		int drawheight=source.height-(int)(tilt*40);
		    		if (drawheight<60) drawheight=60;
		    		int drawyoff=(source.height-drawheight)/6;
		    		int vh=m_ImagePanelScroll.getViewport().getExtentSize().height;

		    		Rectangle car=new Rectangle();
		    		car.x=drawxoff;
		    		car.y=vh/2-source.height/2+drawyoff;
		    		car.width=drawwidth;
		    		car.height=drawheight;

		    		// Repeats the worker's geometry for the current image (tilt 0, zoom 1.25) so
		    		// the background gradient lines up with the carousel row.
		    		double add_zoom=1.25;
		    		double newwidth=car.width*add_zoom;
		    		double newheight=car.height*add_zoom;
		    		double widthd=newwidth-car.width;
		    		double heightd=newheight-car.height;
		    		car.height=(int)newheight;
		    		car.width=(int)newwidth;
		    		car.x-=(int)(widthd/2);
		    		car.y-=(int)(heightd/2);

		    		starty=car.y;
		    		stopy=car.y+car.height;
		    		if (stopy>h) stopy=h;
		    		// Brightness follows the free space above and below the row. Example: h=800,
		    		// starty=200, stopy=600 give highi=184 and lowi=61.
		    		double highratio=(double)starty/h;
		    		double lowratio=(double)(h-stopy)/h;
		    		highi=245-(int)(highratio*245);
		    		lowi=(int)(lowratio*245);
		    		RxLogWriter.LOG.debug("STARTY:"+starty+":STOPY:"+stopy+":H:"+h+":highratio:"+highratio+":highi:"+highi+":lowratio:"+lowratio+":lowi:"+lowi);
		    		if (highi<0) highi=0;
		    		if (highi>245) highi=245;
		    		if (lowi<0) lowi=0;
		    		if (lowi>245) lowi=245;

		    		source=new Rectangle(imagerects[currentcat][0]);
		    		GradientPaint gp=new GradientPaint(0,source.y,new Color(highi,highi,highi,255),
		    				0,source.y+source.height+60,new Color(lowi,lowi,lowi,255));
		    		g2.setPaint(gp);
		    	}
		    	// The extra 30 pixels cover the area just below the panel's nominal height.
		    	g2.fillRect(0, 0, w, h+30);
		    }
		    else if (!(m_Transparency>0))
		    {
		  		g2.setColor(Color.BLACK);
		  		g2.fillRect(0, 0, w, h+30);
		    }
	  }
	  else
	  {
			g2.setColor(getBackground());
			g2.fillRect(0, 0, w, h+30);
	  }

	  {
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	  }

	  getSize();
	  ArrayList<CDecodedImage>[] pics=getPics();
	  // Extra height below each thumbnail: 36 when both the comment and a date are shown, 18 when
	  // only one is, and 0 when neither is.
	  int thumbdescoff=0;
	  if (showComment && (showImageDate || showUpdateDate)) thumbdescoff+=thumbdesc;
	  if (showComment && !(showImageDate||showUpdateDate)) thumbdescoff+=thumbdesc/2;
	  if (!showComment && (showImageDate||showUpdateDate)) thumbdescoff+=thumbdesc/2;

      if (!prerend && mode==4)
      {
          {
        	// Nothing to render for this category; paintDone is set so anyone waiting on it is not
        	// left waiting.
        	if (imagerects[currentcat]==null) {paintDone=true; return;}
        		m_ImagePanelScroll.getViewport().getViewPosition();
        		int vw=m_ImagePanelScroll.getViewport().getExtentSize().width;
        		int vh=m_ImagePanelScroll.getViewport().getExtentSize().height;

        		// Threading render code
        		int cpus=Runtime.getRuntime().availableProcessors();
        		boolean[] threads_done=new boolean[cpus];
        		Thread[] threads=new Thread[cpus];

        		class Worker implements Runnable
        		{
        			int thumbdescoff;
        			Graphics g;
        			int thread;
        			int[] picstopaint;
        			int rendered=0;
        			int paintorder=0;
        			Thread[] mythreads;
        			public Worker(int ithread,int ipicstopaint[],Graphics ig,int ithumbdescoff,int ipaintorder,Thread[]imythreads)
        			{
        				thumbdescoff=ithumbdescoff;
        				g=ig;
        				thread=ithread;
        				picstopaint=ipicstopaint;
        				paintorder=ipaintorder;
        				mythreads=imythreads;
        			}
        			@Override
        			public void run()
        			{
        				System.nanoTime();
        				try
        				{
        					for (int image:picstopaint)
        				{

        					if (imagerects==null || imagerects[currentcat]==null || image<0 || image>=imagerects[currentcat].length) continue;

        					Rectangle source=new Rectangle(imagerects[currentcat][image]);

                    source.x-=8;
                    source.y-=8;
                    source.width+=16;
                    source.height+=thumbdescoff+16;

                    int dist=image-curCarouselImage;
                    int xpos=vw/2+(source.width+thumbdist)*dist;
                    xpos-=source.width/2;

                    double divisor=source.getHeight()*0.05;
                    double disttocur=(double)(image-curCarouselImage);
                    // jello is the fractional offset of an animated move between positions, so
                    // images slide smoothly instead of jumping.
                    disttocur-=jello;
                    double origdisttocur=disttocur;

                    double threestep=0;

                    double dddisttocur;
                    double ddisttocur;

                    boolean negdist=disttocur<0;
                    // Within three positions of the center, spacing is compressed to d -
                    // d²/divisor - |d/6|/divisor image widths, where divisor is 5% of the frame
                    // height. Example: height 200 gives divisor 10, so d=1 lands at 0.883 widths
                    // and d=3 at 2.05 widths.
                    if (disttocur<3 && disttocur>-3)
                    {
                      dddisttocur=(disttocur/6)/divisor;
                      if (dddisttocur<0) dddisttocur=-dddisttocur;
                      ddisttocur=(disttocur*disttocur)/divisor;
                      disttocur=negdist?disttocur+ddisttocur+dddisttocur:disttocur-ddisttocur-dddisttocur;
                      threestep=source.width*disttocur;
                      xpos=(int)(vw/2.0+threestep-source.width/2.0+0.5);
                    }
                    else
                    {
                      double diff=disttocur<0?disttocur+3:disttocur-3;
                      // 0.5 and 9 are |d/6| and d² at d=3, so this branch continues exactly where
                      // the branch above ends. Beyond that point each step adds height/2.5 pixels.
                      dddisttocur=0.5/divisor;
                      if (dddisttocur<0) dddisttocur=-dddisttocur;
                      ddisttocur=9/divisor;
                      disttocur=negdist?-3+ddisttocur+dddisttocur:3-ddisttocur-dddisttocur;
                      threestep=source.width*disttocur;
                      // The tilt keeps growing slowly past three positions; it is capped at 3
                      // below.
                      disttocur+=diff*(source.height/2000.0);

                      xpos=(int)(vw/2.0+threestep+diff*source.height/2.5-source.width/2.0+0.5);
                    }

                    // If carousel image is entirely outside the view - don't render
                    if (xpos+source.width<0 || xpos>vw) continue;

                		// One scratch buffer per worker index, kept between paints and replaced
                		// only when the frame size changes. It is twice as tall so the reflection
                		// fits under the image.
                		if (bfr[thread]==null || bfr[thread].getWidth()!=source.width || bfr[thread].getHeight()!=source.height*2) bfr[thread]=new BufferedImage(source.width,source.height*2,BufferedImage.TYPE_INT_ARGB);

                		// Both images must have int-packed rasters for these casts to work. scrb
                		// is only read here, by every worker at once.
                		int[] sdata=((DataBufferInt) scrb.getRaster().getDataBuffer()).getData();
          	      	  int[] ddata=((DataBufferInt) bfr[thread].getRaster().getDataBuffer()).getData();
          	      	  int sw=source.width;
          	      	  int sh=source.height;
          	      	  int bw=scrb.getWidth();

          	      	  double xwidth=sw;
          	      	  double startyheight=sh;
          	      	  // From here on disttocur is the tilt of the image
          	      	  if (disttocur<0) disttocur=-disttocur;
          	      	  if (disttocur>3) disttocur=3;
          		        // Perspective: column height shrinks linearly across the width, from sh
          		        // down to sh minus 10 pixels per unit of tilt.
          		        double stopyheight=sh-disttocur*10;

          		        double ydecreasestep=((double)(startyheight-stopyheight))/(double)xwidth;

          		        double curyheight=startyheight;

          		        boolean reverse=false;
          		        if (dist>0) reverse=true;
          		        if (dist==0 && cardir) reverse=true;
          		        // Images right of center, and the current one when cardir is set, shrink
          		        // toward the left edge instead of the right.
          		        if (reverse)	// Flop the direction
          		        {
          		          curyheight=stopyheight;
          		          ydecreasestep=-ydecreasestep;
          		        }

          		        double opa=1;
          		        if (disttocur>0.1)
          		        {
          		          opa=1.2-disttocur*0.2;
          		          if (opa<0) continue;
          		          if (opa>1) opa=1;
          		        }

          		        double topa=opa-0.3;
          		        if (topa<0.5) topa=0.5;

          		        // Overrides the value computed above. Every reflection starts at 70%
          		        // brightness and loses 0.004 per row, so it fades to nothing after 175
          		        // rows.
          		        topa=0.7;
          		        double ystep;
          		        double dopa;
          		        int desy;
          		        double dy;

          		        // Copy each column with the perspective height and draw its fading mirror image below it
          		        for (int x=0;x<sw;x++)
          		        {
          		          ystep=((double)sh)/curyheight;// y fraction in source per dest step
          		          dy=(double)sh;
          		          desy=sh;

          		          dopa=topa;

          		          int mdesy=(int)(dy+1.5);
          		          int soffs;
          		          int doffs;
          		          int sourcexx=source.x+x;
          		          // Walks the source column from the bottom up in steps of sh/curyheight,
          		          // writing upward from row sh. The mirror is written downward from row
          		          // sh+1 at the same time. Each pixel blends row y and the row above it by
          		          // the fractional part of dy.
          		          while (dy>=0)
          		          {
          		            int y=(int)dy;
          		            double rd=dy-y;
          		            double ord=1-rd;

          				int alpha=255;
          				if (opa<1) alpha=(int)(opa*255);
          				soffs=(source.y+y)*bw+sourcexx;
        					int val=sdata[soffs];
        					int val2=sdata[soffs-bw];

  								double r=rd*((val&0xff0000) >> 16)+ord*((val2&0xff0000) >> 16);
  								double g=rd*((val&0xff00) >> 8)+ord*((val2&0xff00) >> 8);
  								double b=rd*((val&0xff) >> 0)+ord*((val2&0xff) >> 0);
            				doffs=desy*sw+x;
            				if (doffs>=0 && doffs<ddata.length)
          		        		  ddata[doffs]=0xFF000000|((int)r<<16)|((int)g<<8)|((int)b);

          		            if (dopa<=0)
          		            {
          		            	dy-=ystep;
          		            	desy--;
          		            	mdesy++;
          		              continue;
          		            }

          		      			r=dopa*r;
          		      			g=dopa*g;
          		      			b=dopa*b;
          				alpha=(int)(dopa*255);
          				dopa-=0.004;
            				doffs=mdesy*sw+x;
            				if (doffs>=0 && doffs<ddata.length)
          						ddata[doffs]=0xFF000000|((int)r<<16)|((int)g<<8)|((int)b);

          		            dy-=ystep;
          		            desy--;
          		            mdesy++;
          		          }
          					// Rows above the shortened column are cleared to transparent. The
          					// buffer is reused for the next image and would otherwise keep that
          					// image's pixels.
          					while (desy>=0)
          					{
          				    int doffs2=desy*sw+x;
          				    if (doffs2>=0 && doffs2<ddata.length) ddata[doffs2]=0;
          						desy--;
          					}

          		          curyheight-=ydecreasestep;
          		        }

          						// Stretch effect
          						int drawwidth=source.width;
          						drawwidth-=(int)(disttocur*40);
          						if (drawwidth<40) drawwidth=40;
          						int drawxoff=(source.width-drawwidth)/2;

          						int drawheight=source.height*2;
          						drawheight-=(int)(disttocur*40);
          						if (drawheight<60) drawheight=60;
          						int drawyoff=(source.height*2-drawheight)/6;

          						Rectangle car=new Rectangle();
          						car.x=xpos+drawxoff;
          						car.y=vh/2-source.height/2+drawyoff;
          						car.width=drawwidth;
          						car.height=drawheight;

          						// Zoom falls off with the cube of the tilt: 1.25 at tilt 0, about
          						// 1.03 at tilt 1.5, and 1.0 at tilt 3.
          						double add_zoom=3-disttocur;
          						add_zoom=add_zoom*add_zoom*add_zoom;
          						add_zoom=add_zoom/27;
          				    add_zoom=add_zoom/4+1;	// 1.25 at the center

          				    double newwidth=car.width*add_zoom;
          				    double newheight=car.height*add_zoom;
          				    double widthd=newwidth-car.width;
          				    double heightd=newheight-car.height;
          				    car.height=(int)newheight;
          				    car.width=(int)newwidth;
          				    car.x-=(int)(widthd/2);	// Center
          				    car.y-=(int)(heightd/2);

          				    // carouselrects is a Hashtable, whose methods are synchronized, so
          				    // workers can store their rectangles concurrently.
          				    carouselrects.put(image,car);

					Composite old=((Graphics2D)g).getComposite();
          				    // Images more than four positions away fade by 1/8 per position.
          				    // Example: d=6 gives alpha 0.75; past about 11.6 positions the image
          				    // is skipped entirely.
          				    if (origdisttocur<-4 || origdisttocur>4)
          				    {
          				    	float fdist=(float)origdisttocur;
          				    	if (fdist<0) fdist=-fdist;
          				    	float alpha=1-(fdist-4)/8;
          				    	if (alpha<0.05) continue;
          				    	((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,alpha));
          				    }

          				    // Draws in a fixed order across threads: a worker waits for every
          				    // thread of its half with a lower paintorder. Rendering into bfr runs
          				    // in parallel, but drawing onto the screen does not, so overlapping
          				    // images stack the same way on every paint. An InterruptedException
          				    // from join is caught below and ends this worker.
          				    if (paintorder>0)	// Wait for the threads that paint before this one
          				    {
          				    	for(int t=0;t<paintorder;t++)
          				    	{
          				    		if (mythreads[t]!=null)
          				    		{
          				    			mythreads[t].join();
          				    		}
          				    	}
          				    }

										threads_done[thread]=true;

                  	// Bicubic scaling is used only for the untilted center image. The hint is set
                  	// back afterwards because this worker's Graphics is reused for its next image.
                  	if (disttocur<0.1)
                  	{
                   	 	((Graphics2D)g).setRenderingHint(
	                      RenderingHints.KEY_INTERPOLATION,
	                            RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                  	}
                  	g.drawImage(bfr[thread],car.x,car.y,car.width,car.height,null);
										rendered++;
                  	if (disttocur<0.1)
                  	{
                      ((Graphics2D)g).setRenderingHint(
                        RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                  	}

                  	((Graphics2D)g).setComposite(old);
        				}
        				}
        				catch (Exception e)
        				{
        					RxLogWriter.LOG.catching(e);
        					threads_done[thread]=true;
        				}
        			}
        		}
        		Worker[] workers=new Worker[cpus];

        		if (bfr==null) bfr=new BufferedImage[cpus];

        		{
        			int npics=imagerects[currentcat].length;

        			carouselrects=new Hashtable<Integer,Rectangle>();

	                Rectangle source=new Rectangle(imagerects[currentcat][0]);
	                // Number of positions rendered on each side of the current image. Example:
	                // vw=1200 and width 200 give 1200/200/2+6 = 9.
	                int fitsinview=vw/source.width/2+6;

        			int start=0;
        			int stop=npics;
        			if (stop>=start)
        			{
        				int hcpus=cpus/2;
        				// First half of cpus paints the images before the current one, the second half the current one and those after it
        				if (curCarouselImage>0)
        				{
        				  int startpic=curCarouselImage-fitsinview;
        				  int stoppic=curCarouselImage;
        				  if (startpic<0) startpic=0;

            				Thread[] mythreads=new Thread[hcpus];

        					int range=stoppic-startpic;
        					// Math.max keeps a single-CPU machine (hcpus=0) from dividing by zero.
        					// The first loop then does nothing and the second loop's only thread,
        					// i=0, covers the current image and everything after it.
        					int percpu=range/Math.max(1,hcpus);
        					if (percpu<1) percpu=1;
        					for (int i=0;i<hcpus;i++)
        					{
        						boolean last=false;

        						int threadstart=startpic+(percpu*i);
        						int threadstop=threadstart+percpu;
        						if (i==hcpus-1)		// Last part up to current
        						{
        							threadstop=curCarouselImage;
        						}
        						if (threadstop>=curCarouselImage)
        						{
        							threadstop=curCarouselImage;
        							last=true;
        						}

        						int threadrange=threadstop-threadstart;
        						int[] imagestopaint=new int[threadrange];
        						int ii=0;
        						for (int j=threadstart;j<threadstop;j++)
        						{
        							imagestopaint[ii]=j;
        							ii++;
        						}
        						// Each worker gets its own Graphics copy, so composite and hint
        						// changes in one thread do not leak into another.
        						workers[i]=new Worker(i,imagestopaint,g.create(),thumbdescoff,i,mythreads);
        						threads[i]=new Thread(workers[i]);
        						mythreads[i]=threads[i];
        						threads[i].start();
        						if (last) break;
        					}
        				}
        				{
        					int startpic=curCarouselImage;
	                int stoppic=curCarouselImage+fitsinview;
        					if (stoppic>npics) stoppic=npics;

          				int range=stoppic-startpic;
          				int percpu=range/Math.max(1,hcpus);

          				if (percpu<1) percpu=1;

          				Thread[] mythreads=new Thread[cpus-hcpus];

        				int startcpu=cpus-1;
        				// When fewer images follow the current one than there are threads in the
        				// second half, only as many threads are started as there are images.
        				// Example: cpus=8, range=2 gives startcpu=5, so threads 5 and 4 are used.
        				if (percpu==1 && range<hcpus)
        				{
        					startcpu=hcpus+range-1;
        				}
        				for (int i=startcpu;i>=hcpus;i--)
          				{
          					boolean last=false;

          					int threadstart=startpic+(percpu*(i-hcpus));
          					if (i==hcpus)	// Last part starting at current
          					{
          							threadstart=curCarouselImage;
          					}
          					int threadstop=threadstart+percpu;
          					if (i==cpus-1)
          					{
          						threadstop=stoppic;
          					}
          					if (threadstart<=curCarouselImage)
          					{
          						threadstart=curCarouselImage;
          						last=true;
          								// Runs on the painting thread before the worker for the
          								// current image starts, so every image left of center is
          								// drawn before it. Together with paintorder this puts the
          								// current image on top of both neighbors.
          								for (int it=0;it<hcpus;it++)		// Wait for the first half to finish
          								{
          									if (threads[it]!=null)
          									{
          										try
          										{
          											threads[it].join();
          										}
          										catch (InterruptedException e1)
          										{
          										}
          									}
          								}
          					}
          					if (threadstop>stoppic) threadstop=stoppic;
          					int threadrange=threadstop-threadstart;
          					if (threadrange<1) threadrange=1;
          					int[] imagestopaint=new int[threadrange];
          					// Images are stored from last to first, so each right-side worker
          					// draws the far images first and the ones nearer the center on top of
          					// them.
          					int ii=threadrange-1;
          					for (int j=threadstart;j<threadstop;j++)
          					{
          						imagestopaint[ii]=j;
          						ii--;
          					}
          					workers[i]=new Worker(i,imagestopaint,g.create(),thumbdescoff,cpus-1-i,mythreads);
          					threads[i]=new Thread(workers[i]);
          					mythreads[cpus-1-i]=threads[i];
          					threads[i].start();
          					if (last) break;
          				}
        				}
        				try
        				{
        					// paintComponent blocks until every worker has finished, so the frame
        					// is complete when it returns.
        					for (int i1=0;i1<cpus;i1++)
        					{
        						if (threads[i1]!=null) threads[i1].join();
        					}
        				}
        				catch (Exception e1)
        				{
        					RxLogWriter.LOG.catching(e1);
        				}
        			}
        		}
		}
      paintDone=true;

	          return;
      }

      if (mode == 0) // Category overview
      {
        int visibleCats=0;
        if ((m_Parent.m_ShowCats&1)>0) visibleCats++;
        if ((m_Parent.m_ShowCats&2)>0) visibleCats++;
        if ((m_Parent.m_ShowCats&4)>0) visibleCats++;
        if ((m_Parent.m_ShowCats&8)>0) visibleCats++;
        if ((m_Parent.m_ShowCats&16)>0) visibleCats++;
        int cd=m_Parent.m_isDR?20:40;			// Spacing between the categories
        // Cells are always sized as if all five categories were visible, capped by the height, and
        // the visible ones are then centered. Example: w=1000, cd=40 gives cw=152; with three
        // visible, xoff=232.
        int cw=(w-6*cd)/5;
        if (cw>h-cd*2) cw=h-cd*2;
        int xoff=(w-2*cd-(cw*visibleCats+(visibleCats-1)*cd))/2+cd;
        int yoff=(h-cw)/2-20;

        Rectangle selRec=null;

		  int visibleCount=-1;
		  for (int i=0;i<5;i++)
		  {
			    // Hidden categories are skipped, and visibleCount is the slot among visible ones
			    // only. A hidden category's catrects entry is not updated.
			    if ((m_Parent.m_ShowCats&(1<<i))==0) continue;
			    visibleCount++;

        catrects[i]=new Rectangle(xoff+visibleCount*cw+visibleCount*cd,yoff,cw,cw);
        Rectangle inner=new Rectangle(xoff+visibleCount*cw+visibleCount*cd-6,yoff-6,cw+12,cw+12);

        if (pics[i]==null || pics[i].isEmpty())
        {
          g2.setColor(Color.BLACK);
          g2.setStroke(new BasicStroke(5));
          g2.drawRoundRect(xoff+visibleCount*cw+visibleCount*cd-4,yoff-4,cw+8,cw+8,30,30);
        }
        else
        {
	      // Clamps the cursors in case the list has shrunk since they were set.
	      if (catcurs[i]>=pics[i].size()) catcurs[i]=pics[i].size()-1;
    	  if (catcurspre[i]>=pics[i].size()) catcurspre[i]=pics[i].size()-1;

    	  // While a scroll is in progress under the mouse, the base layer is the previous image
    	  // and the new one is blended over it below.
    	  int centerIndex = (catcurscroll>=0 && hasmouse[i])?
    			  			catcurspre [i] :
    			  			catcurs [i];

       	  BufferedImage bi=pics[i].get(centerIndex).getImageThumbnail();
          if (bi==null) bi=pics[i].get(catcurs[i]).getDisplayImage(true);
          if (bi!=null)
          {
        	int jumpoffset=0;
			if (catcurscroll>=0 && hasmouse[i])
			{
				int steph=(inner.height+10)/10;
				if (catcurs[i] > catcurspre[i])
				{
					jumpoffset=-(steph*catcurscroll);
				}
				else
				{
					jumpoffset=steph*catcurscroll;
				}
			}

          bi=pics[i].get(centerIndex).getImageThumbnail();
          if (bi==null) bi=pics[i].get(centerIndex).getDisplayImage(true);
          if (bi!=null)
          {
            int pw=bi.getWidth(null);
            int ph=bi.getHeight(null);
            int xoff2=0;
            int yoff2=0;
            int w2=pw;
            int h2=ph;
            // Crop the centered square of the image
            if (pw<=ph)
            {
              xoff2=0; h2=pw; yoff2=(ph-pw)/2;
            }
            else
            {
              yoff2=0; w2=ph; xoff2=(pw-ph)/2;
            }
				g2.drawImage(bi,inner.x,inner.y,inner.x+inner.width+1,inner.y+inner.height+1,
		                xoff2,yoff2,xoff2+w2,yoff2+h2,null);

            drawPatches(new Rectangle(
        	xoff+visibleCount*cw+visibleCount*cd-10+10,
        	yoff-10+10,
        	cw+20,
        	cw+20),g2,pics[i].get(centerIndex));

            // Cross-fades from the previous image to the new one while scrolling. catcurscroll
            // must stay between 0 and 10, because AlphaComposite rejects alpha values above 1.
            if (catcurscroll>0 && hasmouse[i])
            {
          		Composite oldc=g2.getComposite();
          		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.1f*catcurscroll));
                bi=pics[i].get(catcurs[i]).getImageThumbnail();
                if (bi==null) bi=pics[i].get(catcurs[i]).getDisplayImage(true);
                if (bi!=null)
                {
	              pw=bi.getWidth(null);
	              ph=bi.getHeight(null);
	              xoff2=0;
	              yoff2=0;
	              w2=pw;
	              h2=ph;
	              if (pw<=ph)
	              {
	                xoff2=0; h2=pw; yoff2=(ph-pw)/2;
	              }
	              else
	              {
	                yoff2=0; w2=ph; xoff2=(pw-ph)/2;
	              }
	              g2.drawImage(bi,inner.x,inner.y,inner.x+inner.width+1,inner.y+inner.height+1,
	                  xoff2,yoff2,xoff2+w2,yoff2+h2,null);

	             drawPatches(new Rectangle(
	          	xoff+visibleCount*cw+visibleCount*cd-10+10,
	          	yoff-10+10,
	          	cw+20,
	          	cw+20),g2,pics[i].get(catcurs[i]));
                }
       		  g2.setComposite(oldc);
            }
          }
          if (hasmouse[i])
          {
            g2.setColor(getBackground());
            g2.setStroke(new BasicStroke(8));
            g2.drawRoundRect(xoff+visibleCount*cw+visibleCount*cd-10,yoff-10,cw+20,cw+20,34,34);
            selRec=new Rectangle(xoff+visibleCount*cw+visibleCount*cd-10,yoff-10,cw+20,cw+20);
          }
          else
          {
            g2.setColor(getBackground());
            g2.setStroke(new BasicStroke(8));
            g2.drawRoundRect(xoff+visibleCount*cw+visibleCount*cd-10,yoff-10,cw+20,cw+20,34,34);
          }
          g2.setStroke(new BasicStroke(3));

          GradientPaint gp=new GradientPaint(xoff+visibleCount*cw+visibleCount*cd,yoff,new Color(255,255,255,64),
              xoff+visibleCount*cw+visibleCount*cd,yoff+cw/2,new Color(0,0,0,64));
          Paint oldp=g2.getPaint();
          g2.setPaint(gp);
          g2.drawRoundRect(xoff+visibleCount*cw+visibleCount*cd-6,yoff-6,cw+12,cw+12,30,30);
          g2.setPaint(oldp);
          }
        }
        g2.setColor(new Color(0,0,0,64));
        g2.fillRoundRect(inner.x,inner.y+inner.height+11,inner.width+1,38,28,28);

        g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD,14f));
        int fw=g2.getFontMetrics().stringWidth(catnames[i]);
        g2.setColor(Color.BLACK);
        g2.drawString(catnames[i],xoff+visibleCount*cw+visibleCount*cd+(cw-fw)/2+1,yoff+cw+31+1);
        g2.setColor(Color.WHITE);
        g2.drawString(catnames[i],xoff+visibleCount*cw+visibleCount*cd+(cw-fw)/2,yoff+cw+31);

        g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
        g2.setColor(Color.LIGHT_GRAY);
	        if (empties[i])
	        {
       		String noi=ResImg.L_BROWSER_NO_IMAGES;
        	fw=g2.getFontMetrics().stringWidth(noi);
	        	g2.drawString(noi,xoff+visibleCount*cw+visibleCount*cd+(cw-fw)/2,yoff+cw+50);
	        }
	        else
	        {
					String nums=""+pics[i].size();
					fw=g2.getFontMetrics().stringWidth(nums);
	        	g2.drawString(nums,xoff+visibleCount*cw+visibleCount*cd+cw-fw-10,yoff+cw+50);

					int fw2=g2.getFontMetrics().stringWidth(minmaxdates[i]);
					// Shows the date range only if it fits beside the count; otherwise only the
					// part before the first '-' is shown.
					if (fw2+fw+24<cw)
	      	 		g2.drawString(minmaxdates[i],xoff+visibleCount*cw+visibleCount*cd+10,yoff+cw+50);
        	else
          {
          	String[] stripped=minmaxdates[i].split("-");
  	      	g2.drawString(stripped[0],xoff+visibleCount*cw+visibleCount*cd+10,yoff+cw+50);
          }
	        }
		  }
      if (selRec!=null)
      {
      g2.setColor(new Color(196,207,230));
      g2.setStroke(new BasicStroke(5));
      g2.drawRoundRect(selRec.x,selRec.y,selRec.width,selRec.height,34,34);
      }
    } // End of category overview
      if (mode>=1)
      {
        for (int cat=0;cat<maxcats;cat++)
        {
        // Every category is drawn in mode 1 or intramode; otherwise only currentcat is. Categories
        // without pictures or rectangles are skipped.
        if ((intramode || mode<2 || cat==currentcat) && pics[cat]!=null && !pics[cat].isEmpty() && imagerects[cat]!=null)
        {
			boolean expanded=true;
			// Collapsing applies only in mode 1 and in mode 2 with intramode; in all other cases
			// the category is always shown expanded.
			if (mode==1 || (mode==2 && intramode))
			{
				expanded=expandedcats[cat];
			}
    		if (mode==1 || intramode)
    		{
	    		// The header sits 108 pixels above the first thumbnail, or 47 pixels with small
	    		// headings.
	    		int catyoff=imagerects[cat][0].y-100-8;
	    		if (showSmallHeadings) catyoff+=61;
	        Color headerc=getBackground();
	        // Lightens the background by 10 per component; any component that would pass 255
	        // becomes 245.
	        int hr=headerc.getRed()+10;if (hr>255) hr=245;
	        int hg=headerc.getGreen()+10;if (hg>255) hg=245;
	        int hb=headerc.getBlue()+10;if (hb>255) hb=245;
	        headerc=new Color(hr,hg,hb);
	        g2.setColor(headerc);
	   		  if (showSmallHeadings)
	   		  {
	   			g2.drawLine(0,catyoff+7,getWidth(),catyoff+2);
	   		  }
	   		  else
	   		  {
	    	        g2.fillRect(0,catyoff+8,getWidth(),80);
	   		  }
	        {
          	Color linec=getBackground();
          	linec=new Color(linec.getRed()-10,linec.getGreen()-10,linec.getBlue()-10);
          	g2.setColor(linec);
          	g2.setStroke(new BasicStroke(1));

        		  BufferedImage bi=pics[cat].get(0).getImageThumbnail();
        		  if (bi==null) bi=pics[cat].get(0).getDisplayImage(true);

        		  if (!showSmallHeadings)
						{
              if (bi!=null)
              {
                int pw=bi.getWidth(null);
                int ph=bi.getHeight(null);
                int xoff2=0;
                int yoff2=0;
                int w2=pw;
                int h2=ph;
                if (pw<=ph)
                {
                  xoff2=0; h2=pw; yoff2=(ph-pw)/2;
                }
                else
                {
                  yoff2=0; w2=ph; xoff2=(pw-ph)/2;
                }
								BufferedImage cached=catthumbcache.get(pics[cat].get(0).getImageID());
          				// The cached 55x55 thumbnail is rebuilt when the thumbnail's hashCode no
          				// longer matches the stored one. Both maps are always filled together, so
          				// a cached image always has a hash entry.
          				if (cached!=null && !m_CatThumbHashCache.get(pics[cat].get(0).getImageID()).equals(bi.hashCode()))
          				{
          					cached=null;
          				}
                if (cached==null)
                {
									cached =(BufferedImage)createImage(55,55);
                  Graphics2D cg=(Graphics2D)cached.createGraphics();
                  cg.setRenderingHint(
                    RenderingHints.KEY_INTERPOLATION,
                        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                  cg.drawImage(bi,0,0,
                      55,
                      55,
                      xoff2,yoff2,xoff2+w2,yoff2+h2,null);
                  cg.dispose();
									catthumbcache.put(new Integer(pics[cat].get(0).getImageID()),cached);
									m_CatThumbHashCache.put(new Integer(pics[cat].get(0).getImageID()),bi.hashCode());

                }

                g2.drawImage(cached,18,19+catyoff,null);
              }

  	          g2.setColor(headerc);
  	          g2.setStroke(new BasicStroke(8));
            	g2.drawRoundRect(16,17+catyoff,60,60,20,20);
            	if (oncatheader[cat])
            	{
  	            g2.setColor(new Color(255,255,255,20));
  	            g2.setStroke(new BasicStroke(6));
  	            g2.drawRoundRect(16,17+catyoff,60,60,20,20);
  	            g2.setColor(new Color(255,255,255,40));
	              g2.setStroke(new BasicStroke(4));
  	            g2.drawRoundRect(17,17+catyoff+1,58,58,20,20);
            	}
	            g2.setStroke(new BasicStroke(3));
	            Paint oldp=g2.getPaint();
	            // A pressed look when expanded (dark-to-light edge) and a raised look when
	            // collapsed.
	            if (expanded)
	            {
	            	g2.setColor(new Color(0,0,0,20));
	            	g2.fillRoundRect(22,23+catyoff,48,48,16,16);
	            	GradientPaint gp=new GradientPaint(20,21+catyoff,new Color(0,0,0,86),
            			72,21+catyoff+52,new Color(255,255,255,86));
	            	g2.setPaint(gp);
            		g2.drawRoundRect(20,21+catyoff,52,52,16,16);
	            }
	            else
	            {
	            	g2.setColor(new Color(255,255,255,20));
	            	g2.fillRoundRect(22,23+catyoff,48,48,16,16);
	            	GradientPaint gp=new GradientPaint(20,21+catyoff,new Color(255,255,255,86),
	            			72,21+catyoff+52,new Color(0,0,0,86));
	            	g2.setPaint(gp);
	            	g2.drawRoundRect(20,21+catyoff,52,52,16,16);
	            }
        			g2.setPaint(oldp);
					  }

	        g2.setFont(RomexisLookAndFeel.getMediumFont());
	        if (m_Dark)
	        	g2.setColor(Color.WHITE);
	        else
	        	g2.setColor(Color.BLACK);
        		  g2.drawString(catnames[cat],showSmallHeadings?20:90,(showSmallHeadings?35:45)+catyoff-3);
	        int chw=g2.getFontMetrics().stringWidth(catnames[cat]);
		    if (m_Dark)
		    	g2.setColor(Color.LIGHT_GRAY);
		    else
		    	g2.setColor(Color.DARK_GRAY);

			String nums=""+pics[cat].size();

			g2.drawString(minmaxdates[cat]+", "+nums+" "+(pics[cat].size()>1?ResImg.L_BROWSER_COUNT_IMAGES:ResImg.L_BROWSER_COUNT_IMAGE),
		        (showSmallHeadings?chw+40:90),(showSmallHeadings?35:65)+catyoff-3);
	        }
    		}

	       	if (expanded && imagerects!=null && imagerects[cat]!=null)
	       	{
          g2.setStroke(new BasicStroke(5));
			  int c=0;
			  for (Rectangle rec:imagerects[cat])
			  {
				  if (rec==null) break;

                  if (UITools.isMac())
                  {
                      float fsize=RomexisLookAndFeel.getFont().getSize2D();
                      g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD,fsize-4));
                  }
                  else
                  {
                      g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
                  }
				  // Rectangles are matched to pictures by position; drawing stops at whichever
				  // list ends first.
				  if (pics[cat].size()<=c) break;
				  CDecodedImage cdi=pics[cat].get(c);
       		Color bgl=getBackground();

       		int nred=cdi.isSelected()? bgl.getRed()+5:bgl.getRed()+10;
       		int ngreen=cdi.isSelected()? bgl.getGreen()+7: bgl.getGreen()+10;
       		int nblue=cdi.isSelected()? bgl.getBlue()+9 :bgl.getBlue()+10;

       		if (nred>255) nred=255;
       		if (ngreen>255) ngreen=255;
       		if (nblue>255) nblue=255;

       		Color nbgl=new Color(nred,ngreen,nblue);
       		g2.setColor(nbgl);

				  Image bi=cdi.getImageThumbnail();
        if (bi==null) bi=cdi.getDisplayImage(true);
        if (bi==null)
        {
        // In viewer mode a preview is built from the raw image and stored as the thumbnail, so it
        // is built only once.
        if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER)&&cdi.getRawImage()!=null)
        {
        	bi=ImageTools.createPreviewImage(cdi.getCImage());
        	{
        		cdi.setImageThumbnail((BufferedImage)bi);
        	}
        }

        if (bi==null)
        	bi=getNoPreviewImage(cdi);
        }
        // c is still advanced so that pictures and rectangles keep the same index.
        if (bi==null) {c++;continue;}
                {
                    int pw=bi.getWidth(null);
                    int ph=bi.getHeight(null);

                    // Scale the thumbnail to fit the rectangle, keeping the aspect ratio
                    int sxoff=0,syoff=0;
                    int sw=pw;
                    int sh=ph;

                    // Fits the thumbnail to the rectangle plus one pixel, keeping the aspect
                    // ratio. Example: with a 100x100 rectangle, a 400x300 image becomes 101x76
                    // with syoff=12, and a 300x400 image becomes 76x101 with sxoff=12.
                    if (pw<=ph)
                    {
                    sh=rec.height+1;
                    double redux=(double)sh/ph;
                    sw=(int)(pw*redux+0.5);

                    syoff=0; sxoff=(rec.width-sw)/2;
                    }
                    else
                    {
                    sw=rec.width+1;
                    double redux=(double)sw/pw;
                    sh=(int)(ph*redux+0.5);
                    // Very wide rectangles can let the height overflow; it is then fitted by
                    // height instead.
                    if (sh>rec.height+1)
                    {
                    	sh=rec.height+1;
                    	redux=(double)sh/ph;
                    	sw=(int)(pw*redux+0.5);

                      syoff=0; sxoff=(rec.width-sw)/2;
                    }
                      else
                      {
                    sxoff=0; syoff=(rec.height-sh)/2;
                      }
                    }

   					BufferedImage cached=thumbcache.get(cdi.getImageID());
   					BufferedImage zcached=thumbzoomcache.get(cdi.getImageID());
    					{
          				// Same rule as the category cache. thumbcache, thumbzoomcache and
          				// m_ThumbHashCache are written together for an id, and only when sw and sh
          				// are positive.
          				if (cached!=null && !m_ThumbHashCache.get((cdi.getImageID())).equals(bi.hashCode()))
          				{
          					cached=null;
          				}

            			if (cached==null || cached.getWidth()!=sw || cached.getHeight()!=sh)
              			if (sw>0 && sh>0)
              			{
          				cached=new BufferedImage(sw,sh,BufferedImage.TYPE_INT_ARGB);
                  Graphics2D cg=(Graphics2D)cached.createGraphics();
                  cg.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                  cg.drawImage(bi,0,0,sw,sh,null);
                  cg.dispose();
                  ImageTools.createImageTypeIconsToThumbnails(cdi,sw,sh,cached,cdi.getCImage(),true);
          			  thumbcache.put(new Integer(cdi.getImageID()),cached);
          				m_ThumbHashCache.put(new Integer(cdi.getImageID()),bi.hashCode());

          				// A copy 10% larger is drawn for the thumbnail being edited.
          				zcached=new BufferedImage((int)(sw*1.1),(int)(sh*1.1),BufferedImage.TYPE_INT_ARGB);
          				cg=(Graphics2D)zcached.createGraphics();
          				cg.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BILINEAR);
          				cg.drawImage(bi,0,0,(int)(sw*1.1),(int)(sh*1.1),null);
          				cg.dispose();
          				ImageTools.createImageTypeIconsToThumbnails(cdi,(int)(sw*1.1),(int)(sh*1.1),zcached,cdi.getCImage(),true);
          				thumbzoomcache.put(new Integer(cdi.getImageID()),zcached);
              			}
    					}
                						// The zoomed copy is also used for every thumbnail
                						// whenever prerend is set.
                						if (!prerend && (c!=currentedit || cat!=currenteditcat))
                						{
                							g2.drawImage(cached,rec.x+sxoff,rec.y+syoff, null);
                						}
                						else
                						{
                							// Zoomed thumbnail for the one under editing
                							int offx=(int)((sw*1.1-sw)/2);
                							int offy=(int)((sh*1.1-sh)/2);
                      	g2.drawImage(zcached,rec.x+sxoff-offx,rec.y+syoff-offy,null);
                						}

                    	g2.setStroke(new BasicStroke(1));
						if (cdi.isSelected())
						{
       		g2.setColor(LAFConstants.CTA_BLUE);
       		if (m_BasicMode)
       		{
       			g2.drawRoundRect(rec.x-3, rec.y-3, rec.width+6, rec.height+6,4,4);
				}
       		else
       		{
       			g2.drawRoundRect(rec.x-5, rec.y-5, rec.width+9, rec.height+thumbdescoff+9,4,4);
       		}

						}
						else
						{
       		if (m_BasicMode)
			{
           		g2.setColor(Color.GRAY);
				if (!prerend && c==currentedit && cat==currenteditcat)
				{
				// Edit box disabled
				}
           	}

			else
           	{
    	   		g2.setStroke(new BasicStroke(1));
    	   		g2.setColor(new Color(74,74,74));
				if (!prerend && c==currentedit && cat==currenteditcat)
				{
				// Edit box disabled
				}
           	}
						}

						String date=cdi.getImageDateTime();

						int descoff=0;
						// Moves the comment down by one 16-pixel line when a date line is shown.
						if (showUpdateDate || showImageDate) descoff+=16;

						if (m_Dark)
							g2.setColor(Color.LIGHT_GRAY);
						else
							g2.setColor(Color.DARK_GRAY);

       	        String updated=cdi.getCImage().getUpdatedDateTime();
       	        // An update date that is blank is treated as absent.
       	        if (updated!=null && updated.trim().length()<1)
       	        {
       	        	updated=null;
       	        }

       	        float fsize=RomexisLookAndFeel.getFont().getSize2D();
				g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD,fsize-3));
       	        int fw2=g2.getFontMetrics().stringWidth(date);
       	        if (updated!=null && showUpdateDate)
       	        {
	       	        if (showImageDate)
	       	        {
	                    int fw=g2.getFontMetrics().stringWidth(updated);
	    	            // Both dates are shown side by side only if they fit; otherwise just the
	    	            // image date is centered.
	    	            if (fw+fw2<rec.width)
	    	            {
							g2.drawString(date,rec.x,rec.y+rec.height+16);
							g2.drawString(updated,rec.x+rec.width-fw,rec.y+rec.height+16);
	    	            }
	    	            else
	    	            {
	                        int xoff=(rec.width-fw2)/2;
	       	             	g2.drawString(date,rec.x+xoff,rec.y+rec.height+16);
	    	            }
	       	        }
	       	        else
	       	        {
	                    int fw=g2.getFontMetrics().stringWidth(updated);
	                    int xoff=(rec.width-fw)/2;
	                    g2.drawString(updated,rec.x+xoff,rec.y+rec.height+16);
	       	        }
       	        }
       	        else if (showImageDate)
       	        {
                    int xoff=(rec.width-fw2)/2;
       	             	g2.drawString(date,rec.x+xoff,rec.y+rec.height+16);
       	        }

       	        if (showEvaluation)
       	        {
       	        String eval=cdi.getEvaluationText();
       			if (eval!=null && eval.trim().length()>0)
       			{
       				g2.getFontMetrics().stringWidth(eval);
       				Rectangle2D rec2d=g2.getFontMetrics().getStringBounds(eval,g2);

      				Composite old=g2.getComposite();
      				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.5f));
       				g2.setColor(Color.DARK_GRAY);
       				g2.fillRoundRect(rec.x-3, rec.y-2-1,(int)rec2d.getWidth()+6, (int)rec2d.getHeight()+1,10,10);
       		        g2.setComposite(old);

       				g2.setColor(Color.LIGHT_GRAY);
       		        g2.drawString(eval,rec.x,rec.y+9);
       			}
       	        }

       	        if (showToothSites)
       	        {
       	        	ToothMask tm;
       	        	if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET))
       	        	{
   						tm=new ToothMask(cdi.getCImage().getImageInfo().getToothMask(),
   								cdi.getCImage().getImageInfo().getToothMaskChild());
   					}
   					else
   					{
   						tm=new ToothMask(cdi.getCImage().getImageInfo().getToothMask());
   					}

       		String qstr = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)
            				? tm.makeQuadString(RxSettings.getGN(100,2))
            			    : tm.makeQuadString(RxSettings.getGN(100,0));
       		if (qstr!=null && qstr.trim().length()>0)
       		{
       			int fw=g2.getFontMetrics().stringWidth(qstr);
       			Rectangle2D rec2d=g2.getFontMetrics().getStringBounds(qstr,g2);

            		Composite old=g2.getComposite();
   					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.5f));
   		   			if (m_Dark)
   		   				g2.setColor(Color.DARK_GRAY);
   		   			else
   		   				g2.setColor(Color.BLACK);
       				g2.fillRoundRect(rec.x+rec.width-fw-3, rec.y-2-1,(int)rec2d.getWidth()+6, (int)rec2d.getHeight()+1,10,10);
   		        	g2.setComposite(old);

  					g2.setColor(Color.LIGHT_GRAY);
       				g2.drawString(qstr,rec.x+rec.width-fw,rec.y+9);
  				}
       	        }

       	        String comment=cdi.getCImage().getStringAttrib(2);

       	        if (m_Dark)
       	        	g2.setColor(Color.WHITE);
       	        else
       	        	g2.setColor(Color.BLACK);
       	        if (showComment)
       	        {
       	        if (comment!=null)
       	        {
       	        	g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));

       	        	int fw=g2.getFontMetrics().stringWidth(comment);
       	        	int offx=(rec.width-fw)/2;
       	        	// A comment wider than the thumbnail is left-aligned and clipped to the
       	        	// thumbnail's column.
       	        	if (offx<0)
       	        	{
       	        		offx=0;

       	        		Shape oldc=g2.getClip();
       	          	  Rectangle newclip=new Rectangle(rec.x,rec.y,rec.width,rec.height+22+descoff);
       	          	  if (oldc!=null && oldc.intersects(newclip))
       	          	  {
    	          		  g2.setClip(newclip); // Too long comment is cut at the thumbnail's width
       	          		  g2.drawString(comment,rec.x+offx,rec.y+rec.height+18+descoff);
       	          		  g2.setClip(oldc);
       	          	  }
       	        	}
       	        	else
       	        	{
       	        		g2.drawString(comment,rec.x+offx,rec.y+rec.height+18+descoff);
       	        	}
       	        }
       	        else if (!prerend && c==currentedit && cat==currenteditcat)
        {		// Draw a "add comment" -text if its under editing
            		g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));

            		String s = ResImg.L_BROWSER_ADD_COMMENT;

            		Color c1=getBackground();
            		int hr=c1.getRed()+10;if (hr>255) hr=245;
            		int hg=c1.getGreen()+10;if (hg>255) hg=245;
            		int hb=c1.getBlue()+10;if (hb>255) hb=245;
            		c1=new Color(hr,hg,hb);

                    // Fade from the header color towards white
                    Color c2=Color.WHITE;
                    // m_AddCommentFadeCount runs from 0 (header color) to 10 (white). Example:
                    // count 5 with a header red of 60 gives (5*60+5*255)/10 = 157.
                    int max=10;
                    int f1=max-m_AddCommentFadeCount;
                    int f2=m_AddCommentFadeCount;

                    int red=(f1*c1.getRed()+f2*c2.getRed())/max;
                    int green=(f1*c1.getGreen()+f2*c2.getGreen())/max;
                    int blue=(f1*c1.getBlue()+f2*c2.getBlue())/max;

                    if (red>255) red=255;
                    if (green>255) green=255;
                    if (blue>255) blue=255;

                    Color fade=new Color(red,green,blue);

            		g2.setColor(fade);

            		int fw=g2.getFontMetrics().stringWidth(s);
            		int offx=(rec.width-fw)/2;
            		g2.drawString(s,rec.x+offx,rec.y+rec.height+18+descoff);
            }
       	        }

          	c++;
          	}
			}
	      }
        }
        }
      }
  }
}
