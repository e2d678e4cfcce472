/*
 * Full-screen video player screen: it reads a URL or file path from the launching intent, loops it
 * through ExoPlayer onto a texture view, and overlays a tap-to-toggle surface, a close button and
 * a bottom bar with play/pause, a seek bar and a time label. Player listener callbacks and a 300
 * ms main-thread polling loop both feed updatePlaybackUi and updateProgress. The userPaused flag
 * links togglePlay, onResume and the centred play icon, while isSeeking keeps polling from
 * overwriting a drag in progress. buildLayout must run before initPlayer, because the player
 * attaches to videoView and the UI updates write the lateinit views.
 */
package world.spektalk.mobile

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import java.io.File

class NativeVideoFullscreenActivity : Activity() {
  /**
   * Polling runs on the main looper, so the runnable can touch views directly.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Set only by togglePlay; it keeps onResume from restarting a video the user paused and decides
   * whether the centre play icon shows.
   */
  private var userPaused = false
  /**
   * True from seek start to seek end; updateProgress returns early meanwhile so the dragged thumb
   * and preview time stay put.
   */
  private var isSeeking = false
  private var player: ExoPlayer? = null
  private lateinit var videoView: NativeSquareAspectRatioTextureView
  private lateinit var playView: PlayIconView
  private lateinit var controlPlayView: NativeVideoPlayPauseButton
  private lateinit var progressBar: NativeVideoFullscreenProgressBar
  private lateinit var timeTextView: TextView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A zero transition disables the enter animation; finish does the same for the exit.
    overridePendingTransition(0, 0)
    window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    enterImmersiveMode()
    buildLayout()
    // Layout comes first: the player needs videoView, and updatePlaybackUi writes lateinit views
    // that would otherwise throw.
    initPlayer()
  }

  override fun onResume() {
    super.onResume()
    // Re-applied because the system bars may have come back while the activity was away.
    enterImmersiveMode()
    // onPause paused the player, so it resumes only if the pause was not the user's.
    if (!userPaused) {
      player?.play()
    }
    // startProgressLoop clears pending callbacks first, so calling it after initPlayer's own call
    // still leaves a single loop.
    startProgressLoop()
  }

  override fun onPause() {
    player?.pause()
    stopProgressLoop()
    super.onPause()
  }

  override fun onDestroy() {
    // The loop stops before release so the runnable never reads a released player; nulling it
    // turns later calls into no-ops.
    stopProgressLoop()
    player?.release()
    player = null
    super.onDestroy()
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    finish()
  }

  override fun finish() {
    super.finish()
    overridePendingTransition(0, 0)
  }

  private fun buildLayout() {
    val rootLayout = FrameLayout(this).apply {
      setBackgroundColor(Color.BLACK)
      // Taps that no child consumes toggle playback.
      setOnClickListener { togglePlay() }
    }

    videoView = NativeSquareAspectRatioTextureView(this)
    rootLayout.addView(
      videoView,
      FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
        Gravity.CENTER,
      ),
    )

    playView = PlayIconView(this).apply {
      background = circleBackground(0x4D000000, 0x2EFFFFFF)
      // Shown only by updatePlaybackUi after a user pause.
      visibility = View.GONE
    }
    rootLayout.addView(
      playView,
      FrameLayout.LayoutParams(dp(72), dp(72), Gravity.CENTER),
    )

    val closeIconView = CloseIconView(this).apply {
      background = circleBackground(0x5C000000, 0x2EFFFFFF)
      setOnClickListener { finish() }
    }
    rootLayout.addView(
      closeIconView,
      FrameLayout.LayoutParams(dp(42), dp(42), Gravity.TOP or Gravity.START).apply {
        setMargins(dp(14), dp(14), 0, 0)
      },
    )

    // The returned wrapper already carries bottom-gravity layout params, so no params are passed
    // here.
    rootLayout.addView(buildBottomControls())

    setContentView(rootLayout)
  }

  private fun initPlayer() {
    // orEmpty folds a missing extra into the blank check.
    val videoUrl = intent.getStringExtra(EXTRA_VIDEO_URL).orEmpty()
    if (videoUrl.isBlank()) {
      Log.w(TAG, "Missing video url")
      // The player stays null, so togglePlay and all player?. calls do nothing.
      finish()
      return
    }

    val exoPlayer = ExoPlayer.Builder(this).build()
    player = exoPlayer
    exoPlayer.setVideoTextureView(videoView)
    // The single item loops instead of ending.
    exoPlayer.repeatMode = Player.REPEAT_MODE_ONE
    exoPlayer.setMediaItem(MediaItem.fromUri(buildVideoUri(videoUrl)))
    exoPlayer.addListener(object : Player.Listener {
      override fun onPlaybackStateChanged(playbackState: Int) {
        updatePlaybackUi()
      }

      override fun onIsPlayingChanged(isPlaying: Boolean) {
        updatePlaybackUi()
      }

      override fun onVideoSizeChanged(videoSize: VideoSize) {
        // The texture view gets the decoded width and height.
        videoView.setVideoSize(videoSize.width, videoSize.height)
      }

      override fun onPlayerError(error: PlaybackException) {
        Log.e(TAG, "Playback error", error)
        updatePlaybackUi()
      }
    })
    exoPlayer.prepare()
    // Playback starts once prepared; userPaused is still false at this point.
    exoPlayer.playWhenReady = true
    updatePlaybackUi()
    startProgressLoop()
  }

  private fun togglePlay() {
    val currentPlayer = player ?: return
    // The choice follows isPlaying, so a tap while buffering calls play and clears userPaused.
    if (currentPlayer.isPlaying) {
      userPaused = true
      currentPlayer.pause()
    } else {
      userPaused = false
      currentPlayer.play()
    }
    updatePlaybackUi()
  }

  private fun updatePlaybackUi() {
    val currentPlayer = player
    val isPlaying = currentPlayer?.isPlaying == true
    controlPlayView.setIsPlaying(isPlaying)
    // The icon appears only for a user pause on a ready player; buffering, errors and other stops
    // keep it hidden.
    playView.visibility = if (currentPlayer != null && userPaused && currentPlayer.playbackState == Player.STATE_READY && !currentPlayer.isPlaying) {
      View.VISIBLE
    } else {
      View.GONE
    }
    updateProgress()
  }

  private fun buildBottomControls(): View {
    val controlsLayout = LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(dp(18), dp(28), dp(18), dp(18))
      // Fades from transparent to dark at the bottom behind the controls.
      background = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(Color.TRANSPARENT, 0xBD000000.toInt()),
      )
    }

    controlPlayView = NativeVideoPlayPauseButton(this).apply {
      background = circleBackground(0x1FFFFFFF, 0x29FFFFFF)
      setOnClickListener { togglePlay() }
    }
    controlsLayout.addView(controlPlayView, LinearLayout.LayoutParams(dp(38), dp(38)))

    progressBar = NativeVideoFullscreenProgressBar(this).apply {
      onSeekStart = {
        isSeeking = true
      }
      onSeekUpdate = { progress ->
        updateTimeTextByProgress(progress)
      }
      onSeekEnd = { progress ->
        val currentPlayer = player
        val duration = currentPlayer?.duration?.takeIf { it > 0L }
        if (currentPlayer != null && duration != null) {
          // For example, a 90000 ms duration at progress 0.25 seeks to 22500 ms.
          currentPlayer.seekTo((duration * progress).toLong())
        }
        isSeeking = false
        updateProgress()
      }
    }
    controlsLayout.addView(
      progressBar,
      LinearLayout.LayoutParams(
        0,
        dp(38),
      ).apply {
        leftMargin = dp(12)
        rightMargin = dp(10)
        weight = 1f
      },
    )

    timeTextView = TextView(this).apply {
      text = "00:00 / 00:00"
      textSize = 11f
      setTextColor(0xB8FFFFFF.toInt())
      paint.isFakeBoldText = true
      gravity = Gravity.CENTER_VERTICAL or Gravity.END
      maxLines = 1
    }
    controlsLayout.addView(timeTextView, LinearLayout.LayoutParams(dp(88), dp(38)))

    return FrameLayout(this).apply {
      addView(controlsLayout, FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM,
      ))
      layoutParams = FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM,
      )
    }
  }

  private fun startProgressLoop() {
    // Removing before posting keeps repeated starts from stacking runnables.
    mainHandler.removeCallbacks(progressRunnable)
    mainHandler.post(progressRunnable)
  }

  private fun stopProgressLoop() {
    mainHandler.removeCallbacks(progressRunnable)
  }

  private val progressRunnable = object : Runnable {
    override fun run() {
      updateProgress()
      // Reposts itself every 300 ms until stopProgressLoop removes it.
      mainHandler.postDelayed(this, 300)
    }
  }

  private fun updateProgress() {
    val currentPlayer = player
    // An unknown or zero duration becomes 0, which makes the bar show 0 and the label "00:00".
    val duration = currentPlayer?.duration?.takeIf { it > 0L } ?: 0L
    val position = (currentPlayer?.currentPosition ?: 0L).coerceAtLeast(0L)

    // While dragging, the label keeps the preview written by updateTimeTextByProgress.
    if (isSeeking) return

    // For example, position 45000 and duration 90000 give 0.5 and "00:45 / 01:30".
    val progress = if (duration <= 0L) 0f else position.toFloat() / duration.toFloat()
    progressBar.setProgress(progress)
    timeTextView.text = "${formatTime(position)} / ${formatTime(duration)}"
  }

  private fun updateTimeTextByProgress(progress: Float) {
    val duration = player?.duration?.takeIf { it > 0L } ?: 0L
    // Uses the same multiplication as onSeekEnd, so the preview matches the seek target.
    val previewPosition = (duration * progress).toLong()
    timeTextView.text = "${formatTime(previewPosition)} / ${formatTime(duration)}"
  }

  private fun formatTime(timeMs: Long): String {
    // Minutes never roll into hours: 3725000 ms gives 3725 s and "62:05".
    val totalSeconds = (timeMs / 1000L).coerceAtLeast(0L)
    val minutes = totalSeconds / 60L
    val seconds = totalSeconds % 60L
    return String.format("%02d:%02d", minutes, seconds)
  }

  private fun buildVideoUri(videoUrl: String): Uri {
    return when {
      videoUrl.startsWith("http://") || videoUrl.startsWith("https://") -> Uri.parse(videoUrl)
      videoUrl.startsWith("content://") -> Uri.parse(videoUrl)
      else -> Uri.fromFile(File(videoUrl))
    }
  }

  private fun enterImmersiveMode() {
    // Sticky immersive mode hides both bars; a swipe shows them only briefly.
    window.decorView.systemUiVisibility = (
      View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        or View.SYSTEM_UI_FLAG_FULLSCREEN
        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
      )
  }

  private fun circleBackground(fillColor: Int, strokeColor: Int): GradientDrawable {
    return GradientDrawable().apply {
      shape = GradientDrawable.OVAL
      setColor(fillColor)
      setStroke(dp(1), strokeColor)
    }
  }

  private fun dp(value: Int): Int {
    // Truncates: 72 at density 2.75 gives 198 px.
    return (value * resources.displayMetrics.density).toInt()
  }

  companion object {
    /**
     * Intent extra key that launchers must fill with the video location.
     */
    const val EXTRA_VIDEO_URL = "videoUrl"
    const val TAG = "NativeVideoFullscreen"
  }
}
