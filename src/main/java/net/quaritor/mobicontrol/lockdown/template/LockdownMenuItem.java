package net.quaritor.mobicontrol.lockdown.template;

import android.net.Uri;

/**
 * One kiosk menu entry: its label, its URI (e.g. "launch://com.example.app"), its image and
 * whether it is launched on its own when the kiosk shows.
 */
public final class LockdownMenuItem {
    private final String name;
    private final String uri;
    private final String image;
    private final boolean autoLaunch;

    private LockdownMenuItem(final String name, final String uri, final String image, final boolean autoLaunch) {
        this.name = name;
        this.uri = uri;
        this.image = image;
        this.autoLaunch = autoLaunch;
    }

    public static LockdownMenuItem newItem(final String name, final String uri, final String image, final boolean autoLaunch) {
        return new LockdownMenuItem(name, uri, image, autoLaunch);
    }

    public String getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }

    public String getImage() {
        return image;
    }

    public boolean shouldAutoLaunch() {
        return autoLaunch;
    }

    public String getUriScheme() {
        return uri == null ? null : Uri.parse(uri).getScheme();
    }

    /**
     * The URI without its scheme and without a leading "//", e.g. "com.example.app" or
     * "com.example.app/com.example.app.Main".
     */
    public String getSchemeSpecificPart() {
        if (uri == null) {
            return null;
        }
        String part = Uri.parse(uri).getSchemeSpecificPart();
        if (part != null && part.startsWith("//")) {
            part = part.substring(2);
        }
        return part;
    }

    /**
     * The package named by the scheme-specific part (the text before a "/").
     */
    public String getPackageName() {
        final String part = getSchemeSpecificPart();
        if (part == null) {
            return null;
        }
        final int slash = part.indexOf('/');
        return slash < 0 ? part : part.substring(0, slash);
    }

    @Override
    public String toString() {
        return "LockdownMenuItem{name=" + name + ", uri=" + uri + ", autoLaunch=" + autoLaunch + "}";
    }
}
