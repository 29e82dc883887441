package ads.client;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelReader;

public final class StringParcelCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // Only field 15 is kept and other ids are skipped. If the field is absent the value stays
        // null; if it repeats, the last one wins.
        int end = ParcelReader.readHeader(parcel);
        String str = null;
        while (parcel.dataPosition() < end) {
            int readHeader = ParcelReader.readFieldHeader(parcel);
            if (ParcelReader.getFieldId(readHeader) != 15) {
                ParcelReader.skipUnknownField(parcel, readHeader);
            } else {
                str = ParcelReader.readString(parcel, readHeader);
            }
        }
        ParcelReader.checkHeaderEnd(parcel, end);
        return new StringParcel(str);
    }

    @Override
    public final Object[] newArray(int size) {
        return new StringParcel[size];
    }
}
