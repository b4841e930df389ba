/*
 * Swing panel that lets a user move items between a left list and a right list, by double-click or
 * with the add and remove buttons, plus an optional help area showing the text mapped to the
 * selected item. Items may be Strings, JLabels or other objects, and every comparison, position
 * lookup and help key uses the item's text from getString, so items with equal text are treated as
 * the same item. Rows whose text starts with "<html", in any case, act as fixed headers: they are
 * never moved and get their own background. Each move rebuilds both backing arrays and resets the
 * list data, and findOldPosR and findOldPosL use the initial left order to decide where the moved
 * item is inserted.
 */
package vallanix.tools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;

import vallanix.res.ResResource;

import cyrerex.LAFConstants;

public class ListBuilder extends JPanel
{
	private static final long serialVersionUID = 1L;
	/**
	 * Current contents of the right and left lists; every move assigns a freshly built array, so
	 * an array reference read earlier keeps its older contents.
	 */
	public Object[] m_DataR;
	public Object[]	m_DataL;
	private JButton m_AddButton;
	private JButton m_RemoveButton;
	
	private Map<String,String> m_Help;
	private JList<Object> m_DataListL;
	private JList<Object> m_DataListR;
	private JTextArea m_HelpText;
	/**
	 * Snapshots of the initial contents, filled once in the constructor before any move; m_OrigL
	 * is the reference order that both findOldPos methods use to place a moved item.
	 */
	private LinkedList<Object> m_OrigL;
	private LinkedList<Object> m_OrigR;
	
	/**
	 * Uses 400 pixels as the fixed height of both list columns.
	 */
	public ListBuilder(Object[] left, Object[] right, Map<String,String> help, String labelLeft, String labelRight) 
	{
		this(left, right, help, labelLeft, labelRight, 400);
	}
	
