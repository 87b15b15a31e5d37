/*
 * Sends one page's WebChromeClient three file-chooser requests and checks what each callback
 * receives. The first gets the URI picked in the system photo picker. The second gets null after
 * the chooser dialog is dismissed with back. The third gets null after the camera permission is
 * refused. Every answer is added to one list, so the order of the callbacks is checked as well.
 */
package com.zallato.geneva

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.WebChromeClient
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class MediaPickerTest : AppTestBase() {
    /**
     * Asks for a single image with capture turned off, as a page's file input would.
     */
    private val params = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    @Test
    fun aPagesFileChooserGetsThePickedPhotoOrNothingWhenDismissedOrTheCameraIsRefused() {
        startLoggedIn()
        val page = host.webView("$SITE/")
        val answers = mutableListOf<List<Uri>?>()
        val chooser = shadowOf(page).webChromeClient
        // Any content URI would do here; the test only checks that it comes back unchanged.
        val photo = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/31")

        chooser.onShowFileChooser(page, { answers += it?.toList() }, params)
        compose.onNodeWithText("Select Existing Photo").performClick()
        host.scenario.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult.intent
            // Choosing an existing photo launches ACTION_PICK_IMAGES, not the GET_CONTENT intent
            // built by the params.
            assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.action)
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(photo))
        }
        assertEquals(listOf(listOf(photo)), answers)

        chooser.onShowFileChooser(page, { answers += it?.toList() }, params)
        compose.onNodeWithText("Take a Photo").assertExists()
        // Back on the dialog dismisses the chooser without a choice.
        ShadowDialog.getLatestDialog().onBackPressed()
        compose.waitForIdle()
        assertEquals(listOf(listOf(photo), null), answers)

        chooser.onShowFileChooser(page, { answers += it?.toList() }, params)
        compose.onNodeWithText("Take a Photo").performClick()
        host.scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
            // The denial is handed straight to the activity, as the system would do after its
            // prompt.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        compose.waitForIdle()
        assertEquals(listOf(listOf(photo), null, null), answers) // a refused camera answers with nothing
    }
}
