/*
 * Scans a barcode with the back camera to get a finder serial number, asks GeofenceRepository for
 * the device type and provision status, then switches from the camera layout to a step layout
 * whose fields depend on the device's group count, owner and password. The case it picks is kept
 * in mDeviceInviteType, which onRegistClicked reads to show either a validation alert or a
 * confirmation dialog that runs the registration in an AsyncTask and opens MapActivity on success.
 * The profile image comes from the gallery (request 1001) or the camera (request 1002) and is
 * loaded through ImageResizer in onActivityResult. mPickingImage lets onStop keep the activity
 * alive while a picker is in front; any other stop finishes it.
 */
package com.vellario.android.gper.global.view

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.text.format.DateUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector

import com.vellario.android.gper.global.CryptoUtil
import com.vellario.android.gper.global.ImageResizer
import com.vellario.android.gper.global.BroadcastMessage
import com.vellario.android.gper.global.Group
import com.vellario.android.gper.global.LocationHelper
import com.vellario.android.gper.global.MapActivity
import com.vellario.android.gper.global.R
import com.vellario.android.gper.global.SessionState
import com.vellario.android.gper.global.GeofenceRepository
import com.vellario.android.gper.global.AppUtil
import com.vellario.android.gper.global.model.BeaconDevice
import com.vellario.android.gper.global.model.ResponseResult

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class ActivityRegistFinder : Activity() {
    lateinit var mSurfaceView: SurfaceView

    lateinit var mLayoutName: LinearLayout
    lateinit var mLayoutTitle: RelativeLayout
    lateinit var mImageProfile: ImageView
    lateinit var mLayoutCamera: RelativeLayout
    lateinit var mLayoutStep: FrameLayout
    lateinit var mEditName: EditText
    lateinit var mEditPassword: EditText
    lateinit var mEditPasswordConfirm: EditText
    lateinit var mTextTitle: TextView
    lateinit var mTextSn: TextView
    lateinit var mButtonPassword: TextView
    lateinit var mButtonRegist: TextView
    lateinit var mLayoutPassword: LinearLayout
    lateinit var mLayoutImpossible: LinearLayout


    /**
     * Holds the chosen profile picture; after setImageResource its mBitmapThumb is what gets shown
     * in mImageProfile.
     */
    lateinit var mImageSelector: ImageResizer

    /**
     * Opened in onCreate on "mypref"; onPostExecute reads the "PHONE" entry from it after a
     * successful registration.
     */
    var mPref: SharedPreferences? = null

    /**
     * Serial parsed from the scanned barcode, 0 until a numeric value is read; it keys every
     * repository call and the per-device password preference keys.
     */
    var mFinderSn: Int = 0

    /**
     * Set just before the camera intent starts; the request 1002 branch of onActivityResult
     * rebuilds the same file path from it, so it must not change between the two.
     */
    var mImageCaptureName: String = ""
    /**
     * True while a gallery or camera activity is in front, so the onStop that follows does not
     * finish this screen; onStop clears it again.
     */
    private var mPickingImage = false
    /**
     * Assigned only when the step layout is shown after a scan; onRegistClicked and the AsyncTask
     * read BeaconName and Password from it.
     */
    lateinit var mDeviceInfo: BeaconDevice
    /**
     * Starts at 0, the value of INVITE_IMPOSSIBLE, and keeps it until a scan sets INVITE_OWN,
     * INVITE_PASSWORD or INVITE_POSSIBLE.
     */
    var mDeviceInviteType = 0

    /**
     * Values compared against mDeviceInviteType in onRegistClicked; INVITE_OWN is also used for a
     * grouped device that has no password, so it too goes straight to confirmation.
     */
    val INVITE_IMPOSSIBLE = 0 // 초대 불가
    val INVITE_POSSIBLE = 1 // 초대 가능
    val INVITE_PASSWORD = 2 // 비밀번호 입력
    val INVITE_OWN = 3 // 본인이므로 통과

    /**
     * Fed by the barcode detector; it is started from the surface callback or after the permission
     * grant, stopped in surfaceDestroyed and released in onDestroy.
     */
    lateinit var mCameraSource: CameraSource

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_regist_finder)
        // The same preference file is opened again by name in onRegistClicked and onPostExecute.
        mPref = getSharedPreferences("mypref", Context.MODE_PRIVATE)

        // The detector only reports the formats in the given mask; its processor is attached at
        // the end of onCreate and it feeds frames from mCameraSource.
        val barcodeDetector = BarcodeDetector.Builder(this)
            .setBarcodeFormats(257).build()

        mLayoutCamera = findViewById<View>(R.id.layout_camera) as RelativeLayout
        mLayoutStep = findViewById<View>(R.id.layout_step) as FrameLayout
        mLayoutPassword = findViewById<View>(R.id.layout_password_input) as LinearLayout
        mLayoutImpossible = findViewById<View>(R.id.layout_impossible) as LinearLayout
        mLayoutName = findViewById<View>(R.id.layout_name) as LinearLayout
        mLayoutTitle = findViewById<View>(R.id.layout_title) as RelativeLayout
        mImageProfile = findViewById<View>(R.id.profile_image) as ImageView
        mTextSn = findViewById<View>(R.id.text_finder_sn) as TextView
        mTextTitle = findViewById<View>(R.id.text_title) as TextView
        mEditName = findViewById<View>(R.id.edit_device_name) as EditText
        mEditPassword = findViewById<View>(R.id.password_new) as EditText
        mEditPasswordConfirm = findViewById<View>(R.id.password_confirm) as EditText
        mButtonRegist = findViewById<View>(R.id.btn_confirm) as TextView
        mButtonPassword = findViewById<View>(R.id.text_password_input) as TextView

        // 레이아웃 초기화
        mLayoutPassword.visibility = View.GONE
        // Starting state: only the camera preview is visible, and the step layout holding the
        // register button stays hidden until a scan succeeds.
        mLayoutImpossible.visibility = View.GONE
        mLayoutCamera.visibility = View.VISIBLE
        mLayoutStep.visibility = View.GONE

        mImageSelector = ImageResizer(this)

        // 이미지 프로필 설정 이벤트
        mImageProfile.setOnTouchListener { view, motionEvent ->
            when (motionEvent?.action) {
                // Every touch event returns true so the view keeps getting the gesture; DOWN
                // darkens the image with a tint, and UP clears the tint and opens the image source
                // dialog.
                MotionEvent.ACTION_UP -> {
                    (view as ImageView).setColorFilter(Color.parseColor("#00000000"))
                    setImageSelect()
                    true
                }
                MotionEvent.ACTION_DOWN -> {
                    (view as ImageView).setColorFilter(Color.parseColor("#30000000"))
                    true
                }
                else -> true
            }
        }

        // Toggles the password input block between shown and hidden on each tap.
        mButtonPassword.setOnClickListener {
            if (mLayoutPassword.visibility == View.VISIBLE) {
                mLayoutPassword.visibility = View.GONE
            } else {
                mLayoutPassword.visibility = View.VISIBLE
            }
        }

        mButtonRegist.setOnClickListener { onRegistClicked() }         // 등록하기

        mSurfaceView = findViewById<View>(R.id.surface_barcode) as SurfaceView

        // Builds the camera stream that hands its frames to barcodeDetector; the fps, preview size
        // and autofocus values are requests to the camera, not guarantees.
        mCameraSource = CameraSource.Builder(this, barcodeDetector)
            .setFacing(CameraSource.CAMERA_FACING_BACK)
            .setRequestedFps(29.8f)
            .setRequestedPreviewSize(1080, 1080)
            .setAutoFocusEnabled(true)
            .build()

        mSurfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(
                                this@ActivityRegistFinder,
                                Manifest.permission.CAMERA
                            ) !=
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            // Request code 1 is what onRequestPermissionsResult checks before it
                            // starts the camera after the user grants access.
                            requestPermissions(arrayOf<String>(Manifest.permission.CAMERA), 1)
                        } else {
                            mCameraSource.start(mSurfaceView.holder)
                        }
                    }
                } catch (ex: Exception) {
                    // A failed start is logged and reported with a generic error toast; scanning
                    // does not begin.
                    ex.printStackTrace()
                    AppUtil.setToastMessage(this@ActivityRegistFinder, getString(R.string.Common_Error_1))
                }

            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // Stops the preview when the surface goes away; the camera source itself is
                // released later in onDestroy.
                mCameraSource.stop()
            }
        })

        // BARCODE READER
        barcodeDetector.setProcessor(object : Detector.Processor<Barcode> {

            // One-shot gate so only the first readable barcode is handled; it is cleared before
            // handling so frames that arrive meanwhile are ignored, and it is reopened only when
            // the value is not an integer.
            private var bScanBarcode = true

            override fun release() {

            }

            override fun receiveDetections(detections: Detector.Detections<Barcode>) {
                val barcodes = detections.detectedItems
                // Frames without any barcode are ignored; when several are found, only the first
                // item is used.
                if (barcodes.size() != 0) {

                    if (bScanBarcode) {
                        bScanBarcode = false
                        // 여기서 sn을 받아옴
                        val sn = barcodes.valueAt(0).displayValue
                        try {
                            // For example "12345" becomes 12345, while "AB12" throws, which
                            // reopens the gate and returns so the next frame is tried.
                            mFinderSn = sn.toInt()
                        } catch (ex: Exception) {
                            bScanBarcode = true
                            return
                        }

                        // Called on the detector's callback thread, which is why the UI work below
                        // is posted with runOnUiThread.
                        val devType = GeofenceRepository.getDeviceType(this@ActivityRegistFinder, mFinderSn)

                        // Any type other than "FINDER" shows an alert whose OK finishes the
                        // activity; the gate stays closed, so no more barcodes are handled.
                        if (!devType.equals("FINDER")) {
                            runOnUiThread {
                                AlertDialog.Builder(
                                    this@ActivityRegistFinder,
                                    R.style.AppCompatAlertDialogStyle
                                )
                                    .setTitle(getString(R.string.Common_Alert))
                                    .setMessage(getString(R.string.gper_string_0162))
                                    .setNegativeButton(
                                        getString(R.string.Common_OK),
                                        DialogInterface.OnClickListener { dialog, which -> finish() })
                                    .show()
                            }
                        } else {
                            // Fetched before posting to the UI thread; the status string picks one
                            // of three dialog or layout paths below.
                            val provisionStatus =
                                GeofenceRepository.getProvisionStataus(this@ActivityRegistFinder, mFinderSn)
                            runOnUiThread {
                                when (provisionStatus) {
                                    "CANCEL_REQUEST_OVER_COUNT", "CANCEL_REQUEST_OVER_DURATION", "CANCEL" -> {
                                        // Cancelled statuses: a popup with only an OK button,
                                        // which dismisses and finishes; the invite button is
                                        // hidden.
                                        var dialog = Dialog(
                                            this@ActivityRegistFinder,
                                            R.style.FullDialog
                                        )
                                        dialog.setContentView(R.layout.popup_cancle_invite_alert)
                                        val message =
                                            dialog.findViewById<View>(R.id.message) as TextView
                                        val textButton =
                                            dialog.findViewById<View>(R.id.menu_cancel) as TextView
                                        val textButton2 =
                                            dialog.findViewById<View>(R.id.menu_invite) as TextView?

                                        val window = dialog.window
                                        window?.setGravity(Gravity.CENTER_VERTICAL)
                                        message.text =
                                            getString(R.string.famy_string_0526)

                                        textButton.text = getString(R.string.Common_OK)

                                        textButton.setBackgroundColor(Color.parseColor("#f5f5f5"))
                                        textButton.setOnClickListener {
                                            dialog.dismiss()
                                            finish()
                                        }

                                        // The invite button is looked up as nullable, so the popup
                                        // still works if the layout lacks it.
                                        if (textButton2 != null) {
                                            textButton2.visibility = View.GONE
                                        }

                                        dialog.show()
                                    }

                                    "STOP1", "STOP1_REQUEST" -> {

                                        // Stop statuses: the cancel button finishes the screen,
                                        // while the invite button goes on to the same step-layout
                                        // setup as the default branch below.
                                        var dialog = Dialog(
                                            this@ActivityRegistFinder,
                                            R.style.FullDialog
                                        )
                                        dialog.setContentView(R.layout.popup_cancle_invite_alert)
                                        val message =
                                            dialog.findViewById<View>(R.id.message) as TextView
                                        val textButton =
                                            dialog.findViewById<View>(R.id.menu_cancel) as TextView
                                        val textButton2 =
                                            dialog.findViewById<View>(R.id.menu_invite) as TextView?

                                        val window = dialog.window
                                        window?.setGravity(Gravity.CENTER_VERTICAL)
                                        message.text =
                                            getString(R.string.famy_string_0525)
                                        textButton.text = getString(R.string.Common_Cancel)
                                        textButton.setBackgroundColor(Color.parseColor("#f5f5f5"))
                                        textButton.setOnClickListener {
                                            dialog.dismiss()
                                            finish()
                                        }

                                        if (textButton2 != null) {
                                            textButton2.setOnClickListener {
                                                dialog.dismiss()
                                                mLayoutCamera.visibility = View.GONE
                                                mLayoutStep.visibility = View.VISIBLE
                                                mTextSn.text = "" + mFinderSn
                                                // The steps below repeat the default branch: load
                                                // device info for this serial and pick the invite
                                                // type from group count, owner and password.
                                                mDeviceInfo = GeofenceRepository.getBleDeviceInfo(
                                                    this@ActivityRegistFinder,
                                                    mFinderSn,
                                                    "GPER"
                                                )

                                                if (mDeviceInfo.GroupCount > 0) {

                                                    mLayoutPassword.visibility = View.GONE

                                                    mEditName.setText(mDeviceInfo.BeaconName)
                                                    mLayoutTitle.visibility = View.VISIBLE
                                                    mTextTitle.visibility = View.VISIBLE
                                                    mTextTitle.text =
                                                        mDeviceInfo.BeaconName + "(" + mFinderSn + ")"

                                                    if (SessionState.getUsn(this@ActivityRegistFinder) == mDeviceInfo.OwnUsn) {
                                                        mImageProfile.visibility = View.GONE
                                                        mLayoutName.visibility = View.GONE
                                                        mLayoutPassword.visibility = View.GONE
                                                        mEditPassword.visibility = View.GONE
                                                        mDeviceInviteType = INVITE_OWN
                                                    } else {
                                                        // 비밀번호가 있는 경우에는 입력을 요구한다.
                                                        // 비밀번호가 없는 경우에는 바로 연결한다.
                                                        if (mDeviceInfo.Password != "") {
                                                            mImageProfile.visibility = View.GONE
                                                            mLayoutName.visibility = View.GONE
                                                            mLayoutPassword.visibility =
                                                                View.VISIBLE
                                                            mEditPassword.visibility = View.VISIBLE
                                                            mDeviceInviteType = INVITE_PASSWORD
                                                        } else {
                                                            mImageProfile.visibility = View.GONE
                                                            mLayoutName.visibility = View.GONE
                                                            mLayoutPassword.visibility = View.GONE
                                                            mEditPassword.visibility = View.GONE
                                                            mLayoutStep.visibility = View.VISIBLE
                                                            mDeviceInviteType = INVITE_OWN
                                                        }
                                                    }

                                                    mEditPasswordConfirm.visibility = View.GONE
                                                    mLayoutImpossible.visibility = View.GONE
                                                    mButtonPassword.visibility = View.GONE

                                                } else {
                                                    mImageProfile.visibility = View.VISIBLE
                                                    mLayoutName.visibility = View.VISIBLE
                                                    mLayoutPassword.visibility = View.GONE
                                                    mEditPassword.visibility = View.VISIBLE
                                                    mEditPasswordConfirm.visibility = View.VISIBLE
                                                    mLayoutImpossible.visibility = View.GONE
                                                    mButtonPassword.visibility = View.VISIBLE
                                                    mDeviceInviteType = INVITE_POSSIBLE
                                                }

                                                mTextSn.text = "" + mFinderSn
                                            }
                                        }

                                        dialog.show()
                                    }

                                    else -> {
                                        // Any other status hides the camera and shows the step
                                        // layout directly.
                                        mLayoutCamera.visibility = View.GONE
                                        mLayoutStep.visibility = View.VISIBLE
                                        mTextSn.text = "" + mFinderSn
                                        // Device info is loaded on the UI thread inside
                                        // runOnUiThread; its fields drive every visibility choice
                                        // below.
                                        mDeviceInfo = GeofenceRepository.getBleDeviceInfo(
                                            this@ActivityRegistFinder,
                                            mFinderSn,
                                            "GPER"
                                        )

                                        // GroupCount above 0 means the device already has a group:
                                        // show its name and the "Name(sn)" title, and hide the
                                        // confirm field and password toggle further down.
                                        if (mDeviceInfo.GroupCount > 0) {

                                            mLayoutPassword.visibility = View.GONE

                                            mEditName.setText(mDeviceInfo.BeaconName)
                                            mLayoutTitle.visibility = View.VISIBLE
                                            mTextTitle.visibility = View.VISIBLE
                                            mTextTitle.text =
                                                mDeviceInfo.BeaconName + "(" + mFinderSn + ")"

                                            // The current user's usn equals the device's OwnUsn,
                                            // so no name or password is needed and the invite type
                                            // is INVITE_OWN.
                                            if (SessionState.getUsn(this@ActivityRegistFinder) == mDeviceInfo.OwnUsn) {
                                                mImageProfile.visibility = View.GONE
                                                mLayoutName.visibility = View.GONE
                                                mLayoutPassword.visibility = View.GONE
                                                mEditPassword.visibility = View.GONE
                                                mDeviceInviteType = INVITE_OWN
                                            } else {
                                                // 비밀번호가 있는 경우에는 입력을 요구한다.
                                                // 비밀번호가 없는 경우에는 바로 연결한다.
                                                if (mDeviceInfo.Password != "") {
                                                    // A stored password means the user must type it;
                                                    // onRegistClicked compares it against Password under
                                                    // INVITE_PASSWORD.
                                                    mImageProfile.visibility = View.GONE
                                                    mLayoutName.visibility = View.GONE
                                                    mLayoutPassword.visibility = View.VISIBLE
                                                    mEditPassword.visibility = View.VISIBLE
                                                    mDeviceInviteType = INVITE_PASSWORD
                                                } else {
                                                    // No stored password also sets INVITE_OWN, so the
                                                    // register button goes straight to the confirmation
                                                    // dialog.
                                                    mImageProfile.visibility = View.GONE
                                                    mLayoutName.visibility = View.GONE
                                                    mLayoutPassword.visibility = View.GONE
                                                    mEditPassword.visibility = View.GONE
                                                    mLayoutStep.visibility = View.VISIBLE
                                                    mDeviceInviteType = INVITE_OWN
                                                }
                                            }

                                            mEditPasswordConfirm.visibility = View.GONE
                                            mLayoutImpossible.visibility = View.GONE
                                            mButtonPassword.visibility = View.GONE

                                        } else {
                                            // A device with no group is a new registration: the
                                            // user sets a profile image and name and may set a
                                            // password with its confirmation, under
                                            // INVITE_POSSIBLE.
                                            mImageProfile.visibility = View.VISIBLE
                                            mLayoutName.visibility = View.VISIBLE
                                            mLayoutPassword.visibility = View.GONE
                                            mEditPassword.visibility = View.VISIBLE
                                            mEditPasswordConfirm.visibility = View.VISIBLE
                                            mLayoutImpossible.visibility = View.GONE
                                            mButtonPassword.visibility = View.VISIBLE
                                            mDeviceInviteType = INVITE_POSSIBLE
                                        }

                                        mTextSn.text = "" + mFinderSn
                                    }
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Leaving the screen finishes it, except for the one stop caused by opening the gallery or
     * camera, which only clears the flag.
     */
    override fun onStop() {
        super.onStop()
        if (mPickingImage) {
            mPickingImage = false
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        // Frees the camera and its detector; after this mCameraSource cannot be started again.
        mCameraSource.release()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 1 with a granted first result starts the camera; a denial leaves the
        // preview empty.
        if (requestCode == 1 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            try {
                mCameraSource.start(mSurfaceView.holder)
            } catch (ex: Exception) {
                ex.printStackTrace()
                AppUtil.setToastMessage(this, getString(R.string.Common_Error_1))
            }
        }
    }


    /**
     * Builds the confirmation dialog first, then may replace it with an alert chosen by
     * mDeviceInviteType and the inputs; only the final builder is shown. For example,
     * INVITE_POSSIBLE with name "Bag" and an empty password keeps the confirmation, while an empty
     * name swaps in the empty-name alert.
     */
    private fun onRegistClicked() {
        // These lookups return the same views as mEditPassword and mEditPasswordConfirm.
        val password = findViewById<View>(R.id.password_new) as EditText
        val passwordConfirm = findViewById<View>(R.id.password_confirm) as EditText

        val text = mEditName.text.toString()
        val password_text = password.text.toString()
        val password_confirm_text = passwordConfirm.text.toString()

        // The default builder: its message includes the serial, and its positive button runs the
        // duplicate check and then the registration task.
        var builder = AlertDialog.Builder(
            this@ActivityRegistFinder,
            R.style.AppCompatAlertDialogStyle
        )
            .setTitle(getString(R.string.Common_Alert))
            .setMessage(getString(R.string.famy_string_0400, "" + mFinderSn))
            .setPositiveButton(
                getString(R.string.famy_string_0045),
                DialogInterface.OnClickListener { dialog, which ->
                    // Loader 다이얼로그를 띄운다.
                    val loader = ProgressDialog.show(
                        this@ActivityRegistFinder,
                        getString(R.string.Common_Alert),
                        getString(R.string.Common_Wait)
                    )
                    // The loader can be cancelled by the user, but the background task keeps
                    // running.
                    loader.setCancelable(true)

                    var bExist = false
                    // Walks the user's current list and flags a match when any group's BleSn
                    // equals the scanned serial; the list is fetched again for each index.
                    if (GeofenceRepository.getMyGperList(this@ActivityRegistFinder, false).size > 0) {
                        for (i in GeofenceRepository.getMyGperList(
                            this@ActivityRegistFinder,
                            false
                        ).indices) {
                            val sn =
                                (GeofenceRepository.getMyGperList(this@ActivityRegistFinder, false)[i] as Group).BleSn
                            if (sn == mFinderSn) {
                                bExist = true
                            }
                        }
                    }

                    // Already registered: show an alert and close the loader without sending any
                    // request.
                    if (bExist) {
                        AlertDialog.Builder(
                            this@ActivityRegistFinder,
                            R.style.AppCompatAlertDialogStyle
                        )
                            .setTitle(getString(R.string.Common_Alert))
                            .setMessage(getString(R.string.famy_string_0605))
                            .setNegativeButton(
                                getString(R.string.Common_OK),
                                AlreadyMemberListener
                            ).show()

                        try {
                            loader.dismiss()
                        } catch (ex: Exception) {
                        }
                    } else {

                        // doInBackground stores the server reply in the ret field and always
                        // returns null, so onPostExecute decides from ret and not from its result
                        // argument.
                        object : AsyncTask<Void, Void, Array<String>>() {

                            /**
                             * Stays a fresh ResponseResult until doInBackground assigns it; the
                             * no-GPS path only sets its Code.
                             */
                            var ret = ResponseResult()

                            override
                            fun onPostExecute(result: Array<String>?) {

                                if (loader != null) {
                                    loader!!.dismiss()
                                }

                                if (ret.IsOk) {

                                    // The shared preference write runs on the UI thread in
                                    // onPostExecute.
                                    val pref = getSharedPreferences("mypref", Context.MODE_PRIVATE)
                                    val spe = pref.edit()

                                    // When the bluetooth option reads 0, SETTING_BLUETOOTH_TIME is
                                    // stored as 10, and commit writes it synchronously.
                                    if (AppUtil.getSettingBluetoothOption(this@ActivityRegistFinder) == 0) {
                                        spe.putInt("SETTING_BLUETOOTH_TIME", 10)
                                        spe.commit()
                                    }


                                    // An invite message is sent only when a non-empty "PHONE"
                                    // value is stored.
                                    val extraPhone = mPref?.getString("PHONE", "")
                                    if (extraPhone != "") {
                                        GeofenceRepository.sendKakaoMessage(
                                            this@ActivityRegistFinder,
                                            extraPhone,
                                            "INVITE"
                                        )
                                    }

                                    // Tells other parts of the app that a device was added, with
                                    // the message "NEW_DEVICE".
                                    val broadCast = BroadcastMessage()
                                    broadCast.MessageType = 50015
                                    broadCast.Message = "NEW_DEVICE"

                                    AppUtil.sendBroadcastMessage(
                                        this@ActivityRegistFinder,
                                        broadCast
                                    )

                                    // When the device had no name, the toast uses the name the
                                    // user typed instead.
                                    val msg = getString(
                                        R.string.famy_string_0118,
                                        SessionState.getName(this@ActivityRegistFinder),
                                        (if (mDeviceInfo.BeaconName == "") mEditName.text.toString() else mDeviceInfo.BeaconName)
                                    )

                                    AppUtil.setToastMessage(
                                        this@ActivityRegistFinder,
                                        msg
                                    )
                                    // On success the app moves to MapActivity and closes this
                                    // screen.
                                    val intent =
                                        Intent(this@ActivityRegistFinder, MapActivity::class.java)
                                    startActivity(intent)
                                    finish()
                                } else {
                                    // Known server codes map to specific messages and anything
                                    // else gets the generic error; NO_GPS returns silently because
                                    // doInBackground already posted the location-settings prompt.
                                    if (ret.Code == "ALREADY_GROUP_MEMBER") {
                                        ret.Message = getString(R.string.famy_string_0117)
                                    } else if (ret.Code == "EXCEED_MAX_MEMBER_COUNT") {
                                        ret.Message = getString(R.string.famy_string_0079)
                                    } else if (ret.Code == "INVALID_PASSWORD") {
                                        ret.Message = getString(R.string.famy_string_0269)
                                    } else if (ret.Code == "DUPLICATED_GROUP_MEMBER") {
                                        ret.Message = getString(R.string.famy_string_0273)
                                    } else if (ret.Code == "NO_GPS") {
                                        return
                                    } else {
                                        ret.Message = getString(R.string.Common_Error_1)
                                    }

                                    // 에러메시지 출력
                                    AlertDialog.Builder(
                                        this@ActivityRegistFinder,
                                        R.style.AppCompatAlertDialogStyle
                                    )
                                        .setTitle(getString(R.string.Common_Alert))
                                        .setMessage(ret.Message)
                                        .setNegativeButton(
                                            getString(R.string.Common_OK),
                                            RegistFailedListener
                                        ).show()
                                }
                            }

                            override
                            fun doInBackground(vararg pVoid: Void): Array<String>? {

                                // 여기서 신규등록한다.
                                var groupSn = 0
                                var resultData: ResponseResult
                                val name: String


                                // An empty password field sends an empty string; otherwise the
                                // text is encrypted with CryptoUtil under the fixed key, the same
                                // call used for the comparison in onRegistClicked.
                                var pwd = ""
                                if (password_text != "") {
                                    pwd = CryptoUtil.encrypt("tmvkzhtkeoqkr", password_text)
                                }

                                // An empty name field falls back to the device's stored
                                // BeaconName.
                                name = if (text == "") mDeviceInfo.BeaconName else text


                                // When this check succeeds, the device already has a group and the
                                // user joins it by GroupSn; otherwise a new group is created for
                                // the device below.
                                val isPrevMember = GeofenceRepository.checkRegistGper(
                                    this@ActivityRegistFinder,
                                    mFinderSn
                                )

                                if (isPrevMember.IsOk) {
                                    groupSn = isPrevMember.GroupSn
                                    resultData = GeofenceRepository.requestFamilyAdd(
                                        this@ActivityRegistFinder,
                                        groupSn
                                    )

                                } else {

                                    // Creating a group needs the GPS provider enabled; without it
                                    // the request is skipped.
                                    val locationManager =
                                        getSystemService(Context.LOCATION_SERVICE) as LocationManager
                                    val gps_enabled =
                                        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

                                    if (gps_enabled) {

                                        var location: Location? = null

                                        // A failed location lookup is ignored and the coordinates
                                        // fall back to 0.0, 0.0.
                                        try {
                                            location = LocationHelper.getCurrentLocation(this@ActivityRegistFinder)
                                        } catch (ex: Exception) {

                                        }

                                        resultData = GeofenceRepository.setFamilyAddGper(
                                            this@ActivityRegistFinder,
                                            0,
                                            0,
                                            SessionState.getUsn(this@ActivityRegistFinder),
                                            SessionState.getName(this@ActivityRegistFinder),
                                            "GPER",
                                            mFinderSn,
                                            name,
                                            null,
                                            null,
                                            location?.latitude ?: 0.0,
                                            location?.longitude ?: 0.0,
                                            0f,
                                            "",
                                            pwd
                                        )
                                    } else {
                                        // The dialog is posted to the main looper because
                                        // doInBackground runs on a worker thread; Yes opens the
                                        // system location settings.
                                        ret.Code = "NO_GPS"
                                        val uiHandler = Handler(Looper.getMainLooper())
                                        uiHandler.post(object : Runnable {
                                            override
                                            fun run() {
                                                try {
                                                    AlertDialog.Builder(
                                                        this@ActivityRegistFinder
                                                    )
                                                        .setTitle("")
                                                        .setMessage(R.string.gper_string_0074)
                                                        .setPositiveButton(
                                                            R.string.Common_Yes,
                                                            DialogInterface.OnClickListener { dialog, which ->
                                                                startActivity(
                                                                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                                                                )
                                                            })
                                                        .setNegativeButton(R.string.Common_No, null)
                                                        .show()
                                                } catch (ex: Exception) {
                                                    ex.printStackTrace()

                                                }

                                            }
                                        })
                                        // Returns early without assigning resultData, so ret keeps
                                        // the NO_GPS code for onPostExecute.
                                        return null
                                    }
                                }

                                ret = resultData
                                return null
                            }
                        }.execute()
                    }
                }).setNegativeButton(getString(R.string.Common_Cancel), CancelClickListener)

        // Impossible invites only get an information alert whose OK does nothing.
        if (mDeviceInviteType == INVITE_IMPOSSIBLE) {
            builder = AlertDialog.Builder(
                this@ActivityRegistFinder,
                R.style.AppCompatAlertDialogStyle
            )
                .setTitle(getString(R.string.Common_Alert))
                .setMessage(getString(R.string.famy_string_0393))
                .setNegativeButton(getString(R.string.Common_OK), ImpossibleInviteListener)

        } else if (mDeviceInviteType == INVITE_PASSWORD) {

            // Wrong-password attempts are throttled per serial with three keys: lock time, last
            // failure time and failure count.
            val pref = getSharedPreferences("mypref", Context.MODE_PRIVATE)

            val current = Date().time
            val bleTime = pref.getLong("INVALID_BLE_PASSWORD_LOCK" + mFinderSn + "_GPER", 0)
            val lastTime = pref.getLong("INVALID_BLE_PASSWORD_LAST" + mFinderSn + "_GPER", 0)
            var bleCount = pref.getInt("INVALID_BLE_PASSWORD_COUNT" + mFinderSn + "_GPER", 0)

            // A lock lasts 12 hours: a lock set at hour 0 blocks attempts until hour 12. With no
            // lock stored, bleTime is 0, so the check never blocks.
            if (current - bleTime <= DateUtils.HOUR_IN_MILLIS * 12) {
                builder = AlertDialog.Builder(
                    this@ActivityRegistFinder,
                    R.style.AppCompatAlertDialogStyle
                )
                    .setTitle(getString(R.string.Common_Alert))
                    .setMessage(getString(R.string.famy_string_0397))
                    .setNegativeButton(getString(R.string.Common_OK), PasswordLockedListener)

            } else if (password_text == "") {
                // An empty password is rejected before any comparison and is not counted as a
                // failure.
                builder = AlertDialog.Builder(
                    this@ActivityRegistFinder,
                    R.style.AppCompatAlertDialogStyle
                )
                    .setTitle(getString(R.string.Common_Alert))
                    .setMessage(getString(R.string.famy_string_0272))
                    .setNegativeButton(getString(R.string.Common_OK), EmptyPasswordListener)

            } else {

                // The input passes if its CryptoUtil encryption or the repository's getEncryptData
                // result matches the stored password after trimming; a match keeps the
                // confirmation builder.
                val server_password = mDeviceInfo.Password
                val crypt_password = CryptoUtil.encrypt("tmvkzhtkeoqkr", password_text)

                if (server_password.trim { it <= ' ' } != crypt_password.trim { it <= ' ' } &&
                    server_password.trim { it <= ' ' } != GeofenceRepository.getEncryptData(this, password_text).trim { it <= ' ' }
                ) {
                    // Every failure stores its time as the last failure.
                    val editor = pref.edit()
                    editor.putLong("INVALID_BLE_PASSWORD_LAST" + mFinderSn + "_GPER", current)

                    // A failure more than 12 hours after the previous one restarts the count at 1.
                    if (lastTime > 0 && current - lastTime > DateUtils.HOUR_IN_MILLIS * 12) {
                        bleCount = 1
                        editor.putInt(
                            "INVALID_BLE_PASSWORD_COUNT" + mFinderSn + "_GPER",
                            bleCount
                        )

                    } else {
                        // Counts go 1, 2, 3, 4 on successive failures; the fifth, with count 4,
                        // resets the count to 0 and starts the 12-hour lock.
                        if (bleCount >= 4) {
                            bleCount = 0
                            editor.putInt(
                                "INVALID_BLE_PASSWORD_COUNT" + mFinderSn + "_GPER",
                                bleCount
                            )
                            editor.putLong("INVALID_BLE_PASSWORD_LOCK" + mFinderSn + "_GPER", current)

                        } else {
                            bleCount++
                            editor.putInt(
                                "INVALID_BLE_PASSWORD_COUNT" + mFinderSn + "_GPER",
                                bleCount
                            )
                        }
                    }

                    // commit writes synchronously, so the lock state is saved before the alert
                    // appears.
                    editor.commit()

                    // Wrong password: the alert replaces the confirmation, so nothing is
                    // registered.
                    builder = AlertDialog.Builder(
                        this@ActivityRegistFinder,
                        R.style.AppCompatAlertDialogStyle
                    )
                        .setTitle(getString(R.string.Common_Alert))
                        .setMessage(getString(R.string.famy_string_0392))
                        .setNegativeButton(getString(R.string.Common_OK), WrongPasswordListener)
                }
            }
        } else if (mDeviceInviteType == INVITE_POSSIBLE) {
            // New device: a name is required, and the password is optional, but if typed it must
            // be confirmed and match.
            if (text == "") {
                builder = AlertDialog.Builder(
                    this@ActivityRegistFinder,
                    R.style.AppCompatAlertDialogStyle
                )
                    .setTitle(getString(R.string.Common_Alert))
                    .setMessage(getString(R.string.famy_string_0399))
                    .setNegativeButton(getString(R.string.Common_OK), EmptyNameListener)

            } else if (password_text != "") {
                // A typed password with an empty confirmation field gets its own alert.
                if (password_confirm_text == "") {
                    builder = AlertDialog.Builder(
                        this@ActivityRegistFinder,
                        R.style.AppCompatAlertDialogStyle
                    )
                        .setTitle(getString(R.string.Common_Alert))
                        .setMessage(getString(R.string.famy_string_0268))
                        .setNegativeButton(
                            getString(R.string.Common_OK),
                            PasswordConfirmEmptyListener
                        )

                } else if (password_text != password_confirm_text) {
                    // The two entries differ; matching entries leave the confirmation builder in
                    // place.
                    builder = AlertDialog.Builder(
                        this@ActivityRegistFinder,
                        R.style.AppCompatAlertDialogStyle
                    )
                        .setTitle(getString(R.string.Common_Alert))
                        .setMessage(getString(R.string.famy_string_0392))
                        .setNegativeButton(
                            getString(R.string.Common_OK),
                            PasswordMismatchListener
                        )

                }
            }
        }

        // Shows whichever builder remains after the checks above.
        builder.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Gallery result: it is resolved to a file path and handed to mImageSelector under the
        // user's usn with the "PROFILE" tag.
        if (requestCode == 1001) {
            if (resultCode != Activity.RESULT_OK) {
                return
            } else {
                val uri = data!!.data

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    var cursor: Cursor? = null
                    try {
                        // "%3A" is an encoded colon; a URI containing one that is also a media
                        // document is looked up in MediaStore by id, and any other URI is queried
                        // directly for its "_data" column.
                        val wholeID = uri.toString().split("%3A").toTypedArray()


                        var path: String?


                        if (wholeID.size > 1 && AppUtil.isMediaDocument(uri)) {

                            val resentryID = DocumentsContract.getDocumentId(uri)

                            val split = resentryID.split(":").toTypedArray()
                            // A document id like "image:42" yields "42" as the MediaStore _ID.
                            val imageId = split[1]

                            val colum = arrayOf(MediaStore.Images.Media.DATA)
                            val sel = MediaStore.Images.Media._ID + "=?"

                            cursor = contentResolver.query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                colum, sel, arrayOf(imageId), null
                            )
                            val columnIndex = cursor!!.getColumnIndex(colum[0])

                            if (cursor!!.moveToFirst()) {
                                path = cursor!!.getString(columnIndex)
                                mImageSelector.setImageResource(
                                    path,
                                    SessionState.getUsn(this),
                                    "PROFILE"
                                )
                                mImageProfile.setImageBitmap(mImageSelector.mBitmapThumb)
                            }
                        } else {
                            cursor = contentResolver.query(uri!!, null, null, null, null)
                            cursor!!.moveToNext()

                            path = cursor!!.getString(cursor!!.getColumnIndex("_data"))
                            mImageSelector.setImageResource(
                                path,
                                SessionState.getUsn(this),
                                "PROFILE"
                            )
                            mImageProfile.setImageBitmap(mImageSelector.mBitmapThumb)
                        }

                        // Both API 19+ branches set the bitmap themselves and return, so they
                        // never reach the shared setImageBitmap at the end.
                        cursor!!.close()
                        return
                    } catch (ex: Exception) {
                        // Any failure while resolving the image closes the cursor and shows a
                        // load-error toast.
                        cursor?.close()
                        ex.printStackTrace()
                        AppUtil.setToastMessage(this, getString(R.string.ProfileUpdate_6))
                        return
                    }

                } else {
                    // Below API 19, the URI is queried for "_data"; a null cursor or a null column
                    // shows a toast and returns without changing the image.
                    val path: String
                    var cursor: Cursor? =
                        contentResolver.query(Uri.parse(uri.toString()), null, null, null, null)
                    if (cursor != null) {
                        cursor!!.moveToNext()

                        if (cursor!!.isNull(cursor!!.getColumnIndex("_data"))) {
                            AppUtil.setToastMessage(this, getString(R.string.famy_string_0305))
                            return

                        } else {
                            path = cursor!!.getString(cursor!!.getColumnIndex("_data"))
                            mImageSelector.setImageResource(
                                path,
                                SessionState.getUsn(this),
                                "PROFILE"
                            )
                        }
                    } else {
                        AppUtil.setToastMessage(this, getString(R.string.famy_string_0305))
                        return
                    }
                }
            }
        } else if (requestCode == 1002) {
            if (resultCode != Activity.RESULT_OK) {
                return
            } else {
                // Rebuilds the same file that was passed as EXTRA_OUTPUT when the camera started,
                // using mImageCaptureName.
                val file = File(
                    "${getExternalFilesDir(Environment.DIRECTORY_PICTURES)}/famy",
                    mImageCaptureName
                )
                val uri = Uri.fromFile(file)

                var path: String?

                if (uri == null) {
                    // Falls back to the gallery picker with request 1001 and sets mPickingImage
                    // again so onStop does not finish the screen.
                    AppUtil.setToastMessage(this, getString(R.string.JoinActivity_11))

                    val intent = Intent(Intent.ACTION_GET_CONTENT)
                    intent.type = "image/*"
                    mPickingImage = true
                    startActivityForResult(intent, 1001)

                    return
                }

                path = uri.path
                mImageSelector.setImageResource(path, SessionState.getUsn(this), "PROFILE")

            }
        } else {
            // Other request codes return without touching the profile image.
            return
        }
        // Shared display step for the pre-API-19 gallery path and the camera path.
        mImageProfile.setImageBitmap(mImageSelector.mBitmapThumb)
    }

    /**
     * Full-screen chooser between album and camera; each button tints on DOWN and acts on UP,
     * setting mPickingImage before starting its picker activity.
     */
    fun setImageSelect() {
        // 다이얼로그를 보여준다.
        val dialog = Dialog(this, R.style.FullDialog)
        dialog.setContentView(R.layout.select_image_upload)
        // Touches outside do not close the chooser, so it closes only through one of its two
        // buttons.
        dialog.setCanceledOnTouchOutside(false)

        val albumButton = dialog.findViewById<View>(R.id.pop_btn_write_album) as ImageView
        val cameraButton = dialog.findViewById<View>(R.id.pop_btn_write_camera) as ImageView

        albumButton.setOnTouchListener setOnTouchListener@{ view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                (view as ImageView).setColorFilter(Color.parseColor("#30000000"))
                return@setOnTouchListener true
            } else if (motionEvent.action == MotionEvent.ACTION_UP) {
                (view as ImageView).setColorFilter(Color.parseColor("#00000000"))
                dialog.dismiss()
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.type = "image/*"
                mPickingImage = true
                // Request code 1001 routes the result to the gallery branch of onActivityResult.
                startActivityForResult(intent, 1001)
                return@setOnTouchListener true
            }

            return@setOnTouchListener true
        }

        cameraButton.setOnTouchListener setOnTouchListener@{ view, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                (view as ImageView).setColorFilter(Color.parseColor("#30000000"))
                return@setOnTouchListener true
            } else if (motionEvent.action == MotionEvent.ACTION_UP) {
                (view as ImageView).setColorFilter(Color.parseColor("#00000000"))
                dialog.dismiss()
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                val simpleDateFormat = SimpleDateFormat("yyyyMMddHHmmss")
                intent.putExtra("return-data", true)
                // The name follows the pattern famy_yyyyMMddHHmmss.jpg, so captures taken in
                // different seconds get different files.
                mImageCaptureName = "famy_" + simpleDateFormat.format(Date()) + ".jpg"

                // The directory is created before the camera is asked to write into it.
                AppUtil.makeDirectory(
                    "${getExternalFilesDir(Environment.DIRECTORY_PICTURES)}/famy"
                )
                intent.putExtra(
                    MediaStore.EXTRA_OUTPUT, Uri.fromFile(
                        File(
                            "${getExternalFilesDir(Environment.DIRECTORY_PICTURES)}/famy",
                            mImageCaptureName
                        )
                    )
                )
                mPickingImage = true
                // Request code 1002 routes the result to the camera branch, which reads the file
                // named above.
                startActivityForResult(intent, 1002)
                return@setOnTouchListener true
            }

            return@setOnTouchListener true
        }

        val window = dialog.window
        // Centres the chooser vertically on screen.
        window!!.setGravity(Gravity.CENTER_VERTICAL)

        dialog.show()
    }
}
