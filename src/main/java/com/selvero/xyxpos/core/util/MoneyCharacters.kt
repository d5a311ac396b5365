package com.selvero.xyxpos.core.util

import java.text.Normalizer

/**
 * Money typed with a full-width keyboard ("１２．５０") reads as plain ASCII ("12.50"): compatibility
 * normalisation maps full-width digits, signs and points to their ASCII forms and leaves the rest.
 */
fun String.normalizeMoneyCharacters(): String = Normalizer.normalize(this, Normalizer.Form.NFKC)
