/*
 * Prompts that every public view can show: license and update.
 */
package info.seltanix.awsign.view;

import fr.valnoren.boot.mvc.View;

public interface PublicView extends View {

    void showInvalidLicenseMessage();

    void showLastVersionDownloadLink(String lastVersionLink);

}
