/*
 * Shows one in-app message at a time as a Compose dialog, driven by two file-level state flows.
 * openDialog sets the visibility flag and the message. SMDialog, placed somewhere in the host UI,
 * collects both and draws the dialog only while the flag is up and a message is present. A button
 * tap runs that button's action through ButtonFactory and then calls hideDialog, which is also the
 * outside-dismiss path; hideDialog lowers the flag and tells listeners. Because the state lives at
 * file level, every SMDialog in the process shows the same message.
 */
package com.melvarel.sdk

import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ShapeDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Only openDialog and hideDialog write these flows; composables get read-only views of them.
 */
private val _showDialog = MutableStateFlow(false)
private val _message = MutableStateFlow<InternalInAppMessage?>(null)

private val showDialog = _showDialog.asStateFlow()

private val message = _message.asStateFlow()

/**
 * Calling this while a dialog is already showing keeps the dialog open and recomposes it with the
 * new message.
 */
internal fun openDialog(
    message: InternalInAppMessage,
) {
    _showDialog.value = true
    _message.value = message
}

/**
 * Dismissal clears the flag only: the dialog's content, a composition of its own, still reads the
 * message while it leaves, and the next openDialog replaces it.
 * It is announced as SMDialogFragment announces its dismissal.
 */
fun hideDialog() {
    _showDialog.value = false
    SMLocalBroadcastManager.sendLocalBroadcast(SMManager.getInstance().application, Intent("SMEventWillDismissNotification"))
    val observerManager = SMManager.getInstance().observerManager
    // The live event is created on first use so the postValue call never meets a null field; the
    // posted null carries no payload, only the fact that a dismissal happened.
    if (observerManager.dismissedMessage == null) observerManager.dismissedMessage = SMObserverManager.createLiveEvent()
    observerManager.dismissedMessage.postValue(null)
}

/**
 * These dimensions feed the Surface elevation and the sizeIn bounds on the Box, so the dialog
 * stays between 280 and 560 dp wide whatever its content.
 */
private val DialogDefaultTonalElevation = 6.dp

private val DialogMinWidth = 280.dp

private val DialogMaxWidth = 560.dp

@OptIn(ExperimentalLayoutApi::class)
@Composable
public fun SMDialog(
    modifier: Modifier = Modifier,
    shape: Shape = ShapeDefaults.ExtraLarge,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    contentColor: Color = MaterialTheme.colorScheme.onSurface,
    secondaryContentColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
    accentColor: Color = MaterialTheme.colorScheme.primary,
    surfaceColor: Color = MaterialTheme.colorScheme.surface,
    contentShape: Shape = ShapeDefaults.Medium,
    tonalElevation: Dp = DialogDefaultTonalElevation,
    properties: DialogProperties = DialogProperties(),
) {
    // Collecting as state makes SMDialog recompose whenever either flow changes, which is how
    // openDialog and hideDialog show or hide it from outside the composition.
    val showDialog = showDialog.collectAsState()
    val message = message.collectAsState()
    val context = LocalContext.current

    // The dialog renders only while both flags agree; a cleared message or a false flag hides it,
    // so the !! reads below rely on hideDialog keeping the message once one was given.
    if (showDialog.value && message.value != null) {
        // Routing onDismissRequest through hideDialog means listeners hear about system dismissals
        // as well as button taps.
        Dialog(
            onDismissRequest = { hideDialog() },
            properties = properties,
        ) {
            Box(
                modifier = modifier.sizeIn(
                    minWidth = DialogMinWidth,
                    maxWidth = DialogMaxWidth,
                ),
            ) {
                Surface(
                    shape = shape,
                    color = containerColor,
                    tonalElevation = tonalElevation,
                ) {
                    // Only a NotificationMessage carries a media URL, so for any other message
                    // type, and for an empty URL, the image argument is null.
                    DialogContent(
                        modifier = Modifier.padding(16.dp),
                        canClose = true,
                        textColor = contentColor,
                        linkColor = secondaryContentColor,
                        title = message.value!!.messageTitle,
                        subTitle = message.value!!.messageBody,
                        imageUrl = (message.value as? NotificationMessage)?.mediaUrl?.ifEmpty { null },
                        actions = {
                            val buttons = message.value!!.buttons
                            if (!buttons.isNullOrEmpty()) {
                                FlowRow(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(bottom = 16.dp)
                                ) {
                                    // Each tap first performs the button's action with the current
                                    // message and then dismisses, so the action runs before
                                    // listeners get the dismissal event.
                                    buttons.forEach { button ->
                                        TextButton(
                                            onClick = {
                                                ButtonFactory().onButtonClick(
                                                    context,
                                                    button,
                                                    message.value!!
                                                )
                                                hideDialog()
                                            },
                                            modifier = Modifier.padding(8.dp),
                                            shape = contentShape,
                                            colors = ButtonDefaults.textButtonColors(
                                                containerColor = surfaceColor,
                                                contentColor = accentColor,
                                                disabledContentColor = surfaceColor,
                                                disabledContainerColor = accentColor,
                                            ),
                                        ) {
                                            Text(button.label)
                                        }
                                    }
                                }
                            }
                        },
                    )
                }
            }
        }
    }
}
