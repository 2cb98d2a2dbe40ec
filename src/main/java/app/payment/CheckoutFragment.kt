/*
 * Runs an in-app checkout as a fragment laid over the host activity's content, using an order and
 * authentication passed in its arguments. After start-up checks, a chain of LiveData requests on
 * PaymentViewModel loads certificate, authentication, credentials and merchant details. It then
 * shows the payment channels the merchant lists and asks for personal details before those
 * channels are enabled. Each channel walks its own chain of observed requests, mostly services, an
 * optional forex rate, an encrypted charge and an invoice, before a channel step such as a web
 * page, a code entry, a phone request or a browser tab. All steps share state through the view
 * model, mainly selectedIndex, paymentMethod, the parsed JSON answers and isRecurring, and most
 * exits go through finishWithResult, which builds a CheckoutResult, hands it to the activity when
 * it implements CheckoutResultListener, and removes the fragment.
 */
package app.payment

import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.Log
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.CircularProgressIndicator
import app.model.Authentication
import app.model.CodeName
import app.model.Country
import app.model.MobileMoneyDetails
import app.model.PersonalDetails
import app.model.PweDetails
import app.crypto.AesGcmDecryptor
import io.prirelin.CheckoutResultListener
import io.prirelin.R
import io.prirelin.models.CheckoutResult
import io.prirelin.models.Order
import java.net.URL
import java.util.concurrent.Executors
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

/**
 * Deprecation warnings are silenced for the whole class, which relies on calls such as
 * Bundle.getSerializable(String).
 */
@Suppress("DEPRECATION")
class CheckoutFragment : Fragment(), View.OnClickListener {
    /**
     * Main-thread handler behind every delayed step here: the logo post, both status polls and the
     * delayed finish after a mobile money success. onDestroyView removes all its callbacks at
     * once, so anything posted through it ends with the view.
     */
    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Created in onAttach with this fragment as owner, and carries the order, the JSON answers and
     * the flow flags from one step to the next.
     */
    internal lateinit var viewModel: PaymentViewModel
    /**
     * Overlay shown while a request runs; each observer hides it when its answer arrives, and
     * finishWithResult hides it on every exit through it.
     */
    private lateinit var progressLayout: RelativeLayout
    /**
     * Resend label and button of the code step: observeResendTimer shows the label and hides the
     * button while a new countdown runs. Internal, so they stay reachable from other classes in
     * the module.
     */
    internal lateinit var tvResend: TextView
    internal lateinit var btnResend: MaterialButton
    /**
     * setupPweSpinner gives this button the account-details handler; showPweOtpStep hides it and
     * replaces that handler with one that sends the six-digit code.
     */
    internal lateinit var btnPayWithEquity: MaterialButton
    internal lateinit var tvTimeLimit: TextView
    /**
     * Shows the card payment link loaded in observeTransactionStatus; onDestroyView destroys it,
     * so it must not be used after the view is gone.
     */
    internal lateinit var webView: WebView
    internal lateinit var pciAuthWebView: WebView
    // The pop-up window of the payment page, laid over webView while it is open
    internal val newView: WebView by lazy { WebView(requireContext()) }
    /**
     * Holds the payment headers; setPaymentOptionsEnabled dims only its children at even indices.
     */
    private lateinit var paymentOptionsContainer: LinearLayout
    private lateinit var editFirstName: EditText
    private lateinit var editLastName: EditText
    private lateinit var editEmail: EditText
    /**
     * Phone field of the personal details. The mobile money section reuses the edit_phone id,
     * which is why btn_mobile_pay searches inside its own section.
     */
    private lateinit var editPhone: EditText
    private lateinit var editAddressLine1: EditText
    private lateinit var editZipCode: EditText
    /**
     * Position 0 is read as no country chosen when the details are saved.
     */
    private lateinit var personalCountrySpinner: Spinner
    /**
     * Its text carries a link span set in onViewCreated; saving the details needs it checked.
     */
    private lateinit var checkAccept: CheckBox
    /**
     * While GONE, a click on details_header reopens it and disables the payment options until the
     * details are saved again.
     */
    private lateinit var personalDetailsLayout: LinearLayout
    /**
     * Bound in setupTelcoSpinner once the services arrive; btn_mobile_pay looks the spinner up
     * again by id.
     */
    private lateinit var telcoSpinner: Spinner
    /**
     * Keys shared by show, which writes the arguments, and onAttach, which reads them back; both
     * sides must use the same text.
     */
    private val orderArgKey = "ORDER"
    private val authenticationArgKey = "AUTHENTICATION"
    /**
     * Whether this is initialized is the flag setupMobileMoneyCountries uses to bind the mobile
     * money country list only once.
     */
    private lateinit var mobileMoneyCountrySpinner: Spinner
    /**
     * Kept so onDestroyView and onDestroy can cancel whichever timer is running; each restart
     * overwrites the reference.
     */
    private var pweResendTimer: ResendCountdownTimer? = null
    private var timeLimitTimer: PaymentCountdownTimer? = null

