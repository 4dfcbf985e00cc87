/*
 * Holds a file's id, name, size and type with its File and Uri.
 */
package com.evdevex.bolddeskandroidchatSDK.models

import android.net.Uri
import java.io.File

data class FileInfo(
    val id: String,
    val name: String,
    val size: Long,
    val type: String,
    val rawFile: File,
    val url: Uri
)
