// Stand-in for Twitter Kit's tweet composer (not served here): the tweet's text, link and image go
// to a plain share chooser instead.
package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URL;

public class TweetComposer {
    public static class Builder {
        private final Context context;
        private String text;
        private URL url;
        private Uri imageUri;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder url(URL url) {
            this.url = url;
            return this;
        }

        public Builder image(Uri imageUri) {
            this.imageUri = imageUri;
            return this;
        }

        /**
         * Text and link are joined into one EXTRA_TEXT with a space between them, and any share
         * target may take the result, not only Twitter as with the real composer.
         */
        public void show() {
            StringBuilder body = new StringBuilder(text == null ? "" : text);
            if (url != null)
                body.append(body.length() > 0 ? " " : "").append(url);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.putExtra(Intent.EXTRA_TEXT, body.toString());
            if (imageUri != null) {
                send.setType("image/*");
                send.putExtra(Intent.EXTRA_STREAM, imageUri);
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                send.setType("text/plain");
            }
            Intent chooser = Intent.createChooser(send, null);
            if (!(context instanceof Activity))
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        }
    }
}
