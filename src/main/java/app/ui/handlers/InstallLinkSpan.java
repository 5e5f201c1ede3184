package app.ui.handlers;

import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import net.milelia.android.ui.MainActivity;

import app.vpn.ApiClient;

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
        d2.l_2.z(widget, "widget");
        // The base URL is joined with no separator, so it must not end with a slash.
        String url = ApiClient.getBaseUrl().concat("/install.php");
        this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
    }

    @Override // android.text.style.ClickableSpan, android.text.style.CharacterStyle
    public final void updateDrawState(TextPaint ds) {
        d2.l_2.z(ds, "ds");
        ds.setColor(this.color);
        ds.setUnderlineText(true);
    }
}
