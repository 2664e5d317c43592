/*
 * Shows a dialog pinned to the bottom of the screen where the user edits a list of mobile numbers
 * and submits them once they pass checks. UbiMobilesProviderPanel holds two pieces of state, the
 * row list and the error text, and passes both down. InputRow rewrites the list on each edit or
 * delete. goAhead, run from the OK button, drops blank rows, applies the count limit and validates
 * each number for the region before calling onSubmit. Each time the dialog content composes, it
 * sets the dialog window's gravity to the bottom.
 */
package com.melrorio.android.iotconsole.components.ubi_mobiles_provider

import android.content.Context
import android.view.Gravity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.compose.ui.window.SecureFlagPolicy
import com.melrorio.android.iotconsole.R
import com.melrorio.android.iotconsole.components.misc.UbiEmptyDataView
import com.melrorio.android.iotconsole.components.misc.UbiRoundDivider
import com.melrorio.android.iotconsole.components.misc.UbiRoundDividerMode
import com.melrorio.android.iotconsole.components.ubi_input.UbiTextField
import com.melrorio.android.iotconsole.entities.phone_number.UbiChinaPhoneNumber
import com.melrorio.android.iotconsole.entities.phone_number.UbiGlobalPhoneNumber
import com.melrorio.android.iotconsole.services.error.UbiError
import com.melrorio.android.iotconsole.ui.theme.UbiAppStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * region picks both the placeholder text and the phone-number validator. maxMobilesAllowed is
 * compared against the count of distinct non-blank numbers, not against the number of rows.
 */
@Composable
fun UbiMobilesProviderPanel(
    dismissOnClickOutside: Boolean = true,
    onClickDismiss: () -> Unit,
    onSubmit: (mobiles: List<String>) -> Unit,
    region: Region,
    title: String,
    initMobiles: List<String>,
    maxMobilesAllowed: Int = 10
) {
    // Passed to InputRow and goAhead so they can resolve placeholder strings and UbiError
    // messages.
    val context = LocalContext.current

    val animateTrigger = remember { mutableStateOf(false) }

    // 💚 UI State
    val errorMessage: MutableState<String> = remember { mutableStateOf("") }

    // Shared by InputRow, which edits it, and goAhead, which prunes it. Rows are matched by id
    // rather than position, so an edit or delete touches only its own row.
    var mobileRows = remember { mutableStateOf<List<MobileRow>>(listOf()) }

    // Runs once, when the panel first enters composition, so later changes to initMobiles are
    // ignored. Until it runs the list is empty and UbiEmptyDataView shows. If initMobiles is
    // empty, a single blank row is shown instead.
    LaunchedEffect(Unit) {
        launch {
            // fill the rows with the initial mobiles, then start the animation
            mobileRows.value = initMobiles.ifEmpty { listOf("") }.map { mobile -> MobileRow(mobile = mobile) }
            animateTrigger.value = true
        }
    }

    // Restarts whenever the non-blank rows change by value, so editing or deleting them clears the
    // previous error; dropping blank rows on submit does not.
    LaunchedEffect(mobileRows.value.filterNot { row -> row.mobile.trim().isEmpty() }) {
        //every time the mobileRow value changed, simpy cleanup the error message.
        errorMessage.value = ""
    }


    // Tied to this composition, so coroutines started on it are cancelled when the panel leaves
    // composition.
    val externalScope = rememberCoroutineScope()

    // 🔆 Methods
    fun onClickDismissWithAnim(externalScope: CoroutineScope) {
        // Runs onClickDismiss in a coroutine on the remembered scope instead of calling it inline.
        // The Deferred it returns is not kept.
        externalScope.async { onClickDismiss() }
    }


    // onDismissRequest fires on back press and, if dismissOnClickOutside is true, on a tap outside
    // the sheet. Both go through the same wrapper as Cancel.
    Dialog(
        onDismissRequest = { onClickDismissWithAnim(externalScope) } ,
        properties = DialogProperties(
            dismissOnBackPress = true ,
            dismissOnClickOutside = dismissOnClickOutside,
            securePolicy = SecureFlagPolicy.Inherit,
            usePlatformDefaultWidth = false
        )
    ) {

        (LocalView.current.parent as DialogWindowProvider)
            .window
            .setGravity(Gravity.BOTTOM)

        // The sheet takes 80% of the screen height, truncated to whole dp. For example, a 731 dp
        // screen gives 584.8, which becomes 584.
        val windowHeight = (LocalConfiguration.current.screenHeightDp * 0.8).toInt()
        // The outer column fixes the sheet height and rounds its top corners. The inner column
        // then fills that height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    MaterialTheme.colors.background,
                    RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)
                )
                .height(windowHeight.dp),
            verticalArrangement = Arrangement.Bottom
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
            ) {

                //. header title bar
                TitleBar(onClickDismiss = onClickDismiss,title = title,
                    onDismissRequest = {onClickDismissWithAnim(externalScope)})

                // .. spacer
                Spacer(modifier = Modifier.height(8.dp))

                // . input row view
                if (mobileRows.value.isNotEmpty()) {
                    // The rows and the footer share one lazy list, so the error text and the
                    // buttons scroll together with the rows.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize()
                    ) {
                        // The index is zero-based. InputRow shows it as index + 1 on the badge.
                        itemsIndexed(mobileRows.value) { index, row ->
                            InputRow(context, mobileRows, index, region, row)
                        }
                        // The footer is the last lazy item, so it appears only after every row.
                        item {
                            // This text is cleared whenever the non-blank rows change, so it shows
                            // only until the user edits again.
                            if (errorMessage.value.isNotEmpty()) {
                                Text(text = errorMessage.value, color = Color.Red)
                            }
                            Row {
                                // Cancel takes the same dismiss path as the back press and the
                                // outside tap.
                                TextButton(onClick = { onClickDismissWithAnim(externalScope) }) {
                                    Text(stringResource(android.R.string.cancel))
                                }
                                // goAhead may rewrite both mobileRows and errorMessage before it
                                // calls onSubmit or returns.
                                TextButton(onClick = {
                                    goAhead(mobileRows, errorMessage, context, region, maxMobilesAllowed, onSubmit)
                                }) {
                                    Text(stringResource(android.R.string.ok))
                                }
                            }
                        }
                    } //:~ lazy
                    //:~ if
                } else {
                    // After the first fill the list never empties again. Delete is offered only
                    // when there is more than one row, and goAhead keeps the old rows when all of
                    // them are blank.
                    UbiEmptyDataView()
                }
            }
        }
        //:~ column(dialog)
    }
    //:~ dialog
}




