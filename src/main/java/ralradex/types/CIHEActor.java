/*
 * Wraps one IHE actor record together with its list of typed attributes. It offers lookup by
 * attribute-type code, dirty checking, in-place update of attributes, and building the actor's
 * endpoint URI from them. replaceAttribute edits the first attribute with a matching type or
 * creates a new one tied to the wrapped actor's ID. The nested ActorType converts the numeric
 * actor-type codes to a profile and actor pair and back, and supplies display text. getActorID,
 * getActorType, isDirty, getActorURI and attribute creation all read the wrapped actor, so it must
 * be non-null for them.
 */
package ralradex.types;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;

import ralradex.typesg.IHEActor;
import ralradex.typesg.IHEActorAttr;

public class CIHEActor implements Serializable
{
    /**
     * Attribute-type codes, matched against IHEActorAttr.getAttrType. They form a separate code
     * space from the TYPE_ codes, so AT_STR_NAMESPACE_ID and TYPE_DSS both being 11 do not clash.
     */
    public static final int AT_STR_URI = 0;
    public static final int AT_STR_IP_ADDRESS = 1;
    public static final int AT_NUM_PORT = 2;
    public static final int AT_ENABLE_TLS = 14;

    public static final int AT_STR_NAMESPACE_ID = 11;
    public static final int AT_STR_UNIVERSAL_ID = 12;
    public static final int AT_STR_ROOT_ID = 13;

    /**
     * Actor-type codes as returned by getActorType. ActorType.instanceFromType and
     * ActorType.getActorType convert between these codes and profile/actor pairs.
     */
    public static final int TYPE_PIX_IDENTITY_SOURCE = 3;
    public static final int TYPE_PIXV3_IDENTITY_SOURCE = 4;
    public static final int TYPE_XDS_DC = 5;
    public static final int TYPE_XDS_IDC = 6;
    public static final int TYPE_PIX_CONSUMER = 7;
    public static final int TYPE_PIX_MANAGER = 8;
    public static final int TYPE_PIXV3_CONSUMER = 9;
    public static final int TYPE_PIXV3_MANAGER = 10;
    public static final int TYPE_DSS = 11;

    /**
     * Display texts returned by the nested enums' toString. The DSS actor shows PROFILE_DSS rather
     * than an actor text.
     */
    public static final String PROFILE_PIX          = "PIX";
    public static final String PROFILE_PIXV3        = "PIXv3";
    public static final String PROFILE_XDS          = "XDS";
    public static final String PROFILE_XDSI         = "XDS-I";
    public static final String PROFILE_DSS          = "DSS / Order Filler";
    public static final String ACTOR_PATIENT_IDENTITY_SOURCE = "Patient Identity Source";
    public static final String ACTOR_PIX_CONSUMER = "PIX Consumer";
    public static final String ACTOR_PIX_MANAGER = "PIX Manager";
    public static final String ACTOR_DOCUMENT_CONSUMER = "Document Consumer";
    public static final String ACTOR_IMAGING_DOCUMENT_CONSUMER = "Imaging Document Consumer";

    private IHEActor m_IHEActor;
    private LinkedList<IHEActorAttr> m_Attributes;

    public CIHEActor(IHEActor iheactor, LinkedList<IHEActorAttr> attributes) {
        m_IHEActor = iheactor;
        m_Attributes = attributes;
    }

    public IHEActor getActor() {
        return m_IHEActor;
    }

    public void setActor(IHEActor actor) {
        m_IHEActor = actor;
    }

    /**
     * When no list is held, a fresh empty list is returned and not stored, so anything added to it
     * is lost. Use replaceAttribute to add an attribute that stays.
     */
    public LinkedList<IHEActorAttr> getAttributes() {
        if(m_Attributes == null)
            return new LinkedList<>();
        return m_Attributes;
    }

    public void setAttributes(LinkedList<IHEActorAttr> attributes) {
        m_Attributes = attributes;
    }

