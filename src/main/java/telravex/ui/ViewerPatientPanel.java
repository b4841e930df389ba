package telravex.ui;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import solmetra.types.CPatient;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

/**
 * The viewer's active patient (the owner frame is not used) at the right end of the menu bar: name, shown ID (as pidUsage
 * picks it) and date of birth. Empty while no patient is open.
 */
public class ViewerPatientPanel extends JPanel
{
    private static final long serialVersionUID = 1L;

    private final int m_PidUsage;
    private final JLabel m_NameLabel = new JLabel();
    private final JLabel m_InfoLabel = new JLabel();

    public ViewerPatientPanel(int pidUsage, Frame owner)
    {
        m_PidUsage = pidUsage;
        // The panel is transparent so that the menu bar shows through behind the labels.
        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        m_NameLabel.setFont(RomexisLookAndFeel.getMediumFont().deriveFont(14f));
        m_NameLabel.setForeground(LAFConstants.CTA_BLUE_TINT);
        m_InfoLabel.setFont(RomexisLookAndFeel.getFont().deriveFont(12f));
        m_InfoLabel.setForeground(LAFConstants.NAVIGATO_BUTTON_FONT_COLOR);
        m_NameLabel.setAlignmentY(Component.CENTER_ALIGNMENT);
        m_InfoLabel.setAlignmentY(Component.CENTER_ALIGNMENT);
        add(m_NameLabel);
        add(Box.createHorizontalStrut(10));
        add(m_InfoLabel);
        // The trailing strut keeps the info text off the right edge.
        add(Box.createHorizontalStrut(10));
    }

    /**
     * Shows the patient; null clears the panel.
     */
    public void setPatient(CPatient cpatient)
    {
        if (cpatient == null)
        {
            m_NameLabel.setText("");
            m_InfoLabel.setText("");
        }
        else
        {
            String last = cpatient.getLastName() == null ? "" : cpatient.getLastName();
            String first = cpatient.getFirstName() == null ? "" : cpatient.getFirstName();
            // The name reads "Last, First", or only the last name when there is no first name;
            // with both names null the label is empty.
            m_NameLabel.setText(first.isEmpty() ? last : last + ", " + first);
            String info = "ID: " + cpatient.getDispID(m_PidUsage);
            String dob = cpatient.getBirthDate();
            if (dob != null && !dob.isEmpty())
                info += "   " + dob;
            m_InfoLabel.setText(info);
        }
        // The new texts change the preferred width, so the layout is redone before repainting.
        revalidate();
        repaint();
    }
}
