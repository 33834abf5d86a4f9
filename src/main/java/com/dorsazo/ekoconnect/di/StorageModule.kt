/*
 * Dagger module wiring storage and networking. A MasterKey built from the AES256-GCM key spec
 * feeds the encrypted SharedPreferences, and those preferences in turn supply the base URL for the
 * Retrofit-built EkoConnectService. The hostname is read separately from the host.properties
 * asset, and the logger is the AndroidECLogger object. Because the base URL is read when the
 * service is provided, the "com.dorsazo.base_url" entry has to be written before the service is
 * requested.
 */
package com.dorsazo.ekoconnect.di

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.security.crypto.MasterKeys

import com.dorsazo.ekoconnect.network.EkoConnectService
import com.dorsazo.ekoconnect.utils.AndroidECLogger
import com.dorsazo.ekoconnect.utils.ECLogger

import dagger.Module
import dagger.Provides

import java.io.File
import java.util.Properties

import javax.inject.Named

import retrofit2.Retrofit

@Module
class StorageModule {
    /**
     * Used both to open the encrypted prefs and to build the path of the XML file that the
     * recovery path deletes.
     */
    private val sharedPrefsFile: String = "prefs"

    @Provides
    fun provideMasterKey(context: Context): MasterKey {
        return MasterKey.Builder(context)
            .setKeyGenParameterSpec(MasterKeys.AES256_GCM_SPEC)
            .build()
    }

    @Provides
    @Named("hostname")
    fun provideHostname(context: Context): String {
        val properties = Properties().apply {
            // use closes the asset stream after load, even if parsing throws.
            context.assets.open("host.properties").use {
                load(it)
            }
        }
        return properties.getProperty("host")
    }

    @EkoConnectScope
    @Provides
    fun provideLogger(): ECLogger {
        return AndroidECLogger
    }

    @Provides
    fun provideEkoConnectWebService(retrofitBuilder: Retrofit.Builder,
                                    sharedPreferences: SharedPreferences): EkoConnectService {
        // Read once per provide call, so a later change to the stored URL has no effect on a
        // service already created.
        val baseUrl: String? = sharedPreferences.getString("com.dorsazo.base_url", "")
        val retrofit=  retrofitBuilder.baseUrl(baseUrl ?: "")
            .build()
        return retrofit.create(EkoConnectService::class.java)
    }

    @EkoConnectScope
    @Provides
    fun provideEncryptedSharedPrefs(context: Context, logger: ECLogger, masterKey: MasterKey): SharedPreferences {
        try {
            return EncryptedSharedPreferences.create(
                context,
                sharedPrefsFile,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            // The prefs file can't be opened, so delete it and create a fresh one
            val f = File("${context.dataDir}/shared_prefs/${sharedPrefsFile}.xml")
            logger.error("EkoConnect", "Prefs file to be deleted: ${f.absolutePath}", e)
            f.delete()
            // This second create is outside the try, so if it fails again the exception reaches
            // the caller.
            return EncryptedSharedPreferences.create(
                context,
                sharedPrefsFile,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        }
    }

}
