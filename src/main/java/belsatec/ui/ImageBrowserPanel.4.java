package belsatec.ui;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;
import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import belsatec.imodule.IRxApplication;
import cyrerex.RomexisLookAndFeel;
import ralradex.tools.RxLogWriter;
import sellemex.types.CDecodedImage;
import sellemex.types.CStudy;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.Study;

/**
 * Scrollable thumbnail browser; all mouse handling is installed in the constructor. Per-category
 * arrays are sized 9 while only maxcats are walked.
 */
public class ImageBrowserPanel extends JPanel implements Scrollable {
	int mode=1;
	Rectangle catrects[]=new Rectangle[9];
	Rectangle imagerects[][]=new Rectangle[9][];
	Hashtable<Integer,Rectangle> carouselrects;
	int catcurs[]=new int[9];
	int catcurspre[]=new int[9];
	int catcurscroll=-1;
	boolean hasmouse[]=new boolean[9];
	int thumbheight=152;
	int thumbdist=31;
	int thumbdesc=36;
	int thumbedgedist=20;
	Timer clicktimer;
	Timer fadetimer;
	Timer scrolltimer;
	Timer catscrolltimer;
	int currentcat=-1;
	int currentsel=-1;
	int currentedit=-1;
	int currenteditcat=-1;
	
	int m_AddCommentFadeCount=0;
	int m_PopX;
	int m_PopY;

	boolean expandedcats[]=expandedcats1;
	boolean oncatheader[]=new boolean[9];
	
	int maxcats=8;
	boolean showImageDate=true;
	boolean showSmallHeadings=true;
	boolean showUpdateDate=true;
	boolean showComment=true;
	boolean m_BasicMode=true;
	boolean intramode=false;
	JScrollPane m_ImagePanelScroll;
	JPanel m_IntraNavigatorPanel;
	JPanel m_ScrollerContainer;
	JSlider m_SliderScale;
	
	IRxApplication m_App;
	IImgOverviewListener m_ImgOverviewListener;
	JLabel m_LabelCategory;
	JPanel m_IntraBorder;
	Dimension m_MinimumSize;
	AbstractButton m_ButtonGrid;
	ImgOverviewPanel2 m_Parent;

	Dimension largesize=null;
	JScrollBar m_CarouselScrollBar;
	volatile boolean paintDone=true;
	int curCarouselImage=0;
	int prevCarouselImage=0;
	double jello=0.0;
	
