/*
 * Serializable account record: id, Type, name, Double value and a show-balance flag, with Type
 * kept from code shrinking.
 */
package ru.zenrenix.taxophone.ui.balance_detail.models

import androidx.annotation.Keep
import java.io.Serializable

data class AccountModel(
    val id: Int,
    val type: Type,
    val name: String,
    val value: Double,
    val showBalance: Boolean
) : Serializable {
    @Keep
    enum class Type {
        BUSINESS,
        PERSONAL,
        BONUS,
        FAMILY
    }
}
