package ads.client;

import android.os.Parcel;

import parceling.ParcelReader;

public final class SizeParcelCreator
    implements android.os.Parcelable.Creator
{

    public SizeParcelCreator()
    {
    }

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        // Returns the end position of this object, and fields are read until the parcel reaches
        // it.
        int j = ParcelReader.readObjectEnd(parcel);
        // Absent fields keep their defaults: 0 for both ints and null for text.
        int i = 0;
        int l = 0;
        String s = null;
        while (parcel.dataPosition() < j) 
        {
            int k = ParcelReader.readFieldHeader(parcel);
            switch (ParcelReader.getFieldId(k))
            {
            case 1: // '\001'
                i = ParcelReader.readInt(parcel, k);
                break;

            case 2: // '\002'
                l = ParcelReader.readInt(parcel, k);
                break;

            case 3: // '\003'
                s = ParcelReader.readString(parcel, k);
                break;

            // Unknown ids are skipped, so parcels carrying extra fields still parse.
            default:
                ParcelReader.skipField(parcel, k);
                break;
            }
        }
        // Verifies that reading stopped exactly at the recorded end.
        ParcelReader.checkEnd(parcel, j);
        return new SizeParcel(i, l, s);
    }

    @Override
    public final Object[] newArray(int i)
    {
        return new SizeParcel[i];
    }
}
