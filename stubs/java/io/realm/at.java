// Stand-in for the Realm annotation processor's proxy interface of model.cache.TopicEntity (shrunken name kept as called): its field getters.
package io.realm;

import java.util.Date;

public interface at {
    String A();
    String B();
    String C();
    String D();
    String E();
    String F();
    String G();
    Date H();
    String q();
    String r();
    String s();
    String t();
    String u();
    String v();
    String w();
    String x();
    String y();
    String z();
}
