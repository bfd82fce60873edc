/*
 * Wraps a fixed array of report files and an identifier behind the ao interface, using the first
 * file for the name and primary-file lookups. It takes a private copy of ap.a at construction and
 * returns it read-only, reports the JAVA kind, and f() deletes every wrapped file.
 */
package com.crashlytics.android.c;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class z
implements ao {
    private final File[] a;
    private final Map<String, String> b;
    private final String c;

    /**
     * The array must hold at least one file, because a() and c() read element 0; the array itself
     * is stored as given, not copied.
     */
    public z(String identifier, File[] files) {
        this.a = files;
        // The HashMap copy means later changes to ap.a do not show up in e().
        this.b = new HashMap<>(ap.a);
        this.c = identifier;
    }

    @Override
    public String a() {
        return this.a[0].getName();
    }

    @Override
    public String b() {
        return this.c;
    }

    @Override
    public File c() {
        return this.a[0];
    }

    @Override
    public File[] d() {
        return this.a;
    }

    @Override
    public Map<String, String> e() {
        return Collections.unmodifiableMap(this.b);
    }

    @Override
    public void f() {
        File[] files = this.a;
        int count = files.length;
        int index = 0;
        while (index < count) {
            File file = files[index];
            io.fabric.sdk.android.c_2.i().a("CrashlyticsCore", "Removing invalid report file at " + file.getPath());
            file.delete();
            ++index;
        }
    }

    @Override
    public ao.a_2 g() {
        return ao.a_2.JAVA;
    }
}
