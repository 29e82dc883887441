/*
 * Holds three boolean flags for crossing a process boundary, written under field ids 2, 3 and 4
 * and read back by FlagsParcelCreator.
 */
package ads.client;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.ParcelBase;
import safeparcel.ParcelWriter;
import sdk.FlagsSource;

public final class FlagsParcel extends ParcelBase {
    public static final Parcelable.Creator<FlagsParcel> CREATOR = new FlagsParcelCreator();
    /**
     * Field declaration order differs from constructor and wire order; flagOne, flagTwo and
     * flagThree map to ids 2, 3 and 4 in that order.
     */
    public final boolean flagOne;
    public final boolean flagThree;
    public final boolean flagTwo;

    public FlagsParcel(FlagsSource flagsSource) {
        // Reads the three flags from the source once, in the same one, two, three order as the
        // other constructor's parameters.
        this(flagsSource.getFlagOne(), flagsSource.getFlagTwo(), flagsSource.getFlagThree());
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = ParcelWriter.beginHeader(parcel);
        // Numbering starts at 2, not 1; the creator uses the same ids, so both sides must change
        // together.
        ParcelWriter.writeBoolean(parcel, 2, this.flagOne);
        ParcelWriter.writeBoolean(parcel, 3, this.flagTwo);
        ParcelWriter.writeBoolean(parcel, 4, this.flagThree);
        ParcelWriter.finishHeader(parcel, header);
    }

    public FlagsParcel(boolean flagOne, boolean flagTwo, boolean flagThree) {
        this.flagOne = flagOne;
        this.flagTwo = flagTwo;
        this.flagThree = flagThree;
    }
}
