/*
 * Hosts one fragment container for a device's storage views and switches between a loading screen,
 * a payment screen, a cloud recording list, SD card screens and an offline notice. On start it
 * requests the user's recording permission for the uid extra, and the broadcast answers it listens
 * for choose the next screen: LoadingFragment leads to PayPalFragment or, after a second request,
 * to CloudListFragment. Device commands arriving through the AvClient listener fill an SD card
 * usage record and pick among the SD card screens, or mark the device offline. The activity also
 * owns one MediaPlayer that list fragments drive through AudioPlayHost, and it sends play and
 * pause state back to the list fragment that matches the last played type.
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
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import androidx.core.os.bundleOf
import app.api.ApiManager
import app.api.AvClient
import audio.AudioPlayHost
import app.model.CycleRange
import app.model.UsageStats
import app.ui.binding.FragmentHostBinding
import com.dralebex.dralebex.R
import com.dralebex.dralebex.fragment.CloudListFragment
import com.dralebex.dralebex.fragment.DeviceOfflineFragment
import com.dralebex.dralebex.fragment.LoadingFragment
import com.dralebex.dralebex.fragment.NoSdCardFragment
import com.dralebex.dralebex.fragment.PayPalFragment
import com.dralebex.dralebex.fragment.SdCardFragment
import com.dralebex.dralebex.fragment.SdCardListFragment
import com.renvovio.api.JavaToC
import java.io.IOException

class StorageActivity : BaseActivity(), View.OnClickListener, MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, AudioPlayHost {
    private var mBinding: FragmentHostBinding? = null
    /**
     * Tag passed to the latest switchFragment call; back handling and the permission broadcast
     * check it to know which screen is up.
     */
    private var lastSelectFragmentTag = ""
    /**
     * Set when SdCardFragment is added and cleared when SdCardListFragment is added or shown, so a
     * fresh SD card report returns to the same one of the two.
     */
    private var enterSdCardFragment = false
    /**
     * Offline notices from the device callback and the alias broadcast are shown only while this
     * is true.
     */
    private var sdcardView = false
    /**
     * -100 matches the default used when reading the broadcast's status extra, so it also stands
     * for no answer yet.
     */
    private var status = -100
    private var uid = ""
    /**
     * Tag of the item last handed to the player; cleared on completion, so getPlayTag and the
     * toggle in playVoice stop matching it.
     */
    private var playingTag = ""
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Filled only by device command 141; adding SdCardListFragment dereferences it, so that screen
     * needs a report first.
     */
    private var sdCardVo: UsageStats? = null
    private var audioPerInfo: CycleRange? = null
    /**
     * Chooses which list fragment receives play state; the initial -1 matches neither constant, so
     * updates are dropped until something is played.
     */
    private var type = -1
    /**
     * 1 after command 27 or a negative status, 2 after an alias answer, and back to 0 on a
     * non-negative status.
     */
    private var deviceOfflineType = 0
    private var alias = ""

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //保持屏幕唤醒
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        mBinding = FragmentHostBinding.inflate(layoutInflater)
        // Registered before the uid check, so even an early finish relies on onDestroy to remove
        // it.
        LiveAudioActivity.addAvClientCallBack(avClientCallback)
        setContentView(mBinding!!.root)
        mBinding!!.header.back.setOnClickListener(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 this overload keeps broadcasts from other apps out; older versions only
            // have the two-argument form.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(receiver, filter)
        }
        val intent = this.intent
        val temp_uid = intent.getStringExtra("uid")
        // isEmpty covers both a missing extra and an empty one; every request below needs the uid.
        if (TextUtils.isEmpty(temp_uid)) {
            finish()
            return
        }
        uid = temp_uid!!
        // The receiver cannot run during onCreate, so status still holds -100 here and the check
        // always starts.
        if (status != 1){
            checkUserRecordingPer()
        }

    }

    private val filter: IntentFilter
        /**
         * Built anew on each read; onCreate reads it once to register the receiver for the three
         * API answers.
         */
        private get() {
            val filter = IntentFilter()
            filter.addAction("com.dralebex.dralebex.api.ACTION_GET_USER_RECORDING_PER")
            filter.addAction("com.dralebex.dralebex.api.ACTION_GET_DEVICE_ADUIO_PER_INFO")
            filter.addAction("com.dralebex.dralebex.api.ACTION_GET_ALIAS_BY_USERNAME_RESPONSE")
            return filter
        }

    //仅仅是切换数据
    private fun switchSdCard() {
        // Capacity 0 and 3 are the values for which command 141 zeroes total and remaining; both
        // lead to NoSdCardFragment.
        if (sdCardVo!!.capacity != 0 && sdCardVo!!.capacity != 3) {
            println("切换数据~~~~~SD卡")
            //为true的话就是 SdCardFragment，否则就是 SdCardListFragment
            if (enterSdCardFragment) {
                switchFragment(SdCardFragment::class.java.simpleName)
            } else {
                switchFragment(SdCardListFragment::class.java.simpleName)
            }
        } else {
            switchFragment(NoSdCardFragment::class.java.simpleName)
        }
    }

    /**
     * Tells the first attached list fragment of the kind chosen by type to redraw the item with
     * this tag; if none is attached, nothing happens.
     */
    private fun updateFragmentPlayState(tag: String, isPlaying: Boolean) {
        if (type == TYPE_CLOUDFRAGMENT) {
            val fragmentCount = supportFragmentManager.fragments.size
            for (i in 0 until fragmentCount) {
                if (supportFragmentManager.fragments[i] is CloudListFragment) {
                    val fragment = supportFragmentManager.fragments[i] as CloudListFragment
                    fragment.updateAdapterPlayState(tag, isPlaying)
                    break
                }
            }
        } else if (type == TYPE_SDCARDFRAGMENT) {
            val fragmentCount = supportFragmentManager.fragments.size
            for (i in 0 until fragmentCount) {
                if (supportFragmentManager.fragments[i] is SdCardListFragment) {
                    val fragment = supportFragmentManager.fragments[i] as SdCardListFragment
                    fragment.updateAdapterPlayState(tag, isPlaying)
                    break
                }
            }
        }
    }

    private val avClientCallback: AvClient.ConnectionListener =
        object : AvClient.ConnectionListener {
            override fun onCommand(deviceId: String, cmd: Int, data: ByteArray?, userData: Any?) {
                when (cmd) {
                    141 -> {
                        if (data == null || data.size == 0) {
                            return
                        }
                        // The native call reads the payload and writes three numbers into retVal,
                        // which become the UsageStats constructor arguments in order.
                        val param = ByteArray(1)
                        val retVal = LongArray(3)
                        JavaToC.ctrlJava2c(cmd, param, retVal, data, data.size)
                        sdCardVo = UsageStats(retVal[0].toInt(), retVal[1].toInt(), retVal[2].toInt())
                        if (sdCardVo!!.capacity == 0 || sdCardVo!!.capacity == 3) {
                            sdCardVo!!.total = 0
                            sdCardVo!!.remaining = 0
                        }
                        // An SD card screen that already exists is shown again rather than
                        // rebuilt, so it keeps the arguments it was created with.
                        switchSdCard()
                    }

                    27 -> {
                        // The offline type is recorded whatever screen is up; only the notice
                        // depends on sdcardView.
                        deviceOfflineType = 1
                        if (sdcardView)
                            switchFragment(
                                DeviceOfflineFragment::class.java.simpleName, getString(
                                    R.string.LiveViewLanguage12
                                )
                            )
                    }

                    10002 -> if (data != null) {
                        // The payload must be UTF-8 JSON. Its "username" feeds an alias
                        // lookup, and the answer comes back as the ALIAS_BY_USERNAME broadcast.
                        val response = String(data!!, charset = Charsets.UTF_8)
                        val username = AvClient.parseJsonField(response, "username", "") as String
                        ApiManager.getInstance().getAliasByUsername(LoginActivity.getLoginToken(), username)
                    }

                    else -> {}
                }
            }

            override fun onStatus(deviceId: String, nStatus: Int) {
                // A non-negative status resets the type to 0 but does not leave an offline screen
                // already shown.
                deviceOfflineType = if (nStatus < 0) 1 else 0
                if (deviceOfflineType == 1) {
                    if (sdcardView)
                        switchFragment(DeviceOfflineFragment::class.java.simpleName, getString(R.string.LiveViewLanguage12))
                }
            }
        }

    //监听广播获取会员信息
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.dralebex.dralebex.api.ACTION_GET_USER_RECORDING_PER" -> {
                    val message = intent.getStringExtra("message")
                    if ("success" == message) {
                        // Example: status 2 while LoadingFragment is up sends the audio info
                        // request; status 0 or the -100 default shows PayPalFragment. Answers
                        // arriving after the loading screen is gone only update status.
                        status = intent.getIntExtra("status", -100)
                        if (lastSelectFragmentTag == LoadingFragment::class.java.simpleName) {
                            if (status > 0) {
                                ApiManager.getInstance().getDeviceAudioPerInfo(uid, "1")
                            } else {
                                switchFragment(PayPalFragment::class.java.simpleName)
                            }
                        }
                    }
                }

                "com.dralebex.dralebex.api.ACTION_GET_DEVICE_ADUIO_PER_INFO" -> {
                    val message = intent.getStringExtra("message")
                    if ("success" == message) {
                        // Stored before the switch because switchFragment passes it into
                        // CloudListFragment's arguments.
                        audioPerInfo = intent.getSerializableExtra("AduioPerInfo") as CycleRange?
                        switchFragment(CloudListFragment::class.java.simpleName)
                    }
                }

                "com.dralebex.dralebex.api.ACTION_GET_ALIAS_BY_USERNAME_RESPONSE" -> {
                    // A missing alias becomes an empty name in the formatted notice.
                    alias = intent.getStringExtra("alias") ?: ""
                    deviceOfflineType = 2
                    if (sdcardView)
                        switchFragment(
                            DeviceOfflineFragment::class.java.simpleName,
                            String.format(getString(R.string.LiveViewLanguage6_1), alias)
                        )
                }
            }
        }
    }

    /**
     * 查询是否为会员
     */
    fun checkUserRecordingPer() {
        // The answer comes back as the RECORDING_PER broadcast, handled in receiver while the
        // loading screen is up.
        ApiManager.getInstance().getUserRecordingPer(uid, "1")
        switchFragment(LoadingFragment::class.java.simpleName)
    }

    override fun finish() {
        // Stops the SD card audio manager if SdCardListFragment holds one, otherwise the live
        // audio client held by LiveAudioActivity; the MediaPlayer is left for onDestroy.
        super.finish()
        if (SdCardListFragment.sdcardAudioManager == null) {
            if (LiveAudioActivity.avClientManager != null) {
                LiveAudioActivity.avClientManager!!.stop()
            }
        } else {
            SdCardListFragment.sdcardAudioManager!!.stop()
        }
    }

    override fun getPlayTag(): String {
        // Returns the tag only while audio is actually playing, so a paused or finished item
        // reports an empty string.
        return if (mediaPlayer != null) {
            return if (mediaPlayer!!.isPlaying) {
                playingTag
            } else ""
        } else ""
    }

    /**
     * Reached after prepareAsync; playback of a new source and its play-state update begin only
     * here.
     */
    override fun onPrepared(mp: MediaPlayer) {
        if (mediaPlayer != null) {
            mediaPlayer!!.start()
            updateFragmentPlayState(playingTag, true)
        }
    }

    override fun onCompletion(mp: MediaPlayer) {
        if (mediaPlayer != null) {
            updateFragmentPlayState(playingTag, false)
        }
        // A later playVoice with the same tag therefore takes the reset path and prepares the
        // source again instead of toggling.
        playingTag = ""
    }

    /**
     * First call creates the player; the same tag toggles pause and start; a different tag stops,
     * resets and prepares the new address.
     */
    override fun playVoice(tag: String, address: String, type: Int) {
        //没有播放器的情况下创建一个播放器
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer()
            mediaPlayer!!.setOnPreparedListener(this)
            mediaPlayer!!.setOnCompletionListener(this)
            try {
                mediaPlayer!!.setDataSource(address)
                // playingTag and type change only after setDataSource succeeds, so a failed
                // address leaves the previous values.
                playingTag = tag
                this.type = type
                mediaPlayer!!.isLooping = false
                mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
                mediaPlayer!!.prepareAsync() //prepare之后自动播放
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return
        }
        //如果是同一事件，就是播放或暂停
        if (tag == playingTag) {
            //数据一样，就切换播放和暂停的状态而已
            if (mediaPlayer!!.isPlaying) {
                updateFragmentPlayState(tag, false)
                mediaPlayer!!.pause()
            } else {
                mediaPlayer!!.start()
                updateFragmentPlayState(tag, true)
            }
            return
        }
        //判读之前是否在播放中，停止之前的播放
        if (mediaPlayer!!.isPlaying) {
            mediaPlayer!!.stop()
        }
        // Marks the old item stopped even when it was only paused, using the old type before it is
        // overwritten below.
        updateFragmentPlayState(playingTag, false)
        //resete重置后对播放器进行重新设置
        mediaPlayer!!.reset()
        try {
            mediaPlayer!!.setDataSource(address)
            playingTag = tag
            this.type = type
            mediaPlayer!!.prepareAsync()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Pauses rather than stops, so a later playVoice with the same tag resumes from the same
     * place.
     */
    override fun stopVoice(tag: String?, url: String?, type: Int) {
        if (mediaPlayer != null) {
            if (tag == playingTag) {
                //判定当前界面是否在播放
                if (mediaPlayer!!.isPlaying) {
                    updateFragmentPlayState(tag, false)
                    mediaPlayer!!.pause()
                }
            }
        }
    }

    fun switchFragment(tag: String) {
        switchFragment(tag, "")
    }

    /**
     * needAdd is true when a fragment with this tag is already attached; that one is kept and
     * shown and every other one is removed. Example: LoadingFragment to CloudListFragment removes
     * the loading screen and adds a new list.
     */
    fun switchFragment(tag: String, info: String) {
        val fragmentCount = supportFragmentManager.fragments.size
        var needAdd = false
        for (i in 0 until fragmentCount) {
            if (tag == supportFragmentManager.fragments[i].tag) {
                needAdd = true
                break
            }
        }
        val fragmentTransaction2 = supportFragmentManager.beginTransaction()
        //移除已有的 fragment
        for (i in 0 until supportFragmentManager.fragments.size) {
            if (needAdd && tag == supportFragmentManager.fragments[i].tag) continue
            fragmentTransaction2.remove(supportFragmentManager.fragments[i])
        }
        // Both transactions commit asynchronously and run in commit order, so removal happens
        // before the add or show.
        fragmentTransaction2.commit()

        //添加新的
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        if (!needAdd) {
            fragmentTransaction.setReorderingAllowed(true)
            if (tag == NoSdCardFragment::class.java.simpleName) {
                fragmentTransaction.add(R.id.cointainer, NoSdCardFragment::class.java, null, tag)
            } else if (tag == SdCardFragment::class.java.simpleName) {
                // Arguments are read at add time; later changes to sdCardVo or audioPerInfo do not
                // reach an existing fragment.
                val args = bundleOf("SdCardInfo" to sdCardVo)
                fragmentTransaction.add(R.id.cointainer, SdCardFragment::class.java, args, tag)
                enterSdCardFragment = true
            } else if (tag == SdCardListFragment::class.java.simpleName) {
                val args = bundleOf("progress" to sdCardVo!!.usedPercent, "uid" to uid, "shareUser" to false)
                fragmentTransaction.add(R.id.cointainer, SdCardListFragment::class.java, args, tag)
                enterSdCardFragment = false
            } else if (tag == CloudListFragment::class.java.simpleName) {
                val args = bundleOf("AduioPerInfo" to audioPerInfo, "uid" to uid)
                fragmentTransaction.add(R.id.cointainer, CloudListFragment::class.java, args, tag)
            } else if (tag == LoadingFragment::class.java.simpleName) {
                fragmentTransaction.add(R.id.cointainer, LoadingFragment::class.java, null, tag)
            } else if (tag == DeviceOfflineFragment::class.java.simpleName) {
                val args = bundleOf("info" to info)
                fragmentTransaction.add(R.id.cointainer, DeviceOfflineFragment::class.java, args, tag)
            } else if (tag == PayPalFragment::class.java.simpleName) {
                val args = bundleOf("uid" to uid)
                fragmentTransaction.add(R.id.cointainer, PayPalFragment::class.java, args, tag)
            }
            fragmentTransaction.addToBackStack(tag)
            fragmentTransaction.commit()
        } else {
            val fragment = supportFragmentManager.findFragmentByTag(tag)
            if (fragment != null) {
                fragmentTransaction.show(fragment).commit()
            }
            if (TextUtils.equals(tag, SdCardListFragment::class.java.simpleName)) {
                enterSdCardFragment = false
            }
        }
        // Recorded even when no branch matched the tag and nothing was added.
        lastSelectFragmentTag = tag
    }

    override fun onBackPressed() {
        // Only SdCardFragment steps back inside the activity, to the SD card list; any other
        // screen, or a tag whose fragment is gone, closes the activity.
        if (supportFragmentManager.findFragmentByTag(lastSelectFragmentTag) == null) {
            //不存在直接返回
            finish()
            return
        }
        if (SdCardFragment::class.java.simpleName == lastSelectFragmentTag) {
            switchFragment(SdCardListFragment::class.java.simpleName)
            return
        }
        finish()
    }

    override fun onClick(view: View?) {
        // The header back button takes the same path as the system back key.
        if (view?.id == R.id.back) {
            onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // onCreate registers the receiver before any early finish, so it is registered whenever
        // this runs.
        unregisterReceiver(receiver)
        LiveAudioActivity.removeAvClientCallBack(avClientCallback)
        // Released before the reference is cleared; getPlayTag and playVoice test mediaPlayer for
        // null.
        if (mediaPlayer != null) {
            mediaPlayer!!.stop()
            mediaPlayer!!.release()
        }
        // The SD card audio manager is a static field of SdCardListFragment, so it is stopped,
        // released and cleared here rather than outliving this activity.
        if (SdCardListFragment.sdcardAudioManager != null) {
            SdCardListFragment.sdcardAudioManager!!.stopPlay()
        }
        mediaPlayer = null
        if (SdCardListFragment.sdcardAudioManager != null) {
            SdCardListFragment.sdcardAudioManager!!.release()
        }
        SdCardListFragment.sdcardAudioManager = null
    }

    companion object {
        /**
         * Values of type as passed to playVoice; updateFragmentPlayState picks the list fragment
         * with them.
         */
        const val TYPE_CLOUDFRAGMENT = 0
        const val TYPE_SDCARDFRAGMENT = 1
        const val MODEL_RECORDING_PEN = "1"
    }
}
