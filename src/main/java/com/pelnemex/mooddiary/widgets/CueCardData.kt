package com.pelnemex.mooddiary.widgets

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * 用来保存收到的 提醒卡片数据 的实体类
 */
@Keep
@Serializable
data class CueCardData(
    val send_uid :Int,

    val user_name :String,

    // 表情的图片链接
    val emoji_url :String? = null,

    // 表情名称
    val emoji_name : String? = null,

    val create_time : String? = null
)
