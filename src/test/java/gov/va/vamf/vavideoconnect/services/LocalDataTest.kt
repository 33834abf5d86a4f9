package gov.va.vamf.vavideoconnect.services

import android.app.Application
import gov.va.vamf.vavideoconnect.data.entities.SavedPeripheral
import gov.va.vamf.vavideoconnect.data.entities.VmrHistory
import gov.va.vamf.vavideoconnect.hilt.AppModule
import gov.va.vamf.vavideoconnect.utils.DataSourceStatus
import java.util.Calendar
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalDataTest {
    private val context = RuntimeEnvironment.getApplication()
    private val io = Executors.newSingleThreadExecutor()

    private fun joined(minutesAgo: Int) = Calendar.getInstance().apply { add(Calendar.MINUTE, -minutesAgo) }

    @Test
    fun roomHistoryIsSavedAndListedLatestFirst() {
        val repository = AppModule.provideVmrRepository(AppModule.provideVmrHistoryDao(AppModule.provideVmrHistoryDatabase(context)))
        io.submit {
            repository.insertVmrHistory(VmrHistory("vmr.a@va", "1111", "Dr. A", joined(30)))
            repository.insertVmrHistory(VmrHistory("vmr.b@va", "2222", "Dr. B", joined(20)))
            // Joining a room again replaces its row with the new PIN and date.
            repository.insertVmrHistory(VmrHistory("vmr.a@va", "3333", "Dr. A", joined(10)))
        }.get()

        var history: DataSourceStatus<List<VmrHistory>>? = null
        repository.getVmrHistory().observeForever { history = it }
        awaitMain { history?.data?.size == 2 }
        assertEquals(listOf("vmr.a@va" to "3333", "vmr.b@va" to "2222"), history!!.data!!.map { it.conference to it.pin })
    }

    @Test
    fun savedPeripheralsAreKeptOncePerDevice() {
        val repository = AppModule.provideSavedPeripheralRepository(
            AppModule.provideSavedPeripheralDao(AppModule.provideSavedPeripheralDatabase(context)))
        val ids = io.submit<List<Long>> {
            listOf(repository.insertSavedPeripheral(SavedPeripheral("Scale", "AA:01")),
                repository.insertSavedPeripheral(SavedPeripheral("Scale", "AA:02")),
                repository.insertSavedPeripheral(SavedPeripheral("Thermometer", "AA:03")))
                .also { repository.deleteSavedPeripheral("Thermometer") }
        }.get()
        assertEquals(-1L, ids[1])

        var saved: DataSourceStatus<List<SavedPeripheral>>? = null
        repository.getSavedPeripherals().observeForever { saved = it }
        awaitMain { saved != null }
        assertEquals(listOf(SavedPeripheral("Scale", "AA:01")), saved!!.data)
    }
}
