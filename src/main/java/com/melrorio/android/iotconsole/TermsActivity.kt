/*
 * Shows a one-time terms and privacy screen and records whether the user accepted it. The whole UI
 * is built in onCreate through setContent, with one piece of Compose state, the checkbox value,
 * which gates the agree button. The link text opens a privacy page in an external viewer, choosing
 * one of two addresses from the device language. Declining calls finishAffinity, while agreeing
 * writes "yes" under the AGREED_TERMS key of UbiLocalStorageService and then calls finish, so the
 * caller regains control with the choice already stored.
 */
package com.melrorio.android.iotconsole

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Checkbox
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melrorio.android.iotconsole.services.UbiLocalStorageService
import com.melrorio.android.iotconsole.services.LocalActivityService
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import com.melrorio.android.iotconsole.ui.theme.MelroRioConnectTheme
import kotlinx.coroutines.launch

/**
 * Holds no fields of its own; all screen state lives inside the composition created in onCreate.
 */
class TermsActivity: ComponentActivity() {

    /**
     * setContent must come after super.onCreate so the activity is initialised before its Compose
     * content is attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {


        super.onCreate(savedInstanceState)
        setContent {
            // Both button handlers launch on this scope, which is tied to the composition and is
            // cancelled when the content leaves it.
            val scope = rememberCoroutineScope()

            // Held with remember rather than saved state, so the tick lives only as long as this
            // composition and starts unchecked each time it is created.
            var isChecked by remember {
                mutableStateOf(false)
            }

            MelroRioConnectTheme {
                // A surface container using the 'background' color from the theme
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colors.background
                ) {

                    val context = LocalContext.current
                    // Read from the Compose locale at composition time, for example "zh" or "en",
                    // and captured by the link's click handler below.
                    val languageCode = androidx.compose.ui.text.intl.Locale .current.language

                    // Regex.matches needs the whole string to match, so this is true only when the
                    // language code is exactly "zh" ("zh" gives true, "en" gives false).
                    val isChineseLanguage = languageCode .matches(Regex("^zh"))

                    BackHandler(enabled = false) {
                        // Disabled handler: back presses are not intercepted
                    }

                    // Descendants that read LocalActivityService get this activity.
                    CompositionLocalProvider(LocalActivityService provides this@TermsActivity) {

                        // The Box fills the screen and hosts one scrolling Column, so a long body
                        // text scrolls instead of pushing the buttons off screen.
                        Box(modifier = Modifier.fillMaxSize()) {

                            // The vertical padding sits outside the scroll modifier, so the 25dp
                            // top and bottom margins stay fixed while the content scrolls inside
                            // them.
                            Column (
                                modifier = Modifier
                                    .padding(vertical = 25 .dp)
                                    .verticalScroll(rememberScrollState())
                                    .fillMaxSize(),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start
                            )
                            {

                                Row(modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(8.dp),
                                    horizontalArrangement = Arrangement.Center,
                                    verticalAlignment = Alignment.Top)
                                {
                                    // Title text is centred by the Row's Center arrangement and
                                    // styled from the shared app style sheet.
                                    Text(text = stringResource(R.string.TermsAndPrivacy_Title), style = UbiAppStyle.styleSheet.textStyleTermsActivityTitle)
                                }

                                Row(modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 25 .dp)
                                    .padding(top = 10 .dp, bottom = 15.dp),
                                    horizontalArrangement = Arrangement.Center,
                                    verticalAlignment = Alignment.Top)
                                {
                                    // A null contentDescription marks the image as decorative, and
                                    // Color.Unspecified keeps the drawable's own colours instead
                                    // of tinting it.
                                    Icon(painter = painterResource(id= R.drawable.privacy),
                                        contentDescription =null,
                                        tint = Color.Unspecified)
                                }

                                Row(modifier = Modifier
                                    .padding(horizontal = 25.dp)
                                    .fillMaxWidth(),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.Top)
                                {
                                    // The body string is the full terms text, shown at a fixed
                                    // 15sp and left aligned within 25dp side padding.
                                    Text(text = stringResource(R.string.TermsAndPrivacy_Body), style = TextStyle(fontSize = 15.sp))

                                }

                                Row(modifier = Modifier
                                    .padding(horizontal = 10.dp)
                                    .fillMaxWidth(),
                                    horizontalArrangement = Arrangement.Start,
                                    verticalAlignment = Alignment.CenterVertically )
                                {
                                    // Each change writes the new value back to isChecked, which
                                    // recomposes the screen and turns the agree button's enabled
                                    // flag on or off.
                                    Checkbox(checked = isChecked,
                                        onCheckedChange = {
                                            isChecked = it
                                        },
                                        modifier = Modifier
                                            .scale(0.75f)
                                            .padding(start=0.dp),
                                        colors = CheckboxDefaults.colors(
                                            checkedColor = colorResource(id= R.color.melroRioBlueColor),
                                            uncheckedColor = Color.Gray,
                                            checkmarkColor = Color.White
                                        )
                                    )

                                    // The plus operator merges the two styles, with the right-hand
                                    // colour and 13sp size overriding the style sheet's values.
                                    val textOptions: TextStyle = UbiAppStyle.styleSheet.textStyleClickable + TextStyle(
                                        color = colorResource(id= R.color.melroRioBlueColor),
                                        fontSize = 13.sp)

                                    // The whole text is the tap target; it does not change the
                                    // checkbox state, it only opens the privacy page.
                                    Text(text = stringResource(R.string.TermsAndPrivacy_Link),
                                        modifier = Modifier.clickable {
                                            // Chooses between the two privacy page addresses using
                                            // the language flag computed when the screen was
                                            // composed, then sends an ACTION_VIEW intent for it
                                            // through the composition's context.
                                            if (isChineseLanguage) {
                                                val uri = Uri.parse("https://www.vendor-cn.example/privacy/")
                                                val intent = Intent(Intent.ACTION_VIEW, uri)
                                                context.startActivity(intent)
                                            } else {
                                                val uri = Uri.parse("https://www.vendor.example/privacy/")
                                                val intent = Intent(Intent.ACTION_VIEW, uri)
                                                context.startActivity(intent)
                                            }
                                        },
                                        style = textOptions
                                    )
                                }

                                Row(modifier = Modifier
                                    .padding(horizontal = 25.dp)
                                    .fillMaxWidth(),
                                    horizontalArrangement = Arrangement.Center,
                                    verticalAlignment = Alignment.Top)
                                {
                                    // The weight of 0.5 given to each button splits the row
                                    // evenly, so decline and agree each take half the width minus
                                    // their 5dp inner padding.
                                    Button(onClick = {
                                        scope.launch {
                                            // finishAffinity closes this activity together with
                                            // the activities below it in the task that share its
                                            // affinity, so declining leaves nothing of that stack
                                            // behind instead of returning to the caller.
                                            finishAffinity()
                                        }
                                    }, modifier = Modifier.padding(end= 5.dp).height(48.dp).weight(0.5f),
                                        shape = RoundedCornerShape(25.dp),
                                        border = BorderStroke(1.dp, colorResource (id = R.color.melroRioBlueColor)),
                                        colors = ButtonDefaults.buttonColors(
                                            backgroundColor = Color.White,
                                            contentColor = colorResource (id = R.color.melroRioBlueColor)
                                        )
                                    )
                                    {
                                        Text(text = stringResource(R.string.NotAgree))
                                    }

                                    // Disabled until the checkbox is ticked, so a click can only
                                    // happen after isChecked is true.
                                    Button(onClick = {
                                        scope.launch {
                                            // The acceptance is written before finish so the
                                            // stored value is already in place when this screen
                                            // closes and the previous screen resumes.
                                            UbiLocalStorageService.singleton.set("yes", UbiLocalStorageService.LocalStorageKey.AGREED_TERMS)

                                            // Unlike the decline path, finish closes only this
                                            // activity, returning to whatever started it.
                                            finish()
                                        }
                                    }, modifier = Modifier.padding(start= 5.dp).height(48.dp).weight(0.5f),
                                        enabled = isChecked,
                                        shape = RoundedCornerShape(25.dp),
                                        colors = ButtonDefaults.buttonColors(
                                            backgroundColor = colorResource (id = R.color.melroRioBlueColor),
                                            contentColor = Color.White,
                                        )
                                    )
                                    {
                                        // Button text comes from string resources, so both labels
                                        // follow the device language just as the link address
                                        // does.
                                        Text(text = stringResource(R.string.AgreeButtonText))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
