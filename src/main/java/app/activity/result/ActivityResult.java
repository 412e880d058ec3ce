/*
 * Pairs an activity's integer result code with its optional returned Intent, so the result can be
 * logged and written into a Parcel. ActivityResultRegistry uses it to store a result that no
 * callback can take yet.
 */
package app.activity.result;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

import parcel.ParcelCreator;

public final class ActivityResult implements Parcelable {
    public static final Parcelable.Creator<ActivityResult> CREATOR = new ParcelCreator(8);
    public final Intent data;
    public final int resultCode;

    public ActivityResult(Intent intent, int code) {
        this.resultCode = code;
        this.data = intent;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final String toString() {
        String codeName;
        StringBuilder builder = new StringBuilder("ActivityResult{resultCode=");
        int code = this.resultCode;
        // Codes other than RESULT_OK and RESULT_CANCELED print as their number, e.g. 5 gives
        // "resultCode=5".
        if (code == Activity.RESULT_OK) {
            codeName = "RESULT_OK";
        } else {
            codeName = code == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : String.valueOf(code);
        }
        builder.append(codeName);
        builder.append(", data=");
        builder.append(this.data);
        builder.append('}');
        return builder.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkNotNullParameter(parcel, "dest");
        parcel.writeInt(this.resultCode);
        // A 0 or 1 marker precedes the Intent so a reader knows whether Intent data follows. With
        // null data, only two ints are written: the code, then 0.
        parcel.writeInt(this.data == null ? 0 : 1);
        if (this.data != null) {
            this.data.writeToParcel(parcel, flags);
        }
    }
}
