/*
 * Signs a user in with either a password or an e-mailed PIN, and, when a session already exists,
 * shows the profile with password management and sign-out instead. onCreate builds every view in
 * code. continueFlow, sendPin, loadPasswordStatus and the password dialog each pass their
 * OAuthService call to runRequest, which runs it on one background thread and posts UI changes
 * back through runOnUiThread. The pinStep flag switches continueFlow from password login to PIN
 * verification. Successful password logins and password saves copy the password into the
 * "tasks_sync" preferences.
 */
package com.zalroria.newtasks

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class AccountActivity : AppCompatActivity() {
    lateinit var service: OAuthService
    private lateinit var email: android.widget.EditText
    private lateinit var password: android.widget.EditText
    private lateinit var pin: android.widget.EditText
    lateinit var status: android.widget.TextView
    private lateinit var continueButton: android.widget.Button
    private lateinit var resendButton: android.widget.Button
    /**
     * Becomes true only after sendPin gets a successful response and is never reset here, so every
     * later Continue press verifies the PIN instead of logging in with a password.
     */
    private var pinStep = false
    /**
     * A single thread runs requests one at a time in submission order; it is shut down in
     * onDestroy.
     */
    private val io = java.util.concurrent.Executors.newSingleThreadExecutor()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        service=OAuthService(this)
        val root=pageRoot(this)
        val toolbar=androidx.appcompat.widget.Toolbar(this).apply{
            title=if(service.isSignedIn)getString(R.string.profile)else getString(R.string.sign_in)
            setNavigationIcon(R.drawable.outline_back)
            setNavigationOnClickListener{finish()}
        }
        root.addView(toolbar,LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(56)))
        val content=LinearLayout(this).apply{orientation=LinearLayout.VERTICAL;setPadding(dp(20),dp(20),dp(20),dp(20))}
        email=EditText(this).apply{hint="Email";setText(service.email);inputType=android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS}
        password=EditText(this).apply{hint=getString(R.string.password_optional);inputType=android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD}
        pin=EditText(this).apply{hint=getString(R.string.pin);inputType=android.text.InputType.TYPE_CLASS_NUMBER;visibility=android.view.View.GONE}
        status=TextView(this)
        continueButton=Button(this).apply{text=getString(R.string.continue_label);setOnClickListener{continueFlow()}}
        resendButton=Button(this).apply{text=getString(R.string.resend_pin);visibility=android.view.View.GONE;setOnClickListener{sendPin(true)}}
        listOf(email,password,pin,continueButton,resendButton,status).forEach{content.addView(it)}
        // In the signed-in layout the PIN field and resend button stay hidden, because pinStep is
        // never set on this path.
        if(service.isSignedIn){email.isEnabled=false;password.visibility=android.view.View.GONE;continueButton.visibility=android.view.View.GONE
            status.text=service.email
            content.addView(Button(this).apply{text=getString(R.string.manage_password);setOnClickListener{loadPasswordStatus()}})
            content.addView(Button(this).apply{text=getString(R.string.sign_out);setOnClickListener{service.logout();finish()}})
        }
        root.addView(content);setContentView(root)
    }
    private fun continueFlow(){
        // Without a password the sign-in goes through an e-mailed PIN
        if(!pinStep && password.text.isNullOrBlank()){sendPin(false);return}
        // The address check only looks for an '@'. During the PIN step the password field is
        // hidden, so control reaches this line through the pinStep test above.
        val mail=email.text.toString().trim(); if(!mail.contains('@')){status.setText(getString(R.string.invalid_email));return}
        val pass=password.text.toString()
        runRequest{
            val response=if(pinStep)service.verifyPin(mail,pin.text.toString().trim())else service.passwordLogin(mail,pass)
            // Success is read from the boolean "success" field. On failure the message prefers
            // "error", then "message", then the local login_failed text.
            if(response.optBoolean("success")){
                service.acceptSession(response)
                // Only password logins store the DAV credentials; a PIN login leaves any stored
                // values as they were.
                if(!pinStep&&pass.isNotBlank())getSharedPreferences("tasks_sync",MODE_PRIVATE).edit().putString("dav_password",pass).putString("dav_email",mail).apply()
                runOnUiThread{finish()}
            }else runOnUiThread{status.text=response.optString("error",response.optString("message",getString(R.string.login_failed)))}
        }
    }
    /**
     * isResend only chooses the status text. A first send and a resend both request a PIN and
     * switch the form into the PIN step.
     */
    private fun sendPin(isResend:Boolean){
        val mail=email.text.toString().trim();if(!mail.contains('@')){status.setText(getString(R.string.invalid_email));return}
        runRequest{
            val response=service.sendPin(mail)
            if(response.optBoolean("success"))runOnUiThread{
                pinStep=true;email.isEnabled=false;password.visibility=android.view.View.GONE;pin.visibility=android.view.View.VISIBLE;resendButton.visibility=android.view.View.VISIBLE
                status.text=getString(if(isResend)R.string.pin_resent else R.string.pin_sent)
            } else runOnUiThread{status.text=response.optString("error",response.optString("message",getString(R.string.pin_failed)))}
        }
    }
    // Runs the action off the main thread; the continue button stays disabled until it finishes
    private fun runRequest(action:()->Unit){
        continueButton.isEnabled=false
        // Any exception from the action is shown as a connection error. The finally block
        // re-enables the button even after a failure, and its post is queued after the action's
        // own UI updates.
        io.execute{try{action()}catch(e:Exception){runOnUiThread{status.text=getString(R.string.connection_error)}}finally{runOnUiThread{continueButton.isEnabled=true }}}
    }
    private fun loadPasswordStatus(){
        runRequest{
            val response=service.checkSession()
            // A response that contains "email" counts as a valid session, and hasPassword decides
            // whether the dialog offers to create or to change a password.
            if(response.has("email"))runOnUiThread{showPasswordDialog(response.optBoolean("hasPassword"))}
            else runOnUiThread{status.text=getString(R.string.profile_load_failed)}
        }
    }
    private fun showPasswordDialog(hasPassword:Boolean){
        // When no password exists there is no current-password field, so setPassword receives null
        // for it.
        val current=if(hasPassword)EditText(this).apply{hint=getString(R.string.current_password);inputType=android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD}else null
        val next=EditText(this).apply{hint=getString(R.string.new_password);inputType=android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD}
        val views=LinearLayout(this).apply{orientation=LinearLayout.VERTICAL;setPadding(dp(24),dp(8),dp(24),0);current?.let{addView(it)};addView(next)}
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle(if(hasPassword)getString(R.string.change_password)else getString(R.string.create_password)).setView(views)
            .setPositiveButton(R.string.save){_,_->
                val newPassword=next.text.toString().trim()
                // The length is measured after trimming, so "  abc " becomes 3 characters and is
                // rejected. The dialog still closes, and the error appears in the activity's
                // status line.
                if(newPassword.length !in 4..1024){status.setText(getString(R.string.invalid_new_password));return@setPositiveButton}
                runRequest{
                    val response=service.setPassword(if(hasPassword)"changePassword" else "createPassword",newPassword,current?.text?.toString())
                    runOnUiThread{
                        if(response.optBoolean("success")){
                            // Only dav_password is updated here; the stored dav_email is left
                            // unchanged.
                            getSharedPreferences("tasks_sync",MODE_PRIVATE).edit().putString("dav_password",newPassword).apply()
                            status.text=getString(R.string.password_saved)
                        } else status.text=response.optString("error",response.optString("message",getString(R.string.password_save_failed)))
                    }
                }
            }.setNegativeButton(R.string.cancel,null).show()
    }
    /**
     * Rounds to the nearest pixel, for example 56 at density 2.75 gives 154 + 0.5, which truncates
     * to 154.
     */
    private fun dp(value:Int)=(value*resources.displayMetrics.density+.5f).toInt()
    /**
     * shutdown stops new tasks from being accepted, but tasks already queued still run.
     */
    override fun onDestroy(){io.shutdown();super.onDestroy()}
}
