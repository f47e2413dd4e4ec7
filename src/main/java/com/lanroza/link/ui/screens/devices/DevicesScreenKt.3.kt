/*
 * Renders a device header whose name editing is driven entirely by the caller's state. The caller
 * passes the current name, the in-progress text and an editing flag. A tap on the edit icon is
 * reported through onEditClick. While the flag is true, a text field replaces the name, reports
 * each change through onEditingNameChange, and signals the end of editing through onEditDone. When
 * the flag turns true, focus is requested and the software keyboard is shown. Pressing Done, or
 * losing focus after having held it, hides the keyboard and ends the edit.
 */
package com.lanroza.link.ui.screens.devices

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanroza.link.R
import com.lanroza.link.ui.strings.StringResources
import com.lanroza.link.ui.strings.stringResource
import com.lanroza.link.ui.theme.textDark
import com.lanroza.link.ui.theme.textSecondary

// Shows the device name and subtitle, and an edit control that swaps the name for an inline
// text field while editing.
@Composable
fun DeviceHeader(
    deviceName: String,
    deviceSubtitle: String,
    isEditingName: Boolean,
    editingName: String,
    onEditingNameChange: (String) -> Unit,
    onEditClick: () -> Unit,
    onEditDone: () -> Unit
) {
    // May be null when no software keyboard controller is available, which is why every use below
    // is a safe call.
    val keyboardController = LocalSoftwareKeyboardController.current
    // Remembered so the same requester stays attached to the text field across recompositions; the
    // effect below uses it to move focus into the field.
    val focusRequester = remember { FocusRequester() }
    // Set true once the field has gained focus, so that a later loss of focus ends the edit while
    // the field's first unfocused report on being attached does not.
    var hasEditedWithKeyboard by remember { mutableStateOf(false) }
    // Keyed on isEditingName, so it reruns only when the flag flips; by then the field is composed
    // with focusRequester attached, giving requestFocus a target. Turning the flag false does
    // nothing here.
    LaunchedEffect(isEditingName) {
        if (isEditingName) {
            focusRequester.requestFocus()
            keyboardController?.show()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives this column all the width left after the 32dp edit box, so a long
            // name cannot push the icon off the row.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                if (isEditingName) {
                    // The field always shows editingName, so a pasted 40-character name appears as
                    // its first 32 characters only once the caller stores the trimmed value it is
                    // given.
                    BasicTextField(
                        value = editingName,
                        // Names are capped at 32 characters.
                        onValueChange = { onEditingNameChange(it.take(32)) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(focusRequester)
                            .onFocusChanged { focusState ->
                                if (focusState.isFocused) {
                                    hasEditedWithKeyboard = true
                                } else if (hasEditedWithKeyboard) {
                                    // Losing focus, for example by tapping elsewhere, ends the
                                    // edit the same way the Done action does.
                                    keyboardController?.hide()
                                    onEditDone()
                                }
                            },
                        textStyle = TextStyle(
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold,
                            color = textDark
                        ),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = {
                            keyboardController?.hide()
                            onEditDone()
                        })
                    )
                } else {
                    Text(
                        text = deviceName,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        color = textDark
                    )
                }
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = deviceSubtitle,
                    fontSize = 14.sp,
                    color = textSecondary
                )
            }

            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clickable(onClick = onEditClick),
                contentAlignment = Alignment.Center
            ) {
                // Color.Unspecified draws the drawable in its own colors instead of tinting it
                // with the content color.
                Icon(
                    painter = painterResource(R.drawable.ic_edit_circle),
                    contentDescription = stringResource(StringResources.COMMON_EDIT),
                    modifier = Modifier.size(22.dp),
                    tint = Color.Unspecified
                )
            }
        }
    }
}
