/*
 * Renders each row of a cloud case table as a button-like panel showing a status icon, the patient
 * name with an ID, the case description, the sender email and either the creation date or a
 * transfer progress bar. The JTable calls getTableCellRendererComponent for each cell it paints;
 * that method takes the latest existing sub case from the CloudMultiCaseChain value and passes the
 * chain to addPatientComponents, which builds a fresh PseudoButtonPanel into the currentPanel
 * field. The renderer also registers itself as listener on the chain's latest multicase and
 * remembers the last table it drew. A progress event therefore triggers a repaint that rebuilds
 * the row with the new value. addPatientComponents must run before currentPanel is read, and the
 * field holds only the row built most recently.
 */
package belsatec.cloud;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.plaf.basic.BasicProgressBarUI;
import javax.swing.table.TableCellRenderer;

import belsatec.res.edu.ResEdu;
import belsatec.res.img.ResImg;
import belsatec.ui.FadeBoxPanel;
import belsatec.ui.PseudoButtonPanel;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.UITools;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxSettings;

import sellemex.cloud.CloudChangeEvent;
import sellemex.cloud.CloudChangeListener;
import sellemex.types.CCloudCase;
import sellemex.types.CCloudMultiCase;
import sellemex.types.CloudMultiCaseChain;

import solmetra.typesg.Person;

/**
 * One instance serves every row, and each render call replaces currentPanel with a new panel.
 */
@SuppressWarnings("serial")
public class ProgressCellRenderer extends JPanel implements TableCellRenderer, CloudChangeListener {
  
