package com.google.firebase.messaging;

import com.google.android.gms.internal.firebase_messaging.zzad;
import com.google.android.gms.internal.firebase_messaging.zzae;
import com.google.android.gms.internal.firebase_messaging.zzd;

public abstract class t_2 {
    // firebase-messaging 22.0.0 ships ProtobufEncoder (zzae), its Builder (zzad) and
    // AutoProtoEncoderDoNotUseEncoder.CONFIG (zzd.zza) under these names.
    public static final zzae a;

    static {
        // Class-to-encoder registrations; the configurator registers the encoders of
        // ProtoEncoderDoNotUse, MessagingClientEventExtension and MessagingClientEvent, and the
        // builder hands copies of its maps and the default fallback to the encoder.
        zzad builder = new zzad();
        zzd.zza.configure(builder);
        a = builder.zza();
    }
}
