/*
 * Shows a titled, scrollable Swing list of patient rows, each a PseudoButtonPanel built by
 * addPatientComponents with a placeholder or asynchronously loaded face photo, name, ID, age or
 * status, comments and a date. setPatientList rebuilds everything into m_CurrentPatientList, while
 * addPatient and removePatient edit that list in place. filterPatients keeps a matching subset in
 * m_SearchPatientList. All of these end in sortPatients, which sorts whichever list is active and
 * re-adds its first rows to m_PatientPanel. Three exclusive toggle buttons choose the sort key,
 * and their listener postpones sorting while m_SettingList shows that a rebuild is running.
 */
package vallanix.patient;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.image.BufferedImage;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import belsatec.imodule.IRxApplication;
import belsatec.res.app.ResApp;
import belsatec.res.edu.ResEdu;
import belsatec.res.img.ResImg;
import belsatec.types.PatientListElement;
import belsatec.ui.FadeBoxPanel;
import belsatec.ui.PseudoButtonPanel;
import belsatec.ui.TagToggleButton;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.TagLabel;
import belsatec.uikit.UITools;

import vallanix.res.ResResource;

import cyrerex.BusyIndicator;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;
import ralradex.types.RxProperties;
import ralradex.types.RxSettings;

import valroro.types.CWorklistEntry;

import sellemex.tools.ImageTools;
import sellemex.types.CDecodedImage;
import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CPatient;
import solmetra.types.CPerson;
import solmetra.typesg.Person;

public class PatientListScrollPane extends JPanel {

  AbstractList<CPatient> m_PatientList;

  private IRxApplication m_App;
  private IResourceProxy m_ResourceProxy;
  JScrollPane m_ScrollPane;
  AbstractAction m_Action;

  JLabel m_TitleLabel;
  TagToggleButton m_SortStyleDate;
  TagToggleButton m_SortStyleID;
  TagToggleButton m_SortStyleName;

  String m_Title;
  /**
   * Every row element built by setPatientList or addPatient, one per patient; it is the list that
   * is sorted and shown whenever no search is active.
   */
  ArrayList<PatientListElement> m_CurrentPatientList = new ArrayList<>();
  /**
   * Null means no filter is active; when it is non-null, sortPatients sorts and displays this
   * subset instead of m_CurrentPatientList.
   */
  ArrayList<PatientListElement> m_SearchPatientList = null;
  /**
   * The list exactly as passed to setPatientList and returned by getPatientList; addPatient and
   * removePatient do not change it, and clearPatientList sets it to null.
   */
  ArrayList<CPatient> m_CPatients;

  JPanel m_PatientPanel;
  BusyIndicator m_BusyAnim;

  JPopupMenu m_Popup;

  /**
   * Caps both the rows added to m_PatientPanel and the photos loaded in setPatientList; rows
   * beyond it still exist in the element lists for sorting and searching.
   */
  public static int m_MaxShow = 200;
  /**
   * True for the whole of setPatientList; the sort button listener polls it so that sorting never
   * runs over a half-built list.
   */
  volatile boolean m_SettingList = false;

  /**
   * Holds the single thread that waits for a rebuild to finish; while it is non-null, further sort
   * clicks start no second waiter.
   */
  Thread m_SortWaiter = null;

  static BufferedImage defpatsi_bi;
  static Image defpatsi;
  static ImageIcon defpats;

  static Image defpatsi_dog;
  static ImageIcon defpats_dog;

  static Image defpatsi_cat;
  static ImageIcon defpats_cat;

  static Image defpatsi_big;
  static ImageIcon defpats_big;

  /**
   * Size of the list placeholder icon; loaded photos are scaled to it so they replace the
   * placeholder without changing the row layout.
   */
  final static int defw;
  final static int defh;

  final static int defw_big;
  final static int defh_big;

  volatile int counter;

  /**
   * Read once when the class loads: 0 shows the external ID, 1 shows the other ID, and any other
   * value shows the numeric person ID; the chosen string is also what ID sorting and searching
   * use.
   */
  static int pidUsage;

  {
    counter = 0;
  }

