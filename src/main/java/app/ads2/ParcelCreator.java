/*
 * Rebuilds a ParcelData from a field-tagged Parcel by reading each field header up to the end
 * position that validateObjectHeader returns. It stores the field ids it knows in locals and skips
 * the rest; the object is built only after the loop.
 */
package app.ads2;

import android.os.Parcel;
import android.os.Parcelable;

import common.parcel.ParcelReader;

public final class ParcelCreator
    implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.validateObjectHeader(parcel);
        int firstInt = 0;
        int secondInt = 0;
        boolean firstFlag = false;
        boolean secondFlag = false;
        String text = null;
        // Fields may come in any order; a field missing from the parcel keeps its default of 0,
        // false or null.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            int fieldId = ParcelReader.getFieldId(header);
            if (fieldId != 2) {
                if (fieldId != 3) {
                    if (fieldId != 4) {
                        if (fieldId != 5) {
                            if (fieldId != 6) {
                                // Any id other than 2 to 6 is skipped, so the loop keeps moving
                                // toward end.
                                ParcelReader.skipField(parcel, header);
                            } else {
                                secondFlag = ParcelReader.readBoolean(parcel, header);
                            }
                        } else {
                            firstFlag = ParcelReader.readBoolean(parcel, header);
                        }
                    } else {
                        secondInt = ParcelReader.readInt(parcel, header);
                    }
                } else {
                    firstInt = ParcelReader.readInt(parcel, header);
                }
            } else {
                text = ParcelReader.readString(parcel, header);
            }
        }
        ParcelReader.finishObjectHeader(parcel, end);
        // Argument order maps ids 2, 3, 4, 5 and 6 onto the constructor in that order.
        return new ParcelData(text, firstInt, secondInt, firstFlag, secondFlag);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ParcelData[size];
    }
}
