// Stand-in for Google Fit's data classes (see Fitness.kt): step types, points, sets and buckets.
package com.google.android.gms.fitness.data

import java.util.concurrent.TimeUnit

class Field private constructor(val name: String) {
    companion object {
        @JvmField
        val FIELD_STEPS = Field("steps")
    }
}

class DataType private constructor(val name: String) {
    val fields: List<Field> = listOf(Field.FIELD_STEPS)

    override fun toString() = "DataType{$name}"

    companion object {
        @JvmField
        val TYPE_STEP_COUNT_DELTA = DataType("com.google.step_count.delta")

        @JvmField
        val TYPE_STEP_COUNT_CUMULATIVE = DataType("com.google.step_count.cumulative")

        @JvmField
        val AGGREGATE_STEP_COUNT_DELTA = DataType("com.google.step_count.delta")
    }
}

class DataSource private constructor() {
    class Builder {
        fun setAppPackageName(packageName: String) = this

        fun setDataType(dataType: DataType) = this

        fun setType(type: Int) = this

        fun build() = DataSource()
    }

    companion object {
        const val TYPE_DERIVED = 1
    }
}

class Value(private val value: Int) {
    fun asInt() = value

    override fun toString() = value.toString()
}

class DataPoint(val dataType: DataType, internal val start: Long, internal val end: Long, internal val count: Int) {
    fun getStartTime(unit: TimeUnit) = unit.convert(start, TimeUnit.MILLISECONDS)

    fun getEndTime(unit: TimeUnit) = unit.convert(end, TimeUnit.MILLISECONDS)

    fun getTimestamp(unit: TimeUnit) = unit.convert(end, TimeUnit.MILLISECONDS)

    fun getValue(field: Field) = Value(count)

    override fun toString() = "DataPoint{$count steps $start-$end}"
}

class DataSet(val dataPoints: List<DataPoint>) {
    override fun toString() = "DataSet{$dataPoints}"
}

class Bucket(private val start: Long, private val end: Long, val dataSets: List<DataSet>) {
    override fun toString() = "Bucket{$start-$end $dataSets}"
}
