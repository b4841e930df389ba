/*
 * Builds a Swing side panel that shows one thumbnail button for every image in every shell of a
 * Project. Each button carries a date label, a comment title and a popup menu. setProject followed
 * by updateUI runs createImportTasksPanel, which calls createTaskGroup to gather ImageItems into
 * parallel arrays and then createTaskPanel to turn them into PseudoButtonPanels inside
 * m_ImageTreePanel. Selection is shared through m_SelectedPanelIndex and the ImageItem.selected
 * flags, and updateSelectedPanel draws it. Clicking a button's title opens an inline editor that
 * stores the image comment through the application's imaging proxy.
 */
package renvitec.smiledesign.ui;

import static ralradex.tools.RxLogWriter.LOG;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import belsatec.imodule.IRxApplication;
import belsatec.res.img.ResImg;
import belsatec.ui.PseudoButtonPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.TagLabel;
import belsatec.uikit.UITools;

import sytavio.res.ResDR;

import renvitec.smiledesign.Project;
import renvitec.smiledesign.Shell;
import renvitec.smiledesign.interfaces.IImage;
import renvitec.smiledesign.interfaces.IShell;

import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;

import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageAttrib;

public class SmileDesignImageList {
	/**
	 * Outer vertical panel holding, in order, the import button panel, the scroll pane and
	 * trailing glue.
	 */
	JPanel m_Panel;
	JPanel m_ImportButtonPanel;
	/**
	 * Y-axis box panel inside the scroll pane; createTaskPanel appends one button per image here,
	 * while updateUI and cleanup empty it.
	 */
	JPanel m_ImageTreePanel;
	
	
	/**
	 * Stays null until setProject; createGUI and updateUI skip building while it is null, but
	 * createTaskGroup and the click handlers use it without a check.
	 */
	private Project m_Project; 

    /**
     * Used to rescale the refreshed thumbnail and to narrow the clickable title area (button width
     * minus 56 minus 30).
     */
    final int IMAGE_HEIGHT = 56;
    final int IMAGE_WIDTH = 56;
    
    /**
     * One entry per image, in shell order; an item's index here matches its index in the
     * TaskPanelGroup arrays and in m_SelectedPanelIndex.
     */
    ArrayList <ImageItem> m_ImageList = new ArrayList<>();
    
    final JList presetList = new JList<>();
    JScrollPane sp;
    DefaultListModel listModel = new DefaultListModel<>();
    ListCellRenderer lcr;
    ListSelectionListener selectionListener;

    Font m_Font = RomexisLookAndFeel.getFont();
	
    /**
     * bi holds the 56x56 rounded thumbnail, str the image date-time shown in the date label, and
     * str2 the comment shown as the title.
     */
    final class ImageItem {
        BufferedImage bi; 
	        String str;
	   	    String str2;

	   	     public Shell shell;
	       	 public IImage image;
	       	 /**
	       	  * Copied from the shell's getImageThumbsCount, so it has the same value for every
	       	  * item of one shell.
	       	  */
	       	 public int imagecount;
	       	 public int shellid;
	       	 /**
	       	  * 0 when the layer image type is 0, otherwise 1; a nonzero value adds the indent
	       	  * block and shrinks the click area by 20 px.
	       	  */
	       	 public int type;
	       	 public boolean selected = false;
	       	 public AbstractAction action;
	       	 public JPopupMenu popupmenu;
	       	 
	   	   public ImageItem(BufferedImage img, String astr1, String astr2) {
	   		 	bi = img;
	   		 	str = astr1;
	   		 	str2 = astr2;
      }
    }
    
    /**
     * Parallel arrays of equal length, where entry i describes m_ImageList item i; input_pbps is
     * filled only later, by createTaskPanel.
     */
    private   class TaskPanelGroup {
    	JPanel panel; 
    	String[] task_titles;
    	String[] task_hints;
    	Icon[] task_icons;
    	Integer[] task_types;
    	AbstractAction[] actions;
    	public JPopupMenu[] task_popupmenus;
    	CDecodedImage[] images;
        public PseudoButtonPanel[] input_pbps;

    }
    
