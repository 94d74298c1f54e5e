// Stand-in for Firebase ML Vision's barcode classes (see ../Vision.kt).
package com.google.firebase.ml.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

class FirebaseVisionBarcode(val rawValue: String?) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}

class FirebaseVisionBarcodeDetectorOptions private constructor() {
    class Builder {
        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = this

        fun build() = FirebaseVisionBarcodeDetectorOptions()
    }
}

class FirebaseVisionBarcodeDetector internal constructor() {
    fun detectInImage(image: FirebaseVisionImage): Task<List<FirebaseVisionBarcode>> {
        val plane = image.image.planes[0]
        val bytes = ByteArray(plane.buffer.remaining()).also { plane.buffer.get(it) }
        val source = PlanarYUVLuminanceSource(bytes, plane.rowStride, image.image.height, 0, 0,
            image.image.width, image.image.height, false)
        return try {
            // Decodes at most one QR code, whatever formats were set, unlike Firebase ML Vision,
            // which can list several barcodes of the chosen formats.
            Tasks.forResult(listOf(FirebaseVisionBarcode(QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text)))
        } catch (e: NotFoundException) {
            Tasks.forResult(emptyList())
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }
}
