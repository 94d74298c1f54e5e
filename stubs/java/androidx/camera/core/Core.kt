// Stand-in for CameraX's core (not served here; the camera is a device): the use cases, the
// camera and the frames that the QR screens use. See ProcessCameraProvider for where frames come
// from.
package androidx.camera.core

import android.media.Image
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import java.util.concurrent.Executor

annotation class ExperimentalGetImage

interface ImageProxy : AutoCloseable {
    val image: Image?

    override fun close()
}

open class UseCase

class Preview private constructor() : UseCase() {
    var surfaceProvider: Any? = null
        private set

    fun setSurfaceProvider(provider: Any?) {
        surfaceProvider = provider
    }

    class Builder {
        fun build() = Preview()
    }
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    internal var executor: Executor? = null
    internal var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    class Builder {
        fun build() = ImageAnalysis()
    }
}

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

class ZoomState(val zoomRatio: Float, val minZoomRatio: Float, val maxZoomRatio: Float)

class CameraInfo internal constructor() {
    internal val zoom = MutableLiveData(ZoomState(1f, 1f, 4f))
    val zoomState: LiveData<ZoomState> get() = zoom
}

class CameraControl internal constructor(private val info: CameraInfo) {
    /** Sets the zoom, kept within the camera's range. */
    fun setZoomRatio(ratio: Float) {
        val state = info.zoom.value!!
        info.zoom.postValue(ZoomState(ratio.coerceIn(state.minZoomRatio, state.maxZoomRatio), state.minZoomRatio, state.maxZoomRatio))
    }
}

class Camera internal constructor() {
    val cameraInfo = CameraInfo()
    val cameraControl = CameraControl(cameraInfo)
}