	private TaskPanelGroup m_taskGroup;

	
	protected IRxApplication m_App;

	// index for currently selected item
    private int m_SelectedPanelIndex = -1;
    		
	/**
	 * createGUI runs while m_Project is still null, so the list stays empty until setProject and
	 * updateUI are called.
	 */
	public SmileDesignImageList(IRxApplication app, JPanel importButtonPanel) {

		m_App = app;
		m_ImportButtonPanel = importButtonPanel; 
		createGUI();
		presetList.setModel(listModel);
		
	}

	public void createGUI() {
		m_Panel = PanelFactory.createEmptyPanel(1);
		m_Panel.setOpaque(false);
		m_Panel.add(m_ImportButtonPanel);

		m_ImageTreePanel = new JPanel();
		m_ImageTreePanel.setLayout(new BoxLayout(m_ImageTreePanel, BoxLayout.Y_AXIS));
		m_ImageTreePanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		m_ImageTreePanel.setAlignmentY(JComponent.TOP_ALIGNMENT);
		m_ImageTreePanel.setOpaque(false);
		m_ImageTreePanel.setBorder(BorderFactory.createEmptyBorder());

		// From the constructor this branch always logs, because the project has not been set yet.
		if (m_Project!=null) {
			createImportTasksPanel(m_ImageTreePanel);
		}
		else {
			LOG.debug("SmileDesignImageList::createGUI() project is null");
		}
		// The trailing glue takes up spare height so the buttons stay packed at the top.
		m_ImageTreePanel.add(Box.createVerticalGlue());

		sp = createScrollPanel(m_ImageTreePanel);

		m_Panel.add(sp);
		m_Panel.add(Box.createVerticalGlue());
		
	}

	/**
	 * m_taskGroup is assigned only after the buttons exist, so updateSelectedPanel never sees a
	 * half-built group from this path.
	 */
	public void createImportTasksPanel (JPanel panel) { 
		TaskPanelGroup taskGroup = createTaskGroup(panel);
		createTaskPanel(taskGroup);
		m_taskGroup = taskGroup;
	}
	
	private boolean DEBUG = false;
	   
