// Stand-in for the app's native library simpleflake_jni (a device library that is not here), for
// the Robolectric host: a shadow of SimpleflakeNative that makes simpleflake ids in Java: the
// milliseconds since the simpleflake epoch (2000-01-01 05:00 UTC) in the high 41 bits and 23
// random bits below, in decimal, so ids sort by creation time.
package com.ralmetec.dailycuriosity.shadows;

import com.ralmetec.dailycuriosity.simpleflake.SimpleflakeNative;

import java.security.SecureRandom;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SimpleflakeNative.class)
public class ShadowSimpleflakeNative {

    private static final long EPOCH_MILLIS = 946702800000L;
    private static final int RANDOM_BITS = 23;
    private static final SecureRandom random = new SecureRandom();

    @Implementation
    protected static void __staticInitializer__() {
        // the native library is not loaded on the host
    }

    @Implementation
    protected static String generateSimpleflakeId() {
        long millis = System.currentTimeMillis() - EPOCH_MILLIS;
        return String.valueOf((millis << RANDOM_BITS) | random.nextInt(1 << RANDOM_BITS));
    }
}
