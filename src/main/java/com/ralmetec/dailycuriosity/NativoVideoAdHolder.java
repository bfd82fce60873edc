package com.ralmetec.dailycuriosity;

/**
 * Ad template registered with the native-ad SDK in MainApplication.initNativo: the layout of
 * a video row of the daily feed. The SDK fills it only when it serves an ad.
 */
public class NativoVideoAdHolder implements net.a.a.m {
}
