// Stand-in for the native-ad SDK's ad-data type, called under the shrunken name net.a.a.j (no real name fits clearly); never created, as no ad is served.
package net.a.a;

public final class j {

    private j() {
    }

    /** The template kind of an ad, under the shrunken name as called. */
    public enum a_2 {
    }
}
