/*
 * Hosts the app's single activity and its Compose navigation. onCreate restores login state,
 * initialises location and either starts it or asks for permission, then sets AppRoot as content.
 * AppRoot keeps the current Route in one state object. Every screen callback, the bottom bar and
 * the system back gesture all go through the shared navigate function, and the when block
 * recomposes to the screen for the new route. A one-off effect waits for location, then preloads
 * nearby water spots into WaterSpotCache, using its loading flag so it does not start a load that
 * is already claimed.
 */
package com.belnorex.fishing

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.belnorex.fishing.data.AuthStore
import com.belnorex.fishing.data.LocationHelper
import com.belnorex.fishing.data.LocationStore
import com.belnorex.fishing.data.WaterSpotCache
import com.belnorex.fishing.ui.screens.AdviceScreen
import com.belnorex.fishing.ui.screens.AuthScreen
import com.belnorex.fishing.ui.screens.CameraScreen
import com.belnorex.fishing.ui.screens.ChatScreen
import com.belnorex.fishing.ui.screens.CommunityScreen
import com.belnorex.fishing.ui.screens.CommunityUiState
import com.belnorex.fishing.ui.screens.CreateLogScreen
import com.belnorex.fishing.ui.screens.FishingMapScreen
import com.belnorex.fishing.ui.screens.HomeScreen
import com.belnorex.fishing.ui.screens.LogScreen
import com.belnorex.fishing.ui.screens.MasterResultScreen
import com.belnorex.fishing.ui.screens.MasterScreen
import com.belnorex.fishing.ui.screens.MyUploadsScreen
import com.belnorex.fishing.ui.screens.PostDetailScreen
import com.belnorex.fishing.ui.screens.ProfileScreen
import com.belnorex.fishing.ui.screens.SettingsScreen
import com.belnorex.fishing.ui.screens.SpotRecommendScreen
import com.belnorex.fishing.ui.screens.SpotScreen
import com.belnorex.fishing.ui.screens.TimeMachineScreen
import com.belnorex.fishing.ui.screens.WeatherDetailScreen
import com.belnorex.fishing.ui.theme.BelnorexTheme
import com.belnorex.fishing.ui.theme.accent
import com.belnorex.fishing.ui.theme.appBackground
import com.belnorex.fishing.ui.theme.primary
import com.belnorex.fishing.ui.theme.textMuted
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sets up login, location and permissions before composing the UI, so the stores are initialised
 * before AppRoot first reads them.
 */
class MainActivity : ComponentActivity() {
    // 定位权限的结果回来后开始定位；拒绝时 LocationHelper 自己报告"请打开定位权限"
    private val locationPermission = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        LocationHelper.startLocation()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 恢复登录状态
        lifecycleScope.launch { AuthStore.init(applicationContext) }
        // The helper is initialised with the application context before either path below can
        // reach startLocation, whether the direct call or the permission callback.
        LocationHelper.init(applicationContext)
        // With fine location already granted, location starts at once. Otherwise fine and coarse
        // are requested together, and the callback starts location whatever the user answers.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationHelper.startLocation()
        } else {
            locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
        // With edge-to-edge drawing, AppRoot applies the Scaffold's bottom inset itself.
        enableEdgeToEdge()
        setContent { BelnorexTheme { AppRoot() } }
    }
}

