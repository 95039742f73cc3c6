package com.ab42.mail.ui

import com.ab42.mail.core.Colors

/**
 * One list row: [speech] is the shown text, [detail] what the screen reader reads (state first,
 * then the hint). [indent] is the nesting level; [unread] and [bold] draw the text bold.
 */
data class Row(
    val speech: String,
    val detail: String = speech,
    val color: Int = Colors.text,
    val indent: Int = 0,
    val unread: Boolean = false,
    val bold: Boolean = false
)
