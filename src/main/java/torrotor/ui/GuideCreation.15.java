package torrotor.ui;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.media.j3d.Transform3D;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;
import belsatec.implant.ModelChangeListener;
import belsatec.uikit.RxTextField;

import torrotor.implant.ImplantModel;
import torrotor.renderer.ControlledOverlay3D;
import torrotor.renderer.OverlayShape3D;
import torrotor.renderer.RendererPanelRT;
import torrotor.renderer.RxBranchGroup;
import ralradex.tools.RxLogWriter;
import sellemex.types.CSleeve;
import sellemex.types.CSleeveLib;
import sellemex.typesg.SleeveAttr;

/**
 * Draws implant collars, sleeve openings and cuts into a voxel volume.
 */
public class GuideCreation implements IDrawListener, ModelChangeListener
{
	RendererPanelRT m_RendererPanel;

	RxTextField sleeve_gap;

	float guide_sleeve_gap = 0.07f;
	/**
	 * Per-implant collar settings, indexed by the imp counter in drawImplantCollars; they hold up
	 * to 32 non-crown implants.
	 */
	float[] collar_diam_inner = new float[32];
	float[] collar_diam_outer = new float[32];
	float[] flange_height = new float[32];
	float[] flange_diam = new float[32];
	float[] collar_height = new float[32];
	float[] collar_offset = new float[32];
	float[] collar_offset_extra = new float[32];
	float[] collar_angle = new float[32];
	float pixelsize;
	float m_origPixelsize = 1.0f;
	int xsize;
	int ysize;
	int zsize;
	double gen_scale = 1.0;
	ExecutorService m_ThreadPool;

	final GuideParams guideParams = new GuideParams();