	public ListBuilder(Object[] left, Object[] right, 
					   Map<String,String> help, String labelLeft, 
					   String labelRight, int maxheight) 
	{
		m_DataR = right;
		m_DataL = left;
		m_Help = help;
		
		m_DataListL= new JList<Object>(m_DataL);
		m_DataListR= new JList<Object>(m_DataR);
		
		m_DataListL.setSelectionBackground(LAFConstants.CTA_BLUE);
		m_DataListL.setSelectionForeground(Color.WHITE);
		m_DataListR.setSelectionBackground(LAFConstants.CTA_BLUE);
		m_DataListR.setSelectionForeground(Color.WHITE);
		
		// Taken before any listener is attached, so later moves never change these copies.
		m_OrigR = new LinkedList<Object>();
		
		for (Object r: m_DataR)
			m_OrigR.add(r);

		m_OrigL = new LinkedList<Object>();
		
		for (Object r: m_DataL)
			m_OrigL.add(r);
		
		// locationToIndex returns -1 on an empty list, which the index check skips; header rows
		// are ignored, and after the move the item is selected at its new right position so the
		// user can see where it went.
		MouseListener mouseListenerLeft = new MouseAdapter() {
		    @Override
		    public void mouseClicked(MouseEvent e) {
		        if (e.getClickCount() == 2) {
		            int index = m_DataListL.locationToIndex(e.getPoint());
		            
		            if (index >= 0) {
		                Object item = m_DataListL.getModel().getElementAt(index);

		        		if (!getString(item).toLowerCase().startsWith("<html")) {
			        		addItem(item);
		        			 
		        			m_DataListR.setSelectedIndex(getRPos(item));
		        		}
		            }
		         }
		      }
		};
		
		m_DataListL.addMouseListener(mouseListenerLeft);

		// Mirror of the left handler: a double-clicked non-header item goes back to the left list
		// and is selected there.
		MouseListener mouseListenerRight = new MouseAdapter() {
		    @Override
		    public void mouseClicked(MouseEvent e) {
		        if (e.getClickCount() == 2) {
		            int index = m_DataListR.locationToIndex(e.getPoint());
		            
		            if (index >= 0) {
		                Object item = m_DataListR.getModel().getElementAt(index);

		        		if (!getString(item).toLowerCase().startsWith("<html")) {
			                removeItem(item);
			                
		        			m_DataListL.setSelectedIndex(getLPos(item));
		        		}
		            }
		         }
		      }
		};
		
		m_DataListR.addMouseListener(mouseListenerRight);
		
		JScrollPane scrollpaneleft = new JScrollPane(m_DataListL);
		scrollpaneleft.setAlignmentX(LEFT_ALIGNMENT);
		
		JPanel listpane = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel listpaneleft = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		// Both columns get one shared width: the widest preferred label width over the items of
		// both lists, with JLabel items measured directly and other items measured through a
		// temporary JLabel of their text.
		int w = 0;
		int cw = 0;
		
		for (Object ob : m_DataL)
		{
			if (ob instanceof JLabel)
				cw = ((JLabel)ob).getPreferredSize().width;
			else {
				String b = getString(ob);

				JLabel l = new JLabel(b);
				cw = l.getPreferredSize().width;
			}
			
			if (cw > w)
				w = cw;			
		}

		for (Object ob : m_DataR)
		{
			if (ob instanceof JLabel)
				cw = ((JLabel)ob).getPreferredSize().width;
			else {
				String b = getString(ob);
				
				JLabel l = new JLabel(b);
				cw = l.getPreferredSize().width;
			}
			
			if (cw > w)
				w = cw;			
		}
		
		// Adds 32 pixels and enforces a 320 minimum; e.g. a widest item of 250 gives 282, which is
		// raised to 320, while 400 gives 432.
		w += 32;
		
		if (w < 320)
			w = 320;
		
		// Minimum, preferred and maximum are all set to the same size so the BoxLayout keeps both
		// side columns fixed at w by maxheight.
		listpaneleft.setMinimumSize(new Dimension(w, maxheight));
		listpaneleft.setPreferredSize(new Dimension(w, maxheight));
		listpaneleft.setMaximumSize(new Dimension(w, maxheight));
		
		JPanel listpanecenter = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		JPanel listpaneright = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		
		listpaneright.setMinimumSize(new Dimension(w, maxheight));
		listpaneright.setPreferredSize(new Dimension(w, maxheight));
		listpaneright.setMaximumSize(new Dimension(w, maxheight));
		
		listpane.add(listpaneleft);
		listpane.add(Box.createHorizontalStrut(4));
		listpane.add(listpanecenter);
		listpane.add(Box.createHorizontalStrut(4));
		listpane.add(listpaneright);
		
		JLabel l1 = new JLabel(labelLeft);
		
		l1.setAlignmentX(LEFT_ALIGNMENT);
		
		listpaneleft.add(l1);
		listpaneleft.add(scrollpaneleft);
		
		m_AddButton = new JButton(ResResource.L_BTN_ADD + " >");
		m_RemoveButton = new JButton("< " + ResResource.L_BTN_REMOVE);
		
		// Buttons start disabled; only the selection listeners below enable them.
		m_AddButton.setEnabled(false);
		m_RemoveButton.setEnabled(false);
		
		m_HelpText = new JTextArea(12,10);
		m_HelpText.setAlignmentX(LEFT_ALIGNMENT);
		m_HelpText.setEditable(false);
		m_HelpText.setWrapStyleWord(true);
		m_HelpText.setLineWrap(true);
		m_HelpText.setBorder(BorderFactory.createTitledBorder("Help"));
		
		m_AddButton.addActionListener(new ActionListener() 
		{		
			@Override
			public void actionPerformed(ActionEvent e) 
			{
				// Header rows are taken out of the selected values first, so they are neither
				// moved nor included in the new selection.
				java.util.List<Object> selectedValues = m_DataListL.getSelectedValuesList();			
               
				Iterator<Object> it = selectedValues.iterator();	
				
				while(it.hasNext()) {
					Object item = it.next();
					
					if (getString(item).toLowerCase().startsWith("<html"))
						it.remove();
				}
				
				for (Object value : selectedValues)
					addItem(value);

				// Right positions are looked up only after every item has been moved, because each
				// insertion can shift the indices of items added earlier.
				int[] newIndices = new int[selectedValues.size()];
				int i = 0;
				
				for (Object value : selectedValues)
					newIndices[i++] = getRPos(value);

				m_DataListR.setSelectedIndices(newIndices);	
			}
		});
		
			
		m_RemoveButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) 
			{				
				// Same steps as the add button in the other direction: drop headers, move each
				// item to the left list, then select all of them there.
				java.util.List<Object> selectedValues = m_DataListR.getSelectedValuesList();			
               
				Iterator<Object> it = selectedValues.iterator();		
				
				while(it.hasNext()) {
					Object item = it.next();
					
					if (getString(item).toLowerCase().startsWith("<html"))
						it.remove();
				}
				
				for (Object value : selectedValues)
					removeItem(value);

				int[] newIndices = new int[selectedValues.size()];
				int i = 0;
				
				for (Object value : selectedValues)
					newIndices[i++] = getLPos(value);

				m_DataListL.setSelectedIndices(newIndices);
			}
		});
		
		// Glue above and below centres the button block vertically, and the blank label adds one
		// text line of space above the buttons.
		listpanecenter.add(Box.createVerticalGlue());
		listpanecenter.add(new JLabel(" "));
		
		JPanel buttonso = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		JPanel buttonsi = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);

		buttonsi.add(m_AddButton);
		buttonsi.add(Box.createVerticalStrut(4));
		buttonsi.add(m_RemoveButton);

		buttonso.add(Box.createHorizontalGlue());
		
		// The 12-pixel strut is added only when a help area will be shown, shifting the centred
		// buttons sideways in that case.
		if (m_Help != null)
			buttonso.add(Box.createHorizontalStrut(12));
		
		buttonso.add(buttonsi);
		
		buttonso.add(Box.createHorizontalGlue());

		listpanecenter.add(buttonso);
		
		// The help area is placed only when a help map was given; the listeners also skip setText
		// without one.
		if (m_Help != null) {
			listpanecenter.add(Box.createVerticalStrut(4));
			listpanecenter.add(m_HelpText);
		}
		
		listpanecenter.add(Box.createVerticalGlue());
		
		LayoutTools.makeSameSize(new JComponent[]{m_AddButton, m_RemoveButton}, 
								 (short) 1);
			
		// The decision uses getSelectedValue, which is the first selected row, so a
		// multi-selection starting with a header disables the remove button even if other rows
		// could be moved.
		m_DataListR.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) 
			{
				if (m_DataListR.getSelectedIndex() >= 0) 
				{
					String sel = getString(m_DataListR.getSelectedValue());
					
					if (!sel.toLowerCase().startsWith("<html"))
						m_RemoveButton.setEnabled(true);
					else
						m_RemoveButton.setEnabled(false);
					
					// Help is looked up by the item's text, so every item needs a key equal to its
					// displayed text to show help.
					if (m_Help != null)
						m_HelpText.setText(m_Help.get(sel));
				}
				else {
					m_RemoveButton.setEnabled(false);
				}
			}
		});
		
		m_DataListL.getSelectionModel().addListSelectionListener(new ListSelectionListener() { 
			
			@Override
			public void valueChanged(ListSelectionEvent e) {
				
				if (m_DataListL.getSelectedIndex() >= 0) 
				{
					String sel = getString(m_DataListL.getSelectedValue());
					
					if (!sel.toLowerCase().startsWith("<html"))
						m_AddButton.setEnabled(true);
					else
						m_AddButton.setEnabled(false);
					
					if (m_Help != null)
						m_HelpText.setText(m_Help.get(sel));
				}
				else {
					// An empty left selection also clears the help area; the right listener leaves
					// the help text unchanged in that case.
					m_AddButton.setEnabled(false);
					m_HelpText.setText("");
				}
			}
		    
		});
		
		// Renderer that shows JLabel items directly and highlights "<html" header rows.
		DefaultListCellRenderer r = new DefaultListCellRenderer() {

			private static final long serialVersionUID = 1L;

		    @Override
		    public Component getListCellRendererComponent(JList<?> list,
		    						Object value,
		                            int index,
		                            boolean isSelected,
		                            boolean cellHasFocus)
		    {		    	
		    	// JLabel items that are not headers are returned as the rendering component
		    	// itself, so their selection colours and opacity are set here by hand.
		    	String v = getString(value);
		    	
		    	if (v != null && !v.toLowerCase().startsWith("<html") && value instanceof JLabel) {
		    		JLabel l = (JLabel)value;
		    	
			    	if (isSelected) {			    		
						l.setBackground(list.getSelectionBackground());
						l.setForeground(list.getSelectionForeground());
						l.setOpaque(true);
			    	}
					else {
						l.setForeground(list.getForeground());
						// Not opaque, so the list's background shows through instead of a stale
						// selection colour.
						l.setOpaque(false);		
					}		    		

					return l;
		    	}
		    	
		    	// Non-JLabel values are rendered from their text; header rows are passed as
		    	// selected so the default renderer paints an opaque background, which is then
		    	// replaced with the header colours.
		    	value = v;
		    	
				if (v != null && v.toLowerCase().startsWith("<html"))
					isSelected = true;
					
		    	Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);		    		    	
		
				if (c instanceof JLabel) {
					JLabel l = (JLabel)c;
					
					if (v != null && v.toLowerCase().startsWith("<html")) {
						l.setBackground(LAFConstants.TAB_BLUE);						
						l.setForeground(Color.BLACK);
					}
				}
				
		    	return c;
		    }
		  };
		  
		  // One renderer instance serves both lists.
		  m_DataListL.setCellRenderer(r);
		  m_DataListR.setCellRenderer(r);
			
		JScrollPane scrollpaneright = new JScrollPane(m_DataListR);
		
		scrollpaneright.setAlignmentX(LEFT_ALIGNMENT);
		
		JLabel l2 = new JLabel(labelRight);
		
		l2.setAlignmentX(LEFT_ALIGNMENT);
		
		listpaneright.add(l2);
		listpaneright.add(scrollpaneright);

		add(listpane);
	}
	
	/**
	 * Index of the first right item whose text equals that of t; if none matches, the loop runs to
	 * the end and the array length is returned.
	 */
	private int getRPos(Object t)
	{
		int oldpos = 0;
				
		for (Object os : m_DataR) {
			
			String s = getString(os);
			
			if (s.equals(getString(t)))
				break;
			
			oldpos++;
		}
		
		return oldpos;
	}
	
	/**
	 * Same search over the left array, returning its length when no text matches.
	 */
	private int getLPos(Object t)
	{
		int oldpos = 0;
				
		for (Object os : m_DataL) {
			
			String s = getString(os);
			
			if (s.equals(getString(t)))
				break;
			
			oldpos++;
		}
		
		return oldpos;
	}
	
	/**
	 * Moves t from left to right: expects exactly one left item with t's text, since the new array
	 * is one shorter and is filled with every other item.
	 */
	public void addItem(Object t)
	{
		Object[] newl = new Object[m_DataL.length-1];
		
		int i = 0;
		
		for (Object ool : m_DataL) {
			
			String ol = getString(ool);
			
			if (!ol.equals(getString(t))) 			
				newl[i++] = ool;

		}

		m_DataL = newl;

		m_DataListL.setListData(m_DataL);
		
		// The left list is rebuilt first, but findOldPosR reads only m_OrigL and m_DataR, so the
		// order of these steps does not change the insertion index.
		int oldpos = findOldPosR(t);
					
		Object[] newr = new Object[m_DataR.length+1];
		
		i = 0;
		
		// Copies the right items and slots t in before the item at oldpos, or appends it when
		// oldpos equals the old length; e.g. right [A,D] with oldpos 1 gives [A,t,D].
		if (m_DataR.length == 0)
			newr[i++] = t;
		else {
			
			for (Object ol : m_DataR) {
				
				if (i == oldpos)
					newr[i++] = t;
				
				newr[i++] = ol;
			}
			
			if (i == oldpos)
				newr[i++] = t;
		}
		
		m_DataR = newr;

		m_DataListR.setListData(m_DataR);
	}
	
	/**
	 * Text used for all comparisons and help keys: Strings as-is, JLabels by their label text,
	 * anything else by toString.
	 */
	private String getString(Object os)
	{
		if (os instanceof String)
			return (String)os;

		if (os instanceof JLabel)
			return ((JLabel)os).getText();

		
		return os.toString();
	}
	
	/**
	 * Insertion index in the right list for t: finds t's index in the initial left order, then
	 * walks back through its original predecessors and returns one past the first that is
	 * currently in the right list. E.g. m_OrigL [A,B,C,D], right [A,D], t=C: C is at 2, B is not
	 * in the right list, A is at 0, so C goes to index 1. Returns 0 when t was first originally or
	 * when no predecessor is present.
	 */
	private int findOldPosR(Object t)
	{
		if (m_OrigL == null || m_OrigL.isEmpty())
			return 0;

		int oldpos = 0;
		
		for (Object os : m_OrigL) {
			
			String s = getString(os);
			
			if (s.equals(getString(t)))
				break;
			
			oldpos++;			
		}
	
		if (oldpos == 0)
			return oldpos;
		
		while (oldpos > 0) {
			
			String prevcand = getString(m_OrigL.get(oldpos-1));
			
			int newpos = 0;
			
			for (Object os : m_DataR) {
				
				String s = getString(os);
				
				if (s.equals(prevcand))
					return newpos+1;
				
				newpos++;
			}
			
			oldpos--;
		} 
			
		return 0;
	}

	/**
	 * Same search as findOldPosR but against the current left list, so an item moved back lands
	 * after its nearest original predecessor still on the left, restoring the initial order.
	 */
	private int findOldPosL(Object t)
	{
		if (m_OrigL == null || m_OrigL.isEmpty())
			return 0;

		int oldpos = 0;
		
		for (Object os : m_OrigL) {
			
			String s = getString(os);
			
			if (s.equals(getString(t)))
				break;
			
			oldpos++;			
		}
	
		if (oldpos == 0)
			return oldpos;
		
		while (oldpos > 0) {
			
			String prevcand = getString(m_OrigL.get(oldpos-1));
			
			int newpos = 0;
			
			for (Object os : m_DataL) {
				
				String s = getString(os);
				
				if (s.equals(prevcand))
					return newpos+1;
				
				newpos++;
			}
			
			oldpos--;
		} 
			
		return 0;
	}

	/**
	 * Moves t from right to left: expects exactly one right item with t's text, rebuilds the right
	 * array without it, then inserts t at the index from findOldPosL using the same loop as
	 * addItem.
	 */
	private void removeItem(Object t)
	{
		Object[] newr = new Object[m_DataR.length-1];
		
		int i = 0;

		for (Object ool : m_DataR) {
			
			String ol = getString(ool);
			
			if (!ol.equals(getString(t))) 			
				newr[i++] = ool;

		}
		
		m_DataR = newr;	
		
		m_DataListR.setListData(m_DataR);
		
		int oldpos = findOldPosL(t);
					
		Object[] newl = new Object[m_DataL.length+1];
		
		i = 0;
		
		if (m_DataL.length == 0)
			newl[i++] = t;
		else {
			
			for (Object ol : m_DataL) {
				
				if (i == oldpos)
					newl[i++] = t;
				
				newl[i++] = ol;
			}
			
			if (i == oldpos)
				newl[i++] = t;
		}
		
		m_DataL = newl;

		m_DataListL.setListData(m_DataL);
	}
}
