package com.android.camera.npf;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.media.CameraProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaActionSound;
import android.os.AsyncTask;
import android.os.Build.VERSION_CODES;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Range;
import android.view.Surface;

import com.android.camera.debug.Log;
import com.android.camera.debug.trace.Trace;
import com.android.camera.exif.ExifInterface;
import com.android.camera.exif.ExifOrientation;
import com.android.camera.one.CameraDirectionProvider;
import com.android.camera.one.NoOpOneCameraState;
import com.android.camera.one.OneCamera;
import com.android.camera.one.OneCameraState;
import com.android.camera.one.v2.OneCameraCharacteristicsImpl;
import com.android.camera.one.v2.OneCameraDebugHelper;
import com.android.camera.one.v2.camera2proxy.AndroidCaptureResultProxy;
import com.android.camera.one.v2.camera2proxy.AndroidImageProxy;
import com.android.camera.one.v2.camera2proxy.ImageProxy;
import com.android.camera.session.CaptureSession;
import com.android.camera.session.CaptureSessions;
import com.android.camera.stats.CameraCaptureSessionInstrumentationSession;
import com.android.camera.stats.CameraDeviceInstrumentationSession;
import com.android.camera.stats.Instrumentation;
import com.android.camera.util.ApiHelper;
import com.android.camera.util.ImageRotationCalculator;
import com.android.camera.util.Size;
import com.android.camera.util.layout.Orientation;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

@TargetApi(VERSION_CODES.LOLLIPOP)
@Deprecated
public class OneCameraNpfImpl implements OneCamera {
    private static final String TAG = Log.makeTag("OneCameraNpfImpl");
    private static final int LONG_SIDE_THUMBNAIL_LENGTH_PX = 320;
    private final CameraDeviceInstrumentationSession mCameraDeviceInstrumentationSession;
    private CameraCaptureSessionInstrumentationSession mCameraCaptureSessionInstrumentationSession;

    private final CameraCharacteristics mCameraCharacteristics;
    private final Object mSessionLock = new Object();
    private volatile InFlightSession mSessionInFlight;
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCameraSession;
    private final OneCameraDebugHelper mOneCameraDebugHelper;
    private final Trace mTrace;
    // Whether HW noise reduction is used for the burst, as set in the debug settings.
    private final boolean ENABLE_HW_NOISE_REDUCTION;
    // The direction the camera faces relative to device screen.
    private final CameraDirectionProvider mDirection;
    // Fields associated with the camera2 threads.
    private HandlerThread mCameraThread;
    private Handler mCameraHandler;
    // Fields associated with the NPF threads.
    private HandlerThread mNpfThread;
    private Handler mNpfHandler;
    // Shutter sound.
    private final MediaActionSound mMediaActionSound;
    private final Surface mPreviewSurface;
    // Fields for the capture
    private static final long WAIT_TIMEOUT = 1;
    private static final TimeUnit WAIT_UNITS = TimeUnit.SECONDS;
    private static final int JPEG_QUALITY = CameraProfile
            .getJpegEncodingQualityParameter(CameraProfile.QUALITY_HIGH);
    // Max number of images the YUV reader can hold at one time.
    private static final int MAX_NUM_IMAGES = 8;
    /**
     * A burst of 7 fits within the 8 images the reader can hold. Every burst frame stays acquired
     * until NPF releases it.
     */
    private static final int DEFAULT_NUM_IMAGES = 7;

    private LinkedBlockingQueue<Image> mYuvQueue;
    private ImageReader mYuvReader;
    private int mNumImages = DEFAULT_NUM_IMAGES;
    private static final int TARGET_YUV_FORMAT = ImageFormat.YUV_420_888; // 4:2:0 format

    private LinkedBlockingQueue<TotalCaptureResult> mResultQueue;
    private static final int CAPTURE_RESULT_TIMEOUT_MS = 5 * 1000;
    private static final int NUM_RESULTS_WAIT_TIMEOUT = 100;

    private int mDisplacement = 0;

