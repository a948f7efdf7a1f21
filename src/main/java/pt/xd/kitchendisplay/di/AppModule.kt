/*
 * Hilt bindings for the application-wide component: a plain Gson, a second Gson qualified by
 * OrderSyncGson, the SharedPreferences from SecurePreferences.getEncryptedPreferences, and
 * SettingsManager.
 */
package pt.xd.kitchendisplay.di

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import pt.xd.kitchendisplay.presentation.utils.SettingsManager
import pt.xd.kitchendisplay.utils.IsoDateToLongAdapter
import pt.xd.kitchendisplay.utils.SecurePreferences

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    @Provides
    @Singleton
    fun provideGson(): Gson = Gson()

    /**
     * Registered for both the primitive and the boxed Long, since Gson picks adapters by exact
     * type, so every long and Long field goes through IsoDateToLongAdapter.
     */
    @Provides
    @Singleton
    @OrderSyncGson
    fun provideOrderSyncGson(): Gson = GsonBuilder()
        .registerTypeAdapter(Long::class.javaPrimitiveType, IsoDateToLongAdapter())
        .registerTypeAdapter(Long::class.javaObjectType, IsoDateToLongAdapter())
        .create()

    @Provides
    @Singleton
    fun provideSharedPreferences(@ApplicationContext context: Context): SharedPreferences =
        SecurePreferences.getEncryptedPreferences(context)

    /**
     * Unscoped: each injection builds a new SettingsManager on the application context.
     */
    @Provides
    fun provideSettingsManager(@ApplicationContext context: Context): SettingsManager =
        SettingsManager(context)
}
