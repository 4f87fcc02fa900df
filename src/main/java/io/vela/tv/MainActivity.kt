package io.vela.tv

import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts

class MainActivity : ComponentActivity() {
  /**
   * Only one pending action is held, so a second request made before the result arrives replaces
   * the first.
   */
  private var afterConsent: (() -> Unit)? = null
  /**
   * The action is cleared whatever the result, so a denied or cancelled consent drops it and it
   * never runs.
   */
  private val vpnLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
    if (r.resultCode == RESULT_OK) afterConsent?.invoke(); afterConsent = null
  }
  /** Run [then] once the user has granted VPN consent (immediately if already granted). */
  fun requestVpnConsent(then: () -> Unit) {
    // A null result from prepare means consent is already granted, so then runs at once without
    // the dialog.
    val p = VpnService.prepare(this)
    if (p == null) then() else { afterConsent = then; vpnLauncher.launch(p) }
  }
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    registerInjectActivity(this)
    // Debug: optional initial browser URL from the vela_browser_url extra.
    val initialBrowserUrl = intent?.getStringExtra("vela_browser_url")
    setContent { Root(this, initialBrowserUrl) }
  }
}