	/**
	 * Walks shells and then images in project order. Example: shells holding 2 and 3 images give
	 * items 0..4 with shellid 0,0,1,1,1. The item data is then copied into parallel arrays.
	 */
	public TaskPanelGroup createTaskGroup(JPanel panel) {
		 // clear image list, will be newly filled here
		 m_ImageList.clear();

		 ArrayList <CDecodedImage> cds = new ArrayList<>();
		
		int imagecount = 0, currentshellid = 0;
		ArrayList<IShell> listLayerImages = this.m_Project.getItems();
		for (IShell ishell: listLayerImages) {
			if (DEBUG) LOG.debug("ProjectImageBrower adding shell :"+currentshellid);

			int curimagid = 0;
			imagecount = ishell.getImageThumbsCount();
	    	for (int i = 0; i < ishell.getImageCount(); i++) {
	    		IImage im =  ishell.getImage(i);

	    		// Every image must be a LayerImage; any other type throws ClassCastException and
	    		// stops the build.
	    		LayerImage li = (LayerImage)im;
	    		
	            BufferedImage b = ishell.getImageThumb(li);
	    		
	            CImage im2 = li.getDecodedImage().getCImage(); 
	            String daytime = im2.getImageDateTime();
	            String comment = im2.getStringAttrib(CImage.AT_IMAGE_COMMENTS);
	            
	            // scale to 56 56 pixels with rounded corners
	            b = ImageTools.getRoundedScaledImage(b, 56, 56);
	            
	            ImageItem item = new ImageItem(b, daytime, comment);
	            item.shell = (Shell)ishell;
	            item.image = li;
	            item.shellid = currentshellid;
	            item.imagecount = imagecount;
	            item.type = (li.getType()==0)?0:1;

            	// Read before the add below, so it equals this item's final index; the first image
            	// gets 0.
            	final int indexCopy = m_ImageList.size();
	            
	            // Only left clicks act here. Right-button clicks fall through without doing
	            // anything.
	            AbstractAction action = new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent ae) {
						if (DEBUG) LOG.debug("createImportTasksPanel click (): shell: "+item.shellid+" imageId :"+item.image.getId());
						
						Object source = ae.getSource();
						if (source instanceof PseudoButtonPanel) {
							int mod = ae.getModifiers();
							long modx = mod;
							if ((modx & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK) {
								if (DEBUG) LOG.debug("Right button pressed: modifiersEx");
							}
							
							 if ((modx & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK) {
								if (DEBUG) LOG.debug("Right button pressed.");
							}
							else {
								if (DEBUG) LOG.debug("Left button pressed.");
								// Selects unless the clicked item is already the project's current
								// shell and image. The project is notified first, then the flags
								// and highlight are updated.
								if ((m_Project.getShell() != item.shell) ||
								    (( m_Project.getShell() == item.shell) && (m_Project.getSelectedImage() != item.image))	) {
									
									m_Project.onSelectImage(item.shell, item.image);
									
									// Clears every other flag so at most one item stays selected.
									for (ImageItem it: m_ImageList)  {
										if (it!=null) {
											if (it.selected) {
												it.selected = false;
											}
										}
									}
							        item.selected = true;
							        m_SelectedPanelIndex = indexCopy;
									updateSelectedPanel();
								}
							}
						} 
					}
				};
				item.action = action;

				item.popupmenu = createPopupMenu(item);
				
            	// Falls back to "-1" for logging when the item has no image.
            	String id = (item.image!=null)? item.image.getId() : "-1";
            	LOG.debug("\tImageBrowser AddItem: shellIndex: "+item.shellid+", imageIndex "+id+" datetime: "+daytime
            			 );

	            m_ImageList.add(item);
				
	            
	            // cds grows in step with m_ImageList, so cds.get(i) belongs to item i in the copy
	            // loop below.
	            cds.add(li.getDecodedImage());

	    		curimagid++;
	    	} 
	    	currentshellid++;
		}
	        	        
		// All arrays are sized to the total item count across all shells.
		String[] input_task_titles = new String[m_ImageList.size()];
		String[] input_task_hints = new String[m_ImageList.size()];
		Icon[] input_task_icons = new Icon[m_ImageList.size()];
		Integer[] input_task_types = new Integer[m_ImageList.size()];
		AbstractAction[] input_task_actions = new AbstractAction[m_ImageList.size()];
		JPopupMenu[] input_task_popupmenu =  new JPopupMenu[m_ImageList.size()];
		CDecodedImage[] images = new CDecodedImage[m_ImageList.size()];
		
        for (int i = 0; i < m_ImageList.size(); i++) {
        	ImageItem item = m_ImageList.get(i);
        	
        	input_task_titles[i] = item.str;
        	input_task_hints[i] = item.str2;
        	input_task_icons[i] = new ImageIcon(item.bi);
        	input_task_types[i] = item.type;
        	input_task_actions[i] = item.action;
        	input_task_popupmenu[i] = item.popupmenu;
        	images[i] = cds.get(i);
        	
        }
        TaskPanelGroup taskGroup = new TaskPanelGroup();
		taskGroup.panel = panel; 
		taskGroup.task_titles = input_task_titles;
		taskGroup.task_hints = input_task_hints;
		taskGroup.task_icons = input_task_icons;
		taskGroup.task_types = input_task_types;
		taskGroup.actions = input_task_actions;
		taskGroup.task_popupmenus = input_task_popupmenu;
		taskGroup.images = images;
		
		return taskGroup;
	}

	
	// preselect the list item whose shell contains the given image
	public void setSelectedWithImage (CDecodedImage cdimage) {
		// The match scans every image of each item's shell, so the first item whose shell contains
		// the image is chosen. Example: a shell with images A and B yields items 0 and 1, and
		// passing B selects index 0. If nothing matches, the selection is unchanged.
		int index = 0;
		for (SmileDesignImageList.ImageItem item: m_ImageList) {
		
			Shell sh = item.shell;
			for (IImage ii: sh.getImages()) {
				LayerImage li = (LayerImage)ii;
			
				CDecodedImage cdi = li.getDecodedImage();
				if (cdi.getImageID()==cdimage.getImageID()) {
					// found
					for (ImageItem it: m_ImageList)  {
						if (it!=null) {
							if (it.selected) {
								it.selected = false;
							}
						}
					}
			        item.selected = true;
			        m_SelectedPanelIndex = index;	 
					updateSelectedPanel();
					return;
				}
			}
			index++;
		}
	}
	 
