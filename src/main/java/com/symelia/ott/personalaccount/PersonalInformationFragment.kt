/*
 * Shows one user's account details: onCreateView inflates the layout, then onViewCreated calls
 * initView, which finds seven text views and fills them from the user given to the constructor.
 * initView reads the fragment's view, so it only works after onCreateView has returned one.
 */
package com.symelia.ott.personalaccount

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.symelia.ott.R

import java.util.Locale

/**
 * The user comes only through the constructor and is not put into the fragment's arguments or
 * saved state.
 */
class PersonalInformationFragment(val user: User) : Fragment() {

    private lateinit var personalAccount: TextView
    private lateinit var balance: TextView
    private lateinit var bonus: TextView
    private lateinit var fio: TextView
    private lateinit var phone: TextView
    private lateinit var address: TextView
    private lateinit var email: TextView


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_personal_information, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    fun initView() {
        // If the view is null or the id is absent from the layout, the cast throws rather than
        // leaving the field unset.
        personalAccount = view?.findViewById<TextView>(R.id.textViewPersonalAccount) as TextView
        balance = view?.findViewById<TextView>(R.id.textViewBalance) as TextView
        bonus = view?.findViewById<TextView>(R.id.textViewBonus) as TextView
        fio = view?.findViewById<TextView>(R.id.textViewFio) as TextView
        phone = view?.findViewById<TextView>(R.id.textViewPhone) as TextView
        address = view?.findViewById<TextView>(R.id.textViewAddress) as TextView
        email = view?.findViewById<TextView>(R.id.textViewEmail) as TextView

        personalAccount.text = user.personalAccount
        val grn = resources.getString(R.string.grn).lowercase(Locale.getDefault())
        // The amount is followed by a space and the lowercased resource text, so a balance of 12.5
        // shows as 12.5 and then that suffix.
        balance.text = "${user.balance} $grn"
        val bonuses = resources.getString(R.string.bonuses).lowercase(Locale.getDefault())
        bonus.text = "${user.bonusBalance} $bonuses"
        fio.text = "${user.lastName} ${user.firstName} ${user.middleName}"
        phone.text = user.phone
        address.text = user.address
        email.text = user.email
    }
}
