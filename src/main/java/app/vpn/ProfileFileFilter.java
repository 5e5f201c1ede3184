package app.vpn;

import java.io.File;
import java.io.FilenameFilter;

import x2.g_2;

/**
 * Decides by file name alone, through g_2.B1 with ".profile"; the directory is ignored.
 */
public final class ProfileFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(File dir, String name) {
        return g_2.B1(name, ".profile");
    }
}
