/*
 * Rebuilds a SizedLabel from a parcel written as tagged fields. Each field starts with a header
 * from which its id is taken. Ids 1, 2, 3 and 1000 fill color, text, style and version, in
 * whatever order they appear.
 */
package ads.internal;

import android.os.Parcel;
import android.os.Parcelable;
import parcel.ParcelFieldReader;

public final class ParcelCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel in) {

        int headerEnd = ParcelFieldReader.beginHeader(in);

        // Fields missing from the parcel keep these defaults, 0 for the ints and null for text.
        int version = 0;
        int color = 0;
        String text = null;
        int style = 0;

        // Fields are read until the position reaches headerEnd. If an id appears twice, the later
        // value overwrites the earlier one.
        while (in.dataPosition() < headerEnd) {
            int header = ParcelFieldReader.readHeader(in);
            int fieldId = ParcelFieldReader.getFieldId(header);
            switch (fieldId) {
                case 1:
                    color = ParcelFieldReader.readInt(in, header);
                    break;
                case 2:
                    text = ParcelFieldReader.readString(in, header);
                    break;
                case 3:
                    style = ParcelFieldReader.readInt(in, header);
                    break;
                case 1000:
                    version = ParcelFieldReader.readInt(in, header);
                    break;
                // Unknown ids are skipped over, so a parcel with extra fields is still read and
                // the skipped data is ignored.
                default:
                    ParcelFieldReader.skipField(in, header);
                    break;
            }
        }

        ParcelFieldReader.finishHeader(in, headerEnd);
        return new SizedLabel(version, color, text, style);
    }

    @Override
    public final Object[] newArray(int size) {
        return new SizedLabel[size];
    }
}
