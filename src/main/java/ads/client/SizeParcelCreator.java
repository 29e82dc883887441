/*
 * Decodes SizeParcel objects. It reads the end of the framed object, walks field headers up to
 * that end, assigns width, height and text from field ids 1 to 3, skips any other id, and builds a
 * SizeParcel from the collected values.
 */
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
        int end = ParcelReader.readObjectEnd(parcel);
        // Defaults apply when a field is absent: a parcel holding only field 3 yields width 0,
        // height 0 and the given text.
        int width = 0;
        int height = 0;
        String text = null;
        while (parcel.dataPosition() < end) 
        {
            int header = ParcelReader.readFieldHeader(parcel);
            switch (ParcelReader.getFieldId(header))
            {
            case 1: // '\001'
                width = ParcelReader.readInt(parcel, header);
                break;

            case 2: // '\002'
                height = ParcelReader.readInt(parcel, header);
                break;

            case 3: // '\003'
                text = ParcelReader.readString(parcel, header);
                break;

            default:
                ParcelReader.skipField(parcel, header);
                break;
            }
        }
        ParcelReader.checkEnd(parcel, end);
        return new SizeParcel(width, height, text);
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new SizeParcel[size];
    }
}
