/*
 * A modal dialog for editing TWAIN scanner settings. It edits either the global defaults stored
 * under local-setting keys 80–89, or per-source settings stored at 20 consecutive keys starting at
 * a source's id key. While it is built, it runs a separate JVM with TwainLoader to find the
 * installed sources, merges them with sources from the database, and puts a default entry at combo
 * index 0. Picking a combo entry reloads every field through the item listener. OK writes only the
 * changed values through DbTools and may ask for a restart.
 */
package renvitec.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import belsatec.res.AdmText;
import belsatec.res.ResBase;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;
import belsatec.uikit.UITools;

import cyrerex.RomexisLAFUtil;

import ralradex.iserver.IBaseProxy;
import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTools;
import ralradex.types.CLocalSettings;
import ralradex.typesg.LocalSetting;

import solmetra.typesg.Device;

import pelvanex.TwainSource;

public class TwainSettingsDlg extends RxDialog
{

    private Frame m_MainFrame;       // main frame, parent of error messages

    /**
     * Parent of the error message shown when writing a setting fails in updateSetting(int,
     * LocalSetting).
     */
    private Frame m_Owner;

    /**
     * Built by the source*Panel methods in the constructor; createGUI, updateBorderTitles and
     * setDefaultValues dereference them, so they must exist first.
     */
    private JPanel m_DirectoryPanel;
    private JPanel m_QuickLaunchPanel;
    private JPanel m_SourceSettingPanel;

    /**
     * Enabled by the item listener only while a TwainSource is selected; the default entry
     * disables it again.
     */
    private JButton m_ShowToolBarIconDialog;
    private JButton m_RemoveSetting;

    private JCheckBox m_AutoImport;
    private JCheckBox m_WaitForClose;
    private JCheckBox m_PreferMemoryXfer;
    private JCheckBox m_ShowLaunchDialog;
    private JCheckBox m_ShowImportDialog;
    private JCheckBox m_ShowInToolBar;
    private JCheckBox m_UseStudy;

    private JComboBox m_DefaultOrientation;
    private JComboBox m_DefaultType;
    /**
     * Index 0 holds a String label and every other item is a TwainSource, so instanceof checks on
     * the selection tell the default entry from a real source.
     */
    private JComboBox m_TwainSource;        // all sources including default source (0)

    /**
     * Preview of the quick-launch icon, reset on each source change and replaced when the icon
     * chooser returns.
     */
    private JLabel    m_ToolbarIcon    = new JLabel(ResImg.loadIcon("icon_twain_source.png"));
    private JTextField m_ErrorDir;
    private JTextField m_InputDir;
    private JTextField m_ToolBarToolTip;
    private RxTextField m_ToolBarText;
    /**
     * Shared cell size: 300 wide and as tall as a 256-column text field's preferred height, so
     * fields and the "..." and select buttons share one row height.
     */
    private Dimension m_DefaultSize = new Dimension(300, new JTextField(256).getPreferredSize().height);

    private IBaseProxy m_BaseProxy;

    /**
     * Workstation whose device ID is passed with every setting written by updateSetting(int,
     * LocalSetting).
     */
    private Device m_ClientWS;

    /**
     * Set only by updateSettings(TwainSource) and read by onOK after saving.
     */
    private boolean m_UpdateNeedsRestart;

