// Stand-in for the native-ad SDK's section callback, called under the shrunken name net.sydalor.sdk.y (no real name fits clearly); the comments give each callback's use as the app's callers show it.
package net.sydalor.sdk;

import android.view.View;

import net.a.a.j;
import net.a.a.m;

public interface y {

    /** Whether an ad may go at this index of the section. */
    boolean a(String sectionUrl, int index);

    /** The template class for an ad of this kind at this index. */
    Class a(int index, j.a_2 templateType);

    /** An ad view was built and bound with this template and ad data. */
    void a(View view, m template, j adData);

    /** An ad was received for the section. */
    void a(String sectionUrl, j adData);

    /** The slot at this index did not fill. */
    void b(String sectionUrl, int index);

    /** The sponsored landing page of this campaign should be shown. */
    void c(String sectionUrl, int campaignId);

    /** A click-out URL should be opened. */
    void a(String sectionUrl, String url);

    /** The ad request for the section failed. */
    void a(String sectionUrl, Exception error);
}
