/*
 * Parcelable record of a version code, type, label and size. It is written as a length-prefixed
 * object in which the version code uses field id 1000 and the others use ids 1 to 3.
 */
package ads.internal;

import android.os.Parcel;
import android.os.Parcelable;

import parcels.ParcelWriter;
import parcels.ParcelableBase;

public final class SizedLabel extends ParcelableBase {
    public static final Parcelable.Creator<SizedLabel> CREATOR = new SizedLabelCreator();
    public final int versionCode;
    public final int type;
    public final String label;
    public final int size;

    public SizedLabel(int versionCode, int type, String label, int size) {
        this.versionCode = versionCode;
        this.type = type;
        this.label = label;
        this.size = size;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, type);
        ParcelWriter.writeString(parcel, 2, label, false);
        ParcelWriter.writeInt(parcel, 3, size);
        // Writing the version code last under id 1000 does not affect reading, since the creator
        // dispatches on each field's id and not its position.
        ParcelWriter.writeInt(parcel, 1000, versionCode);
        ParcelWriter.finishObjectHeader(parcel, header);
    }
}
