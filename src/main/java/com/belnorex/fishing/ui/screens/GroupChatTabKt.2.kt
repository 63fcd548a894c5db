package com.belnorex.fishing.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnorex.fishing.data.RegionNode
import com.belnorex.fishing.data.fetchGroupCities
import com.belnorex.fishing.data.fetchGroupDistricts
import com.belnorex.fishing.data.fetchGroupProvinces
import com.belnorex.fishing.ui.theme.AppBackground
import com.belnorex.fishing.ui.theme.Primary
import com.belnorex.fishing.ui.theme.TextMuted
import com.belnorex.fishing.ui.theme.TextPrimary
import kotlinx.coroutines.launch

// ── 区域选择 ──────────────────────────────────────────────────────────────────

/**
 * 全屏区域选择器。
 * 层级：省 → 市 → 区
 *
 * @param onPick (adcode, label) 选定后的回调
 */
@Composable
private fun RegionPicker(onPick: (adcode: String, label: String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // 加载状态
    val provinces = remember { mutableStateOf<List<RegionNode>>(emptyList()) }
    val cities = remember { mutableStateOf<List<RegionNode>>(emptyList()) }
    val districts = remember { mutableStateOf<List<RegionNode>>(emptyList()) }

    // 当前浏览层级：0=省 1=市 2=区
    val level = remember { mutableIntStateOf(0) }
    val selectedProvince = remember { mutableStateOf<String?>(null) }
    val selectedCity = remember { mutableStateOf<String?>(null) }

    // Starts true so the first frame shows the spinner instead of an empty list before the
    // province fetch begins.
    val loading = remember { mutableStateOf(true) }
    val locating = remember { mutableStateOf(false) }

    // 加载省份
    LaunchedEffect(Unit) {
        loading.value = true
        try {
            // On failure provinces stays empty and only a toast reports it.
            provinces.value = fetchGroupProvinces()
        } catch (_: Exception) {
            Toast.makeText(context, "行政区划加载失败，请检查网络", Toast.LENGTH_LONG).show()
        } finally {
            loading.value = false
        }
    }

    // 选省 → 加载城市
    LaunchedEffect(selectedProvince.value) {
        val province = selectedProvince.value ?: return@LaunchedEffect
        loading.value = true
        try {
            cities.value = fetchGroupCities(province)
        } catch (_: Exception) {
            // On failure the city list is left empty while the level is already 1, so no stale
            // cities from an earlier province remain.
            cities.value = emptyList()
        } finally {
            loading.value = false
        }
    }

    // 选市 → 加载区县；若无区县，直接 onPick
    LaunchedEffect(selectedCity.value) {
        val city = selectedCity.value ?: return@LaunchedEffect
        loading.value = true
        try {
            val result = fetchGroupDistricts(city)
            if (result.isEmpty()) {
                // 该市无区县级，直接用市 adcode
                val cityNode = cities.value.find { it.adcode == city }
                // Clearing the key lets the same city trigger this effect again if it is picked
                // later, because a LaunchedEffect keyed on an unchanged value does not restart.
                // The restart caused by null returns at once.
                selectedCity.value = null
                if (cityNode != null) {
                    // This uses the city's short name as the label, while the district and
                    // location paths pass fullName.
                    onPick(cityNode.adcode, cityNode.name)
                } else {
                    districts.value = emptyList()
                    level.intValue = 2
                }
            } else {
                districts.value = result
                level.intValue = 2
            }
        } catch (_: Exception) {
            // On failure the level stays at 1 and no district list is shown.
            districts.value = emptyList()
        } finally {
            loading.value = false
        }
    }

    // 定位当前所在区县并直接选中
    fun doAutoLocate() {
        // Set before launching; the button is disabled while this is true, so only one locate runs
        // at a time.
        locating.value = true
        // The scope is tied to this composable, so the job is cancelled when the picker leaves
        // composition. The finally block resets the flag on any exit.
        scope.launch {
            try {
                val loc = com.belnorex.fishing.location.LocationService.getCurrentLocation(context)
                if (loc == null) {
                    Toast.makeText(context, "定位失败，请检查权限", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                // The pair is passed in the order LocationService returned it.
                val district = com.belnorex.fishing.location.LocationService.reverseRegeoForAdcode(loc.first, loc.second)
                if (district == null) {
                    Toast.makeText(context, "定位区县解析失败", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                // The located district is handed to onPick directly and bypasses the province and
                // city levels.
                onPick(district.adcode, district.fullName)
            } finally {
                locating.value = false
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppBackground)
    ) {
        // 顶栏
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "群聊 · 选择区域",
                color = TextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f)
            )
            // 定位按钮
            TextButton(
                enabled = !locating.value,
                onClick = { doAutoLocate() }
            ) {
                if (locating.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        color = Primary,
                        strokeWidth = 2.dp
                    )
                    Spacer(Modifier.width(6.dp))
                } else {
                    androidx.compose.material3.Icon(
                        Icons.Filled.MyLocation,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = Primary
                    )
                    Spacer(Modifier.width(4.dp))
                }
                Text(
                    if (locating.value) "定位中…" else "自动定位进入本区",
                    color = Primary,
                    fontSize = 12.sp
                )
            }
        }

        // 面包屑
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The third element of each Triple is not destructured and never shown; only the level
            // and label are used.
            listOf(
                Triple(0, "省份", selectedProvince.value),
                Triple(1, "城市", selectedCity.value),
                Triple(2, "区县", null)
            ).forEachIndexed { idx, (lv, label) ->
                if (idx > 0) {
                    Text(" / ", color = TextMuted, fontSize = 13.sp)
                }
                Text(
                    label,
                    color = if (level.intValue == lv) Primary else TextMuted,
                    fontSize = 13.sp,
                    fontWeight = if (level.intValue == lv) FontWeight.Bold else FontWeight.Normal,
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .clickable(enabled = lv < level.intValue) {
                            // Only earlier levels are clickable, so the breadcrumb can move back
                            // but never forward. Lists already loaded for deeper levels stay in
                            // memory.
                            level.intValue = lv
                        }
                        .padding(horizontal = 4.dp, vertical = 2.dp)
                )
            }
        }

        Spacer(Modifier.height(8.dp))

        // 列表
        if (loading.value && currentList(level.intValue, provinces.value, cities.value, districts.value).isEmpty()) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = Primary,
                    strokeWidth = 2.dp
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
            ) {
                val list = currentList(level.intValue, provinces.value, cities.value, districts.value)
                // Items are keyed by position, so row state follows the index when the list is
                // replaced.
                items(list.size) { index ->
                    val node = list[index]
                    RegionPickerItem(
                        node = node,
                        onClick = {
                            when (level.intValue) {
                                // Each branch reads the level at click time, not at composition,
                                // so it matches the list on screen.
                                0 -> {
                                    selectedProvince.value = node.adcode
                                    // Resetting the city and districts keeps a previous province's
                                    // choices from showing or restarting the district fetch.
                                    selectedCity.value = null
                                    districts.value = emptyList()
                                    level.intValue = 1
                                }
                                1 -> {
                                    // The level is not changed here. The effect above moves to
                                    // level 2 only once districts arrive, or calls onPick if the
                                    // city has none.
                                    selectedCity.value = node.adcode
                                    // LaunchedEffect 中会进一步处理 districts
                                }
                                2 -> {
                                    onPick(node.adcode, node.fullName)
                                }
                            }
                        }
                    )
                }
                if (list.isEmpty() && !loading.value) {
                    item {
                        Text(
                            "加载中…", color = TextMuted, fontSize = 13.sp,
                            modifier = Modifier.padding(vertical = 12.dp, horizontal = 16.dp)
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun RegionPickerItem(node: RegionNode, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 1.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(node.name, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(node.adcode, color = TextMuted, fontSize = 11.sp)
        }
        Text(
            "›",
            color = TextMuted,
            fontSize = 16.sp
        )
    }
}
