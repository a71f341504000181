/*
 * Three values, in the order title, info, apps; none stands for a story page.
 */
package com.prirovia.bookcommon;

/**
 * The book's own pages beside the story: the title page and the info and apps pages.
 */
enum PageType {
    PAGETYPE_TITLE,
    PAGETYPE_INFO,
    PAGETYPE_APPS
}
