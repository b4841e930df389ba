/*
 * Shows cloud case chains in a filtered, sortable Swing table and keeps that list in step with the
 * cloud services. The base class builds two panels. The filter bar has free text, list type, a
 * since-date picker and a refresh button. The title bar has three sort toggles. It installs a row
 * filter that reads the state of those controls on every pass. Text and type changes only refire
 * the table model so the filter runs again, while date changes are sent to the services and then
 * read back into the picker. Reload requests that come close together are merged into one delayed
 * reload, and subclasses supply selection handling and change-event handling.
 */
package belsatec.cloud;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Calendar;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableRowSorter;

import belsatec.imodule.IRxApplication;
import belsatec.res.ResBase;
import belsatec.res.ui.ResUI;
import belsatec.ui.FadeBoxPanel;
import belsatec.uikit.DateChangedEvent;
import belsatec.uikit.DateChangedListener;
import belsatec.uikit.DateComboBox;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RoundedBorder;
import belsatec.uikit.RxTableCloud;
import belsatec.uikit.RxTextField;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.res.RxText;
import ralradex.tools.RxLogWriter;
import ralradex.tools.RxTimeTools;

import sellemex.cloud.CloudChangeEvent;
import sellemex.cloud.CloudChangeListener;
import sellemex.types.CCloudCase;
import sellemex.types.CCloudMultiCase;
import sellemex.types.CloudMultiCaseChain;

public abstract class CloudCaseListBase implements CloudChangeListener
{
    /**
     * Set once in the constructor and used by every reload, refresh and date change.
     */
    CloudServicesProxyFacade m_CloudServices;
    CloudCaseManager         m_cloudCaseManager;
    IRxApplication           m_App;
    /**
     * Null until a subclass assigns it; most methods here dereference m_CloudCaseTable without a
     * null check.
     */
    JPanel                   m_TablePanel        =null;
    RxTableCloud             m_CloudCaseTable    =null;
    /**
     * Holds the search text already trimmed and lower-cased, so the row filter can compare it
     * directly; an empty value turns text filtering off.
     */
    String                   m_filterText        ="";
    DateComboBox             m_FilterDateCombo;
    ButtonGroup              m_caselistSelector;
    JComboBox                m_listType	;
    ICloudManagementTabPanel m_cloudManagement;
    /**
     * Written by the manual refresh thread, which sets it at the start and clears it only after
     * its trailing five second pause; the refresh button ignores clicks while it is true.
     */
    boolean                  m_manualRefreshActive =false;
    /**
     * Stored under a preferences node named after the runtime class, so each subclass remembers
     * its own last list type.
     */
    private static final String LAST_USED_FILTER ="Romexis.Cloud.Management.CaseListFilter";
    public CloudCaseListBase(CloudServicesProxyFacade cloudServices,
            CloudCaseManager cloudCaseManager,IRxApplication app)
    {
        m_CloudServices     =cloudServices;
        m_cloudCaseManager  =cloudCaseManager;
        m_App               =app;
        
        // Registration with the services facade runs on its own thread, so the constructor returns
        // at once and this listener may be registered only some time after construction.
        Thread adder        =new Thread(new Runnable(){

            @Override
            public void run()
            {
                m_CloudServices.addCaselistWorker(CloudCaseListBase.this);
            }
            
        });
        adder.start();
        
    }
    /**
     * Last since-date sent to the services, in the int form of RxTimeTools.getDateInt; it starts
     * at 0, so the first real picker date counts as a change.
     */
    int m_currentDateSinceValue=0;
    /**
     * Reacts to user changes in the since-date picker. It sends the new lower bound to the
     * services and then resets the picker from the value the services report.
     */
    class ListSinceChangeListener implements DateChangedListener
    {
        @Override
        public void dateChanged(DateChangedEvent event)
        {
            synchronized (CloudCaseListBase.this)
            {
                int newDateSinceValue           =RxTimeTools.getDateInt(m_FilterDateCombo.getDate());               
                // A change that lands on the same day as the last one sent is ignored, so the
                // services are not told the same date twice.
                if( newDateSinceValue ==m_currentDateSinceValue)
                    return;
                m_currentDateSinceValue =RxTimeTools.getDateInt(m_FilterDateCombo.getDate());               
    
                // The picker is reset from m_CloudServices.getCasesDateFrom() right after this
                // call, so it ends up showing the date the services report.
                m_CloudServices.setCasesDateFrom(m_currentDateSinceValue);
                // Reached while the list monitor is held, so the list and then the combo are
                // locked in the same order as when another thread calls this method.
                updateCaselistSinceDatePicker();
            }
        }
    }
    static final String LIST_TYPE_ALL =ResBase.L_ALL;
    static final String LIST_ONLY_NEW =ResBase.L_ONLY_NEW;
    static final String LIST_TYPE_INCOMING =ResBase.L_INCOMING;
    static final String LIST_TYPE_SENT =ResBase.L_SENT;
    /**
     * Gives the combo's item order. The row filter compares the selected item by equals against
     * these exact strings, and the preference stores the chosen string itself.
     */
    public static final String[] LIST_TYPES ={LIST_TYPE_ALL,LIST_ONLY_NEW,LIST_TYPE_INCOMING,LIST_TYPE_SENT};
    /**
     * Builds the filter bar and assigns m_listType and m_FilterDateCombo as it goes. The row
     * filter from createTableFilter reads both, so this must run before the table filters any
     * rows.
     */
    protected JPanel createFilteringPanel()
    {
        JPanel         worklistPanel    =PanelFactory.createEmptyPanel(1);
        worklistPanel.setOpaque(false);
        
        JPanel         findpanel        =PanelFactory.createEmptyPanel(0);
        findpanel.setOpaque(false);
        Border outer =BorderFactory.createEmptyBorder(5,5,5,5);
        findpanel.setBorder(BorderFactory.createCompoundBorder(outer,
            RoundedBorder.createRoundedBorder(16, 6.0f, Color.WHITE,null)));
        
        JPanel         findpanel2       =PanelFactory.createEmptyPanel(0);
        findpanel2.setBackground(Color.WHITE);
        
        // Draws a grey hint and a search icon over the field while it is empty. The icon is loaded
        // on the first empty paint; if loading returns null, only the hint text is drawn, and the
        // load is tried again on the next empty paint.
        final RxTextField m_FindBySearch=new RxTextField(34)
        {
            ImageIcon searchIcon;
            
            @Override
            public void paintComponent(Graphics g)
            {
                super.paintComponent(g);
                
                if( getText().length()==0 )
                {
                    ((Graphics2D)g).setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, 
                                                RomexisLookAndFeel.getTextAntialias());                
                    g.setColor(Color.GRAY);
                    g.drawString(ResBase.L_FILTER_BY_CONTENT, 6, 20);
                    if(searchIcon ==null)
                        searchIcon =ResUI.loadImageIcon("i_search_primary.png", false);
                    if( searchIcon !=null)
                        g.drawImage(searchIcon.getImage(), getWidth() -searchIcon.getIconWidth() -8, 7, null);
                }
            }
        };

