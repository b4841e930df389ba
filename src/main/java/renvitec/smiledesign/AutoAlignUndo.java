/*
 * Records one undoable align-and-crop step. Two rotate/scale ops and two crop ops are stored in an
 * UndoCommand under fixed keys; in each pair the first op is the state before the step and the
 * second the state after it. The command is pushed onto the module's shared undo manager. Its
 * executor restores one state on the captured CDecodedImage: Undo uses the first op of each pair
 * and Redo the second. It replaces or removes each op, updates the crop region, regenerates the
 * image and then refreshes the ImageControl on the Swing event thread.
 */
package renvitec.smiledesign;

import java.awt.Rectangle;

import javax.swing.SwingUtilities;

import belsatec.ui.ImageControl;
import belsatec.ui.UndoManager;

import ralradex.interfaces.IUndoCommandExecute;
import ralradex.tools.RxLogWriter;
import ralradex.tools.UndoCommand;

import sellemex.types.CDecodedImage;
import sellemex.types.CImageOp;

public class AutoAlignUndo
{
	/**
	 * Fetched lazily on the first call to createAlignCropUndoStep and then shared by every later
	 * call.
	 */
	private static UndoManager	m_UndoManager;


	/**
	 * Any of the four ops may be null; a null op makes the executor remove that op from the image
	 * rather than replace it. The crop pair is also handed to createCmd alongside the keyed
	 * values.
	 */
	public static void createAlignCropUndoStep(final CDecodedImage cdImage,
												final CImageOp opRotateAndScale1,
												final CImageOp opRotateAndScale2,
												final CImageOp opCrop1,
												final CImageOp opCrop2,
												final ImageControl imageControl)
	{
		if (m_UndoManager == null)
			m_UndoManager = UndoManager.getInstance("UNDO_MANAGER_MODULE_SMILEDESIGN");

		int crop_type = 1;
		UndoCommand cmd = UndoCommand.createCmd(imageControl, "Align and crop", opCrop1, opCrop2);
		cmd.addValue("ANNO.CMD_ROT_1" , opRotateAndScale1);
		cmd.addValue("ANNO.CMD_ROT_2" , opRotateAndScale2);
		cmd.addValue("ANNO.CMD_CROP_1", opCrop1);
		cmd.addValue("ANNO.CMD_CROP_2", opCrop2);

		RxLogWriter.LOG.debug("SmileDesignUI::createAlignCropUndoStep() cmd:" + cmd);

		cmd.setExecutor(new IUndoCommandExecute()
		{

			@Override
			public void Redo(UndoCommand cmd)
			{
				RxLogWriter.LOG.debug("SmileDesignUI::createAlignCropUndoStep() - Execute");
				boolean bChanged = false;
				// Redo reads the second op of each pair and inserts a clone with status 2 in place
				// of the stored op, so setStatus is never called on the stored value itself.
				CImageOp rotUndo = (CImageOp) cmd.getValue("ANNO.CMD_ROT_2");
				if (rotUndo != null)
				{
					rotUndo = rotUndo.cloneImageOp();
					rotUndo.setStatus(2);
					cdImage.getCImage().replaceImageOp(rotUndo);
					bChanged = true;
				}
				else
				{
					cdImage.getCImage().removeImageOp(14);
					bChanged = true;
				}

				CImageOp cimageOp = (CImageOp) cmd.getValue("ANNO.CMD_CROP_2");
				if (cimageOp != null)
				{
					cimageOp = cimageOp.cloneImageOp();
					cimageOp.setStatus(2);
					cdImage.getCImage().replaceImageOp(cimageOp);
					
					// The crop region comes from the op's parameters and is applied only when it
					// is non-negative, non-empty and inside the image. For example, x=100 and
					// width=950 on a 1000-pixel-wide image give 1050 > 1000, so the op is still
					// replaced but the previous crop region stays.
					int crop_type = (int) cimageOp.getParam(CImageOp.PARAM_CROP_TYPE);
					int crop_x = (int) cimageOp.getParam(CImageOp.PARAM_CROP_X);
					int crop_y = (int) cimageOp.getParam(CImageOp.PARAM_CROP_Y);
					int crop_width = (int) cimageOp.getParam(CImageOp.PARAM_CROP_WIDTH);
					int crop_height = (int) cimageOp.getParam(CImageOp.PARAM_CROP_HEIGHT);
					if (crop_x > -1 && crop_y > -1 && crop_width > 0 && crop_height > 0)
					{
						if (crop_x + crop_width <= cdImage.getWidth() && crop_y + crop_height <= cdImage.getHeight())
						{
							Rectangle cropRect = new Rectangle(crop_x, crop_y, crop_width, crop_height);
							cdImage.setImageCrop(cropRect, crop_type);
							cdImage.setImageCropEnabled(true);
						}
					}
					bChanged = true;
				}
				else
				{
					// With no crop op recorded, the crop is cleared and disabled, with type 1
					// passed alongside the null rectangle.
					cdImage.getCImage().removeImageOp(15);
					cdImage.setImageCrop(null, 1);
					cdImage.setImageCropEnabled(false);
					bChanged = true;
				}
				if (bChanged)
					cdImage.regenerateImage();
				updateControl(imageControl);
			}

			@Override
			public void Undo(UndoCommand cmd)
			{
				RxLogWriter.LOG.debug("SmileDesignUI::createAlignCropUndoStep() - Undo");
				boolean bChanged = false;
				// Undo mirrors Redo using the first op of each pair, but inserts the clones
				// without changing their status.
				CImageOp rotUndo = (CImageOp) cmd.getValue("ANNO.CMD_ROT_1");
				if (rotUndo != null)
				{
					rotUndo = rotUndo.cloneImageOp();
					cdImage.getCImage().replaceImageOp(rotUndo);
					bChanged = true;
				}
				else
				{
					cdImage.getCImage().removeImageOp(14);
					bChanged = true;
				}

				CImageOp cimageOp = (CImageOp) cmd.getValue("ANNO.CMD_CROP_1");
				if (cimageOp != null)
				{
					cimageOp = cimageOp.cloneImageOp();
					cdImage.getCImage().replaceImageOp(cimageOp);
					
					int crop_type = (int) cimageOp.getParam(CImageOp.PARAM_CROP_TYPE);
					int crop_x = (int) cimageOp.getParam(CImageOp.PARAM_CROP_X);
					int crop_y = (int) cimageOp.getParam(CImageOp.PARAM_CROP_Y);
					int crop_width = (int) cimageOp.getParam(CImageOp.PARAM_CROP_WIDTH);
					int crop_height = (int) cimageOp.getParam(CImageOp.PARAM_CROP_HEIGHT);
					if (crop_x > -1 && crop_y > -1 && crop_width > 0 && crop_height > 0)
					{
						if (crop_x + crop_width <= cdImage.getWidth() && crop_y + crop_height <= cdImage.getHeight())
						{
							Rectangle cropRect = new Rectangle(crop_x, crop_y, crop_width, crop_height);
							cdImage.setImageCrop(cropRect, crop_type);
							cdImage.setImageCropEnabled(true);
						}
					}
					bChanged = true;
				}
				else
				{
					cdImage.getCImage().removeImageOp(15);
					cdImage.setImageCrop(null, 1);
					cdImage.setImageCropEnabled(false);
					bChanged = true;
				}
				if (bChanged)
					cdImage.regenerateImage();
				updateControl(imageControl);
			}

			@Override
			public void Dispose(UndoCommand cmd)
			{
			}

		});

		m_UndoManager.addCommand(cmd);
	}


	private static void updateControl(final ImageControl ctrl)
	{
		if (ctrl != null)
		{
			// Deferred with invokeLater so the zoom, repaint and overview refresh run on the event
			// dispatch thread whichever thread called Undo or Redo; a null control skips the
			// refresh entirely.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					if (ctrl != null)
					{
						ctrl.zoomToFit();
						ctrl.repaint();
						if (ctrl.m_OverviewDlg != null)
							ctrl.m_OverviewDlg.refreshImage();
					}
				}
			});
		}
	}
}