    /**
     * Last icon chooser result; it stays across source changes while the dialog is open, and it is
     * saved only when it has exactly three entries.
     */
    private String[] m_RxIcon;
    /**
     * Creates an instance of TwainSettingsDlg
     * The dialog will configure twain settings for a source selected from a dropdown list.
     * @param mainFrame main UI frame
     * @param source source Component to place this dialog to when launching
     */
    public TwainSettingsDlg(Frame mainFrame, Frame owner, Component source, IBaseProxy baseProxy, Device clientWs)
    {
        super(owner, ResImg.L_TWAIN_SETTINGS, true, true);
        // Order matters: the selected index is stored as the type setting (key 87 or offset 8),
        // and the fallback index 2 selects the third label.
        String[]   itlabels = {RxText.L_PANORAMIC, RxText.L_CEPHALOMETRIC, RxText.L_INTRAORAL, RxText.L_PHOTO, RxText.L_CBCT};
        // Order matters the same way for orientation (key 88 or offset 9); the fallback index 3
        // selects the fourth label.
        String[]   rotlabels = {ResImg.L_PRINT_EDITOR_CONTENT_UP + " \u21e7",
                                ResBase.L_TOMO_LEFT + " \u21e6",
                                ResImg.L_PRINT_EDITOR_CONTENT_DOWN + " \u21e9",
                                ResBase.L_TOMO_RIGHT + " \u21e8"};
        AbstractAction iconBrowserAction = iconBrowserAction();

        // These must be set before getSources runs below, because its error dialog uses
        // m_MainFrame.
        m_ClientWS = clientWs;
        m_BaseProxy = baseProxy;
        m_Owner  = owner;
        m_MainFrame = mainFrame;

        // getSources blocks this thread until the loader process exits, so the dialog appears only
        // after discovery finishes.
        m_TwainSource = new JComboBox(getSources());
        m_TwainSource.setMaximumSize(m_DefaultSize);
        // Inserted after construction so the default entry is always first, whatever order the
        // HashSet gave the sources.
        m_TwainSource.insertItemAt(ResImg.L_TWAIN_DEFAULT_SOURCE_NAME, 0);
        m_TwainSource.setSelectedIndex(0);
        m_TwainSource.addItemListener(sourceListener());

        
        // The quick-launch controls start disabled because the default entry is selected; only a
        // TwainSource selection enables them.
        m_ShowInToolBar = new JCheckBox(ResImg.L_TWAIN_SHOW_QUICKLAUNCH);
        m_ShowInToolBar.setEnabled(false);
        
        m_UseStudy =  new JCheckBox(ResImg.L_TWAIN_USE_STUDY);
        m_UseStudy.setEnabled(true);

        m_ToolBarText = new RxTextField(15);
        setTextFieldSize(m_ToolBarText);
        m_ToolBarText.setEnabled(false);
        
        m_ToolBarToolTip = new JTextField(256);
        setTextFieldSize(m_ToolBarToolTip);
        m_ToolBarToolTip.setEnabled(false);

        m_ShowToolBarIconDialog = new JButton(iconBrowserAction);
        m_ShowToolBarIconDialog.setEnabled(false);

        m_AutoImport = new JCheckBox(ResImg.L_TWAIN_AUTO_IMPORT);
        m_WaitForClose = new JCheckBox(ResImg.L_TWAIN_WAIT_FOR_CLOSE);
        m_PreferMemoryXfer = new JCheckBox(ResImg.L_TWAIN_PREFER_MEMXFER);
        m_ShowLaunchDialog = new JCheckBox(ResImg.L_TWAIN_SHOW_LAUNCH_DIALOG);
        m_ShowImportDialog = new JCheckBox(ResImg.L_TWAIN_SHOW_IMPORT_DIALOG);
        m_DefaultType = new JComboBox(itlabels);
        m_DefaultOrientation = new JComboBox(rotlabels);
        m_DefaultOrientation.setFont(new Font("Sans Serif", Font.PLAIN, m_DefaultOrientation.getFont().getSize()));

        m_InputDir = new JTextField(256);
        setTextFieldSize(m_InputDir);
        m_ErrorDir = new JTextField(256);
        setTextFieldSize(m_ErrorDir);

        // The panels must be built before createGUI, which lays them out and then sets their
        // titles and values.
        sourceQuickLaunchPanel();
        sourceSettingPanel();
        sourceDirectoryPanel();
        createGUI(owner, source);
    }

    /**
     * Setting all four sizes to the same value stops box layouts from stretching or shrinking the
     * field.
     */
    private void setTextFieldSize(JTextField textField)
    {
        textField.setSize(m_DefaultSize);
        textField.setMinimumSize(m_DefaultSize);
        textField.setPreferredSize(m_DefaultSize);
        textField.setMaximumSize(m_DefaultSize);
    }

    /**
     * Builds the command line for a child JVM running TwainLoader: with list true it asks for
     * source names, otherwise for the source selection. If no canonical java command is found,
     * plain "java" from the PATH is used.
     */
    private static LinkedList<String> getSourcenamesCommand(boolean list)
    {
        LinkedList<String> args = new LinkedList<String>();
        String classpath = System.getProperty("java.class.path");
        String jvmCmd = RxTools.getCanonicalPathToJavaCmd(true);
        if(jvmCmd == null) {
            jvmCmd = "java";
        }
        args.add(jvmCmd);
        args.add("-Xss10m");
        args.add("-Xmx300m");
        args.add("-classpath");

        // The current classpath and TwainLoader.jar are joined with ';' and wrapped in quotes as
        // one argument.
        args.add("\"" + classpath + ";TwainLoader.jar\"");
        args.add("renvitec.ui.twainloader.TwainLoader");

        if(list) {
            args.add("getsourcenames=true");
        }
        else {
            args.add("selectSource=true");
        }
        return args;
    }

