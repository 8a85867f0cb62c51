/*
 * Lets the user adjust brightness, contrast or saturation with three seek bars and forwards each
 * change to the hosting MediaEditorActivity. The bottom navigation picks which adjustment is being
 * edited by showing exactly one seek bar and hiding the other two. All three seek bars share this
 * fragment as their listener, so onProgressChanged tells them apart by view id. If the fragment is
 * detached or hosted by any other activity, progress changes are dropped.
 */
package com.brinotia.hypnos.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar

import androidx.fragment.app.Fragment

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.brinotia.hypnos.R
import com.brinotia.hypnos.activity.MediaEditorActivity

class ChromaFragment : Fragment(), SeekBar.OnSeekBarChangeListener {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_chromal, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val navigationView = view.findViewById<BottomNavigationView>(R.id.navigation)
        val brightnessSeekBar = view.findViewById<SeekBar>(R.id.brightness_seek_bar)
        val contrastSeekBar = view.findViewById<SeekBar>(R.id.contrast_seek_bar)
        val saturationSeekBar = view.findViewById<SeekBar>(R.id.saturation_seek_bar)
        // One shared listener means a new slider must also get a branch in onProgressChanged, or
        // its changes are ignored.
        brightnessSeekBar.setOnSeekBarChangeListener(this)
        contrastSeekBar.setOnSeekBarChangeListener(this)
        saturationSeekBar.setOnSeekBarChangeListener(this)
        // Each branch hides the two other bars, so only the chosen adjustment's slider stays on
        // screen.
        navigationView.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.brightness -> {
                    brightnessSeekBar.visibility = View.VISIBLE
                    contrastSeekBar.visibility = View.GONE
                    saturationSeekBar.visibility = View.GONE
                }
                R.id.contrast -> {
                    brightnessSeekBar.visibility = View.GONE
                    contrastSeekBar.visibility = View.VISIBLE
                    saturationSeekBar.visibility = View.GONE
                }
                R.id.saturation -> {
                    brightnessSeekBar.visibility = View.GONE
                    contrastSeekBar.visibility = View.GONE
                    saturationSeekBar.visibility = View.VISIBLE
                }
            }
            // Returning true lets the navigation view mark the tapped item as selected.
            true
        }
    }

    /**
     * fromUser is not checked, so a progress set from code is forwarded to the activity just like
     * a drag.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        val activity = activity
        if (activity != null && activity is MediaEditorActivity) {
            // A null seekBar or an unknown id matches no branch and changes nothing.
            when(seekBar?.id){
                R.id.brightness_seek_bar -> {
                    activity.setBrightness(progress)
                }
                R.id.contrast_seek_bar -> {
                    activity.setContrast(progress)
                }
                R.id.saturation_seek_bar -> {
                    activity.setSaturation(progress)
                }
            }
        }
    }

    /**
     * The start and stop of a drag need no handling; only the progress values matter.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }
}
