package com.ralmetec.dailycuriosity.util;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Turns deep-link paths into intent extras and hands them to a listener. A parsed intent carries
 * one route marker extra plus its arguments, and LINK_INTENT_PARSED stops it from being parsed
 * twice.
 */
public class IntentUtils {

    private static final String LOG_TAG = "IntentUtils";

    // Application constants
    public static final String LINK_SCHEME_PREFIX = "curiosity://";
    /**
     * Links are accepted under both the http and https applink hosts. isCuriosityUri and
     * stripPathFromUri must list the same three prefixes.
     */
    public static final String LINK_APP_SCHEME_PREFIX = "http://applink.ralmetec.com/";
    public static final String LINK_APP_SECURE_SCHEME_PREFIX = "https://applink.ralmetec.com/";
    public static final String LINK_INTENT_PARSED = "intentParsed";
    public static final String LINK_DIGEST_KEY = "dl__digest";
    public static final String LINK_TOPIC_KEY = "dl__topic";
    public static final String LINK_VIDEO_KEY = "dl__video";
    public static final String LINK_NAMESPACE_KEY = "namespace";
    public static final String LINK_NAMESPACE_TAG_KEY = "namespaceTag";
    public static final String LINK_TAG_KEY = "dl__subject";
    public static final String LINK_TAGS_GRID_KEY = "dl__subjectsGrid";
    public static final String LINK_SUBJECTS_OBJECT_KEY = "subjects";
    public static final String LINK_TOPICS_OBJECT_KEY = "topics";
    public static final String LINK_MEMES_OBJECT_KEY = "memes";
    public static final String LINK_VIDEOS_OBJECT_KEY = "videos";
    public static final String LINK_TAGS_OBJECT_KEY = "tags";
    public static final String LINK_SEARCH_OBJECT_KEY = "search";
    public static final String LINK_SEARCH_QUERY_OBJECT_KEY = "searchQuery";
    public static final String LINK_SEARCH_SORT_OBJECT_KEY = "searchSort";
    public static final String LINK_DISCOVER_OBJECT_KEY = "discover";
    public static final String LINK_PROFILE_OBJECT_KEY = "profile";
    public static final String LINK_SMARTER_OBJECT_KEY = "smarter";
    public static final String LINK_INTERNAL_KEY = "__internal__";
    public static final String LINK_SEARCH_KEY = "dl__search";
    public static final String LINK_SMARTER_KEY = "dl__smarter";
    public static final String LINK_PROFILE_KEY = "dl__profile";
    public static final String LINK_DISCOVER_KEY = "dl__discover";
    public static final String LINK_TODAY_OBJECT_KEY = "today";
    public static final String LINK_DIGESTS_OBJECT_KEY = "digests";
    public static final String LINK_DAILY_OBJECT_KEY = "daily";

    // Argument keys
    public static final String ARG_ACTION_TOPIC = "actionTopic";
    public static final String ARG_NOTIFICATION = "fromNotification";
    public static final String ARG_NOTIFICATION_ACTION = "fromNotificationAction";
    public static final String ARG_NOTIFICATION_CAMPAIGN_ID = "fromNotificationCampaignId";
    public static final String ARG_NOTIFICATION_CAMPAIGN_NAME = "fromNotificationCampaignName";
    public static final String ARG_NOTIFICATION_ID = "fromNotificationId";
    public static final String ARG_NOTIFICATION_REF = "fromNotificationRef";
    public static final String ARG_FORCE_REFRESH = "forRefresh";

    // Referrer values
    public static final String REF_APPLINK = "applink";
    public static final String REF_BRANCH = "branch";
    public static final String REF_CLEVERTAP_NOTIF = "clever tap notification";
    public static final String REF_DEFAULT = "none";
    public static final String REF_DEFAULT_NOTIF = "notification";
    public static final String REF_DIGEST_NOTIF = "digest notification";
    public static final String REF_DIRECT = "direct link";
    public static final String REF_EMAIL = "email";
    public static final String REF_FB_APPLINK = "facebook applink";
    public static final String REF_FEATURED_NOTIF = "featured notification";
    public static final String REF_FOLLOWING_NOTIF = "folowing notification";
    public static final String REF_WIDGET = "widget";
    

    // Check if intent has already been processed
	public static boolean isIntentParsed(Intent intent) {
		// Defaults to false, so an intent that never went through parsePath counts as unparsed.
		return intent.getBooleanExtra(LINK_INTENT_PARSED, false);
	}

