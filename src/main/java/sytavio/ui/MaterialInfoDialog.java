/*
 * Read-only view of the material recorded on a dental note: its name, brand and lot appear in
 * non-editable fields, and a button opens the material's datasheet link. The constructor builds
 * the rows and aligns their labels the same way MaterialEntryDialog does. showDialog looks the
 * material up by the note's material ID, fills the fields, stores the link in m_DatasheetUrl for
 * the button's listener, and then shows the dialog. OK and Cancel both only hide it.
 */
package sytavio.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import sytavio.auxs.AuxStuff;
import sytavio.materials.MaterialsMgr;
import sytavio.notes.ADentalNote;

import ralradex.tools.RxLogWriter;

import evronia.typesg.Material;

public class MaterialInfoDialog extends RxDialog
{
	private DentalRecord m_DR;
	private LinkedList<Component> m_Comps = new LinkedList<Component>();//for alignment
	private JButton m_OpenDatasheetButton;
	private RxTextField m_NameField;
	private RxTextField m_BrandField;
	private RxTextField m_LotField;
	private String m_DatasheetUrl;
	
	/**
	 * Each row puts a 4-pixel gap between label and field and records the label for align; the
	 * returned field is set non-editable.
	 */
	@SuppressWarnings("hiding")
	public RxTextField createTextField(JPanel container, String label, int n)
	{
		JPanel p = AuxStuff.createHorizontalBox();
		JLabel l;
		p.add(l = new JLabel(label));
		p.add(Box.createHorizontalStrut(4));
		m_Comps.add(l);
		l.setHorizontalAlignment(SwingConstants.RIGHT);
		RxTextField f;
		p.add(f = new RxTextField(n));
		f.setEditable(false);
		container.add(p);
		return f;
	}

	public JButton createDatasheetButton(JPanel container)
	{
		JPanel p = AuxStuff.createHorizontalBox();
		JLabel l;
		p.add(l = new JLabel("Datasheet"));
		p.add(Box.createHorizontalStrut(4));
		m_Comps.add(l);
		l.setHorizontalAlignment(SwingConstants.RIGHT);
		p.add(m_OpenDatasheetButton = new JButton("OPEN IN BROWSER"));
		container.add(p);
		// The dialog hides only if displayURL returns normally; any exception is logged and the
		// dialog stays open.
		m_OpenDatasheetButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
	            try
	            {
	                BrowserLauncher.displayURL(m_DatasheetUrl);
					setVisible(false);
	            } catch (Exception ex) 
	            {
	                RxLogWriter.LOG.error(ex);
	            }

			}});

		return m_OpenDatasheetButton;
	}
	
	/**
	 * Every label takes the widest label's preferred width, with minimum, preferred and maximum
	 * size pinned to it.
	 */
	private void align()
	{
		int w = 0;
		for (Component c : m_Comps)
			w = Math.max(w, c.getPreferredSize().width);
		for (Component c : m_Comps)
		{			
			Dimension d;
			c.setMinimumSize(d = new Dimension(w, c.getPreferredSize().height));
			c.setPreferredSize(d);
			c.setMaximumSize(d);
		}
	}

	public MaterialInfoDialog(DentalRecord dr)
	{
		super(dr.getMainFrame(), "Material Info", true, true);
		m_DR = dr;
		 JPanel top = AuxStuff.createVerticalBox();
		 getContentPane().add(top);	
		m_NameField = createTextField(top, "Name", 50);
		m_BrandField = createTextField(top, "Brand", 50);
        m_LotField = createTextField(top, "Lot/Batch", 50);
		top.add(Box.createVerticalStrut(8));
		createDatasheetButton(top);		
		top.add(Box.createVerticalStrut(8));
		addOkCancelPanel();
		// Runs after createDatasheetButton so the Datasheet label is aligned with the three field
		// labels.
		align();
				
		pack();
	}

	public void showDialog(ADentalNote note)
	{
		Material m = MaterialsMgr.getMaterial(note.getMaterialID());
		m_NameField.setText(m.getProductName());
		m_BrandField.setText(m.getBrand());
		// A note with a null lot shows an empty field.
		m_LotField.setText(note.getMaterialLot() != null ? note.getMaterialLot() : "");
		m_DatasheetUrl = m.getDatasheetUrl();
		// A null or empty link disables the button, and the tooltip then adds the reason.
		boolean b = m_DatasheetUrl != null && m_DatasheetUrl.length() > 0;
		m_OpenDatasheetButton.setEnabled(b);		
		m_OpenDatasheetButton.setToolTipText("<html>Opens the Material Datasheet"
							+ (b ? "" : "<br>Disabled because a link to the Datasheet has <b>Not Been Entered</b>"
							+ "into the system.") + "</html>");
		setVisible(true);
	}
	
	@Override
	public void onOK()
	{
		setVisible(false);	
	}

	@Override
	public void onCancel()
	{
		setVisible(false);	
	}

	@Override
	protected int getHelpCode()
	{
		return 0;
	}

}
