package renvitec.ui;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.LinkedList;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelListener;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.ui.ImageList;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import ralradex.res.RxText;

/**
 * Dialog for laying out images and text boxes on print pages. Page geometry is in millimetres, the
 * same unit as m_PixelSize_mm.
 */
public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener,IFontChangeListener, IPrintImage
{
	private RxTextField 		m_XField,m_YField,m_WField,m_HField;

	private AbstractButton  	m_ButtonCrop;

	/**
	 * The defaults, 297 x 210 mm, are an A4 sheet in landscape; 25.4 mm is one inch.
	 */
	protected double			m_PageWidth				= 297;		
	protected double			m_PageHeight			= 210;
	protected double			m_TopMargin				= 10;
	protected double			m_BottomMargin			= 10;	
	protected double			m_LeftMargin			= 10;
	protected double			m_RightMargin			= 10;
	protected double			m_HeaderHeight			= 25.4;
	protected double			m_FooterHeight			= 25.4;
	
	
	LinkedList<ImgPrintEditorPage> m_Pages = new LinkedList<ImgPrintEditorPage>();
	
	protected LinkedList<LayoutObject>	m_Layout				= new LinkedList<LayoutObject>();
	
	/**
	 * One object list per page, indexed from 0. In m_Layout the list order decides hit tests and
	 * what is in front or behind.
	 */
	protected LinkedList<LinkedList<LayoutObject>> m_Layouts		= new LinkedList<LinkedList<LayoutObject>>();
	
	private int					m_PageNumber			= 0;
	
	private ImgPrintEditorDocument m_Document;
	
	
	LayoutObject				m_Selected;
	
	JComboBox					m_ScaleCombo;
	
	JPanel 						m_PagesPanel;
	
	public ImageList 			m_PageThumbnails;
	
	JScrollPane 				m_PageScroll;
	
	
	protected EditorPane 		editorPane;
	
	
	
	String scale_strings[]={
			"0.5",
			"1.0",
			"1.5",
			"2.0",
			"2.5",
			"3.0",
			"3.5",
			"4.0",
			"4.5",
			"5.0"
	};
	
	
	class HelpPopup extends JPopupMenu
	{

		String m_Title;
		JLabel m_TitleLabel;
		
		public HelpPopup(String title)
		{
			  super(title);
			  m_Title=title;
			  
			  setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
			  // The title renders as an HTML table header cell.
			  m_TitleLabel=new JLabel("<html><table><th>"+title);
			  m_TitleLabel.setFont(m_TitleLabel.getFont().deriveFont(11f));
			  add(m_TitleLabel);

			  setOpaque(false);
		}
		
		public void setText(String text)
		{
			m_TitleLabel.setText("<html><table><th>"+text);
		}
	}
	
	HelpPopup m_Pop=null;
	
	/**
	 * Draws and edits the layout. Mouse positions are stored minus m_TranslateX/Y and divided by
	 * m_Scale to get mm.
	 */
	class EditorPane extends JPanel implements TableModelListener
	{
		int m_MouseX,m_MouseY;
		int m_DragStartX,m_DragStartY;
		boolean m_Dragging;
		boolean m_Dropping;
		boolean m_CopyDropping;
		int m_DropPage;
		double m_DragObjectX,m_DragObjectY,m_DragObjectWidth,m_DragObjectHeight,m_Scale,m_DragScale;
		LayoutObject m_UnderMouse;
		int m_TranslateX,m_TranslateY;
		
		boolean m_EditorPaneOpen=false;
		JDialog m_EditorDialog;
		JEditorPane m_EditorPane;
		LayoutObject m_EditorSelected;
		

		public EditorPane()
		{	
			addMouseListener(new MouseAdapter()
			{
				public void mouseExited(MouseEvent e)
				{
					setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
				
				public void mouseReleased(MouseEvent e)
				{
					// Resets the cursor that was set on the page panel during a drag onto the
					// thumbnails.
					m_PagesPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					
					if(m_Pop!=null)
					{
						m_Pop.setVisible(false);
						m_Pop=null;
						
						// Finishes a drop onto a page thumbnail. The object keeps its drag-start
						// position. With Control a clone goes to the target page; otherwise the
						// object leaves this layout.
						if(m_Dropping)
						{
							m_Selected.m_X=m_DragObjectX;
							m_Selected.m_Y=m_DragObjectY;
							m_Dropping=false;
							
							if(m_CopyDropping)
							{
								// m_ScreenImage is cleared on the clone after adding; the original
								// keeps its own.
								LayoutObject clone=(LayoutObject)m_Selected.clone();
								m_Layouts.get(m_DropPage).add(clone);
								clone.m_ScreenImage=null;
							}
							else
							{
								m_Layout.remove(m_Selected);
								m_Layouts.get(m_DropPage).add(m_Selected);
							}
							m_Selected=null;
							setSelected();
							repaint();
							setThumbnails(m_Document);
						}
					}
					
					if(e.isPopupTrigger())
					{
						if(m_Selected!=null)
						{
							final JPopupMenu pop=new JPopupMenu("Image");
							
							AbstractAction remove=new AbstractAction(ResImg.MSG_PRINT_EDITOR_REMOVE_FROM_LAYOUT)
							{
								public void actionPerformed(ActionEvent ae)
								{
									int i=JOptionPane.showConfirmDialog(pop,ResImg.MSG_PRINT_EDITOR_ARE_YOU_SURE,
																		ResImg.MSG_PRINT_EDITOR_REMOVE_FROM_LAYOUT,
																		JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);
									
									// YES_OPTION and OK_OPTION share one value, so this matches a
									// yes answer.
									if(i==JOptionPane.OK_OPTION)
									{	
										m_Layout.remove(m_Selected);
										m_Selected=null;
										editorPane.setSelected();
										editorPane.repaint();
									}
								}
							};
							
							JMenuItem removeitem=new JMenuItem(remove);
							
							
							AbstractAction centerx=new AbstractAction(ResImg.MSG_PRINT_EDITOR_CENTER_HORIZONTALLY)
							{
								public void actionPerformed(ActionEvent ae)
								{
									m_Selected.m_X=(m_PageWidth-m_Selected.m_Width)/2.0;
									DecimalFormat df=new DecimalFormat("0.00");
									m_XField.setText(df.format(m_Selected.m_X));
									editorPane.repaint();
								}
							};
							
							JMenuItem centerxitem=new JMenuItem(centerx);
							
							AbstractAction centery=new AbstractAction(ResImg.MSG_PRINT_EDITOR_CENTER_VERTICALLY)
							{
								public void actionPerformed(ActionEvent ae)
								{
									m_Selected.m_Y=(m_PageHeight-m_Selected.m_Height)/2.0;
									DecimalFormat df=new DecimalFormat("0.00");
									m_YField.setText(df.format(m_Selected.m_Y));
									editorPane.repaint();
								}
							};
							
							JMenuItem centeryitem=new JMenuItem(centery);
							
							AbstractAction scaletofit=new AbstractAction(ResImg.MSG_PRINT_EDITOR_SCALE_TO_FIT)
							{
								public void actionPerformed(ActionEvent ae)
								{
									double w=m_Selected.m_Image.getWidth();
									double h=m_Selected.m_Image.getHeight();

									if(m_Selected.m_CropRec!=null)
									{
										w=m_Selected.m_CropRec.getWidth();
										h=m_Selected.m_CropRec.getHeight();
									}
										
									// An image crop overrides m_CropRec when both exist.
									if(m_Selected.m_Image.imageCropEnabled())
									{
										Rectangle rect=m_Selected.m_Image.getImageCrop();
										if(rect!=null)
										{
											w=rect.width;
											h=rect.height;
										}
									}

									
									// Fits the image inside the margins, header and footer.
									// Example with the defaults: 277 x 139.2 mm. A 1000 x 500 px
									// image at 0.1 mm gives min(2.77, 2.784) = 2.77, so it becomes
									// 277 x 138.5 mm placed at 10, 35.75.
									double scalex=(m_PageWidth-m_LeftMargin-m_RightMargin)                              
									                         /(w  * m_Selected.m_PixelSize_mm);
									double scaley=(m_PageHeight-m_TopMargin-m_BottomMargin-m_FooterHeight-m_HeaderHeight)
									                          /(h * m_Selected.m_PixelSize_mm);
									                          
									m_Selected.m_Scale=Math.min(scalex,scaley);
										
									m_Selected.m_Width=m_Selected.m_PixelSize_mm * w * m_Selected.m_Scale;
									m_Selected.m_Height=m_Selected.m_PixelSize_mm * h * m_Selected.m_Scale;
									
									// Centred on the full page; the margins are not taken into
									// account.
									m_Selected.m_X=(m_PageWidth-m_Selected.m_Width)/2.0;
									m_Selected.m_Y=(m_PageHeight-m_Selected.m_Height)/2.0;
									
									editorPane.setSelected();
									editorPane.repaint();							
								}
							};
							
							
							JMenuItem scaletofititem=new JMenuItem(scaletofit);
							
							
							JMenu scalesitem=new JMenu(RxText.L_SCALE);
							
							
							for(String scale:scale_strings)
							{
								AbstractAction action=new AbstractAction(scale)
								{

									@Override
									public void actionPerformed(ActionEvent ae)
									{
										m_ScaleCombo.setSelectedItem(scale);
									}
									
								};
								
								JMenuItem item=new JMenuItem(action);
								scalesitem.add(item);
							}
							
							
							AbstractAction sendtoback=new AbstractAction(ResImg.MSG_PRINT_EDITOR_SEND_TO_BACK)
							{
								public void actionPerformed(ActionEvent ae)
								{
									m_Layout.remove(m_Selected);
									m_Layout.addFirst(m_Selected);
									editorPane.repaint();
								}
							};
							
							JMenuItem sendtobackitem=new JMenuItem(sendtoback);
							
							AbstractAction sendtofront=new AbstractAction(ResImg.MSG_PRINT_EDITOR_BRING_TO_FRONT)
							{
								public void actionPerformed(ActionEvent ae)
								{
									m_Layout.remove(m_Selected);
									m_Layout.addLast(m_Selected);
									editorPane.repaint();
								}
							};
							
							JMenuItem sendtofrontitem=new JMenuItem(sendtofront);
							
							AbstractAction applycrop=new AbstractAction(ResImg.MSG_PRINT_EDITOR_APPLY_CROP)
							{
								public void actionPerformed(ActionEvent ae)
								{
									// The first apply enters crop mode with the crop reset to the
									// whole image. The second applies it. With an existing crop,
									// apply goes back to editing.
									if(!m_Selected.m_CropMode && !m_Selected.m_ExistingCrop)
									{
										m_Selected.m_ExistingCrop=false;
										m_Selected.m_CropRec.x=0;
										m_Selected.m_CropRec.y=0;
										m_Selected.m_CropRec.width=m_Selected.m_Image.getWidth();
										m_Selected.m_CropRec.height=m_Selected.m_Image.getHeight();
										
										m_Selected.m_CropMode=true;
										m_ButtonCrop.setSelected(m_Selected.m_CropMode);
									}
									else if(m_Selected.m_CropMode)
									{
										// Leaving crop mode moves the object by the crop offset in
										// mm, so the cropped part stays where it was. Example: an
										// offset of 200 px at 0.1 mm and scale 2 moves X by 40 mm.
										// Reset crop subtracts the same amount, so the two must
										// stay in step.
										m_Selected.m_X+=m_Selected.m_CropRec.x*m_Selected.m_PixelSize_mm*m_Selected.m_Scale;
										m_Selected.m_Y+=m_Selected.m_CropRec.y*m_Selected.m_PixelSize_mm*m_Selected.m_Scale;
										m_Selected.m_CropMode=false;
										m_Selected.m_ExistingCrop=true;
										m_ButtonCrop.setSelected(m_Selected.m_CropMode);
										editorPane.setSelected();
										editorPane.repaint();
									}
									else if(m_Selected.m_ExistingCrop)
									{
										m_ButtonCrop.setSelected(true);
										onCrop();
									}
								}
							};
							
							JMenuItem applycropitem=new JMenuItem(applycrop);
							
							AbstractAction resetcrop=new AbstractAction(ResImg.MSG_PRINT_EDITOR_RESET_CROP)
							{
								public void actionPerformed(ActionEvent ae)
								{
									// Undoes the position shift made when the crop was applied,
									// before the rectangle is reset.
									if(m_Selected.m_ExistingCrop && m_Selected.m_CropRec!=null)
									{
										m_Selected.m_X-=m_Selected.m_CropRec.x*m_Selected.m_PixelSize_mm*m_Selected.m_Scale;
										m_Selected.m_Y-=m_Selected.m_CropRec.y*m_Selected.m_PixelSize_mm*m_Selected.m_Scale;										
									}
									
									m_Selected.m_CropMode=false;
									m_Selected.m_ExistingCrop=false;
									
									if(m_Selected.m_CropRec!=null)
									{
										m_Selected.m_CropRec.x=0;
										m_Selected.m_CropRec.y=0;
										m_Selected.m_CropRec.width=m_Selected.m_Image.getWidth();
										m_Selected.m_CropRec.height=m_Selected.m_Image.getHeight();
									}
									
									// An image crop replaces the reset rectangle.
									if(m_Selected.m_Image.imageCropEnabled())
									{
										Rectangle rect=m_Selected.m_Image.getImageCrop();
										
										if(rect!=null)
											m_Selected.m_CropRec=new Rectangle2D.Double(rect.x,rect.y,rect.getWidth(),rect.getHeight());
									}
									
									m_ButtonCrop.setSelected(m_Selected.m_CropMode);
									
									editorPane.setSelected();
									editorPane.repaint();
								}
							};
							
							JMenuItem resetcropitem=new JMenuItem(resetcrop);
							
							if(m_Selected.m_PureTextBox)
							{									
								AbstractAction edittext=new AbstractAction(ResImg.MSG_PRINT_EDITOR_EDIT_TEXT)
								{
									public void actionPerformed(ActionEvent ae)
									{
										editTextBoxText();
									}
								};
								
								JMenuItem edittextitem=new JMenuItem(edittext);
								pop.add(edittextitem);
								pop.addSeparator();
							}
							
							JMenu sendtopage=new JMenu(ResImg.L_PRINT_EDITOR_SEND_TO_PAGE);
							int no=1;
							
							for(ImgPrintEditorPage page:m_Pages)
							{
								String pageno=""+no;
								
								// Pages are shown numbered from 1, while index is zero-based into
								// m_Layouts. The current page is disabled as a target.
								final int index=no-1;
								
								no++;
								
								AbstractAction action=new AbstractAction(pageno)
								{
									@Override
									public void actionPerformed(ActionEvent ae)
									{
										m_Layout.remove(m_Selected);
										m_Layouts.get(index).add(m_Selected);
										m_Selected=null;
										editorPane.setSelected();
										editorPane.repaint();
										
										// A move changes both the source and target thumbnails; a
										// copy only changes the target.
										int[] pages={m_PageNumber,index};
										updateThumbnails(pages);
									}
								};
								
								JMenuItem item=new JMenuItem(action);
								if(index==m_PageNumber)
									item.setEnabled(false);
									
								sendtopage.add(item);
							}
							
							JMenu copytopage=new JMenu(ResImg.L_PRINT_EDITOR_COPY_TO_PAGE);
							no=1;
							
							for(ImgPrintEditorPage page:m_Pages)
							{
								String pageno=""+no;
								
								final int index=no-1;
								
								no++;
								
								AbstractAction action=new AbstractAction(pageno)
								{
									@Override
									public void actionPerformed(ActionEvent ae)
									{
										LayoutObject clone=(LayoutObject)m_Selected.clone();
										m_Layouts.get(index).add(clone);
										clone.m_ScreenImage=null;
										
										m_Selected=null;
										editorPane.setSelected();
										editorPane.repaint();
										
										int[] pages={index};
										updateThumbnails(pages);
									}
								};
								
									
								JMenuItem item=new JMenuItem(action);
								if(index==m_PageNumber)
									item.setEnabled(false);
								
								copytopage.add(item);
							}
								
							
							pop.add(centerxitem);
							pop.add(centeryitem);
							
							pop.add(scalesitem);
							pop.add(scaletofititem);
							
							pop.addSeparator();
							
							pop.add(sendtobackitem);
							pop.add(sendtofrontitem);
							
							pop.addSeparator();
							pop.add(sendtopage);
							pop.add(copytopage);
							
							pop.addSeparator();
							
							pop.add(applycropitem);
							pop.add(resetcropitem);
							
							pop.addSeparator();
							pop.add(removeitem);
							
							// Scaling and crop items need an image.
							if(m_Selected.m_Image==null)
							{
								scalesitem.setEnabled(false);
								scaletofititem.setEnabled(false);
								applycropitem.setEnabled(false);
								resetcropitem.setEnabled(false);
							}
							
							// Send and copy need at least one other page.
							if(m_Pages.size()<2)
							{
								sendtopage.setEnabled(false);
								copytopage.setEnabled(false);
							}
							
							pop.show(editorPane, e.getX(), e.getY());
						}
					}
					else if(SwingUtilities.isLeftMouseButton(e))
					{						
						if(m_Dragging)
						{
							if(m_Selected!=null)
							{
								// After the first crop drag the rectangle counts as existing, so
								// later drags move its corners instead of drawing a new one.
								if(m_Selected.m_CropMode && !m_Selected.m_ExistingCrop)
								{
									m_Selected.m_ExistingCrop=true;
								}
								
								// For objects without an image, the scale is folded into width and
								// height and then reset to 1.
								if(m_Selected.m_Image==null)
								{
									m_Selected.m_Width=m_Selected.m_Width * m_Selected.m_Scale;
									m_Selected.m_Height=m_Selected.m_Height * m_Selected.m_Scale;
									m_Selected.m_Scale=1;
								}
							}
						}
					}
				}
				
				public void mousePressed(MouseEvent e)
				{									
					// Popup triggers arrive on press on some platforms and on release on others,
					// so both paths reach mouseReleased. The hit test below runs later, so that
					// popup acts on the selection made before this press.
					if(e.isPopupTrigger())
					{						
						mouseReleased(e);
					}
					
					// A press anywhere in the pane closes the open text editor and keeps its text
					// as the first custom text.
					if(m_EditorPaneOpen)
					{
						if(e.getSource()!=m_EditorDialog)
						{
							if(m_EditorSelected!=null && m_EditorSelected.m_CustomTexts!=null && m_EditorPane!=null)
								m_EditorSelected.m_CustomTexts[0]=m_EditorPane.getText();
								
							m_EditorPaneOpen=false;
							m_EditorDialog.dispose();
							repaint();
						}
					}
					
					if(!SwingUtilities.isLeftMouseButton(e))
						return;
					
					m_MouseX=e.getX()-m_TranslateX;
					m_MouseY=e.getY()-m_TranslateY;
					
					// A held corner handle selects its object even where the handle lies outside
					// the hit rectangle.
					if(m_UnderMouse!=null && m_UnderMouse.m_CurResizeDir!=0)
					{
						m_Selected=m_UnderMouse;
					}
					else
					{
						m_Selected=null;
						// There is no break, so the last match in m_Layout wins. That is the
						// frontmost object, since bring to front appends at the end.
						for(LayoutObject o:m_Layout)
						{
							if(!o.m_Editable)
								continue;
														
							double width=o.m_Width*m_Scale;
							double heigth=o.m_Height*m_Scale;
							
							// In crop mode the hit area covers the whole image, not just the crop.
							if(o.m_CropMode)
							{
								width=o.m_PixelSize_mm * o.m_Image.getWidth() * o.m_Scale * m_Scale;
								heigth=o.m_PixelSize_mm * o.m_Image.getHeight() * o.m_Scale * m_Scale;
							}

							double x=o.m_X*m_Scale;
							double y=o.m_Y*m_Scale;
							double bh=o.m_BorderHeight*m_Scale;
							double bw=o.m_BorderWidth*m_Scale;
							// The hit area grows by the border on every side.
							Rectangle r=new Rectangle((int)(x-bw),(int)(y-bh),(int)(width+2*bw),(int)(heigth+2*bh));
							if(r.contains(m_MouseX,m_MouseY))
							{						
								m_Selected=o;
							}
						}
					}
					
					setSelected();
				}
				
				public void mouseClicked(MouseEvent e)
				{
					if(!SwingUtilities.isLeftMouseButton(e))
						return;
					
					// A double click on the selected text box opens text editing instead of the
					// normal handling.
					if(e.getClickCount()>1)
					{
						if(m_UnderMouse!=null)
						{
							if(m_Selected!=null && m_Selected==m_UnderMouse)
							{							
								if(m_Selected.m_PureTextBox)
								{
									editTextBoxText();
									return;
								}
							}
						}						
					}
					
					if(m_EditorPaneOpen)
					{
						if(e.getSource()!=m_EditorDialog)
						{
							m_EditorSelected.m_CustomTexts[0]=m_EditorPane.getText();
							m_EditorPaneOpen=false;
							m_EditorDialog.dispose();
							repaint();
						}
					}
				}
			});
			
			addMouseMotionListener(new MouseMotionAdapter()
			{
				public void	mouseDragged(MouseEvent e)
				{											
					if(m_Selected!=null && !m_Selected.m_CropMode && m_Selected.m_CurResizeDir==0)
					{
						// A negative X means the drag has left the pane across its left edge, so
						// the page thumbnail list is hit-tested. Control chooses copy over move.
						if(m_Dragging && e.getX()<0)
						{
							m_PagesPanel.setCursor(ResImg.getCursor(e.isControlDown()?"c_drag_copy.png":"c_drag_move.png"));
							
							Point cp=new Point(e.getPoint());							
							cp=SwingUtilities.convertPoint(EditorPane.this, cp, ImgPrintEditor.this.m_PageThumbnails);
							int offy=m_PageScroll.getVerticalScrollBar().getValue();						

							// The point is shifted by the scroll offset before locationToIndex.
							Point py=new Point(e.getPoint());
							py.y+=offy;
							
							int index=ImgPrintEditor.this.m_PageThumbnails.locationToIndex(py);
							
							if((index>=0)&&(ImgPrintEditor.this.m_PageThumbnails.getModel().getSize())>0)
							{
								String text=(e.isControlDown()?ResImg.L_PRINT_EDITOR_COPY_TO_PAGE:
									                           ResImg.L_PRINT_EDITOR_SEND_TO_PAGE)+
									                           " "+(index+1);																								
								if(m_Pop==null)
									ImgPrintEditor.this.m_Pop=new HelpPopup(text);
								else
									m_Pop.setText(text);
								
								Rectangle r=ImgPrintEditor.this.m_PageThumbnails.getCellBounds(index,index);
								
								// Keeps the hint at the top of the visible area when the target
								// cell is scrolled partly out of view.
								if(r.y<offy)
									r.y=offy;
								
								m_Pop.show(ImgPrintEditor.this.m_PageThumbnails,r.x+15,r.y+3);
								
								m_Dropping=true;
								
								if(e.isControlDown())
									m_CopyDropping=true;
								else
									m_CopyDropping=false;
								
								m_DropPage=index;
								
								// While over the page list the object stays at its drag-start
								// position, which is also where it lands on the target page.
								m_Selected.m_X=m_DragObjectX;
								m_Selected.m_Y=m_DragObjectY;
								
								repaint();
								
								return;
							}
							else
								m_Dropping=false;
							
							m_CopyDropping=false;
						}
					}
					
					if(m_Selected!=null && !m_Selected.m_CropMode && m_Selected.m_CurResizeDir==0)
					{
						// Coming back into the pane cancels the pending drop.
						if(m_Dropping && ImgPrintEditor.this.m_Pop!=null && e.getX()>=0)
						{
							ImgPrintEditor.this.m_Pop.setVisible(false);
							ImgPrintEditor.this.m_Pop=null;
							m_Dropping=false;
						}						
					}
					
					m_MouseX=e.getX()-m_TranslateX;
					m_MouseY=e.getY()-m_TranslateY;
					
					if(m_Selected!=null)
					{
						if(!m_Dragging)
						{
							m_DragObjectX=m_Selected.m_X;
							m_DragObjectY=m_Selected.m_Y;
							m_DragObjectWidth=m_Selected.m_Width;
							m_DragObjectHeight=m_Selected.m_Height;
							m_DragScale=m_Selected.m_Scale;
							m_Dragging=true;
						}						

						// Deltas run from the current mouse back to the drag start, so dragging
						// right or down gives negative values and X = start - delta follows the
						// mouse. Example: 20 px to the right at m_Scale 2 gives deltaxo -10, so X
						// grows by 10 mm.
						int deltax=m_DragStartX-m_MouseX;
						int deltay=m_DragStartY-m_MouseY;
						double deltaxo=deltax/m_Scale;
						double deltayo=deltay/m_Scale;

						
						if(!m_Selected.m_CropMode)
						{
							// The codes come from mouseMoved: 4 lower left, 5 lower right, 6 upper
							// left, 7 upper right. The sign flips make a positive delta mean the
							// box grows, whichever corner is held.
							if(m_Selected.m_CurResizeDir>0)
							{
								if(m_Selected.m_CurResizeDir==7)
									deltaxo=-deltaxo;
								
								if(m_Selected.m_CurResizeDir==5)
								{
									deltayo=-deltayo;
									deltaxo=-deltaxo;
								}
								
								if(m_Selected.m_CurResizeDir==4)
									deltayo=-deltayo;
								
								// Images keep their aspect ratio by averaging both deltas; text
								// boxes resize each axis on its own.
								if(!m_Selected.m_PureTextBox)
								{
									deltaxo=((deltaxo+deltayo)/2.0);
									deltayo=deltaxo;
								}
							}
							
							m_Selected.m_X=m_DragObjectX-deltaxo;
							m_Selected.m_Y=m_DragObjectY-deltayo;
							
							if(m_Selected.m_CurResizeDir==0)
								m_Selected.checkPosition(m_Layout);
							
							// Taken again from the position actually set, so any change made by
							// checkPosition also reaches the scale and size below.
							deltaxo=m_DragObjectX-m_Selected.m_X;
							deltayo=m_DragObjectY-m_Selected.m_Y;
						}
						
						
						if(m_Selected.m_CropMode && !m_Selected.m_ExistingCrop)
						{
							double imagex=m_Selected.m_X*m_Scale;
							double imagey=m_Selected.m_Y*m_Scale;

							// A new crop is drawn from the press point to the mouse in any
							// direction; lower and higher sort the two corners.
							int lowerx=m_DragStartX;
							int higherx=m_MouseX;
							
							if(m_MouseX<lowerx)
							{
								lowerx=m_MouseX;
								higherx=m_DragStartX;
							}
							
							int lowery=m_DragStartY;
							int highery=m_MouseY;
							
							if(m_MouseY<lowery)
							{
								lowery=m_MouseY;
								highery=m_DragStartY;
							}
							
							// Screen pixels become image pixels by dividing by pixel size, object
							// scale and view scale. Example: 0.1 mm, scale 2 and m_Scale 3 give
							// 0.6 screen px per image px, so 60 px into the image is image pixel
							// 100.
							double newx=(lowerx-imagex)/(m_Selected.m_PixelSize_mm*m_Selected.m_Scale*m_Scale);
							double newy=(lowery-imagey)/(m_Selected.m_PixelSize_mm*m_Selected.m_Scale*m_Scale);
							double newwidth=(higherx-imagex)/(m_Selected.m_PixelSize_mm*m_Selected.m_Scale*m_Scale);
							double newheight=(highery-imagey)/(m_Selected.m_PixelSize_mm*m_Selected.m_Scale*m_Scale);
							
							newwidth-=newx;
							newheight-=newy;
							
							// These clamps keep a crop at least 1 px wide and fully inside the
							// image, with its origin at most 2 px short of the far edge.
							if(newx<0)
								newx=0;
							
							if(newx>m_Selected.m_Image.getWidth()-2)
								newx=m_Selected.m_Image.getWidth()-2;
							
							if(newy<0)
								newy=0;
							
							if(newy>m_Selected.m_Image.getHeight()-2)
								newy=m_Selected.m_Image.getHeight()-2;
							
							if(newwidth<1)
								newwidth=1;
							
							if(newwidth>m_Selected.m_Image.getWidth())
								newwidth=m_Selected.m_Image.getWidth();
							
							if(newwidth+newx>m_Selected.m_Image.getWidth())
								newwidth=m_Selected.m_Image.getWidth()-newx;
							
							if(newheight<1)
								newheight=1;
							
							if(newheight>m_Selected.m_Image.getHeight())
								newheight=m_Selected.m_Image.getHeight();
							
							if(newheight+newy>m_Selected.m_Image.getHeight())
								newheight=m_Selected.m_Image.getHeight()-newy;
							
							m_Selected.m_CropRec.x=newx;
							m_Selected.m_CropRec.y=newy;
							m_Selected.m_CropRec.width=newwidth;
							m_Selected.m_CropRec.height=newheight;
						}
												
						if(m_Selected.m_CurResizeDir>0 && m_Selected.m_CropMode && m_Selected.m_ExistingCrop)
						{
							double imagex=m_Selected.m_X*m_Scale;
							double imagey=m_Selected.m_Y*m_Scale;

							double oldx=m_Selected.m_CropRec.x;
							double oldy=m_Selected.m_CropRec.y;
							double newx=oldx;
							double newy=oldy;
							double newwidth=m_Selected.m_CropRec.width;
							double newheight=m_Selected.m_CropRec.height;

							// Corners of an existing crop: left and upper handles move that edge
							// and shrink the size by the same amount. Right and lower handles set
							// the far edge, which is held at least 2 image px from the image
							// origin.
							switch(m_Selected.m_CurResizeDir)
							{
							case 4: //Lower Left
								newx=(m_MouseX-imagex)/(m_Selected.m_PixelSize_mm*m_Selected.m_Scale*m_Scale);
								
								if(newx<0)
									newx=0;
								
								if(newx>m_Selected.m_Image.getWidth()-2)
									newx=m_Selected.m_Image.getWidth()-2;
								
								newy=(m_MouseY-imagey)/(m_Selected.m_PixelSize_mm*m_Selected.m_Scale*m_Scale);
								
								if(newy<0)
									newy=0;
								
								if(newy>m_Selected.m_Image.getHeight()-2)
									newy=m_Selected.m_Image.getHeight()-2;
								
								newwidth=m_Selected.m_CropRec.width-(newx-oldx);
								
								if(newwidth<1)
									newwidth=1;
								
								if(newwidth>m_Selected.m_Image.getWidth())
										newwidth=m_Selected.m_Image.getWidth();

								// Height runs from the unchanged top to the mouse; newy goes back
								// to oldy below, so only the left edge and the bottom move.
								newheight=(newy-oldy);
								
								if(newheight<1)
									newheight=1;
								
								if(newheight>m_Selected.m_Image.getHeight())
									newheight=m_Selected.m_Image.getHeight();

								newy=oldy;
								
								break;
							case 5: //Lower Right
								newx=(m_MouseX-imagex)/(m_Selected.m_PixelSize_mm*m_Selected.m_Scale*m_Scale);
								
								if(newx<2)
									newx=2;
								
								if(newx>m_Selected.m_Image.getWidth())
									newx=m_Selected.m_Image.getWidth();
								
								newy=(m_MouseY-imagey)/(m_Selected.m_PixelSize_mm*m_Selected.m_Scale*m_Scale);
								
								if(newy<2)
									newy=2;
								
								if(newy>m_Selected.m_Image.getHeight())
									newy=m_Selected.m_Image.getHeight();
								
								newwidth=(newx-oldx);
								
								if(newwidth<1)
									newwidth=1;
								
								if(newwidth>m_Selected.m_Image.getWidth())
										newwidth=m_Selected.m_Image.getWidth();

								newheight=(newy-oldy);
								
								if(newheight<1)
									newheight=1;
								
								if(newheight>m_Selected.m_Image.getHeight())
									newheight=m_Selected.m_Image.getHeight();

								newx=oldx;
								newy=oldy;
								break;
							case 6: //Upper Left
								newx=(m_MouseX-imagex)/(m_Selected.m_PixelSize_mm*m_Selected.m_Scale*m_Scale);
								
								if(newx<0)
									newx=0;
								
								if(newx>m_Selected.m_Image.getWidth()-2)
									newx=m_Selected.m_Image.getWidth()-2;
								
								newy=(m_MouseY-imagey)/(m_Selected.m_PixelSize_mm*m_Selected.m_Scale*m_Scale);
								
								if(newy<0)
									newy=0;
								
								if(newy>m_Selected.m_Image.getHeight()-2)
									newy=m_Selected.m_Image.getHeight()-2;
								
								newwidth=m_Selected.m_CropRec.width-(newx-oldx);
								
								if(newwidth<1)
									newwidth=1;
								
								if(newwidth>m_Selected.m_Image.getWidth())
										newwidth=m_Selected.m_Image.getWidth();

								newheight=m_Selected.m_CropRec.height-(newy-oldy);
								
								if(newheight<1)
									newheight=1;
								
								if(newheight>m_Selected.m_Image.getHeight())
									newheight=m_Selected.m_Image.getHeight();

								break;
							case 7: //Upper Right
								newx=(m_MouseX-imagex)/(m_Selected.m_PixelSize_mm*m_Selected.m_Scale*m_Scale);
								
								if(newx<2)
									newx=2;
								
								if(newx>m_Selected.m_Image.getWidth())
									newx=m_Selected.m_Image.getWidth();
								
								newy=(m_MouseY-imagey)/(m_Selected.m_PixelSize_mm*m_Selected.m_Scale*m_Scale);
								
								if(newy<2)
									newy=2;
								
								if(newy>m_Selected.m_Image.getHeight())
									newy=m_Selected.m_Image.getHeight();
								
								newwidth=(newx-oldx);
								
								if(newwidth<1)
									newwidth=1;
								
								if(newwidth>m_Selected.m_Image.getWidth())
										newwidth=m_Selected.m_Image.getWidth();

								newheight=m_Selected.m_CropRec.height-(newy-oldy);
								
								if(newheight<1)
									newheight=1;
								
								if(newheight>m_Selected.m_Image.getHeight())
									newheight=m_Selected.m_Image.getHeight();

								newx=oldx;
								break;								
							}
						
							m_Selected.m_CropRec.x=newx;
							m_Selected.m_CropRec.y=newy;
							m_Selected.m_CropRec.width=newwidth;
							m_Selected.m_CropRec.height=newheight;				
						}
						
						double scale2=0;
						double scale3=0;
						
						double origscale=m_Selected.m_Scale;
						
						if(m_Selected.m_CurResizeDir>0 && !m_Selected.m_CropMode && m_Selected.m_ScaleWithBox)
						{					
							double width,height;
							
							if(m_Selected.m_CropRec!=null)
							{
								width=m_Selected.m_PixelSize_mm*m_Selected.m_CropRec.getWidth();
								height=m_Selected.m_PixelSize_mm*m_Selected.m_CropRec.getHeight();
							}
							else
							{
								width=m_Selected.m_Width;
								height=m_Selected.m_Height;
							}
							
							double wb=width*m_DragScale;
							double hb=height*m_DragScale;
							
							// The new scale is the size at drag start plus the growth, over the
							// base size. Example: base width 100 mm, drag scale 1.5 and deltaxo 30
							// give (30 + 150) / 100 = 1.8.
							scale2=(deltaxo+wb)/width;
							scale3=(deltayo+hb)/height;
							double scale4=(scale2+scale3)/2.0;
							
							// Scale is kept within 0.1 to 50.
							if(scale4<0.1)
								scale4=0.1;
							
							if(scale4>50)
								scale4=50;
							
							m_Selected.m_Scale=scale4;
							
							if(!m_Selected.m_PureTextBox)
							{
								scale2=scale4;
								scale3=scale4;
							}							

								// Keeps the corner opposite the handle fixed: the top edge for
								// lower handles and the right edge for left handles, both taken
								// from the geometry at drag start.
								switch(m_Selected.m_CurResizeDir)
								{
								case 4: //Lower Left
									m_Selected.m_Y+=m_DragObjectY-m_Selected.m_Y;
									m_Selected.m_X+=(m_DragObjectX+width * m_DragScale)-(m_Selected.m_X+width * scale2);
									break;
								case 5: //Lower Right
									m_Selected.m_Y+=m_DragObjectY-m_Selected.m_Y;
									m_Selected.m_X+=m_DragObjectX-m_Selected.m_X;
									break;
								case 6: //Upper Left
									m_Selected.m_Y+=(m_DragObjectY+height * m_DragScale)-(m_Selected.m_Y+height * scale3);
									m_Selected.m_X+=(m_DragObjectX+width * m_DragScale)-(m_Selected.m_X+width * scale2);
									break;
								case 7:	//Upper Right
									m_Selected.m_Y+=(m_DragObjectY+height * m_DragScale)-(m_Selected.m_Y+height * scale3);
									m_Selected.m_X+=m_DragObjectX-m_Selected.m_X;
									break;
								}

							
							}
						else if(!m_Selected.m_CropMode)
						{
							setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
						}
						
						// Objects that do not scale with their box never change scale through a
						// drag.
						if(!m_Selected.m_ScaleWithBox)
							m_Selected.m_Scale=origscale;
						
						// Every field and combo write below sits between removeActionListeners and
						// addActionListeners; new writes belong inside this pair.
						removeActionListeners();
						DecimalFormat df=new DecimalFormat("0.00");
						m_XField.setText(df.format(m_Selected.m_X));
						m_YField.setText(df.format(m_Selected.m_Y));
						
						if(m_Selected.m_CurResizeDir>0 && !m_Selected.m_CropMode && m_Selected.m_PureTextBox)
						{							
							// Text boxes take their size straight from the drag, at scale 1, and
							// are never smaller than 10 mm on a side.
							m_Selected.m_Width=m_DragObjectWidth+deltaxo;
							m_Selected.m_Height=m_DragObjectHeight+deltayo;	
							
							m_Selected.m_Scale=1;
							
							if(m_Selected.m_Width<10)
								m_Selected.m_Width=10;
							
							if(m_Selected.m_Height<10)
								m_Selected.m_Height=10;							
						}
						

						// For images the size is always crop or image pixels times pixel size and
						// scale, overriding any size set above.
						if(m_Selected.m_CropRec!=null)
						{
							m_Selected.m_Width=m_Selected.m_PixelSize_mm*m_Selected.m_CropRec.getWidth()* m_Selected.m_Scale;
							m_Selected.m_Height=m_Selected.m_PixelSize_mm*m_Selected.m_CropRec.getHeight()* m_Selected.m_Scale;
						}
						else if(m_Selected.m_Image!=null)
						{
							m_Selected.m_Width=m_Selected.m_PixelSize_mm*m_Selected.m_Image.getWidth()* m_Selected.m_Scale;
							m_Selected.m_Height=m_Selected.m_PixelSize_mm*m_Selected.m_Image.getHeight()* m_Selected.m_Scale;
						}
						
						m_WField.setText(df.format(m_Selected.m_Width));
						m_HField.setText(df.format(m_Selected.m_Height));
						
						m_ScaleCombo.setSelectedItem(df.format(m_Selected.m_Scale));
												
						addActionListeners();
					}
									
					repaint();
				}
				
				// Plain motion resets the drag origin. mouseDragged never moves m_DragStartX/Y, so
				// a drag is measured from the last position before the button went down.
				public void	mouseMoved(MouseEvent e)
				{
					m_MouseX=e.getX()-m_TranslateX;
					m_MouseY=e.getY()-m_TranslateY;
					m_DragStartX=m_MouseX;
					m_DragStartY=m_MouseY;
					
					// With m_Dragging cleared, the next drag event captures the object's starting
					// geometry anew.
					m_Dragging=false;
					m_Dropping=false;
					m_UnderMouse=null;
					
					for(LayoutObject o:m_Layout)
					{
						if(!o.m_Editable)
							continue;
						
						// Objects that neither scale with their box nor are in crop mode get no
						// handles and never become m_UnderMouse.
						if(!o.m_ScaleWithBox && !o.m_CropMode)
							continue;
						
						double width=o.m_Width*m_Scale;
						double height=o.m_Height*m_Scale;
						
						double x=o.m_X*m_Scale;
						double y=o.m_Y*m_Scale;
						
						Rectangle cropr=new Rectangle();
						
						if(o.m_CropRec!=null && o.m_CropMode)
						{
							cropr.x=(int)(o.m_CropRec.x*o.m_PixelSize_mm*o.m_Scale*m_Scale+x);
							cropr.y=(int)(o.m_CropRec.y*o.m_PixelSize_mm*o.m_Scale*m_Scale+y);
							cropr.width=(int)(o.m_CropRec.width*o.m_PixelSize_mm*o.m_Scale*m_Scale);
							cropr.height=(int)(o.m_CropRec.height*o.m_PixelSize_mm*o.m_Scale*m_Scale);
						}
						
						Rectangle r=null;
						
						r=new Rectangle((int)x,(int)y,(int)width,(int)height);
						
						if(r.contains(m_MouseX,m_MouseY))
						{						
							m_UnderMouse=o;
						}
						
						// Reset before the corner tests, so a direction from earlier is not kept
						// once the mouse leaves the handle.
						o.m_CurResizeDir=0;
						
						// Handles are 20 x 20 px squares centred on each corner, on the crop
						// rectangle in crop mode and on the object otherwise. They are tested
						// upper left, lower left, upper right, lower right, and the first hit
						// wins.
						if(o.m_CropMode)
							r=new Rectangle((int)cropr.x-10,(int)cropr.y-10,20,20);
						else
							r=new Rectangle((int)x-10,(int)y-10,20,20);
						
						if(r.contains(m_MouseX,m_MouseY))
						{						
							m_UnderMouse=o;
							setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
							
							m_UnderMouse.m_CurResizeDir=6;
							break;
						}
						
						if(o.m_CropMode)
							r=new Rectangle((int)cropr.x-10,(int)(cropr.y+cropr.height)-10,20,20);
						else
							r=new Rectangle((int)x-10,(int)(y+height-10),20,20);
						
						if(r.contains(m_MouseX,m_MouseY))
						{						
							m_UnderMouse=o;
							setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
							m_UnderMouse.m_CurResizeDir=4;
							break;
						}

						if(o.m_CropMode)
							r=new Rectangle((int)(cropr.x+cropr.width)-10,(int)cropr.y-10,20,20);
						else						
							r=new Rectangle((int)(x+width-10),(int)(y-10),20,20);
						
						if(r.contains(m_MouseX,m_MouseY))
						{						
							m_UnderMouse=o;
							setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
							m_UnderMouse.m_CurResizeDir=7;
							break;
						}
						
						if(o.m_CropMode)
							r=new Rectangle((int)(cropr.x+cropr.width)-10,(int)(cropr.y+cropr.height)-10,20,20);
						else						
							r=new Rectangle((int)(x+width-10),(int)(y+height-10),20,20);
						
						if(r.contains(m_MouseX,m_MouseY))
						{						
							m_UnderMouse=o;
							setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
							m_UnderMouse.m_CurResizeDir=5;
							break;
						}
					}
					
					if(m_UnderMouse==null || m_UnderMouse.m_CurResizeDir==0)
						setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
							
					repaint();
				}
		
				
			});
		}
		
		
	}
	
	
}