  static {
    // In black mode the placeholder is drawn over a translucent highlight-blue fill (alpha 192)
    // and cut into circles of 56 and 70 pixels; otherwise the plain image serves both the normal
    // and the big placeholder.
    ImageIcon tp;
    if (FadeBoxPanel.m_BlackMode) {
      tp = ResApp.loadIcon("no_photo_black_transp.png");
    } else {
      tp = ResApp.loadIcon("no_photo.png");
    }

    // The buffer has the icon's own size, so the fill covers exactly the area the icon image is
    // drawn onto.
    defpatsi_bi = new BufferedImage(tp.getIconWidth(), tp.getIconHeight(),
        BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2 = defpatsi_bi.createGraphics();

    if (FadeBoxPanel.m_BlackMode) {
      g2.setColor(new Color(FadeBoxPanel.m_HighLightBlueR, FadeBoxPanel.m_HighLightBlueG,
          FadeBoxPanel.m_HighLightBlueB, 192));
      g2.fillRect(0, 0, defpatsi_bi.getWidth(), defpatsi_bi.getHeight());
    }

    g2.drawImage(tp.getImage(), 0, 0, null);
    g2.dispose();
    defpatsi = FadeBoxPanel.m_BlackMode
        ? ImageTools.getCircularScaledImage(defpatsi_bi, 56, 56)
        : ResApp.loadIcon("no_photo.png").getImage();
    defpats = new ImageIcon(defpatsi);

    defpatsi_dog = ResApp.loadIcon("no_photo_vet_dog.png").getImage();
    defpats_dog = new ImageIcon(defpatsi_dog);
    defpatsi_cat = ResApp.loadIcon("no_photo_vet_cat.png").getImage();
    defpats_cat = new ImageIcon(defpatsi_cat);

    defpatsi_big = FadeBoxPanel.m_BlackMode
        ? ImageTools.getCircularScaledImage(defpatsi_bi, 70, 70)
        : ResApp.loadIcon("no_photo.png").getImage();
    defpats_big = new ImageIcon(defpatsi_big);

    defw = defpats.getIconWidth();
    defh = defpats.getIconHeight();

    defw_big = defpats_big.getIconWidth();
    defh_big = defpats_big.getIconHeight();

    pidUsage = RxSettings.getGN(RxSettings.KEY_GN_PERSON_ID_USAGE, 0);
  }

  /**
   * Builds the title bar with its sort toggles, then the scroll pane holding m_PatientPanel; the
   * busy indicator is only configured here and is added to the panel later by showBusy.
   */
  public PatientListScrollPane(IRxApplication app, IResourceProxy resourceProxy, AbstractAction action,
      String list_title, JPopupMenu popup) {

    this.m_App = app;
    this.m_ResourceProxy = resourceProxy;

    this.m_Action = action;
    this.m_Title = list_title;
    this.m_Popup = popup;

    setAlignmentX(0);
    setAlignmentY(0);
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    setOpaque(false);

    // Vet mode swaps the static placeholder for the dog image, which changes it for every
    // instance; addPatientComponents still uses defpats to measure icon width when sizing labels.
    boolean isvet = RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET);
    if (isvet) {
      defpatsi = ResApp.loadIcon("no_photo_vet_dog.png").getImage();
      defpats = new ImageIcon(defpatsi);
    }

    m_PatientPanel = new JPanel() {
      @Override
      public void paint(Graphics g) {
        super.paint(g);
      }
    };
    m_PatientPanel.setLayout(new BoxLayout(m_PatientPanel, BoxLayout.Y_AXIS));
    m_PatientPanel.setAlignmentX(0);
    m_PatientPanel.setAlignmentY(0);
    m_ScrollPane = PanelFactory.wrapInAScrollPane(m_PatientPanel, true);
    // On each resize, every row's maximum size becomes the new scroll width together with the
    // first row's preferred height, and the revalidation of each row is queued on the event
    // thread. If the list changes during the loop, the exception ends the pass silently and the
    // next resize tries again.
    m_ScrollPane.addComponentListener(new ComponentAdapter() {

      @Override
      public void componentResized(ComponentEvent ce) {
        JScrollPane jsp = (JScrollPane) ce.getSource();
        int w = jsp.getWidth();

        if (m_CurrentPatientList.size() > 0) {
          Dimension dim = m_CurrentPatientList.get(0).display.getPreferredSize();
          dim.width = w;
          try {
            for (final PatientListElement ple : m_CurrentPatientList) {
              final JPanel pan = ple.display;
              pan.setMaximumSize(dim);
              SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                  pan.revalidate();
                }

              });
            }
          } catch (ConcurrentModificationException cme) {
          }
        }
      }

    });

    m_PatientPanel.setOpaque(false);

    // Title strip that paints a rounded (radius 16) white gradient running from alpha 50 at the
    // top-left to fully transparent at the bottom-right, underneath its children, and then
    // restores the previous paint.
    class FadeTitlePanel extends JPanel {

      public FadeTitlePanel() {
        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        setAlignmentX(0);
        setAlignmentY(0);
      }

      @Override
      public void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;

        int w = getWidth();
        int h = getHeight();

        Paint p = g2.getPaint();
        GradientPaint gp = new GradientPaint(0, 0, new Color(255, 255, 255, 50), w, h,
            new Color(255, 255, 255, 0));
        g2.setPaint(gp);
        g2.fillRoundRect(0, 0, w, h, 16, 16);
        g2.setPaint(p);

        super.paintComponent(g);
      }

    } // end class

    final JPanel fadeTitle = new FadeTitlePanel();

    m_TitleLabel = new JLabel(list_title);
    m_TitleLabel.setAlignmentX(0);
    m_TitleLabel.setAlignmentY(0);
    m_TitleLabel.setFont(m_TitleLabel.getFont().deriveFont(20f));
    m_TitleLabel.setForeground(FadeBoxPanel.m_TextColor);
    fadeTitle.add(m_TitleLabel);
    fadeTitle.add(Box.createHorizontalGlue());

    JPanel sortPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
    sortPanel.setOpaque(false);
    fadeTitle.add(sortPanel);

    JPanel sortStylePanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    sortStylePanel.setOpaque(false);

    m_SortStyleDate = new TagToggleButton(" " + RxText.L_DATE + "  ") {

    };
    // Date is the initial key and is marked descending, so a freshly sorted list shows the newest
    // dates first.
    m_SortStyleDate.setSelected(true);
    m_SortStyleDate.m_Descending = true;
    m_SortStyleID = new TagToggleButton(" ID  ");
    m_SortStyleName = new TagToggleButton(" " + RxText.L_NAME + "  ");
    LayoutTools.makeSameSize(new JComponent[] { m_SortStyleDate, m_SortStyleID, m_SortStyleName },
        (short) 1);
    // The group makes the three toggles mutually exclusive, so only one key is normally selected
    // when sortPatients reads their states.
    ButtonGroup bg = new ButtonGroup();
    bg.add(m_SortStyleDate);
    bg.add(m_SortStyleID);
    bg.add(m_SortStyleName);
    sortStylePanel.add(Box.createHorizontalGlue());
    sortStylePanel.add(m_SortStyleDate);
    sortStylePanel.add(Box.createHorizontalStrut(4));
    sortStylePanel.add(m_SortStyleID);
    sortStylePanel.add(Box.createHorizontalStrut(4));
    sortStylePanel.add(m_SortStyleName);

    sortPanel.add(sortStylePanel);

    // If a rebuild is running, one waiter thread polls m_SettingList every 100 ms, then calls this
    // listener again on the event thread with a null event. That repeat call reads the buttons'
    // current states, so clicks made during the wait are not lost. Otherwise the sort runs
    // synchronously under a wait cursor.
    ActionListener sortAction = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ae) {
        if (m_SettingList) {
          if (m_SortWaiter == null) {
            RxLogWriter.LOG
                .debug("PatientListScrollPane:patient list still being built, can't yet sort, waiting...");
            m_SortWaiter = new Thread(new Runnable() {

              @Override
              public void run() {
                do {
                  try {
                    Thread.sleep(100);
                  } catch (InterruptedException ie) {
                  }
                } while (m_SettingList); // wait till list is built
                SwingUtilities.invokeLater(new Runnable() {
                  @Override
                  public void run() {
                    actionPerformed(null);
                  }
                });
                // Cleared only after the repeat call has been queued, so any click arriving before
                // that point is absorbed by the pending repeat.
                m_SortWaiter = null;
              }
            });
            m_SortWaiter.start();
          }
        } else {
          RxLogWriter.LOG.debug("SortStyleDate.isSelected():" + m_SortStyleDate.isSelected());
          RxLogWriter.LOG.debug("SortStyleDate.m_Descending:" + m_SortStyleDate.m_Descending);
          RxLogWriter.LOG.debug("SortStyleID.isSelected():" + m_SortStyleID.isSelected());
          RxLogWriter.LOG.debug("SortStyleID.m_Descending:" + m_SortStyleID.m_Descending);
          RxLogWriter.LOG.debug("SortStyleName.isSelected():" + m_SortStyleName.isSelected());
          RxLogWriter.LOG.debug("SortStyleName.m_Descending:" + m_SortStyleName.m_Descending);
          m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          sortPatients(m_SortStyleDate.isSelected(), m_SortStyleDate.m_Descending,
              m_SortStyleID.isSelected(), m_SortStyleID.m_Descending, m_SortStyleName.isSelected(),
              m_SortStyleName.m_Descending);
          m_App.getMainFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
      }
    };
    m_SortStyleDate.addActionListener(sortAction);
    m_SortStyleID.addActionListener(sortAction);
    m_SortStyleName.addActionListener(sortAction);

    // A width of 9999 lets the title stretch horizontally, while the fixed preferred height stops
    // BoxLayout from growing it vertically.
    fadeTitle.setMaximumSize(new Dimension(9999, fadeTitle.getPreferredSize().height));
    add(fadeTitle);
    add(Box.createVerticalStrut(8));
    add(m_ScrollPane);

    m_BusyAnim = new BusyIndicator();
    m_BusyAnim.setOpaque(false);
    m_BusyAnim.setMessage("Reading Patient Information...");
    m_BusyAnim.setPreferredSize(new Dimension(100, 100));
    m_BusyAnim.setColor(FadeBoxPanel.m_TextColor);

  }

  /**
   * Replaces all rows with a wrapped, read-only text area sized exactly to the scroll pane's
   * current size; the final repaint needs this panel to already have a parent.
   */
  public void showErrorArea(String msg) {
    m_PatientPanel.removeAll();

    JTextArea ta = new JTextArea(10, 10);
    ta.setOpaque(false);
    ta.setForeground(FadeBoxPanel.m_TextColor);
    ta.setLineWrap(true);
    ta.setEditable(false);
    ta.setWrapStyleWord(true);
    ta.setText(msg);

    int w = m_ScrollPane.getWidth();
    int h = m_ScrollPane.getHeight();

    Dimension sl = new Dimension(w, h);
    ta.setPreferredSize(sl);
    ta.setMinimumSize(sl);
    ta.setMaximumSize(sl);
    ta.setSize(sl);

    m_PatientPanel.add(ta);
    revalidate();
    repaint();
    getParent().repaint();
  }

  /**
   * Centres a one-line label between vertical glue, with a horizontal strut of (width -
   * labelWidth) / 2 on each side. For example, a 500 px pane and a 120 px label give 190 px
   * struts; a label wider than the pane gives 0. The resize listener recomputes the struts
   * whenever the scroll pane changes size.
   */
  public void showErrorMsg(String msg) {
    m_PatientPanel.removeAll();

    m_PatientPanel.add(Box.createVerticalGlue());
    final JPanel layout = new JPanel();
    layout.setOpaque(false);
    layout.setLayout(new BoxLayout(layout, BoxLayout.X_AXIS));
    final JLabel error = new JLabel(msg);
    error.setOpaque(false);
    error.setForeground(FadeBoxPanel.m_TextColor);

    // assure centered error message
    Dimension de = error.getPreferredSize();
    int w = m_ScrollPane.getWidth();
    int s = 0;
    if (w > de.width) {
      s = (w - de.width) / 2;
    }
    layout.add(Box.createHorizontalStrut(s));
    layout.add(error);
    layout.add(Box.createHorizontalStrut(s));
    m_ScrollPane.addComponentListener(new ComponentAdapter() {

      @Override
      public void componentResized(ComponentEvent ce) {
        layout.removeAll();
        Dimension de = error.getPreferredSize();
        int w = m_ScrollPane.getWidth();
        int s = 0;
        if (w > de.width) {
          s = (w - de.width) / 2;
        }
        layout.add(Box.createHorizontalStrut(s));
        layout.add(error);
        layout.add(Box.createHorizontalStrut(s));
      }

    }); // end comp list ln

    m_PatientPanel.add(layout);

    m_PatientPanel.add(Box.createVerticalGlue());
  }

  public void showBusy() {
    showBusy(null);
  }

  /**
   * Appends glue, the indicator and glue after whatever the panel already holds, without clearing
   * it; a null message keeps the previous text.
   */
  public void showBusy(String msg) {
    m_PatientPanel.add(Box.createVerticalGlue());
    if (msg != null) {
      m_BusyAnim.setMessage(msg);
    }
    m_PatientPanel.add(m_BusyAnim);
    m_PatientPanel.add(Box.createVerticalGlue());
    m_BusyAnim.setVisible(true);
    m_BusyAnim.start();
  }

  /**
   * Only hides and stops the animation; the indicator stays in the panel until a later removeAll,
   * such as the one in setPatientList or sortPatients.
   */
  public void hideBusy() {
    m_BusyAnim.setVisible(false);
    m_BusyAnim.stop();
  }

  public void setTitle(String ttitle) {
    m_TitleLabel.setText(ttitle);
  }

  public ArrayList<CPatient> getPatientList() {
    return m_CPatients;
  }

  /**
   * Removes every row whose person ID matches from m_CurrentPatientList, then re-sorts, which
   * rebuilds the visible panel; an active search subset is not edited here.
   */
  public void removePatient(CPatient patient) {
    if (m_CurrentPatientList != null) {
      LinkedList<PatientListElement> remove = new LinkedList<>();
      for (PatientListElement ple : m_CurrentPatientList) {
        if (ple.patient_id == patient.getPersonID()) {
          remove.add(ple);
        }
      }
      if (!remove.isEmpty()) {
        RxLogWriter.LOG
            .debug("PatientListScrollPane:addPatient:patient found: remove patients from list:"
                + remove.size());
        m_CurrentPatientList.removeAll(remove);
      }
      sortPatients();
    }
  }

  /**
   * The row's timestamp is the current date and time, unless the auto-find setting (default 1) is
   * 0, in which case the person's last-updated date and time are used. The first row with the same
   * person ID is dropped and a fresh row is built in its place, so the patient's data and
   * timestamp are refreshed. Its photo loads on a new thread because no executor is passed.
   */
  public void addPatient(CPatient patient) {
    if (m_CurrentPatientList != null) {
      boolean found = false;
      int curdate = RxTimeTools.getDateInt();
      int curtime = RxTimeTools.getTimeInt();
      if (RxSettings.getGN(RxSettings.KEY_GN_AUTO_FIND_PATIENTS, 1) == 0) {
        curdate = patient.getPerson().getUpdatedDate();
        curtime = patient.getPerson().getUpdatedTime();
      }
      PatientListElement replaced = null;
      for (PatientListElement ple : m_CurrentPatientList) {
        if (ple.patient_id == patient.getPersonID()) {
          RxLogWriter.LOG.debug("PatientListScrollPane:addPatient:patient found: update access date");
          replaced = ple;
          found = true;
          break;
        }
      }
      if (!found) {
        RxLogWriter.LOG
            .debug("PatientListScrollPane:addPatient:patient not found: insert new patient to list");
        JPanel panel = addPatientComponents(patient, curdate, curtime, true, null, null);
        // The element is read back from the client property that addPatientComponents stores on
        // the row.
        m_CurrentPatientList.add(
            (PatientListElement) panel.getClientProperty("Romexis.PatientListElement"));
      } else {
        if (replaced != null) {
          m_CurrentPatientList.remove(replaced);
        }
        JPanel panel = addPatientComponents(patient, curdate, curtime, true, null, null);
        m_CurrentPatientList.add(
            (PatientListElement) panel.getClientProperty("Romexis.PatientListElement"));
      }

      sortPatients();
    }
  }

  public void setPatientList(ArrayList<CPatient> patients, ArrayList<Integer> dates) {
    setPatientList(patients, dates, null);
  }

  /**
   * Empties the visible rows, the full element list and m_CPatients; m_SearchPatientList keeps
   * whatever it held.
   */
  public void clearPatientList() {
    m_PatientPanel.removeAll();
    m_CurrentPatientList.clear();
    m_CPatients = null;
    revalidate();
  }

  public void setPatientList(
      ArrayList<CPatient> patients,
      ArrayList<Integer> dates,
      ArrayList<Integer> times) {
    setPatientList(patients, dates, times, null);
  }

  /**
   * dates, times and wls are read at the same index as patients, so any non-null list must be at
   * least as long. A null dates or times list falls back to the patient's access date or time. A
   * row is built for every patient, but only the first m_MaxShow rows are shown and get a photo
   * load.
   */
  public void setPatientList(
      ArrayList<CPatient> patients,
      ArrayList<Integer> dates,
      ArrayList<Integer> times,
      AbstractList<CWorklistEntry> wls) {
    long startTime = System.nanoTime();

    m_SettingList = true;
    m_PatientPanel.removeAll();

    m_CurrentPatientList.clear();

    m_CPatients = patients;

    int i = 0;
    int scroll_height = 100;
    Map<Integer, String> results_map = new HashMap<>();

    int cpucount = 1;
    // With one thread, photo requests run one after another in list order; shutdown after the loop
    // lets queued loads finish but accepts no new ones.
    ExecutorService photoLoaderExecutor = Executors.newFixedThreadPool(cpucount);
    i = 0;
    counter = 0;
    for (CPatient patient : patients) {
      boolean loadphoto = (i < m_MaxShow);
      // The person's system ID becomes the row's command reference in PseudoButtonPanel.
      String systemId = patient == null || patient.getPerson() == null ? null
          : patient.getPerson().getSystemID();
      JPanel panel = addPatientComponents(
          patient,
          dates != null ? dates.get(i) : patient.getAccessDate(),
          times != null ? times.get(i) : patient.getAccessTime(),
          loadphoto,
          systemId,
          photoLoaderExecutor);
      m_CurrentPatientList.add(
          (PatientListElement) panel.getClientProperty("Romexis.PatientListElement"));
      if (wls != null) {
        // Attaches the matching worklist entry to the row panel under its own client property key.
        panel.putClientProperty("Romexis.PatientWorklist", wls.get(i));
      }
      if (i < m_MaxShow) {
        m_PatientPanel.add(panel);
      }
      i++;
    }
    photoLoaderExecutor.shutdown();
    if (m_PatientPanel.getComponentCount() > 0) {
      // Scrolling moves a sixth of a row per unit; for example, a 90 px row gives a 15 px step.
      scroll_height = (int) m_PatientPanel.getComponent(0).getPreferredSize().getHeight();
      m_ScrollPane.getVerticalScrollBar().setUnitIncrement(scroll_height / 6);
    }

    m_BusyAnim.setVisible(false);
    m_BusyAnim.stop();

    revalidate();
    repaint();

    m_SettingList = false;

  }

  /**
   * Builds one row panel and its PatientListElement, which holds the date, time, display ID, full
   * name, person ID and patient used for sorting and searching, and returns the panel with the
   * element attached. Labels are sized from the scroll pane's size at build time. Later resizes
   * change only the row's maximum size, not the label widths.
   */
  private JPanel addPatientComponents(
      CPatient patient,
      int datesi,
      int timesi,
      boolean loadphoto,
      String commandRef,
      ExecutorService photoLoaderExecutor) {

    Person person = patient.getPerson();
    final int patient_id = person.getPersonID();

    JPanel contents = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
    contents.setOpaque(false);

    PatientListElement ple = new PatientListElement();
    // In vet mode the placeholder is the dog image, or the cat image when the species attribute
    // equals 1.
    Icon pat = defpats;
    if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)) {
      pat = defpats_dog;
      if (patient.getAttribInt(CPerson.AT_VET_SPECIES, -1) == 1) {
        pat = defpats_cat;
      }
    }
    final PseudoButtonPanel petrus = new PseudoButtonPanel(m_ScrollPane, patient_id, m_Action, pat,
        contents, false, commandRef);
    petrus.setPopup(m_Popup);

    if (FadeBoxPanel.m_BlackMode) {
      ple.image = defpatsi_big;
    }

    // For a positive person ID, a task asks the imaging proxy for face-photo infos and decodes the
    // first one. If that yields no image, it fetches again with the two flags swapped. In black
    // mode it also stores a big circular copy in ple.image. Any failure is logged and leaves the
    // placeholder icon in place.
    if (patient_id > 0 && loadphoto) {
      Thread photo_loader = new Thread(new Runnable() {

        @Override
        public void run() {
          ImageInfo ii = new ImageInfo();
          ii.setPatientID(patient_id);
          ii.setImageType(CImage.TYPE_PHOTO);
          ii.setImageSubType(CImage.IST_FACE_PHOTO);
          LinkedList<ImageInfo> infos = null;
          try {
            infos = m_App.getImagingProxy().getImageInfos(ii);
          } catch (Exception ex) {
            RxLogWriter.LOG.error(ex);
          }
          if (infos != null && infos.size() > 0) {
            try {
              CImage cimage = m_App.getImagingProxy().getCImage(infos.getFirst(), false, true);
              CDecodedImage cdimage = new CDecodedImage(cimage);
              cdimage.decode();
              if (cdimage.getImage() == null) {
                cimage = m_App.getImagingProxy().getCImage(infos.getFirst(), true, false);
                cdimage = new CDecodedImage(cimage);
                cdimage.decode();
              }
              if (cdimage.getImage() != null) {
                BufferedImage scaled = null;

                if (FadeBoxPanel.m_BlackMode) {
                  scaled = ImageTools.getCircularScaledImage(cdimage.getImage(), defw, defh);
                  ple.image = ImageTools.getCircularScaledImage(cdimage.getImage(), defw_big,
                      defh_big);
                } else {
                  scaled = ImageTools.getRoundedScaledImage(cdimage.getImage(), defw, defh);
                }
                petrus.setIcon(new ImageIcon(scaled));
              } else {
                RxLogWriter.LOG
                    .debug("PatientListScrollPane:addPatientComponents:cdimage.getImage() == null");
              }
            } catch (Exception ex1) {
              RxLogWriter.LOG.error(ex1);
            }
          }
        } // end run

      });
      // With an executor the Thread object is only used as a Runnable and runs on a pool thread;
      // without one it is started on its own.
      if (photoLoaderExecutor != null) {
        photoLoaderExecutor.submit(photo_loader);
      } else {
        photo_loader.start();
      }
    }

    contents.add(Box.createHorizontalStrut(8));

    // The date of birth is shown unless a positive date is given. The sentinel -666 shows the
    // "never" text instead, and in that case ple.date keeps the birth date for sorting.
    int dateint = person.getDateOfBirth();
    if (datesi > 0) {
      dateint = datesi;
    }
    String datestring;
    if (datesi == -666) {
      datestring = ResEdu.M_DATE_NEVER;
    } else {
      datestring = RxTimeTools.formatDate(dateint);
    }
    final JLabel date = new TagLabel(datestring);

    // center the date text
    date.setHorizontalTextPosition(SwingConstants.CENTER);
    date.setHorizontalAlignment(SwingConstants.CENTER);

    // A fixed 90 px width keeps the date column aligned across rows regardless of the text length.
    date.setPreferredSize(new Dimension(90, date.getMinimumSize().height));
    date.setMinimumSize(new Dimension(90, date.getMinimumSize().height));
    date.setMaximumSize(new Dimension(90, date.getMinimumSize().height));

    petrus.m_DateLabel = date;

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

    // pname is always the full name, used for sorting and searching; pdname is only displayed.
    // With last-name-first order, format 1 gives "L. FIRST", format 2 gives "L. F." and any other
    // value gives "LAST FIRST". In vet mode the full forms use " - " as the divider.
    String pname = "";
    String pdname = "";
    int patient_list_format = RxSettings.getGN(RxSettings.KEY_GN_PATIENT_LIST_PERSON_NAME_FORMAT, 0);
    String divider = " ";
    if (RxProperties.getBoolProperty(RxProperties.KEY_B_IS_VET)) {
      divider = " - ";
    }
    int order = RxSettings.getGN(RxSettings.KEY_GN_PERSON_NAME_DISPLAY_ORDER, 0);
    if (order == 1) {
      pname += person.getFirstName() + divider + person.getLastName();
      switch (patient_list_format) {
        case 1:
          pdname += person.getFirstName() + divider
              + (person.getLastName().length() > 0
                  ? person.getLastName().charAt(0)
                  : "")
              + ".";
          break;
        case 2:
          pdname += (person.getFirstName().length() > 0
              ? person.getFirstName().charAt(0)
              : "")
              + ". " + (person.getLastName().length() > 0
                  ? person.getLastName().charAt(0)
                  : "")
              + ".";
          break;

        default:
          pdname += person.getFirstName() + divider + person.getLastName();
          break;
      }
    } else {
      pname += person.getLastName() + divider + person.getFirstName();

      switch (patient_list_format) {
        case 1:
          pdname += (person.getLastName().length() > 0
              ? person.getLastName().charAt(0)
              : "")
              + ". " + person.getFirstName();
          break;
        case 2:
          pdname += (person.getLastName().length() > 0
              ? person.getLastName().charAt(0)
              : "")
              + ". " + (person.getFirstName().length() > 0
                  ? person.getFirstName().charAt(0)
                  : "")
              + ".";
          break;

        default:
          pdname += person.getLastName() + divider + person.getFirstName();
          break;
      }
    }

    String dispID;

    if (pidUsage == 0) {
      dispID = person.getExternalID();
    } else if (pidUsage == 1) {
      dispID = person.getOtherID();
    } else {
      dispID = Integer.toString(patient_id);
    }

    String ages = patient.getAge();
    // Comment precedence, from lowest to highest: the patient comment, the cloud case comment,
    // then the worklist description, which is prefixed with "AE:" and the AE value when one is
    // set.
    String comments = patient.getAttribString(CPerson.AT_PATIENT_COMMENTS);
    String status = patient.getAttribString(CPerson.AT_CLOUD_CASE_STATUS);
    String cloud_comments = patient.getAttribString(CPerson.AT_CLOUD_CASE_COMMENT);
    if (cloud_comments != null) {
      // cloud comments take precedence
      comments = cloud_comments;
    }
    // Worklist comments
    String worklist_ae = patient.getAttribString(CPerson.AT_WORKLIST_AE);
    String worklist_comments = patient.getAttribString(CPerson.AT_WORKLIST_DESCRIPTION);
    if (worklist_comments != null) {
      if (worklist_ae != null) {
        comments = "AE:" + worklist_ae + ", " + worklist_comments;
      } else {
        comments = worklist_comments;
      }
    }

    String id_string = ResApp.L_PATIENT_ID_SHORT + ":" + dispID;
    final JLabel id = new JLabel(id_string);
    id.setForeground(FadeBoxPanel.m_TextColor);
    id.setFont(id.getFont().deriveFont(Font.PLAIN, 14f));

    // A cloud case status, when present, replaces the age text on this label.
    final JLabel age = new JLabel(status != null
        ? ResImg.L_CloudCaseStatus + ":" + status
        : ResResource.L_AGE + ":" + ages);
    age.setForeground(FadeBoxPanel.m_TextColor);
    age.setFont(age.getFont().deriveFont(Font.PLAIN, 14f));

    final JLabel com = new JLabel(comments);
    com.setForeground(FadeBoxPanel.m_TextColor);
    com.setFont(age.getFont().deriveFont(Font.PLAIN, 14f));
    com.setHorizontalAlignment(SwingConstants.RIGHT);

    final JLabel name = new JLabel(pdname);
    name.setForeground(FadeBoxPanel.m_TextColor);
    name.setFont(name.getFont().deriveFont(Font.PLAIN, 18f));
    petrus.addTextLabel(name);
    petrus.addTextLabel(com);
    petrus.addTextLabel(age);
    petrus.addTextLabel(id);

    // Widths worked from a 640 px pane and a 56 px icon: usable width 600; the name gets
    // (600-56)/2 = 272; the comment, ID and age labels get 249, 227 and 204, as iconw grows by 45
    // before each of them. In small-Y mode the name instead gets 600-56-30 = 514, and the comment
    // label is left out of the row.
    Dimension d = m_ScrollPane.getSize();
    d.width = d.width - 40;

    int iconw = 0;
    if (defpats != null) {
      iconw += defpats.getIconWidth();
    }

    petrus_divi1.add(name);
    Dimension nd;

    if (UITools.isInSmallYMode()) {
      nd = new Dimension(d.width - iconw - 30, (int) (name.getPreferredSize().getHeight()));
    } else {
      nd = new Dimension((d.width - iconw) / 2, (int) (name.getPreferredSize().getHeight()));
    }

    name.setPreferredSize(nd);
    name.setMaximumSize(nd);

    petrus_divi1.add(Box.createHorizontalGlue());
    if (!UITools.isInSmallYMode()) {
      petrus_divi1.add(com);
    }
    petrus_divi1.add(Box.createHorizontalStrut(4));
    iconw += 45;

    nd = new Dimension((d.width - iconw) / 2, (int) (com.getPreferredSize().getHeight()));

    com.setPreferredSize(nd);
    com.setMaximumSize(nd);

    petrus_divi2.add(id);
    iconw += 45;

    nd = new Dimension((d.width - iconw) / 2, (int) (id.getPreferredSize().getHeight()));
    id.setPreferredSize(nd);
    id.setMaximumSize(nd);

    petrus_divi2.add(Box.createHorizontalGlue());
    petrus_divi2.add(age);

    iconw += 45;

    nd = new Dimension((d.width - iconw) / 2, (int) (age.getPreferredSize().getHeight()));

    age.setPreferredSize(nd);
    age.setMaximumSize(nd);

    petrus_divi2.add(Box.createHorizontalGlue());
    petrus_divi2.add(date);
    petrus_divi2.add(Box.createHorizontalStrut(4));

    ple.date = dateint;
    ple.time = timesi;
    ple.display = petrus;
    ple.id = dispID;
    ple.name = pname;
    ple.patient_id = patient_id;
    ple.patient = patient;

    // Callers such as setPatientList and addPatient recover the element from the returned panel
    // through this key.
    petrus.putClientProperty("Romexis.PatientListElement", ple);

    int scroll_height = (int) petrus.getPreferredSize().getHeight();

    // The row fills the scroll width, or 9999 while the pane is not yet laid out (width 1 or
    // less); its height is pinned to the preferred height so BoxLayout never stretches it.
    int w = 9999;
    if (m_ScrollPane.getWidth() > 1) {
      w = m_ScrollPane.getWidth();
    }
    petrus.setMaximumSize(
        new Dimension(w, scroll_height));

    return petrus;

  }

  /**
   * Non-empty text selects rows whose display ID or full name contains it, ignoring case. If
   * building the matches throws, the attempt is logged and retried after 500 ms, up to 10 tries in
   * total. Empty text clears an active search, re-sorts the full list and restores the original
   * title; it does nothing when no search is active.
   */
  public void filterPatients(String curtext) {
    if (!curtext.isEmpty()) {
      int retries = 0;
      while (true) {
        try {
          String searching = curtext.toUpperCase();
          ArrayList<PatientListElement> matches = new ArrayList<>();
          for (PatientListElement ple : m_CurrentPatientList) {
            if ((ple.id != null && ple.id.toUpperCase().indexOf(searching) >= 0)
                || (ple.name != null && ple.name.toUpperCase().indexOf(searching) >= 0)) {
              matches.add(ple);
            }
          }
          setTitle("Results");
          m_SearchPatientList = matches;
          sortPatients();
          break;
        } catch (Exception ex) {
          RxLogWriter.LOG.error(ex);
          try {
            Thread.sleep(500);
          } catch (Exception ex1) {
          }
          retries++;
          if (retries >= 10) {
            break;
          }
        }
      }
    } else if (m_SearchPatientList != null) // was non-empty
    {
      m_SearchPatientList = null;
      sortPatients();
      setTitle(m_Title);
    }
  }

  /**
   * Re-sorts and redisplays the active list using whichever toggle and direction the buttons
   * currently hold.
   */
  public void sortPatients() {
    sortPatients(
        m_SortStyleDate.isSelected(), m_SortStyleDate.m_Descending,
        m_SortStyleID.isSelected(), m_SortStyleID.m_Descending,
        m_SortStyleName.isSelected(), m_SortStyleName.m_Descending);
  }

  /**
   * Guards against a sort starting inside another sort; a call made while one is running returns
   * at once, so its change shows only at the next sort.
   */
  volatile boolean m_Sorting = false;

  /**
   * Sorts the active list in place, applying the date, ID and name keys in that order. Because
   * Collections.sort is stable, if several keys were selected the last one would dominate and the
   * earlier ones would break ties. Null IDs and names go last in both directions, and text
   * compares in upper case.
   */
  private void sortPatients(
      final boolean sortByDate, final boolean dates_descending,
      final boolean sortByID, final boolean ids_descending,
      final boolean sortByName, final boolean names_descending) {
    if (m_Sorting) {
      RxLogWriter.LOG.debug("PatientListScrollPane:sortPatients:already sorting patients...");
      return;
    }
    m_Sorting = true;
    try {

      ArrayList<PatientListElement> list = m_CurrentPatientList;
      if (m_SearchPatientList != null) {
        list = m_SearchPatientList;
      }

      if (sortByDate) {
        Collections.sort(list, new Comparator<PatientListElement>() {
          @Override
          public int compare(PatientListElement e1, PatientListElement e2) {
            // Dates compare first and times break ties; descending simply swaps the operands. For
            // example, dates 20240105 and 20240103 differ by 2, so the 0105 entry sorts first when
            // descending.
            if (!dates_descending) {
              int diff = e1.date - e2.date;
              if (diff == 0) {
                return e1.time - e2.time;
              }
              return diff;
            } else {
              int diff = e2.date - e1.date;
              if (diff == 0) {
                return e2.time - e1.time;
              }
              return diff;
            }
          }
        });
      }
      if (sortByID) {
        Collections.sort(list, new Comparator<PatientListElement>() {
          @Override
          public int compare(PatientListElement e1, PatientListElement e2) {
            if (e1.id == null) {
              if (e2.id == null) {
                return 0;
              } else {
                return 1;
              }
            } else if (e2.id == null) {
              return -1; // e1.id not null
            }
            if (!ids_descending) {
              return e1.id.toUpperCase().compareTo(e2.id.toUpperCase());
            } else {
              return e2.id.toUpperCase().compareTo(e1.id.toUpperCase());
            }
          }
        });
      }

      if (sortByName) {
        Collections.sort(list, new Comparator<PatientListElement>() {
          @Override
          public int compare(PatientListElement e1, PatientListElement e2) {
            if (e1.name == null) {
              if (e2.name == null) {
                return 0;
              } else {
                return 1;
              }
            } else if (e2.name == null) {
              return -1; // e1.name not null
            }
            if (!names_descending) {
              return e1.name.toUpperCase().compareTo(e2.name.toUpperCase());
            } else {
              return e2.name.toUpperCase().compareTo(e1.name.toUpperCase());
            }
          }
        });
      }

      // The row is added before the count check, so up to m_MaxShow + 1 rows end up in the panel
      // (201 for the default of 200).
      m_PatientPanel.removeAll();
      int count = 0;
      for (PatientListElement ple : list) {
        m_PatientPanel.add(ple.display);
        if (count >= m_MaxShow) {
          break;
        }
        count++;
      }
      invalidate();
      validate();
      revalidate();
      // The parent is validated and repainted later on the event thread, after this panel's own
      // revalidation has been queued.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          getParent().invalidate();
          getParent().validate();
          repaint();
        }

      });

    } catch (Exception e) {
      RxLogWriter.LOG.catching(e);
    } finally {
      m_Sorting = false;
    }

  }

  /**
   * Only empties the visible panel; both element lists stay intact, so the next sortPatients call
   * restores the rows.
   */
  public void redrawPatients() {
    m_PatientPanel.removeAll();
    invalidate();
    validate();
    revalidate();
  }

}
