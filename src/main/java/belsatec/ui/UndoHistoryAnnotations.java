package belsatec.ui;

import java.util.LinkedList;

import ralradex.interfaces.IUndoCommandExecute;
import ralradex.tools.UndoCommand;

import sellemex.types.CAnnotation;
import sellemex.types.CDecodedImage;

/**
 *
 * @brief This class loads all supported annotations undo operations from the transfer syntax to the UNDO manager for undoing them
 */
public class UndoHistoryAnnotations {

    /**
     * this function reads the annotations within the transfer syntax of the to be reset image and creates undo commands for
     * each of them in the undoManager
     *
     * @param imageControl - used image control
     * @param undoManager - the undo manager to be filled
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
        if ((cd == null) || (cd.getCImage() == null) || (cd.getCImage().getActiveCAnnotations() == null)) {
            // no image or annotations
            return;
        }
        // One command per active annotation of a supported type, added in list order, so the undo
        // history follows the order of the stored annotations.
        LinkedList<CAnnotation> annos = cd.getCImage().getActiveCAnnotations();
        // convert to undo step all supported types of ann
        for (CAnnotation ann : annos) {
            if ((ann != null) && (ann.isActive()) && isSupportedUndoStep(ann)) {
                createUndoHistoryStep(imageControl, ann, undoManager);
            }
        }
    }

    /**
     * support function to generate undo command to the undo manager
     *
     * @param imageControl
     * @param ann
     * @param undoManager
     */
    static void createUndoHistoryStep(ImageControl imageControl, final CAnnotation ann, UndoManager undoManager) {

        // Both values are the same annotation object, so Undo and Redo flip the state of that one
        // instance rather than swapping between two copies.
        final Object value = ann;
        final Object undoValue = ann;

        // For example, type 7, ID 12 and number 3 give "CMD.ANNOTATION.TYPE.7.12.3".
        String cmdId = "CMD.ANNOTATION.TYPE." + ann.getType() + "." + ann.getAnnotationID() + "." + ann.getAnnotationNumber();
        UndoCommand cmd = UndoCommand.createCmd(imageControl, cmdId, value, undoValue);
        String desc = CAnnotationDescription.getAnnoDesc(ann);
        cmd.setDesc(desc);
        cmd.setExecutor(new IUndoCommandExecute() {
            /**
             * UNDO = Just set the annotation to deleted and regenerate the image
             *
             */
            @Override
            public void Undo(UndoCommand cmd) {
                // The image control is taken from the command each time the command runs, so a
                // control removed since creation ends the step with no change.
                ImageControl imageControl = (ImageControl) cmd.getValue("Object");
                if ((imageControl == null) || (imageControl.getImageView() == null) || (imageControl.getImageView().getViewImage() == null)) {
                    // no image
                    return;
                }
                CDecodedImage cd = imageControl.getImageView().getViewImage();
                CAnnotation undoAnno = (CAnnotation) cmd.getValue("UndoValue");
                if ((cd == null) || (undoAnno == null)) {
                    // image or annotation deleted
                    return;
                }
                // The annotation is marked deleted before regeneration so the rebuilt image leaves
                // it out. Clone-brush strokes are replayed afterwards onto the rebuilt pixels.
                undoAnno.setDeleted();
                cd.regenerateImage();
                // tricky part here - clonebrush undo
                CloneBrushListener.replayAnnotations(cd);

                imageControl.repaint();
                imageControl.repaintFrame(true);

            }

            @Override
            public void Redo(UndoCommand cmd) {
                ImageControl imageControl = (ImageControl) cmd.getValue("Object");
                if ((imageControl == null) || (imageControl.getImageView() == null) || (imageControl.getImageView().getViewImage() == null)) {
                    // no image
                    return;
                }
                CDecodedImage cd = imageControl.getImageView().getViewImage();
                CAnnotation redoAnno = (CAnnotation) cmd.getValue("Value");
                if ((cd == null) || (redoAnno == null)) {
                    // image or annotation deleted
                    return;
                }
                // Reactivated before regeneration so the rebuilt image includes it again. The
                // replay order matches Undo.
                redoAnno.setActive();
                cd.regenerateImage();
                // tricky part here - clonebrush undo
                CloneBrushListener.replayAnnotations(cd);

                imageControl.repaintFrame(true);
                imageControl.repaint();
            }

            @Override
            public void Dispose(UndoCommand cmd) {

            }
        });

        undoManager.addCommand(cmd);

    }

    /**
     * only the annotation types listed here are loaded as a history step
     */
    final static int[] SUPPORTED_ANNOS = {2, 7, 6, 53, 31, 41, 65, 1, 1, 21, 20, 8, 11, 5};

    /**
     * check if an annotation will be recorded as undo step
     *
     * @param ann
     * @return true if the annotation is supported as undostep
     */
    private static boolean isSupportedUndoStep(CAnnotation ann) {

        // Types not listed here never reach createUndoHistoryStep, and annotations of those types
        // get no undo entry.
        for (int annType : SUPPORTED_ANNOS) {
            if (annType == ann.getType()) {
                return true;
            }
        }
        return false;
    }

}
