package pt.xd.kitchendisplay.di

import javax.inject.Qualifier

/**
 * Qualifier for the [com.google.gson.Gson] instance used by the order-sync transports, kept
 * apart from the default Gson binding.
 */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class OrderSyncGson
