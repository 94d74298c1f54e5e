// Stand-in for Google Fit's read request (see Fitness.kt): a time range, bucketed by time or not.
package com.google.android.gms.fitness.request

import com.google.android.gms.fitness.data.DataSource
import com.google.android.gms.fitness.data.DataType
import java.util.concurrent.TimeUnit

class DataReadRequest private constructor(val start: Long, val end: Long, val bucketMillis: Long) {
    class Builder {
        private var start = 0L
        private var end = 0L
        private var bucketMillis = 0L

        /**
         * Ignores its arguments, unlike Google Fit, whose builder adds these data types to the
         * request.
         */
        fun aggregate(dataType: DataType, aggregateType: DataType) = this

        fun aggregate(dataType: DataType) = this

        fun aggregate(dataSource: DataSource) = this

        fun read(dataType: DataType) = this

        fun setTimeRange(start: Long, end: Long, unit: TimeUnit) = apply {
            this.start = unit.toMillis(start)
            this.end = unit.toMillis(end)
        }

        fun bucketByTime(duration: Int, unit: TimeUnit) = apply { bucketMillis = unit.toMillis(duration.toLong()) }

        fun build() = DataReadRequest(start, end, bucketMillis)
    }
}