    public int getActorID(){
        return m_IHEActor.getActorID();
    }

    public int getActorType(){
        return m_IHEActor.getType();
    }
    
    /**
     * Reads the type of the passed actor, not the wrapped one. An unmapped type makes
     * instanceFromType return null, and this call then throws NullPointerException.
     */
    public String getActorTypeStr(IHEActor actor){
        return ActorType.instanceFromType(actor.getType()).toString();
    }

    /**
     * Returns the first attribute in list order with this type, so later duplicates are never seen
     * by the getters or by replaceAttribute.
     */
    public IHEActorAttr getAttribute(int attrType) {
        if(m_Attributes != null){
            for(IHEActorAttr attr:m_Attributes) {
                if(attr.getAttrType() == attrType)
                    return attr;
            }
        }
        return null;
    }

    /**
     * The actor's own flag is checked first. The attribute scan runs only when the actor is clean,
     * and it stops at the first dirty attribute.
     */
    public boolean isDirty(){
        boolean isDirty = m_IHEActor.isDirty();
        if(!isDirty && m_Attributes != null){
            for(IHEActorAttr attrib:m_Attributes){
                if(attrib.isDirty()){
                    isDirty = true;
                    break;
                }
            }
        }
        return isDirty;
    }
    
    public String getStringAttrib(int attribType){
        IHEActorAttr attrib = getAttribute(attribType);
        if(attrib != null)
            return attrib.getStringValue();
        else
            return null;
    }

    /**
     * -1 stands for a missing attribute, so a stored -1 cannot be told apart from an absent one.
     * getActorURI relies on this, treating missing TLS as off and a missing port as none.
     */
    public int getIntAttrib(int attribType){
        IHEActorAttr attrib = getAttribute(attribType);
        if(attrib != null)
            return attrib.getIntValue();
        else
            return -1;
    }

    /**
     * Writes only when the value differs, so replacing 5 with 5 leaves the existing attribute
     * untouched. A missing attribute is created and appended.
     */
    public void replaceAttribute(int attribType, int value){
        IHEActorAttr attrib = getAttribute(attribType);
        if(attrib != null){
            int currentValue = attrib.getIntValue();
            if(currentValue != value)
                attrib.setIntValue(value);
        } else {
            attrib = new IHEActorAttr();
            attrib.setIntValue(value);
            addAttrib(attrib, attribType);
        }
    }

    /**
     * A null stored value is compared as "", so replacing it with "" writes nothing. Replacing it
     * with null does write, because "".equals(null) is false.
     */
    public void replaceAttribute(int attribType, String value){
        IHEActorAttr attrib = getAttribute(attribType);
        if(attrib != null){
            String currentValue = attrib.getStringValue();
            if(currentValue == null)
                currentValue = "";
            if(!currentValue.equals(value))
                attrib.setStringValue(value);
        } else {
            attrib = new IHEActorAttr();
            attrib.setStringValue(value);
            addAttrib(attrib, attribType);
        }
    }

    /**
     * Stamps the new attribute with its type and the wrapped actor's ID, and creates the list on
     * first use so later getAttribute calls find the attribute.
     */
    private void addAttrib(IHEActorAttr attrib, int attribType) {
        attrib.setAttrType(attribType);
        attrib.setActorID(m_IHEActor.getActorID());
        if(m_Attributes == null)
            m_Attributes = new LinkedList<>();
        m_Attributes.add(attrib);
    }