    // Check if intent Uri has a curiosity scheme
    public static boolean isCuriosityUri(Uri uri) {
        if (uri != null) {
            String uriStr = uri.toString();
            // This is a plain string prefix match, so the scheme and host must match the constants
            // character for character.
            return uriStr.startsWith(LINK_SCHEME_PREFIX) || uriStr.startsWith(LINK_APP_SCHEME_PREFIX) || uriStr.startsWith(LINK_APP_SECURE_SCHEME_PREFIX);
        } else {
            return false;
        }
    }
	
	// Check if intent is a digest
	public static boolean isDigestIntent(Intent intent) {
		return intent.hasExtra(LINK_DIGEST_KEY);
	}
	
	// Check if intent is a topic
	public static boolean isTopicIntent(Intent intent) {
		return intent.hasExtra(LINK_TOPIC_KEY);
	}

    // Check if intent is a video
    public static boolean isVideoIntent(Intent intent) {
        return intent.hasExtra(LINK_VIDEO_KEY);
    }
	
	// Check if intent is a subject
	public static boolean isSubjectIntent(Intent intent) {
		// A single subject is marked by the namespace tag extra, not by LINK_TAG_KEY. parsePath
		// sets LINK_TAG_KEY for the subjects grid as well.
		return intent.hasExtra(LINK_NAMESPACE_TAG_KEY);
	}
	
	// Check if intent is the subjects grid
	public static boolean isSubjectsIntent(Intent intent) {
		return intent.hasExtra(LINK_TAGS_GRID_KEY);
	}

    // Check if intent is a discover
    public static boolean isDiscoverIntent(Intent intent) {
        return intent.hasExtra(LINK_DISCOVER_KEY);
    }

    // Check if intent is a search
    public static boolean isSearchIntent(Intent intent) {
        return intent.hasExtra(LINK_SEARCH_KEY);
    }

    // Check if intent is the profile page
    public static boolean isProfileIntent(Intent intent) {
        // Keyed on LINK_SMARTER_KEY, which parsePath sets for both the "profile" and "smarter"
        // paths.
        return intent.hasExtra(LINK_SMARTER_KEY);
    }

    // Check if intent is an internal action
    public static boolean isInternalIntent(Intent intent) {
        return intent.hasExtra(LINK_INTERNAL_KEY);
    }
	
	// Strip the app and applink scheme prefixes from a uri
	public static String stripPathFromUri(String uri) {
		return uri
				.replace(LINK_SCHEME_PREFIX, "")
				.replace(LINK_APP_SCHEME_PREFIX, "")
				.replace(LINK_APP_SECURE_SCHEME_PREFIX, "");
	}
	
	// Set 'dl' digest path data
	public static void setDigestIntentData(Intent intent, String digest, String topic) {
        // Build path
        String data = LINK_SCHEME_PREFIX + "digests/" + digest;
        if (!TextUtils.isEmpty(topic)) {
            data += "/" + LINK_TOPICS_OBJECT_KEY + "/" + topic;
        }
        // Set path
        intent.setData(Uri.parse(data));
        // The built path is also stored as a string extra, so it can be read without parsing the
        // data Uri.
        intent.putExtra(ARG_NOTIFICATION_ACTION, data);
	}
	
	// Set 'dl' topic path data
	public static void setTopicIntentData(Intent intent, String topic) {
        // Build path
        String data = LINK_SCHEME_PREFIX + "topics/" + topic;
		// Set path
        intent.setData(Uri.parse(data));
        intent.putExtra(ARG_NOTIFICATION_ACTION, data);
	}
	
	// Subjects grid needs no path data; intentionally does nothing
	public static void setSubjectsIntentData(Intent intent) {
	}
	
	// Set 'dl' profile path data
	public static void setProfileIntentData(Intent intent) {
		// Build path
		intent.setData(Uri.parse(LINK_SCHEME_PREFIX + "dl__smarter/"));	
        // Must stay the same string as the data Uri set just above.
        intent.putExtra(ARG_NOTIFICATION_ACTION, LINK_SCHEME_PREFIX + "dl__smarter/");
	}

    // Set subject name and namespace extras
    public static void setSubjectIntentData(Intent intent, String subject, String namespace) {
        intent.putExtra("tagName", subject);
        intent.putExtra("tagNamespace", namespace);
    }
	
	/**
	 * Parse different intent uri paths into an intent action
	 * 
	 * @param path
	 * 				The path of the intent sent from the server
	 * 
	 * @return An intent to be handled by the user
	 */
	
	public static Intent parsePath(String path) {
		// Build intent
		return parsePath(new Intent(), path);
	}

    /**
     * Parse different intent uri paths into an intent action
     *
     * @param path
     * 				The path of the intent sent from the server
     *
     * @return An intent to be handled by the user
     */