@OptIn(ExperimentalLayoutApi::class, ExperimentalFoundationApi::class)
@Composable
fun AppRoot() {
    // The MutableState is kept as an object, not only delegated, so AppRootRouteListener can be
    // handed it and write the route from its posted callback.
    val routeState = remember { mutableStateOf<Route>(Route.Home) }
    var route by routeState
    // Remembered so one main-looper Handler serves the whole composition instead of a new one on
    // each recomposition.
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    // Route changes are posted to the main thread
    val navigate = remember<(Route) -> Unit> { AppRootRouteListener(mainHandler, routeState) }
    // Back is intercepted only off Home; on Home the activity's default back handling runs. Each
    // route maps to a parent, for example Chat goes to Community, CreateLog goes to Log, and any
    // unlisted route goes to Home.
    BackHandler(enabled = route !is Route.Home) {
        val target = when (route) {
            is Route.MasterResult -> Route.Master
            is Route.CreateLog -> Route.Log
            is Route.Spots -> Route.Profile
            is Route.MyUploads -> Route.Profile
            is Route.Settings -> Route.Profile
            is Route.Log -> Route.Profile
            is Route.Auth -> Route.Profile
            is Route.PostDetail -> Route.Community
            is Route.Chat -> Route.Community
            else -> Route.Home
        }
        navigate(target)
    }
    // Only these four top-level routes show the bar; every other route takes the full height.
    val showBottomBar = route is Route.Home || route is Route.Map || route is Route.Profile || route is Route.Community

    // The pager and CommunityUiState live here rather than inside CommunityScreen. They stay
    // remembered while AppRoot is composed, so leaving Community for PostDetail or Chat and coming
    // back keeps the same pager state.
    val pagerState = rememberPagerState(pageCount = AppRootCommunityPageCount)
    val communityState = remember { CommunityUiState(pagerState) }

    // 后台预加载钓点（不阻塞 UI）
    LaunchedEffect(Unit) {
        // 等待定位初始化完成（最多15秒）
        var waited = 0L
        // Polls every 500 ms. After 30 polls (15000 ms) it goes on even if LocationStore never
        // reported initialized, using whatever effective coordinates it holds then.
        while (!LocationStore.initialized && waited < 15000) {
            delay(500)
            waited += 500
        }
        // Skips everything when a result is cached or loading is already set. Setting loading
        // before the fetch claims the work, so another caller checking the flag will not start a
        // second load.
        if (WaterSpotCache.cachedResult == null && !WaterSpotCache.loading) {
            WaterSpotCache.loading = true
            val lat = LocationStore.effectiveLat
            val lng = LocationStore.effectiveLng
            // A position of exactly 0.0, 0.0 counts as no fix. Nothing is fetched and loading is
            // reset, so the flag is not left set with no load running.
            if (lat != 0.0 || lng != 0.0) {
                // The coordinates are recorded before the fetch and passed again to
                // setPreloadResult, tying the stored result to the position it was fetched for.
                WaterSpotCache.preLat = lat
                WaterSpotCache.preLng = lng
                // The fetch runs on the IO dispatcher. withContext then resumes the effect on the
                // composition's dispatcher before the result is stored.
                val spots = withContext(Dispatchers.IO, AppRootWaterSpotsFetch(lat, lng))
                WaterSpotCache.setPreloadResult(spots, lat, lng)
            } else {
                WaterSpotCache.loading = false
            }
        }
    }

    Scaffold(
        containerColor = appBackground,
        bottomBar = {
            if (showBottomBar) {
                BottomBar(route = route, onSelect = navigate)
            }
        }
    ) { innerPadding ->
        val isImeVisible = WindowInsets.isImeVisible
        // The Scaffold's bottom padding applies only when the bar is shown, and it drops to 0
        // while the on-screen keyboard is visible. Routes without the bar get no bottom padding
        // and draw to the bottom edge.
        Box(
            modifier = Modifier.padding(
                bottom = if (showBottomBar) (if (isImeVisible) 0.dp else innerPadding.calculateBottomPadding()) else 0.dp
            )
        ) {
            // Binding the route to a local lets the CreateLog, PostDetail and Chat branches smart-cast and
            // read their arguments.
            when (val current = route) {
                Route.Home -> HomeScreen({ navigate(it) }, { navigate(Route.Auth) })
                Route.Map -> FishingMapScreen(
                    onOpenAuth = { navigate(Route.Auth) },
                    onSpotClick = { navigate(Route.Spots) }
                )
                Route.Profile -> ProfileScreen(
                    onOpenAuth = AppRootProfileToAuth(navigate),
                    onOpenLogs = AppRootProfileToLog(navigate),
                    onOpenSpots = AppRootProfileToSpots(navigate),
                    onOpenUploads = AppRootProfileToMyUploads(navigate),
                    onDeleteAccount = AppRootNavHomeOnDeleteAccount(navigate),
                    onOpenSettings = AppRootNavSettings(navigate)
                )
                Route.Auth -> AuthScreen(onDone = AppRootNavProfileOnAuthDone(navigate), onBack = AppRootNavProfileFromAuth(navigate))
                Route.Log -> LogScreen(onCreateLog = AppRootNavCreateLog(navigate), onManageSpots = AppRootNavSpots(navigate))
                Route.Advice -> AdviceScreen({ navigate(Route.Home) }, { navigate(it) })
                Route.TimeMachine -> TimeMachineScreen(AppRootNavHome(navigate), AppRootNavMapFromFish(navigate))
                Route.Master -> MasterScreen(
                    onGenerate = AppRootNavMasterResult(navigate),
                    onBack = AppRootNavHomeFromMaster(navigate)
                )
                Route.MasterResult -> MasterResultScreen(onBack = { navigate(Route.Master) })
                // Camera opens CreateLog with its default constructor arguments, so the draft
                // starts without a spot id.
                Route.Camera -> CameraScreen(onSaveDraft = { navigate(Route.CreateLog()) })
                is Route.CreateLog -> CreateLogScreen(onBack = AppRootNavLog(navigate), spotId = current.spotId)
                Route.Spots -> SpotScreen(AppRootNavProfile(navigate), AppRootNavCreateLogById(navigate))
                Route.MyUploads -> MyUploadsScreen(onBack = AppRootNavProfileFromMyUploads(navigate), onOpenAuth = AppRootNavAuth(navigate))
                Route.Settings -> SettingsScreen(onBack = AppRootNavProfileFromSettings(navigate), onRequireLogin = AppRootNavAuthFromSettings(navigate), onLoggedOut = AppRootNavProfileOnLoggedOut(navigate))
                // The recommend screen's choice is handed to SpotNavigation, then the map opens.
                Route.SpotRecommend -> SpotRecommendScreen(onBack = AppRootSpotRecommendToHome(navigate), onStartBait = AppRootRecommendBait(navigate), onStartLure = AppRootRecommendLure(navigate))
                Route.WeatherDetail -> WeatherDetailScreen(onBack = AppRootWeatherDetailToHome(navigate))
                Route.Community -> CommunityScreen(communityState = communityState, onOpenAuth = { navigate(Route.Auth) }, onOpenPost = { navigate(Route.PostDetail(it)) }, onStartChat = { id, nickname -> navigate(Route.Chat(id, nickname)) }, onNavigate = { navigate(it) })
                is Route.PostDetail -> PostDetailScreen(postId = current.postId, onBack = AppRootPostDetailToCommunity(navigate), onRequireLogin = AppRootPostDetailToAuth(navigate), onSpotLinkClick = AppRootPostDetailSpotNo(navigate))
                is Route.Chat -> ChatScreen(peerId = current.peerId, peerNickname = current.peerNickname, onBack = AppRootChatToCommunity(navigate), onRequireLogin = AppRootChatToAuth(navigate))
                else -> Unit
            }
        }
    }
}

