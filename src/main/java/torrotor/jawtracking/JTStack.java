/*
 * Stack of integer triples stored in fixed chunks of 98304 ints, that is 32768 triples each.
 * Pushing past a full chunk moves to the next one, and chunks are kept after popping so later
 * pushes reuse them. Pop and peek require a non-empty stack.
 */
package torrotor.jawtracking;

import java.util.ArrayList;

public class JTStack
{
	int m_singleStackSize;
	int m_stackIndex;
	int m_stackListIndex;
	ArrayList<int[]> m_stackList = new ArrayList<int[]>();
	int[] m_currentStack;
    
	public JTStack()
	{
		m_stackIndex = 0;
		m_stackListIndex = 0;
		m_singleStackSize = 32768*3;
		m_stackList.add(new int[m_singleStackSize]);
		m_currentStack = m_stackList.get(m_stackListIndex);
	}
	
	public void push(int x, int y, int z)
	{
		m_currentStack[m_stackIndex] = x;
		m_stackIndex++;
		m_currentStack[m_stackIndex] = y;
		m_stackIndex++;
		m_currentStack[m_stackIndex] = z;
		m_stackIndex++;
		// The chunk size is a multiple of three, so a triple never straddles two chunks.
		if (m_stackIndex == m_singleStackSize)
		{
			m_stackIndex = 0;
			m_stackListIndex++;
			if (m_stackListIndex == m_stackList.size())
				m_stackList.add(new int[m_singleStackSize]);
			m_currentStack = m_stackList.get(m_stackListIndex);
		}
	}
	
	public void pop(JTStackXYZ xyz)
	{
		// At the start of a chunk the previous, full chunk becomes current; on an empty stack this
		// throws.
		if (m_stackIndex == 0)
		{
			m_stackIndex = m_singleStackSize;
			m_stackListIndex--;
			m_currentStack = m_stackList.get(m_stackListIndex);			
		}
		m_stackIndex--;
		xyz.z = m_currentStack[m_stackIndex];
		m_stackIndex--;
		xyz.y = m_currentStack[m_stackIndex];
		m_stackIndex--;
		xyz.x = m_currentStack[m_stackIndex];
	}
	
	public void peek(JTStackXYZ xyz)
	{
		// m_stackIndex points past the last pushed z
		int[] stack = m_currentStack;
		int index = m_stackIndex;
		// Index 0 means the top triple is the last one in the previous chunk.
		if (index == 0)
		{
			stack = m_stackList.get(m_stackListIndex-1);
			index = m_singleStackSize;
		}
		xyz.x = stack[index-3];
		xyz.y = stack[index-2];
		xyz.z = stack[index-1];
	}

	public boolean empty()
	{
		// Empty only when at the very start of the first chunk.
		return (m_stackIndex == 0 && m_stackListIndex == 0);
	}
}
