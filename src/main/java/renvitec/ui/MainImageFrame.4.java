package renvitec.ui;
import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ImplantActionController;
import belsatec.res.img.ResImg;
import belsatec.ui.MultiImageFrame;
import belsatec.ui.RomexisToolBar;
import ralradex.tools.RxLogWriter;

/**
 * Image frame whose toolbar buttons are grouped into measurement, drawing and implant lists.
 */
public class MainImageFrame extends MultiImageFrame implements ActionStateChangeListener
{
    private AbstractButton m_ButtonShowAnnotations;
    private AbstractButton m_ButtonShowMeasurements;
    public AbstractButton m_SelectAnnotationButton;
    private AbstractButton m_DeleteAnnotationButton;

    private JToggleButton m_ImplantDlgButton;
    private JToggleButton m_ImplantPropDlgButton;

    public LinkedList<AbstractButton> m_MeasurementButtons = new LinkedList<AbstractButton>();
    public LinkedList<AbstractButton> m_DrawingButtons = new LinkedList<AbstractButton>();
    
    // Action whose annotation type can be switched from a button's corner menu
    final class ButtonAction extends AbstractAction
    {
        /**
         * Every constructor call overwrites this initial value.
         */
        public int AnnotationType = 31;
        public ButtonAction(int annotType)
        {
            AnnotationType = annotType;
        }

        /**
         * The popup items call this so that later plain clicks repeat the tool chosen last.
         */
        public void setType(int annotType)
        {
            AnnotationType = annotType;
        }

        public void actionPerformed(ActionEvent e)
        {
            onDrawMode(e, AnnotationType);
        }
    }
    private boolean m_PolyLine = false;
    private boolean m_PolyMeasure = false;
    private ImplantActionController m_ImplantActionControl;
    
    public boolean SMILEDESIGN = false;
    