    /**
     * Creates an NPF camera.
     *
     * @param device the camera device to capture from.
     * @param characteristics the characteristics of the camera device.
     * @param oneCameraDebugHelper provides the NPF debug settings.
     * @param pictureSize the size of the YUV frames to capture.
     * @param previewSurface the preview surface to fill with image data.
     * @param trace the systrace object for this capture.
     * @param deviceInstrumentationSession the instrumentation object for this capture.
     */
  public OneCameraNpfImpl(
      CameraDevice device,
      CameraCharacteristics characteristics,
      OneCameraDebugHelper oneCameraDebugHelper,
      Size pictureSize,
      Surface previewSurface,
      final Trace trace,
      final CameraDeviceInstrumentationSession deviceInstrumentationSession) {
      Log.i(TAG, "NPF Camera created.");
        this.mCameraDevice = device;
        this.mCameraCharacteristics = characteristics;
        this.mOneCameraDebugHelper = oneCameraDebugHelper;
        this.mPreviewSurface = previewSurface;
        this.mTrace = trace;
        ENABLE_HW_NOISE_REDUCTION = mOneCameraDebugHelper.enableNpfHwNoiseReduction();
        this.mDirection = new CameraDirectionProvider(characteristics);

        mCameraThread = new HandlerThread("NpfCameraThread");
        mCameraThread.start();
        mCameraHandler = new Handler(mCameraThread.getLooper());

        // NPF callbacks run on their own thread, apart from the camera callbacks.
        mNpfThread = new HandlerThread("NpfCallbackThread");
        mNpfThread.start();
        mNpfHandler = new Handler(mNpfThread.getLooper());

        mYuvReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(),
                TARGET_YUV_FORMAT, MAX_NUM_IMAGES);
        // The listener runs on the camera thread. The reader can hold at most MAX_NUM_IMAGES
        // acquired images at once.
        mYuvReader.setOnImageAvailableListener(mImageListener, mCameraHandler);
        mYuvQueue = new LinkedBlockingQueue<Image>();

        mMediaActionSound = new MediaActionSound();
        mMediaActionSound.load(MediaActionSound.SHUTTER_CLICK);

        mResultQueue = new LinkedBlockingQueue<TotalCaptureResult>();

