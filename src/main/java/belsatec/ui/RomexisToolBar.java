/*
 * Builds button groups ("sub toolbars") inside registered main toolbar panels, and stores which
 * groups, buttons, labels and borders are visible. Main panels are registered first with
 * registerMainToolBar. createToolBarPanel then lays out each group, records a ToolBarInfo in the
 * shared static collection keyed by main and sub ID, and resets the group to its defaults. Once a
 * user is set, that reset also applies permission bits and stored settings. Right-click menus on
 * main panels and on groups change visibility in place and call saveChanges, which turns one
 * ToolBarInfo per main/sub pair into a ToolBarSettings item and saves it. All state is static, and
 * the static methods reach the user and the settings store through m_Instance, which the most
 * recently constructed instance sets.
 */
package belsatec.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.Border;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.tools.ToolBarSettings;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.UITools;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.types.RxProperties;

import solmetra.types.CUser;

public class RomexisToolBar {
  /**
   * Main toolbar IDs run from 10 to 36, and sub IDs restart at 1 under each main ID, so a sub ID
   * only identifies a group together with its main ID. Both must fit in the 7 bits that
   * encodeToolBarButton keeps. The fields are static ints, which getMainToolBarName relies on when
   * it maps an ID back to a field name by reflection.
   */
  public static int TOOLBAR_MAIN_2DIMAGING_HORIZONTAL = 10;

  public static int TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S1 = 1;

  public static int TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S2 = 2;

  public static int TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S3 = 3;

  public static int TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S4 = 4;

  public static int TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S5 = 5;

  public static int TOOLBAR_SUB_2DIMAGING_HORIZONTAL_S6 = 6;

  public static int TOOLBAR_MAIN_2DIMAGING_VERTICAL = 11;

  public static int TOOLBAR_SUB_2DIMAGING_VERTICAL_S1 = 1;

  public static int TOOLBAR_SUB_2DIMAGING_VERTICAL_S2 = 2;

  public static int TOOLBAR_SUB_2DIMAGING_VERTICAL_S3 = 3;

  public static int TOOLBAR_SUB_2DIMAGING_VERTICAL_S4 = 4;

  public static int TOOLBAR_SUB_2DIMAGING_VERTICAL_S5 = 5;

  public static int TOOLBAR_MAIN_2DIMAGING_TITLE = 12;

  public static int TOOLBAR_SUB_2DIMAGING_TITLE_S1 = 1;

  public static int TOOLBAR_MAIN_2DIMAGING_STUDY_TITLE = 13;

  public static int TOOLBAR_SUB_2DIMAGING_STUDY_TITLE_S1 = 1;

  public static int TOOLBAR_MAIN_PRINTEDITOR_HORIZONTAL = 14;

  public static int TOOLBAR_SUB_PRINTEDITOR_HORIZONTAL_S1 = 1;

  public static int TOOLBAR_SUB_PRINTEDITOR_HORIZONTAL_S2 = 2;

  public static int TOOLBAR_SUB_PRINTEDITOR_HORIZONTAL_S3 = 3;

  public static int TOOLBAR_SUB_PRINTEDITOR_HORIZONTAL_S4 = 4;

  public static int TOOLBAR_SUB_PRINTEDITOR_HORIZONTAL_S5 = 5;

  public static int TOOLBAR_SUB_PRINTEDITOR_HORIZONTAL_S6 = 6;

  public static int TOOLBAR_MAIN_FILES_HORIZONTAL = 15;

  public static int TOOLBAR_SUB_FILES_HORIZONTAL_S1 = 1;

  public static int TOOLBAR_SUB_FILES_HORIZONTAL_S2 = 2;

  public static int TOOLBAR_SUB_FILES_HORIZONTAL_S3 = 3;

  public static int TOOLBAR_SUB_FILES_HORIZONTAL_S4 = 4;

  public static int TOOLBAR_SUB_FILES_HORIZONTAL_S5 = 5;

  public static int TOOLBAR_SUB_FILES_HORIZONTAL_S6 = 6;

  public static int TOOLBAR_MAIN_SMILEDESIGN_HORIZONTAL = 16;

  public static int TOOLBAR_SUB_SMILEDESIGN_HORIZONTAL_S1 = 1;

  public static int TOOLBAR_SUB_SMILEDESIGN_HORIZONTAL_S2 = 2;

  public static int TOOLBAR_SUB_SMILEDESIGN_HORIZONTAL_S3 = 3;

  public static int TOOLBAR_MAIN_SMILEDESIGN_VERTICAL = 17;

  public static int TOOLBAR_SUB_SMILEDESIGN_VERTICAL_S1 = 1;

  public static int TOOLBAR_SUB_SMILEDESIGN_VERTICAL_S2 = 2;

  public static int TOOLBAR_SUB_SMILEDESIGN_VERTICAL_S3 = 3;

  public static int TOOLBAR_SUB_SMILEDESIGN_VERTICAL_S4 = 4;

  public static int TOOLBAR_SUB_SMILEDESIGN_VERTICAL_S5 = 5;

  public static int TOOLBAR_MAIN_SMILEDESIGN_TITLE = 18;

  public static int TOOLBAR_SUB_SMILEDESIGN_TITLE_S1 = 1;

  public static int TOOLBAR_MAIN_CLINIC_HORIZONTAL = 19;

  public static int TOOLBAR_SUB_CLINIC_HORIZONTAL_S1 = 1;

  public static int TOOLBAR_MAIN_3DIMAGING_HORIZONTAL = 20;

  public static int TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S1 = 1;

  public static int TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S2 = 2;

  public static int TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S3 = 3;

  public static int TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S4 = 4;

  public static int TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S5 = 5;

  public static int TOOLBAR_SUB_3DIMAGING_HORIZONTAL_S6 = 6;

  public static int TOOLBAR_MAIN_3DIMAGING_EXPLORER = 21;

  public static int TOOLBAR_SUB_3DIMAGING_EXPLORER_S1 = 1;

  public static int TOOLBAR_SUB_3DIMAGING_EXPLORER_S2 = 2;

  public static int TOOLBAR_SUB_3DIMAGING_EXPLORER_S3 = 3;

  public static int TOOLBAR_SUB_3DIMAGING_EXPLORER_RENDERER = 4;

  public static int TOOLBAR_MAIN_3DIMAGING_PANORAMIC = 22;

  public static int TOOLBAR_SUB_3DIMAGING_PANORAMIC_S1 = 1;

  public static int TOOLBAR_SUB_3DIMAGING_PANORAMIC_S2 = 2;

  public static int TOOLBAR_SUB_3DIMAGING_PANORAMIC_S3 = 3;

  public static int TOOLBAR_SUB_3DIMAGING_PANORAMIC_RENDERER = 6;

  public static int TOOLBAR_MAIN_3DIMAGING_IMPLANT = 23;

  public static int TOOLBAR_SUB_3DIMAGING_IMPLANT_S1 = 1;

  public static int TOOLBAR_SUB_3DIMAGING_IMPLANT_S2 = 2;

  public static int TOOLBAR_SUB_3DIMAGING_IMPLANT_S3 = 3;

  public static int TOOLBAR_SUB_3DIMAGING_IMPLANT_S4 = 4;

  public static int TOOLBAR_SUB_3DIMAGING_IMPLANT_RENDERER = 5;

  public static int TOOLBAR_MAIN_3DIMAGING_TMJ = 24;

