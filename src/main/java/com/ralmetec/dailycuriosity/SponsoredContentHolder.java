package com.ralmetec.dailycuriosity;

/**
 * Ad template registered with the native-ad SDK in MainApplication.initNativo: the layout of
 * the landing page of a sponsored campaign (NativoSponsoredContentActivity). The SDK fills it only when it serves an ad.
 */
public class SponsoredContentHolder implements net.a.a.m {
}
