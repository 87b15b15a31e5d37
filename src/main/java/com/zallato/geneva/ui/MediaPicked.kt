/*
 * Choices a media picker reports, with NONE meaning nothing was picked.
 */
package com.zallato.geneva.ui

enum class MediaPicked {
    NONE, CAMERA, PHOTO_LIBRARY
}
