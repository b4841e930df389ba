package renvitec.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.DecimalFormat;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.TableModelListener;
import belsatec.res.img.ResImg;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import sytavio.ui.MenuViewItem;
import ralradex.res.RxText;

/**
 * The print editor dialog. The inner editor pane draws and edits the selected
 * layout object and pushes its values into the property controls.
 */
public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener, IPrintImage
{
	private RxTextField							m_XField, m_YField, m_WField, m_HField;
	private RxTextField							m_BorderWField, m_BorderHField, m_BorderRField;

	private FontSelectorPane					ofont;

	private AbstractButton						m_ButtonCrop;
	private AbstractButton						m_ButtonShowAnnotations;
	private AbstractButton						m_ButtonShowMeasurements;

	boolean										m_SelectPosForAll	= true;

	private JLabel								m_ObjectLabel;

	TextPositionSelection						m_TextPositionPane;

	JLabel										m_NotCalibratedLabel;

	JPanel										m_InnerProperties;

	LayoutObject								m_Selected;

	JComboBox									m_ScaleCombo;
	JCheckBox									snapToEdges;
	JCheckBox									snapToObjects;
	JCheckBox									scaleWithBox;

	protected EditorPane						editorPane;
	protected EditorPane						editorPane3;

	JSlider										m_AlphaSlider;
	JLabel										m_AlphaLabel;

	JPanel										bgcolor;
	JPanel										fgcolor;

	JTable										m_ContentTable;
	JCheckBox									m_SetForAll;
	JCheckBox									m_ShowTextBox;
	ContentTablePanel							m_ContentPanel;

	class EditorPane extends JPanel implements TableModelListener
	{
		volatile boolean	m_Printing;
		double				m_Scale;
		int					m_TranslateX;
		int					m_TranslateY;

		boolean				m_EditorPaneOpen	= false;
		JDialog				m_EditorDialog;
		JTextArea			m_EditorArea;
		LayoutObject		m_EditorSelected;

		private void editTextBoxText()
		{
			// Non-modal, so setVisible below returns at once and the edit is finished later by the
			// focus and key listeners, which read the fields assigned after it.
			final JDialog d = new JDialog(ImgPrintEditor.this, false);
			d.setUndecorated(true);
			// Kept so Escape can put back the text the box had when editing started.
			final String oldtext = new String(m_Selected.m_CustomTexts[0]);
			final JTextArea jta = new JTextArea(m_Selected.m_CustomTexts[0]);
			jta.setSelectionStart(0);
			jta.setSelectionEnd(m_Selected.m_CustomTexts[0].length());

			jta.setLineWrap(true);
			jta.setWrapStyleWord(true);

			final Border inner = BorderFactory.createMatteBorder(0, 3, 0, 3, Color.WHITE);
			final Border outer = BorderFactory.createLineBorder(Color.BLACK);
			final Border b = BorderFactory.createCompoundBorder(outer, inner);
			jta.setBorder(b);

			final int width = m_Selected.m_TopRight.x - m_Selected.m_TopLeft.x;
			// Box height is taken from the bottom-left and top-right corners; both fields must
			// hold the current box geometry.
			final int height = m_Selected.m_BottomLeft.y - m_Selected.m_TopRight.y;

			jta.setPreferredSize(new Dimension(width, height));
			jta.setFont(m_Selected.m_DisplayFont);
			d.add(jta);
			d.pack();

			// The box corner is in layout coordinates; adding the pane translation and converting
			// to screen places the undecorated dialog exactly over the box.
			final Point p = new Point(m_Selected.m_TopLeft);
			p.x += m_TranslateX;
			p.y += m_TranslateY;

			SwingUtilities.convertPointToScreen(p, editorPane);
			d.setLocation(p);

			m_EditorPaneOpen = true;
			d.setVisible(true);
			m_EditorDialog = d;
			m_EditorArea = jta;
			// The object being edited is captured here because m_Selected may change while the
			// dialog is open; closing selects this object again.
			m_EditorSelected = m_Selected;

			// While the text is edited, the property controls are hidden and the image buttons
			// disabled; setSelected on close restores them.
			m_InnerProperties.setVisible(false);
			m_NotCalibratedLabel.setVisible(false);
			m_ObjectLabel.setText("(" + ResImg.L_PRINT_EDITOR_EDIT_FREE_TEXT + ")");

			m_ButtonCrop.setEnabled(false);
			m_ButtonShowAnnotations.setEnabled(false);
			m_ButtonShowMeasurements.setEnabled(false);

			jta.addFocusListener(new FocusListener()
			{
				@Override
				public void focusLost(final FocusEvent fe)
				{
					// Only the first close commits; Escape clears the flag before disposing, so
					// the focus loss caused by dispose does not overwrite the restored text.
					if (m_EditorPaneOpen)
					{
						m_EditorSelected.m_CustomTexts[0] = m_EditorArea.getText();
						m_Selected = m_EditorSelected;
						editorPane.setSelected();
						m_EditorPaneOpen = false;
						repaint();
						m_EditorDialog.dispose();
					}
				}

				@Override
				public void focusGained(final FocusEvent fe)
				{
				}
			});

			jta.addKeyListener(new KeyListener()
			{
				@Override
				public void keyTyped(final KeyEvent ke)
				{
				}

				@Override
				public void keyReleased(final KeyEvent ke)
				{
				}

				@Override
				public void keyPressed(final KeyEvent ke)
				{
					// Escape restores the previous text
					if (ke.getKeyCode() == 27)
					{
						m_EditorSelected.m_CustomTexts[0] = oldtext;
						// Must be cleared before dispose, otherwise focusLost would store the
						// typed text over the restored one.
						m_EditorPaneOpen = false;
						m_EditorDialog.dispose();
						m_Selected = m_EditorSelected;
						editorPane.setSelected();
						repaint();
					}
				}
			});
		}

		public void setSelected()
		{
			if (m_Selected != null)
			{
				if (m_Selected.m_Image != null)
				{
					if (m_Selected.m_CropRec != null)
					{
						// Size in mm is pixel size in mm times pixel count times scale, e.g. 0.1
						// mm × 1000 px × 0.5 = 50 mm; a crop rectangle replaces the full image
						// size.
						m_Selected.m_Width = m_Selected.m_PixelSize_mm * m_Selected.m_CropRec.getWidth() * m_Selected.m_Scale;
						m_Selected.m_Height = m_Selected.m_PixelSize_mm * m_Selected.m_CropRec.getHeight() * m_Selected.m_Scale;
					}
					else
					{
						m_Selected.m_Width = m_Selected.m_PixelSize_mm * m_Selected.m_Image.getWidth() * m_Selected.m_Scale;
						m_Selected.m_Height = m_Selected.m_PixelSize_mm * m_Selected.m_Image.getHeight() * m_Selected.m_Scale;
					}
					m_ObjectLabel.setText(MenuViewItem.formImageRefString(m_Selected.m_Image.getCImage()).toUpperCase());
				}
				else
				{
					// Image type 0 is labelled as a text box as well.
					if (m_Selected.m_PureTextBox || m_Selected.m_ImageType == 0) m_ObjectLabel.setText(ResImg.L_PRINT_EDITOR_TEXTBOX);
					else m_ObjectLabel.setText(getImageRefText(m_Selected));
				}

				resetContentTable();

				// Check if all text boxes have the same position, choose
				// editing mode
				boolean allsamepos = true;
				// With no text box positions, the position stays 0 and all are treated as the
				// same.
				int spos = 0;
				if (m_Selected.m_TextBoxPos != null && m_Selected.m_TextBoxPos.length > 0) spos = m_Selected.m_TextBoxPos[0];
				for (int i = 1; i < m_Selected.m_TextBoxPos.length; i++)
				{
					if (m_Selected.m_TextBoxPos[i] != spos)
					{
						allsamepos = false;
						break;
					}
				}

				if (allsamepos)
				{
					m_SetForAll.setSelected(true);
					m_SelectPosForAll = true;
				}
				else
				{
					m_SetForAll.setSelected(false);
					m_SelectPosForAll = false;
				}

				m_TextPositionPane.setPosition(spos);
				// Ensures a content row is always selected once an object is chosen.
				if (m_ContentTable.getSelectedRow() < 0) m_ContentTable.getSelectionModel().setSelectionInterval(0, 0);

				snapToEdges.setSelected(m_Selected.m_SnapToEdges);
				snapToObjects.setSelected(m_Selected.m_SnapToObjects);
				scaleWithBox.setSelected(m_Selected.m_ScaleWithBox);

				// Alpha is stored as 0..1 and shown as a percentage, e.g. 0.35 gives 35.
				m_AlphaSlider.setValue((int) (m_Selected.m_TextBoxAlpha * 100.));
				m_AlphaLabel.setText((int) (m_Selected.m_TextBoxAlpha * 100.) + "%");

				m_ShowTextBox.setSelected(m_Selected.m_ShowTextBox);

				if (m_Selected.m_NotCalibrated) m_NotCalibratedLabel.setVisible(true);
				else m_NotCalibratedLabel.setVisible(false);

				ofont.setFontAndColors(m_Selected.m_Font, m_Selected.m_Background, m_Selected.m_Foreground);

				final DecimalFormat df = new DecimalFormat("0.00");

				m_ButtonShowMeasurements.setSelected(m_Selected.m_ShowMeasurements);
				m_ButtonShowAnnotations.setSelected(m_Selected.m_ShowAnnotations);

				// Listeners are detached while the controls are filled from the object, so these
				// programmatic changes are not handled as user edits.
				removeActionListeners();

				// The combo items must use the same two-decimal format, e.g. scale 1.5 selects
				// "1.50".
				m_ScaleCombo.setSelectedItem(df.format(m_Selected.m_Scale));

				m_XField.setDoubleValue(m_Selected.m_X);
				m_YField.setDoubleValue(m_Selected.m_Y);
				m_WField.setDoubleValue(m_Selected.m_Width);
				m_HField.setDoubleValue(m_Selected.m_Height);

				m_BorderWField.setDoubleValue(m_Selected.m_BorderWidth);
				m_BorderHField.setDoubleValue(m_Selected.m_BorderHeight);
				m_BorderRField.setDoubleValue(m_Selected.m_BorderRadius);

				bgcolor.setBackground(m_Selected.m_BorderFill);
				fgcolor.setBackground(m_Selected.m_BorderEdge);

				addActionListeners();

				if (m_Selected.m_Image != null)
				{
					m_ButtonCrop.setEnabled(true);
					m_ButtonShowAnnotations.setEnabled(true);
					m_ButtonShowMeasurements.setEnabled(true);
				}
				m_InnerProperties.setVisible(true);

				// A pure text box has one position, so set-for-all is forced on and the
				// per-content controls are disabled.
				if (m_Selected.m_PureTextBox)
				{
					m_ContentPanel.setVisible(false);
					m_SetForAll.setSelected(true);
					m_SelectPosForAll = true;
					m_SetForAll.setEnabled(false);
					m_ShowTextBox.setEnabled(false);
				}
				else
				{
					m_ContentPanel.setVisible(true);
					m_SetForAll.setEnabled(true);
					m_ShowTextBox.setEnabled(true);
				}
			}
			else
			{
				m_InnerProperties.setVisible(false);
				m_NotCalibratedLabel.setVisible(false);
				m_ObjectLabel.setText("(" + ResImg.L_PRINT_EDITOR_NO_IMAGE_SELECT + ")");
				m_ButtonCrop.setEnabled(false);
				m_ButtonShowAnnotations.setEnabled(false);
				m_ButtonShowMeasurements.setEnabled(false);
			}

			repaint();
		}

		@Override
		public void paintComponent(final Graphics g)
		{
			// Nothing is painted on screen while printing
			if (!editorPane.m_Printing && !editorPane3.m_Printing)
			{
				super.paintComponent(g);
				// A copy of the graphics is passed so changes made by paintInner do not leak into
				// the caller's context.
				paintInner(g.create());
			}
		}

		public volatile boolean m_Painting = false;

		public String getImageRefText(final LayoutObject o)
		{
			final String[] types =
			{ " ", RxText.L_PANORAMIC, RxText.L_CEPHALOMETRIC, RxText.L_INTRAORAL, RxText.L_PHOTO, RxText.L_CBCT, " " };

			// m_ImageType must be 0 to 6; 0 and 6 give a blank type name.
			String imageRefText = types[o.m_ImageType];
			if (o.m_ImageSubType > 0)
			{
				imageRefText += " " + snapshotTypeToString(o.m_ImageSubType) + " ";
			}
			return imageRefText.toUpperCase() + " " + ResImg.L_PRINT_EDITOR_SLOT;
		}
	}

}
