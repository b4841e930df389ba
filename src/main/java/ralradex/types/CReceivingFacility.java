/*
 * Wraps a ReceivingFacility record together with its list of CIHEActor wrappers, and offers lookup
 * of actors by type or by id, adding an actor for a type when none exists, and detaching one.
 * isDirty reports a change in the facility or in any of its actors. cloneRF builds a copy by
 * copy-constructing the facility, each actor and each actor attribute. The actor list may be null:
 * the lookup and mutating methods treat null as empty, and addActor creates the list on first use.
 */
package ralradex.types;

import java.io.Serializable;
import java.util.LinkedList;

import ralradex.typesg.IHEActor;
import ralradex.typesg.IHEActorAttr;
import ralradex.typesg.ReceivingFacility;

public class CReceivingFacility implements Serializable
{
	//=====================================================================
	//                             members
	//=====================================================================
	private ReceivingFacility m_ReceivingFacility;
	/**
	 * May be null. addActor keeps at most one actor per type, but a list passed in by the
	 * constructor or by setActors is taken as is.
	 */
	private LinkedList<CIHEActor> m_Actors;
		
	//=====================================================================
	//                     *** methods ***
	//=====================================================================
	//-------------------------------------------------------------------------
	//  ctor
	//-------------------------------------------------------------------------
	public CReceivingFacility(ReceivingFacility rf,LinkedList<CIHEActor> actors)
	{
		m_ReceivingFacility = rf;
		m_Actors = actors;
	}
	//-------------------------------------------------------------------------
	// getReceivingFacility
	//-------------------------------------------------------------------------
	public ReceivingFacility getReceivingFacility() { return m_ReceivingFacility; }
	//-------------------------------------------------------------------------
	// setReceivingFacility
	//-------------------------------------------------------------------------
	public void setReceivingFacility(ReceivingFacility rf) { m_ReceivingFacility = rf; }
	//-------------------------------------------------------------------------
	// getActors
	//-------------------------------------------------------------------------
	public LinkedList<CIHEActor> getActors() 
	{
		// The fresh list is not stored, so when no actors are held, adding to the returned list
		// leaves this facility unchanged.
		if(m_Actors == null) return new LinkedList<CIHEActor>();
		return m_Actors; 
	}
	//-------------------------------------------------------------------------
	// setActors
	//-------------------------------------------------------------------------
	public void setActors(LinkedList<CIHEActor> actors) { m_Actors = actors; }
	//-------------------------------------------------------------------------
	// getReceivingFacilityID
	//-------------------------------------------------------------------------
	public int getReceivingFacilityID() { return m_ReceivingFacility.getReceivingFacilityID();  }
	//-------------------------------------------------------------------------
	// getActor
	//-------------------------------------------------------------------------
	public CIHEActor getActor(int type)
	{
		if(m_Actors != null)
		{
			for(CIHEActor ca : m_Actors)
			{
				// Returns the first actor in list order whose type matches; the result is null
				// when the list is null or holds no such type.
				if(ca.getActorType() == type)  return ca; 
			}
		}
		return null;
	}
	//-------------------------------------------------------------------------
	// getActorByID
	//-------------------------------------------------------------------------
	public CIHEActor getActorByID(int id)
	{
		if(m_Actors != null)
		{
			// findAny returns some actor with the given id, or null when none matches.
			return m_Actors.stream().filter(a -> a.getActorID() == id).findAny().orElse(null);
		}
		return null;
	}
	//-------------------------------------------------------------------------
	// isDirty
	//-------------------------------------------------------------------------
	public boolean isDirty()
	{
		// The facility's own flag is checked first; the actors are scanned only when it is clean,
		// and the scan stops at the first dirty one.
		boolean isdirty = m_ReceivingFacility.isDirty();
		if(!isdirty)
		{
			if(m_Actors != null)
			{
				for(CIHEActor a : m_Actors)
				{
					if(a.isDirty())
					{
					    isdirty = true;
					    break;
					}
				}
			}
		}
		return isdirty;
	}
	//-------------------------------------------------------------------------
	// addActor
	//-------------------------------------------------------------------------
	public void addActor(int type)
	{
		// Adding a type that is already present does nothing. A new actor gets the type and the
		// facility's id, so m_ReceivingFacility must be set; it starts with null attributes.
		CIHEActor ca = getActor(type);
		if(ca == null)
		{
			IHEActor a = new IHEActor();
			a.setType(type);
			a.setReceivingFacilityID(m_ReceivingFacility.getReceivingFacilityID());
			ca = new CIHEActor(a,null);
			if(m_Actors == null) m_Actors = new LinkedList<CIHEActor>();
			m_Actors.add(ca);
		}
	}
	//-------------------------------------------------------------------------
	// removeActor
	// - notice! this does not remove actor from db
	//-------------------------------------------------------------------------
	public void removeActor(int type)
	{
		CIHEActor ca = getActor(type);
		// getActor returns non-null only when m_Actors exists, so this remove never runs on a null
		// list.
		if(ca != null) m_Actors.remove(ca); // remove actor & its attributes	
	}
	//-------------------------------------------------------------------------
	// cloneRF
	//-------------------------------------------------------------------------
	public static CReceivingFacility cloneRF(CReceivingFacility crf)
	{
		ReceivingFacility rf = new ReceivingFacility(crf.getReceivingFacility());
		LinkedList<CIHEActor> cactors = null;
		LinkedList<CIHEActor> new_cactors = null;
		// getActors never returns null, so the copy always gets a list; a source with no actors
		// yields an empty list rather than null.
		cactors = crf.getActors();
		if(cactors != null)
		{
			new_cactors = new LinkedList<CIHEActor>();
			for(CIHEActor ca : cactors)
			{
				IHEActor a = new IHEActor(ca.getActor());
				
				LinkedList<IHEActorAttr> attributes = null;
				// An actor whose attributes are null comes out of the copy with an empty attribute
				// list.
				LinkedList<IHEActorAttr> new_attributes = new LinkedList<IHEActorAttr>();
				attributes = ca.getAttributes();
				if(attributes != null)
				{
					for(IHEActorAttr ia : attributes)
					{
						IHEActorAttr new_ia = new IHEActorAttr(ia);
						new_attributes.add(new_ia);
					}
				}
				
				CIHEActor new_ca = new CIHEActor(a,new_attributes);
				new_cactors.add(new_ca);
			}
		}
		CReceivingFacility crf_new = new CReceivingFacility(rf,new_cactors);
		return crf_new;
	}
}
