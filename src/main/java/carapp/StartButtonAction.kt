/*
 * Runs one action from the start screen's error report, chosen by mode: copying or sharing the
 * report text, saving the error log, clearing the stored files, or moving on to the car screen.
 * The report text is rebuilt with CrashLog.buildLogReport each time it is needed. Most steps
 * swallow exceptions, so a failure leaves the screen as it was.
 */
package carapp

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import app.car.ui.CrashLog
import app.lang.LambdaBase
import com.obtevan.kalaamscar.R
import com.obtevan.kalaamscar.screen.StartActivity
import java.io.File
import function.Callback

/**
 * Passes arity 0 to Lambda, matching Function0.
 */
class StartButtonAction(@JvmField val activity: StartActivity, @JvmField val mode: Int) : LambdaBase<Any?>(0), Callback {

    override fun invoke(): Any? {
        val activity = this.activity
        when (mode) {
            0 -> {
                // Copy the log report to clipboard.
                try {
                    (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(ClipData.newPlainText("myCarConnect errors", CrashLog.buildLogReport(activity)))
                    // The toast is inside the try, so it shows only once the clip has been set; a
                    // failure shows nothing.
                    Toast.makeText(activity, R.string.car_save_fail, Toast.LENGTH_SHORT).show()
                } catch (ignored: Exception) {
                }
                return Unit
            }

            1 -> {
                // Share the log text via the system share sheet.
                try {
                    val sendIntent = Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, "myCarConnect-Car errors")
                        .putExtra(Intent.EXTRA_TEXT, CrashLog.buildLogReport(activity))
                    // A chooser with a null title lets the user pick the target; any exception
                    // from starting it is swallowed.
                    activity.startActivity(Intent.createChooser(sendIntent, null))
                } catch (ignored: Exception) {
                }
                return Unit
            }

            2 -> {
                // Save the error log; below API 29 this first needs WRITE_EXTERNAL_STORAGE.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                    activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                ) {
                    // From API 29 no permission check is made and saving starts at once; otherwise
                    // the request goes out with code 9 and saveErrorLog is not called here.
                    activity.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 9)
                } else {
                    activity.saveErrorLog()
                }
                return Unit
            }

            3 -> {
                // Delete the crash flag and the error log, then show the refreshed report.
                try {
                    File(activity.filesDir, "crash.txt").delete()
                } catch (ignored: Exception) {
                }
                // Separate try blocks let the second delete run even if the first throws; a
                // missing file makes delete return false rather than throw.
                try {
                    File(activity.filesDir, "errors.txt").delete()
                } catch (ignored: Exception) {
                }
                // Rebuilding after the deletes shows the report as it stands once the files are
                // gone.
                activity.errorText.text = CrashLog.buildLogReport(activity)
                return Unit
            }

            else -> {
                // Delete the crash flag and open the car screen.
                try {
                    // A failed deletion is ignored, so the car screen still opens.
                    File(activity.filesDir, "crash.txt").delete()
                } catch (ignored: Exception) {
                }
                activity.openCarScreen()
                return Unit
            }
        }
    }
}
