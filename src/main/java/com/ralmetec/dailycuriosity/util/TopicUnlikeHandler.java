package com.ralmetec.dailycuriosity.util;

/**
 * What an unlike of a topic changes beyond its count (LikesManager.unlikeContent): the topic no
 * longer belongs to the user's liked ("saved") topics, so its offline copy is deleted.
 */
public class TopicUnlikeHandler {

    public static void onTopicUnliked(String topicId) {
        ContentRepository.deleteTopic(topicId);
    }
}
