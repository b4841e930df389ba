/*
 * Builds and shows a dialog that collects the extra input a dental menu item needs and writes that
 * input back onto the item. Each dialog is assembled from optional sections, chosen by the item:
 * an attribute panel, a material list with lot text, one of a plain number pad, a root-canal/MAF
 * form or a file picker, and a free-text area. In the modal path, getInput shows the dialog and
 * blocks, then reads the fields and applies them to the item itself. In the non-modal path,
 * getInput returns at once and onOK applies the same values, mirrors them onto the item's
 * provisional note and replays the case history. Static fields carry the last material and lot
 * text into the next dialog, and track whether a non-modal dialog is open.
 */
package sytavio.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import sytavio.auxs.AuxStuff;
import sytavio.enums.AttributeType;
import sytavio.enums.LociType;
import sytavio.enums.MaterialGroupType;
import sytavio.enums.NumericInputType;
import sytavio.materials.AMaterial;
import sytavio.materials.MaterialsMgr;
import sytavio.menueditor.MenuRoot;
import sytavio.menus.DentalMenuItem;
import sytavio.model.Mouth;
import sytavio.notes.ADentalNote;
import sytavio.notes.AttributeValue;
import sytavio.notes.PlainSelection;
import sytavio.notes.SelectionEntry;
import sytavio.res.ResDR;

import ralradex.tools.RxLogWriter;
import ralradex.tools.StrTools;

import solmetra.types.CUser;

/**
 * A Dialog used for entering input for a menu item.
 * <P>
 * The Dialog allows for entry of attributes, a material with Lot/Batch info,
 * numeric input, text notes or a file to attach.<P>
 * Use the static method {@link #getInput}, to get user to provide the input 
 * for a given {@link MenuViewItem}. This Dialog will call the various setXXXX()
 * operations on the MenuViewItem to set the appropriate input for the item. 
 * */
public class InputDialog extends RxDialog {

	/**
	 * Set on OK only when the item takes a material, and cleared otherwise. createMaterialEntry
	 * preselects this material in the next dialog's list.
	 */
	private static AMaterial m_PreviousMaterial;
	/**
	 * Copied into the next dialog's lot field after that dialog has been built, so a repeated
	 * batch does not need retyping.
	 */
	private static String m_PreviousLotInfoText;
	
	/**
	 * Assigned only by createTextEntry, so it stays null for items that cannot have text.
	 */
	private JTextArea m_TextText;
	private JTextField m_MaterialLotInfoText;
	/**
	 * Set only for the plain numeric types. The MAF fields are kept separately, and getNumber
	 * returns 0.0 while this is null.
	 */
	private JTextField m_NumberText;
	
	/**
	 * Follows the material list: a row selection or the preselection sets it, and clearing the
	 * selection resets it to null.
	 */
	private AMaterial m_Material;
	
	/**
	 * True once OK is accepted, or at once when the item needs no input. The modal path reads it
	 * after setVisible returns.
	 */
	private boolean m_Result;
	private JCheckBox m_AlertCheckBox;
	/**
	 * Written by the left/right toggles. The instance initializer below starts it as NONE, so no
	 * side means NONE.
	 */
	private LociType m_LociType;
	
	/**
	 * Null when the dialog is built from a plain Frame. In that case no attribute panel is built
	 * and the consultation approval step is skipped.
	 */
	private DentalRecord m_DR;
	
	
	/**
	 * Stays null when there is no dental record; getInput then applies an empty attribute list.
	 */
	private AttributeInputPanel m_AttributeInputPanel;
	
	
	/**
	 * Screen reference for vertical placement when getInput receives a positive x.
	 */
	private JComponent m_Parent;
	
	
	{
		m_LociType = LociType.NONE;
	}
	
	
	/**
	 * Sets the parent component
	 * @param parent the parent component
	 */
	public void setParent(JComponent parent) {
		m_Parent = parent;
	}//endmethod
	
	/**
	 * True only for a consultation item after getInput has set it up. The Save Unapproved button
	 * clears it before calling onOK, so that save skips approval.
	 */
	boolean m_Consult=false;
    /**
     * Chooses where input is applied. Modal dialogs apply it in getInput after setVisible returns;
     * non-modal dialogs apply it inside onOK.
     */
    boolean m_Modal;
    
	/**
	 * Set only by getNonModalInput. The non-modal branch of onOK depends on it.
	 */
	private MenuViewItem m_MenuViewItem;
    
    /**
     * Holds the user from the most recent consultation approval, or null when approval was skipped
     * or refused.
     */
    public static CUser user;
    
	/** Action taken for OK button click */
	@Override
	public void onOK() {
	
	    //do special approval if we are consult
	    user = null;
	    // A consultation needs approval before it is saved, except in stand-alone mode or when the
	    // dialog has no dental record. If the
	    // approval dialog returns no user, or a user without permission 100, this method returns
	    // early: the dialog stays open, nothing is applied, and user is left null.
	    if(m_Consult && m_DR != null) {
	        
	        // The approval dialog is shared through the dental record, so its title and help text
	        // are set again before each use. pack follows so the new text fits.
	        if(!m_DR.inStandAloneMode()) {
	            
    	        final String ht = "Authorize Approval for this Consultation";
    	        m_DR.getApproveDialog().setTitle("Consultation");
    	        m_DR.getApproveDialog().setHelpText(ht);
    	        m_DR.getApproveDialog().pack();
    	        user = m_DR.getApproveDialog().getApproval(this,false);
	        }
	        
            if(!m_DR.inStandAloneMode()) {
    
                if(user == null || !user.hasPermission(100)) {
                    user = null;
                    return;
                }
            }
	    }
	    
		// OK can be disabled while the dialog is open, for example by a missing attachment file or
		// an empty PIECES field. Enter or the default button then leaves the dialog open with
		// m_Result false.
		if (m_ButtonOK.isEnabled()) {
			m_Result = true;
			// setVisible(true) returns at once for a non-modal dialog, so getInput has already
			// finished with m_Result false and never applied anything. This branch does the
			// applying instead.
			if (!m_Modal) {
				
				final DentalMenuItem mi = m_MenuViewItem.getMenuItem();
				final NumericInputType it = m_MenuViewItem.getInputType();
				
                // Same dispatch as in getInput. MAF and CANAL both go through setMAFInput as
                // encoded strings; every other type goes through setNumericInput as a double. Each
                // value is also copied onto the provisional note when one exists.
                if (it != NumericInputType.NONE ) {
                    if (it == NumericInputType.MAF) {
                        m_MenuViewItem.setMAFInput(it, getMAFInput());
                    } else if (it == NumericInputType.CANAL) {
                        m_MenuViewItem.setMAFInput(it, getCanalInput());
                    } else {
                    m_MenuViewItem.setNumericInput(it, getNumber());
                    if (m_MenuViewItem.m_ProvisionalWW!=null) {
                        m_MenuViewItem.m_ProvisionalWW.setNumericInput(it, getNumber());
                    }
                    }
                }
                
                if (mi.canHaveText()) {
                    m_MenuViewItem.setInputText(getText());
                    if (m_MenuViewItem.m_ProvisionalWW!=null) {
                        m_MenuViewItem.m_ProvisionalWW.setInputText(getText());
                    }
                }
                
                {
	                LinkedList<AttributeValue> vals = m_AttributeInputPanel.getInputedAttributeValues();
	                m_MenuViewItem.setAttributes(vals);
	                if (m_MenuViewItem.m_ProvisionalWW!=null) {
	                    m_MenuViewItem.m_ProvisionalWW.setAttributeValues(vals);
	                }
                }
                
                // Cleared first, so a dialog for an item without a material leaves nothing to
                // preselect next time.
                m_PreviousMaterial = null;
                m_PreviousLotInfoText = null;
                if (mi.hasMaterial()) {
                    m_MenuViewItem.setMaterial(m_Material, m_MaterialLotInfoText.getText());
                    if (m_MenuViewItem.m_ProvisionalWW!=null) {
                        m_MenuViewItem.m_ProvisionalWW.setMaterial(m_Material, m_MaterialLotInfoText.getText());
                    }
                    m_PreviousMaterial = m_Material;
                    m_PreviousLotInfoText = m_MaterialLotInfoText.getText();
                }
                
		        // Replays every note into the case history panel and then appends the provisional
		        // note. After that, menu focus returns to the item's parent menu and the menu
		        // panel's close button is enabled again.
		        m_DR.getDentalNotesMgr().replayNotes(m_DR.getCaseHistoryPanel());
		        if(m_MenuViewItem.m_ProvisionalWW!=null) {
		            m_DR.getCaseHistoryPanel().addNote(m_MenuViewItem.m_ProvisionalWW);
		        }

		        m_DR.getCaseHistoryPanel().addedLastNote();
		        m_DR.getModel().getCurrentMenu().setFocusedMenu(m_MenuViewItem.getFather());
                m_DR.getMenuPanel().getCloseButton().setEnabled(true); 
			}
		} else {
			m_Result = false;
			return;
		}
		
		// Hiding the dialog is what lets a blocked modal getInput continue past its
		// setVisible(true) call.
		setVisible(false);

		m_NonModalOpen = false;

	}//endmethod
	