    public static Intent parsePath(Intent intent, String path) {	
		// Get path items
		String[] pathItems = path.split("/");
		// Get path item count
		int pathCount = pathItems.length;
		// Check action path
		switch (stripQuery(pathItems[0])) {
			// Topic
			case LINK_TOPICS_OBJECT_KEY:
			// The path must already be relative. A leading "/" makes the first segment empty and
			// falls to default, and so does a remaining scheme such as "curiosity:". "topics" and
			// "memes" both route to a topic, using the second segment without its query:
			// "topics/abc?x=1" gives "abc".
			case LINK_MEMES_OBJECT_KEY:
				if (pathCount > 1) {
					intent.putExtra(LINK_TOPIC_KEY, stripQuery(pathItems[1]));
				}
				break;
			// Video
			case LINK_VIDEOS_OBJECT_KEY:
				// Same rule as topics: "videos/v1?ref=a" gives "v1".
				if (pathCount > 1) {
					intent.putExtra(LINK_VIDEO_KEY, stripQuery(pathItems[1]));
				}
				break;
			// Digest
            case LINK_DAILY_OBJECT_KEY:
			case LINK_TODAY_OBJECT_KEY:
            case LINK_DIGESTS_OBJECT_KEY:
				// With no id segment, no digest marker is set. "digests/123/topics/abc" gives
				// digest "123" and topic "abc". Both segments have their query removed.
				if (pathCount > 1) {
					intent.putExtra(LINK_DIGEST_KEY, stripQuery(pathItems[1]));
					if (pathCount > 3 && pathItems[2].equals(LINK_TOPICS_OBJECT_KEY)) {
						intent.putExtra(LINK_TOPIC_KEY, stripQuery(pathItems[3]));
					}
				}
				break;
			// Subjects
            case LINK_SUBJECTS_OBJECT_KEY:
			case LINK_TAGS_OBJECT_KEY:
                // Records which keyword was used ("subjects" or "tags"). Three or more segments
                // give a namespace and a tag, e.g. "tags/ns/foo" gives "ns" and "foo". Two
                // segments default the namespace to LINK_TAG_KEY. One segment marks the grid.
                intent.putExtra(LINK_TAG_KEY, pathItems[0]);
				if (pathCount > 2) {
                    String namespace = pathItems[1];
                    String tag = stripQuery(pathItems[2]);
                    intent.putExtra(LINK_NAMESPACE_KEY, namespace);
                    intent.putExtra(LINK_NAMESPACE_TAG_KEY, tag);
				} else if (pathCount > 1) {
                    String tag = stripQuery(pathItems[1]);
                    intent.putExtra(LINK_NAMESPACE_KEY, LINK_TAG_KEY);
                    intent.putExtra(LINK_NAMESPACE_TAG_KEY, tag);
                } else {
					// The value is empty because only the presence of the key is checked.
					intent.putExtra(LINK_TAGS_GRID_KEY, "");
				}
				break;
			// Discover
            case LINK_DISCOVER_OBJECT_KEY:
				intent.putExtra(LINK_DISCOVER_KEY, true);
				break;
			// Profile
            case LINK_PROFILE_OBJECT_KEY:
            case LINK_SMARTER_OBJECT_KEY:
            case LINK_SMARTER_KEY:
				intent.putExtra(LINK_SMARTER_KEY, true);
				break;
			// Search
            case LINK_SEARCH_OBJECT_KEY:
                // curiosity://search/<query>
				if (pathCount >= 2 && pathCount <= 4) {
                    String query;
                    String sort = null;
                    // search only
                    if (pathCount == 2) {
                        query = pathItems[1];
                    } else {
                        // query follows the second path item
                        query = pathItems[2];
                        // query and sort
                        if (pathCount == 4) {
                            sort = pathItems[3];
                        }
                    }
					intent.putExtra(LINK_SEARCH_KEY, true);
					intent.putExtra(LINK_SEARCH_QUERY_OBJECT_KEY, query);
					// The sort extra is stored even when it is null.
					intent.putExtra(LINK_SEARCH_SORT_OBJECT_KEY, sort);
				}
				break;
			// Internal action
			case LINK_INTERNAL_KEY:
				// Every occurrence of the key is removed from the whole path:
				// "__internal__/refresh" leaves "/refresh".
				intent.putExtra(LINK_INTERNAL_KEY, path.replace(LINK_INTERNAL_KEY, ""));
				break;
			// Home
            default:
                break;
		}
		// Set for every path, including unknown ones that add no route, so handleIntentAction will
		// not parse it again.
		intent.putExtra(LINK_INTENT_PARSED, true);
        return intent;
	}
	
