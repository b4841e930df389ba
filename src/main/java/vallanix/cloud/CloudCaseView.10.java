package vallanix.cloud;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.LinkedList;
import java.util.List;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;

import belsatec.cloud.CloudCaseManager;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxPanel;
import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import sellemex.cloud.ICloudCaseView;
import sellemex.tools.ImageTools;
import sellemex.types.CCloudCase;
import sellemex.types.CDecodedImage;
import sellemex.typesg.ImageAttrib;
import sellemex.typesg.ImageInfo;

public class CloudCaseView extends RxPanel implements ICloudCaseView {
	private JRadioButton m_SendAsEmailLink;
	private JRadioButton m_SendToAnotherRomexis;
	CloudCaseManager m_cloudCaseManager;
	JCheckBox m_bwCompatibilityCb;
	boolean m_isInModelAnalyzerExportMode = false;
	Dimension TIMELINE_BUTTON_DIMS = new Dimension(120, 72);
	final double ICON_HEIGHT = TIMELINE_DATA_PANEL_DIMS.getHeight() - 28.0;

	class CloudTimelineEntry extends JPanel {
		int elementHeight = 0;
		
		private PatchButton generate2dImageContainer(final CDecodedImage cdimage, ImageIcon imIcon2dXray, ImageIcon imIcon2dPhoto, int iconWidth, final CCloudCase caseObj) {
			ImageInfo imInfo = cdimage.getImageInfo();
			ImageIcon imageByType = imIcon2dXray;
			// image type 4: photo
			if (imInfo != null && imInfo.getImageType() == 4)
				imageByType = imIcon2dPhoto;
			Image scaledIm = ImageTools.getScaledImage(imageByType.getImage(), (int) iconWidth, (int) ICON_HEIGHT);
			ImageIcon scaledImIcon = new ImageIcon(scaledIm);
			ImageIcon thumbnailIcon = getImageThumbnail(imageByType, cdimage);
			PatchButton imageContainer = generateIconButton(scaledImIcon, thumbnailIcon, "2D", caseObj.isNewCase(), cdimage.getImageID());
			return imageContainer;
		}

		private int countLines(JTextArea textArea, final float formatWidth) {
			int noLines = 0;
			if (formatWidth <= 0.0f) {
				RxLogWriter.LOG.info("Unexpected: Count textarea lines got fw: "+formatWidth);

				// A non-positive width returns 0 here, not the minimum of 1 that every other path
				// gets.
				return noLines;
			}
			try {
				if (textArea != null && !textArea.getText().isEmpty()) {
					AttributedString text = new AttributedString(textArea.getText());
					text.addAttribute(TextAttribute.FONT, textArea.getFont());
					FontRenderContext frc = textArea.getFontMetrics(textArea.getFont()).getFontRenderContext();
					AttributedCharacterIterator charIt = text.getIterator();
					LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(charIt, frc);
					lineMeasurer.setPosition(charIt.getBeginIndex());
					TextLayout layout = null;
					// Each nextLayout call takes one wrapped line that fits formatWidth. The loop
					// stops at the end of the text, or if no layout comes back.
					do {
						layout = lineMeasurer.nextLayout(formatWidth);
						noLines++;
					}
					while (lineMeasurer.getPosition() < charIt.getEndIndex() && layout != null);
							
					// The result adds the wrapped-layout count to the text area's own line count.
					// Empty or null text leaves both at zero, and the max below lifts that to 1.
					noLines += textArea.getLineCount();
				}
			}
			catch (Exception e) {
				RxLogWriter.LOG.info("Error while calculating area width (formatWidth:"+formatWidth+"): "+e.getMessage());
				RxLogWriter.LOG.catching(e);
			}
			return Math.max(1, noLines);
		}


