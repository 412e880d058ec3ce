/*
 * Bundles an IntentSender, an optional fill-in Intent and two flag ints, a mask and its values,
 * into one Parcelable request. writeToParcel emits sender, fill-in Intent, mask, then values in
 * that fixed order, and any reader must follow that order. Reading back goes through the shared
 * ParcelCreator.
 */
package app.activity.result;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

import kotlin.jvm.internal.Intrinsics;

import parcel.ParcelCreator;

public final class IntentSenderRequest implements Parcelable {
    public static final Parcelable.Creator<IntentSenderRequest> CREATOR = new ParcelCreator(9);
    public final Intent fillInIntent;
    public final int flagValues;
    public final int flagsMask;
    public final IntentSender sender;

    public IntentSenderRequest(IntentSender intentSender, Intent intent, int flagsMask, int flagValues) {
        this.sender = intentSender;
        this.fillInIntent = intent;
        this.flagsMask = flagsMask;
        this.flagValues = flagValues;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        Intrinsics.checkNotNullParameter(parcel, "dest");
        parcel.writeParcelable(this.sender, flags);
        parcel.writeParcelable(this.fillInIntent, flags);
        parcel.writeInt(this.flagsMask);
        parcel.writeInt(this.flagValues);
    }
}