	/** Action taken on cancel button click */
	@Override
    public void onCancel() {
		// m_NonModalOpen is true only while a non-modal dialog is shown. Only that case restores
		// the menu focus and the close button, mirroring what onOK does.
		super.onCancel();
		if(m_NonModalOpen) {
			m_DR.getModel().getCurrentMenu().setFocusedMenu(m_MenuViewItem.getFather());
			m_DR.getMenuPanel().getCloseButton().setEnabled(true); 
		}
		
		m_NonModalOpen = false;
	}

	/**
	 * Gets the help code
	 */
	@Override
    protected int getHelpCode() {
		// A help code of 0 is returned for every dialog.
		return 0;
	}//endmethod

	/**
	 * Runs the numeric document's validation once before the dialog appears, so the OK button's
	 * enabled state matches the initial field content. It also makes OK the default button, so
	 * Enter in fields that don't consume it triggers OK.
	 */
	private void createOkCancelRemove(JPanel parent, JDialog dialog) {
	    
	    if(m_NumberText!=null) {
            ((ValidatorDocument)m_NumberText.getDocument()).validate();
	    }
	    
	    getRootPane().setDefaultButton(m_ButtonOK);
	    
	}//endmethod
	
	/**
	 * Single-line variant: Enter in the text area submits the dialog.
	 */
	private void createTextEntry(JPanel parent, JDialog dialog, String inputPrompt) {
	    createTextEntry(parent, dialog, inputPrompt, false);
	}