		public int addImageEntryToPanel(final int timelineEntryPanelHalfWidth, LinkedList<JPanel> imageContentPanels, int rowWidthSum, JButton imageContainer) {
			//Type of ImageIcon doesn't matter. only width (or height if vertical). assuming same width for all type icons
			int currentButtonWidth = (int) TIMELINE_BUTTON_DIMS.getWidth(); 
			return addEntryToPanel(timelineEntryPanelHalfWidth,
					imageContentPanels,
					rowWidthSum,
					currentButtonWidth,
					imageContainer);
		}
		/**
		 * Adds the component to the last row panel, starting a new row panel when it
		 * would not fit, and returns the width used in the current row.
		 */
		public int addEntryToPanel(final int timelineEntryPanelHalfWidth, LinkedList<JPanel> imageContentPanels, int rowWidthSum, int currentButtonWidth, JComponent imageContainer) {
		    // Callers must pass a non-null list. When it is empty, the first component always
		    // opens a new row.
		    JPanel currPanel = (imageContentPanels != null && !imageContentPanels.isEmpty()) ? imageContentPanels.getLast() : null;
		    rowWidthSum = rowWidthSum += currentButtonWidth;
		    // A row is closed once its width passes half the panel minus 10. Example: half width
		    // 300, buttons 120: the sums 120 and 240 fit, while 360 > 290 starts a new row and
		    // returns 120.
		    if (currPanel == null || rowWidthSum > timelineEntryPanelHalfWidth-10) {
		        currPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		        currPanel.setOpaque(false);
		        // Leading glue in every row pushes that row's buttons to the right edge.
		        currPanel.add(Box.createHorizontalGlue());
		        imageContentPanels.add(currPanel);
		        // The new row's width is just the component that opened it.
		        rowWidthSum = currentButtonWidth;
		    }
		    currPanel.add(imageContainer);
		    currPanel.add(PanelFactory.createFillerX(10));
		    return rowWidthSum;
		}
		
		
		public PatchButton generateIconButton(ImageIcon scaledImIcon, ImageIcon thumbnailIcon, String textIfNoImage, boolean addRemoveOption, final int imageId) {
			PatchButton imageContainer = null;
			// A real thumbnail sits on black. The scaled type icon is the fallback and sits on
			// GREY2.
			if (thumbnailIcon != null) {
				imageContainer = new PatchButton(thumbnailIcon);
				imageContainer.setBackground(Color.BLACK);
			}
			else {
				imageContainer = new PatchButton(scaledImIcon); 
				imageContainer.setBackground(LAFConstants.GREY2);
			}	
			
			if (addRemoveOption) {
				imageContainer.addMouseListener(new MouseAdapter() { 
					@Override
					public void mouseClicked(MouseEvent e) { 
						// Only a right click opens the remove menu, and only for buttons built
						// with addRemoveOption.
						if (e.getButton() == MouseEvent.BUTTON3) { 
						  JPopupMenu menu = new JPopupMenu(); 
						  JMenuItem item;
						  item = menu.add(RxText.L_REMOVE);
						  item.addActionListener(new ActionListener() {

							  @Override
							  public void actionPerformed(ActionEvent e) {
								  boolean imageRemoved = m_cloudCaseManager.removeImageFromCase(imageId);
								  RxLogWriter.LOG.debug("Image "+imageId+" was removed: "+imageRemoved);
								  // Order matters: the image is removed first, then empty
								  // sub-cases are pruned, and only then is the view rebuilt.
								  // Nothing changes if the removal fails.
								  if (imageRemoved) {
									  m_cloudCaseManager.removeRedundantEmptySubCases();
									  m_cloudCaseManager.populateCloudCaseInView(false);
								  }
							  }
							  
						  });
						  
						  // The source is the PatchButton this listener was added to, so the cast
						  // holds.
						  JButton button = (JButton) e.getSource(); 
						  menu.show(button, e.getX(), e.getY()); 
						} 
					} 
				});	
			}
			// Min, max and preferred size are all pinned so BoxLayout rows cannot stretch or
			// shrink the buttons.
			imageContainer.setSize(TIMELINE_BUTTON_DIMS);
			imageContainer.setMinimumSize(TIMELINE_BUTTON_DIMS);
			imageContainer.setMaximumSize(TIMELINE_BUTTON_DIMS);
			imageContainer.setPreferredSize(TIMELINE_BUTTON_DIMS);
			imageContainer.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.TRUE);
			return imageContainer;
		}
		
		public int getElementHeight() {
		    return elementHeight;
		}
		
