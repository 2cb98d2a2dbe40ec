package app.payment

import android.util.Log
import androidx.lifecycle.MutableLiveData
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * Api Request Callback
 */
class ApiCallback(
    private val liveData: MutableLiveData<String?>,
    private val viewModel: PaymentViewModel
) : Callback {

    /**
     * Invoked when the API request fails
     */
    override fun onFailure(call: Call, e: IOException) {
        call.cancel()
        // null tells observers that the request failed.
        liveData.postValue(null)
    }

    /**
     * Invoked when the API request returns a response.
     */
    override fun onResponse(call: Call, response: Response) {
        // The body can be read only once, so it is kept for posting; only its length is logged.
        val responseString = response.body?.string()
        Log.i("API Status Code", "${response.request.url} : ${response.code}")
        Log.i("API Response", "${response.request.url} : ${responseString?.length} bytes")
        // On error, the server's "message" field is stored; bodies that fail to parse are only
        // logged.
        if (!response.isSuccessful) {
            try {
                val jsonObject = JSONObject(responseString)
                viewModel.errorMessage = jsonObject.getString("message")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // postValue is used because OkHttp calls back off the main thread; failures post null.
        liveData.postValue(
            if (response.isSuccessful) responseString else null
        )
    }

}
