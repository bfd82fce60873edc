package com.ralmetec.dailycuriosity.util;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Utility class for dealing with deep-links.
 * <p/>
 * Deep linking data found in an intent's data is translated into a set of extras.
 * <p/>
 * The following extras may be present, which indicate the data represented by a link:
 * <p/>
 * dl__digest       String ID of digest
 * dl__topic        String ID of topic
 * dl__video        String ID of video
 * dl__discover     Boolean true
 * dl__search       Boolean true, should also have searchQuery and searchSort extras
 * dl__smarter      Boolean true
 * dl__subject      String first path segment of a subject link
 * namespace        String namespace name, together with namespaceTag
 * dl__subjectsGrid empty String
 * __internal__     String path of an internal link
 * <p/>
 * Some of these extras require additional data, such as a search or subject link
 */
public class DeepLinks {
    private static final String TAG = "r";

    /**
     * Test if the given intent was previously parsed statically, indicating deep linking data
     * has been processed and turned into extras.
     *
     * @param intent the intent to look in
     * @return boolean of whether or not the intent was parsed
     */
    public static boolean wasParsed(Intent intent) {
        return intent.getBooleanExtra("intentParsed", false);
    }

    /**
     * Test if a given URI is a valid native, http or https app link.
     *
     * @param uri the URI to test
     * @return whether or not the provided URI is a valid app link
     */
    public static boolean isCuriosityLink(Uri uri) {
        // A null URI is never a link. Prefixes are compared case-sensitively against the whole
        // string.
        if (uri != null) {
            String d = uri.toString();
            return d.startsWith("curiosity://") || d.startsWith("http://applink.brand.example/") || d.startsWith("https://applink.brand.example/");
        }
        return false;
    }

    public static boolean hasDigestExtra(Intent intent) {
        return intent.hasExtra("dl__digest");
    }

    public static boolean hasTopicExtra(Intent intent) {
        return intent.hasExtra("dl__topic");
    }

    public static boolean hasVideoExtra(Intent intent) {
        return intent.hasExtra("dl__video");
    }

    public static boolean hasNamespaceTagExtra(Intent intent) {
        return intent.hasExtra("namespaceTag");
    }

    public static boolean hasSubjectsGridExtra(Intent intent) {
        return intent.hasExtra("dl__subjectsGrid");
    }

    public static boolean hasDiscoverExtra(Intent intent) {
        return intent.hasExtra("dl__discover");
    }

    public static boolean hasSearchExtra(Intent intent) {
        return intent.hasExtra("dl__search");
    }

    public static boolean hasSmarterExtra(Intent intent) {
        return intent.hasExtra("dl__smarter");
    }

    public static boolean hasInternalExtra(Intent intent) {
        return intent.hasExtra("__internal__");
    }

    public static String stripLinkPrefix(String deepLink) {
        // String.replace removes every occurrence of each prefix, not only a leading one.
        return deepLink.replace("curiosity://", "").replace("http://applink.brand.example/", "").replace("https://applink.brand.example/", "");
    }

    /**
     * Set deep-linking data within the given intent for a digest, optionally specifying a topic.
     *
     * @param intent   the intent to store the data in
     * @param digestId the ID of the digest to deep-link to
     * @param topicId  the ID of the topic to deep-link to, or null
     */
    public static void setDigestIntent(Intent intent, String digestId, String topicId) {
        // The topic segment is added only for a non-empty topicId. The same link text is also
        // stored under "fromNotificationAction".
        String link = "curiosity://digests/" + digestId;
        if (!TextUtils.isEmpty(topicId)) {
            link += "/topics/" + topicId;
        }
        intent.setData(Uri.parse(link));
        intent.putExtra("fromNotificationAction", link);
    }

    /**
     * Set deep-linking data within the given intent to go directly to a given topic.
     *
     * @param intent  the intent to store the data in
     * @param topicId the ID of the topic to deep-link to
     */
    public static void setTopicIntent(Intent intent, String topicId) {
        String link = "curiosity://topics/" + topicId;
        intent.setData(Uri.parse(link));
        intent.putExtra("fromNotificationAction", link);
    }

    /**
     * Parse a stripped app link (in host/path format), returning a new intent containing
     * the proper extras indicating a deep-link target.
     *
     * @param link the app link, with scheme and domain stripped off, e.g. "digests/{id}/topics/{id}"
     * @return an Intent with a set of deep linking extras
     */
    public static Intent parseIntent(String link) {
        return parseIntentInto(new Intent(), link);
    }