	/**
	 * The area shows 6 rows by 30 columns with word wrapping and no horizontal scroll bar, so long
	 * lines wrap instead of scrolling. Free-text and consultation items pass allowMultipleLines as
	 * true, so Enter inserts a newline. All other items submit on Enter.
	 */
	private void createTextEntry(JPanel parent, JDialog dialog, String inputPrompt, boolean allowMultipleLines) {

	    JPanel panel = AuxStuff.createVerticalBox();
	    final JTextArea tp = new JTextArea(6, 30);
        tp.setWrapStyleWord(true);
        tp.setLineWrap(true);
	    final JScrollPane sp = new JScrollPane(tp);
	    sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
	    m_TextText = tp;

	    sp.setAlignmentX(Component.LEFT_ALIGNMENT);
	    sp.setAlignmentY(Component.TOP_ALIGNMENT);

	    if(!allowMultipleLines) {
    	    // The final true makes the binding fire on key release, after the key press has been
    	    // handled by the text area.
    	    KeyStroke enterKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true);
    	    ActionListener tempActionListener = new ActionListener() {
    	        public void actionPerformed(ActionEvent ae) {
    	            onOK();
    	        }
    	    };
    	    m_TextText.registerKeyboardAction(tempActionListener, enterKeyStroke, JComponent.WHEN_FOCUSED);
	    }
	    m_TextText.requestFocus();
	    m_TextText.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                checkLength();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                checkLength();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                checkLength();
            }

            // truncates the text to at most 2590 characters
            public void checkLength() {
                final String t = m_TextText.getText();
                // Swing forbids changing a document from inside its own listener callback, so the
                // truncation is deferred with invokeLater. For example, pasting 3000 characters
                // schedules a setText of the first 2590. That change fires the listener again, and
                // this time it finds nothing to cut.
                if(t.length()>2590) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            m_TextText.setText(t.substring(0, 2590));
                        }
                    });
                }
            }
        });
	    
		// A null prompt falls back to a generic free-text title.
		panel.add(createTitle(inputPrompt == null ? "Enter Free Text" : inputPrompt));

		panel.add(sp);
		parent.add(panel);
		
	}//endmethod
	
	/**
	 * Fills an r-by-c grid in array order. Null entries become empty labels, so later components
	 * keep their cell positions. The title row is added to parent before the grid.
	 */
	private JPanel createPanel(String title, JPanel parent, int r, int c, JComponent [] comps) { 
	    JPanel panel = new JPanel();
	    
	    panel.setAlignmentX(Component.LEFT_ALIGNMENT);
	    panel.setAlignmentY(Component.TOP_ALIGNMENT);
	    
	    GridLayout layout = new GridLayout(r,c);
	    panel.setLayout(layout);
	    
	    for(int i=0;i<comps.length;i++) {
	        if(comps[i]!=null) {
	            panel.add(comps[i]);
	        } else {
	            panel.add(new JLabel(""));
	        }
	    }

        parent.add(createTitle(title));
        parent.add(panel);
        
        return panel;
	}//endmethod
	
	private void createAttributeInputPanel(JPanel parent, MenuViewItem item) {
	    
		 // Without a dental record there is no selection to read, so no attribute panel is built.
		 if (m_DR == null) {
			return;
		}
		 
        final PlainSelection ps = m_DR == null ? new PlainSelection() : m_DR.getModel().getSelection().getPlainSelection();
        int quadrant = 0;
        // The loop keeps only the last entry's quadrant. With an empty selection the quadrant
        // stays 0.
        for(SelectionEntry se:ps) {
            quadrant = Mouth.getQuadrant(se.getToothSite());
        }
		 
		m_AttributeInputPanel = new AttributeInputPanel(m_DR, item.getMenuItem(), quadrant, m_ButtonOK);
	     parent.add(m_AttributeInputPanel);
	     
	}//endmethod
	
	/**
	 * The two toggles work as an exclusive pair by hand rather than through a ButtonGroup. That
	 * lets a second click on the selected side clear it back to NONE.
	 */
	private void createLeftRightEntry(JPanel parent) {
		JPanel panel = AuxStuff.createVerticalBox();
		
		JPanel tp = AuxStuff.createHorizontalBox();
		final JToggleButton rb;
		
		tp.add(rb = new JToggleButton("Right"));
		tp.add(Box.createHorizontalGlue());
		
		final JToggleButton lb;
		tp.add(lb = new JToggleButton("Left"));
		lb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				m_LociType = LociType.NONE;
				if (lb.isSelected()) {
					m_LociType = LociType.LEFT;
					rb.setSelected(false);
				}
			}
		});
		rb.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				m_LociType = LociType.NONE;
				if (rb.isSelected()) {
					m_LociType = LociType.RIGHT;
					lb.setSelected(false);
				}
			}
		});

		// Both toggles get the larger width and height, so they look the same size whatever their
		// labels.
		int w = Math.max(lb.getPreferredSize().width, rb.getPreferredSize().width);
		int h = Math.max(lb.getPreferredSize().height, rb.getPreferredSize().height);
		Dimension d = new Dimension(w, h);
		lb.setPreferredSize(d);
		rb.setPreferredSize(d);

		panel.add(createTitle("Indicate Side"));
		panel.add(tp);
		parent.add(panel);
		
	}
	//endmethod

	public static JPanel createTitle(String title) {

		// Horizontal glue after the label pushes it to the left edge of the box.
		JPanel panel = AuxStuff.createHorizontalBox();
		panel.add(new JLabel(title));
		panel.add(Box.createHorizontalGlue());

		return panel;
	}
	//endmethod

	
	final JToggleButton bm = new JToggleButton("M");
	/**
	 * With the M toggle above, these four form the root canal location choice shared by the MAF
	 * and canal forms. getMAFInput and getCanalInput encode them as 0 to 3, or -1 when none is
	 * chosen.
	 */
	final JToggleButton bd = new JToggleButton("D");
	final JToggleButton bb = new JToggleButton("B");
	final JToggleButton bl = new JToggleButton("L");
	
	/**
	 * Canal number choice, encoded as 0 to 2 in that order, or -1 when none is chosen.
	 */
	final JToggleButton b1 = new JToggleButton("1");
	final JToggleButton b2 = new JToggleButton("2");
	final JToggleButton b3 = new JToggleButton("3");
	
	/**
	 * Reference point text for the MAF form, capped at 30 characters.
	 */
	final RxTextField rtf = new RxTextField(15);
	
	/**
	 * Instrument kind for the canal form, encoded as 0 for Hand and 1 for Rotary.
	 */
	final JRadioButton c1 = new JRadioButton("Hand");
	final JRadioButton c2 = new JRadioButton("Rotary");
	
	/**
	 * Free taper value placed in the last taper slot. Its text always ends the canal string.
	 */
	final RxTextField other = new RxTextField(5);
	
	/**
	 * One radio button per instrument size label, filled three columns by seven.
	 */
	final JRadioButton [] sizes = new JRadioButton[21];
	
	/**
	 * Three columns of six slots: taper radio buttons fill indices 0 to 11, blank labels fill 12
	 * to 16, and the free taper field sits at 17.
	 */
	final JComponent [] tsizes = new JComponent[18];
	
	private JTextField m_MAFWL;
	private JTextField m_MAFMAF;
	
	/**
	 * Each ButtonGroup makes its set single-choice, and all selections are cleared first. The work
	 * length field uses the item's prompt, or "WL" when the prompt is blank. Both number fields
	 * are created with the item's MAF type, which createNumericEntry does not restrict, so any
	 * text is accepted.
	 */
	private void createMAFEntry(JPanel parent, MenuViewItem item) {
		
	        
		JPanel panel = AuxStuff.createVerticalBox();
		JPanel buttons = AuxStuff.createHorizontalBox();
	
		bm.setSelected(false);
		bd.setSelected(false);
		bb.setSelected(false);
		bl.setSelected(false);
		
		b1.setSelected(false);
		b2.setSelected(false);
		b3.setSelected(false);
		
		rtf.setText("");
		
		ButtonGroup bg1 = new ButtonGroup();
		bg1.add(bm);
		bg1.add(bd);
		bg1.add(bb);
		bg1.add(bl);
		
		ButtonGroup bg2 = new ButtonGroup();
		bg2.add(b1);
		bg2.add(b2);
		bg2.add(b3);
		
		LayoutTools.makeSameSize( new JComponent[] { bm, bd, bb, bl, b1, b2, b3 }, ( short ) 1 );
			
		buttons.add(bm);
		buttons.add(bd);
		buttons.add(bb);
		buttons.add(bl);
		
		buttons.add(Box.createHorizontalGlue());
		
		buttons.add(b1);
		buttons.add(b2);
		buttons.add(b3);
		
		panel.add(createTitle("Root Canal Location"));
		panel.add(buttons);
		
		panel.add(Box.createVerticalStrut(4));
		
		panel.add(createTitle("Reference Point:"));
		
		JPanel lpanel = AuxStuff.createHorizontalBox();
		
		rtf.setMaxLength(30);
		
		lpanel.add(rtf);
		panel.add(lpanel);
		
		panel.add(Box.createVerticalStrut(4));
		
		DentalMenuItem mi = item.getMenuItem();
		
		String title = mi.getInputPrompt();
		if (title == null || title.trim().length() < 1) {
			title = "WL";
		}
        // A custom title is used only when it is longer than one character. "WL" and "MAF"
        // qualify, but a one-letter prompt would fall back to the generic "Enter " title.
        m_MAFWL = createNumericEntry(panel, item.getInputType(), m_ButtonOK,title);
        
        m_MAFMAF = createNumericEntry(panel, item.getInputType(), m_ButtonOK,"MAF");
        
        panel.add(Box.createVerticalStrut(8));
        parent.add(panel);
         
	}//endmethod
	
	
	//remember the last selection of file that was made
	static String last = null;
	/**
	 * The chooser opens at the last path chosen in any dialog; the static field above holds that
	 * path. OK starts disabled and becomes enabled only once the chosen path exists. Typing a path
	 * and pressing Enter in the field does the same check, but the item's attachment is set even
	 * when the file is missing.
	 */
	private void createFileEntry(JPanel parent, MenuViewItem item, JButton buttonok) {
		JPanel panel = AuxStuff.createHorizontalBox();
		
		JLabel label = new JLabel("Select File to Attach");
		
		final JTextField filename = new JTextField();
		filename.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				String fn = filename.getText();
				// Empty text leaves both the OK button and the item's attachment unchanged.
				if (fn != null && fn.length() > 0) {
					File t = new File(fn);
					if (t != null) {
						m_ButtonOK.setEnabled(t.exists());
						item.m_Attach = t;
					} else {
						m_ButtonOK.setEnabled(false);
					}
				}
			}
		});
		
		panel.add(filename);
		
		JButton open = new JButton("...");
		open.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {

			    
                File lastf = null;
                if(last!=null) {
                    lastf = new File(last);
                }
			    
				File[] results = UITools.openFileChooser(SwingUtilities.getRoot(parent), null, lastf,
				        null, null, false, true, true, false, true);
				// Only the first returned file is used, even if the chooser returned several.
				if (results != null && results.length > 0) {
					
					File file = results[0];
					last = file.getAbsolutePath();
					filename.setText(last);
					item.m_Attach = file;
					m_ButtonOK.setEnabled(file.exists());
					
				}
				
			}
		});
		
		panel.add(open);
			
		parent.add(Box.createVerticalStrut(2));
		parent.add(label);
		parent.add(panel);
		parent.add(Box.createVerticalStrut(2));
		
		if (m_ButtonOK != null) {
			m_ButtonOK.setEnabled(false);
		}
		
	}//endmethod

	
	
	/**
	 * Uses the same location and number toggles as the MAF form, plus the Hand/Rotary pair, an
	 * instrument size grid and a taper grid. Each group allows a single choice.
	 */
	private void createCanalEntry(JPanel parent, MenuViewItem item) {
        
        
        JPanel panel = AuxStuff.createVerticalBox();
        JPanel buttons = AuxStuff.createHorizontalBox();

        bm.setSelected(false);
        bd.setSelected(false);
        bb.setSelected(false);
        bl.setSelected(false);
        
        b1.setSelected(false);
        b2.setSelected(false);
        b3.setSelected(false);
        
        rtf.setText("");
        
        ButtonGroup bg1 = new ButtonGroup();
        bg1.add(bm);
        bg1.add(bd);
        bg1.add(bb);
        bg1.add(bl);
        
        ButtonGroup bg2 = new ButtonGroup();
        bg2.add(b1);
        bg2.add(b2);
        bg2.add(b3);
        
        LayoutTools.makeSameSize( new JComponent[] { bm, bd, bb, bl, b1, b2, b3 }, ( short ) 1 );
            
        buttons.add(bm);
        buttons.add(bd);
        buttons.add(bb);
        buttons.add(bl);
        
        buttons.add(Box.createHorizontalGlue());
        
        buttons.add(b1);
        buttons.add(b2);
        buttons.add(b3);
        
        panel.add(createTitle("Root Canal Location"));
        panel.add(buttons);
        
        panel.add(Box.createVerticalStrut(4));
        
        ButtonGroup bg3 = new ButtonGroup();
        bg3.add(c1);
        bg3.add(c2);
        
        JPanel buttons2 = AuxStuff.createVerticalBox();
        buttons2.add(c1);
        buttons2.add(c2);
        
        panel.add(buttons2);
        LayoutTools.makeSameSize(new JComponent[] {c1, c2}, (short)1);
        
        panel.add(Box.createVerticalStrut(4));
        
        JPanel spanel = AuxStuff.createHorizontalBox();
        spanel.setBorder(BorderFactory.createTitledBorder("Instrument Size"));
        int c = 0;
        ButtonGroup bg4 = new ButtonGroup();
        final String [] labels = new String[]{"06","08","10","15","20","25","30",
        "35","40","45","50","55","60","70","80","90","100","110","120","130","140"};
        // 3 columns × 7 rows = 21, which matches both the size array and the label count.
        for(int j=0;j<3;j++) {
            JPanel vpanel = AuxStuff.createVerticalBox();
            spanel.add(vpanel);
            for(int i=0;i<7;i++) {
                sizes[c] = new JRadioButton(labels[c]); 
                vpanel.add(sizes[c]);
                bg4.add(sizes[c]);
                c++;
            }
        }
        LayoutTools.makeSameSize(sizes, (short)1);
        panel.add(spanel);
        
        panel.add(Box.createVerticalStrut(4));
        
        JPanel tpanel = AuxStuff.createHorizontalBox();
        tpanel.setBorder(BorderFactory.createTitledBorder("Taper"));
        ButtonGroup bg5 = new ButtonGroup();
        c = 0;
        final String [] tlabels = new String[]{"02","03","04","05","06","07","08","09","10","11","12","other"};
        for(int j=0;j<3;j++) {
            JPanel vpanel = AuxStuff.createVerticalBox();
            tpanel.add(vpanel);
            for(int i=0;i<6;i++) {
                // c runs from 0 to 17. Indices 0 to 11 get taper radios; for example, c=17 is
                // reached at the last row of the third column and holds the free taper field. Only
                // the radios join the group, so typing in the free field does not clear a chosen
                // taper.
                if(c>11) {
                    if(c==17) {
                        tsizes[c] = other;
                    } else{
                        tsizes[c] = new JLabel(" ");
                    }
                } else {
                    tsizes[c] = new JRadioButton(tlabels[c]); 
                    bg5.add((JRadioButton)tsizes[c]);
                }
                vpanel.add(tsizes[c]);
                c++;
            }
        }
        LayoutTools.makeSameSize(tsizes, (short)4);

        panel.add(tpanel);
     
        panel.add(Box.createVerticalStrut(8));
                                
        parent.add(panel);
         
	}//endmethod
	
	
	/**
	 * Lists the names of the materials in the item's material group and keeps m_Material in step
	 * with the list selection. Enter in the lot field submits the dialog.
	 */
	@SuppressWarnings("serial")
	private void createMaterialEntry(JPanel parent, MenuViewItem item) {
	    
		LinkedList<AMaterial> ml;
		
		MaterialGroupType type = item.getMenuItem().getMaterialGroupType();
	
		ml = MaterialsMgr.getMaterialsInGroup(type);
		
		String [] ma = new String[ml.size()];
		
		int preselect = -1;
		// If the previous material appears more than once under equals, the last match is the one
		// preselected.
		for (int i = 0; i < ma.length; i++) {
			AMaterial m = ml.get(i);
			if(m.equals(m_PreviousMaterial)) {
				preselect = i;
			}
			ma[i] = m.getName();
		}
	
		JPanel panel = AuxStuff.createVerticalBox();
	
		final JList list = new JList(ma);
		list.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	
		m_MaterialLotInfoText = new JTextField();
		m_MaterialLotInfoText.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_MaterialLotInfoText.setAlignmentY(Component.TOP_ALIGNMENT);
	
        KeyStroke enterKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true);
        ActionListener tempActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                onOK();
            }
        };
        m_MaterialLotInfoText.registerKeyboardAction(tempActionListener, enterKeyStroke, JComponent.WHEN_FOCUSED);
		
		JScrollPane scroll = new JScrollPane(list);
		scroll.setAlignmentX(Component.LEFT_ALIGNMENT);
		scroll.setAlignmentY(Component.TOP_ALIGNMENT);
	
		panel.add(createTitle("Select Material"));
		panel.add(scroll);
		panel.add(Box.createVerticalStrut(4));
	
		final JButton datasheetbutton;
		panel.add(datasheetbutton = new JButton("Material Datasheet"));
		disableDatasheetButton(datasheetbutton);
		
		panel.add(Box.createVerticalStrut(8));
	
		list.addListSelectionListener(new ListSelectionListener() {
			
			@Override
            public void valueChanged(ListSelectionEvent e) {
				int ind = list.getSelectedIndex();
				// Each selection enables the datasheet button only when the material has a
				// non-empty URL, and the tooltip explains why the button is disabled. Focus then
				// moves to the lot field for batch entry.
				if (ind >= 0) {
					m_Material = ml.get(ind);
					
					boolean b = m_Material.getDataSheetUrl() != null && m_Material.getDataSheetUrl().length() > 0;
					datasheetbutton.setEnabled(b);
					datasheetbutton.setToolTipText("<html>Opens the Material Datasheet"
							+(b?"":"<br>Disabled because a link to the Datasheet has <b>Not Been Entered</b>into the system.")+"</html>");
				} else {
					m_Material = null;
					disableDatasheetButton(datasheetbutton);
				}
				
				m_MaterialLotInfoText.requestFocus();
			}
	
		});
		
		datasheetbutton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Any failure to open the browser is logged and otherwise ignored.
					BrowserLauncher.displayURL(m_Material.getDataSheetUrl());
				} catch (Exception ex) {
					RxLogWriter.LOG.error(ex);
				}
			}
		});
		
		// Set after the listener is attached, so selecting the row also runs the datasheet and
		// focus logic.
		if (preselect >= 0) {
			list.setSelectedIndex(preselect);
			m_Material = ml.get(preselect);
		}
		
		panel.add(createTitle("Enter Material Lot/Batch Info"));
		panel.add(m_MaterialLotInfoText);
		
		// A fixed preferred size keeps a long material list from stretching the dialog.
		panel.setPreferredSize(new Dimension(180, 200));
	
		parent.add(panel);
	
	}//endmethod

	/**
	 * Shared disabled state used before any selection and whenever the selection is cleared.
	 */
	private void disableDatasheetButton(JButton datasheetbutton) {
		datasheetbutton.setEnabled(false);
		datasheetbutton.setToolTipText("<html>Opens the Material Datasheet"
				+"<br>Disabled because <b>No Material has been Selected</b> above. </html>");
	}
	
	/**
	 * Builds a titled number field with an on-screen keypad and returns the field for the caller
	 * to keep. The title and unit come from the numeric type: for example, LENGTH gives "Enter
	 * Length(mm)" and DECIMAL gives "Enter Decimal Value". Only PIECES restricts what can be
	 * typed.
	 */
	static protected JTextField createNumericEntry(JPanel parent, NumericInputType type, final JButton buttonok, String customTitle) {
		String title = "";
		String unit = null;

		if (type == NumericInputType.AREA) {
			title = "Area";
			unit = "mm2";
		}
		
		if (type == NumericInputType.DECIMAL) {
			title = "Decimal Value";
			unit = "";
		}

		if (type == NumericInputType.INTEGER) {
			title = "Value";
			unit = "";
		}

		if (type == NumericInputType.LENGTH) {
			title = "Length";
			unit = "mm";
		}
		
		if (type == NumericInputType.PIECES) {
			title = "Number Of Pieces";
			unit = "pcs";
		}
		
		if (type == NumericInputType.VOLUME) {
			title = "Volume";
			unit = "ml";
		}
		
		if (type == NumericInputType.WEIGHT) {
			title = "Weight";
			unit = "g";
		}
		
		if (type == NumericInputType.WIDTH) {
			title = "Width";
			unit = "mm";
		}
		
		if (type == NumericInputType.HEIGHT) {
			title = "Height";
			unit = "mm";
		}
		
		if(type == NumericInputType.MAF) {
		}
		
		final NumericInputType ftype = type;

		//validates valid field for input
		PlainDocument validator = new ValidatorDocument() {
		    
		    // Decides whether a proposed text is acceptable and sets the OK button on the way. For
		    // PIECES, empty text is accepted but disables OK; non-integers and values below 1 are
		    // refused. Typing "0" is refused with a beep, and "3" is accepted with OK enabled. Any
		    // other type accepts all text and enables OK.
		    @Override
		    public boolean validate(String text) {
		        
                if (ftype == NumericInputType.PIECES) {
                    int value = 0;
                    if (text.length() == 0) {
                        if (buttonok != null) {
                            buttonok.setEnabled(false);
                        }
                        return true;
                    }
                    try {
                        value = Integer.parseInt(text);
                        if (value < 1) {
                            return false;
                        }
                    } catch (NumberFormatException e) {
                        return false;
                    }
                } 
                    
                if (buttonok != null) {
                    buttonok.setEnabled(true);
                }
                
                return true;
		    }

			// Checks the whole text that the insertion would produce, not just the inserted piece.
			// Refused edits leave the document unchanged and sound a beep.
			@Override
			public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {

				String currentText = getText(0, getLength());
				String beforeOffset = currentText.substring(0, offs);
				String afterOffset = currentText.substring(offs, currentText.length());
				String proposedResult = beforeOffset + str + afterOffset;
                
				if (validate(proposedResult)) {
					super.insertString(offs, str, a);
				} else {
					Toolkit.getDefaultToolkit().beep();
				}
				
			}

			// Deletions are checked the same way. Clearing a PIECES field to "" is allowed but
			// disables OK.
			@Override
			public void remove(int offs, int len) throws BadLocationException {

				String currentText = getText(0, getLength());
				String beforeOffset = currentText.substring(0, offs);
				String afterOffset = currentText.substring(offs + len, currentText.length());
				String proposedResult = beforeOffset + afterOffset;

				if (validate(proposedResult)) {
					super.remove(offs, len);
				} else {
					Toolkit.getDefaultToolkit().beep();
				}

			}

		};

		// This local field shadows the instance field of the same name. Callers store the returned
		// field where they need it.
		JTextField m_NumberText = new JTextField(validator, "", 4);

        KeyStroke enterKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true);
        // Enter in the number field forwards a new event, with the OK button as its source, to
        // each of that button's listeners. The effect is the same as clicking OK.
        ActionListener tempActionListener = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                if(buttonok!=null) { 
                    for(ActionListener al:buttonok.getActionListeners()) {
                        al.actionPerformed(new ActionEvent(buttonok, ae.getID(), ae.getActionCommand()));
                    }
                }
            }
        };
        m_NumberText.registerKeyboardAction(tempActionListener, enterKeyStroke, JComponent.WHEN_FOCUSED);
		m_NumberText.requestFocus();
		m_NumberText.setAlignmentX(Component.LEFT_ALIGNMENT);
		m_NumberText.setAlignmentY(Component.TOP_ALIGNMENT);
		m_NumberText.setMaximumSize(new Dimension(1000,20));

		JPanel keys = new JPanel(new GridLayout(0, 3));
		keys.setAlignmentX(Component.LEFT_ALIGNMENT);
		keys.setAlignmentY(Component.TOP_ALIGNMENT);

		for (int i = 0; i < 12; i++) { // digits, decimal point and clear
			final String digits = "789456123.0C";

			// The 12 keys fill the three-column grid in rows 7 8 9, 4 5 6, 1 2 3 and ". 0 C". Each
			// key appends its character, and C clears the field. setText goes through the
			// document, so the validator checks every key press too.
			final JButton button = new JButton(digits.substring(i, i + 1));
			button.addActionListener(new ActionListener() {
				@Override
                public void actionPerformed(ActionEvent e) {

					String t = ((JButton) e.getSource()).getText();

					if (t.equals("C")) {
						t = "";
					} else {
						t = m_NumberText.getText() + t;
					}

					m_NumberText.setText(t);

				}

			});
			button.setPreferredSize(new Dimension(60, 26));
			keys.add(button);
		}

		JPanel box2 = AuxStuff.createVerticalBox();
		
		// A prompt of two or more characters replaces the generated title.
		if(customTitle!=null&&customTitle.length()>1) {
		    box2.add(createTitle(customTitle));
		} else {
		    box2.add(createTitle("Enter " + title + (unit != null && unit.length() >= 1 ? "(" + unit + ")" : "")));
		}
		box2.add(m_NumberText);
		box2.add(keys);

		JPanel box = AuxStuff.createHorizontalBox();
		box.add(box2);
		parent.add(box);
		return m_NumberText;
	}//endmethod

	private String getText() {
		return m_TextText.getText();
	}//endmethod

	/**
	 * Joins five fields with semicolons: location, number, reference point, work length and MAF.
	 * For example, D, 2, "cusp", 21 and 30 encode as "1;1;cusp;21;30". The number fields are read
	 * directly, so this runs only after createMAFEntry.
	 */
	private String getMAFInput() {
		String input = "";
		
		if (bm.isSelected()) {
			input += "0";
		} else if (bd.isSelected()) {
			input += "1";
		} else if (bb.isSelected()) {
			input += "2";
		} else if (bl.isSelected()) {
			input += "3";
		} else {
			input += "-1";
		}
		
		input += ";";
		
		if (b1.isSelected()) {
			input += "0";
		} else if (b2.isSelected()) {
			input += "1";
		} else if (b3.isSelected()) {
			input += "2";
		} else {
			input += "-1";
		}
		
		input += ";"; 
		
		input += rtf.getText() + ";" + m_MAFWL.getText() + ";" +m_MAFMAF.getText();

		return input;
		
	}//endmethod
	
	/**
	 * Joins location, number and instrument kind as codes, then the chosen size label and taper
	 * label, then the free taper text, all separated by semicolons. For example, B, no number,
	 * Rotary, size 25, taper 04 and an empty free field encode as "2;-1;1;25;04;".
	 */
	private String getCanalInput() {
        String input = "";
        
        if (bm.isSelected()) {
            input += "0";
        } else if (bd.isSelected()) {
            input += "1";
        } else if (bb.isSelected()) {
            input += "2";
        } else if (bl.isSelected()) {
            input += "3";
        } else {
            input += "-1";
        }
        
        input += ";";
        
        if (b1.isSelected()) {
            input += "0";
        } else if (b2.isSelected()) {
            input += "1";
        } else if (b3.isSelected()) {
            input += "2";
        } else {
            input += "-1";
        }
        
        input += ";"; 
        
        if (c1.isSelected()) {
            input += "0";
        } else if (c2.isSelected()) {
            input += "1";
        } else {
            input+= "-1";
        }
        
        input +=";";
        
        // Only the first selected size is written. Since the sizes share one group, at most one
        // can be selected.
        boolean sel = false;
        for(JRadioButton b:sizes) {
            if(b.isSelected()) {
                input += b.getText()+";";
                sel = true;
                break;
            }
        }
        if(!sel) {
            input+="-1;";
        }
        
        sel = false;
        // Skips the blank labels and the free field; only the taper radios count as a selection.
        for(JComponent c:tsizes) {
            if(c instanceof JRadioButton) {
                JRadioButton b = (JRadioButton)c;
                if(b.isSelected()) {
                    input += b.getText()+";";
                    sel = true;
                    break;
                }
            }
        }
        if(!sel) {
            input+="-1;";
        }
        
        input += other.getText();
        
        return input;
    }
	
	/**
	 * Returns 0.0 when there is no plain number field or when the text does not parse, for example
	 * an empty field or "3.".
	 */
	private double getNumber() {
		
		if (m_NumberText == null) {
			return 0.0;
		}//endif

		try {
			return Double.parseDouble(m_NumberText.getText());
		} catch (NumberFormatException e) {
			return 0.0;
		}//endtry
		
	}//endmethod
	
	/**
	 * Climbs to the top-level ancestor and casts it. The cast throws if that ancestor is not a
	 * Frame.
	 */
	private static final Frame getFrame(JComponent component) {

		Component top = component;

		while (top.getParent() != null) {
			top = top.getParent();
		}//endwhile
		
		return (Frame) top;
		
	}//endmethod
    
	/**
	 * A dialog without a dental record: it is always modal and has no attribute panel or
	 * consultation approval.
	 */
	private InputDialog(Frame owner, String title) {
		super(owner, title, true, true, false);
		m_Modal = true;
	}
	
	private InputDialog(DentalRecord DR, String title) {
		super(DR.getMainFrame(), title, true, true, false);
		m_DR = DR;
		m_Modal = true;
	}

    /**
     * The only constructor that can make a non-modal dialog; getNonModalInput uses it.
     */
    private InputDialog(DentalRecord DR, String title, boolean modal) {
        super(DR.getMainFrame(), title, modal, true, false);
        m_Modal = modal;
        m_DR = DR;
    }
	
	/**
	 * Counts every descendant component recursively. For example, a container with two children,
	 * one of which holds three more, gives 2 + 3 = 5.
	 */
	private int checkVisibility(Container c) {
		int children = c.getComponentCount();
		int ccount = children;
		for (int i = 0; i < children; i++) {
			Component ch = c.getComponent(i);
			if (ch instanceof Container) {
				int chv = checkVisibility((Container) ch);
				ccount += chv;
			}
		}
		return ccount;
	}
	
	/**
	 * Builds the sections in a fixed order: attributes, material, the numeric-type section, then
	 * text. It then adds the buttons, sizes and places the dialog, and shows it only when the item
	 * takes input. Any exception is logged at debug level and the method returns false.
	 */
	private boolean getInput(MenuViewItem item, int x, int y, boolean modal, boolean showDlgOnTop) {
		
		try {
		
			// Reset so that a cancelled or never-shown dialog reports false, and a
			// non-consultation item never asks for approval.
			m_Result = false;
			m_Consult=false;
	
			JPanel panel = PanelFactory.createEmptyPanel(1);
			
			add(panel);
			
			DentalMenuItem mi = item.getMenuItem();
            NumericInputType it = item.getInputType();
	        
            createAttributeInputPanel(panel,item);
			
			if (mi.hasMaterial()) {
				createMaterialEntry(panel, item);
			}	
			
			// The input type picks at most one section: the MAF form, the canal form, the file
			// picker, or else a plain number field.
			if (it != NumericInputType.NONE ) {
			 
				if (it == NumericInputType.MAF) {
					createMAFEntry(panel, item );
				} else if (it == NumericInputType.CANAL) {
					createCanalEntry(panel, item );
				} else if (it == NumericInputType.FILE) {
					createFileEntry(panel, item, m_ButtonOK );
				} else {
					m_NumberText = createNumericEntry(panel, item.getInputType(), m_ButtonOK, mi.getInputPrompt());
				}
				
			}
			
					
			if (mi.canHaveText()) {
				
				boolean allowMultiple = mi.getID()==MenuRoot.FREE_TEXT_NOTE_MENU_ID||mi.getID()==MenuRoot.CONSULTATION_MENU_ID;
				// This changes the shared menu item's prompt itself, not just this dialog's title.
				if(mi.getID()==MenuRoot.NO_LONGER_APPLIES_MENU_ID) {
	                 //assign the new input prompt
	                mi.setInputPrompt(ResDR.L_GET_OVERSTRIKE_REASON);
                 }
				createTextEntry(panel, this, mi.getInputPrompt(), allowMultiple);
				
			}

			// Only pure free-text or consultation items reach the special branch, meaning no
			// number, material or required attributes. Both branches add the standard OK/Cancel
			// panel.
			if(mi.canHaveText()&&
			        it==NumericInputType.NONE&&
			        !mi.hasMaterial()&&
			        !mi.requiresAttributeInput(item.getClinicalContent())&&
			        (mi.getID()==MenuRoot.FREE_TEXT_NOTE_MENU_ID||mi.getID()==MenuRoot.CONSULTATION_MENU_ID)
			        ) {
			    
			    addOkCancelPanel();
			    
	             if(mi.getID()==MenuRoot.CONSULTATION_MENU_ID) {
	                 m_Consult=true;

	                 final JButton m_ButtonSaveUnapproved = new JButton("Save Unapproved");
	                 // Clearing m_Consult makes onOK skip the approval step for this save.
	                 m_ButtonSaveUnapproved.addActionListener( new ActionListener() {

	                     @Override
	                     public void actionPerformed( ActionEvent ae ) {

	                         m_Consult=false;
	                         onOK();
	                         
	                     }
	                 });

	                 final JButton m_ButtonSaveApproved = m_ButtonOK;
	                 
	                 // Both are inserted at index 3, so the button lands before the strut and
	                 // ahead of the relabelled OK button.
	                 m_ButtonPanel.add(Box.createHorizontalStrut(2),3);
	                 m_ButtonPanel.add(m_ButtonSaveUnapproved,3);
	                 
	                 m_ButtonSaveApproved.setText("Save Consult");
	                    
	                 JComponent [] buttons = new JComponent[]{m_ButtonSaveUnapproved,m_ButtonSaveApproved,m_ButtonCancel};
	                 LayoutTools.makeSameSize(buttons,(short)4);
	                 
	             }
			} else {
			    addOkCancelPanel();
			}
			
			createOkCancelRemove(panel, this);
	
			panel.add(Box.createVerticalGlue());
			
			
			// Runs after the material section exists, so the previous lot text replaces the empty
			// field.
			if ( m_PreviousLotInfoText != null && m_MaterialLotInfoText!=null) { 
				m_MaterialLotInfoText.setText(m_PreviousLotInfoText);
			}
			
			
			pack();
			
			centerOnComponent(m_FrameOwner, this);
			
			// Horizontal position stays centred; y is measured from the parent's screen top. With
			// the parent at screen y 100, y = 300 and a dialog height of 250, on-top placement
			// puts the top edge at 150. Below placement puts it at 420.
			if (x > 0) {
				Point ip = getLocation();
				
				if(showDlgOnTop) {
					ip.y= y - getHeight() + m_Parent.getLocationOnScreen().y;
				} else {
					ip.y = y + 20 + m_Parent.getLocationOnScreen().y;
				}
				
				setLocation(ip);
				
			}
			
			// For a modal dialog setVisible(true) blocks until onOK or onCancel hides it. For a
			// non-modal one it returns at once with m_Result still false.
			if (takesInput(item)) {
				 
			    if(!modal) {
				    m_NonModalOpen = true;
				}
				
				setVisible(true);
				
			}else {
				m_Result = true;
			}//endif
			
			// Applies the same values as onOK, but without the provisional note or case history
			// replay. It runs for a modal OK, or straight away when the item takes no input.
			if (m_Result) {
				
				if ( it!=NumericInputType.NONE ) {
					if (it == NumericInputType.MAF) {
						item.setMAFInput(it, getMAFInput());
					} else if (it == NumericInputType.CANAL) {
						item.setMAFInput(it, getCanalInput());
					} else {
						item.setNumericInput(it, getNumber());
					}
				}
				
				if (mi.canHaveText()) {
					item.setInputText(getText());
				}
				
				{
				    LinkedList<AttributeValue> vals;
				    if(m_AttributeInputPanel!=null) {
                        vals = m_AttributeInputPanel.getInputedAttributeValues();
				    } else {
				        vals = new LinkedList<AttributeValue>();
				    }
                    item.setAttributes(vals);
				}
				
				m_PreviousMaterial = null;
				m_PreviousLotInfoText = null;
				if (mi.hasMaterial()) {
					item.setMaterial(m_Material, m_MaterialLotInfoText.getText());
					m_PreviousMaterial = m_Material;
					m_PreviousLotInfoText = m_MaterialLotInfoText.getText();
				}
				
			}

			// An overstrike without a reason counts as a failure, even after OK.
			if(mi.getID()==MenuRoot.NO_LONGER_APPLIES_MENU_ID) {
			    if(getText()==null||getText().length()<1) {
			        m_Result=false;
			    }
			}

			return m_Result;
		
		} catch (Exception e) {

			RxLogWriter.LOG.debug("InputDialog:getInput:"+e);
			for (StackTraceElement ste : e.getStackTrace()) {
				RxLogWriter.LOG.debug(ste);
			}
			
		}
		
		return false;
		
	}//endmethod

	/**
	 * Input is needed when the item requires attributes for its clinical content, or has a numeric
	 * input type, text or a material. Any one of these is enough.
	 */
	private static boolean takesInput(MenuViewItem item) {
		
		DentalMenuItem mi = item.getMenuItem();
		
		if (mi.requiresAttributeInput(item.getClinicalContent()) ) {
			return true;
		}//endif
		
		if(mi.getInputType() != NumericInputType.NONE) {
			return true;
		}//endif
    
		if (mi.canHaveText()) {
			return true;
		}//endif
		
		if (mi.hasMaterial()) {
			return true;
		}//endif
		
		return false;
		
	}//endmethod
	
	/**
	 * Centres the window horizontally and puts it one third of the way down the component. For
	 * example, a 1200×900 component and a 400×300 window give an offset of (400, 200), added to
	 * the component's screen location. If the component is not showing, the screen is used
	 * instead. Only negative coordinates are clamped to 0.
	 */
	public static void centerOnComponent(Component c, Window window) {
		Dimension wnddim = window.getSize();

		int x = (c.getWidth() - wnddim.width) / 2;
		int y = (c.getHeight() - wnddim.height) / 3;
		
		if (!c.isShowing()) {
			
			Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
			x = (scr.width - wnddim.width) / 2;
			y = (scr.height - wnddim.height) / 3;
			
		} else {
			try {
				// If the screen location cannot be read, the offsets relative to the component are
				// kept and the error is ignored.
				x += c.getLocationOnScreen().x;
				y += c.getLocationOnScreen().y;
			} catch (Exception e) {
			}
		}
		
		if (x < 0) {
			x = 0;
		}
		
		if (y < 0) {
			y = 0;
		}
		
		window.setBounds(x, y, wnddim.width, wnddim.height);
		
	}//endmethod
	
	/**
	 * Gets input if appropriate and such for an menu item. If no input is needed, still returns true.
	 * This dialog simply gets input.
	 * @param DR the dental record
	 * @param p the parent component
	 * @param item the item
	 * @return true if successful, otherwise false
	 */
	static public boolean getInput(DentalRecord DR, JComponent p, final MenuViewItem item, int x, int y, boolean showDlgOnTop) {
		// The title starts as the selection text and is replaced by the item's description
		// whenever there is an item. In that description, the count and attribute placeholders
		// read "..." and tags are stripped. A null item makes the instance getInput fail inside
		// its try block, so the call returns false.
		PlainSelection selection = DR == null ? new PlainSelection() : DR.getModel().getSelection().getPlainSelection();
		String s = (selection != null ? selection.asString() + " " : "");
		
		if (item != null) {
			String txt = item.getDescription(DR);
			txt = ADentalNote.plugin(txt, "[n]", "...");
			txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.WIDTH), "...");
			txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.HEIGHT), "...");
			txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.LENGTH), "...");
			txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.SIZE), "...");
			txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.DECIMAL), "...");
			txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.INTEGER), "...");
			
			s = StrTools.stripTags(txt);

		}
				
		InputDialog t = new InputDialog(DR, s); 
		// Dialogs tied to a dental record stay above other windows, unlike the Frame variant
		// below.
		t.setAlwaysOnTop(true);
		t.setParent(p);
		
		return t.getInput(item, x, y, true, showDlgOnTop);
		
	}//endmethod

	/**
	 * Gets input if appropriate and such for an menu item. If no input is needed, still returns true.
	 * This dialog simply gets input.
	 * @param f the frame
	 * @param p the parent component
	 * @param item the item
	 * @return true if successful, otherwise false
	 */
	static public boolean getInput(Frame f, JComponent p, final MenuViewItem item, int x, int y, boolean showDlgOnTop) {
		// A new, empty selection supplies the title until the item's description replaces it.
		PlainSelection selection = new PlainSelection();
		String s = (selection != null ? selection.asString() + " " : "");
		
		if (item != null) {
			String txt = item.getDescription(null);
			txt = ADentalNote.plugin(txt, "[n]", "...");
			txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.WIDTH), "...");
			txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.HEIGHT), "...");
			txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.LENGTH), "...");
			txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.SIZE), "...");
			txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.DECIMAL), "...");
			txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.INTEGER), "...");
			
			s = StrTools.stripTags(txt);

		}
		
		InputDialog t = new InputDialog(f,s); 
		t.setParent(p);
		
		return t.getInput(item, x, y, true, showDlgOnTop);
		
	}//endmethod
	
	public static boolean isNonModalOpen() {
		return m_NonModalOpen;
	}
	
	public static void closeNonModal() {
		// The flag is cleared before hiding, and the tracked dialog is disposed and forgotten, so
		// a later call does nothing.
		if(m_NonModalOpen==true) {
			m_NonModalOpen = false;
			if(m_NonModalDialog!=null) {
				m_NonModalDialog.setVisible(false);
				m_NonModalDialog.dispose();
			}
			m_NonModalDialog = null;
		}
	}
	
	/**
	 * Set when a non-modal dialog is shown. OK, cancel and closeNonModal clear it.
	 */
	static boolean m_NonModalOpen = false;
	/**
	 * The dialog most recently created by getNonModalInput, kept so closeNonModal can dispose it.
	 */
	static InputDialog m_NonModalDialog;
	
	/**
	 * Opens the dialog without blocking; the input is applied to the item when OK is pressed.
	 */
    static public boolean getNonModalInput(DentalRecord DR, JComponent p, final MenuViewItem item, int x, int y, boolean showDlgOnTop) {
        
        // The dental record is used without a null check, unlike the modal variant.
        PlainSelection selection = DR.getModel().getSelection().getPlainSelection();
        String s = (selection != null ? selection.asString() + " " : "");
        
        if (item != null) {
            String txt = item.getDescription(DR);
            txt = ADentalNote.plugin(txt, "[n]", "...");
			txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.WIDTH), "...");
			txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.HEIGHT), "...");
			txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.LENGTH), "...");
			txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.SIZE), "...");
			txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.DECIMAL), "...");
			txt = ADentalNote.plugin(txt, AttributeType.getTag(AttributeType.INTEGER), "...");
			s = StrTools.stripTags(txt);
            
        }
                
        // Registered as the tracked dialog and given its item before it is shown, because onOK's
        // non-modal branch reads m_MenuViewItem. The call usually returns false while the dialog
        // stays open. It returns true only when the item takes no input and was filled in at once.
        InputDialog t = new InputDialog(DR,s, false); 
        m_NonModalDialog = t;
        t.m_MenuViewItem = item;
        
        t.setParent(p);
        
        return t.getInput(item, x, y, false, showDlgOnTop);
        
    }//endmethod
    
}//endclass
