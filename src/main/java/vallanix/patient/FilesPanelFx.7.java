package vallanix.patient;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;
import belsatec.res.ResBase;
import belsatec.res.app.ResApp;
import belsatec.res.img.ResImg;
import belsatec.ui.IIntraNavigatorListener;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import sellemex.iclient.IImageLoadListener;
import sellemex.types.CDecodedImage;

public class FilesPanelFx implements IIntraNavigatorListener, IImageLoadListener{

	TreeTableView<IImage> table;

	StackPane m_CarouselStackLayout;
	HBox m_CarouselStackHBox;
	ScrollPane scroll;
	ToggleButton sort_category;
	ToggleButton sort_tiles;

	boolean sort_ascending = false;
	boolean sort_unjustified = true;

	public static int m_ThumbnailSize = 150;

	int carousel_pos = -1;
	int carousel_pos_max = -1;

	volatile boolean animation_running = false;

	volatile Hashtable<TreeItem<IImage>,VBox> m_ImageBoxes;
	volatile Hashtable<TreeItem<IImage>,ImageView> m_ImageViews;
	volatile Hashtable<TreeItem<IImage>,Label> m_ImageLabels;
	volatile Label[] sort_type_labels;
	volatile Separator[] sort_type_separators;
	volatile Hashtable<Integer,Label> m_DateLabels;