    /**
     * Registered while the fragment is constructed, as the Activity Result API requires before the
     * fragment is created. The callback ignores the returned result and always asks for the order
     * status, however the tab was closed.
     */
    private val paymentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        observeOrderCompletion()
    }

    /**
     * Adds this fragment over android.R.id.content and pushes it on the back stack; calling it on
     * an instance that is already added does nothing. The commit is only scheduled, so the
     * arguments set right after it are in place when onAttach reads them, and
     * commitAllowingStateLoss lets this run even after the host saved its state.
     */
    fun show(
        context: Context,
        order: Order,
        authentication: Authentication,
        fm: FragmentManager
    ) {
        if (isAdded) return

        fm.beginTransaction()
            .add(android.R.id.content, this)
            .addToBackStack(null)
            .commitAllowingStateLoss()

        val bundle = Bundle()
        bundle.putSerializable(orderArgKey, order)
        bundle.putSerializable(authenticationArgKey, authentication)
        arguments = bundle
    }

    /**
     * Copies order and authentication from the arguments into the view model. Both entries must be
     * present, because the casts to the non-null types throw otherwise.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Scoped to this fragment, so every later step reads the same view model instance.
        viewModel = ViewModelProvider(this).get(PaymentViewModel::class.java)
        val order = arguments?.getSerializable(orderArgKey) as Order
        val authentication = arguments?.getSerializable(authenticationArgKey) as Authentication
        viewModel.order = order
        viewModel.authentication = authentication
    }

    /**
     * Binds the views later steps use and registers this fragment as click listener for the fixed
     * buttons; payment headers and details_header get their listener later, once the data they
     * need has arrived.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.checkout_fragment, null)
        progressLayout = view.findViewById(R.id.progress_layout)
        tvTimeLimit = view.findViewById(R.id.tv_time_limit)
        paymentOptionsContainer = view.findViewById(R.id.payment_options_container)
        editFirstName = view.findViewById(R.id.edit_first_name)
        editLastName = view.findViewById(R.id.edit_last_name)
        editEmail = view.findViewById(R.id.edit_email)
        editPhone = view.findViewById(R.id.edit_phone)
        editAddressLine1 = view.findViewById(R.id.edit_address_line1)
        editZipCode = view.findViewById(R.id.edit_zip_code)
        personalCountrySpinner = view.findViewById(R.id.personal_country_spinner)
        checkAccept = view.findViewById(R.id.check_accept)
        personalDetailsLayout = view.findViewById(R.id.personal_details_layout)
        webView = view.findViewById(R.id.web_view)
        pciAuthWebView = view.findViewById(R.id.pci_auth_web_view)
        tvResend = view.findViewById(R.id.tv_pwe_resend)
        btnResend = view.findViewById(R.id.btn_pwe_resend)
        btnPayWithEquity = view.findViewById(R.id.btn_pay_with_equity)
        view.findViewById<Button>(R.id.btn_save_details).setOnClickListener(this)
        view.findViewById<Button>(R.id.btn_card_pay).setOnClickListener(this)
        view.findViewById<Button>(R.id.btn_card_pay2).setOnClickListener(this)
        view.findViewById<Button>(R.id.btn_mobile_pay).setOnClickListener(this)
        view.findViewById<TextView>(R.id.tv_info).setOnClickListener(this)
        view.findViewById<ImageView>(R.id.iv_paypal).setOnClickListener(this)

        // Back key removes the fragment without calling finishWithResult, so the activity gets no
        // CheckoutResult; returning false leaves the key event unconsumed.
        view.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            }

            return@setOnKeyListener false
        }

        return view
    }

    /**
     * The WebView is destroyed before super.onDestroyView so it is released while the view is
     * still attached. Posts and timers that would touch the view, such as the next status poll
     * or the time limit, stop here too: a closed checkout may stay created, and must not end again.
     */
    override fun onDestroyView() {
        handler.removeCallbacksAndMessages(null)
        pweResendTimer?.cancel()
        timeLimitTimer?.cancel()
        webView.removeAllViews()
        webView.destroy()
        Log.i("Webview", "Webview destroyed")

        super.onDestroyView()
        Log.i("Fragment", "Fragment view destroyed")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Payment options start dimmed and disabled; a valid save of the personal details enables
        // them.
        setPaymentOptionsEnabled(false)

        // An empty environment or access token does not produce a failed CheckoutResult; it throws
        // at once while the view is being set up.
        if (TextUtils.isEmpty(viewModel.authentication.environment)) {
            throw RuntimeException("Environment cannot be null. Please set it as part of order object")
        }

        if (TextUtils.isEmpty(viewModel.authentication.accessToken)) {
            throw RuntimeException("Access token cannot be null. Please set it as part of order object")
        }

        // "live" is accepted as is. Any other value must pass ValueComparator's check against
        // "sandbox".
        if (viewModel.authentication.environment != "live" &&
            !ValueComparator.isEqualTo(viewModel, viewModel.authentication.environment, "sandbox")
        ) {
            throw RuntimeException("Environment is invalid. Please use either ${Credentials.LIVE_ENVIRONMENT} or ${Credentials.SANDBOX_ENVIRONMENT}  ")
        }

        val privacySpannable = SpannableString(getString(R.string.accept_privacy_policy))
        // Offsets 13 to 27 must lie inside the resource text in every locale or setSpan throws;
        // that slice becomes a link, and LinkMovementMethod lets taps on it reach the span.
        privacySpannable.setSpan(PrivacyPolicyLinkSpan(this), 13, 27, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        checkAccept.text = privacySpannable
        checkAccept.movementMethod = LinkMovementMethod.getInstance()
        // Starts the loading chain; everything that follows runs from its observers.
        observeLoading()
    }

    override fun onClick(v: View?) {
        // Clicks routed through this listener are ignored while viewModel.isRecurring is true. The
        // mobile money flow sets isRecurring to true before polling and to false when
        // polling stops. Listeners set with lambdas elsewhere skip this check.
        if (viewModel.isRecurring) return

        // Routes clicks by view id; ids not listed here fall through with no effect.
        when (v?.id) {
            // Opens the section; clicking a header whose section is already open changes nothing.
            R.id.card_header -> selectPaymentOption(R.id.card_detail_layout)
            R.id.pesalink_header -> selectPaymentOption(R.id.pesalink_detail_layout)
            // Both card buttons skip startPayment and go straight to the payment link request in
            // observeEquityStatus.
            R.id.btn_card_pay -> {
                viewModel.paymentMethod = "CARD"
                observeEquityStatus()
            }
            R.id.btn_card_pay2 -> {
                viewModel.paymentMethod = "CARD"
                observeEquityStatus()
            }
            R.id.paypal_header -> {
                // A false return means the section was already open, which keeps a second click
                // from starting another payment.
                if (!selectPaymentOption(R.id.paypal_detail_layout)) return
                viewModel.paymentMethod = "PAYPAL"
                // No country is sent, and the service is looked up by the code "PAYPAL"; once the
                // invoice exists the flow only hides the progress and waits for iv_paypal.
                startPayment(null, "PAYPAL")
            }
            // Creates the order and opens the approval page in a browser tab.
            R.id.iv_paypal -> observePaymentRequest()
            R.id.details_header -> {
                // Reopening the details hides the saved mark and disables the options, so the next
                // payment waits for a fresh valid save.
                if (personalDetailsLayout.visibility == View.GONE) {
                    view?.findViewById<ImageView>(R.id.iv_personal_details)?.visibility = View.GONE
                    setPaymentOptionsEnabled(false)
                    selectPaymentOption(R.id.personal_details_layout)
                }
            }
            R.id.pwe_header -> {
                // Rebinds the id type spinner and the pay button handler on every click of this
                // header, which also resets the spinner's selection.
                selectPaymentOption(R.id.pwe_detail_layout)
                setupPweSpinner()
            }
            R.id.mobile_money_header -> {
                // Set before the countries load, since startPayment branches on it to build the
                // telco list instead of choosing a service.
                viewModel.paymentMethod = "MOBILE"
                // true allows one country fetch while the list still holds a single entry.
                setupMobileMoneyCountries(true)
                selectPaymentOption(R.id.mobile_money_detail_layout)
            }
            R.id.btn_save_details -> {
                // Fields are checked top to bottom and only the first failing one gets an error or
                // toast, so a form with three bad fields needs three taps to show all three.
                var valid = true
                if (editFirstName.text.trim().isEmpty()) {
                    editFirstName.error = getString(R.string.required)
                    valid = false
                } else if (editLastName.text.trim().isEmpty()) {
                    editLastName.error = getString(R.string.required)
                    valid = false
                } else if (!Patterns.EMAIL_ADDRESS.matcher(editEmail.text).matches()) {
                    editEmail.error = getString(
                        if (editEmail.text.isBlank()) R.string.required else R.string.invalid
                    )
                    valid = false
                } else if (!isValidPhone(editPhone.text.toString())) {
                    editPhone.error = getString(
                        if (editPhone.text.isBlank()) R.string.required else R.string.invalid
                    )
                    valid = false
                } else if (editAddressLine1.text.trim().isEmpty()) {
                    editAddressLine1.error = getString(R.string.required)
                    valid = false
                } else if (editZipCode.text.trim().isEmpty()) {
                    editZipCode.error = getString(R.string.required)
                    valid = false
                } else if (personalCountrySpinner.selectedItemPosition == 0) {
                    Toast.makeText(context, R.string.select_country, Toast.LENGTH_SHORT).show()
                    valid = false
                } else if (!checkAccept.isChecked) {
                    Toast.makeText(context, R.string.accept_tnc, Toast.LENGTH_SHORT).show()
                    valid = false
                } else {
                    // All text is trimmed; code, alpha2Code and name come from the selected
                    // Country, and the name is what setupMobileMoneyCountries later matches.
                    val personal = PersonalDetails(
                        editFirstName.text.toString().trim(),
                        editLastName.text.toString().trim(),
                        editEmail.text.toString().trim(),
                        editPhone.text.toString().trim(),
                        editAddressLine1.text.toString().trim(),
                        editZipCode.text.toString().trim(),
                        (personalCountrySpinner.selectedItem as Country).code,
                        (personalCountrySpinner.selectedItem as Country).alpha2Code,
                        (personalCountrySpinner.selectedItem as Country).name,
                    )
                    viewModel.personalDetails = personal
                    valid = true
                }

                if (valid) {
                    // Passing 0 closes the open section, since 0 means none is open.
                    selectPaymentOption(0)
                    view?.findViewById<ImageView>(R.id.iv_personal_details)?.visibility = View.VISIBLE
                    setPaymentOptionsEnabled(true)
                }
            }
            R.id.btn_mobile_pay -> {
                val countrySpinner = requireView().findViewById<Spinner>(R.id.mobile_money_country_spinner)
                val telcoSpinner = requireView().findViewById<Spinner>(R.id.telco_spinner)
                // The same edit_phone id exists in the personal details, so the lookup is limited
                // to the mobile money section.
                val phoneEdit = requireView().findViewById<LinearLayout>(R.id.mobile_money_detail_layout).findViewById<EditText>(R.id.edit_phone)

                // Position 0 of both spinners is a placeholder, so anything below 1 counts as not
                // chosen.
                if (countrySpinner.selectedItemPosition < 1) {
                    Toast.makeText(context, R.string.select_country, Toast.LENGTH_SHORT).show()
                } else if (telcoSpinner.selectedItemPosition < 1) {
                    Toast.makeText(context, R.string.select_telco, Toast.LENGTH_SHORT).show()
                } else if (phoneEdit.text.isBlank()) {
                    phoneEdit.error = getString(R.string.required)
                } else {
                    // Disabled at once so a second tap does not send a second request.
                    v?.isEnabled = false
                    // Spinner position and list index match because the telco adapter was built
                    // from the very list stored in channelServices, placeholder included.
                    val telcoCode = (viewModel.channelServices!![telcoSpinner.selectedItemPosition] as CodeName).code
                    var mobileNumber = phoneEdit.text.toString().trim()
                    val areaCode = viewModel.channelCountries[mobileMoneyCountrySpinner.selectedItemPosition].areaCode
                    // Make sure the number carries the country's area code
                    if (!mobileNumber.startsWith(areaCode)) {
                        // Example with area code "44": "0712345" becomes "44712345", "712345" also
                        // becomes "44712345", and "44712345" stays as it is; replaceFirst hits the
                        // leading zero because the number starts with it.
                        if (mobileNumber.startsWith("0")) {
                            mobileNumber = mobileNumber.replaceFirst("0", areaCode)
                        } else {
                            mobileNumber = areaCode + mobileNumber
                        }
                    }

                    val mobileMoneyDetails = MobileMoneyDetails(
                        (countrySpinner.selectedItem as Country).code,
                        telcoCode,
                        mobileNumber
                    )
                    viewModel.mobileMoneyDetails = mobileMoneyDetails
                    // selectService reads viewModel.servicesJson, so the services answer must
                    // already be stored before this step can find the telco code.
                    selectService(telcoCode)
                }
            }
            // Merchant details must already be loaded, or the non-null assertion on
            // merchantDetailsJson throws. optJSONObject returns null for an absent "data",
            // "profile" or "address", and the next call on that null throws.
            R.id.tv_info -> {
                val dialog = AlertDialog.Builder(requireContext())
                val dialogLayout = LayoutInflater.from(context).inflate(R.layout.info_dialog, null)
                val tvServiceType: TextView = dialogLayout.findViewById(R.id.tv_service_type)
                val tvOrderRef: TextView = dialogLayout.findViewById(R.id.tv_order_ref)
                val tvOrderDate: TextView = dialogLayout.findViewById(R.id.tv_order_date)
                val tvAddress: TextView = dialogLayout.findViewById(R.id.tv_address)
                val tvPhone: TextView = dialogLayout.findViewById(R.id.tv_phone)
                val tvEmail: TextView = dialogLayout.findViewById(R.id.tv_email)

                tvServiceType.text = "Service Type: "
                tvOrderRef.text = "Order Reference: ${viewModel.order.orderReference}"
                tvOrderDate.text = "Order Date: "

                val profile = viewModel.merchantDetailsJson!!
                    .optJSONObject("data")
                    .optJSONObject("profile")
                val address = profile.optJSONObject("address")

                // optString gives "" for an absent key, so with no city the text is ", " followed
                // by the country.
                tvAddress.text = address.optString("city") + ", " + address.optString("country")
                tvPhone.text = profile.optString("phoneNumber")
                tvEmail.text = profile.optString("email")

                dialog.setView(dialogLayout)
                val alertDialog = dialog.create()
                // Transparent window background, so only the inflated layout's own shape shows.
                alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                alertDialog.show()
            }
        }
    }

    /**
     * Cancels both timers again for a fragment destroyed while still holding them.
     */
    override fun onDestroy() {
        super.onDestroy()
        pweResendTimer?.cancel()
        timeLimitTimer?.cancel()
    }

    // Letters-only input is rejected; the trimmed number must have 7 to 13 characters
    private fun isValidPhone(phone: String): Boolean {
        // Example: "abcdef" is rejected as all letters; "abc1234" passes the letter test and, with
        // 7 characters, is accepted; " 0712345 " trims to 7 and is accepted; "12345" is too short
        // and a 14-digit number is too long.
        return !Pattern.matches("[a-zA-Z]+", phone) && phone.trim().length in 7..13
    }

    /**
     * Runs three requests in order, each observer starting the next: the certificate answer is not
     * inspected, while a false authentication check or a false credentials answer ends the
     * checkout. The time limit starts and merchant details load only after credentials succeed.
     */
    private fun observeLoading() {
        viewModel.requestCertificate().observe(viewLifecycleOwner) {
            viewModel.checkAuthentication().observe(viewLifecycleOwner) { secure ->
                if (!secure) {
                    finishWithResult(false)
                    return@observe
                }

                viewModel.fetchCredentials().observe(viewLifecycleOwner) { startTimer ->
                    if (startTimer) {
                        // Kept in timeLimitTimer so onDestroyView and onDestroy can cancel it.
                        val timer = PaymentCountdownTimer(this)
                        timeLimitTimer = timer
                        timer.start()
                        observeSessionJson()
                    } else {
                        finishWithResult(false)
                    }
                }
            }
        }
    }

    /**
     * merchantDetailsJson is stored before showPaymentChannels, which reads it. getBoolean throws
     * when "data" lacks supportSecureMode, and any parse or lookup error ends the checkout through
     * the catch. Both branches load the countries.
     */
    private fun observeSessionJson() {
        viewModel.getMerchantDetails().observe(viewLifecycleOwner) { merchantSessionData ->
            try {
                viewModel.merchantDetailsJson = JSONObject(merchantSessionData)
                showPaymentChannels()
                if (viewModel.merchantDetailsJson!!.getJSONObject("data")
                        .getBoolean("supportSecureMode")) {
                    loadCountries()
                } else {
                    loadCountries()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                finishWithResult(false)
            }
        }
    }

    /**
     * Fetches and binds the country list only when viewModel.countries has exactly one entry; with
     * any other size this does nothing. The details_header listener is set only after the list
     * arrives.
     */
    private fun loadCountries() {
        if (viewModel.countries.size == 1) {
            ViewUtils.show(progressLayout)
            viewModel.fetchCountries(null).observe(viewLifecycleOwner) {
                ViewUtils.hide(progressLayout)
                val adapter = PaymentSpinnerAdapter(requireContext(), R.layout.spinner_item, viewModel.countries)
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                personalCountrySpinner.adapter = adapter
                ViewUtils.hide(progressLayout)
                view?.findViewById<View>(R.id.personal_details_layout)?.visibility = View.VISIBLE
                view?.findViewById<RelativeLayout>(R.id.details_header)?.setOnClickListener(this)
                // Marking the details as the open section lets selectPaymentOption hide them when
                // 0 or another section is chosen.
                viewModel.selectedIndex = R.id.personal_details_layout
            }
        }
    }

    /**
     * Binds the mobile money country spinner once, guarded by the lateinit check. A first call
     * with true may fetch the MOBILE countries when the list has one entry; its observer calls
     * back with false, so even a list still holding one entry is then bound instead of fetched
     * again.
     */
    private fun setupMobileMoneyCountries(isNotPesaLink: Boolean) {
        if (!this::mobileMoneyCountrySpinner.isInitialized) {
            if (viewModel.channelCountries.size == 1 && isNotPesaLink) {
                ViewUtils.show(progressLayout)
                viewModel.fetchCountries("MOBILE").observe(viewLifecycleOwner) {
                    ViewUtils.hide(progressLayout)
                    setupMobileMoneyCountries(false)
                }
                return
            }

            mobileMoneyCountrySpinner = requireView().findViewById(R.id.mobile_money_country_spinner)
            val adapter = PaymentSpinnerAdapter(
                requireContext(), R.layout.spinner_item, viewModel.channelCountries
            )
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            mobileMoneyCountrySpinner.adapter = adapter
            // Selection changes go to SpinnerSelectionListener, which receives this fragment.
            mobileMoneyCountrySpinner.onItemSelectedListener = SpinnerSelectionListener(this)

            // Preselect the country entered in the personal details
            var selectedCountryIndex = -1
            // Matches by name, the value stored from the personal details; the first equal name
            // wins, and no match leaves the spinner at its default position.
            for (i in viewModel.channelCountries.indices) {
                val name = viewModel.channelCountries[i].name
                if (name == viewModel.personalDetails.country) {
                    selectedCountryIndex = i
                    break
                }
            }

            if (selectedCountryIndex != -1) {
                mobileMoneyCountrySpinner.setSelection(selectedCountryIndex)
            }
        }
    }

    /**
     * Shows the merchant name at once while the logo downloads on a one-thread executor off the
     * main thread. The bitmap comes back through handler, so setImageBitmap and showing the scroll
     * view run on the main thread. A failed download leaves bitmap null, which clears the image,
     * and the scroll view is shown either way.
     */
    private fun showPaymentChannels() {
        val scrollView = requireView().findViewById<ScrollView>(R.id.scroll_view)
        val ivMerchantLogo = requireView().findViewById<ImageView>(R.id.iv_logo)
        val tvEquityTitle = requireView().findViewById<TextView>(R.id.tv_equity_title)

        tvEquityTitle.text = viewModel.merchantDetailsJson!!
            .optJSONObject("data")
            .optString("companyName")

        var bitmap: Bitmap? = null

        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                val merchantLogoUrl = viewModel.merchantDetailsJson!!
                    .optJSONObject("data")
                    .optString("merchantLogo")

                val url = URL(merchantLogoUrl)
                bitmap = url.openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            handler.post {
                ivMerchantLogo.setImageBitmap(bitmap)
                ViewUtils.show(scrollView)
            }
        }
        // shutdown lets the queued download finish and then stops the thread, so each call uses
        // and releases its own executor.
        executor.shutdown()

        val channels = viewModel.merchantDetailsJson!!
            .optJSONObject("data")
            .optJSONObject("serviceConfiguration")
            .optJSONArray("channels")

        // An empty channel list ends the checkout as failed; codes other than the four below are
        // skipped. Example: [CARD, PAYPAL] makes only those two headers visible and clickable.
        if (channels.length() == 0) {
            finishWithResult(false)
        } else {
            for (i in 0 until channels.length()) {
                val channel = channels.optJSONObject(i).optString("code")
                if (channel == "CARD") {
                    setupPaymentHeader(R.id.card_header, R.drawable.card_icon, R.string.card)
                } else if (channel == "MOBILE") {
                    setupPaymentHeader(R.id.mobile_money_header, R.drawable.mobile_money_icon, R.string.mobile_money)
                } else if (channel == "PWE") {
                    setupPaymentHeader(R.id.pwe_header, R.drawable.equity_logo, R.string.pwe)
                } else if (channel == "PAYPAL") {
                    setupPaymentHeader(R.id.paypal_header, R.drawable.paypal_icon, R.string.paypal)
                }
            }
        }
    }

    /**
     * Icon and title ids repeat in every header, so the lookups are scoped to the header layout;
     * the click listener set here is what makes a header usable.
     */
    private fun setupPaymentHeader(@IdRes headerId: Int, @DrawableRes iconId: Int, @StringRes titleId: Int) {
        val layout = requireView().findViewById<ViewGroup>(headerId)
        layout.findViewById<ImageView>(R.id.iv_payment_option).setImageResource(iconId)
        layout.findViewById<TextView>(R.id.tv_payment_option).setText(titleId)
        layout.visibility = View.VISIBLE
        layout.setOnClickListener(this)
    }

    /**
     * Keeps at most one section open: selectedIndex holds the view id of the open section, or 0
     * for none, and false comes back when option is already open. Example: with card_detail_layout
     * open, choosing paypal_detail_layout hides the card section, shows the paypal one, stores its
     * id and returns true; choosing it again returns false. A section holding amount_info_layout
     * gets its subtotal as the merchant currency plus the order amount, which needs
     * merchantDetailsJson loaded.
     */
    private fun selectPaymentOption(option: Int): Boolean {
        if (option == viewModel.selectedIndex) return false

        val view = requireView()

        if (viewModel.selectedIndex != 0) {
            ViewUtils.hide(view.findViewById<View>(viewModel.selectedIndex))
        }

        if (option != 0) {
            val layout = view.findViewById<View>(option)
            ViewUtils.show(layout)

            val infoLayout = layout.findViewById<View>(R.id.amount_info_layout)
            if (infoLayout != null) {
                val currency = viewModel.merchantDetailsJson!!.optJSONObject("data")
                    .optJSONObject("orderInfo").optString("currency")
                infoLayout.findViewById<TextView>(R.id.tv_subtotal).text = "$currency ${viewModel.order.amount}"
            }
        }

        viewModel.selectedIndex = option
        return true
    }

    /**
     * Prefers invoice figures when an invoice exists: amount and currency come from the first
     * invoice only if it has amountDue, and merchantCode from the first merchant's serviceCode;
     * otherwise the order's amount and currency are reported and merchantCode stays null. Example:
     * amountDue "1050" with currency "USD" overrides an order amount of "1000". The message is the
     * success text, else viewModel.errorMessage, else the default failure text. The activity
     * receives the result only if it implements CheckoutResultListener; the fragment is removed in
     * every case.
     */
    private fun finishWithResult(success: Boolean) {
        ViewUtils.hide(progressLayout)

        var amount: String? = null
        var currency: String? = null
        var merchantCode: String? = null

        if (viewModel.isInvoiceInitialized()) {
            val invoiceObject = viewModel.invoiceJson.optJSONObject("data")
                .optJSONArray("invoice")
                .optJSONObject(0)
            if (invoiceObject.has("amountDue")) {
                amount = invoiceObject.getString("amountDue")
                currency = invoiceObject.getString("currency")
            }
            merchantCode = viewModel.invoiceJson.optJSONObject("data")
                .optJSONArray("merchants")
                .optJSONObject(0)
                .optString("serviceCode")
        }

        val result = CheckoutResult(
            success,
            viewModel.order.orderReference,
            viewModel.transactionReference,
            viewModel.transactionDate,
            amount ?: viewModel.order.amount,
            currency ?: viewModel.order.currency,
            merchantCode,
            if (success) getString(R.string.checkout_success_msg) else viewModel.errorMessage ?: getString(R.string.checkout_fail_msg)
        )

        if (activity is CheckoutResultListener) {
            (activity as CheckoutResultListener).onResult(result)
        }

        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    /**
     * Children at even indices below the last child are treated as headers and must contain all
     * four ids, since an absent id makes findViewById return null and the alpha assignment throw.
     * Example: with 7 children the loop visits 0 to 5 and touches 0, 2 and 4. Disabled headers are
     * dimmed to 0.2 alpha and stop firing their click listener.
     */
    private fun setPaymentOptionsEnabled(enabled: Boolean) {
        val alpha = if (enabled) 1.0f else 0.2f

        for (i in 0 until paymentOptionsContainer.childCount - 1) {
            if (i % 2 == 0) {
                val child = paymentOptionsContainer.getChildAt(i)
                child.findViewById<ImageView>(R.id.iv_payment_option).alpha = alpha
                child.findViewById<TextView>(R.id.tv_payment_option).alpha = alpha
                child.findViewById<ImageView>(R.id.iv_down_arrow).alpha = alpha
                child.findViewById<View>(R.id.iv_divider).alpha = alpha
                child.isEnabled = enabled
            }
        }
    }

    /**
     * Entry for other classes in the module that pass a chosen country; no service code is given,
     * which the MOBILE branch of startPayment does not use because the service comes from the
     * telco spinner.
     */
    internal fun startPaymentWith(countryCode: String?) {
        startPayment(countryCode, null)
    }

    /**
     * Fetches the channel's services for the country and stores them in servicesJson before
     * branching: MOBILE fills the telco spinner and waits for btn_mobile_pay, while every other
     * method looks up serviceCode right away. An answer that is not JSON ends the checkout.
     */
    private fun startPayment(countryCode: String?, serviceCode: String?) {
        ViewUtils.show(progressLayout)

        viewModel.fetchChannelServices(countryCode).observe(viewLifecycleOwner) { services ->
            try {
                val servicesJson = JSONObject(services)
                viewModel.servicesJson = servicesJson
                if (viewModel.paymentMethod == "MOBILE") {
                    ViewUtils.hide(progressLayout)
                    setupTelcoSpinner(servicesJson
                        .optJSONObject("data")
                        .optJSONArray("services"))
                } else {
                    selectService(serviceCode)
                }
            } catch (e: Exception) {
                finishWithResult(false)
            }
        }
    }

    /**
     * Takes the first service whose code equals serviceCode; a null code or no match throws inside
     * the try, so the checkout ends as failed. A service currency different from the order
     * currency goes through the forex request, an equal one goes straight to the charge with no
     * rate.
     */
    private fun selectService(serviceCode: String?) {
        try {
            val services = viewModel.servicesJson
                .optJSONObject("data")
                .optJSONArray("services")
            var service: JSONObject? = null
            for (i in 0 until services.length()) {
                val serviceObject = services.getJSONObject(i)
                if (serviceObject.optString("code") == serviceCode) {
                    service = serviceObject
                    break
                }
            }

            if (service != null) {
                viewModel.serviceJson = service
                val serviceCurrency = viewModel.serviceJson.optString("currency")
                val currency = viewModel.merchantDetailsJson!!.getJSONObject("data")
                    .getJSONObject("orderInfo")
                    .getString("currency")

                // optString turns a JSON null into the text "null", so that case counts as the
                // same currency. Example: order "EUR" with service "USD" requests a conversion;
                // order "USD" with service "USD" does not.
                val differentCurrency = serviceCurrency != null && (serviceCurrency != "null") && (currency != serviceCurrency)
                if (differentCurrency) {
                    requestCurrencyConversion(currency, serviceCurrency)
                } else {
                    requestEncryptedPayment(null, currency)
                }
            } else throw NullPointerException("Service JSON cannot be Null")
        } catch (e: Exception) {
            Log.i("Select Service", e.message.toString())
            finishWithResult(false)
        }
    }

    /**
     * Position 0 holds a placeholder so spinner positions line up with channelServices; only
     * MPESA_KE and EQUITEL_KE services are kept. Example: MPESA_KE, any other code, then
     * EQUITEL_KE give [placeholder, MPESA_KE, EQUITEL_KE].
     */
    private fun setupTelcoSpinner(services: JSONArray) {
        telcoSpinner = requireView().findViewById(R.id.telco_spinner)

        val telcoList = mutableListOf<CodeName?>()
        telcoList.add(CodeName("telco", "Telco Provider"))
        for (j in 0 until services.length()) {
            val serviceWrapper = services.optJSONObject(j)
            val serviceCode = serviceWrapper.optString("code")
            if (serviceCode == "MPESA_KE" || serviceCode == "EQUITEL_KE") {
                val serviceName = serviceWrapper.optString("name")
                telcoList.add(CodeName(serviceCode, serviceName))
            }
        }

        viewModel.channelServices = telcoList
        val telcoAdapter = PaymentSpinnerAdapter(requireContext(), R.layout.spinner_item, telcoList)
        telcoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        telcoSpinner.adapter = telcoAdapter
    }

    /**
     * The parsed rate goes on with serviceCurrency, which from here on is the currency shown and
     * invoiced; a parse error ends the checkout.
     */
    private fun requestCurrencyConversion(currency: String, serviceCurrency: String) {
        viewModel.fetchForexRate(currency, serviceCurrency).observe(viewLifecycleOwner) { forexRate ->
            try {
                val forexRateJson = JSONObject(forexRate)
                requestEncryptedPayment(forexRateJson, serviceCurrency)
            } catch (e: Exception) {
                finishWithResult(false)
            }
        }
    }

    /**
     * The charge answer's "data" text is decrypted with the key from Credentials.secretKey() and
     * parsed into amountDetails. Fees and total go into the amount_info_layout of the section
     * named by selectedIndex, so that section must contain one or the non-null assertion throws
     * and the checkout ends. Without a conversion the rate passed on is "1.0".
     */
    private fun requestEncryptedPayment(forexRateJson: JSONObject?, finalCurrency: String) {
        viewModel.initiateCharge(forexRateJson).observe(viewLifecycleOwner) { chargeAmount ->
            try {
                val paymentDetails = JSONObject(chargeAmount).optString("data")
                // The charge details arrive encrypted
                viewModel.amountDetails = JSONObject(AesGcmDecryptor().decrypt(Credentials.secretKey(), paymentDetails))

                val amountInfoLayout = view?.findViewById<View>(viewModel.selectedIndex)?.findViewById<View>(R.id.amount_info_layout)
                amountInfoLayout!!.findViewById<TextView>(R.id.tv_other_fees).text = "$finalCurrency " + viewModel.amountDetails!!.optString("charge")
                amountInfoLayout.findViewById<TextView>(R.id.tv_total).text = "$finalCurrency " + viewModel.amountDetails!!.optString("actualAmount")

                showConversionRate(forexRateJson, amountInfoLayout)
                val rate = if (forexRateJson != null) forexRateJson.optJSONObject("data").optString("rate") else "1.0"
                requestOtp(rate, finalCurrency)
            } catch (e: Exception) {
                e.printStackTrace()
                finishWithResult(false)
            }
        }
    }

    /**
     * Creates the invoice with the final currency and rate, then dispatches on paymentMethod; an
     * empty invoice array ends the checkout. For MOBILE, mno_mode "BOTH" or "PUSH" starts the
     * phone request flow and "STK" shows offline instructions, while any other mode leaves the
     * screen unchanged. PAYPAL stops here until iv_paypal is tapped.
     */
    private fun requestOtp(rate: String, finalCurrency: String) {
        viewModel.createInvoice(finalCurrency, rate).observe(viewLifecycleOwner) { invoice ->
            try {
                viewModel.invoiceJson = JSONObject(invoice)
                ViewUtils.hide(progressLayout)
                if (viewModel.invoiceJson.optJSONObject("data")
                        .optJSONArray("invoice").length() == 0) {
                    finishWithResult(false)
                    return@observe
                }
                if (viewModel.paymentMethod == "CARD") {
                    observeEquityStatus()
                } else if (viewModel.paymentMethod == "MOBILE") {
                    val mnoMode = viewModel.serviceJson.optJSONObject("serviceOtherDetails").optString("mno_mode")
                    when (mnoMode) {
                        "BOTH", "PUSH" -> showMobileMoneyPrompt()
                        "STK" -> showStkInstructions()
                    }
                } else if (viewModel.paymentMethod == "PAYPAL") {
                    ViewUtils.hide(progressLayout)
                } else if (viewModel.paymentMethod == "PWE") {
                    showPweOtpStep()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                finishWithResult(false)
            }
        }
    }

    /**
     * Starts the payment, then swaps step1 for the six-field code entry in step2; a false answer
     * ends the checkout. The pay button is hidden and its handler replaced, so its next use sends
     * the code instead of the account details.
     */
    private fun showPweOtpStep() {
        ViewUtils.show(progressLayout)
        viewModel.initiatePwePayment().observe(viewLifecycleOwner) { result ->
            ViewUtils.hide(progressLayout)
            if (!result) {
                finishWithResult(false)
                return@observe
            }

            ViewUtils.hide(btnPayWithEquity)
            val detailsLayout = requireView().findViewById<View>(R.id.pwe_detail_layout)
            val step1 = detailsLayout.findViewById<LinearLayout>(R.id.step1)
            val step2 = detailsLayout.findViewById<LinearLayout>(R.id.step2)
            ViewUtils.hide(step1)
            ViewUtils.show(step2)

            val editPin1 = detailsLayout.findViewById<EditText>(R.id.edit_otp1)
            val editPin2 = detailsLayout.findViewById<EditText>(R.id.edit_otp2)
            val editPin3 = detailsLayout.findViewById<EditText>(R.id.edit_otp3)
            val editPin4 = detailsLayout.findViewById<EditText>(R.id.edit_otp4)
            val editPin5 = detailsLayout.findViewById<EditText>(R.id.edit_otp5)
            val editPin6 = detailsLayout.findViewById<EditText>(R.id.edit_otp6)
            val fields = arrayOf(editPin1, editPin2, editPin3, editPin4, editPin5, editPin6)

            // Each watcher gets the next and the previous field
            editPin1.addTextChangedListener(PinTextWatcher(this, editPin2, editPin1, fields))
            editPin2.addTextChangedListener(PinTextWatcher(this, editPin3, editPin1, fields))
            editPin3.addTextChangedListener(PinTextWatcher(this, editPin4, editPin2, fields))
            editPin4.addTextChangedListener(PinTextWatcher(this, editPin5, editPin3, fields))
            editPin5.addTextChangedListener(PinTextWatcher(this, editPin6, editPin4, fields))
            // The last field has no next field and is passed itself, just as the first field is
            // its own previous one.
            editPin6.addTextChangedListener(PinTextWatcher(this, editPin6, editPin5, fields))

            // Starts the resend countdown and keeps it where onDestroyView can cancel it.
            val timer = ResendCountdownTimer(this)
            pweResendTimer = timer
            timer.start()

            btnResend.setOnClickListener {
                observeResendTimer()
            }

            btnPayWithEquity.setOnClickListener {
                // Example: fields holding 1, 2, 3, 4, 5, 6 send "123456"; an empty field shortens
                // the code.
                val otp = editPin1.text.toString() + editPin2.text.toString() + editPin3.text.toString() + editPin4.text.toString() + editPin5.text.toString() + editPin6.text.toString()
                requestPwePayment(otp)
            }
        }
    }

    /**
     * Asks for a new code; only a true answer resets the label to "00:60", swaps the resend button
     * for the label and starts a new countdown, replacing the stored timer reference. A false
     * answer just hides the progress.
     */
    private fun observeResendTimer() {
        ViewUtils.show(progressLayout)
        viewModel.regenerateOtp().observe(viewLifecycleOwner) { timerStarted ->
            ViewUtils.hide(progressLayout)
            if (timerStarted) {
                tvResend.text = getString(R.string.resend_code_in, "00:60")
                ViewUtils.show(tvResend)
                ViewUtils.hide(btnResend)

                val timer = ResendCountdownTimer(this)
                pweResendTimer = timer
                timer.start()
            }
        }
    }

    /**
     * The boolean answer becomes the checkout result as it is.
     */
    private fun requestPwePayment(otp: String) {
        ViewUtils.show(progressLayout)
        viewModel.makePwePayment(otp).observe(viewLifecycleOwner) { status ->
            ViewUtils.hide(progressLayout)
            finishWithResult(status)
        }
    }

    /**
     * Binds the id type list from the string array, position 0 being its placeholder, and sets the
     * pay button to check the account details. Checks stop at the first failing field; a birth
     * year under 4 characters, such as "199", is invalid. Position 1 maps to "PassportNo" and any
     * later one to "NationalID". A valid form stores the details, sets the method and starts the
     * services, charge and invoice chain that ends in showPweOtpStep.
     */
    private fun setupPweSpinner() {
        val idTypeSpinner = requireView().findViewById<LinearLayout>(R.id.pwe_detail_layout)
            .findViewById<Spinner>(R.id.id_type_spinner)
        val idTypeArray = requireContext().resources.getStringArray(R.array.id_type_array).toList()
        val idTypeAdapter = PaymentSpinnerAdapter(requireContext(), R.layout.spinner_item, idTypeArray)
        idTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        idTypeSpinner.adapter = idTypeAdapter

        btnPayWithEquity.setOnClickListener {
            val detailsLayout = requireView().findViewById<LinearLayout>(R.id.pwe_detail_layout)
            val editAccount = detailsLayout.findViewById<EditText>(R.id.edit_account)
            val editIdNumber = detailsLayout.findViewById<EditText>(R.id.edit_id_number)
            val editBirthYear = detailsLayout.findViewById<EditText>(R.id.edit_birth_year)

            if (editAccount.text.isBlank()) {
                editAccount.error = getString(R.string.required)
                return@setOnClickListener
            } else if (idTypeSpinner.selectedItemPosition < 1) {
                Toast.makeText(context, R.string.select_id_type, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            } else if (editIdNumber.text.isBlank()) {
                editIdNumber.error = getString(R.string.required)
                return@setOnClickListener
            } else if (editBirthYear.text.isBlank()) {
                editBirthYear.error = getString(R.string.required)
                return@setOnClickListener
            } else if (editBirthYear.text.length < 4) {
                editBirthYear.error = getString(R.string.invalid)
                return@setOnClickListener
            }

            val pweDetails = PweDetails(
                editAccount.text.toString().trim(),
                if (idTypeSpinner.selectedItemPosition == 1) "PassportNo" else "NationalID",
                editIdNumber.text.toString().trim(),
                editBirthYear.text.toString().trim()
            )
            viewModel.pweDetails = pweDetails
            viewModel.paymentMethod = "PWE"
            startPayment(null, "PWE")
        }
    }

    /**
     * Creates the order; a null answer ends the checkout. The address opened is built from
     * viewModel.payPalOrderId, and approvalUrl only serves as the null check. The page opens in a
     * custom tab started through paymentLauncher, so returning from it runs
     * observeOrderCompletion.
     */
    private fun observePaymentRequest() {
        ViewUtils.show(progressLayout)
        viewModel.createPayPalOrder().observe(viewLifecycleOwner) { approvalUrl ->
            ViewUtils.hide(progressLayout)
            if (approvalUrl == null) {
                finishWithResult(false)
            } else {
                val uri = Uri.parse("https://www.sandbox.paypal.com/checkoutnow?token=" + viewModel.payPalOrderId)
                val customTabsBuilder = CustomTabsIntent.Builder()
                val customTabsIntent = customTabsBuilder.build()

                customTabsIntent.intent.data = uri

                // Open the page in Chrome when it is installed
                val chromeInstalled = try {
                    // getPackageInfo throws NameNotFoundException when the package is absent,
                    // which is how its presence is tested; without it the intent goes to the
                    // default handler.
                    requireContext().packageManager.getPackageInfo("com.android.chrome", 0)
                    true
                } catch (e: PackageManager.NameNotFoundException) {
                    false
                }

                if (chromeInstalled) {
                    customTabsIntent.intent.setPackage("com.android.chrome")
                }
                paymentLauncher.launch(customTabsIntent.intent)
            }
        }
    }

    /**
     * Runs after every return from the tab: a confirmed order is captured and the capture answer
     * becomes the result, anything else ends the checkout as failed.
     */
    private fun observeOrderCompletion() {
        ViewUtils.show(progressLayout)
        viewModel.queryPayPalOrderStatus().observe(viewLifecycleOwner) { confirmed ->
            if (confirmed) {
                viewModel.capturePayPalOrder().observe(viewLifecycleOwner) { completed ->
                    ViewUtils.hide(progressLayout)
                    finishWithResult(completed)
                }
            } else {
                ViewUtils.hide(progressLayout)
                finishWithResult(confirmed)
            }
        }
    }

    /**
     * Requests the payment link; a true status shows the server message and moves on to
     * observeTransactionStatus. A false status shows the message and removes the fragment without
     * calling finishWithResult, so no CheckoutResult is sent; parse errors end through
     * finishWithResult.
     */
    private fun observeEquityStatus() {
        ViewUtils.show(progressLayout)
        viewModel.createPaymentLink().observe(viewLifecycleOwner) { status ->
            try {
                val jsonStatus = JSONObject(status)
                if (jsonStatus.getBoolean("status")) {
                    ViewUtils.hide(progressLayout)
                    Toast.makeText(context, jsonStatus.getString("message"), Toast.LENGTH_SHORT).show()
                    observeTransactionStatus()
                } else {
                    Toast.makeText(context, jsonStatus.getString("message"), Toast.LENGTH_SHORT).show()
                    parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
                }
            } catch (e: Exception) {
                finishWithResult(false)
            }
        }
    }

    /**
     * Creates the payment; on a true status the WebView is configured, payment_link is loaded and
     * status polling starts after 5 s. A false status removes the fragment without a
     * CheckoutResult, as in observeEquityStatus.
     */
    private fun observeTransactionStatus() {
        ViewUtils.show(progressLayout)
        viewModel.createPayment().observe(viewLifecycleOwner) { merchantSessionData ->
            try {
                val merchantSessionDataJson = JSONObject(merchantSessionData)
                if (merchantSessionDataJson.getBoolean("status")) {
                    ViewUtils.hide(progressLayout)
                    Toast.makeText(context, merchantSessionDataJson.getString("message"), Toast.LENGTH_SHORT).show()
                    ViewUtils.show(webView)

                    webView.requestFocus()
                    webView.webViewClient = DefaultWebViewClient()
                    webView.settings.loadWithOverviewMode = true
                    webView.settings.useWideViewPort = true
                    webView.settings.javaScriptEnabled = true
                    webView.settings.domStorageEnabled = true
                    webView.settings.databaseEnabled = true
                    webView.settings.allowContentAccess = true
                    webView.settings.loadsImagesAutomatically = true
                    webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                    // Windows opened by the page's JavaScript are handed to the WebChromeClient
                    // set below.
                    webView.settings.javaScriptCanOpenWindowsAutomatically = true
                    webView.settings.setSupportMultipleWindows(true)

                    webView.canGoBackOrForward(0)

                    try {
                        val paymentLink = merchantSessionDataJson.optJSONObject("data")
                            .optString("payment_link")

                        if (paymentLink != null) {
                            webView.webChromeClient = PaymentWebChromeClient(this@CheckoutFragment)
                            webView.loadUrl(paymentLink)
                            // The poll observes with viewLifecycleOwner, so it only starts while
                            // the view exists.
                            if (view != null) {
                                schedulePaymentPoll(5000, 0)
                            }
                        } else {
                            finishWithResult(false)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        finishWithResult(false)
                    }
                } else {
                    Toast.makeText(context, merchantSessionDataJson.getString("message"), Toast.LENGTH_SHORT).show()
                    parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
                }
            } catch (e: Exception) {
                finishWithResult(false)
            }
        }
    }

    // Polls the card payment state for up to five minutes
    private fun schedulePaymentPoll(period: Long, elapsed: Long) {
        // elapsed adds up the delays only, not request time: the first check waits 5 s and each
        // later one 10 s, so checks run at elapsed 0, 5000, 15000 up to 295000, 31 in all, and the
        // call with 305000 ends the checkout as failed.
        if (elapsed < 300_000) {
            handler.postDelayed({
                // Tied to the view, so no answer is handled once the checkout has closed.
                viewModel.getTransactionStatus().observe(viewLifecycleOwner) { paymentStatus ->
                    try {
                        val paymentStatusJson = JSONObject(paymentStatus)
                        Log.i("QUERY PAYMENT", paymentStatus.toString())
                        // Success needs both status true and data.state "SUCCESS"; any other
                        // well-formed answer schedules the next check, while a parse or lookup
                        // error ends the checkout at once.
                        if (paymentStatusJson.getBoolean("status") &&
                            paymentStatusJson.getJSONObject("data").getString("state") == "SUCCESS"
                        ) {
                            Toast.makeText(context, paymentStatusJson.getString("message"), Toast.LENGTH_SHORT).show()
                            finishWithResult(true)
                        } else {
                            schedulePaymentPoll(10000, elapsed + period)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        finishWithResult(false)
                    }
                }
            }, period)
        } else {
            finishWithResult(false)
        }
    }

    /**
     * Swaps step1 for step2 with the number and a spinner, then sets isRecurring so onClick
     * ignores clicks while the request and polling run. A true answer starts polling after 5 s;
     * false ends the checkout.
     */
    private fun showMobileMoneyPrompt() {
        val detailsLayout = requireView().findViewById<LinearLayout>(R.id.mobile_money_detail_layout)
        val step1 = detailsLayout.findViewById<LinearLayout>(R.id.step1)
        val step2 = detailsLayout.findViewById<LinearLayout>(R.id.step2)
        val tvPhone = step2.findViewById<TextView>(R.id.tv_phone)
        val progress = step2.findViewById<CircularProgressIndicator>(R.id.progress)

        ViewUtils.hide(step1)
        step2.visibility = View.VISIBLE

        tvPhone.text = viewModel.mobileMoneyDetails.phoneNo
        progress.show()

        viewModel.isRecurring = true
        viewModel.requestMobileMoneyPayment().observe(viewLifecycleOwner) { status ->
            if (status) {
                pollPaymentStatus(5000, 0, false)
            } else {
                finishWithResult(false)
            }
        }
    }

    /**
     * Shows step5 with the offline instructions; its confirm button runs a single status check
     * with no delay, and isRecurring holds other clicks off until that check answers or fails.
     */
    private fun showStkInstructions() {
        val detailsLayout = requireView().findViewById<LinearLayout>(R.id.mobile_money_detail_layout)
        val step1 = detailsLayout.findViewById<LinearLayout>(R.id.step1)
        val step5 = detailsLayout.findViewById<LinearLayout>(R.id.step5)
        val tvInstructions = step5.findViewById<TextView>(R.id.tv_step5_instructions)

        ViewUtils.hide(step1)
        step5.visibility = View.VISIBLE
        tvInstructions.text = buildOfflineInstructions()
        step5.findViewById<MaterialButton>(R.id.btn_confirm_payment_5).setOnClickListener {
            ViewUtils.show(progressLayout)
            viewModel.isRecurring = true
            pollPaymentStatus(0L, 0L, true)
        }
    }

    // Polls the mobile money payment for up to two minutes, then offers retry or offline payment
    private fun pollPaymentStatus(period: Long, elapsed: Long, isOfflineMethod: Boolean) {
        // Online checks run at elapsed 0, 5000, 15000 up to 115000, 13 in all, and the call with
        // 125000 shows the retry screen. In offline mode one check is made; with no payment it
        // clears isRecurring and shows a toast so the user can confirm again.
        if (elapsed < 120_000) {
            handler.postDelayed({
                viewModel.queryTransactionStatus().observe(viewLifecycleOwner) { paymentStatus ->
                    try {
                        val paymentStatusJson = JSONObject(paymentStatus)
                        // Here a true status alone counts as paid; tranRef and tranDate are stored
                        // so finishWithResult reports them.
                        if (paymentStatusJson.getBoolean("status")) {
                            val transactionObject = paymentStatusJson.optJSONObject("data")
                                .optJSONObject("invoice")
                                .optJSONObject("transaction")
                            viewModel.transactionReference = transactionObject.optString("tranRef")
                            viewModel.transactionDate = transactionObject.optString("tranDate")

                            val detailsLayout = requireView().findViewById<LinearLayout>(R.id.mobile_money_detail_layout)
                            val step2 = detailsLayout.findViewById<LinearLayout>(R.id.step2)
                            val step3 = detailsLayout.findViewById<ConstraintLayout>(R.id.step3_4)
                            val ivSuccessFail = step3.findViewById<ImageView>(R.id.iv_success_fail)
                            val tvSuccessFail = step3.findViewById<TextView>(R.id.tv_money_success_fail_msg)

                            ViewUtils.hide(step2)
                            ViewUtils.hide(detailsLayout.findViewById<ConstraintLayout>(R.id.step5))
                            step3.visibility = View.VISIBLE

                            ivSuccessFail.setImageResource(R.drawable.confirm_icon)
                            tvSuccessFail.setText(R.string.mobile_money_success_msg)

                            // The 2 s delay leaves the success screen visible; the post goes
                            // through handler, so it is dropped if the view is destroyed first.
                            handler.postDelayed( { finishWithResult(true) }, 2000)
                        } else {
                            if (!isOfflineMethod) {
                                pollPaymentStatus(10000, elapsed + period, false)
                            } else {
                                viewModel.isRecurring = false
                                ViewUtils.hide(progressLayout)
                                Toast.makeText(context, R.string.payment_not_received_yet, Toast.LENGTH_SHORT).show()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        finishWithResult(false)
                    }
                }
            }, period)
        } else {
            // The window is over: clicks are allowed again, and step3 offers retry, which restarts
            // the full two-minute window from step2, or the offline instructions, whose confirm
            // button runs one immediate check.
            viewModel.isRecurring = false

            val detailsLayout = requireView().findViewById<LinearLayout>(R.id.mobile_money_detail_layout)
            val step2 = detailsLayout.findViewById<LinearLayout>(R.id.step2)
            val step3 = detailsLayout.findViewById<ConstraintLayout>(R.id.step3_4)
            val step5 = detailsLayout.findViewById<LinearLayout>(R.id.step5)
            val btnRetry = step3.findViewById<MaterialButton>(R.id.btn_retry)
            val btnOfflineMethods = step3.findViewById<MaterialButton>(R.id.btn_offline_method)

            ViewUtils.hide(step2)
            ViewUtils.hide(step5)
            step3.visibility = View.VISIBLE
            ViewUtils.show(btnRetry)
            ViewUtils.show(btnOfflineMethods)

            btnRetry.setOnClickListener {
                ViewUtils.hide(step3)
                ViewUtils.show(step2)
                pollPaymentStatus(5000, 0, false)
            }

            btnOfflineMethods.setOnClickListener {
                ViewUtils.hide(step3)
                ViewUtils.show(step5)
                step5.findViewById<TextView>(R.id.tv_step5_instructions).text = buildOfflineInstructions()
                step5.findViewById<MaterialButton>(R.id.btn_confirm_payment_5).setOnClickListener {
                    ViewUtils.show(progressLayout)
                    pollPaymentStatus(0, 0, true)
                }
            }
        }
    }

    /**
     * Both templates get the paybill from serviceOtherDetails, the first invoice's invoiceNo as
     * account number and its amountDue; MPESA_KE uses its own template and any other code the
     * equitel one. invoiceJson and serviceJson must already be set.
     */
    private fun buildOfflineInstructions(): String {
        val invoice = viewModel.invoiceJson.optJSONObject("data")
            .optJSONArray("invoice").getJSONObject(0)
        val amountDue = invoice.optString("amountDue")
        return if (viewModel.serviceJson.optString("code") == "MPESA_KE") {
            val paybill = viewModel.serviceJson.optJSONObject("serviceOtherDetails").optString("paybill")
            val accountNo = invoice.optString("invoiceNo")
            getString(R.string.mpesa_offline_instructions, paybill, accountNo, amountDue)
        } else {
            val paybill = viewModel.serviceJson.optJSONObject("serviceOtherDetails").optString("paybill")
            val accountNo = invoice.optString("invoiceNo")
            getString(R.string.equitel_offline_instructions, paybill, accountNo, amountDue)
        }
    }

    /**
     * requireView throws without a view, hence the check; internal so other classes in the module
     * can call it.
     */
    internal fun hideKeyboard() {
        if (view != null) {
            val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(requireView().windowToken, 0)
        }
    }

    /**
     * Not cancelable, so the only exit is OK, which stores the timeout text in errorMessage so
     * that finishWithResult reports it instead of the default failure text.
     */
    internal fun showTimeout() {
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.checkout_timeout_msg)
            .setPositiveButton(android.R.string.ok) { dialog: DialogInterface?, _ ->
                dialog?.dismiss()
                viewModel.errorMessage = getString(R.string.checkout_timeout_msg)
                finishWithResult(false)
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Hidden when no conversion took place; otherwise it fills from, to, rate and source amount
     * from the forex "data" object, and tapping the layout shows or hides those rows.
     */
    private fun showConversionRate(conversionRateJson: JSONObject?, amountInfoLayout: View) {
        val layout = amountInfoLayout.findViewById<View>(R.id.conversion_rate_layout)

        if (conversionRateJson == null) {
            ViewUtils.hide(layout)
            return
        }

        ViewUtils.show(layout)
        val data = layout.findViewById<View>(R.id.conversion_rate_data)
        val tvFrom = data.findViewById<TextView>(R.id.tv_from)
        val tvTo = data.findViewById<TextView>(R.id.tv_to)
        val tvRate = data.findViewById<TextView>(R.id.tv_rate)
        val tvAmount = data.findViewById<TextView>(R.id.tv_amount)

        val dataJson = conversionRateJson.optJSONObject("data")
        tvFrom.text = dataJson.optString("fromCurrency")
        tvTo.text = dataJson.optString("toCurrency")
        tvRate.text = dataJson.optString("rate")
        tvAmount.text = dataJson.optString("fromAmount")

        layout.setOnClickListener {
            data.visibility = if (data.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
    }

}
