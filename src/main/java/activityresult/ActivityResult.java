/*
 * Holds a result code plus an optional Intent and moves them through a Parcel, so writeToParcel
 * and the Parcel constructor must read and write fields in the same order.
 */
package activityresult;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("BanParcelableUsage")
public final class ActivityResult implements Parcelable {
    public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
        public ActivityResult createFromParcel(Parcel parcel) {
            return new ActivityResult(parcel);
        }

        public ActivityResult[] newArray(int size) {
            return new ActivityResult[size];
        }
    };
    private final Intent data;
    private final int resultCode;

    public int describeContents() {
        return 0;
    }

    ActivityResult(Parcel parcel) {
        this.resultCode = parcel.readInt();
        // A 0 flag means writeToParcel stored no Intent; any other value means Intent data
        // follows.
        this.data = parcel.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(parcel);
    }

    public ActivityResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public static String resultCodeToString(int resultCode) {
        // -1 gives RESULT_OK, 0 gives RESULT_CANCELED, and any other code gives its decimal text,
        // e.g. 5 gives "5".
        return resultCode != -1 ? resultCode != 0 ? String.valueOf(resultCode) : "RESULT_CANCELED" : "RESULT_OK";
    }

    public Intent getData() {
        return this.data;
    }

    public int getResultCode() {
        return this.resultCode;
    }

    public String toString() {
        return "ActivityResult{resultCode=" + resultCodeToString(this.resultCode) + ", data=" + this.data + '}';
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.resultCode);
        // The presence flag goes before the Intent so the reader knows whether to parse one.
        parcel.writeInt(this.data == null ? 0 : 1);
        Intent intent = this.data;
        if (intent != null) {
            intent.writeToParcel(parcel, flags);
        }
    }
}
