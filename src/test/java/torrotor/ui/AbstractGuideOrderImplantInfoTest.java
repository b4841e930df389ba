package torrotor.ui;

import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sellemex.types.CImage;
import sellemex.typesg.ImageInfo;
import torrotor.implant.ImplantModel;
import torrotor.module.ImageController;

/**
 * Guide order: the implant information packed with the order holds a placed generic implant's
 * own size (as the implant report gives it) and its occlusal and apical points (as its plan holds
 * them), not the catalogue size, which such an implant does not have.
 */
public class AbstractGuideOrderImplantInfoTest
{
	@Rule
	public TemporaryFolder m_Tmp = new TemporaryFolder();

	@Test
	public void implantInfoHoldsThePlacedImplantsSizeAndPoints() throws Exception
	{
		ImageController images = new ImageController(null, null, null, null, false, null, null);
		// The controller needs a current image for the implant to be added to.
		images.setCImage(new CImage(new ImageInfo(), (byte[]) null), 0);
		// placed as the Implants tab places a generic implant: 50 x 25 voxels of 0.2 mm = 10 x 5 mm
		ImplantModel placed = new ImplantModel(1, Color.BLUE, new Point3d(48, 26, 47), new Point3d(48, 26, 97), 50, 25, 0.2);
		images.getCImage().addImplant(placed.getImplant());
		// The overrides reduce file naming, form writing, OK and help to no-ops, so only
		// writeImplantInfo does work.
		AbstractGuideOrder order = new AbstractGuideOrder(null, null, images, null, "Guide order")
		{
			@Override
			protected String getTransferFileName()
			{
				return "order.zip";
			}

			@Override
			void writeOrderForm(File outputFile)
			{
			}

			@Override
			public void onOK()
			{
			}

			@Override
			protected int getHelpCode()
			{
				return 0;
			}
		};
		// Writes ImplantInfo.txt into the temporary folder.
		order.writeImplantInfo(m_Tmp.getRoot().getPath());

		List<String> lines = Files.readAllLines(new File(m_Tmp.getRoot(), "ImplantInfo.txt").toPath());
		// The first three lines are not checked. Diameter is 25 x 0.2 = 5.00 and length 50 x 0.2 =
		// 10.00, both with two decimals. The points keep their placed voxel coordinates with three
		// decimals: UPPER is the first point given to the model, LOWER the second.
		assertEquals(Arrays.asList("IMPLANT1_DIAMETER=5.00", "IMPLANT1_LENGTH=10.00", "IMPLANT1_UPPER=48.000 26.000 47.000",
				"IMPLANT1_LOWER=48.000 26.000 97.000"), lines.subList(3, lines.size()));
	}
}
