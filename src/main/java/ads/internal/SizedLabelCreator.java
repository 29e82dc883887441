/*
 * Reads a SizedLabel back from a parcel by dispatching on each field id: 1 is the type, 2 the
 * label, 3 the size and 1000 the version code. Other ids are skipped, and absent fields default to
 * 0 or null.
 */
package ads.internal;

import android.os.Parcel;
import android.os.Parcelable;

import parcels.ParcelReader;

public final class SizedLabelCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        int type = 0;
        String label = null;
        int size = 0;
        int versionCode = 0;
        // A parcel holding only ids 2 and 1000 gives a label and version code, with type and size
        // left at 0.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId == 1) {
                type = ParcelReader.readInt(parcel, header);
            } else if (fieldId == 2) {
                label = ParcelReader.createString(parcel, header);
            } else if (fieldId == 3) {
                size = ParcelReader.readInt(parcel, header);
            } else if (fieldId != 1000) {
                ParcelReader.skipUnknownField(parcel, header);
            } else {
                versionCode = ParcelReader.readInt(parcel, header);
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        // Constructor order puts the version code first, unlike the field ids, so new fields must
        // match both sides.
        return new SizedLabel(versionCode, type, label, size);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int length) {
        return new SizedLabel[length];
    }
}