    /**
     * Parse the given stripped app link (in host/path format), inserting parsed data into
     * the given intent.
     * <p/>
     * See the class-level documentation for details about the parsed extras
     * that will be stored in the intent.
     *
     * @param intent the intent to store the extras in
     * @param link   the app link, with scheme and domain stripped off, e.g. "digests/{id}/topics/{id}"
     * @return the same intent passed in with extras added
     */
    public static Intent parseIntentInto(Intent intent, String link) {
        // "digests/42/topics/7" splits to ["digests","42","topics","7"]. Trailing empty segments
        // are dropped, and an empty link gives [""], which matches no case.
        String[] parts = link.split("/");
        int partsLength = parts.length;
        switch (stripQuery(parts[0])) {
            case "digests":
            case "daily":
            case "today":
                // The digest ID is passed with any query stripped, so "digests/42?x=1" yields
                // "42".
                if (partsLength > 1) {
                    // pass digest ID
                    intent.putExtra("dl__digest", stripQuery(parts[1]));
                    // A topic is read only when there are four or more segments and the third is
                    // "topics".
                    if (partsLength > 3 && parts[2].equals("topics")) {
                        // pass topic ID in digest, if present
                        intent.putExtra("dl__topic", stripQuery(parts[3]));
                    }
                }
                break;

            case "topics":
            case "memes":
                // pass topic ID
                if (partsLength > 1) {
                    intent.putExtra("dl__topic", stripQuery(parts[1]));
                }
                break;

            case "videos":
                // pass video ID
                if (partsLength > 1) {
                    intent.putExtra("dl__video", stripQuery(parts[1]));
                }
                break;

            case "discover":
                // no data, just a flag
                intent.putExtra("dl__discover", true);
                break;

            case "smarter":
            case "profile":
                // no data, just a flag
                intent.putExtra("dl__smarter", true);
                break;

            case "__internal__":
                // pass path as-is
                intent.putExtra("__internal__", link.replace("__internal__", ""));
                break;

            case "subjects":
            case "tags":
                // pass a subject or namespace and its tag, or nothing at all to just go to the subjects grid
                intent.putExtra("dl__subject", parts[0]);
                if (partsLength > 2) {
                    String type = parts[1];
                    String namespaceTag = parts[2];
                    intent.putExtra("namespace", type);
                    intent.putExtra("namespaceTag", namespaceTag);
                } else if (partsLength > 1) {
                    String namespaceTag = parts[1];
                    intent.putExtra("namespace", "dl__subject");
                    intent.putExtra("namespaceTag", namespaceTag);
                } else {
                    // pass nothing (and just open subjects grid)
                    intent.putExtra("dl__subjectsGrid", "");
                }
                break;

            case "search":
                // pass search query, and sort if present
                if (partsLength >= 2 && partsLength <= 4) {
                    String query;
                    String sort = null;
                    if (partsLength == 2) {
                        query = parts[1];
                    } else {
                        query = parts[2];
                        if (partsLength == 4) {
                            sort = parts[3];
                        }
                    }
                    intent.putExtra("dl__search", true);
                    intent.putExtra("searchQuery", query);
                    intent.putExtra("searchSort", sort);
                }
                break;
        }

        // Set even when no case matched, so dispatch will not parse this intent again.
        intent.putExtra("intentParsed", true);
        return intent;
    }

    /**
     * Dispatch the intent to the DeepLinkHandler, extracting appropriate
     * extras and removing them from the intent as they are used.
     *
     * @param intent the intent to process for deep linking data
     * @param handler the DeepLinkHandler to delegate data extraction and dispatch
     *                to different tasks
     */
    public static void dispatch(Intent intent, DeepLinkHandler handler) {
        // Parsing returns a new intent, so removals below affect that copy, not the caller's
        // intent.
        if (!wasParsed(intent) && intent.getData() != null) {
            intent = parseIntent(stripLinkPrefix(intent.getData().toString()));
        }

        // Order sets precedence. A digest link with a topic goes to onDigest only, and dl__topic
        // stays on the intent, so dispatching an already-parsed intent again reaches onTopic.
        if (hasDigestExtra(intent)) {
            String digestId = intent.getStringExtra("dl__digest");
            intent.removeExtra("dl__digest");
            handler.onDigest(digestId);
        } else if (hasTopicExtra(intent)) {
            String topicId = intent.getStringExtra("dl__topic");
            intent.removeExtra("dl__topic");
            handler.onTopic(topicId);
        } else if (hasVideoExtra(intent)) {
            String videoId = intent.getStringExtra("dl__video");
            intent.removeExtra("dl__video");
            handler.onVideo(videoId);
        } else if (hasDiscoverExtra(intent)) {
            intent.removeExtra("dl__discover");
            handler.onDiscover();
        } else if (hasSearchExtra(intent)) {
            intent.removeExtra("dl__search");
            String query = intent.getStringExtra("searchQuery");
            String sort = intent.getStringExtra("searchSort");
            // The search type is always "topics".
            handler.onSearch(query, sort, "topics");
        } else if (hasSmarterExtra(intent)) {
            // actionTopic comes from the caller's intent, never from the parsed link.
            String actionTopic = intent.getStringExtra("actionTopic");
            intent.removeExtra("dl__smarter");
            intent.removeExtra("dl__profile");
            handler.onSmarter(actionTopic);
        } else if (hasInternalExtra(intent)) {
            String fragmentName = intent.getStringExtra("__internal__");
            intent.removeExtra("__internal__");
            handler.onInternal(fragmentName);
        } else if (hasSubjectsGridExtra(intent)) {
            intent.removeExtra("dl__subjectsGrid");
            handler.onSubjectsGrid();
        } else if (hasNamespaceTagExtra(intent)) {
            String tagName = intent.getStringExtra("namespaceTag");
            String namespace = intent.getStringExtra("namespace");

            intent.removeExtra("namespace");
            intent.removeExtra("namespaceTag");

            handler.onNamespace(tagName, namespace);
        }
    }

    private static String stripQuery(String str) {
        // "42?ref=x" gives "42". Text without '?' is returned unchanged.
        return str.split("\\?")[0];
    }

    public interface DeepLinkHandler {
        void onDiscover();

        void onDigest(String digestId);

        void onNamespace(String namespaceTag, String namespace);

        void onSearch(String query, String sort, String type);

        void onSubjectsGrid();

        void onTopic(String topicId);

        void onVideo(String id);

        void onSmarter(String action);

        void onInternal(String fragmentName);
    }

}