/**
 * A press anywhere on the bar that ends in a release calls onClickDismiss directly, bypassing the
 * coroutine wrapper. The close icon calls onDismissRequest instead.
 */
@Composable
private fun TitleBar(
    onClickDismiss: () -> Unit,
    title: String,
    onDismissRequest: () -> Unit
){
    UbiRoundDivider(UbiRoundDividerMode.WithTitle,
        title = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(R.color.melroRioPrimaryColor))
                    .padding(8.dp)
                    .pointerInput(Unit) {
                        // handle on user click
                        detectTapGestures (
                            onPress = {
                                if (tryAwaitRelease()) {
                                    // tryAwaitRelease returns true only when the press ends in a
                                    // release, so a cancelled gesture does not dismiss.
                                    onClickDismiss()
                                }
                            }
                        )
                    }
            ,verticalAlignment = Alignment.CenterVertically
            ){
                // title
                Text(text = title,
                    color = MaterialTheme.colors.primaryVariant, fontSize = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1)
                // spacer
                Spacer(modifier = Modifier.weight(1.0f))
                // dismiss icon
                Icon(painter = painterResource(id = R.drawable.multiply), contentDescription = null,
                    modifier = Modifier
                        .size(14.dp)
                        .padding(end = 5.dp)
                        .clickable { onDismissRequest() },
                    tint = MaterialTheme.colors.primaryVariant)
            }
        },
        onClickDismiss = {onClickDismiss()}
    )
}



/**
 * Draws one editable row. It has a numbered phone icon in front and, when more than one row
 * exists, a delete icon behind.
 */
