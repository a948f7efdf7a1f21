/*
 * Holds the outcome of one external mobile payment as an immutable parcelable value. It can be
 * passed between Android components in an Intent or Bundle.
 */
package pt.xd.xdmapi.entities

import android.os.Parcelable
import java.util.UUID
import kotlinx.parcelize.Parcelize
import pt.xd.xdmapi.utils.DateUtils

/**
 * Defaults are evaluated on each construction, so every new instance gets a fresh guid and the
 * current UTC timestamp. A data-class copy() keeps the existing guid and completedAt unless new
 * ones are passed.
 */
@Parcelize
data class MobileExternalPaymentDetail(
    val total: Double,
    val mobilePaymentType: MobilePaymentType,
    val guid: UUID = UUID.randomUUID(),
    val transactionId: String? = null,
    val authorizationCode: String? = null,
    val cardBrandName: String? = null,
    val merchantDocumentNumber: String? = null,
    val acquirerPaymentMethod: String? = null,
    val acquirerDocumentNumber: String? = null,
    val acquirerName: String? = null,
    val terminalId: String? = null,
    val instalment: Int = 1,
    val completedAt: String = DateUtils.getCurrentUtcTimestamp()) : Parcelable
