/*
 * Stand-in for PDFPageAdapter2, the page adapter of the app's variant of the MuPDF Android viewer
 * (com.artifex.mupdfdemo), which no Maven repository serves. Written from the app's calls: the
 * same plain page views as MuPDFPageAdapter.
 */
package com.artifex.mupdfdemo;

import android.content.Context;

public class PDFPageAdapter2 extends MuPDFPageAdapter {

    public PDFPageAdapter2(Context context, MuPDFCore core) {
        super(context, core);
    }
}
