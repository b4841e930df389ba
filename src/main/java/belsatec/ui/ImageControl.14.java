package belsatec.ui;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedList;
import javax.swing.AbstractButton;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.event.DocumentListener;
import belsatec.implant.ActionStateChangeListener;
import belsatec.implant.ModelChangeListener;
import belsatec.uikit.RxTextField;

import ralradex.interfaces.IUndoCommandExecute;
import ralradex.tools.RxLogWriter;
import ralradex.tools.UndoCommand;
import sellemex.tools.ImageView;
import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CImageOp;
import sellemex.typesg.AnnotationVertex;

/**
 * Panel holding an image view with its title and tool bars. It switches mouse modes (pick colour,
 * clone brush, dot clicking) by registering and unregistering listeners on the image panel.
 */
public class ImageControl extends JPanel implements IAdjustListener,
        IUndoListener, ActionStateChangeListener, ModelChangeListener {
    protected ImageView m_ImageView = null;
    protected ImagePanel m_ImagePanel = null;
    protected TitlePanel m_TitlePanel = null;
    private JPanel m_AnnotationPanel = null;
    private RxTextField m_AnnotationWidth = null;
    private JPanel m_AnnotationColor = null;
    private CAnnotation m_AnnotationSelection = null;
    private JPanel m_ToolBarPanel = null;
    private JPanel m_ToolBar = null;
    private LinkedList<AbstractButton> m_Buttons;
    public boolean m_ShowTitlePanel;
    public MultiImageFrame m_Parent;
    protected Frame m_ParentFrame;
    private ImgListener m_CurrentListener = null;
    private PanListener m_PanListener = null;
    private AnnotationListener m_AnnotationListener = null;
    /**
     * One crosshair cursor shared by all controls and passed to every drawing-mode listener.
     */
    private static Cursor m_DrawingCursor = new Cursor(Cursor.CROSSHAIR_CURSOR);
    private ImageControlHandler m_ImageControlHandler = null;

    public boolean SMILEDESIGN = false;
    
   
    private boolean m_ImageControlSlotDraggingAllowed = false;

	private DocumentListener m_AnnotationWidthDocumentListener;
	private PickColorListener m_PickColorListener;
	private CloneBrushListener m_CloneBrushListener;
	private ClickDotsListener m_SmileDesignIntraAlignListener;

    

    public void unselectAllButtons() {

        for (AbstractButton btn : this.m_Buttons) {
            if (btn.isSelected()) {
                RxLogWriter.LOG.debug("ImageControl::unselectAllButtons: "
                        + btn.getText());
                // doClick fires each button's action listeners, so the mode behind a selected
                // button is switched off as well as its pressed state.
                btn.doClick();
            }
        }
    }

    public void onPickColorMode(boolean isSelected, ActionListener listener) {
        if (isSelected) {
        	// Turning the mode on always discards any existing listener and builds a fresh one.
        	// The null check below therefore always passes.
        	if (this.m_PickColorListener != null) {
        		this.m_PickColorListener.unregister();
        		m_PickColorListener.setListener(null);
        		m_PickColorListener = null;
        	}
            if (this.m_PickColorListener == null) {
                RxLogWriter.LOG.debug("PickColor created, on");
                this.m_PickColorListener = new PickColorListener(m_ImagePanel,
                        m_ImageView, m_DrawingCursor, m_ImageControlHandler);
                this.m_PickColorListener.setListener(listener);
            } 
        } else {
            if (this.m_PickColorListener != null) {
                RxLogWriter.LOG.debug("PickColor off");
                // Turning off releases the listener entirely, so the next activation starts from a
                // new instance.
                this.m_PickColorListener.setToOff();
                this.m_PickColorListener.unregister();
            	m_PickColorListener.setListener(null);
            	m_PickColorListener = null;
            }
        }
    }

	public void onCloneBrushMode(boolean isSelected, ActionListener listener) {
		// The parent is told before the mode changes, whether the brush is turned on or off.
		if (this.m_Parent != null)
			this.m_Parent.onModeChangeStarted();

		if (isSelected) {
			// The brush listener is kept across toggles. Turning off only unregisters it, so
			// turning on again re-registers the same instance.
			if (this.m_CloneBrushListener == null) {
				RxLogWriter.LOG.debug("CloneBrush created, on");
				this.m_CloneBrushListener = new CloneBrushListener(m_ImagePanel, m_ImageView, m_DrawingCursor, m_ImageControlHandler);
				this.m_CloneBrushListener.register(m_ImageView, m_ImageControlHandler);
			} else {
				RxLogWriter.LOG.debug("CloneBrush on");
				this.m_CloneBrushListener.register(m_ImageView, m_ImageControlHandler);
			}
			// Pan dragging is reconfigured while the brush is active. The third flag is false
			// while the brush is on and true again when it is off.
			if (m_PanListener != null) {
				m_PanListener.setDragOnMousekey(false, false, false);
			}

			m_CloneBrushListener.setListener(listener);
		} else {
			if (this.m_CloneBrushListener != null) {

				RxLogWriter.LOG.debug("CloneBrush off");
				this.m_CloneBrushListener.unregister();
			}
			if (m_PanListener != null) {
				m_PanListener.setDragOnMousekey(false, false, true);
			}
		}
	}


	public ClickDotsListener onSmileDesignIntraImageAlignMode(boolean isSelected, ActionListener listener) {
		if (isSelected) {
			if (this.m_SmileDesignIntraAlignListener == null) {
				RxLogWriter.LOG.debug("SmileDesignIntraImageAlignListener created, on");
				this.m_SmileDesignIntraAlignListener = new ClickDotsListener(m_ImagePanel, this, m_DrawingCursor, m_ImageControlHandler);
			} else {
				RxLogWriter.LOG.debug("SmileDesignIntraImageAlignListener on");
				this.m_SmileDesignIntraAlignListener.register(m_ImageView, m_ImageControlHandler);
			}
			
			this.m_SmileDesignIntraAlignListener.setListener(listener);
		} else {
			if (this.m_SmileDesignIntraAlignListener != null) {
				RxLogWriter.LOG.debug("SmileDesignIntraImageAlignListener off");
				this.m_SmileDesignIntraAlignListener.unregister();
			}
		}
		// May return null when the mode is turned off before the listener was ever created.
		return m_SmileDesignIntraAlignListener;
	}
    
    
    public PanListener getPanListener() {
        return m_PanListener;
    }

	public void createImageControlHandler() {
		
		// The handler is created once. Each call attaches its paint listener to the current view
		// if one exists.
		if (this.m_ImageControlHandler == null) {
			this.m_ImageControlHandler = new ImageControlHandler();
		}
		if (m_ImageView != null) {
			m_ImageView.setImageControlHandler(this.m_ImageControlHandler
					.getPaintListener());
		}

	}

    public ImageControlHandler getImageControlHandler() {
		return m_ImageControlHandler;
	}
    

	private UndoManager m_UndoManager = null;
    private IUndoCommandExecute m_UndoExecutor;

    /**
     * Only acts in SMILEDESIGN mode and when the image has an annotation list. Only newOp is
     * recorded, in the smile design undo manager.
     */
    private void createUndoCommand(final CImageOp newOp, final CImageOp oldOp) {
    	
    	if (SMILEDESIGN) {
	    	if (m_ImageView != null) {
	    		if (m_ImageView.getCImage() != null) {
	    			if (m_ImageView.getCImage().getCAnnotations() != null) {
			            
	    				CAnnotation lastAnn = (CAnnotation) m_ImageView.getCImage().getCAnnotations().getLast();
			            UndoHistoryImageOps.createUndoHistoryStep(this, newOp, UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN"));
			        }
	    		}
	    	}
    	}
    }

    private void createUndoExecutor() {
        if (m_UndoExecutor != null)
            return;

        // Built once per control. Later calls keep the first executor.
        m_UndoExecutor = new IUndoCommandExecute() {
            public void Redo(UndoCommand cmd) {
                CImageOp val = (CImageOp) cmd.getValue("Value");
                CImageOp valUndo = (CImageOp) cmd.getValue("UndoValue");
                RxLogWriter.LOG
                        .debug("ImageControl::createUndoExecutor() - Execute value: "
                                + val);
                // Redo and Undo swap the two ops between status 1 and 5. The view image is
                // regenerated so the change is drawn.
                val.setStatus(1);
                valUndo.setStatus(5);

                getImageView().getViewImage().regenerateImage();
                
                repaintFrame();
            }

            public void Undo(UndoCommand cmd) {
                CImageOp val = (CImageOp) cmd.getValue("Value");
                CImageOp valUndo = (CImageOp) cmd.getValue("UndoValue");
                RxLogWriter.LOG
                        .debug("ImageControl::createUndoExecutor() - Undo value:"
                                + val);
                val.setStatus(5);
                valUndo.setStatus(1);

                getImageView().getViewImage().regenerateImage();
                
                repaintFrame();
            }

            public void Dispose(UndoCommand cmd) {
                RxLogWriter.LOG
                        .debug("ImageControl::createUndoExecutor() - Dispose: "
                                + cmd.getCommandTitleString());
            }
        };
    }

    
    public void clampToCrop(Point p1) {
    }

    public void selectAnnotation(CAnnotation canno, final int clickCount) {
        if (m_AnnotationListener == null)
            m_AnnotationListener = new AnnotationListener();
        int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
        double zoomFactor = this.m_ImageView.getZoomFactor();
        Point offeset = this.m_ImageView.getOffset();

        x1 = canno.getX1(zoomFactor);
        y1 = canno.getY1(zoomFactor);
        x2 = canno.getX2(zoomFactor);
        y2 = canno.getY2(zoomFactor);

        // No bounds: fall back to the first non-zero vertex, then to description children
        if (x1 == 0 && y1 == 0 && x2 == 0 && y2 == 0) {
            LinkedList<AnnotationVertex> vertices = canno.getVertices();
            if (vertices != null) {
                for (AnnotationVertex v : vertices) {
                    // The first vertex whose scaled position is not all zero becomes a one-point
                    // box (x1 == x2, y1 == y2). If every vertex is at zero, the box stays zero.
                    x1 = (int) (v.getX() * zoomFactor);
                    y1 = (int) (v.getY() * zoomFactor);
                    x2 = (int) (v.getX() * zoomFactor);
                    y2 = (int) (v.getY() * zoomFactor);
                    if (x1 != 0 || y1 != 0 || x2 != 0 || y2 != 0) {
                        break;
                    }
                }
            }
        }
        if (x1 == 0 && y1 == 0 && x2 == 0 && y2 == 0) {
            Color cannoColor = canno.getColor();
            LinkedList<CAnnotation> children = canno.getChildren();
            if (children != null) {
                // There is no break, so the last child of type 12 sets the box. Children with no
                // colour take the parent's colour as a side effect of selecting.
                for (CAnnotation a : children) {
                    if (a.getType() == 12) {
                        x1 = a.getX1(zoomFactor);
                        y1 = a.getY1(zoomFactor);
                        x2 = a.getX2(zoomFactor);
                        y2 = a.getY2(zoomFactor);
                        if (a.getColor() == null && cannoColor != null) {
                            a.setColor(cannoColor);
                        }
                    }
                }
            }
        }
        // Midpoint of the box, truncated to whole pixels: x1=10, x2=15 gives (int)25.5 / 2 = 12.
        // The view offset is then added to that point before the lookup.
        int x = (int) (x1 + x2 + 0.5) / 2;
        int y = (int) (y1 + y2 + 0.5) / 2;
        x += offeset.x;
        y += offeset.y;
        boolean bUseEvent = false;
        if (bUseEvent) {
            MouseEvent mouseevent = null;
            mouseevent = new MouseEvent(this, MouseEvent.MOUSE_CLICKED,
                    System.currentTimeMillis(), 0, x, y, clickCount, false);
            this.m_AnnotationListener.mouseClicked(mouseevent);
        } else if (this.m_ImageView != null) {
            m_ImageView.deselectAnnotations();
            m_ImageView.selectAnnotation(x, y, false);
        }
    }

    public void setAnnotationVisibility(ArrayList<CAnnotation> annos,
            boolean selected) {
        if (this.m_ImageView != null) {
            this.m_ImageView.setAnnotationVisibility(annos, selected);
            this.repaint();
        }
    }

    /**
     * Returns false only when some listener other than the annotation listener is current. No
     * current listener, or the annotation listener, gives true.
     */
    public boolean isImageAdjustmentOngoing() {
        if (this.m_CurrentListener != null
                && this.m_CurrentListener != this.m_AnnotationListener) {
            return false;
        }
        return true;
    }

    public void setImageControlSlotDraggingAllowed(boolean set) {
        this.m_ImageControlSlotDraggingAllowed = set;
    }

    public boolean isImageControlSlotDraggingAllowed() {
        return this.m_ImageControlSlotDraggingAllowed;
    }

    public void updateImagePanelTitleBar() {
        if (this.m_ImageView == null) {
            return;
        }
        if (this.m_ImagePanel == null) {
            return;
        }

        if (this.m_ToolBar == null) {
            return;
        }
        try {
            double annoWidth;

            if (m_AnnotationSelection != null) {
                Color c;
                if (m_AnnotationSelection.getAnnotation() != null) {
                    annoWidth = m_AnnotationSelection.getAnnotation()
                            .getAnnotationSize();

                    // A stored size below 1 is treated as 1 and shown divided by 100: size 250
                    // shows as 2.5, size 0 shows as 0.01.
                    if (annoWidth < 1) {
                        annoWidth = 1;
                    }
                    m_AnnotationWidth.setDoubleValue(annoWidth / 100.0);

                    c = m_AnnotationSelection.getColor();
                    if (c == null) {
                        c = Color.WHITE;
                    }
                    m_AnnotationColor.setBackground(c);
                }
                // Type 65 annotations hide the width and colour panel even while selected.
                if (m_AnnotationSelection.getType() == 65
                        && this.m_AnnotationPanel != null) {
                    m_AnnotationPanel.setVisible(false);
                } else {
                    this.m_AnnotationPanel.setVisible(true);
                }
            } else {
                this.m_AnnotationPanel.setVisible(false);
            }

            this.m_AnnotationPanel.revalidate();
            this.m_ToolBar.revalidate();
            this.m_ToolBarPanel.revalidate();
            this.m_AnnotationPanel.repaint();
            this.m_ToolBar.repaint();
            this.m_ToolBarPanel.repaint();
        } catch (Exception e) {
            RxLogWriter.LOG.debug(e);
        }
    }

    public void setSelectedAnnotation(CAnnotation ann, final int clickCount) {
        ImageView view = this.getImageView();
        if (view == null) {
            return;
        }
        CDecodedImage cd = view.getViewImage();
        if (cd == null) {
            return;
        }
        CImage cim = cd.getCImage();
        if (cim == null) {
            return;
        }
        try {
            // A null annotation clears the selected flag on every active annotation and returns
            // early. The title bar and the panel are not refreshed on this path.
            if (ann == null) {
                LinkedList<CAnnotation> annos = cim.getActiveCAnnotations();
                if (annos != null) {
                    for (CAnnotation annotation : annos) {
                        if (annotation != null && annotation.isSelected()) {
                            annotation.setSelected(false);
                        }
                    }
                }

                return;
            }

            CAnnotation found = null;
            // Lookup is by annotation ID when it is positive, otherwise by annotation number. The
            // match only gates what follows: the caller's ann object, not found, becomes the
            // stored and selected annotation.
            if (ann.getAnnotationID() > 0) {
                found = cim.getCAnnotationByIdOrNumber(
                    ann.getAnnotationID(), ann.getType(),
                    1, true);
            } else {
                found = cim.getCAnnotationByIdOrNumber(
                    ann.getAnnotationNumber(), ann.getType(),
                    2, true);
            }

            if (found != null) {
                if (ann != null) {
                    if (m_ImageView != null) {
                        this.setAnnotationSelectionMode(true);
                        m_AnnotationSelection = ann;
                        m_AnnotationSelection.setSelected(true);

                        if (m_AnnotationSelection != null) {
                            if (m_AnnotationSelection.getType() == 11
                                    && clickCount == 2) {
                                // The width field's document listener is detached while the text
                                // annotation is edited and reattached afterwards. Width field
                                // changes made during the edit therefore never reach that
                                // listener.
                                m_AnnotationWidth.getDocument()
                                        .removeDocumentListener(
                                            m_AnnotationWidthDocumentListener);
                                editTextAnnotation(m_AnnotationSelection);
                                m_AnnotationWidth.getDocument()
                                        .addDocumentListener(
                                            m_AnnotationWidthDocumentListener);
                            }
                        }
                    }
                }
            }

            this.updateImagePanelTitleBar();
            this.m_ImagePanel.repaint();
        } catch (Exception e) {
            RxLogWriter.LOG.debug(e);
        }
    }

    public void updateAnnotationBrowser() {
        if (this.m_Parent == null) {
            return;
        }
        this.m_Parent.updateAnnotationObjectBrowser(this);
    }
    int m_ImageOpenOrder = 0;

    public int getImageOpenOrder() {
        return m_ImageOpenOrder;
    }

    public void setImageOpenOrder(int index) {
        m_ImageOpenOrder = index;
    }

    private Component getDialogParent() {
        return this.m_ParentFrame;
    }

    public void unselectAllAnnotations() {
        if (m_ImageView == null) {
            return;
        }
        CDecodedImage cd = m_ImageView.getViewImage();
        if (cd == null) {
            return;
        }
        CImage cimg = cd.getCImage();
        if (cimg != null) {
            LinkedList<CAnnotation> annos = cimg.getActiveCAnnotations();
            if (annos != null) {

                for (CAnnotation ann : annos) {
                    if (ann != null && ann.isSelected()) {
                        ann.setSelected(false);
                    }
                }
            }
        }
    }

    boolean m_IsFullScreenMode = false;
    boolean m_WasShowTitlePanel = true;
    JLayeredPane m_FullScreenParent;

    public void fullScreenSwitch(ImageControl tomax){
    }
    
    public void setIsFullScreenMode(JLayeredPane fullscreenparent, boolean bFullScreenMode) {
        m_IsFullScreenMode = bFullScreenMode;
        this.m_FullScreenParent = fullscreenparent;
        
        // In smile design mode the title panel is always shown on leaving full screen, regardless
        // of its earlier state.
        if (this.SMILEDESIGN) {
            m_ShowTitlePanel = !bFullScreenMode;
            m_TitlePanel.setVisible(!bFullScreenMode);
        } else {
            // Entering full screen saves the title panel state and leaving restores it. Entering
            // twice without leaving saves false, so the next exit keeps the panel hidden.
            if (bFullScreenMode) {
                m_WasShowTitlePanel = m_ShowTitlePanel;
                m_ShowTitlePanel = !bFullScreenMode;
                m_TitlePanel.setVisible(!bFullScreenMode);

            } else {
                m_ShowTitlePanel = m_WasShowTitlePanel;
                if (m_ShowTitlePanel) {
                    m_TitlePanel.setVisible(true);
                }
            }
        }
    }
}
