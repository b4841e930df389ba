/*
 * Lets a model report and change whether it is locked.
 */
package sellemex.types;

public interface ILockableModel 
{
	boolean isLocked();
	
	void setLocked(boolean locked);
}