    /**
     * Only the first line is parsed: entries are split on ';' and fields on ','. An entry with
     * fewer than three fields is dropped, and extra fields are ignored. For example, "a,b,c;d,e"
     * yields one source built from a, b and c. Duplicates collapse by TwainSource equality. The
     * caller passes only non-empty files, so readLine returns a line here.
     */
    private static HashSet<TwainSource> readTwainSourcesFromFile(File file)  throws FileNotFoundException, IOException
    {
        HashSet<TwainSource> sources = new HashSet<TwainSource>();
        FileReader fr = new FileReader(file);
        BufferedReader br = new BufferedReader(fr);
        String names = br.readLine();
        for(String source: names.split(";")) {

            String[] sourceInfo = source.split(",");
            if(sourceInfo.length >= 3) {
                TwainSource ts = new TwainSource(sourceInfo[0], sourceInfo[1], sourceInfo[2]);
                sources.add(ts);
            }
        }
        // Close failures are ignored. The file is then deleted so a later read cannot pick up
        // these results.
        try {
            br.close();
            fr.close();
        }
        catch (Exception e) {
        }
        file.delete();
        return sources;
    }

    /**
     * Runs the loader in selection mode and waits for it on the event thread, so the dialog does
     * not respond until the child exits. Nothing is read back; failures are only logged.
     */
    private static AbstractAction selectSourceAction()
    {
        AbstractAction selectSource = new AbstractAction(ResImg.L_TWAIN_SELECT_SOURCE)
        {
            public void actionPerformed(ActionEvent ae) {
                try {
                    Process twainProcess = new ProcessBuilder(getSourcenamesCommand(false)).start();
                    twainProcess.waitFor();
                    RxLogWriter.LOG.debug("XRayModule:setSettings: TwainSettings process ended");
                } catch (Exception ex) {
                    RxLogWriter.LOG.error("Failed to select Twain source", ex);
                }
            }
        };
        return selectSource;
    }

    /**
     * selectFolder returns the current text when the chooser is cancelled, so the field is left
     * unchanged.
     */
    private AbstractAction chooseErrorAction()
    {
        AbstractAction chooseError = new AbstractAction("...")
        {
            public void actionPerformed(ActionEvent ae)
            {
                String out = selectFolder(m_ErrorDir.getText(), ResImg.L_TWAIN_SELECT_ERROR_DIR);
                m_ErrorDir.setText(out);
            }
        };
        return chooseError;
    }

    private AbstractAction chooseInputAction()
    {
        AbstractAction chooseInput = new AbstractAction("...")
        {
            public void actionPerformed(ActionEvent ae)
            {
                String out = selectFolder(m_InputDir.getText(), ResImg.L_TWAIN_SELECT_INPUT_DIR);
                m_InputDir.setText(out);
            }
        };
        return chooseInput;
    }

    /**
     * Acts only when a TwainSource is selected. For each of the 20 keys from sourceIdKey to
     * sourceIdKey+19 that has a stored setting, it sends a replacement with status 3 and the old
     * SKey, first through the proxy and then through updateSetting. Afterwards it closes the
     * dialog without onOK, so other unsaved edits are discarded.
     */
    private AbstractAction removeSettingAction()
    {
        AbstractAction removeSource = new AbstractAction(ResImg.L_TWAIN_REMOVE_SETTINGS)
        {
            public void actionPerformed(ActionEvent ae)
            {
                if(m_TwainSource.getSelectedItem() instanceof TwainSource) {
                    TwainSource ts = (TwainSource) m_TwainSource.getSelectedItem();
                    int sourceIdKey = ts.getSourceIdKey();
                    for(int i = 0; i < 20; i++) {
                        LocalSetting setting = new LocalSetting();
                        LocalSetting old = CLocalSettings.getSetting(sourceIdKey + i);
                        if(old != null) {
                            setting.setStatus(3);
                            setting.setSKey(old.getSKey());
                            try {
                                m_BaseProxy.updateLocalSetting(old, setting);
                            }
                            catch(Exception e) {
                                RxLogWriter.LOG.error("Failed to set source settings deleted. Skey " + old.getSKey(), e);
                            }
                            updateSetting(sourceIdKey + i, setting);
                        }
                    }
                    dispose();
                }
            }
        };
        return removeSource;
    }

    private void createGUI(Frame owner, Component source)
    {
        Container         contentPane;
        JPanel            sourceBoxPanel;
        
        contentPane = getContentPane();

        // The combo's panel joins the three section panels so that makeSameSize can size all four
        // together.
        sourceBoxPanel = PanelFactory.createEmptyPanel(2);
        JComponent[] panels = {sourceBoxPanel, m_QuickLaunchPanel, m_SourceSettingPanel, m_DirectoryPanel};
        JButton[] buttons = getRemoveSettingButton();

        sourceBoxPanel.add(m_TwainSource);
        sourceBoxPanel.setBorder(BorderFactory.createEmptyBorder());

        LayoutTools.makeSameSize(panels, (short) 1);

        // create main dialog panel
        contentPane.add(sourceBoxPanel);
        contentPane.add(Box.createVerticalStrut(8));
        contentPane.add(m_QuickLaunchPanel);
        contentPane.add(Box.createVerticalStrut(8));
        contentPane.add(m_SourceSettingPanel);
        contentPane.add(Box.createVerticalStrut(8));
        contentPane.add(m_DirectoryPanel);

        // The remove button sits with the dialog's own buttons; the titles and values are then set
        // for the default entry at index 0, which matches the initial combo selection.
        addCustomButtonsPanel(buttons);
        updateBorderTitles(ResImg.L_TWAIN_DEFAULT_SOURCE_NAME);
        setDefaultValues();

        // pack must run before positioning so the dialog's final size is known.
        pack();

        // center on top of source
        if(source != null) {
            setLocationRelativeTo(source);
        }
        else {
            setLocationRelativeTo(owner);
        }

        setLocationRelativeTo(owner);
    }

