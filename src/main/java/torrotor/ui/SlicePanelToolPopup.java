package torrotor.ui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.LinkedList;

import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.EventListenerList;

import torrotor.res.ResImg3D;

/**
 * The settings of one slice view offered in the tool popup: the slice thickness (mm, in steps of
 * the voxel size) and the rendering mode of the slab. A change is reported to the listeners as an
 * ActionEvent with id 1 (thickness) or 2 (rendering mode).
 */
public class SlicePanelToolPopup
{
	public static final int THICKNESS_CHANGED = 1;
	public static final int RENDER_MODE_CHANGED = 2;

	private final EventListenerList m_Listeners = new EventListenerList();
	/**
	 * The range is 0 to 100 mm. The step is 0.1 until setPixelSize sets the voxel size.
	 */
	private final SpinnerNumberModel m_ThicknessModel = new SpinnerNumberModel(0.0, 0.0, 100.0, 0.1);
	private final JSpinner m_Thickness = new JSpinner(m_ThicknessModel);
	private final JComboBox<String> m_RenderMode = new JComboBox<String>(RenderMode.getStringsForPanorama());
	private double m_PixelSize = 0.1;
	/**
	 * Set while a setter changes a control, so programmatic changes raise no events.
	 */
	private boolean m_Updating = false;

	public SlicePanelToolPopup()
	{
		m_Thickness.setPreferredSize(new Dimension(70, 24));
		m_Thickness.setEditor(new JSpinner.NumberEditor(m_Thickness, "0.0"));
		m_Thickness.addChangeListener(e -> {
			if (!m_Updating)
				fire(THICKNESS_CHANGED);
		});
		m_RenderMode.addActionListener(e -> {
			if (!m_Updating)
				fire(RENDER_MODE_CHANGED);
		});
	}

	public void addActionListener(ActionListener l)
	{
		m_Listeners.add(ActionListener.class, l);
	}

	public void removeActionListener(ActionListener l)
	{
		m_Listeners.remove(ActionListener.class, l);
	}

	private void fire(int id)
	{
		// The action command matches the id: "thickness" for 1, "rendermode" for 2.
		ActionEvent e = new ActionEvent(this, id, id == THICKNESS_CHANGED ? "thickness" : "rendermode");
		for (ActionListener l : m_Listeners.getListeners(ActionListener.class))
			l.actionPerformed(e);
	}

	/** Voxel size in mm: the thickness steps by it. */
	public void setPixelSize(double pixelSize)
	{
		// Zero or negative sizes are ignored, and the previous step stays.
		if (pixelSize > 0)
		{
			m_PixelSize = pixelSize;
			m_ThicknessModel.setStepSize(pixelSize);
		}
	}

	public double getPixelSize()
	{
		return m_PixelSize;
	}

	/** Thickness in mm. */
	public double getThickness()
	{
		return ((Number) m_ThicknessModel.getValue()).doubleValue();
	}

	public void setThickness(double thickness)
	{
		m_Updating = true;
		// Clamped to the model's 0 to 100 range; for example, 150 becomes 100.
		m_ThicknessModel.setValue(Math.max(0.0, Math.min(100.0, thickness)));
		m_Updating = false;
	}

	public RenderMode getRenderMode()
	{
		return RenderMode.fromIndex(m_RenderMode.getSelectedIndex());
	}

	public void setRenderMode(RenderMode mode)
	{
		m_Updating = true;
		// The combo index is taken as the ordinal here and read back through RenderMode.fromIndex.
		// Null selects the first entry.
		m_RenderMode.setSelectedIndex(mode == null ? 0 : mode.ordinal());
		m_Updating = false;
	}

	/** Title and controls for the tool popup. */
	public LinkedList<Object> getPopupMenuButtons()
	{
		LinkedList<Object> l = new LinkedList<Object>();
		// The title shows the thickness when the list is built, e.g. 2.0 becomes "2.0 mm". It does
		// not follow later changes.
		l.add(new DecimalFormat("0.0").format(getThickness()) + " mm");
		l.add(m_Thickness);
		l.add(m_RenderMode);
		return l;
	}
}
