/*
 * Maps the user's LDAP group names to local group ids. getMappedIDList reads the group attributes
 * from the resource proxy, where each attribute's string lists group names separated by commas or
 * semicolons. It splits those strings with parseADGroups, builds a map from each name to its ids,
 * and collects the ids of every name in the user's list.
 */
package vallanix.admin.resource;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.StringTokenizer;

import ralradex.tools.RxLogWriter;

import solmetra.iserver.IResourceProxy;
import solmetra.typesg.GroupAttrib;

public class ADGroupMap {
	
	public static LinkedHashSet<Integer> getMappedIDList(IResourceProxy ResourceProxy, LinkedList<String> strUserADGroups)
	{
		boolean bRet = true;
		
		LinkedHashMap<String, LinkedList<Integer>> m_ADGroupMap = null;
		LinkedList<GroupAttrib>  m_GroupAttribs;
		
		GroupAttrib selAttrib = new GroupAttrib();
		selAttrib.setGroupID(0);
						
		LinkedList<String> ladgroups = null;
		
		try
		{
			m_GroupAttribs = ResourceProxy.getGroupAttrib(selAttrib);
			if(m_GroupAttribs != null)
			{
				m_ADGroupMap = new LinkedHashMap<String, LinkedList<Integer>>();
			
				for (GroupAttrib grAttr : m_GroupAttribs)
				{
					ladgroups = null;
					String strADGroupsToParse = grAttr.getStringValue(); 
					int nRmxGroupID = grAttr.getGroupID();
					// A null string value throws inside the try and makes the whole method return
					// null; an empty one is skipped.
					if(!strADGroupsToParse.isEmpty())
						ladgroups = parseADGroups(strADGroupsToParse);
					
					if(ladgroups != null)
					{
						for(int i=0; i< ladgroups.size(); i++)
						{
							String strOneADName = ladgroups.get(i);
							// Stored names are trimmed, but the user's names are looked up exactly
							// as given. For example, group 5 with "Admins; Staff" and group 7 with
							// "Staff" give Admins → [5] and Staff → [5, 7].
							strOneADName = strOneADName.trim();
							
							LinkedList<Integer> nIDS = null;
							
							if(!m_ADGroupMap.containsKey(strOneADName))
							{
								nIDS = new LinkedList<Integer>();
								nIDS.add(nRmxGroupID);
								m_ADGroupMap.put(strOneADName, nIDS);
							}
							else
							{
								nIDS = m_ADGroupMap.get(strOneADName);
								nIDS.add(nRmxGroupID);
								m_ADGroupMap.put(strOneADName, nIDS);
								
							}
						}
					}
				}
			}
		}
		catch(RemoteException ex)
		{
			bRet = false;
			RxLogWriter.LOG.debug("(GroupAttrib) DB error");
			RxLogWriter.LOG.error(ex);
			return null;
		}
		catch(Exception ex)
		{
			RxLogWriter.LOG.debug("(GroupAttrib)Handling error");
			RxLogWriter.LOG.error(ex);
			return null;
		}
		
		// Null is returned on a proxy error, on any other exception, when there are no attributes,
		// or when no names are mapped at all; an empty set instead means the user matched nothing.
		if (m_ADGroupMap == null)
		{
			return null;
		}
		ArrayList<String> keys = new ArrayList<String>(m_ADGroupMap.keySet());
		if (keys.size()==0)
		{
			return null;
		}
		
		LinkedHashSet<Integer> nListIDUserMapped = new LinkedHashSet<Integer>();
		LinkedList<Integer> ntempIDS = null;
		
		// The set drops repeated ids and keeps first-seen order: user groups [Staff, Admins] with
		// the map above give {5, 7}.
		for(String key: strUserADGroups) 
		{
			ntempIDS = m_ADGroupMap.get(key);
			if(ntempIDS != null)
			{
				for(Integer val: ntempIDS) {
					try
					{
						nListIDUserMapped.add(val);
					}
					catch(Exception ex)
					{	
					}
				}
			}
		}				
		return nListIDUserMapped;
	}
	
	//----------------------------------------------------------------------------------
	private static LinkedList<String> parseADGroups(String strLine)
	{
		LinkedList<String> list = null;

		// Commas and semicolons both separate names, and StringTokenizer skips empty tokens, so
		// "A,,B;" yields [A, B]; a string made only of separators yields null rather than an empty
		// list.
		StringTokenizer tokens = new StringTokenizer(strLine, ",;");
		
		int nCount = tokens.countTokens();
		if(nCount ==0)
			return list;
		list = new LinkedList<String>();
		if(nCount ==1)
		{
			String value = tokens.nextToken();
			list.add(value);
		}
		else
		{
			while(tokens.hasMoreTokens())
			{
				String value = tokens.nextToken();
				list.add(value);
			}
		}
		return list;
	}
	
	
}
