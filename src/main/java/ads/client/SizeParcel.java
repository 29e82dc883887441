/*
 * Parcelable value holding a width, a height and a string, written as one framed object under
 * field ids 1, 2 and 3, which SizeParcelCreator reads back by the same ids.
 */
package ads.client;

import android.os.Parcel;
import android.os.Parcelable;

import parceling.ParcelWriter;

public final class SizeParcel extends parceling.ParcelableBase
{

    public SizeParcel(int width, int height, String text)
    {
        this.width = width;
        this.height = height;
        this.text = text;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags)
    {
        int header = ParcelWriter.beginObject(parcel);
        ParcelWriter.writeInt(parcel, 1, width);
        ParcelWriter.writeInt(parcel, 2, height);
        ParcelWriter.writeString(parcel, 3, text, false);
        ParcelWriter.finishObject(parcel, header);
    }

    /**
     * CREATOR is the hook the platform uses to rebuild instances, so its field ids must stay in
     * step with writeToParcel.
     */
    public static final Parcelable.Creator<SizeParcel> CREATOR = new SizeParcelCreator();
    private final int width;
    private final String text;
    private final int height;
}
