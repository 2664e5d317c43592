/*
 * Walks the Settings page of a new account and checks that each choice reaches the place it is
 * kept. Units and date format go to the account's settings object on the TestStandIns server.
 * Appearance and language go to device-side singletons, the time zone changes only with the
 * account password, and the web cache is cleared on disk. openSettings signs in and waits for the
 * page before any pick. pick opens a row, waits for the option and taps it. Server values are
 * polled with waitUntil rather than read once after the tap.
 */
package com.melrorio.android.iotconsole.account

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.melrorio.android.iotconsole.AppSetupRule
import com.melrorio.android.iotconsole.MainActivity
import com.melrorio.android.iotconsole.services.UbiLocalStorageService
import com.melrorio.android.iotconsole.services.color_scheme.UbiColorScheme
import com.melrorio.android.iotconsole.waitForText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Me tab -> Settings (authed/settings): each row's choice reaches where it is kept. */
@RunWith(RobolectricTestRunner::class)
class AccountSettingsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppSetupRule()).around(compose)

    private fun openSettings(account: TestAccount) {
        compose.openMeTab(account)
        compose.onNodeWithText("Settings").performClick()
        compose.waitForText("Temperature scale")
    }

    /**
     * Reads one key from the record's settings object; it throws if that object or key is missing.
     */
    private fun settings(account: TestAccount, key: String) = account.record.getAsJsonObject("settings").get(key).asString

    /**
     * The option is waited for before the click, because the choices appear only after the row
     * opens.
     */
    private fun pick(row: String, option: String) {
        compose.onNodeWithText(row).performClick()
        compose.waitForText(option)
        compose.onNodeWithText(option).performClick()
    }

    @Test
    fun unitsAndDateFormatAreSavedToTheAccountPreferences() {
        val account = TestAccount.create()
        openSettings(account)
        compose.waitForText("Celsius")

        pick("Temperature scale", "Fahrenheit")
        // The record holds lower-case values such as "fahrenheit" and "foot", while the screen
        // shows the labels, so both are checked.
        compose.waitUntil(10_000) { settings(account, "temp_scale") == "fahrenheit" }
        compose.waitForText("Fahrenheit")

        pick("Length unit", "Feet")
        compose.waitUntil(10_000) { settings(account, "length_unit") == "foot" }

        pick("Date format", "dd/MM/yyyy HH:mm:ss")
        compose.waitUntil(10_000) { settings(account, "datetime_format") == "dd/MM/yyyy HH:mm:ss" }
        compose.waitForText("dd/MM/yyyy HH:mm:ss")
    }

    @Test
    fun appearanceAndLanguageAreStoredOnTheDevice() {
        openSettings(TestAccount.create())
        // The colour scheme lives in a process-wide singleton, so the finally block resets it to
        // System in memory and in saved storage even if the check fails, which keeps later code in
        // this JVM unaffected.
        try {
            pick("Appearance", "Dark")
            compose.waitUntil(10_000) { UbiColorScheme.singleton.selectedColorScheme == UbiColorScheme.Scheme.Dark }
            compose.waitForText("Dark")
        } finally {
            UbiColorScheme.singleton.selectedColorScheme = UbiColorScheme.Scheme.System
            UbiColorScheme.singleton.saveSelectedColorScheme(UbiColorScheme.Scheme.System)
        }

        compose.onNodeWithText("Language").performClick()
        compose.waitForText("繁體中文")
        compose.onNodeWithText("繁體中文").performClick()
        compose.onNodeWithText("OK").performClick()
        // Picking 繁體中文 and confirming must switch the activity locale to zh-HK; the device storage
        // keeps language and country apart, as zh and HK.
        compose.waitUntil(10_000) { compose.activity.resources.configuration.locales[0].toLanguageTag() == "zh-HK" }
        assertEquals("zh", UbiLocalStorageService.singleton.getString(UbiLocalStorageService.LocalStorageKey.LANGUAGE))
        assertEquals("HK", UbiLocalStorageService.singleton.getString(UbiLocalStorageService.LocalStorageKey.LANGUAGE_COUNTRY))
    }

    @Test
    fun timezoneIsSavedOnlyWithTheAccountPassword() {
        val account = TestAccount.create()
        openSettings(account)
        // Local helper, called twice: it picks Asia/Tokyo, confirms with the unlabelled icon right
        // of the Time zone title, then answers the password prompt.
        fun changeTimezone(password: String) {
            compose.onNodeWithText("Time zone").performClick()
            compose.waitForText("Asia/Tokyo")
            compose.onNodeWithText("Asia/Tokyo").performClick()
            compose.clickIconBeside("Time zone")
            compose.waitForText("Enter your password to change the time zone.")
            compose.onNode(hasSetTextAction()).performTextInput(password)
            compose.onNodeWithText("Submit").performClick()
        }

        changeTimezone("wrong")
        compose.waitForText("Wrong password")
        // A wrong password leaves the record at Europe/London, the zone copied from the seeded
        // account.
        assertEquals("Europe/London", account.record.get("timezone").asString)
        // The error dialog is dismissed first, so the second attempt can open the Time zone row.
        compose.onNodeWithText("OK").performClick()

        changeTimezone(account.password)
        compose.waitUntil(10_000) { account.record.get("timezone").asString == "Asia/Tokyo" }
        compose.waitForText("Asia/Tokyo")
    }

    @Test
    fun clearCacheAsksThenClears() {
        openSettings(TestAccount.create())
        // A probe file in the activity's cacheDir makes the clearing visible on disk; writeText
        // creates it before the dialog opens.
        val cached = File(compose.activity.cacheDir, "image-probe").apply { writeText("cached") }
        compose.onNodeWithText("Clear web cache").performScrollTo().performClick()
        compose.waitForText("Clear cached web pages and images?")
        assertTrue(cached.exists())                                        // nothing cleared before OK
        compose.onNodeWithText("OK").performClick()
        compose.waitForText("Cache cleared")
        // The probe's removal shows clearing reaches plain files in cacheDir, not only web data.
        assertFalse(cached.exists())
    }
}
