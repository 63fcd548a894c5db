/*
 * Holds at most one pending navigation request in process memory. Each start method records one
 * kind of request and sets the active flag: a target fish, a recommend mode with scope and radius,
 * or a spot number. Each consume method returns its request only when the flag is set and the
 * stored mode matches its kind, then resets the flag so the request is not delivered twice. A
 * later start call overwrites any request that has not been consumed.
 */
package com.belnorex.fishing.data

/**
 * 内存级导航状态容器，保存一次待消费的钓点请求。
 */
object SpotNavigation {
    const val MODE_FISH = "FISH"
    const val MODE_SPOT_NO = "SPOT_NO"
    const val MODE_BAIT = "BAIT"
    const val MODE_LURE = "LURE"
    const val SCOPE_NEARBY = "NEARBY"
    const val SCOPE_RANDOM = "RANDOM"
    const val RANDOM_DEFAULT_KM = 1.0

    var targetFish: String? = null

    var recommendMode: String? = null

    var lureCount: Int = 0

    /** 采点范围：附近（默认）或随机 */
    var scopeMode: String = SCOPE_NEARBY

    /** 随机模式下的采样半径（公里） */
    var randomRadiusKm: Double = RANDOM_DEFAULT_KM

    /** 钓点编号（仅 SPOT_NO 模式使用） */
    var spotNoTarget: String? = null

    /**
     * Every start method sets this, and every consume call that returns a request clears it; while
     * it is false, all three consume methods return null.
     */
    private var active = false

    fun start(fish: String) {
        targetFish = fish
        recommendMode = null
        lureCount = 0
        scopeMode = SCOPE_NEARBY
        randomRadiusKm = RANDOM_DEFAULT_KM
        spotNoTarget = null
        active = true
    }

    fun startRecommend(
        mode: String,
        lureCount: Int = 0,
        scopeMode: String = SCOPE_NEARBY,
        randomRadiusKm: Double = RANDOM_DEFAULT_KM,
    ) {
        targetFish = null
        recommendMode = mode
        this.lureCount = lureCount
        this.scopeMode = scopeMode
        this.randomRadiusKm = randomRadiusKm
        spotNoTarget = null
        active = true
    }

    fun startSpotNo(no: String) {
        targetFish = null
        recommendMode = MODE_SPOT_NO
        lureCount = 0
        scopeMode = SCOPE_NEARBY
        randomRadiusKm = RANDOM_DEFAULT_KM
        spotNoTarget = no
        active = true
    }

    /**
     * 消费目标鱼种，消费后失效，防止重复触发。
     *
     * @return 目标鱼名；null 表示无待处理请求
     */
    fun consume(): String? {
        if (!active) return null
        // A null mode marks a fish request from start, so recommend and spot-number requests are
        // left for their own consume methods.
        if (recommendMode != null) return null
        active = false
        return targetFish
    }

    /**
     * 消费推荐请求（SPOT_NO 以外的模式），消费后清除状态。
     */
    fun consumeRecommend(): SpotRecommendRequest? {
        if (!active) return null
        val mode = recommendMode ?: return null
        // SPOT_NO requests are left for consumeSpotNo, so this returns null and leaves them
        // active.
        if (mode == MODE_SPOT_NO) return null
        val req = SpotRecommendRequest(
            mode = mode,
            lureCount = lureCount,
            scopeMode = scopeMode,
            randomRadiusKm = randomRadiusKm,
        )
        clear()
        return req
    }

    /**
     * 消费钓点编号请求（SPOT_NO 模式），消费后清除状态。
     */
    fun consumeSpotNo(): String? {
        if (!active) return null
        if (recommendMode != MODE_SPOT_NO) return null
        // Read before clear(), which sets spotNoTarget to null.
        val no = spotNoTarget
        clear()
        return no
    }

    /** 清除所有导航状态。 */
    fun clear() {
        targetFish = null
        recommendMode = null
        lureCount = 0
        scopeMode = SCOPE_NEARBY
        randomRadiusKm = RANDOM_DEFAULT_KM
        spotNoTarget = null
        active = false
    }
}
