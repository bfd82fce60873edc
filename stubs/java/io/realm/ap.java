// Stand-in for the Realm annotation processor's proxy interface of model.cache.ContentItemEntity (shrunken name kept as called): its field getters.
package io.realm;

import java.util.Date;

public interface ap {
    String m();
    String n();
    String o();
    String p();
    String q();
    String r();
    String s();
    String t();
    String u();
    String v();
    String w();
    String x();
    String y();
    Date z();
}
