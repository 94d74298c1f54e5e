/*
 * Logs the contents of a Google Fit read response to Logcat under a single tag. It first gathers
 * the data sets of every bucket and prints each data point's timestamp, start and end times and
 * every field value. It then separately prints the points of the aggregated step-count data set.
 * Because it is an object that is also a function, it can be passed directly wherever a
 * (DataReadResponse) -> Unit callback is expected.
 */
package jp.selvonex.ybc_app.ui.main

import android.util.Log
import com.google.android.gms.fitness.data.DataSet
import com.google.android.gms.fitness.data.DataType
import com.google.android.gms.fitness.data.Field
import com.google.android.gms.fitness.result.DataReadResponse
import java.util.concurrent.TimeUnit

/**
 * 取得したフィットネスデータをログに出力
 */
internal object FitnessResponseLogger : (DataReadResponse) -> Unit {
    override fun invoke(dataReadResponse: DataReadResponse) {
        Log.d("addOnSuccessListener", dataReadResponse.toString())

        // Buckets are flattened into one list so the loop below walks all data sets once, however
        // the read was bucketed; with no buckets nothing is logged here.
        val dataSets = mutableListOf<DataSet>()
        val buckets = dataReadResponse.buckets
        buckets.forEach {
            dataSets.addAll(it.dataSets)
        }

        dataSets.forEach { dataSet ->
            // MEMO) 下記で全Fieldの値を取り出し
            dataSet.dataPoints.forEach { dataPoint ->
                val startTime = dataPoint.getStartTime(TimeUnit.MILLISECONDS)
                val endTime = dataPoint.getEndTime(TimeUnit.MILLISECONDS)

                // The timestamp is converted to whole days, while the start and end times stay in
                // milliseconds, so these three logged numbers use different units.
                Log.d("addOnSuccessListener", dataPoint.getTimestamp(TimeUnit.DAYS).toString())
                Log.d("addOnSuccessListener", startTime.toString())
                Log.d("addOnSuccessListener", endTime.toString())
                // Fields are taken from the point's own data type, so any data type's values are
                // printed without knowing its fields in advance.
                dataPoint.dataType.fields.forEach { field ->
                    Log.d("addOnSuccessListener", "${field.name} : v ${dataPoint.getValue(field)}")
                }
            }
        }

        // MEMO) 集計された歩数データの各データポイントをログに出力する
        val stepDataSet = dataReadResponse.getDataSet(DataType.AGGREGATE_STEP_COUNT_DELTA)
        stepDataSet.dataPoints.forEach { dataPoint ->
            val startTime = dataPoint.getStartTime(TimeUnit.MILLISECONDS)
            val endTime = dataPoint.getEndTime(TimeUnit.MILLISECONDS)

            val timestamp = dataPoint.getTimestamp(TimeUnit.DAYS)
            val value = dataPoint.getValue(Field.FIELD_STEPS)
            value.asInt()

            Log.d("addOnSuccessListener", timestamp.toString())
            Log.d("addOnSuccessListener", startTime.toString())
            Log.d("addOnSuccessListener", endTime.toString())
            Log.d("addOnSuccessListener", value.toString())
        }
    }
}
