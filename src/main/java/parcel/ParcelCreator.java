/*
 * The CREATOR shared by the app's Parcelables: kind 8 reads an ActivityResult and kind 9 an
 * IntentSenderRequest, each in the order its writeToParcel writes.
 */
package parcel;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

import app.activity.result.ActivityResult;
import app.activity.result.IntentSenderRequest;

public final class ParcelCreator implements Parcelable.Creator {
    public final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        if (this.kind == 8) {
            int resultCode = parcel.readInt();
            Intent data = parcel.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(parcel);
            return new ActivityResult(data, resultCode);
        }
        IntentSender sender = parcel.readParcelable(IntentSender.class.getClassLoader());
        Intent fillInIntent = parcel.readParcelable(Intent.class.getClassLoader());
        int flagsMask = parcel.readInt();
        return new IntentSenderRequest(sender, fillInIntent, flagsMask, parcel.readInt());
    }

    @Override
    public Object[] newArray(int size) {
        return this.kind == 8 ? new ActivityResult[size] : new IntentSenderRequest[size];
    }
}