	// Strip intent path query
	private static String stripQuery(String item) {
		// The '?' is escaped because split takes a regex. "abc?x=1" gives "abc", and an item with
		// no '?' comes back unchanged.
		return item.split("\\?")[0];
	}

	
    /**
     * Handle any type of intent action through the main activity.
     *
     * @param intent
     * 				The intent set out to be handled by activity
     * @param listener
     * 				The listener to update activity with action details.
     */
    public static void handleIntentAction(Intent intent, OnHandleIntentActionListener listener) {
    	// Parse path data if not parsed yet
   		if (!isIntentParsed(intent)) {
   			// Check for path data
            if (intent.getData() != null) {
                // The app and applink scheme prefixes are removed before parsing. The result is a new Intent,
                // so the dispatch below sees only the extras that parsePath set, not those on the
                // incoming intent.
                intent = IntentUtils.parsePath(IntentUtils.stripPathFromUri(intent.getData().toString()));
            }
   		} 
   		// Check for a digest, topic or video intent first
   		if (isDigestIntent(intent) || isTopicIntent(intent) || isVideoIntent(intent)) {
   			String digestId;
   			String topicId;
   			if (IntentUtils.isDigestIntent(intent)) {
   				digestId = intent.getStringExtra(IntentUtils.LINK_DIGEST_KEY);
   				// Removing only the digest marker leaves any topic extra in place. A later call on
   				// the same intent would then dispatch that topic.
   				intent.removeExtra(IntentUtils.LINK_DIGEST_KEY);
   				listener.onHandleDigestIntent(digestId);
   			} else if (IntentUtils.isTopicIntent(intent)) {
	   			topicId = intent.getStringExtra(IntentUtils.LINK_TOPIC_KEY);
	   			intent.removeExtra(IntentUtils.LINK_TOPIC_KEY);
				listener.onHandleTopicIntent(topicId);
            } else if (IntentUtils.isVideoIntent(intent)) {
                String videoId = intent.getStringExtra(IntentUtils.LINK_VIDEO_KEY);
                intent.removeExtra(IntentUtils.LINK_VIDEO_KEY);
                listener.onHandleVideoIntent(videoId);
            }
   		} else if (isDiscoverIntent(intent)) {
   			intent.removeExtra(LINK_DISCOVER_KEY);
			listener.onHandleDiscoverIntent();
   		} else if (isSearchIntent(intent)) {
            intent.removeExtra(IntentUtils.LINK_SEARCH_KEY);
            // The type argument is always LINK_TOPICS_OBJECT_KEY. The query and sort extras stay
            // on the intent.
            listener.onHandleSearchIntent(intent.getStringExtra(LINK_SEARCH_QUERY_OBJECT_KEY), intent.getStringExtra(LINK_SEARCH_SORT_OBJECT_KEY), LINK_TOPICS_OBJECT_KEY);
        } else if (isProfileIntent(intent)) {
   			intent.removeExtra(LINK_SMARTER_KEY);
   			intent.removeExtra(LINK_PROFILE_KEY);
   			String actionTopic = intent.getStringExtra(IntentUtils.ARG_ACTION_TOPIC);
   			listener.onHandleProfileIntent(actionTopic);
   		} else if (isInternalIntent(intent)) {
            String message = intent.getStringExtra(IntentUtils.LINK_INTERNAL_KEY);
            intent.removeExtra(IntentUtils.LINK_INTERNAL_KEY);
            listener.onHandleInternalIntent(message);
        } else if (isSubjectsIntent(intent)) {
   			// The grid is checked before the single subject. A path sets only one of the two
   			// markers.
   			intent.removeExtra(LINK_TAGS_GRID_KEY);
			listener.onHandleSubjectsIntent();
   		} else if (isSubjectIntent(intent)) {
   			String tagName = intent.getStringExtra(LINK_NAMESPACE_TAG_KEY);
            String namespace = intent.getStringExtra(LINK_NAMESPACE_KEY);
            intent.removeExtra(LINK_NAMESPACE_KEY);
            intent.removeExtra(LINK_NAMESPACE_TAG_KEY);
			listener.onHandleSubjectIntent(tagName, namespace);
   		}
    }

    /**
     * A listener for callbacks when responding to intent actions
     *
     */

    public interface OnHandleIntentActionListener {
    	// Handle digest action
        void onHandleDigestIntent(String digest);
        // Handle topic action
        void onHandleTopicIntent(String topic);
        // Handle video action
        void onHandleVideoIntent(String video);
        // Handle subject action
        void onHandleSubjectIntent(String subject, String namespace);
        // Handle subjects action
        void onHandleSubjectsIntent();
        // Handle discover action
        void onHandleDiscoverIntent();
        // Handle search action
        void onHandleSearchIntent(String query, String sort, String type);
        // Handle profile action
        void onHandleProfileIntent(String actionTopic);
        // Handle internal action
        void onHandleInternalIntent(String message);
    }
}
