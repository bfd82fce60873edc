// Stand-in for the Facebook SDK (not served here): the share dialog shows nothing (see FacebookDialogBase).
package com.facebook.share.widget;

import android.support.v4.app.Fragment;

import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.model.ShareContent;

public final class ShareDialog extends FacebookDialogBase<ShareContent> {
    public ShareDialog(Fragment fragment) {
    }
}
