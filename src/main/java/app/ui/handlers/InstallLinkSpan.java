/*
 * Clickable text span for the main screen. It is drawn in the given color and underlined, and a
 * tap opens the API base URL plus /install.php through a VIEW intent.
 */
package app.ui.handlers;

import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import net.milelia.android.ui.MainActivity;

import app.vpn.ApiClient;
import kotlin.jvm.internal.Intrinsics;

/** Underlined link span that opens the install page in a browser. */
public final class InstallLinkSpan extends ClickableSpan {
    public final MainActivity activity;

    public final int color;

    public InstallLinkSpan(MainActivity activity, int color) {
        super();
        this.activity = activity;
        this.color = color;
    }

    @Override // android.text.style.ClickableSpan
    public final void onClick(View widget) {
        Intrinsics.checkNotNullParameter(widget, "widget");
        // The path is appended to getBaseUrl() as it is, so a base ending in a slash would yield a
        // doubled slash.
        String url = ApiClient.getBaseUrl().concat("/install.php");
        this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
    }

    @Override // android.text.style.ClickableSpan, android.text.style.CharacterStyle
    public final void updateDrawState(TextPaint ds) {
        Intrinsics.checkNotNullParameter(ds, "ds");
        // Runs each time the span is drawn, replacing the link color that the default
        // ClickableSpan styling would apply.
        ds.setColor(this.color);
        ds.setUnderlineText(true);
    }
}
