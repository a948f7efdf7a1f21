package pt.xd.xdmapi

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.os.Looper
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.dantsu.escposprinter.EscPosPrinter
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import pt.xd.kitchendisplay.TestFixtures
import pt.xd.kitchendisplay.network.PosServerProcess
import pt.xd.kitchendisplay.sync.waitOnMain
import pt.xd.kitchendisplay.utils.Application
import pt.xd.xdmapi.entities.MobileUser
import pt.xd.xdmapi.entities_editors.UserEditorActivity
import pt.xd.xdmapi.printer.bluetooth.BluetoothDialog
import pt.xd.xdmapi.printer.service.PrintingTaskRunner

/**
 * The library's jobs a calling app uses, run from a plain activity under Robolectric (README:
 * `mvn -q test -Dtest=LibraryExample`): the user editor opened through callXDEditor sends the changed
 * user to the POS stand-in, and a bonded printer chosen in BluetoothDialog prints a text through
 * PrintingTaskRunner. Robolectric's Bluetooth shadows stand in for the device; the ESC/POS stand-in
 * writes the ticket to a file. The name keeps it out of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class LibraryExample {
    @Test
    fun run() = PosServerProcess().use { pos ->
        val app: Application = ApplicationProvider.getApplicationContext()
        TestFixtures.saveDemoConfiguration(app, pos.port)
        shadowOf(app).checkActivities(true)
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        var caller = activity.get()

        // 1. The user editor, for a user of the caller's own.
        MobileUser(7, "Marta Silva", null, "912345678", "213456789").callXDEditor(caller, 1)
        val editor = Robolectric.buildActivity(UserEditorActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
        val fields = listOf(R.id.idValue, R.id.nameValue, R.id.phoneValue, R.id.mobilePhoneValue)
        println("Editor fields: " + fields.map { editor.findViewById<EditText>(it).text })
        editor.findViewById<EditText>(R.id.nameValue).setText("Marta S. Silva")
        editor.findViewById<LinearLayout>(R.id.button1).performClick()
        waitOnMain { pos.entries("POSTMOBILEUSER").isNotEmpty() }
        println("POS stand-in: POSTMOBILEUSER " + pos.entries("POSTMOBILEUSER").single())

        // 2. A bonded printer chosen in the dialog prints a text.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(printer).setName("Bar printer")
        shadowOf(printer).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass::class.java, ClassParameter.from(Int::class.java, 0x0680)))
        shadowOf(BluetoothAdapter.getDefaultAdapter()).apply { setEnabled(true); setBondedDevices(setOf(printer)) }
        BluetoothDialog(caller).show(caller.supportFragmentManager, "printers")
        shadowOf(Looper.getMainLooper()).idle()
        caller = activity.recreate().get() // as on a rotation: the fragment manager makes the dialog again
        val row = caller.supportFragmentManager.findFragmentByTag("printers")!!.requireView()
            .findViewById<RecyclerView>(R.id.pairedDevicesList).getChildAt(0)
        println("Printer dialog lists: " + row.findViewById<TextView>(R.id.deviceName).text)
        row.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        println("Chosen printer: " + PrintingTaskRunner.getPrinter(caller)?.device?.address)
        val ticket = File.createTempFile("ticket", ".txt").apply { deleteOnExit() }
        System.setProperty("escposprinter.output", ticket.path)
        PrintingTaskRunner("[C]<b>Table 5</b>\n[L]2 x Burger\n", EscPosPrinter()).performPrinting { throw it }
        waitOnMain { ticket.length() > 0 }
        println("Printed ticket:\n" + ticket.readText())
    }
}
