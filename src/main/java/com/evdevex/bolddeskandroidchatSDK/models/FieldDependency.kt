/*
 * Holds one dependency between a parent and child field, with its mappings and the option lists
 * for each side.
 */
package com.evdevex.bolddeskandroidchatSDK.models

data class FieldDependency(
    val fieldDependencyId: Int,
    val parentField: DepFieldInfo,
    val childField: DepFieldInfo,
    val dependencyMapping: List<DependencyMapping>,
    val parentOptions: List<DynamicDropdownOption>,
    val childOptions: List<DynamicDropdownOption>
)
