package renvitec.admin;

import java.awt.Component;
import java.awt.Dialog;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;

import belsatec.res.AdmText;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;

import ralradex.res.RxText;

import sellemex.types.CImage;
import sellemex.types.CTemplateImage;

/**
 * Edits one image slot of a study template: its image type, exposure order (1 to the number of
 * slots), orientation and whether the slot is void. The changes are written into the given
 * CTemplateImage on OK; the template editor then keeps the exposure orders unique.
 */
@SuppressWarnings("serial")
public class TemplateParamDlg extends RxDialog
{
	/**
	 * Image types 1 to 4 in the type combo's order.
	 */
	private static final int[] IMAGE_TYPES = { CImage.TYPE_PAN, CImage.TYPE_CEPH, CImage.TYPE_INTRA, CImage.TYPE_PHOTO };
	private static final int[] ORIENTATIONS = { CTemplateImage.OR_RIGHT, CTemplateImage.OR_TOP,
			CTemplateImage.OR_LEFT, CTemplateImage.OR_BOTTOM };

	private CTemplateImage m_CTImage;
	private JComboBox<String> m_TypeCombo;
	private JComboBox<Integer> m_OrderCombo;
	private JComboBox<String> m_OrientationCombo;
	private JCheckBox m_VoidBox;

	public TemplateParamDlg(Dialog owner, Component source, CTemplateImage ctimage, int imageCount)
	{
		super(owner, AdmText.L_TEMPLATE_PARAM_DLG_TITLE, true, true);
		m_CTImage = ctimage;

		m_TypeCombo = new JComboBox<String>(new String[] { RxText.L_PANO, RxText.L_CEPH, RxText.L_INTRA, RxText.L_PHOTO });
		for (int i = 0; i < IMAGE_TYPES.length; i++) {
			if (IMAGE_TYPES[i] == ctimage.getImageType())
				m_TypeCombo.setSelectedIndex(i);
		}
		m_OrderCombo = new JComboBox<Integer>();
		for (int n = 1; n <= Math.max(imageCount, ctimage.getExposureOrder()); n++) {
			m_OrderCombo.addItem(n);
		}
		m_OrderCombo.setSelectedItem(ctimage.getExposureOrder());
		m_OrientationCombo = new JComboBox<String>(new String[] { "0", "90", "180", "270" });
		for (int i = 0; i < ORIENTATIONS.length; i++) {
			if (ORIENTATIONS[i] == ctimage.getOrientation())
				m_OrientationCombo.setSelectedIndex(i);
		}
		m_VoidBox = new JCheckBox(AdmText.L_VOID, ctimage.isVoid());

		String[] labels = { RxText.L_IMAGE_TYPE, AdmText.L_EXPOSURE_ORDER, AdmText.L_ORIENTATION };
		JComponent[] fields = { m_TypeCombo, m_OrderCombo, m_OrientationCombo };
		add(PanelFactory.createInputPanel(labels, fields, null));
		add(m_VoidBox);
		addOkCancelPanel();
		pack();
		if (source != null)
			setLocationRelativeTo(source);
	}

	@Override
	protected void onOK()
	{
		m_CTImage.setImageType(IMAGE_TYPES[m_TypeCombo.getSelectedIndex()]);
		m_CTImage.setExposureOrder((Integer) m_OrderCombo.getSelectedItem());
		m_CTImage.getTemplateImage().setOrientation(ORIENTATIONS[m_OrientationCombo.getSelectedIndex()]);
		m_CTImage.getTemplateImage().setIsVoid(m_VoidBox.isSelected() ? 1 : 0);
		m_ReturnValue = IDOK;
		dispose();
	}

	@Override
	protected int getHelpCode()
	{
		return 920;
	}
}
