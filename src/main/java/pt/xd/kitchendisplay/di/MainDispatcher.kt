/*
 * Hilt qualifier that selects the Dispatchers.Main binding from DispatchersModule.
 */
package pt.xd.kitchendisplay.di

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class MainDispatcher
