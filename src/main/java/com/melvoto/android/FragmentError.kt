/*
 * Fragment showing the error layout, whose retry button forwards the tap to the Interaction passed
 * to newInstance. The delegate exists only in a lateinit field, so the fragment must come from
 * newInstance. Otherwise a click throws UninitializedPropertyAccessException.
 */
package com.melvoto.android

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

class FragmentError : Fragment() {
    interface Interaction {
        fun onTry()
    }

    private lateinit var delegate: Interaction

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.fragment_error, container, false)
        view.findViewById<Button>(R.id.btnTry).apply {
            setOnClickListener {
                delegate.onTry()
            }
        }

        return view

    }


    companion object {

        fun newInstance(delegate: Interaction): FragmentError {
            val ret = FragmentError()
            val args = Bundle()
            ret.arguments = args
            // The arguments Bundle stays empty; the delegate is set directly on the instance
            // instead.
            ret.delegate = delegate
            return ret
        }
    }
}
