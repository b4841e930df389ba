package belsatec.ui;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Locale;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ModelChangeListener;
import belsatec.res.ui.ResUI;
import belsatec.uikit.PanelFactory;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;
import sellemex.tools.ImageView;

/**
 * Image panel that owns the title bar, zoom and stack mouse handling, and the overview refresh for
 * one ImageView.
 */
public class ImageControl extends JPanel implements IAdjustListener, IUndoListener, ActionStateChangeListener, ModelChangeListener {

	protected ImageView					m_ImageView;
	protected TitlePanel 				m_TitlePanel;
	private JPanel 						m_AnnotationPanel;	
	private JPanel						m_ToolBar;
	private JPanel                 		m_SmileDesignToolBar;
	private JPanel 				 		m_StudyToolBarPanel; //Panel in Study View for Sorting etc
	private JPanel                      m_SmileDesignToolBarPanel;	
	public  OverviewDlg 		 		m_OverviewDlg;
	private boolean						m_ZoomFactorChanged;
	private JScrollBar 			 		m_StackScrollBar;
	
	private ImageControlHandler	m_ImageControlHandler;	
	public boolean SMILEDESIGN=false;
	private CloneBrushListener   m_CloneBrushListener;
	
	/**
	 * Title bar with three alternative rows: normal, study view and smile design. makeTitle shows
	 * only one of them, and resizeTitle places their children by hand.
	 */
	protected class TitlePanel extends JPanel {

		private static final String	MIRRORED_TAG = "  <=> ";
		
		private String				m_Label
								,	m_LabelZoom
								,	m_Title
								,	m_Eval
								,	m_Comment;

		private boolean				m_Mirrored = false;

		private String				m_StackPosition
								,   m_SmartPanStr="SmartPan"
								,	m_Prefix
								,	m_DateTime
								,   m_ToothRange;
		private boolean				m_IsSmartPan;	
		private boolean             m_IsSmileDesign;
		
		private Component			m_UndoPanel;
		private JLabel				m_TitleLabel
								,	m_StudyTitleLabel
								,   m_SmileDesignTitleLabel
								,   m_TeethLabel
								,   m_TagLabel;
		private JPanel      		m_NormalTitle
								,   m_StudyTitle
								,   m_SmileDesignTitle;
		private boolean             m_HasDiagnosis;
		private boolean				m_IsStudyView = false;
		private TitlePanel() {
			create_GUI();
			
			addComponentListener(new ComponentAdapter() {
				public void componentResized(ComponentEvent e) {
				}
			});
		}
		public void setSelected(boolean set){
			if(set){
				m_TitleLabel.setForeground(Color.white);
			}else{
				m_TitleLabel.setForeground(LAFConstants.WHITE69);
			}
		}
		public void setStackImageTitle(String newTitle){
			m_SmartPanStr = newTitle;
		}
		/**
		 * makeTitle(false) also switches the study and smile-design rows off, unlike
		 * setZoomFactor, which keeps the current study flag.
		 */
		private void setIsSmartPan(boolean value){
			m_IsSmartPan = value;
			makeTitle(false);
		}
		private void setIsSmileDesign(boolean value){
			m_IsSmileDesign = value;
			makeTitle(false,value);
		}
		private void resetStackPositionStr() {
			
			m_StackPosition = null;
			makeTitle(false);
		}
		private void setStackPosition(int layer, int stackSize) {

			// For example, layer 3 of 10 gives "3/10".
			m_StackPosition = Integer.toString(layer)+"/"+Integer.toString(stackSize);
			makeTitle(false);
		}

