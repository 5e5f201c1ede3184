package app.vpn;

import java.io.File;
import java.io.FilenameFilter;
import kotlin.text.StringsKt;

/**
 * Accepts names ending in ".profile"; the directory is ignored.
 */
public final class ProfileFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(File dir, String name) {
        return StringsKt.endsWith(name, ".profile", false);
    }
}
