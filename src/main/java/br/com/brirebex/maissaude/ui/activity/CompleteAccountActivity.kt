/*
 * Drives the form that completes or edits the signed-in user's account. The "profile" intent extra
 * picks the title, the NavigationHelper flag and whether a save success moves on to
 * InitialActivity. Fields are filled from UserObservable.changedUser. Save checks CPF, phone, name
 * and birth date in that order and stops at the first failure; if all pass, it sends everything to
 * updateUserCredentials. A new picture comes from the camera (after a runtime permission request)
 * or the gallery, then passes through CropImage, and onActivityResult stores the cropped URI in
 * photoUri for the next save.
 */
package br.com.brirebex.maissaude.ui.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Observer

import br.com.brirebex.maissaude.R
import br.com.brirebex.maissaude.helper.NavigationHelper
import br.com.brirebex.maissaude.model.User
import br.com.brirebex.maissaude.observable.UserObservable
import br.com.brirebex.maissaude.ui.adapter.GenderSpinnerAdapter
import br.com.brirebex.maissaude.ui.viewmodel.UserViewModel
import br.com.brirebex.maissaude.utils.StringVerifiers

import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.Timestamp
import com.santalu.maskara.widget.MaskEditText
import com.theartofdev.edmodo.cropper.CropImage

import java.io.File
import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds the same text as the companion object's TAG.
 */
private const val TAG = "CompleteAccountActivity"

class CompleteAccountActivity : AppCompatActivity() {

    private lateinit var buttonSave: Button

    private var buttonChangePicture: TextView? = null

    /**
     * Replaced on every changedUser emission, including null; the save listener needs it non-null
     * because it calls id!!.
     */
    private var user: User? = null

    private lateinit var tilFullName: TextInputLayout
    private lateinit var tilCPF: TextInputLayout
    private lateinit var tilEmail: TextInputLayout
    private lateinit var tilPhone: TextInputLayout

    private lateinit var tilBirthDate: TextInputLayout
    private lateinit var etFullName: EditText
    private lateinit var genderSpinner: Spinner
    private lateinit var etCPF: MaskEditText
    private lateinit var etBirthDate: MaskEditText
    private lateinit var etEmail: EditText
    private lateinit var etPhone: MaskEditText

    private var circularPicture: SimpleDraweeView? = null
    private var profileProgressBar: ProgressBar? = null
    private lateinit var backButton: ImageButton
    private lateinit var titleTextView: TextView
    /**
     * The same pattern parses the typed date on save and formats the stored date when the fields
     * are filled, so the two stay consistent.
     */
    private lateinit var dateMask: String
    private lateinit var userViewModel: UserViewModel
    /**
     * False by default, which puts the screen in account-completion mode.
     */
    private var isProfile: Boolean = false

    private var currentPhotoPath: String? = null

    /**
     * Holds the camera target URI or the gallery URI until a successful crop replaces it with the
     * cropped image; it stays null if no picture was chosen and is passed as-is to
     * updateUserCredentials.
     */
    private var photoUri: Uri? = null