		public void setElementHeight(int elementHeight) {
		    this.elementHeight = elementHeight;
		}
		
	}
	
	
	/**
	 * An attribute counts only with status 1, one of the four types and a non-null string value.
	 * An empty or null list returns false.
	 */
	public boolean isImageInStack(List<ImageAttrib> imageAttribs) {
		if (imageAttribs != null && !imageAttribs.isEmpty()) {
			for (ImageAttrib imageAttr : imageAttribs) {
				if (imageAttr.getStatus() == 1 &&
						(imageAttr.getAttribType() == 170 ||
						imageAttr.getAttribType() == 171 ||
						imageAttr.getAttribType() == 193 ||
						imageAttr.getAttribType() == 194) &&
						imageAttr.getStringValue() != null) {
					return true;
				}
			}
		}
		return false;
		
	}


	/**
	 * The ID comes only from types 171 and 194, a subset of those isImageInStack accepts. So
	 * isImageInStack can be true while this returns null.
	 */
	public String getImageStackID(List<ImageAttrib> imageAttribs) {
		if (imageAttribs != null && !imageAttribs.isEmpty()) {
			for (ImageAttrib imageAttr : imageAttribs) {
				if (imageAttr.getStatus() == 1 &&
						(imageAttr.getAttribType() == 171 ||
						imageAttr.getAttribType() == 194) &&
						imageAttr.getStringValue() != null) {
					return imageAttr.getStringValue();
				}
			}
		}
		return null;
	}
	
    /**
     * The radio button and checkbox must already exist. Email link is forced, and the other send
     * options are hidden.
     */
    public void setModelAnalyzerExportMode() {
    	m_isInModelAnalyzerExportMode = true;
		m_SendAsEmailLink.setSelected(true);
		m_SendToAnotherRomexis.setVisible(false);
		m_bwCompatibilityCb.setVisible(false);
    }

   
	class PatchButton extends JButton {
		CDecodedImage cdi;
		public PatchButton(ImageIcon thumbnailIcon) {
			super(thumbnailIcon);
		}

		public void setCDecodedImage (CDecodedImage cdimage) {
			cdi = cdimage;
		}

		@Override
		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			// Badges are drawn only after setCDecodedImage has given this button an image.
			if (cdi != null) {
				Graphics2D g2 = (Graphics2D) g;
				drawPatches(5,5, g2, cdi);
			}
		}
		

		private void drawPatches(int sizeX, int sizeY, Graphics2D g2, CDecodedImage cdi) {
			if (cdi == null || g2 == null)
				return;
			// Badges stack downward from (5,5). Each is a 20px circle and advances 24px, which
			// leaves a 4px gap, so only the badges that apply take space.
			int patchoffsety = sizeY;
			int patchoffsetx = sizeX;

			g2.setStroke(new BasicStroke(2.0f));
			if (cdi.getShowStackFigure())  {
				g2.setColor(new Color(128,128,128,148));
				g2.fillOval(patchoffsetx, patchoffsety, 20,20);
				g2.setColor(new Color(0,0,0,148));
				g2.drawOval(patchoffsetx, patchoffsety, 20,20);

				g2.drawLine(patchoffsetx+5, patchoffsety+6,patchoffsetx+5+10, patchoffsety+6);
				g2.drawLine(patchoffsetx+5, patchoffsety+6+4,patchoffsetx+5+10, patchoffsety+6+4);
				g2.drawLine(patchoffsetx+5, patchoffsety+6+8,patchoffsetx+5+10, patchoffsety+6+8);
				patchoffsety+= 24;
			}
			
			if (cdi.isArchived())  {
				g2.setColor(new Color(128,128,128,148));
				g2.fillOval(patchoffsetx-0, patchoffsety, 20,20);
				g2.setColor(new Color(0,0,0,148));
				g2.drawOval(patchoffsetx-0, patchoffsety, 20,20);
	/*ARCHIVE SYMBOL*/			
				g2.drawLine(patchoffsetx+5, patchoffsety+8, patchoffsetx+5, patchoffsety+5+7);
				g2.drawLine(patchoffsetx+5+10, patchoffsety+8, patchoffsetx+5+10, patchoffsety+5+7);
				g2.drawOval(patchoffsetx+5, patchoffsety+4,10,4);
				g2.drawOval(patchoffsetx+5, patchoffsety+2+10,10,4);
				patchoffsety+= 24;
			}
			
			if (cdi.getIsInStudy())  {
				g2.setColor(new Color(128,128,128,148));
				g2.fillOval(patchoffsetx-0, patchoffsety, 20,20);
				g2.setColor(new Color(0,0,0,148));
				g2.drawOval(patchoffsetx-0, patchoffsety, 20,20);
	/*STUDY SYMBOL*/			
				g2.drawRect(patchoffsetx+5, patchoffsety+5,4,4);
				g2.drawRect(patchoffsetx+5+6, patchoffsety+5,4,4);
				g2.drawRect(patchoffsetx+5, patchoffsety+6+5,4,4);
				g2.drawRect(patchoffsetx+5+6, patchoffsety+6+5,4,4);
				patchoffsety+= 24;
			}
			
			// The badges above need no CImage. Only the diagnosis and tomosynthesis badges below
			// are skipped when it is missing.
			if (cdi.getCImage() == null)
				return;
			
			if (cdi.getCImage().getDiagnose() != null && cdi.getCImage().getDiagnose().trim().length() > 0) {
				g2.setColor(new Color(128,128,128,148));
				g2.fillOval(patchoffsetx-0, patchoffsety, 20,20);
				g2.setColor(new Color(0,0,0,148));
				g2.drawOval(patchoffsetx-0, patchoffsety, 20,20);
				Font oldf = g2.getFont();
				g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 11.0f));
				g2.setColor(new Color(0,0,0,120));
				// The text is drawn twice, 1px apart, to thicken it.
				g2.drawString("AB", patchoffsetx+3, patchoffsety+14);
				g2.drawString("AB", patchoffsetx+4, patchoffsety+14);
				// The font is restored so later painting of this button keeps the original font.
				g2.setFont(oldf);
				patchoffsety+= 24;
			}
			
			// image subtype 120: tomosynthesis
			if (cdi.getCImage().getImageSubType() == 120) {
				g2.setColor(new Color(128,128,128,148));
				g2.fillOval(patchoffsetx-0, patchoffsety, 20,20);
				g2.setColor(new Color(0,0,0,148));
				g2.drawOval(patchoffsetx-0, patchoffsety, 20,20);
				Font oldf = g2.getFont();
				g2.setFont(RomexisLookAndFeel.getFont().deriveFont(Font.BOLD, 11.0f));
				g2.setColor(new Color(0,0,0,120));
				g2.drawString("T", patchoffsetx+7, patchoffsety+14);
				g2.drawString("T", patchoffsetx+8, patchoffsety+14);
				g2.setFont(oldf);
				patchoffsety+= 24;
			}
			
		}
	}


}
