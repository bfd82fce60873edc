/*
 * Builds intents that open TagFeedActivity, either from a full tag object or from just a name and
 * namespace. Whenever the tag object is non-null, both paths set the same five extras: tagId,
 * tagSlug, tagName, tagNamespace and tagLabel. The name-based path fills the id, slug and label
 * extras with empty strings.
 */
package com.ralmetec.dailycuriosity.util;

import android.content.Context;
import android.content.Intent;

import com.ralmetec.dailycuriosity.TagFeedActivity;
import com.ralmetec.dailycuriosity.model.client.TagApi;
import com.ralmetec.dailycuriosity.model.client.TopicApi;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Builds intents for opening tag feeds.
 */
public class TagManager {
    public final static String TAG = "x";

    private static TagManager instance;

    /**
     * The method is synchronized, so threads calling it at the same moment on first use still end
     * up with one instance.
     */
    public static synchronized TagManager getInstance() {
        if (instance == null) {
            instance = new TagManager();
        }
        return instance;
    }

    /**
     * Cache of Tag objects.
     */
    private final CopyOnWriteArrayList<TagApi> tags = new CopyOnWriteArrayList<>();

    /**
     * Cache of Topic objects.
     */
    private final CopyOnWriteArrayList<TopicApi> topics = new CopyOnWriteArrayList<>();

    /**
     * Fixed once, when the instance is built, to sixty minutes before that moment.
     */
    private final Date cutoffDate;

    private TagManager() {
        final Calendar cutoff = Calendar.getInstance();
        cutoff.add(Calendar.MINUTE, -60);
        cutoffDate = cutoff.getTime();
    }

    /**
     * Copies the tag's id, slug, name, namespace and label into extras. A null tag gives an intent
     * that targets the activity but carries no extras.
     */
    public Intent createTagIntent(final Context context, final TagApi tag) {
        final Intent tagIntent = new Intent(context, TagFeedActivity.class);
        if (tag != null) {
            tagIntent.putExtra("tagId", tag.id);
            tagIntent.putExtra("tagSlug", tag.slug);
            tagIntent.putExtra("tagName", tag.name);
            tagIntent.putExtra("tagNamespace", tag.namespace);
            tagIntent.putExtra("tagLabel", tag.getLabel());
        }
        return tagIntent;
    }

    /**
     * Opens the feed for a subject by passing the fixed namespace "subject" with the given name.
     */
    public Intent createSubjectIntent(final Context context, final String subject) {
        return createNamedTagIntent(context, subject, "subject");
    }

    public Intent createNamedTagIntent(final Context context, final String tagName, final String tagNamespace) {
        final Intent tagIntent = new Intent(context, TagFeedActivity.class);
        // The id, slug and label extras are set to empty strings rather than left out, so all five
        // keys are always present.
        tagIntent.putExtra("tagId", "");
        tagIntent.putExtra("tagSlug", "");
        tagIntent.putExtra("tagName", tagName);
        tagIntent.putExtra("tagNamespace", tagNamespace);
        tagIntent.putExtra("tagLabel", "");
        return tagIntent;
    }

}