	/**
	 * Rebuilds every carousel node from the visible rows. It replaces the three per-item maps and
	 * the date labels, and keeps the previous boxes only to copy their position, scale and
	 * opacity.
	 */
	private void setCarouselImages(){
		if( m_CarouselStackLayout==null )return;
		m_CarouselStackLayout.getChildren().clear();

		Hashtable<TreeItem<IImage>,VBox> oldboxes = m_ImageBoxes; 
		m_ImageBoxes = new Hashtable<TreeItem<IImage>,VBox>();
		m_ImageViews = new Hashtable<TreeItem<IImage>,ImageView>();
		m_ImageLabels = new Hashtable<TreeItem<IImage>,Label>();

		RxLogWriter.LOG.debug("FilesPanelFx:setCarouselImages:"+m_CarouselStackLayout.getWidth()+":"+m_CarouselStackLayout.getHeight());

		int image_count = 0;
		int counter = 0;

		ArrayList<CDecodedImage> imageList = new ArrayList<CDecodedImage>();
		LinkedList<Integer> dates = new LinkedList<Integer>();

		if( table.getRoot()!=null ){
			image_count = table.getRoot().getChildren().size();
			for( TreeItem<IImage> item : table.getRoot().getChildren()){
				imageList.add(item.getValue().getCDImage());
				int date = item.getValue().getCDImage().getImageInfo().getImageDate();
				if(!dates.contains(date))dates.add(date);
				if( item.isExpanded() )
					for( TreeItem<IImage> itemc : item.getChildren()){
						imageList.add(itemc.getValue().getCDImage());
						date = itemc.getValue().getCDImage().getImageInfo().getImageDate();
						if(!dates.contains(date))dates.add(date);
						if( itemc.isExpanded() )
							for( TreeItem<IImage> itemcc : itemc.getChildren()){
								imageList.add(itemcc.getValue().getCDImage());
								date = itemcc.getValue().getCDImage().getImageInfo().getImageDate();
								if(!dates.contains(date))dates.add(date);
								counter++;
							}
						counter++;
					}
				counter++;
			}
		}
		// The count covers top-level rows plus the children of expanded rows, down to two levels,
		// in the same order as imageList. Indexes into imageArray and table.getTreeItem assume the
		// table shows its rows in this depth-first order.
		image_count = counter;
		carousel_pos_max = image_count;

		m_DateLabels = new Hashtable<Integer,Label>();

		if( image_count > 0 ){

			CDecodedImage[] imageArray = new CDecodedImage[image_count];
			imageArray = (CDecodedImage[])imageList.toArray(imageArray);

			// With no position yet, the carousel starts in the middle, for example 7 items gives
			// position 3. A position left over from a longer list is clamped to the last item.
			if( carousel_pos < 0 )carousel_pos = image_count/2;
			if( carousel_pos >= carousel_pos_max )carousel_pos = carousel_pos_max-1;

			int half_pos = carousel_pos;

			// outermost items are added first so that the centre item ends up on top
			for( int offset=image_count; offset > 0; offset--){

				CDecodedImage cdi1 = null;
				TreeItem<IImage> ti1 = null;
				if( (half_pos-offset)>= 0 ){
					cdi1 = imageArray[half_pos-offset];
					ti1 = table.getTreeItem(half_pos-offset);
				}
				CDecodedImage cdi2 = null;
				TreeItem<IImage> ti2 = null;
				if( (half_pos+offset)< image_count ){
					cdi2 = imageArray[half_pos+offset];
					ti2 = table.getTreeItem(half_pos+offset);
				}

				if( cdi1 != null ){
					Node cur = getThumbnailNode(ti1);
					// Boxes are matched to the old ones by TreeItem, so a rebuilt thumbnail starts
					// where its previous box was, and the next timeline animates from there
					// instead of jumping from the origin.
					if( oldboxes!=null && oldboxes.get(ti1)!=null ){
						cur.setTranslateX(oldboxes.get(ti1).getTranslateX());
						cur.setTranslateY(oldboxes.get(ti1).getTranslateY());
						cur.setScaleX(oldboxes.get(ti1).getScaleX());
						cur.setScaleY(oldboxes.get(ti1).getScaleY());
						cur.setOpacity(oldboxes.get(ti1).getOpacity());
					}
					m_CarouselStackLayout.getChildren().add(cur);
					setMouseListener(cur,half_pos-offset,cdi1);
				}
				if( cdi2 != null ){
					Node cur = getThumbnailNode(ti2);
					if( oldboxes!=null && oldboxes.get(ti2)!=null ){
						cur.setTranslateX(oldboxes.get(ti2).getTranslateX());
						cur.setTranslateY(oldboxes.get(ti2).getTranslateY());
						cur.setScaleX(oldboxes.get(ti2).getScaleX());
						cur.setScaleY(oldboxes.get(ti2).getScaleY());
						cur.setOpacity(oldboxes.get(ti2).getOpacity());
					}
					m_CarouselStackLayout.getChildren().add(cur);
					setMouseListener(cur,half_pos+offset,cdi2);
				}
			}
			{
				// The centre item is added last so it is drawn above all neighbours.
				Node cur = getThumbnailNode(table.getTreeItem(half_pos));
				if( oldboxes!=null && oldboxes.get(table.getTreeItem(half_pos))!=null ){
					cur.setTranslateX(oldboxes.get(table.getTreeItem(half_pos)).getTranslateX());
					cur.setTranslateY(oldboxes.get(table.getTreeItem(half_pos)).getTranslateY());
					cur.setScaleX(oldboxes.get(table.getTreeItem(half_pos)).getScaleX());
					cur.setScaleY(oldboxes.get(table.getTreeItem(half_pos)).getScaleY());
					cur.setOpacity(oldboxes.get(table.getTreeItem(half_pos)).getOpacity());
				}
				m_CarouselStackLayout.getChildren().add(cur);
				setMouseListener(cur,half_pos,imageArray[half_pos]);
			}

			// This order must match getImageSortType values, because the tile layout reads
			// sort_type_labels[sortType]. A sort type outside 0 to 11 would index past the array.
			sort_type_labels = new Label[]{
					new Label(ResImg.L_STUDIES),
					new Label(RxText.L_PANORAMIC),
					new Label(RxText.L_CEPHALOMETRIC),
					new Label(RxText.L_INTRAORAL),
					new Label(RxText.L_PHOTO),
					new Label(RxText.L_CBCT+" 2D"),
					new Label(RxText.L_VOLUMES),
					new Label(ResBase.L_SURFACE_MODELS),
					new Label("ProFace"),
					new Label(RxText.L_CADCAM_CASE),
					new Label(ResApp.T_ORTHO),
					new Label(ResBase.L_ATTACHMENTS),
			};
			double width = m_CarouselStackLayout.getWidth();
			int i = 0;
			sort_type_separators = new Separator[sort_type_labels.length];
			for( Label l : sort_type_labels ){
				l.setStyle("-fx-font-name:\"Roboto Medium\";-fx-font-size:14;");
				l.setAlignment(Pos.TOP_LEFT);
				l.setContentDisplay(ContentDisplay.LEFT);
				m_CarouselStackLayout.getChildren().add(l);
				l.setVisible(false);
				Separator s = new Separator();
				// The separator width is taken once, when the nodes are built, and is not updated
				// here when the layout is resized.
				s.setMinWidth(width);
				sort_type_separators[i++] = s;
				m_CarouselStackLayout.getChildren().add(s);
				s.setVisible(false);
			}

			for( int d : dates ){
				Label l = new Label( RxTimeTools.formatDate(d) );
				l.setStyle("-fx-font-name:\"Roboto Medium\";-fx-font-size:14;");
				m_CarouselStackLayout.getChildren().add(l);
				l.setVisible(false);
				// Dates were de-duplicated above, so each date gets exactly one label.
				m_DateLabels.put(new Integer(d), l);
			}
		}
	}