	public ImageBrowserPanel(IRxApplication app,IImgOverviewListener img_overv,JPanel m_IntraNav,JScrollPane m_Scroll, JSlider newm_SliderScale, JLabel newm_lbl_CategoryName, JPanel newm_pnl_IntraBorder, Dimension newm_min_size, AbstractButton newm_btn_IntraButtonGrid, JPanel newm_IntraCarouselPanel, ImgOverviewPanel2 parent){
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		setAlignmentX(0.0F);
		setAlignmentY(0.0F);
		m_App=app;
		m_ImgOverviewListener = img_overv;
		m_IntraNavigatorPanel=m_IntraNav;
	    m_ImagePanelScroll=m_Scroll;
		m_SliderScale= newm_SliderScale;
		m_LabelCategory=newm_lbl_CategoryName;
		m_IntraBorder=newm_pnl_IntraBorder;
		m_MinimumSize=newm_min_size;
		m_ButtonGrid=newm_btn_IntraButtonGrid;
		m_ScrollerContainer = newm_IntraCarouselPanel;
		m_Parent=parent;
		addMouseWheelListener(new MouseWheelListener(){
			double wheel_rotation=0.0;
			public void mouseWheelMoved(MouseWheelEvent mwe){
				if(mode==0)return;
				//handle scroll thread 
				if(scrolltimer!=null)return;
				double dr=mwe.getPreciseWheelRotation();
				// A change of direction drops the leftover rotation so a reversal reacts at once.
				// Fractions add up until a whole notch is reached, e.g. 0.4+0.4+0.4 gives r=1, and
				// the 0.2 left over is discarded.
				if(dr<0.&&wheel_rotation>0.)wheel_rotation=0.;
				if(dr>0.&&wheel_rotation<0.)wheel_rotation=0.;
				wheel_rotation+=dr;
				if (Math.abs(wheel_rotation) < 1.0) return;
				int r=(int)wheel_rotation;	
				wheel_rotation=0.;
				if(mwe.isControlDown()){
					int val=m_SliderScale.getValue();
					// With Ctrl held the wheel changes the slider instead of scrolling; wheel down
					// lowers the value.
					val+=-r;
					m_SliderScale.setValue(val);
					return;
				}
				if(mode==4) {
					startScrollerThread(r);
					if(m_CarouselScrollBar!=null) {
						m_CarouselScrollBar.setValue(curCarouselImage);
					}
					return;
				}
				Point p=m_ImagePanelScroll.getViewport().getViewPosition();
				final Point o=new Point(p);
				Dimension d=m_ImagePanelScroll.getViewport().getExtentSize();
				if(mode>=1){
					l1:
					for(int i=0;i<maxcats;i++){
						if(imagerects[i]==null)continue l1;
						if(intramode||mode<2||i==currentcat){
							if(mode==1||intramode){
								int catedge=imagerects[i][0].y-(showSmallHeadings?40:100);
								if(r>0){ //down
									// Scrolling down stops at the first edge below the view;
									// scrolling up keeps overwriting, so the last edge above the
									// start, the nearest one, wins.
									if(catedge>p.y){
										p.y=catedge;
										break l1;
									}
								}
								else{ //up 
									if(catedge<o.y){
										p.y=catedge;
									}
								}
							}
							boolean expanded=true;
							if(mode==1||mode==2&&intramode){
								expanded=expandedcats[i];
							}
							if(expanded){
							for(Rectangle rec:imagerects[i]){
								if(mode==3){
									if(r>0){ //down
										if(rec.x-thumbedgedist>p.x){
											p.x=rec.x-thumbedgedist;
											break l1;
										}
									}
									else{ //up 
										if(rec.x-thumbedgedist<o.x){
											p.x=rec.x-thumbedgedist;
										}
									}
								}
								else{
									if(r>0){ //down
										if(rec.y-thumbedgedist>p.y){
											p.y=rec.y-thumbedgedist;
											break l1;
										}
									}
									else{ //up 
										if(rec.y-thumbedgedist<o.y){
											p.y=rec.y-thumbedgedist;
										}
									}
								}
							}
							}
						}
					}
				}
				if(p.y<0)p.y=0;
				// largesize must be set before wheel events in modes 1 to 3.
				if(p.y>largesize.height-d.height)p.y=largesize.height-d.height;
				if(p.x<0)p.x=0;
				if(p.x>largesize.width-d.width)p.x=largesize.width-d.width;
				final Point from=new Point(o);
				final Point to=new Point(p);
				scrolltimer=new Timer(10,new java.awt.event.ActionListener() {
					double jello=1.;
					public void actionPerformed(java.awt.event.ActionEvent ae) {
						// Linear steps of a tenth from jello 1 to 10; the tenth tick lands exactly
						// on the target, e.g. from.y=0, to.y=300 gives 30, 60, ... 300, and the
						// timer stops once jello passes 10.
						int newx=(int)(((10.-jello)*from.x+jello*to.x)/10.);
						int newy=(int)(((10.-jello)*from.y+jello*to.y)/10.);
						m_ImagePanelScroll.getViewport().setViewPosition(new Point(newx,newy));
						jello++;
						// These sleeps run on the event thread and stretch the last two steps into
						// a short ease-out.
						if(jello==8.0) {
							try{Thread.sleep(10);}catch(InterruptedException ie){}
						}
						if(jello==9.0) {
							try{Thread.sleep(20);}catch(InterruptedException ie){}
						}
						if(jello>10.0) {
							scrolltimer.stop();
							scrolltimer=null;
						}
					}
				});
				scrolltimer.start();
			}
			
		});
		
		final MouseMotionListener motion_listener=new MouseMotionListener(){
			public void mouseDragged(MouseEvent me){
				
			}
			
			public void mouseMoved(MouseEvent me){
				final ArrayList<CDecodedImage>[] mpics = getPics();
				if(mode==0){	
					if(catrects==null) {
						return;
					}
					l1:
					for(int i=0;i<maxcats;i++){
						if(catrects[i]==null)continue l1;
						if(catrects[i].contains(me.getPoint())){
							int off=me.getPoint().x-catrects[i].x;
							double ratio=(double)off/(double)catrects[i].width;
							// Maps the pointer's x offset to an image index with rounding, e.g.
							// width 200, 5 images, offset 120: 0.6*4+0.5=2.9 gives 2. With an
							// empty list the clamps below give 0.
							int newcur=(int)(ratio*(mpics[i].size()-1)+0.5);
							if(newcur>=mpics[i].size())newcur=mpics[i].size()-1;
							if(newcur<0)newcur=0;
							if(newcur!=catcurs[i]||!hasmouse[i]){
								catcurspre[i]=catcurs[i];
								catcurs[i]=newcur;
								// catcurscroll counts animation frames 0 to 9 and is -1 when idle;
								// catcurspre keeps the index being scrolled away from.
								catcurscroll=0;
								if(hasmouse[i]){//scroll
									if(catscrolltimer!=null)catscrolltimer.stop();
									catscrolltimer=new Timer(20,new ActionListener(){
										public void actionPerformed(ActionEvent ae){
											catcurscroll++;
											if(catcurscroll>=10){	
												catcurscroll=-1;	
												catscrolltimer.stop();
												catscrolltimer=null;
											}
											repaint();
										}
									});	
									catscrolltimer.start();
								}
								else{ //just jump
									if(catscrolltimer!=null){ 
										catcurscroll=-1;
										catscrolltimer.stop();
										catscrolltimer=null;								
									}
									// On first entry the strip jumps without animating, so
									// previous and current are the same.
									catcurspre[i]=newcur;
								}
								repaint();
							}
							hasmouse[i]=true;
						}
						else{
							if(hasmouse[i])repaint();
							hasmouse[i]=false;
						}
					}
				}
				else{
					int sel=-1,cat=-1;
					if(mode==4) {
						sel=curCarouselImage;
						cat=currentcat;
					}
					else {
						l1:
						for(int i=0;i<maxcats;i++){
							if((intramode||mode<2||i==currentcat)&&imagerects[i]!=null){
								Rectangle catrec=null;
								if(showSmallHeadings) { 
									// Header hit box: 56x26 for small headings and 56x56 for large
									// ones, placed relative to the first thumbnail, so a non-null
									// imagerects entry must hold at least one rectangle.
									catrec=new Rectangle(12,imagerects[i][0].y-50+12,56,26);
								}
								else  {
									catrec=new Rectangle(18,imagerects[i][0].y-100+12,56,56);
								}
								if(catrec.contains(me.getPoint())) {
									oncatheader[i]=true;
								}
								else	{
									oncatheader[i]=false;
								}
								if(mode==1||(mode==2&&intramode)){ //accute headers only
									if(!expandedcats[i])continue l1;
								}
								int c=0;
								for(Rectangle rec:imagerects[i]){
									Rectangle test=new Rectangle(rec);
									// The hover area spans half the gap on each side plus the
									// description below, e.g. thumbdist 31 moves x by 15 and
									// widens by 31.
									test.x-=thumbdist/2;
									test.width+=thumbdist;
									test.y-=thumbdist/2;
									test.height+=thumbdist;
									test.height+=thumbdesc;
									//when hovering imgfrm 
									if(test.contains(me.getPoint())){
										sel=c;
										cat=i;
										break l1;
									}
									c++;
								}
							}
						}
					}
					
					if((mpics!=null) && (cat>= 0) && (cat<mpics.length) && (mpics[cat]!=null) && (sel>=0) && (sel<mpics[cat].size())) {
						// The fade restarts only when the hovered image changes; it repaints every
						// 50 ms and stops after 11 ticks.
						if(currentedit!=sel || currenteditcat!=cat) { //color has to change
							currentedit=sel;
							currenteditcat=cat;
							
							  if(m_BasicMode)  { 
									m_AddCommentFadeCount=0;
									if(fadetimer!=null)fadetimer.stop();
									fadetimer=new Timer(50,new ActionListener(){
										public void actionPerformed(ActionEvent ae){
											m_AddCommentFadeCount++;
											repaint();
											if(m_AddCommentFadeCount>10) {
												if(fadetimer!=null)fadetimer.stop();
												fadetimer=null;
											}
										}
									});
									fadetimer.setRepeats(true);
									fadetimer.start();
								}
						}
					}
					//no image selected, stop timer
					else if (fadetimer!=null)	{ 
						m_AddCommentFadeCount=0;
						fadetimer.stop();
					}
					repaint();
					
													
				}			
			}
			

		};
		addMouseMotionListener(motion_listener);
		
		addMouseListener(new MouseListener(){
			public void mouseExited(MouseEvent me){
				
			}
			public void mouseEntered(MouseEvent me){
				
			}
			public void mouseReleased(MouseEvent me){
				if(me.isPopupTrigger()) { 
					me.consume();
					showPopupMenu(me);
					return;
				}

			}
			public void mousePressed(MouseEvent me){
				if(me.isPopupTrigger()) { 
					me.consume();
					showPopupMenu(me);
					
					return;
				}
			}
			public void mouseClicked(MouseEvent me){
				if(me.isPopupTrigger()) { 
					me.consume();
					showPopupMenu(me);
					return;
				}
				if(SwingUtilities.isRightMouseButton(me)) { return; }
				
				// Refreshes hasmouse and the hover state from the click position before they are
				// read below.
				motion_listener.mouseMoved(me);
				
				if(mode==0){
					paintDone=false;
					if(me.getClickCount()==2){
						// A double click cancels the pending single-click action so only the zoom
						// happens.
						if(clicktimer!=null)clicktimer.stop();
						int sel=-1;
						l1:
							for(int i=0;i<maxcats;i++){
								if(hasmouse[i]){
									sel=i;
									break l1;
								}
							}
						if(sel<0||catcurs==null||sel>=catcurs.length)return;
						ArrayList<CDecodedImage>[] mpics = getPics();
						if(sel>=mpics.length||sel>=catcurs.length||catcurs[sel]>=mpics[sel].size())return;
						CDecodedImage cdimage=mpics[sel].get(catcurs[sel]);	
						if(m_ImgOverviewListener!=null&&cdimage!=null)
							doubleZoomer(cdimage,catcurs[sel],sel,null);
					}
					if(me.getClickCount()==1){
						int sel=-1;
						l1:
							for(int i=0;i<maxcats;i++){
								if(hasmouse[i]){
									sel=i;
									break l1;
								}
							}
						
						if(sel<0)return;
						
						currentcat=sel;
						// The single-click action waits one system double-click interval, 200 ms
						// if unknown, so a second click can cancel it.
						Integer timerinterval=(Integer)Toolkit.getDefaultToolkit().getDesktopProperty("awt.multiClickInterval");
						if(timerinterval==null)timerinterval=200;
						clicktimer=new Timer(timerinterval,new ActionListener(){
							public void actionPerformed(ActionEvent ae){
	
							m_ButtonGrid.setSelected(true);
							m_Parent.setCategoryButtonSelected(currentcat);
							setMode(2);
							}
						});
						clicktimer.setRepeats(false);
						clicktimer.start();
						return;
					}
				}
				else{
					if(imagerects==null||currentcat<0)return;
					final ArrayList<CDecodedImage>[] mpics = getPics();
					// Both presses of a double click pass through here, so the selection toggles
					// twice and ends as it was before the zoom below runs.
					if(me.getClickCount()==1||me.getClickCount()==2){
						int sel=-1,lowsel=-1;
						Rectangle lowrec=null;
						int cat=-1;
						int lowrecheight=0;
						// Description area below a thumbnail: full thumbdesc for a comment plus a
						// date line, half for only one of them, nothing otherwise.
						if(showComment&&(showImageDate||showUpdateDate))lowrecheight+=thumbdesc;
						if(showComment&&!showImageDate&&!showUpdateDate)lowrecheight+=thumbdesc/2;
						if(!showComment&&(showImageDate||showUpdateDate))lowrecheight+=thumbdesc/2;
						//expandedcat is a switch that disables single image clicks when category box is clicked.
						int expandedcat=-1;
						if(mode!=4) {
							l3:
								for(int i=0;i<maxcats;i++){
									if((intramode||mode<2||i==currentcat)&&imagerects[i]!=null){
										int c=0;
										
										Rectangle catrec=null;
										if(showSmallHeadings) { 
											catrec=new Rectangle(12,imagerects[i][0].y-50+12,56,26);
										}
										else  {
											catrec=new Rectangle(18,imagerects[i][0].y-100+12,56,56);
										}
										if(catrec.contains(me.getPoint())) {
											expandedcat=i;
										}
										boolean expanded=true;
										if(mode==1||(mode==2&&intramode)){ //accute headers only
											expanded=expandedcats[i];
										}
										if(expanded){
										for(Rectangle rec:imagerects[i]){
											// Grows the box by 10 to the left and top only; width
											// and height grow by the same 10, so right and bottom
											// edges stay, e.g. x=100,w=152 becomes x=90,w=162.
											rec=new Rectangle(rec.x-10,rec.y-10,rec.width+10,rec.height+10);
											lowrec=new Rectangle(rec.x,rec.y+rec.height,rec.width,lowrecheight);
											if(rec.contains(me.getPoint())){
												sel=c;
												cat=i;
												break l3;
											}
											if(lowrec.contains(me.getPoint())){
												lowsel=c;
												cat=i;
												break l3;
											}
											c++;
										}
										}
									}
								}
							if(expandedcat>=0) {
								expandedcats[expandedcat]=!expandedcats[expandedcat];
								// Re-applying the current mode rebuilds the layout after a header
								// toggles its category.
								setMode(mode);
							}
						}
						else {
							if(carouselrects!=null)
								for(Integer reci:carouselrects.keySet()) { 
									if(reci==null) continue;
									Rectangle rec=carouselrects.get(reci);
									if(rec!=null&&rec.contains(me.getPoint())){
										int ci=reci.intValue();
										if(curCarouselImage!=ci) {
											int r=0;
											// The current index is put one step short of ci on the
											// side it comes from, and the scroll bar already shows
											// ci.
											if(curCarouselImage>ci) {
												r=-1;
												curCarouselImage=ci+1;
												prevCarouselImage=ci+2;
											}
											else {
												r=1;
												curCarouselImage=ci-1;
												prevCarouselImage=ci-2;
											}
											if(m_CarouselScrollBar!=null) {
												m_CarouselScrollBar.setValue(ci);
											}
											startScrollerThread(r);
											return;
										}
									}
									lowrec=new Rectangle(rec.x,rec.y+thumbheight+9,rec.width,lowrecheight);
									if(mode==4) {
										RxLogWriter.LOG.debug("rec:"+lowrec+":thumbh:"+thumbheight);
									// Carousel comment area sits thumbheight+9 below the
									// rectangle's top, lowered by a tenth of its height.
									lowrec.y+=(int)(rec.height/10.0);
									
										RxLogWriter.LOG.debug("rec:"+lowrec+":thumbh:"+thumbheight);

									}
									if(lowrec.contains(me.getPoint())){
										lowsel=reci.intValue();
										cat=currentcat;
										break;
									}
								}
							if(lowsel<0)
								sel=curCarouselImage;
							cat=currentcat;
						}
						if(sel>=0&&mpics!=null&&mpics[cat]!=null&&sel<mpics[cat].size()){ //toggle image selection
							m_AddCommentFadeCount=0;
							currentsel=sel;
							CDecodedImage cdimage=mpics[cat].get(currentsel);
							cdimage.toggleSelection();
							catcurs[cat]=sel;
							currentcat=cat;
							m_ImgOverviewListener.selectionChanged();
							repaint();
							if(mode==4)setMode(mode);
						}
						//lowsel = comment playground
						if(lowsel>=0&&showComment){ //only when comments are enabled
							final Rectangle r=new Rectangle(lowrec);
							final int l=lowsel;
							final int fcat=cat;
							SwingUtilities.invokeLater(new Runnable(){
								volatile boolean pop_canceled=false;
								public void run(){									
									final CDecodedImage cdimage=mpics[fcat].get(l);

									JFrame f=new JFrame();
									f.setUndecorated(true);
									JTextField jt=new JTextField(cdimage.getCImage().getStringAttrib(2));
									jt.setBorder(null);
									jt.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD));
									jt.setHorizontalAlignment(JTextField.CENTER);
									f.add(jt);

									final PropertyChangeListener mpcl = new PropertyChangeListener() {

										public void propertyChange(PropertyChangeEvent ce) {

											// ONLY if visible
											if(f.isShowing()) {

												RxLogWriter.LOG.debug("P:"+ce.getPropertyName()+":"+ce.getNewValue());

												// For type 9999 the comment belongs to the linked
												// study, not to the image.
												if(cdimage.getCImage().getImageType()==9999)	{
													CStudy cstudy=cdimage.getThumbnailLinkedStudy();
													if(cstudy!=null) {
														Study newStudy=new Study(cstudy.getStudy());

														String comment=jt.getText();

														String savedComment=cdimage.getCImage().getStringAttrib(2,"");
														
														if(!comment.equals(savedComment)) {
														
														newStudy.setStudyComment(comment);

														// Updated date and time are sent as zero.
														newStudy.setUpdatedDate(0);
														newStudy.setUpdatedTime(0);
														newStudy.setUpdatedBy(m_App.getCurrentUser().getPersonID());

														try {
												    		newStudy=m_App.getImagingProxy().updateStudy(cstudy.getStudy(),newStudy);
												    	}
														catch(Exception ex)  {
															RxLogWriter.LOG.error(ex);
														}

														// If updateStudy throws, the locally built study is
														// kept.
														cstudy.setStudy(newStudy);

														
														//get template
														String studyCom=null;
														String tem=cstudy.getCTemplate().getTemplate().getDescription();
														if(tem!=null)  studyCom=tem;
														
														
														if(comment!=null) {
															if(studyCom!=null) {
																// The shown text is the template description, a
																// space, then the comment; a leading template copy
																// is cut off, e.g. template "Pano" and text "Pano
																// left" give "Pano left", not "Pano Pano left".
																if(comment.contains(tem))  { 
																	comment=comment.substring(tem.length()+1);
																}
																studyCom+=" "+comment;
															}
															else  {
																studyCom=comment;
															}
														}
														if(studyCom!=null)
															cdimage.getCImage().replaceAttribute(2,studyCom);
														}
														

														
													}
												}
												else {
													String t=jt.getText();
													// Blank or whitespace-only text is stored as null.
													if(t.trim().length()<1)t=null;


													ImageAttrib olda=cdimage.getCImage().getAttrib(2);

													String oldsval=null;

													if(olda!=null) {
														if(olda.getStringValue()!=null)
															oldsval=new String(olda.getStringValue());
													}

													if(olda!=null)  {
														olda=new ImageAttrib(olda);
														if(olda.getStringValue()!=null) {
															olda.setStringValue(new String(olda.getStringValue()));
														}
													}
													ImageAttrib ia;

													// An attribute ID below 1 is treated as not yet
													// stored: olda becomes null, and a null text then
													// leaves nothing to insert.
													if(olda==null||olda.getAttribID()<1) {		
														RxLogWriter.LOG.debug("ImageBrowserPanel:insert new comment attrib:"+t);
														olda=null;
														ia=new ImageAttrib();
														ia.setAttribType(2);
														ia.setImageID(cdimage.getCImage().getImageID());
														if(t==null)  {
															RxLogWriter.LOG.debug("ImageBrowserPanel:no need to insert new null attrib:"+t);
															repaint();
															return;
														}
													}
													else  {
														RxLogWriter.LOG.debug("ImageBrowserPanel:update comment attrib:"+t);
														ia=new ImageAttrib(olda);
														// Unchanged text needs no server call.
														if(oldsval!=null&&oldsval.equals(t))  {
															RxLogWriter.LOG.debug("ImageBrowserPanel:no need to update duplicate attrib:"+t);
															repaint();
															return;
														}

													}

													ia.setStringValue(t);

													ia.setUpdatedBy(m_App.getCurrentUser().getPersonID());
													try  {
														ImageAttrib inserted=m_App.getImagingProxy().updateImageAttrib(olda,ia);
														cdimage.getCImage().replaceAttribute(inserted);
													}
													catch(Exception ex)  {
														RxLogWriter.LOG.debug("ImageBrowserPanel:error updating comment attrib");
														RxLogWriter.LOG.error(ex);
													}	

													// The local value is set even when the server call
													// failed.
													cdimage.getCImage().replaceAttribute(2,t);
												}
												paintDone=false;
												repaint();
												m_ImgOverviewListener.refreshImageList(false);



											}

										}
									};
									jt.addPropertyChangeListener(mpcl);
									jt.addActionListener(new ActionListener() {
										public void actionPerformed(ActionEvent ae) {
											RxLogWriter.LOG.debug("ImageBrowserPanel:PopUp:JTextField:actionPerformed:"+ae);
											mpcl.propertyChange(new PropertyChangeEvent(ae.getSource(),"Update",null,null));
											f.dispose();
											repaint();
										}
									});

									jt.addKeyListener(new KeyAdapter(){
										public void keyPressed(KeyEvent ke){												
											if(ke.getKeyCode()==KeyEvent.VK_ESCAPE){
												RxLogWriter.LOG.debug("ImageBrowserPanel:PopUp:keyPressed:"+ke);
												jt.setText(cdimage.getCImage().getStringAttrib(2));									
												// The flag stops the focus loss caused by dispose
												// from saving the text that was just reset.
												pop_canceled=true;
												f.dispose();
												repaint();
											}
										}
									});
									m_PopX=r.x+3;
									m_PopY=r.y+r.height-jt.getPreferredSize().height+2;
									r.height=jt.getPreferredSize().height;
									Dimension jtd=new Dimension(r.width,r.height);
									jt.setMinimumSize(jtd);
									jt.setPreferredSize(jtd);
									jt.setMaximumSize(jtd);
									jt.setSize(jtd);

									RxLogWriter.LOG.debug("popupMenujtSize:"+jtd+":X:"+m_PopX+":Y:"+m_PopY);

									Point po=new Point(m_PopX,m_PopY);

									SwingUtilities.convertPointToScreen(po,ImageBrowserPanel.this);

									f.setSize(jtd);
									f.setLocation(po);
									f.setVisible(true);

									jt.addFocusListener(new FocusListener(){
										public void focusGained(FocusEvent e){
										}
										
										public void focusLost(FocusEvent e){
											if(!pop_canceled)
												mpcl.propertyChange(new PropertyChangeEvent(e.getSource(),"Update",null,null));
											f.dispose();
										}
									});
								}
							});
						}
					}
					if(me.getClickCount()==2){
	
						if(mode==4)currentsel=curCarouselImage;

						if(currentsel>=0&&currentsel<mpics[currentcat].size()){
							CDecodedImage cdimage=mpics[currentcat].get(currentsel);
							Integer id=new Integer(cdimage.getImageID());

							if(m_ImgOverviewListener!=null&&cdimage!=null)
								doubleZoomer2(cdimage,id,currentsel);
						}
					}
				}
			}
		});
		// Runs after all listeners are attached.
		reset();
	}
}
