/*
 * Serializable emoji record; @Keep stops shrinking from removing or renaming it.
 */
package com.pelnemex.mooddiary.widgets

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class EmojiInfo(
    val id: Int = 0,
    val name: String = "",
    val url: String?
)
