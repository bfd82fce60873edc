// Stand-in for the Realm annotation processor's proxy interface of model.cache.ContentAnalyticsEntity (shrunken name kept as called): its field getters.
package io.realm;

import java.util.Date;

public interface ar {
    String g();
    String h();
    String i();
    String j();
    String k();
    String l();
    Date m();
}
