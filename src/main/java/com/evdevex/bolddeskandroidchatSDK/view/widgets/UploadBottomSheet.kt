/*
 * Shows a modal bottom sheet with camera, image and file choices, and turns the chosen one into a
 * content Uri that is passed to the caller. AttachmentPicker owns every result launcher. The
 * camera path checks or requests the CAMERA permission, then creates a temp JPEG in the cache
 * directory and exposes it through FileProvider. The file and its Uri are held in saved state
 * until TakePicture reports back. The image and file paths use GetContent with different MIME
 * filters, while UploadBottomSheet only lays out the tiles and forwards taps.
 */
package com.evdevex.bolddeskandroidchatSDK.view.widgets

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.evdevex.bolddeskandroidchatSDK.ui.CustomIcons
import com.evdevex.bolddeskandroidchatSDK.ui.theme.ColorTheme
import java.io.File

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UploadBottomSheet(
    onDismiss: () -> Unit,
    onImageSelected: () -> Unit,
    onAttachmentSelected: () -> Unit,
    onCameraSelected: () -> Unit
) {
    // skipPartiallyExpanded = true makes the sheet open fully in one step instead of stopping at a
    // half-height state.
    val bottomSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = bottomSheetState,
        containerColor = ColorTheme.bgPrimary,
        dragHandle = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart
            ) {

                // The centred pill is the visual drag handle; the empty trailing lambda fills
                // Surface's required content slot.
                Surface(
                    modifier = Modifier
                        .width(32.dp)
                        .height(4.dp)
                        .align(Alignment.Center),
                    shape = RoundedCornerShape(16.dp),
                    color = ColorTheme.fgSenary
                ) {}

                // The close button at the end of the handle row calls the same onDismiss as a
                // swipe or outside tap, so the caller hides the sheet the same way in every case.
                Box(
                    modifier = Modifier
                        .size(24.dp)
                        .align(Alignment.CenterEnd)
                        .clickable { onDismiss() },
                    contentAlignment = Alignment.TopStart,
                ) {
                    CommonWidgets.CustomIcon(
                        icon = CustomIcons.CLOSE,
                        size = 24,
                        tint = ColorTheme.fgQuarterary
                    )
                }
            }
        }
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Bottom
        ) {

            // Call order sets the left-to-right order on screen; a tap only forwards to its
            // callback, and the sheet never closes itself here.
            AttachmentOption(
                CustomIcons.CAMERA,
                "Camera",
                onSelect = onCameraSelected
            )
            AttachmentOption(
                CustomIcons.JPG,
                "Image",
                onSelect = onImageSelected
            )
            AttachmentOption(
                CustomIcons.ARTICLE,
                "File",
                onSelect = onAttachmentSelected
            )
        }
    }
}

@Composable
fun AttachmentOption(icon: String, option: String, onSelect: () -> Unit) {
    Column(verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        // Only this 53 dp tile is clickable; the label below it does not respond to taps.
        Box(
            modifier = Modifier
                .size(53.dp)
                .clickable { onSelect() }
                .background(
                    color = ColorTheme.bgTertiary,
                    shape = RoundedCornerShape(8.dp)
                ),
            contentAlignment = Alignment.Center
        ) { CommonWidgets.CustomIcon(icon, size = 26, tint = ColorTheme.fgTertiary) }
        Spacer(modifier = Modifier.height(2.dp))
        Text(
            text = option,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelSmall.copy(
                color = ColorTheme.textSecondary,
                fontWeight = FontWeight.W400
            )
        )
    }
}

/**
 * All launchers are registered on every composition, whatever visible is, so a result that arrives
 * after the sheet is hidden still reaches its callback.
 */
@Composable
fun AttachmentPicker(
    visible: Boolean,
    onDismiss: () -> Unit,
    onUploadFile: (Uri) -> Unit,
    cameraDenied: () -> Unit
) {
    val context = LocalContext.current
    // pendingFile and pendingUri carry the camera target from launch to the TakePicture callback;
    // both are set before launch and cleared afterwards. They are saved with the instance state,
    // so a capture still arrives after the activity is recreated while the camera app is open.
    var pendingFile by rememberSaveable { mutableStateOf<File?>(null) }
    var pendingUri by rememberSaveable { mutableStateOf<Uri?>(null) }

    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        val uri = pendingUri
        // TakePicture writes into the Uri it was given, so false means the capture was cancelled
        // or failed, and the unused temp file is deleted.
        if (success && uri != null) {
            onUploadFile(uri)
        } else {
            safeDelete(pendingFile)
        }
        // Cleared on every outcome so a later capture never sees a stale file or Uri.
        pendingFile = null
        pendingUri = null
        onDismiss()
    }

    // Reached only when the permission was not held at tap time; on grant it repeats the same
    // create-file-and-launch steps as onCameraSelected.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            val file = createTempCameraFile(context)
            val uri = fileProviderUri(context, file)
            pendingFile = file
            pendingUri = uri
            cameraLauncher.launch(uri)
        } else {
            // On denial the sheet is dismissed first, then cameraDenied lets the caller react.
            onDismiss()
            cameraDenied()
        }
    }

    // GetContent returns null when the user backs out; then neither callback runs, so the sheet
    // stays visible.
    val imagePicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            onUploadFile(uri)
            onDismiss()
        }
    }

    val docPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            onUploadFile(uri)
            onDismiss()
        }
    }

    // The permission is checked on each tap, so one revoked since the last capture goes through
    // the request launcher.
    val onCameraSelected = {
        val granted = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED

        if (granted) {
            val file = createTempCameraFile(context)
            val uri = fileProviderUri(context, file)
            pendingFile = file
            pendingUri = uri
            cameraLauncher.launch(uri)
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    val onImageSelected = {
        imagePicker.launch("image/*")
    }

    val onAttachmentSelected = {
        docPicker.launch("*/*")
    }

    // visible only controls whether the sheet is composed; the launchers above exist either way.
    if (visible) {
        UploadBottomSheet(
            onDismiss = onDismiss,
            onImageSelected = onImageSelected,
            onAttachmentSelected = onAttachmentSelected,
            onCameraSelected = onCameraSelected
        )
    }
}

fun createTempCameraFile(
    context: Context,
    subDir: String = "camera",
    prefix: String = "camera_",
    suffix: String = ".jpg"
): File {
    // mkdirs runs on every call and does nothing once the folder exists; createTempFile inserts a
    // unique part between prefix and suffix, e.g. camera_<digits>.jpg under cacheDir/camera, so
    // captures never overwrite each other.
    val dir = File(context.cacheDir, subDir).apply { mkdirs() }
    return File.createTempFile(prefix, suffix, dir)
}

fun fileProviderUri(context: Context, file: File): Uri {
    // For a package named a.b the authority is a.b.fileprovider; getUriForFile throws
    // IllegalArgumentException if no provider with that authority covers the file's folder.
    val authority = "${context.packageName}.fileprovider"
    return FileProvider.getUriForFile(context, authority, file)
}

fun safeDelete(file: File?) {
    // runCatching swallows any exception and delete's Boolean result is ignored; a null file is a
    // no-op.
    runCatching { file?.delete() }
}
