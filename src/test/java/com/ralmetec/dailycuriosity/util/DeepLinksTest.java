/*
 * Checks DeepLinks with no screen involved: stripLinkPrefix turns a full link into a path,
 * parseIntent turns a path into an intent with named extras, and dispatch calls one
 * DeepLinkHandler method per pass. The handler in the dispatch test only records each call as a
 * string, so the order of calls can be compared as one list.
 */
package com.ralmetec.dailycuriosity.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeepLinksTest {

    @Test
    public void parsesDigestTopicSubjectAndSearchLinks() {
        // A digest link with a topic inside it sets both ids, and wasParsed reports the intent as
        // parsed.
        Intent digest = DeepLinks.parseIntent(DeepLinks.stripLinkPrefix("curiosity://digests/42/topics/7?ref=push"));
        assertEquals("42", digest.getStringExtra("dl__digest"));
        assertEquals("7", digest.getStringExtra("dl__topic"));
        assertTrue(DeepLinks.wasParsed(digest));

        // Under tags, the first segment is the namespace and the second is the tag.
        Intent namespace = DeepLinks.parseIntent("tags/science/space");
        assertEquals("science", namespace.getStringExtra("namespace"));
        assertEquals("space", namespace.getStringExtra("namespaceTag"));
        // A subjects path with a name uses the fixed namespace dl__subject, while a bare subjects
        // path asks for the grid.
        assertEquals("dl__subject", DeepLinks.parseIntent("subjects/space").getStringExtra("namespace"));
        assertTrue(DeepLinks.hasSubjectsGridExtra(DeepLinks.parseIntent("subjects")));

        Intent search = DeepLinks.parseIntent("search/topics/mars/popular");
        assertEquals("mars", search.getStringExtra("searchQuery"));
        assertEquals("popular", search.getStringExtra("searchSort"));
        // search/mars carries a query but no sort, and a bare search path yields no search extra
        // at all.
        assertNull(DeepLinks.parseIntent("search/mars").getStringExtra("searchSort"));
        assertFalse(DeepLinks.hasSearchExtra(DeepLinks.parseIntent("search")));
    }

    @Test
    public void topicMemeAndVideoLinksWithoutAnIdParseToNoTarget() {
        // Each link ends right after its kind, so its id is empty.
        for (String link : new String[] {"curiosity://topics/", "curiosity://memes/", "curiosity://videos/"}) {
            Intent parsed = DeepLinks.parseIntent(DeepLinks.stripLinkPrefix(link));
            assertNull(link, parsed.getStringExtra("dl__topic"));
            assertNull(link, parsed.getStringExtra("dl__video"));
        }
    }

    @Test
    public void recognisesOnlyAppLinks() {
        assertTrue(DeepLinks.isCuriosityLink(Uri.parse("curiosity://topics/x")));
        // Besides the curiosity scheme, https links on the app-link host count; a fitting path on
        // another host does not, and null is refused.
        assertTrue(DeepLinks.isCuriosityLink(Uri.parse("https://applink.brand.example/videos/9")));
        assertFalse(DeepLinks.isCuriosityLink(Uri.parse("https://elsewhere.example/topics/x")));
        assertFalse(DeepLinks.isCuriosityLink(null));
    }

    @Test
    public void dispatchPrefersDigestAndReachesTopicOnSecondPass() {
        List<String> calls = new ArrayList<>();
        DeepLinks.DeepLinkHandler handler = new DeepLinks.DeepLinkHandler() {
            public void onDiscover() { calls.add("discover"); }
            public void onDigest(String digestId) { calls.add("digest:" + digestId); }
            public void onNamespace(String tag, String namespace) { calls.add("ns:" + namespace + "/" + tag); }
            public void onSearch(String query, String sort, String type) { calls.add("search:" + query + ":" + type); }
            public void onSubjectsGrid() { calls.add("grid"); }
            public void onTopic(String topicId) { calls.add("topic:" + topicId); }
            public void onVideo(String id) { calls.add("video:" + id); }
            public void onSmarter(String action) { calls.add("smarter"); }
            public void onInternal(String fragmentName) { calls.add("internal:" + fragmentName); }
        };
        // The same parsed intent is dispatched twice, and the two passes give different calls: the
        // digest first, then the topic.
        Intent parsed = DeepLinks.parseIntent("digests/42/topics/7");
        DeepLinks.dispatch(parsed, handler);
        DeepLinks.dispatch(parsed, handler);
        Intent fromUri = new Intent();
        fromUri.setData(Uri.parse("curiosity://search/mars"));
        // An intent that carries only a URI is parsed by dispatch itself, and a search with no
        // type is given the topics type.
        DeepLinks.dispatch(fromUri, handler);
        assertEquals(List.of("digest:42", "topic:7", "search:mars:topics"), calls);
    }
}
