/*
 * Hosts one fragment container that shows cloud audio or SD card storage for the uid in the
 * launching intent, chosen by the fragment_type extra. In SD card mode it sends a request through
 * the client manager shared by LiveAudioActivity, shows a loading view, and on the response swaps
 * to a card, list or no-card view, while status and command callbacks can swap in an offline view.
 * A broadcast receiver supplies the alias for one offline message and closes the screen on
 * ringing-accept or phone state broadcasts. The activity is also the audio host for its fragments:
 * it owns one MediaPlayer and pushes play state back to the list fragment. Every view change goes
 * through switchFragment, which records the tag that onBackPressed later reads.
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
import app.api.ApiManager
import app.api.AvClient
import app.model.UsageStats
import app.ui.binding.FragmentHostBinding
import audio.AudioPlayHost
import rx.RxViews
import com.dralebex.dralebex.R
import com.dralebex.dralebex.fragment.CloudAudioFragment
import com.dralebex.dralebex.fragment.DeviceOfflineFragment
import com.dralebex.dralebex.fragment.LoadingFragment
import com.dralebex.dralebex.fragment.NoSdCardFragment
import com.dralebex.dralebex.fragment.SdCardFragment
import com.dralebex.dralebex.fragment.SdCardListFragment
import com.renvovio.api.JavaToC
import java.io.IOException
import java.nio.charset.StandardCharsets

class Storage2Activity : BaseActivity(), View.OnClickListener, MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, AudioPlayHost {

    /**
     * Assigned in onCreate before any view access.
     */
    private lateinit var mBinding: FragmentHostBinding
    /**
     * True only when opened in SD card mode; offline and alias updates replace the view only then,
     * so the cloud view is never swapped out.
     */
    private var sdcardView: Boolean = false
    /**
     * Read by switchSdCard to decide whether a new SD response reopens the detail fragment or the
     * list; set true when SdCardFragment is added, false when the list is added or reattached.
     */
    private var enterSdCardFragment: Boolean = false
    /**
     * Null until the first command 141 arrives; switchSdCard and adding the list fragment
     * dereference it with !!, so those paths must come after a response.
     */
    private var sdCardVo: UsageStats? = null

    /**
     * Empty until the alias broadcast arrives.
     */
    private var alias: String = ""
    /**
     * Tag most recently passed to switchFragment, even if no branch added a fragment for it.
     */
    private var lastSelectFragmentTag: String = ""


    private fun getFilter(): IntentFilter {
        val filter = IntentFilter()
        filter.addAction("com.dralebex.dralebex.api.ACTION_GET_ALIAS_BY_USERNAME_RESPONSE")
        filter.addAction("com.dralebex.dralebex.api.ACTION_FINISH_RINGING_ACCEPT")
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        return filter
    }

    /**
     * The alias response stores the alias, sets deviceOfflineType to 2 and, in SD mode, shows the
     * offline view formatted with it; the other two actions just close the screen.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if ("com.dralebex.dralebex.api.ACTION_GET_ALIAS_BY_USERNAME_RESPONSE" == action) {
                // Kotlin's nullable toString turns a missing extra into the text "null".
                alias = intent.getStringExtra("alias").toString()
                deviceOfflineType = 2
                if (sdcardView) {
                    switchFragment(
                        DeviceOfflineFragment::class.java.getSimpleName(),
                        String.format(getString(R.string.LiveViewLanguage6_1), alias)
                    )
                }
            } else if ("com.dralebex.dralebex.api.ACTION_FINISH_RINGING_ACCEPT" == action || TelephonyManager.ACTION_PHONE_STATE_CHANGED == action) {
                finish()
            }
        }
    }

    /**
     * Compared with fragment_type; a missing or other value matches neither branch in onCreate,
     * leaving no fragment and no title.
     */
    private val cloudStorage = "cloudStorage"
    private val sdCardStorage = "sdCardStorage"
    private var uid = ""
    /**
     * Created lazily by playVoice, reused across tracks through reset, released in onDestroy.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Tag of the track loaded in the player; onCompletion clears it.
     */
    private var playingTag = ""
    /**
     * Set by playVoice; only 1 lets updateFragmentPlayState reach the list fragment, and -1 means
     * nothing was played yet.
     */
    private var type = -1

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        mBinding = FragmentHostBinding.inflate(layoutInflater)
        // avClientCallback is a property initialised at construction, so it exists here; it is
        // removed again in onDestroy.
        LiveAudioActivity.addAvClientCallBack(avClientCallback)
        setContentView(mBinding.root)
        // From API 33 registration must state export; older versions use the two-argument form.
        // Registering before the uid check means onDestroy's unregisterReceiver always finds it,
        // even after the early return.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, getFilter(), Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, getFilter())
        }



        // Clicks reach onClick, which acts only on R.id.back; the returned subscription is not
        // kept.
        RxViews.clicks(mBinding.header.back)
            .subscribe(this::onClick)

        val uid_get: String? = intent.getStringExtra("uid")
        val fragmentType: String? = intent.getStringExtra("fragment_type")
        // isEmpty treats null and "" alike; finish still runs onDestroy, which undoes the
        // registrations above.
        if (TextUtils.isEmpty(uid_get)) {
            finish()
            return
        }
        uid = uid_get ?: ""
        if (fragmentType.equals(cloudStorage)) {
            mBinding.header.title.text = getString(R.string.newstorage28)
            switchFragment(CloudAudioFragment::class.java.simpleName)
        } else if (fragmentType.equals(sdCardStorage)) {
            mBinding.header.title.text = getString(R.string.streamingcalls4)
            sdcardView = true
            // For example deviceOfflineType 0 with a manager shows loading and sends the request;
            // 1 and 2 show offline messages; anything else, including 0 with no manager, shows
            // LiveViewLanguage43.
            if (deviceOfflineType == 0 && LiveAudioActivity.avClientManager != null) {
                // Stays on screen until command 141 reaches onCommand, which calls switchSdCard.
                switchFragment(LoadingFragment::class.java.simpleName)
                // request the SD card info
                LiveAudioActivity.avClientManager!!.sendOrQueue(140, ByteArray(1), 0)
            } else if (deviceOfflineType == 1) {
                switchFragment(
                    DeviceOfflineFragment::class.java.simpleName,
                    getString(R.string.LiveViewLanguage12)
                )
            } else if (deviceOfflineType == 2) {
                switchFragment(
                    DeviceOfflineFragment::class.java.simpleName,
                    String.format(getString(R.string.LiveViewLanguage6_1), alias)
                )
            } else {
                switchFragment(
                    DeviceOfflineFragment::class.java.simpleName,
                    getString(R.string.LiveViewLanguage43)
                )
            }
        }
    }

    /**
     * Capacity 0 or 3 gives NoSdCardFragment; any other value, e.g. 1 with enterSdCardFragment
     * false, gives SdCardListFragment. Requires sdCardVo to be set.
     */
    private fun switchSdCard() {
        if (sdCardVo!!.capacity != 0 && sdCardVo!!.capacity != 3) {
            if (enterSdCardFragment) {
                switchFragment(SdCardFragment::class.java.simpleName)
            } else {
                switchFragment(SdCardListFragment::class.java.simpleName)
            }
        } else {
            switchFragment(NoSdCardFragment::class.java.simpleName)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        unregisterReceiver(receiver)
        LiveAudioActivity.removeAvClientCallBack(avClientCallback)
        // Stop then release, then null the field; the static sdcardAudioManager is likewise
        // stopped, released and cleared.
        mediaPlayer?.let {
            it.stop()
            it.release()
        }
        SdCardListFragment.sdcardAudioManager?.stop()
        mediaPlayer = null
        SdCardListFragment.sdcardAudioManager?.release()
        SdCardListFragment.sdcardAudioManager = null
    }

    /**
     * Stops the list fragment's audio manager if one exists, otherwise the shared client manager.
     */
    override fun finish() {
        super.finish()
        val sdcardAudioManager = SdCardListFragment.sdcardAudioManager
        if (sdcardAudioManager != null) {
            sdcardAudioManager.stop()
        } else {
            LiveAudioActivity.avClientManager?.stop()
        }
    }

    /**
     * Paused or finished playback reports "", so callers only see a tag while sound is audible.
     */
    override fun getPlayTag(): String {
        return if (mediaPlayer?.isPlaying == true) {
            playingTag
        } else {
            ""
        }
    }

    /**
     * Three cases: no player creates one and prepares asynchronously, and onPrepared starts it;
     * the loaded tag toggles pause and resume; another tag stops the old one, marks it not
     * playing, resets and loads the new address. After onCompletion clears playingTag, the same
     * item lands in the last branch and reloads.
     */
    override fun playVoice(tag: String, address: String, type: Int) {
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer()
            try {
                mediaPlayer?.setDataSource(address)
                playingTag = tag
                this.type = type
                mediaPlayer?.isLooping = false
                mediaPlayer?.setAudioStreamType(AudioManager.STREAM_MUSIC)
                mediaPlayer?.prepareAsync()
                mediaPlayer?.setOnPreparedListener(this)
                mediaPlayer?.setOnCompletionListener(this)
            } catch (e: IOException) {
                e.printStackTrace()
                // A failed setDataSource leaves no player, so the next call starts again in the
                // create branch.
                mediaPlayer?.release()
                mediaPlayer = null
            }
        } else if (tag == playingTag) {
            if (mediaPlayer?.isPlaying == true) {
                updateFragmentPlayState(tag, false)
                mediaPlayer?.pause()
            } else {
                mediaPlayer?.start()
                updateFragmentPlayState(tag, true)
            }
        } else {
            if (mediaPlayer?.isPlaying == true) {
                mediaPlayer?.stop()
            }
            updateFragmentPlayState(playingTag, false)
            // reset returns the player to the idle state, the only state where setDataSource may
            // be called again.
            mediaPlayer?.reset()
            try {
                mediaPlayer?.setDataSource(address)
                playingTag = tag
                this.type = type
                mediaPlayer?.prepareAsync()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Pauses rather than stops, so a later playVoice with the same tag resumes; path and type are
     * not read, and a different or idle tag does nothing.
     */
    override fun stopVoice(tag: String?, path: String?, type: Int) {
        if (mediaPlayer == null) {
            return
        }
        if (tag == playingTag && mediaPlayer?.isPlaying == true) {
            updateFragmentPlayState(tag, false)
            mediaPlayer?.pause()
        }
    }

    /**
     * Called when prepareAsync finishes; starts playback and marks the loaded tag as playing.
     */
    override fun onPrepared(player: MediaPlayer?) {
        if (mediaPlayer != null) {
            mediaPlayer!!.start()
            updateFragmentPlayState(playingTag, true)
        }
    }

    /**
     * The player is kept for reuse; only the tag is cleared.
     */
    override fun onCompletion(player: MediaPlayer?) {
        if (mediaPlayer != null) {
            updateFragmentPlayState(playingTag, false)
        }
        playingTag = ""
    }

    /**
     * Updates the first SdCardListFragment found in the manager's fragment list; for any type
     * other than 1 nothing is updated.
     */
    private fun updateFragmentPlayState(tag: String, isPlay: Boolean) {
        if (type == 1) {
            for (i in supportFragmentManager.fragments.indices) {
                if (supportFragmentManager.fragments[i] is SdCardListFragment) {
                    val fragment = supportFragmentManager.fragments[i] as SdCardListFragment
                    fragment.updateAdapterPlayState(tag, isPlay)
                    break
                }
            }
        }
    }

    /**
     * 0 after a non-negative status, 1 after a negative status or command 27, 2 after the alias
     * broadcast; onCreate reads it to pick the first SD view.
     */
    private var deviceOfflineType: Int = 0

    private val avClientCallback: AvClient.ConnectionListener = object : AvClient.ConnectionListener {
        override fun onStatus(contact_id: String, status: Int) {
            // Status -1 gives 1; any non-negative status gives 0, overwriting 2 as well. Only the
            // change to 1 replaces the view.
            deviceOfflineType = if (status < 0) 1 else 0
            if (deviceOfflineType == 1 && sdcardView) {
                switchFragment(
                    DeviceOfflineFragment::class.java.simpleName,
                    getString(R.string.LiveViewLanguage12)
                )
            }
        }

        override fun onCommand(contact_id: String, type: Int, data: ByteArray?, obj: Any?) {
            if (type == 27) {
                // device reported offline
                deviceOfflineType = 1
                if (sdcardView) {
                    switchFragment(
                        DeviceOfflineFragment::class.java.simpleName,
                        getString(R.string.LiveViewLanguage12)
                    )
                }
            } else if (type == 141) {
                // SD card info response
                if (data != null && data.isNotEmpty()) {
                    // The native call fills res, whose three values become the UsageStats
                    // constructor arguments in order.
                    val res = LongArray(3)
                    val job = ByteArray(1)
                    JavaToC.ctrlJava2c(type, job, res, data, data.size)
                    sdCardVo = UsageStats(res[0].toInt(), res[1].toInt(), res[2].toInt())
                    // For the no-card capacities total and remaining are forced to 0 before any
                    // fragment receives the stats.
                    if (sdCardVo!!.capacity == 0 || sdCardVo!!.capacity == 3) {
                        sdCardVo!!.total = 0
                        sdCardVo!!.remaining = 0
                    }
                    switchSdCard()
                }
            } else if (type == 10002 && data != null) {
                // username response; ask the server for the matching alias
                val result = String(data!!, StandardCharsets.UTF_8)
                val username = AvClient.parseJsonField(
                    result,
                    "username", ""
                ) as String
                // The receiver's alias-response branch is the code in this class that stores an
                // alias and shows it.
                ApiManager.getInstance()
                    .getAliasByUsername(LoginActivity.getLoginToken(), username)
            }
        }

    }

    override fun onClick(view: View?) {
        if (view?.id == R.id.back) {
            onBackPressed()
        }
    }

    /**
     * Only the detail view returns to the list; every other case closes the activity, and the back
     * stack entries added by switchFragment are never popped here.
     */
    override fun onBackPressed() {
        val currentFragment = supportFragmentManager.findFragmentByTag(lastSelectFragmentTag)
        if (currentFragment == null) {
            finish()
        } else if (lastSelectFragmentTag == SdCardFragment::class.java.simpleName) {
            switchFragment(SdCardListFragment::class.java.simpleName)
        } else {
            finish()
        }
    }

    /**
     * Passes an empty info string; only DeviceOfflineFragment reads info.
     */
    fun switchFragment(tag: String) {
        switchFragment(tag, "")
    }

    /**
     * Detaches every fragment in one committed transaction, then adds the target with per-tag
     * arguments if no fragment has that tag, or reattaches the existing one. A reattached fragment
     * keeps its original arguments, so a second offline switch with a different info string shows
     * the first one's fragment again.
     */
    fun switchFragment(tag: String, info: String) {
        var existTag = false
        for (i in supportFragmentManager.fragments.indices) {
            if (tag == supportFragmentManager.fragments[i].tag) {
                existTag = true
                break
            }
        }
        var transaction = supportFragmentManager.beginTransaction()
        for (i in supportFragmentManager.fragments.indices) {
            transaction.detach(supportFragmentManager.fragments[i])
        }
        transaction.commit()
        transaction = supportFragmentManager.beginTransaction()
        // A tag matching none of the branches adds nothing but still gets a back stack entry.
        if (!existTag) {
            transaction.setReorderingAllowed(true)
            if (tag == NoSdCardFragment::class.java.simpleName) {
                transaction.add(
                    R.id.containerView, NoSdCardFragment::class.java, null,
                    tag
                )
            } else if (tag == SdCardFragment::class.java.simpleName) {
                transaction.add(
                    R.id.containerView,
                    SdCardFragment::class.java,
                    bundleOf("SdCardInfo" to sdCardVo),
                    tag
                )
                enterSdCardFragment = true
            } else if (tag == SdCardListFragment::class.java.simpleName) {
                // sdCardVo must be set here; its used percent, the uid and shareUser false go to
                // the list.
                transaction.add(
                    R.id.containerView,
                    SdCardListFragment::class.java,
                    bundleOf(
                        "progress" to sdCardVo!!.getUsedPercent(),
                        "uid" to uid,
                        "shareUser" to false
                    ),
                    tag
                )
                enterSdCardFragment = false
            } else if (tag == LoadingFragment::class.java.simpleName) {
                transaction.add(
                    R.id.containerView,
                    LoadingFragment::class.java, null, tag
                )
            } else if (tag == DeviceOfflineFragment::class.java.simpleName) {
                transaction.add(
                    R.id.containerView,
                    DeviceOfflineFragment::class.java,
                    bundleOf("info" to info),
                    tag
                )
            } else if (tag == CloudAudioFragment::class.java.simpleName) {
                transaction.add(
                    R.id.containerView, CloudAudioFragment::class.java, null,
                    tag
                )
            }
            transaction.addToBackStack(tag).commit()
        } else {
            // If the lookup returns null, the second transaction is never committed.
            supportFragmentManager.findFragmentByTag(tag)?.let {
                transaction.attach(it).commit()
            }
            // Reattaching SdCardFragment leaves the flag as it was; only adding it sets true.
            if (tag == SdCardListFragment::class.java.simpleName) {
                enterSdCardFragment = false
            }
        }

        lastSelectFragmentTag = tag
    }

    companion object {
        const val TYPE_CLOUDFRAGMENT: Int = 0
        const val TYPE_SDCARDFRAGMENT: Int = 1
    }
}
