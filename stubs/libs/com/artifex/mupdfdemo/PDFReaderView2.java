/*
 * Stand-in for PDFReaderView2, the reader view of the app's variant of the MuPDF Android viewer
 * (com.artifex.mupdfdemo), which no Maven repository serves. Written from the app's calls: the
 * same one-page-at-a-time view as MuPDFReaderView, with no rendering.
 */
package com.artifex.mupdfdemo;

import android.content.Context;

public class PDFReaderView2 extends MuPDFReaderView {

    public PDFReaderView2(Context context) {
        super(context);
    }
}
