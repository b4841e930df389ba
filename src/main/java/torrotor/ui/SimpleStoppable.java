/*
 * Holds a stop flag that threads set, clear and poll under the object's lock; one shared instance
 * is made at class load, more via create().
 */
package torrotor.ui;

public class SimpleStoppable
{
private  String m_Id = new String();
private  volatile boolean stopped = false;

private static final SimpleStoppable INSTANCE = create();

public static SimpleStoppable create()
{
	SimpleStoppable stop =new SimpleStoppable();
	// The id is a random number from 0 to 99, so two instances can share one.
	stop.setId(((Integer)((int)(Math.random()*100))).toString());
	return stop;
}

public static SimpleStoppable instance()
{
	return INSTANCE;
}

public synchronized void stop()
{
	
    stopped = true;
}

public synchronized void restart()
{
	stopped = false;
}

public synchronized boolean isRun() 
{
      return !stopped;
}
public synchronized boolean isStopped() 
{
      return stopped;
}
public void setId(String id) 
{
	m_Id = "[" + id + "] " + SimpleStoppable.class.getSimpleName();
}
private SimpleStoppable(){}
}
