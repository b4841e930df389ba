package renvitec.ui;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.LinkedList;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.TableModelListener;
import belsatec.ui.IImgOverviewListener;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;
import renvitec.module.PrintModule;
import renvitec.module.XRayModule;

import vallanix.res.ResResource;

import cyrerex.LAFConstants;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.types.CStudyImage;
import sellemex.types.ImgContext;
import sellemex.types.ToothMask;

import solmetra.types.CPatient;

public final class ImgPrintEditor extends RxDialog implements IImgOverviewListener, IFontChangeListener, IPrintImage
  {
	private ImgContext m_ImgContext;
	private XRayModule m_Module;
	private CPatient m_CPatient;
	/**
	 * When true, a chosen text position applies to every text box of the selected object, not only
	 * the selected row.
	 */
	boolean m_SelectPosForAll = true;

	LinkedList<ImgPrintEditorPage> m_Pages = new LinkedList<ImgPrintEditorPage>();

	private int m_PageNumber;

	LayoutObject m_Selected;

	protected EditorPane editorPane;

	JTable m_ContentTable;

	ContentTablePanel m_ContentPanel;

	class EditorPane extends JPanel implements TableModelListener
      {
		volatile boolean m_Printing;

		double m_Scale;

		private void drawBorder(Graphics g, LayoutObject o, int ix, int iy, int iw, int ih)
        {
			// Nothing is drawn unless the border extends on at least one axis.
			if (o.m_BorderWidth <= 0.0 && o.m_BorderHeight <= 0.0)
				return;

			// Border sizes are in layout units; adding 0.5 rounds the scaled pixel value.
			int bw = (int) (o.m_BorderWidth * m_Scale + 0.5);
			int bh = (int) (o.m_BorderHeight * m_Scale + 0.5);
			int br = (int) (o.m_BorderRadius * m_Scale + 0.5);

			if (o.m_BorderFill != null)
            {
				g.setColor(o.m_BorderFill);
				// The fill extends bw and bh pixels beyond the image rectangle on each side.
				g.fillRoundRect(ix - bw, iy - bh, bw * 2 + iw, bh * 2 + ih, br, br);
            }

			if (o.m_BorderEdge != null)
            {
				double sw = 0.75 * m_Scale;
				if (m_Printing)
					((Graphics2D) g).setStroke(new BasicStroke((float) sw));
				else
					((Graphics2D) g).setStroke(new BasicStroke((float) sw));

				// inset the edge so the stroke stays inside the border area
				int bew = (int) (sw / 2.0 - 2.0 + 0.5);
				// At scale 10 the stroke is 7.5 wide and the inset is (int)(3.75 - 2 + 0.5) = 2.
				// At scale 1 the formula gives -1, which is clamped so the edge sits on the border
				// outline.
				if (bew < 0)
					bew = 0;

				g.setColor(o.m_BorderEdge);
				g.drawRoundRect(ix - bw + bew, iy - bh + bew, bw * 2 + iw - 2 * bew, bh * 2 + ih - 2 * bew, br, br);
            }
        }
      }

	/**
	 * Returns the DAP for a stack image (type 1). It uses the first positive value among images
	 * with the same stack UID (attribute 171), then among stack images of the same study.
	 * Non-stack images and failed lookups give 0.0.
	 */
	private double getStackDAP(CDecodedImage cdimage)
      {
		// Results are cached per image ID, including 0.0, so a failed search runs only once per
		// image.
		Double dap = (Double) m_StackDAPCache.get(cdimage.getImageID());
		if (dap == null)
		  {
			dap = new Double(0.0);

			// 1 = stack image
			if (cdimage.getImageType() == 1)
			  {
				// 171 = stack UID
				String stackUID = cdimage.getCImage().getStringAttrib(171);

				RxLogWriter.LOG.debug("Finding DAP for STACK:" + stackUID);

				if (stackUID != null)
				  {
					for (CDecodedImage tim : m_ImgContext.getImages())
					  {
						if (tim.getImageType() == 1)
						  {
							String tstackUID = tim.getCImage().getStringAttrib(171);

							if (stackUID.equals(tstackUID))
							  {
								// Numeric parameter 107 comes first; the text attribute 14 is
								// parsed only when it is not positive.
								dap = new Double(tim.getCImage().getDoubleParam(107));

								// The loop stops at the first positive value; otherwise a later
								// match overwrites dap.
								if (dap > 0)
									break;

								try
								  {

									String daps = tim.getCImage().getStringAttrib(14);

									if (daps != null)
										dap = new Double(Double.parseDouble(daps));

								  }

								catch (NumberFormatException exc)
                {
                }

								if (dap > 0)
									break;

							  }
						  }
					  }
				  }

				// try with the other stack images of the same study

				if (dap <= 0 && cdimage.getIsInStudy())
				  {
					// The study is identified by the first study image entry, and candidates are
					// compared by study ID.
					CStudyImage cs = (CStudyImage) cdimage.getCStudyImages().getFirst();

					for (CDecodedImage tim : m_ImgContext.getImages())
					  {
						if (tim.getImageType() == 1)
						  {
							CStudyImage tcs = (CStudyImage) tim.getCStudyImages().getFirst();

							if (tcs != null && tcs.getStudyImage().getStudyID() == cs.getStudyImage().getStudyID())
							  {
								dap = new Double(tim.getCImage().getDoubleParam(107));

								if (dap > 0)
									break;

								try
								  {

									String daps = tim.getCImage().getStringAttrib(14);

									if (daps != null)
										dap = new Double(Double.parseDouble(daps));

								  }

								catch (NumberFormatException exc)
                {
                }

								if (dap > 0)
									break;

							  }
						  }
					  }
				  }

			  }

			// Hashtable is synchronized, so the cache can be read while painting for print.
			m_StackDAPCache.put(cdimage.getImageID(), (Double) dap);

			return dap;

		  }

		else
			return dap.doubleValue();

      }

	private Hashtable<Integer, Double> m_StackDAPCache = new Hashtable<Integer, Double>();

	JPanel m_ToolsPanel;

	JPanel m_ToolBarPanel;

	PrintModule m_PrintModule;

	class TextPositionSelection extends JPanel
      {
		int m_Position;

		/**
		 * The index into this array is the position code stored in m_TextBoxPos. The 13 boxes
		 * surround the 81 by 57 preview drawn at (26, 20), and 12 is the centre.
		 */
		Rectangle[] m_PosRecs = { new Rectangle(0, 21, 26, 20), new Rectangle(27, 0, 26, 20), new Rectangle(27, 21, 26, 20),
		    new Rectangle(108, 21, 26, 20), new Rectangle(81, 21, 26, 20), new Rectangle(81, 0, 26, 20),
		    new Rectangle(108, 57, 26, 20), new Rectangle(81, 78, 26, 20),
		    new Rectangle(81, 57, 26, 20), new Rectangle(0, 57, 26, 20),
		    new Rectangle(27, 57, 26, 20), new Rectangle(27, 78, 26, 20), new Rectangle(54, 39, 26, 20) };

		public TextPositionSelection()
                {
			super();
			setBackground(new Color(0x37373C));
			addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent me)
            {
					// The first box containing the point wins. A click outside every box keeps the
					// previous position, but it is still applied below.
					for (int i = 0; i < m_PosRecs.length; i++)
            {
						if (m_PosRecs[i].contains(me.getPoint()))
            {
							m_Position = i;
							repaint();
							break;
            }
            }

					if (m_Selected != null)
            {
						// Either every text box of the selected object gets the position, or only
						// the box at the selected table row, whose index is used directly into
						// m_TextBoxPos.
						if (m_SelectPosForAll)
            {
							for (int i = 0; i < m_Selected.m_TextBoxPos.length; i++)
								m_Selected.m_TextBoxPos[i] = m_Position;
            }

						else
            {
							int selpos = m_ContentTable.getSelectedRow();
							if (selpos >= 0)
								m_Selected.m_TextBoxPos[selpos] = m_Position;
            }

						editorPane.repaint();
            }
            }
			});
                }

		public void setPosition(int pos)
                {
			m_Position = pos;
			repaint();
                }

		public Dimension getPreferredSize()
                {
			// Fixed size matches the box extents: 108 + 26 = 134 wide and 78 + 20 = 98 high.
			return new Dimension(134, 98);
                }

		public Dimension getMaximumSize()
                {
			return new Dimension(134, 98);
                }

		public Dimension getMinimumSize()
                {
			return new Dimension(134, 98);
                }

		public void paint(Graphics g)
                {
			super.paint(g);

			Graphics2D g2 = (Graphics2D) g;

			g.setColor(Color.GRAY);
			g.fillRect(26, 20, 81, 57);
			g.setColor(Color.WHITE);
			g.drawRect(26, 20, 81, 57);

			Composite oldcomposite = g2.getComposite();

			// The preview is drawn at half opacity so the position boxes painted over it at 0.85
			// stay readable.
			AlphaComposite composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);

			g2.setComposite(composite);

			if (m_Selected.m_ScreenImage != null)
				g2.drawImage(m_Selected.m_ScreenImage, 27, 21, 107, 77, 0, 0, m_Selected.m_ScreenImage.getWidth(null),
				    m_Selected.m_ScreenImage.getHeight(null), null);
			else
            {
				g.setColor(Color.DARK_GRAY);
				g.fillRect(27, 21, 79, 55);
            }

			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.85f));

			for (int i = 0; i < m_PosRecs.length; i++)
            {
				drawPosRect(g2, m_PosRecs[i], m_Position == i);
            }

			g2.setComposite(oldcomposite);
                }

		private void drawPosRect(Graphics2D g, Rectangle rec, boolean selected)
                {
			if (selected)
				g.setColor(Color.LIGHT_GRAY);
			else
				g.setColor(Color.GRAY);
			// Filled one pixel short so adjacent boxes keep a visible gap.
			g.fillRect(rec.x, rec.y, rec.width - 1, rec.height - 1);
			if (selected)
				g.setColor(LAFConstants.BACKGROUND);
			else
				g.setColor(Color.LIGHT_GRAY);
			if (selected)
            {
				// The selected box gets a 3-pixel inner frame and a 1-pixel black outline; the
				// caller's stroke is restored afterwards.
				Stroke st = g.getStroke();
				g.setStroke(new BasicStroke(3f));
				g.drawRect(rec.x + 1, rec.y + 1, rec.width - 3, rec.height - 3);
				g.setColor(Color.BLACK);
				g.setStroke(new BasicStroke(1f));
				g.drawRect(rec.x, rec.y, rec.width - 1, rec.height - 1);
				g.setStroke(st);
            }
                }
      }

	/**
	 * Splits dl into lines narrower than iw in the current font; a string already narrower is
	 * returned as one line. With word set, a line breaks at the first whitespace of the last gap,
	 * otherwise just before the character that reached iw. With 10-pixel characters and iw 30, "ab
	 * cd" becomes "ab" and "cd".
	 */
	private String[] lineWrap(String dl, Graphics g, int iw, boolean word)
                  {
			FontMetrics fm = g.getFontMetrics();

			int tw = fm.stringWidth(dl);

			if (tw >= iw)
                    {
				char[] chars = dl.toCharArray();

				int ii = 0;

				LinkedList<String> lines = new LinkedList<String>();

				int whitepoint = -1;

				int startpoint = 0;

				do
                      {
					if (ii > 0)
                          {
						tw = fm.stringWidth(dl.substring(startpoint, ii));

						if (tw >= iw)
                            {
							// whitepoint must be above 0, so a leading space never produces an
							// empty first line; without a gap the line is cut at ii even with word
							// set.
							if (whitepoint > 0 && word)
                              {
								lines.add(dl.substring(startpoint, whitepoint).trim());

								// Skip the single whitespace character at the break; further
								// whitespace stays at the start of the next line.
								startpoint = whitepoint + 1;

								whitepoint = -1;

                              }
							else
                              {
								lines.add(dl.substring(startpoint, ii));

								startpoint = ii;

                              }

                            }

                          }

					if (Character.isWhitespace(chars[ii]))
                          {
						if (ii < 1)
                            {

							whitepoint = ii;

                            }

						else
                            {

							// Only the first character of a whitespace run becomes a break point,
							// so breaking drops the whole gap from the end of the line.
							if (!Character.isWhitespace(chars[ii - 1]))
                              {

								whitepoint = ii;

                              }

                            }

                          }

					ii++;

                        }

				while (ii < chars.length);

				// The remaining tail is added untrimmed.
				if (startpoint < chars.length)
                    {

					lines.add(dl.substring(startpoint, chars.length));

                    }

				return lines.toArray(new String[0]);

              }

			return new String[] { dl };

                  }

	private void resetContentTable()
                  {
			// The selected row is read before the model is replaced and reapplied by index
			// afterwards.
			int oldsel = m_ContentPanel.m_ContentTable.getSelectedRow();

			editorPane.m_TableModel = new ContentTableModel(m_Selected.m_TextBoxContents, m_Selected.m_TextBoxLineBreaks, m_Selected.m_CustomTexts);

			m_ContentPanel.setModel(editorPane.m_TableModel);

			// The new model must get the listener again, since the previous registration stays on
			// the discarded model.
			editorPane.m_TableModel.addTableModelListener(editorPane);

			if (oldsel >= 0)
				m_ContentPanel.m_ContentTable.getSelectionModel().setSelectionInterval(oldsel, oldsel);

			m_ContentPanel.setSelected(m_Selected);
                  }

	/**
	 * Appends the text for field code partype to curline and returns it. When the needed image,
	 * patient or value is missing, curline comes back unchanged.
	 */
	private String addPar(String curline, int partype, LayoutObject o)
                  {
			CDecodedImage cdimage = o.m_Image;
			CImage ci = (cdimage != null) ? cdimage.getCImage() : null;

			Double voltage = 0d;
			Double current = 0d;
			Double expTime = 0d;
			Double dap = 0d;

			if (ci != null)
                    {
				// target attribute (1003 = number of frames)
				@SuppressWarnings("deprecation")
        int m_NumFrames = (int) ci.getDoubleParam(1003);

				short tagVoltage = 0;
				short tagCurrent = 0;
				short tagExpTime = 0;

				// Images with 2 to 5 frames keep their exposure values in parameters 1100 to 1102;
				// all others use 100 to 102.
				if (m_NumFrames > 1 && m_NumFrames <= 5)
                      {
					tagVoltage = 1100;
					tagCurrent = 1101;
					tagExpTime = 1102;
                      }
				else
                      {
					tagVoltage = 100;
					tagCurrent = 101;
					tagExpTime = 102;
                      }

				voltage = new Double(ci.getDoubleParam(tagVoltage));
				current = new Double(ci.getDoubleParam(tagCurrent));
				expTime = new Double(ci.getDoubleParam(tagExpTime));
				dap = new Double(ci.getDoubleParam(107));

				// source Attribute
				try
                    {
					if (voltage < 0)
						voltage = new Double(Double.parseDouble(ci.getStringAttrib(11)));
                    }
				catch (Exception exc)
                    {
                    }

				try
                    {
					if (current < 0)
						current = new Double(Double.parseDouble(ci.getStringAttrib(12)));
                    }
				catch (Exception exc)
                    {
                    }

				try
                    {
					if (expTime < 0)
						expTime = new Double(Double.parseDouble(ci.getStringAttrib(13)));
                    }
				catch (Exception exc)
                    {
                    }

				try
                    {
					if (dap < 0)
						dap = new Double(Double.parseDouble(ci.getStringAttrib(14)));
                    }
				catch (Exception exc)
                    {
                    }
                    }

			DecimalFormat df = new DecimalFormat("0.0");
			DecimalFormat edf = new DecimalFormat("0.000");

			switch (partype)
                    {
				case 1: // image date
					if (cdimage != null)
						curline += RxTimeTools.formatDate(cdimage.getCImage().getImageInfo().getImageDate());
					break;
				case 2: // image time
					if (cdimage != null)
						curline += RxTimeTools.formatTime(cdimage.getCImage().getImageInfo().getImageTime());
					break;
				case 3: // voltage
					if (voltage <= 0)
						break;
					curline += df.format(voltage);
					break;
				case 4: // current
					if (current <= 0)
						break;
					curline += df.format(current);
					break;
				case 5: // exposure time
					if (expTime <= 0)
						break;
					// Short exposures keep three decimals, so 0.5 prints as "0.500" and 1.5 as
					// "1.5".
					if (expTime < 1.0)
						curline += edf.format(expTime);
					else
						curline += df.format(expTime);
					break;
				case 6: // dose area product
					// Only with an image is a non-positive DAP replaced by the stack lookup and
					// printed only if positive. Without an image dap stays 0 and "0.0" is
					// appended.
					if (dap <= 0 && cdimage != null)
                        {
						dap = getStackDAP(cdimage);
						if (dap > 0)
							curline += df.format(dap);
						break;
                        }
					curline += df.format(dap);
					break;
				case 7: // image size in percent
					if (cdimage != null)
						curline += (int) ((double) o.m_Scale * 100.0);
					break;
				case 8: // comments
					if (cdimage != null)
                        {
						String comments = cdimage.getCImage().getStringAttrib(2);
						if (comments != null && comments.length() > 0)
							curline += comments;
                        }
					break;
				case 9: // evaluation
					if (cdimage != null)
                        {
						String eval = cdimage.getEvaluationText();
						if (eval != null && eval.length() > 0)
							curline += eval;
                        }
					break;
				case 10: // diagnosis
					if (cdimage != null)
                        {
						String diag = cdimage.getCImage().getDiagnose();
						if (diag != null && diag.length() > 0)
							curline += diag;
                        }
					break;
				case 11: // patient name
					if (m_CPatient != null)
						curline += m_CPatient.getName(RxSettings.getGN(51, 0));
					else
						break;

					break;
				case 13: // patient date of birth
					if (m_CPatient != null)
						curline += m_CPatient.getBirthDate();
					else
						break;

					break;
				case 12: // patient id
					if (m_CPatient != null)
						curline += m_CPatient.getDispID(RxSettings.getGN(52, 0));
					else
						break;
					break;
				case 17: // width in mm
					if (o.m_CropRec != null)
						curline += df.format((double) o.m_CropRec.width * o.m_PixelSize_mm);
					break;
				case 18: // current date
					curline += RxTimeTools.formatDate(RxTimeTools.getDateInt());
					break;
				case 19: // current time
					curline += RxTimeTools.formatTime(RxTimeTools.getTimeInt());
					break;
				case 20: // patient age
					if (m_CPatient != null)
						curline += m_CPatient.getAge();
					else
						break;
					break;
				case 21: // patient gender
					if (m_CPatient != null)
                        {
						if (m_CPatient.getPerson().getGender() != null)
							curline += UITools.getTextForCode(m_CPatient.getPerson().getGender(), ResResource.GENDER_CODES,
							    ResResource.GENDER_STRINGS);
                        }
					else
						break;
					break;
				case 22: // accession number
					// A worklist entry takes precedence over the image's own accession attribute
					// 5.
					if (m_Module.m_WorklistEntry != null)
						curline += m_Module.m_WorklistEntry.getAccessionNumber();
					else if (cdimage != null)
                        {
						String acc = cdimage.getCImage().getStringAttrib(5);
						if (acc != null)
							return curline + acc;
                        }
					else
						break;
					break;
				case 23: // page number
					// m_PageNumber is zero-based, so the first page prints as 1.
					curline += (m_PageNumber + 1);
					break;
				case 24: // page count
					curline += m_Pages.size();
					break;
				case 25: // image type
					if (cdimage != null)
                        {
						int st = cdimage.getCImage().getIntAttrib(190);
						// Without a snapshot type (attribute 190 below 1), the image type indexes
						// the label array, where 0 gives a single space.
						if (st < 1)
                            {
							String[] types =
                              { " ", RxText.L_PANORAMIC, RxText.L_CEPHALOMETRIC, RxText.L_INTRAORAL, RxText.L_PHOTO, RxText.L_CBCT };
							curline += types[cdimage.getCImage().getImageInfo().getImageType()];
                            }
						else
							curline += snapshotTypeToString(st);
                        }
					break;
				case 26: // pre-exposure warning
					if (cdimage != null)
                        {
						double t = cdimage.getCImage().getDoubleAttrib(191);
						if (t > 0)
							curline += df.format(t);
                        }
					break;
				case 27: // post-exposure warning
					if (cdimage != null)
                        {
						double t = cdimage.getCImage().getDoubleAttrib(192);
						if (t > 0)
							curline += df.format(t);
                        }
					break;
				case 28: // medical record number
					if (m_CPatient != null)
						curline += m_CPatient.getAttribString(106);
					else
						break;

					break;
				case 29: // teeth
					if (cdimage != null)
                        {
						ToothMask tm = new ToothMask(cdimage.getCImage().getImageInfo().getToothMask());
						curline += tm.makeQuadString(RxSettings.getGN(100, 0));
                        }
					break;

				// Unknown codes, including 14 to 16, append nothing.
				default:
					break;
                    }

			return curline;
                  }

	/**
	 * Codes 1 to 13 map to snapshot labels; any other value gives an empty string.
	 */
	public static String snapshotTypeToString(int st)
                  {
			String curline = "";

			switch (st)
                    {
				case 1:
					curline += RxText.L_SNAPSHOT_EXPLORER_CORONAL;
					break;
				case 2:
					curline += RxText.L_SNAPSHOT_EXPLORER_SAGITTAL;
					break;
				case 3:
					curline += RxText.L_SNAPSHOT_EXPLORER_AXIAL;
					break;

				case 4:
					curline += RxText.L_SNAPSHOT_PANORAMIC_SAGITTAL;
					break;
				case 5:
					curline += RxText.L_SNAPSHOT_PANORAMIC_AXIAL;
					break;
				case 6:
					curline += RxText.L_SNAPSHOT_PANORAMIC_PANORAMIC;
					break;

				case 7:
					curline += RxText.L_SNAPSHOT_IMPLANT_AXIAL;
					break;
				case 8:
					curline += RxText.L_SNAPSHOT_IMPLANT_PANORAMIC;
					break;
				case 9:
					curline += RxText.L_SNAPSHOT_IMPLANT_SECTIONAL;
					break;

				case 10:
					curline += RxText.L_SNAPSHOT_TMJ_AXIAL;
					break;
				case 11:
					curline += RxText.L_SNAPSHOT_TMJ_RIGHT_SECTIONAL;
					break;
				case 12:
					curline += RxText.L_SNAPSHOT_TMJ_LEFT_SECTIONAL;
					break;

				case 13:
					curline += RxText.L_SNAPSHOT_RENDERING;
					break;

                    }

			return curline;
                  }

	BufferedImage m_DICOMPrintBufferedImage;

	CDecodedImage m_DICOMPrintCDImage;

	/**
	 * Applies only to the selected layout object; with nothing selected the change is ignored.
	 */
	public void fontChanged(Font font, Color background, Color foreground)
                  {
			if (m_Selected != null)
                    {
				m_Selected.m_Font = font;
				m_Selected.m_Background = background;
				m_Selected.m_Foreground = foreground;
				editorPane.repaint();
                    }
                  }
      }