	/**
	 * Two passes over all visible implants stamp the collars into voxelb. Pass 0 only adds
	 * material with value, and pass 1 only removes. So the openings, cuts and bore of each implant
	 * also cut through material added by a neighbouring collar. Coordinates are voxel indices of
	 * the sub-volume whose origin lies at (min - off) on each axis. When no implant is visible,
	 * voxelb is left untouched.
	 */
	private void drawImplantCollars(final double minx, final double miny, final double minz, final double off, final short[][] voxelb, final short value,
		final GuideParams params)
	{

		final HashMap<Integer, ImplantModel> implants = getVisibleImplants(true);

		if ((implants == null) || implants.isEmpty())
		{
			return;
		}
		final float[] collar_offsets_to_use = new float[collar_offset.length];
		// pass 0 adds the collar material, pass 1 removes openings and cuts from it
		for (int drawloop = 0; drawloop < 2; drawloop++)
		{
			final Vector3d rand = new Vector3d(0.0, 0.0, 1.0);
			int imp = 0;
			for (final int key : implants.keySet())
			{
				final ImplantModel overlay = implants.get(key);
				// Generic crowns are skipped before imp is incremented, so the per-implant arrays
				// are indexed by position among the other implants.
				if (overlay.isGenericCrown())
				{
					continue;
				}
				if (drawloop == 0)
				{
					// Logged only in pass 0 so each implant appears once.
					RxLogWriter.LOG.debug("Implant key:" + key + ":" + imp + ":" + overlay.getImplant().getImplant().getManufacturer() + ":"
						+ overlay.getImplant().getImplant().getModel() + ":" + overlay.getImplant().getImplant().getName());
				}
				CSleeve sleevi = null;
				// Without a sleeve, the collar height serves for both sleeve heights.
				double o_sleeve_height = collar_height[imp];
				double o_sleeve_total_height = collar_height[imp];
				collar_offsets_to_use[imp] = collar_offset[imp];
				if (sleeveExistsForImplantModel(overlay))
				{
					sleevi = overlay.getSleeveModel().getSleeve();
					if (sleevi != null)
					{
						o_sleeve_total_height = sleevi.getTotalHeight();
						o_sleeve_height = sleevi.getSleeveHeight();
						double intra_ld = 0;
						// The length difference is taken only when an intra-osseous length is set;
						// otherwise it stays 0.
						if (overlay.getImplant().getIntraOsseousLength() > 0)
						{
							intra_ld = overlay.getImplant().getCatalogLength() - overlay.getImplant().getIntraOsseousLength();
						}
						collar_offset_extra[imp] = (float) intra_ld;
						RxLogWriter.LOG
							.debug("GuideCreation:drawImplantCollars:intra osseus length difference from catalog length:" + intra_ld);
					}
				}
				final double total_height = o_sleeve_total_height;
				double flange_height = 0.0;
				double flange_width = 0.0;
				double flange2_height = 0.0;
				double flange2_width = 0.0;
				double collar_width = 0.0;
				double funnel_width = 0.0;
				double funnel_height = 0.0;
				double opening_angle = 0.0;
				double opening_height = 0.0;
				double opening_diam = 0.0;
				double bump_angle = 0.0;
				double bump_offset = 0.0;
				double bump_height = 0.0;
				double cut1_angle = 0.0;
				double cut2_angle = 0.0;
				double cut3_angle = 0.0;
				double bump2_angle_in_radians = 0.0;
				double bump2_offset = 0.0;
				double bump2_length = 0.0;
				double bump2_width = 0.0;

				int max_cut_pos = 100;
				double[] cut_widths = new double[max_cut_pos];
				double[] cut_heights = new double[max_cut_pos];
				double[] cut_offsets = new double[max_cut_pos];
				int[] cut_types = new int[max_cut_pos];
				double[] opening_angles = new double[max_cut_pos];
				double[] opening_heights = new double[max_cut_pos];
				double[] opening_offsets = new double[max_cut_pos];
				int[] opening_orders = new int[max_cut_pos];
				// -1 marks an unused opening slot. Unused cut slots are marked by kind 0 instead.
				Arrays.fill(opening_orders, -1);

				if (sleevi != null)
				{
					final LinkedList<SleeveAttr> ats = sleevi.getAttributes();
					int attrsc = 0;
					if (ats != null)
					{
						attrsc = ats.size();
						for (final SleeveAttr at : ats)
						{
							RxLogWriter.LOG.debug("GuideCreation:got sleeve attrs:" + CSleeveLib.getAttrNameFromTypeInt(at.getAttribType()) + ":"
								+ at.getAttribType() + ":" + at.getIntValue() + ":" + at.getDoubleValue());
							// cut widths
							if ((at.getAttribType() == 101) || (at.getAttribType() == 31)
								|| (at.getAttribType() == 105) || (at.getAttribType() == 41)
								|| (at.getAttribType() == 51) || (at.getAttribType() == 61))
							{
								final int order = at.getIntValue();
								if ((order >= 0) && (order < max_cut_pos))
								{
									switch (at.getAttribType())
									{
									case 31:
										cut_types[order] = 2;
										break;
									case 41:
										cut_types[order] = 4;
										break;
									case 51:
										cut_types[order] = 6;
										break;
									case 61:
										cut_types[order] = 8;
										break;
									case 101:
										cut_types[order] = 1;
										break;
									case 105:
										cut_types[order] = 3;
										break;
									}
									if ((at.getAttribType() == 101) || (at.getAttribType() == 105))
									{
										// Values of kinds 1 and 3 are doubled here and halved
										// again when turned into a radius, so the value becomes
										// the radius directly. For the other kinds the radius is
										// half the value.
										cut_widths[order] = at.getDoubleValue() * 2;
									}
									else
									{
										cut_widths[order] = at.getDoubleValue();
									}
								}
							}
							// cut heights
							if ((at.getAttribType() == 102) || (at.getAttribType() == 32)
								|| (at.getAttribType() == 106) || (at.getAttribType() == 42)
								|| (at.getAttribType() == 52) || (at.getAttribType() == 62))
							{
								final int order = at.getIntValue();
								if ((order >= 0) && (order < max_cut_pos))
								{
									switch (at.getAttribType())
									{
									case 32:
										cut_types[order] = 2;
										break;
									case 42:
										cut_types[order] = 4;
										break;
									case 52:
										cut_types[order] = 6;
										break;
									case 62:
										cut_types[order] = 8;
										break;
									case 102:
										cut_types[order] = 1;
										break;
									case 106:
										cut_types[order] = 3;
										break;
									}
									cut_heights[order] = at.getDoubleValue();
								}
							}
							// cut offsets
							if ((at.getAttribType() == 103) || (at.getAttribType() == 33)
								|| (at.getAttribType() == 107) || (at.getAttribType() == 43)
								|| (at.getAttribType() == 53) || (at.getAttribType() == 63))
							{
								final int order = at.getIntValue();
								if ((order >= 0) && (order < max_cut_pos))
								{
									switch (at.getAttribType())
									{
									case 33:
										cut_types[order] = 2;
										break;
									case 43:
										cut_types[order] = 4;
										break;
									case 53:
										cut_types[order] = 6;
										break;
									case 63:
										cut_types[order] = 8;
										break;
									case 103:
										cut_types[order] = 1;
										break;
									case 107:
										cut_types[order] = 3;
										break;
									}
									cut_offsets[order] = at.getDoubleValue();
								}
							}
							if (at.getAttribType() == 104)
							{
								cut1_angle = at.getDoubleValue();
							}
							if (at.getAttribType() == 111)
							{
								cut2_angle = at.getDoubleValue();
							}
							if (at.getAttribType() == 112)
							{
								cut3_angle = at.getDoubleValue();
							}
							if (at.getAttribType() == 12)
							{
								// The first non-zero flange value fills the first flange and any
								// later one the second. A third value overwrites the second.
								if (flange_height == 0)
								{
									flange_height = at.getDoubleValue();
								}
								else
								{
									flange2_height = at.getDoubleValue();
								}
							}
							if (at.getAttribType() == 11)
							{
								if (flange_width == 0)
								{
									flange_width = at.getDoubleValue();
								}
								else
								{
									flange2_width = at.getDoubleValue();
								}
							}
							if (at.getAttribType() == 21)
							{
								funnel_width = at.getDoubleValue();
							}
							if (at.getAttribType() == 22)
							{
								funnel_height = at.getDoubleValue();
							}
							if (at.getAttribType() == 71)
							{
								final int order = at.getIntValue();
								if ((order >= 0) && (order < max_cut_pos))
								{
									opening_orders[order] = order;
									opening_angles[order] = at.getDoubleValue();
								}
								// This single value keeps the last opening seen, separately from
								// the per-slot arrays.
								opening_angle = at.getDoubleValue();
							}
							if (at.getAttribType() == 73)
							{
								final int order = at.getIntValue();
								if ((order >= 0) && (order < max_cut_pos))
								{
									opening_orders[order] = order;
									opening_offsets[order] = at.getDoubleValue();
								}
							}
							if (at.getAttribType() == 72)
							{
								final int order = at.getIntValue();
								if ((order >= 0) && (order < max_cut_pos))
								{
									opening_orders[order] = order;
									opening_heights[order] = at.getDoubleValue();
								}
								opening_height = at.getDoubleValue();
							}
							if (at.getAttribType() == 82)
							{
								bump_angle = at.getDoubleValue();
							}
							if (at.getAttribType() == 81)
							{
								bump_height = at.getDoubleValue();
							}
							if (at.getAttribType() == 83)
							{
								bump_offset = at.getDoubleValue();
							}
							if (at.getAttribType() == 109)
							{
								// This angle is converted to radians here, while the other angles
								// stay in degrees until after parsing.
								bump2_angle_in_radians = at.getDoubleValue() / 180.0 * Math.PI;
							}
							if (at.getAttribType() == 116)
							{
								bump2_length = at.getDoubleValue();
							}
							if (at.getAttribType() == 110)
							{
								bump2_offset = at.getDoubleValue();
							}
							if (at.getAttribType() == 108)
							{
								bump2_width = at.getDoubleValue();
							}
						}
					}
				}
				// 999999 means none left. The loop below ends once the next lowest offset is not
				// under 99999, so real offsets must stay below that.
				double lowest_cut_pos = 999999;
				int cut_posses = 0;
				for (int i = 0; i < max_cut_pos; i++)
				{
					if (cut_types[i] != 0)
					{
						if (cut_offsets[i] < lowest_cut_pos)
						{
							lowest_cut_pos = cut_offsets[i];
						}
						cut_posses++;
					}
				}
				final double[] fcut_widths_in_voxels = new double[cut_posses];
				final double[] fcut_heights_in_voxels = new double[cut_posses];
				final double[] fcut_offsets_in_voxels = new double[cut_posses];
				final int[] fcut_types = new int[cut_posses];
				// Converts the gap to voxels. With gen_scale 1 and pixelsize 0.25, 0.07 becomes
				// 0.28 voxels. It is added to every radius below.
				final double sleeve_gap = guide_sleeve_gap * gen_scale / pixelsize;
				int fill_index = 0;
				// collect the cuts ordered by ascending offset
				do
				{
					for (int i = 0; i < max_cut_pos; i++)
					{
						if ((cut_types[i] != 0) && (cut_offsets[i] == lowest_cut_pos))
						{
							fcut_widths_in_voxels[fill_index] = cut_widths[i] * gen_scale / pixelsize / 2 + sleeve_gap;
							fcut_heights_in_voxels[fill_index] = cut_heights[i] * gen_scale / pixelsize;
							fcut_offsets_in_voxels[fill_index] = cut_offsets[i] * gen_scale / pixelsize;
							fcut_types[fill_index] = cut_types[i];
							RxLogWriter.LOG.debug(fill_index + ":CUT" + cut_types[i] + ":" + cut_widths[i] + ":" + cut_heights[i] + ":" + cut_offsets[i]);
							fill_index++;
							break;
						}
					}
					final double tlowest = lowest_cut_pos;
					lowest_cut_pos = 999999;
					for (int j = 0; j < max_cut_pos; j++)
					{
						if ((cut_types[j] != 0) && (cut_offsets[j] > tlowest))
						{
							if (cut_offsets[j] < lowest_cut_pos)
							{
								lowest_cut_pos = cut_offsets[j];
							}
						}
					}
				}
				while (lowest_cut_pos < 99999.0);

				double lowest_opening_pos = 999999;
				int opening_posses = 0;
				for (int i = 0; i < max_cut_pos; i++)
				{
					if (opening_orders[i] >= 0)
					{
						if (opening_offsets[i] < lowest_opening_pos)
						{
							lowest_opening_pos = opening_offsets[i];
						}
						opening_posses++;
					}
				}
				final double[] fopening_angles = new double[opening_posses];
				final double[] fopening_heights_in_voxels = new double[opening_posses];
				final double[] fopening_offsets_in_voxels = new double[opening_posses];
				fill_index = 0;
				// collect the openings ordered by ascending offset
				do
				{
					for (int i = 0; i < max_cut_pos; i++)
					{
						if ((opening_orders[i] >= 0) && (opening_offsets[i] == lowest_opening_pos))
						{
							fopening_heights_in_voxels[fill_index] = opening_heights[i] * gen_scale / pixelsize;
							fopening_offsets_in_voxels[fill_index] = opening_offsets[i] * gen_scale / pixelsize;
							// Stored as half the angle in radians so the test can be symmetric:
							// 90° becomes π/4, and samples within ±45° are opened.
							fopening_angles[fill_index] = Math.toRadians(opening_angles[i]) / 2.0;
							RxLogWriter.LOG.debug(fill_index + ":OPENING" + opening_orders[i] + ":" + opening_angles[i] + ":" + opening_heights[i] + ":"
								+ opening_offsets[i]);
							fill_index++;
							break;
						}
					}
					final double tlowest = lowest_opening_pos;
					lowest_opening_pos = 999999;
					for (int j = 0; j < max_cut_pos; j++)
					{
						if ((opening_orders[j] >= 0) && (opening_offsets[j] > tlowest))
						{
							if (opening_offsets[j] < lowest_opening_pos)
							{
								lowest_opening_pos = opening_offsets[j];
							}
						}
					}
				}
				while (lowest_opening_pos < 99999.0);

				final double fopening_angle = Math.toRadians(opening_angle) / 2.0;
				final double fcut1_angle = Math.toRadians(cut1_angle);
				final double fcut2_angle = Math.toRadians(cut2_angle);
				final double fcut3_angle = Math.toRadians(cut3_angle);
				final double fbump_angle = Math.toRadians(bump_angle);
				// Start of the bump, placed so that its centre lies bump_offset below the sleeve
				// height. With sleeve height 5, bump_offset 1 and bump_height 2, the start is 3
				// and the centre 4.
				final double fbump_offset = o_sleeve_height - bump_offset - bump_height * 0.5;
				final double fbump_height = bump_height;
				final double supersleeve_angle = bump2_angle_in_radians;
				final double supersleeve_offset = bump2_offset;
				final double supersleeve_length = bump2_length;
				final double supersleeve_width = bump2_width;

				// Half-voxel adjustment in z after rescaling. Equal pixel sizes give +0.5, and a
				// pixelsize half the original gives +1.5.
				final float fExtra = (m_origPixelsize / pixelsize - 0.5f);

				final Point3d lower = new Point3d();
				// Implant endpoints are brought from the original pixel grid to the current one by
				// gen_scale and the pixel size ratio.
				lower.x = overlay.getImplant().getImplant().getApicalX() * gen_scale * (m_origPixelsize / pixelsize);
				lower.y = overlay.getImplant().getImplant().getApicalY() * gen_scale * (m_origPixelsize / pixelsize);
				lower.z = overlay.getImplant().getImplant().getApicalZ() * gen_scale * (m_origPixelsize / pixelsize) + guideParams.zShift + fExtra;

				final Point3d higher = new Point3d();
				higher.x = overlay.getImplant().getImplant().getOcclusalX() * gen_scale * (m_origPixelsize / pixelsize);
				higher.y = overlay.getImplant().getImplant().getOcclusalY() * gen_scale * (m_origPixelsize / pixelsize);
				higher.z = overlay.getImplant().getImplant().getOcclusalZ() * gen_scale * (m_origPixelsize / pixelsize) + guideParams.zShift + fExtra;

				lower.x -= (minx - off);
				lower.y -= (miny - off);
				lower.z -= (minz - off);
				higher.x -= (minx - off);
				higher.y -= (miny - off);
				higher.z -= (minz - off);

				// Only the occlusal point has to lie inside the volume; the apical point may be
				// outside.
				if ((higher.x > 0.0) && (higher.x < xsize) && (higher.y > 0.0) && (higher.y < ysize) && (higher.z > 0.0) && (higher.z < zsize))
				{
					final Vector3d implant = new Vector3d(higher);
					if (drawloop == 0)
					{
						RxLogWriter.LOG.debug("Lower:" + lower);
					}
					implant.sub(lower);
					implant.normalize();
					final RxBranchGroup rbg = ((RxBranchGroup) (m_RendererPanel.getCubeRenderer().getImplantBranches().get(overlay.getId())));
					final ControlledOverlay3D ci3 = rbg.getControlledImplant3D();
					final OverlayShape3D storedImplant = ci3.getImplantShape();

					final Transform3D tfx = storedImplant.getImplantTfx();
					
					// The two points lie one unit either side of the implant's local origin in x,
					// so their difference cancels the translation. It leaves the implant's local x
					// axis in voxel space, which orients the collar cross-section.
					Point3d test_p = new Point3d(1.0, 1.0, 0.0);
					tfx.transform(test_p); 
					test_p.x /= pixelsize;
					test_p.y /= pixelsize;
					test_p.z /= pixelsize;
					
					// z is mirrored with params.zs - 1 - z so the transformed point uses the same
					// z direction as the voxel volume.
					test_p.z = params.zs - 1 - test_p.z;

					Point3d test_p2 = new Point3d(-1.0, 1.0, 0.0);
					tfx.transform(test_p2);
					test_p2.x /= pixelsize;
					test_p2.y /= pixelsize;
					test_p2.z /= pixelsize;
					test_p2.z = params.zs - 1 - test_p2.z;

					test_p.x -= (minx - off);
					test_p.y -= (miny - off);
					test_p.z -= (minz - off);

					test_p2.x -= (minx - off);
					test_p2.y -= (miny - off);
					test_p2.z -= (minz - off);
					final Vector3d trav = new Vector3d(test_p.x - test_p2.x, test_p.y - test_p2.y, test_p.z - test_p2.z);
					trav.normalize();

					final Vector3d cross1 = new Vector3d();

					cross1.cross(rand, implant);

					if (cross1.length() < 0.0000001)
					{
						cross1.x = -1.0;
					}
					cross1.normalize();
					cross1.x = trav.x;
					cross1.y = trav.y;
					cross1.z = trav.z;
					final Vector3d cross2 = new Vector3d();
					// cross2 is perpendicular to cross1 and to the axis; together they span the
					// sample grid.
					cross2.cross(cross1, implant);
					cross2.normalize();
					final double offset_in_voxels = collar_offsets_to_use[imp] * gen_scale / pixelsize;
					if (drawloop == 0)
					{
						RxLogWriter.LOG.debug("Sleeve GAP:" + sleeve_gap);
					}
					// Radii include the sleeve gap. An outer diameter of 5 with gen_scale 1 and
					// pixelsize 0.25 gives radius 10.28 and grid width 20.56.
					final double collar_rad_outer_in_voxels = (collar_diam_outer[imp] * gen_scale / pixelsize / 2.0 + sleeve_gap);
					final double collar_rad_inner_in_voxels = collar_diam_inner[imp] * gen_scale / pixelsize / 2.0 + sleeve_gap;
					final double collar_diam_in_voxels = collar_diam_outer[imp] * gen_scale / pixelsize + sleeve_gap * 2;
					final double height_in_voxels = collar_height[imp] * gen_scale / pixelsize;
					double tflange_in_voxels = 0.0;
					double tflange2_in_voxels = 0.0;
					double tflange_rad_inner_in_voxels = 0.0;
					double tflange2_rad_inner_in_voxels = 0.0;
					if (flange_width > 0.0)
					{
						tflange_rad_inner_in_voxels = (flange_width * gen_scale / pixelsize / 2.0 + sleeve_gap);
					}
					if (flange2_width > 0.0)
					{
						tflange2_rad_inner_in_voxels = (flange2_width * gen_scale / pixelsize / 2.0 + sleeve_gap);
					}
					if (flange_height > 0.0)
					{
						tflange_in_voxels = flange_height * gen_scale / pixelsize;
					}
					if (flange2_height > 0.0)
					{
						tflange2_in_voxels = flange2_height * gen_scale / pixelsize;
					}
					final double flange_height_in_voxels = tflange_in_voxels;
					final double flange_rad_inner_in_voxels = tflange_rad_inner_in_voxels;
					final double flange2_height_in_voxels = tflange2_in_voxels;
					final double flange2_rad_inner_in_voxels = tflange2_rad_inner_in_voxels;
					final double funnel_rad_inner_in_voxels = funnel_width * gen_scale / pixelsize / 2.0 + sleeve_gap;
					final double funnel_height_in_voxels = funnel_height * gen_scale / pixelsize;
					final double opening_height_in_voxels = opening_height * gen_scale / pixelsize;
					final double bump_rad_in_voxels = fbump_height * gen_scale / pixelsize / 2.0;
					final double bump_offset_in_voxels = (fbump_offset) * gen_scale / pixelsize;
					final double bump_offset_top_in_voxels = (bump_offset_in_voxels + bump_rad_in_voxels + bump_rad_in_voxels);
					final double bump_offset_center_in_voxels = (bump_offset_in_voxels + bump_rad_in_voxels);
					final double supersleeve_offset_in_voxels = supersleeve_offset * gen_scale / pixelsize;
					final double supersleeve_length_in_voxels = supersleeve_length * gen_scale / pixelsize;
					double halfAng = 0.0;
					// Half the angle that a chord of length supersleeve_length spans on the inner
					// radius. A length of 4 voxels on radius 4 gives asin(0.5) = 30°. The guard
					// keeps halfAng at 0 when either value is zero. A chord longer than the
					// diameter yields NaN, and then no sample passes the angle test.
					if (collar_rad_inner_in_voxels > 0.0000001 && supersleeve_length_in_voxels > 0.0000001)
					{
						halfAng = Math.asin((0.5 * supersleeve_length_in_voxels) / collar_rad_inner_in_voxels);
					}
					final double supersleeve_length_halfangle = halfAng;
					final double supersleeve_width_in_voxels = supersleeve_width * gen_scale / pixelsize;
					// collar_ang lies in [0, π], and every cut, opening and bump angle below is
					// taken relative to it.
					final double collar_ang = trav.angle(implant);
					if (drawloop == 0)
					{
						RxLogWriter.LOG.debug("TFX1:");
						RxLogWriter.LOG.debug(tfx);
						RxLogWriter.LOG.debug(test_p);
						RxLogWriter.LOG.debug(test_p2);
						RxLogWriter.LOG.debug("Angle1:" + (float) (Math.toDegrees(collar_ang)));
						RxLogWriter.LOG.debug("Angle2:" + (float) (Math.toDegrees(collar_angle[imp])));
					}
					final double collar_ang_cos = Math.cos(collar_ang);
					final double collar_ang_sin = Math.sin(collar_ang);
					final Vector2d v_n = new Vector2d(collar_ang_cos, collar_ang_sin);
					final Vector2d v_n2 = new Vector2d(collar_ang_sin, -collar_ang_cos);
					final Point2d p_a = new Point2d(collar_rad_outer_in_voxels, collar_rad_outer_in_voxels);

					final double cut1_collar_ang_cos = Math.cos(collar_ang - fcut1_angle);
					final double cut1_collar_ang_sin = Math.sin(collar_ang - fcut1_angle);
					final Vector2d cut1_v_n = new Vector2d(cut1_collar_ang_cos, cut1_collar_ang_sin);
					final Point2d cut1_p_a = new Point2d(collar_rad_outer_in_voxels, collar_rad_outer_in_voxels);

					final double cut2_collar_ang_cos = Math.cos(collar_ang - fcut2_angle);
					final double cut2_collar_ang_sin = Math.sin(collar_ang - fcut2_angle);
					final Vector2d cut2_v_n = new Vector2d(cut2_collar_ang_cos, cut2_collar_ang_sin);

					final double cut3_collar_ang_cos = Math.cos(collar_ang - fcut3_angle);
					final double cut3_collar_ang_sin = Math.sin(collar_ang - fcut3_angle);
					// The three cut-kind-3 normals lie at 0°, 120° and 240° from the cut angle.
					final double cut3_collar_ang_cos2 = Math.cos(collar_ang - (fcut3_angle + Math.toRadians(120.0)));
					final double cut3_collar_ang_sin2 = Math.sin(collar_ang - (fcut3_angle + Math.toRadians(120.0)));
					final double cut3_collar_ang_cos3 = Math.cos(collar_ang - (fcut3_angle + Math.toRadians(240.0)));
					final double cut3_collar_ang_sin3 = Math.sin(collar_ang - (fcut3_angle + Math.toRadians(240.0)));

					final Vector2d cut3_v_n = new Vector2d(cut3_collar_ang_cos, cut3_collar_ang_sin);
					final Vector2d cut3_v_n2 = new Vector2d(cut3_collar_ang_cos2, cut3_collar_ang_sin2);
					final Vector2d cut3_v_n3 = new Vector2d(cut3_collar_ang_cos3, cut3_collar_ang_sin3);

					if (drawloop == 0)
					{
						RxLogWriter.LOG.debug("Collar offset:" + collar_offsets_to_use[imp] + ":" + (float) offset_in_voxels);
						RxLogWriter.LOG.debug("Collar height:" + collar_height[imp] + ":" + (float) height_in_voxels);
						RxLogWriter.LOG.debug("Collar diam:" + collar_diam_outer[imp] + ":" + (float) collar_diam_in_voxels);
						RxLogWriter.LOG.debug("Collar rad outer:" + (float) (collar_diam_outer[imp] / 2.0) + ":" + (float) collar_rad_outer_in_voxels);
						RxLogWriter.LOG.debug("Collar rad inner:" + (float) (collar_diam_inner[imp] / 2.0) + ":" + (float) collar_rad_inner_in_voxels);
						RxLogWriter.LOG.debug("Flange rad inner:" + (float) (flange_diam[imp] / 2.0) + ":" + (float) flange_rad_inner_in_voxels);
						RxLogWriter.LOG.debug("Flange height:" + flange_height + ":" + (float) flange_height_in_voxels);
						RxLogWriter.LOG.debug("Flange2 height:" + flange_height + ":" + (float) flange2_height_in_voxels);
						RxLogWriter.LOG.debug("Funnel height:" + funnel_height + ":" + (float) funnel_height_in_voxels);
						RxLogWriter.LOG.debug("Opening height:" + opening_height + ":" + (float) opening_height_in_voxels);
						RxLogWriter.LOG.debug("Opening angle:" + opening_angle + ":" + (float) fopening_angle);
						RxLogWriter.LOG.debug("Bump angle:" + bump_angle + ":" + (float) fbump_angle);
						RxLogWriter.LOG.debug("Bump rad:" + fbump_height + ":" + (float) bump_rad_in_voxels);
					}
					// Start corner of the cross-section grid. From the occlusal point it moves
					// offset_in_voxels plus one voxel along the axis, then back by the outer
					// radius along cross1 and cross2. This centres the (xd, yd) grid, which runs
					// from 0 to the diameter, on the axis.
					double startx = offset_in_voxels * implant.x
						+ higher.x
						- (cross1.x * collar_rad_outer_in_voxels + cross2.x * collar_rad_outer_in_voxels) + implant.x;
					double starty = offset_in_voxels * implant.y
						+ higher.y
						- (cross1.y * collar_rad_outer_in_voxels + cross2.y * collar_rad_outer_in_voxels) + implant.y;
					double startz = offset_in_voxels * implant.z
						+ higher.z
						- (cross1.z * collar_rad_outer_in_voxels + cross2.z * collar_rad_outer_in_voxels) + implant.z;

					// Along the axis, p runs from -lower.z/|z| up to zsize/|z|, enough to cross
					// the whole z extent. With implant.z = 0.5, zsize = 100 and lower.z = 20,
					// stepz2 is 40, stepz is 240 and p runs from -40 to 200.
					final double stepz1 = (zsize / Math.abs(implant.z));
					final double stepz2 = (lower.z / Math.abs(implant.z));
					final double stepz = stepz1 + stepz2;

					// the range along the implant axis is split evenly between the worker threads
					final int cpus = Runtime.getRuntime().availableProcessors();
					// The pool is created on the first call, sized to the processor count at that
					// time, and reused afterwards.
					if (m_ThreadPool == null)
					{
						m_ThreadPool = Executors.newFixedThreadPool(cpus);
					}
					final Future[] myFutures = new Future[cpus];
					final double step = stepz / cpus;
					for (int t = 0; t < cpus; t++)
					{
						final double starth = t * step;
						// Slices have equal length, but the last one ends exactly at stepz so
						// rounding in step never drops the tail.
						final double stoph = (t == (cpus - 1) ? stepz : ((t + 1) * step));
						// Copied into a final local so the worker can read it.
						final int fdrawloop = drawloop;
						final Runnable exec = new Runnable()
						{
							@Override
							public void run()
							{
								final double startp = starth - stepz2;
								final double stopp = stoph - stepz2;
								// Sampling at quarter-voxel steps along the axis and across the
								// section hits each voxel several times, so rounding leaves no
								// holes.
								for (double p = startp; p < stopp; p += 0.25)
								{
									boolean clear_top_area = false;
									boolean clear_inner_area = false;

									double inner_rad = collar_rad_inner_in_voxels;
									double round_edges = 0;

									// he is the full stacked height of collar, funnel, first
									// flange and second flange. Cut and opening offsets are
									// measured downwards from it.
									final double he = (height_in_voxels + funnel_height_in_voxels + flange_height_in_voxels + flange2_height_in_voxels);

									// Inner radius along p: the collar bore below
									// height_in_voxels, then a linear funnel from the collar
									// radius to the funnel radius, then the flange radius. Without
									// a funnel the flange radius applies, switching to the second
									// flange radius above the first flange. Halfway up a funnel
									// (ratio 0.5) the radius is the mean of the two.
									if (p >= height_in_voxels)
									{
										if (funnel_height_in_voxels > 0.0)
										{
											if (p >= (height_in_voxels + funnel_height_in_voxels))
											{
												inner_rad = flange_rad_inner_in_voxels;
											}
											else
											{
												final double curp = p - height_in_voxels;
												final double ratio = curp / funnel_height_in_voxels;
												inner_rad = (1.0 - ratio) * collar_rad_inner_in_voxels + ratio * funnel_rad_inner_in_voxels;
											}
										}
										else
										{
											inner_rad = flange_rad_inner_in_voxels;
											if ((flange2_height_in_voxels > 0.0) && (p >= (height_in_voxels + flange_height_in_voxels)))
											{
												inner_rad = flange2_rad_inner_in_voxels;
											}

										}
									}

									// Above he the whole outer disc is cleared, and below p = 1
									// the bore disc is cleared.
									if (p >= he)
									{
										clear_top_area = true;
									}
									if (p < 1.0)
									{
										clear_inner_area = true;
									}

									double cut_width_in_voxels = 0.0;
									int cut_type = 0;
									if (fcut_types.length > 0)
									{
										for (int f = 0; f < fcut_types.length; f++)
										{
											// A cut applies in the band [he - offset - height, he
											// - offset). With the arrays sorted by offset, the
											// lowest offset wins where bands overlap.
											if ((p >= (he - (fcut_offsets_in_voxels[f] + fcut_heights_in_voxels[f])))
												&& (p < (he - fcut_offsets_in_voxels[f])))
											{
												cut_width_in_voxels = fcut_widths_in_voxels[f];
												cut_type = fcut_types[f];
												break;
											}
										}
									}

									boolean opening = false;
									double opening_angle = 0.0;
									if (fopening_angles.length > 0)
									{
										for (int f = 0; f < fopening_angles.length; f++)
										{
											// Opening bands follow the same rule as cut bands,
											// with the lowest offset winning.
											if ((p >= (he - (fopening_offsets_in_voxels[f] + fopening_heights_in_voxels[f])))
												&& (p < (he - fopening_offsets_in_voxels[f])))
											{
												opening_angle = fopening_angles[f];
												opening = true;
												break;
											}
										}
									}

									boolean bump = false;
									double bump_rad_in_voxels_to_use = bump_rad_in_voxels;
									// The bump follows a circular profile: at distance d from its
									// centre its radial depth is r*sqrt(1 - (d/r)^2). With d = r/2
									// the depth is about 0.866 r, and it falls to 0 at both ends.
									if ((bump_offset_in_voxels > 0.0) && (p >= bump_offset_in_voxels) && (p < bump_offset_top_in_voxels))
									{
										bump = true;
										double dist = (bump_offset_center_in_voxels - p);
										if (dist < 0.0)
										{
											dist = -dist;
										}
										double ratio = dist / bump_rad_in_voxels;
										ratio = Math.sqrt(1.0 - (ratio * ratio));
										bump_rad_in_voxels_to_use = ratio * bump_rad_in_voxels;
									}

									boolean supersleeve_groove = false;
									if ((supersleeve_length > 0.0000001) && (p >= (height_in_voxels - supersleeve_offset_in_voxels)))
									{
										supersleeve_groove = true;
									}

									double cornerx = startx + p * implant.x;
									double cornery = starty + p * implant.y;
									double cornerz = startz + p * implant.z;
									double cut3OffsetAngle = 0, cut3_cos1 = 0, cut3_sin1 = 0, cut3_cos2 = 0, cut3_sin2 = 0, cut3_cos3 = 0, cut3_sin3 = 0;
									Vector2d cut3_n1 = null, cut3_n2 = null, cut3_n3 = null;
									if (cut_type == 3)
									{
										cut3OffsetAngle = -Math.toRadians(30.0);
										cut3_cos1 = Math.cos(collar_ang - (fcut3_angle + cut3OffsetAngle));
										cut3_sin1 = Math.sin(collar_ang - (fcut3_angle + cut3OffsetAngle));
										cut3_cos2 = Math.cos(collar_ang - (fcut3_angle + cut3OffsetAngle + Math.toRadians(120.0)));
										cut3_sin2 = Math.sin(collar_ang - (fcut3_angle + cut3OffsetAngle + Math.toRadians(120.0)));
										cut3_cos3 = Math.cos(collar_ang - (fcut3_angle + cut3OffsetAngle + Math.toRadians(240.0)));
										cut3_sin3 = Math.sin(collar_ang - (fcut3_angle + cut3OffsetAngle + Math.toRadians(240.0)));
										cut3_n1 = new Vector2d(cut3_cos1, cut3_sin1);
										cut3_n2 = new Vector2d(cut3_cos2, cut3_sin2);
										cut3_n3 = new Vector2d(cut3_cos3, cut3_sin3);
									}
									for (double yd = 0.0; yd < collar_diam_in_voxels; yd += 0.25)
									{
										for (double xd = 0.0; xd < collar_diam_in_voxels; xd += 0.25)
										{
											final double dist = Math.sqrt((xd - collar_rad_outer_in_voxels) * (xd - collar_rad_outer_in_voxels)
												+ (yd - collar_rad_outer_in_voxels) * (yd - collar_rad_outer_in_voxels));
											final double ddx = cornerx + cross1.x * xd;
											final double ddy = cornery + cross1.y * xd;
											final double ddz = cornerz + cross1.z * xd;
											// Bounds are checked on the rounded voxel, while
											// addPoint and removePoint receive the unrounded
											// position.
											final int ix = (int) (ddx + 0.5);
											final int iy = (int) (ddy + 0.5);
											final int iz = (int) (ddz + 0.5);
											if (((iz >= 0) && (iz < zsize) && (iy >= 0) && (iy < ysize) && (ix >= 0) && (ix < xsize)))
											{
												// In pass 1 the bottom clearing takes precedence
												// over the top clearing, and both take precedence
												// over all shaping below.
												if (clear_inner_area)
												{
													if ((dist <= collar_rad_inner_in_voxels))
													{
														if (fdrawloop == 1)
														{
															GuideCreation.this.removePoint(ddx, ddy, ddz, voxelb, 100.0, 0.032);
														}
													}
												}
												else
												if (clear_top_area)
												{
													if ((dist < collar_rad_outer_in_voxels))
													{
														if (fdrawloop == 1)
														{
															GuideCreation.this.removePoint(ddx, ddy, ddz, voxelb, 100.0, 0.032);
														}
													}
												}
												else
												{
													// In pass 1 an opening removes, across the full
													// wall, samples whose angle from
													// getAngleForCollarPoint lies within ±opening_angle.
													// The bump is cut on one side only: the angle is
													// mirrored by the sign of a_minus_p_dot_n and must
													// lie in [0, fbump_angle).
													if (opening && (fdrawloop == 1) && (dist <= collar_rad_outer_in_voxels))
													{
														final double[] a_minus_p_dot_n = new double[1];
														double angle = getAngleForCollarPoint(xd, yd, p_a, v_n, a_minus_p_dot_n);
														if ((angle < opening_angle) && (angle >= -opening_angle))
														{
															GuideCreation.this.removePoint(ddx, ddy, ddz, voxelb, 100.0, 0.032);
														}
														if (bump)
														{
															if (a_minus_p_dot_n[0] < 0)
															{
																angle = -angle;
															}
															if ((angle < fbump_angle) && (angle >= 0.0)
																&& (dist >= collar_rad_inner_in_voxels)
																&& (dist <= (collar_rad_inner_in_voxels + bump_rad_in_voxels_to_use)))
															{
																GuideCreation.this.removePoint(ddx, ddy, ddz, voxelb, 100.0, 0.032);
															}
														}
													}
													// The wall between inner_rad and the outer radius
													// gets material in pass 0, except inside a
													// supersleeve groove.
													if ((dist < collar_rad_outer_in_voxels) && (dist > inner_rad))
													{
														if (round_edges > 0.0)
														{
															if (dist <= (collar_rad_outer_in_voxels - round_edges))
															{
																if (fdrawloop == 0)
																{
																	GuideCreation.this.addPoint(ddx, ddy, ddz, value, voxelb, 0.016);
																}
															}
														}
														else
														{
															if (fdrawloop == 0)
															{
																if (supersleeve_groove)
																{
																	final double[] a_minus_p_dot_n = new double[1];
																	double angle = getAngleForCollarPoint(xd, yd, p_a, v_n,
																		a_minus_p_dot_n)
																		- supersleeve_angle;
																	// The groove is cut both at supersleeve_angle and at
																	// the opposite side, π away, each within the chord's
																	// half-angle.
																	final boolean withinAngle = (Math.abs(angle) < supersleeve_length_halfangle)
																		|| (Math.abs(angle > 0 ? angle - Math.PI : angle + Math.PI) < supersleeve_length_halfangle)
																		? true
																		: false;
																	if (withinAngle && (dist < supersleeve_width_in_voxels))
																	{
																		GuideCreation.this.removePoint(ddx, ddy, ddz, voxelb, 100.0, 0.032);
																	}
																	else
																	{
																		GuideCreation.this.addPoint(ddx, ddy, ddz, value, voxelb, 0.016);
																	}
																}
																else
																{
																	GuideCreation.this.addPoint(ddx, ddy, ddz, value, voxelb, 0.016);
																}
															}
														}
													}
													else if (dist <= inner_rad)
													{
														if (cut_width_in_voxels > 0.0)
														{
															final Vector2d v_p = new Vector2d(xd, yd);
															final Vector2d a_minus_p = new Vector2d(cut_type == 1 ? cut1_p_a : p_a);
															a_minus_p.sub(v_p);
															double a_minus_p_dot_n = 0.0;
															if (cut_type == 1)
															{
																a_minus_p_dot_n = a_minus_p.dot(cut1_v_n);
															}
															else if (cut_type == 2)
															{
																a_minus_p_dot_n = a_minus_p.dot(cut2_v_n);
															}
															else if (cut_type == 3)
															{
																a_minus_p_dot_n = a_minus_p.dot(cut3_v_n);
															}
															else
															{
																a_minus_p_dot_n = a_minus_p.dot(v_n);
															}
															Vector2d v_t = null;
															if (cut_type == 1)
															{
																v_t = new Vector2d(cut1_v_n);
															}
															else if (cut_type == 2)
															{
																v_t = new Vector2d(cut2_v_n);
															}
															else if (cut_type == 3)
															{
																v_t = new Vector2d(cut3_v_n);
															}
															else
															{
																v_t = new Vector2d(v_n);
															}
															v_t.scale(a_minus_p_dot_n);
															a_minus_p.sub(v_t);
															final double distance_from_line = a_minus_p.length();

															boolean withinCutArea = false;

															if (cut_type == 3)
															{
																final Vector2d a_minus_p2 = new Vector2d(p_a);
																a_minus_p2.sub(v_p);
																final double a_minus_p_dot_n2 = a_minus_p2.dot(cut3_v_n2);
																final Vector2d v_t2 = new Vector2d(cut3_v_n2);
																v_t2.scale(a_minus_p_dot_n2);
																a_minus_p2.sub(v_t2);
																final double distance_from_line2 = a_minus_p2.length();

																final Vector2d a_minus_p3 = new Vector2d(p_a);
																a_minus_p3.sub(v_p);
																final double a_minus_p_dot_n3 = a_minus_p3.dot(cut3_v_n3);
																final Vector2d v_t3 = new Vector2d(cut3_v_n3);
																v_t3.scale(a_minus_p_dot_n3);
																a_minus_p3.sub(v_t3);
																final double distance_from_line3 = a_minus_p3.length();

																// Kind 3 counts as inside only when the sample is
																// within the cut width of all three lines, which lie
																// 120° apart.
																withinCutArea = ((distance_from_line >= cut_width_in_voxels)
																	|| (distance_from_line2 >= cut_width_in_voxels) || (distance_from_line3 >= cut_width_in_voxels))
																	? !true
																	: true;
															}
															else
															{
																withinCutArea = (distance_from_line < cut_width_in_voxels);
															}

															if (withinCutArea)
															{
																// Kinds 4 and 8 also require the sample to lie
																// within the width of the perpendicular line along
																// v_n2, so only the overlap of both strips is
																// removed.
																if ((cut_type == 4) || (cut_type == 8))
																{
																	final Vector2d a_minus_p2 = new Vector2d(p_a);
																	a_minus_p2.sub(v_p);
																	final double a_minus_p_dot_n2 = a_minus_p2.dot(v_n2);
																	final Vector2d v_t2 = new Vector2d(v_n2);
																	v_t2.scale(a_minus_p_dot_n2);
																	a_minus_p2.sub(v_t2);
																	final double distance_from_line2 = a_minus_p2.length();
																	if ((distance_from_line2 < cut_width_in_voxels))
																	{
																		if (fdrawloop == 1)
																		{
																			GuideCreation.this.removePoint(ddx, ddy, ddz, voxelb, 100.0, 0.032);
																		}
																	}
																}
																else if ((cut_type == 2) || (cut_type == 1) || (cut_type == 3))
																{
																	if (fdrawloop == 1)
																	{
																		GuideCreation.this.removePoint(ddx, ddy, ddz, voxelb, 100.0, 0.032);
																	}
																}
															}
															else
															{
																// Outside the strip, pass 0 refills the bore with
																// material. For kind 1, pass 1 then removes the side
																// where the cross product with the line through p_a
																// along v_n is not positive. That removal wins
																// because pass 1 runs last.
																boolean isleft = false;
																if (cut_type == 1)
																{
																	final Point2d line_point_1 = new Point2d(p_a);
																	final Point2d line_point_2 = new Point2d(line_point_1.x + v_n.x, line_point_1.y + v_n.y);
																	final Point2d check_point = new Point2d(xd, yd);
																	isleft = ((line_point_2.x - line_point_1.x) * (check_point.y - line_point_1.y)
																		- (line_point_2.y - line_point_1.y) * (check_point.x - line_point_1.x) > 0) ? true
																		: false;

																	if (!isleft && (fdrawloop == 1))
																	{
																		GuideCreation.this.removePoint(ddx, ddy, ddz, voxelb, 100.0, 0.032);
																	}
																}
																else if (cut_type == 3)
																{
																	if (fdrawloop == 1)
																	{
																		final Vector2d check_vector = new Vector2d(xd - collar_diam_in_voxels / 2,
																			yd - collar_diam_in_voxels / 2);
																		check_vector.normalize();
																		// Kind 3 removes samples whose direction from the
																		// centre lies within about 25.8° (acos 0.9) of the
																		// reverse of one of its three normals. These normals
																		// are turned by -30° from the strip normals.
																		final double relProj = 0.9;
																		final double proj1 = check_vector.dot(cut3_n1);
																		final double proj2 = check_vector.dot(cut3_n2);
																		final double proj3 = check_vector.dot(cut3_n3);
																		if (Math.abs(proj1) > relProj)
																		{
																			if (proj1 < -0.5)
																			{
																				GuideCreation.this.removePoint(ddx, ddy, ddz, voxelb, 100.0, 0.032);
																			}
																		}
																		else if (Math.abs(proj2) > relProj)
																		{
																			if (proj2 < -0.5)
																			{
																				GuideCreation.this.removePoint(ddx, ddy, ddz, voxelb, 100.0, 0.032);
																			}
																		}
																		else if (Math.abs(proj3) > relProj)
																		{
																			if (proj3 < -0.5)
																			{
																				GuideCreation.this.removePoint(ddx, ddy, ddz, voxelb, 100.0, 0.032);
																			}
																		}
																	}
																}
																if (fdrawloop == 0)
																{
																	GuideCreation.this.addPoint(ddx, ddy, ddz, value, voxelb, 0.016);
																}

															}
														}
														else
														{
															// Inside the bore, where no cut band applies, pass 1
															// removes the material.
															if (fdrawloop == 1)
															{
																GuideCreation.this.removePoint(ddx, ddy, ddz, voxelb, 100.0, 0.032);
															}
														}
													}
												}
											}
										}
										// One yd step moves the row a quarter unit along cross2,
										// matching the 0.25 step of yd.
										cornerx += cross2.x / 4.0;
										cornery += cross2.y / 4.0;
										cornerz += cross2.z / 4.0;
									}

								}
							}
						};
						myFutures[t] = m_ThreadPool.submit(exec);
					}
					// Every slice of this implant and pass finishes before the next implant
					// starts, so pass 1 removals never run alongside pass 0 additions.
					for (int t = 0; t < cpus; t++)
					{
						try
						{
							myFutures[t].get();
						}
						catch (final Exception e)
						{
						}
					}

				}

				imp++;
			}
		} // drawloop
	}

}
