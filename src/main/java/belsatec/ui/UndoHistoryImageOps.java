package belsatec.ui;

import java.util.LinkedList;

import ralradex.interfaces.IUndoCommandExecute;
import ralradex.tools.RxLogWriter;
import ralradex.tools.UndoCommand;

import sellemex.types.CDecodedImage;
import sellemex.types.CImageOp;

/**
 * @brief This class loads all image operation undo operations from the transfer syntax to the UNDO manager for undoing them
 */
public class UndoHistoryImageOps {

    /**
     * this function reads the image operations within the transfer syntax and creates undo commands for each of them in the
     * undoManager
     *
     * @param imageControl
     * @param undoManager
     */
    public static void loadImageHistory(ImageControl imageControl, UndoManager undoManager) {
        // Returns silently, adding no commands, when any link to the view image is missing or when
        // undoManager is null.
        if ((imageControl == null) || (imageControl.getImageView() == null) || (imageControl.getImageView().getViewImage() == null)) {
            // no image
            return;
        }

        if (undoManager == null) {
            // no undomanager
            return;
        }

        CDecodedImage cd = imageControl.getImageView().getViewImage();
        if ((cd == null) || (cd.getCImage() == null) || (cd.getCImage().getImageOps() == null)) {
            // no image or image Ops
            return;
        }
        // Each supported op becomes one command, added in list order. Ops with any other operation
        // code are skipped without notice.
        LinkedList<CImageOp> imageOps = cd.getCImage().getImageOps();
        if (imageOps != null) {
            // convert to undo step all supported types of ops
            for (CImageOp op : imageOps) {
                if (op != null) {
                    if (isSupportedUndoStep(op)) {
                        createUndoHistoryStep(imageControl, op, undoManager);
                    }
                }
            }
        }
    }

    /**
     * only supported image operations are restored with this mechanism - currently only contrast/brightness (1) and
     * window level (2) operations
     */
    final static int[] SUPPORTED_IMAGEOPS = {1, 2};

    /**
     * check if an op will be recorded as undo step
     *
     * @param op
     * @return true if the operation is an supported undostep
     */
    private static boolean isSupportedUndoStep(CImageOp op) {

        // Compares only the operation code. An op's status plays no part, so this check does not
        // filter deleted ops.
        for (int imageOpType : SUPPORTED_IMAGEOPS) {
            if (imageOpType == op.getOperationCode()) {
                return true;
            }
        }
        return false;
    }

    /*
     * create Undo command in undomanager for the given image op
     */
    static void createUndoHistoryStep(ImageControl imageControl, final CImageOp imageOp, UndoManager undoManager) {

        // Checked again here because this method is package-visible and can be called without
        // going through loadImageHistory.
        if ((imageControl == null) || (imageControl.getImageView() == null) || (imageControl.getImageView().getViewImage() == null)) {
            // no image
            RxLogWriter.LOG.debug("UndoHistoryImageOps::createUndoHistoryStep image is null");
            return;
        }
        // Value and undo value are the same op object. Undo and Redo only switch its status, and
        // the image is rebuilt from the ops list.
        final Object value = imageOp;
        final Object undoValue = imageOp;
        // For example, code 2 with ID 5 gives "CMD.IMAGE.OP.2.5".
        String cmdId = "CMD.IMAGE.OP." + imageOp.getOperationCode() + "." + imageOp.getOperationID();
        UndoCommand cmd = UndoCommand.createCmd(imageControl, cmdId, value, undoValue);
        String desc = getImageOpDesc(imageOp);
        cmd.setDesc(desc);
        cmd.setExecutor(new IUndoCommandExecute() {
            /**
             * UNDO = Just set the image operation to deleted and regenerate the image
             *
             */
            @Override
            public void Undo(UndoCommand cmd) {
                ImageControl imageControl = (ImageControl) cmd.getValue("Object");
                if ((imageControl == null) || (imageControl.getImageView() == null) || (imageControl.getImageView().getViewImage() == null)) {
                    // no image
                    RxLogWriter.LOG.debug("UndoHistoryImageOps:: Undo imageControl is null");
                    return;
                }
                CDecodedImage cd = imageControl.getImageView().getViewImage();
                CImageOp imageOp = (CImageOp) cmd.getValue("UndoValue");
                RxLogWriter.LOG.debug("ImageOp Undo before: " + imageOp.toStringShort());
                if ((cd != null) && (imageOp != null)) {
                    // status 3 = deleted
                    imageOp.setStatus(3);

                    // Regeneration must follow the status change. Clone-brush replay, clone-brush
                    // repaint and the display reset come after it so they work on the rebuilt
                    // image.
                    cd.regenerateImage();
                    CloneBrushListener.replayAnnotations(cd);
                    imageControl.repaintCloneBrush();
                    imageControl.getImageView().resetDisplayImage();
                }

                RxLogWriter.LOG.debug("ImageOp Undo now : " + imageOp.toStringShort());

            }

            @Override
            public void Redo(UndoCommand cmd) {
                ImageControl imageControl = (ImageControl) cmd.getValue("Object");
                if ((imageControl == null) || (imageControl.getImageView() == null) || (imageControl.getImageView().getViewImage() == null)) {
                    // no image
                    RxLogWriter.LOG.debug("UndoHistoryImageOps:: Undo imageControl is null");
                    return;
                }
                CDecodedImage cd = imageControl.getImageView().getViewImage();
                CImageOp imageOp = (CImageOp) cmd.getValue("Value");
                RxLogWriter.LOG.debug("ImageOp Redo before : " + imageOp.toStringShort());
                if ((cd != null) && (imageOp != null)) {
                    // status 1 = active
                    imageOp.setStatus(1);

                    // Same order as Undo: status, then regeneration, then clone-brush replay, then
                    // refreshing the display.
                    cd.regenerateImage();
                    CloneBrushListener.replayAnnotations(cd);
                    imageControl.repaintCloneBrush();
                    imageControl.getImageView().resetDisplayImage();
                }

                RxLogWriter.LOG.debug("ImageOp Redo now : " + imageOp.toStringShort());
            }

            @Override
            public void Dispose(UndoCommand cmd) {

            }
        });

        undoManager.addCommand(cmd);

    }

    /**
     * generate the description for the undo operation
     *
     * @param imageOp
     * @return the string used as description
     */
    private static String getImageOpDesc(CImageOp imageOp) {
        // Contrast 10 and brightness -5 give "Contrast: 10, Brightness: -5". Min 100 and max 4000
        // give "Levels: (100,4000)". Any other code gets the generic text.
        String desc = "";
        switch (imageOp.getOperationCode()) {
            case 1:
                desc = "Contrast: " + imageOp.getContrast() + ", Brightness: " + imageOp.getBrightness();
                break;
            case 2:
                desc = "Levels: (" + imageOp.getMinVal() + "," + imageOp.getMaxVal() + ")";
                break;
            default:
                desc = "ImageOperation";
                break;
        }
        return desc;
    }

}
