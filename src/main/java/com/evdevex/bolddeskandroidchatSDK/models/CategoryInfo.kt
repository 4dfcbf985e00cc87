package com.evdevex.bolddeskandroidchatSDK.models

/**
 * Represents a knowledge base category.
 *
 * @property id The category ID.
 * @property name The category name.
 * @property description The category description, if any.
 */
data class CategoryInfo(
    val id: Int,
    val name: String,
    val description: String? = null
)
