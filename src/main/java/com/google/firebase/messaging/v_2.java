package com.google.firebase.messaging;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import creators.IndexedCreator;
import parcel.ParcelableBase;
import parcelwriter.ParcelWriter;

public final class v_2 extends ParcelableBase {
    public static final Parcelable.Creator<v_2> CREATOR = new IndexedCreator(22);
    public final Bundle l;

    public v_2(Bundle bundle) {
        this.l = bundle;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The returned start position is needed later so finishHeader can write the block length
        // there.
        int headerStart = ParcelWriter.beginHeader(dest, 20293);
        // The bundle goes in as field 2; it must sit between beginHeader and finishHeader.
        ParcelWriter.writeBundle(dest, 2, this.l);
        ParcelWriter.finishHeader(dest, headerStart);
    }
}
