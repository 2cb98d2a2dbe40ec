/*
 * Holds the state of one checkout and sends each gateway call as an OkHttp request through
 * executeRequest, which hands back a MutableLiveData that the callback fills later. Request bodies
 * are built as org.json objects from order, personalDetails, merchantDetailsJson, amountDetails,
 * serviceJson and invoiceJson. Many calls also sign a plain concatenation of key values with
 * RsaSigner, using a key that fetchCredentials stored in AppConfig. authentication.environment
 * equal to "live" selects the production hosts, and any other value selects the UAT hosts. Steps
 * depend on each other through shared fields: fetchCredentials sets the keys and client id,
 * createPaymentLink or initiatePwePayment sets transactionReference, and createPayPalOrder sets
 * payPalOrderId, so each must run before the calls that read them.
 */
package app.payment

import android.app.Application
import android.os.Build
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.card.RsaSigner
import app.model.Authentication
import app.model.Country
import app.model.MobileMoneyDetails
import app.model.PersonalDetails
import app.model.PweDetails
import io.prirelin.models.Order
import java.io.ByteArrayInputStream
import java.io.IOException
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.CertificatePinner
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import okio.ByteString.Companion.decodeBase64
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * Several methods attach observeForever to the LiveData that executeRequest returns, and LiveData
 * only allows that on the main thread, so every method that does so must be called from the main
 * thread.
 */
class PaymentViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Starts as a client with timeouts only. requestCertificate replaces it with a client that
     * pins certificates, and each later request uses whichever client is here when it is built.
     */
    private var httpClient: OkHttpClient? = null
    /**
     * Index 0 is the "Country" entry added in init, so fetched countries start at index 1.
     * fetchCountries fills this list when no channel is given.
     */
    val countries = ArrayList<Country>()
    /**
     * Same layout as countries, with the same leading "Country" entry, but fetchCountries fills it
     * when a channel code is passed.
     */
    val channelCountries = ArrayList<Country>()
    var channelServices: List<Any?>? = null
    var selectedIndex = 0
    /**
     * Must be assigned before almost any request is built: its merchantCode, currency, amount and
     * orderReference go into URLs, bodies and signature strings, and reading it unassigned throws.
     */
    lateinit var order: Order
    lateinit var authentication: Authentication
    /**
     * Expected to hold the getMerchantDetails response. Callers read data.merchantId,
     * data.orderInfo.currency and data.serviceConfiguration.cardConfig from it, and the !!
     * accesses throw while it is null.
     */
    var merchantDetailsJson: JSONObject? = null
    /**
     * Read for actualAmount, amount, charge and chargeBearer by createInvoice, createPayPalOrder,
     * initiatePwePayment and submitPaymentUpdate.
     */
    var amountDetails: JSONObject? = null
    lateinit var personalDetails: PersonalDetails
    /**
     * Sent as the channel code. submitPaymentUpdate compares it with "CARD" and "PWE" to decide
     * whether to add card info and how to report a failed update.
     */
    var paymentMethod = ""
    lateinit var mobileMoneyDetails: MobileMoneyDetails
    lateinit var pweDetails: PweDetails
    var isRecurring: Boolean = false
    private var cardDetails: JSONObject? = null
    lateinit var forexRateJson: JSONObject
    lateinit var servicesJson: JSONObject
    /**
     * Its id feeds initiateCharge and its code feeds createInvoice and submitPaymentUpdate. Those
     * calls throw if it has not been assigned.
     */
    lateinit var serviceJson: JSONObject
    /**
     * Holds the createInvoice response. The first element of data.invoice supplies invoiceNo,
     * faceValue, chargeValue, amountDue and currency to the mobile money, PWE and payment update
     * calls.
     */
    lateinit var invoiceJson: JSONObject
    /**
     * Written by createPaymentLink and initiatePwePayment. It is then read by createPayment,
     * getTransactionStatus, regenerateOtp, makePwePayment and submitPaymentUpdate, so one of the
     * two writers must run first in each flow.
     */
    var transactionReference: String? = null
    /**
     * Set only from a successful createPayPalOrder response. queryPayPalOrderStatus and
     * capturePayPalOrder append it to their URLs and throw if it was never set.
     */
    lateinit var payPalOrderId: String
    /**
     * Set only when the payment update reports success. Formatted in UTC as
     * yyyy-MM-dd'T'HH:mm:ss'Z', for example 2024-01-31T09:05:00Z.
     */
    var transactionDate: String? = null
    /**
     * Filled with the response message when a status query or capture does not reach the expected
     * status. It stays null if the body could not be parsed or had no message.
     */
    var errorMessage: String? = null

    init {
        // All three timeouts are 20 seconds. requestCertificate later builds a client with the
        // same timeouts plus a pinner.
        httpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS).build()

        // Both lists start with one placeholder entry whose code is "country" and whose name is
        // "Country", so an index of 0 means nothing has been chosen yet.
        countries.add(Country("country", "", "Country", ""))
        channelCountries.add(Country("country", "", "Country", ""))
    }

    /**
     * Asks the gateway to void a card transaction. The merchant credentials come from cardConfig,
     * and the transaction and order ids come from value.data. The callback always sets live to
     * false, so the caller sees the payment as failed whatever the void response says.
     */
    private fun voidPayment(value: JSONObject?, live: MutableLiveData<Boolean>) {
        val mediaType = "application/json".toMediaType()

        val jd = JSONObject()
        // getJSONObject throws if data is missing, but the opt calls return null and the next line
        // then throws on cardConfig, so merchantDetailsJson must contain the full path.
        val cardConfig =
            merchantDetailsJson!!.getJSONObject("data").optJSONObject("serviceConfiguration").optJSONObject("cardConfig")
        jd.put("merchantMID", cardConfig.optString("merchantCategoryId"))
        jd.put("merchantKey", cardConfig.optString("merchantCategoryIdPass"))

        val jt = JSONObject()
        // When value is null, as in the call from submitPaymentUpdate, paymentData is null.
        // Android's JSONObject.put drops a key whose value is null, so the transaction object then
        // carries only merchantNote.
        val paymentData = value?.optJSONObject("data")
        jt.put("transactionId", paymentData?.optString("transactionID"))
        jt.put("orderId", paymentData?.optString("orderID"))
        jt.put("merchantNote", "void transaction")

        jd.put("transaction", jt)
        val body = jd.toString().toRequestBody(mediaType)

        // Same environment switch as elsewhere: exactly "live" goes to the production host, and
        // anything else goes to UAT.
        val url = if (authentication.environment == "live") "https://api.gateway.example/mpgs/api/v3/voidPayment"
        else "https://uat.gateway.example/mpgs/api/v3/voidPayment"

        // The response body is not inspected. Any value arriving on the returned LiveData simply
        // marks the original payment as failed through live.
        executeRequest(
            Request.Builder().url(url)
                .post(body)
                .header("Authorization", "Bearer ${authentication.accessToken}")
                .header("Client-ID", AppConfig.clientId)
                .header("signature", "1234567890").build()
        ).observeForever { live.value = false }
    }

    /**
     * Sends request asynchronously on httpClient and returns a fresh LiveData that ApiCallback
     * fills with the result. Callers here cast that value to String and parse it as JSON. The body
     * is copied into an okio Buffer only so its size can be logged.
     */
    private fun executeRequest(request: Request): MutableLiveData<String?> {
        val live: MutableLiveData<String?> = MutableLiveData()
        // Writing a RequestBody into a Buffer does not consume it for the real call. If the write
        // fails, the size is logged as 0 and the request still goes out.
        val bodyText = try {
            val buffer = Buffer()
            request.body?.writeTo(buffer)
            buffer.readUtf8()
        } catch (ignored: IOException) {
            ""
        }
        Log.i("API Request", "${request.url} : ${bodyText.length} bytes")

        // Enqueue returns at once, so the LiveData has no value yet when it is returned, and
        // observers run only after the callback sets it.
        httpClient?.newCall(request)?.enqueue(ApiCallback(live, this))
        return live
    }

    /**
     * Fetches a certificate, turns its public key into a SHA-256 pin for the gateway's subdomains,
     * and swaps httpClient for a pinning client. It posts true on success and false if any step
     * throws.
     */
    fun requestCertificate(): MutableLiveData<Boolean> {
        val live = MutableLiveData<Boolean>()
        executeRequest(
            Request.Builder()
                .url("https://api-dev.certs.example/certificate/fpcsdk").build()
        ).observeForever {
            try {

                // Expects a JSON body with a "certificate" field holding base64 text of the
                // certificate. A missing field, invalid base64 or a parse failure ends in the
                // catch block.
                val response = JSONObject(it as String).getString("certificate")
                val cert = response.decodeBase64()?.toByteArray()

                val stream = ByteArrayInputStream(cert!!)
                val certificate =
                    CertificateFactory.getInstance("X509").generateCertificate(stream)
                val publicKey = certificate.publicKey.encoded

                // The pin is the base64 of the SHA-256 of the encoded public key, in the
                // "sha256/<base64>" form that CertificatePinner expects.
                val sha256 = publicKey.toByteString().sha256().base64()

                // The pin is built from the fetched certificate and installed on the client
                val certificatePinner =
                    CertificatePinner.Builder().add("*.gateway.example", "sha256/$sha256").build()

                // Only requests built after this assignment use the pinning client. Calls already
                // enqueued stay on the earlier client.
                httpClient =
                    OkHttpClient.Builder().certificatePinner(certificatePinner).connectTimeout(20,
                        TimeUnit.SECONDS
                    )
                        .readTimeout(20, TimeUnit.SECONDS).writeTimeout(20,
                            TimeUnit.SECONDS
                        ).build()

                // postValue is used because the observer runs on the main thread here as well, and
                // postValue also works when called from other threads.
                live.postValue(true)
            } catch (ignored: Exception) {
                live.postValue(false)
            }
        }
        return live
    }

    /**
     * True once requestCertificate has put the client that pins the gateway's certificate in place.
     */
    fun checkAuthentication(): MutableLiveData<Boolean> =
        MutableLiveData(httpClient?.certificatePinner?.pins?.isNotEmpty() == true)

    /**
     * Lets callers check before calling methods that read invoiceJson, because reading an
     * unassigned lateinit property throws UninitializedPropertyAccessException.
     */
    fun isInvoiceInitialized(): Boolean = this::invoiceJson.isInitialized

    /**
     * Fetches the signing key and SDK client id for the current environment and stores them in
     * AppConfig. It posts true only when the response has status true and every required field is
     * present.
     */
    fun fetchCredentials(): MutableLiveData<Boolean> {
        val live = MutableLiveData<Boolean>()
        val url: String
        // AppConfig.clientId is set before the request so that the Client-ID header has a value.
        // It is overwritten with sdkClientId on success.
        if (authentication.environment == "live") {
            url = "https://api.gateway.example/authentication/api/v3/sdk/credentials"
            AppConfig.clientId = "YOUR_LIVE_CLIENT_ID"
        } else {
            url = "https://uat.gateway.example/authentication/api/v3/sdk/credentials"
            AppConfig.clientId = "YOUR_UAT_CLIENT_ID"
        }
        executeRequest(
            Request.Builder().url(url)
                .header("Authorization", "Bearer ${authentication.accessToken}")
                .header("signature", authentication.email!!)
                .header("Client-ID", AppConfig.clientId).build()
        ).observeForever {
            try {
                val response = JSONObject(it as String)
                // getBoolean throws when status is missing or not a boolean, so such bodies end in
                // the catch block and post false.
                if (response.getBoolean("status")) {
                    val data = response.getJSONObject("data")
                    // The paypal and partner values are read, and getString throws if any is
                    // missing, but they are not stored. A response lacking them therefore posts
                    // false.
                    val paypalUsername = data.getString("paypalUsername")
                    val paypalPassword = data.getString("paypalPassword")

                    val encryptionKey = data.getString("encryptionKey")
                    val signaturePrivateKey = data.getString("signaturePrivateKey")

                    val paypalPartnerId = data.getString("paypalPartnerId")
                    val sdkClientId = data.getString("sdkClientId")

                    // Both the live and sandbox key slots receive the same signaturePrivateKey.
                    // Every later signing call reads whichever slot matches the environment, so
                    // either one yields this key.
                    AppConfig.encryptionKey = encryptionKey
                    AppConfig.liveSignatureKey = signaturePrivateKey
                    AppConfig.sandboxSignatureKey = signaturePrivateKey
                    AppConfig.clientId = sdkClientId

                    live.postValue(true)
                } else live.postValue(false)
            } catch (ignored: Exception) {
                live.postValue(false)
            }
        }

        return live
    }

    /**
     * Returns the raw merchant details response. The caller is expected to parse it and store it
     * in merchantDetailsJson, which later calls read.
     */
    fun getMerchantDetails(): MutableLiveData<String?> {
        val url: String =
            if (authentication.environment == "live") "https://api.gateway.example/checkout/api/v2/merchant/getMerchantDetails?"
            else "https://uat.gateway.example/checkout/api/v2/merchant/getMerchantDetails?"
        // The base URL already ends with "?", so the query string is appended directly, for
        // example merchantCode=M1&currency=KES.
        return executeRequest(
            Request.Builder()
                .url(url + "merchantCode=${order.merchantCode}&currency=${order.currency}")
                .header("Authorization", "Bearer ${authentication.accessToken}")
                .header("signature", authentication.email!!)
                .header("Client-ID", AppConfig.clientId).build()
        )
    }

    /**
     * Lists the services of the selected channel (paymentMethod) for a country. A null countryCode
     * falls back to personalDetails.countryCode, which must then be assigned.
     */
    fun fetchChannelServices(countryCode: String?): MutableLiveData<String?> {
        val url: String =
            if (authentication.environment == "live") "https://api.gateway.example/checkout/api/v2/merchant/getChannelServices?merchantCode="
            else "https://uat.gateway.example/checkout/api/v2/merchant/getChannelServices?merchantCode="
        return executeRequest(
            Request.Builder()
                .url(url + "${order.merchantCode}&channelCode=$paymentMethod&countryCode=${countryCode ?: personalDetails.countryCode}")
                .header("Authorization", "Bearer ${authentication.accessToken}")
                .header("Client-ID", AppConfig.clientId)
                .header("signature", "6567565565")
                .build()
        )
    }

    /**
     * Posts the order amount with the two currencies and returns the raw conversion response.
     * initiateCharge reads convertedAmount and toCurrency from such a response.
     */
    fun fetchForexRate(fromCurrency: String, toCurrency: String): MutableLiveData<String?> {
        val mediaType = "application/json".toMediaType()
        val jd = JSONObject()
        jd.put("fromCurrency", fromCurrency)
        jd.put("fromAmount", order.amount)
        jd.put("toCurrency", toCurrency)
        val body = jd.toString().toRequestBody(mediaType)


        val url = if (authentication.environment == "live")
            "https://api.gateway.example/checkout/api/v2/calculate/forex-rate"
        else "https://uat.gateway.example/checkout/api/v2/calculate/forex-rate"

        return executeRequest(
            Request.Builder()
                .url(url)
                .post(body)
                .header("Authorization", "Bearer ${authentication.accessToken}")
                .header("Client-ID", AppConfig.clientId)
                .header("signature", "1234567890")
                .build()
        )
    }

    /**
     * Requests a TXN debit charge for the selected service and signs merchantId, amount, serviceId
     * and currency joined with no separators. A forex response, if given, supplies the converted
     * amount and currency.
     */
    fun initiateCharge(response: JSONObject?): MutableLiveData<String?> {
        val mediaType = "application/json".toMediaType()
        val jd = JSONObject()

        val merchantId = merchantDetailsJson!!.optJSONObject("data").optString("merchantId")
        // optString returns "" for a missing key, not null, so the fallbacks to order.amount and
        // the merchant's currency apply only when response itself is null.
        val amount =
            (if (response != null) response.optJSONObject("data").optString("convertedAmount") else null)
                ?: order.amount
        val currency = (if (response != null) response.optJSONObject("data").optString("toCurrency") else null)
            ?: merchantDetailsJson!!.optJSONObject("data").optJSONObject("orderInfo")
                .optString("currency")
        val serviceId = serviceJson.optString("id")

        jd.put("merchant_id", merchantId)
        jd.put("amount", amount)
        jd.put("charge_type", "TXN")
        jd.put("service_id", serviceId)
        jd.put("debit_credit", "DR")
        jd.put("currency", currency)

        val body = jd.toString().toRequestBody(mediaType)
        // The key is parsed from AppConfig on every call, so fetchCredentials must have filled it
        // first.
        val privateKey: PrivateKey = if (authentication.environment == "live") {
            RsaSigner.parsePrivateKey(AppConfig.liveSignatureKey)
        } else {
            RsaSigner.parsePrivateKey(AppConfig.sandboxSignatureKey)
        }

        // For example, merchantId "12", amount "100", serviceId "7" and currency "KES" give the
        // signed text "121007KES". The server has to rebuild it in the same order.
        val sigStr =
            "${merchantId}${amount}${serviceId}${currency}"
        val signature = RsaSigner.sign(sigStr, privateKey)

        Log.i("SIGNATURE STR --> ", sigStr)
        Log.i("SIGNATURE --> ", signature)

        val url = if (authentication.environment == "live")
            "https://api.gateway.example/payment-update/billing/apis/v2/charging/charge"
        else "https://uat.gateway.example/payment-update/billing/apis/v2/charging/charge"
        return executeRequest(
            Request.Builder()
                .url(url)
                .post(body)
                .header("Authorization", "Bearer ${authentication.accessToken}")
                .header("Client-ID", AppConfig.clientId)
                .header("signature", signature)
                .build()
        )
    }

    /**
     * Creates an invoice from the order, the customer's personal details and the chosen amounts,
     * and signs merchantCode, orderReference, actualAmount, amount, charge and currency in that
     * order. The caller stores the response in invoiceJson.
     */
    fun createInvoice(currency: String, forexRate: String): MutableLiveData<String?> {
        val mediaType = "application/json".toMediaType()
        val jd = JSONObject()
        jd.put("merchantCode", order.merchantCode)
        jd.put("source", "SDK_ANDROID")

        val jc = JSONObject()
        // Built from the order's names with one space between them, for example "Jane Doe".
        jc.put("customerName", "${order.customerFirstName} ${order.customerLastName}")
        jc.put("customerPhoneNumber", personalDetails.phoneNo)
        jc.put("emailAddress", personalDetails.email)

        val jbi = JSONObject()
        jbi.put("city", personalDetails.country)
        jbi.put("country", personalDetails.countryAlpha2Code)
        jbi.put("postalcodeZip", personalDetails.zipCode)
        jbi.put("firstAddress", personalDetails.addressLine1)

        jc.put("billingInfo", jbi)

        jd.put("customer", jc)

        val jo = JSONObject()
        jo.put("orderReference", order.orderReference)
        jo.put("orderDescription", order.productDescription)

        val jop = JSONObject()
        // The order period is always sent with empty start and end strings.
        jop.put("start", "")
        jop.put("end", "")

        jo.put("orderPeriod", jop)
        // getJSONObject and getString throw JSONException if orderInfo or its currency is missing,
        // unlike the opt calls used elsewhere.
        jo.put(
            "orderInitialCurrency",
            merchantDetailsJson!!.getJSONObject("data").getJSONObject("orderInfo")
                .getString("currency")
        )
        jo.put("orderInitialAmount", order.amount)
        // amountDetails must not be null here, since each !! throws if it is. Missing keys become
        // empty strings.
        jo.put("amountDue", amountDetails!!.optString("actualAmount"))
        jo.put("faceValue", amountDetails!!.optString("amount"))
        jo.put("chargeValue", amountDetails!!.optString("charge"))
        jo.put("currency", currency)
        jo.put("forexRate", forexRate)
        jo.put("chargeBearer", amountDetails!!.optString("chargeBearer"))
        jo.put("channel", paymentMethod)
        jo.put("serviceCode", serviceJson.optString("code"))

        jd.put("order", jo)
        jd.put("clientId", "")

        val body = jd.toString().toRequestBody(mediaType)
        val privateKey: PrivateKey = if (authentication.environment == "live") {
            RsaSigner.parsePrivateKey(AppConfig.liveSignatureKey)
        } else {
            RsaSigner.parsePrivateKey(AppConfig.sandboxSignatureKey)
        }

        // For example, merchantCode "M1", orderReference "R9", actualAmount "105", amount "100",
        // charge "5" and currency "KES" give "M1R91051005KES".
        val sigStr =
            "${order.merchantCode}${order.orderReference}" +
                    "${amountDetails!!.optString("actualAmount")}${amountDetails!!.optString("amount")}${
                        amountDetails!!.optString(
                            "charge"
                        )
                    }" +
                    currency
        Log.d("invoice", sigStr)
        val signature = RsaSigner.sign(sigStr, privateKey)

        val url = if (authentication.environment == "live")
            "https://api.gateway.example/checkout/api/v2/invoice/create"
        else "https://uat.gateway.example/checkout/api/v2/invoice/create"
        return executeRequest(
            Request.Builder()
                .url(url)
                .post(body)
                .header("Authorization", "Bearer ${authentication.accessToken}")
                .header("Client-ID", AppConfig.clientId)
                .header("signature", signature)
                .build()
        )
    }

    /**
     * Loads country entries and appends them to channelCountries when channel is given, otherwise
     * to countries. It then posts that same list, so observers receive the shared ArrayList
     * itself.
     */
    fun fetchCountries(channel: String?): MutableLiveData<List<Country>> {
        val live = MutableLiveData<List<Country>>()
        val channelCountriesUrl: String =
            if (authentication.environment == "live")
                "https://api.gateway.example/checkout/api/v2/channel/countries?channel="
            else "https://uat.gateway.example/checkout/api/v2/channel/countries?channel="

        val allCountriesUrl: String =
            if (authentication.environment == "live")
                "https://api.gateway.example/checkout/api/v2/getAllCountries"
            else "https://uat.gateway.example/checkout/api/v2/getAllCountries"
        executeRequest(
            Request.Builder()
                .url(if (channel == null) allCountriesUrl else channelCountriesUrl + channel)
                .header("Authorization", "Bearer ${authentication.accessToken}")
                .header("Client-ID", AppConfig.clientId)
                .header("signature", "1234567890").build()
        ).observeForever {
            // Entries are appended to the existing list, so calling this again adds the fetched
            // entries after those already present.
            val list = if (channel != null) channelCountries else countries
            try {
                // Channel countries are keyed by "code", and the full list by "alpha3Code". Both
                // read alpha2Code, name and areaCode.
                val key = if (channel != null) "code" else "alpha3Code"
                val data = JSONObject(it as String).getJSONObject("data")
                val content = data.getJSONArray("content")
                for (i in 0 until content.length()) {
                    val jo = content.getJSONObject(i)
                    val item = jo.optString(key)
                    val altCode = jo.optString("alpha2Code")
                    val name = jo.getString("name")
                    val areaCode = jo.optString("areaCode")
                    // getString("name") throws for an entry without a name. The loop stops there
                    // and keeps the entries added before it.
                    list.add(Country(item, altCode, name, areaCode))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Posted even after an exception, so observers always get the list, holding at least
            // the placeholder entry.
            live.postValue(list)
        }

        return live
    }

    /**
     * Sends a mobile money push for the first invoice. It signs the reference, invoice number,
     * merchant id, phone number, face value, charge, amount due, order reference and telco joined
     * in that order. It sets true only when the response status is true.
     */
    fun requestMobileMoneyPayment(): MutableLiveData<Boolean> {
        val live = MutableLiveData<Boolean>()
        val mediaType = "application/json".toMediaType()

        // Requires invoiceJson to be assigned and to contain at least one invoice.
        // getJSONObject(0) throws on an empty array.
        val invoice = invoiceJson.optJSONObject("data").optJSONArray("invoice").getJSONObject(0)

        val jd = JSONObject()

        val invoiceNo = invoice.optString("invoiceNo")
        // Appends whole epoch seconds, for example invoice "INV1" at 1700000000123 ms gives
        // "INV11700000000". Two calls in the same second would give the same reference.
        val trxRef = invoiceNo + (System.currentTimeMillis() / 1000)

        jd.put("transactionReference", trxRef)
        jd.put("orderRef", order.orderReference)
        jd.put("invoiceNumber", invoiceNo)
        jd.put("merchantId", merchantDetailsJson!!.optJSONObject("data").optString("merchantId"))
        jd.put("msisdn", mobileMoneyDetails.phoneNo)
        jd.put("phoneNumber", mobileMoneyDetails.phoneNo)
        jd.put("amount", invoice.optString("faceValue"))
        jd.put("charge", invoice.optString("chargeValue"))
        jd.put("actualAmount", invoice.optString("amountDue"))
        jd.put("remarks", order.extraInformation)
        jd.put("operator", mobileMoneyDetails.telco)
        val body = jd.toString().toRequestBody(mediaType)
        val privateKey: PrivateKey = if (authentication.environment == "live") {
            RsaSigner.parsePrivateKey(AppConfig.liveSignatureKey)
        } else {
            RsaSigner.parsePrivateKey(AppConfig.sandboxSignatureKey)
        }

        val sigStr =
            trxRef + invoiceNo + merchantDetailsJson!!.optJSONObject("data").optString("merchantId") +
                    "${mobileMoneyDetails.phoneNo}${invoice.optString("faceValue")}${invoice.optString("chargeValue")}${
                        invoice.optString(
                            "amountDue"
                        )
                    }${order.orderReference}${mobileMoneyDetails.telco}"
        val signature = RsaSigner.sign(sigStr, privateKey)

        // Only "MPESA_KE" and "EQUITEL_KE" are mapped to endpoints, choosing the STK push or USSD
        // push path.
        val url = when (mobileMoneyDetails.telco) {
            "MPESA_KE" -> if (authentication.environment == "live") "https://api.gateway.example/mobile-wallets/mobile-wallets/apis/stk/push"
            else "https://uat.gateway.example/mobile-wallets/mobile-wallets/apis/stk/push"
            "EQUITEL_KE" -> if (authentication.environment == "live") "https://api.gateway.example/mobile-wallets/mobile-wallets/apis/ussd/push/omni"
            else "https://uat.gateway.example/mobile-wallets/mobile-wallets/apis/ussd/push/omni"
            else -> ""
        }

        executeRequest(
            Request.Builder()
                .url(url)
                .post(body)
                .header("Authorization", "Bearer ${authentication.accessToken}")
                .header("Client-ID", AppConfig.clientId)
                .header("signature", signature)
                .build()
        ).observeForever {
            // Uses setValue, which works because the observer runs on the main thread.
            try {
                val response = JSONObject(it as String)
                live.value = response.getBoolean("status")
            } catch (e: Exception) {
                e.printStackTrace()
                live.value = false
            }
        }

        return live
    }

    /**
     * Queries status by orderReference appended to the URL path, and returns the raw response.
     */
    fun queryTransactionStatus(): MutableLiveData<String?> {
        val url = if (authentication.environment == "live")
            "https://api.gateway.example/checkout/api/v2/payment/transaction_query/"
        else "https://uat.gateway.example/checkout/api/v2/payment/transaction_query/"
        return executeRequest(
            Request.Builder()
                .url(url + order.orderReference)
                .header("Authorization", "Bearer ${authentication.accessToken}")
                .header("Client-ID", AppConfig.clientId)
                .header("signature", "1234567890").build()
        )
    }

    /**
     * Creates an order for the first invoice with a fixed USD currency and signs invoiceNo
     * followed by orderReference. The id from the response is stored in payPalOrderId and also
     * posted, with null posted on any failure.
     */
    fun createPayPalOrder(): MutableLiveData<String?> {
        val mediaType = "application/json".toMediaType()
        val jd = JSONObject()
        jd.put("returnUrl", "prirelin://return")
        jd.put("cancelUrl", "prirelin://return")
        // Both return URLs point at the app's own scheme, so the external approval page can hand
        // control back to the app.
        jd.put("invoiceNo", invoiceJson.optJSONObject("data").optJSONArray("invoice").getJSONObject(0).optString("invoiceNo"))
        jd.put("orderReference", order.orderReference)

        val ja = JSONArray()

        val ju = JSONObject()
        ju.put("reference", order.orderReference)
        ju.put("currencyCode", "USD")
        ju.put("payeeMerchantId", "")
        ju.put("merchantCode", order.merchantCode)
        // If amountDetails is null these are null, and put then leaves grossAmount and
        // chargeAmount out of the unit.
        ju.put("grossAmount", amountDetails?.optString("actualAmount"))
        ju.put("chargeAmount", amountDetails?.optString("charge"))
        ja.put(ju)
        jd.put("purchaseUnits", ja)

        val body = jd.toString().toRequestBody(mediaType)

        val privateKey: PrivateKey = if (authentication.environment == "live") {
            RsaSigner.parsePrivateKey(AppConfig.liveSignatureKey)
        } else {
            RsaSigner.parsePrivateKey(AppConfig.sandboxSignatureKey)
        }

        val url: String = if (authentication.environment == "live")
            "https://api.gateway.example/checkout/api/v2/payments/paypal/createOrder"
        else "https://uat.gateway.example/checkout/api/v2/payments/paypal/createOrder"

        // For example, invoiceNo "INV1" and orderReference "R9" give "INV1R9".
        val sigStr =
            invoiceJson.optJSONObject("data").optJSONArray("invoice").getJSONObject(0).optString("invoiceNo") +
                    order.orderReference
        val signature = RsaSigner.sign(sigStr, privateKey)

        val request = Request.Builder()
            .url(url)
            .post(body)
            .header("Authorization", "Bearer ${authentication.accessToken}")
            .header("Client-ID", AppConfig.clientId)
            .header("signature", signature)
            .build()

        val live = MutableLiveData<String?>()

        executeRequest(request).observeForever {
            try {
                val resp = JSONObject(it as String).getJSONObject("data")
                // Stored before it is posted, so an observer that reacts by calling
                // queryPayPalOrderStatus already sees the new id.
                payPalOrderId = resp.getString("id")
                live.value = payPalOrderId
            } catch (e: Exception) {
                e.printStackTrace()
                live.value = null
            }
        }
        return live
    }

    /**
     * Sets true only when data.status is exactly "APPROVED". Any other status, or a body that
     * cannot be parsed, sets false and records the message in errorMessage.
     */
    fun queryPayPalOrderStatus(): MutableLiveData<Boolean> {
        val url = if (authentication.environment == "live")
            "https://api.gateway.example/checkout/api/v2/payments/paypal/queryOrderStatus/"
        else "https://uat.gateway.example/checkout/api/v2/payments/paypal/queryOrderStatus/"
        val request = Request.Builder()
            .url(url + payPalOrderId)
            .header("Authorization", "Bearer ${authentication.accessToken}")
            .header("Client-ID", AppConfig.clientId)
            .header("signature", "1234567890")
            .build()

        val live = MutableLiveData<Boolean>()
        executeRequest(request).observeForever {
            val response = try {
                JSONObject(it as String)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            // A null response, a missing data object or another status all fall through to false,
            // because the safe calls end as null, which is not equal to "APPROVED".
            if (response?.optJSONObject("data")?.optString("status") == "APPROVED") {
                live.value = true
            } else {
                // optString with a null fallback yields null rather than "" when message is
                // absent.
                errorMessage = response?.optString("message", null)
                live.value = false
            }
        }

        return live
    }

    /**
     * Captures the approved order named by payPalOrderId and sets true only when data.status is
     * "COMPLETED". Otherwise it stores the message in errorMessage.
     */
    fun capturePayPalOrder(): MutableLiveData<Boolean> {
        val mediaType = "application/json".toMediaType()
        val jd = JSONObject()
        // The POST carries an empty JSON object, "{}", since the order id travels in the URL.
        val body = jd.toString().toRequestBody(mediaType)
        val url = if (authentication.environment == "live")
            "https://api.gateway.example/checkout/api/v2/payments/paypal/captureOrder/"
        else "https://uat.gateway.example/checkout/api/v2/payments/paypal/captureOrder/"
        val request = Request.Builder()
            .url(url + payPalOrderId)
            .post(body)
            .header("Authorization", "Bearer ${authentication.accessToken}")
            .header("Client-ID", AppConfig.clientId)
            .header("signature", "1234567890")
            .build()

        val live = MutableLiveData<Boolean>()
        executeRequest(request).observeForever {
            val response = try {
                JSONObject(it as String)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            if (response?.optJSONObject("data")?.optString("status") == "COMPLETED") {
                live.value = true
            } else {
                errorMessage = response?.optString("message", null)
                live.value = false
            }
        }

        return live
    }

    /**
     * Starts a card payment link. It generates a new transactionReference, which later calls
     * reuse, and signs that reference, the merchant MID, "PAYMENT_LINK", amount, currency and
     * orderReference joined in that order.
     */
    fun createPaymentLink(): MutableLiveData<String?> {
        val mediaType = "application/json".toMediaType()
        val jd = JSONObject()
        val chars = ('A'..'Z') + ('0'..'9')
        // Ten characters drawn from A–Z and 0–9, then an underscore and epoch milliseconds, for
        // example "Q7K2M9A0ZX_1700000000123".
        transactionReference = List(10) { chars.random() }.joinToString("") + '_' + System.currentTimeMillis()

        val cardConfig = merchantDetailsJson!!.getJSONObject("data").optJSONObject("serviceConfiguration")
            .optJSONObject("cardConfig")

        val jo = JSONObject()
        jo.put("amount", order.amount)
        jo.put("currency", order.currency)
        jo.put("reference", order.orderReference)

        val jc = JSONObject().apply {
            put("firstName", personalDetails.firstName)
            put("lastName", personalDetails.lastName)
            put("email", personalDetails.email)
        }
        jd.put("transactionReference", transactionReference)
        jd.put("merchantMID", cardConfig.optString("merchantCategoryId"))
        jd.put("apiOperation", "PAYMENT_LINK")

        jd.put("responseUrl", "https://webhook.site/00000000-0000-0000-0000-000000000000")
        jd.put("returnUrl", "https://v3.gateway-hq.example")
        jd.put("merchantLogo", "https://www.gateway.example/images/gateway-big-logo.svg")
        jd.put("order", jo)
        jd.put("customer", jc)

        val privateKey: PrivateKey = if (authentication.environment == "live") {
            RsaSigner.parsePrivateKey(AppConfig.liveSignatureKey)
        } else {
            RsaSigner.parsePrivateKey(AppConfig.sandboxSignatureKey)
        }

        // The literal "PAYMENT_LINK" here must match the apiOperation placed in the body, since
        // both are checked together.
        val sigStr = transactionReference + cardConfig.optString("merchantCategoryId") +
                "PAYMENT_LINK" + order.amount + order.currency + order.orderReference

        val signature = RsaSigner.sign(sigStr, privateKey)

        Log.i(" VALIDATE PAYMENT SIG", sigStr)

        val body = jd.toString().toRequestBody(mediaType)

        Log.i("-Signature---", signature)

        val url = if (authentication.environment == "live")
            "https://api-unt.gateway.example/mpgs-direct-integration/api/v3.2/validatePayment"
        else "https://uat.gateway.example/mpgs-direct-integration/api/v3.2/validatePayment"

        // Returns the raw response. createPayment and getTransactionStatus then reuse the
        // transactionReference set above.
        return executeRequest(
            Request.Builder()
                .url(url)
                .post(body)
                .header("Authorization", "Bearer ${authentication.accessToken}")
                .header("Client-ID", AppConfig.clientId)
                .header("signature", signature)
                .build()
        )
    }

    /**
     * Confirms the payment started by createPaymentLink, sending and signing only
     * transactionReference.
     */
    fun createPayment(): MutableLiveData<String?> {
        val mediaType = "application/json".toMediaType()
        val jd = JSONObject()
        jd.put("transactionReference", transactionReference)

        val body = jd.toString().toRequestBody(mediaType)
        val url = if (authentication.environment == "live")
            "https://api-unt.gateway.example/mpgs-direct-integration/api/v3.2/createPayment"
        else "https://uat.gateway.example/mpgs-direct-integration/api/v3.2/createPayment"

        val privateKey: PrivateKey = if (authentication.environment == "live") {
            RsaSigner.parsePrivateKey(AppConfig.liveSignatureKey)
        } else {
            RsaSigner.parsePrivateKey(AppConfig.sandboxSignatureKey)
        }

        // Appending "" turns the nullable reference into a String. A null reference becomes the
        // text "null", while put leaves the key out of the body.
        val sigStr = transactionReference + ""
        val signature = RsaSigner.sign(sigStr, privateKey)
        val request = Request.Builder()
            .url(url)
            .post(body)
            .header("Authorization", "Bearer ${authentication.accessToken}")
            .header("Client-ID", AppConfig.clientId)
            .header("signature", signature)
            .build()
        return executeRequest(request)
    }

    /**
     * Asks for the status of the card transaction and signs transactionReference followed by
     * orderReference, for example "Q7K2M9A0ZX_1700000000123R9".
     */
    fun getTransactionStatus(): MutableLiveData<String?> {
        val mediaType = "application/json".toMediaType()
        val jd = JSONObject()
        jd.put("transactionReference", transactionReference)
        jd.put("orderReference", order.orderReference)

        val body = jd.toString().toRequestBody(mediaType)
        val url = if (authentication.environment == "live")
            "https://api-unt.gateway.example/mpgs-direct-integration/api/v3.1/transactionStatus"
        else "https://uat.gateway.example/mpgs-direct-integration/api/v3.1/transactionStatus"

        val privateKey: PrivateKey = if (authentication.environment == "live") {
            RsaSigner.parsePrivateKey(AppConfig.liveSignatureKey)
        } else {
            RsaSigner.parsePrivateKey(AppConfig.sandboxSignatureKey)
        }

        val sigStr = transactionReference + order.orderReference
        val signature = RsaSigner.sign(sigStr, privateKey)
        val request = Request.Builder()
            .url(url)
            .post(body)
            .header("Authorization", "Bearer ${authentication.accessToken}")
            .header("Client-ID", AppConfig.clientId)
            .header("signature", signature)
            .build()
        return executeRequest(request)
    }

    /**
     * Starts a PWE payment for the first invoice and stores a new transactionReference, which
     * regenerateOtp and makePwePayment reuse. It sets true only when the response status is true.
     */
    fun initiatePwePayment(): MutableLiveData<Boolean> {
        val live = MutableLiveData<Boolean>()
        val mediaType = "application/json".toMediaType()

        val invoice = invoiceJson.optJSONObject("data").optJSONArray("invoice").getJSONObject(0)

        val jd = JSONObject()

        // The invoice number, an underscore and epoch milliseconds, for example
        // "INV1_1700000000123".
        transactionReference = "${invoice.optString("invoiceNo")}_${(System.currentTimeMillis())}"
        // Goes through Double, then String, then BigDecimal, so 150.5 is sent as 150.5. A null
        // amountDetails makes amount null, and the key is then left out.
        val amount = amountDetails?.optDouble("actualAmount")?.toString()?.toBigDecimal()
        jd.put("amount", amount)
        jd.put("charge", 0)
        jd.put("currency", invoice.optString("currency"))
        jd.put("accountNumber", pweDetails.accountNo)
        // toBigDecimal throws NumberFormatException unless merchantId is numeric text, so this
        // call requires a numeric merchant id.
        jd.put("merchantId", merchantDetailsJson!!.optJSONObject("data").optString("merchantId").toBigDecimal())
        jd.put("requestMerchantCode", "JENGA_SUPERMERCHANT")
        jd.put("transactionReference", transactionReference)
        jd.put("yearOfBirth", pweDetails.yearOfBirth)
        jd.put("identityType", pweDetails.idType)
        jd.put("identityNumber", pweDetails.idNo)
        jd.put("testPhoneNumber", personalDetails.phoneNo)
        val body = jd.toString().toRequestBody(mediaType)

        val url = if (authentication.environment == "live")
            "https://api.gateway.example/mobile-wallets/mobile-wallets/apis/others/pwe/initiateRequest"
        else "https://uat.gateway.example/mobile-wallets/mobile-wallets/apis/others/pwe/initiateRequest"

        executeRequest(
            Request.Builder()
                .url(url)
                .post(body)
                .header("Authorization", "Bearer ${authentication.accessToken}")
                .header("Client-ID", AppConfig.clientId)
                .header("signature", "1234567890")
                .build()
        ).observeForever {
            try {
                val response = JSONObject(it as String)
                live.value = response.getBoolean("status")
            } catch (e: Exception) {
                e.printStackTrace()
                live.value = false
            }
        }

        return live
    }

    /**
     * Asks for a new OTP for the pending PWE transaction identified by transactionReference, and
     * sets true only when the response status is true.
     */
    fun regenerateOtp(): MutableLiveData<Boolean> {
        val live = MutableLiveData<Boolean>()
        val mediaType = "application/json".toMediaType()
        val jd = JSONObject()
        jd.put("transactionReference", transactionReference)

        val body = jd.toString().toRequestBody(mediaType)

        val url = if (authentication.environment == "live")
            "https://api.gateway.example/mobile-wallets/mobile-wallets/apis/others/pwe/reGenerateOTP"
        else "https://uat.gateway.example/mobile-wallets/mobile-wallets/apis/others/pwe/reGenerateOTP"

        executeRequest(
            Request.Builder()
                .url(url)
                .post(body)
                .header("Authorization", "Bearer ${authentication.accessToken}")
                .header("Client-ID", AppConfig.clientId)
                .header("signature", "1234567890")
                .build()
        ).observeForever {
            try {
                val response = JSONObject(it as String)
                live.value = response.getBoolean("status")
            } catch (e: Exception) {
                e.printStackTrace()
                live.value = false
            }
        }

        return live
    }

    /**
     * Submits the OTP for the pending PWE transaction. It then always calls submitPaymentUpdate
     * with the result, and the final value of live comes from that update, not from this response.
     */
    fun makePwePayment(otpCode: String): MutableLiveData<Boolean> {
        val live = MutableLiveData<Boolean>()
        val mediaType = "application/json".toMediaType()
        val jd = JSONObject()
        jd.put("transactionReference", transactionReference)
        jd.put("otpCode", otpCode)

        val body = jd.toString().toRequestBody(mediaType)

        val url = if (authentication.environment == "live")
            "https://api.gateway.example/mobile-wallets/mobile-wallets/apis/others/pwe/makePayment"
        else "https://uat.gateway.example/mobile-wallets/mobile-wallets/apis/others/pwe/makePayment"

        executeRequest(
            Request.Builder()
                .url(url)
                .post(body)
                .header("Authorization", "Bearer ${authentication.accessToken}")
                .header("Client-ID", AppConfig.clientId)
                .header("signature", "1234567890")
                .build()
        ).observeForever {
            // Starts false so that an unparsable body or a missing status is reported to the
            // update as a failed payment.
            var status = false
            try {
                val response = JSONObject(it as String)
                status = response.getBoolean("status")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            submitPaymentUpdate(status, live)
        }
        return live
    }

    /**
     * Reports the payment outcome for the first invoice to the payment update service, then
     * resolves live from both the payment status and whether the update succeeded. It signs
     * invoiceNo, amountPaid, currency, transactionReference and orderReference joined in that
     * order. A null liveData gets a fresh LiveData that nobody observes.
     */
    private fun submitPaymentUpdate(status: Boolean, liveData: MutableLiveData<Boolean>?) {
        val live = liveData ?: MutableLiveData()
        val mediaType = "application/json".toMediaType()
        val jd = JSONObject()
        jd.put("merchantCode", order.merchantCode)

        val jo = JSONObject()
        jo.put("orderReference", order.orderReference)
        jo.put("productDescription", order.productDescription)
        // Android's JSONObject.put drops a key whose value is null, so billerCode and account are
        // absent from the sent order object.
        jo.put("billerCode", null)
        jo.put("account", null)
        jd.put("order", jo)

        // Customer fields are taken from the invoice response rather than personalDetails. A
        // missing customer or billingInfo object makes the optString calls that follow throw.
        val customerInfo = invoiceJson.optJSONObject("data").optJSONObject("customer")
        val jc = JSONObject()
        jc.put("customerName", customerInfo.optString("customerName"))
        jc.put("customerMobile", customerInfo.optString("customerPhoneNumber"))
        jc.put("emailAddress", customerInfo.optString("emailAddress"))
        val bInfo = customerInfo.optJSONObject("billingInfo")
        val jb = JSONObject()
        jb.put("city", bInfo.optString("city"))
        jb.put("country", bInfo.optString("country"))
        jb.put("postalcodeZip", bInfo.optString("postalcodeZip"))
        jb.put("state", "")
        jc.put("billingInfo", jb)
        jd.put("customer", jc)

        // Uses the same first invoice as the payment calls, so invoiceNo and currency match what
        // was charged.
        val invoice = invoiceJson.optJSONObject("data").optJSONArray("invoice").getJSONObject(0)

        val jt = JSONObject()
        val invoiceNo = invoice.optString("invoiceNo")
        val amountPaid = amountDetails?.optString("actualAmount")
        val currency = invoice.optString("currency")
        jt.put("invoiceNo", invoiceNo)
        jt.put("paymentStatus", if (status) "SUCCESS" else "FAILED")
        jt.put("paymentStatusDescription", if (status) "Payment Successful" else "Payment Failed")
        jt.put("amountPaid", amountPaid)
        jt.put("currency", currency)
        jt.put("transactionReference", transactionReference)
        val date = Date()
        // The body date uses the device's default time zone. transactionDate is later formatted
        // from the same Date in UTC, so the two can show different calendar days near midnight.
        jt.put("transactionDate", SimpleDateFormat("yyyy-MM-dd").format(date))
        jt.put("paymentMethod", paymentMethod)
        jt.put("serviceCode", serviceJson.optString("code"))

        // Card info is added only for "CARD". Its fields that are null, such as issuer and scheme,
        // are left out by put.
        if (paymentMethod == "CARD") {
            val jcd = JSONObject()

            jcd.put("cardNumber", if (status) null else cardDetails?.optString("Card Number"))
            jcd.put("cardIssuer", null)
            jcd.put("cardScheme", null)
            jcd.put("cardEnrollmentStatus", null)
            jcd.put("cardHoldersName", if (status) null else cardDetails?.optString("cardHoldersName"))
            val cConfig = merchantDetailsJson!!.getJSONObject("data").optJSONObject("serviceConfiguration")
                .optJSONObject("cardConfig")
            jcd.put("merchantMID", cConfig.optString("merchantCategoryId"))
            jt.put("cardInfo", jcd)
        }

        jd.put("transaction", jt)

        val jde = JSONObject()
        // Device data is the local IP address from RsaSigner plus the manufacturer and model, sent
        // in the browser field.
        jde.put("ipAddress", RsaSigner.getLocalIpAddress())
        jde.put("browser", "${Build.MANUFACTURER} ${Build.MODEL}")

        jd.put("device", jde)

        val body = jd.toString().toRequestBody(mediaType)

        val privateKey: PrivateKey =
            if (authentication.environment == "live") RsaSigner.parsePrivateKey(AppConfig.liveSignatureKey)
            else RsaSigner.parsePrivateKey(AppConfig.sandboxSignatureKey)

        // For example, invoiceNo "INV1", amountPaid "105", currency "KES", reference
        // "INV1_1700000000123" and order "R9" give "INV1105KESINV1_1700000000123R9".
        val sigStr =
            "${invoiceNo}${amountPaid}${currency}${transactionReference}${order.orderReference}"
        val signature = RsaSigner.sign(sigStr, privateKey)

        val url = if (authentication.environment == "live")
            "https://api.gateway.example/payment-update/api/v3/single/order/paymentUpdate"
        else "https://uat.gateway.example/payment-update/api/v3/single/order/paymentUpdate"

        val request = Request.Builder()
            .url(url)
            .post(body)
            .header("Authorization", "Bearer ${authentication.accessToken}")
            .header("Client-ID", AppConfig.clientId)
            .header("signature", signature)
            .build()

        // Stays false unless the response parses and its status is true.
        var completed = false
        executeRequest(request).observeForever {
            try {
                val response = JSONObject(it as String)
                completed = response.getBoolean("status")
                if (completed) {
                    // Recorded only on a confirmed update, so transactionDate stays null after a
                    // failed or unparsable update.
                    transactionDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
                        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // A successful card payment whose update failed is voided, and voidPayment then sets
            // live to false. For PWE the same case sets false directly. In every other case live
            // takes the payment status, so status true with another method is reported as true.
            if (status && !completed && paymentMethod == "CARD") {
                voidPayment(null, live)
            } else if (status && !completed && paymentMethod == "PWE") {
                live.value = false
            } else live.value = status
        }
    }

    /**
     * Runs when the owner of this view model is finished.
     */
    override fun onCleared() {
        super.onCleared()
        // Cancels queued and running calls on the dispatcher of the current httpClient, so no
        // result arrives after the view model is cleared.
        httpClient?.dispatcher?.cancelAll()
    }
}
