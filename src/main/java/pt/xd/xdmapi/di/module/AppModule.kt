package pt.xd.xdmapi.di.module

import android.content.Context

import dagger.Module
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Singleton

import pt.xd.xdmapi.AppLogger
import pt.xd.xdmapi.file.storage.text.ITextFileController

@Module
object AppModule {
    /**
     * One AppLogger per component, writing through the shared ITextFileController provided by
     * StorageModule.
     */
    @Provides
    @Singleton
    fun provideAppLogger(textFileController: ITextFileController, @ApplicationContext context: Context): AppLogger {
        return AppLogger(
            textFileController,
            context
        )
    }
}
