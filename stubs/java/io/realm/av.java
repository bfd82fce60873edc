// Stand-in for the Realm annotation processor's proxy interface of model.cache.UserEntity (shrunken name kept as called): its field getters.
package io.realm;

import java.util.Date;

public interface av {
    String m();
    String n();
    String o();
    String p();
    String q();
    long r();
    boolean s();
    String t();
    RealmList u();
    Date v();
    String w();
    boolean x();
}
