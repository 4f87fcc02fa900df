package io.vela.tv

import androidx.compose.runtime.Composer

// Captures HomeScreen's state and forwards it, with the composer and flags, to homeScreenContent.
internal class HomeScreenContentLambda(
    private val title: String,
    private val response: MeResponse?,
    private val subtitle: String,
    private val history: List<HistoryItem>,
    private val restoreKey: String?,
    private val tab: Tab,
    private val hits: List<TitleHit>,
    private val posters: List<Poster>,
    private val onOpenHit: (TitleHit) -> Unit,
    private val onOpenPoster: (Poster) -> Unit,
    private val onOpenTab: (Tab) -> Unit,
    private val onRetry: () -> Unit,
    private val onLogin: () -> Unit,
    private val onLogout: () -> Unit,
    private val onSearch: (String) -> Unit,
    private val onSettings: (String) -> Unit,
    private val label: String,
    private val columns: Int,
    private val rows: Int,
    private val pageSize: Int,
    private val spacing: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Compose calls this with the current composer and its change bitmask. All other values are
     * fixed when the instance is built, so new state needs a new instance.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // Every captured value is passed on unchanged. The composer and flags go last, so
        // homeScreenContent runs inside the caller's composition.
        homeScreenContent(
            title = title,
            response = response,
            subtitle = subtitle,
            history = history,
            restoreKey = restoreKey,
            tab = tab,
            hits = hits,
            posters = posters,
            onOpenHit = onOpenHit,
            onOpenPoster = onOpenPoster,
            onOpenTab = onOpenTab,
            onRetry = onRetry,
            onLogin = onLogin,
            onLogout = onLogout,
            onSearch = onSearch,
            onSettings = onSettings,
            label = label,
            columns = columns,
            rows = rows,
            pageSize = pageSize,
            spacing = spacing,
            composer = composer,
            changed = changed
        )
    }
}
