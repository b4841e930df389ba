/*
 * Lists the given plans' titles in a single-selection list whose indexes match the plan list, and
 * on OK maps the selected index back to its plan; the caller reads getSelectedPlan after the modal
 * dialog closes.
 */
package renvitec.ui;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import belsatec.uikit.LayoutTools;
import belsatec.uikit.RxDialog;

import sellemex.types.CImagingPlan;

/**
 * Modal choice of one imaging plan from a list (by plan title); a double click or OK takes the
 * selected plan. The first plan starts selected.
 */
public class PlanChooserDlg extends RxDialog
{
    private static final long serialVersionUID = 1L;

    /**
     * Kept, not copied; list index i shows m_Plans.get(i), so the list must not change while the
     * dialog is open.
     */
    private final ArrayList<CImagingPlan> m_Plans;
    private final JList<String> m_PlanList;
    /**
     * Null until OK succeeds, so it stays null after Cancel.
     */
    private CImagingPlan m_SelectedPlan;

    public PlanChooserDlg(Frame owner, Component source, ArrayList<CImagingPlan> plans)
    {
        super(owner, "Select Imaging Plan", true, true, false);
        m_Plans = plans;
        DefaultListModel<String> model = new DefaultListModel<String>();
        for (CImagingPlan cplan : plans)
        {
            model.addElement(cplan.getPlanTitle());
        }
        m_PlanList = new JList<String>(model);
        m_PlanList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // An empty list leaves nothing selected, so OK keeps the dialog open.
        if (!plans.isEmpty())
            m_PlanList.setSelectedIndex(0);
        m_PlanList.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // A double click goes through onOK, so it applies the same selection check.
                if (e.getClickCount() == 2)
                    onOK();
            }
        });
        JScrollPane sp = new JScrollPane(m_PlanList);
        LayoutTools.setComponentSize(sp, 400, 200);
        getContentPane().add(sp);
        addOkCancelPanel();
        pack();
        // Centred over the component that opened the dialog when one is given, else over the
        // owner.
        setLocationRelativeTo(source != null ? source : owner);
    }

    public CImagingPlan getSelectedPlan()
    {
        return m_SelectedPlan;
    }

    @Override
    protected void onOK()
    {
        int index = m_PlanList.getSelectedIndex();
        // nothing selected: the dialog stays open
        if (index < 0)
            return;
        m_SelectedPlan = m_Plans.get(index);
        m_ReturnValue = IDOK;
        dispose();
    }

    @Override
    protected int getHelpCode()
    {
        return 0;
    }
}
