package com.ab42.mail.ui

import com.ab42.mail.core.Colors

/**
 * One list row: [text] is the shown text, [detail] what the screen reader reads (state first,
 * then the hint). [indent] is the nesting level; [unread] and [bold] draw the text bold.
 */
data class Row(
    val text: String,
    val detail: String = text,
    val color: Int = Colors.text,
    val indent: Int = 0,
    val unread: Boolean = false,
    val bold: Boolean = false
)
