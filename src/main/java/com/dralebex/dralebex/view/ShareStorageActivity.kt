/*
 * Shows the SD card storage of a shared device. It swaps a single container between loading,
 * offline, no-card and card-list fragments depending on what the device reports. onCreate needs a
 * "uid" extra, hooks avClientCallback and the broadcast receiver, shows the loading view and sends
 * command 140 through LiveAudioActivity.avClientManager; the SD card reply under command 141 is
 * decoded into sdCardVo, which picks the next fragment. The class also serves as AudioPlayHost
 * with one shared MediaPlayer, whose playingTag and type send play-state changes to the matching
 * list fragment. Pausing, going back, ringing-accept or a phone state change all end the activity.
 */
package com.dralebex.dralebex.view

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentTransaction
import app.api.ApiManager
import app.api.AvClient
import audio.AudioPlayHost
import app.ui.binding.FragmentHostAltBinding
import com.dralebex.dralebex.R
import com.dralebex.dralebex.fragment.CloudListFragment
import com.dralebex.dralebex.fragment.DeviceOfflineFragment
import com.dralebex.dralebex.fragment.LoadingFragment
import com.dralebex.dralebex.fragment.NoSdCardFragment
import com.dralebex.dralebex.fragment.SdCardListFragment
import com.renvovio.api.JavaToC
import app.model.UsageStats
import rx.RxViews
import java.io.IOException

