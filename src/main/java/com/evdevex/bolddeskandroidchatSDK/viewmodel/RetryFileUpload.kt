/*
 * Re-runs handleFileUpload for a message's first attached file on an IO coroutine, then passes a
 * refreshed copy with the current timestamp to updateMessagePositionToLast and triggers a scroll.
 */
package com.evdevex.bolddeskandroidchatSDK.viewmodel

import com.evdevex.bolddeskandroidchatSDK.enums.DeliveryStatus
import com.evdevex.bolddeskandroidchatSDK.enums.MessageType
import com.evdevex.bolddeskandroidchatSDK.models.Message

import java.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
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
    val fileInfo = message.iFiles?.firstOrNull()?.rawFile?.rawFile ?: return
    val messageCopy = message.copy(
        timestamp = Instant.now().toString(),
        deliveryStatus = if (this.isOfflineOrDisconnected()) DeliveryStatus.NotSent else DeliveryStatus.Uploading
    )
    // When offline or disconnected, the retry ends here: the NotSent copy is discarded and nothing
    // is uploaded.
    if (messageCopy.deliveryStatus == DeliveryStatus.NotSent) return
    CoroutineScope(Dispatchers.IO).launch {
        this@retryFailedFileUpload.handleFileUpload(
            message,
            fileInfo,
            message.type == MessageType.Image
        ) { success ->
            success?.let {
                // Only a non-null upload result reaches onFileUploadSuccess.
                this@retryFailedFileUpload.onFileUploadSuccess(
                    message,
                    message.type == MessageType.Image,
                    it
                )
            }
        }
        // Runs after handleFileUpload returns; the copy carries Uploading status and the fresh
        // timestamp.
        this@retryFailedFileUpload.updateMessagePositionToLast(messageCopy, index)
        this@retryFailedFileUpload.triggerScrollToBottom()
    }
}
