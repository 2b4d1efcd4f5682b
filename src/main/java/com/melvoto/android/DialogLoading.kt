/*
 * Fragment that inflates the loading layout. newInstance is its factory: it stores the caller's
 * Interaction as delegate and attaches an empty arguments Bundle.
 */
package com.melvoto.android

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

class DialogLoading : Fragment() {


    /**
     * Held only in memory and set by newInstance. No method in this class calls onCancel on it.
     */
    private var delegate: Interaction? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view=inflater.inflate(R.layout.dialog_loading, container, false)

        setAutoHide()
        return view

    }

    fun setAutoHide() {
    }

    interface Interaction {
        fun onCancel()
    }
    companion object {


        fun newInstance(delegate: Interaction): DialogLoading {
            val ret = DialogLoading()
            val args = Bundle()
            ret.delegate = delegate
            ret.arguments = args
            return ret
        }
    }
}