    public URI getActorURI(){
        String prefix = getIntAttrib(CIHEActor.AT_ENABLE_TLS) > 0 ? "https://" : "http://"; 
        int actorType = getActorType();

        boolean isPixv3 = (   (actorType == CIHEActor.TYPE_PIXV3_CONSUMER)
                           || (actorType == CIHEActor.TYPE_PIXV3_IDENTITY_SOURCE)
                           || (actorType == CIHEActor.TYPE_PIXV3_MANAGER));


        String ip = isPixv3 ?
                getStringAttrib(CIHEActor.AT_STR_URI) :
                getStringAttrib(CIHEActor.AT_STR_IP_ADDRESS);

        // PIXv3 actors store a full URI; strip its scheme, the prefix is added below
        ip = (isPixv3 && ip != null) ? ip.replaceAll("http[s]?://","") : ip;
        

        // PIXv3 actors never get a port appended, since their stored URI already carries any port.
        // For other actors, only a positive port is added.
        int intport = getIntAttrib(CIHEActor.AT_NUM_PORT);
        String port = (!isPixv3 && (intport > 0) ? (":" + intport) : "");

        // Without a host there is no usable endpoint, so null is returned instead of a URI made of
        // a bare scheme.
        if((ip == null) ||
           ip.isEmpty()){
            return null;
        }

        try{
            // A host or path that is malformed for java.net.URI also yields null rather than an
            // exception, so callers must handle null for both cases.
            URI uri = new URI( prefix + ip + port);
            return uri;
        }catch(URISyntaxException ex){
            return null;
        }
    }