    /**
     * Assigned each time the picture chooser opens; onActivityResult dismisses it, which relies on
     * the crop having been started from that chooser.
     */
    private lateinit var alertDialog: AlertDialog


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complete_account)


        // initFields must run first, because the later setup steps use its views and the
        // userViewModel it creates.
        initFields()
        setupSpinner()
        saveButtonListener()
        changePictureButtonListener()
        showDialog()

    }

    private fun changePictureButtonListener() {
        buttonChangePicture?.setOnClickListener(listener())
        circularPicture?.setOnClickListener(listener())
    }


    /**
     * Each call returns a new listener, and each click builds a fresh chooser dialog that
     * overwrites alertDialog.
     */
    private fun listener(): View.OnClickListener {
        return View.OnClickListener {
            val context = this@CompleteAccountActivity
            // Create the AlertDialog
            val builder = AlertDialog.Builder(context, R.style.CustomAlertDialog)

            // The scroll view is only the parent used to resolve layout params; attachToRoot is
            // false, so the dialog view is not added to it.
            val viewGroup: ScrollView = findViewById(R.id.completeAccountViewGroup)
            // Set up the dialog customView
            val dialogView = LayoutInflater.from(context).inflate(
                R.layout.dialog_choose_image_source,
                viewGroup,
                false
            )

            builder.setView(dialogView)
            alertDialog = builder.create()
            val cameraButton: Button = dialogView.findViewById(R.id.buttonImageCamera)
            val galleryButton: Button = dialogView.findViewById(R.id.buttonImageGallery)

            // The chooser stays open while the camera or gallery runs and is closed only when a
            // crop result returns.
            alertDialog.show()
            cameraButton.setOnClickListener {
                dispatchTakePictureIntent()

            }

            galleryButton.setOnClickListener {
                fileChooserContract.launch("image/*")

            }
        }
    }


    /**
     * The changedUser observer selects positions 1, 2 and 3 for M, F and O, so the array order
     * must put those entries at those indices.
     */
    private fun setupSpinner() {
        val genderList = resources.getStringArray(R.array.gendersArray)
        val genderAdapter = GenderSpinnerAdapter(
            this,
            android.R.layout.simple_list_item_1, genderList
        )
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        genderSpinner.adapter = genderAdapter
    }


    private fun saveButtonListener() {

        buttonSave.setOnClickListener {

            val id = user?.id
            val fullName = etFullName.text.toString()
            // Keeps only the first character of the selected entry, so an entry starting with "F"
            // saves "F"; an empty entry would make substring throw.
            val gender = genderSpinner.selectedItem.toString().substring(0,1)
            val cpf = etCPF.unMasked
            val birthDate = if (!etBirthDate.text.isNullOrEmpty()) {
                // Strict parsing: an out-of-range day or month (31/02) fails instead of rolling
                // over. The result still has to pass isDateValid below.
                val sdf = SimpleDateFormat(dateMask, Locale.getDefault()).apply { isLenient = false }
                // An incomplete or unparsable date is treated as no date
                val datetime = try {
                    sdf.parse(etBirthDate.text.toString())
                } catch (e: ParseException) {
                    null
                }

                // Converts epoch milliseconds to whole seconds with zero nanoseconds; for example,
                // 946684800000 ms becomes Timestamp(946684800, 0). The date is parsed at midnight
                // in the default time zone.
                datetime?.time?.div(1000)?.let { saveTime ->
                    Timestamp(
                        saveTime,
                        0
                    )
                }
            } else {
                null
            }
            val email = etEmail.text.toString()
            // If the mask gives no digits, the raw text is formatted by formatPhoneToString
            // instead.
            var phone = etPhone.unMasked
            if (phone.isEmpty()) {
                phone = StringVerifiers.formatPhoneToString(etPhone.text.toString())
            }
            // The country prefix is added in every case, so an empty phone is sent as "+55".
            val externalLine = "+55$phone"

            val hasValidCPF =
                StringVerifiers.isCpfValid(cpf)

            // On each failing branch, every other field's error is cleared, so only the first
            // failure in the order CPF, phone, name, birth date is shown and focused.
            if (!hasValidCPF) {
                tilPhone.error = null
                tilFullName.error = null
                tilBirthDate.error = null

                tilCPF.error = "Insira um CPF válido"
                etCPF.requestFocus()

            } else if (phone.isNotEmpty() && !StringVerifiers.isPhoneValid(phone)) {
                tilCPF.error = null
                tilFullName.error = null
                tilBirthDate.error = null
                tilPhone.error = "Insira um telefone válido"
                etPhone.requestFocus()

            } else if (fullName.length < 3) {
                tilPhone.error = null
                tilCPF.error = null
                tilBirthDate.error = null

                tilFullName.error = "Insira um nome válido"
                etFullName.requestFocus()

            } else if (birthDate == null || !StringVerifiers.isDateValid(birthDate)) {
                Log.i(TAG, "saveButtonListener: $birthDate")

                tilCPF.error = null
                tilPhone.error = null
                tilFullName.error = null

                tilBirthDate.error = "Insira uma data válida"
                etBirthDate.requestFocus()

            } else {
                tilCPF.error = null
                tilPhone.error = null
                tilFullName.error = null
                tilBirthDate.error = null

                // The button stays disabled until the showDialog observer receives a message from
                // the view model.
                buttonSave.isEnabled = false
                buttonSave.isActivated = false
                buttonSave.text = ""
                profileProgressBar?.visibility = View.VISIBLE

                // The id!! throws if changedUser has not yet delivered a user, and InitialActivity
                // is passed as the class argument.
                userViewModel.updateUserCredentials(
                    photoUri, id!!, fullName, gender, cpf, birthDate,
                    email, externalLine, user?.createdEnv, user?.createdType, user?.profileImageUrl,
                    InitialActivity::class.java)
            }
        }
        backButton.setOnClickListener { _ -> finish() }
    }

    private fun initFields() {

        // The "profile" extra selects edit mode and defaults to account completion.
        isProfile = intent.getBooleanExtra("profile", false)
        titleTextView = findViewById(R.id.titleTextViewAccount)
        if (isProfile) {
            titleTextView.text = "Dados Pessoais"
        } else {
            titleTextView.text = "Complete seu cadastro"
        }

        // The helper gets the inverse of isProfile, so completion mode passes true.
        userViewModel = UserViewModel(NavigationHelper(this, !isProfile))

        backButton = findViewById(R.id.CompleteAccountBackButton)

        tilFullName = findViewById(R.id.tilFullNameProfile)
        tilCPF = findViewById(R.id.tilCPFProfile)
        tilBirthDate = findViewById(R.id.tilBirthDateProfile)
        tilEmail = findViewById(R.id.tilEmailProfile)
        tilPhone = findViewById(R.id.tilPhoneProfile)

        circularPicture = findViewById(R.id.sdvDoctorCircularAvatar)
        buttonChangePicture = findViewById(R.id.tvChangeProfilePic)
        etFullName = findViewById(R.id.etFullNameProfile)
        genderSpinner = findViewById(R.id.spinnerGenderProfile)
        etCPF = findViewById(R.id.etCPFProfile)
        etBirthDate = findViewById(R.id.etBirthDateProfile)
        etEmail = findViewById(R.id.etEmailProfile)
        etPhone = findViewById(R.id.etPhoneProfile)

        buttonSave = findViewById(R.id.buttonUpdateProfile)
        dateMask = getString(R.string.dateFormatter)

        // Runs on every emission, so a later user update overwrites whatever the user has typed
        // into the fields.
        UserObservable.changedUser.observe(this) { changedUser ->
            user = changedUser
            if (changedUser != null) {
                circularPicture?.setImageURI(user!!.profileImageUrl)


                // Accounts whose createdType is "e" or "g" get a read-only email field, and those
                // with "p" get a read-only phone field.
                if ((user!!.createdType == "e") or (user!!.createdType == "g")) {
                    etEmail.isFocusable = false
                    etEmail.isEnabled = false
                }
                if (user!!.createdType == "p") {
                    etPhone.isFocusable = false
                    etPhone.isEnabled = false
                }


                if (user!!.gender != null) {
                    when (user!!.gender) {
                        "M" -> genderSpinner.setSelection(1)
                        "F" -> genderSpinner.setSelection(2)
                        "O" -> genderSpinner.setSelection(3)
                    }
                }
                if (user!!.name != null) {
                    etFullName.setText(user!!.name)
                }
                if (user!!.governmentDocumentId != null) {
                    var formattedCpf: String? = user!!.governmentDocumentId


                    // Only an 11-digit value is reformatted, so "12345678901" becomes
                    // "123.456.789-01"; any other length is shown as stored.
                    if (formattedCpf != null && formattedCpf.length == 11) {
                        formattedCpf =
                            formattedCpf.substring(0, 3) + "." + formattedCpf.substring(3, 6) + "." + formattedCpf.substring(
                                6,
                                9
                            ) + "-" + formattedCpf.substring(9, 11)
                    }
                    etCPF.setText(formattedCpf)
                }
                if (user!!.email != null) {
                    etEmail.setText(user!!.email)
                }
                var phone = user!!.phone
                if (phone != null) {
                    // This uses contains, not startsWith, so the first three characters are
                    // dropped whenever "+55" appears anywhere. For example, "+5511987654321"
                    // becomes "11987654321", which is then shown as "(11) 987654321".
                    if (phone.contains("+55")) {
                        phone = phone.substring(3)

                    }
                    if (phone.length > 2) {
                        phone =
                            "(" + phone.substring(0, 2) + ") " + phone.substring(2)
                    }
                }
                // Runs even when phone is null.
                etPhone.setText(phone)

                if (user!!.birthDate != null) {
                    val sdf = SimpleDateFormat(dateMask, Locale.getDefault())
                    val birthDateString = sdf.format(user!!.birthDate!!.toDate())
                    etBirthDate.setText(
                        birthDateString
                    )
                }
            }
        }
    }

    /**
     * createTempFile adds a unique string between the prefix and the ".png" suffix, so names do
     * not collide within the same second. The !! throws if external storage is unavailable, and
     * IOException propagates to the caller.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(
            Date()
        )
        val storageDir: File = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        return File.createTempFile(
            "${timeStamp}_png", /* prefix */
            ".png", /* suffix */
            storageDir /* directory */
        ).apply {
            currentPhotoPath = absolutePath
        }
    }


    /**
     * Without the camera permission, this requests it; the permission callback calls this method
     * again on grant, so the capture path runs only once access is given.
     */
    private fun dispatchTakePictureIntent() {
        val hasPermission = hasCameraPermission()
        if (hasPermission) { // already permitted
            Log.i(TAG, "dispatchTakePictureIntent: com permissão")
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File

                Log.i(TAG, "dispatchTakePictureIntent: Erro ao criar arquivo de imagem")
            }
            // Continue only if the File was successfully created
            photoFile?.also {
                // The authority must match a FileProvider declared in the app manifest, or
                // getUriForFile throws.
                val photoURI: Uri = FileProvider.getUriForFile(
                    this,
                    "br.com.brirebex.maissaude.fileprovider",
                    it
                )
                photoUri = photoURI
                // TakePicture writes the full-size image into this URI rather than returning a
                // thumbnail.
                getCameraImage.launch(photoUri)
            }

        } else {
            Log.i(TAG, "dispatchTakePictureIntent: sem permissao")
            requestSinglePermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    /**
     * Launchers are registered as property initializers so registration happens during
     * construction, before the activity is started, as the Activity Result API requires.
     */
    private val requestSinglePermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                Log.i(TAG, ": Permission Granted.")

                dispatchTakePictureIntent()

            } else {
                // On denial nothing else happens, and the chooser stays open.
                Log.i(TAG, ": permission Denied.")

            }
        }

    private fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
    }


    /**
     * The returned content URI replaces photoUri and is handed straight to the crop screen.
     */
    private val fileChooserContract =
        registerForActivityResult(ActivityResultContracts.GetContent()) {
            Log.d(TAG, "onActivityResult: uri $it")
            photoUri = it
            CropImage.activity(photoUri).start(this)
        }


    /**
     * The boolean is true only when the camera saved an image to photoUri; a cancelled capture
     * starts no crop.
     */
    private val getCameraImage =
        registerForActivityResult(ActivityResultContracts.TakePicture()) {
            if (it) {
                Log.i(TAG, "Got image at: $photoUri")
                CropImage.activity(photoUri).start(this)
            }
        }

    /**
     * CropImage returns its result through this older callback under its own request code, and
     * other request codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            when (resultCode) {
                // A cancelled crop matches neither branch, so photoUri keeps the uncropped URI and
                // the chooser stays open.
                Activity.RESULT_OK -> {
                    photoUri = result.uri
                    circularPicture?.setImageURI(photoUri)
                    alertDialog.dismiss()


                }
                CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE -> {
                    Log.i(TAG, "onActivityResult: ${result.error}")
                    // The error is reported through the view model, and the chooser is closed.
                    userViewModel.changeFailureMessage("Erro ao pegar imagem")
                    alertDialog.dismiss()
                }
            }
        }
    }

    /**
     * Every success or failure message opens a dialog and unlocks the save button. Only in
     * completion mode does the exact text "Usuário salvo com sucesso" make OK open InitialActivity
     * and finish this screen.
     */
    private fun showDialog() {
        val alertMessageObserver = Observer<String> {
            val builder = androidx.appcompat.app.AlertDialog.Builder(this)
            builder.setTitle(it)
            builder.setPositiveButton("OK") { _, _ ->
                if (!isProfile && (it == "Usuário salvo com sucesso")) {
                    startActivity(Intent(builder.context, InitialActivity::class.java))
                    finish()
                }

            }
            builder.show()

            buttonSave.isEnabled = true
            buttonSave.isActivated = true
            buttonSave.text = "Salvar"
            profileProgressBar?.visibility = View.INVISIBLE

        }
        userViewModel.newSuccessMessage.observe(this, alertMessageObserver)
        userViewModel.newFailureMessage.observe(this, alertMessageObserver)
    }

    companion object {
        private const val TAG = "CompleteAccountActivity"
    }
}
