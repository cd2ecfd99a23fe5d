package com.melvatro;

import java.util.List;

/**
 * A note the renderers collect while writing a document, such as a feature left out because the
 * PDF/A profile forbids it. The core hands the collected list back after the render.
 */
public class StatusMessage {
    public final int stage;
    public final int pages;
    public final String details;

    public StatusMessage(int stage, int pages, String details) {
        this.stage = stage;
        this.pages = pages;
        this.details = details;
    }

    /**
     * The message with the given ID; detail, when not null, is appended to its text.
     */
    public static StatusMessage getMessage(int id, Object detail) {
        String text;
        switch (id) {
            case 0:
                text = "PDF/A: encryption and permissions are not allowed";
                break;
            case 1:
                text = "PDF/A: image transparency mask ignored";
                break;
            case 2:
                text = "PDF/A: non-TrueType font used, it cannot be embedded";
                break;
            case 7:
                text = "PDF/A: transparency is not allowed";
                break;
            default:
                text = "status " + id;
        }
        if (detail != null) {
            text += ": " + detail;
        }
        return new StatusMessage(id, 0, text);
    }

    /**
     * Adds the message unless an equal one is already in the list.
     */
    public static void addUniqueMessage(List<StatusMessage> messages, StatusMessage message) {
        if (messages != null && message != null && !messages.contains(message)) {
            messages.add(message);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StatusMessage)) {
            return false;
        }
        StatusMessage m = (StatusMessage) o;
        return stage == m.stage && pages == m.pages
                && (details == null ? m.details == null : details.equals(m.details));
    }

    @Override
    public int hashCode() {
        return stage * 31 + pages + (details == null ? 0 : details.hashCode());
    }

    @Override
    public String toString() {
        return details;
    }
}