    public LinkedList<AbstractButton> m_ImplantButtons = new LinkedList<AbstractButton>();
    private JToggleButton m_GenericImplantButton;
    
    
    /**
     * This builds the measurement, drawing and implant toolbar buttons and sorts them into their
     * lists. SMILEDESIGN is read while the buttons are built, so it has to be set before this
     * runs. Changing it afterwards does not rearrange the lists.
     */
    private void createAnnotationButtonsSmileDesign() {
	    javax.swing.Action action = null;
	    
	    boolean isModeButton = true;

		// Calibration exists only outside smile design. In that mode this method leaves
		// m_CalibrationButton unassigned.
		if(!SMILEDESIGN)
		{
		      action = new javax.swing.AbstractAction()
		      {
		        public void actionPerformed(java.awt.event.ActionEvent e)
		        {
		          MainImageFrame.this.onCalibrationMode(e);
		        }
		      };
		    this.m_CalibrationButton = 
		    		addToggleButton(action, ResImg.loadIcon("i_measure_calib.png", false), 
		    				ResImg.loadIcon("i_measure_calib_s.png", false), 
		    				null, ResImg.TIP_MEASURE_CALIB, this.m_MeasurementButtons, isModeButton, "ResImg.TIP_MEASURE_CALIB");
		}
	    
	    // Generic implant
	      action = new javax.swing.AbstractAction()
	      {
	        public void actionPerformed(java.awt.event.ActionEvent e)
	        {
	          MainImageFrame.this.onDrawMode(e, 65);
	        }
	      };
	    m_GenericImplantButton = 
	    		addToggleButton(action, ResImg.loadIcon("i_implant_32.png", false), 
	    				ResImg.loadIcon("i_implant_32_s.png", false), 
	    				null, ResImg.L_IMPLANT, this.m_MeasurementButtons, isModeButton, "ResImg.L_IMPLANT");

	    // The generic implant button is taken out of the measurement list as soon as it is
	    // created. Outside smile design it is in no button list at all. Only the SMILEDESIGN
	    // branch at the end adds it back, at the front of the drawing list.
	    this.m_MeasurementButtons.remove(m_GenericImplantButton);
	      //------------------   MeasureLength -----------------
	      action = new javax.swing.AbstractAction()
	      {

	        public void actionPerformed(java.awt.event.ActionEvent e)
	        {
	          MainImageFrame.this.onMeasureLengthMode(e);
	        }
	      };

	    // This button must keep a ButtonAction, because the popup items cast getAction() to
	    // ButtonAction. A plain AbstractAction here would make those casts throw
	    // ClassCastException.
	    final javax.swing.AbstractButton measLengthbutton = 
	    		addToggleButton(new ButtonAction(20), ResImg.loadIcon("i_length_32.png", false), 
	    				ResImg.loadIcon("i_length_32_s.png", false), null, ResImg.TIP_MEASURE_LENGTH, 
	    				this.m_MeasurementButtons, isModeButton, "ResImg.TIP_MEASURE_LENGTH");

	    // Long press or corner click opens a popup with the alternative measurement tools
	    java.awt.event.MouseListener ml1 = new java.awt.event.MouseAdapter()
	    {
	      long down;

	      public void mousePressed(java.awt.event.MouseEvent me) {
	        // This keeps the press time for the hold test. The popup trigger is reported on press
	        // on some platforms and on release on others, so a trigger on press is forwarded to
	        // mouseReleased.
	        this.down = me.getWhen();
	        if (me.isPopupTrigger())
	          mouseReleased(me);
	      }

	      public void mouseReleased(java.awt.event.MouseEvent me)
	      {
	        // The popup opens on a platform popup trigger, on a hold longer than 500 ms, or on a
	        // release below and to the right of the 25,25 corner. For example, a press at time
	        // 1000 and a release at 1600 gives 600 > 500. A quick click at 30,30 also qualifies,
	        // but one at 30,10 does not.
	        if ((me.isPopupTrigger()) || (me.getWhen() - this.down > 500L) || ((me.getX() > 25) && (me.getY() > 25))) {
	          javax.swing.JPopupMenu pop = new javax.swing.JPopupMenu();

	          javax.swing.JMenuItem it1 = new javax.swing.JMenuItem(ResImg.TIP_MEASURE_LENGTH, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_length_32.png", false)));
	          it1.addActionListener(new java.awt.event.ActionListener() {
	            public void actionPerformed(final java.awt.event.ActionEvent ae) {
	              // The button update runs later on the event dispatch thread, after the menu
	              // item's own action handling has finished.
	              javax.swing.SwingUtilities.invokeLater(new Runnable()
	              {
	                public void run()
	                {
	                  measLengthbutton.setSelected(true);
	                  measLengthbutton.setIcon(ResImg.loadIcon("i_length_32.png", false));
	                  measLengthbutton.setSelectedIcon(ResImg.loadIcon("i_length_32_s.png", false));
	                  measLengthbutton.setToolTipText(ResImg.TIP_MEASURE_LENGTH);
	                  MainImageFrame.this.m_PolyMeasure = false;
	                  ((MainImageFrame.ButtonAction)measLengthbutton.getAction()).setType(20);
	                  // The event is rebuilt with the toolbar button as its source, so the mode
	                  // handler sees the button rather than the menu item.
	                  MainImageFrame.this.onMeasureLengthMode(new java.awt.event.ActionEvent(measLengthbutton, ae.getID(), measLengthbutton.getActionCommand()));
	                }
	              });
	            }
	          });
	          javax.swing.JMenuItem it2 = new javax.swing.JMenuItem(ResImg.TIP_MEASURE_LENGTH_POLYLINE, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_measure_length_polyline_nc.png", false)));

	          it2.addActionListener(new java.awt.event.ActionListener() {
	            public void actionPerformed(final java.awt.event.ActionEvent ae) {
	              javax.swing.SwingUtilities.invokeLater(new Runnable()
	              {
	                public void run()
	                {
	                  measLengthbutton.setSelected(true);
	                  measLengthbutton.setIcon(ResImg.loadIcon("i_measure_length_polyline_nc.png", false));
	                  measLengthbutton.setSelectedIcon(ResImg.loadIcon("i_measure_length_polyline_nc_s.png", false));
	                  measLengthbutton.setToolTipText(ResImg.TIP_MEASURE_LENGTH_POLYLINE);
	                  ((MainImageFrame.ButtonAction)measLengthbutton.getAction()).setType(20);
	                  // Only the polyline item sets this flag. Every other item must reset it, or
	                  // the polyline mode would stick.
	                  MainImageFrame.this.m_PolyMeasure = true;
	                  MainImageFrame.this.onMeasureLengthMode(new java.awt.event.ActionEvent(measLengthbutton, ae.getID(), measLengthbutton.getActionCommand()));
	                }
	              });
	            }
	          });
	          javax.swing.JMenuItem it3 = new javax.swing.JMenuItem(ResImg.TIP_MEASURE_ANGLE, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_angle_32.png", false)));

	          it3.addActionListener(new java.awt.event.ActionListener() {
	            public void actionPerformed(final java.awt.event.ActionEvent ae) {
	              javax.swing.SwingUtilities.invokeLater(new Runnable()
	              {
	                public void run()
	                {
	                  measLengthbutton.setSelected(true);
	                  measLengthbutton.setIcon(ResImg.loadIcon("i_angle_32.png", false));
	                  measLengthbutton.setSelectedIcon(ResImg.loadIcon("i_angle_32_s.png", false));
	                  measLengthbutton.setToolTipText(ResImg.TIP_MEASURE_ANGLE);
	                  ((MainImageFrame.ButtonAction)measLengthbutton.getAction()).setType(21);
	                  MainImageFrame.this.m_PolyMeasure = false;
	                  MainImageFrame.this.onMeasureAngleMode(new java.awt.event.ActionEvent(measLengthbutton, ae.getID(), measLengthbutton.getActionCommand()));
	                }
	              });
	            }
	          });
	          pop.add(it1);
	          pop.add(it2);
	          pop.add(it3);

	          // The menu opens at the same 25,25 offset that marks the corner region.
	          pop.show((java.awt.Component)me.getSource(), 25, 25);
	        }
	      }
	    };
	    // The listener is only stored under this client property key. Nothing in this method adds
	    // it to the button as a mouse listener.
	    measLengthbutton.putClientProperty("Romexis.cornerMenu", ml1);
	    

	   	// Profile and histogram tools are created only outside smile design.
	   	if (!SMILEDESIGN)
	   	{
		      action = new javax.swing.AbstractAction()
		      {
		        public void actionPerformed(java.awt.event.ActionEvent e)
		        {
		          MainImageFrame.this.onMeasureProfileMode(e);
		        }
		      };
		      javax.swing.AbstractButton button = 
		      		addToggleButton(action, ResImg.loadIcon("i_measure_profile.png", false), 
		      				ResImg.loadIcon("i_measure_profile_s.png", false), 
		      				ResImg.loadIcon("i_measure_profile_h.png", false), 
		      				ResImg.TIP_MEASURE_PROFILE, this.m_MeasurementButtons, isModeButton, "ResImg.TIP_MEASURE_PROFILE");
	
		      action = new javax.swing.AbstractAction()
		      {
		        public void actionPerformed(java.awt.event.ActionEvent e)
		        {
		          MainImageFrame.this.onShowHistogramMode(e);
		        }
		      };
		      button = 
		      		addToggleButton(action, ResImg.loadIcon("i_measure_histogram.png", false), 
		      				ResImg.loadIcon("i_measure_histogram_s.png", false), 
		      				ResImg.loadIcon("i_measure_histogram_h.png", false), 
		      				ResImg.TIP_MEASURE_HISTOGRAM, this.m_MeasurementButtons, isModeButton, ResImg.TIP_MEASURE_HISTOGRAM);
	   	}

	      // Drawing buttons
	    addToggleButton(new ButtonAction(31), ResImg.loadIcon("i_draw_horiz_line.png", false), 
	    				ResImg.loadIcon("i_draw_horiz_line_s.png", false), null, 
	    				ResImg.TIP_DRAW_HORIZ_LINE, this.m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_HORIZ_LINE");

	    addToggleButton(new ButtonAction(41), ResImg.loadIcon("i_draw_vert_line.png", false), 
	    				ResImg.loadIcon("i_draw_vert_line_s.png", false), null, 
	    				ResImg.TIP_DRAW_VERT_LINE, this.m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_VERT_LINE");

	    addToggleButton(new ButtonAction(5), ResImg.loadIcon("i_draw_spline.png", false), 
	    				ResImg.loadIcon("i_draw_spline_s.png", false), null, 
	    				ResImg.TIP_DRAW_SPLINE, this.m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_SPLINE");

	    final javax.swing.AbstractButton drawFiguresBtn = 
	    		addToggleButton(new ButtonAction(2), ResImg.loadIcon("i_draw_arrow.png", false), 
	    						ResImg.loadIcon("i_draw_arrow_s.png", false), null, 
	    						ResImg.TIP_DRAW_ARROW, this.m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_ARROW");
	    // Long press or corner click opens a popup with the alternative figure tools
	    java.awt.event.MouseListener ml2 = new java.awt.event.MouseAdapter()
	    {
	      long down;

	      public void mousePressed(java.awt.event.MouseEvent me)
	      {
	        this.down = me.getWhen();
	        if (me.isPopupTrigger())
	          mouseReleased(me);
	      }

	      public void mouseReleased(java.awt.event.MouseEvent me)
	      {
	        // Same trigger rules as the measurement button's popup: trigger, hold over 500 ms, or
	        // release past the 25,25 corner.
	        if ((me.isPopupTrigger()) || (me.getWhen() - this.down > 500L) || ((me.getX() > 25) && (me.getY() > 25))) {
	          RxLogWriter.LOG. debug("Line Draw Button Long/Corner Press");
	          JPopupMenu pop = new javax.swing.JPopupMenu();
	          javax.swing.JMenuItem it0 = new javax.swing.JMenuItem(ResImg.TIP_DRAW_LINE, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_draw_line.png")));
	          it0.addActionListener(new java.awt.event.ActionListener() {
	            public void actionPerformed(final java.awt.event.ActionEvent ae) {
	              javax.swing.SwingUtilities.invokeLater(new Runnable()
	              {


	                public void run()
	                {
	                  drawFiguresBtn.setSelected(true);
	                  drawFiguresBtn.setIcon(ResImg.loadIcon("i_draw_line.png"));
	                  drawFiguresBtn.setRolloverIcon(ResImg.loadIcon("i_draw_line_h.png"));
	                  drawFiguresBtn.setPressedIcon(ResImg.loadIcon("i_draw_line_h.png"));
	                  drawFiguresBtn.setSelectedIcon(ResImg.loadIcon("i_draw_line_s.png"));
	                  drawFiguresBtn.setToolTipText(ResImg.TIP_DRAW_LINE);
	                  // None of the figure items sets m_PolyLine to true. Each one clears it so a
	                  // polyline state cannot carry over.
	                  MainImageFrame.this.m_PolyLine = false;

	                  ((MainImageFrame.ButtonAction)drawFiguresBtn.getAction()).setType(1);
	                  MainImageFrame.this.onDrawMode(new java.awt.event.ActionEvent(drawFiguresBtn, ae.getID(),drawFiguresBtn.getActionCommand()), 1);
	                }
	              });
	            }
	          });
	          JMenuItem it1 = new javax.swing.JMenuItem(ResImg.TIP_DRAW_ARROW, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_draw_arrow.png")));
	          it1.addActionListener(new java.awt.event.ActionListener() {
	            public void actionPerformed(final java.awt.event.ActionEvent ae) {
	              javax.swing.SwingUtilities.invokeLater(new Runnable()
	              {


	                public void run()
	                {
	                  drawFiguresBtn.setSelected(true);
	                  drawFiguresBtn.setIcon(ResImg.loadIcon("i_draw_arrow.png"));
	                  drawFiguresBtn.setRolloverIcon(ResImg.loadIcon("i_draw_arrow_h.png"));
	                  drawFiguresBtn.setPressedIcon(ResImg.loadIcon("i_draw_arrow_h.png"));
	                  drawFiguresBtn.setSelectedIcon(ResImg.loadIcon("i_draw_arrow_s.png"));
	                  drawFiguresBtn.setToolTipText(ResImg.TIP_DRAW_ARROW);
	                  MainImageFrame.this.m_PolyLine = false;

	                  ((MainImageFrame.ButtonAction)drawFiguresBtn.getAction()).setType(2);
	                  MainImageFrame.this.onDrawMode(new java.awt.event.ActionEvent(drawFiguresBtn, ae.getID(),drawFiguresBtn.getActionCommand()), 2);
	                }
	              });
	            }
	          });
	          JMenuItem it2 = new javax.swing.JMenuItem(ResImg.TIP_DRAW_RECT, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_draw_rectangle.png", false)));
	          it2.addActionListener(new java.awt.event.ActionListener() {
	            public void actionPerformed(final java.awt.event.ActionEvent ae) {
	              javax.swing.SwingUtilities.invokeLater(new Runnable()
	              {


	                public void run()
	                {
	                  drawFiguresBtn.setSelected(true);
	                  drawFiguresBtn.setIcon(ResImg.loadIcon("i_draw_rectangle.png", false));
	                  drawFiguresBtn.setRolloverIcon(ResImg.loadIcon("i_draw_rectangle_h.png", false));
	                  drawFiguresBtn.setPressedIcon(ResImg.loadIcon("i_draw_rectangle_h.png", false));
	                  drawFiguresBtn.setSelectedIcon(ResImg.loadIcon("i_draw_rectangle_s.png", false));
	                  drawFiguresBtn.setToolTipText(ResImg.TIP_DRAW_RECT);
	                  MainImageFrame.this.m_PolyLine = false;

	                  ((MainImageFrame.ButtonAction)drawFiguresBtn.getAction()).setType(8);
	                  MainImageFrame.this.onDrawMode(new java.awt.event.ActionEvent(drawFiguresBtn, ae.getID(),drawFiguresBtn.getActionCommand()), 8);
	                }
	              });
	            }
	          });
	          JMenuItem it3 = new javax.swing.JMenuItem(ResImg.TIP_DRAW_ELLIPSE, RomexisToolBar.getScaledIcon(ResImg.loadIcon("i_draw_ellipse.png", false)));
	          it3.addActionListener(new java.awt.event.ActionListener() {
	            public void actionPerformed(final java.awt.event.ActionEvent ae) {
	              javax.swing.SwingUtilities.invokeLater(new Runnable()
	              {


	                public void run()
	                {
	                  drawFiguresBtn.setSelected(true);
	                  drawFiguresBtn.setIcon(ResImg.loadIcon("i_draw_ellipse.png"));
	                  drawFiguresBtn.setRolloverIcon(ResImg.loadIcon("i_draw_ellipse_h.png"));
	                  drawFiguresBtn.setPressedIcon(ResImg.loadIcon("i_draw_ellipse_h.png"));
	                  drawFiguresBtn.setSelectedIcon(ResImg.loadIcon("i_draw_ellipse_s.png"));
	                  drawFiguresBtn.setToolTipText(ResImg.TIP_DRAW_ELLIPSE);
	                  MainImageFrame.this.m_PolyLine = false;

	                  ((MainImageFrame.ButtonAction)drawFiguresBtn.getAction()).setType(6);
	                  MainImageFrame.this.onDrawMode(new java.awt.event.ActionEvent(drawFiguresBtn, ae.getID(),drawFiguresBtn.getActionCommand()), 6);
	                }
	              });
	            }
	          });
	          pop.add(it0);
	          pop.add(it1);
	          pop.add(it2);
	          pop.add(it3);
	          pop.show((java.awt.Component)me.getSource(), 25, 25);
	        }
	      }
	    };
	    // The listener is only stored under the corner menu key and is not registered here.
	    drawFiguresBtn.putClientProperty("Romexis.cornerMenu", ml2);

	    action = new javax.swing.AbstractAction()
	    {
	      public void actionPerformed(java.awt.event.ActionEvent e)
	      {
	        MainImageFrame.this.onDrawMode(e, 11);
	      }
	    };
	    addToggleButton(action, ResImg.loadIcon("i_draw_text.png", false), 
	    				ResImg.loadIcon("i_draw_text_s.png", false), null, 
	    				ResImg.TIP_DRAW_TEXT, this.m_DrawingButtons, isModeButton, "ResImg.TIP_DRAW_TEXT");

	    action = new javax.swing.AbstractAction() {

			public void actionPerformed(java.awt.event.ActionEvent e) {
				MainImageFrame.this.onSelectAnnotationMode(e);
			}
		};
	    this.m_SelectAnnotationButton = addToggleButton(action, ResImg.loadIcon("i_select_object.png", false), 
	    								ResImg.loadIcon("i_select_object_s.png", false), null, 
	    								ResImg.TIP_SELECT_ANNOTATION, this.m_DrawingButtons, isModeButton, "ResImg.TIP_SELECT_ANNOTATION");
	    
	    action = new javax.swing.AbstractAction() {

			public void actionPerformed(java.awt.event.ActionEvent e) {
				MainImageFrame.this.onDeleteSelected(e);
			}
		};
	    this.m_DeleteAnnotationButton = 
	    		addToggleButton(action, ResImg.loadIcon("i_delete_selected.png", false), 
	    				ResImg.loadIcon("i_delete_selected_s.png", false), null, 
	    				ResImg.L_DELETE_SELECTED_ANNOTATIONS, this.m_DrawingButtons, isModeButton, "ResImg.L_DELETE_SELECTED_ANNOTATIONS");
	    
	    action = new javax.swing.AbstractAction()
	    {
	      public void actionPerformed(java.awt.event.ActionEvent e)
	      {
	        MainImageFrame.this.onShowAnnotationsMode(e);
	      }
	    };
	    // Every button created from here on, including the implant buttons, is passed isModeButton
	    // = false. Moving this line changes the kind of those buttons too.
	    isModeButton = false;
	    this.m_ButtonShowAnnotations = 
	    		addToggleButton(action, ResImg.loadIcon("i_show_annotations.png", false), 
	    				ResImg.loadIcon("i_show_annotations_s.png", false), null, 
	    				ResImg.TIP_SHOW_ANNOTATIONS, this.m_DrawingButtons, isModeButton, "ResImg.TIP_SHOW_ANNOTATIONS");
	    // The flag is set before the button is selected so that the two start out matching.
	    this.m_ShowAnnotations = true;
	    this.m_ButtonShowAnnotations.setSelected(this.m_ShowAnnotations);
	    // In smile design the show-annotations button is still created and selected, but it is
	    // dropped from the drawing list.
	    if (SMILEDESIGN)
	    	this.m_DrawingButtons.remove(this.m_ButtonShowAnnotations);

	    if (!SMILEDESIGN) 
	    {
		    action = new javax.swing.AbstractAction()
		    {
		      public void actionPerformed(java.awt.event.ActionEvent e)
		      {
		        MainImageFrame.this.onShowMeasurementsMode(e);
		      }
		    };
		    this.m_ButtonShowMeasurements = addToggleButton(action, 
		    								ResImg.loadIcon("i_show_measurements.png"), 
		    								ResImg.loadIcon("i_show_measurements_s.png"), 
		    								ResImg.loadIcon("i_show_measurements_h.png"), 	
		    								ResImg.TIP_SHOW_MEASUREMENTS, this.m_MeasurementButtons, isModeButton, "ResImg.TIP_SHOW_MEASUREMENTS");

		    // The measurements button takes its initial state from m_ShowAnnotations as well.
		    this.m_ButtonShowMeasurements.setSelected(this.m_ShowAnnotations);
	    }

	    // Implant buttons
		if (m_App.isFeatureLicensed(126) || m_App.isFeatureLicensed(104))
		{
	
			action = new javax.swing.AbstractAction() {
	
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// The source button is handed over before the visibility change, and the
					// dialog follows the button's selected state.
					MainImageFrame.this.m_ImplantActionControl.setImplantLibSource(MainImageFrame.this.m_ImplantDlgButton);
					MainImageFrame.this.m_ImplantActionControl.setImplantLibDlgVisible(MainImageFrame.this.m_ImplantDlgButton.isSelected());
				}
			};
			m_ImplantDlgButton = 
					addToggleButton(action, 
							ResImg.loadIcon("i_implant_library.png"), ResImg.loadIcon("i_implant_library_s.png"), 
							ResImg.loadIcon("i_implant_library_h.png"), ResImg.L_IMPLANT_LIBRARY, this.m_ImplantButtons, isModeButton, "ResImg.L_IMPLANT_LIBRARY");
	
			action = new javax.swing.AbstractAction() {
	
				public void actionPerformed(java.awt.event.ActionEvent e) {
					MainImageFrame.this.m_ImplantActionControl.setImplantPropSource(MainImageFrame.this.m_ImplantPropDlgButton);
					// If the controller does not show the properties dialog, the button is
					// deselected so that it does not appear active with no dialog open.
					if (!MainImageFrame.this.m_ImplantActionControl.setImplantPropDlgVisible(MainImageFrame.this.m_ImplantPropDlgButton.isSelected())) {
						MainImageFrame.this.m_ImplantPropDlgButton.setSelected(false);
					}
				}
			};
			m_ImplantPropDlgButton = 
					addToggleButton(action, 
							ResImg.loadIcon("i_implant_properties_dlg.png"), ResImg.loadIcon("i_implant_properties_dlg_s.png"), 
							ResImg.loadIcon("i_implant_properties_dlg_h.png"), ResImg.L_IMPLANT_PROPERTIES, this.m_ImplantButtons, isModeButton, "ResImg.L_IMPLANT_PROPERTIES");
		}

		// In smile design mode the implant and measurement buttons move to the front of the drawing buttons
		if (SMILEDESIGN)
		{
			// Order matters here. The generic implant button goes in at index 0 first, so the
			// measurement buttons go in at i + 1 and keep their order right after it. For example,
			// two measurement buttons end up at indexes 1 and 2, ahead of the original drawing
			// buttons.
			m_DrawingButtons.add(0, m_GenericImplantButton);
			
			for(int i = 0; i < m_MeasurementButtons.size(); i++)
			{
				AbstractButton btn = m_MeasurementButtons.get(i);
				m_DrawingButtons.add(i + 1, btn);
			}
			// Clearing the measurement list leaves each moved button in exactly one list, now the
			// drawing list.
			m_MeasurementButtons.clear();
		}
	}	
}