    /**
     * Also keeps the button in m_RemoveSetting so the item listener can toggle it; it starts
     * disabled because the default entry is selected.
     */
    private JButton[] getRemoveSettingButton()
    {
        JButton[] buttons = new JButton[1];
        AbstractAction removeSetting;
        removeSetting = removeSettingAction();
        m_RemoveSetting = new JButton(removeSetting);
        m_RemoveSetting.setToolTipText(ResImg.L_TWAIN_REMOVE_SETTINGS_TOOLTIP);
        m_RemoveSetting.setEnabled(false);
        buttons[0] = m_RemoveSetting;
        return buttons;
    }

    @Override
    protected int getHelpCode()
    {
        return 412;
    }

    /**
     * Deletes any old result file, runs the loader in list mode and waits for it, drains whatever
     * output is available, then reads the file the loader wrote. Database sources are added as
     * well, and the HashSet merges duplicates. On any Throwable an error is shown and the sources
     * gathered so far are returned; with an empty array the combo holds only the default entry.
     */
    private TwainSource[] getSources()
    {
        Process twainProcess = null;
        HashSet<TwainSource> sources = new HashSet<TwainSource>();
        try {
            // worker is Twain loader:
            // get scanner sources and return them in a file under temp dir
            String td = System.getProperty("java.io.tmpdir");
            File f = new File(td + "twainsources.txt");
            // Deleting first ensures a file left by an earlier run is not taken as this run's
            // result.
            f.delete();
            twainProcess = new ProcessBuilder(getSourcenamesCommand(true)).start();
            twainProcess.waitFor();

            // purge any remaining data streams before file read
            int blen = twainProcess.getInputStream().available();
            if(blen > 0) {
                byte[] buf = new byte[blen];
                twainProcess.getInputStream().read(buf);
            }
            blen = twainProcess.getErrorStream().available();
            if(blen > 0) {
                byte[] buf = new byte[blen];
                twainProcess.getErrorStream().read(buf);
            }

            // finally read data from file
            if(f.exists() && f.length() > 0) {
                sources.addAll(readTwainSourcesFromFile(f));
            }
            else {
                RxLogWriter.LOG.debug("TwainSettingsDlg: No TWAIN sources found");
            }
            // Database sources are added even when the loader found none, so stored sources still
            // appear.
            sources.addAll(TwainSource.getTwainSourcesFromDb());
        }
        catch(Throwable e) {
            RxLogWriter.LOG.error("TWAIN/Failed to get source info", e);
            JOptionPane.showMessageDialog(m_MainFrame, (ResImg.E_TWAIN_FAILED + '\n' + e.getMessage()), ResImg.T_TWAIN_ERROR, JOptionPane.ERROR_MESSAGE);
        }
        return sources.toArray(new TwainSource[0]);
    }

    /**
     * A TwainSource selection saves that source's per-source keys; the default entry saves the
     * global keys 80–89. Only the per-source path can set m_UpdateNeedsRestart, so the restart
     * message follows source saves alone.
     */
    @Override
    public void onOK()
    {
        if (m_TwainSource.getSelectedItem() instanceof TwainSource) {
            
            TwainSource ts = (TwainSource) m_TwainSource.getSelectedItem();
            updateSettings(ts);
        }
        else {
            updateSettings();
        }
        dispose();
        if (m_UpdateNeedsRestart) {
            JOptionPane.showMessageDialog(this, AdmText.L_SETTINGS_SAVED + '\n' + AdmText.L_SETTINGS_SAVED_PLEASE_RESTART);
        }
    }

    /**
     * Used for the default label: the titles take the label's name and every field shows the
     * global values.
     */
    private void refreshValues(String name)
    {
        updateBorderTitles(name);
        setDefaultValues();
    }

