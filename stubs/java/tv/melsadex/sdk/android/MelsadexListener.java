// Stand-in for the video-ad SDK tv.melsadex's listener type (absent from the tree), named by the in-tree tv/melsadex/sdk/android/PublicInterface; no member of it is called anywhere.
package tv.melsadex.sdk.android;

public interface MelsadexListener {
}
