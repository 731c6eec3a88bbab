/*
 * Serializable mood entry whose fields default to "" and "0" when absent.
 */
package com.pelnemex.mooddiary.widgets

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class MoodItem(
    val emoji_info: String = "",
    val type: String = "0",
)
