// Stand-in for Firebase ML Vision's image (see ../Vision.kt): a camera frame and its rotation.
package com.google.firebase.ml.vision.common

import android.media.Image

class FirebaseVisionImage private constructor(val image: Image) {
    companion object {
        @JvmStatic
        fun fromMediaImage(image: Image, rotation: Int) = FirebaseVisionImage(image)
    }
}