/**
 * Draws the four tabs. Each tab is selected by a type check on the current route and forwards its
 * click through onSelect, so tab taps take the same navigate path as screen callbacks. All tabs
 * share one colour set: primary when selected, textMuted otherwise, and the accent at 0.12 alpha
 * as the selection indicator.
 */
@Composable
private fun BottomBar(route: Route, onSelect: (Route) -> Unit) {
    NavigationBar(containerColor = Color.White) {
        NavigationBarItem(
            selected = route is Route.Home,
            onClick = BottomBarSelectHome(onSelect),
            icon = { Icon(Icons.Default.Home, contentDescription = null) },
            label = { Text("首页") },
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = primary,
                selectedTextColor = primary,
                indicatorColor = accent.copy(alpha = 0.12f),
                unselectedIconColor = textMuted,
                unselectedTextColor = textMuted
            )
        )
        NavigationBarItem(
            selected = route is Route.Map,
            onClick = BottomBarSelectMap(onSelect),
            icon = { Icon(Icons.Default.Map, contentDescription = null) },
            label = { Text("地图") },
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = primary,
                selectedTextColor = primary,
                indicatorColor = accent.copy(alpha = 0.12f),
                unselectedIconColor = textMuted,
                unselectedTextColor = textMuted
            )
        )
        NavigationBarItem(
            selected = route is Route.Community,
            onClick = BottomBarSelectCommunity(onSelect),
            icon = { Icon(Icons.Default.People, contentDescription = null) },
            label = { Text("社区") },
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = primary,
                selectedTextColor = primary,
                indicatorColor = accent.copy(alpha = 0.12f),
                unselectedIconColor = textMuted,
                unselectedTextColor = textMuted
            )
        )
        NavigationBarItem(
            selected = route is Route.Profile,
            onClick = BottomBarSelectProfile(onSelect),
            icon = { Icon(Icons.Default.Person, contentDescription = null) },
            label = { Text("我的") },
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = primary,
                selectedTextColor = primary,
                indicatorColor = accent.copy(alpha = 0.12f),
                unselectedIconColor = textMuted,
                unselectedTextColor = textMuted
            )
        )
    }
}
