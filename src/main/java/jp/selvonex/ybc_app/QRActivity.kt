/*
 * Scans one QR code with the shared camera helper, hands the outcome back as this activity's
 * result to whichever activity started it, and then closes.
 */
package jp.selvonex.ybc_app

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import jp.selvonex.ybc_app.databinding.ActivityQRBinding
import jp.selvonex.ybc_app.ui.main.startQrCamera

/**
 * QRコードを読み取り、結果を呼び出し元（MainActivity）に返す画面
 */
class QRActivity : AppCompatActivity() {

    private lateinit var binding: ActivityQRBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityQRBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The first callback gets the decoded text and the second gets a failure message. Each
        // callback sets its result intent before it finishes, so the result is in place when the
        // screen closes.
        startQrCamera(binding.textureView, binding.wrapperView, { text ->
            setResult(RESULT_OK, Intent().putExtra("", text).putExtra("failed", ""))
            finish()
        }, { message ->
            setResult(RESULT_OK, Intent().putExtra("failed", message))
            finish()
        })
    }
}
