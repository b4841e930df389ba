/*
 * Builds a dialog that shows rendering presets as thumbnail cells and applies the chosen one to
 * the image controller, the UI and the ray-tracing panel; it also has controls for preview, render
 * quality and background color. Presets live in the static presets vector, which every dialog
 * instance and every static caller share. readPresets fills that vector from the base proxy's
 * system files, and when the result is empty the constructor substitutes the nine built-in
 * presets. Selecting a cell calls setPreset. The add and delete buttons edit the vector, rebuild
 * the list through resetList and write everything back with updatePresets. Preset images are
 * matched to presets purely by list position, both when reading and when saving.
 */
package torrotor.renderer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import belsatec.imodule.IRxApplication;
import belsatec.res.AdmText;
import belsatec.res.img.ResImg;
import belsatec.tools.DbTools;
import belsatec.ui.QuickColorChooser;
import belsatec.uikit.LayoutTools;
import belsatec.uikit.PanelFactory;
import belsatec.uikit.RxDialog;
import belsatec.uikit.UITools;

import torrotor.module.ImageController;
import torrotor.res.ResImg3D;
import torrotor.ui.AbstractUI;

import cyrerex.LAFConstants;
import cyrerex.RomexisLookAndFeel;

import ralradex.tools.FileTools;
import ralradex.tools.RxLogWriter;
import ralradex.typesg.LocalSetting;

import sellemex.tools.Lut;

import valroro.pmdicom.StorageMsgIn;

public class RendOptions extends RxDialog {

	RendererPanelRT m_Panel;

	ImageController m_ImageController;

	AbstractUI m_UI;

	JList presetList;

	JScrollPane sp;

	int sbw, fh;

	Dimension d;

	IRxApplication m_App;

	/**
	 * Shared by all instances and static methods; readPresets and setPresets replace the whole
	 * vector, and edits only show after resetList builds a new JList over it.
	 */
	public static Vector<RendPreset> presets = new Vector<RendPreset>();

	/**
	 * Index into presets of the preset drawn with the default outline; it starts at 2 and is
	 * changed from the list's popup menu.
	 */
	public static int m_DefaultPreset = 2;

	/**
	 * Set when fetching the stored XML throws; updatePresets then writes nothing, so presets are
	 * not saved while the stored ones could not be fetched.
	 */
	private static boolean m_PresetsReadFailed = false;

	/**
	 * Display names for the nine built-in presets, at the same index as the modes of
	 * getBuildInPreset; getBuildInPresets reads exactly nine entries.
	 */
	public static String[] preset_names = { ResImg3D.L_REND_MODE_MIP, ResImg3D.L_REND_MODE_XRAY, ResImg3D.L_REND_MODE_XRAY_SHADED,
			ResImg3D.L_REND_MODE_COMBO, ResImg3D.L_REND_MODE_SHINY, ResImg3D.L_REND_MODE_SURFACE, ResImg3D.L_REND_MODE_BW_XRAY,
			ResImg3D.L_REND_MODE_SOFT_TISSUE, ResImg3D.L_REND_MODE_MIP_BW };

	/**
	 * Thumbnail resource names, one for each built-in preset name at the same index.
	 */
	public static String[] preset_images = { "i_rend_preset_0.png", "i_rend_preset_1.png", "i_rend_preset_2.png",
			"i_rend_preset_3.png", "i_rend_preset_4.png", "i_rend_preset_5.png", "i_rend_preset_6.png", "i_rend_preset_7.png", "i_rend_preset_6.png" };