  /**
   * Set on each successful render and repainted by cloudChangeActionPerformed; it stays null until
   * a row has been rendered.
   */
  JTable thistable;
  PseudoButtonPanel currentPanel;
  
  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, 
                               boolean isSelected, boolean hasFocus, int row, int column) {
    JPanel outerPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    outerPanel.setOpaque(false);
    try {

      // A value of another type throws ClassCastException here, which the catch below logs, so the
      // cell becomes the empty outer panel.
      CloudMultiCaseChain caseChainObj = value != null ? (CloudMultiCaseChain)value : null;
      CCloudMultiCase multiCase = caseChainObj != null ? caseChainObj.getLatestMulticase() : null;
      CCloudCase caseObj = caseChainObj != null ? caseChainObj.getLatestExistingSubCase() : null;
      // Registering on every render keeps the renderer attached to whichever multicase is
      // currently latest in the chain, so its progress events reach cloudChangeActionPerformed.
      if(multiCase != null)
        multiCase.setListener(this);
      
      // the latest existing sub case of the chain holds the info needed to draw the row
      Calendar caseTime = Calendar.getInstance();
      // Returning null gives the JTable no component for this cell; the outer panel built above is
      // dropped.
      if(caseObj==null) {
        RxLogWriter.LOG.debug("case obj null -> cannot populate row");
        return null;
      }
      caseTime.setTimeInMillis(caseObj.getCreateTimestamp());
      
      // This call also assigns currentPanel, which the selection handling and the add below depend
      // on.
      addPatientComponents(RxTimeTools.getDateInt(caseTime), RxTimeTools.getTimeInt(caseTime), false, table, caseChainObj, isSelected);
      
      if ( isSelected ) {
        // Putting the selected row's panel into its hovered state gives it the highlighted look
        // without an actual mouse event.
        currentPanel.onMouseEntered();
      }
      
      thistable = table;
      
      outerPanel.add(currentPanel);
      outerPanel.validate();
    }catch(Exception e) {
      RxLogWriter.LOG.info("Cloud case table cell rendering error: " + e.getMessage());
    }
    return outerPanel;
  }
  
  /**
   * Builds the row panel for the chain's latest existing sub case, stores it in currentPanel and
   * returns it. The panel holds a status icon and two text lines: name plus date or progress bar
   * on the first, description plus sender on the second. Label widths are derived from the table's
   * current width.
   */
  private JPanel addPatientComponents(final int datesi, final int timesi, final boolean loadphoto, final JTable table, final CloudMultiCaseChain caseChainObj, final boolean isSelected) throws Exception
  {
    CCloudCase caseObj = caseChainObj.getLatestExistingSubCase();
    final int patient_id = caseObj.getPatientId();
    
    JPanel contents = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    contents.setOpaque(false);

    // Check if multicase or case - and draw the icon according to that info
    boolean isSentAsReply = false;
    // A chain with more than one sub multicase counts as a reply, which changes the icon only in
    // the first status group below.
    if(caseChainObj.getAmountSubMultiCases() > 1)
      isSentAsReply = true;
    // Default icon for any status not matched by the groups below.
    Icon btnIcon = ResImg.loadIcon("i_cloud_saapuva50_32.png");
    // upload states
    if(caseObj.getInternalStatus() == 21 ||
       caseObj.getInternalStatus() == 23 ||
       caseObj.getInternalStatus() == 22) {
      if(isSentAsReply)
        btnIcon = ResImg.loadIcon("i_cloud_vastattu50_32.png");
      else
        btnIcon = ResImg.loadIcon("i_cloud_lahetetty50_32.png");
    }
    else if(caseObj.getInternalStatus() == 28 ||
        caseObj.getInternalStatus() == 29)
      btnIcon = ResImg.loadIcon("i_cloud_saapunut50_32.png");
    else if(caseObj.getInternalStatus() == 31)
      btnIcon = ResImg.loadIcon("i_cloud_avattu50_32.png");
    else if(caseObj.getInternalStatus() == 24 ||
        caseObj.getInternalStatus() == 35 ||
        caseObj.getInternalStatus() == 27 ||
        caseObj.getInternalStatus() == 34)
      btnIcon = ResImg.loadIcon("i_cloud_saapunut-error50_32.png");
    else if (caseObj.getInternalStatus() == 36 ||
        caseObj.getInternalStatus() == 37)
      btnIcon = ResImg.loadIcon("i_cloud_lahetetty-avattu50_32.png");
    
    // The anonymous subclass captures isSelected from this render call, so border, selection state
    // and text colour follow the JTable's selection rather than the panel's own clicks.
    currentPanel = new PseudoButtonPanel(null, patient_id, null, btnIcon, contents, false, null, true) {
      @Override
      public void setCustomBorder(boolean mouseon, boolean clicked) {
        int corner = FadeBoxPanel.m_BoxBorderArc;
        Color white30 = new Color(255,255,255,70);
        Color border = LAFConstants.PANEL_BORDER_DARK_BLUE;
        // In black mode the border ignores hover, click and selection: stacked panels get only
        // padding, others get padding above a faint white bottom line.
        if (FadeBoxPanel.m_BlackMode) {
          if (!clicked && !isSelected) {
            if (stacked) {
              Border toolSpace = BorderFactory.createEmptyBorder(2, 3, 2, 1);
              setBorder(toolSpace);
            }else {
              Border toolSpace = BorderFactory.createEmptyBorder(3, 4, 3, 4);
              Border col2 = BorderFactory.createMatteBorder(0, 0, 1, 0, white30);
              setBorder(BorderFactory.createCompoundBorder(toolSpace, col2));
            }
          }else {
            if (stacked) {
              Border toolSpace = BorderFactory.createEmptyBorder(2, 3, 2, 1);
              setBorder(toolSpace);
            }else {
              Border toolSpace = BorderFactory.createEmptyBorder(3, 4, 3, 4);
              Border col2 = BorderFactory.createMatteBorder(0, 0, 1, 0, white30);
              setBorder(BorderFactory.createCompoundBorder(toolSpace, col2));
            }
          }
        }else {
          // Light mode, neither clicked nor selected: hovering draws a rounded border filled with
          // the background colour at alpha 179 and outlined in dark blue; without hover, stacked
          // panels get a fainter rounded outline at alpha 90 and others a faint bottom line.
          if (!clicked && !isSelected) {
            if (mouseon) {
              if (stacked) {
                Border toolSpace = BorderFactory.createEmptyBorder(2, 3, 2, 1);
                Color col = new Color(LAFConstants.BACKGROUND.getRed(), LAFConstants.BACKGROUND.getGreen(), LAFConstants.BACKGROUND.getBlue(), 179);
                Border col2 = RoundedBorder.createRoundedBorder(corner, 2f, col, border, border);
                Border extra = BorderFactory.createCompoundBorder(toolSpace, col2);
                setBorder(BorderFactory.createCompoundBorder(toolSpace, extra));
              }else {
                Border toolSpace = BorderFactory.createEmptyBorder(2, 1, 3, 1);
                Color col = new Color(LAFConstants.BACKGROUND.getRed(), LAFConstants.BACKGROUND.getGreen(), LAFConstants.BACKGROUND.getBlue(), 179);
                Border extra = RoundedBorder.createRoundedBorder(corner, 2f, col, border, border);
                setBorder(BorderFactory.createCompoundBorder(toolSpace, extra));
              }
            }else {
              Border toolSpace1;
              Border col2;
              if (stacked) {
                toolSpace1 = BorderFactory.createEmptyBorder(2, 3, 2, 1);
                Color col = new Color(LAFConstants.BACKGROUND.getRed(), LAFConstants.BACKGROUND.getGreen(), LAFConstants.BACKGROUND.getBlue(), 179);
                Color col2c = new Color(LAFConstants.BACKGROUND.getRed(), LAFConstants.BACKGROUND.getGreen(), LAFConstants.BACKGROUND.getBlue(), 90);
                Border extra = RoundedBorder.createRoundedBorder(corner, 2f, col, col2c, col2c);
                col2 = BorderFactory.createCompoundBorder(toolSpace1, extra);
              }else {
                toolSpace1 = BorderFactory.createEmptyBorder(3, 2, 3, 2);
                col2 = BorderFactory.createMatteBorder(0, 0, 1, 0, white30);
              }
              setBorder(BorderFactory.createCompoundBorder(toolSpace1, col2));
            }
          }else {
            // Clicked or selected: stacked panels get a white rounded fill, fully opaque when
            // selected and alpha 200 when only clicked; unstacked panels reuse the hover border.
            if (stacked) {
              Border toolSpace = BorderFactory.createEmptyBorder(2, 3, 2, 1);
              Border col2 = null;
              if (isSelected)
                col2 = RoundedBorder.createRoundedBorder(corner, 2.f, new Color(255,255,255,255), LAFConstants.BACKGROUND, LAFConstants.BACKGROUND);
              else
                col2 = RoundedBorder.createRoundedBorder(corner, 2.f, new Color(255,255,255,200), LAFConstants.BACKGROUND, LAFConstants.BACKGROUND);
              Border extra = BorderFactory.createCompoundBorder(toolSpace, col2);
              setBorder(BorderFactory.createCompoundBorder(toolSpace, extra));
            }else {
              Border toolSpace = BorderFactory.createEmptyBorder(2, 1, 3, 1);
              Color col = new Color(LAFConstants.BACKGROUND.getRed(), LAFConstants.BACKGROUND.getGreen(), LAFConstants.BACKGROUND.getBlue(), 179);
              Border col2 = RoundedBorder.createRoundedBorder(corner, 2f, col, border, border);
              setBorder(BorderFactory.createCompoundBorder(toolSpace, col2));
            }
          }
        }
        // Records the hover and click state on the panel together with the border just chosen for
        // it.
        m_MouseOn = mouseon;
        m_Clicked = clicked;
      }
      
      @Override
      public boolean isSelected() {
        return isSelected;
      }
      
      @Override
      public void setTextColor(Color color) {
        setTextColorBySelection(color, isSelected);
      }
      
    };

    contents.add(Box.createHorizontalStrut(8));
    
    /** date */
    int dateint = 0;
    // Non-positive dates fall back to 0 before formatting, while the value -666 instead selects
    // the "never" text.
    if ( datesi > 0 )
      dateint = datesi;
    
    String datestring;
    if ( datesi == -666 )
      datestring = ResEdu.M_DATE_NEVER;
    else
      datestring =  RxTimeTools.formatDate(dateint);

    final JLabel date = new JLabel(datestring);
    date.setHorizontalTextPosition(SwingConstants.CENTER);
    date.setHorizontalAlignment(SwingConstants.CENTER);
    // Fixing the date at 90 pixels wide matches the progress bar that can take its place, so the
    // first line keeps the same layout either way.
    date.setPreferredSize(new Dimension(90, date.getMinimumSize().height));
    date.setMinimumSize(new Dimension(90, date.getMinimumSize().height));
    date.setMaximumSize(new Dimension(90, date.getMinimumSize().height));
    currentPanel.m_DateLabel = date;
    
    JPanel petrus_divi = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    JPanel petrus_divi1 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    JPanel petrus_divi2 = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    petrus_divi.add(Box.createVerticalStrut(4));
    petrus_divi.add(petrus_divi1);
    petrus_divi.add(Box.createVerticalStrut(2));
    petrus_divi.add(petrus_divi2);
    petrus_divi.setOpaque(false);
    petrus_divi1.setOpaque(false);
    petrus_divi2.setOpaque(false);
    contents.add(petrus_divi);
    

    String pname = "";
    String dispID = "";
    Person localPerson = caseObj.getPatient();
    if(localPerson != null) {
      // The person ID usage setting picks which ID follows the name: 0 the external ID, 1 the
      // other ID, any other value the local patient id. When getPatient returns null, dispID stays
      // empty and the label ends in " - ".
      int pidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);
      if(pidUsage == 0 ) {            // external id
        dispID = localPerson.getExternalID();
      } else if(pidUsage == 1 ) {     // other id
        dispID = localPerson.getOtherID();
      } else {                        // local id
        dispID = Integer.toString(patient_id);
      }
    }
    RxSettings.getGN(RxSettings.KEY_GN_PERSON_NAME_DISPLAY_ORDER, 0);
    
    pname = caseObj.getDecPatientName()+" - " + dispID;
    
    String senderEmail = caseObj.getSenderEmail();
    caseObj.getFileStatusStr();
    
    JLabel name = new JLabel(pname);
    
    // Component.getSize returns a new Dimension, so subtracting 40 here does not resize the table.
    Dimension d = table.getSize();
    d.width -= 40;
    
    int iconw = 0;
    if(btnIcon != null)
      iconw += btnIcon.getIconWidth();
    Dimension nd = null;
    // Example: a table 1000 wide and a 32 pixel icon give d.width 960; normal mode gives
    // (960-32)/2-19 = 445 for the name, small mode gives 960-32-30 = 898.
    if(UITools.isInSmallXMode() || UITools.isInSmallYMode())
      nd = new Dimension(d.width - iconw - 30, (int)name.getPreferredSize().getHeight());
    else
      nd = new Dimension((d.width-iconw)/2 - 19, (int)name.getPreferredSize().getHeight());

    // Continuing the example in normal mode: on a screen wider than 1650 the text limit is 445-15
    // = 430, otherwise 445/3*2 = 296 because the integer division runs first. In small Y mode nd
    // is 898, giving 449.
    int textWidth = (int)nd.getWidth();
    if (UITools.isInSmallYMode())
      textWidth = (int)nd.getWidth()/2;
    else {
      if (UITools.getUsableScreenSize(null).width > 1650)
        textWidth = (int)nd.getWidth()-15;
      else
        textWidth = (int)nd.getWidth()/3*2;
    }

    
    // The first label only supplies the font for measuring; the text is cut to textWidth pixels
    // with an ellipsis and a new label is built from the result. Sender and description follow the
    // same pattern.
    String labelText = UITools.shortenStringToPixels(pname, "...", name.getFont(), textWidth);
    name = new JLabel(labelText);
    name.setForeground(LAFConstants.DARK87);
    name.setFont(RomexisLookAndFeel.getMediumFont());
    
    date.setForeground(LAFConstants.DARK87);
    date.setFont(RomexisLookAndFeel.getMediumFont());
    
    JLabel sender = new JLabel(senderEmail);
    labelText = UITools.shortenStringToPixels(senderEmail, "...", sender.getFont(), textWidth);
    sender = new JLabel(labelText);
    // Sender text turns white on the selected row and uses the DARK54 colour otherwise.
    sender.setForeground(isSelected ? Color.WHITE : LAFConstants.DARK54);
    sender.setFont(RomexisLookAndFeel.getMediumFont().deriveFont(12f));
    sender.setHorizontalAlignment(SwingConstants.RIGHT);
    
    JLabel description = new JLabel(caseObj.getDecDescription());
    labelText = UITools.shortenStringToPixels(caseObj.getDecDescription(), "...", description.getFont(), textWidth);
    description = new JLabel(labelText);
    description.setForeground(LAFConstants.DARK54);
    description.setFont(RomexisLookAndFeel.getMediumFont().deriveFont(12f));
    // Name and description are handed to the panel as its text labels; the sender label is not.
    currentPanel.addTextLabel(name);
    currentPanel.addTextLabel(description);
    //ROW 1
    petrus_divi1.add(name);
    name.setPreferredSize(nd);
    name.setMaximumSize(nd);

    JProgressBar progressBar = new JProgressBar();
    progressBar.setVisible(false); // default
  
    boolean uploadOrDownloadInProgress = false;
    
    // go through all the subcases.. if any of them is in "door" hanging => progress bar should go up
    for(CCloudCase subCase : caseChainObj.getAllSubCases()) {
      int internalStatus = subCase.getInternalStatus();
      if(internalStatus == 26 ||
         internalStatus == 22) {
        uploadOrDownloadInProgress = true;
        break;
      }
    }
    
    String statusText = caseObj.getFileStatusStr();
    
    final JPanel statusPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    statusPanel.setOpaque(false);
    
    // push the date or the progress bar to the right end of the row
    petrus_divi1.add(Box.createHorizontalGlue());
    if(uploadOrDownloadInProgress) {
      // try to fetch progress
      CCloudMultiCase multiCase = caseChainObj.getLatestMulticase();
      
      // Progress is read from the latest multicase even when the matching status was on an earlier
      // sub case.
      progressBar.setValue(multiCase.getProgress());
      progressBar.setForeground(LAFConstants.TAB_BLUE);
      progressBar.setStringPainted(true);
      
      progressBar.setToolTipText(statusText);
      statusPanel.add(progressBar);
      progressBar.setVisible(true);
      // Overrides the painted text colours so the percentage string is dark grey over both the
      // filled and the empty part of the bar.
      progressBar.setUI(new BasicProgressBarUI() {
        @Override
        protected Color getSelectionBackground() { return Color.darkGray; }
        @Override
        protected Color getSelectionForeground() { return Color.darkGray; }
      });
      // Same 90 pixel size as the date label this bar replaces.
      progressBar.setPreferredSize(new Dimension(90, date.getMinimumSize().height));
      progressBar.setMinimumSize(new Dimension(90, date.getMinimumSize().height));
      progressBar.setMaximumSize(new Dimension(90, date.getMinimumSize().height));
      petrus_divi1.add(progressBar);

    } else {
      petrus_divi1.add(date);
    }
    
    petrus_divi1.add(Box.createHorizontalStrut(4));
    petrus_divi1.add(Box.createHorizontalStrut(4));
    
    //ROW 2
    petrus_divi2.add(description);
    // Width budget for the description: with the earlier numbers iconw becomes 32+45 = 77, giving
    // (960-77)/2 = 441.
    iconw += 45; //datetype(50) - icon(5) 
    nd = new Dimension((d.width-iconw)/2, (int)description.getPreferredSize().getHeight());
    description.setPreferredSize(nd);
    description.setMaximumSize(nd);
    petrus_divi2.add(Box.createHorizontalGlue());
    if (!UITools.isInSmallYMode())
      petrus_divi2.add(sender);
    petrus_divi2.add(Box.createHorizontalStrut(4));

    // The second increase brings iconw to 122, so the sender gets (960-122)/2 = 419; it is sized
    // even in small Y mode, where it is not added.
    iconw += 45; //datetype(50) - icon(5) 
    nd = new Dimension((d.width-iconw)/2, (int)sender.getPreferredSize().getHeight());
    sender.setPreferredSize(nd);
    sender.setMaximumSize(nd);

    petrus_divi2.add(Box.createHorizontalStrut(4));
    int scroll_height = (int)currentPanel.getPreferredSize().getHeight();
    // A table width of 0 or 1 leaves the maximum width at 9999; the maximum height is the panel's
    // preferred height plus 5.
    int w = 9999;
    if ( table.getWidth() > 1 )
      w = table.getWidth();

    currentPanel.setMaximumSize(new Dimension(w, scroll_height + 5));

    // Unselected rows get a one-pixel separator line under the text, with a gap of 6 above it in
    // small Y mode and 3 otherwise; the selected row has none.
    if (!isSelected) {

      boolean m_IsBlack = false;
      int strutH = UITools.isInSmallYMode() ? 6 : 3;
      petrus_divi.add(Box.createVerticalStrut(strutH));
      JPanel line = new JPanel();
      line.setOpaque(false);
      line.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, m_IsBlack ? LAFConstants.GREY4 : LAFConstants.GREY1));
      petrus_divi.add(line);
    }
    return currentPanel;
  }

  /**
   * Events with id 6 repaint the last rendered table, which calls the renderer again and rebuilds
   * the rows with the multicase's current progress; null and other events are ignored.
   */
  @Override
  public void cloudChangeActionPerformed(CloudChangeEvent info) {
    if(info != null) {
      // upload progress changed
      if(info.getId() == 6) {
        if(thistable != null)
          thistable.repaint();
      }
    }
  }
  
}
