package com.google.firebase.messaging;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class v_2 extends AbstractSafeParcelable {
    public static final Parcelable.Creator<RemoteMessage> CREATOR = new RemoteMessageCreator();
    public final Bundle l;

    public v_2(Bundle bundle) {
        this.l = bundle;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The returned start position is needed later so finishObjectHeader can write the block length
        // there.
        int headerStart = SafeParcelWriter.beginObjectHeader(dest);
        // The bundle goes in as field 2; it must sit between beginObjectHeader and finishObjectHeader.
        SafeParcelWriter.writeBundle(dest, 2, this.l, false);
        SafeParcelWriter.finishObjectHeader(dest, headerStart);
    }
}
