/*
 * Builds a plain-text feedback email and hands it to an app that handles ACTION_SEND. Callers
 * chain the setters to fill the recipient, info text and device details, then call create, which
 * assembles the body from whatever fields are set at that moment. If no app can take the intent,
 * the user sees a toast and the exception is logged instead of crashing.
 */
package de.pelsavia.framework.module.settings.util;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import de.pelsavia.framework.utility.BasicClass;
import de.pelsavia.framework.utility.SystemInterface;
import de.pelsavia.webapp.fnp.R;

public class MailFeedback extends BasicClass {

    /**
     * Keeps its placeholder text until setRegistrationId receives a non-empty value, which then
     * replaces it with "Reg-Id: " plus that value.
     */
    String registrationId = "Reg-Id: nicht vorhanden";
    String newLine = "\n ";
    /**
     * Five newLine units in a row, so the body opens with five line breaks, each followed by a
     * space.
     */
    String paragraph = newLine + newLine + newLine + newLine + newLine;
    private String separator = "";
    private String info = "";
    private String emailAddress = "";
    private String model = "";
    private String os = "";
    private String build = "";
    private String versionCode = "";

    public void create(Context context) {
        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            // EXTRA_EMAIL expects a String array, so the single address is wrapped even though
            // only one recipient is supported.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
            emailIntent.putExtra(Intent.EXTRA_TEXT, getExtraText());
            context.startActivity(emailIntent);
        } catch (Exception e) {
            // Reached when startActivity throws, for example ActivityNotFoundException when no
            // installed app handles ACTION_SEND.
            SystemInterface.showToast(context, context.getResources().getString(R.string.settings_common_things_feedback_email_error), Toast.LENGTH_LONG);
            getLogger().error(e);
        }
    }

    /**
     * separator defaults to empty like the other fields, so the body stays clean without a
     * setSeparator call.
     */
    private String getExtraText() {
        // The body order is paragraph, separator, info, a blank line, model, os, build,
        // versionCode and registrationId, each followed by newLine except the last.
        return paragraph +
                this.separator + newLine +
                this.info + newLine +
                newLine + this.model + newLine +
                this.os + newLine +
                this.build + newLine +
                this.versionCode + newLine +
                this.registrationId;
    }

    /**
     * Every setter returns this for chaining, and a null or empty argument leaves the field
     * unchanged, so a set value cannot be cleared through these methods.
     */
    public MailFeedback setSeparator(String separator) {
        if (separator != null && !separator.isEmpty()) {
            this.separator = separator;
        }
        return this;
    }

    public MailFeedback setRegistrationId(String registrationId) {
        if (registrationId != null && !registrationId.isEmpty()) {
            this.registrationId = "Reg-Id: " + registrationId;
        }
        return this;
    }

    public MailFeedback setInfo(String info) {
        if (info != null && !info.isEmpty()) {
            this.info = info;
        }
        return this;
    }

    public MailFeedback setEmailAddress(String emailAddress) {
        if (emailAddress != null && !emailAddress.isEmpty()) {
            this.emailAddress = emailAddress;
        }
        return this;
    }

    public MailFeedback setModel(String model) {
        if (model != null && !model.isEmpty()) {
            this.model = model;
        }
        return this;
    }

    public MailFeedback setOs(String os) {
        if (os != null && !os.isEmpty()) {
            this.os = os;
        }
        return this;
    }

    public MailFeedback setBuild(String build) {
        if (build != null && !build.isEmpty()) {
            this.build = build;
        }
        return this;
    }

    public MailFeedback setVersionCode(String versionCode) {
        if (versionCode != null && !versionCode.isEmpty()) {
            this.versionCode = versionCode;
        }
        return this;
    }

}
