/*
 * Shows a form for editing the HTTP base URL, image URL and MQTT connection settings of a
 * CoreHttpEnvConfig, and returns the edited values through a submit callback.
 * CoreHttpEnvConfigDialog places the form inside CoreDialogContentScope.
 * CoreHttpEnvConfigDialogContent keeps one Compose state per field, seeded from the incoming
 * config, and draws each field with DialogTextField. On confirm, formatHttpUrl normalises the two
 * HTTP URLs and the base URL is required. The submit result then either closes the dialog or shows
 * an error message inside it.
 */
package com.selvero.xyxpos.core.network.env

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogContentScope
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.core.ui.dialog.colors
import com.selvero.xyxpos.core.ui.dialog.contentPadding
import com.selvero.xyxpos.core.ui.widght.CoreManagedOutlinedTextField
import com.selvero.xyxpos.ordersystem.advertisement.R

/** Primary text colour of the dialog (the app's primary text colour). */
private val DialogTextPrimary = Color(0xFF19191C)

/**
 * Entry point: passes 620f to CoreDialogContentScope and hosts the form inside it, forwarding
 * config and both callbacks unchanged.
 */
@Composable
fun CoreHttpEnvConfigDialog(
    config: CoreHttpEnvConfig,
    onDismiss: () -> Unit,
    onSubmit: (CoreHttpEnvConfig) -> Result<Unit>,
) {
    CoreDialogContentScope(620f) {
        CoreHttpEnvConfigDialogContent(
            config = config,
            onDismiss = onDismiss,
            onSubmit = onSubmit,
        )
    }
}

/**
 * Draws its own dimmed full-screen backdrop and centred card, so it also works without the scope
 * wrapper. onSubmit reports through Result: a failure or a thrown exception keeps the dialog open
 * with error text, and success calls onDismiss.
 */