    /**
     * Pairs a profile with an actor role and maps the pair to and from the numeric TYPE_ codes.
     * Both fields are final, so an instance never changes after construction.
     */
    public static final class ActorType {
        public static enum Profiles {
            PIX,
            PIXv3,
            XDS,
            XDS_I,
            ORM;
            @Override
            public String toString() {
                switch(this) {
                    case PIX:
                        return PROFILE_PIX;
                    case PIXv3:
                        return PROFILE_PIXV3;
                    case XDS:
                        return PROFILE_XDS;
                    case XDS_I:
                        return PROFILE_XDSI;
                    case ORM:
                        return "ORM";
                }
                // Every constant is handled by the switch, so this empty-string fallback is only
                // reached if a constant is added without a case.
                return "";
            }
        }
        public static enum Actors {
            PATIENT_IDENTITY_SOURCE,
            PIX_CONSUMER,
            PIX_MANAGER,
            DOCUMENT_CONSUMER,
            IMAGING_DOCUMENT_CONSUMER,
            DSS;
            @Override
            public String toString() {
                switch(this) {
                    case PATIENT_IDENTITY_SOURCE:
                        return ACTOR_PATIENT_IDENTITY_SOURCE;
                    case PIX_CONSUMER:
                        return ACTOR_PIX_CONSUMER;
                    case PIX_MANAGER:
                        return ACTOR_PIX_MANAGER;
                    case DOCUMENT_CONSUMER:
                        return ACTOR_DOCUMENT_CONSUMER;
                    case IMAGING_DOCUMENT_CONSUMER:
                        return ACTOR_IMAGING_DOCUMENT_CONSUMER;
                    case DSS:
                        return PROFILE_DSS;
                }
                return "";
            }
        }
        /**
         * PIX and PIXv3 offer the same three actors, and the XDS, XDS-I and ORM profiles each
         * offer exactly one. A null profile makes the switch throw NullPointerException.
         */
        public static Actors[] getActors(Profiles profile){
            switch(profile) {
                case PIX:
                    return new Actors[]{
                        Actors.PATIENT_IDENTITY_SOURCE,
                        Actors.PIX_CONSUMER,
                        Actors.PIX_MANAGER
                    };
                case PIXv3:
                    return new Actors[]{
                        Actors.PATIENT_IDENTITY_SOURCE,
                        Actors.PIX_CONSUMER,
                        Actors.PIX_MANAGER
                    };
                case XDS:
                    return new Actors[]{
                        Actors.DOCUMENT_CONSUMER
                    };
                case XDS_I:
                    return new Actors[]{
                        Actors.IMAGING_DOCUMENT_CONSUMER
                    };
                case ORM:
                    return new Actors[]{
                        Actors.DSS
                    };
            }
            return new Actors[]{};
        }
        private final Profiles m_Profile;
        private final Actors m_Actor;
        /**
         * Codes outside the nine TYPE_ values, including 0 and the attribute codes 1 and 2, give
         * null, so callers must check before using the result.
         */
        public static ActorType instanceFromType(int type) {
            switch(type) {
                case TYPE_PIX_IDENTITY_SOURCE:
                    return new ActorType(Profiles.PIX, Actors.PATIENT_IDENTITY_SOURCE);
                case TYPE_PIXV3_IDENTITY_SOURCE:
                    return new ActorType(Profiles.PIXv3, Actors.PATIENT_IDENTITY_SOURCE);
                case TYPE_XDS_DC:
                    return new ActorType(Profiles.XDS, Actors.DOCUMENT_CONSUMER);
                case TYPE_XDS_IDC:
                    return new ActorType(Profiles.XDS_I, Actors.IMAGING_DOCUMENT_CONSUMER);
                case TYPE_PIX_CONSUMER:
                    return new ActorType(Profiles.PIX, Actors.PIX_CONSUMER);
                case TYPE_PIX_MANAGER:
                    return new ActorType(Profiles.PIX, Actors.PIX_MANAGER);
                case TYPE_PIXV3_CONSUMER:
                    return new ActorType(Profiles.PIXv3, Actors.PIX_CONSUMER);
                case TYPE_PIXV3_MANAGER:
                    return new ActorType(Profiles.PIXv3, Actors.PIX_MANAGER);
                case TYPE_DSS:
                    return new ActorType(Profiles.ORM, Actors.DSS);
            }
            return null;
        }
        public ActorType(Profiles profile, Actors actor) {
            m_Profile = profile;
            m_Actor = actor;
        }
        public Profiles getProfile() {
            return m_Profile;
        }
        public Actors getActor() {
            return m_Actor;
        }
        /**
         * Inverse of instanceFromType. A pair with no code, such as XDS with PIX_CONSUMER, gives
         * -1, and a null profile throws NullPointerException at equals.
         */
        public int getActorType() {
            if((m_Profile.equals(Profiles.PIX)) && (m_Actor.equals(Actors.PATIENT_IDENTITY_SOURCE)))
                return TYPE_PIX_IDENTITY_SOURCE;
            if((m_Profile.equals(Profiles.PIXv3)) && (m_Actor.equals(Actors.PATIENT_IDENTITY_SOURCE)))
                return TYPE_PIXV3_IDENTITY_SOURCE;
            if((m_Profile.equals(Profiles.PIX)) && (m_Actor.equals(Actors.PIX_CONSUMER)))
                return TYPE_PIX_CONSUMER;
            if((m_Profile.equals(Profiles.PIXv3)) && (m_Actor.equals(Actors.PIX_CONSUMER)))
                return TYPE_PIXV3_CONSUMER;
            if((m_Profile.equals(Profiles.PIX)) && (m_Actor.equals(Actors.PIX_MANAGER)))
                return TYPE_PIX_MANAGER;
            if((m_Profile.equals(Profiles.PIXv3)) && (m_Actor.equals(Actors.PIX_MANAGER)))
                return TYPE_PIXV3_MANAGER;
            if((m_Profile.equals(Profiles.XDS)) && (m_Actor.equals(Actors.DOCUMENT_CONSUMER)))
                return TYPE_XDS_DC;
            if((m_Profile.equals(Profiles.XDS_I)) && (m_Actor.equals(Actors.IMAGING_DOCUMENT_CONSUMER)))
                return TYPE_XDS_IDC;
            if((m_Profile.equals(Profiles.ORM)) && (m_Actor.equals(Actors.DSS)))
                return TYPE_DSS;
            return -1;
        }
        @Override
        public String toString() {
            // Guards against null parts, which the constructor allows. A valid pair renders as
            // "PIX: PIX Consumer".
            if((m_Profile == null) || (m_Actor == null))
                return "Type not defined";
            return m_Profile.toString() + ": " + m_Actor.toString();
        }
    }
}
