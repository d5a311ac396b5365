package com.selvero.xyxpos.core.ui.time

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The business date ("yyyy-MM-dd") in the medium date form of [locale]; the text itself when it
 * does not read as a date (the form the dining-queue page uses for its business day).
 */
internal fun formatBusinessDate(date: String, locale: Locale): String =
    runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).parse(date) }.getOrNull()
        ?.let { DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(it) }
        ?: date