class ShareStorageActivity : BaseActivity(), View.OnClickListener,
    MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, AudioPlayHost {

    /**
     * Set only while handling command 141. switchSdCard and the SdCardListFragment branch of
     * switchFragment dereference it with !!, so they must run after that reply arrives.
     */
    private var sdCardVo: UsageStats? = null
    private var lastSelectFragmentTag: String = ""

    private val avClientCallback = object : AvClient.ConnectionListener {
        override fun onStatus(uid: String, status: Int) {
            // Any negative status counts as the device being unreachable and shows the offline
            // view; zero and positive statuses are ignored here.
            if (status < 0) {
                switchFragment(
                    DeviceOfflineFragment::class.java.simpleName,
                    getString(R.string.LiveViewLanguage12)
                )
            }
        }

        override fun onCommand(uid: String, command: Int, data: ByteArray?, other: Any?) {
            when (command) {
                // A null payload is skipped. The receiver below turns an
                // ACTION_GET_ALIAS_BY_USERNAME_RESPONSE broadcast into the offline view naming the
                // alias.
                10002 -> if (data != null) {
                    // The payload is read as UTF-8 JSON and its "username" field taken, with an
                    // empty default. The alias lookup is asynchronous and nothing is switched at
                    // this point.
                    val bindUsername =
                        AvClient.parseJsonField(String(data!!, Charsets.UTF_8), "username", "") as String
                    ApiManager.getInstance()
                        .getAliasByUsername(LoginActivity.getLoginToken(), bindUsername)
                }

                141 -> {
                    data?.apply {
                        if (isNotEmpty()) {
                            // The native side decodes the SD card reply into three values
                            val longs = LongArray(3)
                            JavaToC.ctrlJava2c(
                                command,
                                ByteArray(1),
                                longs,
                                data,
                                size
                            )
                            // Each decoded long is narrowed with toInt, so a value outside the Int
                            // range wraps instead of failing.
                            sdCardVo = UsageStats(
                                longs[0].toInt(),
                                longs[1].toInt(), longs[2].toInt()
                            )
                            // Capacity codes 0 and 3 are the same codes switchSdCard sends to
                            // NoSdCardFragment; for them total and remaining are forced to zero,
                            // whatever the device returned.
                            if (sdCardVo!!.capacity == 0 || sdCardVo!!.capacity == 3) {
                                sdCardVo!!.total = 0
                                sdCardVo!!.remaining = 0
                            }
                            switchSdCard()
                        }
                    }
                }

                // Command 27 leads to the same offline view and message as a negative connection
                // status.
                27 ->
                    switchFragment(
                        DeviceOfflineFragment::class.java.simpleName,
                        getString(R.string.LiveViewLanguage12)
                    )
            }
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only reacts while the activity
     * exists. Every action it handles must also be added in getFilter.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.dralebex.dralebex.api.ACTION_GET_ALIAS_BY_USERNAME_RESPONSE" -> {
                    switchFragment(
                        DeviceOfflineFragment::class.java.simpleName,
                        String.format(
                            getString(R.string.LiveViewLanguage6_1),
                            "${intent.getStringExtra("alias")}"
                        )
                    )
                }

                "com.dralebex.dralebex.api.ACTION_FINISH_RINGING_ACCEPT",
                TelephonyManager.ACTION_PHONE_STATE_CHANGED -> finish()

            }
        }
    }
    private lateinit var mBinding: FragmentHostAltBinding

    /**
     * A new IntentFilter is built on each call; the actions listed here must match the branches in
     * receiver.onReceive.
     */
    private fun getFilter(): IntentFilter {
        val intentFilter = IntentFilter()
        intentFilter.apply {
            addAction("com.dralebex.dralebex.api.ACTION_GET_ALIAS_BY_USERNAME_RESPONSE")
            addAction("com.dralebex.dralebex.api.ACTION_FINISH_RINGING_ACCEPT")
            addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        }
        return intentFilter
    }

    /**
     * Requires sdCardVo to be set already; it is called only from the command 141 handler, right
     * after assignment.
     */
    private fun switchSdCard() {
        if (sdCardVo!!.capacity == 0 || sdCardVo!!.capacity == 3) {
            switchFragment(NoSdCardFragment::class.java.simpleName)
        } else {
            switchFragment(SdCardListFragment::class.java.simpleName)
        }
    }

    /**
     * Created lazily by the first playVoice, then reused for later tracks through reset, and
     * stopped and released in onDestroy.
     */
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Names the item loaded in mediaPlayer. onCompletion clears it, and getPlayTag reports it only
     * while audio is actually playing.
     */
    private var playingTag: String = ""

    /**
     * Chooses which fragment class receives play-state updates. The initial -1 matches neither
     * TYPE constant, so updates sent before any successful playVoice are dropped.
     */
    private var type: Int = -1

    /**
     * Forwards to the first attached fragment of the class chosen by type. If no such fragment is
     * attached, the update is silently lost.
     */
    private fun updateFragmentPlayState(info: String, playState: Boolean) {
        when (type) {
            TYPE_CLOUDFRAGMENT -> {
                for (i in supportFragmentManager.fragments.indices) {
                    if (supportFragmentManager.fragments[i] is CloudListFragment) {
                        val cf: CloudListFragment =
                            supportFragmentManager.fragments[i] as CloudListFragment
                        cf.updateAdapterPlayState(info, playState)
                        break
                    }
                }
            }

            TYPE_SDCARDFRAGMENT -> {
                for (i in supportFragmentManager.fragments.indices) {
                    if (supportFragmentManager.fragments[i] is SdCardListFragment) {
                        val sdf: SdCardListFragment =
                            supportFragmentManager.fragments[i] as SdCardListFragment
                        sdf.updateAdapterPlayState(info, playState)
                        break
                    }
                }
            }
        }

    }


    /**
     * Copied from the "uid" extra in onCreate and passed on to SdCardListFragment in its
     * arguments.
     */
    private var uid: String = ""

    /**
     * Stops the SD card audio manager if one exists, otherwise the live client's manager. onPause
     * also calls this, so leaving the screen in any way ends the session.
     */
    override fun finish() {
        super.finish()
        if (SdCardListFragment.sdcardAudioManager == null) {
            LiveAudioActivity.avClientManager?.stop()
        } else {
            SdCardListFragment.sdcardAudioManager!!.stop()
        }
    }


    override fun getPlayTag(): String {
        // A paused player, or one still preparing, reports an empty tag, just like no player at
        // all.
        return if (mediaPlayer == null) "" else if (mediaPlayer!!.isPlaying) "${playingTag}" else ""
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.back -> onBackPressed()
        }
    }

    /**
     * Clearing playingTag means replaying the same item goes through playVoice's different-tag
     * path. For example, after "a" completes, playVoice("a") resets and prepares it again instead
     * of calling start.
     */
    override fun onCompletion(player: MediaPlayer?) {
        if (mediaPlayer != null) {
            updateFragmentPlayState("${playingTag}", false)
        }
        playingTag = ""
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        mBinding = FragmentHostAltBinding.inflate(layoutInflater)
        LiveAudioActivity.addAvClientCallBack(avClientCallback)
        // From API 33, receivers registered at runtime need an export flag; RECEIVER_NOT_EXPORTED
        // still lets system broadcasts such as the phone state change arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, getFilter(), Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, getFilter())
        }
        setContentView(mBinding.rootView)
        RxViews.clicks(mBinding.header.back).subscribe {
            onClick(it)
        }
        mBinding.header.title.setText(getString(R.string.str_base_share_rights))
        val tmpUid = intent.getStringExtra("uid") ?: ""
        // A missing or empty uid closes the screen at once; the return stops the device request
        // from being sent.
        if (TextUtils.isEmpty(tmpUid)) {
            finish()
            return
        }
        uid = tmpUid
        // Loading is shown first. With no client manager it is immediately replaced by the offline
        // view.
        switchFragment(LoadingFragment::class.java.simpleName)
        if (LiveAudioActivity.avClientManager == null) {
            switchFragment(
                DeviceOfflineFragment::class.java.simpleName,
                getString(R.string.LiveViewLanguage43)
            )
        } else {
            switchFragment(LoadingFragment::class.java.simpleName)
            // Requests the SD card state with a one-byte payload; the reply is handled under
            // command 141 in avClientCallback, which then leaves the loading view.
            LiveAudioActivity.avClientManager.sendOrQueue(
                140,
                ByteArray(1),
                0
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Removing the callback stops later device events from calling switchFragment on a
        // destroyed activity.
        LiveAudioActivity.removeAvClientCallBack(avClientCallback)
        if (mediaPlayer != null) {
            mediaPlayer!!.stop()
            mediaPlayer!!.release()
        }
        unregisterReceiver(receiver)
        mediaPlayer = null
        if (SdCardListFragment.sdcardAudioManager != null) {
            SdCardListFragment.sdcardAudioManager!!.release()
        }
        SdCardListFragment.sdcardAudioManager = null
    }

    override fun onPause() {
        super.onPause()
        finish()
    }

    override fun onPrepared(player: MediaPlayer?) {
        if (mediaPlayer != null) {
            mediaPlayer!!.start()
            updateFragmentPlayState("${playingTag}", true)
        }
    }

    /**
     * Three paths. With no player, one is created and prepared asynchronously. The same tag
     * toggles between pause and resume. A different tag stops the old track, marks it not playing,
     * and prepares the new one. Playback itself starts in onPrepared. If setDataSource throws,
     * playingTag and type keep their previous values.
     */
    override fun playVoice(tag: String, address: String, type: Int) {
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer()
            mediaPlayer!!.setOnPreparedListener(this)
            mediaPlayer!!.setOnCompletionListener(this)
            try {
                mediaPlayer!!.setDataSource(address)
                playingTag = tag
                this.type = type
                mediaPlayer!!.isLooping = false
                mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
                mediaPlayer!!.prepareAsync()
            } catch (e1: IOException) {
                e1.printStackTrace()
            }
        } else {
            if (tag == playingTag) {
                if (mediaPlayer!!.isPlaying) {
                    updateFragmentPlayState(tag, false)
                    mediaPlayer!!.pause()
                } else {
                    mediaPlayer!!.start()
                    updateFragmentPlayState(tag, true)
                }
            } else {
                // reset puts the player back in its idle state, which setDataSource requires
                // before a new source can be loaded.
                if (mediaPlayer!!.isPlaying) mediaPlayer!!.stop()
                updateFragmentPlayState("${playingTag}", false)
                mediaPlayer!!.reset()
                try {
                    mediaPlayer!!.setDataSource(address)
                    playingTag = tag
                    this.type = type
                    mediaPlayer!!.prepareAsync()
                } catch (e1: IOException) {
                    e1.printStackTrace()
                }
            }
        }
    }

    /**
     * Pauses only when info names the current track and it is playing; any other call does
     * nothing.
     */
    override fun stopVoice(info: String?, fileName: String?, type: Int) {
        if (mediaPlayer != null && info == playingTag) {
            if (mediaPlayer!!.isPlaying) {
                updateFragmentPlayState(info, false)
                mediaPlayer!!.pause()
            }
        }
    }

    fun switchFragment(tag: String) {
        switchFragment(tag, "")
    }

    /**
     * First notes whether a fragment with this tag exists, then removes every other fragment in
     * one commit. Next it either adds a new fragment for the tag or reattaches the existing one.
     * When a fragment is reused, the info argument is not applied again: an offline view opened
     * with one message keeps that message when switchFragment is called again with another. A tag
     * not listed in the when adds nothing but is still pushed onto the back stack.
     */
    fun switchFragment(tag: String, info: String) {
        var hasFragment = false
        for (i in supportFragmentManager.fragments.indices) {
            if (tag == supportFragmentManager.fragments[i].tag) {
                hasFragment = true
                break
            }
        }
        var transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
        for (i in supportFragmentManager.fragments.indices) {
            if (tag != supportFragmentManager.fragments[i].tag) {
                transaction.remove(supportFragmentManager.fragments[i])
            }
        }
        transaction.commit()
        transaction = supportFragmentManager.beginTransaction()
        if (!hasFragment) {
            transaction.setReorderingAllowed(true)
            when (tag) {
                NoSdCardFragment::class.java.simpleName -> transaction.add(
                    R.id.container,
                    NoSdCardFragment::class.java,
                    null,
                    tag
                )

                SdCardListFragment::class.java.simpleName -> transaction.add(
                    R.id.container,
                    SdCardListFragment::class.java,
                    bundleOf(
                        "progress" to sdCardVo!!.usedPercent,
                        "uid" to uid,
                        "shareUser" to true
                    ),
                    tag
                )

                LoadingFragment::class.java.simpleName -> transaction.add(
                    R.id.container,
                    LoadingFragment::class.java,
                    null,
                    tag
                )

                DeviceOfflineFragment::class.java.simpleName -> transaction.add(
                    R.id.container,
                    DeviceOfflineFragment::class.java,
                    bundleOf(
                        "info" to info
                    ),
                    tag
                )
            }
            // Back navigation never pops this stack, because onBackPressed calls finish.
            transaction.addToBackStack(tag)
                .commit()
        } else {
            val fragment = supportFragmentManager.findFragmentByTag(tag)
            if (fragment != null) {
                transaction.attach(fragment).commit()
            }
        }
        lastSelectFragmentTag = tag
    }

    /**
     * Values for playVoice's type argument; they decide which list fragment
     * updateFragmentPlayState notifies.
     */
    companion object {
        const val TYPE_CLOUDFRAGMENT = 0
        const val TYPE_SDCARDFRAGMENT = 1
    }
}
