/*
 * Holds a web clip's name, URL and icon path, and derives an Id from name and URL only, so two
 * clips that differ only in icon share an Id. An Id is written as "name|url" and parsed back by
 * its string constructor. Its equals and hashCode cover both fields, so it works as a map or set
 * key.
 */
package net.quaritor.mobicontrol.webclips;

/**
 * A web clip: a launcher shortcut with a name and a URL, and an optional icon file.
 */
public class WebClip {

    private final String name;
    private final String url;
    private final String iconPath;

    public WebClip(final String name, final String url, final String iconPath) {
        this.name = name;
        this.url = url;
        this.iconPath = iconPath;
    }

    public Id getId() {
        return new Id(name, url);
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getIconPath() {
        return iconPath;
    }

    @Override
    public String toString() {
        return "WebClip{name=" + name + ", url=" + url + ", iconPath=" + iconPath + "}";
    }

    /**
     * Identity of an installed shortcut: name and URL. Its string form is "name|url" and can be read
     * back with {@link #Id(String)}.
     */
    public static final class Id {
        private static final char SEPARATOR = '|';

        private final String name;
        private final String url;

        public Id(final String name, final String url) {
            this.name = name;
            this.url = url;
        }

        public Id(final String stored) {
            // Splits at the first '|': "a|b|c" gives name "a" and url "b|c". Text without '|'
            // becomes the name, with an empty url.
            final int separator = stored.indexOf(SEPARATOR);
            this.name = separator < 0 ? stored : stored.substring(0, separator);
            this.url = separator < 0 ? "" : stored.substring(separator + 1);
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Id)) {
                return false;
            }
            final Id other = (Id) o;
            // Needs non-null name and url; the string constructor always sets both.
            return name.equals(other.name) && url.equals(other.url);
        }

        @Override
        public int hashCode() {
            return 31 * name.hashCode() + url.hashCode();
        }

        @Override
        public String toString() {
            return name + SEPARATOR + url;
        }
    }
}
