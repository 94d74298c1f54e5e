/*
 * Opens a QR scanning camera and treats the scanned text as an address, which it shows in
 * WebActivity before closing itself. If the camera cannot start, the reason appears in a dialog
 * that cannot be cancelled, and the screen closes only after the user confirms it.
 */
package jp.selvonex.ybc_app

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import jp.selvonex.ybc_app.databinding.ActivityReadQrBinding
import jp.selvonex.ybc_app.ui.main.startQrCamera

/**
 * ページ（read_qr://）から開くQRコード読み取り画面。読み取った内容をWebActivityで開く。
 */
class ReadQrActivity : AppCompatActivity() {

    private lateinit var binding: ActivityReadQrBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityReadQrBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The back button lives inside the included button list layout, so it is found by ID
        // within that view.
        binding.buttonList.findViewById<Button>(R.id.backButton).setOnClickListener { finish() }

        startQrCamera(binding.textureView, binding.wrapperView, { text ->
            startActivity(Intent(this, WebActivity::class.java).setData(Uri.parse(text)))
            finish()
        }, { message ->
            AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok) { _, _ -> finish() }
                .setCancelable(false)
                .show()
        })
    }
}