  public static int TOOLBAR_SUB_3DIMAGING_TMJ_S1 = 1;

  public static int TOOLBAR_SUB_3DIMAGING_TMJ_S2 = 2;

  public static int TOOLBAR_SUB_3DIMAGING_TMJ_S3 = 3;

  public static int TOOLBAR_SUB_3DIMAGING_TMJ_RENDERER = 4;

  public static int TOOLBAR_MAIN_3DIMAGING_SURFACE = 25;

  public static int TOOLBAR_SUB_3DIMAGING_SURFACE_S1 = 1;

  public static int TOOLBAR_SUB_3DIMAGING_SURFACE_S2 = 2;

  public static int TOOLBAR_SUB_3DIMAGING_SURFACE_S3 = 3;

  public static int TOOLBAR_SUB_3DIMAGING_SURFACE_S4 = 4;

  public static int TOOLBAR_SUB_3DIMAGING_SURFACE_S5 = 5;

  public static int TOOLBAR_SUB_3DIMAGING_SURFACE_S6 = 6;

  public static int TOOLBAR_SUB_3DIMAGING_SURFACE_S7 = 7;

  public static int TOOLBAR_SUB_3DIMAGING_SURFACE_RENDERER = 8;

  public static int TOOLBAR_MAIN_3DIMAGING_SURGERY = 26;

  public static int TOOLBAR_SUB_3DIMAGING_SURGERY_S1 = 1;

  public static int TOOLBAR_SUB_3DIMAGING_SURGERY_S2 = 2;

  public static int TOOLBAR_SUB_3DIMAGING_SURGERY_S3 = 3;

  public static int TOOLBAR_SUB_3DIMAGING_SURGERY_S4 = 4;

  public static int TOOLBAR_SUB_3DIMAGING_SURGERY_RENDERER = 7;

  public static int TOOLBAR_MAIN_3DIMAGING_SUPERIMPOSE = 27;

  public static int TOOLBAR_SUB_3DIMAGING_SUPERIMPOSE_S1 = 1;

  public static int TOOLBAR_SUB_3DIMAGING_SUPERIMPOSE_S2 = 2;

  public static int TOOLBAR_SUB_3DIMAGING_SUPERIMPOSE_S3 = 3;

  public static int TOOLBAR_SUB_3DIMAGING_SUPERIMPOSE_RENDERER = 4;

  public static int TOOLBAR_MAIN_3DIMAGING_JAWTRACKING = 28;

  public static int TOOLBAR_SUB_3DIMAGING_JAWTRACKING_RENDERER = 1;

  public static int TOOLBAR_SUB_3DIMAGING_JAWTRACKING_RECORDINGCONTROLS = 2;

  public static int TOOLBAR_SUB_3DIMAGING_JAWTRACKING_ANNOTAION = 3;

  public static int TOOLBAR_MAIN_CADCAM_HORIZONTAL = 29;

  public static int TOOLBAR_SUB_CADCAM_HORIZONTAL_S1 = 1;

  public static int TOOLBAR_SUB_CADCAM_HORIZONTAL_S2 = 2;

  public static int TOOLBAR_SUB_CADCAM_HORIZONTAL_S3 = 3;

  public static int TOOLBAR_SUB_CADCAM_HORIZONTAL_S4 = 4;

  public static int TOOLBAR_MAIN_MODEL_ANALYZER_HORIZONTAL = 30;

  public static int TOOLBAR_SUB_MODEL_ANALYZER_HORIZONTAL_S1 = 1;

  public static int TOOLBAR_SUB_MODEL_ANALYZER_HORIZONTAL_S2 = 2;

  public static int TOOLBAR_SUB_MODEL_ANALYZER_HORIZONTAL_S3 = 3;

  public static int TOOLBAR_SUB_MODEL_ANALYZER_HORIZONTAL_S4 = 4;

  public static int TOOLBAR_MAIN_MODEL_ANALYZER_VIEW = 31;

  public static int TOOLBAR_SUB_MODEL_ANALYZER_VIEW_S1 = 1;

  public static int TOOLBAR_SUB_MODEL_ANALYZER_VIEW_S2 = 2;

  public static int TOOLBAR_MAIN_MODEL_ANALYZER_MEASUREMENTS = 32;

  public static int TOOLBAR_SUB_MODEL_ANALYZER_MEASUREMENTS_S1 = 1;

  public static int TOOLBAR_MAIN_MODEL_ANALYZER_PREPARATION = 33;

  public static int TOOLBAR_SUB_MODEL_ANALYZER_PREPARATION_S1 = 1;

  public static int TOOLBAR_MAIN_MODEL_ANALYZER_ORIENTATION = 34;

  public static int TOOLBAR_SUB_MODEL_ANALYZER_ORIENTATION_S1 = 1;

  public static int TOOLBAR_SUB_MODEL_ANALYZER_ORIENTATION_S2 = 2;

  public static int TOOLBAR_MAIN_MODEL_ANALYZER_BASE = 35;

  public static int TOOLBAR_SUB_MODEL_ANALYZER_BASE_S1 = 1;

  public static int TOOLBAR_MAIN_MODEL_ANALYZER_COMPARISON = 36;

  public static int TOOLBAR_SUB_MODEL_ANALYZER_COMPARISON_S1 = 1;

  /**
   * Display names of registered main toolbars, keyed by main ID; filled by registerMainToolBar.
   */
  public static Hashtable<Integer, String> m_ToolBarNames = new Hashtable<>();

  /**
   * Main toolbar panels keyed by main ID. createToolBarPanel looks its main panel up here, and
   * resetToolbars walks these keys when mainc <= 0.
   */
  public static Hashtable<Integer, JPanel> m_MainToolBars = new Hashtable<>();

  /**
   * Every group created by createToolBarPanel, looked up by main and sub ID. A pair can hold
   * several ToolBarInfo entries when the same group is built more than once.
   */
  public static ToolBarInfoCollection m_ToolbarInfos = new ToolBarInfoCollection();

  /**
   * Set by the constructor and read by the static methods for the user, the application and the
   * settings store, so the last instance built is the one used. Static paths that reach
   * saveChanges need it to be non-null.
   */
  static RomexisToolBar m_Instance = null;

  IRxApplication m_App;

  CUser m_User;

  private IBaseProxy m_BaseProxy;

  private ToolBarSettings m_ToolBarSettings;

  /**
   * Besides setting its own fields, the constructor replaces the shared m_Instance, so later
   * resets and saves go through this instance's settings object.
   */
  public RomexisToolBar(IRxApplication app) {
    m_Instance = this;
    m_App = app;
    m_BaseProxy = app.getBaseProxy();
    m_ToolBarSettings = new ToolBarSettings(m_BaseProxy);
  }

  /**
   * Looks for a primitive field whose static value equals mainID, comparing both sides boxed as
   * Integer, and returns that field's name; for example, 15 gives TOOLBAR_MAIN_FILES_HORIZONTAL.
   * With no match, the decimal text of mainID comes back. Sub IDs share the values 1 to 8, so a
   * small ID can match a sub constant, and which field wins then follows the order
   * getDeclaredFields returns, which Java does not specify.
   */
  public static String getMainToolBarName(int mainID) {
    String name = "" + mainID;
    for (Field field : RomexisToolBar.class.getDeclaredFields()) {
      if (field.getType().isPrimitive()) {
        Object val = null;
        try {
          // Reading with a null receiver works because every primitive field here is static; a
          // failed read is logged and that field is skipped.
          val = field.get(null);
        } catch (Exception ex) {
          RxLogWriter.LOG.error((Object) ex);
        }
        if (val != null && val.equals(mainID)) return field.getName();
      }
    }
    return name;
  }

