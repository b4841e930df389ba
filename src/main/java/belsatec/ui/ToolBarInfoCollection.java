/*
 * Groups toolbar infos under a (mainID, subID) key, keeping keys in first-insertion order. It
 * returns fresh lists that callers can change without altering the stored ones, and every method
 * locks the collection.
 */
package belsatec.ui;

import java.util.Comparator;
import java.util.LinkedList;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.LinkedMap;

public class ToolBarInfoCollection {
	private LinkedMap<MultiKey<Integer>,LinkedList<ToolBarInfo>> m_SubToolBars;
	public ToolBarInfoCollection(){m_SubToolBars=new LinkedMap<MultiKey<Integer>,LinkedList<ToolBarInfo>>();}
	/**
	 * remove finds the entry through the info's own mainID and subID fields, so those fields
	 * should equal the IDs given here.
	 */
	public synchronized void addToolbarInfo(int mainID, int subID, ToolBarInfo tbi){
		MultiKey<Integer> mk=new MultiKey<Integer>(mainID, subID);
		LinkedList<ToolBarInfo> toolbars=m_SubToolBars.get(mk);
		if (toolbars==null){
			toolbars=new LinkedList<ToolBarInfo>();
			m_SubToolBars.put(mk, toolbars);
		}
		toolbars.add(tbi);
	}
	public synchronized LinkedList<ToolBarInfo> getToolbarInfos(){return getToolbarInfos(-1, -1);}
	public synchronized LinkedList<ToolBarInfo> getToolbarInfos(int mainID, int subID){
		LinkedList<ToolBarInfo> tbiList=new LinkedList<>();
		// A single key is read only when both IDs are non-negative. Otherwise subID is ignored:
		// (2,-1) returns keys (2,0) and (2,5) but not (3,0), and a negative mainID returns
		// everything.
		if (mainID>=0 && subID>=0){
			LinkedList<ToolBarInfo> tmpList=m_SubToolBars.get(new MultiKey<Integer>(mainID, subID));
			if (tmpList!=null)tbiList.addAll(tmpList);
		}else{
			// return toolbars filtered by mainID
			m_SubToolBars.entrySet().stream().filter(e->{
				if(mainID<0)return true;
				return e.getKey().getKey(0) == mainID;
			
			// filtered map to list of toolbars
			}).map(e->e.getValue())
			// filtered lists to main list
			.forEach(tbiList::addAll);
			
			// sort tbis by mainID, subID
			tbiList.sort(new Comparator<ToolBarInfo>() {public int compare(ToolBarInfo o1, ToolBarInfo o2) {
				// Orders by the infos' own IDs. List.sort is stable, so infos with equal pairs
				// keep their insertion order.
				if(o1.mainID==o2.mainID) {
					return o1.subID-o2.subID;
				}else {
					return o1.mainID-o2.mainID;
				}
			}});
		}
		return tbiList;
	}
	public synchronized void remove(ToolBarInfo tbi){
		int mainID=tbi.mainID;
		int subID=tbi.subID;
		LinkedList<ToolBarInfo> tbis=m_SubToolBars.get(new MultiKey<Integer>(mainID, subID));
		// An unknown key is ignored, and a list emptied here stays in the map.
		if (tbis==null)return;
		tbis.remove(tbi);
	}
}
