package com.google.firebase.messaging;

import encoder.ValueEncoder;
import encoderdefaults.DefaultEncoders;
import encoding.EncoderConfig;
import events.EventRecord;
import events.EventRecordEnvelope;

import java.util.HashMap;

public abstract class t_2 {
    public static final EncoderConfig a;

    static {
        // Class-to-encoder registrations; each class listed here is encoded by the value put for
        // it.
        HashMap map = new HashMap();
        HashMap hashMap = new HashMap();
        ValueEncoder factory = DefaultEncoders.fallback;
        map.put(t_2.class, c_2.a);
        // These removals keep a class from appearing in both maps; hashMap starts empty here.
        hashMap.remove(t_2.class);
        map.put(EventRecord.class, b_2.a);
        hashMap.remove(EventRecord.class);
        map.put(EventRecordEnvelope.class, a_2.a);
        hashMap.remove(EventRecordEnvelope.class);
        // Both maps are handed over as new copies, so the locals stay out of the config.
        a = new EncoderConfig(new HashMap(map), new HashMap(hashMap), factory, 26);
    }
}
