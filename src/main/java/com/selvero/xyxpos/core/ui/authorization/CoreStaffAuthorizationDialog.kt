/*
 * Runs one staff-authorization request on a few remembered states that every step shares:
 * password, selectedId, completed, error, latestAuthorized and latestDismiss. A session check runs
 * each time the permission snapshot changes. While no approver is selected, a searchable picker is
 * shown; once one is picked, a keypad dialog takes the password and runs the pin check after every
 * digit. When completed turns true, a separate effect hands latestAuthorized to onAuthorize, and
 * from then on the dialog draws nothing.
 */
package com.selvero.xyxpos.core.ui.authorization

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.data.permission.PosRolePermissionRepository
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.CoreDialogScaffold
import com.selvero.xyxpos.core.ui.dialog.CorePasswordInputDialog
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.image.CoreRemoteAvatarImage
import com.selvero.xyxpos.ordersystem.advertisement.R

/**
 * Staff authorization for one pending request: completes at once when no password is needed (the
 * operator may approve the code, or device settings have nobody who could approve); otherwise an
 * approver is picked and enters the six-digit short password.
 */
@Composable
internal fun CoreStaffAuthorizationDialog(
    code: String,
    context: CoreAuthorizationContext,
    onCancel: () -> Unit,
    onAuthorize: (Long?) -> Unit,
    deviceSettingsAuthorization: Boolean,
    staffTerminal: Boolean,
    allowOperatorFallback: Boolean,
    requirePassword: Boolean,
) {
    // The snapshot is collected with lifecycle awareness. Each new snapshot restarts the session
    // check and refreshes the approver list and the keypad title.
    val snapshot by PosRolePermissionRepository.snapshots.collectAsStateWithLifecycle()
    // latestDismiss is reassigned on every composition, so checks started earlier call the newest
    // onCancel rather than the one they captured.
    val latestDismiss = remember { mutableStateOf(onCancel) }
    latestDismiss.value = onCancel
    // Holds the digits typed so far. Picking an approver clears it.
    val password = remember { mutableStateOf("") }
    // Null keeps the picker on screen; an approver id switches to password entry.
    val selectedId = remember { mutableStateOf<Long?>(null) }
    // complete() returns early once this is true, so an authorization is handed on at most once.
    val completed = remember { mutableStateOf(false) }
    // Holds a string resource id that is shown as the keypad hint; null hides the hint.
    val error = remember { mutableStateOf<Int?>(null) }
    val latestAuthorized = remember { mutableStateOf<Long?>(null) }
    // A null session id becomes an empty string, matching sessionMatches, which applies orEmpty to
    // both sides. For example, a null captured id against a null current id compares "" with "".
    val sessionId = context.sessionId.orEmpty()
    // A context captured without an operator was allowed before login; the session checks use the
    // same rule, so a login that appears meanwhile counts as a changed session.
    val allowBeforeLogin = allowOperatorFallback

    // Re-run whenever the permission snapshot changes, since a refresh may settle the decision.
    LaunchedEffect(snapshot) {
        // The trailing () invokes what the call returns, inside the effect's coroutine. The fourth
        // argument is the inverse of requirePassword.
        CoreStaffAuthorizationSessionCheck(
            deviceSettingsAuthorization,
            snapshot,
            code,
            !requirePassword,
            context.token,
            sessionId,
            allowBeforeLogin,
            staffTerminal,
            latestDismiss,
            completed,
            error,
            password,
            latestAuthorized,
        )()
    }
    // The effect is keyed on the flag, so onAuthorize runs from an effect after the flag turns
    // true, never during composition.
    LaunchedEffect(completed.value) {
        if (completed.value) {
            onAuthorize(latestAuthorized.value)
        }
    }
    // Once completed, neither the picker nor the keypad is drawn while the caller handles the
    // result.
    if (completed.value) return

    val selected = selectedId.value
    // The approvers are recomputed from the current snapshot on each composition.
    if (selected == null) {
        CoreStaffAuthorizationApproverPicker(
            approvers = snapshot.approvers(code),
            onCancel = onCancel,
            onSelect = { approverId ->
                password.value = ""
                error.value = null
                selectedId.value = approverId
            },
        )
        return
    }
    // Built anew on each composition, so it always holds the current states.
    val pinCheck = CoreStaffAuthorizationPinCheck(
        code,
        context.token,
        sessionId,
        password,
        selectedId,
        completed,
        deviceSettingsAuthorization,
        allowBeforeLogin,
        staffTerminal,
        latestDismiss,
        error,
        latestAuthorized,
    )
    // The title is empty when the selected id is missing from accountsById. Only a typed digit
    // runs pinCheck; delete and clear only edit the text.
    CorePasswordInputDialog(
        title = snapshot.accountsById[selected]?.name.orEmpty(),
        password = password.value,
        onDigitClick = { digit ->
            password.value += digit
            pinCheck()
        },
        onDeleteClick = { password.value = password.value.dropLast(1) },
        onClearClick = { password.value = "" },
        onDismiss = onCancel,
        hint = error.value?.let { stringResource(it) },
    )
}

