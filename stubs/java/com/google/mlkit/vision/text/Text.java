/*
 * STAND-IN for ML Kit text recognition: the recognized text (only the whole text, no blocks).
 */
package com.google.mlkit.vision.text;

public final class Text {
    private final String text;

    public Text(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
