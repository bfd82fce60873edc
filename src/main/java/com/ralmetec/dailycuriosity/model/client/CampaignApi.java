/*
 * Turns a campaign JSON object into a plain holder of its identifying strings, an image set and a
 * list of links. It then picks logo URLs for a background style and a pixel size, falling back to
 * other styles when one is absent. deserialize is the only builder shown. It always replaces
 * images with an object, so the logo getters can read images.logo without a null check on images
 * itself.
 */
package com.ralmetec.dailycuriosity.model.client;

import com.ralmetec.dailycuriosity.util.JsonHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class CampaignApi {
    // Main minimum properties
    public String id,
            slug,
            label,
            name,
            title;




    // Rich properties
    public ContentApi.ContentImageSet images;
    public List<ContentApi.ContentLink> links;

    /**
     * Each string field takes whatever JsonHelper.getString returns for its key. Images start as
     * an empty ContentImageSet and are replaced only when the "images" value is neither absent nor
     * JSON null.
     */
    public static CampaignApi deserialize(JsonObject json) {
        CampaignApi c = new CampaignApi();

        c.id = JsonHelper.getString(json, "id");
        c.slug = JsonHelper.getString(json, "slug");
        c.label = JsonHelper.getString(json, "label");
        c.name = JsonHelper.getString(json, "name");
        c.title = JsonHelper.getString(json, "title");

        c.images = new ContentApi.ContentImageSet();
        if(!JsonHelper.isNullOrJsonNull(json.get("images")))
            c.images = ContentApi.ContentImageSet.deserialize(json.get("images").getAsJsonObject());

        c.links = new ArrayList<ContentApi.ContentLink>();
        // The result of getArray is used directly with size(), so every link element must be a
        // JSON object for getAsJsonObject to succeed.
        JsonArray linksArray = JsonHelper.getArray(json, "links");
        int linksSize = linksArray.size();
        for(int i = 0; i < linksSize; i++) {
            c.links.add(ContentApi.ContentLink.deserialize(linksArray.get(i).getAsJsonObject()));
        }

        return c;
    }

    /**
     * Plain "rec" logo at "x40", the last step of every x40 fallback chain.
     */
    public String getLogoUrl() {
        if(images.logo == null) {
            return null;
        }
        return images.logo.getSizeForType("rec", "x40");
    }

    /**
     * The chain runs on_light_bg, then on_dark_bg, then rec. For example, if only rec exists, the
     * first two lookups return null and the rec URL comes back.
     */
    public String getLogoForLightBgUrl() {
        if(images.logo == null) {
            return null;
        }
        String url = images.logo.getSizeForType("on_light_bg", "x40");
        if(url == null) {
            return getLogoForDarkBgUrl();
        } else {
            return url;
        }
    }

    /**
     * Falls back to the plain rec logo when no dark-background variant exists at x40.
     */
    public String getLogoForDarkBgUrl() {
        if(images.logo == null) {
            return null;
        }
        String url = images.logo.getSizeForType("on_dark_bg", "x40");
        if(url == null) {
            return getLogoUrl();
        } else {
            return url;
        }
    }

    /**
     * Same lookups as the x40 methods but at "x80" for high-density screens.
     */
    public String getRetinaLogoUrl() {
        if(images.logo == null) {
            return null;
        }
        return images.logo.getSizeForType("rec", "x80");
    }

    /**
     * Mirrors the x40 chain at x80: on_light_bg, then on_dark_bg, then rec.
     */
    public String getRetinaLogoForLightBgUrl() {
        if(images.logo == null) {
            return null;
        }
        String url = images.logo.getSizeForType("on_light_bg", "x80");
        if(url == null) {
            return getRetinaLogoForDarkBgUrl();
        } else {
            return url;
        }
    }

    /**
     * Falls back to the rec logo at x80, never to an x40 size.
     */
    public String getRetinaLogoForDarkBgUrl() {
        if(images.logo == null) {
            return null;
        }
        String url = images.logo.getSizeForType("on_dark_bg", "x80");
        if(url == null) {
            return getRetinaLogoUrl();
        } else {
            return url;
        }
    }
}