  public void setUser(CUser cuser) {
    this.m_User = cuser;
    this.m_ToolBarSettings.setUser(cuser);
    // A null user is still passed to the settings object, but the toolbars are left as they are.
    if (cuser == null) return;
    // Order matters: all toolbars go back to their perRow defaults, then each permission is
    // applied as a possible visibility item. The user's stored settings come last, including title
    // and button text.
    resetToolbars(-1, -1);
    for (Integer integer : cuser.getPermissions()) {
      int perm = integer.intValue();
      applyUserPermission(perm);
    }
    resetToGlobalSettings(cuser, -1, -1);
  }

  /**
   * Loads the stored items for the given main and sub IDs (setUser passes -1 for both) and applies
   * panel visibility plus group title and button text, since toggleDecor is true.
   */
  private static void resetToGlobalSettings(CUser cuser, int mainc, int subc) throws NumberFormatException {
    m_Instance.m_ToolBarSettings.setUser(cuser);
    LinkedList<ToolBarSettings.SettingItem> settings = m_Instance.m_ToolBarSettings.getSettingItems(mainc, subc);
    applyToolbarSettings(m_ToolbarInfos, settings, true);
  }

  /**
   * Same three steps as setUser, but the reset and the stored settings are limited to one main and
   * sub toolbar. applyUserPermission is still called for every permission, regardless of main and
   * sub.
   */
  private static void resetToolbar(int main, int sub) throws NumberFormatException {
    resetToolbars(main, sub);
    if (m_Instance != null && m_Instance.m_User != null)
      for (Integer integer : m_Instance.m_User.getPermissions()) {
        int perm = integer.intValue();
        applyUserPermission(perm);
      }
    if (m_Instance != null && m_Instance.m_User != null) resetToGlobalSettings(m_Instance.m_User, main, sub);
  }

