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
    /**
     * As a function object it can be passed wherever a (DataReadResponse) -> Unit is expected.
     */
    override fun invoke(dataReadResponse: DataReadResponse) {
        Log.d("addOnSuccessListener", dataReadResponse.toString())

        // Every bucket's data sets are flattened into one list so all points are logged in one
        // pass; with no buckets nothing is logged here.
        val dss = mutableListOf<DataSet>()
        val db = dataReadResponse.buckets
        db.forEach {
            val ds = it.dataSets
            dss.addAll(ds)
        }

        dss.forEach { ds2 ->
            // MEMO) 下記で全Fieldの値を取り出し
            ds2.dataPoints.forEach { dp2 ->
                val startTime = dp2.getStartTime(TimeUnit.MILLISECONDS)
                val endTime = dp2.getEndTime(TimeUnit.MILLISECONDS)

                // The DAYS unit truncates to whole days since the epoch, e.g. 90,000,000 ms logs
                // 1.
                Log.d("addOnSuccessListener", dp2.getTimestamp(TimeUnit.DAYS).toString())
                Log.d("addOnSuccessListener", startTime.toString())
                Log.d("addOnSuccessListener", endTime.toString())
                dp2.dataType.fields.forEach { field ->
                    Log.d("addOnSuccessListener", "${field.name} : v ${dp2.getValue(field)}")
                }
            }
        }

        // MEMO) 集計された歩数データの各データポイントをログに出力する
        val ds2 = dataReadResponse.getDataSet(DataType.AGGREGATE_STEP_COUNT_DELTA)
        // This data set is read from the response itself, apart from the bucket data sets above;
        // with no points this logs nothing.
        ds2.dataPoints.forEach { dp2 ->
            val startTime = dp2.getStartTime(TimeUnit.MILLISECONDS)
            val endTime = dp2.getEndTime(TimeUnit.MILLISECONDS)

            val timestamp = dp2.getTimestamp(TimeUnit.DAYS)
            val value = dp2.getValue(Field.FIELD_STEPS)
            value.asInt()

            Log.d("addOnSuccessListener", timestamp.toString())
            Log.d("addOnSuccessListener", startTime.toString())
            Log.d("addOnSuccessListener", endTime.toString())
            Log.d("addOnSuccessListener", value.toString())
        }
    }
}
