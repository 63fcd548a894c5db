/*
 * Starts the weather and fishing-advice requests concurrently in the caller's scope and waits for
 * both. It then publishes them to the Compose states and the shared WeatherCache, and records the
 * effective location from LocationStore.
 */
package com.belnorex.fishing.ui.screens

import androidx.compose.runtime.MutableState
import com.belnorex.fishing.data.LocationStore
import com.belnorex.fishing.data.WeatherAnalysis
import com.belnorex.fishing.data.WeatherCache
import com.belnorex.fishing.data.WeatherDataResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** 并发加载天气数据和分析，任一结果为空时抛出异常 */
internal suspend fun CoroutineScope.fetchWeatherAndAdvice(
    city: String,
    adviceMethodState: MutableState<String>,
    weatherDataState: MutableState<WeatherDataResult?>,
    analysisState: MutableState<WeatherAnalysis?>,
    lastFetchCityState: MutableState<String>,
    lastFetchLatState: MutableState<Double>,
    lastFetchLngState: MutableState<Double>,
) {
    // 并发请求：天气数据不依赖建议方式
    val wdDeferred = async { fetchWeather(city) }
    // The advice request is given the advice-method state.
    val anDeferred = async { fetchAdvice(city, adviceMethodState) }

    // A null weather result throws before the advice result is examined, so no state or cache is
    // written unless both succeed.
    val wd = wdDeferred.await() ?: throw Exception("天气数据加载超时，请检查网络后重试")
    val an = anDeferred.await() ?: throw Exception("钓鱼建议加载超时，请检查网络后重试")

    weatherDataState.value = wd
    analysisState.value = an
    // 写入缓存
    WeatherCache.data = wd
    WeatherCache.analysis = an
    // This records the effective values held by LocationStore, not the city argument.
    lastFetchCityState.value = LocationStore.effectiveCity
    lastFetchLatState.value = LocationStore.effectiveLat
    lastFetchLngState.value = LocationStore.effectiveLng
}
