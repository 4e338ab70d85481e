/*
 * Shares content through the system's share sheet (text, link and an optional picture) and writes
 * e-mails. With URL masking on, the "{{{urlMask}}}" placeholder of a shared link becomes the
 * publisher's public address (the mask).
 */
package com.sollario.reader_sdk.component.sharing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

public class PSSharingManager {
    private boolean mUrlMasking;
    private String mUrlMask;

    public void enableUrlMasking(boolean enable) {
        mUrlMasking = enable;
    }

    public String getUrlMask() {
        return mUrlMask;
    }

    public void setUrlMask(String urlMask) {
        mUrlMask = urlMask;
    }

    /** Opens the share sheet for the title, text and link, with the picture when one is given. */
    public void share(Activity activity, String title, String body, String link, Uri image, View anchor) {
        if (activity == null) {
            return;
        }
        String url = link == null ? "" : mUrlMasking && mUrlMask != null ? link.replace("{{{urlMask}}}", mUrlMask) : link;
        Intent send = new Intent(Intent.ACTION_SEND);
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, ((body == null || body.isEmpty() ? "" : body + "\n") + url).trim());
        if (image != null) {
            send.putExtra(Intent.EXTRA_STREAM, image);
            send.setType("image/*");
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            send.setType("text/plain");
        }
        activity.startActivity(Intent.createChooser(send, title));
    }

    /** Opens an e-mail to the address with the subject and text. */
    public void email(Activity activity, String address, String subject, String content) {
        if (activity == null) {
            return;
        }
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (address == null ? "" : Uri.encode(address))));
        mail.putExtra(Intent.EXTRA_SUBJECT, subject);
        mail.putExtra(Intent.EXTRA_TEXT, content);
        activity.startActivity(Intent.createChooser(mail, subject));
    }
}
