/*
 * Lets the user mark numbered characterization places on a tooth picture and give each one a text
 * description, then writes them back to an OrderRestoration. The constructor copies the
 * restoration's existing characterizations into shadeAreaMap, keyed by area number. That map is
 * the state shared by the picture view, the list and the OK handler. A click on the picture adds
 * an entry in state 2 with an editable field; a non-empty description moves it to state 3, an
 * empty one removes it, and each change rebuilds the whole list panel. The OK button copies the
 * map back to the restoration along with a rendered snapshot of the picture, then closes the
 * dialog.
 */
package torrotor.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.TitledBorder;

import belsatec.res.img.ResImg;
import belsatec.ui.TitledGridBagPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import torrotor.res.ResImg3D;

import cyrerex.LAFConstants;

import ralradex.tools.RxLogWriter;

import sellemex.cadcam.CadCamOrderDefinitions;
import sellemex.cadcam.IToothSelector;
import sellemex.cadcam.Indication;
import sellemex.cadcam.Material;
import sellemex.cadcam.OrderRestoration;
import sellemex.cadcam.Shade;
import sellemex.cadcam.ShadeCharacter;
import sellemex.cadcam.Tooth;

/**
 * The pane to add characterizations to restoration
 */
public class CadCamOrderFormCharacter extends RxDialog implements IToothSelector {

	/**
	 * Source of the selected tooth and of the existing characterizations; only the OK button
	 * writes the edited map back into it.
	 */
	OrderRestoration restoration;
	/**
	 * Area number to characterization. State 2 entries are still being edited and state 3 entries
	 * have an accepted description. The picture, the list and the OK handler all read this one
	 * map.
	 */
	HashMap<Integer, ShadeCharacter> shadeAreaMap = new HashMap<Integer, ShadeCharacter>();
	
	CharacterMapView m_charMapView;
    /**
     * Replaced by a freshly built panel on every change to the map.
     */
    JPanel m_CharacterizationListPanel;
    /**
     * Stays in the layout while the list inside it is swapped, so rebuilding never touches the
     * base panel's grid.
     */
    JPanel m_CharacterizationListHolderPanel;
    JPanel m_basePanel;

	/**
	 * Fixed content size applied in the constructor before pack, so the dialog opens at 690 by
	 * 410.
	 */
	Dimension m_dialogDims = new Dimension(690, 410);
	Dimension m_characterListDims = new Dimension(390, 220);
	Dimension m_selectionPanelDims = new Dimension(200, 250);
	Dimension m_characterDescriptionDims = new Dimension(305, 24);
	Dimension m_charTopicDims = new Dimension(390, 25);
	Dimension m_charRowDims = new Dimension(390, 35);
	Dimension m_charRowDimsLess = new Dimension(383, 35);

	public CadCamOrderFormCharacter(JDialog owner, OrderRestoration restoration, String toothNumber) {
    	super(owner, ResImg3D.L_ADD_CHARACTERISTICS + " - "+ ResImg3D.L_TOOTH + " " + toothNumber, true, true);
    	
		this.restoration = restoration;
		
		// Entries are copied one by one into this dialog's own map, each after resetParent(this).
		// Edits therefore happen in shadeAreaMap and reach the restoration only through the OK
		// button.
		HashMap<Integer, ShadeCharacter> tempCharsMap = restoration.getShadeCharacteristics();
		if(tempCharsMap != null && tempCharsMap.size() > 0) {
			for(Integer toothAreaNumber: tempCharsMap.keySet()) {
				ShadeCharacter existingShadeChar = tempCharsMap.get(toothAreaNumber);
				existingShadeChar.resetParent(this);
				shadeAreaMap.put(toothAreaNumber, existingShadeChar);
			}
		}
    	// Needs a selected tooth on the restoration, because the picture view is built from its
    	// tooth type.
    	greateGUI();

		getContentPane().setMinimumSize(m_dialogDims);
		getContentPane().setMaximumSize(m_dialogDims);
		getContentPane().setSize(m_dialogDims);
		getContentPane().setPreferredSize(m_dialogDims);

		this.pack();
		this.validate();
		this.setLocationRelativeTo(owner);
    }

