/*
 * Renders one profile's menu as a single HTML page string. Each menu item becomes a centered
 * paragraph holding a link to its URI, an optional image read as a file URI from the kiosk folder,
 * and the item name as link text. Every inserted value is HTML-escaped.
 */
package net.quaritor.mobicontrol.lockdown.template;

import com.google.inject.Inject;

import java.io.File;

import org.apache.commons.lang.StringEscapeUtils;

import net.quaritor.mobicontrol.lockdown.LockdownProfile;

/**
 * Builds the kiosk menu page of a profile: one link per menu item, with the item's image taken
 * from the profile's kiosk folder.
 */
public class MenuMarkupBuilder {

    @Inject
    public MenuMarkupBuilder() {
    }

    public String buildFromFile(final LockdownProfile profile) {
        final StringBuilder html = new StringBuilder();
        html.append("<html><head><meta name=\"viewport\" content=\"width=device-width\"/></head><body><center>");
        for (LockdownMenuItem item : profile.getMenuItemsList()) {
            // A null URI becomes an empty href so the escaper always gets a string. Escaping keeps
            // quotes or ampersands in the URI from ending the attribute early.
            html.append("<p><a href=\"").append(StringEscapeUtils.escapeHtml(item.getUri() == null ? "" : item.getUri()))
                    .append("\">");
            // An item whose image name is null or empty gets no img tag, only its label.
            if (item.getImage() != null && item.getImage().length() > 0) {
                // The image name is resolved against the kiosk folder, and toURI turns the path
                // into a file: URI that the page can load.
                final File image = new File(profile.getKioskFolder(), item.getImage());
                html.append("<img src=\"").append(StringEscapeUtils.escapeHtml(image.toURI().toString()))
                        .append("\"/><br/>");
            }
            html.append(StringEscapeUtils.escapeHtml(item.getName())).append("</a></p>");
        }
        html.append("</center></body></html>");
        return html.toString();
    }
}
