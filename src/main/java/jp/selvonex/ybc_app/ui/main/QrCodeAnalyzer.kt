/*
 * Scans camera frames for QR codes at most once per second and passes any found codes to a
 * callback. Frames that arrive within a second of the last analyzed one are closed unused.
 * Detection runs asynchronously, so results reach the callback on success and failures are only
 * logged.
 */
package jp.selvonex.ybc_app.ui.main

import android.util.Log
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import java.util.concurrent.TimeUnit

class QrCodeAnalyzer(private val onQrCodesDetected: (qrCodes : List<FirebaseVisionBarcode>) -> Unit) : ImageAnalysis.Analyzer
{
    private var lastAnalyzedTimestamp = 0L

    @ExperimentalGetImage
    override fun analyze(image: ImageProxy) {
        try {
            val currentTimestamp = System.currentTimeMillis()
            // With the last analysis at 5000 ms, a frame at 5600 ms is skipped and one at 6000 ms
            // is analyzed.
            if (currentTimestamp - lastAnalyzedTimestamp >= TimeUnit.SECONDS.toMillis(1)) {
                val options = FirebaseVisionBarcodeDetectorOptions.Builder()
                    .setBarcodeFormats(FirebaseVisionBarcode.FORMAT_QR_CODE)
                    .build()
                FirebaseVision.getInstance().getVisionBarcodeDetector(options).also { detector ->
                    FirebaseVisionImage.fromMediaImage(image.image!!, 0).run {
                        detector.detectInImage(this).addOnSuccessListener { barcodes ->
                            onQrCodesDetected(barcodes)
                        }
                            .addOnFailureListener { e -> Log.e("QrCodeAnalyzer", "something went wrong", e) }
                    }
                }
                // Set when detection starts, not when it succeeds, so a failed scan still waits a
                // full second.
                lastAnalyzedTimestamp = currentTimestamp
            }
        } finally {
            // Each frame must be closed so the camera can deliver the next one.
            image.close()
        }
    }
}
