/*
 * Data only; status, page and style are made with the context, while pageData, backgroundSound and
 * music start null.
 */
package com.prirovia.bookcommon;

/**
 * One story page of the book file: what PageRenderer draws, the picture hotspots, the music
 * description played while it shows and the background sound played after its narration.
 */
final class PageContext {
    PageData pageData;
    String backgroundSound;
    String music;
    PageStatus status = new PageStatus();
    PageInfo page = new PageInfo();
    TextStyle style = new TextStyle();
}
