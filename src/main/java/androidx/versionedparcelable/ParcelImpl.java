/*
 * Wraps a VersionedParcelable so it can be sent as a plain Parcelable. Reading and writing both go
 * through a VersionedParcelParcel around the given Parcel, and CREATOR uses tag 0 of ParcelImpl$1.
 */
package androidx.versionedparcelable;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelImpl implements Parcelable {
    public static final Parcelable.Creator<ParcelImpl> CREATOR = new ParcelImpl$1(0);
    public final VersionedParcelable mParcel;

    public final int describeContents() {
        return 0;
    }

    public ParcelImpl(Parcel parcel) {
        this.mParcel = new VersionedParcelParcel(parcel).readVersionedParcelable();
    }

    public final void writeToParcel(Parcel dest, int flags) {
        new VersionedParcelParcel(dest).writeVersionedParcelable$1(this.mParcel);
    }
}
