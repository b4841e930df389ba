/*
 * Callback a group fires after its contents or open/closed size change.
 */
package renvitec.ui;

public interface ObjectSelectionGroupNotification
{
    public void onContentChanged();
}
