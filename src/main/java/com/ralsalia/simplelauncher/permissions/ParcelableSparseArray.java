/*
 * A SparseArray of Parcelables that writes itself to a Parcel as a count followed by key/value
 * pairs. CREATOR rebuilds it from that layout.
 */
package com.ralsalia.simplelauncher.permissions;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

/**
 * {@link SparseArray} of {@link Parcelable}s, has a {@link Parcelable.Creator}.
 */
public class ParcelableSparseArray extends SparseArray<Parcelable> implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The layout is a count, then each int key with its value. keyAt walks the keys in
        // ascending order, so {7→b, 3→a} is written as 2, 3, a, 7, b.
        final int N = size();
        out.writeInt(N);
        for (int i = 0; i < N; ++i) {
            out.writeInt(keyAt(i));
            // writeParcelable records each value's class name along with it, and the reader needs
            // that name to rebuild the value.
            out.writeParcelable(valueAt(i),/*writeToParcel flags*/0);
        }
    }

    public static final Parcelable.Creator<ParcelableSparseArray> CREATOR =
        new Parcelable.Creator<ParcelableSparseArray>() {
            @Override
            public ParcelableSparseArray createFromParcel(Parcel in) {
                return readFromParcel(in);
            }

            @Override
            public ParcelableSparseArray[] newArray(int size) {
                return arrayOf(size);
            }

            public ParcelableSparseArray readFromParcel(Parcel in) {
                ParcelableSparseArray result = new ParcelableSparseArray();
                // Values are rebuilt with this class's loader, so each value's class must be
                // loadable from it.
                final ClassLoader classLoader = result.getClass().getClassLoader();
                final int N = in.readInt();
                for (int i = 0; i < N; ++i) {
                    final int key = in.readInt();
                    final Parcelable value = in.readParcelable(classLoader);
                    // put adds the pairs back under their original keys, so keys and values come
                    // back paired as they were written.
                    result.put(key, value);
                }
                return result;
            }

            public ParcelableSparseArray[] arrayOf(int size) {
                return new ParcelableSparseArray[size];
            }
        };
}
