package com.belnorex.fishing.data

/** 渔获相关数据类 */

data class FishInfoData(
    val name: String = "",
    val rate: Int = 0,
    val guide: String = "",
    val tips: String = ""
)