	public RendOptions(IRxApplication app, RendererPanelRT panel, ImageController imageController, AbstractUI UI) {

		super(app.getMainFrame(), ResImg3D.L_RENDERING_OPT, false, false, true);

		m_Panel = panel;
		m_ImageController = imageController;
		m_UI = UI;

		m_App = app;

		JPanel buttonPanel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		buttonPanel.setOpaque(false);
		buttonPanel.setBackground(UITools.DEFAULT_BACKGROUND_COLOR);

		// Presets are loaded only while the shared vector is empty, so later dialogs reuse
		// whatever the first one read or edited.
		if(presets==null || presets.size()<1) {
			readPresets(m_App);
		}

	    RxLogWriter.LOG.debug("RendOptions:read:"+presets.size()+" presets");

	    // An empty result falls back to the built-in presets, whether nothing was stored or
	    // reading failed; they are not written back here.
	    if(presets.isEmpty()) {
	    	presets = getBuildInPresets(preset_names, preset_images);
	    }

		presetList = new JList(presets);

		sp = new JScrollPane(presetList);

		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		sp.setOpaque(false);
		sp.getViewport().setOpaque(false);
		presetList.setOpaque(false);

		sp.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		sp.getViewport().setBorder(null);

		// Fixed 110 by 320 viewport; the cell size set in addListRendererAndSelectionListener is
		// derived from this width minus the scroll bar width.
		d = new Dimension(110, 320);

		sp.setMinimumSize(d);
		sp.setPreferredSize(d);
		sp.setMaximumSize(d);
		sp.setSize(d);
		sp.setAlignmentX(Component.LEFT_ALIGNMENT);
		sp.setAlignmentY(Component.TOP_ALIGNMENT);

		sp.getVerticalScrollBar().putClientProperty("Romexis.ScrollBarBlack", Boolean.TRUE);

		// sbw and fh must be set before addListRendererAndSelectionListener, which sizes the cells
		// from them.
		sbw = sp.getVerticalScrollBar().getPreferredSize().width;

		fh = RomexisLookAndFeel.getFont().getSize();

		sp.getVerticalScrollBar().setBlockIncrement(presetList.getFixedCellHeight() / 3);

		addListRendererAndSelectionListener();

		JPanel addPanel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		addPanel.setOpaque(false);

		JButton addButton = new JButton(ResImg.L_PRINT_EDITOR_CONTENT_ADD);
		addButton.setOpaque(false);
		PanelFactory.createRoundShadedBorder(addButton);
		JButton delButton = new JButton(ResImg.L_PRINT_EDITOR_CONTENT_DEL);
		delButton.setOpaque(false);
		PanelFactory.createRoundShadedBorder(delButton);

		addPanel.add(Box.createHorizontalGlue());
		addPanel.add(addButton);
		addPanel.add(Box.createHorizontalStrut(4));
		addPanel.add(delButton);
		addPanel.add(Box.createHorizontalGlue());

		JPanel options_panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		options_panel.setOpaque(false);
		PanelFactory.setTitleBorder(options_panel, "Options");

		final JCheckBox usePreview = new JCheckBox("Preview");
		// The checkbox writes m_DoPreview straight into the ray-tracing panel and does not call
		// updateRaytracing.
		usePreview.setSelected(m_Panel.getRayTracingPanel().m_DoPreview);
		PanelFactory.setDockedLookAndFeel(usePreview);

		usePreview.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				m_Panel.getRayTracingPanel().m_DoPreview = usePreview.isSelected();
			}
		});

		String[] quality_vals = new String[] { AdmText.L_LOW, AdmText.L_NORMAL, AdmText.L_HIGH, AdmText.L_VERY_HIGH };

		final JComboBox quality = new JComboBox(quality_vals);

		// A stored quality outside the four combo entries leaves the combo on its first item;
		// m_RendQual itself only changes when the user picks an entry.
		int q = m_Panel.getRayTracingPanel().m_RendQual;

		if (q >= 0 && q < quality.getItemCount()) {
			quality.setSelectedIndex(q);
		}

		quality.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				m_Panel.getRayTracingPanel().m_RendQual = quality.getSelectedIndex();

				// lowest quality renders without preview pass
				if (m_Panel.getRayTracingPanel().m_RendQual == 0) {
					m_Panel.getRayTracingPanel().m_DoPreview = false;
					m_Panel.getRayTracingPanel().m_Divisor = 1;
				} else {
					// Higher qualities use divisor 2 and take the preview flag from the checkbox
					// again, so the preview switched off at quality 0 returns when the user moves
					// back up with the box ticked.
					m_Panel.getRayTracingPanel().m_DoPreview = usePreview.isSelected();
					m_Panel.getRayTracingPanel().m_Divisor = 2;
				}

				m_Panel.updateRaytracing();
			}
		});

		PanelFactory.setDockedLookAndFeel(quality);

		usePreview.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
		quality.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));

		LayoutTools.makeSameSize(new JComponent[] { quality, addPanel }, (short) 1);

		quality.setAlignmentX(Component.LEFT_ALIGNMENT);

		JPanel preview_bg_panel = PanelFactory.createEmptyPanel(BoxLayout.X_AXIS);
		preview_bg_panel.setOpaque(false);

		preview_bg_panel.add(usePreview);

		// Background swatch: it paints nothing while m_Background is null, and otherwise paints a
		// fade image sized to the panel's current width and height.
		class BGImagePanel extends JPanel {
			BGImagePanel() {
				setOpaque(false);
			}

			Color m_Background;

			public void paintComponent(Graphics g) {
				RxLogWriter.LOG.debug("BGImagePanel:background:" + m_Background);
				if (m_Background == null) {
					return;
				}

				BufferedImage fadebi = QuickColorChooser.getFadeBackground(m_Background, getWidth(), getHeight());
				g.drawImage(fadebi, 0, 0, null);
			}
		}

		final BGImagePanel bgcolor = new BGImagePanel();
		bgcolor.m_Background = m_Panel.getRayTracingPanel().m_BGColor;
		bgcolor.setSize(new Dimension(40, 40));
		bgcolor.setBackground(Color.BLACK);
		bgcolor.setBorder(BorderFactory.createLineBorder(Color.WHITE, 1));

		preview_bg_panel.add(new JLabel(ResImg.L_PRINT_EDITOR_BACKGROUND_SHORT + " "));

		PanelFactory.setDockedLookAndFeel(preview_bg_panel);
		preview_bg_panel.add(bgcolor);

		bgcolor.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent me) {
				// A null result leaves the render color, the swatch and the render unchanged.
				Color c = new QuickColorChooser(RendOptions.this, bgcolor, m_Panel.getRayTracingPanel().m_BGColor, false, 4)
						.getColor();
				if (c == null) {
					return;
				}
				m_Panel.getRayTracingPanel().m_BGColor = c;
				bgcolor.m_Background = c;
				bgcolor.repaint();
				m_Panel.updateRaytracing();
			}
		});

		options_panel.add(preview_bg_panel);
		options_panel.add(Box.createVerticalStrut(4));
		options_panel.add(quality);

		JPanel presets_panel = PanelFactory.createEmptyPanel(BoxLayout.Y_AXIS);
		presets_panel.setOpaque(false);
		PanelFactory.setTitleBorder(presets_panel, "Presets");

		presets_panel.add(sp);
		presets_panel.add(Box.createVerticalStrut(4));
		presets_panel.add(addPanel);

		m_OutermostPanel.add(presets_panel);
		m_OutermostPanel.add(Box.createVerticalStrut(4));
		m_OutermostPanel.add(options_panel);
		m_OutermostPanel.add(Box.createVerticalStrut(8));

		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				onAddPreset();
			}
		});
		delButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				onDeletePreset();
			}
		});

		// Button height is the font size plus 10 pixels, e.g. 22 for a 12-point font.
		Dimension bdim = new Dimension(delButton.getMinimumSize().width, delButton.getFont().getSize() + 10);
		delButton.setPreferredSize(bdim);

		BorderFactory.createLineBorder(Color.BLACK, 1);
		BorderFactory.createLineBorder(UITools.DEFAULT_BACKGROUND_COLOR, 1);

		pack();

	}

	/**
	 * Configures the current presetList with its fixed cell size, thumbnail renderer, selection
	 * handler and popup menu; resetList calls it again for every new JList, so each list gets its
	 * own renderer and image cache.
	 */
	private void addListRendererAndSelectionListener() {
		// Example: a 110 wide viewport and a 15 pixel scroll bar give cells 95 wide, and with a
		// 12-point font 107 high, leaving fh pixels under the square thumbnail for the name.
		presetList.setFixedCellWidth(d.width - (sbw));

		presetList.setFixedCellHeight((d.width - (sbw)) + (fh));

		ListCellRenderer lcr = new DefaultListCellRenderer() {
			// thumbnail with name is drawn once per preset and reused
			Hashtable<RendPreset, BufferedImage> imagecache = new Hashtable<RendPreset, BufferedImage>();

			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

				Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

				if (!(value instanceof RendPreset)) {
					return c;
				}

				final RendPreset rp = (RendPreset) value;

				final boolean is = isSelected;
				// The default is recognised by list index, so after an add or delete it follows
				// the position, not the preset object.
				final boolean de = index == m_DefaultPreset;

				// Each call returns a new panel whose paint draws the cached thumbnail and then a
				// selection or default outline on top, so outlines never go into the cache.
				JPanel h = new JPanel() {
					public void paint(Graphics g) {

						int w = presetList.getFixedCellWidth();

						// The scroll bar width is taken off once more here, e.g. 95 - 15 = 80, and
						// h adds the font height below the image area.
						w -= sbw;

						int h = w + fh;

						BufferedImage cached = imagecache.get(rp);

						// Built on the first paint at the panel's current size; later paints of
						// the same preset reuse it until resetList installs a new renderer with an
						// empty cache.
						if (cached == null) {
							cached = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
							imagecache.put(rp, cached);

							Graphics cg = cached.createGraphics();

							((Graphics2D) cg).setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
							((Graphics2D) cg).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
							((Graphics2D) cg).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RomexisLookAndFeel.getTextAntialias());

							cg.setColor(Color.BLACK);
							// Black rounded backing at (5,5) of size w-6 by h-fh-6; the image then
							// goes at (2,2) with size w-9 by h-fh-9, e.g. 71 by 71 for w = 80.
							cg.fillRoundRect(5, 5, (w - 5) - 1, (h - fh - 5) - 1, 16, 16);

							cg.drawImage(rp.bi, 2, 2, (w - 5) - 4, (h - 5 - 4) - fh, null);

							cg.setColor(Color.DARK_GRAY);
							((Graphics2D) cg).setStroke(new BasicStroke(3));
							cg.drawRoundRect(1, 1, (w - 5) - 2, (h - fh - 5) - 2, 10, 10);

							cg.setColor(Color.WHITE);

							cg.setFont(RomexisLookAndFeel.getFont().deriveFont((float) (RomexisLookAndFeel.getFontSize() - 1)));
							Rectangle2D rr = ((Graphics2D) cg).getFontMetrics().getStringBounds(rp.m_Name, cg);

							// The name is centred over the w-5 image width, with its baseline at y
							// = h.
							cg.drawString(rp.m_Name, (int) (((w - 5) - rr.getWidth()) / 2), h);
						}

						g.drawImage(cached, 0, 0, null);

						// An unselected default gets a blue outline; a selected cell gets white if
						// it is also the default, otherwise light gray.
						if (!is && de) {
							((Graphics2D) g).setStroke(new BasicStroke(3));
							g.setColor(LAFConstants.TAB_BLUE);
							g.drawRoundRect(1, 1, (w - 5) - 2, (h - fh - 5) - 2, 10, 10);
						}

						if (is) {
							((Graphics2D) g).setStroke(new BasicStroke(3));
							g.setColor(de ? Color.WHITE : Color.LIGHT_GRAY);
							g.drawRoundRect(1, 1, (w - 5) - 2, (h - fh - 5) - 2, 10, 10);
						}
					}
				};

				// The returned panel is as tall as it is wide plus fh, sized from the scroll
				// pane's preferred width minus the scroll bar's current width.
				int pw = sp.getPreferredSize().width - sp.getVerticalScrollBar().getWidth();
				int ph = pw + fh;
				Dimension d = new Dimension(pw, ph);
				h.setSize(d);
				h.setMinimumSize(d);
				h.setPreferredSize(d);
				h.setMaximumSize(d);

				return h;
			}
		};

		presetList.setCellRenderer(lcr);

		presetList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// A preset is applied on every selection change; there is no separate confirm
				// step.
				Object o = presetList.getSelectedValue();
				if (o == null || !(o instanceof RendPreset)) {
					return;
				}

				RendPreset rp = (RendPreset) o;

				setPreset(m_UI, m_ImageController, m_Panel, rp);

			}
		});

		presetList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent me) {
				// The popup check runs on click, press and release because platforms differ in
				// which mouse event reports isPopupTrigger.
				if (me.isPopupTrigger()) {
					popup(me);
				}
			}

			public void mousePressed(MouseEvent me) {
				if (me.isPopupTrigger()) {
					popup(me);
				}
			}

			public void mouseReleased(MouseEvent me) {
				if (me.isPopupTrigger()) {
					popup(me);
				}
			}

			private void popup(MouseEvent me) {

				// The menu acts on the current selection, not on the row under the pointer.
				Object o = presetList.getSelectedValue();
				if (o == null || !(o instanceof RendPreset)) {
					return;
				}

				JPopupMenu def = new JPopupMenu();

				JMenuItem setas = new JMenuItem(ResImg3D.L_SET_AS_DEFAULT_PRESET);
				
				setas.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent ae) {
						LocalSetting ns = new LocalSetting();
						// The selected index is stored as a workstation setting; if the update
						// throws, the error is logged and m_DefaultPreset is still changed in
						// memory.
						ns.setIntValue(presetList.getSelectedIndex());
						ns.setUpdatedBy(m_App.getCurrentUser().getPersonID());
						try {
							DbTools.updateSetting(m_App.getBaseProxy(), m_App.getLocalSettings(), 63, m_App.getClientWorkstation().getDeviceID(), ns);
						}catch(Exception ex) {
							RxLogWriter.LOG.error(ex);
						}
						RendOptions.m_DefaultPreset = presetList.getSelectedIndex();
					}
				});

				def.add(setas);

				def.show(presetList, me.getX(), me.getY());

			}
		});

	}

	/**
	 * Builds the nine built-in presets in mode order 0 to 8. With null names each preset gets a
	 * Preset_<i> name and no image; otherwise the image at the same index is copied in, and a
	 * failed load falls back to the no-preview icon.
	 */
	public static Vector<RendPreset> getBuildInPresets(String[] preset_names, String[] preset_images) {
		Vector<RendPreset> buildInSet = new Vector<RendPreset>();

		for (int i = 0; i < 9; i++) {

			RendPreset rp = getBuildInPreset(i);

			rp.m_Name = preset_names==null ? String.format("Preset_%d", i) : preset_names[i];

			if(preset_names!=null) {
				BufferedImage stored = null;

				try {

					ImageIcon icon = ResImg3D.loadIcon(preset_images[i]);
					// Drawing the icon into a new TYPE_INT_ARGB image yields a BufferedImage
					// whatever form the icon's image has.
					stored = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);

					Graphics2D g2 = stored.createGraphics();

					g2.drawImage(icon.getImage(), 0, 0, null);

					g2.dispose();
				} catch (Exception ex) {
					RxLogWriter.LOG.error(ex);
				}

				if (stored != null) {
					rp.bi = stored;
				} else {
					ImageIcon noPreviewImage = ResImg.loadIcon("icon_no_preview.png");
					rp.bi = new BufferedImage(noPreviewImage.getIconWidth(), noPreviewImage.getIconHeight(), BufferedImage.TYPE_INT_ARGB);

					Graphics2D g2 = rp.bi.createGraphics();

					g2.drawImage(noPreviewImage.getImage(), 0, 0, null);

					g2.dispose();
				}
			}

			buildInSet.add(rp);
		}

		return buildInSet;
	}

	/**
	 * Returns the parameter set for a built-in mode. Fields a case does not assign keep the
	 * defaults of a new RendPreset, and a mode outside 0 to 8 returns one unchanged. Presets can
	 * share a render mode: 6 renders with mode 1 and 8 with mode 0.
	 */
	public static RendPreset getBuildInPreset(int mode) {

		RendPreset rp = new RendPreset();

		switch (mode) {
		case 0:
			rp.mode = 0;
			rp.transparency = 0;
			rp.threshold = 50;
			rp.gamma = 0.65;
			rp.brightness = 1800;
			rp.contrast = 3500;
			break;

		case 1:
			rp.mode = 1;
			rp.transparency = 4;
			rp.threshold = 1100;
			rp.brightness = 2050;
			rp.contrast = 2000;

			break;
		case 2:

			rp.mode = 2;
			rp.transparency = 2;
			rp.smoothing = true;
			rp.brightness = 2200;
			rp.contrast = 2000;
			break;

		case 3:

			rp.mode = 3;
			rp.transparency = 1;
			rp.threshold = 1500;
			rp.brightness = 2500;

			break;

		case 4:

			rp.mode = 4;
			rp.transparency = 1;
			rp.threshold = 1500;
			rp.brightness = 2500;

			break;

		case 5:

			rp.mode = 5;
			rp.transparency = 0;
			rp.threshold = 1500;
			rp.brightness = 2500;

			break;

		case 6:

			rp.mode = 1;
			rp.transparency = 5;
			rp.gamma = 0.85;
			rp.threshold = 1100;
			rp.brightness = 2050;
			rp.contrast = 2000;
			// Four transfer points at x 0, 0.2, 0.5 and 1, all with y 10, paired with a
			// black-to-white ramp in equal thirds.
			rp.pointArray = new Point2D[] { new Point2D.Double(0, 10), new Point2D.Double(0.2, 10), new Point2D.Double(0.5, 10),
					new Point2D.Double(1, 10) };

			rp.colorArray = new Color[] { new Color(0f, 0f, 0f), new Color(0.33f, 0.33f, 0.33f), new Color(0.66f, 0.66f, 0.66f),
					new Color(1f, 1f, 1f) };

			break;

		case 7:

			rp.mode = 2;
			rp.transparency = 2;
			rp.gamma = 0.9;
			rp.threshold = 250;

			rp.brightness = 1100;
			rp.contrast = 1800;

			rp.smoothing = true;
			rp.pointArray = new Point2D[] { new Point2D.Double(0, 10), new Point2D.Double(0.2, 10), new Point2D.Double(0.5, 10),
					new Point2D.Double(0.8, 10) };

			// Same point scheme but ending at 0.8, with colors running from dark red through brown
			// and tan to near white.
			rp.colorArray = new Color[] { new Color(20, 0, 0), new Color(136, 52, 38), new Color(186, 167, 103), new Color(255, 255, 250) };

			break;

		case 8:

			// Same parameters as preset 0, plus the grayscale ramp of preset 6.
			rp.mode = 0;
			rp.transparency = 0;
			rp.threshold = 50;
			rp.gamma = 0.65;
			rp.brightness = 1800;
			rp.contrast = 3500;

			rp.pointArray = new Point2D[] { new Point2D.Double(0, 10), new Point2D.Double(0.2, 10), new Point2D.Double(0.5, 10),
					new Point2D.Double(1, 10) };

			rp.colorArray = new Color[] { new Color(0f, 0f, 0f), new Color(0.33f, 0.33f, 0.33f), new Color(0.66f, 0.66f, 0.66f),
					new Color(1f, 1f, 1f) };

		}

		return rp;
	}

	/**
	 * Pushes a preset into the controller, the UI and the panel, with threshold and transparency
	 * going to index 0 only. Pseudo points and colors reach the image only while one is available,
	 * and the lookup table is rebuilt whenever colorArray is set. The mode is set after the other
	 * values, and the UI refresh and panel.update come last, so they see the final values.
	 */
	public static void setPreset(AbstractUI UI, ImageController imageController, RendererPanelRT panel, RendPreset rp) {
		UI.setRendSettingsComboIndex(0);

		imageController.setRendBrightness(rp.brightness);
		imageController.setRendContrast(rp.contrast);
		imageController.setRendGamma(rp.gamma);

		imageController.setRendThreshold(0, rp.threshold);
		imageController.setRendTransparency(0, rp.transparency);

		UI.setRendSmoothing(rp.smoothing);

		// 256-entry table filled by Lut.calculatePseudoLUT from the points and colors; a preset
		// without colors leaves the panel's current table in place.
		int colorLookup[] = new int[256];

		if (rp.colorArray != null && imageController.imageAvailable()) {
			imageController.getCImage().setPseudoColors(rp.colorArray);
		}

		if (rp.pointArray != null && imageController.imageAvailable()) {
			imageController.getCImage().setPseudoPoints(rp.pointArray);
		}

		if (rp.colorArray != null) {
			Lut.calculatePseudoLUT(colorLookup, rp.pointArray, rp.colorArray);
			panel.setColorLookupTable(colorLookup);
		}

		imageController.setRendMode(rp.mode);

		UI.updateRendValues();
		UI.updateRendSliderValues();

		panel.update();
	}

	public void onCancel() {
		dispose();
	}

	protected int getHelpCode() {
		return 0;
	}

	/**
	 * Built-in presets are not removed; an information dialog is shown instead. A removal rebuilds
	 * the list and saves the whole vector, which renumbers the image files from 0.
	 */
	public void onDeletePreset() {
		Object o = presetList.getSelectedValue();
		if (o == null || !(o instanceof RendPreset)) {
			return;
		}
		RendPreset rp = (RendPreset) o;

		if (rp.builtin) {
			JOptionPane.showMessageDialog(this, null, ResImg3D.E_DELETE_BUILTIN_PRESET, JOptionPane.INFORMATION_MESSAGE);
			return;
		}

		presets.remove(rp);
		resetList();

		updatePresets(presets);
	}

	public void onOK() {
		dispose();
	}

	/**
	 * Prompts for a name; cancelling returns null and adds nothing, while an empty entry is
	 * accepted as a name.
	 */
	public void onAddPreset() {
		String[] vals = null;
		String inputs = new String();

		Object input = JOptionPane.showInputDialog(null, ResImg3D.L_ENTER_NAME_FOR_PRESET, ResImg3D.L_ADD_NEW_PRESET,
				JOptionPane.PLAIN_MESSAGE, null, vals, inputs);

		if (input != null) {
			RendPreset newrp = new RendPreset();
			newrp.m_Name = (String) input;

			// The thumbnail is the panel's current image, and a non-square one is cropped from the
			// top left to the shorter side, e.g. 800 by 600 becomes 600 by 600 at (0,0).
			BufferedImage bi = m_Panel.getImage(false);

			if (bi.getWidth() != bi.getHeight()) {
				int min = bi.getWidth() < bi.getHeight() ? bi.getWidth() : bi.getHeight();
				bi = bi.getSubimage(0, 0, min, min);
			}

			newrp.bi = bi;

			// Every rendering value comes from the controller's current state, with threshold and
			// transparency from index 0, matching what setPreset writes.
			newrp.mode = m_ImageController.getRendMode();
			newrp.brightness = m_ImageController.getRendBrightness();
			newrp.contrast = m_ImageController.getRendContrast();
			newrp.gamma = m_ImageController.getRendGamma();
			newrp.threshold = m_ImageController.getRendThreshold(0);
			newrp.transparency = m_ImageController.getRendTransparency(0);

			newrp.builtin = false;

			newrp.pointArray = m_ImageController.getCImage().getPseudoPoints();
			newrp.colorArray = m_ImageController.getCImage().getPseudoColors();

			// Only the x coordinates are kept in points; readPresets rebuilds pointArray from them
			// with y fixed at 10, the same y every built-in preset uses.
			if (newrp.pointArray != null) {
				newrp.points = new double[newrp.pointArray.length];
				int c = 0;
				for (Point2D p : newrp.pointArray) {
					newrp.points[c] = p.getX();
					c++;
				}
			}

			// The new preset goes at the end of the list, which is where resetList scrolls to.
			presets.add(newrp);

			resetList();

			updatePresets(presets);
		}
	}

	/**
	 * Replaces the JList instead of updating its model, then attaches sizing, renderer and
	 * listeners again; the fresh renderer starts with an empty thumbnail cache.
	 */
	private void resetList() {
		presetList = new JList(presets);
		sp.getViewport().setView(presetList);
		sp.getViewport().setOpaque(false);

		presetList.setOpaque(false);

		addListRendererAndSelectionListener();

		// Scrolling waits until the new view has been laid out, so the preferred height counts
		// every cell.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				sp.getViewport().setViewPosition(new Point(0, presetList.getPreferredSize().height));
			}
		});

	}

	public static Vector<RendPreset> getPresets() {
		return presets;
	}

	public static void setPresets(Vector<RendPreset> presets_in) {
		presets = presets_in;
	}

	/**
	 * Returns null when m_DefaultPreset is not below the size, e.g. index 2 with only two presets
	 * loaded.
	 */
	public static RendPreset getDefaultPreset() {
		if (presets != null && m_DefaultPreset < presets.size()) {
			return presets.get(m_DefaultPreset);
		}
		return null;
	}

	/**
	 * Fetches the presets XML, then one PNG per decoded preset by position (rend_preset_0.png,
	 * rend_preset_1.png, and so on). The shared vector is always replaced with the result, which
	 * is empty if nothing could be fetched or decoded.
	 */
	public static Vector<RendPreset> readPresets(IRxApplication app) {

		Vector<RendPreset> list = new Vector();

		// Cleared first, so only a failure during this read blocks saving.
		m_PresetsReadFailed = false;

		ObjectInputStream objStream = null;
		ByteArrayInputStream inBStream = null;

		byte[] stream = null;

		try {
			stream = app.getBaseProxy().getSysFile("rend_presets/rend_presets.xml");
		} catch (Exception e) {
			RxLogWriter.LOG.error(e);
			// Only a failed fetch marks the read as failed; a decode failure leaves an empty list
			// with the flag clear.
			m_PresetsReadFailed = true;
		}

		if (stream != null) {
			try {
				// The content is checked before XMLDecoder reads it; a failed check or decode is
				// caught and leaves the list empty.
				StorageMsgIn.checkXMLContent(stream);
				inBStream = new ByteArrayInputStream(stream);
				XMLDecoder d = new XMLDecoder(new BufferedInputStream(inBStream));

				list = (Vector<RendPreset>) d.readObject();

				d.close();
			} catch (Exception e) {
			}
		}

		int c = 0;
		for (RendPreset rp : list) {
			stream = null;
			try {
				// If the image cannot be fetched or read, the decoded preset keeps whatever image
				// it already has.
				stream = app.getBaseProxy().getSysFile("rend_presets/rend_preset_" + c + ".png");
			} catch (Exception e) {
			}

			if (stream != null) {
				try {
					BufferedImage bi = ImageIO.read(new ByteArrayInputStream(stream));
					rp.bi = bi;
				} catch (IOException e) {
				}
			}

			// Restores pointArray from the saved x values, each with y 10.
			if (rp.points != null && rp.points.length > 0) {

				rp.pointArray = new Point2D[rp.points.length];

				int cc = 0;
				for (double x : rp.points) {
					rp.pointArray[cc] = new Point2D.Double(x, 10);
					cc++;
				}
			}

			c++;
		}

		presets = list;

		return list;
	}

	/**
	 * Writes the vector as XML to a temporary file, uploads its bytes and deletes the file, then
	 * uploads each image of the shared vector as rend_preset_<index>.png. A failure in one step is
	 * logged and does not stop the next, and nothing is written when the last read failed.
	 */
	public void updatePresets(Vector<RendPreset> list) {
		if (m_PresetsReadFailed) {
			RxLogWriter.LOG.debug("RendOptions:Stored presets could not be read, not saving presets");
			return;
		}
		File xmlFile = null;
		FileOutputStream xmlStream = null;
		XMLEncoder e = null;
		try {

			// The upload sends the bytes read back from this temporary file.
			xmlFile = File.createTempFile("rend_presets", "xml");
			xmlStream = new FileOutputStream(xmlFile);
			e = new XMLEncoder(new BufferedOutputStream(xmlStream));
			e.writeObject(list);
			// Closing the encoder flushes the XML before the file is read back; the finally block
			// closes the stream again.
			e.close();
		} catch (IOException ioe) {
			RxLogWriter.LOG.debug("RendOptions:Unable to save presets:"+ioe);
		} finally {
			try {
				if (xmlStream != null) {
					xmlStream.close();
				}
			} catch (IOException ioe) {
			}
		}

		try {
			byte[] filebytes = FileTools.readAsBytes(xmlFile);
			m_App.getBaseProxy().saveSysFile("rend_presets/rend_presets.xml", filebytes);
			xmlFile.delete();

		}catch(Exception ee) {
			RxLogWriter.LOG.debug("RendOptions:Unable to save presets:"+ee);
		}

		int c=0;
		// Image names follow list position, so after a deletion every later preset is written
		// under an index one lower.
		for(RendPreset rp : presets) {
			try {
				BufferedImage b = rp.bi;
				File tf = File.createTempFile("rend_preset", "png");
				
				ImageIO.write(b, "png", tf);
				byte[] filebytes = FileTools.readAsBytes(tf);
				m_App.getBaseProxy().saveSysFile("rend_presets/rend_preset_" + c + ".png", filebytes);
				tf.delete();
				
			}catch(Exception ee) {
				RxLogWriter.LOG.debug("RendOptions:Unable to save presets:"+ee);
			}
			c++;			
		}

	}

}
