/*
 * Provides a two-step password reset screen. The first button asks the server to email a reset
 * code for the entered address. The second submits that code together with the email, the new
 * password and its confirmation. Each click builds its own PasswordResetService whose
 * ServiceDelegate turns the result into an OK or error dialog. After a successful reset, pressing
 * OK opens LoginActivity in a fresh task, with the email and new password as extras.
 */
package com.solrodor.walkingchallenge.app

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.solrodor.helpers.Dialogs
import com.solrodor.services.AbstractService
import com.solrodor.services.ServiceDelegate
import com.solrodor.services.user.PasswordResetService

class ForgotActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot)
        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores it and a second add would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.container, PlaceholderFragment())
                    .commit()
        }
    }

    /**
     * Declared as a nested rather than inner class, so it holds no reference to the enclosing
     * activity and reaches it through activity.
     */
    class PlaceholderFragment : Fragment() {


        /**
         * The view fields are nullable because they are assigned in onCreateView rather than at
         * construction. The click handlers rely on that having run.
         */
        private var email: EditText? = null
        private var token: EditText? = null
        private var password: EditText? = null
        private var confirmation: EditText? = null
        private var tokenButton: Button? = null
        private var resetButton: Button? = null


        override fun onCreateView(
                inflater: LayoutInflater, container: ViewGroup?,
                savedInstanceState: Bundle?
        ): View? {
            val rootView = inflater.inflate(R.layout.fragment_forgot, container, false)

            // Find the form views
            email = rootView.findViewById<EditText>(R.id.resetemail)
            tokenButton = rootView.findViewById<Button>(R.id.tokenbutton)
            token = rootView.findViewById<EditText>(R.id.resetcode)
            password = rootView.findViewById<EditText>(R.id.newpassword)
            confirmation = rootView.findViewById<EditText>(R.id.newpasswordconfirmation)
            resetButton = rootView.findViewById<Button>(R.id.resetbutton)


            // Process request to have a reset token emailed
            tokenButton!!.setOnClickListener {
                val service = PasswordResetService(activity)
                service.setServiceDelegate(object : ServiceDelegate {
                    override fun serviceFinished(service: AbstractService) {
                        Dialogs.OkDialog()
                                .setMessage("Emailed Reset Code", "Check your email inbox for the code")
                                .show(activity!!.supportFragmentManager, "TOKEN_RESET")
                    }

                    override fun serviceFailed(service: AbstractService, message: String) {
                        Dialogs.ErrorDialog()
                                .setErrorMessage("Password Reset Code Error", message, false)
                                .show(activity!!.supportFragmentManager, "TOKEN_RESET_ERROR")
                    }

                    // Progress updates are ignored, since only finish and failure change the
                    // screen.
                    override fun serviceProgress(service: AbstractService, progress: Int) {}
                })
                service.emailResetToken(email!!.text.toString())
            }

            // Process final password reset request
            resetButton!!.setOnClickListener {
                val service = PasswordResetService(activity)
                service.setServiceDelegate(object : ServiceDelegate {
                    override fun serviceFinished(service: AbstractService) {
                        val dialog = Dialogs.OkDialog()
                        dialog.delegate = object : Dialogs.DialogDelegate {
                            override fun onOk() {
                                // Navigation is skipped when the fragment is no longer attached to
                                // an activity by the time OK is pressed.
                                if (activity != null) {
                                    val intent = Intent(activity, LoginActivity::class.java)
                                    // Lets LoginActivity receive the email and new password as
                                    // they stand when OK is pressed.
                                    intent.putExtra("email", email?.text.toString())
                                    intent.putExtra("password", password?.text.toString())
                                    // CLEAR_TASK together with NEW_TASK empties the current task,
                                    // so LoginActivity starts alone and Back does not return to
                                    // the reset form.
                                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK.or(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    startActivity(intent)
                                }
                            }

                            // Cancelling leaves the user on the reset screen with the form still
                            // filled in.
                            override fun onCancel() {}
                        }
                        dialog.setMessage("Password Reset", "Your password has been successfully reset")
                                .show(activity!!.supportFragmentManager, "PASSWORD_RESET")
                    }

                    override fun serviceFailed(service: AbstractService, message: String) {
                        Dialogs.ErrorDialog()
                                .setErrorMessage("Password Reset Error", message, false)
                                .show(activity!!.supportFragmentManager, "PASSWORD_RESET_ERROR")
                    }

                    override fun serviceProgress(service: AbstractService, progress: Int) {}
                })
                // No check is made here before sending: empty fields go as empty strings, and the
                // confirmation is passed on as typed, whether or not it matches the password.
                service.resetPassword(token!!.text.toString(), email!!.text.toString(), password!!.text.toString(), confirmation!!.text.toString())
            }

            return rootView
        }
    }
}
