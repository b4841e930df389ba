/*
 * Forwards undo, redo and revert requests to every non-null image in the list last given to
 * setViewImage, then tells the registered IUndoListener objects what happened. The list is
 * replaced whenever the focused image changes, and the previous one is emptied first. Listeners
 * hear nothing while the list is null or empty. The single-step methods notify once per image that
 * changed, while the counted variants notify at most once in total.
 */
package belsatec.ui;

import java.util.ArrayList;
import java.util.LinkedList;

import sellemex.types.CDecodedImage;

/**
 * This class is a glue between the listener callbacks and the actual state of
 * an image The class stores a new ArrayList containing the image states is
 * passed whenever the focused image changes.
 *
 *
 */
public class UndoController {

    /**
     * Selects which callback notifyListeners sends to each listener.
     */
    private enum Operation {
        UNDO, REDO, REVERT;
    }

    /**
     * Null until setViewImage is first called; every operation silently does nothing while it
     * stays null.
     */
    private ArrayList<CDecodedImage> m_Images = null;
    /**
     * Holds each listener at most once, in registration order, because addListener checks contains
     * first.
     */
    private LinkedList<IUndoListener> m_Listeners = new LinkedList<IUndoListener>();

    public UndoController() {
    }

    public void setViewImage(ArrayList<CDecodedImage> cdimages) {
        // clear the previously stored image list before replacing it
        if (m_Images != null) {
            m_Images.clear();
            m_Images = null;
        }
        m_Images = cdimages;
    }

    /**
     * Sends one undoDone per image whose undo returned true. For example, with three images where
     * two succeed, each listener receives two callbacks.
     */
    public void undo() {
        if (m_Images != null) {
            for (CDecodedImage cdimage : m_Images) {
                if (cdimage != null) {
                    if (cdimage.undo()) {
                        notifyListeners(Operation.UNDO);
                    }
                }
            }
        }
    }

    /**
     * Runs times rounds over all images and notifies once at the end if any undo succeeded. For
     * example, times = 2 with images A and B calls A, B, A, B and then sends one undoDone. A value
     * of zero or less does nothing.
     */
    public void undo(int times) {
        boolean changed = false;
        if (m_Images != null) {
            int timesLeft = times;
            while (timesLeft > 0) {
                timesLeft--;
                for (CDecodedImage cdimage : m_Images) {
                    if (cdimage != null) {
                        if (cdimage.undo()) {
                            changed = true;
                        }
                    }
                }
            }
        }
        if (changed) {
            notifyListeners(Operation.UNDO);
        }
    }

    public void redo() {
        if (m_Images != null) {
            for (CDecodedImage cdimage : m_Images) {
                if (cdimage != null) {
                    if (cdimage.redo()) {
                        notifyListeners(Operation.REDO);
                    }
                }
            }
        }
    }

    /**
     * Same as undo(int), but calls redo and sends redoDone.
     */
    public void redo(int times) {
        boolean changed = false;
        if (m_Images != null) {
            int timesLeft = times;
            while (timesLeft > 0) {
                timesLeft--;
                for (CDecodedImage cdimage : m_Images) {
                    if (cdimage != null) {
                        if (cdimage.redo()) {
                            changed = true;
                        }
                    }
                }
            }
        }
        if (changed) {
            notifyListeners(Operation.REDO);
        }
    }

    public void revertToOriginal() {
        if (m_Images != null) {
            for (CDecodedImage cdimage : m_Images) {
                if (cdimage != null) {
                    cdimage.revertoToOriginal();
                }
            }
            // Notifies whenever the list is non-null, even if no image actually reverted.
            notifyListeners(Operation.REVERT);
        }
    }

    public void addListener(IUndoListener listener) {
        if (!m_Listeners.contains(listener)) {
            m_Listeners.add(listener);
        }
    }

    public void removeListener(IUndoListener listener) {
        m_Listeners.remove(listener);
    }

    /**
     * Sends redoDone to every listener except the caller, compared by identity, so the listener
     * that started the redo is not told about it again.
     */
    public void redoUpdate(IUndoListener caller) {

        if ((m_Images != null) && (!m_Images.isEmpty())) {
            for (IUndoListener listener : m_Listeners) {
                if (listener != caller) {
                    listener.redoDone();
                }
            }
        }
    }

    private void notifyListeners(Operation op) {
        if ((m_Images != null) && (!m_Images.isEmpty())) {
            for (IUndoListener listener : m_Listeners) {
                if (op == Operation.UNDO) {
                    listener.undoDone();
                } else if (op == Operation.REDO) {
                    listener.redoDone();
                } else if (op == Operation.REVERT) {
                    listener.revertToOriginalDone();
                }
            }
        }
    }

}
