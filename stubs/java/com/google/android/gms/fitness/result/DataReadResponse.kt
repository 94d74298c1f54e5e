// Stand-in for Google Fit's read response (see Fitness.kt).
package com.google.android.gms.fitness.result

import com.google.android.gms.fitness.data.Bucket
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataType

class DataReadResponse(val buckets: List<Bucket>, private val dataSet: DataSet) {
    /**
     * Any dataType gives the same set, unlike Google Fit.
     */
    fun getDataSet(dataType: DataType) = dataSet

    override fun toString() = "DataReadResponse{$buckets}"
}
