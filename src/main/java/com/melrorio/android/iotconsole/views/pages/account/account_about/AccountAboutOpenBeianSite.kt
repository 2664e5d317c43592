/*
 * Opens a fixed web address in whichever app the system resolves for ACTION_VIEW, starting the
 * activity through the stored context.
 */
package com.melrorio.android.iotconsole.views.pages.account.account_about

import android.content.Context
import android.content.Intent
import android.net.Uri

class AccountAboutOpenBeianSite(
    private val context: Context
) {
    operator fun invoke() {
        val url = "https://beian.miit.gov.cn"

        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        context.startActivity(intent)
    }
}