        mCameraDeviceInstrumentationSession = deviceInstrumentationSession;
    }

  private CameraCaptureSession.StateCallback createCameraSessionListener() {
      return new CameraCaptureSession.StateCallback() {
          @Override
          public void onConfigureFailed(CameraCaptureSession session) {
              showError("Unable to configure the capture session");
              close();
          }

          @Override
          public void onConfigured(CameraCaptureSession session) {
              // The instrumentation session is created in start before createCaptureSession, so it
              // already exists when this callback runs.
              mCameraCaptureSessionInstrumentationSession.recordCaptureSessionCreated();
              Log.i(TAG, "Starting preview for camera ID " + session.getDevice().getId());
              mCameraSession = session;
              try {
                CaptureRequest.Builder builder = createRequestBuilder(true);
                mCameraSession.setRepeatingRequest(builder.build(), null, null);
              } catch (CameraAccessException ex) {
                String errorText = getErrorString(ex);
                showError(errorText);
              }
          }
      };
  }

    /**
     * Constructing EXIF information for a given frame
     *
     * @param width  width of image frame
     * @param height height of image frame
     * @param rotationDegree Only 0, 90, 180, 270 are possible rotation angles
     * @return ExifInterface with information about the given metadata
     */
    private static ExifInterface createExif(int width, int height, int rotationDegree) {
        ExifInterface exif = new ExifInterface();
        exif.setTag(exif.buildTag(ExifInterface.TAG_SOFTWARE, "NPF"));
        exif.setTag(exif.buildTag(ExifInterface.TAG_PIXEL_X_DIMENSION, width));
        exif.setTag(exif.buildTag(ExifInterface.TAG_PIXEL_Y_DIMENSION, height));
        exif.setTag(exif.buildTag(ExifInterface.TAG_ORIENTATION,
                ExifOrientation.fromRotation(Orientation.from(rotationDegree)).getTagExifValue()));

        return exif;
    }

    /**
     * Create a {@code CaptureRequest.Builder} and set default settings
     *
     * @param preview        whether to build the CaptureRequest for preview mode
     * @return               a CaptureRequest.Builder
     * @throws CameraAccessException
     */
    private CaptureRequest.Builder createRequestBuilder(boolean preview)
        throws CameraAccessException {
        // After close() the device is null, so building any request from then on throws here.
        if (mCameraDevice == null) {
            throw new IllegalStateException("Camera is not open yet");
        }
        CaptureRequest.Builder builder = null;
        if (preview) {
            builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // CONTROL_SCENE_MODE only takes effect when CONTROL_MODE is USE_SCENE_MODE.
            builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);
            builder.set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_FACE_PRIORITY);
            builder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE,
                    CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE);

            // Preview requests target only the preview surface. Burst requests, built below,
            // target only the YUV reader.
            builder.addTarget(mPreviewSurface);
        } else {
            builder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // turn on lens shading map generation
            builder.set(CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE, CaptureRequest.STATISTICS_LENS_SHADING_MAP_MODE_ON);
            // Burst frames go to the YUV reader
            if (mYuvReader != null) {
                builder.addTarget(mYuvReader.getSurface());
            }
        }
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

        return builder;
    }


    /**
     * Get frames using async interface and process them via Night Photo Fusion
     */
    private void fetchAndFuseFrames() {
        Image image;
        TotalCaptureResult metadata;

        int frameNumber = 0;
        NpfSession fuser = new NpfSession();

        SimpleDateFormat dateFmt = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // Computed once, so all debug dumps from one burst land in the same directory.
        String dirSuffix = "/bursts/" + dateFmt.format(new Date());

        // Each attempt waits up to WAIT_TIMEOUT for a frame and then up to the same time for its
        // result. Seven attempts can take about 14 seconds. frameNumber counts only frames that
        // arrived, so burst indexes stay contiguous when frames are dropped.
        for (int attempt = 0; attempt < mNumImages; attempt++) {
            try {
                image = mYuvQueue.poll(WAIT_TIMEOUT, WAIT_UNITS);
            } catch (InterruptedException e) {
                Log.e(TAG, "timeout while waiting to poll mYuvQueue");
                e.printStackTrace();
                throw new UnsupportedOperationException(e);
            }

            if (image == null) {
                Log.e(TAG, "dropped yuv frame");
            } else {
                Log.v(TAG, "got yuv frame");

                try {
                    // Results are paired with frames purely by arrival order. One result is taken
                    // for each frame received.
                    metadata = mResultQueue.poll(WAIT_TIMEOUT, WAIT_UNITS);
                } catch (InterruptedException e) {
                    Log.e(TAG, "timeout while waiting to poll mResultQueue");
                    e.printStackTrace();
                    throw new UnsupportedOperationException(e);
                }

                // Create metadata
                boolean isFrontFacing = getDirection() == Facing.FRONT;
                LibZoomImageMetadata npfMetadata;
                if (metadata == null) {
                    Log.e(TAG, "dropped capture result");
                    npfMetadata = new LibZoomImageMetadata();
                    // Without a capture result, only the burst index is set in the metadata.
                    npfMetadata.setBurstIndex(frameNumber);
                } else {
                    npfMetadata = new LibZoomImageMetadata(
                            new AndroidCaptureResultProxy(metadata),
                            new OneCameraCharacteristicsImpl(
                                    mCameraCharacteristics,
                                    ApiHelper.instance(),
                                    mTrace),
                            frameNumber);
                }
                npfMetadata.setIsFrontFacing(isFrontFacing);
                npfMetadata.setNrOn(ENABLE_HW_NOISE_REDUCTION);

                // debug only: dump input
                if (mOneCameraDebugHelper.enableNpfDebugMost()) {
                    Log.v(TAG, "in debug mode, dumping input frame " + frameNumber);
                    saveImageToSd(image, npfMetadata, dirSuffix);
                }

                // The image is not closed here. It stays acquired from mYuvReader until NPF calls
                // onFrameReleased.
                AndroidImageProxy npfImage = new AndroidImageProxy(image);

                fuser.addInputImageAndMetadata(npfImage, npfMetadata);
                frameNumber++;
            }
        }

        Log.v(TAG, "onCaptureSequenceCompleted. . Yuv queue length " + frameNumber);

        // NPF callbacks are delivered on the NPF thread. A null return means fusion failed and
        // nothing is saved.
        LibZoomNv21Image npfImage = fuser.npfProcessing(mNpfCallback, mNpfHandler);
        if (npfImage != null) {
            saveFinalImage(npfImage, mSessionInFlight);
        } else {
            Log.e(TAG, "npfProcessing encountered an error. Not saving any output.");
        }
    }

  /**
   * Define the full set of NPF callbacks for all customer client.
   * Each method defined here will be invoked on the client side by the fusion data producer
   * (read: libZoom NPF)
   */
    private NpfSession.NpfCallback mNpfCallback = new NpfSession.NpfCallback() {
        @Override
        public void onFrameReleased(ImageProxy inputImage, int burstIndex) {
            Preconditions.checkNotNull(inputImage, "input image cannot be null");
            // Closing returns the buffer to mYuvReader. The reader holds at most MAX_NUM_IMAGES
            // acquired images, and acquireNextImage fails once all are held.
            inputImage.close();
            Log.v(TAG, "Frame " + burstIndex + " released");
        }

        @Override
        public void onNpfError() {
            Log.e(TAG, "NPF encountered an error");
        }
    };

    /**
     * A {@link CameraCaptureSession.CaptureCallback} for capturing a set of still image frames.
     */
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                TotalCaptureResult result) {
                    // This locks the outer instance, the same monitor used by mImageListener and
                    // the synchronized methods. The queue is unbounded, so put does not block.
                    synchronized (OneCameraNpfImpl.this) {
                      try {
                        mResultQueue.put(result);
                      } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                      }
                    }
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request,
                CaptureFailure result) {
            synchronized (OneCameraNpfImpl.this) {
              mNumImages -= 1;
            }
            Log.e(TAG, "Capture failed!");
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            if (mJpgQueue != null) {
                mJpgQueue.clear();
            }
            if (mYuvQueue != null) {
                clearYuvQueue();
            }
            Log.e(TAG, "Capture aborted!");
        }
    };

  private LinkedBlockingQueue<Image> mJpgQueue = new LinkedBlockingQueue<Image>();

  private ImageReader.OnImageAvailableListener mImageListener = new ImageReader.OnImageAvailableListener() {
      @Override
      public void onImageAvailable(ImageReader reader) {
        // Runs on the camera thread. Each available image is acquired once and queued by format.
        // YUV frames are consumed by fetchAndFuseFrames.
        synchronized (OneCameraNpfImpl.this) {
          Image image = reader.acquireNextImage();
          switch (image.getFormat()) {
              case TARGET_YUV_FORMAT:
                  try {
                    mYuvQueue.put(image);
                  } catch (InterruptedException e) {
                    e.printStackTrace();
                  }
                  break;
              case ImageFormat.JPEG:
                  try {
                    mJpgQueue.put(image);
                  } catch (InterruptedException e) {
                    e.printStackTrace();
                  }
                  break;
              default:
                  break;
          }
          Log.v(TAG, "captured image");
        }
      }
  };


    private static Bitmap generateThumbnail(byte[] pixels, int rotationDegrees) {
        Bitmap bmp = BitmapFactory.decodeByteArray(pixels, 0, pixels.length);
        // Scales the longest side to 320 px. A 4000x3000 JPEG gives a scale of 0.08 and a 320x240
        // bitmap, which becomes 240x320 after a 90-degree rotation.
        float scale = (float) LONG_SIDE_THUMBNAIL_LENGTH_PX / Math.max(bmp.getWidth(),
                bmp.getHeight());

        Matrix scaleAndRotation = new Matrix();
        scaleAndRotation.postScale(scale, scale);
        // The rotation is applied after the scale, so the thumbnail is shown upright while the
        // saved JPEG keeps unrotated pixels.
        scaleAndRotation.postRotate(rotationDegrees);

        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
                scaleAndRotation, true);
    }


    /**
     * Read image data from a YUV {@link android.media.Image} into single byte array
     */
    private byte[] getDataFromImage(Image image) {
        Assert.assertNotNull("Invalid image:", image);
        int format = image.getFormat();
        int width = image.getWidth();
        int height = image.getHeight();
        int rowStride, pixelStride;
        byte[] data = null;

        // Read image data
        Image.Plane[] planes = image.getPlanes();

        // Check image validity
        Assert.assertTrue("Fail to get image planes", planes != null && planes.length > 0);

        if (format == ImageFormat.JPEG) {
            ByteBuffer buffer = planes[0].getBuffer();
            Assert.assertNotNull("Fail to get jpeg ByteBuffer", buffer);
            data = new byte[buffer.remaining()];
            buffer.get(data);
            // Rewinding leaves the buffer readable again by later consumers of the image.
            buffer.rewind();
            return data;
        }

        // offset is the write position in data across all planes. data holds width * height * bits
        // / 8 bytes. For a 4000x3000 YUV_420_888 frame that is 18,000,000 bytes: 12,000,000 for Y
        // and 3,000,000 each for the two chroma planes.
        int offset = 0;

        // Output array for the 2D->1D conversion of all planes.
        data = new byte[width * height * ImageFormat.getBitsPerPixel(format) / 8];

        // Use the largest row stride of all planes so the same rowData can be reused.
        int maxRowStride = planes[0].getRowStride();
        for (int i = 0; i < planes.length; i++) {
            if (maxRowStride < planes[i].getRowStride()) {
                maxRowStride = planes[i].getRowStride();
            }
        }
        byte[] rowData = new byte[maxRowStride];

        // Check getPlanes() array. The length of returning planes.length will always be:
        //       3 for  ImageFormat.YUV_420_888, ImageFormat.YUV_422_888,
        //              ImageFormat.YUV_444_888, ImageFormat.YV12,
        // and
        //       1 for  ImageFormat.JPEG, ImageFormat.YUY2, ImageFormat.Y8
        Log.v(TAG, "get data from " + planes.length + " planes");

        for (int i = 0; i < planes.length; i ++) {
            ByteBuffer buffer = planes[i].getBuffer();
            Assert.assertNotNull("Fail to get bytebuffer from plane", buffer);
            rowStride = planes[i].getRowStride();
            pixelStride = planes[i].getPixelStride();
            Assert.assertTrue("pixel stride " + pixelStride + " is invalid", pixelStride > 0);
            Log.v(TAG, "pixelStride " + pixelStride);
            Log.v(TAG, "rowStride " + rowStride);
            Log.v(TAG, "width " + width);
            Log.v(TAG, "height " + height);
            // The chroma planes are assumed to have half the width and height of the Y plane
            int w = (i == 0) ? width : width / 2;
            int h = (i == 0) ? height : height / 2;
            Assert.assertTrue("rowStride " + rowStride + " should be >= width " + w,
                    rowStride >= w);

            // For a 4000x3000 frame the Y plane is read as 4000x3000 and each chroma plane as
            // 2000x1500. Odd sizes round down.
            for (int row = 0; row < h; row++) {
                // Integer division: YUV_420_888 reports 12 bits per pixel, so this is 1. The Y
                // plane, with pixelStride 1, is then copied row by row directly, and interleaved
                // chroma planes go through rowData.
                int bytesPerPixel = ImageFormat.getBitsPerPixel(format) / 8;
                int length;
                if (pixelStride == bytesPerPixel) {
                    // Pixels are contiguous, copy the row directly
                    length = w * bytesPerPixel;
                    buffer.get(data, offset, length);
                    offset += length;
                } else {
                    // Only read up to the last pixel of the row, not the full stride
                    length = (w - 1) * pixelStride + bytesPerPixel;

                    // Reuse the same rowData
                    buffer.get(rowData, 0, length);

                    // remove padding
                    for (int col = 0; col < w; col++) {
                        // Example for a chroma plane of a 4000-pixel-wide frame with pixelStride
                        // 2: w is 2000, length is 1999 * 2 + 1 = 3999 bytes, and every second byte
                        // is kept, so 2000 bytes are written per row.
                        data[offset] = rowData[col * pixelStride];
                        offset++;
                    }
                }
                // The buffer may end right after the last pixel of the last row, so moving past it
                // would push the position beyond the limit and ByteBuffer.position would throw
                // IllegalArgumentException.
                if (row < h - 1) {
                    // Skip to the start of the next row; not done after the last row
                    buffer.position(buffer.position() + rowStride - length);
                }
            }
            Log.v(TAG, "Finished reading data from plane " + i );
            // The plane buffer is rewound, so the image can still be handed to NPF after being
            // dumped.
            buffer.rewind();
        }
        return data;
    }

    private String getErrorString(CameraAccessException ex) {
        String result;
        switch (ex.getReason()) {
            case CameraAccessException.CAMERA_DISABLED:
                result = "Camera is disabled by device policy";
                break;
            case CameraAccessException.CAMERA_DISCONNECTED:
                result = "Camera was disconnected before it was opened";
                break;
            case CameraAccessException.CAMERA_ERROR:
                result = "Camera service reported an error";
                break;
            default:
                result = "Unknown camera error: " + ex.getReason();
                break;
        }
        return result;
    }

    private synchronized File getOutputMediaFile(String dirSuffix, LibZoomImageMetadata metadata, String suffix) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), TAG + dirSuffix);
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // Returns null when the directory cannot be created. saveImageToSd checks for this.
            if (!mediaStorageDir.mkdirs()) {
                Log.d(TAG, "failed to create directory");
                return null;
            }
        }
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String format = metadata.getFormat();
        String extension;

        // The format check ignores case. Formats other than nv21, jpeg and jpg get a plain ".raw"
        // extension.
        if (format.equalsIgnoreCase("nv21")) {
            extension = "_Ynv21.raw";
        } else if (format.equalsIgnoreCase("jpeg") || format.equalsIgnoreCase("jpg")){
            extension = "_" + metadata.getFrameType() + ".jpg";
        } else {
            extension = ".raw";
        }

        String imageFileName = mediaStorageDir.getPath() + File.separator
                // Example: IMG_Cf_20150408_235603_NRon_N002_E33333_S00085_Y2.raw
                // Esp. NRon/NRoff: means ISP NR is turned on/off
                + "IMG_"
                + "C" + (metadata.isFrontFacing() ? "f" : "b")
                + "_" + timeStamp
                + "_" + (metadata.isNrOn() ? "NRon" : "NRoff")
                + "_" + String.format("N%03d", metadata.getBurstIndex())
                + "_" + String.format("E%05d", metadata.getExposureTime() / 1000)
                + "_" + String.format("S%05d", (int) (metadata.getAnalogGain() * 100))
                + "_" + suffix
                + extension;

        File mediaFile = new File(imageFileName);
        Log.v(TAG, "getOutputMediaFile: output file " + mediaFile.getPath() );

        return mediaFile;
    }

    private synchronized void saveFinalImage(
            LibZoomNv21Image finalImg, InFlightSession session) {
        if (finalImg == null) {
            Log.e(TAG, "saveFinalImage: image not available");
            return;
        }
        byte[] imgData = finalImg.getByteArray();

        int width = finalImg.getWidth();
        int height = finalImg.getHeight();


        YuvImage image = new YuvImage(imgData, ImageFormat.NV21, finalImg.getWidth(), finalImg.getHeight(), null);
        Rect rectangle = new Rect(0,0, finalImg.getWidth(), finalImg.getHeight());

        ByteArrayOutputStream jpegOut = new ByteArrayOutputStream();
        // The whole NV21 frame is compressed. These JPEG bytes feed the remote thumbnail, the
        // local thumbnail and the saved file.
        image.compressToJpeg(rectangle, JPEG_QUALITY, jpegOut);
        byte[] imgByteArray = jpegOut.toByteArray();

        session.pictureSaverCallback.onRemoteThumbnailAvailable(imgByteArray);
        Bitmap thumbnail = generateThumbnail(imgByteArray, session.jpegRotation);

        session.captureSession.updateCaptureIndicatorThumbnail(thumbnail, 0);
        session.captureSession.updateThumbnail(thumbnail);
        // Width and height are the unrotated frame size. The rotation is stored in the EXIF
        // orientation tag instead of being applied to the pixels.
        CaptureSessions.saveAndFinish(
                session.captureSession, imgByteArray,
                width, height,
                session.jpegRotation,
                createExif(width, height,
                        session.jpegRotation));
    }

    private synchronized void saveImageToSd(Image img, LibZoomImageMetadata metadata, String dirSuffix) {

        if (img == null) {
            Log.e(TAG, "saveImageToSd: image not available");
            return;
        }

        if (metadata == null) {
            Log.e(TAG, "saveImageToSd: metadata not available");
            return;
        }

        // try to save the image to external storage
        File imageFileName = getOutputMediaFile(dirSuffix, metadata, "");

        if (imageFileName == null) {
            Log.e(TAG, "saveImageToSd: Error creating media file, check storage permission");
            return;
        }

        // write to file; the stream is closed also when writing fails
        try (FileOutputStream fos = new FileOutputStream(imageFileName)) {
            byte[] data = getDataFromImage(img);
            fos.write(data, 0, data.length);
        } catch (java.io.FileNotFoundException e) {
            Log.e(TAG, "File not found.", e);
        } catch (java.io.IOException e) {
            Log.e(TAG, "Error accessing file.", e);
        }
    }

    private void showError(String errorText) {
        // TODO: Propagate error
        Log.e(TAG, "Error: " + errorText);
    }

    @Override
    public void close() {
        // The device close is recorded before and after. The device is set to null afterwards, so
        // later requests fail in createRequestBuilder. Both threads end and the YUV reader is
        // closed.
        mCameraDeviceInstrumentationSession.recordCameraDeviceClose();
        mCameraDevice.close();
        mCameraDeviceInstrumentationSession.recordCameraDeviceClosed();
        mCameraDevice = null;
        mCameraThread.quit();
        mNpfThread.quit();
        mYuvReader.close();
        mMediaActionSound.release();
    }

    public Facing getDirection() {
        return mDirection.getDirection();
    }

    String getImageNamePrefix(long timestamp) {
        // Returns null when external storage is not mounted or the directory cannot be created.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }

        // Create a media file name
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "TestingNpf");

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.e(TAG, "Failed to create directory for pictures/video");
                return null;
            }
        }

        // Convert the sensor timestamp (nanoseconds since boot) to wall-clock milliseconds
        long timestamp_ms = System.currentTimeMillis() * 1000000 - SystemClock.elapsedRealtimeNanos() + timestamp;
        // Up to here the value is in nanoseconds, not milliseconds. Example: a wall clock of 1,000
        // ms gives 1,000,000,000 ns; minus 400,000,000 ns elapsed since boot gives 600,000,000 ns
        // as the wall time of boot; plus a sensor timestamp of 350,000,000 ns gives 950,000,000
        // ns, which this division turns into 950 ms.
        timestamp_ms /= 1000000;

        Date tStamp = new Date(timestamp_ms);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss_SSS");
        String timeStamp = sdf.format(tStamp);
        return mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp;
    }

    File getOutputImageFile(int format, long timestamp) {
        String mediaFileName = getImageNamePrefix(timestamp);
        File imageFile = null;

        // Formats other than these four give a null file.
        switch (format) {
            case ImageFormat.JPEG:
                imageFile = new File(mediaFileName + ".jpg");
                break;
            case ImageFormat.YUV_420_888:
                imageFile = new File(mediaFileName + ".yuv");
                break;
            case ImageFormat.RAW10:
                imageFile = new File(mediaFileName + "_raw10.raw");
                break;
            case ImageFormat.RAW_SENSOR:
                imageFile = new File(mediaFileName + "_raw16.raw");
                break;
        }

        return imageFile;
    }

    @Override
    public OneCameraState getOneCameraState() {
        return new NoOpOneCameraState();
    }

    @Override
    public ListenableFuture<?> start() {
        // Both the device and the preview surface are needed to configure a session.
        if (mCameraDevice == null || mPreviewSurface == null) {
            return Futures.immediateFailedFuture(new NullPointerException());
        }

        List<Surface> surfaces = new ArrayList<>();
        surfaces.add(mPreviewSurface);

        if (mYuvReader != null) {
            surfaces.add(mYuvReader.getSurface());
        }

        try {
            // This must be assigned before createCaptureSession, since onConfigured uses it.
            mCameraCaptureSessionInstrumentationSession =
                Instrumentation.instance().captureSession().create();
            // The session must include the YUV reader surface, because burst requests target it
            // and a request may only target surfaces configured in the session.
            mCameraDevice.createCaptureSession(surfaces, createCameraSessionListener(), mCameraHandler);
        } catch (CameraAccessException e) {
            showError(getErrorString(e));
            close();
            return Futures.immediateFailedFuture(e);
        }
        return Futures.immediateFuture(true);
    }

  /**
   * Starts an NPF capture on a background thread. The capture is skipped if another one
   * is still in progress.
   *
   * @param params The capture parameters for this image capture.
   * @param session The capture session for this image capture.
   * @return a future that is set to true once the capture has been processed, to false when it
   *         is skipped, and fails when the capture fails
   */
  @Override
  public ListenableFuture<?> takePicture(final OneCamera.PhotoCaptureParameters params,
          final CaptureSession session) {
      final int jpegOrientation = ImageRotationCalculator.getJpegRotation(params.orientation,
              mCameraCharacteristics);
      final SettableFuture<Boolean> done = SettableFuture.create();
      AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
          @Override
          public void run() {
              try {
                  // The check and the set happen under mSessionLock, so only one capture can be in
                  // flight. A second request made while one runs returns without capturing.
                  synchronized (mSessionLock) {
                      if (mSessionInFlight != null) {
                          Log.i(TAG, "Skipping capture, another NPF capture is in progress.");
                          done.set(false);
                          return;
                      }
                      mSessionInFlight = new InFlightSession(jpegOrientation, session,
                              params.saverCallback);
                  }
                  // mSessionInFlight is set before the capture starts, because saveFinalImage
                  // reads it at the end of fetchAndFuseFrames.
                  takePicture();
                  done.set(true);
              } catch (CameraAccessException | RuntimeException e) {
                  Log.e(TAG, "Error while taking picture.", e);
                  done.setException(e);
              }
          }
      });
      return done;
  }

  @Override
  public void triggerFocusAndMeterAtPoint(float nx, float ny) {
  }

  /**
   * Take an NPF picture. The exposure and white balance will be locked for
   * the duration of the capture.
   *
   * @throws CameraAccessException
   */
  private void takePicture() throws CameraAccessException {
      try {
          CaptureRequest.Builder burstBuilder = createRequestBuilder(false);
          CaptureRequest.Builder previewBuilder = createRequestBuilder(true);
          SimpleCaptureCallback listener = new SimpleCaptureCallback();

          // The preview is restarted with the listener attached, so that every preview result reaches
          // it. waitForAnyResultValue below reads those successive results to watch the AE state.
          mCameraSession.setRepeatingRequest(previewBuilder.build(), listener, mCameraHandler);

          // Start AE pre-capture sequence
          previewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                  CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
          CaptureRequest request = previewBuilder.build();
          mCameraSession.capture(request, listener, mCameraHandler);
          // Wait for the complete result
          Log.d(TAG, "Waiting for capture results");
          // Blocks until the result of the precapture trigger request itself arrives. Only after that
          // does the wait for AE convergence start.
          CaptureResult result = listener.getCaptureResultForRequest(request, NUM_RESULTS_WAIT_TIMEOUT);
          Log.v(TAG, "AE precapture result received");

          // Wait for the AE precapture sequence to complete
          List<Integer> expectedAeStates = new ArrayList<Integer>();
          expectedAeStates.add(CameraMetadata.CONTROL_AE_STATE_CONVERGED);
          expectedAeStates.add(CameraMetadata.CONTROL_AE_STATE_FLASH_REQUIRED);
          Log.d(TAG, "Waiting for convergence");
          // Either CONVERGED or FLASH_REQUIRED ends the wait. aeResult supplies the sensitivity and
          // exposure values read below.
          CaptureResult aeResult = waitForAnyResultValue(listener, CaptureResult.CONTROL_AE_STATE,
              expectedAeStates, NUM_RESULTS_WAIT_TIMEOUT);
          Log.v(TAG, "AE precapture sequence finished");

          // Debug info about AE/AWB results
          Range<Integer> sensitivityRange = mCameraCharacteristics.get(
              CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
          int isoGainLower = sensitivityRange.getLower();
          int isoGain = aeResult.get(CaptureResult.SENSOR_SENSITIVITY);
          long exposure = aeResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
          Log.v(TAG, "ae result ISO gain " + isoGain);

          // Setup burst capture request
          List<CaptureRequest> burst = new ArrayList<>();
          // No edge enhancement or flash; AE and AWB stay locked for the whole burst
          burstBuilder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_OFF);
          burstBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
          // AE and AWB are locked so that every frame in the burst shares the exposure and white
          // balance reached by the precapture sequence.
          burstBuilder.set(CaptureRequest.CONTROL_AE_LOCK, Boolean.TRUE);
          burstBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, Boolean.TRUE);
          // HW noise reduction can be turned off for experimental purpose
          if (ENABLE_HW_NOISE_REDUCTION == false) {
              burstBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_OFF);
              Log.v(TAG, "Noise reduction turned off");
          } else {
              burstBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest
                      .NOISE_REDUCTION_MODE_FAST);
              Log.v(TAG, "Noise reduction turned on");
          }
          request = burstBuilder.build();
          // The same request is repeated mNumImages times. fetchAndFuseFrames also uses mNumImages
          // as the number of frames to wait for. Each burst starts from DEFAULT_NUM_IMAGES, and
          // onCaptureFailed lowers it for that burst.
          synchronized (this) {
              mNumImages = DEFAULT_NUM_IMAGES;
          }
          for (int i = 0; i < mNumImages; i++) {
              burst.add(request);
          }

          // Results and frames left over from an earlier burst are dropped, so that none is paired
          // with this burst's frames.
          mResultQueue.clear();
          clearYuvQueue();
          Log.v(TAG, "Begin capturing burst.");
          // Burst results go to mCaptureCallback, which fills mResultQueue. Burst frames reach
          // mYuvQueue through mImageListener. Both run on the camera thread.
          mCameraSession.captureBurst(burst, mCaptureCallback, mCameraHandler);

          mMediaActionSound.play(MediaActionSound.SHUTTER_CLICK);

          // Start regular preview after capture sequence has been queued
          previewBuilder = createRequestBuilder(true);
          // The regular preview is restored only after the burst is queued, and this time without a
          // listener, so results are no longer delivered to the SimpleCaptureCallback.
          mCameraSession.setRepeatingRequest(previewBuilder.build(), null, null);

          // Fusion runs on the calling pool thread and blocks it until processing ends. The
          // finally block clears mSessionInFlight whether the capture succeeds or throws, so
          // another capture can start.
          fetchAndFuseFrames();
      } finally {
          // Upon any kind of failure release the "in-flight" indicator, so the
          // user can try again.
          synchronized (mSessionLock) {
              mSessionInFlight = null;
          }
      }
  }

  /**
   * Wait for a result to match any one of the given value
   * @param listener A SimpleCaptureCallback to wait results on
   * @param key The {@link CaptureResult.Key} to look up the value
   * @param expectedValues A list of values expected to match with the capture result
   * @param numResultsWait Number of frame to wait before times out
   * @return the first capture result whose value matches one of the expected values
   */
  private static <T> CaptureResult waitForAnyResultValue(
      SimpleCaptureCallback listener, CaptureResult.Key<T> key, List<T> expectedValues,
      int numResultsWait) {
    // A negative count, a null listener or null expected values are rejected before any result is
    // read.
    if (numResultsWait < 0 || listener == null || expectedValues == null) {
      throw new IllegalArgumentException("Input must be non-negative number " +
          "and listener/expectedValues must be non-null");
    }

    T value = null;
    int i = 0;
    do {
      CaptureResult result = listener.getCaptureResult(CAPTURE_RESULT_TIMEOUT_MS);
      value = result.get(key);
      for (T val : expectedValues) {
        // The loop runs numResultsWait + 1 times, because i is compared before it is incremented.
        // With 100 it reads up to 101 results, each waiting at most CAPTURE_RESULT_TIMEOUT_MS. The
        // first result matching any expected value is returned.
        if (value.equals(val)) {
          return result;
        }
      }
    } while (i++ < numResultsWait);

    throw new RuntimeException("Unable to get the expected result value " + expectedValues
        + " for key " + key.getName() + " after waiting for " + numResultsWait + " results");
  }


    /**
     * Write a single image to the output stream
     */
    private void writeSinglePlaneImage(Image image, OutputStream dest)
            throws IOException{
        final WritableByteChannel outputChannel = Channels.newChannel(dest);

        final ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        // Rewinds first, so the whole of plane 0 is written even if it was read before. Only plane
        // 0 is written, which covers single-plane formats such as JPEG.
        buffer.rewind();
        outputChannel.write(buffer);
    }


  /**
   * Closes and removes the queued YUV frames, which stay acquired from mYuvReader until closed.
   */
  private void clearYuvQueue() {
      Image image;
      while ((image = mYuvQueue.poll()) != null) {
          image.close();
      }
  }

  /**
   * Holder class containing the metadata and results for a pending NPF capture.
   */
  private static class InFlightSession {
      /**
       * jpegRotation is used both to rotate the thumbnail and to set the EXIF orientation of the
       * saved image.
       */
      public final int jpegRotation;
      public final CaptureSession captureSession;
      public final PictureSaverCallback pictureSaverCallback;

      private InFlightSession(int jpegRotation, CaptureSession captureSession,
          PictureSaverCallback pictureSaverCallback) {
          this.jpegRotation = jpegRotation;
          this.captureSession  = captureSession;
          this.pictureSaverCallback = pictureSaverCallback;
      }
  }
}
