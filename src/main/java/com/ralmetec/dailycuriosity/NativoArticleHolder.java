package com.ralmetec.dailycuriosity;

/**
 * Ad template registered with the native-ad SDK in MainApplication.initNativo: the layout of
 * an article row of the daily feed (feed/NativoFeedFragment). The SDK fills it only when it serves an ad.
 */
public class NativoArticleHolder implements net.a.a.m {
}