@Composable
fun CoreHttpEnvConfigDialogContent(
    config: CoreHttpEnvConfig,
    onDismiss: () -> Unit,
    onSubmit: (CoreHttpEnvConfig) -> Result<Unit>,
) {
    // These states are keyed on config, so a config that is not equal to the previous one resets
    // all five fields to its values. The three URL fields start trimmed, while username and
    // password start exactly as given.
    val baseUrl = remember(config) { mutableStateOf(config.baseUrl.trim()) }
    val imageUrl = remember(config) { mutableStateOf(config.imageUrl.trim()) }
    val mqttUrl = remember(config) { mutableStateOf(config.mqttUrl.trim()) }
    val mqttUsername = remember(config) { mutableStateOf(config.mqttUsername) }
    val mqttPassword = remember(config) { mutableStateOf(config.mqttPassword) }
    // This state is not keyed on config, so a shown error survives a config change until the next
    // confirm press. An empty string means no message.
    val validationMessage = remember { mutableStateOf("") }
    // Both strings are resolved here during composition, because stringResource is composable and
    // cannot be called inside the onClick lambda below.
    val baseUrlRequiredMessage = stringResource(R.string.core_http_env_config_base_url_required)
    val saveFailedMessage = stringResource(R.string.core_http_env_config_save_failed)

    // The 42% black backdrop fills the screen; the padding keeps the card at least 32 sdp from
    // every edge.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.42f))
            .padding(32.sdp),
        contentAlignment = Alignment.Center,
    ) {
        // The card grows to the available width but never beyond 1000 sdp.
        Surface(
            modifier = Modifier
                .widthIn(max = 1000.sdp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(18.sdp),
            color = Color.White,
            shadowElevation = 12.dp,
        ) {
            // Vertical scrolling keeps the buttons reachable when five fields plus the texts
            // exceed the screen height, for example with the soft keyboard open.
            Column(
                modifier = Modifier
                    .padding(30.sdp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(18.sdp),
                horizontalAlignment = Alignment.Start,
            ) {
                CoreDialogTitleRow(
                    onDismiss = onDismiss,
                ) {
                    Text(
                        stringResource(R.string.module_login_http_env_config),
                        fontSize = 30.ssp,
                        color = DialogTextPrimary,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // "POS" is passed as the format argument of the module string resource.
                Text(
                    text = stringResource(R.string.core_http_env_config_module, "POS"),
                    color = Color(0xFF6B7280),
                    fontSize = 17.ssp,
                )
                Text(
                    text = stringResource(R.string.core_http_env_config_hint),
                    color = Color(0xFFE46A2B),
                    fontSize = 16.ssp,
                )
                DialogTextField(
                    value = baseUrl.value,
                    onValueChange = { baseUrl.value = it },
                    label = stringResource(R.string.core_http_env_config_base_url),
                    keyboardType = KeyboardType.Uri,
                )
                DialogTextField(
                    value = imageUrl.value,
                    onValueChange = { imageUrl.value = it },
                    label = stringResource(R.string.core_http_env_config_image_url),
                    keyboardType = KeyboardType.Uri,
                )
                DialogTextField(
                    value = mqttUrl.value,
                    onValueChange = { mqttUrl.value = it },
                    label = stringResource(R.string.core_http_env_config_mqtt_url),
                    keyboardType = KeyboardType.Uri,
                )
                DialogTextField(
                    value = mqttUsername.value,
                    onValueChange = { mqttUsername.value = it },
                    label = stringResource(R.string.core_http_env_config_mqtt_username),
                )
                // Input is masked on screen; on submit the password is passed on untrimmed, unlike
                // the username.
                DialogTextField(
                    value = mqttPassword.value,
                    onValueChange = { mqttPassword.value = it },
                    label = stringResource(R.string.core_http_env_config_mqtt_password),
                    visualTransformation = PasswordVisualTransformation(),
                )
                // The error line takes layout space only while a non-blank message exists.
                if (validationMessage.value.isNotBlank()) {
                    Text(
                        text = validationMessage.value,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 16.ssp,
                    )
                }
                Spacer(modifier = Modifier.height(4.sdp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ){
                    // Cancel calls onDismiss directly, so edits are dropped without calling
                    // onSubmit.
                    OutlinedButton(
                        onClick = onDismiss,
                        contentPadding = contentPadding(),
                    ) {
                        Text(stringResource(R.string.core_common_cancel))
                    }
                    Spacer(modifier = Modifier.width(18.sdp))
                    // Order on confirm: normalise, validate, clear the old error, submit, then
                    // close or show the error.
                    Button(
                        onClick = {
                            val normalizedBaseUrl = formatHttpUrl(baseUrl.value)
                            val normalizedImageUrl = formatHttpUrl(imageUrl.value)
                            val normalizedMqttUrl = mqttUrl.value.trim()
                            when {
                                baseUrl.value.isBlank() -> {
                                    validationMessage.value = baseUrlRequiredMessage
                                    // Leaves only this onClick lambda, so the form stays open with
                                    // the message set above.
                                    return@Button
                                }
                            }
                            validationMessage.value = ""
                            val result = runCatching {
                                // runCatching turns an exception thrown by onSubmit into a
                                // failure, and getOrElse unwraps the nested Result. Thrown errors
                                // and returned failures therefore reach the same onFailure branch.
                                onSubmit(
                                    CoreHttpEnvConfig(
                                        baseUrl = normalizedBaseUrl,
                                        imageUrl = normalizedImageUrl,
                                        mqttUrl = normalizedMqttUrl,
                                        mqttUsername = mqttUsername.value.trim(),
                                        mqttPassword = mqttPassword.value,
                                    )
                                )
                            }.getOrElse { throwable ->
                                Result.failure(throwable)
                            }
                            result.onSuccess {
                                // A successful save closes the dialog through the same callback as
                                // Cancel.
                                onDismiss()
                            }.onFailure { error ->
                                validationMessage.value = error.message
                                    ?.takeIf { message -> message.isNotBlank() }
                                    ?: saveFailedMessage
                            }
                        },
                        contentPadding = contentPadding(),
                    ) {
                        Text(stringResource(R.string.core_common_confirm))
                    }
                }
            }
        }
    }
}

/**
 * Single-line outlined field with a shared shape, colours and 22 ssp text. keyboardType only picks
 * the soft keyboard layout and does not validate the input.
 */
@Composable
private fun DialogTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    val shape = RoundedCornerShape(14.sdp)
    val textFieldColors = colors()
    val keyboardOptions = KeyboardOptions(keyboardType = keyboardType)
    val textStyle = TextStyle(color = Color(0xFF19191C), fontSize = 22.ssp)
    CoreManagedOutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        visualTransformation = visualTransformation,
        label = { Text(label) },
        shape = shape,
        colors = textFieldColors,
    )
}

private fun formatHttpUrl(value: String): String {
    var url = value.trim()
    if (!url.startsWith("http://", ignoreCase = true) &&
        !url.startsWith("https://", ignoreCase = true)
    ) {
        url = "http://$url"
    }
    // An existing trailing slash is kept rather than doubled; otherwise exactly one slash is
    // appended.
    return if (url.endsWith("/")) url else "$url/"
}
