package com.pelnemex.mooddiary.widgets

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * 用来保存应答数据的实体类
 */
@Keep
@Serializable
data class CardResp(
    val code :Int = 0,
    val msg : String = "",
    val data :CueCardData? = null
)