	private Node getThumbnailNode(TreeItem<IImage> item) {
		CDecodedImage cdi = item.getValue().getCDImage();
		ImageView iv = getThumbnail( cdi );

		Label datetime = new Label( RxTimeTools.formatDate(cdi.getCImage().getImageInfo().getImageDate())+" "+RxTimeTools.formatTime(cdi.getCImage().getImageInfo().getImageTime()) );
		datetime.setStyle("-fx-font-size:10;");
		datetime.setAlignment(Pos.BASELINE_CENTER);

		VBox shadow = new VBox(iv);
		shadow.setStyle("-fx-background-insets:8 8 2 8;-fx-background-color:transparent; -fx-effect: dropshadow(two-pass-box , rgba(0,0,0,0.64), 6, 0.0 , 0, 1);");

		VBox image = new VBox(0,shadow,datetime);
		image.setAlignment(Pos.BASELINE_CENTER);
		image.setPadding(new Insets(6));

		image.setPrefHeight(140);
		image.setPrefWidth(150);
		image.setMaxHeight(140);
		image.setMaxWidth(150);
		image.setMinHeight(140);
		image.setMinWidth(150);

		// Each call registers the box in the current maps. It must therefore run after
		// setCarouselImages has replaced them.
		m_ImageBoxes.put(item,image);
		m_ImageViews.put(item, iv);
		m_ImageLabels.put(item, datetime);

		image.setOnMouseEntered(me -> _lambda$getThumbnailNode$89(image, me));
		image.setOnMouseExited(me -> _lambda$getThumbnailNode$90(image, me));

		return image;
	}

	/**
	 * A cached thumbnail is copied into a new ImageView sharing the same Image, because a JavaFX
	 * node can have only one parent. On the first call the returned view is the instance stored on
	 * cdi.
	 */
	private ImageView getThumbnail(final CDecodedImage cdi) {
		ImageView cur;
		if( cdi.getImageThumbnailFx()!=null ){
			cur = cdi.getImageThumbnailFx();
			ImageView t = new ImageView();
			t.setImage(cur.getImage());
			cur = t;
		}else{
			cur = new ImageView();
			cdi.setImageThumbnailFx(cur);
		}
		cur.setFitWidth(140);
		cur.setFitHeight(140);
		cur.setPreserveRatio(true);
		return cur;
	}

	private void setMouseListener(final Node cur,int foffset,final CDecodedImage cdi) {
		EventHandler<? super MouseEvent> old = cur.getOnMouseClicked();
		if( old != null ) cur.removeEventHandler(MouseEvent.MOUSE_CLICKED,old);
		cur.setOnMouseClicked(me -> _lambda$setMouseListener$91(cur, cdi, foffset, me));
	}

