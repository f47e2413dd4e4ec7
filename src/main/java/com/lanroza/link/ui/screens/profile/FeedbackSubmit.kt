/*
 * Submits the feedback and contact text, then reports through caller state: success clears both
 * inputs and raises a success flag, while failure logs the error, stores a message and raises a
 * failure flag.
 */
package com.lanroza.link.ui.screens.profile

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState

import com.lanroza.link.auth.LanroZaUserApi

suspend fun submitFeedbackAction(
    isSubmitting: MutableState<Boolean>,
    context: Context,
    feedbackText: MutableState<String>,
    contactText: MutableState<String>,
    showSubmitSuccess: MutableState<Boolean>,
    submitErrorMessage: MutableState<String>,
    showSubmitFailure: MutableState<Boolean>,
) {
    runCatching {
        LanroZaUserApi.submitFeedback(
            context,
            feedbackText.value,
            contactText.value
        )
    }.onSuccess {
        feedbackText.value = ""
        contactText.value = ""
        showSubmitSuccess.value = true
    }.onFailure { error ->
        Log.e("FeedbackScreen", "submit failed", error)
        // Uses a non-blank exception message if there is one; otherwise it uses toString cut to
        // 200 characters, so a null message gives just the class name.
        submitErrorMessage.value = error.message?.takeIf { it.isNotBlank() } ?: error.toString().take(200)
        showSubmitFailure.value = true
    }
    // Reached after either outcome, because runCatching catches every Throwable.
    isSubmitting.value = false
}