        // Minimum, maximum and preferred size are all pinned to the natural size, so the box
        // layout cannot stretch or squeeze the combo.
        m_listType =new JComboBox(LIST_TYPES);
        Dimension cbs =m_listType.getPreferredSize();
        m_listType.setMinimumSize(cbs);
        m_listType.setMaximumSize(cbs);
        m_listType.setPreferredSize(cbs);
        m_listType.setSize(cbs);
        try{
            // Restores the last used list type, with All as the default. For a non-editable combo,
            // setSelectedItem with a string not in the list leaves the current selection
            // unchanged, and any preferences error is only logged.
            Preferences prefs   =Preferences.userRoot().node(getClass().getName());
            String defFilter    =prefs.get(LAST_USED_FILTER, LIST_TYPE_ALL);
            m_listType.setSelectedItem(defFilter);
        }catch(Exception e){RxLogWriter.LOG.catching(e);}
        // Refiring the whole model makes the row filter run again with the new type; the choice is
        // then saved for the next session.
        m_listType.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e)
            {
                m_CloudCaseTable.getTableModel().fireTableDataChanged();
                String typeSelection    =(String)m_listType.getSelectedItem();
                Preferences prefs       =Preferences.userRoot().node(CloudCaseListBase.this.getClass().getName());
                prefs.put(LAST_USED_FILTER, typeSelection);
            }
        });
        m_FindBySearch.getDocument().addDocumentListener(new DocumentListener()
        {
            @Override
            public void changedUpdate(DocumentEvent event)
            {
                valueChanged(event);
            }
            @Override
            public void insertUpdate(DocumentEvent event)
            {
                valueChanged(event);
            }             
            @Override
            public void removeUpdate(DocumentEvent event)
            {
                valueChanged(event);
            }

            // Every insert, remove or attribute change lands here. It recomputes m_filterText and
            // refilters at once, so the list narrows with each keystroke.
            public void valueChanged(DocumentEvent event)
            {
                try
                {
                    m_filterText    =m_FindBySearch.getText().trim().toLowerCase();
                    m_CloudCaseTable.getTableModel().fireTableDataChanged();
                }
                catch(Exception e)
                {
                    RxLogWriter.LOG.catching(e);
                }
            }
        });
        
        Dimension dim   =m_FindBySearch.getPreferredSize();
        // A width of 9999 lets the search field take all spare width in the row, while its height
        // stays fixed at 31.
        dim.width       =9999;dim.height   =31;
        m_FindBySearch.setPreferredSize(dim);
        m_FindBySearch.setMaximumSize(dim);
        findpanel2.add(m_FindBySearch);
        findpanel2.add(PanelFactory.createFillerX(4));
        findpanel2.add(Box.createHorizontalGlue());

        findpanel2.add(m_listType);
        
        
        int currentYear =RxTimeTools.getCurrentYear();

        m_FilterDateCombo =new DateComboBox(true, true);      
        // Years offered run from 2000 up to the current year.
        m_FilterDateCombo.setYearRange(2000, currentYear);
        m_FilterDateCombo.setOpaque(false);
        
        Dimension dcbd  =m_FilterDateCombo.getPreferredSize();
        // The combo gets ten extra pixels of height beyond its preferred size, and that size is
        // then used as its minimum, preferred and maximum.
        dcbd.height +=10;
        m_FilterDateCombo.setMaximumSize(dcbd);
        
        m_FilterDateCombo.setOpaque(false);
        
        // Calendar.getInstance() is the current date and time, so the picker shows today until
        // updateCaselistSinceDatePicker loads the services' value.
        Calendar cal6MonthsAgo =Calendar.getInstance();
        
        m_FilterDateCombo.setDate(cal6MonthsAgo);

        m_FilterDateCombo.setMinimumSize(dcbd);
        m_FilterDateCombo.setPreferredSize(dcbd);
        m_FilterDateCombo.setSize(dcbd);

        // The listener is attached only after the first setDate, so that first date is not sent to
        // the services. It is kept in a field so updateCaselistSinceDatePicker can detach it.
        m_dateChangeListener =new ListSinceChangeListener();
        m_FilterDateCombo.addDateChangedListener(m_dateChangeListener);
        
        findpanel2.add(PanelFactory.createFillerX(4));
        findpanel2.add(new JLabel(ResBase.L_FROM));
        findpanel2.add(PanelFactory.createFillerX(2));
        findpanel2.add(m_FilterDateCombo);
        
        JButton refreshListButton =new JButton(RxText.L_REFRESH);
        refreshListButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // A click is logged and dropped while an earlier manual refresh thread is still
                // running or pausing.
                if( m_manualRefreshActive ==false )
                {
                    RxLogWriter.LOG.info("User requested Cloud case list refresh...");

                    Thread manualRefreshThread =new Thread()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                m_manualRefreshActive =true;
                            
                                // updateCloudCases runs first and parseCloudCases one second
                                // later. An exception in either is logged and skips what is left
                                // of the try block.
                                m_CloudServices.updateCloudCases();
                                
                                Thread.sleep(1000);
                                m_CloudServices.parseCloudCases();
                            }
                            catch(Exception err)
                            {
                                RxLogWriter.LOG.error(err);
                            }
                            finally
                            {
                                try
                                {
                                    // The five second pause also runs after a failure, so manual
                                    // refreshes are at least five seconds apart.
                                    Thread.sleep(5000);
                                } catch (InterruptedException e1)
                                {
                                    RxLogWriter.LOG.error(e1);
                                }
                                m_manualRefreshActive =false;
                            }
                        }
                    };
                    manualRefreshThread.start();
                }
                else
                {
                    RxLogWriter.LOG.info("User requested Cloud case list refresh BUT that was already active...");                    
                }
            }
        });
        findpanel2.add(PanelFactory.createFillerX(24));
        findpanel2.add(refreshListButton);
        findpanel2.add(PanelFactory.createFillerX(2));

        findpanel.add(findpanel2);
        worklistPanel.add(findpanel);

        return worklistPanel;
    }    
    /**
     * Kept so the same listener instance can be removed and added again around programmatic date
     * changes.
     */
    ListSinceChangeListener m_dateChangeListener=null;
    /**
     * Sets the picker to the services' since-date, or to RxTimeTools.getDateInt(60) while the
     * services are not alive. It does nothing before createFilteringPanel has made the picker. The
     * listener is detached while setDate runs, so this programmatic change does not reach
     * ListSinceChangeListener and is not sent back to the services.
     */
    protected synchronized void updateCaselistSinceDatePicker()
    {
        if(m_FilterDateCombo ==null)
        {
            RxLogWriter.LOG.debug("Cloud case list date picker not initialized yet...");
            return;
        }
        
        // This is the same monitor the row filter holds while it reads the picker, so a filter
        // pass never sees the picker halfway through a change.
        synchronized (m_FilterDateCombo)
        {
            if(m_dateChangeListener !=null)
                m_FilterDateCombo.removeDateChangedListener(m_dateChangeListener);
            
            int casesSinceDate =m_CloudServices.isAlive() ?m_CloudServices.getCasesDateFrom()
                                         :RxTimeTools.getDateInt(60);
            m_FilterDateCombo.setDate(RxTimeTools.getCalendar(casesSinceDate));
            
            // The removed listener is added back, and one is created first if none exists yet, so
            // the picker keeps reporting user changes afterwards.
            if(m_dateChangeListener==null)
                m_dateChangeListener =new ListSinceChangeListener();
            m_FilterDateCombo.addDateChangedListener(m_dateChangeListener);
        }
        
        if(m_CloudCaseTable!=null)
        {
            // The model refresh is posted to the event thread whatever thread calls this method.
            // The row filter then runs again with the new picker date.
            SwingUtilities.invokeLater(new Runnable(){
                @Override
                public void run()
                {
                    m_CloudCaseTable.getTableModel().fireTableDataChanged();
                }
            });
        }
    }
    /**
     * Builds the title bar with the three sort toggles. Patient sorts table column 0, sender
     * column 8 and date column 3, and each toggle's arrow shows its direction.
     */
    protected JPanel createSorterPanel()
    {
        // Paints a rounded rectangle with corner arcs of 16 and a gradient from faint white at the
        // top left to transparent at the bottom right. The panel's children are then painted over
        // it.
        class FadeTitlePanel extends JPanel
        {
            public FadeTitlePanel()
            {
                setOpaque(false);
                setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
                setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
                setAlignmentX(0f);setAlignmentY(0f);
            }
            @Override
            public void paintComponent(Graphics g)
            {
                Graphics2D g2   =(Graphics2D)g;
                int w           =getWidth();
                int h           =getHeight();
    
                Paint p         =g2.getPaint();
                GradientPaint gp=new GradientPaint(0f, 0f, new Color(255,255,255,50), w, h, new Color(255,255,255,0));
                g2.setPaint(gp);
                g2.fillRoundRect(0, 0, w, h, 16, 16);
                // The caller's paint is restored before the superclass paints, so later drawing
                // with this Graphics is not tinted by the gradient.
                g2.setPaint(p);
                super.paintComponent(g);
            }
        };
        JPanel fadeTitle =new FadeTitlePanel();      

        JLabel m_TitleLabel =new JLabel(ResBase.L_CLOUD_CASES);
        m_TitleLabel.setAlignmentX(0f);
        m_TitleLabel.setAlignmentY(0f);
        m_TitleLabel.setFont(m_TitleLabel.getFont().deriveFont(20f));
        m_TitleLabel.setForeground(FadeBoxPanel.m_TextColor);
        fadeTitle.add(m_TitleLabel);
        
        fadeTitle.add(Box.createHorizontalGlue());

        
        JPanel sortPanel           =PanelFactory.createEmptyPanel(1);
        sortPanel.setOpaque(false);
        JPanel sortStylePanel      =PanelFactory.createEmptyPanel(0);
        sortStylePanel.setOpaque(false);
        
        final TagToggleButton m_SortStylePatient    =new TagToggleButton(" "+ResBase.L_PATIENT+"  ");
        final TagToggleButton m_SortStyleSender     =new TagToggleButton(" "+ResBase.L_SENDER+"  ");
        final TagToggleButton m_SortStyleDate       =new TagToggleButton(" "+RxText.L_DATE+"  ")
        {
        };
        // Date starts as the selected key with a down arrow, and the patient and sender toggles
        // start ascending.
        m_SortStyleDate.setSelected(true);
        m_SortStyleDate.m_Descending=true;
        
        LayoutTools.makeSameSize( new JComponent[]{m_SortStylePatient,m_SortStyleSender,m_SortStyleDate},
                                   (short)1);
        
        // Only one toggle in the group is selected at a time, so only one column is the active
        // sort key.
        ButtonGroup bg =new ButtonGroup();
        bg.add(m_SortStylePatient);
        bg.add(m_SortStyleSender);
        bg.add(m_SortStyleDate);
        
        sortStylePanel.add(Box.createHorizontalGlue());
        sortStylePanel.add(m_SortStylePatient);
        sortStylePanel.add(Box.createHorizontalStrut(4));
        sortStylePanel.add(m_SortStyleSender);
        sortStylePanel.add(Box.createHorizontalStrut(4));
        sortStylePanel.add(m_SortStyleDate);
        
        ActionListener sortActionListener =new ActionListener(){

            @Override
            public void actionPerformed(ActionEvent ae)
            {
            }
        }; 
              
        m_SortStylePatient.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // isDescending already includes this click's flip, because TagToggleButton's own
                // mouse listener runs before the action fires.
                final boolean desc =m_SortStylePatient.isDescending();
                m_CloudCaseTable.setSortingColumn(0, desc);
                // Sorting moves rows, so the current case is selected again by its new view row,
                // not left at its old index.
                setCurrentCaseAsActiveRow();
                m_CloudCaseTable.repaint();
            }
        });
        
        m_SortStyleSender.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e)
            {
                boolean desc =m_SortStyleSender.isDescending();
                m_CloudCaseTable.setSortingColumn(8, desc);
                setCurrentCaseAsActiveRow();
                m_CloudCaseTable.repaint();
            }
        });
        m_SortStyleDate.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e)
            {
                boolean desc =m_SortStyleDate.isDescending();            
                m_CloudCaseTable.setSortingColumn(3, desc);
                setCurrentCaseAsActiveRow();
                m_CloudCaseTable.repaint();
            }
        });

        sortPanel.add(sortStylePanel);
        
        fadeTitle.add(sortPanel);
        
        fadeTitle.setMaximumSize(new Dimension(9999,fadeTitle.getPreferredSize().height));
        
        return fadeTitle;
    }
    
    /**
     * Runs on the event thread after the sort has been applied. It finds the view row of the case
     * manager's current chain and selects it through setSelectedRowInvoked, which receives -1 when
     * the chain is not listed.
     */
    private void setCurrentCaseAsActiveRow()
    {
    	SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
		    	try {
					int rowOfCurrentCase =getRowOfCloudCaseChain(m_cloudCaseManager.getCurrentCaseChain());
					setSelectedRowInvoked(rowOfCurrentCase);
				} catch (Exception e) {RxLogWriter.LOG.catching(e);}
			}
		});
    }
    /**
     * Called directly with -1 when a reload leaves the list empty.
     */
    abstract void setSelectedRow(int row);
    /**
     * Called from the event thread after sorting, with -1 when the current chain is not in the
     * table.
     */
    abstract void setSelectedRowInvoked(int row);
    
    /**
     * Installs a sorter on m_CloudCaseTable, so the table must already be set. Its filter also
     * reads m_listType and m_FilterDateCombo on every pass, so createFilteringPanel must have run
     * first.
     */
    protected void createTableFilter(TableModelCloudCase casesTableModel)
    {
        TableRowSorter sorter       =new TableRowSorter<TableModelCloudCase>(casesTableModel);
        m_CloudCaseTable.setRowSorter(sorter);

        RowFilter<TableModelCloudCase,Object> rf = new RowFilter<TableModelCloudCase,Object>()
        {
            @Override
            public boolean include(Entry entry)
            {
                // Column 1 holds the whole chain. Status, direction and create date come from its
                // latest existing sub case, while the status check for incoming chains and the
                // text search look at every sub case.
                CloudMultiCaseChain caseChainObj =(CloudMultiCaseChain)entry.getValue(1);
                CCloudCase caseObj          =caseChainObj.getLatestExistingSubCase();
                
                // This is the starting value, and every later test can only turn it from true to
                // false.
                boolean showOnList          =caseObj.isShowOnList() && !caseObj.isCaseObsolete();
                String typeSelection        =(String) m_listType.getSelectedItem();
                // A null selection skips type filtering; All narrows nothing. Only new keeps
                // latest sub cases with internal status 29 or 25, Incoming keeps receiving cases
                // and Sent keeps sent cases.
                if( typeSelection !=null )
                {
                    if(typeSelection.equals(LIST_TYPE_ALL))
                        ;
                    if(typeSelection.equals(LIST_ONLY_NEW))
                        showOnList  =showOnList 
                        && (caseObj.getInternalStatus()==29 || caseObj.getInternalStatus()==25);
                    
                    if(typeSelection.equals(LIST_TYPE_INCOMING))
                        showOnList  =showOnList && caseObj.isReceivingCase();
                    if(typeSelection.equals(LIST_TYPE_SENT))
                        showOnList  =showOnList && caseObj.isSentCase();
                }
                
                // Incoming chains are hidden while any of their sub cases is still in one of these internal states
                if(showOnList && caseObj.isReceivingCase())
                {
                    for(CCloudCase subCase :caseChainObj.getAllSubCases())
                    {
                        int subCaseInternalStatus    =subCase.getInternalStatus();
                        showOnList  =showOnList 
                          && (subCaseInternalStatus !=21)
                          && (subCaseInternalStatus !=22)
                          & (subCaseInternalStatus !=24)
                          & (subCaseInternalStatus !=35);
                    }
                }

                // A chain matches when any sub case has the text anywhere in its description,
                // patient name, sender email or receiver email, compared in lower case. For
                // example, typing "smi" keeps a chain whose patient name is "J. Smith".
                if(showOnList 
                    && m_filterText !=null && !m_filterText.isEmpty())
                {
                    boolean textSearchCondition =false;
                    
                    for(CCloudCase subCaseObj :caseChainObj.getAllSubCases())
                    {
                        String description =subCaseObj.getDecDescription();
                        String patientName =subCaseObj.getDecPatientName();

                        String sender       =subCaseObj.getSenderEmail();
                        String receiver     =subCaseObj.getReceiverEmail();
    
                        textSearchCondition =textSearchCondition || (description!=null && description.toLowerCase().contains(m_filterText));
                        textSearchCondition =textSearchCondition || (patientName!=null && patientName.toLowerCase().contains(m_filterText));
                        textSearchCondition =textSearchCondition || (sender!=null && sender.toLowerCase().contains(m_filterText));
                        textSearchCondition =textSearchCondition || (receiver!=null && receiver.toLowerCase().contains(m_filterText));
                    }
                    
                    showOnList   =showOnList && textSearchCondition;
                }

                // Same monitor as updateCaselistSinceDatePicker, so the picker is not read while
                // it is being reprogrammed. The comparison is >=, so a case whose create date
                // equals the picked date stays visible.
                synchronized (m_FilterDateCombo)
                {
                    Calendar  selectedDate     =m_FilterDateCombo.getDate(); 
                            
                    int filterDateInt   =RxTimeTools.getDateInt(selectedDate);
                    
                    showOnList =showOnList && caseObj.getCreateDate()>=filterDateInt;
                }
                
                // The outcome is also stored on the chain, so anything reading its visible flag
                // sees the result of the latest filter pass.
                caseChainObj.setVisibleOnList(showOnList);
                return showOnList;
            }
        };
        sorter.setRowFilter(rf);
    }
    
    /** Refreshes the row of the case holding the given file, or the whole list if no such row is shown */
    public void updateInternalStatusForCase(String filename,int internalStatus)
    {
        int row                     =-1;
        int col                     =0;
        CloudMultiCaseChain caseChainObjPerRow       =null;
        
        try {
            for(int r=0;r<m_CloudCaseTable.getRowCount();r++)
            {
                // An error on one row is logged and the scan moves on to the next row.
                try{
                CloudMultiCaseChain caseChainObj   =m_CloudCaseTable.getTableModel().getCaseObjAtRow(m_CloudCaseTable.convertRowIndexToModel(r));
                    
                if(caseChainObj.hasFileName(filename))
                {
                    row                     =r;
                    caseChainObjPerRow       =caseChainObj;
                    break;
                }
                } catch (Exception e) {
                    RxLogWriter.LOG.debug("Error fetching row: "+e.getMessage());
                    RxLogWriter.LOG.catching(e);
                }
            }
            
            if(row>=0)
            {
            try
            {
                // Only column 0 of the found row is announced as updated, and a failure here is
                // logged but does not stop the checks below.
                m_CloudCaseTable.getTableModel().fireTableCellUpdated(row,col);
            }
            catch(Exception e)
            {
                RxLogWriter.LOG.info("Exception updating case row: "+row+" with message: "+e.getMessage());
            }
            
            if(caseChainObjPerRow !=null)
            {
                int selectedRow =m_CloudCaseTable.getSelectedRow();
                // The case view is queued for refresh only when the changed chain is the one
                // selected.
                if(selectedRow ==row)
                {
                    m_cloudManagement.addCaseViewThreadToQueue(caseChainObjPerRow,-2);
                }
            }
            else
            {
            	RxLogWriter.LOG.debug("caseChainObjPerRow was null for row "+row);
            }
            }
            else
            {
                // No listed chain holds the file, so a full delayed reload is requested instead.
                updateCasesList(false);
            }
        } catch (Exception e) {
        	RxLogWriter.LOG.catching(e);
        }
    }
    
    /**
     * Counts reload requests while a reload thread exists; 0 means no thread is pending.
     */
    int m_updateWaiting =0;
    /**
     * Delay in milliseconds before each merged reload.
     */
    long SLEEP_BEFORE_UPD =2000;
    
    /**
     * Merges bursts of reload requests. The first call sets the counter to 1 and starts a thread,
     * and later calls only raise the counter. For example, three calls within two seconds raise it
     * to 3; after the sleep it is reset to 0 and one reload runs. A call that arrives during that
     * reload raises it again, which causes one more wait and reload. Every pass uses refreshTile
     * from the call that started the thread.
     */
    public void updateCasesList(final boolean refreshTile)
    {
        if(m_updateWaiting ==0)
        {
            m_updateWaiting =1;

            Thread updThread =new Thread(){

                @Override
                public void run()
                {
                    RxLogWriter.LOG.debug("Cloud CLB: add cases to client Thread starting...");
                    while(m_updateWaiting>0)
                    {
                        try
                        {
                            Thread.sleep(SLEEP_BEFORE_UPD);
                        } catch (InterruptedException e)
                        {
                            RxLogWriter.LOG.catching(e);
                        }
                        RxLogWriter.LOG.debug("Cloud CLB: add cases to client Thread continuing after delay... "+m_updateWaiting);
                        m_updateWaiting =0;
                        
                        updateCasesListActor(refreshTile);
                    }
                    
                    RxLogWriter.LOG.debug("Cloud CLB: add cases to client Thread ending... "+m_updateWaiting);
                }
            };
            updThread.start();
            
        }
        else
            m_updateWaiting++;
            
    }

    /**
     * Puts the services' current chain list into the table, sorts it and refires it. It clears the
     * selection when the list is empty, and otherwise opens the current case again. Errors are
     * logged, and the cloud tile refresh in finally runs whether or not the reload failed.
     */
    public void updateCasesListActor(boolean refreshTile)
    {
        List<CloudMultiCaseChain>  currentMultiCaseChains  =m_CloudServices.getCloudMultiCaseChains();
        CloudMultiCaseChain currentMultiCaseChain  =m_cloudCaseManager.getCurrentCaseChain();
        // The latest multi case is read before the table is replaced, and it is later used to
        // decide whether the case is still being built.
        CCloudMultiCase latestMultiCase     =currentMultiCaseChain!=null ?currentMultiCaseChain.getLatestMulticase():null;
            
        try
        {
            m_CloudCaseTable.setTableData(currentMultiCaseChains);
            
            if(currentMultiCaseChains ==null || currentMultiCaseChains.isEmpty())
            {
                setSelectedRow(-1);
            }
            else
            {
                m_CloudCaseTable.getTableModel().sortData();
                m_CloudCaseTable.getTableModel().fireTableDataChanged();
                
                boolean isCaseBeingBuilt    =m_cloudCaseManager.isGeneratingExport() 
                                            || (latestMultiCase!=null && latestMultiCase.isBeingBuilt());
                
                int rowOfCurrentCase =getRowOfCloudCaseChain(currentMultiCaseChain);
                // The case view is reopened only if the current chain is listed and no export is
                // being generated or built.
                if(currentMultiCaseChain !=null && rowOfCurrentCase>=0 && !isCaseBeingBuilt)
                {
                    CCloudCase latestCase =currentMultiCaseChain.getLatestExistingSubCase();
                    // When the latest sub case has an id, the chain is fetched again from the
                    // services for that sub case, and that chain is opened.
                    if(latestCase!=null && latestCase.getCaseId() !=null)
                    {
                        currentMultiCaseChain =m_CloudServices.getCloudCaseChain(latestCase);
                    }
                    m_cloudManagement.openCaseView(currentMultiCaseChain,false);
                }
            }
        }
        catch(Exception ee)
        {
            RxLogWriter.LOG.info("Error: update cases list: "+ee.getMessage());
        }
        finally
        {
            try
            {
                if(refreshTile)
                    m_CloudServices.refreshCloudTileowner();
            }
            catch(Exception ee)
            {
                RxLogWriter.LOG.debug("Error2 : update cases list: "+ee.getMessage());
            }
        }
    }

    /**
     * Converts the selected view row to its model row before fetching the chain, and returns null
     * when no row is selected.
     */
    public CloudMultiCaseChain getSelectedCloudCaseChain()
    {
        int selectedRow =m_CloudCaseTable.getSelectedRow();
        if(selectedRow<0)
            return null;
        CloudMultiCaseChain multiCaseChain =m_CloudCaseTable.getTableModel().getCaseObjAtRow(m_CloudCaseTable.convertRowIndexToModel(selectedRow));
        return multiCaseChain;
    }
    
    @Override
    public abstract void cloudChangeActionPerformed(CloudChangeEvent mcEvent);

    public RxTableCloud getCloudCaseTable()
    {
        return m_CloudCaseTable;
    }
    /**
     * Sort toggle that keeps its own direction flag. It paints itself fully instead of using the
     * look and feel, and shows a triangle while selected.
     */
    class TagToggleButton extends JToggleButton
    {
        boolean m_Descending;
        public TagToggleButton(String name)
        {
            super(name);
            setFont(new Font("SansSerif",Font.BOLD,12));
            setHorizontalAlignment(SwingConstants.LEFT);
            putClientProperty("CYREREX_PLAIN_BUTTON", true);

            // Put the toggling listener first so the sort direction is updated before the action fires
            MouseListener[] old_listeners   =this.getMouseListeners();
            MouseListener[] new_listeners   =new MouseListener[old_listeners.length+1];
            for(int i=0;i<old_listeners.length;i++)
            {
                new_listeners[i+1]          =old_listeners[i];
                removeMouseListener(old_listeners[i]);
            }
            
            MouseAdapter ma =new MouseAdapter()
            {
                @Override
                public void mousePressed(MouseEvent e)
                {
                   RxLogWriter.LOG.debug("TagToggleButton:mouseClicked:"+m_Descending);
                   // Press handlers run before the button's own listeners change the selection, so
                   // this is the state before the click. The first click on an unselected toggle
                   // only selects it and keeps its old direction; each later click on it flips the
                   // direction.
                   if(isSelected())
                   {
                       m_Descending =! m_Descending;
                       repaint();
                   }
                }
            };
            new_listeners[0]    =ma;
            for(MouseListener ml :new_listeners)
                addMouseListener(ml);
        }
        /**
         * Reports two pixels less than the look and feel in each dimension.
         */
        @Override
        public Dimension getPreferredSize()
        {
            Dimension sd =super.getPreferredSize();
            return new Dimension(sd.width-2,sd.height-2);
        }
        @Override
        public void paintComponent(Graphics g)
        {
            Graphics2D g2       =(Graphics2D)g;
            g2.setRenderingHint ( RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
      
            // Fills a grey bar leaving two pixels at the top and one at the bottom, then draws the
            // label in black. A down triangle means descending and an up triangle ascending, drawn
            // only while selected.
            setForeground(Color.BLACK);
            g.setColor(LAFConstants.GREY1);
            g.fillRect(0, 2, getWidth(), getHeight()-3);
            
            g2.setColor(getForeground());
            g2.drawString(getText(), 3, getHeight()-9);
            
            if(isSelected())
                g2.drawString(m_Descending ?"\u25BC" :"\u25B2", getWidth()-18, getHeight()-8);
        }
        public boolean isDescending()
        {
            return m_Descending;
        }
    }
    /**
     * Returns the table's row for the chain, or -1 for a null chain or when the table lookup
     * throws ArrayIndexOutOfBoundsException. Any other exception reaches the caller.
     */
    public int getRowOfCloudCaseChain(CloudMultiCaseChain currentCaseChain)
    {
        int rowInTable =-1;
        try
		{
			if(currentCaseChain != null)
			{
			    int rowInList =m_CloudCaseTable.getRowOfCaseChain(currentCaseChain);
			    rowInTable =rowInList;
			}
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			
		}
        return rowInTable;
    }
}
