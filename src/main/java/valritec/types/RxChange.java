/*
 * Abstract SyncObject for a change record that adds change, image, patient and head-object ID
 * accessors and a type string; Jackson stores the concrete class name in an "@class" property so
 * the right subclass is rebuilt.
 */
package valritec.types;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

import ralradex.types.SyncObject;

@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public abstract class RxChange extends SyncObject {

    public abstract int getChangeID();

    public abstract String getType();

    public abstract int getImageID();
    public abstract void setImageID(int n);

    public abstract int getPatientID();
    public abstract void setPatientID(int n);

    public abstract int getHeadObjectID();
    public abstract void setHeadObjectID(int n);

}