	private void setCarouselPositions( boolean set_table_pos ){
		setCarouselPositions( set_table_pos, false );
	}

	/**
	 * Lays out the rows either as tiles or as a carousel and animates every box to its target over
	 * 250 ms. animation_running stays true until the timeline finishes.
	 */
	private void setCarouselPositions(boolean set_table_pos, boolean disableAnimation) {
		if( m_CarouselStackLayout==null )return;

		RxLogWriter.LOG.debug("FilesPanelFx:setCarouselPositions:"+carousel_pos
				+":w:"+m_CarouselStackLayout.getWidth()
				+":h:"+m_CarouselStackLayout.getHeight()
				+":h2:"+scroll.getHeight());

		int counter = 0;
		if( table.getRoot()!=null ){
			for( TreeItem<IImage> item : table.getRoot().getChildren()){
				if( item.isExpanded() )
					for( TreeItem<IImage> itemc : item.getChildren()){
						if( itemc.isExpanded() )
							for( TreeItem<IImage> itemcc : itemc.getChildren()){
								counter++;
							}
						counter++;
					}
				counter++;
			}
		}
		int image_count = counter;
		carousel_pos_max = image_count;

		// The upper bound is applied first, so an empty list ends at position 0, not -1.
		if( carousel_pos >= carousel_pos_max )carousel_pos = carousel_pos_max-1;
		if( carousel_pos < 0 )carousel_pos = 0;

		if( image_count > 0 ){

			TreeItem<IImage>[] treeItems = new TreeItem[image_count];

			for( int i = 0; i < image_count; i++ ){
				TreeItem<IImage> ti = table.getTreeItem(i);
				treeItems[i] = ti;
			}

			int half_pos = carousel_pos;

			LinkedList<KeyValue> vals = new LinkedList<KeyValue>();

			for( Label l : sort_type_labels ){
				l.setVisible(false);
			}

			for( Separator s : sort_type_separators ){
				s.setVisible(false);
			}

			for( Label l : m_DateLabels.values() ){
				l.setVisible(false);
			}


			// Tile mode. Boxes are built at a fixed 150 width, so they are scaled by
			// m_ThumbnailSize/150, for example a size of 225 gives 1.5.
			if( sort_category.isSelected() 
					|| sort_tiles.isSelected()){

				// tile layout: rows of thumbnails, grouped by category and/or date
				double txscale = m_ThumbnailSize/150.0;

				double width = m_CarouselStackLayout.getWidth();
				double height = scroll.getHeight();

				double xmargin = 10;
				double ymargin = 10;
				int rowc;

				// For example, a width of 800 with 150 thumbnails and a margin of 10 gives 800/160
				// = 5 per row, and never fewer than 1.
				rowc = (int)((width)/(m_ThumbnailSize + xmargin));
				if( rowc < 1 )rowc = 1;

				int c = 0;
				int i = 0;
				double xpos = -width/2 + m_ThumbnailSize/2.0;
				double ypos = -height/2 + m_ThumbnailSize/2.0;

				ypos = 0;

				double[] xposses = new double[treeItems.length];
				double[] yposses = new double[treeItems.length];

				double[] xlposses = new double[sort_type_labels.length];
				double[] ylposses = new double[sort_type_labels.length];

				double[] xdposses = new double[m_DateLabels.size()];
				double[] ydposses = new double[m_DateLabels.size()];

				final boolean cat = sort_category.isSelected();
				final boolean dat = sort_tiles.isSelected();

				// Category, when used, always sorts ascending. Date, then time, follow
				// sort_ascending.
				Arrays.sort(treeItems, new Comparator<TreeItem<IImage>>() {
					@Override
					public int compare(TreeItem<IImage> ti1, TreeItem<IImage> ti2) {

						CDecodedImage cdi1 = ti1.getValue().getCDImage();
						CDecodedImage cdi2 = ti2.getValue().getCDImage();

						if( cat && ( cdi1.getImageSortType() != cdi2.getImageSortType() ) )
							return cdi1.getImageSortType()-cdi2.getImageSortType();
						else
							if( cdi1.getImageInfo().getImageDate() != cdi2.getImageInfo().getImageDate() ){
								if( sort_ascending )
									return cdi1.getImageInfo().getImageDate()-cdi2.getImageInfo().getImageDate();
								else
									return cdi2.getImageInfo().getImageDate()-cdi1.getImageInfo().getImageDate();
							}else{
								if( sort_ascending )
									return cdi1.getImageInfo().getImageTime()-cdi2.getImageInfo().getImageTime();
								else
									return cdi2.getImageInfo().getImageTime()-cdi1.getImageInfo().getImageTime();
							}
					}
				});

				int curtype = -1;
				// Leaves room for the heading above the first row.
				ypos+=32;
				int curdate = -1;
				int dates = 0;
				int labels = 0;
				LinkedList<Integer> used_dates = new LinkedList<Integer>();
				LinkedList<Integer> used_labels = new LinkedList<Integer>();
				for( TreeItem<IImage> ti : treeItems ){
					CDecodedImage cdi = ti.getValue().getCDImage();
					if( cat && cdi.getImageSortType()!=curtype ){
						if( curtype != -1 ){
							c = 0;
							xpos = -width/2 + m_ThumbnailSize/2.0;
							// Each row step is thumbnail + margin + 42, for example 150 + 10 + 42
							// = 202. The extra space holds the date caption and the next heading.
							ypos += m_ThumbnailSize + ymargin + 42;
						}
						curtype = cdi.getImageSortType();
						used_labels.add(curtype);
						// Headings sit at the left edge of the row's first thumbnail, 16 above its
						// centre.
						xlposses[labels] = xpos-m_ThumbnailSize/2.0;
						ylposses[labels++] = ypos-16;
					}
					if( c >= rowc ){
						c = 0;
						xpos = -width/2 + m_ThumbnailSize/2.0;
						ypos += m_ThumbnailSize + ymargin + 42;
					}
					if( dat && cdi.getImageInfo().getImageDate()!=curdate ){
						// With sort_unjustified set, each new date starts its own row. Otherwise
						// the date label is placed inline before the first image of that date.
						if( sort_unjustified && curdate != -1 ){
							c = 0;
							xpos = -width/2 + m_ThumbnailSize/2.0;
							ypos += m_ThumbnailSize + ymargin + 42;
						}
						curdate = cdi.getImageInfo().getImageDate();
						xdposses[dates] = xpos-m_ThumbnailSize/2.0;
						ydposses[dates++] = ypos-16;
						used_dates.add(new Integer(curdate));
					}
					xposses[i] = xpos;
					yposses[i] = ypos;
					c++;
					i++;
					xpos += m_ThumbnailSize + xmargin;
				}

				// The HBox is fixed to the full content height so the scroll pane can scroll it.
				double winheight = (ypos + m_ThumbnailSize + ymargin);
				if( m_CarouselStackHBox.getMinHeight()!=winheight){
					m_CarouselStackHBox.setMinHeight(winheight);
					m_CarouselStackHBox.setPrefHeight(winheight);
					m_CarouselStackHBox.setMaxHeight(winheight);
				}
				// StackPane centres its children, so positions are shifted by yoff to put y = 0 at
				// the top. For example, a winheight of 444 gives yoff 147.
				double yoff = (winheight-m_ThumbnailSize)/2;

				i = 0;
				for( int d : used_labels ){
					Label l = sort_type_labels[d];
					l.setVisible(true);
					double oyoff = ylposses[i];
					l.setTranslateX(xlposses[i]+l.getWidth()/2+7);
					l.setTranslateY(oyoff-yoff-m_ThumbnailSize/2.0);
					// Separators are taken in the order the categories appear, not by sort type.
					if( i < sort_type_separators.length ){
						sort_type_separators[i].setVisible(true);
						sort_type_separators[i].setTranslateY(oyoff-yoff-(m_ThumbnailSize/2.0)-16);
					}
					i++;
				}

				i = 0;
				for( int d : used_dates ){
					Label l = m_DateLabels.get(d);
					l.setVisible(true);
					double oyoff = ydposses[i];
					l.setTranslateX(xdposses[i]+l.getWidth()/2+7);
					l.setTranslateY(oyoff-yoff-m_ThumbnailSize/2.0);
					i++;
				}

				animation_running = true;

				Platform.runLater(() -> {
					int l = 0;
					for( TreeItem<IImage> ti : treeItems ){
						setSizeAndAnimationKeys( ti, vals, txscale, xposses[l], yposses[l]-yoff, 1 );
						l++;
					}

					EventHandler<ActionEvent> eh1 = new EventHandler<ActionEvent>() {
						@Override
						public void handle(ActionEvent event) {
							Platform.runLater(() -> animation_running = false );
						}
					};

					Timeline timeline1 = new Timeline();
					// Disabling the animation still uses a 1 ms frame, so the finish handler that
					// clears animation_running still runs.
					double animationLength = disableAnimation ? 1 : 250;
					KeyFrame key1 = new KeyFrame( Duration.millis(animationLength),"Carousel",eh1,vals);
					timeline1.getKeyFrames().add(key1);
					timeline1.play();
				});

				scroll.getParent().layout();
				Platform.runLater(()->{
					for( int d : used_dates ){
						Label l = m_DateLabels.get(d);
						RxLogWriter.LOG.debug("BOUNDS:"+l.getBoundsInLocal()+":"+l.getTranslateX());
					}
				});

			}else{
				// carousel layout: items shrink and fade with their distance from the centre item
				m_CarouselStackHBox.setMinHeight(-1);
				m_CarouselStackHBox.setPrefHeight(-1);
				m_CarouselStackHBox.setMaxHeight(-1);

				// Offsets cover distances 1 to 6. Anything farther shares the outermost slot,
				// where alpha is already 0.
				double[] offsets_minus = new double[]{-115,-179,-243,-307,-371,-435};
				double[] offsets_plus  = new double[]{ 115, 179, 243, 307, 371, 435};
				// The offsets and scales are tuned for a height of 160, for example a height of
				// 320 doubles them.
				double height_scale = m_CarouselStackLayout.getHeight()/160;

				for( int offset=image_count; offset > 0;offset--){

					TreeItem<IImage> ti1 = null;
					if( (half_pos-offset)>= 0 )
						ti1 = treeItems[half_pos-offset];
					TreeItem<IImage> ti2 = null;
					if( (half_pos+offset)< image_count )
						ti2 = treeItems[half_pos+offset];

					// For example, distance 2 gives alpha 0.6 and scale 0.8 × height_scale. Items
					// become invisible from distance 5.
					double alpha = 1-(offset)*0.20;
					if( alpha < 0.00 ) alpha = 0.00;

					double scale = (1-(offset)*0.10)*height_scale;
					// Scale reaches zero at distance 10 and is kept at 0.01 from there on.
					if( scale <= 0.00 ) scale = 0.01;

					int o = offset-1;
					if( o>5 )o=5;

					if( ti1 != null ){
						double pos1 = offsets_minus[o]*height_scale;
						setSizeAndAnimationKeys(ti1,vals,scale,pos1,0,alpha);
					}
					if( ti2 != null ){
						double pos2 = offsets_plus[o]*height_scale;
						setSizeAndAnimationKeys(ti2,vals,scale,pos2,0,alpha);
					}
				}

				setSizeAndAnimationKeys(treeItems[half_pos],vals,height_scale,0,0,1);

				// Only the carousel layout moves the table selection to the centre item.
				if( set_table_pos ){
					table.getSelectionModel().select(half_pos);
					table.scrollTo(half_pos);
				}

				EventHandler<ActionEvent> eh = new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent event) {
						Platform.runLater(() -> animation_running = false );
					}
				};

				Timeline timeline = new Timeline();
				KeyFrame key = new KeyFrame( Duration.millis(250),"Carousel",eh,vals);
				timeline.getKeyFrames().add(key);

				animation_running = true;
				timeline.play();
			}
		}
	}

}
