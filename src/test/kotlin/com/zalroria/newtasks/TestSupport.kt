package com.zalroria.newtasks

import android.app.Application
import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog

val app: Application get() = RuntimeEnvironment.getApplication()

fun idle() = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))

fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

/** Presses a button of the newest dialog, appcompat's or the platform's. */
fun press(which: Int = DialogInterface.BUTTON_POSITIVE) {
    when (val dialog = latestDialog()) {
        is AlertDialog -> dialog.getButton(which).performClick()
        is android.app.AlertDialog -> dialog.getButton(which).performClick()
    }
    idle()
}

/** Lays the list out tall enough that every row is a child view. */
fun RecyclerView.rows(): List<android.view.View> {
    measure(0, 0)
    layout(0, 0, 1080, 20000)
    return (0 until childCount).map { getChildAt(it) }
}

/** Whether the device reports a screen lock, so that authentication prompts instead of being skipped. */
fun screenLock(on: Boolean = true) {
    val manager = app.getSystemService(android.hardware.biometrics.BiometricManager::class.java)
    (org.robolectric.shadow.api.Shadow.extract(manager) as ShadowBiometricManager).setCanAuthenticate(on)
}

/** The text fields of a dialog, in layout order. */
fun Dialog.editTexts(): List<android.widget.EditText> {
    fun walk(view: android.view.View): List<android.widget.EditText> = when (view) {
        is android.widget.EditText -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { walk(view.getChildAt(it)) }
        else -> emptyList()
    }
    return walk(window!!.decorView)
}

/** Runs the main looper until the condition holds, while background work goes on; fails after 20 seconds. */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(20)
        idle()
    }
}

/** Starts a server process and waits for its ready line in its log. */
fun startServer(log: java.io.File, ready: String, vararg command: String): Process {
    val process = ProcessBuilder(*command).redirectErrorStream(true).redirectOutput(log).start()
    val deadline = System.currentTimeMillis() + 20_000
    while (!log.readText().contains(ready)) {
        check(process.isAlive && System.currentTimeMillis() < deadline) { log.readText() }
        Thread.sleep(50)
    }
    return process
}
