/*
 * Wraps one string for transfer between processes, stored under field id 15 and read back by
 * StringParcelCreator.
 */
package ads.client;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelBase;
import safeparcel.ParcelWriter;

public final class StringParcel extends ParcelBase {
    public static final Parcelable.Creator<StringParcel> CREATOR = new StringParcelCreator();
    public final String value;

    StringParcel(String value) {
        this.value = value;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = ParcelWriter.beginHeader(parcel);
        // Field id 15 is the only id the creator keeps, so any change must be made in both
        // classes.
        ParcelWriter.writeString(parcel, 15, this.value, false);
        ParcelWriter.finishHeader(parcel, header);
    }
}
