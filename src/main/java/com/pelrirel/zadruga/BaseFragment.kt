/*
 * Base fragment that looks up App from its context at attach, activity creation or resume,
 * whichever comes first.
 */
package com.pelrirel.zadruga

import android.content.Context
import android.os.Bundle

import androidx.fragment.app.Fragment

open class BaseFragment : Fragment() {
    /**
     * Kept once set: each hook assigns it only while it is still null, so onAttach normally fills
     * it.
     */
    var mApp: App? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (this.mApp == null) {
            this.mApp = activity?.applicationContext as App
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (this.mApp == null) {
            this.mApp = context.applicationContext as App
        }
    }

    override fun onResume() {
        super.onResume()
        if (this.mApp == null) {
            this.mApp = activity?.applicationContext as App
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