@Composable
internal fun InputRow(
    context: Context,
    mobileRows: MutableState<List<MobileRow>>,
    index: Int,
    region: Region,
    row: MobileRow) {
    // Only Region.China gets its own placeholder. Every other region shares the general one.
    val placeholderString = when (region) {
        Region.China -> context.getString(R.string.MobilesProvider_Placeholder_CN)
        else ->  context.getString(R.string.MobilesProvider_Placeholder)
    }

    // Each keystroke builds a new list. That new list restarts the error-clearing effect whenever
    // the non-blank rows differ.
    UbiTextField(
        text = row.mobile,
        onValueChange = {newText ->
            mobileRows.value = mobileRows.value.map { item ->
                if (item.id == row.id) {
                    // copy keeps the row's id, so later edits still find this row.
                    item.copy(mobile = newText)
                } else {
                    item
                }
            }
        },
        placeholder = placeholderString,
        prefixIcon = {
            Box(){
                // The small badge is offset over the phone icon to show the row's position.
                Icon(painter = painterResource(R.drawable.phone), contentDescription = null,
                    modifier = Modifier.size(20.dp),
                )
                // icon overlay
                Box(modifier = Modifier
                    .offset(15.dp, 5.dp)
                    .background(
                        UbiAppStyle.styleSheet.melroRioBackgroundColor.copy(alpha = 0.85f),
                        CircleShape
                    )
                    .padding(4.dp)
                ){
                    // The numbering follows list position, so deleting a row renumbers the rows
                    // after it.
                    Text("${index + 1}",color = colorResource(R.color.melroRioMutedColor),
                        fontSize = 12.sp,
                        textAlign = TextAlign.End
                    )
                }
            }
        },
        suffixIcon = {
            if (mobileRows.value.size > 1) {
                // Deletes by id. Because this icon appears only when there is more than one row,
                // the last remaining row cannot be removed.
                Icon(painter = painterResource(id = R.drawable.trash), contentDescription = null,
                    modifier = Modifier
                        .size(20.dp)
                        .clickable {
                            // remove this row
                            mobileRows.value = mobileRows.value.filter { item -> item.id != row.id }
                        },
                    tint = Color.Red.copy(alpha = 0.6f),
                )
            } else {
                // Fills the suffix slot when no delete icon is shown.
                Spacer(modifier = Modifier.width(30.dp))
            }
        },
    )
}

/**
 * The order of the checks is fixed: prune blank rows, apply the count limit, check for empty, then
 * validate each number. The first failure sets errorMessage and returns without calling onSubmit.
 * Blank rows are pruned even when a later check fails.
 */
internal fun goAhead(
    mobileRows: MutableState<List<MobileRow>>,
    errorMessage: MutableState<String>,
    context: Context,
    region: Region,
    maxMobilesAllowed: Int,
    onSubmit: (List<String>) -> Unit

) {
    // cleanup the mobile rows.
    mobileRows.value = mobileRows.value.filterNot{ row ->
        row.mobile.trim().isEmpty()
    }.ifEmpty { mobileRows.value }

    // Numbers are taken as typed, and distinct compares them untrimmed. For example, rows "a", ""
    // and "a" leave rows "a", "a" and submit just "a". "123" and " 123" count as two.
    val mobiles = mobileRows.value.map{row -> row.mobile}.filterNot { it.trim().isEmpty() }.distinct()

    // For example, with the default limit of 10, eleven distinct numbers fail here while ten plus
    // one duplicate pass. The rows are left as they are.
    if (mobiles.count() > maxMobilesAllowed) {
        val message = UbiError.MaxMobilesAllowedExceed.message(context)
        errorMessage.value = message
        return
    }
    // Only reached when every row was blank. Those rows are kept above in that case, so the rows
    // and this error stay visible.
    if (mobiles.isEmpty()) {
        val message = UbiError.InvalidInput.message(context)
        errorMessage.value = message
        return
    }

    // Validation stops at the first invalid number, and the error message names that number.
    try {
        for (mobile in  mobiles) {
            when (region) {
                Region.China -> {
                    val phoneNumberCN = UbiChinaPhoneNumber(mobile)
                    if (!phoneNumberCN.isValid) throw UbiError.InvalidPhoneNumber(mobile)
                }
                else -> {
                    val phoneNumber = UbiGlobalPhoneNumber(mobile)
                    if (!phoneNumber.isValid) throw UbiError.InvalidPhoneNumber(mobile)
                }
            }
        }
    } catch(ex: Exception) {
        // A UbiError gets its localized message. For any other exception, a null message becomes
        // the text "null" through toString.
        val message = when(ex) {
            is UbiError -> ex.message(context)
            else -> ex.message.toString()
        }
        errorMessage.value = message
        return
    }

    // The error is cleared before onSubmit, so a later failure starts from empty text.
    errorMessage.value = ""

    // onSubmit receives the deduplicated list. The panel does not dismiss itself here.
    onSubmit(mobiles)
}
