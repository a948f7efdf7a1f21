/*
 * Hilt module for the singleton component that supplies one shared AppLogger, built from the
 * injected ITextFileController and the application context, so every injection point receives the
 * same instance.
 */
package pt.xd.xdmapi.di.module

import android.content.Context

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.file.storage.text.ITextFileController

@Module
@InstallIn(SingletonComponent::class)
object AppModule {
    @Provides
    @Singleton
    fun provideAppLogger(textFileController: ITextFileController, @ApplicationContext context: Context): AppLogger {
        return AppLogger(
            textFileController,
            context
        )
    }
}
