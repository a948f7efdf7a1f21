/*
 * Hilt singleton module that supplies the ITextFileController for logging, pointing it at
 * errorlog.txt inside a logs directory; AppModule consumes this binding to build AppLogger.
 */
package pt.xd.xdmapi.di.module

import android.content.Context

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

import pt.xd.xdmapi.file.storage.text.ITextFileController
import pt.xd.xdmapi.file.storage.text.TextFileController

@Module
@InstallIn(SingletonComponent::class)
object StorageModule {
    @Provides
    @Singleton
    fun provideLogFileController(@ApplicationContext context: Context): ITextFileController {
        // Fall back to internal storage when external storage is unavailable
        val directory = context.getExternalFilesDir("logs") ?: context.filesDir
        // Scoped as a singleton, so every consumer shares one controller writing to one file.
        return TextFileController(
            directory,
            "errorlog.txt"
        )
    }
}
