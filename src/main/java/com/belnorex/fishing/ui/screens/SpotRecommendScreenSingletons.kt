package com.belnorex.fishing.ui.screens

/** 收集 SpotRecommendScreen 中不捕获变量的 composable lambda（Compose 单例机制）。 */
internal object SpotRecommendScreenSingletons
