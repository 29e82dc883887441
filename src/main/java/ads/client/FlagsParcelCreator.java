/*
 * Reads a FlagsParcel back by walking tagged fields up to the end offset taken from the header.
 */
package ads.client;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelReader;

public final class FlagsParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readHeader(parcel);
        boolean flagOne = false;
        boolean flagTwo = false;
        boolean flagThree = false;
        // Id 2 fills flagOne, 3 fills flagTwo and 4 fills flagThree; other ids are skipped and any
        // missing flag stays false. A parcel carrying only id 4 set to true yields false, false,
        // true.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readFieldHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId != 2) {
                if (fieldId != 3) {
                    if (fieldId != 4) {
                        ParcelReader.skipUnknownField(parcel, header);
                    } else {
                        flagThree = ParcelReader.readBoolean(parcel, header);
                    }
                } else {
                    flagTwo = ParcelReader.readBoolean(parcel, header);
                }
            } else {
                flagOne = ParcelReader.readBoolean(parcel, header);
            }
        }
        ParcelReader.checkHeaderEnd(parcel, end);
        // Arguments follow the constructor order one, two, three, which matches the wire ids 2, 3,
        // 4.
        return new FlagsParcel(flagOne, flagTwo, flagThree);
    }

    @Override
    public final Object[] newArray(int size) {
        return new FlagsParcel[size];
    }
}