    /**
     * Each per-source value falls back to the matching global key, which in turn falls back to a
     * literal. Offset 1 maps to key 80, offsets 2 and 3 to 81 and 82, and offsets 4–9 to 83–88.
     * For example, a source with no offset-6 value while key 85 is unset shows the launch dialog
     * box checked (fallback 1). The quick-launch offsets 13–16 and use-study offset 19 have no
     * global fallback.
     */
    private void refreshValues(TwainSource ts)
    {
        if(ts == null) {
            setDefaultValues();
            updateBorderTitles(ResImg.L_TWAIN_DEFAULT_SOURCE_NAME);
        }
        else {
            updateBorderTitles(ts.getProductName());

            String defaultValue = CLocalSettings.getStringVal(81, "");
            m_InputDir.setText(ts.getStringSetting(2, defaultValue));
            defaultValue = CLocalSettings.getStringVal(82, "");
            m_ErrorDir.setText(ts.getStringSetting(3, defaultValue));

            m_ToolBarText.setText(ts.getStringSetting(14, ""));
            m_ToolBarToolTip.setText(ts.getStringSetting(15, ""));

            int defaultInt = CLocalSettings.getIntVal(80, 0);
            m_AutoImport.setSelected(ts.getIntSetting(1, defaultInt) == 1);
            defaultInt = CLocalSettings.getIntVal(83, 0);
            m_WaitForClose.setSelected(ts.getIntSetting(4, defaultInt) == 1);
            defaultInt = CLocalSettings.getIntVal(84, 0);
            m_PreferMemoryXfer.setSelected(ts.getIntSetting(5, defaultInt) == 1);
            defaultInt = CLocalSettings.getIntVal(85, 1);
            m_ShowLaunchDialog.setSelected(ts.getIntSetting(6, defaultInt) == 1);
            defaultInt = CLocalSettings.getIntVal(86, 1);
            m_ShowImportDialog.setSelected(ts.getIntSetting(7, defaultInt) == 1);

            defaultInt = CLocalSettings.getIntVal(87, 2);
            // The stored index must be within the combo's range (0–4 here, 0–3 for orientation),
            // or JComboBox rejects it.
            m_DefaultType.setSelectedIndex(ts.getIntSetting(8, defaultInt));
            defaultInt = CLocalSettings.getIntVal(88, 3);
            m_DefaultOrientation.setSelectedIndex(ts.getIntSetting(9, defaultInt));

            m_ShowInToolBar.setSelected(ts.getIntSetting(13, 0) == 1);
            m_UseStudy.setSelected(ts.getIntSetting(19, 0) == 1);
            m_ToolbarIcon.setIcon(ResImg.loadIcon(ts.getStringSetting(16, "icon_twain.png")));
        }
    }

    /**
     * Sets the titles of the three section panels from name. The quick-launch title drops the
     * prefix for the default entry, so it reads only the quick-launch label there.
     */
    private void updateBorderTitles(String name)
    {
        StringBuilder title = new StringBuilder();
        title.append(name);
        title.append(" ");
        title.append(ResImg.L_TWAIN_AUTO_IMPORT_SETTINGS);
        m_DirectoryPanel.setBorder(BorderFactory.createTitledBorder(title.toString()));
        RomexisLAFUtil.setDockedLookAndFeel(m_DirectoryPanel);

        title = new StringBuilder();
        title.append(name);
        title.append(" ");
        title.append(ResImg.L_TWAIN_SOURCE_SETTINGS);
        m_SourceSettingPanel.setBorder(BorderFactory.createTitledBorder(title.toString()));
        RomexisLAFUtil.setDockedLookAndFeel(m_SourceSettingPanel);

        title = new StringBuilder();
        if(!name.equals(ResImg.L_TWAIN_DEFAULT_SOURCE_NAME)) {
            title.append(name);
            title.append(" ");
        }
        title.append(ResImg.L_TWAIN_SOURCE_QUICK_LAUNCH);
        m_QuickLaunchPanel.setBorder(BorderFactory.createTitledBorder(title.toString()));
        RomexisLAFUtil.setDockedLookAndFeel(m_QuickLaunchPanel);
    }

    /**
     * Loads the global keys with the same literal fallbacks that refreshValues and updateSettings
     * use. The quick-launch fields are cleared because they have no global values.
     */
    private void setDefaultValues()
    {
        String valString;
        int    valInt;

        valString = CLocalSettings.getStringVal(81, "");
        m_InputDir.setText(valString);
        valString = CLocalSettings.getStringVal(82, "");
        m_ErrorDir.setText(valString);
        
        valInt = CLocalSettings.getIntVal(80, 0);
        m_AutoImport.setSelected(valInt == 1);
        valInt = CLocalSettings.getIntVal(83, 0);
        m_WaitForClose.setSelected(valInt == 1);
        valInt = CLocalSettings.getIntVal(84, 0);
        m_PreferMemoryXfer.setSelected(valInt == 1);

        valInt = CLocalSettings.getIntVal(85, 1);
        m_ShowLaunchDialog.setSelected(valInt == 1);
        valInt = CLocalSettings.getIntVal(86, 1);
        m_ShowImportDialog.setSelected(valInt == 1);

        valInt = CLocalSettings.getIntVal(87, 2);
        m_DefaultType.setSelectedIndex(valInt);
        valInt = CLocalSettings.getIntVal(88, 3);
        m_DefaultOrientation.setSelectedIndex(valInt);

        valInt = CLocalSettings.getIntVal(89, 0); // default=false
        m_UseStudy.setSelected(valInt == 1);
        
        m_ShowInToolBar.setSelected(false);
        m_ToolBarText.setText("");
        m_ToolBarToolTip.setText("");
        m_ToolbarIcon.setIcon(ResImg.loadIcon("icon_twain.png"));
    }

