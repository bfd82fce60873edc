package com.ralmetec.dailycuriosity;

/**
 * Ad template registered with the native-ad SDK in MainApplication.initNativo: the layout of
 * an article module of the topic detail (detail/DetailNativoAdFragment). The SDK fills it only when it serves an ad.
 */
public class NativoAdArticleHolder implements net.a.a.m {
}
