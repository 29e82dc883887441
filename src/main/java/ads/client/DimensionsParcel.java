/*
 * Immutable width and height pair that can cross a process boundary, written as a field-tagged
 * parcel and read back by DimensionsParcelCreator.
 */
package ads.client;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelBase;
import safeparcel.ParcelWriter;
import sdk.SizeSource;

public final class DimensionsParcel extends ParcelBase {
    public static final Parcelable.Creator<DimensionsParcel> CREATOR = new DimensionsParcelCreator();
    public final int height;
    public final int width;

    public DimensionsParcel(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Width goes under field id 1 and height under id 2; the creator matches fields by these
        // ids, so changing them on one side breaks reading.
        int header = ParcelWriter.beginHeader(parcel);
        ParcelWriter.writeInt(parcel, 1, this.width);
        ParcelWriter.writeInt(parcel, 2, this.height);
        ParcelWriter.finishHeader(parcel, header);
    }

    /**
     * Copies the size from the source once, so later changes to the source are not reflected here.
     */
    public DimensionsParcel(SizeSource sizeSource) {
        this.width = sizeSource.getWidth();
        this.height = sizeSource.getHeight();
    }
}