    /**
     * Standalone harness: builds a restoration with a sample tooth, material, shade and
     * indication, which is enough for the dialog to open without an owner.
     */
    public static void main(String[] argh) {

    	OrderRestoration restoration = new OrderRestoration();
    	Tooth sampleTooth = new Tooth(null, 1, 0, 0);
    	Indication testIndication = new Indication(1, "testPlan", Color.GRAY, "i_crown.png");
		Material testMat = new Material("testmetal"); restoration.setSelectedMaterial(testMat);
		Shade testShade = new Shade("harmaa", Color.GRAY);
    	restoration.setSelectedTooth(sampleTooth);
    	restoration.setSelectedShade(testShade);
    	restoration.setSelectedIndication(testIndication);
    	
        UITools.setRomexisLookAndFeel();
        CadCamOrderFormCharacter test = new CadCamOrderFormCharacter(null, restoration, "1");
        test.setVisible(true);
        RxLogWriter.LOG.debug("all done");
    }

	/**
	 * Places the tooth picture and the characterization list in a grid on the base panel, then
	 * wires the OK button to commit the map.
	 */
	private void greateGUI() {

		m_basePanel = PanelFactory.createEmptyPanel(1);
		m_basePanel.setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

    	c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
		c.fill=GridBagConstraints.HORIZONTAL;
		c.ipady=0;       //reset to default
		c.gridheight=1;
		c.gridwidth=1;
    	c.gridx=0;c.gridy=0;
		c.insets=new Insets(10,10,10,10);
		c.insets=new Insets(0,10,0,10);
		c.gridwidth=2;
		c.gridheight=6;
		// Final constraints for the picture are column 0, row 1, two columns wide and six rows
		// high; the earlier assignments above are overwritten.
		c.gridx=0;c.gridy=1;

		Tooth currentTooth = restoration.getSelectedTooth();
		m_charMapView = new CharacterMapView(this, currentTooth.getToothType());
		m_charMapView.setMinimumSize(m_selectionPanelDims);
		m_charMapView.setMaximumSize(m_selectionPanelDims);
		m_charMapView.setSize(m_selectionPanelDims);
		m_charMapView.setPreferredSize(m_selectionPanelDims);
    	m_basePanel.add(m_charMapView, c);
    	
		c.gridwidth=3;
		c.gridheight=3;
    	c.gridx=3;c.gridy=1;
		m_CharacterizationListHolderPanel=PanelFactory.createEmptyPanel(1);
		m_CharacterizationListHolderPanel.setBackground(Color.WHITE);

		c.gridheight=1;
    	c.gridy=4;
		// The list goes to row 4, reusing column 3 and width 3 from the constraints above, with
		// height 1.
		m_CharacterizationListPanel = createCharacterizationListPanel();

		JPanel charListPanelHor = PanelFactory.createEmptyPanel(0);
		charListPanelHor.setBackground(Color.WHITE);
		
		JPanel charListPanelVert = PanelFactory.createEmptyPanel(1);
		charListPanelVert.setBackground(Color.WHITE);

		// This second holder is the one kept in the field and used by updateCharacterizationList.
		m_CharacterizationListHolderPanel=PanelFactory.createEmptyPanel(0);
		m_CharacterizationListHolderPanel.add(m_CharacterizationListPanel);
		m_CharacterizationListHolderPanel.setBackground(Color.WHITE);

		charListPanelHor.add(PanelFactory.createFillerX(10));
		charListPanelHor.add(m_CharacterizationListHolderPanel);
		charListPanelHor.add(PanelFactory.createFillerX(10));

		charListPanelVert.add(PanelFactory.createFillerY(10));
		charListPanelVert.add(charListPanelHor);
		charListPanelVert.add(PanelFactory.createFillerY(10));

		m_basePanel.add(charListPanelVert, c);

    	c.gridy=6;
    	m_basePanel.add(PanelFactory.createFillerY(35), c);
		getContentPane().add(m_basePanel);

        addOkCancelPanel();

        m_ButtonCancel.setText(ResImg.L_CANCEL);
		m_ButtonOK.setText(ResImg3D.L_DONE);
		

		// The commit happens before dispose, so the snapshot is taken while the view still has its
		// laid-out size. Entries still in state 2 are committed as they stand.
		m_ButtonOK.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e) {
		    	if(shadeAreaMap!=null) {
		    		restoration.resetShadeCharacteristics(shadeAreaMap);
		    		BufferedImage shadeAreaImage = generateShadeAreaImage();
		    		restoration.insertShadeAreaImage(shadeAreaImage);
		    	}
		    	CadCamOrderFormCharacter.this.dispose();
		    }
		});
		
		
	}

	/**
	 * Interface callbacks with no effect in this dialog.
	 */
	@Override
	public void setSelectedToothArea(int areaNumber) { }

	@Override
	public void setSelectedTooth(Tooth selectedTooth, boolean isUpperTooth) {

	}
	
	@SuppressWarnings("serial")
	class CharacterMapView extends JPanel {

		/**
		 * Picture drawn by paint and also used by isToothIconClicked to decide whether a click
		 * lands on the tooth.
		 */
		BufferedImage toothIcon;
		CadCamOrderFormCharacter parent;
		/**
		 * Decides which picture is loaded and where paint draws it.
		 */
		int toothType = CadCamOrderDefinitions.TOOTH_TYPE_UPPER_JAW;

		public CharacterMapView(CadCamOrderFormCharacter parent, int toothType) {
			this.parent = parent;
			this.toothType = toothType;

    		// Only a press does anything: it may start a new characterization at the pressed
    		// point.
    		addMouseListener(new MouseAdapter() {
    			public void mousePressed(MouseEvent me) {
    				RxLogWriter.LOG.debug("mousePressed");
    				int x = me.getX(); int y = me.getY();
    				RxLogWriter.LOG.debug("x:"+x+" y:"+y);
    				checkShadeAreaSelection(me.getX(), me.getY());
    			}

    			public void mouseReleased(MouseEvent me) {}

    			public void mouseEntered(MouseEvent me) {}

    			public void mouseExited(MouseEvent me) {}
    		});
    		addMouseMotionListener(new MouseMotionAdapter() {
    			public void mouseMoved(MouseEvent me) {}
    			public void mouseDragged(MouseEvent me) {}
    		});
			loadToothIcon();
		}
		
		private void loadToothIcon() {
    		// Loads char5.png for the upper jaw or any other type, and char4.png only for the
    		// lower jaw. A failed read is logged.
    		URL areaIconPath = ResImg.class.getResource("char5.png");
    		if(toothType==CadCamOrderDefinitions.TOOTH_TYPE_LOWER_JAW)
    			areaIconPath = ResImg.class.getResource("char4.png");
    		// without the picture a blank placeholder of the view's size stands in
    		if (areaIconPath == null) toothIcon = new BufferedImage(Math.max(1, getPreferredSize().width), Math.max(1, getPreferredSize().height), BufferedImage.TYPE_INT_ARGB); else
    		try { toothIcon = ImageIO.read(areaIconPath);
    		}catch (IOException e) { RxLogWriter.LOG.catching(e);
    		}
		}

		public void checkShadeAreaSelection(int x, int y) {
			// Clicks that miss the picture do nothing.
			if(isToothIconClicked(x, y)) {
				// Pending entries are resolved first, because checkDescriptionField accepts or
				// removes each one. Removal changes the map, which is why the first loop runs over
				// a copy of the keys.
				int shadeAreaNum = 1;

				// state 2: being added, state 3: description accepted
				for(Integer shadeNumber: new ArrayList<Integer>(shadeAreaMap.keySet())) {
					ShadeCharacter shadeArea = shadeAreaMap.get(shadeNumber);
					if(shadeArea.getState()==2) {
						checkDescriptionField(shadeArea);
					}
				}
				// The new number is one past the highest accepted (state 3) number, starting from
				// 1. For example, accepted areas 1 and 3 give 4, and no accepted areas give 1.
				for(Integer shadeNumber: shadeAreaMap.keySet()) {
					ShadeCharacter shadeArea = shadeAreaMap.get(shadeNumber);
					if(shadeArea.getState()==3 && 
							shadeArea.getAreaNumber()>=shadeAreaNum) {
						shadeAreaNum = shadeArea.getAreaNumber()+1;
					}
				}
				
				// The click position is stored as the spot where paint later draws the area
				// number.
				ShadeCharacter shadeArea = new ShadeCharacter(parent, shadeAreaNum, x, y);
				shadeArea.setState(2);
				
				parent.addCharacterizationDesc(shadeArea);
			}
		}
		
		/**
		 * Method checks if a point (x,y) is on the tooth area
		 * 
		 * @param clickedX
		 * @param clickedY
		 * @return true if the point is inside the icon and not on a white pixel
		 */
		public boolean isToothIconClicked(int clickedX, int clickedY) {
			
			boolean isClickedArea = false;
			
			// The strict > 0 tests exclude column 0 and row 0. Click coordinates are used directly
			// as picture coordinates.
			if(clickedX>0 && clickedX<toothIcon.getWidth() && 
					clickedY>0 && clickedY <toothIcon.getHeight()) {
				int val = toothIcon.getRGB(clickedX, clickedY);
				// The click counts whenever the packed value returned by getRGB differs from this
				// constant.
				if(val!=(255<<16|255<<8|255))
					isClickedArea = true;
				RxLogWriter.LOG.debug("toothIcon area ("+clickedX+ " "+clickedY+") val:"+val+" isClickedArea:"+isClickedArea);
			}
			
			return isClickedArea;
		}
		
		public void paint(Graphics g) {
			Graphics2D g2d = (Graphics2D) g;
			super.paint(g2d);
			// The lower-jaw picture is drawn at offset (2, 5); any other type is drawn at the
			// origin.
			if(toothType==CadCamOrderDefinitions.TOOTH_TYPE_LOWER_JAW)
				g.drawImage(toothIcon, 2, 5, null);
			else
				g.drawImage(toothIcon, 0, 0, null);
			g.setColor(TitledGridBagPanel.TITLEDPANEL_LABEL_COLOR);
			
			Font defFont = g.getFont();
			// Area numbers are drawn at 20 points in the current font's family and style, with the
			// text baseline at the stored click position.
			Font newFont = new Font(defFont.getName(), defFont.getStyle(), 20);
			g.setFont(newFont);
			
			for(Integer toothAreaNumber: shadeAreaMap.keySet()) {
				ShadeCharacter shadeChar = shadeAreaMap.get(toothAreaNumber);
				// Both states are drawn, so a number appears while its description is still being
				// typed.
				if(shadeChar.getState()==3 || 
						shadeChar.getState()==2)
					g.drawString(""+shadeChar.getAreaNumber(), 
							shadeChar.getAreaX(), shadeChar.getAreaY());
			}
			g2d.dispose();
			
		}
	}

	public void addCharacterizationDesc(ShadeCharacter shadeChar) {
		// Putting under the area number replaces any entry with that number; the list is then
		// rebuilt to show the new row.
		shadeAreaMap.put(shadeChar.getAreaNumber(), shadeChar);
		updateCharacterizationList();
	}
	
    public void updateCharacterizationList() {
    	// Order matters here. createCharacterizationListPanel overwrites
    	// m_CharacterizationListPanel, so the old panel must leave the holder before the call.
    	// pack then resizes the dialog to the new content.
    	m_CharacterizationListHolderPanel.remove(m_CharacterizationListPanel);
    	m_CharacterizationListPanel = createCharacterizationListPanel();
    	m_CharacterizationListHolderPanel.add(m_CharacterizationListPanel);
    	this.pack();
    	this.validate();
    }
	
    /**
     * Builds a new list: a header plus one row per map entry, or a single no-characteristics row
     * when the map is empty. The list sits inside a vertically scrolling pane of fixed 390 by 220
     * size.
     */
    private JPanel createCharacterizationListPanel() {

    	// Assigns the field as well as returning it.
    	m_CharacterizationListPanel=PanelFactory.createEmptyPanel(1);
    	m_CharacterizationListPanel.setBackground(Color.WHITE);
    	m_CharacterizationListPanel.setMinimumSize(m_characterListDims);
    	m_CharacterizationListPanel.setMaximumSize(m_characterListDims);
    	m_CharacterizationListPanel.setSize(m_characterListDims);
    	m_CharacterizationListPanel.setPreferredSize(m_characterListDims);

    	JPanel m_charListInnerPanel = PanelFactory.createEmptyPanel(1);
    	m_charListInnerPanel.setBackground(Color.WHITE);
    	m_CharacterizationListPanel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

    	c.fill = GridBagConstraints.HORIZONTAL;
    	JLabel infoLabel = new JLabel("");
    	c.weightx = 0.5;
    	c.fill=GridBagConstraints.HORIZONTAL;
    	c.ipady=5;
    	c.gridwidth=1;
    	c.gridx=0;
    	c.gridy=0;
    	m_charListInnerPanel.add(infoLabel, c);
    	
    	c.insets=new Insets(0,10,0,10);

    	JPanel restorationsTopicPanel=PanelFactory.createEmptyPanel(0);
    	restorationsTopicPanel.setBorder(new TitledBorder(""));
    	JLabel nameLabel=new JLabel(ResImg3D.L_CHARACTERISTICS);
    	restorationsTopicPanel.add(PanelFactory.createFillerX(5));
    	restorationsTopicPanel.add(nameLabel);
    	restorationsTopicPanel.setBackground(LAFConstants.TAB_BLUE);
    	restorationsTopicPanel.setMinimumSize(m_charTopicDims);
    	restorationsTopicPanel.setMaximumSize(m_charTopicDims);
    	restorationsTopicPanel.setSize(m_charTopicDims);
    	restorationsTopicPanel.setPreferredSize(m_charTopicDims);

    	c.gridy=1;
    	m_charListInnerPanel.add(restorationsTopicPanel, c);

    	if(shadeAreaMap != null && shadeAreaMap.size()>0) {
    		int i = 1;
    		// Rows follow the HashMap's iteration order over values, not the order in which places
    		// were added.
    		for(ShadeCharacter shadeChar: shadeAreaMap.values() ) {
				JPanel outerCharPanel = PanelFactory.createEmptyPanel(0);
				outerCharPanel.setBackground(Color.WHITE);
				outerCharPanel.setBorder(BorderFactory.createMatteBorder(0,1,1,1,CadCamOrderForm.LIST_BORDER_COLOR));
				outerCharPanel.setMinimumSize(m_charRowDims);
				outerCharPanel.setMaximumSize(m_charRowDims);
				outerCharPanel.setSize(m_charRowDims);
				outerCharPanel.setPreferredSize(m_charRowDims);

				JPanel charContentRow = PanelFactory.createEmptyPanel(0);
				charContentRow.setBackground(Color.WHITE);
				
				JLabel charContent = new JLabel(ResImg3D.L_PLACE);
				JTextField descArea = new JTextField();
				// An existing description field is reused, so text typed before a rebuild survives
				// it.
				if(shadeChar.getDescriptionField()!=null) descArea = shadeChar.getDescriptionField();
				shadeChar.setDescriptionField(descArea);
				// A state 2 row gets an editable field; any other state shows the stored
				// description as a label.
				if(shadeChar.getState()==2) {
					charContent = new JLabel(ResImg3D.L_PLACE + " "+shadeChar.getAreaNumber()+": ");
					charContentRow.add(charContent);
					charContentRow.add(descArea);
					// Leaving the field while it is still pending accepts the text or, if it is
					// empty, removes the place.
					descArea.addFocusListener(new FocusListener() {
						@Override
						public void focusLost(FocusEvent event) {
							if(shadeChar!=null && shadeChar.getState()==2) {
								checkDescriptionField(shadeChar);
							}
						}
						@Override
						public void focusGained(FocusEvent event) {
							
						}
					});
					// Pressing Enter in the field gives the same accept-or-remove check.
					descArea.addActionListener(new ActionListener() {
					    public void actionPerformed(ActionEvent event) {
					    	checkDescriptionField(shadeChar);
					    }
					});
					
					// Focus is requested after the current event finishes, once the rebuilt list
					// is in the dialog, so the user can type at once.
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							JTextField descField = shadeChar.getDescriptionField();
							if(descField!=null) {
								descField.grabFocus();
								descField.requestFocus();
							}
						}});
				}
				else {
					charContent =
						new JLabel(ResImg3D.L_PLACE + " "+shadeChar.getAreaNumber()+":  "+shadeChar.getDescription());
					charContentRow.add(charContent);
				}

				charContentRow.setMinimumSize(m_characterDescriptionDims);
				charContentRow.setMaximumSize(m_characterDescriptionDims);
				charContentRow.setSize(m_characterDescriptionDims);
				charContentRow.setPreferredSize(m_characterDescriptionDims);
				
				JPanel charContentPanel = PanelFactory.createEmptyPanel(1);
				charContentPanel.setBackground(Color.WHITE);
				charContentPanel.add(PanelFactory.createFillerY(5));
				charContentPanel.add(charContentRow);

		    	outerCharPanel.add(PanelFactory.createFillerX(5));
				outerCharPanel.add(charContentPanel);
				outerCharPanel.setBackground(Color.WHITE);

				// remove button
				JButton removeButton = new JButton(ResImg3D.L_REMOVE);
				// The row removes its place by area number through removeCharacteristic.
				removeButton.addActionListener(new ActionListener() {
				    public void actionPerformed(ActionEvent event) {
				    	removeCharacteristic(shadeChar.getAreaNumber());
				    }
				});

				JPanel buttonPanel = PanelFactory.createEmptyPanel(1);
				buttonPanel.setBackground(Color.WHITE);
				buttonPanel.add(PanelFactory.createFillerY(4));
				buttonPanel.add(removeButton);
				
				outerCharPanel.add(Box.createHorizontalGlue());
				outerCharPanel.add(buttonPanel);
				outerCharPanel.add(PanelFactory.createFillerX(15));

				// Rows get gridy 4, 6, 8 and so on, since i starts at 1. They sit below the info
				// label at 0 and the header at 1; the empty-list row uses 2.
				c.gridy=2+i*2;
				c.gridheight=1;
				m_charListInnerPanel.add(outerCharPanel, c);
				
				i++;
    		}
    	}
    	else {
			JPanel restoration1Panel=PanelFactory.createEmptyPanel(0);
			restoration1Panel.setBackground(Color.WHITE);
			restoration1Panel.setBorder(BorderFactory.createMatteBorder(0,1,1,1,CadCamOrderForm.LIST_BORDER_COLOR));
	    	JLabel restorationContent1 = new JLabel(ResImg3D.L_NO_CHARACTERISTICS);
			restorationContent1.setBackground(Color.WHITE);
			restorationContent1.setMinimumSize(m_charRowDimsLess);
	    	restorationContent1.setMaximumSize(m_charRowDimsLess);
	    	restorationContent1.setSize(m_charRowDimsLess);
	    	restorationContent1.setPreferredSize(m_charRowDimsLess);

			restoration1Panel.add(PanelFactory.createFillerX(5));
			restoration1Panel.add(restorationContent1);
			restoration1Panel.setBackground(Color.WHITE);

			c.gridy=2;
			c.gridheight=2;
			m_charListInnerPanel.add(restoration1Panel, c);
    	}

    	
		JScrollPane sp = new JScrollPane();
		sp.setBackground(Color.WHITE);
		// The inner panel with its rows is the scrolled content; the outer list panel holds only
		// this scroll pane.
		sp.getViewport().add(m_charListInnerPanel);
		sp.setOpaque(false);
		sp.getViewport().setOpaque(false);
		sp.setViewportBorder(null);
		sp.setBorder(null);
		sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    	sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

    	sp.setMinimumSize(m_characterListDims);
    	sp.setMaximumSize(m_characterListDims);
    	sp.setSize(m_characterListDims);
    	sp.setPreferredSize(m_characterListDims);

    	m_CharacterizationListPanel.add(sp);

    	return m_CharacterizationListPanel;
	}
    
    /**
     * Commits or discards the description typed for a pending place.
     */
    void checkDescriptionField(ShadeCharacter editedshadeChar) {
    	
    	// A ShadeCharacter no longer stored under its number is ignored. One example is a place
    	// removed by its Remove button before its field lost focus.
    	ShadeCharacter shadeChar = shadeAreaMap.get(editedshadeChar.getAreaNumber());
    	if(shadeChar != editedshadeChar) return;
		JTextField descArea = editedshadeChar.getDescriptionField();
		String description = descArea.getText();
		// An empty description removes the place instead of accepting it.
		if(description==null || description.length()<=0) {
			// text field content is not ok, remove
			removeCharacteristic(shadeChar.getAreaNumber());
		}
		else {
			shadeChar.setDescription(description);
			// State 3 freezes the row into a label on the rebuild and lets the next new place
			// number past it.
			shadeChar.setState(3);
			RxLogWriter.LOG.debug("added shadeArea " + shadeChar.getAreaNumber() + " to restoration");
			updateCharacterizationList();
		}
    }
    
    void removeCharacteristic(int shadeAreaNumber) {
		// Removing a number that is not in the map leaves the map unchanged. The list is rebuilt
		// and the dialog repainted so the number vanishes from the picture.
		shadeAreaMap.remove(shadeAreaNumber);
		updateCharacterizationList();
		repaintToothArea();
    }

	/**
	 * Left empty; committing is done by the listener on m_ButtonOK.
	 */
	@Override
	protected void onOK() { }
	
	@Override
    protected int getHelpCode() { return 0; }

	/**
	 * Repaints the whole dialog, which includes the picture view and its numbers.
	 */
	@Override
	public void repaintToothArea() {	 repaint(); }
	
	/**
	 * Generates an image indicating placed shadeAreas
	 * 
	 * @return shadeAreaImage
	 */
	public BufferedImage generateShadeAreaImage() {
		
		// Prints the picture view, with its tooth image and area numbers, into an RGB image of the
		// view's current size; without a view it returns null. The view needs a nonzero size,
		// because BufferedImage rejects zero dimensions.
		if(m_charMapView!=null) {
			BufferedImage bi = new BufferedImage(
					m_charMapView.getWidth(), m_charMapView.getHeight(), BufferedImage.TYPE_INT_RGB); 
			Graphics g = bi.createGraphics();
			m_charMapView.print(g); 
			g.dispose();
			return bi;
		}
		return null;
	}
}
