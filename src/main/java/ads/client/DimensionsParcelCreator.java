/*
 * Rebuilds a DimensionsParcel from a field-tagged parcel by scanning fields until the end offset
 * given by the header.
 */
package ads.client;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelReader;

public final class DimensionsParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readHeader(parcel);
        int width = 0;
        int height = 0;
        // Fields may arrive in any order: id 1 sets width, id 2 sets height, any other id is
        // skipped, and an absent field stays 0. For example fields with ids 2 (value 50) then 1
        // (value 320) give width 320 and height 50.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId != 1) {
                if (fieldId != 2) {
                    ParcelReader.skipUnknownField(parcel, header);
                } else {
                    height = ParcelReader.readInt(parcel, header);
                }
            } else {
                width = ParcelReader.readInt(parcel, header);
            }
        }
        ParcelReader.checkHeaderEnd(parcel, end);
        return new DimensionsParcel(width, height);
    }

    @Override
    public final Object[] newArray(int size) {
        return new DimensionsParcel[size];
    }
}
