/*
 * Builds a settings screen with one switch for each key in the app's sourcesMap, sorted by key,
 * with a switch turned on when its key is in the list SettingsManager.getMySources returns.
 * Toggling any switch goes through onCheckedChanged, which adds or removes that key through
 * SettingsManager and logs one interaction event per fragment instance. The privacy policy title
 * opens a browser view, or shows a toast and reports the exception if that fails. The view fields
 * are lateinit, so only code that runs after onCreateView may touch them, and mApp must be
 * non-null whenever views are built or switches toggled.
 */
package com.pelrirel.zadruga.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import com.crashlytics.android.Crashlytics
import com.pelrirel.zadruga.BaseFragment
import com.pelrirel.zadruga.R
import com.pelrirel.zadruga.helpers.SettingsManager
import com.pelrirel.zadruga.helpers.Utils

class SettingsFragment : BaseFragment(), CompoundButton.OnCheckedChangeListener {

    lateinit var mSourcesLayout: LinearLayout
    lateinit var mSourcesLayoutTitle: AppCompatTextView
    lateinit var mNotificationsTitle: AppCompatTextView
    lateinit var mNotificationsCheckBox: AppCompatCheckBox
    lateinit var mPrivacyPolicyTitle: AppCompatTextView
    /**
     * Becomes true after the first toggle, so "settings_user_interaction" is logged at most once
     * per fragment instance.
     */
    var interactionLogged = false

    /**
     * Shared listener for every source switch; the switch's tag picks the key to add or remove.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (isChecked) {
            SettingsManager.addSource(mApp!!,buttonView?.tag.toString())
        } else {
            SettingsManager.removeSource(mApp!!,buttonView?.tag.toString())
        }
        if (!interactionLogged) {
            mApp?.logEvent("settings_user_interaction")
            interactionLogged = true
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_settings, container, false)

        mSourcesLayout = rootView.findViewById(R.id.settings_sources)
        mSourcesLayoutTitle = rootView.findViewById(R.id.settings_sources_title)
        mNotificationsTitle = rootView.findViewById(R.id.settings_notifications_title)
        mNotificationsCheckBox = rootView.findViewById(R.id.settings_notifications_checkbox)
        mPrivacyPolicyTitle = rootView.findViewById(R.id.settings_privacy_policy_title)

        mSourcesLayoutTitle.typeface = Utils.getTypeface(mApp!!,"typeface_bold")
        mNotificationsTitle.typeface = Utils.getTypeface(mApp!!,"typeface_bold")
        mNotificationsCheckBox.typeface = Utils.getTypeface(mApp!!,"typeface_regular")
        mPrivacyPolicyTitle.typeface = Utils.getTypeface(mApp!!,"typeface_bold")

        // Read once here and used only to set each switch's starting state; toggles after that go
        // straight to SettingsManager.
        val mySources = SettingsManager.getMySources(mApp!!)

        val keyArray = ArrayList<String>()
        for (key in mApp!!.sourcesMap.keys) {
            keyArray.add(key)
        }

        // Sorting by key, not by display text, fixes the order: keys "b" and "a" appear as "a"
        // then "b", whatever their display names are.
        keyArray.sort()

        for (key in keyArray) {
            // Inflated with no parent, so layout params from the XML root are dropped; the next
            // lines supply them.
            val switchLayout  = inflater.inflate(R.layout.switch_compat_layout,null) as LinearLayout
            val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // These margins are raw pixels, while the padding below is converted from dp.
            layoutParams.setMargins(50,30,50,30)
            switchLayout.layoutParams = layoutParams
            val imageView: AppCompatImageView = switchLayout.findViewById(R.id.switch_favicon)
            Utils.loadImageUrl(mApp!!.getSourceIcon(key),imageView,false, null)
            imageView.visibility = View.VISIBLE
            val switchCompat: SwitchCompat = switchLayout.findViewById(R.id.switch_text)
            // The tag carries the source key read back in onCheckedChanged
            switchCompat.tag = key
            // The !! throws if this key has no display value.
            switchCompat.text = mApp!!.sourcesMap[key]?.display!!
            switchCompat.textSize = 18f
            switchCompat.typeface = Utils.getTypeface(mApp!!,"typeface_regular")
            switchCompat.setPadding(0,Utils.dpToPx(mApp!!,10),0,0)
            // The state is set before the listener is attached, so restoring it does not call
            // SettingsManager or log an interaction.
            switchCompat.isChecked = mySources.contains(key)
            switchCompat.setOnCheckedChangeListener(this)

            mSourcesLayout.addView(switchLayout)
        }

        mPrivacyPolicyTitle.setOnClickListener {
            // Catching Throwable also covers the case where no activity can handle the view
            // intent; the event is logged only when startActivity returns normally.
            try {
                startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://news.example/pravila")))
                mApp!!.logEvent("privacy_policy")
            } catch (e: Throwable) {
                Toast.makeText(mApp!!, R.string.message_error_no_browser, Toast.LENGTH_LONG).show()
                Crashlytics.logException(e)
                e.printStackTrace()

            }
        }

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        val TAG: String = SettingsFragment::class.java.getSimpleName()

        @JvmStatic
        fun newInstance(): SettingsFragment {
            val fragment = SettingsFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
