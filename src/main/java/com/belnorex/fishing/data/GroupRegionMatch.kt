package com.belnorex.fishing.data

/** 群聊区域（区县）及其所属市、省 */
data class GroupRegionMatch(
    val adcode: String = "",
    val name: String = "",         // 区县名称
    val cityName: String = "",     // 所属市
    val provinceName: String = ""  // 所属省
)
