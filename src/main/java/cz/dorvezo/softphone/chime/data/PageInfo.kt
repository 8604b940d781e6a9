package cz.dorvezo.softphone.chime.data

import cz.dorvezo.ali.JNI

/** Which page (from 0) of how many a paged list answer is. */
data class PageInfo @JNI constructor(val number: Long, val totalPages: Long)
