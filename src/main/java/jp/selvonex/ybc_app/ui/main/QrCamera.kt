/*
 * Binds a CameraX back-camera preview and frame analysis to an activity, then reports the first
 * decoded QR text once or a start-up failure. The camera provider arrives asynchronously, so
 * binding runs in a listener on the main thread. Frames are analysed on a private single-thread
 * executor, which is shut down after a result or a failure. Once the camera is bound, pinch
 * scaling on the control view sets the camera's zoom.
 */
package jp.selvonex.ybc_app.ui.main

import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors

/**
 * QR読み取り画面共通のカメラ処理：プレビューを表示し、フレームを QrCodeAnalyzer で解析する。
 * 最初に見つかった文字列を onFound に、カメラを起動できない場合はその理由を onFailed に渡す。
 * ピンチ操作（CameraControlView）でカメラをズームする。
 */
fun AppCompatActivity.startQrCamera(
    previewView: PreviewView,
    controlView: CameraControlView,
    onFound: (String) -> Unit,
    onFailed: (String) -> Unit
) {
    val executor = Executors.newSingleThreadExecutor()
    val future = ProcessCameraProvider.getInstance(this)
    future.addListener({
        val provider = future.get()
        // Only the analyzer reads and writes found, and it runs on the single executor thread. The
        // flag stops frames that are already queued from reporting a second result.
        var found = false
        val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
        val analysis = ImageAnalysis.Builder().build().also {
            it.setAnalyzer(executor, QrCodeAnalyzer { codes ->
                val text = codes.firstOrNull()?.rawValue
                if (text != null && !found) {
                    found = true
                    provider.unbindAll()
                    executor.shutdown()
                    onFound(text)
                }
            })
        }
        try {
            provider.unbindAll()
            val camera = provider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            controlView.scaleChangedListener = object : CameraControlView.OnScaleChangedListener {
                override fun onScaleChanged(view: CameraControlView, scale: Float): Float {
                    val zoom = camera.cameraInfo.zoomState.value!!
                    // The requested scale is clamped to the camera's range; for example, a request
                    // of 10 with a range of 1 to 8 applies 8. The ratio actually applied is
                    // returned to the view.
                    val ratio = scale.coerceIn(zoom.minZoomRatio, zoom.maxZoomRatio)
                    camera.cameraControl.setZoomRatio(ratio)
                    return ratio
                }
            }
        } catch (e: Exception) {
            executor.shutdown()
            onFailed(e.message ?: "カメラを起動できませんでした。")
        }
    }, ContextCompat.getMainExecutor(this))
}