		private void setZoomFactor(double zoomFactor) {
			
			if (m_ImageView != null) {
				int ifactor = (int)(zoomFactor*100);
				// Truncated percent picks the format. Below 100%, one decimal is shown unless it
				// is exactly 50 or 25. For example, 0.333 gives "33.3%", 0.5 gives "50%", 1.5
				// gives "150%", and 0.259 also gives a whole number, "26%". Locale.US keeps the
				// decimal point whatever the default locale is.
				if (ifactor < 100 && ifactor != 50 && ifactor != 25)
					m_LabelZoom = String.format(Locale.US, "%.1f%%", zoomFactor * 100);
				else
					m_LabelZoom = String.format(Locale.US, "%.0f%%", zoomFactor * 100);
			}
			else
				m_LabelZoom = null;
			
			
			makeTitle(m_IsStudyView,m_IsSmileDesign);
		}

		private void setImageTitle(boolean isstudyview, String text, String eval, String comments, String toothrange, boolean mirrored,boolean smiledesign, boolean hasdiagnosis) {
			m_Label = text;
			m_Mirrored = mirrored;
			m_IsStudyView = isstudyview;
			if (eval != null)
				m_Eval = eval;
			else
				m_Eval = "";
			if (comments != null)
				m_Comment = comments;
			else
				m_Comment = "";   
			if (text != null)
				m_DateTime = text;
			else
				m_DateTime = "";   
			// A single space, like the labels' initial text, so the teeth label keeps a text
			// height.
			if (toothrange != null)
				m_ToothRange = toothrange;
			else
				m_ToothRange = " ";
			
			m_HasDiagnosis = hasdiagnosis;
			makeTitle(isstudyview,smiledesign);
		}

		private void makeTitle(boolean isstudyview) {
			makeTitle(isstudyview, false);
		}
		private void makeTitle(boolean isstudyview, boolean isSmileDesign) {
			// The title exists only once both the label and the zoom text are set; otherwise it is
			// null. For example, "X   50%   " with stack "3/10" in SmartPan becomes "SmartPan 3/10
			// X   50%   ".
			if (m_Label != null && m_LabelZoom != null) {
				String mirrored = m_Mirrored ? MIRRORED_TAG : " ";
				m_Title = m_Label+"   "+m_LabelZoom+" "+mirrored+m_Eval+" "+m_Comment;
				m_Prefix = null;
				if (m_StackPosition != null)
					m_Prefix = m_StackPosition+"  ";
				if(m_IsSmartPan && m_SmartPanStr!=null){
					if(m_Prefix != null){
						m_Prefix = m_SmartPanStr + " "+ m_Prefix;
					}else{
						m_Prefix = m_SmartPanStr + " ";
					}
				}
					if (m_Prefix != null)
					m_Title = m_Prefix+m_Title;
					// The study view replaces everything with the first space-separated token of
					// the text.
					if(isstudyview){ 
						m_Title = m_DateTime.split(" ")[0];
					}	
			}
			else
				m_Title = null;
			// This branch assumes the smile-design components exist. They are created only when
			// SMILEDESIGN was set while create_GUI ran, which is why the other branch checks them
			// for null.
			if(isSmileDesign){
				m_Title = m_DateTime;
				m_NormalTitle.setVisible(false);
				m_StudyTitle.setVisible(false);
				m_SmileDesignTitle.setVisible(true);
				m_SmileDesignTitleLabel.setVisible(true);
				m_SmileDesignToolBar.setVisible(true);
				m_SmileDesignToolBarPanel.setVisible(true);
				m_SmileDesignTitleLabel.setText(m_Title);
				setBackground(LAFConstants.TOOLBAR_TITLE_BACKGROUND);
				
			}else{	
				if(m_SmileDesignTitle!=null && m_SmileDesignTitleLabel!=null && m_SmileDesignToolBar !=null && m_SmileDesignToolBarPanel!=null){
				m_SmileDesignTitle.setVisible(false);
				m_SmileDesignTitleLabel.setVisible(false);
				m_SmileDesignToolBar.setVisible(false);
				m_SmileDesignToolBarPanel.setVisible(false);
				}
				setBackground(LAFConstants.TOOLBAR_TITLE_BACKGROUND_DARK);
				if(isstudyview){
					m_StudyTitle.setVisible(true);
					m_NormalTitle.setVisible(false);
					
					m_StudyTitleLabel.setText(m_Title);
					m_TeethLabel.setText(m_ToothRange);
					if(m_HasDiagnosis)
						m_TagLabel.setVisible(true);
				}else{
					m_StudyTitle.setVisible(false);
					m_NormalTitle.setVisible(true);
					m_TitleLabel.setText(m_Title);				
				}
			}
			
			resizeTitle();			
		
		}

