/*
 * Edits one identifier domain made of a namespace id, a universal id and a universal id type. The
 * fields are prefilled from the domain passed in, or left empty when it is null. On OK the
 * universal id is checked against UID_PATTERN. A match builds a new CIdentifierDomain that
 * getIdentifierDomain returns, while a mismatch keeps the dialog open and reveals the warning
 * label. The passed-in domain is never modified, and getIdentifierDomain stays null unless OK
 * succeeded.
 */
package renvitec.admin;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import types.CIdentifierDomain;

import typesg.IdentifierDomain;

public class IheEditIdentifierDomainDlg extends RxDialog
{
    private static final long serialVersionUID = 1L;

    private static int WIDTH = 450;

    CIdentifierDomain m_OrigIdentifierDomain;
    CIdentifierDomain m_IdentifierDomain;
    RxTextField m_NamespaceId;
    RxTextField m_UniversalId;
    RxTextField m_UniversalIdType;
    JLabel m_Warnings;

    /**
     * Accepts only digits and dots ending in a digit: "1.2.840" matches, while "1.2." and the
     * empty string do not.
     */
    final static Pattern UID_PATTERN = Pattern.compile("^[0-9\\.]*[0-9]$");

    public IheEditIdentifierDomainDlg(Frame owner, String title, Component source,
            CIdentifierDomain identifierDomain)
    {
        super(owner, title, true, true, false);
        init(source, identifierDomain);
    }

    public void init(Component source, CIdentifierDomain identifierDomain)
    {
        m_OrigIdentifierDomain = identifierDomain;
        createGUI(source);
    }

    private void createGUI(Component source)
    {
        // A height of 0 leaves the vertical size to pack; only the width gets a floor.
        setMinimumSize(new Dimension(WIDTH, 0));

        Container contentPane = getContentPane();

        m_NamespaceId = new RxTextField(24);
        m_NamespaceId.setText(m_OrigIdentifierDomain != null ? getOrigIdentifierDomain().getNamespaceId() : "");
        m_UniversalId = new RxTextField(24);
        m_UniversalId.setText(m_OrigIdentifierDomain != null ? getOrigIdentifierDomain().getUniversalId() : "");
        m_UniversalIdType = new RxTextField(12);
        m_UniversalIdType.setText(m_OrigIdentifierDomain != null ? getOrigIdentifierDomain().getUniversalIdType() : "");
        m_NamespaceId.setMaxLength(200);
        m_UniversalId.setMaxLength(200);
        m_UniversalIdType.setMaxLength(10);
        m_UniversalIdType.setEnabled(false);
        // Overwrites whatever type the original domain carried, and the field is disabled, so a
        // built domain always has type "ISO".
        m_UniversalIdType.setText("ISO");

        Color color = new Color(128, 0, 0);
        m_Warnings = new JLabel(AdmText.W_INCORRECT_UNVERSAL_ID);
        m_Warnings.setForeground(color);
        // Stays hidden until onOK rejects the universal id.
        m_Warnings.setVisible(false);

        String[] labels = {
                AdmText.L_NAMESPACE_ID,
                AdmText.L_UNIVERSAL_ID,
                AdmText.L_UNIVERSAL_ID_TYPE,
                "" };
        JComponent[] fields = {
                m_NamespaceId,
                m_UniversalId,
                m_UniversalIdType,
                m_Warnings };

        JPanel panel = PanelFactory.createInputPanel(labels, fields, null);
        contentPane.add(panel);

        createOkCancelButtons();
        addOkCancelPanel();

        pack();
        setLocationRelativeTo(source);
    }

    public CIdentifierDomain getIdentifierDomain()
    {
        return m_IdentifierDomain;
    }

    public CIdentifierDomain getOrigIdentifierDomain()
    {
        return m_OrigIdentifierDomain;
    }

    private boolean insertIdentifierDomain()
    {
        String namespaceId = m_NamespaceId.getText();
        String universalId = m_UniversalId.getText();
        String universalIdType = m_UniversalIdType.getText();

        // Only the universal id is checked; the namespace id is taken as entered.
        if (!UID_PATTERN.matcher(universalId).matches())
            return false;

        IdentifierDomain id = new IdentifierDomain();
        // Keeps the original domain's identifier id so the result refers to the same entry, while
        // 0 is used when no original was given.
        id.setIdentifierID(getOrigIdentifierDomain() != null ?
                getOrigIdentifierDomain().getIdentifierDomain().getIdentifierID() : 0);
        id.setNamespaceID(namespaceId);
        id.setUniversalID(universalId);
        id.setUniversalIdType(universalIdType);

        m_IdentifierDomain = new CIdentifierDomain(id);
        return true;
    }

    @Override
    protected void onOK()
    {
        if (insertIdentifierDomain())
            dispose();
        else
        {
            m_Warnings.setVisible(true);
            // Repacks so the dialog grows to fit the warning that just became visible.
            pack();
        }
    }

    @Override
    protected int getHelpCode()
    {
        return 0;
    }

}
