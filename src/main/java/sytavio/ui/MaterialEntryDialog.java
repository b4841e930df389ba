/*
 * Edit form for a Material. The constructor builds one labelled text row per field through
 * createTextField, which records each label in m_Comps, and then align gives all labels one width
 * before pack. showDialog copies the material into the fields and shows the dialog. After
 * setVisible returns, it reads m_OK, which onOK and onCancel set before hiding. Only when m_OK is
 * true are the field texts written back into the same Material object.
 */
package sytavio.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import belsatec.uikit.RxDialog;
import belsatec.uikit.RxTextField;

import sytavio.auxs.AuxStuff;

import evronia.typesg.Material;

public class MaterialEntryDialog extends RxDialog
{
	/**
	 * Holds only the row labels, so align widens labels and never the text fields.
	 */
	private LinkedList<Component> m_Comps = new LinkedList<Component>();//for alignment
	private RxTextField m_Name;
	private RxTextField m_Brand;
	private RxTextField m_UnitVolume;
	private RxTextField m_BarCode;
	private RxTextField m_BarCodeParser;
	private RxTextField m_LotParser;
	private RxTextField m_DatasheetURL;
	private boolean m_OK;
	
	
	/**
	 * Finds the widest preferred label width, then pins each label's minimum, preferred and
	 * maximum size to it while keeping the label's own height; labels 30 and 95 pixels wide both
	 * become 95.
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
	
	/**
	 * Adds a right-aligned label and a text field as one horizontal row to container, and returns
	 * the field limited to max characters; numeric rows use the two-argument RxTextField
	 * constructor.
	 */
	@SuppressWarnings("hiding")
	public RxTextField createTextField(JPanel container, String label, int n
		, int max, boolean numeric)
	{
		JPanel p = AuxStuff.createHorizontalBox();
		JLabel l;
		p.add(l = new JLabel(label));
		m_Comps.add(l);
		l.setHorizontalAlignment(SwingConstants.RIGHT);
		RxTextField f;
		if (numeric)
			p.add(f = new RxTextField(n, 4));
		else	
			p.add(f = new RxTextField(n));
		container.add(p);
		f.setMaxLength(max);
		return f;
	}
	
	public MaterialEntryDialog(Frame owner)
	{
		super(owner, "Material Entry", true, true);
		 JPanel top = AuxStuff.createVerticalBox();
		 getContentPane().add(top);	
		
		m_Name = createTextField(top,"Name", 20, 99, false);
		top.add(Box.createVerticalStrut(4));
		m_Brand = createTextField(top,"Brand", 20, 99, false);
		top.add(Box.createVerticalStrut(4));
		m_UnitVolume = createTextField(top,"Unit Volume", 20, 99, true);
		top.add(Box.createVerticalStrut(4));
		m_BarCode = createTextField(top,"Bar Code", 80, 99, false);
		top.add(Box.createVerticalStrut(4));
		m_BarCodeParser = createTextField(top,"Bar Code Parser", 40, 99, false);
		top.add(Box.createVerticalStrut(4));
		m_LotParser = createTextField(top,"Batch/Lot Parser", 40, 99, false);
		top.add(Box.createVerticalStrut(8));
		m_DatasheetURL = createTextField(top,"Datasheet URL", 80, 499, false);
		top.add(Box.createVerticalStrut(8));
		addOkCancelPanel();
		// Must run after every createTextField call, or labels added later would miss the common
		// width, and before pack so that the pinned sizes are used.
		align();
				
		pack();
	}

	/**
	 * The object <code>m</code> is filled 
	 * with data from the dialog fields if the dialog is 
	 * exited with the OK button.
	 */
	public boolean showDialog(Material m)
	{
		m_Name.setText(m.getProductName());
		m_Brand.setText(m.getBrand());
		m_BarCode.setText(m.getBarCode());
		m_BarCodeParser.setText(m.getBarCodeParser());
		m_LotParser.setText(m.getLotParser());
		m_DatasheetURL.setText(m.getDatasheetUrl());
		// A unit volume of 0 is shown as an empty field, so 0 shows "" and 250 shows "250".
		m_UnitVolume.setText(new Integer(0).equals(m.getUnitVolume())?"":String.valueOf(m.getUnitVolume()));
				
		setVisible(true);
		
		// On cancel, m is left untouched; text in the unit volume field that Integer.valueOf
		// cannot parse throws only after the six other setters have already changed m.
		if (m_OK)
		{
			m.setProductName(m_Name.getText());
			m.setBrand(m_Brand.getText());
			m.setBarCode(m_BarCode.getText());
			m.setBarCodeParser(m_BarCodeParser.getText());
			m.setLotParser(m_LotParser.getText());
			m.setDatasheetUrl(m_DatasheetURL.getText());
			//an empty field stands for a unit volume of 0
			m.setUnitVolume(m_UnitVolume.getText().isEmpty() ? 0 : Integer.valueOf(m_UnitVolume.getText()));
		}
		
		return m_OK;
	}
	
	@Override
	public void onOK()
	{
		m_OK = true;
		setVisible(false);	
	}

	@Override
	public void onCancel()
	{
		m_OK = false;
		setVisible(false);	
	}

	@Override
	protected int getHelpCode()
	{
		return 931;
	}

}