	/**
	 * Resulting menu layout: separator, assign-photo entry, separator, delete entry with icon.
	 */
	protected JPopupMenu createPopupMenu(final SmileDesignImageList.ImageItem imageitem) {
	    JPopupMenu menu = new JPopupMenu("PopupMenu");
	    		
	    JMenuItem item = new JMenuItem(RxText.L_INACTIVATE);

	    // ASSIGN PHOTO
	    AbstractAction action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Hands the item's shell and image to the project; the list itself is not rebuilt
				// here.
				m_Project.onAssignPhoto(imageitem.shell, imageitem.image);
			}
		};		
		item = new JMenuItem(ResImg.L_ASSIGN_PHOTO);
		item.addActionListener(action);
		menu.addSeparator();
		menu.add(item);
		menu.addSeparator();
			
		// INACTIVATE / DELETE IMAGE		    
		Icon deleteicon = ResImg.loadIcon("icon_delete.png", false);
		
		action = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				LOG.debug("Delete image");
				// Deactivation is left to the project; the buttons stay until updateUI rebuilds
				// them.
				m_Project.onDeactivateImage(imageitem.shell, imageitem.image);
		}
		};
		item = new JMenuItem(RxText.L_DELETE, deleteicon);
		item.addActionListener(action);
		menu.add(item);
		return menu;
	}

	// create the button panels of a TaskPanelGroup

	public void createTaskPanel(TaskPanelGroup taskGroup) {
		JPanel panel = taskGroup.panel;
		String[] task_titles = taskGroup.task_titles;
		String[] task_hints = taskGroup.task_hints;
		Icon[] task_icons = taskGroup.task_icons;
		AbstractAction[] actions = taskGroup.actions;
		Integer[] task_types = taskGroup.task_types;
		JPopupMenu[] task_popupmenu = taskGroup.task_popupmenus; 

		JPanel[] input_panels = new JPanel[task_titles.length];
		PseudoButtonPanel[] input_pbps = new PseudoButtonPanel[task_titles.length];
		
		taskGroup.input_pbps = input_pbps;
		
        int c = 0;
        // The field sp is passed as the scroll pane of every button.
        JScrollPane pseudo_scroll_pane = sp;
        JPanel pseudo_buttons_bg_panel = panel;

        for (JPanel pan: input_panels) {
        	
        	// The hint is an empty string normally and null in small-Y mode.
        	String hint = "";
        	if (UITools.isInSmallYMode()) {
        		// remove click hint text if small y
        		hint = null;
        	}
        	
			// The title always starts with a space: comment "x" gives " x", and a null comment
			// gives " ".
			String title = " ";
			if (task_hints[c] != null) {
				title = title+task_hints[c];
			}
        	
        	input_pbps[c] = new PseudoButtonPanel(pseudo_scroll_pane, c, actions[c], task_icons[c], title, hint);
			// Keeps an existing selection highlighted across a rebuild; updateUI sets the index to
			// -1 beforehand, so nothing is preselected there.
			if (c==m_SelectedPanelIndex)  {
				input_pbps[c].setSelected(true);
			}

			
			JLabel date = new TagLabel(task_titles[c]);
			date.setHorizontalTextPosition(SwingConstants.CENTER);
			date.setHorizontalAlignment(SwingConstants.CENTER);
			// The date label's preferred, minimum and maximum widths are all fixed to its minimum
			// plus 20, so BoxLayout cannot stretch it.
			int w = date.getMinimumSize().width;
			date.setPreferredSize(new Dimension(w+20, date.getMinimumSize().height));					
			date.setMinimumSize(new Dimension(w+20, date.getMinimumSize().height));					
			date.setMaximumSize(new Dimension(w+20, date.getMinimumSize().height));					

			input_pbps[c].m_DateLabel = date;
			
			// Contents component 1 must be a JPanel; in small-Y mode a 6 px strut goes above the
			// date.
			if (UITools.isInSmallYMode()) {
				((JPanel)input_pbps[c].getContents().getComponent(1)).add (Box.createVerticalStrut(6));	
			}
			
			((JPanel)input_pbps[c].getContents().getComponent(1)).add(date);

			input_pbps[c].setPopup(task_popupmenu[c]);

			// For a nonzero type, an 18 px strut and an icon are frozen at their minimum size.
			// Both inserts use index 1, so the buffer ends up at 1 and the 4 px strut moves to 2.
			if (task_types[c].intValue() > 0) {
				
				JPanel buffer = PanelFactory.createEmptyPanel(1);
				buffer.setOpaque(false);
				
				buffer.add(Box.createVerticalStrut(18));
				
				JLabel indent = new JLabel(ResDR.loadIcon("i_dt_angle2.png"));
				indent.setOpaque(false);
				buffer.add(indent);
				
				Dimension d = buffer.getMinimumSize();
				buffer.setMaximumSize(d);
				buffer.setPreferredSize(d);
				buffer.setSize(d);
				
				input_pbps[c].add(Box.createHorizontalStrut(4), 1);
				input_pbps[c].add(buffer, 1);
			}
			
			// activate add comment effect
			final PseudoButtonPanel current = input_pbps[c];

			// Values captured per button for use by the listener below.
			final CDecodedImage cdimage = taskGroup.images[c];
			
			final String current_comment = task_hints[c];
			final boolean indented = (task_types[c].intValue() > 0);
			
			// Each button gets its own listener, holding its own fade state and its own copy of
			// the comment.
			input_pbps[c].addMouseListener(new MouseAdapter() {

				float m_AddCommentFadeCount = 0;
				Timer fadetimer = null;
				// Starts from the title hint and is updated after a successful save, which turns
				// off the hover hint.
				String comment = current_comment;
				
				@Override
				public void mouseEntered(MouseEvent me) {
					// Only buttons without a comment show the add-comment hint and fade it in.
					if (comment == null) {
						current.m_TitleLabel.setText(" "+ResImg.L_BROWSER_ADD_COMMENT);
						
						m_AddCommentFadeCount  = 0.1f;
						current.setFadeValue(m_AddCommentFadeCount);
						// Every 50 ms the value grows by 0.1 from 0.1, so it takes about ten
						// ticks, roughly half a second, to pass 1.0 and stop.
						fadetimer = new Timer(50, new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent ae) {
								m_AddCommentFadeCount += 0.1f;
								if (m_AddCommentFadeCount>1.0f) {
									if (fadetimer!=null) {
										fadetimer.stop();
									}
									fadetimer = null;
								}
								else  {
									current.setFadeValue(m_AddCommentFadeCount);
								}
							} 
						});
						fadetimer.setRepeats(true);
						fadetimer.start();
					}
				}
				
				@Override
				public void mouseExited(MouseEvent me) {
					// Leaving the button clears the hint and stops any running fade.
					if (comment == null) {
						current.m_TitleLabel.setText(" ");
						
						if (fadetimer!=null) {
							m_AddCommentFadeCount  = 0.0f;
							fadetimer.stop();
						}
						current.setFadeValue(0);
					}
				}

				@Override
				public void mouseClicked(MouseEvent me) {
					// Any left click counts, single or multiple.
					if (me.getButton() == MouseEvent.BUTTON1 && me.getClickCount()>=1) {
						try {
							final JLabel org_label = current.m_TitleLabel;
							
							Point pos = org_label.getLocationOnScreen();
							Point mous = me.getLocationOnScreen();
							
							int l_height = org_label.getHeight();
							// The hit box starts at the title label on screen. Example: a 250 px
							// button gives a 164 px wide box, or 144 px when indented, at the
							// label's height.
							int l_width = current.getWidth()-IMAGE_HEIGHT-30;
							if (indented) {
								l_width -= 20;
							}
								
							Rectangle surr = new Rectangle(pos.x, pos.y, l_width, l_height);
							if (surr.contains(mous)) {
								
								final int label_width = l_width;
								final String cancel_text = org_label.getText();
								
								// The editor popup is built in a later event-queue task.
								SwingUtilities.invokeLater(new Runnable() {
									
									int m_PopX;
									int m_PopY;
									boolean m_PopWasCanceled = false;

									@Override
									public void run() {
										try {
											// Nothing is shown if the label has been hidden in the
											// meantime.
											if (!org_label.isVisible())
												return;
											
											Point p = org_label.getLocation();
											p = SwingUtilities.convertPoint(org_label, p, current);
											// The height of 100 is provisional and is replaced by
											// the text field's preferred height below.
											Rectangle r = new Rectangle(p.x, p.y, label_width,  100);
											
											final JPopupMenu pop = new JPopupMenu();
											pop.setLayout(new BoxLayout(pop, BoxLayout.X_AXIS));
											pop.setBorderPainted(false);
											
											// The editor is filled from the stored comment
											// attribute, not from the cached title.
											String commenttxt = cdimage.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS);
											final JTextField jt = new JTextField(commenttxt);
											jt.setBorder(null);
											jt.setFont(org_label.getFont());
											
											pop.add(jt);
											jt.setCaretPosition(0);
											
											// While the popup is not yet showing, each property
											// change asks for focus again, so the field has focus
											// once it appears.
											jt.addPropertyChangeListener(new PropertyChangeListener() {

												@Override
												public void propertyChange(
														PropertyChangeEvent ce) {
													if (!pop.isShowing())
														SwingUtilities.invokeLater(new Runnable() {
															@Override
															public void run() {
																jt.requestFocus(true);
															}
														});
												}
											});
											jt.requestFocus();
											
											// Enter hides the popup, which runs the save path in
											// popupMenuWillBecomeInvisible.
											jt.addActionListener(new ActionListener() {
												
												@Override
												public void actionPerformed(ActionEvent ae) {
													pop.setVisible(false);
												}
												
											});
											// Escape sets the cancel flag and restores the text
											// and label; the hide handler then returns early.
											jt.addKeyListener(new KeyAdapter() {
												public void keyPressed(KeyEvent ke) {
													if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
														m_PopWasCanceled = true;
														jt.setText(cdimage.getCImage().getStringAttrib(CImage.AT_IMAGE_COMMENTS));
														pop.setVisible(false);
														org_label.setText(cancel_text);
														current.repaint();
													}
												}
											});
											// The popup is placed 4 px right of and 4 px above the
											// converted label position.
											m_PopX = r.x + 4;
											m_PopY = r.y - 4;
											r.height = jt.getPreferredSize().height;
											Dimension jtd = new Dimension(r.width, r.height);
											jt.setMinimumSize(jtd);
											jt.setPreferredSize(jtd);
											jt.setMaximumSize(jtd);
											jt.setSize(jtd);
											
											// The label is blanked so the editor appears in its
											// place.
											org_label.setText(" ");
											if (current != null && current.isVisible())
												pop.show(current, m_PopX, m_PopY);
											// Every close runs this handler, whether from Enter,
											// Escape or loss of focus.
											pop.addPopupMenuListener(new PopupMenuListener() {
												@Override
												public void popupMenuWillBecomeVisible(PopupMenuEvent e) {}

												@Override
												public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
													if (m_PopWasCanceled) {
														org_label.setText(cancel_text);
														return;
													}
													
													String t = jt.getText();
													
													// Empty or whitespace-only text becomes null, which
													// means the comment is removed.
													if (t.trim().length()<1)
														t = null;

													ImageAttrib olda = cdimage.getCImage().getAttrib(CImage.AT_IMAGE_COMMENTS);
													
													// oldsval keeps the previous text for the
													// unchanged-text check below.
													String oldsval = (olda != null && olda.getStringValue() !=null)
														? new String(olda.getStringValue())
														: null;
													olda = (olda != null)
													? new ImageAttrib(olda) : null; 
													if (olda!=null && olda.getStringValue()!=null)
														olda.setStringValue(new String(olda.getStringValue()));
													
													ImageAttrib ia;
													
													// An attribute ID of at least 1 takes the update
													// path, and unchanged text skips the server call.
													// Otherwise a new type-2 attribute is prepared for
													// this image, and a null text returns because there
													// is nothing to insert. Example: old "A" and new "A"
													// both return with the label restored.
													if (olda != null && olda.getAttribID()>=1){
														LOG.debug("ImageBrowserPanel:update comment attrib:"+t);
														ia = new ImageAttrib(olda);
														
														if (oldsval!=null && oldsval.equals(t)) {
															LOG.debug("ImageBrowserPanel:no need to update duplicate attrib:"+t);
															org_label.setText(cancel_text);
															current.repaint();
															return;
														}
													} else {
														LOG.debug("ImageBrowserPanel:insert new comment attrib:"+t);
														olda = null;
														ia = new ImageAttrib();
														ia.setAttribType(2);
														ia.setImageID(cdimage
																.getCImage()
																.getImageID());
														if (t==null) {
															LOG.debug("ImageBrowserPanel:no need to insert new null attrib:"+t);
															org_label.setText(cancel_text);
															current.repaint();
															return;
														}
													}		
													
													ia.setStringValue(t);
													// The current user's person ID is recorded as the
													// updater.
													ia.setUpdatedBy(m_App.getCurrentUser().getPersonID());
													// On failure the error is logged, the label is
													// restored and the local attribute 2 keeps its old
													// text.
													try{
														// The attribute returned by the proxy replaces the
														// local copy; the comment text is then set by key as
														// well.
														ImageAttrib inserted = m_App
															.getImagingProxy()
															.updateImageAttrib(
																	olda, ia);
														cdimage.getCImage().replaceAttribute(inserted);
													} catch (Exception ex) {
														LOG.debug("ImageBrowserPanel:error updating comment attrib");
														LOG.error(ex);
														org_label.setText(cancel_text);
														current.repaint();
														return;
													}
													cdimage.getCImage().replaceAttribute(CImage.AT_IMAGE_COMMENTS, t);
													// The label shows the new comment with a leading
													// space, or a single space when it was removed.
													if (t!=null)
														org_label.setText(" "+t);

													else
														org_label.setText(" ");
													
													// A non-null comment turns off the hover hint for
													// this button, and null turns it back on.
													comment = t;
													current.repaint();
												}
												
												@Override
												public void popupMenuCanceled(PopupMenuEvent e) {
												}
											});
											
										} catch (Exception e) {
											// Any failure while building the editor is only
											// logged.
											LOG.debug(e);
										}
									}
								});
							}
							
						} catch(Exception e) {
						}
					}
				}
			});
			
			// Advances to the next entry of the parallel arrays.
			c++;
        }

        // remove the third content component and give all buttons the same size
        if (input_pbps!=null && input_pbps.length>0) {

        	// The first button's minimum size is measured before its component 2 is removed and
        	// then used as the maximum size for every button.
        	Dimension dim = input_pbps[0].getMinimumSize();

        	for (PseudoButtonPanel pbp: input_pbps) {
        		pbp.getContents().remove(2);
        		pbp.invalidate();
        		pbp.setMaximumSize(dim);
        		pseudo_buttons_bg_panel.add(pbp);
        	}
        }


	}

	/**
	 * Only stores the project; call updateUI to rebuild the list from it.
	 */
	public void setProject(Project project) {
		m_Project = project;
	}

	/**
	 * Only unhighlights the buttons; m_SelectedPanelIndex and the item flags are kept, so
	 * updateSelectedPanel restores the highlight.
	 */
	public void clearSelectedPanel () {
		
		if (m_taskGroup!=null && m_taskGroup.input_pbps!=null) {

			for (PseudoButtonPanel p:  m_taskGroup.input_pbps) {
				if (p!=null) {
					p.setSelected(false);
				}
			}
		}	
	}
	
	/**
	 * Clears every highlight, then highlights idx if it is in range; -1 leaves nothing
	 * highlighted.
	 */
	public void updateSelectedPanel () {
		int idx = m_SelectedPanelIndex;
		
		if (m_taskGroup!=null && m_taskGroup.input_pbps!=null) {

			for (PseudoButtonPanel p:  m_taskGroup.input_pbps) {
				if (p!=null) {
					p.setSelected(false);
				}
			}
			if (idx > -1 && idx < m_taskGroup.input_pbps.length) {
				PseudoButtonPanel panelButton = m_taskGroup.input_pbps[idx];
				panelButton.setSelected(true);
				LOG.debug("updateSelectedPanel - idx: "+idx);
			}
		}	
	}
	
	/**
	 * revalidate comes before repaint so the new layout is painted.
	 */
	public void repaint () {
		if (m_Panel!=null) {
			m_Panel.revalidate();
			m_Panel.repaint();
		}
	}
	
	
	// rebuild the image list from the project
	public void updateUI () {

		LOG.debug("SmileDesignImageList::updateUI()");

		// A rebuild starts with no selection, so no button is highlighted afterwards.
		m_SelectedPanelIndex = -1;

		m_ImageList.clear(); 

		// All old buttons are dropped before createImportTasksPanel appends the new ones.
		m_ImageTreePanel.removeAll();
		if (m_Project!=null) {
			createImportTasksPanel(m_ImageTreePanel);
			updateSelectedPanel();
		}
		m_Panel.revalidate();
		m_Panel.repaint();
	}

	/**
	 * A block increment of 1 makes page scrolling move by a single pixel.
	 */
	public JScrollPane createScrollPanel(JPanel panel) {
		JScrollPane sp = new JScrollPane(panel);
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		sp.setOpaque(false);
		sp.getViewport().setOpaque(false);
		sp.setBorder(BorderFactory.createEmptyBorder());

		sp.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		sp.setAlignmentY(JComponent.TOP_ALIGNMENT);
		sp.setWheelScrollingEnabled(true);
		sp.getVerticalScrollBar().setBlockIncrement(1);
		sp.getVerticalScrollBar().setOpaque(true);
		sp.getHorizontalScrollBar().setOpaque(true);
		
		return sp;
	}

	public JPanel getPanel() {
		return m_Panel;
	}

	public JPanel getImagePanel(){
		return m_ImageTreePanel;
	}
	public JScrollPane getScrollPane() {
		return sp;
	}

	/**
	 * m_taskGroup and m_SelectedPanelIndex keep their values; updateUI resets both.
	 */
	public void cleanup () {
		if(m_ImageList!=null) {
			m_ImageList.clear();
		}
		
		if (m_ImageTreePanel!=null) {
			m_ImageTreePanel.removeAll();
		}
		if (sp != null) {
			sp.revalidate();
			sp.repaint();
		}
	}

	public JPanel getImportButtonPanel() {
		return m_ImportButtonPanel; 
	}

	/**
	 * Only stores the reference; m_Panel still holds the panel that createGUI added.
	 */
	public void setImportButtonPanel(JPanel panel) {
		m_ImportButtonPanel = panel;
	}
	
	
	// update preview image
	public void updateSelectedImage() {
		
		// Reloads the display image of the selected entry, scales it to 56x56 with rounded corners
		// and sets it as the button icon. Both the button array and the image array are
		// bounds-checked first.
		int idx = m_SelectedPanelIndex;
		
		if (m_taskGroup!=null && m_taskGroup.input_pbps!=null) {

			if (idx > -1 && idx < m_taskGroup.input_pbps.length) {
				PseudoButtonPanel panelButton = m_taskGroup.input_pbps[idx];
				
				LOG.debug("updateImage for selected panel - idx: "+idx);
				if (idx  <  m_taskGroup.images.length) {
					CDecodedImage cd= m_taskGroup.images[idx];
					if (cd!=null) {
						BufferedImage img = cd.getDisplayImage(true);
						
						if (img!=null) {
				            img = ImageTools.getRoundedScaledImage(img, IMAGE_HEIGHT, IMAGE_WIDTH);
				            
				            ImageIcon icon = new ImageIcon(img);
				            panelButton.setIcon(icon);
							panelButton.revalidate();
							panelButton.repaint();
						}
					}
				}
			}
		}	
		
	}
	
}
