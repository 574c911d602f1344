/*
 * Holds an index, an order and an optional Intent, and makes them Parcelable so they can travel in
 * a Bundle or across processes. writeToParcel writes the index, the order and a presence flag,
 * then the Intent. The private Parcel constructor reads them back in that same order.
 */
package com.ralsalia.simplelauncher.permissions;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public class IntentSlot implements Parcelable {
    public final int index;
    public final int order;
    public final Intent intent;

    public IntentSlot(int index, int order, Intent intent) {
        this.index = index;
        this.order = order;
        this.intent = intent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeInt(order);
        // A 1 or 0 marker goes before the Intent so that a null Intent comes back as null. The
        // reader must use the fields in exactly this order.
        if (intent != null) {
            dest.writeInt(1);
            intent.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
    }

    public static final Parcelable.Creator<IntentSlot> CREATOR = new Parcelable.Creator<IntentSlot>() {
        @Override
        public IntentSlot createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        @Override
        public IntentSlot[] newArray(int size) {
            return arrayOf(size);
        }

        public IntentSlot readFromParcel(Parcel in) {
            return new IntentSlot(in);
        }

        public IntentSlot[] arrayOf(int size) {
            return new IntentSlot[size];
        }
    };

    private IntentSlot(Parcel in) {
        this.index = in.readInt();
        this.order = in.readInt();
        this.intent = in.readInt() != 0 ? Intent.CREATOR.createFromParcel(in) : null;
    }
}
