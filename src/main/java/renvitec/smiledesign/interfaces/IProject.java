package renvitec.smiledesign.interfaces;

import java.util.ArrayList;

/**
 * A smile design project: the shells (one per patient photo set) of the module.
 */
public interface IProject
{
    public ArrayList<IShell> getItems();

    public void setItems(ArrayList<IShell> items);

    public IShell createShell();
}
