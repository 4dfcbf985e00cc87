package com.evdevex.bolddeskandroidchatSDK.models

import com.google.gson.annotations.SerializedName

/**
 *   Represents the category of the ticket being created. For example, **Accounts**, **Billing**,
 *              and **Technical support** are available category options.
 *
 * @property id Gets or sets the unique identifier for the category reference.
 * @property name Gets or sets the name of the category or group to which the ticket will be assigned.
 */
data class CategoryReference(
    @SerializedName("id")
    val id: Int?,
    @SerializedName("name")
    val name: String?
)
