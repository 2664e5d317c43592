/*
 * Shows a back-camera preview in Compose, sends its frames to a barcode analyser on a background
 * thread, and reports one decoded value. Once the camera provider is ready, the preview factory
 * builds preview, capture and analysis use cases on the main thread and binds them to the hosting
 * activity. Results that arrive before analyzeDelay are dropped. The first later result with a raw
 * value sets isFinished, beeps, unbinds the camera, waits one second and calls onResult. The
 * fields carry the camera, the provider, the start time and the tone generator between the
 * composable, its effects and the helpers.
 */
package com.melrorio.android.iotconsole.components.ubi_scan.impl

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.melrorio.android.iotconsole.extensions.findActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class UbiScanView {

  /**
   * A single thread means frames are analysed one at a time.
   */
  private val cameraExecutor = Executors.newSingleThreadExecutor()
  private var camera: Camera? = null
  private var cameraProvider: ProcessCameraProvider? = null
  private var startsAt: Long = 0
  /**
   * Set by the first accepted result and never reset, so each instance reports at most one value.
   */
  private val isFinished = AtomicBoolean(false)
  private var toneGenerator: ToneGenerator? = null

  @Composable
  fun Compose(
    modifier: Modifier = Modifier,
    enableTorch: Boolean = false,
    analyzeDelay: Long = 0L, // in milliseconds
    onResult: suspend (String) -> Unit,
  ) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // A new overlay is built on every recomposition, but each AndroidView factory runs only once,
    // so the views keep the first instance.
    val barcodeOverlay = BarcodeOverlay(context)

    DisposableEffect(Unit) {
      onDispose {
        // Releases the camera and the tone generator when this view leaves composition.
        cameraProvider?.unbindAll()
        toneGenerator?.release()
        toneGenerator = null
      }
    }

    LaunchedEffect(enableTorch) {
      scope.launch {
        try {
          camera?.cameraControl?.enableTorch(enableTorch)
        } catch (_: Exception) {
        }
      }
    }

    Box(
      modifier = modifier
        .fillMaxSize()
        .background(MaterialTheme.colors.background),
      contentAlignment = Alignment.TopStart
    ) {
      AndroidView(
        factory = { context ->
          val previewView = PreviewView(context)
          previewView.scaleType = PreviewView.ScaleType.FILL_CENTER
          val cameraProviderFuture = try {
            // If the provider cannot be requested, the preview view is returned with no camera
            // behind it.
            ProcessCameraProvider.getInstance(context)
          } catch (ex: Exception) {
            return@AndroidView previewView
          }

          cameraProviderFuture.addListener(
            {
              // Without a usable camera the provider fails; the sheet then keeps its album and
              // manual-input paths instead of failing the app.
              cameraProvider = try {
                cameraProviderFuture.get()
              } catch (ex: Exception) {
                return@addListener
              }

              val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(previewView.surfaceProvider)
              }

              val imageCapture = ImageCapture.Builder().build()
              // The delay counts from here. With analyzeDelay 1500, a code seen 800 ms later is
              // dropped and one seen at 1600 ms is accepted.
              startsAt = Date().time

              // Blocking the producer makes the camera wait for the analyser instead of dropping
              // frames.
              val imageAnalysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_BLOCK_PRODUCER)
                .build()
                .also {
                  it.setAnalyzer(
                    cameraExecutor,
                    BarcodeAnalyser(barcodeOverlay) { content ->
                      if (elapsed < analyzeDelay) return@BarcodeAnalyser
                      scope.launch(Dispatchers.IO) {
                        val rawValue = content.rawValue ?: return@launch
                        // compareAndSet lets exactly one coroutine through when several frames
                        // decode at once. A result without a raw value returns before this line,
                        // so it does not use up the single report.
                        if (isFinished.compareAndSet(false, true).not()) return@launch

                        beep()
                        // Unbinding stops preview and analysis, so the last frame stays on screen
                        // during the pause before onResult.
                        freeze()
                        delay(1000L)
                        // onResult is invoked on the IO dispatcher.
                        onResult.invoke(rawValue)
                      }
                    })
                }

              val cameraSelector = CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build()

              try {
                cameraProvider?.unbindAll()
                scope.launch(Dispatchers.IO) {
                  // The binding runs on Main, where CameraX expects lifecycle binding to happen.
                  withContext(Dispatchers.Main) {
                    try {
                      // If the cast or the binding throws, the error is caught and camera stays
                      // null.
                      camera = cameraProvider?.bindToLifecycle(
                        context.findActivity() as ComponentActivity,
                        cameraSelector,
                        preview,
                        imageCapture,
                        imageAnalysis
                      )
                      camera?.cameraControl?.enableTorch(enableTorch)
                    } catch (ex: Exception) {
                    }
                  }
                }
              } catch (ex: Exception) {
              }
            },
            ContextCompat.getMainExecutor(context)
          )

          previewView
        },
        modifier = Modifier.fillMaxSize()
      )
      // The overlay is stacked above the preview in the same Box and fills it.
      AndroidView(
        factory = { barcodeOverlay },
        update = {
          it.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
          )
        }
      )
    }
  }

  private val elapsed get() = Date().time - startsAt

  private suspend fun freeze() = withContext(Dispatchers.Main) {
    cameraProvider?.unbindAll()
  }

  /**
   * The generator is created on first use and kept until onDispose releases it. 100 is the top of
   * ToneGenerator's volume scale. The call returns whether the tone started.
   */
  private suspend fun beep(): Boolean = withContext(Dispatchers.IO) {
    (toneGenerator ?: ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100).also { toneGenerator = it })
      .startTone(ToneGenerator.TONE_PROP_BEEP)
  }
}
