package com.zenvatra.models;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * User-facing error texts, kept by key in the {@code messages.properties} resource.
 */
public final class ErrorMessages {

    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle("messages", Locale.ROOT,
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));

    private ErrorMessages() {
    }

    /**
     * @return the text of the key with the arguments put into its {0}, {1}... placeholders
     * (MessageFormat), or the key itself when it is unknown
     */
    public static String get(String key, Object... args) {
        if (key == null || !MESSAGES.containsKey(key)) {
            return key;
        }
        return new MessageFormat(MESSAGES.getString(key), Locale.ROOT).format(args);
    }
}
