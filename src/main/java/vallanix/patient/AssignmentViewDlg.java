package vallanix.patient;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTable;

import vallanix.res.ResResource;
import vallanix.res.ResourceLabels;

import ralradex.res.RxText;

import solmetra.iserver.IResourceProxy;
import solmetra.types.CAssignment;
import solmetra.types.CPatient;
import solmetra.types.CUser;
import solmetra.typesg.Assignment;

/**
 * This component shows the assignments of a patient and provides possibility
 * to remove them or to toggle them between primary and secondary
 */
public final class AssignmentViewDlg extends RxDialog {

	private CPatient m_CPatient;
	/**
	 * Table rows index straight into this list. Remove and toggle both use getSelectedRow as the
	 * index.
	 */
	private ArrayList<CAssignment> m_CAssignments;
	private JPanel m_TablePanel;
	private RxTable m_ProviderTable;
	private Assignment m_Assignment;
	private IResourceProxy m_ResourceProxy;
	private CUser m_CUser;

	public AssignmentViewDlg(Frame frameParent, JComponent source, IResourceProxy resourceProxy, CPatient cpatient, ArrayList<CAssignment> cassignments, CUser user)
	{
		super(frameParent, ResResource.L_ASSIGNMENTS_FOR_PATIENT + " " + cpatient.getName(0), true, true);
		m_ResourceProxy = resourceProxy;
		m_CPatient = cpatient;
		m_CAssignments = cassignments;
		m_CPatient.getProvider();

		// check the security level to be able to delete assignments
		m_CUser = user;

		create_GUI();
		int width = 750;
		int height = 400;
		resizeDlg(source, width, getHeight());
		m_ButtonOK.setText(RxText.L_CLOSE);

		// set the location of the dialog relative to the parent
		if (source != null) {
			this.setLocationRelativeTo(source);
		}
	}

	protected void onOK() {
		this.dispose();
	}

	protected void onCancel() {
		this.dispose();
	}

	@Override
	protected int getHelpCode() {
		return 112;
	}

	/**
	 * Marks the selected assignment with status 3 and detaches the provider from m_CPatient. The
	 * dialog closes after one removal, so the list is never reused stale.
	 */
	private void onRemoveAssignment() {

		int nIndex = m_ProviderTable.getSelectedRow();
		if (nIndex >= 0) {
			// set a delete status to an applicable assingment
			if (m_CAssignments != null) {
				CAssignment cAss = m_CAssignments.get (nIndex);

				if (!markAssignmentDeleted(cAss))
					return;

				// Only the value 1 counts as primary. Any other value is handled as secondary.
				boolean primary = (cAss.getIsPrimary() == 1);

				if (primary) {
					m_CPatient.setProvider(null);
				} else {
					m_CPatient.removeSecondaryProvider (cAss.getProvider());
				}

				// close dialog
				dispose();
			}
		}
	}

	private void onToggleAssignment() {
		int nIndex = m_ProviderTable.getSelectedRow();

		if (nIndex >= 0) {
			if (m_CAssignments != null) {
				CAssignment cAss = m_CAssignments.get (nIndex);
				CAssignment oldPrimary = getOldPrimary (cAss);

				boolean downGrading = (cAss.getIsPrimary() == 1);

				// Another provider already holds primary. The user must confirm, and the old
				// primary is then marked deleted rather than demoted.
				if (oldPrimary != null) {
					//An existing primary of another provider is replaced only if the user accepts
					if (!replacePromtAccepted())
						return;

					//remove new primary (cPerson) from secondaries
					m_CPatient.setProvider (cAss.getProvider());
					m_CPatient.removeSecondaryProvider (cAss.getProvider());

					//Also, remove the old primary from assignments
					if (!markAssignmentDeleted(oldPrimary))
						return;

				} else {
					if (!downGrading) {
						//Here, we upgrade a current secondary to primary
						m_CPatient.setProvider (cAss.getProvider());
						m_CPatient.removeSecondaryProvider (cAss.getProvider());
					} else if (downGrading) {
						//Here, we downgrade a current primary to secondary
						m_CPatient.setProvider (null);
						m_CPatient.addSecondaryProvider (cAss.getProvider());
					}
				}

				Assignment new_ass = new Assignment (cAss);
				// Inverts the flag: a primary becomes 0 and anything else becomes 1.
				new_ass.setIsPrimary (downGrading ? 0 : 1);

				try {
					m_ResourceProxy.updateAssignment (cAss, new_ass);

				} catch (Exception e) {
					JOptionPane.showMessageDialog(this, "The assignment could not be updated.", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}
				// close dialog
				dispose();
			}
		}
	}

	private boolean replacePromtAccepted() {
		Object[] selections = new Object[] {"Yes", "No"};
		int ret = JOptionPane.showOptionDialog(this, null, "Replace primary?", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, selections, selections[0]);

		// Only the first option, Yes, proceeds with the replacement. Any other result, including
		// closing the prompt, declines.
		return ret == JOptionPane.YES_OPTION;
	}

	private boolean markAssignmentDeleted(CAssignment cAss) {
		Assignment new_ass = new Assignment(cAss);
		// Status 3 is the same value AssignmentDlg writes when retiring a replaced primary.
		new_ass.setStatus(3);

		try {
			m_ResourceProxy.updateAssignment(cAss, new_ass);

		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "The assignment could not be removed.", "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	//Iterate through member assignments, look for a primary assignment of another provider.
	private CAssignment getOldPrimary (CAssignment cAss) {

		//cAss is already the primary
		if (cAss.getIsPrimary() == 1)
			return null;

		for (CAssignment as : m_CAssignments) {
			// Returns the first primary that belongs to a different provider. The selected
			// provider's own primary is skipped.
			if (as.getIsPrimary() == 1 && cAss.getProviderID() != as.getProviderID())
				return as;
		}
		return null;
	}

	private void create_GUI() {
		// create the content pane
		Container contentPane = getContentPane();

		//Build table (CAssignment)
		String[] columnHeaders = new String[] { ResourceLabels.L_IsPrimary, ResourceLabels.L_PersonID, ResourceLabels.L_Title, ResourceLabels.L_LastName, ResourceLabels.L_FirstName, ResResource.L_PHONE_NUMBER, ResourceLabels.L_EndDate };

		TableModelCAssignment tm = new TableModelCAssignment(columnHeaders,m_CAssignments);
		m_ProviderTable = new RxTable(tm);
		JScrollPane sp = new JScrollPane();
		sp.getViewport().setBackground(m_ProviderTable.getBackground());
		sp.getViewport().add(m_ProviderTable);
		sp.setAlignmentX(JScrollPane.LEFT_ALIGNMENT);
		// add the table into container
		contentPane.add(sp);
		Action removeAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onRemoveAssignment();
			}
		};
		// Removing and toggling are both enabled only for users holding permission 1.
		removeAction.setEnabled(m_CUser.hasPermission(1));
		JButton removeAssignmentButton = new JButton(removeAction);
		removeAssignmentButton.setText("Remove assignment");

		Action changePriAssignmentAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				onToggleAssignment();
			}
		};
		changePriAssignmentAction.setEnabled(m_CUser.hasPermission(1));
		JButton changePriAssignmentButton = new JButton(changePriAssignmentAction);
		changePriAssignmentButton.setText("Toggle primary/secondary");

		// add the buttons into the dialog
		JButton[] jButtons = new JButton[] { removeAssignmentButton, changePriAssignmentButton };
		addCustomButtonsPanel(jButtons);

		// hide the cancel button as not used
		m_ButtonCancel.setVisible(false);

		pack();
	}
}