    /**
     * Returns initfolder unchanged when the chooser returns null. An empty or null initfolder
     * opens the chooser with no start folder. If the picked entry is not an existing directory,
     * its parent is used; for example, picking C:\scan\a.tif gives C:\scan.
     */
    private String selectFolder(String initfolder, String title)
    {
        File[] files = UITools.openFileChooser(this, null,
                           ((initfolder != null) && (initfolder.length() > 0)) ? new File(initfolder) : null,
                                                title, RxText.L_OK, false, false, false, true, true);
        if(files != null) {
            File   file = files[0];

            if(!file.exists() || !file.isDirectory()) {
                file = file.getParentFile();
            }
            initfolder = file.getAbsolutePath();
        }
        return initfolder;
    }

    /**
     * The "..." buttons take the shared row height, and the inner panel is fixed at 410 wide, the
     * same width as the quick-launch inner panel.
     */
    private void sourceDirectoryPanel()
    {
        JPanel inputPanel = PanelFactory.createEmptyPanel(0);
        JPanel errorPanel = PanelFactory.createEmptyPanel(0);
        JComponent[] fields = {inputPanel, errorPanel};
        String[]   labels = {ResImg.L_TWAIN_INPUT_DIR, ResImg.L_TWAIN_ERROR_DIR};
        AbstractAction chooseInput;
        AbstractAction chooseError;
        JButton chooseInputButton;
        JButton chooseErrorButton;
        JPanel  panel;

        chooseInput = chooseInputAction();
        chooseError = chooseErrorAction();
        chooseInputButton = new JButton(chooseInput);
        chooseErrorButton = new JButton(chooseError);
        
        inputPanel.add(m_InputDir);
        inputPanel.add(Box.createHorizontalStrut(4));
        inputPanel.add(chooseInputButton);
        chooseInputButton.setPreferredSize(new Dimension(chooseInputButton.getPreferredSize().width,
                m_DefaultSize.height));

        errorPanel.add(m_ErrorDir);
        errorPanel.add(Box.createHorizontalStrut(4));
        errorPanel.add(chooseErrorButton);
        chooseErrorButton.setPreferredSize(new Dimension(chooseErrorButton.getPreferredSize().width,
                m_DefaultSize.height));
        
        panel = PanelFactory.createInputPanel(labels, fields, null);

        m_DirectoryPanel = PanelFactory.createEmptyPanel(1);
        m_DirectoryPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_TWAIN_AUTO_IMPORT_SETTINGS));
        LayoutTools.setComponentSize(panel, 410, panel.getPreferredSize().height);
        
        m_DirectoryPanel.add(panel);
        m_DirectoryPanel.add(m_AutoImport);
        
    }

    /**
     * Only SELECTED events are handled; the combo also fires DESELECTED for the old item, which
     * would otherwise reload twice. ts stays null for the String default entry, so the per-source
     * controls are disabled there.
     */
    private ItemListener sourceListener()
    {
        ItemListener itemListener = new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                TwainSource ts = null;
                if(e != null && e.getStateChange() == ItemEvent.SELECTED && e.getItem() != null) {

                    if(e.getItem() instanceof TwainSource) {
                        ts = (TwainSource) e.getItem();
                        refreshValues(ts);
                    }
                    else if(e.getItem() instanceof String) {
                        refreshValues((String) e.getItem());
                    }
                    m_ToolBarText.setEnabled(ts != null);
                    m_ToolBarToolTip.setEnabled(ts != null);
                    m_ShowInToolBar.setEnabled(ts != null);
                    m_ShowToolBarIconDialog.setEnabled(ts != null);
                    m_RemoveSetting.setEnabled(ts != null);
                }
            }
        };
        return itemListener;
    }

    /**
     * The select source button starts the loader's own selection and does not change the combo or
     * any field here.
     */
    private void sourceSettingPanel()
    {
        JPanel typepanel = PanelFactory.createComboBoxPanel(RxText.L_DEFAULT + ' ' + RxText.L_IMAGE_TYPE, m_DefaultType);
        JPanel orientpanel = PanelFactory.createComboBoxPanel(RxText.L_DEFAULT + ' ' + ResBase.L_ORIENTATION, m_DefaultOrientation);
        AbstractAction selectSource;
        JButton selectSourceButton;

        selectSource = selectSourceAction();
        selectSourceButton = new JButton(selectSource);

        m_SourceSettingPanel = PanelFactory.createEmptyPanel(1);
        m_SourceSettingPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_TWAIN_SOURCE_SETTINGS));

        m_SourceSettingPanel.add(m_WaitForClose);
        m_SourceSettingPanel.add(m_PreferMemoryXfer);
        m_SourceSettingPanel.add(m_ShowLaunchDialog);
        m_SourceSettingPanel.add(m_ShowImportDialog);
        m_SourceSettingPanel.add(m_UseStudy);
        m_SourceSettingPanel.add(typepanel);
        m_SourceSettingPanel.add(orientpanel);
        m_SourceSettingPanel.add(selectSourceButton);
        selectSourceButton.setPreferredSize(new Dimension(selectSourceButton.getPreferredSize().width,
                m_DefaultSize.height));
    }

    /**
     * The initial border title is replaced in createGUI by updateBorderTitles.
     */
    private void sourceQuickLaunchPanel()
    {
        JPanel textPanel = PanelFactory.createEmptyPanel(0);
        JPanel tooltipPanel = PanelFactory.createEmptyPanel(0);
        // Despite its prefix this is a local panel holding the icon preview and the chooser
        // button.
        JPanel m_IconPanel = PanelFactory.createEmptyPanel(2);
        m_IconPanel.add(m_ToolbarIcon);
        m_IconPanel.add(Box.createHorizontalStrut(20));
        m_IconPanel.add(m_ShowToolBarIconDialog);
        JPanel panel;
        JComponent[] fields = {textPanel, tooltipPanel, m_IconPanel};
        String[]        labels = {ResImg.L_TWAIN_QUICKLAUNCH_TEXT, ResImg.L_TWAIN_QUICKLAUNCH_TOOLTIP, ResImg.L_TWAIN_QUICKLAUNCH_ICON};

        textPanel.add(m_ToolBarText);
        tooltipPanel.add(m_ToolBarToolTip);
        panel = PanelFactory.createInputPanel(labels, fields, null);

        m_QuickLaunchPanel = PanelFactory.createEmptyPanel(1);
        m_QuickLaunchPanel.setBorder(BorderFactory.createTitledBorder(ResImg.L_TWAIN_SELECT_QUICK_LAUNCH_ICON));
        LayoutTools.setComponentSize(panel, 410, panel.getPreferredSize().height);
        m_QuickLaunchPanel.add(Box.createVerticalStrut(4));
        m_QuickLaunchPanel.add(m_ShowInToolBar);
        m_QuickLaunchPanel.add(panel);
    }

    /**
     * The whole chooser result is kept for saving; only its first entry is used for the preview.
     */
    private AbstractAction iconBrowserAction()
    {
        AbstractAction iconBrowser = new AbstractAction(ResImg.L_TWAIN_SELECT_QUICK_LAUNCH_ICON)
        {
            public void actionPerformed(ActionEvent ae) 
            {
                m_RxIcon = selectIcon();
                if (m_RxIcon != null && m_RxIcon.length > 0) {
                    m_ToolbarIcon.setIcon(ResImg.loadIcon(m_RxIcon[0]));
                }
            }
        };
        return iconBrowser;
    }

    /**
     * When a TwainSource is selected, the chooser gets the source itself; otherwise it gets only
     * the quick-launch text. The caller handles a null result.
     */
    protected String[] selectIcon()
    {
        Object source = m_TwainSource.getSelectedItem();
        RxIconChooserDlg iconChooserDialog;
        if (source instanceof TwainSource) {
            iconChooserDialog = new RxIconChooserDlg(this, source.toString(), ((TwainSource) source));
        }
        else {
            iconChooserDialog = new RxIconChooserDlg(this, m_ToolBarText.getText());
        }
        String[] rxIcons = iconChooserDialog.getValue();
        return rxIcons;
    }

    /**
     * Compares against the stored value, or defaultVal if none, and writes only on a difference.
     * It returns true whenever a write was attempted, even if that write then failed inside
     * updateSetting. Per-source calls pass -1, so a missing key always differs from 0 or 1 and the
     * first save writes it. For example, a missing key with the box unchecked gives 0 != -1, so it
     * is written.
     */
    private boolean updateSetting(int key, int newVal, int defaultVal)
    {
        int oldVal = CLocalSettings.getIntVal(key, defaultVal);
        if(newVal != oldVal) {
            LocalSetting setting = new LocalSetting();
            setting.setIntValue(newVal);
            updateSetting(key, setting);
            return true;
        }
        return false;
    }

    /**
     * Any failure is shown with m_Owner as parent and then swallowed, so callers continue with the
     * next key.
     */
    private void updateSetting(int key, LocalSetting setting)
    {
        try {
            DbTools.updateSetting(m_BaseProxy, key, m_ClientWS.getDeviceID(), setting);
        }
        catch (Throwable e) {
            JOptionPane.showMessageDialog(m_Owner, e.getMessage(), "Local Settings", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * A missing key compares against null, so it is written even when the new text is empty.
     */
    private boolean updateSetting(int key, String newVal)
    {
        String oldVal = CLocalSettings.getStringVal(key, null);
        if(!newVal.equals(oldVal)) {
            LocalSetting setting = new LocalSetting();
            setting.setStringValue(newVal);
            updateSetting(key, setting);
            return true;
        }
        return false;
    }

    /**
     * The fallbacks match those in setDefaultValues, so an untouched default is not written.
     */
    private void updateSettings()
    {
        updateSetting(80, m_AutoImport.isSelected() ? 1 : 0, 0);
        updateSetting(81, m_InputDir.getText());
        updateSetting(82, m_ErrorDir.getText());
        updateSetting(83, m_WaitForClose.isSelected() ? 1 : 0, 0);
        updateSetting(84, m_PreferMemoryXfer.isSelected() ? 1 : 0, 0);
        updateSetting(85, m_ShowLaunchDialog.isSelected() ? 1 : 0, 1);
        updateSetting(86, m_ShowImportDialog.isSelected() ? 1 : 0, 1);
        updateSetting(87, m_DefaultType.getSelectedIndex(), 2);
        updateSetting(88, m_DefaultOrientation.getSelectedIndex(), 3);
        updateSetting(89, m_UseStudy.isSelected() ? 1 : 0, 0);
    }

    /**
     * Keys from sourceIdKey: offset 0 holds the source's string form, 1–9 mirror the global
     * settings, 10–12 hold the product name, family and manufacturer, 13 is show-in-toolbar, 14
     * and 15 are the text and tooltip, 16–18 are the icon entries, and 19 is use-study. Nothing is
     * saved when the source has no id key.
     */
    private void updateSettings(TwainSource ts)
    {
        Integer sourceIdKey = ts.getSourceIdKey();
        boolean updated = false;
        boolean quickLaunchVisibilityChanged = false;
        if(sourceIdKey == null) {
            return;
        }
        updateSetting(sourceIdKey, ts.toString());
        updateSetting(sourceIdKey + 1, m_AutoImport.isSelected() ? 1 : 0, -1);
        updateSetting(sourceIdKey + 2, m_InputDir.getText());
        updateSetting(sourceIdKey + 3, m_ErrorDir.getText());
        updateSetting(sourceIdKey + 4, m_WaitForClose.isSelected() ? 1 : 0, -1);
        updateSetting(sourceIdKey + 5, m_PreferMemoryXfer.isSelected() ? 1 : 0, -1);
        updateSetting(sourceIdKey + 6, m_ShowLaunchDialog.isSelected() ? 1 : 0, -1);
        updateSetting(sourceIdKey + 7, m_ShowImportDialog.isSelected() ? 1 : 0, -1);
        updateSetting(sourceIdKey + 8, m_DefaultType.getSelectedIndex(), -1);
        updateSetting(sourceIdKey + 9, m_DefaultOrientation.getSelectedIndex(), -1);
        updateSetting(sourceIdKey + 10, ts.getProductName());
        updateSetting(sourceIdKey + 11, ts.getProductFamily());
        updateSetting(sourceIdKey + 12, ts.getManufacturer());
        updated = updateSetting(sourceIdKey + 13, m_ShowInToolBar.isSelected() ? 1 : 0, 0);
        updated = updateSetting(sourceIdKey + 19, m_UseStudy.isSelected() ? 1 : 0, 0);
        // updated holds the result for offset 19 at this point, and the quick-launch text result
        // is combined with it.
        quickLaunchVisibilityChanged = updateSetting(sourceIdKey + 14, m_ToolBarText.getText()) || updated;
        updated = updateSetting(sourceIdKey + 15, m_ToolBarToolTip.getText()) || updated;
        // The icon offsets are written only if the chooser returned exactly three entries during
        // this dialog.
        if(m_RxIcon != null && m_RxIcon.length == 3) {
            updated = updateSetting(sourceIdKey + 16, m_RxIcon[0]) || updated;
            updated = updateSetting(sourceIdKey + 17, m_RxIcon[1]) || updated;
            updated = updateSetting(sourceIdKey + 18, m_RxIcon[2]) || updated;
        }
        // A restart is needed when the flag from the quick-launch text line is set. It is also
        // needed when show-in-toolbar is checked and any later tooltip or icon write happened. For
        // example, changing only the tooltip while the box is checked sets the flag.
        m_UpdateNeedsRestart = quickLaunchVisibilityChanged || (m_ShowInToolBar.isSelected() && updated);
    }
}
