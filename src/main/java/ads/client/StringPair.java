/*
 * Parcelable pair of strings written as one framed object, with first under field id 1 and second
 * under field id 2.
 */
package ads.client;

import android.os.Parcel;
import android.os.Parcelable;

import parceling.ParcelWriter;

public final class StringPair extends parceling.ParcelableBase
{

    public StringPair(String first, String second)
    {
        this.first = first;
        this.second = second;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags)
    {
        int header = ParcelWriter.beginObject(parcel);
        ParcelWriter.writeString(parcel, 1, first, false);
        ParcelWriter.writeString(parcel, 2, second, false);
        ParcelWriter.finishObject(parcel, header);
    }

    /**
     * CREATOR is a StringPairParcelCreator, so any change to the field ids in writeToParcel has to
     * be matched on the reading side.
     */
    public static final Parcelable.Creator<StringPair> CREATOR = new StringPairParcelCreator();
    public final String first;
    public final String second;

}
