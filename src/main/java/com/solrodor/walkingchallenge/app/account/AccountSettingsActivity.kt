/*
 * Builds a registration or account form whose fields follow the current theme, fills it from the
 * current user when editing, and on save copies only the visible fields into a User that it hands
 * to UserService. onCreate must run first: it binds every lateinit view and sets each field's
 * visibility, and onSave and textOf later read that visibility to decide what to write.
 * UserService answers through a ServiceDelegate set just before the request, which closes the
 * progress dialog and then either leaves the screen or shows an error.
 */
package com.solrodor.walkingchallenge.app.account

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import com.solrodor.helpers.Dialogs
import com.solrodor.model.User
import com.solrodor.services.AbstractService
import com.solrodor.services.EventService
import com.solrodor.services.ServiceDelegate
import com.solrodor.services.user.UserAttribute
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.LoginActivity
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.ThemeableActivity

/**
 * Registration (extra IsRegistration) or editing of the current user. The theme decides which
 * fields show: its hidden user attributes, its groups and its custom labels (custom1..custom5).
 * As the launch screen (extra IsLaunchScreen) it also leads to the login of an existing account.
 */
class AccountSettingsActivity : ThemeableActivity() {

    /**
     * Read once from the launching intent. It decides the title, which fields show, the save path
     * and the service call.
     */
    private var isRegistration = false
    private lateinit var email: EditText
    private lateinit var password: EditText
    private lateinit var nickName: EditText
    private lateinit var groupSpinner: Spinner
    private lateinit var companyName: EditText
    private lateinit var jobTitle: EditText
    private lateinit var country: EditText
    private lateinit var customFields: List<EditText>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_settings)
        isRegistration = intent.getBooleanExtra("IsRegistration", false)
        setTitle(if (isRegistration) "Register" else "Account Settings")

        email = findViewById(R.id.email)
        password = findViewById(R.id.password)
        nickName = findViewById(R.id.nickname)
        groupSpinner = findViewById(R.id.groupSpinner)
        companyName = findViewById(R.id.companyName)
        jobTitle = findViewById(R.id.jobTitle)
        country = findViewById(R.id.country)
        // Kept in custom1..custom5 order, so index i matches the i-th theme label here and the
        // i-th custom value or setter in showUser and onSave.
        customFields = listOf(R.id.custom1, R.id.custom2, R.id.custom3, R.id.custom4, R.id.custom5)
                .map { findViewById<EditText>(it) }

        val hidden = currentTheme.hiddenUserAttributeSet
        showIf(companyName, UserAttribute.COMPANYNAME !in hidden)
        showIf(jobTitle, UserAttribute.JOBTITLE !in hidden)
        showIf(country, UserAttribute.COUNTRY !in hidden)

        val groupLabel = findViewById<TextView>(R.id.groupLabel)
        val groups = currentTheme.userGroupList
        // With no groups in the theme, the spinner stays hidden and gets no adapter, which
        // showUser checks before selecting.
        val showGroups = UserAttribute.GROUP !in hidden && groups.isNotEmpty()
        showIf(groupLabel, showGroups)
        showIf(groupSpinner, showGroups)
        if (showGroups) {
            val groupTitle = currentTheme.groupTitleLabel ?: "Group"
            groupLabel.text = groupTitle
            // Entry 0 is only a prompt, so a selection at position 0 means no group was chosen.
            val adapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_item)
            adapter.add("Select " + groupTitle + " \u25BC")
            adapter.addAll(groups)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            groupSpinner.adapter = adapter
        }

        val labels = currentTheme.customLabelList
        // Only the first labels.size fields show, each hinted with its label. With three labels,
        // custom4 and custom5 are hidden and keep their stored values on save.
        customFields.forEachIndexed { i, field ->
            showIf(field, i < labels.size)
            if (i < labels.size) field.hint = labels[i]
        }

        // An account's email and password are only set at registration.
        showIf(email, isRegistration)
        showIf(password, isRegistration)
        if (!isRegistration) {
            // With no current user the form simply stays empty.
            UserService(this).currentUser?.let { showUser(it, groups) }
        }

        val saveButton = findViewById<Button>(R.id.saveButton)
        saveButton.text = if (isRegistration) "Register" else "Save"
        themeWidget(saveButton)
        saveButton.setOnClickListener { onSave() }

        val loginButton = findViewById<Button>(R.id.loginButton)
        showIf(loginButton, intent.getBooleanExtra("IsLaunchScreen", false))
        loginButton.setOnClickListener { startActivity(Intent(this, LoginActivity::class.java)) }
    }

    private fun showIf(view: View, shown: Boolean) {
        view.visibility = if (shown) View.VISIBLE else View.GONE
    }

    private fun showUser(user: User, groups: List<String>) {
        nickName.setText(user.nickName)
        companyName.setText(user.companyName)
        jobTitle.setText(user.jobTitle)
        country.setText(user.country)
        val values = listOf(user.custom1, user.custom2, user.custom3, user.custom4, user.custom5)
        customFields.forEachIndexed { i, field -> field.setText(values[i]) }
        // Positions are shifted by one for the prompt. With groups [A, B] and user.group B,
        // indexOf gives 1 and the spinner selects 2. A group not in the list gives -1 and leaves
        // the prompt selected.
        val groupIndex = groups.indexOf(user.group)
        if (groupSpinner.adapter != null && groupIndex >= 0) {
            groupSpinner.setSelection(groupIndex + 1)
        }
    }

    /**
     * Null for a hidden field. A visible one yields its text trimmed, so an emptied field saves an
     * empty string rather than null.
     */
    private fun textOf(field: EditText): String? =
            if (field.visibility == View.VISIBLE) field.text.toString().trim() else null

    private fun onSave() {
        val userService = UserService(this)
        // When editing without a current user, nothing is saved and no dialog appears.
        val user = (if (isRegistration) User() else userService.currentUser) ?: return

        if (isRegistration) {
            user.email = email.text.toString().trim()
            // The password is taken untrimmed, while the email is trimmed.
            user.password = password.text.toString()
        }
        user.nickName = textOf(nickName)
        // Position 0 is the prompt, so a hidden spinner or an unchosen group leaves user.group as
        // it was.
        if (groupSpinner.visibility == View.VISIBLE && groupSpinner.selectedItemPosition > 0) {
            user.group = groupSpinner.selectedItem.toString()
        }
        // Hidden fields keep what the user already has.
        if (companyName.visibility == View.VISIBLE) user.companyName = textOf(companyName)
        if (jobTitle.visibility == View.VISIBLE) user.jobTitle = textOf(jobTitle)
        if (country.visibility == View.VISIBLE) user.country = textOf(country)
        val setters = listOf<(String?) -> Unit>({ user.custom1 = it }, { user.custom2 = it },
                { user.custom3 = it }, { user.custom4 = it }, { user.custom5 = it })
        customFields.forEachIndexed { i, field ->
            if (field.visibility == View.VISIBLE) setters[i](textOf(field))
        }

        val progress = Dialogs.Progress().setProgressTitle(if (isRegistration) "Registering" else "Saving")
        progress.show(supportFragmentManager, "ACCOUNT_PROGRESS")
        // The delegate is set before the request below starts, so its callbacks reach this
        // instance.
        userService.setServiceDelegate(object : ServiceDelegate {
            override fun serviceFinished(service: AbstractService) {
                // dismissAllowingStateLoss lets the dialog close even if the callback arrives
                // after the activity saved its state.
                progress.dismissAllowingStateLoss()
                if (isRegistration) {
                    startActivity(Intent(this@AccountSettingsActivity, ActivationActivity::class.java))
                }
                // On success the form closes. A registration opens ActivationActivity first.
                finish()
            }

            override fun serviceFailed(service: AbstractService, message: String?) {
                // On failure the screen stays open with the entered values, so the user can
                // correct them and save again.
                progress.dismissAllowingStateLoss()
                Dialogs.ErrorDialog()
                        .setErrorMessage(if (isRegistration) "Registration Failed" else "Update Failed", message, false)
                        .show(supportFragmentManager, "ACCOUNT_ERROR")
            }

            override fun serviceProgress(service: AbstractService, progress: Int) {
            }
        })

        if (isRegistration) {
            // The current event's activation code goes with the registration, or null when
            // EventService has no current event.
            userService.registerUser(user, EventService(this).currentEvent?.activationCode)
        } else {
            userService.updateCurrentUser(user)
        }
    }
}
