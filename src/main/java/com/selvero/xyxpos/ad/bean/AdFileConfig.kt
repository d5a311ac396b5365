package com.selvero.xyxpos.ad.bean

/**
 * POJO/实体：adFileConfig。
 */
data class AdFileConfig(
    val size: Long,
    val duration: Int,
    val sort: Int,
    val name: String,
) {
    // Hash and text list the name first, then size, duration and sort.
    override fun hashCode(): Int {
        // Uses the same four fields that the generated equals compares, so equal configs always
        // hash alike.
        var result = name.hashCode()
        result = result * 31 + size.hashCode()
        result = result * 31 + duration.hashCode()
        result = result * 31 + sort.hashCode()
        return result
    }

    override fun toString(): String =
        "AdFileConfig(name=$name, size=$size, duration=$duration, sort=$sort)"
}
