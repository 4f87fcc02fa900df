package io.vela.tv

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

/**
 * Direct playback: hands a title off to the provider's own app, using the provider's deep link when
 * the app can handle it and otherwise launching the app itself. Every call here is best-effort.
 */
object ProviderApps {
    /** Known Android package ids per service family, tried in order. */
    private val familyPackages = mapOf(
        "netflix" to listOf("com.netflix.ninja"),
        "prime" to listOf("com.amazon.amazonvideo.livingroom", "com.amazon.avod.thirdpartyclient"),
        "disney" to listOf("com.disney.disneyplus"),
        "apple" to listOf("com.apple.atve.androidtv.appletv"),
        "paramount" to listOf("com.cbs.ott", "com.paramount.android.pplus"),
        "bbc" to listOf("bbc.iplayer.android"),
        "itv" to listOf("air.ITVMobilePlayer", "com.itv.itvx"),
        "channel4" to listOf("com.channel4.ondemand"),
        "now" to listOf("com.bskyb.nowtv.beta", "com.bskyb.skygo"),
        "max" to listOf("com.wbd.stream", "com.hbo.hbonow"),
        "dazn" to listOf("com.dazn"),
        "discovery" to listOf("com.discovery.discoveryplus.androidtv")
    )

    /**
     * Only a missing package counts as not installed. Any other exception from the lookup
     * propagates to the caller.
     */
    private fun isInstalled(ctx: Context, pkg: String): Boolean {
        return try {
            // API 33 added the PackageInfoFlags overload and deprecated the int-flags form, so the
            // call is picked by SDK level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ctx.packageManager.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                ctx.packageManager.getPackageInfo(pkg, 0)
            }
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        }
    }

    /** The first installed package of the service's family, or null if none is on this box. */
    fun installedPackageFor(ctx: Context, service: String): String? {
        // An unrecognised service, or a family with no package list, yields null, so launchInApp
        // returns false.
        val fam = serviceFamily(service) ?: return null
        val candidates = familyPackages[fam] ?: return null
        // List order decides which app wins when several packages of one family are installed.
        return candidates.firstOrNull { isInstalled(ctx, it) }
    }

    /**
     * Open [service]'s app on [deepLink]. Returns true iff the provider app was started, either on the
     * deep link or, failing that, at its launcher entry. Returns false if no provider app is installed,
     * it has no launch intent, or starting it fails.
     */
    fun launchInApp(ctx: Context, service: String, deepLink: String): Boolean {
        val pkg = installedPackageFor(ctx, service) ?: return false
        // 1) The precomputed provider deep link, constrained to the provider's package so it can't be
        //    hijacked by another handler.
        if (deepLink.isNotBlank()) {
            val view = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))
                .setPackage(pkg)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Uri.parse does no checking, so a link this package can't handle is caught here and
            // falls through to the launcher entry.
            if (view.resolveActivity(ctx.packageManager) != null) {
                // If the start throws, the launcher entry is tried instead of failing outright.
                if (runCatching { ctx.startActivity(view) }.isSuccess) return true
            }
        }
        // 2) Graceful floor: open the provider's own app.
        val launch = ctx.packageManager.getLeanbackLaunchIntentForPackage(pkg)
            ?: ctx.packageManager.getLaunchIntentForPackage(pkg)
            ?: return false
        // Starting an activity from a non-Activity context requires NEW_TASK.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return runCatching { ctx.startActivity(launch) }.isSuccess
    }
}
