/*
 * Parcelable pair of a string name and a Bundle of extras, written as field 1 and field 2 inside
 * one length-prefixed object that NamedBundleCreator reads back.
 */
package ads.internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import parcels.ParcelWriter;
import parcels.ParcelableBase;

public final class NamedBundle extends ParcelableBase {
    public static final Parcelable.Creator<NamedBundle> CREATOR = new NamedBundleCreator();
    public final String name;
    public final Bundle extras;

    public NamedBundle(String name, Bundle extras) {
        this.name = name;
        this.extras = extras;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel parcel, int flags) {
        // The header returned here marks where the length goes; finishObjectHeader uses it to
        // patch in the size after both fields are written.
        int header = ParcelWriter.beginObjectHeader(parcel);
        ParcelWriter.writeString(parcel, 1, name, false);
        ParcelWriter.writeBundle(parcel, 2, extras, false);
        ParcelWriter.finishObjectHeader(parcel, header);
    }
}
