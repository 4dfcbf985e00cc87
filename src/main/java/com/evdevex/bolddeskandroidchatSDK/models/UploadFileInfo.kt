/*
 * Bundles a local file with its file info, message files and image flag.
 */
package com.evdevex.bolddeskandroidchatSDK.models

import java.io.File

data class UploadFileInfo(
    val file: File,
    val fileInfo: FileInfo,
    val msgFile: List<IFile>,
    val isImage: Boolean
)