  /**
   * Restores defaults for one main toolbar when mainc > 0, or for all registered ones otherwise,
   * limited to one sub ID when subc > 0. Every button, button panel and group panel becomes
   * visible, and title and button text follow perRow. For example, perRow 0 gives text and title,
   * perRow 3 gives a title only, and perRow 1, -1 or anything below -1 gives neither.
   */
  private static void resetToolbars(int mainc, int subc) {
    Set<Integer> resetIDs;
    if (mainc <= 0) {
      resetIDs = m_MainToolBars.keySet();
    } else {
      resetIDs = new HashSet<>();
      resetIDs.add(Integer.valueOf(mainc));
    }
    for (Integer panelID : resetIDs) {
      LinkedList<ToolBarInfo> tbs = m_ToolbarInfos.getToolbarInfos(panelID.intValue(), -1);
      if (tbs.isEmpty()) continue;
      // Each ToolBarInfo carries a mini component, but only the entries of the first sub ID switch
      // it, the same rule the Hide all and Show all menu items follow.
      int firstsubid = tbs.getFirst().subID;
      // Any exception restarts the whole pass for this main toolbar after 100 ms on the calling
      // thread, for at most 10 attempts. Repeating is harmless because the pass only sets
      // visibility and borders.
      int retry = 10;
      do {
        try {
          for (ToolBarInfo tb : tbs) {
            if (tb.subID == firstsubid) tb.mini.setVisible(false);
            if (subc <= 0 || subc == tb.subID) {
              boolean showGroupTitle = true;
              boolean showButtonText = false;
              if (tb.perRow < 1 && tb.perRow != -1) showButtonText = true;
              if (tb.perRow == 1 || tb.perRow == -1) showGroupTitle = false;
              if (tb.perRow < -1) {
                showButtonText = false;
                showGroupTitle = false;
              }
              // Small X or Y mode always drops button text. The viewer property drops the title
              // for perRow of -1 or more, and a group created with showTitle false never gets a
              // title here.
              if (m_Instance != null && (m_Instance.m_App.isInSmallXMode() || m_Instance.m_App.isInSmallYMode()))
                showButtonText = false;
              if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER) && tb.perRow >= -1) showGroupTitle = false;
              if (!tb.showTitle) showGroupTitle = false;
              toggleButtonTextAndGroupTitle(tb, showGroupTitle, showButtonText);
              for (JPanel p : tb.panels) {
                p.setVisible(true);
                if (p instanceof TextButtonPanel) ((TextButtonPanel)p).m_FakeButton.setVisible(true);
              } 
              for (AbstractButton p : tb.buttons)
                p.setVisible(true); 
              tb.panel.setVisible(true);
            } 
          } 
          retry = 0;
        } catch (Exception e) {
          RxLogWriter.LOG.error("Caught an exception while reseting toolbars! Retry in 100 ms", e);
          RxLogWriter.LOG.catching(e);
          try {
            Thread.sleep(100L);
          } catch (Exception exception) {}
          retry--;
        } 
      } while (retry > 0);
    } 
  }

  /**
   * Permission numbers up to 65536 are plain permissions and are ignored here. Larger values are
   * decoded by ToolBarSettings.createSettingItemFromBits into one setting item that only sets
   * panel visibility, leaving titles and text alone. A value that fails to decode is logged and
   * skipped.
   */
  private static void applyUserPermission(int perm) {
    if (perm <= 65536) return;
    try {
      ToolBarSettings.SettingItem si = ToolBarSettings.createSettingItemFromBits(perm);
      applyToolbarSettings(m_ToolbarInfos, Arrays.asList(new ToolBarSettings.SettingItem[] { si }), false);
    } catch (Exception e) {
      RxLogWriter.LOG.error("Failed to apply user permission settings", e);
      RxLogWriter.LOG.catching(e);
    } 
  }

  /**
   * For each item, every ToolBarInfo registered under its main and sub ID gets its button panels
   * shown or hidden by index. With toggleDecor, the item's title and text flags are applied too,
   * with three overrides: small Y mode drops button text, perRow below -1 drops the title, and the
   * viewer property drops the title for perRow of -1 or more.
   */
  public static void applyToolbarSettings(ToolBarInfoCollection tbic, List<ToolBarSettings.SettingItem> settings, boolean toggleDecor) {
    for (ToolBarSettings.SettingItem si : settings) {
      int mainID = si.getMainID();
      int subID = si.getSubID();
      LinkedList<ToolBarInfo> tbis = tbic.getToolbarInfos(mainID, subID);
      for (ToolBarInfo tbi : tbis) {
        for (int idx = 0; idx < tbi.panels.size(); idx++) {
          JPanel p = tbi.panels.get(idx);
          boolean visible = si.isPanelVisibe(idx);
          p.setVisible(visible);
        } 
        if (toggleDecor) {
          boolean showGroupTitle = si.isShowGroupTitle();
          boolean showButtonText = si.isShowButtonText();
          if (UITools.isInSmallYMode()) showButtonText = false;
          if (tbi.perRow < -1) showGroupTitle = false;
          if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VIEWER) && tbi.perRow >= -1) showGroupTitle = false;
          toggleButtonTextAndGroupTitle(tbi, showGroupTitle, showButtonText);
        } 
      } 
    } 
  }

  /**
   * Packs a main ID into bits 25 to 31, a sub ID into bits 18 to 24 and one panel flag into bits 0
   * to 15, masking each ID to 7 bits. Example: main 15, sub 2, panel 3 gives 503316480 + 524288 +
   * 8 = 503840776. Main IDs of 64 and up set the sign bit, so the result is negative.
   */
  public static int encodeToolBarButton(int maintoolbar, int subtoolbar, int panel) {
    int bits = (maintoolbar & 0x7F) << 25;
    bits |= (subtoolbar & 0x7F) << 18;
    // Shift binds tighter than &, so this is (1 << panel) & 0xFFFF, and a panel index from 16 to
    // 31 sets no flag.
    bits |= 1 << panel & 0xFFFF;
    return bits;
  }

  /**
   * Registers a main toolbar panel and attaches a context menu to it. The popup trigger arrives on
   * press on some platforms and on release on others, so pressed and clicked events are routed
   * into mouseReleased, which does the work. Once a user is set, the menu needs permission 22;
   * with no instance or no user it is not restricted.
   */
  public static void registerMainToolBar(JPanel panel, final int panelID, String toolBarName) {
    m_MainToolBars.put(Integer.valueOf(panelID), panel);
    m_ToolBarNames.put(Integer.valueOf(panelID), toolBarName);
    MouseAdapter ma = new MouseAdapter() {
        public void mouseClicked(MouseEvent me) {
          if (me.isPopupTrigger()) mouseReleased(me);
        }
        
        public void mousePressed(MouseEvent me) {
          if (me.isPopupTrigger()) mouseReleased(new MouseEvent((Component)me.getSource(), me.getID(), me.getWhen(), me.getModifiers(), me.getX(), me.getY(), me.getClickCount(), me.isPopupTrigger()));
        }
        
        public void mouseReleased(MouseEvent me) {
          if (RomexisToolBar.m_Instance != null && RomexisToolBar.m_Instance.m_User != null && !RomexisToolBar.m_Instance.m_User.hasPermission(22))
            return; 
          if (me.isPopupTrigger()) {
            // All groups of this main toolbar; if none have been created yet, no menu is shown.
            final LinkedList<ToolBarInfo> tbs = RomexisToolBar.m_ToolbarInfos.getToolbarInfos(panelID, -1);
            if (tbs.isEmpty()) {
              RxLogWriter.LOG.debug("registerMainToolBar:MouseListener:no sub toolbars");
              return;
            } 
            JPopupMenu toolbars = new JPopupMenu();
            JMenu it = new JMenu(ResBase.L_TOOLBAR_TOOLBARS);
            JMenuItem ha = new JMenuItem(ResBase.L_TOOLBAR_HIDE_ALL);
            ha.addActionListener(new ActionListener() {
                  public void actionPerformed(ActionEvent ae) {
                    // Hide all hides every group and shows the first sub ID's mini component in
                    // their place, Show all reverses both, and each saves at once.
                    int firstsubid = tbs.getFirst().subID;
                    for (ToolBarInfo tb : tbs) {
                      tb.panel.setVisible(false);
                      if (tb.subID == firstsubid) tb.mini.setVisible(true);
                    } 
                    RomexisToolBar.saveChanges();
                  }
                });
            JMenuItem sa = new JMenuItem(ResBase.L_TOOLBAR_SHOW_ALL);
            sa.addActionListener(new ActionListener() {
                  public void actionPerformed(ActionEvent ae) {
                    int firstsubid = tbs.getFirst().subID;
                    for (ToolBarInfo tb : tbs) {
                      tb.panel.setVisible(true);
                      if (tb.subID == firstsubid) tb.mini.setVisible(false);
                    } 
                    RomexisToolBar.saveChanges();
                  }
                });
            it.add(ha);
            it.add(sa);
            // Counts distinct sub IDs. Per-group check items appear only when there are at least
            // two, and then only for the first entry of each sub ID, although a listener is built
            // for every entry.
            LinkedList<Integer> added = new LinkedList<>();
            for (ToolBarInfo tb : tbs) {
              if (!added.contains(new Integer(tb.subID))) added.add(new Integer(tb.subID)); 
            } 
            int unique = added.size();
            added = new LinkedList<>();
            if (unique > 1) {
              it.addSeparator();
              for (final ToolBarInfo tb : tbs) {
                final JCheckBoxMenuItem mi = new JCheckBoxMenuItem(tb.title);
                if (tb.panel.isVisible()) {
                  mi.setSelected(true);
                } else {
                  mi.setSelected(false);
                } 
                mi.addActionListener(new ActionListener() {
                      public void actionPerformed(ActionEvent ae) {
                        // After one group is toggled, the first entry's mini component is shown
                        // exactly when every group of this main toolbar is hidden.
                        if (mi.isSelected()) {
                          tb.panel.setVisible(true);
                        } else {
                          tb.panel.setVisible(false);
                        } 
                        boolean allhidden = true;
                        for (ToolBarInfo tbc : tbs) {
                          if (tbc.panel.isVisible()) {
                            allhidden = false;
                            break;
                          } 
                        } 
                        if (allhidden) {
                          tbs.getFirst().mini.setVisible(true);
                        } else {
                          tbs.getFirst().mini.setVisible(false);
                        } 
                        RomexisToolBar.saveChanges();
                      }
                    });
                if (!added.contains(new Integer(tb.subID))) {
                  it.add(mi);
                  added.add(new Integer(tb.subID));
                } 
              } 
            } 
            toolbars.add(it);
            JMenuItem reset = new JMenuItem(ResBase.L_TOOLBAR_RESET_TOOLBARS);
            reset.addActionListener(new ActionListener() {
                  // Resets this main toolbar to perRow defaults and reapplies permission bits,
                  // then saves. Unlike resetToolbar, it does not reload stored settings, so the
                  // defaults themselves are written back.
                  public void actionPerformed(ActionEvent ae) {
                    RomexisToolBar.resetToolbars(panelID, -1);
                    if (RomexisToolBar.m_Instance != null && RomexisToolBar.m_Instance.m_User != null)
                      for (Integer integer : RomexisToolBar.m_Instance.m_User.getPermissions()) {
                        int perm = integer.intValue();
                        RomexisToolBar.applyUserPermission(perm);
                      }  
                    RomexisToolBar.saveChanges();
                  }
                });
            toolbars.addSeparator();
            toolbars.add(reset);
            // A main panel that carries a HidingPanel under the client property
            // Romexis.HidingToolBar also gets an item to switch hiding, labelled from its current
            // m_Hiding state.
            if (panel != null) {
              final HidingPanel is_hiding = (HidingPanel)panel.getClientProperty("Romexis.HidingToolBar");
              if (is_hiding != null) {
                JMenuItem hiding = new JMenuItem(is_hiding.m_Hiding ? ResBase.L_TURN_HIDING_OFF : ResBase.L_TURN_HIDING_ON);
                hiding.addActionListener(new ActionListener() {
                      public void actionPerformed(ActionEvent ae) {
                        is_hiding.toggleHiding();
                      }
                    });
                toolbars.add(hiding);
              } 
            } 
            toolbars.show((Component)me.getSource(), me.getX(), me.getY());
          } 
        }
      };
    panel.addMouseListener(ma);
    // On each hierarchy change where the panel has a parent and carries that HidingPanel property,
    // the same menu listener is also added to the parent, so the menu opens from the parent's area
    // as well.
    panel.addHierarchyListener(new HierarchyListener() {
          public void hierarchyChanged(HierarchyEvent he) {
            if (panel.getParent() != null) {
              HidingPanel is_hiding = (HidingPanel)panel.getClientProperty("Romexis.HidingToolBar");
              if (is_hiding != null) panel.getParent().addMouseListener(ma); 
            } 
          }
        });
  }

  /**
   * Stores the current state of every group. Entries are first reduced to one per main/sub pair,
   * keeping the first in the collection's order, so duplicates of a group do not overwrite each
   * other. Each is converted by toolBarInfoToSettingItem and put into the settings object, and
   * then the whole set is saved. Save failures are logged, not thrown, and m_Instance must be set.
   */
  static void saveChanges() {
    LinkedList<ToolBarInfo> tbis_orig = m_ToolbarInfos.getToolbarInfos();
    LinkedList<ToolBarInfo> tbis = new LinkedList<>();
    l1: for (ToolBarInfo tbi : tbis_orig) {
      for (ToolBarInfo tbi2 : tbis) {
        if (tbi.mainID == tbi2.mainID && tbi.subID == tbi2.subID) continue l1; 
      } 
      tbis.add(tbi);
    } 
    for (ToolBarInfo tbi : tbis) {
      ToolBarSettings.SettingItem si = toolBarInfoToSettingItem(tbi);
      m_Instance.m_ToolBarSettings.putSettingItem(si);
    } 
    try {
      m_Instance.m_ToolBarSettings.saveSettings();
      RxLogWriter.LOG.debug("RomexisToolBar:saveChanges:saved succesfully:" + m_Instance.m_ToolBarSettings.getAllSettingItems().size());
    } catch (Exception ex) {
      RxLogWriter.LOG.info("RomexisToolBar:error saving changes:" + ex);
      RxLogWriter.LOG.catching(ex);
    } 
  }

  /**
   * Reads one group back into a setting item. Panel visibility goes by index. The button text flag
   * comes from the second child of the first button panel and counts only for perRow 0 or below
   * -1. The group title flag is whether the outer panel has a border, so title and border must
   * always be switched together.
   */
  static ToolBarSettings.SettingItem toolBarInfoToSettingItem(ToolBarInfo tbi) {
    ToolBarSettings.SettingItem si = new ToolBarSettings.SettingItem(tbi.mainID, tbi.subID, tbi.button_ids);
    for (int c = 0; c < tbi.panels.size(); c++) {
      JPanel p = tbi.panels.get(c);
      boolean visible = p.isVisible();
      si.setPanelVisibe(c, visible);
    } 
    Component title = null;
    if (tbi != null && tbi.panels != null && tbi.panels.size() > 0) if (tbi.panels.get(0).getComponentCount() > 1)
      title = tbi.panels.get(0).getComponent(1);  
    boolean titlevisible = false;
    if (tbi.perRow < 1 && tbi.perRow != -1 && title != null) titlevisible = title.isVisible();
    boolean hasborder = (tbi.panel.getBorder() != null);
    si.setShowButtonText(titlevisible);
    si.setShowGroupTitle(hasborder);
    return si;
  }

  /**
   * Treats the outer panel's first child as the group title and each button panel's second child
   * as its text. A shown title always comes with the 1,2,2,1 empty border and a hidden one with no
   * border, which is what toolBarInfoToSettingItem reads back.
   */
  private static void toggleButtonTextAndGroupTitle(ToolBarInfo tb, boolean showGroupTitle, boolean showButtonText) {
    Component title = tb.panel.getComponent(0);
    if (!showGroupTitle) {
      title.setVisible(false);
    } else {
      title.setVisible(true);
    } 
    if (!showGroupTitle) {
      tb.panel.setBorder(null);
    } else {
      Border outer = BorderFactory.createEmptyBorder(1, 2, 2, 1);
      tb.panel.setBorder(outer);
    } 
    for (JPanel p : tb.panels) {
      if (showButtonText) {
        p.getComponent(1).setVisible(true);
        continue;
      } 
      p.getComponent(1).setVisible(false);
    } 
  }

  /**
   * Paints the button's icon at its own size into an ARGB image (type 2), then draws it scaled to
   * 16x16 at x = 10 in a 26x16 image. That leaves a 10 px transparent margin on the left, as used
   * for the Customize menu items. A button without an icon yields null.
   */
  public static ImageIcon getScaledIcon(AbstractButton but) {
    Icon myIcon = but.getIcon();
    if (myIcon == null) return null;
    BufferedImage b = new BufferedImage(myIcon.getIconWidth(), myIcon.getIconHeight(), 2);
    myIcon.paintIcon(but, b.createGraphics(), 0, 0);
    BufferedImage bn = new BufferedImage(26, 16, 2);
    Graphics2D g2 = bn.createGraphics();
    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g2.drawImage(b, 10, 0, 16, 16, null);
    g2.dispose();
    ImageIcon newi = new ImageIcon(bn);
    return newi;
  }

  /**
   * Same result as the button variant with the default 10 px offset, but it takes the icon alone.
   */
  public static ImageIcon getScaledIcon(Icon myIcon) {
    return getScaledIcon(myIcon, 10);
  }

  /**
   * Paints with a throwaway JButton as the component, and myIcon must not be null. The result is
   * 16 + xoffset wide; for example, offset 4 gives a 20x16 image with the icon in columns 4 to 19.
   */
  public static ImageIcon getScaledIcon(Icon myIcon, int xoffset) {
    BufferedImage b = new BufferedImage(myIcon.getIconWidth(), myIcon.getIconHeight(), 2);
    myIcon.paintIcon(new JButton(), b.createGraphics(), 0, 0);
    BufferedImage bn = new BufferedImage(16 + xoffset, 16, 2);
    Graphics2D g2 = bn.createGraphics();
    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g2.drawImage(b, xoffset, 0, 16, 16, null);
    g2.dispose();
    ImageIcon newi = new ImageIcon(bn);
    return newi;
  }

  /**
   * Passes no IDs, so createToolBarPanel numbers the buttons 0 to n-1 as their stored IDs.
   */
  public static JPanel createToolBarPanel(String title, LinkedList<AbstractButton> buttons, int perRow, int panelID, int subParID, boolean dark, boolean showTitle) {
    return createToolBarPanel(title, buttons, null, perRow, panelID, subParID, dark, showTitle);
  }

  /**
   * Builds one button group: an outer panel holds the label panel and a wrapper around the inner
   * button panel, and the group is then recorded as a ToolBarInfo and reset. perRow above 0 gives
   * rows of that many buttons, 0 a strip with text, -1 a compact strip without borders or text, -2
   * one button per line, and -3 or lower rows of -perRow buttons with 8 px gaps.
   * registerMainToolBar must have run for panelID, because the main panel is fetched and used
   * without a null check.
   */
  public static JPanel createToolBarPanel(String title, LinkedList<AbstractButton> buttons, int[] button_ids, int perRow, final int panelID, final int subParID, boolean dark, boolean showTitle) {
    if (button_ids == null) {
      RxLogWriter.LOG.debug("RomexisToolBar:createToolBarPanel:creating button_ids:" + buttons.size());
      button_ids = new int[buttons.size()];
      for (int i = 0; i < button_ids.length; i++)
        button_ids[i] = i; 
    } 
    final JPanel inputButtonPanelO = PanelFactory.createEmptyPanel(1);
    inputButtonPanelO.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
    JPanel inputButtonPanelIO = PanelFactory.createEmptyPanel(1);
    JPanel inputButtonPanelI = new JPanel();
    // BoxLayout axis 1 is Y_AXIS and 0 is X_AXIS, so only perRow 0 and -1 lay buttons out in a
    // horizontal strip.
    inputButtonPanelI.setLayout(new BoxLayout(inputButtonPanelI, (perRow != 0 && perRow != -1) ? 1 : 0));
    inputButtonPanelI.setAlignmentX(0.0F);
    inputButtonPanelI.setAlignmentY(0.0F);
    inputButtonPanelI.setBackground(LAFConstants.TOOLBAR_BACKGROUND_DARK);
    inputButtonPanelIO.setOpaque(false);
    inputButtonPanelO.setOpaque(false);
    inputButtonPanelI.setOpaque(false);
    final ArrayList<JPanel> panels = new ArrayList<>();
    int cperrow = perRow;
    // For perRow below -2 the row length is the magnitude, so -4 gives 4 buttons per row. -2 stays
    // negative and takes the strip branch, but inside a vertical box.
    if (perRow < -2) cperrow = -perRow; 
    if (cperrow > 0) {
      inputButtonPanelI.setAlignmentX(0.5F);
      int b = 0;
      while (b < buttons.size()) {
        JPanel row = PanelFactory.createEmptyPanel(0);
        row.setOpaque(false);
        int i;
        for (i = 0; i < cperrow && b < buttons.size(); i++, b++) {
          // Each row starts with an indent: 8 px for the smile design vertical toolbar and 16 px
          // elsewhere.
          if (i == 0) if (panelID == TOOLBAR_MAIN_SMILEDESIGN_VERTICAL) {
              row.add(Box.createHorizontalStrut(8));
            } else {
              row.add(Box.createHorizontalStrut(16));
            }  
          AbstractButton button = buttons.get(b);
          TextButtonPanel tp = new TextButtonPanel(button, inputButtonPanelI);
          panels.add(tp);
          tp.setBorder(BorderFactory.createEmptyBorder(1, 1, 0, 1));
          tp.setTitlePanelVisible(false);
          row.add(tp);
          // In the spaced layout, an 8 px gap follows every button except the very last one,
          // including the last button of each full row.
          if (perRow < -2 && b < buttons.size() - 1) row.add(Box.createHorizontalStrut(8)); 
        } 
        // Capping each row at its preferred size stops the vertical BoxLayout from stretching it.
        Dimension d = row.getPreferredSize();
        row.setMaximumSize(d);
        row.setAlignmentX(0.0F);
        inputButtonPanelI.add(Box.createHorizontalGlue());
        inputButtonPanelI.add(row);
        inputButtonPanelI.add(Box.createHorizontalGlue());
        if (perRow < -2) inputButtonPanelI.add(Box.createVerticalStrut(8)); 
      } 
      // Removes the vertical spacer added after the last row, so the spaced layout ends on a row.
      if (perRow < -2 && inputButtonPanelI.getComponentCount() > 0)
        inputButtonPanelI.remove(inputButtonPanelI.getComponentCount() - 1); 
    } else {
      inputButtonPanelI.add(Box.createHorizontalGlue());
      for (AbstractButton button : buttons) {
        TextButtonPanel tp = new TextButtonPanel(button, inputButtonPanelI, false, dark);
        panels.add(tp);
        // Compact strip: button panels lose their border and second child, and get 8 px gaps
        // between them.
        if (perRow == -1) {
          tp.setBorder(null);
          Component s = tp.getComponent(1);
          s.setVisible(false);
        } 
        // In small X or Y mode, button text is hidden whatever perRow says.
        if (m_Instance != null && (m_Instance.m_App.isInSmallXMode() || m_Instance.m_App.isInSmallYMode())) {
          Component s = tp.getComponent(1);
          s.setVisible(false);
        } 
        inputButtonPanelI.add(tp);
        if (perRow == -1) inputButtonPanelI.add(Box.createHorizontalStrut(8)); 
      } 
      inputButtonPanelI.add(Box.createHorizontalGlue());
    } 
    Border outer = BorderFactory.createEmptyBorder(1, 2, 2, 1);
    // Only layouts that can show a group title (perRow 0 or above 1) get the outer border, the
    // same 1,2,2,1 border that toggleButtonTextAndGroupTitle uses.
    if (perRow == 1 || perRow <= -1) {
      inputButtonPanelO.setBorder(null);
    } else {
      inputButtonPanelO.setBorder(outer);
    } 
    Border inner2 = (perRow != 0 && perRow != -1) ? BorderFactory.createEmptyBorder(2, 2, 2, 2) : BorderFactory.createEmptyBorder(0, 1, 0, 1);
    inputButtonPanelI.setBorder(inner2);
    inputButtonPanelIO.setBorder(outer);
    inputButtonPanelIO.add(inputButtonPanelI);
    // Group context menu, blocked once a user without permission 22 is set. Show labels and Show
    // borders act on every group of this main toolbar, while Customize and Reset act only on this
    // sub ID.
    AbstractAction action = new AbstractAction() {
        private static final long serialVersionUID = 1L;
        
        public void actionPerformed(ActionEvent ae) {
          if (RomexisToolBar.m_Instance != null && RomexisToolBar.m_Instance.m_User != null && !RomexisToolBar.m_Instance.m_User.hasPermission(22))
            return; 
          JPopupMenu menu = new JPopupMenu();
          JCheckBoxMenuItem m1 = new JCheckBoxMenuItem(ResBase.L_TOOLBAR_SHOW_LABELS);
          // Labels can be toggled only for perRow 0, and their state is read from the first button
          // panel, so such a group needs at least one button here.
          if (perRow == 0) {
            Component s = panels.get(0).getComponent(1);
            if (s.isVisible()) {
              m1.setSelected(true);
            } else {
              m1.setSelected(false);
            } 
          } else {
            m1.setSelected(false);
            m1.setEnabled(false);
          } 
          m1.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                  LinkedList<ToolBarInfo> tbs = RomexisToolBar.m_ToolbarInfos.getToolbarInfos(panelID, -1);
                  for (ToolBarInfo tb : tbs) {
                    for (JPanel p : tb.panels) {
                      Component s = p.getComponent(1);
                      s.setVisible(m1.isSelected());
                    } 
                  } 
                  RomexisToolBar.saveChanges();
                }
              });
          final JMenuItem m2 = new JCheckBoxMenuItem(ResBase.L_TOOLBAR_SHOW_BORDERS);
          // Borders cannot be switched for layouts without a title, that is perRow 1, -1 and
          // below.
          if (perRow == 1 || perRow <= -1) {
            m2.setSelected(false);
            m2.setEnabled(false);
          } 
          m2.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                  LinkedList<ToolBarInfo> tbs = RomexisToolBar.m_ToolbarInfos.getToolbarInfos(panelID, -1);
                  for (ToolBarInfo tb : tbs) {
                    Component title = tb.panel.getComponent(0);
                    if (m2.isSelected()) {
                      title.setVisible(true);
                      Border outer = BorderFactory.createEmptyBorder(1, 2, 2, 1);
                      tb.panel.setBorder(outer);
                      continue;
                    } 
                    title.setVisible(false);
                    tb.panel.setBorder(null);
                  } 
                  RomexisToolBar.saveChanges();
                }
              });
          Component title = inputButtonPanelO.getComponent(0);
          if (title.isVisible()) {
            m2.setSelected(true);
          } else {
            m2.setSelected(false);
          } 
          // Disabled items are left out rather than greyed, and the separator appears only if at
          // least one of them was added.
          if (m1.isEnabled()) menu.add(m1); 
          if (m2.isEnabled()) menu.add(m2); 
          if (m1.isEnabled() || m2.isEnabled()) menu.addSeparator(); 
          JMenu m3 = new JMenu(ResBase.L_TOOLBAR_CUSTOMIZE);
          if (buttons != null) {
            int count = 0;
            // One check item per button, in list order. count serves as both the button's index
            // and its panel's index in panels, since exactly one panel was created per button.
            for (final AbstractButton but : buttons) {
              ImageIcon newi = RomexisToolBar.getScaledIcon(but);
              String btitle = (String)but.getClientProperty("Romexis.ButtonTitle");
              if (btitle == null) btitle = but.getToolTipText(); 
              final JCheckBoxMenuItem bi = new JCheckBoxMenuItem(btitle, newi);
              final int cur = count;
              bi.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                      but.setVisible(bi.isSelected());
                      // The change is applied by the same index to every registered copy of this
                      // group, so duplicate entries for one main/sub pair stay in step before
                      // saving.
                      LinkedList<ToolBarInfo> tbis = RomexisToolBar.m_ToolbarInfos.getToolbarInfos(panelID, subParID);
                      RxLogWriter.LOG.debug("RomexisToolBar:createToolBarPanel:ActionListener:editing toolbars:" + RomexisToolBar.getMainToolBarName(panelID) + ":" + subParID + ":" + tbis.size());
                      for (ToolBarInfo tbi : tbis) {
                        if (cur < tbi.panels.size()) tbi.panels.get(cur).setVisible(bi.isSelected()); 
                      } 
                      RomexisToolBar.saveChanges();
                    }
                  });
              // Checked only when both the button and its panel are visible, since permission bits
              // hide panels while this menu hides both.
              if (but.isVisible() && panels.get(count).isVisible()) {
                bi.setSelected(true);
              } else {
                bi.setSelected(false);
              } 
              m3.add(bi);
              count++;
            } 
          } 
          menu.add(m3);
          menu.addSeparator();
          JMenuItem reset = new JMenuItem(ResBase.L_TOOLBAR_RESET_TOOLBAR);
          reset.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                  // Resets only this group to defaults and reapplies permission bits, then saves;
                  // stored settings are not reloaded here.
                  RomexisToolBar.resetToolbars(panelID, subParID);
                  if (RomexisToolBar.m_Instance != null && RomexisToolBar.m_Instance.m_User != null)
                    for (Integer integer : RomexisToolBar.m_Instance.m_User.getPermissions()) {
                      int perm = integer.intValue();
                      RomexisToolBar.applyUserPermission(perm);
                    }  
                  RomexisToolBar.saveChanges();
                }
              });
          menu.add(reset);
          // Shown at a fixed 8,8 offset from whichever component the event came from.
          menu.show((Component)ae.getSource(), 8, 8);
        }
      };
    JPanel lp = getLabelPanel(title, true, action);
    // Opens the group menu on the platform's popup trigger, whether it comes on press, release or
    // click. It does not open when the source is a TextButtonPanel that reports itself as a popup
    // button.
    MouseAdapter edit_popup = new MouseAdapter() {
        public void mouseClicked(MouseEvent me) {
          if (me.isPopupTrigger()) {
            if (me.getSource() instanceof TextButtonPanel) {
              TextButtonPanel buttonPanel = (TextButtonPanel)me.getSource();
              if (buttonPanel != null && buttonPanel.isPopupButton()) return; 
            } 
            action.actionPerformed(new ActionEvent(me.getSource(), me.getID(), null));
          } 
        }
        
        public void mouseReleased(MouseEvent me) {
          if (me.isPopupTrigger()) {
            if (me.getSource() instanceof TextButtonPanel) {
              TextButtonPanel buttonPanel = (TextButtonPanel)me.getSource();
              if (buttonPanel != null && buttonPanel.isPopupButton()) return; 
            } 
            action.actionPerformed(new ActionEvent(me.getSource(), me.getID(), null));
          } 
        }
        
        public void mousePressed(MouseEvent me) {
          if (me.isPopupTrigger()) {
            if (me.getSource() instanceof TextButtonPanel) {
              TextButtonPanel buttonPanel = (TextButtonPanel)me.getSource();
              if (buttonPanel != null && buttonPanel.isPopupButton()) return; 
            } 
            action.actionPerformed(new ActionEvent(me.getSource(), me.getID(), null));
          } 
        }
      };
    // Listening on both the inner and the outer panel lets a right click on the group's empty
    // areas open the menu.
    inputButtonPanelI.addMouseListener(edit_popup);
    inputButtonPanelO.addMouseListener(edit_popup);
    inputButtonPanelO.add(lp);
    inputButtonPanelO.add(inputButtonPanelIO);
    if (inputButtonPanelI instanceof GradientJPanel && lp instanceof GradientJPanel) {
      ((GradientJPanel)inputButtonPanelI).linkPanel((GradientJPanel)lp);
      ((GradientJPanel)lp).linkPanel((GradientJPanel)inputButtonPanelI);
    } 
    // Strip layouts (perRow 0 and -1) are capped at their preferred size so the main toolbar does
    // not stretch them.
    if (perRow < 1 && perRow >= -1) {
      Dimension d = inputButtonPanelO.getPreferredSize();
      inputButtonPanelO.setMaximumSize(d);
    } 
    // Layouts without a group title also hide the label panel from the start.
    if (perRow == 1 || perRow <= -1) lp.setVisible(false); 
    ToolBarInfo info = new ToolBarInfo();
    info.title = new String(title);
    info.buttons = buttons;
    info.button_ids = button_ids;
    info.subID = subParID;
    info.mainID = panelID;
    info.panel = inputButtonPanelO;
    info.perRow = perRow;
    info.panels = panels;
    info.action = action;
    info.showTitle = showTitle;
    // The second child of the label panel is its text label; keeping it lets setSubToolBarTitle
    // rename the group later.
    Component lc = lp.getComponent(1);
    if (lc instanceof JLabel) info.titleLabel = (JLabel)lc; 
    // The entry's mini component joins the main panel now, and resetToolbars and the Hide all or
    // Show all items switch it later for the first sub ID.
    JPanel main = m_MainToolBars.get(Integer.valueOf(panelID));
    main.add(info.mini);
    info.main = main;
    // The entry is registered before the reset so that resetToolbar finds it. A
    // NumberFormatException from the reset is logged and shown in an error dialog (message type 0)
    // on the main frame.
    m_ToolbarInfos.addToolbarInfo(panelID, subParID, info);
    try {
      resetToolbar(panelID, subParID);
    } catch (NumberFormatException e) {
      String msg = "Reseting toolbars failed!";
      RxLogWriter.LOG.error("Reseting toolbars failed!", e);
      RxLogWriter.LOG.catching(e);
      JOptionPane.showMessageDialog(m_Instance.m_App.getMainFrame(), msg, RxText.E_ERROR, 0);
    } 
    // showTitle is applied last and wins over stored settings, because applyToolbarSettings does
    // not check it.
    if (!showTitle) {
      info.panel.getComponent(0).setVisible(false);
      info.panel.setBorder(null);
    } else {
      info.panel.getComponent(0).setVisible(true);
      info.panel.setBorder(BorderFactory.createEmptyBorder(1, 2, 2, 1));
    } 
    return inputButtonPanelO;
  }

  /**
   * Drops the entry whose outer panel is the given panel, but only while its main/sub pair still
   * has more than one entry, so the last entry for a pair is never removed. At most one entry goes
   * per call, and the loop returns right after the removal.
   */
  public static void removeButLastToolbarInfoForPanel(JPanel panel, int mainID, int subID) {
    LinkedList<ToolBarInfo> toolbars = m_ToolbarInfos.getToolbarInfos(mainID, subID);
    if (toolbars != null && toolbars.size() > 1)
      for (ToolBarInfo tbi : toolbars) {
        if (tbi.panel == panel) {
          RxLogWriter.LOG.debug("RomexisToolBar:removeButLastToolbarInfoForPanel: Found:" + getMainToolBarName(mainID) + ":" + subID + ". Removing.");
          m_ToolbarInfos.remove(tbi);
          return;
        } 
      }  
  }

  /**
   * Icons for the button that getLabelPanelO adds: normal here, pressed or selected next, rollover
   * last.
   */
  static Icon iup = ResBase.loadIcon("i_toolbar_mod.png");

  static Icon iup_s = ResBase.loadIcon("i_toolbar_mod_s.png");

  static Icon iup_h = ResBase.loadIcon("i_toolbar_mod_h.png");

  public static final ImageIcon COLUMN_UP = ResBase.loadIcon("icon_sort_up.gif");

  public static final ImageIcon COLUMN_DOWN = ResBase.loadIcon("icon_sort_down.gif");

  /**
   * Renames every registered copy of a group that kept a text label; entries without one are
   * skipped.
   */
  public static void setSubToolBarTitle(int mainID, int subID, String title) {
    for (ToolBarInfo tbi : m_ToolbarInfos.getToolbarInfos(mainID, subID)) {
      if (tbi.titleLabel != null) tbi.titleLabel.setText(title); 
    } 
  }

  /**
   * Short form used for group titles: a new label with the given text, default alignment and no
   * fixed width.
   */
  public static JPanel getLabelPanel(String label, boolean open, ActionListener action) {
    return getLabelPanel(null, label, false, 0, action, 0.0F);
  }

  /**
   * Lays out a 6 px indent, the label and trailing glue in a horizontal box. A caller-supplied
   * JLabel is restyled and used in place of creating one from label. Height is capped at the
   * preferred height, and a positive width also sets the preferred width. The label must stay at
   * index 1, which createToolBarPanel relies on for titleLabel.
   */
  public static JPanel getLabelPanel(JLabel jlabel, String label, boolean open, int width, ActionListener action, float x_alignment) {
    action = null;
    JPanel p = new JPanel();
    p.setOpaque(false);
    p.setLayout(new BoxLayout(p, 0));
    if (x_alignment != 0.0F) {
      p.setAlignmentX(x_alignment);
    } else {
      p.setAlignmentX(0.0F);
    } 
    p.setAlignmentY(0.0F);
    JLabel textLabel;
    if (jlabel != null) {
      textLabel = jlabel;
    } else {
      textLabel = new JLabel(label);
    } 
    // Horizontal text position 2 is SwingConstants.LEFT.
    textLabel.setHorizontalTextPosition(2);
    textLabel.setBackground(new Color(51, 105, 146));
    p.setBackground(new Color(51, 105, 146));
    textLabel.setForeground(LAFConstants.HERO);
    textLabel.setFont(RomexisLookAndFeel.getMediumFont());
    p.add(Box.createHorizontalStrut(6));
    p.add(textLabel);
    p.add(Box.createHorizontalGlue());
    Border upper = BorderFactory.createEmptyBorder(2, 0, 2, 0);
    // With zero widths the matte part draws nothing, so the net border is 2 px of empty space
    // above and below.
    Border lower = BorderFactory.createMatteBorder(0, 0, 0, 0, new Color(172, 201, 220));
    p.setBorder(BorderFactory.createCompoundBorder(lower, upper));
    p.setOpaque(false);
    if (width <= 0) {
      p.setMaximumSize(new Dimension(9999, p.getPreferredSize().height));
    } else {
      p.setMaximumSize(new Dimension(9999, p.getPreferredSize().height));
      p.setPreferredSize(new Dimension(width, p.getPreferredSize().height));
    } 
    return p;
  }

  /**
   * Alternative title bar on a GradientJPanel. The text is painted by hand between two glues, and
   * when an action is given, a small icon button follows it and fires that action.
   */
  public static JPanel getLabelPanelO(String label, boolean open, ActionListener action) {
    Icon icon = iup;
    JPanel p = new GradientJPanel();
    p.setLayout(new BoxLayout(p, 0));
    p.setAlignmentX(0.0F);
    p.setAlignmentY(0.0F);
    p.setBorder(BorderFactory.createEmptyBorder(1, 0, 2, 0));
    Color dbc = LAFConstants.DARK_BLUE;
    JLabel textLabel = new JLabel(label) {
        private static final long serialVersionUID = 1L;
        
        // Draws only the text, anti-aliased, with its baseline at the font size in pixels, for
        // example 11 for the font set below. This skips the label's usual icon and alignment
        // handling, and null or empty text paints nothing.
        public void paintComponent(Graphics g) {
          ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
          g.setColor(getForeground());
          Font f = getFont();
          String t = getText();
          if (t == null || t.length() == 0)
            return; 
          g.drawString(t, 0, f.getSize());
        }
      };
    textLabel.setHorizontalTextPosition(0);
    textLabel.setBackground(dbc);
    p.setBackground(dbc);
    textLabel.setForeground(Color.WHITE);
    // Style 1 is Font.BOLD.
    textLabel.setFont(new Font(RomexisLookAndFeel.getFontName(), 1, 11));
    p.add(Box.createHorizontalStrut(8));
    p.add(Box.createHorizontalGlue());
    p.add(textLabel);
    JButton but = null;
    if (action != null) {
      but = new JButton(icon);
      but.setRolloverIcon(iup_h);
      but.setSelectedIcon(iup_s);
      but.setPressedIcon(iup_s);
      but.addActionListener(action);
      // Minimum, maximum, preferred and current size all equal the icon size, so BoxLayout neither
      // grows nor shrinks the button.
      Dimension d = new Dimension(icon.getIconWidth(), icon.getIconHeight());
      but.setMaximumSize(d);
      but.setMinimumSize(d);
      but.setPreferredSize(d);
      but.setSize(d);
      but.putClientProperty("CYREREX_PLAIN_BUTTON", Boolean.valueOf(true));
      but.setOpaque(false);
    } 
    JLabel iconLabel = new JLabel(icon);
    iconLabel.setHorizontalTextPosition(4);
    iconLabel.setBackground(dbc);
    if (but != null) {
      p.add(Box.createHorizontalGlue());
      p.add(but);
      p.add(Box.createHorizontalStrut(8));
    } else {
      p.add(Box.createHorizontalGlue());
    } 
    iconLabel.setHorizontalAlignment(4);
    // Width is left to the layout up to 9999 px, while height stays at the preferred height.
    p.setMaximumSize(new Dimension(9999, p.getPreferredSize().height));
    return p;
  }
}
