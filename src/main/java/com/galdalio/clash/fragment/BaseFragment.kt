/*
 * Every page inflates the same base layout and then fills its title bar and content container in
 * init.
 */
package com.galdalio.clash.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.galdalio.clash.R
import com.galdalio.clash.base.HttpObserver

/**
 * A title bar over a container; the page fills both in init.
 */
abstract class BaseFragment : Fragment(), HttpObserver {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the Fragment adds the returned view to its container
        // itself.
        val v = inflater.inflate(R.layout.fragment_base, container, false)
        // getView still returns null inside init, because Fragment records the view only after
        // onCreateView returns.
        init(
            v.findViewById(R.id.rlTitleBar),
            v.findViewById(R.id.ivBack),
            v.findViewById(R.id.tvMore),
            v.findViewById(R.id.tvTitle),
            v.findViewById(R.id.flContainer)
        )
        return v
    }

    abstract fun init(
        titleBarRl: RelativeLayout,
        backIv: ImageView,
        moreTv: TextView,
        titleTv: TextView,
        container: FrameLayout
    )
}