		public  String getTitleString(){
			return m_Title;
		}
		
		private void create_GUI(){
			
			setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
			m_NormalTitle = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			m_StudyTitle = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			m_SmileDesignTitle = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
			m_NormalTitle.setBackground(LAFConstants.TOOLBAR_TITLE_BACKGROUND_DARK);
			m_StudyTitle.setBackground(LAFConstants.TOOLBAR_TITLE_BACKGROUND_DARK);
			m_SmileDesignTitle.setBackground(LAFConstants.TOOLBAR_TITLE_BACKGROUND);
			// Null layouts: resizeTitle sets every child's bounds and must run after any text or
			// width change.
			m_NormalTitle.setLayout(null);
			m_StudyTitle.setLayout(null);
			m_SmileDesignTitle.setLayout(null);
			m_TitleLabel = new JLabel(" ");
			m_TitleLabel.setAlignmentX(LEFT_ALIGNMENT);
			m_TitleLabel.setAlignmentY(TOP_ALIGNMENT);
			m_TitleLabel.setOpaque(false);
			m_TitleLabel.setForeground(LAFConstants.WHITE69);
			m_StudyTitleLabel = new JLabel(" ");
			m_StudyTitleLabel.setAlignmentX(CENTER_ALIGNMENT);
			m_StudyTitleLabel.setAlignmentY(TOP_ALIGNMENT);
			m_StudyTitleLabel.setOpaque(false);
			m_StudyTitleLabel.setForeground(LAFConstants.WHITE69);
			m_StudyTitleLabel.setFont(RomexisLookAndFeel.getFont().deriveFont(RomexisLookAndFeel.getFontSize()-3.0f));
			m_SmileDesignTitleLabel = new JLabel(" ");
			m_SmileDesignTitleLabel.setAlignmentX(LEFT_ALIGNMENT);
			m_SmileDesignTitleLabel.setAlignmentY(TOP_ALIGNMENT);
			m_SmileDesignTitleLabel.setOpaque(false);
			m_SmileDesignTitleLabel.setForeground(LAFConstants.OBJECT_BROWSER_TEXT_DARK);
			m_TeethLabel = new JLabel(" ");
			m_TeethLabel.setAlignmentX(LEFT_ALIGNMENT);
			m_TeethLabel.setAlignmentY(TOP_ALIGNMENT);
			m_TeethLabel.setOpaque(false);
			m_TeethLabel.setForeground(LAFConstants.WHITE69);
			m_TeethLabel.setFont(RomexisLookAndFeel.getMediumFont().deriveFont(RomexisLookAndFeel.getFontSize()-3.0f));
			
			ImageIcon icon = ResUI.loadImageIcon("i_note_primary.png", true);
			m_TagLabel = new JLabel(icon);
			m_TagLabel.setOpaque(false);
			m_TagLabel.setVisible(false);
			m_TagLabel.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
			// These toolbars are outer fields, built only if missing and reused otherwise.
			if (m_ToolBar == null){
				createToolbarPanel();
				m_ToolBar.setBackground(LAFConstants.TOOLBAR_TITLE_BACKGROUND_DARK);				
			}
			if (m_StudyToolBarPanel == null){
				createStudyToolbarPanel();
				m_StudyToolBarPanel.setBackground(LAFConstants.TOOLBAR_TITLE_BACKGROUND_DARK);
			}
		
			m_NormalTitle.add(m_TitleLabel);

			m_NormalTitle.add(m_ToolBar);
			
			m_StudyTitle.add(m_TeethLabel);
			m_StudyTitle.add(m_StudyTitleLabel);
			m_StudyTitle.add(m_TagLabel);
			m_StudyTitle.add(m_StudyToolBarPanel);
			
			m_StudyToolBarPanel.setVisible(false);
			
			if(SMILEDESIGN && m_SmileDesignToolBar==null){
				// In smile-design mode the annotation panel is taken out of the normal toolbar.
				m_ToolBar.remove(m_AnnotationPanel);
				
				createSmileDesignToolbarPanel();
				m_SmileDesignToolBar.setBackground(LAFConstants.TOOLBAR_TITLE_BACKGROUND);
				
				m_SmileDesignTitle.add(m_SmileDesignTitleLabel);
				m_SmileDesignTitle.add(m_SmileDesignToolBar);
				
			}
			// show the study toolbar while the mouse moves near the study title, otherwise the title label
			Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
		        public void eventDispatched(AWTEvent e) {
		        	if(!m_StudyTitle.isShowing())
		        		return;
		            if (e instanceof MouseEvent) {
		                MouseEvent me = (MouseEvent) e;
		                if (me.getID() == MouseEvent.MOUSE_DRAGGED || me.getID() == MouseEvent.MOUSE_MOVED) {
		                	Point p = m_StudyTitle.getLocationOnScreen();
		                	p.x-=10;
		                	p.y-=10;
		                	Dimension d = m_StudyTitle.getSize();
		                	d.width += 20;
		                	d.height += 20;
		                	Rectangle r = new Rectangle(p,d);
		                    if (r.contains(me.getLocationOnScreen())) {
		                    	if(!m_StudyToolBarPanel.isVisible()){
		                    		m_StudyToolBarPanel.setVisible(true);
		                    		m_StudyTitleLabel.setVisible(false);
		                    		m_TagLabel.setVisible(false);
		                    	}
		                    }else{
		                    	if(m_StudyToolBarPanel.isVisible()){
		                    		m_StudyToolBarPanel.setVisible(false);
		                    		m_StudyTitleLabel.setVisible(true);
			                    	if(m_HasDiagnosis)
			                    		m_TagLabel.setVisible(true);
		                    	}
		                    }
		                }
		            }
		        }
		    }, AWTEvent.MOUSE_MOTION_EVENT_MASK);
			m_StudyTitle.setVisible(false);
			m_SmileDesignTitle.setVisible(false);
			
