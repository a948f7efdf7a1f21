package pt.xd.kitchendisplay.sync

import androidx.test.core.app.ApplicationProvider
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.internal.GeneratedComponentManager
import java.lang.reflect.ParameterizedType
import java.util.UUID
import dagger.internal.Provider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.xd.kitchendisplay.TestFixtures
import pt.xd.kitchendisplay.data.repository.IOrdersRepository
import pt.xd.kitchendisplay.domain.usecase.ProcessIncomingOrderUseCase
import pt.xd.kitchendisplay.presentation.utils.OrdersRepositoryEntryPoint
import pt.xd.kitchendisplay.utils.Application
import pt.xd.xdmapi.entities.MobileKitchenOrder

/**
 * The application's Hilt graph provides OrdersRepository and ProcessIncomingOrderUseCase; the use
 * case stores a new order, merges an update, ignores a repeated delivery and completes an order.
 */
@RunWith(RobolectricTestRunner::class)
class ProcessIncomingOrderUseCaseTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var repository: IOrdersRepository
    private lateinit var useCase: ProcessIncomingOrderUseCase

    @Before
    fun startTheGraph() {
        TestFixtures.saveDemoConfiguration(app)
        repository = EntryPointAccessors.fromApplication(app, OrdersRepositoryEntryPoint::class.java).ordersRepository()
        // No entry point exposes the use case: it is the graph's own singleton, read from the
        // generated component's provider of that type.
        val component = (app as GeneratedComponentManager<*>).generatedComponent()
        val provider = component.javaClass.declaredFields.single {
            (it.genericType as? ParameterizedType)?.actualTypeArguments?.singleOrNull() == ProcessIncomingOrderUseCase::class.java
        }.apply { isAccessible = true }.get(component) as Provider<*>
        useCase = provider.get() as ProcessIncomingOrderUseCase
    }

    // Fresh line GUIDs, so no earlier test's completions apply to them.
    private val guids = mutableMapOf<String, String>()

    private fun order101() = TestFixtures.sampleOrder(101).apply {
        content!!.forEach { it.guid = guids.getOrPut(it.guid!!) { UUID.randomUUID().toString() } }
    }

    private fun process(order: MobileKitchenOrder) = runBlocking { assertTrue(useCase(order).isSuccess) }

    private fun activeLines(orderId: Int): List<String> =
        repository.receivedOrders.value.filter { it.orderId == orderId && it.status == 0 }.flatMap { it.content.orEmpty() }.map { it.itemDescription!! }.sorted()

    @Test
    fun newOrderUpdateDuplicateAndCompletion() {
        process(order101().apply { eventSequenceId = 1 })
        assertEquals(listOf("Burger", "Vegetable soup"), activeLines(101))

        val tart = UUID.randomUUID().toString()
        fun update() = order101().apply {
            eventSequenceId = 2
            content!!.add(content!![0].clone().apply { id = 5; guid = tart; itemDescription = "Lemon tart" })
        }
        process(update())
        assertEquals(listOf("Burger", "Lemon tart", "Vegetable soup"), activeLines(101))

        // A repeated delivery of the same event changes nothing.
        process(update())
        assertEquals(listOf("Burger", "Lemon tart", "Vegetable soup"), activeLines(101))

        // Completing the lines first sent leaves the added one active and archives the others once.
        process(order101().apply { eventSequenceId = 3; status = 1; timeFinished = System.currentTimeMillis() })
        assertEquals(listOf("Lemon tart"), activeLines(101))
        assertEquals(
            mapOf("Burger" to 2.0, "Vegetable soup" to 1.0),
            repository.archivedOrders.value.filter { it.orderId == 101 }.flatMap { it.content.orEmpty() }
                .associate { it.itemDescription!! to it.quantity },
        )
    }
}
