package pt.xd.kitchendisplay

import com.google.gson.Gson
import java.io.File
import pt.xd.kitchendisplay.utils.Application
import pt.xd.xdmapi.entities.MobileKitchenOrder
import pt.xd.xdmapi.entities.myxd.DeviceConfiguration

/** Shared test data: the POS stand-in's sample orders and the configuration demo mode saves. */
object TestFixtures {
    /** Orders 101 and 102 of stubs/pos-server/data/orders.json, fresh copies on each call. */
    fun sampleOrders(): List<MobileKitchenOrder> =
        File("stubs/pos-server/data/orders.json").reader().use {
            Gson().fromJson(it, Array<MobileKitchenOrder>::class.java).toList()
        }

    fun sampleOrder(orderId: Int): MobileKitchenOrder = sampleOrders().first { it.orderId == orderId }

    /**
     * Puts the display behind the licence check the way demo mode does: its loopback
     * configuration, with the server port a test's stand-in listens on.
     */
    fun saveDemoConfiguration(app: Application, port: Int = 8990) {
        app.saveDeviceConfiguration(DeviceConfiguration("127.0.0.1", port, "TOKENDEMO", 1, "DEMO", "DEMO"))
    }
}
