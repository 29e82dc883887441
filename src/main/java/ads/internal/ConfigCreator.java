/*
 * Rebuilds a NativeAdConfig from a parcel by reading tagged fields until the object's end offset.
 * Each field id from 1 to 11 fills one constructor argument, video options included. Fields
 * missing from the parcel keep defaults of 0, false or null, and unknown ids are skipped, so newer
 * writers remain readable.
 */
package ads.internal;

import android.os.Parcel;
import android.os.Parcelable;

import ads.client.VideoOptionsParcel;
import parcels.ParcelReader;

public final class ConfigCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        // The returned end is the absolute parcel position where this object's fields stop; the
        // loop below must not read past it.
        int end = ParcelReader.validateObjectHeader(parcel);
        int versionCode = 0;
        boolean returnUrls = false;
        int imageOrientation = 0;
        boolean multipleImages = false;
        int adChoicesPlacement = 0;
        boolean customMuteEnabled = false;
        int mediaAspectRatio = 0;
        int extraInt = 0;
        boolean extraFlag = false;
        int extraMode = 0;
        VideoOptionsParcel videoOptions = null;
        // Fields may come in any order because each header carries its id; for example, a parcel
        // holding only ids 1 and 5 sets versionCode and adChoicesPlacement and leaves all the rest
        // at their defaults.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    versionCode = ParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    returnUrls = ParcelReader.readBoolean(parcel, header);
                    break;
                case 3:
                    imageOrientation = ParcelReader.readInt(parcel, header);
                    break;
                case 4:
                    multipleImages = ParcelReader.readBoolean(parcel, header);
                    break;
                case 5:
                    adChoicesPlacement = ParcelReader.readInt(parcel, header);
                    break;
                case 6:
                    // The nested VideoOptionsParcel is decoded through its own CREATOR; if id 6 is
                    // absent, null reaches the constructor.
                    videoOptions = ParcelReader.createParcelable(parcel, header, VideoOptionsParcel.CREATOR);
                    break;
                case 7:
                    customMuteEnabled = ParcelReader.readBoolean(parcel, header);
                    break;
                case 8:
                    mediaAspectRatio = ParcelReader.readInt(parcel, header);
                    break;
                case 9:
                    extraInt = ParcelReader.readInt(parcel, header);
                    break;
                case 10:
                    extraFlag = ParcelReader.readBoolean(parcel, header);
                    break;
                case 11:
                    extraMode = ParcelReader.readInt(parcel, header);
                    break;
                // Skipping by the header's size keeps the position aligned for the next header
                // instead of misreading unknown data.
                default:
                    ParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Checks that the loop stopped exactly at the end offset, so a truncated or overlong
        // object fails here rather than corrupting later reads.
        ParcelReader.ensureAtEnd(parcel, end);
        // Argument order follows field ids 1 to 11, so a new field needs a case here and a
        // matching constructor slot.
        return new NativeAdConfig(versionCode, returnUrls, imageOrientation, multipleImages, adChoicesPlacement, videoOptions, customMuteEnabled, mediaAspectRatio, extraInt, extraFlag, extraMode);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new NativeAdConfig[size];
    }

}
