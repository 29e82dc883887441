/*
 * Rebuilds an AdRequestParcel from a field-tagged parcel. It reads the object's end position, then
 * loops over field headers, dispatching on each field id, until that end is reached. It finally
 * passes the collected values to the AdRequestParcel constructor; both methods produce
 * AdRequestParcel objects.
 */
package ads.client;

import android.os.IBinder;
import android.os.Parcel;

import parceling.ParcelReader;

public final class InfoParcelCreator
    implements android.os.Parcelable.Creator
{

    public InfoParcelCreator()
    {
    }

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        int end = ParcelReader.readObjectEnd(parcel);
        int i = 0;
        String s = null;
        String s1 = null;
        AdRequestParcel adrequestparcel = null;
        IBinder ibinder = null;
        while (parcel.dataPosition() < end) 
        {
            int header = ParcelReader.readFieldHeader(parcel);
            switch (ParcelReader.getFieldId(header))
            {
            case 1: // '\001'
                i = ParcelReader.readInt(parcel, header);
                break;

            case 2: // '\002'
                s = ParcelReader.readString(parcel, header);
                break;

            case 3: // '\003'
                s1 = ParcelReader.readString(parcel, header);
                break;

            case 4: // '\004'
                // Field 4 holds a nested AdRequestParcel, read through AdRequestParcel.CREATOR.
                adrequestparcel = ParcelReader.readParcelable(parcel, header, AdRequestParcel.CREATOR);
                break;

            case 5: // '\005'
                ibinder = ParcelReader.readBinder(parcel, header);
                break;

            default:
                // Unknown ids are skipped, so a parcel carrying extra fields still decodes, while
                // fields absent from the parcel keep their defaults of 0 or null.
                ParcelReader.skipField(parcel, header);
                break;
            }
        }
        ParcelReader.checkEnd(parcel, end);
        return new AdRequestParcel(i, s, s1, adrequestparcel, ibinder);
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new AdRequestParcel[size];
    }
}
