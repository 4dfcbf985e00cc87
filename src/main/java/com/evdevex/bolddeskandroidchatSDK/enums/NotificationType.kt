/*
 * Defines every kind of in-chat notification as a sealed case, and derives two display properties
 * from each one: a severity style and the id of its message string resource. The data-class cases
 * carry values such as a size or file types, but the getters return only the resource id, so
 * callers must supply those values when formatting the text.
 */
package com.evdevex.bolddeskandroidchatSDK.enums

import com.evdevex.bolddeskandroidchatSDK.R

sealed class NotificationType {
    object ServerOnline : NotificationType()
    object Reconnecting : NotificationType()
    object ServerDisconnected : NotificationType()
    object AccessDenied : NotificationType()
    object SomethingWentWrong : NotificationType()
    /**
     * The size is kept as preformatted text rather than a number.
     */
    data class FileMaxSizeExceeded(val size: String) : NotificationType()
    object InvalidFileType : NotificationType()
    object CameraAccessDenied : NotificationType()
    data class ImageMaxSizeExceeded(val size: String) : NotificationType()
    object Offline : NotificationType()
    object Online : NotificationType()
    object EmailTranscriptSuccess : NotificationType()
    object DownloadTranscript : NotificationType()
    object EmailAddressNotConfigured : NotificationType()
    object ReopenIntervalExceed : NotificationType()
    data class UploadExtensionNotAllowedWithSingleAllowedFile(val fileType: String) :
        NotificationType()

    data class UploadExtensionNotAllowedWithMultipleAllowedFile(
        val fileType1: String,
        val fileType2: String,
    ) :
        NotificationType()

    data class CustomError(val message: String) : NotificationType()

    /**
     * Only ServerOnline, EmailTranscriptSuccess and DownloadTranscript are Success, and only
     * Reconnecting is Info. Every other case falls through to Error, so Online also gets
     * Style.Error.
     */
    val style: Style
        get() = when (this) {
            is ServerOnline,
            is EmailTranscriptSuccess,
            is DownloadTranscript -> Style.Success
            is Reconnecting -> Style.Info
            else -> Style.Error
        }

    /**
     * This when has no else branch, so it must stay exhaustive over the sealed subclasses. Adding
     * a case will not compile until it is mapped here. CustomError returns the generic
     * something_went_wrong resource, and its message field is not used in this mapping.
     */
    val messageStringRes: Int
        get() = when (this) {
            is ServerOnline -> R.string.server_online
            is Reconnecting -> R.string.reconnecting
            is ServerDisconnected -> R.string.server_disconnected
            is AccessDenied -> R.string.access_denied
            is SomethingWentWrong -> R.string.something_went_wrong
            is FileMaxSizeExceeded -> R.string.file_max_size_exceeded
            is InvalidFileType -> R.string.invalid_file_type
            is ImageMaxSizeExceeded -> R.string.image_max_size_exceeded
            is CameraAccessDenied -> R.string.camera_access_denied
            is Offline -> R.string.internet_offline
            is Online -> R.string.internet_online
            is EmailAddressNotConfigured -> R.string.email_address_not_configured
            is EmailTranscriptSuccess -> R.string.email_transcript_success
            is ReopenIntervalExceed -> R.string.reopen_interval_exceeded
            is UploadExtensionNotAllowedWithSingleAllowedFile -> R.string.upload_extension_not_allowed_with_single_allowed_file
            is UploadExtensionNotAllowedWithMultipleAllowedFile -> R.string.upload_extension_not_allowed_with_multiple_allowed_file
            is CustomError -> R.string.something_went_wrong
            is DownloadTranscript -> R.string.transcript_downloaded_successfully
        }

    /**
     * Style is the severity category returned by the style getter.
     */
    enum class Style {
        Success, Error, Info
    }
}
