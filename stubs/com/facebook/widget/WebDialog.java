/*
 * Stand-in for the Facebook SDK's WebDialog (a sign-in service, not rebuilt): a plain dialog that
 * shows the request's title and message and keeps the data it would send.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.facebook.Session;

public class WebDialog extends Dialog {
    private final String data;

    WebDialog(Context context, String title, String message, String data) {
        super(context);
        this.data = data;
        setTitle(title);
        TextView text = new TextView(context);
        text.setId(android.R.id.message);
        text.setText(message);
        setContentView(text);
    }

    /** The data the requests would carry. */
    public String getData() {
        return data;
    }

    public static class RequestsDialogBuilder {
        private final Context context;
        private String title;
        private String message;
        private String data;

        public RequestsDialogBuilder(Context context, Session session) {
            this.context = context;
        }

        public RequestsDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public RequestsDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public RequestsDialogBuilder setData(String data) {
            this.data = data;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, title, message, data);
        }
    }
}
