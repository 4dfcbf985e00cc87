/*
 * Moves a refreshed Uploading copy of a failed file message to the end of the list, then re-runs
 * handleFileUpload for its first attached file.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

import com.evdevex.bolddeskandroidchatSDK.enums.DeliveryStatus
import com.evdevex.bolddeskandroidchatSDK.enums.MessageType
import com.evdevex.bolddeskandroidchatSDK.models.Message

import java.time.Instant

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * A helper function of retryFileUpload that retries the upload of a file message.
 *
 * This function checks conditions for retry and, if satisfied, re-initiates the upload process.
 *
 * @param message The message containing file information to retry.
 * @param index The index of the message in the messages list.
 */
internal fun ChatViewModel.retryFailedFileUpload(message: Message, index: Int) {
    // Stops here when there is no file list, no first file, or no raw file.
    val file = message.IFiles?.firstOrNull()?.rawFile?.rawFile ?: return
    val messageCopy = message.copy(
        time = Instant.now().toString(),
        deliveryStatus = if (this.isOfflineOrDisconnected()) DeliveryStatus.NotSent else DeliveryStatus.Uploading
    )
    // When offline or disconnected, the retry ends here: the NotSent copy is discarded and nothing
    // is uploaded.
    if (messageCopy.deliveryStatus == DeliveryStatus.NotSent) return
    // The Uploading copy moves to the end first, on the main thread, so the upload result below
    // lands on it and is not overwritten.
    this.updateMessagePositionToLast(messageCopy, index)
    this.triggerScrollToBottom()
    viewModelScope.launch {
        this@retryFailedFileUpload.handleFileUpload(
            messageCopy,
            file,
            message.type == MessageType.Image
        ) { result ->
            result?.let {
                // Only a non-null upload result reaches onFileUploadSuccess.
                this@retryFailedFileUpload.onFileUploadSuccess(
                    messageCopy,
                    message.type == MessageType.Image,
                    it
                )
            }
        }
    }
}