/**
 * The staff who may approve the code, filtered by name, job number or phone.
 */
@Composable
private fun CoreStaffAuthorizationApproverPicker(
    approvers: List<com.selvero.xyxpos.core.data.staff.PosStaffAccount>,
    onCancel: () -> Unit,
    onSelect: (Long) -> Unit,
) {
    // The keyword lives only in the picker, so it resets when the picker leaves the composition
    // after a selection.
    var keyword by remember { mutableStateOf("") }
    BaseDialog(
        onDismiss = onCancel,
        config = BaseDialogConfig(
            widthDp = 760f,
            cornerRadiusDp = 18f,
            background = DialogBackground.ColorBackground(Color.White),
        ),
    ) {
        // fillMaxHeight = false lets the dialog wrap its list instead of filling the height.
        CoreDialogScaffold(
            title = stringResource(R.string.core_authorization_select_approver),
            onDismiss = onCancel,
            fillMaxHeight = false,
        ) {
            OutlinedTextField(
                value = keyword,
                onValueChange = { keyword = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                placeholder = { Text(stringResource(R.string.core_common_search)) },
            )
            // Trimming keeps stray spaces from blocking matches; an empty query shows every
            // approver.
            val query = keyword.trim()
            // Name and job number match ignoring case, while phone uses a plain contains. For
            // example, "li" finds the name "Lin" and "138" finds a phone containing 138.
            val shown = approvers.filter { account ->
                query.isEmpty() ||
                    account.name.contains(query, ignoreCase = true) ||
                    account.jobNumber.contains(query, ignoreCase = true) ||
                    account.phone.contains(query)
            }
            // The notice appears whenever the filter leaves nothing, including an empty approver
            // list; the Column below then stays empty.
            if (shown.isEmpty()) {
                Text(
                    text = stringResource(R.string.core_authorization_no_approver),
                    color = Color(0xFF667085),
                    fontSize = ssp(20),
                )
            }
            // A plain Column composes every matching account at once.
            Column(verticalArrangement = Arrangement.spacedBy(sdp(12))) {
                shown.forEach { account ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color(0xFFF4F4F5), RoundedCornerShape(sdp(10)))
                            .clickable { onSelect(account.id) }
                            .padding(sdp(16)),
                        horizontalArrangement = Arrangement.spacedBy(sdp(20)),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The circle's background is the account's avatarStartColor.
                        Box(
                            modifier = Modifier
                                .size(sdp(72))
                                .background(Color(account.avatarStartColor), CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            CoreRemoteAvatarImage(account.avatarUrl, Modifier.fillMaxSize()) {
                                // The text shows avatarText, or the first character of the name
                                // when avatarText is blank; for example, the name "Lin" gives "L".
                                Text(
                                    text = account.avatarText.ifBlank { account.name.take(1) },
                                    color = Color.White,
                                    fontSize = ssp(28),
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                        Column(verticalArrangement = Arrangement.spacedBy(sdp(6))) {
                            Text(
                                text = account.name,
                                color = Color(0xFF19191C),
                                fontSize = ssp(24),
                                fontWeight = FontWeight.Medium,
                            )
                            // A blank job number drops the second line, leaving only the name.
                            if (account.jobNumber.isNotBlank()) {
                                Text(text = account.jobNumber, color = Color(0xFF667085), fontSize = ssp(18))
                            }
                        }
                    }
                }
            }
        }
    }
}
