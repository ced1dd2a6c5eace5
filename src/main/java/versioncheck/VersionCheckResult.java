package versioncheck;

/**
 * Result of one version check: what the update checker shows (action), what it does next
 * (postAction) and the texts and links of the migration dialogs.
 */
public class VersionCheckResult {
    /** 0 nothing to show, 1 OS warning page, 2 check failed, 3 decommission notice, 4 required
     * update, 5 optional update, -255 no update (asked for by the user). */
    public int action;
    /** 0 nothing, 1 ask the migrate-check server, 2 show content as HTML. */
    public int postAction;
    public String content;
    public String urlPrefix;
    public String htmlBody;
    public String packageName;
    public String linkHtml;
    public String qrHtml;
    public String qrText;
    public String fcmSuffix;
    public String messageHtml;

    @Override
    public String toString() {
        return "action: " + action + ", postAction: " + postAction + ", content: " + content
                + ", urlPrefix: " + urlPrefix;
    }
}
