package ralradex.types;

import static org.junit.Assert.*;

import java.util.LinkedList;

import org.junit.Test;

import ralradex.typesg.TaskAttrib;
import ralradex.typesg.TaskConfig;

/**
 * The arguments of a scheduled or launched task: stored as one attribute string, read back as
 * the argument array the launcher hands on.
 */
public class CTaskConfigTest
{
  @Test
  public void argumentsRoundTripWithQuotedPaths()
  {
    CTaskConfig task = new CTaskConfig( new TaskConfig(), new LinkedList<TaskAttrib>() );
    // A fresh task built from an empty attribute list has no argument array at all, not an empty
    // one.
    assertNull( task.getArgs() );

    task.setArgs( "-open \"C:/my images/a.dcm\" -fast" );
    // The path with a space stays one argument, and its quotes are kept in that argument.
    assertArrayEquals( new String[] { "-open", "\"C:/my images/a.dcm\"", "-fast" }, task.getArgs() );

    // a new value inactivates the old attribute instead of removing it
    task.setArgs( "-x" );
    assertArrayEquals( new String[] { "-x" }, task.getArgs() );
    assertEquals( 2, task.getAttributes().size() );
    // The replaced attribute stays first in the list, now with status 5.
    assertEquals( 5, task.getAttributes().getFirst().getStatus() );
  }
}
