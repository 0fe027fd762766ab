package com.client;

/** The newer font type, read from the same font data as TextDrawingArea. */
public class RSFont extends TextDrawingArea {
    public RSFont(boolean large, String name, FileArchive archive) {
        super(large, name, archive);
    }
}
