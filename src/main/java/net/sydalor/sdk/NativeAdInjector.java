/*
 * Fills a native ad layout with one ad's content and wires its click handling. injectView inflates
 * the view's layout into the container and binds it. It then sets the title, author, preview text,
 * images and date, marks the view loaded, and lets the section adapter bind it further. A click
 * pings the third-party and extra tracking URLs. It then routes native ads to the adapter's native
 * click handler, and click-out ads to its click-out handler with the article URL.
 */
package net.sydalor.sdk;

import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class NativeAdInjector implements AdInjector {
    protected NativeAdView nativeAd;

    NativeAdInjector(NativeAdView nativeAd) {
        this.nativeAd = nativeAd;
    }

    @Override
    public AdViewCallback getView() {
        return nativeAd;
    }

    /**
     * With attachToRoot true, inflate returns the container itself, so child 0 is the new layout
     * only when the container starts empty. The title and body views are used without null checks,
     * unlike the subtitle, image and date views.
     */
    @Override
    public void injectView(final ViewGroup container, final AdContent ad, final SectionState section) {
        ViewGroup native_view = (ViewGroup) LayoutInflater.from(container.getContext()).inflate(nativeAd.getLayoutId(), container, true);
        View view = native_view.getChildAt(0);
        if (view == null) {
            SdkLog.log("Error inflating view for NtvNativeAdInjector!");
            return;
        }

        nativeAd.onViewBound(view);

        nativeAd.getTitleView().setText(ad.title);

        // When AdConfig's clickoutIconEnabled is set, click-out ads get the bundled icon font on
        // the title, a space and character 0xe900 appended, and line spacing multiplied by 1.3.
        if (ad.adType.equals(AdContent.AdType.CLICK_OUT) && AdConfig.getInstance().clickoutIconEnabled) {
            Typeface clickIoseIcon = Typeface.createFromAsset(nativeAd.getTitleView().getContext().getAssets(), "fonts/click_out_icon.ttf");
            nativeAd.getTitleView().setTypeface(clickIoseIcon);
            nativeAd.getTitleView().setText(ad.title + " " + (char) 0xe900);
            nativeAd.getTitleView().setLineSpacing(0.0f, 1.3f);
        }

        // The body shows the author, and the subtitle shows the preview text.
        nativeAd.getBodyView().setText(ad.author);

        if (nativeAd.getSubtitleView() != null) {
            nativeAd.getSubtitleView().setText(ad.previewText);
        }

        if (nativeAd.getPreviewImageView() != null) {
            SdkLog.log("getResizedImageURL for previewImageURL");
            ViewUtils.loadResizedImage(ad.previewImage, nativeAd.getPreviewImageView(), AdContent.ScaleType.ASPECT_FILL, true);
        }

        if (nativeAd.getAuthorImageView() != null) {
            SdkLog.log("getResizedImageURL for authorImageURL");
            ViewUtils.loadResizedImage(ad.authorImg, nativeAd.getAuthorImageView(), AdContent.ScaleType.ASPECT_FIT, false);
        }

        if (nativeAd.getDateView() != null) {
            String formatted = nativeAd.formatDate(ad.date);
            if (formatted == null) {
                formatted = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(ad.date);
            }
            nativeAd.getDateView().setText(formatted);
        }

        // Marked loaded before the adapter binds, so the adapter receives a filled view.
        nativeAd.setLoaded(true);

        // Without a section the adapter step is skipped; the click handler below still looks the
        // section up by ad.sectionId.
        if (section != null)
            section.adapter.bindView(view, nativeAd, ad);

        view.setOnClickListener(new View.OnClickListener() {
            // On each click a missing adType is set to NATIVE, the tracking pings go out, and the
            // ad is routed by type; any exception, including a section that cannot be found, is
            // logged and ends the click.
            @Override
            public void onClick(View v) {
                try {
                    SectionState sectionState = SectionRegistry.getInstance().getSection(ad.sectionId);
                    if (ad == null) {
                        return;
                    }
                    if (ad.adType == null)
                        ad.adType = AdContent.AdType.NATIVE;

                    if(ad.clickThirdPartyTrackingUrls != null){
                      // Third-party pings are sent only on API 19 and up.
                      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
                          // clickThirdPartyTrackingUrls holds a JSON array of objects, and each
                          // object's JSON text is passed to pingUrl, so an array of two objects
                          // sends two pings.
                          JSONArray jsonArray = new JSONArray(ad.clickThirdPartyTrackingUrls);
                          for (int index = 0; index < jsonArray.length(); index++) {
                              JSONObject jsonObject =  jsonArray.getJSONObject(index);
                             ApiClient.getInstance().pingUrl(jsonObject.toString(),null,new Runnable() {
                                 @Override
                                 public void run() {
                                     SdkLog.log("Failed to complete the third tracking request. Please contact sdksupport@vendor.example.");
                                 }
                             });
                          }
                      }
                    }

                    if(ad.extra != null){
                        // The extra value is pinged as a single URL when present.
                        ApiClient.getInstance().pingUrl(ad.extra,null, new Runnable() {
                            @Override
                            public void run() {
                                SdkLog.log("Failed to complete the dfp tracking request. Please contact sdksupport@vendor.example.");
                            }
                        });
                    }

                    // Only NATIVE and CLICK_OUT are routed; video types do nothing here after the
                    // pings.
                    switch (ad.adType) {
                        case NATIVE:
                            sectionState.adapter.handleNativeClick(ad.sectionId, ad.adId);
                            break;
                        case CLICK_OUT:
                            sectionState.adapter.handleClickOut(ad.sectionId, ad.articleUrl);
                            break;
                    }

                } catch (Exception ex) {
                    SdkLog.log(ex.getMessage());
                }
            }
        });
    }


}