			m_StudyTitle.addComponentListener(new ComponentAdapter() {
				
				public void componentResized(ComponentEvent e) {					
					resizeTitle();
					
								}
			});

			// A width of 9999 lets BoxLayout stretch whichever row is visible across the full
			// panel width.
			m_StudyTitle.setPreferredSize(new Dimension(9999,12));
			m_NormalTitle.setPreferredSize(new Dimension(9999,14));
			m_SmileDesignTitle.setPreferredSize(new Dimension(9999,14));
			add(m_NormalTitle);			
			add(m_StudyTitle);
			add(m_SmileDesignTitle);
			
			JLabel dummy = new JLabel(" ");
			dummy.setAlignmentX(LEFT_ALIGNMENT);
			dummy.setAlignmentY(TOP_ALIGNMENT);
			add(dummy);
			setBackground(LAFConstants.TOOLBAR_TITLE_BACKGROUND_DARK);
		}

		public void popoutMode(){
			// The popup flag is set only while the toolbar is rebuilt, then cleared again.
			setIsPopup(true);
			createToolbarPanel();
			m_TitlePanel.add(m_ToolBar);
			setIsPopup(false);
		}
		/**
		 * Example with w=400: a study title 100 wide sits at x=150, and a tag 16 wide sits at
		 * x=374. The teeth label is hidden when it overlaps the centred title, and the normal
		 * title is hidden when it overlaps the toolbar.
		 */
		private void resizeTitle(){
			int w= getWidth();
			//Left Part: Tooth / Teeth
			Dimension d1 = m_TeethLabel.getPreferredSize();
			m_TeethLabel.setBounds(10, 0, d1.width, d1.height);
			
			//Middle Part: Study View Title
			Dimension d2 = m_StudyTitleLabel.getPreferredSize();
			m_StudyTitleLabel.getWidth();
			m_StudyTitleLabel.setBounds((w-d2.width)/2, 0, d2.width, d2.height);
			//Right Part: Right Toolbar
			Dimension d3 = m_StudyToolBarPanel.getPreferredSize();
			m_StudyToolBarPanel.setBounds(w-d3.width, 0, d3.width, d3.height);
			
			Dimension d33 = m_TagLabel.getPreferredSize();
			m_TagLabel.setBounds((int)(w-d33.getWidth() -10.), 0, d33.width, d33.height);
			if(m_TeethLabel.getBounds().intersects(m_StudyTitleLabel.getBounds())){
				 
				m_TeethLabel.setVisible(false);
				 
			}else{
				 
				m_TeethLabel.setVisible(true);
			}
			
			Dimension d4 = m_TitleLabel.getPreferredSize();
			m_TitleLabel.setBounds(10, 0, d4.width, d4.height);
			//Right Part: Right Toolbar
			Dimension d5 = m_ToolBar.getPreferredSize();
			m_ToolBar.setBounds(w-d5.width, 0, d5.width, d5.height);
			 
			//Nur einblenden wenn kein Intersects mit der Toolbar
			if(!m_IsSmileDesign){
		              if(m_TitleLabel.getBounds().intersects(m_ToolBar.getBounds())){
    			 m_TitleLabel.setVisible(false);
	            }else{
	            	m_TitleLabel.setVisible(true);
	            }
			m_SmileDesignTitleLabel.setVisible(false);
	             
			} else {
				 
				m_TitleLabel.setVisible(false);
				m_StudyTitleLabel.setVisible(false);
				
				Dimension d6 = m_SmileDesignTitleLabel.getPreferredSize();
				m_SmileDesignTitleLabel.setBounds(10, 0, d6.width, d6.height); 
				Dimension d7 = m_SmileDesignToolBar.getPreferredSize();
				m_SmileDesignToolBar.setBounds(w-d7.width, 0, d7.width, d7.height);
			
			}
			
		}
	}

	private class ImageCtrlAdapter extends ComponentAdapter {

		/**
		 * On resize the adjustment is accepted before the contents are laid out and repainted.
		 */
		public void componentResized(ComponentEvent e) {

			acceptAdjustment();
			resizeContents();
			repaintFrame();
			frameMoved();
		}

		public void componentMoved(ComponentEvent e) {

			frameMoved();
		}
	}


	private final class ZoomInListener extends ImgListener {

		public void mouseClicked(MouseEvent e) {

			if (m_ImageView != null) {

				// Left click uses zoom type 1 here and 2 in ZoomOutListener, so the other buttons
				// reverse the direction.
				int zoomType = SwingUtilities.isLeftMouseButton(e) ? 1 : 2;

				if (m_ImageView.zoom(e.getX(), e.getY(), zoomType)) {
					
					repaintFrame();
					updateOverview();
					m_ZoomFactorChanged = true;
				}
			}
		}
	}

	private final class ZoomOutListener extends ImgListener {

		public void mouseClicked(MouseEvent e) {

			if (m_ImageView != null) {

				int zoomType = SwingUtilities.isLeftMouseButton(e) ? 2 : 1;

				if (m_ImageView.zoom(e.getX(), e.getY(), zoomType)) {
					
					repaintFrame();
					updateOverview();
					m_ZoomFactorChanged = true;
				}
			}
		}
	}

	/**
	 * Alt+wheel resizes the clone brush, Shift+wheel steps the stack, and a plain wheel zooms.
	 */
	protected final class ZoomMouseWheelListener implements MouseWheelListener {
		  double wheel_rotation = 0.;
		
		public ZoomMouseWheelListener() {
		}

		public void mouseWheelMoved(MouseWheelEvent mwe) {
			
			if(m_CloneBrushListener!=null && mwe.isAltDown() && m_CloneBrushListener.isRegistered()) {
				// change brush size
				int value = m_CloneBrushListener.getSizeSlider().getValue();
				// Ten size units per notch, clamped to the brush's min and max. The event is then
				// forwarded as a move at the current pointer position, and returning here keeps
				// the wheel from also zooming.
				value = value + (10 * mwe.getWheelRotation());
				if(value < m_CloneBrushListener.getDotSizeMin())
					value = m_CloneBrushListener.getDotSizeMin();
				if(value > m_CloneBrushListener.getDotSizeMax())
					value = m_CloneBrushListener.getDotSizeMax();
				m_CloneBrushListener.getSizeSlider().setValue(value);
				m_CloneBrushListener.mouseMoved(mwe);
				return;
			}
			
			// Returns even without a usable scroll bar, so Shift+wheel never zooms.
			if(mwe.isShiftDown()) {
				
				if(m_StackScrollBar != null && m_StackScrollBar.isEnabled())
					m_StackScrollBar.setValue(m_StackScrollBar.getValue() + (mwe.getWheelRotation() > 0 ? 1 : -1));
				return;
			}
			
			// accumulate precise rotation in one direction and zoom only once a full step is reached
			double d = mwe.getPreciseWheelRotation();
			if ( d < 0. && wheel_rotation > 0.) wheel_rotation = 0.;
			if ( d > 0. && wheel_rotation < 0.) wheel_rotation = 0.;
			wheel_rotation += d;
			if ( Math.abs(wheel_rotation) < 1. ) return;
			wheel_rotation = 0.;
			// A positive rotation maps to type 2, the same type the zoom-out left click uses.
			int zoomType = mwe.getPreciseWheelRotation( ) > 0. ? 2 : 1;

			if (m_ImageView != null && m_ImageView.zoom(mwe.getX(), mwe.getY(), zoomType)) {
				m_ZoomFactorChanged = true;	
				// In black mode the zoom still counts as changed, but no repaint or overview
				// refresh happens.
				if(!FadeBoxPanel.m_BlackMode) {
					repaintFrame();
					updateOverview();
				}
			}
		}
	}

	/**
	 * Moves exactly one layer per event, whatever the rotation amount.
	 */
	private final class StackMouseWheelListener implements MouseWheelListener {

		public void mouseWheelMoved(MouseWheelEvent mwe) {
			
			if(m_StackScrollBar != null && m_StackScrollBar.isEnabled())
				m_StackScrollBar.setValue(m_StackScrollBar.getValue() + (mwe.getWheelRotation() > 0 ? 1 : -1));
		}
	}


	private void updateOverview() {
		
		if(m_OverviewDlg!=null){
			// The refresh is deferred to the event thread. The dialog is checked again because it
			// may be cleared before the task runs.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
						if(m_OverviewDlg!=null){
							JPanel p = m_OverviewDlg.getInnerPanel();
							if(p!=null) p.repaint();
						}							
				}
			});
		}
    }

	public void setImageControlHandler(ImageControlHandler ctrl) {
		
		m_ImageControlHandler = ctrl;
		
		// The paint listener reaches the image view only when both the handler and the view exist
		// at this call.
		if(m_ImageControlHandler != null && m_ImageView != null)
			m_ImageView.setImageControlHandler(m_ImageControlHandler.getPaintListener());
	}
}
